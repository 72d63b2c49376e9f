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

    static void loadCommon() {
    }

    static void loadMenuData() {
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
