package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;

/** Shared steps of the IncaQ tests: IncaQ started in headless MicroEmulator (with a JAD of
 *  the given properties, if any), the first-run prompts answered, keys pressed through the
 *  canvas's own handlers, and every wait polling the game's own state with a timeout. */
public abstract class IncaQTest
{
    /**
     * Negative key codes the canvas's handlers receive for the soft keys, fire and the arrows. The
     * tests pass them straight to keyPressed and keyReleased.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * May throw, so a wait can check the record store or read fields by reflection.
     */
    interface Cond { boolean holds() throws Exception; }

    /** Starts IncaQ and answers the first-run language list (English), which leads to the
     *  sound prompt. With jadLines the JAD holds the suite's name, vendor, version and
     *  MIDlet-1 and those lines ("Name: value\n"); with null there is no JAD. */
    static void startToSoundPrompt(String jadLines) throws Exception
    {
        // "--rms memory" keeps the records in memory, so each run starts with nothing saved. The
        // MIDlet class must come after the options.
        String[] args = {"--rms", "memory", "--appclassloader", "system", "unnamed.IncaQ"};
        if (jadLines != null) {
            File jad = File.createTempFile("incaq", ".jad");
            jad.deleteOnExit();
            Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
            // MIDlet-1 lists name, icon (empty here) and class. The extra lines are appended after
            // these four required attributes.
            w.write("MIDlet-Name: Games\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\nMIDlet-1: IncaQ, , unnamed.IncaQ\n"
                    + jadLines);
            w.close();
            args = new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", jad.getAbsolutePath(), "unnamed.IncaQ"};
        }
        org.microemu.app.Headless.main(args);
        // This wait covers the whole emulator start, hence a longer timeout than press's 15 s.
        assertTrue(waitFor(() -> onScreen(13), 60000));
        // Left soft on the language list picks the highlighted first entry.
        press(LEFT_SOFT, () -> onScreen(11));   // English
    }

    /** startToSoundPrompt, then "no" to sound: the main menu. */
    static void startGame(String jadLines) throws Exception
    {
        startToSoundPrompt(jadLines);
        press(RIGHT_SOFT, () -> onScreen(0));   // no sound
    }

    /** Moves the selection down to item i of the current menu screen and fires it, then waits for effect. */
    static void select(int i, Cond effect) throws Exception
    {
        // Steps one item at a time and waits for each, so no DOWN is lost or counted twice. If the
        // selection is already past i, nothing moves and the current item is fired.
        while (Engine.menu.selected < i) {
            final int next = Engine.menu.selected + 1;
            press(DOWN, () -> Engine.menu.selected == next);
        }
        press(FIRE, effect);
    }

    /** select, waiting for the given screen. */
    static void select(int i, int screen) throws Exception
    {
        select(i, () -> onScreen(screen));
    }

    /** Presses and releases a key through the canvas's own handlers. */
    static void tap(int key)
    {
        // Runs on the test thread, not the emulator's event queue. Press and release come
        // together, so the game sees a short tap, not a held key.
        IncaQ.game.keyPressed(key);
        IncaQ.game.keyReleased(key);
    }

    static void press(int key, Cond effect) throws Exception
    {
        tap(key);
        // Fails naming the key code if the effect does not show within 15 s.
        assertTrue("no effect of key " + key, waitFor(effect, 15000));
    }

    static boolean waitFor(Cond c, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !c.holds()) {
            Thread.sleep(20);
        }
        // Checked once more after the deadline, so a condition that turns true during the last
        // sleep still passes.
        return c.holds();
    }

    static boolean onScreen(int screen)
    {
        // items is null while a level has the screen, so a leftover screenId does not count as a
        // menu screen.
        return Engine.menu != null && Engine.menu.items != null && Engine.menu.screenId == screen;
    }

    /** What the next start loads from the record store (Engine.load). */
    static void load() throws Exception
    {
        // load is private. Reflection runs it as a start would, on what the record store now
        // holds.
        Method load = Engine.class.getDeclaredMethod("load");
        load.setAccessible(true);
        load.invoke(null);
    }
}
