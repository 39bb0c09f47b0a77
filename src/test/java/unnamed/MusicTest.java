package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/** Music goes through MusicPlayer and follows the sound option: "yes" at the sound prompt and
 *  the options' sound toggle create and start the title track, a level stops it, and with sound
 *  off nothing starts (leaving a level for the main menu asks for the title) and the toggle stops it. */
public class MusicTest extends OnlineTest
{
    static Player title()
    {
        try {
            Field f = MusicPlayer.class.getDeclaredField("players");
            f.setAccessible(true);
            return ((Player[]) f.get(null))[0];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void titleMusicFollowsTheSoundOption() throws Exception
    {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.IncaQ"});
        assertTrue(waitFor(() -> onScreen(13), 20000));
        press(LEFT_SOFT, () -> onScreen(11));   // English
        final Player loaded = title();
        assertTrue(loaded != null);
        press(LEFT_SOFT, () -> onScreen(0));    // sound: yes
        assertTrue(Engine.soundOn);
        final Player started = title();
        assertNotSame(loaded, started);
        assertEquals(Player.STARTED, started.getState());

        // into a survival level, pause, options: sound off, then quit to the main menu
        select(0, 15);
        select(2, 16);
        press(FIRE, () -> Engine.game != null && Engine.menu.items == null);
        assertTrue(waitFor(() -> Engine.game.mode == 1 && Engine.getText(0) != null, 20000));
        assertTrue(waitFor(() -> started.getState() != Player.STARTED, 5000)); // the level stops it
        Thread.sleep(500);                      // the level's first frames
        press(LEFT_SOFT, () -> onScreen(3));
        select(1, 1);
        assertEquals(2, Engine.menu.itemCount);  // in a level: sound, aim speed
        press(FIRE, () -> !Engine.soundOn);
        press(RIGHT_SOFT, () -> onScreen(3));
        select(3, 12);
        press(LEFT_SOFT, () -> onScreen(0) && !Engine.inGame);
        assertSame(started, title());
        assertFalse(started.getState() == Player.STARTED);

        // options from the main menu: sound on plays the title again
        select(2, 1);
        press(DOWN, () -> Engine.menu.selected == 1);
        press(FIRE, () -> Engine.soundOn && title() != started);
        final Player again = title();
        assertEquals(Player.STARTED, again.getState());
        press(FIRE, () -> !Engine.soundOn && again.getState() != Player.STARTED);
        assertSame(again, title());
    }
}
