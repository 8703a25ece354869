import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator and drives its GameScreen as the game loop does: keys,
 * then a tick and a paint. The game thread is stopped, so time moves only when a test ticks.
 */
final class Game {
    static Object screen;
    static Graphics graphics;

    static synchronized Object start() throws Exception {
        if (screen != null) {
            return screen;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"Main"});
        Object midlet;
        // MicroEmulator's launcher may be current before the game's MIDlet.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || !midlet.getClass().getName().equals("Main")) {
            Thread.sleep(5);
        }
        Object instance = midlet.getClass().getClassLoader().loadClass("GameScreen").getMethod("getInstance").invoke(null);
        Thread game;
        while ((game = gameThread()) != null && !((Boolean) get(instance, "initialized")).booleanValue()) {
            Thread.sleep(5);
        }
        call(instance, "stop");
        if (game != null) {
            game.join();
        }
        graphics = Image.createImage(176, 220).getGraphics();
        screen = instance;
        return screen;
    }

    private static Thread gameThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("org.microemu.app.util.MIDletThread")) {
                return thread;
            }
        }
        return null;
    }

    static void tick() throws Exception {
        call(screen, "tickFrame");
        call(screen, "paint", graphics);
    }

    static void ticks(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /* A key pressed and released between two ticks, as a quick tap. */
    static void tap(int keyCode) throws Exception {
        call(screen, "handleKeyPressed", keyCode);
        call(screen, "handleKeyReleased", keyCode);
        tick();
    }

    /* From the splash to the main menu; a later call reopens the main menu. */
    static void menu() throws Exception {
        if (screen != null) {
            invoke("openMenu", get("mainMenu"));
            return;
        }
        start();
        tick();
        tap(-5);
        tick();
    }

    /* Moves down the open menu to the entry showing the given text, then fires. */
    static void select(int text) throws Exception {
        int[] items = (int[]) get("currentMenu");
        for (int i = 0; i < items.length && items[getInt("menuIndex")] != text; i++) {
            tap(-2);
        }
        tap(-5);
    }

    /* From the main menu: a new game on the difficulty with the hero select's first hero, past
     * stage 11's story. */
    static void play(int difficulty) throws Exception {
        select(3);
        if (get("savedGame") != null) {
            select(35);
        }
        select(9 + difficulty);
        tap(-5);
        tap(-5);
    }

    static Object music() throws Exception {
        return screen.getClass().getClassLoader().loadClass("MusicPlayer").getMethod("getInstance").invoke(null);
    }

    /* The music track playing, -1 for none. */
    static int track() throws Exception {
        return getInt(music(), "currentTrack");
    }

    static Object get(String name) throws Exception {
        return get(screen, name);
    }

    static int getInt(String name) throws Exception {
        return ((Integer) get(screen, name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        set(screen, name, value);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    private static Field field(Class type, String name) throws Exception {
        for (; type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object invoke(String name, Object... args) throws Exception {
        return call(screen, name, args);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
