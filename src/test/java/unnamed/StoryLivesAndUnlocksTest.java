package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Lives and unlocks in story mode: with stages 1-9 of chapter 1 cleared, winning stage 10
 *  (cheat 946) opens chapter 2 and goes to its stage list with a fresh set of cleared marks;
 *  losing the last life there (cheat 6673) ends the game: lives and score start again, chapter 2 stays open. */
public class StoryLivesAndUnlocksTest extends CheatsOnTest
{
    @Test
    public void tenthStageOpensTheNextChapterAndTheLastLifeEndsTheGame() throws Exception
    {
        startGame();
        // Index i marks stage i + 1, so this clears stages 1-9, and playStoryStage(9) plays stage
        // 10.
        for (int i = 0; i < 9; i++) {
            Engine.stagesCleared[i] = true;
        }
        playStoryStage(9);
        assertEquals(10, Engine.stage);

        cheat("946", () -> state() == 1 && onScreen(18) && Engine.game == null);
        assertEquals(2, Engine.unlockedChapters);
        assertEquals(2, Engine.chapter);
        assertEquals(4, Engine.lives);
        assertTrue(Engine.checkAllCleared(false));

        // With 0 lives the next loss ends the game instead of repeating the stage.
        Engine.lives = 0;                        // the last life, with points from earlier stages
        Engine.storyScore = 500;
        select(0, () -> playing(0));
        // The story score from earlier stages carries into the stage's score.
        assertEquals(500, Engine.game.score);
        cheat("6673", () -> Engine.game.phase == 3);
        assertEquals(-1, Engine.lives);
        assertTrue(waitFor(() -> state() == 1 && onScreen(18), 15000)); // game over: the stage list
        assertNull(Engine.game);
        assertEquals(3, Engine.lives);
        assertEquals(0, Engine.storyScore);
        assertEquals(1, Engine.stage);
        assertEquals(2, Engine.unlockedChapters);
        assertFalse(Engine.inGame);
    }
}
