package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Reef: creatures unlock with the levels completed; the reef shows the text of
 *  an unlocked creature, and a chosen one swims. */
public class ReefTest
{
    private static int enabledCount()
    {
        int n = 0;
        for (boolean e : SwimmerPool.enabled)
        {
            n += e ? 1 : 0;
        }
        return n;
    }

    private static int differing(int[] px, int colour)
    {
        int n = 0;
        for (int p : px)
        {
            n += p != colour ? 1 : 0;
        }
        return n;
    }

    // the pixels of the creature-text box of the reef screen, after a few more frames
    private static int[] textBox() throws Exception
    {
        int f = GameCanvas.frameCounter;
        assertTrue(waitFor(() -> GameCanvas.frameCounter > f + 2, 2000));
        int[] px = new int[(GameCanvas.screenWidth - 68) * 60];
        ((Image) get(GameCanvas.class, "offscreenImage")).getRGB(px, 0, GameCanvas.screenWidth - 68, 34, 40, GameCanvas.screenWidth - 68, 60);
        return px;
    }

    @Test
    public void creaturesUnlockWithProgressShowTheirTextAndSwim() throws Exception
    {
        toMainMenu("MIDlet-Version: 1.0.0\nCheats: true\n");
        newProfile(false);
        LevelGame g = game();
        assertEquals(1, enabledCount());
        // playing level 3 (its tip closed): done ('*') -> result -> the reef
        g.levelIndex = 2;
        closeTip();
        press(Canvas.KEY_STAR, () -> g.state == -3);
        assertEquals(3, GameStore.getBestBonus());
        assertTrue(waitFor(() -> getInt(g, "phase") == 2 && getInt(g, "remainingBonus") == 0, 10000));
        press(FIRE, () -> GameCanvas.state == 0 && GameMenu.currentState == 26);
        assertEquals(2, enabledCount());
        assertTrue(SwimmerPool.enabled[0] && SwimmerPool.enabled[1]);

        // creature 2 is locked: no text; creature 1 is unlocked: its text shows
        press(RIGHT, () -> GameMenu.gridIndex == 1);
        press(RIGHT, () -> GameMenu.gridIndex == 2);
        int[] locked = textBox();
        press(LEFT, () -> GameMenu.gridIndex == 1);
        int backdrop = locked[0];
        assertEquals(0, differing(locked, backdrop));
        assertTrue(waitFor(() -> differing(textBox(), backdrop) > 100, 3000));

        // fire: creature 1 (odd: swims left) starts from its slot and moves
        press(FIRE, () -> SwimmerPool.sprites[0] == 1);
        int x0 = SwimmerPool.positions[0][0];
        assertTrue(x0 <= SwimmerPool.slotPositions[1][0] && x0 > SwimmerPool.slotPositions[1][0] - 20);
        assertTrue(waitFor(() -> SwimmerPool.positions[0][0] < x0 - 5, 3000));
    }
}
