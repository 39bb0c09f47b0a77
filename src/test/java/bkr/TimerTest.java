package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Timed play: at one minute left a life buys more time; at zero a life is lost; the
 *  last life lost is game over, the score goes to the high scores, the main menu shows. */
public class TimerTest
{
    private static void timeOut() throws Exception
    {
        LevelGame g = game();
        pickAndDrop();
        setTimeLeft(5);
        assertTrue(waitFor(() -> g.state == -4, 5000));
    }

    private static void fireAfterPause(Driver.Cond effect) throws Exception
    {
        LevelGame g = game();
        assertTrue(waitFor(() -> GameCanvas.frameCounter - getInt(g, "stateStart") > 10, 5000));
        press(FIRE, effect);
    }

    @Test
    public void livesBuyTimeAndRunOutIntoGameOver() throws Exception
    {
        toMainMenu();
        newProfile(false);
        LevelGame g = game();
        int limit = getInt(g, "timeLimit");
        pickAndDrop();

        // one minute left: the warning; "use a life" adds 3 minutes
        setTimeLeft(857 + 3);
        assertTrue(waitFor(() -> g.state == -2 && getBool(g, "inSubmenu"), 5000));
        assertEquals(857, g.timeLeft);
        press(DOWN, () -> GameMenu.cursor == 1);
        fireAfterPause(() -> !getBool(g, "inSubmenu"));
        assertEquals(4, getInt(g, "lives"));
        assertEquals(Math.min(857 + 2571, limit), g.timeLeft);
        assertEquals(0, g.state);

        // zero: a life is lost and kept in the profile's game record; fire replays the level
        timeOut();
        assertEquals(3, getInt(g, "lives"));
        assertFalse(getBool(g, "gameOver"));
        assertEquals(3, record("game0")[1]);
        fireAfterPause(() -> g.state == 0);
        assertEquals(limit, g.timeLeft);

        timeOut();
        fireAfterPause(() -> g.state == 0);
        timeOut();
        fireAfterPause(() -> g.state == 0);

        // the last life: game over, the score enters the high scores, the saved game is reset
        LevelGame.score = 4321;
        timeOut();
        assertEquals(0, getInt(g, "lives"));
        assertTrue(getBool(g, "gameOver"));
        fireAfterPause(() -> GameCanvas.state == 0 && GameMenu.currentState == 1);
        assertTrue(GameMenu.retryFlag);
        byte[] table = record("highscores");
        int[] expected = {10000, 9000, 8000, 7000, 6000, 5000, 4321, 4000, 3000, 2000};
        for (int i = 0; i < 10; i++)
        {
            int s = (table[i * 16 + 12] & 0xff) << 24 | (table[i * 16 + 13] & 0xff) << 16
                | (table[i * 16 + 14] & 0xff) << 8 | (table[i * 16 + 15] & 0xff);
            assertEquals(expected[i], s);
        }
        byte[] name = new byte[12];
        System.arraycopy(table, 6 * 16, name, 0, 12);
        assertEquals("A", BitmapFont.bytesToString(name));
        byte[] saved = record("game0");
        assertEquals(0, saved[2]);
        assertEquals(5, saved[1]);
    }
}
