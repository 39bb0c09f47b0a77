package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

/** Shared steps of the play-mode tests: IncaQ started with a JAD that says Cheats: true, cheat
 *  numbers typed through the canvas's own handlers, and the level's board and engine state read. */
public abstract class CheatsOnTest extends IncaQTest
{
    /** Starts IncaQ and goes through the language list and the sound prompt to the main menu. */
    static void startGame() throws Exception
    {
        startGame("Cheats: true\n");
    }

    /** From the main menu: play, story, chapter 1, and the stage at the given place of its list, running. */
    static void playStoryStage(int i) throws Exception
    {
        select(0, 15);                          // play: story, temples, survival
        select(0, 17);                          // chapters
        select(0, 18);                          // stages of chapter 1
        select(i, () -> playing(0));
    }

    /** From the main menu: play, the temple map, the first temple's help pages, into its stage. */
    static void playFirstTemple() throws Exception
    {
        select(0, 15);
        select(1, 22);                          // temple map
        select(0, 31);                          // help pages before temple 1
        for (int i = 0; i < 5 && !playing(2); i++) {
            tap(FIRE);
            waitFor(() -> playing(2), 1000);
        }
    }

    /** Types a cheat number and '#' during a level. */
    static void cheat(String digits, Cond effect) throws Exception
    {
        for (char c : (digits + "#").toCharArray()) {
            tap(c);
            Thread.sleep(80);
        }
        assertTrue("no effect of cheat " + digits, waitFor(effect, 15000));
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
