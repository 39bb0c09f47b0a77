package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Options, sound: switching it on sets the option bit in the "gameoptions"
 *  record store, and a second start of the MIDlet (file record stores in a
 *  temp dir) comes up with sound on. */
public class OptionsSoundTest
{
    // Driver.toMainMenu's start, with file record stores that outlive the MIDlet
    private static void start() throws Exception
    {
        GameCanvas before = GameCanvas.instance;
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "unnamed.BigKahunaReef"});
        assertTrue(waitFor(() -> GameCanvas.instance != before && GameCanvas.state == 0 && GameMenu.currentState >= 32, 30000));
    }

    // the sound bit as stored, read once the game has set it in its cached option byte and
    // gone on a few frames (so it has written the file; reading it mid-write fails)
    private static int storedSoundBit(int expected) throws Exception
    {
        assertTrue(waitFor(() -> (((byte[]) get(GameStore.class, "optionBytes"))[0] & 1) == expected, 10000));
        int f = GameCanvas.frameCounter;
        assertTrue(waitFor(() -> GameCanvas.frameCounter > f + 2, 5000));
        return record("gameoptions")[0] & 1;
    }

    @Test
    public void soundSwitchedOnIsKeptAcrossARestart() throws Exception
    {
        // the file record stores go under <user.home>/.microemulator
        File home = Files.createTempDirectory("bkrhome").toFile();
        System.setProperty("user.home", home.getPath());

        start();
        press(FIRE, () -> GameMenu.currentState == 32);
        // "No" to sound at the first prompt -> option bit clear
        assertEquals(1, GameMenu.cursor);
        press(FIRE, () -> GameMenu.currentState == 0);
        assertEquals(0, storedSoundBit(0));
        skipIntro();

        // Options (third item): the sound item reads "off"; choosing it switches sound on
        select(2, () -> GameMenu.currentState == 13);
        assertEquals(66, GameCanvas.gameMenu.optionsItems[0]);
        assertFalse(GameCanvas.sound.musicEnabled);
        press(FIRE, () -> GameCanvas.gameMenu.optionsItems[0] == 65);
        assertTrue(GameCanvas.sound.musicEnabled);
        assertEquals(1, storedSoundBit(1));

        // back, Exit, yes: the MIDlet ends
        press(SOFT_RIGHT, () -> GameMenu.currentState == 1);
        press(UP, () -> GameMenu.menuItems[GameMenu.cursor] == 25);
        press(FIRE, () -> GameMenu.currentState == 15);
        unnamed.BigKahunaReef first = GameCanvas.midlet;
        Thread loop = GameCanvas.instance.thread;
        press(FIRE, () -> first.game == null);
        assertTrue(waitFor(() -> !loop.isAlive(), 5000));

        // second start: the language is known, so the sound prompt comes first,
        // with sound on and the cursor on "Yes"
        start();
        assertTrue(GameCanvas.midlet != first);
        assertEquals(32, GameMenu.currentState);
        assertEquals(1, GameStore.getLanguage());
        assertTrue(GameCanvas.sound.musicEnabled);
        assertEquals(0, GameMenu.cursor);
    }
}
