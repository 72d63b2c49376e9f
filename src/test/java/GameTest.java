/*
 * Starts one game for all the tests and checks the first state, the screen size and the first
 * menu. It then checks how key events become pressed and held states over updates, and how queued
 * touch events are handed out one update at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

    /** The MIDlet started in the emulator, headless, as a phone would, on the project's screen. */
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Test
    public void firstStartReachesTheLanguageMenu() {
        assertEquals(50, Game.state);
        assertEquals(360, Game.screenWidth);
        assertEquals(640, Game.screenHeight);
        assertEquals(0, GameScreens.menuId);
    }

    @Test
    public void aKeyIsPressedForOneUpdateAndHeldUntilReleased() {
        Game.keyDown(0x4000L);
        // The first update after keyDown reports the key both pressed and held. The next reports
        // only held, and after keyUp neither.
        Game.update(50);
        assertTrue(Game.isKeyPressed(20512L, 20512L));
        assertTrue(Game.isKeyHeld(20512L, 20512L));
        Game.update(50);
        assertFalse(Game.isKeyPressed(20512L, 20512L));
        assertTrue(Game.isKeyHeld(20512L, 20512L));
        Game.keyUp(0x4000L);
        Game.update(50);
        assertFalse(Game.isKeyHeld(20512L, 20512L));
        // A press and release between two updates still counts as one press.
        Game.keyDown(0x4L);
        Game.keyUp(0x4L);
        Game.update(50);
        assertTrue(Game.isKeyPressed(131076L, 131076L));
        assertFalse(Game.isKeyHeld(131076L, 131076L));
    }

    @Test
    public void aQuickTapIsPressedThenReleasedThenOver() {
        // Three touch events go in before any update: press, move and release. The pointer moves
        // from x 10 to 12 to 14, one position per update.
        Game.touch(1, 10, 20);
        Game.touch(2, 12, 24);
        Game.touch(3, 14, 28);
        Game.update(50);
        // Pressed is seen by one update; MenuController then makes it held.
        assertEquals(2, Game.touchPhase);
        assertEquals(10, Game.pointerX);
        Game.update(50);
        assertEquals(2, Game.touchPhase);
        assertEquals(12, Game.pointerX);
        Game.update(50);
        assertEquals(3, Game.touchPhase);
        assertEquals(14, Game.pointerX);
        assertEquals(28, Game.pointerY);
        Game.update(50);
        // Once the release has been seen, the phase drops back to 0.
        assertEquals(0, Game.touchPhase);
    }
}
