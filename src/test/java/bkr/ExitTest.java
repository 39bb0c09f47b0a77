package bkr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit from the main menu ends the MIDlet; without UNITYGAMECATALOGURL
 *  the main menu has no "More games". */
public class ExitTest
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
    public void exitEndsTheMidletAndThereIsNoMoreGames() throws Exception
    {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.BigKahunaReef"});
        assertTrue(waitFor(() -> GameCanvas.instance != null && GameMenu.currentState == 35, 20000));
        press('5', () -> GameMenu.currentState == 32);
        press('5', () -> GameMenu.currentState == 0);
        press('5', () -> GameMenu.currentState == 1);

        assertFalse(unnamed.BigKahunaReef.hasCatalog);
        for (int item : GameMenu.menuItems)
        {
            assertFalse(item == 169);
        }

        // up from "Play" wraps to "Exit" -> the confirmation, "Yes" first
        press('2', () -> GameMenu.cursor == GameMenu.menuItems.length - 1);
        assertEquals(25, GameMenu.menuItems[GameMenu.cursor]);
        press('5', () -> GameMenu.currentState == 15);
        assertEquals(0, GameMenu.cursor);
        Thread loop = GameCanvas.instance.thread;
        unnamed.BigKahunaReef midlet = GameCanvas.midlet;
        press('5', () -> midlet.game == null);

        assertTrue(waitFor(() -> !loop.isAlive(), 5000));
        assertNull(GameCanvas.instance.thread);
    }
}
