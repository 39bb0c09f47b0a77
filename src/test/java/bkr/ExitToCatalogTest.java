package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** With UNITYGAMECATALOGURL in the JAD the main menu shows "More games";
 *  answering yes opens the URL through BigKahunaReef.openCatalog
 *  (platformRequest) and ends the MIDlet. */
public class ExitToCatalogTest
{
    @Test
    public void moreGamesOpensTheCatalogAndEndsTheMidlet() throws Exception
    {
        String url = "http://localhost/catalog";
        // the emulator reports a platformRequest as an info message
        final List<String> requests = new Vector<String>();
        // Registered before the MIDlet starts, so the request message can't be missed.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> requests.add(text));

        toMainMenu("MIDlet-Version: 1.0.0\nUNITYGAMECATALOGURL: " + url + "\n");

        // "More games" is the fifth item, before "Exit"
        assertEquals(6, GameMenu.menuItems.length);
        assertEquals(169, GameMenu.menuItems[4]);
        // Two presses up from "Play": the first wraps to "Exit" (5), the second reaches "More
        // games" (4).
        press(UP, () -> GameMenu.cursor == 5);
        press(UP, () -> GameMenu.cursor == 4);
        press(FIRE, () -> GameMenu.currentState == 36);
        assertEquals(0, GameMenu.cursor);

        unnamed.BigKahunaReef midlet = GameCanvas.midlet;
        press(FIRE, () -> midlet.game == null);
        assertTrue(waitFor(() -> requests.size() > 0, 5000));
        // The first message must be the URL request, in the emulator's own wording, with the JAD's
        // URL unchanged.
        assertEquals("MIDlet requests that the device handle the following URL: " + url, requests.get(0));
    }
}
