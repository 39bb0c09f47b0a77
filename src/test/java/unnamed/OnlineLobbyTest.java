package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Lobby link: the online menu's lobby item asks the device to open the lobby address made
 *  of the JAD's PCS-Game-Lobby-URI and PCS-Game-Main. */
public class OnlineLobbyTest extends OnlineTest
{
    @Test
    public void asksTheDeviceToOpenTheLobby() throws Exception
    {
        final StringBuffer requested = new StringBuffer();
        // MicroEmulator reports a platformRequest through its message listeners as this text
        // followed by the URL.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> {
            if (text != null && text.startsWith("MIDlet requests that the device handle the following URL:")) {
                // indexOf finds the colon ending the prefix, so the one in "http:" stays in the
                // URL.
                requested.append(text.substring(text.indexOf(':') + 1).trim());
            }
        });
        startServerKnowingThePhone(0);

        startGame();
        openOnlineMenu();
        // Three DOWNs reach item 3, the lobby.
        for (int i = 0; i < 3; i++) {
            final int next = i + 1;
            press(DOWN, () -> Engine.menu.selected == next);
        }
        // tap, not press: the lobby opens no screen to wait for, so the URL is awaited instead.
        tap(FIRE);

        assertTrue(waitFor(() -> requested.length() > 0, 5000));
        // Lobby URI and PCS-Game-Main joined: ".../lobby/" + "IncaQ".
        assertEquals("http://localhost:" + port + "/lobby/IncaQ", requested.toString());
    }
}
