/*
 * Lets tests drive the game from their own thread. start boots MicroEmulator headless with
 * in-memory record stores and waits for state 50. It then pauses the MIDlet, waits until no thread
 * is inside Game.run, and puts up an empty canvas, so only step paints, into an off-screen image.
 * The input helpers call Game.keyDown, keyUp and touch directly and step enough updates for the
 * input to take effect. drive and lane steer the player along the open tiles ahead.
 */
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet in MicroEmulator, headless, on the project's 360 x 640 screen, then stops its
 * loop so that a test steps the game itself: each step is one update and one paint, and keys and
 * taps go in as the canvas hands them on.
 */
final class Emulator {
    /**
     * Off-screen image of the game's screen size, painted after every update.
     */
    private static Image screen;

    static void start(String... extra) throws InterruptedException {
        // The "memory" record store keeps saves only for this JVM, which is why restart in
        // DisplayTest finds the data that saveGame wrote.
        String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "360", "640"};
        // One extra slot holds the MIDlet class name, which goes last after the options.
        String[] all = new String[args.length + extra.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        all[all.length - 1] = "GameMIDlet";
        org.microemu.app.Headless.main(all);
        // Waits up to 400 × 50 ms for state 50. It does not fail here; the first stepUntil or
        // assert reports a slow start.
        for (int i = 0; i < 400 && Game.state != 50; i++) {
            Thread.sleep(50);
        }
        Game.midlet.pauseApp();
        // The loop may still be in a paint when the pause gives up waiting for it: wait it out.
        for (int i = 0; i < 200 && loopRunning(); i++) {
            Thread.sleep(50);
        }
        Game.stopping = false;
        // The emulator would still paint the game's canvas from its own thread; the test paints.
        javax.microedition.lcdui.Display.getDisplay(Game.midlet).setCurrent(new javax.microedition.lcdui.Canvas() {
            protected void paint(javax.microedition.lcdui.Graphics graphics) {
            }
        });
        screen = Image.createImage(Game.screenWidth, Game.screenHeight);
    }

    private static boolean loopRunning() {
        // Scans every live thread's stack for a frame of Game.run, and returns true while the loop
        // thread is still inside it.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("Game") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs updates, painting after each, as the loop does. */
    static void step(int updates) {
        for (int i = 0; i < updates; i++) {
            Game.update(Game.FRAME);
            Game.render(screen.getGraphics());
        }
    }

    /** Steps until the state is reached, or fails after the given number of updates. */
    static void stepUntil(int state, int updates) {
        // Stepping stops as soon as the state is reached. The assert fails the test only if the
        // state is still missing after the allowed updates.
        for (int i = 0; i < updates && Game.state != state; i++) {
            step(1);
        }
        org.junit.Assert.assertEquals(state, Game.state);
    }

    /** Starts the game with app properties, as a JAD hands them to the MIDlet. */
    static void startWith(String properties) throws Exception {
        // Each property line must end in a newline, because it is appended straight after the name
        // line.
        java.io.File jad = java.io.File.createTempFile("program", ".jad");
        jad.deleteOnExit();
        java.io.FileWriter out = new java.io.FileWriter(jad);
        out.write("MIDlet-Name: Program\n" + properties);
        out.close();
        start("--propertiesjad", jad.getPath());
    }

    /** Starts the race load of a level as the garage does, and taps through its briefing. */
    static void race(int level) {
        // Both level fields are set before state 80. The 100 steps give the load time, and level 0
        // gets no tap at the screen centre (180, 300) because it has no briefing.
        GameScene.currentLevel = GameScene.selectedLevel = level;
        Game.setState(80);
        step(100);
        if (level > 0) {
            tap(180, 300);
        }
        stepUntil(90, 20);
    }

    /** A key press and release between updates. */
    static void press(long bits) {
        // The press and release both happen before any update; GameTest shows this still counts as
        // one press. The two updates then let it act.
        Game.keyDown(bits);
        Game.keyUp(bits);
        step(2);
    }

    /** A quick tap, and the updates until its delayed key has acted. */
    static void tap(int x, int y) {
        // Phase 1 presses and phase 3 releases at the same point. Eight updates give the delayed
        // key time to act.
        Game.touch(1, x, y);
        Game.touch(3, x, y);
        step(8);
    }

    /** Starts a level's race as a user does: the level select, the garage's race start, the briefing. */
    static void raceFromGarage(int level) {
        // Raising unlockedLevel makes the level selectable. The first fire goes from the level
        // select into the garage and the second starts the race load, state 80.
        GameScene.unlockedLevel = Math.max(GameScene.unlockedLevel, level);
        GameScene.selectedLevel = level;
        Game.setState(55);
        stepUntil(60, 20);
        press(FIRE);
        press(FIRE);
        stepUntil(80, 5);
        if (level > 0) {
            step(100);
            tap(180, 300);
        }
        stepUntil(90, 200);
    }

    /** Holds these keys and no others, as a user's fingers do, for one update. */
    static void hold(long keys) {
        // Only changes are sent, so a key already held is not pressed again. With UP | FIRE held
        // and keys UP | LEFT, this releases FIRE and presses LEFT.
        Game.keyUp(Game.keyFlags & ~keys);
        Game.keyDown(keys & ~Game.keyFlags);
        step(1);
    }

    /** One update driven as a user drives: up (or not) and fire held, steering for the road ahead. */
    static void drive(boolean up, boolean fire) {
        Player car = Actor.player;
        // Positions are fixed point with 10 fractional bits, so >> 10 gives pixels. Ahead is +1
        // (down the rows) in drive mode 2 and -1 otherwise.
        int lane = lane(car.posX >> 10, car.posY >> 10, Player.driveMode == 2 ? 1 : -1);
        // A dead zone of 4096 fixed units, which is 4 pixels, stops the car from weaving around
        // the target.
        hold((up ? UP : 0) | (fire ? FIRE : 0) | (lane < car.posX - 4096 ? LEFT : lane > car.posX + 4096 ? RIGHT : 0));
    }

    /** The x (fixed) to steer for: on the open road two tiles wide that leads furthest ahead within 12 rows. */
    private static int lane(int x, int y, int ahead) {
        byte[][] t = GameScene.tiles;
        int columns = t[0].length;
        // Tiles are 24 pixels square, and the start row is clamped into the map.
        int r0 = Math.max(0, Math.min(t.length - 1, y / 24));
        int[] from = new int[t.length * columns];
        java.util.Arrays.fill(from, -2);
        int[] queue = new int[from.length];
        int tail = 0;
        for (int c = 0; c < columns - 1; c++) {
            // Start cells are pairs of open columns c and c + 1 whose shared edge, at (c + 1) *
            // 24, lies within 14 pixels of the car.
            if (Math.abs((c + 1) * 24 - x) <= 14 && t[r0][c] == 0 && t[r0][c + 1] == 0) {
                // -2 marks an unvisited cell, -1 a start, and any other value is the cell it was
                // reached from.
                from[r0 * columns + c] = -1;
                queue[tail++] = r0 * columns + c;
            }
        }
        int best = -1;
        for (int head = 0; head < tail; head++) {
            int n = queue[head];
            // This keeps the cell furthest in the ahead direction. Ties keep the earlier cell,
            // which breadth-first order makes a shortest path.
            if (best < 0 || (n / columns - best / columns) * ahead > 0) {
                best = n;
            }
            // Moves are tried ahead first, then sideways, then back.
            int[] moves = {ahead * columns, -1, 1, -ahead * columns};
            for (int m : moves) {
                int next = n + m;
                int r = next / columns;
                int c = next % columns;
                // The column distance check rejects a step that wraps across a row end. Both cells
                // of the pair must stay open, and the search stays within 12 rows of the start.
                if (next >= 0 && next < from.length && Math.abs(c - n % columns) <= 1 && c < columns - 1 && Math.abs(r - r0) <= 12
                        && from[next] == -2 && t[r][c] == 0 && t[r][c + 1] == 0) {
                    from[next] = n;
                    queue[tail++] = next;
                }
            }
        }
        if (best < 0) {
            // With no open start the car's own x comes back, so drive steers neither way.
            return x << 10;
        }
        // The path is walked back to a cell within 2 rows of the start, so the steering aims at
        // the near part of the route to the furthest cell.
        while (from[best] >= 0 && Math.abs(best / columns - r0) > 2) {
            best = from[best];
        }
        // Returns the pair's shared edge in fixed point: column 3 gives 96 pixels, which is 98304.
        return (best % columns + 1) * 24 << 10;
    }

    /**
     * These are key bits in the form Game.keyDown and keyUp take.
     */
    static final long UP = 0x20000;
    static final long DOWN = 0x40000;
    static final long LEFT = 0x8000;
    static final long RIGHT = 0x10000;
    static final long FIRE = 0x4000;
    static final long LEFT_SOFT = 0x1000;
    static final long RIGHT_SOFT = 0x2000;
}
