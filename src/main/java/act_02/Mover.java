/*
 * Abstract base for map-bound sprites that handles tile collision, hitboxes, part-based drawing
 * and links to hooks and ropes. Subclasses set targetX/targetY, and tryMove checks that proposed
 * spot against canvas tiles, snapping it to a tile edge when something blocks. getPosition builds
 * the body box from GameLoader tables for the current section, action and frame. getTileRegion
 * turns points of that box into tile coordinates for the scans. update runs each tick: onStep when
 * touching, then tick with scriptIndex, then the pause countdown. tryGrab and tryRope attach and
 * release hooks and ropes from both sides of the link.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bit 0 of flags is the facing read by getFlag((byte)0): at 1 boxes extend right of posX and parts
 * draw unflipped, at 0 both are mirrored to the left.
 */
public abstract class Mover extends Sprite {   static final byte ANIM_WALK = 100, ANIM_HURT = 101, DIR_NONE = 0, DIR_LEFT = 1, STEP_NONE = 0, STEP_SLIDE = 1;  byte flags, kind, phase;  short prevX, prevY, width, height, pauseTimer, pauseLimit, scriptId, scriptIndex;  boolean active; Mover2 rope = null; Hook hook = null; short currentCommand[]; int frameCounter = 0; int tileRow, tileCol; byte mode;
  Image sprite = null;
 static final byte MODE_IDLE = 0, MODE_RUN = 1, KIND_PLAIN = 0, KIND_WIRED = 1, KIND_ROPED = 2, LAYER_BASE = 0;
  int layer = 0; static final byte TILE_EXIT = 19, PHASE_START = 0;
  /**
   * targetX/targetY hold the proposed position; tryMove and getTileRegion read it, and the
   * collision snaps write it back.
   */
  int targetX, targetY; short health; byte[] frames;

  Mover() {
    frameIndex = 0;
    active = true;
    visible = true;
  }

  /**
   * Tile values -1, -2 and 0 stop horizontal movement; going right, tryMove also stops on -5.
   */
  static boolean isBlocking(int v) { return v == -1 || v == -2 || v == 0; }

  /**
   * When moving down or standing (dir >= 0), values 5 and -5 count as solid too; when rising only
   * 2 and -2 do.
   */
  static boolean isSolidBelow(int v, int dir) {
    if (dir >= 0) {
      return v == -2 || v == 2 || v == 5 || v == -5;
    }
    return v == -2 || v == 2;
  }

  static boolean isWalkable(int v, int dir) {
    if (dir >= 0) {
      return v == 2 || v == -2 || v == 5 || v == -5;
    }
    return v == 2;
  }

  static boolean isClimbable(int v, int dir) {
    if (dir >= 0) {
      return v == 2 || v == 5 || v == -5;
    }
    return v == 2;
  }
  
  /**
   * Type 0 checks horizontal movement, type 1 vertical. Returns true only when it snapped targetX
   * or targetY to a tile edge.
   */
  boolean tryMove(int type) {
    // Horizontal
    if (type == 0) {
      
      if (canvas.locked) return false;
      // Right edge of the body box measured from posX: box offset plus box width for the current
      // action.
      int sizeX = GameLoader.moverBoxOffsets[section][action << 1] + GameLoader.moverBoxSizes[section][action << 1];
      // Right
      if (velX > 0) {
        int offY1 = getTileRegion(2)[1], offY2 = getTileRegion(3)[1];

        // Scans every column from the current one to the target one so fast moves can't skip a
        // wall, rows spanning the box's right edge top to bottom.
        int max = canvas.tileCoord(targetX + sizeX), min = canvas.tileCoord(posX);
        // Slow movement only checks the target column
        if (velX < 8) { min = max; }
        for (int x = min; x <= max; x++) {
          for (int y = offY1; y <= offY2; y++) {
            int v = canvas.tileAt(x, y);
            if (isBlocking(v) || v == -5) {
              // Puts the box's right edge on the wall's left side, e.g. column 10 with sizeX 12
              // gives targetX = 160 - 12 = 148. The hit column goes in tileRow and the row in
              // tileCol.
              targetX = (x * 16) - sizeX; tileRow = x; tileCol = y;
              return true;
            }
          }
        }
      // Left
      } else if (velX < 0) {
        int offY1 = getTileRegion(0)[1], offY2 = getTileRegion(1)[1];

        // Slow movement only checks the target column
        int max = canvas.tileCoord(targetX - sizeX), min = canvas.tileCoord(posX);
        if (velX > -8) { min = max; } if ( velX <= -10) { }
        for (int x = min; x >= max; x--) {
          for (int y = offY1; y <= offY2; y++) {
            int v = canvas.tileAt(x, y);
            if (isBlocking(v)) {
              // Puts the box against the wall's right side, e.g. column 3 with sizeX 12 gives 64 +
              // 12 = 76.
              targetX = ((x + 1) * 16) + sizeX;
              return true;
            }
          }
        }
      }
    // VERTICAL
    } else if (type == 1) {
      if (velY >= 0) { // going down

        int[] pos = getTileRegion(5);
        // Scans the target feet row, plus the row above from 16 px per tick and the row below from
        // 21, e.g. velY 16 at row 7 tests rows 6 and 7.
        int max = pos[1], min = pos[1];

        if (velY >= 16) min = pos[1] - 1;
        if (velY >= 21) max = pos[1] + 1;

        int px = pos[0];

        for (int y = min; y <= max; y++) {
          if (isSolidBelow(canvas.tileAt(px, y), velY)) {
            // The player only lands while PlayerState.keyRepeatCount is 0. Otherwise the first solid row ends
            // the scan with no snap.
            if (this instanceof PlayerState) {
              if (PlayerState.keyRepeatCount == 0) {
                // Lands the feet on the tile top, e.g. row 6 gives targetY 96.
                targetY = y * 16;
                return true;
              }
              return false;
            } else {
              targetY = y * 16;
              return true;
            }
          }
        }
      // going up
      
      } else {

        int[] pos = getTileRegion(6);

        // The scan runs from min + 1 down to the head row: rows row+2..row when fast, row+1..row
        // otherwise.
        int max = pos[1], min = pos[1] + 1;
        
        // Rises slower than 16 px per tick test one row less.
        if (velY > -16) min = pos[1];
        
        int py = pos[0];
        
        for (int y = min + 1; y >= max; y--) {
          if (isSolidBelow(canvas.tileAt(py, y), velY)) {
            // Puts the box top under the tile, e.g. row 4 with box height 30 gives targetY = 80 +
            // 30 = 110.
            targetY = ((y + 1) * 16) + GameLoader.moverBoxSizes[section][(action * 2) + 1]; return true;
          }
        }
      }
    }
    
    return false;
  }
  
  /**
   * True when the tile under probe point id (see getTileRegion) equals type.
   */
  boolean tileIs(int id, int type) {
    int[] tile = getTileRegion(id);
    if (canvas.tileAt(tile[0], tile[1]) == type) { return true; }
    return false;
  }

  /**
   * Skips slot 0 and casts the first active sprite. The cast throws if that sprite is not a
   * BossSprite.
   */
  BossSprite findMarker() {
    if (canvas.sprites.length > 1) {
      for (int i = 1; i < canvas.sprites.length; i++) {
        if (((Sprite) canvas.sprites[i]).active) {
          return (BossSprite)canvas.sprites[i];
        }
      }
      return null;
    }
    return null;  }
    
  abstract void updateSelf();
  
  void paint(Graphics g) {
    drawParts(g);
    // Advance the animation only in game modes 2 and 4
    if (canvas.gamePhase == 2 || canvas.gamePhase == 4) { frameIndex++; }
  }
  
  void drawParts(Graphics g) {
    short[] src = GameLoader.moverParts[section][frame];
    short[] temp = new short[4];
        int offX = canvas.cameraX;
        int offY = canvas.cameraY;
    for (int i = 0; i < src.length / 4; i++) {
      int p = i * 4;
      // A block reference of -3 reads moverClips entries 8 to 11.
      int blk = (Math.abs(src[p + 1]) - 1) * 4;
      for (int k = 0; k < 4; k++) {
        temp[k] = GameLoader.moverClips[section][blk + k];
      }
      // Facing 0 mirrors the part about posX and subtracts its clip width so it ends where the
      // unflipped part would begin.
      drawX =
        (getFlag((byte)0) == 1 ?
          (posX + src[p + 2]) - offX
        : (posX - src[p + 2]) - temp[2] - offX);
      drawY = (posY + src[p + 3]) - offY;
      byte flag = Sprite.quadrant(src[p], src[p + 1]);
      sprite = canvas.introImages[Math.abs(src[p])];

      // Runs before each part is drawn so subclasses can shift drawX/drawY, as Projectile does.
      prepareDraw();
      
      if (getFlag((byte)0) == 1) {
        GameLoader.drawSprite(g, temp, drawX, drawY, flag, sprite);
      } else {
        GameLoader.drawSpriteFlipH(g, temp, drawX, drawY, flag, sprite);
      }
    }
  }
  
  abstract void onStep();
  
  abstract void tick(int i);

  void update() {
    if (isTouching()) { onStep(); }
    tick(scriptIndex);
    // pauseTimer 0 means no pause. Otherwise it counts up once per update and clears both fields
    // when its old value passes pauseLimit; from 1 with limit 3 that takes four updates.
    if (pauseTimer != 0) {
      if (pauseTimer++ > pauseLimit) {
        pauseTimer = 0;
        pauseLimit = 0;
      }
    }
  }

  abstract boolean isTouching();
  
  abstract void setAction(byte a);

  int[] getBounds() { return null; }

  /**
   * Returns the action for a mode, or -1 when this kind has none. Plain kinds accept modes 0 and
   * TILE_EXIT, wired kinds only 0, and any other kind none.
   */
  byte mapAction(byte mode) {
    switch (kind) {
      case KIND_PLAIN:
        switch (mode) {
          case 0: return 0;
          case TILE_EXIT: return TILE_EXIT;
          default: return -1;
        }
      case KIND_WIRED:
        switch (mode) {
          case 0: return 0;
          default: return -1;
        }
    }

    return -1;
  }
  
  void translate(int x, int y) { posX += x; posY += y; } 
  
  int[] getPosition(boolean isTarget) {
    int aX = isTarget ? targetX : posX;
    int aY = isTarget ? targetY : posY;

    int shiftX = 0, offsetY = 0, shrinkW = 0, aY2 = 0;
    
    // Offset of the box's left edge from the anchor, mirrored when facing 0. Offset 2 with width
    // 10 spans 102..112 at posX 100 facing 1, and 88..98 facing 0.
    int aX2 = (getFlag((byte)0) == 1 ? GameLoader.moverBoxOffsets[section][action << 1]
      : -(GameLoader.moverBoxSizes[section][action << 1] + GameLoader.moverBoxOffsets[section][action << 1]));
    
    // Per-frame box adjustments on level 0
    if (section == 0) {
      if (action == 4) {
        if (frame == 9) { shiftX = getFlag((byte)0) == 1 ? 10 : -10; }
        // A negative aY2 moves the box top down by 16 and cuts its height by 16, so the bottom
        // stays at the anchor.
        if (frame == 10 || frame == 11 || frame == 12 || frame == 13) { aY2 = -16; }
      } else if (action == 5 && frame == 9) {
        shrinkW = getFlag((byte)0) == 1 ? 6 : 6;
        shiftX = getFlag((byte)0) == 1 ? 6 : -6;
      }
    }
    
    // Result is {left, top, width, height}, and the anchor Y is the box's bottom edge.
    return new int[] 
      {aX + aX2 + shiftX, aY - GameLoader.moverBoxSizes[section][(action << 1) + 1] - aY2, GameLoader.moverBoxSizes[section][action << 1] - shrinkW, GameLoader.moverBoxSizes[section][(action << 1) + 1] + aY2};
  }
  
  int[] getAttackBox() {
    if (GameLoader.attackSets == null) { return null; }
    int lvl = 0;

    // Base-layer movers read the tables of their own section; any other layer reads table set 11,
    // the section Projectile uses.
    lvl = layer == Mover.LAYER_BASE ? section : 11;
    
    byte frameAction = GameLoader.attackSets[lvl][action];
    // Null when there's no attack table, when the action has no frame set (-1) or when the current
    // frameIndex has no box (-1).
    if (frameAction == -1 || GameLoader.attackFrames[lvl][frameAction][frameIndex] == -1) { return null; }
    byte boxId = GameLoader.attackFrames[lvl][frameAction][this.frameIndex];
    
    int[] box = new int[4];
    box[0] = posX + GameLoader.attackBoxes[lvl][boxId][0];
    box[1] = posY + GameLoader.attackBoxes[lvl][boxId][1];
    box[2] = GameLoader.attackBoxes[lvl][boxId][2];
    box[3] = GameLoader.attackBoxes[lvl][boxId][3];
    
    // Facing 0 mirrors the box about posX, so its right edge sits at posX minus the stored X
    // offset.
    if (getFlag((byte)0) == 0) { 
      box[0] = posX - GameLoader.attackBoxes[lvl][boxId][0] - box[2];
    }
    
    return box;
  }
  
  int[] getFootBox() {
    if (GameLoader.attackSets == null) { return null; }
    
    byte frameAction = GameLoader.attackSets[section][action];
    if (frameAction == -1 || GameLoader.attackFrames[section][frameAction][frameIndex] == -1) { return null; }
    byte boxId = GameLoader.attackFrames[section][frameAction][this.frameIndex];
    
    int[] box = new int[4];
    box[0] = posX + GameLoader.attackBoxes[section][boxId][0];
    box[1] = posY + GameLoader.attackBoxes[section][boxId][1];
    box[2] = GameLoader.attackBoxes[section][boxId][2];
    box[3] = GameLoader.attackBoxes[section][boxId][3];
    
    if (getFlag((byte)0) == 0) { 
      box[0] = posX - GameLoader.attackBoxes[section][boxId][0] - box[2];
    }
    
    return box;
  }
  
  /**
   * Gives {column, row} for one probe point of the target box: 0 top-left, 1 bottom-left, 2
   * top-right, 3 bottom-right, 4 one tile above the box top, 5 the target anchor, 6 the box top at
   * targetX, 7 one tile above the anchor.
   */
  int[] getTileRegion(int side) {
    int[] pos = getPosition(true);
    int boxX = 0, boxY = 1, boxW = 2, boxH = 3;
    int x = 0;
    int y = 0;
    switch (side) {
      case 0: 
        x = pos[boxX]; 
        y = pos[boxY];
        break;
      case 1: 
        x = pos[boxX]; 
        // Subtracting 1 keeps the bottom row inside the box; the right side uses x + width with no
        // such step.
        y = pos[boxY] + pos[boxH] - 1;
        break;
      case 2:
        x = pos[boxX] + pos[boxW];
        y = pos[boxY];
        break;
      case 3: 
        x = pos[boxX] + pos[boxW]; 
        y = pos[boxY] + pos[boxH] - 1;
        break;
      case 4: x = targetX; y = targetY - GameLoader.moverBoxSizes[section][(action << 1) + 1] - 16; break;
      case 5: x = targetX; y = targetY; break;
      case 6: x = targetX; y = targetY - GameLoader.moverBoxSizes[section][(action << 1) + 1]; break;
      case 7: x = targetX; y = targetY - 16; break;
    }

    return new int[] { canvas.tileCoord(x), canvas.tileCoordAlt(y) };
  }
  
  boolean tryGrab() {
    // Grab the touching hook
    if (canvas.colliders != null) {
      if (!hasHook()) {
        Hook collision = canvas.findHook(getPosition(true));
        
        if (collision != null) {
          if (collision.action == 1) {
            // Grabs only a hook in action 1, while not rising, when the current box doesn't
            // overlap the hook bounds lowered by 1 px, and with posY no more than 1 px below the
            // hook top.
            boolean fall = velY >= 0,
              top = !overlapsBox(collision.getBounds()[0], collision.getBounds()[1] + 1, collision.getBounds()[2], collision.getBounds()[3], getPosition(false)),
                  correct = posY <= collision.getBounds()[1] + 1;
            
            if (fall && top && correct) { 
              attachHook(collision); 
              setAction(mapAction(TILE_EXIT));
              // Snaps the mover onto the hook, 1 px under its top edge.
              targetY = collision.getBounds()[1] + 1;
              return true;
            }
          }
        }
      } else {
        
        // Lets go once the boxes stop overlapping or the mover drops more than 1 px below the hook
        // top. Both paths still return false.
        if (!overlapsBoxes(getPosition(false), hook.getBounds())) {
          releaseHook();
        } else if (posY > hook.getBounds()[1] + 1) {
          releaseHook();
        }
      }
    }
    
    return false;  
  }
  
  boolean tryRope() {
    // Grab the touching rope
    if (canvas.colliders != null) {
      if (!hasRope()) {
        Mover2 collision = canvas.findRope(getPosition(true));
        
        if (collision != null) {
          // Same test as for hooks but with 5 px of slack: bounds lowered by 5 and posY up to 5 px
          // below the rope top.
          boolean fall = velY >= 0,
            top = !overlapsBox(collision.getBounds()[0], collision.getBounds()[1] + 5, collision.getBounds()[2], collision.getBounds()[3], getPosition(false)),
              correct = posY <= collision.getBounds()[1] + 5;
          
          if (fall && top && correct) { 
            // Grabbing wakes a rope of subKind 11 and moves an idle rope (action 0) to action 8.
            // Releasing puts action 8 back to 0.
            if (collision.subKind == 11) { collision.active = true; } // Activate
            if (collision.action == 0) { collision.action = 8; }
            
            attachRope(collision); 
            setAction(mapAction(MODE_IDLE));
            targetY = collision.getBounds()[1] + 1;

            return true;
          }
          
        }
      } else {
        
        if (!overlapsBoxes(getPosition(false), rope.getBounds())) {
          if (rope.action == 8) { rope.action = 0; }
          
          releaseRope();
        } else if (posY > rope.getBounds()[1] + 4) {
          if (rope.action == 8) { rope.action = 0; }
          
          releaseRope();
        }
      }
    }
    
    return false;  
  }
  
  /**
   * Links are two-way: the mover keeps the reference and the other side is told its holder.
   * Release clears both, so it must only run while hasRope/hasHook is true.
   */
  void attachRope(Mover2 m) { rope = m; m.setTarget(this); }
  void attachHook(Hook h) { hook = h; h.setCollision(this); }
  
  void releaseHook() { hook.setCollision((Mover)null); hook = null; }
  void releaseRope() { rope.setTarget(null); rope = null; }
  void setRope(Mover2 m) { rope = m; m.setTarget(this); }
  /**
   * Clears only the given rope's link; the rope field stays as it is.
   */
  void detachRope(Mover2 target) { target.setTarget(null); target = null; }
  boolean hasRope() { return rope != null; }
  boolean hasHook() { return hook != null; }
  
  /**
   * Even val reads bit 0 of flags, odd val reads bit 1.
   */
  byte getFlag(byte val) {
    if ((val & 1) == 0) { return (byte)(flags & 1); }
    return (byte)((flags >>> 1) & 1);
  }
  
  /**
   * Replaces one bit and keeps the other, so val must be 0 or 1; a 2 with an even type would also
   * set bit 1. When this is the player, the canvas refreshes it.
   */
  void setFlagBits(byte type, byte val, int redraw) {
    if ((type & 1) == 0) { 
      flags &= 2;
      flags |= val; 
    } else { 
      flags &= 1;
      flags |= val << 1; 
    }

    if (this.equals(canvas.player)) { canvas.refreshPlayer(); }
  }
  
  void setFlagBitsQuiet(byte type, byte val) {
    if ((type & 1) == 0) { 
      flags &= 2;
      flags |= val; 
    } else { 
      flags &= 1;
      flags |= val << 1; 
    }

    if (this.equals(canvas.player)) { canvas.refreshPlayer(); }
  }
  
  boolean containsByte(int v, byte[] list) {
    for (int i = 0; i < list.length; i++) {
      if (v == list[i]) { return true; }
    }
    
    return false;
  }
  
  /**
   * With facing 1 returns -|v|, otherwise |v|, e.g. -5 gives -5 and 5. absIfLeft returns the
   * opposite sign.
   */
  int negateIfLeft(int v) {
    v = Math.abs(v);
    return (getFlag((byte)0) == 1 ? -v : v);
  }
  
  int absIfLeft(int v) {
    v = Math.abs(v);
    return (getFlag((byte)0) == 1 ? v : -v);
  }
}
