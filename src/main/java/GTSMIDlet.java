/*
 * Handles the MIDlet lifecycle: the constructor publishes the instance and builds the GameCanvas,
 * start refreshes it, pause requests a redisplay, and destroy hides the canvas before notifying
 * destruction.
 */
import javax.microedition.midlet.MIDlet;

public class GTSMIDlet extends MIDlet {

    public static GTSMIDlet instance = null;
    public static GameCanvas engine = null;

    public GTSMIDlet() {
        instance = this;
        engine = new GameCanvas();
    }

    public final void startApp() {
        engine.refreshCanvas();
    }

    public final void pauseApp() {
        GameCanvas.requestRedisplay();
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.hideCanvas();
        notifyDestroyed();
    }
}
