/*
 * Ball holds one cell's or one flying ball's kind, curse and mark flags, and its pixel position.
 * It also runs that ball's timed moves and per-kind hit effects. A move begins in moveTo, launchTo
 * or startMove, which record start, end and a time window and set PHASE_STARTED. update(), called
 * once per frame, then drives stepMovement, which interpolates the position in 1/256 steps of
 * elapsed time and keeps a short history of screen positions for drawTrail. Rendering is split
 * over draw, drawTrail and drawOverlay, which all read the shared Board's offsets and sprites.
 * trigger dispatches effects by mode and kind, calling back into Board and its game.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 棋盘上的单个球体：类型、位置、移动动画与特殊效果
public final class Ball {
    // 邻居方向偏移表：(列偏移, 行偏移) 对；行奇偶匹配时从第三对开始取
    static int[] DIRECTION_OFFSETS = {
        -1, -1, -1,  1,  0, -1,
        -1,  0,  1,  0,  0,  1,  1, -1,  1,  1,
    };

    // 状态常量
    static final int PHASE_ANIMATING = 2;   // 动画进行中
    /**
     * update moves SETTLED on to 1 at the next frame, so SETTLED is visible for exactly one update
     * after arrival.
     */
    static final int PHASE_SETTLED = 3;     // 已到达目标
    static final int PHASE_STARTED = 4;     // 刚开始移动

    // 核心属性
    public int chain;
    /**
     * kind also indexes board.ballAnimations as kind-1, so every non-zero kind needs an entry
     * there.
     */
    protected int kind = 0;                 // 0 表示空
    private Board board;
    protected boolean cursed;               // 是否被诅咒
    /**
     * -100 marks "not on a grid cell". setPosition and startMove write it, and placeAt restores
     * real coordinates afterwards.
     */
    protected int col = -100;               // 所在列
    protected int row = -100;               // 所在行

    // 位置
    protected int posX;
    protected int posY;

    // 前几帧的屏幕位置，用于拖尾
    private int screenX1;
    private int screenY1;
    private int screenX2;
    private int screenY2;
    private int trailX;
    private int trailY;

    // 移动动画参数
    int startTime;
    int endTime;
    protected int state;
    int startX;
    int startY;
    boolean hasMidpoint = false;
    boolean inFirstHalf = false;
    int midX;
    int midY;
    int endX;
    int endY;
    /**
     * Number of times stepMovement squares the progress. Each squaring makes the start slower and
     * the finish faster.
     */
    int easing = 0;

    // 标记与动画
    protected boolean marked = false;
    /**
     * Shared from board.ballAnimations, not created here. sprites is only filled when the kind is
     * set to 25.
     */
    private AnimationPlayer sprite = null;
    private AnimationPlayer[] sprites = null;
    /**
     * Counts hits a cursed ball has absorbed in mode 4. It is cleared by setCursed and reset.
     */
    private int holdCount;  // 被诅咒时被击中的次数
    /**
     * Sentinel for trail history that has not been filled yet. drawTrail checks for it before
     * drawing.
     */
    private static int UNSET_POSITION = -100000;

    // 构造方法
    public Ball(Board board) {
        this.board = board;
    }

    // 设置诅咒状态
    public final void setCursed(boolean cursed) {
        holdCount = 0;
        this.cursed = cursed;
    }

    // 设置球体类型（颜色），并绑定对应的动画特效
    public final void setType(int kind) {
        this.kind = kind;
        this.sprite = null;
        if (this.kind != 0) {
            // Rebinds the sprite on every kind change, and clears it to null for kind 0. draw
            // relies on that null to skip empty cells.
            this.sprite = this.board.ballAnimations[this.kind - 1];
        }
        if (kind == 25) {
            // Kind 25 also takes ballAnimations[25..30] as its six edge sprites. drawEdgeSprite
            // reads them by index.
            this.sprites = new AnimationPlayer[6];
            for (int i = 0; i < 6; i++) {
                this.sprites[i] = this.board.ballAnimations[25 + i];
            }
        }
    }

    // 重置球体
    public final void reset() {
        holdCount = 0;
        setType(0);
        this.cursed = false;
        this.marked = false;
    }

    // 设置球体位置
    public final void setPosition(int x, int y) {
        this.col = -100;
        this.row = -100;
        this.posX = x;
        this.posY = y;
    }

    // 设置缓动次数（每次对进度做一次平方）
    public final void setEasing(int easing) {
        if (easing < 0) {
            easing = 0;
        }
        this.easing = easing;
    }

    // 设置移动中点（支持曲线飞行弧线）
    public final void setMidpoint(int x, int y) {
        this.hasMidpoint = true;
        this.midX = x;
        this.midY = y;
    }

    // 移动到指定的列和行（支持动画移动）
    public final void moveTo(int col, int row, int time) {
        this.col = col;
        this.row = row;
        startMove(this.board.cellX(col, row), this.board.cellY(row), time);
    }

    // 按给定速度移动到指定位置，耗时由距离决定
    public final void launchTo(int x, int y, int speed) {
        int[] direction = new int[2];
        direction[0] = this.posX - x;
        direction[1] = this.posY - y;
        // direction runs from the target to the current position, and normalize returns its
        // length. For example, dist 100 at speed 250 gives 5000*100/250 = 2000 time units. A zero
        // distance starts no move and leaves the state unchanged.
        int dist = Engine.normalize(direction);
        if (dist != 0) {
            int time = 5000 * dist / speed;
            startMove(x, y, time);
        }
    }

    // 开始移动到指定位置（支持动画移动）
    public final void startMove(int x, int y, int time) {
        // Starting from the current posX/posY lets a move begun mid-flight continue from where the
        // ball is drawn.
        this.startX = this.posX;
        this.startY = this.posY;
        this.endX = x;
        this.endY = y;
        this.startTime = Engine.now();
        this.endTime = this.startTime + time;
        this.state = PHASE_STARTED;
        // Clears the position history so the trail of an earlier move is not drawn. A new trail
        // appears only after three frames of this move.
        this.trailX = this.screenX1 = this.screenY1 = this.screenX2 = this.screenY2 = this.trailY = UNSET_POSITION;
        this.col = -100;
        this.row = -100;
    }

    // 设置指定的网格位置
    public final void placeAt(int col, int row) {
        // setPosition clears col/row, so the grid coordinates must be assigned after it.
        setPosition(this.board.cellX(col, row), this.board.cellY(row));
        this.col = col;
        this.row = row;
    }

    // 渲染球体
    public final void draw(Graphics g) {
        if (this.sprite == null) {
            return;
        }
        // Kind 24 is not drawn here. drawOverlay draws it instead, so it lands in the overlay
        // pass.
        if (this.kind == 24) {
            return;
        }
        int drawX = this.board.snapX(this.posX) + this.board.offsetX;
        int drawY = this.posY + this.board.offsetY;
        this.sprite.setPosition(drawX, drawY);
        this.sprite.render(g);
        // A kind 32 ball in the first or last column is drawn again one cell width beyond the
        // edge.
        if (this.kind == 32) {
            if (this.col == 0) {
                this.sprite.setPosition(drawX - this.board.cellWidth, drawY);
                this.sprite.render(g);
            } else if (this.col == this.board.cols - 1) {
                this.sprite.setPosition(drawX + this.board.cellWidth, drawY);
                this.sprite.render(g);
            }
        }
        if (this.kind == 25) {
            drawEdges(g, drawX, drawY);
        }
    }

    // 类型 25：按六个相邻格子的情况绘制边缘精灵
    private void drawEdges(Graphics g, int x, int y) {
        // On rows where isOddRow is true, the diagonal neighbours sit at col and col+1; otherwise
        // they sit at col-1 and col. An edge sprite is drawn for each of the six sides where
        // board.isCellType(...,0) is false.
        boolean offset = this.board.isOddRow(this.row);
        int leftX = offset ? this.col : this.col - 1;
        int rightX = offset ? this.col + 1 : this.col;
        int upRow = this.row - 1;
        int downRow = this.row + 1;
        if (!this.board.isCellType(leftX, upRow, 0)) {
            drawEdgeSprite(g, x, y, 26);
        }
        if (!this.board.isCellType(rightX, upRow, 0)) {
            drawEdgeSprite(g, x, y, 27);
        }
        if (!this.board.isCellType(leftX, downRow, 0)) {
            drawEdgeSprite(g, x, y, 30);
        }
        if (!this.board.isCellType(rightX, downRow, 0)) {
            drawEdgeSprite(g, x, y, 29);
        }
        if (!this.board.isCellType(this.col - 1, this.row, 0)) {
            drawEdgeSprite(g, x, y, 31);
        }
        if (!this.board.isCellType(this.col + 1, this.row, 0)) {
            drawEdgeSprite(g, x, y, 28);
        }
    }

    private void drawEdgeSprite(Graphics g, int x, int y, int spriteIndex) {
        // spriteIndex 26..31 maps to sprites[0..5], which setType filled from
        // ballAnimations[25..30].
        AnimationPlayer edge = this.sprites[spriteIndex - 25 - 1];
        edge.setPosition(x, y);
        edge.render(g);
    }

    // 渲染移动尾部效果
    public final void drawTrail(Graphics g) {
        // A trail needs a running animation and a full three-frame history.
        if (this.state != PHASE_ANIMATING || this.trailX == UNSET_POSITION) {
            return;
        }
        // On a flight with a midpoint, the trail is hidden until the second half.
        if (this.hasMidpoint && this.inFirstHalf) {
            return;
        }
        int currentX = this.board.snapX(this.posX) + this.board.offsetX;
        int currentY = this.posY + this.board.offsetY;
        int[] dir = new int[2];
        dir[0] = currentX - this.trailX;
        dir[1] = currentY - this.trailY;
        // Nothing is drawn when the ball has not moved, or when the board has no fiery frame (a
        // negative index).
        if ((dir[0] == 0 && dir[1] == 0) || this.board.fieryFrame1 < 0) {
            return;
        }
        Engine.normalize(dir);
        SpriteSheet fx = Engine.effectSheet;
        int spacing = fx.getClipWidth(this.board.fieryFrame1);
        dir[0] = dir[0] * spacing / 512;
        dir[1] = dir[1] * spacing / 512;
        // Draws three frames one, two and three spacing steps behind the ball along its direction
        // of travel. The farthest is drawn first, so the nearest ends up on top.
        fx.drawFrame(g, this.board.fieryFrame3, currentX - dir[0] * 3, currentY - dir[1] * 3, false);
        fx.drawFrame(g, this.board.fieryFrame2, currentX - dir[0] * 2, currentY - dir[1] * 2, false);
        fx.drawFrame(g, this.board.fieryFrame1, currentX - dir[0], currentY - dir[1], false);
    }

    // 渲染覆盖层
    public final void drawOverlay(Graphics g, boolean drawBorder) {
        int gridX = this.board.snapX(this.posX) + this.board.offsetX;
        int gridY = this.posY + this.board.offsetY;
        // Kind 24 gets its only drawing here, on top of the normal draw pass.
        if (this.kind == 24) {
            this.sprite.setPosition(gridX, gridY);
            this.sprite.render(g);
        }
        if (this.cursed) {
            this.board.fireSprite.setPosition(gridX, gridY);
            this.board.fireSprite.render(g);
        }
        if (drawBorder && this.marked) {
            this.board.selectSprite.setPosition(gridX, gridY);
            this.board.selectSprite.render(g);
        }
    }

    // 更新状态（每帧调用）
    public final void update() {
        // PHASE_STARTED deliberately falls through, so the first frame of a move already steps the
        // position.
        switch (this.state) {
            case PHASE_STARTED:
                this.state = PHASE_ANIMATING;
            case PHASE_ANIMATING:
                stepMovement();
                break;
            case PHASE_SETTLED:
                this.state = 1;
                break;
        }
    }

    // 判断是否能匹配
    public final boolean matches(Ball other) {
        // Only uncursed kinds 1..6 can match. other is compared by kind alone, without checking
        // whether it is movable or cursed.
        if (!isMovable()) {
            return false;
        } else if (cursed) {
            return false;
        } else {
            return this.kind == other.kind;
        }
    }

    // 移动步进
    private final void stepMovement() {
        // The previous position is kept for the kind 17 sweep below.
        int prevX = this.posX;
        int prevY = this.posY;
        this.trailX = this.screenX2;
        this.trailY = this.screenY2;
        this.screenX2 = this.screenX1;
        this.screenY2 = this.screenY1;
        this.screenX1 = this.board.snapX(this.posX);
        this.screenY1 = this.posY;
        // Progress runs in 1/256 units and can exceed 256 once now passes endTime. For example,
        // 500 elapsed of 2000 gives 64, and one easing pass turns that into 64*64/256 = 16.
        int progress = (Engine.now() - this.startTime) * 256 / (this.endTime - this.startTime);
        for (int i = 0; i < this.easing; i++) {
            progress = progress * progress / 256;
        }
        if (this.hasMidpoint) {
            // A midpoint flight covers start→mid while progress is at most 128, then mid→end, with
            // each half scaled by 2. In the second half, arc adds up to 64 pixels to Y. It peaks
            // at progress 188, is 5 at 129, and drops to 0 at 252 and beyond.
            this.inFirstHalf = progress <= 128;
            int arc;
            if (!this.inFirstHalf) {
                arc = 188 - progress;
                arc = 64 - Math.abs(arc);
                if (arc < 0) {
                    arc = 0;
                }
                this.posX = this.midX + (this.endX - this.midX) * (progress - 128) * 2 / 256;
                this.posY = this.midY + (this.endY - this.midY) * (progress - 128) * 2 / 256 + arc;
            } else {
                this.posX = this.startX + (this.midX - this.startX) * progress * 2 / 256;
                this.posY = this.startY + (this.midY - this.startY) * progress * 2 / 256;
            }
        } else {
            this.posX = this.startX + (this.endX - this.startX) * progress / 256;
            this.posY = this.startY + (this.endY - this.startY) * progress / 256;
        }
        // Snaps exactly onto the target so any overshoot of progress never shows.
        if (progress >= 256) {
            this.posX = this.endX;
            this.posY = this.endY;
            this.state = PHASE_SETTLED;
        }
        // The path is walked in 1/256 fixed point, stepping half a cell per pass. The loop only
        // runs while py is above the new posY, so only upward motion clears cells. Each non-empty
        // cell that is not kind 32 is reported to onBallHit, emptied, and marks the board dirty.
        if (this.kind == 17) {
            // 沿移动路径清除经过的格子
            int[] delta = new int[2];
            delta[0] = this.posX - prevX;
            delta[1] = this.posY - prevY;
            if (delta[0] != 0 || delta[1] != 0) {
                Engine.normalize(delta);
                delta[0] *= this.board.cellWidth / 2;
                delta[1] *= this.board.cellHeight / 2;
                int px = prevX * 256;
                int py = prevY * 256;
                while (py > this.posY * 256) {
                    int[] cellCoords = this.board.screenToCell(px / 256, py / 256);
                    Ball cell = this.board.getCell(cellCoords[0], cellCoords[1]);
                    if (cell != null && cell.kind != 0 && cell.kind != 32) {
                        this.board.game.onBallHit(cell);
                        cell.setType(0);
                        this.board.dirty = true;
                        Engine.spawnEffect(0, this.screenX1, this.screenY1);
                    }
                    px += delta[0];
                    py += delta[1];
                }
            }
        }
    }

    // 复制另一个球体的状态
    public final void copyFrom(Ball other) {
        // setType rebinds the sprites. The marked flag, holdCount and the move animation are not
        // copied.
        setType(other.kind);
        this.cursed = other.cursed;
        this.posX = other.posX;
        this.posY = other.posY;
        this.col = other.col;
        this.row = other.row;
    }

    // 从指定行开始向上逐行随机掉落若干球
    private void shakeLoose(int row) {
        // Works upward from row for up to three attempts, and stops at a row whose column-0 cell
        // is kind 32. An empty row still uses up one attempt.
        if (row < 0) {
            row = 0;
        }
        if (this.board.getCell(0, row).kind == 32) {
            row += 1;
        }
        int attempt = 0;
        while (attempt < 3) {
            Ball cell = this.board.getCell(0, row);
            if (cell != null && cell.kind == 32) {
                break;
            }
            if (row >= 0 && row < this.board.rows) {
                int totalCount = this.board.countRow(row);
                if (totalCount == 0) {
                    attempt += 1;
                    row -= 1;
                    continue;
                }
                // The chance of dropping falls by 20 per attempt. For example, attempt 0 with 8
                // balls gives 90 - 0 - 16/100 = 90, and a target of 8*90/100 = 7 drops.
                int fillChance = 90 - attempt * 20 - 2 * totalCount / 100;
                int targetCount = totalCount * fillChance / 100;
                if (targetCount == 0) {
                    targetCount = 1;
                }
                int addedCount = 0;
                for (int i = 0; i < this.board.cols; i++) {
                    if (Engine.random(100) < fillChance) {
                        Ball candidate = this.board.getCell(i, row);
                        if (candidate.kind != 0) {
                            this.board.dropPiece(candidate);
                            addedCount++;
                            if (addedCount >= targetCount) {
                                break;
                            }
                        }
                    }
                }
                // If the random pass dropped nothing, column indices from Engine.random(10) are
                // tried until a non-empty cell is found. That cell is dropped, which ends the loop
                // after one drop.
                while (addedCount < 1 && totalCount != 0) {
                    Ball candidate;
                    while (true) {
                        int colChoice = Engine.random(10);
                        candidate = this.board.getCell(colChoice, row);
                        if (candidate.kind != 0) {
                            break;
                        }
                    }
                    this.board.dropPiece(candidate);
                    addedCount++;
                    totalCount--;
                }
            }
            attempt++;
            row -= 1;
        }
    }

    // 执行行为
    public final boolean trigger(int sourceCol, int sourceRow, int mode) {
        // The return value reports whether the hit passes on. It becomes false when this ball
        // absorbs it in mode 4, or when a neighbour absorbs it in mode 3.
        boolean fallThrough = true;
        if (this.kind == 32) {
            return true;
        }
        // In mode 6, kinds 10 and 13 may copy themselves onto one movable neighbour of the source
        // cell.
        if (mode == 6) {
            if (this.kind != 10 && this.kind != 13) {
                return true;
            }
            int colorCount = 0;
            int total = this.board.cells.length;
            for (int i = 0; i < total; i++) {
                if (this.board.cells[i].kind == this.kind) {
                    colorCount++;
                }
            }
            int spawnCount = colorCount / 3;
            if (spawnCount < 1) {
                spawnCount = 1;
            }
            if (spawnCount > 3) {
                spawnCount = 3;
            }
            // spawnCount is colorCount/3, clamped to 1..3, and the chance is spawnCount out of
            // colorCount. For example, 9 matching cells give 3, so 256*3/9 = 85 out of 256.
            // Directions are tried starting just after a random one, for at most six tries.
            int needProb = 256 * spawnCount / colorCount;
            if (Engine.random(256) < needProb) {
                boolean spawned = false;
                int attempts = 6;
                int nextDir = Engine.random(6);
                int parityShift = 0;
                if (this.board.isOddRow(sourceRow)) {
                    parityShift = 2;
                }
                while (!spawned) {
                    if (attempts <= 0) {
                        break;
                    }
                    int d = (nextDir + 1) % 6;
                    int dc = DIRECTION_OFFSETS[(d + parityShift) * 2];
                    int dr = DIRECTION_OFFSETS[(d + parityShift) * 2 + 1];
                    Ball neighbor = this.board.getCell(sourceCol + dc, sourceRow + dr);
                    if (neighbor != null && neighbor.isMovable()) {
                        neighbor.setType(this.kind);
                        spawned = true;
                    }
                    attempts--;
                    nextDir = d;
                }
            }
            return true;
        }
        if (mode == 3) {
            int nx = sourceCol;
            int ny = sourceRow;
            if (isMovable()) {
                // The non-short-circuit & makes sure all six neighbours are triggered even after
                // one returns false. If any neighbour absorbed the hit, this ball is cleared.
                fallThrough = true
                        & this.board.triggerAt(nx, ny - 1, 4)
                        & this.board.triggerAt(nx - 1, ny, 4)
                        & this.board.triggerAt(nx + 1, ny, 4)
                        & this.board.triggerAt(nx, ny + 1, 4);
                if (this.board.isOddRow(ny)) {
                    fallThrough &= this.board.triggerAt(nx + 1, ny - 1, 4);
                    fallThrough &= this.board.triggerAt(nx + 1, ny + 1, 4);
                } else {
                    fallThrough &= this.board.triggerAt(nx - 1, ny - 1, 4);
                    fallThrough &= this.board.triggerAt(nx - 1, ny + 1, 4);
                }
                if (!fallThrough) {
                    reset();
                }
            }
            if (this.kind == 16) {
                reset();
                this.board.activateAt(nx, ny - 1);
                this.board.activateAt(nx - 1, ny);
                this.board.activateAt(nx + 1, ny);
                this.board.activateAt(nx, ny + 1);
                if (this.board.isOddRow(ny)) {
                    this.board.activateAt(nx + 1, ny - 1);
                    this.board.activateAt(nx + 1, ny + 1);
                } else {
                    this.board.activateAt(nx - 1, ny - 1);
                    this.board.activateAt(nx - 1, ny + 1);
                }
                MusicPlayer.play(9, 1, false);
                if (this.board.game.mode == 2 && this.board.game.reloaded && this.board.game.phase == 0) {
                    this.board.game.refillBalls();
                }
            }
            // Setting board.locked lets a movable neighbour hit in mode 4 turn into kind 13 when
            // lastPieceType is 13. That branch then clears the lock.
            if (this.kind == 13) {
                this.board.locked = true;
                this.board.triggerAt(nx, ny - 1, 4);
                this.board.triggerAt(nx - 1, ny, 4);
                this.board.triggerAt(nx + 1, ny, 4);
                this.board.triggerAt(nx, ny + 1, 4);
                if (this.board.isOddRow(ny)) {
                    this.board.triggerAt(nx + 1, ny - 1, 4);
                    this.board.triggerAt(nx + 1, ny + 1, 4);
                } else {
                    this.board.triggerAt(nx - 1, ny - 1, 4);
                    this.board.triggerAt(nx - 1, ny + 1, 4);
                }
                reset();
            }
            if (this.kind == 14) {
                Engine.spawnEffect(0, this.posX, this.posY);
                reset();
                this.board.addTimeBonus();
                MusicPlayer.play(4, 1, false);
            }
        }
        if (mode == 1) {
            if (this.kind == 10) {
                reset();
            }
            if (this.kind == 13) {
                Engine.spawnEffect(2, this.posX, this.posY);
                MusicPlayer.play(7, MusicPlayer.volume, false);
                this.board.game.addCoins(10);
                reset();
            }
            if (this.kind == 14) {
                Engine.spawnEffect(0, this.posX, this.posY);
                reset();
                this.board.addTimeBonus();
            }
        }
        // Kinds 18→19→20 and 21→22→23 step up one kind per hit. Kind 20 clears and awards 10
        // coins; kind 23 clears with sound 2.
        if (mode == 4) {
            int sound = 0;
            if (this.kind == 18 || this.kind == 19 || this.kind == 20) {
                if (this.kind == 20) {
                    reset();
                    Engine.spawnEffect(2, this.posX, this.posY);
                    MusicPlayer.play(7, 1, false);
                    this.board.game.addCoins(10);
                } else {
                    setType(this.kind + 1);
                    MusicPlayer.play(11, 1, false);
                }
                Engine.spawnEffect(3, this.posX, this.posY);
                fallThrough = false;
            }
            if (this.kind == 21 || this.kind == 22 || this.kind == 23) {
                if (this.kind == 23) {
                    reset();
                    sound = 2;
                } else {
                    setType(this.kind + 1);
                    sound = 11;
                }
                MusicPlayer.play(sound, 1, false);
                Engine.spawnEffect(3, this.posX, this.posY);
                fallThrough = false;
            }
            // A cursed ball becomes kind 7 and uncursed when it is hit by the board's
            // lastPieceType, or on the third hit (after holdCount has reached 2). Any earlier hit
            // only increments holdCount.
            if (this.cursed) {
                if (this.kind == this.board.lastPieceType || this.holdCount == 2) {
                    setType(7);
                    setCursed(false);
                } else {
                    this.holdCount++;
                }
                fallThrough = false;
            }
            if (this.board.locked && this.board.lastPieceType == 13 && isMovable()) {
                setType(13);
                fallThrough = false;
                this.board.locked = false;
            }
        } else {
            if (this.kind == 15) {
                reset();
                for (int i = 0; i < this.board.cols; i++) {
                    // Clears the source row by evaluating every column with mode 5. A kind 24
                    // reached this way does not spread, because of the mode != 5 check below.
                    this.board.evaluateCell(i, sourceRow, 5);
                }
                MusicPlayer.play(9, 1, false);
            }
            if (this.kind == 9) {
                reset();
                for (int i = 0; i < this.board.rows; i++) {
                    this.board.evaluateCell(sourceCol, i, 5);
                }
                MusicPlayer.play(9, 1, false);
            }
            if (this.kind == 24) {
                int nx = sourceCol;
                int ny = sourceRow;
                reset();
                // Kind 24 spreads mode 2 to its six neighbours, unless it was reached by a mode 5
                // row or column sweep.
                if (mode != 5) {
                    this.board.evaluateCell(nx, ny - 1, 2);
                    this.board.evaluateCell(nx - 1, ny, 2);
                    this.board.evaluateCell(nx + 1, ny, 2);
                    this.board.evaluateCell(nx, ny + 1, 2);
                    if (this.board.isOddRow(ny)) {
                        this.board.evaluateCell(nx + 1, ny - 1, 2);
                        this.board.evaluateCell(nx + 1, ny + 1, 2);
                    } else {
                        this.board.evaluateCell(nx - 1, ny - 1, 2);
                        this.board.evaluateCell(nx - 1, ny + 1, 2);
                    }
                }
                MusicPlayer.play(9, 1, false);
            }
            if (this.kind == 11) {
                reset();
                // Shakes loose rows above the source row, starting one row up.
                shakeLoose(sourceRow - 1);
                MusicPlayer.play(9, 1, false);
            }
            if (this.kind == 12) {
                reset();
                this.board.activateByType(10);
                MusicPlayer.play(9, 1, false);
            }
            if (this.kind == 8) {
                Engine.spawnEffect(0, this.posX, this.posY);
                this.board.game.addTime(10000);
                reset();
            }
        }
        return fallThrough;
    }

    // 判断是否是可移动类型（普通颜色球）
    public final boolean isMovable() {
        // Kinds 1..6 are the only ones that can match, take a spread kind in mode 6, or absorb a
        // kind 13 lock.
        return this.kind >= 1 && this.kind <= 6;
    }
}
