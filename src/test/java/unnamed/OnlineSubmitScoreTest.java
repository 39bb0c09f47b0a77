package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import scoreserver.ScoreServer;

/** Submitting a score after a game: a survival game played with the fire key ends with a new
 *  record (games without a point are played again), the menu offers to send the sum of the records, and "yes" stores it on the server. */
public class OnlineSubmitScoreTest extends OnlineTest
{
    @Test
    public void sendsTheNewRecordAfterAGame() throws Exception
    {
        startServerKnowingThePhone(0);

        startGame();
        assertTrue(waitFor(() -> onScreen(36), 5000));
        press(LEFT_SOFT, () -> onScreen(0));
        select(0, 15);  // play
        select(2, 16);  // survival
        press(FIRE, () -> Engine.game != null);

        // shoot until a game is over with a score and the menu asks "submit the new score?"
        // (a game without a point ends on its results screen: play another one)
        long end = System.currentTimeMillis() + 180000;
        while (!onScreen(48) && System.currentTimeMillis() < end) {
            tap(onScreen(19) ? LEFT_SOFT : FIRE);
            Thread.sleep(500);
        }
        assertTrue(onScreen(48));
        // The record sum is read before the send, since the submit sends this total.
        final int total = Engine.storyHighScore + Engine.adventureHighScore + Engine.shamanHighScore;
        assertTrue(Engine.shamanHighScore > 0);

        // Done when lastScore holds the total sent. Screen 49 follows a successful send.
        press(LEFT_SOFT, () -> Engine.lastScore == total);
        assertTrue(onScreen(49));
        assertEquals(1, server.submissions.size());
        ScoreServer.Submission sent = server.submissions.get(0);
        assertEquals("MEG", sent.nickname);
        assertEquals(total, sent.score);
        assertEquals(total, server.phone.bestScore);
        // offline stays false after a request the server answered.
        assertFalse(Engine.offline);
    }
}
