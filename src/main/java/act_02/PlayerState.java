/*
 * Runs the player character as a state machine of byte action codes. Input, script steps and
 * collisions choose the next action through setAction, which sets the velocities and loads that
 * action's animation frames. On each tick, updateSelf calls advanceFrame, which ends finished
 * animations. updatePhysics then builds targetX/targetY from position plus velocity and lets a
 * fixed series of object checks adjust them, and updateCamera runs updateVelocity and tile
 * collision before copying the target into posX/posY. Scripts in GameLoader.playerScripts are
 * stepped by startScript, onStep, processOpcode and isTouching, and most shared state lives in
 * GameCanvas.state plus the static inputFlags and keyRepeatCount.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

/**
 * Inherits position, velocity, target, frame and script fields from Mover. The action code in
 * this.action is both the state of the player and a column index into frameTable, so every action
 * passed to setAction has to be in 0..22.
 */
public class PlayerState extends Mover {
    /**
     * Action codes 0..22. The switches below mostly use the bare numbers, so case 3 is STATE_HIT,
     * case 17 is STATE_FLEE and setAction((byte) 1) is STATE_PREPARE. The names are kept exactly
     * as declared.
     */
    static final byte STATE_IDLE = 0;
    static final byte STATE_PREPARE = 1;
    static final byte STATE_ATTACK = 2;
    static final byte STATE_HIT = 3;
    static final byte STATE_DEFEND = 4;
    static final byte STATE_DODGE = 5;
    static final byte STATE_STUN = 6;
    static final byte STATE_MOVE = 7;
    static final byte STATE_JUMP = 8;
    static final byte STATE_FALL = 9;
    static final byte STATE_LAND = 10;
    static final byte STATE_GUARD = 11;
    static final byte STATE_CHARGE = 12;
    static final byte STATE_RELEASE = 13;
    static final byte STATE_CLIMB = 14;
    static final byte STATE_ITEM = 15;
    static final byte STATE_DOOR = 16;
    static final byte STATE_FLEE = 17;
    static final byte STATE_RECOVER = 18;
    static final byte STATE_WIN = 19;
    static final byte STATE_LOSE = 20;
    static final byte STATE_REVIVE = 21;
    static final byte STATE_END = 22;
    /**
     * Script opcodes read from currentCommand[0]. They lie outside 0..22, so onStep intercepts
     * them before its default branch would pass them to setAction, and isTouching reports them as
     * never complete so that processOpcode decides when to move on.
     */
    static final byte OP_WAIT = 61;
    static final byte OP_END = 64;
    /**
     * Bit mask shared by all instances. handleKey ORs in 7 on every call, setAction tests bit 1 to
     * allow a second press of actions 4 and 5, and updateWalkers tests bit 4 to choose between
     * stun and idle.
     */
    static int inputFlags;
    static short[] xPositions = {24, 101, 147, 85, 45, 114, 30, 80, 110, 130, 160, 180};
    /**
     * Stays 0 until key 2 sets it to 1 on a tile of 5. After that each handleKey call increments
     * it, and it returns to 0 once the pre-increment value reaches 5.
     */
    static int keyRepeatCount;
    static byte[] sizes = {2, 2, 2, 2};
    /**
     * Number of consecutive handleKey calls with the same keyCode, reset to 0 when the key
     * changes. Key 2 in action 2 acts on a held key only once this exceeds 1, which is the third
     * call in a row.
     */
    byte repeatCount;
    /**
     * 0 means no blinking. Any nonzero value is counted up by updateFlash until 30, and while it
     * is nonzero checkTriggers ignores every damage source.
     */
    byte flashTimer;
    /**
     * Starts at 3. die and the end of an action-14 animation each take one, and the thirtieth coin
     * in updateBlocks adds one.
     */
    byte lives;
    short maxHealth;
    short energy;
    short maxEnergy;
    short unusedA;
    short unusedB;
    short coinCount;
    byte unusedC;
    byte unusedD;
    byte unusedE;
    short unusedF;
    /**
     * Key code from the previous handleKey call. isKeyHeld compares against it before it is
     * overwritten.
     */
    int lastKey;
    /**
     * Set by key 7 during actions 8 or 9. When an action-8 or action-16 animation ends,
     * advanceFrame consumes it and picks action 9 instead of the usual follow-up.
     */
    boolean attackQueued;
    boolean moveDone;
    /**
     * Counts setAction calls for actions 4 and 5 since the last setAction to 0, 19 or 22. Only the
     * first two calls give a vertical boost.
     */
    byte pressCount;
    /**
     * Walker the player is standing on, set by updateWalkers and cleared there as soon as the
     * player box stops overlapping it. A non-null value also counts as support in checkCollision.
     */
    Walker chainGate;
    /**
     * Gate the player landed on, set through setLock in updateGates and dropped once the boxes
     * stop overlapping.
     */
    Actor lockedTarget;
    /**
     * Collider the player rides. attachTo and detachItem keep this field and the item's target in
     * step.
     */
    Mover2 attachedItem;
    /**
     * True from a death until tryRespawn restores the player. While it is set, advanceFrame skips
     * updatePhysics.
     */
    boolean respawnPending;
    boolean unusedG;
    /**
     * The key handlers store 5 or 4 here. setAction(20) adds horizontal speed only when the value
     * is not 5, and the end of an action 4, 5 or 20 animation goes to action 3 on 5 and to action
     * 15 otherwise.
     */
    int alertTimer;
    boolean canSplit;
    boolean canBoost;
    byte lastAnim;
    /**
     * splitTimer becomes 1 when collisionFlag is seen at the end of action 8 or 9. While idle it
     * then counts 1, 2, 3, 4 and back to 0 (splitDelay is 4), and setAction(8) reacts while it is
     * nonzero.
     */
    int splitTimer;
    int splitDelay;
    /**
     * Counts up only in idle, from a nonzero value to cooldownMax and then back to 0, in the same
     * way as splitTimer.
     */
    int cooldown;
    int cooldownMax;
    /**
     * Row 0 is used when layer is 0 and row 1 when layer is 1. Each row has 23 entries, one per
     * action, holding an index into GameLoader.frameSets[section].
     */
    byte[][] frameTable;
    int lastAnimId;
    /**
     * Phase flags for action 21. setAction(21) sets spinPending, and updateVelocity swaps to
     * spinDone once velY has dropped to -12.
     */
    boolean spinPending;
    boolean spinDone;
    /**
     * Lets a single action-8 or action-16 move activate at most one door in applyItems. Key 7
     * resets it when it starts one of those actions.
     */
    int hitCount;
    /**
     * Position at the start of updatePhysics. isTouching compares it with the current posX to see
     * whether a scripted walk has crossed its target.
     */
    int startX;
    int startY;
    /**
     * Starts at -1 and is set to 0 when a coin awards an extra life.
     */
    byte idleTicks;
    boolean unusedH;
    boolean pendingTrigger;
    /**
     * checkDoor advances to the next level only when both are set: rescuePending by key 1 inside a
     * trap, rescueStage by collecting an action-1 item or pickup.
     */
    boolean rescuePending;
    int rescueStage;
    boolean doorOpen;
    /**
     * Index of the walker met in action 17. updateWalkers later skips that walker when it blocks
     * other walkers during action 18.
     */
    byte guardIndex;
    /**
     * Tick counter for regenEnergy, which resets it to 0 each time energy is added.
     */
    int energyTicks;
    /**
     * paint draws the sprite only while this and visible are both true. Script 9 turns it on
     * through tick.
     */
    boolean drawEnabled;
    /**
     * Index into GameLoader.nodeTable of the slope last stood on, or -1 for none. updateGuards
     * uses it to keep the player glued to that slope past its edge.
     */
    byte slopeIndex = -1;
    int team;
    boolean hitSparkPending;
    int alpha;
    boolean shaking;

    /**
     * Sets defaults for a fresh player. frameTable must be assigned before setAction((byte) 0)
     * runs, because setAction reads it to pick the idle frames.
     */
    public PlayerState() {
        this.repeatCount = 0;
        this.attachedItem = null;
        this.respawnPending = false;
        this.unusedG = false;
        this.canSplit = true;
        this.canBoost = true;
        this.lastAnim = -1;
        this.splitDelay = 4;
        this.cooldownMax = 4;
        this.frameTable = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 26, 25, 23, 24, 18, 27}, {22, 19, 29, 3, 4, 5, 6, 28, 20, 21, 10, 11, 12, 17, 14, 15, 16, 26, 25, 23, 24, 18, 27}};
        this.lastAnimId = 0;
        this.spinPending = true;
        this.spinDone = false;
        this.idleTicks = -1;
        this.unusedH = false;
        this.rescuePending = false;
        this.rescueStage = 0;
        this.doorOpen = false;
        this.kind = 0;
        this.setAction((byte) 0);
        // Flag 0 is the facing bit that the key handlers flip: key 3 and key 9 write 0, key 4 and
        // key 10 write 1. The player starts with 1.
        this.setFlagBitsQuiet((byte) 0, (byte) 1);
        this.coinCount = 0;
        this.unusedC = 0;
        this.unusedD = 0;
        this.unusedF = 40;
        this.lives = 3;
        // getMaxJump returns twice this value, 4 here.
        this.prevX = 2;
        // collectCoin clamps health to this ceiling, and tryRespawn restores health to it.
        this.maxHealth = 1;
        // getBaseJump gives no defense, so a 1-point hit takes health from 1 to 0 and
        // consumeEnergy starts the death action.
        this.health = 1;
        this.maxEnergy = 100;
        this.energy = 100;
        this.section = 0;
        this.layer = 0;
        ((Sprite) this).active = true;
    }

    /**
     * Called once per tick. Phase 3 freezes animation, blinking, regeneration and respawn. Phase 4
     * also runs the current script opcode and the inherited update.
     */
    void updateSelf() {
        if (GameCanvas.state.gamePhase != 3) {
            this.advanceFrame();
            this.updateFlash();
            this.regenEnergy();
            this.tryRespawn();
            if (GameCanvas.state.gamePhase == 4) {
                this.processOpcode();
                this.update();
            }
        }
        // Falling to posY 337 or below on level 8 kills the player. die ignores repeat calls while
        // in action 14, so staying below that line does not take extra lives.
        if (GameCanvas.state.currentLevel == 8 && this.posY >= 337) {
            this.die();
        }
        if (GameCanvas.state.player.lives <= 0) {
            // Post-increment compare: counting from 0, the 41st tick with no lives left triggers
            // flagA and phase 1 and resets the counter.
            if (GameCanvas.state.bounceCounter++ >= 40) {
                GameCanvas.state.flagA = true;
                GameCanvas.state.bounceCounter = 0;
                GameCanvas.state.setPhase((byte)1);
                GameCanvas.state.flickerTimer = 75;
            }
        }
    }

    private void processOpcode() {
        // Opcode 61 waits until the player is in action 0 or 2. Then, if hasRope() holds, it moves
        // to the next step; otherwise it chains to the next script. Opcode 64 always chains to
        // script scriptId+1.
        switch (this.currentCommand[0]) {
            case OP_WAIT: {
                if (this.action != 2) {
                    if (this.action != 0) break;
                }
                if (this.hasRope()) {
                    this.onStep();
                    break;
                }
                this.startScript(this.scriptId + 1);
                break;
            }
            case OP_END: {
                this.startScript(this.scriptId + 1);
            }
        }
    }

    /**
     * Setting scriptIndex to -1 makes onStep's increment land on step 0 of the new script.
     */
    void startScript(int idx) {
        this.scriptIndex = -1;
        // The cast wraps script ids above 127, so ids are expected to fit in a byte.
        this.scriptId = (byte)idx;
        this.onStep();
    }

    /**
     * Waits while respawnPending is set and lives remain. The timer is compared before it is
     * incremented, so from 0 the 22nd call reloads the player, refills health and energy and
     * returns to idle.
     */
    private void tryRespawn() {
        if (!this.respawnPending || this.lives <= 0) {
            return;
        }
        if (GameCanvas.state.transitionTimer++ > 20) {
            GameCanvas.state.actorFlag = false;
            loader.loadPlayer(this);
            this.visible = true;
            // Restarting the blink after respawn also gives the player time immune to hits,
            // because checkTriggers requires flashTimer to be 0.
            this.flashTimer = 1;
            GameCanvas.state.transitionTimer = 0;
            this.respawnPending = false;
            this.health = this.maxHealth;
            this.energy = this.maxEnergy;
            this.setAction((byte) 0);
        }
    }

    /**
     * Example: flashTimer 1 goes to 2 (visible), then 3 (hidden) and so on. At 30 it stops and
     * forces visible, so the sprite flickers for 29 ticks.
     */
    void updateFlash() {
        if (this.flashTimer != 0) {
            ++this.flashTimer;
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

    void handleKey(int keyCode) {
        // Computed before lastKey is updated at the end of this method, so held means the previous
        // call used the same key.
        boolean held = this.isKeyHeld(keyCode);
        if (keyRepeatCount != 0) {
            if (keyRepeatCount++ >= 5) {
                keyRepeatCount = 0;
            }
        }
        // Bits 1, 2 and 4 are set on every call whatever the key, including no key.
        inputFlags |= 7;
        switch (keyCode) {
            // Keys 3 and 4 mirror each other on flag 0. Key 3 clears it and uses -6; key 4 sets it
            // and uses +6. In the air (actions 3, 4, 5, 15, 20), a press that does not match the
            // facing only turns the player, and a matching press sets horizontal speed.
            case 3: {
                GameCanvas.state.fadeTimer = 0;
                switch (this.action) {
                    case 1: {
                        this.velX = this.absIfLeft(8);
                        break;
                    }
                    case 3:
                    case 4:
                    case 5:
                    case 15:
                    case 20: {
                        if (this.getFlag((byte) 0) == 1) {
                            this.setFlagBitsQuiet((byte) 0, (byte) 0);
                            break;
                        }
                        this.velX = -6;
                        break;
                    }
                    case 0: {
                        if (this.getFlag((byte) 0) == 1) {
                            this.setFlagBitsQuiet((byte) 0, (byte) 0);
                        }
                        this.setAction((byte) 1);
                        break;
                    }
                    case 2: {
                        if (this.getFlag((byte) 0) == 1) {
                            this.setFlagBitsQuiet((byte) 0, (byte) 0);
                            break;
                        }
                        this.setAction(STATE_MOVE);
                        break;
                    }
                    // In action 17, pressing against the current facing gives action 18 and
                    // pressing with it gives action 6. For key 3 that means flag 1 leads to 18 and
                    // flag 0 leads to 6.
                    case 17: {
                        if (this.getFlag((byte) 0) == 1) {
                            this.setAction(STATE_RECOVER);
                            break;
                        }
                        this.setAction((byte) 6);
                    }
                }
                break;
            }
            case 4: {
                GameCanvas.state.fadeTimer = 0;
                switch (this.action) {
                    case 1: {
                        this.velX = this.absIfLeft(8);
                        break;
                    }
                    case 3:
                    case 4:
                    case 5:
                    case 15:
                    case 20: {
                        if (this.getFlag((byte) 0) == 0) {
                            this.setFlagBitsQuiet((byte) 0, (byte) 1);
                            break;
                        }
                        this.velX = 6;
                        break;
                    }
                    case 0: {
                        if (this.getFlag((byte) 0) == 0) {
                            this.setFlagBitsQuiet((byte) 0, (byte) 1);
                        }
                        this.setAction((byte) 1);
                        break;
                    }
                    case 2: {
                        if (this.getFlag((byte) 0) == 0) {
                            this.setFlagBitsQuiet((byte) 0, (byte) 1);
                            break;
                        }
                        this.setAction(STATE_MOVE);
                        break;
                    }
                    case 17: {
                        if (this.getFlag((byte) 0) == 0) {
                            this.setAction(STATE_RECOVER);
                            break;
                        }
                        this.setAction((byte) 6);
                    }
                }
                break;
            }
            // The tile region is read before the held check. On a held key nothing changes. A trap
            // start resets stateTimer and arms rescuePending for checkDoor, and tiles 2 and -2 at
            // region 4 block the action-5 start.
            case 1: {
                GameCanvas.state.fadeTimer = 0;
                switch (this.action) {
                    case 17:
                    case 0: {
                        int[] region = this.getTileRegion(4);
                        if (held) break;
                        if (GameCanvas.state.isInTrap(this.getPosition(true))) {
                            GameCanvas.state.stateTimer = 0;
                            this.rescuePending = true;
                            this.setAction(STATE_CHARGE);
                            break;
                        }
                        if (GameCanvas.state.tileAt(region[0], region[1]) == 2 || GameCanvas.state.tileAt(region[0], region[1]) == -2) break;
                        this.alertTimer = 5;
                        this.setAction(STATE_DODGE);
                        break;
                    }
                    case 2: {
                        int[] region = this.getTileRegion(4);
                        if (this.tileIs(4, 1) || GameCanvas.state.tileAt(region[0], region[1]) == 5) {
                            this.setAction(STATE_IDLE);
                        }
                        switch (keyCode) {
                            case 3: {
                                this.setAction(STATE_MOVE);
                                break;
                            }
                            case 4: {
                                this.setAction(STATE_MOVE);
                                break;
                            }
                        }
                        break;
                    }
                    // From action 1 the player goes to action 4. Pressing again during action 4
                    // calls setAction(4) a second time, which pressCount turns into the weaker
                    // second boost or ignores.
                    case 1: {
                        this.setAction(STATE_DEFEND);
                        break;
                    }
                    case 4: {
                        if (held) break;
                        this.setAction(STATE_DEFEND);
                        break;
                    }
                    // alertTimer 5 makes setAction(20) leave velX unchanged and sends the end of
                    // the animation to action 3.
                    case 5: {
                        if (held) break;
                        this.alertTimer = 5;
                        this.setAction(STATE_LOSE);
                    }
                }
                break;
            }
            // Starts action 2 from idle or action 17. Inside action 2 the player drops into action
            // 3 when a rope or hook is present or the tile at region 5 is 5, and the tile case
            // also starts keyRepeatCount.
            case 2: {
                GameCanvas.state.fadeTimer = 0;
                switch (this.action) {
                    case 0:
                    case 17: {
                        this.setAction(STATE_ATTACK);
                        break;
                    }
                    case 2: {
                        if ((this.hasRope() || this.hasHook()) && (!held || this.repeatCount > 1)) {
                            this.setAction(STATE_HIT);
                        }
                        int[] region = this.getTileRegion(5);
                        if (GameCanvas.state.tileAt(region[0], region[1]) == 5 && (!held || this.repeatCount > 1)) {
                            this.setAction(STATE_HIT);
                            keyRepeatCount = 1;
                        }
                    }
                }
                break;
            }
            // Keys 9 and 10 mirror keys 1's action-4 start, but first force facing (9 clears flag
            // 0, 10 sets it). They store alertTimer 4, so a following action 20 gets horizontal
            // speed and then ends in action 15.
            case 9: {
                GameCanvas.state.fadeTimer = 0;
                switch (this.action) {
                    case 0:
                    case 1:
                    case 2: {
                        int[] region = this.getTileRegion(4);
                        if (held) break;
                        if (this.getFlag((byte) 0) == 1) {
                            this.setFlagBitsQuiet((byte) 0, (byte) 0);
                        }
                        if (GameCanvas.state.tileAt(region[0], region[1]) == 2 || GameCanvas.state.tileAt(region[0], region[1]) == -2) break;
                        this.alertTimer = 4;
                        this.setAction(STATE_DEFEND);
                        break;
                    }
                    case 4:
                    case 5: {
                        if (held) break;
                        this.alertTimer = 4;
                        this.setAction(STATE_LOSE);
                    }
                }
                break;
            }
            case 10: {
                GameCanvas.state.fadeTimer = 0;
                switch (this.action) {
                    case 0:
                    case 1:
                    case 2: {
                        int[] region = this.getTileRegion(4);
                        if (held) break;
                        if (this.getFlag((byte) 0) == 0) {
                            this.setFlagBitsQuiet((byte) 0, (byte) 1);
                        }
                        if (GameCanvas.state.tileAt(region[0], region[1]) == 2 || GameCanvas.state.tileAt(region[0], region[1]) == -2) break;
                        this.alertTimer = 4;
                        this.setAction(STATE_DEFEND);
                        break;
                    }
                    case 4:
                    case 5: {
                        if (held) break;
                        this.alertTimer = 4;
                        this.setAction(STATE_LOSE);
                    }
                }
                break;
            }
            // Keys 8, 7 and 11 and the default branch leave the final repeatCount bookkeeping to
            // run, except key 7's guard case, which returns early and so leaves lastKey and
            // repeatCount as they were.
            case 8: {
                if (this.action == 2 || this.action == STATE_MOVE || this.action == STATE_DOOR) break;
                this.handleTimer(9);
                break;
            }
            case 7: {
                switch (this.action) {
                    case 0:
                    case 3:
                    case 4:
                    case 5: {
                        if (held) break;
                        // Touching a walker while starting a jump gives action 17 and clears
                        // pendingSave instead of starting action 8.
                        if (this.isTouchingGuard()) {
                            this.setAction(STATE_FLEE);
                            GameCanvas.state.pendingSave = 0;
                            return;
                        }
                        this.setAction(STATE_JUMP);
                        this.hitCount = 0;
                        break;
                    }
                    case 2: {
                        this.setAction(STATE_DOOR);
                        this.hitCount = 0;
                        break;
                    }
                    case 17: {
                        if (!held) break;
                        this.setAction(STATE_IDLE);
                        break;
                    }
                    case 8: {
                        if (held) break;
                        this.attackQueued = true;
                        break;
                    }
                    case 9: {
                        if (held) break;
                        this.attackQueued = true;
                    }
                }
                break;
            }
            // Swapping layer and then calling setAction reloads the animation from the other
            // frameTable row. flipRequested is set by collectCoin when an action-7 item is taken.
            case 13: {
                GameCanvas.state.fadeTimer = 0;
                if (!GameCanvas.state.flipRequested) break;
                this.layer = this.layer == 0 ? 1 : 0;
                this.setAction(STATE_IDLE);
                break;
            }
            case 11: {
                GameCanvas.state.fadeTimer = 0;
                break;
            }
            // fadeTimer counts calls without one of the listed keys, and every listed key except 7
            // and 8 resets it. Releasing the keys stops runs (1, 6), horizontal drift in 3, the
            // action-7 move and the action-18 push.
            default: {
                ++GameCanvas.state.fadeTimer;
                switch (this.action) {
                    case 1:
                    case 6: {
                        this.setAction(STATE_IDLE);
                        break;
                    }
                    case 3: {
                        this.velX = 0;
                        break;
                    }
                    case 7: {
                        this.setAction(STATE_ATTACK);
                        break;
                    }
                    case 18: {
                        this.setAction(STATE_FLEE);
                    }
                }
            }
        }
        if (this.lastKey == keyCode) {
            ++this.repeatCount;
        } else {
            this.repeatCount = 0;
        }
        this.lastKey = keyCode;
    }

    /**
     * Only type 9 is handled. Example: with maxEnergy 100, energy 70 passes the half check,
     * becomes 20, and action 13 starts. canBoost then stays false until an action-11 animation
     * finishes in advanceFrame.
     */
    void handleTimer(int type) {
        switch (type) {
            case 9: {
                if (!this.canBoost || this.energy < this.maxEnergy / 2) break;
                this.canBoost = false;
                this.setAction(STATE_RELEASE);
                this.energy = (short)(this.energy - this.maxEnergy / 2);
            }
        }
    }

    /**
     * Sets the per-action velocities, then reloads the animation. The frame set comes from
     * frameTable[layer][action] and is then looked up in GameLoader.frameSets[section]. nextAction
     * must therefore lie in 0..22.
     */
    void setAction(byte nextAction) {
        switch (nextAction) {
            case 0:
            case 19:
            case 22: {
                this.velY = 0;
                this.velX = 0;
                this.pressCount = 0;
                break;
            }
            // When the tile at region 5 is walkable, canRun ends up false if the neighbouring
            // column on the side chosen by flag 0 is not walkable, so the run starts at speed 2
            // instead of 8.
            case 1: {
                int[] tileRegion = this.getTileRegion(5);
                int x = tileRegion[0];
                int leftX = tileRegion[0] - 1;
                int rightX = tileRegion[0] + 1;
                int y = tileRegion[1];
                boolean canRun = true;
                if (Mover.isWalkable(GameCanvas.state.tileAt(x, y), this.velY)) {
                    if (this.getFlag((byte) 0) == 0) {
                        for (int column = leftX; column <= x; column++) {
                            if (Mover.isWalkable(GameCanvas.state.tileAt(leftX, y), this.velY)) {
                                canRun = true;
                            } else {
                                canRun = false;
                            }
                        }
                    } else {
                        for (int column = rightX; column >= x; column--) {
                            if (Mover.isWalkable(GameCanvas.state.tileAt(rightX, y), this.velY)) {
                                canRun = true;
                            } else {
                                canRun = false;
                            }
                        }
                    }
                } else {
                    canRun = true;
                }
                this.velX = this.absIfLeft(8);
                if (!canRun) {
                    this.velX = this.absIfLeft(2);
                }
                this.velY = 0;
                break;
            }
            case 6: {
                this.velX = this.absIfLeft(3);
                this.velY = 0;
                break;
            }
            case 7: {
                this.velX = this.absIfLeft(5);
                this.velY = 0;
                break;
            }
            // The first press gives velY -12 and the second -10, the second only if inputFlags bit
            // 1 is set. A third or later press returns before action and frames are written, so
            // the current animation keeps going.
            case 4: {
                ++this.pressCount;
                if (this.pressCount > 2) {
                    return;
                }
                if (this.pressCount == 2 && (inputFlags & 1) == 0) {
                    return;
                }
                if (this.pressCount == 1) {
                    this.velY = -12;
                    this.velX = this.absIfLeft(6);
                    break;
                }
                this.velY = -10;
                this.velX = this.absIfLeft(6);
                break;
            }
            // Same two-press rule as action 4, but the boosts are -12 then -9, and velX keeps
            // whatever value it had.
            case 5: {
                ++this.pressCount;
                if (this.pressCount > 2) {
                    return;
                }
                if (this.pressCount == 2 && (inputFlags & 1) == 0) {
                    return;
                }
                if (this.pressCount == 1) {
                    this.velY = -12;
                    break;
                }
                this.velY = -9;
                break;
            }
            case 20: {
                this.velY = -9;
                if (this.alertTimer != 5) {
                    this.velX = this.absIfLeft(4);
                }
                break;
            }
            case 15: {
                this.velY = 1;
                break;
            }
            case 3: {
                this.velX = 0;
                this.velY = 1;
                break;
            }
            // With splitTimer nonzero, the inner call zeroes both velocities through the default
            // branch and the counter is cleared. The outer call then goes on to store action 8.
            case 8: {
                if (this.splitTimer == 0) break;
                this.setAction(STATE_FALL);
                this.splitTimer = 0;
                break;
            }
            case 14: {
                this.energy = 0;
                this.velY = 0;
                this.velX = 0;
                break;
            }
            // Starts the hit blink. An airborne player has velY made non-negative and velX
            // removed. A grounded player is pushed with the negation of absIfLeft(6).
            case 11: {
                this.flashTimer = 1;
                if (this.velY != 0) {
                    this.velX = 0;
                    this.velY = Math.abs(this.velY);
                    break;
                }
                this.velX = -this.absIfLeft(6);
                break;
            }
            // Resets the spin phases for updateVelocity, which lowers velY from this -3 in steps
            // of 3.
            case 21: {
                this.spinPending = true;
                this.spinDone = false;
                this.velX = -this.absIfLeft(5);
                this.velY = -3;
                break;
            }
            case 18: {
                this.velX = this.negateIfLeft(2);
                this.velY = 0;
                break;
            }
            default: {
                this.velY = 0;
                this.velX = 0;
            }
        }
        // The frame set comes from frameTable[layer][action], then GameLoader.frameSets[section].
        // The animation restarts at index 0, so calling setAction with the current action replays
        // it from the start.
        this.action = nextAction;
        byte frameSet = this.getFrame(this.layer, this.action);
        this.frames = GameLoader.frameSets[this.section][frameSet];
        this.frameIndex = 0;
        this.frame = this.frames[this.frameIndex];
    }

    byte getFrame(int layer, int action) {
        return this.frameTable[layer][action];
    }

    /**
     * Runs only in mode 5. updateVelocity changes the speed for the next tick, and in action 21 it
     * also overwrites the target. applyMove then resolves tiles against the target built by
     * updatePhysics before the position is committed.
     */
    void updateCamera() {
        if (GameCanvas.state.mode != 5) return;
        this.updateVelocity();
        this.applyMove();
        this.posX = this.targetX;
        this.posY = this.targetY;
    }

    /**
     * paint advances frameIndex. This method wraps it and, at the wrap, chooses the follow-up
     * action, so each non-looping action hands over here. Actions not listed simply loop.
     */
    void advanceFrame() {
        if (this.frameIndex >= this.frames.length) {
            this.frameIndex = 0;
            switch (this.action) {
                case 8: {
                    if (this.attackQueued) {
                        this.setAction(STATE_FALL);
                        this.attackQueued = false;
                    } else {
                        this.setAction(STATE_IDLE);
                    }
                    // collisionFlag is consumed here so it starts splitTimer only once per
                    // action-8 or action-9 ending.
                    if (GameCanvas.state.collisionFlag) {
                        this.splitTimer = 1;
                        GameCanvas.state.collisionFlag = false;
                    }
                    this.lastAnimId = 8;
                    break;
                }
                case 14: {
                    // die() has already taken the life and waits for tryRespawn, which ends this
                    // action.
                    if (this.respawnPending) break;
                    // Reached when consumeEnergy, not die, started action 14. The life is taken
                    // only once the animation has played through.
                    this.setAction(STATE_IDLE);
                    this.visible = false;
                    this.respawnPending = true;
                    this.lives = (byte)(this.lives - 1);
                    break;
                }
                case 9: {
                    this.setAction(STATE_IDLE);
                    if (GameCanvas.state.collisionFlag) {
                        this.splitTimer = 1;
                        GameCanvas.state.collisionFlag = false;
                    }
                    this.lastAnimId = 9;
                    break;
                }
                case 16: {
                    if (this.attackQueued) {
                        this.setAction(STATE_FALL);
                        this.attackQueued = false;
                    } else {
                        this.setAction(STATE_ATTACK);
                    }
                    this.lastAnimId = 16;
                    break;
                }
                case 11: {
                    this.setAction(STATE_IDLE);
                    this.canBoost = true;
                    break;
                }
                case 13: 
                case 10: {
                    this.setAction(STATE_IDLE);
                    break;
                }
                case 21: {
                    this.setAction(STATE_END);
                    break;
                }
                case 19: {
                    this.setAction(STATE_IDLE);
                    break;
                }
                // The alertTimer value set when the action began decides the landing: 5 leads to
                // action 3, any other value to action 15.
                case 20: 
                case 4: 
                case 5: {
                    if (this.alertTimer == 5) {
                        this.setAction(STATE_HIT);
                        break;
                    }
                    this.setAction(STATE_ITEM);
                }
            }
        }
        // Read after a possible wrap so that frameIndex is always in range when the frame is
        // taken.
        this.frame = this.frames[this.frameIndex];
        // Door, spawn and item hits only happen during actions 8, 16, 9 and 10, using the attack
        // box.
        if (this.action == STATE_JUMP || this.action == STATE_DOOR || this.action == STATE_FALL || this.action == STATE_LAND) {
            this.applyItems();
        } else if (this.action == STATE_IDLE) {
            if (this.splitTimer != 0) {
                this.splitTimer = this.splitTimer < this.splitDelay ? this.splitTimer + 1 : 0;
            }
            if (this.cooldown != 0) {
                this.cooldown = this.cooldown < this.cooldownMax ? this.cooldown + 1 : 0;
            }
        }
        // The projectile leaves on a fixed frame of the release animation, which differs per layer
        if (this.action == STATE_RELEASE) {
            if (this.layer == 0) {
                if (this.frame == 8 && this.frameIndex == 10) {
                    Bullet.create(0, this.absIfLeft(10), 5, this.posX + this.absIfLeft(40), this.posY - 13, 1, 0, GameCanvas.state.slots, this.team);
                }
            } else if (this.frame == 31 && this.frameIndex == 8) {
                Bullet.create(0, this.absIfLeft(10), 5, this.posX + this.absIfLeft(40), this.posY - 13, 1, 0, GameCanvas.state.slots, this.team);
            }
        }
        // Position updates stop during action 14 and while waiting to respawn, leaving the player
        // where it fell.
        if (this.action != STATE_CLIMB && !this.respawnPending) {
            this.updatePhysics();
        }
        if (this.action == STATE_CLIMB && this.frame == 23 && this.frameIndex == 11) {
            Effect.spawn(this.posX, this.posY + 55, 1, 12, 5);
        }
        this.updateCamera();
    }

    /**
     * True when the tile at region 6 passes Mover.isSolidBelow for the current velY. applyMove
     * uses this to choose the axis order for actions 4 and 20.
     */
    boolean canMove() {
        int[] region = this.getTileRegion(6);
        if (Mover.isSolidBelow(GameCanvas.state.tileAt(region[0], region[1]), this.velY)) {
            return true;
        }
        return false;
    }

    /**
     * Order decides which axis a corner collision resolves first. Falling, hit and death actions
     * move vertically first. Actions 4 and 20 do so only over solid ground. Everything else moves
     * horizontally first.
     */
    void applyMove() {
        switch (this.action) {
            case 3: 
            case 11: 
            case 2: 
            case 15: 
            case 5: 
            case 14: {
                this.applyVertical();
                this.applyHorizontal();
                break;
            }
            case 4: 
            case 20: {
                if (this.canMove()) {
                    this.applyVertical();
                    this.applyHorizontal();
                    break;
                }
                this.applyHorizontal();
                this.applyVertical();
                break;
            }
            default: {
                this.applyHorizontal();
                this.applyVertical();
            }
        }
    }

    /**
     * A blocked horizontal move ends runs (1 to 0, 7 to 2) or stops the action-18 push, then gets
     * an extra vertical pass. With no horizontal speed, checkCollision still pushes the target out
     * of walls.
     */
    void applyHorizontal() {
        boolean blocked = false;
        if (this.velX != 0) {
            blocked = this.tryMove(0);
            if (blocked) {
                switch (this.action) {
                    case 7: {
                        this.setAction(STATE_ATTACK);
                        break;
                    }
                    case 18: {
                        this.velX = 0;
                        break;
                    }
                    case 1: {
                        this.setAction(STATE_IDLE);
                    }
                }
            }
            if (blocked) {
                this.applyVertical();
            }
        } else {
            this.checkCollision(0);
        }
    }

    /**
     * Hitting a ceiling while rising in action 4, 5 or 20 sets velY to 1 so the fall begins at
     * once. Landing from actions 3, 15, 4, 5 or 20 spawns a dust effect and goes to action 19.
     */
    void applyVertical() {
        boolean blocked;
        if (this.velY < 0) {
            blocked = this.tryMove(1);
            if (blocked) {
                switch (this.action) {
                    case 4: 
                    case 5: 
                    case 20: {
                        this.velY = 1;
                    }
                }
            }
        } else if (this.velY > 0) {
            blocked = this.tryMove(1);
            if (blocked) {
                switch (this.action) {
                    case 3: 
                    case 15: 
                    case 4: 
                    case 5: 
                    case 20: {
                        Effect.spawn(this.posX, this.posY + 30, 1, 9, 2);
                        this.setAction(STATE_WIN);
                        break;
                    }
                    case 7: {
                        this.setAction(STATE_ATTACK);
                    }
                }
            }
        } else {
            this.checkCollision(1);
        }
    }

    void checkCollision(int axis) {
        int[] region;
        if (axis == 0) {
            int row;
            // Half-width for the current action, taken from the box tables at index action*2.
            // Example: a blocking tile in right column 10 with half-width 12 puts targetX at
            // 160-12 = 148, and one in left column 5 gives 96+12 = 108.
            int halfWidth = GameLoader.moverBoxOffsets[this.section][this.action << 1] + GameLoader.moverBoxSizes[this.section][this.action << 1];
            region = this.getTileRegion(2);
            int rightTop = region[1];
            int rightBottom = this.getTileRegion(3)[1];
            int rightColumn = this.getTileRegion(2)[0];
            for (row = rightTop; row <= rightBottom; row++) {
                if (!Mover.isBlocking(GameCanvas.state.tileAt(rightColumn, row))) continue;
                this.targetX = rightColumn * 16 - halfWidth;
            }
            int leftTop = this.getTileRegion(0)[1];
            int leftBottom = this.getTileRegion(1)[1];
            int leftColumn = this.getTileRegion(0)[0];
            for (row = leftTop; row <= leftBottom; row++) {
                if (!Mover.isBlocking(GameCanvas.state.tileAt(leftColumn, row))) continue;
                this.targetX = (leftColumn + 1) * 16 + halfWidth;
            }
        } else if (axis == 1) {
            int tile;
            switch (this.action) {
                case 0: 
                case 1: 
                case 2: 
                case 6: 
                case 7: 
                case 18: {
                    region = this.getTileRegion(5);
                    // A grounded action with nothing under it starts action 3, which computeJump
                    // then accelerates. Support can be a tile that blocks tryMove, a rope, a hook,
                    // a slope (actorFlag), a walker, a collider, a gate, or tile 5 or -5 at region
                    // 5.
                    if (this.tryMove(1) || this.hasRope() || this.hasHook() || GameCanvas.state.actorFlag || this.hasChainGate() || this.isAttached() || this.hasLock() || GameCanvas.state.tileAt(region[0], region[1]) == 5 || GameCanvas.state.tileAt(region[0], region[1]) == -5) break;
                    this.setAction(STATE_HIT);
                }
            }
            switch (this.action) {
                case 0: 
                case 2: {
                    region = this.getTileRegion(6);
                    tile = GameCanvas.state.tileAt(region[0], region[1]);
                    // Also drops actions 0 and 2 into action 3 when the tile at region 6 is solid
                    // while a rope or hook is present, unless that tile is 5 or -5.
                    if (tile == 5 || tile == -5 || !Mover.isSolidBelow(tile, this.velY) || !this.hasRope() && !this.hasHook()) break;
                    this.setAction(STATE_HIT);
                }
            }
        }
    }

    /**
     * Sets velY for action 3 and action 15. A solid tile one row below gives 6, a solid current
     * tile gives 4, otherwise it adds 4 until the value reaches 28. Example: 1, 5, 9, ..., 25, 29,
     * then 28, so a single tick can exceed 28 by up to 3.
     */
    void computeJump() {
        int[] region = this.getTileRegion(5);
        int belowRow = region[1] + 1;
        int secondRow = region[1] + 2;
        int tile = GameCanvas.state.tileAt(region[0], region[1]);
        int tileBelow = GameCanvas.state.tileAt(region[0], belowRow);
        GameCanvas.state.tileAt(region[0], secondRow);
        if (Mover.isSolidBelow(tileBelow, this.velY)) {
            this.velY = 6;
        } else if (Mover.isSolidBelow(tile, this.velY)) {
            this.velY = 4;
        } else {
            this.velY = this.velY >= 28 ? 28 : this.velY + 4;
        }
    }

    /**
     * Actions 4, 5 and 20 gain 1 per tick, so a -12 boost peaks after 12 ticks.
     */
    void updateVelocity() {
        switch (this.action) {
            case 4: {
                ++this.velY;
                break;
            }
            case 5: 
            case 20: {
                ++this.velY;
                break;
            }
            case 3: {
                this.computeJump();
                break;
            }
            case 15: {
                this.computeJump();
                break;
            }
            // Example: -12, -7, -2, 3, 8, 13, 18, 23, 18. A velY of exactly 0 stays 0, and past 18
            // the next tick snaps it back to 18.
            case 8: 
            case 9: 
            case 10: {
                if (this.velY < 0) {
                    this.velY = this.velY + 5;
                    break;
                }
                if (this.velY <= 0) break;
                this.velY = this.velY > 18 ? 18 : this.velY + 5;
                break;
            }
            case 21: {
                // velY goes -6, -9, -12 and then rises by 5 while it is at most 0: -7, -2, 3. It
                // then stays at 3. Position moves only while frame is at most 20.
                if (this.spinPending) {
                    this.velY -= 3;
                    if (this.velY <= -12) {
                        this.spinDone = true;
                        this.spinPending = false;
                    }
                }
                if (this.spinDone && this.velY <= 0) {
                    this.velY += 5;
                }
                // Only action 21 writes the target here, after updatePhysics has already built
                // one. Above frame 20 the target keeps the value updatePhysics gave it.
                if (this.frame <= 20) {
                    this.targetX = this.posX + this.velX;
                    this.targetY = this.posY + this.velY;
                    break;
                }
            }
        }
    }

    /**
     * Only records the requested level and resets startIndex. The change itself is left to the
     * code that reads nextLevel.
     */
    void setLevelState(int nextPhase) {
        GameCanvas.state.nextLevel = (byte) nextPhase;
        GameCanvas.state.startIndex = 0;
    }

    /**
     * Advances the running script by one step. scriptId holds the script and scriptIndex the step
     * within GameLoader.playerScripts[scriptId]. Past the last step, per-level follow-up events fire;
     * otherwise the step's opcode in currentCommand[0] is applied.
     */
    void onStep() {
        this.scriptIndex++;
        // moveDone becomes true only when the script runs out, which is how other code can tell a
        // script has finished.
        this.moveDone = false;
        if (this.scriptIndex >= GameLoader.playerScripts[this.scriptId].length) {
            this.moveDone = true;
            GameCanvas.resetCounter = 0;
            GameCanvas.state.drawCounter = 0;
            // On levels 7, 9, 11 and 16 and on unlisted levels, a script without its own case ends
            // with gamePhase 2. On levels 0, 2, 13, 17 and 18, unmatched scripts only set moveDone
            // and reset the counters, apart from level 17's fade.
            switch (GameCanvas.state.currentLevel) {
                case 0: {
                    switch (this.scriptId) {
                        case 9: {
                            GameCanvas.state.fading = true;
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (this.scriptId) {
                        case 0: {
                            GameCanvas.state.fading = true;
                        }
                    }
                    break;
                }
                case 7: {
                    switch (this.scriptId) {
                        case 2: {
                            GameCanvas.state.fading = true;
                            break;
                        }
                        case 3: {
                            GameCanvas.state.pendingEvent = 4;
                            break;
                        }
                        case 5: {
                            this.setLevelState(8);
                            GameCanvas.state.fading = false;
                            GameCanvas.state.resetTimer = 0;
                            GameCanvas.state.barriers[0].active = false;
                            break;
                        }
                        default: {
                            GameCanvas.state.inDialog = false;
                            GameCanvas.state.gamePhase = 2;
                        }
                    }
                    break;
                }
                case 9: {
                    switch (this.scriptId) {
                        case 1: {
                            GameCanvas.state.fading = true;
                            break;
                        }
                        case 8: {
                            this.setLevelState(10);
                            break;
                        }
                        default: {
                            GameCanvas.state.gamePhase = 2;
                        }
                    }
                    break;
                }
                case 11: {
                    switch (this.scriptId) {
                        case 7: {
                            this.setLevelState(12);
                            break;
                        }
                        default: {
                            GameCanvas.state.inDialog = false;
                            GameCanvas.state.gamePhase = 2;
                        }
                    }
                    break;
                }
                case 13: {
                    switch (this.scriptId) {
                        case 8: {
                            this.setLevelState(14);
                        }
                    }
                    break;
                }
                case 16: {
                    switch (this.scriptId) {
                        case 12: {
                            this.setLevelState(17);
                            break;
                        }
                        case 13: {
                            this.setLevelState(18);
                            break;
                        }
                        default: {
                            GameCanvas.state.gamePhase = 2;
                        }
                    }
                    break;
                }
                case 17: {
                    switch (this.scriptId) {
                        case 8: {
                            GameCanvas.state.setPhase((byte) 0);
                            break;
                        }
                        default: {
                            GameCanvas.state.fading = true;
                        }
                    }
                    break;
                }
                case 18: {
                    switch (this.scriptId) {
                        // Ending script 6 on level 18 requests level 0, sets health and energy
                        // caps to 10 and 100, refills both and deactivates every bullet.
                        case 6: {
                            this.setLevelState(0);
                            this.visible = true;
                            this.maxHealth = 10;
                            this.health = 10;
                            this.maxEnergy = 100;
                            this.energy = 100;
                            for (int i = 0; i < GameCanvas.state.bullets.length; ++i) {
                                GameCanvas.state.bullets[i].active = false;
                            }
                        }
                    }
                    break;
                }
                default: {
                    GameCanvas.state.gamePhase = 2;
                }
            }
        } else {
            this.currentCommand = GameLoader.playerScripts[this.scriptId][this.scriptIndex];
            switch (this.currentCommand[0]) {
                case 4: {
                    this.setAction((byte)this.currentCommand[0]);
                    // A second entry turns the step into a timed pause of currentCommand[1] ticks.
                    if (this.currentCommand.length <= 1) break;
                    this.pauseTimer = 1;
                    this.pauseLimit = this.currentCommand[1];
                    break;
                }
                // Opcode 13 starts the release animation, whose projectile advanceFrame fires on a
                // set frame.
                case 13: {
                    this.setAction((byte)this.currentCommand[0]);
                    break;
                }
                case OP_WAIT: 
                case OP_END: {
                    break;
                }
                // A pure pause: isTouching completes it once pauseTimer passes currentCommand[1].
                case 100: {
                    this.pauseTimer = 1;
                    this.pauseLimit = this.currentCommand[1];
                    break;
                }
                // Sets facing from the script: 1 for the flag-1 direction, 0 for the other.
                case 101: {
                    this.setFlagBitsQuiet((byte) 0, (byte)this.currentCommand[1]);
                    break;
                }
                default: {
                    if (this.currentCommand[0] >= 0) {
                        this.setAction((byte)this.currentCommand[0]);
                        break;
                    }
                    // Negative opcodes jump to another level
                    GameCanvas.state.pendingLevel = Math.abs(this.currentCommand[0]) - 1;
                    GameCanvas.state.setPhase((byte) 5);
                    GameCanvas.state.highlightColor = this.currentCommand[1];
                    GameCanvas.state.startMove(GameCanvas.state.pendingLevel);
                    break;
                }
            }
        }
    }

    /**
     * Creates one Actor per GameLoader.spawnData entry for the current level. Nothing happens when
     * spawnData is null.
     */
    void initFrames() {
        if (GameLoader.spawnData != null) {
            GameCanvas.state.barriers = new Actor[GameLoader.spawnData.length];
            for (int i = 0; i < GameCanvas.state.barriers.length; ++i) {
                GameCanvas.state.barriers[i] = new Actor(GameCanvas.state.currentLevel, i, 7);
            }
        }
    }

    /**
     * The attack box can trigger items, a door once per move (hitCount) and any untriggered spawn.
     */
    void applyItems() {
        int[] attackBox = this.getAttackBox();
        GameCanvas.state.checkItemHits(attackBox);
        if (GameCanvas.state.doors != null) {
            Actor p = (Actor) GameCanvas.state.findActive(attackBox, GameCanvas.state.doors);
            if (p != null && this.hitCount == 0) {
                p.applyLinkParams();
                p.activate();
                ++this.hitCount;
            }
        }
        if (GameCanvas.state.spawns != null) {
            Actor p = (Actor) GameCanvas.state.findActive(attackBox, GameCanvas.state.spawns);
            // An itemStates entry of -1 means not yet triggered. Writing 1 makes each spawn fire
            // once.
            if (p != null && GameLoader.itemStates[p.itemIndex] == -1) {
                p.activate();
                GameLoader.itemStates[p.itemIndex] = 1;
            }
        }
    }

    // Keeps the player on the sloped ground described by the node table
    void updateGuards() {
        if (GameLoader.nodeTable == null) {
            return;
        }
        int matched = -1;
        int groundY = 0;
        int node = 0;
        while (node < GameLoader.nodeTable.length) {
            int left = GameLoader.nodeTable[node][0];
            int top = GameLoader.nodeTable[node][1];
            int nodeWidth = GameLoader.nodeTable[node][2];
            int nodeHeight = GameLoader.nodeTable[node][3];
            int direction = GameLoader.nodeTable[node][4];
            // Outside the node's box only the remembered slope matters, and only when not rising
            // and actorFlag is set. The target is then pinned to the edge height on the side it
            // left, so walking off a slope end keeps the player at that end's height.
            if (this.targetX < left || this.targetX > left + nodeWidth || this.targetY < top || this.targetY > top + nodeHeight) {
                if (this.velY < 0 || !GameCanvas.state.actorFlag || node != this.slopeIndex) {
                    ++node;
                    continue;
                }
                if (this.targetX > left + nodeWidth) {
                    if (direction == 1) {
                        this.targetY = top + nodeHeight;
                    } else {
                        this.targetY = top;
                    }
                } else if (this.targetX < left) {
                    if (direction == 1) {
                        this.targetY = top;
                    } else {
                        this.targetY = top + nodeHeight;
                    }
                }
                ++node;
                continue;
            }
            int curve = GameLoader.nodeTable[node][5];
            // When width equals height the ground rises 1 pixel per pixel. Otherwise
            // curveTable[curve] gives the rise per column. Example: left 100, top 200, size 32,
            // targetX 110 gives rise 10, groundY 222 for direction 0 and 210 for direction 1.
            int rise = nodeWidth == nodeHeight ? this.targetX - left : GameLoader.curveTable[curve][this.targetX - left];
            groundY = direction == 0 ? top + nodeHeight - rise : top + rise;
            boolean onGround = false;
            // Because the thresholds nest, the effective snap distances are 9 pixels above ground
            // when falling, 14 when moving sideways and 5 when still.
            if (this.velY > 0) {
                if (this.targetY >= groundY - 5) {
                    onGround = true;
                }
                if (this.targetY >= groundY - 7) {
                    onGround = true;
                }
                if (this.targetY >= groundY - 9) {
                    onGround = true;
                }
            } else if (this.velX != 0) {
                if (this.targetY >= groundY - 13) {
                    onGround = true;
                }
                if (this.targetY >= groundY - 14) {
                    onGround = true;
                }
            } else if (this.targetY >= groundY - 5) {
                onGround = true;
            }
            if (onGround) {
                matched = node;
                this.slopeIndex = (byte)node;
                GameCanvas.state.actorFlag = true;
            }
            // The loop stops at the first node whose box contains the target, whether or not it
            // snapped, so overlapping nodes later in the table are never tested.
            break;
        }
        if (matched != -1) {
            // Landing on a slope ends the airborne actions. The snap is skipped for action 4 so a
            // fresh boost can leave the slope.
            if ((this.action == STATE_HIT || this.action == STATE_DEFEND || this.action == STATE_LOSE || this.action == STATE_ITEM || this.action == 5) && this.velY >= 0) {
                this.setAction(STATE_IDLE);
            }
            if (this.action != 4 && this.velY >= 0) {
                this.targetY = groundY;
            }
        } else {
            this.slopeIndex = -1;
            GameCanvas.state.actorFlag = false;
        }
    }

    /**
     * Each check below may rewrite targetX or targetY, so a later check overrides an earlier one.
     * The target is committed only afterwards in updateCamera.
     */
    void updatePhysics() {
        this.targetX = this.posX + this.velX;
        this.targetY = this.posY + this.velY;
        this.startX = this.posX;
        this.startY = this.posY;
        this.syncMoverState();
        this.updateBlocks();
        this.collectCoin();
        this.applySpring();
        this.tryGrab();
        this.tryRope();
        this.updateGuards();
        this.updateWalkers();
        this.updateAttachment();
        this.updateGates();
        this.checkTriggers();
        this.checkDoor();
        if(GameCanvas.state.isInArea(this.getPosition(true)))
            GameCanvas.state.redrawFlag = true;
        // pendingTrigger is one-shot: reaching the start area moves to phase 3 and clears it.
        if (this.pendingTrigger && Sprite.overlapsBoxes(this.getPosition(true), GameCanvas.state.findStart())) {
            GameCanvas.state.setPhase((byte)3);
            this.pendingTrigger = false;
        }
        if (GameCanvas.state.spawnPending) {
            GameCanvas.state.checkSpawnZone(this.getPosition(true));
        }
    }

    /**
     * Counts stateTimer while the player stays in the trap with both rescue flags set. The compare
     * happens before the increment, so from 0 the 14th tick requests the next level.
     */
    private void checkDoor() {
        if (GameCanvas.state.isInTrap(this.getPosition(true))) {
            this.doorOpen = true;
            if (this.rescueStage == 1 && this.rescuePending) {
                if (GameCanvas.state.stateTimer++ >= 13) {
                    this.setLevelState(GameCanvas.state.currentLevel + 1);
                    this.rescuePending = false;
                    this.rescueStage = 0;
                    GameCanvas.state.stateTimer = 0;
                }
            }
        }
    }

    /**
     * Only a long sprite not yet in MOVE_TRACK changes, so each one is switched once: actions 9
     * and 10 become 11, actions 12 and 13 become 14.
     */
    private void syncMoverState() {
        if (GameCanvas.state.longSprites != null) {
            Actor actor = (Actor) GameCanvas.state.findActive(this.getPosition(true), GameCanvas.state.longSprites);
            if (actor != null && actor.moveMode != actor.MOVE_TRACK) {
                if (actor.action == 9 || actor.action == 10) {
                    actor.moveMode = actor.MOVE_TRACK;
                    actor.action = 11;
                }
                if (actor.action == 12 || actor.action == 13) {
                    actor.moveMode = actor.MOVE_TRACK;
                    actor.action = 14;
                }
            }
        }
    }

    /**
     * The flashTimer test is made once on entry, so more than one source can deal damage in the
     * same call. The body box is checked for most sources; switches use the feet box from
     * getPosition(false).
     */
    private void checkTriggers() {
        if (this.flashTimer == 0 && this.action != STATE_CLIMB) {
            int[] bounds = this.getPosition(true);
            if (GameCanvas.state.findActive(bounds, GameCanvas.state.secondarySlots) != null && this.action != STATE_RELEASE) {
                this.onHit(1);
            }
            if (GameCanvas.state.switches != null) {
                int[] feet = this.getPosition(false);
                if (GameCanvas.state.findActive(feet, GameCanvas.state.switches) != null) {
                    this.onHit(2);
                }
            }
            if (GameCanvas.state.bounceTraps != null && GameCanvas.state.findActive(bounds, GameCanvas.state.bounceTraps) != null) {
                this.onHit(2);
            }
            if (GameCanvas.state.bullets != null) {
                Effect effect = (Effect) GameCanvas.state.findActive(bounds, GameCanvas.state.bullets);
                if (effect != null && effect.section == 9 && effect.action == 5) {
                    this.onHit(2);
                }
            }
        }
    }

    private void updateGates() {
        if (GameCanvas.state.gates != null) {
            for (int i = 0; i < GameCanvas.state.gates.length; i++) {
                // A landing counts only when falling, with the feet box clear of the gate, the
                // body box touching it and posY at or above its top. Example: gate posY 200 and
                // boxHeight 40 put targetY at 168.
                if (this.velY > 0 && !Sprite.overlapsBoxes(GameCanvas.state.gates[i].getBounds(), this.getPosition(false)) && Sprite.overlapsBoxes(GameCanvas.state.gates[i].getBounds(), this.getPosition(true))
                        && this.posY <= GameCanvas.state.gates[i].posY - GameCanvas.state.gates[i].boxHeight) {
                    this.setLock(GameCanvas.state.gates[i]);
                    this.setAction(STATE_IDLE);
                    this.targetY = GameCanvas.state.gates[i].posY - GameCanvas.state.gates[i].boxHeight + 8;
                    GameCanvas.state.gates[i].attachTo(this);
                }
            }
            if (this.lockedTarget != null && !Sprite.overlapsBoxes(this.getPosition(true), this.lockedTarget.getBounds())) {
                this.lockedTarget = null;
            }
            for (int i = 0; i < GameCanvas.state.gates.length; i++) {
                // Without a lock, touching a gate pushes the player to the side it came from, half
                // the gate's width plus 10 pixels from its centre.
                if (this.lockedTarget == null && Sprite.overlapsBoxes(GameCanvas.state.gates[i].getBounds(), this.getPosition(true)) && !GameCanvas.state.gates[i].equals(GameCanvas.state.gates)) {
                    if (this.posX < GameCanvas.state.gates[i].posX) {
                        this.targetX = GameCanvas.state.gates[i].posX - GameCanvas.state.gates[i].boxWidth / 2 - 10;
                    } else if (this.posX > GameCanvas.state.gates[i].posX) {
                        this.targetX = GameCanvas.state.gates[i].posX + GameCanvas.state.gates[i].boxWidth / 2 + 10;
                    }
                    if (this.action == 1) {
                        this.setAction(STATE_IDLE);
                    }
                }
            }
        }
    }

    /**
     * Attaches to the first collider the body touches while at or above the collider's posY,
     * ending airborne actions. Detaches once the feet box leaves it.
     */
    private void updateAttachment() {
        if (GameCanvas.state.colliders != null) {
            if (!this.isAttached()) {
                Mover2 item = (Mover2) GameCanvas.state.findActive(this.getPosition(true), GameCanvas.state.colliders);
                if (item != null && this.posY <= item.posY) {
                    this.attachTo(item);
                    if (this.action == 3 || this.action == 4 || this.action == 20 || this.action == 5 || this.action == 15) {
                        this.setAction(STATE_IDLE);
                    }
                }
            } else if (!Sprite.overlapsBoxes(this.getPosition(false), this.attachedItem.getBounds())) {
                this.detachItem();
            }
        }
    }

    boolean isTouchingGuard() {
        if (GameCanvas.state.walkers != null) {
            for (int i = 0; i < GameCanvas.state.walkers.length; i++) {
                if (GameCanvas.state.walkers[i] != null && GameCanvas.state.walkers[i].isHittingPlayer(this.getPosition(true))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private void updateWalkers() {
        if (GameCanvas.state.walkers != null) {
            Walker[] walkers = GameCanvas.state.walkers;
            Walker landed = null;
            int count = 0;
            // Landing on top of a walker from above
            for (int i = 0; i < walkers.length; i++) {
                if (walkers[i].active && this.velY > 0 && !Sprite.overlapsBoxes(walkers[i].getBounds(), this.getPosition(false)) && Sprite.overlapsBoxes(walkers[i].getBounds(), this.getPosition(true))
                        && this.posY <= walkers[i].posY - walkers[i].boxHeight && walkers[i].action != 1) {
                    landed = walkers[i];
                    count++;
                }
            }
            if (count != 0) {
                this.setAction(STATE_IDLE);
                this.chainGate = landed;
                // The player is placed 1 pixel into the walker's top, and the next loop's exact
                // posY test depends on that offset.
                this.targetY = landed.posY - landed.boxHeight + 1;
                this.velX = 0;
                count = 0;
            }
            if (this.chainGate != null && !Sprite.overlapsBoxes(this.getPosition(true), this.chainGate.getBounds())) {
                this.chainGate = null;
            }
            // Staying on top of a walker while moving
            for (int i = 0; i < walkers.length; i++) {
                if (walkers[i].active && Sprite.overlapsBoxes(walkers[i].getBounds(), this.getPosition(true)) && this.posY == walkers[i].posY - walkers[i].boxHeight + 1
                        && (this.action == 7 || this.action == 1 || this.action == 6)) {
                    landed = walkers[i];
                    count++;
                }
            }
            if (count != 0) {
                this.chainGate = landed;
                this.targetY = landed.posY - landed.boxHeight + 1;
            }
            // Walkers hitting the player are moved by the player's velX during action 18 when
            // facing them. Action 17 records the walker and steps back 15 pixels past its
            // half-width.
            for (int i = 0; i < walkers.length; i++) {
                if (walkers[i].isHittingPlayer(this.getPosition(true))) {
                    if (this.action == 18) {
                        if (this.posX < walkers[i].posX && this.getFlag((byte) 0) == 1 || this.posX > walkers[i].posX && this.getFlag((byte) 0) == 0) {
                            walkers[i].tryStep(this.velX);
                        }
                    } else if (this.action == 17) {
                        this.guardIndex = (byte) i;
                        if (this.getFlag((byte) 0) == 1 && this.posX < walkers[i].posX) {
                            this.targetX = walkers[i].posX - walkers[i].boxWidth / 2 - 15;
                        } else if (this.getFlag((byte) 0) == 0 && this.posX > walkers[i].posX) {
                            this.targetX = walkers[i].posX + walkers[i].boxWidth / 2 + 15;
                        }
                    }
                }
            }
            for (int i = 0; i < walkers.length; i++) {
                // During action 18 any other overlapping walker stops the push and ends the
                // method, so the later generic push does not run that tick.
                if (this.action == 18 && !walkers[i].equals(walkers[this.guardIndex]) && Sprite.overlapsBoxes(walkers[i].getBounds(), this.getPosition(true))) {
                    if (this.posX < walkers[i].posX) {
                        this.targetX = walkers[i].posX - walkers[i].boxWidth / 2 - 10;
                    } else if (this.posX > walkers[i].posX) {
                        this.targetX = walkers[i].posX + walkers[i].boxWidth / 2 + 10;
                    }
                    this.velX = 0;
                    return;
                }
            }
            for (int i = 0; i < walkers.length; i++) {
                if (Sprite.overlapsBoxes(walkers[i].getBounds(), this.getPosition(true)) && !walkers[i].equals(this.chainGate)) {
                    // Other actions are pushed 10 pixels clear. A run that meets a walker's feet
                    // stops, in action 6 when inputFlags bit 4 is set and in idle otherwise.
                    if (this.action != 6 && this.action != 18 && this.action != 17) {
                        if (this.posX < walkers[i].posX) {
                            this.targetX = walkers[i].posX - walkers[i].boxWidth / 2 - 10;
                        } else if (this.posX > walkers[i].posX) {
                            this.targetX = walkers[i].posX + walkers[i].boxWidth / 2 + 10;
                        }
                        if (this.action == 1 && walkers[i].hitsFeet(this.getPosition(true))) {
                            if ((inputFlags & 4) != 0) {
                                this.setAction(STATE_STUN);
                            } else {
                                this.setAction(STATE_IDLE);
                            }
                        }
                    } else if (this.action == 6 && walkers[i].hitsFeet(this.getPosition(true))) {
                        if (this.getFlag((byte) 0) == 1 && this.posX < walkers[i].posX) {
                            this.targetX = walkers[i].posX - walkers[i].boxWidth / 2 - (GameLoader.moverBoxOffsets[this.section][this.action * 2] + GameLoader.moverBoxSizes[this.section][this.action * 2]) + 3;
                        } else if (this.getFlag((byte) 0) == 0 && this.posX > walkers[i].posX) {
                            this.targetX = walkers[i].posX + walkers[i].boxWidth / 2 + (GameLoader.moverBoxOffsets[this.section][this.action * 2] + GameLoader.moverBoxSizes[this.section][this.action * 2]) - 3;
                        }
                        if (this.posX < walkers[i].posX && this.getFlag((byte) 0) == 1 || this.posX > walkers[i].posX && this.getFlag((byte) 0) == 0) {
                            walkers[i].tryWalk(this.velX);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops horizontal movement at the edge of an overlapped hook. Example: hook posX 200 with
     * offset plus size 12 and positive velX gives targetX 188. Runs end in idle and the action-7
     * move in action 2.
     */
    private void applySpring() {
        if (GameCanvas.state.hooks != null) {
            Hook block = (Hook) GameCanvas.state.findActive(this.getPosition(true), GameCanvas.state.hooks);
            if (block != null) {
                if (this.velX > 0) {
                    this.targetX = block.posX - (GameLoader.moverBoxOffsets[this.section][this.action * 2] + GameLoader.moverBoxSizes[this.section][this.action * 2]);
                } else if (this.velX < 0) {
                    this.targetX = block.posX + block.boxWidth + (GameLoader.moverBoxOffsets[this.section][this.action * 2] + GameLoader.moverBoxSizes[this.section][this.action * 2]);
                }
                if (this.action == 1) {
                    this.setAction(STATE_IDLE);
                }
                if (this.action == 7) {
                    this.setAction(STATE_ATTACK);
                }
            }
        }
    }

    private void collectCoin() {
        if (GameCanvas.state.items != null) {
            Projectile item = (Projectile) GameCanvas.state.findActive(this.getPosition(false), GameCanvas.state.items);
            if (item != null) {
                if (item.action == 3) {
                    // Healing adds 2 and clamps to maxHealth. A player already at full health gets
                    // nothing, but the else branch still resets the item.
                    if (this.health != this.maxHealth) {
                        this.health += 2;
                        GameCanvas.refreshHud();
                        if (this.health >= this.maxHealth) {
                            this.health = this.maxHealth;
                        }
                    }
                } else if (item.action == 2 && this.energy != this.maxEnergy) {
                    this.energy += 30;
                    GameCanvas.refreshHud();
                    if (this.energy >= this.maxEnergy) {
                        this.energy = this.maxEnergy;
                    }
                }
                if (item.action == 1) {
                    // This item is consumed only once: phase 3 blocks repeats. Every trap with
                    // phase 1 gets target action/2+4, so action 6 gives 7. The early return
                    // leaves the item in place.
                    if (item.state == item.STATE_IDLE && item.phase != 3 && item.phase != 2) {
                        this.rescueStage = 1;
                        for (int i = 0; i < GameCanvas.state.traps.length; i++) {
                            if (GameCanvas.state.traps[i] != null && GameCanvas.state.traps[i].phase == 1) {
                                GameCanvas.state.traps[i].setAction(GameCanvas.state.traps[i].action / 2 + 4);
                            }
                        }
                        item.phase = 3;
                        Effect.spawn(item.posX, item.posY + 12 + item.boxHeight, 1, 9, 1);
                        return;
                    }
                } else {
                    // Taking an action-7 item sets flipRequested, which is what lets key 13 swap
                    // layers.
                    if (item.action == 7) {
                        GameCanvas.state.setPhase((byte) 13);
                        GameCanvas.state.flipRequested = true;
                    } else if (item.action == 2) {
                        Effect.spawn(this.posX, this.posY, 1, 15, 0);
                    } else {
                        Effect.spawn(this.posX, this.posY, 1, 9, 0);
                    }
                    item.reset();
                }
            }
        }
    }

    /**
     * Only pickups not yet in PHASE_ACTIVE are handled, and marking them active stops a second
     * collection.
     */
    private void updateBlocks() {
        if (GameCanvas.state.pickups != null) {
            Actor p = (Actor) GameCanvas.state.findActive(this.getPosition(true), GameCanvas.state.pickups);
            if (p != null && p.phase != p.PHASE_ACTIVE) {
                switch (p.action) {
                    case 0: {
                        // Every 30th coin grants an extra life
                        if (this.coinCount >= 29) {
                            this.lives++;
                            this.idleTicks = 0;
                            this.coinCount = 0;
                        } else {
                            ++this.coinCount;
                        }
                        p.phase = p.PHASE_ACTIVE;
                        Effect.spawn(p.posX + p.boxWidth / 2 + 1, p.posY + 35 + p.boxHeight, 1, 9, 1);
                        break;
                    }
                    case 1: {
                        if (p.phase != p.PHASE_DONE) {
                            this.rescueStage = 1;
                            for (int i = 0; i < GameCanvas.state.traps.length; ++i) {
                                if (GameCanvas.state.traps[i] == null || GameCanvas.state.traps[i].phase != 1) continue;
                                GameCanvas.state.traps[i].setAction(GameCanvas.state.traps[i].action / 2 + 4);
                            }
                            p.phase = p.PHASE_ACTIVE;
                            Effect.spawn(p.posX, p.posY + 12 + p.boxHeight, 1, 9, 1);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds 4 energy every 21 ticks. The cap applies only once energy already reaches maxEnergy, so
     * 98 can become 102 before the next step clamps it to 100.
     */
    void regenEnergy() {
        if (this.energyTicks++ >= 20) {
            this.energy = this.energy >= this.maxEnergy ? this.maxEnergy : (short)(this.energy + 4);
            this.energyTicks = 0;
        }
    }

    /**
     * Key code 0 never counts as held.
     */
    boolean isKeyHeld(int keyCode) {
        return this.lastKey == keyCode && keyCode != 0;
    }

    int getMaxJump() {
        return this.prevX + this.prevX;
    }

    int getBaseJump() {
        return 0;
    }

    /**
     * True when the tile at region 4 does not pass Mover.isSolidBelow.
     */
    boolean isBlocked() {
        int[] region = this.getTileRegion(4);
        if (Mover.isSolidBelow(GameCanvas.state.tileAt(region[0], region[1]), this.velY)) {
            return false;
        }
        return true;
    }

    /**
     * Reports whether the current script step is complete. Opcode 1 walks to x = currentCommand[1]
     * and snaps there once the sign of (startX - target)*(posX - target) turns negative. Example:
     * startX 50, target 80, posX 84 gives -120, so posX becomes 80.
     */
    boolean isTouching() {
        switch (this.currentCommand[0]) {
            case OP_WAIT:
            case OP_END: {
                return false;
            }
            case 1: {
                short target = this.currentCommand[1];
                if (this.posX == target) {
                    this.setAction((byte) 0);
                    return true;
                }
                // Moving toward a larger x sets flag 0 to 1 and toward a smaller x clears it,
                // matching how the keys flip facing.
                if (this.startX < target && this.getFlag((byte) 0) != 1) {
                    this.setFlagBitsQuiet((byte) 0, (byte) 1);
                } else if (this.startX > target && this.getFlag((byte) 0) != 0) {
                    this.setFlagBitsQuiet((byte) 0, (byte) 0);
                }
                this.velX = this.absIfLeft(this.velX);
                if (this.action == STATE_IDLE) {
                    this.setAction(STATE_PREPARE);
                }
                if ((this.startX - target) * (this.posX - target) >= 0) break;
                this.posX = this.currentCommand[1];
                this.setAction((byte) 0);
                return true;
            }
            case 100: {
                if (this.pauseTimer <= this.pauseLimit) break;
                return true;
            }
            // Boost and fall steps finish on idle, or when the step has a pause entry and
            // pauseTimer has passed it.
            case 3:
            case 4:
            case 5:
            case 20: {
                if (this.action == STATE_IDLE) {
                    return true;
                }
                if (this.currentCommand.length <= 1 || this.pauseTimer <= this.pauseLimit) break;
                return true;
            }
            default: {
                if (this.currentCommand[0] < 0) {
                    return true;
                }
                // Other action steps finish on the last frame of their animation. Negative
                // (level-jump) steps finish at once.
                if (this.frameIndex >= this.frames.length - 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * attachedItem must be non-null. The item's target is cleared before the reference is dropped.
     */
    void detachItem() {
        this.attachedItem.setTarget(null);
        this.attachedItem = null;
    }

    boolean isAttached() {
        return this.attachedItem != null;
    }

    void attachTo(Mover2 item) {
        this.attachedItem = item;
        item.setTarget(this);
    }

    void setLock(Actor p) {
        this.lockedTarget = p;
    }

    /**
     * Reduces health, not energy. Defense comes from getBaseJump (0), so a damage of 2 removes 2.
     * Damage below the defense would still remove 1. At 0 health, level 18 script 6 plays action
     * 21 and everything else plays action 14, which takes the life when it ends.
     */
    void consumeEnergy(int damage) {
        int defense = this.getBaseJump();
        if (damage - defense >= 0) {
            this.health -= damage - defense;
        } else {
            this.health--;
        }
        GameCanvas.refreshHud();
        if (this.health <= 0) {
            if (this.scriptId == 6 && GameCanvas.state.currentLevel == 18) {
                this.setAction((byte) 21);
            }else {
                this.setAction((byte) 14);
            }

            // Stops any blink so the death animation is not flickered or left hidden.
            this.flashTimer = 0;
            GameCanvas.deathStage = 0;
            GameCanvas.deathTimer = 0;
        }
    }

    boolean hasChainGate() {
        return this.chainGate != null;
    }

    boolean hasLock() {
        return this.lockedTarget != null;
    }

    /**
     * setAction(11) starts the blink and knock-back before damage is applied, so a fatal hit
     * replaces them with the death action and clears flashTimer.
     */
    void onHit(int damage) {
        this.setAction(STATE_GUARD);
        this.consumeEnergy(damage);
    }

    void paint(Graphics graphics) {
        // Slows down the last frames of the revive animation on level 18
        if (GameCanvas.state.currentLevel == 18 && this.action == 21 && this.frame == 19) {
            try {
                // Sleeping here blocks whatever thread calls paint for 50 ms on each draw of that
                // frame.
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                System.out.println(new StringBuffer().append("paint error demo 18 ex = ").append(e).toString());
            }
        }
        if (this.drawEnabled && this.visible) {
            this.drawParts(graphics);
        }
        // The animation clock advances per paint in phases 2 and 4, so animation speed follows the
        // repaint rate.
        if (GameCanvas.state.gamePhase == 2 || GameCanvas.state.gamePhase == 4) {
            this.frameIndex++;
        }
    }

    /**
     * Instant death that skips the animation-end path: the life is taken at once, and with no
     * lives left the game-over phase starts immediately rather than after updateSelf's 40-tick
     * wait.
     */
    public void die() {
        if (this.action != STATE_CLIMB) {
            this.health = 0;
            this.energy = 0;
            this.setAction(STATE_CLIMB);
            this.visible = false;
            this.respawnPending = true;
            this.lives--;
            if (this.lives <= 0) {
                GameCanvas.state.flagA = true;
                GameCanvas.state.setPhase((byte) 1);
                GameCanvas.state.flickerTimer = 75;
            }
        }
    }

    /**
     * Fires script-specific effects. scriptId selects the script, timer selects the event and
     * pauseTimer selects the moment within the pause.
     */
    void tick(int timer) {
        switch (this.scriptId) {
            case 2: {
                if (timer != 5) break;
                GameCanvas.resetCounter = 0;
                GameCanvas.state.drawCounter = 0;
                break;
            }
            case 3: {
                if (timer != 3 || this.pauseTimer != 10) break;
                Effect.spawn(160, 256, 1, 15, 1);
                break;
            }
            case 5: {
                if (timer != 2 || this.pauseTimer != 10) break;
                this.visible = false;
                break;
            }
            case 6: {
                if (timer == 7) {
                    GameCanvas.resetCounter = 0;
                    GameCanvas.state.drawCounter = 0;
                    break;
                }
                if (timer == 12) {
                    if (this.pauseTimer == 15) {
                        Effect.spawn(this.posX, this.posY + 5, 3, 13, 9);
                    }
                    GameCanvas.resetCounter = 0;
                    GameCanvas.state.drawCounter = 0;
                    break;
                }
                if (timer == 2) {
                    switch (this.pauseTimer) {
                        case 20: {
                            Effect.spawn(65, 272, 1, 16, 0);
                            break;
                        }
                    }
                    break;
                }
                if (timer == 22) {
                    if (this.pauseTimer != 30) break;
                    Effect.spawn(this.posX, this.posY, 1, 13, 5);
                    break;
                }
                if (timer != 9) break;
                // For script 6, event 9 fires three separate effects at pauseTimer 102, 132 and
                // 182 of the same pause.
                switch (this.pauseTimer) {
                    case 102: {
                        GameCanvas.state.sendEvent(5, 0, 4, 0);
                        break;
                    }
                    case 132: {
                        GameCanvas.state.flagB = true;
                        break;
                    }
                    case 182: {
                        Effect.spawn(this.posX - 40, this.posY - 40, 1, 13, 6);
                    }
                }
                break;
            }
            case 9: {
                switch (timer) {
                    case 1: {
                        // At pauseTimer 18 an effect spawns. At 27 drawing is enabled, which paint
                        // needs before it shows the sprite.
                        if (this.pauseTimer == 18) {
                            Effect.spawn(this.posX, this.posY, 1, 13, 10);
                        }
                        if (this.pauseTimer != 27) break;
                        this.drawEnabled = true;
                    }
                }
                break;
            }
        }
    }
}
