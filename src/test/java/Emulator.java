import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet in MicroEmulator, headless, on the project's 360 x 640 screen, then stops its
 * loop so that a test steps the game itself: each step is one update and one paint, and keys and
 * taps go in as the canvas hands them on.
 */
final class Emulator {
    private static Image screen;

    static void start(String... extra) throws InterruptedException {
        String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "360", "640"};
        String[] all = new String[args.length + extra.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        all[all.length - 1] = "GameMIDlet";
        org.microemu.app.Headless.main(all);
        for (int i = 0; i < 400 && Game.state != 50; i++) {
            Thread.sleep(50);
        }
        Game.midlet.pauseApp();
        Game.stopping = false;
        // The emulator would still paint the game's canvas from its own thread; the test paints.
        javax.microedition.lcdui.Display.getDisplay(Game.midlet).setCurrent(new javax.microedition.lcdui.Canvas() {
            protected void paint(javax.microedition.lcdui.Graphics graphics) {
            }
        });
        screen = Image.createImage(Game.screenWidth, Game.screenHeight);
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
        for (int i = 0; i < updates && Game.state != state; i++) {
            step(1);
        }
        org.junit.Assert.assertEquals(state, Game.state);
    }

    /** Starts the game with app properties, as a JAD hands them to the MIDlet. */
    static void startWith(String properties) throws Exception {
        java.io.File jad = java.io.File.createTempFile("program", ".jad");
        jad.deleteOnExit();
        java.io.FileWriter out = new java.io.FileWriter(jad);
        out.write("MIDlet-Name: Program\n" + properties);
        out.close();
        start("--propertiesjad", jad.getPath());
    }

    /** Starts the race load of a level as the garage does, and taps through its briefing. */
    static void race(int level) {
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
        Game.keyDown(bits);
        Game.keyUp(bits);
        step(2);
    }

    /** A quick tap, and the updates until its delayed key has acted. */
    static void tap(int x, int y) {
        Game.touch(1, x, y);
        Game.touch(3, x, y);
        step(8);
    }

    static final long UP = 0x20000;
    static final long DOWN = 0x40000;
    static final long LEFT = 0x8000;
    static final long RIGHT = 0x10000;
    static final long FIRE = 0x4000;
    static final long LEFT_SOFT = 0x1000;
    static final long RIGHT_SOFT = 0x2000;
}
