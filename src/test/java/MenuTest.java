/*
 * Covers the options and text screens: the sound toggle persists to TW_SOUND and starts or stops
 * the music, help and about scroll within bounds, and high scores keep one best score per hero,
 * sorted and stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class MenuTest {

    @Test
    public void soundEntryFlipsIsStoredAndTheMusicFollowsIt() throws Exception {
        Game.menu();
        assertEquals(0, Game.track());
        Game.select(4);
        Game.select(5);
        // The entry's text turns from 5 to 6 once sound is off.
        assertEquals(6, ((int[]) Game.get("optionsMenu"))[0]);
        assertEquals("false", Game.invoke("loadText", "TW_SOUND"));
        assertEquals(-1, Game.track());
        // Setting soundOn true in memory shows that loadSoundSetting reads the stored false.
        Game.set("soundOn", Boolean.TRUE);
        Game.invoke("loadSoundSetting");
        assertEquals(Boolean.FALSE, Game.get("soundOn"));

        Game.select(6);
        assertEquals(Boolean.TRUE, Game.get("soundOn"));
        // The pause menu's entry flips as well.
        assertEquals(5, ((int[]) Game.get("pauseMenu"))[0]);
        Game.tap(-7);
        Game.play(2);
        assertEquals(1, Game.track());

        // A track that failed to load is null: play goes on without it.
        Game.call(Game.music(), "stopPlayback");
        Game.set(Game.music(), "gameTrack", null);
        Game.ticks(2);
        assertEquals(1, Game.track());
    }

    @Test
    public void helpAndAboutScrollWithinTheirLinesAndGoBack() throws Exception {
        Game.menu();
        Game.select(8);
        assertEquals(13, Game.getInt("textIndex"));
        // Rows are spaced as in drawTextBox, font height plus 3, so last is the highest scrollLine
        // that still fills the box.
        int last = Game.getInt("maxScrollLine") - Game.getInt("textBoxHeight") / (Game.getInt("fontHeight") + 3);
        assertTrue(last > 0);
        // Three extra taps each way show that scrolling clamps at last and at 0.
        for (int i = 0; i < last + 3; i++) {
            Game.tap(-2);
        }
        assertEquals(last, Game.getInt("scrollLine"));
        for (int i = 0; i < last + 3; i++) {
            Game.tap(-1);
        }
        assertEquals(0, Game.getInt("scrollLine"));
        Game.tap(-5);
        assertEquals(-2, Game.getInt("screenState"));

        Game.select(4);
        Game.select(7);
        assertEquals(22, Game.getInt("textIndex"));
        Game.tap(-7);
        assertEquals(Game.get("optionsMenu"), Game.get("currentMenu"));
    }

    @Test
    public void highScoresKeepEachHerosBestHighestFirstAndAreStored() throws Exception {
        Game.menu();
        Game.invoke("submitScore", "Knight", Integer.valueOf(500));
        Game.invoke("submitScore", "Amazon", Integer.valueOf(900));
        // A lower Knight score is ignored and a higher one replaces 500, so the table holds one
        // row per hero.
        Game.invoke("submitScore", "Knight", Integer.valueOf(300));
        Game.invoke("submitScore", "Knight", Integer.valueOf(1200));
        assertEquals(-13, Game.getInt("screenState"));
        Object[] expected = {"Knight", Integer.valueOf(1200), "Amazon", Integer.valueOf(900)};
        assertArrayEquals(expected, flatten((Vector) Game.get("highScores")));

        // Emptying the list and reloading shows that the table was stored.
        Game.set("highScores", new Vector());
        Game.invoke("loadHighScores");
        assertArrayEquals(expected, flatten((Vector) Game.get("highScores")));
        Game.tap(-5);
        assertFalse(-13 == Game.getInt("screenState"));
    }

    /**
     * Lays the name and score pairs out flat for assertArrayEquals.
     */
    private static Object[] flatten(Vector entries) {
        Vector all = new Vector();
        for (Object entry : entries) {
            all.add(((Object[]) entry)[0]);
            all.add(((Object[]) entry)[1]);
        }
        return all.toArray();
    }
}
