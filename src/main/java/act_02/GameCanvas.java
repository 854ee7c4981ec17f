/*
 * Runs the whole game on one full-screen canvas. The run loop loads the data tables and the first
 * stage through the loader, then repeats tick, repaint and a sleep that pads each frame to 70 ms.
 * While mode is 5, tick feeds the latest key to the player and updates every live element of each
 * sprite array and the camera; in other modes it counts flickerTimer down to leave them. A changed
 * nextLevel, or the reload flag, makes tick rebuild the stage through loadLevel. paint draws the
 * visible tiles, then each array's live sprites in a fixed order, then the HUD.
 */
package act_02;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

/**
 * The one 240x320 canvas. Its thread loads the tables and stages through GameLoader, then runs the
 * loop: keys, updateSelf on every live sprite, camera, flow between modes, and a repaint that
 * draws the map, every live sprite once and the HUD.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * The single canvas created by instance(); the MIDlet and the test jobs reach the running game
     * through it.
     */
    static GameCanvas state;
    static VolumeControl volumeControl;
    /**
     * Static counters that resetCounters clears together.
     */
    static int resetCounter, deathStage, deathTimer;

    GameLoader loader;
    PlayerState player;
    // gamePhase: 2 play, 3 player frozen, 4 script. mode: 5 level running, 1 game over, 8 link
    // scene, 13 new weapon, 3 trigger, 0 game finished. nextLevel differs from currentLevel until
    // the next stage is loaded.
    int gamePhase = 2, mode, nextLevel, currentLevel, startIndex, pendingLevel;
    int cameraX, cameraY, mapWidth, mapHeight;
    int fadeTimer, stateTimer, transitionTimer, bounceCounter, flickerTimer, drawCounter, resetTimer;
    int pendingEvent, pendingSave, highlightColor;
    boolean actorFlag, collisionFlag, flipRequested, fading, inDialog, flagA, flagB, spawnPending;
    boolean redrawFlag, paused, locked, actionFlag, loading = true, running = true, reload;
    short sceneIndex;
    byte unusedByte;
    int heldKey, tappedKey, shakeX0, shakeX1, shakeY0, shakeY1, shakeTicks;

    Image[] introImages = new Image[25], titleImages = new Image[39], menuImages = new Image[7];
    Image[] backgroundImages = new Image[10], selectImages = new Image[3], logoImages = new Image[1];
    Image[] hudImages = new Image[1], spriteImages = new Image[1], dialogImages = new Image[1];
    Image[] cachedImages = new Image[1], endingImages = new Image[1];
    Image tileSheet, backBuffer, mapBuffer;
    Graphics backBufferGraphics, mapBufferGraphics;
    byte[] tileMap, tileIds, tileFlags;
    byte[][] tileCollision;

    Mover[] sprites;
    Actor[] doors, switches, longSprites, gates, pickups, spawns, barriers;
    Hook[] traps, hooks, bounceTraps;
    Mover2[] colliders;
    Walker[] walkers;
    Bullet[] slots, secondarySlots;
    Effect[] bullets;
    Projectile[] items;

    /**
     * Creates the canvas on the first call and returns the same one on every later call.
     */
    static GameCanvas instance() {
        if (state == null) {
            state = new GameCanvas();
        }
        return state;
    }

    GameCanvas() {
        setFullScreenMode(true);
    }

    static void refreshHud() {
        // The HUD is drawn on every frame, so there is nothing to refresh.
    }

    /**
     * Order matters here: Sprite.setup gets the loader before any table is read, and the player
     * must exist before loadLevel, which positions it and puts it in sprites[0]. Only a new game,
     * one with no saved record, starts the intro script.
     */
    public void run() {
        loader = new GameLoader();
        Sprite.setup(this, loader);
        loader.loadStringData();
        loader.loadDrawData();
        loader.loadOtherData();
        loader.loadPersonData();
        load(7);
        loader.playMusic();
        player = new PlayerState();
        boolean saved = GameLoader.loadGame();
        loadLevel();
        if (!saved) {
            prepareEvent();
        }
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // Frame pacing: a tick that took 25 ms sleeps 45 ms, and one that ran past 70 ms still
            // sleeps 1 ms, so the loop always yields.
            long rest = 70 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException ex) {
                // An interrupt ends the game thread.
                return;
            }
        }
    }

    /**
     * Blocks the caller until the loader sets loaded, polling every 20 ms. The flag is cleared
     * first so a true left over from an earlier load cannot end the wait at once. There is no
     * timeout, and an interrupt returns before the load has finished.
     */
    void load(int phase) {
        GameLoader.loaded = false;
        loader.startLoad(phase);
        while (!GameLoader.loaded) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * Loads stage nextLevel and builds every sprite array from its tables; a stage without a table
     * gets an empty array.
     */
    void loadLevel() {
        loading = true;
        load(2);
        // Set right after the load and before any array is built, because actors and hookList pass
        // currentLevel to each new element.
        currentLevel = nextLevel;
        doors = actors(GameLoader.mapRows, 1);
        switches = actors(GameLoader.itemData, 2);
        longSprites = actors(GameLoader.chestData, 3);
        gates = actors(GameLoader.enemyData, 4);
        pickups = actors(GameLoader.doorData, 5);
        spawns = actors(GameLoader.colliderData, 6);
        barriers = new Actor[0];
        traps = hookList(GameLoader.triggerData, 0);
        hooks = hookList(GameLoader.spawnData, 2);
        bounceTraps = hookList(GameLoader.gateData, 3);
        // Route movers come first, then sequence movers: 3 route rows and 2 event rows give 5
        // colliders, and indices 3 and 4 are built with sequence ids 0 and 1.
        int routes = GameLoader.npcData == null ? 0 : GameLoader.npcData.length;
        colliders = new Mover2[routes + (GameLoader.eventData == null ? 0 : GameLoader.eventData.length)];
        for (int i = 0; i < colliders.length; i++) colliders[i] = i < routes ? new Mover2(i, Mover2.KIND_ROUTE) : new Mover2(i - routes, Mover2.KIND_SEQUENCE);
        walkers = new Walker[GameLoader.bossData == null ? 0 : GameLoader.bossData.length];
        for (int i = 0; i < walkers.length; i++) walkers[i] = new Walker((byte) i);
        slots = new Bullet[5];
        secondarySlots = new Bullet[16];
        // One loop fills both pools, and its first 5 passes also fill slots.
        for (int i = 0; i < secondarySlots.length; i++) {
            if (i < slots.length) slots[i] = new Bullet();
            secondarySlots[i] = new Bullet();
        }
        bullets = new Effect[24];
        for (int i = 0; i < bullets.length; i++) bullets[i] = new Effect();
        items = new Projectile[12];
        for (int i = 0; i < items.length; i++) items[i] = new Projectile();
        // The player starts at x, y from row startIndex of itemSpawnData.
        short[] start = GameLoader.itemSpawnData[startIndex];
        player.posX = player.targetX = start[0];
        player.posY = player.targetY = start[1];
        player.setAction((byte) 0);
        // The array is sized exactly: the player at 0, then each boss whose column 6 equals this
        // level, then one entry per monster row. With 2 matching bosses and 3 monsters there are 6
        // slots, the bosses at 1 and 2 and the monsters at 3 to 5.
        int bosses = 0;
        for (int i = 0; GameLoader.bossStats != null && i < GameLoader.bossStats.length; i++) {
            if (GameLoader.bossStats[i][6] == currentLevel) bosses++;
        }
        int monsters = GameLoader.monsterStats == null ? 0 : GameLoader.monsterStats.length;
        sprites = new Mover[1 + bosses + monsters];
        sprites[0] = player;
        int n = 1;
        // The bosses > 0 test keeps a null bossStats from being read.
        for (int i = 0; bosses > 0 && i < GameLoader.bossStats.length; i++) {
            if (GameLoader.bossStats[i][6] == currentLevel) sprites[n++] = new BossSprite(1, i);
        }
        for (int i = 0; i < monsters; i++) sprites[n++] = new BossSprite(2, i);
        player.drawEnabled = true;
        // The stage is saved before play starts, so a restart resumes here.
        loader.savePlayer(player);
        loader.saveGame();
        gamePhase = 2;
        setPhase((byte) 5);
        updateCamera();
        loading = false;
    }

    Actor[] actors(short[][] rows, int kind) {
        Actor[] list = new Actor[rows == null ? 0 : rows.length];
        for (int i = 0; i < list.length; i++) list[i] = new Actor(currentLevel, i, kind);
        return list;
    }

    Hook[] hookList(short[][] rows, int kind) {
        Hook[] list = new Hook[rows == null ? 0 : rows.length];
        for (int i = 0; i < list.length; i++) list[i] = new Hook(currentLevel, i, kind);
        return list;
    }

    void tick() {
        // A tap wins over a held key for one tick and is then consumed; a held key repeats on
        // every tick until it is released.
        int key = tappedKey != 0 ? tappedKey : heldKey;
        tappedKey = 0;
        if (mode == 5) {
            // Only phase 2 passes keys to the player; in phases 3 and 4 the sprites still update.
            if (gamePhase == 2) player.handleKey(key);
            updateAll(sprites);
            updateAll(walkers);
            updateAll(doors);
            updateAll(switches);
            updateAll(longSprites);
            updateAll(gates);
            updateAll(pickups);
            updateAll(spawns);
            updateAll(barriers);
            updateAll(traps);
            updateAll(hooks);
            updateAll(bounceTraps);
            updateAll(colliders);
            updateAll(slots);
            updateAll(secondarySlots);
            updateAll(bullets);
            updateAll(items);
            updateCamera();
        } else if (mode != 0 && --flickerTimer <= 0) {
            if (mode == 1) {
                // Game over: start again at the saved level with a fresh player.
                player = new PlayerState();
                reload = true;
            } else {
                // A link scene records its saveFlags entry before play resumes.
                if (mode == 8) GameLoader.saveFlags[sceneIndex] = 1;
                setPhase((byte) 5);
            }
        }
        // In phase 4, anything that sets fading ends the script and hands control back to the
        // player.
        if (gamePhase == 4 && fading) {
            fading = false;
            gamePhase = 2;
        }
        // Checked last, so a level change asked for during this tick is loaded before the next
        // paint.
        if (nextLevel != currentLevel || reload) {
            reload = false;
            loadLevel();
        }
    }

    /**
     * Unlike paintAll it does not check for a null array; loadLevel builds every array passed
     * here.
     */
    void updateAll(Sprite[] list) {
        for (int i = 0; i < list.length; i++) {
            if (live(list[i])) list[i].updateSelf();
        }
    }

    // Movers also keep an alive flag of their own, which a dying enemy clears.
    static boolean live(Sprite s) {
        return s != null && s.active && !(s instanceof Mover && !((Mover) s).active);
    }

    void updateCamera() {
        // The player is kept 120 px from the left and 200 px from the top, clamped to the map.
        // With a 40-tile-wide map the clamp is 640 - 240 = 400, so posX 600 gives 400 rather than
        // 480. A map narrower than the screen gives 0.
        cameraX = Math.max(0, Math.min(player.posX - 120, mapWidth * 16 - 240));
        cameraY = Math.max(0, Math.min(player.posY - 200, mapHeight * 16 - 320));
        if (shakeTicks > 0) {
            shakeTicks--;
            // The shake offset is added after clamping, so it can show past the map edge.
            cameraX += GameLoader.randomRange(shakeX0, shakeX1);
            cameraY += GameLoader.randomRange(shakeY0, shakeY1);
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x102030);
        g.fillRect(0, 0, 240, 320);
        // While a stage loads, only the backdrop colour is drawn, since the arrays are being
        // rebuilt.
        if (loading) {
            return;
        }
        // The number of tiles in one row of the sheet.
        int cols = tileSheet == null ? 0 : tileSheet.getWidth() / 16;
        // Only the rows and columns that the 240x320 view touches are drawn; cameraX 40 gives
        // columns 2 to 17.
        for (int row = cameraY / 16; row <= (cameraY + 319) / 16 && row < mapHeight; row++) {
            for (int col = cameraX / 16; col <= (cameraX + 239) / 16 && col < mapWidth; col++) {
                // Tile 0 is empty, and tile n is cell n-1 of the sheet: with 8 columns, tile 10 is
                // drawn from (16, 16).
                int tile = tileMap[row * mapWidth + col] & 0xff;
                if (tile != 0 && cols != 0) {
                    GameLoader.drawRegionMode(g, (tile - 1) % cols * 16, (tile - 1) / cols * 16, 16, 16,
                            col * 16 - cameraX, row * 16 - cameraY, tileFlags[row * mapWidth + col], tileSheet);
                }
            }
        }
        // The draw order is the depth order: each array is painted over the ones before it.
        paintAll(g, traps);
        paintAll(g, doors);
        paintAll(g, gates);
        paintAll(g, spawns);
        paintAll(g, switches);
        paintAll(g, barriers);
        paintAll(g, hooks);
        paintAll(g, bounceTraps);
        paintAll(g, colliders);
        paintAll(g, walkers);
        paintAll(g, pickups);
        paintAll(g, longSprites);
        paintAll(g, sprites);
        paintAll(g, items);
        paintAll(g, slots);
        paintAll(g, secondarySlots);
        paintAll(g, bullets);
        // The full clip is restored before the HUD, whatever clip the sprites left behind.
        g.setClip(0, 0, 240, 320);
        if (hudImages[0] != null) {
            g.drawImage(hudImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x400000);
        g.fillRect(40, 4, 80, 6);
        g.fillRect(40, 12, 80, 6);
        g.setColor(0xE02020);
        // Each bar scales to 80 px, so health 3 of 5 fills 48 px. A negative value draws an empty
        // bar, and a zero maximum counts as 1 so there is no division by zero.
        g.fillRect(40, 4, 80 * Math.max(0, player.health) / Math.max(1, player.maxHealth), 6);
        g.setColor(0x2060F0);
        g.fillRect(40, 12, 80 * Math.max(0, player.energy) / Math.max(1, player.maxEnergy), 6);
        g.setColor(0xFFFFFF);
        g.drawString("$" + player.coinCount, 4, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("x" + player.lives, 236, 2, Graphics.TOP | Graphics.RIGHT);
        if (mode == 1 || mode == 0 || mode == 13) {
            g.drawString(mode == 1 ? "GAME OVER" : mode == 0 ? "THE END" : "NEW WEAPON", 120, 150, Graphics.TOP | Graphics.HCENTER);
        }
    }

    void paintAll(Graphics g, Sprite[] list) {
        for (int i = 0; list != null && i < list.length; i++) {
            if (live(list[i])) list[i].paint(g);
        }
    }

    // The weapon switch (13) flips on every call, so it reaches the player once per press.
    protected void keyPressed(int keyCode) {
        tappedKey = mapKey(keyCode);
        // The switch key is kept out of heldKey, so it arrives only as a tap.
        if (tappedKey != 13) heldKey = tappedKey;
    }

    protected void keyReleased(int keyCode) {
        // Releasing some other key leaves the held key in place.
        if (heldKey == mapKey(keyCode)) heldKey = 0;
    }

    // Numeric keys are mapped before game actions: 2 up, 8 down, 4 left, 6 right, 5 fire,
    // 0 magic, 1 and 3 diagonal jumps, * weapon switch.
    int mapKey(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2: return 1;
            case KEY_NUM8: return 2;
            case KEY_NUM4: return 3;
            case KEY_NUM6: return 4;
            case KEY_NUM5: return 7;
            case KEY_NUM0: return 8;
            case KEY_NUM1: return 9;
            case KEY_NUM3: return 10;
            case KEY_STAR: return 13;
        }
        // Game actions are checked only when no numeric key matched, and 0 means no key.
        switch (getGameAction(keyCode)) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 7;
        }
        return 0;
    }

    int tileAt(int col, int row) {
        // Past the sides or the bottom the result is -1, and above the top it is 1, so the map
        // reads as open above.
        if (col < 0 || col >= mapWidth || row >= mapHeight) return -1;
        if (row < 0) return 1;
        return tileIds[row * mapWidth + col];
    }

    int tileCoord(int px) {
        // The arithmetic shift floors, so negative pixels map to negative tiles: -3 gives -1.
        return px >> 4;
    }

    int tileCoordAlt(int py) {
        return py >> 4;
    }

    int[] viewRect() {
        return new int[]{cameraX, cameraY, 240, 320};
    }

    // First live element whose bounds overlap the box; a null box finds nothing.
    Sprite findActive(int[] box, Sprite[] list) {
        for (int i = 0; list != null && i < list.length; i++) {
            if (live(list[i]) && Sprite.overlapsBoxes(box, list[i].getBounds())) return list[i];
        }
        return null;
    }

    Sprite findInactive(Sprite[] pool) {
        for (int i = 0; i < pool.length; i++) {
            // Returns the first unused pool element, or null when every element is busy.
            if (!pool[i].active) return pool[i];
        }
        return null;
    }

    Mover2 findRope(int[] box) {
        return (Mover2) findActive(box, colliders);
    }

    Hook findHook(int[] box) {
        return (Hook) findActive(box, hooks);
    }

    // Melee: the attack box hurts enemies the way a player shot does in BossSprite.
    void checkItemHits(int[] box) {
        // Starts at 1 to skip the player; loadLevel fills every later slot with a BossSprite.
        for (int i = 1; i < sprites.length; i++) {
            BossSprite enemy = (BossSprite) sprites[i];
            if (!live(enemy) || enemy.dead || !Sprite.overlapsBoxes(box, enemy.getPosition(true))) continue;
            // Type 1 is hurt only outside action 18, while it is not flashing and actionFlag is
            // clear. Type 2 is hurt only when it is in neither action 10 nor action 11, and it is
            // then put in action 10.
            if (enemy.enemyType == 1 && enemy.action != 18 && enemy.flashTimer == 0 && !actionFlag) {
                enemy.pendingSpawn = true;
                enemy.hurt(50);
            } else if (enemy.enemyType == 2 && enemy.action != 11 && enemy.action != 10) {
                player.hitSparkPending = true;
                enemy.setAction((byte) 10);
                enemy.damage(30);
            } else {
                continue;
            }
            // Only hits that landed reach this point.
            collisionFlag = true;
            Effect.spawnFacing(enemy.posX, enemy.posY - 20, 1, 12, 1, 0);
        }
    }

    void checkPlayerHit(int[] box, int damage) {
        if (Sprite.overlapsBoxes(box, player.getPosition(false))) player.onHit(damage);
    }

    // A door is open once the key has moved it off the action it was loaded with.
    boolean isInTrap(int[] box) {
        Hook door = (Hook) findActive(box, traps);
        return door != null && door.action != door.stateByte;
    }

    boolean isInArea(int[] box) {
        // True when the box does not overlap the map rectangle at all.
        return !Sprite.overlapsBoxes(box, new int[]{0, 0, mapWidth * 16, mapHeight * 16});
    }

    int[] findStart() {
        short[] start = GameLoader.itemSpawnData[startIndex];
        // The result is a 16x32 box centred on the start x with its bottom at the start y: a start
        // of (48, 272) gives {40, 240, 16, 32}.
        return new int[]{start[0] - 8, start[1] - 32, 16, 32};
    }

    void checkSpawnZone(int[] box) {
        spawnPending = false;
    }

    void sendEvent(int x, int y, int type, int how) {
        // The event is dropped when all 12 items are busy.
        Projectile item = (Projectile) findInactive(items);
        if (item != null) item.init(x, y, (byte) type, how);
    }

    // Starts a level script: the new game's intro on level 0, and the scene after a boss. Each
    // starts on the script that PlayerState.onStep ends that level's scene with.
    void prepareEvent() {
        gamePhase = 4;
        player.startScript(currentLevel == 0 ? 9 : currentLevel == 7 ? 5 : 8);
    }

    // Screen shake: the camera is offset by a random amount in [x0, x1) and [y0, y1) for a while.
    void setVelocity(int x0, int x1, int y0, int y1) {
        shakeX0 = x0;
        shakeX1 = x1;
        shakeY0 = y0;
        shakeY1 = y1;
        // The shake lasts 6 calls of updateCamera, and a new call restarts the count with the new
        // ranges.
        shakeTicks = 6;
    }

    // A lever or pressure plate starts or stops the moving platforms of its group.
    void toggleState(int group, int link) {
        for (int i = 0; i < colliders.length; i++) {
            // Each call flips the flag, so two calls restore the state.
            if (colliders[i].group == group) colliders[i].paused = !colliders[i].paused;
        }
    }

    void setPhase(byte phase) {
        mode = phase;
        // Every mode change restarts the 20-tick countdown that tick uses to leave the modes other
        // than 5.
        flickerTimer = 20;
    }

    void startMove(int level) {
        nextLevel = level;
        // reload makes tick call loadLevel even when level equals currentLevel.
        reload = true;
    }

    void refreshPlayer() {
        // The player is drawn from its flags on every frame, so there is nothing to refresh.
    }

    void releaseResources() {
        tileMap = tileIds = tileFlags = null;
    }

    void resetCounters() {
        resetCounter = deathStage = deathTimer = 0;
    }
}
