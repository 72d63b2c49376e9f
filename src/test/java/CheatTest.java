import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class CheatTest {

    @Test
    public void withTheCheatPropertyKey9OrItsTapOpensEveryLevelAndAddsMoney() throws Exception {
        File jad = File.createTempFile("program", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Program\nAC-Cheats-Enabled: nordennavic\n");
        out.close();
        Emulator.start("--propertiesjad", jad.getPath());
        LevelSelectTest.openLevelSelect();
        Emulator.press(0x200);
        assertEquals(9, GameScene.unlockedLevel);
        assertEquals(1000, GameScene.money);
        Emulator.tap(Game.screenWidth / 2, Game.screenHeight - 30);
        assertEquals(2000, GameScene.money);
    }
}
