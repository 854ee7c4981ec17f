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
        } else if (GameCanvas.instance().paused) {
            // Resumed after pauseApp, which stopped the music but kept it marked as on.
            GameLoader.getInstance().playMusic();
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
