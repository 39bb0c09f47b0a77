package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The board's rules, on the board of a loaded story stage while the pause menu holds the level:
 *  a ball placed next to one of its colour makes a pair that stays; a third one touching the pair
 *  clears all three (10 points each); a ball that hung only from them then drops. Three dropping
 *  balls of a colour are sent back to one of its groups, however many groups it has. */
public class StoryBoardRulesTest extends CheatsOnTest
{
    @Test
    public void threeOfAColourClearAndWhatHungFromThemDrops() throws Exception
    {
        startGame();
        playStoryStage(0);
        // While the level is paused, the test thread can change the board without the game moving
        // it.
        press(LEFT_SOFT, () -> Engine.inGame && onScreen(3)); // the level stands still

        Board board = board();
        board.cheatClearBoard();
        board.getCell(0, 0).setType(2);
        for (int col = 2; col < 10; col++) {
            // 5 + col % 2 alternates 5 and 6 along the row (col 2 gives 5, col 3 gives 6), so
            // these cells never make a group.
            board.getCell(col, 0).setType(5 + col % 2);   // the rest of the ceiling row: no matches
        }
        board.getCell(0, 1).setType(3);                   // hangs from (0,0) and (1,0) only
        board.findChains();
        int score = Engine.game.score;

        Ball ball = new Ball(board);
        ball.setType(2);
        board.placePiece(1, 0, ball, false, false);
        board.resolveChains(true);
        assertEquals(2, board.getCell(0, 0).kind);        // a pair stays
        assertEquals(2, board.getCell(1, 0).kind);
        assertEquals(score, Engine.game.score);

        board.placePiece(1, 1, ball, false, false);      // touches the pair
        assertEquals(0, board.getCell(0, 0).kind);
        assertEquals(0, board.getCell(1, 0).kind);
        assertEquals(0, board.getCell(1, 1).kind);
        // Three balls at 10 points each.
        assertEquals(score + 30, Engine.game.score);
        assertEquals(3, board.getCell(0, 1).kind);

        // placePiece clears the three and scores them; the ball left hanging only drops once
        // resolveChains runs.
        board.resolveChains(true);
        assertEquals(0, board.getCell(0, 1).kind);        // nothing holds it: it falls
        boolean falling = false;
        for (Ball piece : board.movingPieces) {
            falling |= piece != null && piece.kind == 3;
        }
        assertTrue(falling);
        for (int col = 2; col < 10; col++) {
            assertEquals(5 + col % 2, board.getCell(col, 0).kind);
        }

        // six pairs of colour 4 and three 4s in the air
        board.cheatClearBoard();
        for (int col = 0; col < 10; col += 2) {          // five pairs hanging from the ceiling
            board.getCell(col, 0).setType(4);
            board.getCell(col, 1).setType(4);
        }
        for (int row = 0; row < 5; row++) {              // the sixth under a column of 5s
            // Column 1: rows 0-2 are 5s and rows 3-4 are the sixth pair of 4s.
            board.getCell(1, row).setType(row < 3 ? 5 : 4);
        }
        for (int col = 3; col < 9; col += 2) {
            // Columns 3, 5 and 7 of row 7.
            board.getCell(col, 7).setType(4);
        }
        board.findChains();
        assertTrue(board.resolveChains(true));
        // None of the dropping balls is a 4: all three were sent back to a group.
        for (Ball piece : board.movingPieces) {
            assertTrue(piece == null || piece.kind != 4);
        }
    }
}
