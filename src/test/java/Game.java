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
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null) {
            Thread.sleep(5);
        }
        Object instance = midlet.getClass().getClassLoader().loadClass("GameScreen").getMethod("getInstance").invoke(null);
        while (!((Boolean) get(instance, "initialized")).booleanValue()) {
            Thread.sleep(5);
        }
        call(instance, "stop");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement element : thread.getStackTrace()) {
                if (element.getClassName().equals("GameScreen") && element.getMethodName().equals("run")) {
                    thread.join();
                }
            }
        }
        graphics = Image.createImage(176, 220).getGraphics();
        screen = instance;
        return screen;
    }

    static void tick() throws Exception {
        call(screen, "tickFrame");
        call(screen, "paint", graphics);
    }

    /* A key pressed and released between two ticks, as a quick tap. */
    static void tap(int keyCode) throws Exception {
        call(screen, "KEYPRESSED", keyCode);
        call(screen, "KEYRELEASED", keyCode);
        tick();
    }

    static Object get(String name) throws Exception {
        return get(screen, name);
    }

    static int getInt(String name) throws Exception {
        return ((Integer) get(screen, name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(screen.getClass(), name).set(screen, value);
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
