package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** High-score list: a registered phone opens the online menu and fetches the list; the game
 *  holds the server's players, best first, with their best scores. */
public class OnlineScoreListTest extends OnlineTest
{
    @Test
    public void showsTheServersListBestFirst() throws Exception
    {
        startServer(0);
        server.register("ANA", "1111");
        server.register("BOB", "2222");
        server.register("MEG", "3333");
        // MEG is the phone's player, so the game reaches the welcome screen.
        server.phone = server.findPlayer("MEG");
        // BOB submits twice, but only his best, 3100, is listed. Three players give three rows.
        server.submit(server.findPlayer("BOB"), 800, "");
        server.submit(server.findPlayer("ANA"), 2500, "");
        server.submit(server.phone, 1200, "");
        server.submit(server.findPlayer("BOB"), 3100, "");

        startGame();
        openOnlineMenu();
        select(0, 33); // high scores

        assertEquals(3, ServerTask.scoreCount);
        assertEquals(3, ServerTask.scores.totalScores);
        assertArrayEquals(new String[] {"BOB", "ANA", "MEG"}, ServerTask.scores.names);
        assertArrayEquals(new int[] {3100, 2500, 1200}, ServerTask.scores.scores);
        assertArrayEquals(new int[] {1, 2, 3}, ServerTask.scores.ids);
    }
}
