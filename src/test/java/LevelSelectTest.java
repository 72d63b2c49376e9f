/*
 * The tests share one game and run in name order, so money, car levels and the selected level
 * carry over from one test to the next. startGame opens submenu (2, 2) and steps once.
 * openLevelSelect reopens that submenu, moves down, fires and waits for state 60. The garage test
 * checks that purchases wait on both stars and money, that upgrades spend exactly the money given,
 * and that a race starts with the chosen car's power.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level select and the garage: choosing, buying, upgrading and starting a race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelSelectTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
        GameScreens.openSubmenu(2, 2);
        Emulator.step(1);
    }

    static void openLevelSelect() {
        GameScreens.openSubmenu(2, 2);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.stepUntil(60, 20);
    }

    @Test
    public void a_theLevelChoiceWrapsOverTheOpenLevels() {
        openLevelSelect();
        // A fresh game has one level open with level 0 selected. Left counts down and wraps to
        // unlockedLevel, right counts up and wraps to 0.
        assertEquals(1, GameScene.unlockedLevel);
        assertEquals(0, GameScene.selectedLevel);
        Emulator.press(Emulator.LEFT);
        assertEquals(1, GameScene.selectedLevel);
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, GameScene.selectedLevel);
        // Without the cheat property key 9 changes nothing.
        Emulator.press(0x200);
        assertEquals(1, GameScene.unlockedLevel);
        // The arrows at the top are touch areas 6 and 7.
        Emulator.tap(Game.screenWidth - 30, 30);
        assertEquals(1, GameScene.selectedLevel);
        // A long description scrolls by keys and by its arrows.
        GameScene.unlockedLevel = 9;
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        // With unlockedLevel 9 and level 1 selected, the two lefts go 1 to 0, then wrap to 9.
        assertEquals(9, GameScene.selectedLevel);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameScreens.scrollOffset);
        Emulator.press(Emulator.UP);
        assertEquals(0, GameScreens.scrollOffset);
        // Both values are restored so that later tests start from one open level with level 0
        // selected.
        GameScene.unlockedLevel = 1;
        GameScene.selectedLevel = 0;
    }

    @Test
    public void b_backGoesToTheMainMenu() {
        openLevelSelect();
        // The right soft key returns to state 50 with menu 2 open.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.stepUntil(50, 20);
        assertEquals(2, GameScreens.menuId);
    }

    @Test
    public void c_theGarageRefusesBuysUpgradesAndStartsTheRace() {
        openLevelSelect();
        // Fire opens the garage and the right soft key goes back. The second fire enters the
        // garage again.
        Emulator.press(Emulator.FIRE);
        assertEquals(70, Game.state);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(60, Game.state);
        Emulator.press(Emulator.FIRE);
        // Car 2 needs three stars.
        GameScene.money = 100000;
        // The carousel takes five updates a car and moves only while idle.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        // The first right starts a move to car 1. The second comes while the carousel is still
        // moving, so it is ignored and the target stays 1.
        assertEquals(1, GameScene.targetCar);
        // Four more updates make eight since the first press, so the first move has finished. The
        // next right then ends on car 2 after its own eight updates.
        Emulator.step(4);
        Emulator.press(Emulator.RIGHT);
        Emulator.step(6);
        assertEquals(2, GameScene.selectedCar);
        // Money is plentiful but the stars are missing, so the car is refused. The next fire, with
        // three points but one coin short of the price, is refused as well.
        Emulator.press(Emulator.FIRE);
        assertEquals(0, GameScene.carLevels[2]);
        GameScreens.points = 3;
        GameScene.money = GameScene.carPrices[2][0] - 1;
        Emulator.press(Emulator.FIRE);
        assertEquals(0, GameScene.carLevels[2]);
        // Money is exactly the three tier prices. Adding it to statCoinsSpent gives the expected
        // total once everything is spent.
        GameScene.money = GameScene.carPrices[2][0] + GameScene.carPrices[2][1] + GameScene.carPrices[2][2];
        int spent = Game.statCoinsSpent + GameScene.money;
        Emulator.press(Emulator.FIRE);
        assertEquals(1, GameScene.carLevels[2]);
        // Down opens the upgrades; each fire there buys the next tier, up to tier 3.
        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameScene.garageMode);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(3, GameScene.carLevels[2]);
        assertEquals(0, GameScene.money);
        assertEquals(spent, Game.statCoinsSpent);
        // At tier 3 the garage leaves the upgrade view, and fire races the car.
        assertEquals(0, GameScene.garageMode);
        Emulator.press(Emulator.FIRE);
        assertEquals(80, Game.state);
        // Power should be carStats[2][2][0] moved to fixed point and scaled by 24/16. A stat of 10
        // gives 10240 * 24 / 16 = 15360.
        assertEquals(Player.statPower, (GameScene.carStats[2][2][0] << 10) * 24 / 16);
    }
}
