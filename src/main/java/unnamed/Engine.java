/*
 * Runs a MIDP canvas whose own thread drives a frame loop of about 70 ms: each frame ticks the
 * clocks, latches the keys pressed since the last frame, steps the current engine state and
 * repaints. The state moves from boot loading to the menus, level loading and the level. State
 * changes asked for with setState are applied at the start of the next frame, and fades run a
 * fixed number of frames before their target state. The menu and level classes read the shared
 * static state and call the static helpers for keys, clocks, texts, font drawing, word wrap, the
 * effect pool and maths. Options, progress, records and score state are kept in one record,
 * written by save() and read back once by load() during boot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas of IncaQ: runs the frame loop on its own thread, switches between
 * the menu, the level loader and the level, and keeps the shared state every
 * other class reads (screen, keys, clocks, text and fonts, sprite sheets,
 * effects, progress and its record store).
 */
public final class Engine extends GraphicsCanvas implements Runnable {

    // ---- engine states (setState / startFade codes used by the menu and the level) ----
    static final int STATE_PLAY = 0;        // level running
    static final int STATE_MENU = 1;        // menu screens (main menu or the pause menu)
    static final int STATE_LOAD = 2;        // level loading through GameLevel.loadStep()
    static final int STATE_RESUME = 3;      // leave the pause menu shown after an interruption
    static final int STATE_LEAVE = 4;       // leave the level for the menu screen pendingScreen
    static final int STATE_QUIT = 5;        // quit the MIDlet
    static final int STATE_SOUND = 6;       // first-run language chosen: go on to the sound prompt
    static final int STATE_BOOT = 7;        // loading at start
    static final int STATE_FADE = 8;        // fading out the level before fadeTarget

    /**
     * Frame budget in milliseconds; run() sleeps whatever is left of it, so the loop aims at about
     * 14 frames a second.
     */
    private static final int FRAME_TIME = 70;
    /**
     * Number of frames a fade lasts before its target state is entered; paintOverlay also uses it
     * to size the fade bands.
     */
    private static final int FADE_FRAMES = 6;
    private static final int START_LIVES = 3;
    private static final String RECORD_STORE = "IncaQ";

    // ---- display ----
    static IncaQ midlet;
    static int screenWidth;
    static int screenHeight;
    static int playfieldBottom;

    // ---- states and screens ----
    static MenuScreen menu;
    static GameLevel game;
    private static boolean gameReady;
    /**
     * Current engine state; update() and paint() both switch on it. It starts in STATE_BOOT, so
     * the first frames run boot().
     */
    private static int state = STATE_BOOT;
    /**
     * A state asked for through setState; enterState applies it at the start of the next update().
     * -1 means none is pending.
     */
    private static int requestedState = -1;
    private static int fadeTarget;
    private static int fadeStep;
    private static int bootStep;
    /**
     * While true, paint() shows the loading screen instead of the menu or the level, except during
     * a fade.
     */
    private static boolean loading;
    private static int progress;
    /**
     * Menu screen that STATE_LEAVE navigates to; screen 19 also adds the survival results to the
     * statistics first.
     */
    static int pendingScreen;
    static int returnScreen;
    static boolean redirectScreens;
    /**
     * True while the pause menu is over the level; tickClocks then gives a zero delta, so the game
     * clock stands still.
     */
    static boolean inGame;
    static boolean altPauseMenu;
    static boolean pauseRequested;
    static boolean quickStart;
    /**
     * Stays -1 until load() reads a complete record or the sound prompt is reached; boot() treats
     * -1 as a first run.
     */
    static int savedState = -1;
    static String externalLink;
    private static boolean cheats;

    // ---- frame loop ----
    private Thread thread;
    private boolean running;
    private boolean paused;

    // ---- keys: logical codes 1..16 are bits of these masks ----
    private static int downKeys;
    /**
     * downKeys holds the bits of the keys held now, and newKeys the bits pressed since the last
     * frame latched them. The key callbacks write both, and run() reads them, under the
     * Engine.class lock.
     */
    private static int newKeys;
    /**
     * Per-frame copies read by isPressed and keyDown: frameKeys holds that frame's new presses and
     * frameHeld those plus the held keys, so a key pressed and released between two frames still
     * reads as down for one frame.
     */
    private static int frameKeys;
    private static int frameHeld;
    /**
     * Last raw key code; pollInput moves it to lastKey and clears it.
     */
    private static int rawKey;
    static final int noKey = 0;
    static final int keyClear = -8;
    static int lastKey = noKey;
    /**
     * Key codes of the UP and DOWN game actions, looked up once in the constructor.
     */
    static int switchKey;
    static int altSwitchKey;
    private static int softLeft = -1;
    private static int softRight = -1;
    /**
     * Digits typed so far while cheats are on; pendingCheat holds a finished code until the next
     * level frame hands it to the level.
     */
    private static int cheatCode;
    private static int pendingCheat = -1;

    // ---- clocks ----
    private static long startMillis;
    private static long lastMillis;
    /**
     * Milliseconds since the constructor ran; it keeps counting while the pause menu is open,
     * unlike gameTime.
     */
    private static int realTime;
    /**
     * Sum of the frame deltas, so it only advances outside the pause menu; now() returns it.
     */
    private static int gameTime;
    private static int delta;
    /**
     * When not -1, the next tickClocks sets gameTime to this value and then clears it.
     */
    static int clockTarget = -1;
    private static final Random rand = new Random();

    // ---- text and fonts ----
    static String language = "EN";
    static boolean languageSelectable = true;
    /**
     * One string per line of the language file, indexed by text id. It is null after freeResources
     * until loadLanguage runs again.
     */
    private static String[] texts;
    static SpriteSheet fontSprites;
    /**
     * A character's font frame is its index in this string, which runs from the space through the
     * Latin-1 letters. drawChar draws anything not found here as '?'.
     */
    static String fontChars = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~"
            + "\u00a1\u00a2\u00a3\u00a4\u00a5\u00a6\u00a7\u00a8\u00a9\u00aa\u00ab\u00ac\u00ad\u00ae\u00af"
            + "\u00b0\u00b1\u00b2\u00b3\u00b4\u00b5\u00b6\u00b7\u00b8\u00b9\u00ba\u00bb\u00bc\u00bd\u00be\u00bf"
            + "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf"
            + "\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d7\u00d8\u00d9\u00da\u00db\u00dc\u00dd\u00de\u00df"
            + "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef"
            + "\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff";
    static int fontHeight;
    /**
     * Set by drawWrapped: all lines when it only measures, the lines left undrawn when it draws.
     */
    static int lineCount;
    static SpriteSheet hudFont;
    /**
     * A character's HUD frame is its index here; drawHud leaves a gap for any other character.
     */
    private static final String hudChars = "0123456789:THO";

    // ---- shared pictures, sheets and players ----
    static Image logoImage;
    static SpriteSheet ballSheet;
    static AnimationPlayer ballAnim;
    static SpriteSheet effectSheet;
    static AnimationPlayer pointerAnim;
    static SpriteSheet helpImage;
    static SpriteSheet helpIcons;
    static AnimationPlayer helpAnim;
    static SpriteSheet slotArrows;
    static SpriteSheet targetMarker;

    // ---- effects: type 0 ball burst, 1 menu sparkle, 2 ammo bonus, 3 armoured hit ----
    private static final String[] effectNames = { "burst", "sparkle", "plus10", "hit" };
    /**
     * Fixed pool of 14 effect players, allocated once in boot(). A slot is free while its
     * effectStates entry is -1 and in use while it is 0.
     */
    private static final AnimationPlayer[] effects = new AnimationPlayer[14];
    static int[] effectStates = new int[14];

    // ---- music and sounds, by the index MusicPlayer.play takes ----
    private static final String[] tracks = { "title", "sfx01.amr", "sfx02.amr", "sfx03.amr", "sfx04.amr",
            "sfx05.amr", "sfx06.amr", "sfx07.amr", "sfx08.amr", "sfx09.amr", "sfx10.amr", "sfx11.amr",
            "sfx12.amr", "sfx13.amr", "sfx14.amr" };

    // ---- options ----
    static boolean soundOn;
    static int aimSpeed;

    // ---- story ----
    static int chapter;
    static int stage;
    static int unlockedChapters;
    static boolean[] stagesCleared = new boolean[10];
    static int lives;
    static int storyScore;
    static int storyHighScore;
    static int levelsCleared;
    static boolean gameCompleted;
    static boolean progressChanged;

    // ---- temples ----
    static int templeIndex;
    static int adventureStage;
    static int templeProgress;
    static int adventureLives;
    static int adventureScore;
    static int adventureHighScore;
    private static boolean adventureSaved;
    static int[] slots = new int[3];
    static int[] startItems = new int[3];
    static int coins;

    // ---- survival ----
    static int shamanLevel;
    static int unlockedSurvival;
    static int shamanHighScore;
    static boolean resultWon;
    static int resultMisses;
    static int resultHits;
    static int resultKills;
    static int resultTime;
    static int resultScore;
    static int statGames;
    static int statWins;
    static int statSpellsBroken;
    static int statTime;
    static int statPoints;

    // ---- online score: the total kept for a later submission and the last one the server took ----
    static boolean offline;
    static int currentScore;
    static int lastScore;
    static int pendingScore;

    /**
     * Looks up the UP and DOWN key codes, starts both clocks at the current time and puts this
     * canvas on the display. All loading waits for the frame loop.
     */
    public Engine(Display d, IncaQ m) {
        midlet = m;
        switchKey = getKeyCode(UP);
        altSwitchKey = getKeyCode(DOWN);
        startMillis = System.currentTimeMillis();
        lastMillis = startMillis;
        d.setCurrent(this);
    }

    /**
     * The loop thread is created only the first time; later calls just set running again.
     */
    public final void start() {
        running = true;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Restarting lastMillis here keeps the time spent hidden out of the next frame's delta.
     */
    public final void showNotify() {
        lastMillis = System.currentTimeMillis();
        paused = false;
    }

    /**
     * The paused flag makes a repeated hide act only once. In a running level it asks for the
     * pause menu, which the first STATE_PLAY update after showNotify opens, because run() skips
     * updates while paused.
     */
    public final void hideNotify() {
        if (!paused) {
            paused = true;
            MusicPlayer.stop();
            if (state == STATE_PLAY) {
                altPauseMenu = true;
                pauseRequested = true;
            }
        }
    }

    public final void run() {
        try {
            while (running) {
                long frameStart = System.currentTimeMillis();
                if (!paused) {
                    tickClocks(frameStart);
                    // Latches this frame's input and clears newKeys for the next frame. It uses
                    // the same lock as the key callbacks and resetInput, since a static
                    // synchronized method also locks Engine.class.
                    synchronized (Engine.class) {
                        frameKeys = newKeys;
                        frameHeld = downKeys | newKeys;
                        newKeys = 0;
                    }
                    update();
                    repaint();
                    serviceRepaints();
                }
                // Sleeps what is left of the 70 ms budget, at least 1 ms: a frame that took 50 ms
                // sleeps 20, and one that took 90 ms sleeps 1. A paused loop still sleeps this way
                // without updating.
                long sleep = FRAME_TIME - (System.currentTimeMillis() - frameStart);
                Thread.sleep(sleep > 0 ? sleep : 1);
            }
        } catch (Exception e) {
        }
        // Reached when running turns false through STATE_QUIT or when an exception leaves the
        // loop; either way the music stops and the MIDlet is destroyed.
        MusicPlayer.stop();
        midlet.destroyApp(true);
    }

    private static void tickClocks(long millis) {
        // Each frame's elapsed time comes from the previous frame's timestamp, so a slow frame
        // yields a larger delta for timers that use getDelta.
        int elapsed = (int) (millis - lastMillis);
        lastMillis = millis;
        realTime = (int) (millis - startMillis);
        // the game clock stops while the pause menu is open
        delta = inGame ? 0 : elapsed;
        gameTime += delta;
        // A one-shot override: a clockTarget of 5000 sets gameTime to 5000 this frame, clockTarget
        // goes back to -1, and the sum continues from there.
        if (clockTarget != -1) {
            gameTime = clockTarget;
            clockTarget = -1;
        }
    }

    private void update() {
        // A pending state is applied before the current state's step, so a setState call made
        // during a frame takes effect at the start of the next one.
        if (requestedState != -1) {
            int s = requestedState;
            requestedState = -1;
            enterState(s);
        }
        switch (state) {
            case STATE_BOOT:
                boot();
                break;
            case STATE_MENU:
                menu.update();
                updateEffects();
                break;
            case STATE_LOAD:
                // loadStep is called once a frame until it returns true; only then is the level
                // marked ready and started.
                if (game.loadStep()) {
                    gameReady = true;
                    enterState(STATE_PLAY);
                }
                break;
            case STATE_PLAY:
                game.update();
                // A pause asked for by hideNotify is handled after game.update. The state switches
                // to the menu directly, without enterState, so the level stays loaded, and inGame
                // stops the game clock. game.tick is skipped for that frame.
                if (pauseRequested) {
                    pauseRequested = false;
                    inGame = true;
                    state = STATE_MENU;
                    menu.navigate(0);
                } else {
                    game.tick();
                    // A typed cheat reaches the level only if this frame left the level running;
                    // it is cleared at the end of every STATE_PLAY frame either way.
                    if (pendingCheat != -1 && state == STATE_PLAY) {
                        game.onKey(pendingCheat);
                    }
                }
                pendingCheat = -1;
                break;
            case STATE_FADE:
                // Counts frames, so with 70 ms frames a fade lasts about 420 ms before fadeTarget
                // is entered.
                if (++fadeStep >= FADE_FRAMES) {
                    enterState(fadeTarget);
                }
                break;
        }
    }

    private void enterState(int s) {
        // Performs a state change and its setup; codes without a case here, such as STATE_MENU,
        // STATE_BOOT or STATE_FADE, change nothing.
        switch (s) {
            case STATE_PLAY:
                state = STATE_PLAY;
                loading = false;
                // Clearing the latched keys keeps a key still down from the loading or menu frames
                // from acting in the first level frame. The soft keys show text 6 on the left and
                // the level's help label on the right.
                resetInput();
                setSoftKeys(6, game.helpSoftKey());
                break;
            case STATE_LOAD:
                inGame = false;
                gameReady = false;
                // Menu resources are released before the level loads, and setLoading(true)
                // restarts the bar at 0 for loadStep's progress.
                menu.release();
                setLoading(true);
                state = STATE_LOAD;
                break;
            case STATE_RESUME:
                inGame = false;
                enterState(STATE_PLAY);
                break;
            case STATE_LEAVE:
                inGame = false;
                if (pendingScreen == 19) {
                    addResults();
                }
                // freeResources drops the level and the texts after saving, so the language is
                // loaded again before the menu reads any text. A progress change sets
                // redirectScreens for the menu.
                save();
                freeResources(true);
                loadLanguage(language);
                if (progressChanged) {
                    progressChanged = false;
                    redirectScreens = true;
                }
                menu.load();
                state = STATE_MENU;
                menu.navigate(pendingScreen);
                loading = false;
                break;
            case STATE_QUIT:
                save();
                // Ends the while loop in run(), which then stops the music and destroys the
                // MIDlet.
                running = false;
                break;
            case STATE_SOUND:
                // sound stays off until the player answers the prompt
                soundOn = false;
                // Marks that the first-run choice is made, so boot's first-run test no longer
                // holds for savedState.
                savedState = 0;
                state = STATE_MENU;
                menu.navigate(11);
                break;
        }
    }

    // loading at start, one step a frame
    private void boot() {
        // Runs one step per frame so the loading screen repaints between steps; the bar shows 0,
        // 25, 50, 75 and 100 after steps 0 to 4.
        switch (bootStep) {
            case 0:
                screenWidth = getWidth();
                screenHeight = getHeight();
                loading = true;
                externalLink = midlet.getAppProperty("MoreGamesURL");
                cheats = "true".equals(midlet.getAppProperty("Cheats"));
                quickStart = "true".equals(midlet.getAppProperty("QuickStart"));
                // load() reads the saved record here, so step 1 loads the stored language rather
                // than the default.
                load();
                break;
            case 1:
                loadLanguage(language);
                fontSprites = new SpriteSheet();
                fontSprites.setImage(0, loadImage("font.png"));
                fontSprites.load(openStream("font.dat"));
                fontHeight = fontSprites.getClipHeight(0);
                // Leaves one font line plus 2 px at the bottom for the soft keys: a 208 px screen
                // with a 10 px font gives 196.
                playfieldBottom = screenHeight - fontHeight - 2;
                break;
            case 2:
                ballSheet = new SpriteSheet();
                ballSheet.loadSimple("balls_ani.dat", "balls.png", "balls.dat");
                ballAnim = new AnimationPlayer(ballSheet);
                effectSheet = new SpriteSheet();
                effectSheet.loadSimple("effects_ani.dat", "effects.png", "effects.dat");
                pointerAnim = new AnimationPlayer(effectSheet);
                pointerAnim.playByName("pointer");
                ParticlePool.init(effectSheet);
                // Every effect player shares effectSheet and is created once; resetEffects then
                // marks all slots free.
                for (int i = 0; i < effects.length; i++) {
                    effects[i] = new AnimationPlayer(effectSheet);
                }
                resetEffects();
                break;
            case 3:
                helpImage = new SpriteSheet();
                helpImage.loadSimple("help_ani.dat", "help.png", "help.dat");
                helpAnim = new AnimationPlayer(helpImage);
                helpAnim.playByName("help");
                helpIcons = new SpriteSheet();
                helpIcons.setImage(0, loadImage("helpicons.png"));
                helpIcons.load(openStream("helpicons.dat"));
                slotArrows = new SpriteSheet();
                slotArrows.setImage(0, loadImage("slotarrows.png"));
                slotArrows.load(openStream("slotarrows.dat"));
                targetMarker = new SpriteSheet();
                targetMarker.setImage(0, loadImage("target.png"));
                targetMarker.load(openStream("target.dat"));
                break;
            case 4:
                MusicPlayer.init(tracks);
                menu = new MenuScreen();
                menu.load();
                break;
            default:
                loading = false;
                // Without a saved record, and with language selection allowed, the menu opens on
                // screen 13. Otherwise the sound prompt follows at once through STATE_SOUND. The
                // return skips the progress update.
                if (savedState == -1 && languageSelectable) {
                    state = STATE_MENU;
                    menu.navigate(13);
                } else {
                    enterState(STATE_SOUND);
                }
                return;
        }
        progress = bootStep * 25;
        bootStep++;
    }

    // ---- states and screens ----

    static void setState(int s) {
        // Deferred: the next update() applies it, so the caller's current frame finishes in the
        // old state.
        requestedState = s;
    }

    static void startFade(int s) {
        fadeTarget = s;
        fadeStep = 0;
        // Unlike setState, this switches the state at once. The level keeps painting under the
        // fade bands until fadeTarget is entered FADE_FRAMES frames later.
        state = STATE_FADE;
    }

    // leaves the level for a menu screen (or command) without unloading it
    static void enterScreen(int screen) {
        // The level object stays in game; only the menu's resources are loaded.
        inGame = false;
        state = STATE_MENU;
        menu.load();
        menu.navigate(screen);
    }

    // closes the pause menu
    static void closePauseMenu() {
        // Clearing inGame lets the game clock run again, and emptying the latched keys keeps the
        // key that closed the menu from acting in the level.
        inGame = false;
        resetInput();
        setSoftKeys(6, game.helpSoftKey());
    }

    static void setLoading(boolean on) {
        loading = on;
        progress = 0;
    }

    static void setProgress(int percent) {
        progress = percent;
    }

    // offers a registered player to submit a new total score online, once, before screen s
    static int redirectScreen(int s) {
        // redirectScreens is cleared whatever the outcome. Example: high scores of 1000, 500 and
        // 200 make 1700; with lastScore at 1500 and pendingScore at 0, 1700 becomes pending, s is
        // kept in returnScreen and screen 48 is returned. A second call with the same total
        // returns s.
        redirectScreens = false;
        int total = storyHighScore + adventureHighScore + shamanHighScore;
        if (ServerTask.registered && total > lastScore && total != pendingScore) {
            pendingScore = total;
            returnScreen = s;
            return 48;
        }
        return s;
    }

    static void freeResources(boolean level) {
        // Texts are dropped in both cases; a level exit also drops the level, its ready flag and
        // the HUD font.
        texts = null;
        if (level) {
            game = null;
            gameReady = false;
            GameLevel.releaseHudFont();
        }
    }

    static void drawGameBackground(Graphics g) {
        // Menus drawn over the level paint it only once it has finished loading.
        if (game != null && gameReady) {
            game.paint(g);
        }
    }

    // ---- painting ----

    public final void paint(Graphics g) {
        // Each frame starts from a full-screen clip, whatever clip earlier drawing left behind.
        g.setClip(0, 0, screenWidth, screenHeight);
        // During a fade the level is drawn even while loading is set, so the loading screen does
        // not replace the fade.
        if (state == STATE_BOOT || (loading && state != STATE_FADE)) {
            paintLoading(g);
            return;
        }
        switch (state) {
            case STATE_MENU:
                menu.paint(g);
                paintEffects(g);
                break;
            case STATE_PLAY:
            case STATE_FADE:
                game.paint(g);
                break;
        }
    }

    private static void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (logoImage != null) {
            g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, screenHeight / 8, 0);
        }
        // The bar is two thirds of the screen wide and centred: a 176 px screen gives a 117 px bar
        // at x 29, and at 50 % the fill is (117 - 3) * 50 / 100 = 57 px.
        int barWidth = screenWidth * 2 / 3;
        int barX = (screenWidth - barWidth) / 2;
        int barY = screenHeight * 3 / 4;
        g.setColor(13412864);
        g.drawRect(barX, barY, barWidth, 6);
        g.fillRect(barX + 2, barY + 2, (barWidth - 3) * progress / 100, 3);
    }

    // last layer of the level: soft-key labels and the fade
    static void paintOverlay(Graphics g) {
        drawSoftKeys(g);
        if (state == STATE_FADE) {
            // Two black bands grow from the top and the bottom. On a 208 px screen at fadeStep 3
            // each band is 208 * 3 / 12 = 52 px, and the bands meet at fadeStep 6.
            int h = screenHeight * fadeStep / (FADE_FRAMES * 2);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, h);
            g.fillRect(0, screenHeight - h, screenWidth, h);
        }
    }

    static void setSoftKeys(int left, int right) {
        // A negative id hides that label.
        softLeft = left;
        softRight = right;
    }

    static void drawSoftKeys(Graphics g) {
        // The labels sit one pixel above a font line's height from the bottom; the left one starts
        // at x 2 and the right one ends at screenWidth - 2.
        int y = screenHeight - fontHeight - 1;
        if (softLeft >= 0) {
            drawStringAt(g, getText(softLeft), 2, y);
        }
        if (softRight >= 0) {
            drawString(g, getText(softRight), screenWidth - 2, y, Graphics.RIGHT);
        }
    }

    // ---- keys ----

    private int keyBits(int code) {
        // One key can set several logical bits, so it counts under several codes. Digit keys have
        // fixed bits and other keys go through their game action: '2' sets bits 5, 10 and 15,
        // while an UP action sets only 5 and 10, so bit 15 comes only from '2'. Codes -6 and -7
        // set bits 1 and 2, and unknown keys give 0.
        int bits = 0;
        switch (code) {
            case -6: bits = 1 << 1; break;
            case -7: bits = 1 << 2; break;
            case KEY_NUM1: bits = 1 << 14; break;
            case KEY_NUM2: bits = (1 << 5) | (1 << 10) | (1 << 15); break;
            case KEY_NUM3: bits = 1 << 16; break;
            case KEY_NUM4: bits = (1 << 3) | (1 << 8); break;
            case KEY_NUM5: bits = (1 << 7) | (1 << 13); break;
            case KEY_NUM6: bits = (1 << 4) | (1 << 9); break;
            case KEY_NUM8: bits = (1 << 6) | (1 << 11) | (1 << 12); break;
            default:
                int action = 0;
                try {
                    // If getGameAction throws, the action stays 0 and no bit is set.
                    action = getGameAction(code);
                } catch (Exception e) {
                }
                switch (action) {
                    case UP: bits = (1 << 5) | (1 << 10); break;
                    case DOWN: bits = (1 << 6) | (1 << 11) | (1 << 12); break;
                    case LEFT: bits = (1 << 3) | (1 << 8); break;
                    case RIGHT: bits = (1 << 4) | (1 << 9); break;
                    case FIRE: bits = (1 << 7) | (1 << 13); break;
                }
        }
        return bits;
    }

    protected final void keyPressed(int code) {
        // Kept for pollInput, which hands it to lastKey for code that needs the raw key instead of
        // the logical bits.
        rawKey = code;
        int bits = keyBits(code);
        synchronized (Engine.class) {
            newKeys |= bits;
            downKeys |= bits;
        }
        // cheat numbers: digits, then '#' sends them to the level, '*' clears
        if (cheats && state == STATE_PLAY) {
            if (code >= KEY_NUM0 && code <= KEY_NUM9) {
                // Keeps the last four digits: typing 1, 2, 3, 4, 5 leaves 2345.
                cheatCode = (cheatCode * 10 + code - KEY_NUM0) % 10000;
            } else if (code == KEY_POUND) {
                pendingCheat = cheatCode;
                cheatCode = 0;
            } else if (code == KEY_STAR) {
                cheatCode = 0;
            }
        }
    }

    protected final void keyReleased(int code) {
        // Only downKeys is cleared, so a press already in newKeys still reaches the next frame.
        int bits = keyBits(code);
        synchronized (Engine.class) {
            downKeys &= ~bits;
        }
    }

    static boolean isPressed(int key) {
        // True only in the frame that latched a new press of the key.
        return (frameKeys & (1 << key)) != 0;
    }

    static boolean keyDown(int key) {
        return (frameHeld & (1 << key)) != 0;
    }

    // milliseconds the key was held during the last frame
    static int keyHeld(int key) {
        // A held key reports the frame's delta, which is 0 while the pause menu stops the game
        // clock.
        return keyDown(key) ? delta : 0;
    }

    static void pollInput() {
        // Hands the raw code to lastKey once and clears it, so the same press is not seen twice.
        lastKey = rawKey;
        rawKey = noKey;
    }

    static synchronized void resetInput() {
        frameKeys = 0;
        frameHeld = 0;
        newKeys = 0;
    }

    // ---- text ----

    static void loadLanguage(String lang) {
        try {
            // A missing file makes openStream return null, the first read then throws and texts
            // becomes empty, so every getText returns "".
            DataInputStream in = openStream(lang + ".txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            // Drops a leading byte-order mark so that text 0 starts with its first real character.
            if (all.length() > 0 && all.charAt(0) == '\ufeff') {
                all = all.substring(1);
            }
            Vector lines = new Vector();
            int start = 0;
            // Each line is one text whose id is the line's index from 0; the <= test also keeps an
            // empty text after a final newline. Carriage returns are cut, and a written
            // backslash-n becomes a line break.
            while (start <= all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                lines.addElement(replace(line, "\\n", "\n"));
                start = end + 1;
            }
            texts = new String[lines.size()];
            lines.copyInto(texts);
        } catch (Exception e) {
            texts = new String[0];
        }
    }

    private static String replace(String s, String from, String to) {
        int i;
        // The loop ends because the replacement "\n" holds no backslash that could match again.
        while ((i = s.indexOf(from)) >= 0) {
            s = s.substring(0, i) + to + s.substring(i + from.length());
        }
        return s;
    }

    static String getText(int id) {
        // Negative ids go through MenuScreen.mapTextId: -999 returns MenuScreen.statusText, and
        // any other negative result gives null, which the draw methods skip.
        if (id < 0) {
            id = MenuScreen.mapTextId(id);
            if (id == -999) {
                return MenuScreen.statusText;
            }
            if (id < 0) {
                return null;
            }
        }
        // An id past the loaded texts, or no texts loaded, gives an empty string.
        if (texts == null || id >= texts.length) {
            return "";
        }
        return texts[id];
    }

    // ---- fonts ----

    static int drawChar(Graphics g, char c, int x, int y) {
        // The advance is the frame's clip width plus 1 px of spacing. A space advances without
        // drawing, and a null g only measures, which textWidth and wrap rely on.
        int frame = fontChars.indexOf(c);
        if (frame < 0) {
            frame = fontChars.indexOf('?');
        }
        if (g != null && c != ' ') {
            fontSprites.drawFrame(g, frame, x, y, false);
        }
        return fontSprites.getClipWidth(frame) + 1;
    }

    static int textWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += drawChar(null, s.charAt(i), 0, 0);
        }
        return w;
    }

    // anchor: Graphics.HCENTER centres on the screen, RIGHT ends at x, else starts at x; returns the left x
    static int drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return x;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // HCENTER ignores x: on a 176 px screen a 40 px text starts at x 68.
            x = (screenWidth - textWidth(s)) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(s);
        }
        drawStringAt(g, s, x, y);
        return x;
    }

    static void drawStringAt(Graphics g, String s, int x, int y) {
        if (s == null) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            x += drawChar(g, s.charAt(i), x, y);
        }
    }

    /**
     * Word-wraps s between the margins x and width - x, lines gap pixels apart, centred or
     * from x; firstLine lines are skipped and drawing stops above bottom (0: no limit).
     * g == null only measures. Sets lineCount (all lines when measuring, lines left below
     * bottom when drawing) and returns the y under the text.
     */
    static int drawWrapped(Graphics g, String s, int x, int y, int gap, int width, boolean centre,
            int firstLine, int bottom) {
        // The wrap width is the room between the margins: with x at 8 and width at 176 the text
        // wraps to 160 px, and a centred 100 px line then starts at 8 + (160 - 100) / 2 = 38.
        Vector lines = wrap(s, width - x * 2);
        int step = fontHeight + gap;
        if (g == null) {
            lineCount = lines.size();
            return y + lines.size() * step;
        }
        int line = firstLine;
        for (; line < lines.size(); line++) {
            // bottom 0 never stops drawing; otherwise the first line whose lower edge would pass
            // bottom, and all after it, stay undrawn.
            if (bottom != 0 && y + fontHeight > bottom) {
                break;
            }
            String text = (String) lines.elementAt(line);
            drawStringAt(g, text, centre ? x + (width - x * 2 - textWidth(text)) / 2 : x, y);
            y += step;
        }
        // Lines from where drawing stopped to the end of the text; 0 when all of them fitted.
        lineCount = lines.size() - line;
        return y;
    }

    private static Vector wrap(String s, int maxWidth) {
        // Every '\n' breaks a line; within a part, each character's width is added before the
        // overflow test. Consecutive newlines give empty lines, so "ab\n\ncd" yields "ab", "" and
        // "cd", and an empty string yields one empty line.
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int newline = s.indexOf('\n', start);
            int end = newline < 0 ? s.length() : newline;
            int lineStart = start;
            do {
                int w = 0;
                int i = lineStart;
                int space = -1;
                while (i < end) {
                    char c = s.charAt(i);
                    if (c == ' ') {
                        space = i;
                    }
                    w += drawChar(null, c, 0, 0);
                    // The i > lineStart test puts at least one character on each line, so even a
                    // character wider than maxWidth advances the loop.
                    if (w > maxWidth && i > lineStart) {
                        break;
                    }
                    i++;
                }
                // On overflow the line ends at its last space after lineStart; a single word too
                // wide for the line is cut at the overflowing character, which starts the next
                // line.
                int cut = (i < end && space > lineStart) ? space : i;
                lines.addElement(s.substring(lineStart, cut));
                lineStart = cut;
                // Spaces at the break are skipped so that the next line does not start with them.
                while (lineStart < end && s.charAt(lineStart) == ' ') {
                    lineStart++;
                }
            } while (lineStart < end);
            if (newline < 0) {
                break;
            }
            start = newline + 1;
        }
        return lines;
    }

    // HUD text with hudFont; draw == false only measures; returns the width
    static int drawHud(Graphics g, String s, int x, int y, boolean draw) {
        // Characters not in hudChars advance half the width of frame 0 plus 1 px without drawing;
        // with draw false nothing is drawn and only the width is summed.
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            int frame = hudChars.indexOf(s.charAt(i));
            if (frame < 0) {
                w += hudFont.getClipWidth(0) / 2 + 1;
                continue;
            }
            if (draw) {
                hudFont.drawFrame(g, frame, x + w, y, false);
            }
            w += hudFont.getClipWidth(frame) + 1;
        }
        if (draw) {
            // Leaves the clip at the full screen for whatever is drawn next.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        return w;
    }

    // ---- resources ----

    static Image loadImage(String name) {
        try {
            // All resources are under /incaq/; a missing or unreadable picture gives null.
            return Image.createImage("/incaq/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    static DataInputStream openStream(String name) {
        // Gives null when the resource is missing; loadLanguage, for one, then fails on its first
        // read and falls back to no texts.
        InputStream in = Engine.class.getResourceAsStream("/incaq/" + name);
        return in == null ? null : new DataInputStream(in);
    }

    // ---- clocks and maths ----

    static int now() {
        return gameTime;
    }

    static int getRealTime() {
        return realTime;
    }

    static int getDelta() {
        return delta;
    }

    static int random(int n) {
        return rand.nextInt(n);
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    // degrees in, sine times 1024 out
    static int sin(int degrees) {
        // sin(90) gives 1024 and sin(270) gives -1024; the cast truncates toward zero.
        return (int) (Math.sin(Math.toRadians(degrees)) * 1024);
    }

    static int cos(int degrees) {
        return (int) (Math.cos(Math.toRadians(degrees)) * 1024);
    }

    // scales the vector to length 256 and returns its length before
    static int normalize(int[] v) {
        // Computed in double so that large components do not overflow int. Example: (3, 4) has
        // length 5 and becomes (153, 204) as the divisions truncate; a zero vector stays unchanged
        // and 0 is returned.
        int length = (int) Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1]);
        if (length != 0) {
            v[0] = v[0] * 256 / length;
            v[1] = v[1] * 256 / length;
        }
        return length;
    }

    // a particle speed: random within -v..v, so the pieces of a burst scatter
    static int randomSpread(int v) {
        // randomSpread(3) draws random(7) - 3, a value from -3 to 3.
        return random(v * 2 + 1) - v;
    }

    // ---- effects ----

    static void spawnEffect(int type, int x, int y) {
        // Takes the first free slot; when all 14 are busy, the effect is dropped. type indexes
        // effectNames, 0 to 3.
        for (int i = 0; i < effects.length; i++) {
            if (effectStates[i] == -1) {
                effectStates[i] = 0;
                effects[i].reset();
                effects[i].setPosition(x, y);
                effects[i].playByName(effectNames[type]);
                return;
            }
        }
    }

    // effects run on the game clock in the level, on the real clock in the menus
    static void updateEffects() {
        for (int i = 0; i < effects.length; i++) {
            if (effectStates[i] != -1) {
                effects[i].advance(state != STATE_PLAY);
                // A slot is freed once its player no longer has an animation definition.
                if (effects[i].getDef() == null) {
                    effectStates[i] = -1;
                }
            }
        }
    }

    static void paintEffects(Graphics g) {
        for (int i = 0; i < effects.length; i++) {
            if (effectStates[i] != -1) {
                effects[i].render(g);
            }
        }
    }

    static void resetEffects() {
        for (int i = 0; i < effectStates.length; i++) {
            effectStates[i] = -1;
        }
    }

    // ---- progress ----

    static boolean checkAllCleared(boolean cleared) {
        // True when every stage equals cleared, so with false it means no stage has been cleared
        // yet.
        for (int i = 0; i < stagesCleared.length; i++) {
            if (stagesCleared[i] != cleared) {
                return false;
            }
        }
        return true;
    }

    // story game over: lives and score start again, the chapters stay unlocked
    static void resetStory() {
        lives = START_LIVES;
        storyScore = 0;
        stage = 1;
    }

    static void setAdventureSaved(boolean saved) {
        adventureSaved = saved;
        // Clearing the saved adventure also puts its lives back to 3.
        if (!saved) {
            adventureLives = START_LIVES;
        }
    }

    // story and temples from the start; all: also the shop
    static void resetProgress(boolean all) {
        // Story, temple and survival level progress restart; high scores and statistics stay,
        // since resetRecords clears those.
        chapter = 1;
        unlockedChapters = 1;
        for (int i = 0; i < stagesCleared.length; i++) {
            stagesCleared[i] = false;
        }
        gameCompleted = false;
        levelsCleared = 0;
        resetStory();
        templeIndex = 0;
        adventureStage = 0;
        templeProgress = 0;
        adventureScore = 0;
        setAdventureSaved(false);
        shamanLevel = 0;
        if (all) {
            coins = 0;
            for (int i = 0; i < slots.length; i++) {
                slots[i] = 0;
                startItems[i] = 0;
            }
        }
    }

    // a survival game ended: its results go into the statistics shown with them
    private static void addResults() {
        statGames++;
        if (resultWon) {
            statWins++;
        }
        statSpellsBroken += resultKills;
        statTime += resultTime;
        statPoints += resultScore;
    }

    static void resetRecords() {
        storyHighScore = 0;
        adventureHighScore = 0;
        shamanHighScore = 0;
        statGames = 0;
        statWins = 0;
        statSpellsBroken = 0;
        statTime = 0;
        statPoints = 0;
    }

    static void save() {
        try {
            // The field order is the record format: load() reads the same fields in the same order
            // and types, so a field added here must be added there at the same place.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(language);
            out.writeBoolean(soundOn);
            out.writeByte(aimSpeed);
            out.writeByte(chapter);
            out.writeByte(stage);
            out.writeByte(unlockedChapters);
            for (int i = 0; i < stagesCleared.length; i++) {
                out.writeBoolean(stagesCleared[i]);
            }
            out.writeInt(lives);
            out.writeInt(storyScore);
            out.writeInt(storyHighScore);
            out.writeInt(levelsCleared);
            out.writeBoolean(gameCompleted);
            out.writeByte(templeIndex);
            out.writeByte(adventureStage);
            out.writeByte(templeProgress);
            out.writeInt(adventureLives);
            out.writeInt(adventureScore);
            out.writeInt(adventureHighScore);
            out.writeBoolean(adventureSaved);
            for (int i = 0; i < slots.length; i++) {
                out.writeByte(slots[i]);
                out.writeByte(startItems[i]);
            }
            out.writeInt(coins);
            out.writeByte(shamanLevel);
            out.writeByte(unlockedSurvival);
            out.writeInt(shamanHighScore);
            out.writeInt(statGames);
            out.writeInt(statWins);
            out.writeInt(statSpellsBroken);
            out.writeInt(statTime);
            out.writeInt(statPoints);
            out.writeBoolean(offline);
            out.writeInt(currentScore);
            out.writeInt(lastScore);
            out.writeInt(pendingScore);
            out.close();
            byte[] data = bytes.toByteArray();
            // A single record, id 1: the first save adds it and later saves overwrite it. Any
            // failure is swallowed, and the progress is then not stored.
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    private static void load() {
        // Defaults come first: a missing store throws at open and leaves all of them, and a short
        // record keeps the values read before the failure and defaults after it.
        resetProgress(true);
        resetRecords();
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            language = in.readUTF();
            soundOn = in.readBoolean();
            aimSpeed = in.readByte();
            chapter = in.readByte();
            stage = in.readByte();
            unlockedChapters = in.readByte();
            for (int i = 0; i < stagesCleared.length; i++) {
                stagesCleared[i] = in.readBoolean();
            }
            lives = in.readInt();
            storyScore = in.readInt();
            storyHighScore = in.readInt();
            levelsCleared = in.readInt();
            gameCompleted = in.readBoolean();
            templeIndex = in.readByte();
            adventureStage = in.readByte();
            templeProgress = in.readByte();
            adventureLives = in.readInt();
            adventureScore = in.readInt();
            adventureHighScore = in.readInt();
            adventureSaved = in.readBoolean();
            for (int i = 0; i < slots.length; i++) {
                slots[i] = in.readByte();
                startItems[i] = in.readByte();
            }
            coins = in.readInt();
            shamanLevel = in.readByte();
            unlockedSurvival = in.readByte();
            shamanHighScore = in.readInt();
            statGames = in.readInt();
            statWins = in.readInt();
            statSpellsBroken = in.readInt();
            statTime = in.readInt();
            statPoints = in.readInt();
            offline = in.readBoolean();
            currentScore = in.readInt();
            lastScore = in.readInt();
            pendingScore = in.readInt();
            in.close();
            // Set only after every field was read, so boot() treats a missing or incomplete record
            // as a first run.
            savedState = 0;
        } catch (Exception e) {
        }
    }
}
