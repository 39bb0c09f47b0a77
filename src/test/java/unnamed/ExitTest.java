package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu: "no" keeps the game at the main menu, "yes" stops the frame
 *  loop and ends the MIDlet. */
public class ExitTest extends OnlineTest
{
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception
    {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.IncaQ"});
        assertTrue(waitFor(() -> onScreen(13), 60000));
        press(LEFT_SOFT, () -> onScreen(11));   // English
        press(RIGHT_SOFT, () -> onScreen(0));   // no sound
        assertEquals(5, Engine.menu.itemCount); // no MoreGamesURL: play, records, options, help, exit

        select(4, 5);
        press(RIGHT_SOFT, () -> onScreen(0));   // "no"
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof IncaQ);

        select(4, 5);
        IncaQ.game.keyPressed(LEFT_SOFT);        // "yes"
        IncaQ.game.keyReleased(LEFT_SOFT);
        assertTrue(waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof IncaQ), 5000));
        int t = Engine.getRealTime();
        Thread.sleep(300);
        assertEquals("frame loop still running", t, Engine.getRealTime());
    }
}
