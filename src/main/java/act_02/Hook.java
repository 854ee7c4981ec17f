/*
 * Drives several kinds of level objects, chosen by the kind passed to the constructor. Kind 0
 * loads from triggerData, kind 2 from spawnData and switches every hook in canvas.hooks on or off,
 * and kind 3 loads from gateData and branches again on subtype. Subtype 3 variants include a
 * patroller and a lifter of a bounce trap, a blink-then-fall object that stops on a walkable tile,
 * an aiming shooter that fires Bullets, and a rising and falling platform that shifts a linked
 * Mover. Each tick updateSelf dispatches on kind and subtype; getBounds supplies hit boxes and can
 * wrap frame. paint draws the frame parts and advances frameIndex only in game phase 2.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hook extends Sprite
{
    /**
     * Stores dataIndex; kind 0 uses it to index canvas.traps.
     */
    short index;
    short kind;
    /**
     * Kind 2: height of its box. Subtype 10: vertical shift of the moving part, 0 at rest and
     * negative while raised.
     */
    int offsetY;
    /**
     * Kind 2 sets this to boxWidth + 20, making getHitBox 10 px wider on each side.
     */
    short boundsW;
    short boundsH;
    short timer;
    short[] frames;
    boolean toggled;
    Mover collision;
    /**
     * Kind 0 reacts in updateSelf only when this is 1.
     */
    int phase;

    final byte initialMode;

    final byte initialPhase;

    static final byte STATE_SHOOT = 0;
    static final byte STATE_RETRACT = 1;
    static final byte STATE_HOLD = 2;
    static final byte STATE_DONE = 3;
    static final byte ACTION_DROP = 0;
    static final byte ACTION_PUSH = 1;
    static final byte ACTION_ROTATE = 2;
    static final byte ACTION_REMOVE = 3;
    byte mode;
    /**
     * The action read at load, later passed to the matching trap's setAction.
     */
    byte stateByte;

    /**
     * Sized from canvas.unusedByte when loaded from spawnData.
     */
    byte[] flags;
    byte subtype;

    /**
     * Subtype 4 patrol limits, in pixels, applied to the bounce trap's posX.
     */
    short maxX;
    short minX;
    byte dir;
    /**
     * Index into canvas.bounceTraps, taken from the gate data index.
     */
    byte target;
    /**
     * Pixels moved per tick by patrol or by pushTarget.
     */
    byte step;
    /**
     * Subtype 5: pixels fallen per tick once reached is set; zeroed on landing.
     */
    byte shake;
    byte cooldown;
    /**
     * Subtype 9: ticks since the last shot.
     */
    byte shotTimer;
    /**
     * Rows of x,y offset pairs indexed by frame * 2. Row 0 holds 5 pairs, row 1 holds 3.
     */
    static final byte[][] OFFSETS_A =
    {
        {49, -38, 22, -25, -11, -12, -44, -25, -70, -38},
        {-5, -32, -5, -48, -5, -64}
    };
    /**
     * Used by subtype 3 through action % 10, so actions 10, 11 and 12 select rows 0, 1 and 2; each
     * row holds three x,y pairs.
     */
    static final byte[][] OFFSETS_B =
    {
        {-14, 32, -14, 48, -14, 64},
        {-14, 32, -14, 48, -14, 64},
        {-14, 32, -14, 48, -14, 64}
    };
    /**
     * Subtype 7 flags, indexed by target % 5.
     */
    boolean[] triggered;

    /**
     * Subtype 10: true while offsetY is decreasing (the part rises).
     */
    boolean jumping;

    /**
     * Indexed by action / 3; the entry is how much of boxHeight remains when the rise stops.
     */
    byte[] jumpTable;
    /**
     * Subtype 5: set when blinking ends; gates falling and the landing check.
     */
    boolean reached;
    /**
     * 0 when idle; otherwise counts blink ticks up to 6.
     */
    int blinkCount;

    Image image;
    int[] scratch;

    /**
     * Kind 2 sets active inside loadFromAsset. Kinds 0 and 3 set it here. Other kinds keep the
     * Sprite default.
     */
    Hook(int spawnIndex, int dataIndex, int kind)
    {

        image = null;
        scratch = new int[4];

        initialMode = 1;
        initialPhase = 0;
        jumping = false;

        jumpTable = new byte[]
        {
            68, 35
        };

        blinkCount = 0;
        this.kind = (short) kind;

        // Kind 1 and unknown kinds load nothing here, so position and box stay at their defaults.
        switch (kind)
        {
            case 0:
                this.loadType0(spawnIndex, dataIndex);

                super.active = true;

                break;
            case 2:
                this.loadFromAsset(dataIndex);
                break;
            case 3:
                this.loadSubtype(spawnIndex, dataIndex);
                super.active = true;
                break;
            default:
                break;
        }

    }

    void loadType0(int spawnIndex, int dataIndex)
    {
        // Row layout: x, y, width, height, phase, action.
        short[] data = GameLoader.triggerData[dataIndex];
        super.posX = data[0];
        super.posY = data[1];
        super.boxWidth = data[2];
        super.boxHeight = data[3];

        this.phase = data[4];
        // The byte cast keeps dataIndex usable only within 0..127.
        this.index = (byte) dataIndex;


        super.action = (byte) data[5];

        // Keeps the spawn action so it can be reapplied to the trap later.
        this.stateByte = super.action;
        super.section = 5;
    }

    void loadFromAsset(int dataIndex)
    {
        // Row layout: x, y, width, height, mode; mode 0 gives action 0, any other value action 1.
        short[] data = GameLoader.spawnData[dataIndex];

        super.posX = data[0];
        super.posY = data[1];
        super.boxWidth = data[2];

        super.boxHeight = data[3];
        this.mode = (byte) data[4];

        if (this.mode == 0)
        {
            super.action = 0;
        } else
        {
            super.action = 1;
        }

        this.index = (byte) dataIndex;

        this.flags = new byte[super.canvas.unusedByte];
        super.section = 7;
        // offsetY doubles as the kind 2 box height in getBounds.
        this.offsetY = super.boxHeight;
        this.boundsW = (short) (super.boxWidth + 20);
        this.boundsH = super.boxHeight;
        super.active = true;
        for (int i = 0; i < this.flags.length; ++i)
        {
            this.flags[i] = 0;
        }

    }

    void loadSubtype(int spawnIndex, int dataIndex)
    {

        // Columns 0..5 are x, y, action, subtype, width, height; later columns depend on the
        // subtype.
        short[] gateData = GameLoader.gateData[dataIndex];
        super.posX = gateData[0];
        super.posY = gateData[1];
        super.action = (byte) gateData[2];
        this.subtype = (byte) gateData[3];
        super.boxWidth = gateData[4];
        super.boxHeight = gateData[5];
        switch (gateData[3])
        {
            case 4:
                this.dir = (byte) gateData[6];
                this.step = (byte) gateData[7];
                // Right limit comes from column 8 and left limit from column 9.
                this.maxX = gateData[8];
                this.minX = gateData[9];
                this.target = (byte) dataIndex;
                break;
            case 5:
                this.target = (byte) dataIndex;
                this.reached = false;
                // Column 6 is the per-tick fall distance used after blinking.
                this.shake = (byte) gateData[6];
                this.cooldown = 0;
                break;
            case 7:
                this.triggered = new boolean[8];
                // Column 6 is the lift per tick used by pushTarget.
                this.step = (byte) gateData[6];
                this.target = (byte) dataIndex;
                break;
            case 9:

                this.shotTimer = 0;
                break;
            case 10:
                // The platform starts rising from offsetY 0.
                this.jumping = true;
                this.offsetY = 0;
                break;
        }
        // Every gate gets timer 10 and animation section 14.
        this.timer = 10;
        super.section = 14;
    }

    /**
     * Returns Sprite's box, bypassing this class's per-kind override.
     */
    int[] getBoundsSuper()
    {
        return super.getBounds();
    }

    /**
     * Returns {x, y, w, h}, or null when there is no hit box. Subtypes 1, 2 and 3 reduce frame
     * modulo their animation length here, so this call changes frame.
     */
    int[] getBounds()
    {
        switch (kind)
        {
            // Centered on posX with its bottom at posY: posX 100, width 20, posY 200, height 30
            // gives {90, 170, 20, 30}.
            case 0:
                return new int[]
                {
                    super.posX - (super.boxWidth / 2), super.posY - super.boxHeight, super.boxWidth, super.boxHeight
                };
            // A 21 px strip whose bottom sits at posY + offsetY.
            case 1:
                return new int[]
                {
                    super.posX, super.posY + this.offsetY - 21, super.boxWidth, 21
                };
            // Top-left at the position, with offsetY as height.
            case 2:

                return new int[]
                {
                    super.posX, super.posY, super.boxWidth, this.offsetY
                };
            case 3:

                switch (subtype)
                {
                    // Subtype 0 only has a box on frame 5, raised 40 px.
                    case 0:
                        switch (super.frame)
                        {
                            case 5:
                                return new int[]
                                {
                                    super.posX - (super.boxWidth / 2), super.posY - 40, super.boxWidth, super.boxHeight
                                };
                            default:
                                return null;
                        }
                    // action % 4 selects the offset row; row 0 has 5 frames, row 1 has 3.
                    case 1:
                        // The frame index is wrapped to the animation length of each type
                        switch (super.action)
                        {
                            case 0:
                                break;
                            case 2:
                                super.frame %= 10;
                                break;
                            case 4:
                                super.frame %= 7;
                                break;
                        }
                        // Offsets are read as pairs: frame 1 in row 0 gives x +22, y -25, plus
                        // the fixed 8 and 4.
                        return new int[]
                        {
                            (super.posX + OFFSETS_A[super.action % 4][super.frame * 2]) + 8,
                            (super.posY + OFFSETS_A[super.action % 4][(super.frame * 2) + 1]) + 4, super.boxWidth,
                            super.boxHeight
                        };

                    // action / 5 selects the row, so actions 0..4 use row 0 and action 5 uses row
                    // 1; y gets an extra 10.
                    case 2:
                        switch (super.action)
                        {
                            case 5:
                                super.frame %= 12;
                                break;
                        }
                        return new int[]
                        {
                            super.posX + OFFSETS_A[super.action / 5][super.frame * 2],
                            (super.posY + OFFSETS_A[super.action / 5][(super.frame * 2) + 1]) + 10, super.boxWidth,
                            super.boxHeight
                        };

                    case 3:

                        switch (super.action)
                        {
                            case 10:
                                super.frame %= 21;
                                break;
                            case 11:
                                super.frame %= 25;
                                break;
                            case 12:
                                super.frame %= 29;
                                break;
                        }
                        // Frame 3 has no hit box.
                        if (super.frame == 3)
                        {
                            return null;
                        }
                        // The box is lowered by half its height past the table offset.
                        return new int[]
                        {
                            super.posX + OFFSETS_B[super.action % 10][super.frame * 2],
                            (super.posY + OFFSETS_B[super.action % 10][(super.frame * 2) + 1]) + (super.boxHeight / 2),
                            super.boxWidth,
                            super.boxHeight
                        };

                    // Subtypes 4 and 5 use the same box as kind 0.
                    case 4:
                        return new int[]
                        {
                            super.posX - (super.boxWidth / 2), super.posY - super.boxHeight, super.boxWidth, super.boxHeight
                        };
                    case 5:

                        return new int[]
                        {
                            super.posX - (super.boxWidth / 2), super.posY - super.boxHeight, super.boxWidth, super.boxHeight
                        };
                    case 6:

                        // Frame -1 means nothing is drawn, so there is no box either.
                        if (super.frame == -1)
                        {
                            return null;
                        }
                        return new int[]
                        {
                            super.posX - (super.boxWidth / 2), super.posY - super.boxHeight, super.boxWidth, super.boxHeight
                        };
                    case 7:

                        // The box is lifted half its height further: height 20 puts its top at
                        // posY - 30.
                        return new int[]
                        {
                            super.posX - (super.boxWidth / 2), super.posY - (super.boxHeight + (super.boxHeight / 2)), super.boxWidth,
                            super.boxHeight
                        };
                    case 10:
                        // The top sixth of the box, moved with offsetY and inset 4 px per side:
                        // width 48, height 96 gives width 40, height 14 and top posY - 16 +
                        // offsetY.
                        return new int[]
                        {
                            super.posX - (super.boxWidth / 2) + 4, super.posY - (super.boxHeight / 6) + this.offsetY, super.boxWidth - 8,
                            (super.boxHeight / 6) - 2
                        };
                }
                // Subtypes without a case, such as 9, have no hit box.
                return null;

        }
        return null;
    }

    int[] getTriggerBounds()
    {

        // A strip 17 px above the subtype 10 top-sixth box, 10 px shorter than that sixth and not
        // inset.
        return new int[]
        {
            super.posX - (super.boxWidth / 2), super.posY - (super.boxHeight / 6) + this.offsetY - 17, super.boxWidth,
            (super.boxHeight / 6) - 10
        };
    }

    void updateSelf()
    {

        switch (kind)
        {

            case 0:
                // Kind 0 acts only when phase is 1 and player.alpha is 1.
                if (this.phase == 1 && super.canvas.player.alpha == 1)
                {

                    if (super.canvas.player.shaking)
                    {
                        if (super.canvas.traps != null && Sprite.overlapsBoxes(super.canvas.player.getPosition(true), this.getBounds()))
                        {

                        }

                    } else if (super.canvas.player.alpha != 1)
                    {
                        super.canvas.traps[this.index].setAction(this.stateByte);
                    }
                }

                break;
            case 2:
                // In game phase 9, every tick applies toggled to all of canvas.hooks, including
                // this one.
                if (super.canvas.gamePhase == 9)
                {
                    System.out.println("switchState = " + toggled);
                    if (toggled)
                    {
                        for (int i = 0; i < super.canvas.hooks.length; i++)
                        {
                            if (super.canvas.hooks[i].active)
                            {
                                super.canvas.hooks[i].active = false;
                            }
                        }
                    } else
                    {

                        for (int i = 0; i < super.canvas.hooks.length; i++)
                        {
                            super.canvas.hooks[i].active = true;
                        }
                    }
                }
                break;
            case 3:
                switch (this.subtype)
                {
                    case 4:
                        this.patrol();
                        break;
                    // Order matters: a trigger starts the blink, the end of the blink sets
                    // reached, then the object falls by shake and checkHitWall stops it on a
                    // walkable tile.
                    case 5:
                        this.updateBlink();
                        this.checkTrigger();
                        this.applyShake();
                        this.checkHitWall();
                        break;

                    case 7:
                        this.checkTrigger();
                        this.pushTarget();
                        break;
                    case 9:
                        this.chasePlayer();
                        break;

                    case 10:

                        if (this.jumping)
                        {
                            // Rises 2 px per tick while offsetY stays at or above the limit:
                            // boxHeight 100 with entry 68 stops once offsetY reaches -34.
                            if (this.offsetY >= -(super.boxHeight - this.jumpTable[super.action / 3]))
                            {
                                this.offsetY -= 2;
                                this.jumping = true;
                            } else
                            {
                                this.jumping = false;
                            }
                        } else if (this.offsetY < 0)
                        {


                            if (super.action == 3)
                            {
                                this.offsetY += 2;
                            } else
                            {
                                // The fast return can overshoot 0: -34 goes to -14, then 6, after
                                // which jumping restarts and offsetY climbs back down.
                                this.offsetY += 20;
                            }

                        } else
                        {
                            this.jumping = true;
                        }
                        // The linked Mover shifts a fixed 2 px per tick, up while jumping and down
                        // otherwise, whatever the actual offset step; without setCollision nothing
                        // moves.
                        if (this.collision != null)
                        {
                            int yOffset = 0;
                            if (this.jumping)
                            {
                                yOffset = -2;
                            } else
                            {
                                yOffset = 2;
                            }
                            this.collision.translate(0, yOffset);
                        }

                        break;
                }
        }
    }

    private void checkHitWall()
    {
        if (!this.reached)
        {
            return;
        }
        // Scans the tiles under the box width, inset 2 px, on the row containing posY.
        int startTile = super.canvas.tileCoord((super.posX - (super.boxWidth / 2)) + 2);

        int endTile = super.canvas.tileCoord((super.posX + (super.boxWidth / 2)) - 2);

        int y = super.canvas.tileCoord(super.posY);

        boolean hit = false;
        for (int i = startTile; i <= endTile; ++i)
        {
            int tile = super.canvas.tileAt(i, y);

            if (Mover.isWalkable(tile, this.shake))
            {
                hit = true;
                super.posY = y * 16;
                this.shake = 0;
                break;
            }
        }
        // Landing snaps to the row top, stops falling, deactivates, and spawns an Effect only for
        // actions 0, 6 and 7, with a different last argument for 0.
        if (hit)
        {
            super.posY = y * 16;
            this.shake = 0;
            super.active = false;
            switch (super.action)
            {
                case 0:
                    Effect.spawn(super.posX, super.posY, 1, 9, 4);
                    break;
                case 6:
                case 7:
                    Effect.spawn(super.posX, super.posY, 1, 9, 3);
                    break;
            }
        }
    }

    private void chasePlayer()
    {

        // Muzzle offsets indexed by action - 17; only actions 17 and 23 have nonzero offsets.
        byte[][] t =
        {
            {
                -30, 6
            },
            {
                0, 0
            },
            {
                0, 0
            },
            {
                0, 0
            },
            {
                0, 0
            },
            {
                0, 0
            },
            {
                35, 5
            },
            {
                0, 0
            },
        };
        // The direction to the player, on the 40-step scale, is also the bullet angle.
        int direction = GameLoader.computeDirection(super.canvas.player.posX - super.posX,
                super.canvas.player.posY - super.posY);
        // Directions matching no branch, such as 12, keep the previous action; direction 30 picks
        // action 23 and the offset (35, 5).
        if (direction > 20 && direction <= 25)
        {
            super.action = 17;
        } else if (direction == 20)
        {
            super.action = 18;
        } else if (direction >= 15 && direction < 20)
        {
            super.action = 19;

        } else if (direction > 25 && direction <= 39)
        {
            super.action = 23;
        } else if (direction >= 20 && direction < 25)
        {
            super.action = 22;
        } else if (direction > 0 && direction <= 5)
        {
            super.action = 21;
        } else if (direction > 5 && direction < 10)
        {
            super.action = 21;

        } else if (direction == 10)
        {
            super.action = 20;

        } else if (direction == 0)
        {
            super.action = 22;
        }
        int i = super.action % 17;
        // The post-increment fires when the timer already holds 21, so one shot every 22 ticks;
        // the bullet is dropped silently when secondarySlots has no free slot.
        if (this.shotTimer++ > 20)
        {
            Bullet.create(direction, 12, 1, super.posX + t[i][0], (super.posY - 18) + t[i][1], 1, 3, super.canvas.secondarySlots);
            this.shotTimer = 0;
        }
    }

    /**
     * frameIndex wraps to 0 once past the last palette entry. A 8 x 32 box exists only on frames
     * whose palette value is 16.
     */
    private void advanceAnimation()
    {
        if (this.frameIndex > (GameLoader.actionFrames[super.section][super.action].length - 1))
        {
            this.frameIndex = 0;
        }
        if (GameLoader.actionFrames[super.section][super.action][this.frameIndex] == 16)
        {
            super.boxWidth = 8;
            super.boxHeight = 32;

        } else
        {
            super.boxHeight = 0;
            super.boxWidth = 0;
        }
    }

    private void applyShake()
    {
        // Falling needs the object to be active, reached, and no longer blinking.
        if (!super.active)
        {
            return;
        }
        if (!this.reached)
        {
            return;
        }
        if (this.blinkCount != 0)
        {
            return;
        }
        super.posY += this.shake;
    }

    /**
     * The Mover that subtype 10 shifts along with its offsetY.
     */
    void setCollision(Mover mover)
    {
        this.collision = mover;
    }

    private void checkTrigger()
    {
        switch (this.subtype)
        {

            case 5:
                // The trigger zone reaches 80 px below the box; reached prevents a second blink.
                if (super.active && Sprite.overlapsBoxes(this.getAttackBounds(0), super.canvas.player
                        .getPosition(true)) && this.blinkCount == 0 && !this.reached)
                {
                    this.blinkCount = 1;
                }
                break;

            case 7:
                // Marks the lift for the tracked bounce trap once the player is near it.
                if (super.canvas.bounceTraps[this.target].active && Sprite.overlapsBoxes(this.getAttackBounds(this.target),
                        super.canvas.player.getPosition(true)))
                {
                    this.triggered[this.target % 5] = true;
                }
                break;
        }
    }

    private void pushTarget()
    {
        if (!super.canvas.bounceTraps[this.target].active)
        {
            return;
        }
        // Once triggered, the trap rises by step each tick until posY goes negative, then it is
        // deactivated: step 4 from posY 6 gives 2, then -2, then inactive.
        if (this.triggered[this.target % 5])
        {
            if (super.canvas.bounceTraps[this.target].posY >= 0)
            {

                super.canvas.bounceTraps[this.target].posY -= this.step;
            } else
            {
                super.canvas.bounceTraps[this.target].active = false;
            }
        }
    }

    /**
     * Moves the bounce trap by step each tick between minX and maxX: once past maxX it goes left
     * until it reaches minX, then right again.
     */
    void patrol()
    {
        // minX 100, maxX 200, step 10: moving left at 110 reaches 100, then the last branch sends
        // it right at 110 again.
        if (super.canvas.bounceTraps[this.target].posX <= this.minX
                && super.canvas.bounceTraps[this.target].dir == 1)
        {
            super.canvas.bounceTraps[this.target].posX += this.step;
            super.canvas.bounceTraps[this.target].dir = 1;
            return;
        }
        if (super.canvas.bounceTraps[this.target].posX > this.maxX
                || (super.canvas.bounceTraps[this.target].dir == 0 && super.canvas.bounceTraps[this.target].posX > this.minX))
        {
            super.canvas.bounceTraps[this.target].posX -= this.step;
            super.canvas.bounceTraps[this.target].dir = 0;
            return;
        }
        super.canvas.bounceTraps[this.target].posX += this.step;
        super.canvas.bounceTraps[this.target].dir = 1;
    }

    int[] getHitBox()
    {
        // A boundsW by boundsH box centered on the sprite box's center: posX 50, boxWidth 30,
        // boundsW 50 gives x 40.
        return new int[]
        {
            (super.posX + (super.boxWidth / 2)) - (this.boundsW / 2), (super.posY + (super.boxHeight / 2)) - (this.boundsH / 2), this.boundsW, this.boundsH
        };
    }

    int[] getAttackBounds(int index)
    {
        switch (this.subtype)
        {
            case 5:
                // Widened 5 px on each side and extended 80 px below the box.
                return new int[]
                {
                    super.posX - (super.boxWidth / 2) - 5, super.posY - super.boxHeight, super.boxWidth + 10, super.boxHeight + 80
                };
            case 7:

                // Built around bounceTraps[index], using this object's own width and height as
                // margins: width 10 starts the zone 25 px left of the trap's posX.
                return new int[]
                {
                    super.canvas.bounceTraps[index].posX - (super.boxWidth / 2) - (2 * super.boxWidth),
                    super.canvas.bounceTraps[index].posY - (4 * super.boxHeight), super.canvas.bounceTraps[index].boxWidth + (4 * super.boxWidth),
                    super.canvas.bounceTraps[index].boxHeight + (2 * super.boxHeight)
                };
        }
        return null;
    }

    /**
     * Overlap of two x, y, w, h rectangles; a width or height of 0 or less means no overlap.
     * {0,0,10,10} and {5,5,10,10} give {5,5,5,5}.
     */
    static short[] intersect(short[] rect1, short[] rect2)
    {
        int[] rect =
        {
            Math.max(rect1[0], rect2[0]), Math.max(rect1[1], rect2[1]), (Math.min(rect1[0] + rect1[2], rect2[0] + rect2[2])) - (Math.max(rect1[0], rect2[0])), (Math.min(rect1[1] + rect1[3], rect2[1] + rect2[3])) - (Math.max(rect1[1], rect2[1]))
        };

        short[] result =
        {
            (short) rect[0], (short) rect[1], (short) rect[2], (short) rect[3]
        };
        return result;
    }

    void updateBlink()
    {
        if (this.blinkCount == 0)
        {
            return;
        }
        // Counts 2..6 after a trigger, visible on even counts and hidden on odd ones.
        ++this.blinkCount;
        if (this.blinkCount % 2 == 0)
        {
            super.visible = true;
        } else
        {
            super.visible = false;
        }
        // After five ticks the object shows again and reached enables falling.
        if (this.blinkCount >= 6)
        {
            this.blinkCount = 0;
            this.reached = true;
            super.visible = true;
        }
    }

    void paint(Graphics g)
    {

        int picId = 0, screenY = 0, screenX = 0, clipId = 0,
                clipY = 0, clipX = 0, clipW = 0, clipH = 0;
        // updateFrame runs before frame is checked and indexed.
        updateFrame();
        // frame -1 or a hidden blink step draws nothing.
        if (super.frame != -1 && super.visible)
        {
            short[] parts = GameLoader.frameParts[super.section][super.frame];
            for (int i = 0; i < (parts.length / 4); ++i)
            {
                {
                    short[] clip = GameLoader.frameClips[super.section][Math
                            .abs(parts[(i * 4) + 1]) - 1];

                    clipX = clip[0];
                    clipY = clip[1];
                    clipW = clip[2];
                    clipH = clip[3];
                    // Screen position is the world position plus the part offset minus the camera.
                    screenY = (super.posY + parts[(i * 4) + 3]) - super.canvas.cameraY;
                    screenX = super.posX + parts[(i * 4) + 2] - super.canvas.cameraX;
                    picId = parts[i * 4];
                    clipId = parts[(i * 4) + 1];

                    byte drawFlag = super.quadrant(picId, clipId);
                    this.image = super.canvas.titleImages[Math.abs(picId)];

                    short[] rect;
                    switch (this.kind)
                    {

                        case 0:

                            rect = new short[]
                            {
                                (short) clipX, (short) clipY, (short) clipW, (short) clipH
                            };

                            GameLoader.drawSprite(g, rect, screenX, screenY, drawFlag, this.image);

                            break;
                        case 1:

                            rect = new short[]
                            {
                                (short) clipX, (short) clipY, (short) clipW, (short) clipH
                            };

                            GameLoader.drawSprite(g, rect, screenX, screenY, drawFlag, this.image);
                            break;
                        case 2:

                            rect = new short[]
                            {
                                (short) clipX, (short) clipY, (short) clipW, (short) clipH
                            };

                            GameLoader.drawSprite(g, rect, screenX, screenY, drawFlag, this.image);

                            break;
                        case 3:


                            switch (this.subtype)
                            {
                                // Only the subtype 10 platform is drawn clipped; every other case
                                // draws the plain clip.
                                case 10:
                                    drawClipped(g, clipX, clipY, clipW, clipH, screenX, screenY, drawFlag);

                                    break;

                                default:
                                    rect = new short[]
                                    {
                                        (short) clipX, (short) clipY, (short) clipW, (short) clipH
                                    };

                                    GameLoader.drawSprite(g, rect, screenX, screenY, drawFlag, this.image);
                                    break;

                            }

                            break;
                        default:
                            rect = new short[]
                            {
                                (short) clipX, (short) clipY, (short) clipW, (short) clipH
                            };

                            GameLoader.drawSprite(g, rect, screenX, screenY, drawFlag, this.image);
                            break;

                    }

                }

            }
        }
        // frameIndex advances only in canvas phase 2.
        if (super.canvas.gamePhase == 2)
        {
            ++super.frameIndex;
        }
    }

    // Draws the part shifted by offsetY and clipped to the extended bounds
    private void drawClipped(Graphics g, int clipX, int clipY, int clipW, int clipH, int screenX, int screenY, byte drawFlag)
    {
        short[] rect;
        // The part moves with offsetY, and the clip rectangle spans from the box top to posY +
        // offsetY, so boxHeight 96 with offsetY -34 shows 62 px.
        screenY = screenY + this.offsetY;
        rect = new short[]
        {
            (short) (super.posX - (super.boxWidth / 2) - super.canvas.cameraX),
            (short) (super.posY - super.boxHeight - super.canvas.cameraY), super.boxWidth, (short) (super.boxHeight + this.offsetY)
        };

        GameLoader.drawSpriteClipped(g, new short[]
        {
            (short) clipX, (short) clipY, (short) clipW, (short) clipH
        }, screenX, screenY, drawFlag, this.image, rect);

    }
}
