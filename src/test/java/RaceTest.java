/*
 * Drives level 1's race from start to end through the emulator. race() goes from the garage into a
 * running race, and driveToTheFinish() moves the car to just below the finish and holds UP until
 * the state leaves 90. NAME_ASCENDING fixes the order a to d, and the tests depend on each other
 * through static game state: b and d expect the three stars that a won, and d expects the level 2
 * that a opened. All four tests share the one emulator that startGame starts once before them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The race as played: its end won or lost, the results and progress, pause, restart and quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    /** Starts level 1's race from the garage with car 0. */
    static void race() {
        // Math.max keeps any higher level opened by an earlier test, while making sure level 1 can
        // be chosen.
        GameScene.unlockedLevel = Math.max(GameScene.unlockedLevel, 1);
        GameScene.selectedLevel = 1;
        Game.setState(55);
        Emulator.stepUntil(60, 20);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.stepUntil(80, 5);
        Emulator.step(100);
        Emulator.tap(180, 300);
        Emulator.stepUntil(90, 20);
    }

    /** Puts the car on open road just below the finish line and drives up to the end. */
    static void driveToTheFinish() {
        // Positions are fixed point with 10 fraction bits, so 300 << 10 = 307200 means y 300; x
        // comes from Player.openX near 180 on that row.
        Actor.player.posY = 300 << 10;
        Actor.player.posX = Player.openX(180 << 10, Actor.player.posY);
        Game.keyDown(Emulator.UP);
        // The loop runs at most 200 steps and ends early once the state leaves 90; UP is released
        // afterwards so a later race does not start with it held.
        for (int i = 0; i < 200 && Game.state == 90; i++) {
            Emulator.step(1);
        }
        Game.keyUp(Emulator.UP);
    }

    @Test
    public void a_aWonRaceGivesStarsMoneyAndTheNextLevelThenAsksToRaceAgain() {
        GameScreens.openSubmenu(2, 2);
        // Read before the race, so the check below sees raceMoney added exactly once.
        int money = GameScene.money;
        race();
        driveToTheFinish();
        assertEquals(104, Game.state);
        assertEquals(3, GameScene.raceStars);
        assertEquals(3, GameScene.levelStars[1]);
        assertEquals(3, GameScreens.points);
        assertEquals(money + GameScene.raceMoney, GameScene.money);
        // Three stars at 100 money a star, as test d shows, give at least 300; coins picked up
        // during the race can add more.
        assertTrue(GameScene.raceMoney >= 300);
        assertEquals(2, GameScene.unlockedLevel);
        // The details page, back, then the opened level, then the question.
        Emulator.tap(Game.screenWidth / 2, Game.screenHeight - 30);
        assertEquals(105, Game.state);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(104, Game.state);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(106, Game.state);
        Emulator.tap(45, 620);
        assertEquals(18, GameScreens.menuId);
        // No: leave the race for the menus.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.stepUntil(50, 40);
        assertEquals(2, GameScreens.menuId);
    }

    @Test
    public void b_aRaceOutOfTimeIsLostAndARetryStartsItAgain() {
        race();
        // One step adds a tick, as test c shows, which takes the clock to twice the par time plus
        // one, where test d gives no stars.
        GameScene.raceTicks = 2 * GameScene.parTime();
        Emulator.step(1);
        assertEquals(56, Game.state);
        assertFalse(Player.inRace);
        // The stars won in test a stay after a loss.
        assertEquals(3, GameScene.levelStars[1]);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.stepUntil(90, 40);
        assertTrue(Player.inRace);
        // Dividing by 10 allows for the few ticks counted while stepping into the restarted race.
        assertEquals(0, GameScene.raceTicks / 10);
    }

    @Test
    public void c_pauseResumesRestartsAndQuitsByKeysAndTouch() {
        race();
        Emulator.step(20);
        int ticks = GameScene.raceTicks;
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(50, Game.state);
        assertEquals(9, GameScreens.menuId);
        Emulator.step(10);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // The clock stood still during the pause; the update after resuming runs it.
        assertEquals(90, Game.state);
        assertEquals(ticks + 1, GameScene.raceTicks);
        // The pause area at the top right; restart asks first.
        Emulator.tap(Game.screenWidth - 30, 30);
        assertEquals(9, GameScreens.menuId);
        // Row 1 of pause menu 9 opens menu 10, and row 0 of menu 10 confirms the restart.
        Emulator.tap(180, MenuTest.rowY(1));
        assertEquals(10, GameScreens.menuId);
        Emulator.tap(180, MenuTest.rowY(0));
        Emulator.stepUntil(90, 40);
        assertEquals(0, GameScene.raceTicks);
        // The MIDlet paused by the phone pauses the race; quit leaves it for the menus.
        Game.midlet.pauseApp();
        Game.stopping = false;
        Emulator.step(1);
        assertEquals(9, GameScreens.menuId);
        // Row 5 of menu 9 opens menu 8, and row 0 of menu 8 confirms the quit.
        Emulator.tap(180, MenuTest.rowY(5));
        assertEquals(8, GameScreens.menuId);
        Emulator.tap(180, MenuTest.rowY(0));
        Emulator.stepUntil(50, 40);
        assertEquals(2, GameScreens.menuId);
    }

    @Test
    public void d_starsFollowTheTimeAndOnlyTheNewestLevelOpensTheNext() {
        race();
        // finishRace is called directly on the running race, here and twice below, so one race
        // yields several results; with a par time of 1000, 1500 ticks give two stars, 2000 give
        // one and 2001 give none.
        GameScene.raceTicks = GameScene.parTime() * 3 / 2;
        GameScene.finishRace(true);
        assertEquals(2, GameScene.raceStars);
        // Level 1 already had three stars, and level 2 is the newest one open.
        assertEquals(3, GameScene.levelStars[1]);
        assertEquals(2, GameScene.unlockedLevel);
        assertFalse(GameScene.raceOpened);
        // Without coins this race, the money is 100 a star.
        int money = GameScene.money;
        GameScene.raceTicks = GameScene.parTime() * 2;
        GameScene.finishRace(true);
        assertEquals(1, GameScene.raceStars);
        assertEquals(100, GameScene.raceMoney);
        assertEquals(money + 100, GameScene.money);
        GameScene.raceTicks = GameScene.parTime() * 2 + 1;
        GameScene.finishRace(true);
        assertEquals(0, GameScene.raceStars);
    }
}
