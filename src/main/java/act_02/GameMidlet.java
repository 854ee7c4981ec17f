package act_02;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows the canvas full screen and starts its thread once.
 */
public class GameMidlet extends MIDlet {
    Thread thread;

    protected void startApp() {
        Display.getDisplay(this).setCurrent(GameCanvas.instance());
        if (thread == null) {
            thread = new Thread(GameCanvas.instance());
            thread.start();
        }
    }

    protected void pauseApp() {
        if (GameLoader.getInstance() != null) {
            GameLoader.getInstance().stopMusic(false);
        }
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.instance().running = false;
    }
}
