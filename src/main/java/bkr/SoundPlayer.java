package bkr;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The game's sound: one MIDI file per sound id, /sounds/<id>.mid, played through MMAPI.
 *  Only one sound plays at a time. */
public final class SoundPlayer
{
    // Sound switched on (the option bit 0x01 and the menu items 65/66).
    public boolean musicEnabled = false;

    // Player of the sound started last, null when stopped.
    private Player player;

    // Id of the sound started last; play() starts it again.
    private int lastId = 0;

    public final void setEnabled(boolean on)
    {
        musicEnabled = on;
    }

    public final void play(int id)
    {
        lastId = id;
        play();
    }

    /**
     * The sound running is stopped first, so at most one player exists. With sound off, nothing is
     * stopped and a sound already playing goes on.
     */
    public final void play()
    {
        if (!musicEnabled)
        {
            return;
        }
        stop();
        try
        {
            InputStream in = getClass().getResourceAsStream("/sounds/" + lastId + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            player.start();
        }
        catch (Throwable e)
        {
            // no sound device: play silently
        }
    }

    public final void stop()
    {
        if (player != null)
        {
            try
            {
                player.stop();
                player.close();
            }
            catch (Throwable e) { }
            // Cleared even when stop or close throws, so the next play begins afresh.
            player = null;
        }
    }
}
