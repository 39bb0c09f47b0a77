package bkr;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BigKahunaReef;

/** Main canvas: owns the 176x208 back buffer, the frame loop, the font
 *  and text tables, and the mode flags used by the game. */
public final class GameCanvas extends BaseCanvas implements Runnable
{
  // ---- String / text resource tables ----
  public static byte[] textData;
  public static short[] textOffsets;
  public static int[] charIndex;
  public static int[] charCodes;
  public static String charset = "";

  // ---- Canvas dimensions ----
  public static int screenWidth;
  public static int screenHeight;
  public static Graphics backBuffer;
  public static boolean largeScreen = false;
  private static Image offscreenImage;

  // ---- Pause flag ----
  // Set while the app is hidden; frames are neither updated nor painted.
  private boolean paused = false;

  // Set on pause; the level game resets itself on the next frame.
  public static boolean reloadPending = false;

  // ---- Game state machine ----
  public static byte state;       // 0 = game menu, 1 = level game, 2 = loading
  public static BitmapFont smallFont;
  private static boolean stopped = false;
  public static boolean quitRequested;
  public static int frameCounter;
  public static int saveResult = 0;
  public static Random random = new Random(System.currentTimeMillis());

  // ---- Driver thread ----
  public Thread thread;
  public static BigKahunaReef midlet;

  // ---- Subsystem references ----
  public static BitmapFont largeFont = null;
  public static LevelGame levelGame = null;
  public static GameMenu gameMenu = null;
  public static KeyInput input = null;
  public static GameCanvas instance = null;
  public static SwimmerPool swimmers = null;
  public static SoundPlayer sound = null;
  public static boolean restartRequested;
  public static int selectKey;
  public static int backKey;

  // ---- Loop control ----
  private boolean hideRequested = false;
  public boolean returnFromPause = false;
  private boolean threadStopped = true;
  private boolean exitRequested = false;

  // ---- Loader ----
  // Step of the loading sequence: 0 = canvas, 1 = fonts and text, 2 = game objects.
  public static int loadStep = 0;
  public GameCanvas(BigKahunaReef midlet)
  {
    GameCanvas.input = new KeyInput(this);
    GameCanvas.sound = GameFlow.createSoundPlayer();
    GameCanvas.instance = this;
    GameCanvas.restartRequested = false;
    GameCanvas.midlet = midlet;
    GameCanvas.largeScreen = true;
    // largeScreen was just set to true, so backKey ends as 262144 and selectKey as 131072; with
    // largeScreen false the two values swap.
    GameCanvas.backKey = !GameCanvas.largeScreen ? 131072 : 262144;
    GameCanvas.selectKey = !largeScreen ? 262144 : 131072;
    GameCanvas.loadStep = 0;
    GameCanvas.state = 2;
  }

  private void initCanvas()
  {
    setFullScreenMode(true);
    // The buffer is always 176x208, whatever the real display size; paint copies it to the
    // top-left corner.
    GameCanvas.screenWidth = 176;
    GameCanvas.screenHeight = 208;
    GameCanvas.offscreenImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    GameCanvas.backBuffer = GameCanvas.offscreenImage.getGraphics();
    GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  /** Builds the game objects, applies the stored language and sound option,
   *  deselects the profile slot and switches to {@link #showGameMenu()}. */
  private void initGame()
  {
    GameCanvas.swimmers = new SwimmerPool(this);

    GameCanvas.levelGame = new LevelGame();
    GameCanvas.gameMenu = new GameMenu();

    GameMenu.askConfirm(GameStore.getLanguage());

    // Option flag 0x01 switches sound on.
    if (GameStore.hasOption(0x01))
    {
      GameCanvas.sound.setEnabled(true);
    }
    else
    {
      GameCanvas.sound.setEnabled(false);
    }
    // At startup no slot is active, so selectSlot(-1) writes nothing, resets the save buffer with
    // best score cleared, and returns 0.
    GameCanvas.saveResult = GameStore.selectSlot(-1);

    showGameMenu();
  }

  /** Creates the level game if it doesn't exist yet. */
  public static void ensureLevelGame()
  {
    if (GameCanvas.levelGame == null)
    {
      GameCanvas.levelGame = new LevelGame();
    }
  }

  public final void run()
  {
    GameCanvas.stopped = false;
    long lastFrameStart = 0L;
    long threadTickCounter = 0L;
    long menuTickCounter = 0L;
    try
    {
      while (!GameCanvas.stopped)
      {
        // Start time of this frame; each frame is paced to about 70 ms.
        lastFrameStart = System.currentTimeMillis();

        // Nothing is updated while paused, so game time stands still while the app is hidden.
        if (!paused)
        {
          updateFrame();
          renderFrame();
          // paused is read again because hideNotify can set it from another thread during update
          // or render.
          if (!paused)
          {
            repaint();
            serviceRepaints();
          }
        }

        // After a pause, stop the level game and clear pending keys.
        if (hideRequested)
        {
          hideRequested = false;
          if (GameCanvas.levelGame != null)
          {
            GameCanvas.levelGame.stopGame();
          }
          KeyInput.clearKeys();
        }
        if (exitRequested)
        {
          GameCanvas.stopped = true;
        }

        long elapsed = System.currentTimeMillis() - lastFrameStart;
        // Each frame targets 70 ms: a frame that took 25 ms sleeps 45 ms, one that took 90 ms
        // doesn't sleep here.
        long sleepMs = 70L - elapsed;
        if (sleepMs > 0L)
        {
          Thread.sleep(sleepMs);
        }
        try
        {
          // The 1 ms sleep and yield run even over budget, so other threads always get a turn.
          Thread.sleep(1L);
        } catch (Exception ignored) { }
        Thread.yield();
      }
    }
    catch (Exception ignored) { }

    // Any exception from the loop also lands here, which stops the sound and destroys the app.
    GameCanvas.sound.stop();
    threadStopped = true;
    // threadStopped is already true, so the wait in stopThread returns at once.
    stopThread();
    midlet.destroyApp(true);
  }

  public final void paint(Graphics g)
  {
    // Nothing to draw before the canvas is set up.
    if (GameCanvas.state == 2 && GameCanvas.loadStep == 0)
    {
      return;
    }
    if (!paused)
    {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      g.drawImage(GameCanvas.offscreenImage, 0, 0, 20);

      // In game menu state 26 the overlay is drawn straight onto the screen.
      if (GameCanvas.state == 0 && GameMenu.currentState == 26)
      {
        SwimmerPool.draw(g);
      }
    }
  }

  public static void drawImage(Image img, int x, int y)
  {
    if (img != null)
    {
      GameCanvas.backBuffer.drawImage(img, x, y, 20);
    }
  }

  public static void setClipRect(int x, int y, int width, int height)
  {
    GameCanvas.backBuffer.setClip(x, y, width, height);
  }

  public final synchronized void hideNotify()
  {
    pause();
  }

  public final void showNotify()
  {
    // returnFromPause stays set across several pauses until the level game's exit handling
    // consumes it.
    returnFromPause = returnFromPause || paused;
    paused = false;
  }

  public final void keyPressed(int keyCode)
  {
    if (GameCanvas.input != null)
    {
      KeyInput.handleKey(keyCode);
    }
  }

  public final void keyReleased(int keyCode)
  {
  }

  // Starts the frame loop thread if it isn't running.
  public final void start()
  {
    threadStopped = false;
    // A new thread starts only while thread is null; stopThread clears it.
    if (thread == null)
    {
      thread = new Thread(this);
      thread.start();
    }
  }

  public final void pause()
  {
    // Only the first call after showNotify sets the flags and stops the sound.
    if (!paused)
    {
      paused = true;
      hideRequested = true;

      reloadPending = true;
      if (GameCanvas.sound != null)
      {
        GameCanvas.sound.stop();
      }
    }
  }

  private void stopThread()
  {
    pause();

    // The loop sees exitRequested and sets `stopped`.
    exitRequested = true;
    // Only called from run after threadStopped is set, so this wait doesn't spin there.
    while (!threadStopped)
    {
      Thread.yield();
    }
    if (thread != null)
    {
      thread = null;
    }
  }

  public static void requestExit()
  {
    // The loop finishes its current frame, including the hideRequested handling, before it sees
    // stopped.
    GameCanvas.stopped = true;
    GameCanvas.instance.hideRequested = true;
    GameCanvas.instance.exitRequested = true;
  }

  /** Per-frame game logic. Dispatches on the state:
   *  0 updates the game menu, 1 updates the level game, 2 advances
   *  GameCanvas.loadStep through the loading steps initCanvas->fonts->initGame. */
  private void updateFrame()
  {
    // The counter restarts at 0 instead of going negative after overflow.
    if (++GameCanvas.frameCounter < 0)
    {
      GameCanvas.frameCounter = 0;
    }

    // swimmers exists only after initGame, so it isn't updated while loading.
    if (GameCanvas.state != 2)
    {
      GameCanvas.swimmers.update();
    }

    switch (GameCanvas.state)
    {
      case 0:
      {
        // In menu states 30, 2, 3, 25 and 33 a pending reload is kept, so the next level game
        // frame restarts the game.
        if (
          GameMenu.currentState != 30 && GameMenu.currentState != 2 &&
          GameMenu.currentState != 3 && GameMenu.currentState != 25 &&
          GameMenu.currentState != 33)
        {
          reloadPending = false;
        }

        gameMenu.update();

        if (gameMenu.finished)
        {
          gameMenu.finished = false;
          // showLevelGame stops the sound too; play comes last so the level starts with sound
          // running.
          GameCanvas.sound.stop();
          showLevelGame();
          GameCanvas.sound.play();
        }
        break;
      }
      case 1:
      {
        // After a pause the level restarts and this frame's update is skipped; the early return
        // also skips the key clearing at the end.
        if (reloadPending)
        {
          reloadPending = false;
          GameCanvas.levelGame.startGame();
          GameCanvas.levelGame.exitFlag = false;
          return;
        }
        GameCanvas.levelGame.updateState();
        if (GameCanvas.levelGame.exitFlag)
        {
          GameCanvas.levelGame.exitFlag = false;
          showGameMenu();
          // Quit wins over restart, restart over the level's quitFlag, and that over a return from
          // pause.
          if (GameCanvas.quitRequested)
          {
            GameCanvas.quitRequested = false;
            GameMenu.changeState(21);
          }
          else if (GameCanvas.restartRequested)
          {
            GameCanvas.restartRequested = false;
            GameMenu.changeState(1);
            GameCanvas.gameMenu.saveProfile();
          }
          else
          {
            if (GameCanvas.levelGame.quitFlag)
            {
              GameMenu.changeState(33);
            }
            else if (returnFromPause)
            {
              returnFromPause = false;
              // A return from pause goes straight back to the level game, so the menu is left
              // within the same frame.
              showLevelGame();
            }
            else
            {
              GameMenu.changeState(25);
            }
          }

          // Restore the full-screen clip.
          GameCanvas.backBuffer.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        break;
      }
      case 2:
      {
        // One load step per frame, so a frame is painted between the steps.
        if (GameCanvas.loadStep == 0)
        {
          initCanvas();
          GameCanvas.loadStep = 1;
          break;
        }
        else if (GameCanvas.loadStep == 1)
        {
          // Fonts load before setLanguage because loadText maps the version string through
          // charIndex, which loadFonts fills.
          loadFonts("/font/font.properties");
          setLanguage(GameStore.getLanguage());
          GameCanvas.loadStep = 2;
          break;
        }
        else
        {
          initGame();
          // loadStep 3 is never tested; initGame has already moved state to 0 through
          // showGameMenu.
          GameCanvas.loadStep = 3;
        }
        break;
      }
    }
    // Keys are cleared after each frame outside loading, so a press is seen by one update only.
    if (GameCanvas.state != 2)
    {
      KeyInput.clearKeys();
    }
  }

  /** Per-frame render of the current state into the back buffer. */
  private static void renderFrame()
  {
    switch (GameCanvas.state)
    {
      case 0:
      {
        GameCanvas.gameMenu.paint();
        return;
      }
      case 1:
      {
        GameCanvas.levelGame.render();
        break;
      }
      case 2:
      {
        // largeFont exists only once loadStep has passed 1.
        if (GameCanvas.loadStep > 1)
        {
          GameCanvas.drawOverlay();
          return;
        }
        break;
      }
    }
  }

  /** Switches to the level game (state 1) and stops the sound. */
  public static void showLevelGame()
  {
    GameFlow.releaseMenuImages();
    GameFlow.loadGameImages();
    GameCanvas.state = 1;
    GameCanvas.sound.stop();
  }

  /** Switches to the game menu (state 0). Resources are swapped
   *  only if the game menu isn't in its initial state. */
  public static void showGameMenu()
  {
    if (GameMenu.currentState != 0)
    {
      GameFlow.releaseGameImages();
      GameFlow.loadMenuImages();
    }
    GameCanvas.state = 0;
  }

  /** Locale indices. 1..5 route to text/<x>.dat assets; anything else
   *  falls back to English. The index is then stored in GameStore. */
  public static void setLanguage(byte lang)
  {
    // Index 0, which getLanguage stores when no record exists, loads English through the default
    // branch.
    switch (lang)
    {
      case 1:
        loadText("/text/en.dat");
        break;
      case 2:
        loadText("/text/de.dat");
        break;
      case 3:
        loadText("/text/es.dat");
        break;
      case 4:
        loadText("/text/fr.dat");
        break;
      case 5:
        loadText("/text/it.dat");
        break;
      default:
        loadText("/text/en.dat");
    }

    // The index is stored as given, even when it fell back to English.
    GameStore.setLanguage(lang);
  }

  // Draws with the large font at the screen centre while loading.
  private static void drawOverlay()
  {
    largeFont.drawText(GameCanvas.backBuffer, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 160);
  }

  // ---- Locale text loader ----
  // Reads a localized string bundle from the given resource path into the
  // textData / textOffsets tables, then replaces the "X.X.X" token in
  // text 0 with BigKahunaReef.version.
  private static void loadText(String path)
  {
    DataInputStream dis = null;
    try
    {
      // A missing resource or a short read throws; the catch swallows it, and tables assigned
      // before the failure stay assigned.
      dis = new DataInputStream(GameCanvas.class.getResourceAsStream(path));

      // Skip the 4-byte header.
      dis.readByte();
      dis.readByte();
      dis.readByte();
      dis.readByte();

      // Both counts are signed shorts, so a value above 32767 makes the allocation throw into the
      // catch.
      short textLen = dis.readShort();
      short offsetCount = dis.readShort();

      GameCanvas.textData = new byte[textLen];
      dis.readFully(GameCanvas.textData);

      GameCanvas.textOffsets = new short[offsetCount];
      for (int i = 0; i < GameCanvas.textOffsets.length; i++)
      {
        GameCanvas.textOffsets[i] = dis.readShort();
      }
      dis.close();

      // Overwrite the "X.X.X" placeholder of text 0 in place with the
      // characters of BigKahunaReef.version, mapped through charIndex.
      String verTable = BitmapFont.bytesToString(BitmapFont.getTextBytes(0));
      // Text 0 must contain "X.X.X"; the version overwrites as many bytes as it has characters, so
      // a version longer than five characters runs past the token.
      int verIdx = verTable.indexOf("X.X.X");
      short verOffset = GameCanvas.textOffsets[0];
      char[] versionChars = BigKahunaReef.version.toCharArray();

      for (int i = 0; i < BigKahunaReef.version.length(); i++)
      {
        // Every version character must be below 300 to index charIndex.
        GameCanvas.textData[verOffset + verIdx + i] = (byte) GameCanvas.charIndex[versionChars[i]];
      }
    }
    catch (Exception e)
    {
      try
      {
        if (dis != null)
        {
          dis.close();
        }
      } catch (Exception ignored) { }
    }
  }

  // ---- Font loader ----
  // Loads both bitmap fonts, then reads the characters of the properties
  // file into GameCanvas.charIndex (char -> slot index) and
  // GameCanvas.charCodes (slot -> char). Slots start at 4; slot 2 is the
  // space and slot 1 the newline. Both tables hold 300 entries.
  private static void loadFonts(String propertiesPath)
  {
    GameCanvas.smallFont = new BitmapFont("/pics/bkrfont_high_v525.png", "/font/bkrfont_high_v525.dat");
    GameCanvas.largeFont = new BitmapFont("/pics/bkrfont_v525.png", "/font/bkrfont_v525.dat");
    DataInputStream dict = null;

    try
    {
      // Each byte read is 0..255, so charIndex always fits; charCodes holds slots 4..299, so the
      // properties file may hold at most 296 bytes.
      GameCanvas.charIndex = new int[300];
      GameCanvas.charCodes = new int[300];
      dict = new DataInputStream(GameCanvas.class.getResourceAsStream(propertiesPath));

      int slot = 4;
      // Slots 0 and 3 aren't set here and stay 0.
      GameCanvas.charIndex[' '] = 2;
      GameCanvas.charCodes[2] = ' ';
      GameCanvas.charCodes[1] = '\n';

      int ch;
      // Each byte is one character; a repeated byte gets a new slot and charIndex keeps the later
      // one.
      while ((ch = dict.read()) != -1)
      {
        GameCanvas.charIndex[ch] = slot;
        GameCanvas.charCodes[slot] = ch;
        slot++;
        // charset is only appended to here, never reset.
        GameCanvas.charset = new StringBuffer().append(GameCanvas.charset).append("").append((char) ch).toString();
      }
      dict.close();
    }
    catch (Exception e)
    {
      try
      {
        if (dict != null)
        {
          dict.close();
        }
      } catch (Exception ignored) { }
    }
  }
}
