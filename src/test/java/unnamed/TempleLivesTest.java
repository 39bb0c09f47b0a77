package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Lives in temples mode: a lost stage (cheat 6673) costs a life and is played again; losing with
 *  no life left ends the adventure: lives and score start again, the temples won stay won. */
public class TempleLivesTest extends CheatsOnTest
{
    @Test
    public void aLostStageCostsALifeAndTheLastOneEndsTheAdventure() throws Exception
    {
        startGame();
        playFirstTemple();
        // Winning the first stage gives a score above 0, so the reset below is seen.
        cheat("946", () -> Engine.adventureStage == 1 && playing(2));
        assertEquals(3, Engine.adventureLives);
        assertTrue(Engine.adventureScore > 0);

        cheat("6673", () -> Engine.adventureLives == 2);
        assertTrue(waitFor(() -> playing(2), 15000)); // the same stage again
        assertEquals(1, Engine.adventureStage);

        // With 0 lives the next loss ends the adventure instead of repeating the stage.
        Engine.adventureLives = 0;
        cheat("6673", () -> state() == 1 && onScreen(22)); // the temple map
        assertNull(Engine.game);
        assertEquals(3, Engine.adventureLives);
        assertEquals(0, Engine.adventureScore);
        // The progress from the one stage won stays.
        assertEquals(1, Engine.templeProgress);
    }
}
