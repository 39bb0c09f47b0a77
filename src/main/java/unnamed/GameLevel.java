/*
 * Runs one level of a ball-shooting board game on a MIDP canvas, in three modes numbered 0, 1 and
 * 2. loadStep builds the Board, images and layout over five calls, and startLevel then resets all
 * per-level state. Each frame, update handles aiming, shooting, swapping and items, tick applies
 * the rules and timers, and paint draws the scene. A shot copies the front queue ball into
 * grabbedBall and flies it to the cell reported by Board.traceShot; once it settles, tick places
 * it and has the Board resolve chains, while onBallHit and onBallMiss add the points. The field
 * phase moves from play (0, or 1 in mode 1) to a win (2) or a loss (3), after which tick records
 * the score and chooses the next level or screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel {
	/**
	 * Queue of upcoming ball types for mode 0. startLevel hands it to Board.loadLevel, and
	 * nextBallType pops from its front and writes 0 at the back, so once the loaded types run out
	 * the launcher receives empty balls.
	 */
	int[] shotHistory = new int[10];
	/**
	 * Mode fixed at construction: 0 loads a chapter/stage map and counts lives, 1 adds the
	 * spell-casting opponent and a 180000 ms survival goal, and 2 uses ammo, coins and item slots.
	 */
	public int mode;
	/**
	 * Shots that have settled since startLevel. In mode 0, every fourth one ends a turn through
	 * endShot, and the charge bar shows how many shots are left before that.
	 */
	private int shotCount;
	int score;
	/**
	 * Milliseconds between forced row pushes, or 0 when untimed; setLevelTime chooses it.
	 */
	private int levelTime;
	/**
	 * Time at which tick calls endShot in modes 1 and 2. It keeps being pushed forward while a
	 * message is showing or after a cleared board.
	 */
	public int nextRowTime;
	/**
	 * Set by endShot to the previous nextRowTime; update refuses to shoot until 1000 ms after it.
	 */
	private int lastEventTime;
	/**
	 * 0 while playing, 1 in mode 1 after the survival time has passed, 2 for a won level and 3 for
	 * a lost one. tick only leaves the level when phase is neither 0 nor 1.
	 */
	public int phase;
	public int startTime;
	int deaths;
	/**
	 * Four helper projectiles spawned by the mode 0 helper key; tick sets the array to null once
	 * each of them reports state 1.
	 */
	public Ball[] extraBalls;
	/**
	 * Projectile of the spell in flight in mode 1, aimed at the cell at targetCol and targetRow;
	 * null when no spell is in flight.
	 */
	private Ball targetBall;
	private int targetCol;
	private int targetRow;
	private int shamanSpell;
	private int nextCastTime;
	private int castDelay;
	/**
	 * Packed entries read by pickBallType with table 1, one row per level index. Each short holds
	 * a chance out of 1000 in its high byte and a ball type in its low byte.
	 */
	private static final short[][] dropTableShaman = new short[][]{{2568},
	{1800}, {1544}, {1288}, {776}, {1032}};
	private static final short[][] dropTableAdventure = new short[][]{{2568},
	{2056}, {1544}, {1032}, {1032}, {1032}, {776}, {776}, {520}, {520}};
	/**
	 * Packed entries in the same layout, read by pickBallType for any table other than 1 and 2,
	 * with one row per level index.
	 */
	private static final short[][] ballTableShaman = new short[][]{{10248,
	5134, 12824, 2581}, {7688, 1806, 10264, 2581}, {2568, 1294, 7704}, {1800,
	526, 5144, 12810}, {1544, 270, 2584}, {1288, 270, 5144}};
	private static final short[][] ballTableAdventure = new short[][]{{12808,
	5134, 12824, 2581}, {10248, 1806, 10264, 2581}, {3848, 1294, 7704},
	{2568, 526, 5144, 12810}, {2568, 270, 2584}, {1288, 270, 5144}, {12808,
	5134, 12824, 2581}, {10248, 1806, 10264, 2581}, {3848, 1294, 7704},
	{2568, 526, 5144, 12810}};
	/**
	 * Base delay between spells for each shamanLevel, in milliseconds; updateShamanAI adds a
	 * jitter of up to 5000 in either direction.
	 */
	private final int[] shamanCastDelays = new int[]{50000, 42000, 12000,
	27000, 20000, 15000};
	/**
	 * Row-push intervals in milliseconds for each shamanLevel, used by setLevelTime in mode 1.
	 */
	private final int[] shamanRowIntervals = new int[]{13000, 11000,
	10000, 7000, 6000, 5000};
	/**
	 * Row-push intervals in milliseconds for each templeIndex, used by setLevelTime in every mode
	 * other than 1.
	 */
	private final int[] adventureRowIntervals = new int[]{16000, 13000,
	13000, 12000, 14000, 13000, 12000, 15000, 11000, 15000};
	/**
	 * Ammo gained for each full three hits, indexed by templeIndex; read by updateAmmo.
	 */
	private final byte[] growthRates = new byte[]{15, 10, 8, 7, 6, 4, 4,
	4, 3, 3};
	/**
	 * Spell ids allowed at each shamanLevel, from which castSpell picks one at random: 0 curses
	 * the target ball, 1 turns it into type 10 and 2 turns it into type 7.
	 */
	private static final byte[][] spellTable = new byte[][]{{0, 2}, {0, 1, 2},
	{0, 1, 2}, {1}, {0, 2}, {0, 1, 2}};
	/**
	 * Five entries per row, read by templeMapName and templeMapTheme: the low four bits choose the
	 * map file and the next four bits the theme.
	 */
	private static final byte[] mapTable = new byte[]{1, 2, 0, 3, 4, 5, 0, 6,
	7, 0, 8, 9, 10, 0, 17, 19, 0, 20, 21, 22, 0, 23, 24, 0, 25, 26, 2, 0, 33,
	35, 0, 36, 5, 38, 0, 7, 40, 0, 9, 42, 17, 0, 19, 4, 0, 22, 39, 24, 0, 26};
	/**
	 * Groups of four: a ball type followed by three tile variants, where -1 means Engine.random(3)
	 * + 1; read by randomTile.
	 */
	private static final int[] tileTable = new int[]{14, 23, 21, 18, 11, 21,
	18, 7, 16, 0, -1, -1, 13, 23, 18, 10, 17, 23, 21, 21, 15, 7, 18, 18, 8,
	21, 7, 10, 12, 21, 10, 10};
	/**
	 * Starting colour count for each templeIndex, used by updateColorCount in mode 2.
	 */
	private static final int[] paceLevels = new int[]{3, 3, 4, 4, 5, 5, 5, 5,
	6, 6};
	private static final String[] backgroundNames = new String[]{
		"background-01.png", "background-02.png", "background-03.png",
		"background-04.png", "background-05.png", "background-06.png",
		"background-07.png", "background-08.png", "background-09.png",
		"background-10.png"};
	protected int missCount;
	public int hitCount;
	private int coinsEarned;
	/**
	 * Mode 2 charge from 0 to 65. Reaching 65 sets reloaded, and after a win the charge is drained
	 * into coins.
	 */
	private int ammo;
	/**
	 * Value drawn by paintReloadBar. It rises by one per tick toward ammo and drops to ammo at
	 * once when ammo falls.
	 */
	private int displayedAmmo;
	/**
	 * True once ammo is full in mode 2. It stops the five-row refill, allows endShot to push rows,
	 * and limits the queue to colours still on the board.
	 */
	public boolean reloaded;
	/**
	 * True while a won mode 2 level converts ammo into coins; tick waits for it to clear before
	 * ending the level.
	 */
	private boolean reloading;
	/**
	 * Set when the board is cleared without a win. tick then holds the row clock and, once pieces
	 * stop moving, adds five rows (unless reloaded) and clears the flag.
	 */
	private boolean warned;
	private int shamanKills;
	private boolean showTime;
	/**
	 * The ball in flight. shootBall copies the front queue ball into it, and tick resolves it when
	 * its state reaches Ball.PHASE_SETTLED.
	 */
	public Ball grabbedBall = null;
	private boolean paused;
	private Image horizontalColumnImage;
	private Image verticalColumnImage;
	private Image verticalColumnAdventureImage;
	private Image launcherBaseImage;
	private Image limitBarImage;
	private Image ballReloadImage;
	Ball[] balls;
	private SpriteSheet pointerSprites;
	/**
	 * Aim in degrees times 256, where 0 is straight up, clamped to plus or minus 21760, which is
	 * 85 degrees.
	 */
	private int aimAngle;
	/**
	 * Point where the aim line from the launcher first meets the board's top edge or a side wall;
	 * set by updateAimAngle and used as the direction for traceShot.
	 */
	private int targetX;
	private int targetY;
	/**
	 * 0 when the aim line meets the left wall, 1 the top edge, 2 the right wall; paintUi uses it
	 * as the frame of Engine.targetMarker.
	 */
	private int aimSide;
	private Board board;
	private int launcherWidth;
	private int launcherHeight;
	private int launcherTop;
	private int launcherBottom;
	private int launcherLeft;
	private int launcherRight;
	private int launcherX;
	private int launcherY;
	/**
	 * Aim angle covered by each pointer frame: 43520, which is 170 degrees times 256, divided into
	 * aimCount - 1 steps.
	 */
	private int angleStep;
	private int aimIndex;
	private int aimCount;
	private boolean aimDirty;
	/**
	 * Board column and row returned by traceShot, where tick places the settled shot.
	 */
	private int hitX;
	private int hitY;
	public boolean gameOver;
	public boolean piecesMoving;
	public boolean effectsPlaying;
	public boolean shooting;
	public boolean ballsFalling;
	public boolean powerupReady;
	private boolean showHint;
	private long hintEndTime;
	private int lastBarHeight;
	boolean barAnimating = false;
	long barStartTime = 0L;
	/**
	 * -1 keeps the aiming guide always visible, -2 hides it, and any other value shows it until
	 * that time; tick turns a passed deadline back into -2.
	 */
	int timerDeadline;
	/**
	 * Set when traceShot finds no landing cell. Such a shot flies to the bottom row's height and
	 * bursts into shrapnel instead of being placed.
	 */
	boolean aimBlocked;
	/**
	 * End point of the drawn guide. It can lie past a side wall, and paintTrajectory reflects it
	 * back.
	 */
	private int aimTargetX;
	private int aimTargetY;
	boolean timeWarned;
	/**
	 * Number of colours pickBallType draws from when no table entry wins; updateColorCount keeps
	 * it at 6 or below.
	 */
	int colorCount = 3;
	boolean canRetry;
	private int shamanX;
	private int shamanY;
	private int spawnX;
	private int spawnY;
	public int renderStep;
	int columnHeight;
	int columnWidth;
	/**
	 * In mode 0, set when this level has already cost two deaths. It enables the helper key and
	 * draws the drummer sprite.
	 */
	boolean hasShaman;
	/**
	 * Hits since the last tick; updateAmmo turns them into ammo and then clears the count.
	 */
	int comboHits;
	/**
	 * Count of recent hits, used with the summed positions lastComboX and lastComboY so
	 * paintLabels can draw the points at their average position.
	 */
	int comboCount;
	int comboEndTime;
	int comboPoints;
	int lastComboX;
	int lastComboY;
	/**
	 * Count and summed positions of recent misses, averaged the same way for the miss bonus label.
	 */
	int bonusCount;
	int bonusEndTime;
	int bonusPoints;
	/**
	 * Set once the level is lost. While it is true, onBallHit and onBallMiss add no points, so the
	 * final dropAll scores nothing.
	 */
	boolean finishing;
	int bonusX;
	int bonusY;
	/**
	 * Extra points per hit used in onBallHit. bonusStreak becomes 2 for a shot that banks off a
	 * wall and 0 for a direct shot.
	 */
	int bonusTier;
	int bonusMultiplier;
	int bonusStreak;
	public SpriteSheet endlessSprite;
	/**
	 * The message is shown until this time, and tick waits for it to pass before leaving the
	 * level.
	 */
	int messageEndTime;
	boolean messageVisible = false;
	String message;
	
	/**
	 * Extends the guide deadline by i, counted from whichever is later, now or the current
	 * deadline; -1 makes the guide permanent. A deadline 500 ms in the past plus 3000 becomes now
	 * + 3000; a deadline 1000 ms ahead becomes now + 4000. The -2 sentinel counts as past.
	 */
	final void addTime(int i) {
		this.timerDeadline = i == -1
				? -1 : (this.timerDeadline < Engine.now()
				? Engine.now() : this.timerDeadline) + i;
	}
	
	/**
	 * Hides the aiming guide with the -2 sentinel, which paintTrajectory and moveAim treat as
	 * expired.
	 */
	private void resetTimer() {
		this.timerDeadline = -2;
	}
	
	/**
	 * Passes mode == 0 to setLevelTime, so mode 0 starts untimed and the other modes take their
	 * row interval from the current level index.
	 */
	GameLevel(int mode) {
		this.mode = mode;
		this.setLevelTime(this.mode == 0);
	}
	
	/**
	 * Mode 2 only. Puts the item from the given slot onto the front queue ball and empties the
	 * slot, but only when that ball can change. The sound plays whenever the slot held an item.
	 */
	private void useItem(int slot) {
		if (this.mode != 2)
			return;
		int item = Engine.slots[slot];
		if (item != 0) {
			if (this.balls[0].isMovable()) {
				Engine.slots[slot] = 0;
				Engine.spawnEffect(0, this.balls[0].posX, this.balls[0].posY);
				this.balls[0].setType(item);
			}
			MusicPlayer.play(12, 1, false);
		}
	}
	
	public final void update() {
		if (Engine.isPressed(1))
			Engine.pauseRequested = true;
		// The mode 0 helper works once per level: setting highlightAll also blocks a second use.
		// The drum runs for 6000 ms and the helper costs one life.
		if (this.hasShaman && Engine.isPressed(2) && this.mode == 0
				&& !this.board.highlightAll) {
			this.board.highlightAll = true;
			Engine.setSoftKeys(6, -1);
			this.board.drumEndTime = Engine.now() + 6000;
			// Four note projectiles fly from the spawn point to x = screenWidth * i / 3 minus half
			// a sprite width, at twice the sprite height above the top of the screen. With a 240
			// pixel screen and a 20 pixel sprite the x values are -10, 70, 150 and 230.
			this.extraBalls = new Ball[4];
			for (int i = 0; i < 4; i++) {
				int helperWidth = this.board.bongoSheet.getClipWidth(0);
				int helperHeight = this.board.bongoSheet.getClipHeight(0);
				this.extraBalls[i] = new Ball(this.board);
				this.extraBalls[i].setPosition(this.spawnX, this.spawnY);
				this.extraBalls[i].launchTo((Engine.screenWidth * i / 3
						- (helperWidth >> 1)), -helperHeight * 2, 100);
			}
			Engine.lives--;
		}
		// Item keys work only while the Board is not taking input itself.
		if (!this.board.inputEnabled) {
			if (Engine.isPressed(14))
				this.useItem(0);
			if (Engine.isPressed(15))
				this.useItem(1);
			if (Engine.isPressed(16))
				this.useItem(2);
		}
		// Aiming, shooting and swapping run only when Board.handleInput returns false. The turn
		// speed is 5, 12 or 20 depending on Engine.aimSpeed.
		if (!this.board.handleInput()) {
			int speed = 5;
			if (Engine.aimSpeed == 1)
				speed = 12;
			if (Engine.aimSpeed == 2)
				speed = 20;
			if (Engine.keyHeld(8) != 0)
				this.moveAim(true, Engine.keyHeld(8), speed);
			else if (Engine.keyHeld(9) != 0)
				this.moveAim(false, Engine.keyHeld(9), speed);
			// Firing needs at least 1000 ms since lastEventTime, no game over, no falling balls,
			// and a play phase.
			if (Engine.isPressed(13)
					&& (Engine.now() - this.lastEventTime - 1000 >= 0)
					&& !this.gameOver && !this.ballsFalling
					&& (this.phase == 0 || this.phase == 1))
				this.shootBall();
			if (Engine.isPressed(12))
				this.swapBalls();
		}
	}
	
	/**
	 * Turns the held value into an angle step in degrees times 256: held * speed * 256 / 200, so
	 * held 100 at speed 5 turns by 640, two and a half degrees. After clamping to 85 degrees it
	 * refreshes the pointer frame and the wall target, and the landing point only while the guide
	 * is visible.
	 */
	private void moveAim(boolean left, int held, int speed) {
		int delta = held * speed * 256 / 200;
		if (left) {
			this.aimAngle -= delta;
			if (this.aimAngle < -21760)
				this.aimAngle = -21760;
		} else {
			this.aimAngle += delta;
			if (this.aimAngle > 21760)
				this.aimAngle = 21760;
		}
		this.setAimIndex(this.aimAngle);
		this.updateAimAngle();
		if (this.timerDeadline == -1
				|| this.timerDeadline > Engine.now() || this.paused)
			this.computeTarget();
	}
	
	/**
	 * Sets the guide's end point. When traceShot finds a cell this is its reported landing point;
	 * otherwise it is the point where the aim ray reaches the bottom row's y. Called after aiming,
	 * after each placement and after a row push, so the guide follows the board.
	 */
	final void computeTarget() {
		int[] hit;
		if ((hit = this.board.traceShot(this.launcherX, this.launcherY, this.targetX,
				this.targetY, this.balls[0])) == null) {
			this.aimBlocked = true;
			int bottomY = this.board.getCell(0, this.board.rows - 1).posY;
			int startX = this.launcherX;
			int startY = this.launcherY;
			int[] direction = new int[]{this.targetX - startX, this.targetY - startY};
			Engine.normalize(direction);
			// The factor (bottomY - startY) * 256 / direction[1] makes the ray's y step land
			// exactly on bottomY, and the final / 256 removes the fixed-point scale, leaving
			// startX + dx * dy / dy0.
			this.aimTargetX = (startX + direction[0]
					* ((bottomY - startY) * 256 / direction[1]) / 256);
			this.aimTargetY = bottomY;
		}
		if (hit != null) {
			this.aimTargetX = hit[2];
			this.aimTargetY = hit[3];
		}
	}
	
	/**
	 * Maps an angle to a pointer frame. It adds 128 away from zero, divides by angleStep and
	 * offsets by aimCount / 2, so the middle frame means straight up. With 35 frames angleStep is
	 * 1280: angle 0 gives frame 17, and 21760 gives 21888 / 1280 = 17, plus 17, frame 34. The
	 * result is clamped to the frame range.
	 */
	private void setAimIndex(int angle) {
		angle = angle < 0 ? angle - 128 : angle + 128;
		this.aimIndex = angle / this.angleStep + this.aimCount / 2;
		this.aimDirty = false;
		if (this.aimIndex < 0)
			this.aimIndex = 0;
		if (this.aimIndex >= this.aimCount)
			this.aimIndex = this.aimCount - 1;
	}
	
	/**
	 * Refuses to fire while grabbedBall is still animating or when the front queue ball is empty
	 * (kind 0). Otherwise it copies the front ball to the launcher, finds its destination with
	 * traceShot, launches it with duration 500 and advances the queue.
	 */
	private void shootBall() {
		if (this.grabbedBall.state == Ball.PHASE_ANIMATING)
			return;
		if (this.balls[0].kind == 0)
			return;
		this.shooting = true;
		this.grabbedBall.copyFrom(this.balls[0]);
		this.grabbedBall.setPosition(this.launcherX, this.launcherY);
		int destX;
		int destY;
		int[] hit;
		// With no landing cell, the ball flies along the aim to the bottom row's height, as in
		// computeTarget, and tick later bursts it instead of placing it.
		if ((hit = this.board.traceShot(this.launcherX, this.launcherY, this.targetX,
				this.targetY, this.grabbedBall)) == null) {
			this.aimBlocked = true;
			int bottomY = this.board.getCell(0, this.board.rows - 1).posY;
			int startX = this.launcherX;
			int startY = this.launcherY;
			int[] direction = new int[]{this.targetX - startX, this.targetY - startY};
			Engine.normalize(direction);
			destX = (startX + direction[0]
					* ((bottomY - startY) * 256 / direction[1]) / 256);
			destY = bottomY;
		} else {
			this.aimBlocked = false;
			this.hitX = hit[0];
			this.hitY = hit[1];
			int bounceX = hit[2];
			int bounceY = hit[3];
			// traceShot can report a point past a side wall for a banked shot. The point is folded
			// back onto the board to find the cell, and the cell's centre is then unfolded again,
			// so the flight target stays in the same mirrored copy of the board as the traced
			// point.
			if (bounceX > this.board.right) {
				this.bonusStreak = 2;
				// unfold the wall bounces to find the cell in board space
				int offset = bounceX - this.board.left;
				int bounces = 0;
				// Example with left 10, width 100 and bounceX 250: offset 240 drops to 40 after
				// two bounces. Since two is even it stays 40, the cell is looked up near x 50, and
				// destX adds 200 back. At bounceX 150, one bounce leaves 40, which is mirrored to
				// 60.
				while (offset > this.board.width) {
					offset -= this.board.width;
					bounces++;
				}
				if (bounces % 2 != 0)
					offset = this.board.width - offset;
				int[] cell = this.board.screenToCell(offset + this.board.left, bounceY);
				int cellX = this.board.cellX(cell[0], cell[1]);
				destY = this.board.cellY(cell[1]);
				int relativeX = cellX - this.board.left;
				if (bounces % 2 != 0)
					relativeX = this.board.width - relativeX;
				destX = (relativeX + this.board.width * bounces
						+ this.board.left);
			} else if (bounceX < this.board.left) {
				this.bonusStreak = 2;
				// The same fold for a point left of the board. With left 10 and width 100, bounceX
				// -30 gives offset -40, then 60 after one bounce, mirrored to 40. destX then
				// subtracts one width from the mirrored cell position.
				int offset = bounceX - this.board.left;
				int bounces = 0;
				while (offset < 0) {
					offset += this.board.width;
					bounces++;
				}
				if (bounces % 2 != 0)
					offset = this.board.width - offset;
				int[] cell = this.board.screenToCell(offset + this.board.left, bounceY);
				int cellX = this.board.cellX(cell[0], cell[1]);
				destY = this.board.cellY(cell[1]);
				int relativeX = cellX - this.board.left;
				if (bounces % 2 != 0)
					relativeX = this.board.width - relativeX;
				destX = (relativeX - this.board.width * bounces
						+ this.board.left);
			} else {
				// A direct shot gets no bank bonus and flies to the centre of the hit cell.
				this.bonusStreak = 0;
				destX = this.board.cellX(this.hitX, this.hitY);
				destY = this.board.cellY(this.hitY);
			}
		}
		this.grabbedBall.launchTo(destX, destY, 500);
		this.loadNextBalls();
		MusicPlayer.play(1, 2, false);
	}
	
	/**
	 * For 1000 ms after the last hit, draws the combo points at the average position of its hits,
	 * followed by one line for each active bonus: tier as bonusTier - 2, then multiplier, then
	 * streak. The miss bonus total is drawn the same way at the average of its positions.
	 */
	private void paintLabels(Graphics graphics) {
		if (Engine.now() < this.comboEndTime) {
			String points = (new StringBuffer().append("").append(this.comboPoints)
					.toString());
			int pointsWidth = Engine.textWidth(points);
			drawCentered(graphics, points,
					this.lastComboX / this.comboCount,
					this.lastComboY / this.comboCount);
			int gap = Engine.fontHeight >> 1;
			int lineY = this.lastComboY / this.comboCount + Engine.fontHeight + gap;
			// Each bonus line is shifted left by half of its width plus the points width: a 60
			// pixel line under a 20 pixel number starts 40 pixels left of the average.
			if (this.bonusTier > 3) {
				String line = (new StringBuffer().append(Engine.getText(42))
						.append(this.bonusTier - 2).toString());
				int lineWidth = Engine.textWidth(line);
				drawCentered(graphics, line,
						(this.lastComboX / this.comboCount
								- (lineWidth + pointsWidth >> 1)),
						lineY);
				lineY += Engine.fontHeight + gap;
			}
			if (this.bonusMultiplier > 1) {
				String line = (new StringBuffer().append(Engine.getText(43))
						.append(this.bonusMultiplier).toString());
				int lineWidth = Engine.textWidth(line);
				drawCentered(graphics, line,
						(this.lastComboX / this.comboCount
								- (lineWidth + pointsWidth >> 1)),
						lineY);
				lineY += Engine.fontHeight + gap;
			}
			if (this.bonusStreak > 1) {
				String line = (new StringBuffer().append(Engine.getText(44))
						.append(this.bonusStreak).toString());
				int lineWidth = Engine.textWidth(line);
				drawCentered(graphics, line,
						(this.lastComboX / this.comboCount
								- (lineWidth + pointsWidth >> 1)),
						lineY);
			}
		}
		if (Engine.now() < this.bonusEndTime)
			drawCentered(graphics, (new StringBuffer().append("").append(this.bonusPoints)
					.toString()),
					this.bonusX / this.bonusCount,
					this.bonusY / this.bonusCount);
	}
	
	/**
	 * Keeps text on screen horizontally by clamping x to 0 and to screenWidth minus the text
	 * width. A 40 pixel string at x 150 on a 176 pixel screen moves to 136.
	 */
	private static void drawCentered(Graphics graphics, String string, int x,
			int y) {
		int width = Engine.textWidth(string);
		if (x < 0)
			x = 0;
		if (x + width > Engine.screenWidth)
			x = Engine.screenWidth - width;
		Engine.drawString(graphics, string, x, y, 4);
	}
	
	/**
	 * Once a label's time has passed, its sums and counts are zeroed, so the next hit starts a
	 * fresh average instead of mixing with old positions.
	 */
	private void clearLabels() {
		if (Engine.now() > this.comboEndTime) {
			this.comboPoints = 0;
			this.lastComboX = 0;
			this.lastComboY = 0;
			this.comboCount = 0;
		}
		if (Engine.now() > this.bonusEndTime) {
			this.bonusPoints = 0;
			this.bonusX = 0;
			this.bonusY = 0;
			this.bonusCount = 0;
		}
	}
	
	private void updateAmmo() {
		if (this.mode == 2) {
			// During the win drain, ammo falls by a tenth per tick (at least 1) and each step is
			// added to coins. From 65 the steps run 6, 5, 5, 4 and so on; reaching 0 ends
			// reloading and lets tick finish the level.
			if (this.reloading) {
				if (this.ammo > 0) {
					int step = this.ammo / 10;
					if (step < 1)
						step = 1;
					this.ammo -= step;
					this.addCoins(step);
				} else
					this.reloading = false;
			}
			if (this.displayedAmmo < this.ammo)
				this.displayedAmmo++;
			if (this.displayedAmmo > this.ammo)
				this.displayedAmmo = this.ammo;
			// Ammo grows by one growthRates step for every full three hits counted this tick:
			// seven hits in temple 0 give 2 * 15 = 30. At 65 it is capped and reloaded is set for
			// the rest of the level. comboHits is cleared on every mode 2 tick.
			if (!this.reloaded) {
				int gain = (this.comboHits / 3
						* this.growthRates[Engine.templeIndex]);
				this.ammo += gain;
				if (this.ammo >= 65) {
					this.ammo = 65;
					this.reloaded = true;
				}
			}
			this.comboHits = 0;
		}
	}
	
	/**
	 * Layers back to front: board, background strip and base, guide, columns, pointer, queue,
	 * flying ball, effects and particles, HUD, opponent sprites, labels, message, then Engine's
	 * overlay on top.
	 */
	public final void paint(Graphics graphics) {
		this.board.paint(graphics);
		this.paintBoard(graphics);
		this.paintTrajectory(graphics);
		this.paintLauncher(graphics);
		this.paintAim(graphics);
		this.paintBalls(graphics);
		this.grabbedBall.drawTrail(graphics);
		this.grabbedBall.draw(graphics);
		this.grabbedBall.drawOverlay(graphics, false);
		Engine.paintEffects(graphics);
		ParticlePool.drawAll(graphics);
		this.paintUi(graphics);
		this.paintShaman(graphics);
		this.paintLabels(graphics);
		this.paintMessage(graphics);
		Engine.paintOverlay(graphics);
	}
	
	/**
	 * Walks the queue backwards so balls[0], the ball on the launcher, is drawn last and overlaps
	 * the others.
	 */
	private void paintBalls(Graphics graphics) {
		for (int i = this.balls.length - 1; i >= 0; i--) {
			this.balls[i].draw(graphics);
			this.balls[i].drawOverlay(graphics, false);
		}
	}
	
	/**
	 * The score is always shown. Modes 0 and 2 add lives, mode 0 adds chapter and stage, mode 2
	 * adds coins, item slots and the reload bar, and mode 1 shows the elapsed time through
	 * showTime.
	 */
	private void paintUi(Graphics graphics) {
		if (this.showTime)
			this.paintTimeText(graphics);
		this.paintScoreText(graphics);
		if (this.mode == 0) {
			this.paintHealthText(graphics);
			paintLevelText(graphics);
		}
		if (this.mode == 2) {
			this.paintHealthText(graphics);
			paintOrbText(graphics);
			this.paintBonusIcons(graphics);
			this.paintReloadBar(graphics);
		}
		Engine.targetMarker.drawFrame(graphics, this.aimSide, this.targetX,
				this.targetY, false);
		this.paintChargeBar(graphics);
	}
	
	/**
	 * Draws a bar centred under the launcher whose width shrinks as ratio, a 0 to 256 fraction,
	 * grows.
	 */
	private void paintChargeBar(Graphics graphics) {
		int ratio = 100;
		int color = 16776960;
		// While animating after a row push or a win, ratio rises over 1000 ms; in mode 0 it starts
		// from the last stored ratio. At 256 the animation stops, except in mode 0 after phase 0,
		// where the bar stays full.
		if (this.barAnimating) {
			ratio = (int) ((Engine.now() - this.barStartTime)
					* 256L / 1000L);
			if (this.mode == 0)
				ratio += this.lastBarHeight;
			if (ratio >= 256) {
				ratio = 256;
				if (this.mode != 0 || this.phase == 0)
					this.barAnimating = false;
			}
		} else {
			// For 10000 ms after the board's lastBonusTime, the countdown is frozen at the end of
			// that window and the bar switches colour.
			boolean slowed = this.board.lastBonusTime != -1
					&& this.board.lastBonusTime + 10000 > Engine.now();
			// After 0 shots ratio is 256, after 1 it is 192, and after 3 it is 64.
			if (this.mode == 0) {
				// story mode counts down the shots left until the next push
				ratio = (4 - this.shotCount % 4) * 256 / 4;
			} else if (this.levelTime != 0) {
				int time = Engine.now();
				if (slowed)
					time = this.board.lastBonusTime + 10000;
				// Remaining share of the row interval: with levelTime 10000 and 2500 ms left,
				// ratio is 64.
				ratio = ((this.nextRowTime - time) * 256
						/ this.levelTime);
			}
			if (ratio < 0)
				ratio = 0;
			if (slowed)
				color = 8947967;
			this.lastBarHeight = ratio;
		}
		graphics.setColor(color);
		// The width is always odd, so the bar stays centred on launcherLeft + 89: ratio 0 gives 14
		// * 2 + 1 = 29, ratio 128 gives 7 * 2 + 1 = 15, and ratio 256 gives 1.
		int barWidth = (28 - ratio * 28 / 256 >> 1) * 2 + 1;
		graphics.fillRect(this.launcherLeft + 89 - (barWidth >> 1),
				this.launcherBottom - this.columnHeight + 3, barWidth, 4);
	}
	
	/**
	 * Fills a 4 pixel wide column of 147 pixels from the bottom up, just right of the board.
	 * displayedAmmo 26 is 40 percent: 58 pixels filled under 89 empty. The colour changes once
	 * reloaded.
	 */
	private void paintReloadBar(Graphics graphics) {
		int percent = this.displayedAmmo * 100 / 65;
		int barX = this.board.right + 5;
		int barY = this.board.originY + 4;
		int filled = percent * 147 / 100;
		int empty = 147 - filled;
		if (filled > 0) {
			graphics.setColor(this.reloaded ? 16756752 : 12627984);
			graphics.fillRect(barX, barY + empty, 4, filled);
		}
	}
	
	/**
	 * Shows the time elapsed since startTime as minutes and seconds.
	 */
	private void paintTimeText(Graphics graphics) {
		Engine.drawHud(graphics, (new StringBuffer().append("T ").append
				(formatTime(Engine.now() - this.startTime, false))
				.toString()), 1, 0, true);
	}
	
	/**
	 * The first drawHud call supplies the width used to right-align the score at the screen edge.
	 */
	private void paintScoreText(Graphics graphics) {
		String string = this.formatScore();
		int width = Engine.drawHud(graphics, string, 0, 0, false);
		Engine.drawHud(graphics, string, Engine.screenWidth - width, 0, true);
	}
	
	/**
	 * Mode 2 shows its own life counter. A negative count, left after the last loss, shows as 0.
	 */
	private void paintHealthText(Graphics graphics) {
		int lives = Engine.lives;
		if (this.mode == 2)
			lives = Engine.adventureLives;
		if (lives < 0)
			lives = 0;
		Engine.drawHud(graphics, (new StringBuffer().append("H ").append(Integer.toString
				(lives)).toString()), 0, 0, true);
	}
	
	/**
	 * Centres the coin total using the width returned by the first drawHud call: (screenWidth -
	 * width) / 2.
	 */
	private static void paintOrbText(Graphics graphics) {
		String string = ((new StringBuffer().append("O ").append(Integer.toString
				(Engine.coins)).toString()));
		int width = Engine.drawHud(graphics, string, 0, 0, false);
		Engine.drawHud(graphics, string,
				Engine.screenWidth - width >> 1, 0, true);
	}
	
	/**
	 * Draws each non-empty item slot's ball animation to the left of the launcher, last slot first
	 * and one and a half icon widths apart, labelled slot + 1. Empty slots still take their place.
	 * Items are ball types starting at 1, hence item - 1 as the animation index.
	 */
	private void paintBonusIcons(Graphics graphics) {
		int iconWidth = Engine.ballSheet.getClipWidth(0);
		int iconHeight = Engine.ballSheet.getClipHeight(0);
		int x = this.launcherX - iconWidth * 2;
		int y = this.launcherY;
		int step = iconWidth * 3 >> 1;
		for (int slot = Engine.slots.length - 1; slot >= 0; slot--) {
			int item = Engine.slots[slot];
			if (item != 0) {
				item--;
				this.board.ballAnimations[item].setPosition(x, y);
				this.board.ballAnimations[item].render(graphics);
				Engine.drawHud(graphics, Integer.toString(slot + 1),
						x + (iconWidth >> 1), y - iconHeight, true);
			}
			x -= step;
		}
	}
	
	/**
	 * Shows chapter:stage centred at the top, measured the same way as the coin text.
	 */
	private static void paintLevelText(Graphics graphics) {
		String string = ((new StringBuffer().append("O ").append(Integer.toString
				(Engine.chapter)).append
				(":").append(Integer.toString
						(Engine.stage)).toString()));
		int width = Engine.drawHud(graphics, string, 0, 0, false);
		Engine.drawHud(graphics, string, Engine.screenWidth - width >> 1,
				0, true);
	}
	
	/**
	 * Pads with leading zeros to six digits, so 1234 shows as 001234; longer scores are left as
	 * they are.
	 */
	private String formatScore() {
		String string = Integer.toString(this.score);
		for (/**/; string.length() < 6; string = (new StringBuffer().append("0").
				append(string).toString()));
		return string;
	}
	
	/**
	 * Formats milliseconds as mm:ss, with :ff in sixtieths of a second when withFraction is set.
	 * 75500 is 75 seconds, giving 01:15, and 75500 * 60 / 1000 % 60 = 30, giving 01:15:30. Minutes
	 * above 99 print with more digits.
	 */
	static String formatTime(int time, boolean withFraction) {
		int fraction = time * 60 / 1000 % 60;
		int seconds = time / 1000;
		String string = "";
		int minutes = seconds / 60;
		int secondsInMinute = seconds % 60;
		if (minutes < 10)
			string = ((new StringBuffer().append(string).append("0").toString()));
		string = ((new StringBuffer().append(string).append(minutes)
				.append(":").toString()));
		if (secondsInMinute < 10)
			string = ((new StringBuffer().append(string).append("0").toString()));
		string = ((new StringBuffer().append(string).append(secondsInMinute)
				.toString()));
		if (withFraction) {
			string = ((new StringBuffer().append(string).append(":").toString()));
			if (fraction < 10)
				string = ((new StringBuffer().append(string).append("0").
						toString()));
			string = ((new StringBuffer().append(string).append(fraction)
					.toString()));
		}
		return string;
	}
	
	/**
	 * Frames the board with a vertical column on each side (mode 2 uses its own image on the
	 * right), a horizontal column above, and one at the launcher's base. Anchor 20 is Graphics.TOP
	 * | Graphics.LEFT.
	 */
	private void paintLauncher(Graphics graphics) {
		graphics.drawImage(this.verticalColumnImage,
				this.board.left - this.columnWidth, this.board.originY,
				20);
		graphics.drawImage((this.mode == 2
				? this.verticalColumnAdventureImage
				: this.verticalColumnImage),
				this.board.right, this.board.originY, 20);
		graphics.drawImage(this.horizontalColumnImage,
				(this.board.left - this.columnWidth),
				this.board.originY - this.columnHeight, 20);
		graphics.drawImage(this.horizontalColumnImage, this.launcherLeft,
				(this.launcherBottom - this.columnHeight),
				20);
	}
	
	/**
	 * Fills the strip below the board's bottom line, as tall as the launcher base image, with the
	 * horizontally centred background clipped to that strip, or with black when there is none. The
	 * full-screen clip is restored because everything drawn later needs it. It then draws the
	 * limit bar, the base centred on launcherX and the reload image at the right.
	 */
	private void paintBoard(Graphics graphics) {
		if (this.board.background != null) {
			GraphicsCanvas.setClipRect(graphics, this.board.left, this.board.bottomY, this.board.width,
					this.launcherBaseImage.getHeight());
			int offset = ((this.board.width - this.board.background.getWidth())
					/ 2);
			graphics.drawImage(this.board.background,
					this.board.left + offset,
					this.board.bottomY - this.board.height, 0);
			GraphicsCanvas.setClipRect(graphics, 0, 0, Engine.screenWidth, Engine.screenHeight);
		} else {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(this.board.left, this.board.bottomY, this.board.width,
					this.launcherBaseImage.getHeight());
		}
		graphics.drawImage(this.limitBarImage,
				this.board.left, this.board.bottomY, 20);
		graphics.drawImage(this.launcherBaseImage,
				(this.launcherX
						- (this.launcherBaseImage.getWidth() / 2)),
				(this.launcherBottom - this.columnHeight
						- this.launcherBaseImage.getHeight()),
				20);
		graphics.drawImage(this.ballReloadImage,
				(this.launcherRight - this.columnWidth
						- this.ballReloadImage.getWidth()),
				(this.launcherBottom - this.columnHeight
						- this.ballReloadImage.getHeight()),
				20);
	}
	
	private void paintAim(Graphics graphics) {
		this.pointerSprites.drawFrame(graphics, this.aimIndex, this.launcherX,
				this.launcherY, this.aimDirty);
	}
	
	/**
	 * Intersects the aim ray with the board frame using a slope in 1/256 units. degrees - 90 makes
	 * angle 0 the straight-up direction; one Engine.cos/Engine.sin step from the launcher gives a
	 * second point, and a vertical ray gets the slope 9999. The ray's x at the top edge decides
	 * the side.
	 */
	private void updateAimAngle() {
		int originX = this.launcherX;
		int originY = this.launcherY;
		int degrees = this.aimAngle / 256;
		int direction = degrees - 90;
		int pointX = Engine.cos(direction) + originX;
		int pointY = Engine.sin(direction)
				+ originY;
		int slope = 0;
		if (originX - pointX != 0)
			slope = (originY - pointY) * 256 / (originX - pointX);
		else
			slope = 9999;
		// Line through the launcher as y = slope * x / 256 + intercept, evaluated at both walls
		// and solved for x at the top edge.
		int intercept = originY - slope * originX / 256;
		int leftX = this.board.left;
		int rightX = leftX + this.board.width;
		int topY = this.board.originY;
		int leftY = (slope * leftX / 256
				+ intercept);
		int topX = (topY - intercept) * 256 / slope;
		int rightY = (slope * rightX / 256
				+ intercept);
		// Past the left or right wall, the target is cut at that wall and aimSide is 0 or 2;
		// otherwise it lies on the top edge. Straight up (degrees 0) uses launcherX rather than
		// the 9999 slope.
		if (degrees < 0) {
			if (topX < leftX) {
				this.targetX = leftX;
				this.targetY = leftY;
				this.aimSide = 0;
				return;
			}
			this.targetX = topX;
		} else if (degrees > 0) {
			if (topX > rightX) {
				this.targetX = rightX;
				this.targetY = rightY;
				this.aimSide = 2;
				return;
			}
			this.targetX = topX;
		} else
			this.targetX = this.launcherX;
		this.targetY = topY;
		this.aimSide = 1;
	}
	
	/**
	 * Exchanges the kinds of the first two queue balls; nothing happens while the second one is
	 * empty.
	 */
	private void swapBalls() {
		if (this.balls[1].kind != 0) {
			int firstType = this.balls[0].kind;
			int secondType = this.balls[1].kind;
			this.balls[0].setType(secondType);
			this.balls[1].setType(firstType);
		}
	}
	
	/**
	 * Moves each queue ball one place toward the launcher: balls[i] takes the kind and position of
	 * balls[i + 1] and animates to slot i over 500. Slot 0 is the launcher, slot 1 is one cell
	 * right and half a cell above the base line, and each later slot is one cell further right and
	 * a third of a cell higher. The new ball starts just past slot 4 and slides in.
	 */
	private void loadNextBalls() {
		// The new type is drawn before the shift; in mode 0 this pops shotHistory.
		int newType = this.nextBallType();
		int x = this.launcherX;
		int y = this.launcherY;
		for (int i = 0; i < 4; i++) {
			this.balls[i].setType(this.balls[i + 1].kind);
			this.balls[i].setPosition(this.balls[i + 1].posX,
					this.balls[i + 1].posY);
			this.balls[i].startMove(x, y, 500);
			x += this.board.cellWidth;
			int nextY = (i == 0
					? ((this.launcherBottom - this.columnHeight)
					- (this.board.cellHeight >> 1))
					: y - this.board.cellHeight / 3);
			y = nextY;
		}
		this.balls[4].setType(newType);
		this.balls[4].setPosition((x + this.board.cellWidth),
				y - this.board.cellHeight / 3);
		this.balls[4].startMove(x, y, 500);
	}
	
	/**
	 * Draws the guide while it is visible, reflecting each segment that ends past a side wall.
	 * Example: left 10, width 100, start (60, 200), end (-40, 0). The wall at x 10 is half way
	 * (ratio 128), so one segment runs to (10, 100), the end is mirrored to x 60, and a second
	 * runs from (10, 100) to (60, 0).
	 */
	private void paintTrajectory(Graphics graphics) {
		if (this.timerDeadline == -1
				|| this.timerDeadline > Engine.now() || this.paused) {
			int endX = this.aimTargetX;
			int endY = this.aimTargetY;
			int startX = this.launcherX;
			int startY = this.launcherY;
			for (;;) {
				int deltaX = endX - startX;
				int deltaY = endY - startY;
				boolean pastLeft = endX < this.board.left;
				boolean pastRight = endX > this.board.left + this.board.width;
				if (!pastLeft && !pastRight)
					break;
				// reflect the remaining path off the side wall
				int wallX
						= (pastLeft ? this.board.left
						: this.board.left + this.board.width);
				int ratio = ((wallX - startX) * 256 / deltaX);
				if (ratio < 0)
					ratio = -ratio;
				int wallY = startY + deltaY * ratio / 256;
				drawGuideLine(graphics, startX, startY, wallX, wallY);
				// Mirroring the end point about the wall keeps the remaining length; the loop
				// repeats until the end lies between the walls.
				endX = wallX - (endX - wallX);
				startX = wallX;
				startY = wallY;
			}
			drawGuideLine(graphics, startX, startY, endX, endY);
		}
	}
	
	/**
	 * Draws a line three pixels wide: two side lines offset by one pixel in one colour, then a
	 * centre line in another colour on top.
	 */
	private static void drawGuideLine(Graphics graphics, int x1, int y1,
			int x2, int y2) {
		graphics.setColor(34969);
		graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
		graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
		graphics.setColor(56797);
		graphics.drawLine(x1, y1, x2, y2);
	}
	
	/**
	 * Ends a turn. Mode 0 always pushes a row; mode 2 pushes only once reloaded and when no cell
	 * of row 0 has type 25; otherwise shiftRows gets false. shiftRows reports whether the board
	 * overflowed.
	 */
	private void endShot() {
		boolean pushRow = false;
		if (this.mode == 2 && this.reloaded) {
			boolean found = false;
			for (int col = 0; col < this.board.cols; col++) {
				if (this.board.isCellType(col, 0,
						25)) {
					found = true;
					break;
				}
			}
			if (!found)
				pushRow = true;
		}
		if (this.mode == 0)
			pushRow = true;
		boolean lost = this.board.shiftRows(pushRow);
		this.barAnimating = true;
		this.barStartTime = Engine.now();
		int sound;
		// On overflow, a mode 1 level already in phase 1 counts as won; otherwise mode 1 is lost,
		// and modes 0 and 2 lose a life. finishing stops further scoring, the whole board drops,
		// and any spell in flight is dropped.
		if (lost) {
			if (this.phase == 1)
				this.phase = 2;
			else if (this.mode == 2)
				this.showMessage(Engine.getText(Engine.adventureLives > 0
						? 41 : 26),
						3000);
			if (this.mode == 1) {
				if (this.phase != 2)
					this.phase = 3;
			} else
				this.loseLife();
			this.finishing = true;
			this.board.dropAll();
			this.targetBall = null;
			if (this.mode == 1)
				this.showMessage(Engine.getText(26), 3000);
			sound = 10;
		} else {
			this.advanceTarget();
			this.computeTarget();
			this.lastEventTime = this.nextRowTime;
			this.nextRowTime
					= Engine.now() + this.levelTime;
			sound = 6;
		}
		MusicPlayer.play(sound, 1, false);
	}
	
	public final void tick() {
		if (Engine.now() >= this.messageEndTime || this.message == null)
			this.messageVisible = false;
		this.effectsPlaying = false;
		// effectsPlaying is true when any of the 14 effect slots has state 0; the level cannot end
		// while it is set.
		for (int i = 0; i < 14; i++) {
			if (Engine.effectStates[i] == 0) {
				this.effectsPlaying = true;
				break;
			}
		}
		if (this.phase == 0 || this.phase == 1) {
			// While the cleared-board notice or any message is up, the row deadline keeps moving
			// forward, so the row clock only really runs after the message ends.
			if (this.warned || this.messageVisible)
				this.nextRowTime
						= Engine.now() + this.levelTime;
			if (this.mode == 0) {
				// Mode 0 is won when the board is empty. It is lost when the front queue ball is
				// empty and nothing is flying or falling, which happens once shotHistory runs out.
				if (this.board.isCleared()) {
					this.barAnimating = true;
					this.barStartTime = Engine.now();
					this.phase = 2;
					this.showMessage(Engine.getText(68), 3000);
					MusicPlayer.play(13, MusicPlayer.volume,
							false);
				} else if (this.balls[0].kind == 0
						&& !this.shooting && !this.ballsFalling) {
					this.loseLife();
					this.finishing = true;
					this.board.dropAll();
					this.showMessage(Engine.getText(Engine.lives < 0 ? 26 : 41),
							3000);
				}
			} else {
				this.updateColorCount();
				// After a cleared board, five rows are added once pieces stop moving, unless ammo
				// is already full in mode 2.
				if (this.warned && !this.piecesMoving) {
					if (!this.reloaded) {
						this.board.addRows(5);
						this.board.resolveChains(false);
					}
					this.warned = false;
				}
				if (this.mode == 1) {
					this.updateShamanAI();
					// Clearing the board in mode 1 gives 500 points and triggers a refill. Passing
					// 180000 ms moves to phase 1, after which the next overflow counts as a win.
					if (this.board.isCleared() && !this.warned) {
						this.showMessage(Engine.getText(74),
								3000);
						this.warned = true;
						this.score += 500;
					}
					if (Engine.now() - this.startTime > 180000
							&& !this.timeWarned) {
						this.timeWarned = true;
						this.phase = 1;
						MusicPlayer.play
								(13, MusicPlayer.volume, false);
						this.showSurvivedMessage();
					}
				} else if (this.board.isCleared()) {
					// In mode 2, a cleared board after reloading wins the level and starts the
					// ammo-to-coins drain; before reloading it gives 500 points and a refill
					// instead.
					if (this.reloaded) {
						this.phase = 2;
						this.showMessage(Engine.getText(40),
								3000);
						this.reloading = true;
						MusicPlayer.play
								(13, MusicPlayer.volume, false);
					} else if (!this.warned) {
						this.showMessage(Engine.getText(74),
								3000);
						this.warned = true;
						this.score += 500;
					}
				}
				// When the row deadline passes with nothing flying, falling or draining, endShot
				// runs; levelTime 0 turns this off.
				if (this.levelTime != 0 && !this.shooting
						&& !this.ballsFalling && !this.reloading
						&& (Engine.now() - this.nextRowTime >= 0))
					this.endShot();
			}
		}
		// The level ends only after play is over and everything is at rest, including the last
		// message. The score is recorded and kept. Mode 0 then goes on after a win or retries,
		// mode 1 exits to its results, and mode 2 advances after a win or else retries or ends the
		// run.
		if (this.phase != 0 && this.phase != 1 && !this.piecesMoving
				&& !this.effectsPlaying && !this.shooting && !this.ballsFalling
				&& !this.gameOver && !this.reloading
				&& Engine.now() >= this.messageEndTime) {
			this.recordScore(true);
			if (this.mode == 0) {
				if (this.phase == 2)
					this.nextLevel();
				else
					this.retryLevel();
			} else if (this.mode == 1)
				this.endSurvival();
			else if (this.phase == 2)
				this.advanceAdventure();
			else
				this.finishLevel();
		} else {
			// Otherwise the board, the flying ball, the queue, ammo and labels are each stepped
			// once.
			this.board.update();
			this.grabbedBall.update();
			this.updateBalls();
			this.updateAmmo();
			this.clearLabels();
			if (this.phase == 0 || this.phase == 1) {
				if (this.targetBall != null) {
					this.targetBall.update();
					// State 1 means the spell projectile has arrived, so the spell is applied to
					// the target cell.
					if (this.targetBall.state == 1)
						this.applySpell();
				}
				if (this.mode == 0
						&& this.extraBalls != null) {
					boolean allLanded = true;
					for (int i = 0; i < this.extraBalls.length;
							i++) {
						this.extraBalls[i].update();
						if (this.extraBalls[i].state
								!= 1)
							allLanded = false;
					}
					if (allLanded)
						this.extraBalls = null;
				}
			}
			Engine.updateEffects();
			ParticlePool.updateAll();
			// A passed guide deadline goes back to the hidden -2 state; the -1 and -2 sentinels
			// are left alone.
			if (this.timerDeadline != -1
					&& this.timerDeadline != -2
					&& this.timerDeadline < Engine.now())
				this.resetTimer();
			// Settled shot: a blocked one bursts where it landed. Otherwise the ball is placed in
			// the traced cell and chains are resolved, with the settle flag off for types 11 and
			// 17, and the guide is recomputed because the board changed.
			if (this.grabbedBall.state == Ball.PHASE_SETTLED) {
				int type = this.grabbedBall.kind;
				if (this.aimBlocked)
					playShrapnel(this.grabbedBall.kind, this.grabbedBall.posX,
							this.grabbedBall.posY);
				else {
					this.board.placePiece(this.hitX, this.hitY,
							this.grabbedBall, type == 17, false);
					boolean settle = (type != 11
							&& type != 17);
					this.board.resolveChains(settle);
					this.computeTarget();
				}
				this.grabbedBall.setType(0);
				this.shooting = false;
				this.shotCount++;
				// Every fourth settled shot in mode 0 ends the turn and pushes a row.
				if (this.mode == 0 && this.shotCount % 4 == 0
						&& !this.shooting && !this.ballsFalling)
					this.endShot();
			}
			// Once reloaded in mode 2, the queue is kept to colours still on the board on every
			// play tick.
			if (this.mode == 2 && this.reloaded && this.phase == 0)
				this.refillBalls();
			// The hint message appears 3000 ms after startLevel on levels that set showHint, timed
			// with System.currentTimeMillis.
			if (this.showHint
					&& System.currentTimeMillis() > this.hintEndTime) {
				this.showHint = false;
				this.showMessage(Engine.getText(45),
						3000);
			}
		}
	}
	
	/**
	 * Gives each movable queue ball whose colour no longer appears on the board (typeCounts[type -
	 * 1] is 0) a colour that does, with an effect, and fills empty slots. pickBallType(2) returns
	 * 0 when no colour balls remain, which leaves the slot empty.
	 */
	public final void refillBalls() {
		for (int i = 0; i < 5; i++) {
			Ball ball = this.balls[i];
			int type = ball.kind;
			if (ball.isMovable()) {
				if (this.board.typeCounts[type - 1] == 0) {
					ball.setType(this.pickBallType(2));
					Engine.spawnEffect(0, ball.posX, ball.posY);
				}
			} else if (type == 0)
				ball.setType(this.pickBallType(2));
		}
	}
	
	/**
	 * In modes 0 and 2, the running score is written to Engine only when keep is true, and the
	 * high score follows that stored value. Mode 1 only raises its high score and marks progress
	 * as changed. Engine.save runs in every case.
	 */
	final void recordScore(boolean keep) {
		if (this.mode == 0) {
			if (this.score > Engine.storyScore) {
				if (keep)
					Engine.storyScore = this.score;
				if (Engine.storyScore > Engine.storyHighScore)
					Engine.storyHighScore = Engine.storyScore;
			}
		} else if (this.mode == 1) {
			if (this.score > Engine.shamanHighScore) {
				Engine.shamanHighScore = this.score;
				Engine.progressChanged = true;
			}
		} else if (this.score > Engine.adventureScore) {
			if (keep)
				Engine.adventureScore = this.score;
			if (Engine.adventureScore > Engine.adventureHighScore)
				Engine.adventureHighScore = Engine.adventureScore;
		}
		Engine.save();
	}
	
	/**
	 * Counts the cleared level, grants an extra life, turns the helper off and resets deaths, so
	 * the drummer has to be earned again on the next level.
	 */
	private void nextLevel() {
		Engine.levelsCleared++;
		this.board.highlightAll = false;
		this.deaths = 0;
		Engine.lives++;
		Engine.setSoftKeys(6, -1);
		this.advanceStory();
	}
	
	/**
	 * Restarts the level while a retry is allowed; otherwise story progress is reset and the game
	 * goes back to the menu.
	 */
	private void retryLevel() {
		if (this.canRetry) {
			Engine.save();
			this.restartGame();
			return;
		}
		Engine.resetStory();
		this.exitToMenu();
	}
	
	/**
	 * Unlocks the next survival level when this one is the highest unlocked, up to 6, and picks
	 * the text: 40 normally, 69 for a new unlock, and 75 from level 5 up regardless of unlocking.
	 */
	private void showSurvivedMessage() {
		int textId = 40;
		if (Engine.unlockedSurvival < 6 && Engine.shamanLevel == Engine.unlockedSurvival) {
			Engine.unlockedSurvival++;
			Engine.save();
			textId = 69;
		}
		if (Engine.shamanLevel >= 5)
			textId = 75;
		this.showMessage(Engine.getText(textId), 3000);
	}
	
	private void endSurvival() {
		this.exitToMenu();
	}
	
	/**
	 * templeProgress counts cleared stages across temples of five, and it only advances when this
	 * stage is the furthest reached; temple 1 stage 4 is index 9. After the fifth stage the temple
	 * advances, item slots reset to startItems and Engine switches screen; otherwise the next
	 * stage starts immediately.
	 */
	private void advanceAdventure() {
		boolean atFrontier = (Engine.templeIndex * 5 + Engine.adventureStage
				== Engine.templeProgress);
		Engine.adventureStage++;
		if (atFrontier)
			Engine.templeProgress++;
		if (Engine.adventureStage == 5) {
			Engine.adventureStage = 0;
			Engine.templeIndex++;
			for (int i = 0; i < Engine.startItems.length; i++)
				Engine.slots[i]
						= Engine.startItems[i];
			Engine.enterScreen(-23);
		} else
			this.startLevel();
		Engine.save();
	}
	
	/**
	 * Sets phase 3 and takes a life. canRetry becomes false once the counter drops below 0, so a
	 * loss with 0 lives left ends the run.
	 */
	private void loseLife() {
		this.phase = 3;
		this.canRetry = true;
		if (this.mode == 2) {
			Engine.adventureLives--;
			if (Engine.adventureLives < 0)
				this.canRetry = false;
		}
		if (this.mode == 0) {
			Engine.lives--;
			this.deaths++;
			if (Engine.lives < 0) {
				this.canRetry = false;
				this.showMessage(Engine.getText(26),
						3000);
			} else
				this.showMessage(Engine.getText(41),
						3000);
		}
	}
	
	/**
	 * After a mode 2 loss, restarts the stage, or with no retry left clears the saved run and its
	 * score and exits.
	 */
	private void finishLevel() {
		if (!this.canRetry) {
			Engine.setAdventureSaved(false);
			Engine.adventureScore = 0;
			this.exitToMenu();
		} else
			this.startLevel();
		Engine.save();
	}
	
	/**
	 * Picks a random movable, uncursed cell in two passes: the first counts them, the second walks
	 * the same order to the chosen one, leaving its position in targetCol and targetRow. Returns
	 * null when none qualify, with those fields unchanged.
	 */
	private Ball findRandomBall() {
		int count = 0;
		for (int row = 0; row < this.board.rows; row++) {
			for (int col = 0; col < this.board.cols; col++) {
				Ball ball;
				if ((ball = this.board.getCell(col, row)).isMovable()
						&& !ball.cursed)
					count++;
			}
		}
		if (count != 0) {
			int pick = Engine.random(count);
			this.targetRow = 0;
			this.targetCol = 0;
			while (this.targetRow < this.board.rows) {
				for (/**/; this.targetCol < this.board.cols; this.targetCol++) {
					Ball ball;
					if ((ball = this.board.getCell(this.targetCol, this.targetRow)).isMovable()
							&& !ball.cursed) {
						if (pick == 0)
							return ball;
						pick--;
					}
				}
				this.targetCol = 0;
				this.targetRow++;
			}
		}
		return null;
	}
	
	/**
	 * Picks a target and a spell id from the spellTable row for shamanLevel, launches a projectile
	 * from the spawn point to the target over 100, plays the matching spell animation and sets
	 * spellEndTime to 2000 ms ahead.
	 */
	private boolean castSpell() {
		Ball ball;
		if ((ball = this.findRandomBall()) != null) {
			this.board.spellEndTime = Engine.now() + 2000;
			int pick = Engine.random(spellTable[Engine.shamanLevel].length);
			this.shamanSpell = spellTable[Engine.shamanLevel][pick];
			this.targetBall = new Ball(this.board);
			this.targetBall.setPosition(this.spawnX, this.spawnY);
			this.targetBall.launchTo(ball.posX, ball.posY, 100);
			if (this.shamanSpell == 0)
				this.board.spellSprite.playByName("shaman1_a");
			else if (this.shamanSpell == 1)
				this.board.spellSprite.playByName("shaman3_a");
			else if (this.shamanSpell == 2)
				this.board.spellSprite.playByName("shaman2_a");
		}
		return ball != null;
	}
	
	/**
	 * Applies the spell to whatever ball sits at targetCol and targetRow when the projectile
	 * arrives, then recounts types so refills and colour picks see the change.
	 */
	private void applySpell() {
		Ball ball = this.board.getCell(this.targetCol, this.targetRow);
		if (this.shamanSpell == 0)
			ball.setCursed(true);
		if (this.shamanSpell == 1)
			ball.setType(10);
		if (this.shamanSpell == 2)
			ball.setType(7);
		this.targetBall = null;
		this.board.countTypes();
		this.board.dirty = true;
		MusicPlayer.play(5, 1, false);
	}
	
	/**
	 * After a row shift the targeted ball sits one row lower, so the projectile is redirected
	 * there.
	 */
	private void advanceTarget() {
		if (this.targetBall != null) {
			this.targetRow++;
			Ball ball = this.board.getCell(this.targetCol, this.targetRow);
			this.targetBall.launchTo(ball.posX, ball.posY, 100);
		}
	}
	
	/**
	 * If the targeted cell becomes empty before the spell arrives, the spell is lost, the opponent
	 * plays its angry animation and the player earns 100, doubled for each earlier kill: 100, 200,
	 * 400 and so on. With no spell in flight, a cast is tried once nextCastTime passes, and the
	 * next try is set castDelay + Engine.random(10000) - 5000 ahead, even when no target was
	 * found; a roll of 2000 with castDelay 12000 gives 9000 ms.
	 */
	private void updateShamanAI() {
		if (this.targetBall != null) {
			if (this.board.getCell(this.targetCol, this.targetRow).kind
					== 0) {
				this.board.castSprite.playByName("angry");
				this.board.castEndTime
						= Engine.now() + 1000;
				this.shamanKills++;
				int bonus = 100;
				for (int i = 1; i < this.shamanKills; i++)
					bonus *= 2;
				this.score += bonus;
				this.showMessage((new StringBuffer().append(Engine.getText(28)).append("\n")
						.append(bonus).toString()),
						1000);
				this.targetBall = null;
			}
		} else if (this.nextCastTime < Engine.now()) {
			if (this.castSpell()) {
				this.board.castSprite.playByName("cast");
				MusicPlayer.play(8, 1, false);
			}
			int jitter = Engine.random(10000) - 5000;
			int delay = this.castDelay + jitter;
			this.nextCastTime = Engine.now() + delay;
		}
	}
	
	/**
	 * Mode 1 draws the opponent and any spell projectile with its animation; mode 0 draws the
	 * drummer once earned; helper notes are drawn in any mode while they exist.
	 */
	private void paintShaman(Graphics graphics) {
		if (this.mode == 1) {
			this.board.castSprite.setPosition(this.shamanX, this.shamanY);
			this.board.castSprite.render(graphics);
			if (this.targetBall != null) {
				this.targetBall.draw(graphics);
				this.board.spellSprite.setPosition(this.targetBall.posX,
						this.targetBall.posY);
				this.board.spellSprite.render(graphics);
			}
		}
		if (this.mode == 0 && this.hasShaman) {
			this.board.drummerSprite.setPosition(this.shamanX, this.shamanY);
			this.board.drummerSprite.render(graphics);
		}
		if (this.extraBalls != null) {
			for (int i = 0; i < this.extraBalls.length; i++) {
				this.board.noteSprite.setPosition(this.extraBalls[i].posX,
						this.extraBalls[i].posY);
				this.board.noteSprite.render(graphics);
			}
		}
	}
	
	private void restartGame() {
		this.startLevel();
		Engine.setSoftKeys(6, this.helpSoftKey());
	}
	
	/**
	 * Returns 8 while the mode 0 helper is available and unused, otherwise -1.
	 */
	public final int helpSoftKey() {
		int softKey = -1;
		if (this.mode == 0 && this.hasShaman && !this.board.highlightAll)
			softKey = 8;
		return softKey;
	}
	
	/**
	 * At the furthest unlocked chapter the stage is marked cleared. When Engine.checkAllCleared
	 * reports all done, the next chapter unlocks (up to 10) with fresh flags and the player
	 * returns to the menu; after chapter 10, the first time only, the completion screen 29 is
	 * queued. Otherwise the stage advances, and after stage 10 it wraps to the menu and the next
	 * chapter if that is unlocked.
	 */
	private void advanceStory() {
		boolean nextStage = true;
		if (Engine.unlockedChapters == Engine.chapter) {
			Engine.stagesCleared[Engine.stage - 1] = true;
			if (Engine.checkAllCleared(true)) {
				if (Engine.unlockedChapters < 10) {
					Engine.unlockedChapters++;
					for (int i = 0; i < Engine.stagesCleared.length; i++)
						Engine.stagesCleared[i] = false;
				}
				Engine.progressChanged = true;
				if (Engine.chapter < 10) {
					Engine.chapter++;
					this.exitToMenu();
				} else if (Engine.gameCompleted)
					this.exitToMenu();
				else {
					Engine.gameCompleted = true;
					Engine.pendingScreen = 29;
					Engine.startFade(4);
					Engine.setLoading(true);
					Engine.save();
				}
				nextStage = false;
			}
		}
		if (nextStage) {
			Engine.stage++;
			if (Engine.stage > 10) {
				Engine.stage = 1;
				if (Engine.chapter < Engine.unlockedChapters)
					Engine.chapter++;
				Engine.progressChanged = true;
				this.exitToMenu();
				nextStage = false;
			}
			if (nextStage) {
				Engine.save();
				this.startLevel();
			}
		}
	}
	
	/**
	 * Mode 1 copies its results into Engine for the results screen; each mode then queues its own
	 * screen, fades out and saves.
	 */
	private void exitToMenu() {
		if (this.mode == 1) {
			Engine.resultWon = this.phase == 2;
			Engine.resultMisses = this.missCount;
			Engine.resultHits = this.hitCount;
			Engine.resultKills = this.shamanKills;
			Engine.resultTime = Engine.now() - this.startTime;
			Engine.resultScore = this.score;
			Engine.pendingScreen = 19;
		}
		if (this.mode == 0)
			Engine.pendingScreen = 18;
		if (this.mode == 2)
			Engine.pendingScreen = 22;
		Engine.startFade(4);
		Engine.setLoading(true);
		Engine.save();
		MusicPlayer.play(0, 1, true);
	}
	
	/**
	 * Loads the level over five calls, one step per call, and returns true after the last. The
	 * order matters: layoutScreen needs the Board and the column and base images, and startLevel
	 * needs the layout. Later calls only increment renderStep.
	 */
	public final boolean loadStep() {
		boolean done = false;
		switch (this.renderStep) {
			case 0:
				Engine.setProgress(0);
				break;
			case 1:
				Engine.setProgress(33);
				this.createBoard();
				break;
			case 2:
				Engine.setProgress(66);
				this.loadImages();
				this.loadPointer();
				loadHudFont();
				break;
			case 3:
				Engine.setProgress(99);
				this.layoutScreen();
				break;
			case 4:
				Engine.setProgress(100);
				this.startLevel();
				done = true;
				break;
			default:
				break;
		}
		this.renderStep++;
		return done;
	}
	
	/**
	 * Builds the five-ball queue at the same slot positions loadNextBalls uses. Called from
	 * startLevel after the map is loaded, so in mode 0 it takes the first five types of
	 * shotHistory.
	 */
	private void createBalls() {
		this.balls = new Ball[5];
		int x = this.launcherX;
		int y = this.launcherY;
		for (int i = 0; i < this.balls.length; i++) {
			Ball ball = new Ball(this.board);
			ball.setType(this.nextBallType());
			ball.setPosition(x, y);
			this.balls[i] = ball;
			x += this.board.cellWidth;
			int nextY = (i == 0
					? ((this.launcherBottom - this.columnHeight)
					- (this.board.cellHeight >> 1))
					: y - this.board.cellHeight / 3);
			y = nextY;
		}
	}
	
	private void updateBalls() {
		for (int i = 0; i < this.balls.length; i++)
			this.balls[i].update();
	}
	
	/**
	 * In mode 0, shifts shotHistory left and returns its old head: [3, 5, 0, ...] yields 3 and
	 * becomes [5, 0, ...]. Other modes give type 24 once when powerupReady is set, otherwise
	 * pickBallType with table 2 after reloading in mode 2 and table 1 in all other cases.
	 */
	private int nextBallType() {
		int type;
		if (this.mode == 0) {
			type = this.shotHistory[0];
			for (int i = 1; i < this.shotHistory.length;
					i++)
				this.shotHistory[i - 1]
						= this.shotHistory[i];
			this.shotHistory[this.shotHistory.length - 1] = 0;
		} else if (this.powerupReady) {
			this.powerupReady = false;
			type = 24;
		} else
			type = this.pickBallType(this.mode == 2
					&& this.reloaded ? 2 : 1);
		return type;
	}
	
	/**
	 * columnHeight and columnWidth come from these images, so this must run before layoutScreen;
	 * the right-hand adventure column is loaded only in mode 2.
	 */
	private void loadImages() {
		this.horizontalColumnImage
				= (Engine.loadImage("horizontalcolumn.png"));
		this.columnHeight = (this.horizontalColumnImage.getHeight());
		this.verticalColumnImage
				= (Engine.loadImage("verticalcolumn.png"));
		this.columnWidth = (this.verticalColumnImage.getWidth());
		if (this.mode == 2)
			this.verticalColumnAdventureImage
					= (Engine.loadImage("verticalcolumn_adventure.png")
			);
		this.ballReloadImage
				= (Engine.loadImage("ballreload.png"));
		this.launcherBaseImage
				= (Engine.loadImage("launcherbase.png"));
		this.limitBarImage = (Engine.loadImage("limitbar.png"));
	}
	
	/**
	 * Builds the aim pointer from three images and a frame file. aimCount and angleStep are
	 * derived from its frame count, and frame offsets are shifted by half the sheet's width and
	 * height.
	 */
	private void loadPointer() {
		this.pointerSprites = (new SpriteSheet());
		Image image = Engine.loadImage("pointer0.png");
		this.pointerSprites.setImage((0), image);
		image = (Engine.loadImage("pointer1.png"));
		this.pointerSprites.setImage(1, image);
		image = (Engine.loadImage("pointer2.png"));
		this.pointerSprites.setImage(2, image);
		this.pointerSprites
				.load(Engine.openStream("pointer.dat"));
		this.aimCount = (this.pointerSprites.getFrameCount());
		this.angleStep = (43520 / (this.aimCount - 1));
		int offsetX = this.pointerSprites.getSheetWidth()
				>> 1;
		int offsetY = this.pointerSprites.getSheetHeight() >> 1;
		this.pointerSprites.shiftOffsets(offsetX, offsetY);
	}
	
	private static void loadHudFont() {
		Engine.hudFont = new SpriteSheet();
		Image image = (Engine.loadImage("hudfont.png"));
		Engine.hudFont.setImage((0), image);
		Engine.hudFont.load(Engine.openStream("hudfont.dat"));
		Engine.hudFont.setClip((false));
	}
	
	/**
	 * In mode 1 the opponent sprite is loaded first, because layoutScreen reads its size.
	 * grabbedBall is created on the new Board.
	 */
	private void createBoard() {
		if (this.mode == 1) {
			this.endlessSprite = new SpriteSheet();
			this.endlessSprite.loadSimple("shaman_ani.dat", "shaman0.png",
					"shaman.dat");
			this.endlessSprite.shiftOffsets((this.endlessSprite.originX((0),
					0, false)),
					(this.endlessSprite.originY(0, 0)));
		}
		this.board = new Board(this);
		this.board.initBoard(Engine.ballSheet);
		this.grabbedBall = new Ball(this.board);
	}
	
	/**
	 * Centres the launcher frame on screen. Its height is board + two column heights + base height
	 * less a sixteenth of it; its width is board + two column widths. On a 240 by 320 screen with
	 * a 160 by 200 board, 10 pixel column width, 12 pixel column height and a 48 pixel base, the
	 * height is 269, the top 25, the left 30 and the board origin (40, 37).
	 */
	private void layoutScreen() {
		this.launcherHeight = (this.board.height
				+ this.columnHeight * 2
				+ this.launcherBaseImage.getHeight()
				- (this.launcherBaseImage.getHeight() >> 4));
		this.launcherWidth = (this.board.width
				+ this.columnWidth * 2);
		this.launcherTop = (Engine.screenHeight - this.launcherHeight
				>> 1);
		this.launcherBottom = (this.launcherTop + this.launcherHeight);
		this.launcherLeft = (Engine.screenWidth - this.launcherWidth >> 1);
		this.launcherRight = (this.launcherLeft + this.columnWidth * 2
				+ this.board.width);
		int originX = this.launcherLeft + this.columnWidth;
		int originY = this.launcherTop + this.columnHeight;
		this.board.setOrigin(originX, originY);
		this.launcherX = (this.board.left + (this.board.width >> 1));
		// The launcher point sits above the base line by the base height less one ball height.
		this.launcherY = (this.launcherBottom - this.columnHeight
				- this.launcherBaseImage.getHeight()
				+ Engine.ballSheet.getClipHeight(0));
		this.spawnX = (this.board.left);
		this.spawnY = (this.launcherBottom);
		// Mode 1 places the opponent at the board's left on the base line, no lower than
		// playfieldBottom allows, and spells start from its centre.
		if (this.mode == 1) {
			this.shamanX = (this.board.left);
			this.shamanY = ((this.launcherBottom - this.columnHeight)
					- (this.endlessSprite.getClipHeight((0))));
			int lowestY = ((Engine.playfieldBottom - this.endlessSprite
					.getClipHeight((0))));
			if (this.shamanY > lowestY)
				this.shamanY = lowestY;
			this.spawnX = (this.shamanX
					+ (this.endlessSprite.getClipWidth((0))
					>> 1));
			this.spawnY = (this.shamanY
					+ (this.endlessSprite.getClipHeight((0)) >> 1));
		}
		// Mode 0 does the same for the drummer, sized by the last bongo frame; helper notes start
		// from its centre.
		if (this.mode == 0) {
			int helperHeight = (this.board.bongoSheet.getClipHeight
					(this.board.bongoSheet.getFrameCount() - 1));
			this.shamanX = ((this.board.left));
			this.shamanY = ((this.launcherBottom - this.columnHeight)
					- helperHeight);
			int lowestY = Engine.playfieldBottom - helperHeight;
			if (this.shamanY > lowestY)
				this.shamanY = lowestY;
			this.spawnX
					= this.shamanX
					+ (this.board.bongoSheet.getClipWidth(0)
					>> 1);
			this.spawnY
					= this.shamanY + (helperHeight >> 1);
		}
	}
	
	public static boolean releaseHudFont() {
		Engine.hudFont = null;
		return true;
	}
	
	/**
	 * Resets the level for a new start or a retry.
	 */
	public final void startLevel() {
		MusicPlayer.stop();
		this.messageEndTime = -1;
		Engine.resetInput();
		this.ammo = 0;
		this.displayedAmmo = 0;
		this.reloaded = false;
		this.showHint = false;
		// The hint timer starts now, for levels that turn showHint on below.
		this.hintEndTime
				= System.currentTimeMillis() + 3000L;
		this.startTime = Engine.now();
		this.updateColorCount();
		// Mode 0 loads "s<chapter>p<stage>.map" into the board and shotHistory, keeps the guide on
		// permanently, and brings the drummer after two deaths.
		if (this.mode == 0) {
			String string = mapName(Engine.chapter, Engine.stage);
			this.board.loadLevel(string, this.shotHistory);
			this.addTime(-1);
			this.showTime = false;
			this.showMessage((new StringBuffer().append(Engine.getText(25)).append(" ")
					.append(Engine.chapter).append(".")
					.append(Engine.stage)
					.toString()
			), 3000);
			this.messageVisible = true;
			if (Engine.chapter == 1 && Engine.stage == 1
					|| Engine.chapter == 1 && Engine.stage == 9)
				this.showHint = true;
			this.hasShaman = this.deaths >= 2;
		} else if (this.mode == 2) {
			// Modes 1 and 2 start with five generated rows and the guide hidden.
			this.board.addRows(5);
			this.resetTimer();
			this.showTime = false;
			this.showMessage((new StringBuffer().append(Engine.getText(23)).append(" ").append
					(Engine.templeIndex + 1)
					.append(".").append
							(Engine.adventureStage + 1)
					.toString()
			), 3000);
			this.messageVisible = true;
			if (Engine.templeIndex == 0 && Engine.adventureStage == 0)
				this.showHint = true;
		} else {
			this.board.addRows(5);
			this.resetTimer();
			this.showTime = true;
			this.showMessage(Engine.getText(33 + Engine.shamanLevel),
					3000);
			this.messageVisible = true;
			if (Engine.shamanLevel == 0)
				this.showHint = true;
		}
		Engine.resetEffects();
		// The starting rows go through resolveChains once before play begins.
		this.board.resolveChains(false);
		this.targetBall = null;
		this.extraBalls = null;
		this.nextRowTime
				= Engine.now() + this.levelTime;
		this.phase = 0;
		// Only the first background is used, and it is loaded once per Board.
		String string = backgroundNames[0];
		if (this.board.background == null)
			this.board.background = Engine.loadImage(string);
		// The aim resets to straight up before the queue is built; computeTarget comes after
		// createBalls because traceShot takes balls[0].
		this.aimAngle = 0;
		this.setAimIndex(this.aimAngle);
		this.updateAimAngle();
		this.createBalls();
		this.computeTarget();
		this.board.reset();
		this.grabbedBall.setType(0);
		this.gameOver = false;
		this.piecesMoving = false;
		this.effectsPlaying = false;
		this.shooting = false;
		this.ballsFalling = false;
		this.powerupReady = false;
		this.missCount = 0;
		this.hitCount = 0;
		this.coinsEarned = 0;
		this.reloading = false;
		this.warned = false;
		this.score = 0;
		this.castDelay = 0;
		// Modes 0 and 2 carry the stored score over; mode 1 takes its spell delay from
		// shamanLevel.
		if (this.mode == 0)
			this.score = Engine.storyScore;
		else if (this.mode == 2)
			this.score = Engine.adventureScore;
		else if (this.mode == 1)
			this.castDelay = this.shamanCastDelays[Engine.shamanLevel];
		this.shamanKills = 0;
		// The first spell comes no sooner than 10000 ms after the start.
		this.nextCastTime = Engine.now() + 10000;
		this.shotCount = 0;
		this.timeWarned = false;
		this.comboHits = 0;
		this.comboCount = 0;
		this.bonusCount = 0;
		this.comboEndTime = 0;
		this.bonusEndTime = 0;
		this.finishing = false;
		this.bonusTier = 0;
		this.bonusMultiplier = 0;
		this.bonusStreak = 0;
		this.barAnimating = false;
		MusicPlayer.stop();
	}
	
	/**
	 * Handles special key codes before passing every code on to Board.handleKey. 946 ends play:
	 * phase 2 in mode 0, full ammo and a board drop in mode 2, and in mode 1 Engine.clockTarget is
	 * set to the 180000 ms mark, or phase 1 becomes 2. The other codes lose a life, toggle paused,
	 * toggle the row timer, clear the board, shift rows, fill the ammo, or cycle the front ball
	 * through types 1 to 25.
	 */
	public final void onKey(int code) {
		if (code == 946) {
			if (this.mode != 0) {
				if (this.mode == 2) {
					this.reloaded = true;
					this.board.dropAll();
				} else if (this.mode == 1) {
					if (this.phase == 0)
						Engine.clockTarget
								= this.startTime + 180000;
					else if (this.phase == 1)
						this.phase = 2;
				}
			} else
				this.phase = 2;
		}
		if (code == 6673)
			this.loseLife();
		if (code == 246)
			this.paused
					= !this.paused;
		if (code == 8463)
			this.setLevelTime(this.levelTime != 0);
		if (code == 3278)
			this.board.cheatClearBoard();
		if (code == 4321)
			this.board.shiftRows(false);
		if (code == 7822) {
			this.ammo = 65;
			this.reloaded = true;
		}
		if (code == 7678) {
			int type = this.balls[0].kind;
			if (++type > 25)
				type = 1;
			this.balls[0].setType(type);
		}
		this.board.handleKey(code);
	}
	
	/**
	 * untimed gives 0; otherwise mode 1 uses its interval for shamanLevel and every other mode its
	 * interval for templeIndex.
	 */
	private void setLevelTime(boolean untimed) {
		this.levelTime = untimed ? 0 : (this.mode == 1
				? this.shamanRowIntervals[Engine.shamanLevel]
				: this.adventureRowIntervals[Engine.templeIndex]);
	}
	
	/**
	 * Chapter 2 stage 7 gives "s2p7.map".
	 */
	private static String mapName(int chapter, int stage) {
		return ((new StringBuffer().append("s").append(chapter).append
				("p").append(stage).
				append(".map")
				.toString()
		));
	}
	
	/**
	 * Entries are read five per row: an entry of 37 gives tile 37 & 15 = 5, so "t5.map", and
	 * templeMapTheme gives 37 >> 4 = 2.
	 */
	public static String templeMapName(int row, int col) {
		int tile = mapTable[row * 5 + col] & 15;
		return ((new StringBuffer().append("t").append
				(tile).append(".map")
				.toString()
		));
	}
	
	public static int templeMapTheme(int row, int col) {
		return mapTable[row * 5 + col] >> 4 & 15;
	}
	
	/**
	 * Looks up type in the first column of tileTable and returns the variant (0 to 2) from its
	 * group, with -1 replaced by a random tile. Types 0, 24 and 25 are returned unchanged; other
	 * unknown types give -1.
	 */
	public static int randomTile(int type, int variant) {
		if (type != 0 && type != 25 && type != 24) {
			for (int i = 0; i < tileTable.length;
					i += 4) {
				if (tileTable[i] == type) {
					int result = tileTable[i + 1 + variant];
					if (result == -1)
						result = Engine.random(3) + 1;
					return result;
				}
			}
			return -1;
		}
		return type;
	}
	
	/**
	 * Adds colours as time passes: colorCount = baseTier + elapsed * (256 + level * 64) /
	 * 15360000, capped at 6. At level 0 one more colour comes every 60000 ms; at level 4 the
	 * factor is 512, so every 30000 ms.
	 */
	private void updateColorCount() {
		int elapsed = Engine.now() - this.startTime;
		int level = Engine.shamanLevel;
		int baseTier = 3;
		if (this.mode == 2) {
			level = Engine.templeIndex;
			baseTier = paceLevels[level];
		}
		this.colorCount = Engine.min(baseTier
				+ elapsed * (256 + level * 256 / 4) / 15360000, 6);
	}
	
	/**
	 * Table 2 picks a random colour still on the board, or 0 when no colour balls remain. Other
	 * tables roll against the packed chances for the current level index.
	 */
	public final int pickBallType(int table) {
		int type = 0;
		if (table == 2) {
			if (this.board.colorBallCount == 0)
				return 0;
			// Rolls Engine.random(6) + 1 until typeCounts shows that colour on the board.
			for (boolean found = false; !found;
					found = this.board.typeCounts[type - 1] > 0)
				type = Engine.random(6) + 1;
			return type;
		}
		short[][] weights;
		int level;
		if (table == 1) {
			if (this.mode == 1) {
				weights = dropTableShaman;
				level = Engine.shamanLevel;
			} else {
				weights = dropTableAdventure;
				level = Engine.templeIndex;
			}
		} else if (this.mode == 1) {
			weights = ballTableShaman;
			level = Engine.shamanLevel;
		} else {
			weights = ballTableAdventure;
			level = Engine.templeIndex;
		}
		// each entry holds a chance in its high byte and a ball type in its low byte
		short[] entries = weights[level];
		int length = entries.length;
		int chance = 0;
		// Chances add up as the entries are scanned: with chances 10 and 20, a roll of 0 to 10
		// takes the first type, 11 to 30 the second, and higher rolls fall through.
		int roll = Engine.random(1000);
		for (int i = 0; i < length; i++) {
			chance += entries[i] >> 8;
			if (roll <= chance) {
				type = entries[i] & 255;
				break;
			}
		}
		// With no entry chosen, or an entry of type 0, a random colour from 1 to colorCount is
		// used.
		if (type == 0)
			type = Engine.random(this.colorCount) + 1;
		// In mode 1, rolls of 90 and up on table 0 give an empty ball.
		if (this.mode == 1 && table == 0 && Engine.random(100) >= 90)
			type = 0;
		return type;
	}
	
	/**
	 * Adds a combo hit, except for kind 17 and after a loss. Points start at 10 and grow with the
	 * bonuses: tier 4, multiplier 2 and streak 2 give 10 + 20 + 20 + 10 = 60. The label, however,
	 * adds only 10 per hit.
	 */
	protected final void onBallHit(Ball ball) {
		if (!this.finishing && ball.kind != 17) {
			this.comboHits++;
			this.comboCount++;
			this.lastComboX += ball.posX;
			this.lastComboY += ball.posY;
			this.comboEndTime = Engine.now() + 1000;
			this.comboPoints += 10;
			int points = 10;
			if (this.bonusTier > 2)
				points = 10 + 10 * (this.bonusTier - 2);
			if (this.bonusMultiplier > 0)
				points += 10 * this.bonusMultiplier;
			if (this.bonusStreak > 1)
				points += (10 * (this.bonusStreak - 1));
			this.score += points;
		}
	}
	
	/**
	 * Each miss adds 20 points to the score and to the label at the average miss position, except
	 * after a loss.
	 */
	protected final void onBallMiss(Ball ball) {
		if (!this.finishing) {
			this.bonusCount++;
			this.bonusX += ball.posX;
			this.bonusY += ball.posY;
			this.bonusEndTime = Engine.now() + 1000;
			this.bonusPoints += 20;
			this.score += 20;
		}
	}
	
	/**
	 * Adds to both this level's coin count and Engine's total.
	 */
	public final void addCoins(int amount) {
		this.coinsEarned += amount;
		Engine.coins += amount;
	}
	
	private void paintMessage(Graphics graphics) {
		if (Engine.now() < this.messageEndTime)
			this.paintMessageBox(graphics);
	}
	
	/**
	 * Measures the wrapped text with a null Graphics first, then draws a box 110 percent of the
	 * board width, three quarters of the way down the free space: a 40 pixel box on a 200 pixel
	 * board sits 120 pixels below its top.
	 */
	private void paintMessageBox(Graphics graphics) {
		if (this.message == null)
			return;
		int textWidth = this.board.width;
		int textX = (Engine.screenWidth - textWidth >> 1);
		int textHeight = Engine.drawWrapped(null, this.message, textX, 0, 3,
				Engine.screenWidth, true, 0, 0);
		int boxWidth = textWidth * 110 / 100;
		int boxHeight = textHeight + Engine.fontHeight;
		int boxX = this.board.left + (this.board.width - boxWidth >> 1);
		int boxY
				= (this.board.originY
				+ (this.board.height - boxHeight) * 3 / 4);
		int textY = boxY + (boxHeight - textHeight >> 1);
		graphics.setColor(0);
		graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
		graphics.setColor(16711680);
		graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
		Engine.drawWrapped(graphics, this.message, textX, textY, 3,
				Engine.screenWidth, true, 0, 0);
	}
	
	/**
	 * Besides showing the text, the duration holds back tick from ending the level until it
	 * passes.
	 */
	private void showMessage(String string, int duration) {
		this.messageEndTime = Engine.now() + duration;
		this.message = string;
	}
	
	/**
	 * Spawns four shrapnel particles in the set named after ball types 1 to 6; any other type
	 * shows nothing.
	 */
	static void playShrapnel(int type, int x, int y) {
		switch (type) {
			case 1:
				ParticlePool.spawn("shrapnel1_1", x, y,
						200, 300);
				ParticlePool.spawn("shrapnel1_2", x, y, 200, 300);
				ParticlePool.spawn("shrapnel1_3", x, y,
						200, 300);
				ParticlePool.spawn("shrapnel1_4", x, y, 200, 300);
				break;
			case 2:
				ParticlePool.spawn("shrapnel2_1", x, y,
						200, 300);
				ParticlePool.spawn("shrapnel2_2", x, y, 200, 300);
				ParticlePool.spawn("shrapnel2_3", x, y,
						200, 300);
				ParticlePool.spawn("shrapnel2_4", x, y, 200, 300);
				break;
			case 3:
				ParticlePool.spawn("shrapnel3_1", x, y,
						200, 300);
				ParticlePool.spawn("shrapnel3_2", x, y, 200, 300);
				ParticlePool.spawn("shrapnel3_3", x, y,
						200, 300);
				ParticlePool.spawn("shrapnel3_4", x, y, 200, 300);
				break;
			case 4:
				ParticlePool.spawn("shrapnel4_1", x, y,
						200, 300);
				ParticlePool.spawn("shrapnel4_2", x, y, 200, 300);
				ParticlePool.spawn("shrapnel4_3", x, y,
						200, 300);
				ParticlePool.spawn("shrapnel4_4", x, y, 200, 300);
				break;
			case 5:
				ParticlePool.spawn("shrapnel5_1", x, y,
						200, 300);
				ParticlePool.spawn("shrapnel5_2", x, y, 200, 300);
				ParticlePool.spawn("shrapnel5_3", x, y,
						200, 300);
				ParticlePool.spawn("shrapnel5_4", x, y, 200, 300);
				break;
			case 6:
				ParticlePool.spawn("shrapnel6_1", x, y,
						200, 300);
				ParticlePool.spawn("shrapnel6_2", x, y, 200, 300);
				ParticlePool.spawn("shrapnel6_3", x, y,
						200, 300);
				ParticlePool.spawn("shrapnel6_4", x, y, 200, 300);
				break;
			default:
				break;
		}
	}
}
