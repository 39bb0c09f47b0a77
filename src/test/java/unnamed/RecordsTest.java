package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Records (the best score of each mode) and their reset from the records screen, and the reset
 *  of all progress from the options; each asks first, and what it clears is saved. */
public class RecordsTest extends IncaQTest
{
    /**
     * One start serves both tests. Each calls played() first and ends on the main menu, so either
     * can run first.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        startGame(null);
    }

    /** A player who has come some way, as saved after playing. */
    static void played()
    {
        Engine.storyHighScore = 1200;
        Engine.adventureHighScore = 800;
        Engine.shamanHighScore = 450;
        Engine.statGames = 4;
        Engine.unlockedChapters = 3;
        Engine.templeProgress = 7;
        Engine.unlockedSurvival = 2;
        Engine.coins = 250;
        // Both arrays get 8 at index 0.
        Engine.slots[0] = Engine.startItems[0] = 8;
        Engine.save();
    }

    /** What the next start reads from the record store. */
    static void restart() throws Exception
    {
        // -1 is set on all four, a value no save here writes, so each assert shows load wrote the
        // field.
        Engine.storyHighScore = Engine.unlockedChapters = Engine.coins = Engine.unlockedSurvival = -1;
        load();
    }

    @Test
    public void recordsResetClearsTheBestScoresOnly() throws Exception
    {
        played();
        select(1, 27);                          // records
        press(FIRE, () -> onScreen(26));        // reset?
        // "No" leaves the records as they were, which the next line checks.
        press(RIGHT_SOFT, () -> onScreen(27));  // no
        assertEquals(1200, Engine.storyHighScore);
        // Left soft on the records screen also asks to reset.
        press(LEFT_SOFT, () -> onScreen(26));
        // "Yes" clears and saves the records, then shows the main menu.
        press(LEFT_SOFT, () -> onScreen(0));    // yes

        restart();
        assertEquals(0, Engine.storyHighScore);
        assertEquals(0, Engine.adventureHighScore);
        assertEquals(0, Engine.shamanHighScore);
        // A records reset keeps the game count, unlocks and coins.
        assertEquals(4, Engine.statGames);
        assertEquals(3, Engine.unlockedChapters);
        assertEquals(250, Engine.coins);
    }

    @Test
    public void progressResetStartsAgainKeepingTheOptions() throws Exception
    {
        played();
        // Aim speed is an option, which a progress reset must keep.
        Engine.aimSpeed = 2;
        select(2, 1);                           // options: language, sound, aim speed, reset progress
        select(3, 25);
        press(RIGHT_SOFT, () -> onScreen(1));   // no
        assertEquals(3, Engine.unlockedChapters);
        select(3, 25);
        press(LEFT_SOFT, () -> onScreen(0));    // yes

        restart();
        // A progress reset leaves chapter 1 unlocked, not 0.
        assertEquals(1, Engine.unlockedChapters);
        assertEquals(0, Engine.templeProgress);
        assertEquals(0, Engine.unlockedSurvival);
        assertEquals(0, Engine.coins);
        assertEquals(0, Engine.slots[0]);
        assertEquals(0, Engine.startItems[0]);
        assertEquals(0, Engine.storyHighScore);
        assertEquals(0, Engine.statGames);
        assertEquals(2, Engine.aimSpeed);
        // English was chosen at the first start, and the language is an option, so it stays.
        assertEquals("EN", Engine.language);
    }
}
