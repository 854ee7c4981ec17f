package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.*;

/**
 * The jobs of the game, played through the running canvas. MicroEmulator's MIDlet class loader
 * loads this class beside the game, so it reaches the game's package members directly. The
 * canvas thread is stopped first and each job drives the loop itself, one tick and one paint at a
 * time, as the thread would.
 */
public class Jobs {
    static GameCanvas c;
    static Graphics g;

    static void takeOver(Object running) throws Exception {
        GameMidlet midlet = (GameMidlet) running;
        long end = System.currentTimeMillis() + 60000;
        while ((midlet.thread == null || GameCanvas.state == null || GameCanvas.state.loading) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        c = GameCanvas.state;
        c.running = false;
        midlet.thread.join(10000);
        g = Image.createImage(240, 320).getGraphics();
    }

    // A fresh player on the given stage, placed at its start, with no script running.
    static PlayerState stage(int level) {
        c.player = new PlayerState();
        c.nextLevel = level;
        c.startIndex = 0;
        c.loadLevel();
        return c.player;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            c.tick();
            c.paint(g);
        }
    }

    // Holds a key for n ticks, then lets it go for one.
    static void hold(int keyCode, int n) {
        c.keyPressed(keyCode);
        ticks(n);
        c.keyReleased(keyCode);
        ticks(1);
    }

    // Start: the tables, the player and stage 0 load, every sprite array is built, the player
    // stands at the start and the level runs.
    static void startAndStageLoad() {
        c.run();
        assertEquals(0, c.currentLevel);
        assertEquals(5, c.mode);
        assertNotNull(c.tileIds);
        assertEquals(c.mapWidth * c.mapHeight, c.tileIds.length);
        assertSame(c.player, c.sprites[0]);
        assertEquals(3, c.spawns.length + c.pickups.length - 2);
        assertTrue(c.player.drawEnabled);
        assertEquals(48, c.player.posX);
    }
}
