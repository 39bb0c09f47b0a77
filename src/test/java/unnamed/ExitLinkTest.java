package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;

/** The "more games" item appears when the JAD sets MoreGamesURL; confirming it hands the URL
 *  to the device through the MIDlet (IncaQ.launchUrl), which then ends. */
public class ExitLinkTest extends IncaQTest
{
    @Test
    public void moreGamesOpensTheLinkThroughTheMidlet() throws Exception
    {
        final Vector<String> log = new Vector<String>();
        Logger.addAppender(e -> log.addElement(e.getMessage()));
        startGame("MoreGamesURL: http://localhost/more-games\n");

        // play, records, more games, options, help, exit
        assertEquals(6, Engine.menu.itemCount);
        assertEquals(Engine.getText(19), Engine.getText(Engine.menu.items[8]));
        select(2, 14);
        press(RIGHT_SOFT, () -> onScreen(0));   // "no": back, nothing opened
        select(2, 14);
        tap(LEFT_SOFT);                         // "yes"
        assertTrue(waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof IncaQ), 5000));
        assertTrue(waitFor(() -> log.toString().contains("handle the following URL: http://localhost/more-games"), 3000));
        int requests = 0;
        for (String m : log) {
            requests += m != null && m.contains("http://localhost/more-games") ? 1 : 0;
        }
        assertEquals(1, requests);
    }
}
