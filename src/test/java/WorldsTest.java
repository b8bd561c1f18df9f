/*
 * Plays whole worlds and boss fights inside the headless host. playWorld starts a world's story at
 * a given levelIndex and lets Host.playUntil walk and punch through it for up to ten minutes,
 * until the next world's story shows. The boss tests write stage fields such as the kill count and
 * sceneStep directly, spawn sprites, and punch with punchUntil until a field changes.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class WorldsTest {
    static void playWorld(int world, int levelIndex, int nextStory) {
        Host.story(world, levelIndex);
        Host.playUntil("world " + (world + 1) + "'s story", 600000, () -> Host.num("worldId") == world + 1 && Host.num("state") == 9);
        // levelIndex rises by two for each world after the first: world 2 starts at 3, and the
        // next story opens at 5.
        assertEquals(nextStory, Host.num("levelIndex"));
    }

    @Test
    public void worldZeroPlaysThroughToWorldOnesStory() {
        playWorld(0, 0, 1);
    }

    @Test
    public void worldOnePlaysThroughToWorldTwosStory() {
        playWorld(1, 1, 3);
    }

    @Test
    public void worldTwoPlaysThroughToWorldThreesStory() {
        playWorld(2, 3, 5);
    }

    @Test
    public void worldThreePlaysThroughToWorldFoursStory() {
        playWorld(3, 5, 7);
    }

    @Test
    public void worldFourPlaysThroughToWorldFivesStory() {
        playWorld(4, 7, 9);
    }

    @Test
    public void worldFivePlaysThroughToTheWinScreen() {
        Host.story(5, 9);
        // Once state 7 shows, its right soft key returns to the menu.
        Host.playUntil("the win screen", 600000, () -> Host.num("state") == 7);
        Host.key(Host.SOFT_RIGHT);
        Host.await("the menu", 5000, () -> Host.num("state") == 1);
    }

    /** Punches whenever the player stands ready, until the check holds. */
    static void punchUntil(String what, Host.Check check) {
        long end = System.currentTimeMillis() + 10000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out punching until " + what);
            }
            // FIRE is pressed only while the player is in action 0, and never while another action
            // runs.
            if (Host.num(Host.player(), "action") == 0) {
                Host.key(Host.FIRE);
            }
            Host.sleep(30);
        }
    }

    @Test
    public void worldTwosWavesCostLivesAtTheLeftEdgeAndFallToTheEndlessGun() {
        Host.stage(2, 0);
        Host.clear();
        // two of the wave stand out of range, or the stage would call its boss's next scene
        Host.spawn(3, 28, 2, 0, 3, 0, 2, 0, 1, 4, 50);
        Host.spawn(3, 29, 8, 0, 3, 0, 2, 0, 1, 4, 50);
        Object runner = Host.spawn(3, 1, 5, 0, 3, 0, 2, 0, 1, 4, 50);
        // Velocity -4 sends this one left, and its reaching the edge costs a life, action 32,
        // after which the player returns to action 31.
        Host.call(runner, "setVelocity", -4, 0);
        Host.await("the life lost", 5000, () -> Host.num(Host.player(), "action") == 32);
        Host.await("the gun again", 5000, () -> Host.num(Host.player(), "action") == 31);
        assertTrue(Host.num("lives") < 3);
        int lives = Host.num("lives"), coins = Host.num("coinCount");
        for (int shot = 0; shot < 2; shot++) {
            Object target = Host.spawn(3, 8, 5, 0, 3, 0, 2, 0, 1, 4, 50);
            // Each shot waits for the player's finished flag; FIRE then gives action 12, and the
            // target is removed.
            Host.await("the gun ready", 2000, () -> Host.flag(Host.player(), "finished"));
            Host.key(Host.FIRE);
            assertEquals(12, Host.num(Host.player(), "action"));
            Host.await("the shot down", 5000, () -> !Host.sprites().contains(target));
            Host.await("the gun again", 5000, () -> Host.num(Host.player(), "action") == 31);
        }
        assertEquals(lives, Host.num("lives"));
        // Two kills cost no lives and add 8 coins, 4 each.
        assertEquals(coins + 8, Host.num("coinCount"));
    }

    @Test
    public void worldThreesBossHoldsOnUntilFifteenKillsThenCallsHelpAtTwoThirds() {
        Host.stage(3, 2);
        Host.clear();
        Host.set(Host.canvas, "sceneStep", 3);
        Host.set(Host.canvas, "stageEvent", 14);
        Object boss = Host.spawn(4, 5, 5, 0, 0, 0, 1, 0, 3000, 20, 500);
        int hits = Host.num("hitCount");
        punchUntil("a blow on the boss", () -> Host.num("hitCount") > hits);
        // At 14 kills a blow is counted in hitCount, yet the boss keeps 3000 hp; the sleep lets a
        // late blow land before the check.
        Host.sleep(100);
        assertEquals(3000, Host.num(boss, "hp"));
        Host.set(Host.canvas, "stageEvent", 15);
        Host.set(boss, "hp", 2010);
        // At 15 kills and 2010 hp, the boss ends at exactly 2000, two thirds of 3000, and
        // sceneStep 4 begins.
        punchUntil("the boss's call for help", () -> Host.flag(Host.canvas, "sceneActive"));
        assertEquals(4, Host.num("sceneStep"));
        assertEquals(2000, Host.num(boss, "hp"));
    }

    @Test
    public void worldOnesBossTakesItsEnemiesDownWithIt() {
        Host.stage(1, 1);
        Host.clear();
        Object enemy = Host.spawn(3, 12, 3, 0, 15, 0, 2, 0, 250, 30, 50);
        // The new boss, with 1 hp, is stored as bossSprite, which punchUntil polls for action 16.
        Host.set(Host.canvas, "bossSprite", Host.spawn(4, 5, 5, 0, 0, 0, 1, 0, 1, 20, 500));
        punchUntil("the boss's fall", () -> Host.num(Host.get(Host.canvas, "bossSprite"), "action") == 16);
        // The other enemy disappears after the boss falls, and sceneStep then reaches 8.
        Host.await("its enemies to fall", 5000, () -> !Host.sprites().contains(enemy));
        Host.await("the result screen", 10000, () -> Host.num("sceneStep") == 8);
    }

    @Test
    public void worldFivesLastStageOpensOnItsBossInItsLastPhase() {
        Host.stage(5, 1);
        // This stage opens in phase 1 with rightBound 480 and its boss already among the sprites.
        assertEquals(1, Host.num("phase"));
        assertEquals(480, Host.num("rightBound"));
        assertTrue(Host.sprites().contains(Host.get(Host.canvas, "bossSprite")));
    }
}
