package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Continue (dialog 25): a game left through the pause menu comes back from the profile's
 *  game record with its board, score, time and lives as they were. */
public class ContinueTest
{
    /**
     * Deep copies, because the board arrays are wiped in place below and a shallow copy would be
     * wiped with them.
     */
    private static short[][] copy(short[][] a)
    {
        short[][] b = new short[a.length][];
        for (int i = 0; i < a.length; i++)
        {
            b[i] = a[i].clone();
        }
        return b;
    }

    private static byte[][] copy(byte[][] a)
    {
        byte[][] b = new byte[a.length][];
        for (int i = 0; i < a.length; i++)
        {
            b[i] = a[i].clone();
        }
        return b;
    }

    @Test
    public void savedGameContinuesAsItWas() throws Exception
    {
        toMainMenu();
        newProfile(false);
        LevelGame g = game();
        scorePoints();
        quitToMainMenu();

        // the game as it was left
        short[][] cells = copy((short[][]) get(g, "cells"));
        byte[][] colors = copy((byte[][]) get(g, "colors"));
        int score = LevelGame.score;
        int timeLeft = g.timeLeft;
        int lives = getInt(g, "lives");
        // The timer has run down, so a game restored with the full time limit would fail the timer
        // check at the end.
        assertTrue(timeLeft < getInt(g, "timeLimit"));

        // wipe the game in memory: what comes back must come from the record store
        for (int c = 0; c < 10; c++)
        {
            java.util.Arrays.fill(((short[][]) get(g, "cells"))[c], (short) 0);
            java.util.Arrays.fill(((byte[][]) get(g, "colors"))[c], (byte) 0);
        }
        // Score, time and lives are set to values other than the saved ones, so the asserts below
        // can only pass on a restore.
        LevelGame.score = 0;
        g.timeLeft = 0;
        set(g, "lives", 1);

        // pick the profile: "Continue?" - yes
        pickProfile(0);
        assertEquals(25, GameMenu.currentState);
        // Frames counted from the "yes" to play, to bound how far the restored timer may already
        // have run.
        int frame = GameCanvas.frameCounter;
        press(FIRE, () -> GameCanvas.state == 1);
        int restoredTime = g.timeLeft;
        int frames = GameCanvas.frameCounter - frame;
        assertTrue(waitFor(Driver::atRest, 5000));

        short[][] nowCells = (short[][]) get(g, "cells");
        byte[][] nowColors = (byte[][]) get(g, "colors");
        for (int c = 0; c < 10; c++)
        {
            // Each column is compared as its first ten entries; copyOf pads a shorter array with
            // zeros.
            assertArrayEquals(java.util.Arrays.copyOf(cells[c], 10), java.util.Arrays.copyOf(nowCells[c], 10));
            assertArrayEquals(java.util.Arrays.copyOf(colors[c], 10), java.util.Arrays.copyOf(nowColors[c], 10));
        }
        assertEquals(score, LevelGame.score);
        assertEquals(lives, getInt(g, "lives"));
        assertEquals(0, g.levelIndex);
        // the timer goes on from where it stopped
        assertTrue(restoredTime <= timeLeft && restoredTime >= timeLeft - frames);
    }
}
