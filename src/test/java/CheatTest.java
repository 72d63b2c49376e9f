/*
 * With the cheat property given as an app property, checks that key 9 on the level select opens
 * level 9 and sets money to 1000, and that a tap near the bottom centre then adds 1000 more.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {

    @Test
    public void withTheCheatPropertyKey9OrItsTapOpensEveryLevelAndAddsMoney() throws Exception {
        Emulator.startWith("AC-Cheats-Enabled: nordennavic\n");
        LevelSelectTest.openLevelSelect();
        Emulator.press(0x200);
        assertEquals(9, GameScene.unlockedLevel);
        assertEquals(1000, GameScene.money);
        Emulator.tap(Game.screenWidth / 2, Game.screenHeight - 30);
        assertEquals(2000, GameScene.money);
    }
}
