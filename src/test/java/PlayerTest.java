/*
 * Checks the player's car in real level-0 races. race sets the chosen car's tier and points,
 * starts from the garage, trims the objects to the cars (types 0 and 1) and the aim marker, and
 * clears every target twice because the marker can lock again in the update run after trimming.
 * place sets the car, camera and checkpoint to a point, and drive holds keys for some updates and
 * returns the pixels gained up the road. After each test the keys and touch are released and one
 * update runs so no input reaches the next test. Damage tests use Player.triggerAction(4) as one
 * hit and the ARMOUR, HIT, HURT_TICKS, SHIELD_TICKS and WRECK_TICKS constants to time it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The player's car (Player) in a started race: its jobs, then the rules of motion and damage. */
public class PlayerTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
        // Loads the shared car tables only when the start did not already do so.
        if (GameScene.carStats == null) {
            GameScene.loadCommon();
        }
    }

    @After
    public void releaseKeys() {
        Game.clearKeys();
        Game.touch(3, 0, 0);
        Emulator.step(1);
    }

    /** Starts a race on level 0 with a car at a tier, keeping only the cars and the aim marker. */
    static Player race(int car, int tier) {
        // The car owned at that tier with the stars it needs, chosen in the garage, which starts the race.
        GameScene.carLevels[car] = (byte) (tier + 1);
        GameScreens.points = 99;
        GameScene.selectedCar = car;
        Emulator.raceFromGarage(0);
        Emulator.step(1);
        int kept = 0;
        for (int i = 0; i < GameScene.objectCount; i++) {
            Actor actor = GameScene.objects[i];
            if (actor.type == 0 || actor.type == 1 || actor.type == 71) {
                GameScene.objects[kept++] = actor;
                actor.mountTarget = null;
            }
        }
        // Clears the slots past the new count so the array holds no leftover objects.
        for (int i = kept; i < GameScene.objectCount; i++) {
            GameScene.objects[i] = null;
        }
        GameScene.objectCount = kept;
        // The aim marker may have locked onto a removed enemy, from the lists of the last update.
        Emulator.step(1);
        for (int i = 0; i < GameScene.objectCount; i++) {
            GameScene.objects[i].mountTarget = null;
        }
        return Actor.player;
    }

    /** Puts the car at a point (pixels), standing, with the view on it. */
    static void place(Player car, int x, int y) {
        // Pixels into fixed point with 10 fractional bits; the camera takes plain pixels.
        car.posX = x << 10;
        car.posY = y << 10;
        car.velocityY = 0;
        car.slide = 0;
        GameScene.cameraX = x;
        GameScene.cameraY = y;
        Player.checkpointY = car.posY;
        Player.checkpointX = car.posX;
    }

    static int count(int kind) {
        int n = 0;
        for (int i = 0; i < GameScene.objectCount; i++) {
            if (GameScene.objects[i].type == kind && !GameScene.objects[i].dead) {
                n++;
            }
        }
        return n;
    }

    static Actor first(int kind) {
        for (int i = 0; i < GameScene.objectCount; i++) {
            if (GameScene.objects[i].type == kind && !GameScene.objects[i].dead) {
                return GameScene.objects[i];
            }
        }
        return null;
    }

    /** Drives with keys held for some updates; returns the pixels gained up the road. */
    static int drive(Player car, long keys, int updates) {
        int y = car.posY;
        Game.keyDown(keys);
        Emulator.step(updates);
        Game.keyUp(keys);
        // Up the road is decreasing y, so start minus end, shifted to pixels after the
        // subtraction.
        return y - car.posY >> 10;
    }

    @Test
    public void theKeysDriveTheCarUpAndSteerIt() {
        Player car = race(0, 0);
        int x = car.posX;
        // Fifteen updates up gain more than 60 px without any sideways drift.
        assertTrue(drive(car, Emulator.UP, 15) > 60);
        assertEquals(x, car.posX);
        Game.keyDown(Emulator.UP | Emulator.LEFT);
        Emulator.step(6);
        Game.keyUp(Emulator.UP | Emulator.LEFT);
        assertTrue(car.posX < x);
        assertEquals(90, Game.state);
    }

    @Test
    public void theTouchJoystickHoldsTheKeysThatDriveTheCar() {
        Player car = race(0, 0);
        SpriteData hud = Game.sprites[65];
        // x is the middle between the left edge of HUD frame 5 and the right edge of frame 6; y is
        // the screen bottom less half of frame 3's y offset.
        int centreX = -hud.offsetX(5) + (-hud.offsetX(6) + hud.width(6) - -hud.offsetX(5)) / 2;
        int centreY = Game.screenHeight - hud.offsetY(3) / 2;
        int y = car.posY;
        // A touch held 60 px above the joystick centre acts as a held up key.
        Game.touch(1, centreX, centreY - 60);
        Emulator.step(15);
        Game.touch(3, centreX, centreY - 60);
        Emulator.step(1);
        assertTrue((y - car.posY >> 10) > 40);
    }

    @Test
    public void aBetterCarGetsFurtherInTheSameTime() {
        int plain = drive(race(0, 0), Emulator.UP, 25);
        int better = drive(race(6, 2), Emulator.UP, 25);
        // The better car must gain over a quarter more: a plain 200 px needs over 250.
        assertTrue(plain + " < " + better, better > plain * 5 / 4);
    }

    @Test
    public void fireLaunchesMissilesUpTheRoad() {
        Player car = race(0, 0);
        Emulator.press(Emulator.FIRE);
        Actor missile = first(70);
        assertNotNull(missile);
        // A missile has arg 0 or 1, heads up (270), starts above the car and keeps climbing.
        assertTrue(missile.state[1] == 0 || missile.state[1] == 1);
        assertEquals(270, missile.state[4]);
        assertTrue(missile.posY < car.posY);
        int y = missile.posY;
        Emulator.step(2);
        assertTrue(missile.posY < y);
    }

    @Test
    public void aHitDamagesAndAWreckComesBackOnASpareCar() {
        Player car = race(0, 0);
        int deaths = Game.statDeaths;
        Player.triggerAction(4);
        // One hit takes HIT from the armour in state[2] and starts the hurt timer.
        assertEquals(Player.ARMOUR - Player.HIT, car.state[2]);
        assertTrue(Player.hurtTimer > 0);
        // Waiting HURT_TICKS lets each later hit land; with ARMOUR four times HIT the loop adds
        // three hits and wrecks the car.
        for (int hit = 1; hit < Player.ARMOUR / Player.HIT; hit++) {
            Emulator.step(Player.HURT_TICKS);
            Player.triggerAction(4);
        }
        assertEquals(deaths + 1, Game.statDeaths);
        assertEquals(1, car.state[0]);
        Player reserve = Actor.playerReserve;
        // After the wreck time the car returns with full armour on a new reserve car, still in the
        // race.
        Emulator.step(Player.WRECK_TICKS + 1);
        assertEquals(0, car.state[0]);
        assertEquals(Player.ARMOUR, car.state[2]);
        assertTrue(Actor.playerReserve != reserve);
        assertTrue(Player.inRace);
    }

    @Test
    public void aWallStopsTheCar() {
        Player car = race(6, 2);
        // Level 0 has an obstacle tile at column 7 of the row at y 2208..2231.
        assertEquals(1, GameScene.tileAt(180, 2220));
        place(car, 180, 2400);
        drive(car, Emulator.UP, 40);
        // The car stops with its centre HALF_H below the obstacle row's bottom edge at 2232, with
        // no speed left.
        assertEquals(2232 + Player.HALF_H, car.posY >> 10);
        assertEquals(0, car.velocityY);
    }

    @Test
    public void theCarTopsOutAtItsSpeedRating() {
        Player car = race(0, 0);
        drive(car, Emulator.UP, 30);
        // Top speed is statSpeed times SPEED_UNIT, negative since up is decreasing y.
        assertEquals(-Player.statSpeed * Player.SPEED_UNIT, car.velocityY);
    }

    @Test
    public void withNoKeyTheCarCoastsToAStop() {
        Player car = race(0, 0);
        drive(car, Emulator.UP, 10);
        Emulator.step(150);
        assertEquals(0, car.velocityY);
    }

    @Test
    public void everyTileDrivenIsAMetre() {
        Player car = race(0, 0);
        int metres = Game.statDistance;
        int y = car.posY;
        drive(car, Emulator.UP, 20);
        // A tile of METRE pixels counts one metre; the distance may differ by one from rounding.
        assertEquals((y - car.posY) / (Player.METRE << 10), Game.statDistance - metres, 1);
    }

    @Test
    public void key1LaunchesARisingBurstOnceUntilItsCoolDown() {
        Player car = race(0, 0);
        // Key code 2 makes one launcher (type 2) holding 9 in state[2]; a second press while it
        // exists adds none.
        Emulator.press(2);
        Actor launcher = first(2);
        assertNotNull(launcher);
        assertEquals(9, launcher.state[2]);
        Emulator.press(2);
        assertEquals(1, count(2));
        Emulator.step(40);
        // Within 40 updates it fires at least three missiles, runs out, and its cooldown is down
        // to 10 or less.
        assertTrue(count(70) >= 3);
        assertTrue(launcher.state[2] <= 0);
        assertTrue(Player.launchCooldown <= 10);
    }

    @Test
    public void key7ChargesWithTheBoostUntilTheAttackEnds() {
        Player car = race(0, 0);
        drive(car, Emulator.UP, 30);
        Game.keyDown(Emulator.UP);
        // With up held, key code 128 starts the attack with actors 15 and 16 and pushes the speed
        // past the top speed.
        Emulator.press(128);
        assertTrue(Actor.attacking);
        assertEquals(1, count(15));
        assertEquals(1, count(16));
        assertTrue(-car.velocityY > Player.statSpeed * Player.SPEED_UNIT);
        // Eight updates end the attack and remove its type-15 actor.
        Emulator.step(8);
        assertFalse(Actor.attacking);
        assertEquals(0, count(15));
    }

    @Test
    public void touchingAnActiveEnemyHitsTheCar() {
        Player car = race(0, 0);
        Mount enemy = new Mount(50, car.posX, car.posY - (20 << 10), 19, 1, 4);
        // state[0] 1 keeps the enemy from hurting the car even while touching it.
        enemy.state[0] = 1;
        GameScene.addObject(enemy);
        Emulator.step(1);
        assertEquals(Player.ARMOUR, car.state[2]);
        enemy.state[0] = 0;
        enemy.posX = car.posX;
        enemy.posY = car.posY - (20 << 10);
        // The enemy is moved back onto the car and its boxes marked stale after the move.
        enemy.boxesStale = true;
        Emulator.step(1);
        assertEquals(Player.ARMOUR - Player.HIT, car.state[2]);
    }

    @Test
    public void aHitCarBlinksAndARespawnedOneIsShieldedAndRepaired() {
        Player car = race(0, 0);
        Player.triggerAction(4);
        // The second hit, straight after the first, is ignored while the car is hurt; the hit also
        // lowers speedRating.
        Player.triggerAction(4);
        assertEquals(Player.ARMOUR - Player.HIT, car.state[2]);
        assertTrue(Player.speedRating < Player.statSpeed);
        for (int hit = 1; hit < Player.ARMOUR / Player.HIT; hit++) {
            Emulator.step(Player.HURT_TICKS);
            Player.triggerAction(4);
        }
        Emulator.step(Player.WRECK_TICKS + 1);
        assertEquals(Player.statSpeed, Player.speedRating);
        // The respawned car has its speed back and ignores a hit straight away.
        Player.triggerAction(4);
        assertEquals(Player.ARMOUR, car.state[2]);
    }

    @Test
    public void theThirdWreckLosesTheRace() {
        Player car = race(0, 0);
        for (int wreck = 0; wreck < 3; wreck++) {
            for (int hit = 0; hit < Player.ARMOUR / Player.HIT; hit++) {
                Player.triggerAction(4);
                // Waiting past SHIELD_TICKS between hits lets every hit land; three wrecks end in
                // state 56, out of the race.
                Emulator.step(Player.SHIELD_TICKS + 1);
            }
            Emulator.step(Player.WRECK_TICKS);
        }
        assertEquals(56, Game.state);
        assertFalse(Player.inRace);
    }

    @Test
    public void aRetryRacesAGhostOfTheLastRun() {
        Player car = race(0, 0);
        drive(car, Emulator.UP, 120);
        // The clock runs out; the result's continue asks whether to race again: yes.
        GameScene.raceTicks = 2 * GameScene.parTime();
        Emulator.step(1);
        assertEquals(56, Game.state);
        assertTrue(Player.ghostActive);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(18, GameScreens.menuId);
        // In menu 18 the second item is the yes.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.stepUntil(90, 40);
        Emulator.step(2);
        car = Actor.player;
        assertEquals(1, count(1));
        Actor ghost = first(1);
        Emulator.step(10);
        // The ghost replays the last run's 120 updates of driving, so it pulls ahead of the idle
        // car.
        assertTrue(ghost.posY < car.posY);
    }
}
