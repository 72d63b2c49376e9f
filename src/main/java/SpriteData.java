/*
 * Decodes one sprite's binary record into parallel arrays, one slot per cell and one per
 * animation, and draws its cells from a PNG atlas. load runs a byte cursor over a borrowed buffer,
 * then drops the buffer and builds the Animator. loadImage must be called separately, because
 * drawFrame draws nothing until the image exists. drawCell turns an animation step into a cell and
 * a combined flip mask. drawFrame then picks the origin, the mirroring transform and the palette
 * row before it calls drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite: its cells, animations, hit boxes, attach points and image.
 *
 * <p>Sprite data (archive "s", written by tools/sprites.py), big-endian, u = unsigned, s = signed:
 * <pre>
 * u16 spriteId, u16 cellCount, u16 animCount, u16 layerCount, u16 flags,
 * u8 paletteCount, u16 paletteStride
 * per cell: s16 width, height, originX, originY, originXFlip, originYFlip, base, srcX, srcY,
 *           u8 boxCount,    per box    s16 x, y, width, height, kind (relative to the origin)
 *           u8 attachCount, per point  s16 (x << 8) | (y & 0xff), x and y signed bytes
 *           u8 anchorCount, per anchor s16 x, y (from the cell's top-left)
 * per animation: u8 stepCount, per step s16 cell, u8 flipMask, u8 delay, s8 stepX, s8 stepY
 * </pre>
 * The image (archive "i") is a PNG atlas: cell c of palette p is the rectangle at
 * (srcX, srcY + p * paletteStride) of the cell's size. A cell is drawn with its origin at the
 * given point, so its top-left lies at (x - originX, y - originY).
 */
final class SpriteData {
    /** Cell widths, also read through width(i). */
    short[] widths;
    /** Cell heights, also read through height(i). */
    short[] heights;
    /**
     * Origin x for each cell, subtracted from the draw point. offsetLeftFlip replaces it when
     * flags has bit 0x1000 set; the top offsets follow bit 0x2000 in the same way.
     */
    short[] offsetLeft;
    short[] offsetTop;
    short[] offsetLeftFlip;
    short[] offsetTopFlip;
    short[] bases;
    /**
     * For each animation, the cell index that each step shows.
     */
    short[][] cellIds;
    /**
     * Per-step mirror bits: bit 1 mirrors x and bit 2 mirrors y. drawCell XORs them with the
     * caller's flags.
     */
    byte[][] flipMasks;
    /**
     * Per-step delay, read from an unsigned byte, so it ranges 0 to 255.
     */
    short[][] frameDelays;
    short[] frameCount;
    /**
     * Signed per-step offsets of -128 to 127, restored from unsigned bytes by the byte cast in
     * parse.
     */
    byte[][] stepX;
    byte[][] stepY;
    /**
     * Box count for each cell. This is null when no cell in the sprite has a box, so readers must
     * check for null before indexing it.
     */
    short[] boxCounts;
    short[][] boxX;
    short[][] boxY;
    short[][] boxWidth;
    short[][] boxHeight;
    short[][] boxKinds;
    /**
     * Packed points holding (x << 8) | (y & 0xff), decoded by getAttachX and getAttachY.
     */
    short[][] attachPoints;
    /**
     * Anchor coordinates measured from the cell's top-left. Each cell has its own array, which can
     * be empty.
     */
    short[][] anchorX;
    short[][] anchorY;
    int layerCount;
    /**
     * Bits 0x1000 and 0x2000 switch every cell to its flipped origin in x and y.
     */
    int flags;
    int variant;
    Animator anim;
    int spriteId;
    int hudDirty;

    /**
     * Atlas position of each cell in palette 0. drawFrame adds the palette row to sourceY.
     */
    private short[] sourceX;
    private short[] sourceY;
    /**
     * Kept at 1 or more by parse, even when the record stores 0.
     */
    private int paletteCount = 1;
    private int paletteStride;
    private int palette;
    private Image image;
    /**
     * The buffer and cursor are set only while parse runs, and load clears buffer afterwards.
     */
    private byte[] buffer;
    private int position;

    /**
     * offset must point at the start of a sprite record. Nothing checks lengths, so a short buffer
     * ends in ArrayIndexOutOfBoundsException from u8 or u16. The Animator is built only after
     * parse, so it receives a sprite whose arrays are already filled.
     */
    void load(byte[] data, int offset) {
        buffer = data;
        position = offset;
        parse();
        buffer = null;
        anim = new Animator(this);
    }

    private void parse() {
        spriteId = u16();
        int cells = u16();
        int animations = u16();
        layerCount = u16();
        flags = u16();
        paletteCount = u8();
        // A count of 0 becomes 1, so palette 0 always exists and drawFrame's palette range check
        // stays meaningful.
        if (paletteCount < 1) {
            paletteCount = 1;
        }
        paletteStride = u16();
        allocateCells(cells);
        boolean anyBox = false;
        for (int c = 0; c < cells; c++) {
            widths[c] = s16();
            heights[c] = s16();
            offsetLeft[c] = s16();
            offsetTop[c] = s16();
            offsetLeftFlip[c] = s16();
            offsetTopFlip[c] = s16();
            bases[c] = s16();
            sourceX[c] = s16();
            sourceY[c] = s16();
            // Box, point and anchor counts are single bytes, so each cell holds at most 255 of
            // each.
            int boxes = u8();
            boxCounts[c] = (short) boxes;
            boxX[c] = new short[boxes];
            boxY[c] = new short[boxes];
            boxWidth[c] = new short[boxes];
            boxHeight[c] = new short[boxes];
            boxKinds[c] = new short[boxes];
            for (int k = 0; k < boxes; k++) {
                boxX[c][k] = s16();
                boxY[c][k] = s16();
                boxWidth[c][k] = s16();
                boxHeight[c][k] = s16();
                boxKinds[c][k] = s16();
                anyBox = true;
            }
            int points = u8();
            attachPoints[c] = new short[points];
            for (int k = 0; k < points; k++) {
                attachPoints[c][k] = s16();
            }
            int anchors = u8();
            anchorX[c] = new short[anchors];
            anchorY[c] = new short[anchors];
            for (int k = 0; k < anchors; k++) {
                anchorX[c][k] = s16();
                anchorY[c][k] = s16();
            }
        }
        // One flag covers the whole sprite: a single box in any cell keeps the counts array,
        // including the zero counts of the other cells.
        if (!anyBox) {
            boxCounts = null;
        }
        allocateAnimations(animations);
        for (int a = 0; a < animations; a++) {
            // The step count is one byte, so an animation has at most 255 steps.
            int steps = u8();
            frameCount[a] = (short) steps;
            cellIds[a] = new short[steps];
            flipMasks[a] = new byte[steps];
            frameDelays[a] = new short[steps];
            stepX[a] = new byte[steps];
            stepY[a] = new byte[steps];
            for (int s = 0; s < steps; s++) {
                cellIds[a][s] = s16();
                flipMasks[a][s] = (byte) u8();
                frameDelays[a][s] = (short) u8();
                // The unsigned byte is cast back to its signed value, so 0xFE becomes -2.
                stepX[a][s] = (byte) u8();
                stepY[a][s] = (byte) u8();
            }
        }
    }

    private void allocateCells(int cells) {
        widths = new short[cells];
        heights = new short[cells];
        offsetLeft = new short[cells];
        offsetTop = new short[cells];
        offsetLeftFlip = new short[cells];
        offsetTopFlip = new short[cells];
        bases = new short[cells];
        sourceX = new short[cells];
        sourceY = new short[cells];
        boxCounts = new short[cells];
        boxX = new short[cells][];
        boxY = new short[cells][];
        boxWidth = new short[cells][];
        boxHeight = new short[cells][];
        boxKinds = new short[cells][];
        attachPoints = new short[cells][];
        anchorX = new short[cells][];
        anchorY = new short[cells][];
    }

    private void allocateAnimations(int animations) {
        cellIds = new short[animations][];
        flipMasks = new byte[animations][];
        frameDelays = new short[animations][];
        frameCount = new short[animations];
        stepX = new byte[animations][];
        stepY = new byte[animations][];
    }

    private int u8() {
        return buffer[position++] & 0xff;
    }

    private int u16() {
        // Big-endian order: the bytes 0x01 and 0x2C give 300.
        int value = (buffer[position] & 0xff) << 8 | buffer[position + 1] & 0xff;
        position += 2;
        return value;
    }

    private short s16() {
        // The cast reinterprets the low 16 bits, so 0xFFFF reads as -1.
        return (short) u16();
    }

    /** Creates the atlas image. */
    void loadImage(byte[] data) {
        image = Image.createImage(data, 0, data.length);
    }

    short width(int cell) {
        return widths[cell];
    }

    short height(int cell) {
        return heights[cell];
    }

    int offsetX(int cell) {
        return offsetLeft[cell];
    }

    int offsetY(int cell) {
        return offsetTop[cell];
    }

    /** The height of the cell that step shows. */
    int stepHeight(int animation, int step) {
        // The step's cell index is looked up in heights without a range check.
        return heights[cellIds[animation][step]];
    }

    /** x of an attach point (x << 8 | y as signed bytes), mirrored by mask bit 1. */
    int getAttachX(int attach, int cell, int index, int mask) {
        // The byte cast keeps bits 8 to 15 as a signed value. Attach 0xFB03, sign-extended as a
        // short, gives x -5 and y 3; with mask bit 1 set, x becomes 5.
        int x = (byte) (attach >> 8);
        return (mask & 1) != 0 ? -x : x;
    }

    /** y of an attach point, mirrored by mask bit 2. */
    int getAttachY(int attach, int cell, int index, int unused, int mask) {
        // The byte cast keeps only the low 8 bits as a signed value, so 0x05FE gives y -2, or 2
        // with mask bit 2 set.
        int y = (byte) attach;
        return (mask & 2) != 0 ? -y : y;
    }

    /** Selects the atlas palette later draws use; an absent palette draws palette 0. */
    void setPalette(int palette) {
        // No range check is made here; drawFrame uses palette 0's row for any value outside 1 to
        // paletteCount - 1.
        this.palette = palette;
    }

    /**
     * Draws the cell unmirrored with its origin at x, y, the same as drawFrame with mask 0.
     */
    void draw(Graphics graphics, int cell, int x, int y, int anchor) {
        drawFrame(graphics, cell, x, y, 0);
    }

    /** Draws a cell with its origin at x, y; mask bit 1 mirrors it in x and bit 2 in y. */
    void drawFrame(Graphics graphics, int cell, int x, int y, int mask) {
        // Drawing quietly does nothing before loadImage, before load, or for a cell out of range.
        if (image == null || widths == null || cell < 0 || cell >= widths.length) {
            return;
        }
        int w = widths[cell];
        int h = heights[cell];
        // Cells of zero or negative size are skipped, so drawRegion is never called with an empty
        // region.
        if (w <= 0 || h <= 0) {
            return;
        }
        int originLeft = (flags & 0x1000) != 0 ? offsetLeftFlip[cell] : offsetLeft[cell];
        int originTop = (flags & 0x2000) != 0 ? offsetTopFlip[cell] : offsetTop[cell];
        // Mirroring moves the origin to the other side of the cell. With width 20, originLeft 5
        // and x 100, left is 95 unmirrored but 85 mirrored (100 - 15).
        int left = (mask & 1) != 0 ? x - (w - originLeft) : x - originLeft;
        int top = (mask & 2) != 0 ? y - (h - originTop) : y - originTop;
        int transform;
        // Mask 2, a flip in y only, maps to TRANS_MIRROR_ROT180, since a mirror followed by a half
        // turn flips vertically. Both bits together give a plain half turn, TRANS_ROT180.
        switch (mask & 3) {
            case 1:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 2:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 3:
                transform = Sprite.TRANS_ROT180;
                break;
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        int sy = sourceY[cell];
        // Palette copies are stacked vertically in the atlas. Palette 2 with a stride of 64 and
        // sourceY 10 reads from row 138.
        if (palette > 0 && palette < paletteCount) {
            sy += palette * paletteStride;
        }
        // left and top are already the region's corner, so the anchor is TOP | LEFT.
        graphics.drawRegion(image, sourceX[cell], sy, w, h, transform, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws step of animation, its flip mask combined with flags. */
    void drawCell(Graphics graphics, int animation, int step, int x, int y, int flags) {
        // This guards against a call before load and against bad animation or step indices.
        if (cellIds == null || animation < 0 || animation >= cellIds.length || step < 0 || step >= cellIds[animation].length) {
            return;
        }
        // XOR lets the caller toggle the step's own flip: a step mask of 1 with flags 1 draws
        // unmirrored.
        drawFrame(graphics, cellIds[animation][step], x, y, flipMasks[animation][step] ^ flags);
    }
}
