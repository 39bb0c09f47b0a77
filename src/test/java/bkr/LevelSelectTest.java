package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

/** Level select: reached by starting a new game over a saved one; ◀▶ go through the
 *  levels and rounds, only unlocked levels start, and the round picked is played. */
public class LevelSelectTest
{
    @Test
    public void onlyUnlockedLevelsStartInTheRoundPicked() throws Exception
    {
        toMainMenu();
        newProfile(false);
        quitToMainMenu();
        pickProfile(0);
        assertEquals(25, GameMenu.currentState);
        // progress of the profile: rounds 1 and 2 done, round 3 open up to level 31
        GameStore.recordScore(2, 30);

        // "Continue?" no, "New game?" yes: the level select at the saved level and round
        press(DOWN, () -> GameMenu.cursor == 1);
        press(FIRE, () -> GameMenu.currentState == 28);
        press(FIRE, () -> GameMenu.currentState == 19);
        // Slots count from 0 and pages from 1: slot 0 on page 1 is level 1 of round 1.
        assertEquals(0, GameMenu.levelSlot);
        assertEquals(1, GameMenu.levelPage);

        // left wraps to round 3, level 32: locked, fire doesn't start it
        press(LEFT, () -> GameMenu.levelSlot == 31);
        assertEquals(3, GameMenu.levelPage);
        // A single press followed by five frames, because the test proves that nothing happens.
        // press() would retry and assert an effect.
        GameCanvas.instance.keyPressed(FIRE);
        int frame = GameCanvas.frameCounter;
        assertTrue(waitFor(() -> GameCanvas.frameCounter > frame + 5, 5000));
        assertEquals(0, GameCanvas.state);
        assertEquals(19, GameMenu.currentState);

        // level 31 of round 3 is open: it starts as round 3, where every layer is doubled
        press(LEFT, () -> GameMenu.levelSlot == 30);
        press(FIRE, () -> GameCanvas.state == 1);
        LevelGame g = game();
        // Both count from 0: levelIndex 30 is level 31, and round 2 is round 3.
        assertEquals(30, g.levelIndex);
        assertEquals(2, getInt(g, "round"));
        assertEquals(2, GameStore.getLives());
        // A level file is 103 bytes: three header bytes, then 100 cells row by row.
        byte[] level = new byte[103];
        try (InputStream in = getClass().getResourceAsStream("/levels/31.dat"))
        {
            assertEquals(103, in.read(level));
        }
        short[][] cells = (short[][]) get(g, "cells");
        int doubled = 0;
        for (int i = 0; i < 100; i++)
        {
            int v = level[3 + i];
            int t = v & 7;
            // In this round a playable cell with 1, 3 or 5 layers gets one more, so 0x13 loads as
            // 0x14. Other cells load as stored.
            boolean odd = (v & 0x10) != 0 && (t == 1 || t == 3 || t == 5);
            assertEquals(odd ? v + 1 : v, cells[i % 10][i / 10]);
            doubled += odd ? 1 : 0;
        }
        assertTrue(doubled > 0);
    }
}
