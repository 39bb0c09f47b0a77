package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;

import org.junit.After;

import scoreserver.ScoreServer;

/** Shared steps of the online tests: the stand-in score server on a free port, a JAD that
 *  points IncaQ at it (operator SPR, which shows every online item), IncaQ started in headless
 *  MicroEmulator, and keys pressed through the canvas's own handlers. */
public abstract class OnlineTest
{
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2;

    interface Cond { boolean holds(); }

    ScoreServer server;
    int port;

    @After
    public void stopServer()
    {
        if (server != null) {
            server.stop();
        }
    }

    static int freePort() throws Exception
    {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    void startServer(int p) throws Exception
    {
        server = new ScoreServer(p);
        server.start();
        port = server.getPort();
    }

    /** Starts IncaQ with the online JAD properties and answers the first-run prompts
     *  (language: English, sound: no), which leads to the nickname check. */
    void startGame() throws Exception
    {
        File jad = File.createTempFile("incaq", ".jad");
        jad.deleteOnExit();
        Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
        w.write("MIDlet-Name: Games\n"
                + "MIDlet-Vendor: test\n"
                + "MIDlet-Version: 1.0\n"
                + "MIDlet-1: IncaQ, , unnamed.IncaQ\n"
                + "OPERATORCOMMUNITY: SPR\n"
                + "SCORESERVER-URL: http://localhost:" + port + "/scores\n"
                + "PCS-Game-Lobby-URI: http://localhost:" + port + "/lobby/\n"
                + "PCS-Game-Main: IncaQ\n");
        w.close();
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getAbsolutePath(), "unnamed.IncaQ"});

        assertTrue(waitFor(() -> onScreen(13), 20000));
        press(LEFT_SOFT, () -> onScreen(11));
        IncaQ.game.keyPressed(RIGHT_SOFT);
        IncaQ.game.keyReleased(RIGHT_SOFT);
    }

    /** From the nickname check of a registered player ("welcome" screen 36) to the online menu. */
    void openOnlineMenu() throws Exception
    {
        assertTrue(waitFor(() -> onScreen(36), 5000));
        press(LEFT_SOFT, () -> onScreen(0));
        select(2, 32); // play, records, online
    }

    /** Moves the selection down to item i of the current screen and fires it, then waits for screen. */
    void select(int i, int screen) throws Exception
    {
        while (Engine.menu.selected < i) {
            final int next = Engine.menu.selected + 1;
            press(DOWN, () -> Engine.menu.selected == next);
        }
        press(FIRE, () -> onScreen(screen));
    }

    static boolean waitFor(Cond c, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !c.holds()) {
            Thread.sleep(20);
        }
        return c.holds();
    }

    static void press(int key, Cond effect) throws InterruptedException
    {
        IncaQ.game.keyPressed(key);
        IncaQ.game.keyReleased(key);
        assertTrue("no effect of key " + key, waitFor(effect, 5000));
    }

    static boolean onScreen(int screen)
    {
        return Engine.menu != null && Engine.menu.items != null && Engine.menu.screenId == screen;
    }
}
