/*
 * Walks the main menu: the cursor wraps over its four entries, each entry opens its screen and a
 * key returns from it, and the right soft key on the main menu ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {

    @Test
    public void entriesWrapOpenTheirScreensAndExitEndsTheMidlet() throws Exception {
        Game.menu();
        Game.tap(-1);
        assertEquals(3, Game.getInt("menuIndex"));
        Game.tap(-2);
        assertEquals(0, Game.getInt("menuIndex"));
        Game.select(4);
        assertEquals(Game.get("optionsMenu"), Game.get("currentMenu"));
        Game.tap(-7);
        assertEquals(Game.get("mainMenu"), Game.get("currentMenu"));
        Game.select(8);
        assertEquals(-7, Game.getInt("screenState"));
        Game.tap(-5);
        Game.select(30);
        assertEquals(-13, Game.getInt("screenState"));
        Game.tap(-5);
        Game.select(3);
        assertEquals(Game.get("difficultyMenu"), Game.get("currentMenu"));
        Game.tap(-7);

        Object midlet = MIDletBridge.getCurrentMIDlet();
        Game.tap(-7);
        // Exit shows as the emulator's current MIDlet changing, which is waited for up to about 5
        // seconds.
        for (int i = 0; i < 1000 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(5);
        }
        assertFalse(midlet == MIDletBridge.getCurrentMIDlet());
    }
}
