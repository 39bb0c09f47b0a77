package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Options from the main menu: the sound toggle, the three-way aim speed option and the
 *  language list; leaving the options saves them, and a load at the next start gets them back.
 *  In a level the aim turns four times as fast with "fast" as with "slow". */
public class OptionsTest extends IncaQTest
{
    /**
     * One emulator start serves both tests. Each ends on the main menu, so either can run first.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        startGame(null);
    }

    @Test
    public void optionsChangeAndSurviveARestart() throws Exception
    {
        // A known start value, so the four fires below end at 1.
        Engine.aimSpeed = 0;
        select(2, 1);                           // options: language, sound, aim speed, reset progress
        assertEquals(4, Engine.menu.itemCount);
        // Kept to compare with the same text after switching to French.
        String englishAim = Engine.getText(70);

        press(DOWN, () -> Engine.menu.selected == 1);
        press(FIRE, () -> Engine.soundOn);      // sound on
        press(DOWN, () -> Engine.menu.selected == 2);
        press(FIRE, () -> Engine.aimSpeed == 1); // aim speed: slow -> normal -> fast -> slow -> normal
        press(FIRE, () -> Engine.aimSpeed == 2);
        press(FIRE, () -> Engine.aimSpeed == 0);
        press(FIRE, () -> Engine.aimSpeed == 1);

        // language: French, back in the options with French texts
        press(UP, () -> Engine.menu.selected == 1);
        press(UP, () -> Engine.menu.selected == 0);
        // Fire on item 0 opens the language list (13). Item 3 there is French and returns to the
        // options (1).
        press(FIRE, () -> onScreen(13));
        select(3, 1);
        assertEquals("FR", Engine.language);
        assertFalse(englishAim.equals(Engine.getText(70)));
        assertTrue(Engine.soundOn);
        assertEquals(1, Engine.aimSpeed);
        press(RIGHT_SOFT, () -> onScreen(0));   // back saves

        // what the next start loads from the record store
        Engine.language = "EN";
        Engine.aimSpeed = 0;
        Engine.soundOn = false;
        load();
        assertEquals("FR", Engine.language);
        assertEquals(1, Engine.aimSpeed);
        assertTrue(Engine.soundOn);
    }

    /** Holds a key in the level for half a second; returns how far the aim turned. */
    static int turn(int key) throws Exception
    {
        Field aim = GameLevel.class.getDeclaredField("aimAngle");
        aim.setAccessible(true);
        int before = aim.getInt(Engine.game);
        // Unlike tap, the key is held for 500 ms.
        IncaQ.game.keyPressed(key);
        Thread.sleep(500);
        IncaQ.game.keyReleased(key);
        // Waits after release so the level's last turning frame is done before reading.
        Thread.sleep(300);
        // abs, because RIGHT and LEFT turn opposite ways.
        return Math.abs(aim.getInt(Engine.game) - before);
    }

    @Test
    public void aimSpeedFollowsTheOption() throws Exception
    {
        select(0, 15);                          // play, survival, the first shaman
        select(2, 16);
        press(FIRE, () -> Engine.game != null && Engine.menu.items == null);
        // Lets the level start before any key is held.
        Thread.sleep(1500);
        Engine.aimSpeed = 0;
        int slow = turn(RIGHT);
        Engine.aimSpeed = 2;
        int fast = turn(LEFT);
        // Expects about four times. Bounds of 2x to 8x allow for frame timing; with slow 10, fast
        // must be 21 to 79.
        assertTrue(slow + " " + fast, slow > 0 && fast > 2 * slow && fast < 8 * slow);
        // Back to slow for whatever runs next in this emulator.
        Engine.aimSpeed = 0;

        press(LEFT_SOFT, () -> onScreen(3));    // pause, main menu, yes
        select(3, 12);
        press(LEFT_SOFT, () -> onScreen(0) && !Engine.inGame);
    }
}
