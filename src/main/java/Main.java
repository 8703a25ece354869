/*
 * The MIDlet whose constructor records itself as instance, shows the GameScreen and starts its
 * thread. destroyApp stops the game, clears the display and calls notifyDestroyed from a separate
 * thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable {
    private static Main instance;

    public static Main getInstance() {
        return instance;
    }

    public Main() {
        instance = this;
        Display.getDisplay(this).setCurrent(GameScreen.getInstance());
        GameScreen.getInstance().startThread();
    }

    public final void startApp() {
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        GameScreen.getInstance().stop();
        Display.getDisplay(this).setCurrent(null);
        new Thread(this).start();
    }

    public final void run() {
        notifyDestroyed();
    }
}
