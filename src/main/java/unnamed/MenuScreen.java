/*
 * Runs the game's menus as a table-driven screen machine. Each row of screenTable holds six header
 * entries (back value, two soft-key ids, title text id, body text id, flag bits) followed by item
 * text ids. The row with the same index in screenTables holds the value each item triggers.
 * navigate sends non-negative values to enterScreen/setScreen and negative ones to handleCommand.
 * Each frame, update reads keys and moves the selection, cursor and scroll, then moveCursor
 * applies per-screen limits and spawns effects. paint draws the backdrop and title, then either a
 * custom screen from drawScreen or the generic body text and item list; load must run first to
 * fill the sprite sheets.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Index of the current row in screenTable and screenTables, set by setScreen.
     */
    int screenId;
    /**
     * Index of the highlighted item, counted from items[6]; setScreen resets it to 0.
     */
    int selected;
    /**
     * Current screen row; either the shared table row itself or a fresh array built by enterScreen
     * for screens 0, 1 and 32.
     */
    int[] items;
    /**
     * Values parallel to the item ids: activating item k passes itemValues[k] to navigate.
     */
    int[] itemValues;
    int itemCount;
    /**
     * lastScreenId and textHeight cache the measured height of the wrapped body text; drawText
     * re-measures only when the screen changes or a reserve is given.
     */
    int lastScreenId;
    int textHeight;
    /**
     * screenTable and screenTables start as the constructor tables and are replaced by the merged
     * arrays from buildTables.
     */
    int[][] screenTable;
    int[][] screenTables;
    /**
     * Horizontal index moved by keys 3 and 4, wrapping inside [0, cursorLimit); used by the
     * upgrade grid, the map and the screen-8 carousel.
     */
    int cursor;
    int cursorLimit;
    /**
     * Scroll value saved by the last navigate before it zeroed scroll; enterScreen(20) reads it to
     * return to the upgrade row the player left.
     */
    protected int previousScroll;
    /**
     * Vertical index moved by keys 5 and 6 and clamped to [0, scrollLimit - 1]; it serves as a
     * text line offset, a score page or an upgrade row, depending on the screen.
     */
    protected int scroll;
    protected int scrollLimit;
    /**
     * When true, update ignores cursor and scroll keys and setScreen keeps cursor; enterScreen(21)
     * sets it and enterScreen(20) clears it.
     */
    boolean locked;
    /**
     * Arrow sprites shared by every instance; load fills this once, and release leaves it in
     * place.
     */
    private static SpriteSheet arrowBank;
    protected int lineHeight;
    protected int centerX;
    /**
     * Left x used for labels on screens 37 and 47, so every label there starts at the same edge as
     * the widest one.
     */
    private int titleOffsetX;
    final int[][] initialScreenTable;
    final int[][] initialScreenDefs;
    /**
     * Upgrade-screen state bits: 0x1 buying from the grid, 0x2 selling from a slot, 0x8 empty slot
     * chosen, 0x10 upgrade not yet unlocked.
     */
    int flags;
    int selectedUpgrade;
    int selectedSlot;
    int upgradeCost;
    /**
     * Number of unlocked upgrades; drawUpgrades recomputes it, so it is 10 until the upgrade grid
     * is first drawn.
     */
    int maxSlots;
    /**
     * The next three arrays run in parallel per upgrade: the value stored in Engine.slots (which
     * is also the ball animation index plus one), the description text id and the price.
     */
    final byte[] upgradeLevels;
    final int[] upgradeIds;
    final short[] upgradePrices;
    /**
     * Real-time deadline for the next random effect spawn in moveCursor.
     */
    int nextTickTime;
    SpriteSheet spriteSetA;
    SpriteSheet spriteSetB;
    Image backgroundImage;
    int titleWidth;
    AnimationPlayer effect;
    /**
     * menuTextIds and buttonFrames run in parallel over the 16 cursor positions of screen 8: the
     * body text and the ball animation shown for each.
     */
    final int[] menuTextIds;
    final int[] buttonFrames;
    /**
     * Help pages still to show in the current section; drawHelp turns it into a page index and
     * command -28 counts it down.
     */
    int remaining;
    /**
     * Help pages per temple index; the 11 entries sum to 13, the length of drawHelp's text id
     * list.
     */
    private final int[] sectionRows;
    int rowsPerPage;
    int charsPerLine;
    /**
     * Item chosen on the rating list; drawText uses it to append that entry's label on screen 38.
     */
    int listIndex;
    /**
     * Shared with other code: true once the player skips or finishes the online sign-in, which
     * hides the online entry on the main menu.
     */
    static boolean resumed;
    /**
     * Set by mapTextId when placeholder -4 resolves to the name in ServerTask.lookupName instead
     * of a text id.
     */
    static String statusText;

    public MenuScreen() {
        this.screenId = 0;
        this.selected = 0;
        this.items = null;
        this.itemValues = null;
        this.itemCount = 0;
        this.lastScreenId = 0;
        // -1 marks the body text height as not yet measured.
        this.textHeight = -1;
        this.screenTable = (int[][])null;
        this.screenTables = (int[][])null;
        this.locked = false;
        // A deadline of -1 lies in the past, so the first moveCursor call spawns an effect as soon
        // as getRealTime returns zero or more.
        this.nextTickTime = -1;
        this.backgroundImage = null;
        // Header columns per row: 0 back value, 1 and 2 soft keys, 3 title text (-1 none), 4 body
        // text (-1 none), 5 flag bits; the item text ids start at column 6.
        this.initialScreenTable = new int[][] { { 5, 5, 1, -1, -1, 4, 5, 5, 0, 89, 1 }, { 0, 16, 7, 0, -1, 0 }, { 0, 5, 7, 89, -1, 0, 90, 91, 92, 93, 94, 95 }, { -7, 5, 7, 9, -1, 0, 11, 0, 31, 10 }, { -1, 5, 7, 9, -1, 0, 11, 0, 10 }, { 0, 13, 14, 1, 15, 256 }, { -1, 5, -1, 92, 98, 514 }, { -1, 5, -1, 90, 96, 514 }, { -1, 5, -1, 93, -1, 514 }, { -1, 5, -1, 94, 105, 514 }, { -1, 5, -1, 95, 106, 514 }, { -24, 13, 14, 87, 88, 256 }, { 3, 13, 14, 15, 63, 256 }, { -1, 5, -1, 112, -1, 0, 107, 108, 109, 110, 111 }, { 0, 13, 14, 19, 126, 256 }, { 0, 5, 7, 22, -1, 0, 25, 23, 24 }, { 15, 5, 7, 24, -1, 0, 33, 34, 35, 36, 37, 38 }, { -27, 5, 7, 25, -1, 0, 39, 39, 39, 39, 39, 39, 39, 39, 39, 39 }, { 17, 5, 7, 25, -1, 0, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25 }, { -1, 5, -1, -1, -1, 256 }, { -15, 56, 12, -1, -1, 0 }, { 20, 13, 14, -1, -1, 256 }, { 15, 5, 7, 23, -1, 0, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55 }, { -1, 5, -1, -1, 61, 0 }, { -1, 5, -1, -1, 62, 0 }, { 1, 13, 14, 15, 64, 256 }, { 27, 13, 14, 15, 65, 256 }, { 0, 17, 7, 21, -1, 0 }, { -1, 5, -1, 91, 97, 514 }, { -1, 5, -1, -1, 75, 256 }, { 3, 13, 14, 15, 63, 256 }, { -1, 5, -1, -1, -1, 0 } };
        // Row i lists the values that screen i's items trigger: values 0 or above are screen
        // indexes, negative values are commands for handleCommand.
        this.initialScreenDefs = new int[][] { { -1, -1, -1, 1, 2, 5 }, { -1 }, { 7, 28, 6, 8, 9, 10 }, { -7, 1, 30, 12 }, { -5, 1, -8 }, { -3 }, { 2 }, { 2 }, { 2 }, { 2 }, { 2 }, { -9 }, { -8 }, { -10, -10, -10, -10, -10 }, { -11 }, { 17, 22, 16 }, { -16, -16, -16, -16, -16, -16 }, { -18, -18, -18, -18, -18, -18, -18, -18, -18, -18 }, { -17, -17, -17, -17, -17, -17, -17, -17, -17, -17 }, { -25 }, { -20 }, { -19 }, { -23, -23, -23, -23, -23, -23, -23, -23, -23, -23 }, { 20 }, { 20 }, { -21 }, { -22 }, { 26 }, { 2 }, { 0 }, { -26 }, { -28 } };
        this.maxSlots = 10;
        this.upgradeLevels = new byte[] { 8, 24, 11, 13, 9, 17, 12, 14, 15, 16 };
        this.upgradeIds = new int[] { 81, 77, 78, 86, 85, 83, 82, 79, 80, 84 };
        this.upgradePrices = new short[] { 100, 150, 350, 250, 400, 450, 600, 600, 800, 1200 };
        this.menuTextIds = new int[] { 99, 100, 101, 102, 77, 78, 103, 79, 80, 81, 104, 82, 83, 84, 85, 86 };
        this.buttonFrames = new int[] { 21, 7, 18, 25, 24, 11, 1, 14, 15, 8, 10, 12, 17, 16, 9, 13 };
        this.sectionRows = new int[] { 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2 };
        this.rowsPerPage = 4;
        // Example: a 320-pixel screen gives lineHeight 8 and, with width 240, centerX 120.
        this.lineHeight = Engine.screenHeight / 40;
        this.centerX = Engine.screenWidth >> 1;
        this.selectedUpgrade = -1;
        // Must run after the final table fields above are assigned, because buildTables copies
        // them.
        this.initTables();
    }
    
    /**
     * Loads the menu images and data; call it before paint so the sprite sheets and backdrop
     * exist.
     */
    public final void load() {
        // The arrow sheet is static, so only the first load builds it and later instances reuse
        // it.
        if (MenuScreen.arrowBank == null) {
            final Image arrowsImage = Engine.loadImage("arrows.png");
            final DataInputStream arrowsStream = Engine.openStream("arrows.dat");
            (MenuScreen.arrowBank = new SpriteSheet()).setImage(0, arrowsImage);
            MenuScreen.arrowBank.load(arrowsStream);
            MenuScreen.arrowBank.shiftOffsets(0, 0);
            MenuScreen.arrowBank.setFlip(false);
        }
        // Assets load before measureTitle, which only measures text but belongs to the same setup
        // pass.
        this.loadScreenAssets();
        this.measureTitle();
    }
    
    /**
     * Finds the widest label on the online list screen (37 for operator 2, otherwise 47) so
     * drawItemLabel can align those rows; it does nothing when operatorCode is 0.
     */
    private void measureTitle() {
        if (ServerTask.operatorCode != 0) {
            final int tableIndex = (ServerTask.operatorCode == 2) ? 37 : 47;
            // Labels begin at column 6, so a row of length 16 yields 10 labels to measure.
            for (int count = this.screenTable[tableIndex].length - 6, k = 0; k < count; ++k) {
                final int width;
                if ((width = Engine.textWidth(Engine.getText(this.screenTable[tableIndex][6 + k]))) > this.titleWidth) {
                    this.titleWidth = width;
                }
            }
            // Characters per line is estimated from the width of 'W', the widest glyph, as
            // returned by drawChar without graphics; truncate uses it to cut nicknames.
            this.charsPerLine = Engine.screenWidth / Engine.drawChar(null, 'W', 0, 0);
        }
    }
    
    /**
     * Drops the current row so update and paint do nothing until navigate assigns a new one; the
     * logo is cleared so the next load reads it again.
     */
    public final void release() {
        this.items = null;
        Engine.logoImage = null;
    }
    
    /**
     * Fills the backdrop, the survival sheet and the temples sheet; each sheet gets images 0 to 2
     * and then its frame data stream.
     */
    private void loadScreenAssets() {
        if (Engine.logoImage == null) {
            Engine.logoImage = Engine.loadImage("logo.png");
        }
        this.backgroundImage = Engine.loadImage("pattern.png");
        this.spriteSetA = new SpriteSheet();
        final Image survival0 = Engine.loadImage("survival0.png");
        this.spriteSetA.setImage(0, survival0);
        final Image survival1;
        // survival1 is set only when its load returns an image, so the sheet can work with slot 1
        // empty.
        if ((survival1 = Engine.loadImage("survival1.png")) != null) {
            this.spriteSetA.setImage(1, survival1);
        }
        final Image survival2 = Engine.loadImage("survival2.png");
        this.spriteSetA.setImage(2, survival2);
        final DataInputStream survivalStream = Engine.openStream("survival.dat");
        this.spriteSetA.load(survivalStream);
        this.spriteSetB = new SpriteSheet();
        final Image temples0 = Engine.loadImage("temples0.png");
        this.spriteSetB.setImage(0, temples0);
        final Image temples1 = Engine.loadImage("temples1.png");
        this.spriteSetB.setImage(1, temples1);
        final Image temples2 = Engine.loadImage("temples2.png");
        this.spriteSetB.setImage(2, temples2);
        final DataInputStream templesStream = Engine.openStream("temples.dat");
        this.spriteSetB.load(templesStream);
    }
    
    /**
     * Draws a left arrow (frame 3) at x and a right arrow (frame 0) the same distance from the
     * right edge, both centred on centerY; -1 means screen centre. Example: width 240, x 72 and
     * clip width 16 put the right arrow at 240 - 72 - 16 = 152.
     */
    private static void drawArrowPair(final Graphics graphics, final int x, final int centerY) {
        if (MenuScreen.arrowBank == null) {
            return;
        }
        final int top = ((centerY == -1) ? (Engine.screenHeight >> 1) : centerY) - (MenuScreen.arrowBank.getClipHeight(0) >> 1);
        MenuScreen.arrowBank.drawFrame(graphics, 3, x, top, false);
        MenuScreen.arrowBank.drawFrame(graphics, 0, Engine.screenWidth - x - MenuScreen.arrowBank.getClipWidth(0), top, false);
    }
    
    /**
     * Draws the up arrow (frame 1) at topY and the down arrow (frame 2) at bottomY, horizontally
     * centred on centerX or the screen centre; -1 skips that arrow.
     */
    private static void drawArrowRow(final Graphics graphics, final int topY, final int bottomY, final int centerX) {
        if (MenuScreen.arrowBank == null) {
            return;
        }
        final int x = ((centerX == -1) ? (Engine.screenWidth >> 1) : centerX) - (MenuScreen.arrowBank.getClipWidth(1) >> 1);
        if (topY != -1) {
            MenuScreen.arrowBank.drawFrame(graphics, 1, x, topY, false);
        }
        if (bottomY != -1) {
            MenuScreen.arrowBank.drawFrame(graphics, 2, x, bottomY, false);
        }
    }
    
    /**
     * Covers the whole screen with the tiled pattern, or with a solid colour when no pattern
     * loaded, then draws a separator at lineY unless it is -1.
     */
    private void drawBackdrop(final Graphics graphics, final int lineY) {
        if (this.backgroundImage != null) {
            this.drawTiled(graphics, 0, 0, Engine.screenWidth, Engine.screenHeight);
        }
        else {
            graphics.setColor(4460868);
            graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        }
        graphics.setColor(13412864);
        if (lineY != -1) {
            graphics.drawLine(0, lineY, Engine.screenWidth, lineY);
        }
    }
    
    /**
     * Has two modes: with null graphics it only measures and sets scrollLimit (navigate uses
     * this); otherwise it draws and returns the height used. The text area runs from 5/20 to 15/20
     * of the screen height, 80 to 240 on a 320-pixel screen.
     */
    private synchronized int drawText(final Graphics graphics, String text, final int reserved) {
        // Flag bit 0x2 in column 5 turns word wrapping off.
        final boolean wrap = (this.items[5] & 0x2) == 0x0;
        int top = Engine.screenHeight * 5 / 20 + 0;
        final int bottom = Engine.screenHeight * 15 / 20 + 0;
        // A null text means the screen's own body text from column 4; a missing string draws
        // nothing and returns 0.
        if (text == null) {
            text = Engine.getText(this.items[4]);
        }
        if (text == null) {
            return 0;
        }
        // Rating detail screen: appends the label of the item picked on the list (listIndex) and
        // text 184.
        if (this.screenId == 38) {
            final int tableIndex = (ServerTask.operatorCode == 2) ? 37 : 47;
            text = new StringBuffer().append(text).append("\n").append(Engine.getText(this.screenTable[tableIndex][6 + this.listIndex])).append("\n").append(Engine.getText(184)).toString();
        }
        // Recommendations screen: lists ServerTask.recommendations separated by commas, or text
        // 178 when the list is empty.
        if (this.screenId == 51) {
            text = new StringBuffer().append(text).append("\n\n").toString();
            final int capacity;
            if ((capacity = ServerTask.recommendations.size()) == 0) {
                text = new StringBuffer().append(text).append("").append(Engine.getText(178)).toString();
            }
            else {
                for (int k = 0; k < capacity; ++k) {
                    text = new StringBuffer().append(text).append("").append(ServerTask.recommendations.elementAt(k)).toString();
                    if (k < capacity - 1) {
                        text = new StringBuffer().append(text).append(", ").toString();
                    }
                }
            }
        }
        // Re-measures only on a new screen or when a reserve is passed; setting lastScreenId to 0
        // elsewhere forces a re-measure.
        if (this.lastScreenId != this.screenId || reserved != 0) {
            final int measured = Engine.drawWrapped(null, text, 5, 0, 3, Engine.screenWidth, wrap, 0, 0);
            this.lastScreenId = this.screenId;
            this.textHeight = measured;
        }
        final int height = this.textHeight;
        final boolean overflows;
        int scrollOffset;
        // Text taller than the area scrolls by this.scroll lines and shows an up arrow once
        // scrolled. Shorter text gets no offset and is centred, with the reserve taken out.
        if (overflows = (height > bottom - top)) {
            scrollOffset = this.scroll;
            if (graphics != null && scrollOffset != 0) {
                drawArrowRow(graphics, Engine.screenHeight * 33 / 40, -1, -1);
            }
        }
        else {
            // The shift applies to the whole difference, since >> binds looser than minus.
            // Example: area 80..240, height 60, reserve 0 gives top = (160 - 60) / 2 + 80 = 130.
            top = (bottom - top - height - reserved >> 1) + top;
            scrollOffset = 0;
        }
        final int usedHeight = Engine.drawWrapped(graphics, text, 5, top, 3, Engine.screenWidth, wrap, scrollOffset, bottom);
        if (graphics == null) {
            // The measuring pass derives the scroll range from the line count that drawWrapped
            // leaves in Engine.lineCount.
            this.scrollLimit = Engine.lineCount + 1;
        }
        else if (overflows && Engine.lineCount != 0) {
            drawArrowRow(graphics, -1, Engine.screenHeight * 9 / 10, -1);
        }
        return usedHeight;
    }
    
    /**
     * Draws nothing when no screen is set. Otherwise it draws the backdrop and the title (or
     * logo), then the custom drawing from drawScreen or, if that reports false, the body text and
     * the visible window of items.
     */
    protected final void paint(final Graphics graphics) {
        int firstItem = 0;
        int centerY = Engine.screenHeight >> 1;
        int y = 1;
        if (this.items != null) {
            // Separator y below the title row; the logo layout (column 5 exactly 4, a value check
            // and not a bit test) moves it to 110% of the logo height.
            int backdropY = this.lineHeight * 2 + Engine.fontHeight;
            if (this.items[5] == 4 && Engine.logoImage != null) {
                backdropY = Engine.logoImage.getHeight() * 110 / 100 + 1;
            }
            else {
                y = Engine.screenHeight / 8;
            }
            // Without a title the separator is dropped as well.
            if (this.items[3] == -1) {
                backdropY = -1;
            }
            this.drawBackdrop(graphics, backdropY);
            int visibleCount = this.itemCount;
            final int rowHeight = Engine.fontHeight + 5;
            if (this.items[5] == 4 && Engine.logoImage != null) {
                graphics.drawImage(Engine.logoImage, (Engine.screenWidth - Engine.logoImage.getWidth()) / 2, y, 0);
                y += Engine.logoImage.getHeight();
                // In the logo layout the list is centred in the space between the logo and 9/10 of
                // the screen height instead of the whole screen.
                centerY = y + (Engine.screenHeight * 9 / 10 - y) / 2;
            }
            else if (this.items[3] != -1) {
                Engine.drawString(graphics, Engine.getText(this.items[3]), 0, this.lineHeight, 1);
            }
            if (!this.drawScreen(graphics, this.screenId)) {
                int topOffset = 0;
                if (this.itemCount != 0) {
                    // List height leaves out the 5-pixel gap after the last row. Example: 12 items
                    // at rowHeight 20 give 235; on a 320-pixel screen that exceeds 192, so 9 rows
                    // show and topOffset becomes 175.
                    topOffset = this.itemCount * rowHeight - 5;
                    final int maxHeight;
                    if (topOffset > (maxHeight = Engine.screenHeight * 6 / 10)) {
                        visibleCount = maxHeight / rowHeight;
                        topOffset = visibleCount * rowHeight - 5;
                        if (this.selected != this.itemCount - 1) {
                            drawArrowRow(graphics, -1, Engine.screenHeight * 9 / 10, -1);
                        }
                        // Scrolls the window so the selection is the last visible row: selected 10
                        // with 9 visible gives firstItem 2, and visibleCount becomes the end index
                        // 11.
                        if (this.selected >= visibleCount) {
                            firstItem = this.selected - visibleCount + 1;
                            visibleCount += firstItem;
                            drawArrowRow(graphics, Engine.screenHeight * 33 / 40, -1, -1);
                        }
                    }
                    y = centerY - topOffset / 2;
                }
                if (this.items[4] != -1) {
                    // With body text the list starts one row below the height drawText returns,
                    // and topOffset is passed as the reserve used when centring that text.
                    y = rowHeight + this.drawText(graphics, null, topOffset);
                }
                if (visibleCount != 0) {
                    for (int k = firstItem; k < visibleCount; ++k) {
                        final String label = Engine.getText(this.items[k + 6]);
                        final int rowY = y;
                        int consumed;
                        // Toggle items go through drawItem so their current setting is appended to
                        // the label.
                        if (this.isToggle(k)) {
                            consumed = this.drawItem(k, graphics, label, y);
                        }
                        else {
                            consumed = this.drawItemLabel(graphics, label, y, this.screenId, k);
                        }
                        y = rowY + consumed;
                    }
                }
            }
        }
        // Soft keys are drawn only when the row defines a left soft key.
        if (this.items != null && this.items[1] != 0) {
            Engine.drawSoftKeys(graphics);
        }
    }
    
    /**
     * Builds the final label and draws it, adding pointer animations on both sides when the row is
     * selected; kind is the screen id, or -1 from drawItem to skip the screen-specific rewrites.
     * It always returns one row height, fontHeight + 5.
     */
    private int drawItemLabel(final Graphics graphics, String label, final int y, final int kind, final int index) {
        // Numbered lists: screen 17 gives "label N"; screen 18 gives "label chapter.N".
        if (kind == 18 || kind == 17) {
            String prefix = new StringBuffer().append(label).append(" ").toString();
            if (kind == 18) {
                prefix = new StringBuffer().append(prefix).append(Engine.chapter).append(".").toString();
            }
            label = new StringBuffer().append(prefix).append(index + 1).toString();
        }
        // Locked entries are replaced by text 76 and the entry number. The limits differ by
        // screen: chapters at or beyond unlockedChapters, survival levels above unlockedSurvival,
        // temples above templeProgress / 5.
        if (kind == 17 && index >= Engine.unlockedChapters) {
            label = new StringBuffer().append(Engine.getText(76)).append(" ").append(index + 1).toString();
        }
        if (kind == 16 && index > Engine.unlockedSurvival) {
            label = new StringBuffer().append(Engine.getText(76)).append(" ").append(index + 1).toString();
        }
        if (kind == 22 && index > Engine.templeProgress / 5) {
            label = new StringBuffer().append(Engine.getText(76)).append(" ").append(index + 1).toString();
        }
        int textX;
        int textAlign;
        // Flag 0x80 draws labels at titleOffsetX with mode 4 instead of the centred mode 1.
        if ((this.items[5] & 0x80) != 0x0) {
            textX = this.titleOffsetX;
            textAlign = 4;
        }
        else {
            textX = 0;
            textAlign = 1;
        }
        final int textMode = textAlign;
        // First entry of screen 36 shows the nickname, cut to half a line.
        if (kind == 36 && index == 0) {
            label = new StringBuffer().append(label).append(" ").append(truncate(ServerTask.nickname, this.charsPerLine / 2)).toString();
        }
        final int labelWidth = Engine.textWidth(label);
        int labelLeft = (Engine.screenWidth - labelWidth) / 2;
        // On the online list screens the pointers use the common left edge set by titleWidth,
        // matching the aligned text.
        if (kind == 37 || kind == 47) {
            labelLeft = (Engine.screenWidth - this.titleWidth) / 2;
        }
        if (this.selected == index) {
            final int pointerFrame = Engine.pointerAnim.getFrameIndex();
            final int leftOffset;
            int arrowWidth;
            int rightPointerX;
            int leftPointerX;
            // Left pointer x is labelLeft minus the arrow width. On screen 18 a marked stage adds
            // another 4/3 arrow width to clear the marker drawn below, and the result is clamped
            // to half an arrow from the edge. Example: labelLeft 70 and arrow 12 give 58.
            if ((leftPointerX = labelLeft - (leftOffset = (arrowWidth = Engine.effectSheet.getClipWidth(pointerFrame)) + ((kind != 18 || (Engine.chapter >= Engine.unlockedChapters && !Engine.stagesCleared[index])) ? 0 : (arrowWidth * 4 / 3)))) < arrowWidth / 2) {
                leftPointerX = arrowWidth / 2;
            }
            Engine.pointerAnim.setPosition(leftPointerX, y + Engine.fontHeight / 2);
            Engine.pointerAnim.render(graphics);
            // The right pointer mirrors the same offset past the label end and is clamped to half
            // an arrow from the right edge.
            if ((rightPointerX = labelLeft + labelWidth + leftOffset + 0) > Engine.screenWidth - arrowWidth / 2) {
                rightPointerX = Engine.screenWidth - arrowWidth / 2;
            }
            Engine.pointerAnim.setPosition(rightPointerX, y + Engine.fontHeight / 2);
            Engine.pointerAnim.render(graphics);
        }
        Engine.drawString(graphics, label, textX, y, textMode);
        // Stage marker on both sides of a stage label when the chapter is already beaten or the
        // stage is cleared.
        if (kind == 18 && (Engine.chapter < Engine.unlockedChapters || Engine.stagesCleared[index])) {
            final int pointerFrame;
            final int pointerOffset = Engine.effectSheet.getClipWidth(pointerFrame = Engine.pointerAnim.frameAt(0));
            Engine.effectSheet.drawFrame(graphics, pointerFrame, labelLeft - pointerOffset, y + Engine.fontHeight / 2, false);
            Engine.effectSheet.drawFrame(graphics, pointerFrame, labelLeft + labelWidth + pointerOffset, y + Engine.fontHeight / 2, false);
        }
        return Engine.fontHeight + 5;
    }
    
    /**
     * Value -50 is the sound switch and -52 the aim speed switch; both change a setting in place
     * instead of navigating.
     */
    private boolean isToggle(final int index) {
        if (this.itemValues[index] == -50) {
            return true;
        }
        return this.itemValues[index] == -52;
    }
    
    private int drawItem(final int index, final Graphics graphics, String label, final int y) {
        if (this.itemValues[index] == -50) {
            // Sound state picks text 4 when on and 3 when off; aim speed 0 to 2 picks texts 71 to
            // 73.
            label = new StringBuffer().append(label).append(" ").append(Engine.getText(3 + (Engine.soundOn ? 1 : 0))).toString();
        }
        if (this.itemValues[index] == -52) {
            label = new StringBuffer().append(label).append(" ").append(Engine.getText(71 + Engine.aimSpeed)).toString();
        }
        return this.drawItemLabel(graphics, label, y, -1, index);
    }
    
    /**
     * Flips sound and starts or stops the menu music to match; aim speed cycles 0, 1, 2, 0.
     */
    private static void toggleItem(final int value) {
        if (value == -50) {
            Engine.soundOn = !Engine.soundOn;
            if (Engine.soundOn) {
                MusicPlayer.play(0, 1, true);
            }
            else {
                MusicPlayer.stop();
            }
        }
        if (value == -52) {
            if (++Engine.aimSpeed >= 3) {
                Engine.aimSpeed = 0;
            }
        }
    }
    
    /**
     * Shows one help page for Engine.templeIndex: a picture with its animation, the page text
     * centred in a panel, and up to two key icons in the top band.
     */
    private void drawHelp(final Graphics graphics) {
        final int[] helpTextIds = new int[] { 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125 };
        final boolean[] showPicture = new boolean[] { false, true, true, true, true, true, true, true, true, true, true };
        final int[] keyFrames = new int[] { 0, 1, 1, 31, 1, 1, 31, 21, 21, 41, 4, 51, 61 };
        final int imageWidth = Engine.helpImage.getClipWidth(0);
        final int rowHeight;
        final int iconY = (rowHeight = Engine.helpIcons.getClipHeight(0)) - Engine.helpImage.getClipHeight(0) >> 1;
        final int panelTop = rowHeight;
        final int panelHeight = Engine.screenHeight - Engine.fontHeight * 2 - panelTop;
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.screenWidth, panelTop);
        graphics.setColor(0);
        graphics.fillRect(0, panelTop, Engine.screenWidth, Engine.screenHeight - panelTop);
        graphics.setColor(7816192);
        graphics.fillRect(0, panelTop, Engine.screenWidth, panelHeight);
        graphics.setColor(11167232);
        graphics.drawRect(0, panelTop, Engine.screenWidth - 1, panelHeight);
        if (showPicture[Engine.templeIndex]) {
            Engine.helpImage.drawFrame(graphics, 0, (Engine.screenWidth - imageWidth) / 2, iconY, false);
            Engine.helpAnim.setPosition((Engine.screenWidth - imageWidth) / 2, iconY);
            Engine.helpAnim.render(graphics);
            Engine.helpAnim.advance(true);
        }
        int sectionOffset = 0;
        for (int k = 0; k < Engine.templeIndex; ++k) {
            sectionOffset += this.sectionRows[k];
        }
        // Page index is the sum of earlier section sizes plus the pages already shown. Example:
        // templeIndex 1 with remaining 1 gives 2 + (1 - 1) = 2.
        final int helpIndex = sectionOffset + (this.sectionRows[Engine.templeIndex] - this.remaining);
        final String helpText = Engine.getText(helpTextIds[helpIndex]);
        // The text is measured first with null graphics so it can be centred vertically in the
        // panel.
        Engine.drawWrapped(graphics, helpText, 5, panelTop + (panelHeight - Engine.drawWrapped(null, helpText, 5, 0, 3, Engine.screenWidth, false, 0, 0)) / 2, 3, Engine.screenWidth, false, 0, 0);
        // Each key entry packs two icons: units digit minus one is the left frame, tens digit
        // minus one the right, and 0 means none. Example: 31 gives left 0 and right 2.
        final int leftFrame = keyFrames[helpIndex] % 10 - 1;
        final int rightFrame = keyFrames[helpIndex] / 10 - 1;
        // The subtraction happens before >> 2, so the icons sit a quarter of the leftover width in
        // from each edge.
        final int arrowX = Engine.screenWidth - Engine.helpImage.getClipWidth(0) >> 2;
        if (leftFrame >= 0) {
            Engine.helpIcons.drawFrame(graphics, leftFrame, arrowX, 0, false);
        }
        if (rightFrame >= 0) {
            Engine.helpIcons.drawFrame(graphics, rightFrame, Engine.screenWidth - arrowX, 0, false);
        }
    }
    
    /**
     * Draws one page of the online score list, rowsPerPage entries starting at scroll *
     * rowsPerPage, or text 155 when there are no scores.
     */
    private void drawScores(final Graphics graphics) {
        final int midX = Engine.screenWidth >> 1;
        final int rowHeight = ServerTask.rowHeight;
        // Rows start so the full page block is centred vertically.
        int rowY = Engine.screenHeight - this.rowsPerPage * rowHeight >> 1;
        if (ServerTask.scoreCount < 1) {
            Engine.drawString(graphics, Engine.getText(155), midX, Engine.screenHeight >> 1, 1);
            return;
        }
        if (ServerTask.scoreCount > this.rowsPerPage) {
            final int upArrowY = Engine.screenHeight * 33 / 40;
            final int downArrowY = Engine.screenHeight * 9 / 10;
            // The up arrow is hidden on the first page and the down arrow on the last.
            drawArrowRow(graphics, (this.scroll == 0) ? -1 : upArrowY, (this.scroll == this.scrollLimit - 1) ? -1 : downArrowY, -1);
        }
        String header = new StringBuffer().append(Engine.getText(157)).append(" ").append(ServerTask.scores.totalScores).toString();
        if (ServerTask.scores.totalScores < 1) {
            header = Engine.getText(158);
        }
        Engine.drawWrapped(graphics, header, 0, 1, this.lineHeight, Engine.screenWidth, true, 0, 0);
        int start;
        int end;
        // The end index is capped at 10 entries and at the length of the names array.
        if ((end = (start = this.rowsPerPage * this.scroll) + this.rowsPerPage) > 10) {
            end = 10;
        }
        if (end > ServerTask.scores.names.length) {
            end = ServerTask.scores.names.length;
        }
        for (int k = start; k < end; ++k) {
            // Each entry uses one rowHeight: rank at the left, name with a colon centred, score
            // half a row below.
            Engine.drawString(graphics, new StringBuffer().append("").append(k + 1).append(". ").toString(), 10, rowY, 4);
            Engine.drawString(graphics, new StringBuffer().append(truncate(ServerTask.scores.names[k], this.charsPerLine * 5 / 8)).append(":").toString(), midX, rowY, 1);
            final int nextY = rowY + rowHeight / 2;
            Engine.drawString(graphics, new StringBuffer().append("").append(ServerTask.scores.scores[k]).toString(), midX, nextY, 1);
            rowY = nextY + rowHeight / 2;
        }
    }
    
    /**
     * Cuts text longer than maxLength to maxLength - 2 characters plus "...", so the result is one
     * character longer than maxLength. Example: "abcdefghij" with 6 gives "abcd...".
     */
    private static String truncate(final String text, final int maxLength) {
        if (text.length() > maxLength) {
            final StringBuffer buffer;
            (buffer = new StringBuffer(text)).setLength(maxLength - 2);
            buffer.append("...");
            return buffer.toString();
        }
        return text;
    }
    
    /**
     * Draws the screen-specific parts. It returns true only for screens 31, 19, 22, 20, 21 and 16,
     * whose drawing replaces the generic list. Screens 34, 33, 8 and 27 draw extras and return
     * false, so paint still draws their items on top.
     */
    private boolean drawScreen(final Graphics graphics, final int screenCode) {
        boolean drawn = true;
        if (ServerTask.operatorCode != 0) {
            // Login form: a nickname box 15 'W' widths wide and, except for operator 2, a password
            // box; the active box gets a dark fill and a blinking cursor.
            if (this.screenId == 34) {
                final int inputWidth = Engine.drawChar(null, 'W', 0, 0) * 15;
                final int inputLeft = (Engine.screenWidth - inputWidth) / 2;
                final int inputHeight = Engine.fontHeight * 16 / 8;
                final int blockHeight;
                final int blockTop = Engine.screenHeight / 2 - (blockHeight = Engine.fontHeight * 6) / 2;
                final int textInset = (inputHeight - Engine.fontHeight) / 2;
                String nickname = ServerTask.nicknameInput.toString();
                String password = ServerTask.passwordInput.toString();
                final String nicknamePrompt = Engine.getText(141);
                final String passwordPrompt = Engine.getText(144);
                Engine.drawString(graphics, nicknamePrompt, this.centerX, blockTop, 1);
                final int nicknameY = blockTop + Engine.fontHeight * 3 / 2;
                if (ServerTask.editingNickname) {
                    graphics.setColor(0);
                    graphics.fillRect(inputLeft, nicknameY, inputWidth, inputHeight);
                    if (nickname.length() < 15) {
                        // The cursor shows as "_" while cursorBlink is below 8 and as a space
                        // otherwise, and only while the field is under its 15 or 10 character
                        // limit.
                        nickname = ((ServerTask.cursorBlink < 8) ? new StringBuffer().append(nickname).append("_").toString() : new StringBuffer().append(nickname).append(" ").toString());
                    }
                }
                Engine.drawString(graphics, nickname, this.centerX, nicknameY + textInset, 1);
                if (ServerTask.operatorCode != 2) {
                    final int passwordRowY = nicknameY + Engine.fontHeight * 3;
                    Engine.drawString(graphics, passwordPrompt, this.centerX, passwordRowY, 1);
                    final int passwordY = passwordRowY + Engine.fontHeight * 3 / 2;
                    if (!ServerTask.editingNickname) {
                        graphics.setColor(0);
                        graphics.fillRect(inputLeft, passwordY, inputWidth, inputHeight);
                        if (password.length() < 10) {
                            Object o;
                            if (ServerTask.cursorBlink < 8) {
                                o = new StringBuffer().append(password).append("_");
                            }
                            else {
                                o = new StringBuffer().append(password).append(" ");
                            }
                            password = o.toString();
                        }
                    }
                    Engine.drawString(graphics, password, this.centerX, passwordY + textInset, 1);
                }
            }
            if (this.screenId == 33) {
                this.drawScores(graphics);
            }
        }
        // Carousel: the ball animation for the current cursor, the fire effect when that entry's
        // frame value is 1, and side arrows at 3/10 of the width.
        if (screenCode == 8) {
            final int ballY = Engine.screenHeight / 6 + 0;
            Engine.ballAnim.setPosition(this.centerX, ballY);
            Engine.ballAnim.setAnimation(this.buttonFrames[this.cursor] - 1, -1);
            Engine.ballAnim.render(graphics);
            if (this.buttonFrames[this.cursor] == 1) {
                this.effect.setPosition(this.centerX, ballY);
                this.effect.render(graphics);
            }
            drawArrowPair(graphics, Engine.screenWidth * 3 / 10, ballY);
        }
        if (screenCode == 27) {
            final String text = new StringBuffer().append(Engine.getText(25)).append("\n").append(Engine.storyHighScore).append("\n").append(Engine.getText(23)).append("\n").append(Engine.adventureHighScore).append("\n").append(Engine.getText(24)).append("\n").append(Engine.shamanHighScore).toString();
            final int textHeightValue;
            // The three high-score lines are measured first, then drawn centred on the screen.
            final int textTop = Engine.screenHeight / 2 - (textHeightValue = Engine.drawWrapped(null, text, 5, 0, 3, Engine.screenWidth, true, 0, 0)) / 2 + 0;
            Engine.drawWrapped(graphics, text, 5, textTop, 3, Engine.screenWidth, true, 0, 0);
        }
        if (screenCode == 31) {
            this.drawHelp(graphics);
        }
        else if (screenCode == 19) {
            this.drawStatistics(graphics);
        }
        else if (screenCode == 22) {
            this.drawMap(graphics);
        }
        else if (screenCode == 20 || screenCode == 21) {
            this.drawUpgrades(graphics, screenCode);
        }
        else if (screenCode == 16) {
            graphics.setColor(4460868);
            graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            // Survival map: frame 0 is the base and frames 1 to unlocked + 1 (at most 6) add the
            // reached areas. The selected area uses frame 7 + selected, so unlocked 2 with
            // selected 1 draws frames 1, 8 and 3.
            final int spriteX = (Engine.screenWidth - this.spriteSetA.getClipWidth(0)) / 2;
            final int spriteY = this.centerX - this.spriteSetA.getClipHeight(0) / 2;
            Engine.drawGameBackground(graphics);
            this.spriteSetA.drawFrame(graphics, 0, spriteX, spriteY, false);
            final int selectedIndex = this.selected;
            for (int k = 0; k <= Engine.unlockedSurvival && k < 6; ++k) {
                int frame = k;
                if (k == selectedIndex) {
                    frame = 6 + selectedIndex;
                }
                this.spriteSetA.drawFrame(graphics, frame + 1, spriteX, spriteY, false);
            }
            // The title shows the selected level's item text.
            Engine.drawString(graphics, Engine.getText(this.items[selectedIndex + 6]), 0, this.lineHeight, 1);
            if (Engine.unlockedSurvival != 0) {
                drawArrowRow(graphics, Engine.screenHeight * 8 / 10, Engine.screenHeight * 9 / 10, -1);
            }
        }
        else {
            // Flag 0x200 suppresses the game background on screens 41 and 29.
            if ((screenCode == 41 || screenCode == 29) && (this.items[5] & 0x200) == 0x0) {
                Engine.drawGameBackground(graphics);
            }
            drawn = false;
        }
        return drawn;
    }
    
    /**
     * Per-frame input step: moves the selection with keys 5 and 6, activates items with keys 1 and
     * 7, goes back with key 2, moves cursor and scroll, then hands the direction of any move to
     * moveCursor.
     */
    protected final void update() {
        int dx = 0;
        int dy = 0;
        if (this.items == null) {
            return;
        }
        if (this.effect != null) {
            this.effect.advance(true);
        }
        // Flag 0x20 turns off list movement; 0x8 swaps the two keys; 0x10 stops at the ends
        // instead of wrapping around.
        if (this.itemCount > 0 && (this.items[5] & 0x20) == 0x0) {
            final boolean reversed = ((this.items[5] & 0x8) != 0x0);
            final boolean leftHeld = Engine.isPressed(5);
            final boolean rightHeld = Engine.isPressed(6);
            final boolean wrapAround = ((this.items[5] & 0x10) == 0x0);
            if ((!reversed && leftHeld) || (reversed && rightHeld)) {
                --this.selected;
                dy = -1;
                if (this.selected < 0) {
                    this.selected = (wrapAround ? (this.itemCount - 1) : 0);
                }
            }
            else if ((!reversed && rightHeld) || (reversed && leftHeld)) {
                ++this.selected;
                dy = 1;
                if (this.selected == this.itemCount) {
                    this.selected = (wrapAround ? 0 : (this.itemCount - 1));
                }
            }
        }
        // Toggles react to either key. Flag 0x100 limits activation to key 1 only; other rows
        // accept key 7 or key 1.
        if (this.isToggle(this.selected)) {
            if (Engine.isPressed(1) || Engine.isPressed(7)) {
                toggleItem(this.itemValues[this.selected]);
            }
        }
        else if ((this.items[5] & 0x100) != 0x0) {
            if (Engine.isPressed(1)) {
                this.navigate(this.itemValues[this.selected]);
            }
        }
        else if (Engine.isPressed(7) || Engine.isPressed(1)) {
            this.navigate(this.itemValues[this.selected]);
        }
        // handleBack runs first and, returning false, lets key 2 navigate to the row's back value
        // in column 0.
        if (Engine.isPressed(2) && !this.handleBack() && this.items != null) {
            this.navigate(this.items[0]);
        }
        // Cursor wraps at both ends. Example: cursorLimit 5 and cursor 0 go left to 4.
        if (Engine.isPressed(3) && !this.locked) {
            --this.cursor;
            dx = -1;
            if (this.cursor < 0) {
                this.cursor = this.cursorLimit - 1;
            }
        }
        if (Engine.isPressed(4) && !this.locked) {
            ++this.cursor;
            dx = 1;
            if (this.cursor >= this.cursorLimit) {
                this.cursor = 0;
            }
        }
        if (this.items != null && !this.locked) {
            boolean up;
            boolean down;
            // Flag 0x40 scrolls only on isPressed instead of keyDown. The same keys also move the
            // list selection above, and dy is set only when scroll actually changed.
            if ((this.items[5] & 0x40) != 0x0) {
                up = Engine.isPressed(5);
                down = Engine.isPressed(6);
            }
            else {
                up = Engine.keyDown(5);
                down = Engine.keyDown(6);
            }
            if (up) {
                if (--this.scroll < 0) {
                    this.scroll = 0;
                }
                else {
                    dy = -1;
                }
            }
            if (down) {
                if (++this.scroll >= this.scrollLimit) {
                    this.scroll = this.scrollLimit - 1;
                }
                else {
                    dy = 1;
                }
            }
        }
        this.moveCursor(dx, dy);
    }
    
    /**
     * Screen-specific follow-up after input. Login text entry, upgrade row changes, limits on
     * survival and temple choices, and the carousel refresh happen here, along with the timed
     * random effects.
     */
    private void moveCursor(final int dx, final int dy) {
        Engine.pollInput();
        if (ServerTask.operatorCode != 0 && this.screenId == 34) {
            // Multi-tap timing: while the nickname is edited the key timeout counts down each
            // frame, and at expiry the next key press starts a new character.
            if (ServerTask.editingNickname && ServerTask.keyTimeout >= 0) {
                --ServerTask.keyTimeout;
                if (ServerTask.keyTimeout < 0) {
                    ServerTask.startNewChar = true;
                    ServerTask.cycleIndex = -1;
                }
            }
            // The post-increment lets the blink counter run 0 to 9, so "_" shows for 8 of every 10
            // frames.
            if (ServerTask.cursorBlink++ > 8) {
                ServerTask.cursorBlink = 0;
            }
            // The switch keys move input between the nickname and password fields, except for
            // operator 2, which has no password field.
            if (ServerTask.operatorCode != 2 && (Engine.lastKey == Engine.switchKey || Engine.lastKey == Engine.altSwitchKey)) {
                ServerTask.editingNickname = !ServerTask.editingNickname;
            }
            ServerTask.handleKey(ServerTask.editingNickname ? ServerTask.nicknameInput : ServerTask.passwordInput);
            // The key is cleared so it is not handled again on the next frame.
            Engine.lastKey = Engine.noKey;
        }
        Engine.pointerAnim.advance(true);
        int marginX = Engine.screenWidth / 10;
        int marginY = Engine.screenHeight / 10;
        int innerWidth = Engine.screenWidth - marginX * 2;
        int innerHeight = Engine.screenHeight - marginY * 2;
        // Upgrade screen: scroll rows 0 and 1 are the 5-wide grid and row 2 is the centred slot
        // row. Entering row 2 shifts the cursor by (5 - slots) / 2 to stay under the same column
        // (3 slots: cursor 3 becomes 2); moving back up adds the shift again.
        if (this.screenId == 20) {
            if (dy != 0) {
                if (this.scroll == 2) {
                    this.cursor -= (5 - Engine.slots.length) / 2;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                    }
                    else if (this.cursor >= Engine.slots.length) {
                        this.cursor = Engine.slots.length - 1;
                    }
                    this.cursorLimit = Engine.slots.length;
                }
                else if (this.scroll == 1 && dy < 0) {
                    this.cursor += (5 - Engine.slots.length) / 2;
                    this.cursorLimit = 5;
                }
            }
            // Any movement re-evaluates the selected upgrade and its soft key.
            if (dx != 0 || dy != 0) {
                this.selectUpgrade();
            }
        }
        if (this.screenId == 16) {
            // Survival choice cannot pass the highest unlocked level; effects for that screen use
            // a narrower area at the top.
            if (this.selected > Engine.unlockedSurvival) {
                this.selected = Engine.unlockedSurvival;
            }
            marginX = Engine.screenWidth / 10;
            marginY = 0;
            innerWidth = Engine.screenHeight / 3;
        }
        if (this.screenId == 22) {
            final int maxCursor;
            // Map cursor is capped at the last unlocked temple and copied into selected, which
            // command -23 reads.
            if (this.cursor > (maxCursor = Engine.templeProgress / 5)) {
                this.cursor = maxCursor;
            }
            this.selected = this.cursor;
        }
        if (this.screenId == 17) {
            // On chapter selection the left soft key is hidden (-1) while a locked chapter is
            // highlighted.
            Engine.setSoftKeys((this.selected >= Engine.unlockedChapters) ? -1 : this.items[1], this.items[2]);
        }
        // Spawns an effect at a random point inside the margins every 666 ms, or every 200 ms on
        // screen 29. Example: 240x320 gives margins 24 and 32 and an area of 192x256.
        if (this.nextTickTime < Engine.getRealTime()) {
            Engine.spawnEffect(1, marginX + Engine.random(innerWidth), marginY + Engine.random(innerHeight));
            if (this.screenId == 29) {
                this.nextTickTime = Engine.getRealTime() + 200;
            }
            else {
                this.nextTickTime = Engine.getRealTime() + 666;
            }
        }
        if (this.screenId == 8) {
            // The carousel's body text follows the cursor, and lastScreenId = 0 forces drawText to
            // re-measure it.
            this.items[4] = this.menuTextIds[this.cursor];
            this.lastScreenId = 0;
            // A cursor change re-enters screen 8 to rebuild its state. setScreen resets cursor
            // when not locked, so the value is saved and restored around the call.
            if (dx != 0) {
                final int savedCursor = this.cursor;
                this.navigate(8);
                this.cursor = savedCursor;
            }
            if (this.effect == null) {
                (this.effect = new AnimationPlayer(Engine.effectSheet)).playByName("fire");
            }
        }
    }
    
    /**
     * Saves settings when leaving the options screen; it always returns false, so update still
     * navigates to the back value.
     */
    private boolean handleBack() {
        if (this.screenId == 1) {
            Engine.save();
        }
        return false;
    }
    
    /**
     * Switches to a screen through setScreen and then applies per-screen setup. For screens 0, 1
     * and 32 it also replaces items and itemValues with arrays built from the current state.
     */
    private void enterScreen(int screen) {
        // The main menu requested during play becomes a pause menu, 4 or 3 depending on
        // altPauseMenu.
        if (screen == 0 && Engine.inGame) {
            screen = (Engine.altPauseMenu ? 4 : 3);
        }
        // locked is set before setScreen so the detail screen keeps the cursor of the upgrade
        // screen.
        if (screen == 21) {
            this.locked = true;
        }
        this.setScreen(screen);
        if (screen == 0) {
            // Base count 5 covers the five fixed entries; the external link and the online entry
            // each add one.
            int count = this.screenTable[0].length - 6;
            if (Engine.externalLink != null) {
                ++count;
            }
            final boolean showOnline = ServerTask.registered && !MenuScreen.resumed;
            if (showOnline) {
                ++count;
            }
            this.itemCount = count;
            this.items = new int[6 + count];
            this.itemValues = new int[count];
            for (int k = 0; k < 6; ++k) {
                this.items[k] = this.screenTable[0][k];
            }
            int slot = 0;
            // Fixed order: 12 opens 15, 21 opens 27, optional 19 runs 14, optional -2 opens 32,
            // then 0 opens 1, 89 opens 2 and 1 opens 5.
            this.items[6] = 12;
            this.itemValues[0] = 15;
            ++slot;
            this.items[7] = 21;
            this.itemValues[1] = 27;
            ++slot;
            if (Engine.externalLink != null) {
                this.items[8] = 19;
                this.itemValues[2] = 14;
                ++slot;
            }
            if (showOnline) {
                this.items[slot + 6] = -2;
                this.itemValues[slot] = 32;
                ++slot;
            }
            this.items[slot + 6] = 0;
            this.itemValues[slot] = 1;
            ++slot;
            this.items[slot + 6] = 89;
            this.itemValues[slot] = 2;
            ++slot;
            this.items[slot + 6] = 1;
            this.itemValues[slot] = 5;
        }
        // Writes into the shared table row, so the hidden title and the flags 0x8 | 0x10 (swapped
        // keys, no wrap) remain on later visits too.
        if (screen == 16) {
            this.items[3] = -1;
            this.items[5] |= 24;
        }
        if (screen == 22) {
            // Flags 0x20 | 0x40: list keys off and single-step scrolling; the cursor picks one of
            // 10 temples.
            this.items[5] |= 96;
            this.cursorLimit = 10;
            this.scrollLimit = 0;
        }
        if (screen == 1) {
            // Options list: an optional language entry, the sound and aim speed toggles, and a
            // further entry (67 opening 25) shown only outside a game.
            int count = 1;
            final boolean showLanguage = Engine.languageSelectable && !Engine.inGame;
            if (showLanguage) {
                ++count;
            }
            ++count;
            if (!Engine.inGame) {
                ++count;
            }
            this.itemCount = count;
            this.items = new int[6 + count];
            this.itemValues = new int[count];
            for (int k = 0; k < 6; ++k) {
                this.items[k] = this.screenTable[1][k];
            }
            int slot = 0;
            if (showLanguage) {
                this.items[6] = 112;
                this.itemValues[0] = 13;
                ++slot;
            }
            this.items[slot + 6] = 2;
            this.itemValues[slot] = -50;
            ++slot;
            this.items[slot + 6] = 70;
            this.itemValues[slot] = -52;
            ++slot;
            if (!Engine.inGame) {
                this.items[slot + 6] = 67;
                this.itemValues[slot] = 25;
            }
        }
        if (screen == 16) {
            // Survival preselects the highest unlocked level, at most index 5.
            if ((this.selected = Engine.unlockedSurvival) >= 6) {
                this.selected = 5;
            }
        }
        // Upgrade screen: 5 columns and 3 rows (two grid rows and the slot row). When returning
        // from a selection it restores the row saved by the navigate that left it, and row 2
        // narrows the cursor range to the slot count.
        if (screen == 20) {
            this.locked = false;
            this.items[5] |= 96;
            this.cursorLimit = 5;
            this.scrollLimit = 3;
            if (this.selectedUpgrade != -1) {
                this.scroll = this.previousScroll;
                if (this.scroll == 2) {
                    this.cursorLimit = Engine.slots.length;
                }
            }
            this.selectUpgrade();
        }
        if (screen == 8) {
            this.cursorLimit = this.menuTextIds.length;
        }
        // Score pages: rowHeight (3 + fontHeight) * 2 and a slice of 2/3 the screen height.
        // Example: fontHeight 12 on a 320-pixel screen gives 30 and 213, so 7 rows per page, and
        // 10 scores give scrollLimit 2.
        if (this.screenId == 33) {
            ServerTask.rowHeight = (3 + Engine.fontHeight) * 2;
            ServerTask.sliceSize = Engine.screenHeight * 2 / 3;
            this.rowsPerPage = ServerTask.sliceSize / ServerTask.rowHeight;
            this.items[5] |= 96;
            this.scrollLimit = ServerTask.scoreCount / this.rowsPerPage;
            if (ServerTask.scoreCount % this.rowsPerPage != 0) {
                ++this.scrollLimit;
            }
        }
        // Online menu: two fixed entries (-34 fetch scores, -41 open the list). Operators 1 and 3
        // add recommendations (-36), and operator 1 also adds the lobby (-37).
        if (screen == 32) {
            int count = 2;
            final boolean operatorOne = ServerTask.operatorCode == 1;
            final boolean operatorThree = ServerTask.operatorCode == 3;
            if (operatorOne) {
                count += 2;
            }
            if (operatorThree) {
                ++count;
            }
            this.itemCount = count;
            this.items = new int[6 + count];
            this.itemValues = new int[count];
            for (int k = 0; k < 6; ++k) {
                this.items[k] = this.screenTable[32][k];
            }
            int slot = 0;
            this.items[6] = -6;
            this.itemValues[0] = -34;
            ++slot;
            this.items[7] = -5;
            this.itemValues[1] = -41;
            ++slot;
            if (operatorOne || operatorThree) {
                this.items[8] = (operatorOne ? 163 : 164);
                this.itemValues[2] = -36;
                ++slot;
            }
            if (operatorOne) {
                this.items[slot + 6] = 165;
                this.itemValues[slot] = -37;
            }
        }
        // List screens align labels at the left edge of the widest one; operator 3 preselects item
        // 5 on screen 47.
        if (screen == 47 || screen == 37) {
            this.titleOffsetX = (Engine.screenWidth - this.titleWidth) / 2;
            if (screen == 47 && ServerTask.operatorCode == 3) {
                this.selected = 5;
            }
        }
    }
    
    /**
     * Points the screen state at the table rows without copying them, resets input and selection,
     * and sets the soft keys from columns 1 and 2.
     */
    private void setScreen(final int screen) {
        Engine.resetInput();
        this.selected = 0;
        this.screenId = screen;
        this.items = this.screenTable[screen];
        this.itemCount = this.items.length - 6;
        this.itemValues = this.screenTables[screen];
        Engine.setSoftKeys(this.items[1], this.items[2]);
        if (!this.locked) {
            this.cursor = 0;
            this.cursorLimit = 0;
        }
    }
    
    /**
     * Runs the action for a negative value. The checks run in order, and some rewrite command so a
     * later branch runs as well: -9 and -24 become -32, -23 and -28 may become -15, and -40
     * becomes -39.
     */
    private void handleCommand(int command) {
        if (command == -3) {
            Engine.setState(5);
        }
        if (command == -5) {
            Engine.setState(3);
            Engine.altPauseMenu = false;
        }
        if (command == -7) {
            Engine.closePauseMenu();
            Engine.setState(0);
            MusicPlayer.stop();
        }
        if (command == -6) {
            Engine.game.startLevel();
            Engine.setState(0);
        }
        // Leaving a game to the menu: records the score, makes a story game (mode 0) redirect
        // screens, then loads with screen 0 pending and the menu music.
        if (command == -8) {
            if (Engine.game != null) {
                Engine.game.recordScore(false);
                if (Engine.game.mode == 0) {
                    Engine.redirectScreens = true;
                }
            }
            Engine.setLoading(true);
            Engine.setState(4);
            Engine.pendingScreen = 0;
            MusicPlayer.play(0, 1, true);
        }
        // Same exit, but the pending screen is the mode's selection list: 18 for mode 0, 22 for
        // mode 2, otherwise 16.
        if (command == -26) {
            if (Engine.game != null) {
                Engine.game.recordScore(false);
            }
            Engine.setLoading(true);
            Engine.setState(4);
            Engine.pendingScreen = 16;
            if (Engine.game != null && Engine.game.mode == 0) {
                Engine.pendingScreen = 18;
            }
            else if (Engine.game != null && Engine.game.mode == 2) {
                Engine.pendingScreen = 22;
            }
            MusicPlayer.play(0, 1, true);
        }
        if (command == -27) {
            this.navigate(Engine.redirectScreen(15));
        }
        if (command == -9) {
            Engine.soundOn = true;
            MusicPlayer.play(0, 1, true);
        }
        if (command == -9 || command == -24) {
            command = -32;
        }
        // Start flow: quick start goes straight into a survival level and marks the session
        // resumed, an online operator starts the nickname check, otherwise the main menu opens.
        if (command == -32) {
            if (Engine.quickStart) {
                this.navigate(-16);
                MenuScreen.resumed = true;
            }
            else if (ServerTask.operatorCode != 0) {
                ServerTask.startNicknameCheck();
            }
            else {
                this.navigate(0);
            }
        }
        // After a survival result: screen 29 when level 5 was won, otherwise back to the survival
        // choice.
        if (command == -25) {
            this.navigate((Engine.shamanLevel == 5 && Engine.resultWon) ? 29 : 16);
        }
        if (command == -10) {
            // selected indexes this five-entry list, matching the five items of the language
            // screen; after loading, a missing saved state leads to state 6, otherwise back to
            // options.
            final String[] languages = { "EN", "DE", "ES", "FR", "IT" };
            Engine.freeResources(false);
            System.gc();
            Engine.language = languages[this.selected];
            Engine.loadLanguage(Engine.language);
            Engine.save();
            if (Engine.savedState == -1) {
                Engine.setState(6);
            }
            else {
                this.navigate(1);
            }
        }
        if (command == -11) {
            Engine.midlet.launchUrl(Engine.externalLink);
            this.navigate(0);
        }
        // From the menu (no game) a locked temple is refused; otherwise the temple and its stage
        // are set from templeProgress. Stage 0 shows help first, and any other stage starts play
        // through -15.
        if (command == -23) {
            boolean noNotice;
            if (noNotice = (Engine.game == null)) {
                final int maxLevel = Engine.templeProgress / 5;
                if (this.selected > maxLevel) {
                    return;
                }
                Engine.templeIndex = this.selected;
                Engine.adventureStage = computeRemaining();
            }
            if (Engine.adventureStage == 0) {
                // remaining is reset only when arriving from another screen, so re-entering from
                // help page to help page keeps the count.
                if (this.screenId != 31) {
                    this.remaining = this.sectionRows[Engine.templeIndex];
                }
                this.navigate(31);
            }
            else if (Engine.templeIndex != 0 && Engine.adventureStage == 0 && !noNotice) {
                if (Engine.templeIndex < 10) {
                    this.navigate(Engine.redirectScreen(20));
                }
                else {
                    Engine.redirectScreens = true;
                    Engine.pendingScreen = 29;
                    Engine.setState(4);
                    Engine.setLoading(true);
                    Engine.save();
                }
            }
            else {
                command = -15;
            }
        }
        // Next help page: while pages remain, -23 shows the next one. After the last page, temple
        // 10 loads the final screen, a temple reached during a game returns to the upgrade screen,
        // and other cases start play.
        if (command == -28) {
            final boolean noNotice = Engine.game == null;
            if (--this.remaining > 0) {
                this.navigate(-23);
            }
            else if (Engine.templeIndex == 10) {
                Engine.redirectScreens = true;
                Engine.pendingScreen = 29;
                Engine.setState(4);
                Engine.setLoading(true);
                Engine.save();
            }
            else if (Engine.templeIndex != 0 && !noNotice) {
                this.navigate(Engine.redirectScreen(20));
            }
            else {
                command = -15;
            }
        }
        // A new adventure level is created when no game exists (state 2), otherwise the running
        // game restarts its level (state 0).
        if (command == -15) {
            int mode;
            if (Engine.game == null) {
                Engine.game = new GameLevel(2);
                mode = 2;
            }
            else {
                Engine.game.startLevel();
                mode = 0;
            }
            Engine.setState(mode);
            Engine.setLoading(true);
        }
        else if (command == -16) {
            // Starts survival only for an unlocked level; story mode starts stage selected + 1.
            if (this.selected <= Engine.unlockedSurvival) {
                Engine.shamanLevel = this.selected;
                Engine.game = new GameLevel(1);
                Engine.setState(2);
            }
        }
        else if (command == -17) {
            Engine.stage = this.selected + 1;
            Engine.game = new GameLevel(0);
            Engine.setState(2);
        }
        if (command == -18 && this.selected < Engine.unlockedChapters) {
            Engine.chapter = this.selected + 1;
            this.navigate(18);
        }
        // Confirms an upgrade. In sell mode (0x2) the slot is emptied and the cost refunded; in
        // buy mode (0x1) pickSlot returns 20 (done), 23 (not enough coins) or 24 (no free slot).
        // Slots are then copied to the start items and saved.
        if (command == -19) {
            int nextScreen = 20;
            if ((this.flags & 0x2) != 0x0) {
                Engine.slots[this.selectedSlot] = 0;
                Engine.coins += this.upgradeCost;
            }
            if ((this.flags & 0x1) != 0x0) {
                nextScreen = this.pickSlot();
            }
            for (int k = 0; k < Engine.slots.length; ++k) {
                Engine.startItems[k] = Engine.slots[k];
            }
            Engine.save();
            MusicPlayer.play(7, 1, false);
            this.navigate(nextScreen);
        }
        // The detail screen opens only for a filled slot or an unlocked upgrade.
        if (command == -20 && (this.flags & 0x8) == 0x0 && (this.flags & 0x10) == 0x0) {
            this.navigate(21);
        }
        if (command == -21) {
            Engine.unlockedSurvival = 0;
            Engine.resetProgress(true);
            Engine.resetRecords();
            Engine.save();
            this.navigate(0);
        }
        if (command == -22) {
            Engine.storyHighScore = 0;
            Engine.adventureHighScore = 0;
            Engine.shamanHighScore = 0;
            Engine.save();
            this.navigate(0);
        }
        if (command == -29) {
            ServerTask.startRegistration();
        }
        if (command == -34) {
            ServerTask.startFetchScores();
        }
        if (command == -33) {
            MenuScreen.resumed = true;
            this.navigate(0);
        }
        if (command == -30) {
            MenuScreen.resumed = false;
            this.navigate(0);
        }
        // Remembers which list entry was rated so screen 38 can show it.
        if (command == -31) {
            ServerTask.startRating(this.listIndex = this.selected);
        }
        if (command == -36) {
            ServerTask.startRecommendations();
        }
        if (command == -37) {
            ServerTask.openLobby();
        }
        if (command == -41) {
            this.navigate((ServerTask.operatorCode == 2) ? 37 : 47);
        }
        if (command == -38) {
            ServerTask.queueScoreSubmit();
        }
        // Offline fallback: keeps the score to submit as the current score, saves, then returns
        // like -39.
        if (command == -40) {
            Engine.currentScore = ServerTask.scoreToSubmit;
            Engine.offline = true;
            command = -39;
            Engine.save();
        }
        if (command == -39) {
            this.navigate(Engine.returnScreen);
        }
        if (command == -42) {
            Engine.setState(0);
        }
    }
    
    /**
     * Returns the stage within a temple: templeProgress % 5 when templeIndex is the latest reached
     * temple, otherwise 0. Example: progress 13 gives 3 for temple 2 and 0 for temple 1.
     */
    private static int computeRemaining() {
        int result = 0;
        final int n;
        if (Engine.templeIndex == (n = Engine.templeProgress / 5)) {
            result = Engine.templeProgress % 5;
        }
        return result;
    }
    
    /**
     * Redirects only outside a game with redirection on. Scroll is zeroed before the new screen
     * and the old value is kept as previousScroll. Body text is measured right away so scrollLimit
     * is ready before the first update.
     */
    protected final void navigate(int screen) {
        if (!Engine.inGame && Engine.redirectScreens && screen >= 0) {
            screen = Engine.redirectScreen(screen);
        }
        if (screen >= 0) {
            final int savedScroll = this.scroll;
            this.scroll = 0;
            this.enterScreen(screen);
            this.previousScroll = savedScroll;
            if (this.items[4] != -1) {
                this.drawText(null, null, 0);
            }
        }
        else {
            this.handleCommand(screen);
        }
    }
    
    /**
     * Spends the cost on the first empty (0) slot and returns 20. It returns 24 when all slots are
     * full and 23 when coins fall short; coins change only on success.
     */
    private int pickSlot() {
        int code = 24;
        if (Engine.coins >= this.upgradeCost) {
            for (int k = 0; k < Engine.slots.length; ++k) {
                if (Engine.slots[k] == 0) {
                    Engine.coins -= this.upgradeCost;
                    Engine.slots[k] = this.upgradeLevels[this.selectedUpgrade];
                    return 20;
                }
            }
        }
        else {
            code = 23;
        }
        return code;
    }
    
    /**
     * Sets flags, cost and the left soft key for the cursor position. The slot row (scroll 2)
     * sells: a filled slot offers key 57 and a refund of its price, an empty slot sets 0x8 and
     * hides the key. Grid rows buy index cursor + scroll * 5, for example row 1 column 3 is 8.
     */
    private void selectUpgrade() {
        int itemCode = -1;
        if (this.scroll == 2) {
            this.flags = 2;
            if (Engine.slots[this.cursor] != 0) {
                itemCode = 57;
                this.selectedUpgrade = this.indexOfValue(Engine.slots[this.selectedSlot = this.cursor]);
                this.upgradeCost = this.upgradePrices[this.selectedUpgrade];
            }
            else {
                this.flags |= 0x8;
            }
        }
        else {
            this.selectedUpgrade = this.cursor + this.scroll * 5;
            this.upgradeCost = this.upgradePrices[this.selectedUpgrade];
            this.flags = 1;
            // Upgrades at or beyond maxSlots are not yet unlocked and get flag 0x10 with no soft
            // key.
            if (this.selectedUpgrade < this.maxSlots) {
                itemCode = 56;
            }
            else {
                this.flags |= 0x10;
            }
        }
        Engine.setSoftKeys(itemCode, this.items[2]);
    }
    
    private void drawStatistics(final Graphics graphics) {
        final String[][] rows = { { Engine.getText(27), new StringBuffer().append("").append(Engine.statGames).toString() }, { Engine.getText(32), new StringBuffer().append("").append(Engine.statWins).toString() }, { Engine.getText(28), new StringBuffer().append("").append(Engine.statSpellsBroken).toString() }, { Engine.getText(29), new StringBuffer().append("").append(GameLevel.formatTime(Engine.statTime, false)).toString() }, { Engine.getText(30), new StringBuffer().append("").append(Engine.statPoints).toString() } };
        // Five rows two font heights apart, with the block centred vertically.
        int y = Engine.screenHeight / 2 - rows.length * Engine.fontHeight * 2 / 2 + 0;
        Engine.drawString(graphics, Engine.getText(26), 0, this.lineHeight, 1);
        graphics.setColor(13412864);
        final int lineY;
        graphics.drawLine(0, lineY = this.lineHeight * 2 + Engine.fontHeight, Engine.screenWidth, lineY);
        for (int k = 0; k < rows.length; ++k) {
            Engine.drawString(graphics, new StringBuffer().append(rows[k][0]).append(" ").append(rows[k][1]).toString(), 0, y, 1);
            y += Engine.fontHeight * 2 + 0;
        }
    }
    
    /**
     * Draws the temple map for the cursor: path dots and temple icons, placed from coordinates in
     * a 272-unit space centred on the map area.
     */
    private void drawMap(final Graphics graphics) {
        final int[] spots = new int[] { -106, -64, -50, -93, -12, -46, -60, 7, -76, 87, 18, 118, 100, 75, 44, 23, 98, -53, 66, -93 };
        // Four (x, y) dot pairs per temple, the path leading to it; pairs with a zero coordinate
        // are skipped.
        final int[] pathDots = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, -88, -88, -74, -100, 0, 0, 0, 0, -30, -100, -20, -86, 0, 0, 0, 0, -14, -38, -26, -24, -40, -15, 0, 0, -62, 14, -72, 30, -76, 49, 0, 0, -72, 97, -54, 109, -34, 113, -8, 113, 38, 111, 58, 106, 78, 97, 94, 85, 78, 68, 64, 61, 54, 47, 48, 30, 56, -5, 66, -19, 80, -31, 96, -40, 78, -60, 68, -72, 64, -86, 0, 0 };
        graphics.setColor(4465169);
        graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        final int cursorIndex = this.cursor;
        final int unlocked = Engine.templeProgress / 5;
        Engine.drawString(graphics, Engine.getText(46 + cursorIndex), 0, this.lineHeight, 1);
        final int y = this.lineHeight * 2 + Engine.fontHeight;
        final int areaHeight = Engine.screenHeight - y * 2;
        final int areaWidth = Engine.screenWidth;
        int areaX = 0;
        if (this.backgroundImage != null) {
            this.drawTiled(graphics, 0, y, Engine.screenWidth, areaHeight);
            // Clips to the map area so icons cannot spill over the title.
            GraphicsCanvas.setClipRect(graphics, 0, y, Engine.screenWidth, Engine.screenHeight);
        }
        else {
            graphics.setColor(5592320);
            graphics.fillRect(0, y, Engine.screenWidth, areaHeight);
        }
        graphics.setColor(7829367);
        graphics.drawLine(0, y, Engine.screenWidth, y);
        graphics.drawLine(0, y + areaHeight, Engine.screenWidth, y + areaHeight);
        final int halfIconWidth = this.spriteSetB.getSheetWidth() / 2;
        final int iconHeight = this.spriteSetB.getSheetHeight() * 4 / 5;
        for (int k = 0; k < 10; ++k) {
            // Reached temples use white dots and later ones grey.
            final int color = (k > unlocked) ? 7829367 : 16777215;
            for (int j = 0; j < 4; ++j) {
                final int rawX = pathDots[k * 8 + j * 2];
                final int rawY = pathDots[k * 8 + j * 2 + 1];
                if (rawX != 0 && rawY != 0) {
                    // Scales a coordinate into the area. Example: width 240 and rawX -106 give
                    // -106 * 240 / 272 + 120 = 27.
                    final int pixelX = rawX * areaWidth / 272 + areaWidth / 2;
                    final int pixelY = rawY * areaHeight / 272 + areaHeight / 2 + y;
                    graphics.setColor(0);
                    graphics.fillRoundRect(pixelX + 1, pixelY + 1, 4, 4, 4, 4);
                    graphics.setColor(color);
                    graphics.fillRoundRect(pixelX, pixelY, 4, 4, 4, 4);
                }
            }
            final int spotRawX = spots[k * 2];
            final int spotRawY = spots[k * 2 + 1];
            final int spotX = spotRawX * areaWidth / 272 + areaWidth / 2 - halfIconWidth;
            final int spotY = spotRawY * areaHeight / 272 + areaHeight / 2 + y - iconHeight;
            // Frame 1 marks a locked temple and frame 0 a reached one, with frame 12 on top at the
            // cursor; temples before the latest also get their own mark 2 + k.
            if (k > unlocked) {
                this.spriteSetB.drawFrame(graphics, 1, spotX, spotY, false);
            }
            else {
                this.spriteSetB.drawFrame(graphics, 0, spotX, spotY, false);
                if (k == cursorIndex) {
                    this.spriteSetB.drawFrame(graphics, 12, spotX, spotY, false);
                }
            }
            if (k < unlocked) {
                this.spriteSetB.drawFrame(graphics, 2 + k, spotX, spotY, false);
            }
        }
        // Side arrows appear only when there is more than one temple to choose.
        if (unlocked > 0) {
            drawArrowPair(graphics, 2, y + areaHeight / 2);
        }
    }
    
    /**
     * Clips to the given rectangle and repeats the pattern from its top-left corner until width
     * and height are covered; the last row and column are cut by the clip.
     */
    private void drawTiled(final Graphics graphics, final int x, final int y, final int width, final int height) {
        GraphicsCanvas.setClipRect(graphics, x, y, width, height);
        final int tileWidth = this.backgroundImage.getWidth();
        final int tileHeight = this.backgroundImage.getHeight();
        int row = 0;
        while (true) {
            final int rowY = row;
            if (row >= height) {
                break;
            }
            int col = 0;
            while (true) {
                final int colX = col;
                if (col >= width) {
                    break;
                }
                graphics.drawImage(this.backgroundImage, x + colX, y + rowY, 0);
                col = colX + tileWidth;
            }
            row = rowY + tileHeight;
        }
    }
    
    /**
     * Returns the last index whose level equals value, or -1 when none does.
     */
    private int indexOfValue(final int value) {
        int index = -1;
        for (int k = 0; k < this.upgradeLevels.length; ++k) {
            if (this.upgradeLevels[k] == value) {
                index = k;
            }
        }
        return index;
    }
    
    /**
     * Draws the shared upgrade header with the coin count, then either the upgrade grid and slot
     * row (screen 20) or the detail panel for selectedUpgrade (screen 21).
     */
    private void drawUpgrades(final Graphics graphics, final int screenCode) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        final int valueWidth = Engine.drawString(graphics, new StringBuffer().append("").append(Engine.coins).toString(), Engine.screenWidth, this.lineHeight, 8);
        Engine.pointerAnim.setPosition(valueWidth - 5, this.lineHeight + 2);
        Engine.pointerAnim.render(graphics);
        int headerY = this.lineHeight * 2 + Engine.fontHeight;
        final int headerHeight = Engine.fontHeight * 2;
        graphics.setColor(7816192);
        graphics.fillRect(0, headerY, Engine.screenWidth, headerHeight);
        graphics.setColor(11167232);
        graphics.drawRect(0, headerY, Engine.screenWidth, headerHeight);
        final int headerTextY = headerY + Engine.fontHeight / 2;
        Engine.drawString(graphics, Engine.getText(58), 0, headerTextY, 1);
        final int gap = Engine.screenHeight / 16;
        if (screenCode == 20) {
            final int sectionY = headerY + headerHeight + gap;
            // Unlocks one upgrade per finished temple, five progress points each.
            this.maxSlots = Engine.templeProgress / 5 + 1;
            // Cells are 5/3 of a ball wide, and the leftover width is split into 6 gaps. Example:
            // width 240 and ball 24 give cell 40 and gap 6.
            int cellSize = Engine.ballSheet.getClipWidth(0) * 5 / 3;
            int cellGap = (Engine.screenWidth - cellSize * 5) / 6;
            int rowGap = (Engine.screenHeight / 2 - cellSize * 2) / 8 + 0;
            final int blockHeight = (cellSize + rowGap) * 2 + rowGap;
            graphics.setColor(7816192);
            graphics.fillRect(0, sectionY, Engine.screenWidth, blockHeight);
            graphics.setColor(11167232);
            graphics.drawRect(0, sectionY, Engine.screenWidth, blockHeight);
            int cellY = sectionY + rowGap;
            final int questionIndex = Engine.fontChars.indexOf(63);
            final int questionWidth = Engine.fontSprites.getClipWidth(questionIndex);
            final int fontHeight = Engine.fontHeight;
            for (int row = 0; row < 2; ++row) {
                for (int col = 0; col < 5; ++col) {
                    graphics.setColor(6697728);
                    graphics.fillRect((cellSize + cellGap) * col + cellGap, cellY, cellSize, cellSize);
                    graphics.setColor(4465169);
                    graphics.drawRect((cellSize + cellGap) * col + cellGap, cellY, cellSize, cellSize);
                    final int slot = col + row * 5;
                    final int iconX = (cellSize + cellGap) * col + cellGap + cellSize / 2;
                    final int iconY = cellY + cellSize / 2;
                    if (col + row * 5 < this.maxSlots) {
                        Engine.ballAnim.setAnimation(this.upgradeLevels[slot] - 1, -1);
                        Engine.ballAnim.setPosition(iconX, iconY);
                        Engine.ballAnim.render(graphics);
                    }
                    else {
                        Engine.drawChar(graphics, '?', iconX - questionWidth / 2 + 0, iconY - fontHeight / 2 + 0);
                    }
                    // A green outline marks the chosen upgrade only in buy mode.
                    if (col + 5 * row == this.selectedUpgrade && (this.flags & 0x1) != 0x0) {
                        graphics.setColor(65280);
                        graphics.drawRect((cellSize + cellGap) * col + cellGap, cellY, cellSize, cellSize);
                    }
                }
                cellY += cellSize + rowGap;
            }
            cellSize += 0;
            cellGap += 0;
            // Centres the slot row. Example: 3 slots with cell 40, gap 6 and centerX 120 start at
            // 120 - 66 = 54.
            final int startX = this.centerX - (cellSize * Engine.slots.length + cellGap * (Engine.slots.length - 1)) / 2;
            final int bottomY = cellY + gap;
            int bottomHeight = cellSize + rowGap * 2;
            graphics.setColor(7816192);
            graphics.fillRect(0, bottomY, Engine.screenWidth, bottomHeight);
            graphics.setColor(11167232);
            graphics.drawRect(0, bottomY, Engine.screenWidth, bottomHeight);
            for (int col = 0; col < Engine.slots.length; ++col) {
                graphics.setColor(6697728);
                graphics.fillRect((cellSize + cellGap) * col + startX, bottomY + rowGap, cellSize, cellSize);
                graphics.setColor(4465169);
                graphics.drawRect((cellSize + cellGap) * col + startX, bottomY + rowGap, cellSize, cellSize);
                final int levelId = Engine.slots[col];
                final int iconX = (cellSize + cellGap) * col + startX + cellSize / 2;
                final int iconY = bottomY + rowGap + cellSize / 2;
                if (this.scroll == 2 && this.cursor == col) {
                    graphics.setColor(65280);
                    graphics.drawRect((cellSize + cellGap) * col + startX, bottomY + rowGap, cellSize, cellSize);
                }
                if (levelId == 0) {
                    Engine.drawChar(graphics, '?', iconX - questionWidth / 2 + 0, iconY - fontHeight / 2 + 0);
                }
                else {
                    Engine.ballAnim.setAnimation(levelId - 1, -1);
                    Engine.ballAnim.setPosition(iconX, iconY);
                    Engine.ballAnim.render(graphics);
                }
            }
            // Slot arrows appear only while the slot row is active.
            if (this.scroll == 2) {
                final int arrowY = bottomY + rowGap + cellSize / 2;
                Engine.slotArrows.drawFrame(graphics, 0, startX - cellSize / 2, arrowY, false);
                Engine.slotArrows.drawFrame(graphics, 2, Engine.screenWidth - startX + cellSize / 2, arrowY, false);
            }
        }
        else if (screenCode == 21) {
            final int panelHeight = Engine.fontHeight * 2 - 0;
            final int panelY = Engine.screenHeight - panelHeight - Engine.fontHeight * 2 + 0;
            final byte upgradeLevel = this.upgradeLevels[this.selectedUpgrade];
            graphics.setColor(7816192);
            graphics.fillRect(0, panelY, Engine.screenWidth, panelHeight);
            graphics.setColor(11167232);
            graphics.drawRect(0, panelY, Engine.screenWidth, panelHeight);
            headerY += headerHeight;
            graphics.setColor(4460868);
            graphics.fillRect(0, headerY, Engine.screenWidth, panelY - headerY);
            final int iconTop = headerY + Engine.fontHeight / 2;
            final int slotWidth = Engine.screenWidth / 10;
            final int iconX = 5 + slotWidth / 2;
            final int iconY = iconTop + Engine.fontHeight / 2;
            Engine.ballAnim.setPosition(iconX, iconY);
            Engine.ballAnim.setAnimation(upgradeLevel - 1, -1);
            Engine.ballAnim.render(graphics);
            final int valueX;
            Engine.pointerAnim.setPosition(valueX = iconX + slotWidth, iconY);
            Engine.pointerAnim.render(graphics);
            Engine.drawStringAt(graphics, new StringBuffer().append("").append(this.upgradeCost).toString(), valueX + slotWidth, iconTop);
            final int nameY = iconTop + Engine.fontHeight * 3 / 2;
            Engine.drawWrapped(graphics, Engine.getText(this.upgradeIds[this.selectedUpgrade]), 5, nameY + 0, 3, Engine.screenWidth, false, 0, 0);
            // Hint 59 when buying, 60 when selling.
            int hintId = 59;
            if ((this.flags & 0x2) != 0x0) {
                hintId = 60;
            }
            Engine.drawString(graphics, Engine.getText(hintId), Engine.screenWidth, panelY + Engine.fontHeight / 2 - 0, 1);
        }
    }
    
    /**
     * Starts from the constructor tables, then extends them with the online screens.
     */
    private void initTables() {
        this.screenTable = this.initialScreenTable;
        this.screenTables = this.initialScreenDefs;
        this.buildTables();
    }
    
    /**
     * Appends 23 online screens after the 32 base rows, so they take indexes 32 to 54 in both
     * tables; for example row 37 is the five-entry list that uses flag 0x80.
     */
    private void buildTables() {
        final int[][] extraTable = { { 0, 5, 7, -2, -1, 0, 21, -5 }, { 32, -1, 7, -1, -1, 0 }, { 35, 16, 7, 140, -1, 256 }, { -1, 16, -1, 136, -1, 0, -3, 139 }, { -1, 16, -1, 137, -1, 0, 138, 139 }, { 32, 16, 7, -5, -1, 128, 133, 132, 131, 130, 129 }, { -41, 5, 7, -5, 134, 0 }, { -1, 5, -1, -2, 145, 0 }, { -1, 5, -1, -2, 146, 0 }, { -1, -1, -1, -2, 147, 0 }, { -1, 154, -1, -2, 148, 0 }, { -1, 154, -1, -2, 149, 0 }, { -1, 154, -1, -2, 150, 0 }, { -1, 154, -1, -2, 151, 0 }, { 34, 153, 154, -2, 152, 0 }, { 32, 16, 7, -5, -1, 128, 175, 174, 173, 172, 171, 170, 169, 168, 167, 166 }, { -39, 13, 14, -2, 176, 0 }, { -1, 5, -1, -2, -4, 0 }, { -38, 5, 154, -2, 146, 0 }, { -1, 5, -1, -2, 177, 0 }, { -32, 153, 154, -2, 181, 0 }, { -1, 5, -1, -2, 182, 0 }, { -1, 5, -1, -2, 146, 0 } };
        final int[][] extraDefs = { { -34, 37 }, { -1 }, { -29 }, { 34, -33 }, { -30, -33 }, { -31, -31, -31, -31, -31 }, { 0 }, { 0 }, { 32 }, { -1 }, { 34 }, { 34 }, { 34 }, { 34 }, { -33 }, { -31, -31, -31, -31, -31, -31, -31, -31, -31, -31 }, { -38 }, { -39 }, { -40 }, { 0 }, { -33 }, { 0 }, { -40 } };
        int[][] merged = new int[this.initialScreenTable.length + extraTable.length][];
        System.arraycopy(this.initialScreenTable, 0, merged, 0, this.initialScreenTable.length);
        System.arraycopy(extraTable, 0, merged, this.initialScreenTable.length, extraTable.length);
        this.screenTable = merged;
        merged = new int[this.initialScreenDefs.length + extraDefs.length][];
        System.arraycopy(this.initialScreenDefs, 0, merged, 0, this.initialScreenDefs.length);
        System.arraycopy(extraDefs, 0, merged, this.initialScreenDefs.length, extraDefs.length);
        this.screenTables = merged;
    }
    
    /**
     * Turns placeholder text ids -2, -3, -5 and -6 into operator-specific ids. -4 gives 145 for
     * operator 1; for other operators it gives -999 and puts ServerTask.lookupName in statusText.
     * Any other id, including a placeholder the current operator does not map, is returned
     * unchanged.
     */
    static int mapTextId(int textId) {
        if (textId == -2) {
            if (ServerTask.operatorCode == 2) {
                textId = 127;
            }
            if (ServerTask.operatorCode == 1) {
                textId = 159;
            }
            if (ServerTask.operatorCode == 3) {
                textId = 160;
            }
        }
        if (textId == -3) {
            if (ServerTask.operatorCode == 2) {
                textId = 142;
            }
            if (ServerTask.operatorCode == 1) {
                textId = 179;
            }
            if (ServerTask.operatorCode == 3) {
                textId = 180;
            }
        }
        if (textId == -4) {
            if (ServerTask.operatorCode == 1) {
                textId = 145;
            }
            else {
                textId = -999;
                MenuScreen.statusText = ServerTask.lookupName.toString();
            }
        }
        if (textId == -5) {
            textId = 128;
            if (ServerTask.operatorCode == 2) {
                textId = 183;
            }
        }
        if (textId == -6) {
            textId = 161;
            if (ServerTask.operatorCode == 2) {
                textId = 21;
            }
        }
        return textId;
    }
    
    static {
        MenuScreen.resumed = false;
    }
}
