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
 *  the options' sound toggle start the title track, a level stops it, leaving a level restarts
 *  it only with sound on (and then just once), and switching sound off stops it. */
public class MusicTest extends IncaQTest
{
    static Player title()
    {
        try {
            // The title track is element 0 of MusicPlayer's private players array. Reading it anew
            // each time shows whether the player was replaced.
            Field f = MusicPlayer.class.getDeclaredField("players");
            f.setAccessible(true);
            return ((Player[]) f.get(null))[0];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean playing(Player p)
    {
        // Only STARTED counts: a prefetched, stopped or closed player is not playing.
        return p.getState() == Player.STARTED;
    }

    /** From the main menu into a survival level, where the pause menu's options toggle sound
     *  the given number of times; then back to the main menu from the pause menu. Returns the
     *  title player of the pause menu. */
    Player levelTogglingSound(int toggles) throws Exception
    {
        // Taken before the level, since title() may later return a different player.
        final Player menuMusic = title();
        select(0, 15);
        select(2, 16);
        press(FIRE, () -> Engine.game != null && Engine.menu.items == null);
        assertTrue(waitFor(() -> !playing(menuMusic), 20000)); // the level stops it
        Thread.sleep(500);                      // the level's first frames
        press(LEFT_SOFT, () -> onScreen(3));
        select(1, 1);
        assertEquals(2, Engine.menu.itemCount);  // in a level: sound, aim speed
        for (int i = 0; i < toggles; i++) {
            // Each fire flips sound. The wait needs both the flag and the title player to follow
            // it.
            final boolean on = !Engine.soundOn;
            press(FIRE, () -> Engine.soundOn == on && playing(title()) == on);
        }
        press(RIGHT_SOFT, () -> onScreen(3));
        // Read before leaving, so the caller can compare it with the player the main menu ends up
        // with.
        Player pauseMusic = title();
        // Item 3 asks whether to quit (screen 12), and left soft confirms.
        select(3, 12);
        press(LEFT_SOFT, () -> onScreen(0) && !Engine.inGame);
        return pauseMusic;
    }

    @Test
    public void titleMusicFollowsTheSoundOption() throws Exception
    {
        startToSoundPrompt(null);
        final Player loaded = title();
        // Loaded but not started while the sound prompt waits.
        assertFalse(playing(loaded));
        press(LEFT_SOFT, () -> onScreen(0));    // sound: yes
        final Player first = title();
        assertNotSame(loaded, first);
        // CLOSED, not just stopped: the first player was released.
        assertEquals(Player.CLOSED, loaded.getState()); // the player it replaced is released
        assertTrue(playing(first));

        // sound off in a level: leaving it asks MusicPlayer for the title, which starts nothing
        levelTogglingSound(1);
        // Same player and still stopped: with sound off, leaving the level creates no title
        // player.
        assertSame(first, title());
        assertFalse(playing(first));

        // sound on in a level's pause menu plays the title; leaving the level starts it afresh, once
        final Player paused = levelTogglingSound(1);
        final Player menu = title();
        // With sound on, leaving replaces the pause menu's player, and only the new one plays.
        assertNotSame(paused, menu);
        assertTrue(playing(menu));
        assertFalse(playing(paused));

        // options from the main menu: sound off stops it
        select(2, 1);
        // Item 1 of the options is sound; item 0 is language.
        press(DOWN, () -> Engine.menu.selected == 1);
        press(FIRE, () -> !Engine.soundOn && !playing(menu));
        // Switching off stops the player but keeps it.
        assertSame(menu, title());
    }
}
