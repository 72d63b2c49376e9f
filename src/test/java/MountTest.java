/*
 * Checks enemy, spawner and boss behaviour on race tracks trimmed to the player's car and the aim
 * marker. emptyRace starts a level and trims it, enemy places a Mount at a point of the view with
 * a filled state array, missileAt places a motionless player missile, and run advances the world
 * and draws it each update as a race does. Positions are fixed point with 10 fractional bits, so x
 * << 10 is x pixels. All tests share one started game, so the statistics and the shared attack and
 * lock flags are zeroed before each test. Results are read from object counts by type and
 * state[1], from the enemy buffer and from each Mount's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Enemies, spawners and the boss (Mount): their jobs, then the rules of the modes and of hits. */
public class MountTest {
    /**
     * Off-screen graphics to draw on, made once after start since its size comes from the game
     * screen.
     */
    private static Graphics screen;

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
        screen = Image.createImage(Game.screenWidth, Game.screenHeight).getGraphics();
    }

    @Before
    public void clearStatistics() {
        // Tests assert these counters by exact value, so each test starts them from zero.
        Game.statKills = Game.statCoins = Game.bossHits = 0;
        Game.statHitsFirst = Game.statHitsSecond = Game.statHitsThird = Game.statHitsFourth = 0;
        Actor.attacking = false;
        Mount.mountLocked = false;
    }

    /** A level's track with only the player's car and the aim marker in it. */
    static void emptyRace(int level) {
        Emulator.race(level);
        // Compacts the object list in place, keeping order, so only the car (type 0) and the aim
        // marker (type 71) stay.
        int kept = 0;
        for (int i = 0; i < GameScene.objectCount; i++) {
            Actor actor = GameScene.objects[i];
            if (actor.type == 0 || actor.type == 71) {
                GameScene.objects[kept++] = actor;
            }
        }
        GameScene.objectCount = kept;
        // One update on the trimmed list before the test adds its own objects.
        GameScene.updateWorld();
    }

    /** World updates, each drawn as the race draws it. */
    static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Every update is followed by a draw, the same order a race uses.
            GameScene.updateWorld();
            GameScene.drawWorld(screen);
        }
    }

    /** An enemy at a point of the view (pixels from its top-left). */
    static Mount enemy(int kind, int mode, int viewX, int viewY, int hitPoints) {
        // x is view pixels from the left, y is pixels below the view's top, both shifted into
        // fixed point: viewY 0 and viewY 200 give posY 204800.
        Mount m = new Mount(kind, viewX << 10, GameScene.viewY + (viewY << 10), 19, 1, mode);
        // From what the tests check: state[1] is the mode, state[2] and state[3] the hit points,
        // state[5] 4096 the 4 px-a-tick speed, state[6] the countdown to the next shot (10000
        // keeps it silent, 12 fires on the twelfth update) and state[8] the 125 coins a kill adds.
        int[] s = {0, mode, hitPoints, hitPoints, 0, 4096, 30, 0, 125, 1024, 0, 0, 0, 0, 0};
        System.arraycopy(s, 0, m.state, 0, s.length);
        GameScene.addObject(m);
        return m;
    }

    /** One of the player's missiles (kind 70 arg 0) at a point, heading up, not moving. */
    static Actor missileAt(int x, int y) {
        Actor shot = new Actor(70, x, y, 8, 0, 0);
        // Heading 270 points up the screen; heading 90 points down.
        shot.state[4] = 270;
        shot.trailX = new int[1][10];
        shot.trailY = new int[1][10];
        GameScene.addObject(shot);
        return shot;
    }

    static int count(int type, int arg) {
        int n = 0;
        for (int i = 0; i < GameScene.objectCount; i++) {
            Actor a = GameScene.objects[i];
            // A negative arg matches any state[1]; dead objects still count until the world drops
            // them.
            if (a.type == type && (arg < 0 || a.state[1] == arg)) {
                n++;
            }
        }
        return n;
    }

    static boolean isEnemy(Actor actor) {
        // Matched by identity among the first activeEnemyCount entries of the buffer.
        for (int i = 0; i < GameScene.activeEnemyCount; i++) {
            if (GameScene.enemyBuffer[i] == actor) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anEnemyFollowsItsPathAndWaitsWherePathZSaysSo() {
        emptyRace(0);
        Mount m = enemy(50, 4, 180, 200, 5);
        m.state[6] = 10000;
        // Two points: 40 px to the right, then 40 px straight up from there.
        m.pathX = new int[] {m.posX + 40960, m.posX + 40960};
        m.pathY = new int[] {m.posY, m.posY - 40960};
        m.pathZ = new int[] {4, 20};
        m.pathIndex = 0;
        run(1);
        // z 4: 4 px a tick toward the first point.
        assertEquals(4, (m.posX - (180 << 10)) >> 10);
        // Ten updates of 4 px cover the 40 px, so the enemy has moved on to point 1.
        run(9);
        assertEquals(1, m.pathIndex);
        int x = m.posX;
        // The second point is reached at the enemy's own speed (4 px), then it waits 20 ticks.
        run(10);
        assertEquals(m.pathY[1], m.posY);
        assertEquals(1, m.pathIndex);
        run(20);
        assertEquals(-1, m.pathIndex);
        assertEquals(x, m.pathX[1]);
        // Past its path it sways sideways at half its speed.
        int before = m.posX;
        run(1);
        // 2048 is 2 px in fixed point, half of the 4 px speed.
        assertEquals(2048, Math.abs(m.posX - before));
    }

    @Test
    public void anEnemyInViewShootsHomingShotsAtThePlayer() {
        emptyRace(0);
        Mount m = enemy(50, 4, 180, 100, 5);
        m.state[6] = 12;
        run(11);
        assertEquals(0, count(70, 4));
        run(1);
        assertEquals(1, count(70, 4));
        // A new shot is appended, so it is the last object.
        Actor shot = GameScene.objects[GameScene.objectCount - 1];
        assertTrue(shot.parent == m);
        assertTrue(shot.mountTarget == Actor.player);
        // The player is straight below: heading 90, at 6 px a tick (state[9] 1024).
        assertEquals(90, shot.state[4]);
        // 6144 is 6 px a tick in fixed point.
        assertEquals(6144, shot.state[2]);
        // It keeps to the car and bursts on it.
        m.state[6] = 10000;
        for (int i = 0; i < 100 && shot.state[0] == 0; i++) {
            run(1);
        }
        // It burst within 32 px above the car.
        assertTrue(Actor.player.posY - shot.posY < 32 << 10);
    }

    @Test
    public void anEnemyDiesUnderFireAndCountsInTheStatistics() {
        emptyRace(0);
        // One hit point more than a missile does, so the first missile leaves exactly 1.
        Mount m = enemy(50, 4, 180, 200, Mount.MISSILE_DAMAGE + 1);
        m.state[6] = 10000;
        run(1);
        Actor shot = missileAt(m.posX, m.posY);
        run(1);
        assertEquals(1, shot.state[0]);
        assertEquals(1, m.state[2]);
        assertEquals(1, Game.statHitsFirst);
        assertEquals(0, Game.statKills);
        missileAt(m.posX, m.posY);
        run(1);
        // The second missile drops hit points to 0: state[0] becomes 1, a kill and state[8]'s 125
        // coins are counted, and both hits count as first-kind hits.
        assertEquals(1, m.state[0]);
        assertEquals(0, m.state[2]);
        assertEquals(1, Game.statKills);
        assertEquals(125, Game.statCoins);
        assertEquals(2, Game.statHitsFirst);
        // Dying: its explosion plays, it stays an enemy until the explosion ends, then it is gone.
        assertEquals(40, m.spriteId);
        assertTrue(isEnemy(m));
        // Eight updates run the explosion out; then it is dead and off the enemy buffer.
        run(8);
        assertTrue(m.dead);
        assertFalse(isEnemy(m));
    }

    @Test
    public void aSpawnerProducesFlashingEnemiesUntilItsCountIsSpent() {
        emptyRace(2);
        Mount spawner = new Mount(56, 100 << 10, GameScene.viewY + (100 << 10), 20, 1, 4);
        // Same layout as an enemy's state, plus state[15] 2, the number of enemies it makes before
        // it goes.
        int[] s = {1, 4, 2, 2, 0, 4096, 1000, 0, 70, 1024, 0, 0, 0, 0, 0, 2, 5, 0, 0};
        System.arraycopy(s, 0, spawner.state, 0, s.length);
        GameScene.addObject(spawner);
        run(1);
        assertEquals(1, count(50, 4));
        Mount spawned = (Mount) GameScene.objects[GameScene.objectCount - 1];
        // The new enemy is active (state[0] 0) with state[4] 1 and a sprite while its flash plays.
        assertEquals(0, spawned.state[0]);
        assertEquals(1, spawned.state[4]);
        assertNotNull(spawned.sprite);
        // The flash (sprite 19, animation 1: two steps of 3 ticks) plays once and goes.
        run(6);
        assertNull(spawned.sprite);
        // Sixteen updates after the first, the second enemy is out, the count is spent and the
        // spawner is gone.
        run(10);
        assertEquals(2, count(50, 4));
        assertTrue(spawner.dead);
        assertEquals(0, count(56, -1));
        // A mode-20 nest makes escorts (23) on the world's left half, gun mounts (24) on its right.
        for (int x = 60; x <= 300; x += 240) {
            Mount nest = new Mount(56, x << 10, GameScene.viewY + (100 << 10), 20, 1, 20);
            System.arraycopy(new int[] {1, 20, 2, 2, 0, 4096, 1000, 0, 70, 1024, 0, 0, 0, 0, 0, 1, 5, 0, 0}, 0, nest.state, 0, 19);
            GameScene.addObject(nest);
        }
        run(1);
        assertEquals(1, count(50, 23));
        assertEquals(1, count(50, 24));
    }

    @Test
    public void levelNinesBossIsBeatenByTheCarsFireAndItsEndWinsTheRace() {
        Emulator.raceFromGarage(9);
        boolean reversed = false;
        boolean fullPower = false;
        Actor boss = null;
        // Driving up and firing, as the briefing asks: the boss comes, the car is sent back turned
        // round (phase 4), its first hit there gives it full power (phase 0), then the fight.
        for (int i = 0; i < 2 * GameScene.parTime() && Game.state == 90; i++) {
            Emulator.drive(true, true);
            // Each flag latches once its condition has been seen in any update.
            reversed |= GameScene.gameState == 4 && Player.driveMode == 2;
            // Full power is the car's stored power times 24 / 16 in fixed point: a stored 8 gives
            // 8 << 10 * 24 / 16 = 12288.
            fullPower |= Actor.bossFight && GameScene.gameState == 0 && Player.statPower == (GameScene.carStats[6][2][0] << 10) * 24 / 16;
            // Keeps the last boss seen, since bossTarget may be cleared once the boss is beaten.
            boss = Player.bossTarget != null ? Player.bossTarget : boss;
        }
        Emulator.hold(0);
        assertTrue(reversed);
        assertTrue(fullPower);
        assertTrue(boss.dead);
        assertTrue(Game.bossHits > 0);
        // State 104 is what a won race reaches here.
        assertEquals(104, Game.state);
    }

    @Test
    public void anArrivingEnemyCannotBeHitAndTakesItsModeOnItsStation() {
        emptyRace(0);
        Mount m = enemy(50, 15, 180, 500, 5);
        // Switching to mode 13 keeps the old mode in state[12] and marks state[0] 2.
        m.setMode(13);
        assertEquals(2, m.state[0]);
        assertEquals(15, m.state[12]);
        assertTrue(m.canMount());
        Actor shot = missileAt(m.posX, m.posY);
        run(1);
        // While arriving the missile passes through: no burst, no lost hit points, no hit counted.
        assertEquals(0, shot.state[0]);
        assertEquals(5, m.state[2]);
        assertEquals(0, Game.statHitsFirst);
        // Rises at its speed (4 px) to a quarter of the view's height below its top.
        run(100);
        assertEquals(15, m.state[1]);
        assertEquals(0, m.state[0]);
        // On arrival it takes back mode 15 and stands a quarter of horizonY below the view's top.
        assertEquals(GameScene.horizonY / 4, m.posY - GameScene.viewY);
        assertFalse(m.canMount());
    }

    @Test
    public void aChargerRushesTheCarWithin240PixelsAndWrecksItselfOnIt() {
        emptyRace(0);
        // The far one starts well over 240 px from the car, the near one within it.
        Mount far = enemy(50, 9, 60, 100, 5);
        Mount near = enemy(50, 9, 180, 300, 5);
        run(1);
        assertEquals(0, far.state[13]);
        // Only the near one charges: state[13] 1 with heading state[11] 90, straight down at the
        // car.
        assertEquals(1, near.state[13]);
        assertEquals(90, near.state[11]);
        for (int i = 0; i < 40 && near.state[0] == 0; i++) {
            run(1);
        }
        assertEquals(1, near.state[0]);
        // Running into the car counts as a fourth-kind hit and as a kill.
        assertEquals(1, Game.statHitsFourth);
        assertEquals(1, Game.statKills);
    }

    @Test
    public void rammingCostsHitPointsStunsAndCountsOncePerContact() {
        emptyRace(0);
        // Placed 500 px down, against the car, so the first update is a ram.
        Mount m = enemy(50, 4, 180, 500, 10);
        m.state[6] = 10000;
        run(1);
        assertEquals(10 - Mount.RAM_DAMAGE, m.state[2]);
        // The ram sets state[0] to 34; the enemy is put back on the car to show a lasting contact
        // costs nothing more.
        assertEquals(34, m.state[0]);
        assertEquals(1, Game.statHitsFourth);
        m.posY = Actor.player.posY;
        run(5);
        assertEquals(10 - Mount.RAM_DAMAGE, m.state[2]);
        run(11);
        // Sixteen updates after the ram the enemy is back to state 0.
        assertEquals(0, m.state[0]);
    }

    @Test
    public void theSpecialAttackHitsOncePerAttackActor() {
        emptyRace(0);
        Mount m = enemy(50, 4, 180, 200, 10);
        m.state[6] = 10000;
        Actor.attacking = true;
        // Kind 15 is the attack actor that key 7 makes; three updates over the enemy still cost
        // one ATTACK_DAMAGE.
        GameScene.addObject(new Actor(15, m.posX, m.posY, 19, 0, -1));
        run(3);
        assertEquals(10 - Mount.ATTACK_DAMAGE, m.state[2]);
        assertEquals(1, Game.statHitsThird);
    }

    @Test
    public void aGunMountIsArmouredWhileShutAndShowsItsAimByItsStage() {
        emptyRace(5);
        Mount m = enemy(50, 22, 180, 200, 5);
        // tickCount is set just before the lock changes: from 78 one update leaves it open and the
        // next shuts it.
        GameScene.tickCount = 78;
        run(1);
        assertFalse(Mount.mountLocked);
        // The car is straight below: an aim of 90 degrees is the third eighth, column 10.
        assertEquals(10, m.stage.col);
        assertEquals(0, m.stage.row);
        run(1);
        assertTrue(Mount.mountLocked);
        assertEquals(1, m.stage.row);
        Actor shot = missileAt(m.posX, m.posY);
        run(1);
        // While shut the missile bursts on it but takes no hit points.
        assertEquals(1, shot.state[0]);
        assertEquals(5, m.state[2]);
        // From 119 the next update opens it again, and this missile does MISSILE_DAMAGE.
        GameScene.tickCount = 119;
        missileAt(m.posX, m.posY);
        run(1);
        assertFalse(Mount.mountLocked);
        assertEquals(5 - Mount.MISSILE_DAMAGE, m.state[2]);
    }

    @Test
    public void minesAreDroppedAndGoOffUnderTheCar() {
        emptyRace(0);
        Mount m = enemy(50, 8, 180, 300, 5);
        // With a countdown of 5, mode 8 drops a mine (kind 70, arg 6) within five updates.
        m.state[6] = 5;
        run(5);
        assertEquals(1, count(70, 6));
        Actor mine = GameScene.objects[GameScene.objectCount - 1];
        assertTrue(mine.parent == m);
        assertEquals(Mount.MINE_FUSE, mine.state[2]);
        // No more drops; the mine is moved under the car.
        m.state[6] = 10000;
        mine.posX = Actor.player.posX;
        mine.posY = Actor.player.posY;
        run(1);
        // The mine goes off (state[0] 1) on the update it meets the car and sets state[3] on the
        // next.
        assertEquals(1, mine.state[0]);
        run(1);
        assertEquals(1, mine.state[3]);
    }

    @Test
    public void aStationKeeperHoldsItsPlaceInTheMovingViewThenLeavesWithoutAKill() {
        emptyRace(0);
        Mount m = enemy(50, 29, 180, 100, 5);
        m.state[6] = 10000;
        run(1);
        // On its first update it stores its place as 100 px below the view's top, in state[10].
        assertEquals(100 << 10, m.state[10]);
        Actor.player.posX = 100 << 10;
        // Sixty updates of 4 px up move the car 240 px so the view scrolls with it.
        for (int i = 0; i < 60; i++) {
            Actor.player.posY -= 4096;
            run(1);
        }
        assertTrue(GameScene.viewY < GameScene.worldHeight - GameScene.horizonY - (100 << 10));
        // It stays within 8 px of its stored place in the moving view and ends at the car's x of
        // 100 px.
        assertTrue(Math.abs(m.posY - GameScene.viewY - m.state[10]) <= 8192);
        assertEquals(100 << 10, m.posX);
        // One update short of STATION_TICKS, so the next update makes it leave (state[0] 8).
        m.state[13] = Mount.STATION_TICKS - 1;
        run(1);
        assertEquals(8, m.state[0]);
        for (int i = 0; i < 100 && !m.dead; i++) {
            run(1);
        }
        assertTrue(m.dead);
        assertEquals(0, Game.statKills);
    }

    @Test
    public void aGroundVehicleDoesNotDriveIntoAWall() {
        emptyRace(0);
        // y is 300 px below the view's top, in world pixels.
        int y = (GameScene.viewY >> 10) + 300;
        int wall = 7;
        // Tiles are 24 px wide; this searches from column 7 leftward for a column whose tile
        // centre at y is a wall (tile 1).
        while (GameScene.tileAt(wall * 24 + 12, y) != 1) {
            wall--;
        }
        // Starts two columns right of the wall, at a column centre, with a path ending on the wall
        // tile's centre.
        Mount m = enemy(51, 4, wall * 24 + 60, 300, 5);
        m.state[6] = 10000;
        m.pathX = new int[] {wall * 24 + 12 << 10};
        m.pathY = new int[] {m.posY};
        m.pathZ = new int[] {4};
        m.pathIndex = 0;
        assertTrue(m.canMount());
        for (int i = 0; i < 20; i++) {
            run(1);
            // At every update its tile is not a wall, and within 20 updates it gives up its path.
            assertTrue(GameScene.tileAt(m.posX >> 10, m.posY >> 10) != 1);
        }
        assertEquals(-1, m.pathIndex);
    }
}
