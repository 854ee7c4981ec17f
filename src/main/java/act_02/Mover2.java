/*
 * Mover2 is a Sprite with two modes chosen by kind. Kind 100 is built from an eventData row: it
 * draws a strip of frames at scriptData positions and pushes an attached target sideways, but does
 * not move itself. Kind 0 is built from an npcData row and moves according to subKind: 2 orbits a
 * base point, 3 walks a closed loop of route points, 11 blinks out and later reappears, and 20
 * only sets the action. After a kind 0 move, the same movement is applied to the target, so an
 * attached Mover rides along. getBounds and subKind 11 read Mover2's own active field, which is
 * separate from the Sprite active field set by the init methods.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Mover2
  extends Sprite {
/**
 * These are the only two kind values handled. Any other kind is left uninitialised and gets null
 * bounds.
 */
static final byte KIND_SEQUENCE = 100;
  static final byte KIND_ROUTE = 0;

  byte group;
  byte spriteIndex;
  byte direction;
  /**
   * Holds flattened x, y pairs: point n sits at [2n] and [2n + 1].
   */
  short[] routePoints;
  short[] frameIds;
  short subKind;
  short stageIndex;
  short kind;
  short speed;
  short amplitudeX;
  short amplitudeY;
  short fromIndex;
  short toIndex;
  /**
   * For subKind 2 this is the angle index that steps through cosTable. For subKind 3 it is the
   * direction of the current segment.
   */
  short phase = 0;
  int baseX;
  int baseY;
  int[] startPoint = new int[2];
  int[] endPoint = new int[2];
  boolean active = true;
  short timer;
  Mover target;
  short cycle = 0;
  boolean flag = false;
  boolean paused;
  /**
   * The distance covered along the current segment. It is reset to 0 at each route point.
   */
  int travel;

  Mover2(int i, int kind) {
    this.kind = (short) kind;
    switch (kind) {
      case KIND_SEQUENCE:
        initFromTable(i);
        break;
      case KIND_ROUTE:
        initFromDefinition(i);
    }
  }

  /**
   * Row layout: x, y, width, height - 1, direction, speed, then one frame id per drawn cell.
   * Together with getBounds' posY - 1, a d[3] of 15 gives a box 16 tall that starts one pixel
   * above posY. The index i is kept as spriteIndex because it also picks the scriptData row with
   * the cell positions.
   */
  void initFromTable(int i) {
    short[] d = GameLoader.eventData[i];
    this.posX = d[0];
    this.posY = d[1];
    this.boxWidth = d[2];
    this.boxHeight = (short) (d[3] + 1);
    this.direction = (byte) d[4];
    this.speed = d[5];
    this.frameIds = new short[d.length - 6];
    System.arraycopy(d, 6, this.frameIds, 0, this.frameIds.length);
    this.spriteIndex = (byte) i;
    this.section = 8;
    super.active = true;
  }

  /**
   * Row layout: d[0] action, d[1] subKind, d[2] group, d[3] and d[4] position, d[5] speed, d[6]
   * paused. From d[8] on come either the amplitudes (subKind 2) or the route points (subKind 3).
   */
  void initFromDefinition(int i) {
    this.stageIndex = (short) i;
    short[] d = GameLoader.npcData[i];
    this.subKind = d[1];
    switch (this.subKind) {
      case 2:
        speed = d[5];
        this.baseX = d[3];
        this.baseY = d[4];
        this.amplitudeX = d[8];
        this.amplitudeY = d[9];
        break;
      case 20:
        this.action = 1;
        break;
      case 3:
        this.routePoints = new short[d.length - 8];
        System.arraycopy(d, 8, this.routePoints, 0, this.routePoints.length);
        // The walk starts on the segment from point 0 to point 1, so the route needs at least two
        // points, which is four shorts from d[8] on.
        this.toIndex = (short) ((this.fromIndex = 0) + 1);
        this.phase = (short) GameLoader.computeDirection(this.routePoints[this.toIndex << 1] -
            this.routePoints[this.fromIndex << 1],
            this.routePoints[(this.toIndex << 1) + 1] -
            this.routePoints[(this.fromIndex << 1) + 1]);
        this.startPoint[0] = this.routePoints[this.fromIndex << 1];
        this.startPoint[1] = this.routePoints[(this.fromIndex << 1) + 1];
        this.endPoint[0] = this.routePoints[this.toIndex << 1];
        this.endPoint[1] = this.routePoints[(this.toIndex << 1) + 1];
        speed = d[5];
        this.travel = 0;
        break;
    }

    this.group = (byte) d[2];
    this.posX = d[3];
    this.posY = d[4];
    // A nonzero d[6] leaves the mover paused, and updateSelf then does nothing.
    this.paused = d[6] != 0;
    this.section = 0;
    this.action = (byte) d[0];
    this.target = null;
    super.active = true;
  }

  /**
   * Kind 0 returns null while its own active flag is off, for example while a subKind 11 mover is
   * hidden. Kind 100 uses its box raised by one pixel.
   */
  int[] getBounds() {
    switch (this.kind) {
      case KIND_ROUTE:
        if (!this.active) {
          return null;
        }
        return super.getBounds();
      case KIND_SEQUENCE:
        return new int[] {
            this.posX, this.posY - 1, this.boxWidth, this.boxHeight};
    }

    return null;
  }

  void updateSelf() {
    if (this.paused) {
      return;
    }
    // The starting position is saved so that the target can be moved by this frame's change.
    int x = this.posX,
        y = this.posY;
    switch (this.kind) {
      case KIND_SEQUENCE:
        if (this.target != null) {
          // Direction 0 pushes the target left by speed and direction 1 pushes it right. Any other
          // direction leaves it in place.
          switch (this.direction) {
            case 0:
              this.target.translate(-this.speed, 0);
              break;
            case 1:
              this.target.translate(this.speed, 0);
              break;
          }

        }

        break;
      case KIND_ROUTE:
        switch (this.subKind) {
          case 2:
            // The radius is half the amplitude. For example, amplitudeX 40 with a table value of
            // 64 gives an offset of (20 * 64) >> 6 = 20. phase returns to 0 after the last table
            // entry.
            this.posX = this.baseX +
                (((this.amplitudeX / 2) *
                 GameLoader.cosTable[this.phase]) >> 6);
            this.posY = this.baseY + (((this.amplitudeY / 2) *
                                      GameLoader.cosTable[ (this.phase + 10) %
                40]) >> 6);
            if (++this.phase > GameLoader.cosTable.length - 1) {
              this.phase = 0;
            }

            break;
          case 3:
            // Level-specific removal of pickups (action 21) in certain areas
            if (Sprite.canvas.currentLevel == 1 ||
                Sprite.canvas.currentLevel == 23) {
              for (int i = 0; i < Sprite.canvas.pickups.length; i++) {
                if (Sprite.canvas.pickups[i].action == 21) {
                  if (Sprite.canvas.pickups[i].posX <= -50) {
                    Sprite.canvas.pickups[i].active = false;
                  }
                }
              }
            } else if (Sprite.canvas.currentLevel == 18) {
              for (int i = 0; i < (Sprite.canvas.pickups.length); i++) {
                if (Sprite.canvas.pickups[i].action == 21) {
                  if (Sprite.canvas.pickups[i].posY <= -50) {
                    if (Sprite.canvas.pickups[i].posX <= 300) {
                      Sprite.canvas.pickups[i].active = false;
                    }
                  }
                }
              }
            } else if (Sprite.canvas.currentLevel == 20) {
              for (int i = 0; i < Sprite.canvas.pickups.length; i++) {
                if (Sprite.canvas.pickups[i].action == 21) {
                  if (Sprite.canvas.pickups[i].posX >= 943) {
                    if (Sprite.canvas.pickups[i].posX <= 949) {
                      Sprite.canvas.pickups[i].active = false;
                    }
                  }
                }
              }
            }

            this.travel += speed;
            // travel grows by speed each frame, and cosTable values are scaled by 64. For example,
            // travel 32 with a table value of 64 puts posX 32 pixels from startPoint. The (phase +
            // 10) % 40 lookup gives the y component a quarter turn on.
            this.posX = this.startPoint[0] +
                ( (this.travel * GameLoader.cosTable[this.phase]) >> 6);
            this.posY = this.startPoint[1] + ( (this.travel * GameLoader.cosTable[ (this.phase + 10) % 40]) >> 6);
            // Once the segment end is passed, the mover is snapped to it and the next segment
            // starts from there, with a new direction and travel back at 0.
            if (this.isOffTrack(this.phase)) {
              this.posX = this.endPoint[0];
              this.posY = this.endPoint[1];
              this.fromIndex = this.toIndex;
              // routePoints.length / 2 is the number of points. After the last point toIndex
              // returns to 0, so with 3 points the route runs 0, 1, 2, 0, and so on.
              this.toIndex = (short) (this.toIndex >= (this.routePoints.length /
                                                       2) - 1 ? 0 :
                                      this.toIndex + 1);
              this.phase = (short) GameLoader.computeDirection(this.
                  routePoints[this.toIndex << 1] -
                  this.routePoints[this.fromIndex << 1],
                  this.routePoints[ (this.toIndex << 1) + 1] -
                  this.routePoints[ (this.fromIndex << 1) + 1]);
              this.startPoint[0] = this.endPoint[0];
              this.startPoint[1] = this.endPoint[1];
              this.endPoint[0] = this.routePoints[this.toIndex << 1];
              this.endPoint[1] = this.routePoints[ (this.toIndex << 1) + 1];
              this.travel = 0;
            }

            break;
          // A target arriving while active starts the timer at 1. Visibility follows timer / 2:
          // timers 2 and 3 hide it, 4 and 5 show it, and so on. At 10 the mover turns inactive and
          // hidden, and after 30 more frames it comes back.
          case 11:
            if (this.active) {
              if (this.target != null && this.timer == 0) {
                this.timer = 1;
              }
              if (this.timer != 0) {
                this.timer++;
                if ( (this.timer / 2) % 2 == 0) {
                  this.visible = true;
                } else {
                  this.visible = false;
                }
              }
              if (this.timer >= 10) {
                this.timer = 0;
                this.active = false;
                this.visible = false;
              }
            } else {
              this.timer++;
              if (this.timer >= 30) {
                this.timer = 0;
                this.active = true;
                this.visible = true;
              }
            }
            break;
        }
        // This applies to every kind 0 subKind, so a target riding any moving kind 0 mover keeps
        // its offset.
        if (this.target != null) {
          this.target.translate(this.posX - x,
                                this.posY - y);
        }
    }
  }

  /**
   * The 40 direction steps form four 10-step quadrants. Passing the end point on either axis, in
   * the way that quadrant moves, counts as off track. For example, direction 5 with endPoint (100,
   * 50) returns true once posX reaches 101 or posY drops below 50. A direction outside 0 to 39
   * always returns false.
   */
  boolean isOffTrack(int direction) {
    if (direction >= 0 && direction < 10) {
      if (this.posX > this.endPoint[0] || this.posY < this.endPoint[1]) {
        return true;
      }
    } else if (direction >= 10 && direction < 20) {
      if (this.posX < this.endPoint[0] || this.posY < this.endPoint[1]) {
        return true;
      }
    } else if (direction >= 20 && direction < 30) {
      if (this.posX < this.endPoint[0] || this.posY > this.endPoint[1]) {
        return true;
      }
    } else if (direction >= 30 && direction < 40) {
      if (this.posX > this.endPoint[0] || this.posY > this.endPoint[1]) {
        return true;
      }
    }
    return false;
  }

  /**
   * In kind 0, a missing image returns at once. That skips the remaining parts and also the
   * frameIndex increment for this frame.
   */
  void paint(Graphics g) {
    switch (this.kind) {
      case KIND_ROUTE:
        this.updateFrame();
        if (this.visible) {
          short drawList[] = GameLoader.frameParts[this.section][
              this.frame];
          int dx = 0, dy = 0;
          byte flip = 0;
          short[] ci = null;
          Image pi = null;
          // Each part is four shorts: image id, clip id, x offset, y offset. Clip ids are 1-based.
          // Both ids are indexed through Math.abs, while quadrant gets the signed values.
          for (int i = 0; i < drawList.length / 4; i++) {
            int idx = i * 4;
            ci = GameLoader.frameClips[this.section][Math.abs(drawList[idx + 1]) -
                1];
            dx = this.posX + drawList[idx + 2] -
                          Sprite.canvas.cameraX;
            dy = this.posY + drawList[idx + 3] -
                          Sprite.canvas.cameraY;
            flip = Sprite.quadrant(drawList[idx],
                                        drawList[idx + 1]);
            pi = Sprite.canvas.titleImages[Math.abs(drawList[idx])];
            if (pi == null) {
              return;
            }
            GameLoader.drawSprite(g, ci, dx,
                                  dy, flip, pi);
          }
        }
        this.frameIndex++;
        break;

      case KIND_SEQUENCE:
        // frameIndex is wrapped to 0 once it reaches 2, so only animation frames 0 and 1 are
        // shown. Each cell is culled against the 240x320 view: frame id 5 spans 80x16 and every
        // other id spans 16x16.
        for (int i = 0; i < this.frameIds.length; i++) {
          this.frameIndex = this.frameIndex >= 2 ? 0 : this.frameIndex;
          this.frame = this.lookupFrameIndex(this.frameIds[i],
              this.frameIndex);
          int dx = GameLoader.scriptData[this.spriteIndex][i << 1],
              dy = GameLoader.scriptData[this.spriteIndex][ (i << 1) + 1],
              dw = this.frameIds[i] == 5 ? 80 : 16, dh = 16;
          if (!Sprite.overlapsRects(dx, dy, dw, dh,
                             this.canvas.cameraX, this.canvas.cameraY,
                             240, 320)) {
            continue;
          }
          short drawList[] = GameLoader.frameParts[this.section][
              this.frame];
          byte flip = 0;
          Image pi = null;
          for (int j = 0; j < drawList.length / 4; j++) {
            int idx = j * 4;
            short[] ci = GameLoader.frameClips[this.section][Math.abs(
                drawList[idx + 1]) - 1];
            int x = dx + drawList[idx + 2] -
                Sprite.canvas.cameraX,
                y = dy + drawList[idx + 3] -
                Sprite.canvas.cameraY;
            flip = Sprite.quadrant(drawList[idx],
                                        drawList[idx + 1]);
            pi = Sprite.canvas.titleImages[Math.abs(drawList[idx])];
            if (pi != null) {
              GameLoader.drawSprite(g, ci, x, y, flip, pi);
            } else {
              // Unlike kind 0, a missing image here is only logged, and the remaining parts are
              // still drawn.
              System.out.println("TRANS.STRAP PIC NOT EXIST picId = " +
                                 drawList[idx] + " SP = " +
                                 (Sprite.canvas.currentLevel + 1));
            }
          }
        }
        this.frameIndex++;
    }
  }

  /**
   * The position of id in {20, 5, 1, 10} picks the action row, offset by 4 per direction. For
   * example, id 1 with direction 1 reads row 6 at idx. An unknown id gives frame 0.
   */
  private byte lookupFrameIndex(int id, int idx) {
    byte animId[] = {
        20, 5, 1, 10
    };
    for (int i = 0; i < animId.length; i++) {
      if (id == animId[i]) {
        return GameLoader.actionFrames[this.section][i + 4 * this.direction][
            idx];
      }
    }
    return 0;
  }

  /**
   * Passing null detaches the target. A new target is moved starting with the next updateSelf.
   */
  void setTarget(Mover r) {
    this.target = r;
  }
}
