import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class WorldsTest {
    static void playWorld(int world, int levelIndex, int nextStory) {
        Host.story(world, levelIndex);
        Host.playUntil("world " + (world + 1) + "'s story", 600000, () -> Host.num("worldId") == world + 1 && Host.num("state") == 9);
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
        Host.playUntil("the win screen", 600000, () -> Host.num("state") == 7);
        Host.key(Host.SOFT_RIGHT);
        Host.await("the menu", 5000, () -> Host.num("state") == 1);
    }
}
