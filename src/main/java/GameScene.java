/*
 * Keeps the whole race in static fields and drives it, from the car tables to the result screens.
 * A level is three entries from archive "l" (track, round scripts, object data), parsed through
 * one shared byte cursor; buildLevel needs loadLevel's track, loadTrackRange needs buildLevel's
 * grid, and finishLoading needs both the built objects and the player's car. Each update,
 * updateRace runs updateWorld (actor updates, deferred joins, removal of the dead, target lists,
 * the wave, the camera), then collects pickups and advances the clock until finishRace scores the
 * run and moves to the result states. Positions and the view are fixed point with 1024 units a
 * pixel, while tile lookups and the camera's follow point use pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race scene and the menus' race data: cars, levels, progress, the world's objects and its
 * view.
 */
class GameScene {
    static boolean altSkin;
    static boolean altVariant;
    static boolean bonusUnlocked;
    /**
     * Pixels, unlike the view and actor positions; while running, updateCamera eases it toward its
     * target.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Per car, its upgrade tier counted from 1; setupRace reads tier carLevels-1 clamped to 0, so
     * a 0 here races the tier 1 stats too.
     */
    static byte[] carLevels;
    static int[][] carPrices;
    static short[] carSkins;
    static int[] carStarsNeeded;
    static short[][][] carStats;
    static int currentLevel;
    static boolean firstLevelDone;
    static int gameState;
    static int garageMode;
    static boolean lastLevelDone;
    static byte[] levelData;
    /**
     * Best stars per level; finishRace only ever raises an entry, adding the gain to
     * GameScreens.points.
     */
    static short[] levelStars;
    static Graphics listGraphics;
    static Image listImage;
    /**
     * Ranges over all seven cars and three tiers, filled by loadCommon; power is rated as the sum
     * of the first three stats.
     */
    static int maxBrake;
    static int maxGrip;
    static int maxPower;
    static int maxSpeed;
    static int minBrake;
    static int minGrip;
    static int minPower;
    static int minSpeed;
    static int money;
    static int pendingMode;
    static int playerX;
    static int playerY;
    static int raceMode;
    static Recording replay;
    static boolean running;
    static int selectedCar;
    static int selectedLevel;
    static boolean showGarage;
    static int slideStep;
    static int slideTimer;
    static int targetCar;
    static int theme;
    /**
     * The newest level open; winning it raises this by one, except on level 9.
     */
    static int unlockedLevel;
    static boolean usesItems;
    static int variant;

    /**
     * Counts for enemyBuffer and enemies, reset to zero and rebuilt on every updateWorld.
     */
    static int activeEnemyCount;
    static boolean autoPilot;
    static boolean bossStage;
    static int cameraOffsetY;
    static int cameraReset;
    static int deferredCount;
    static Actor[] deferredObjects;
    static Actor[] enemies;
    static Actor[] enemyBuffer;
    static int enemyCount;
    static boolean enemyNearby;
    static int fuseTimer;
    /**
     * Height of the play area between the HUD's bars, in fixed point, set by initTrack; the view's
     * vertical clamp and drawWorld's clip both use it.
     */
    static int horizonY;
    static int hudFlags;
    static boolean lastFrameFlag;
    static boolean levelClearPending;
    static int maxPickups;
    static int objectCount;
    static Actor[] objects;
    static boolean pendingWave;
    static int pendingWaveCount;
    static int scrollSteps;
    static boolean scrolling;
    static int scrollTargetY;
    static boolean stageComplete;
    static int tickCount;
    static int viewLeft;
    static int lastViewX;
    static int viewRight;
    /**
     * Top-left corner of the view in fixed point, clamped by updateCamera so it never shows past
     * the world's edges.
     */
    static int viewX;
    static int viewY;
    static int waitTimer;
    static boolean waveActive;
    static int waveCount;
    static int waveTimer;
    static int worldHeight;
    static int worldWidth;

    /** A recorded run, one packed sample an update, that a ghost car replays from its start. */
    static final class Recording {
        /**
         * Starts at 512 samples and doubles whenever full, so a run of any length is kept.
         */
        private int[] samples = new int[512];
        int length;
        private int index;

        /**
         * Reading with next advances index, so rewind must run before the same run is replayed
         * again.
         */
        void add(int sample) {
            if (length == samples.length) {
                int[] longer = new int[length * 2];
                System.arraycopy(samples, 0, longer, 0, length);
                samples = longer;
            }
            samples[length++] = sample;
        }

        /** The next sample, or -1 past the end. */
        int next() {
            return index < length ? samples[index++] : -1;
        }

        void rewind() {
            index = 0;
        }
    }

    /** Per car: power, torque, boost, speed, grip and brake at tier 1; each tier adds TIER_STEP. */
    private static final short[][] CARS = {{6, 4, 2, 10, 6, 5}, {5, 5, 3, 12, 5, 6}, {7, 5, 3, 14, 7, 6},
            {8, 6, 4, 16, 7, 7}, {9, 7, 4, 18, 8, 8}, {10, 8, 5, 20, 9, 9}, {12, 9, 6, 22, 10, 10}};
    /**
     * Tier t, from 0 to 2, adds t steps: car 0's speed is 10, 13 and 16 across its tiers.
     */
    private static final short[] TIER_STEP = {2, 1, 1, 3, 1, 1};
    /** Per car: the price to buy it, then the prices of the upgrades to tiers 2 and 3. */
    private static final int[][] PRICES = {{0, 400, 900}, {0, 500, 1000}, {1500, 700, 1400}, {3000, 1000, 2000},
            {5000, 1500, 3000}, {8000, 2000, 4000}, {12000, 3000, 6000}};
    /** Stars (points) a car needs before it can be bought or raced. */
    private static final int[] STARS_NEEDED = {0, 0, 3, 6, 10, 15, 20};

    /** The cars' data: stats per tier, prices, stars needed, skins, and each stat's range. */
    static void loadCommon() {
        // Mins start at the int maximum and maxes at the int minimum, so the first car and tier
        // set both ends.
        carStats = new short[7][3][6];
        minPower = minSpeed = minGrip = minBrake = Integer.MAX_VALUE;
        maxPower = maxSpeed = maxGrip = maxBrake = Integer.MIN_VALUE;
        for (int car = 0; car < 7; car++) {
            for (int tier = 0; tier < 3; tier++) {
                for (int stat = 0; stat < 6; stat++) {
                    carStats[car][tier][stat] = (short) (CARS[car][stat] + tier * TIER_STEP[stat]);
                }
                short[] stats = carStats[car][tier];
                // Car 0 at its first tier gives 6+4+2 = 12, the lowest power of all; car 6 at its
                // third gives 16+11+8 = 35, the highest.
                int power = stats[0] + stats[1] + stats[2];
                minPower = Math.min(minPower, power);
                maxPower = Math.max(maxPower, power);
                minSpeed = Math.min(minSpeed, stats[3]);
                maxSpeed = Math.max(maxSpeed, stats[3]);
                minGrip = Math.min(minGrip, stats[4]);
                maxGrip = Math.max(maxGrip, stats[4]);
                minBrake = Math.min(minBrake, stats[5]);
                maxBrake = Math.max(maxBrake, stats[5]);
            }
        }
        // These refer to the tables themselves, not copies, so writing through them changes the
        // tables.
        carPrices = PRICES;
        carStarsNeeded = STARS_NEEDED;
        Player.bodySkins = new int[] {0, 1, 2, 3, 4, 5, 6};
        Player.wheelSkins = new int[] {0, 0, 1, 1, 2, 2, 3};
    }

    /** The menus' race data: the body and wheel skins of the car the next race uses. */
    static void loadMenuData() {
        // Allocated only on the first call, so skins chosen earlier survive later calls.
        if (carSkins == null) {
            carSkins = new short[2];
        }
    }

    /** Tiles are 24 pixels square; a tile of value 1 blocks. */
    static final int TILE = 24;
    /** Loading splits the track into 66 bands of rows, from the top. */
    static final int BANDS = 66;
    /**
     * Indexed [row][column], one byte per tile, copied from the track entry by loadTrackRange.
     */
    static byte[][] tiles;
    /** The level's entries: its track (header and tiles) and its round scripts. */
    private static byte[] track;
    private static byte[] script;
    /** The level's top-level objects in file order, which the scripts name by index. */
    private static Actor[] built;
    /**
     * True only while updateWorld runs the actors' update loop, when addObject must not grow the
     * array being looped over.
     */
    private static boolean updating;
    /**
     * One read cursor shared by every parser below; begin points it at an entry's start, so one
     * parse must finish before another begins.
     */
    private static byte[] data;
    private static int at;

    /** Empties the live world; the level's data stays for a restart. */
    static void clearLevel() {
        // Fresh arrays at their starting capacities; append doubles them as they fill.
        objects = new Actor[128];
        objectCount = 0;
        deferredObjects = new Actor[32];
        deferredCount = 0;
        enemies = new Actor[32];
        enemyCount = 0;
        enemyBuffer = new Actor[32];
        activeEnemyCount = 0;
        // Round index -1 means no round script runs, so updateCamera follows the car again.
        Actor.roundIndex = -1;
        Actor.roundOwner = null;
        Actor.bossActor = null;
        Actor.setPlayer(null);
    }

    /** Reads the level's three entries from archive "l" and its header. */
    static void loadLevel(int level) {
        ResourceLoader.open("l", Display.levelArchive);
        // Each level owns three consecutive entries: level 2 reads entries 6, 7 and 8. The archive
        // is closed before parsing, since the entries are already held as arrays.
        track = ResourceLoader.read(level * 3);
        script = ResourceLoader.read(level * 3 + 1);
        levelData = ResourceLoader.read(level * 3 + 2);
        ResourceLoader.close();
        begin(track);
        // The track's first four bytes are the header: theme, variant, flag bits and race mode.
        theme = u8();
        variant = u8();
        int flags = u8();
        altSkin = (flags & 1) != 0;
        altVariant = (flags & 2) != 0;
        usesItems = (flags & 4) != 0;
        bossStage = (flags & 8) != 0;
        raceMode = pendingMode = u8();
        if (raceMode == 1) {
            // The race load reads sprite 8 (missiles, enemy shots) for race modes 0, 5 and 6 only:
            // one an earlier race left is not this race's.
            Game.sprites[8] = null;
        }
    }

    /** Sizes the world and its tile grid from the track's header. */
    static void buildLevel(int level) {
        begin(track);
        // Skips the four header bytes; the grid's column and row counts follow as big-endian u16
        // values.
        at = 4;
        int columns = u16();
        int rows = u16();
        tiles = new byte[rows][columns];
        // World size in fixed point: 40 columns give 40*24 = 960 pixels, 983040 units.
        worldWidth = columns * TILE << 10;
        worldHeight = rows * TILE << 10;
        // The tile grid is left empty here; loadTrackRange fills its rows.
        clearLevel();
    }

    /** Loads scenery sprites pair by pair (index 0..9) and sets their sequences. */
    static void loadScenery(int theme, int variant, int index) {
        // Twenty-one sprite ids, taken two per index, so indices 0 to 8 cover ids[0..17] and index
        // 9 takes the last three; index 3 loads sprites 6 and 7.
        int[] ids = {0, 1, 2, 3, 4, 5, 6, 7, 14, 15, 16, 18, 21, 23, 24, 27, 31, 35, 42, 45, 48};
        int last = index == 9 ? 21 : index * 2 + 2;
        for (int i = index * 2; i < last; i++) {
            // Each sprite's data and image come from archives "s" and "i" at the same entry
            // number, each archive opened and closed around a single read.
            ResourceLoader.open("s", Display.spriteArchive);
            Game.sprites[ids[i]] = new SpriteData();
            Game.sprites[ids[i]].load(ResourceLoader.read(ids[i]), 0);
            ResourceLoader.close();
            ResourceLoader.open("i", Display.imageArchive);
            Game.sprites[ids[i]].loadImage(ResourceLoader.read(ids[i]));
            ResourceLoader.close();
            GameScreens.setupScenery(ids[i]);
        }
    }

    /** Resets the track's running state: view, clocks, flags, waves and rounds. */
    static void initTrack() {
        tickCount = 0;
        gameState = 0;
        autoPilot = false;
        fuseTimer = 0;
        waitTimer = 0;
        hudFlags = 0;
        waveActive = false;
        pendingWave = false;
        waveTimer = 0;
        waveCount = 0;
        pendingWaveCount = 0;
        stageComplete = false;
        levelClearPending = false;
        scrolling = false;
        scrollSteps = 0;
        cameraReset = 0;
        enemyNearby = false;
        // Shift binds looser than minus, so this is the screen height less the HUD's top and
        // bottom bars, in fixed point: 320 - (40 + 30) = 250 pixels become 256000 units.
        horizonY = Game.screenHeight - (Game.sprites[65].heights[0] + Game.sprites[65].heights[1]) << 10;
        // The followed point sits three quarters of the way down the play area, so more track
        // shows above it than below.
        cameraOffsetY = horizonY * 3 / 4;
        viewX = lastViewX = 0;
        // The view starts at the very bottom of the track.
        viewY = worldHeight - horizonY;
        viewLeft = 0;
        viewRight = Game.screenWidth << 10;
        Actor.gameOver = false;
        Actor.bossFight = false;
        Actor.cutsceneRunning = false;
        Actor.attacking = false;
        Actor.roundIndex = -1;
        Game.bossHits = 0;
    }

    /** Decodes the tile rows of bands from..to-1. */
    static void loadTrackRange(int from, int to) {
        int rows = tiles.length;
        int columns = rows == 0 ? 0 : tiles[0].length;
        // Band b starts at row b*rows/66, so adjacent calls share their edge and consecutive bands
        // copy every row exactly once; with 132 rows, band 5 is rows 10 and 11.
        for (int row = from * rows / BANDS; row < to * rows / BANDS; row++) {
            // Tile bytes start at offset 8, after the header and the grid size, stored one row of
            // columns bytes after another.
            System.arraycopy(track, 8 + row * columns, tiles[row], 0, columns);
        }
    }

    /** Creates the level's objects whose start row lies in bands from..to-1. */
    static void loadTrackObjects(int from, int to) {
        begin(levelData);
        int count = u16();
        // built is kept across calls with the same count, so band-by-band loading fills it a part
        // at a time.
        if (built == null || built.length != count) {
            built = new Actor[count];
        }
        for (int i = 0; i < count; i++) {
            // A record's band comes from its start y in pixels: with 100 rows (2400 pixels), y
            // 1200 gives band 33.
            int band = (s16() * BANDS) / (tiles.length * TILE);
            // Steps back over that y, so readObject or skipObject reads the whole record from its
            // start.
            at -= 2;
            if (band >= from && band < to) {
                addObject(built[i] = readObject());
            } else {
                // Records outside the bands are stepped over byte for byte to reach the next
                // record; their built entry keeps whatever an earlier call stored.
                skipObject();
            }
        }
    }

    /** Fills the round scripts for the objects made, naming targets by their serials. */
    static void finishLoading() {
        begin(script);
        // The script holds a round count, then per round its length, chain object, point list and
        // event list.
        int rounds = u8();
        Actor.roundLengths = new short[rounds];
        Actor.roundChains = new short[rounds];
        Actor.roundEvents = new int[rounds][][];
        Actor.roundXs = new int[rounds][];
        Actor.roundYs = new int[rounds][];
        for (int r = 0; r < rounds; r++) {
            Actor.roundLengths[r] = (short) u16();
            int chain = s16();
            // A negative chain is stored as 255; otherwise the object index becomes that object's
            // serial, so the named object must already be built.
            Actor.roundChains[r] = chain < 0 ? 255 : built[chain].serial;
            int points = u8();
            Actor.roundXs[r] = new int[points];
            Actor.roundYs[r] = new int[points];
            for (int k = 0; k < points; k++) {
                // Points are given in pixels and stored in fixed point.
                Actor.roundXs[r][k] = s16() << 10;
                Actor.roundYs[r][k] = s16() << 10;
            }
            int events = u8();
            Actor.roundEvents[r] = new int[events][6];
            for (int k = 0; k < events; k++) {
                int[] ev = Actor.roundEvents[r][k];
                ev[0] = u8();
                ev[1] = u16();
                ev[2] = s16();
                // Target -2 names the player's car and other negatives become -1, so Actor.player
                // must be set before this parse.
                int target = s16();
                // Event 10 names a tile, the others an object.
                ev[3] = ev[0] == 10 ? target : target == -2 ? Actor.player.serial : target < 0 ? -1 : built[target].serial;
                ev[4] = u8();
                ev[5] = s16();
            }
        }
    }

    /**
     * Resets the race's counters; with build it also makes the player's car and the aim marker,
     * and, when the objects were not loaded band by band (a restart), the level's objects.
     */
    static void setupRace(boolean build, boolean loaded) {
        if (currentLevel == 4) {
            // Level 4 has no garage: it races the chosen car as the garage's race start gives it.
            short[] stats = carStats[selectedCar][Math.max(0, carLevels[selectedCar] - 1)];
            // Stats become fixed point scaled by 24/16: power 6 gives 6144*24/16 = 9216. Speed
            // gets 20 added, while grip and brake stay raw.
            Player.statPower = (stats[0] << 10) * 24 / 16;
            Player.statTorque = (stats[1] << 10) * 24 / 16;
            Player.statBoost = (stats[2] << 10) * 24 / 16;
            Player.statSpeed = stats[3] + 20;
            Player.statGrip = stats[4];
            Player.statBrake = stats[5];
        }
        stageComplete = false;
        Actor.gameOver = false;
        raceTicks = 0;
        raceItem = 0;
        // Snapshots coins, kills, deaths and distance, so the HUD and the result pages show only
        // this race's differences.
        raceStart = new int[] {Game.statCoins, Game.statKills, Game.statDeaths, Game.statDistance};
        Player.inRace = true;
        // Without build only the counters reset, and the world already loaded stays as it is.
        if (!build) {
            return;
        }
        if (!loaded) {
            // A restart loads all 66 bands at once, since finishLoading below needs every object a
            // script names.
            loadTrackObjects(0, BANDS);
        }
        begin(track);
        // The player's start follows right after the tiles: 8 header bytes plus rows*columns tile
        // bytes.
        at = 8 + tiles.length * tiles[0].length;
        Player car = new Player(0, s16() << 10, s16() << 10, 14, 0, -1);
        // The car must be the player before finishLoading, which resolves target -2 to its serial.
        Actor.setPlayer(car);
        addObject(car);
        // The aim marker starts 98304 units, 96 pixels, above the car.
        addObject(new Actor(71, car.posX, car.posY - 98304, 38, 0, -1));
        finishLoading();
    }

    /** Puts the player's car on the level's start. */
    static void placeCars() {
        begin(track);
        // Reads the same start point as setupRace and also sets playerX and playerY, so the
        // camera's follow point begins there.
        at = 8 + tiles.length * tiles[0].length;
        Actor.player.posX = playerX = s16() << 10;
        Actor.player.posY = playerY = s16() << 10;
    }

    /** Frees the camera from triggers and scripted scrolling. */
    static void resetCamera() {
        Player.cameraLocked = false;
        Player.cameraLimit = -1;
        Player.cameraStyle = 0;
        scrolling = false;
        cameraReset = 0;
    }

    /**
     * Moves the view. cameraX/cameraY is the point it follows in pixels: the player, or the point
     * a trigger locks it on; while running it eases toward it, otherwise it is taken as it is.
     */
    static void updateCamera() {
        // When not running, cameraX and cameraY keep whatever values they were set to.
        if (running) {
            if (Actor.player != null) {
                playerX = Actor.player.posX;
                playerY = Actor.player.posY;
            }
            int focusX = (Player.cameraLocked ? Player.cameraFocusX : playerX) >> 10;
            // Closes a quarter of the gap per update with integer division: camera 60 and focus
            // 100 move to 70, then 77, and a gap of 3 pixels or less stays.
            cameraX += (focusX - cameraX) / 4;
            cameraY += ((playerY >> 10) - cameraY) / 4;
        }
        // Keeps the previous update's view x before any branch below changes it.
        lastViewX = viewX;
        if (Actor.roundIndex != -1) {
            // A round script moves the view itself, in glideSteps steps when it asked for a glide.
            if (Actor.glideSteps > 0) {
                viewX += Actor.eventStepX;
                viewY += Actor.eventStepY;
                Actor.glideSteps--;
            }
        } else if (scrolling) {
            // A scripted scroll moves the view up 3 pixels (3072 units) per update and stops
            // exactly at scrollTargetY.
            viewY = viewY - 3072 > scrollTargetY ? viewY - 3072 : scrollTargetY;
        } else {
            // Half the screen width in fixed point is screenWidth << 9, so the followed point is
            // centred horizontally.
            viewX = (cameraX << 10) - (Game.screenWidth << 9);
            // A locked camera gives the followed point's distance from the view's top itself;
            // otherwise that distance is cameraOffsetY.
            viewY = (cameraY << 10) - (Player.cameraLocked ? Player.cameraFocusY : cameraOffsetY);
        }
        // These clamps apply after every branch, so scripted moves cannot show past the world
        // either; on a world narrower than the screen the max makes x 0.
        viewX = Math.max(0, Math.min(viewX, worldWidth - (Game.screenWidth << 10)));
        viewY = Math.max(0, Math.min(viewY, worldHeight - horizonY));
        viewLeft = viewX;
        viewRight = viewX + (Game.screenWidth << 10);
    }

    /**
     * Clears the race flags and the result scroll; resume later sets running again without
     * touching any other race state.
     */
    static void resetRace() {
        running = false;
        Actor.gameOver = false;
        stageComplete = false;
        resultPage = 0;
    }

    static void resume() {
        running = true;
    }

    /** Adds an actor; one made while the world updates joins after that update. */
    static void addObject(Actor actor) {
        if (updating) {
            // The loop's index and count stay unchanged, and the new actor first updates in the
            // next tick's loop.
            deferredObjects = append(deferredObjects, deferredCount++, actor);
        } else {
            // append may return a larger array, so its result must replace the field.
            objects = append(objects, objectCount++, actor);
        }
    }

    static void removeObject(Actor actor) {
        // Scans from the end and shifts the tail left over each match, keeping order; the freed
        // last slot is nulled.
        for (int i = objectCount - 1; i >= 0; i--) {
            if (objects[i] == actor) {
                System.arraycopy(objects, i + 1, objects, i, --objectCount - i);
                objects[objectCount] = null;
            }
        }
    }

    private static Actor[] append(Actor[] list, int index, Actor actor) {
        // Grows by doubling once index reaches the length, so a full 128-slot list becomes 256.
        if (index >= list.length) {
            Actor[] longer = new Actor[list.length * 2];
            System.arraycopy(list, 0, longer, 0, list.length);
            list = longer;
        }
        list[index] = actor;
        return list;
    }

    /** The tile at a point in pixels; outside the track nothing blocks. */
    static int tileAt(int x, int y) {
        // Takes pixels, not fixed point. The negative checks come first because integer division
        // rounds toward zero, so an x of -10 would otherwise read column 0.
        if (x < 0 || y < 0 || tiles == null || y / TILE >= tiles.length || x / TILE >= tiles[0].length) {
            return 0;
        }
        // Point (50, 30) is row 1, column 2.
        return tiles[y / TILE][x / TILE];
    }

    /**
     * One tick of the world: every actor updates, actors made meanwhile join, the dead leave,
     * the target lists are rebuilt (enemies: the cars the enemies' homing shots chase;
     * enemyBuffer: the enemies in view the aim marker chooses from) and the view follows.
     */
    static void updateWorld() {
        tickCount++;
        // While this is set, actors an update creates wait in deferredObjects instead of being
        // appended to the array being looped over.
        updating = true;
        for (int i = 0; i < objectCount; i++) {
            objects[i].update();
        }
        updating = false;
        // Deferred actors join in the order they were created, after every actor has updated.
        for (int i = 0; i < deferredCount; i++) {
            objects = append(objects, objectCount++, deferredObjects[i]);
            deferredObjects[i] = null;
        }
        deferredCount = 0;
        // Compacts in place: survivors are copied forward in order, and the player stays even when
        // dead.
        int kept = 0;
        enemyCount = 0;
        activeEnemyCount = 0;
        enemyNearby = false;
        for (int i = 0; i < objectCount; i++) {
            Actor actor = objects[i];
            if (actor.dead && actor != Actor.player) {
                continue;
            }
            objects[kept++] = actor;
            // The enemies' homing shots look for their enemies, the cars; the aim marker for the
            // enemies in view.
            if (actor.type == 0 || actor.type == 1) {
                enemies = append(enemies, enemyCount++, actor);
            } else if (actor.type == 50 || actor.type == 51) {
                if (actor.isNearView()) {
                    enemyBuffer = append(enemyBuffer, activeEnemyCount++, actor);
                    enemyNearby |= actor.state[0] == 0;
                }
            }
        }
        // Nulls the slots past the survivors so removed actors are not held.
        for (int i = kept; i < objectCount; i++) {
            objects[i] = null;
        }
        objectCount = kept;
        // The wave and the camera run after compaction, so they see only live actors at this
        // tick's positions.
        updateWave();
        updateCamera();
    }

    /**
     * The world's side of a wave (trigger 117, whose pair is a lead, Player.waveLead, and the
     * hook on its line, the lead's mountTarget): climbing, the hook catches the car it touches; a pickup
     * drops from it every pendingWaveCount updates, at most maxPickups a wave; when waveTimer
     * runs out the hook is pulled in and the pair flies off. A pair left below the view is gone.
     * Once the pair is gone the wave is over, and a pending wave is its trigger's run once more.
     */
    static void updateWave() {
        if (!waveActive) {
            return;
        }
        Actor lead = Player.waveLead;
        // 65536 units are 64 pixels: a lead more than 64 pixels below the play area's bottom edge
        // dies together with its hook.
        if (lead != null && lead.posY - viewY > horizonY + 65536) {
            lead.dead = lead.mountTarget.dead = true;
            lead = Player.waveLead = null;
        }
        if (lead == null) {
            waveActive = false;
            // With a wave pending, every 117 trigger whose state[6] is set and that lies at or
            // below the view's top is cleared and run again.
            for (int i = 0; pendingWave && i < objectCount; i++) {
                if (objects[i].type == 117 && objects[i].state[6] != 0 && objects[i].posY >= viewY) {
                    objects[i].state[6] = 0;
                    objects[i].flags &= ~0x800;
                    objects[i].activate();
                }
            }
            return;
        }
        Actor hook = lead.mountTarget;
        // Once pulled in (state 3), the pair only flies off, so no catch, drop or timer runs.
        if (lead.state[1] >= 3) {
            return;
        }
        // The hook catches only while the lead's state[1] is 0, and only once, since its state[2]
        // becomes 1.
        if (lead.state[1] == 0 && hook.state[2] == 0 && Actor.boxesOverlap(hook.getBoxes(), hook.getBoxCount(), Actor.player.getBoxes(), Actor.player.getBoxCount())) {
            hook.state[2] = 1;
        }
        // waveCount counts down between drops: with pendingWaveCount 30, a pickup falls every 30
        // updates until maxPickups reaches 0.
        if (--waveCount <= 0 && maxPickups > 0) {
            waveCount = pendingWaveCount;
            maxPickups--;
            addObject(new Actor(20, hook.posX, hook.posY, 52, 0, -1));
        }
        // Lead and hook both get state 3 at once, the value the early return above checks.
        if (--waveTimer <= 0) {
            lead.state[1] = hook.state[1] = 3;
        }
    }

    /** Draws the tiles and the actors in view, below the HUD's top bar. */
    static void drawWorld(Graphics graphics) {
        // Everything below is shifted down by the top bar's height and clipped to the play area's
        // height in pixels.
        int top = Game.sprites[65].heights[0];
        graphics.translate(0, top);
        graphics.setClip(0, 0, Game.screenWidth, horizonY >> 10);
        // The background brightens with the theme: theme 2 gives 0x303830 + 0x202020 = 0x505850.
        graphics.setColor(0x303830 + theme * 0x101010);
        graphics.fillRect(0, 0, Game.screenWidth, horizonY >> 10);
        int x0 = viewX >> 10;
        int y0 = viewY >> 10;
        // Runs from the row and column holding the view's top-left to those holding its far edges,
        // stopping at the grid's end.
        for (int row = y0 / TILE; row <= (y0 + (horizonY >> 10)) / TILE && row < tiles.length; row++) {
            for (int column = x0 / TILE; column <= (x0 + Game.screenWidth) / TILE && column < tiles[row].length; column++) {
                // A wall (1) is drawn with scenery sprite 0, other tiles with sprites 2-7.
                int tile = tiles[row][column];
                if (tile != 0) {
                    Animator scenery = Game.sprites[tile == 1 ? 0 : tile & 7].anim;
                    // Tiles are placed relative to the view in pixels: column 3 with x0 50 lands
                    // at 72 - 50 = 22.
                    scenery.setPosition(column * TILE - x0, row * TILE - y0);
                    scenery.draw(graphics);
                }
            }
        }
        for (int i = 0; i < objectCount; i++) {
            // The player is skipped here and drawn after the loop, so the car is always on top of
            // other actors.
            if (objects[i] != Actor.player && objects[i].isNearView()) {
                objects[i].drawState(graphics);
            }
        }
        if (Actor.player != null) {
            Actor.player.drawState(graphics);
        }
        // Undoes the shift and restores a full-screen clip for the HUD.
        graphics.translate(0, -top);
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /** Updates the race has run, and the statistics at its start: coins, kills, wrecks, distance. */
    static int raceTicks;
    private static int[] raceStart;
    /** What the race brought: stars, money, whether it opened a level, and new awards. */
    static int raceStars;
    static int raceMoney;
    static boolean raceOpened;
    /** The special item the car picked up in this race (its group), or 0. */
    static int raceItem;
    static boolean pauseRequested;
    /** The first line of a result page that scrolls. */
    static int resultPage;

    /** The par time in updates: the level's length at 6 pixels an update. Twice it runs out. */
    static int parTime() {
        // A track 3600 pixels high gives a par of 600 updates, so its clock runs out after 1200.
        return (worldHeight >> 10) / 6;
    }

    /**
     * One update of state 90: the right soft key (or the MIDlet being hidden) pauses; otherwise
     * the world runs and the clock with it. Past twice the par time the race is lost; the
     * stage-complete trigger ends it, won while the car is still in the race.
     */
    static void updateRace() {
        // The pause check comes first, so a paused update neither moves the world nor counts time.
        if (Game.isKeyPressed(8192L, 8192L) || pauseRequested) {
            pauseRequested = false;
            running = false;
            GameScreens.openMenu(9);
            return;
        }
        // Pickups are tested after the world moved, against this tick's positions.
        updateWorld();
        collectPickups();
        raceTicks++;
        // Clearing inRace here makes the check below end the race as lost.
        if (Player.inRace && raceTicks > 2 * parTime()) {
            Player.inRace = false;
        }
        if (stageComplete || !Player.inRace) {
            // If the clock runs out in the same update the trigger fires, inRace is already false
            // and the race counts as lost.
            finishRace(stageComplete && Player.inRace);
        }
    }

    /** The items (kind 20) the car touches: each counts, a special one (group n) is kept. */
    private static void collectPickups() {
        Actor car = Actor.player;
        for (int i = 0; i < objectCount; i++) {
            Actor item = objects[i];
            // Only kind 20 items not yet dead count, so each counts once; updateWorld's next
            // compaction removes it.
            if (item.type == 20 && !item.dead && Actor.boxesOverlap(car.getBoxes(), car.getBoxCount(), item.getBoxes(), item.getBoxCount())) {
                item.dead = true;
                Game.statItems++;
                if (item.group > 0) {
                    // A later special item in the same race replaces an earlier one.
                    raceItem = item.group;
                }
                Display.playSound(8209, 1);
            }
        }
    }

    /**
     * Ends the race. A won race gives the level its stars (3 within the par time, 2 within one and
     * a half, 1 within twice), money for its coins and stars, opens the next level when it was the
     * newest one open, keeps its special item, counts a perfect race (three stars, no wreck) as a
     * bonus, decides the awards and saves.
     */
    static void finishRace(boolean won) {
        running = false;
        // The run just driven is the one a retry from menu 18 races as a ghost.
        Recording run = Player.recording;
        // A run shorter than Player.GHOST_MIN leaves replay as it was, so an earlier ghost stays.
        Player.ghostActive = run != null && run.length >= Player.GHOST_MIN;
        if (Player.ghostActive) {
            replay = run;
        }
        resultPage = 0;
        raceStars = 0;
        raceMoney = 0;
        raceOpened = false;
        if (won) {
            int par = parTime();
            // With a par of 600, up to 600 updates give 3 stars, up to 900 give 2, and up to 1200
            // give 1.
            raceStars = raceTicks <= par ? 3 : raceTicks <= par * 3 / 2 ? 2 : raceTicks <= 2 * par ? 1 : 0;
            // Money is the race's coins plus 100 a star: 50 coins and 2 stars give 250.
            raceMoney = (Game.statCoins - raceStart[0]) + 100 * raceStars;
            money += raceMoney;
            // Only an improvement counts: going from 1 star to 3 adds 2 points, and a worse run
            // changes nothing.
            if (raceStars > levelStars[currentLevel]) {
                GameScreens.points += raceStars - levelStars[currentLevel];
                levelStars[currentLevel] = (short) raceStars;
            }
            if (currentLevel == 0) {
                firstLevelDone = true;
            }
            if (currentLevel == 9) {
                lastLevelDone = true;
            } else if (currentLevel == unlockedLevel) {
                unlockedLevel++;
                raceOpened = true;
            }
            if (raceItem > 0) {
                GameScreens.collectedItems[raceItem - 1] = 1;
            }
            // A perfect race needs three stars and the deaths statistic unchanged since
            // setupRace's snapshot.
            if (raceStars == 3 && Game.statDeaths == raceStart[2]) {
                Game.statBonus++;
                bonusUnlocked = true;
            }
            // The flags are refreshed before the awards are decided, and the save comes last so it
            // stores everything above.
            GameScreens.refreshAchievementFlags();
            GameScreens.updateAchievements();
            GameScreens.saveGame(false);
        }
        // A lost race skips the stars, money, awards and save, and goes straight to state 56.
        Game.setState(won ? 104 : 56);
    }

    /** Whether the last race won an award that was not won before. */
    static boolean newAward() {
        for (int i = 0; i < GameScreens.flagCount; i++) {
            if (GameScreens.newUnlocks[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result screens: 104 the race won (continue, or key 0 for its details, 105); 107 the new
     * awards, 106 the level opened, 56 the race lost (with cheats, key 3 counts it as won); each
     * continues to the next and then to the question whether to race again (menu 18). The pages
     * with arrows, 105 and 107, scroll line by line.
     */
    static void updateResults() {
        int next = -1;
        // Each state only picks next; the shared tail below applies it, or scrolls when no page
        // change was asked for.
        switch (Game.state) {
            case 104:
                if (Game.isKeyPressed(1L, 1L)) {
                    next = 105;
                } else if (Game.isKeyPressed(4096L, 4096L)) {
                    // Pages with nothing to show are skipped, so a race with no new award and no
                    // opened level goes straight to menu 18.
                    next = newAward() ? 107 : raceOpened ? 106 : 18;
                }
                break;
            case 105:
                if (Game.isKeyPressed(8192L, 8192L)) {
                    next = 104;
                }
                break;
            case 107:
                if (Game.isKeyPressed(4096L, 4096L)) {
                    next = raceOpened ? 106 : 18;
                }
                break;
            default:
                // The cheat scores the race with its current time through finishRace, which also
                // switches to state 104.
                if (Game.state == 56 && Game.cheatsEnabled && Game.isKeyPressed(8L, 8L)) {
                    finishRace(true);
                    return;
                }
                if (Game.isKeyPressed(4096L, 4096L)) {
                    next = 18;
                }
                break;
        }
        if (next == 18) {
            GameScreens.openMenu(18);
        } else if (next != -1) {
            // Every new page starts scrolled to its top.
            resultPage = 0;
            Game.setState(next);
        } else if (Game.isKeyPressed(Player.UP, Player.UP) && resultPage > 0) {
            resultPage--;
        } else if (Game.isKeyPressed(Player.DOWN, Player.DOWN) && resultPage < resultLines().length - 1) {
            resultPage++;
        }
    }

    /** The lines a result screen shows. */
    private static String[] resultLines() {
        switch (Game.state) {
            case 104:
                // Text 177 plus the level number is the same level text the HUD shows.
                return new String[] {Display.getText(177 + currentLevel), Display.getText(128) + " " + clock(raceTicks),
                        Display.getText(131) + " " + stars(raceStars), Display.getText(132) + " " + raceMoney};
            case 105:
                return new String[] {Display.getText(128) + " " + clock(raceTicks), Display.getText(135) + " " + clock(parTime()),
                        Display.getText(283) + " " + (Game.statCoins - raceStart[0]), Display.getText(284) + " " + (Game.statKills - raceStart[1]),
                        Display.getText(294) + " " + (Game.statDeaths - raceStart[2]), Display.getText(292) + " " + (Game.statDistance - raceStart[3])};
            case 107: {
                // Grows the list one entry per new award, with award i using text 215+i.
                String[] lines = new String[0];
                for (int i = 0; i < GameScreens.flagCount; i++) {
                    if (GameScreens.newUnlocks[i] != 0) {
                        String[] longer = new String[lines.length + 1];
                        System.arraycopy(lines, 0, longer, 0, lines.length);
                        longer[lines.length] = Display.getText(215 + i);
                        lines = longer;
                    }
                }
                return lines;
            }
            case 106:
                // finishRace has already raised unlockedLevel, so this is the text of the level
                // just opened.
                return new String[] {Display.getText(177 + unlockedLevel)};
            default:
                // Lost on the clock, or with the car and both spares wrecked.
                return new String[] {Display.getText(raceTicks > 2 * parTime() ? 138 : 133)};
        }
    }

    /** Draws a result screen: its title, then its lines in the framed panel, and its keys. */
    static void drawResults(Graphics graphics) {
        GameScreens.renderBackground(graphics);
        int left = (Game.screenWidth - Game.sprites[55].widths[36]) / 2;
        Game.sprites[55].draw(graphics, 36, left, 10, 0);
        Display.setFont(2);
        Display.setFontColor(1);
        int title = Game.state == 104 || Game.state == 105 ? 129 : Game.state == 107 ? 136 : Game.state == 106 ? 137 : 130;
        Display.drawString(graphics, Display.getText(title), Game.screenWidth >> 1, 10 + (Game.sprites[55].heights[36] - Display.lineHeight) / 2, 1);
        int top = 20 + Game.sprites[55].heights[36];
        // The panel's height leaves 30 pixels of margins plus the title frame and the bottom frame
        // of sprite 58.
        int height = Game.screenHeight - 30 - Game.sprites[55].heights[36] - Game.sprites[58].heights[2];
        GameScreens.drawPanel(graphics, left, top, Game.sprites[55].widths[36], height);
        Display.setFont(1);
        String[] lines = resultLines();
        int width = Game.sprites[55].widths[36] - 40;
        int y = top + 12;
        // Drawing starts at resultPage, so scrolling hides whole lines from the top; each line
        // wraps within the panel less 20 pixels a side.
        for (int i = resultPage; i < lines.length; i++) {
            short[] glyphs = Display.toGlyphs(lines[i]);
            Display.drawGlyphBox(graphics, glyphs, left + 20, y, width, height - (y - top) - 12, 0);
            // Advances by wrapText's first value times the line height, plus half a line of gap.
            y += Display.lineHeight * Display.wrapText(glyphs, width)[0] + Display.lineHeight / 2;
        }
        if (Game.state == 104) {
            Game.sprites[58].draw(graphics, 8, Game.screenWidth / 2, Game.screenHeight, 0);
            Display.setFontColor(1);
            Display.drawString(graphics, Display.getText(139), Game.screenWidth >> 1, Game.screenHeight - 4 * GameScreens.smallLineHeight / 3, 1);
        }
        GameScreens.renderMenuIcon(graphics, 0, Game.state == 105 ? 9 : 21);
        GameScreens.renderMenuIcon(graphics, 2, Game.state == 105 ? 11 : 9);
    }

    /** The HUD: in the top bar the level and the time left, under them the race's coins and kills. */
    static void drawHud(Graphics graphics) {
        Game.sprites[65].draw(graphics, 0, 0, 0, 0);
        Game.sprites[65].draw(graphics, 1, 0, Game.screenHeight - Game.sprites[65].heights[1], 0);
        for (int cell = 2; cell <= 10; cell++) {
            Game.sprites[65].draw(graphics, cell, 0, Game.screenHeight, 0);
        }
        Display.setFont(1);
        Display.setFontColor(1);
        // Centres the two HUD lines vertically in the top bar.
        int line = (Game.sprites[65].heights[0] - 2 * Display.lineHeight) / 2;
        Display.drawString(graphics, Display.getText(177 + currentLevel), 8, line, 0);
        // Shows the time left before the clock runs out at twice par, never going below zero.
        Display.drawString(graphics, clock(Math.max(0, 2 * parTime() - raceTicks)), Game.screenWidth - 8, line, 8);
        line += Display.lineHeight;
        Display.drawString(graphics, Display.getText(117) + " " + (Game.statCoins - raceStart[0]), 8, line, 0);
        Display.drawString(graphics, Display.getText(284) + " " + (Game.statKills - raceStart[1]), Game.screenWidth - 8, line, 8);
    }

    /** Updates as minutes and seconds. */
    private static String clock(int ticks) {
        // If Game.FRAME were 50, 1250 updates would make 62 seconds, shown as 1:02 with the
        // seconds zero-padded.
        int seconds = ticks * Game.FRAME / 1000;
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }

    private static String stars(int count) {
        // Text 121 is repeated once per star.
        String text = "";
        for (int i = 0; i < count; i++) {
            text += Display.getText(121);
        }
        return text;
    }

    /**
     * One object record of a level: s16 y, u8 kind, s16 x (pixels), s16 sprite, u8 group, s16
     * arg, u8 count and s16 state values (a kind 2's state[1], a y, in pixels), u8 count and s16
     * path points (x, y, z), u8 count and the children's records. The children of a 119 trigger
     * are actors of the world that it switches on; other children are parts of their parent.
     */
    private static Actor readObject() {
        // Positions are scaled to fixed point as they are read; sprite, group and arg stay raw.
        int y = s16() << 10;
        int kind = u8();
        int x = s16() << 10;
        int sprite = s16();
        int group = u8();
        int arg = s16();
        // Kinds 0 and 1 become Player, kinds 50, 51, 55 and 56 become Mount, and every other kind
        // a plain Actor.
        Actor actor = kind == 0 || kind == 1 ? new Player(kind, x, y, sprite, group, arg)
                : kind == 50 || kind == 51 || kind == 55 || kind == 56 ? new Mount(kind, x, y, sprite, group, arg)
                : new Actor(kind, x, y, sprite, group, arg);
        for (int i = 0, n = u8(); i < n; i++) {
            // Only kind 2's second state value is a y and gets scaled; every other value is kept
            // raw.
            actor.state[i] = kind == 2 && i == 1 ? s16() << 10 : s16();
        }
        int points = u8();
        if (points > 0) {
            actor.pathX = new int[points];
            actor.pathY = new int[points];
            actor.pathZ = new int[points];
            actor.pathIndex = 0;
            // Each point is x and y, both scaled, then a raw z: 6 bytes.
            for (int i = 0; i < points; i++) {
                actor.pathX[i] = s16() << 10;
                actor.pathY[i] = s16() << 10;
                actor.pathZ[i] = s16();
            }
        }
        int children = u8();
        if (children > 0) {
            actor.children = new Actor[children];
            for (int i = 0; i < children; i++) {
                // Children are read recursively and each gets its parent; only a 119's children
                // are also added to objects here.
                actor.children[i] = readObject();
                actor.children[i].parent = actor;
                if (kind == 119) {
                    addObject(actor.children[i]);
                }
            }
        }
        return actor;
    }

    private static void skipObject() {
        // Steps over the fixed fields in readObject's order (y, kind, x, sprite, group, arg), 10
        // bytes in all; any change to readObject's layout must be mirrored here.
        at += 2 + 1 + 2 + 2 + 1 + 2;
        int states = u8();
        at += 2 * states;
        int points = u8();
        // Each path point is three s16 values, 6 bytes.
        at += 6 * points;
        for (int i = 0, n = u8(); i < n; i++) {
            skipObject();
        }
    }

    private static void begin(byte[] entry) {
        data = entry;
        at = 0;
    }

    private static int u8() {
        return data[at++] & 0xff;
    }

    private static int u16() {
        at += 2;
        // Big-endian: the bytes 0x01 0x2C give 300.
        return (data[at - 2] & 0xff) << 8 | data[at - 1] & 0xff;
    }

    private static int s16() {
        // Sign-extends through short: 0xFFFE gives -2, the value the scripts use to name the
        // player.
        return (short) u16();
    }
}
