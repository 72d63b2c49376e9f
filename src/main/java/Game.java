/*
 * Runs the game on a thread that updates the current state about every 50 ms and then paints it.
 * Update and paint both run under frameLock, so a paint never sees a half-done update. Key and
 * pointer callbacks only record input under the touches lock, and update turns it into per-update
 * edges and one touch event at a time. A state set with setState takes effect at the next update,
 * which calls enter once before the state's own update. Loading states move on with setState or
 * openMainMenu when their loader reports done.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: keys and touch, the loop and the state table. Each state names the
 * GameScreens and MenuController entry points that update and draw it.
 */
final class Game extends Canvas implements Runnable {
    static int screenWidth = 360;
    static int screenHeight = 640;
    static SpriteData[] sprites;
    /**
     * The number of the current state. It is 0 only before the first start, which moves it to 10.
     */
    static int state;
    static boolean stateChanged;
    static int frameCount;
    /**
     * Guards stopping and is the object the loop waits on, so stop can wake the loop early.
     */
    static final Object lock = new Object();
    static boolean stopping;
    static GameMIDlet midlet;
    static Animator titleAnim;
    static Animator splashAnim;
    static Animator loadAnim;
    static boolean saveEnabled;
    static boolean levelConfirmed;
    static boolean cheatsEnabled;
    static int statDistance;
    static int statCoins;
    static int statKills;
    static int statItems;
    static int statHitsFirst;
    static int statHitsSecond;
    static int statHitsThird;
    static int statHitsFourth;
    static int statDeaths;
    static int statCoinsSpent;
    static int statBonus;
    /** Touch phase: 0 none, 1 pressed (seen by one update), 2 held, 3 released. */
    static int touchPhase;
    static int pointerX;
    static int pointerY;
    /** Keys held now (a level). */
    static long keyFlags;
    /**
     * With value 1, the key queries test each caller's mask instead of its keys.
     */
    static int platform;
    static Random random = new Random();
    static boolean roundDone;
    static boolean eventFlag;
    static int bossHits;

    /** The update period in milliseconds. */
    static final int FRAME = 50;
    /**
     * Holds the sine of 0 to 90 degrees times 1000, rounded. sinOf gets the other quadrants by
     * symmetry.
     */
    private static final short[] SINES = new short[91];
    /**
     * Held across update, paint and the first entry in start, so none of them overlap.
     */
    private static final Object frameLock = new Object();
    private static Game canvas;
    /** Keys that went down since the last update, and the ones this update sees. */
    private static long latchedFlags;
    private static long pressedFlags;
    /**
     * Set by setState. enter runs at the next update and clears it, unless load clears it first.
     */
    private static boolean entryPending;
    /**
     * Counts which loader a multi-part loading state (51 or 100) is on.
     */
    private static int loadPhase;
    /**
     * Makes the splash spin play on the first entry into state 40 only.
     */
    private static boolean splashShown;
    /** Pointer events waiting for an update: kind (1 press, 2 drag, 3 release), x, y. */
    private static final int[] touches = new int[48];
    /**
     * The number of queued events. The array holds 16, and events arriving while it is full are
     * dropped.
     */
    private static int touchCount;
    private Thread thread;

    static {
        for (int i = 0; i <= 90; i++) {
            // Adding 0.5 before the cast rounds to the nearest value: sin 1 degree times 1000 is
            // 17.45, stored as 17.
            SINES[i] = (short) (Math.sin(Math.toRadians(i)) * 1000 + 0.5);
        }
    }

    Game() {
        canvas = this;
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
    }

    protected void sizeChanged(int width, int height) {
        if (width > 0 && height > 0) {
            screenWidth = width;
            screenHeight = height;
        }
    }

    void start() {
        synchronized (lock) {
            stopping = false;
        }
        synchronized (frameLock) {
            // Only the very first start enters state 10 here, so its loader is set up before the
            // thread's first update. Starting again after stop keeps the state the game was in.
            if (state == 0) {
                setState(10);
                enter();
            }
        }
        thread = new Thread(this);
        thread.start();
    }

    /** Stops the loop; a loader step that holds the lock finishes first. A race pauses. */
    void stop() {
        hideNotify();
        synchronized (lock) {
            stopping = true;
            // notifyAll wakes the loop from its frame wait so it sees stopping at once.
            lock.notifyAll();
        }
        Thread running = thread;
        // When the loop thread itself calls stop it skips the join. Any other caller waits at most
        // 2 s for the loop to end.
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join(2000);
            } catch (InterruptedException e) {
            }
        }
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (!stopping) {
            long now = System.currentTimeMillis();
            synchronized (frameLock) {
                // elapsed is the real time in ms since the previous update, which the state-40
                // screens receive.
                update(now - last);
            }
            last = now;
            repaint();
            // serviceRepaints paints before the wait, so each update is drawn once.
            serviceRepaints();
            // If update and paint take 12 ms, the loop waits 38 ms. If they take 50 ms or more,
            // the next update starts at once.
            long wait = FRAME - (System.currentTimeMillis() - now);
            synchronized (lock) {
                if (!stopping && wait > 0) {
                    try {
                        lock.wait(wait);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    static void setState(int newState) {
        state = newState;
        stateChanged = true;
        entryPending = true;
        MenuController.layoutScreen();
    }

    /** Starts a stepped load of the current state without entering it again. */
    private static void load(int steps) {
        GameScreens.startLoad(state, steps);
        // Clearing entryPending stops enter from starting the load again at the next update.
        entryPending = false;
    }

    private static void enter() {
        entryPending = false;
        switch (state) {
            case 10:
                // State 10 loads in 12 steps. When runLoadStep reports done, update calls
                // resumeOrStart.
                load(12);
                break;
            case 20:
                GameScreens.startTitleFade();
                break;
            case 40:
                // The first entry loads sprite 56 and spins it; the spin ends in 40 again, which
                // shows the load screen and then the main menu.
                GameScreens.startLoadScreen();
                if (!splashShown) {
                    splashShown = true;
                    loadAnim = null;
                    GameScreens.startSplashSpin();
                }
                break;
            case 51:
            case 55:
            case 100:
            case 110:
            case 111:
                // These states load in parts, and loadPhase counts the parts from the first.
                loadPhase = 0;
                load(2);
                break;
            case 60:
                // The level's description scrolls in the box that updateLevelSelect measures.
                GameScreens.setScrollRange(187 + GameScene.selectedLevel, sprites[55].widths[47] - 2 * sprites[55].widths[31] - 22, sprites[55].heights[47]);
                break;
            case 80:
                load(91);
                break;
            case 85:
                load(15);
                break;
            case 120:
                Display.quit();
                break;
            default:
                break;
        }
    }

    /** Back from a loading state to the main menu and its music. */
    private static void openMainMenu() {
        GameScreens.openSubmenu(2, 2);
        Display.playSound(32773, -1);
    }

    static void update(long elapsed) {
        frameCount++;
        // pressedFlags takes the keys that went down since the last update, so a press shows for
        // exactly this update even if the key is already up.
        pressedFlags = latchedFlags;
        latchedFlags = 0;
        // A release is seen by one whole update, then the touch is over.
        if (touchPhase == 3) {
            touchPhase = 0;
        }
        // Input is taken, a pending entry runs and the menu updates before the state's own update,
        // so a new state always has its entry done before it updates.
        takeTouch();
        if (entryPending) {
            enter();
        }
        MenuController.updateMenu();
        switch (state) {
            case 10:
                if (GameScreens.runLoadStep()) {
                    GameScreens.resumeOrStart();
                }
                break;
            case 20:
                GameScreens.updateTitleFade();
                break;
            case 40:
                if (splashAnim != null) {
                    GameScreens.updateSplashSpin(elapsed);
                } else {
                    GameScreens.updateLoadScreen(elapsed);
                }
                break;
            case 50:
                GameScreens.handleMenuKeys();
                break;
            case 51:
                // State 51 loads assets in phase 0, then data after a 10-step load in phase 1, and
                // then switches to 52.
                if (loadPhase == 0 ? GameScreens.loadStatsAssets() : GameScreens.loadStatsData()) {
                    if (++loadPhase == 1) {
                        load(10);
                    } else {
                        setState(52);
                    }
                }
                break;
            case 52:
                GameScreens.handleSlotInput();
                break;
            case 108:
                GameScreens.handleScrollInput();
                break;
            case 111:
                if (GameScreens.unloadStatsAssets()) {
                    openMainMenu();
                }
                break;
            case 55:
                if (GameScreens.loadLevelAssets()) {
                    setState(60);
                }
                break;
            case 60:
                GameScreens.updateLevelSelect();
                break;
            case 70:
                GameScreens.updateGarage();
                break;
            case 110:
                if (GameScreens.unloadAssets()) {
                    openMainMenu();
                }
                break;
            case 80:
                if (GameScreens.loadRace()) {
                    setState(90);
                }
                break;
            case 85:
                if (GameScreens.reloadRace()) {
                    setState(90);
                }
                break;
            case 90:
                GameScene.updateRace();
                break;
            case 56:
            case 104:
            case 105:
            case 106:
            case 107:
                GameScene.updateResults();
                break;
            case 100:
                // State 100 has three parts, each followed by a new 2-step load: menu assets,
                // stage assets, then waiting for the load to finish. After the third part the main
                // menu opens.
                if (loadPhase == 0 ? GameScreens.loadMenuAssets() : loadPhase == 1 ? GameScreens.loadStageAssets() : GameScreens.isLoadDone()) {
                    if (++loadPhase < 3) {
                        load(2);
                    } else {
                        openMainMenu();
                    }
                }
                break;
            default:
                break;
        }
    }

    static void render(Graphics graphics) {
        switch (state) {
            case 20:
                GameScreens.renderTitleFade(graphics);
                break;
            case 40:
                if (splashAnim != null) {
                    GameScreens.renderSplashSpin(graphics);
                } else {
                    GameScreens.renderLoadScreen(graphics);
                }
                break;
            case 50:
                GameScreens.renderMenuScreen(graphics);
                break;
            case 52:
                GameScreens.renderStatsScreen(graphics);
                break;
            case 108:
                GameScreens.renderStatisticsPage(graphics);
                break;
            case 60:
                GameScreens.renderLevelSelect(graphics);
                break;
            case 70:
                GameScreens.renderGarage(graphics);
                break;
            case 90:
                GameScene.drawWorld(graphics);
                GameScene.drawHud(graphics);
                break;
            case 56:
            case 104:
            case 105:
            case 106:
            case 107:
                GameScene.drawResults(graphics);
                break;
            default:
                GameScreens.renderLoadBar(graphics);
                break;
        }
    }

    /** A race hidden by the phone (a call, the MIDlet paused) opens the pause menu. */
    protected void hideNotify() {
        if (state == 90) {
            GameScene.pauseRequested = true;
        }
    }

    protected void paint(Graphics graphics) {
        synchronized (frameLock) {
            // Nothing is drawn until sprite 65 is loaded, except in state 10, which render draws
            // through its default load bar.
            if (state == 10 || sprites != null && sprites[65] != null) {
                render(graphics);
            }
        }
    }

    static void refresh() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /** Maps a key code onto the game's key bits: 0x1..0x800 keys 0-9, * and #; the soft keys; the actions. */
    private long bitsOf(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // KEY_NUM0 to KEY_NUM9 are consecutive codes, so key 5 gives 1 << 5 = 0x20.
            return 1L << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR) {
            return 0x400;
        }
        if (keyCode == KEY_POUND) {
            return 0x800;
        }
        // Codes -6 and -7 give bits 0x1000 and 0x2000 and are checked before getGameAction.
        if (keyCode == -6) {
            return 0x1000;
        }
        if (keyCode == -7) {
            return 0x2000;
        }
        int action;
        try {
            // getGameAction throws for a code that is not valid, and such a code maps to no bits.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case FIRE:
                return 0x4000;
            case LEFT:
                return 0x8000;
            case RIGHT:
                return 0x10000;
            case UP:
                return 0x20000;
            case DOWN:
                return 0x40000;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        keyDown(bitsOf(keyCode));
    }

    protected void keyReleased(int keyCode) {
        keyUp(bitsOf(keyCode));
    }

    static void keyDown(long bits) {
        synchronized (touches) {
            // A press sets both the level and the latch, while keyUp clears only the level. A key
            // pressed and released between two updates is therefore still seen as pressed once.
            keyFlags |= bits;
            latchedFlags |= bits;
        }
    }

    static void keyUp(long bits) {
        synchronized (touches) {
            keyFlags &= ~bits;
        }
    }

    /** True on the update after one of the keys went down (an edge). */
    static boolean isKeyPressed(long keys, long mask) {
        // With keys 0x4000 and mask 0x20, FIRE counts on most platforms, but on platform 1 only
        // key 5 does.
        return (pressedFlags & (platform == 1 ? mask : keys)) != 0;
    }

    /** True while one of the keys is down (a level). */
    static boolean isKeyHeld(long keys, long mask) {
        return (keyFlags & (platform == 1 ? mask : keys)) != 0;
    }

    /** A touch area's press: this update sees the keys as pressed. */
    static void pressKeys(long keys, long mask) {
        pressedFlags |= platform == 1 ? mask : keys;
    }

    /** A touch area's hold: the keys stay down until the area lets them go. */
    static void holdKeys(long keys, long mask) {
        keyFlags |= platform == 1 ? mask : keys;
    }

    static void clearKeys() {
        synchronized (touches) {
            keyFlags = 0;
            latchedFlags = 0;
            pressedFlags = 0;
        }
    }

    protected void pointerPressed(int x, int y) {
        touch(1, x, y);
    }

    protected void pointerDragged(int x, int y) {
        touch(2, x, y);
    }

    protected void pointerReleased(int x, int y) {
        touch(3, x, y);
    }

    static void touch(int kind, int x, int y) {
        synchronized (touches) {
            // Each event takes three ints; an event that does not fit is lost.
            if (touchCount * 3 < touches.length) {
                touches[touchCount * 3] = kind;
                touches[touchCount * 3 + 1] = x;
                touches[touchCount * 3 + 2] = y;
                touchCount++;
            }
        }
    }

    /**
     * Takes the waiting pointer events for this update: drags move the point, and a press or
     * release sets the phase in an update of its own, so a quick tap is still seen as pressed,
     * then released, and a drag is seen before the release that ends it.
     */
    private static void takeTouch() {
        synchronized (touches) {
            int used = 0;
            while (used < touchCount) {
                int kind = touches[used * 3];
                // Take the queue press, drag, drag, release. The first update takes the press, the
                // next takes both drags and stops at the release, and the third takes the release.
                // The update after that resets the phase to 0.
                if (kind != 2 && used > 0) {
                    break;
                }
                pointerX = touches[used * 3 + 1];
                pointerY = touches[used * 3 + 2];
                used++;
                if (kind != 2) {
                    touchPhase = kind;
                    break;
                }
            }
            // Events not taken move to the front, in order, for the next update.
            System.arraycopy(touches, used * 3, touches, 0, (touchCount - used) * 3);
            touchCount -= used;
        }
    }

    /** Sine of an angle in degrees, times 1000. */
    static int sinOf(int degrees) {
        // Java's remainder keeps the sign, so -90 becomes 270, which gives -1000.
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        // 135 reads SINES[45], which is 707, and 225 reads the same entry negated.
        if (degrees <= 90) {
            return SINES[degrees];
        }
        if (degrees <= 180) {
            return SINES[180 - degrees];
        }
        if (degrees <= 270) {
            return -SINES[degrees - 180];
        }
        return -SINES[360 - degrees];
    }

    /** Cosine of an angle in degrees, times 1000. */
    static int cosOf(int degrees) {
        return sinOf(degrees + 90);
    }

    /** The angle of a vector in degrees, 0..359, with y pointing down (up is 270). */
    static int angleTo(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        // sine is |dy| / length times 1000. The search below then maps it to a first-quadrant
        // angle, and the signs of dx and dy mirror that angle into its quadrant.
        int length = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
        int sine = (int) ((long) (dy < 0 ? -dy : dy) * 1000 / (length == 0 ? 1 : length));
        int angle = 0;
        // angle advances while the midpoint of SINES[angle] and SINES[angle + 1] is at or below
        // sine, which rounds to the nearest degree. dx -3, dy 0 gives sine 0, angle 0, then 180.
        // dx 0, dy -5 gives sine 1000, angle 90, then 270.
        while (angle < 90 && SINES[angle + 1] + SINES[angle] <= 2 * sine) {
            angle++;
        }
        if (dx < 0) {
            angle = 180 - angle;
        }
        if (dy < 0) {
            angle = 360 - angle;
        }
        return angle % 360;
    }

    /**
     * A round script's event 10: the tiles from tile from to tile to (numbered row * columns +
     * column, along a row or a column) become road, linking the road on their two sides. Chained
     * events 10 each take their span without its last tile, which the next one starts on, and the
     * chain's last one (linkFlags bit 2 clear: the event after it is no event 10) takes it too.
     */
    static void linkTiles(int from, int to, int linkFlags) {
        int columns = GameScene.tiles[0].length;
        // Tiles on the same row step by 1. Otherwise the span runs down or up a column and steps
        // by a whole row.
        int step = from / columns == to / columns ? (to > from ? 1 : -1) : (to > from ? columns : -columns);
        // When linkFlags & 2 is set, the condition fails on reaching to, so that tile is left.
        // When it is clear, the loop runs until the break after to is cleared. With 10 columns, 23
        // to 26 clears 23 to 25 or 23 to 26, and 3 to 33 steps 3, 13, 23, then 33.
        for (int tile = from; tile != to || (linkFlags & 2) == 0; tile += step) {
            GameScene.tiles[tile / columns][tile % columns] = 0;
            if (tile == to) {
                break;
            }
        }
    }
}
