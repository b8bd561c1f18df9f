/*
 * Tests the main menu, reached before each test by Host.menu, which also sets menuIndex 0 and
 * screenState -1. choose() picks an item by writing menuIndex and pressing FIRE rather than
 * stepping the cursor. Tests that quit leave the host without the game, and the next Host.menu
 * starts it again through Host.start.
 */
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    Object menu;

    @Before
    public void toTheMenu() {
        Host.menu();
        menu = Host.get(Host.canvas, "menuCanvas");
    }

    void choose(int index) {
        Host.set(menu, "menuIndex", index);
        Host.key(Host.FIRE);
    }

    @Test
    public void soundQuestionLeadsThroughTheLogoToTheMenu() {
        // restart stops the running loop and launches the game afresh, so the sound question comes
        // first.
        Host.restart();
        Host.await("the sound question", 5000, () -> Host.num("state") == 8);
        Host.key(Host.SOFT_LEFT);
        Host.await("the logo", 2000, () -> Host.num("state") == 10);
        assertTrue(Host.flag(Host.canvas.getClass(), "musicOn"));
        Host.await("the menu", 10000, () -> Host.num("state") == 1);
    }

    @Test
    public void upAndDownWrapRoundTheSevenItems() {
        // UP from item 0 wraps to item 6.
        Host.key(Host.UP);
        assertEquals(6, Host.num(menu, "menuIndex"));
        // From 6, the keys go to 0, 1 and 2, with '8' acting as DOWN.
        Host.key(Host.DOWN, '8', Host.DOWN);
        assertEquals(2, Host.num(menu, "menuIndex"));
    }

    @Test
    public void soundItemTurnsTheMusicOnAndOff() {
        Class<?> game = Host.canvas.getClass();
        boolean on = Host.flag(game, "musicOn");
        choose(3);
        assertEquals(!on, Host.flag(game, "musicOn"));
        choose(3);
        assertEquals(on, Host.flag(game, "musicOn"));
        // After three toggles the music is opposite to its start, and the MMAPI Player is started
        // exactly when it is on.
        choose(3);
        Player music = (Player) Host.get(Host.get(Host.canvas, "musicPlayer"), "player");
        assertEquals(!on, music.getState() == Player.STARTED);
    }

    @Test
    public void helpTurnsPagesAndGoesBack() {
        choose(4);
        Host.await("the help", 3000, () -> Host.num(menu, "subState") == 1);
        // Four DOWNs leave scrollPage at 3, and UP takes it back to 2.
        Host.key(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN);
        assertEquals(3, Host.num(menu, "scrollPage"));
        Host.key(Host.UP);
        assertEquals(2, Host.num(menu, "scrollPage"));
        Host.key(Host.SOFT_RIGHT);
        Host.await("the menu", 3000, () -> Host.num(menu, "screenState") == -1);
        choose(5);
        Host.await("the about text", 3000, () -> Host.num(menu, "subState") == 1);
        Host.key(Host.SOFT_RIGHT);
        Host.await("the menu", 3000, () -> Host.num(menu, "screenState") == -1);
    }

    @Test
    public void continueWithNoSaveLeavesTheMenuAsItIs() {
        // With no save, item 1 keeps the menu on screen.
        choose(1);
        assertEquals(-1, Host.num(menu, "screenState"));
        assertEquals(1, Host.num("state"));
    }

    @Test
    public void exitAsksFirstThenTheMoreGamesScreenQuits() {
        choose(6);
        assertEquals(6, Host.num(menu, "screenState"));
        // The left soft key cancels the exit question; the right one leads to screen 7, where the
        // left soft key quits.
        Host.key(Host.SOFT_LEFT);
        assertEquals(-1, Host.num(menu, "screenState"));
        choose(6);
        Host.key(Host.SOFT_RIGHT);
        assertEquals(7, Host.num(menu, "screenState"));
        assertNotNull(Host.get(menu, "moreGameImage"));
        Host.key(Host.SOFT_LEFT);
        // running() turns false once the host's current MIDlet is no longer the game.
        Host.await("the game to quit", 2000, () -> !Host.running());
    }

    @Test
    public void moreGamesItemOpensTheLinkAndQuits() {
        choose(2);
        Host.await("the game to quit", 2000, () -> !Host.running());
        assertFalse(Host.running());
    }
}
