import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race scene and the menus' race data: cars, levels, progress, the world's objects and its
 * view. Actor calls it World (see World.java).
 */
class GameScene {
    static boolean altSkin;
    static boolean altVariant;
    static boolean bonusUnlocked;
    static int cameraX;
    static int cameraY;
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
    static short[] levelStars;
    static Graphics listGraphics;
    static Image listImage;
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
    static int unlockedLevel;
    static boolean usesItems;
    static int variant;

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
    static boolean shakeActive;
    static int shakeX;
    static boolean stageComplete;
    static int tickCount;
    static int viewLeft;
    static int viewMinX;
    static int viewRight;
    static int viewX;
    static int viewY;
    static int waitTimer;
    static boolean waveActive;
    static int waveCount;
    static int waveTimer;
    static int worldHeight;
    static int worldWidth;

    /** A recorded run that a ghost car replays. */
    static final class Recording {
        void rewind() {
        }
    }

    /** Per car: power, torque, boost, speed, grip and brake at tier 1; each tier adds TIER_STEP. */
    private static final short[][] CARS = {{6, 4, 2, 10, 6, 5}, {5, 5, 3, 12, 5, 6}, {7, 5, 3, 14, 7, 6},
            {8, 6, 4, 16, 7, 7}, {9, 7, 4, 18, 8, 8}, {10, 8, 5, 20, 9, 9}, {12, 9, 6, 22, 10, 10}};
    private static final short[] TIER_STEP = {2, 1, 1, 3, 1, 1};
    /** Per car: the price to buy it, then the prices of the upgrades to tiers 2 and 3. */
    private static final int[][] PRICES = {{0, 400, 900}, {0, 500, 1000}, {1500, 700, 1400}, {3000, 1000, 2000},
            {5000, 1500, 3000}, {8000, 2000, 4000}, {12000, 3000, 6000}};
    /** Stars (points) a car needs before it can be bought or raced. */
    private static final int[] STARS_NEEDED = {0, 0, 3, 6, 10, 15, 20};

    /** The cars' data: stats per tier, prices, stars needed, skins, and each stat's range. */
    static void loadCommon() {
        carStats = new short[7][3][6];
        minPower = minSpeed = minGrip = minBrake = Integer.MAX_VALUE;
        maxPower = maxSpeed = maxGrip = maxBrake = Integer.MIN_VALUE;
        for (int car = 0; car < 7; car++) {
            for (int tier = 0; tier < 3; tier++) {
                for (int stat = 0; stat < 6; stat++) {
                    carStats[car][tier][stat] = (short) (CARS[car][stat] + tier * TIER_STEP[stat]);
                }
                short[] stats = carStats[car][tier];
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
        carPrices = PRICES;
        carStarsNeeded = STARS_NEEDED;
        Player.bodySkins = new int[] {0, 1, 2, 3, 4, 5, 6};
        Player.wheelSkins = new int[] {0, 0, 1, 1, 2, 2, 3};
    }

    /** The menus' race data: the body and wheel skins of the car the next race uses. */
    static void loadMenuData() {
        if (carSkins == null) {
            carSkins = new short[2];
        }
    }

    static void clearLevel() {
    }

    static void loadLevel(int level) {
    }

    static void buildLevel(int level) {
    }

    static void loadScenery(int theme, int variant, int index) {
    }

    static void initTrack() {
    }

    static void loadTrackRange(int from, int to) {
    }

    static void loadTrackObjects(int from, int to) {
    }

    static void finishLoading() {
    }

    static void loadEffects() {
    }

    static void setupRace(boolean full, boolean placePlayer) {
    }

    static void placeCars() {
    }

    static void resetCamera() {
    }

    static void updateCamera() {
    }

    static void resetRace() {
    }

    static void resume() {
    }

    static void addObject(Actor actor) {
    }

    static void removeObject(Actor actor) {
    }

    static int tileAt(int x, int y) {
        return 0;
    }
}
