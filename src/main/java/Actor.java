/*
 * Actor is the shared game object: it holds a fixed-point position, the sprite animation state, a
 * per-kind `state` array, and the static data for scripted rounds. Each tick, `update()` may skip
 * actors that are off screen, advances the animation timing, then runs the behaviour chosen by
 * `type`; `drawState()` picks how to draw in the same way. After a full update, `getBounds()` and
 * `getBoxes()` are marked stale and recompute lazily on their next call. Kinds 100 to 121 are
 * trigger rectangles: `tryActivate()` tests the player and view against them, and `activate()`
 * runs the kind's effect. Type 100 starts a scripted round that `runRound()` then plays step by
 * step on later ticks.
 */
import javax.microedition.lcdui.Graphics;

class Actor {
    int posX;
    int posY;
    /**
     * Copied from posY at the start of each update that is not skipped, before any movement, so
     * other code can compare the old and new heights.
     */
    int prevY;
    int boxCount;
    private int[] bounds;
    /**
     * Fifteen rows of left, top, right, bottom and a box kind. Only the first boxCount rows are
     * valid after getBoxes.
     */
    private int[][] boxes;
    /**
     * One-row scratch rectangle that isInsideView fills with the visible area so it can use
     * pointInBoxes.
     */
    private int[][] viewBoxes;
    boolean boundsStale = true;
    boolean boxesStale = true;
    /**
     * Set by round move events and counted down by update while a round runs; velocityY is cleared
     * when it reaches zero.
     */
    private int waitTimer;
    int velocityY;
    boolean animDone;
    boolean dead;
    short spriteId;
    short type;
    int flags;
    short frame;
    /**
     * animStep indexes the cell within the current frame and animTick counts ticks toward that
     * step's delay. animRepeat counts ticks and is reset to zero when a cycle wraps.
     */
    byte animStep;
    byte animTick;
    byte animRepeat;
    byte group;
    /**
     * Unique id taken from nextSerial at construction, used by round events to find actors through
     * findActorById. It is a short, so after 32767 constructions it wraps to negative values.
     */
    short serial;
    /**
     * Sum of the step offsets applied since the frame's step 0. When flag 0x1000 holds the
     * position still, draw adds this sum instead.
     */
    int moveX;
    int moveY;
    int[] state;
    static Player player;
    static Actor focusActor;
    static Actor lastSpawn;
    static Actor bossActor;
    /**
     * Waypoint arrays walked by pathIndex, which is -1 when there is no path or it has run out.
     */
    int[] pathX = null;
    int[] pathY = null;
    int[] pathZ = null;
    int pathIndex = -1;
    /**
     * runRound's countdown phase acts on this only when it is positive.
     */
    private int spawnCount = -1;
    Animator sprite = null;
    Animator shadow = null;
    static Animator sharedAnim = null;
    static boolean sceneLocked;
    static boolean cutsceneRunning;
    static boolean attacking = false;
    private static short nextSerial;
    static boolean gameOver;
    Actor parent = null;
    Actor[] children = null;
    static boolean bossFight;
    static int viewRight;
    private static int roundTicks;
    static int viewBottom;
    /**
     * -1 means no round is running. Otherwise it indexes roundLengths, roundChains, roundEvents,
     * roundXs and roundYs.
     */
    static int roundIndex = -1;
    private static int roundStep;
    static short[] roundLengths;
    static short[] roundChains;
    static int[][][] roundEvents;
    static int[][] roundXs;
    static int[][] roundYs;
    static int eventA;
    /**
     * Camera glide step count, with the per-step moves in eventStepX and eventStepY, set by round
     * event type 0.
     */
    static int glideSteps;
    static int eventStepX;
    static int eventB;
    static int eventStepY;
    static int eventC;
    static Actor roundOwner = null;
    static boolean roundActive;
    static Actor roundTarget;
    static int targetCount;
    static int targetIndex;
    public Actor mountTarget = null;
    /**
     * Shared countdown: updateChase steers once every 6 updates, and updateFollow searches when it
     * reaches zero.
     */
    public int cooldown = 2;
    /**
     * Trail points in whole pixels, indexed 0 to 9, so each row needs at least 10 entries.
     * drawState reads index k + 1 for k up to 8.
     */
    public int[][] trailX = null;
    public int[][] trailY = null;
    public int trailLen = 0;
    static long clockTicks;
    static Player playerReserve;
    static Player playerSpare;

    /**
     * Allocates no bounds, boxes or state arrays, but still takes the next serial.
     */
    Actor() {
        parent = null;
        posX = 0;
        posY = 0;
        spriteId = -1;
        type = -1;
        flags = 0;
        dead = false;
        serial = nextSerial++;
    }

    /**
     * Allocates the bounds and the fifteen box rows, then sizes `state` by kind; kind 20 and any
     * unlisted kind keep a null state. For kind 70, arg is stored in state[1], and update uses it
     * to choose the behaviour.
     */
    Actor(int kind, int x, int y, int sprite, int group, int arg) {
        parent = null;
        children = null;
        posX = x;
        posY = y;
        spriteId = (short)sprite;
        type = (short)kind;
        flags = 0;
        frame = 0;
        animStep = 0;
        animTick = 0;
        animDone = false;
        this.group = (byte)group;
        dead = false;
        serial = nextSerial++;
        bounds = new int[4];
        boxes = new int[15][5];
        viewBoxes = new int[1][4];
        switch (kind) {
            case 0: {
                state = new int[3];
                state[0] = 0;
                state[1] = 0;
                state[2] = Player.ARMOUR;
                // While the car is in the race, frame 0 is already current and setFrame returns at
                // once. Out of the race, it switches to frame 11 and applies that frame's first
                // movement step.
                setFrame(0);
                break;
            }
            case 70: {
                // Args 2, 3 and 6 run updateWalk or updateWait, which use only state[0] to
                // state[3]. The other modes run updateChase or updatePatrol, which reach state[5].
                if (6 != arg && 2 != arg && 3 != arg) {
                    state = new int[7];
                } else {
                    state = new int[4];
                }
                state[1] = arg;
                break;
            }
            case 15:
            case 16: {
                state = new int[1];
                break;
            }
            case 71: {
                state = new int[2];
                break;
            }
            case 50:
            case 51: {
                state = new int[15];
                break;
            }
            case 1: {
                state = new int[9];
                state[1] = arg;
                // Keeps the sprite id the actor was created with.
                state[8] = spriteId;
                break;
            }
            case 2: {
                state = new int[3];
                break;
            }
            case 55:
            case 56: {
            	state = new int[19];
            	boundsStale = true;
            	break;
            }
            case 60: {
                state = new int[3];
                state[0] = arg;
                break;
            }
            case 107: {
                state = new int[4];
                boundsStale = true;
                break;
            }
            case 117: {
                state = new int[7];
                boundsStale = true;
                break;
            }
            case 100: {
            	state = new int[7];
            	boundsStale = true;
            	break;
            }
            case 121: {
                state = new int[6];
                boundsStale = true;
                break;
            }
            case 103:
            case 109: {
                state = new int[4];
                boundsStale = true;
                break;
            }
            case 101:
            case 102:
            case 104:
            case 108:
            case 116: {
            	state = new int[4];
            	boundsStale = true;
            	break;
            }
            case 106: {
                state = new int[5];
                state[4] = 0;
                boundsStale = true;
                break;
            }
            case 118: {
            	state = new int[5];
            	boundsStale = true;
            	break;
            }
            case 119: {
                state = new int[5];
                boundsStale = true;
                break;
            }
            case 120: {
            	state = new int[4];
            	boundsStale = true;
            	break;
            }
            case 20: {
                break;
            }
        }
    }

    Actor(int kind, int x, int y, int sprite, int group) {
        this(kind, x, y, sprite, group, -1);
    }

    final int getBoxCount() {
        return boxCount;
    }
    
    // Positions are fixed point with 10 fractional bits.
    final int[] getBounds() {
        // The returned array is this actor's own cache and is overwritten on the next recompute,
        // so a caller that keeps it across an update sees changed values.
        if (!boundsStale) {
            return bounds;
        }
        boundsStale = false;
        // Trigger kinds are rectangles anchored at their top-left corner, with the width in
        // state[1] and the height in state[2], in pixels. For example, state[1] = 48 puts the
        // right edge at posX + 49152.
        if (type >= 100&&type <= 121) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (state[1] << 10);
            bounds[3] = posY + (state[2] << 10);
            return bounds;
        }
        // With no sprite, the bounds collapse to a zero-size rectangle at the position.
        if (spriteId == -1) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX;
            bounds[3] = posY;
            return bounds;
        }
        SpriteData sd;
        short cell;
        int mask;
        // A type 50 actor in mode 22 or 24 with a stage takes its cell and flip from the stage's
        // sprite set at col and row, instead of from its own frame and step.
        if (50 == type && null != ((Mount)this).stage&&(22 == state[1] || 24 == state[1])) {
            sd = ((Mount)this).stage.spriteSet;
            cell = sd.cellIds[((Mount)this).stage.col][((Mount)this).stage.row];
            mask = flags ^ sd.flipMasks[((Mount)this).stage.col][((Mount)this).stage.row];
        } else {
            sd = Game.sprites[spriteId];
            cell = sd.cellIds[frame][animStep];
            mask = flags ^ sd.flipMasks[frame][animStep];
        }
        // Sprite data flag 0x1000 picks the alternate left offsets. Mask bit 1, the actor flip
        // XORed with the cell's own flip, measures the anchor from the right edge. For a cell 32
        // wide with a left offset of 10, the left edge is 10 px left of posX, or 22 px when
        // flipped.
        if ((sd.flags & 0x1000) == 0) {
            if ((mask & 1) == 0) {
                bounds[0] = posX - (sd.offsetLeft[cell] << 10);
            } else {
                bounds[0] = posX - (sd.widths[cell] - sd.offsetLeft[cell] << 10);
            }
        } else if ((mask & 1) == 0) {
            bounds[0] = posX - (sd.offsetLeftFlip[cell] << 10);
        } else {
            bounds[0] = posX - (sd.widths[cell] - sd.offsetLeftFlip[cell] << 10);
        }
        // Only flag 0x2000 changes the top offset; a vertical flip does not move the top edge
        // here.
        if ((sd.flags & 0x2000) == 0) {
            bounds[1] = posY - (sd.offsetTop[cell] << 10);
        } else {
            bounds[1] = posY - (sd.offsetTopFlip[cell] << 10);
        }
        bounds[2] = bounds[0] + (sd.widths[cell] << 10);
        bounds[3] = bounds[1] + (sd.heights[cell] << 10);
        return bounds;
    }

    /**
     * Uses a 96 px margin (98304) on the top, left and right, and 96 px past the visible bottom.
     * Horizontally it tests viewLeft and viewRight rather than viewX.
     */
    final boolean isNearView() {
        int[] b;
        if ((b = getBounds())[3] > GameScene.viewY - 98304 && b[1] < GameScene.viewY + (Game.screenHeight - (Game.sprites[65].heights[0] + Game.sprites[65].heights[1]) + 96 << 10)
                && b[2] > GameScene.viewLeft - 98304 && b[0] < GameScene.viewRight + 98304) {
            return true;
        }
        return false;
    }

    final int[][] getBoxes() {
        // A recompute first clears all fifteen rows to zero with kind 1, so rows past boxCount
        // never keep stale rectangles.
        if (boxesStale) {
            boxesStale = false;
            for (int i = 14; i >= 0; i--) {
                for (int k = 3; k >= 0; k--) {
                    boxes[i][k] = 0;
                }
                boxes[i][4] = 1;
            }
            boxCount = 1;
            // Trigger kinds get one kind 0 box equal to their bounds.
            if (type >= 100 && type <= 121) {
                boxes[0][0] = posX;
                boxes[0][1] = posY;
                boxes[0][2] = posX + (state[1] << 10);
                boxes[0][3] = posY + (state[2] << 10);
                boxes[0][4] = 0;
                return boxes;
            }
            // Kind 70 in arg 2 or 3 gets a square centred on the position, with a side of cell 4's
            // height from sprite 37, halved with integer division. A height of 15 gives a half of
            // 7 and a 14 px square.
            if (type == 70 && (state[1] == 2 || state[1] == 3)) {
                boxes[0][0] = posX - (Game.sprites[37].heights[4] / 2 << 10);
                boxes[0][1] = posY - (Game.sprites[37].heights[4] / 2 << 10);
                boxes[0][2] = posX + (Game.sprites[37].heights[4] / 2 << 10);
                boxes[0][3] = posY + (Game.sprites[37].heights[4] / 2 << 10);
                boxes[0][4] = 0;
                return boxes;
            }
            if (spriteId == -1) {
                boxes[0][0] = posX;
                boxes[0][1] = posY;
                boxes[0][2] = posX;
                boxes[0][3] = posY;
                boxes[0][4] = 0;
                return boxes;
            }
            SpriteData sd;
            short cell;
            int mask;
            if (50 == type && null != ((Mount)this).stage && (22 == state[1] || 24 == state[1])) {
                sd = ((Mount)this).stage.spriteSet;
                cell = sd.cellIds[((Mount)this).stage.col][((Mount)this).stage.row];
                mask = flags ^ sd.flipMasks[((Mount)this).stage.col][((Mount)this).stage.row];
            } else {
                sd = Game.sprites[spriteId];
                cell = sd.cellIds[frame][animStep];
                mask = flags ^ sd.flipMasks[frame][animStep];
            }
            // Sprite data with no box table counts as zero boxes and takes the whole-cell fallback
            // below.
            if (sd.boxCounts == null) {
                boxCount = 0;
            } else {
                boxCount = sd.boxCounts[cell];
            }
            if (boxCount > 0) {
                // Each defined box is offset from posX and posY directly. Unlike the whole-cell
                // case, the flip mask does not mirror these boxes.
                for (int k = boxCount - 1; k >= 0; k--) {
                    boxes[k][0] = posX + (sd.boxX[cell][k] << 10);
                    boxes[k][1] = posY + (sd.boxY[cell][k] << 10);
                    boxes[k][2] = boxes[k][0] + (sd.boxWidth[cell][k] << 10);
                    boxes[k][3] = boxes[k][1] + (sd.boxHeight[cell][k] << 10);
                    boxes[k][4] = sd.boxKinds[cell][k];
                }
            } else {
                // no hit boxes defined for this cell: fall back to the whole cell
                boxCount = 1;
                if ((sd.flags & 0x1000) == 0) {
                    if ((mask & 1) == 0) {
                        boxes[0][0] = posX - (sd.offsetLeft[cell] << 10);
                    } else {
                        boxes[0][0] = posX - (sd.widths[cell] - sd.offsetLeft[cell] << 10);
                    }
                } else if ((mask & 1) == 0) {
                    boxes[0][0] = posX - (sd.offsetLeftFlip[cell] << 10);
                } else {
                    boxes[0][0] = posX - (sd.widths[cell] - sd.offsetLeftFlip[cell] << 10);
                }
                if ((sd.flags & 0x2000) == 0) {
                    boxes[0][1] = posY - (sd.offsetTop[cell] << 10);
                } else {
                    boxes[0][1] = posY - (sd.offsetTopFlip[cell] << 10);
                }
                boxes[0][2] = boxes[0][0] + (sd.widths[cell] << 10);
                boxes[0][3] = boxes[0][1] + (sd.heights[cell] << 10);
                boxes[0][4] = 0;
            }
            return boxes;
        }
        return boxes;
    }

    /**
     * Overlap test against the visible area with no margin. The visible height is the screen
     * height minus the two cells of sprite 65.
     */
    final boolean isInView() {
        int[] b;
        if ((b = getBounds())[3] < GameScene.viewY) {
            return false;
        }
        if (b[1] > GameScene.viewY + (Game.screenHeight - (Game.sprites[65].heights[0] + Game.sprites[65].heights[1]) << 10)) {
            return false;
        }
        if (b[0] > GameScene.viewX + (Game.screenWidth << 10)) {
            return false;
        }
        if (b[2] < GameScene.viewX) {
            return false;
        }
        return true;
    }

    /**
     * Tests against the visible band vertically, but horizontally against the whole world from 0
     * to worldWidth instead of the view.
     */
    final boolean isInWorldView() {
        int[] b;
        if ((b = getBounds())[1] > GameScene.viewY + (Game.screenHeight - (Game.sprites[65].heights[0] + Game.sprites[65].heights[1]) << 10)) {
            return false;
        }
        if (b[3] < GameScene.viewY) {
            return false;
        }
        if (b[0] > GameScene.worldWidth) {
            return false;
        }
        if (b[2] < 0) {
            return false;
        }
        return true;
    }

    /**
     * Same test as isInWorldView, except the top edge allows a 2 px (2048) margin above the view.
     */
    final boolean isNearCamera() {
        int[] b;
        if ((b = getBounds())[1] > GameScene.viewY + (Game.screenHeight - (Game.sprites[65].heights[0] + Game.sprites[65].heights[1]) << 10)) {
            return false;
        }
        if (b[3] < GameScene.viewY - 2048) {
            return false;
        }
        if (b[0] > GameScene.worldWidth) {
            return false;
        }
        if (b[2] < 0) {
            return false;
        }
        return true;
    }

    /**
     * Both corners must lie inside the visible rectangle, edges included, so the whole bounds must
     * be on screen. Partial overlap is not enough.
     */
    final boolean isInsideView() {
        int[] b = getBounds();
        viewBoxes[0][0] = GameScene.viewX;
        viewBoxes[0][1] = GameScene.viewY;
        viewBoxes[0][2] = GameScene.viewX + (Game.screenWidth << 10);
        viewBoxes[0][3] = GameScene.viewY + (Game.screenHeight-(Game.sprites[65].heights[0] + Game.sprites[65].heights[1]) << 10);
        if (pointInBoxes(b[0], b[1], viewBoxes, 1)&&pointInBoxes(b[2], b[3], viewBoxes, 1)) {
            return true;
        }
        return false;
    }

    final boolean collidesAt(int x, int y) {
        // Java evaluates arguments left to right, so getBoxes recomputes before boxCount is read
        // and the count matches the boxes.
        return pointInBoxes(x, y, getBoxes(), boxCount);
    }

    /**
     * Tests every pair and returns at the first overlap. Edges that only touch count as
     * overlapping, and a zero count on either side gives false.
     */
    static boolean boxesOverlap(int[][] a, int count, int[][] b, int countB) {
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < countB; j++) {
                int hit = 1;
                if (a[i][3] < b[j][1]) {
                    hit = 0;
                }
                if (a[i][1] > b[j][3]) {
                    hit = 0;
                }
                if (a[i][2] < b[j][0]) {
                    hit = 0;
                }
                if (a[i][0] > b[j][2]) {
                    hit = 0;
                }
                if (hit != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Edges are inclusive: a point on a box's border counts as inside. A count of zero gives
     * false.
     */
    private static boolean pointInBoxes(int x, int y, int[][] b, int count) {
        for (int i = count - 1; i >= 0; i--) {
            int hit = 1;
            if (x < b[i][0]) {
                hit = 0;
            }
            if (x > b[i][2]) {
                hit = 0;
            }
            if (y < b[i][1]) {
                hit = 0;
            }
            if (y > b[i][3]) {
                hit = 0;
            }
            if (hit != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan of the live objects that returns null when no serial matches.
     */
    private static Actor findActorById(int id) {
        for (int i = 0; i < GameScene.objectCount; i++) {
            Actor other;
            if ((other = GameScene.objects[i]) != null && other.serial == id) {
                return other;
            }
        }
        return null;
    }

    private final boolean isCollidable() {
        // True for every type below 100, except a type 50 actor whose state[2] is zero or less.
        // startRound freezes only actors for which this holds.
        if (type < 100 && (type != 50 || state[2] > 0)) {
            return true;
        }
        return false;
    }

    static void setPlayer(Player player) {
        Actor.player = player;
    }

    /**
     * Closed ranges a to b and c to d overlap when each starts no later than the other ends. For
     * example, (0, 10, 10, 20) is true.
     */
    static boolean rangeOverlap(int a, int b, int c, int d) {
        if (c <= b&&d >= a) {
            return true;
        }
        return false;
    }

    /**
     * For the player's kind, frames out of the race are stored 11 after those in it. Asking for
     * the current frame does nothing, so a running animation is not restarted. A new frame resets
     * the step and applies its first movement step.
     */
    final void setFrame(int f) {
        if (type == 0 && !Player.inRace) {
            f += 11;
        }
        if (f == frame) {
            return;
        }
        frame = (short)f;
        animStep = 0;
        animTick = 0;
        animDone = false;
        advanceOffset();
    }

    final void advanceOffset() {
        // Applies the current step's movement once. Flag bits 1 and 2 negate the x and y parts;
        // for example, stepX 3 with bit 1 set moves -3072.
        SpriteData sd = Game.sprites[spriteId];
        // Step 0 begins a new cycle, so the accumulated offset is reset before adding.
        if (animStep == 0) {
            moveX = 0;
            moveY = 0;
        }
        int dx = sd.stepX[frame][animStep] << 10;
        if ((flags & 1) != 0) {
            dx = -dx;
        }
        int dy = sd.stepY[frame][animStep] << 10;
        if ((flags & 2) != 0) {
            dy = -dy;
        }
        if ((flags & 0x1000) == 0) {
            posX += dx;
            posY += dy;
        }
        moveX += dx;
        moveY += dy;
    }

    final boolean isAnimFinished() {
        // update sets animRepeat to zero on the tick the cycle wraps and raises it on every later
        // tick. So this holds on the wrap tick, and on every tick while the step's delay is zero.
        if (animRepeat == 0&&animDone) {
            return true;
        }
        return false;
    }

    final void draw(Graphics graphics) {
        // A negative spriteId draws nothing. The position is turned into screen pixels by
        // subtracting the view and dropping the 10 fraction bits.
        if (spriteId < 0) {
            return;
        }
        int x = posX - GameScene.viewX >> 10;
        int y = posY - GameScene.viewY >> 10;
        if ((flags & 0x1000) != 0) {
            x += moveX >> 10;
            y += moveY >> 10;
        }
        Game.sprites[spriteId].drawCell(graphics, frame, animStep, x, y, flags);
    }

    final void drawState(Graphics graphics) {
        // Flag 0x100 hides the actor from every draw path. Round event type 3 clears it.
        if ((flags & 0x100) != 0) {
            return;
        }
        switch (type) {
            case 0: {
                ((Player)this).drawPlayer(graphics);
                break;
            }
            case 70: {
                switch (state[1]) {
                    case 0:
                    case 1:
                    case 4:
                    case 5: {
                    	draw(graphics);
                    	// trailLen cycles from 0 to sprite 32's layer count minus 2, advancing
                    	// once per draw. The layer it picks sets how far along the trail each
                    	// frame is drawn.
                    	if (trailLen < Game.sprites[32].layerCount - 2) {
                            trailLen++;
                        } else {
                            trailLen = 0;
                        }
                        // Each of the 9 trail points is drawn twice: at the point, and again
                        // halfway or a full segment toward the next point. Points before trailLen
                        // use frame k; trailLen and trailLen + 1 use frame trailLen; the next two
                        // use trailLen + 1; later ones use k - 2. The trail is stored in pixels,
                        // so the view is shifted down before subtracting.
                        for (int i = 0; i < trailX.length; i++) {
                            for (int k = 0; k < 9; k++) {
                                if (k < trailLen) {
                                    Game.sprites[32].drawFrame(graphics, k, trailX[i][k] - (GameScene.viewX >> 10), trailY[i][k] - (GameScene.viewY >> 10), 0);
                                    int dx = (trailX[i][k + 1] - trailX[i][k])/2;
                                    int dy = (trailY[i][k + 1] - trailY[i][k])/2;
                                    Game.sprites[32].drawFrame(graphics, k, trailX[i][k] - (GameScene.viewX >> 10) + dx, trailY[i][k] - (GameScene.viewY >> 10) + dy, 0);
                                } else if (k != trailLen&&k != trailLen + 1) {
                                    if (k != trailLen + 2&&k != trailLen + 3) {
                                        Game.sprites[32].drawFrame(graphics, k - 2, trailX[i][k] - (GameScene.viewX >> 10), trailY[i][k] - (GameScene.viewY >> 10), 0);
                                        if (k + 1 < 9) {
                                            int dx = trailX[i][k + 1] - trailX[i][k];
                                            int dy = trailY[i][k + 1] - trailY[i][k];
                                            Game.sprites[32].drawFrame(graphics, k - 2, trailX[i][k] - (GameScene.viewX >> 10) + dx, trailY[i][k] - (GameScene.viewY >> 10) + dy, 0);
                                        }
                                    } else {
                                        Game.sprites[32].drawFrame(graphics, trailLen + 1, trailX[i][k] - (GameScene.viewX >> 10), trailY[i][k] - (GameScene.viewY >> 10), 0);
                                        int dx = trailX[i][k + 1] - trailX[i][k];
                                        int dy = trailY[i][k + 1] - trailY[i][k];
                                        Game.sprites[32].drawFrame(graphics, trailLen + 1, trailX[i][k] - (GameScene.viewX >> 10) + dx, trailY[i][k] - (GameScene.viewY >> 10) + dy, 0);
                                    }
                                } else {
                                    Game.sprites[32].drawFrame(graphics, trailLen, trailX[i][k] - (GameScene.viewX >> 10), trailY[i][k] - (GameScene.viewY >> 10), 0);
                                    int dx = trailX[i][k + 1] - trailX[i][k];
                                    int dy = trailY[i][k + 1] - trailY[i][k];
                                    Game.sprites[32].drawFrame(graphics, trailLen, trailX[i][k] - (GameScene.viewX >> 10) + dx, trailY[i][k] - (GameScene.viewY >> 10) + dy, 0);
                                }
                            }
                        }
                        break;
                    }
                    case 2:
                    case 3:
                    case 6: {
                    	draw(graphics);
                        break;
                    }
                }
                break;
            }
            case 1: {
                // state[0] 8 draws nothing. In states 1 and 11 the animator is drawn at the
                // position, and state 11 skips the actor's own sprite.
                if (state[0] == 8) {
                    break;
                }
                if (11 == state[0]||1 == state[0]) {
                    sprite.setPosition(posX - GameScene.viewX >> 10, posY - GameScene.viewY >> 10);
                    sprite.draw(graphics);
                }
                if (11 != state[0]) {
                    draw(graphics);
                }
                // placePods runs before the pods are drawn so they follow this frame's position.
                if (11 != state[0]&&1 != state[0]) {
                	((Player)this).placePods();
                	((Player)this).podLeft.draw(graphics);
                    ((Player)this).podRight.draw(graphics);
                }
                // The shadow is drawn only while GameScene.enemyNearby holds, and never in states
                // 1 or 8 to 11.
                if (!GameScene.enemyNearby||1 == state[0]||11 == state[0]||8 == state[0]||9 == state[0]||10 == state[0]) {
                    break;
                }
                shadow.setPosition(posX - GameScene.viewX >> 10, posY - GameScene.viewY >> 10);
                shadow.draw(graphics);
                break;
            }
            case 2: {
            	draw(graphics);
                break;
            }
            case 30: {
            	draw(graphics);
                break;
            }
            case 40: {
                int x = posX - GameScene.viewX >> 10;
                int y = posY - GameScene.viewY >> 10;
                if ((flags & 0x1000) != 0) {
                    x += moveX >> 10;
                    y += moveY >> 10;
                }
                // Shifts the front layer up to about 15 px toward the nearer screen edges, by x
                // across and by y up or down. For example, with a width of 240 and x = 180:
                // 30 * 60 / 240 = 7 px.
                int sx = x + 30 * (x - Game.screenWidth / 2) / Game.screenWidth;
                int sy = y + 30 * (y - Game.screenHeight / 2) / Game.screenHeight;
                for (int i = Game.sprites[spriteId].layerCount - 1; i >= 0; --i) {
                    if (i < Game.sprites[spriteId].layerCount - 1) {
                        // layers further back shift more, giving a parallax effect
                        SpriteData sd = Game.sprites[spriteId];
                        int dw = sd.widths[sd.layerCount - 1] - sd.widths[i];
                        int dh = sd.heights[sd.layerCount - 1] - sd.heights[i];
                        sx = x + (dw<<1) * (x - Game.screenWidth / 2) / Game.screenWidth;
                        int viewHeight = Game.screenHeight - (Game.sprites[65].heights[0] + Game.sprites[65].heights[1]);
                        sy = y + (dh<<1) * (y - viewHeight / 2) / viewHeight;
                    }
                    Game.sprites[spriteId].drawFrame(graphics, i, sx, sy, flags);
                }
                break;
            }
            case 50:
            case 51: {
            	((Mount)this).drawMount(graphics);
                // Children are drawn only in modes 4, 5, 8, 19 and 29, and not when state[0] is 1,
                // 33 or 34.
                if (state[1] != 4&&state[1] != 5&&state[1] != 8&&state[1] != 29&&state[1] != 19 || state[0] == 1|| state[0] == 33|| state[0] == 34 || children == null) {
                    break;
                }
                for (int i = 0; i < children.length; i++) {
                    if (children[i] == null) continue;
                    children[i].drawState(graphics);
                }
                break;
            }
            case 55:
            case 56: {
                break;
            }
            case 60: {
            	drawHook(graphics);
                break;
            }
            case 71: {
                // The marker shows only in the race with a target, and outside boss stages
                // or when hudFlags bit value 2 is set.
                if (Player.inRace && mountTarget != null && (!GameScene.bossStage || (GameScene.hudFlags & 2) != 0)) {
                    drawTarget(graphics);
                }
                break;
            }
            case 120: {
                if ((flags & 0x800) != 0) {
                    break;
                }
                // Skipped once the trigger has been activated (0x800).
                int y = (posY - GameScene.viewY >> 10) + 24;
                int right = Game.screenWidth - 48;
                int dir = Player.inRace ? 0 : 1;
                // Drawn 48 px from each screen side, 24 px below the actor. The frame cycles with
                // the tick count; the row is 0 in the race and 1 out of it.
                Game.sprites[42].drawCell(graphics, dir, GameScene.tickCount % Game.sprites[42].frameCount[dir], 48, y, 0);
                Game.sprites[42].drawCell(graphics, dir, GameScene.tickCount % Game.sprites[42].frameCount[dir], right, y, 0);
                break;
            }
            default: {
                draw(graphics);
                break;
            }
        }
    }

    final void update() {
        // Flag 0x200 freezes the actor completely. startRound sets it, and round events or the end
        // of a round clear it.
        if ((flags & 0x200) != 0) {
            return;
        }
        int roundFlag = roundIndex != -1?1:0;
        int[] b;
        // In boss stages, a type 50 or 119 actor that reaches within 12 px (12288) above the view
        // activates every type 100 trigger lying below it.
        if (GameScene.bossStage&&(50 == type|| 119 == type)&&(b = getBounds())[3] > GameScene.viewY - 12288&&b[1] < GameScene.viewY + (Game.screenHeight - (Game.sprites[65].heights[0] + Game.sprites[65].height(1)) << 10)) {
            for (int i = GameScene.objectCount - 1; i >= 0; i--) {
                Actor other;
                if ((other = GameScene.objects[i]) == null||100 != other.type||other.posY <= posY) continue;
                other.activate();
            }
        }
        // Outside game state 1 and when no round runs, most kinds update only while isInView
        // holds. The kinds listed here always update. Type 50 also keeps updating while near the
        // camera, once spawned (state[4] nonzero), or in the listed modes. Types 55 and 56 keep
        // updating while state[0] is nonzero.
        if (1 != GameScene.gameState
        		&&roundFlag == 0
        		&&type != 15
        		&&type != 16&&type != 0
        		&&type != 60
        		&&(type != 51||!isNearCamera())
        		&&(type != 50
        		|| (!isNearCamera()
        		&&0 == state[4]
        		&&state[1] != 12&&state[1] != 23&&state[1] != 15&&state[1] != 13&&state[1] != 29&&state[1] != 20
        		&&(state[1] != 9||1 != state[0])
        		&&(state[1] != 28||1 != state[0])
        		&&1 != state[0]
        		&&33 != state[0]))
        		&&(type != 55||state[0] == 0)
        		&&(type != 56||state[0] == 0)
        		&&type != 70
        		&&type != 71
        		&&type != 1
        		&&type != 119
        		&&type != 2
        		&&type != 109
        		&&type != 108&&!isInView()) {
            return;
        }
        prevY = posY;
        // During a round, every actor except triggers only counts down waitTimer; scripted moves
        // set that timer and velocityY.
        if (roundIndex != -1 && type != 100) {
            if (--waitTimer == 0) {
                velocityY = 0;
            }
            return;
        }
        // Marks every actor that gets this far; round event type 3 replaces this bit from its own
        // data.
        flags |= 0x4000;
        if (spriteId >= 0) {
            SpriteData sd;
			short delay;
			// A zero delay holds the step. Otherwise the step advances once the tick count reaches
			// the delay. With delay 3 and 4 steps, the step changes every 3 ticks and wraps from 3
			// back to 0, setting animDone, and the new step's movement applies each time,
			// including step 0 after a wrap.
			if ((delay = (sd = Game.sprites[spriteId]).frameDelays[frame][animStep])
            		== 0) {
                animRepeat = 0;
                animDone = true;
            } else {
                animRepeat++;
                animTick++;
                if (animTick >= delay) {
                    animTick = 0;
                    animStep++;
                    if (animStep >= sd.frameCount[frame]) {
                        animDone = true;
                        animRepeat = 0;
                        animStep = 0;
                        animTick = 0;
                    }
                    advanceOffset();
                }
            }
        }
        switch (type) {
            case 0: {
            	((Player)this).updatePlayer();
                break;
            }
            case 70: {
                switch (state[1]) {
                    case 0:
                    case 1: {
                    	updatePatrol();
                    	updateTrail();
                        break;
                    }
                    case 2:
                    case 3: {
                    	updateWalk();
                        break;
                    }
                    case 4:
                    case 5: {
                    	updateChase();
                    	updateTrail();
                        break;
                    }
                    case 6: {
                    	updateWait();
                        break;
                    }
                }
                break;
            }
            case 56:
            case 55: {
                // state[15] is the number of spawns left; at zero the spawner stops and dies.
                Actor spawner = (Mount)this;
                if (0 == spawner.state[15]) {
                    spawner.state[0] = 0;
                    spawner.dead = true;
                    break;
                }
                switch (spawner.type) {
                    // While a type 55 spawner lies between one visible height above the view and
                    // the visible bottom, and inside the world's width, it pauses in state 2. Once
                    // it leaves that band it goes back to 1 and spawns. Type 56 skips this check.
                    case 55: {
                        int[] sb;
                        if (((sb = spawner.getBounds())[1] > GameScene.viewY + (Game.screenHeight - (Game.sprites[65].height(0) + Game.sprites[65].height(1)) << 10)?0:(sb[3] < GameScene.viewY - (Game.screenHeight - (Game.sprites[65].height(0) + Game.sprites[65].height(1)) << 10)?0:(sb[0] > GameScene.worldWidth?0:(sb[2] < 0?0:1)))) != 0) {
                            spawner.state[0] = 2;
                            break;
                        }
                        if (2 == spawner.state[0]) {
                            spawner.state[0] = 1;
                        }
                        break;
                    }
                }
                // state[18] counts ticks to the next spawn and is refilled from state[16]. Boss
                // stages do not use up state[15], so a spawner there never runs out.
                if (1 == spawner.state[0]&&spawner.state[15] > 0) {
                    if (spawner.state[18] > 0) {
                        spawner.state[18]--;
                        break;
                    }
                    if (!GameScene.bossStage) {
                        spawner.state[15]--;
                    }
                    spawner.state[18] = spawner.state[16];
                    Mount spawned = new Mount(50, spawner.posX, spawner.posY, spawner.spriteId, spawner.group, spawner.state[1]);
                    // The copy takes state[0] to state[14] and marks itself spawned in state[4],
                    // which exempts it from view culling. It shares the spawner's path arrays by
                    // reference.
                    for (int i = 14; i >= 0; i--) {
                        spawned.state[i] = spawner.state[i];
                    }
                    spawned.state[4] = 1;
                    spawned.pathX = spawner.pathX;
                    spawned.pathY = spawner.pathY;
                    spawned.pathZ = spawner.pathZ;
                    spawned.pathIndex = spawner.pathIndex;
                    switch (spawner.state[1]) {
                        case 20: {
                            // A spawn on the left half of the world gets mode 23, one on the right
                            // half gets mode 24.
                            if (spawned.posX < GameScene.worldWidth/2) {
                                spawned.setMode(23);
                                break;
                            }
                            spawned.setMode(24);
                            break;
                        }
                        default: {
                            spawned.state[0] = 0;
                            spawned.setFrame(spawner.frame);
                            break;
                        }
                    }
                    // Each child is rebuilt from its type, position, sprite, group and state[1],
                    // gets every state entry copied, and is reparented to the new spawn.
                    if (spawner.children != null) {
                        spawned.children = new Actor[spawner.children.length];
                        for (int i = 0; i < spawned.children.length; i++) {
                            spawned.children[i] = new Actor(spawner.children[i].type, spawner.children[i].posX, spawner.children[i].posY, spawner.children[i].spriteId, spawner.children[i].group, spawner.children[i].state[1]);
                            spawned.children[i].parent = spawned;
                            for (int k = spawner.children[i].state.length - 1; k >= 0; k--) {
                                spawned.children[i].state[k] = spawner.children[i].state[k];
                            }
                        }
                    }
                    spawned.sprite = new Animator(Game.sprites[19]);
                    spawned.sprite.setAnimation((short)1);
                    GameScene.addObject(spawned);
                }
                break;
            }
            case 50:
            case 51: {
            	((Mount)this).tick();
                break;
            }
            case 1: {
            	((Player)this).updateRun();
                break;
            }
            case 2: {
            	updateSpawn();
                break;
            }
            case 30: {
            	updateHover();
                break;
            }
            case 60: {
            	updateMount();
                break;
            }
            case 71: {
            	updateFollow();
                break;
            }
            case 15:
            case 16: {
            	finishAnim();
                break;
            }
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 106:
            case 107:
            case 108:
            case 109:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121: {
            	tryActivate();
                break;
            }
        }
        // Reached only after a full update, so the next bounds or box query reflects this tick's
        // movement.
        boxesStale = true;
        boundsStale = true;
    }

    final void activate() {
        // Flag 0x800 makes activation one-shot. It is set before the switch, so a kind that
        // returns early still counts as activated until tryActivate clears the bit.
        if ((flags & 0x800) != 0) {
            return;
        }
        // Auto-pilot blocks type 100 triggers; kind 121 relies on this by activating those
        // triggers before turning auto-pilot on.
        if (GameScene.autoPilot&&type == 100) {
            return;
        }
        flags |= 0x800;
        switch (type) {
            case 100: {
                // A nonzero state[6] scrolls that many 24 px rows outside boss stages. In boss
                // stages it is copied into hudFlags instead. viewY is rounded down to a multiple
                // of 24 units before subtracting; two rows subtract 49152.
                if (state[6] != 0) {
                    if (!GameScene.bossStage) {
                        GameScene.scrollSteps = state[6];
                        GameScene.scrolling = true;
                        GameScene.scrollTargetY = GameScene.viewY / 24 * 24 - (24 * GameScene.scrollSteps << 10);
                    } else {
                        GameScene.hudFlags = state[6];
                        GameScene.scrolling = false;
                    }
                } else {
                    GameScene.scrolling = false;
                }
            	startRound();
            	break;
            }
            case 103: {
                if (state[3] != -1) {
                    return;
                }
                Actor.cutsceneRunning = true;
                // Cutscene kinds share one sequence: lock the camera for the target game state,
                // then store the respawn phase, heading and checkpoint and respawn the player
                // toward targetY.
                Player.resetState();
                state[3] = 1;
                // The camera is locked only when the game is not already in state 3.
                if (3 != GameScene.gameState) {
                    Player.cameraLocked = true;
                    Player.cameraLimit = -1;
                    Player.cameraStyle = 3;
                    Player.cameraFocusX = GameScene.worldWidth / 2;
                    Player.cameraFocusY = (Game.screenHeight - (Game.sprites[65].height(0) + Game.sprites[65].height(1)))/2<<10;
                }
                Player.respawnPhase = 3;
                Player.speedRating = Player.statSpeed;
                Player.flipped = 2 == Player.driveMode?!Player.inRace:Player.inRace;
                Player.keptCheckpointY = Player.checkpointY;
                Player.keptCheckpointX = Player.checkpointX;
                // 24576 is 24 px below the aim marker.
                Player.targetY = Player.aimMarker.posY + 24576;
                Player.respawn();
                break;
            }
            case 104: {
                // Locks the camera on the player's x, but only in game state 3.
                if (3 == GameScene.gameState) {
                    Player.cameraLocked = true;
                    Player.cameraLimit = -1;
                    Player.cameraStyle = 0;
                    Player.cameraFocusX = player.posX;
                    Player.cameraFocusY = GameScene.cameraOffsetY;
                }
                break;
            }
            case 106: {
                GameScene.stageComplete = true;
                break;
            }
            case 107: {
                if (state[3] != -1) {
                    return;
                }
                Actor.cutsceneRunning = true;
                Player.resetState();
                Player.pendingTrigger = 104;
                state[3] = 1;
                // Puts the boss target below the visible bottom edge, lowered further by a step
                // height of sprite 18.
                Player.bossTarget.posY = GameScene.viewY + (Game.screenHeight - (Game.sprites[65].height(0) + Game.sprites[65].height(1)) << 10) + (Game.sprites[18].stepHeight(17, 0) << 10);
                // The camera focus x of 540672 is 528 px.
                if (4 != GameScene.gameState) {
                    Player.cameraLocked = true;
                    Player.cameraLimit = -1;
                    Player.cameraStyle = 4;
                    Player.cameraFocusX = 540672;
                    Player.cameraFocusY = Game.screenHeight - (Game.sprites[65].height(0) + Game.sprites[65].height(1)) - (Game.screenHeight - (Game.sprites[65].height(0) + Game.sprites[65].height(1)))/3 - 48<<10;
                }
                Player.respawnPhase = 4;
                Player.speedRating = Player.statSpeed;
                Player.flipped = false;
                Player.keptCheckpointY = Player.checkpointY;
                Player.keptCheckpointX = Player.checkpointX;
                // 442368 is 432 px above the world's bottom.
                Player.targetY = GameScene.worldHeight - 442368;
                Player.respawn();
                break;
            }
            case 108: {
                if (4 == GameScene.gameState) {
                    Actor.bossFight = true;
                    Actor.gameOver = true;
                    if (Player.inRace) {
                        Display.playSound(8214, 1);
                    } else {
                        Display.playSound(8215, 1);
                    }
                    // The first three stats are turned into fixed point and scaled by 24/16: a
                    // table value of 10 gives 15360. Speed gets 20 added.
                    Player.statPower = (GameScene.carStats[6][2][0] << 10) * 24 / 16;
                    Player.statTorque = (GameScene.carStats[6][2][1] << 10) * 24 / 16;
                    Player.statBoost = (GameScene.carStats[6][2][2] << 10) * 24 / 16;
                    Player.statSpeed = GameScene.carStats[6][2][3] + 20;
                    Player.statGrip = GameScene.carStats[6][2][4];
                    Player.statBrake = GameScene.carStats[6][2][5];
                    Player.cameraLocked = true;
                    Player.cameraLimit = 167;
                    Player.cameraStyle = 0;
                    Player.cameraFocusX = GameScene.worldWidth / 2;
                    Player.cameraFocusY = GameScene.cameraOffsetY;
                    GameScene.gameState = 0;
                    Player.respawnPhase = 0;
                    Player.speedRating = Player.statSpeed;
                    Player.flipped = true;
                    Player.keptCheckpointY = Player.checkpointY;
                    Player.keptCheckpointX = Player.checkpointX;
                    Player.targetY = player.posY;
                    Player.respawn();
                    break;
                }
                break;
            }
            case 109: {
                if (state[3] != -1) {
                    return;
                }
                Actor.cutsceneRunning = true;
                Player.resetState();
                state[3] = 1;
                // The camera focus is set only when the game is not already in state 6. The
                // respawn heads to this trigger's y.
                if (6 != GameScene.gameState) {
                    Player.cameraLocked = true;
                    Player.cameraStyle = 6;
                    Player.cameraLimit = -1;
                    Player.cameraFocusX = GameScene.worldWidth / 2;
                    // Uses the smaller of two heights: the visible height minus a step height c of
                    // sprite 45, or half the visible height plus 192 px minus c / 2. With a height
                    // of 288 and c of 40: 248 px against 316 px, so 248 px.
                    Player.cameraFocusY = Game.screenHeight - (Game.sprites[65].height(0) + Game.sprites[65].height(1)) - Game.sprites[45].stepHeight(0, 0) << 10 <= (Game.screenHeight - (Game.sprites[65].height(0) + Game.sprites[65].height(1)) << 10)/2 + 196608 - (Game.sprites[45].stepHeight(0, 0) << 10)/2 ? Game.screenHeight - (Game.sprites[65].height(0) + Game.sprites[65].height(1)) - Game.sprites[45].stepHeight(0, 0) << 10 : (Game.screenHeight - (Game.sprites[65].height(0) + Game.sprites[65].height(1)) << 10)/2 + 196608 - (Game.sprites[45].stepHeight(0, 0) << 10)/2;
                }
                Player.respawnPhase = 6;
                Player.speedRating = Player.statSpeed;
                Player.flipped = 2 == Player.driveMode?!Player.inRace:Player.inRace;
                Player.keptCheckpointY = Player.checkpointY;
                Player.keptCheckpointX = Player.checkpointX;
                Player.targetY = posY;
                Player.respawn();
                break;
            }
            case 116: {
                // Respawns in the current game state without touching the camera, heading to the
                // player's own y.
                if (state[3] != -1) {
                    return;
                }
                state[3] = 1;
                Player.respawnPhase = GameScene.gameState;
                Player.speedRating = Player.statSpeed;
                Player.flipped = 2 == Player.driveMode?!Player.inRace:Player.inRace;
                Player.keptCheckpointY = Player.checkpointY;
                Player.keptCheckpointX = Player.checkpointX;
                Player.targetY = player.posY;
                Player.respawn();
                break;
            }
            case 117: {
            	// Only one wave at a time: waveActive blocks a second one until it is cleared.
            	// Timer values are state entries times 15, so state[4] = 4 gives 60.
            	if(GameScene.waveActive) {
                	return;
                }
                Actor.cutsceneRunning = true;
                Player.resetState();
                GameScene.waveActive = true;
                GameScene.waveTimer = state[4] * 15;
                GameScene.waveCount = GameScene.pendingWaveCount = state[5] * 15;
                GameScene.pendingWave = state[6] != 0;
                GameScene.maxPickups = 3;
                Actor lead;
                // The lead starts 72 px (73728) right of the world centre, one sprite 16 height
                // above the view. Arg 0 leaves its state[0] at 0, which updateMount treats as the
                // lead.
                GameScene.addObject(lead = new Actor(60, GameScene.worldWidth / 2 + 73728, GameScene.viewY - (Game.sprites[16].height(0) << 10), 16, 55, 0));
                lead.pathX = new int[30];
                lead.pathY = new int[30];
                lead.pathIndex = 0;
                lead.state[1] = 1;
            	int minX = GameScene.viewLeft + (Game.sprites[16].width(0) / 2 + 24 << 10);
                int maxX = GameScene.viewRight - (Game.sprites[16].width(0) / 2 + 24 << 10);
                // random zigzag path upwards, kept inside the view
                for (int i = 0; i < 30; i++) {
                    // The & 0x7fffffff keeps the random value non-negative before %, giving 72 to
                    // 144 px sideways and 48 to 144 px upward per waypoint. Addition binds before
                    // ==, so the direction is a coin flip.
                    int stepX = 72 + (Game.random.nextInt() & 0x7fffffff) % 73;
                    int stepY = 48 + (Game.random.nextInt() & 0x7fffffff) % 97;
                    int dirX = 0 + (Game.random.nextInt() & 0x7fffffff) % 2 == 0?-stepX:stepX;
                    if (i == 0) {
                        lead.pathX[i] = lead.posX + (dirX << 10);
                        if (lead.pathX[i] < minX) {
                            lead.pathX[i] = minX;
                        }
                        if (lead.pathX[i] > maxX) {
                            lead.pathX[i] = maxX;
                        }
                        lead.pathY[i] = GameScene.viewY - (stepY << 10) - (Game.sprites[16].height(0) << 10);
                    } else {
                        // A step that would cross a limit is clamped to it. A point already at the
                        // limit steps the other way: with minX at 30 px, a point at 30 px and a
                        // step of -80 px goes to 110 px.
                        if (lead.pathX[i - 1] + (dirX << 10) < minX) {
                            if (lead.pathX[i - 1] == minX) {
                                lead.pathX[i] = lead.pathX[i - 1] + (-dirX << 10);
                            } else {
                                lead.pathX[i] = minX;
                            }
                        } else if (lead.pathX[i - 1] + (dirX << 10) > maxX) {
                            if (lead.pathX[i - 1] == maxX) {
                                lead.pathX[i] = lead.pathX[i - 1] + (-dirX << 10);
                            } else {
                                lead.pathX[i] = maxX;
                            }
                        } else {
                            lead.pathX[i] = lead.pathX[i - 1] + (dirX << 10);
                        }
                        lead.pathY[i] = lead.pathY[i - 1] - (stepY << 10);
                    }
                }
            	Actor follower;
                // The follower gets arg 1, which sets its state[0] to 1. It is linked to the lead
                // through mountTarget in both directions, and its path is the lead's shifted 192
                // px (196608) lower.
                GameScene.addObject(follower = new Actor(60, GameScene.worldWidth / 2 + 73728, GameScene.viewY - (Game.sprites[16].height(0) / 2 << 10), 20, 54, 1));
                follower.mountTarget = lead;
                lead.mountTarget = follower;
                follower.sprite = new Animator(Game.sprites[20]);
                follower.sprite.setAnimation((short)1);
                follower.pathX = new int[30];
                follower.pathY = new int[30];
                follower.pathIndex = 0;
                for (int i = 0; i < 30; i++) {
                    follower.pathX[i] = lead.pathX[i];
                    follower.pathY[i] = lead.pathY[i] + 196608;
                }
                follower.state[1] = 1;
                follower.state[2] = 0;
                Actor.lastSpawn = follower;
                Player.waveLead = lead;
                break;
            }
            case 118: {
                if (state[3] != -1) {
                    return;
                }
                state[3] = 1;
                Mount boss;
                (boss = new Mount(GameScene.worldWidth / 2, GameScene.viewY + (Game.screenHeight - (Game.sprites[65].height(0) + Game.sprites[65].height(1)) + 192 << 10), 21, Mount.BOSS)).state[6] = 120;
                boss.state[1] = 15;
                boss.state[5] = 9216;
                boss.state[8] = 100;
                boss.state[9] = 1024;
                boss.state[2] = state[4];
                boss.state[3] = state[4];
                boss.setMode(13);
                boss.state[10] = 147456;
                boss.sprite = new Animator(Game.sprites[19]);
                boss.sprite.setAnimation((short)1);
                GameScene.addObject(boss);
                Mount leftGuard;
                (leftGuard = new Mount(GameScene.worldWidth / 2 - 73728, GameScene.viewY + (Game.screenHeight - (Game.sprites[65].height(0) + Game.sprites[65].height(1)) + 192 + Game.sprites[21].stepHeight(10, 0) << 10), 48, Mount.GUARD)).state[6] = 120;
                leftGuard.state[1] = 23;
                leftGuard.state[5] = 9216;
                leftGuard.state[8] = 110;
                leftGuard.state[9] = 1024;
                leftGuard.state[2] = 100;
                leftGuard.state[3] = 100;
                leftGuard.setMode(13);
                leftGuard.state[10] = 147456 + (Game.sprites[21].stepHeight(10, 0) << 10);
                leftGuard.sprite = new Animator(Game.sprites[19]);
                leftGuard.sprite.setAnimation((short)1);
                Mount rightGuard;
                (rightGuard = new Mount(GameScene.worldWidth / 2 + 73728, GameScene.viewY + (Game.screenHeight - (Game.sprites[65].height(0) + Game.sprites[65].height(1)) + 192 + Game.sprites[21].stepHeight(10, 0) << 10), 48, Mount.GUARD)).state[6] = 120;
                rightGuard.state[1] = 23;
                rightGuard.state[5] = 9216;
                rightGuard.state[8] = 110;
                rightGuard.state[9] = 1024;
                rightGuard.state[2] = 100;
                rightGuard.state[3] = 100;
                rightGuard.setMode(13);
                rightGuard.state[10] = 147456 + (Game.sprites[21].stepHeight(10, 0) << 10);
                rightGuard.sprite = new Animator(Game.sprites[19]);
                rightGuard.sprite.setAnimation((short)1);
                GameScene.addObject(leftGuard);
                GameScene.addObject(rightGuard);
                break;
            }
            case 119: {
                // Wakes the first state[4] children, so children must hold at least that many.
                // Type 50 children get state[4] = 1, which keeps them updating, and type 55 or 56
                // children get state[0] = 1, which starts spawning.
                for (int i = state[4] - 1; i >= 0; --i) {
                    switch (this.children[i].type) {
                        case 50: {
                            this.children[i].state[4] = 1;
                            break;
                        }
                        case 56:
                        case 55: {
                            this.children[i].state[0] = 1;
                            break;
                        }
                    }
                }
                break;
            }
            case 120: {
                if (Player.inRace) {
                    Actor.cutsceneRunning = true;
                    Player.resetState();
                } else if (GameScene.bossStage) {
                    GameScene.hudFlags = 8;
                }
                Actor.gameOver = true;
                GameScene.cameraReset = 0;
                if (Player.inRace) {
                    Display.playSound(8214, 1);
                    break;
                }
                Display.playSound(8215, 1);
                break;
            }
            case 121: {
                if (state[3] != -1) {
                    return;
                }
                // Type 100 triggers below are activated before autoPilot is set, because activate
                // ignores type 100 while autoPilot holds.
                for (int i = GameScene.objectCount - 1; i >= 0; i--) {
                    Actor other;
                    if ((other = GameScene.objects[i]) == null||100 != other.type||other.posY <= posY) continue;
                    other.activate();
                }
                state[3] = 1;
                GameScene.autoPilot = true;
                GameScene.fuseTimer = state[5];
                GameScene.waitTimer = state[4];
                break;
            }
        }
    }

    private final void tryActivate() {
        // A type 100 trigger whose round has started (state[0] > 0) only advances its script.
        if (type == 100&&state[0] > 0) {
        	runRound();
        	return;
        }
        int[] b = getBounds();
        // Nothing is tested until the player is below the view top. A failed test clears 0x800 so
        // the trigger can fire later; a passing test calls activate, which itself returns if 0x800
        // is already set.
        if (player.posY > GameScene.viewY) {
            switch (type) {
                case 103: 
                case 104: 
                case 107: 
                case 109: 
                case 119: 
                case 121: 
                case 102: 
                case 101: {
                    // Kind 109 sets cutsceneRunning once its bounds come within 72 px (73728) of
                    // the visible band, before it actually fires.
                    if (109 == type&&GameScene.viewY + (Game.screenHeight - (Game.sprites[65].heights[0] + Game.sprites[65].heights[1]) << 10) >= b[1] + 73728&&GameScene.viewY <= b[3] + 73728) {
                        Actor.cutsceneRunning = true;
                    }
                    // These kinds fire once their bounds overlap the visible band vertically,
                    // edges included.
                    if (GameScene.viewY + (Game.screenHeight - (Game.sprites[65].heights[0] + Game.sprites[65].heights[1]) << 10) >= b[1]&&GameScene.viewY <= b[3]) break;
                    flags &= 0xfffff7ff;
                    return;
                }
                case 106: 
                case 118: 
                case 120: {
                    // Fires once the bottom edge reaches the player's y, or when already
                    // activated. Kind 106 with state[4] = 1 also fires once its y is more than 24
                    // px below the view top.
                    if (b[3] >= player.posY||(flags & 0x800) != 0||(106 == type&&1 == state[4]&&posY > GameScene.viewY + 24576)) break;
                    flags &= 0xfffff7ff;
                    return;
                }
                case 108: {
                    // Fires while the player's hurtTimer is running and the boss target is missing
                    // or not below the trigger.
                    if (Player.hurtTimer > 0&&(Player.bossTarget == null||Player.bossTarget.posY <= posY)) break;
                    flags &= 0xfffff7ff;
                    return;
                }
                default: {
                    // Other kinds, such as 100, 116 and 117, fire when the player's y lies within
                    // the trigger's vertical extent.
                    if (player.posY >= b[1]&&player.posY <= b[3]) break;
                    flags &= 0xfffff7ff;
                    return;
                }
            }
            this.activate();
        }
    }

    private final void startRound() {
        Game.roundDone = false;
        // Game state 6 leaves the player's state, pods and action untouched.
        if (GameScene.gameState != 6) {
        	player.state[0] = 0;
            if (Player.driveMode == 0) {
            	player.setFrame(0);
            }
            player.podLeft.setAnimation((short)16);
            player.podRight.setAnimation((short)16);
            player.cancelAction();
        }
        state[0] = 1;
        roundTicks = 0;
        roundIndex = state[3];
        roundOwner = this;
        roundActive = false;
        roundTarget = null;
        // Freezes (0x200) every collidable live object, and every collidable deferred object
        // except the player. The player is frozen and its vertical speed cleared only when no
        // scroll runs.
        for (int i = 0; i < GameScene.objectCount; i++) {
            Actor other;
            if (!(other = GameScene.objects[i]).isCollidable()) continue;
            other.flags |= 0x200;
        }
        for (int i = 0; i < GameScene.deferredCount; i++) {
            Actor other;
            if (!(other = GameScene.deferredObjects[i]).isCollidable()) continue;
            if (other == Actor.player) continue;
            other.flags |= 0x200;
        }
        if (!GameScene.scrolling) {
        	player.velocityY = 0;
            player.flags |= 0x200;
        }
    }
    
    /**
     * Round script state machine kept in state[0]. 0 is idle; 1 is a lead-in of 9 ticks when
     * state[4] is nonzero; 2 plays one script step per tick until roundLengths[roundIndex] steps
     * have run; 3 waits out a countdown; 4 unfreezes everything, fires the chained trigger and
     * ends the round; 5 counts ticks and then returns to 3. Runs only from tryActivate, on the
     * owning type-100 actor.
     */
    final void runRound() {
        tick: 
        while (true) {
            switch (state[0]) {
                case 0: {
                    break tick;
                }
                case 1: {
                    ++roundTicks;
                    if (state[4] != 0&&roundTicks < 9) break tick;
                    state[0] = 2;
                    roundStep = -1;
                    Game.eventFlag = false;
                    continue;
                }
                case 2: {
                    if (++roundStep >= roundLengths[roundIndex]) {
                        state[0] = 3;
                        // Countdown start for case 3: with a visible height of 288, (144 - 72) / 8
                        // = 9. Case 3 ends once the count passes 288 / 2 / 8 = 18, ten ticks
                        // later.
                        roundTicks = ((Game.screenHeight - (Game.sprites[65].heights[0] + Game.sprites[65].heights[1]))/2 - 72) / 8;
                        return;
                    }
                    for (int i = 0; i < roundEvents[roundIndex].length; i++) {
                        int[] ev;
                        // Each event holds its type in [0], its step in [1] and an actor serial in
                        // [3]. Only events whose step equals roundStep run this tick.
                        if ((ev = roundEvents[roundIndex][i])[1] != roundStep) continue;
                        int[][] events = roundEvents[roundIndex];
                        // bit 1: previous non-type-4 event has the same type, bit 2: next one does
                        int linkFlags = 0;
                        int k = i - 1;
                        while (k >= 0) {
                            if (events[k][0] == 4) { --k; continue; }
                            if (events[k][0] == events[i][0]) { linkFlags = 1; }
                            break;
                        }
                        {
                            int n = i + 1;
                            while (n < events.length) {
                                if (events[n][0] == 4) { ++n; continue; }
                                if (events[n][0] == events[i][0]) { linkFlags |= 2; }
                                break;
                            }
                        }
                        Actor target = findActorById(ev[3]);
                        switch (ev[0]) {
                            case 0: {
                                // Picks the view position that centres point ev[4] in the visible
                                // area. Zero steps jump there; otherwise the per-step move is
                                // stored for a glide of ev[5] steps.
                                int tx = Actor.roundXs[Actor.roundIndex][ev[4]] - (Game.screenWidth >> 1 << 10);
                                int ty = Actor.roundYs[Actor.roundIndex][ev[4]] - (Game.screenHeight-(Game.sprites[65].heights[0] + Game.sprites[65].heights[1]) >> 1 << 10);
                                if ((Actor.glideSteps = ev[5]) == 0) {
                                    GameScene.viewX = tx;
                                    GameScene.viewY = ty;
                                    Actor.glideSteps = 0;
                                    break;
                                }
                                if (Actor.glideSteps != 0) {
                                    Actor.eventStepX = (tx - GameScene.viewX) / Actor.glideSteps;
                                    Actor.eventStepY = (ty - GameScene.viewY) / Actor.glideSteps;
                                    break;
                                }
                                break;
                            }
                            case 4: {
                                if (target != null) {
                                    // The player is set through setPlayerState with driveMode -1,
                                    // and a type 50 actor through setMode after state[0] = -1; any
                                    // other actor takes ev[5] as state[0]. The target is also
                                    // unfrozen.
                                    if (target.type == 0) {
                                        Player.driveMode = -1;
                                        ((Player)target).setPlayerState(ev[5]);
                                    } else if (target.type == 50) {
                                        target.state[0] = -1;
                                        ((Mount)target).setMode(ev[5]);
                                    } else {
                                        target.state[0] = ev[5];
                                    }
                                    target.flags &= 0xfffffdff;
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                if (target != null) {
                                    // Sets the frame, replaces bit 0x4000 with ev[2], and clears
                                    // the freeze (0x200) and hidden (0x100) bits.
                                    target.setFrame(ev[5]);
                                    target.flags &= 0xffffbfff;
                                    target.flags |= ev[2] << 14;
                                    target.flags &= 0xfffffdff;
                                    target.flags &= 0xfffffeff;
                                    break;
                                }
                                break;
                            }
                            case 7: {
                                GameScene.removeObject(target);
                                break;
                            }
                            case 1: {
                                // A serial of -1 clears the round target. Otherwise the target and
                                // the two counters ev[4] and ev[5] are stored.
                                int targetId = ev[3];
                                if (targetId != -1) {
                                    Actor.roundTarget = findActorById(targetId);
                                    Actor.roundActive = true;
                                    Actor.targetCount = ev[4];
                                    Actor.targetIndex = ev[5];
                                    break;
                                }
                                Actor.roundTarget = null;
                                Actor.roundActive = false;
                                break;
                            }
                            case 2: {
                                if (target != null) {
                                    int nx = Actor.roundXs[Actor.roundIndex][ev[4]];
                                    int ny = Actor.roundYs[Actor.roundIndex][ev[4]];
                                    int steps;
                                    // Zero steps place the target at once, with waitTimer 1 so the
                                    // next update clears velocityY. Otherwise only the vertical
                                    // speed is set: a rise of 30720 over 10 steps gives -3072 per
                                    // step.
                                    if ((steps = ev[5]) == 0) {
                                        target.posX = nx;
                                        target.posY = ny;
                                        target.waitTimer = 1;
                                        break;
                                    }
                                    target.velocityY = (ny - target.posY) / steps;
                                    target.waitTimer = steps;
                                    target.flags &= 0xfffffdff;
                                    target.flags &= 0xfffffeff;
                                    break;
                                }
                                break;
                            }
                            case 9: {
                                // Replaces flag bit 1, the horizontal flip, with ev[5].
                                target.flags &= 0xfffffffe;
                                target.flags |= ev[5];
                                break;
                            }
                            case 10: {
                                Game.linkTiles(ev[2], ev[3], linkFlags);
                                break;
                            }
                            case 5: {
                                Actor.eventA = ev[5];
                                Actor.eventB = ev[2];
                                Actor.eventC = ev[3];
                                break;
                            }
                        }
                    }
                    return;
                }
                case 3: {
                    ++roundTicks;
                    if (state[4] == 0||roundTicks > (Game.screenHeight - (Game.sprites[65].heights[0] + Game.sprites[65].heights[1]))/2/8) {
                        state[0] = 4;
                    }
                    // When spawnCount is positive and differs from pathIndex, the player is moved
                    // to 0, 0 once and pathIndex takes spawnCount.
                    if (pathIndex != spawnCount&&spawnCount > 0) {
                        Actor.player.posX = 0;
                        Actor.player.posY = 0;
                        pathIndex = spawnCount;
                    }
                    break tick;
                }
                case 4: {
                    // Unfreezes every live object, fires the chained trigger unless the chain
                    // entry is 255, then ends the round and retires this trigger.
                    for (int i = 0; i < GameScene.objectCount; i++) {
                        Actor other;
                        if ((other = GameScene.objects[i]) == null) continue;
                        other.flags &= 0xfffffdff;
                    }
                    if (Actor.roundChains[roundIndex] != 255) {
                        findActorById(roundChains[roundIndex]).activate();
                    }
                    roundIndex = -1;
                    dead = true;
                    Actor.roundOwner = null;
                    break tick;
                }
                case 5: {
                    // With a visible height of 288 the limit is 1 + 72 / 18 = 5. After it, case 3
                    // resumes with the count at -1.
                    if (++roundTicks > 1 + ((Game.screenHeight - (Game.sprites[65].heights[0] + Game.sprites[65].heights[1]))/2 - 72) / 18) {
                        state[0] = 3;
                        roundTicks = -1;
                        return;
                    }
                    break tick;
                }
            }
            break;
        }
    }

    /**
     * While bossHits is positive it flies away: 12 px per tick toward the nearer screen side and 6
     * px per tick down. Otherwise it is shifted by the view's offset from lastViewX and moved by a
     * quarter of velocityY.
     */
    private final void updateHover() {
        if (Game.bossHits > 0) {
            // Both distances are in fixed point: 12288 is 12 px and 6144 is 6 px.
            if (posX - GameScene.viewX >> 10 < Game.screenWidth / 2) {
                posX -= 12288;
            } else {
                posX += 12288;
            }
            posY += 6144;
            return;
        }
        // Subtracting the view's movement since the last tick keeps the actor at the same screen
        // x.
        posX -= GameScene.viewX - GameScene.lastViewX;
        posY += velocityY / 4;
    }

    private final void finishAnim() {
        // When the animation ends, the actor dies, its state[0] becomes 1, and the shared
        // attacking flag clears.
        if (isAnimFinished()) {
            dead = true;
            state[0] = 1;
            Actor.attacking = false;
        }
    }

    private final void updateWait() {
        switch (state[0]) {
            case 0: {
                // state[2] counts down the wait; then the actor switches to sprite 40 frame 3 and
                // dies when that animation ends.
                if (state[2] > 0) {
                    state[2]--;
                    return;
                }
                state[0] = 1;
                spriteId = 40;
                setFrame(3);
                animStep = 0;
                return;
            }
            case 1: {
                if (isAnimFinished()) {
                    dead = true;
                }
                return;
            }
        }
    }

    /**
     * Kind 70 with arg 2 or 3: rises state[2] per tick until at or above state[3], or on a tile of
     * value 1, then plays the end animation from sprite 40 and dies when it finishes. The sound
     * plays only when GameScene.lastFrameFlag is set.
     */
    private final void updateWalk() {
        switch (state[0]) {
            case 0: {
                posY -= state[2];
                // state[3] is a fixed-point height, while tileAt takes pixels, hence the shifts.
                if (posY > state[3]&&1 != GameScene.tileAt(posX >> 10, posY >> 10)) return;
                state[0] = 1;
                spriteId = 40;
                setFrame(3);
                boxesStale = true;
                boundsStale = true;
                animStep = 0;
                if (!GameScene.lastFrameFlag) return;
                Display.playSound(8217, 1);
                return;
            }
            case 1: {
                if (isAnimFinished()) {
                    dead = true;
                }
                return;
            }
        }
    }

    private final void updateChase() {
        // state[0] 1 means the end animation is playing, and the actor dies when it finishes.
        // parent must be a Mount for the canMount check.
        if (1 == state[0]) {
            if (isAnimFinished()) {
                dead = true;
            }
            return;
        }
        if (((Mount) parent).canMount() && 1 == GameScene.tileAt(posX >> 10, posY >> 10)) {
            state[0] = 1;
            spriteId = 40;
            setFrame(1);
            this.animStep = 0;
            animTick = 0;
            animDone = false;
            advanceOffset();
            return;
        }
        if (this.mountTarget != null) {
            if (this.mountTarget.collidesAt(posX, posY)) {
                // A type 0 target is hit through the static triggerAction, a type 1 target through
                // its own triggerSub.
                switch (this.mountTarget.type) {
                    case 0: {
                        Player.triggerAction(4);
                        break;
                    }
                    case 1: {
                        ((Player)this.mountTarget).triggerSub(4);
                        break;
                    }
                }
                state[0] = 1;
                spriteId = 40;
                setFrame(1);
                this.animStep = 0;
                animTick = 0;
                animDone = false;
                advanceOffset();
                return;
            }
            if (15 != this.mountTarget.type) {
                if (GameScene.enemyCount > 0) {
                    int best = 0;
                    Actor bestActor = null;
                    for (int i = 0; i < GameScene.enemyCount; i++) {
                        // Candidates must be in state 0, before the last fifth of their frame's
                        // steps, and within 240 px (245760) in x plus y distance. Among them, the
                        // one with the smallest signed sum (posX - x) + (posY - y) is kept.
                        if (0 != GameScene.enemies[i].state[0]) continue;
                        byte step = GameScene.enemies[i].animStep;
                        SpriteData sd = Game.sprites[GameScene.enemies[i].spriteId];
                        short enemyFrame = GameScene.enemies[i].frame;
                        if (step >= 4 * sd.frameCount[enemyFrame]/5||(GameScene.enemies[i].posX - posX > 0?GameScene.enemies[i].posX - posX:-(GameScene.enemies[i].posX - posX)) + (GameScene.enemies[i].posY - posY > 0?GameScene.enemies[i].posY - posY:-(GameScene.enemies[i].posY - posY)) >= 245760||(bestActor != null&&best <= posX - GameScene.enemies[i].posX + posY - GameScene.enemies[i].posY)) continue;
                        best = posX - GameScene.enemies[i].posX + posY - GameScene.enemies[i].posY;
                        bestActor = GameScene.enemies[i];
                    }
                    if (bestActor != null) {
                        this.mountTarget = bestActor;
                        int[] tb = this.mountTarget.getBounds();
                        // state[5] records which side of the target's centre the actor is on: 3
                        // below right, 2 below left, 1 above right, 0 above left, with y growing
                        // down.
                        if (posY > (tb[1] + tb[3])/2) {
                            if (posX > (tb[0] + tb[2])/2) {
                                state[5] = 3;
                            } else {
                                state[5] = 2;
                            }
                        } else if (posX > (tb[0] + tb[2])/2) {
                            state[5] = 1;
                        } else {
                            state[5] = 0;
                        }
                    }
                }
            } else if (1 == this.mountTarget.state[0]) {
                // Once a type 15 target reaches state 1 it is dropped, and the actor ends on the
                // first enemy whose boxes contain its position.
                this.mountTarget = null;
                for (int i = 0; i < GameScene.enemyCount; i++) {
                    if (this.mountTarget == GameScene.enemies[i]||!GameScene.enemies[i].collidesAt(posX, posY)) continue;
                    state[0] = 1;
                    spriteId = 40;
                    setFrame(1);
                    this.animStep = 0;
                    animTick = 0;
                    animDone = false;
                    advanceOffset();
                    return;
                }
            }
        }
        if (this.mountTarget == Actor.player && 1 == Player.driveMode) {
            this.mountTarget = null;
        }
        // An actor that leaves the near-view area is marked dead, but still moves this tick.
        if (!isNearView()) {
            dead = true;
        }
        if (this.mountTarget == null || (this.mountTarget != Actor.player&&8 == this.mountTarget.state[0])) {
            // Straight flight at heading state[4] with speed state[2], when there is no target or
            // a non-player target is in state 8.
            int dx = Game.cosOf(state[4]) * state[2] / 1000;
            int dy = Game.sinOf(state[4]) * state[2] / 1000;
            posX += dx;
            posY += dy;
            return;
        }
        // A target that is not type 15 is steered toward only once every 6 updates. In between,
        // the actor flies straight.
        if (cooldown > 0 && 15 != this.mountTarget.type) {
            --cooldown;
        } else {
            // Steering happens only while the actor is above the target, in mode 5, or in game
            // state 6; otherwise the cooldown resets and it flies straight.
            if (posY < this.mountTarget.posY || 5 == state[1] || 6 == GameScene.gameState) {
                int angle;
                this.cooldown = 6;
                if (15 == this.mountTarget.type) {
                    int[] tb = this.mountTarget.getBounds();
                    // For a type 15 target, the actor aims at a point a quarter of the way in from
                    // the target's corner on its own side, not at the centre.
                    angle = (posY > (tb[1] + tb[3])/2?(posX > (tb[0] + tb[2])/2?Game.angleTo((3 * tb[2] + tb[0])/4 - posX >> 10, (3 * tb[3] + tb[1])/4 - posY >> 10):Game.angleTo((tb[2] + 3 * tb[0])/4 - posX >> 10, (3 * tb[3] + tb[1])/4 - posY >> 10)):(posX > (tb[0] + tb[2])/2?Game.angleTo((3 * tb[2] + tb[0])/4 - posX >> 10, (tb[3] + 3 * tb[1])/4 - posY >> 10):Game.angleTo((tb[2] + 3 * tb[0])/4 - posX >> 10, (tb[3] + 3 * tb[1])/4 - posY >> 10)));
                } else {
                    int[] tb;
                    angle = Game.angleTo(((tb = this.mountTarget.getBounds())[0] + tb[2])/2 - posX >> 10, (tb[1] + tb[3])/2 - posY >> 10);
                }
                // Rounds to the nearest multiple of 15: 52 gives 45, while 53 becomes 68 and then
                // 60.
                if (angle % 15 > 7) {
                    angle = (angle + 15) % 360;
                }
                int snapped;
                // turn by at most one 15 degree step per update
                if (((snapped = angle / 15 * 15) - state[4] > 0?snapped - state[4]:-(snapped - state[4])) > 15&&(snapped - state[4] > 0?snapped - state[4]:-(snapped - state[4])) < 345) {
                    if ((snapped - state[4] > 0?snapped - state[4]:-(snapped - state[4])) <= 180) {
                        if (snapped > state[4]) {
                            if (snapped - state[4] <= 45) {
                                state[4] = (state[4] + 15) % 360;
                            }
                        } else if (state[4] - snapped <= 45) {
                            state[4] = (state[4] - 15 + 360) % 360;
                        }
                    } else if (snapped > state[4] && state[4] + 360 - snapped <= 45) {
                        state[4] = (state[4] - 15 + 360) % 360;
                    } else if (snapped + 360 - state[4] <= 45) {
                        state[4] = (state[4] + 15) % 360;
                    }
                } else {
                    state[4] = snapped;
                }
                // One frame per 15 degree heading, so frames 0 to 23.
                setFrame(state[4] / 15);
                int stepX = Game.cosOf(state[4]) * state[2] / 1000;
                int stepY = Game.sinOf(state[4]) * state[2] / 1000;
                posX += stepX;
                posY += stepY;
                return;
            }
            cooldown = 6;
        }
        int dx = Game.cosOf(state[4]) * state[2] / 1000;
        int dy = Game.sinOf(state[4]) * state[2] / 1000;
        posX += dx;
        posY += dy;
    }

    private final void updatePatrol() {
        if (1 == state[0]) {
            if (isAnimFinished()) {
                dead = true;
            }
            return;
        }
        if (!isNearView()) {
            dead = true;
        }
        switch (state[0]) {
            case 0: {
                ++state[3];
                // state[3] counts the ticks spent in mode 0. The target is dropped once the actor
                // is above it, or when the target is in state 1, 2 or 33.
                if (this.mountTarget != null && (posY < this.mountTarget.posY || 1 == this.mountTarget.state[0]||2 == this.mountTarget.state[0]||33 == this.mountTarget.state[0])) {
                    this.mountTarget = null;
                }
                // Aims only while more than the height of sprite 8's cell 1 below the target.
                // Otherwise it keeps its heading.
                if (this.mountTarget != null&&posY - (Game.sprites[8].heights[1] << 10) > this.mountTarget.posY) {
                    state[4] = Game.angleTo(this.mountTarget.posX - posX >> 10, this.mountTarget.posY - posY >> 10) % 360;
                    setFrame(state[4] / 15);
                }
                int dx = Game.cosOf(state[4]) * state[2] / 1000;
                int dy = Game.sinOf(state[4]) * state[2] / 1000;
                posX += dx;
                posY += dy;
                return;
            }
            case 2: {
                // Rises half a pixel (512) per tick heading 270 while state[3] counts down, then
                // plays frame 29. When that ends it returns to mode 0 on frame 18.
                --state[3];
                state[4] = 270;
                posY -= 512;
                if (state[3] < 0) {
                    state[0] = 3;
                    setFrame(29);
                    return;
                }
                return;
            }
            case 3: {
                if (isAnimFinished()) {
                    state[0] = 0;
                    setFrame(18);
                    state[4] = 270;
                }
                return;
            }
        }
    }

    private final void updateTrail() {
        if (trailX == null||trailY == null||state[0] != 0) {
            return;
        }
        // Shifts row 0 down by one. The new head at index 8 is attachment point 2 of sprite 8 plus
        // the current step, and index 9 lies one further step on. Only row 0 is updated.
        for (int i = 1; i < 9; i++) {
            trailX[0][i - 1] = trailX[0][i];
            trailY[0][i - 1] = trailY[0][i];
        }
        short cell = Game.sprites[8].cellIds[frame][animStep];
        int mask = flags ^ Game.sprites[8].flipMasks[frame][animStep];
        short attach = Game.sprites[8].attachPoints[cell][2];
        int ax = Game.sprites[8].getAttachX(attach, cell, 2, mask);
        int ay = Game.sprites[8].getAttachY(attach, cell, 2, 0, mask);
        trailX[0][8] = (posX >> 10) + ax + Game.sprites[8].stepX[frame][animStep];
        trailY[0][8] = (posY >> 10) + ay + Game.sprites[8].stepY[frame][animStep];
        trailX[0][9] = trailX[0][8] + Game.sprites[8].stepX[frame][animStep];
        trailY[0][9] = trailY[0][8] + Game.sprites[8].stepY[frame][animStep];
    }

    private final void updateFollow() {
        Actor previousTarget = this.mountTarget;
        // The target is kept while the player is at least 64 px (65536) below it and the marker is
        // in view, and, when mountLocked is set, while it is not in mode 22 or 24. Otherwise the
        // marker snaps 96 px above the player and drops the target.
        if (this.mountTarget != null&&Actor.player.posY - this.mountTarget.posY >= 65536&&isInView()&&(!Mount.mountLocked||22 != this.mountTarget.state[1]&&24 != this.mountTarget.state[1])) {
            if (this.cooldown > 0) {
                --this.cooldown;
            }
        } else {
            posX = player.posX;
            posY = player.posY - 98304;
            --this.cooldown;
            this.mountTarget = null;
        }
        if (this.cooldown <= 0) {
            // A search happens whenever cooldown reaches zero, and only in the race with no
            // target. Setting it back to 1 means the next loss of the target triggers a search one
            // tick later.
            this.cooldown = 1;
            if (this.mountTarget == null&&Player.inRace) {
                int best = -1;
                int bestDist = 100000;
                Actor[] enemies = GameScene.enemyBuffer;
                int count = GameScene.activeEnemyCount;
                for (int i = 0; i < count; i++) {
                    // Candidates must be visible, or in mode 28 with part of their step height
                    // below the view top. They must also not be mountable, not in state 1 or 33,
                    // and not in mode 12.
                    if (enemies[i] != null && (enemies[i].isInsideView() || 28 == enemies[i].state[1] && enemies[i].posY
                            + (Game.sprites[enemies[i].spriteId].stepHeight(enemies[i].frame, enemies[i].animStep) << 10 << 2) / 6 > GameScene.viewY)
                            && !((Mount) enemies[i]).canMount() && enemies[i].state[0] != 1 && enemies[i].state[0] != 33
                            && enemies[i].state[1] != 12) {
                        // The distance is how far above the player the enemy is, in pixels, and
                        // must exceed 96. With enemies 120 and 200 px above, 120 wins, and one 80
                        // px above is skipped. A candidate outside modes 22 and 24 also replaces a
                        // best choice that is in those modes.
                        int dist = Actor.player.posY - enemies[i].posY >> 10;
                        if ((-1 == best || dist < bestDist || (24 == enemies[best].state[1] || 22 == enemies[best].state[1]) && 22 != enemies[i].state[1]
                                && 24 != enemies[i].state[1]) && dist > 96) {
                            bestDist = dist;
                            best = i;
                        }
                    }
                }
                if (best != -1) {
                    this.mountTarget = enemies[best];
                }
            }
            // The sound plays only when a target is gained after having none, under the same
            // boss-stage rule as drawing.
            if (Player.inRace&&previousTarget == null&&this.mountTarget != null&&(!GameScene.bossStage||(GameScene.hudFlags & 2) != 0)) {
                Display.playSound(8211, 1);
            }
        }
        // A target in state 1, 33 or 2 is dropped and the cooldown is cleared, so a new search
        // runs next update.
        if (this.mountTarget != null&&(1 == this.mountTarget.state[0]||33 == this.mountTarget.state[0]||2 == this.mountTarget.state[0])) {
            this.mountTarget = null;
            this.cooldown = 0;
        }
        if (this.mountTarget != null) {
            int[] tb = this.mountTarget.getBounds();
            posX = (tb[0] + tb[2])/2;
            posY = (tb[1] + tb[3])/2;
            // A new target restarts the lock: state[1] counts 8 updates down to zero, then
            // state[0] becomes 1.
            if (this.mountTarget != previousTarget) {
                state[0] = 0;
                state[1] = 8;
            }
            switch (state[0]) {
                case 0: {
                    --state[1];
                    if (0 != state[1]) break;
                    state[0] = 1;
                    break;
                }
            }
        }
    }

    private final void drawTarget(Graphics graphics) {
        if (this.mountTarget != null) {
            int x = posX - GameScene.viewX >> 10;
            int y = posY - GameScene.viewY >> 10;
            // The four corners start out by state[1] * max(state[1], 5) * 1.5 px and close in as
            // state[1] falls. state[1] = 8 gives 96 px, and 2 gives 15 px.
            if (state[1] > 0) {
                Game.sprites[38].drawFrame(graphics, 0, x - state[1] * (5 >= state[1]?5:state[1]) * 24 / 16, y - state[1] * (5 >= state[1]?5:state[1]) * 24 / 16, 0);
                Game.sprites[38].drawFrame(graphics, 1, x + state[1] * (5 >= state[1]?5:state[1]) * 24 / 16, y - state[1] * (5 >= state[1]?5:state[1]) * 24 / 16, 0);
                Game.sprites[38].drawFrame(graphics, 3, x - state[1] * (5 >= state[1]?5:state[1]) * 24 / 16, y + state[1] * (5 >= state[1]?5:state[1]) * 24 / 16, 0);
                Game.sprites[38].drawFrame(graphics, 2, x + state[1] * (5 >= state[1]?5:state[1]) * 24 / 16, y + state[1] * (5 >= state[1]?5:state[1]) * 24 / 16, 0);
                return;
            }
            // Once locked, the marker shows frame 4 when tickCount % 10 is 6 to 9, and frame 5 on
            // the other six ticks.
            if (GameScene.tickCount % 10 > 5) {
                Game.sprites[38].drawFrame(graphics, 4, x, y, 0);
                return;
            }
            Game.sprites[38].drawFrame(graphics, 5, x, y, 0);
        }
    }

    private final void updateMount() {
        // Phase 1: the pair descends 1.5 px (1536) per tick. When the lead is 24 px below the view
        // top, both move to phase 2.
        if (state[1] == 1) {
            GameScene.levelClearPending = false;
            posY += 1536;
            if (state[0] == 0 && posY > GameScene.viewY + 24576) {
                state[1] = 2;
                mountTarget.state[1] = 2;
            }
            return;
        }
        if (state[1] == 2) {
            posY -= 1536;
            // In phase 2 the follower drops a net 1.5 px per tick until it is 192 px below the
            // lead. Then both go to phase 0 and levelClearPending is set.
            if (state[0] == 1 && posY < mountTarget.posY + 196608) {
                posY += 3072;
                return;
            } else if (state[0] == 1 && posY >= mountTarget.posY + 196608) {
                state[1] = 0;
                mountTarget.state[1] = 0;
                GameScene.levelClearPending = true;
                return;
            }
            return;
        }
        if (state[1] == 3) {
            GameScene.levelClearPending = false;
            posY -= 1536;
            if (state[0] == 0) {
                switch (frame) {
                    case 6: {
                        setFrame(4);
                        break;
                    }
                    case 7: {
                        setFrame(5);
                        break;
                    }
                    default: {
                        if (!isAnimFinished()) break;
                        setFrame(0);
                    }
                }
            }
            // The follower climbs an extra 3 px per tick and closes 3 px horizontally on the lead.
            // Once it is within half of sprite 16's height below the lead, both go to phase 4.
            if (state[0] == 1 && posY > mountTarget.posY + (Game.sprites[16].heights[0] / 2 << 10)) {
                posY -= 3072;
                if (posX > mountTarget.posX + 3072) {
                    posX -= 3072;
                } else if (posX < mountTarget.posX - 3072) {
                    posX += 3072;
                }
            } else if (state[0] == 1 && posY <= mountTarget.posY + (Game.sprites[16].heights[0] / 2 << 10) + 2) {
                state[1] = 4;
                mountTarget.state[1] = 4;
                return;
            }
            return;
        }
        if (state[1] == 0) {
            int tx;
            posY -= 1536;
            if (state[0] == 1 && state[2] != 1) {
                sprite.setAnimation((short)1);
                sprite.update();
            }
            // A follower with state[2] = 1 tracks the player's x until it is more than 48 px from
            // the lead. It then clears state[2] and follows the path.
            if (state[0] == 1 && state[2] == 1) {
                posX = player.posX;
                if ((posX - mountTarget.posX > 0?posX - mountTarget.posX:-(posX - mountTarget.posX)) >> 10 > 48) {
                    state[2] = 0;
                }
            }
            if (state[0] == 0||state[0] == 1 && state[2] == 0) {
                if (pathIndex != -1) {
                    int px = pathX[pathIndex];
                    int py = pathY[pathIndex];
                    // The next waypoint is taken once the actor has risen above the current one.
                    // pathIndex becomes -1 after the last waypoint.
                    if (posY < py) {
                        if (pathIndex < pathY.length - 1) {
                            ++pathIndex;
                        } else {
                            pathIndex = -1;
                        }
                    }
                    if (posX < px) {
                        if (state[0] == 0) {
                            // Moving right, the lead goes from frame 0 or 5 to 3, and to 7 once 3
                            // finishes. A 6 is turned into a 4, and a finished 4 returns to 0.
                            switch (frame) {
                                case 0: 
                                case 5: {
                                    setFrame(3);
                                    break;
                                }
                                case 4: {
                                    if (!isAnimFinished()) break;
                                    setFrame(0);
                                    break;
                                }
                                case 6: {
                                    setFrame(4);
                                    break;
                                }
                                case 3: {
                                    if (!isAnimFinished()) break;
                                    setFrame(7);
                                    break;
                                }
                            }
                        }
                        // Moves 1.5 px toward the waypoint. The follower also closes up to 1.5 px
                        // toward the lead's x, nudged toward the waypoint. The final clamp stops
                        // it from passing the waypoint.
                        posX += 1536;
                        if (state[0] == 1) {
                            if ((tx = mountTarget.posX) > px) {
                                tx -= 1536;
                            } else if (tx < px) {
                                tx += 1536;
                            }
                            if (posX > tx) {
                                posX -= 1536;
                                if (posX < tx) {
                                    posX = tx;
                                }
                            } else if (posX < tx) {
                                posX += 1536;
                                if (posX > tx) {
                                    posX = tx;
                                }
                            }
                        }
                        if (posX > px) {
                            posX = px;
                        }
                    } else if (posX > px) {
                        if (state[0] == 0) {
                            // Moving left mirrors the right-hand case: frame 0 or 4 goes to 2, a
                            // finished 2 goes to 6, a 7 goes to 5, and a finished 5 returns to 0.
                            switch (frame) {
                                case 0: 
                                case 4: {
                                    setFrame(2);
                                    break;
                                }
                                case 2: {
                                    if (!isAnimFinished()) break;
                                    setFrame(6);
                                    break;
                                }
                                case 7: {
                                    setFrame(5);
                                    break;
                                }
                                case 5: {
                                    if (!isAnimFinished()) break;
                                    setFrame(0);
                                }
                            }
                        }
                        posX -= 1536;
                        if (state[0] == 1) {
                            if ((tx = mountTarget.posX) > px) {
                                tx -= 1536;
                            } else if (tx < px) {
                                tx += 1536;
                            }
                            if (posX > tx) {
                                posX -= 1536;
                                if (posX < tx) {
                                    posX = tx;
                                }
                            } else if (posX < tx) {
                                posX += 1536;
                                if (posX > tx) {
                                    posX = tx;
                                }
                            }
                        }
                        if (posX < px) {
                            posX = px;
                        }
                    } else if (state[0] == 0) {
                        switch (frame) {
                            case 6: {
                                setFrame(4);
                                break;
                            }
                            case 7: {
                                setFrame(5);
                                break;
                            }
                            default: {
                                if (!isAnimFinished()) break;
                                setFrame(0);
                            }
                        }
                    }
                    return;
                }
                if (state[0] == 0) {
                    switch (frame) {
                        case 6: {
                            setFrame(4);
                            break;
                        }
                        case 7: {
                            setFrame(5);
                            break;
                        }
                        default: {
                            if (!isAnimFinished()) break;
                            setFrame(0);
                            break;
                        }
                    }
                }
            }
            return;
        }
        if (state[1] == 4) {
            // Phase 4 climbs 3 px per tick. Once a full screen height above the view, the actor
            // dies and clears waveLead.
            posY -= 3072;
            if (posY < GameScene.viewY - (Game.screenHeight << 10)) {
                dead = true;
                Player.waveLead = null;
            }
            return;
        }
    }

    private final void drawHook(Graphics graphics) {
        Game.sprites[16].hudDirty = 1;
        // Only the follower (state[0] = 1) draws a three-line rope from half of sprite 16's height
        // below the lead down to itself. It draws its animator only in phase 0 while not tracking
        // the player.
        if (state[0] == 1) {
            int x1 = mountTarget.posX - GameScene.viewX >> 10;
            int y1 = mountTarget.posY + (Game.sprites[16].heights[0] / 2 << 10) - GameScene.viewY >> 10;
            int x2 = posX - GameScene.viewX >> 10;
            int y2 = posY - GameScene.viewY >> 10;
            sprite.setPosition(posX - GameScene.viewX >> 10, posY - GameScene.viewY >> 10);
            graphics.setColor(2763306);
            graphics.drawLine(x1, y1, x2, y2);
            graphics.setColor(5197647);
            graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
            graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
            if (state[1] == 0 && state[2] != 1) {
                sprite.draw(graphics);
            }
        }
        draw(graphics);
    }

    private final void updateSpawn() {
        int gap = Game.sprites[1].widths[0] << 10;
        // Rises 10 px (10240) per tick. The horizon quarter is rounded down to a whole pixel by
        // clearing the low 10 bits.
        posY -= 10240;
        // Spawns three rising walkers every tick while above the threshold and state[2] is
        // positive. They sit a third of sprite 1's width apart, rising 7.5 px (7680) per tick to
        // state[3]. state[2] = 6 gives two volleys (6, 3, 0).
        if (posY < state[1] + (GameScene.horizonY / 4&~0x3ff) && state[2] > 0) {
            Actor middle;
            (middle = new Actor(70, posX, posY, 8, 4, 2)).setFrame(26);
            GameScene.addObject(middle);
            middle.state[0] = 0;
            middle.state[3] = posY - (GameScene.horizonY / 4&~0x3ff);
            middle.state[2] = 7680;
            Actor left;
            (left = new Actor(70, posX - gap / 3, posY, 8, 4, 2)).setFrame(26);
            GameScene.addObject(left);
            left.state[0] = 0;
            left.state[3] = posY - (GameScene.horizonY / 4&~0x3ff);
            left.state[2] = 7680;
            Actor right;
            (right = new Actor(70, posX + gap / 3, posY, 8, 4, 2)).setFrame(26);
            GameScene.addObject(right);
            right.state[0] = 0;
            right.state[3] = posY - (GameScene.horizonY / 4&~0x3ff);
            right.state[2] = 7680;
            state[2] -= 3;
            Player.launchCooldown = 10;
            if (Actor.bossActor != null) {
                Actor.bossActor.dead = true;
                Actor.bossActor = null;
            }
        }
        if (posY < 0) {
            dead = true;
        }
    }
}
