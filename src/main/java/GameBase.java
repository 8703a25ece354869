/*
 * Gives a full-screen game canvas its shared services: resource bytes cached by path, key events
 * folded into per-slot bits of keyStates, word-wrapped text drawn on graphics, and persistence
 * where each named record store holds a single record. Key callbacks only set and clear bits, and
 * the press bit stays set for the game tick to consume. drawTextBox measures with currentFont,
 * which applyFont keeps in step with graphics.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas services for GameScreen: key states, resources, wrapped text and one record store per
 * name.
 */
public abstract class GameBase extends FullCn implements Runnable {

    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /* Resource bytes by path; GameScreen.releaseCaches clears it. */
    public static final Hashtable sharedCache = new Hashtable();

    private static final Random random = new Random();

    public Graphics graphics;
    public String[] texts;
    public int textCount;

    /**
     * One slot per key: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft key, 6 right soft key.
     * Bit 0 marks a press not yet seen by a tick, bit 1 a key still held.
     */
    public byte[] keyStates;
    public final int pressThreshold = 3;
    public final int repeatThreshold = 1;
    public boolean restartRequested;

    /**
     * Must change only through applyFont, or wrap widths will not match the font actually drawn.
     */
    private Font currentFont = font;

    /**
     * Returns the cached array itself, shared by all callers. Only a complete read is cached; a
     * missing resource or an IOException gives null, so the next call tries again.
     */
    public static byte[] readResource(String path) {
        byte[] data = (byte[]) sharedCache.get(path);
        if (data != null) {
            return data;
        }
        InputStream input = GameBase.class.getResourceAsStream(path);
        if (input == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            input.close();
            data = bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
        sharedCache.put(path, data);
        return data;
    }

    public static int getRandomInt(int n) {
        return random.nextInt(n);
    }

    /**
     * Directions and fire answer both to a negative code and to numeric keys 2, 8, 4, 6 and 5; any
     * other key, the star key included, gives -1 and touches no slot.
     */
    private static int keySlot(int keyCode) {
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                return 0;
            case -2:
            case KEY_NUM8:
                return 1;
            case -3:
            case KEY_NUM4:
                return 2;
            case -4:
            case KEY_NUM6:
                return 3;
            case -5:
            case KEY_NUM5:
                return 4;
            case -6:
                return 5;
            case -7:
                return 6;
            default:
                return -1;
        }
    }

    public void handleKeyPressed(int keyCode) {
        // The star key moves on to the next stage.
        if (keyCode == KEY_STAR) {
            this.restartRequested = true;
        }
        int slot = keySlot(keyCode);
        if (slot >= 0) {
            // Bit 0 makes the press count even if the key is released before the next tick.
            this.keyStates[slot] |= 3;
        }
    }

    public void handleKeyReleased(int keyCode) {
        int slot = keySlot(keyCode);
        if (slot >= 0) {
            // Clears only the held bit, so a tap leaves the slot at 1 until a tick sees it.
            this.keyStates[slot] &= ~2;
        }
    }

    protected void keyPressed(int keyCode) {
        handleKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        handleKeyReleased(keyCode);
    }

    public void applyFont(Font newFont) {
        this.currentFont = newFont;
        this.graphics.setFont(newFont);
    }

    /**
     * Wraps the text at spaces and '\n' to the width and leaves the line count in textCount. Lines
     * from firstLine on are drawn while they start inside the box; a negative firstLine draws
     * nothing. Returns minus the number of lines left below the box, or 0.
     */
    public int drawTextBox(String text, int x, int y, int width, int height, int firstLine, boolean unused, int anchor) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // The <= bound lets a trailing space or newline still close a final, possibly empty, line;
        // empty text gives one line.
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + ' ' + word;
            // A line breaks only when it already holds text, so an over-wide word stays whole on
            // its own line. Example: with width = stringWidth("aaa bbb"), "aaa bbb ccc\nd" wraps
            // to "aaa bbb", "ccc", "d".
            if (line.length() > 0 && this.currentFont.stringWidth(joined) > width) {
                lines.addElement(line);
                joined = word;
            }
            line = joined;
            if (end >= text.length() || text.charAt(end) == '\n') {
                lines.addElement(line);
                line = "";
            }
            start = end + 1;
        }
        // Set before the firstLine check, so a negative firstLine only measures.
        this.textCount = lines.size();
        if (firstLine < 0) {
            return 0;
        }
        int lineHeight = this.currentFont.getHeight() + 3;
        int i = firstLine;
        // Row 1 sits one lineHeight down, so a box one row high draws just row 0.
        for (; i < this.textCount && (i - firstLine) * lineHeight < height; i++) {
            this.graphics.drawString((String) lines.elementAt(i), x, y + (i - firstLine) * lineHeight, anchor);
        }
        // For the example above in a one-row box this gives 1 - 3 = -2.
        return i - this.textCount;
    }

    public byte[] loadBytes(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Only record 1 is read because saveBytes writes into a freshly created store; a
            // missing store comes back as null.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public void saveBytes(String name, byte[] data) {
        // Deleting first leaves one record; failures are swallowed, so a failed save is silent.
        deleteRecord(name);
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    public void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }

    public String loadText(String name) {
        byte[] data = loadBytes(name);
        // Both text helpers use the platform default encoding.
        return data == null ? null : new String(data);
    }

    public void saveText(String name, String value) {
        saveBytes(name, value.getBytes());
    }
}
