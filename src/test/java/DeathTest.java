/*
 * Checks what follows the hero's death: the continue offer takes its cost from the score, refills
 * health and grants a spell in which blows do no harm. A second fall, or a refused offer, leads to
 * game over and then to the high-score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

public class DeathTest {

    /* A blow that kills the hero, then ticks until its death animation has played. */
    private static void fall() throws Exception {
        Object player = Game.get("player");
        Game.set(player, "health", Integer.valueOf(1));
        Game.invoke("damagePlayer", Integer.valueOf(5), Boolean.TRUE, null);
        assertEquals(15, Game.getInt("messageIndex"));
        // Bounded so a death that never leaves the play state cannot hang the test.
        for (int i = 0; i < 30 && Game.getInt("screenState") == -1; i++) {
            Game.tick();
        }
    }

    @Test
    public void continuePaysAndGrantsGraceElseGameOverLeadsToHighScores() throws Exception {
        Game.menu();
        Game.play(2);
        Game.set("score", Integer.valueOf(6000));
        fall();
        assertEquals(-9, Game.getInt("screenState"));
        Game.tap(-6);
        assertEquals(-10, Game.getInt("screenState"));
        // The continue costs 6000 - 1000 = 5000 points at difficulty 2.
        assertEquals(1000, Game.getInt("score"));
        Object player = Game.get("player");
        assertEquals(150, Game.getInt(player, "health"));
        // During the grace a lethal blow leaves health at 150.
        Game.invoke("damagePlayer", Integer.valueOf(5), Boolean.TRUE, null);
        assertEquals(150, Game.getInt(player, "health"));
        // A stage cleared during the grace still leads to the next stage.
        Game.set("continueTime", Long.valueOf(System.currentTimeMillis() + 60000));
        Game.set("script", new StringBuffer("#"));
        Game.ticks(16);
        assertEquals(12, Game.getInt("level"));
        // With continueTime 3001 ms in the past, one tick leaves the game in play.
        Game.set("continueTime", Long.valueOf(System.currentTimeMillis() - 3001));
        Game.tick();
        assertEquals(-1, Game.getInt("screenState"));

        // With 1000 points left, the second fall goes straight to game over (-11), and the saved
        // game is gone from both memory and the store.
        fall();
        assertEquals(-11, Game.getInt("screenState"));
        assertNull(Game.get("savedGame"));
        assertNull(Game.invoke("loadBytes", "TW_GAME"));
        // Once game over has lasted past 2000 ms, the score enters the table under the hero's
        // name.
        Game.set("gameOverTime", Long.valueOf(System.currentTimeMillis() - 2001));
        Game.tick();
        assertEquals(-13, Game.getInt("screenState"));
        Object[] entry = (Object[]) ((Vector) Game.get("highScores")).get(0);
        assertEquals("Knight", entry[0]);
        assertEquals(Integer.valueOf(1000), entry[1]);
    }

    @Test
    public void refusingTheContinueEndsTheGame() throws Exception {
        Game.menu();
        Game.play(2);
        Game.set("score", Integer.valueOf(6000));
        fall();
        Game.tap(-7);
        assertEquals(-11, Game.getInt("screenState"));
    }
}
