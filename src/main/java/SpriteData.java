import javax.microedition.lcdui.Graphics;

/** One sprite: its cells, animations, hit boxes, attach points and image. */
final class SpriteData {
    short[] widths;
    short[] width;
    short[] heights;
    short[] height;
    short[] frameHeights;
    short[] offsetLeft;
    short[] offsetTop;
    short[] offsetLeftFlip;
    short[] offsetTopFlip;
    short[] bases;
    short[][] cellIds;
    byte[][] flipMasks;
    short[][] frameDelays;
    short[] frameCount;
    byte[][] stepX;
    byte[][] stepY;
    short[] boxCounts;
    short[][] boxX;
    short[][] boxY;
    short[][] boxWidth;
    short[][] boxHeight;
    short[][] boxKinds;
    short[][] attachPoints;
    short[][] anchorX;
    short[][] anchorY;
    int layerCount;
    int flags;
    int variant;
    Animator anim;
    int spriteId;
    int hudDirty;

    void load(byte[] data, int offset) {
    }

    void loadImage(byte[] data) {
    }

    short width(int cell) {
        return widths[cell];
    }

    short height(int cell) {
        return heights[cell];
    }

    short widths(int cell) {
        return widths[cell];
    }

    short heights(int cell) {
        return heights[cell];
    }

    short cellSpan(int cell) {
        return widths[cell];
    }

    short extent(int cell) {
        return heights[cell];
    }

    int offsetX(int cell) {
        return offsetLeft[cell];
    }

    int offsetY(int cell) {
        return offsetTop[cell];
    }

    int originX(int cell) {
        return offsetLeft[cell];
    }

    int originY(int cell) {
        return offsetTop[cell];
    }

    int cellValue(int animation, int step) {
        return heights[cellIds[animation][step]];
    }

    int getAttachX(int attach, int cell, int index, int mask) {
        return 0;
    }

    int getAttachY(int attach, int cell, int index, int unused, int mask) {
        return 0;
    }

    void setPalette(int palette) {
    }

    void draw(Graphics graphics, int cell, int x, int y, int anchor) {
    }

    void drawFrame(Graphics graphics, int cell, int x, int y, int flags) {
    }

    void drawCell(Graphics graphics, int animation, int step, int x, int y, int flags) {
    }
}
