package act_02;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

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
    static GameMidlet midlet;

    static void takeOver(Object running) throws Exception {
        midlet = (GameMidlet) running;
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

    // Puts the player, idle and on the ground of the stage, at x.
    static PlayerState at(int x) {
        PlayerState p = c.player;
        p.posX = p.targetX = x;
        p.posY = p.targetY = 272;
        p.setAction((byte) 0);
        return p;
    }

    static BossSprite enemy(int i) {
        return (BossSprite) c.sprites[i];
    }

    // Start of a new game: the tables, the player and stage 0 load, every sprite array is built,
    // the player stands at the start, the level runs and the intro script takes over.
    static void startAndStageLoad() throws Exception {
        RecordStore.deleteRecordStore("data");
        c.currentLevel = c.nextLevel = 0;
        c.run();
        assertEquals(0, c.currentLevel);
        assertEquals(5, c.mode);
        assertEquals(c.mapWidth * c.mapHeight, c.tileIds.length);
        assertSame(c.player, c.sprites[0]);
        assertEquals(2, c.spawns.length);
        assertEquals(1, c.walkers.length);
        assertEquals(48, c.player.posX);
        assertTrue(c.player.drawEnabled);
        assertEquals(4, c.gamePhase);
        assertTrue(GameLoader.loadGame());
    }

    // The intro script walks the player to x 96, then hands control back.
    static void levelScript() {
        PlayerState p = stage(0);
        p.posX = p.targetX = 50;
        c.prepareEvent();
        for (int i = 0; i < 40 && c.gamePhase == 4; i++) ticks(1);
        assertEquals(2, c.gamePhase);
        assertEquals(96, p.posX);
        hold(Canvas.KEY_NUM6, 3);
        assertTrue(p.posX > 96);
    }

    static void walkJumpAndDoubleJump() {
        PlayerState p = stage(0);
        hold(Canvas.KEY_NUM6, 4);
        assertTrue(p.posX > 70);
        assertEquals(1, p.getFlag((byte) 0));
        hold(Canvas.KEY_NUM4, 2);
        assertEquals(0, p.getFlag((byte) 0));
        int single = peak(false);
        assertEquals(197, single);
        assertEquals(171, peak(true));
        ticks(30);
        assertEquals(272, p.posY);
    }

    // Lowest y of one jump, with a second press near its top when asked.
    static int peak(boolean twice) {
        PlayerState p = at(96);
        int top = p.posY;
        hold(Canvas.KEY_NUM2, 1);
        for (int i = 0; i < 30; i++) {
            if (twice && i == 4) hold(Canvas.KEY_NUM2, 1);
            ticks(1);
            top = Math.min(top, p.posY);
        }
        assertEquals(272, p.posY);
        return top;
    }

    static void attackHitsLeverChestAndEnemy() {
        stage(0);
        at(300);
        hold(Canvas.KEY_NUM5, 3);
        assertEquals(4, c.doors[0].action);
        ticks(40);
        at(190);
        hold(Canvas.KEY_NUM5, 20);
        assertEquals(1, GameLoader.itemStates[0]);
        assertEquals(6, c.spawns[0].action);
        assertNotNull(c.findActive(new int[]{150, 200, 100, 80}, c.items));
        BossSprite monster = enemy(1);
        at(monster.posX - 30);
        hold(Canvas.KEY_NUM5, 3);
        assertTrue(monster.health < 60);
    }

    static void magicShotSpendsEnergyAndHurts() {
        stage(0);
        BossSprite shooter = enemy(2);
        PlayerState p = at(shooter.posX - 120);
        hold(Canvas.KEY_NUM0, 1);
        assertEquals(50, p.energy);
        hold(Canvas.KEY_NUM0, 1);
        assertEquals(50, p.energy);
        ticks(25);
        assertTrue(shooter.health < 60);
    }

    static void weaponSwitchNeedsTheWeapon() {
        PlayerState p = stage(0);
        hold(Canvas.KEY_STAR, 1);
        assertEquals(0, p.layer);
        c.sendEvent(p.posX, p.posY - 10, 7, 1);
        ticks(1);
        assertEquals(13, c.mode);
        assertTrue(c.flipRequested);
        ticks(25);
        assertEquals(5, c.mode);
        hold(Canvas.KEY_STAR, 4);
        assertEquals(1, p.layer);
        hold(Canvas.KEY_STAR, 5);
        assertEquals(0, p.layer);
    }

    static void coinsAndExtraLife() {
        PlayerState p = stage(0);
        hold(Canvas.KEY_NUM6, 12);
        assertEquals(2, p.coinCount);
        p.coinCount = 29;
        at(512 - 8).posY = p.targetY = 208;
        ticks(2);
        assertEquals(0, p.coinCount);
        assertEquals(4, p.lives);
    }

    static void potions() {
        PlayerState p = stage(0);
        p.maxHealth = 5;
        p.health = 1;
        p.energy = 10;
        c.sendEvent(p.posX, p.posY - 10, 3, 1);
        ticks(2);
        assertEquals(3, p.health);
        p.health = 4;
        c.sendEvent(p.posX, p.posY - 10, 3, 1);
        ticks(2);
        assertEquals(5, p.health);
        c.sendEvent(p.posX, p.posY - 10, 2, 1);
        ticks(2);
        assertEquals(40, p.energy);
        assertNull(c.findActive(p.getPosition(false), c.items));
    }

    static void pushABox() {
        stage(0);
        Walker box = c.walkers[0];
        int x = box.posX;
        PlayerState p = at(x - 30);
        hold(Canvas.KEY_NUM5, 1);
        assertEquals(17, p.action);
        hold(Canvas.KEY_NUM6, 6);
        assertTrue(box.posX > x);
    }

    // A lever and a pressure plate each run their link scene once and toggle their group.
    static void leverAndPlateFireTheirLinksOnce() {
        stage(0);
        GameLoader.saveFlags[0] = GameLoader.saveFlags[1] = 0;
        Mover2 platform = c.colliders[0];
        boolean paused = platform.paused;
        int scenes = 0;
        for (int hit = 0; hit < 3; hit++) {
            at(300);
            hold(Canvas.KEY_NUM5, 1);
            for (int i = 0; i < 40; i++) {
                ticks(1);
                if (c.mode == 8) scenes++;
            }
            assertEquals(hit % 2 == 0 ? !paused : paused, platform.paused);
        }
        assertEquals(1, GameLoader.saveFlags[0]);
        assertTrue(scenes > 0 && scenes < 40);
        assertEquals(!paused, platform.paused);
        c.walkers[0].posX = c.gates[0].posX;
        ticks(40);
        assertEquals(2, c.gates[0].action);
        assertEquals(1, GameLoader.saveFlags[1]);
    }

    // A monster's timed wait ends and it walks on; a killed monster can drop a potion.
    static void monsterBehaviour() {
        stage(0);
        BossSprite walker = enemy(1);
        boolean waited = false;
        for (int i = 0; i < 200 && !(waited && walker.currentCommand[0] != 100); i++) {
            ticks(1);
            waited |= walker.currentCommand[0] == 100;
        }
        assertTrue(waited);
        assertEquals(3, walker.currentCommand[0]);
        BossSprite shooter = enemy(2);
        at(shooter.posX - 60);
        boolean shot = false;
        for (int i = 0; i < 100 && !shot; i++) {
            ticks(1);
            shot = c.findActive(new int[]{0, 0, 2000, 400}, c.secondarySlots) != null;
        }
        assertTrue(shot);
        GameLoader.random = new java.util.Random(3);
        walker.damage(100);
        ticks(60);
        assertFalse(GameCanvas.live(walker));
        assertNotNull(c.findActive(new int[]{walker.posX - 40, 200, 80, 80}, c.items));
        // Each death effect keeps its own owner and facing, whatever is spawned after it.
        Effect.spawn(walker.posX, walker.posY, 1, 12, 6, walker);
        Effect death = (Effect) c.findActive(new int[]{walker.posX, walker.posY - 1, 1, 1}, c.bullets);
        Effect.spawn(shooter.posX, shooter.posY, 1, 12, 6, shooter);
        Effect.spawnFacing(shooter.posX, shooter.posY - 20, 1, 12, 1, 0);
        assertSame(walker, death.owner);
        assertEquals(1, death.facing);
    }

    // Attacks the boss of the stage until it dies and its scene has played.
    static void beatBoss(int level) {
        stage(level);
        BossSprite boss = enemy(1);
        assertEquals(1, boss.enemyType);
        for (int i = 0; i < 200 && c.currentLevel == level && c.mode != 0; i++) {
            if (!boss.dead) {
                at(boss.posX - (boss.posX > 60 ? 30 : -30));
                hold(Canvas.KEY_NUM5, 1);
            } else {
                ticks(1);
            }
        }
        assertTrue(boss.dead);
    }

    // The boss loses health to attacks, dies, and its scene moves the player on to stage 10.
    static void bossFight() {
        beatBoss(9);
        assertEquals(10, c.currentLevel);
    }

    // The last boss's scene ends the game, and THE END stays.
    static void lastBossEndsTheGame() {
        beatBoss(17);
        ticks(60);
        assertEquals(0, c.mode);
        assertEquals(17, c.currentLevel);
    }

    // Walking into a block stops at its side; a jump from below lands on a ledge and stays there.
    static void blockAndLedge() {
        PlayerState p = stage(0);
        at(1250);
        hold(Canvas.KEY_NUM6, 10);
        assertEquals(1302, p.posX);
        at(1416);
        hold(Canvas.KEY_NUM2, 1);
        ticks(40);
        assertEquals(217, p.posY);
        assertEquals(1416, p.posX);
    }

    // Pausing stops the music; resuming starts it again.
    static void musicResumes() throws Exception {
        midlet.pauseApp();
        assertEquals(Player.PREFETCHED, GameLoader.musicPlayer.getState());
        midlet.startApp();
        assertEquals(Player.STARTED, GameLoader.musicPlayer.getState());
    }

    // The hazard patrols between its ends; spikes hurt; a lost life comes back at the saved start;
    // the last life ends the game, which then starts again with three lives.
    static void damageDeathRespawnAndGameOver() {
        PlayerState p = stage(0);
        Hook hazard = c.bounceTraps[0];
        int left = hazard.posX, right = hazard.posX;
        for (int i = 0; i < 120; i++) {
            ticks(1);
            left = Math.min(left, hazard.posX);
            right = Math.max(right, hazard.posX);
        }
        assertTrue(left <= hazard.minX && right > hazard.maxX);
        at(600).posY = p.targetY = 296;
        ticks(3);
        assertTrue(p.health <= 0);
        for (int i = 0; i < 80 && (p.lives == 3 || p.respawnPending); i++) ticks(1);
        assertEquals(2, p.lives);
        assertEquals(48, p.posX);
        assertTrue(p.visible && p.flashTimer != 0);
        // A fall into stage 8's pit past the kill line costs one life too.
        p = stage(8);
        hold(Canvas.KEY_NUM6, 10);
        ticks(40);
        assertEquals(2, p.lives);
        assertEquals(48, p.posX);
        p.lives = 1;
        p.die();
        assertEquals(1, c.mode);
        ticks(80);
        assertEquals(5, c.mode);
        assertNotSame(p, c.player);
        assertEquals(3, c.player.lives);
    }

    // Up at the shut door is an ordinary jump; with the key taken the door opens, and going in
    // loads the next stage and saves it.
    static void exitDoorLeadsToTheNextStage() throws Exception {
        PlayerState p = stage(1);
        c.keyPressed(Canvas.KEY_NUM2);
        c.keyReleased(Canvas.KEY_NUM2);
        at(272);
        hold(Canvas.KEY_NUM2, 20);
        assertEquals(1, c.currentLevel);
        hold(Canvas.KEY_NUM4, 3);
        assertTrue(p.posX < 272);
        at(160);
        ticks(1);
        assertEquals(1, p.rescueStage);
        at(272);
        hold(Canvas.KEY_NUM2, 20);
        assertEquals(2, c.currentLevel);
        c.currentLevel = c.nextLevel = 0;
        assertTrue(GameLoader.loadGame());
        assertEquals(2, c.currentLevel);
    }

    // A restart continues at the saved stage, without the intro.
    static void continueFromSavedRecord() {
        stage(3);
        c.currentLevel = c.nextLevel = 0;
        c.run();
        assertEquals(3, c.currentLevel);
        assertEquals(2, c.gamePhase);
    }

    // Directions run counterclockwise from +x in 40 steps of 9 degrees; y grows downward.
    static void directionRule() {
        assertEquals(0, GameLoader.computeDirection(5, 0));
        assertEquals(10, GameLoader.computeDirection(0, -5));
        assertEquals(20, GameLoader.computeDirection(-5, 0));
        assertEquals(30, GameLoader.computeDirection(0, 5));
        assertEquals(15, GameLoader.computeDirection(-4, -4));
        assertEquals(35, GameLoader.computeDirection(4, 4));
        assertEquals(2, GameLoader.computeDirection(3, -1));
        assertEquals(7, GameLoader.computeDirection(1, -2));
        assertEquals(22, GameLoader.computeDirection(-3, 1));
        for (int dx = -30; dx <= 30; dx++) {
            for (int dy = -30; dy <= 30; dy++) {
                double steps = Math.toDegrees(Math.atan2(-dy, dx)) / 9;
                int off = Math.abs(GameLoader.computeDirection(dx, dy) - (int) Math.round(steps + 40) % 40);
                assertTrue(dx + "," + dy, off <= 1 || off == 39);
            }
        }
    }

    // Collision codes, and what lies outside the map.
    static void tileCodeRules() {
        stage(0);
        assertTrue(Mover.isBlocking(0) && Mover.isBlocking(-1) && Mover.isBlocking(-2));
        assertFalse(Mover.isBlocking(2) || Mover.isBlocking(5) || Mover.isBlocking(1));
        assertTrue(Mover.isSolidBelow(5, 3) && Mover.isSolidBelow(-5, 3) && Mover.isSolidBelow(2, -3));
        assertTrue(Mover.isSolidBelow(5, 0) && Mover.isSolidBelow(-5, 0));
        assertFalse(Mover.isSolidBelow(5, -3) || Mover.isSolidBelow(4, 3) || Mover.isSolidBelow(1, 3));
        assertTrue(Mover.isWalkable(-2, 0) && !Mover.isWalkable(-2, -1) && !Mover.isWalkable(4, 0));
        assertEquals(-1, c.tileAt(-1, 5));
        assertEquals(-1, c.tileAt(c.mapWidth, 5));
        assertEquals(1, c.tileAt(5, -1));
        assertEquals(-2, c.tileAt(5, 17));
        assertEquals(5, c.tileAt(31, 13));
        assertEquals(17, c.tileCoord(272));
        assertEquals(-1, c.tileCoord(-3));
    }

    // Per-stage sections: a zero flag gives no table, offsets count from the end of the header.
    static void tableFormats() {
        GameLoader l = c.loader;
        l.data = new byte[]{2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 2, 0, 7, -1, -2};
        short[][] rows = l.readShort2DArray(0, 0);
        assertEquals(1, rows.length);
        assertArrayEquals(new short[]{7, -2}, rows[0]);
        assertNull(l.readShort2DArray(1, 0));
        assertNull(l.readShort2DArray(5, 0));
        assertEquals(1, l.readShort2DArray(-1, 11).length);
        l.data = new byte[]{1, 0, 2, 0, 5, 0, 6};
        assertArrayEquals(new short[]{5, 6}, l.readJaggedShortArray(-1, 0)[0]);
        assertEquals(240, GameLoader.loadPngImage("/res/sta0.bin").getWidth());
    }

    // Player and game records survive a save and a load.
    static void saveRecords() throws Exception {
        PlayerState p = stage(4);
        p.posX = 123;
        p.posY = 210;
        p.phase = 3;
        p.dir = 1;
        assertEquals(7, c.loader.savePlayer(p).length);
        PlayerState q = new PlayerState();
        c.loader.loadPlayer(q);
        assertEquals(123, q.posX);
        assertEquals(210, q.posY);
        assertEquals(3, q.phase);
        assertEquals(1, q.dir);
        GameLoader.saveFlags[7] = 1;
        c.startIndex = 2;
        assertEquals(38, c.loader.saveGame().length);
        GameLoader.saveFlags[7] = 0;
        c.currentLevel = c.nextLevel = c.startIndex = 0;
        assertTrue(GameLoader.loadGame());
        assertEquals(1, GameLoader.saveFlags[7]);
        assertEquals(4, c.currentLevel);
        assertEquals(4, c.nextLevel);
        assertEquals(2, c.startIndex);
        c.startIndex = 0;
    }
}
