/*
 * Drives the awards screen (state 52) and the statistics page (state 108) by keys and taps, then
 * checks which awards the statistics unlock. Tests a and b run in name order, and b starts on the
 * awards screen that a leaves open; c calls the award methods directly. awardRowY and the column
 * sum in test a rebuild the screen's layout by hand, so they must change whenever that layout
 * changes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The awards screen and the statistics page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatisticsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Test
    public void a_theAwardsScreenMovesItsFocusAndCursorsByKeysAndTaps() {
        GameScreens.openSubmenu(2, 2);
        Game.setState(51);
        Emulator.stepUntil(52, 40);
        assertEquals(0, GameScreens.focusIndex);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameScreens.focusIndex);
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        // The level row shows three slots; the window follows the cursor.
        assertEquals(5, GameScreens.levelCursor);
        assertEquals(3, GameScreens.levelScroll);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(2, GameScreens.levelCursor);
        assertEquals(2, GameScreens.levelScroll);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(1, GameScreens.focusIndex);
        // A tap on the third award slot selects it in the award row.
        int column = (Game.screenWidth - 3 * Game.sprites[61].width(18) - 2 * Game.sprites[55].width(6) - 112) / 2
                + Game.sprites[55].width(6) + 28 + 2 * Game.sprites[61].width(18) + 56;
        // The column sum centres the row: it takes three sprites[61] frame 18 widths, two
        // sprites[55] frame 6 widths and 112 pixels of gaps from the screen width and halves the
        // rest, then adds one 55 width, 28, two 61 widths and 56 to reach the third slot; the tap
        // is offset 10 across and 20 down from there.
        Emulator.tap(column + 10, awardRowY() + 20);
        assertEquals(2, GameScreens.focusIndex);
        assertEquals(2, GameScreens.awardCursor);
        assertEquals(2, GameScreens.levelCursor);
    }

    /** The award row's y, as MenuController lays out screen 52. */
    static int awardRowY() {
        // The height left after the screen's fixed blocks is split into five equal gaps.
        int gap = (Game.screenHeight - (2 * GameScreens.smallLineHeight + Game.sprites[61].height(6) + 10 + 6)
                - (Game.sprites[61].height(0) + 6) - (2 * GameScreens.smallLineHeight + Game.sprites[62].height(24) + 28 + 6)
                - Game.sprites[55].height(50) - 60) / 5;
        // Three gaps and the blocks above lead down to the award row, which is then centred within
        // its own block.
        return 3 * gap + Game.sprites[61].height(0) + 6 + 2 * GameScreens.smallLineHeight + Game.sprites[61].height(6) + 10 + 6
                + GameScreens.smallLineHeight + (2 * GameScreens.smallLineHeight + Game.sprites[62].height(24) + 28 + 6
                - (GameScreens.smallLineHeight + Game.sprites[61].height(6))) / 2 + Game.sprites[55].height(6) / 2 - 30;
    }

    @Test
    public void b_theStatisticsPageOpensAndGoesBackToTheAwards() {
        // Its bottom button is key 0.
        Emulator.press(0x1);
        assertEquals(108, Game.state);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(52, Game.state);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.stepUntil(50, 40);
        assertEquals(2, GameScreens.menuId);
    }

    @Test
    public void c_awardsFollowTheStatisticsAndOnlyNewOnesAreMarkedNew() {
        // refreshAchievementFlags is called before updateAchievements, and a second refresh clears
        // the mark on award 0, so only an award unlocked since the last refresh is marked new.
        Game.statDistance = 250;
        Game.statHitsThird = 100;
        GameScene.unlockedLevel = 4;
        GameScreens.refreshAchievementFlags();
        GameScreens.updateAchievements();
        assertEquals(1, GameScreens.newUnlocks[0]);
        assertEquals(1, GameScreens.newUnlocks[5]);
        assertEquals(1, GameScreens.newUnlocks[9]);
        assertEquals(0, GameScreens.newUnlocks[10]);
        assertEquals(0, GameScreens.newUnlocks[8]);
        GameScreens.refreshAchievementFlags();
        assertEquals(0, GameScreens.newUnlocks[0]);
    }
}
