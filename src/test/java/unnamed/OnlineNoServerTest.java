package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Can't connect: with the server stopped the game shows its message at once instead of
 *  waiting, both at the nickname check and in the online menu. */
public class OnlineNoServerTest extends OnlineTest
{
    @Test
    public void showsTheMessageWhenTheServerIsStopped() throws Exception
    {
        // freePort closes its socket, so nothing listens on port. Later the server binds that same
        // port.
        port = freePort(); // nothing listens there yet
        startGame();
        assertTrue(waitFor(() -> onScreen(52), 5000)); // "can't reach the server: retry?"
        assertFalse(ServerTask.registered);

        // the server comes up: retry finds the registered nickname
        startServerKnowingThePhone(port);
        // Right soft retries, and screen 36 greets the registered player.
        press(RIGHT_SOFT, () -> onScreen(36));
        openOnlineMenu();

        // the server stops: the high scores end in the message
        server.stop();
        // Cleared so the @After stop does not stop it a second time.
        server = null;
        select(0, 40);
        assertTrue(ServerTask.lastRequestFailed);
    }
}
