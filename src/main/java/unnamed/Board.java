/*
 * Keeps the playfield as a 10×9 grid of Ball cells in a staggered layout, where rowParity decides
 * which rows sit half a cell to the right, and the six-neighbour rule is repeated in activateCell,
 * placePiece, collectGroup and findPath. The grid is filled by addRows (random types, plus map
 * rows in mode 2), fillCycle or loadLevel. shiftRows pushes every row down. placePiece clears
 * neighbouring matches, and resolveChains drops unconnected balls into movingPieces and can send
 * them back through spawnMatches, returningPieces and pendingSpawns. update advances animations
 * and these piece lists each frame, and paint redraws the off-screen buffer when dirty. initBoard
 * must run before paint and reset before update or paint, and findChains must rerun after grid
 * edits because ball.chain indices feed placePiece.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board {
   /**
    * Enables cursor editing in handleInput and drawing of cursorBall in paint; handleKey toggles
    * it with code 1234.
    */
   public boolean inputEnabled = false;
   public int cursorX = 0;
   public int cursorY = 0;
   public Ball cursorBall = null;
   /**
    * Type painted on cursorBall and placed by placeCursorPiece; handleInput cycles it from 1 to 25
    * and back to 1.
    */
   public int selectedType = 1;
   public boolean hintsOn;
   /**
    * Free slots are null; addPiece fills the first free one with a copy. The array holds cols*rows
    * slots and is only allocated in reset, so reset must precede update and paint.
    */
   public Ball[] movingPieces;
   /**
    * Pieces flying back to a chain, filled by spawnMatches and emptied by update once a piece
    * reaches state 1.
    */
   public Ball[] returningPieces;
   // Per cell: bit 0 = visited by the current search, bit 0x80 = connected to the target row
   public int[] pathFlags;
   // Four ints per entry: ball type, column, row, due time (-1 = free)
   public int[] pendingSpawns;
   public boolean locked = false;
   boolean highlightAll;
   public GameLevel game;
   private Image buffer = null;
   /**
    * When true (and buffering is on), paint redraws every cell into buffer; update sets it on
    * every frame, so the buffer is rebuilt each frame.
    */
   public boolean dirty = true;
   private boolean useBuffer = true;
   public Image background = null;
   public SpriteSheet bongoSheet;
   private int nextIdleTime = 0;
   /**
    * Row remainder (row % 2) that counts as an offset row; shiftRows flips it so each physical row
    * keeps its stagger after moving down one index.
    */
   private int rowParity = 1;
   /**
    * Taken from clip 0 of the sheet in initBoard; all spacing uses cellWidth + 1 and cellHeight +
    * 1, leaving a one-pixel gap.
    */
   protected int cellWidth = 0;
   protected int cellHeight = 0;
   public AnimationPlayer[] ballAnimations = null;
   public AnimationPlayer fireSprite = null;
   public AnimationPlayer selectSprite = null;
   public AnimationPlayer spellSprite = null;
   public AnimationPlayer castSprite = null;
   public AnimationPlayer noteSprite = null;
   public AnimationPlayer drummerSprite = null;
   public int drumEndTime;
   public int castEndTime;
   public int spellEndTime;
   /**
    * First frame of each "fiery" effect animation, or -1 when the animation is missing or has no
    * frames.
    */
   public int fieryFrame1 = -1;
   public int fieryFrame2 = -1;
   public int fieryFrame3 = -1;
   /**
    * Map cells stored column by column: the byte for a column and map row sits at column *
    * mapHeight + mapRow.
    */
   byte[] mapData = null;
   int mapHeight;
   /**
    * Next map row that loadMapRow copies; it counts down and wraps from 0 back to mapHeight - 1.
    */
   int mapRow;
   int mapTheme;
   protected int offsetX = 0;
   protected int offsetY = 0;
   private int shakeEndTime;
   /**
    * -1 means no repeat shake is scheduled; otherwise update restarts the shake once now passes
    * this time.
    */
   private int nextShakeTime = -1;
   /**
    * Alternates between 1 and -1 during a shake; paint subtracts it from both offsets for the
    * bottom 20 cells.
    */
   private int shakeOffset;
   private boolean shaking = false;
   // -1 = nothing found yet, >= 0 = index of a single matching neighbour, -2 = a chain was completed
   private int pendingIndex;
   /**
    * Kind of the last piece that landed without clearing anything.
    */
   public int lastPieceType;
   /**
    * Set by each placePiece call and read by activateCell to decide whether shrapnel plays.
    */
   private boolean withShrapnel;
   /**
    * Indexed col + row * cols. The constructor fills every slot, and shiftRows only stores Ball
    * objects, so no slot is ever set to null here.
    */
   public Ball[] cells;
   public int cols;
   public int rows;
   public int width;
   public int height;
   public int left;
   public int right;
   public int originY;
   public int bottomY;
   /**
    * Size of the chains array; findChains grows it by 5 when full, and the larger size is kept for
    * later calls.
    */
   int chainCapacity = 10;
   int chainCount;
   /**
    * One int array of cell indices per group of two or more connected matching balls, indexed by
    * each ball's chain value; clearChain nulls an entry once it is cleared.
    */
   int[][] chains = null;
   int groupSize;
   /**
    * Scratch list of the cell indices found by collectGroup; it lives only during findChains.
    */
   int[] groupCells = null;
   /**
    * pathX and pathY hold the neighbour that findPath stepped to from its start cell on the last
    * successful search.
    */
   int pathX;
   int pathY;
   /**
    * Time of the last granted time bonus; reset sets it to -1.
    */
   public int lastBonusTime;
   /**
    * Counts of movable balls per kind 1 to 6 (slot kind - 1), refreshed by countTypes in mode 2.
    */
   public int[] typeCounts = new int[6];
   public int colorBallCount = 0;

   /**
    * Turning buffering back on sets dirty, because the buffer was not kept up to date while paint
    * drew straight to the screen.
    */
   public final boolean toggleBuffer() {
      this.useBuffer = !this.useBuffer;
      if (this.useBuffer) {
         this.dirty = true;
      }

      return this.useBuffer;
   }

   /**
    * Creates every cell Ball up front. setOrigin runs here while width and height are still 0, so
    * right and bottomY only reflect the real board size once setOrigin is called again after
    * initBoard.
    */
   Board(GameLevel game) {
      this.game = game;
      this.cols = 10;
      this.rows = 9;
      int count = this.cols * this.rows;
      this.cells = new Ball[count];

      for(int index = 0; index < count; ++index) {
         this.cells[index] = new Ball(this);
      }

      this.cursorBall = new Ball(this);
      this.setOrigin(0, 0);
      this.pathFlags = new int[this.cols * this.rows];
      this.pendingSpawns = new int[40];
   }

   /**
    * The old piece arrays are dropped and collected before the new ones are allocated, so both
    * sets never need memory at once. Setting every pendingSpawns entry to -1 marks all spawn slots
    * as free.
    */
   public final void reset() {
      this.returningPieces = null;
      this.movingPieces = null;
      System.gc();
      this.movingPieces = new Ball[this.cols * this.rows];
      this.returningPieces = new Ball[this.cols * this.rows];

      for(int index = 0; index < this.pendingSpawns.length; ++index) {
         this.pendingSpawns[index] = -1;
      }

      this.dirty = true;
      this.lastBonusTime = -1;
      this.nextShakeTime = -1;
      this.nextIdleTime = 0;
   }

   /**
    * Sizes the board from clip 0. width adds half a cell for the offset rows: with cellWidth 16,
    * width = 10 * 17 + 8 = 178, and with cellHeight 14, height = 9 * 15 + 2 = 137. The buffer
    * image gets exactly this size.
    */
   public final void initBoard(SpriteSheet sheet) {
      this.cellWidth = sheet.getClipWidth(0);
      this.cellHeight = sheet.getClipHeight(0);
      this.createSprites();
      this.width = this.cols * (this.cellWidth + 1) + (this.cellWidth >> 1);
      this.bottomY = this.cols * (this.cellWidth + 1) + 2;
      this.height = this.rows * (this.cellHeight + 1) + 2;
      this.buffer = Image.createImage(this.width, this.height);
   }

   /**
    * Creates one player per animation in the ball sheet, in sheet order, so ballAnimations lines
    * up with the sheet's animation indices. spellSprite and castSprite exist only in mode 1, and
    * noteSprite and drummerSprite only in mode 0, which update relies on when it advances them.
    */
   private void createSprites() {
      int count = Engine.ballSheet.getAnimationCount();
      this.ballAnimations = new AnimationPlayer[count];

      for(int index = 0; index < count; ++index) {
         AnimationDef def = Engine.ballSheet.getAnimation(index);
         AnimationPlayer player = new AnimationPlayer(Engine.ballSheet);
         player.playByName(def.getName());
         player.setPosition(10, 10);
         this.ballAnimations[index] = player;
      }

      this.fireSprite = new AnimationPlayer(Engine.effectSheet);
      this.fireSprite.playByName("fire");
      this.selectSprite = new AnimationPlayer(Engine.effectSheet);
      this.selectSprite.playByName("select1");
      if (this.game.mode == 1) {
         this.spellSprite = new AnimationPlayer(Engine.effectSheet);
         this.castSprite = new AnimationPlayer(this.game.endlessSprite);
         this.castSprite.playByName("cast");
      }

      if (this.game.mode == 0) {
         this.bongoSheet = new SpriteSheet();
         this.bongoSheet.loadSimple("bongo_ani.dat", "bongo0.png", "bongo.dat");
         this.noteSprite = new AnimationPlayer(this.bongoSheet);
         this.noteSprite.playByName("note");
         this.drummerSprite = new AnimationPlayer(this.bongoSheet);
         this.drummerSprite.playByName("drummer");
      }

      this.fieryFrame1 = firstFrame(Engine.effectSheet, "fiery1");
      this.fieryFrame2 = firstFrame(Engine.effectSheet, "fiery2");
      this.fieryFrame3 = firstFrame(Engine.effectSheet, "fiery3");
   }

   /**
    * Reuses frame first as the animation index and then as the frame number; -1 comes back if the
    * name is not found or the animation has no frames.
    */
   private static int firstFrame(SpriteSheet sheet, String name) {
      int frame;
      if ((frame = sheet.findAnimation(name)) != -1) {
         AnimationDef def = sheet.getAnimation(frame);
         frame = def.frames.length == 0 ? -1 : def.frames[0];
      }

      return frame;
   }

   /**
    * Row -1 (a ball placed just above the board) is treated like row 0, so it shares row 0's
    * horizontal offset.
    */
   public final boolean isOddRow(int row) {
      if (row == -1) {
         row = 0;
      }

      return row % 2 == this.rowParity;
   }

   /**
    * Rows below filledRows are emptied with reset, and rows above it get random types. In mode 2,
    * map rows are then written over the filled rows before findChains groups the result.
    */
   public final void addRows(int filledRows) {
      this.rowParity = 1;

      for(int row = 0; row < this.rows; ++row) {
         for(int col = 0; col < this.cols; ++col) {
            Ball ball;
            if ((ball = this.getCell(col, row)) != null) {
               if (row < filledRows) {
                  ball.setType(this.game.pickBallType(0));
               } else {
                  ball.reset();
               }

               ball.placeAt(col, row);
            }
         }
      }

      if (this.game.mode == 2) {
         this.loadMap(filledRows);
      }

      this.findChains();
      this.dirty = true;
   }

   /**
    * Skips the map only for "t0.map", leaving the random rows from addRows. Otherwise it reads
    * width, height and one ignored int, then width * height bytes. Any read failure sets mapData
    * to null, so loadMapRow falls back to random filling. Rows are filled upward from the lowest
    * filled row: with mapHeight 20 and filledRows 4, board rows 3, 2, 1 and 0 get map rows 19, 18,
    * 17 and 16, leaving mapRow at 15 for the next shiftRows.
    */
   private void loadMap(int filledRows) {
      String file = GameLevel.templeMapName(Engine.templeIndex, Engine.adventureStage);
      this.mapTheme = GameLevel.templeMapTheme(Engine.templeIndex, Engine.adventureStage);
      if (file.equals("t0.map")) {
         this.mapData = null;
      } else {
         DataInputStream stream = Engine.openStream(file);

         try {
            int mapWidth = stream.readInt();
            this.mapHeight = stream.readInt();
            int size = mapWidth * this.mapHeight;
            this.mapData = new byte[size];
            stream.readInt();

            for(int index = 0; index < size; ++index) {
               this.mapData[index] = stream.readByte();
            }
            stream.close();
         } catch (Throwable ignored) {
            this.mapData = null;
         }

         this.mapRow = this.mapHeight - 1;

         for(int row = filledRows - 1; row >= 0; --row) {
            this.loadMapRow(row);
         }
      }

   }

   /**
    * With map data, index starts at mapRow in column 0 and steps by mapHeight per column. A
    * randomTile result of -1 keeps the cell's current type.
    */
   private void loadMapRow(int row) {
      if (this.mapData == null) {
         // Without map data the row is filled as in mode 1
         this.game.mode = 1;

         for(int col = 0; col < this.cols; ++col) {
            this.getCell(col, row).setType(this.game.pickBallType(0));
         }

         this.game.mode = 2;
      } else {
         int index = this.mapRow;

         for(int col = 0; col < this.cols; ++col) {
            int type = GameLevel.randomTile(this.mapData[index], this.mapTheme);
            index += this.mapHeight;
            Ball ball = this.getCell(col, row);
            if (type != -1) {
               ball.setType(type);
            }
         }

         --this.mapRow;
         if (this.mapRow == -1) {
            this.mapRow = this.mapHeight - 1;
         }

      }
   }

   /**
    * Fills the cells in row-major order with types 1, 2, … 25, then 1 again, so the 26th cell gets
    * type 1. The row three from the bottom is marked and row 0 is cursed, which gives every kind
    * and flag a visible cell.
    */
   public final void fillCycle() {
      int type = 1;

      for(int row = 0; row < this.rows; ++row) {
         for(int col = 0; col < this.cols; ++col) {
            Ball ball;
            if ((ball = this.getCell(col, row)) != null) {
               ball.setType(type);
               ball.placeAt(col, row);
            }

            ball.marked = row == this.rows - 3;
            ball.setCursed(row == 0);
            ++type;
            if (type > 25) {
               type = 1;
            }
         }
      }

      this.findChains();
      this.dirty = true;
   }

   /**
    * The file holds three header ints, then column by column: rows bytes for the cells, followed
    * by one byte stored into columnValues[col]. A cell byte of -67 becomes marked, then 67 ≥ 64
    * makes it cursed, leaving type 3. If reading throws, the cells loaded so far stay, findChains
    * is skipped, and dirty is still set.
    */
   public final void loadLevel(String name, int[] columnValues) {
      this.rowParity = 1;

      try {
         DataInputStream stream = Engine.openStream(name);
         stream.readInt();
         stream.readInt();
         stream.readInt();

         for(int col = 0; col < this.cols; ++col) {
            for(int row = 0; row < this.rows; ++row) {
               Ball ball;
               if ((ball = this.getCell(col, row)) != null) {
                  int value = stream.readByte();
                  boolean flagged = value < 0;
                  if (flagged) {
                     value = -value;
                  }

                  if (value >= 64) {
                     value -= 64;
                     ball.setCursed(true);
                  } else {
                     ball.setCursed(false);
                  }

                  ball.setType(value);
                  ball.marked = flagged;
                  ball.placeAt(col, row);
               }
            }

            columnValues[col] = stream.readByte();
         }
         stream.close();

         this.findChains();
      } catch (Throwable ignored) {
      }

      this.dirty = true;
   }

   /**
    * Returns the cell centre's x. With left 0 and cellWidth 16, column 2 gives 0 + 8 + 34 = 42 on
    * an even row and 42 + 9 = 51 on an offset row.
    */
   public final int cellX(int col, int row) {
      int x = this.left + this.cellWidth / 2 + col * (this.cellWidth + 1);
      if (this.isOddRow(row)) {
         x += this.cellWidth / 2 + 1;
      }

      return x;
   }

   /**
    * Returns the centre y of a row, using the same cellHeight + 1 row pitch as screenToCell.
    */
   public final int cellY(int row) {
      return this.originY + this.cellHeight / 2 + row * (this.cellHeight + 1);
   }

   // Returns column, row and the number of wall reflections for a screen point
   public final int[] screenToCell(int x, int y) {
      // Folds x into the board as if it bounced off the side walls. With width 178 and dx = 200,
      // reflections is 1 and offset 22, which is mirrored to 156. A negative dx counts one extra
      // bounce for the left wall: dx = -10 gives offset 10 with one reflection.
      int dx = x - this.left;
      int reflections = Math.abs(dx) / this.width;
      int offset = Math.abs(dx) % this.width;
      boolean negative = dx < 0;
      if (reflections % 2 == 1) {
         offset = this.width - offset;
      }

      // Rounds to the nearest row centre line. The row is not clamped, so callers see it through
      // getCell, which returns null out of range.
      int row = (y - this.originY + (this.cellHeight + 1) / 2) / (this.cellHeight + 1);
      if (this.isOddRow(row)) {
         offset -= this.cellWidth / 2;
      }

      // With cellWidth 16, an offset of 156 gives column 156 / 17 = 9; columns are then clamped
      // into 0..cols-1.
      int col = offset / (this.cellWidth + 1);
      if (col >= this.cols) {
         col = this.cols - 1;
      }

      if (col < 0) {
         col = 0;
      }

      int[] cell = new int[3];
      cell[0] = col;
      cell[1] = row;
      cell[2] = negative ? reflections + 1 : reflections;
      return cell;
   }

   // Pushes every row down by one; returns true when the bottom row is already occupied
   public final boolean shiftRows(boolean blockers) {
      // If any bottom-row cell is occupied, the method returns true before moving anything.
      this.rowParity = 1 - this.rowParity;

      for(int col = 0; col < this.cols; ++col) {
         if (this.getCell(col, this.rows - 1).kind != 0) {
            return true;
         }
      }

      boolean danger = false;

      // Works from the bottom row up, so each row copies the Ball reference from the row above
      // before that row is itself overwritten. The empty bottom-row balls are discarded, and row 0
      // gets fresh balls.
      for(int row = this.rows - 1; row >= 0; --row) {
         boolean dangerRow = row == this.rows - 3;

         for(int col = 0; col < this.cols; ++col) {
            // An occupied cell in the third row from the bottom is about to land two rows from the
            // bottom. It starts the shake and plays the sound once for each such cell.
            if (dangerRow && this.getCell(col, row).kind != 0) {
               danger = true;
               this.startShake();
               MusicPlayer.play(14, MusicPlayer.volume, false);
            }

            Ball ball;
            boolean created = false;
            if (row == 0) {
               if (blockers) {
                  ball = new Ball(this);
                  ball.setType(32);
               } else {
                  ball = this.newPiece();
               }

               created = true;
            } else {
               ball = this.getCell(col, row - 1);
            }

            // New row-0 balls start at row -1 so the moveTo over 1000 slides them in from above
            // the board.
            if (created) {
               ball.placeAt(col, row - 1);
            }

            ball.moveTo(col, row, 1000);
            ball.placeAt(col, row);
            this.setCell(col, row, ball);
         }
      }

      // Without danger, any running or scheduled shake is cancelled.
      if (!danger) {
         this.shaking = false;
         this.nextShakeTime = -1;
         this.shakeEndTime = -1;
      }

      if (!blockers) {
         if (this.game.mode == 2) {
            this.loadMapRow(0);
         }

         // Each occupied ball in row 1 (the old top row) is checked for a path of occupied cells
         // to the new row 0. If it has none, the cell directly above it, which is always one of
         // its neighbours, gets a random type so the ball stays attached.
         for(int col = 0; col < this.cols; ++col) {
            if (this.getCell(col, 1).kind != 0) {
               this.resetFlags();
               if (!this.findPath(col, 1, 0, 3)) {
                  int type = 1 + Engine.random(5);
                  this.getCell(col, 0).setType(type);
               }
            }
         }
      }

      // Every occupied ball is triggered with effect 6 after the move, and findChains then
      // regroups the shifted grid.
      for(int row = 0; row < this.rows; ++row) {
         for(int col = 0; col < this.cols; ++col) {
            Ball ball;
            if ((ball = this.getCell(col, row)).kind != 0) {
               ball.trigger(col, row, 6);
            }
         }
      }

      this.findChains();
      return false;
   }

   /**
    * Creates a separate Ball with a random type for the new top row.
    */
   private Ball newPiece() {
      Ball ball = new Ball(this);
      ball.setType(this.game.pickBallType(0));
      return ball;
   }

   /**
    * right and bottomY come from the current width and height, so this must be called again
    * whenever those change.
    */
   public final void setOrigin(int x, int y) {
      this.left = x;
      this.originY = y;
      this.right = this.left + this.width;
      this.bottomY = this.originY + this.height;
   }

   /**
    * A shake lasts 500 time units, and another is scheduled 7000 later; shiftRows cancels both
    * when no danger remains.
    */
   private final void startShake() {
      this.shaking = true;
      this.shakeEndTime = Engine.now() + 500;
      this.nextShakeTime = Engine.now() + 7000;
      this.shakeOffset = 1;
   }

   /**
    * Cells reach the buffer only when dirty and buffering are both on; without buffering they go
    * straight to graphics each call. Overlays, the cursor, moving pieces and returning pieces are
    * always drawn directly on top.
    */
   public final void paint(Graphics graphics) {
      int length = this.cells.length;
      Graphics target = graphics;
      if (this.dirty && this.useBuffer) {
         target = this.buffer.getGraphics();
         if (this.background != null) {
            target.setClip(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
            // The background is centred horizontally in the buffer; without one, the buffer is
            // cleared to black.
            int left = (this.buffer.getWidth() - this.background.getWidth()) / 2;
            target.drawImage(this.background, left, 0, 0);
         } else {
            target.setColor(0, 0, 0);
            target.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
         }

         // While drawing into the buffer, the offsets hold minus the board origin, and they go
         // back to 0 before drawing to the screen.
         this.offsetX = -this.left;
         this.offsetY = -this.originY;
      }

      int index;
      int split;
      if (this.shaking) {
         if (this.dirty || !this.useBuffer) {
            // The last 20 cells are the two bottom rows (2 × 10 columns); only these are drawn
            // shifted by shakeOffset.
            split = length - 20;

            for(index = 0; index < split; ++index) {
               if (this.cells[index] != null) {
                  this.cells[index].draw(target);
               }
            }

            this.offsetX += -this.shakeOffset;
            this.offsetY += -this.shakeOffset;

            for(index = split; index < length; ++index) {
               if (this.cells[index] != null) {
                  this.cells[index].draw(target);
               }
            }
         }
      } else if (this.dirty || !this.useBuffer) {
         for(index = 0; index < length; ++index) {
            if (this.cells[index] != null) {
               this.cells[index].draw(target);
            }
         }
      }

      this.dirty = false;
      this.offsetX = 0;
      this.offsetY = 0;
      if (this.useBuffer) {
         // Anchor 20 is TOP | LEFT in MIDP Graphics, so the buffer's corner lands on the board
         // origin.
         graphics.drawImage(this.buffer, this.left, this.originY, 20);
      }

      boolean highlight;
      if (this.shaking) {
         split = length - 20;

         for(index = 0; index < split; ++index) {
            if (this.cells[index] != null) {
               highlight = this.hintsOn;
               // In mode 0 with extra balls, a cell is highlighted when it lies below
               // extraBalls[0] (or hints are on). Otherwise hintsOn or highlightAll decides.
               if (this.game.mode == 0 && this.game.extraBalls != null) {
                  if (this.cells[index].posY > this.game.extraBalls[0].posY) {
                     highlight = true;
                  }
               } else {
                  highlight = highlight | this.highlightAll;
               }

               this.cells[index].drawOverlay(graphics, highlight);
            }
         }

         this.offsetX += -this.shakeOffset;
         this.offsetY += -this.shakeOffset;

         for(index = split; index < length; ++index) {
            if (this.cells[index] != null) {
               highlight = this.hintsOn;
               if (this.game.mode == 0 && this.game.extraBalls != null) {
                  if (this.cells[index].posY > this.game.extraBalls[0].posY) {
                     highlight = true;
                  }
               } else {
                  highlight = highlight | this.highlightAll;
               }

               this.cells[index].drawOverlay(graphics, highlight);
            }
         }

         this.offsetX = 0;
         this.offsetY = 0;
      } else {
         for(index = 0; index < length; ++index) {
            if (this.cells[index] != null) {
               highlight = this.hintsOn;
               if (this.game.mode == 0 && this.game.extraBalls != null) {
                  if (this.cells[index].posY > this.game.extraBalls[0].posY) {
                     highlight = true;
                  }
               } else {
                  highlight = highlight | this.highlightAll;
               }

               this.cells[index].drawOverlay(graphics, highlight);
            }
         }
      }

      if (this.inputEnabled) {
         this.cursorBall.setType(this.selectedType);
         this.cursorBall.placeAt(this.cursorX, this.cursorY);
         this.cursorBall.draw(graphics);
      }

      Ball piece;
      for(index = 0; index < this.movingPieces.length; ++index) {
         if ((piece = this.movingPieces[index]) != null) {
            piece.draw(graphics);
            piece.drawOverlay(graphics, false);
         }
      }

      // All trails are drawn in one pass before any returning ball, so no trail covers a ball.
      for(index = 0; index < this.returningPieces.length; ++index) {
         if ((piece = this.returningPieces[index]) != null) {
            piece.drawTrail(graphics);
         }
      }

      for(index = 0; index < this.returningPieces.length; ++index) {
         if ((piece = this.returningPieces[index]) != null) {
            piece.draw(graphics);
         }
      }

   }

   /**
    * Places cursorBall at the cursor as a normal, non-forced piece, then lets unconnected balls
    * fall and scores matches.
    */
   private void placeCursorPiece() {
      this.placePiece(this.cursorX, this.cursorY, this.cursorBall, false, false);
      this.resolveChains(true);
   }

   /**
    * Activates every cell of the chain with effect 1 and nulls the entry, so a second call for the
    * same chain does nothing.
    */
   private void clearChain(int chain) {
      if (this.chains[chain] != null) {
         for(int index = 0; index < this.chains[chain].length; ++index) {
            this.activateIndex(this.chains[chain][index], 1);
         }

         this.chains[chain] = null;
      }
   }

   private void spawnEffect(int col, int row) {
      Engine.spawnEffect(0, this.cellX(col, row), this.cellY(row));
   }

   /**
    * Effects 2 and 5 spawn an effect at the ball's position and do not spread. Other effects reset
    * the ball and trigger all six neighbours, using the same neighbour offsets as placePiece.
    * Empty cells only mark the board dirty, plus shrapnel when enabled.
    */
   private void activateCell(int col, int row, int effect) {
      Ball ball = this.getCell(col, row);
      boolean single = effect == 2 || effect == 5;
      if (single) {
         Engine.spawnEffect(0, ball.posX, ball.posY);
      }

      if (this.withShrapnel) {
         GameLevel.playShrapnel(ball.kind, ball.posX, ball.posY);
      }

      if (ball.kind != 0) {
         this.game.onBallHit(ball);
         ball.reset();
         this.spawnEffect(col, row);
         if (!single) {
            this.triggerAt(col, row - 1, effect);
            this.triggerAt(col - 1, row, effect);
            this.triggerAt(col + 1, row, effect);
            this.triggerAt(col, row + 1, effect);
            if (this.isOddRow(row)) {
               this.triggerAt(col + 1, row - 1, effect);
               this.triggerAt(col + 1, row + 1, effect);
            } else {
               this.triggerAt(col - 1, row - 1, effect);
               this.triggerAt(col - 1, row + 1, effect);
            }
         }
      }

      this.dirty = true;
   }

   /**
    * Converts a row-major index back to cells: index 23 with 10 columns is column 3, row 2.
    */
   private void activateIndex(int index, int effect) {
      this.activateCell(index % this.cols, index / this.cols, effect);
   }

   /**
    * Off-board positions count as true without triggering anything.
    */
   final boolean triggerAt(int col, int row, int effect) {
      Ball ball;
      return (ball = this.getCell(col, row)) != null ? ball.trigger(col, row, effect) : true;
   }

   /**
    * The kind is read after the trigger call, and kind 32 is never activated here.
    */
   final void evaluateCell(int col, int row, int effect) {
      this.triggerAt(col, row, effect);
      Ball ball;
      if ((ball = this.getCell(col, row)) != null && ball.kind != 32) {
         this.activateCell(col, row, effect);
      }

   }

   /**
    * Tracks matching neighbours through pendingIndex. A neighbour already in a chain of two or
    * more clears that chain, plus any remembered single, because with the new piece that makes at
    * least three. A first single neighbour is remembered, and a second one clears both. After
    * that, every further match is cleared at once. This depends on ball.chain values from the last
    * findChains.
    */
   private void collectChain(int col, int row, Ball piece) {
      Ball ball;
      if ((ball = this.getCell(col, row)) != null && ball.matches(piece)) {
         int chain;
         if ((chain = ball.chain) >= 0) {
            this.clearChain(chain);
            if (this.pendingIndex >= 0) {
               this.activateIndex(this.pendingIndex, 1);
            }

            this.pendingIndex = -2;
         } else if (this.pendingIndex == -1) {
            this.pendingIndex = col + row * this.cols;
         } else if (this.pendingIndex >= 0) {
            this.activateIndex(this.pendingIndex, 1);
            this.activateCell(col, row, 1);
            this.pendingIndex = -2;
         } else if (this.pendingIndex == -2) {
            this.activateCell(col, row, 1);
         }
      }
   }

   /**
    * Checks all six neighbours before the new piece is written, so the matching sees only the old
    * board. When pendingIndex ends at -2, or when force is set, the placed cell is activated as
    * well, which also spreads to its neighbours. Otherwise the piece stays, and landing two rows
    * from the bottom or lower starts a shake.
    */
   final Ball placePiece(int col, int row, Ball piece, boolean force, boolean shrapnel) {
      this.withShrapnel = shrapnel;
      this.pendingIndex = -1;
      this.collectChain(col, row - 1, piece);
      this.collectChain(col - 1, row, piece);
      this.collectChain(col + 1, row, piece);
      this.collectChain(col, row + 1, piece);
      if (this.isOddRow(row)) {
         this.collectChain(col + 1, row - 1, piece);
         this.collectChain(col + 1, row + 1, piece);
      } else {
         this.collectChain(col - 1, row - 1, piece);
         this.collectChain(col - 1, row + 1, piece);
      }

      Ball placed = this.getCell(col, row);
      placed.setType(piece.kind);
      int sound;
      int volume;
      if (!force && this.pendingIndex != -2) {
         this.lastPieceType = placed.kind;
         placed.trigger(col, row, 3);
         if (placed.isMovable()) {
            this.game.bonusTier = 0;
         }

         if (row >= this.rows - 2) {
            this.startShake();
            MusicPlayer.play(14, MusicPlayer.volume, false);
         }
      } else {
         this.activateCell(col, row, 1);
         // Kind 17 resets bonusTier and plays sound 9; any other clearing piece raises bonusTier
         // and plays sound 2.
         if (piece.kind == 17) {
            this.game.bonusTier = 0;
            sound = 9;
            volume = 1;
         } else {
            ++this.game.bonusTier;
            sound = 2;
            volume = 1;
         }

         MusicPlayer.play(sound, volume, false);
      }

      this.dirty = true;
      return placed;
   }

   /**
    * Handles three fixed key codes: one toggles input, one toggles hints and one forces a row
    * shift without blockers.
    */
   public final void handleKey(int code) {
      if (code == 1234) {
         this.inputEnabled = !this.inputEnabled;
      }

      if (code == 4468) {
         this.hintsOn = !this.hintsOn;
      }

      if (code == 3696) {
         this.shiftRows(false);
      }

   }

   /**
    * Left and right take priority over each other in that order, as do down (key 11) and up (key
    * 10). The cursor is clamped to the grid. Returns true whenever input is enabled, even if no
    * key was pressed.
    */
   public final boolean handleInput() {
      boolean handled = false;
      if (this.inputEnabled) {
         if (Engine.isPressed(8)) {
            --this.cursorX;
            if (this.cursorX < 0) {
               this.cursorX = 0;
            }
         } else if (Engine.isPressed(9)) {
            ++this.cursorX;
            if (this.cursorX >= this.cols) {
               this.cursorX = this.cols - 1;
            }
         }

         if (Engine.isPressed(11)) {
            ++this.cursorY;
            if (this.cursorY >= this.rows) {
               this.cursorY = this.rows - 1;
            }
         } else if (Engine.isPressed(10)) {
            --this.cursorY;
            if (this.cursorY < 0) {
               this.cursorY = 0;
            }
         }

         if (Engine.isPressed(13)) {
            this.placeCursorPiece();
         }

         if (Engine.isPressed(2)) {
            ++this.selectedType;
            if (this.selectedType > 25) {
               this.selectedType = 1;
            }
         }

         handled = true;
      }

      return handled;
   }

   public final void update() {
      boolean spawned = false;
      int count = this.ballAnimations.length;

      // Animations whose name starts with "standard" restart only when the idle timer has expired,
      // they have finished, and Engine.random(100) returns at least 40. The timer is then pushed
      // 2000 ahead, so idle restarts are spaced out.
      for(int index = 0; index < count; ++index) {
         this.ballAnimations[index].advance(false);
         if (this.ballAnimations[index].getDef().getName().startsWith("standard")
                 && Engine.now() >= this.nextIdleTime && this.ballAnimations[index].remaining() == 0 && Engine.random(100) >= 40) {
            this.ballAnimations[index].reset();
         }
      }

      if (Engine.now() >= this.nextIdleTime) {
         this.nextIdleTime = Engine.now() + 2000;
      }

      this.fireSprite.advance(false);
      this.selectSprite.advance(false);
      if (this.shaking) {
         if (this.shakeEndTime < Engine.now()) {
            this.shaking = false;
         } else if (Engine.now() % 100 < 50) {
            this.shakeOffset = -this.shakeOffset;
            this.dirty = true;
         }
      } else if (this.nextShakeTime != -1 && this.nextShakeTime < Engine.now()) {
         this.startShake();
      }

      if (this.castEndTime > Engine.now() || this.spellEndTime > Engine.now()) {
         this.castSprite.advance(false);
      }

      if (this.game.mode == 1) {
         this.spellSprite.advance(false);
      }

      if (this.game.mode == 0) {
         if (this.drumEndTime > Engine.now()) {
            this.drummerSprite.advance(false);
         }

         this.noteSprite.advance(false);
      }

      this.dirty = true;
      this.game.gameOver = false;
      int cellCount = this.cols * this.rows;

      Ball ball;
      // gameOver is recomputed each frame: true only while some grid cell is in PHASE_ANIMATING.
      for(int index = 0; index < cellCount; ++index) {
         ball = this.cells[index];
         ball.update();
         if (ball.state == Ball.PHASE_ANIMATING) {
            this.game.gameOver = true;
         }
      }

      this.game.piecesMoving = false;

      // A moving piece that reaches state 1 is reported through onBallMiss and its slot freed.
      // piecesMoving stays true while any moving piece is left.
      for(int index = 0; index < this.movingPieces.length; ++index) {
         if ((ball = this.movingPieces[index]) != null) {
            ball.update();
            if (ball.state == 1) {
               this.game.onBallMiss(ball);
               this.movingPieces[index] = null;
            } else {
               this.game.piecesMoving = true;
            }
         }
      }

      this.game.ballsFalling = false;

      for(int index = 0; index < this.returningPieces.length; ++index) {
         if ((ball = this.returningPieces[index]) != null) {
            ball.update();
            if (ball.state == 1) {
               this.returningPieces[index] = null;
            } else {
               this.game.ballsFalling = true;
            }
         }
      }

      // pendingSpawns holds 10 entries of four ints. A due entry places a new ball as a forced
      // piece with shrapnel, so it clears at once, and the entry is freed. Chains are resolved
      // once after all due spawns.
      for(int index = 0; index < 10; ++index) {
         if (this.pendingSpawns[index * 4 + 3] != -1 && this.pendingSpawns[index * 4 + 3] < Engine.now()) {
            int type = this.pendingSpawns[index * 4 + 0];
            int col = this.pendingSpawns[index * 4 + 1];
            int row = this.pendingSpawns[index * 4 + 2];
            Ball piece = new Ball(this);
            piece.setType(type);
            this.placePiece(col, row, piece, true, true);
            this.pendingSpawns[index * 4 + 3] = -1;
            spawned = true;
         }
      }

      if (spawned) {
         this.resolveChains(true);
      }

      if (this.game.mode == 2) {
         this.countTypes();
      }

   }

   /**
    * Returns null for any column or row outside the grid; callers use this for edge neighbours.
    */
   public final Ball getCell(int col, int row) {
      if (row >= 0 && row < this.rows) {
         if (col >= 0 && col < this.cols) {
            return this.cells[col + row * this.cols];
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Off-board positions count as kind 0, so isCellType(-1, 0, 0) is true.
    */
   public final boolean isCellType(int col, int row, int type) {
      Ball ball = this.getCell(col, row);
      int cellType = 0;
      if (ball != null) {
         cellType = ball.kind;
      }

      return cellType == type;
   }

   /**
    * Writes outside the grid are silently ignored.
    */
   private void setCell(int col, int row, Ball ball) {
      if (col >= 0 && col < this.cols) {
         if (row >= 0 && row < this.rows) {
            this.cells[col + row * this.cols] = ball;
         }
      }
   }

   // Groups connected matching cells; each cell's chain field gets its group index or -1
   public final void findChains() {
      // The arrays are rebuilt on each call. Cells are visited column by column; only cells whose
      // chain is still -1 start a new search, so a cell already in a group is skipped.
      this.chains = null;
      this.chains = new int[this.chainCapacity][];
      int length = this.cells.length;
      this.groupCells = new int[this.cells.length];

      for(int index = 0; index < length; ++index) {
         this.cells[index].chain = -1;
      }

      this.chainCount = 0;

      for(int col = 0; col < this.cols; ++col) {
         for(int row = 0; row < this.rows; ++row) {
            if (this.getCell(col, row).kind != 0) {
               Ball ball;
               for(int index = 0; index < length; ++index) {
                  // Cells marked -2 were visited by the previous search without matching, and they
                  // are reopened here so they can join this cell's group.
                  if ((ball = this.cells[index]).chain == -2) {
                     ball.chain = -1;
                  }
               }

               this.groupSize = 0;
               this.collectGroup(col, row, this.getCell(col, row));
               if (this.groupSize > 1) {
                  if (this.chainCount >= this.chains.length) {
                     int[][] old = this.chains;
                     this.chainCapacity += 5;
                     this.chains = new int[this.chainCapacity][];
                     System.arraycopy(old, 0, this.chains, 0, old.length);
                  }

                  this.chains[this.chainCount] = null;
                  this.chains[this.chainCount] = new int[this.groupSize];
                  System.arraycopy(this.groupCells, 0, this.chains[this.chainCount], 0, this.groupSize);
                  ++this.chainCount;
               } else if (this.groupSize == 1) {
                  this.getCell(col, row).chain = -1;
               }
            }
         }
      }

      this.groupCells = null;
   }

   /**
    * Flood-fills from a cell through all six neighbours. A matching cell gets the current
    * chainCount as its chain; a non-matching cell is marked -2 so this search does not visit it
    * again.
    */
   private boolean collectGroup(int col, int row, Ball piece) {
      boolean added = false;
      Ball ball;
      if ((ball = this.getCell(col, row)) != null && ball.chain == -1) {
         ball.chain = -2;
         if (ball.matches(piece)) {
            ball.chain = this.chainCount;
            this.groupCells[this.groupSize] = col + row * this.cols;
            ++this.groupSize;
            added = true;
            this.collectGroup(col, row - 1, piece);
            this.collectGroup(col - 1, row, piece);
            this.collectGroup(col + 1, row, piece);
            this.collectGroup(col, row + 1, piece);
            if (this.isOddRow(row)) {
               this.collectGroup(col + 1, row - 1, piece);
               this.collectGroup(col + 1, row + 1, piece);
            } else {
               this.collectGroup(col - 1, row - 1, piece);
               this.collectGroup(col - 1, row + 1, piece);
            }
         }
      }

      return added;
   }

   // Depth-first search from a cell to targetRow; mode 1 and 3 become 2 (empty cells) and 4 (occupied cells)
   private boolean findPath(int col, int row, int targetRow, int mode) {
      // Only the start cell is accepted whatever its type, while modes 1 and 3 switch to their
      // stricter forms. In mode 4, cells already flagged 0x80 or of kind 25 or 32 end the search
      // at once as connected. Every cell on a successful route gets 0x80. Because each frame
      // writes pathX and pathY after its recursive call returns, they end up holding the start
      // cell's first step; if the start cell is already on targetRow, they are left unchanged.
      int index = col + row * this.cols;
      Ball ball;
      if ((ball = this.getCell(col, row)) == null) {
         return false;
      } else {
         int type = ball.kind;
         if (mode == 4) {
            if (type == 0) {
               return false;
            }

            if ((this.pathFlags[index] & 128) != 0 || type == 25 || type == 32) {
               return true;
            }
         } else if (mode == 2) {
            if (type != 0) {
               return false;
            }
         } else if (mode == 1) {
            mode = 2;
         } else if (mode == 3) {
            mode = 4;
         }

         if ((this.pathFlags[index] & 1) != 0) {
            return false;
         } else {
            this.pathFlags[index] |= 1;
            if (row == targetRow) {
               this.pathFlags[index] |= 128;
               return true;
            } else {
               // Neighbours are tried left, right, then the two below, then the two above, so
               // routes favour sideways and downward steps.
               if (this.findPath(col - 1, row, targetRow, mode)) {
                  this.pathX = col - 1;
                  this.pathY = row;
                  this.pathFlags[index] |= 128;
                  return true;
               }

               if (this.findPath(col + 1, row, targetRow, mode)) {
                  this.pathX = col + 1;
                  this.pathY = row;
                  this.pathFlags[index] |= 128;
                  return true;
               }

               if (this.isOddRow(row)) {
                  if (this.findPath(col, row + 1, targetRow, mode)) {
                     this.pathX = col;
                     this.pathY = row + 1;
                     this.pathFlags[index] |= 128;
                     return true;
                  }

                  if (this.findPath(col + 1, row + 1, targetRow, mode)) {
                     this.pathX = col + 1;
                     this.pathY = row + 1;
                     this.pathFlags[index] |= 128;
                     return true;
                  }

                  if (this.findPath(col, row - 1, targetRow, mode)) {
                     this.pathX = col;
                     this.pathY = row - 1;
                     this.pathFlags[index] |= 128;
                     return true;
                  }

                  if (this.findPath(col + 1, row - 1, targetRow, mode)) {
                     this.pathX = col + 1;
                     this.pathY = row - 1;
                     this.pathFlags[index] |= 128;
                     return true;
                  }
               } else {
                  if (this.findPath(col - 1, row + 1, targetRow, mode)) {
                     this.pathX = col - 1;
                     this.pathY = row + 1;
                     this.pathFlags[index] |= 128;
                     return true;
                  }

                  if (this.findPath(col, row + 1, targetRow, mode)) {
                     this.pathX = col;
                     this.pathY = row + 1;
                     this.pathFlags[index] |= 128;
                     return true;
                  }

                  if (this.findPath(col - 1, row - 1, targetRow, mode)) {
                     this.pathX = col - 1;
                     this.pathY = row - 1;
                     this.pathFlags[index] |= 128;
                     return true;
                  }

                  if (this.findPath(col, row - 1, targetRow, mode)) {
                     this.pathX = col;
                     this.pathY = row - 1;
                     this.pathFlags[index] |= 128;
                     return true;
                  }
               }

               return false;
            }
         }
      }
   }

   // Walks the shot line in 8.8 fixed point and returns the last free cell before a blocking one
   public final int[] traceShot(int fromX, int fromY, int toX, int toY, Ball piece) {
      // Kind 17 passes through occupied cells, but nothing passes kind 32. The sample point moves
      // half a cell per step, and each sample is folded at the walls by screenToCell.
      boolean piercing = piece != null && piece.kind == 17;
      int[] hit = null;
      int[] step = new int[]{toX - fromX, toY - fromY};
      Engine.normalize(step);
      step[0] *= this.cellWidth / 2;
      step[1] *= this.cellHeight / 2;
      int x = fromX * 256;

      // Stops once y rises past the top edge, so the shot must travel upward (step[1] negative)
      // for the loop to end.
      for(int y = fromY * 256; y > this.originY * 256; y += step[1]) {
         int[] cell = this.screenToCell(x / 256, y / 256);
         Ball ball;
         if ((ball = this.getCell(cell[0], cell[1])) != null) {
            if (ball.kind != 0 && !piercing || ball.kind == 32) {
               return hit;
            }

            // Holds column, row, the folded sample x and y, and the wall-reflection count of the
            // last passable cell.
            hit = new int[5];
            hit[0] = cell[0];
            hit[1] = cell[1];
            hit[2] = x / 256;
            hit[3] = y / 256;
            hit[4] = cell[2];
         }

         x += step[0];
      }

      // A shot that reaches the top edge without being blocked attaches to row 0.
      hit[1] = 0;
      return hit;
   }

   /**
    * Copies source into the first free slot and returns that slot, or -1 when every slot is taken.
    */
   private int addPiece(Ball[] pieces, Ball source) {
      int slot = -1;

      for(int index = 0; index < pieces.length; ++index) {
         if (pieces[index] == null) {
            slot = index;
            break;
         }
      }

      if (slot != -1) {
         pieces[slot] = new Ball(this);
         pieces[slot].copyFrom(source);
      }

      return slot;
   }

   public final void dropPiece(Ball piece) {
      int slot;
      // Kind 25 is never copied. Kind 32 moves to y 0 with easing 0, while other kinds fall to
      // bottomY with easing 1. The board cell is emptied in every case, even when no slot is free.
      if (this.movingPieces != null && piece.kind != 25 && (slot = this.addPiece(this.movingPieces, piece)) != -1) {
         Ball moving = this.movingPieces[slot];
         moving.setType(piece.kind);
         int targetY = this.bottomY;
         int fallMode = 1;
         if (moving.kind == 32) {
            targetY = 0;
            fallMode = 0;
         }

         moving.launchTo(moving.posX, targetY, 200);
         moving.setEasing(fallMode);
      }

      piece.reset();
   }

   // Larger chains first, then higher chain index
   private boolean compareChains(int first, int second) {
      return this.chains[first].length != this.chains[second].length ? this.chains[first].length > this.chains[second].length
              : first > second;
   }

   /**
    * Insertion sort over the first count entries: the largest chains come first, with ties broken
    * by higher chain index.
    */
   private void sortChains(int[] list, int count) {
      for(int index = 1; index < count; ++index) {
         int position = index - 1;
         int chain = list[index];

         for(; position >= 0 && this.compareChains(chain, list[position]); --position) {
            list[position + 1] = list[position];
         }

         list[position + 1] = chain;
      }

   }

   /**
    * Clears only the visited bit and keeps the 0x80 marks, so cells already proven connected stop
    * later searches early.
    */
   private void clearMarks() {
      for(int index = 0; index < this.pathFlags.length; ++index) {
         this.pathFlags[index] &= 128;
      }

   }

   private void resetFlags() {
      for(int index = 0; index < this.pathFlags.length; ++index) {
         this.pathFlags[index] = 0;
      }

   }

   /**
    * Drops every occupied ball below row 0 that has no path of occupied cells to row 0; row 0
    * itself always counts as attached. After a connected cell the next column is skipped, because
    * an occupied right neighbour touches it and is therefore connected too. Groups are then
    * rebuilt and, if score is set, spawnMatches runs; the result is true when any spawn was
    * scheduled.
    */
   public final boolean resolveChains(boolean score) {
      this.resetFlags();

      for(int row = 1; row < this.rows; ++row) {
         for(int col = 0; col < this.cols; ++col) {
            Ball ball;
            if ((ball = this.cells[col + row * this.cols]).kind != 0) {
               this.clearMarks();
               if (!this.findPath(col, row, 0, 3)) {
                  this.dropPiece(ball);
               } else {
                  ++col;
               }
            }
         }
      }

      this.findChains();
      int spawned = 0;
      if (score) {
         spawned = this.spawnMatches();
         this.game.bonusMultiplier += spawned;
      }

      if (spawned > 0) {
         this.game.computeTarget();
         this.game.ballsFalling = true;
         this.game.powerupReady = true;
         ++this.game.hitCount;
         MusicPlayer.play(3, 1, false);
      }

      return spawned > 0;
   }

   // Sends dropped pieces of a colour back to matching chains and schedules new balls there
   private int spawnMatches() {
      // For each type from 1 to 6 that has a reachable chain, matching counts that type's falling
      // pieces. With three or more, chains are sorted largest first and capped at matching / 3.
      // The first chain takes matching / foundCount + matching % foundCount pieces and each later
      // chain matching / foundCount. For example, 7 pieces and 3 chains cap at 2 chains, which
      // receive 4 and 3. Each filled quota schedules a spawn of that type at the chain's anchor
      // 1750 later.
      Ball probe = new Ball(this);
      int spawned = 0;
      int[] found = new int[this.chainCount];

      for(int type = 1; type <= 6; ++type) {
         int first;
         if ((first = this.findChainFrom(type, -1)) != -1) {
            int matching = 0;
            probe.setType(type);

            Ball piece;
            for(int index = 0; index < this.movingPieces.length; ++index) {
               if ((piece = this.movingPieces[index]) != null && piece.matches(probe) && piece.state != Ball.PHASE_ANIMATING) {
                  ++matching;
               }
            }

            if (matching >= 3) {
               int foundCount = 0;

               for(int chain = first; chain != -1; chain = this.findChainFrom(type, chain)) {
                  found[foundCount++] = chain;
               }

               this.sortChains(found, foundCount);
               if (foundCount > matching / 3) {
                  foundCount = matching / 3;
               }

               int perChain = matching / foundCount + matching % foundCount;
               if (this.game.missCount < perChain) {
                  this.game.missCount = perChain;
               }

               int sent = 0;
               int target = 0;

               for(int index = 0; index < this.movingPieces.length; ++index) {
                  if ((piece = this.movingPieces[index]) != null && piece.matches(probe) && piece.state != Ball.PHASE_ANIMATING) {
                     int slot = this.addPiece(this.returningPieces, piece);
                     Ball flying = this.returningPieces[slot];
                     this.movingPieces[index] = null;
                     Ball anchor = this.chainAnchor(found[target]);
                     int startY;
                     // Each returning piece restarts a third of the board height lower, but no
                     // lower than a tenth of the height above the bottom, before flying to the
                     // anchor.
                     if ((startY = flying.posY + this.height / 3) > this.height - this.height / 10) {
                        startY = this.height - this.height / 10;
                     }

                     flying.setPosition(flying.posX, startY);
                     flying.startMove(anchor.posX, anchor.posY, 1750);
                     flying.setEasing(0);
                     ++sent;
                     if (sent == perChain) {
                        this.pendingSpawns[spawned * 4 + 1] = anchor.col;
                        this.pendingSpawns[spawned * 4 + 2] = anchor.row;
                        this.pendingSpawns[spawned * 4 + 0] = type;
                        this.pendingSpawns[spawned * 4 + 3] = Engine.now() + 1750;
                        ++spawned;
                        sent = 0;
                        ++target;
                        perChain = matching / foundCount;
                     }
                  }
               }
            }
         }
      }

      return spawned;
   }

   /**
    * Returns the first chain after `after` whose first cell has the given kind and that has an
    * anchor, or -1; start with -1 to search from chain 0.
    */
   private int findChainFrom(int type, int after) {
      for(int chain = after + 1; chain < this.chainCount; ++chain) {
         int first = this.chains[chain][0];
         if (this.cells[first].kind == type && this.chainAnchor(chain) != null) {
            return chain;
         }
      }

      return -1;
   }

   /**
    * Searches from each chain cell, in stored order, through empty cells to the bottom row. The
    * flags are reset only once, so cells that failed from an earlier start are not searched again.
    * The result is the empty neighbour where the route leaves the chain, or null if no route
    * exists.
    */
   private Ball chainAnchor(int chain) {
      Ball result = null;
      this.resetFlags();

      for(int index = 0; index < this.chains[chain].length; ++index) {
         if (this.findPath(this.chains[chain][index] % this.cols, this.chains[chain][index] / this.cols, this.rows - 1, 1)) {
            result = this.getCell(this.pathX, this.pathY);
            break;
         }
      }

      return result;
   }

   /**
    * Returns false while any cell is movable. Otherwise it triggers every kind 24 with effect 2,
    * every kind 15 and 9 with effect 5, and every kind 25 in row 0 with effect 24, and then
    * returns true, so each such call repeats these triggers.
    */
   public final boolean isCleared() {
      int count = this.cols * this.rows;

      for(int index = 0; index < count; ++index) {
         if (this.cells[index].isMovable()) {
            return false;
         }
      }

      for(int row = 0; row < this.rows; ++row) {
         for(int col = 0; col < this.cols; ++col) {
            Ball ball;
            if ((ball = this.getCell(col, row)).kind == 24 || ball.kind == 15 || ball.kind == 9) {
               int effect = 2;
               if (ball.kind != 24) {
                  effect = 5;
               }

               ball.trigger(col, row, effect);
            }

            if (row == 0 && ball.kind == 25) {
               ball.trigger(col, row, 24);
            }
         }
      }

      return true;
   }

   /**
    * Sends every occupied cell through dropPiece, which empties the whole grid.
    */
   final void dropAll() {
      int count = this.cols * this.rows;

      for(int index = 0; index < count; ++index) {
         Ball ball;
         if ((ball = this.cells[index]).kind != 0) {
            this.dropPiece(ball);
         }
      }

      this.game.piecesMoving = true;
      this.dirty = true;
   }

   final void cheatClearBoard() {
      for(int index = 0; index < this.cells.length; ++index) {
         this.cells[index].reset();
      }

      this.dirty = true;
   }

   /**
    * Counts occupied cells in a row; the row must be inside the grid, because getCell returns null
    * outside it.
    */
   final int countRow(int row) {
      int count = 0;

      for(int col = 0; col < this.cols; ++col) {
         if (this.getCell(col, row).kind != 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Grants at most one bonus per 10000 time units, each pushing nextRowTime back by 10000.
    */
   final void addTimeBonus() {
      if (!(this.lastBonusTime + 10000 > Engine.now())) {
         this.game.nextRowTime += 10000;
         this.lastBonusTime = Engine.now();
      }

   }

   // Folds an x coordinate back into the board, mirroring at the walls
   public final int snapX(int x) {
      int dx;
      if ((dx = x - this.left) < 0) {
         dx = -dx;
      }

      boolean mirrored = dx / this.width % 2 == 1;
      int offset = dx % this.width;
      if (mirrored) {
         offset = this.width - offset;
      }

      return offset + this.left;
   }

   /**
    * Only kinds 1 to 6 can clear all balls of their kind.
    */
   private void activateType(int type) {
      if (type >= 1 && type <= 6) {
         this.activateByType(type);
      }
   }

   final void activateAt(int col, int row) {
      Ball ball;
      if ((ball = this.getCell(col, row)) != null) {
         this.activateType(ball.kind);
      }
   }

   /**
    * Resets every ball of the kind and plays an effect at each, without calling onBallHit.
    */
   final void activateByType(int type) {
      if (type != 0) {
         for(int col = 0; col < this.cols; ++col) {
            for(int row = 0; row < this.rows; ++row) {
               Ball ball;
               if ((ball = this.getCell(col, row)).kind == type) {
                  ball.reset();
                  this.spawnEffect(col, row);
               }
            }
         }

      }
   }

   /**
    * Indexes typeCounts with kind - 1, so movable balls are expected to have kinds 1 to 6 to fit
    * its six slots.
    */
   final void countTypes() {
      for(int index = 0; index < this.typeCounts.length; ++index) {
         this.typeCounts[index] = 0;
      }

      this.colorBallCount = 0;
      int length = this.cells.length;

      for(int index = 0; index < length; ++index) {
         Ball ball;
         if ((ball = this.cells[index]).isMovable()) {
            ++this.typeCounts[ball.kind - 1];
            ++this.colorBallCount;
         }
      }

   }
}
