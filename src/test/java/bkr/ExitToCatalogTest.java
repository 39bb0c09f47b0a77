package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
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
        File jad = File.createTempFile("bkr", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), ("MIDlet-Name: Games\nMIDlet-Vendor: Unnamed\nMIDlet-Version: 1.0.0\n"
            + "MIDlet-1: Big Kahuna Reef, , unnamed.BigKahunaReef\nUNITYGAMECATALOGURL: " + url + "\n").getBytes("ISO-8859-1"));

        // the emulator reports a platformRequest as an info message
        final List<String> requests = new Vector<String>();
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> requests.add(text));

        // Driver.toMainMenu, with the JAD
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", jad.getPath(), "unnamed.BigKahunaReef"});
        assertTrue(waitFor(() -> GameCanvas.instance != null && GameCanvas.state == 0 && GameMenu.currentState == 35, 30000));
        press(FIRE, () -> GameMenu.currentState == 32);
        press(FIRE, () -> GameMenu.currentState == 0);
        assertTrue(waitFor(() -> getInt(GameCanvas.gameScreen, "phase") >= 1, 20000));
        press(FIRE, () -> getInt(GameCanvas.gameScreen, "phase") >= 2 || GameMenu.currentState == 1);
        press(FIRE, () -> GameMenu.currentState == 1);

        // "More games" is the fifth item, before "Exit"
        assertEquals(6, GameMenu.menuItems.length);
        assertEquals(169, GameMenu.menuItems[4]);
        press(UP, () -> GameMenu.cursor == 5);
        press(UP, () -> GameMenu.cursor == 4);
        press(FIRE, () -> GameMenu.currentState == 36);
        assertEquals(0, GameMenu.cursor);

        unnamed.BigKahunaReef midlet = GameCanvas.midlet;
        press(FIRE, () -> midlet.game == null);
        assertTrue(waitFor(() -> requests.size() > 0, 5000));
        assertEquals("MIDlet requests that the device handle the following URL: " + url, requests.get(0));
    }
}
