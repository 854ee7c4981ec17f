/*
 * Loads and releases the game's images, map, table data, strings, music and saved records, and
 * keeps the loaded tables in static fields that the rest of the game reads. The constructor binds
 * the shared GameCanvas and makes the new object the static instance. startLoad then runs one load
 * phase on a new thread, and loaded turns true when that phase ends without an uncaught exception.
 * Table files are read whole into the data buffer and decoded by the read helpers, which share
 * readPos, so only one table load should run at a time. The string tables must load before the
 * table files, whose paths come from resourcePaths, and the table files must load before a stage
 * load.
 */
package act_02;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameLoader implements Runnable {
    /**
     * MIDI player built by loadMusic; playMusic and stopMusic call into it, so they need loadMusic
     * to have run first.
     */
    static Player musicPlayer;

    /**
     * Starting level passed to VolumeControl.setLevel in loadMusic, on the MMAPI scale of 0 to
     * 100.
     */
    static int musicVolume = 25;

    static int pendingLoad = -1;

    /**
     * Shared canvas set by the constructor; the loaders write its image arrays and map fields, and
     * the static loadGame fills its level fields, so construction must come first.
     */
    static GameCanvas state = null;

    /**
     * Set by the constructor; startLoad hands this object to the loader thread.
     */
    static GameLoader instance = null;

    /**
     * Set false when run starts and true once a phase ends without an uncaught exception; after
     * such an exception it stays false.
     */
    static boolean loaded = false;

    /**
     * Phase number read by run on the loader thread; startLoad sets it just before starting that
     * thread.
     */
    static int loadPhase = -1;

    static String[] texts;

    /**
     * True until the first stage load creates the off-screen buffers and the fixed intro and HUD
     * images. releaseScene keeps those same intro slots because later stage loads do not reload
     * them.
     */
    boolean firstLoad = true;

    /**
     * Shared generator behind randomInt and randomRange.
     */
    static Random random = new Random();

    static final byte KIND_0 = 0;

    static final byte KIND_1 = 1;

    static final byte KIND_2 = 2;

    static final byte KIND_3 = 3;

    static final byte KIND_4 = 4;

    static final byte KIND_5 = 5;

    static final byte KIND_6 = 6;

    static final byte KIND_7 = 7;

    static final byte KIND_8 = 8;

    static final byte KIND_9 = 9;

    static final byte KIND_10 = 10;

    /**
     * Per-stage tables, down to curveTable, filled by loadObjectData from the entry chosen by the
     * stage number. Each becomes null when that stage's flag in its section is 0, and all are
     * replaced on every phase-2 load.
     */
    static short[][] monsterStats;

    static int[] itemStates;

    static short[][] nodeTable;

    static short[][][] monsterScripts;

    static short[][] mapRows;

    static short[][] enemyData;

    static short[][] itemData;

    static short[][] doorData;

    static short[][] chestData;

    static short[][] triggerData;

    static short[][] gateData;

    static short[][] spawnData;

    static short[][] npcData;

    static short[][] eventData;

    static short[][] scriptData;

    static short[][] bossData;

    static short[][] itemSpawnData;

    static short[][] colliderData;

    static short[][] curveTable;

    /**
     * moverParts and moverClips are filled by loadOtherData and stay the same for every stage.
     */
    static short[][][] moverParts;

    static short[][] moverClips;

    /**
     * frameParts through frameSets are filled by loadDrawData, in field order, from offsets 2 to
     * 12 of its header.
     */
    static short[][][] frameParts;

    static short[][][] frameClips;

    static byte[][][] actionFrames;

    static short[][] boxSizes;

    static byte[][] boxOffsets;

    static byte[][] attackSets;

    static byte[][][] attackFrames;

    static byte[][][] attackBoxes;

    static byte[][] drawBytes;

    static byte[][] drawBytesB;

    static byte[][][] frameSets;

    /**
     * Filled once by loadOtherData; computeDirection indexes cosTable from 0 to 39, so it needs at
     * least 40 entries.
     */
    static short[][] moverBoxSizes = null;

    static byte[][] bonusTable = null;

    static byte[][] moverBoxOffsets = null;

    static byte[][] imageLinks = null;

    static byte[] cosTable = null;

    /**
     * Filled by loadStringData from sections 0, 1, 2 and 4 of /res/StringData; resourcePaths
     * entries 21 to 25 name the table files read by the load methods.
     */
    static String[] dialogText1 = null;

    static String[] dialogText2 = null;

    static String[] resourcePaths = null;

    static String[] dialogText4 = null;

    /**
     * Filled by loadGameMenuData from resourcePaths[25].
     */
    static short[][] menuTable = null;

    static short[][] menuSprites = null;

    static short[] menuCoords = null;

    static byte[] menuData = null;

    /**
     * Filled by loadPersonData. The link and stage colour tables are used in pairs by
     * loadStageImages: row i of a from table lists colours replaced by the colours in row i of the
     * matching to table.
     */
    static short[][][] playerScripts = null;

    static int[][] linkFromColors = null;

    static int[][] linkToColors = null;

    static int[][] stageFromColors = null;

    static int[][] stageToColors = null;

    static short[][][] bossScripts = null;

    static short[][][][] groupScripts = null;

    static short[][] bossStats = null;

    static byte[][] bossFrameSets = null;

    /**
     * Thirty-six bytes written at the front of the save record by saveGame and read back by
     * loadGame; the record layout depends on this length.
     */
    static byte[] saveFlags = new byte[36];

    /**
     * Filled by loadOtherData and scanned in full by loadStageImages on every stage load.
     */
    static byte[][] stageImages = null;

    static byte[] maskData = null;

    static byte[] itemDrops = { 1, 1, 1, 1, 1, 7 };

    static byte[] monsterDrops = { -1, 3, -1, -1, -1, 2, -1, 3, -1, -1, -1, 2, -1 };

    static byte[] dirs = { -1, 0, -1, -1, 0 };

    /**
     * Tile-sheet number for each stage: loadStageImages loads /res/act/<sectionIndex[stage]>.bin,
     * so stage 5 uses /res/act/1.bin and stage 17 uses /res/act/5.bin. Its 19 entries, like the 19
     * rows of stageSpriteIds, set the valid stage range of 0 to 18.
     */
    static final byte[] sectionIndex = { 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5, 1 };

    static byte[] noDirs = { -1, -1, -1, -1, -1 };

    /**
     * Title image slots loaded for each stage, each as /res/t<id>.bin into titleImages[id]. Row k
     * serves stage k, so stage 2 loads slots 27, 1, 7, 9, 11, 16, 18 and 20.
     */
    static final byte[][] stageSpriteIds = { { 
            27, 1, 4, 6, 7, 8, 9, 10, 11, 16, 
            18, 19, 22, 25, 32, 34 }, { 
            27, 1, 7, 8, 9, 11, 16, 18, 22, 25, 
            32 }, { 
            27, 1, 7, 9, 11, 16, 18, 20 }, { 
            27, 1, 7, 8, 9, 11, 16, 17, 18, 25, 
            32, 22 }, { 
            27, 1, 7, 8, 9, 11, 13, 16, 17, 18, 
            25, 32 }, { 
            27, 1, 7, 8, 9, 11, 16, 17, 18, 22, 
            25, 32 }, { 
            27, 1, 7, 8, 9, 11, 18, 22, 35 }, { 
            7, 27, 1, 2, 9, 18, 11, 22, 24 }, { 
            27, 1, 3, 5, 6, 7, 8, 9, 11, 14, 
            17, 18, 22, 25, 32, 35, 37 }, { 
            27, 0, 1, 5, 7, 9, 11, 14, 15, 18, 
            21 }, { 
            27, 1, 7, 8, 9, 11, 18, 22, 32, 35, 
            16 }, { 
            27, 1, 7, 8, 9, 11, 18, 35, 16, 32, 
            22 }, { 
            27, 1, 7, 8, 9, 32, 35, 18, 11, 16, 
            22 }, { 
            27, 1, 11, 16, 7, 9, 18, 20, 38 }, { 
            27, 1, 7, 8, 9, 11, 13, 16, 17, 18, 
            22, 29, 35, 32 }, { 
            1, 7, 8, 9, 11, 16, 17, 18, 22, 27, 
            32, 35, 29, 34 }, { 
            1, 7, 8, 9, 11, 13, 16, 17, 18, 22, 
            27, 32, 35, 34, 29 }, { 
            1, 7, 9, 30, 18, 27, 31, 11 }, { 
            1, 9, 16, 19, 28, 31, 33, 36 } };

    static final byte[] tileTypes = { 2, 7, 9, 13, 17 };

    static final int[][] rawColors = { { 
            41472, 63488, 4783944, 6029147 }, { 
            15305728, 13930240, 14942043 }, { 
            15466503, 16720128, 16740443 } };

    int counter = 0;

    static int[][] intData = { { 
            7, 286, 31, 51, 64, 17 }, { 
            9, 0, 249, 76, 65, 25 } };

    /**
     * Record count seen by the last loadGame; 0 means no save existed.
     */
    static int recordCount;

    /**
     * Record count seen by saveGame before it wrote; 0 means it added the first record.
     */
    static int savedCount;

    /**
     * Whole table file being decoded. A load method sets it and then sets it back to null, so the
     * read helpers work only inside those methods.
     */
    byte[] data;

    /**
     * Cursor into data; every read helper advances it, and checkSection moves it to a section
     * start.
     */
    int readPos;

    /**
     * Byte offsets of the sections in /res/StringData. Each section starts with a short count
     * followed by UTF strings, as readStringArray expects.
     */
    static final int[] sectionOffsets = { 0, 347, 921, 1432, 2162 };

    static final String[] helpTexts = { 
            "游戏介绍：", "", "这是一款激烈的动", "作类游戏玩家要操", "作一名古堡中被女", "神赋予神力的守护", "者通过灵镜与敌人", "在现实与梦幻两个", "世界中展开战斗。", "主角在城堡中依次", "找到打开进入下一", "层的钥匙和各类不", "同的道具，在战斗", "中准备了不同类型", "的武器可以随意使", "用，当魔法值到达", "一定的上限时可以", "使用大招致敌。", "", 
            "帮助信息", "操作说明", "左软键弹出菜单", "左软键确定", "右软键返回", "向左走：", "方向鍵左/数字键4", "向右走：", "方向鍵右/数字键6", "跳  跃：", "方向鍵上/数字键2", "下  蹲: ", 
            "方向鍵下/数字键8", "斜  跳: ", "数字键1 /数字键3", "功  击: 数字键5", "魔  法：数字键0", "换武器：*键", "二级跳：", "连续按两次跳跃键", "拉箱子: 按数字键5", "", "游戏心得", "", "1.在城堡中寻找宝", "箱，只有在宝箱中", "拿到钥匙后才可以", "打开进入下一场景", "的大门。", "", "2.收集场景中散落", "的金币，当金币的", "个数上限至30块后", "会增加一条生命。", "", "3.消灭更多的敌人", "会有机会得到敌人", "掉落的血瓶和魔法", "瓶。" };

    /**
     * Must run before startLoad, getInstance or any static method that touches state, such as
     * loadGame; constructing again replaces both statics.
     */
    GameLoader() {
        state = GameCanvas.instance();
        instance = this;
    }

    static GameLoader getInstance() {
        return instance;
    }

    /**
     * Returns at once while loading goes on in the new thread; loaded shows when the phase has
     * finished.
     */
    void startLoad(int phase) {
        loadPhase = phase;
        new Thread(instance).start();
    }

    /**
     * Phase 2 swaps the current stage's images, map and object tables for those of
     * state.nextLevel. Phase 7 loads menu backgrounds, sprites, story images and music, phase 11
     * drops everything and reloads the menu, and phase 12 loads the game-map images. Any other
     * phase loads nothing but still sets loaded. step is only printed on failure, to show how far
     * the phase got.
     */
    public void run() {
        int step = 0;
        try {
            loaded = false;
            step = 1;
            switch (loadPhase) {
                case 2:
                    step = 2;
                    // Releasing first means the old and new stage images are never held at the
                    // same time.
                    releaseScene();
                    step = 3;
                    // loadStageImages reads stageImages, imageLinks, linkFromColors/linkToColors and
                    // stageFromColors/stageToColors, and loadObjectData reads resourcePaths.
                    // loadOtherData, loadPersonData and loadStringData must therefore have run
                    // earlier.
                    loadStageImages(state.nextLevel);
                    step = 4;
                    readMapData(state.nextLevel);
                    step = 5;
                    loadObjectData(state.nextLevel);
                    break;
                case 7:
                    loadBackgroundAssets();
                    break;
                case 11:
                    releaseAll();
                    state.releaseResources();
                    loadMenuImages();
                    loadTellImages();
                    System.gc();
                    break;
                case 12:
                    loadGameMapImages();
                    state.resetCounters();
                    break;
            }
            // Reached whenever no exception escapes. The stage loaders catch their own errors, so
            // a stage can end with missing images or tables and still report loaded.
            loaded = true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadex = ").append(ex).append("debug  = ").append(
                    step).toString());
        }
    }

    /**
     * Frees the stage-dependent images before the next stage load. introImages 0, 2, 3, 11, 16 and
     * 18 survive because loadStageImages loads them only on its first call. titleImages 12, 23 and
     * 26 also survive, while the per-stage title slots are reloaded from stageSpriteIds. HUD
     * images and the two buffers are kept.
     */
    void releaseScene() {
        for (int idx = 0; idx < state.introImages.length; idx++) {
            if (idx != 0 && idx != 2 && idx != 3 && idx != 11 && idx != 16 && 
                    idx != 18)
                state.introImages[idx] = null;
        }
        for (int idx = 0; idx < state.titleImages.length; idx++) {
            if (idx != 12 && idx != 23 && idx != 26)
                state.titleImages[idx] = null;
        }
        for (int idx = 0; idx < state.dialogImages.length; idx++)
            state.dialogImages[idx] = null;
        state.tileSheet = null;
        System.gc();
    }

    /**
     * Drops every image array listed plus both 240x320 buffers and their Graphics objects; phase
     * 11 calls it before reloading the menu.
     */
    void releaseAll() {
        for (int idx = 0; idx < state.introImages.length; idx++)
            state.introImages[idx] = null;
        for (int idx = 0; idx < state.titleImages.length; idx++)
            state.titleImages[idx] = null;
        for (int idx = 0; idx < state.hudImages.length; idx++)
            state.hudImages[idx] = null;
        for (int idx = 0; idx < state.selectImages.length; idx++)
            state.selectImages[idx] = null;
        for (int idx = 0; idx < state.menuImages.length; idx++)
            state.menuImages[idx] = null;
        for (int idx = 0; idx < state.logoImages.length; idx++)
            state.logoImages[idx] = null;
        for (int idx = 0; idx < state.backgroundImages.length; idx++)
            state.backgroundImages[idx] = null;
        for (int idx = 0; idx < state.dialogImages.length; idx++)
            state.dialogImages[idx] = null;
        state.backBuffer = null;
        state.tileSheet = null;
        state.backBufferGraphics = null;
        state.mapBuffer = null;
        state.mapBufferGraphics = null;
        System.gc();
    }

    /**
     * Fills intro slots 0 and 1; slot 0 is replaced by /res/0.bin on the first stage load.
     */
    void loadLogoImages() {
        state.introImages[0] = loadImage("/res/logo.bin");
        state.introImages[1] = loadImage("/res/logo1.bin");
    }

    /**
     * Loads one menu sprite per spriteImages slot from /res/menu/m<n>.bin, plus menu backgrounds
     * into menuImages 0, 4, 5 and 6. These are the same background slots that loadGameMapImages
     * fills and clearGameMapImages frees.
     */
    void loadMenuImages() {
        for (int idx = 0; idx < state.spriteImages.length; idx++)
            state.spriteImages[idx] = loadImage(new StringBuffer().append("/res/menu/m").append(idx).append(".bin").toString());
        state.menuImages[0] = loadImage("/res/back0.bin");
        state.menuImages[4] = loadImage("/res/back4.bin");
        state.menuImages[5] = loadImage("/res/back5.bin");
        state.menuImages[6] = loadImage("/res/back6.bin");
        System.gc();
    }

    /**
     * Fills every menuImages slot from /res/back<n>.bin, unlike loadMenuImages, which fills four.
     * It then loads the sprites, the story images and the music.
     */
    void loadBackgroundAssets() {
        for (int idx = 0; idx < state.menuImages.length; idx++)
            state.menuImages[idx] = loadImage(new StringBuffer().append("/res/back").append(idx).append(".bin").toString());
        for (int idx = 0; idx < state.spriteImages.length; idx++)
            state.spriteImages[idx] = loadImage(new StringBuffer().append("/res/menu/m").append(idx).append(".bin").toString());
        loadTellImages();
        loadMusic();
    }

    /**
     * Frees menuImages 1 to 3, the only background slots that loadMenuImages and loadGameMapImages
     * never load, so whatever those methods need stays in place.
     */
    void clearBackgrounds() {
        for (int idx = 1; idx < 4; idx++)
            state.menuImages[idx] = null;
    }

    /**
     * Starts at slot 1, so backgroundImages[0] is never filled here.
     */
    void loadTellImages() {
        for (int idx = 1; idx < state.backgroundImages.length; idx++)
            state.backgroundImages[idx] = loadImage(new StringBuffer().append("/res/tell/tell").append(idx).append(".bin").toString());
    }

    void clearOtherImages() {
        for (int idx = 0; idx < state.endingImages.length; idx++)
            state.endingImages[idx] = null;
        System.gc();
    }

    /**
     * Loads each ending image from /res/othImg<n>.bin; clearOtherImages releases the same slots.
     */
    void loadOtherImages() {
        for (int idx = 0; idx < state.endingImages.length; idx++)
            state.endingImages[idx] = loadImage(new StringBuffer().append("/res/othImg").append(idx).append(".bin").toString());
        System.gc();
    }

    /**
     * Loads selectImages 0 to 2 from /res/gm/GM<n>.bin and the same four backgrounds as
     * loadMenuImages.
     */
    void loadGameMapImages() {
        for (int idx = 0; idx < 3; idx++)
            state.selectImages[idx] = loadImage(new StringBuffer().append("/res/gm/GM").append(idx).append(".bin").toString());
        state.menuImages[0] = loadImage("/res/back0.bin");
        state.menuImages[4] = loadImage("/res/back4.bin");
        state.menuImages[5] = loadImage("/res/back5.bin");
        state.menuImages[6] = loadImage("/res/back6.bin");
    }

    /**
     * Frees what loadGameMapImages loaded: selectImages 0 to 2 and menuImages 4 to 6 in the loop,
     * then menuImages 0.
     */
    void clearGameMapImages() {
        for (int idx = 0; idx < 3; idx++) {
            state.selectImages[idx] = null;
            state.menuImages[idx + 4] = null;
        }
        state.menuImages[0] = null;
        System.gc();
    }

    void loadDialogImages() {
        for (int idx = 0; idx < state.dialogImages.length; idx++)
            state.dialogImages[idx] = loadImage(new StringBuffer().append("/res/dialog").append(idx).append(".bin").toString());
    }

    void clearDialogImages() {
        for (int idx = 0; idx < state.dialogImages.length; idx++)
            state.dialogImages[idx] = null;
        System.gc();
    }

    /**
     * Fills backgroundImages 8, 9 and 3 and logoImages 0, so backgroundImages needs at least 10
     * slots.
     */
    void loadOverImages() {
        for (int idx = 8; idx < 10; idx++)
            state.backgroundImages[idx] = loadImage(new StringBuffer().append("/res/tell/tell").append(idx).append(".bin").toString());
        state.backgroundImages[3] = loadImage("/res/tell/tell3.bin");
        state.logoImages[0] = loadImage("/res/over.bin");
        System.gc();
    }

    /**
     * Fills backgroundImages 3 to 6 from the matching tell files.
     */
    void loadTellImagesMid() {
        for (int idx = 3; idx < 7; idx++)
            state.backgroundImages[idx] = loadImage(new StringBuffer().append("/res/tell/tell").append(idx).append(".bin").toString());
    }

    /**
     * Loads one stage's images in this order: the buffers and fixed images on the first call, the
     * extra set for stage 8, the slot-table rows for the stage, its title sprites, the linked and
     * recoloured images, the tile sheet, and then dialog images for stages that need them. Slots
     * loaded with Image.createImage throw on failure, which skips everything after them to the
     * catch. Slots loaded with loadImage or loadColoredImage come back null instead.
     */
    void loadStageImages(int stage) {
        try {
            if (firstLoad) {
                // The back buffer and map buffer are 240x320. They are created once because
                // firstLoad turns false below.
                state.backBuffer = Image.createImage(240, 320);
                state.backBufferGraphics = state.backBuffer.getGraphics();
                state.mapBuffer = Image.createImage(240, 320);
                state.mapBufferGraphics = state.mapBuffer.getGraphics();
                state.introImages[0] = loadImage("/res/0.bin");
                state.introImages[2] = loadImage("/res/2.bin");
                state.introImages[3] = loadImage("/res/3.bin");
                state.introImages[11] = loadImage("/res/11.bin");
                state.introImages[16] = loadImage("/res/16.bin");
                state.introImages[18] = loadImage("/res/18.bin");
                for (int idx = 0; idx < state.hudImages.length; idx++)
                    state.hudImages[idx] = loadImage(new StringBuffer().append("/res/sta").append(idx).append(".bin").toString());
                firstLoad = false;
            }
            // Only stage 8 fills cachedImages from /res/other<n>.bin.
            if (stage == 8)
                for (int idx = 0; idx < state.cachedImages.length; idx++)
                    state.cachedImages[idx] = loadImage(new StringBuffer().append("/res/other").append(idx).append(".bin").toString());
            // stageImages rows are {stage, image slot, colour-table index or -1, file id}. The
            // image is read from the file id but stored in the image slot. Recoloured images map
            // stageFromColors[i] colours to stageToColors[i] colours.
            for (int idx = 0; idx < stageImages.length; idx++) {
                if (stage == stageImages[idx][0]) {
                    byte imgId = stageImages[idx][1];
                    System.out.println(new StringBuffer().append("index = ").append(imgId).toString());
                    byte dimIdx = stageImages[idx][2];
                    byte fileId = stageImages[idx][3];
                    // With a colour index, the row's file id names the file. In the other branches
                    // the path is built from the slot number instead, and the file id is not used.
                    if (dimIdx != -1) {
                        state.introImages[imgId] = loadColoredImage(new StringBuffer().append("/res/").append(fileId).append(".bin").toString(), stageFromColors[dimIdx], 
                                stageToColors[dimIdx], false);
                    } else if (imgId == 7 || imgId == 8) {
                        // Slots 6, 7 and 8 are read as ordinary PNG files rather than through
                        // loadPngImage.
                        state.introImages[imgId] = Image.createImage(new StringBuffer().append("/res/").append(imgId).append(".bin").toString());
                    } else if (imgId == 6) {
                        state.introImages[imgId] = Image.createImage(new StringBuffer().append("/res/").append(imgId).append(".bin").toString());
                    } else {
                        state.introImages[imgId] = loadImage(new StringBuffer().append("/res/").append(imgId).append(".bin").toString());
                    }
                }
            }
            // Each slot n listed in row stage of stageSpriteIds is read from /res/t<n>.bin into
            // titleImages[n].
            for (int idx = 0; idx < stageSpriteIds[stage].length; idx++)
                state.titleImages[stageSpriteIds[stage][idx]] = loadImage(new StringBuffer().append("/res/t").append(stageSpriteIds[stage][idx]).append(".bin").toString());
            // imageLinks rows are {image slot, colour-table index, mode, stage numbers...}. Stage
            // numbers from column 3 on are one-based, hence stage + 1. Mode 0 recolours from
            // linkFromColors to linkToColors.
            for (int idx = 0; idx < imageLinks.length; idx++) {
                for (int idx2 = 3; idx2 < imageLinks[idx].length; idx2++) {
                    // A row holding 3 and 5 from column 3 on is applied for stages 2 and 4.
                    if (imageLinks[idx][idx2] == stage + 1) {
                        byte imgId = imageLinks[idx][0];
                        byte boundIdx = imageLinks[idx][1];
                        if (imageLinks[idx][2] == 0) {
                            // Both branches for slot 19 make the same call.
                            if (imgId == 19) {
                                state.introImages[imgId] = loadColoredImage(new StringBuffer().append("/res/").append(imgId).append(".bin").toString(), linkFromColors[boundIdx], 
                                        linkToColors[boundIdx], false);
                            } else {
                                state.introImages[imgId] = loadColoredImage(new StringBuffer().append("/res/").append(imgId).append(".bin").toString(), linkFromColors[boundIdx], 
                                        linkToColors[boundIdx], false);
                            }
                        } else if (imgId == 1 || imgId == 13 || imgId == 14 || imgId == 15) {
                            // When the mode is not 0, slots 1, 13, 14 and 15 (and 19, just below)
                            // are read as plain PNG files; other slots go through loadImage.
                            state.introImages[imgId] = Image.createImage(new StringBuffer().append("/res/").append(imgId).append(".bin").toString());
                        } else {
                            System.out.println(new StringBuffer().append("imgId = ").append(imgId).toString());
                            if (imgId == 19) {
                                state.introImages[imgId] = Image.createImage(new StringBuffer().append("/res/").append(imgId).append(".bin").toString());
                            } else {
                                state.introImages[imgId] = loadImage(new StringBuffer().append("/res/").append(imgId).append(".bin").toString());
                            }
                        }
                    }
                }
            }
            // The tile sheet is chosen through sectionIndex, so several stages share one sheet.
            state.tileSheet = loadImage(new StringBuffer().append("/res/act/").append(sectionIndex[stage]).append(".bin").toString());
            System.gc();
            // Only stages 2, 6, 7, 8, 9, 17 and 18 load dialog images; releaseScene frees them on
            // the next stage change.
            if (stage == 2 || stage == 18 || stage == 7 || stage == 9 || 
                    stage == 6 || stage == 8 || stage == 17)
                instance.loadDialogImages();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadgameImage ex = ").append(ex).toString());
        }
    }

    /**
     * Reads /res/data/newbig<stage>.bin in big-endian order: a height byte and a width byte, then
     * four blocks, each led by an int byte count: tile map, collision rows of three bytes, tile
     * ids and tile flags. Height and width are signed bytes, so values above 127 come back
     * negative. Only IOException is caught, so other runtime errors, such as a null stream from a
     * missing resource, reach run's handler.
     */
    void readMapData(int stage) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/res/data/newbig").append(stage).append(".bin").toString()));
            state.mapHeight = stream.readByte();
            state.mapWidth = stream.readByte();
            int tileCount = stream.readInt();
            state.tileMap = new byte[tileCount];
            stream.readFully(state.tileMap);
            int collCount = stream.readInt();
            // A collision count of 30 gives 10 rows of 3 bytes. The count must be a multiple of 3,
            // or the blocks after it are read from the wrong place.
            state.tileCollision = new byte[collCount / 3][3];
            for (int idx = 0; idx < collCount / 3; idx++)
                stream.readFully(state.tileCollision[idx]);
            int idCount = stream.readInt();
            state.tileIds = new byte[idCount];
            stream.readFully(state.tileIds);
            int flagsCount = stream.readInt();
            state.tileFlags = new byte[flagsCount];
            stream.readFully(state.tileFlags);
            stream.close();
        } catch (IOException ex) {
            System.out.println(new StringBuffer().append("readMapData error ex = ").append(ex).toString());
        }
    }

    /**
     * Maps a vector to one of 40 direction steps per full turn: 0 along +x, 10 for negative dy, 20
     * along -x and 30 for positive dy, with odd multiples of 5 on exact diagonals. A zero vector
     * returns 0. Any other vector picks a 5-step sector from its signs and its longer axis, then
     * searches cosTable inside that sector.
     */
    static int computeDirection(int dx, int dy) {
        if (dx == 0 && dy == 0)
            return 0;
        if (dx == 0)
            return (dy < 0) ? 10 : 30;
        if (dy == 0)
            return (dx < 0) ? 20 : 0;
        int absX = Math.abs(dx), absY = Math.abs(dy);
        if (absX == absY) {
            if (dx > 0)
                return (dy > 0) ? 35 : 5;
            return (dy > 0) ? 25 : 15;
        }
        // For example dx = 3, dy = -1 has the longer x axis with dy negative, so the search runs
        // over steps 0 to 5.
        int start, end;
        if (dx > 0) {
            if (dy > 0) {
                if (absX > absY) {
                    start = 35;
                    end = 40;
                } else {
                    start = 30;
                    end = 35;
                }
            } else if (absX > absY) {
                start = 0;
                end = 5;
            } else {
                start = 5;
                end = 10;
            }
        } else if (dy > 0) {
            if (absX > absY) {
                start = 20;
                end = 25;
            } else {
                start = 25;
                end = 30;
            }
        } else if (absX > absY) {
            start = 15;
            end = 20;
        } else {
            start = 10;
            end = 15;
        }
        int dxSq = dx * dx;
        // ratio is the squared cosine of the angle, scaled by 4096. For dx = 3, dy = -1 it is 9 *
        // 4096 / 10 = 3686 after integer division. The int shift overflows once dx squared reaches
        // 2^19, so |dx| must stay at or below 724.
        long ratio = (dxSq << 12) / (dxSq + dy * dy);
        // cosTable entries are squared so they sit on the same scale as ratio. cosTable must
        // therefore be loaded by loadOtherData and hold at least 40 entries.
        long prev = cosTable[start] * cosTable[start];
        int k = start + 1;
        int wrap = 1;
        long cur;
        // Walks the steps upward from start + 1 and stops when ratio equals an entry or lies
        // strictly between the previous entry and this one, that is, when both differences have
        // the same sign. Only the sector from 35 to 40 reaches step 40, which wraps to 0 and ends
        // the walk after that entry.
        do {
            if (k >= 40) {
                k -= 40;
                wrap = 0;
            }
            cur = cosTable[k] * cosTable[k];
            if (ratio == cur || (cur - ratio) * (ratio - prev) > 0L)
                break;
            k++;
            prev = cur;
        } while (k <= end && wrap != 0);
        // Keeps whichever of the two bracketing steps has the nearer squared value. Stepping back
        // from a wrapped 0 gives -1, which becomes 39.
        if (Math.abs(cur - ratio) > Math.abs(prev - ratio))
            k--;
        if (k < 0)
            k += 40;
        return k;
    }

    /**
     * Returns 0 to bound - 1. The unsigned shift clears the sign bit, so the remainder is never
     * negative. A bound of 0 throws ArithmeticException.
     */
    static int randomInt(int bound) {
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * Returns min to max - 1. Masking the sign bit keeps the remainder non-negative, and max equal
     * to min throws ArithmeticException.
     */
    static int randomRange(int min, int max) {
        return (random.nextInt() & Integer.MAX_VALUE) % (max - min) + min;
    }

    /**
     * Does nothing until loadMusic has stored the shared VolumeControl.
     */
    public void setVolume(int volume) {
        if (GameCanvas.volumeControl != null)
            GameCanvas.volumeControl.setLevel(volume);
    }

    /**
     * Builds a MIDI player for /res/music.mid and takes it through realize and prefetch, so that
     * start has less to do later. It then stores the player's VolumeControl on GameCanvas and sets
     * it to musicVolume. Any failure, including a missing control, is only logged, which can leave
     * the player or the control unset.
     */
    void loadMusic() {
        InputStream musicStream = getClass().getResourceAsStream("/res/music.mid");
        try {
            musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            GameCanvas.volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            GameCanvas.volumeControl.setLevel(musicVolume);
            musicStream.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadMusic = ").append(ex).toString());
        }
    }

    /**
     * Loops the track without end (a loop count of -1) and sets state.paused. Only MediaException
     * is caught, so other runtime errors, such as a null musicPlayer before loadMusic, reach the
     * caller.
     */
    void playMusic() {
        try {
            state.paused = true;
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
        } catch (MediaException ex) {
            System.out.println(new StringBuffer().append("playeMusic = ").append(ex).toString());
        }
    }

    /**
     * state.paused is cleared only when clearPaused is true; every error is caught and logged.
     */
    void stopMusic(boolean clearPaused) {
        try {
            musicPlayer.stop();
            if (clearPaused)
                state.paused = false;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("stopMusic = ").append(ex).toString());
        }
    }

    /**
     * Reads the whole resource, rewrites its palette with recolorImage and decodes the result,
     * returning null on any failure. The array is sized from available(), so the stream must
     * report the full resource length.
     */
    Image loadColoredImage(String path, int[] fromColors, int[] toColors, boolean fillAll) {
        try {
            InputStream str = getClass().getResourceAsStream(path);
            byte[] bytes = new byte[str.available()];
            str.read(bytes);
            str.close();
            recolorImage(bytes, fromColors, toColors, fillAll);
            return Image.createImage(bytes, 0, bytes.length);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("getColoredImage error ").append(ex).toString());
            return null;
        }
    }

    // Rewrites the PNG palette (PLTE chunk) colours and recomputes the chunk CRC.
    void recolorImage(byte[] bytes, int[] fromColors, int[] toColors, boolean fillAll) {
        try {
            int start = 0;
            int crc = -1;
            // Finds the first occurrence of the chunk type bytes; the four bytes before it hold
            // the chunk's data length, big-endian. If there is no match, start stays 0, reading
            // start - 4 throws, the catch logs it and the caller decodes the unchanged bytes.
            for (int idx = 0; idx < bytes.length; idx++) {
                if (bytes[idx] == 80 && bytes[idx + 1] == 76 && bytes[idx + 2] == 84 && bytes[idx + 3] == 69) {
                    start = idx;
                    break;
                }
            }
            int length = (bytes[start - 4] & 0xff) << 24 | 
            (bytes[start - 3] & 0xff) << 16 | 
            (bytes[start - 2] & 0xff) << 8 | 
            bytes[start - 1] & 0xff;
            // Each from colour is checked against every palette entry in list order, using the
            // palette as already rewritten. So if pair 0 maps A to B and pair 1 maps B to C,
            // entries that were A end up as C.
            if (!fillAll) {
                for (int idx2 = 0; idx2 < fromColors.length; idx2++) {
                    for (int idx3 = 0; idx3 < length / 3; idx3++) {
                        int pos = start + 4 + idx3 * 3;
                        int red = bytes[pos] & 0xff;
                        int green = bytes[pos + 1] & 0xff;
                        int blue = bytes[pos + 2] & 0xff;
                        if (red == (fromColors[idx2] >> 16 & 0xff) && green == (fromColors[idx2] >> 8 & 0xff) && blue == (fromColors[idx2] & 0xff)) {
                            bytes[pos] = (byte)(toColors[idx2] >> 16 & 0xff);
                            bytes[pos + 1] = (byte)(toColors[idx2] >> 8 & 0xff);
                            bytes[pos + 2] = (byte)(toColors[idx2] & 0xff);
                        }
                    }
                }
            } else {
                // Every palette entry becomes toColors[0]; fromColors is not read in this branch.
                for (int idx2 = 0; idx2 < length / 3; idx2++) {
                    int pos = start + 4 + idx2 * 3;
                    bytes[pos] = (byte)(toColors[0] >> 16 & 0xff);
                    bytes[pos + 1] = (byte)(toColors[0] >> 8 & 0xff);
                    bytes[pos + 2] = (byte)(toColors[0] & 0xff);
                }
            }
            // The CRC covers the four type bytes and the data, starts at -1, is inverted at the
            // end and is stored big-endian straight after the data, as PNG requires. A stale CRC
            // can make decoding fail.
            for (int idx = start; idx < start + length + 4; idx++)
                crc = updateCrc(bytes[idx], crc);
            int inv = ~ crc;
            bytes[start + 4 + length] = (byte)(inv >> 24);
            bytes[start + 4 + length + 1] = (byte)(inv >> 16);
            bytes[start + 4 + length + 2] = (byte)(inv >> 8);
            bytes[start + 4 + length + 3] = (byte)inv;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("imgConvert error ").append(ex).toString());
        }
    }

    /**
     * Processes one byte of the reflected CRC-32 with polynomial 0xedb88320, bit by bit without a
     * lookup table; the caller supplies the starting value and does the final inversion. Since &
     * binds tighter than ^, the byte is masked first, so a negative byte does not sign-extend into
     * the high bits.
     */
    public int updateCrc(byte b, int crc) {
        int value = crc ^ b & 0xff;
        for (int bit = 0; bit < 8; bit++) {
            if ((value & 1) != 0) {
                value = value >>> 1 ^ 0xedb88320;
            } else {
                value >>>= 1;
            }
        }
        return value;
    }

    /**
     * Writes a 7-byte record to the "info1" store: posX, posY and phase as shorts, then dir as a
     * byte. The first save adds record 1 and later saves overwrite record 1, and loadPlayer reads
     * the same layout. Returns the bytes written, or null if anything failed.
     */
    byte[] savePlayer(PlayerState p) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeShort(p.posX);
            out.writeShort(p.posY);
            System.out.println(new StringBuffer().append("a.x =  ").append(p.posX).append(" a.y = ").append(
                    p.posY).toString());
            out.writeShort(p.phase);
            out.writeByte(p.dir);
            byte[] bytes = baos.toByteArray();
            RecordStore store = RecordStore.openRecordStore("info1", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            baos.close();
            out.close();
            return bytes;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("savePersonInfo error ").append(ex).toString());
            return null;
        }
    }

    /**
     * Writes 38 bytes to the "data" store: the 36 saveFlags, then currentLevel and startIndex. It
     * adds record 1 when the store is empty and overwrites it afterwards, and loadGame reads the
     * fields back in the same order. Returns the bytes, or null on failure.
     */
    byte[] saveGame() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            for (int idx = 0; idx < saveFlags.length; idx++)
                out.writeByte(saveFlags[idx]);
            out.writeByte(state.currentLevel);
            out.writeByte(state.startIndex);
            System.out.println(new StringBuffer().append("game.sp  = ").append(
                    state.currentLevel).toString());
            byte[] bytes = baos.toByteArray();
            baos.close();
            out.close();
            RecordStore store = RecordStore.openRecordStore("data", true);
            savedCount = store.getNumRecords();
            if (savedCount == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            return bytes;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("save info error = ").append(ex).toString());
            return null;
        }
    }

    /**
     * Reads the "data" record back into saveFlags and the level fields. currentLevel and nextLevel
     * both get the saved level, so a following phase-2 load opens that stage. Returns false when
     * there is no record or reading fails; a failure partway through can leave saveFlags partly
     * overwritten.
     */
    static boolean loadGame() {
        try {
            RecordStore str = RecordStore.openRecordStore("data", true);
            recordCount = str.getNumRecords();
            if (recordCount == 0) {
                str.closeRecordStore();
                return false;
            }
            ByteArrayInputStream mem = new ByteArrayInputStream(str.getRecord(1));
            DataInputStream dstr = new DataInputStream(mem);
            for (int idx = 0; idx < saveFlags.length; idx++)
                saveFlags[idx] = dstr.readByte();
            state.currentLevel = state.nextLevel = dstr.readByte();
            state.startIndex = dstr.readByte();
            mem.close();
            dstr.close();
            str.closeRecordStore();
            return true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadMapInfo error ").append(ex).toString());
            return false;
        }
    }

    /**
     * Restores the fields written by savePlayer. phase was stored as a short and is narrowed to a
     * byte here, so stored values outside -128 to 127 wrap. With no record, the player is left
     * unchanged.
     */
    void loadPlayer(PlayerState player) {
        try {
            RecordStore dbr = RecordStore.openRecordStore("info1", true);
            if (dbr.getNumRecords() == 0) {
                dbr.closeRecordStore();
                return;
            }
            byte[] data = dbr.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            player.posX = dis.readShort();
            player.posY = dis.readShort();
            player.phase = (byte) dis.readShort();
            player.dir = dis.readByte();
            dbr.closeRecordStore();
        } catch (Exception err) {
            System.out.println(new StringBuffer().append("getPersonInfo error ").append(err).toString());
        }
    }

    /**
     * rect holds the source x, y, width and height within the image; mode follows drawRegionMode.
     */
    static void drawSprite(Graphics g, short[] rect, int x, int y, int mode, Image image) {
        drawRegionMode(g, rect[0], rect[1], rect[2], rect[3], x, y, mode, image);
    }

    /**
     * Like drawSprite, but limits drawing to the overlap of clip and the destination rectangle as
     * returned by Hook.intersect, and supports only modes 0 and 1.
     */
    static void drawSpriteClipped(Graphics g, short[] rect, int x, int y, int mode, Image image, short[] clip) {
        drawSpriteRegion(g, rect[0], rect[1], rect[2], rect[3], x, y, mode, image, clip);
    }

    static void drawSpriteInts(Graphics g, int[] rect, int x, int y, int mode, Image image) {
        drawRegionMode(g, rect[0], rect[1], rect[2], rect[3], x, y, mode, image);
    }

    static void drawSpriteRegion(Graphics g, int srcX, int srcY, int width, int height, int x, int y, int mode, Image image, short[] clip) {
        short[] clipRect = Hook.intersect(clip, new short[] { (short)x, (short)y, (short)width, (short)height });
        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        switch (mode) {
            case 0:
                // Mode 0 draws the whole image shifted and relies on the clip to show only the
                // source rectangle.
                g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawRegion(image, srcX, srcY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Adds or removes a horizontal mirror: modes 0 and 1 swap, as do 2 and 3, so mode 2 is drawn
     * as mode 3. A mode outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    static void drawSpriteFlipH(Graphics g, short[] rect, int x, int y, int mode, Image image) {
        byte[] flip = { 1, 0, 3, 2 };
        drawRegionMode(g, rect[0], rect[1], rect[2], rect[3], x, y, flip[mode], image);
    }

    /**
     * Adds or removes a vertical flip: modes 0 and 2 swap, as do 1 and 3, and a mode outside 0 to
     * 3 throws.
     */
    static void drawSpriteFlipV(Graphics g, short[] rect, int x, int y, int mode, Image image) {
        byte[] flip = { 2, 3, 0, 1 };
        drawRegionMode(g, rect[0], rect[1], rect[2], rect[3], x, y, flip[mode], image);
    }

    /**
     * Clips to the destination rectangle and leaves that clip set for later drawing. Mode 0 draws
     * the whole image shifted so (srcX, srcY) lands at (x, y). Modes 1, 2 and 3 mirror, flip
     * vertically (mirror plus rotate 180) and rotate 180. Any other mode draws nothing.
     */
    static void drawRegionMode(Graphics g, int srcX, int srcY, int width, int height, int x, int y, int mode, Image image) {
        g.setClip(x, y, width, height);
        switch (mode) {
            case 0:
                g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawRegion(image, srcX, srcY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawRegion(image, srcX, srcY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.drawRegion(image, srcX, srcY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Reads a stored image through loadPngImage. Any exception, including one from a missing
     * resource, is logged with the path and gives null, so the caller's slot ends up null.
     */
    Image loadImage(String s) {
        try {
            return loadPngImage(s);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("create image fail ex = ").append(ex).append(" path = ").append(s).toString());
            return null;
        }
    }

    /**
     * Decodes a plain PNG resource with the platform loader and returns null instead of throwing.
     */
    Image createImage(String s) {
        try {
            return Image.createImage(s);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("create image fail ex = ").append(ex).append(" path = ").append(s).toString());
            return null;
        }
    }

    /**
     * Skips offset bytes into the resource, then reads a short count and that many strings in the
     * DataOutputStream.writeUTF format. Returns null on any error. The lookup goes through the
     * runtime's class, which works here because every path is absolute.
     */
    static String[] readStringArray(String filepath, int offset) {
        try {
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(filepath));
            dis.skip(offset);
            String[] result = new String[dis.readShort()];
            for (int idx = 0; idx < result.length; idx++)
                result[idx] = dis.readUTF();
            dis.close();
            return result;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Read Dialog Error: ").append(ex).append(" path = ").append(filepath).toString());
            return null;
        }
    }

    /**
     * Like every read helper below, it first places readPos with checkSection and returns null
     * when that fails. Lengths are unsigned bytes unless noted, so each dimension holds at most
     * 255 entries, and values are big-endian.
     */
    int[] readIntArray(int index, int start) {
        if (!checkSection(index, start))
            return null;
        int[] values = new int[readUnsignedByte()];
        for (int i = 0; i < values.length; i++)
            values[i] = readInt();
        return values;
    }

    int[][] readInt2DArray(int index, int start) {
        if (!checkSection(index, start))
            return null;
        int[][] result = new int[readUnsignedByte()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = new int[readUnsignedByte()];
            for (int j = 0; j < result[i].length; j++)
                result[i][j] = readInt();
        }
        return result;
    }

    /**
     * Each of the four levels is led by its own count, depth first: the number of groups, then for
     * each group its number of lists, and so on down to the shorts.
     */
    short[][][][] readShort4DArray(int index, int start) {
        if (!checkSection(index, start))
            return null;
        short[][][][] values = new short[readUnsignedByte()][][][];
        for (int i = 0; i < values.length; i++) {
            values[i] = new short[readUnsignedByte()][][];
            for (int j = 0; j < values[i].length; j++) {
                values[i][j] = new short[readUnsignedByte()][];
                for (int k = 0; k < values[i][j].length; k++) {
                    values[i][j][k] = new short[readUnsignedByte()];
                    for (int l = 0; l < values[i][j][k].length; l++)
                        values[i][j][k][l] = readShort();
                }
            }
        }
        return values;
    }

    short[] readShortArray(int index, int start) {
        if (!checkSection(index, start))
            return null;
        short[] values = new short[readUnsignedByte()];
        for (int i = 0; i < values.length; i++)
            values[i] = readShort();
        return values;
    }

    short[][] readShort2DArray(int index, int start) {
        if (!checkSection(index, start))
            return null;
        short[][] result = new short[readUnsignedByte()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = new short[readUnsignedByte()];
            for (int j = 0; j < result[i].length; j++)
                result[i][j] = readShort();
        }
        return result;
    }

    byte[][] readByte2DArray(int index, int start) {
        if (!checkSection(index, start))
            return null;
        byte[][] result = new byte[readUnsignedByte()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = new byte[readUnsignedByte()];
            for (int j = 0; j < result[i].length; j++)
                result[i][j] = readByte();
        }
        return result;
    }

    byte[] readByteArray(int index, int start) {
        if (!checkSection(index, start))
            return null;
        byte[] values = new byte[readUnsignedByte()];
        for (int i = 0; i < values.length; i++)
            values[i] = readByte();
        return values;
    }

    short[][][] readShort3DArray(int index, int start) {
        if (!checkSection(index, start))
            return null;
        short[][][] result = new short[readUnsignedByte()][][];
        for (int i = 0; i < result.length; i++) {
            result[i] = new short[readUnsignedByte()][];
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = new short[readUnsignedByte()];
                for (int k = 0; k < result[i][j].length; k++)
                    result[i][j][k] = readShort();
            }
        }
        return result;
    }

    /**
     * Differs from readShort2DArray only in reading each row length as a signed short, so rows can
     * exceed 255 entries. A negative length throws NegativeArraySizeException, which the calling
     * load method catches.
     */
    short[][] readJaggedShortArray(int index, int start) {
        if (!checkSection(index, start))
            return null;
        short[][] result = new short[readUnsignedByte()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = new short[readShort()];
            for (int j = 0; j < result[i].length; j++)
                result[i][j] = readShort();
        }
        return result;
    }

    byte[][][] readByte3DArray(int index, int start) {
        if (!checkSection(index, start))
            return null;
        byte[][][] result = new byte[readUnsignedByte()][][];
        for (int i = 0; i < result.length; i++) {
            result[i] = new byte[readUnsignedByte()][];
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = new byte[readUnsignedByte()];
                for (int k = 0; k < result[i][j].length; k++)
                    result[i][j][k] = readByte();
            }
        }
        return result;
    }

    // Positions readPos at the start of the given section; index -1 reads directly at start.
    boolean checkSection(int index, int start) {
        try {
            readPos = start;
            if (index == -1)
                return true;
            // With an index, the section starts with a header: an unsigned count, that many flag
            // bytes, then that many int offsets measured from the end of the header. For start 100
            // and count 3 the header ends at 100 + 1 + 3 + 12 = 116, and an offset of 40 moves
            // readPos to 156.
            int count = readUnsignedByte();
            byte[] flags = new byte[count];
            for (int i = 0; i < flags.length; i++)
                flags[i] = readByte();
            // A zero flag means this entry has no data, so the caller returns null. An index at or
            // past count throws, is caught here and also gives false.
            if (flags[index] == 0)
                return false;
            int[] offsets = new int[count];
            for (int i = 0; i < offsets.length; i++)
                offsets[i] = readInt();
            readPos += offsets[index];
            return true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Error in beforeReadProcess =  start = ").append(start).append("ex = ").append(ex).toString());
            return false;
        }
    }

    /**
     * Same logic as checkSection, but its log line leaves out the exception.
     */
    boolean checkSectionSilent(int index, int start) {
        try {
            readPos = start;
            if (index == -1)
                return true;
            int count = readUnsignedByte();
            byte[] flags = new byte[count];
            for (int i = 0; i < flags.length; i++)
                flags[i] = readByte();
            if (flags[index] == 0)
                return false;
            int[] offsets = new int[count];
            for (int i = 0; i < offsets.length; i++)
                offsets[i] = readInt();
            readPos += offsets[index];
            return true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Error in beforeReadProcess =  start = ").append(start).toString());
            return false;
        }
    }

    /**
     * Loads the file named by resourcePaths[21] into data, reads a header of 20 int offsets, then
     * reads this stage's entry from each table's section. colliderData comes from offset 8 and
     * chestData from offset 9, the reverse of their field order.
     */
    void loadObjectData(int stage) {
        try {
            readPos = 0;
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[21]));
            // The whole resource is buffered at once so the read helpers can jump between sections
            // by offset.
            data = new byte[dis.available()];
            dis.readFully(data);
            int[] offsets = new int[20];
            for (int i = 0; i < offsets.length; i++)
                offsets[i] = readInt();
            monsterStats = readShort2DArray(stage, offsets[0]);
            itemStates = readIntArray(stage, offsets[1]);
            nodeTable = readShort2DArray(stage, offsets[2]);
            monsterScripts = readShort3DArray(stage, offsets[3]);
            mapRows = readShort2DArray(stage, offsets[4]);
            enemyData = readShort2DArray(stage, offsets[5]);
            itemData = readShort2DArray(stage, offsets[6]);
            doorData = readShort2DArray(stage, offsets[7]);
            colliderData = readShort2DArray(stage, offsets[8]);
            chestData = readShort2DArray(stage, offsets[9]);
            triggerData = readShort2DArray(stage, offsets[10]);
            gateData = readShort2DArray(stage, offsets[11]);
            spawnData = readShort2DArray(stage, offsets[12]);
            npcData = readShort2DArray(stage, offsets[13]);
            eventData = readShort2DArray(stage, offsets[14]);
            scriptData = readShort2DArray(stage, offsets[15]);
            bossData = readShort2DArray(stage, offsets[16]);
            itemSpawnData = readShort2DArray(stage, offsets[17]);
            curveTable = readShort2DArray(stage, offsets[18]);
            // Clearing the buffer lets the file's bytes be collected; a read helper called after
            // this would fail on the null data.
            data = null;
            dis.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadObjectData error ex = ").append(ex).toString());
        }
    }

    /**
     * Follows the loadObjectData pattern with resourcePaths[22] and a 13-offset header. These
     * tables are the same for every stage, so index -1 reads each one directly at its offset.
     */
    void loadDrawData() {
        try {
            readPos = 0;
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[22]));
            data = new byte[dis.available()];
            dis.readFully(data);
            int[] offsets = new int[13];
            for (int i = 0; i < offsets.length; i++)
                offsets[i] = readInt();
            frameParts = readShort3DArray(-1, offsets[2]);
            frameClips = readShort3DArray(-1, offsets[3]);
            actionFrames = readByte3DArray(-1, offsets[4]);
            boxSizes = readShort2DArray(-1, offsets[5]);
            boxOffsets = readByte2DArray(-1, offsets[6]);
            attackSets = readByte2DArray(-1, offsets[7]);
            attackFrames = readByte3DArray(-1, offsets[8]);
            attackBoxes = readByte3DArray(-1, offsets[9]);
            drawBytes = readByte2DArray(-1, offsets[10]);
            drawBytesB = readByte2DArray(-1, offsets[11]);
            frameSets = readByte3DArray(-1, offsets[12]);
            data = null;
            dis.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadDrawData error ex = ").append(ex).toString());
        }
    }

    /**
     * Reads resourcePaths[23] with a 9-offset header, one offset per table in order. It must run
     * before any stage load, since loadStageImages needs imageLinks and stageImages and
     * computeDirection needs cosTable.
     */
    void loadOtherData() {
        try {
            readPos = 0;
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[23]));
            data = new byte[dis.available()];
            dis.readFully(data);
            int[] offsets = new int[9];
            for (int i = 0; i < offsets.length; i++)
                offsets[i] = readInt();
            bonusTable = readByte2DArray(-1, offsets[0]);
            moverClips = readJaggedShortArray(-1, offsets[1]);
            imageLinks = readByte2DArray(-1, offsets[2]);
            moverBoxOffsets = readByte2DArray(-1, offsets[3]);
            moverBoxSizes = readShort2DArray(-1, offsets[4]);
            cosTable = readByteArray(-1, offsets[5]);
            stageImages = readByte2DArray(-1, offsets[6]);
            maskData = readByteArray(-1, offsets[7]);
            moverParts = readShort3DArray(-1, offsets[8]);
            data = null;
            dis.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadOtherData error ex = ").append(ex).toString());
        }
    }

    /**
     * Reads resourcePaths[24] with an 11-offset header. stageToColors comes from offset 9, and
     * offsets 8 and 10 are not read here.
     */
    void loadPersonData() {
        try {
            readPos = 0;
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[24]));
            data = new byte[dis.available()];
            dis.readFully(data);
            int[] offsets = new int[11];
            for (int i = 0; i < 11; i++)
                offsets[i] = readInt();
            playerScripts = readShort3DArray(-1, offsets[0]);
            linkFromColors = readInt2DArray(-1, offsets[1]);
            bossScripts = readShort3DArray(-1, offsets[2]);
            groupScripts = readShort4DArray(-1, offsets[3]);
            linkToColors = readInt2DArray(-1, offsets[4]);
            stageFromColors = readInt2DArray(-1, offsets[5]);
            bossStats = readShort2DArray(-1, offsets[6]);
            bossFrameSets = readByte2DArray(-1, offsets[7]);
            stageToColors = readInt2DArray(-1, offsets[9]);
            data = null;
            dis.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadPersonData error ex = ").append(ex).toString());
        }
    }

    /**
     * Reads resourcePaths[25] with a 4-offset header into the menu tables.
     */
    void loadGameMenuData() {
        try {
            readPos = 0;
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[25]));
            data = new byte[dis.available()];
            dis.readFully(data);
            int[] offsets = new int[4];
            for (int i = 0; i < 4; i++)
                offsets[i] = readInt();
            menuTable = readShort2DArray(-1, offsets[0]);
            menuSprites = readShort2DArray(-1, offsets[1]);
            menuCoords = readShortArray(-1, offsets[2]);
            menuData = readByteArray(-1, offsets[3]);
            data = null;
            dis.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadGameMenuData error ex = ").append(ex).toString());
        }
    }

    /**
     * If a section fails, its array stays null, because readStringArray catches its own errors and
     * nothing is thrown here.
     */
    void loadStringData() {
        try {
            String path = "/res/StringData";
            dialogText1 = readStringArray(path, sectionOffsets[0]);
            dialogText2 = readStringArray(path, sectionOffsets[1]);
            resourcePaths = readStringArray(path, sectionOffsets[2]);
            dialogText4 = readStringArray(path, sectionOffsets[4]);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("loadStringData error ex = ").append(ex).toString());
        }
    }

    /**
     * Reads 8 bytes big-endian. Each byte is cast to long before shifting, because an int shift of
     * 56 would drop the high bytes.
     */
    long readLong() {
        return (long) (data[readPos++] & 0xff) << 56 | 
        (long) (data[readPos++] & 0xff) << 48 | 
        (long) (data[readPos++] & 0xff) << 40 | 
        (long) (data[readPos++] & 0xff) << 32 | 
        (long) (data[readPos++] & 0xff) << 24 | 
        (long) (data[readPos++] & 0xff) << 16 | 
        (long) (data[readPos++] & 0xff) << 8 | 
        (long) (data[readPos++] & 0xff);
    }

    /**
     * Masking each byte stops sign extension; the bytes FF 00 00 01 give -16777215.
     */
    int readInt() {
        return (data[readPos++] & 0xff) << 24 | 
        (data[readPos++] & 0xff) << 16 | 
        (data[readPos++] & 0xff) << 8 | 
        data[readPos++] & 0xff;
    }

    /**
     * The bytes 0x80 0x01 give -32767 after the cast.
     */
    short readShort() {
        return (short)((data[readPos++] & 0xff) << 8 | data[readPos++] & 0xff);
    }

    byte readByte() {
        return data[readPos++];
    }

    /**
     * Returns 0 to 255; used for every length prefix except the row lengths in
     * readJaggedShortArray.
     */
    int readUnsignedByte() {
        return data[readPos++] & 0xff;
    }

    // Restores the PNG signature and undoes the length-keyed XOR applied to the stored image.
    static Image loadPngImage(String s) {
        byte[] headerBytes = { -119, 80, 78, 71, 13, 10, 26, 10 };
        try {
            DataInputStream dis = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(s));
            // The leading int is the full PNG length including the 8 signature bytes, which are
            // not stored. The remaining length - 8 bytes fill the array from index 8.
            byte[] imageData = new byte[dis.readInt()];
            dis.readFully(imageData, 8, imageData.length - 8);
            dis.close();
            System.gc();
            int length = imageData.length;
            // For a length of 1000, indices 250 to 253 are XORed with the length's bytes 0, 0, 3
            // and 232. Each ^= narrows back to a byte and keeps the low 8 bits.
            imageData[length >> 2] ^= length >>> 24;
            imageData[(length >> 2) + 1] ^= length >>> 16;
            imageData[(length >> 2) + 2] ^= length >>> 8;
            imageData[(length >> 2) + 3] ^= length;
            // The signature is copied after the XOR, so it overrides any XORed byte that falls
            // inside the first 8, which happens only for lengths under 32.
            System.arraycopy(headerBytes, 0, imageData, 0, 8);
            return Image.createImage(imageData, 0, imageData.length);
        } catch (IOException ex) {
            System.out.println(new StringBuffer().append("create image error ex = ").append(ex).toString());
            return null;
        }
    }
}
