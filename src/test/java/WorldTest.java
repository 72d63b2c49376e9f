/*
 * Races every level, then single levels, through the emulator and checks the world they build: the
 * start, waves, cutscenes, chained events that change tiles, launchers, nests, band loading and
 * the object list's update. No method order is fixed, so each test starts its own race with
 * Emulator.race or raceFromGarage instead of relying on an earlier one. Positions are fixed point
 * with 10 fraction bits, and posY falls as the car drives up the road.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The race world: loading each level through the race load, the level format and the lists. */
public class WorldTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start();
    }

    @Test
    public void everyLevelLoadsThroughTheRaceLoadAndShowsItsStart() {
        // The message names the level when no enemy of type 50 or 51 is in view at the start.
        for (int level = 0; level <= 9; level++) {
            Emulator.race(level);
            assertNotNull(Actor.player);
            // 60 << 10 = 61440, which puts the car 60 pixels above the world's bottom.
            assertEquals(GameScene.worldHeight - (60 << 10), Actor.player.posY);
            int enemiesInView = 0;
            for (int i = 0; i < GameScene.objectCount; i++) {
                Actor actor = GameScene.objects[i];
                if ((actor.type == 50 || actor.type == 51) && actor.isInView()) {
                    enemiesInView++;
                }
            }
            assertTrue("level " + level, enemiesInView > 0);
            assertTrue(Actor.roundLengths.length > 0);
        }
    }

    @Test
    public void aWaveEndsOnItsTimerDropsItsPickupsAndThePendingWaveFollows() {
        Emulator.raceFromGarage(3);
        while (!GameScene.waveActive) {
            Emulator.drive(true, false);
        }
        // The car stays to watch: the hook drops at most three pickups, then the timer pulls it in.
        Emulator.hold(0);
        Actor lead = Player.waveLead;
        // The count is taken before the hook drops anything, so the three new pickups show in the
        // second count.
        int items = MountTest.count(20, -1);
        while (lead.state[1] < 3) {
            Emulator.step(1);
        }
        assertEquals(0, GameScene.waveTimer);
        assertEquals(items + 3, MountTest.count(20, -1));
        while (Player.waveLead == lead) {
            Emulator.step(1);
        }
        assertTrue(lead.dead);
        // The pending wave: the trigger's second run, with none after it.
        assertTrue(GameScene.waveActive);
        assertTrue(Player.waveLead != null);
        assertFalse(GameScene.pendingWave);
    }

    @Test
    public void aCutsceneTriggerEntersItsPhaseAndTheCutscenesEndLeavesIt() {
        Emulator.raceFromGarage(2);
        int y = 0;
        while (GameScene.gameState != 3) {
            // y keeps the position from before the last step, so the check below measures the jump
            // made on entering phase 3.
            y = Actor.player.posY;
            Emulator.drive(true, false);
        }
        // 103 puts the car ahead, 24 px below the aim marker, the camera holding it mid-view.
        assertTrue(y - Actor.player.posY > 40 << 10);
        assertTrue(Player.cameraLocked);
        assertEquals(3, Player.cameraStyle);
        // CUTSCENE_TICKS + 1 steps end the cutscene.
        for (int i = 0; i <= Player.CUTSCENE_TICKS; i++) {
            Emulator.drive(true, false);
        }
        assertEquals(0, GameScene.gameState);
        assertFalse(Player.cameraLocked);
    }

    @Test
    public void aRoundsChainedEvents10OpenTheGateAcrossTheRoad() {
        Emulator.raceFromGarage(1);
        int walls = walls();
        // roundIndex is -1 outside a round, so the test drives until a round starts, then only
        // steps, without driving, until it ends.
        while (Actor.roundIndex == -1) {
            Emulator.drive(true, false);
        }
        while (Actor.roundIndex != -1) {
            Emulator.step(1);
        }
        // The gate's tiles between the road's walls, three spans linked into one, are road.
        assertEquals(walls - 13, walls());
        // With the gate open, driving on reaches state 104, the won end that RaceTest also checks.
        while (Game.state == 90) {
            Emulator.drive(true, false);
        }
        assertEquals(104, Game.state);
    }

    static int walls() {
        int n = 0;
        // Each row's own length is used, so rows of different lengths are counted in full.
        for (int row = 0; row < GameScene.tiles.length; row++) {
            for (int column = 0; column < GameScene.tiles[row].length; column++) {
                n += GameScene.tiles[row][column] == 1 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void aLevelsLauncherRisesAndBurstsThreeShotsAtATime() {
        Emulator.raceFromGarage(2);
        Actor launcher = PlayerTest.first(2);
        int y = launcher.posY;
        while (MountTest.count(70, 2) == 0) {
            Emulator.drive(true, false);
        }
        // posY fell, so the launcher moved up the road before firing.
        assertTrue(launcher.posY < y);
        assertEquals(3, MountTest.count(70, 2));
        assertTrue(GameScene.objects[GameScene.objectCount - 1].isNearView());
    }

    @Test
    public void levelFourRacesTheChosenCarAfterAFreshStart() {
        // As a fresh start leaves them: no race has set the car's stats.
        Player.statPower = Player.statTorque = Player.statBoost = Player.statSpeed = Player.statGrip = Player.statBrake = 0;
        Emulator.raceFromGarage(4);
        int y = Actor.player.posY;
        for (int i = 0; i < 40; i++) {
            Emulator.drive(true, false);
        }
        // More than 100 pixels up the road in 40 steps shows that the car drove with usable stats.
        assertTrue(y - Actor.player.posY > 100 << 10);
    }

    @Test
    public void aNestSendsOutItsEnemiesAsTheCarComesUp() {
        Emulator.raceFromGarage(5);
        Actor nest = PlayerTest.first(56);
        assertEquals(0, nest.state[0]);
        // state[15] is treated as a spawn count: the test drives until it changes, and the nest
        // must then be near the view.
        int spawns = nest.state[15];
        while (nest.state[15] == spawns) {
            Emulator.drive(true, false);
        }
        assertTrue(nest.isNearView());
    }

    @Test
    public void objectsLoadedBandByBandAreTheObjectsOfOnePass() {
        Emulator.race(3);
        int byBands = GameScene.objectCount;
        GameScene.clearLevel();
        // Loading the whole level in one pass after clearLevel must give the same count as the
        // band-by-band load that race(3) did.
        GameScene.setupRace(true, false);
        assertEquals(byBands, GameScene.objectCount);
    }

    @Test
    public void actorsMadeDuringAnUpdateJoinAfterItAndTheDeadLeave() {
        Emulator.race(0);
        int count = GameScene.objectCount;
        Actor.player.state[0] = 0;
        GameScene.objects[0].dead = true;
        Actor spawner = new Actor(2, 180 << 10, GameScene.viewY + (100 << 10), -1, 0, -1);
        spawner.state[1] = spawner.posY;
        spawner.state[2] = 3;
        GameScene.addObject(spawner);
        GameScene.updateWorld();
        // The spawner's first burst of three shots joins after the update; the dead actor leaves.
        assertEquals(count + 1 + 3 - 1, GameScene.objectCount);
        // The enemies' shots chase the cars; the aim marker chooses among enemies in view.
        assertEquals(Actor.player, GameScene.enemies[0]);
        assertTrue(GameScene.activeEnemyCount > 0);
        for (int i = 0; i < GameScene.activeEnemyCount; i++) {
            assertTrue(GameScene.enemyBuffer[i].type == 50 || GameScene.enemyBuffer[i].type == 51);
        }
    }
}
