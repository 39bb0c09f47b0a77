package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu in a temple stage: the left soft key opens it and stops the game clock,
 *  "resume" goes on; "quit" (confirmed) saves and leaves for the main menu, with its texts, and the temple map
 *  later continues the game at the stage it was left on, with its score. */
public class PauseMenuTest extends CheatsOnTest
{
    @Test
    public void resumeThenQuitWithSaveThenContinue() throws Exception
    {
        startGame();
        playFirstTemple();
        cheat("946", () -> Engine.adventureStage == 1 && playing(2));
        int score = Engine.adventureScore;
        assertTrue(score > 0);

        press(LEFT_SOFT, () -> onScreen(3));     // pause menu: resume, options, quit to modes, quit
        assertTrue(Engine.inGame);
        // Two readings 500 ms apart that are equal show the clock is stopped.
        int t = Engine.now();
        Thread.sleep(500);
        assertEquals(t, Engine.now());           // the game clock stands still
        press(FIRE, () -> state() == 0);         // resume
        // inGame is set while the pause menu is open and cleared on resume.
        assertFalse(Engine.inGame);
        // The clock moves again within 2 s.
        assertTrue(waitFor(() -> Engine.now() > t, 2000));

        press(LEFT_SOFT, () -> Engine.inGame && onScreen(3));
        select(3, () -> onScreen(12));           // quit?
        press(LEFT_SOFT, () -> onScreen(0));     // yes: main menu
        assertNull(Engine.game);
        assertNotEquals("", Engine.getText(Engine.menu.items[6]));   // the first item's text shows again

        // what the next start loads from the record store
        Engine.adventureStage = 0;
        Engine.templeProgress = 0;
        Engine.adventureScore = 0;
        load();
        assertEquals(1, Engine.adventureStage);
        assertEquals(1, Engine.templeProgress);
        assertEquals(score, Engine.adventureScore);

        // continue later: the temple map starts the stage that was left, without the help pages
        select(0, () -> onScreen(15));
        select(1, () -> onScreen(22));
        select(0, () -> playing(2));
        assertEquals(0, Engine.templeIndex);
        assertEquals(1, Engine.adventureStage);
        // The score comes back into the new level, not just into Engine.
        assertEquals(score, Engine.game.score);
    }
}
