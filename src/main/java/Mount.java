import javax.microedition.lcdui.Graphics;

/** Enemies, spawners and the boss (Actor kinds 50, 51, 55 and 56). */
class Mount extends Actor {
    static boolean mountLocked;
    Stage stage;

    /** The cell a staged enemy shows: column and row of its sprite set's animations. */
    static final class Stage {
        SpriteData spriteSet;
        int col;
        int row;
    }

    Mount(int kind, int x, int y, int sprite, int group, int arg) {
        super(kind, x, y, sprite, group, arg);
    }

    Mount(int x, int y, int sprite, int group) {
        super(50, x, y, sprite, group);
    }

    void tick() {
    }

    void drawMount(Graphics graphics) {
    }

    boolean canMount() {
        return false;
    }

    void setKind(int kind) {
    }
}
