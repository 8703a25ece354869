/*
 * Checks that clearing the last stage plays the closing story and victory screens, and that it
 * stores the unlocked Orc hero so loadUnlocks brings it back and a new game can pick it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import org.junit.Test;

public class FinishTest {

    @Test
    public void lastStageLeadsToStoryVictoryAndAnUnlockedHero() throws Exception {
        Game.menu();
        Game.play(2);
        Game.set("level", Integer.valueOf(53));
        // Stage 53 has no next stage, so the star key leads to story 5.
        Game.tap(42);
        assertEquals(-12, Game.getInt("screenState"));
        assertEquals(5, Game.getInt("storyIndex"));
        Game.tap(-5);
        assertEquals(-14, Game.getInt("screenState"));
        assertEquals("Orc", ((String[]) Game.get("victoryText"))[3]);
        assertEquals(2, Game.track());
        Game.tap(-5);
        assertEquals(-13, Game.getInt("screenState"));

        Vector heroes = (Vector) Game.get("heroes");
        assertEquals(Game.get("orcHero"), heroes.lastElement());
        assertNotNull(Game.invoke("loadBytes", "TW_UNLOCKS"));
        // Dropping the hero and reloading shows that it comes from TW_UNLOCKS, not from memory.
        heroes.removeElementAt(3);
        Game.invoke("loadUnlocks");
        assertEquals(4, heroes.size());
        Game.tap(-5);
        Game.select(3);
        Game.select(11);
        NewGameTest.walk(-3);
        assertEquals(Game.get("orcHero"), Game.get(Game.get("player"), "spec"));
    }
}
