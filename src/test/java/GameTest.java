/*
 * Drives the game inside MicroEmulator's headless host through Host, which reaches the game's
 * fields and methods by name. Each test first puts the one shared game into a known place with
 * Host.menu or Host.stage, and often empties the stage with Host.clear. It then presses keys,
 * writes fields directly and polls fields until the expected value appears; if the value never
 * comes, a timeout fails the test. The numbers compared with state, action and similar fields are
 * the game's own codes, named only by each await's message.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GameTest {
    /**
     * Item kinds that item() puts in the fifth value of its row; the item test checks each by the
     * effect it expects.
     */
    static final int HEAL = 12, POWER = 14, COINS = 20, BAT = 16;

    /**
     * Host.num accepts a Byte or an Integer field, so any of the player's byte or int fields can
     * be read this way.
     */
    static int player(String name) {
        return Host.num(Host.player(), name);
    }

    static void awaitAction(int action) {
        // Polls every 20 ms and fails the test after 5 s, naming the action number that never
        // came.
        Host.await("the player's action " + action, 5000, () -> player("action") == action);
    }

    /** An enemy of world 0 beside the player, facing it, in the action given. */
    static Object enemy(int action, int hp) {
        // The action goes in the fifth value and hp in the ninth; every other value is fixed.
        return Host.spawn(3, 5, 5, 0, action, 0, 2, 113, hp, 30, 50);
    }

    static Object item(int kind) {
        Object item = Host.spawn(2, 4, 5, 0, kind, 0, 3, 0, 0, 0, 0);
        Host.set(item, "bounceStep", 12);
        return item;
    }

    static int enemies() {
        int count = 0;
        // Vector.toArray copies the list under its lock, so sprites that the game thread adds or
        // removes meanwhile cannot break the loop.
        for (Object sprite : Host.sprites().toArray()) {
            // Only layer 2 counts here, though strike() also aims at layer 1.
            count += Host.num(sprite, "layer") == 2 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void newGameShowsTheStoryThenTheFirstStageWithItsMissionBox() {
        // Host.menu leaves the menu on item 0, so this FIRE takes the first item.
        Host.menu();
        Host.key(Host.FIRE);
        Host.await("the story", 10000, () -> Host.num("state") == 9 && Host.num("textState") == 0);
        Host.key(Host.FIRE);
        // Host.key waits until the host's event thread has delivered each press, so the new page
        // can be checked at once without polling.
        assertEquals(1, Host.num("textState"));
        Host.key(Host.FIRE);
        assertEquals(4, Host.num("dialogTextStart"));
        // The right soft key leaves the story early; the first stage then opens with dialogStep 1.
        Host.key(Host.SOFT_RIGHT);
        Host.await("world 0", 10000, () -> Host.num("state") == 3 && Host.num("dialogStep") == 1);
        assertEquals(0, Host.num("worldId"));
        Host.key(Host.FIRE, Host.FIRE);
        Host.await("the reminder to pass", 5000, () -> Host.num("dialogStep") == 5);
        Host.key(Host.FIRE);
        // sceneActive turning false marks the end of the opening scene.
        Host.await("play", 2000, () -> !Host.flag(Host.canvas, "sceneActive"));
    }

    @Test
    public void playerWalksWithArrowsAndDigits() {
        // Host.stage starts world 0's first stage with its opening scene skipped, whatever the
        // previous test left.
        Host.stage(0, 0);
        // Only the player remains, so nothing can stop or push the walk.
        Host.clear();
        int x = player("posX"), y = player("posY");
        Host.hold(Host.RIGHT, 300);
        assertTrue(player("posX") > x);
        assertEquals(1, player("facing"));
        x = player("posX");
        // Digit keys move like the arrows: '4' moves left and '8' moves down, with posY growing
        // downward.
        Host.hold('4', 300);
        assertTrue(player("posX") < x);
        assertEquals(0, player("facing"));
        Host.hold('8', 300);
        assertTrue(player("posY") > y);
        y = player("posY");
        Host.hold(Host.UP, 300);
        assertTrue(player("posY") < y);
    }

    @Test
    public void fireChainsPunchesAndTheSkillCostsPower() {
        Host.stage(0, 0);
        Host.clear();
        Host.key(Host.FIRE);
        assertEquals(13, player("action"));
        // The second FIRE comes only after the first punch has passed its first frame; the chain
        // then reaches action 14 and falls back to 0.
        Host.await("the punch's second frame", 2000, () -> player("frameIndex") > 1);
        Host.key(Host.FIRE);
        awaitAction(14);
        awaitAction(0);
        // The skill on '0' takes 30 power: 31 leaves 1, and with 1 left a second press leaves the
        // player in action 0.
        Host.set(Host.player(), "power", 31);
        Host.key('0');
        assertEquals(21, player("action"));
        assertEquals(1, player("power"));
        awaitAction(0);
        Host.key('0');
        assertEquals(0, player("action"));
    }

    @Test
    public void enemiesHurtAndKnockBackThePlayerWhoLosesALifeWithoutHp() {
        Host.stage(0, 0);
        Host.clear();
        // Being hit puts the player in action 5 with hp at 85.
        enemy(13, 250);
        awaitAction(5);
        assertEquals(85, player("hp"));
        // With hitStreak forced to 6, the next hit is expected to be the knock-back, action 7,
        // which moves posX left.
        Host.set(Host.canvas, "hitStreak", 6);
        int x = player("posX");
        awaitAction(7);
        Host.await("the knock-back", 2000, () -> player("posX") < x);
        awaitAction(0);
        // With 10 hp and invincibility off, the next blow ends a life: action 32 follows, then
        // lives reads 2 and hp is refilled to 100.
        Host.set(Host.player(), "hp", 10);
        Host.set(Host.canvas, "invincible", false);
        enemy(13, 250);
        awaitAction(32);
        awaitAction(0);
        assertEquals(2, Host.num("lives"));
        assertEquals(100, player("hp"));
    }

    @Test
    public void enemiesWalkToThePlayer() {
        Host.stage(0, 0);
        Host.clear();
        Object enemy = Host.spawn(3, 14, 5, 0, 0, 0, 2, 0, 250, 30, 50);
        // The enemy starts in action 0 further right than enemy() places its enemies, and must
        // come below posX 200 on its own within 10 s.
        Host.await("the enemy to come near", 10000, () -> Host.num(enemy, "posX") < 200);
    }

    @Test
    public void blowsKillEnemiesForCoinsAndKillsAndTheyDropItems() {
        Host.stage(0, 0);
        Host.clear();
        // With 20 hp, one punch kills it: stageEvent counts the kill and coinCount reaches 30.
        Object enemy = enemy(2, 20);
        Host.key(Host.FIRE);
        Host.await("the enemy to die", 5000, () -> !Host.sprites().contains(enemy));
        assertEquals(1, Host.num("stageEvent"));
        assertEquals(30, Host.num("coinCount"));
        boolean dropped = false;
        for (Object sprite : Host.sprites().toArray()) {
            // Any layer-3 sprite in action 13 counts as the drop.
            dropped |= Host.num(sprite, "layer") == 3 && Host.num(sprite, "action") == 13;
        }
        assertTrue(dropped);
    }

    @Test
    public void monstersOfTheBossSetDieOnceForTheirCoinsAndKill() {
        Host.stage(0, 2);
        Host.clear();
        int coins = Host.num("coinCount");
        Object monster = Host.spawn(4, 5, 5, 0, 0, 0, 2, 0, 20, 30, 50);
        // strike() sets the monster's hp to 1, puts the player 30 to its left facing it and
        // presses FIRE.
        Host.strike();
        Host.await("the monster to die", 5000, () -> !Host.sprites().contains(monster));
        assertEquals(1, Host.num("stageEvent"));
        // Exactly one kill and one gain of 30 coins show that the death is scored once.
        assertEquals(coins + 30, Host.num("coinCount"));
    }

    @Test
    public void itemsHealFillPowerGiveCoinsOrArmThePlayerForThreeUses() {
        Host.stage(0, 0);
        Host.clear();
        Host.set(Host.player(), "hp", 70);
        // Worked values: heal takes hp from 70 to 100, the power item takes power from 50 to 90,
        // and the coin item adds 200.
        item(HEAL);
        Host.key(Host.FIRE);
        assertEquals(100, player("hp"));
        awaitAction(0);
        Host.set(Host.player(), "power", 50);
        item(POWER);
        Host.key(Host.FIRE);
        assertEquals(90, player("power"));
        awaitAction(0);
        int coins = Host.num("coinCount");
        item(COINS);
        Host.key(Host.FIRE);
        assertEquals(coins + 200, Host.num("coinCount"));
        awaitAction(0);
        // After the bat the player is in action 1; each FIRE swings, action 20, and the loop waits
        // for each swing to end, leaving action 0 and no heldWeapon after the third.
        item(BAT);
        Host.key(Host.FIRE);
        awaitAction(1);
        for (int use = 0; use < 3; use++) {
            Host.key(Host.FIRE);
            assertEquals(20, player("action"));
            Host.await("the swing to end", 3000, () -> player("action") != 20);
        }
        assertEquals(0, player("action"));
        assertNull(Host.get(Host.canvas, "heldWeapon"));
    }

    @Test
    public void every5000CoinsBuyALife() {
        Host.stage(0, 0);
        // 5100 coins buy one life: lives goes from 3 to 4 and 5000 is taken, leaving 100.
        Host.set(Host.canvas, "coinCount", 5100);
        Host.set(Host.canvas, "lives", 3);
        Host.await("the extra life", 3000, () -> Host.num("lives") == 4);
        assertEquals(100, Host.num("coinCount"));
    }

    @Test
    public void wavesComeAtKillCountsAndPhasesOpenToTheNextStage() {
        Host.stage(0, 0);
        Host.clear();
        // With stageEvent at 3, this kill is the fourth, which brings a wave of four layer-2
        // enemies.
        Host.set(Host.canvas, "stageEvent", 3);
        enemy(2, 1);
        Host.key(Host.FIRE);
        Host.await("the wave", 5000, () -> Host.num("stageEvent") == 4);
        assertEquals(4, enemies());
        Host.clear();
        Host.set(Host.player(), "posX", 450);
        Host.sleep(300);
        // At 4 kills, phase stays 0 even with the player at posX 450; 8 kills open phase 1 with
        // bounds 240 to 960.
        assertEquals(0, Host.num("phase"));
        Host.set(Host.canvas, "stageEvent", 8);
        Host.await("the next phase", 2000, () -> Host.num("phase") == 1);
        assertEquals(240, Host.num("leftBound"));
        assertEquals(960, Host.num("rightBound"));
        Host.set(Host.canvas, "stageEvent", 18);
        Host.set(Host.player(), "posX", 930);
        // 18 kills with the player at posX 930 bring state 2, then stage 1 loads in state 3.
        Host.await("the wipe", 5000, () -> Host.num("state") == 2);
        Host.await("the next stage", 10000, () -> Host.num("state") == 3);
        assertEquals(1, Host.num("stageId"));
        Host.await("the surrounded scene", 5000, () -> Host.flag(Host.canvas, "sceneActive"));
        // playUntil presses FIRE while a scene runs, so the surrounded scene is both seen and
        // passed.
        Host.playUntil("the surrounded scene to pass", 10000, () -> Host.flag(Host.canvas, "surroundSeen") && !Host.flag(Host.canvas, "sceneActive"));
        assertTrue(Host.flag(Host.canvas, "surroundSeen"));
    }

    @Test
    public void pauseMenuResumesTogglesMusicShowsHelpAndSavesForContinue() {
        Host.stage(0, 2);
        Host.key(Host.SOFT_LEFT);
        assertEquals(4, Host.num("state"));
        // musicOn is static, so it is read from the class.
        boolean music = Host.flag(Host.canvas.getClass(), "musicOn");
        Host.key(Host.DOWN, Host.FIRE);
        assertEquals(!music, Host.flag(Host.canvas.getClass(), "musicOn"));
        // FIRE toggles the music back, then DOWN and FIRE open the help.
        Host.key(Host.FIRE, Host.DOWN, Host.FIRE);
        assertEquals(music, Host.flag(Host.canvas.getClass(), "musicOn"));
        Host.await("the help", 2000, () -> Host.num("helpPhase") == 1);
        Host.key(Host.SOFT_RIGHT);
        Host.await("the pause menu", 2000, () -> Host.num("menuSubState") == -1);
        // UP, UP and FIRE resume play from the pause menu.
        Host.key(Host.UP, Host.UP, Host.FIRE);
        assertEquals(3, Host.num("state"));
        Host.set(Host.canvas, "lives", 2);
        Host.set(Host.canvas, "coinCount", 1234);
        // Pausing again with UP, FIRE and the right soft key leaves for the menu and keeps 2 lives
        // and 1234 coins for Continue, menu item 1.
        Host.key(Host.SOFT_LEFT, Host.UP, Host.FIRE, Host.SOFT_RIGHT);
        Host.await("the menu", 5000, () -> Host.num("state") == 1);
        assertEquals(0, Host.num("worldId"));
        Host.set(Host.get(Host.canvas, "menuCanvas"), "menuIndex", 1);
        Host.key(Host.FIRE);
        Host.await("the saved stage", 10000, () -> Host.num("state") == 3);
        assertEquals(2, Host.num("stageId"));
        assertEquals(2, Host.num("lives"));
        assertEquals(1234, Host.num("coinCount"));
    }

    /** The player, alone with one life's last HP, is struck down by an enemy. */
    static void loseTheLastLife() {
        Host.clear();
        Host.set(Host.canvas, "lives", 0);
        Host.set(Host.player(), "hp", 1);
        enemy(13, 250);
        // The wait succeeds only if the enemy's blow ends the last life and state 6 follows.
        Host.await("the game over question", 10000, () -> Host.num("state") == 6);
    }

    @Test
    public void gameOverPlaysTheStageAgainOrSavesAndGoesToTheMenu() {
        Host.stage(0, 0);
        loseTheLastLife();
        // The right soft key replays the stage with 3 lives; the left one leads to the menu and
        // leaves saveData non-empty.
        Host.key(Host.SOFT_RIGHT);
        Host.await("the stage again", 10000, () -> Host.num("state") == 3);
        assertEquals(3, Host.num("lives"));
        loseTheLastLife();
        Host.key(Host.SOFT_LEFT);
        Host.await("the menu", 5000, () -> Host.num("state") == 1);
        assertFalse((Boolean) Host.call(Host.get(Host.canvas, "saveData"), "isEmpty"));
    }

    @Test
    public void leavingTheAppPausesTheGameUntilFire() {
        Host.stage(0, 0);
        // Calls pauseApp as the host does when the app is left.
        org.microemu.MIDletBridge.getMIDletAccess(Host.midlet).pauseApp();
        assertTrue(Host.flag(Host.canvas, "paused"));
        // Other keys leave the game paused; FIRE resumes it.
        Host.key(Host.RIGHT);
        assertTrue(Host.flag(Host.canvas, "paused"));
        Host.key(Host.FIRE);
        assertFalse(Host.flag(Host.canvas, "paused"));
    }
}
