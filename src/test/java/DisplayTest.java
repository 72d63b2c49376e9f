/*
 * The tests run in name order and share one started game, so each one builds on state left by the
 * one before. c expects menu 1 as left by a, and the language chosen in a stays in effect
 * afterwards. restart sets state 10 and steps until state 50. This reruns the start-up load inside
 * the same emulator, so saved data has to come back from the in-memory record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Texts, languages, saving and the audio setting, over a restart of the start-up load. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DisplayTest {

    @BeforeClass
    public static void startGame() throws Exception {
        // The app properties name a link, which d relies on.
        Emulator.startWith("AC-Link-URL: http://localhost/\n");
    }

    /** Runs the start-up load again, as the next start of the game does. */
    static void restart() {
        // Setting state 10 reruns the load; up to 100 updates are allowed for it to reach state
        // 50.
        Game.setState(10);
        Emulator.stepUntil(50, 100);
    }

    @Test
    public void a_aLanguageChosenRelabelsTheMenusAndIsBackAfterARestart() {
        String english = Display.getText(27);
        // Two downs and a fire choose the third item of the language menu, and that choice leaves
        // menu 1 open.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, GameScreens.menuId);
        String german = Display.getText(27);
        assertNotEquals(english, german);
        // Comparing text 27 against its value before the restart shows that the chosen language
        // was saved and reloaded.
        restart();
        assertEquals(1, GameScreens.menuId);
        assertEquals(german, Display.getText(27));
    }

    @Test
    public void b_progressSavedIsBackAfterARestart() {
        GameScene.money = 1234;
        GameScene.levelStars[2] = 3;
        GameScene.carLevels[3] = 2;
        GameScene.unlockedLevel = 3;
        Game.statKills = 77;
        GameScreens.saveGame(false);
        // Only some fields are cleared before the restart. Their saved values coming back shows
        // the load reads the save rather than keeping memory; carLevels and unlockedLevel keep
        // their values throughout.
        GameScene.money = 0;
        GameScene.levelStars[2] = 0;
        Game.statKills = 0;
        restart();
        assertEquals(1234, GameScene.money);
        assertEquals(3, GameScene.levelStars[2]);
        assertEquals(2, GameScene.carLevels[3]);
        assertEquals(3, GameScene.unlockedLevel);
        assertEquals(77, Game.statKills);
        // points is expected to equal the three stars of level 2, the only stars set in this save.
        assertEquals(3, GameScreens.points);
    }

    @Test
    public void c_theAudioModeConfirmedIsKeptOverARestart() {
        assertEquals(1, GameScreens.menuId);
        // Down moves to the audio row, right steps the mode and fire confirms it. The expected
        // value wraps, so a mode of 2 should come back as 0.
        int mode = GameScreens.audioMode;
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        // Up to 400 updates are allowed for the game to return to state 50 after the confirm.
        Emulator.stepUntil(50, 400);
        restart();
        assertEquals((mode + 1) % 3, GameScreens.audioMode);
    }

    @Test
    public void d_theLinkItemShowsWhenTheMidletNamesALink() {
        GameScreens.openSubmenu(2, 2);
        // Item 3 of the menu opened must have bit 0x1000 clear when the app properties name a
        // link.
        assertFalse((GameScreens.currentMenu[3] & 0x1000) != 0);
    }

    @Test
    public void e_linesBreakAtSpacesAndALongWordIsCutWithoutLosingGlyphs() {
        Display.setFont(1);
        short[] glyphs = Display.toGlyphs("aaa bbb ccc");
        // The width of "aaa bbb" plus one fits two words but not three. layout[0] is the line
        // count, and each line takes two entries from index 4 on; the even ones hold the line's
        // last glyph index: 7 is the space before "ccc" and 10 is the final 'c'.
        short[] layout = Display.wrapText(glyphs, Display.stringWidth("aaa bbb") + 1);
        assertEquals(2, layout[0]);
        assertEquals(2, (layout.length - 4) / 2);
        // The first line ends at the space before "ccc"; the next starts one past it.
        assertEquals(7, layout[4]);
        assertEquals(10, layout[6]);
        short[] word = Display.toGlyphs("abcdefghij");
        layout = Display.wrapText(word, Display.stringWidth("abcd"));
        // Each line covers the glyphs from start to layout[i] inclusive. The rejoined text equals
        // the word only if no glyph is lost or repeated at a cut.
        int start = 0;
        StringBuffer joined = new StringBuffer();
        for (int i = 4; i < layout.length; i += 2) {
            for (int k = start; k <= layout[i]; k++) {
                joined.append((char) word[k]);
            }
            start = layout[i] + 1;
        }
        assertEquals("abcdefghij", joined.toString());
        // Ten glyphs at a width of four glyphs need at least three lines.
        assertTrue(layout[0] >= 3);
    }

    @Test
    public void f_aTextCountsTheLinesItWrapsTo() {
        Display.setFont(1);
        // At its own width text 27 is a single line, while the longer text 49 wraps to more lines
        // at 200 than at 300.
        int width = Display.textWidth(27);
        assertEquals(1, Display.countLines(27, width));
        assertTrue(Display.countLines(49, 200) > Display.countLines(49, 300));
    }
}
