/*
 * Checks that the chosen difficulty scales enemy health and the continue cost but not the hero,
 * and that the hero select walks between heroes before stage 11 and its story begin.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    private static int health(String type) throws Exception {
        return Game.getInt(Game.get(type), "maxHealth");
    }

    /* Holds a direction for one tick, then lets the hero finish the walk to the next one. */
    static void walk(int keyCode) throws Exception {
        Game.invoke("handleKeyPressed", keyCode);
        Game.tick();
        Game.invoke("handleKeyReleased", keyCode);
        Game.ticks(30);
    }

    @Test
    public void difficultyScalesTypesAndCostThenHeroSelectStartsStageEleven() throws Exception {
        Game.menu();
        Game.select(3);
        Game.select(10);
        assertEquals(2500, Game.getInt("continueCost"));
        // Difficulty 1 gives the gnome 30 * 10 / 16 = 18 health at a cost of 2500; difficulty 3
        // gives 30 * 14 / 10 = 42 at a cost of 7500.
        assertEquals(30 * 10 / 16, health("gnome"));
        assertEquals(150, health("knight"));
        Game.tap(-7);
        Game.select(3);
        Game.select(12);
        assertEquals(7500, Game.getInt("continueCost"));
        assertEquals(30 * 14 / 10, health("gnome"));
        assertEquals(150, health("knight"));
        assertEquals(-4, Game.getInt("screenState"));

        Object player = Game.get("player");
        // From the starting hero, right reaches the Amazon, then left twice passes the Knight to
        // reach the Wizard.
        walk(-4);
        assertEquals(Game.get("amazon"), Game.get(player, "spec"));
        walk(-3);
        assertEquals(Game.get("knight"), Game.get(player, "spec"));
        walk(-3);
        assertEquals(Game.get("wizard"), Game.get(player, "spec"));

        Game.tap(-5);
        assertEquals(11, Game.getInt("level"));
        assertEquals(-12, Game.getInt("screenState"));
        assertEquals(0, Game.getInt("storyIndex"));
        Game.tap(-5);
        assertEquals(-1, Game.getInt("screenState"));
    }
}
