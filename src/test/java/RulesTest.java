/*
 * Exercises single game rules against a live menu or stage by calling the screen's methods and
 * fields directly: key bits, parsing helpers, level order, damage and knockback, attack slots,
 * movement, collision, script commands and text wrapping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class RulesTest {

    private static Object enemy(int index) throws Exception {
        return ((Vector) Game.get("enemies")).get(index);
    }

    /* Stage 11 after its first script commands: a gnome, a wolf and the right bound at 9 tiles. */
    private static void stage() throws Exception {
        Game.menu();
        Game.play(2);
        Game.tick();
    }

    /**
     * setX and setY take pixels, while posX reads back in tenths: 170 px becomes 1700.
     */
    private static void place(Object actor, int x, int y) throws Exception {
        Game.call(actor, "setX", x);
        Game.call(actor, "setY", y);
    }

    private static boolean canOccupy(Object actor) throws Exception {
        return ((Boolean) Game.invoke("canOccupy", actor)).booleanValue();
    }

    @Test
    public void keyIsPressedForOneTickThenHeldUntilReleased() throws Exception {
        Game.menu();
        byte[] keys = (byte[]) Game.get("keyStates");
        Game.invoke("handleKeyPressed", -2);
        Game.tick();
        assertEquals(1, Game.getInt("menuIndex"));
        // After the tick the press bit is gone and only the held bit (2) remains, and a second
        // tick does not move the menu again.
        assertEquals(2, keys[1]);
        Game.tick();
        assertEquals(1, Game.getInt("menuIndex"));
        Game.invoke("handleKeyReleased", -2);
        // The later tap is released before its tick yet still moves the cursor.
        assertEquals(0, keys[1]);
        Game.tap(-2);
        assertEquals(2, Game.getInt("menuIndex"));
        assertEquals(0, keys[1]);
    }

    @Test
    public void parsingOfStringTablesListsAndFrameMaps() throws Exception {
        Game.menu();
        ((Hashtable) Game.get("sharedCache")).put("/table.txt", "\uFEFFa\\nb\r\nc\\\\d\r\ne".getBytes("UTF-16LE"));
        // The table is put in sharedCache under its path; it is UTF-16LE with a byte-order mark,
        // CRLF line ends and the escapes \n and \\.
        assertArrayEquals(new String[] {"a\nb", "c\\d", "e"}, (String[]) Game.invoke("loadStringTable", "/table.txt"));

        Object type = Game.get("knight");
        assertArrayEquals(new int[] {-53, 0, -7}, (int[]) Game.call(type, "parseList", "5-3,,-7"));
        // Empty items give 0; an item with a non-digit makes the whole list null.
        assertNull(Game.call(type, "parseList", "1,x"));
        int[] map = (int[]) Game.call(type, "parseFrameMap", "0A\nBR");
        // Each character maps to row * 100 + column: A at row 0, column 1 is 1; B at row 1, column
        // 0 is 100; R is 101.
        assertEquals(1, map['A' - '0']);
        assertEquals(100, map['B' - '0']);
        assertEquals(101, map['R' - '0']);
    }

    @Test
    public void nextLevelIdMovesToTheNextStageWorldOrEnd() throws Exception {
        Game.menu();
        // Stage 12 moves to 13, 13 moves on to 21, and 53 ends with -1.
        assertEquals(13, Game.invoke("nextLevelId", 12));
        assertEquals(21, Game.invoke("nextLevelId", 13));
        assertEquals(-1, Game.invoke("nextLevelId", 53));
    }

    @Test
    public void damageStaggersOrKillsAndKnocksTheHeroBackUnlessBlocked() throws Exception {
        stage();
        Object enemy = enemy(0);
        Game.set(enemy, "health", 50);
        // A hit that leaves health staggers (state 4) and returns false; a fatal one returns true
        // and sets state 5.
        assertEquals(Boolean.FALSE, Game.invoke("takeDamage", enemy, 10, true));
        assertEquals(40, Game.getInt(enemy, "health"));
        assertEquals(4, Game.getInt(enemy, "state"));
        assertEquals(Boolean.TRUE, Game.invoke("takeDamage", enemy, 40, false));
        assertEquals(5, Game.getInt(enemy, "state"));

        Object player = Game.get("player");
        place(player, 100, 156);
        place(enemy, 50, 156);
        Game.invoke("damagePlayer", 1, true, enemy);
        // An enemy on the left pushes the hero 5 px right, so 100 becomes 105, read as 1050. At 12
        // px the push toward the left edge is blocked and posX stays at 120.
        assertEquals(1050, Game.getInt(player, "posX"));
        place(player, 12, 156);
        place(enemy, 150, 156);
        Game.invoke("damagePlayer", 1, true, enemy);
        assertEquals(120, Game.getInt(player, "posX"));
    }

    @Test
    public void closerActorKeepsItsAttackSlot() throws Exception {
        stage();
        Arrays.fill((Object[]) Game.get("attackSlots"), null);
        Object near = enemy(0);
        Object far = enemy(1);
        place(Game.get("player"), 100, 156);
        place(near, 70, 156);
        place(far, 10, 156);
        assertEquals(4, Game.invoke("claimSlot", far, 4));
        // The nearer enemy, 30 px from the hero against 90, takes slot 4 from the far one, which
        // then gets 0.
        assertEquals(4, Game.invoke("claimSlot", near, 4));
        assertEquals(0, Game.invoke("claimSlot", far, 4));
        assertEquals(near, ((Object[]) Game.get("attackSlots"))[4]);
    }

    @Test
    public void enemyInRangeStepsTowardTheHero() throws Exception {
        stage();
        Object enemy = enemy(0);
        place(Game.get("player"), 60, 156);
        place(enemy, 170, 156);
        for (int i = 0; i < 50 && Game.getInt(enemy, "posX") == 1700; i++) {
            Game.invoke("stepTowardPlayer", enemy, 7);
        }
        assertTrue(Game.getInt(enemy, "posX") < 1700);
    }

    @Test
    public void canOccupyKeepsOffSolidTilesMarginsBoundsAndTheHero() throws Exception {
        stage();
        Object enemy = enemy(0);
        Object player = Game.get("player");
        place(player, 44, 156);
        // Tiles are 22 by 26 px; this is the centre of column 8, row 3, which is solid, while row
        // 4 below it is free.
        place(enemy, 8 * 22 + 11, 3 * 26 + 13);
        assertEquals(false, canOccupy(enemy));
        place(enemy, 8 * 22 + 11, 4 * 26 + 13);
        assertEquals(true, canOccupy(enemy));
        place(enemy, 5, 130);
        assertEquals(false, canOccupy(enemy));
        // At 46 px the enemy would press into the hero at 44.
        place(enemy, 46, 156);
        assertEquals(false, canOccupy(enemy));
        place(enemy, 190, 156);
        assertEquals(true, canOccupy(enemy));
        place(player, 190, 156);
        assertEquals(false, canOccupy(player));
        place(player, 188, 130);
        assertEquals(true, canOccupy(player));
    }

    @Test
    public void waitingCommandsArePutBackAndAnUnknownOneStopsTheScript() throws Exception {
        stage();
        place(Game.get("player"), 44, 156);
        Game.set("script", new StringBuffer("w30k1"));
        // A wait or an unmet kill count returns false and puts the command back; meeting the count
        // returns true and resets killCount; an unknown x stops the script without consuming it.
        assertEquals(Boolean.FALSE, Game.invoke("processScript"));
        assertEquals("w30k1", Game.get("script").toString());
        Game.set("script", new StringBuffer("k3"));
        Game.set("killCount", 1);
        assertEquals(Boolean.FALSE, Game.invoke("processScript"));
        assertEquals("k3", Game.get("script").toString());
        Game.set("killCount", 3);
        assertEquals(Boolean.TRUE, Game.invoke("processScript"));
        assertEquals(0, Game.getInt("killCount"));
        Game.set("script", new StringBuffer("xk1"));
        assertEquals(Boolean.FALSE, Game.invoke("processScript"));
        assertEquals("xk1", Game.get("script").toString());
    }

    @Test
    public void textBoxWrapsCountsLinesAndTellsOfTextBelow() throws Exception {
        Game.menu();
        Font font = (Font) Game.get("font");
        Game.invoke("applyFont", font);
        int width = font.stringWidth("aaa bbb");
        int line = font.getHeight() + 3;
        // With width fitting "aaa bbb", the text makes three lines; a one-row box leaves lines
        // below (negative) and a three-row box shows all (0).
        int below = ((Integer) Game.invoke("drawTextBox", "aaa bbb ccc\nd", 0, 0, width, line, 0, false, 20)).intValue();
        assertEquals(3, Game.getInt("textCount"));
        assertTrue(below < 0);
        assertEquals(0, Game.invoke("drawTextBox", "aaa bbb ccc\nd", 0, 0, width, 3 * line, 0, false, 20));
    }
}
