package unnamed;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.After;

import scoreserver.ScoreServer;

/** Shared steps of the online tests: the stand-in score server on a free port, and a JAD that
 *  points IncaQ at it (operator SPR, which shows every online item). */
public abstract class OnlineTest extends IncaQTest
{
    ScoreServer server;
    int port;

    @After
    public void stopServer()
    {
        // Null when the test never started a server or stopped it itself.
        if (server != null) {
            server.stop();
        }
    }

    static int freePort() throws Exception
    {
        // Port 0 lets the system choose a free port. The socket is closed at once so the port can
        // be handed on.
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    void startServer(int p) throws Exception
    {
        server = new ScoreServer(p);
        server.start();
        // Read back from the server, so with p 0 this holds the port actually bound.
        port = server.getPort();
    }

    /** Starts the server on port p (0: a free one), where the phone is registered as MEG. */
    void startServerKnowingThePhone(int p) throws Exception
    {
        startServer(p);
        server.register("MEG", "3333");
        server.phone = server.findPlayer("MEG");
    }

    /** Starts IncaQ with the online JAD properties and answers the first-run prompts
     *  (language: English, sound: no), which leads to the nickname check. */
    void startGame() throws Exception
    {
        // port must be set first, since every URL is built from it.
        startToSoundPrompt("OPERATORCOMMUNITY: SPR\n"
                + "SCORESERVER-URL: http://localhost:" + port + "/scores\n"
                + "PCS-Game-Lobby-URI: http://localhost:" + port + "/lobby/\n"
                + "PCS-Game-Main: IncaQ\n");
        // tap, not press: this answers "no" to sound. The next screen depends on the server, so
        // callers wait for it.
        tap(RIGHT_SOFT);
    }

    /** From the nickname check of a registered player ("welcome" screen 36) to the online menu. */
    void openOnlineMenu() throws Exception
    {
        assertTrue(waitFor(() -> onScreen(36), 5000));
        press(LEFT_SOFT, () -> onScreen(0));
        // With these JAD properties, main menu item 2 is online.
        select(2, 32); // play, records, online
    }
}
