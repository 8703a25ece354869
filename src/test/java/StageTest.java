/*
 * Plays through stage 11 and a stage end: the script spawns enemies, waits for kills and widens
 * the bound, and blows score. A cleared stage saves hero, level, score and difficulty to TW_GAME,
 * Continue restores them, and the pause menu resumes or leaves play. The helpers keep the hero
 * alive by refilling health on every tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

public class StageTest {

    private static int x(Object actor) throws Exception {
        // getX is in pixels; posX is in tenths.
        return ((Integer) Game.call(actor, "getX")).intValue();
    }

    private static String script() throws Exception {
        return Game.get("script").toString();
    }

    /* Stands the enemy just ahead of the hero and attacks until it is gone. */
    static void kill(Object enemy) throws Exception {
        Object player = Game.get("player");
        Vector enemies = (Vector) Game.get("enemies");
        for (int i = 0; i < 500 && enemies.contains(enemy); i++) {
            Game.set(player, "health", Integer.valueOf(150));
            if (Game.getInt(player, "state") == 0 && Game.getInt(enemy, "state") != 5) {
                Game.set(player, "facingLeft", Boolean.FALSE);
                // 200 tenths puts the enemy 20 px ahead at the hero's height, and it is reset to
                // state 0 before each blow.
                Game.set(enemy, "posX", Integer.valueOf(Game.getInt(player, "posX") + 200));
                Game.set(enemy, "posY", Game.get(player, "posY"));
                Game.set(enemy, "state", Integer.valueOf(0));
                Game.tap(-5);
            } else {
                // Otherwise ticks until the hero is idle again or the enemy's dying state is over.
                Game.tick();
            }
        }
    }

    /* Walks right, kept alive, for at most 200 ticks or until x is reached. */
    private static void walkRight(int targetX) throws Exception {
        Object player = Game.get("player");
        Game.invoke("handleKeyPressed", -4);
        for (int i = 0; i < 200 && x(player) < targetX; i++) {
            Game.set(player, "health", Integer.valueOf(150));
            Game.tick();
        }
        Game.invoke("handleKeyReleased", -4);
    }

    @Test
    public void scriptSpawnsWaitsHoldsBoundsAndKillsScore() throws Exception {
        Game.menu();
        Game.play(2);
        Game.tick();
        Vector enemies = (Vector) Game.get("enemies");
        assertEquals(2, enemies.size());
        assertEquals(Game.get("gnome"), Game.get(enemies.get(0), "spec"));
        assertEquals(Game.get("wolf"), Game.get(enemies.get(1), "spec"));
        // k2 waits for two kills.
        assertTrue(script().startsWith("k2"));
        Object player = Game.get("player");
        walkRight(300);
        // Steps of 3.5 px stop the hero within one step of the bound.
        assertTrue(x(player) <= 9 * 22 - 10 && x(player) > 9 * 22 - 10 - 4);
        // The camera stops with the bound at the screen's right edge: 198 - 176 = 22.
        assertEquals(9 * 22 - 176, Game.getInt("cameraX"));

        Object gnome = enemies.get(0);
        Game.set(player, "facingLeft", Boolean.FALSE);
        Game.set(gnome, "posX", Integer.valueOf(Game.getInt(player, "posX") + 200));
        Game.set(gnome, "posY", Game.get(player, "posY"));
        int health = Game.getInt(gnome, "health");
        Game.tap(-5);
        // One blow takes 13 health.
        assertEquals(health - 13, Game.getInt(gnome, "health"));
        kill(gnome);
        // The first kill scores 100 but leaves k2 pending.
        assertEquals(100, Game.getInt("score"));
        assertTrue(script().startsWith("k2"));
        kill(enemies.get(0));
        Game.tick();
        // The second kill drops a pickup, starts goBlink, widens the bound to 24 tiles (528 px)
        // and reaches the w10 wait.
        assertEquals(1, ((Vector) Game.get("pickups")).size());
        assertTrue(Game.getInt("goBlink") > 0);
        assertEquals(24 * 22, Game.getInt("rightBound"));
        assertTrue(script().startsWith("w10"));

        walkRight(220);
        Game.tick();
        // Walking on spawns a third enemy of the arrow type and the next k2.
        assertEquals(3, enemies.size());
        assertEquals(Game.get("arrow"), Game.get(enemies.get(2), "spec"));
        assertTrue(script().startsWith("k2"));
    }

    @Test
    public void stageEndSavesTheGameAndContinueResumesIt() throws Exception {
        Game.menu();
        Game.play(3);
        Game.set("score", Integer.valueOf(1234));
        Game.set("script", new StringBuffer("#"));
        Game.tick();
        // '#' ends the stage at once and shows message 14; 15 ticks later stage 12 has begun.
        assertEquals(14, Game.getInt("messageIndex"));
        Game.ticks(15);
        assertEquals(12, Game.getInt("level"));
        // The record reads back as one writeUTF and then three writeInt values: hero, level, score
        // and difficulty.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream((byte[]) Game.invoke("loadBytes", "TW_GAME")));
        assertEquals("Knight", saved.readUTF());
        assertEquals(12, saved.readInt());
        assertEquals(1234, saved.readInt());
        assertEquals(3, saved.readInt());
        Game.tap(42);
        // The star key skips to stage 13.
        assertEquals(13, Game.getInt("level"));

        Game.tap(-7);
        Game.select(9);
        // Clearing savedGame and changing difficulty ensure that Continue reads the stored record.
        Game.set("savedGame", null);
        Game.invoke("loadSavedGame");
        Game.set("difficulty", Integer.valueOf(2));
        Game.select(3);
        Game.select(34);
        // Continue restores level 13, as reached by the star key, with score 1234, difficulty 3
        // and its cost.
        assertEquals(13, Game.getInt("level"));
        assertEquals(1234, Game.getInt("score"));
        assertEquals(3, Game.getInt("difficulty"));
        assertEquals(7500, Game.getInt("continueCost"));
        assertEquals(Game.get("knight"), Game.get(Game.get("player"), "spec"));
    }

    @Test
    public void pauseMenuResumesOrLeavesPlay() throws Exception {
        Game.menu();
        Game.play(2);
        Game.tap(-7);
        // The right soft key in play opens the pause menu (-6); its entry 2 resumes and entry 9
        // returns to the main menu (-2).
        assertEquals(-6, Game.getInt("screenState"));
        assertEquals(Game.get("pauseMenu"), Game.get("currentMenu"));
        Game.select(2);
        assertEquals(-1, Game.getInt("screenState"));
        Game.tap(-7);
        Game.select(9);
        assertEquals(-2, Game.getInt("screenState"));
        assertEquals(Game.get("mainMenu"), Game.get("currentMenu"));
    }
}
