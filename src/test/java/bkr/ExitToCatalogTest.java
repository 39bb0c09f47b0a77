package bkr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** With UNITYGAMECATALOGURL in the JAD the main menu shows "More games";
 *  answering yes opens the URL through BigKahunaReef.openCatalog
 *  (platformRequest) and ends the MIDlet. */
public class ExitToCatalogTest
{
    interface Cond { boolean holds(); }

    private static boolean waitFor(Cond c, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !c.holds())
        {
            Thread.sleep(20);
        }
        return c.holds();
    }

    // a key can be lost between the game's reading and clearing of the keys: press again until it shows
    private static void press(int key, Cond effect) throws InterruptedException
    {
        for (int i = 0; i < 5 && !effect.holds(); i++)
        {
            GameCanvas.instance.keyPressed(key);
            waitFor(effect, 1000);
        }
        assertTrue("no effect of key " + key, effect.holds());
    }

    @Test
    public void moreGamesOpensTheCatalogAndEndsTheMidlet() throws Exception
    {
        String url = "http://localhost/catalog";
        File jad = File.createTempFile("bkr", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("MIDlet-Name: Games\nMIDlet-Vendor: Unnamed\nMIDlet-Version: 1.0.0\n"
            + "MIDlet-1: Big Kahuna Reef, , unnamed.BigKahunaReef\nUNITYGAMECATALOGURL: " + url + "\n").getBytes("ISO-8859-1"));
        out.close();

        // the emulator reports a platformRequest as an info message
        final List<String> requests = new Vector<String>();
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> requests.add(text));

        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", jad.getPath(), "unnamed.BigKahunaReef"});
        assertTrue(waitFor(() -> GameCanvas.instance != null && GameMenu.currentState == 35, 20000));
        press('5', () -> GameMenu.currentState == 32);
        press('5', () -> GameMenu.currentState == 0);
        press('5', () -> GameMenu.currentState == 1);

        // "More games" is the fifth item, before "Exit"
        assertEquals(6, GameMenu.menuItems.length);
        assertEquals(169, GameMenu.menuItems[4]);
        press('2', () -> GameMenu.cursor == 5);
        press('2', () -> GameMenu.cursor == 4);
        press('5', () -> GameMenu.currentState == 36);

        unnamed.BigKahunaReef midlet = GameCanvas.midlet;
        press('5', () -> midlet.game == null);
        assertTrue(waitFor(() -> requests.size() > 0, 5000));
        assertEquals("MIDlet requests that the device handle the following URL: " + url, requests.get(0));
    }
}
