package bkr;

import static bkr.Driver.press;
import static bkr.Driver.startToLanguageMenu;
import static bkr.Driver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Starts Big Kahuna Reef in headless MicroEmulator and drives it, with the
 *  canvas's own key handler, through the language and sound prompts and the
 *  intro to the main menu, where the keys move the selection. */
public class StartTest
{
    @Test
    public void startsToMainMenuWhereKeysMoveTheSelection() throws Exception
    {
        // first start: the language menu
        startToLanguageMenu(null);
        assertEquals(0, GameStore.getLanguage());

        // English (first item) -> sound prompt, with the cursor on "No" (sound is off)
        press(Canvas.KEY_NUM5, () -> GameMenu.currentState == 32);
        assertEquals(1, GameStore.getLanguage());
        assertEquals(1, GameMenu.cursor);

        // up to "Yes" and choose it: sound on, kept in the option bit -> intro
        press(Canvas.KEY_NUM2, () -> GameMenu.cursor == 0);
        press(Canvas.KEY_NUM5, () -> GameMenu.currentState == 0);
        assertTrue(GameCanvas.sound.musicEnabled);
        assertTrue(waitFor(() -> GameStore.hasOption(1), 2000));

        // the intro runs its logos and the loading into the main menu
        assertTrue(waitFor(() -> GameMenu.currentState == 1, 30000));
        assertEquals(0, GameMenu.cursor);
        assertEquals(16, GameMenu.menuItems[0]);

        // down moves the selection to "Reef", up back to "Play", up again wraps to "Exit"
        press(Canvas.KEY_NUM8, () -> GameMenu.cursor == 1);
        assertEquals(18, GameMenu.menuItems[GameMenu.cursor]);
        press(Canvas.KEY_NUM2, () -> GameMenu.cursor == 0);
        press(Canvas.KEY_NUM2, () -> GameMenu.cursor == GameMenu.menuItems.length - 1);
        assertEquals(25, GameMenu.menuItems[GameMenu.cursor]);
        assertEquals(1, GameMenu.currentState);
    }
}
