/*
 * Starts the game, ticks, taps key -5 and ticks again, then checks that screenState moves from -3
 * to -2 and the current menu equals the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashGivesWayToTheMainMenuOnAKey() throws Exception {
        Game.start();
        assertEquals(-3, Game.getInt("screenState"));
        Game.tick();
        Game.tap(-5);
        Game.tick();
        assertEquals(-2, Game.getInt("screenState"));
        assertEquals(Game.get("mainMenu"), Game.get("currentMenu"));
    }
}
