package bkr;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/** Drives Big Kahuna Reef in headless MicroEmulator for the tests: keys go through the
 *  canvas's own key handler, every wait polls the game's own state with a timeout. */
final class Driver
{
    // key codes of the emulated phone: arrows and fire have game actions, the soft keys none
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    static final int FIRE = Canvas.KEY_NUM5;

    /**
     * A condition on game state; it may throw, since most read private fields by reflection.
     */
    interface Cond { boolean holds() throws Exception; }

    /**
     * Polls every 10 ms until the condition holds or the time is up. Checks once more after the
     * deadline, so a late change still counts. Returns whether it held, and callers that need it
     * assert on the result.
     */
    static boolean waitFor(Cond c, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            if (c.holds())
            {
                return true;
            }
            Thread.sleep(10);
        }
        return c.holds();
    }

    // A key pressed while the game thread is between reading and clearing the keys is
    // lost, so the key is pressed again until the game shows its effect.
    static void press(int key, Cond effect) throws Exception
    {
        // At most four presses, each waiting up to 2.5 s. Nothing is pressed if the effect already
        // holds, so an effect that is already true passes without a key.
        for (int i = 0; i < 4 && !effect.holds(); i++)
        {
            GameCanvas.instance.keyPressed(key);
            waitFor(effect, 2500);
        }
        assertTrue("no effect of key " + key, effect.holds());
    }

    /**
     * Reads a field by reflection, private ones included. A Class as owner reads a static field of
     * that class. The field must be declared on that exact class, not inherited.
     */
    static Object get(Object owner, String name) throws Exception
    {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /**
     * Any numeric field (byte, short or int) comes back as an int.
     */
    static int getInt(Object owner, String name) throws Exception
    {
        return ((Number) get(owner, name)).intValue();
    }

    static boolean getBool(Object owner, String name) throws Exception
    {
        return (Boolean) get(owner, name);
    }

    /**
     * Instance fields only: unlike get(), a Class here is not taken as a static owner.
     */
    static void set(Object owner, String name, Object value) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static LevelGame game()
    {
        return GameCanvas.levelGame;
    }

    /** First record of a record store, or null if the store doesn't exist. */
    static byte[] record(String store) throws Exception
    {
        // listRecordStores() gives null when no store exists yet. Record ids start at 1.
        for (String s : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores())
        {
            if (s.equals(store))
            {
                RecordStore rs = RecordStore.openRecordStore(store, false);
                try
                {
                    return rs.getRecord(1);
                }
                finally
                {
                    // Closed in finally, so a failing getRecord still leaves the store closed.
                    rs.closeRecordStore();
                }
            }
        }
        return null;
    }

    /** Starts the MIDlet and goes through the first-run language and sound prompts
     *  (English, sound off) and the intro into the main menu. */
    static void toMainMenu() throws Exception
    {
        toMainMenu(null);
    }

    /** toMainMenu, with a JAD of the suite's name, vendor and MIDlet-1 and the given
     *  lines ("Name: value\n", MIDlet-Version among them), or none if null. */
    static void toMainMenu(String jadLines) throws Exception
    {
        startToLanguageMenu(jadLines);
        // Fire takes each first-run prompt's default. State 32 follows the language prompt, and
        // state 0 follows the sound prompt.
        press(FIRE, () -> GameMenu.currentState == 32);
        press(FIRE, () -> GameMenu.currentState == 0);
        skipIntro();
    }

    /** Starts the MIDlet (with a JAD as toMainMenu's, if any lines) and waits for the
     *  first-run language prompt. */
    static void startToLanguageMenu(String jadLines) throws Exception
    {
        // Record stores live in memory, so every run starts with none and the first-run prompts
        // always show. The system class loader makes the MIDlet's static fields the ones the tests
        // read.
        String[] args = {"--rms", "memory", "--appclassloader", "system", "unnamed.BigKahunaReef"};
        if (jadLines != null)
        {
            File jad = File.createTempFile("bkr", ".jad");
            jad.deleteOnExit();
            Files.write(jad.toPath(), ("MIDlet-Name: Games\nMIDlet-Vendor: Unnamed\n"
                + "MIDlet-1: Big Kahuna Reef, , unnamed.BigKahunaReef\n" + jadLines).getBytes("ISO-8859-1"));
            args = new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jad.getPath(), "unnamed.BigKahunaReef"};
        }
        org.microemu.app.Headless.main(args);
        // Up to 30 s for start-up, ending on the language prompt (menu state 35).
        assertTrue(waitFor(() -> GameCanvas.instance != null && GameCanvas.state == 0 && GameMenu.currentState == 35, 30000));
    }

    /** From the sound prompt's answer through the intro into the main menu. */
    static void skipIntro() throws Exception
    {
        // fire skips the logos once the loading bar has run
        Object menu = GameCanvas.gameMenu;
        // Fire only skips once the intro has reached phase 1; an earlier press would be lost.
        assertTrue(waitFor(() -> getInt(menu, "phase") >= 1, 20000));
        press(FIRE, () -> getInt(menu, "phase") >= 2 || GameMenu.currentState == 1);
        // Up to three more fires while the intro still sits in phase 2, each followed by a wait of
        // up to 6 s for the main menu.
        for (int i = 0; i < 3 && GameMenu.currentState != 1; i++)
        {
            if (GameMenu.currentState == 0 && getInt(menu, "phase") == 2)
            {
                GameCanvas.instance.keyPressed(FIRE);
            }
            waitFor(() -> GameMenu.currentState == 1, 6000);
        }
        assertTrue(waitFor(() -> GameMenu.currentState == 1, 10000));
    }

    /** From the main menu: Play, timed or relaxed, the first (empty) profile slot, a
     *  one-letter name, into level 1; the first tip is closed. */
    static void newProfile(boolean relaxed) throws Exception
    {
        press(FIRE, () -> GameMenu.currentState == 31);
        if (relaxed)
        {
            press(DOWN, () -> GameMenu.cursor == 1);
        }
        press(FIRE, () -> GameMenu.currentState == 17);
        press(FIRE, () -> GameMenu.currentState == 20);
        // The 2 key enters one letter; the wait is on the buffer's length, not on which letter it
        // is.
        press(Canvas.KEY_NUM2, () -> get(GameMenu.class, "inputBuffer").toString().length() == 1);
        press(DOWN, () -> GameMenu.cursor == 1);
        press(FIRE, () -> GameCanvas.state == 1);
        closeTip();
    }

    /** Closes the tip shown at the start of level 1. */
    static void closeTip() throws Exception
    {
        // Level 1 opens in state -2 with the tip shown; closing it returns the game to state 0.
        assertTrue(waitFor(() -> game().state == -2 && getBool(game(), "messageShown"), 10000));
        press(FIRE, () -> game().state == 0 && !getBool(game(), "messageShown"));
    }

    /** The board at rest: state 0, nothing picked, nothing falling. */
    static boolean atRest() throws Exception
    {
        // False in any menu: the canvas must be in play (state 1).
        return GameCanvas.state == 1 && game().state == 0 && !getBool(game(), "selecting") && !getBool(game(), "dropActive");
    }

    /** Moves the board cursor with the arrow keys, the short way round (it wraps). */
    static void moveCursorTo(int col, int row) throws Exception
    {
        LevelGame g = game();
        while (getInt(g, "cursorCol") != col)
        {
            int c = getInt(g, "cursorCol");
            // The cursor wraps over ten columns. From 8 to 2, (2 - 8 + 10) % 10 = 4 steps right,
            // shorter than 6 steps left.
            press((col - c + 10) % 10 <= 5 ? RIGHT : LEFT, () -> getInt(g, "cursorCol") != c);
        }
        while (getInt(g, "cursorRow") != row)
        {
            int r = getInt(g, "cursorRow");
            press((row - r + 10) % 10 <= 5 ? DOWN : UP, () -> getInt(g, "cursorRow") != r);
        }
    }

    /** Plays the move the game hints: picks the first hinted gem, swaps it with the second
     *  and waits until the board is at rest again. */
    static void playHint() throws Exception
    {
        swapHint();
        assertTrue(waitFor(Driver::atRest, 15000));
    }

    /** Picks the first hinted gem and swaps it with the second. */
    static void swapHint() throws Exception
    {
        LevelGame g = game();
        assertTrue(waitFor(Driver::atRest, 15000));
        int c1 = getInt(g, "hintCol1"), r1 = getInt(g, "hintRow1");
        int c2 = getInt(g, "hintCol2"), r2 = getInt(g, "hintRow2");
        moveCursorTo(c1, r1);
        press(FIRE, () -> getBool(g, "selecting"));
        // The hinted gems are neighbours, so the direction follows the coordinate that differs,
        // columns checked first.
        int dir = c2 > c1 ? RIGHT : c2 < c1 ? LEFT : r2 > r1 ? DOWN : UP;
        // Swapping ends the selection, which is the effect waited for.
        press(dir, () -> !getBool(g, "selecting"));
    }

    /** Total of the layers (and locks) left on the playable cells. */
    static int layers() throws Exception
    {
        short[][] cells = (short[][]) get(game(), "cells");
        int n = 0;
        for (int c = 0; c < 10; c++)
        {
            for (int r = 0; r < 10; r++)
            {
                // Only cells with bit 0x10 count; their low three bits hold the layer count.
                if ((cells[c][r] & 0x10) != 0)
                {
                    n += cells[c][r] & 7;
                }
            }
        }
        return n;
    }

    /** Plays hinted moves until one clears a layer and so raises the score. */
    static void scorePoints() throws Exception
    {
        // Up to 25 hinted moves; fails if none of them raised the score.
        for (int i = 0; i < 25 && LevelGame.score == 0; i++)
        {
            playHint();
        }
        assertTrue(LevelGame.score > 0);
    }

    /** Opens the pause menu and moves its cursor to the item with the given text id. */
    static void pauseMenuItem(int textId) throws Exception
    {
        LevelGame g = game();
        // A soft-left press goes in only when the game is not already in state -2.
        if (g.state != -2)
        {
            press(SOFT_LEFT, () -> g.state == -2);
        }
        int item = 0;
        // The text id must be among menuCodes, or the search runs off the end.
        while (g.menuCodes[item] != textId)
        {
            item++;
        }
        // Moves down only, one item a press, until the cursor is on the item.
        while (GameMenu.cursor != item)
        {
            int c = GameMenu.cursor;
            press(DOWN, () -> GameMenu.cursor != c);
        }
    }

    /** Sets the running timer; set again if the game thread's own count overwrote it. */
    static void setTimeLeft(int frames) throws Exception
    {
        LevelGame g = game();
        // The game thread counts timeLeft down and can write an older value back, so the value is
        // set again until it stays at or below frames.
        do
        {
            g.timeLeft = frames;
            Thread.sleep(5);
        }
        while (g.timeLeft > frames);
    }

    /** Picks the gem under the cursor and puts it back: the first pick starts the timer. */
    static void pickAndDrop() throws Exception
    {
        LevelGame g = game();
        assertTrue(waitFor(Driver::atRest, 15000));
        press(FIRE, () -> getBool(g, "selecting"));
        press(FIRE, () -> !getBool(g, "selecting"));
        assertTrue(waitFor(Driver::atRest, 15000));
    }

    /** Pause menu, "Main menu", "Yes": the game is saved and the main menu shows. */
    static void quitToMainMenu() throws Exception
    {
        // Text id 31 is "Main menu". State 25 is the confirmation, with "Yes" under the cursor.
        pauseMenuItem(31);
        press(FIRE, () -> GameCanvas.state == 0 && GameMenu.currentState == 25);
        press(FIRE, () -> GameMenu.currentState == 1);
    }

    /** From the main menu: Play, timed, and the profile in the given slot. */
    static void pickProfile(int slot) throws Exception
    {
        press(FIRE, () -> GameMenu.currentState == 31);
        press(FIRE, () -> GameMenu.currentState == 17);
        while (GameMenu.cursor != slot)
        {
            int c = GameMenu.cursor;
            press(DOWN, () -> GameMenu.cursor != c);
        }
        // Any change of state counts: a saved game brings the Continue dialog (25), an empty slot
        // brings name entry (20).
        press(FIRE, () -> GameMenu.currentState != 17);
    }

    /** Moves the menu cursor down to the given item and fires it, then waits for the effect. */
    static void select(int item, Cond effect) throws Exception
    {
        // Moves down only, so the cursor must start at or above the item.
        while (GameMenu.cursor < item)
        {
            int next = GameMenu.cursor + 1;
            press(DOWN, () -> GameMenu.cursor == next);
        }
        press(FIRE, effect);
    }
}
