/*
 * Drives one enemy from numbered command tables. onStep reads the next command into currentCommand
 * and sets pauseTimer, pauseLimit or an action; updateAi acts on that command at chosen counts,
 * and setState switches to another script and restarts it. setAction turns an action number into a
 * velocity and a frame list through bossFrameSets, remapFrame and frameSets. applyPhysics,
 * resolveMove and checkTerrain then turn that velocity into a tile-checked target, which
 * applyMovement copies into posX and posY. paint draws the frame parts and advances frameIndex,
 * and updateSelf wraps that index and uses it to time shots and effects. Much of the shared state
 * sits on GameCanvas.state: the player, the bullet slot lists, the tile map and actionFlag, which
 * hurt sets and drawParts clears.
 */
package act_02;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An enemy run by script tables, either as a boss (enemyType 1) or a monster (enemyType 2). Each update
 * handles the end of the animation, then update, updateAi, hits on this sprite, and
 * movement.
 */
public class BossSprite extends Mover {
    static final byte STATE_SPAWN = 0;
    static final byte STATE_WALK = 1;
    static final byte STATE_JUMP = 2;
    static final byte STATE_FALL = 3;
    static final byte STATE_HURT = 4;
    
    /**
     * Only a monster uses this. It is set when script 2 runs to its end and cleared when script 3
     * sees the player. updateAi tests it, so a monster can leave script 2 only after finishing
     * that script once.
     */
    boolean onGround = false;
    
    /**
     * Opcodes from 50 upward name script commands rather than actions. onStep gives each one its
     * counters, and updateAi runs its timeline.
     */
    static final byte CMD_WAIT = 50;
    static final byte CMD_FACE = 51;
    static final byte CMD_STEP = 53;
    static final byte CMD_SHOOT = 54;
    static final byte CMD_BEAM = 55;
    static final byte CMD_SPIN = 56;
    static final byte CMD_LEAP = 57;
    static final byte CMD_SUMMON = 58;
    static final byte CMD_CHECK = 59;
    static final byte CMD_CHASE = 60;
    static final byte CMD_RESET = 62;
    static final byte CMD_TRACK = 63;
    static final byte CMD_END = 64;
    /**
     * Held as a short because 201 is above the byte maximum of 127.
     */
    static final short CMD_LINK = 201;

    static final byte ACTION_1 = 1;
    static final byte ACTION_2 = 2;
    static final byte ACTION_3 = 3;
    static final byte ACTION_4 = 4;
    static final byte ACTION_5 = 5;
    static final byte ACTION_6 = 6;
    static final byte ACTION_7 = 7;
    static final byte ACTION_8 = 8;
    static final byte ACTION_9 = 9;
    static final byte ACTION_10 = 10;
    static final byte ACTION_11 = 11;
    static final byte ACTION_12 = 12;
    static final byte ACTION_13 = 13;
    static final byte ACTION_14 = 14;
    static final byte ACTION_15 = 15;
    static final byte ACTION_16 = 16;
    static final byte ACTION_17 = 17;
    static final byte ACTION_18 = 18;
    static final byte ACTION_19 = 19;
    static final byte FRAME_1 = 1;
    static final byte FRAME_2 = 2;
    static final byte FRAME_3 = 3;
    static final byte FRAME_4 = 4;
    static final byte FRAME_5 = 5;
    static final byte FRAME_6 = 6;
    static final byte FRAME_7 = 7;
    static final byte FRAME_8 = 8;
    static final byte FRAME_9 = 9;
    static final byte FRAME_10 = 10;
    static final byte FRAME_11 = 11;
    static final byte FRAME_12 = 12;
    static final byte FRAME_15 = 15;
    
    /**
     * Bosses copy section into this. checkTerrain does not let a standing boss start falling when
     * it is 2 or 10.
     */
    byte speedClass;
    byte spriteIndex;
    /**
     * Row of HITBOXES read by getHitbox. It is set from monsterStats[4] in the monster branch of
     * the constructor.
     */
    byte hitboxIndex;
    /**
     * First index into GameLoader.groupScripts for monster scripts other than 3.
     */
    byte groupIndex = 0;
    byte variant = 0;
    byte moveType;
    byte bossId;
    byte idleTimer;
    byte lastState = -1;
    /**
     * 1 marks a boss and 2 a monster. Nearly every method branches on this value first.
     */
    byte enemyType;
    /**
     * Monster kind from monsterStats[8]. It selects the jump strength, which actions hurt by
     * contact, the shot timing and whether resolveMove calls moveVertical.
     */
    byte subType;
    boolean endFlag;
    
    /**
     * stepRate and accumulator together scale the aimed lunge velocity in monster script 2.
     * CMD_TRACK also seeds both.
     */
    short stepRate;
    /**
     * Filled by boss opcode 7. setAction(ACTION_7) uses them as the launch velocity and then
     * zeroes them.
     */
    short pendingC;
    short pendingD;
    /**
     * The vertical change per tick during boss action 7. It stays 3 until an opcode 7 command sets
     * it.
     */
    short accel = 3;
    /**
     * While this is 0, boss action 7 fires each tick once velY reaches -8 or more.
     */
    short stopFlag;
    
    int prevX2;
    int prevY2;
    /**
     * Position where monster action 2 began. isTouching ends opcode 2 once the monster is at least
     * as far from here as it is from the player.
     */
    int startX;
    /**
     * Position stored before a vanish, so that CMD_SHOOT can return the boss to it at count 124.
     */
    int saveX;
    int saveY;
    int accumulator;
    int counterA;
    int counterB;
    int targetCell;
    /**
     * Set from the third word of opcode 15. A value of 1 makes action 15 fire at the player.
     */
    short typeCode;
    
    /**
     * Bullets made by the latest CMD_SUMMON. The list is emptied at count 2, so only that wave is
     * changed at count 15.
     */
    Vector children = new Vector();
    /**
     * Command list read when a monster's scriptId is 3. Bosses keep null here.
     */
    short[][] aiScript = null;
    
    // Static Data Tables
    static final short[] CMD_POINTS = {
        32, 128, 176, 128, 48, 160, 144, 160, 32, 80, -1, -1, -1, -1, 112, 96
    };
    
    short[] speeds = {24, 147, 85, 45, 114, 30, 90, 110, 140, 160};
    
    byte[][] frameSteps = {
        {38, 40, 2, 4, 6, 8, 10}, {28, 26, 24, 22, 20, 18, 16}
    };
    byte[] frameDelays = {20, 20, 20, 20, 20, 20, 20};
    
    /**
     * Each row holds x offset, y offset, width, height and a fifth value that getHitbox does not
     * read. A null row makes getHitbox return null, and updateAi checks for that before testing
     * overlap.
     */
    static final short[][] HITBOXES = {
        {15, -50, 30, 54, 20}, 
        {15, -43, 65, 54, 30}, 
        {15, -43, 100, 32, 30}, 
        null, 
        {0, -100, 150, 150, 50}, 
        {-60, -26, 130, 30, 50}, 
        {15, -76, 80, 140, 50}
    };
    
    /**
     * Row i goes with bossStats row i. When that row's level is current and the finished script id
     * appears in the row, onStep switches to the row's second entry.
     */
    static final byte[][] LINKED_LEVELS = {
        {1, 8}, {7, 14}, {0, 2}, {12, 4}, {5, 6}, {1, 3}
    };
    
    /**
     * Set from bossStats[3]. The health bar widths and getHealthLevel divide by it.
     */
    short maxHp;
    /**
     * Set by damage once health falls to 0 or below. updateSelf then stops update, AI, hit intake
     * and movement, while the animation and contact checks go on.
     */
    boolean dead = false;
    
    /**
     * remapFrame picks a row from enemyType and section. The row lengths limit which frame numbers
     * may be passed in.
     */
    byte[][] actionRemap = {
        {0, 1, 2, 2, 0, -1, -1, -1, -1, -1, 3, 4, -1, -1}, 
        {0, -1, -1, -1, 0, -1, 1, 0, -1, -1, 0, 0, -1, -1}, 
        {4, 2, -1, -1, 4, -1, -1, -1, -1, -1, 1, 1, -1, 1, 3, 0}, 
        {0, 1, -1, 0, -1, -1, 2, -1, 3, 2, 0, 0, -1, 1, 3, 0, 0, 0, 0}, 
        {0, 1, -1, -1, -1, -1, -1, 0, 2, 0, 0, 0, 0, 3, 0, 0, 0, 0}
    };
    
    /**
     * Two x, y pairs. Entries 0 and 1 serve CMD_LINK mode 1, and entries 2 and 3 serve mode 3.
     */
    static final short[] HOME_POS = {240, 224, 144, 144};
    /**
     * Five x, y spots. CMD_LINK mode 2 picks one with randomInt(5) at counts 53, 79 and 105.
     */
    static final short[][] SPAWN_POINTS = {
        {64, 144}, {208, 144}, {144, 192}, {64, 240}, {208, 240}
    };
    /**
     * Rows 0 to 2 give the first arguments to Bullet.create for boss 2's action 8, one row for
     * each bossPhase from 1 to 3. Row 3 gives the second argument for each of those phases.
     */
    static final byte[][] HIT_OFFSETS = {
        {0, 6, 12, 18, 24, 30, 36}, 
        {0, 4, 8, 12, 16, 20, 24, 28, 32, 36}, 
        {0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30, 33, 36}, 
        {10, 8, 6}
    };
    
    /**
     * 0 when idle. Otherwise updateBlink counts it up and toggles visibility until it reaches 30.
     * A boss takes a new hit only while this is 0.
     */
    int flashTimer = 0;
    /**
     * Set from opcode 8's second word. It selects the shot pattern used during action 8.
     */
    byte bossPhase = 0;
    /**
     * Raised by a hit in checkPlayerCollision. updateBlink consumes it and starts the flicker.
     */
    boolean pendingSpawn = false;
    
    Mover2 owner;
    /**
     * Player position captured at a chosen count, so that a later step aims at or teleports to
     * where the player was rather than where the player is now.
     */
    int lockX;
    int lockY;
    
    /**
     * Levels on which paint draws the health bar.
     */
    static final byte[] HUD_LEVELS = {2, 7, 9, 13, 17};
    /**
     * getHealthLevel picks the row. paint uses entries 0 to 2 of that row for the outer, middle
     * and inner bar lines.
     */
    static final int[][] HEALTH_COLORS = {
        {0xA200, 0xF800, 0x48FF48, 0x5BFF5B}, 
        {0xE98C00, 0xD48F00, 0xE3FF5B}, 
        {0xEC0007, 0xFF2100, 0xFF705B}
    };

    /**
     * kind 1 builds a boss from GameLoader.bossStats[index] and kind 2 a monster from
     * monsterStats[index]. Any other kind leaves stats null, and reading stats[0] below throws
     * NullPointerException. Both rows start with x, y.
     */
    public BossSprite(int kind, int index) {
        short[] stats = null;
        
        switch (kind) {
            case 1: // Boss
                this.enemyType = 1;
                stats = GameLoader.bossStats[index];
                // The boss script to start with. onStep below reads GameLoader.bossScripts at this
                // id.
                this.scriptId = stats[2];
                this.health = this.maxHp = stats[3];
                // damage subtracts this value from every hit before reducing health.
                this.prevY = stats[4];
                this.section = (byte)stats[8];
                // checkTerrain reads speedClass to decide whether a standing boss may start
                // falling.
                this.speedClass = (byte)this.section;
                this.bossId = (byte)index;
                
                byte facing = GameCanvas.state.player.flags;
                
                // Starts with flags opposite to the player's.
                this.flags = (facing == 0) ? (byte)1 : (byte)0;
                // Boss 4 starts hidden. Action 12 later makes it visible.
                this.visible = (this.bossId != 4);
                this.idleTimer = 20;
                this.dead = false;
                break;
                
            case 2: // Monster
                this.enemyType = 2;
                stats = GameLoader.monsterStats[index];
                this.subType = (byte)stats[8];
                this.health = stats[2];
                this.prevX = stats[3];
                this.hitboxIndex = (byte)stats[4];
                this.groupIndex = (byte)stats[5];
                this.variant = (byte)stats[6];
                this.section = stats[7];
                this.aiScript = GameLoader.monsterScripts[index];
                // section is assigned first because setAction indexes frameSets[section] and
                // remaps frames by section.
                this.setAction((byte)0);
                // scriptId 3 makes onStep read aiScript, so a monster starts on its own script.
                this.scriptId = 3;
                this.moveType = 2;
                this.idleTimer = 10;
                this.endFlag = false;
                this.dead = false;
                break;
        }
        
        // Position is set before onStep because the first command may compare posX, as opcodes 1,
        // 2 and 13 do when they choose a facing.
        this.posX = stats[0];
        this.posY = stats[1];
        // -1 so that the increment in onStep reads command 0.
        this.scriptIndex = -1;
        this.onStep();
        ((Sprite) this).active = true;
    }

    /**
     * Returns 1 when the sprite is right of the player, and -1 otherwise, including when both
     * share the same posX.
     */
    int getFacing() {
        return (this.posX > GameCanvas.state.player.posX) ? 1 : -1;
    }

    /**
     * Starts an action: sets the velocity it needs and loads its frame list. For a boss the frame
     * comes from bossFrameSets, where -1 means this boss lacks the action and the call changes
     * nothing.
     */
    void setAction(byte newAction) {
        byte frame = 0;
        
        switch (this.enemyType) {
            case 1: // Boss
                if (GameLoader.bossFrameSets[this.bossId][newAction] == -1) {
                    return;
                }
                
                // Most boss actions zero both axes. ACTION_3 sets only velY, ACTION_12 and
                // ACTION_17 set no velocity, and ACTION_16 depends on the boss.
                switch (newAction) {
                    case ACTION_1:
                    // ACTION_1 and ACTION_13 share one speed per boss, passed through absIfLeft: 7
                    // for boss 0, 10 for boss 5 and 9 for the rest.
                    case ACTION_13:
                        System.out.println("---------------->bossId =  " + this.bossId);
                        switch (this.bossId) {
                            case 0: this.velX = absIfLeft(7); break;
                            case 5: this.velX = absIfLeft(10); break;
                            default: this.velX = absIfLeft(9); break;
                        }
                        this.velY = 0;
                        break;
                    // The fall starts at velY 1. applyPhysics then adds 4 per tick up to 16,
                    // giving 1, 5, 9, 13, 16.
                    case ACTION_4:
                        this.velX = 0;
                        this.velY = 1;
                        break;
                    case ACTION_5:
                        this.velX = 0;
                        this.velY = 0;
                        break;
                    // Launch uses the opcode 7 values, which are cleared here. A later ACTION_7
                    // that has no new opcode 7 before it therefore starts with zero velocity.
                    case ACTION_7:
                        this.velX = absIfLeft(this.pendingC);
                        this.velY = this.pendingD;
                        this.pendingD = 0;
                        this.pendingC = 0;
                        break;
                    // Rises at -4 and keeps velX. isTouching ends opcode 3 with ACTION_5 once posY
                    // reaches the command's height.
                    case ACTION_3:
                        this.velY = -4;
                        break;
                    case ACTION_17:
                        this.flashTimer = 1;
                        break;
                    case ACTION_12:
                        this.visible = true;
                        break;
                    case ACTION_2:
                        this.velX = absIfLeft(7);
                        this.velY = 0;
                        break;
                    // Boss 2 moves at a fixed 4, 3. Other bosses quietly clear flag bit 0 and stop
                    // horizontally, leaving velY as it was.
                    case ACTION_16:
                        switch (this.bossId) {
                            case 2:
                                this.velX = 4;
                                this.velY = 3;
                                break;
                            default:
                                this.setFlagBitsQuiet((byte)0, (byte)0);
                                this.velX = 0;
                                break;
                        }
                        break;
                    default:
                        this.velY = 0;
                        this.velX = 0;
                        break;
                }
                frame = GameLoader.bossFrameSets[this.bossId][newAction];
                break;
                
            case 2: // Monster
                switch (newAction) {
                    // Jump. SubType 4 rises at -10 and keeps velX; the others leap at -20 with
                    // forward speed. applyPhysics then turns velY back toward falling.
                    case 5:
                        switch (this.subType) {
                            case 4: this.velY = -10; break;
                            default:
                                this.velX = absIfLeft(8);
                                this.velY = -20;
                                break;
                        }
                        this.action = 5;
                        break;
                        
                    // Idle clears only velX, so a fall in progress keeps its vertical speed.
                    case 0:
                        this.velX = 0;
                        break;
                        
                    case 7:
                        switch (this.section) {
                            // Section 6 walks at 4 instead of 5.
                            case 6: this.velX = absIfLeft(4); break;
                            default: this.velX = absIfLeft(5); break;
                        }
                        this.velY = 0;
                        break;
                        
                    // This is the dying action. It places an effect at the monster, and section 1
                    // passes 1 where the other sections pass 0.
                    case 11:
                        switch (this.section) {
                            case 1: Effect.spawnFacing(this.posX + 10, this.posY - 20, 1, 12, 1, 0); break;
                            default: Effect.spawnFacing(this.posX + 10, this.posY - 20, 1, 12, 0, 0); break;
                        }
                        break;
                        
                    case 2:
                        this.velX = absIfLeft(3);
                        this.velY = 0;
                        // startX marks where the approach began, for isTouching's opcode 2.
                        this.startX = this.posX;
                        break;
                        
                    case 3:
                        // Levels 3 and 25 use speed 1; every other level uses 2.
                        if (GameCanvas.state.currentLevel == 3 || GameCanvas.state.currentLevel == 25) {
                             this.velX = absIfLeft(1);
                        } else {
                             this.velX = absIfLeft(2);
                        }
                        this.velY = 0;
                        break;
                        
                    case 4:
                        this.velX = 0;
                        this.velY = 1;
                        break;
                        
                    case 6:
                        this.velX = 0;
                        this.velY = 0;
                        break;
                        
                    case 8:
                    // Actions 8 and 12 keep both velocities. Monster script 2 sets them on its own
                    // timeline in updateAi.
                    case 12:
                        break;
                        
                    default:
                        this.velY = 0;
                        this.velX = 0;
                        break;
                }
                // For a monster the frame is the action number itself, before remapping.
                frame = newAction;
                break;
        }
        
        // ACTION_17 starts the hit flicker and plays its own bossFrameSets frames, but it is stored as
        // action 1. Movement and contact rules therefore treat it as action 1.
        if (newAction == ACTION_17) {
            this.action = 1;
        } else {
            this.action = newAction;
        }
        
        if (this.enemyType == 2 || this.enemyType == 1) {
            // For bosses the value remapped is the bossFrameSets entry, not the action number.
            frame = this.remapFrame(frame, this.enemyType, this.section);
        }
        
        // frames is the list that paint steps through. frame is reset to its first entry, so the
        // next draw shows the new action from its start.
        this.frames = GameLoader.frameSets[this.section][frame];
        this.frameIndex = 0;
        this.frame = this.frames[this.frameIndex];
    }

    /**
     * Maps a frame through an actionRemap row for the levels listed. The input must be below the
     * row's length (14, 14, 16, 19 or 18). A -1 entry must not be selected, since it would index
     * frameSets at -1. Example: a level 8 boss with frame 6 gets actionRemap[3][6] = 2.
     */
    byte remapFrame(int frame, int mode, int lvl) {
        switch (mode) {
            case 1:
                // Boss sections 8 and 9 use row 3. Other boss sections keep the value unchanged.
                switch (lvl) {
                    case 8:
                    case 9:
                        return this.actionRemap[3][frame];
                    default:
                        return (byte)frame;
                }
            case 2:
                // Monster sections 4, 5, 6 and 7 use rows 0, 1, 4 and 2. Example: section 4 with
                // frame 10 gives actionRemap[0][10] = 3.
                switch (lvl) {
                    case 4: return this.actionRemap[0][frame];
                    case 5: return this.actionRemap[1][frame];
                    case 6: return this.actionRemap[4][frame];
                    case 7: return this.actionRemap[2][frame];
                    default: return (byte)frame;
                }
            default:
                // An enemyType other than 1 or 2 gets frame 0.
                return 0;
        }
    }

    /**
     * Runs the current script command. Timed commands compare pauseTimer with the pauseLimit set
     * by onStep, fire events on exact counts, and advance once the count passes the limit.
     */
    void updateAi() {
        switch (this.enemyType) {
            case 1: // Boss AI
                switch (this.currentCommand[0]) {
                    case CMD_WAIT:
                        // On levels 20, 7, 11 and 16 this fires one aimed shot of a level-specific
                        // type, passing the command's second word, and then advances in the same
                        // call. On other levels it only advances.
                        switch (GameCanvas.state.currentLevel) {
                            case 20: this.spawnEffect(3, this.currentCommand[1]); break;
                            case 7: this.spawnEffect(1, this.currentCommand[1]); break;
                            case 11: this.spawnEffect(2, this.currentCommand[1]); break;
                            case 16: this.spawnEffect(4, this.currentCommand[1]); break;
                        }
                        this.onStep();
                        break;
                        
                    case CMD_FACE:
                        // Turns toward the player and advances at once. Flag 1 is set when the
                        // player is to the right.
                        if (GameCanvas.state.player.posX > this.posX) {
                            this.setFlagBits((byte)0, (byte)1, 1);
                        } else {
                            this.setFlagBits((byte)0, (byte)0, 2);
                        }
                        this.onStep();
                        break;
                        
                    case CMD_STEP:
                        // Its pauseLimit is 1, so it advances on the first call at which
                        // pauseTimer exceeds 1.
                        if (this.pauseTimer > this.pauseLimit) {
                            this.onStep();
                        }
                        break;
                        
                    case CMD_SHOOT:
                        // Timeline with pauseLimit 130. The boss vanishes at 10. At 50 it
                        // reappears 30 px beside the player, on a side chosen by the player's flag
                        // 0. It attacks with action 9 at 64, vanishes again at 74 and returns to
                        // the saved spot at 124.
                        switch (this.pauseTimer) {
                            case 10:
                                this.saveX = this.posX;
                                this.saveY = this.posY;
                                this.setAction((byte)11);
                                break;
                            case 50:
                                if (GameCanvas.state.player.getFlag((byte)0) == 1) {
                                    this.posX = GameCanvas.state.player.posX - 30;
                                    this.setFlagBits((byte)0, (byte)1, 3);
                                } else {
                                    this.posX = GameCanvas.state.player.posX + 30;
                                    this.setFlagBits((byte)0, (byte)0, 4);
                                }
                                this.posY = GameCanvas.state.player.posY;
                                this.setAction((byte)12);
                                break;
                            case 64:
                                this.setAction((byte)9);
                                break;
                            case 74:
                                this.setAction((byte)11);
                                break;
                            case 124:
                                this.posX = this.saveX;
                                this.posY = this.saveY;
                                this.setAction((byte)12);
                                break;
                        }
                        
                        if (this.pauseTimer > this.pauseLimit) {
                            this.onStep();
                        }
                        break;
                        
                    case CMD_BEAM:
                        // Fires one aimed bullet on every call, not at a single count, until
                        // pauseTimer passes the limit taken from the command's second word.
                        Bullet.create(
                            GameLoader.computeDirection(
                                GameCanvas.state.player.posX - this.posX, 
                                GameCanvas.state.player.posY - this.posY
                            ), 
                            10, 2, 
                            this.posX + absIfLeft(13), 
                            this.posY - 35, 
                            1, 2, 
                            GameCanvas.state.secondarySlots
                        );
                        
                        if (this.pauseTimer > this.pauseLimit) {
                            this.onStep();
                        }
                        break;
                        
                    case CMD_SPIN:
                        // Vanishes at 10 and reappears at 20 at the command's x and y words. It
                        // finishes once the count passes 30.
                        switch (this.pauseTimer) {
                            case 10:
                                this.setAction((byte)11);
                                break;
                            case 20:
                                this.posX = this.currentCommand[1];
                                this.posY = this.currentCommand[2];
                                this.setAction((byte)12);
                                break;
                        }
                        
                        if (this.pauseTimer > this.pauseLimit) {
                            this.onStep();
                        }
                        break;
                        
                    case CMD_LEAP:
                        // Vanishes at 2. After pauseLimit 15 it reappears either at a CMD_POINTS
                        // pair or beside the player.
                        switch (this.pauseTimer) {
                            case 2:
                                this.setAction((byte)11);
                                break;
                        }
                        
                        if (this.pauseTimer > this.pauseLimit) {
                            this.setAction((byte)12);
                            // index is even, naming an x at index and its y at index + 1 in
                            // CMD_POINTS.
                            int index = GameLoader.randomInt(8) * 2;
                            
                            // Indices 10 and 12 land 30 px right of the player and switch to
                            // script 13 instead. The -1 pairs at CMD_POINTS 10 to 13 therefore
                            // never become a position.
                            if (index == 10 || index == 12) {
                                this.posX = GameCanvas.state.player.posX + 30;
                                this.posY = GameCanvas.state.player.posY;
                                this.setState(13);
                                return;
                            }
                            
                            this.posX = this.CMD_POINTS[index];
                            this.posY = this.CMD_POINTS[index + 1];
                            
                            // Indices 0 and 8 stop in action 0 and switch to script 5, while the
                            // other points advance this script. Example: index 4 puts the boss at
                            // 48, 160 and moves on.
                            if (index == 0 || index == 8) {
                                this.setAction((byte)0);
                                this.setState(5);
                            } else {
                                this.onStep();
                            }
                        }
                        break;
                        
                    case CMD_SUMMON:
                        // At count 2 the children list is rebuilt with six bullets 30 px apart,
                        // from x to x + 150. Even ones start at y 208 and odd ones at y 0, with
                        // different first three arguments.
                        switch (this.pauseTimer) {
                            case 2:
                                this.children.removeAllElements();
                                int x = GameLoader.randomInt(176) + GameCanvas.state.cameraX;
                                for (int n = 0; n < 6; n++) {
                                    Bullet effect = null;
                                    
                                    if (n % 2 == 0) {
                                        effect = Bullet.create(10, 0, 1, x + n * 30, 208, 1, 0, GameCanvas.state.secondarySlots);
                                    } else {
                                        effect = Bullet.create(30, 0, 2, x + n * 30, 0, 1, 0, GameCanvas.state.secondarySlots);
                                    }
                                    
                                    // A null result from Bullet.create is not kept, so children
                                    // may hold fewer than six bullets.
                                    if (effect != null) {
                                        this.children.addElement(effect);
                                    }
                                }
                                break;
                            case 15:
                                // Step 15 sets dx on every kept effect.
                                for (int n = 0; n < this.children.size(); n++) {
                                    ((Bullet)this.children.elementAt(n)).dx = 20;
                                }
                                break;
                        }
                        
                        if (this.pauseTimer > this.pauseLimit) {
                            this.onStep();
                        }
                        break;
                        
                    case CMD_CHECK:
                        // Bosses 1, 3 and 4 switch to scripts 3, 11 and 9 at count 3.
                        switch (this.bossId) {
                            case 1:
                                if (this.pauseTimer == 3) {
                                    this.setState(3);
                                }
                                break;
                            case 3:
                                if (this.pauseTimer == 3) {
                                    this.setState(11);
                                }
                                break;
                            case 4:
                                if (this.pauseTimer == 3) {
                                    this.setState(9);
                                }
                                break;
                        }
                        break;
                        
                    case CMD_CHASE:
                        // At 8 the boss records the player's x and turns toward it. At 10 it
                        // attacks with action 6 if within 40 px, and otherwise runs with
                        // ACTION_13. Example: posX 100 and lockX 200 are 100 px apart, so the boss
                        // runs right.
                        switch (this.pauseTimer) {
                            case 8:
                                this.lockX = GameCanvas.state.player.posX;
                                if (this.posX < this.lockX) {
                                    this.setFlagBits((byte)0, (byte)1, 5);
                                } else {
                                    this.setFlagBits((byte)0, (byte)0, 6);
                                }
                                break;
                            case 10:
                                if (Math.abs(this.posX - this.lockX) <= 40) {
                                    this.setAction((byte)6);
                                } else {
                                    this.setAction(ACTION_13);
                                }
                                break;
                        }
                        
                        // The run stops when posX reaches or passes lockX in the facing direction.
                        // posX then snaps onto lockX, so the boss does not end past it.
                        if (this.action == ACTION_13) {
                            if ((this.getFlag((byte)0) == 1 && this.posX >= this.lockX) || 
                                (this.getFlag((byte)0) == 0 && this.posX <= this.lockX)) {
                                this.posX = this.lockX;
                                this.setAction((byte)0);
                            }
                        }
                        
                        if (this.pauseTimer > this.pauseLimit) {
                            this.onStep();
                        }
                        break;
                        
                    case CMD_RESET:
                        // Switches to script 13 on the first call, without waiting out the
                        // counters set in onStep.
                        this.setState(13);
                        break;
                        
                    case CMD_LINK:
                        // The third word picks a timeline. The second word, used as pauseLimit,
                        // decides how far that timeline gets before the command advances.
                        switch (this.currentCommand[2]) {
                            case 2:
                                // Mode 2 vanishes, appears at the player spot captured three
                                // counts earlier, faces the player and attacks. It then makes
                                // three vanish-and-reappear hops to random SPAWN_POINTS, and ends
                                // with a teleport to a newly captured player spot and another
                                // attack.
                                switch (this.pauseTimer) {
                                    case 5: this.setAction((byte)11); break;
                                    case 15:
                                        this.lockX = GameCanvas.state.player.posX;
                                        this.lockY = GameCanvas.state.player.posY;
                                        break;
                                    case 18:
                                        this.posX = this.lockX;
                                        this.posY = this.lockY;
                                        this.setAction((byte)12);
                                        break;
                                    case 24:
                                        // Faces the player through quiet flag changes. Flag 0 is
                                        // used when the boss is at or right of the player.
                                        if (this.posX >= GameCanvas.state.player.posX) {
                                            this.setFlagBitsQuiet((byte)0, (byte)0);
                                        } else {
                                            this.setFlagBitsQuiet((byte)0, (byte)1);
                                        }
                                        this.setAction((byte)9);
                                        break;
                                    case 40: this.setAction((byte)11); break;
                                    case 53:
                                        int slot = GameLoader.randomInt(5);
                                        this.posX = this.SPAWN_POINTS[slot][0];
                                        this.posY = this.SPAWN_POINTS[slot][1];
                                        this.setAction((byte)12);
                                        break;
                                    case 66: this.setAction((byte)11); break;
                                    case 79:
                                        slot = GameLoader.randomInt(5);
                                        this.posX = this.SPAWN_POINTS[slot][0];
                                        this.posY = this.SPAWN_POINTS[slot][1];
                                        this.setAction((byte)12);
                                        break;
                                    case 92: this.setAction((byte)11); break;
                                    case 105:
                                        slot = GameLoader.randomInt(5);
                                        this.posX = this.SPAWN_POINTS[slot][0];
                                        this.posY = this.SPAWN_POINTS[slot][1];
                                        this.setAction((byte)12);
                                        break;
                                    case 118: this.setAction((byte)11); break;
                                    case 128:
                                        this.lockX = GameCanvas.state.player.posX;
                                        this.lockY = GameCanvas.state.player.posY;
                                        break;
                                    case 131:
                                        this.posX = this.lockX;
                                        this.posY = this.lockY;
                                        this.setAction((byte)12);
                                        break;
                                    case 141:
                                        if (this.posX >= GameCanvas.state.player.posX) {
                                            this.setFlagBitsQuiet((byte)0, (byte)0);
                                        } else {
                                            this.setFlagBitsQuiet((byte)0, (byte)1);
                                        }
                                        this.setAction((byte)9);
                                        break;
                                }
                                break;
                                
                            case 3:
                                // Mode 3 saves its spot and vanishes at 10, then reappears at
                                // HOME_POS 144, 144 at 20.
                                switch (this.pauseTimer) {
                                    case 10:
                                        this.saveX = this.posX;
                                        this.saveY = this.posY;
                                        this.setAction((byte)11);
                                        break;
                                    case 20:
                                        this.posX = this.HOME_POS[2];
                                        this.posY = this.HOME_POS[3];
                                        this.setAction((byte)12);
                                        break;
                                }
                                break;
                                
                            case 1:
                                // Mode 1 does the same as mode 3 but reappears at HOME_POS 240,
                                // 224.
                                switch (this.pauseTimer) {
                                    case 10:
                                        this.saveX = this.posX;
                                        this.saveY = this.posY;
                                        this.setAction((byte)11);
                                        break;
                                    case 20:
                                        this.posX = this.HOME_POS[0];
                                        this.posY = this.HOME_POS[1];
                                        this.setAction((byte)12);
                                        break;
                                }
                                break;
                        }
                        
                        if (this.pauseTimer > this.pauseLimit) {
                            this.onStep();
                        }
                        break;
                }
                break;
                
            case 2: // Monster AI
                // Monster AI is keyed on scriptId. Script 2 runs timed commands and is left when
                // the player gets out of the hitbox; script 3 only watches for the player entering
                // it.
                switch (this.scriptId) {
                    case 2:
                        switch (this.currentCommand[0]) {
                            case 8:
                                // Aimed lunge. At 5 the monster captures the player spot and seeds
                                // accumulator 5 and stepRate 4. At 10 it sets a velocity toward
                                // that spot scaled by 9. At 14 it adds forward speed and an upward
                                // push of 4.
                                switch (this.pauseTimer) {
                                    case 5:
                                        this.lockX = GameCanvas.state.player.posX;
                                        this.lockY = GameCanvas.state.player.posY;
                                        this.accumulator = 5;
                                        this.stepRate = 4;
                                        break;
                                        
                                    case 10:
                                        this.accumulator += this.stepRate;
                                        int dir = GameLoader.computeDirection(this.lockX - this.posX, this.lockY - this.posY);
                                        // The shift by 6 divides by 64, rounding down. With
                                        // accumulator 9 and a table entry of 64, velX becomes 9.
                                        // The y entry is read 10 steps further on and wraps at 40,
                                        // so dir 35 reads entry 5.
                                        this.velX = (this.accumulator * GameLoader.cosTable[dir]) >> 6;
                                        this.velY = (this.accumulator * GameLoader.cosTable[(dir + 10) % 40]) >> 6;
                                        // Reset to 5 so that a repeat of this command sums the
                                        // same way.
                                        this.accumulator = 5;
                                        break;
                                        
                                    case 14:
                                        this.velX += absIfLeft(3);
                                        this.velY -= 4;
                                        break;
                                }
                                
                                if (this.pauseTimer > this.pauseLimit) {
                                    this.onStep();
                                }
                                break;
                                
                            case 12:
                                switch (this.pauseTimer) {
                                    case 5:
                                        // Pushes velY up by 7 at count 5.
                                        this.velY -= 7;
                                        break;
                                }
                                
                                if (this.pauseTimer > this.pauseLimit) {
                                    this.onStep();
                                }
                                break;
                        }
                        
                        // This exit needs onGround, so it opens only after script 2 has run to its
                        // end once. A player outside the hitbox then sends section 7 to script 4
                        // and the other sections to script 3.
                        if (this.getHitbox() != null && this.onGround) {
                            if (!Sprite.overlapsBoxes(this.getHitbox(), GameCanvas.state.player.getPosition(true))) {
                                switch (this.section) {
                                    case 7: this.setState(4); break;
                                    default: this.setState(3); break;
                                }
                            }
                        }
                        break;
                        
                    case 3:
                        if (this.getHitbox() != null) {
                            // A player inside the hitbox clears onGround and starts script 2, or
                            // script 1 for section 7. In onStep the end of script 1 also leads on
                            // to script 2.
                            if (Sprite.overlapsBoxes(this.getHitbox(), GameCanvas.state.player.getPosition(true))) {
                                this.onGround = false;
                                switch (this.section) {
                                    case 7: this.setState(1); break;
                                    default: this.setState(2); break;
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }

    void updateBlink() {
        // pendingSpawn starts the run at 1 and places an effect unless bossId is 0. The same call
        // then increments the counter to 2, so the sprite shows on even counts 2 to 30 and hides
        // on odd ones, and the run lasts 29 calls before it resets to 0 with the sprite shown.
        if (this.pendingSpawn) {
            this.flashTimer = 1;
            if (this.bossId != 0) {
                Effect.spawnFacing(this.posX, this.posY - 20, 1, 12, 1, 0);
            }
            this.pendingSpawn = false;
        }
        
        if (this.flashTimer != 0) {
            this.flashTimer++;
            if (this.flashTimer % 2 == 0) {
                this.visible = true;
            } else {
                this.visible = false;
            }
            if (this.flashTimer >= 30) {
                this.flashTimer = 0;
                this.visible = true;
            }
        }
    }

    /**
     * paint advances frameIndex. This method wraps it once it passes the last frame and applies
     * the end-of-animation rule before frame is read.
     */
    void updateSelf() {
        // An inactive sprite does nothing here, including its AI and movement.
        if (!this.active) return;
        
        // last is taken before any setAction below, so the wrap test uses the list that paint
        // advanced.
        int last = this.frames.length - 1;
        
        switch (this.enemyType) {
            case 1: // Boss Update
                if (this.frameIndex > last) {
                    this.frameIndex = 0;
                    
                    // When a boss animation ends, actions 6, 8, 9, 12 and 14 return to action 0.
                    // Action 11 hides the sprite, and action 18 removes it and places its end
                    // effect.
                    switch (this.action) {
                        case 8:
                        case 12:
                            this.setAction((byte)0);
                            break;
                            
                        case 11:
                            this.visible = false;
                            break;
                            
                        case 18:
                            this.active = false;
                            System.out.println("7777777777777777777777777");
                            Effect.spawn(this.posX, this.posY, 1, 13, 0, this);
                            break;
                            
                        case 6:
                        case 9:
                        case 14:
                            this.setAction((byte)0);
                            break;
                    }
                }
                
                // Only bosses 0 to 3 blink after a hit.
                if (this.bossId == 0 || this.bossId == 1 || this.bossId == 2 || this.bossId == 3) {
                    this.updateBlink();
                }
                
                // Read after the wrap, so frameIndex is within frames.
                this.frame = this.frames[this.frameIndex];
                
                // Effects via frame state
                if (this.action == 9) {
                    switch (this.bossId) {
                        case 1:
                            // Boss 1 aims and fires from 100 px above posY.
                            int dir = GameLoader.computeDirection(
                                GameCanvas.state.player.posX - this.posX, 
                                GameCanvas.state.player.posY - (this.posY - 100)
                            );
                            if (this.frame == 8 && this.frameIndex == 9) {
                                Bullet.create(dir, 7, 1, this.posX, this.posY - 100, 1, 8, GameCanvas.state.secondarySlots);
                            }
                            break;
                    }
                }
                
                if (this.action == 14) {
                    // Boss 5 drops a bullet 100 px above the captured lock point. Other bosses
                    // fire an aimed shot from 20 px up.
                    if (this.bossId == 5) {
                        if (this.frame == 21 && this.frameIndex == 6) {
                            Bullet.create(30, 8, 1, this.lockX, this.lockY - 100, 1, 10, GameCanvas.state.secondarySlots);
                        }
                    } else {
                        int dir = GameLoader.computeDirection(
                            GameCanvas.state.player.posX - this.posX, 
                            GameCanvas.state.player.posY - this.posY
                        );
                        if (this.frame == 3 && this.frameIndex == 2) {
                            Bullet.create(dir, 8, 1, this.posX, this.posY - 20, 1, 7, GameCanvas.state.secondarySlots);
                        }
                    }
                }
                
                if (this.action == 8) {
                    switch (this.bossId) {
                        case 0:
                        case 3:
                            if (this.frame == 7 && this.frameIndex == 2) {
                                // Phase 0 fires one aimed shot unless the direction is 40. Phase 1
                                // fires the fixed directions 1, 0 and 39, which are neighbours on
                                // the 40-step wrap used elsewhere here.
                                switch (this.bossPhase) {
                                    case 0:
                                        int dir = GameLoader.computeDirection(
                                            GameCanvas.state.player.posX - this.posX, 
                                            GameCanvas.state.player.posY - this.posY
                                        );
                                        if (dir != 40) {
                                            Bullet.create(dir, 10, 1, this.posX + absIfLeft(30), this.posY - 30, 1, 6, GameCanvas.state.secondarySlots);
                                        }
                                        break;
                                    case 1:
                                        GameLoader.computeDirection(this.lockX - this.posX, this.lockY - this.posY);
                                        Bullet.create(1, absIfLeft(9), 1, this.posX + absIfLeft(30), this.posY - 30, 1, 6, GameCanvas.state.secondarySlots);
                                        Bullet.create(0, absIfLeft(9), 1, this.posX + absIfLeft(30), this.posY - 30, 1, 6, GameCanvas.state.secondarySlots);
                                        Bullet.create(39, absIfLeft(9), 1, this.posX + absIfLeft(30), this.posY - 30, 1, 6, GameCanvas.state.secondarySlots);
                                        break;
                                }
                            }
                            break;
                            
                        case 2:
                            // Boss 2 acts on every tick that shows frame 11. Phase 0 places an
                            // effect at lockX, lockY. Phases 1 to 3 fire one bullet per entry of
                            // HIT_OFFSETS row phase - 1: phase 2, for example, fires 10 bullets
                            // with first arguments 0 to 36 in steps of 4 and second argument 8.
                            if (this.frame == 11) {
                                switch (this.bossPhase) {
                                    case 0:
                                        Effect.spawn(this.lockX, this.lockY, 1, 9, 5);
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                        int idx = this.bossPhase - 1;
                                        for (int k = 0; k < this.HIT_OFFSETS[idx].length; k++) {
                                            Bullet.create(this.HIT_OFFSETS[idx][k], this.HIT_OFFSETS[3][idx], 2, this.posX, this.posY - 20, 1, 7, GameCanvas.state.secondarySlots);
                                        }
                                        break;
                                }
                            }
                            break;
                            
                        case 4:
                        case 5:
                            // Bosses 4 and 5 fire from 75 px above posY at frame 17, list position
                            // 38. Phase 0 fires one aimed shot. Phase 1 fires a spread of three
                            // and drops any side shot that would fall below 0 or above 39.
                            switch (this.bossPhase) {
                                case 0:
                                    int dir = GameLoader.computeDirection(
                                        GameCanvas.state.player.posX - this.posX, 
                                        GameCanvas.state.player.posY - (this.posY - 75)
                                    );
                                    if (this.frame == 17 && this.frameIndex == 38 && dir != 40) {
                                        Bullet.create(dir, 12, 1, this.posX, this.posY - 75, 1, 9, GameCanvas.state.secondarySlots);
                                    }
                                    break;
                                case 1:
                                    dir = GameLoader.computeDirection(
                                        GameCanvas.state.player.posX - this.posX, 
                                        GameCanvas.state.player.posY - (this.posY - 75)
                                    );
                                    if (this.frame == 17 && this.frameIndex == 38 && dir != 40) {
                                        if (dir != 0)
                                            Bullet.create(dir - 1, 12, 1, this.posX, this.posY - 75, 1, 9, GameCanvas.state.secondarySlots);
                                        Bullet.create(dir, 12, 1, this.posX, this.posY - 75, 1, 9, GameCanvas.state.secondarySlots);
                                        if (dir != 39)
                                            Bullet.create(dir + 1, 12, 1, this.posX, this.posY - 75, 1, 9, GameCanvas.state.secondarySlots);
                                    }
                                    break;
                            }
                            break;
                    }
                }
                
                if (this.action == 15) {
                    int dir = GameLoader.computeDirection(
                        GameCanvas.state.player.posX - this.posX, 
                        GameCanvas.state.player.posY - this.posY
                    );
                    // typeCode 1 fires at list positions 5 and 6 while the frame is 25 or higher,
                    // giving two shots per pass.
                    switch (this.typeCode) {
                        case 1:
                            if (this.frame >= 25 && (this.frameIndex == 5 || this.frameIndex == 6)) {
                                Bullet.create(dir, 7, 1, this.posX, this.posY - 20, 1, 7, GameCanvas.state.secondarySlots);
                            }
                            break;
                    }
                }
                
                break;
                
            case 2: // Monster Update
                if (this.frameIndex > last) {
                    this.frameIndex = 0;
                    
                    // When a monster animation ends, action 11 removes it with an effect whose
                    // arguments depend on section 1, action 5 turns into the fall action 4, and
                    // actions 1 and 6 return to 0.
                    switch (this.action) {
                        case 11:
                            this.active = false;
                            this.endFlag = false;
                            if (this.section == 1) {
                                Effect.spawn(this.posX, this.posY, 1, 13, 0, this);
                            } else {
                                Effect.spawn(this.posX, this.posY, 1, 12, 6, this);
                            }
                            break;
                            
                        case 10:
                            // When the player's flags equal the monster's, flag bit 0 is set
                            // to the opposite of flags and script 2 starts. The setAction(0)
                            // that follows replaces whatever action the first command of script 2
                            // started.
                            if (GameCanvas.state.player.flags == this.flags) {
                                if (this.flags == 1) {
                                    this.setFlagBitsQuiet((byte)0, (byte)0);
                                } else {
                                    this.setFlagBitsQuiet((byte)0, (byte)1);
                                }
                                this.setState(2);
                            }
                            this.setAction((byte)0);
                            break;
                            
                        case 5:
                            this.setAction((byte)4);
                            break;
                            
                        case 1:
                        case 6:
                            this.setAction((byte)0);
                            break;
                    }
                }
                
                this.frame = this.frames[this.frameIndex];
                
                // Shots and effects for each subType, keyed to a frame and a list position.
                switch (this.subType) {
                    case 1:
                        switch (this.action) {
                            case 6:
                                int dir = GameLoader.computeDirection(
                                    GameCanvas.state.player.posX - this.posX, 
                                    GameCanvas.state.player.posY - this.posY
                                );
                                // Fires once and then advances the script, so the attack command
                                // ends with the shot.
                                if (this.frame == 9 && this.frameIndex == 4) {
                                    Bullet.create(dir, 12, 1, this.posX + absIfLeft(16), this.posY - 18, 1, 4, GameCanvas.state.secondarySlots);
                                    this.onStep();
                                }
                                break;
                        }
                        break;
                        
                    case 2:
                        switch (this.action) {
                            case ACTION_1:
                                // Calls setVelocity on the shared game state at frame 2, list
                                // position 4 of action 1.
                                if (this.frame == 2 && this.frameIndex == 4) {
                                    GameCanvas.state.setVelocity(0, 8, 0, 1);
                                }
                                break;
                                
                            case 6:
                                int dir = GameLoader.computeDirection(
                                    GameCanvas.state.player.posX - this.posX, 
                                    GameCanvas.state.player.posY - this.posY
                                );
                                if (this.frame == 3 && this.frameIndex == 3) {
                                    Bullet.create(dir, 8, 1, this.posX + absIfLeft(20), this.posY - 28, 1, 4, GameCanvas.state.secondarySlots);
                                }
                                break;
                        }
                        break;
                }
                
                this.sendStatus();
                break;
        }
        
        this.sendStatus();

        // A dead sprite skips these calls. checkPlayerCollision must come before applyMovement
        // because it records prevX2 and the target that applyMovement uses.
        if (!this.dead) {
            this.update();
            this.updateAi();
            this.checkPlayerCollision();
            this.applyMovement();
        }
    }

    /**
     * Stores the unresolved next position and records the current one in prevX2/prevY2, which the
     * crossing tests in isTouching compare against. Then applies any hit that GameCanvas.state reports on
     * this sprite's box.
     */
    void checkPlayerCollision() {
    	// The target comes from the velocity as it stands before applyPhysics runs in
    	// applyMovement.
    	targetX = posX + velX;
    	targetY = posY + velY;
        this.prevX2 = this.posX;
        this.prevY2 = this.posY;
        
        // Searches GameCanvas.state.slots for an entry touching this sprite's body box.
        Bullet effect = (Bullet)GameCanvas.state.findActive(this.getPosition(true), GameCanvas.state.slots);
        
        if (effect != null && effect.active) {
            switch (this.enemyType) {
                case 1: // Boss
                    // A boss ignores the hit while dying in action 18, blinking, already marked by
                    // actionFlag, or dead. Otherwise the hit deals 50 through hurt, uses up the
                    // bullet and sets the player's canBoost.
                    if (this.action != ACTION_18 && this.flashTimer == 0 && !GameCanvas.state.actionFlag && !this.dead) {
                        this.pendingSpawn = true;
                        this.hurt(50);
                        effect.active = false;
                        
                        GameCanvas.state.player.canBoost = true;
                        Effect.spawnFacing(this.posX, this.posY - 20, 1, 12, 1, 0);
                    }
                    break;
                    
                case 2: // Monster
                    // A monster ignores hits while in action 10 or 11. Otherwise the hit starts
                    // action 10 and deals 30 through damage.
                    if (this.action != 11 && this.action != 10 && !this.dead) {
                        if (this.enemyType == 2) {
                            // hitSparkPending makes applyPhysics place one marker during the hurt
                            // action.
                            GameCanvas.state.player.hitSparkPending = true;
                            this.setAction((byte)10);
                        }
                        
                        this.damage(30);
                        effect.active = false;
                        
                        GameCanvas.state.player.canBoost = true;
                        Effect.spawnFacing(this.posX, this.posY - 20, 1, 12, 1, 0);
                    }
                    break;
            }
        }
    }

    /**
     * Moves only while GameCanvas.state.mode is 5. In any other mode the target from checkPlayerCollision
     * is not committed.
     */
    void applyMovement() {
        if (GameCanvas.state.mode != 5) {
            return;
        }
        
        // Physics first changes the velocity. resolveMove then corrects targetX and targetY
        // against tiles, and only after that are they copied into posX and posY.
        this.applyPhysics();
        this.resolveMove();
        this.posX = this.targetX;
        this.posY = this.targetY;
    }

    void resolveMove() {
        switch (this.enemyType) {
            case 1: // Boss
                // Boss actions 4 and 12 settle vertically before moving horizontally. All other
                // boss actions move horizontally first.
                switch (this.action) {
                    case 4:
                    case 12:
                        this.moveVertical();
                        this.moveHorizontal();
                        break;
                    default:
                        this.moveHorizontal();
                        this.moveVertical();
                        break;
                }
                break;
                
            case 2: // Monster
                switch (this.subType) {
                    // resolveMove never calls moveVertical for subTypes 2 and 3, so they neither
                    // land nor start falling through it.
                    case 2:
                    case 3:
                        this.moveHorizontal();
                        break;
                    default:
                        switch (this.action) {
                            default:
                                this.moveHorizontal();
                                this.moveVertical();
                                break;
                        }
                        break;
                }
                break;
        }
    }

    void moveHorizontal() {
        switch (this.enemyType) {
            case 1: // Boss
            case 2: // Monster
                // With no horizontal speed, checkTerrain(0) still pushes targetX out of a wall the
                // box overlaps.
                if (this.velX != 0) {
                    this.tryMove(0);
                } else {
                    this.checkTerrain(0);
                }
                break;
        }
    }

    void moveVertical() {
        switch (this.enemyType) {
            case 1: // Boss
                // A rising boss only calls tryMove. A falling boss lands in action 0 when tryMove
                // returns true, and a landing from launch action 7 also advances the script. A
                // boss at rest runs checkTerrain(1), which decides whether it starts falling.
                if (this.velY < 0) {
                    this.tryMove(1);
                } else if (this.velY > 0) {
                    if (this.tryMove(1)) {
                        switch (this.action) {
                            case 7:
                                this.setAction((byte)0);
                                this.onStep();
                                break;
                            default:
                                this.setAction((byte)0);
                                break;
                        }
                    }
                } else {
                    this.checkTerrain(1);
                }
                break;
                
            case 2: // Monster
                // A falling monster lands in action 0 with velY cleared when tryMove returns true.
                // For velY 0 or below, checkTerrain(1) runs instead.
                if (this.velY > 0) {
                    if (this.tryMove(1)) {
                        switch (this.action) {
                            case 4:
                                this.setAction((byte)0);
                                this.velY = 0;
                                break;
                        }
                    }
                } else {
                    this.checkTerrain(1);
                }
                break;
        }
    }

    void checkTerrain(int dir) {
        switch (this.enemyType) {
            case 1: // Boss
                if (dir == 0) {
                    int half;
                    int[] start = null;
                    int[] end = null;
                    
                    // half is the box size plus the box offset for this action. The tables hold
                    // pairs, so the action number is doubled to reach its first entry.
                    half = GameLoader.moverBoxSizes[this.section][this.action << 1] 
                         + GameLoader.moverBoxOffsets[this.section][this.action << 1];
                    
                    // The side tested follows the facing flag: regions 2 and 3 when flag 0 is 1,
                    // otherwise regions 0 and 1.
                    if (this.getFlag((byte)0) == 1) {
                        start = this.getTileRegion(2);
                        end = this.getTileRegion(3);
                    } else {
                        start = this.getTileRegion(0);
                        end = this.getTileRegion(1);
                    }
                    
                    // Scans column start[0] from the row below start[1] down to end[1]. Any
                    // blocking tile pins targetX so the box edge sits against the 16 px tile.
                    // Example: column 10 with half 12 gives 149 for flag 1 and 186 otherwise.
                    for (int row = start[1] + 1; row <= end[1]; row++) {
                        if (Mover.isBlocking(GameCanvas.state.tileAt(start[0], row))) {
                            if (this.getFlag((byte)0) == 1) {
                                this.targetX = start[0] * 16 - half + 1;
                            } else {
                                this.targetX = start[0] * 16 + 16 + half - 2;
                            }
                        }
                    }
                } else if (dir == 1) {
                    switch (this.action) {
                        case 0:
                            // A standing boss with nothing under it starts falling with action 4,
                            // unless actorFlag is set, it has a rope, or speedClass is 2 or 10.
                            // Nothing under it means tryMove(1) returned false.
                            if (!this.tryMove(1) && !GameCanvas.state.actorFlag) {
                                if (!this.hasRope()) {
                                    if (this.speedClass != 2 && this.speedClass != 10) {
                                        this.setAction((byte)4);
                                    }
                                }
                            }
                            break;
                    }
                }
                break;
                
            case 2: // Monster
                if (dir == 0) {
                    int half;
                    int[] start = null;
                    int[] end = null;
                    
                    half = GameLoader.moverBoxSizes[this.section][this.action << 1] 
                          + GameLoader.moverBoxOffsets[this.section][this.action << 1];
                    
                    if (this.getFlag((byte)0) == 1) {
                        start = this.getTileRegion(2);
                        end = this.getTileRegion(3);
                    } else {
                        start = this.getTileRegion(0);
                        end = this.getTileRegion(1);
                    }
                    
                    for (int row = start[1] + 1; row <= end[1]; row++) {
                        if (Mover.isBlocking(GameCanvas.state.tileAt(start[0], row))) {
                            if (this.getFlag((byte)0) == 1) {
                                // Same wall rule as the boss.
                                this.targetX = start[0] * 16 - half + 1;
                            } else {
                                this.targetX = start[0] * 16 + 16 + half - 2;
                            }
                        }
                    }
                } else if (dir == 1) {
                    // A monster can start falling from actions 0, 2 and 3.
                    switch (this.action) {
                        case 0:
                        case 2:
                        case 3:
                            if (!this.tryMove(1) && !GameCanvas.state.actorFlag) {
                                if (!this.hasRope()) {
                                    this.setAction((byte)4);
                                }
                            }
                            break;
                    }
                }
                break;
        }
    }

    void applyPhysics() {
        switch (this.enemyType) {
            case 1: // Boss
                switch (this.action) {
                    case 4:
                        // Boss fall gravity: +4 per tick, held at 16.
                        this.velY += 4;
                        if (this.velY >= 16) {
                            this.velY = 16;
                        }
                        break;
                        
                    case 7:
                        // velY grows by accel each tick. Example: from -20 with accel 3 it goes
                        // -17, -14, -11, -8, and the shots below begin at -8 when stopFlag is 0.
                        this.velY += this.accel;
                        
                        if (this.stopFlag == 0 && this.velY >= -8) {
                            this.spawnEffect(2, 6);
                        }
                        
                        if (this.velY >= 16) {
                            this.velY = 16;
                        }
                        break;
                }
                break;
                
            case 2: // Monster
                switch (this.action) {
                    case 4:
                        // Monster fall: +6 per tick, held at 28, giving 1, 7, 13, 19, 25, 28.
                        this.velY += 6;
                        if (this.velY >= 28) {
                            this.velY = 28;
                        }
                        break;
                        
                    case 5:
                        // While rising, velY gains 3 per tick and is set to 1 once it reaches 0.
                        // While falling it gains 6, and the cap tests the value before the
                        // addition. From -20: -17 down to -2, then 1, 7, 13, 19, 25, 31, then 28.
                        if (this.velY < 0) {
                            this.velY += 3;
                            if (this.velY >= 0) {
                                this.velY = 1;
                            }
                        } else {
                            this.velY = (this.velY >= 28) ? 28 : (this.velY + 6);
                        }
                        break;
                        
                    case 10:
                        if (GameCanvas.state.player.hitSparkPending) {
                            // The spark sits 7 px right of posX for section 1 and 10 px right
                            // otherwise, with a different fifth argument.
                            switch (this.section) {
                                case 1: Effect.spawnFacing(this.posX + 7, this.posY - 20, 1, 12, 1, 0); break;
                                default: Effect.spawnFacing(this.posX + 10, this.posY - 20, 1, 12, 0, 0); break;
                            }
                            GameCanvas.state.player.hitSparkPending = false;
                        }
                        this.velX = 0;
                        break;
                }
                break;
        }
    }

    void prepareDraw() {
        // Shakes the hurt action. Called once per drawn part, it moves drawX one pixel right on
        // even frameIndex values and left on odd ones.
        if (this.action == 10) {
            if (this.frameIndex % 2 == 0) {
                this.drawX++;
            } else {
                this.drawX--;
            }
        }
    }

    /**
     * Advances to the next script command and prepares its counters or action. Boss commands come
     * from GameLoader.bossScripts[scriptId]. Monster commands come from
     * groupScripts[groupIndex][scriptId], or from aiScript when scriptId is 3.
     */
    void onStep() {
        switch (this.enemyType) {
            case 1: // Boss Script
                this.scriptIndex++;
                
                // Past the last command, the script restarts from the top and LINKED_LEVELS is
                // checked for a switch. Example: when bossStats row 0's level is current,
                // finishing script 1 or script 8 switches to script 8.
                if (this.scriptIndex >= GameLoader.bossScripts[this.scriptId].length) {
                    this.scriptIndex = -1;
                    // The restart runs before the link check, so command 0's setup happens even
                    // when setState then replaces the script.
                    this.onStep();
                    
                    for (int i1 = 0; i1 < GameLoader.bossStats.length; i1++) {
                        if (GameCanvas.state.currentLevel == GameLoader.bossStats[i1][6]) {
                            for (int index2 = 0; index2 < LINKED_LEVELS[i1].length; index2++) {
                                if (this.scriptId == LINKED_LEVELS[i1][index2]) {
                                    this.setState(LINKED_LEVELS[i1][1]);
                                }
                            }
                        }
                    }
                    return;
                }
                
                this.currentCommand = GameLoader.bossScripts[this.scriptId][this.scriptIndex];
                
                // A negative opcode sets nothing up, so pauseTimer, pauseLimit and the action keep
                // their previous values.
                if (this.currentCommand[0] < 0) {
                    return;
                }
                
                switch (this.currentCommand[0]) {
                    case CMD_SUMMON:
                        // Counters start at 1. Commands with their own timeline finish once
                        // pauseTimer exceeds pauseLimit.
                        this.pauseTimer = 1;
                        this.pauseLimit = 50;
                        break;
                        
                    // CMD_WAIT and CMD_FACE need no counters. updateAi finishes them on their
                    // first call.
                    case CMD_WAIT:
                        break;
                        
                    case CMD_LINK:
                        this.pauseTimer = 1;
                        // CMD_LINK, CMD_CHASE and CMD_BEAM take their limit from the second word;
                        // the other commands here use fixed limits.
                        this.pauseLimit = this.currentCommand[1];
                        break;
                        
                    case CMD_LEAP:
                        this.pauseTimer = 1;
                        this.pauseLimit = 15;
                        break;
                        
                    case CMD_CHASE:
                        this.pauseTimer = 1;
                        this.pauseLimit = this.currentCommand[1];
                        break;
                        
                    case CMD_FACE:
                        break;
                        
                    case CMD_BEAM:
                        this.pauseTimer = 1;
                        this.pauseLimit = this.currentCommand[1];
                        break;
                        
                    case CMD_CHECK:
                        this.pauseTimer = 1;
                        this.pauseLimit = 10;
                        break;
                        
                    case CMD_RESET:
                        this.pauseTimer = 1;
                        this.pauseLimit = 10;
                        break;
                        
                    // Opcode 100 is a plain wait whose length is the second word. On level 17 it
                    // also stops vertical motion.
                    case 100:
                        if (GameCanvas.state.currentLevel == 17) {
                            velY = 0;
                        }
                        this.pauseTimer = 1;
                        this.pauseLimit = this.currentCommand[1];
                        break;
                        
                    case 101:
                        // Opcode 101 sets flag bit 0 from the second word and sets no counters.
                        this.setFlagBits((byte)0, (byte)this.currentCommand[1], 7);
                        break;
                        
                    case CMD_SHOOT:
                        this.pauseTimer = 1;
                        this.pauseLimit = 130;
                        break;
                        
                    case CMD_SPIN:
                        this.pauseTimer = 1;
                        this.pauseLimit = 30;
                        break;
                        
                    // CMD_TRACK captures the player spot and the direction to it, then moves
                    // straight on to the next command without taking a tick itself.
                    case CMD_TRACK:
                        this.lockX = GameCanvas.state.player.posX;
                        this.lockY = GameCanvas.state.player.posY;
                        this.targetCell = GameLoader.computeDirection(this.lockX - this.posX, this.lockY - this.posY);
                        this.accumulator = 6;
                        this.stepRate = 7;
                        this.onStep();
                        break;
                        
                    case CMD_STEP:
                        this.pauseTimer = 1;
                        this.pauseLimit = 1;
                        break;
                        
                    // Opcodes below CMD_WAIT double as action numbers. After the parameter setup
                    // the opcode itself goes to setAction, which keeps the current action if this
                    // boss's bossFrameSets row has -1 for it.
                    default:
                        // Plain actions: prepare parameters, then start the action
                        switch (this.currentCommand[0]) {
                            // Opcodes 5, 10, 16 and 19 run as actions for the count in the second
                            // word. isTouching reports them done once pauseTimer passes it.
                            case 19:
                            case 5:
                            case 10:
                            case 16:
                                this.pauseTimer = 1;
                                this.pauseLimit = this.currentCommand[1];
                                break;
                                
                            case 15:
                                this.pauseTimer = 1;
                                this.pauseLimit = this.currentCommand[1];
                                // typeCode picks the firing rule that updateSelf applies during
                                // action 15.
                                this.typeCode = this.currentCommand[2];
                                break;
                                
                            case 1:
                            case 2:
                            case 13:
                                // Movement actions 1, 2 and 13 face the target x in the second
                                // word. isTouching stops them on reaching it.
                                if (this.posX < this.currentCommand[1]) {
                                    this.setFlagBits((byte)0, (byte)1, 9);
                                } else {
                                    this.setFlagBits((byte)0, (byte)0, 10);
                                }
                                break;
                                
                            case 8:
                                // Stores the shot pattern before the action starts.
                                this.bossPhase = (byte)this.currentCommand[1];
                                break;
                                
                            case 7:
                                // Stores x velocity, y velocity, accel and stopFlag for
                                // setAction(ACTION_7).
                                this.pendingC = this.currentCommand[1];
                                this.pendingD = this.currentCommand[2];
                                this.accel = this.currentCommand[3];
                                this.stopFlag = this.currentCommand[4];
                                break;
                        }
                        
                        this.setAction((byte)this.currentCommand[0]);
                        break;
                }
                break;
                
            case 2: // Monster Script
                this.scriptIndex++;
                
                // At the end of a script: scripts 0, 3 and 4 go to script 3; script 1 shows the
                // sprite and goes to script 2; script 2 loops and sets onGround; any other script
                // loops.
                if ((this.scriptId != 3 && this.scriptIndex >= GameLoader.groupScripts[this.groupIndex][this.scriptId].length) || 
                    (this.scriptId == 3 && this.scriptIndex >= this.aiScript.length)) {
                    
                    switch (this.scriptId) {
                        case 0: this.setState(3); break;
                        case 1: this.visible = true; this.setState(2); break;
                        case 2: this.onGround = true; this.scriptIndex = -1; this.onStep(); break;
                        case 3: this.setState(3); break;
                        case 4: this.setState(3); break;
                        default: this.scriptIndex = -1; this.onStep(); break;
                    }
                    return;
                }
                
                this.currentCommand = (this.scriptId == 3) 
                    ? this.aiScript[this.scriptIndex] 
                    : GameLoader.groupScripts[this.groupIndex][this.scriptId][this.scriptIndex];
                
                switch (this.currentCommand[0]) {
                    case 1:
                        // Action 1 does not cut a hurt action 10 short. sendStatus then checks
                        // contact at once.
                        if (this.action != 10) {
                            this.setAction((byte)1);
                        }
                        this.sendStatus();
                        break;
                        
                    case 8:
                    // Commands 8 and 12 are timed actions whose steps run in the script 2 branch
                    // of updateAi.
                    case 12:
                        this.pauseTimer = 1;
                        this.pauseLimit = this.currentCommand[1];
                        this.setAction((byte)this.currentCommand[0]);
                        break;
                        
                    // A plain wait of the second word's length.
                    case 100:
                        this.pauseTimer = 1;
                        this.pauseLimit = this.currentCommand[1];
                        break;
                        
                    case 15:
                        // Sets the facing bit quietly from the second word, then starts action 15.
                        this.setFlagBitsQuiet((byte)0, (byte)this.currentCommand[1]);
                        this.setAction((byte)this.currentCommand[0]);
                        break;
                        
                    case 101:
                        this.setFlagBits((byte)0, (byte)this.currentCommand[1], 11);
                        break;
                        
                    default:
                        this.setAction((byte)this.currentCommand[0]);
                        break;
                }
                break;
        }
    }

    void sendStatus() {
        // No contact damage is checked while the player is flashing, is in actions 12 to 14, or
        // has a respawn pending.
        if (GameCanvas.state.player.flashTimer != 0 || 
            GameCanvas.state.player.action == 14 || 
            GameCanvas.state.player.action == 12 || 
            GameCanvas.state.player.action == 13 || 
            GameCanvas.state.player.respawnPending) {
            return;
        }
        
        switch (this.enemyType) {
            case 1: // Boss
                // Boss 5 hurts on its body box in every action. Other bosses hurt only in their
                // attack actions, using the attack box, or with the body box during launch action
                // 7.
                if (this.bossId == 5) {
                    GameCanvas.state.checkPlayerHit(this.getPosition(false), 2);
                } else {
                    switch (this.action) {
                        case 1:
                        case 2:
                        case 6:
                        case 9:
                        case 13:
                            GameCanvas.state.checkPlayerHit(this.getAttackBox(), 1);
                            break;
                        case 7:
                            GameCanvas.state.checkPlayerHit(this.getPosition(false), 2);
                            break;
                    }
                }
                break;
                
            case 2: // Monster
                // Monster subTypes 1, 2 and 4 hurt only in actions 1, 2, 5 and 7, using the attack
                // box. Every other subType hurts on body contact in any action.
                switch (this.subType) {
                    case 1:
                    case 2:
                    case 4:
                        switch (this.action) {
                            case 1:
                            case 2:
                            case 5:
                            case 7:
                                GameCanvas.state.checkPlayerHit(this.getAttackBox(), 1);
                                break;
                        }
                        break;
                    default:
                        GameCanvas.state.checkPlayerHit(this.getPosition(true), 1);
                        break;
                }
                break;
        }
    }

    int[] getHitbox() {
        int[] box = new int[4];
        
        if (this.HITBOXES[this.hitboxIndex] == null) {
            return null;
        }
        
        box[0] = this.posX + this.HITBOXES[this.hitboxIndex][0];
        box[1] = this.posY + this.HITBOXES[this.hitboxIndex][1];
        box[2] = this.HITBOXES[this.hitboxIndex][2];
        box[3] = this.HITBOXES[this.hitboxIndex][3];
        
        // Facing flag 0 mirrors the box about posX. Row 0 at posX 100 gives x 115 for flag 1 and
        // 100 - 15 - 30 = 55 for flag 0; y is posY - 50 either way.
        if (this.getFlag((byte)0) == 0) {
            box[0] = this.posX - this.HITBOXES[this.hitboxIndex][0] - box[2];
        }
        
        return box;
    }

    void paint(Graphics graphics) {
        // An invisible sprite still advances frameIndex, so blinking and vanishing do not pause
        // the animation.
        if (this.visible) {
            this.drawParts(graphics);
        }
        
        // frameIndex moves only in game phases 2 and 4.
        if (GameCanvas.state.gamePhase == 2 || GameCanvas.state.gamePhase == 4) {
            this.frameIndex++;
        }
        
        for (int n = 0; n < this.HUD_LEVELS.length; n++) {
            // The clip is reset to the full 240 by 320 area before the bar is drawn.
            graphics.setClip(0, 0, 240, 320);
            if (GameCanvas.state.currentLevel == this.HUD_LEVELS[n]) {
                int offset = 10;
                graphics.setColor(0x95750D);
                graphics.drawRect(42, 320 - 20 + offset, 156, 8);
                
                graphics.setColor(0);
                graphics.drawRect(43, 320 - 20 + 1 + offset, 154, 6);
                
                graphics.setColor(0x8D8D8D);
                graphics.fillRect(44, 320 - 20 + 2 + offset, 153, 5);
                
                int healthLevel = this.getHealthLevel(this.health);
                
                graphics.setColor(this.HEALTH_COLORS[healthLevel][0]);
                // Widths scale by health / maxHp, multiplying first so that integer division keeps
                // the precision. Health 200 of 400 gives 76, 75 and 74 px for the three lines.
                graphics.drawRect(44, 320 - 20 + 2 + offset, 152 * this.health / this.maxHp, 4);
                
                graphics.setColor(this.HEALTH_COLORS[healthLevel][1]);
                graphics.drawRect(45, 320 - 20 + 3 + offset, 150 * this.health / this.maxHp, 2);
                
                graphics.setColor(this.HEALTH_COLORS[healthLevel][2]);
                graphics.fillRect(46, 320 - 20 + 4 + offset, 149 * this.health / this.maxHp, 1);
            }
        }
    }

    /**
     * Returns 0 above half health, 1 from half down to just above a quarter, and 2 at a quarter or
     * less, using integer division. With maxHp 400: 250 gives 0, 200 gives 1 and 100 gives 2.
     */
    int getHealthLevel(int hp) {
        if (hp <= this.maxHp / 2 && hp > this.maxHp / 4) {
            return 1;
        }
        if (hp <= this.maxHp / 4) {
            return 2;
        }
        return 0;
    }

    void drawParts(Graphics g) {
        // parts holds four values per drawn piece: image index, clip number, x offset and y
        // offset. The first two are read through Math.abs and also passed signed to quadrant.
        short[] parts = GameLoader.moverParts[this.section][this.frame];
        short[] partBox = new short[4];
        int cameraX = GameCanvas.state.cameraX;
        int cameraY = GameCanvas.state.cameraY;
        int unusedI = 0;
        
        for (int p = 0; p < parts.length / 4; p++) {
            int base = p * 4;
            // Clip numbers start at 1, so clip 3 reads moverClips entries 8 to 11.
            int boxIndex = (Math.abs(parts[base + 1]) - 1) * 4;
            
            for (int b = 0; b < 4; b++) {
                partBox[b] = GameLoader.moverClips[this.section][boxIndex + b];
            }
            
            // Facing 1 places the piece at its offset. Facing 0 mirrors it by subtracting the
            // offset and the width. With posX 100, offset 10, width 20 and camera 0, that gives
            // 110 against 70.
            if (this.getFlag((byte)0) == 1) {
                this.drawX = this.posX + parts[base + 2] - cameraX;
            } else {
                this.drawX = this.posX - parts[base + 2] - partBox[2] - cameraX;
            }
            
            this.drawY = this.posY + parts[base + 3] - cameraY;
            byte flags = Sprite.quadrant(parts[base], parts[base + 1]);
            this.sprite = GameCanvas.state.introImages[Math.abs(parts[base])];
            
            // While actionFlag is set, each boss piece draws from introImages[19 + bossId]. The
            // flag is cleared after the loop, so the swap lasts one draw, and that draw happens
            // only while the sprite is visible.
            if (GameCanvas.state.actionFlag) {
                switch (this.enemyType) {
                    case 1:
                        this.sprite = GameCanvas.state.introImages[19 + this.bossId];
                        break;
                    case 2:
                        break;
                }
            }
            
            this.prepareDraw();
            
            if (this.getFlag((byte)0) == 1) {
                GameLoader.drawSprite(g, partBox, this.drawX, this.drawY, flags, this.sprite);
            } else {
                GameLoader.drawSpriteFlipH(g, partBox, this.drawX, this.drawY, flags, this.sprite);
            }
        }
        
        GameCanvas.state.actionFlag = false;
    }

    /**
     * Reports whether the current command has reached its goal, snapping the position or changing
     * the action when it has.
     */
    boolean isTouching() {
        switch (this.enemyType) {
            case 1: // Boss
                switch (this.currentCommand[0]) {
                    case 1:
                    case 2:
                        // Boss walk commands end when posX reaches or passes the second word in
                        // the facing direction. posX then snaps to it and the boss stands.
                        if ((this.getFlag((byte)0) == 1 && this.posX >= this.currentCommand[1]) || 
                            (this.getFlag((byte)0) == 0 && this.posX <= this.currentCommand[1])) {
                            this.posX = this.currentCommand[1];
                            this.setAction((byte)0);
                            return true;
                        }
                        break;
                    
                    case 3:
                        System.out.println("------------->y =  " + this.posY + "demoInfo[1]  = " + this.currentCommand[1]);
                        
                        // Rising ends once posY is at or above the target height.
                        if (this.posY <= this.currentCommand[1]) {
                            this.setAction(ACTION_5);
                            return true;
                        }
                        break;
                    
                    case 4:
                        // Landing check for a boss that is not rising. It scans the tile row of
                        // region 5 and the row above it, and solid ground, actorFlag or a rope
                        // each count as landed.
                        if (this.velY >= 0) {
                            int[] column = this.getTileRegion(5);
                            int yStart = column[1] - 1;
                            int yEnd = column[1];
                            int xCol = column[0];
                            
                            for (int row = yStart; row <= yEnd; row++) {
                                if (Mover.isSolidBelow(GameCanvas.state.tileAt(xCol, row), this.velY) 
                                    || GameCanvas.state.actorFlag || this.hasRope()) {
                                    return true;
                                }
                            }
                        }
                        break;
                    
                    case 5:
                    case 10:
                    case 15:
                    case 16:
                    case 19:
                    case 100:
                        if (this.pauseTimer > this.pauseLimit) {
                            return true;
                        }
                        break;
                    
                    // Script commands run their own timelines in updateAi, so they never count as
                    // reached here.
                    case CMD_WAIT:
                    case CMD_FACE:
                    case CMD_STEP:
                    case CMD_SHOOT:
                    case CMD_BEAM:
                    case CMD_SPIN:
                    case CMD_LEAP:
                    case CMD_SUMMON:
                    case CMD_CHECK:
                    case CMD_CHASE:
                    case CMD_RESET:
                    case CMD_END:
                    case CMD_LINK:
                        return false;
                    
                    default:
                        // Other action opcodes finish when the animation reaches its last frame.
                        if (this.frameIndex >= this.frames.length - 1) {
                            return true;
                        }
                        break;
                }
                
                // An idle boss whose command names a different action restarts that action.
                // Opcodes 100 and 101 are excluded because they are not actions.
                if (this.action == 0 && this.action != this.currentCommand[0] 
                    && this.currentCommand[0] != 100 && this.currentCommand[0] != 101) {
                    this.setAction((byte)this.currentCommand[0]);
                }
                break;
                
            case 2: // Monster
                switch (this.currentCommand[0]) {
                    case 2:
                        short target = this.currentCommand[1];
                        // The approach ends when the monster is at least as far from startX as
                        // from the player. Example: startX 100, posX 130 and the player at 150
                        // give 30 against 20, so it is done.
                        if (Math.abs(this.posX - this.startX) >= Math.abs(this.posX - GameCanvas.state.player.posX)) {
                            return true;
                        }
                        break;
                        
                    case 100:
                        if (this.pauseTimer > this.pauseLimit) {
                            return true;
                        }
                        break;
                        
                    case 5:
                        switch (this.subType) {
                            case 1:
                            case 4:
                                if (this.frameIndex >= this.frames.length - 1) {
                                    return true;
                                }
                                break;
                        }
                        break;
                        
                    case 3:
                        target = this.currentCommand[1];
                        if (this.posX == target) {
                            this.setAction((byte)0);
                            return true;
                        }
                        
                        // The monster faces the target from its pre-move position and restarts the
                        // walk if idle. It ends on exact arrival or when the last move crossed the
                        // target.
                        if (this.prevX2 < target && this.getFlag((byte)0) != 1) {
                            this.setFlagBits((byte)0, (byte)1, 14);
                        } else if (this.prevX2 > target && this.getFlag((byte)0) != 0) {
                            this.setFlagBits((byte)0, (byte)0, 15);
                        }
                        
                        this.velX = absIfLeft(this.velX);
                        
                        if (this.action == 0) {
                            this.setAction((byte)3);
                        }
                        
                        // A negative product means the target lies strictly between prevX2 and
                        // posX. With prevX2 90, posX 110 and target 100, -10 times 10 is below 0,
                        // so posX snaps to 100.
                        if ((this.prevX2 - target) * (this.posX - target) < 0) {
                            this.posX = this.currentCommand[1];
                            this.setAction((byte)0);
                            return true;
                        }
                        break;
                        
                    case 7:
                        // Same rule as opcode 3, but with action 7 and quiet facing changes.
                        target = this.currentCommand[1];
                        if (this.posX == target) {
                            this.setAction((byte)0);
                            return true;
                        }
                        
                        if (this.prevX2 < target && this.getFlag((byte)0) != 1) {
                            this.setFlagBitsQuiet((byte)0, (byte)1);
                        } else if (this.prevX2 > target && this.getFlag((byte)0) != 0) {
                            this.setFlagBitsQuiet((byte)0, (byte)0);
                        }
                        
                        this.velX = absIfLeft(this.velX);
                        
                        if (this.action == 0) {
                            this.setAction((byte)7);
                        }
                        
                        if ((this.prevX2 - target) * (this.posX - target) < 0) {
                            this.posX = this.currentCommand[1];
                            this.setAction((byte)0);
                            return true;
                        }
                        break;
                        
                    case 8:
                    // Timed commands finish through the count check in updateAi.
                    case 12:
                        return false;
                        
                    default:
                        if (this.frameIndex >= this.frames.length - 1) {
                            return true;
                        }
                        break;
                }
                break;
        }
        
        return false;
    }

    void spawnEffect(int type, int frame) {
        int playerX = GameCanvas.state.player.posX;
        int playerY = GameCanvas.state.player.posY;
        int code = GameLoader.computeDirection(playerX - this.posX, playerY - this.posY);
        
        // A direction of 40 fires nothing.
        if (code == 40) return;
        
        switch (type) {
            case 1:
                Bullet.create(code, frame, 1, this.posX + absIfLeft(13), this.posY - 10, 1, 1, GameCanvas.state.secondarySlots);
                break;
                
            case 2:
                Bullet.create(code, frame, 1, this.posX + absIfLeft(13), this.posY - 10, 1, 2, GameCanvas.state.secondarySlots);
                break;
                
            case 3:
                // Type 3 ignores frame, passes 7 instead, and fires from 18 px up.
                Bullet.create(code, 7, 1, this.posX + absIfLeft(13), this.posY - 18, 1, 0, GameCanvas.state.secondarySlots);
                break;
                
            case 4:
                // Type 4 adds shots two steps to either side and drops any that would leave 0 to
                // 39. Code 5 fires 5, 7 and 3; code 39 fires 39 and 37.
                Bullet.create(code, frame, 1, this.posX + absIfLeft(13), this.posY - 10, 1, 1, GameCanvas.state.secondarySlots);
                if (code != 38 && code != 39) {
                    Bullet.create(code + 2, frame, 1, this.posX + absIfLeft(13), this.posY - 10, 1, 1, GameCanvas.state.secondarySlots);
                }
                if (code != 1 && code != 0) {
                    Bullet.create(code - 2, frame, 1, this.posX + absIfLeft(13), this.posY - 10, 1, 1, GameCanvas.state.secondarySlots);
                }
                break;
        }
    }

    /**
     * Same facing rule as CMD_FACE, but without advancing the script.
     */
    void chooseTarget() {
        if (GameCanvas.state.player.posX > this.posX) {
            this.setFlagBits((byte)0, (byte)1, 19);
        } else {
            this.setFlagBits((byte)0, (byte)0, 20);
        }
    }

    void setState(int state) {
        // A boss restarts at command 0 of the given script. A monster first drops to action 0, so
        // the new script's first action starts from idle.
        switch (this.enemyType) {
            case 1:
                this.scriptIndex = -1;
                this.scriptId = (short)state;
                this.onStep();
                break;
                
            case 2:
                this.scriptIndex = -1;
                this.scriptId = (short)state;
                this.setAction((byte)0);
                this.onStep();
                break;
        }
    }

    void hurt(int amount) {
        // Bosses other than 1 and 2 set actionFlag. That blocks further hits and swaps the drawn
        // image until drawParts clears it.
        if (this.bossId != 1 && this.bossId != 2) {
            GameCanvas.state.actionFlag = true;
        }
        this.damage(amount);
    }

    void damage(int amount) {
        // Damage is amount minus prevY, or 1 when prevY is larger. amount 50 takes 30 with prevY
        // 20, 0 with prevY 50 and 1 with prevY 60.
        this.health -= (amount - this.prevY >= 0) ? (amount - this.prevY) : 1;
        
        // Bosses die into action 18 and monsters into action 11. updateSelf removes them when that
        // animation ends.
        if (this.health <= 0) {
            this.dead = true;
            switch (this.enemyType) {
                case 1:
                    this.setAction((byte)18);
                    break;
                case 2:
                    this.setAction((byte)11);
                    break;
            }
        }
    }

    /**
     * Timed side effects keyed by scriptId, the given code and pauseTimer. Scripts 2 and 3 lock
     * the player's position into lockX/lockY, which the blasts at steps 10 and 18 use.
     */
    void tick(int code) {
        switch (this.scriptId) {
            case 2:
                switch (code) {
                    case 14:
                        if (this.pauseTimer == 14) {
                            this.lockX = GameCanvas.state.player.posX;
                            this.lockY = GameCanvas.state.player.posY;
                        }
                        break;
                        
                    case 11:
                        if (this.pauseTimer == 8) {
                            this.lockX = GameCanvas.state.player.posX;
                            this.lockY = GameCanvas.state.player.posY;
                        }
                        break;
                        
                    case 15:
                        switch (this.pauseTimer) {
                            case 10:
                                Effect.spawn(this.lockX, this.lockY, 1, 9, 5);
                                break;
                            case 18:
                                Effect.spawn(this.lockX + 20, this.lockY, 1, 9, 5);
                                break;
                        }
                        break;
                }
                break;
                
            case 3:
                switch (code) {
                    case 30:
                    case 8:
                        if (this.pauseTimer == 14) {
                            this.lockX = GameCanvas.state.player.posX;
                            this.lockY = GameCanvas.state.player.posY;
                        }
                        break;
                        
                    case 28:
                    case 36:
                        if (this.pauseTimer == 6) {
                            this.lockX = GameCanvas.state.player.posX;
                            this.lockY = GameCanvas.state.player.posY;
                        }
                        break;
                }
                break;
                
            // For script 7 with code 1, this calls setVelocity on the game state at count 55.
            case 7:
                switch (code) {
                    case 1:
                        switch (this.pauseTimer) {
                            case 55:
                                GameCanvas.state.setVelocity(0, 6, 0, 4);
                                break;
                        }
                        break;
                }
                break;
                
            // Script 5 shows the sprite at count 66 for code 0, and script 6 hides it at count 60
            // for code 7.
            case 5:
                if (code == 0 && this.pauseTimer == 66) {
                    this.visible = true;
                }
                break;
                
            case 6:
                if (code == 7 && this.pauseTimer == 60) {
                    this.visible = false;
                }
                break;
        }
    }
}
