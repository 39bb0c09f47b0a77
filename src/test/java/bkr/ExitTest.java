package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit from the main menu ends the MIDlet; without UNITYGAMECATALOGURL
 *  the main menu has no "More games". */
public class ExitTest
{
    @Test
    public void exitEndsTheMidletAndThereIsNoMoreGames() throws Exception
    {
        toMainMenu();
        assertFalse(unnamed.BigKahunaReef.hasCatalog);
        // Item 169 is "More games", and it must be absent without a catalog URL.
        for (int item : GameMenu.menuItems)
        {
            assertFalse(item == 169);
        }

        // up from "Play" wraps to "Exit" -> the confirmation, "Yes" first
        press(UP, () -> GameMenu.cursor == GameMenu.menuItems.length - 1);
        assertEquals(25, GameMenu.menuItems[GameMenu.cursor]);
        press(FIRE, () -> GameMenu.currentState == 15);
        assertEquals(0, GameMenu.cursor);
        // Taken before the answer, since ending the MIDlet clears GameCanvas.instance.thread.
        Thread loop = GameCanvas.instance.thread;
        unnamed.BigKahunaReef midlet = GameCanvas.midlet;
        press(FIRE, () -> midlet.game == null);

        assertTrue(waitFor(() -> !loop.isAlive(), 5000));
        // The field is cleared as well as the loop having ended.
        assertNull(GameCanvas.instance.thread);
    }
}
