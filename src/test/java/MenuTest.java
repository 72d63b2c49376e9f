/*
 * Drives the game's menus through the emulator as one ordered run: the tests share a single game
 * started once, and name ordering makes each test begin from the screen and saved data the one
 * before it left. openMainMenu jumps straight to the main menu and rowY turns a shown row into a
 * screen y for taps. Each test then checks menu ids, game states and settings after key presses,
 * taps or raw touch events. The first test needs a fresh start that still shows the language menu,
 * and the last quits and restarts to see that progress was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus' jobs, by keys and by touch, from the first run on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        // Started once for the class, so menu history, settings and money carry from one test to
        // the next.
        Emulator.start();
    }

    /**
     * Opens menu 2, the main menu in these tests, and runs two updates before any tap reaches it.
     */
    static void openMainMenu() {
        GameScreens.openSubmenu(2, 2);
        Emulator.step(2);
    }

    /** The y of a list row's touch area, from the top shown row. */
    static int rowY(int row) {
        // Adds sprite 60's first frame height, 21 px, half of the space the list leaves beyond
        // visibleRows rows of 60 px (the last row counting entryHeight, not 60), 60 px per row and
        // 8 px into the row; with 5 rows, entryHeight 50 and list height 300, that is (300 - 290)
        // / 2 = 5, so row 1 is frame height + 94.
        return Game.sprites[60].heights[0] + 21 + (GameScreens.computeListHeight(GameScreens.scrollable)
                - (GameScreens.visibleRows * 60 - (60 - GameScreens.entryHeight))) / 2 + row * 60 + 8;
    }

    @Test
    public void a_firstRunPicksLanguageThenAudioThenShowsTheIntroAndMainMenu() {
        assertEquals(0, GameScreens.menuId);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, GameScreens.menuId);
        assertEquals(0, GameScreens.languageIndex);
        Emulator.tap(45, 620);
        assertEquals(20, Game.state);
        // Waits through the intro: first for state 40 within 100 updates, then for state 50 within
        // 300.
        Emulator.stepUntil(40, 100);
        Emulator.stepUntil(50, 300);
        assertEquals(2, GameScreens.menuId);
        // A later start skips the language menu.
        Game.setState(10);
        // Restarting from state 10 now opens menu 1, not menu 0, since a language is already
        // chosen.
        Emulator.stepUntil(50, 100);
        assertEquals(1, GameScreens.menuId);
    }

    @Test
    public void b_aTapOnARowSkipsHiddenItems() {
        openMainMenu();
        // Item 306 is hidden without a link, so the second row is the statistics item.
        assertTrue((GameScreens.currentMenu[3] & 0x1000) != 0);
        // Because that item is skipped, this tap on row 1 picks the statistics item, which sets
        // state 51.
        Emulator.tap(180, rowY(1));
        assertEquals(51, Game.state);
        Emulator.stepUntil(52, 40);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.stepUntil(50, 40);
        assertEquals(2, GameScreens.menuId);
    }

    @Test
    public void c_optionsChangeAudioSoundLanguageAndWipeProgress() {
        openMainMenu();
        Emulator.tap(180, rowY(2));
        assertEquals(3, GameScreens.menuId);
        int mode = GameScreens.audioMode;
        // Nothing is highlighted until up or down: right steps no option.
        Emulator.press(Emulator.RIGHT);
        assertEquals(mode, GameScreens.audioMode);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        // Audio mode steps modulo 3, so from mode 2 right gives 0 and left gives 2 again.
        assertEquals((mode + 1) % 3, GameScreens.audioMode);
        Emulator.press(Emulator.LEFT);
        assertEquals(mode, GameScreens.audioMode);
        boolean sound = Display.isSoundOn();
        Emulator.tap(180, rowY(1));
        assertEquals(!sound, Display.isSoundOn());
        // Text 29 is kept to prove below that choosing a language changes the shown strings.
        String options = Display.getText(29);
        Emulator.tap(180, rowY(2));
        assertEquals(0, GameScreens.menuId);
        Emulator.tap(180, rowY(1));
        assertEquals(3, GameScreens.menuId);
        assertNotEquals(options, Display.getText(29));
        Emulator.tap(180, rowY(2));
        Emulator.tap(180, rowY(0));
        // Money is made non-zero so the wipe has something to clear; row 3 asks for confirmation
        // in menu 15 and row 0 confirms.
        GameScene.money = 500;
        Emulator.tap(180, rowY(3));
        assertEquals(15, GameScreens.menuId);
        Emulator.tap(180, rowY(0));
        assertEquals(3, GameScreens.menuId);
        assertEquals(0, GameScene.money);
    }

    @Test
    public void d_helpPagesScrollByKeysArrowsAndDrag() {
        openMainMenu();
        Emulator.tap(180, rowY(3));
        assertEquals(4, GameScreens.menuId);
        Emulator.tap(180, rowY(0));
        assertEquals(16, GameScreens.menuId);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameScreens.scrollOffset);
        Emulator.tap(Game.screenWidth - 30, 130);
        assertEquals(0, GameScreens.scrollOffset);
        // Each 15 pixels dragged up scrolls a line, one line an update.
        Game.touch(1, 180, 400);
        for (int y = 380; y >= 340; y -= 20) {
            Emulator.step(1);
            Game.touch(2, 180, y);
        }
        Game.touch(3, 180, 340);
        Emulator.step(2);
        assertEquals(3, GameScreens.scrollOffset);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, GameScreens.menuId);
        // Menu 11 scrolls through MenuController, where one down moves by the height of frame 23
        // of sprite 65.
        Emulator.tap(180, rowY(2));
        assertEquals(11, GameScreens.menuId);
        Emulator.press(Emulator.DOWN);
        assertEquals(Game.sprites[65].heights[23], MenuController.scrollOffset);
    }

    @Test
    public void e_backWalksTheMenuHistory() {
        openMainMenu();
        Emulator.tap(180, rowY(2));
        Emulator.tap(180, rowY(2));
        assertEquals(0, GameScreens.menuId);
        // Options (3) then language (0) were opened from the main menu; the bottom-right tap and
        // then right soft step back one menu each.
        Emulator.tap(315, 610);
        assertEquals(3, GameScreens.menuId);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, GameScreens.menuId);
    }

    @Test
    public void f_aLongMenuPagesAndTheCursorWrapsAround() {
        // On a short screen the help menu's six items take pages of two rows.
        Game.screenHeight = 420;
        GameScreens.openMenu(4);
        assertEquals(2, GameScreens.visibleItems);
        // The cursor and the page start are separate: focusCursor 2 with pages of visibleItems 2.
        assertEquals(2, GameScreens.focusCursor);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        // Past the page's bottom the page moves down by one item.
        assertEquals(4, GameScreens.cursorIndex);
        assertEquals(3, GameScreens.focusCursor);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        // Up past the first item wraps to the last page, on the last item.
        assertEquals(7, GameScreens.cursorIndex);
        assertEquals(6, GameScreens.focusCursor);
        // The height is put back because the tests after this one tap rows laid out for a 640 px
        // screen.
        Game.screenHeight = 640;
    }

    @Test
    public void z_quitSavesAndEndsTheMidlet() {
        openMainMenu();
        // A distinct amount marks the saved data: row 4 opens quit confirmation menu 7 and row 0
        // confirms, reaching state 120 with stopping set.
        GameScene.money = 4321;
        Emulator.tap(180, rowY(4));
        assertEquals(7, GameScreens.menuId);
        Emulator.tap(180, rowY(0));
        assertEquals(120, Game.state);
        assertTrue(Game.stopping);
        // Money is cleared and the game restarted from state 10, so 4321 can only come back by
        // being loaded.
        GameScene.money = 0;
        Game.setState(10);
        Game.stopping = false;
        Emulator.stepUntil(50, 100);
        assertEquals(4321, GameScene.money);
    }
}
