package bkr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/** Help: each topic opens its scrolling text page; About shows the
 *  credits, text 0, carrying the MIDlet-Version of the JAD. */
public class HelpTest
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

    private static int menuInt(String name) throws Exception
    {
        Field f = GameMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(GameCanvas.gameScreen);
    }

    @Test
    public void helpPagesScrollAndCreditsShowTheJadVersion() throws Exception
    {
        File jad = File.createTempFile("bkr", ".jad");
        jad.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jad);
        out.write(("MIDlet-Name: Games\nMIDlet-Vendor: Unnamed\nMIDlet-Version: 2.3.7\n"
            + "MIDlet-1: Big Kahuna Reef, , unnamed.BigKahunaReef\n").getBytes("ISO-8859-1"));
        out.close();

        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", jad.getPath(), "unnamed.BigKahunaReef"});
        assertTrue(waitFor(() -> GameCanvas.instance != null && GameMenu.currentState == 35, 20000));
        press('5', () -> GameMenu.currentState == 32);
        press('5', () -> GameMenu.currentState == 0);
        press('5', () -> GameMenu.currentState == 1);

        // main menu "Help" (fourth item) -> topics 143..146 and About
        press('8', () -> GameMenu.cursor == 1);
        press('8', () -> GameMenu.cursor == 2);
        press('8', () -> GameMenu.cursor == 3);
        assertEquals(21, GameMenu.menuItems[GameMenu.cursor]);
        press('5', () -> GameMenu.currentState == 30);

        for (int topic = 0; topic < 4; topic++)
        {
            final int t = topic;
            if (topic > 0)
            {
                press('8', () -> GameMenu.cursor == t);
            }
            press('5', () -> GameMenu.currentState == 3);
            assertEquals(147 + topic, menuInt("levelIndex"));
            // the page holds more lines than fit: down scrolls one line, up back
            int lines = menuInt("maxScroll");
            assertEquals(GameCanvas.smallFont.countLines(BitmapFont.getText(147 + topic), GameCanvas.screenWidth - 6 - GameFlow.arrowImage.getWidth()), lines);
            System.out.println("PROBE " + lines + " " + menuInt("visibleCount"));
            assertTrue(lines > menuInt("visibleCount"));
            press(-2, () -> menuIntQuiet("scrollPos") == 1);
            press('2', () -> menuIntQuiet("scrollPos") == 0);
            press(-7, () -> GameMenu.currentState == 30);
            assertEquals(topic, GameMenu.cursor);
        }

        // About: the credits with the version from the JAD in place of X.X.X
        press('8', () -> GameMenu.cursor == 4);
        assertEquals(24, GameCanvas.gameScreen.newGameItems[GameMenu.cursor]);
        press('5', () -> GameMenu.currentState == 2);
        String credits = BitmapFont.getText(0);
        assertTrue(credits, credits.startsWith("Big Kahuna Reef\n\nVersion 2.3.7\n"));
        // the credits scroll up by themselves
        int y0 = menuInt("scrollX");
        assertTrue(waitFor(() -> menuIntQuiet("scrollX") < y0 - 4, 2000));
        press(-7, () -> GameMenu.currentState == 30);
        press(-7, () -> GameMenu.currentState == 1);
    }

    private static int menuIntQuiet(String name)
    {
        try
        {
            return menuInt(name);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
