package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** With "Cheats: true" in the JAD, '#' raises the chain and the bonus meter
 *  and '*' finishes the level at once. */
public class CheatsOnTest
{
    @Test
    public void starFinishesTheLevelAndPoundRaisesTheBonus() throws Exception
    {
        toMainMenu("MIDlet-Version: 1.0.0\nCheats: true\n");
        newProfile(false);
        LevelGame g = game();
        assertEquals(0, g.levelIndex);

        // '#': the chain (points per gem 3 * chain) and the bonus meter go up by one a press
        assertEquals(1, getInt(g, "chain"));
        assertEquals(0, getInt(g, "bonusMeter"));
        // Waiting for the exact chain value lets each press land before the next one goes in.
        press(Canvas.KEY_POUND, () -> getInt(g, "chain") == 2);
        press(Canvas.KEY_POUND, () -> getInt(g, "chain") == 3);
        assertEquals(2, getInt(g, "bonusMeter"));

        // '*': the level is done -> result screen, level 2 next, one level completed in round 1
        int before = LevelGame.score;
        press(Canvas.KEY_STAR, () -> g.state == -3);
        assertEquals(1, g.levelIndex);
        // A fresh profile has completed no level, so finishing one level makes this 1.
        assertEquals(1, GameStore.getBestBonus());
        assertEquals(before + 500, LevelGame.score);
        // The time bonus is the frames left in whole steps of 14, at 10 points a step: 700 frames
        // left give 700 / 14 * 10 = 500.
        assertEquals(g.timeLeft / 14 * 10, getInt(g, "timeBonus"));
    }
}
