/*
 * Starts the game once: the first startApp creates a LowriderCanvas, makes it the current display
 * and reads the MIDlet-Version property, using 1.0.0 when it is absent.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LowriderMIDlet extends MIDlet {
    private SpriteGameCanvas canvas;

    public static String appVersion;
    public boolean started = false;

    public void startApp() {
        // started is never cleared here, so every startApp after the first returns at once.
        if(started) return;
        started = true;
        if(canvas == null) {
            canvas = new LowriderCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            appVersion = getAppProperty("MIDlet-Version");
            if(appVersion == null) {
                appVersion = "1.0.0";
            }
        } else {
            canvas.showNotify();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Does nothing if startApp never created a canvas.
        if(canvas != null) canvas.setState(3);
    }
}
