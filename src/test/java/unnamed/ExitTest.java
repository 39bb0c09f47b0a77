package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu: "no" keeps the game at the main menu, "yes" stops the frame
 *  loop and ends the MIDlet. */
public class ExitTest extends IncaQTest
{
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception
    {
        startGame(null);
        assertEquals(5, Engine.menu.itemCount); // no MoreGamesURL: play, records, options, help, exit

        select(4, 5);
        press(RIGHT_SOFT, () -> onScreen(0));   // "no"
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof IncaQ);

        select(4, 5);
        tap(LEFT_SOFT);                         // "yes"
        assertTrue(waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof IncaQ), 5000));
        int t = Engine.getRealTime();
        Thread.sleep(300);
        assertEquals("frame loop still running", t, Engine.getRealTime());
    }
}
