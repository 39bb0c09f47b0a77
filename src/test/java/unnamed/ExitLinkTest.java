package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;

/** The "more games" item appears when the JAD sets MoreGamesURL; confirming it hands the URL
 *  to the device through the MIDlet (IncaQ.launchUrl), which then ends. */
public class ExitLinkTest extends OnlineTest
{
    @Test
    public void moreGamesOpensTheLinkThroughTheMidlet() throws Exception
    {
        final Vector<String> log = new Vector<String>();
        Logger.addAppender(e -> log.addElement(e.getMessage()));
        File jad = File.createTempFile("incaq", ".jad");
        jad.deleteOnExit();
        Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        w.write("MIDlet-Name: Games\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\nMIDlet-1: IncaQ, , unnamed.IncaQ\n"
                + "MoreGamesURL: http://localhost/more-games\n");
        w.close();
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getAbsolutePath(), "unnamed.IncaQ"});
        assertTrue(waitFor(() -> onScreen(13), 60000));
        press(LEFT_SOFT, () -> onScreen(11));
        press(RIGHT_SOFT, () -> onScreen(0));

        // play, records, more games, options, help, exit
        assertEquals(6, Engine.menu.itemCount);
        assertEquals(Engine.getText(19), Engine.getText(Engine.menu.items[8]));
        select(2, 14);
        press(RIGHT_SOFT, () -> onScreen(0));   // "no": back, nothing opened
        select(2, 14);
        IncaQ.game.keyPressed(LEFT_SOFT);        // "yes"
        IncaQ.game.keyReleased(LEFT_SOFT);
        assertTrue(waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof IncaQ), 5000));
        assertTrue(waitFor(() -> log.toString().contains("handle the following URL: http://localhost/more-games"), 3000));
        int requests = 0;
        for (String m : log) {
            requests += m != null && m.contains("http://localhost/more-games") ? 1 : 0;
        }
        assertEquals(1, requests);
    }
}
