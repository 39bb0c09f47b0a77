/*
 * Runs one level of a match-three board game: it loads a 10-by-10 layout from a level resource,
 * deals coloured pieces into cells that can hold them, takes cursor and swap input, clears lines
 * of three or more, lets pieces fall and refill, and tracks score, lives, time, a power charge and
 * a bonus meter. updateState advances a state machine once per frame: 0 waits for input, 6, 7 and
 * 8 animate swaps, 3 resolves matches, 5 animates clears and 2 runs gravity, while negative values
 * are the pause menu, level result, lost life and end screen. render then paints the back buffer
 * from the same fields. Painting is incremental: game logic sets per-cell dirty flags or the
 * redraw flag, and the drawing methods repaint only those columns, erasing an area by drawing the
 * tiled background under the current clip. Progress goes to GameStore on pause, exit, lost life
 * and level end, and startGame restores it.
 */
package bkr;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import unnamed.BigKahunaReef;

public final class LevelGame {

    /**
     * Eight ten-byte records read only by findHint. In each record the first two bytes bound how
     * far from the scan position the pattern reaches, and the next eight are four column/row
     * offset pairs: the two cells the hint outlines, then two cells that must share the first
     * cell's colour. findHint also reads every record transposed, so one record serves both
     * orientations.
     */
    private final byte[] neighborOffsets = {
        3, 0, 0, 0, 1, 0, 2, 0, 3, 0, 3, 0, 3, 0, 2, 0, 1, 0, 0, 0,
        2, 1, 2, 1, 2, 0, 0, 0, 1, 0, 2, 1, 1, 1, 1, 0, 0, 0, 2, 0,
        2, 1, 0, 1, 0, 0, 1, 0, 2, 0, 2, 1, 0, 0, 0, 1, 1, 1, 2, 1,
        2, 1, 1, 0, 1, 1, 0, 1, 2, 1, 2, 1, 2, 0, 2, 1, 0, 1, 1, 1
    };

    /**
     * Indexed by col * row, which stays within 0..81 on the 10-by-10 board. The value is used as a
     * whole-tile shift into the block image (horizontal) and the burst image (vertical), so the
     * frame a cell shows depends on its position.
     */
    private final byte[] spanTable = {
        0, 1, 1, 0, 1, 0, 1, 0, 1, 1,
        1, 1, 0, 1, 0, 0, 1, 0, 0, 1,
        1, 0, 0, 1, 0, 1, 0, 1, 0, 0,
        1, 0, 1, 1, 1, 0, 0, 1, 0, 1,
        0, 0, 1, 0, 1, 0, 0, 1, 1, 0,
        0, 1, 1, 0, 1, 0, 1, 0, 1, 1,
        1, 1, 0, 1, 0, 0, 1, 0, 0, 1,
        1, 0, 0, 1, 0, 1, 0, 1, 0, 0,
        1, 0, 1, 1, 1, 0, 0, 1, 0, 1,
        0, 0, 1, 0, 1, 0, 0, 1, 1, 0
    };

    /**
     * Number of distinct colours in the level, read from the first byte of the level file. It must
     * be between 1 and 9: randomColor uses it as a modulus and fillColorPool can only find nine
     * different colours.
     */
    private static int colorCount;

    private int tileSize;
    private int halfTile;
    private int gridWidth;
    private int gridHeight;
    private int prevCol;
    private int prevRow;
    /**
     * Set by moveCursor and togglePowerMode and consumed by render, which then repaints the tiles
     * the old cursor covered. Full-screen panels clear it so that repaint does not paint board
     * tiles over them.
     */
    private static boolean cursorMoved;
    private boolean dropActive;
    private boolean selecting;
    public boolean infoShown;
    /**
     * Frame counter when setState entered -5, -4, -3 or the -2 submenu; the key handlers of those
     * screens ignore fire until more than ten frames have passed.
     */
    private int stateStart;
    private int cursorCol;
    private int cursorRow;
    public int state;
    private int hintCol1;
    private int hintRow1;
    private int hintCol2;
    private int hintRow2;
    /**
     * Gauge colour level from 0 to 510, proportional to the time left, or on the result screen to
     * the bonus not yet counted. fadeLow latches once it drops below 255 and only drawGauge clears
     * it, at 255 or more.
     */
    private int fade;
    private boolean fadeLow;
    private int hintTimer;
    private int originX;
    private int originY;
    private int swapCol;
    private int swapRow;
    private boolean swapHorizontal;
    /**
     * Colours drawn sliding in the swap animation: colorFirst for the top or left cell of the
     * pair, colorNext for the other. State 7 exchanges them before state 8, so the second slide
     * shows the pieces travelling back.
     */
    private int colorNext;
    private int colorFirst;
    /**
     * Colours this level draws from; randomColor picks uniformly among its colorCount entries.
     */
    private byte[] colorPool;
    /**
     * Frame counters for the swap, drop and clear animations. setState zeroes each when its state
     * begins, and updateState moves on once swapFrames or dropFrames reaches 2 or clearFrames
     * reaches 6.
     */
    private int swapFrames;
    private int dropFrames;
    private int clearFrames;
    /**
     * Third level-file byte. Once specialCount exceeds ten, randomColor yields colour 10 whenever
     * a 7-bit random value (0..127) is below it.
     */
    private int bonusChance;
    private int loadW;
    private int loadH;
    /**
     * 1 while the level-result intro rectangle grows, 2 once the result table is shown.
     */
    private int phase;
    private int cascadeCount;
    /**
     * Counts removed and cracked pieces up to 31; the power bar draws it against 30, and a match
     * while it is above 30 turns the bar into bonusActive.
     */
    private int powerCharge;
    /**
     * Drawn against 60 on the HUD. After idleLimit updates without a cleared layer it drains two
     * per update, then refills to bonusPending, the count gathered while draining; drainPhase
     * tracks those two steps.
     */
    private int bonusMeter;
    private int bonusPending;
    private boolean draining;
    private int drainPhase;
    private int idleCount;
    private int idleLimit;
    private int animMode;
    private int animFrame;
    private int animIndex;
    private boolean bonusWarned;
    private boolean tip135Shown;
    private boolean tip130Shown;
    private boolean tip131Shown;
    private boolean tip139Shown;
    private boolean tip138Shown;
    private boolean tip140Shown;
    private static int messageId;
    private boolean gameWon;
    /**
     * Piece colour per cell, indexed [column][row]: 0 is no piece, 1..9 come from colorPool and 10
     * from the random chance in randomColor. The segment image frame shown is the colour minus
     * one.
     */
    private byte[][] colors;
    /**
     * Scratch board that resolveMatches fills and then swaps with colors; after the swap it holds
     * the previous colours, which drawColumn reads during state 5 to draw bursts where pieces were
     * removed.
     */
    private byte[][] nextColors;
    /**
     * Per-cell bit fields as the code tests them: the low three bits are a layer count (1, 3 and 5
     * drawn with the block image, 2, 4 and 6 with the water image), 0x10 a playable cell, 8 a cell
     * that holds pieces, 0x20 a cell given a random colour when empty, 0x40 set by markBonus until
     * clearMarks, 0x80 tested by unmarkBonus and 0x100 set by markFlag.
     */
    private short[][] cells;
    private int pieceCount;
    private int specialCount;
    /**
     * Cells to repaint. drawColumn clears a cell's flag as it paints it and sets it again while
     * the cell is still animating, so moving pieces keep repainting each frame.
     */
    private boolean[][] dirty;
    /**
     * How the piece now in a cell arrived in the last gravity step: 0 still, 3 from directly
     * above, 2 diagonally from the left column, 1 diagonally from the right column. drawColumn
     * uses it to draw the piece sliding in.
     */
    private byte[][] fallState;
    public boolean redraw;
    private boolean highlightPending;
    private boolean bonusActive;
    private boolean powerMode;
    private boolean inSubmenu;
    private boolean gameOver;
    private boolean messageShown;
    public int levelIndex;
    /**
     * Static, so the values outlive a LevelGame instance. lastScore is the total committed on the
     * last result screen and scoreGain what that level added.
     */
    public static int score = 0;
    public static int lastScore = 0;
    public static int scoreGain = 0;
    private int shownScore;
    private int chain;
    private byte[] numberBuffer;
    private int extraLifeScore;
    /**
     * Score floating over each cell while popupTimer runs; -1 or 0 draws nothing.
     */
    private byte[][] popupValues;
    private byte popupTimer;
    private byte[] popupDigits;
    private byte[] chainDigits;
    private int lastPopup;
    private int popupHalfWidth;
    private byte[] levelDigits;
    /**
     * Counts down once per running play update from timeLimit; falling below 0 costs a life.
     */
    public int timeLeft;
    private int timeLimit;
    private int lives;
    private int timeBonus;
    /**
     * Part of timeBonus not yet counted up on the result screen; it falls by 100 per update.
     */
    private int remainingBonus;
    private int coins;
    private int round;
    public boolean exitFlag;
    public boolean quitFlag;
    public boolean fromPause;
    public boolean timerPaused;
    public boolean skipRequested;
    public boolean reshuffleSkip;
    public int stateBeforeMessage;
    private boolean ready;

    /**
     * Choices in the submenu that opens when timeLeft reaches exactly 857: item 3 takes one off
     * timeLeft, item 4 trades a life for 2571 more time.
     */
    public final int[] adjustItems = {
        3, 4
    };

    /**
     * Pause menu entries as text ids, which updateState also switches on. Slot 1 flips between 65
     * and 66 to match whether music is enabled.
     */
    public final int[] menuCodes = {
        73, 65, 31, 30, 29, 33
    };

    /**
     * Set by the pause menu and applied at the start of the next updateState, which writes option
     * 1 in GameStore and, when turning music on, starts sound 1.
     */
    private boolean musicOffPending;
    private boolean musicOnPending;

    /**
     * Sets defaults, sizes every board array as 10 columns of 11 rows and clears SwimmerPool. The
     * board stays empty until loadLevel and then startGame or resetLevel run.
     */
    public LevelGame() {
        dropActive = false;
        selecting = false;
        infoShown = false;
        stateStart = 0;
        fade = 0xff;
        fadeLow = false;
        swapCol = 0;
        swapRow = 0;
        loadW = 0;
        loadH = 0;
        phase = 1;
        cascadeCount = 0;
        powerCharge = 0;
        bonusMeter = 0;
        bonusActive = false;
        inSubmenu = false;
        gameOver = false;
        messageShown = false;
        levelIndex = 0;
        shownScore = -1;
        chain = 1;
        lastPopup = -1;
        popupHalfWidth = -1;
        timeBonus = 0;
        remainingBonus = 0;
        bonusPending = 0;
        draining = false;
        drainPhase = 1;
        idleCount = 0;
        idleLimit = 60;
        animMode = 0;
        animFrame = 0;
        animIndex = 0;
        bonusWarned = false;
        tip135Shown = false;
        tip130Shown = false;
        tip131Shown = false;
        tip139Shown = false;
        tip138Shown = false;
        tip140Shown = false;
        gameWon = false;
        coins = 0;
        timerPaused = true;
        skipRequested = false;
        reshuffleSkip = false;
        ready = false;
        musicOffPending = false;
        musicOnPending = false;
        tileSize = GameFlow.getTileSize();
        halfTile = tileSize >> 1;
        popupDigits = new byte[4];
        numberBuffer = new byte[11];
        chainDigits = new byte[4];
        levelDigits = new byte[4];
        nextColors = new byte[10][];
        colors = new byte[10][];
        cells = new short[10][];
        dirty = new boolean[10][];
        fallState = new byte[10][];
        popupValues = new byte[10][];
        // Rows get 11 slots although the board has 10, so applyGravity and drawColumn can read row
        // r + 1 below the bottom row without leaving the array; loadLevel fills only rows 0 to 9.
        for (int i = 0; i < 10; i++) {
            nextColors[i] = new byte[11];
            colors[i] = new byte[11];
            cells[i] = new short[11];
            dirty[i] = new boolean[11];
            fallState[i] = new byte[11];
            popupValues[i] = new byte[11];
        }

        exitFlag = false;
        quitFlag = false;
        lives = 5;
        SwimmerPool.clear();
    }

    /**
     * Draws one frame of the burst image for a removed piece. The caller passes tileX already
     * moved left by clearFrames tiles to pick the frame, and layer 1, 3 or 5 cells also lift it by
     * one or two tiles through spanTable. The cell is marked dirty so the next frame paints over
     * the burst.
     */
    private void drawPiece(int col, int row, int tileX, int tileY) {
        int yOff = 0;
        if ((cells[col][row] & 7) == 1 || (cells[col][row] & 7) == 3 || (cells[col][row] & 7) == 5) {
            yOff = tileSize * (spanTable[col * row] + 1);
        }
        GameCanvas.drawImage(GameFlow.burstImage, tileX, tileY - yOff);
        dirty[col][row] = true;
    }

    /**
     * Repaints the power bar at x 115 ending at y 194: it erases the area, draws the frame, then
     * clips to the filled height and draws the fill image shifted by srcOff to pick a frame.
     * Hidden during the result intro, in the pause menu without a tip, and on level 0 of round 0.
     */
    private void drawPowerBar() {
        if (state == -3 && phase == 1) {
            return;
        }
        if (state == -2 && !messageShown) {
            return;
        }
        int frameW = GameFlow.bonusFillImage.getWidth() / 4;
        int frameH = GameFlow.bonusFillImage.getHeight();
        int y = 194 - frameH;
        if (levelIndex != 0 || round != 0) {
            GameCanvas.setClipRect(115, y, frameW, frameH);
            drawBackground();
            int srcOff;
            if (bonusActive) {
                // While charged the frame cycles through 1..3 as timeLeft falls: timeLeft 1000
                // gives 1000 % 6 = 4, 4 >> 1 = 2, so frame 3.
                srcOff = frameW * ((timeLeft % 6 >> 1) + 1);
            } else {
                srcOff = frameW * 3;
            }
            GameCanvas.drawImage(GameFlow.bonusFrameImage, 115, y);
            // The fill is bottom-aligned: with frameH 30 and powerCharge 10, drawH is 10 and the
            // clip starts 20 pixels down; when charged the whole height shows.
            int fillH = bonusActive ? 0 : frameH - ((frameH * powerCharge) / 30);
            int drawH = bonusActive ? frameH : (frameH * powerCharge) / 30;
            GameCanvas.setClipRect(115, y + fillH, frameW, drawH);
            GameCanvas.drawImage(GameFlow.bonusFillImage, 115 - srcOff, y);
        }
    }

    public static void drawMessage(int resId, int textIndex) {
        showPanel(BitmapFont.getTextBytes(resId), textIndex);
    }

    /**
     * Draws the dialog image centred at y 60, the title centred in the large font and text lines
     * from index below it, using the full-screen clip. Clearing cursorMoved stops render's
     * cursor-area repaint from painting board tiles over the panel.
     */
    public static void showPanel(byte[] text, int index) {
        int panelX = (GameCanvas.screenWidth - GameFlow.dialogImage.getWidth()) >> 1;
        int panelY = 60;
        byte panelH = GameCanvas.largeFont.height;
        byte lineHeight = GameCanvas.largeFont.height;
        int centerX = GameCanvas.screenWidth >> 1;
        cursorMoved = false;
        GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawImage(GameFlow.dialogImage, panelX, panelY);
        GameCanvas.largeFont.drawCentered(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, panelY + 8, text);
        GameCanvas.largeFont.drawLines(GameCanvas.backBuffer, centerX, panelY + 8 + panelH,
                10, index, 0, true, lineHeight);
    }

    /**
     * Paints one frame to the back buffer. A pending full redraw first repaints the background.
     * States 6, 7 and 8 take a short path that only refreshes dirty columns, the swap animation
     * and the status line. Otherwise it draws HUD, board, bars and score, then the screen for the
     * current negative state, the hint, cursor-area repair, the selection outline, popups, menu
     * and status in that order, so later layers overwrite earlier ones.
     */
    public final void render() {
        if (redraw) {
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawBackground();
            if (state == 1 || (selecting && state >= 0)) {
                highlightPending = true;
            }
        }
        if (state == 6 || state == 7 || state == 8) {
            // With redraw set, the first redrawDirty repaints every column; after redraw is
            // cleared the second call repaints only cells that the first marked dirty again.
            if (redraw) {
                redrawDirty();
                redraw = false;
            }
            redrawDirty();
            drawSwap();
            drawStatus();
            return;
        }
        // HUD and board are skipped while the result table shows (state -3, phase 2) and on the
        // end screen, because those paint their own full-screen background.
        if (state != -3 || phase != 2) {
            if (state != -5) {
                drawHud();
                redrawDirty();
                drawPowerBar();
                drawScore();
            }
        }
        redraw = false;
        if (state == -3) {
            drawLevelResult();
        } else if (state == -5) {
            drawEndScreen();
        } else if (state == -4) {
            if (gameOver) {
                drawMessage(6, 14);
            } else {
                drawMessage(1, 2);
            }
        }
        // The hint outline shows only once hintTimer has counted down to zero or below while
        // waiting for input or a selection.
        if ((state == 0 || state == 1 || (selecting && state >= 0)) && hintTimer <= 0) {
            drawHint();
        }
        if (cursorMoved) {
            cursorMoved = false;
            redrawCursorArea();
        }
        if (state == 1 || (selecting && state >= 0)) {
            highlightPending = true;
        }
        // The white rectangle outlines the cursor cell; because highlightPending is set every
        // frame while selecting, it redraws each frame.
        if (highlightPending) {
            highlightPending = false;
            Graphics g = GameCanvas.backBuffer;
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xffff);
            g.drawRect(cursorCol * tileSize + originX, cursorRow * tileSize
                + originY, tileSize - 1, tileSize - 1);
        }
        drawPopups();
        if (state == -2) {
            drawMenu();
        }
        drawStatus();
        if (state >= 0 || messageShown) {
            drawCursorAt(cursorCol * tileSize + originX + halfTile, cursorRow * tileSize + originY + halfTile);
        }
    }

    /**
     * Draws the state -2 overlay in one of three forms: the time submenu with adjustItems, a tip
     * message, or the pause menu with level and lives boxes. The bottom button is the title button
     * for a tip or info screen and the menu button otherwise.
     */
    private void drawMenu() {
        int selW = GameFlow.buttonImage.getWidth();
        int selH = GameFlow.buttonImage.getHeight() >> 1;
        int itemGap = selH + 2;
        int centerX = GameCanvas.screenWidth >> 1;
        int itemY = 63;
        if (inSubmenu) {
            drawMessage(5, 114);
            int count = adjustItems.length;
            for (int i = 0; i < count; i++) {
                int x = (GameCanvas.screenWidth - selW) >> 1;
                // itemY advances by itemGap per item, so the first of the two adjustItems sits at
                // 63 plus the dialog height minus 2 * itemGap minus 10, and the second one gap
                // lower.
                int y = itemY + GameFlow.dialogImage.getHeight() - 2 * itemGap - 10;
                GameCanvas.setClipRect(x, y, selW, selH);
                GameMenu.drawSelector(x, y, GameMenu.cursor == i);
                GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameCanvas.smallFont.drawText(GameCanvas.backBuffer, centerX, y + 1, adjustItems[i]);
                itemY += itemGap;
            }
        } else if (messageShown) {
            drawMessage();
        } else if (!infoShown) {
            int midX = (GameCanvas.screenWidth - selW) >> 1;
            int gap = 7 + selH;
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.gameMenu.drawMenuItems(menuCodes);
            GameCanvas.gameMenu.showMessage(95);
            GameMenu.drawSelector((GameCanvas.screenWidth - selW) >> 1, 5, true);
            GameCanvas.largeFont.drawChar(GameCanvas.backBuffer, midX + 5, 9, 82);
            GameCanvas.largeFont.setNumber(levelIndex + 1, levelDigits, 0);
            String numStr = "" + (levelIndex + 1);
            GameCanvas.largeFont.drawString(GameCanvas.backBuffer,
                    midX + selW - GameCanvas.largeFont.stringWidth(numStr) - 5, 9, numStr);
            GameMenu.drawSelector(midX, 5 + gap, true);
            GameCanvas.largeFont.drawChar(GameCanvas.backBuffer, midX + 5, 9 + gap, 96);
            GameCanvas.largeFont.setNumber(lives, levelDigits, 0);
            String livesStr = "" + lives;
            GameCanvas.largeFont.drawString(GameCanvas.backBuffer,
                    midX + selW - GameCanvas.largeFont.stringWidth(livesStr) - 5, 9 + gap, livesStr);
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        if (infoShown || messageShown) {
            if (!inSubmenu) {
                GameMenu.drawTitleButton();
                return;
            }
        }
        GameMenu.drawMenuButton();
    }

    /**
     * Tiles tileImage over the whole screen; the clip set beforehand limits what is painted, so
     * callers set a clip and use this to erase that area. Nothing is drawn while tileImage is
     * null.
     */
    public static void drawBackground() {
        if (GameFlow.tileImage != null) {
            int tile = GameFlow.tileImage.getWidth();
            int cols = GameCanvas.screenWidth / tile + 1;
            int rows = GameCanvas.screenHeight / tile + 1;
            for (int c = 0; c < cols; c++) {
                for (int r = 0; r < rows; r++) {
                    GameCanvas.drawImage(GameFlow.tileImage, tile * c, tile * r);
                }
            }
        }
    }

    /**
     * Restores lives, score, lastScore, round and coins from GameStore and loads its stored level.
     * With a saved game it also restores time, layout and colours, rebuilds colorPool from the
     * colours on the board and enters state 2 so gravity fills any gaps, then saves again;
     * otherwise resetLevel deals a new board. ready lets stopGame save from now on.
     */
    public final void startGame() {
        exitFlag = false;
        lives = GameStore.getLevel();
        score = GameStore.getTimer();
        lastScore = GameStore.getTotalTimer();
        round = GameStore.getLives();
        coins = GameStore.getCoins();
        loadLevel(GameStore.getWorld());
        specialCount = 0;
        // The next extra life comes once score passes 50000 above the loaded score.
        extraLifeScore = score + 50000;
        if (GameStore.hasSavedGame()) {
            timeLeft = GameStore.getBonus();
            GameStore.loadLayout(cells);
            GameStore.loadColors(colors);
            buildColorPool();
            setState(2);
            redraw = true;
            saveGame();
        } else {
            resetLevel();
        }
        ready = true;
    }

    /**
     * Requests exit, saving the board only after startGame has finished and while in play or the
     * pause menu, not from the result, lost-life or end screens.
     */
    public final void stopGame() {
        exitFlag = true;
        if (ready && (state >= 0 || state == -2)) {
            saveGame();
        }
    }

    /**
     * Enters the pause menu from a play state, remembering that state for closeMenu and setting
     * slot 1 to 65 or 66 from the current music setting. From negative states it does nothing, so
     * a second call while paused keeps stateBeforeMessage.
     */
    public final void openMenu() {
        if (state >= 0) {
            GameMenu.cursor = 0;
            menuCodes[1] = GameCanvas.sound.musicEnabled ? 65 : 66;
            stateBeforeMessage = state;
            setState(-2);
            redraw = true;
        }
    }

    /**
     * Returns to the state saved by openMenu and drops the submenu and tip flags; a full redraw is
     * requested even when not paused.
     */
    public final void closeMenu() {
        if (state == -2) {
            redraw = true;
            setState(stateBeforeMessage);
            inSubmenu = false;
            messageShown = false;
        }
        redraw = true;
    }

    /**
     * Stores the running game including board layout and colours, then flushes the store.
     */
    private void saveGame() {
        GameStore.saveGame(lives, score, lastScore, levelIndex, round, coins,
                timeLeft, cells, colors);
        GameStore.saveGameData();
    }

    /**
     * Stores only the progress counters, without a board, then flushes the store.
     */
    private void saveLevelResult() {
        GameStore.setGameState(lives, score, lastScore, levelIndex, round, coins);
        GameStore.saveGameData();
    }

    /**
     * Reads levels/<levelNum + 1>.dat: colour count, time limit in units of 857, bonus chance,
     * then 100 cell bytes row by row. It centres the board in the screen above a 52-pixel band,
     * and from round 1 on raises some layer 1, 3 and 5 playable cells by one (about half at random
     * in round 1, all from round 2). Level numbers of 32 or more only set exitFlag.
     */
    public final void loadLevel(int levelNum) {
        if (levelNum >= 32) {
            exitFlag = true;
            return;
        }
        InputStream stream = null;
        redraw = true;
        pieceCount = 0;
        try {
            stream = getClass().getResourceAsStream(
                "/levels/" + (levelNum + 1) + ".dat");
            exitFlag = false;
            gridWidth = 10;
            gridHeight = 10;
            colorCount = stream.read();
            timeLimit = stream.read() * 857;
            bonusChance = stream.read();
            int boardW = gridWidth * tileSize >> 1;
            int boardH = gridHeight * tileSize >> 1;
            // Example: on a 176-by-208 screen with 16-pixel tiles, boardW is 80, so originX is 88
            // - 80 = 8 and originY is (156 >> 1) - 80 = -2, clamped to 0.
            originX = (GameCanvas.screenWidth >> 1) - boardW;
            originY = ((GameCanvas.screenHeight - 52) >> 1) - boardH;
            if (originX < 0) {
                originX = 0;
            }
            if (originY < 0) {
                originY = 0;
            }
            for (int row = 0; row < gridHeight; row++) {
                for (int col = 0; col < gridWidth; col++) {
                    short val = (byte) stream.read();
                    cells[col][row] = val;
                    // Adding one turns 1 into 2, 3 into 4 and 5 into 6, moving the cell from the
                    // block image set to the water image set in drawColumn.
                    if ((round == 1 && ((cells[col][row] & 7) == 1 || (cells[col][row] & 7) == 3 ||
                        (cells[col][row] & 7) == 5) && (cells[col][row] & 0x10) != 0 &&
                        ((GameCanvas.random.nextInt() >>> 16) % 2 == 0)) ||
                        (round > 1 && ((cells[col][row] & 7) == 1 || (cells[col][row] & 7) == 3 ||
                        (cells[col][row] & 7) == 5) && (cells[col][row] & 0x10) != 0)) {
                        cells[col][row]++;
                    }
                    if (val != 0) {
                        pieceCount++;
                    }
                }
            }
            levelIndex = levelNum;
            stream.close();
        } catch (IOException e) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ex) {
            }
        }
        int col = 0;
        // The cursor starts on the first nonzero cell of the middle row (row 4 of 10); the loop
        // has no bound, so that row needs a nonzero cell.
        int startRow = gridHeight - 1 >> 1;
        while (cells[col][startRow] == 0) {
            col++;
        }
        // The second call also sets prevCol and prevRow to the start cell, so the first
        // cursor-area repaint covers only that cell's area.
        moveCursor(col, startRow);
        moveCursor(col, startRow);
    }

    /**
     * Reloads the current level file and deals a new board; after a result screen levelIndex has
     * already been advanced, so this loads the next level.
     */
    public final void restartLevel() {
        loadLevel(levelIndex);
        resetLevel();
    }

    /**
     * Deals a fresh board for the loaded layout and resets the per-level counters. A new colorPool
     * is chosen, then the board is refilled up to three more times until findHint finds a move;
     * after the third refill play starts with whatever board resulted. The timer stays paused
     * until the player first selects a piece.
     */
    public final void resetLevel() {
        int shuffles = 0;
        specialCount = 0;
        fillColorPool();
        fillBoard();
        for (boolean found = findHint(); !found && shuffles < 3; found = findHint()) {
            shuffles++;
            fillBoard();
        }
        setState(0);
        powerCharge = 0;
        bonusMeter = 0;
        scoreGain = 0;
        powerMode = false;
        bonusActive = false;
        phase = 1;
        chain = 1;
        clearPopups();
        redraw = true;
        timeLeft = timeLimit;
        ready = true;
        fadeLow = false;
        fade = 510;
        timerPaused = true;
    }

    /**
     * Advances the game by one frame. It applies pending music changes and one-time tips, handles
     * time running out or reaching 857, ticks the timer, hint and bonus meter, and reads the menu
     * and power keys. Then it steps gravity while dropping, handles swap or power removal when a
     * piece is selected, and finally runs the per-state switch. Several branches return early,
     * skipping the later steps for that frame.
     */
    public final void updateState() {
        if (musicOffPending) {
            musicOffPending = false;
            GameStore.clearOption(1);
        }
        if (musicOnPending) {
            musicOnPending = false;
            GameCanvas.sound.play(1);
            GameStore.setOption(1);
        }
        if (messageShown) {
            openMenu();
        }
        // Each tip is raised at most once per LevelGame and only while GameStore.getBestScore()
        // has the tested value; only the first matching tip is raised per call, and the
        // messageShown check at the top of the next call opens the menu to show it.
        if (!tip130Shown && levelIndex == 0 && GameStore.getBestScore() == 0) {
            messageShown = true;
            messageId = 130;
            tip130Shown = true;
        } else if (!tip131Shown && levelIndex == 0 && GameStore.getBestScore() == 1) {
            messageShown = true;
            messageId = 131;
            tip131Shown = true;
        } else if (!tip139Shown && levelIndex == 3 && GameStore.getBestScore() == 0) {
            messageShown = true;
            messageId = 139;
            tip139Shown = true;
        } else if (!tip138Shown && levelIndex == 10 && GameStore.getBestScore() == 0) {
            messageShown = true;
            messageId = 138;
            tip138Shown = true;
        } else if (!tip140Shown && levelIndex == 2 && GameStore.getBestScore() == 0) {
            messageShown = true;
            messageId = 140;
            tip140Shown = true;
        }

        // Running out of time costs a life except in the pause menu or the lost-life screen. At
        // exactly 857 the time submenu opens and the game is saved; submenu item 3 then moves
        // timeLeft to 856 so this does not fire again.
        if (state != -2 && state != -4 && !GameMenu.relaxedMode
            && timeLeft < 0) {
            endLife();
        } else if (!inSubmenu && !GameMenu.relaxedMode && timeLeft == 857
            && lives > 0) {
            GameCanvas.sound.play(8);
            inSubmenu = true;
            openMenu();
            saveGame();
        }

        // The timer, hint countdown and bonus meter run only in play states and once the first
        // selection has unpaused the timer; relaxed mode refills the timer instead of letting it
        // run out.
        if (state >= 0 && !timerPaused) {
            timeLeft--;
            if (GameMenu.relaxedMode && timeLeft <= 0) {
                timeLeft = timeLimit;
            }
            hintTimer--;
            updateBonus();
        }

        if (state == -3 && phase == 2) {
            // On the result screen the gauge tracks the uncounted bonus: timeBonus 500 with
            // remainingBonus 200 gives 510 * 200 / 500 = 204, below 255, so the low colour scheme
            // latches.
            fade = timeBonus > 0 ? (510 * remainingBonus) / timeBonus : 0;
            if (fade < 255) {
                fadeLow = true;
            }
            fade = fade > 0 ? fade : 0;
        } else if (!GameMenu.relaxedMode) {
            // Example: timeLimit 8570 and timeLeft 4285 give fade 255, the point where drawGauge
            // switches colour scheme.
            fade = (510 * timeLeft) / timeLimit;
            if (fade < 255) {
                fadeLow = true;
            }
            fade = fade > 0 ? fade : 0;
        } else {
            fade = 510;
            fadeLow = false;
        }

        if (state != -2) {
            // Key 0x20000 opens the pause menu and 0x40000 toggles power mode; both are ignored on
            // the result, lost-life and end screens.
            if (KeyInput.hasKey(0x20000) != 0) {
                switch (state) {
                    case -5:
                    case -4:
                    case -3:
                        break;
                    default:
                        openMenu();
                        return;
                }
            }
            if (KeyInput.hasKey(0x40000) != 0) {
                switch (state) {
                    case -5:
                    case -4:
                    case -3:
                        break;
                    default:
                        togglePowerMode();
                        break;
                }
            }
        }

        // With cheats enabled, key 32 makes the next boardEmpty report the level cleared and key
        // 128 raises chain and bonusMeter.
        if (BigKahunaReef.cheatsEnabled) {
            if (KeyInput.hasKey(32) != 0 && state >= 0) {
                skipRequested = true;
                setState(3);
                return;
            } else if (KeyInput.hasKey(128) != 0 && state >= 0) {
                chain++;
                bonusMeter++;
                return;
            }
        }

        // Gravity steps once every two updates; when a step moves nothing, cascadeCount grows and
        // state 3 checks the settled board for new lines. moveSelector keeps the cursor usable
        // meanwhile.
        if (state == 2 || (state >= 0 && dropActive)) {
            dropFrames++;
            if (!selecting) {
                moveSelector();
            }
            if (dropFrames >= 2) {
                if (!applyGravity()) {
                    cascadeCount++;
                    dropActive = false;
                    setState(3);
                }
                dropFrames = 0;
            }
        }

        // A selected piece waits for a direction: a neighbour inside the board goes to trySwap,
        // while a direction off the edge cancels the selection, and so does fire, through state 2
        // so the cell repaints.
        if (state >= 0) {
            if (selecting) {
                if (!powerMode) {
                    if (KeyInput.hasKey(1) != 0) {
                        if (cursorRow > 0) {
                            trySwap(cursorCol, cursorRow, cursorCol, cursorRow - 1);
                        } else {
                            selecting = false;
                        }
                    } else if (KeyInput.hasKey(2) != 0) {
                        if (cursorRow < gridHeight - 1) {
                            trySwap(cursorCol, cursorRow, cursorCol, cursorRow + 1);
                        } else {
                            selecting = false;
                        }
                    } else if (KeyInput.hasKey(4) != 0) {
                        if (cursorCol > 0) {
                            trySwap(cursorCol, cursorRow, cursorCol - 1, cursorRow);
                        } else {
                            selecting = false;
                        }
                    } else if (KeyInput.hasKey(8) != 0) {
                        if (cursorCol < gridWidth - 1) {
                            trySwap(cursorCol, cursorRow, cursorCol + 1, cursorRow);
                        } else {
                            selecting = false;
                        }
                    } else if (KeyInput.hasKey(16) != 0) {
                        selecting = false;
                        setState(2);
                        dirty[cursorCol][cursorRow] = true;
                    }
                } else if (cursorCol >= 0 && cursorCol < 10 && (cells[cursorCol][cursorRow] & 0x10) != 0 && (cells[cursorCol][cursorRow] & 8) != 0 && (cells[cursorCol][cursorRow] & 7) < 3 && fallState[cursorCol][cursorRow] == 0) {
                    markCell(cursorCol, cursorRow, 0);
                    dirty[cursorCol][cursorRow] = true;
                    setState(5);
                    powerMode = false;
                    selecting = false;
                    redraw = true;
                }
            }
        }

        switch (state) {
            case -2:
                if (inSubmenu) {
                    if (KeyInput.hasKey(1) != 0) {
                        GameMenu.moveCursor(0, adjustItems.length);
                    } else if (KeyInput.hasKey(2) != 0) {
                        GameMenu.moveCursor(1, adjustItems.length);
                    } else if ((KeyInput.hasKey(16) != 0 || KeyInput.hasKey(GameCanvas.selectKey) != 0)
                        && GameCanvas.frameCounter - stateStart > 10) {
                        // Fire is taken only after ten frames in the submenu. Item 4 costs a life
                        // and adds 2571, three units of 857, capped at timeLimit.
                        switch (adjustItems[GameMenu.cursor]) {
                            case 3:
                                timeLeft--;
                                break;
                            case 4:
                                lives--;
                                timeLeft += 2571;
                                if (timeLeft > timeLimit) {
                                    timeLeft = timeLimit;
                                }
                                break;
                        }
                        closeMenu();
                    }
                } else if (messageShown) {
                    if (KeyInput.hasKey(16) != 0) {
                        closeMenu();
                        messageShown = false;
                    }
                } else if (KeyInput.hasKey(1) != 0) {
                    GameMenu.moveCursor(0, menuCodes.length);
                } else if (KeyInput.hasKey(2) != 0) {
                    GameMenu.moveCursor(1, menuCodes.length);
                } else if ((KeyInput.hasKey(16) != 0 || KeyInput.hasKey(GameCanvas.selectKey) != 0)
                    && !infoShown) {
                    // 73 resumes, 65 and 66 turn music off or on and flip their own label, 33
                    // shows the info screen, 31 sets exitFlag with fromPause after saving, 29
                    // opens the game menu at state 30 and 30 sets both exit and quit flags.
                    switch (menuCodes[GameMenu.cursor]) {
                        case 73:
                            closeMenu();
                            break;
                        case 65:
                            menuCodes[1] = 66;
                            GameCanvas.sound.stop();
                            GameCanvas.sound.setEnabled(false);
                            musicOffPending = true;
                            break;
                        case 66:
                            menuCodes[1] = 65;
                            GameCanvas.sound.setEnabled(true);
                            musicOnPending = true;
                            break;
                        case 33:
                            redraw = true;
                            infoShown = true;
                            break;
                        case 31:
                            GameMenu.cursor = 0;
                            fromPause = true;
                            GameCanvas.instance.returnFromPause = false;
                            exitFlag = true;
                            if ((state >= 0) || (state == -2)) {
                                SwimmerPool.updateEnabled();
                                saveGame();
                            }
                            break;
                        case 29:
                            GameMenu.cursor = 0;
                            GameCanvas.showGameMenu();
                            GameMenu.fromGame = true;
                            GameMenu.changeState(30);
                            break;
                        case 30:
                            exitFlag = true;
                            quitFlag = true;
                            break;
                    }
                } else if ((KeyInput.hasKey(16) != 0) && infoShown) {
                    infoShown = false;
                    closeMenu();
                }
                break;
            // Moves the cursor with wrap-around at the board edges; fire on a cell holding a piece
            // starts selecting and unpauses the timer, which has been paused since resetLevel.
            case 0:
                int newCol = cursorCol;
                int newRow = cursorRow;
                if (KeyInput.hasKey(1) != 0) {
                    newRow--;
                    if (newRow < 0) {
                        newRow = gridHeight - 1;
                    }
                } else if (KeyInput.hasKey(2) != 0) {
                    newRow++;
                    if (newRow >= gridHeight) {
                        newRow = 0;
                    }
                } else if (KeyInput.hasKey(4) != 0) {
                    newCol--;
                    if (newCol < 0) {
                        newCol = gridWidth - 1;
                    }
                } else if (KeyInput.hasKey(8) != 0) {
                    newCol++;
                    if (newCol >= gridWidth) {
                        newCol = 0;
                    }
                }
                if (newCol != cursorCol || newRow != cursorRow) {
                    moveCursor(newCol, newRow);
                }
                if (KeyInput.hasKey(16) != 0 && fallState[cursorCol][cursorRow] == 0) {
                    if (cursorCol >= 0 && cursorCol < 10 && (cells[cursorCol][cursorRow] & 0x10) != 0 && (cells[cursorCol][cursorRow] & 8) != 0 && (cells[cursorCol][cursorRow] & 7) < 3 && colors[cursorCol][cursorRow] != 0 && (cells[cursorCol][cursorRow] & 8) != 0) {
                        selecting = true;
                        timerPaused = false;
                    }
                }
                break;
            case 3:
                if (!selecting) {
                    moveSelector();
                }
                // Lines found go to the clear animation in state 5; a tip raised by resolveMatches
                // is shown through openMenu.
                if (resolveMatches()) {
                    if (messageShown) {
                        openMenu();
                    }
                    setState(5);
                    break;
                }
                // With no lines left, the level ends when no playable cell has layer bits left.
                if (boardEmpty()) {
                    finishLevel();
                    break;
                }
                // When no swap can make a line, power mode is forced with a full charge and state
                // stays 3, so this check repeats each update until the player removes a piece; on
                // level 0 of round 0 play simply returns to input.
                if (!findHint() && (levelIndex != 0 || round != 0)) {
                    powerCharge = 30;
                    powerMode = true;
                } else {
                    setState(0);
                }
                break;
            case 5:
                if (!selecting) {
                    moveSelector();
                }
                // The clear runs six updates, each showing the next burst frame in drawColumn;
                // then the 0x40 marks are cleared and gravity starts.
                clearFrames++;
                if (clearFrames >= 6) {
                    clearMarks();
                    setState(2);
                }
                break;
            case 6:
                swapFrames++;
                if (swapFrames >= 2) {
                    advanceSwap();
                    setState(3);
                }
                break;
            // A swap that made no line plays forward in state 7 and back in state 8. Exchanging
            // colorFirst and colorNext reverses which colour each slide shows, and the two
            // advanceSwap calls move the cursor out and back with its piece.
            case 7:
                swapFrames++;
                if (swapFrames >= 2) {
                    advanceSwap();
                    int i = colorNext;
                    colorNext = colorFirst;
                    colorFirst = i;
                    setState(8);
                }
                break;
            case 8:
                swapFrames++;
                if (swapFrames >= 2) {
                    advanceSwap();
                    setState(2);
                }
                break;
            case -3:
                // Fire after ten frames skips the rest of the count-up: any bonus still owed is
                // added and the totals committed. After level index 32 the stored state is saved
                // and the end screen follows; otherwise the next level loads and the game menu
                // opens at state 26, with sound 1 when the new level is one of
                // SwimmerPool.unlockLevels and the best score is still 0.
                if (KeyInput.hasKey(16) != 0 && GameCanvas.frameCounter - stateStart > 10 && phase == 2) {
                    if (remainingBonus > 0 || lastScore != score) {
                        score += timeBonus;
                    }
                    scoreGain = score - lastScore;
                    lastScore = score;
                    if (levelIndex == 32) {
                        levelIndex = 0;
                        GameStore.setGameState(lives, score, lastScore, levelIndex, round, coins);
                        GameStore.saveGameData();
                        setState(-5);
                        break;
                    }
                    restartLevel();
                    GameCanvas.showGameMenu();
                    GameMenu.fromGame = true;
                    GameMenu.changeState(26);
                    for (int j = 0; j < 12; j++) {
                        if (levelIndex == SwimmerPool.unlockLevels[j] && GameStore.getBestScore() == 0) {
                            GameCanvas.sound.play(1);
                        }
                    }
                } else if (remainingBonus > 0 && phase == 2) {
                    // Without a key the shown bonus counts up as remainingBonus drops by 100 per
                    // update; then timeBonus is added to score once, after which lastScore equals
                    // score and nothing more happens.
                    remainingBonus = ((remainingBonus - 100) <= 0) ? 0 : (remainingBonus - 100);
                } else if (lastScore != score && phase == 2) {
                    score += timeBonus;
                    scoreGain = score - lastScore;
                    lastScore = score;
                    if (score > extraLifeScore) {
                        lives++;
                        redraw = true;
                        extraLifeScore += 50000;
                    }
                }
                break;
            case -4:
                // After a lost life, fire reloads the level with a new board; after the last life
                // it sets exitFlag and GameMenu.retryFlag instead.
                if (KeyInput.hasKey(16) != 0 && GameCanvas.frameCounter - stateStart > 10) {
                    if (gameOver) {
                        exitFlag = true;
                        gameOver = false;
                        GameMenu.retryFlag = true;
                    } else {
                        loadLevel(levelIndex);
                        resetLevel();
                    }
                }
                break;
            case -5:
                // Leaving the end screen enables SwimmerPool entry 10 after round 1 or 11 after
                // round 2 and, if the game was won, resets and saves the stored game.
                if (KeyInput.hasKey(16) != 0 && GameCanvas.frameCounter - stateStart > 10) {
                    exitFlag = true;
                    if (round == 1) {
                        SwimmerPool.enable((byte) 10);
                    }
                    if (round == 2) {
                        SwimmerPool.enable((byte) 11);
                    }
                    if (gameWon) {
                        GameStore.resetGame(false);
                        GameStore.saveGameData();
                    }
                }
                break;
        }
    }

    /**
     * Draws the whole end screen: heading texts, a won or not-won message, round + 1 life icons
     * when round is below 3, the final score three quarters down, and the title button.
     */
    private void drawEndScreen() {
        int scoreY = 3 * (GameCanvas.screenHeight >> 2);
        byte lineH = GameCanvas.smallFont.height;
        GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawBackground();
        cursorMoved = false;
        GameCanvas.smallFont.drawText(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, 29, 9);
        GameCanvas.smallFont.drawText(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, 29 + lineH, 165);
        if (!gameWon) {
            GameCanvas.largeFont.drawText(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, 29 + 3 * lineH, 11);
            GameCanvas.largeFont.drawText(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, 29 + 4 * lineH, 171);
        } else {
            GameCanvas.largeFont.drawText(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, 29 + 3 * lineH, 13);
            GameCanvas.largeFont.drawText(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, 29 + 4 * lineH, 166);
        }
        GameCanvas.smallFont.drawText(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, 5, 161);
        if (round < 3) {
            int lifeX = (GameCanvas.screenWidth - ((round + 1) * (GameFlow.lifeImage.getWidth() + 2))) >> 1;
            for (int i = 0; i < round + 1; i++) {
                GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameCanvas.drawImage(GameFlow.lifeImage, lifeX + i * (GameFlow.lifeImage.getWidth() + 2), 29 + 5 * lineH);
            }
        }
        GameCanvas.smallFont.drawText(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, scoreY, 8);
        GameCanvas.largeFont.setNumber(score, numberBuffer, 0);
        String scoreStr = "" + score;
        GameCanvas.smallFont.drawCentered(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, scoreY + lineH, scoreStr);
        GameMenu.drawTitleButton();
    }

    /**
     * Draws the score centred on the bottom line, with label character 98 in front when the screen
     * is at least 140 pixels wide; the text's area is erased first by clipping to its width.
     */
    private void drawScore() {
        if (!infoShown && !messageShown && state != -2) {
            // shownScore starts at -1, so the first call always fills the digit buffer; later
            // calls refill it only when the score changed.
            if (shownScore != score) {
                shownScore = score;
                GameCanvas.largeFont.setNumber(score, numberBuffer, 0);
            }
            boolean showLabel = GameCanvas.screenWidth >= 140;
            String scoreStr = "" + score;
            int totalWidth = GameCanvas.largeFont.stringWidth(scoreStr)
                + (showLabel ? GameCanvas.largeFont.getTextWidth(98) : 0) + 5;
            int startX = (GameCanvas.screenWidth - totalWidth) / 2;
            int startY = GameCanvas.screenHeight - GameCanvas.largeFont.height;
            GameCanvas.setClipRect(startX, startY, totalWidth, GameCanvas.largeFont.height);
            drawBackground();
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (showLabel) {
                GameCanvas.largeFont.drawChar(GameCanvas.backBuffer, startX, startY, 98);
            }
            // The digits start after the label plus the width of ":", leaving a colon-wide gap
            // between them.
            GameCanvas.largeFont.drawString(GameCanvas.backBuffer, startX
                + (showLabel ? GameCanvas.largeFont.getTextWidth(98) : 0)
                + GameCanvas.largeFont.stringWidth(":"), startY, scoreStr);
        }
    }

    /**
     * Adds points and grants one life when score passes extraLifeScore, raising the threshold by
     * 50000. A single gain crossing two thresholds still gives one life; example: threshold 50000,
     * score 49990 plus 30 gives 50020, one life and a new threshold of 100000.
     */
    private void addScore(int points) {
        score += points;
        if (score > extraLifeScore) {
            lives++;
            redraw = true;
            extraLifeScore += 50000;
        }
    }

    /**
     * -1 marks a cell with no popup; drawPopups draws only positive values.
     */
    private void clearPopups() {
        for (int r = 0; r < gridHeight; r++) {
            for (int c = 0; c < gridWidth; c++) {
                popupValues[c][r] = -1;
            }
        }
    }

    /**
     * While popupTimer counts down from 5, draws each positive value centred over its cell, one
     * pixel higher per frame as popupTimer drops, and marks the cell dirty so the next frame
     * erases it. The string and its half width are rebuilt only when the value differs from the
     * one last drawn.
     */
    private void drawPopups() {
        String text = "";
        if (popupTimer > 0) {
            popupTimer--;
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            for (int col = 0; col < gridWidth; col++) {
                int px = originX + col * tileSize + (tileSize >> 1);
                int py = originY;
                for (int row = 0; row < gridHeight; row++) {
                    byte val = popupValues[col][row];
                    if (val > 0) {
                        if (val != lastPopup || text.length() == 0) {
                            lastPopup = val;
                            GameCanvas.largeFont.setNumber(val, popupDigits, 0);
                            text = "" + val;
                            popupHalfWidth = GameCanvas.largeFont.stringWidth(text) >> 1;
                        }
                        GameCanvas.largeFont.drawString(GameCanvas.backBuffer, px - popupHalfWidth, py + popupTimer, text);
                        dirty[col][row] = true;
                    }
                    py += tileSize;
                    // On the last frame each entry is reset to -1 right after being drawn.
                    if (popupTimer == 0) {
                        popupValues[col][row] = -1;
                    }
                }
            }
        }
    }

    /**
     * Draws character 91 at the bottom left in play states, and character 90 at the bottom right
     * when power is charged or active, except on level 0 of round 0.
     */
    private void drawStatus() {
        GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int textY = GameCanvas.screenHeight - GameCanvas.largeFont.height;
        if (state >= 0) {
            GameCanvas.largeFont.drawChar(GameCanvas.backBuffer, 7, textY, 91);
            if ((bonusActive || powerMode) && (levelIndex != 0 || round != 0)) {
                int rightX = GameCanvas.screenWidth - 7 - GameCanvas.largeFont.getTextWidth(90);
                GameCanvas.largeFont.drawChar(GameCanvas.backBuffer, rightX, textY, 90);
            }
        }
    }

    /**
     * Draws one frame of a swap: it repairs the old cursor area, repaints both cells' floors by
     * layer type, draws the two colours sliding toward each other's cells, and draws the cursor on
     * the piece moving out of the cursor's cell.
     */
    private void drawSwap() {
        redrawCursorArea();
        prevCol = cursorCol;
        prevRow = cursorRow;
        int baseX = swapCol * tileSize + originX;
        int baseY = swapRow * tileSize + originY;
        if ((cells[swapCol][swapRow] & 7) == 0) {
            GameCanvas.setClipRect(baseX, baseY, tileSize, tileSize);
            GameCanvas.drawImage(GameFlow.emptyImage, baseX, baseY);
        } else if ((cells[swapCol][swapRow] & 7) == 1 || (cells[swapCol][swapRow] & 7) == 3 || (cells[swapCol][swapRow] & 7) == 5) {
            GameCanvas.setClipRect(baseX, baseY, tileSize, tileSize);
            GameCanvas.drawImage(GameFlow.blockImage, baseX - spanTable[swapCol * swapRow] * tileSize, baseY);
        } else if ((cells[swapCol][swapRow] & 7) == 2 || (cells[swapCol][swapRow] & 7) == 4 || (cells[swapCol][swapRow] & 7) == 6) {
            GameCanvas.setClipRect(baseX, baseY, tileSize, tileSize);
            GameCanvas.drawImage(GameFlow.waterImage, baseX, baseY);
        }
        if (swapHorizontal) {
            if ((cells[swapCol + 1][swapRow] & 7) == 0) {
                GameCanvas.setClipRect(baseX + tileSize, baseY, tileSize, tileSize);
                GameCanvas.drawImage(GameFlow.emptyImage, baseX + tileSize, baseY);
            } else if ((cells[swapCol + 1][swapRow] & 7) == 1 || (cells[swapCol + 1][swapRow] & 7) == 3 || (cells[swapCol + 1][swapRow] & 7) == 5) {
                GameCanvas.setClipRect(baseX + tileSize, baseY, tileSize, tileSize);
                GameCanvas.drawImage(GameFlow.blockImage, baseX + tileSize - spanTable[(swapCol + 1) * swapRow] * tileSize, baseY);
            } else if ((cells[swapCol + 1][swapRow] & 7) == 2 || (cells[swapCol + 1][swapRow] & 7) == 4 || (cells[swapCol + 1][swapRow] & 7) == 6) {
                GameCanvas.setClipRect(baseX + tileSize, baseY, tileSize, tileSize);
                GameCanvas.drawImage(GameFlow.waterImage, baseX + tileSize, baseY);
            }
        } else {
            if ((cells[swapCol][swapRow + 1] & 7) == 0) {
                GameCanvas.setClipRect(baseX, baseY + tileSize, tileSize, tileSize);
                GameCanvas.drawImage(GameFlow.emptyImage, baseX, baseY + tileSize);
            } else if ((cells[swapCol][swapRow + 1] & 7) == 1 || (cells[swapCol][swapRow + 1] & 7) == 3 || (cells[swapCol][swapRow + 1] & 7) == 5) {
                GameCanvas.setClipRect(baseX, baseY + tileSize, tileSize, tileSize);
                GameCanvas.drawImage(GameFlow.blockImage, baseX - spanTable[swapCol * (swapRow + 1)] * tileSize, baseY + tileSize);
            } else if ((cells[swapCol][swapRow + 1] & 7) == 2 || (cells[swapCol][swapRow + 1] & 7) == 4 || (cells[swapCol][swapRow + 1] & 7) == 6) {
                GameCanvas.setClipRect(baseX, baseY + tileSize, tileSize, tileSize);
                GameCanvas.drawImage(GameFlow.waterImage, baseX, baseY + tileSize);
            }
        }
        // Example: with 16-pixel tiles and swapFrames 1, each piece has moved 4 pixels from its
        // start.
        int slide = (tileSize * swapFrames) / 4;
        int slideX1;
        int slideX2;
        int slideY1;
        int slideY2;
        if (swapHorizontal) {
            slideX2 = baseX + slide;
            slideX1 = baseX + tileSize - slide;
            slideY2 = baseY;
            slideY1 = baseY;
            dirty[swapCol + 1][swapRow] = true;
        } else {
            slideX1 = baseX;
            slideX2 = baseX;
            slideY1 = baseY + slide;
            slideY2 = baseY + tileSize - slide;
            dirty[swapCol][swapRow + 1] = true;
        }
        dirty[swapCol][swapRow] = true;
        GameCanvas.setClipRect(slideX1, slideY2, tileSize, tileSize);
        GameCanvas.drawImage(GameFlow.segmentImage, slideX1 - tileSize * (colorFirst - 1), slideY2);
        GameCanvas.setClipRect(slideX2, slideY1, tileSize, tileSize);
        GameCanvas.drawImage(GameFlow.segmentImage, slideX2 - tileSize * (colorNext - 1), slideY1);
        if (cursorCol == swapCol && cursorRow == swapRow) {
            drawCursorAt(slideX2 + halfTile, slideY1 + halfTile);
            return;
        }
        drawCursorAt(slideX1 + halfTile, slideY2 + halfTile);
    }

    /**
     * Draws a gauge: erases its area, fills a black 9-by-11 well at (x + 11, y + 4), fills fill
     * pixels (0..11) from its bottom in a colour taken from fade with a white top line, then draws
     * the frame image over it.
     */
    private void drawGauge(int x, int y, int fill) {
        int height = GameFlow.gaugeImage.getHeight();
        int width = GameFlow.gaugeImage.getWidth();
        GameCanvas.setClipRect(x, y + 4, width, height);
        drawBackground();
        GameCanvas.setClipRect(x, y, width, height);
        GameCanvas.backBuffer.setColor(0);
        GameCanvas.backBuffer.fillRect(x + 11, y + 4, 9, 11);
        if (fade >= 255) {
            fadeLow = false;
        }
        // Below 255 red stays full and green follows fade, from red toward yellow; otherwise red
        // falls and blue rises as fade grows, so fade 255 gives (255, 192, 0) and fade 510 gives
        // (0, 128, 255).
        if (fadeLow) {
            GameCanvas.backBuffer.setColor(255, fade, 0);
        } else {
            GameCanvas.backBuffer.setColor(510 - fade, 192 + ((255 - fade) >> 2), fade - 255);
        }
        GameCanvas.backBuffer.fillRect(x + 11, y + 4 + 11 - fill, 9, fill);
        GameCanvas.backBuffer.setColor(0xffffff);
        GameCanvas.backBuffer.drawLine(x + 11, y + 4 + 11 - fill, x + 11 + 9, y + 4 + 11 - fill);
        GameCanvas.drawImage(GameFlow.gaugeImage, x, y);
    }

    /**
     * Shows the tip stored in messageId as a panel titled by text 141, with the title button below
     * it.
     */
    private static void drawMessage() {
        drawMessage(141, messageId);
        GameMenu.drawTitleButton();
    }

    /**
     * Draws the bottom-left HUD band: the bonus icon sliding along a track by bonusMeter out of
     * 60, the counter showing 3 * chain, and the time gauge. The icon frame comes from the
     * animMode machine; the frame drawn is the one from the previous call, since animX is taken
     * before the switch advances it.
     */
    private void drawHud() {
        if (state == -3 && phase == 1) {
            return;
        }
        if (state == -2 && !infoShown) {
            return;
        }
        int iconSize = GameFlow.barImage.getWidth() / 21;
        int barH = GameFlow.barImage.getHeight();
        int trackW = 86 - iconSize - 3;
        // Example: a 10-pixel icon gives trackW 73, so bonusMeter 30 puts the icon at 3 + 30 * 73
        // / 60 = 3 + 36 = 39.
        int filledW = bonusMeter < 60 ? bonusMeter * trackW / 60 : trackW;
        int animX = iconSize * animFrame;
        // Mode 0 steps frames 1..7 then enters 4, 4 loops the eight-entry frame list, 3 climbs
        // from 8 to 13 and hands over to 1, 1 loops 13..20, and 2 counts down to 8 and returns to
        // 0. updateBonus starts mode 3, advanceBonus starts mode 2 and a cleared line returns mode
        // 4 to 0.
        switch (animMode) {
            case 0:
                if (animFrame == 7) {
                    animFrame = 0;
                    animMode = 4;
                } else {
                    animFrame++;
                }
                break;
            case 1:
                if (animFrame == 20) {
                    animFrame = 13;
                } else {
                    animFrame++;
                }
                break;
            case 2:
                if (animFrame > 8) {
                    animFrame--;
                } else {
                    animFrame = 0;
                    animMode = 0;
                }
                break;
            case 3:
                if (animFrame < 13) {
                    animFrame++;
                } else {
                    animFrame = 13;
                    animMode = 1;
                }
                break;
            case 4: {
                int[] sparksFrames = {5, 5, 6, 6, 7, 7, 6, 6};
                if (animIndex < sparksFrames.length - 1) {
                    animIndex++;
                } else {
                    animIndex = 0;
                }
                animFrame = sparksFrames[animIndex];
                break;
            }
            default:
                break;
        }
        int counterW = GameFlow.counterImage.getWidth();
        String chainStr = String.valueOf(3 * chain);
        int counterX = 86 + ((counterW - GameCanvas.largeFont.stringWidth(chainStr)) >> 1);
        // Relaxed mode shows a full gauge; otherwise 11 * timeLeft / timeLimit, so half the time
        // left gives 5.
        int gaugeFill = GameMenu.relaxedMode ? 11 : 11 * timeLeft / timeLimit;
        GameCanvas.setClipRect(0, 170, 86 + counterW, 26);
        drawBackground();
        GameCanvas.setClipRect(86, 170, counterW, 24);
        GameCanvas.drawImage(GameFlow.counterImage, 86, 194 - GameFlow.counterImage.getHeight());
        GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.largeFont.setNumber(3 * chain, chainDigits, 0);
        GameCanvas.largeFont.drawString(GameCanvas.backBuffer, counterX, 180, chainStr);
        drawGauge(3, 170, gaugeFill);
        GameCanvas.setClipRect(3 + filledW, 174, iconSize, barH);
        GameCanvas.backBuffer.drawImage(GameFlow.barImage, 3 + filledW - animX, 174, 20);
    }

    /**
     * Outlines the two cells found by findHint with one green rectangle, vertical when their rows
     * differ, and marks them dirty so the outline disappears when drawing stops. It draws while
     * hintTimer is 0 down to -8; at -9 it restarts the 120-step wait instead.
     */
    private void drawHint() {
        if (hintTimer <= -9) {
            hintTimer = 120;
            return;
        }
        boolean horizontal = false;
        int hx = originX + hintCol1 * tileSize;
        int hy = originY + hintRow1 * tileSize;
        if (hintRow1 < hintRow2) {
            hy = originY + hintRow1 * tileSize;
        } else if (hintRow1 > hintRow2) {
            hy = originY + hintRow2 * tileSize;
        } else if (hintCol1 < hintCol2) {
            horizontal = true;
            hx = originX + hintCol1 * tileSize;
        } else {
            horizontal = true;
            hx = originX + hintCol2 * tileSize;
        }
        GameCanvas.backBuffer.setColor(0xff00);
        GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (horizontal) {
            GameCanvas.backBuffer.drawRect(hx, hy, 2 * tileSize - 1, tileSize - 1);
        } else {
            GameCanvas.backBuffer.drawRect(hx, hy, tileSize - 1, 2 * tileSize - 1);
        }
        dirty[hintCol1][hintRow1] = true;
        dirty[hintCol2][hintRow2] = true;
    }

    /**
     * Draws half of the cursor image near (px, py), in play states only. The clip is half the
     * image wide and starts a quarter tile left of px; normally the image starts at px so its left
     * part shows, while in power mode the image shifts so its right half fills the clip.
     */
    private void drawCursorAt(int px, int py) {
        if (state >= 0) {
            int d = tileSize >> 2;
            GameCanvas.setClipRect(px - d, py, GameFlow.cursorImage.getWidth() >> 1,
                                   GameFlow.cursorImage.getHeight());
            GameCanvas.drawImage(GameFlow.cursorImage, px -
                                 (powerMode ? (GameFlow.cursorImage.getWidth() >> 1) + d : 0), py);
        }
    }

    /**
     * Keeps the old position for redrawCursorArea and flags render to repair it.
     */
    private void moveCursor(int col, int row) {
        cursorMoved = true;
        prevRow = cursorRow;
        prevCol = cursorCol;
        cursorRow = row;
        cursorCol = col;
    }

    /**
     * Sets a cell's colour, sets bit 8 and marks it dirty; swaps, gravity, refills and power
     * removal all write pieces through it.
     */
    private void markCell(int col, int row, int value) {
        dirty[col][row] = true;
        colors[col][row] = (byte) value;
        cells[col][row] |= 8;
    }

    /**
     * Costs a life, plays sound 7 and counts a coin. With no lives left it resets and saves the
     * stored game and flags game over; otherwise it stores progress without a board. Either way
     * state -4 shows the result.
     */
    private void endLife() {
        lives--;
        GameCanvas.sound.play(7);
        coins++;
        GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (lives <= 0) {
            GameCanvas.restartRequested = true;
            GameStore.resetGame(false);
            GameStore.saveGameData();
            gameOver = true;
        } else {
            saveLevelResult();
        }
        setState(-4);
    }

    /**
     * Records the cleared level in GameStore, advances levelIndex and computes the time bonus as
     * timeLeft / 14 * 10, so timeLeft 700 gives 500. Finishing level index 31 advances the round;
     * completing the third round marks the game won and keeps round at 2.
     */
    private void finishLevel() {
        GameStore.recordScore(round, levelIndex + 1);
        levelIndex++;
        coins = 0;
        timeBonus = timeLeft / 14 * 10;
        remainingBonus = timeBonus;
        if (timeBonus < 0) {
            timeBonus = 0;
        }
        // The flat 500 goes into score here, so score differs from lastScore and the result screen
        // later adds timeBonus once.
        addScore(500);
        if (levelIndex == 32) {
            round++;
            if (round == 3) {
                GameCanvas.restartRequested = true;
                gameWon = true;
                round = 2;
            } else {
                GameStore.recordScore(round, 0);
                gameWon = false;
            }
        }
        // the level bonus is stored with the saved score but only shown as it counts up
        try {
            score += timeBonus;
            saveLevelResult();
        } finally {
            score -= timeBonus;
        }
        setState(-3);
    }

    /**
     * Drives the bonus meter once per running play update. After idleLimit updates without a
     * cleared layer (addBonus and advanceBonus zero idleCount) draining starts, switching the icon
     * to mode 3 when there is something to drain, and advanceBonus is called each update until it
     * returns false.
     */
    private void updateBonus() {
        if (!draining) {
            if (idleCount < idleLimit) {
                idleCount++;
                return;
            }
            if (bonusMeter > 0) {
                bonusWarned = false;
                animMode = 3;
                animFrame = 8;
            }
            draining = advanceBonus();
            return;
        }
        draining = advanceBonus();
    }

    /**
     * Reports the level cleared when no playable cell has layer bits left; pieces on the board do
     * not count. A cheat skip counts as cleared once.
     */
    private boolean boardEmpty() {
        if (skipRequested) {
            skipRequested = false;
            return true;
        }
        for (int r = 0; r < gridHeight; r++) {
            for (int c = 0; c < gridWidth; c++) {
                if ((cells[c][r] & 7) != 0 && (cells[c][r] & 0x10) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Cursor movement and selection while the board is busy, as in case 0 of updateState, then
     * clears all keys so a second call in the same update, as applyGravity makes, and the
     * selected-piece handling later in updateState do not act on the same press.
     */
    private void moveSelector() {
        int newCol = cursorCol;
        int newRow = cursorRow;
        if (KeyInput.hasKey(1) != 0) {
            newRow--;
            if (newRow < 0) {
                newRow = gridHeight - 1;
            }
        } else if (KeyInput.hasKey(2) != 0) {
            newRow++;
            if (newRow >= gridHeight) {
                newRow = 0;
            }
        } else if (KeyInput.hasKey(4) != 0) {
            newCol--;
            if (newCol < 0) {
                newCol = gridWidth - 1;
            }
        } else if (KeyInput.hasKey(8) != 0) {
            newCol++;
            if (newCol >= gridWidth) {
                newCol = 0;
            }
        }
        if (newCol != cursorCol || newRow != cursorRow) {
            moveCursor(newCol, newRow);
        }
        if (KeyInput.hasKey(16) != 0 && fallState[cursorCol][cursorRow] == 0) {
            if (cursorCol >= 0 && cursorCol < 10 && (cells[cursorCol][cursorRow] & 0x10) != 0 && (cells[cursorCol][cursorRow] & 8) != 0 && (cells[cursorCol][cursorRow] & 7) < 3 && colors[cursorCol][cursorRow] != 0 && (cells[cursorCol][cursorRow] & 8) != 0) {
                selecting = true;
                timerPaused = false;
            }
        }
        KeyInput.clearKeys();
    }

    /**
     * Switches a charged bar into active power mode with the charge spent, and active power mode
     * back into a full charged bar. Blocked on level 0 of round 0, while dropping, outside play
     * states and while a piece is selected. The cursor is flagged so its half-image switches.
     */
    private void togglePowerMode() {
        if ((levelIndex == 0 && round == 0) || state == 2 || (state < 0) || dropActive || selecting) {
            return;
        }
        if (bonusActive) {
            powerCharge = 0;
            powerMode = true;
            bonusActive = false;
            cursorMoved = true;
            moveCursor(cursorCol, cursorRow);
        } else if (powerMode) {
            bonusActive = true;
            powerMode = false;
            powerCharge = 30;
            cursorMoved = true;
            moveCursor(cursorCol, cursorRow);
        }
    }

    /**
     * Grows a centred rectangle by 8 pixels in width and height per call and paints background
     * inside it; once it covers the screen the size resets and false is returned, which moves
     * drawLevelResult to phase 2.
     */
    private boolean animateIntro() {
        GameCanvas.setClipRect((GameCanvas.screenWidth >> 1) - (loadW >> 1), (GameCanvas.screenHeight >> 1) - (loadH >> 1), loadW, loadH);
        drawBackground();
        if (loadW >= GameCanvas.screenWidth && loadH >= GameCanvas.screenHeight) {
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            loadH = 0;
            loadW = 0;
            return false;
        }
        loadW += 8;
        loadH += 8;
        return true;
    }

    /**
     * One gravity step, scanning rows bottom-up and columns right to left, so every piece moves at
     * most one row per step. An empty playable cell takes the piece straight above it, or if none
     * can come from above, a piece from the right or left of the cell above. A second pass gives
     * empty 0x20 cells a random colour. fallState records each arrival for drawColumn. Returns
     * whether anything changed.
     */
    private boolean applyGravity() {
        boolean moved = false;
        if (!selecting) {
            moveSelector();
        }
        for (int r = gridHeight - 1; r >= 0; r--) {
            for (int c = gridWidth - 1; c >= 0; c--) {
                fallState[c][r] = 0;
                // The target is an empty playable cell one row down; at the bottom row r + 1 reads
                // the spare eleventh row, which loadLevel leaves zero.
                if (colors[c][r + 1] == 0 && (cells[c][r + 1] & 0x10) != 0) {
                    if (c >= 0 && c < 10 && (cells[c][r] & 0x10) != 0 && (cells[c][r] & 8) != 0
                            && (cells[c][r] & 7) < 3 && (colors[c][r] != 0 || (cells[c][r] & 0x20) != 0)) {
                        moved = true;
                        markCell(c, r + 1, colors[c][r]);
                        markCell(c, r, 0);
                        fallState[c][r + 1] = 3;
                    } else if (c < 0 || c >= 10 || (cells[c][r] & 0x10) == 0 || (cells[c][r] & 8) == 0
                            || (cells[c][r] & 7) >= 3 || colors[c][r] != 0
                            || (r <= 0 || colors[c][r - 1] == 0 || c < 0 || c >= 10
                                    || (cells[c][r - 1] & 0x10) == 0 || (cells[c][r - 1] & 8) == 0
                                    || (cells[c][r - 1] & 7) >= 3)
                            && (c >= gridWidth - 1 || colors[c + 1][r - 1] == 0 || c + 1 < 0 || c + 1 >= 10
                                    || (cells[c + 1][r - 1] & 0x10) == 0 || (cells[c + 1][r - 1] & 8) == 0
                                    || (cells[c + 1][r - 1] & 7) >= 3)
                            && (c <= 0 || colors[c - 1][r - 1] == 0 || c - 1 < 0 || c - 1 >= 10
                                    || (cells[c - 1][r - 1] & 0x10) == 0 || (cells[c - 1][r - 1] & 8) == 0
                                    || (cells[c - 1][r - 1] & 7) >= 3)) {
                        // nothing falls straight in, so slide a piece in diagonally from a neighbour
                        if (c + 1 >= 0 && c + 1 <= gridWidth - 1 && c + 1 >= 0 && c + 1 < 10
                                && (cells[c + 1][r] & 0x10) != 0 && (cells[c + 1][r] & 8) != 0
                                && (cells[c + 1][r] & 7) < 3 && colors[c + 1][r] != 0) {
                            // This diagonal branch runs only when the cell above cannot supply a
                            // piece: it is not a piece-holding cell, or it is empty and none of
                            // the three cells above it holds a piece. A piece in the right column
                            // could not drop in its own column, since that column was scanned
                            // first in this row and would already have moved it.
                            moved = true;
                            markCell(c, r + 1, colors[c + 1][r]);
                            markCell(c + 1, r, 0);
                            fallState[c][r + 1] = 1;
                        } else if (c - 1 >= 0 && c - 1 <= gridWidth - 1 && c - 1 >= 0 && c - 1 < 10
                                && (cells[c - 1][r] & 0x10) != 0 && (cells[c - 1][r] & 8) != 0
                                && (cells[c - 1][r] & 7) < 3 && colors[c - 1][r] != 0
                                && (colors[c - 1][r + 1] != 0 || c - 1 < 0 || c - 1 >= 10
                                        || (cells[c - 1][r + 1] & 0x10) == 0 || (cells[c - 1][r + 1] & 8) == 0
                                        || (cells[c - 1][r + 1] & 7) >= 3 || c - 1 < 0 || c - 1 >= 10
                                        || (cells[c - 1][r] & 0x10) == 0 || (cells[c - 1][r] & 8) == 0
                                        || (cells[c - 1][r] & 7) >= 3)) {
                            // The left column is scanned later, so its piece is taken only if it
                            // cannot fall straight down: the cell below it is filled or is not a
                            // piece-holding cell.
                            moved = true;
                            markCell(c, r + 1, colors[c - 1][r]);
                            markCell(c - 1, r, 0);
                            fallState[c][r + 1] = 2;
                        }
                    }
                }
            }
        }
        // Runs after all moves, so empty 0x20 cells are refilled where pieces have already shifted
        // down, and fallState 3 makes the new piece slide in from above.
        for (int r = gridHeight - 1; r >= 0; r--) {
            for (int c = gridWidth - 1; c >= 0; c--) {
                if (c >= 0 && c < 10 && (cells[c][r] & 0x10) != 0 && (cells[c][r] & 8) != 0 && (cells[c][r] & 7) < 3 && colors[c][r] == 0 && (cells[c][r] & 0x20) != 0) {
                    markCell(c, r, randomColor());
                    moved = true;
                    fallState[c][r + 1] = 3;
                    fallState[c][r] = 3;
                }
            }
        }
        return moved;
    }

    /**
     * Chooses colorCount different colours from 1..9 by retrying random picks until an unused one
     * comes up.
     */
    private final void fillColorPool() {
        boolean[] used = new boolean[11];
        for (int i = 1; i <= 10; i++) {
            used[i] = false;
        }
        colorPool = new byte[colorCount];
        for (int i = 0; i < colorCount; i++) {
            byte c;
            while (used[(c = (byte) ((GameCanvas.random.nextInt() >>> 16) % 9 + 1))]) {
            }
            colorPool[i] = c;
            used[c] = true;
        }
    }

    /**
     * Rebuilds colorPool from a restored board: scanning from the bottom row, the first colorCount
     * different colours in cells with bit 8 are kept, in the order found.
     */
    private final void buildColorPool() {
        boolean[] used = new boolean[11];
        for (int i = 1; i <= 10; i++) {
            used[i] = false;
        }
        int count = 0;
        colorPool = new byte[colorCount];
        for (int r = gridHeight - 1; r >= 0; r--) {
            for (int c = 0; c < gridWidth; c++) {
                byte color;
                if ((cells[c][r] & 8) != 0 && !used[color = colors[c][r]]) {
                    if (count >= colorPool.length) {
                        return;
                    }
                    colorPool[count] = color;
                    used[color] = true;
                    count++;
                }
            }
        }
    }

    /**
     * Returns colour 10 with probability bonusChance / 128 once specialCount exceeds 10, so
     * bonusChance 16 gives one chance in eight; otherwise a uniform pick from colorPool. Both
     * unsigned shifts keep the random value non-negative, so the modulus yields 0..colorCount - 1.
     */
    private final byte randomColor() {
        if (specialCount > 10 && (GameCanvas.random.nextInt() >>> 25) < bonusChance) {
            return 10;
        }
        byte c = (byte) ((GameCanvas.random.nextInt() >>> 16) % colorCount);
        return colorPool[c];
    }

    /**
     * Tries to swap the selected piece with a neighbour. An empty or non-swappable target ends the
     * selection through state 2. Otherwise the colours are exchanged at once, the top-left cell of
     * the pair and its orientation are stored for drawSwap, and hasLine on both cells chooses
     * state 6, keeping the swap, or state 7, which animates it back.
     */
    private void trySwap(int col, int row, int targetCol, int targetRow) {
        if (colors[targetCol][targetRow] == 0) {
            dirty[col][row] = true;
            setState(2);
            return;
        }
        if (targetCol >= 0 && targetCol < 10 && (cells[targetCol][targetRow] & 0x10) != 0 && (cells[targetCol][targetRow] & 8) != 0 && (cells[targetCol][targetRow] & 7) < 3 && fallState[targetCol][targetRow] == 0) {
            byte held = colors[col][row];
            markCell(col, row, colors[targetCol][targetRow]);
            markCell(targetCol, targetRow, held);
            swapCol = col < targetCol ? col : targetCol;
            swapRow = row < targetRow ? row : targetRow;
            // colorFirst and colorNext are read after the exchange, so they hold the colours of
            // the swapped board.
            colorFirst = colors[swapCol][swapRow];
            if (row == targetRow) {
                colorNext = colors[swapCol + 1][swapRow];
                swapHorizontal = true;
            } else {
                colorNext = colors[swapCol][swapRow + 1];
                swapHorizontal = false;
            }
            selecting = false;
            if (!hasLine(col, row) && !hasLine(targetCol, targetRow)) {
                // no match: swap back and play the return animation
                byte restored = colors[col][row];
                markCell(col, row, colors[targetCol][targetRow]);
                markCell(targetCol, targetRow, restored);
                setState(7);
                return;
            }
            setState(6);
            return;
        }
        dirty[col][row] = true;
        setState(2);
    }

    /**
     * Moves the cursor to the other cell of the swapped pair so it stays on the piece it selected;
     * in power mode the cursor stays where it is.
     */
    private void advanceSwap() {
        if (!powerMode) {
            if (swapHorizontal) {
                if (cursorCol == swapCol) {
                    moveCursor(cursorCol + 1, cursorRow);
                } else {
                    moveCursor(cursorCol - 1, cursorRow);
                }
            } else if (cursorRow == swapRow) {
                moveCursor(cursorCol, cursorRow + 1);
            } else {
                moveCursor(cursorCol, cursorRow - 1);
            }
        }
    }

    /**
     * Repairs what the cursor drawn at the previous position may have covered: that cell's column
     * and the next, plus one more in power mode since that cursor half reaches further right, each
     * over the previous row and the one below. At the bottom row or right edge the area past the
     * board is erased and the HUD, power bar and score redrawn over it.
     */
    private void redrawCursorArea() {
        if (prevRow == gridHeight - 1) {
            GameCanvas.setClipRect(originX + prevCol * tileSize, originY
                    + (prevRow + 1) * tileSize, tileSize * 2, tileSize * 2);
            drawBackground();
            drawHud();
            drawPowerBar();
            drawScore();
        }
        if (prevCol == gridWidth - 1) {
            GameCanvas.setClipRect(originX + (prevCol + 1) * tileSize, originY
                    + prevRow * tileSize, tileSize + originX, tileSize * 2);
            drawBackground();
            drawHud();
            drawPowerBar();
            drawScore();
        } else {
            if (prevCol == gridWidth - 2 && powerMode) {
                GameCanvas.setClipRect(originX + (prevCol + 2) * tileSize, originY
                        + prevRow * tileSize, tileSize + originX, tileSize * 2);
                drawBackground();
                drawHud();
                drawPowerBar();
                drawScore();
            }
            drawColumn(prevCol + 1, prevRow, prevRow >= gridHeight - 1 ? gridHeight - 1 : prevRow + 1);
            if (powerMode && prevCol != gridWidth - 2) {
                drawColumn(prevCol + 2, prevRow, prevRow >= gridHeight - 1 ? gridHeight - 1 : prevRow + 1);
            }
        }
        drawColumn(prevCol, prevRow, prevRow >= gridHeight - 1 ? gridHeight - 1 : prevRow + 1);
    }

    /**
     * Repaints, per column, the span from one row above its first dirty cell down to its last
     * dirty cell, rows in between included, so the row above covers pieces drawn sliding down from
     * it. With redraw set, every column is repainted whole.
     */
    private void redrawDirty() {
        if (redraw) {
            for (int col = 0; col < gridWidth; col++) {
                drawColumn(col, 0, gridHeight - 1);
            }
            return;
        }
        for (int c = 0; c < gridWidth; c++) {
            boolean found = false;
            int start = 0;
            for (int r = 0; r < gridHeight; r++) {
                if (dirty[c][r]) {
                    found = true;
                    // Example: dirty rows 3 and 7 repaint rows 2 through 7; a dirty row 0 starts
                    // at 0.
                    start = r == 0 ? r : r - 1;
                    break;
                }
            }
            if (!found) {
                continue;
            }
            int end = start;
            for (int r = start; r < gridHeight; r++) {
                if (dirty[c][r]) {
                    end = r;
                }
            }
            drawColumn(c, start, end);
        }
    }

    /**
     * Draws the result screen: first the growing intro, then the number of the level just cleared
     * (levelIndex was already advanced, so it equals the 1-based number), the gauge emptying as
     * the bonus counts, the bonus so far as 500 + timeBonus - remainingBonus, the total, the gain
     * and lives. The title button appears once the count-up is finished.
     */
    private void drawLevelResult() {
        cursorMoved = false;
        if (phase == 1) {
            phase = animateIntro() ? 1 : 2;
            return;
        }
        GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawBackground();
        GameCanvas.smallFont.drawText(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, 29, 10);
        int x = (GameCanvas.screenWidth >> 1)
                - (GameCanvas.smallFont.stringWidth(BitmapFont.getText(82) + " " + levelIndex) >> 1);
        GameCanvas.smallFont.drawString(GameCanvas.backBuffer, x, 4, BitmapFont.getText(82) + " " + levelIndex);
        int barFull = timeBonus > 0 ? 11 * remainingBonus / timeBonus : 0;
        drawGauge((GameCanvas.screenWidth - GameFlow.gaugeImage.getWidth()) >> 1,
                123 - GameFlow.gaugeImage.getHeight() - 15, barFull);
        GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.largeFont.setNumber(500 + timeBonus - remainingBonus, numberBuffer, 0);
        String bonusStr = "" + (500 + timeBonus - remainingBonus);
        GameCanvas.largeFont.drawChar(GameCanvas.backBuffer, 5, 123, 162);
        GameCanvas.smallFont.drawString(GameCanvas.backBuffer, 100, 123, bonusStr);
        GameCanvas.largeFont.setNumber(lastScore, numberBuffer, 0);
        String total = "" + lastScore;
        GameCanvas.largeFont.drawChar(GameCanvas.backBuffer, 5, 123 + (GameCanvas.smallFont.height - 4), 98);
        GameCanvas.smallFont.drawString(GameCanvas.backBuffer, 100, 123 + (GameCanvas.smallFont.height - 4), total);
        GameCanvas.largeFont.setNumber(scoreGain, numberBuffer, 0);
        String gain = "" + scoreGain;
        GameCanvas.largeFont.drawChar(GameCanvas.backBuffer, 5, 123 + (GameCanvas.smallFont.height - 4) * 2, 163);
        GameCanvas.smallFont.drawString(GameCanvas.backBuffer, 100, 123 + (GameCanvas.smallFont.height - 4) * 2, gain);
        GameCanvas.largeFont.setNumber(lives, numberBuffer, 0);
        String livesStr = "" + lives;
        GameCanvas.largeFont.drawChar(GameCanvas.backBuffer, 5, 123 + (GameCanvas.smallFont.height - 4) * 3, 96);
        GameCanvas.smallFont.drawString(GameCanvas.backBuffer, 100, 123 + (GameCanvas.smallFont.height - 4) * 3, livesStr);
        if (barFull <= 0) {
            GameMenu.drawTitleButton();
        }
    }

    /**
     * Repaints rows startRow..endRow of column c. Each cell gets its floor by layer and flags,
     * then its piece: still, sliding in from above (fallState 3) or diagonally (2 from the left, 1
     * from the right), or during state 5 a burst where a piece was just removed. Marks and
     * highlights for layered cells go on top, and cells still animating are marked dirty again. In
     * the plain pause menu nothing is drawn.
     */
    private void drawColumn(int c, int startRow, int endRow) {
        int px = originX + c * tileSize;
        int py = originY + startRow * tileSize;
        // Drop slide offset: 16-pixel tiles at dropFrames 1 give 4 pixels.
        int slide = tileSize * dropFrames / 4;
        int clipX = px;
        int clipY = py;
        int clipW = tileSize;
        int clipH = (endRow - startRow + 1) * tileSize;
        GameCanvas.setClipRect(clipX, clipY, clipW, clipH);
        // Moving x left by whole tiles picks a frame: frame swapFrames of the mark image and frame
        // clearFrames of the burst image.
        int swapMarkX = px - swapFrames * tileSize;
        int clearX = px - clearFrames * tileSize;
        try {
            if (state != -2 || infoShown || messageShown) {
                for (int r = startRow; r <= endRow; r++) {
                    dirty[c][r] = false;
                    // A cell with bit 0x10 clear but layer bits set shows a bomb image frame
                    // chosen by those bits, over freshly painted background.
                    if ((cells[c][r] & 0x10) == 0 && (cells[c][r] & 7) != 0) {
                        GameCanvas.setClipRect(px, py, tileSize, tileSize);
                        drawBackground();
                        GameCanvas.drawImage(GameFlow.bombImage, px - tileSize * ((7 & cells[c][r]) - 1), py);
                        GameCanvas.setClipRect(clipX, clipY, clipW, clipH);
                    } else if ((cells[c][r] & 7) == 0 && (cells[c][r] & 0x10) != 0) {
                        GameCanvas.setClipRect(px, py, tileSize, tileSize);
                        GameCanvas.drawImage(GameFlow.emptyImage, px, py);
                    } else if ((cells[c][r] & 7) == 1 || (cells[c][r] & 7) == 3 || (cells[c][r] & 7) == 5) {
                        GameCanvas.setClipRect(px, py, tileSize, tileSize);
                        GameCanvas.drawImage(GameFlow.blockImage, px - spanTable[c * r] * tileSize, py);
                    } else if ((cells[c][r] & 7) == 2 || (cells[c][r] & 7) == 4 || (cells[c][r] & 7) == 6) {
                        GameCanvas.setClipRect(px, py, tileSize, tileSize);
                        GameCanvas.drawImage(GameFlow.waterImage, px, py);
                    }
                    if (cells[c][r] == 0) {
                        GameCanvas.setClipRect(px, py, tileSize, tileSize);
                        drawBackground();
                        GameCanvas.setClipRect(clipX, clipY, clipW, clipH);
                    } else if (colors[c][r] == 0 && (cells[c][r] & 0x10) != 0) {
                        if (state == 5 && nextColors[c][r] != 0) {
                            drawPiece(c, r, clearX, py);
                        }
                    } else if (colors[c][r] != 0 && (state != -2 || messageShown)) {
                        // Repaints the strip above the board from this column to the right edge,
                        // erasing any piece drawn sliding in above the top row.
                        GameCanvas.setClipRect(px, 0, GameCanvas.screenWidth, originY);
                        drawBackground();
                        GameCanvas.setClipRect(clipX, clipY, clipW, clipH);
                        if (fallState[c][r] == 0) {
                            GameCanvas.setClipRect(px, py, clipW, clipH);
                            GameCanvas.drawImage(GameFlow.segmentImage, px - tileSize * (colors[c][r] - 1), py);
                        } else if (fallState[c][r] == 3) {
                            GameCanvas.setClipRect(px, py + slide - tileSize, clipW, clipH);
                            GameCanvas.drawImage(GameFlow.segmentImage, px - tileSize * (colors[c][r] - 1), py - tileSize + slide);
                            dirty[c][r] = true;
                        } else if (fallState[c][r] == 2) {
                            GameCanvas.setClipRect(px - tileSize, py, clipW, clipH);
                            GameCanvas.drawImage(GameFlow.segmentImage, px - tileSize - tileSize * (colors[c - 1][r] - 1), py);
                            GameCanvas.setClipRect(px + slide - tileSize, py + slide - tileSize, clipW, clipH);
                            GameCanvas.drawImage(GameFlow.segmentImage, px - tileSize * (colors[c][r] - 1) + slide - tileSize, py - tileSize + slide);
                            dirty[c][r] = true;
                            if (c > 0) {
                                if (r > 0) {
                                    dirty[c - 1][r - 1] = true;
                                }
                                fallState[c - 1][r] = 0;
                                dirty[c - 1][r] = true;
                            }
                        } else if (fallState[c][r] == 1) {
                            GameCanvas.setClipRect(px + tileSize, py, clipW, clipH);
                            GameCanvas.drawImage(GameFlow.segmentImage, px + tileSize - tileSize * (colors[c + 1][r] - 1), py);
                            GameCanvas.setClipRect(px - slide + tileSize, py + slide - tileSize, clipW, tileSize);
                            GameCanvas.drawImage(GameFlow.segmentImage, px - tileSize * (colors[c][r] - 1) - slide + tileSize, py - tileSize + slide);
                            dirty[c][r] = true;
                            if (c < gridWidth - 1) {
                                if (r > 0) {
                                    dirty[c + 1][r - 1] = true;
                                }
                                fallState[c + 1][r] = 0;
                                dirty[c + 1][r] = true;
                            }
                        }
                        // The piece that left this cell diagonally for the lower-left neighbour is
                        // drawn here too, so its part inside this column shows; the cells it
                        // passes are marked to repaint next frame.
                        if (c > 0 && fallState[c - 1][r + 1] == 1) {
                            GameCanvas.setClipRect(px - slide, py + slide, clipW, tileSize);
                            GameCanvas.drawImage(GameFlow.segmentImage, px - tileSize * (colors[c - 1][r + 1] - 1) - slide, py + slide);
                            dirty[c - 1][r] = true;
                            dirty[c][r] = true;
                            if (c < gridWidth - 1) {
                                dirty[c + 1][r] = true;
                            }
                        }
                        if (c > 0 && fallState[c - 1][r] == 1) {
                            GameCanvas.setClipRect(px - slide, py - tileSize + slide, clipW, tileSize);
                            GameCanvas.drawImage(GameFlow.segmentImage, px - tileSize * (colors[c - 1][r] - 1) - slide, py - tileSize + slide);
                            dirty[c - 1][r - 1] = true;
                            dirty[c][r - 1] = true;
                            dirty[c][r] = true;
                        }
                        GameCanvas.setClipRect(clipX, clipY, clipW, clipH);
                    }
                    if ((cells[c][r] & 0x40) != 0 && (cells[c][r] & 7) > 2 && (cells[c][r] & 0x10) != 0) {
                        GameCanvas.drawImage(GameFlow.markImage, px, py);
                        dirty[c][r] = true;
                    } else if ((cells[c][r] & 0x40) != 0) {
                        GameCanvas.drawImage(GameFlow.markImage, swapMarkX, py);
                        dirty[c][r] = true;
                    } else if ((cells[c][r] & 7) > 2 && (cells[c][r] & 0x10) != 0) {
                        GameCanvas.drawImage(GameFlow.markImage, px, py);
                        dirty[c][r] = true;
                    }
                    if ((cells[c][r] & 7) > 4 && (cells[c][r] & 0x10) != 0) {
                        GameCanvas.drawImage(GameFlow.highlightImage, px, py);
                        dirty[c][r] = true;
                    }
                    py += tileSize;
                }
            }
            return;
        } catch (Exception e) {
            // neighbour lookups at the board edge may fall outside the arrays
            return;
        }
    }

    /**
     * One drain step. Phase 1 removes two per call and at zero resets chain to 1 and moves to
     * phase 2; phase 2 refills one per call up to bonusPending, then clears both, returns false
     * and starts icon mode 2 unless mode 4 is looping. Example: bonusMeter 5 empties in three
     * calls, going 3, 1, then 0.
     */
    private boolean advanceBonus() {
        boolean more = true;
        if (drainPhase == 1) {
            bonusMeter -= 2;
            if (bonusMeter <= 0) {
                bonusMeter = 0;
                chain = 1;
                drainPhase = 2;
            }
        } else if (bonusMeter < bonusPending) {
            bonusMeter++;
        } else {
            drainPhase = 1;
            bonusPending = 0;
            bonusMeter = 0;
            more = false;
            if (animMode != 4) {
                animMode = 2;
                animFrame = 13;
            }
        }
        idleCount = 0;
        return more;
    }

    /**
     * Counts a cleared layer into bonusMeter, or into bonusPending while draining so the refill
     * phase shows it, and restarts the idle count.
     */
    private void addBonus() {
        idleCount = 0;
        if (draining) {
            bonusPending++;
            return;
        }
        bonusMeter++;
    }

    /**
     * Clears bit 0x40 on every cell once the clear animation ends.
     */
    private void clearMarks() {
        for (int r = 0; r < gridHeight; r++) {
            for (int c = 0; c < gridWidth; c++) {
                cells[c][r] &= ~0x40;
            }
        }
    }

    /**
     * Scores 3 * chain for a cleared layer, shows that value over the cell and raises specialCount
     * toward randomColor's threshold; chain 4 gives 12 points.
     */
    private void addPopup(int col, int row) {
        specialCount++;
        addScore(3 * chain);
        popupValues[col][row] = (byte) (3 * chain);
    }

    private void markBonus(int col, int row) {
        cells[col][row] |= 0x40;
    }

    private void markFlag(int col, int row) {
        cells[col][row] |= 0x100;
    }

    /**
     * Clears bit 0x80, lowering specialCount only if it was set.
     */
    private void unmarkBonus(int col, int row) {
        if ((cells[col][row] & 0x80) != 0) {
            specialCount--;
        }
        cells[col][row] &= ~0x80;
    }

    /**
     * Finds every cell in a line of three or more and builds the next board in nextColors, then
     * swaps the two buffers. Matched cells with layer below 3 lose their piece, scoring when a
     * layer drops; colour 10 on the first pass after a player move instead raises the cell's layer
     * and sets 0x100. Matched pieces on cells with layer 3 or more stay and lose two layers.
     * Returns whether anything matched and starts the popups.
     */
    private boolean resolveMatches() {
        int removed = 0;
        boolean cleared = false;
        boolean cracked = false;
        for (int r = 0; r < gridHeight; r++) {
            for (int c = 0; c < gridWidth; c++) {
                // Every cell is tested against the board as it was when the call began, since
                // results go to nextColors and colors is untouched until the swap.
                if (colors[c][r] == 0 || !hasLine(c, r)) {
                    nextColors[c][r] = colors[c][r];
                } else if (c >= 0 && c < 10 && (cells[c][r] & 0x10) != 0 && (cells[c][r] & 8) != 0 && (cells[c][r] & 7) < 3) {
                    nextColors[c][r] = 0;
                    popupValues[c][r] = 0;
                    // Each removed piece raises powerCharge up to 31; a match while it is above 30
                    // sets bonusActive, unless levelIndex is 0 with best score 0, and on level 1
                    // with best score 0 raises tip 135 once.
                    if (powerCharge <= 30) {
                        powerCharge++;
                    } else if (!bonusActive && (levelIndex != 0 || GameStore.getBestScore() != 0)) {
                        bonusActive = true;
                        if (!tip135Shown && levelIndex == 1 && GameStore.getBestScore() == 0) {
                            messageShown = true;
                            messageId = 135;
                            tip135Shown = true;
                        }
                    }
                    if (colors[c][r] == 10 && cascadeCount == 0) {
                        unmarkBonus(c, r);
                        if ((cells[c][r] & 7) != 2 && (cells[c][r] & 7) != 4 && (cells[c][r] & 7) != 6) {
                            cells[c][r] += ((cells[c][r] & 7) == 1 || (cells[c][r] & 7) == 3 || (cells[c][r] & 7) == 5) ? 1 : 2;
                        }
                        markFlag(c, r);
                    } else {
                        if (colors[c][r] == 10) {
                            addScore(100);
                            popupValues[c][r] = 100;
                        }
                        // Layer 0 cells lose their piece without scoring. Layer 1 or 2 cells drop
                        // one layer, score through addPopup except for colour 10, count as cleared
                        // for chain and bonus, and spawn a swimmer one time in four.
                        if ((cells[c][r] & 7) != 1 && (cells[c][r] & 7) != 3 && (cells[c][r] & 7) != 5
                                && (cells[c][r] & 7) != 2 && (cells[c][r] & 7) != 4 && (cells[c][r] & 7) != 6
                                || (cells[c][r] & 7) > 2 && (cells[c][r] & 0x10) != 0) {
                            if ((cells[c][r] & 7) != 0) {
                                cells[c][r]--;
                                if (colors[c][r] != 10) {
                                    addPopup(c, r);
                                }
                            }
                        } else {
                            if ((GameCanvas.random.nextInt() >>> 16) % 4 == 0) {
                                SwimmerPool.spawn(c * tileSize, r * tileSize);
                            }
                            cells[c][r]--;
                            if (colors[c][r] != 10) {
                                addPopup(c, r);
                            }
                            cleared = true;
                            addBonus();
                        }
                    }
                    removed++;
                    dirty[c][r] = true;
                } else {
                    nextColors[c][r] = colors[c][r];
                    // The piece stays; a playable cell with layer 3 or more drops two layers (5 to
                    // 3, 6 to 4), feeding the bonus meter and power charge, and bit 0x40 is set on
                    // the cell until clearMarks.
                    if ((cells[c][r] & 7) > 2 && (cells[c][r] & 0x10) != 0) {
                        addBonus();
                        cells[c][r] -= 2;
                        if (powerCharge <= 30) {
                            powerCharge++;
                        }
                        cracked = true;
                    }
                    markBonus(c, r);
                    dirty[c][r] = true;
                    removed++;
                }
            }
        }
        byte[][] tmp = nextColors;
        nextColors = colors;
        colors = tmp;
        if (cracked) {
            GameCanvas.sound.play(5);
        }
        // A cleared layer with no cracked cell in the same pass raises chain, which scales later
        // popup scores; sound 3 plays the first time the meter is at 59 or more, sound 2
        // otherwise.
        if (cleared && !cracked) {
            chain++;
            if (animMode == 4) {
                animMode = 0;
                animFrame = 0;
            }
            if (bonusMeter >= 59 && !bonusWarned) {
                GameCanvas.sound.play(3);
                bonusWarned = true;
            } else {
                GameCanvas.sound.play(2);
            }
        }
        if (removed == 0) {
            return false;
        }
        popupTimer = 5;
        return true;
    }

    /**
     * Counts same-coloured cells through the cell along its row, then along its column, the cell
     * itself counted once; three or more either way is a line. Example: row colours 2, 7, 7, 7, 3
     * tested at the middle 7 count two going left and one going right, so 3. Colour 0 matches
     * other empty cells too.
     */
    private boolean hasLine(int col, int row) {
        byte color = colors[col][row];
        int count = 0;
        for (int c = col; c >= 0 && colors[c][row] == color; c--) {
            count++;
        }
        for (int c = col + 1; c < gridWidth && colors[c][row] == color; c++) {
            count++;
        }
        if (count >= 3) {
            return true;
        }
        count = 0;
        for (int r = row; r >= 0 && colors[col][r] == color; r--) {
            count++;
        }
        for (int r = row + 1; r < gridHeight && colors[col][r] == color; r++) {
            count++;
        }
        if (count >= 3) {
            return true;
        }
        return false;
    }

    /**
     * Deals a colour to every playable cell with bit 8 or a layer of 3 or more, re-rolling any
     * pick that would make three with the two cells to its left or the two above, so the board
     * starts with no lines; other cells get 0. Every cell is marked dirty.
     */
    private void fillBoard() {
        for (int r = 0; r < gridHeight; r++) {
            for (int c = 0; c < gridWidth; c++) {
                dirty[c][r] = true;
                if ((cells[c][r] & 0x10) == 0) {
                    colors[c][r] = 0;
                } else if (c < 0 || (cells[c][r] & 7) >= 3 || (cells[c][r] & 0x10) == 0 || (cells[c][r] & 8) != 0) {
                    byte pick;
                    // pick a colour that does not complete a line of three
                    while (true) {
                        pick = randomColor();
                        if (c >= 2) {
                            int count = 0;
                            for (int cc = c - 1; cc >= 0 && colors[cc][r] == pick; cc--) {
                                count++;
                            }
                            // count is exactly 2 when both left neighbours already have this
                            // colour; three cannot occur, as earlier picks were re-rolled the same
                            // way.
                            if (count == 2) {
                                continue;
                            }
                        }
                        if (r < 2) {
                            break;
                        }
                        int count = 0;
                        for (int rr = r - 1; rr >= 0 && colors[c][rr] == pick; rr--) {
                            count++;
                        }
                        if (count != 2) {
                            break;
                        }
                    }
                    colors[c][r] = pick;
                } else {
                    colors[c][r] = 0;
                }
            }
        }
    }

    /**
     * Looks for a swap that would make a line, bottom row first. Each cell tries the eight
     * neighborOffsets records as stored and transposed; a record fits when its reach stays on the
     * board and matches when its first two cells are playable, layer below 3 and hold pieces, and
     * its last two share the first cell's colour. The first match becomes the hint pair. A pending
     * reshuffleSkip makes one call return false.
     */
    private boolean findHint() {
        if (reshuffleSkip) {
            reshuffleSkip = false;
            return false;
        }
        for (int r = gridHeight - 1; r >= 0; r--) {
            for (int c = 0; c < gridWidth; c++) {
                for (int s = 0; s < 8; s++) {
                    int o = s * 10;
                    // Bytes 0 and 1 bound the width and height reach; the transposed test swaps
                    // every column and row offset, checking the pattern mirrored across the
                    // diagonal.
                    if (c + neighborOffsets[o] < gridWidth && r + neighborOffsets[o + 1] < gridHeight) {
                        int c1 = c + neighborOffsets[o + 2];
                        int r1 = r + neighborOffsets[o + 3];
                        int c2 = c + neighborOffsets[o + 4];
                        int r2 = r + neighborOffsets[o + 5];
                        int c3 = c + neighborOffsets[o + 6];
                        int r3 = r + neighborOffsets[o + 7];
                        int c4 = c + neighborOffsets[o + 8];
                        int r4 = r + neighborOffsets[o + 9];
                        byte t = colors[c1][r1];
                        if (c1 >= 0 && (cells[c1][r1] & 7) < 3 && (cells[c1][r1] & 0x10) != 0 && colors[c1][r1] != 0
                                && colors[c2][r2] != 0 && c2 >= 0 && (cells[c2][r2] & 7) < 3 && (cells[c2][r2] & 0x10) != 0
                                && t == colors[c3][r3] && t == colors[c4][r4]) {
                            hintCol1 = c1;
                            hintRow1 = r1;
                            hintCol2 = c2;
                            hintRow2 = r2;
                            return true;
                        }
                    }
                    if (c + neighborOffsets[o + 1] < gridWidth && r + neighborOffsets[o] < gridHeight) {
                        int c1 = c + neighborOffsets[o + 3];
                        int r1 = r + neighborOffsets[o + 2];
                        int c2 = c + neighborOffsets[o + 5];
                        int r2 = r + neighborOffsets[o + 4];
                        int c3 = c + neighborOffsets[o + 7];
                        int r3 = r + neighborOffsets[o + 6];
                        int c4 = c + neighborOffsets[o + 9];
                        int r4 = r + neighborOffsets[o + 8];
                        byte t = colors[c1][r1];
                        if (c1 >= 0 && (cells[c1][r1] & 7) < 3 && (cells[c1][r1] & 0x10) != 0 && c2 >= 0
                                && (cells[c2][r2] & 7) < 3 && (cells[c2][r2] & 0x10) != 0 && colors[c1][r1] != 0
                                && colors[c2][r2] != 0 && t == colors[c3][r3] && t == colors[c4][r4]) {
                            hintCol1 = c1;
                            hintRow1 = r1;
                            hintCol2 = c2;
                            hintRow2 = r2;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Switches state and runs its entry work: every change resets the menu cursor, negative states
     * other than -2 force a full redraw, the screens record stateStart for their ten-frame key
     * delay, and play states reset their hint timer, cascade count or animation frame counter.
     */
    public void setState(int newState) {
        GameMenu.cursor = 0;
        state = newState;
        if (state < 0 && state != -2) {
            redraw = true;
        }
        switch (state) {
            case -5:
                stateStart = GameCanvas.frameCounter;
                break;
            case -4:
                stateStart = GameCanvas.frameCounter;
                selecting = false;
                break;
            case -3:
                stateStart = GameCanvas.frameCounter;
                phase = 1;
                selecting = false;
                break;
            case -2:
                redraw = true;
                if (inSubmenu) {
                    stateStart = GameCanvas.frameCounter;
                }
                break;
            case 0:
                cascadeCount = 0;
                hintTimer = 120;
                break;
            case 1:
                highlightPending = true;
                break;
            case 2:
                dropActive = true;
                dropFrames = 0;
                hintTimer = 120;
                break;
            case 5:
                clearFrames = 0;
                break;
            case 6:
            case 7:
                swapFrames = 0;
                break;
            case 8:
                swapFrames = 0;
                break;
        }
    }
}
