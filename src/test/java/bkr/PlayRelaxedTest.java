package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Relaxed play: the timer runs but never runs out; no one-minute warning, no life lost. */
public class PlayRelaxedTest
{
    @Test
    public void relaxedTimerStartsOverInsteadOfRunningOut() throws Exception
    {
        toMainMenu();
        newProfile(true);
        LevelGame g = game();
        assertTrue(GameMenu.relaxedMode);
        int limit = getInt(g, "timeLimit");

        // the first pick starts the timer
        pickAndDrop();
        assertTrue(waitFor(() -> g.timeLeft < limit, 5000));

        // one minute left: no warning
        setTimeLeft(857 + 3);
        assertTrue(waitFor(() -> g.timeLeft < 850, 5000));
        assertFalse(getBool(g, "inSubmenu"));
        assertEquals(0, g.state);

        // at zero the timer starts over from the level's limit, the lives stay
        setTimeLeft(5);
        assertTrue(waitFor(() -> g.timeLeft > limit - 100, 5000));
        assertEquals(0, g.state);
        assertEquals(5, getInt(g, "lives"));
        assertEquals(0, g.levelIndex);
    }
}
