import javax.microedition.lcdui.Graphics;

/** The player's vehicle (Actor kinds 0 and 1). */
class Player extends Actor {
    static Actor anchorActor;
    static int[] bodySkins;
    static Actor bossTarget;
    static Object cache;
    static int cameraFocusX;
    static int cameraFocusY;
    static int cameraLimit;
    static boolean cameraLocked;
    static int cameraStyle;
    static boolean facingRight;
    static boolean flipped;
    static boolean ghostActive;
    static int groundLevel;
    static int hurtTimer;
    static Actor linkedActor;
    static boolean needsReset;
    static int pendingEvent;
    static int pendingState;
    static int playerState;
    static int posSaveGround;
    static int posSaveX;
    static int posSaveY;
    static int spawnState;
    static int spawnTimer;
    static int statBoost;
    static int statBrake;
    static int statGrip;
    static int statPower;
    static int statTorque;
    static int stateCopy;
    static int targetY;
    static int[] wheelSkins;
    static int worldMode;
    Animator hudLeft;
    Animator hudRight;
    int[] params;

    Player(int kind, int x, int y, int sprite, int group, int arg) {
        super(kind, x, y, sprite, group, arg);
    }

    static void triggerAction(int action) {
    }

    static void resetState() {
    }

    static void respawn() {
    }

    void updatePlayer() {
    }

    void updateRun() {
    }

    void drawPlayer(Graphics graphics) {
    }

    void drawOverlays() {
    }

    void setPlayerState(int state) {
    }

    void triggerSub(int action) {
    }

    void cancelAction() {
    }
}
