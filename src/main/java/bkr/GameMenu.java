/*
 * Runs the front-end menus as a state machine keyed by the static currentState: update() is called
 * once per frame, reads KeyInput and moves between states through changeState(), and paint() draws
 * the current state into GameCanvas.backBuffer. changeState() does each state's setup (image sets,
 * scroll metrics, cursor reset) before it stores the new state. The game starts in the splash
 * state 0, which steps a phase counter through GameFlow.logos and then calls runLoading(); that
 * method loads the image groups while drawing a progress bar and then enters the main menu (1) or
 * state 34. The lists, dialogs, level picker, level grid and name entry all share the static
 * cursor, gridIndex, levelSlot and levelPage fields. Flags such as fromGame, deletingProfile,
 * retryFlag and confirmPending record where a screen was opened from, so that its exits can return
 * there.
 */
package bkr;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BigKahunaReef;

public final class GameMenu
{
    /* Set when the language menu was opened from the pause menu */
    public static boolean confirmPending = false;
    /* Flag indicating the current overlay was opened from the game loop */
    public static boolean fromGame = false;

    /** Selected item of the current list */
    public static int cursor;

    /** Index of highlighted cell in level select grid (0..11) */
    public static int gridIndex = 0;

    /** Level chosen on the level picker (0..31) */
    public static int levelSlot = 0;

    /** Set when the menu hands control over to the game */
    public boolean finished;
    /** Index of the splash logo being shown */
    private int phase;
    /** Width of the loading bar */
    private int progress;
    /** Frames left before the next splash logo */
    private int timer;
    /** First line shown of the credits text */
    public static int textOffset;
    /** Number of small-font rows that fit on screen */
    public static int visibleRows;
    /** Y position just below the header image */
    public static int bottomY;

    /**
     * Set when sound is turned off; the next update() clears option 1 in GameStore once and resets
     * this flag.
     */
    private boolean soundPending = false;
    /**
     * Set when sound is turned on; the next update() that runs outside the game plays sound 0,
     * sets option 1 and clears this flag.
     */
    public boolean musicPending = false;

    /** Array of menu labels (populated at runtime) */
    public static int[] menuItems;

    /** Text shown on the info text screen */
    private static String helpText;
    /** Line count of that text */
    private static int maxScroll;
    /** First visible line */
    private static int scrollPos;
    /** Text ID shown on the info text screen */
    private static int helpTextId;
    /** Lines that fit on screen */
    private static int visibleCount;

    /** Text IDs of the play menu */
    public final int[] playItems = { 20, 17, 23 };
    /**
     * Text IDs of the language list; update() maps them in order to GameCanvas.setLanguage values
     * 1 to 5.
     */
    public final int[] languageItems = { 155, 156, 157, 158, 159 };
    /** Text IDs of the info menu */
    public final int[] helpItems = { 143, 144, 145, 146, 24 };
    /** Text IDs of the main menu */
    public static final int[] mainItems = {16,18,19,21,25};
    /**
     * Main menu with the extra entry 169, which opens the confirm state 36; it is chosen instead
     * of mainItems whenever BigKahunaReef.hasCatalog is set.
     */
    public static final int[] mainItemsWithExit = {16,18,19,21,169,25};
    /**
     * One text ID per cell of the 12-cell level grid, looked up by gridIndex in drawLevelText.
     */
    public static final int[] levelTextIds = {117,118,119,120,121,122,123,124,125,126,127,128};
    /** Text IDs of the options menu */
    public int[] optionsItems = {66,27,154};
    /** Text IDs for generic confirm prompt */
    public int[] confirmItems = { 71, 72 };
    /** Text IDs for the game over dialog */
    public int[] dialogItems = { 92, 93 };
    /** Names stored in the save slots */
    private byte[][] slotNames;
    /** Vertical position of the scrolling credits */
    private int scrollY;
    /** Total height of the credits text */
    private int scrollHeight;
    /** Line count of the credits text */
    private int creditLines;
    /** Credits text loaded from catalog */
    private String labelText;
    /** High score table */
    private HighScores profileStore;
    /**
     * handleKeys and cycleLetter tell the two buffers apart by object identity. This buffer is
     * capped at 10 characters, and letter keys append the key's final array entry to it.
     */
    private static StringBuffer nameBuffer = new StringBuffer(10);
    /**
     * The name typed in state 20, capped at 3 characters. changeState(20) empties it, and
     * confirming saves it through GameStore.saveName.
     */
    private static StringBuffer inputBuffer = new StringBuffer(3);
    /**
     * Position in the current key's letter array during multi-tap entry. -1 means no letter is
     * being cycled, so the next cycleLetter call lands on index 0.
     */
    private static int charIndex = -1;
    /**
     * Key code of the last digit key handled. Pressing a different letter key while a cycle is
     * active starts a new character instead of changing the last one.
     */
    private static int lastKey = -1;
    /**
     * Frames left before the letter being cycled is committed. cycleLetter sets it to 10, and
     * state 20 counts it down to below zero, which makes the next press start a new character; -1
     * means idle.
     */
    private static int cursorTimer = -1;
    /**
     * When true, the next letter press appends a new character to the buffer; when false, it
     * replaces the last character with the next letter from the same key.
     */
    private static boolean newCharPending = true;

    /**
     * Runs the setup for the target state first and stores the state last. The cursor is reset
     * after the per-state setup, and state 32 sets its own cursor after that reset so the choice
     * survives. If GameCanvas.state is 1, the setup still runs but currentState keeps its old
     * value.
     */
    public static void changeState(int state)
    {
        // Entering the level grid swaps the menu images for the level-select set, clears the
        // swimmer pool and recomputes which grid cells are enabled.
        if (state == 26)
        {
            GameFlow.releaseMenuImages();
            GameFlow.loadLevelSelectImages();
            SwimmerPool.clear();
            SwimmerPool.updateEnabled();
            cursor = 0;

        }else
        if (state == 19)
        {
               // The picker opens on the saved progress: the page is the stored lives count plus
               // one, matching the 1-based pages the picker wraps over, and the slot is the stored
               // world.
               levelPage = GameStore.getLives() + 1;
                levelSlot = GameStore.getWorld();
           
        }else
        if (state == 20)
        {
           inputBuffer.setLength(0);
        } else
        if (state == 1)
        {
                // Names are reloaded only while a save slot is selected, so the label paint()
                // draws under the main menu reflects the slot.
                if(GameStore.currentSlot != -1)
                    GameStore.loadNames();
                // The six-entry list includes the catalog entry; paint() shows it with
                // drawScrollMenu, which hides one row at a time.
                if (BigKahunaReef.hasCatalog)
                    menuItems = mainItemsWithExit;
                else
                    menuItems = mainItems;
        }

        if (state == 3)
        {
                // Help text setup. The text is wrapped to the screen width minus 6 pixels and the
                // arrow width, which leaves room for the scroll arrows on the right.
                scrollPos = 0;
                helpText = BitmapFont.getText(helpTextId);
            maxScroll = GameCanvas.smallFont.countLines(helpText, GameCanvas.screenWidth - 6 - GameFlow.arrowImage.getWidth());
            // Rows that fit below one large-font line; for example, screen 320, large font 20 and
            // small font 16 give (320 - 20) / 16 = 18 rows.
            visibleCount = (GameCanvas.screenHeight - GameCanvas.largeFont.height) / GameCanvas.smallFont.height;
        }
        // For example, going from state 30 to 3 keeps the cursor, but going from 1 to 30 resets it
        // to 0.
        if (currentState == 1 || state != 30 && state != 3 && state != 2)
            cursor = 0;

        // XOR with 1 flips the lowest bit of the stored options, so options 1 puts the cursor on
        // the first item and options 0 on the second.
        if (state == 32)
            cursor = GameStore.getOptions() ^ 1;

            if (GameCanvas.state != 1)
                currentState = state;
    }

    /**
     * Shows the language menu when i is below 1, otherwise the sound prompt.
     *
     * @param i parameter controlling the dialog context
     */
    public static void askConfirm(byte i)
    {
        // Clearing the flag makes the language pick in state 35 continue to the sound prompt (32)
        // rather than return to the options list.
        confirmPending = false;
        if (i < 1)
            changeState(35);
        else
            changeState(32);
    }

    /**
     * Called once per frame. Pending sound changes are applied first, then the keys for
     * currentState are handled; most key branches return at once, so at most one action happens
     * per frame.
     */
    public final void update()
    {
        if (soundPending)
        {
            soundPending = false;
            GameStore.clearOption(1);
        }
        // Holding the music start while fromGame is set leaves musicPending armed until a frame
        // outside the game.
        if (musicPending && !fromGame)
        {
            musicPending = false;
            GameCanvas.sound.play(0);
            GameStore.setOption(1);
        }
        switch(currentState)
        {
        default:
            return;

        // Splash screens: phase 0 fills a progress bar, the following phases show logos with a
        // 60-frame timer, and running past the last logo or reaching phase 3 loads the game.
        case 0:
            // A key press skips the current splash logo
            if (KeyInput.hasKey(16) != 0 && phase != 0 && phase != 3)
            {
                // A key press skips to the next logo, or runs the loading pass when no logo is
                // left.
                if (phase > 0 && phase < 3)
                {
                    phase++;
                    if (phase < GameFlow.logos.length)
                    {
                        progress = 0;
                        timer = 60;
                    } else
                    {
                        runLoading();
                    }
                }
                // The timer is re-armed even after loading ran, and the return stops the countdown
                // below from also advancing the phase in this frame.
                timer = 60;
                return;
            }
            if (phase == 0)
            {
                // The track spans 80% of the screen width. For width 240 the track is 192 and the
                // step 9, so progress passes 192 on the 22nd frame (9 × 22 = 198) and phase 1
                // starts with a full timer.
                int trackWidth = GameCanvas.screenWidth * 8 / 10;
                progress += trackWidth / 20;
                if (progress > trackWidth)
                {
                    timer = 60;
                    phase = 1;
                }
                return;
            }else if (phase == 3)
            {
                    runLoading();
                    return;
            }
            // With the timer at 60, it goes negative on the 61st call, and then the next logo or
            // the loading pass follows.
            timer--;
            if (timer < 0)
            {
                phase++;
                if (phase < GameFlow.logos.length)
                {
                    progress = 0;
                    timer = 60;
                } else
                {
                    runLoading();
                }
            }
            return;

        case 1:
            // Key codes 1 and 2 move the cursor back and forward with wrap-around over the current
            // main list.
            if (KeyInput.hasKey(1) != 0)
            {
                moveCursor(0, menuItems.length);
                return;
            }
            if (KeyInput.hasKey(2) != 0)
            {
                moveCursor(1, menuItems.length);
                return;
            }
            if (KeyInput.hasKey(16) != 0 || KeyInput.hasKey(GameCanvas.selectKey) != 0)
            {

                    // The dispatch is by text ID rather than by index, so one switch serves both
                    // mainItems and mainItemsWithExit.
                    switch (menuItems[cursor])
                    {
                        case 16:
                            changeState(31);
                            return;
                        case 21:
                            changeState(30);
                            return;
                        case 19:
                            // The first options entry mirrors the sound setting: 65 when option 1
                            // is set, 66 otherwise; state 13 toggles between the two.
                            if(GameStore.hasOption(1))
                                optionsItems[0] = 65;
                            else
                                optionsItems[0] = 66;
                            changeState(13);
                            return;
                        case 25:
                            changeState(15);
                            return;
                        case 18:
                            changeState(26);
                            return;
                        case 169:
                            changeState(36);
                            return;
                    }
            }
            return;

        case 2:
            // The credits move up 2 pixels per frame and restart at the bottom edge once the whole
            // block is above the top. For example, screen 320 and block 400 wrap after 361 frames,
            // since 320 - 722 + 400 < 0.
            scrollY -= 2;
            if (scrollY + scrollHeight < 0)
                scrollY = GameCanvas.screenHeight;
            if (KeyInput.hasKey(16) != 0 || KeyInput.hasKey(GameCanvas.backKey) != 0)
                changeState(30);
            return;

        case 3:
            if (KeyInput.hasKey(GameCanvas.backKey) != 0)
                changeState(30);
            // Key code 18 scrolls forward only while lines remain below the visible page. For
            // example, 30 lines with 18 visible allow scrollPos up to 12, so the last page stays
            // full.
            if (KeyInput.hasKey(18) != 0 && scrollPos + visibleCount < maxScroll)
                scrollPos++;
            if (KeyInput.hasKey(1) != 0 && scrollPos > 0)
                scrollPos--;
            return;

        case 4:
            if (KeyInput.hasKey(GameCanvas.backKey) != 0)
                changeState(31);
            
            return;

        case 13:
            if (KeyInput.hasKey(GameCanvas.backKey) != 0)
                changeState(1);
            if (KeyInput.hasKey(1) != 0)
            {
                moveCursor(0, optionsItems.length);
                return;
            }
            if (KeyInput.hasKey(2) != 0)
            {
                moveCursor(1, optionsItems.length);
                return;
            }
            if (KeyInput.hasKey(16) != 0 || KeyInput.hasKey(GameCanvas.selectKey) != 0)
            {
                switch (optionsItems[cursor])
                {
                    // With a named active slot, the profile entry asks for confirmation in state
                    // 27. Otherwise it opens the slot list in deletion mode, and the names are
                    // reloaded after the state change.
                    case 27:
                        if (GameStore.currentSlot != -1 && GameStore.names[GameStore.currentSlot][0] != 0)
                        {
                            changeState(27);
                            return;
                        }
                        changeState(17);
                        slotNames = GameStore.loadNames();
                        deletingProfile = true;
                        break;
                    // Sound off takes effect on the player at once; the stored option is cleared
                    // on the next frame through soundPending.
                    case 65:
                        optionsItems[0] = 66;
                        GameCanvas.sound.stop();
                        GameCanvas.sound.setEnabled(false);
                        soundPending = true;
                        break;
                    // Sound on enables the player now; the music and the stored option follow on
                    // the next frame that runs outside the game.
                    case 66:
                        optionsItems[0] = 65;
                        GameCanvas.sound.setEnabled(true);
                        musicPending = true;
                        break;
                    case 154:
                        // Marks the language list as opened from options so the pick returns here.
                        confirmPending = true;
                        changeState(35);
                    default:
                        break;
                }
                return;
            }
            return;
        case 27:
        case 22:
        case 16:
        case 14:
        case 15:
        case 21:
        case 28:
        case 33:
        case 36:
        case 32:
            // One handler serves every two-choice dialog. Item 71 takes the first branch below,
            // any other item takes the second, and currentState decides the action in each branch.
            if (KeyInput.hasKey(1) != 0)
            {
                moveCursor(0, confirmItems.length);
                return;
            }
            if (KeyInput.hasKey(2) != 0)
            {
                moveCursor(1, confirmItems.length);
                return;
            }
            if (KeyInput.hasKey(16) != 0 || KeyInput.hasKey(GameCanvas.selectKey) != 0)
            {
                if (confirmItems[cursor] == 71)
                {
                    if (currentState == 14)
                    {
                        // Saves the high score table and stays in the dialog.
                        profileStore.save();
                        return;
                    }
                    if (currentState == 21)
                    {
                        finished = true;
                        return;
                    }
                    if (currentState == 36)
                    {
                        // Opens the catalog through the MIDlet and then ends the application.
                        openCatalog();
                        GameCanvas.midlet.destroyApp(true);
                        return;
                    }
                    if (currentState == 15)
                    {
                        GameCanvas.requestExit();
                        return;
                    }
                    if (currentState == 27)
                    {
                        // Deletes the active slot, resets the game data, reloads the names and
                        // writes them back before returning to options.
                        GameStore.deleteSlot();
                        GameStore.resetGame(true);
                        GameStore.loadNames();
                        GameStore.saveGameData();
                        changeState(13);
                        deletingProfile = false;
                        return;
                    }
                    if (currentState == 28)
                    {
                        // saveProfile switches to the main menu itself, so the later
                        // changeState(19) is what leaves the player on the level picker.
                        saveProfile();
                        changeState(19);
                        return;
                    }
                    if (currentState == 32)
                    {
                        // Accepting the sound prompt enables sound and restarts the splash
                        // sequence from phase 0; music starts on a later frame through
                        // musicPending.
                        GameCanvas.sound.setEnabled(true);
                        musicPending = true;
                        resetIntro();
                        return;
                    }
                    if (currentState == 33)
                    {
                        // Restarting a level restores the score recorded in LevelGame.lastScore,
                        // returns the level game to its state from before the message, and
                        // restarts it.
                        GameCanvas.reloadPending = false;
                        GameCanvas.levelGame.quitFlag = false;
                        LevelGame.score = LevelGame.lastScore;
                        GameCanvas.levelGame.setState(GameCanvas.levelGame.stateBeforeMessage);
                        GameCanvas.levelGame.closeMenu();
                        GameCanvas.levelGame.restartLevel();
                        GameCanvas.showLevelGame();
                        return;
                    }
                } else
                {
                    if (currentState == 16)
                    {
                        changeState(17);
                        return;
                    }
                    if (currentState == 21)
                    {
                        GameCanvas.levelGame.closeMenu();
                        finished = true;
                        return;
                    }
                    if (currentState == 22)
                    {
                        changeState(13);
                        return;
                    }
                    if (currentState == 27)
                    {
                        // Declining a deletion clears the slot selection (-1) and resets and saves
                        // the game data before going back to options.
                        if (deletingProfile)
                        {
                            GameStore.selectSlot(-1);
                            GameStore.resetGame(true);
                            GameStore.loadNames();
                            GameStore.saveGameData();
                            deletingProfile = false;
                        }
                        changeState(13);
                        return;
                    }
                    if (currentState == 28)
                    {
                        changeState(25);
                        return;
                    }
                    if (currentState == 32)
                    {
                        GameCanvas.sound.stop();
                        GameCanvas.sound.setEnabled(false);
                        soundPending = true;
                        resetIntro();
                        return;
                    }
                    if (currentState == 33)
                    {
                        GameCanvas.levelGame.redraw = true;
                        GameCanvas.levelGame.quitFlag = false;
                        GameCanvas.showLevelGame();
                        return;
                    }
                    // The second choice in states 14, 15 and 36, which have no branch of their own
                    // above, returns to the main menu.
                    changeState(1);
                    return;
                }
            }
            return;

        case 17:
            // Back returns to the options list when the list was opened for deletion, or to the
            // play menu otherwise, and always clears deletion mode.
            if (KeyInput.hasKey(GameCanvas.backKey) != 0)
            {
                if (deletingProfile)
                    changeState(13);
                else
                    changeState(31);
                deletingProfile = false;
                return;
            }
            if (KeyInput.hasKey(1) != 0)
            {
                moveCursor(0, 3);
                return;
            }
            if (KeyInput.hasKey(2) != 0)
            {
                moveCursor(1, 3);
                return;
            }
            // The slot is selected before the branch, so even choosing an empty slot in deletion
            // mode changes the active slot.
            if ((KeyInput.hasKey(16) != 0 || KeyInput.hasKey(GameCanvas.selectKey) != 0) && cursor < 3)
            {
                GameStore.selectSlot(cursor);
                if (deletingProfile)
                {
                    // In deletion mode only a slot with a name opens the delete confirmation; an
                    // empty slot leaves the list open.
                    if (slotNames[cursor][0] != 0)
                        changeState(27);
                } else
                if (slotNames[cursor][0] != 0)
                {
                    // A named slot goes straight to the level picker when retryFlag is set, and to
                    // dialog 25 otherwise; an empty slot opens name entry.
                    if (retryFlag)
                    {
                        changeState(19);
                        retryFlag = false;
                    } else
                    {
                        changeState(25);
                    }
                } else
                {
                    changeState(20);
                }
            }
            return;

        case 19:
            if (KeyInput.hasKey(16) != 0 || KeyInput.hasKey(GameCanvas.selectKey) != 0)
            {
                // The chosen level can be played when its page is below bestScore + 1, or when it
                // is on that page and its slot is at most bestBonus. For example, bestScore 1 and
                // bestBonus 5 unlock all of page 1 and slots 0..5 of page 2.
                if (levelSlot <= GameStore.getBestBonus() && levelPage == GameStore.getBestScore() + 1 || levelPage < GameStore.getBestScore() + 1)
                {
                    // The page is stored as lives minus one, the same mapping changeState(19)
                    // reads back. The main list is then re-chosen, and finished hands control to
                    // the game.
                    GameStore.resetGame(false);
                    GameStore.setWorld(levelSlot);
                    GameStore.setLives(levelPage - 1);
                    GameCanvas.levelGame.startGame();
                    if (BigKahunaReef.hasCatalog)
                        menuItems = mainItemsWithExit;
                    else
                        menuItems = mainItems;
                    finished = true;
                }
            } else
            if (KeyInput.hasKey(8) != 0)
            {
                // Key code 8 steps forward. Past slot 31 it wraps to 0 and the page steps 1 → 2 →
                // 3 → 1.
                if (levelSlot >= 31)
                {
                    levelSlot = 0;
                    levelPage = levelPage == 3 ? 1 : levelPage + 1;
                    return;
                }
                levelSlot++;
                return;
            }else
            if (KeyInput.hasKey(4) != 0)
            {
                // Key code 4 steps back. Before slot 0 it wraps to 31 and the page steps 1 → 3 → 2
                // → 1.
                if (levelSlot <= 0)
                {
                    levelSlot = 31;
                    levelPage = levelPage == 1 ? 3 : levelPage - 1;
                    return;
                }
                levelSlot--;
                return;
            }else
            if(KeyInput.hasKey(GameCanvas.backKey) != 0)
            {
                        changeState(1);
            }
            return;
        case 20:
            // Two rows: cursor 0 edits the name and cursor 1 confirms it.
            if (KeyInput.hasKey(KeyInput.G_UP_PRESSED) != 0)
            {
                moveCursor(0, 2);
                return;
            }
            if (KeyInput.hasKey(KeyInput.G_DOWN_PRESSED) != 0)
            {
                moveCursor(1, 2);
                return;
            }
            if (KeyInput.hasKey(GameCanvas.backKey) != 0)
            {
                changeState(17);
                return;
            }
            switch (cursor)
            {
                case 0:
                    // While a letter is being cycled, the timer counts down once per frame. When
                    // it runs out, the next letter key starts a new character instead of changing
                    // the last one.
                    if (cursorTimer >= 0)
                    {
                        cursorTimer--;
                        if (cursorTimer < 0)
                        {
                            newCharPending = true;
                            charIndex = -1;
                        }
                    }
                    // An exception thrown while editing ends this frame's input handling but stays
                    // in the state.
                    try
                    {
                        handleKeys(inputBuffer);
                    } catch (Exception e)
                    {
                        // input errors are ignored
                    }
                    break;
                case 1:
                    // Confirming needs at least one typed character. It saves the name, resets the
                    // game data and starts a new game.
                    if ((KeyInput.hasKey(16) != 0 || KeyInput.hasKey(GameCanvas.selectKey) != 0) && inputBuffer.length() > 0)
                    {
                        GameStore.saveName(BitmapFont.toBytes(inputBuffer.toString()));
                        GameStore.resetGame(true);
                            GameCanvas.levelGame.startGame();
                    if (BigKahunaReef.hasCatalog)
                        menuItems = mainItemsWithExit;
                    else
                            menuItems = mainItems;
                        finished = true;
                    }
                    break;
                default:
                    return;
            }
            return;
            
        case 25:
            if (KeyInput.hasKey(1) != 0)
            {
                moveCursor(0, dialogItems.length);
                return;
            }
            if (KeyInput.hasKey(2) != 0)
            {
                moveCursor(1, dialogItems.length);
                return;
            }
            if (KeyInput.hasKey(16) != 0 || KeyInput.hasKey(GameCanvas.selectKey) != 0)
            {
                // Item 92 starts a new game, or returns to the main menu when the dialog was
                // opened from pause. Item 93 resumes the paused game, or otherwise moves on to the
                // score prompt in state 28.
                switch (dialogItems[cursor])
                {
                    case 92:
                        if (GameCanvas.levelGame.fromPause)
                        {
                            GameCanvas.levelGame.fromPause = false;
                            changeState(1);
                            return;
                        }
                        GameCanvas.reloadPending = false;
                        GameCanvas.levelGame.startGame();
                        if (BigKahunaReef.hasCatalog)
                            menuItems = mainItemsWithExit;
                        else
                            menuItems = mainItems;
                        finished = true;
                        return;

                    case 93:
                        if (GameCanvas.levelGame.fromPause)
                        {
                            GameCanvas.levelGame.redraw = true;
                            GameCanvas.levelGame.fromPause = false;
                            GameCanvas.showLevelGame();
                            return;
                        }
                        changeState(28);
                        return;
                }
            }
            return;

        case 26:
            // Key codes 1, 2, 8 and 4 map to moveGrid modes 0, 1, 2 and 3.
            if (KeyInput.hasKey(1) != 0)
            {
                moveGrid(0);
                return;
            }
            if (KeyInput.hasKey(2) != 0)
            {
                moveGrid(1);
                return;
            }
            if (KeyInput.hasKey(8) != 0)
            {
                moveGrid(2);
                return;
            }
            if (KeyInput.hasKey(4) != 0)
            {
                moveGrid(3);
                return;
            }
            if (KeyInput.hasKey(16) != 0 || KeyInput.hasKey(GameCanvas.selectKey) != 0)
            {
                // Selecting a cell hands its index to SwimmerPool.activate.
                SwimmerPool.activate((byte)gridIndex);
                return;
            }
            if(KeyInput.hasKey(GameCanvas.backKey) != 0)
            {
                // Opened from the game: the level-select images are released and the level game
                // returns to its state from before the message. Otherwise the menu images are
                // reloaded before the main menu is shown.
                if(fromGame)
                {
                    GameFlow.releaseLevelSelectImages();
                    GameCanvas.levelGame.setState(GameCanvas.levelGame.stateBeforeMessage);
                    GameCanvas.levelGame.closeMenu();
                    GameCanvas.showLevelGame();
                    fromGame = false;
                } else {
                    GameFlow.releaseLevelSelectImages();
                    GameFlow.loadMenuImages();
                    changeState(1);
                }
            }
            return;

        case 30:
            // Handling back does not return, so the key checks below still run in the same frame.
            if (KeyInput.hasKey(GameCanvas.backKey) != 0)
            {
                if(fromGame)
                {
                    cursor = 0;
                    GameCanvas.showLevelGame();
                    GameCanvas.levelGame.redraw = true;
                    fromGame = false;
                } else {
                    changeState(1);
                }
            }
            if (KeyInput.hasKey(1) != 0)
            {
                // Same wrap-around as moveCursor over the five help entries.
                cursor = cursor > 0 ? cursor - 1 : helpItems.length - 1;
                return;
            }
            if (KeyInput.hasKey(2) != 0)
            {
                cursor = cursor <helpItems.length - 1 ? cursor + 1 : 0;
                return;
            }
            if (KeyInput.hasKey(16) != 0 || KeyInput.hasKey(GameCanvas.selectKey) != 0)
            {
                switch (helpItems[cursor])
                {
                    // Each help entry selects a text ID that changeState(3) then loads, wraps and
                    // counts.
                    case 143:
                        helpTextId = 147;
                        changeState(3);
                        return;
                    case 144:
                        helpTextId = 148;
                        changeState(3);
                        return;
                    case 145:
                        helpTextId = 149;
                        changeState(3);
                        return;
                    case 146:
                        helpTextId = 150;
                        changeState(3);
                        return;
                }
                if (helpItems[cursor] == 24)
                {
                    // The credits start just below the screen and are two lines taller than their
                    // text. For example, 20 lines at 12 pixels give a block of 264 pixels.
                    scrollY = GameCanvas.screenHeight;
                    labelText = BitmapFont.getText(0);
                    creditLines = GameCanvas.smallFont.countLines(labelText, GameCanvas.screenWidth);
                    scrollHeight = (creditLines + 2) * GameCanvas.smallFont.height;
                    changeState(2);
                    textOffset = 0;
                }
            }
            return;

        case 31:
            if (KeyInput.hasKey(GameCanvas.backKey) != 0)
            {
                changeState(1);
                return;
            }
            if (KeyInput.hasKey(1) != 0)
            {
                moveCursor(0, playItems.length);
                return;
            }
            if (KeyInput.hasKey(2) != 0)
            {
                moveCursor(1, playItems.length);
                return;
            }
            if (KeyInput.hasKey(16) != 0 || KeyInput.hasKey(GameCanvas.selectKey) != 0)
            {
                switch (playItems[cursor])
                {
                    case 17:
                    case 20:
                        // Entries 17 and 20 both open the slot list; relaxedMode is true only for
                        // entry 17.
                        relaxedMode = playItems[cursor] == 17;
                        changeState(17);
                        slotNames = GameStore.loadNames();
                        break;

                    case 23:
                        changeState(4);
                        return;
                }
            }
            return;
            
        case 34:
            // Any select key returns to the main menu; the break still ends the switch without
            // further work.
            if (KeyInput.hasKey(16) != 0 || KeyInput.hasKey(GameCanvas.selectKey) != 0)
            {
                changeState(1);
            }
            break;

        case 35:
            if (KeyInput.hasKey(1) != 0)
            {
                moveCursor(0, languageItems.length);
                return;
            }
            if (KeyInput.hasKey(2) != 0)
            {
                moveCursor(1, languageItems.length);
                return;
            }
            if (KeyInput.hasKey(16) != 0 || KeyInput.hasKey(GameCanvas.selectKey) != 0)
            {
                // Each language entry maps in order to a language code from 1 to 5.
                switch (languageItems[cursor])
                {
                    case 155:
                        GameCanvas.setLanguage((byte)1);
                        break;
                    case 156:
                        GameCanvas.setLanguage((byte)2);
                        break;
                    case 157:
                        GameCanvas.setLanguage((byte)3);
                        break;
                    case 158:
                        GameCanvas.setLanguage((byte)4);
                        break;
                    case 159:
                        GameCanvas.setLanguage((byte)5);
                        break;
                    default:
                        break;
                }
                // Opened from options, the pick returns there; otherwise the flow continues to the
                // sound prompt.
                if (confirmPending)
                {
                    confirmPending = false;
                    changeState(13);
                } else
                {
                    changeState(32);
                }
                return;
            }
            return;
        }
    }

    /**
     * Draws a text from the catalog as the screen label.
     *
     * @param textId text identifier to show
     */
    public final void showMessage(int textId)
    {
        // The label is drawn as bytes from the text catalog.
        drawLabel(BitmapFont.getTextBytes(textId));
    }

    // Draws the description of the given level
    private static void drawLevelText(int idx)
    {
        // The clip is reset first because the grid loop leaves it on a single cell. The text is
        // wrapped between 34-pixel margins on each side.
        GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.largeFont.drawWrapped(GameCanvas.backBuffer, BitmapFont.getText(levelTextIds[idx]), 34, 40, GameCanvas.screenWidth - 68, -1);
    }

  
    /**
     * Centers a byte-encoded label at half the screen width, 68 pixels down, in the large font.
     */
    private static void drawLabel(byte[] buffer)
    {
        GameCanvas.largeFont.drawCentered(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, 68, buffer);
    }

    /**
     * Draws a list of menu entries given by text IDs.
     */
    public void drawMenuItems(int[] ids)
    {
        // The button image holds two frames stacked vertically, so half its height is one button;
        // drawSelector picks which frame shows.
        int thumbWidth = GameFlow.buttonImage.getWidth();
        int thumbHeight = (GameFlow.buttonImage.getHeight() >> 1);
        int rowHeight = 2 + thumbHeight;
        int center = GameCanvas.screenWidth >> 1;
        int baseTextY = bottomY - 5;
        GameCanvas.drawImage(GameFlow.panelImage,
                    GameCanvas.screenWidth - GameFlow.panelImage.getWidth() >> 1,
                baseTextY);
        int count = ids.length;
        int textY = baseTextY;
        for (int i = 0; i < count; i++)
        {
            int thumbX = GameCanvas.screenWidth - thumbWidth >> 1;
            // Each button sits 4/3 of a button height below the running row top, and rows advance
            // by the button height plus 2. For example, a 30-pixel button and bottomY 50 put the
            // first button at 45 + 40 = 85 and the next at 117.
            int thumbY = textY + 4 * thumbHeight / 3;

            // The clip limits drawing to one button and is reset to the full screen afterwards so
            // the centered label is not cut.
            GameCanvas.setClipRect(thumbX, thumbY, thumbWidth, thumbHeight);
            drawSelector(thumbX, thumbY, cursor == i);
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.smallFont.drawText(GameCanvas.backBuffer, center, thumbY + 1, ids[i]);
            textY += rowHeight;
        }
    }

    /**
     * Draws a list of save slot names.
     */
    private void drawLevelItems(byte[][] items)
    {
        // Same layout as drawMenuItems, but each row is a byte-encoded name drawn with
        // drawCentered instead of a text ID.
        int thumbWidth = GameFlow.buttonImage.getWidth();
        int thumbHeight = (GameFlow.buttonImage.getHeight() >> 1);
        int rowHeight = 2 + thumbHeight;
        int center = GameCanvas.screenWidth >> 1;
        int baseTextY = bottomY - 5;
        GameCanvas.drawImage(GameFlow.panelImage,
                    GameCanvas.screenWidth - GameFlow.panelImage.getWidth() >> 1,
                baseTextY);
        int count = items.length;
        int textY = baseTextY;
        for (int i = 0; i < count; i++)
        {
            int thumbX = GameCanvas.screenWidth - thumbWidth >> 1;
            int thumbY = textY + 4 * thumbHeight / 3;

            GameCanvas.setClipRect(thumbX, thumbY, thumbWidth, thumbHeight);
            drawSelector(thumbX, thumbY, cursor == i);
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.smallFont.drawCentered(GameCanvas.backBuffer, center, thumbY + 1, items[i]);
            textY += rowHeight;
        }

    }

    /**
     * Draws a menu list with its first or last item hidden depending on the
     * cursor, plus the scroll arrows at the bottom.
     */
     public final void drawScrollMenu(int[] ids)
    {
        int thumbWidth = GameFlow.buttonImage.getWidth();
        int thumbHeight = GameFlow.buttonImage.getHeight() >> 1;
        int rowHeight = 2 + thumbHeight;
        int center = GameCanvas.screenWidth >> 1;
        int baseTextY = bottomY - 5;
        GameCanvas.drawImage(GameFlow.panelImage,
                    GameCanvas.screenWidth - GameFlow.panelImage.getWidth() >> 1,
                baseTextY);

        int count = ids.length;
        // One row is hidden so the list fits. At cursor 0 the last item is dropped, otherwise the
        // first is. For example, with six items, cursor 0 shows items 0-4 and cursor 3 shows items
        // 1-5; the highlight still compares the absolute index.
        int start = 0;
        int end = count;
        if(cursor > 0)
            start++;
        else
            end--;
        int textY = baseTextY;
        for (int i = start; i < end; i++)
        {
            int thumbX = GameCanvas.screenWidth - thumbWidth >> 1;
            int thumbY = textY + 4 * thumbHeight / 3;

            GameCanvas.setClipRect(thumbX, thumbY, thumbWidth, thumbHeight);
            drawSelector(thumbX, thumbY, cursor == i);
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.smallFont.drawText(GameCanvas.backBuffer, center, thumbY + 1, ids[i]);
            textY += rowHeight;
        }

        // Draw scroll arrows near bottom
        GameFlow.loadCommonImages();
        // The arrow image holds four frames stacked vertically. The clip covers two arrow widths:
        // the left arrow is drawn shifted up one frame and the right one at the first frame.
        int h = GameFlow.arrowImage.getHeight() >> 2;
        int w = GameFlow.arrowImage.getWidth();
        int y = GameCanvas.screenHeight - h;
        int x = (GameCanvas.screenWidth - w >> 1) - 6;
        GameCanvas.backBuffer.setClip(x, y, w * 2, h);
        GameCanvas.drawImage(GameFlow.arrowImage, x, y - h);
        GameCanvas.drawImage(GameFlow.arrowImage, x + w, y);
        GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Paints the selector cursor used in lists.
     *
     * @param x   horizontal screen position of the cursor
     * @param y   vertical screen position of the cursor
     * @param on  true when the selector should be highlighted
     */
    public static void drawSelector(int x, int y, boolean on)
    {
        // Unselected shows the top frame; selected shifts the image up by one frame height so the
        // bottom frame fills the clip.
        int w = GameFlow.buttonImage.getWidth();
        int h = GameFlow.buttonImage.getHeight() >> 1;
        GameCanvas.setClipRect(x, y, w, h);
        if (on)
            GameCanvas.drawImage(GameFlow.buttonImage, x, y - h);
        else
            GameCanvas.drawImage(GameFlow.buttonImage, x, y);
    }

    /**
     * Paints the back button label according to the current input mode.
     */
    private static void drawBackButton()
    {
        // Draws item 37 in the large font at the bottom-left corner on small screens, or 2 pixels
        // from the right edge on large screens.
        if(!GameCanvas.largeScreen)
        {
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.largeFont.drawChar(GameCanvas.backBuffer, 2, GameCanvas.screenHeight - GameCanvas.largeFont.height, 37);
        } else
        {
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.largeFont.drawChar(GameCanvas.backBuffer, GameCanvas.screenWidth - GameCanvas.largeFont.getTextWidth(37) - 2, GameCanvas.screenHeight - GameCanvas.largeFont.height, 37);
        }
    }

    /**
     * Same placement rule as drawBackButton, with item 36.
     */
    private static void drawOkButton()
    {
        if(!GameCanvas.largeScreen)
        {
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.largeFont.drawChar(GameCanvas.backBuffer, 2, GameCanvas.screenHeight - GameCanvas.largeFont.height, 36);
        } else
        {
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.largeFont.drawChar(GameCanvas.backBuffer, GameCanvas.screenWidth - GameCanvas.largeFont.getTextWidth(36) - 2, GameCanvas.screenHeight - GameCanvas.largeFont.height, 36);
        }
    }
    /* Draws the menu soft key label */
    public static void drawMenuButton()
    {
        // The placement is the mirror of the back and OK labels: bottom right with a 3-pixel
        // margin on small screens, bottom left on large ones.
        if(!GameCanvas.largeScreen)
        {
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.largeFont.drawChar(GameCanvas.backBuffer, GameCanvas.screenWidth - GameCanvas.largeFont.getTextWidth(7) - 3, GameCanvas.screenHeight - GameCanvas.largeFont.height, 7);
        } else
        {
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.largeFont.drawChar(GameCanvas.backBuffer, 2, GameCanvas.screenHeight - GameCanvas.largeFont.height, 7);
        }
    }
    /**
     * Draws item 38 in the small font, centered on the bottom line.
     */
    public static void drawTitleButton()
    {
        GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.smallFont.drawChar(GameCanvas.backBuffer, (GameCanvas.screenWidth - GameCanvas.smallFont.getTextWidth(38)) >> 1, GameCanvas.screenHeight - 
            GameCanvas.smallFont.height + 1, 38);
    }


    /**
     * GameFlow.initImages runs before bottomY is derived from the header image height, and
     * visibleRows is fixed here for the screen size.
     */
    public GameMenu()
    {
        finished = false;
        GameFlow.initImages();
        SwimmerPool.updateEnabled();
        profileStore = new HighScores();
        visibleRows = GameCanvas.screenHeight / GameCanvas.smallFont.height;
        bottomY = GameFlow.headerImage.getHeight() - 2;
    }

    /** Restarts the intro screen */
    private void resetIntro()
    {
        // The state is set first and the splash counters after it, so the next update starts with
        // the phase 0 bar from zero.
        changeState(0);
        phase = 0;
        progress = 0;
        timer = 60;
    }

    // Paint routines for UI screens

    private void drawItemList()
    {
        // Lays out the two confirm items near the bottom of the panel. For example, bottomY 50,
        // panel 150 and 32-pixel rows put the first item at 46 + 150 - 64 - 6 = 126 and the second
        // at 158.
        int w = GameFlow.buttonImage.getWidth();
        int h = GameFlow.buttonImage.getHeight() >> 1;
        int rowHeight = 2 + h;
        int center = GameCanvas.screenWidth >> 1;
        int baseTextY = bottomY -4;
        int count = confirmItems.length;
        for (int i = 0; i < count; i++)
        {
            int x = GameCanvas.screenWidth - w >> 1;
            int y = baseTextY + GameFlow.panelImage.getHeight() - 2 * rowHeight - 6;
            GameCanvas.setClipRect(x, y, w, h);
            drawSelector(x, y, cursor == i);
            GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.smallFont.drawText(GameCanvas.backBuffer, center, y + 1, confirmItems[i]);
            baseTextY += rowHeight;
        }
    }

    /**
     * States that end with break share the final drawMenuButton; states that return skip it.
     */
    public final void paint()
    {
        int version;
        Graphics gfx = GameCanvas.backBuffer;
        switch(currentState)
        {
            case 0:
                // Logo phase 2 is shown on black and every other phase on white; the logo is
                // centered using the top-left anchor 20.
                gfx.setColor(phase == 2 ? 0 : 0xffffff);
                gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                Image logo = GameFlow.logos[phase];
                gfx.drawImage(logo, GameCanvas.screenWidth - logo.getWidth() >> 1, GameCanvas.screenHeight - logo.getHeight() >> 1, 20);
                int barColor = 0xBB9900;
                if(phase == 0)
                {
                    gfx.setColor(barColor);
                    // The bar starts at 10% of the width and 90% of the height. On 240×320 it
                    // starts at x 24, y 288 and is 28 pixels tall.
                    gfx.fillRect(GameCanvas.screenWidth * 1 / 10, GameCanvas.screenHeight * 9 / 10, progress,
                        GameCanvas.screenHeight - GameCanvas.screenHeight * 9 / 10 - 4);
                } else if (phase == 3) {
                        // Phase 3 draws the same 9-pixel bottom bar that runLoading paints.
                        GameCanvas.backBuffer.setColor(barColor);
                        GameCanvas.backBuffer.fillRect(0, GameCanvas.screenHeight - 9, progress, 9);
                    }else
                {
                    int TxtWidth = GameCanvas.largeFont.getTextWidth(38) >> 1;
                    int TxtY = GameCanvas.screenHeight - GameCanvas.largeFont.height;
                    GameCanvas.largeFont.drawChar(GameCanvas.backBuffer, (GameCanvas.screenWidth >> 1) - TxtWidth, TxtY, 38);
                }
            return;

            case 1:
                // The catalog build has six entries, so it uses the scrolling list that hides one
                // row.
                clearScreen();
                //draw items
                if (BigKahunaReef.hasCatalog)
                    drawScrollMenu(menuItems);
                else
                drawMenuItems(menuItems);
                GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if(GameStore.currentSlot != -1)
                { 
                    // The slot's name is shown as the label only when a slot is active and its
                    // name is not empty.
                    if(GameStore.names[GameStore.currentSlot][0] != 0)
                    {
                        drawLabel(GameStore.names[GameStore.currentSlot]);
                    }
                }
                drawMenuButton();
            return;

            case 2:
                int x = GameCanvas.screenWidth >> 1;
                clearScreen();
                GameCanvas.smallFont.drawLines(gfx, x, scrollY, 1, 0, textOffset, true, GameCanvas.smallFont.height);
                GameCanvas.smallFont.drawLines(gfx, x, scrollY, creditLines, 0, textOffset, true, GameCanvas.smallFont.height);
                // The background is redrawn inside a clip on the bottom strip, which covers the
                // credits there before the OK label is drawn.
                GameCanvas.setClipRect(0, GameCanvas.screenHeight - GameCanvas.largeFont.height - 2, GameCanvas.screenWidth,
                    GameCanvas.largeFont.height + 2);
                LevelGame.drawBackground();
                drawOkButton();
            return;

            case 3: 
                clearScreen();
                int btnHeight = GameFlow.arrowImage.getHeight() >> 2;
                int btnWidth = GameFlow.arrowImage.getWidth();
                gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameCanvas.smallFont.drawWrapped(gfx, helpText,
                        3, 0, GameCanvas.screenWidth - 6 - GameFlow.arrowImage.getWidth(), -1, scrollPos, visibleCount);
                // The up arrow (second frame) appears once the text is scrolled; the down arrow
                // (first frame) appears while lines remain below the visible page.
                if(scrollPos > 0)
                {
                    int btnY = (GameCanvas.smallFont.height - btnHeight) >> 1;
                    int btnX = GameCanvas.screenWidth - btnWidth - 2;
                    gfx.setClip(btnX, btnY, btnWidth, btnHeight);
                    GameCanvas.drawImage(GameFlow.arrowImage, btnX, btnY - btnHeight);
                }
                if(scrollPos + visibleCount < maxScroll)
                {
                    int btnX = GameCanvas.screenWidth - btnWidth - 2;
                    int btnY = GameCanvas.screenHeight - GameCanvas.largeFont.height - btnHeight;
                    gfx.setClip(btnX, btnY, btnWidth, btnHeight);
                    GameCanvas.drawImage(GameFlow.arrowImage, btnX, btnY);
                }
                gfx.setClip(0, GameCanvas.screenHeight - GameCanvas.largeFont.height,
                        GameCanvas.screenWidth, GameCanvas.largeFont.height);
                drawOkButton();
                return;

            case 4:
                clearScreen();
                // Rows are spaced two pixels less than the large font height and start one row
                // below the panel top plus 8.
                int faceHeight = GameCanvas.largeFont.height - 2;
                int faceX = GameCanvas.screenWidth - GameFlow.panelImage.getWidth() >> 1;
                int faceY = bottomY - 5;
                int screenL = 8 + faceY;
                GameCanvas.drawImage(GameFlow.panelImage, faceX, faceY);
                showMessage(106);
                gfx.setColor(0xffffff);
                int rowY = screenL + (faceHeight + 3);
                for (int i = 0; i < profileStore.capacity; i++)
                {
                    byte[] temp = new byte[15];
                    GameCanvas.largeFont.setNumber(profileStore.scores[i], temp, 0);
                    // Each name is copied up to its text length into a fresh 15-byte buffer and
                    // ended with 0; its first three bytes are then mapped through
                    // GameCanvas.charCodes and printed after the score.
                    int len = BitmapFont.textLength(profileStore.names[i]);
                    byte[] nameCopy = new byte[15];
                    System.arraycopy(profileStore.names[i], 0, nameCopy, 0, len);
                    nameCopy[len] = 0;
                    String text = "";
                    for (int j = 0; j < 3; j++)
                        text = text + (char) GameCanvas.charCodes[nameCopy[j]];
                    text = "" + profileStore.scores[i] + " : " + text ;
                    GameCanvas.largeFont.drawString(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, rowY, text);
                    rowY += faceHeight;
                }
                gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawOkButton();
            return;

            case 13:
                clearScreen();
                drawMenuItems(optionsItems);
                showMessage(19);
                drawOkButton();
            break;
            case 14:
            case 27:
            case 16:
            case 21:
            case 22:
            case 32:
            case 36:
            case 33:
            case 15:
                // Picks the title text for each confirm state; states 16, 27 and the rest without
                // a case of their own get 77.
                if (currentState == 15 || currentState == 22)
                    version = 70;
                else
                     if (currentState == 14)
                        version = 69;
                else
                    if (currentState == 21)
                        version = 102;
                else
                    if (currentState == 32)
                        version = 142;
                else 
                    if (currentState == 33)
                        version = 30;
                else
                    if (currentState == 36)
                        version = 169;
                else
                        version = 77;

                clearScreen();
                GameCanvas.drawImage(GameFlow.panelImage,
                           GameCanvas.screenWidth - GameFlow.panelImage.getWidth() >> 1,
                        bottomY - 5);
                // Deleting a named profile shows that name in a panel; some other states draw a
                // two-part message, and the rest draw a plain title.
                if(currentState == 27 && GameStore.currentSlot != -1 && GameStore.names[GameStore.currentSlot][0] != 0)
                    LevelGame.showPanel(GameStore.names[GameStore.currentSlot], 28);
                else
                    if (currentState == 33)
                        LevelGame.drawMessage(version, 151);
                else
                    if (currentState == 32)
                        LevelGame.drawMessage(version, 152);
                else
                        if (currentState == 36)
                            LevelGame.drawMessage(version, 170);
                else
                        showMessage(version);

                drawItemList();

                // State 21 adds two more large-font lines starting from text 103.
                if (currentState == 21)
                    GameCanvas.largeFont.drawLines(gfx, GameCanvas.screenWidth >> 1, 84, 2, 103, 0, true,
                        GameCanvas.largeFont.height);
                
                break;

            case 17:
                // An empty slot is shown with text 32 in place of a name.
                byte[][] imageBuffer = new byte[3][];
                for(int i = 0; i < 3; i++)
                {
                    imageBuffer[i] = new byte[4];
                    imageBuffer[i] = BitmapFont.getTextBytes(32);
                    if(GameStore.names[i][0] != 0)
                        imageBuffer[i] = GameStore.names[i];
                }
                clearScreen();
                drawLevelItems(imageBuffer);
                showMessage(76);
                drawOkButton();
            break;
            case 19:
                byte[] buffer;
                buffer = new byte[15];
                int imgWidth = GameFlow.previewFrame.getWidth();
                int imgHeight = GameFlow.previewFrame.getHeight();
                int panelY = bottomY - 5;
                int dialogX = GameCanvas.screenWidth - GameFlow.panelImage.getWidth() >> 1;
                int dialogY = panelY + 43;

                int imgX = GameCanvas.screenWidth - imgWidth >> 1;
                int arrowOffset = 16;

                int leftX = dialogX + arrowOffset;
                // Both side arrows sit 16 pixels inside the panel edges.
                int rightX = dialogX + GameFlow.panelImage.getWidth() - (GameFlow.sideArrowImage.getWidth() >> 1) - arrowOffset;

                int starW = GameFlow.starImage.getWidth() >> 1;
                int starH = GameFlow.starImage.getHeight();

                clearScreen();
                GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // draw panel and preview frame
                GameCanvas.drawImage(GameFlow.panelImage, dialogX, panelY);
                GameCanvas.drawImage(GameFlow.previewFrame, imgX, dialogY);
                // draw < & > arrows
                GameCanvas.setClipRect(leftX, dialogY + (imgHeight >> 1), GameFlow.sideArrowImage.getWidth() >> 1, GameFlow.sideArrowImage.getHeight() >> 1);
                GameCanvas.drawImage(GameFlow.sideArrowImage, leftX, dialogY + (imgHeight >> 1) - (GameFlow.sideArrowImage.getHeight() >> 1));

                GameCanvas.setClipRect(rightX, dialogY + (imgHeight >> 1), GameFlow.sideArrowImage.getWidth() >> 1, GameFlow.sideArrowImage.getHeight() >> 1);
                GameCanvas.drawImage(GameFlow.sideArrowImage, rightX - (GameFlow.sideArrowImage.getWidth() >> 1), dialogY + (imgHeight >> 1) - (GameFlow.sideArrowImage.getHeight() >> 1));
                // draw the preview of an unlocked level
                GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                
                // Same unlock test as the select handler in update(), so the preview appears
                // exactly when the level can be started.
                if( (levelSlot <= GameStore.getBestBonus() && levelPage == GameStore.getBestScore() + 1) || 
                    levelPage < GameStore.getBestScore() + 1 )
                {
                    GameCanvas.drawImage(GameFlow.unlockedImage, imgX + 8, dialogY + 8);
                }
                GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameCanvas.largeFont.drawText(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, panelY + 20, 83);
                
                // The star image holds two frames side by side. Star i shows the second frame when
                // levelPage is greater than i, so page 2 marks the first two stars.
                int startX = (GameCanvas.screenWidth - 3 * (starW + 2)) >> 1;
                

                for (int i = 0; i < 3; i++)
                {
                    GameCanvas.setClipRect(startX + i * (starW + 2), dialogY - starH + 2, starW, starH);
                    GameCanvas.drawImage(GameFlow.starImage, startX + i * (starW + 2) - (levelPage > i ? starW : 0), dialogY - starH + 2);
                }
                GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                showMessage(75);
                GameCanvas.smallFont.setNumber(levelSlot + 1, buffer, 0);
                // The slot is shown 1-based, so slot 0 reads as 1.
                String text = "" + (levelSlot+1);
                GameCanvas.smallFont.drawString(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, dialogY + imgHeight -5, text);
                drawOkButton();
                break;

            case 20:
                int thumbWidth = GameFlow.buttonImage.getWidth();
                int thumbHeight = GameFlow.buttonImage.getHeight() >> 1;
                int rowHeight = 2 + thumbHeight;
                int center = GameCanvas.screenWidth >> 1;
                int baseTextY = bottomY - 5;
                clearScreen();
                GameCanvas.drawImage(GameFlow.panelImage,
                        GameCanvas.screenWidth - GameFlow.panelImage.getWidth() >> 1, baseTextY);
                gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                showMessage(79);
                int idx = 0;
                for(; idx < 2; idx++)
                {
                    int thumbX = GameCanvas.screenWidth - thumbWidth >> 1;
                    int thumbY = baseTextY + thumbHeight + 4;
                    GameCanvas.setClipRect(thumbX, thumbY, thumbWidth, thumbHeight);
                    drawSelector(thumbX, thumbY, cursor == idx);
                    // The second button is placed two rows below the first, leaving room between
                    // the field and the confirm button.
                    baseTextY += idx != 0 ? rowHeight : 2 * rowHeight;
                }
                baseTextY = bottomY - 5 + thumbHeight + 4;
                gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameCanvas.smallFont.drawCentered(GameCanvas.backBuffer, center, baseTextY + 1, inputBuffer.toString());
                // The caret blinks, visible on 2 of every 4 frames. It sits at the right edge of
                // the centered text: for a 21-pixel name at x = center + 21 - 10 = center + 11.
                if(GameCanvas.frameCounter % 4 < 2)
                    GameCanvas.backBuffer.drawLine(center + GameCanvas.smallFont.stringWidth(inputBuffer.toString().trim()) -
                            (GameCanvas.smallFont.stringWidth(inputBuffer.toString().trim()) >> 1),
                            baseTextY + 1, center + GameCanvas.smallFont.stringWidth(inputBuffer.toString().trim()) -
                            (GameCanvas.smallFont.stringWidth(inputBuffer.toString().trim()) >> 1), baseTextY + 1 + GameCanvas.smallFont.height - 1);
                baseTextY += 2 * rowHeight;
                GameCanvas.smallFont.drawText(GameCanvas.backBuffer, center, baseTextY + 1, 37);
                drawOkButton();
                break;
            case 25:
                clearScreen();
                if(GameCanvas.levelGame.fromPause)
                    LevelGame.drawMessage(70, 153);
                else
                    LevelGame.drawMessage(92, 113);
                gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawItemList();
            break;

            case 26:
                // The icon strip holds 12 columns and 2 rows; a disabled cell shows its bottom-row
                // frame.
                int wd = GameFlow.levelIcons.getWidth() / 12;
                int hd = GameFlow.levelIcons.getHeight() >> 1;
                int index = 0;
                GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                LevelGame.drawBackground();
                while(index < 12)
                {
                    GameCanvas.setClipRect(SwimmerPool.slotPositions[index][0], SwimmerPool.slotPositions[index][1], wd, hd);
                    GameCanvas.drawImage(GameFlow.levelIcons, SwimmerPool.slotPositions[index][0] - index * wd, SwimmerPool.slotPositions[index][1] - 
                        (SwimmerPool.enabled[index] ? 0 : hd));
                    // The cell whose unlock value is still above bestBonus, while the previous
                    // cell's value is below it, gets a progress strip.
                    if(SwimmerPool.unlockLevels[index] - GameStore.getBestBonus() > 0 && SwimmerPool.unlockLevels[index == 0 ? index : index - 1] - GameStore.getBestBonus() < 0)
                    {
                        // With d = bestBonus minus the previous unlock value, the width is 4d + d
                        // - 1 = 5d - 1; for example, previous 8 and best 11 give 14 pixels. The
                        // inset is 4 when the two unlock values differ by 4, and 6 otherwise.
                        int barWidth = 4 * (GameStore.getBestBonus() - SwimmerPool.unlockLevels[index == 0 ? index : index - 1]) + (GameStore.getBestBonus() - SwimmerPool.unlockLevels[index == 0 ? 
                            index : index - 1] - 1);
                        int inset = SwimmerPool.unlockLevels[index] - SwimmerPool.unlockLevels[index == 0 ? index : index - 1] == 4 ? 4 : 6;
                        GameCanvas.setClipRect(SwimmerPool.slotPositions[index][0] + inset, SwimmerPool.slotPositions[index][1] + (hd - 4), barWidth, 4);
                        GameCanvas.drawImage(GameFlow.levelIcons, SwimmerPool.slotPositions[index][0] - index * wd, SwimmerPool.slotPositions[index][1]);
                    }
                    if(index == gridIndex)
                    {
                        GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        GameCanvas.drawImage(GameFlow.gridCursorImage, SwimmerPool.slotPositions[index][0] - 1, SwimmerPool.slotPositions[index][1]);
                    }
                    index++;
                }
                // The level description and the menu key show only for an enabled cell; the back
                // key always shows.
                if(SwimmerPool.enabled[gridIndex])
                {
                    drawLevelText(gridIndex);
                    drawMenuButton();
                }
                drawBackButton();
                return;

            case 28:
                // Opened during the game, the dialog is drawn over the existing frame instead of
                // the menu background.
                if(!fromGame)
                    clearScreen();

                if(currentState == 28)
                    LevelGame.drawMessage(70, 115);

                gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawItemList();
                break;

            case 30:
                clearScreen();
                drawMenuItems(helpItems);
                showMessage(21);
                drawOkButton();
            break;

            case 31:
                clearScreen();
                drawMenuItems(playItems);
                showMessage(19);
                drawOkButton();
            break;

            case 34:
                clearScreen();
                LevelGame.drawMessage(168, 167);
                drawTitleButton();
                return;

            case 35:
                clearScreen(); 
                drawMenuItems(languageItems);
                GameCanvas.setClipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                showMessage(154);
            break;

            default:
                return;
        }
        // Shared tail for every state that ended with break.
        drawMenuButton();
    }

    /**
     * A full menu background with no text line.
     */
    private static final void clearScreen()
    {
        drawBackground(GameCanvas.backBuffer, -1);
    }

    private static void drawBackground(Graphics gfx, int textId)
    {
        // The screen is filled with 0xff, then the level background is drawn. The header is
        // skipped in the credits (2) and help text (3), and textId -1 means no text line.
        gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        gfx.setColor(0xff);
        gfx.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        LevelGame.drawBackground();
        if(currentState != 2 && currentState != 3)
            gfx.drawImage(GameFlow.headerImage, GameCanvas.screenWidth - GameFlow.headerImage.getWidth() >> 1, 0, 20);
        if(textId != -1)
        {
            GameCanvas.smallFont.drawText(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, currentState == 3 ? GameCanvas.smallFont.height : bottomY, textId);
        }
     }

    // Moves the cursor up (0) or down (1), wrapping within count items
    public static void moveCursor(int direction, int count)
    {
        // Any other direction value leaves the cursor unchanged. For example, with count 3, going
        // back from 0 gives 2 and going forward from 2 gives 0.
        if(direction == 0)
        {
            cursor--;
            if(cursor < 0)
                cursor = count - 1;
        }else
        if(direction == 1)
        {
            cursor++;
            if(cursor > count -1)
                cursor = 0;
        }
    }

    /**
     * Modes 0 and 1 walk through cells 4-7 and 8-11 and jump into or out of the group 0-3; for
     * example, mode 1 moves 7 to 0 and 1 to 4. Modes 2 and 3 cycle through 0-3 and swap 4-7 with
     * 8-11 by adding or subtracting 4. Every case keeps gridIndex within 0..11.
     */
    private static void moveGrid(int mode)
    {
        if(mode == 0)
        {
            switch(gridIndex)
            {
                case 0:
                case 1:
                    gridIndex = 7;
                    break;
                case 2:
                case 3:
                    gridIndex = 11;
                    break;
                case 4:
                    gridIndex = 0;
                    break;
                case 8:
                    gridIndex = 3;
                    break;
                default:
                    gridIndex--;
                    break;
            }
        } else
        if(mode == 1)
        {
            switch(gridIndex)
            {
                case 0:
                case 1:
                    gridIndex = 4;
                    break;
                case 2:
                case 3:
                    gridIndex = 8;
                    break;
                case 7:
                    gridIndex = 0;
                    break;
                case 11:
                    gridIndex = 3;
                    break;
                default:
                    gridIndex++;
                    break;
            }
        } else
        if(mode == 2)
        {
            switch(gridIndex)
            {
                case 3:
                    gridIndex = 0;
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    gridIndex += 4;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    gridIndex -= 4;
                    break;
                default:
                    gridIndex++;
                    break;
            }
        } else
        if(mode == 3)
        {
            switch(gridIndex)
            {
                case 0:
                    gridIndex = 3;
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    gridIndex += 4;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    gridIndex -= 4;
                    break;
                default:
                    gridIndex--;
                break;
            }
        }
    }

    public final void saveProfile()
    {
        // The score entry gets a fresh array copied element by element from GameStore.currentName,
        // then the main menu is entered.
        int length = GameStore.currentName().length;
        byte[] temp = GameStore.currentName();
        byte[] copy = new byte[length];
        for (int i = 0; i < length; i++)
            copy[i] = temp[i];
        profileStore.addScore(copy, LevelGame.score);
        changeState(1);
    }

    private void handleKeys(StringBuffer buf)
    {
        // The combined SHIFT and G_LEFT mask deletes the last character and ends any letter cycle,
        // so the next letter press appends a new character.
        if (KeyInput.hasKey(KeyInput.SHIFT_PRESSED | KeyInput.G_LEFT_PRESSED) != 0)
        {
            if(buf.length() > 0)
            {
                buf.setLength(buf.length() - 1);
                newCharPending = true;
                charIndex = -1;
            }
        }else if(KeyInput.hasKey(64) != 0)
        {
            // Key codes 64 and 256 append the digits 0 and 1 directly, within each buffer's cap.
            if( (buf == nameBuffer && buf.length() < 10) ||
                 (buf == inputBuffer && buf.length() < 3 ))
            {
                buf.append('0');
            }
            lastKey = 64;
            newCharPending = true;
        }else if(KeyInput.hasKey(256) != 0)
        {/*char 1*/
            if( (buf == nameBuffer && buf.length() < 10) ||
                 (buf == inputBuffer && buf.length() < 3 ))
            {
                buf.append('1');
            }
            lastKey = 256;
            newCharPending = true;
        }else if(KeyInput.hasKey(512) != 0)
        {
            int keycode_1 = 512;
            /*char 2*/
            if( charIndex != -1)
            {
                if(lastKey != keycode_1)
                {
                    newCharPending = true;
                    charIndex = -1;
                }
            }
            cycleLetter(letters2, buf);
            lastKey = keycode_1;

        }else if(KeyInput.hasKey(1024) != 0)
        {
            int keycode_2 = 1024;
            /*char 3*/
            if(charIndex != -1)
            {
                if(lastKey != keycode_2)
                {
                    newCharPending = true;
                    charIndex = -1;
                }
            }
            cycleLetter(letters3, buf);
            lastKey = keycode_2;

        }else if(KeyInput.hasKey(2048) != 0)
        {
            int keycode_3 = 2048;
            /*char 4*/
            if(charIndex != -1)
            {
                if(lastKey != keycode_3)
                {
                    newCharPending = true;
                    charIndex = -1;
                }
            }
            cycleLetter(letters4, buf);
            lastKey = keycode_3;

        }else if(KeyInput.hasKey(4096) != 0)
        {
            int keycode_4 = 4096;
            /*char 5*/
            if(charIndex != -1)
            {
                if(lastKey != keycode_4)
                {
                    newCharPending = true;
                    charIndex = -1;
                }
            }
            cycleLetter(letters5, buf);
            lastKey = keycode_4;

        }else if(KeyInput.hasKey(8192) != 0)
        {
            int keycode_5 = 8192;
            /*char 6*/
            if(charIndex != -1)
            {
                if(lastKey != keycode_5)
                {
                    newCharPending = true;
                    charIndex = -1;
                }
            }
            cycleLetter(letters6, buf);
            lastKey = keycode_5;

        }else if(KeyInput.hasKey(16384) != 0)
        {
            int keycode_6 = 16384;
            /*char 7*/
            if(charIndex != -1)
            {
                if(lastKey != keycode_6)
                {
                    newCharPending = true;
                    charIndex = -1;
                }
            }
            cycleLetter(letters7, buf);
            lastKey = keycode_6;

        }else if(KeyInput.hasKey(32768) != 0)
        {
            int keycode_7 = 32768;
            /*char 8*/
            if(charIndex != -1)
            {
                if(lastKey != keycode_7)
                {
                    newCharPending = true;
                    charIndex = -1;
                }
            }
            cycleLetter(letters8, buf);
            lastKey = keycode_7;

        }else if(KeyInput.hasKey(65536) != 0)
        {
            int keycode_8 = 65536;
            /*char 9*/
            if(charIndex != -1)
            {
                if(lastKey != keycode_8)
                {
                    newCharPending = true;
                    charIndex = -1;
                }
            }
            cycleLetter(letters9, buf);
            lastKey = keycode_8;
        }
    }

    /**
     * Each array holds the letters for one key followed by its digit; letters7 and letters9 hold
     * five entries and the others four.
     */
    private final static char letters2[] = {
        'A','B','C','2'
    };
    private final static char letters3[] = {
        'D','E','F','3'
    };
    private final static char letters4[] = {
        'G','H','I','4'
    };
    private final static char letters5[] = {
        'J','K','L','5'
    };
    private final static char letters6[] = {
        'M','N','O','6'
    };
    private final static char letters7[] = {
            'P','Q','R','S','7'
    };
    private final static char letters8[] = {
        'T','U','V','8'
    };
    private final static char letters9[] = {
        'W','X','Y','Z','9'
    };

    /**
     * Advances the cycle for one key press. For example, pressing key 512 on an empty name appends
     * 'A', then changes it to 'B', 'C', '2' and back to 'A', as long as each press comes within 10
     * frames of the last.
     */
    private static void cycleLetter(char mappedChars[], StringBuffer buf)
    {
        charIndex++;
        if(charIndex >= mappedChars.length)
            charIndex = 0;

        if(buf == nameBuffer)
        {
            if(nameBuffer.length() < 10)
            {
                // For the longer buffer the key's final entry is appended and the cycle ends at
                // once.
                nameBuffer.append(mappedChars[mappedChars.length-1]);
            }
            charIndex = -1;

        }else
        {
            /*
                newCharPending is true when a new character should be started
            */
            if(newCharPending)
            {
                if(buf.length() < 3)
                {
                    buf.append(mappedChars[charIndex]);
                } else {
                    return; // full: a new character stays pending
                }
            } else {
                // Replaces the last character with the next letter from the same key.
                buf.setCharAt(inputBuffer.length()-1, mappedChars[charIndex]);
            }
            // Each letter press re-arms the 10-frame window, during which the same key keeps
            // cycling.
            cursorTimer = 10; //holding 10 frames
        }
        newCharPending = false;
    }

    private static void openCatalog()
    {
        GameCanvas.midlet.openCatalog();
    }

    /**
     * Loads the image groups in order. Before each load and after ensureLevelGame the bar grows by
     * a fifth of the screen width, and repaint with serviceRepaints forces the frame out while
     * update has not returned.
     */
    private void runLoading()
    {
        final int stepW = GameCanvas.screenWidth / 5;
        final int color = 0xBB9900;
        progress = 0;
        progress += stepW;
        GameCanvas.backBuffer.setColor(color);
        GameCanvas.backBuffer.fillRect(0, GameCanvas.screenHeight -9, progress, 9);
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();

        GameFlow.loadCommonImages();progress += stepW;
        GameCanvas.backBuffer.setColor(color);
        GameCanvas.backBuffer.fillRect(0, GameCanvas.screenHeight -9, progress, 9);
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        GameFlow.loadMenuImages();
        progress += stepW;
        GameCanvas.backBuffer.setColor(color);
        GameCanvas.backBuffer.fillRect(0, GameCanvas.screenHeight -9, progress, 9);
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        GameFlow.loadLevelSelectImages();
        progress += stepW;
        GameCanvas.backBuffer.setColor(color);
        GameCanvas.backBuffer.fillRect(0, GameCanvas.screenHeight -9, progress, 9);
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();

        GameFlow.loadGameImages();
        progress += stepW;
        GameCanvas.backBuffer.setColor(color);
        GameCanvas.backBuffer.fillRect(0, GameCanvas.screenHeight -9, progress, 9);
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();

        GameCanvas.ensureLevelGame();
        
            progress += stepW;
        GameCanvas.backBuffer.setColor(color);
        GameCanvas.backBuffer.fillRect(0, GameCanvas.screenHeight -9, progress, 9);
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        // A save result of -3 leads to state 34; any other result opens the main menu.
        if (GameCanvas.saveResult == -3)
        {
            changeState(34);
        } else
        changeState(1);
    }
   
    /**
     * Starts at 1; the only state stored before the first frame is whatever changeState sets.
     */
    public static int currentState = 1;

   /**
    * Set while the slot list and confirm dialogs act on deleting a profile; the back and decline
    * paths clear it.
    */
   public static boolean deletingProfile = false;
   /**
    * When set, choosing a named slot goes straight to the level picker, and the flag is cleared
    * there.
    */
   public static boolean retryFlag = false;
   /**
    * Page of the level picker, stepped within 1..3 when levelSlot wraps; it is stored as lives
    * minus one when a level is started.
    */
   public static int levelPage = 1;
   /**
    * Set true by play entry 17 and false by entry 20 before the slot list opens.
    */
   public static boolean relaxedMode = false;
}
