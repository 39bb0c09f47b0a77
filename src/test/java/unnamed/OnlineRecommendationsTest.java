package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Recommendations: the online menu fetches the games the server recommends and the
 *  game holds them for its message screen. */
public class OnlineRecommendationsTest extends OnlineTest
{
    @Test
    public void holdsTheServersRecommendations() throws Exception
    {
        startServerKnowingThePhone(0);
        server.recommendations.add("Reef Rescue");

        startGame();
        openOnlineMenu();
        select(2, 51);

        assertEquals(server.recommendations, ServerTask.recommendations);
        // Two entries: the one added above plus one the server already holds.
        assertEquals(2, ServerTask.recommendations.size());
    }
}
