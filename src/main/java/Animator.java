/*
 * Steps through the frames of one animation of a SpriteData on each update and draws the current
 * frame. The position is held in fixed point, so setPosition shifts pixels up by 10 and draw
 * shifts them back down.
 */
import javax.microedition.lcdui.Graphics;

/** Plays one sprite's animations at a position (fixed point, 10 fraction bits). */
final class Animator {
    SpriteData frames;
    int x;
    int y;
    private int animation;
    /**
     * This is the index into the animation's steps. After a once-play ends it stays on the last
     * step, which draw keeps showing.
     */
    private int step;
    private int tick;
    private boolean playing;
    private boolean once;

    Animator(SpriteData frames) {
        this.frames = frames;
    }

    /** Starts an animation from step 0, looping. */
    void setAnimation(short animation) {
        setSequence(animation);
        play(false);
    }

    /** Selects an animation at step 0 without changing whether it plays. */
    void setSequence(int animation) {
        this.animation = animation;
        step = 0;
        tick = 0;
    }

    /** Plays the selected animation; once stops it on its last step, otherwise it loops. */
    void play(boolean once) {
        this.once = once;
        playing = true;
        step = 0;
        tick = 0;
    }

    /** Moves to a point in pixels. */
    void setPosition(int px, int py) {
        x = px << 10;
        y = py << 10;
    }

    /** One tick: a step with delay d lasts d ticks; delay 0 holds the step. */
    void update() {
        if (!playing || frames == null || frames.frameCount == null || animation < 0 || animation >= frames.frameCount.length) {
            return;
        }
        int steps = frames.frameCount[animation];
        if (steps <= 0 || step >= steps) {
            return;
        }
        int delay = frames.frameDelays[animation][step];
        // With delay 3, tick reaches 3 on the third update, so the step shows for three updates. A
        // step index past the count or a delay of 0 freezes it.
        if (delay <= 0 || ++tick < delay) {
            return;
        }
        tick = 0;
        if (step + 1 < steps) {
            step++;
        } else if (once) {
            playing = false;
        } else {
            step = 0;
        }
    }

    void draw(Graphics graphics) {
        if (frames != null) {
            frames.drawCell(graphics, animation, step, x >> 10, y >> 10, 0);
        }
    }
}
