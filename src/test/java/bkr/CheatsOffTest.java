package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Without "Cheats: true" in the JAD, '#' and '*' do nothing in the level game. */
public class CheatsOffTest
{
    @Test
    public void starAndPoundDoNothing() throws Exception
    {
        toMainMenu();
        newProfile(false);
        LevelGame g = game();
        // Cheats are read from the JAD, and toMainMenu() here passes no JAD, so they start off.
        assertFalse(unnamed.BigKahunaReef.cheatsEnabled);

        // each cheat key goes in together with "right", which moves the cursor: once the
        // cursor has moved, the game has read the cheat key too
        for (int key : new int[] {Canvas.KEY_POUND, Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_STAR})
        {
            int col = getInt(g, "cursorCol");
            // Up to four tries, because a press can be lost between the game thread reading and
            // clearing keys. The pair goes in again until the cursor has moved.
            for (int i = 0; i < 4 && getInt(g, "cursorCol") == col; i++)
            {
                GameCanvas.instance.keyPressed(key);
                GameCanvas.instance.keyPressed(RIGHT);
                waitFor(() -> getInt(g, "cursorCol") != col, 2500);
            }
            assertTrue(getInt(g, "cursorCol") != col);
        }
        // Nothing else changed: still level 1 with no points, chain 1 and an empty bonus meter, as
        // a fresh profile starts.
        assertEquals(0, g.state);
        assertEquals(0, g.levelIndex);
        assertEquals(0, LevelGame.score);
        assertEquals(0, GameStore.getBestBonus());
        assertEquals(1, getInt(g, "chain"));
        assertEquals(0, getInt(g, "bonusMeter"));
    }
}
