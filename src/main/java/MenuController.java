/*
 * Lays out a scrollable page of wrapped text and images, draws the visible part, and scrolls it by
 * keys. It also builds the rectangular touch areas for each screen and turns touches on them into
 * key presses, held keys or cursor changes. setLayout fills parallel entry arrays that drawEntries
 * and adjustScroll read later, so it must run first. initMenuItems must run once before
 * layoutMenuScreen (state 50) or layoutScreen (other states) fills the first itemCount touch
 * areas. updateMenu, called each update, hit-tests the pointer against those areas according to
 * Game.state and Game.touchPhase. Released taps mostly start a short countdown in timer that later
 * sends a key, while touches in phases 1 and 2 set pendingButton, move cursors or, on screen 90,
 * hold keys that are released again on the next update.
 */
import javax.microedition.lcdui.Graphics;

final class MenuController {

    /**
     * setLayout resets this to 0, and adjustScroll moves it by one line height per key and never
     * lets it fall below 0.
     */
    static int scrollOffset;
    /**
     * Width in pixels that full-width text wraps to and that drawEntries clips to; set by
     * setLayout.
     */
    private static int viewWidth = 0;
    /**
     * Sprite set given to setLayout. drawEntries draws image entries as frames of it.
     */
    private static SpriteData fontSet;
    /**
     * Number of filled slots in the five entry arrays, which setLayout allocates at 1024 each; a
     * page must yield no more than 1024 entries, or the stores throw
     * ArrayIndexOutOfBoundsException.
     */
    static int entryCount;
    /**
     * Horizontal offset from the view's left edge: 0 for images and full-width lines, the image's
     * base value for lines set beside an image.
     */
    private static int[] entryX;
    /**
     * Bottom edge of each entry in page coordinates, where 0 is the top of the laid-out content;
     * drawEntries subtracts its scroll argument from it.
     */
    private static int[] entryY;
    /**
     * -1 marks an image; for text it is the glyph offset in the whole text where the line starts.
     */
    private static int[] entryLine;
    /**
     * Text id of each text line, which drawEntries uses to refetch glyphs only when it changes;
     * image slots keep the 0 of the freshly allocated array.
     */
    private static int[] entryImage;
    /**
     * Frame id for an image; for text, the glyph offset of the line's end as given by the wrap
     * result.
     */
    private static int[] entryGlyph;
    static int contentHeight;
    /**
     * Copy of the page line height, frame 23 of sprite 65, which every spacing step here uses;
     * stored at the end of setLayout.
     */
    private static int lineHeight;
    /**
     * Twenty rows; the first value of each row equals the first value of the same row in
     * menuActions.
     */
    static int[][] menus = {{0, 103, 103, 103, 103, 103, 103, 103, 103, 103, 103}, {4, 103, 36, 21, 9, 103, 103, 103, 103, 103}, {9, 103, 27, 4402, 28, 29, 30, 31, 9, 9, 103, 103}, {7, 103, 36, 37, 38, 209, 9, 11, 103, 103, 103}, {9, 103, 44, 45, 46, 29, 47, 48, 9, 11, 103, 103, 103}, {4, 48, 92, 9, 11, 103, 103, 103, 103, 103, 103}, {5, 40, 22, 23, 9, 9, 103, 103, 103, 103, 103}, {5, 41, 22, 23, 9, 9, 103, 103, 103, 103, 103}, {5, 42, 22, 23, 9, 9, 103, 103, 103, 103, 103}, {9, 103, 101, 102, 36, 37, 30, 33, 9, 9, 103, 103, 103}, {5, 43, 22, 23, 9, 9, 103, 103, 103, 103, 103}, {4, 46, 62, 9, 11, 103, 103, 103, 103, 103, 103}, {4, 47, 90, 9, 11, 103, 103, 103, 103, 103, 103}, {5, 103, 100, 99, 9, 11, 103, 103, 103, 103, 103, 103}, {4, 103, 103, 9, 11, 103, 103, 103, 103, 103, 103}, {5, 210, 22, 23, 9, 9, 103, 103, 103, 103, 103}, {4, 44, 49, 9, 11, 103, 103, 103, 103, 103, 103}, {4, 45, 50, 9, 11, 103, 103, 103, 103, 103, 103}, {5, 295, 22, 23, 9, 9, 103, 103, 103, 103, 103}, {4, 29, 51, 9, 11, 103, 103, 103, 103, 103, 103}};
    /**
     * Same twenty rows as menus, although a row can be longer than its menus row, as row 2 has 13
     * values against 12.
     */
    static byte[][] menuActions = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {4, 0, 5, 1, 0, 0, 0, 0, 0, 0}, {9, 0, 15, 11, 21, 7, 8, 10, 1, 0, 0, 0, 0}, {7, 0, 5, 6, 12, 23, 1, 2, 0, 0, 0, 0, 0}, {9, 0, 25, 26, 18, 20, 19, 9, 1, 2, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0}, {5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0}, {5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0}, {9, 0, 16, 17, 5, 6, 8, 14, 1, 0, 0, 0, 0}, {5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {5, 0, 15, 22, 1, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}, {5, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0}};
    /**
     * Height of the visible page. setLayout sets it and lowers it to the laid-out height when
     * everything fits.
     */
    static int viewHeight = 0;

    /**
     * Countdown, in updates, before a scheduled key press. Values above 0 are active, and -1 means
     * idle. Callers set it to 2, or to 5 for menu rows and soft buttons.
     */
    static int timer = -1;
    /**
     * Action whose keys updateMenu sends when timer reaches 1.
     */
    static int pendingAction;
    /**
     * Action of an area touched in phase 1 or 2 during this update, or -1; reset at the start of
     * every updateMenu.
     */
    static int pendingButton = -1;
    /**
     * Screen 90 hold bits from the last update: 1, 2, 4 and 8 for the four joystick key sets, 0x10
     * for action 11, 0x40 for action 9 and 0x80 for action 10.
     */
    private static int keyMask = 0;
    /**
     * Set to 5 by a touch on action 11 while on level 4 or 9.
     */
    static int selectedIndex;
    /**
     * Goes true on the update where the action 11 area starts being held on screen 90.
     */
    static boolean firePressed;
    /**
     * Goes true on the update where the action 9 area starts being held on screen 90.
     */
    static boolean key1Pressed;
    /**
     * True for one screen 90 update when the action 8 area is touched; cleared at the start of
     * each pass.
     */
    static boolean pauseTouched;
    /**
     * Goes true on the update where the action 10 area starts being held on screen 90.
     */
    static boolean key7Pressed;

    /**
     * Adds an image entry at the running vertical position y. entryY gets its bottom edge, and
     * entryLine -1 marks it as an image. The returned value is y advanced by the frame height. The
     * frame id is the low 24 bits of data[index].
     */
    private static int appendEntry(int[] data, SpriteData sprite, int index, int y) {
        // The image is not given a text id, and x is 0, so it sits at the view's left edge; text
        // beside it is indented by sprite.bases[id] in setLayout.
        int id = data[index] & 0xFFFFFF;
        entryX[entryCount] = 0;
        entryY[entryCount] = y + sprite.heights[id];
        entryLine[entryCount] = -1;
        entryGlyph[entryCount] = id;
        entryCount++;
        return y + sprite.heights[id];
    }

    // Lays out one wrapped text entry; lines beside an image are narrowed by xOffset.
    private static int layoutLine(int[] data, int index, int y, int xOffset, int maxHeight) {
        // Masks off the high flag bits so only the text id remains.
        int textId = data[index] & 0xFFFFFF;
        short[] glyphs = Display.toGlyphs(Display.getText(textId));
        int lastEnd = 0;
        if (xOffset > 0) {
            // The wrap result is read as a four-value header followed by two values per line; the
            // first of each pair is used as the line's end offset.
            short[] wrapped = Display.wrapText(glyphs, viewWidth - xOffset);
            // Example: a wrap result of length 10 gives (10 - 4) / 2 = 3 lines.
            int lineCount = (wrapped.length - 4) / 2;
            int offsetIndex = 4;
            int lineStart = 0;
            // Only as many lines as fit in maxHeight go beside the image; 5 wrapped lines of
            // height 20 against maxHeight 40 keep 2, and the rest flow under the image.
            if (lineCount * Game.sprites[65].heights[23] > maxHeight) {
                lineCount = maxHeight / Game.sprites[65].heights[23];
            }
            // y arrives as the image's bottom, so stepping back by the lines' total height
            // bottom-aligns the side lines with the image; the loop adds the same amount again,
            // leaving y at the image bottom.
            y -= lineCount * Game.sprites[65].heights[23];
            for (int n = 0; n < lineCount; n++) {
                entryImage[entryCount] = textId;
                entryX[entryCount] = xOffset;
                entryY[entryCount] = y + Game.sprites[65].heights[23] / 2 + GameScreens.smallLineHeight / 2;
                entryLine[entryCount] = lineStart;
                short lineEnd = wrapped[offsetIndex];
                entryGlyph[entryCount] = lineEnd;
                // The glyph just after each line end is skipped, so the next line starts at
                // lineEnd + 1.
                lineStart = lineEnd + 1;
                y += Game.sprites[65].heights[23];
                entryCount++;
                offsetIndex += 2;
            }
            // The rest of the text from lineStart is copied and wrapped to full width. lastEnd adds
            // the cut back, so stored offsets still index the whole text that drawEntries fetches.
            short[] fullGlyphs = Display.toGlyphs(Display.getText(textId));
            glyphs = new short[fullGlyphs.length - lineStart];
            for (int n = 0; n < glyphs.length; n++) {
                glyphs[n] = fullGlyphs[lineStart + n];
            }
            lastEnd = lineStart;
        }
        // For plain text this wraps the whole string. After a side block it wraps only the
        // remainder, at full width, starting below the image.
        short[] wrapped = Display.wrapText(glyphs, viewWidth);
        int lineCount = (wrapped.length - 4) / 2;
        int offsetIndex = 4;
        int lineStart = 0;
        for (int n = 0; n < lineCount; n++) {
            entryImage[entryCount] = textId;
            entryX[entryCount] = 0;
            entryY[entryCount] = y + Game.sprites[65].heights[23] / 2 + GameScreens.smallLineHeight / 2;
            // Offsets are rebased by lastEnd. With 30 glyphs used beside the image, a remainder
            // line ending at local offset 12 stores start 30 and end 42.
            entryLine[entryCount] = lastEnd + lineStart;
            short lineEnd = wrapped[offsetIndex];
            entryGlyph[entryCount] = lastEnd + lineEnd;
            lineStart = lineEnd + 1;
            y += Game.sprites[65].heights[23];
            entryCount++;
            offsetIndex += 2;
        }
        // y is now the bottom of the last slot, which is where the next entry starts.
        return y;
    }

    /**
     * Builds the page from data, read front to back. -1 is one empty line. A value with bit
     * 0x1000000 is an image alone. One with 0x2000000 or 0x4000000 is an image followed by a text
     * id whose first lines sit beside it. Any other value is a text id. The low 24 bits are the
     * id. The flags are tested in that order, so a value with several bits set takes the first
     * match. Each call allocates five fresh 1024-slot arrays, dropping the previous page.
     */
    static void setLayout(int[] data, SpriteData sprite, int viewW, int viewH) {
        fontSet = sprite;
        viewWidth = viewW;
        viewHeight = viewH;
        entryCount = 0;
        scrollOffset = 0;
        int idx = 0;
        int y = 0;
        int groupCount = 0;
        int emptyCount = 0;
        int extra = 0;
        entryImage = new int[1024];
        entryX = new int[1024];
        entryY = new int[1024];
        entryLine = new int[1024];
        entryGlyph = new int[1024];
        while (idx < data.length) {
            if (data[idx] == -1) {
                // An empty line only advances y. emptyCount adds it to contentHeight because no
                // entry records it.
                y += Game.sprites[65].heights[23];
                idx++;
                emptyCount++;
            } else if ((data[idx] & 0x1000000) != 0) {
                y = appendEntry(data, sprite, idx, y);
                idx++;
            } else if ((data[idx] & 0x2000000) != 0) {
                int id = data[idx] & 0xFFFFFF;
                int nextY = appendEntry(data, sprite, idx, y);
                idx++;
                // A 0x2000000 image allows exactly one line beside it (maxHeight is one line
                // height), indented by the frame's base value. Its text id is the next data value,
                // so idx advances twice.
                y = layoutLine(data, idx, nextY, sprite.bases[id], Game.sprites[65].heights[23]);
                idx++;
            } else if ((data[idx] & 0x4000000) != 0) {
                int id = data[idx] & 0xFFFFFF;
                int nextY = appendEntry(data, sprite, idx, y);
                idx++;
                // Whole lines the image spans, at least 1. An image 50 high with 20-pixel lines
                // allows 2 lines beside it and adds 10 to extra; an image 15 high gives 0, raised
                // to 1, and adds nothing.
                int w = sprite.heights[id] / Game.sprites[65].heights[23];
                if (w == 0) {
                    w = 1;
                } else {
                    extra += sprite.heights[id] % Game.sprites[65].heights[23];
                }
                y = layoutLine(data, idx, nextY, sprite.bases[id], w * Game.sprites[65].heights[23]);
                idx++;
                // groupCount counts 0x4000000 images so their entries are left out of
                // contentHeight; extra adds their leftover pixels instead.
                groupCount++;
            } else {
                // Plain text is laid out at full width, with no indent and no line limit.
                y = layoutLine(data, idx, y, 0, 0);
                idx++;
            }
        }
        lineHeight = Game.sprites[65].heights[23];
        contentHeight = (entryCount - groupCount + emptyCount) * lineHeight + extra - viewHeight;
        // When everything fits, the view shrinks to the laid-out height y.
        if (contentHeight <= 0) {
            viewHeight = y;
        }
    }

    /**
     * Draws the entries of the window from scroll to scroll + viewHeight at screen position (x,
     * y), clipped to viewWidth by viewHeight. It first skips entries whose entryY lies above
     * scroll, then draws forward and stops at the first entry whose entryY - scroll exceeds
     * viewHeight.
     */
    static void drawEntries(Graphics graphics, int x, int y, int scroll) {
        int first = 0;
        while (first < entryCount && entryY[first] < scroll) {
            first++;
        }
        int lastImage = -1;
        short[] frame = null;
        while (first < entryCount && entryY[first] - scroll <= viewHeight) {
            // The clip is reapplied for every entry, bounding each draw to the view rectangle.
            graphics.setClip(x, y, viewWidth, viewHeight);
            if (entryLine[first] == -1) {
                if (y + entryY[first] - scroll - Game.sprites[65].heights[23] >= y) {
                    fontSet.drawFrame(graphics, entryGlyph[first], x + entryX[first], y + entryY[first] - scroll, 0);
                }
            } else {
                // The same test for text uses smallLineHeight, so a line whose bottom is less than
                // one text height below the top is not drawn.
                if (y + entryY[first] - scroll - GameScreens.smallLineHeight >= y) {
                    // Consecutive lines of one text share a glyph array. lastImage starts at -1,
                    // so the first text entry always fetches.
                    if (lastImage != entryImage[first]) {
                        frame = Display.toGlyphs(Display.getText(lastImage = entryImage[first]));
                    }
                    // entryLine and entryGlyph bound the line inside the whole text; 36 is the
                    // anchor passed through.
                    Display.drawText(graphics, frame, x + entryX[first], y + entryY[first] - scroll, entryLine[first], entryGlyph[first], 36);
                }
            }
            first++;
        }
    }

    static void adjustScroll() {
        if (Game.isKeyPressed(262400L, 262400L) || Game.isKeyHeld(262400L, 262400L)) {
            scrollOffset += Game.sprites[65].heights[23];
            if (scrollOffset > (entryCount - 8 - viewHeight / Game.sprites[65].heights[23]) * Game.sprites[65].heights[23]) {
                scrollOffset = (entryCount - 8 - viewHeight / Game.sprites[65].heights[23]) * Game.sprites[65].heights[23];
            }
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        // This is checked after the first key, so both keys in one update cancel out unless a
        // limit clipped the first step.
        if (Game.isKeyPressed(131076L, 131076L) || Game.isKeyHeld(131076L, 131076L)) {
            scrollOffset -= Game.sprites[65].heights[23];
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
    }
    /**
     * Touch rectangles. Only the first itemCount are live; initMenuItems creates them and the
     * layout methods rewrite them.
     */
    private static TouchArea[] menuItems;
    /**
     * Count of live areas. When a screen has soft buttons they are the last two, addressed as
     * itemCount - 2 and itemCount - 1 by setButtonItems and by the final loop of updateMenu.
     */
    private static int itemCount;

    /**
     * Must run before any layout or updateMenu call, since they index menuItems directly; no
     * layout may use more than these 24 areas.
     */
    public static void initMenuItems() {
        menuItems = new TouchArea[24];
        for (int i = 0; i < 24; i++) {
            menuItems[i] = new TouchArea();
        }
        itemCount = 0;
    }

    /**
     * True only while Game.touchPhase is 3, the phase in which taps start countdowns or send keys.
     */
    public static boolean isReleased() {
        if (Game.touchPhase == 3) {
            return true;
        }
        return false;
    }

    // The last two touch areas are the left and right soft buttons.
    private static void setButtonItems(boolean left, boolean right) {
        // Both buttons are 90 by 60 in the bottom corners, and the caller must set itemCount to at
        // least 2 first. A button turned off keeps its old rectangle but gets action -1, which
        // matches no case in updateMenu.
        if (left) {
            menuItems[itemCount - 2].x = 0;
            menuItems[itemCount - 2].y = Game.screenHeight - 60;
            menuItems[itemCount - 2].width = 90;
            menuItems[itemCount - 2].height = 60;
            menuItems[itemCount - 2].action = 1;
        } else {
            menuItems[itemCount - 2].action = -1;
        }
        if (right) {
            menuItems[itemCount - 1].x = Game.screenWidth - 90;
            menuItems[itemCount - 1].y = Game.screenHeight - 60;
            menuItems[itemCount - 1].width = 90;
            menuItems[itemCount - 1].height = 60;
            menuItems[itemCount - 1].action = 2;
        } else {
            menuItems[itemCount - 1].action = -1;
        }
    }

    /**
     * Builds the touch areas for menu screens (state 50) from GameScreens' list geometry. Menu
     * type 0 is a list of rows with optional arrow areas, type 1 is a drag area with two arrow
     * areas, and type 3 has only soft buttons. Any other type leaves no areas.
     */
    public static void layoutMenuScreen() {
        itemCount = 0;
        switch (GameScreens.menuType(GameScreens.menuId)) {
            case 0:
                // Index plan for type 0: rows 0 to visibleRows - 1, then arrow areas with actions
                // 3 and 4 if the list scrolls, then the two soft buttons. Four rows with scrolling
                // give itemCount 8: rows 0-3, arrows 4 and 5, buttons 6 and 7.
                itemCount = GameScreens.visibleRows + 2;
                int count = itemCount - 2;
                if (GameScreens.itemCount > GameScreens.visibleItems) {
                    itemCount += 2;
                }
                for (int i = 0; i < count; i++) {
                    // Height of the row block: each row is its entry height plus a gap of 60 -
                    // entryHeight, minus one trailing gap. Four rows with both heights 40 give 4 *
                    // 60 - 20 = 220; listY then centres that block in computeListHeight below the
                    // header frame.
                    int itemsHeight = GameScreens.visibleRows * (GameScreens.getEntryHeight() + (60 - GameScreens.entryHeight)) - (60 - GameScreens.entryHeight);
                    int listY = Game.sprites[60].heights[0] + 20 + 1 + (GameScreens.computeListHeight(GameScreens.scrollable) - itemsHeight) / 2;
                    // For these menus listY is raised to at least minY, which grows with the lines
                    // that currentMenu[1] wraps to.
                    if (GameScreens.menuId == 8 || GameScreens.menuId == 10 || GameScreens.menuId == 6 || GameScreens.menuId == 7 || GameScreens.menuId == 15) {
                        int minY = 22 + Game.sprites[60].heights[0] + GameScreens.largeLineHeight + Display.lineHeight * Display.countLines(GameScreens.currentMenu[1], Game.screenWidth - 2);
                        listY = listY >= minY ? listY : minY;
                    }
                    if (GameScreens.itemCount > GameScreens.visibleItems) {
                        // entryHeight + (60 - entryHeight) is always 60, so this shift is exactly
                        // 30 pixels whenever the list scrolls.
                        listY += (GameScreens.entryHeight + (60 - GameScreens.entryHeight)) / 2;
                    }
                    menuItems[i].x = 0;
                    menuItems[i].width = Game.screenWidth;
                    // Each 60-pixel touch row is shifted up by half of the spare height 60 −
                    // GameScreens.largeLineHeight and stacked at 60-pixel steps.
                    menuItems[i].y = listY - (60 - GameScreens.largeLineHeight) / 2 + i * 60;
                    menuItems[i].height = 60;
                    menuItems[i].action = 0;
                }
                if (GameScreens.itemCount > GameScreens.visibleItems) {
                    int itemsHeight = GameScreens.visibleRows * (GameScreens.getEntryHeight() + (60 - GameScreens.entryHeight)) - (60 - GameScreens.entryHeight);
                    int listY = Game.sprites[60].heights[0] + 20 + 1 + (GameScreens.computeListHeight(GameScreens.scrollable) - itemsHeight) / 2;
                    if (GameScreens.itemCount > GameScreens.visibleItems) {
                        listY += (GameScreens.entryHeight + (60 - GameScreens.entryHeight)) / 2;
                    }
                    // baseY is listY less 30 and less 60 minus the height of frame 0 of sprite 55;
                    // endY lies 60 * (visibleItems + 1) below it, so visibleItems 4 gives baseY +
                    // 300.
                    int baseY = listY - (GameScreens.entryHeight + (60 - GameScreens.entryHeight)) / 2 - (60 - Game.sprites[55].heights[0]);
                    int endY = baseY + (GameScreens.entryHeight + (60 - GameScreens.entryHeight)) * (GameScreens.visibleItems + 1);
                    // Both arrow areas are 60-pixel squares centred horizontally.
                    menuItems[itemCount - 4].x = (Game.screenWidth - 60) / 2;
                    menuItems[itemCount - 4].y = baseY;
                    menuItems[itemCount - 4].width = 60;
                    menuItems[itemCount - 4].height = 60;
                    menuItems[itemCount - 4].action = 3;
                    menuItems[itemCount - 3].x = (Game.screenWidth - 60) / 2;
                    menuItems[itemCount - 3].y = endY;
                    menuItems[itemCount - 3].width = 60;
                    menuItems[itemCount - 3].height = 60;
                    menuItems[itemCount - 3].action = 4;
                }
                setButtonItems(true, true);
                return;
            case 1:
                // Type 1: area 0 covers everything above the bottom 60 pixels and turns drags into
                // keys. Areas 1 and 2 at the right edge overlap it, and because updateMenu tests
                // every area, a touch there acts for both.
                itemCount = 5;
                menuItems[0].x = 0;
                menuItems[0].width = Game.screenWidth;
                menuItems[0].y = 0;
                menuItems[0].height = Game.screenHeight - 60;
                menuItems[0].action = 5;
                int bottomY = Game.screenHeight - 30 - Game.sprites[55].heights[36] - Game.sprites[58].heights[2];
                int midY = 20 + Game.sprites[55].heights[36];
                menuItems[1].x = Game.screenWidth - 60;
                menuItems[1].width = 60;
                // Centred 3.5 frame heights below midY. With midY 70 and frame 0 height 40, the
                // area's y is 70 + 120 + 20 - 30 = 180.
                menuItems[1].y = midY + 3 * Game.sprites[55].heights[0] + Game.sprites[55].heights[0] / 2 - 30;
                menuItems[1].height = 60;
                menuItems[1].action = 3;
                menuItems[2].x = Game.screenWidth - 60;
                menuItems[2].width = 60;
                // Mirror of area 1, measured up from midY + bottomY.
                menuItems[2].y = midY + bottomY - 3 * Game.sprites[55].heights[0] - Game.sprites[55].heights[0] / 2 - 30;
                menuItems[2].height = 60;
                menuItems[2].action = 4;
                setButtonItems(true, true);
                break;
            case 3:
                // Type 3 has only the two soft buttons.
                itemCount = 2;
                setButtonItems(true, true);
                return;
        }
    }

    /**
     * Builds the touch areas for each non-menu state handled below. It returns at once for state
     * 50, whose areas come from layoutMenuScreen. Any other state is left with no areas after
     * resetItems.
     */
    public static void layoutScreen() {
        if (Game.state == 50) {
            return;
        }
        resetItems();
        switch (Game.state) {
            case 60:
                // State 60: two corner squares 30 plus frame 36's height (actions 6 and 7), two
                // 60-pixel squares over the frame 47 panel (actions 3 and 4), a bottom centre
                // square (action 24), and both soft buttons at 5 and 6.
                itemCount = 7;
                menuItems[0].x = 0;
                menuItems[0].width = 30 + Game.sprites[55].height(36);
                menuItems[0].y = 0;
                menuItems[0].height = 30 + Game.sprites[55].height(36);
                menuItems[0].action = 6;
                menuItems[1].x = Game.screenWidth - 30 - Game.sprites[55].height(36);
                menuItems[1].width = 30 + Game.sprites[55].height(36);
                menuItems[1].y = 0;
                menuItems[1].height = 30 + Game.sprites[55].height(36);
                menuItems[1].action = 7;
                int widthA = Game.sprites[55].width(47);
                int heightA = Game.sprites[55].height(47);
                // Centres a 60 square on a point width(0) in from the right edge of frame 47 drawn
                // centred on screen. Screen 480, frame 47 width 200 and frame 0 width 40 give 140
                // + 200 - 40 - 30 = 270.
                menuItems[2].x = (Game.screenWidth - Game.sprites[55].width(47)) / 2 + widthA - Game.sprites[55].width(0) - 30;
                menuItems[2].width = 60;
                menuItems[2].y = Game.screenHeight - 90 - Game.sprites[55].height(47) + Game.sprites[55].height(0) - 30;
                menuItems[2].height = 60;
                menuItems[2].action = 3;
                menuItems[3].x = (Game.screenWidth - Game.sprites[55].width(47)) / 2 + widthA - Game.sprites[55].width(0) - 30;
                menuItems[3].width = 60;
                // heightA equals frame 47's height, so this is screenHeight - 90 - height(0) - 30.
                // This square sits height(0) above the panel bottom, and area 2 sits height(0)
                // below its top.
                menuItems[3].y = Game.screenHeight - 90 - Game.sprites[55].height(47) + heightA - Game.sprites[55].height(0) - 30;
                menuItems[3].height = 60;
                menuItems[3].action = 4;
                menuItems[4].x = Game.screenWidth / 2 - 30;
                menuItems[4].width = 60;
                menuItems[4].y = Game.screenHeight - 60;
                menuItems[4].height = 60;
                menuItems[4].action = 24;
                setButtonItems(true, true);
                return;
            case 90:
                // State 90 has five areas and no soft buttons. Its last two carry actions 15 and
                // 8, so the soft button loop in updateMenu matches nothing here.
                itemCount = 5;
                // Areas 0 to 2 follow frames 8 to 10 of sprite 65 and get actions 9, 10 and 11.
                int[] ids = {9, 10, 11};
                for (int idx = 0; idx < 3; idx++) {
                    // Normally each area is at least 60 by 60, centred on its frame; a frame 40
                    // wide gives w 60 and x = left + 20 - 30, 10 pixels left of the frame.
                    int w = Game.sprites[65].width(idx + 8);
                    if (w < 60) {
                        w = 60;
                    }
                    int h = Game.sprites[65].height(idx + 8);
                    if (h < 60) {
                        h = 60;
                    }
                    // When GameScene.gameState is 1, areas 0 and 1 shrink to width and height 1 at
                    // the frame's origin, and area 2 becomes a 120 square centred on its frame.
                    if (GameScene.gameState == 1) {
                        if (idx < 2) {
                            // A frame's screen position is its negated offsetX and screenHeight
                            // minus its offsetY.
                            menuItems[idx].x = -Game.sprites[65].offsetX(idx + 8);
                            menuItems[idx].width = 1;
                            menuItems[idx].y = Game.screenHeight - Game.sprites[65].offsetY(idx + 8);
                            menuItems[idx].height = 1;
                            menuItems[idx].action = ids[idx];
                        } else {
                            menuItems[idx].x = -Game.sprites[65].offsetX(idx + 8) + Game.sprites[65].width(idx + 8) / 2 - 60;
                            menuItems[idx].width = 120;
                            menuItems[idx].y = Game.screenHeight - Game.sprites[65].offsetY(idx + 8) + Game.sprites[65].height(idx + 8) / 2 - 60;
                            menuItems[idx].height = 120;
                            menuItems[idx].action = ids[idx];
                        }
                    } else {
                        menuItems[idx].x = -Game.sprites[65].offsetX(idx + 8) + Game.sprites[65].width(idx + 8) / 2 - w / 2;
                        menuItems[idx].width = w;
                        menuItems[idx].y = Game.screenHeight - Game.sprites[65].offsetY(idx + 8) + Game.sprites[65].height(idx + 8) / 2 - h / 2;
                        menuItems[idx].height = h;
                        menuItems[idx].action = ids[idx];
                    }
                }
                // Area 3 is the joystick zone, 225 by 187 in the bottom left corner; area 4 is a
                // 60 square at the top right.
                menuItems[3].x = 0;
                menuItems[3].width = 225;
                menuItems[3].y = Game.screenHeight - 187;
                menuItems[3].height = 187;
                menuItems[3].action = 15;
                menuItems[4].x = Game.screenWidth - 60;
                menuItems[4].width = 60;
                menuItems[4].y = 0;
                menuItems[4].height = 60;
                menuItems[4].action = 8;
                return;
            case 105:
            case 108: {
                // States 105 and 108: arrow areas at the right edge, at the same heights as menu
                // type 1, plus the right soft button only.
                itemCount = 4;
                int rangeY = Game.screenHeight - 30 - Game.sprites[55].height(36) - Game.sprites[58].height(2);
                int midY = 20 + Game.sprites[55].height(36);
                menuItems[0].x = Game.screenWidth - 60;
                menuItems[0].width = 60;
                menuItems[0].y = midY + 3 * Game.sprites[55].height(0) + Game.sprites[55].height(0) / 2 - 30;
                menuItems[0].height = 60;
                menuItems[0].action = 3;
                menuItems[1].x = Game.screenWidth - 60;
                menuItems[1].width = 60;
                menuItems[1].y = midY + rangeY - 3 * Game.sprites[55].height(0) - Game.sprites[55].height(0) / 2 - 30;
                menuItems[1].height = 60;
                menuItems[1].action = 4;
                setButtonItems(false, true);
                return;
            }
            case 107: {
                // Same arrows as 105 and 108, but with the left soft button only.
                itemCount = 4;
                int midY = 20 + Game.sprites[55].height(36);
                int rangeY = Game.screenHeight - 30 - Game.sprites[55].height(36) - Game.sprites[58].height(2);
                menuItems[0].x = Game.screenWidth - 60;
                menuItems[0].width = 60;
                menuItems[0].y = midY + 3 * Game.sprites[55].height(0) + Game.sprites[55].height(0) / 2 - 30;
                menuItems[0].height = 60;
                menuItems[0].action = 3;
                menuItems[1].x = Game.screenWidth - 60;
                menuItems[1].width = 60;
                menuItems[1].y = midY + rangeY - 3 * Game.sprites[55].height(0) - Game.sprites[55].height(0) / 2 - 30;
                menuItems[1].height = 60;
                menuItems[1].action = 4;
                setButtonItems(true, false);
                return;
            }
            case 52:
                // State 52: 14 areas set here, plus soft buttons at 14 and 15, of which only the
                // right is active. The screen is three stacked blocks: B = frame 0 of sprite 61 +
                // 6, A = 2 small lines + frame 6 of sprite 61 + 16, and C = 2 small lines + frame
                // 24 of sprite 62 + 34. Equal gaps G = (screenHeight - A - B - C - frame 50 of
                // sprite 55 - 60) / 5 separate them.
                itemCount = 16;
                menuItems[0].x = 0;
                menuItems[0].width = Game.screenWidth;
                // Area 0 starts at G. With screenHeight 640, A 100, B 40, C 120 and frame 50
                // height 70, G = 250 / 5 = 50, so areas 0, 1 and 2 start at 50, 140 and 290.
                menuItems[0].y = (Game.screenHeight - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5;
                menuItems[0].height = Game.sprites[61].height(0) + 6;
                menuItems[0].action = 14;
                menuItems[1].x = 0;
                menuItems[1].width = Game.screenWidth;
                menuItems[1].y = (Game.screenHeight - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6) + (Game.screenHeight - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5;
                menuItems[1].height = 2 * GameScreens.smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6;
                menuItems[1].action = 15;
                menuItems[2].x = 0;
                menuItems[2].width = Game.screenWidth;
                menuItems[2].y = (Game.screenHeight - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6) + (Game.screenHeight - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) + (Game.screenHeight - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5;
                menuItems[2].height = 2 * GameScreens.smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6;
                menuItems[2].action = 16;
                // gapA is half the space left in block A after one small line and frame 6 of
                // sprite 61. rowY centres a 60-high row on a point half a sprite 55 frame 6 height
                // below that text line.
                int gapA = (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6 - (GameScreens.smallLineHeight + Game.sprites[61].height(6))) / 2;
                int rowY = (Game.screenHeight - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6) + (Game.screenHeight - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + GameScreens.smallLineHeight + gapA + Game.sprites[55].height(6) / 2 - 30;
                menuItems[3].x = 0;
                menuItems[3].width = 60;
                menuItems[3].y = rowY;
                menuItems[3].height = 60;
                menuItems[3].action = 6;
                menuItems[4].x = Game.screenWidth - 60;
                menuItems[4].width = 60;
                menuItems[4].y = rowY;
                menuItems[4].height = 60;
                menuItems[4].action = 7;
                // Centres a row of two arrow frames, three cells and four 10-pixel gaps, then
                // skips one arrow and one gap to reach the first cell. Screen 480, cell 80 and
                // arrow 30 give (480 - 240 - 60 - 40) / 2 + 40 = 110, with cells at 110, 200 and
                // 290.
                int colA = (Game.screenWidth - 3 * Game.sprites[61].width(6) - 2 * Game.sprites[55].width(6) - 40) / 2 + Game.sprites[55].width(6) + 10;
                menuItems[5].x = colA;
                menuItems[5].width = Game.sprites[61].width(6);
                menuItems[5].y = rowY;
                menuItems[5].height = 60;
                menuItems[5].action = 17;
                menuItems[6].x = colA + Game.sprites[61].width(6) + 10;
                menuItems[6].width = Game.sprites[61].width(6);
                menuItems[6].y = rowY;
                menuItems[6].height = 60;
                menuItems[6].action = 18;
                menuItems[7].x = colA + 2 * Game.sprites[61].width(6) + 20;
                menuItems[7].width = Game.sprites[61].width(6);
                menuItems[7].y = rowY;
                menuItems[7].height = 60;
                menuItems[7].action = 19;
                int gapB = (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6 - (GameScreens.smallLineHeight + Game.sprites[61].height(6))) / 2;
                int rowY2 = (Game.screenHeight - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6) + (Game.screenHeight - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) + (Game.screenHeight - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * GameScreens.smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + GameScreens.smallLineHeight + gapB + Game.sprites[55].height(6) / 2 - 30;
                menuItems[8].x = 0;
                menuItems[8].width = 60;
                menuItems[8].y = rowY2;
                menuItems[8].height = 60;
                menuItems[8].action = 12;
                menuItems[9].x = Game.screenWidth - 60;
                menuItems[9].width = 60;
                menuItems[9].y = rowY2;
                menuItems[9].height = 60;
                menuItems[9].action = 13;
                // Same scheme with frame 18 cells and 28-pixel gaps (4 * 28 = 112); these touch
                // areas are 60 wide whatever the cell width.
                int colB = (Game.screenWidth - 3 * Game.sprites[61].width(18) - 2 * Game.sprites[55].width(6) - 112) / 2 + Game.sprites[55].width(6) + 28;
                menuItems[10].x = colB;
                menuItems[10].width = 60;
                menuItems[10].y = rowY2;
                menuItems[10].height = 60;
                menuItems[10].action = 20;
                menuItems[11].x = colB + Game.sprites[61].width(18) + 28;
                menuItems[11].width = 60;
                menuItems[11].y = rowY2;
                menuItems[11].height = 60;
                menuItems[11].action = 21;
                menuItems[12].x = colB + 2 * Game.sprites[61].width(18) + 56;
                menuItems[12].width = 60;
                menuItems[12].y = rowY2;
                menuItems[12].height = 60;
                menuItems[12].action = 22;
                // Bottom centre area, 90 by 60, with action 23.
                menuItems[13].x = (Game.screenWidth - 90) / 2;
                menuItems[13].width = 90;
                menuItems[13].y = Game.screenHeight - 60;
                menuItems[13].height = 60;
                menuItems[13].action = 23;
                setButtonItems(false, true);
                return;
            case 56:
                if (Game.cheatsEnabled) {
                    itemCount = 3;
                    menuItems[0].x = 0;
                    menuItems[0].width = Game.screenWidth;
                    menuItems[0].y = 0;
                    // The bonus area covers the top half. With cheatsEnabled false only the soft
                    // buttons exist.
                    menuItems[0].height = Game.screenHeight / 2;
                    menuItems[0].action = 24;
                } else {
                    itemCount = 2;
                }
                setButtonItems(true, false);
                return;
            case 106:
                // State 106: left soft button only.
                itemCount = 2;
                setButtonItems(true, false);
                return;
            case 104:
                // State 104: a bottom centre area with action 23, plus the left soft button.
                itemCount = 3;
                menuItems[0].x = (Game.screenWidth - 90) / 2;
                menuItems[0].width = 90;
                menuItems[0].y = Game.screenHeight - 60;
                menuItems[0].height = 60;
                menuItems[0].action = 23;
                setButtonItems(true, false);
                return;
            case 70:
                // State 70: let P = screenHeight minus the heights of frames 46, 43, 38 and 0 of
                // sprite 55, minus 90. Areas 0 and 1 are 60 squares centred at P + height(38) / 2,
                // at the left edge and near the right end of frame 36 drawn centred. Area 2 fills
                // the gap between them from P - 45 to 30 below their centre. Area 3 spans frame
                // 39's width from there down to P + height(38) + height(43) + 75.
                itemCount = 6;
                menuItems[0].x = 0;
                menuItems[0].width = 60;
                menuItems[0].y = Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) / 2 - 30;
                menuItems[0].height = 60;
                menuItems[0].action = 6;
                menuItems[1].x = (Game.screenWidth - Game.sprites[55].width(36)) / 2 + Game.sprites[55].width(38) - 30;
                menuItems[1].width = 60;
                menuItems[1].y = Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) / 2 - 30;
                menuItems[1].height = 60;
                menuItems[1].action = 7;
                menuItems[2].x = 60;
                menuItems[2].width = (Game.screenWidth - Game.sprites[55].width(36)) / 2 + Game.sprites[55].width(38) - 30 - 60;
                menuItems[2].y = Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 - 15 - 30;
                menuItems[2].height = Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) / 2 - 30 - (Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 - 15 - 30) + 60;
                menuItems[2].action = 3;
                menuItems[3].x = 0;
                menuItems[3].width = Game.sprites[55].width(39);
                menuItems[3].y = menuItems[2].y + menuItems[2].height;
                menuItems[3].height = Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + Game.sprites[55].height(43) + 15 - 30 - menuItems[3].y + 60;
                menuItems[3].action = 4;
                setButtonItems(true, true);
                return;
        }
    }

    /**
     * Drops all areas. layoutScreen calls this first, so states it does not handle end with none.
     */
    public static void resetItems() {
        itemCount = 0;
    }

    /**
     * Bounds are inclusive on both sides, so an area of width 60 at x 0 accepts pointerX 0 to 60,
     * and a 1 by 1 area accepts a 2 by 2 square of points.
     */
    private static boolean isItemHit(int index) {
        if (Game.pointerX < menuItems[index].x || Game.pointerX > menuItems[index].x + menuItems[index].width || Game.pointerY < menuItems[index].y || Game.pointerY > menuItems[index].y + menuItems[index].height) {
            return false;
        }
        return true;
    }

    /**
     * Runs once per update. While a countdown is active outside state 90, it only counts down and,
     * at timer 1, sends the pending keys, ignoring the pointer. Otherwise it hit-tests the pointer
     * against the live areas for the current state, then checks the soft buttons, and finally
     * moves touchPhase from 1 to 2. Each loop tests every area without stopping at the first hit,
     * so overlapping areas all act and later ones override timer and pendingAction.
     */
    public static void updateMenu() {
        pendingButton = -1;
        // A released tap fires its key one frame before the countdown ends.
        if (90 != Game.state && timer > 0) {
            // Timer 2 becomes 1 on the next update and fires; the update after, it reaches 0, is
            // set to -1, and nothing fires. Timer 5 fires on the fourth update and ends on the
            // fifth.
            if (--timer == 0) {
                timer = -1;
            }
            if (1 == timer) {
                // Maps the scheduled action to key bits: 0 sends 20512, 1 and 2 send 4096 and
                // 8192, 3 and 4 send 131076 and 262400, 6 or 12 sends 32784, 7 or 13 sends 65600,
                // and 23 sends bit 1. Any other value sends nothing.
                switch (pendingAction) {
                    case 0: {
                        Game.pressKeys(20512L, 20512L);
                        break;
                    }
                    case 1: {
                        Game.pressKeys(4096L, 4096L);
                        break;
                    }
                    case 2: {
                        Game.pressKeys(8192L, 8192L);
                        break;
                    }
                    case 3: {
                        Game.pressKeys(131076L, 131076L);
                        break;
                    }
                    case 4: {
                        Game.pressKeys(262400L, 262400L);
                        break;
                    }
                    case 6:
                    case 12: {
                        // On screen 70 the slide timer is reset before the key is sent.
                        if (70 == Game.state) {
                            GameScene.slideTimer = 0;
                        }
                        Game.pressKeys(32784L, 32784L);
                        break;
                    }
                    case 7:
                    case 13: {
                        if (70 == Game.state) {
                            GameScene.slideTimer = 0;
                        }
                        Game.pressKeys(65600L, 65600L);
                        break;
                    }
                    case 23: {
                        Game.pressKeys(1L, 1L);
                        break;
                    }
                }
                pendingButton = -1;
                // A touch still in phase 1 is moved to 2 here, because the early return skips the
                // check at the end of the method.
                if (Game.touchPhase == 1) {
                    Game.touchPhase = 2;
                }
            }
            return;
        }
        // Taps in touch phase 3 schedule or send key presses. In phases 1 and 2 they set
        // pendingButton, focus or cursor fields, hold the race's keys or scroll a text page.
        switch (Game.state) {
            case 50: {
                // Menu type 3 has no case here; its soft buttons are handled after the switch.
                switch (GameScreens.menuType(GameScreens.menuId)) {
                    case 1: {
                        // Type 1: arrow areas schedule a key on release and set pendingButton
                        // while touched. Area 0 records the drag start in phase 1 and converts
                        // movement in phase 2.
                        for (int idx = 0; idx < itemCount; idx++) {
                            if (!isItemHit(idx)) continue;
                            switch (menuItems[idx].action) {
                                case 3: {
                                    if (Game.touchPhase == 3) {
                                        timer = 2;
                                        pendingAction = 3;
                                        break;
                                    }
                                    if (Game.touchPhase != 1 && Game.touchPhase != 2) break;
                                    pendingButton = 3;
                                    break;
                                }
                                case 4: {
                                    if (Game.touchPhase == 3) {
                                        timer = 2;
                                        pendingAction = 4;
                                        break;
                                    }
                                    if (Game.touchPhase != 1 && Game.touchPhase != 2) break;
                                    pendingButton = 4;
                                    break;
                                }
                                case 5: {
                                    if (Game.touchPhase == 1) {
                                        GameScreens.dragY = Game.pointerY;
                                        break;
                                    }
                                    if (Game.touchPhase != 2) break;
                                    // Each 15 pixels of drag since the recorded start sends one
                                    // key press and moves the start by 15, keeping the remainder.
                                    // Example: start 200, pointer 153 gives -47, which makes three
                                    // presses of 262400 and leaves dragY at 155, a remainder
                                    // of -2.
                                    while (Game.pointerY - GameScreens.dragY < -15) {
                                        Game.pressKeys(262400L, 262400L);
                                        GameScreens.dragY -= 15;
                                    }
                                    while (Game.pointerY - GameScreens.dragY > 15) {
                                        Game.pressKeys(131076L, 131076L);
                                        GameScreens.dragY += 15;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 0: {
                        if (Game.touchPhase == 3) {
                            for (int idx = 0; idx < itemCount; idx++) {
                                if (!isItemHit(idx)) continue;
                                switch (menuItems[idx].action) {
                                    case 0: {
                                        // The touched row maps to a menu index: focusCursor + idx,
                                        // plus one for each of the first idx + 1 entries from
                                        // focusCursor that carry bit 0x1000. For example,
                                        // focusCursor 2, idx 1, currentMenu[2] flagged and [3] not
                                        // give 2 + 1 + 1 = 4.
                                        GameScreens.cursorIndex = GameScreens.focusCursor + idx;
                                        for (int sub = 0; sub <= idx; sub++) {
                                            if ((GameScreens.currentMenu[GameScreens.focusCursor + sub] & 0x1000) == 0) continue;
                                            GameScreens.cursorIndex++;
                                        }
                                        // Menu 1 schedules the 65600 key for a row instead of
                                        // 20512.
                                        if (GameScreens.menuId == 1) {
                                            timer = 5;
                                            pendingAction = 7;
                                            break;
                                        }
                                        timer = 5;
                                        pendingAction = 0;
                                        break;
                                    }
                                    case 3: {
                                        timer = 2;
                                        pendingAction = 3;
                                        break;
                                    }
                                    case 4: {
                                        timer = 2;
                                        pendingAction = 4;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        // While touched, rows only move the cursor and arrows set pendingButton;
                        // nothing is scheduled until release.
                        if (Game.touchPhase != 1 && Game.touchPhase != 2) break;
                        for (int idx = 0; idx < itemCount; idx++) {
                            if (!isItemHit(idx)) continue;
                            switch (menuItems[idx].action) {
                                case 0: {
                                    GameScreens.cursorIndex = GameScreens.focusCursor + idx;
                                    for (int sub = 0; sub <= idx; sub++) {
                                        if ((GameScreens.currentMenu[GameScreens.focusCursor + sub] & 0x1000) == 0) continue;
                                        GameScreens.cursorIndex++;
                                    }
                                    break;
                                }
                                case 3: {
                                    pendingButton = 3;
                                    break;
                                }
                                case 4: {
                                    pendingButton = 4;
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 90: {
                // State 90 is excluded from the countdown, so touches here act at once, and holds
                // are rebuilt from scratch every update.
                int keyMaskBefore = keyMask;
                // Cleared on every pass of this screen, so pauseTouched is true only for an
                // update on which action 8 is hit or bit 0x20 newly appears.
                pauseTouched = false;
                // Keys held on the previous update are released first, one keyMask bit per key
                // set. They are held again below only if their area is still touched, so a hold
                // ends on the first update without contact.
                if ((keyMask & 4) != 0) {
                    MenuController.clearKeyFlags(32784L, 32784L);
                }
                if ((keyMask & 8) != 0) {
                    MenuController.clearKeyFlags(65600L, 65600L);
                }
                if ((keyMask & 1) != 0) {
                    MenuController.clearKeyFlags(131076L, 131076L);
                }
                if ((keyMask & 2) != 0) {
                    MenuController.clearKeyFlags(262400L, 262400L);
                }
                if ((keyMask & 0x10) != 0) {
                    MenuController.clearKeyFlags(16416L, 16416L);
                }
                if ((keyMask & 0x40) != 0) {
                    MenuController.clearKeyFlags(2L, 2L);
                }
                if ((keyMask & 0x80) != 0) {
                    MenuController.clearKeyFlags(128L, 128L);
                }
                keyMask = 0;
                if (Game.touchPhase == 1 || Game.touchPhase == 2) {
                    for (int idx = 0; idx < itemCount; idx++) {
                        if (!isItemHit(idx)) continue;
                        switch (menuItems[idx].action) {
                            case 8: {
                                pauseTouched = true;
                                break;
                            }
                            case 9: {
                                // Each held key records its bit in keyMask so the next update can
                                // release it.
                                Game.holdKeys(2L, 2L);
                                keyMask |= 0x40;
                                break;
                            }
                            case 10: {
                                Game.holdKeys(128L, 128L);
                                keyMask |= 0x80;
                                break;
                            }
                            case 11: {
                                Game.holdKeys(16416L, 16416L);
                                keyMask |= 0x10;
                                // On levels 4 and 9 the same touch also sets selectedIndex to 5.
                                if (GameScene.currentLevel != 4 && GameScene.currentLevel != 9) break;
                                selectedIndex = 5;
                                break;
                            }
                            case 15: {
                                // Virtual joystick: the direction is taken from the angle to its centre.
                                int centreX = -Game.sprites[65].offsetX(5) + (-Game.sprites[65].offsetX(6) + Game.sprites[65].width(6) - -Game.sprites[65].offsetX(5)) / 2;
                                int centreY = Game.screenHeight - Game.sprites[65].offsetY(3) / 2;
                                // Dead zone: no key is held while the pointer is within half of
                                // frame 19's width horizontally and a quarter of it vertically
                                // from the centre. A width of 80 ignores offsets up to 40 and 20.
                                if ((Game.pointerX - centreX > 0 ? Game.pointerX - centreX : -(Game.pointerX - centreX)) <= Game.sprites[65].width(19) / 2 && (Game.pointerY - centreY > 0 ? Game.pointerY - centreY : -(Game.pointerY - centreY)) <= Game.sprites[65].width(19) / 4) break;
                                int angle = Game.angleTo(Game.pointerX - centreX, Game.pointerY - centreY);
                                // The direction bands overlap, so diagonals hold two key sets.
                                // Angle 135 holds 262400 and 32784, angle 90 holds only 262400,
                                // and angles of 68 or less or 292 or more hold 65600.
                                if (angle >= 203 && angle <= 338) {
                                    Game.holdKeys(131076L, 131076L);
                                    keyMask |= 1;
                                }
                                if (angle >= 22 && angle <= 158) {
                                    Game.holdKeys(262400L, 262400L);
                                    keyMask |= 2;
                                }
                                if (angle >= 112 && angle <= 248) {
                                    Game.holdKeys(32784L, 32784L);
                                    keyMask |= 4;
                                }
                                if (angle > 68 && angle < 292) break;
                                Game.holdKeys(65600L, 65600L);
                                keyMask |= 8;
                            }
                        }
                    }
                }
                // Comparing against keyMaskBefore turns held areas into one-shot flags.
                // firePressed, key1Pressed and key7Pressed are set only on the update where the bit
                // first appears, and this method only ever sets them to true.
                if ((keyMask & 0x10) != 0 && (keyMaskBefore & 0x10) == 0) {
                    firePressed = true;
                }
                if ((keyMask & 0x40) != 0 && (keyMaskBefore & 0x40) == 0) {
                    key1Pressed = true;
                }
                if ((keyMask & 0x80) != 0 && (keyMaskBefore & 0x80) == 0) {
                    key7Pressed = true;
                }
                if ((keyMask & 0x20) != 0 && (keyMaskBefore & 0x20) == 0) {
                    pauseTouched = true;
                }
                // On release only the action 8 area sends a key, 8192, and it is sent at once
                // rather than through the countdown.
                if (Game.touchPhase == 3) {
                    for (int idx = 0; idx < itemCount; idx++) {
                        if (!isItemHit(idx)) continue;
                        switch (menuItems[idx].action) {
                            case 8: {
                                Game.pressKeys(8192L, 8192L);
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 105:
            case 107:
            case 108: {
                // States 105, 107 and 108 send arrow keys immediately on release, with no
                // countdown and no pendingButton.
                if (Game.touchPhase == 3) {
                    for (int idx = 0; idx < itemCount; idx++) {
                        if (!isItemHit(idx)) continue;
                        switch (menuItems[idx].action) {
                            case 3: {
                                Game.pressKeys(131076L, 131076L);
                                break;
                            }
                            case 4: {
                                Game.pressKeys(262400L, 262400L);
                            }
                        }
                    }
                }
                break;
            }
            case 52: {
                // State 52 on release: arrows schedule keys and move focusIndex to their block (1
                // or 2). Tapping a block only sets focusIndex, and cell taps set levelCursor or
                // awardCursor relative to that row's scroll value.
                if (Game.touchPhase == 3) {
                    for (int idx = 0; idx < itemCount; idx++) {
                        if (!isItemHit(idx)) continue;
                        switch (menuItems[idx].action) {
                            case 6: {
                                timer = 2;
                                pendingAction = 6;
                                GameScreens.focusIndex = 1;
                                break;
                            }
                            case 7: {
                                timer = 2;
                                pendingAction = 7;
                                GameScreens.focusIndex = 1;
                                break;
                            }
                            case 12: {
                                timer = 2;
                                pendingAction = 12;
                                GameScreens.focusIndex = 2;
                                break;
                            }
                            case 13: {
                                timer = 2;
                                pendingAction = 13;
                                GameScreens.focusIndex = 2;
                                break;
                            }
                            case 14: {
                                GameScreens.focusIndex = 0;
                                break;
                            }
                            case 15: {
                                GameScreens.focusIndex = 1;
                                break;
                            }
                            case 16: {
                                GameScreens.focusIndex = 2;
                                break;
                            }
                            case 17: {
                                GameScreens.levelCursor = GameScreens.levelScroll;
                                break;
                            }
                            case 18: {
                                GameScreens.levelCursor = GameScreens.levelScroll + 1;
                                break;
                            }
                            case 19: {
                                GameScreens.levelCursor = GameScreens.levelScroll + 2;
                                break;
                            }
                            case 20: {
                                GameScreens.awardCursor = GameScreens.awardScroll;
                                break;
                            }
                            case 21: {
                                GameScreens.awardCursor = GameScreens.awardScroll + 1;
                                break;
                            }
                            case 22: {
                                GameScreens.awardCursor = GameScreens.awardScroll + 2;
                                break;
                            }
                            case 23: {
                                timer = 2;
                                pendingAction = 23;
                            }
                        }
                    }
                    break;
                }
                // While touched, the same areas update focus and cursors at once and set
                // pendingButton for arrows and area 23, without scheduling anything.
                if (Game.touchPhase != 1 && Game.touchPhase != 2) break;
                for (int idx = 0; idx < itemCount; idx++) {
                    if (!isItemHit(idx)) continue;
                    switch (menuItems[idx].action) {
                        case 6: {
                            GameScreens.focusIndex = 1;
                            pendingButton = 6;
                            break;
                        }
                        case 7: {
                            pendingButton = 7;
                            GameScreens.focusIndex = 1;
                            break;
                        }
                        case 12: {
                            pendingButton = 12;
                            GameScreens.focusIndex = 2;
                            break;
                        }
                        case 13: {
                            pendingButton = 13;
                            GameScreens.focusIndex = 2;
                            break;
                        }
                        case 14: {
                            GameScreens.focusIndex = 0;
                            break;
                        }
                        case 15: {
                            GameScreens.focusIndex = 1;
                            break;
                        }
                        case 16: {
                            GameScreens.focusIndex = 2;
                            break;
                        }
                        case 17: {
                            GameScreens.levelCursor = GameScreens.levelScroll;
                            break;
                        }
                        case 18: {
                            GameScreens.levelCursor = GameScreens.levelScroll + 1;
                            break;
                        }
                        case 19: {
                            GameScreens.levelCursor = GameScreens.levelScroll + 2;
                            break;
                        }
                        case 20: {
                            GameScreens.awardCursor = GameScreens.awardScroll;
                            break;
                        }
                        case 21: {
                            GameScreens.awardCursor = GameScreens.awardScroll + 1;
                            break;
                        }
                        case 22: {
                            GameScreens.awardCursor = GameScreens.awardScroll + 2;
                            break;
                        }
                        case 23: {
                            pendingButton = 23;
                        }
                    }
                }
                break;
            }
            case 104: {
                // State 104: area 23 schedules key bit 1 on release and sets pendingButton while
                // touched.
                if (Game.touchPhase == 3) {
                    for (int idx = 0; idx < itemCount; idx++) {
                        if (!isItemHit(idx)) continue;
                        switch (menuItems[idx].action) {
                            case 23: {
                                timer = 2;
                                pendingAction = 23;
                            }
                        }
                    }
                    break;
                }
                if (Game.touchPhase != 1 && Game.touchPhase != 2) break;
                for (int idx = 0; idx < itemCount; idx++) {
                    if (!isItemHit(idx)) continue;
                    switch (menuItems[idx].action) {
                        case 23: {
                            pendingButton = 23;
                        }
                    }
                }
                break;
            }
            case 56: {
                // State 56: with cheatsEnabled, a release on area 24 sends key 8 at once.
                if (Game.cheatsEnabled && Game.touchPhase == 3) {
                    for (int idx = 0; idx < itemCount; idx++) {
                        if (!isItemHit(idx)) continue;
                        switch (menuItems[idx].action) {
                            case 24: {
                                Game.pressKeys(8L, 8L);
                            }
                        }
                    }
                }
                break;
            }
            case 70:
            case 60: {
                // States 60 and 70: a release schedules a two-update countdown for actions 3, 4, 6
                // and 7, while touching sets pendingButton.
                if (Game.touchPhase == 3) {
                    for (int idx = 0; idx < itemCount; idx++) {
                        if (!isItemHit(idx)) continue;
                        switch (menuItems[idx].action) {
                            case 6: {
                                timer = 2;
                                pendingAction = 6;
                                break;
                            }
                            case 7: {
                                timer = 2;
                                pendingAction = 7;
                                break;
                            }
                            case 3: {
                                timer = 2;
                                pendingAction = 3;
                                break;
                            }
                            case 4: {
                                timer = 2;
                                pendingAction = 4;
                                break;
                            }
                            case 24: {
                                // Action 24 sends its key only on screen 60 with cheatsEnabled set.
                                if (!Game.cheatsEnabled || Game.state != 60) break;
                                Game.pressKeys(512L, 512L);
                            }
                        }
                    }
                    break;
                }
                if (Game.touchPhase != 1 && Game.touchPhase != 2) break;
                for (int idx = 0; idx < itemCount; idx++) {
                    if (!isItemHit(idx)) continue;
                    switch (menuItems[idx].action) {
                        case 6: {
                            pendingButton = 6;
                            break;
                        }
                        case 7: {
                            pendingButton = 7;
                            break;
                        }
                        case 3: {
                            pendingButton = 3;
                            break;
                        }
                        case 4: {
                            pendingButton = 4;
                        }
                    }
                }
            }
        }
        // Soft buttons: only the last two areas are tested, for any state with two or more areas.
        // Because this runs after the state switch, a release here replaces any timer and
        // pendingAction set above.
        if (itemCount >= 2) {
            for (int idx = itemCount - 1; idx > itemCount - 3; idx--) {
                if (!isItemHit(idx)) continue;
                switch (menuItems[idx].action) {
                    case 1: {
                        // On menu screens (state 50) the left button works only on menu 1.
                        if (50 == Game.state && GameScreens.menuId != 1) break;
                        if (Game.touchPhase != 1 && Game.touchPhase != 2) {
                            if (Game.touchPhase != 3) break;
                            // Soft buttons and menu rows use a 5-update delay, other taps 2.
                            timer = 5;
                            pendingAction = 1;
                            break;
                        }
                        pendingButton = 1;
                        break;
                    }
                    case 2: {
                        if (Game.touchPhase != 1 && Game.touchPhase != 2) {
                            if (Game.touchPhase != 3) break;
                            timer = 5;
                            pendingAction = 2;
                            break;
                        }
                        pendingButton = 2;
                    }
                }
            }
        }
        // A phase of 1 is seen by exactly one update and then becomes 2, so code keyed on phase 1,
        // such as recording the drag start for action 5, runs only on the first update it sees.
        if (Game.touchPhase == 1) {
            Game.touchPhase = 2;
        }
    }

    /**
     * Clears key bits from Game.keyFlags, using mask when Game.platform is 1 and bits otherwise;
     * every caller here passes the same value for both, so either branch clears the same bits.
     */
    private static void clearKeyFlags(long bits, long mask) {
        if (Game.platform == 1) {
            Game.keyFlags &= ~mask;
        } else {
            Game.keyFlags &= ~bits;
        }
    }
}
