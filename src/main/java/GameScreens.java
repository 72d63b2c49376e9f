/*
 * Runs the front-end screens as static update and render pairs: the level map, the garage, the
 * title, splash and load animations, the stats and statistics pages, and a data-driven menu system
 * whose rows come from MenuController.menus. changeMenu enters a menu and pushes the previous menu
 * and page top onto four-deep history stacks, which the back action in runMenuAction pops.
 * saveGame writes the player profile and loadGame reads it back in one fixed byte order. Asset
 * loading is split into numbered steps: startLoad resets loadStep and sets loadStepLimit, then one
 * loader function is called repeatedly, doing the current step's work and returning true once
 * advanceLoadStep passes the limit, while renderLoadBar draws progress from the same two fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreens {

    /**
     * Timer shared by the intro screens. The title fade counts it down by 10 from 595, and the
     * splash and load screens count it up by elapsed time until it passes 3000.
     */
    private static int fadeTimer;
    /**
     * A 64 by 64 block of ARGB pixels that drawTiledImage fills with bufferColor and stamps
     * repeatedly over a rectangle.
     */
    private static int[] pixelBuffer;
    /**
     * The colour pixelBuffer currently holds. Setting it to -1 makes the next drawTiledImage call
     * refill the buffer, because the colours the shown callers pass never equal -1.
     */
    private static int bufferColor;
    /**
     * Number of level slots on the stats screen. levelCursor stays in 0..slotLimit-1, and slot n
     * reads levelStars[n + 1], so the last slot reads index 9 of the ten levels.
     */
    static byte slotLimit = 9;
    /**
     * Size of unlockedFlags and newUnlocks. updateAchievements fills indices 0 to 13.
     */
    static byte flagCount = 14;
    /**
     * One byte per achievement, 1 once earned. loadGame and resetGame recreate it all zero, and
     * updateAchievements sets entries again from the saved counters.
     */
    private static byte[] unlockedFlags;
    /**
     * Achievements whose condition holds but which unlockedFlags does not show yet, recomputed by
     * refreshAchievementFlags.
     */
    static byte[] newUnlocks;
    /**
     * Seven item counters that are saved and loaded. Achievement 8 needs every one to be nonzero.
     */
    static byte[] collectedItems;
    /**
     * Which stats-screen band has focus: 0 rank, 1 levels, 2 awards.
     */
    static int focusIndex;
    /**
     * Selected level slot on the stats screen; levelScroll is the first of the three slots shown.
     */
    static int levelCursor;
    /**
     * Selected award on the stats screen, 0..flagCount-1; awardScroll is the first of the three
     * awards shown.
     */
    static int awardCursor;
    static int levelScroll;
    static int awardScroll;
    /**
     * Total stars over all levels. loadGame rebuilds it from levelStars, and the garage compares
     * it with each car's star requirement.
     */
    static int points = 0;
    /**
     * Chosen language, saved as one signed byte; -1 means none has been chosen yet.
     */
    static int languageIndex;
    /**
     * The MenuController.menus row of the open menu. Index 0 is the last index, 1 is the title
     * text, items run from 2 to [0]-2, and [0]-1 and [0] are the left and right soft key icons. In
     * an item, 0x1000 hides it, 0x800 blocks its select action, and the low 11 bits are its text
     * id.
     */
    static int[] currentMenu;
    static int menuId;
    /**
     * Index into currentMenu of the highlighted item, or -1 when nothing is highlighted.
     */
    static int cursorIndex;
    /**
     * Four-deep stacks with the top at index 0: page tops and menu ids pushed by changeMenu and
     * popped by the back action.
     */
    private static int[] cursorHistory;
    private static int[] menuHistory;
    /**
     * Count of items in the open menu that lack the hidden flag; firstSelectable and
     * lastSelectable bound them.
     */
    static int itemCount;
    private static int firstSelectable;
    private static int lastSelectable;
    /**
     * Items that fit on one page, at least 1. visibleRows is the smaller of this and itemCount.
     */
    static int visibleItems;
    static int visibleRows;
    /**
     * Copy of focusCursor taken when drawing starts.
     */
    private static int menuTop;
    /**
     * Index of the top item on the last page. Scrolling up past the first item wraps the page to
     * here.
     */
    private static int lastVisibleIndex;
    static boolean scrollable;
    /**
     * Text id naming the current audio mode, set by applyAudioMode and shown after item 36.
     */
    private static int audioModeLabel;
    /**
     * While true, applyAudioMode plays no preview; changeMenu sets it only for menu 9.
     */
    private static boolean mutePreview;
    /**
     * Alignment passed to the menu text calls: 1 for item lists, 4 for text and grid menus.
     */
    private static int textAlignment;
    private static int subLabelX;
    private static int labelWidth;
    /**
     * Wrapped line count of the text being scrolled. pageRows is the number of lines one page
     * shows, clampedCount the smaller of the two, and scrollOffset the first line shown.
     */
    private static int totalItems;
    private static int pageRows;
    private static int clampedCount;
    static int scrollOffset;
    /**
     * One row per wrapped text line in a list menu, holding {text id, line index within that
     * text}. There is room for 105 lines.
     */
    private static int[][] menuEntries;
    /**
     * One-element array that lets setMenuFocus reuse layoutMenuItems for a single text.
     */
    private static int[] singleItem;
    static int dragY;
    /**
     * Index of the item shown at the top of the page in an item-list menu.
     */
    static int focusCursor;
    /**
     * Line heights of font 1 and font 2, recorded in runLoadStep step 0.
     */
    static int smallLineHeight;
    static int largeLineHeight;
    /**
     * Height of one menu entry frame (sprite 58 frame 1). Each row takes 60 pixels, and 60 -
     * entryHeight is the gap between rows.
     */
    static int entryHeight;
    /**
     * 0, 1 or 2 as chosen in the menu. applyAudioMode also handles 3, but stepAudioMode never
     * stops on it. Saved as one byte.
     */
    public static int audioMode;
    /**
     * Frames since the level selection last changed, capped at 10; it drives the crosshair
     * animation.
     */
    static int idleTicks = 0;
    /**
     * Soft key icon ids for the garage, chosen by updateSoftKeys.
     */
    private static int leftSoftKey;
    private static int rightSoftKey;
    /**
     * Passed unchanged to MenuController.setLayout for the grid in menu 11.
     */
    private static int[] gridIcons = {67108887, 63, 67108888, 67, 67108889, 71, 67108890, 75, 67108891, 79, 67108892, 83,
            67108893, 85, 67108894, 87};
    /**
     * Menu 19 lays out the eleven text ids in iconIds instead of one body text.
     */
    private static int iconCount = 11;
    private static int[] iconIds = {51, 53, 55, 56, 103, 60, 103, 58, 59, 103, 61};
    /**
     * scrollOffset as last drawn into the list ring buffer. -1 forces renderMenuList to redraw the
     * whole buffer.
     */
    private static int lastDrawnOffset = -1;
    /**
     * Current step of the running loader, and the last step before the loader reports done.
     */
    private static int loadStep;
    private static int loadStepLimit;
    /**
     * Set when start-up step 8 has created the list image.
     */
    static boolean screenReady;
    /**
     * Space-separated record of every step runLoadStep has run.
     */
    private static String stepTrace;

    static {
        screenReady = false;
        stepTrace = "";
    }

    static void updateLevelSelect() {
        // With cheats enabled (from the application property read in runLoadStep), this key mask
        // sets unlockedLevel to 9 and adds 1000 money and one point each time isKeyPressed reports
        // it.
        if (Game.cheatsEnabled && Game.isKeyPressed(512L, 512L)) {
            GameScene.unlockedLevel = 9;
            GameScene.money += 1000;
            points++;
        }

        // idleTicks climbs to 10 and stops there. renderLevelSelect uses it as the 0..10 progress
        // of the crosshair lines, so setting it back to 0 replays the animation.
        if (idleTicks < 10) {
            idleTicks++;
        }

        // Scrolls the level description up one line, never below 0.
        if (Game.isKeyPressed(131076L, 131076L) && scrollOffset > 0) {
            scrollOffset--;
        }
        // Scrolls down only while lines remain below the page. With totalItems 7 and pageRows 4
        // the largest offset is 3.
        if (Game.isKeyPressed(262400L, 262400L) && scrollOffset + pageRows < totalItems) {
            scrollOffset++;
        }

        // Moves to the previous level, wrapping from level 0 to unlockedLevel, so a locked level
        // can never be selected.
        if (Game.isKeyPressed(32784L, 32784L)) {
            if (GameScene.selectedLevel > 0) {
                GameScene.selectedLevel--;
            } else {
                GameScene.selectedLevel = GameScene.unlockedLevel;
            }
            idleTicks = 0;
            // The description changes with the level, so its lines are measured again with the
            // width and height that renderLevelSelect gives drawTextBox. setScrollRange also
            // returns the view to the first line.
            setScrollRange(187 + GameScene.selectedLevel, Game.sprites[55].widths[47] - 2 * Game.sprites[55].widths[31] - 22, Game.sprites[55].heights[47]);
        }
        // Moves to the next level, wrapping from unlockedLevel back to 0.
        if (Game.isKeyPressed(65600L, 65600L)) {
            if (GameScene.selectedLevel < GameScene.unlockedLevel) {
                GameScene.selectedLevel++;
            } else {
                GameScene.selectedLevel = 0;
            }
            idleTicks = 0;
            setScrollRange(187 + GameScene.selectedLevel, Game.sprites[55].widths[47] - 2 * Game.sprites[55].widths[31] - 22, Game.sprites[55].heights[47]);
        }
        // Confirm always sets levelConfirmed, and currentLevel takes selectedLevel after the state
        // change below.
        if (Game.isKeyPressed(20512L, 20512L)) {
            Game.levelConfirmed = true;
            // Level 4 skips the garage. It goes straight to state 80 with the map sound stopped
            // and the keys cleared, so the same press is not read again.
            if (4 == GameScene.selectedLevel) {
                Game.setState(80);
                Display.stopSound(32769);
                Game.clearKeys();
            } else {
                // Every other level opens the garage in state 70, starting on the current car in
                // mode 0 with no slide running.
                Game.setState(70);
                GameScene.targetCar = GameScene.selectedCar;
                GameScene.garageMode = 0;
                GameScene.slideTimer = 0;
                updateSoftKeys();
            }
            GameScene.currentLevel = GameScene.selectedLevel;
        }

        // Back stops the map sound and goes to state 110.
        if (Game.isKeyPressed(8192L, 8192L)) {
            Display.stopSound(32769);
            Game.setState(110);
        }
    }

    /**
     * Draws the level map. Sprite 57 frame 0 is the map, and frame 0's anchorX and anchorY,
     * indexed by level, place each level's point relative to the map's top-left corner.
     */
    static void renderLevelSelect(Graphics graphics) {
        renderBackground(graphics);

        // The selected level's anchor plus the map's top-left corner. The dots below use the same
        // offset.
        int markerX = Game.sprites[57].anchorX[0][GameScene.selectedLevel] + (Game.screenWidth - Game.sprites[57].widths[0]) / 2;
        // The vertical slot runs from the bottom of the title bar (15 plus frame 36's height) to
        // the top of the description box (screenHeight - 90 - frame 47's height). The map is
        // centred in what that slot leaves after the map's own height.
        int markerY = Game.sprites[57].anchorY[0][GameScene.selectedLevel] + (15 + Game.sprites[55].heights[36] + (Game.screenHeight - 90 - Game.sprites[55].heights[47] - (15 + Game.sprites[55].heights[36]) - Game.sprites[57].heights[0]) / 2);
        Game.sprites[57].draw(graphics, 2, markerX, markerY, 0);
        Game.sprites[57].draw(graphics, 0, (Game.screenWidth - Game.sprites[57].widths[0]) / 2, 15 + Game.sprites[55].heights[36] + (Game.screenHeight - 90 - Game.sprites[55].heights[47] - (15 + Game.sprites[55].heights[36]) - Game.sprites[57].heights[0]) / 2, 0);

        // One dot per reachable level, 0 through unlockedLevel inclusive.
        for (int level = 0; level <= GameScene.unlockedLevel; level++) {
            int dotX = Game.sprites[57].anchorX[0][level] + (Game.screenWidth - Game.sprites[57].widths[0]) / 2;
            int dotY = Game.sprites[57].anchorY[0][level] + (15 + Game.sprites[55].heights[36] + (Game.screenHeight - 90 - Game.sprites[55].heights[47] - (15 + Game.sprites[55].heights[36]) - Game.sprites[57].heights[0]) / 2);
            // Frame 5 marks a level still to beat: the newest unlocked level (for level 9 only
            // until lastLevelDone), or level 0 until firstLevelDone. Every other reachable level
            // gets frame 7.
            if ((level == GameScene.unlockedLevel && (GameScene.unlockedLevel != 9 || (GameScene.unlockedLevel == 9 && !GameScene.lastLevelDone))) || (level == 0 && !GameScene.firstLevelDone)) {
                Game.sprites[57].draw(graphics, 5, dotX, dotY, 0);
            } else {
                Game.sprites[57].draw(graphics, 7, dotX, dotY, 0);
            }
        }

        // The marker uses the same test, frame 4 for an unbeaten level and 6 otherwise, and frame
        // 3 is drawn over either.
        if ((GameScene.selectedLevel == GameScene.unlockedLevel && (GameScene.unlockedLevel != 9 || (GameScene.unlockedLevel == 9 && !GameScene.lastLevelDone))) || (GameScene.selectedLevel == 0 && !GameScene.firstLevelDone)) {
            Game.sprites[57].draw(graphics, 4, markerX, markerY, 0);
        } else {
            Game.sprites[57].draw(graphics, 6, markerX, markerY, 0);
        }
        Game.sprites[57].draw(graphics, 3, markerX, markerY, 0);
        graphics.setColor(65452);
        // These bound frame 3 around the marker. The crosshair lines end at these edges.
        int left = markerX - Game.sprites[57].widths[3] / 2;
        int right = markerX + Game.sprites[57].widths[3] / 2;
        int top = markerY - Game.sprites[57].heights[3] / 2;
        int bottom = markerY + Game.sprites[57].heights[3] / 2;
        // crosshair lines converge on the marker as idleTicks counts up to 10
        graphics.drawLine(0, markerY, (left * idleTicks) / 10, markerY);
        // The right-hand line has zero length at idleTicks 0 and reaches the marker's right edge
        // at 10. With right 140, screenWidth 240 and idleTicks 5 it runs from 190 to 240.
        graphics.drawLine(right + ((Game.screenWidth - right) * (10 - idleTicks)) / 10, markerY, Game.screenWidth, markerY);
        graphics.drawLine(markerX, 0, markerX, (top * idleTicks) / 10);
        graphics.drawLine(markerX, bottom + ((Game.screenHeight - bottom) * (10 - idleTicks)) / 10, markerX, Game.screenHeight);
        Game.sprites[55].draw(graphics, 47, (Game.screenWidth - Game.sprites[55].widths[47]) / 2, Game.screenHeight - 90 - Game.sprites[55].heights[47], 0);
        Display.setFont(1);
        Display.setFontColor(0);
        // The text box starts after the left border width of frame 31 and is 22 pixels narrower on
        // the right, leaving room for the scroll arrows. It shows lines from scrollOffset onward.
        Display.drawTextBox(graphics, 187 + GameScene.selectedLevel, (Game.screenWidth - Game.sprites[55].widths[47]) / 2 + Game.sprites[55].widths[31], Game.screenHeight - 90 - Game.sprites[55].heights[47], Game.sprites[55].widths[47] - 2 * Game.sprites[55].widths[31] - 22, Game.sprites[55].heights[47], scrollOffset, 0);
        // The up arrow shows only when lines are hidden above. The down arrow below shows only
        // while scrollOffset plus pageRows falls short of totalItems.
        if (scrollOffset > 0) {
            short boxWidth = Game.sprites[55].widths[47];
            // A region shows its pressed frame while MenuController.timer is non-negative and its
            // tap's action waits (pendingAction). Once the timer goes negative, it shows that frame
            // while it is touched (pendingButton).
            if ((MenuController.timer >= 0 && 3 == MenuController.pendingAction) || (MenuController.timer < 0 && 3 == MenuController.pendingButton)) {
                Game.sprites[55].draw(graphics, 61, (Game.screenWidth - Game.sprites[55].widths[47]) / 2 + boxWidth - 11, Game.screenHeight - 90 - Game.sprites[55].heights[47], 0);
            } else {
                Game.sprites[55].draw(graphics, 0, (Game.screenWidth - Game.sprites[55].widths[47]) / 2 + boxWidth - 11, Game.screenHeight - 90 - Game.sprites[55].heights[47], 0);
            }
        }
        if (scrollOffset + pageRows < totalItems) {
            short boxWidth = Game.sprites[55].widths[47];
            short boxHeight = Game.sprites[55].heights[47];
            if ((MenuController.timer >= 0 && 4 == MenuController.pendingAction) || (MenuController.timer < 0 && 4 == MenuController.pendingButton)) {
                Game.sprites[55].draw(graphics, 62, (Game.screenWidth - Game.sprites[55].widths[47]) / 2 + boxWidth - 11, Game.screenHeight - 90 - Game.sprites[55].heights[47] + boxHeight, 0);
            } else {
                Game.sprites[55].draw(graphics, 1, (Game.screenWidth - Game.sprites[55].widths[47]) / 2 + boxWidth - 11, Game.screenHeight - 90 - Game.sprites[55].heights[47] + boxHeight, 0);
            }
        }

        // Title bar: frame 36 centred at y 15. The left and right arrows are centred vertically
        // using the height difference between frame 37 and arrow frame 6.
        Game.sprites[55].draw(graphics, 36, (Game.screenWidth - Game.sprites[55].widths[36]) / 2, 15, 0);
        int arrowOffset = (Game.sprites[55].heights[37] - Game.sprites[55].heights[6]) / 2;
        if ((MenuController.timer >= 0 && 6 == MenuController.pendingAction) || (MenuController.timer < 0 && 6 == MenuController.pendingButton)) {
            Game.sprites[55].draw(graphics, 65, (Game.screenWidth - Game.sprites[55].widths[36]) / 2 + 2 * Game.sprites[55].widths[6], arrowOffset + 15, 0);
        } else {
            Game.sprites[55].draw(graphics, 6, (Game.screenWidth - Game.sprites[55].widths[36]) / 2 + 2 * Game.sprites[55].widths[6], arrowOffset + 15, 0);
        }
        if ((MenuController.timer >= 0 && 7 == MenuController.pendingAction) || (MenuController.timer < 0 && 7 == MenuController.pendingButton)) {
            Game.sprites[55].draw(graphics, 66, (Game.screenWidth - Game.sprites[55].widths[36]) / 2 + Game.sprites[55].widths[37] - 2 * Game.sprites[55].widths[6], arrowOffset + 15, 0);
        } else {
            Game.sprites[55].draw(graphics, 7, (Game.screenWidth - Game.sprites[55].widths[36]) / 2 + Game.sprites[55].widths[37] - 2 * Game.sprites[55].widths[6], arrowOffset + 15, 0);
        }
        // Level names are texts 177 onward, indexed by level.
        String title = Display.getText(177 + GameScene.selectedLevel);
        Display.drawString(graphics, title, 60, 15 + (Game.sprites[55].heights[36] - Display.lineHeight) / 2, 0);
        // One space and star text (text 121) per star earned on the selected level, drawn with
        // anchor 8 at 60 pixels from the right edge.
        String stars = "";
        for (int i = 0; i < GameScene.levelStars[GameScene.selectedLevel]; i++) {
            stars = stars + " " + Display.getText(121);
        }
        int starsX = Game.screenWidth - 60;
        Display.drawString(graphics, stars, starsX, 15 + (Game.sprites[55].heights[36] - Display.lineHeight) / 2, 8);
        // Soft key icons: 11 on the right side, 21 on the left.
        renderMenuIcon(graphics, 2, 11);
        renderMenuIcon(graphics, 0, 21);
    }

    /**
     * Picks the garage soft key icons. Left is 17 to race with an owned car in mode 0 or on level
     * 9, 19 when an unowned car can be bought, 18 when an owned car's next upgrade is affordable
     * in mode 1, and 9 otherwise. Right is 11 in every branch.
     */
    private static void updateSoftKeys() {
        if (GameScene.currentLevel == 9) {
            leftSoftKey = 17;
            rightSoftKey = 11;
        } else if (GameScene.carLevels[GameScene.selectedCar] <= 0) {
            if (GameScene.carPrices[GameScene.selectedCar][0] <= GameScene.money && GameScene.carStarsNeeded[GameScene.selectedCar] <= points) {
                leftSoftKey = 19;
                rightSoftKey = 11;
            } else {
                leftSoftKey = 9;
                rightSoftKey = 11;
            }
        } else if (GameScene.garageMode == 0) {
            leftSoftKey = 17;
            rightSoftKey = 11;
        } else if (GameScene.garageMode == 1 && GameScene.carLevels[GameScene.selectedCar] < 3 && GameScene.money >= GameScene.carPrices[GameScene.selectedCar][GameScene.carLevels[GameScene.selectedCar]]) {
            rightSoftKey = 11;
            leftSoftKey = 18;
        } else {
            leftSoftKey = 9;
            rightSoftKey = 11;
        }
    }

    /**
     * Runs one garage frame. It finishes a car slide, then handles confirm (race, buy or upgrade),
     * left and right to slide among the seven cars, up and down to switch between mode 0 (browse
     * and race) and mode 1 (upgrade), and back to the level map.
     */
    static void updateGarage() {
        // slideTimer counts down from 5. On the frame it reaches 0 the slide ends, the target car
        // becomes the selected car, and an unowned car drops to mode 0.
        if (GameScene.slideTimer > 0 && --GameScene.slideTimer == 0) {
            GameScene.selectedCar = GameScene.targetCar;
            if (GameScene.carLevels[GameScene.selectedCar] <= 0) {
                GameScene.garageMode = 0;
            }
        }

        if (Game.isKeyPressed(20512L, 20512L)) {
            // Level 9 always races car 6 with row 2 of its stats, with power, torque and boost
            // halved, and forces skin 4 for body and wheels.
            if (GameScene.currentLevel == 9) {
                // The stat becomes 10-bit fixed point and is scaled by 24/16, that is 1.5, then
                // halved here. A stat of 10 gives 10240 * 24 / 16 = 15360, halved to 7680.
                Player.statPower = (((GameScene.carStats[6][2][0] << 10) * 24) / 16) / 2;
                Player.statTorque = (((GameScene.carStats[6][2][1] << 10) * 24) / 16) / 2;
                Player.statBoost = (((GameScene.carStats[6][2][2] << 10) * 24) / 16) / 2;
                // Speed gets a flat 20 over the table value.
                Player.statSpeed = GameScene.carStats[6][2][3] + 20;
                Player.statGrip = GameScene.carStats[6][2][4];
                Player.statBrake = GameScene.carStats[6][2][5];
                GameScene.carSkins[0] = 4;
                GameScene.carSkins[1] = 4;
                Game.setState(80);
                Display.stopSound(32769);
                Game.clearKeys();
            } else if (GameScene.garageMode == 0 && GameScene.carStarsNeeded[GameScene.selectedCar] <= points) {
                if (GameScene.carLevels[GameScene.selectedCar] > 0) {
                    // The stats row is carLevels minus 1, clamped at 0, so level 1 reads row 0 and
                    // level 3 reads row 2.
                    Player.statPower = ((GameScene.carStats[GameScene.selectedCar][(0 >= GameScene.carLevels[GameScene.selectedCar] - 1) ? 0 : (GameScene.carLevels[GameScene.selectedCar] - 1)][0] << 10) * 24) / 16;
                    Player.statTorque = ((GameScene.carStats[GameScene.selectedCar][(0 >= GameScene.carLevels[GameScene.selectedCar] - 1) ? 0 : (GameScene.carLevels[GameScene.selectedCar] - 1)][1] << 10) * 24) / 16;
                    Player.statBoost = ((GameScene.carStats[GameScene.selectedCar][(0 >= GameScene.carLevels[GameScene.selectedCar] - 1) ? 0 : (GameScene.carLevels[GameScene.selectedCar] - 1)][2] << 10) * 24) / 16;
                    // Reserve and spare player actors that already exist get the new power in
                    // params[3], so they match the chosen car.
                    if (Actor.playerReserve != null) {
                        Actor.playerReserve.params[3] = Player.statPower;
                    }
                    if (Actor.playerSpare != null) {
                        Actor.playerSpare.params[3] = Player.statPower;
                    }
                    Player.statSpeed = GameScene.carStats[GameScene.selectedCar][(0 >= GameScene.carLevels[GameScene.selectedCar] - 1) ? 0 : (GameScene.carLevels[GameScene.selectedCar] - 1)][3] + 20;
                    Player.statGrip = GameScene.carStats[GameScene.selectedCar][(0 >= GameScene.carLevels[GameScene.selectedCar] - 1) ? 0 : (GameScene.carLevels[GameScene.selectedCar] - 1)][4];
                    Player.statBrake = GameScene.carStats[GameScene.selectedCar][(0 >= GameScene.carLevels[GameScene.selectedCar] - 1) ? 0 : (GameScene.carLevels[GameScene.selectedCar] - 1)][5];
                    // Body and wheel skins come from the chosen car's own entries, narrowed to
                    // short for carSkins.
                    GameScene.carSkins[0] = (short) Player.bodySkins[GameScene.selectedCar];
                    GameScene.carSkins[1] = (short) Player.wheelSkins[GameScene.selectedCar];
                    Game.setState(80);
                    Display.stopSound(32769);
                    Game.clearKeys();
                } else if (GameScene.carPrices[GameScene.selectedCar][0] <= GameScene.money) {
                    GameScene.money -= GameScene.carPrices[GameScene.selectedCar][0];
                    Game.statCoinsSpent += GameScene.carPrices[GameScene.selectedCar][0];
                    GameScene.carLevels[GameScene.selectedCar] = 1;
                    Display.playSound(8206, 1);
                }
            } else if (GameScene.garageMode == 1 && GameScene.carLevels[GameScene.selectedCar] > 0 && GameScene.carLevels[GameScene.selectedCar] < 3 && GameScene.money >= GameScene.carPrices[GameScene.selectedCar][GameScene.carLevels[GameScene.selectedCar]]) {
                GameScene.money -= GameScene.carPrices[GameScene.selectedCar][GameScene.carLevels[GameScene.selectedCar]];
                Game.statCoinsSpent += GameScene.carPrices[GameScene.selectedCar][GameScene.carLevels[GameScene.selectedCar]];
                GameScene.carLevels[GameScene.selectedCar]++;
                Display.playSound(8216, 1);
            }
        } else if (GameScene.garageMode == 0 && Game.isKeyPressed(32784L, 32784L) && GameScene.currentLevel != 9) {
            if (GameScene.slideTimer == 0) {
                // targetCar wraps over cars 0..6. The sign of slideStep gives the slide direction,
                // and slideTimer 5 sets its length in frames.
                if (--GameScene.targetCar < 0) {
                    GameScene.targetCar = 6;
                }
                GameScene.slideStep = 13;
                GameScene.slideTimer = 5;
            }
        } else if (GameScene.garageMode == 0 && Game.isKeyPressed(65600L, 65600L) && GameScene.currentLevel != 9) {
            if (GameScene.slideTimer == 0) {
                if (++GameScene.targetCar >= 7) {
                    GameScene.targetCar = 0;
                }
                GameScene.slideStep = -13;
                GameScene.slideTimer = 5;
            }
        } else if (GameScene.carLevels[GameScene.selectedCar] > 0 && GameScene.currentLevel != 9) {
            if (GameScene.carLevels[GameScene.selectedCar] < 3) {
                if (Game.isKeyPressed(131076L, 131076L)) {
                    if (--GameScene.garageMode < 0) {
                        GameScene.garageMode = 0;
                    }
                } else if (Game.isKeyPressed(262400L, 262400L) && ++GameScene.garageMode > 1) {
                    GameScene.garageMode = 1;
                }
            } else {
                GameScene.garageMode = 0;
            }
        }

        // Back stops both purchase sounds, resets scrollOffset for the level description, and
        // returns to state 60.
        if (Game.isKeyPressed(8192L, 8192L)) {
            Display.stopSound(8216);
            Display.stopSound(8206);
            scrollOffset = 0;
            Game.setState(60);
        }
        // Soft keys are recomputed every frame, because buying, upgrading and sliding all change
        // which icons apply.
        updateSoftKeys();
    }

    /**
     * Draws the garage: a diagonal carousel of cars from sprite 53, the name panel with mode
     * arrows, the purchase text, four stat bars from sprite 55, and the money and star totals.
     */
    static void renderGarage(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        Display.setFont(1);
        graphics.setColor(462609);
        graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        Game.sprites[54].draw(graphics, 0, Game.screenWidth, 0, 0);
        int offsetX = 0;
        int offsetY = 0;
        // During a slide both offsets grow by slideStep each frame. With slideTimer 3 and
        // slideStep 13 the whole carousel shifts 26 pixels on both axes.
        if (GameScene.slideTimer > 0) {
            offsetX = offsetY = (5 - GameScene.slideTimer) * GameScene.slideStep;
        }
        // Cars sit on a diagonal, 67 pixels apart in x and y: two before the selected car, the
        // selected car, and two after. Frame 8 of sprite 53 goes over any car whose star
        // requirement exceeds points.
        if (GameScene.currentLevel != 9) {
            // The second car before the selected one is drawn only while the offset is positive,
            // as it slides into view.
            if (offsetX > 0) {
                Game.sprites[53].setPalette(1);
                int farPrevCar;
                // Wraps selectedCar - 2 into 0..6: -1 becomes 6 and -2 becomes 5.
                if (GameScene.selectedCar - 2 == -1) {
                    farPrevCar = 6;
                } else if (GameScene.selectedCar - 2 < -1) {
                    farPrevCar = 5;
                } else {
                    farPrevCar = GameScene.selectedCar - 2;
                }
                Game.sprites[53].draw(graphics, farPrevCar, Game.screenWidth - 132 - 134 + offsetX, offsetX + 4, 0);
                if (GameScene.carStarsNeeded[farPrevCar] > points) {
                    Game.sprites[53].draw(graphics, 8, Game.screenWidth - 132 - 134 + offsetX, offsetX + 4, 0);
                }
            }
            // Palette 1 dims a car and palette 0 lights it. On the last slide frame (slideTimer 1)
            // the neighbour about to become selected switches to palette 0 while the old selection
            // dims.
            int prevCar = GameScene.selectedCar - 1 >= 0 ? GameScene.selectedCar - 1 : 6;
            if (GameScene.slideTimer > 0 && GameScene.slideTimer < 2 && GameScene.targetCar == prevCar) {
                Game.sprites[53].setPalette(0);
            } else {
                Game.sprites[53].setPalette(1);
            }
            Game.sprites[53].draw(graphics, prevCar, Game.screenWidth - 132 - 67 + offsetX, offsetY + 71, 0);
            if (GameScene.carStarsNeeded[prevCar] > points) {
                Game.sprites[53].draw(graphics, 8, Game.screenWidth - 132 - 67 + offsetX, offsetY + 71, 0);
            }
            if (GameScene.slideTimer > 0 && GameScene.slideTimer < 2 && GameScene.targetCar != GameScene.selectedCar) {
                Game.sprites[53].setPalette(1);
            } else {
                Game.sprites[53].setPalette(0);
            }
            Game.sprites[53].draw(graphics, GameScene.selectedCar, Game.screenWidth - 132 + offsetX, offsetY + 138, 0);
            if (GameScene.carStarsNeeded[GameScene.selectedCar] > points) {
                Game.sprites[53].draw(graphics, 8, Game.screenWidth - 132 + offsetX, offsetY + 138, 0);
            }
            int nextCar = GameScene.selectedCar + 1 >= 7 ? 0 : GameScene.selectedCar + 1;
            if (GameScene.slideTimer > 0 && GameScene.slideTimer < 2 && GameScene.targetCar == nextCar) {
                Game.sprites[53].setPalette(0);
            } else {
                Game.sprites[53].setPalette(1);
            }
            Game.sprites[53].draw(graphics, nextCar, Game.screenWidth - 132 + 67 + offsetX, offsetY + 205, 0);
            if (GameScene.carStarsNeeded[nextCar] > points) {
                Game.sprites[53].draw(graphics, 8, Game.screenWidth - 132 + 67 + offsetX, offsetY + 205, 0);
            }
            Game.sprites[53].setPalette(1);
            int farNextCar;
            // Wraps selectedCar + 2 into 0..6: 7 becomes 0 and 8 becomes 1.
            if (GameScene.selectedCar + 2 == 7) {
                farNextCar = 0;
            } else if (GameScene.selectedCar + 2 > 7) {
                farNextCar = 1;
            } else {
                farNextCar = GameScene.selectedCar + 2;
            }
            Game.sprites[53].draw(graphics, farNextCar, Game.screenWidth - 132 + 134 + offsetX, offsetY + 272, 0);
            if (GameScene.carStarsNeeded[farNextCar] > points) {
                Game.sprites[53].draw(graphics, 8, Game.screenWidth - 132 + 134 + offsetX, offsetY + 272, 0);
            }
        } else {
            // Level 9 shows only frame 7 of sprite 53, in the centre slot.
            Game.sprites[53].setPalette(0);
            Game.sprites[53].draw(graphics, 7, Game.screenWidth - 132 + offsetX, offsetY + 138, 0);
        }

        int panelX = (Game.screenWidth - Game.sprites[55].width(36)) / 2;
        Game.sprites[55].draw(graphics, 36, panelX, 12, 0);
        if (GameScene.currentLevel != 9) {
            // The name panel's y is measured up from the screen bottom, past the 90-pixel reserve
            // and frames 46, 43, 38 and 0. Every later panel and bar in this method is placed from
            // this same position.
            Game.sprites[55].draw(graphics, 39, panelX, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90, 0);
            int arrowOffset = (Game.sprites[55].height(38) - Game.sprites[55].height(6)) / 2;
            if ((MenuController.timer >= 0 && 6 == MenuController.pendingAction) || (MenuController.timer < 0 && 6 == MenuController.pendingButton)) {
                Game.sprites[55].draw(graphics, 65, panelX + 2 * Game.sprites[55].width(6) - 4, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + arrowOffset, 0);
            } else {
                Game.sprites[55].draw(graphics, 6, panelX + 2 * Game.sprites[55].width(6) - 4, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + arrowOffset, 0);
            }
            if ((MenuController.timer >= 0 && 7 == MenuController.pendingAction) || (MenuController.timer < 0 && 7 == MenuController.pendingButton)) {
                Game.sprites[55].draw(graphics, 66, panelX + Game.sprites[55].width(38) - 2 * Game.sprites[55].width(6) + 4, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + arrowOffset, 0);
            } else {
                Game.sprites[55].draw(graphics, 7, panelX + Game.sprites[55].width(38) - 2 * Game.sprites[55].width(6) + 4, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + arrowOffset, 0);
            }
        } else {
            Game.sprites[55].draw(graphics, 39, panelX, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90, 0);
        }
        Game.sprites[55].draw(graphics, 43, panelX, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30, 0);
        // Frame 46 shows while confirm has something to buy or upgrade: an unowned car in mode 0,
        // or a car below level 3 in mode 1.
        if (GameScene.currentLevel != 9 && ((GameScene.garageMode == 0 && GameScene.carLevels[GameScene.selectedCar] <= 0) || (GameScene.garageMode == 1 && GameScene.carLevels[GameScene.selectedCar] < 3))) {
            Game.sprites[55].draw(graphics, 46, (Game.screenWidth - Game.sprites[55].width(46)) / 2, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[58].height(21) - 5, 0);
        }
        // Owned cars that can still be upgraded show one arrow: down (frame 1) in mode 0 to reach
        // the upgrade view, or up (frame 0) in mode 1 to return. Frames 62 and 61 are their
        // pressed forms.
        if (GameScene.carLevels[GameScene.selectedCar] > 0 && GameScene.carLevels[GameScene.selectedCar] < 3 && GameScene.currentLevel != 9) {
            if (1 != GameScene.garageMode) {
                if ((MenuController.timer >= 0 && 4 == MenuController.pendingAction) || (MenuController.timer < 0 && 4 == MenuController.pendingButton)) {
                    Game.sprites[55].draw(graphics, 62, Game.sprites[55].width(41) / 2 + Game.sprites[55].width(0), Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + Game.sprites[55].height(43) + Game.sprites[55].height(0) + 15, 0);
                } else {
                    Game.sprites[55].draw(graphics, 1, Game.sprites[55].width(41) / 2 + Game.sprites[55].width(0), Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + Game.sprites[55].height(43) + Game.sprites[55].height(0) + 15, 0);
                }
            }
            if (1 == GameScene.garageMode) {
                if ((MenuController.timer >= 0 && 3 == MenuController.pendingAction) || (MenuController.timer < 0 && 3 == MenuController.pendingButton)) {
                    Game.sprites[55].draw(graphics, 61, Game.sprites[55].width(41) / 2 + Game.sprites[55].width(0), Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 - Game.sprites[55].height(0) - 15, 0);
                } else {
                    Game.sprites[55].draw(graphics, 0, Game.sprites[55].width(41) / 2 + Game.sprites[55].width(0), Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 - Game.sprites[55].height(0) - 15, 0);
                }
            }
        }
        int power;
        int speed;
        short grip;
        short brake;
        if (GameScene.currentLevel != 9) {
            // Power is the sum of the three drive stats at the car's current row; speed, grip and
            // brake are single stats. Level 9 uses the scaled values that updateGarage gives the
            // player instead.
            power = GameScene.carStats[GameScene.selectedCar][(0 >= GameScene.carLevels[GameScene.selectedCar] - 1) ? 0 : (GameScene.carLevels[GameScene.selectedCar] - 1)][0] + GameScene.carStats[GameScene.selectedCar][(0 >= GameScene.carLevels[GameScene.selectedCar] - 1) ? 0 : (GameScene.carLevels[GameScene.selectedCar] - 1)][1] + GameScene.carStats[GameScene.selectedCar][(0 >= GameScene.carLevels[GameScene.selectedCar] - 1) ? 0 : (GameScene.carLevels[GameScene.selectedCar] - 1)][2];
            speed = GameScene.carStats[GameScene.selectedCar][(0 >= GameScene.carLevels[GameScene.selectedCar] - 1) ? 0 : (GameScene.carLevels[GameScene.selectedCar] - 1)][3];
            grip = GameScene.carStats[GameScene.selectedCar][(0 >= GameScene.carLevels[GameScene.selectedCar] - 1) ? 0 : (GameScene.carLevels[GameScene.selectedCar] - 1)][4];
            brake = GameScene.carStats[GameScene.selectedCar][(0 >= GameScene.carLevels[GameScene.selectedCar] - 1) ? 0 : (GameScene.carLevels[GameScene.selectedCar] - 1)][5];
        } else {
            power = (((GameScene.carStats[6][2][0] << 10) * 24) / 16) / 2 + (((GameScene.carStats[6][2][1] << 10) * 24) / 16) / 2 + (((GameScene.carStats[6][2][2] << 10) * 24) / 16) / 2;
            speed = GameScene.carStats[6][2][3] + 20;
            grip = GameScene.carStats[6][2][4];
            brake = GameScene.carStats[6][2][5];
        }
        graphics.setColor(16711680);
        if (GameScene.garageMode == 0) {
            Display.setFontColor(0);
            Game.sprites[55].draw(graphics, 40, panelX, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90, 0);
            // An unowned car lists its star requirement (only while it is unmet) and its price:
            // text 116, then the amount and text 119.
            if (GameScene.carLevels[GameScene.selectedCar] <= 0 && GameScene.currentLevel != 9) {
                if (GameScene.carStarsNeeded[GameScene.selectedCar] > points) {
                    Display.drawString(graphics, Display.getText(120) + GameScene.carStarsNeeded[GameScene.selectedCar], 85, Game.screenHeight - 3 * Display.lineHeight - 32, 0);
                }
                Display.drawText(graphics, 116, 85, Game.screenHeight - 3 * Display.lineHeight - 32 + Display.lineHeight + 7, 0);
                Display.drawString(graphics, " " + GameScene.carPrices[GameScene.selectedCar][0] + " " + Display.getText(119), 85 + Display.textWidth(116), Game.screenHeight - 3 * Display.lineHeight - 32 + Display.lineHeight + 7, 0);
            }
        } else {
            Display.setFontColor(0);
            // Mode 1 names the upgrade with texts 122 onward, indexed by the current level minus
            // 1, and shows the next level's price.
            if (GameScene.garageMode == 1 && GameScene.carLevels[GameScene.selectedCar] < 3) {
                Display.drawText(graphics, 122 + (GameScene.carLevels[GameScene.selectedCar] - 1), 85, Game.screenHeight - 3 * Display.lineHeight - 32, 0);
                Display.drawText(graphics, 116, 85, Game.screenHeight - 3 * Display.lineHeight - 32 + Display.lineHeight + 7, 0);
                Display.drawString(graphics, " " + GameScene.carPrices[GameScene.selectedCar][GameScene.carLevels[GameScene.selectedCar]] + " " + Display.getText(119), 85 + Display.textWidth(116), Game.screenHeight - 3 * Display.lineHeight - 32 + Display.lineHeight + 7, 0);
            }
        }
        if (GameScene.garageMode == 0) {
            Display.setFontColor(1);
        } else {
            Display.setFontColor(0);
        }
        if (GameScene.currentLevel != 9) {
            // Car names are texts 108 onward, indexed by car. Level 9 uses text 115. The name is
            // placed at the panel's horizontal middle.
            Display.drawText(graphics, 108 + GameScene.selectedCar, panelX + Game.sprites[55].width(38) / 2, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + (Game.sprites[55].height(38) - Display.lineHeight) / 2, 17);
        } else {
            Display.drawText(graphics, 115, panelX + Game.sprites[55].width(38) / 2, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + (Game.sprites[55].height(38) - Display.lineHeight) / 2, 17);
        }
        Display.setFontColor(0);
        // Top bar: money after text 117 at x 30, and points after the star text at x 225.
        Display.drawText(graphics, 117, 30, 12 + (Game.sprites[55].height(36) - Display.lineHeight) / 2, 0);
        Display.drawString(graphics, " " + GameScene.money, 30 + Display.textWidth(117), 12 + (Game.sprites[55].height(36) - Display.lineHeight) / 2, 0);
        Display.drawString(graphics, " " + Display.getText(121) + ":", 225, 12 + (Game.sprites[55].height(36) - Display.lineHeight) / 2, 0);
        Display.drawString(graphics, "   " + points, 225 + Display.textWidth(121) + Display.stringWidth(" "), 12 + (Game.sprites[55].height(36) - Display.lineHeight) / 2, 0);

        graphics.setColor(255);
        // In mode 1 each stat row first draws its empty track (frame 45). When the next upgrade is
        // affordable, the next level's bar follows in frame 9, and the current bar in frame 8 is
        // drawn over it, so the uncovered part shows the gain.
        if (GameScene.garageMode == 1) {
            Display.setFontColor(1);
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            Game.sprites[55].draw(graphics, 45, 9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27, 0);
            Game.sprites[55].draw(graphics, 44, panelX, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30, 0);
            if (GameScene.carLevels[GameScene.selectedCar] < 3 && GameScene.money >= GameScene.carPrices[GameScene.selectedCar][GameScene.carLevels[GameScene.selectedCar]]) {
                int nextPower = GameScene.carStats[GameScene.selectedCar][GameScene.carLevels[GameScene.selectedCar]][0] + GameScene.carStats[GameScene.selectedCar][GameScene.carLevels[GameScene.selectedCar]][1] + GameScene.carStats[GameScene.selectedCar][GameScene.carLevels[GameScene.selectedCar]][2];
                // Maps a stat onto a third up to the whole of frame 8's width: (w + 2w(v - min) /
                // range) / 3. With w 90, min 10, max 30 and v 20 this gives (90 + 90) / 3 = 60.
                // The range is held to at least 1, so equal min and max cannot divide by zero.
                int nextBar = (Game.sprites[55].width(8) + 2 * Game.sprites[55].width(8) * (nextPower - GameScene.minPower) / ((1 >= GameScene.maxPower - GameScene.minPower) ? 1 : GameScene.maxPower - GameScene.minPower)) / 3;
                // The clip cuts the full-length bar frame down to the computed width.
                graphics.setClip(9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27, nextBar, Game.sprites[55].width(8));
                Game.sprites[55].draw(graphics, 9, 9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27, 0);
            }
        }

        graphics.setColor(255);
        Display.drawText(graphics, 124, 24, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 - Display.lineHeight - 1, 0);
        // Current power bar, using the same mapping as the preview. The rows sit 27, 64, 101 and
        // 138 pixels below the stats panel, 37 apart.
        int powerBar = (Game.sprites[55].width(8) + 2 * Game.sprites[55].width(8) * (power - GameScene.minPower) / ((1 >= GameScene.maxPower - GameScene.minPower) ? 1 : GameScene.maxPower - GameScene.minPower)) / 3;
        graphics.setClip(9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27, powerBar, Game.sprites[55].width(8));
        Game.sprites[55].draw(graphics, 8, 9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27, 0);
        Display.setFontColor(0);
        if (GameScene.garageMode == 1) {
            Display.setFontColor(1);
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            Game.sprites[55].draw(graphics, 45, 9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 + 37, 0);
            if (GameScene.carLevels[GameScene.selectedCar] < 3 && GameScene.money >= GameScene.carPrices[GameScene.selectedCar][GameScene.carLevels[GameScene.selectedCar]]) {
                short nextSpeed = GameScene.carStats[GameScene.selectedCar][GameScene.carLevels[GameScene.selectedCar]][3];
                int nextBar = (Game.sprites[55].width(8) + 2 * Game.sprites[55].width(8) * (nextSpeed - GameScene.minSpeed) / ((1 >= GameScene.maxSpeed - GameScene.minSpeed) ? 1 : GameScene.maxSpeed - GameScene.minSpeed)) / 3;
                graphics.setClip(9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 + 37, nextBar, Game.sprites[55].width(8));
                Game.sprites[55].draw(graphics, 9, 9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 + 37, 0);
            }
        }

        graphics.setColor(255);
        Display.drawText(graphics, 125, 24, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 - Display.lineHeight - 1 + 37, 0);
        int speedBar = (Game.sprites[55].width(8) + 2 * Game.sprites[55].width(8) * (speed - GameScene.minSpeed) / ((1 >= GameScene.maxSpeed - GameScene.minSpeed) ? 1 : GameScene.maxSpeed - GameScene.minSpeed)) / 3;
        graphics.setClip(9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 + 37, speedBar, Game.sprites[55].width(8));
        Game.sprites[55].draw(graphics, 8, 9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 + 37, 0);
        Display.setFontColor(0);
        if (GameScene.garageMode == 1) {
            Display.setFontColor(1);
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            Game.sprites[55].draw(graphics, 45, 9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 + 74, 0);
            if (GameScene.carLevels[GameScene.selectedCar] < 3 && GameScene.money >= GameScene.carPrices[GameScene.selectedCar][GameScene.carLevels[GameScene.selectedCar]]) {
                short nextGrip = GameScene.carStats[GameScene.selectedCar][GameScene.carLevels[GameScene.selectedCar]][4];
                int nextBar = (Game.sprites[55].width(8) + 2 * Game.sprites[55].width(8) * (nextGrip - GameScene.minGrip) / ((1 >= GameScene.maxGrip - GameScene.minGrip) ? 1 : GameScene.maxGrip - GameScene.minGrip)) / 3;
                graphics.setClip(9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 + 74, nextBar, Game.sprites[55].width(8));
                Game.sprites[55].draw(graphics, 9, 9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 + 74, 0);
            }
        }

        graphics.setColor(255);
        Display.drawText(graphics, 126, 24, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 - Display.lineHeight - 1 + 74, 0);
        int gripBar = (Game.sprites[55].width(8) + 2 * Game.sprites[55].width(8) * (grip - GameScene.minGrip) / ((1 >= GameScene.maxGrip - GameScene.minGrip) ? 1 : GameScene.maxGrip - GameScene.minGrip)) / 3;
        graphics.setClip(9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 + 74, gripBar, Game.sprites[55].width(8));
        Game.sprites[55].draw(graphics, 8, 9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 + 74, 0);
        Display.setFontColor(0);
        if (GameScene.garageMode == 1) {
            Display.setFontColor(1);
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            Game.sprites[55].draw(graphics, 45, 9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 + 111, 0);
            if (GameScene.carLevels[GameScene.selectedCar] < 3 && GameScene.money >= GameScene.carPrices[GameScene.selectedCar][GameScene.carLevels[GameScene.selectedCar]]) {
                short nextBrake = GameScene.carStats[GameScene.selectedCar][GameScene.carLevels[GameScene.selectedCar]][5];
                int nextBar = (Game.sprites[55].width(8) + 2 * Game.sprites[55].width(8) * (nextBrake - GameScene.minBrake) / ((1 >= GameScene.maxBrake - GameScene.minBrake) ? 1 : GameScene.maxBrake - GameScene.minBrake)) / 3;
                graphics.setClip(9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 + 111, nextBar, Game.sprites[55].width(8));
                Game.sprites[55].draw(graphics, 9, 9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 + 111, 0);
            }
        }

        Display.drawText(graphics, 127, 24, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 - Display.lineHeight - 1 + 111, 0);
        int brakeBar = (Game.sprites[55].width(8) + 2 * Game.sprites[55].width(8) * (brake - GameScene.minBrake) / ((1 >= GameScene.maxBrake - GameScene.minBrake) ? 1 : GameScene.maxBrake - GameScene.minBrake)) / 3;
        graphics.setClip(9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 + 111, brakeBar, Game.sprites[55].width(8));
        Game.sprites[55].draw(graphics, 8, 9, Game.screenHeight - Game.sprites[55].height(46) - Game.sprites[55].height(43) - Game.sprites[55].height(38) - Game.sprites[55].height(0) - 90 + Game.sprites[55].height(38) + 30 + 27 + 111, 0);

        // The clip is reset so the soft key icons are not cut by the last bar's clip.
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        renderMenuIcon(graphics, 0, leftSoftKey);
        renderMenuIcon(graphics, 2, rightSoftKey);
    }

    /**
     * Measures a text for a scrolling box. totalItems is its wrapped line count at width, and
     * pageRows is the whole lines that fit in height with the current font: height 60 with
     * lineHeight 15 gives 4. The view returns to the first line.
     */
    static void setScrollRange(int textId, int width, int height) {
        totalItems = Display.countLines(textId, width);
        pageRows = height / Display.lineHeight;
        scrollOffset = 0;
    }

    /**
     * Starts the title animation at the screen centre and primes the fade: fadeTimer 595, and
     * bufferColor -1 so the first overlay refills the buffer.
     */
    public static void startTitleFade() {
        (Game.titleAnim = new Animator(Game.sprites[50])).setAnimation((short) 0);
        Game.titleAnim.setPosition(Game.screenWidth >> 1, Game.screenHeight >> 1);
        fadeTimer = 595;
        bufferColor = -1;
        MenuController.resetItems();
    }

    /**
     * Each call takes 10 from fadeTimer. Starting at 595, the 60th call drops it below 0, which
     * frees the overlay buffer, the animation and sprite 50, and moves to state 40.
     */
    public static void updateTitleFade() {
        boolean finished = false;
        if ((fadeTimer -= 10) < 0) {
            pixelBuffer = null;
            fadeTimer = 595;
            bufferColor = -1;
            finished = true;
        }
        if (finished) {
            Game.titleAnim = null;
            Game.sprites[50] = null;
            Game.setState(40);
        }
    }

    /**
     * The title animation is covered by a white overlay of varying alpha over the bounds of sprite
     * 50 frame 0.
     */
    public static void renderTitleFade(Graphics graphics) {
        if (Game.titleAnim != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            Game.titleAnim.draw(graphics);
            // In odd 300-unit halves alpha falls with fadeTimer; in even halves it rises. At
            // fadeTimer 450 alpha is 150 and falling; at 100 it is 300 - 100 = 200 and rising. The
            // overlay thins to nothing near 300, then thickens again.
            boolean fadingIn = ((fadeTimer / 300) & 1) == 0;
            int alpha = fadeTimer % 300;
            if (fadingIn) {
                alpha = 300 - alpha;
            }
            // Capping at 254 keeps the overlay colour from ever equalling -1. With 255, (255 <<
            // 24) | 0xffffff would be -1, the value that forces a refill.
            if (alpha > 254) {
                alpha = 254;
            }
            // Animator positions are 10-bit fixed point, so x >> 10 gives pixels. The frame's
            // offset is taken away to find its top-left corner.
            drawTiledImage(graphics, (Game.titleAnim.x >> 10) - Game.titleAnim.frames.offsetX(0), (Game.titleAnim.y >> 10) - Game.titleAnim.frames.offsetY(0), Game.sprites[50].widths[0], Game.sprites[50].heights[0], (alpha << 24) | 0xffffff);
        }
    }

    /**
     * Same setup as the title fade, for sprite 56. Here the update adds elapsed time instead of
     * counting down.
     */
    public static void startSplashSpin() {
        (Game.splashAnim = new Animator(Game.sprites[56])).setAnimation((short) 0);
        Game.splashAnim.setPosition(Game.screenWidth >> 1, Game.screenHeight >> 1);
        fadeTimer = 595;
        bufferColor = -1;
        MenuController.resetItems();
    }

    public static void updateSplashSpin(long elapsed) {
        boolean finished = false;
        // A fadeTimer of 0 only steps to 1 on this call, so elapsed is not added on the first call
        // after a reset. After that, elapsed builds up until the total passes 3000.
        if (fadeTimer == 0) {
            fadeTimer = 1;
        } else {
            fadeTimer = (int) (fadeTimer + elapsed);
        }
        // On finishing, fadeTimer is left at 0, which is the value updateLoadScreen then starts
        // from.
        if (fadeTimer > 3000) {
            fadeTimer = 0;
            finished = true;
        }
        if (finished) {
            Game.splashAnim = null;
            Game.sprites[56] = null;
            Game.setState(40);
        }
    }

    static void renderSplashSpin(Graphics graphics) {
        if (Game.splashAnim != null) {
            graphics.setColor(2652328);
            graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            Game.splashAnim.setPosition(Game.screenWidth >> 1, Game.screenHeight >> 1);
            Game.splashAnim.draw(graphics);
            Game.sprites[56].draw(graphics, 1, (Game.screenWidth - Game.sprites[56].widths[1]) / 2, 0, 0);
        }
    }

    /**
     * Loads sprite 56 again: the definition from the sprite archive, then its image from the image
     * archive, since loadImage needs the definition. Then it starts the animation. fadeTimer is
     * not reset here, so it carries on from the previous screen's value.
     */
    public static void startLoadScreen() {
        ResourceLoader.open("s", Display.spriteArchive);
        byte[] spriteData = ResourceLoader.read(56);
        Game.sprites[56] = new SpriteData();
        Game.sprites[56].load(spriteData, 0);
        ResourceLoader.close();
        ResourceLoader.open("i", Display.imageArchive);
        byte[] imageData = ResourceLoader.read(56);
        Game.sprites[56].loadImage(imageData);
        ResourceLoader.close();
        (Game.loadAnim = new Animator(Game.sprites[56])).setAnimation((short) 0);
        Game.loadAnim.setPosition(Game.screenWidth >> 1, Game.screenHeight >> 1);
        MenuController.resetItems();
    }

    /**
     * Advances the animation on every call. After the timer passes 3000 it frees sprite 56, opens
     * menu 2, and starts sound 32773 with -1 as the count argument.
     */
    public static void updateLoadScreen(long elapsed) {
        Game.loadAnim.update();
        boolean finished = false;
        if (fadeTimer == 0) {
            fadeTimer = 1;
        } else {
            fadeTimer = (int) (fadeTimer + elapsed);
        }
        if (fadeTimer > 3000) {
            fadeTimer = 0;
            finished = true;
        }
        if (finished) {
            Game.loadAnim = null;
            Game.sprites[56] = null;
            openMenu(2);
            Display.playSound(32773, -1);
        }
    }

    static void renderLoadScreen(Graphics graphics) {
        if (Game.loadAnim != null) {
            graphics.setColor(2652328);
            graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            Game.loadAnim.setPosition(Game.screenWidth >> 1, Game.screenHeight >> 1);
            Game.loadAnim.draw(graphics);
            Game.sprites[56].draw(graphics, 1, (Game.screenWidth - Game.sprites[56].widths[1]) / 2, 0, 0);
        }
        // Leaves font 2 and colour 0 selected for the next drawing.
        Display.setFont(2);
        Display.setFontColor(0);
    }

    /**
     * Cycles audioMode through 0, 1 and 2 with wrap in either direction, then applies it.
     */
    private static void stepAudioMode(boolean forward) {
        boolean done = false;
        // mode 3 is never selectable, so skip over it
        while (!done) {
            if (forward) {
                // Forward from 2 reaches 3, which loops once more to 0. Backward from 0 wraps to
                // 3, which loops to 2.
                if (++audioMode > 3) {
                    audioMode = 0;
                }
            } else if (--audioMode < 0) {
                audioMode = 3;
            }
            done = true;
            if (audioMode == 3) {
                done = false;
            }
        }
        applyAudioMode();
    }

    /**
     * Sets the label text (94..97) and the two output flags. The preview sound is not played in
     * states 10 and 90, while mutePreview is set, or in menu 1 of state 50.
     */
    private static void applyAudioMode() {
        if (audioMode == 1) {
            audioModeLabel = 95;
        } else if (audioMode == 2) {
            audioModeLabel = 96;
        } else if (audioMode == 3) {
            audioModeLabel = 97;
        } else {
            audioModeLabel = 94;
        }
        // The first output flag is on for modes 1 and 3, the second for modes 2 and 3. Mode 0
        // turns both off.
        Display.configureOutput(audioMode == 1 || audioMode == 3, audioMode == 2 || audioMode == 3);
        if (Game.state != 10 && Game.state != 90 && !mutePreview && (Game.state != 50 || menuId != 1)) {
            // Only modes 1 and 2 play a preview, so switching to mode 0 is silent.
            if (audioMode == 2) {
                Display.playSound(8209, 1);
            } else if (audioMode == 1) {
                Display.playSound(32773, -1);
            }
        }
    }

    /**
     * Flips the sound setting and starts the music only when sound ends up on.
     */
    private static void toggleSound() {
        Display.setSoundOn(!Display.isSoundOn());
        if (Display.isSoundOn()) {
            Display.startMusic();
        }
    }

    public static void saveGame(boolean fromMenu) {
        // Nothing is saved until loadGame has set saveEnabled, so no profile is written before one
        // has been read. Calls with fromMenu set are skipped while menu 1 of state 50 is open.
        if (Game.saveEnabled && (!fromMenu || Game.state != 50 || menuId != 1)) {
            DataOutputStream out = null;

            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                out = new DataOutputStream(buffer);

                // The save layout is 72 bytes in this exact order, and loadGame reads the same
                // sequence, so any field added, moved or resized here must change there too. Three
                // bytes (audio mode, sound, language), money, ten stat ints, the statBonus byte,
                // seven item bytes, unlockedLevel and selectedCar ints, three flag bytes, two
                // bytes of car levels, and one int of level stars.
                out.writeByte(audioMode);
                out.writeByte(Display.isSoundOn() ? 1 : 0);
                // languageIndex goes out as one signed byte, and loadGame reads it back with
                // readByte, so -1 survives the round trip. Values outside -128..127 would not.
                out.writeByte(languageIndex);
                out.writeInt(GameScene.money);
                out.writeInt(Game.statDistance);
                out.writeInt(Game.statCoins);
                out.writeInt(Game.statKills);
                out.writeInt(Game.statItems);
                out.writeInt(Game.statHitsFourth);
                out.writeInt(Game.statHitsFirst);
                out.writeInt(Game.statHitsSecond);
                out.writeInt(Game.statHitsThird);
                out.writeInt(Game.statDeaths);
                out.writeInt(Game.statCoinsSpent);
                out.writeByte(Game.statBonus);

                // Exactly seven item bytes. collectedItems must already exist, which loadGame or
                // resetGame makes sure of.
                for (int i = 0; i < 7; ++i) {
                    out.writeByte(collectedItems[i]);
                }

                out.writeInt(GameScene.unlockedLevel);
                out.writeInt(GameScene.selectedCar);
                // Each boolean is one byte, 1 or 0.
                if (GameScene.firstLevelDone) {
                    out.writeByte(1);
                } else {
                    out.writeByte(0);
                }

                if (GameScene.lastLevelDone) {
                    out.writeByte(1);
                } else {
                    out.writeByte(0);
                }

                if (GameScene.bonusUnlocked) {
                    out.writeByte(1);
                } else {
                    out.writeByte(0);
                }

                // car levels are packed two bits each
                int shift = 0;
                byte packed = 0;
                // Seven cars at two bits each need two bytes. The flush at shift 8 fires once,
                // after car 3, and the final write sends cars 4 to 6. Levels 1, 1, 0, 0 give a
                // first byte of 1 | 1 << 2 = 5. Each level must be 0..3 to fit its two bits.
                for (int i = 0; i < 7; ++i) {
                    if (8 == shift) {
                        shift = 0;
                        out.writeByte(packed);
                        packed = 0;
                    }
                    // The compound assignment narrows the int result to a byte, dropping any bits
                    // above 7.
                    packed |= GameScene.carLevels[i] << shift;
                    shift += 2;
                }
                out.writeByte(packed);

                // Ten levels at two bits each fit in one int. The write at i % 16 == 15 never
                // fires for ten levels, so the write after the loop is the only one. Three stars
                // on level 0 and two on level 1 give 3 | 2 << 2 = 11.
                int starBits = 0;
                for (int i = 0; i < 10; ++i) {
                    if (i % 16 == 0) {
                        starBits = 0;
                    }
                    starBits |= GameScene.levelStars[i] << 2 * (i % 16);
                    if (i % 16 == 15) {
                        out.writeInt(starBits);
                    }
                }
                out.writeInt(starBits);
                // The finished bytes go to Display.writeSave in one piece. Any exception above
                // skips this write without reporting it.
                Display.writeSave(buffer);
            } catch (Throwable e) {
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Reads the profile that saveGame writes, in the same order, or builds a fresh one when
     * nothing is stored.
     */
    private static void loadGame() {
        // Enabled first, so saveGame works from now on even if the stored data is missing or
        // cannot be read.
        Game.saveEnabled = true;
        DataInputStream in = null;
        ByteArrayInputStream source = Display.readSave();

        try {
            // A missing or empty save falls through to resetGame.
            if (source != null && source.available() != 0) {
                in = new DataInputStream(source);
                audioMode = in.readByte();
                // The audio mode takes effect as soon as it is read, before the rest of the
                // profile.
                applyAudioMode();
                // Sound is on only when the stored byte is exactly 1.
                Display.setSoundOn(in.readByte() == 1);
                languageIndex = in.readByte();
                GameScene.money = in.readInt();
                Game.statDistance = in.readInt();
                Game.statCoins = in.readInt();
                Game.statKills = in.readInt();
                Game.statItems = in.readInt();
                Game.statHitsFourth = in.readInt();
                Game.statHitsFirst = in.readInt();
                Game.statHitsSecond = in.readInt();
                Game.statHitsThird = in.readInt();
                Game.statDeaths = in.readInt();
                Game.statCoinsSpent = in.readInt();
                Game.statBonus = in.readByte();
                // A new collectedItems array is allocated before its seven bytes are read.
                collectedItems = new byte[7];

                for (int i = 0; i < 7; ++i) {
                    collectedItems[i] = in.readByte();
                }

                GameScene.unlockedLevel = in.readInt();
                GameScene.selectedCar = in.readInt();
                if (in.readByte() == 0) {
                    GameScene.firstLevelDone = false;
                } else {
                    GameScene.firstLevelDone = true;
                }

                if (in.readByte() == 0) {
                    GameScene.lastLevelDone = false;
                } else {
                    GameScene.lastLevelDone = true;
                }

                if (in.readByte() == 0) {
                    GameScene.bonusUnlocked = false;
                } else {
                    GameScene.bonusUnlocked = true;
                }

                // Starting shift at 8 makes the first pass read a byte. Each byte holds four
                // two-bit levels, and the mask with 3 also removes the sign bits that a negative
                // byte carries into the shift.
                int shift = 8;
                byte packed = 0;
                for (int i = 0; i < 7; ++i) {
                    if (8 == shift) {
                        shift = 0;
                        packed = in.readByte();
                    }
                    GameScene.carLevels[i] = (byte) ((packed >> shift) & 3);
                    shift += 2;
                }

                // points is not stored. It is rebuilt as the sum of the ten two-bit star counts,
                // so three stars on every level gives 30.
                points = 0;
                int starBits = in.readInt();
                for (int i = 0; i < 10; ++i) {
                    GameScene.levelStars[i] = (short) ((starBits >> (i << 1)) & 3);
                    points += GameScene.levelStars[i];
                }

                // Achievement flags are not in the save. They start at 0, and updateAchievements
                // sets them again from the restored counters.
                unlockedFlags = new byte[flagCount];
                for (int i = 0; i < flagCount; ++i) {
                    unlockedFlags[i] = 0;
                }
            } else {
                resetGame();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Sets up a fresh profile. Cars 0 and 1 are owned at level 1, levels 0 and 1 are selectable,
     * languageIndex is -1 (no language chosen), and sound is off.
     */
    private static void resetGame() {
        audioMode = 0;
        // In mode 0, applyAudioMode turns both outputs off and plays no preview.
        applyAudioMode();
        Display.setSoundOn(false);
        languageIndex = -1;
        GameScene.money = 0;
        points = 0;

        for (int i = 0; i < 7; ++i) {
            GameScene.carLevels[i] = 0;
        }

        GameScene.carLevels[0] = 1;
        GameScene.carLevels[1] = 1;

        for (int i = 0; i < 10; ++i) {
            GameScene.levelStars[i] = 0;
        }

        Game.statDistance = 0;
        Game.statCoins = 0;
        Game.statKills = 0;
        Game.statItems = 0;
        Game.statHitsFourth = 0;
        Game.statHitsFirst = 0;
        Game.statHitsSecond = 0;
        Game.statHitsThird = 0;
        Game.statDeaths = 0;
        Game.statCoinsSpent = 0;
        Game.statBonus = 0;
        GameScene.unlockedLevel = 1;
        GameScene.selectedLevel = 0;
        GameScene.currentLevel = 0;
        GameScene.selectedCar = 0;
        GameScene.firstLevelDone = false;
        GameScene.lastLevelDone = false;
        GameScene.bonusUnlocked = false;
        unlockedFlags = new byte[flagCount];

        for (int i = 0; i < flagCount; ++i) {
            unlockedFlags[i] = 0;
        }

        collectedItems = new byte[7];

        for (int i = 0; i < 7; ++i) {
            collectedItems[i] = 0;
        }
    }

    /**
     * focusIndex wraps over 0..2. levelCursor stays in 0..slotLimit-1 and awardCursor in
     * 0..flagCount-1.
     */
    static void handleSlotInput() {
        // This key opens state 108 with its text scrolled to the top. The back key below opens
        // state 111.
        if (Game.isKeyPressed(1L, 1L)) {
            Game.setState(108);
            scrollOffset = 0;
        }
        if (Game.isKeyPressed(8192L, 8192L)) {
            Game.setState(111);
        }

        // Moves focus between rank (0), levels (1) and awards (2), wrapping at both ends.
        if (Game.isKeyPressed(131076L, 131076L)) {
            if (focusIndex > 0) {
                focusIndex--;
            } else {
                focusIndex = 2;
            }
        }
        if (Game.isKeyPressed(262400L, 262400L)) {
            if (focusIndex < 2) {
                focusIndex++;
            } else {
                focusIndex = 0;
            }
        }
        // In the levels or awards band, moves the cursor one slot left, stopping at 0. If the
        // cursor leaves the three-slot window on the left, the window follows it.
        if (Game.isKeyPressed(32784L, 32784L)) {
            if (focusIndex == 1) {
                if (levelCursor > 0) {
                    levelCursor--;
                }
                if (levelScroll > levelCursor) {
                    levelScroll = levelCursor;
                }
            }
            if (focusIndex == 2) {
                if (awardCursor > 0) {
                    awardCursor--;
                }
                if (awardScroll > awardCursor) {
                    awardScroll = awardCursor;
                }
            }
        }
        // Moves right up to the last slot and slides the window so the cursor is its third slot.
        // With levelCursor 4 and levelScroll 1, the window moves to 4 - 3 + 1 = 2 and shows slots
        // 2 to 4.
        if (Game.isKeyPressed(65600L, 65600L)) {
            if (focusIndex == 1) {
                if (levelCursor < slotLimit - 1) {
                    levelCursor++;
                }
                if (levelCursor - 3 + 1 > levelScroll) {
                    levelScroll = levelCursor - 3 + 1;
                }
            }
            if (focusIndex == 2) {
                if (awardCursor < flagCount - 1) {
                    awardCursor++;
                }
                if (awardCursor - 3 + 1 > awardScroll) {
                    awardScroll = awardCursor - 3 + 1;
                }
            }
        }
    }

    /**
     * Draws the stats screen: three translucent bands (rank, levels, awards) and a text box,
     * stacked vertically with equal gaps between them.
     */
    static void renderStatsScreen(Graphics graphics) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        renderBackground(graphics);

        // The repeated expression is the gap: screen height minus the three band heights, the box
        // height and a 60-pixel reserve, divided by 5. Each band starts one gap after the previous
        // one ends. All three bands use the same ARGB colour, so drawTiledImage keeps its buffer.
        drawTiledImage(graphics, 0, (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5, Game.screenWidth, Game.sprites[61].height(0) + 6, 1279524792);
        drawTiledImage(graphics, 0, (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5, Game.screenWidth, 2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6, 1279524792);
        drawTiledImage(graphics, 0, (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5, Game.screenWidth, 2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6, 1279524792);

        Display.setFontColor(1);
        int titleY = (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6 - smallLineHeight) / 2;
        // Rank is points capped at 25 and divided by 5, giving 0..5; 13 points give rank 2. The
        // rank name is text 201 plus rank, and the rank icon is sprite 61 frame rank.
        Display.drawString(graphics, Display.getText(200) + " - " + Display.getText(201 + ((points <= 25) ? points : 25) / 5), 20, titleY, 0);
        int rankIcon = ((points <= 25) ? points : 25) / 5;
        Game.sprites[61].draw(graphics, rankIcon, Game.screenWidth - 20 - Game.sprites[61].width(rankIcon), (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6 - Game.sprites[61].height(rankIcon)) / 2, 0);

        // levelsPad centres one label line plus the icon row inside the levels band. The label
        // sits one line above the icons.
        int levelsPad = (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6 - (smallLineHeight + Game.sprites[61].height(6))) / 2;
        Display.drawString(graphics, Display.getText(207), Game.screenWidth >> 1, (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + levelsPad - smallLineHeight, 1);

        int levelsY = (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + smallLineHeight + levelsPad;
        int levelsX = (Game.screenWidth - 3 * Game.sprites[61].width(6) - 2 * Game.sprites[55].width(6) - 40) / 2;
        // The left arrow hides on the first slot, and the right arrow further down hides on the
        // last slot, slotLimit - 1.
        if (levelCursor != 0) {
            if ((MenuController.timer >= 0 && 6 == MenuController.pendingAction) || (MenuController.timer < 0 && 6 == MenuController.pendingButton)) {
                Game.sprites[55].draw(graphics, 65, 22, levelsY, 0);
            } else {
                Game.sprites[55].draw(graphics, 6, 22, levelsY, 0);
            }
        }

        int slotX = levelsX + (Game.sprites[55].width(6) + 10);
        // Three slots from levelScroll. Slot n shows level n + 1, so level 0 never appears and
        // slot 8 reads levelStars[9].
        for (int level = levelScroll; level < levelScroll + 3; level++) {
            // A level with stars shows sprite 61 frame level + 6 with one star icon per star. A
            // level without stars shows sprite 62 frame level + 1.
            if (GameScene.levelStars[level + 1] > 0) {
                Game.sprites[61].draw(graphics, level + 6, slotX, levelsY, 0);
                // The three stars share the slot's spare width in four equal gaps. A 60-pixel slot
                // with 12-pixel stars leaves gaps of (60 - 36) / 4 = 6.
                int starGap = (Game.sprites[61].width(level + 6) - 3 * Game.sprites[61].width(15)) / 4;
                int starY = levelsY + (Game.sprites[61].height(level + 6) - Game.sprites[61].height(15)) / 2;
                for (int star = 0; star < GameScene.levelStars[level + 1]; star++) {
                    Game.sprites[61].draw(graphics, 15, slotX + 1 + starGap + (starGap + Game.sprites[61].width(15)) * star, starY, 0);
                }
            } else {
                Game.sprites[62].draw(graphics, level + 1, slotX, levelsY, 0);
            }

            // The focus frame is drawn 2 pixels up and left of the slot, only while the levels
            // band has focus.
            if (level == levelCursor && focusIndex == 1) {
                Game.sprites[62].draw(graphics, 0, slotX - 2, levelsY - 2, 0);
            }
            // Slots are spaced by frame 6's width plus 10, whichever frame a slot draws.
            slotX += Game.sprites[61].width(6) + 10;
        }

        if (levelCursor != slotLimit - 1) {
            if ((MenuController.timer >= 0 && 7 == MenuController.pendingAction) || (MenuController.timer < 0 && 7 == MenuController.pendingButton)) {
                Game.sprites[55].draw(graphics, 66, Game.screenWidth - 22, levelsY, 0);
            } else {
                Game.sprites[55].draw(graphics, 7, Game.screenWidth - 22, levelsY, 0);
            }
        }

        int awardsPad = (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6 - (smallLineHeight + Game.sprites[61].height(18))) / 2;
        Display.drawString(graphics, Display.getText(208), Game.screenWidth >> 1, (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + awardsPad - smallLineHeight, 1);

        int awardsY = (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + smallLineHeight + awardsPad;
        // The award arrows are centred on the height of the award icons rather than placed at the
        // row top.
        int awardsArrowY = awardsY + (Game.sprites[61].height(16) - Game.sprites[55].height(6)) / 2;
        int awardsX = (Game.screenWidth - 3 * Game.sprites[61].width(18) - 2 * Game.sprites[55].width(6) - 112) / 2;
        if (awardCursor != 0) {
            if ((MenuController.timer >= 0 && 12 == MenuController.pendingAction) || (MenuController.timer < 0 && 12 == MenuController.pendingButton)) {
                Game.sprites[55].draw(graphics, 65, 22, awardsArrowY, 0);
            } else {
                Game.sprites[55].draw(graphics, 6, 22, awardsArrowY, 0);
            }
        }
        int awardX = awardsX + (Game.sprites[55].width(6) + 28);
        for (int award = awardScroll; award < awardScroll + 3; award++) {
            // Award icons: sprite 61 frame award + 16 once earned, otherwise sprite 62 frame award
            // + 10. While this band has focus, the selected award gets sprite 62 frame award + 24
            // on top.
            if (unlockedFlags[award] > 0) {
                Game.sprites[61].draw(graphics, award + 16, awardX, awardsY, 0);
            } else {
                Game.sprites[62].draw(graphics, award + 10, awardX, awardsY, 0);
            }

            if (award == awardCursor && focusIndex == 2) {
                Game.sprites[62].draw(graphics, award + 24, awardX, awardsY, 0);
            }
            awardX += Game.sprites[61].width(18) + 28;
        }

        if (awardCursor != flagCount - 1) {
            if ((MenuController.timer >= 0 && 13 == MenuController.pendingAction) || (MenuController.timer < 0 && 13 == MenuController.pendingButton)) {
                Game.sprites[55].draw(graphics, 66, Game.screenWidth - 22, awardsArrowY, 0);
            } else {
                Game.sprites[55].draw(graphics, 7, Game.screenWidth - 22, awardsArrowY, 0);
            }
        }

        int boxX = (Game.screenWidth - Game.sprites[55].width(50)) / 2;
        int boxY = (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5;
        Game.sprites[55].draw(graphics, 50, boxX, boxY, 0);

        Display.setFontColor(0);

        // The text box describes the focused band: award texts start at 215, level texts at 230.
        // The rank band shows text 211 at 25 or more points, or else how many stars the next rank
        // needs.
        if (focusIndex == 2) {
            Display.drawTextBox(graphics, 215 + awardCursor, boxX + 20, boxY + 6, Game.screenWidth - 2 * (boxX + 20), 4 * Display.lineHeight, 0, 0);
        } else if (focusIndex == 1) {
            Display.drawTextBox(graphics, 230 + levelCursor, boxX + 20, boxY + 6, Game.screenWidth - 2 * (boxX + 20), 4 * Display.lineHeight, 0, 0);
        } else {
            short[] glyphs;
            if (points >= 25) {
                glyphs = Display.toGlyphs(Display.getText(211));
            } else {
                // Stars still needed for the next rank: 13 points give 5 - 3 = 2, and an exact
                // multiple such as 10 gives a full 5.
                int missing = 5 - points % 5;
                glyphs = Display.toGlyphs(Display.getText(212) + " " + missing + "" + Display.getText(121));
            }
            Display.drawGlyphBox(graphics, glyphs, boxX + 20, boxY + 6, Game.screenWidth - 2 * (boxX + 20), 4 * Display.lineHeight, 0);
        }

        int lineTop = 0;
        int lineBottom = 0;
        // Two 2-pixel lines mark the top and bottom of the focused band. Any other focusIndex
        // leaves both at y 0.
        switch (focusIndex) {
            case 0:
                lineTop = (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 - 2;
                lineBottom = (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6);
                break;
            case 1:
                lineTop = (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 - 2;
                lineBottom = (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6);
                break;
            case 2:
                lineTop = (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 - 2;
                lineBottom = (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (Game.sprites[61].height(0) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) + (Game.screenHeight - (2 * smallLineHeight + 1 * (Game.sprites[61].height(6) + 10) + 6) - (Game.sprites[61].height(0) + 6) - (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6) - Game.sprites[55].height(50) - 60) / 5 + (2 * smallLineHeight + 1 * (Game.sprites[62].height(24) + 28) + 6);
                break;
            default:
                break;
        }
        graphics.setColor(3866549);
        graphics.fillRect(0, lineTop, Game.screenWidth, 2);
        graphics.fillRect(0, lineBottom, Game.screenWidth, 2);

        // Bottom-centre button carrying text 296. Frame 34 is its pressed overlay while action 23
        // is pending or touched.
        Game.sprites[58].draw(graphics, 8, Game.screenWidth / 2, Game.screenHeight, 0);
        if ((MenuController.timer >= 0 && 23 == MenuController.pendingAction) || (MenuController.timer < 0 && 23 == MenuController.pendingButton)) {
            Game.sprites[58].draw(graphics, 34, Game.screenWidth / 2, Game.screenHeight, 0);
        }

        Display.setFontColor(1);
        Display.drawString(graphics, Display.getText(296), Game.screenWidth >> 1, Game.screenHeight - 4 * smallLineHeight / 3, 1);

        renderMenuIcon(graphics, 2, 11);
    }

    /**
     * Sets each achievement flag whose condition holds. It only sets flags and never clears them,
     * so a flag stays on even if its counter later falls.
     */
    static void updateAchievements() {
        if (Game.statDistance >= 200) {
            unlockedFlags[0] = 1;
        }
        // Achievement 1 counts coins and kills together.
        if (Game.statCoins + Game.statKills >= 200) {
            unlockedFlags[1] = 1;
        }
        if (Game.statItems >= 200) {
            unlockedFlags[2] = 1;
        }
        if (Game.statHitsFirst >= 100) {
            unlockedFlags[3] = 1;
        }
        if (Game.statHitsSecond >= 100) {
            unlockedFlags[4] = 1;
        }
        if (Game.statHitsThird >= 100) {
            unlockedFlags[5] = 1;
        }
        if (Game.statHitsFourth >= 100) {
            unlockedFlags[6] = 1;
        }
        if (Game.statBonus >= 5) {
            unlockedFlags[7] = 1;
        }
        // Achievement 8 needs lastLevelDone and a nonzero counter for each of the seven items.
        boolean allCollected = true;
        if (GameScene.lastLevelDone) {
            for (int i = 0; i < 7; ++i) {
                if (collectedItems[i] == 0) {
                    allCollected = false;
                    break;
                }
            }
        } else {
            allCollected = false;
        }

        if (allCollected) {
            unlockedFlags[8] = 1;
        }
        if (GameScene.unlockedLevel >= 4) {
            unlockedFlags[9] = 1;
        }
        if (GameScene.unlockedLevel >= 7) {
            unlockedFlags[10] = 1;
        }
        // Achievements 11 and 13 use the same condition, so here they always unlock together.
        if (GameScene.unlockedLevel >= 9 && GameScene.lastLevelDone) {
            unlockedFlags[11] = 1;
        }
        if (Game.statCoinsSpent >= 250000) {
            unlockedFlags[12] = 1;
        }
        if (GameScene.unlockedLevel >= 9 && GameScene.lastLevelDone) {
            unlockedFlags[13] = 1;
        }
    }

    /**
     * Fills newUnlocks with achievements whose condition now holds but which unlockedFlags lacks,
     * without changing unlockedFlags. If updateAchievements ran first in the same frame, each
     * newly met flag would already be set and none would show as new.
     */
    static void refreshAchievementFlags() {
        // Allocated on first use and zeroed on every call.
        if (newUnlocks == null) {
            newUnlocks = new byte[flagCount];
        }
        for (int i = 0; i < flagCount; ++i) {
            newUnlocks[i] = 0;
        }
        if (Game.statDistance >= 200 && unlockedFlags[0] == 0) {
            newUnlocks[0] = 1;
        }
        if (Game.statCoins + Game.statKills >= 200 && unlockedFlags[1] == 0) {
            newUnlocks[1] = 1;
        }
        if (Game.statItems >= 200 && unlockedFlags[2] == 0) {
            newUnlocks[2] = 1;
        }
        if (Game.statHitsFirst >= 100 && unlockedFlags[3] == 0) {
            newUnlocks[3] = 1;
        }
        if (Game.statHitsSecond >= 100 && unlockedFlags[4] == 0) {
            newUnlocks[4] = 1;
        }
        if (Game.statHitsThird >= 100 && unlockedFlags[5] == 0) {
            newUnlocks[5] = 1;
        }
        if (Game.statHitsFourth >= 100 && unlockedFlags[6] == 0) {
            newUnlocks[6] = 1;
        }
        if (Game.statBonus >= 5 && unlockedFlags[7] == 0) {
            newUnlocks[7] = 1;
        }

        boolean allCollected = true;
        if (GameScene.lastLevelDone && unlockedFlags[8] == 0) {
            for (int i = 0; i < 7; ++i) {
                if (collectedItems[i] == 0) {
                    allCollected = false;
                    break;
                }
            }
        } else {
            allCollected = false;
        }

        if (allCollected) {
            newUnlocks[8] = 1;
        }
        if (GameScene.unlockedLevel >= 4 && unlockedFlags[9] == 0) {
            newUnlocks[9] = 1;
        }
        if (GameScene.unlockedLevel >= 7 && unlockedFlags[10] == 0) {
            newUnlocks[10] = 1;
        }
        // Index 13 is not checked here, so newUnlocks[13] stays 0.
        if (GameScene.unlockedLevel >= 9 && GameScene.lastLevelDone && unlockedFlags[11] == 0) {
            newUnlocks[11] = 1;
        }
        if (Game.statCoinsSpent >= 250000 && unlockedFlags[12] == 0) {
            newUnlocks[12] = 1;
        }
    }

    /**
     * Input for the statistics page. Back goes to state 52, and the scroll keys move scrollOffset
     * over the 12 rows one at a time.
     */
    static void handleScrollInput() {
        if (Game.isKeyPressed(8192L, 8192L)) {
            Game.setState(52);
        }
        // Font 1 is selected before lineHeight is read, so the row count matches the font the page
        // is drawn in.
        Display.setFont(1);
        if (Game.isKeyPressed(131076L, 131076L) && scrollOffset > 0) {
            scrollOffset--;
        }
        if (Game.isKeyPressed(262400L, 262400L)) {
            // rows is how many lines fit in the panel, and the largest offset is 12 - rows, so
            // with 8 rows the page stops at offset 4. When all 12 fit, the limit is 0 or less and
            // down does nothing.
            int rows = (Game.screenHeight - 30 - Game.sprites[55].heights[36] - Game.sprites[58].heights[2]) / Display.lineHeight;
            if (scrollOffset < 12 - rows) {
                scrollOffset++;
            }
        }
    }

    /**
     * Draws the statistics page: a title bar, a panel, and up to twelve label and value rows. Rows
     * 4 and 9 are left blank as spacers.
     */
    static void renderStatisticsPage(Graphics graphics) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        renderBackground(graphics);
        Game.sprites[55].draw(graphics, 36, (Game.screenWidth - Game.sprites[55].widths[36]) / 2, 10, 0);
        Display.setFont(1);
        Display.setFontColor(1);
        Display.drawString(graphics, Display.getText(296), Game.screenWidth >> 1, 10 + (Game.sprites[55].heights[36] - Display.lineHeight) / 2, 1);

        int left = (Game.screenWidth - Game.sprites[55].widths[36]) / 2 + 20 - 20;
        int top = 20 + Game.sprites[55].heights[36];
        int width = Game.screenWidth - 2 * ((Game.screenWidth - Game.sprites[55].widths[36]) / 2 + 20) + 40;
        int height = Game.screenHeight - 30 - Game.sprites[55].heights[36] - Game.sprites[58].heights[2];
        drawPanel(graphics, left, top, width, height);

        Display.setFont(1);
        Display.setFontColor(1);
        int labelX = left + 2;
        // Values start at a fixed column, the width of seven zero digits in from the panel's right
        // edge, so numbers of up to seven digits fit.
        int valueX = left + width - 4 - Display.glyphWidth(Display.toGlyphs("0000000"));
        // When all 12 rows fit, topPad centres them. Otherwise the page starts at the panel top,
        // shows as many rows as fit, and moves the values left by an arrow's width to make room
        // for the scroll arrows.
        int topPad = (height - 12 * Display.lineHeight) / 2;
        int rows = 12;
        if (12 * Display.lineHeight > height) {
            topPad = 0;
            rows = (Game.screenHeight - 30 - Game.sprites[55].heights[36] - Game.sprites[58].heights[2]) / Display.lineHeight;
            valueX -= Game.sprites[55].widths[0];
        }

        // Row r is drawn when scrollOffset <= r < scrollOffset + rows, (r - scrollOffset) line
        // heights below the panel top. With offset 2 and 8 rows, rows 2 to 9 show.
        if (scrollOffset <= 0 && scrollOffset + rows > 0) {
            Display.drawString(graphics, Display.getText(292), labelX, (0 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
            Display.drawString(graphics, "" + Game.statDistance, valueX, (0 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
        }
        if (scrollOffset <= 1 && scrollOffset + rows > 1) {
            Display.drawString(graphics, Display.getText(283), labelX, (1 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
            Display.drawString(graphics, "" + Game.statCoins, valueX, (1 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
        }
        if (scrollOffset <= 2 && scrollOffset + rows > 2) {
            Display.drawString(graphics, Display.getText(284), labelX, (2 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
            Display.drawString(graphics, "" + Game.statKills, valueX, (2 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
        }
        if (scrollOffset <= 3 && scrollOffset + rows > 3) {
            Display.drawString(graphics, Display.getText(285), labelX, (3 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
            Display.drawString(graphics, "" + Game.statItems, valueX, (3 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
        }
        if (scrollOffset <= 5 && scrollOffset + rows > 5) {
            Display.drawString(graphics, Display.getText(286), labelX, (5 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
            Display.drawString(graphics, "" + Game.statHitsFirst, valueX, (5 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
        }
        if (scrollOffset <= 6 && scrollOffset + rows > 6) {
            Display.drawString(graphics, Display.getText(288), labelX, (6 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
            Display.drawString(graphics, "" + Game.statHitsSecond, valueX, (6 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
        }
        if (scrollOffset <= 7 && scrollOffset + rows > 7) {
            Display.drawString(graphics, Display.getText(287), labelX, (7 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
            Display.drawString(graphics, "" + Game.statHitsThird, valueX, (7 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
        }
        if (scrollOffset <= 8 && scrollOffset + rows > 8) {
            Display.drawString(graphics, Display.getText(289), labelX, (8 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
            Display.drawString(graphics, "" + Game.statHitsFourth, valueX, (8 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
        }
        if (scrollOffset <= 10 && scrollOffset + rows > 10) {
            Display.drawString(graphics, Display.getText(294), labelX, (10 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
            Display.drawString(graphics, "" + Game.statDeaths, valueX, (10 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
        }
        if (scrollOffset <= 11 && scrollOffset + rows > 11) {
            Display.drawString(graphics, Display.getText(293), labelX, (11 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
            Display.drawString(graphics, "" + Game.statCoinsSpent, valueX, (11 - scrollOffset) * Display.lineHeight + (20 + Game.sprites[55].heights[36]) + topPad, 0);
        }

        renderMenuIcon(graphics, 2, 11);

        // Scroll arrows appear only when the twelve rows do not all fit.
        if (12 * Display.lineHeight > height) {
            if (scrollOffset > 0) {
                if ((MenuController.timer >= 0 && 3 == MenuController.pendingAction) || (MenuController.timer < 0 && 3 == MenuController.pendingButton)) {
                    Game.sprites[55].draw(graphics, 61, left + width - 11, top + 3 * Game.sprites[55].heights[0], 0);
                } else {
                    Game.sprites[55].draw(graphics, 0, left + width - 11, top + 3 * Game.sprites[55].heights[0], 0);
                }
            }
            if (scrollOffset + rows < 12) {
                if ((MenuController.timer >= 0 && 4 == MenuController.pendingAction) || (MenuController.timer < 0 && 4 == MenuController.pendingButton)) {
                    Game.sprites[55].draw(graphics, 62, left + width - 11, top + height - 3 * Game.sprites[55].heights[0], 0);
                } else {
                    Game.sprites[55].draw(graphics, 1, left + width - 11, top + height - 3 * Game.sprites[55].heights[0], 0);
                }
            }
        }
    }

    /**
     * languageIndex holds the chosen language. -1 means none yet, so the language menu opens first.
     */
    static void resumeOrStart() {
        if (languageIndex == -1) {
            openMenu(0);
        } else {
            changeMenu(1, 2, true);
        }
        // Whichever menu opens, the profile is saved and the screen refreshed.
        saveGame(false);
        Game.refresh();
    }

    /**
     * Resets menu state: no menu and no highlight, empty history, and room for 105 wrapped text
     * lines. entryHeight reads sprite 58, so this must run after that sprite is loaded;
     * runLoadStep loads it at step 7 and calls this at step 9.
     */
    private static void initMenuData() {
        menuId = -1;
        cursorIndex = -1;

        menuEntries = new int[105][2];
        singleItem = new int[1];
        cursorHistory = new int[4];
        menuHistory = new int[4];
        for (int i = 0; i < 4; i++) {
            cursorHistory[i] = -1;
            menuHistory[i] = -1;
        }
        entryHeight = 0;
        entryHeight = getEntryHeight();
    }

    /**
     * Per-frame menu input. Up and down move the highlight and the page in item-list menus. Left
     * and right change option values in menus 1, 3 and 9. The soft keys and fire run action
     * numbers from MenuController.menuActions.
     */
    static void handleMenuKeys() {
        // Menu 11 adjusts its own grid scroll every frame.
        if (menuId == 11) {
            MenuController.adjustScroll();
        }

        if (Game.isKeyPressed(131076L, 131076L)) {
            if (menuType(menuId) == 0) {
                // At the top visible item, up scrolls the page by one visible item, moving
                // focusCursor and cursorIndex together past hidden items. Going above
                // firstSelectable wraps to the last page with the highlight on the last item.
                if (cursorIndex == focusCursor) {
                    do {
                        focusCursor--;
                        cursorIndex--;
                    } while ((currentMenu[focusCursor] & 0x1000) != 0 && focusCursor > firstSelectable);

                    while ((currentMenu[cursorIndex] & 0x1000) != 0 && cursorIndex > firstSelectable) {
                        cursorIndex--;
                    }
                    if (focusCursor < firstSelectable) {
                        focusCursor = lastVisibleIndex;
                        cursorIndex = lastSelectable;
                    }
                } else if (cursorIndex == -1) {
                    cursorIndex = focusCursor;
                } else {
                    // Otherwise the highlight moves up to the previous visible item on the same
                    // page.
                    do {
                        cursorIndex--;
                    } while ((currentMenu[cursorIndex] & 0x1000) != 0);
                }
                updateMenuLabel();
            }
        } else if (Game.isKeyPressed(262400L, 262400L)) {
            if (menuType(menuId) == 0) {
                // Finds the last item on the current page: the visibleItems-th visible item from
                // focusCursor, or the last visible one if fewer remain.
                int lastShown = focusCursor;
                int shown = 0;
                for (int i = focusCursor; i <= currentMenu[0] - 2; i++) {
                    if ((currentMenu[i] & 0x1000) == 0) {
                        lastShown = i;
                        shown++;
                        if (shown == visibleItems) {
                            break;
                        }
                    }
                }
                // At the bottom of the page, down scrolls by one visible item. Going past the top
                // of the last page wraps to the first item and the first page.
                if (cursorIndex == lastShown) {
                    do {
                        focusCursor++;
                        cursorIndex++;
                    } while ((currentMenu[focusCursor] & 0x1000) != 0 && focusCursor < lastSelectable);

                    while ((currentMenu[cursorIndex] & 0x1000) != 0 && cursorIndex < lastSelectable) {
                        cursorIndex++;
                    }
                    if (focusCursor > lastVisibleIndex) {
                        focusCursor = firstSelectable;
                        cursorIndex = firstSelectable;
                    }
                } else if (cursorIndex == -1) {
                    cursorIndex = focusCursor;
                } else {
                    do {
                        cursorIndex++;
                    } while ((currentMenu[cursorIndex] & 0x1000) != 0);
                }
                updateMenuLabel();
            }
        } else if (Game.isKeyPressed(32784L, 32784L)) {
            // In menus 1, 3 and 9, stepping left or right changes the highlighted option item:
            // action 5 steps the audio mode and action 6 toggles sound.
            switch (cursorIndex == -1 ? -1 : menuId) {
                case 1:
                case 3:
                case 9:
                    if (MenuController.menuActions[menuId][cursorIndex] == 5) {
                        stepAudioMode(false);
                    }
                    if (MenuController.menuActions[menuId][cursorIndex] == 6) {
                        toggleSound();
                    }
                    break;
                default:
                    break;
            }
        } else if (Game.isKeyPressed(65600L, 65600L)) {
            switch (cursorIndex == -1 ? -1 : menuId) {
                case 1:
                case 3:
                case 9:
                    if (MenuController.menuActions[menuId][cursorIndex] == 5) {
                        stepAudioMode(true);
                    }
                    if (MenuController.menuActions[menuId][cursorIndex] == 6) {
                        toggleSound();
                    }
                    break;
                default:
                    break;
            }
        } else if (Game.isKeyPressed(4096L, 4096L)) {
            // This key acts outside state 50, or in menu 1, on its own. Anywhere else it needs
            // mask 16416 down as well.
            if (50 != Game.state || menuId == 1 || Game.isKeyPressed(16416L, 16416L)) {
                // Menu 1 forces the highlight to item 2 and runs the left soft key action at once.
                if (menuId == 1) {
                    cursorIndex = 2;
                    runMenuAction(MenuController.menuActions[menuId][MenuController.menus[menuId][0] - 1]);
                }
                // The left soft key action sits at menuActions[menuId][currentMenu[0] - 1]. It
                // runs only when an item is highlighted and that item lacks the 0x800 flag.
                if (cursorIndex != -1 && (MenuController.menus[menuId][cursorIndex] & 0x800) == 0) {
                    runMenuAction(MenuController.menuActions[menuId][MenuController.menus[menuId][0] - 1]);
                }
            }
        } else if (Game.isKeyPressed(8192L, 8192L)) {
            // The right soft key action is at index currentMenu[0] and runs with or without a
            // highlight.
            runMenuAction(MenuController.menuActions[menuId][MenuController.menus[menuId][0]]);
        } else if (Game.isKeyPressed(20512L, 20512L) && cursorIndex != -1 && (MenuController.menus[menuId][cursorIndex] & 0x800) == 0) {
            runMenuAction(MenuController.menuActions[menuId][MenuController.menus[menuId][0] - 1]);
        }

        // The same up and down keys also scroll text menus, keeping scrollOffset between 0 and
        // totalItems - pageRows.
        if (Game.isKeyPressed(131076L, 131076L)) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }
        } else if (Game.isKeyPressed(262400L, 262400L) && scrollOffset < totalItems - pageRows) {
            scrollOffset++;
        }
    }

    /**
     * Runs one menu action number. Some actions become another and go round the loop again: action
     * 1 outside menu 1 becomes the highlighted item's own action, and both action 4 outside menu
     * 18 and the reset in menu 15 become action 2, back.
     */
    private static void runMenuAction(int action) {
        while (true) {
            switch (action) {
                case 0:
                    return;
                case 1:
                    // In menu 1, action 1 saves and goes to state 20.
                    switch (menuId) {
                        case 1:
                            saveGame(false);
                            Game.setState(20);
                            return;
                        default:
                            // The highlighted item's own action is read by cursorIndex and run on
                            // the next pass of the loop.
                            action = MenuController.menuActions[menuId][cursorIndex];
                            continue;
                    }
                case 2:
                    // Back pops the previous menu and its page top. From an empty history
                    // popMenuId returns 2 for both, so back then leads to menu 2 with cursor 2.
                    changeMenu(popMenuId(menuHistory), popMenuId(cursorHistory), false);
                    return;
                case 3:
                    // Action 3 confirms per menu: menu 7 saves and goes to state 120, menu 8 goes
                    // to state 100, menu 10 starts the pending race mode in state 85, and menu 18
                    // resets the race and goes to state 85.
                    switch (menuId) {
                        case 7:
                            saveGame(false);
                            Game.setState(120);
                            return;
                        case 8:
                            Game.setState(100);
                            return;
                        case 10:
                            // The ghost is switched off before a new race starts from menu 10.
                            Player.ghostActive = false;
                            if (9 == GameScene.currentLevel) {
                                // Level 9 uses the fixed car with halved power values, as in
                                // updateGarage.
                                Player.statPower = (((GameScene.carStats[6][2][0] << 10) * 24) / 16) / 2;
                                Player.statTorque = (((GameScene.carStats[6][2][1] << 10) * 24) / 16) / 2;
                                Player.statBoost = (((GameScene.carStats[6][2][2] << 10) * 24) / 16) / 2;
                            }
                            GameScene.raceMode = GameScene.pendingMode;
                            Game.setState(85);
                            return;
                        case 15:
                            // Wipes progress like resetGame but keeps the audio mode, sound and
                            // languageIndex. It saves before going back.
                            GameScene.money = 0;
                            points = 0;
                            for (int i = 0; i < 7; i++) {
                                GameScene.carLevels[i] = 0;
                            }
                            GameScene.carLevels[0] = 1;
                            GameScene.carLevels[1] = 1;
                            for (int i = 0; i < 10; i++) {
                                GameScene.levelStars[i] = 0;
                            }
                            Game.statDistance = 0;
                            Game.statCoins = 0;
                            Game.statKills = 0;
                            Game.statItems = 0;
                            Game.statHitsFourth = 0;
                            Game.statHitsFirst = 0;
                            Game.statHitsSecond = 0;
                            Game.statHitsThird = 0;
                            Game.statDeaths = 0;
                            Game.statCoinsSpent = 0;
                            Game.statBonus = 0;
                            GameScene.unlockedLevel = 1;
                            GameScene.selectedLevel = 0;
                            GameScene.currentLevel = 0;
                            GameScene.selectedCar = 0;
                            unlockedFlags = new byte[flagCount];
                            for (int i = 0; i < flagCount; i++) {
                                unlockedFlags[i] = 0;
                            }
                            collectedItems = new byte[7];
                            for (int i = 0; i < 7; i++) {
                                collectedItems[i] = 0;
                            }
                            GameScene.firstLevelDone = false;
                            GameScene.lastLevelDone = false;
                            GameScene.bonusUnlocked = false;
                            saveGame(false);
                            // After the wipe and the save, the loop runs action 2 to leave the
                            // confirm menu.
                            action = 2;
                            continue;
                        case 18:
                            GameScene.resetRace();
                            Game.setState(85);
                            return;
                        default:
                            return;
                    }
                case 4:
                    // Menu 18 resets the race and goes to state 100. Any other menu treats action
                    // 4 as back.
                    switch (menuId) {
                        case 18:
                            GameScene.resetRace();
                            Game.setState(100);
                            return;
                        default:
                            action = 2;
                            continue;
                    }
                case 5:
                    stepAudioMode(true);
                    return;
                case 6:
                    toggleSound();
                    return;
                case 7:
                    openMenu(3);
                    return;
                case 8:
                    openMenu(4);
                    return;
                case 9:
                    openMenu(5);
                    return;
                case 10:
                    changeMenu(7, 3, true);
                    return;
                case 11:
                    Display.shutdown();
                    Display.quit();
                    return;
                case 12:
                    // Opens the language menu with the highlight on the current language, item
                    // languageIndex + 2. With no language (-1) the cursor is 1, which changeMenu
                    // raises to firstSelectable.
                    changeMenu(0, languageIndex + 2, true);
                    return;
                case 13: {
                    // Language items start at index 2, so cursor 4 picks language 2.
                    int language = cursorIndex - 2;
                    languageIndex = language;
                    Display.freeTexts();
                    Display.setLanguage(Display.languageId(language));
                    Display.loadTexts();
                    // With a menu behind it, the language menu goes back. On first launch, with
                    // empty history, it opens menu 1 instead.
                    if (menuHistory[0] != -1) {
                        runMenuAction(2);
                    } else {
                        changeMenu(1, 2, true);
                    }
                    saveGame(false);
                    Game.refresh();
                    return;
                }
                case 14:
                    changeMenu(8, 3, true);
                    return;
                case 15:
                    Display.stopSound(32773);
                    Game.setState(55);
                    return;
                case 16:
                    // Resume: stops the scene and recentres the camera on the player (10-bit fixed
                    // point to pixels). It then goes to state 90 and reapplies the audio outputs
                    // with a third argument of false.
                    GameScene.running = false;
                    GameScene.cameraX = GameScene.playerX >> 10;
                    GameScene.cameraY = GameScene.playerY >> 10;
                    GameScene.updateCamera();
                    Game.setState(90);
                    Display.configureOutput(audioMode == 1 || audioMode == 3, audioMode == 2 || audioMode == 3, false);
                    GameScene.resume();
                    // Any pending player event is dropped on resume, and keys are cleared so the
                    // resume press does not reach the race.
                    if (Player.pendingEvent != 0) {
                        Player.pendingEvent = 0;
                    }
                    Game.clearKeys();
                    return;
                case 17:
                    changeMenu(10, 3, true);
                    return;
                case 18:
                    openMenu(11);
                    return;
                case 19:
                    openMenu(12);
                    return;
                case 20:
                    openMenu(19);
                    return;
                case 21:
                    Game.setState(51);
                    return;
                case 22:
                    return;
                case 23:
                    // Opens confirm menu 15. The break leaves the switch, and the method returns
                    // as the other cases do.
                    changeMenu(15, 3, true);
                    break;
                case 25:
                    openMenu(16);
                    return;
                case 26:
                    openMenu(17);
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Loads the texts of the given language index and keeps it in languageIndex, which saveGame
     * stores.
     */
    public static void selectLanguage(int language) {
        languageIndex = language;
        Display.freeTexts();
        Display.setLanguage(Display.languageId(language));
        Display.loadTexts();
    }

    /**
     * Measures the highlighted label into labelWidth. Items 36 and 37 add the width of their value
     * (the audio mode name, or sound on or off) plus ": ". In menu 0 the width is only that of the
     * language's glyphs.
     */
    private static void updateMenuLabel() {
        int textId;
        if ((textId = currentMenu[cursorIndex] & 0x7ff) == 36) {
            labelWidth = Display.textWidth(audioModeLabel) + Display.glyphWidth(Display.toGlyphs(": "));
        } else if (textId == 37) {
            labelWidth = Display.textWidth(Display.isSoundOn() ? 93 : 94) + Display.glyphWidth(Display.toGlyphs(": "));
        } else {
            labelWidth = 0;
        }
        if (menuId == 0) {
            labelWidth = Display.glyphWidth(Display.languageGlyphs[Display.languageId(cursorIndex - 2)]);
        } else {
            labelWidth += Display.textWidth(textId);
        }
    }

    /**
     * Item-list menus open with cursor 1, which changeMenu raises to the first selectable item.
     * Other types open with cursor 0.
     */
    static void openMenu(int menu) {
        if (menuType(menu) == 0) {
            changeMenu(menu, 1, true);
        } else {
            changeMenu(menu, 0, true);
        }
    }

    /**
     * Opens menu 2 with cursor 2 and records history, whatever arguments are given.
     */
    static void openSubmenu(int menu, int cursor) {
        changeMenu(2, 2, true);
    }

    /**
     * Switches to newMenu. It adjusts that menu's data, pushes the old menu and page top when
     * remember is set, counts selectable items, sizes the page, picks the page top, lays out text,
     * enters state 50, and clears the highlight.
     */
    private static void changeMenu(int newMenu, int cursor, boolean remember) {
        mutePreview = false;
        switch (menuType(newMenu)) {
            case 0:
                switch (newMenu) {
                    case 0:
                        // the language menu is built from the available languages on first use
                        if (MenuController.menus[0][0] - 3 <= 0) {
                            int count = Display.languageCount;
                            MenuController.menus[0][0] = count + 1 + 2;
                            MenuController.menuActions[0][0] = (byte) (count + 1 + 2);
                            MenuController.menus[0][1] = 103;
                            MenuController.menuActions[0][1] = 0;
                            MenuController.menus[0][MenuController.menus[0][0] - 1] = 9;
                            MenuController.menuActions[0][MenuController.menus[0][0] - 1] = 13;
                            for (int i = 0; i < count; i++) {
                                MenuController.menus[0][i + 2] = 103;
                                MenuController.menuActions[0][i + 2] = 13;
                            }
                        }
                        // The right soft key depends on history. With none (first launch) it shows
                        // icon 9 with action 0, which does nothing; otherwise it shows icon 11
                        // with action 2, back.
                        MenuController.menuActions[0][MenuController.menus[0][0]] = (byte) (menuHistory[0] == -1 ? 0 : 2);
                        MenuController.menus[0][MenuController.menus[0][0]] = menuHistory[0] == -1 ? 9 : 11;
                        break;
                    case 2: {
                        int extraIndex = -1;
                        // Finds the item whose text id (low 11 bits) is 306. It is shown only when
                        // Display.isItemEnabled(), by clearing or setting the 0x1000 hidden flag.
                        for (int i = 2; i < MenuController.menus[2][0] - 2; i++) {
                            if ((MenuController.menus[2][i] & 0x7ff) == 306) {
                                extraIndex = i;
                                break;
                            }
                        }
                        if (Display.isItemEnabled() && extraIndex >= 0) {
                            MenuController.menus[2][extraIndex] &= ~0x1000;
                            break;
                        }
                        MenuController.menus[2][extraIndex] |= 0x1000;
                        break;
                    }
                    case 9:
                        // mutePreview keeps applyAudioMode from playing its sounds while menu
                        // 9 is open.
                        mutePreview = true;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                Display.setFont(2);
                pageRows = (Game.screenHeight - 30 - Game.sprites[55].heights[36] - Game.sprites[58].heights[2] - 12) / Display.lineHeight;
                setMenuFocus(currentMenu[1], Game.screenWidth - 2 * ((Game.screenWidth - Game.sprites[55].widths[36]) / 2 + 20));
                break;
            default:
                break;
        }
        // History is pushed before menuId and focusCursor change, so it records the menu being
        // left and its page top. Back later passes that page top in as the cursor.
        if (remember) {
            pushMenuId(menuId, menuHistory);
        }
        menuId = newMenu;
        if (remember) {
            pushMenuId(focusCursor, cursorHistory);
        }
        cursorIndex = cursor;
        currentMenu = MenuController.menus[menuId];
        itemCount = 0;
        firstSelectable = -1;
        lastSelectable = -1;
        // Counts the visible items between the title and the soft keys, and notes the first and
        // last of them.
        for (int i = 2; i <= currentMenu[0] - 2; i++) {
            if ((currentMenu[i] & 0x1000) == 0) {
                if (firstSelectable == -1) {
                    firstSelectable = i;
                }
                lastSelectable = i;
                itemCount++;
            }
        }
        // The page size first assumes no arrows. If the items overflow, it is recomputed with room
        // for arrows, and it is never less than 1.
        visibleItems = computePageRows(false);
        if (cursorIndex < firstSelectable) {
            cursorIndex = firstSelectable;
        }
        scrollable = false;
        if (itemCount > visibleItems) {
            scrollable = true;
            visibleItems = computePageRows(true);
        }
        if (visibleItems == 0) {
            visibleItems = 1;
        }
        visibleRows = itemCount > visibleItems ? visibleItems : itemCount;
        int counted = 0;
        lastVisibleIndex = -1;
        // lastVisibleIndex is the top item of the last page, found by walking back from
        // lastSelectable over visibleRows visible items. With visible items 2..9 and 5 rows it is
        // 5.
        for (int i = lastSelectable; i >= 2; i--) {
            if ((currentMenu[i] & 0x1000) == 0) {
                lastVisibleIndex = i;
                counted++;
                if (counted == visibleRows) {
                    break;
                }
            }
        }
        // Forces renderMenuList to redraw its whole line buffer for the new menu.
        lastDrawnOffset = -1;
        switch (menuType(menuId)) {
            case 0:
                textAlignment = 1;
                updateMenuLabel();
                if (remember) {
                    focusCursor = 2;
                    if (itemCount > visibleItems) {
                        // choose the first shown item so that the cursor sits near the middle of the page
                        int half = visibleItems >> 1;
                        int size = visibleItems;
                        int[] recent = new int[size];
                        int before = 0;
                        int after = 0;
                        for (int i = firstSelectable; i <= currentMenu[0] - 2; i++) {
                            if ((currentMenu[i] & 0x1000) == 0) {
                                if (i <= cursorIndex) {
                                    before++;
                                    for (int j = size - 1; j > 0; j--) {
                                        recent[j] = recent[j - 1];
                                    }
                                    recent[0] = i;
                                } else {
                                    after++;
                                }
                            }
                        }
                        // recent holds the visible items up to the cursor, nearest first. With 5
                        // rows (half 2), items 2..11 and the cursor on 6: before is 5 and after is
                        // 5, so the top is recent[2] = 4 and the page shows 4..8. With the cursor
                        // on 10, after is 1, so the top is recent[5 - 1 - 1] = 7 and the page
                        // shows 7..11.
                        if (after >= visibleItems - half - 1) {
                            if (before > half) {
                                focusCursor = recent[half];
                                break;
                            }
                            focusCursor = recent[before - 1];
                            break;
                        }
                        focusCursor = recent[visibleItems - after - 1];
                        break;
                    }
                    focusCursor = firstSelectable;
                    break;
                }
                // Without remember (going back), the cursor passed in becomes the page top.
                focusCursor = cursorIndex;
                break;
            case 1:
                textAlignment = 4;
                // Text and grid menus lay out at the list width, then again narrower by an arrow's
                // width if the text overflows the page. Menu 19 lays out the eleven iconIds texts
                // instead of one text.
                if (menuId == 19) {
                    layoutMenuItems(iconCount, iconIds, Game.screenWidth - 2 * ((Game.screenWidth - Game.sprites[55].widths[36]) / 2 + 20));
                } else {
                    setMenuFocus(currentMenu[2], Game.screenWidth - 2 * ((Game.screenWidth - Game.sprites[55].widths[36]) / 2 + 20));
                }
                if (clampedCount < totalItems) {
                    if (menuId == 19) {
                        layoutMenuItems(iconCount, iconIds, Game.screenWidth - 2 * ((Game.screenWidth - Game.sprites[55].widths[36]) / 2 + 20) - Game.sprites[55].widths[0]);
                        break;
                    }
                    setMenuFocus(currentMenu[2], Game.screenWidth - 2 * ((Game.screenWidth - Game.sprites[55].widths[36]) / 2 + 20) - Game.sprites[55].widths[0]);
                }
                break;
            default:
                break;
        }
        MenuController.layoutMenuScreen();
        Game.setState(50);
        // The highlight is cleared, so the first up or down press only brings it up.
        cursorIndex = -1;
    }

    /**
     * Menus 5, 11, 12, 16, 17 and 19 are type 1 (scrolling text or grid), menu 14 is type 4, and
     * all others are type 0 (item lists).
     */
    static int menuType(int menu) {
        if (menu != 5 && menu != 11 && menu != 16 && menu != 17 && menu != 12 && menu != 19) {
            if (menu == 14) {
                return 4;
            }
            return 0;
        }
        return 1;
    }

    /**
     * Pushes onto a four-slot stack whose top is index 0. The oldest entry falls off at index 3.
     */
    private static void pushMenuId(int value, int[] stack) {
        for (int i = 3; i > 0; i--) {
            stack[i] = stack[i - 1];
        }
        stack[0] = value;
    }

    /**
     * Pops index 0 and shifts the rest up; index 3 keeps its value. An empty slot (-1) pops as 2.
     */
    private static int popMenuId(int[] stack) {
        int value = stack[0];
        for (int i = 0; i < 3; i++) {
            stack[i] = stack[i + 1];
        }
        if (value < 0) {
            return 2;
        }
        return value;
    }

    /**
     * Height left for menu items below the logo (sprite 60 frame 0 plus 21) and above a 60-pixel
     * bottom reserve. Arrows take another 60.
     */
    static int computeListHeight(boolean withArrows) {
        int height = Game.screenHeight - (Game.sprites[60].heights[0] + 20 + 1) - 60;
        if (withArrows) {
            height -= 60;
        }
        return height;
    }

    private static int computePageRows(boolean withArrows) {
        // entryHeight + (60 - entryHeight) is always 60, so every entry takes 60 pixels: a
        // 300-pixel list holds 5 rows.
        return computeListHeight(withArrows) / (entryHeight + (60 - entryHeight));
    }

    /**
     * Lays out a single text id through the one-element singleItem array.
     */
    private static void setMenuFocus(int textId, int width) {
        singleItem[0] = textId;
        layoutMenuItems(1, singleItem, width);
    }

    /**
     * Builds the line table for text menus. Each text id gets one menuEntries row per wrapped
     * line, holding the text id and the line index, and a text that measures 0 lines still gets
     * one row. Menu 11 is handed to MenuController.setLayout as a grid instead.
     */
    private static void layoutMenuItems(int count, int[] textIds, int width) {
        Display.setFont(1);
        scrollOffset = 0;
        totalItems = 0;
        if (currentMenu != MenuController.menus[11]) {
            for (int i = 0; i < count; i++) {
                int lines;
                if ((lines = Display.countLines(textIds[i], width)) == 0) {
                    lines = 1;
                }
                for (int line = 0; line < lines; line++) {
                    menuEntries[totalItems + line][0] = textIds[i];
                    menuEntries[totalItems + line][1] = line;
                }
                totalItems += lines;
            }
            // pageRows uses smallLineHeight, the height of font 1 selected above. clampedCount is
            // the number of lines shown, at most pageRows.
            pageRows = (Game.screenHeight - 30 - Game.sprites[55].heights[36] - Game.sprites[58].heights[2] - 12) / smallLineHeight;
            clampedCount = totalItems > pageRows ? pageRows : totalItems;
            return;
        }
        int height = Game.screenHeight - 30 - Game.sprites[55].heights[36] - Game.sprites[58].heights[2] - 12;
        MenuController.setLayout(gridIcons, Game.sprites[65], width, height);
        // If the grid's content overflows, it is laid out again narrower by an arrow's width, with
        // the height cut to whole lines: height 100 with lineHeight 15 becomes 90.
        if (MenuController.contentHeight > 0) {
            int fullLines = height / Display.lineHeight * Display.lineHeight;
            MenuController.setLayout(gridIcons, Game.sprites[65], width - Game.sprites[55].widths[0], fullLines);
        }
    }

    public static int getEntryHeight() {
        return Game.sprites[58].heights[1];
    }

    /**
     * Tiles frame 0 of sprite 59 across the screen, centred vertically. When the width is not a
     * whole number of tiles, or the tile is wider than the screen, one more tile is drawn flush
     * with the right edge. Width 240 with a 100-pixel tile gives tiles at 0, 100 and 140.
     */
    static void renderBackground(Graphics graphics) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        int y = (Game.screenHeight - Game.sprites[59].heights[0]) / 2;
        for (int i = 0; i < Game.screenWidth / Game.sprites[59].widths[0]; i++) {
            Game.sprites[59].draw(graphics, 0, i * Game.sprites[59].widths[0], y, 0);
        }
        if (Game.sprites[59].widths[0] < Game.screenWidth && 0 != Game.screenWidth % Game.sprites[59].widths[0] || Game.sprites[59].widths[0] > Game.screenWidth) {
            Game.sprites[59].draw(graphics, 0, Game.screenWidth - Game.sprites[59].widths[0], y, 0);
        }
    }

    private static void renderMenuList(Graphics graphics) {
        int listTop = 20 + Game.sprites[55].heights[36];
        int listLeft = (Game.screenWidth - Game.sprites[55].widths[36]) / 2 + 20;
        int listWidth = Game.screenWidth - 2 * ((Game.screenWidth - Game.sprites[55].widths[36]) / 2 + 20);
        int rows = pageRows;
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Game.sprites[55].draw(graphics, 36, (Game.screenWidth - Game.sprites[55].widths[36]) / 2, 10, 0);
        Display.setFont(2);
        Display.drawString(graphics, Display.getText(currentMenu[1]), Game.screenWidth >> 1, 10 + (Game.sprites[55].heights[36] - Display.lineHeight) / 2, 1);
        int frameWidth = Game.screenWidth - 2 * ((Game.screenWidth - Game.sprites[55].widths[36]) / 2 + 20) + 40;
        int frameHeight = Game.screenHeight - 30 - Game.sprites[55].heights[36] - Game.sprites[58].heights[2];
        int frameX = (Game.screenWidth - Game.sprites[55].widths[36]) / 2 + 20 - 20;
        int frameY = 20 + Game.sprites[55].heights[36];
        drawPanel(graphics, frameX, frameY, frameWidth, frameHeight);
        Display.setFont(1);
        Display.setFontColor(1);
        // Menu 11 draws its grid through MenuController at its own scroll position, and its arrows
        // are clipped to the panel frame.
        if (currentMenu == MenuController.menus[11]) {
            MenuController.drawEntries(graphics, (Game.screenWidth - Game.sprites[55].widths[36]) / 2 + 20, listTop + 6, MenuController.scrollOffset);
            graphics.setClip(frameX, frameY, frameWidth, frameHeight);
            if (MenuController.scrollOffset > 0) {
                if ((MenuController.timer >= 0 && 3 == MenuController.pendingAction) || (MenuController.timer < 0 && 3 == MenuController.pendingButton)) {
                    Game.sprites[55].draw(graphics, 61, frameX + frameWidth - 11, frameY + 3 * Game.sprites[55].heights[0], 0);
                } else {
                    Game.sprites[55].draw(graphics, 0, frameX + frameWidth - 11, frameY + 3 * Game.sprites[55].heights[0], 0);
                }
            }
            if (MenuController.scrollOffset < (MenuController.entryCount - 8 - MenuController.viewHeight / Game.sprites[65].heights[23]) * Game.sprites[65].heights[23]) {
                if ((MenuController.timer >= 0 && 4 == MenuController.pendingAction) || (MenuController.timer < 0 && 4 == MenuController.pendingButton)) {
                    Game.sprites[55].draw(graphics, 62, frameX + frameWidth - 11, frameY + frameHeight - 3 * Game.sprites[55].heights[0], 0);
                    return;
                }
                Game.sprites[55].draw(graphics, 1, frameX + frameWidth - 11, frameY + frameHeight - 3 * Game.sprites[55].heights[0], 0);
            }
        } else {
            // Text is narrowed by an arrow's width when the lines overflow the page, matching the
            // width layoutMenuItems used.
            int textWidth = listWidth;
            if (clampedCount < totalItems) {
                textWidth = listWidth - Game.sprites[55].widths[0];
            }
            int first = 0;
            int last = 0;
            int bufferHeight = rows * Display.lineHeight;
            // the off-screen buffer is a ring of lines; only lines that scrolled into view are redrawn
            if (lastDrawnOffset == -1) {
                drawPanel(GameScene.listGraphics, frameX - listLeft, 0 - listTop, frameWidth, frameHeight + (listTop << 1));
                lastDrawnOffset = 0;
                first = 0;
                last = rows;
            } else if (lastDrawnOffset != scrollOffset) {
                first = scrollOffset;
                last = lastDrawnOffset;
                if (first > last) {
                    first = lastDrawnOffset + rows;
                    last = scrollOffset + rows;
                }
                lastDrawnOffset = scrollOffset;
            }
            // Nothing past the end of the text is drawn.
            if (last > totalItems) {
                last = totalItems;
            }
            // A line sits in the buffer at line * lineHeight modulo the buffer height, so line n
            // and line n + rows share one place.
            int lineY = first * Display.lineHeight % bufferHeight;
            GameScene.listGraphics.setColor(0);
            for (; first < last; first++) {
                GameScene.listGraphics.setClip(0, lineY, GameScene.listImage.getWidth(), Display.lineHeight);
                // Each line's slot is cleared by redrawing the panel background clipped to that
                // slot. Its text is then drawn using its line index within the text.
                drawPanel(GameScene.listGraphics, frameX - listLeft, lineY - listTop, frameWidth, Display.lineHeight + (listTop << 1));
                GameScene.listGraphics.setClip(0, 0, GameScene.listImage.getWidth(), GameScene.listImage.getHeight());
                // Rows with a negative line index or text id -100 stay blank.
                if (menuEntries[first][1] >= 0 && menuEntries[first][0] != -100) {
                    Display.drawTextBox(GameScene.listGraphics, menuEntries[first][0], 0, lineY, textWidth, Display.lineHeight, menuEntries[first][1], textAlignment);
                }
                lineY = (lineY + Display.lineHeight) % bufferHeight;
            }
            // The buffer is shown in two slices so the line at scrollOffset appears at the top:
            // first the rows from wrapY down, then the rows above wrapY. With buffer height 90,
            // lineHeight 15 and scrollOffset 8, wrapY is 30, so rows 30..89 come first and rows
            // 0..29 follow.
            int wrapY = lastDrawnOffset * Display.lineHeight % bufferHeight;
            graphics.setClip(listLeft, listTop + 6, textWidth + 1, bufferHeight - wrapY);
            graphics.drawImage(GameScene.listImage, listLeft, listTop + 6 - wrapY, 0);
            graphics.setClip(listLeft, listTop + 6 + bufferHeight - wrapY, textWidth + 1, wrapY);
            graphics.drawImage(GameScene.listImage, listLeft, listTop + 6 + bufferHeight - wrapY, 0);
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // Arrows appear only when the text has more lines than the page.
            if (rows < totalItems) {
                if (scrollOffset > 0) {
                    if ((MenuController.timer >= 0 && 3 == MenuController.pendingAction) || (MenuController.timer < 0 && 3 == MenuController.pendingButton)) {
                        Game.sprites[55].draw(graphics, 61, frameX + frameWidth - 11, frameY + 3 * Game.sprites[55].heights[0], 0);
                    } else {
                        Game.sprites[55].draw(graphics, 0, frameX + frameWidth - 11, frameY + 3 * Game.sprites[55].heights[0], 0);
                    }
                }
                if (scrollOffset + rows < totalItems) {
                    if ((MenuController.timer >= 0 && 4 == MenuController.pendingAction) || (MenuController.timer < 0 && 4 == MenuController.pendingButton)) {
                        Game.sprites[55].draw(graphics, 62, frameX + frameWidth - 11, frameY + frameHeight - 3 * Game.sprites[55].heights[0], 0);
                        return;
                    }
                    Game.sprites[55].draw(graphics, 1, frameX + frameWidth - 11, frameY + frameHeight - 3 * Game.sprites[55].heights[0], 0);
                }
            }
        }
    }

    static void renderMenuScreen(Graphics graphics) {
        // On the first frame in a state, confirm menus (6, 7, 8, 10, 15, 18) drop any highlight.
        if (Game.stateChanged) {
            if (menuId == 8 || menuId == 10 || menuId == 6 || menuId == 7 || menuId == 15 || menuId == 18) {
                cursorIndex = -1;
            }
            Game.stateChanged = false;
        }

        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        renderBackground(graphics);

        // listHeight is visibleRows large-font lines with a gap of 60 - entryHeight between them.
        // titleBottom centres that list in the space below the logo.
        int listHeight = visibleRows * (largeLineHeight + (60 - entryHeight)) - (60 - entryHeight);
        int titleBottom = Game.sprites[60].heights[0] + 20 + (Game.screenHeight - (Game.sprites[60].heights[0] + 20) - 60 - listHeight) / 2;
        int titleId;
        // Title text 103 means no title. Otherwise the title box is drawn in font 2 down to
        // titleBottom minus one large line.
        if ((titleId = currentMenu[1]) != 103) {
            Display.setFont(2);
            Display.setFontColor(0);
            if (menuId == 8 || menuId == 10 || menuId == 6 || menuId == 7 || menuId == 15 || menuId == 18) {
                // Confirm menus must fit their wrapped title, so titleBottom is raised to at least
                // the logo plus the title's line count in lines.
                int minBottom = 22 + Game.sprites[60].heights[0] + largeLineHeight + Display.lineHeight * Display.countLines(currentMenu[1], Game.screenWidth - 2);
                titleBottom = titleBottom >= minBottom ? titleBottom : minBottom;
            }
            Display.drawTextBox(graphics, titleId, 1, 0, Game.screenWidth - 2, titleBottom - largeLineHeight, 0, 33);
        }

        switch (menuType(menuId)) {
            case 0: {
                if (Game.sprites[60] != null) {
                    Game.sprites[60].draw(graphics, 0, (Game.screenWidth - Game.sprites[60].widths[0]) / 2, 22, 0);
                }
                Display.setFont(2);
                Display.setFontColor(0);
                // Only menus with at least one item slot draw items.
                if (MenuController.menus[menuId][0] - 3 > 0) {
                    if (textAlignment == 4) {
                        subLabelX = 1;
                    } else if (textAlignment == 1) {
                        subLabelX = Game.screenWidth >> 1;
                    }
                    int itemsHeight = visibleRows * (getEntryHeight() + (60 - entryHeight)) - (60 - entryHeight);
                    // Items are centred in the list height. When arrows are needed, they move down
                    // half an entry to make room for the up arrow.
                    int y = Game.sprites[60].heights[0] + 20 + 1 + (computeListHeight(scrollable) - itemsHeight) / 2;
                    if (itemCount > visibleItems) {
                        y += (entryHeight + (60 - entryHeight)) / 2;
                    }
                    if (menuId == 8 || menuId == 10 || menuId == 6 || menuId == 7 || menuId == 15 || menuId == 18) {
                        int minY = 22 + Game.sprites[60].heights[0] + largeLineHeight + Display.lineHeight * Display.countLines(currentMenu[1], Game.screenWidth - 2);
                        y = y >= minY ? y : minY;
                    }
                    menuTop = focusCursor;
                    byte shown = 0;
                    // Draws from focusCursor until visibleItems visible items are drawn or the
                    // items run out, skipping hidden ones. Each row sits 60 pixels below the
                    // previous one.
                    for (int item = menuTop; item <= currentMenu[0] - 2 && shown < visibleItems; item++) {
                        if ((currentMenu[item] & 0x1000) == 0) {
                            shown++;
                            int labelX = subLabelX;
                            if (item == cursorIndex) {
                                // While pressed, the highlighted entry alternates frames 0 and 1
                                // on even and odd MenuController.timer values.
                                if (MenuController.timer >= 0 && MenuController.timer % 2 == 0 && (MenuController.pendingAction == 0 || menuId == 1 && 7 == MenuController.pendingAction)) {
                                    Game.sprites[58].draw(graphics, 0, (Game.screenWidth - Game.sprites[58].widths[1]) / 2, y - (entryHeight - largeLineHeight) / 2, 0);
                                } else {
                                    Game.sprites[58].draw(graphics, 1, (Game.screenWidth - Game.sprites[58].widths[1]) / 2, y - (entryHeight - largeLineHeight) / 2, 0);
                                }
                                Display.setFont(2);
                                Display.setFontColor(1);
                            } else {
                                Game.sprites[58].draw(graphics, 0, (Game.screenWidth - Game.sprites[58].widths[0]) / 2, y - (entryHeight - largeLineHeight) / 2, 0);
                                Display.setFont(2);
                                Display.setFontColor(0);
                            }
                            // Items 36 and 37 show their value after a colon: the audio mode
                            // label, or the sound on or off text (93 or 94).
                            if (currentMenu[item] == 36) {
                                Display.drawString(graphics, Display.getText(currentMenu[item]) + ": " + Display.getText(audioModeLabel), labelX, y, textAlignment);
                            } else if (currentMenu[item] == 37) {
                                Display.drawString(graphics, Display.getText(currentMenu[item]) + ": " + Display.getText(Display.isSoundOn() ? 93 : 94), labelX, y, textAlignment);
                            } else if (menuId == 0 && currentMenu[item] == 103) {
                                Display.drawGlyphs(graphics, Display.languageGlyphs[Display.languageId(item - 2)], labelX, y, textAlignment);
                            } else {
                                Display.drawText(graphics, currentMenu[item] & 0x7ff, labelX, y, textAlignment);
                            }
                            y += entryHeight + (60 - entryHeight);
                        }
                    }
                    if (itemCount > visibleItems) {
                        int arrowBase = Game.sprites[60].heights[0] + 20 + 1 + (computeListHeight(scrollable) - itemsHeight) / 2;
                        if (itemCount > visibleItems) {
                            arrowBase += (entryHeight + (60 - entryHeight)) / 2;
                        }
                        int upY = arrowBase - (entryHeight + (60 - entryHeight)) / 2;
                        if ((MenuController.timer >= 0 && 3 == MenuController.pendingAction) || (MenuController.timer < 0 && 3 == MenuController.pendingButton)) {
                            Game.sprites[55].draw(graphics, 61, Game.screenWidth / 2 + Game.sprites[55].widths[0] / 2, upY, 0);
                        } else {
                            Game.sprites[55].draw(graphics, 0, Game.screenWidth / 2 + Game.sprites[55].widths[0] / 2, upY, 0);
                        }
                        // The down arrow sits half an entry below the last row of a full page.
                        int downY = upY + (entryHeight + (60 - entryHeight)) / 2 + (entryHeight + (60 - entryHeight)) * visibleItems;
                        if ((MenuController.timer >= 0 && 4 == MenuController.pendingAction) || (MenuController.timer < 0 && 4 == MenuController.pendingButton)) {
                            Game.sprites[55].draw(graphics, 62, Game.screenWidth / 2 + Game.sprites[55].widths[0] / 2, downY, 0);
                            break;
                        }
                        Game.sprites[55].draw(graphics, 1, Game.screenWidth / 2 + Game.sprites[55].widths[0] / 2, downY, 0);
                    }
                }
                break;
            }
            case 1:
                renderMenuList(graphics);
                break;
            case 2:
                renderMenuList(graphics);
                break;
            case 3:
                renderMenuList(graphics);
                break;
            case 4:
                Display.drawText(graphics, 28, 120, 40, textAlignment);
                break;
            default:
                break;
        }

        // The soft key icons are the last two slots of the menu row.
        renderMenuIcon(graphics, 0, currentMenu[currentMenu[0] - 1]);
        renderMenuIcon(graphics, 2, currentMenu[currentMenu[0]]);
    }

    /**
     * Draws a soft key icon from sprite 58 at the screen bottom. (side * screenWidth) >> 1 puts
     * side 0 at x 0 and side 2 at x screenWidth. Frames 36 and 37 are the pressed overlays for the
     * left and right keys and are never drawn over icon 9.
     */
    public static void renderMenuIcon(Graphics graphics, int side, int iconId) {
        int bottom = Game.screenHeight;
        int x = side * Game.screenWidth >> 1;
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Game.sprites[58].draw(graphics, iconId, x, bottom, 0);
        if ((side == 0 && MenuController.timer >= 0 && 1 == MenuController.pendingAction || side == 0 && MenuController.timer < 0 && 1 == MenuController.pendingButton) && 9 != iconId) {
            Game.sprites[58].draw(graphics, 36, x, bottom, 0);
        }
        if ((2 == side && MenuController.timer >= 0 && 2 == MenuController.pendingAction || 2 == side && MenuController.timer < 0 && 2 == MenuController.pendingButton) && 9 != iconId) {
            Game.sprites[58].draw(graphics, 37, x, bottom, 0);
        }
    }

    /**
     * Fills a rectangle with one ARGB colour, blending alpha, by stamping a 64 by 64 buffer that
     * is refilled only when the colour changes.
     */
    private static void drawTiledImage(Graphics graphics, int x, int y, int width, int height, int argb) {
        if (pixelBuffer == null) {
            pixelBuffer = new int[4096];
            bufferColor = -1;
        }
        if (bufferColor != argb) {
            for (int i = 0; i < 4096; i++) {
                pixelBuffer[i] = argb;
            }
            bufferColor = argb;
        }
        // fill the area with 64x64 blocks of the translucent colour
        int columns = width / 64 + 1;
        int rowCount = height / 64 + 1;
        int blockX = x;
        int blockWidth = 64;
        for (int column = 0; column < columns; column++) {
            if (x + width < blockX + blockWidth) {
                blockWidth = x + width - blockX;
            }
            // blockHeight is reset for each column, so trimming the last row of one column does
            // not carry over to the next.
            int blockY = y;
            int blockHeight = 64;
            for (int row = 0; row < rowCount; row++) {
                if (y + height < blockY + blockHeight) {
                    blockHeight = y + height - blockY;
                }
                // drawRGB with scanlength 64 reads each row of the block from the same buffer, and
                // the final true makes it use the alpha channel.
                graphics.drawRGB(pixelBuffer, 0, 64, blockX, blockY, blockWidth, blockHeight, true);
                blockY += 64;
            }
            blockX += 64;
        }
    }

    /**
     * Draws a framed panel from sprite 55. The inside is filled with one colour. Frames 60 and 59
     * tile the top and bottom edges, 58 and 57 the left and right, with one extra tile flush at
     * each far end. Corners 53, 54, 55 and 56 are drawn last over the edge ends.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(9005898);
        graphics.fillRect(x + Game.sprites[55].widths[53], y + Game.sprites[55].heights[53], width - Game.sprites[55].widths[53] - Game.sprites[55].widths[54], height - Game.sprites[55].heights[53] - Game.sprites[55].heights[55]);
        for (int edgeX = x + Game.sprites[55].widths[53]; edgeX < x + width - Game.sprites[55].widths[54]; edgeX += Game.sprites[55].widths[60]) {
            Game.sprites[55].draw(graphics, 60, edgeX, y, 0);
            Game.sprites[55].draw(graphics, 59, edgeX, y + height - Game.sprites[55].heights[59], 0);
        }
        Game.sprites[55].draw(graphics, 60, x + width - Game.sprites[55].widths[54] - Game.sprites[55].widths[60], y, 0);
        Game.sprites[55].draw(graphics, 59, x + width - Game.sprites[55].widths[54] - Game.sprites[55].widths[60], y + height - Game.sprites[55].heights[59], 0);
        for (int edgeY = y + Game.sprites[55].heights[53]; edgeY < y + height - Game.sprites[55].heights[55] - Game.sprites[55].heights[58]; edgeY += Game.sprites[55].heights[58]) {
            Game.sprites[55].draw(graphics, 58, x, edgeY, 0);
            Game.sprites[55].draw(graphics, 57, x + width - Game.sprites[55].widths[57], edgeY, 0);
        }
        Game.sprites[55].draw(graphics, 58, x, y + height - Game.sprites[55].heights[56] - Game.sprites[55].heights[58], 0);
        Game.sprites[55].draw(graphics, 57, x + width - Game.sprites[55].widths[57], y + height - Game.sprites[55].heights[56] - Game.sprites[55].heights[58], 0);
        Game.sprites[55].draw(graphics, 53, x, y, 0);
        Game.sprites[55].draw(graphics, 55, x, y + height - Game.sprites[55].heights[55], 0);
        Game.sprites[55].draw(graphics, 54, x + width - Game.sprites[55].widths[54], y, 0);
        Game.sprites[55].draw(graphics, 56, x + width - Game.sprites[55].widths[56], y + height - Game.sprites[55].heights[56], 0);
    }

    /**
     * Level map loader. As with every loader here, each call does the current loadStep's work,
     * then advanceLoadStep moves on and returns true once loadStep passes loadStepLimit. Steps
     * without a case only advance.
     */
    static boolean loadLevelAssets() {
        switch (loadStep) {
            case 1:
                GameScene.loadCommon();
                GameScene.loadMenuData();
                break;
            case 2: {
                // Sprite definitions come first from the sprite archive. Their images then come
                // from the image archive in the same order, since loadImage needs the loaded
                // definition.
                ResourceLoader.open("s", Display.spriteArchive);
                byte[] data53 = ResourceLoader.read(53);
                Game.sprites[53] = new SpriteData();
                Game.sprites[53].load(data53, 0);
                byte[] data54 = ResourceLoader.read(54);
                Game.sprites[54] = new SpriteData();
                Game.sprites[54].load(data54, 0);
                byte[] data52 = ResourceLoader.read(52);
                Game.sprites[52] = new SpriteData();
                Game.sprites[52].load(data52, 0);
                byte[] data57 = ResourceLoader.read(57);
                Game.sprites[57] = new SpriteData();
                Game.sprites[57].load(data57, 0);
                ResourceLoader.close();
                ResourceLoader.open("i", Display.imageArchive);
                byte[] image53 = ResourceLoader.read(53);
                Game.sprites[53].loadImage(image53);
                byte[] image54 = ResourceLoader.read(54);
                Game.sprites[54].loadImage(image54);
                byte[] image52 = ResourceLoader.read(52);
                Game.sprites[52].loadImage(image52);
                byte[] image57 = ResourceLoader.read(57);
                Game.sprites[57].loadImage(image57);
                ResourceLoader.close();
                break;
            }
            default:
                break;
        }
        return advanceLoadStep();
    }

    /**
     * Loads sprite 60 at step 0, the menu data at step 1 and the texts at step 2.
     */
    static boolean loadStageAssets() {
        switch (loadStep) {
            case 0: {
                ResourceLoader.open("s", Display.spriteArchive);
                byte[] data = ResourceLoader.read(60);
                Game.sprites[60] = new SpriteData();
                Game.sprites[60].load(data, 0);
                ResourceLoader.close();
                ResourceLoader.open("i", Display.imageArchive);
                byte[] image = ResourceLoader.read(60);
                Game.sprites[60].loadImage(image);
                ResourceLoader.close();
                break;
            }
            case 1:
                GameScene.loadMenuData();
                break;
            case 2:
                Display.loadTexts();
                break;
            default:
                break;
        }
        return advanceLoadStep();
    }

    /**
     * A loader with no work: each call only advances the step.
     */
    static boolean isLoadDone() {
        return advanceLoadStep();
    }

    /**
     * Menu screen loader. Step 1 loads shared data. Step 2 loads the background, stats and
     * garage-related sprites, with sprite 53 only when showGarage is set.
     */
    static boolean loadMenuAssets() {
        switch (loadStep) {
            case 1:
                GameScene.loadCommon();
                break;
            case 2: {
                ResourceLoader.open("s", Display.spriteArchive);
                byte[] data59 = ResourceLoader.read(59);
                Game.sprites[59] = new SpriteData();
                Game.sprites[59].load(data59, 0);
                byte[] data64 = ResourceLoader.read(64);
                Game.sprites[64] = new SpriteData();
                Game.sprites[64].load(data64, 0);
                byte[] data61 = ResourceLoader.read(61);
                Game.sprites[61] = new SpriteData();
                Game.sprites[61].load(data61, 0);
                byte[] data62 = ResourceLoader.read(62);
                Game.sprites[62] = new SpriteData();
                Game.sprites[62].load(data62, 0);
                if (GameScene.showGarage) {
                    byte[] data53 = ResourceLoader.read(53);
                    Game.sprites[53] = new SpriteData();
                    Game.sprites[53].load(data53, 0);
                }
                byte[] data52 = ResourceLoader.read(52);
                Game.sprites[52] = new SpriteData();
                Game.sprites[52].load(data52, 0);
                ResourceLoader.close();
                ResourceLoader.open("i", Display.imageArchive);
                byte[] image59 = ResourceLoader.read(59);
                Game.sprites[59].loadImage(image59);
                byte[] image64 = ResourceLoader.read(64);
                Game.sprites[64].loadImage(image64);
                byte[] image61 = ResourceLoader.read(61);
                Game.sprites[61].loadImage(image61);
                byte[] image62 = ResourceLoader.read(62);
                Game.sprites[62].loadImage(image62);
                if (GameScene.showGarage) {
                    byte[] image53 = ResourceLoader.read(53);
                    Game.sprites[53].loadImage(image53);
                }
                byte[] image52 = ResourceLoader.read(52);
                Game.sprites[52].loadImage(image52);
                ResourceLoader.close();
                break;
            }
            default:
                break;
        }
        return advanceLoadStep();
    }

    /**
     * Step 1 drops the level map and garage sprites and step 2 reloads sprite 60.
     */
    static boolean unloadAssets() {
        switch (loadStep) {
            case 1:
                Game.sprites[54] = null;
                Game.sprites[57] = null;
                Game.sprites[53] = null;
                break;
            case 2: {
                ResourceLoader.open("s", Display.spriteArchive);
                byte[] data = ResourceLoader.read(60);
                Game.sprites[60] = new SpriteData();
                Game.sprites[60].load(data, 0);
                ResourceLoader.close();
                ResourceLoader.open("i", Display.imageArchive);
                byte[] image = ResourceLoader.read(60);
                Game.sprites[60].loadImage(image);
                ResourceLoader.close();
                break;
            }
            default:
                break;
        }
        return advanceLoadStep();
    }

    /**
     * Restarts the current race without reloading sprites: it clears and rereads the level data,
     * rebuilds the track and sets the race up again. raceMode 4 is turned into 0 on every call.
     */
    static boolean reloadRace() {
        if (4 == GameScene.raceMode) {
            GameScene.raceMode = 0;
        }
        switch (loadStep) {
            case 0:
                Display.configureOutput(audioMode == 1 || audioMode == 3, audioMode == 2 || audioMode == 3);
                break;
            case 2:
                Player.recording = null;
                GameScene.levelData = null;
                Player.needsReset = true;
                GameScene.clearLevel();
                break;
            case 6:
                ResourceLoader.open("l", Display.levelArchive);
                // Each level takes three entries in the level archive, and this reads the third:
                // level 3 reads entry 11.
                GameScene.levelData = ResourceLoader.read(GameScene.currentLevel * 3 + 2);
                ResourceLoader.close();
                break;
            case 10:
                GameScene.initTrack();
                break;
            case 15:
                // Race setup runs while holding Game.lock. If Game.stopping is set, it wakes the
                // threads waiting on the lock and returns false without advancing, so the same
                // step runs again on the next call.
                synchronized (Game.lock) {
                    if (!Game.stopping) {
                        GameScene.setupRace(true, false);
                        if (Player.ghostActive) {
                            GameScene.replay.rewind();
                        }
                        GameScene.placeCars();
                        GameScene.resetCamera();
                        GameScene.running = false;
                        GameScene.cameraX = GameScene.playerX >> 10;
                        GameScene.cameraY = GameScene.playerY >> 10;
                        GameScene.updateCamera();
                        GameScene.running = true;
                        Game.lock.notifyAll();
                        break;
                    }
                    Game.lock.notifyAll();
                }
                return false;
            default:
                break;
        }
        return advanceLoadStep();
    }

    /**
     * Full race loader. It frees menu sprites and sounds, makes the list image, loads sprite
     * definitions (steps 3 to 5) then their images (6 to 8), then the level and ten scenery
     * layers, the track in chunks, the track objects in the same chunks, sounds and HUD sprites,
     * and finally places the cars.
     */
    static boolean loadRace() {
        switch (loadStep) {
            case 1:
                Player.recording = null;
                Display.releaseSounds();
                Display.configureOutput(audioMode == 1 || audioMode == 3, audioMode == 2 || audioMode == 3);
                Game.sprites[53] = null;
                Game.sprites[54] = null;
                Game.sprites[57] = null;
                Game.sprites[52] = null;
                break;
            case 2:
                synchronized (Game.lock) {
                    if (!Game.stopping) {
                        if (GameScene.listImage == null) {
                            // The list image is the screen rounded up to 24-pixel tiles, plus one
                            // more tile each way. Width 240 gives (240 + 23) / 24 + 1 = 11 tiles,
                            // 264 pixels.
                            GameScene.listGraphics = (GameScene.listImage = Image.createImage(((Game.screenWidth + 24 - 1) / 24 + 1) * 24, ((Game.screenHeight - (Game.sprites[65].height(0) + Game.sprites[65].height(1)) + 24 - 1) / 24 + 1) * 24)).getGraphics();
                        }
                        Game.lock.notifyAll();
                        break;
                    }
                    Game.lock.notifyAll();
                }
                return false;
            case 3: {
                ResourceLoader.open("s", Display.spriteArchive);
                byte[] data33 = ResourceLoader.read(33);
                Game.sprites[33] = new SpriteData();
                Game.sprites[33].load(data33, 0);
                // Sprite 41 is skipped on level 4 and sprite 37 on level 9. The image steps skip
                // the same sprites, so each image finds its definition.
                if (GameScene.currentLevel != 4) {
                    byte[] data41 = ResourceLoader.read(41);
                    Game.sprites[41] = new SpriteData();
                    Game.sprites[41].load(data41, 0);
                }
                byte[] data40 = ResourceLoader.read(40);
                Game.sprites[40] = new SpriteData();
                Game.sprites[40].load(data40, 0);
                ResourceLoader.close();
                break;
            }
            case 4: {
                ResourceLoader.open("s", Display.spriteArchive);
                byte[] data51 = ResourceLoader.read(51);
                Game.sprites[51] = new SpriteData();
                Game.sprites[51].load(data51, 0);
                byte[] data19 = ResourceLoader.read(19);
                Game.sprites[19] = new SpriteData();
                Game.sprites[19].load(data19, 0);
                byte[] data20 = ResourceLoader.read(20);
                Game.sprites[20] = new SpriteData();
                Game.sprites[20].load(data20, 0);
                ResourceLoader.close();
                break;
            }
            case 5: {
                ResourceLoader.open("s", Display.spriteArchive);
                byte[] data26 = ResourceLoader.read(26);
                Game.sprites[26] = new SpriteData();
                Game.sprites[26].load(data26, 0);
                byte[] data30 = ResourceLoader.read(30);
                Game.sprites[30] = new SpriteData();
                Game.sprites[30].load(data30, 0);
                byte[] data32 = ResourceLoader.read(32);
                Game.sprites[32] = new SpriteData();
                Game.sprites[32].load(data32, 0);
                if (GameScene.currentLevel != 9) {
                    byte[] data37 = ResourceLoader.read(37);
                    Game.sprites[37] = new SpriteData();
                    Game.sprites[37].load(data37, 0);
                }
                byte[] data38 = ResourceLoader.read(38);
                Game.sprites[38] = new SpriteData();
                Game.sprites[38].load(data38, 0);
                byte[] data39 = ResourceLoader.read(39);
                Game.sprites[39] = new SpriteData();
                Game.sprites[39].load(data39, 0);
                byte[] data34 = ResourceLoader.read(34);
                Game.sprites[34] = new SpriteData();
                Game.sprites[34].load(data34, 0);
                byte[] data36 = ResourceLoader.read(36);
                Game.sprites[36] = new SpriteData();
                Game.sprites[36].load(data36, 0);
                byte[] data43 = ResourceLoader.read(43);
                Game.sprites[43] = new SpriteData();
                Game.sprites[43].load(data43, 0);
                ResourceLoader.close();
                break;
            }
            case 6: {
                ResourceLoader.open("i", Display.imageArchive);
                byte[] image33 = ResourceLoader.read(33);
                Game.sprites[33].loadImage(image33);
                if (GameScene.currentLevel != 4) {
                    byte[] image41 = ResourceLoader.read(41);
                    Game.sprites[41].loadImage(image41);
                }
                byte[] image40 = ResourceLoader.read(40);
                Game.sprites[40].loadImage(image40);
                ResourceLoader.close();
                break;
            }
            case 7: {
                ResourceLoader.open("i", Display.imageArchive);
                byte[] image51 = ResourceLoader.read(51);
                Game.sprites[51].loadImage(image51);
                byte[] image19 = ResourceLoader.read(19);
                Game.sprites[19].loadImage(image19);
                byte[] image20 = ResourceLoader.read(20);
                Game.sprites[20].loadImage(image20);
                ResourceLoader.close();
                break;
            }
            case 8: {
                ResourceLoader.open("i", Display.imageArchive);
                byte[] image26 = ResourceLoader.read(26);
                Game.sprites[26].loadImage(image26);
                byte[] image30 = ResourceLoader.read(30);
                Game.sprites[30].loadImage(image30);
                byte[] image32 = ResourceLoader.read(32);
                Game.sprites[32].loadImage(image32);
                if (GameScene.currentLevel != 9) {
                    byte[] image37 = ResourceLoader.read(37);
                    Game.sprites[37].loadImage(image37);
                }
                byte[] image38 = ResourceLoader.read(38);
                Game.sprites[38].loadImage(image38);
                byte[] image39 = ResourceLoader.read(39);
                Game.sprites[39].loadImage(image39);
                byte[] image34 = ResourceLoader.read(34);
                Game.sprites[34].loadImage(image34);
                byte[] image36 = ResourceLoader.read(36);
                Game.sprites[36].loadImage(image36);
                byte[] image43 = ResourceLoader.read(43);
                Game.sprites[43].loadImage(image43);
                ResourceLoader.close();
                break;
            }
            case 10:
                GameScene.loadLevel(GameScene.currentLevel);
                break;
            case 11:
                GameScene.loadScenery(GameScene.theme, GameScene.variant, 0);
                break;
            case 12:
                GameScene.loadScenery(GameScene.theme, GameScene.variant, 1);
                break;
            case 13:
                GameScene.loadScenery(GameScene.theme, GameScene.variant, 2);
                break;
            case 14:
                GameScene.loadScenery(GameScene.theme, GameScene.variant, 3);
                break;
            case 15:
                GameScene.loadScenery(GameScene.theme, GameScene.variant, 4);
                break;
            case 16:
                GameScene.loadScenery(GameScene.theme, GameScene.variant, 5);
                break;
            case 17:
                GameScene.loadScenery(GameScene.theme, GameScene.variant, 6);
                break;
            case 18:
                GameScene.loadScenery(GameScene.theme, GameScene.variant, 7);
                break;
            case 19:
                GameScene.loadScenery(GameScene.theme, GameScene.variant, 8);
                break;
            case 20:
                GameScene.loadScenery(GameScene.theme, GameScene.variant, 9);
                break;
            case 21:
                ResourceLoader.open("s", Display.spriteArchive);
                switch (GameScene.raceMode) {
                    case 1: {
                        byte[] data44 = ResourceLoader.read(44);
                        Game.sprites[44] = new SpriteData();
                        Game.sprites[44].load(data44, 0);
                        break;
                    }
                    default:
                        break;
                }
                ResourceLoader.close();
                ResourceLoader.open("i", Display.imageArchive);
                switch (GameScene.raceMode) {
                    case 1: {
                        byte[] image44 = ResourceLoader.read(44);
                        Game.sprites[44].loadImage(image44);
                        break;
                    }
                    default:
                        break;
                }
                ResourceLoader.close();
                break;
            case 22:
                synchronized (Game.lock) {
                    if (!Game.stopping) {
                        GameScene.buildLevel(GameScene.currentLevel);
                        Game.lock.notifyAll();
                        break;
                    }
                    Game.lock.notifyAll();
                }
                return false;
            case 23:
                GameScene.initTrack();
                break;
            case 24:
                Player.ghostActive = false;
                Player.needsReset = true;
                synchronized (Game.lock) {
                    if (!Game.stopping) {
                        GameScene.setupRace(false, false);
                        Game.lock.notifyAll();
                        break;
                    }
                    Game.lock.notifyAll();
                }
                return false;
            case 25:
                // The track is loaded in ranges of two or three, covering 0 to 66 over steps 25 to
                // 54. Steps 55 to 84 load objects over the same ranges.
                GameScene.loadTrackRange(0, 2);
                break;
            case 26:
                GameScene.loadTrackRange(2, 4);
                break;
            case 27:
                GameScene.loadTrackRange(4, 6);
                break;
            case 28:
                GameScene.loadTrackRange(6, 8);
                break;
            case 29:
                GameScene.loadTrackRange(8, 11);
                break;
            case 30:
                GameScene.loadTrackRange(11, 13);
                break;
            case 31:
                GameScene.loadTrackRange(13, 15);
                break;
            case 32:
                GameScene.loadTrackRange(15, 17);
                break;
            case 33:
                GameScene.loadTrackRange(17, 19);
                break;
            case 34:
                GameScene.loadTrackRange(19, 22);
                break;
            case 35:
                GameScene.loadTrackRange(22, 24);
                break;
            case 36:
                GameScene.loadTrackRange(24, 26);
                break;
            case 37:
                GameScene.loadTrackRange(26, 28);
                break;
            case 38:
                GameScene.loadTrackRange(28, 30);
                break;
            case 39:
                GameScene.loadTrackRange(30, 33);
                break;
            case 40:
                GameScene.loadTrackRange(33, 35);
                break;
            case 41:
                GameScene.loadTrackRange(35, 37);
                break;
            case 42:
                GameScene.loadTrackRange(37, 39);
                break;
            case 43:
                GameScene.loadTrackRange(39, 41);
                break;
            case 44:
                GameScene.loadTrackRange(41, 44);
                break;
            case 45:
                GameScene.loadTrackRange(44, 46);
                break;
            case 46:
                GameScene.loadTrackRange(46, 48);
                break;
            case 47:
                GameScene.loadTrackRange(48, 50);
                break;
            case 48:
                GameScene.loadTrackRange(50, 52);
                break;
            case 49:
                GameScene.loadTrackRange(52, 55);
                break;
            case 50:
                GameScene.loadTrackRange(55, 57);
                break;
            case 51:
                GameScene.loadTrackRange(57, 59);
                break;
            case 52:
                GameScene.loadTrackRange(59, 61);
                break;
            case 53:
                GameScene.loadTrackRange(61, 63);
                break;
            case 54:
                GameScene.loadTrackRange(63, 66);
                break;
            case 55:
                GameScene.loadTrackObjects(0, 2);
                break;
            case 56:
                GameScene.loadTrackObjects(2, 4);
                break;
            case 57:
                GameScene.loadTrackObjects(4, 6);
                break;
            case 58:
                GameScene.loadTrackObjects(6, 8);
                break;
            case 59:
                GameScene.loadTrackObjects(8, 11);
                break;
            case 60:
                GameScene.loadTrackObjects(11, 13);
                break;
            case 61:
                GameScene.loadTrackObjects(13, 15);
                break;
            case 62:
                GameScene.loadTrackObjects(15, 17);
                break;
            case 63:
                GameScene.loadTrackObjects(17, 19);
                break;
            case 64:
                GameScene.loadTrackObjects(19, 22);
                break;
            case 65:
                GameScene.loadTrackObjects(22, 24);
                break;
            case 66:
                GameScene.loadTrackObjects(24, 26);
                break;
            case 67:
                GameScene.loadTrackObjects(26, 28);
                break;
            case 68:
                GameScene.loadTrackObjects(28, 30);
                break;
            case 69:
                GameScene.loadTrackObjects(30, 33);
                break;
            case 70:
                GameScene.loadTrackObjects(33, 35);
                break;
            case 71:
                GameScene.loadTrackObjects(35, 37);
                break;
            case 72:
                GameScene.loadTrackObjects(37, 39);
                break;
            case 73:
                GameScene.loadTrackObjects(39, 41);
                break;
            case 74:
                GameScene.loadTrackObjects(41, 44);
                break;
            case 75:
                GameScene.loadTrackObjects(44, 46);
                break;
            case 76:
                GameScene.loadTrackObjects(46, 48);
                break;
            case 77:
                GameScene.loadTrackObjects(48, 50);
                break;
            case 78:
                GameScene.loadTrackObjects(50, 52);
                break;
            case 79:
                GameScene.loadTrackObjects(52, 55);
                break;
            case 80:
                GameScene.loadTrackObjects(55, 57);
                break;
            case 81:
                GameScene.loadTrackObjects(57, 59);
                break;
            case 82:
                GameScene.loadTrackObjects(59, 61);
                break;
            case 83:
                GameScene.loadTrackObjects(61, 63);
                break;
            case 84:
                GameScene.loadTrackObjects(63, 66);
                break;
            case 85:
                GameScene.finishLoading();
                break;
            case 86:
                Display.initSounds();
                break;
            case 87:
                synchronized (Game.lock) {
                    if (!Game.stopping) {
                        GameScene.setupRace(true, true);
                        Game.lock.notifyAll();
                        break;
                    }
                    Game.lock.notifyAll();
                }
                return false;
            case 89: {
                ResourceLoader.open("s", Display.spriteArchive);
                byte[] data49 = ResourceLoader.read(49);
                Game.sprites[49] = new SpriteData();
                Game.sprites[49].load(data49, 0);
                // Sprite 52 is loaded for races that use items or raceMode 1, and sprite 8 for
                // race modes 0, 5 and 6. The image step repeats the same tests.
                if (GameScene.usesItems || 1 == GameScene.raceMode) {
                    byte[] data52 = ResourceLoader.read(52);
                    Game.sprites[52] = new SpriteData();
                    Game.sprites[52].load(data52, 0);
                }
                switch (GameScene.raceMode) {
                    case 0:
                    case 5:
                    case 6: {
                        byte[] data8 = ResourceLoader.read(8);
                        Game.sprites[8] = new SpriteData();
                        Game.sprites[8].load(data8, 0);
                        break;
                    }
                    default:
                        break;
                }
                ResourceLoader.close();
                break;
            }
            case 90: {
                ResourceLoader.open("i", Display.imageArchive);
                byte[] image49 = ResourceLoader.read(49);
                Game.sprites[49].loadImage(image49);
                if (GameScene.usesItems || 1 == GameScene.raceMode) {
                    byte[] image52 = ResourceLoader.read(52);
                    Game.sprites[52].loadImage(image52);
                }
                switch (GameScene.raceMode) {
                    case 0:
                    case 5:
                    case 6: {
                        byte[] image8 = ResourceLoader.read(8);
                        Game.sprites[8].loadImage(image8);
                        break;
                    }
                    default:
                        break;
                }
                ResourceLoader.close();
                break;
            }
            case 91:
                synchronized (Game.lock) {
                    if (!Game.stopping) {
                        GameScene.placeCars();
                        GameScene.resetCamera();
                        GameScene.running = false;
                        GameScene.cameraX = GameScene.playerX >> 10;
                        GameScene.cameraY = GameScene.playerY >> 10;
                        GameScene.updateCamera();
                        GameScene.running = true;
                        Game.lock.notifyAll();
                        break;
                    }
                    Game.lock.notifyAll();
                }
                return false;
            default:
                break;
        }
        // For levels above 0, finishing also waits for MenuController.isReleased, so the briefing
        // that renderLoadBar draws stays up until then; keys are then cleared. Once past the
        // limit, advanceLoadStep stops incrementing and keeps returning true, so loadStep holds
        // still while waiting.
        if (GameScene.currentLevel > 0) {
            if (advanceLoadStep() && MenuController.isReleased()) {
                Game.clearKeys();
                return true;
            }
            return false;
        }
        return advanceLoadStep();
    }

    /**
     * Chooses the animation sequence of one scenery sprite from theme and variant and starts it
     * with play(false). Each case sets the sprite's variant field to the same number as its
     * sequence.
     */
    static void setupScenery(int spriteIndex) {
        switch (spriteIndex) {
            // Sprites 0, 2, 5 and 27 share one rule: variant 1 uses sequence 1, themes 0 and 3 use
            // 2, and other themes use 0.
            case 0:
                if (1 == GameScene.variant) {
                    Game.sprites[0].variant = GameScene.variant;
                    Game.sprites[0].anim.setSequence(GameScene.variant);
                    Game.sprites[0].anim.play(false);
                    return;
                }
                if (GameScene.theme != 0 && 3 != GameScene.theme) {
                    Game.sprites[0].variant = 0;
                    Game.sprites[0].anim.setSequence(0);
                    Game.sprites[0].anim.play(false);
                    return;
                }
                Game.sprites[0].variant = 2;
                Game.sprites[0].anim.setSequence(2);
                Game.sprites[0].anim.play(false);
                return;
            case 1:
                if (1 == GameScene.variant) {
                    Game.sprites[1].variant = GameScene.variant;
                    Game.sprites[1].anim.setSequence(GameScene.variant);
                    Game.sprites[1].anim.play(false);
                    return;
                }
                Game.sprites[1].variant = 0;
                Game.sprites[1].anim.setSequence(0);
                Game.sprites[1].anim.play(false);
                return;
            case 2:
                if (1 == GameScene.variant) {
                    Game.sprites[2].variant = GameScene.variant;
                    Game.sprites[2].anim.setSequence(GameScene.variant);
                    Game.sprites[2].anim.play(false);
                    return;
                }
                if (GameScene.theme != 0 && 3 != GameScene.theme) {
                    Game.sprites[2].variant = 0;
                    Game.sprites[2].anim.setSequence(0);
                    Game.sprites[2].anim.play(false);
                    return;
                }
                Game.sprites[2].variant = 2;
                Game.sprites[2].anim.setSequence(2);
                Game.sprites[2].anim.play(false);
                return;
            case 3:
                if (1 == GameScene.variant) {
                    Game.sprites[3].variant = GameScene.variant;
                    Game.sprites[3].anim.setSequence(GameScene.variant);
                    Game.sprites[3].anim.play(false);
                    return;
                }
                Game.sprites[3].variant = 0;
                Game.sprites[3].anim.setSequence(0);
                Game.sprites[3].anim.play(false);
                return;
            case 4:
                if (1 == GameScene.variant) {
                    Game.sprites[4].variant = GameScene.variant;
                    Game.sprites[4].anim.setSequence(GameScene.variant);
                    Game.sprites[4].anim.play(false);
                    return;
                }
                Game.sprites[4].variant = 0;
                Game.sprites[4].anim.setSequence(0);
                Game.sprites[4].anim.play(false);
                return;
            case 5:
                if (1 == GameScene.variant) {
                    Game.sprites[5].variant = GameScene.variant;
                    Game.sprites[5].anim.setSequence(GameScene.variant);
                    Game.sprites[5].anim.play(false);
                    return;
                }
                if (GameScene.theme != 0 && 3 != GameScene.theme) {
                    Game.sprites[5].variant = 0;
                    Game.sprites[5].anim.setSequence(0);
                    Game.sprites[5].anim.play(false);
                    return;
                }
                Game.sprites[5].variant = 2;
                Game.sprites[5].anim.setSequence(2);
                Game.sprites[5].anim.play(false);
                return;
            case 6:
                Game.sprites[6].variant = 0;
                Game.sprites[6].anim.setSequence(0);
                Game.sprites[6].anim.play(false);
                return;
            case 7:
                Game.sprites[7].variant = 0;
                Game.sprites[7].anim.setSequence(0);
                Game.sprites[7].anim.play(false);
                return;
            case 14:
                Game.sprites[14].variant = 0;
                Game.sprites[14].anim.setSequence(0);
                if (GameScene.altSkin) {
                    Game.sprites[14].variant = 1;
                    Game.sprites[14].anim.setSequence(1);
                }
                Game.sprites[14].anim.play(false);
                return;
            case 15:
                // Sprite 15: variant 1 or theme 3 gives 1, themes 0 and 2 give 2, and other themes
                // give 3.
                if (1 != GameScene.variant && 3 != GameScene.theme) {
                    if (GameScene.theme != 0 && 2 != GameScene.theme) {
                        Game.sprites[15].variant = 3;
                        Game.sprites[15].anim.setSequence(3);
                        Game.sprites[15].anim.play(false);
                        return;
                    }
                    Game.sprites[15].variant = 2;
                    Game.sprites[15].anim.setSequence(2);
                    Game.sprites[15].anim.play(false);
                    return;
                }
                Game.sprites[15].variant = 1;
                Game.sprites[15].anim.setSequence(1);
                Game.sprites[15].anim.play(false);
                return;
            case 16:
                if (GameScene.altVariant) {
                    Game.sprites[16].variant = 0;
                    Game.sprites[16].anim.setSequence(0);
                    Game.sprites[16].anim.play(false);
                    return;
                }
                Game.sprites[16].variant = 1;
                Game.sprites[16].anim.setSequence(1);
                Game.sprites[16].anim.play(false);
                return;
            case 23:
                Game.sprites[23].variant = 0;
                Game.sprites[23].anim.setSequence(0);
                if (GameScene.altSkin) {
                    Game.sprites[23].variant = 1;
                    Game.sprites[23].anim.setSequence(1);
                }
                Game.sprites[23].anim.play(false);
                return;
            case 24:
                Game.sprites[24].variant = 0;
                Game.sprites[24].anim.setSequence(0);
                if (GameScene.altSkin) {
                    Game.sprites[24].variant = 1;
                    Game.sprites[24].anim.setSequence(1);
                }
                Game.sprites[24].anim.play(false);
                return;
            case 27:
                if (1 == GameScene.variant) {
                    Game.sprites[27].variant = GameScene.variant;
                    Game.sprites[27].anim.setSequence(GameScene.variant);
                    Game.sprites[27].anim.play(false);
                    return;
                }
                if (GameScene.theme == 0 || 3 == GameScene.theme) {
                    Game.sprites[27].variant = 2;
                    Game.sprites[27].anim.setSequence(2);
                    Game.sprites[27].anim.play(false);
                    return;
                }
                Game.sprites[27].variant = 0;
                Game.sprites[27].anim.setSequence(0);
                Game.sprites[27].anim.play(false);
                return;
            case 31:
                // Sprite 31 takes 2 * theme + variant + 1, so theme 2 with variant 1 gives 6.
                Game.sprites[31].variant = 2 * GameScene.theme + GameScene.variant + 1;
                Game.sprites[31].anim.setSequence(2 * GameScene.theme + GameScene.variant + 1);
                Game.sprites[31].anim.play(false);
                return;
            case 35:
                Game.sprites[35].variant = GameScene.variant;
                Game.sprites[35].anim.setSequence(GameScene.variant);
                Game.sprites[35].anim.play(false);
                break;
            case 45:
                // Sprite 45 uses sequence 2, except on level 9, where it uses 1 when the variant
                // is 1 and 0 otherwise.
                if (9 == GameScene.currentLevel) {
                    if (1 == GameScene.variant) {
                        Game.sprites[45].variant = GameScene.variant;
                        Game.sprites[45].anim.setSequence(GameScene.variant);
                    } else {
                        Game.sprites[45].variant = 0;
                        Game.sprites[45].anim.setSequence(0);
                    }
                    Game.sprites[45].anim.play(false);
                    return;
                }
                Game.sprites[45].variant = 2;
                Game.sprites[45].anim.setSequence(2);
                Game.sprites[45].anim.play(false);
                return;
            default:
                break;
        }
    }

    /**
     * Stats screen loader. Only step 2 does work, loading sprites 61 and 62.
     */
    static boolean loadStatsAssets() {
        switch (loadStep) {
            case 2: {
                ResourceLoader.open("s", Display.spriteArchive);
                byte[] data61 = ResourceLoader.read(61);
                Game.sprites[61] = new SpriteData();
                Game.sprites[61].load(data61, 0);
                byte[] data62 = ResourceLoader.read(62);
                Game.sprites[62] = new SpriteData();
                Game.sprites[62].load(data62, 0);
                ResourceLoader.close();
                ResourceLoader.open("i", Display.imageArchive);
                byte[] image61 = ResourceLoader.read(61);
                Game.sprites[61].loadImage(image61);
                byte[] image62 = ResourceLoader.read(62);
                Game.sprites[62].loadImage(image62);
                ResourceLoader.close();
                break;
            }
            default:
                break;
        }
        return advanceLoadStep();
    }

    /**
     * Frees the stats sprites at step 1 and reloads sprite 60 at step 2.
     */
    static boolean unloadStatsAssets() {
        switch (loadStep) {
            case 1:
                Game.sprites[61] = null;
                Game.sprites[62] = null;
                break;
            case 2: {
                ResourceLoader.open("s", Display.spriteArchive);
                byte[] data = ResourceLoader.read(60);
                Game.sprites[60] = new SpriteData();
                Game.sprites[60].load(data, 0);
                ResourceLoader.close();
                ResourceLoader.open("i", Display.imageArchive);
                byte[] image = ResourceLoader.read(60);
                Game.sprites[60].loadImage(image);
                ResourceLoader.close();
                break;
            }
            default:
                break;
        }
        return advanceLoadStep();
    }

    /**
     * Only step 10 does work.
     */
    static boolean loadStatsData() {
        switch (loadStep) {
            case 10:
                GameScene.loadCommon();
                break;
            default:
                break;
        }
        return advanceLoadStep();
    }

    /**
     * Start-up loader. Step 0 sets up the display and fonts and reads the profile, step 7 loads
     * the core interface sprites, step 8 makes the list image, step 9 sets up menus, step 10 loads
     * sounds and menu data, step 11 reads an application property and step 12 collects garbage.
     * Every other step sleeps 300 ms.
     */
    static boolean runLoadStep() {
        stepTrace = stepTrace + " " + loadStep;
        switch (loadStep) {
            case 0:
                Display.setup();
                Display.configureOutput(audioMode == 1 || audioMode == 3, audioMode == 2 || audioMode == 3);
                Display.loadFonts();
                Display.loadFont(0);
                Display.setFont(0);
                Display.setFontColor(2);
                Display.setFontColor(0);
                // lineHeight follows the current font, so each font is selected before its height
                // is stored: font 2 gives largeLineHeight, font 1 gives smallLineHeight.
                Display.loadFont(2);
                Display.setFont(2);
                largeLineHeight = Display.lineHeight;
                Display.loadFont(1);
                Display.setFont(1);
                Display.setFontColor(1);
                Display.setFontColor(0);
                smallLineHeight = Display.lineHeight;
                // carLevels and levelStars must exist before loadGame, which writes into them.
                GameScene.carLevels = new byte[7];
                GameScene.levelStars = new short[10];
                if (Game.sprites == null) {
                    Game.sprites = new SpriteData[66];
                }
                loadGame();
                Display.prepareSounds();
                Display.prepareTexts();
                // Without a chosen language, language 0's texts are loaded for now. resumeOrStart
                // then opens the language menu, because languageIndex is still -1.
                if (languageIndex != -1) {
                    Display.setLanguage(Display.languageId(languageIndex));
                } else {
                    Display.setLanguage(Display.languageId(0));
                }
                Display.loadTexts();
                break;
            case 7: {
                ResourceLoader.open("s", Display.spriteArchive);
                byte[] data58 = ResourceLoader.read(58);
                Game.sprites[58] = new SpriteData();
                Game.sprites[58].load(data58, 0);
                byte[] data59 = ResourceLoader.read(59);
                Game.sprites[59] = new SpriteData();
                Game.sprites[59].load(data59, 0);
                byte[] data60 = ResourceLoader.read(60);
                Game.sprites[60] = new SpriteData();
                Game.sprites[60].load(data60, 0);
                byte[] data63 = ResourceLoader.read(63);
                Game.sprites[63] = new SpriteData();
                Game.sprites[63].load(data63, 0);
                byte[] data55 = ResourceLoader.read(55);
                Game.sprites[55] = new SpriteData();
                Game.sprites[55].load(data55, 0);
                byte[] data50 = ResourceLoader.read(50);
                Game.sprites[50] = new SpriteData();
                Game.sprites[50].load(data50, 0);
                byte[] data65 = ResourceLoader.read(65);
                Game.sprites[65] = new SpriteData();
                Game.sprites[65].load(data65, 0);
                ResourceLoader.close();
                ResourceLoader.open("i", Display.imageArchive);
                byte[] image58 = ResourceLoader.read(58);
                Game.sprites[58].loadImage(image58);
                byte[] image59 = ResourceLoader.read(59);
                Game.sprites[59].loadImage(image59);
                byte[] image60 = ResourceLoader.read(60);
                Game.sprites[60].loadImage(image60);
                byte[] image63 = ResourceLoader.read(63);
                Game.sprites[63].loadImage(image63);
                byte[] image55 = ResourceLoader.read(55);
                Game.sprites[55].loadImage(image55);
                byte[] image50 = ResourceLoader.read(50);
                Game.sprites[50].loadImage(image50);
                byte[] image65 = ResourceLoader.read(65);
                Game.sprites[65].loadImage(image65);
                ResourceLoader.close();
                break;
            }
            case 8:
                synchronized (Game.lock) {
                    if (!Game.stopping) {
                        screenReady = true;
                        // The list image takes, on each axis, the larger of the screen rounded up
                        // to 24-pixel tiles plus one tile, and the text list area.
                        GameScene.listGraphics = (GameScene.listImage = Image.createImage(((Game.screenWidth + 24 - 1) / 24 + 1) * 24 >= Game.screenWidth - 2 * ((Game.screenWidth - Game.sprites[55].widths[36]) / 2 + 20) ? ((Game.screenWidth + 24 - 1) / 24 + 1) * 24 : Game.screenWidth - 2 * ((Game.screenWidth - Game.sprites[55].widths[36]) / 2 + 20), ((Game.screenHeight - (Game.sprites[65].heights[0] + Game.sprites[65].heights[1]) + 24 - 1) / 24 + 1) * 24 >= Game.screenHeight - 30 - Game.sprites[55].heights[36] - Game.sprites[58].heights[2] - 12 ? ((Game.screenHeight - (Game.sprites[65].heights[0] + Game.sprites[65].heights[1]) + 24 - 1) / 24 + 1) * 24 : Game.screenHeight - 30 - Game.sprites[55].heights[36] - Game.sprites[58].heights[2] - 12)).getGraphics();
                        Game.lock.notifyAll();
                        break;
                    }
                    Game.lock.notifyAll();
                }
                return false;
            case 9:
                // This step must follow step 7, because initMenuData reads sprite 58 for the entry
                // height.
                initMenuData();
                MenuController.initMenuItems();
                break;
            case 10:
                Display.initSounds();
                GameScene.loadMenuData();
                break;
            case 11: {
                String property = "";
                try {
                    // getAppProperty returns null when the property is absent, which makes trim
                    // throw. The catch then leaves property empty and cheats stay off. Only an
                    // exact match of the trimmed value turns them on.
                    property = Game.midlet.getAppProperty("AC-Cheats-Enabled").trim();
                } catch (Exception e) {
                }
                if (property.compareTo("nordennavic") == 0) {
                    Game.cheatsEnabled = true;
                }
                break;
            }
            case 12:
                System.gc();
                break;
            default:
                // Steps with no work each pause for 300 ms.
                try {
                    Thread.sleep(300L);
                } catch (Exception e) {
                }
                break;
        }
        return advanceLoadStep();
    }

    /**
     * Starts a loading phase: clears input, sets the step counter to 0 and the limit to steps,
     * then enters the loading state. The loader then runs steps 0 through steps, steps + 1 calls
     * in all.
     */
    static void startLoad(int state, int steps) {
        MenuController.resetItems();
        Game.clearKeys();
        loadStep = 0;
        loadStepLimit = steps;
        Game.setState(state);
    }

    /**
     * loadStep rises only up to loadStepLimit + 1 and stays there. With a limit of 3, four calls
     * return false, false, false and true.
     */
    private static boolean advanceLoadStep() {
        if (loadStep <= loadStepLimit) {
            loadStep++;
        }
        if (loadStep > loadStepLimit) {
            return true;
        }
        return false;
    }

    /**
     * Draws loading progress. In states other than 10, a tiled bar from sprite 63 is filled to
     * screenWidth * loadStep / loadStepLimit with a knob at that x: 240 wide at step 3 of 12 gives
     * 60. State 10 shows a black screen with a row of dots.
     */
    static void renderLoadBar(Graphics graphics) {
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        if (Game.state != 10) {
            graphics.setColor(72222);
            graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            int barY = Game.screenHeight - 2 * smallLineHeight - Game.sprites[63].heights[0];
            for (int i = 0; i < Game.screenWidth / Game.sprites[63].widths[0]; i++) {
                Game.sprites[63].draw(graphics, 0, i * Game.sprites[63].widths[0], barY, 0);
            }
            if (Game.sprites[63].widths[0] < Game.screenWidth && 0 != Game.screenWidth % Game.sprites[63].widths[0]) {
                Game.sprites[63].draw(graphics, 0, Game.screenWidth - Game.sprites[63].widths[0], barY, 0);
            }
            graphics.setClip(0, barY, Game.screenWidth * loadStep / loadStepLimit, Game.sprites[63].heights[1]);
            for (int i = 0; i < Game.screenWidth / Game.sprites[63].widths[1]; i++) {
                Game.sprites[63].draw(graphics, 1, i * Game.sprites[63].widths[1], barY, 0);
            }
            if (Game.sprites[63].widths[1] < Game.screenWidth && 0 != Game.screenWidth % Game.sprites[63].widths[1]) {
                Game.sprites[63].draw(graphics, 1, Game.screenWidth - Game.sprites[63].widths[1], barY, 0);
            }
            graphics.setColor(0);
            graphics.drawLine(0, barY - 1, Game.screenWidth, barY - 1);
            Game.sprites[63].draw(graphics, 2, Game.screenWidth * loadStep / loadStepLimit, barY, 0);
            graphics.drawLine(0, barY + Game.sprites[63].heights[2], Game.screenWidth, barY + Game.sprites[63].heights[2]);
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            // In state 80 on levels above 0, a briefing shows: the level name, text 246, and the
            // level's two description texts, 248 + 2(level - 1) and the one after it, which for
            // level 3 are 250 and 251. Once loading is done, text 266 blinks, 8 frames on and 8
            // off.
            if (Game.state == 80 && GameScene.currentLevel > 0) {
                graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                graphics.setColor(9005898);
                graphics.fillRect(10, 30, Game.screenWidth - 20, smallLineHeight);
                graphics.setColor(0);
                graphics.drawRect(10, 30, Game.screenWidth - 20, smallLineHeight);
                Display.setFont(1);
                Display.setFontColor(1);
                Display.drawText(graphics, 177 + GameScene.currentLevel, Game.screenWidth >> 1, 30, 1);
                Display.setFontColor(0);
                Display.drawText(graphics, 246, Game.screenWidth >> 1, 30 + 2 * smallLineHeight, 1);
                int firstLines = Display.countLines(248 + (GameScene.currentLevel - 1 << 1), Game.screenWidth - 40);
                Display.drawTextBox(graphics, 248 + (GameScene.currentLevel - 1 << 1), 20, 30 + 4 * smallLineHeight, Game.screenWidth - 40, firstLines * smallLineHeight, 0, 0);
                int secondLines = Display.countLines(249 + (GameScene.currentLevel - 1 << 1), Game.screenWidth - 40);
                Display.drawTextBox(graphics, 249 + (GameScene.currentLevel - 1 << 1), 20, 30 + (firstLines + 4) * smallLineHeight, Game.screenWidth - 40, secondLines * smallLineHeight, 0, 0);
                if (loadStep >= loadStepLimit && Game.frameCount % 16 < 8) {
                    Display.setFontColor(1);
                    Display.drawTextBox(graphics, 266, 3, Game.screenHeight - 2 * smallLineHeight, Game.screenWidth - 6, 2 * smallLineHeight, 0, 1);
                }
            }
            // Text 98 shows in the corner while steps remain.
            if (loadStep < loadStepLimit) {
                Display.setFont(1);
                Display.setFontColor(1);
                Display.drawText(graphics, 98, Game.screenWidth - 1, Game.screenHeight - 2 * smallLineHeight, 8);
            }
        } else {
            if (Game.state != 10) {
                graphics.setColor(72222);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                if (Game.state == 80 && GameScene.currentLevel > 0) {
                    graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    graphics.setColor(9005898);
                    graphics.fillRect(10, 30, Game.screenWidth - 20, smallLineHeight);
                    graphics.setColor(0);
                    graphics.drawRect(10, 30, Game.screenWidth - 20, smallLineHeight);
                    Display.setFont(1);
                    Display.setFontColor(1);
                    Display.drawText(graphics, 177 + GameScene.currentLevel, Game.screenWidth >> 1, 30, 1);
                    Display.setFontColor(0);
                    Display.drawText(graphics, 246, Game.screenWidth >> 1, 30 + 2 * smallLineHeight, 1);
                    int firstLines = Display.countLines(248 + (GameScene.currentLevel - 1 << 1), Game.screenWidth - 40);
                    Display.drawTextBox(graphics, 248 + (GameScene.currentLevel - 1 << 1), 20, 30 + 4 * smallLineHeight, Game.screenWidth - 40, firstLines * smallLineHeight, 0, 0);
                    int secondLines = Display.countLines(249 + (GameScene.currentLevel - 1 << 1), Game.screenWidth - 40);
                    Display.drawTextBox(graphics, 249 + (GameScene.currentLevel - 1 << 1), 20, 30 + (firstLines + 4) * smallLineHeight, Game.screenWidth - 40, secondLines * smallLineHeight, 0, 0);
                    if (loadStep >= loadStepLimit && Game.frameCount % 16 < 8) {
                        Display.setFontColor(1);
                        Display.drawText(graphics, 266, Game.screenWidth >> 1, Game.screenHeight - 2 * smallLineHeight, 1);
                    }
                }
                if (loadStep < loadStepLimit) {
                    Display.setFont(1);
                    Display.setFontColor(1);
                    Display.drawText(graphics, 98, Game.screenWidth - 1, Game.screenHeight - 2 * smallLineHeight, 8);
                }
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            }

            // State 10 dots: the bar width is screenWidth - 4 rounded down to even, and the bar is
            // centred. Dots 4 pixels wide are drawn every 6 pixels up to (start + barWidth) *
            // loadStep / loadStepLimit. For screenWidth 240 the bar starts at x 2 and spans 236
            // pixels.
            int barWidth = (Game.screenWidth - 4) / 2 << 1;
            int dotX = (Game.screenWidth - barWidth) / 2;
            int progressX = (dotX + barWidth) * loadStep / loadStepLimit;
            graphics.setColor(16777215);
            while (dotX <= progressX) {
                graphics.fillRect(dotX, Game.screenHeight - 1 - 4, 4, 4);
                dotX += 6;
            }
        }
    }
}
