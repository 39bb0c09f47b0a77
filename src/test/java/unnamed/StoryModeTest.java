package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Story mode: chapter 1, stage 1 from the lists; its map s1p1.map hangs groups of two colours
 *  under the ceiling and loads six balls. The first shot, aimed with the keys next to the left
 *  group of its colour, clears that group but not the stage; two more aimed shots clear the rest,
 *  the stage counts as cleared, the next stage starts, and the record store holds the progress.
 *  Stage 2's balls shot straight up, unaimed, leave balls on the board: the stage is lost, and a life. */
public class StoryModeTest extends CheatsOnTest
{
    @Test
    public void aimedShotsClearStageOneAndUnaimedShotsLoseStageTwo() throws Exception
    {
        startGame();
        playStoryStage(0);
        assertEquals(1, Engine.stage);
        Board board = board();
        assertEquals(2, board.getCell(0, 0).kind);
        assertEquals(4, board.getCell(5, 0).kind);
        assertEquals(2, Engine.game.balls[0].kind);

        shoot(LEFT, 4, 0);                       // beside the left group of 2s
        assertEquals(0, board.getCell(0, 0).kind);
        assertEquals(4, board.getCell(5, 0).kind);
        assertEquals(0, Engine.game.phase);      // the first shot does not win

        shoot(RIGHT, 7, 1);                      // under the right 2s
        shoot(LEFT, 4, 1);                       // the 4 under the pair of 4s
        assertTrue(waitFor(() -> Engine.game.phase == 2, 5000));  // the board is empty: stage won
        assertTrue(waitFor(() -> Engine.stage == 2 && playing(0), 15000));
        assertTrue(Engine.stagesCleared[0]);
        assertEquals(4, Engine.lives);           // a cleared stage gives a life
        assertEquals(140, Engine.storyScore);
        assertEquals(140, Engine.storyHighScore);

        // the record store: language, sound, aim speed, chapter, stage, unlocked chapters, cleared stages
        RecordStore store = RecordStore.openRecordStore("IncaQ", false);
        // The progress is in record 1.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("EN", in.readUTF());
        // Sound and aim speed are read only to step past them.
        in.readBoolean();
        in.readByte();
        // Chapter 1, next stage 2, one chapter open, the first stage cleared.
        assertEquals(1, in.readByte());
        assertEquals(2, in.readByte());
        assertEquals(1, in.readByte());
        assertTrue(in.readBoolean());

        for (int i = 0; i < 7; i++) {                          // stage 2 loads seven balls
            fire();
        }
        assertTrue(waitFor(() -> Engine.game.phase == 3, 5000));
        assertEquals(3, Engine.lives);
        assertTrue(waitFor(() -> playing(0), 15000));         // the same stage again
        assertEquals(2, Engine.stage);
    }

    /** Taps the key until the guide line ends in the cell, fires, and waits for the ball to settle. */
    static void shoot(int key, int col, int row) throws Exception
    {
        // At most 60 taps, and each waits at most a second for the angle to change, so an aim that
        // stops turning fails the assert below instead of hanging.
        for (int i = 0; i < 60 && !aimsAt(col, row); i++) {
            int angle = aimAngle();
            tap(key);
            waitFor(() -> aimAngle() != angle, 1000);
        }
        assertTrue("no aim at " + col + "," + row, aimsAt(col, row));
        fire();
    }

    /** Fires the next ball and waits for it to settle. */
    static void fire() throws Exception
    {
        // FIRE is tapped again, up to 20 times, while no shot has started, because one tap may not
        // start a shot.
        for (int i = 0; i < 20 && !Engine.game.shooting; i++) {
            tap(FIRE);
            waitFor(() -> Engine.game.shooting, 300);
        }
        // Settled means no ball flying and none falling, within 15 seconds.
        assertTrue(waitFor(() -> !Engine.game.shooting && !Engine.game.ballsFalling, 15000));
    }

    static boolean aimsAt(int col, int row) throws Exception
    {
        // The target is read from private fields by reflection, so renaming them in GameLevel
        // breaks these tests only when they run.
        int[] cell = board().screenToCell(field("aimTargetX"), field("aimTargetY"));
        return cell[0] == col && cell[1] == row;
    }

    static int aimAngle() throws Exception
    {
        return field("aimAngle");
    }

    static int field(String name) throws Exception
    {
        // getDeclaredField finds only fields declared in GameLevel itself, not inherited ones.
        Field f = GameLevel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(Engine.game);
    }
}
