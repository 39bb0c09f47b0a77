package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import scoreserver.ScoreServer;

/** Submitting a score: with a new record (the sum of the mode records is above the last
 *  submitted score) the menu offers to send it; "yes" stores it on the server. */
public class OnlineSubmitScoreTest extends OnlineTest
{
    @Test
    public void sendsTheNewTotalWhenThePlayerSaysYes() throws Exception
    {
        startServer(0);
        server.register("MEG", "3333");
        server.phone = server.findPlayer("MEG");
        server.submit(server.phone, 900, "", "");

        startGame();
        assertTrue(waitFor(() -> onScreen(36), 5000));
        // records a finished game left behind
        Engine.storyHighScore = 1500;
        Engine.shamanHighScore = 200;

        press(LEFT_SOFT, () -> onScreen(0));
        select(0, 15);  // play
        select(0, 17);  // story: the chapter list
        press(RIGHT_SOFT, () -> onScreen(48)); // back: "submit the new score?"
        press(LEFT_SOFT, () -> Engine.lastScore == 1700);
        assertTrue(onScreen(49));

        assertEquals(2, server.submissions.size());
        ScoreServer.Submission last = server.submissions.get(1);
        assertEquals("MEG", last.nickname);
        assertEquals(1700, last.score);
        assertEquals(1700, server.phone.bestScore);
        assertFalse(Engine.offline);

        press(LEFT_SOFT, () -> onScreen(15)); // back where the player was going
    }
}
