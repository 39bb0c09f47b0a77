package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cheat numbers typed in a story stage (JAD Cheats: true): 7678 turns the next ball into the
 *  next type, 4321 pushes a new row in from the top, 6673 costs a life and restarts the stage,
 *  3278 empties the board, which wins the stage. */
public class CheatNumbersTest extends CheatsOnTest
{
    @Test
    public void cheatNumbersChangeTheRunningStage() throws Exception
    {
        startGame();
        playStoryStage(0);

        int next = Engine.game.balls[0].kind + 1;
        cheat("7678", () -> Engine.game.balls[0].kind == next);

        Board board = board();
        int[] top = new int[10];
        for (int col = 0; col < 10; col++) {
            top[col] = board.getCell(col, 0).kind;
        }
        cheat("4321", () -> board.getCell(0, 1).kind == top[0]);
        for (int col = 0; col < 10; col++) {
            assertEquals(top[col], board.getCell(col, 1).kind);
            assertTrue(board.getCell(col, 0).kind != 0);
        }

        cheat("6673", () -> Engine.game.phase == 3);
        assertEquals(2, Engine.lives);
        assertTrue(waitFor(() -> playing(0), 15000)); // the same stage again, from its map
        assertEquals(1, Engine.stage);
        assertEquals(top[0], board().getCell(0, 0).kind);
        assertEquals(0, board().getCell(0, 1).kind);

        cheat("3278", () -> Engine.game.phase == 2);
        assertTrue(waitFor(() -> Engine.stage == 2 && playing(0), 15000));
        assertTrue(Engine.stagesCleared[0]);
    }
}
