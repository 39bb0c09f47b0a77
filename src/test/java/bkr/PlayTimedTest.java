package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

/** Timed play: from a new profile into level 1, hinted swaps clear gems and layers and
 *  score; a cleared board ends the level: result screen, reef, then level 2 is loaded. */
public class PlayTimedTest
{
    @Test
    public void hintedSwapsScoreAndTheFinishedLevelLeadsThroughTheReefToTheNextLevel() throws Exception
    {
        toMainMenu();
        newProfile(false);
        LevelGame g = game();
        assertFalse(GameMenu.relaxedMode);
        assertEquals(0, g.levelIndex);
        assertEquals(0, LevelGame.score);

        // a hinted swap matches: the cleared gems charge the power bar, the timer starts
        int layers = layers();
        playHint();
        assertTrue(getInt(g, "powerCharge") >= 3);
        assertTrue(g.timeLeft < getInt(g, "timeLimit"));

        // clearing gems over a layer takes the layer off and scores
        scorePoints();
        assertTrue(layers() < layers);

        // with the last layers gone, the next match finishes the level: result screen
        short[][] cells = (short[][]) get(g, "cells");
        for (int c = 0; c < 10; c++)
        {
            for (int r = 0; r < 10; r++)
            {
                if ((cells[c][r] & 0x10) != 0)
                {
                    cells[c][r] &= ~7;
                }
            }
        }
        int score = LevelGame.score;
        swapHint();
        assertTrue(waitFor(() -> g.state == -3, 15000));
        assertEquals(1, g.levelIndex);
        int timeBonus = getInt(g, "timeBonus");
        assertTrue(timeBonus > 0);
        // the bonus counts up into the score: 500 for the level and the time left
        assertTrue(waitFor(() -> LevelGame.score == score + 500 + timeBonus && getInt(g, "remainingBonus") == 0, 15000));
        assertEquals(1, GameStore.getBestBonus());

        // fire: the reef, opened from the game; back: level 2 on a new board
        assertTrue(waitFor(() -> GameCanvas.frameCounter - getInt(g, "stateStart") > 10, 5000));
        press(FIRE, () -> GameCanvas.state == 0 && GameMenu.currentState == 26);
        assertTrue(GameMenu.fromGame);
        press(SOFT_RIGHT, () -> GameCanvas.state == 1);
        assertTrue(waitFor(Driver::atRest, 5000));
        assertEquals(1, g.levelIndex);
        assertEquals(score + 500 + timeBonus, LevelGame.score);
        byte[] level2 = new byte[103];
        try (InputStream in = getClass().getResourceAsStream("/levels/2.dat"))
        {
            assertEquals(103, in.read(level2));
        }
        cells = (short[][]) get(g, "cells");
        for (int c = 0; c < 10; c++)
        {
            for (int r = 0; r < 10; r++)
            {
                assertEquals((short) level2[3 + r * 10 + c], cells[c][r]);
            }
        }
        assertEquals(level2[1] * 857, g.timeLeft);
        assertEquals(0, g.state);
    }
}
