/*
 * Tests each pause-menu item of one running level game, with cases run in name order so that each
 * one starts where the last one left off. Cases a to e end with the game running, state 0, and f
 * leaves for the main menu, state 1. Setup makes a new timed profile, newProfile(false), which
 * puts the game into level 1. Each case opens the menu at an item code through Driver, presses
 * keys and waits for the game's own fields to change.
 */
package bkr;

import static bkr.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of the level game (left soft key), one case per item, in one running
 *  game; the main-menu case leaves the game and so comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
    /**
     * This runs once, so every case shares the same game and its score, timer and records.
     */
    @BeforeClass
    public static void intoLevel1() throws Exception
    {
        toMainMenu();
        newProfile(false);
    }

    /**
     * Used after cases that leave the game paused at state -2: item 73 plus fire brings state back
     * to 0.
     */
    private static void resume() throws Exception
    {
        pauseMenuItem(73);
        press(FIRE, () -> game().state == 0);
    }

    @Test
    public void a_resume() throws Exception
    {
        LevelGame g = game();
        // A pick starts the timer, so this step is needed for the paused timer to be seen standing
        // still.
        pickAndDrop();
        press(SOFT_LEFT, () -> g.state == -2);
        assertEquals(0, g.stateBeforeMessage);
        // the timer stands while paused
        int time = g.timeLeft;
        int frame = GameCanvas.frameCounter;
        // Waiting for more than five frames gives a running timer the chance to count down.
        assertTrue(waitFor(() -> GameCanvas.frameCounter > frame + 5, 5000));
        assertEquals(time, g.timeLeft);
        press(FIRE, () -> g.state == 0);
        assertTrue(waitFor(() -> g.timeLeft < time, 5000));
    }

    @Test
    public void b_soundOnAndOff() throws Exception
    {
        LevelGame g = game();
        pauseMenuItem(66);
        // The item's code flips between 66 and 65 with each fire. Bit 0 of the first byte of the
        // gameoptions record follows musicEnabled, and the record is written later, hence waitFor.
        press(FIRE, () -> g.menuCodes[1] == 65);
        assertTrue(GameCanvas.sound.musicEnabled);
        assertTrue(waitFor(() -> (record("gameoptions")[0] & 1) != 0, 5000));
        press(FIRE, () -> g.menuCodes[1] == 66);
        assertFalse(GameCanvas.sound.musicEnabled);
        assertTrue(waitFor(() -> (record("gameoptions")[0] & 1) == 0, 5000));
        assertEquals(-2, g.state);
        resume();
    }

    @Test
    public void c_help() throws Exception
    {
        LevelGame g = game();
        pauseMenuItem(29);
        press(FIRE, () -> GameCanvas.state == 0 && GameMenu.currentState == 30);
        assertTrue(GameMenu.fromGame);
        // back returns to the paused game
        press(SOFT_RIGHT, () -> GameCanvas.state == 1);
        // Going back from the help screen clears fromGame, and the game stays paused.
        assertFalse(GameMenu.fromGame);
        assertEquals(-2, g.state);
        resume();
    }

    @Test
    public void d_viewBoard() throws Exception
    {
        LevelGame g = game();
        pauseMenuItem(33);
        press(FIRE, () -> g.infoShown);
        assertEquals(-2, g.state);
        // The second fire hides the board and resumes play directly, so resume() is not needed
        // here.
        press(FIRE, () -> !g.infoShown);
        assertEquals(0, g.state);
    }

    @Test
    public void e_restartLevel() throws Exception
    {
        LevelGame g = game();
        int layers = layers();
        scorePoints();
        int score = LevelGame.score;
        assertTrue(layers() < layers);

        // "Restart level?" - no: back to the pause menu, nothing lost
        pauseMenuItem(30);
        press(FIRE, () -> GameCanvas.state == 0 && GameMenu.currentState == 33);
        // The confirmation (menu state 33) opens with cursor 0 on yes, and down moves it to no.
        press(DOWN, () -> GameMenu.cursor == 1);
        press(FIRE, () -> GameCanvas.state == 1);
        assertEquals(-2, g.state);
        assertEquals(score, LevelGame.score);

        // yes: the level starts over with its layers, its time and the score it began with
        pauseMenuItem(30);
        press(FIRE, () -> GameCanvas.state == 0 && GameMenu.currentState == 33);
        press(FIRE, () -> GameCanvas.state == 1);
        assertTrue(waitFor(Driver::atRest, 5000));
        assertEquals(LevelGame.lastScore, LevelGame.score);
        assertEquals(0, LevelGame.score);
        assertEquals(layers, layers());
        // The timer is reset to the level's limit and paused until the next move.
        assertEquals(getInt(g, "timeLimit"), g.timeLeft);
        assertTrue(g.timerPaused);
    }

    @Test
    public void f_mainMenu() throws Exception
    {
        LevelGame g = game();
        playHint();

        // "Main menu": the game is saved and asked about; no goes back to the pause menu
        pauseMenuItem(31);
        press(FIRE, () -> GameCanvas.state == 0 && GameMenu.currentState == 25);
        assertTrue(g.fromPause);
        byte[] saved = record("game0");
        assertEquals(1, saved[2]);
        assertTrue(g.timeLeft < getInt(g, "timeLimit"));
        // In record game0, byte 2 is 1 for a saved game, and bytes 15 and 16 hold timeLeft with
        // the high byte first.
        assertEquals(g.timeLeft, (saved[15] & 0xff) << 8 | (saved[16] & 0xff));
        short[][] cells = (short[][]) get(g, "cells");
        for (int i = 0; i < 100; i++)
        {
            // Cell i takes two bytes starting at 17 + 2i, at column i % 10 and row i / 10. For
            // example, i = 13 uses bytes 43 and 44 for cells[3][1].
            assertEquals(cells[i % 10][i / 10], (short) (saved[17 + 2 * i] << 8 | saved[18 + 2 * i] & 0xff));
        }
        press(DOWN, () -> GameMenu.cursor == 1);
        press(FIRE, () -> GameCanvas.state == 1);
        assertEquals(-2, g.state);

        // yes: the main menu
        pauseMenuItem(31);
        press(FIRE, () -> GameCanvas.state == 0 && GameMenu.currentState == 25);
        // Fire on the default yes leaves for main menu state 1 and clears fromPause.
        press(FIRE, () -> GameMenu.currentState == 1);
        assertFalse(g.fromPause);
        assertEquals(0, GameCanvas.state);
    }
}
