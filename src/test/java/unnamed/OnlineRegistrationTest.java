package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import scoreserver.ScoreServer;

/** Nickname check and registration: the server knows no nickname for the phone, the player
 *  types a nickname and a password with the phone keys; a name someone else has is refused
 *  with its own message, a free one is registered on the server and kept in the phone. */
public class OnlineRegistrationTest extends OnlineTest
{
    private static void type(int key, final String expected) throws Exception
    {
        // Chooses the field before the key, so the check looks at the field the key goes to.
        final StringBuffer field = ServerTask.editingNickname ? ServerTask.nicknameInput : ServerTask.passwordInput;
        // Waits for the whole field text, so a multi-tap that changes the last character counts as
        // a replacement, not an addition.
        press(key, () -> field.toString().equals(expected));
    }

    @Test
    public void registersATypedNicknameAfterRefusingATakenOne() throws Exception
    {
        // startServer, not startServerKnowingThePhone: the phone has no nickname, which leads to
        // the register screen.
        startServer(0);
        server.register("JOE", "9999"); // another player has JOE
        startGame();

        // no nickname on the server for this phone: "register?" screen, then the entry screen
        assertTrue(waitFor(() -> onScreen(35), 5000));
        assertFalse(ServerTask.registered);
        press(FIRE, () -> onScreen(34));

        // multi-tap: 5 = J, 6 6 6 = M N O, 3 3 = D E
        type(Canvas.KEY_NUM5, "J");
        type(Canvas.KEY_NUM6, "JM");
        type(Canvas.KEY_NUM6, "JN");
        type(Canvas.KEY_NUM6, "JO");
        type(Canvas.KEY_NUM3, "JOD");
        type(Canvas.KEY_NUM3, "JOE");
        press(UP, () -> !ServerTask.editingNickname); // to the password: digits only
        type(Canvas.KEY_NUM1, "1");
        type(Canvas.KEY_NUM2, "12");
        type(Canvas.KEY_NUM3, "123");
        type(Canvas.KEY_NUM4, "1234");

        press(LEFT_SOFT, () -> onScreen(42)); // name taken
        assertFalse(ServerTask.registered);
        // Only JOE exists, and no player is linked to the phone: the refused attempt registered
        // nothing.
        assertEquals(1, server.players.size());
        assertNull(server.phone);

        // back to the entry, one more character on the nickname, send again
        press(FIRE, () -> onScreen(34));
        // UP switches back to the nickname field, where key 1 appends "1".
        press(UP, () -> ServerTask.editingNickname);
        type(Canvas.KEY_NUM1, "JOE1");
        press(LEFT_SOFT, () -> onScreen(53)); // registered

        ScoreServer.Player joe1 = server.findPlayer("JOE1");
        assertEquals("1234", joe1.password);
        // The new player is the one the server now links to the phone.
        assertSame(joe1, server.phone);
        assertEquals(2, server.players.size());
        assertTrue(ServerTask.registered);
        assertEquals("JOE1", ServerTask.nickname);

        // the phone keeps the nickname
        RecordStore store = RecordStore.openRecordStore("GAMEROOM", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals("JOE1", in.readUTF());
        store.closeRecordStore();
    }
}
