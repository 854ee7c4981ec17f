/*
 * Short-lived map object that stays inactive until init places it, with behaviour chosen by
 * action. Action 7 stays still, action 1 (MODE_A) can sway and home on a fixed screen point, and
 * any other action drops onto the floor. prepareDraw shifts the inherited drawing for sway and for
 * pinning to the screen.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public class Projectile extends Sprite {
  byte kind; Effect partner = null;
  int fallSpeed = 0, state, 
        STATE_IDLE = 1, STATE_ACTIVE = 2, STATE_DEAD, 
        MODE_A = 1, MODE_B = 2, MODE_C = 3, MODE_D = 4, counterA = 0, counterB = 0;
  static final byte swayTable[] = { -3, -2, -1, 3, 2, 1 };
  int maxSpeed, startY, spawnX, spawnY, phase;
  final int SIZE_SMALL = 1, SIZE_MEDIUM = 2, SIZE_LARGE = 3;

  Projectile() {
    active = false;
  }

  void init(int x, int y, byte a, int state) {
    posX = x;
    posY = y;
    boxWidth = 15;
    boxHeight = 15;
    action = a;
    section = 11;
    fallSpeed = 7;
    this.state = state;
    
    // MODE_A starts at up to 12 px per tick in phase 1. Action 7 only gets a bigger 20x20 box.
    if (action == MODE_A) { velX = 3; velY = 5; maxSpeed = 12; phase = 1; }
    if (action == 7) {
      boxWidth = 20;
      boxHeight = 20;
      phase = 1;
    }

    active = true;
  }

  void updateSelf() {
    if (action == 7) { return; }

    if (action != MODE_A) {
      posY += fallSpeed;

      // Floor probe columns span the box centred on posX, 2 px in from each side, e.g. posX 100
      // and width 15 test tileCoord(95)..tileCoord(105).
      int min = canvas.tileCoord(posX - (boxWidth / 2) + 2), max = canvas.tileCoord(posX + (boxWidth / 2) - 2),
        mayY = canvas.tileCoord(posY);
      boolean floor = false;

      for (int x = min; x <= max; x++) {
        if (Mover.isWalkable(canvas.tileAt(x, mayY), velY)) {
          floor = true;
          posY = mayY * 16;
          velY = 0;
          break;
        }
      }

      // Setting fallSpeed to 0 keeps the projectile resting on the tile top from then on.
      if (floor) { posY = mayY * 16; velY = 0; fallSpeed = 0; }
      return;
    }

    if (state == STATE_ACTIVE) { sway(); }

    // Home in on the target point
    if (phase == 3) {
      int desX = 0, desY = 0;
      switch (action) {
        case 0: desX = 240 - 20 + canvas.cameraX; desY = 30 + canvas.cameraY; break;
        case 1: desX = 126 + canvas.cameraX; desY = 4 + canvas.cameraY; break;
      }

      int dir = GameLoader.computeDirection(desX - posX, desY - posY);
      // Shifting by 6 divides by 64, so table entries are in 64ths. A quarter turn is 10 of the 40
      // direction steps, which makes the second lookup give the Y part.
      velX = (maxSpeed * GameLoader.cosTable[dir]) >> 6;
      velY = (maxSpeed * GameLoader.cosTable[(dir + 10) % 40]) >> 6;
      posX += velX;
      posY += velY;
      
      // Phase 3 ends, switching to phase 2, once the 15x15 box at the position overlaps the 8x8
      // box at the destination.
      if (overlapsBoxes(getCenterBox(), getSpawnBox(action))) { phase = 2; }
    }
  }

  int[] getBounds() { 
    if (action == 7) { return new int[] {posX + 4, posY + 4, boxWidth, boxHeight}; }
    // Centred on posX with its bottom at posY; action 7 instead starts 4 px right of and below the
    // position.
    return new int[] { posX - (boxWidth / 2), posY - boxHeight, boxWidth, boxHeight }; 
  }
  
  int[] getCenterBox() { return new int[] { posX, posY, 15, 15 }; }
  
  int[] getSpawnBox(int a) {
    int x = 0, y = 0;
    switch (a) {
      case 0: x = 240 - 20 + canvas.cameraX; y = 30 + canvas.cameraY; break;
      case 1: x = 132 + canvas.cameraX; y = 2 + canvas.cameraY; break;
    }

    return new int[] { x, y, 8, 8 };
  }

  int[] getHitbox(int a) {
    switch (a) {
      case SIZE_SMALL: return new int[] { canvas.cameraX, canvas.cameraY, 240, 1 };
      case SIZE_MEDIUM: return new int[] { 2 + canvas.cameraX, canvas.cameraY, 10, 10 };
    }

    return null;
  }
  

  void paint(Graphics g) {
    super.paint(g);
  }

  void prepareDraw() {
    if (state == STATE_ACTIVE) {
      drawY += swayOffset;
    }

    if (action == MODE_A && phase == 2) {
      // Cancels world and camera: drawX - posX is partOffset - cameraX, so the part lands at
      // partOffset + 156 on screen, and likewise Y at partOffset + 30.
      drawX = (drawX - posX) + canvas.cameraX + 156;
      drawY = (drawY - posY) + canvas.cameraY + 30;
      
    }
  }

  byte[] bounceOffsets = { 0, 0, 1, 1, 0, 0, 1, 1 };
  int swayCounter = 0, swayOffset = 0, steps, extraStep;

  /**
   * From zero, it rises 9+8+...+3 = 42 px over seven calls, then sinks 1, 2, 3 px and then 5, 6,
   * 7... px until the offset reaches zero on the sixteenth call. There steps and the offset reset
   * and the state turns idle.
   */
  public void sway() {
    if (steps++ < 7) {
      swayOffset -= 10 - (steps);
    } else {
      
      swayOffset += steps - 7 + extraStep;
      if (steps >= 10) { extraStep = 1; } else { extraStep = 0; }
      
      if (swayOffset >= 0) { 
        steps = 0;
        swayOffset = 0;
        state = STATE_IDLE;
      }
    }
  }

  void reset() {
    active = false;
    if (partner != null) { partner.active = false; }
  }
}
