/*
 * Actor is a Sprite whose behaviour is chosen by the kind byte set at construction. The
 * constructors copy one row from a kind-specific GameLoader table (x and y first) and set the box
 * size, action and section. Each frame, updateSelf branches on kind: kind 3 scrolls left or homes
 * on camera-relative points, kind 5 flies to a screen slot, kind 4 follows an attached chaser and
 * toggles canvas hooks, and kinds 1 and 6 change action when their animation runs past its last
 * frame. activate, attachTo and detach set the actions that updateSelf reacts to, and fireLink can
 * change the player's action and the canvas phase.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public class Actor
    extends Sprite {
  /**
   * Read only by getDirection, which looks at bits 28 to 31.
   */
  int flags;
  int targetX = 0;
  int targetY = 0;
  int dx, dy;
  /**
   * A value of -1 makes fireLink return at once. Any other value is 1-based, so linkedId - 1
   * indexes bonusTable and saveFlags.
   */
  short linkedId = -1;
  short extraValue;
  byte toggleGroup;
  byte linkId;
  byte stage;
  byte moveMode;
  byte speed;
  byte phase;
  byte itemIndex;
  byte kind, unusedByte, unusedByte2;
  boolean wasBlocked = false;
  Sprite chaser;
  /**
   * These constants only matter for their numbers, so they are shared across roles: STATE_HIDDEN
   * also serves as kind 7, and KIND_THREE, SIDE_LEFT and KIND_FOUR also serve as action values.
   */
  final static byte STATE_IDLE = 1;
  final static byte STATE_ACTIVE = 2;
  final static byte STATE_MOVING = 3;
  final static byte STATE_DONE = 4;
  final static byte STATE_LOOP = 5;
  final static byte STATE_RESET = 6;
  final static byte STATE_HIDDEN = 7;
  final static byte KIND_SIX = 6;
  final static byte KIND_THREE = 3;
  final static byte KIND_TWO = 2;
  /**
   * These are instance fields, not static ones, so they are always read through this.
   */
  byte PHASE_IDLE = 0;
  byte PHASE_ACTIVE = 1;
  byte PHASE_DONE = 2;
  byte MOVE_STILL = 0;
  byte MOVE_TRACK = 1;
  final static byte KIND_FIVE = 5;
  final static byte KIND_FOUR = 4;
  final static byte SIDE_LEFT = 0;
  final static byte SIDE_RIGHT = 1;
  final static byte POS_TOP = 2;
  final static byte POS_BOTTOM = KIND_THREE;
  final static byte PHASE_START = 0;
  final static byte PHASE_END = 1;

  /**
   * Only kinds 5 and 7 are set up here, placed at ex, ey. Kind 7 does not set active.
   */
  Actor(int x, int i, int kind, int ex, int ey) {
    this.kind = (byte) kind;

    switch (this.kind) {
      case KIND_FIVE:
        this.section = 11;
        this.posX = ex;
        this.posY = ey;
        this.action = 1;
        this.dx = 3;
        this.dy = 5;
        this.speed = 12;
        this.phase = this.PHASE_IDLE;
        this.active = true;
        break;
      case STATE_HIDDEN:
        // Kind 7 still takes its section from spawnData row i, but its position comes from ex and
        // ey.
        this.section = GameLoader.spawnData[i][2];
        this.posX = ex;
        this.posY = ey;
        this.action = 0;
    }
  }

  /**
   * The kind picks the table that row i is read from: 1 mapRows, 2 itemData, 3 chestData, 4
   * enemyData, 5 doorData, 6 colliderData, 7 spawnData.
   */
  Actor(int x, int i, int kind) {
    this.kind = (byte) kind;
    short[] d = null;

    switch (this.kind) {
      case STATE_ACTIVE:
        d = GameLoader.itemData[i];
        this.boxWidth = d[2];
        this.boxHeight = d[3];
        this.extraValue = d[4];
        break;
      case KIND_FOUR:
        d = GameLoader.enemyData[i];
        this.toggleGroup = (byte) d[2];
        this.linkId = (byte) d[3];
        this.linkedId = d[4];
        this.boxWidth = 32;
        this.boxHeight = 23;
        this.action = 0;
        this.section = 6;
        break;
      case KIND_SIX:
        d = GameLoader.colliderData[i];
        this.action = (byte) d[2];
        this.itemIndex = (byte) d[3];
        this.section = 11;
        break;
      case STATE_HIDDEN:
        d = GameLoader.spawnData[i];
        this.section = d[2];
        this.action = 0;
        this.boxWidth = 29;
        this.boxHeight = 32;
        break;
      case KIND_FIVE:
        d = GameLoader.doorData[i];
        // The door row's d[2] picks the size and the action. Action 0 or 1 later picks which slot
        // updateSelf flies to. Any other value leaves both at their defaults.
        switch (d[2]) {
          case SIDE_LEFT:
            this.boxWidth = 14;
            this.boxHeight = 14;
            this.action = 0;
            break;
          case SIDE_RIGHT:
            this.boxWidth = 15;
            this.boxHeight = 15;
            this.action = 1;
            break;
        }

        this.dx = 3;
        this.dy = 5;
        this.speed = 12;
        this.phase = this.PHASE_IDLE;
        this.section = 11;
        break;
      case KIND_THREE:
        d = GameLoader.chestData[i];
        this.posX = d[0];
        this.posY = d[1];
        this.boxWidth = 48;
        this.boxHeight = 48;
        this.moveMode = this.MOVE_STILL;
        this.action = (byte) d[2];
        // A chest in action 4 scrolls 2 pixels per frame, and any other chest scrolls 3.
        this.dx = this.action == KIND_FOUR ? 2 : 3;
        this.dy = 5;
        this.speed = 4;
        this.section = 4;
        break;
      case STATE_IDLE:
        d = GameLoader.mapRows[i];
        this.section = 6;
        this.action = STATE_MOVING;
        this.toggleGroup = (byte) d[2];
        // A -1 in d[3] leaves linkId at 0.
        if (d[3] != -1) {
          this.linkId = (byte) d[3];
        }
        this.linkedId = d[4];
        // stage starts at 3, so updateSelf can tell the ends of action 4 apart: they alternate
        // between going to action 5 and going back to action 3.
        this.stage = this.action;
        break;
    }

    // Every table row starts with x, y. active is set for any kind, even one not listed.
    if (d != null) {
      this.posX = d[0];
      this.posY = d[1];
    }
    this.active = true;
  }

  /**
   * Only kind 2 builds its box from its own fields. Every other kind uses Sprite's bounds.
   */
  int[] getBounds() {
    switch (this.kind) {
      case KIND_TWO:
        return new int[] {
            this.posX, this.posY, this.boxWidth, this.boxHeight};
    }
    return super.getBounds();
  }

  /**
   * Only kind 3 can return 2. That happens when bits 29 to 31 equal 1 and bit 28 is set. For
   * example, flags 0x30000000 gives (>>29 & 7) = 1 and (>>28 & 1) = 1, so the result is 2.
   */
  byte getDirection() {
    switch (this.kind) {
      case KIND_THREE:
        if ((this.flags >> 29 & 7) == 1) {
          if ((this.flags >> 28 & 1) == 1) {
            return 2;
          }
          return this.SIDE_LEFT;
        }
    }

    return this.SIDE_LEFT;
  }

  void updateSelf() {
    switch (this.kind) {
      case KIND_THREE:
        switch (this.action) {
          // Action 4 marks the chest once it has been in view. When it then leaves the view, it is
          // moved just past the right edge (cameraX + 240 + boxWidth), so it scrolls left across
          // the screen again.
          case STATE_DONE:
            if (Sprite.overlapsBoxes(this.getBounds(),
                                      Sprite.canvas.viewRect())) {
              wasBlocked = true;
            } else if (wasBlocked) {
              this.posX = Sprite.canvas.cameraX + 240 + this.boxWidth;
              wasBlocked = false;
            }
            this.posX -= this.dx;
            break;
          // Actions 9 and 10 aim above the right edge, and 12 and 13 aim above the left edge.
          // These targets are used only while moveMode is MOVE_TRACK.
          case 9:
          case 10:
            targetX = 240 + Sprite.canvas.cameraX;
            targetY = -40 + Sprite.canvas.cameraY;
            break;
          case 12:
          case 13:
            targetX = -20 + Sprite.canvas.cameraX;
            targetY = -40 + Sprite.canvas.cameraY;
            break;
        }

        if (this.moveMode == this.MOVE_TRACK) {
          // computeDirection gives an index into the 40-step cosTable, and the index + 10 lookup
          // gives the other axis. With speed 4 and a table value of 64, dx is 4 * 64 >> 6 = 4
          // pixels.
          int j = GameLoader.computeDirection(this.targetX - this.posX,
                                              this.targetY - this.posY);
          dx = this.speed * GameLoader.cosTable[j] >> 6;
          dy = this.speed * GameLoader.cosTable[ (j + 10) % 40] >> 6;
          this.posX += dx;
          this.posY += dy;
          if (!Sprite.overlapsBoxes(this.getBounds(),
                                     Sprite.canvas.viewRect())) {
            // A tracking chest is switched off as soon as its bounds leave the view.
            this.active = false;
          }
        }

        break;
      case KIND_FIVE:
        // Kind 5 homes only while in PHASE_ACTIVE, moving 12 units per step toward a
        // camera-relative point: (20, 10) for action 0 and (220, 30) for action 1.
        if (this.phase == this.PHASE_ACTIVE) {
          int j = 0, k = 0;
          switch (this.action) {
            case SIDE_LEFT:
              j = 20 + Sprite.canvas.cameraX;
              k = 10 + Sprite.canvas.cameraY;
              break;
            case SIDE_RIGHT:
              j = 240 - 20 + Sprite.canvas.cameraX;
              k = 30 + Sprite.canvas.cameraY;
              break;
          }

          int l = GameLoader.computeDirection(j - this.posX,
                                              k - this.posY);
          dx = this.speed * GameLoader.cosTable[l] >> 6;
          dy = this.speed * GameLoader.cosTable[ (l + 10) % 40] >> 6;
          this.posX += dx;
          this.posY += dy;
          // On reaching the 8x8 slot box, the right-side item stays in PHASE_DONE for
          // prepareDraw, and the left-side item is removed.
          if (Sprite.overlapsBoxes(this.getHitBox(),
                                  getSlotBox(this.action))) {
            if (this.action == SIDE_RIGHT) {
              this.phase = this.PHASE_DONE;
            } else {
              this.active = false;
            }
          }
        }

        break;
      case KIND_FOUR:
        // While attached in action 2, losing overlap detaches it. The player is tested by its
        // position box, and other sprites by their bounds.
        if (this.chaser != null && this.action == KIND_TWO) {
          boolean isPlayer = this.chaser instanceof PlayerState;
          if (isPlayer &&
              ! (Sprite.overlapsBoxes(this.getBounds(),
                                     ( (PlayerState) this.chaser).getPosition(false)))) {
            this.detach();
          } else if (!isPlayer &&
                     ! (Sprite.overlapsBoxes(this.getBounds(),
                                            this.chaser.getBounds()))) {
            this.detach();
          }
        }

        // When the animation of the current action runs out, action 1 moves on to 2 and sets every
        // hook as toggled. If the chaser is a Walker, it also applies and fires the link. Action 6
        // returns to 0 and clears every hook.
        if (this.frameIndex > (GameLoader.actionFrames[this.section][this.action]).length -
            1) {
          if (this.action == STATE_IDLE) {
            this.setAction(STATE_ACTIVE);
            if (this.chaser instanceof Walker) {
              applyLinkParams();
              fireLink();
            }
            for(int i=0;i<Sprite.canvas.hooks.length;i++){
              System.out.println("22222222222222222222");
              Sprite.canvas.hooks[i].toggled=true;
            }
          } else if (this.action == STATE_RESET) {
            this.setAction(SIDE_LEFT);
            for(int i=0;i<Sprite.canvas.hooks.length;i++){
              Sprite.canvas.hooks[i].toggled=false;
            }
          }
        }
        break;
      case STATE_IDLE:
        // This runs once action 4, started by activate, ends. While stage is 3 it goes to action 5
        // and fires the link. Otherwise it goes back to action 3, so the two results alternate.
        if (this.frameIndex > (GameLoader.actionFrames[this.section][this.action]).length -
            1) {
          if (this.action == STATE_DONE) {
            if (this.stage == KIND_THREE) {
              this.setAction(STATE_LOOP);
              this.stage = STATE_LOOP;
              fireLink();
            } else {
              this.setAction(KIND_THREE);
              this.stage = KIND_THREE;
            }
          }
        }
        break;
      case KIND_SIX:
        // Action 5, which activate starts from action 4, ends in action 6 and spawns
        // itemDrops[itemIndex] at most once. A drop of -1 spawns nothing, and a drop of 7 is
        // placed 14 pixels left of and 41 pixels above the position.
        if (this.frameIndex > (GameLoader.actionFrames[this.section][this.action]).length -
            1) {
          if (this.action == STATE_LOOP) {
            this.action = STATE_RESET;
            byte j = GameLoader.itemDrops[itemIndex];
            if (j != -1) {
              if (j == 7) {
                this.canvas.sendEvent(this.posX - 15 + 1, this.posY - 41,
                                      j, 2);
              } else {
                this.canvas.sendEvent(this.posX, this.posY, j, 2);
              }
            }
          }
        }
        break;
    }
  }

  /**
   * The box is a fixed 15x15 at the position, whatever boxWidth is. Kind 5 uses it for the slot
   * test.
   */
  int[] getHitBox() {
    int[] r = new int[4];
    r[0] = posX;
    r[1] = posY;
    r[2] = 15;
    r[3] = 15;
    return r;
  }

  /**
   * For a right-side kind 5 item parked in its slot, posX inside drawX is replaced by cameraX +
   * 156 and posY by cameraY + 30. Any offset drawX had from posX is kept, but the item is anchored
   * to the camera.
   */
  void prepareDraw() {
    if (this.kind == KIND_FIVE) {
      if (this.action == SIDE_RIGHT) {
        if (this.phase == this.PHASE_DONE) {
          this.drawX = this.drawX - this.posX +
              Sprite.canvas.cameraX + 156;
          this.drawY = this.drawY - this.posY +
              Sprite.canvas.cameraY + 30;
        }
      }
    }
  }

  /**
   * Any targetPos other than 0 or 1 leaves the 8x8 box at (0, 0).
   */
  int[] getSlotBox(int targetPos) {
    int[] box = new int[4];

    switch (targetPos) {
      case SIDE_LEFT:
        box[0] = 20 + Sprite.canvas.cameraX;
        box[1] = 3 + Sprite.canvas.cameraY;
        break;
      case SIDE_RIGHT:
        box[0] = 240 - 20 + Sprite.canvas.cameraX;
        box[1] = 30 + Sprite.canvas.cameraY;
        break;
    }
    box[2] = 8;
    box[3] = 8;
    return box;
  }

  void applyLinkParams() {
    Sprite.canvas.toggleState(this.toggleGroup, this.linkId);
  }

  void paint(Graphics g) {
    super.paint(g);
  }

  /**
   * Only kind 1 and kind 6 respond. Kind 6 moves on only when it is in action 4.
   */
  void activate() {
    switch (this.kind) {
      case STATE_IDLE:
        this.action = STATE_DONE;
        break;
      case KIND_SIX:
        switch (this.action) {
          case STATE_DONE:
            this.action = KIND_FIVE;
            break;
        }

        break;
    }

  }

  /**
   * Action 0 becomes 1. When that animation ends, updateSelf moves it on to action 2, the attached
   * state.
   */
  void attachTo(Sprite s) {
    this.chaser = s;
    if (this.action == 0) {
      this.action = 1;
    }
  }

  /**
   * Only action 2 turns into 6. updateSelf later returns action 6 to 0 and clears the hooks.
   */
  void detach() {
    this.chaser = null;
    if (this.action == STATE_ACTIVE) {
      this.action = STATE_RESET;
    }
  }

  /**
   * sceneIndex is written before the checks, so it changes even when nothing fires. For example,
   * linkedId 3 sets sceneIndex 2 and goes on only if bonusTable[2][0] is 3 and saveFlags[2] is 0.
   */
  private void fireLink() {
    if (this.linkedId == -1) {
      return;
    }

    Sprite.canvas.sceneIndex = (short) (this.linkedId - 1);
    if (GameLoader.bonusTable[Sprite.canvas.sceneIndex][0] !=
        this.linkedId) {
      return;
    }
    if (GameLoader.saveFlags[Sprite.canvas.sceneIndex] != 0) {
      return;
    }

    switch (this.kind) {
      case STATE_IDLE:
        // Kind 1 fires only in action 5. The player gets action 2 on level 3 or when lastAnimId is
        // 16, and action 0 otherwise. The canvas then moves to phase 8 with fading off.
        if (this.action == KIND_FIVE) {
          if (Sprite.canvas.currentLevel == 3) {
            Sprite.canvas.player.setAction(STATE_ACTIVE);
          } else if (Sprite.canvas.player.lastAnimId == 16) {
            Sprite.canvas.player.setAction(STATE_ACTIVE);
          } else {
            Sprite.canvas.player.setAction(SIDE_LEFT);
          }

          Sprite.canvas.fading = false;
          Sprite.canvas.setPhase((byte) 8);
        }
        break;
      case KIND_FOUR:
        if (this.action == STATE_ACTIVE) {
          Sprite.canvas.player.setAction( (byte) 0);
          Sprite.canvas.fading = false;
          Sprite.canvas.setPhase( (byte) 8);
        }

        break;
    }

  }
}
