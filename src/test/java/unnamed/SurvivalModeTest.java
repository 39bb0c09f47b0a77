package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Survival mode: only level 1 is open; the cheat 946 jumps the clock past the three minutes,
 *  which unlocks level 2, and 946 again ends the overtime as a win; the results screen counts
 *  the game, and from it the survival list opens level 2, which then starts. */
public class SurvivalModeTest extends CheatsOnTest
{
    @Test
    public void levelOnePlayedToItsResultUnlocksLevelTwo() throws Exception
    {
        startGame();
        select(0, () -> onScreen(15));
        select(2, () -> onScreen(16));           // survival levels
        // With level 2 closed, DOWN leaves the selection on 0, so the press waits on nothing.
        press(DOWN, () -> true);
        assertEquals(0, Engine.menu.selected);   // level 2 is still closed
        press(FIRE, () -> playing(1));
        assertEquals(0, Engine.shamanLevel);
        int start = Engine.game.startTime;

        cheat("946", () -> Engine.game.phase == 1); // three minutes survived: overtime
        // 180000 ms is three minutes.
        assertTrue(Engine.now() - start >= 180000);
        assertEquals(1, Engine.unlockedSurvival);
        cheat("946", () -> onScreen(19));        // results
        assertTrue(Engine.resultWon);
        assertTrue(Engine.resultTime >= 180000);
        assertEquals(1, Engine.statGames);
        assertEquals(1, Engine.statWins);
        // After one game the total time is this game's time.
        assertEquals(Engine.resultTime, Engine.statTime);
        assertFalse(Engine.inGame);

        press(LEFT_SOFT, () -> onScreen(16));    // back to the list, on the level just opened
        // The list opens on the level just unlocked, not on level 1.
        assertEquals(1, Engine.menu.selected);
        press(FIRE, () -> playing(1));
        assertEquals(1, Engine.shamanLevel);
    }
}
