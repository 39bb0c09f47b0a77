package bkr;

import javax.microedition.lcdui.Image;

/** Pictures of each screen group with their load and release steps, and the
 *  sound player factory. Every load is idempotent: a picture already loaded is kept.
 *
 *  Groups: intro (logos and the menu frame), common (scroll arrows),
 *  menu (level select), level select / reef (creature icons and swimmers) and
 *  game (board and HUD). The game pictures are held while the level game
 *  (GameCanvas.levelGame) runs, the menu pictures while the menus (GameCanvas.gameMenu) show. */
public final class GameFlow
{
    // ---- intro and menu frame, kept in both modes ----
    public static Image[] logos;
    public static Image headerImage;
    public static Image panelImage;
    public static Image buttonImage;
    public static Image dialogImage;
    public static Image tileImage;

    // ---- common ----
    public static Image arrowImage;

    // ---- menu: level select ----
    public static Image sideArrowImage;
    public static Image starImage;
    public static Image previewFrame;
    public static Image unlockedImage;

    // ---- level select / reef ----
    public static Image levelIcons;
    public static Image gridCursorImage;
    public static Image[] images;

    // ---- level game ----
    public static Image segmentImage;
    public static Image blockImage;
    public static Image waterImage;
    public static Image emptyImage;
    public static Image bombImage;
    public static Image burstImage;
    public static Image markImage;
    public static Image highlightImage;
    public static Image cursorImage;
    public static Image gaugeImage;
    public static Image counterImage;
    public static Image barImage;
    public static Image bonusFrameImage;
    public static Image bonusFillImage;
    public static Image lifeImage;

    // Board tiles are 15 px: a 10x10 board fits above the HUD of the 176x208 screen.
    public static int getTileSize()
    {
        // Example: 10 tiles of 15 px take 150 px of the 208 px height.
        return 15;
    }

    /**
     * Every call makes a new player with its own current sound.
     */
    public static SoundPlayer createSoundPlayer()
    {
        return new SoundPlayer();
    }

    /**
     * A picture that is already set is returned unchanged, so repeated loads cost nothing. A
     * missing or unreadable file gives null, and the next call tries it again.
     */
    private static Image load(Image loaded, String name)
    {
        if (loaded != null)
        {
            return loaded;
        }
        try
        {
            return Image.createImage("/pics/" + name + ".png");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Intro logos and what the first screens (language, sound prompt) draw. */
    public static void initImages()
    {
        // The array is made once and filled slot by slot, so only the logos that failed are tried
        // again on a later call.
        if (logos == null)
        {
            logos = new Image[3];
        }
        for (int i = 0; i < logos.length; i++)
        {
            logos[i] = load(logos[i], "logo" + i);
        }
        headerImage = load(headerImage, "header");
        panelImage = load(panelImage, "panel");
        buttonImage = load(buttonImage, "button");
        dialogImage = load(dialogImage, "dialog");
        tileImage = load(tileImage, "tile");
    }

    /** The scroll arrows; scrolling menus call this before drawing them. */
    public static void loadCommonImages()
    {
        arrowImage = load(arrowImage, "arrows");
    }

    public static void loadMenuImages()
    {
        sideArrowImage = load(sideArrowImage, "sidearrows");
        starImage = load(starImage, "stars");
        previewFrame = load(previewFrame, "preview");
        unlockedImage = load(unlockedImage, "unlocked");
    }

    /**
     * Only the references are dropped; the next loadMenuImages reads the files again.
     */
    public static void releaseMenuImages()
    {
        sideArrowImage = null;
        starImage = null;
        previewFrame = null;
        unlockedImage = null;
    }

    public static void loadLevelSelectImages()
    {
        levelIcons = load(levelIcons, "icons");
        gridCursorImage = load(gridCursorImage, "gridcursor");
        // images becomes non-null only after all 12 slots have been tried. A swimmer that failed
        // stays null and is not retried while images is set.
        if (images == null)
        {
            Image[] swimmers = new Image[12];
            for (int i = 0; i < swimmers.length; i++)
            {
                swimmers[i] = load(null, "swimmer" + i);
            }
            images = swimmers;
        }
    }

    // SwimmerPool.update skips its work while images is null.
    public static void releaseLevelSelectImages()
    {
        images = null;
        levelIcons = null;
        gridCursorImage = null;
    }

    public static void loadGameImages()
    {
        segmentImage = load(segmentImage, "gems");
        blockImage = load(blockImage, "block");
        waterImage = load(waterImage, "water");
        emptyImage = load(emptyImage, "empty");
        bombImage = load(bombImage, "decor");
        burstImage = load(burstImage, "burst");
        markImage = load(markImage, "lock");
        highlightImage = load(highlightImage, "lock2");
        cursorImage = load(cursorImage, "cursor");
        gaugeImage = load(gaugeImage, "gauge");
        counterImage = load(counterImage, "counter");
        barImage = load(barImage, "bar");
        bonusFrameImage = load(bonusFrameImage, "bonusframe");
        bonusFillImage = load(bonusFillImage, "bonusfill");
        lifeImage = load(lifeImage, "life");
    }

    /** Leaving the level game for the menus: frees the board and HUD pictures. */
    public static void releaseGameImages()
    {
        segmentImage = null;
        blockImage = null;
        waterImage = null;
        emptyImage = null;
        bombImage = null;
        burstImage = null;
        markImage = null;
        highlightImage = null;
        cursorImage = null;
        gaugeImage = null;
        counterImage = null;
        barImage = null;
        bonusFrameImage = null;
        bonusFillImage = null;
        lifeImage = null;
    }
}
