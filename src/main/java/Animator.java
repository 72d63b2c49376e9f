import javax.microedition.lcdui.Graphics;

/** Plays one sprite's animations at a position (fixed point, 10 fraction bits). */
final class Animator {
    SpriteData frames;
    int x;
    int y;

    Animator(SpriteData frames) {
        this.frames = frames;
    }

    void setAnimation(short animation) {
    }

    void play(short animation) {
    }

    void setSequence(int animation) {
    }

    void play(boolean once) {
    }

    void setPosition(int px, int py) {
    }

    void setPos(int px, int py) {
    }

    void update() {
    }

    void advance() {
    }

    void draw(Graphics graphics) {
    }
}
