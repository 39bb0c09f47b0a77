package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;

/** Shared steps of the play-mode tests: IncaQ started in headless MicroEmulator with a JAD that
 *  says Cheats: true, the first-run prompts answered (English, no sound), keys pressed and cheat
 *  numbers typed through the canvas's own handlers, and the level's board and engine state read. */
public abstract class CheatsOnTest
{
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, DOWN = -2, RIGHT = -4;

    interface Cond { boolean holds() throws Exception; }

    /** Starts IncaQ and goes through the language list and the sound prompt to the main menu. */
    static void startGame() throws Exception
    {
        File jad = File.createTempFile("incaq", ".jad");
        jad.deleteOnExit();
        Writer w = new FileWriter(jad);
        w.write("MIDlet-Name: Games\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n"
                + "MIDlet-1: IncaQ, , unnamed.IncaQ\nCheats: true\n");
        w.close();
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getAbsolutePath(), "unnamed.IncaQ"});
        assertTrue(waitFor(() -> onScreen(13), 20000));
        press(LEFT_SOFT, () -> onScreen(11));
        press(RIGHT_SOFT, () -> onScreen(0));
    }

    /** Moves the selection down to item i of the current menu screen and fires it, then waits for effect. */
    static void select(int i, Cond effect) throws Exception
    {
        while (Engine.menu.selected < i) {
            final int before = Engine.menu.selected;
            press(DOWN, () -> Engine.menu.selected > before);
        }
        press(FIRE, effect);
    }

    static void press(int key, Cond effect) throws Exception
    {
        IncaQ.game.keyPressed(key);
        IncaQ.game.keyReleased(key);
        assertTrue("no effect of key " + key, waitFor(effect, 15000));
    }

    /** Types a cheat number and '#' during a level. */
    static void cheat(String digits, Cond effect) throws Exception
    {
        for (char c : (digits + "#").toCharArray()) {
            IncaQ.game.keyPressed(c);
            IncaQ.game.keyReleased(c);
            Thread.sleep(80);
        }
        assertTrue("no effect of cheat " + digits, waitFor(effect, 15000));
    }

    static boolean waitFor(Cond c, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !c.holds()) {
            Thread.sleep(20);
        }
        return c.holds();
    }

    static boolean onScreen(int screen)
    {
        return Engine.menu != null && Engine.menu.items != null && Engine.menu.screenId == screen;
    }

    /** The engine state: 0 = a level is running, 1 = menu screens. */
    static int state() throws Exception
    {
        Field f = Engine.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** A level of the given mode is loaded and running (0 story, 1 survival, 2 temples). */
    static boolean playing(int mode) throws Exception
    {
        return state() == 0 && Engine.game != null && Engine.game.mode == mode && Engine.game.phase == 0;
    }

    static Board board() throws Exception
    {
        Field f = GameLevel.class.getDeclaredField("board");
        f.setAccessible(true);
        return (Board) f.get(Engine.game);
    }
}
