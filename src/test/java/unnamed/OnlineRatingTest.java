package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Rating the game: the player picks a mark on the rating list (SPR: 10 down to 1) and the
 *  server stores it. */
public class OnlineRatingTest extends OnlineTest
{
    @Test
    public void storesThePickedMark() throws Exception
    {
        startServerKnowingThePhone(0);

        startGame();
        openOnlineMenu();
        select(1, 47);  // rate the game: 10, 9, 8, ...
        // The list runs 10, 9, 8, so item 2 is mark 8.
        select(2, 38);  // 8: thanks

        assertEquals(Arrays.asList(8), server.ratings);
        assertEquals(8, ServerTask.rating);
    }
}
