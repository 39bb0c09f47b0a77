package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Starts IncaQ in headless MicroEmulator and drives it with the canvas's own key
 *  handlers through the first-run language list and the sound prompt to the main
 *  menu, where the keys move the selection and open the options. */
public class IncaQStartTest extends IncaQTest
{
    @Test
    public void startsToMainMenuThroughLanguageAndSoundPrompts() throws Exception
    {
        // Same arguments as IncaQTest.startToSoundPrompt without a JAD. The in-memory record store
        // means this run starts with nothing saved. The system class loader lets the test read the
        // same Engine statics the game writes.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.IncaQ"});

        // first run: nothing saved, the language list comes first
        assertTrue(waitFor(() -> onScreen(13), 20000));
        // With a fresh in-memory store nothing is saved yet, which Engine shows as savedState -1.
        assertEquals(-1, Engine.savedState);
        assertEquals("EN", Engine.language);
        String englishOptions = Engine.getText(0);

        // down to the second language and select it: German, saved, then the sound prompt
        press(-2, () -> Engine.menu.selected == 1);
        press(-6, () -> onScreen(11));
        assertEquals("DE", Engine.language);
        // Text 0 was kept from before the switch, so a different string shows the texts were
        // reloaded.
        assertFalse(englishOptions.equals(Engine.getText(0)));
        // With false the store is not created, so this throws if choosing the language saved
        // nothing. One record holds the whole state.
        RecordStore store = RecordStore.openRecordStore("IncaQ", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        assertFalse(Engine.soundOn);

        // "yes" to sound: the main menu
        press(-6, () -> onScreen(0));
        assertTrue(Engine.soundOn);
        assertFalse(Engine.inGame);
        assertEquals(0, Engine.menu.selected);
        assertTrue(new SpriteSheet().loadSimple("balls_ani.dat", "balls.png", "balls.dat")); // reports its animations loaded

        // keys move the selection (play, records, options, ...) and fire opens the options
        press(-2, () -> Engine.menu.selected == 1);
        press(-2, () -> Engine.menu.selected == 2);
        press(-5, () -> onScreen(1));
    }
}
