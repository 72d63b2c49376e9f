/*
 * Drives the player's car and the ghost that replays an earlier attempt. Each update of the keyed
 * car runs updatePlayer, which counts its timers down and keeps the camera lock. It then calls
 * drive, which turns keys (or the autopilot's lane search) into speed and slide, moves the car one
 * axis at a time against walls through moveBy, checks enemy contact and checkpoints, and finally
 * calls record to pack the car's point and pose into the run. Hits go through damage to wreck, and
 * comeBack later puts the next reserve car at the checkpoint through respawn, the same entry
 * triggers use. Nearly all race state is static and shared with triggers and the scene, and
 * startRace must run (through needsReset) before the rest relies on it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The player's vehicle (Actor kinds 0 and 1). Kind 0 is the car the keys drive; kind 1 is a car
 * the keys do not drive: the ghost that replays the previous attempt at the level, and the two
 * cars held in reserve (Actor.playerReserve and playerSpare: the car's lives).
 *
 * <p>Kind 0's state: [0] 0 driving, 1 wrecked (waiting to respawn), 2 held by a round script;
 * [1] the wreck's countdown; [2] armour, 30 when whole, HIT less per hit. Kind 1's state: [0] 0
 * replaying, 1 appearing, 8 hidden, 9 at the end of its run, 10 hit, 11 wrecked; [2] the sample
 * it replays; [3] a countdown; [8] its sprite (Actor's constructor).
 *
 * <p>Poses (frames of sprite 14, +11 while the car is out of the race): 0 driving, 1 steering
 * left, 2 steering right, 3 braking or reversing, 4 charging (key 7), 5 hit, 6 wrecked, 7
 * respawned, 8 launching (key 1), 9 firing, 10 standing.
 */
class Player extends Actor {
    /** The aim marker (kind 71): it parks 96 px ahead of the car; trigger 103 places the car 24 px below it. */
    static Actor aimMarker;
    /** Per car of the garage: the body skin (GameScene.carSkins[0]), a cell of sprite 14. */
    static int[] bodySkins;
    /** The boss of a boss stage (the kind-118 trigger's Mount) once it is in the world. */
    static Actor bossTarget;
    /** The run being recorded; a race load drops it, which ends that run. */
    static GameScene.Recording recording;
    /** Where a locked camera looks: the x it follows (fixed) and the car's offset from the view top (fixed). */
    static int cameraFocusX;
    static int cameraFocusY;
    /** Updates until a locked camera frees itself; -1 keeps it locked until a trigger frees it. */
    static int cameraLimit;
    /**
     * Freed by updatePlayer when cameraLimit runs out and by respawn when a phase ends; respawn
     * locks it again when the pending trigger is 104.
     */
    static boolean cameraLocked;
    /** 0: a locked camera follows the car's x; 3, 4, 6 (the cutscene triggers): it holds its focus. */
    static int cameraStyle;
    /** The car is in the race; false once it is lost (out of time or out of cars). */
    static boolean inRace;
    /** The heading respawn gives the car: equal to inRace to drive up the road, else reversed (driveMode 2). */
    static boolean flipped;
    /** A ghost car replays the previous attempt (GameScene.replay) at this level. */
    static boolean ghostActive;
    /** The x (fixed) of the last checkpoint, checkpointY its y: where a wrecked car comes back. */
    static int checkpointX;
    /** Updates left of the car's hit: it blinks and takes no further hit meanwhile. */
    static int hurtTimer;
    /** The lead of a wave (trigger 117) while it flies. */
    static Actor waveLead;
    /** Set by a race load: the car's first update starts the race afresh. */
    static boolean needsReset;
    /** A press of fire (1), key 1 (2) or key 7 (3) waiting for its action to be ready. */
    static int pendingEvent;
    /** The trigger whose effect follows the current phase: 104 hands the camera back to the car when the phase ends. */
    static int pendingTrigger;
    /** The world phase (GameScene.gameState) respawn enters. */
    static int respawnPhase;
    /** The checkpoint kept over a phase, restored when it ends. */
    static int keptCheckpointX;
    static int keptCheckpointY;
    /** The y (fixed) of the last checkpoint. */
    static int checkpointY;
    /** The speed stat + 20: the car's top speed rating. */
    static int statSpeed;
    /** Updates until key 1 may launch again (Actor's burst sets 10). */
    static int launchCooldown;
    /** The car's stats (fixed point: stat * 1.5 * 1024): boost (key 7's surge), power and torque (acceleration). */
    static int statBoost;
    /** The brake stat: braking deceleration. */
    static int statBrake;
    /** The grip stat: steering speed and response. */
    static int statGrip;
    static int statPower;
    static int statTorque;
    /** The top speed rating in effect: statSpeed after a respawn, lowered by each hit. */
    static int speedRating;
    /** The y (fixed) respawn puts the car at. */
    static int targetY;
    /** Per car of the garage: the wheel skin (GameScene.carSkins[1]), an animation of sprite 14. */
    static int[] wheelSkins;
    /** 0 driving, 1 wrecked (enemy shots lose it), 2 reversed (drives down the road), -1 held by a round script. */
    static int driveMode;
    /** The missile pods, left and right (sprite 15: animation 16 ready, 17 firing). */
    Animator podLeft;
    Animator podRight;
    /** The car's own stats: [0] speed rating, [1] torque, [2] boost, [3] power, [4] grip, [5] brake. */
    int[] params;

    /** Masks of the keys (Game.isKeyHeld): up, down, left, right, fire, key 1, key 7. */
    static final long UP = 131076L;
    static final long DOWN = 262400L;
    static final long LEFT = 32784L;
    static final long RIGHT = 65600L;
    static final long FIRE = 16416L;
    static final long KEY_1 = 2L;
    static final long KEY_7 = 128L;
    /** Top speed per point of the speed rating, fixed point per update: 30 gives 8.8 px. */
    static final int SPEED_UNIT = 300;
    /** Speed lost per update with no key held. */
    static final int COAST = 96;
    /** Half the car's size against walls, in pixels. */
    static final int HALF_W = 11;
    static final int HALF_H = 14;
    /** Armour of a whole car and the cost of one hit. */
    static final int ARMOUR = 30;
    static final int HIT = 6;
    /** Updates a hit lasts, a wreck waits, the shield after a respawn lasts. */
    static final int HURT_TICKS = 20;
    static final int WRECK_TICKS = 30;
    static final int SHIELD_TICKS = 40;
    /** Updates between missiles while fire is held, and between two charges of key 7. */
    static final int FIRE_DELAY = 6;
    static final int ATTACK_DELAY = 40;
    /** Missile speed on top of the car's own, fixed point per update. */
    static final int MISSILE_SPEED = 12288;
    /** Pixels of road per metre of Game.statDistance: one tile. */
    static final int METRE = 24;
    /** Updates a cutscene trigger takes the wheel for (at the finish, till the end; not once the boss fight is on). */
    static final int CUTSCENE_TICKS = 30;
    /** Samples a run needs before a ghost replays it, and the most a run keeps. */
    static final int GHOST_MIN = 100;
    static final int RUN_MAX = 6000;

    /** The car's sideways speed, fixed point per update; velocityY is its speed along y. */
    int slide;
    /**
     * Countdowns in updates, decremented at the top of updatePlayer: fireTimer until the next
     * missile, attackTimer until key 7 may charge again, shieldTimer of the blink after a respawn
     * during which hits are ignored, podTimer until the pods go back to their ready animation.
     */
    private int fireTimer;
    private int attackTimer;
    private int shieldTimer;
    private int podTimer;
    /**
     * Pixels the car has moved along y; bit 3 picks one of two wheel cells, so the wheels change
     * cell every 8 px.
     */
    private int wheelTurn;
    /**
     * The pod that fired last; fire toggles it first, so the first missile leaves from the left
     * pod and the pods alternate after that.
     */
    private boolean leftPod;
    /**
     * The latest key-1 launcher; another launch waits while it is alive and its state[2] is above
     * 0.
     */
    private Actor launcher;
    /**
     * The charge's ram, kept 20 px ahead of the car each update until it dies or cancelAction
     * kills it.
     */
    private Actor ram;
    /**
     * The charge's shock wave; from this class only cancelAction ends it.
     */
    private Actor wave;

    /**
     * Updates the running cutscene has lasted, counted in drive; reset when the cutscene ends or a
     * race starts.
     */
    private static int cutsceneTimer;
    /**
     * Distance in fixed point not yet turned into a metre; the remainder carries over between
     * updates.
     */
    private static int distance;

    /**
     * Each car copies the static stats into params as they are when it is built, so the reserve
     * cars built by startRace keep the stats in effect then, and comeBack restores them later.
     * Kind 0 starts with whole armour; any other kind gets sprite 40 and state 8 (hidden), which
     * startRace changes to 1 for a ghost.
     */
    Player(int kind, int x, int y, int sprite, int group, int arg) {
        super(kind, x, y, sprite, group, arg);
        params = new int[] {statSpeed, statTorque, statBoost, statPower, statGrip, statBrake};
        podLeft = new Animator(Game.sprites[15]);
        podRight = new Animator(Game.sprites[15]);
        podLeft.setAnimation((short) 16);
        podRight.setAnimation((short) 16);
        shadow = new Animator(Game.sprites[30]);
        shadow.setAnimation((short) 0);
        if (kind == 0) {
            state[2] = ARMOUR;
        } else {
            this.sprite = new Animator(Game.sprites[40]);
            this.sprite.setAnimation((short) 1);
            state[0] = 8;
        }
    }

    /** The car was hit (action 4: an enemy shot or contact). */
    static void triggerAction(int action) {
        // Any other action, or no car in the world, is ignored; damage applies its own guards.
        if (action == 4 && player != null) {
            player.damage();
        }
    }

    /** Ends what the car is doing as a cutscene starts: its charge, a waiting press, its hit, its steering. */
    static void resetState() {
        Player car = player;
        if (car == null) {
            return;
        }
        car.cancelAction();
        pendingEvent = 0;
        hurtTimer = 0;
        car.slide = 0;
        // A car held by a round script goes back to driving.
        if (car.state[0] == 2) {
            car.state[0] = 0;
        }
    }

    /**
     * Puts the car where a trigger (or its own wreck) asks: the world enters phase respawnPhase,
     * the car goes to targetY (moved sideways to the nearest open road), takes its top speed
     * speedRating, and the heading flipped gives. Returning to phase 0 from another phase restores
     * the checkpoint kept over it and frees the camera; the respawn point is the new checkpoint.
     */
    static void respawn() {
        Player car = player;
        if (car == null) {
            return;
        }
        // Computed before gameState is overwritten, and true only when returning to phase 0 from
        // another phase. Example: a cutscene in phase 3 ending with respawnPhase 0 gives true.
        // comeBack passes the current phase, so there it is false and the respawn point becomes
        // the checkpoint.
        boolean phaseEnds = respawnPhase == 0 && GameScene.gameState != 0;
        GameScene.gameState = respawnPhase;
        // The y is clamped so the car's box stays inside the world, then openX moves x to the
        // nearest spot in that row where no wall touches the box.
        car.posY = clamp(targetY, HALF_H << 10, GameScene.worldHeight - (HALF_H << 10));
        car.posX = openX(car.posX, car.posY);
        hurtTimer = 0;
        if (car.state[0] == 2) {
            car.state[0] = 0;
        }
        // A wrecked car keeps driveMode 1. Otherwise, flipped equal to inRace drives up the road.
        // Example: when drive ends a cutscene for a reversed car, it sets flipped to !inRace, so
        // flipped differs from inRace and driveMode stays 2.
        if (car.state[0] != 1) {
            driveMode = flipped == inRace ? 0 : 2;
        }
        if (phaseEnds) {
            checkpointY = keptCheckpointY;
            checkpointX = keptCheckpointX;
            cameraLocked = false;
            // Trigger 104's effect: the camera locks on the car with no time limit (-1) in style
            // 0, following the car's x from the current view offset.
            if (pendingTrigger == 104) {
                cameraLocked = true;
                cameraLimit = -1;
                cameraStyle = 0;
                cameraFocusX = car.posX;
                cameraFocusY = GameScene.cameraOffsetY;
            }
            pendingTrigger = 0;
        } else {
            checkpointY = car.posY;
            checkpointX = car.posX;
        }
        // The car was moved directly, so its cached bounds and boxes must be rebuilt.
        car.boundsStale = true;
        car.boxesStale = true;
    }

    /** One update of the car the keys drive (kind 0). */
    void updatePlayer() {
        // startRace runs before anything else, so the reserve, checkpoints and recording exist for
        // the rest of this update.
        if (needsReset) {
            startRace();
        }
        // The aim marker and the boss are looked up again only when missing or dead, not every
        // update.
        if (aimMarker == null || aimMarker.dead) {
            aimMarker = find(71);
        }
        if (GameScene.bossStage && (bossTarget == null || bossTarget.dead)) {
            bossTarget = null;
            // There is no break: the last live boss of the boss group in the object list wins.
            for (int i = 0; i < GameScene.objectCount; i++) {
                Actor boss = GameScene.objects[i];
                if (boss != null && boss.type == 50 && !boss.dead && boss.group == Mount.BOSS) {
                    bossTarget = boss;
                }
            }
        }
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (launchCooldown > 0) {
            launchCooldown--;
        }
        if (fireTimer > 0) {
            fireTimer--;
        }
        if (attackTimer > 0) {
            attackTimer--;
        }
        if (shieldTimer > 0) {
            shieldTimer--;
        }
        // The pods return to their ready animation on the update podTimer reaches 0, six updates
        // after a missile.
        if (podTimer > 0 && --podTimer == 0) {
            podLeft.setAnimation((short) 16);
            podRight.setAnimation((short) 16);
        }
        // A locked camera in style 0 tracks the car's x each update. A limit above 0 counts down
        // and frees the camera on reaching 0; the limit is then set to -1, so it does not count
        // again.
        if (cameraLocked) {
            if (cameraStyle == 0) {
                cameraFocusX = posX;
            }
            if (cameraLimit > 0 && --cameraLimit == 0) {
                cameraLocked = false;
                cameraLimit = -1;
            }
        }
        // Once no round script runs (Actor.roundIndex is -1), a car the script held is released to
        // drive.
        if (driveMode == -1 && Actor.roundIndex == -1) {
            driveMode = 0;
            if (state[0] == 2) {
                state[0] = 0;
            }
        }
        // State 2 (held) does nothing here, so the car stays still in the pose setPlayerState gave
        // it.
        switch (state[0]) {
            case 0:
                drive();
                break;
            case 1:
                // When the wreck countdown runs out, comeBack is tried. With no reserve, state[1]
                // keeps going below 0, so comeBack is tried again every update and the car stays
                // wrecked.
                if (--state[1] <= 0) {
                    comeBack();
                }
                break;
            default:
                break;
        }
        // The ram sits 20 px ahead of the car in its direction of travel: above it when driving
        // up, below it when reversed.
        if (ram != null) {
            if (ram.dead) {
                ram = null;
            } else {
                ram.posX = posX;
                ram.posY = posY + (driveMode == 2 ? 20480 : -20480);
            }
        }
        // A sample is recorded every update, wrecked or held included, so the ghost replays at the
        // same pace.
        record();
        podLeft.update();
        podRight.update();
        shadow.update();
    }

    /** One update of a car the keys do not drive (kind 1): the ghost replays its run. */
    void updateRun() {
        switch (state[0]) {
            // Hidden: the ghost leaves the world and ghostActive is cleared, so startRace makes no
            // new ghost until it is set again.
            case 8:
                dead = true;
                ghostActive = false;
                return;
            case 9:
                // At the end of its run the ghost waits 21 updates in place, then hides.
                if (++state[3] > 20) {
                    state[0] = 8;
                }
                return;
            // The appearing, hit and wrecked states go on to read a sample, so the ghost keeps
            // moving along its run meanwhile; appearing lasts 6 updates.
            case 1:
                sprite.update();
                if (++state[3] >= 6) {
                    state[0] = 0;
                }
                break;
            case 10:
                if (--state[3] <= 0) {
                    state[0] = 0;
                }
                break;
            case 11:
                sprite.update();
                break;
            default:
                break;
        }
        // -1 marks the end of the replay.
        int sample = GameScene.replay.next();
        if (sample == -1) {
            state[0] = 9;
            state[3] = 0;
            return;
        }
        // Unpacks record's sample: bits 5 to 13 hold x in pixels, bits from 14 up hold y, and the
        // low 5 bits hold the pose. Example: x 100, y 2000, pose 3 pack to 2000 << 14 | 100 << 5 |
        // 3 = 32771203, which unpacks back to 100, 2000 and 3.
        posX = (sample >> 5 & 0x1ff) << 10;
        posY = (sample >>> 14) << 10;
        int pose = sample & 0x1f;
        setFrame(pose);
        // Pose 6 or 17 (wrecked, in or out of the race) switches the ghost to its wrecked state
        // once; any other pose ends that state.
        if (pose % 11 == 6) {
            if (state[0] != 11) {
                state[0] = 11;
                sprite.setAnimation((short) 1);
            }
        } else if (state[0] == 11) {
            state[0] = 0;
        }
        podLeft.update();
        podRight.update();
        shadow.update();
    }

    /** Draws the car: its shadow while an enemy is near, wheels and body in its skins, its pose, its pods. */
    void drawPlayer(Graphics graphics) {
        // The screen position in pixels, from the car's fixed-point world position.
        int x = posX - GameScene.viewX >> 10;
        int y = posY - GameScene.viewY >> 10;
        // While flag bit 0x1000 is set, moveX and moveY shift the drawing as well.
        if ((flags & 0x1000) != 0) {
            x += moveX >> 10;
            y += moveY >> 10;
        }
        // During a hit or the shield, the car is not drawn when bit 1 of tickCount is set, so it
        // blinks: hidden two updates of every four.
        if ((hurtTimer > 0 || shieldTimer > 0) && (GameScene.tickCount & 2) != 0) {
            return;
        }
        SpriteData sd = Game.sprites[spriteId];
        // A reversed car ORs 2 into the draw mask.
        int mask = flags | (driveMode == 2 ? 2 : 0);
        if (state[0] == 0 && GameScene.enemyNearby) {
            shadow.setPosition(x, y);
            shadow.draw(graphics);
        }
        // A wrecked car (state 1) draws only its pose, without wheels, body or pods. Wheels use
        // animation 22 plus the wheel skin and the body uses frame 27 plus the body skin; both
        // skins are 0 when none are set.
        if (state[0] != 1) {
            short[] skins = GameScene.carSkins;
            int body = skins == null ? 0 : skins[0];
            int wheels = skins == null ? 0 : skins[1];
            sd.drawCell(graphics, 22 + wheels, wheelTurn >> 3 & 1, x, y, mask);
            sd.drawFrame(graphics, 27 + body, x, y, mask);
        }
        sd.drawCell(graphics, frame, animStep, x, y, mask);
        if (state[0] != 1) {
            placePods();
            podLeft.draw(graphics);
            podRight.draw(graphics);
        }
    }

    /** Puts the pods at the car's sides, where the next draw shows them. */
    void placePods() {
        // The pods sit 12 px left and right of the car's center and 4 px below it, in screen
        // pixels.
        int x = posX - GameScene.viewX >> 10;
        int y = posY - GameScene.viewY >> 10;
        podLeft.setPosition(x - 12, y + 4);
        podRight.setPosition(x + 12, y + 4);
    }

    /**
     * A round script sets the car's state: 0 drives, 1 wrecks it, any other value holds it still
     * in pose value % 11 until the round ends.
     */
    void setPlayerState(int value) {
        // Any charge ends first.
        cancelAction();
        // A kind-1 car takes the value as its raw state.
        if (type != 0) {
            state[0] = value;
            return;
        }
        switch (value) {
            case 0:
                state[0] = 0;
                break;
            case 1:
                wreck();
                break;
            // Held: the car is stopped in place. Example: value 14 holds it in pose 3.
            default:
                state[0] = 2;
                velocityY = 0;
                slide = 0;
                setFrame(value % 11);
                break;
        }
    }

    /** A kind-1 car was hit (action 4): it blinks for a moment; the car the keys drive takes the hit. */
    void triggerSub(int action) {
        // Only action 4 counts.
        if (action != 4) {
            return;
        }
        if (type == 0) {
            damage();
        } else if (state[0] == 0) {
            // A ghost reacts only while replaying: it enters state 10 with a countdown of 10
            // updates, which updateRun counts down.
            state[0] = 10;
            state[3] = 10;
        }
    }

    /** Ends the car's charge (key 7) and its effects, and sets the pods ready. */
    void cancelAction() {
        // Both charge actors are marked dead and dropped, and the shared Actor.attacking flag is
        // cleared, so topSpeed stops adding the boost.
        if (ram != null) {
            ram.dead = true;
            ram = null;
        }
        if (wave != null) {
            wave.dead = true;
            wave = null;
        }
        Actor.attacking = false;
        podTimer = 0;
        podLeft.setAnimation((short) 16);
        podRight.setAnimation((short) 16);
    }

    /** Top speed in fixed point per update: the rating in effect, plus the boost while charging. */
    int topSpeed() {
        int top = speedRating * SPEED_UNIT;
        // The boost applies while a charge's ram lives, or while the autopilot drives after its
        // wait with its fuse still counting.
        if (Actor.attacking && ram != null || GameScene.autoPilot && GameScene.waitTimer <= 0 && GameScene.fuseTimer > 0) {
            top += statBoost;
        }
        return top;
    }

    /** Acceleration at a speed: power throughout, torque most at low speed (a 24th of their sum). */
    static int accelerationAt(int speed, int top) {
        // Torque scales with how far the speed is still below top; negative speeds count as 0, and
        // a top of 0 gives no torque. Example: power 3072, torque 3072, top 9000: at speed 0 the
        // result is (3072 + 3072) / 24 = 256; at 4500 it is (3072 + 1536) / 24 = 192; at top only
        // power counts, giving 128.
        int low = top <= 0 ? 0 : statTorque * Math.max(0, top - Math.max(0, speed)) / top;
        return (statPower + low) / 24;
    }

    /** Deceleration under the brake. */
    static int brakeDeceleration() {
        return statBrake * 160;
    }

    /** Sideways speed the grip allows, and how much of it the car gains or loses per update. */
    static int steerSpeed() {
        return (statGrip + 4) * 384;
    }

    static int steerResponse() {
        return statGrip * 96;
    }

    /** Whether the car's box at (x, y), fixed point, touches a wall. */
    static boolean blocked(int x, int y) {
        int px = x >> 10;
        int py = y >> 10;
        // Nine points are tested: the corners, the edge midpoints and the center of a box 22 px
        // wide and 28 px tall. A tile value of 1 counts as wall.
        for (int dx = -HALF_W; dx <= HALF_W; dx += HALF_W) {
            for (int dy = -HALF_H; dy <= HALF_H; dy += HALF_H) {
                if (GameScene.tileAt(px + dx, py + dy) == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The speed along the road: positive drives forward (up, or down when reversed). */
    int forwardSpeed() {
        return driveMode == 2 ? velocityY : -velocityY;
    }

    private void drive() {
        boolean up;
        boolean down;
        boolean left;
        boolean right;
        // Short-circuiting means the cutscene counts only while the game is not over, or during a
        // boss fight; after 30 such updates it ends.
        if (Actor.cutsceneRunning && (!Actor.gameOver || Actor.bossFight) && ++cutsceneTimer > CUTSCENE_TICKS) {
            Actor.cutsceneRunning = false;
            cutsceneTimer = 0;
            if (GameScene.gameState == 3 || GameScene.gameState == 6) {
                // The phase of a cutscene trigger (103, 109) ends with it, the car where it is.
                respawnPhase = 0;
                targetY = posY;
                // flipped keeps the current heading: respawn compares it with inRace, so a
                // reversed car stays reversed.
                flipped = driveMode == 2 ? !inRace : inRace;
                respawn();
            }
        }
        // The autopilot drives once its wait is over, and a cutscene always drives; the wait
        // counts down first, then the fuse.
        boolean auto = GameScene.autoPilot && GameScene.waitTimer <= 0 || Actor.cutsceneRunning;
        if (GameScene.autoPilot && GameScene.waitTimer > 0) {
            GameScene.waitTimer--;
        } else if (GameScene.autoPilot && GameScene.fuseTimer > 0) {
            GameScene.fuseTimer--;
        }
        // Out of the race or held by a round script, no input is read and the car only coasts.
        if (!inRace || driveMode == -1) {
            up = down = left = right = false;
        } else if (auto) {
            // The autopilot steers toward the open x 48 px ahead in its direction of travel,
            // turning only when that is more than 4 px off, and it always accelerates. Fire, key 1
            // and key 7 are read only in the manual branch below.
            int lane = openX(posX, posY + (driveMode == 2 ? 49152 : -49152));
            up = true;
            down = false;
            left = lane < posX - 4096;
            right = lane > posX + 4096;
        } else {
            up = Game.isKeyHeld(UP, UP);
            down = Game.isKeyHeld(DOWN, DOWN);
            left = Game.isKeyHeld(LEFT, LEFT);
            right = Game.isKeyHeld(RIGHT, RIGHT);
            readActions();
        }
        int top = topSpeed();
        int speed = forwardSpeed();
        // speed is forward speed here. Accelerating while moving backward brakes toward 0 without
        // crossing it. Braking while moving forward stops at 0, and holding down from a standstill
        // reverses at half the standstill acceleration, to at most a quarter of top. With neither
        // key, or both, the car coasts toward 0 by COAST.
        if (up && !down) {
            if (speed < 0) {
                speed = Math.min(0, speed + brakeDeceleration());
            } else if (speed < top) {
                speed = Math.min(top, speed + accelerationAt(speed, top));
            }
        } else if (down && !up) {
            if (speed > 0) {
                speed = Math.max(0, speed - brakeDeceleration());
            } else {
                speed = Math.max(-top / 4, speed - accelerationAt(0, top) / 2);
            }
        } else if (speed > 0) {
            speed = Math.max(0, speed - COAST);
        } else {
            speed = Math.min(0, speed + COAST);
        }
        // Speed above top (after a charge, or after a hit lowered the rating) falls by an eighth
        // of the excess, and at least by COAST. Example: with top 9000, a speed of 12000 drops by
        // 375 to 11625.
        if (speed > top) {
            speed = Math.max(top, speed - Math.max(COAST, (speed - top) / 8));
        }
        // Below 1 px per update, the car steers at half the sideways speed its grip allows.
        int most = speed < 1024 && speed > -1024 ? steerSpeed() / 2 : steerSpeed();
        int want = left && !right ? -most : right && !left ? most : 0;
        // The slide moves toward the wanted sideways speed by steerResponse per update, without
        // overshooting it.
        if (slide < want) {
            slide = Math.min(want, slide + steerResponse());
        } else if (slide > want) {
            slide = Math.max(want, slide - steerResponse());
        }
        velocityY = driveMode == 2 ? speed : -speed;
        int startX = posX;
        int startY = posY;
        // Sideways and forward moves are separate, so a wall stops only the axis that hits it.
        moveBy(slide, 0);
        moveBy(0, velocityY);
        int dx = Math.abs(posX - startX);
        int dy = Math.abs(posY - startY);
        // Approximates the distance driven as the longer leg plus half the shorter. Example: dx
        // 3072 and dy 4096 count as 4096 + 1536 = 5632.
        countDistance(Math.max(dx, dy) + Math.min(dx, dy) / 2);
        wheelTurn += dy >> 10;
        // contact may wreck the car, so the checkpoint and pose are set only if it is still
        // driving.
        contact();
        if (state[0] == 0) {
            checkpoint();
            // The first matching pose wins: charging, hit, shield, braking or reversing, steering
            // faster than 1 px per update, the first three updates after a missile (fireTimer 6 to
            // 4), the first five after a launch (cooldown 20 to 16), standing, and otherwise
            // driving.
            int pose = Actor.attacking && ram != null ? 4 : hurtTimer > 0 ? 5 : shieldTimer > 0 ? 7
                    : down && speed > 0 || speed < 0 ? 3 : slide < -1024 ? 1 : slide > 1024 ? 2
                    : fireTimer > FIRE_DELAY - 3 ? 9 : launchCooldown > 15 ? 8 : speed == 0 ? 10 : 0;
            setFrame(pose);
        }
    }

    /** Fire, key 1 and key 7, from the keys or the touch buttons, or a press that waited. */
    private void readActions() {
        // Each fresh press overwrites pendingEvent, so among presses in the same update key 7 wins
        // over key 1, and key 1 over fire; the touch flags are cleared when read.
        if (Game.isKeyPressed(FIRE, FIRE) || MenuController.firePressed) {
            MenuController.firePressed = false;
            pendingEvent = 1;
        }
        if (Game.isKeyPressed(KEY_1, KEY_1) || MenuController.key1Pressed) {
            MenuController.key1Pressed = false;
            pendingEvent = 2;
        }
        if (Game.isKeyPressed(KEY_7, KEY_7) || MenuController.key7Pressed) {
            MenuController.key7Pressed = false;
            pendingEvent = 3;
        }
        // Only one action runs per update, and fire comes first. Holding fire repeats every
        // FIRE_DELAY updates; a pending press of key 1 or key 7 stays in pendingEvent until its
        // action is ready.
        if ((pendingEvent == 1 || Game.isKeyHeld(FIRE, FIRE)) && fireTimer == 0) {
            if (pendingEvent == 1) {
                pendingEvent = 0;
            }
            fire();
        } else if (pendingEvent == 2 && launchCooldown == 0 && (launcher == null || launcher.dead || launcher.state[2] <= 0)) {
            pendingEvent = 0;
            launch();
        } else if (pendingEvent == 3 && attackTimer == 0 && !Actor.attacking) {
            pendingEvent = 0;
            charge();
        }
    }

    /** A missile from the next pod, homing on the aim marker's target. */
    private void fire() {
        // Without sprite 8, nothing fires and no cooldown starts.
        if (Game.sprites[8] == null) {
            return;
        }
        fireTimer = FIRE_DELAY;
        leftPod = !leftPod;
        // Headings are in degrees: 270 drives up the road, 90 down it when reversed; the missile's
        // frame is heading / 15.
        int heading = driveMode == 2 ? 90 : 270;
        // The missile starts 12 px to the firing pod's side and 16 px ahead of the car; its last
        // argument is 0 for the left pod and 1 for the right.
        Actor missile = new Actor(70, posX + (leftPod ? -12288 : 12288), posY + (driveMode == 2 ? 16384 : -16384), 8, 0, leftPod ? 0 : 1);
        missile.state[0] = 0;
        // The car's forward speed is added only when positive, so reversing does not slow the
        // missiles.
        missile.state[2] = MISSILE_SPEED + Math.max(0, forwardSpeed());
        missile.state[4] = heading;
        missile.setFrame(heading / 15);
        missile.mountTarget = aimMarker == null ? null : aimMarker.mountTarget;
        // All 10 trail points start at the spawn pixel.
        missile.trailX = new int[1][10];
        missile.trailY = new int[1][10];
        for (int i = 0; i < 10; i++) {
            missile.trailX[0][i] = missile.posX >> 10;
            missile.trailY[0][i] = missile.posY >> 10;
        }
        GameScene.addObject(missile);
        Animator pod = leftPod ? podLeft : podRight;
        pod.setSequence(17);
        pod.play(true);
        // The pods show their firing animation for six updates before updatePlayer sets them
        // ready.
        podTimer = 6;
    }

    /**
     * Key 1: a rising launcher (kind 2) that releases three bursts once it is a quarter of the
     * view below the view's top, then the burst sets the cool-down.
     */
    private void launch() {
        // Nothing launches, and no cooldown starts, unless sprites 8, 37 and 1 are loaded.
        if (Game.sprites[8] == null || Game.sprites[37] == null || Game.sprites[1] == null) {
            return;
        }
        // The launcher starts 16 px above the car whatever the car's heading, and keeps the view's
        // y at launch in state[1]; while its state[2] (9 at start) stays above 0, key 1 waits.
        launcher = new Actor(2, posX, posY - 16384, 8, 0, -1);
        launcher.setFrame(18);
        launcher.state[1] = GameScene.viewY;
        launcher.state[2] = 9;
        GameScene.addObject(launcher);
        launchCooldown = 20;
    }

    /** Key 7: the car surges by its boost behind a ram (kind 15) and leaves a shock wave (kind 16). */
    private void charge() {
        if (Game.sprites[48] == null) {
            return;
        }
        // readActions lets key 7 charge again only once attackTimer is 0 and Actor.attacking is
        // false.
        attackTimer = ATTACK_DELAY;
        Actor.attacking = true;
        // As in updatePlayer, the ram sits 20 px ahead of the car; the wave starts on the car with
        // frame 1.
        ram = new Actor(15, posX, posY + (driveMode == 2 ? 20480 : -20480), 48, 0, -1);
        wave = new Actor(16, posX, posY, 48, 0, -1);
        wave.setFrame(1);
        GameScene.addObject(ram);
        GameScene.addObject(wave);
        // The boost is added at once. Because topSpeed includes it while the ram lives, drive
        // keeps the surge; once the ram is gone, the excess decays.
        int speed = forwardSpeed() + statBoost;
        velocityY = driveMode == 2 ? speed : -speed;
    }

    /** A hit: armour and top speed drop, speed halves; without armour left the car is wrecked. */
    private void damage() {
        // Ignored for a kind-1 car, a car not driving, a wrecked car, during the hit blink or the
        // shield, and out of the race.
        if (type != 0 || state[0] != 0 || driveMode == 1 || hurtTimer > 0 || shieldTimer > 0 || !inRace) {
            return;
        }
        cancelAction();
        // Example: armour 30 loses 6 per hit, so the fifth hit leaves 0 and wrecks the car. A
        // statSpeed of 30 lowers the rating to 26, 22, 18, then 15, with half the stat as the
        // floor.
        state[2] -= HIT;
        velocityY /= 2;
        speedRating = Math.max(statSpeed / 2, speedRating - 4);
        if (state[2] <= 0) {
            wreck();
            return;
        }
        hurtTimer = HURT_TICKS;
        setFrame(5);
    }

    /** The car is wrecked: counted, stopped, and after a wait it comes back on a spare car. */
    private void wreck() {
        cancelAction();
        Game.statDeaths++;
        // updatePlayer counts WRECK_TICKS down; driveMode 1 makes damage ignore the car meanwhile.
        state[0] = 1;
        state[1] = WRECK_TICKS;
        driveMode = 1;
        velocityY = 0;
        slide = 0;
        hurtTimer = 0;
        setFrame(6);
    }

    /** After a wreck: the next car of the reserve at the last checkpoint, or the race is lost. */
    private void comeBack() {
        // With no reserve the race is lost and the car stays wrecked.
        if (playerReserve == null) {
            state[1] = 0;
            inRace = false;
            return;
        }
        // The reserve shifts up: the spare becomes the reserve, so the two cars startRace built
        // give two more tries.
        Player spare = playerReserve;
        playerReserve = playerSpare;
        playerSpare = null;
        // The new car's stats come from the spare's params, copied when startRace built it.
        statSpeed = spare.params[0];
        statTorque = spare.params[1];
        statBoost = spare.params[2];
        statPower = spare.params[3];
        statGrip = spare.params[4];
        statBrake = spare.params[5];
        // Passing the current phase keeps respawn from ending it, so the respawn point becomes the
        // checkpoint; flipped equal to inRace means driving up the road.
        respawnPhase = GameScene.gameState;
        speedRating = statSpeed;
        flipped = inRace;
        targetY = checkpointY;
        // x is set first, so respawn's open-road search starts at the checkpoint.
        posX = checkpointX;
        state[0] = 0;
        respawn();
        // Armour and the shield are set after respawn, which clears only the hit timer.
        state[2] = ARMOUR;
        shieldTimer = SHIELD_TICKS;
        setFrame(7);
    }

    /** An enemy touching the car (kind 50/51, active) hits it. */
    private void contact() {
        // Only enemies of kind 50 or 51 that are alive, in state 0 and have a sprite count. The
        // first overlap hits once and the scan stops.
        int[][] mine = getBoxes();
        int count = getBoxCount();
        for (int i = 0; i < GameScene.objectCount; i++) {
            Actor enemy = GameScene.objects[i];
            if (enemy == null || enemy.type != 50 && enemy.type != 51 || enemy.dead || enemy.state[0] != 0 || enemy.spriteId < 0) {
                continue;
            }
            if (boxesOverlap(mine, count, enemy.getBoxes(), enemy.getBoxCount())) {
                damage();
                return;
            }
        }
    }

    /** Moves the car, a tile's third at a time, up to a wall; a wall stops the car that way. */
    private void moveBy(int dx, int dy) {
        // Steps are at most 8 px: the move is split into (|dx| + |dy|) / 8192 + 1 equal parts.
        // Example: dx 20000 gives 3 steps of 6666.
        int steps = (Math.abs(dx) + Math.abs(dy) >> 13) + 1;
        for (int i = 0; i < steps; i++) {
            int nx = clamp(posX + dx / steps, HALF_W << 10, GameScene.worldWidth - (HALF_W << 10));
            int ny = clamp(posY + dy / steps, HALF_H << 10, GameScene.worldHeight - (HALF_H << 10));
            // A car already touching a wall moves freely, so it can leave the wall.
            if (blocked(nx, ny) && !blocked(posX, posY)) {
                // Up to the wall a pixel at a time, so the car stops touching it.
                int ux = dx > 0 ? 1024 : dx < 0 ? -1024 : 0;
                int uy = dy > 0 ? 1024 : dy < 0 ? -1024 : 0;
                while (Math.abs(nx - posX) > 1024 || Math.abs(ny - posY) > 1024) {
                    if (blocked(posX + ux, posY + uy)) {
                        break;
                    }
                    posX += ux;
                    posY += uy;
                }
                // drive moves one axis at a time, so a wall on x zeroes the slide and a wall on y
                // zeroes velocityY.
                if (dx != 0) {
                    slide = 0;
                } else {
                    velocityY = 0;
                }
                break;
            }
            posX = nx;
            posY = ny;
        }
        boundsStale = true;
        boxesStale = true;
    }

    /** On clear road in phase 0, every 96 px of progress is the new checkpoint. */
    private void checkpoint() {
        // Only in phase 0, not during a hit, and only while driving up the road.
        if (GameScene.gameState != 0 || hurtTimer > 0 || driveMode != 0) {
            return;
        }
        // A new checkpoint needs 96 px of progress up the road (y decreasing) and open road 12 px
        // to either side.
        if (posY <= checkpointY - 98304 && !blocked(posX - 12288, posY) && !blocked(posX + 12288, posY)) {
            checkpointY = posY;
            checkpointX = posX;
        }
    }

    private static void countDistance(int moved) {
        // Each 24 px (24576 in fixed point) counts one metre; the loop handles moves longer than a
        // metre.
        distance += moved;
        while (distance >= METRE << 10) {
            distance -= METRE << 10;
            Game.statDistance++;
        }
    }

    /** Records the car's point and pose for the next attempt's ghost. */
    private void record() {
        // Recording stops at RUN_MAX samples, one per update.
        if (recording != null && recording.length < RUN_MAX) {
            // y in pixels goes to bit 14 and up, x in pixels masked to 9 bits goes to bit 5, and
            // the pose takes the low 5 bits (updateRun has a worked example).
            recording.add((posY >> 10) << 14 | (posX >> 10 & 0x1ff) << 5 | frame & 0x1f);
        }
    }

    /**
     * A race starts: two cars in reserve, the checkpoint at the start, free camera, and, when the
     * race is a retry, the last run replayed by a ghost while this one is recorded.
     */
    private void startRace() {
        needsReset = false;
        // The two reserve cars take the stats in effect now; they are built here but not added to
        // the world.
        playerReserve = new Player(1, posX, posY, spriteId, group, -1);
        playerSpare = new Player(1, posX, posY, spriteId, group, -1);
        checkpointY = keptCheckpointY = targetY = posY;
        checkpointX = keptCheckpointX = posX;
        hurtTimer = 0;
        launchCooldown = 0;
        pendingEvent = 0;
        pendingTrigger = 0;
        respawnPhase = 0;
        driveMode = 0;
        flipped = true;
        speedRating = statSpeed;
        waveLead = null;
        bossTarget = null;
        aimMarker = null;
        cutsceneTimer = 0;
        distance = 0;
        // A fresh recording replaces the previous one for every race.
        recording = new GameScene.Recording();
        // The ghost starts appearing (state 1) and replays from the first sample.
        if (ghostActive && GameScene.replay != null) {
            Player ghost = new Player(1, posX, posY, spriteId, group, -1);
            ghost.state[0] = 1;
            ghost.state[2] = 0;
            ghost.state[3] = 0;
            GameScene.addObject(ghost);
        }
    }

    /** The actor of a kind in the world, or null. */
    private static Actor find(int kind) {
        // The first live actor of that kind in the object list.
        for (int i = 0; i < GameScene.objectCount; i++) {
            if (GameScene.objects[i] != null && GameScene.objects[i].type == kind && !GameScene.objects[i].dead) {
                return GameScene.objects[i];
            }
        }
        return null;
    }

    /** The nearest x to x (fixed) in the row of y where the car touches no wall. */
    static int openX(int x, int y) {
        // Searches outward in 6 px steps, left before right at each distance, keeping the box
        // inside the world; if nothing in the row is open, x comes back unchanged.
        for (int d = 0; d <= GameScene.worldWidth; d += 6144) {
            if (x - d >= HALF_W << 10 && !blocked(x - d, y)) {
                return x - d;
            }
            if (x + d <= GameScene.worldWidth - (HALF_W << 10) && !blocked(x + d, y)) {
                return x + d;
            }
        }
        return x;
    }

    private static int clamp(int value, int low, int high) {
        return value < low ? low : value > high ? high : value;
    }
}
