package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The board rules, on level games of their own built once the game has started headless
 *  (the running game waits in its main menu): matches, layers and locks, gravity and
 *  refill, the timer, and the board saved to and restored from the game record. */
public class BoardRulesTest
{
    @BeforeClass
    public static void started() throws Exception
    {
        toMainMenu();
    }

    /**
     * Calls a private method with no arguments and returns its boxed result.
     */
    private static Object call(LevelGame g, String name) throws Exception
    {
        Method m = LevelGame.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(g);
    }

    private static short[][] cells(LevelGame g) throws Exception
    {
        return (short[][]) get(g, "cells");
    }

    private static byte[][] colors(LevelGame g) throws Exception
    {
        return (byte[][]) get(g, "colors");
    }

    /** The level with the given index, loaded and reset, with colours in a pattern that
     *  has no line of three. */
    private static LevelGame levelWithoutLines(int index) throws Exception
    {
        LevelGame g = new LevelGame();
        g.loadLevel(index);
        g.resetLevel();
        byte[][] colors = colors(g);
        for (int c = 0; c < 10; c++)
        {
            for (int r = 0; r < 10; r++)
            {
                // Neighbours in a row differ by 1 and in a column by 2 (mod 4), so no three in a
                // line match; for example, column 0 runs 1,3,1,3. Colours stay in 1..4, so 9 never
                // occurs.
                colors[c][r] = (byte) (1 + (c + 2 * r) % 4);
            }
        }
        return g;
    }

    /** Level 1 (a 6x6 block of one-layer cells in the middle) with colours in a pattern
     *  that has no line of three, and a line of colour 9 in row 5, columns 2 to 4. */
    private static LevelGame level1WithLine() throws Exception
    {
        LevelGame g = levelWithoutLines(0);
        byte[][] colors = colors(g);
        // Colour 9 is outside the pattern, so this line is the only match.
        for (int c = 2; c <= 4; c++)
        {
            colors[c][5] = 9;
        }
        // Cleared so the points of one resolve can be checked exactly.
        LevelGame.score = 0;
        return g;
    }

    @Test
    public void matchClearsGemsTakesLayersOffAndBreaksLocks() throws Exception
    {
        LevelGame g = level1WithLine();
        short[][] cells = cells(g);
        assertEquals(0x19, cells[2][5]);
        assertEquals(0x19, cells[4][5]);
        cells[3][5] = 0x1b;                 // a lock over one layer in the middle of the line
        for (int c = 7; c <= 9; c++)        // and a line over plain cells in row 8
        {
            assertEquals(0x18, cells[c][8]);
            colors(g)[c][8] = 9;
        }
        // Copied before the call because the checks below compare against the board as it was.
        byte[][] before = colors(g);
        byte[][] old = new byte[10][];
        for (int c = 0; c < 10; c++)
        {
            old[c] = before[c].clone();
        }

        assertTrue((Boolean) call(g, "resolveMatches"));
        byte[][] colors = colors(g);
        // the gems on unlocked cells are cleared and their layer taken off: 3 points each
        assertEquals(0, colors[2][5]);
        assertEquals(0, colors[4][5]);
        // Taking the layer off leaves 0 in the low three bits; 0x19 becomes 0x18.
        assertEquals(0x18, cells[2][5] & 0x1f);
        assertEquals(0x18, cells[4][5] & 0x1f);
        // 2 gems × 3 points = 6; the row-8 gems on plain cells add nothing.
        assertEquals(6, LevelGame.score);
        // the locked gem stays, its lock breaks to the layer under it
        assertEquals(9, colors[3][5]);
        assertEquals(1, cells[3][5] & 7);
        // plain cells just lose their gems
        for (int c = 7; c <= 9; c++)
        {
            assertEquals(0, colors[c][8]);
            assertEquals(0, cells[c][8] & 7);
        }
        // nothing else changed
        for (int c = 0; c < 10; c++)
        {
            for (int r = 0; r < 10; r++)
            {
                // Skips exactly the cleared cells; 3,5 kept its gem and is checked.
                if (!(r == 5 && (c == 2 || c == 4)) && !(r == 8 && c >= 7))
                {
                    assertEquals(old[c][r], colors[c][r]);
                }
            }
        }

        // the unlocked gem of the broken lock goes with the next line through it
        colors[1][5] = 9;
        colors[2][5] = 9;
        assertTrue((Boolean) call(g, "resolveMatches"));
        assertEquals(0, colors(g)[3][5]);
        assertEquals(0, cells[3][5] & 7);
        assertEquals(0, cells[2][5] & 7);
    }

    @Test
    public void gemsFallIntoGapsAndTheTopRowRefills() throws Exception
    {
        LevelGame g = level1WithLine();
        // Leaves a gap in row 5, columns 2 to 4.
        call(g, "resolveMatches");
        byte[][] colors = colors(g);
        byte[][] old = new byte[10][];
        for (int c = 0; c < 10; c++)
        {
            old[c] = colors[c].clone();
        }

        // one step: the gems above each gap move down one row, the top row gets a new gem
        assertTrue((Boolean) call(g, "applyGravity"));
        byte[] pool = (byte[]) get(g, "colorPool");
        for (int c = 0; c < 10; c++)
        {
            for (int r = 0; r < 10; r++)
            {
                // Only rows 0 to 5 of the gap columns move; every other cell must stay put.
                if (c >= 2 && c <= 4 && r <= 5)
                {
                    if (r == 0)
                    {
                        assertNotEquals(0, colors[c][0]);
                        // The new gem comes from the colour pool; the message prints the pool on
                        // failure.
                        assertTrue(java.util.Arrays.toString(pool), contains(pool, colors[c][0]));
                    }
                    else
                    {
                        assertEquals(old[c][r - 1], colors[c][r]);
                    }
                }
                else
                {
                    assertEquals(old[c][r], colors[c][r]);
                }
            }
        }
        // the board is full: nothing more falls
        assertFalse((Boolean) call(g, "applyGravity"));
    }

    private static boolean contains(byte[] a, byte v)
    {
        for (byte b : a)
        {
            if (b == v)
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void timerRunsFromTheFirstPickOnlyWhilePlayingAndBelowZeroEndsALife() throws Exception
    {
        LevelGame g = new LevelGame();
        g.loadLevel(1);
        g.resetLevel();
        int limit = getInt(g, "timeLimit");
        // loadLevel(1) reads levels/2.dat. The first byte is skipped, and the second holds the
        // minutes; for example, 3 minutes gives 2571 frames.
        java.io.InputStream in = getClass().getResourceAsStream("/levels/2.dat");
        in.read();
        assertEquals(in.read() * 857, limit);   // the level's minutes, 857 frames each
        in.close();
        assertEquals(limit, g.timeLeft);

        // before the first pick the time stands
        for (int i = 0; i < 5; i++)
        {
            g.updateState();
        }
        assertEquals(limit, g.timeLeft);

        // a pick starts it: one less each frame
        g.timerPaused = false;
        for (int i = 0; i < 5; i++)
        {
            g.updateState();
        }
        assertEquals(limit - 5, g.timeLeft);

        // the pause menu stops it
        g.openMenu();
        assertEquals(-2, g.state);
        for (int i = 0; i < 5; i++)
        {
            g.updateState();
        }
        assertEquals(limit - 5, g.timeLeft);
        g.closeMenu();
        // One frame after closing the menu counts again.
        g.updateState();
        assertEquals(limit - 6, g.timeLeft);

        // zero is still play time; below zero a life ends
        g.timeLeft = 1;
        g.updateState();
        g.updateState();
        assertEquals(-1, g.timeLeft);
        assertEquals(0, g.state);
        g.updateState();
        assertEquals(-4, g.state);
        assertEquals(4, getInt(g, "lives"));
    }

    @Test
    public void boardIsSavedToTheGameRecordAndRestoredFromIt() throws Exception
    {
        // The finally block selects -1 again, so later tests see no profile.
        GameStore.selectSlot(2);
        try
        {
            // a game in progress on level 3: lines cleared, locks and layers of both kinds
            LevelGame g = levelWithoutLines(2);
            byte[][] colors = colors(g);
            colors[3][3] = colors[4][3] = colors[5][3] = 9;
            cells(g)[4][3] = 0x1c;
            call(g, "resolveMatches");
            call(g, "applyGravity");
            LevelGame.score = 123456;
            LevelGame.lastScore = 100000;
            g.timeLeft = 3000;
            set(g, "lives", 3);
            short[][] cells = cells(g);
            colors = colors(g);

            call(g, "saveGame");
            // switching the profile away and back reads the game record again
            GameStore.selectSlot(-1);
            assertFalse(GameStore.hasSavedGame());
            GameStore.selectSlot(2);
            // The record's length pins its layout.
            assertEquals(317, record("game2").length);

            // Zeroed so the values checked after startGame must come from the record.
            LevelGame.score = 0;
            LevelGame.lastScore = 0;
            LevelGame h = new LevelGame();
            h.startGame();
            assertEquals(2, h.levelIndex);
            assertEquals(3000, h.timeLeft);
            assertEquals(3, getInt(h, "lives"));
            assertEquals(123456, LevelGame.score);
            assertEquals(100000, LevelGame.lastScore);
            for (int c = 0; c < 10; c++)
            {
                for (int r = 0; r < 10; r++)
                {
                    assertEquals(cells[c][r], cells(h)[c][r]);
                    assertEquals(colors[c][r], colors(h)[c][r]);
                }
            }
        }
        finally
        {
            GameStore.selectSlot(-1);
        }
    }
}
