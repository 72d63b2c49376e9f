/*
 * Runs one tick of a flying or driving enemy: tick() plays the spawn flash, settles dropped mines
 * once per game tick, then dispatches on state[0] to dying, leaving, arriving, stunned or active
 * handling. Active enemies first run checkHits(), then behave() picks a movement routine by mode
 * and fires homing shots or drops mines, which are new kind 70 actors added to GameScene. Damage
 * goes through takeHit(), which turns the enemy into an explosion, or for the boss into the long
 * death of updateBossDeath(). Positions are fixed point with 10 fraction bits, so 1024 is one
 * pixel, and mountLocked and mineTick are static, shared by every instance. Whenever the enemy
 * moves, its children are shifted by the same amount so they ride along.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Enemies, spawners and the boss (Actor kinds 50, 51, 55 and 56). Kind 50 flies; kind 51 drives on
 * the road (walls block it, its shots burst on walls, the aim marker leaves it alone). Actor runs
 * the spawners 55/56 itself and calls tick() for 50/51.
 *
 * state: [0] 0 active, 1 dying (explosion, then dead), 2 arriving (mode 13: flies in, cannot hit
 * or be hit), 8 leaving (flies off, then dead, no kill), 33 the boss's long death, 34 stunned by a
 * ram, -1 a round script's setMode follows; [1] mode; [2] hit points; [3] full hit points; [4] 1
 * woken by a 119 trigger or spawned (Actor updates it off screen); [5] speed (fixed point per
 * tick); [6] ticks between shots; [7] ticks since the last shot; [8] value: coins for the kill;
 * [9] shot speed, 1024 = 6 px per tick; [10] station: y below the view's top (0 = none yet);
 * [11] ticks left waiting on a path point, or the home x (pixels) of a weaving escort; [12] the
 * mode an arriving enemy takes (0: 23); [13] the current phase's counter (stun, time on station,
 * the boss's death; 1 = charging or diving, deployed); [14] sideways direction, 1 or -1.
 */
class Mount extends Actor {
    /** Staged enemies (modes 22 and 24) are shut: armoured, silent, not kept by the aim marker. */
    static boolean mountLocked;
    /**
     * Non-null only for modes 22 and 24: makeStage sets it, and takeHit clears it on death so the
     * explosion draws normally.
     */
    Stage stage;
    /** Ticks left of the spawn flash (sprite); -1 until its first tick. */
    private int flashLeft = -1;
    /**
     * Ticks until the car can ram this enemy again: checkHits sets it to 20 and tick() counts it
     * down first thing.
     */
    private int ramCooldown;
    /** The special-attack actor (kind 15/16) that last hit it, so one attack hits once. */
    private Actor lastAttack;
    /**
     * The tickCount of the last updateMines scan, so the scan over all objects runs once per game
     * tick however many enemies tick. At -1 the first call always runs.
     */
    private static int mineTick = -1;

    /**
     * Subtracted from state[2]: an enemy with 12 hit points takes 3 missiles, 12 bursts, 2 special
     * attacks or 4 rams.
     */
    static final int MISSILE_DAMAGE = 4;
    static final int BURST_DAMAGE = 1;
    static final int ATTACK_DAMAGE = 6;
    static final int RAM_DAMAGE = 3;
    /** Ticks an ordinary enemy keeps its station in the view before it leaves. */
    static final int STATION_TICKS = 300;
    /** Ticks a dropped mine waits before it goes off by itself. */
    static final int MINE_FUSE = 60;
    /** Group of the level-9 boss and of its guards (trigger 118). */
    static final int BOSS = 100;
    /**
     * Boss and guards never leave after STATION_TICKS and are never stunned by a ram.
     */
    static final int GUARD = 101;

    /** The cell a staged enemy shows: column and row of its sprite set's animations. */
    static final class Stage {
        SpriteData spriteSet;
        int col;
        int row;
    }

    Mount(int kind, int x, int y, int sprite, int group, int arg) {
        super(kind, x, y, sprite, group, arg);
    }

    /**
     * Shortcut for a flying enemy (kind 50).
     */
    Mount(int x, int y, int sprite, int group) {
        super(50, x, y, sprite, group);
    }

    /** One update of a kind 50/51 enemy. */
    void tick() {
        if (sprite != null) {
            updateFlash();
        }
        updateMines();
        // Every staged enemy recomputes the same flag from tickCount, so all mounts shut and open
        // together. For example, tickCount 205 gives 85, which is shut. With no staged enemy
        // ticking, the flag keeps its last value.
        if (state[1] == 22 || state[1] == 24) {
            mountLocked = GameScene.tickCount % 120 >= 80;
        }
        if (ramCooldown > 0) {
            ramCooldown--;
        }
        // Kept so the children can be moved by the same delta at the end.
        int x0 = posX;
        int y0 = posY;
        switch (state[0]) {
            case 1:
                // The dying case returns at once, so its children stay where they are.
                if (isAnimFinished()) {
                    dead = true;
                }
                return;
            case 33:
                updateBossDeath();
                return;
            case 8:
                // Leaves by moving up the world at twice its speed.
                posY -= state[5] << 1;
                int[] b = getBounds();
                // Gone once its bottom is more than 32 px above the view's top, or its top is
                // below the view's bottom.
                if (b[3] < GameScene.viewY - 32768 || b[1] > GameScene.viewY + GameScene.horizonY) {
                    dead = true;
                }
                break;
            case 2:
                arrive();
                break;
            case 34:
                checkHits();
                // Checked again because checkHits may have killed it (state 1 or 33). The 16-tick
                // count comes from the ram.
                if (state[0] == 34 && --state[13] <= 0) {
                    state[0] = 0;
                }
                break;
            default:
                // A pending -1 simply becomes active.
                if (state[0] < 0) {
                    state[0] = 0;
                }
                checkHits();
                // checkHits may have killed or stunned it this tick, and then no mode runs.
                if (state[0] == 0) {
                    behave();
                }
                break;
        }
        if (children != null && (posX != x0 || posY != y0)) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].posX += posX - x0;
                    children[i].posY += posY - y0;
                }
            }
        }
    }

    /** What the mode does while active (state[0] 0). */
    private void behave() {
        switch (state[1]) {
            case 9:
                charge();
                break;
            case 12:
                // Crosses from side to side at full speed (a flyer over the walls, a ground
                // vehicle between them), dropping mines in view.
                if (state[14] == 0) {
                    // The direction comes from the serial's parity, so neighbours start apart.
                    state[14] = (serial & 1) == 0 ? 1 : -1;
                }
                int x = posX;
                moveBy(state[14] * state[5], 0);
                // Reverses when moveBy did nothing (a vehicle against a wall) or when it is within
                // 24 px of a world edge.
                if (posX == x || posX < 24576 || posX > GameScene.worldWidth - 24576) {
                    state[14] = -state[14];
                }
                // Short-circuit: the reload timer counts only while it is in view.
                if (isInView() && reload()) {
                    dropMine();
                }
                break;
            case 13:
                // Mode 13 idles until it is woken or near the camera. Then arrive() flies it in as
                // state 2.
                if (state[4] != 0 || isNearCamera()) {
                    state[0] = 2;
                }
                break;
            case 15:
            case 23:
            case 29:
                keepStation();
                break;
            case 20:
                // Left half of the world: it weaves (23). Right half: it becomes a staged mount
                // that drives right (24).
                setMode(posX < GameScene.worldWidth / 2 ? 23 : 24);
                break;
            case 22:
            case 24:
                turret();
                break;
            case 28:
                dive();
                break;
            default:
                // 4, 5, 8, 19: along the path, then swaying.
                if (!followPath()) {
                    sway();
                }
                // reload() restarts its timer even when the player can't be seen, so that shot is
                // skipped and the full wait begins again.
                if (!reload() || !canSeePlayer()) {
                    break;
                }
                int aim = aimAtPlayer();
                if (state[1] == 8) {
                    dropMine();
                } else if (state[1] == 19) {
                    // Two shots 15 degrees either side of the aim. For example, aim 90 gives 75
                    // and 105.
                    fire(4, (aim + 345) % 360);
                    fire(4, (aim + 15) % 360);
                } else {
                    fire(state[1] == 5 ? 5 : 4, aim);
                }
                break;
        }
    }

    /**
     * Sets the mode and starts it. 13 (arrive) keeps the present mode in state[12] to take on
     * arrival; 22 and 24 get a stage. state[0] becomes 0 (2 for 13).
     */
    void setMode(int mode) {
        if (mode == 13) {
            // A repeated setMode(13) keeps the remembered mode instead of overwriting it with 13.
            if (state[1] != 13) {
                state[12] = state[1];
            }
            state[0] = 2;
        } else {
            state[0] = 0;
        }
        state[1] = mode;
        // Shot timer and phase counter restart, so the new mode begins from scratch.
        state[7] = 0;
        state[13] = 0;
        if (mode == 22 || mode == 24) {
            makeStage();
        }
        // The mode can change what is drawn, so bounds and hit boxes must be recomputed.
        boundsStale = true;
        boxesStale = true;
    }

    /** Ground vehicles (kind 51) and arriving enemies: the aim marker skips them. */
    boolean canMount() {
        return type == 51 || state[0] == 2;
    }

    void drawMount(Graphics graphics) {
        // Screen pixels: the view origin is subtracted before the 10 fraction bits are shifted
        // off.
        int x = posX - GameScene.viewX >> 10;
        int y = posY - GameScene.viewY >> 10;
        if (stage != null && (state[1] == 22 || state[1] == 24)) {
            stage.spriteSet.drawCell(graphics, stage.col, stage.row, x, y, flags);
        } else {
            draw(graphics);
        }
        // The spawn flash is drawn over the enemy at the same spot.
        if (sprite != null) {
            sprite.setPosition(x, y);
            sprite.draw(graphics);
        }
    }

    /** Plays the spawn flash once through, then drops it. */
    private void updateFlash() {
        // The first tick sums the delays of animation 1 to get the flash length. For example,
        // delays 2, 2 and 3 give 7 ticks. With no second animation it stays 0, and the sprite is
        // dropped after one update.
        if (flashLeft < 0) {
            flashLeft = 0;
            SpriteData sd = sprite.frames;
            if (sd != null && sd.frameCount != null && sd.frameCount.length > 1) {
                for (int i = 0; i < sd.frameCount[1]; i++) {
                    flashLeft += sd.frameDelays[1][i];
                }
            }
        }
        sprite.update();
        if (--flashLeft <= 0) {
            sprite = null;
        }
    }

    /**
     * Follows pathX/Y from pathIndex. A point's z below 16 is the speed (px per tick) to reach it;
     * 16 or more is a wait in ticks once there, reached at the enemy's own speed. After the last
     * point pathIndex is -1. False when there is no path to follow.
     */
    private boolean followPath() {
        if (pathIndex < 0 || pathX == null || pathIndex >= pathX.length) {
            pathIndex = -1;
            return false;
        }
        int z = pathZ == null ? 0 : pathZ[pathIndex];
        // A z of 3 gives 3072 (3 px per tick). A z of 0 or 16 and up uses state[5].
        int speed = z > 0 && z < 16 ? z << 10 : state[5];
        int dx = pathX[pathIndex] - posX;
        int dy = pathY[pathIndex] - posY;
        // Within one step on both axes, it snaps onto the point.
        if (Math.abs(dx) <= speed && Math.abs(dy) <= speed) {
            moveBy(dx, dy);
            if (z >= 16) {
                // The arrival tick stores the wait, and each later tick counts it down. With z 20,
                // it moves on 20 ticks after arriving. state[11] is shared with the weaving home
                // x.
                if (state[11] == 0) {
                    state[11] = z;
                    return true;
                }
                if (--state[11] > 0) {
                    return true;
                }
            }
            state[11] = 0;
            pathIndex = pathIndex + 1 < pathX.length ? pathIndex + 1 : -1;
            return true;
        }
        // The heading comes from the pixel deltas. cosOf and sinOf are scaled here as thousandths,
        // so the step has length speed.
        int angle = Game.angleTo(dx >> 10, dy >> 10);
        int x0 = posX;
        int y0 = posY;
        moveBy(Game.cosOf(angle) * speed / 1000, Game.sinOf(angle) * speed / 1000);
        if (posX == x0 && posY == y0) {
            // A wall stands between a ground vehicle and the point: on to the next one.
            pathIndex = pathIndex + 1 < pathX.length ? pathIndex + 1 : -1;
        }
        return true;
    }

    /** Sways sideways at half its speed, turning at walls and the world's edges. */
    private void sway() {
        if (state[14] == 0) {
            state[14] = (serial & 1) == 0 ? 1 : -1;
        }
        // A speed of 4096 gives a 2 px step.
        int step = state[14] * (state[5] >> 1);
        // Probes 20 px past the step, so it turns before touching a wall or a margin.
        if (blocked(posX + step + state[14] * 20480, posY)) {
            state[14] = -state[14];
        } else {
            posX += step;
        }
    }

    /** Moves; a ground vehicle (kind 51) does not enter a wall. */
    private void moveBy(int dx, int dy) {
        // x is tested alone first, then y with the possibly zeroed dx, so a vehicle slides along a
        // wall instead of stopping. Tile 1 counts as wall.
        if (type == 51) {
            if (GameScene.tileAt(posX + dx >> 10, posY >> 10) == 1) {
                dx = 0;
            }
            if (GameScene.tileAt(posX + dx >> 10, posY + dy >> 10) == 1) {
                dy = 0;
            }
        }
        posX += dx;
        posY += dy;
    }

    private static boolean blocked(int x, int y) {
        // Keeps a 12 px margin from both world edges as well as walls.
        return x < 12288 || x > GameScene.worldWidth - 12288 || GameScene.tileAt(x >> 10, y >> 10) == 1;
    }

    /** Mode 13: flies to its station in the view, then takes the mode kept in state[12]. */
    private void arrive() {
        if (state[10] == 0) {
            // The default station is a quarter of the view height below its top.
            state[10] = GameScene.horizonY / 4;
        }
        int dy = GameScene.viewY + state[10] - posY;
        // Falls back to 4 px per tick when state[5] is 0.
        int speed = state[5] > 0 ? state[5] : 4096;
        if (Math.abs(dy) <= speed) {
            posY += dy;
            if (group == BOSS) {
                // The boss becomes Actor.bossActor only once it has arrived.
                Actor.bossActor = this;
            }
            // Home x in pixels, used as the weaving centre by mode 23.
            state[11] = posX >> 10;
            setMode(state[12] != 0 ? state[12] : 23);
            return;
        }
        posY += dy > 0 ? speed : -speed;
    }

    /**
     * Modes 15, 23 and 29 take a station in the view once they are in it and keep it while the
     * view moves: 15 sweeps from wall to wall firing volleys of three, 23 weaves about its home x
     * firing steering shots, 29 follows the player's x. Ordinary ones leave after STATION_TICKS.
     */
    private void keepStation() {
        if (state[10] == 0) {
            // Waits while it is neither woken nor near the camera, or while it is still above the
            // view's top.
            if (state[4] == 0 && !isNearCamera() || posY < GameScene.viewY) {
                return;
            }
            // The station is clamped between 64 px and half the view height. Entering 30 px below
            // the top gives 64 px.
            state[10] = Math.max(65536, Math.min(posY - GameScene.viewY, GameScene.horizonY / 2));
            state[11] = posX >> 10;
        }
        int dy = GameScene.viewY + state[10] - posY;
        // Vertical catch-up per tick is capped at twice its speed plus 12 px.
        int most = (state[5] << 1) + 12288;
        posY += Math.max(-most, Math.min(most, dy));
        switch (state[1]) {
            case 15: {
                if (state[14] == 0) {
                    state[14] = 1;
                }
                // Sweeps at a quarter of its speed, at least 1 px, probing 48 px ahead.
                int step = state[14] * Math.max(1024, state[5] >> 2);
                if (blocked(posX + step + state[14] * 49152, posY)) {
                    state[14] = -state[14];
                } else {
                    posX += step;
                }
                break;
            }
            case 23: {
                // Home x plus a sine offset of up to 48 px. The phase advances 6 degrees per tick,
                // a 60-tick cycle, and is shifted by serial so escorts don't move in step. Serial
                // 2 shifts it by 74 degrees.
                int target = (state[11] << 10) + Game.sinOf((GameScene.tickCount * 6 + (serial & 0xff) * 37) % 360) * 48 * 1024 / 1000;
                stepX(target, state[5] >> 1);
                break;
            }
            default:
                if (Actor.player != null) {
                    stepX(Actor.player.posX, state[5] >> 1);
                }
                break;
        }
        // state[13] counts ticks on station.
        if (group != BOSS && group != GUARD && ++state[13] >= STATION_TICKS) {
            state[0] = 8;
            return;
        }
        // The boss shoots twice as often below half its hit points.
        int interval = group == BOSS && state[2] * 2 <= state[3] ? state[6] >> 1 : state[6];
        // The shot timer counts only while the player exists and it is in view.
        if (Actor.player == null || !isInView() || ++state[7] < interval) {
            return;
        }
        state[7] = 0;
        int aim = aimAtPlayer();
        switch (state[1]) {
            case 15:
                // A volley of three, 30 degrees apart.
                fire(4, (aim + 330) % 360);
                fire(4, aim);
                fire(4, (aim + 30) % 360);
                break;
            case 23:
                fire(5, aim);
                break;
            default:
                fire(4, aim);
                break;
        }
    }

    /** Moves toward x by at most step, not into a wall when driving. */
    private void stepX(int x, int step) {
        // At least 1 px, so even a zero-speed enemy closes in.
        step = Math.max(1024, step);
        moveBy(Math.max(-step, Math.min(step, x - posX)), 0);
    }

    /**
     * Mode 9: along its path until the player is in view up to 240 px below it, then it charges
     * along that heading at twice its speed; off the view it is gone, on the car it bursts.
     */
    private void charge() {
        if (state[13] == 0) {
            if (!followPath()) {
                sway();
            }
            // 245760 is 240 px. The player must be below it and within that range.
            if (Actor.player != null && isInView() && Actor.player.posY > posY && Actor.player.posY - posY < 245760) {
                state[13] = 1;
                // The heading is fixed once, in state[11], for the whole charge.
                state[11] = aimAtPlayer();
            }
            return;
        }
        // Twice its speed along the stored heading. For a vehicle, moveBy still stops it at walls.
        moveBy(Game.cosOf(state[11]) * state[5] * 2 / 1000, Game.sinOf(state[11]) * state[5] * 2 / 1000);
        if (!isNearView()) {
            dead = true;
        }
    }

    /** Mode 28: once in view it dives down the view at the player, steering toward its x. */
    private void dive() {
        // Marks it as diving from the first tick, so a ram destroys it.
        state[13] = 1;
        posY += state[5] << 1;
        if (Actor.player != null) {
            stepX(Actor.player.posX, state[5] >> 1);
        }
        // Gone once its top edge passes the view's bottom.
        if (getBounds()[1] > GameScene.viewY + GameScene.horizonY) {
            dead = true;
        }
    }

    /**
     * Modes 22 and 24: a gun mount shown by its stage's cell: column 8 + its aim's eighth of a
     * turn, row 1 while shut (mountLocked, 80 to 119 of every 120 ticks) and 0 while open. Open,
     * it fires at the player in view. A 24 first drives right until a wall is near.
     */
    private void turret() {
        if (stage == null) {
            makeStage();
        }
        if (state[1] == 24 && state[13] == 0) {
            // Stops driving when a wall or margin lies within 36 px.
            if (blocked(posX + 36864, posY)) {
                state[13] = 1;
            } else {
                moveBy(Math.max(1024, state[5] >> 1), 0);
            }
        }
        if (Actor.player == null) {
            return;
        }
        int aim = aimAtPlayer();
        // Rounds the aim to the nearest eighth. Aim 90 gives 112/45 = 2, column 10. Aim 345 gives
        // 367/45 = 8, wrapping to column 8.
        stage.col = 8 + (aim + 22) / 45 % 8;
        // Row 1 only if that column has a second frame, else 0.
        stage.row = mountLocked ? Math.min(1, stage.spriteSet.frameCount[stage.col] - 1) : 0;
        // Short-circuit: the reload timer pauses while it is shut or can't see the player.
        if (!mountLocked && canSeePlayer() && reload()) {
            fire(4, aim);
        }
    }

    private void makeStage() {
        stage = new Stage();
        // Uses the enemy's own sprite set.
        stage.spriteSet = Game.sprites[spriteId];
        stage.col = 8;
        stage.row = 0;
    }

    /** Counts state[7] up; true (and restarts it) when state[6] ticks have passed. */
    private boolean reload() {
        // With state[6] 30, this is true every 30th call. With 1 or less, it is true every call.
        if (++state[7] < state[6]) {
            return false;
        }
        state[7] = 0;
        return true;
    }

    /** The player is in the view and at least 48 px below. */
    private boolean canSeePlayer() {
        // 49152 is 48 px.
        return Actor.player != null && isInView() && Actor.player.posY - posY > 49152;
    }

    /** The heading to the player, to the nearest 15 degrees. */
    private int aimAtPlayer() {
        if (Actor.player == null) {
            return 90;
        }
        int angle = Game.angleTo(Actor.player.posX - posX >> 10, Actor.player.posY - posY >> 10);
        // Rounds to the nearest 15 degrees. 97 gives 90, 98 gives 105, and 353 wraps to 0.
        return (angle + 7) / 15 * 15 % 360;
    }

    /** A homing shot (kind 70, arg 4 or 5) at the player; a mine where sprite 8 is not loaded. */
    private void fire(int arg, int heading) {
        // Without sprite 8 the shot can't be built, so a mine drops instead.
        if (Game.sprites[8] == null) {
            dropMine();
            return;
        }
        Actor shot = new Actor(70, posX, posY, 8, group, arg);
        shot.state[0] = 0;
        // 6 px per tick scaled by state[9]/1024. A state[9] of 2048 gives 12288 (12 px). Zero or
        // less uses 1024.
        shot.state[2] = 6144 * (state[9] > 0 ? state[9] : 1024) >> 10;
        shot.state[4] = heading;
        shot.parent = this;
        shot.mountTarget = Actor.player;
        // The 10-entry trail starts collapsed on the spawn point.
        shot.trailX = new int[1][10];
        shot.trailY = new int[1][10];
        for (int i = 0; i < 10; i++) {
            shot.trailX[0][i] = posX >> 10;
            shot.trailY[0][i] = posY >> 10;
        }
        // One frame per 15 degrees.
        shot.setFrame(heading / 15);
        GameScene.addObject(shot);
    }

    /** A mine (kind 70, arg 6) below it that goes off after MINE_FUSE ticks or under the car. */
    private void dropMine() {
        // Spawned 16 px below the enemy.
        Actor mine = new Actor(70, posX, posY + 16384, 40, group, 6);
        mine.state[0] = 0;
        mine.state[2] = MINE_FUSE;
        // 0 until updateMines has dealt with its blast.
        mine.state[3] = 0;
        mine.parent = this;
        mine.setFrame(5);
        GameScene.addObject(mine);
    }

    /**
     * Once a tick: a waiting mine under the car goes off at once, and a mine that went off (state[3]
     * marks it as dealt with) hurts the car within 32 px.
     */
    private static void updateMines() {
        if (mineTick == GameScene.tickCount) {
            return;
        }
        mineTick = GameScene.tickCount;
        Actor car = Actor.player;
        if (car == null) {
            return;
        }
        for (int i = 0; i < GameScene.objectCount; i++) {
            Actor mine = GameScene.objects[i];
            // Only mines (state[1] 6) dropped by a Mount.
            if (mine == null || mine.type != 70 || mine.state[1] != 6 || !(mine.parent instanceof Mount)) {
                continue;
            }
            // A live mine whose fuse is still running and which touches the car has its fuse
            // zeroed.
            if (mine.state[0] == 0 && mine.state[2] > 0 && boxesOverlap(mine.getBoxes(), mine.getBoxCount(), car.getBoxes(), car.getBoxCount())) {
                mine.state[2] = 0;
            } else if (mine.state[0] == 1 && mine.state[3] == 0) {
                mine.state[3] = 1;
                // The blast box reaches 32 px each way, 64 by 64 px.
                int[][] blast = {{mine.posX - 32768, mine.posY - 32768, mine.posX + 32768, mine.posY + 32768}};
                if (boxesOverlap(blast, 1, car.getBoxes(), car.getBoxCount())) {
                    Player.triggerAction(4);
                }
            }
        }
    }

    /**
     * The player's missiles (kind 70 args 0/1) and bursts (2/3) that touch it explode on it, the
     * special attack (kinds 15/16 while Actor.attacking) hits once per attack actor, and the car
     * rams it at most every 20 ticks (the car is hurt too).
     */
    private void checkHits() {
        // The scan stops once this enemy dies mid-loop, so one tick counts no extra hits on a
        // corpse.
        for (int i = 0; i < GameScene.objectCount && state[0] != 1 && state[0] != 33; i++) {
            Actor other = GameScene.objects[i];
            if (other == null || other == this) {
                continue;
            }
            // Only live projectiles (state 0) with arg 0 to 3.
            if (other.type == 70 && other.state[0] == 0 && other.state[1] >= 0 && other.state[1] <= 3) {
                if (boxesOverlap(other.getBoxes(), other.getBoxCount(), getBoxes(), getBoxCount())) {
                    // The projectile explodes even on a shut mount, which takes no damage.
                    explode(other);
                    if (other.state[1] <= 1) {
                        takeHit(MISSILE_DAMAGE, 0);
                    } else {
                        takeHit(BURST_DAMAGE, 1);
                    }
                }
            } else if ((other.type == 15 || other.type == 16) && Actor.attacking && other != lastAttack
                    && boxesOverlap(other.getBoxes(), other.getBoxCount(), getBoxes(), getBoxCount())) {
                // Only the most recent attack actor is remembered.
                lastAttack = other;
                takeHit(ATTACK_DAMAGE, 2);
            }
        }
        Actor car = Actor.player;
        if (car == null || ramCooldown > 0 || state[0] == 1 || state[0] == 33
                || !boxesOverlap(car.getBoxes(), car.getBoxCount(), getBoxes(), getBoxCount())) {
            return;
        }
        ramCooldown = 20;
        // The car is hurt on every ram, even if this enemy then dies.
        Player.triggerAction(4);
        // A charging or diving enemy wrecks itself on the car.
        takeHit((state[1] == 9 || state[1] == 28) && state[13] != 0 ? state[2] : RAM_DAMAGE, 3);
        // A survivor that is still active, and is neither boss nor guard, is knocked back 24 px
        // and stunned for 16 ticks.
        if (state[0] == 0 && group != BOSS && group != GUARD) {
            state[0] = 34;
            state[13] = 16;
            posY -= 24576;
        }
    }

    /** Turns a projectile into its explosion, as Actor does. */
    private static void explode(Actor shot) {
        // State 1 with frame 1 of sprite set 40, the animation restarted from its first step.
        shot.state[0] = 1;
        shot.spriteId = 40;
        shot.setFrame(1);
        shot.animStep = 0;
        shot.animTick = 0;
        shot.animDone = false;
        shot.advanceOffset();
        shot.boxesStale = true;
        shot.boundsStale = true;
    }

    /**
     * A hit counts in its statistic (0 missile, 1 burst, 2 special attack, 3 ram; the boss's in
     * Game.bossHits too). A shut mount takes no damage. At 0 hit points it dies: a kill, its value
     * in coins.
     */
    private void takeHit(int damage, int counter) {
        // A shut mount counts no statistic either.
        if (mountLocked && (state[1] == 22 || state[1] == 24)) {
            return;
        }
        switch (counter) {
            case 0:
                Game.statHitsFirst++;
                break;
            case 1:
                Game.statHitsSecond++;
                break;
            case 2:
                Game.statHitsThird++;
                break;
            default:
                Game.statHitsFourth++;
                break;
        }
        if (group == BOSS) {
            Game.bossHits++;
        }
        state[2] -= damage;
        if (state[2] > 0) {
            return;
        }
        // Clamped so an overkill leaves 0, not a negative count.
        state[2] = 0;
        Game.statKills++;
        Game.statCoins += state[8];
        stage = null;
        // The boss's 48-tick death counter. Other enemies just wait out the explosion in state 1.
        state[13] = 48;
        explode(this);
        // Overrides the state 1 that explode() set, so the boss goes through updateBossDeath.
        if (group == BOSS) {
            state[0] = 33;
        }
    }

    /**
     * The boss burns for 48 ticks, its explosion shaking from side to side; then it is gone, its
     * guards leave and the stage is complete.
     */
    private void updateBossDeath() {
        if (isAnimFinished()) {
            // Each time the explosion ends it replays 12 px over, the side picked by bit 1 of the
            // counter. 44 shifts right and 46 shifts left.
            posX += (state[13] & 2) == 0 ? 12288 : -12288;
            explode(this);
            // explode() set state 1, so the long death is restored.
            state[0] = 33;
        }
        if (--state[13] > 0) {
            return;
        }
        dead = true;
        if (Actor.bossActor == this) {
            Actor.bossActor = null;
        }
        for (int i = 0; i < GameScene.objectCount; i++) {
            Actor other = GameScene.objects[i];
            // Guards that are not already dying are sent to leave, without a kill.
            if (other != null && other.type == 50 && other.group == GUARD && other.state[0] != 1) {
                other.state[0] = 8;
            }
        }
        GameScene.stageComplete = true;
    }
}
