package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Story mode: chapter 1, stage 1 from the lists; its map s1p1.map hangs a row of one colour
 *  under the ceiling and loads ten balls of that colour; one shot straight up clears the row,
 *  the stage counts as cleared, the next stage starts, and the record store holds the progress. */
public class StoryModeTest extends CheatsOnTest
{
    @Test
    public void oneShotClearsStageOneAndTheNextStageStarts() throws Exception
    {
        startGame();
        playStoryStage(0);
        assertEquals(1, Engine.stage);
        Board board = board();
        for (int col = 0; col < 10; col++) {
            assertEquals(3, board.getCell(col, 0).kind);
        }
        assertEquals(3, Engine.game.balls[0].kind);

        press(FIRE, () -> Engine.game.phase == 2); // the row is gone: stage won
        for (int col = 0; col < 10; col++) {
            assertEquals(0, board.getCell(col, 0).kind);
        }
        assertTrue(waitFor(() -> Engine.stage == 2 && playing(0), 15000));
        assertTrue(Engine.stagesCleared[0]);
        assertEquals(4, Engine.lives);           // a cleared stage gives a life
        assertEquals(110, Engine.storyScore);    // 11 balls at 10 points
        assertEquals(110, Engine.storyHighScore);

        // the record store: language, sound, aim speed, chapter, stage, unlocked chapters, cleared stages
        RecordStore store = RecordStore.openRecordStore("IncaQ", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("EN", in.readUTF());
        in.readBoolean();
        in.readByte();
        assertEquals(1, in.readByte());
        assertEquals(2, in.readByte());
        assertEquals(1, in.readByte());
        assertTrue(in.readBoolean());
    }
}
