package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Temples mode: the temple map, the help pages before the first world, a stage built from its
 *  map file, the five stages of the first world won (cheat numbers 7822 fill the reload bar,
 *  946 wins), then the change of world: help page, upgrade shop, and the next world's first stage. */
public class TempleModeTest extends CheatsOnTest
{
    @Test
    public void firstWorldPlayedThenHelpAndShopBeforeTheSecond() throws Exception
    {
        startGame();
        playFirstTemple();
        assertTrue(playing(2));

        // temple 1, stage 1 is t1.map: its rows come down with a gap of four in the second row
        Board board = board();
        assertEquals(100, board.mapData.length);
        // Columns 3-6 of row 1 are the gap of four.
        for (int col = 3; col <= 6; col++) {
            assertEquals(0, board.getCell(col, 1).kind);
        }
        assertTrue(board.getCell(2, 1).kind != 0 && board.getCell(7, 1).kind != 0);

        cheat("7822", () -> Engine.game.reloaded);
        // Stages 1-4 are won one at a time, each waiting until the next stage plays; the fifth win
        // leads to the help page.
        for (int stage = 0; stage < 4; stage++) {
            final int next = stage + 1;
            cheat("946", () -> Engine.adventureStage == next && playing(2));
        }
        assertEquals(4, Engine.templeProgress);
        cheat("946", () -> onScreen(31));        // the last stage: help page of temple 2
        assertEquals(1, Engine.templeIndex);
        assertEquals(0, Engine.adventureStage);
        assertEquals(5, Engine.templeProgress);
        assertEquals(65, Engine.coins);          // the full reload bar paid out as coins
        assertTrue(Engine.adventureHighScore > 0);
        // This is the first adventure, so its score is the high score.
        assertEquals(Engine.adventureScore, Engine.adventureHighScore);

        press(FIRE, () -> onScreen(20));         // upgrade shop
        press(RIGHT_SOFT, () -> playing(2));     // continue: temple 2, stage 1 from t5.map
        assertEquals(1, Engine.templeIndex);
        assertEquals(0, board().getCell(0, 0).kind);
        assertEquals(0, board().getCell(3, 0).kind);
        assertTrue(board().getCell(1, 0).kind != 0);
    }
}
