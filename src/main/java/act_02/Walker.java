/*
 * Moves block-like bodies on the tile map in section 2, with posX as the horizontal center and
 * posY as the bottom edge. updateSelf applies gravity and lands the body on floor tiles, on other
 * walkers or on gates. It also pushes the body out of side walls. tryWalk and tryStep move it
 * sideways only while it is not falling. tryWalk also refuses to push into another walker or to
 * move while carrying one, and it starts a fall where the floor runs out.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public class Walker extends Sprite {

    Walker(byte spawnSlot) {
        // Row spawnSlot of bossData gives x, y and the starting action; action 3 uses a narrower
        // 26-pixel box.
        posX = GameLoader.bossData[spawnSlot][0];
        posY = GameLoader.bossData[spawnSlot][1];
        action = (byte) GameLoader.bossData[spawnSlot][2];
        switch (action) {
            case 3:
                boxWidth = 26;
                boxHeight = 33;
                break;
            default:
                boxWidth = 30;
                boxHeight = 33;
                break;
        }
        section = 2;
        active = true;
    }

    void setStandingOn(Actor a) {
        standingOn = a;
    }

    boolean isStandingOn() {
        return standingOn != null;
    }

    void updateSelf() {
        boolean onGround = false;
        // Taken before the vertical move, so the gate checks below use the previous position.
        int[] box = getBounds();
        posY += velY;
        // Gravity: land on a floor tile or keep accelerating downward
        int leftCol = canvas.tileCoord(posX - boxWidth / 2 + 2);
        int rightCol = canvas.tileCoord(posX + boxWidth / 2 - 2);
        int footRow = canvas.tileCoord(posY);
        for (int c = leftCol; c <= rightCol; c++) {
            int tile = canvas.tileAt(c, footRow);
            if (Mover.isSolidBelow(tile, velY)) {
                onGround = true;
                // Snaps the bottom to the top of the foot row; row 5 gives posY 80.
                posY = footRow * 16;
                velY = 0;
                break;
            }
        }
        if (!onGround) {
            // Falling speeds up by 4 per update, up to 16: 4, 8, 12, 16.
            velY += 4;
            if (velY >= 16) {
                velY = 16;
            }
        }

        if (velY > 0) {
            for (int i = 0; i < canvas.walkers.length; i++) {
                // equals is not overridden in Walker or Sprite, so this skips only the walker
                // itself.
                if (canvas.walkers[i].active && !equals(canvas.walkers[i]) &&
                        overlapsBoxes(getBounds(), canvas.walkers[i].getBounds()) &&
                        posY < canvas.walkers[i].posY) {
                    onGround = true;
                    // Puts the bottom one pixel below the lower walker's top so the two stack.
                    posY = canvas.walkers[i].posY - canvas.walkers[i].boxHeight + 1;
                    velY = 0;
                }
            }
        }

        if (canvas.gates != null) {
            for (int i = 0; i < canvas.gates.length; i++) {
                // Only gates overlapping the pre-move box count, and only while posY is positive.
                // If several overlap, the last one in the array becomes standingOn.
                if (posY <= 0 || !overlapsBoxes(canvas.gates[i].getBounds(), box)) {
                    continue;
                }
                setStandingOn(canvas.gates[i]);
                posY = (canvas.gates[i].posY - canvas.gates[i].boxHeight) + 8;
                canvas.gates[i].attachTo(this);
            }
            // Drops the gate once the boxes separate, so isStandingOn turns false.
            if (standingOn != null && !overlapsBoxes(box, standingOn.getBounds())) {
                standingOn = null;
            }
        }

        int rightTile = canvas.tileCoord(posX + boxWidth / 2);
        // Side walls are tested at mid-height only, and a blocking tile pushes the body flush
        // against it. For example, width 30 and right tile 10 give posX 145.
        int mid = canvas.tileCoordAlt(posY - boxHeight / 2);
        if (Mover.isBlocking(canvas.tileAt(rightTile, mid))) {
            posX = rightTile * 16 - boxWidth / 2;
        }
        int leftTile = canvas.tileCoord(posX - boxWidth / 2);
        if (Mover.isBlocking(canvas.tileAt(leftTile, mid))) {
            posX = ((leftTile + 1) * 16) + boxWidth / 2;
        }
        dir = 0;
    }

    boolean isHittingPlayer(int[] playerBox) {
        // The hit box is twice boxWidth wide, centered on posX, with its top 3 pixels trimmed.
        int[] myBox = {
                posX - boxWidth,
                (posY - boxHeight) + 3,
                boxWidth * 2,
                boxHeight - 3
        };
        if (!overlapsBoxes(playerBox, myBox)) {
            return false;
        }
        // Even on overlap, this is false when the player is strictly right of the walker with flag
        // 0 equal to 1, or strictly left with flag 0 equal to 0.
        return (posX >= canvas.player.posX || canvas.player.getFlag((byte) 0) != 1) &&
               (canvas.player.posX >= posX || canvas.player.getFlag((byte) 0) != 0);
    }

    void paint(Graphics g) {
        super.paint(g);
    }

    boolean tryWalk(int dx) {
        if (velY > 0) {
            return false;
        }
        int newX = posX + dx;
        dir = dx;
        // Only rows strictly between the head and foot rows are checked, so the floor under the
        // body never counts as a wall.
        int topRow = canvas.tileCoordAlt(posY - boxHeight) + 1;
        int bottomRow = canvas.tileCoordAlt(posY) - 1;
        int wallTile = dx > 0 ? canvas.tileCoord(newX + boxWidth / 2) : canvas.tileCoord(newX - boxWidth / 2);
        for (int r = topRow; r <= bottomRow; r++) {
            if (Mover.isBlocking(canvas.tileAt(wallTile, r))) {
                if (dx > 0) {
                    newX = wallTile * 16 - boxWidth / 2;
                } else if (dx < 0) {
                    newX = ((wallTile + 1) * 16) + boxWidth / 2 - 1;
                }
                posX = newX;
                return false;
            }
        }
        int[] myBox = {newX - boxWidth / 2, posY - boxHeight, boxWidth, boxHeight};
        for (int i = 0; i < canvas.walkers.length; i++) {
            // Touching another walker's foot strip cancels the whole move.
            if (canvas.walkers[i].active && !equals(canvas.walkers[i]) &&
                    canvas.walkers[i].hitsFeet(myBox)) {
                if (newX < canvas.walkers[i].posX) {
                    int edge = canvas.walkers[i].posX - canvas.walkers[i].boxWidth / 2 - boxWidth / 2;
                } else {
                    int edge = canvas.walkers[i].posX + canvas.walkers[i].boxWidth / 2 + boxWidth / 2;
                }
                return false;
            }
            // A walker standing on this one, with a higher bottom and overlapping boxes, pins it
            // in place.
            if (canvas.walkers[i].active && !equals(canvas.walkers[i]) &&
                    overlapsBoxes(getBounds(), canvas.walkers[i].getBounds()) &&
                    canvas.walkers[i].posY < posY) {
                dir = 0;
                return false;
            }
        }

        // Walk every pixel of the step; start falling where no floor tile is found
        if (dx != 0) {
            int end = Math.max(posX, newX);
            for (int x = Math.min(posX, newX); x <= end; x++) {
                int leftCol = canvas.tileCoord(x - boxWidth / 2 + 2);
                int rightCol = canvas.tileCoord(x + boxWidth / 2 - 2);
                int footRow = canvas.tileCoord(posY);
                boolean standing = false;
                for (int c = leftCol; c <= rightCol; c++) {
                    int tile = canvas.tileAt(c, footRow);
                    // Only tile values 2, 4 and -2 count as floor in this scan.
                    switch (tile) {
                        case 2:
                        case 4:
                        case -2:
                            standing = true;
                            posY = footRow * 16;
                            velY = 0;
                            break;
                    }
                    if (standing) {
                        break;
                    }
                }
                if (standing) {
                    continue;
                }
                // At the first column without floor, the fall starts and the scan stops, but the
                // move still completes and true is returned.
                velY += 4;
                if (velY >= 16) {
                    velY = 16;
                }
                break;
            }
        }
        posX = newX;
        return true;
    }

    /**
     * Applies only tryWalk's wall test, with no walker or floor checks.
     */
    boolean tryStep(int dx) {
        if (velY > 0) {
            return false;
        }
        int newX = posX + dx;
        dir = dx;
        int topRow = canvas.tileCoordAlt(posY - boxHeight) + 1;
        int bottomRow = canvas.tileCoordAlt(posY) - 1;
        int wallTile = dx > 0 ? canvas.tileCoord(newX + boxWidth / 2) : canvas.tileCoord(newX - boxWidth / 2);
        for (int r = topRow; r <= bottomRow; r++) {
            if (Mover.isBlocking(canvas.tileAt(wallTile, r))) {
                if (dx > 0) {
                    newX = wallTile * 16 - boxWidth / 2;
                } else if (dx < 0) {
                    newX = ((wallTile + 1) * 16) + boxWidth / 2 - 1;
                }
                posX = newX;
                return false;
            }
        }
        posX = newX;
        return true;
    }

    boolean hitsFeet(int[] box) {
        // Two strips at the outer edges, 2 pixels wide and 15 tall, starting 8 pixels below the
        // top.
        int[] leftFoot = {posX - boxWidth / 2, posY - boxHeight + 8, 2, 15};
        int[] rightFoot = {posX + boxWidth / 2 - 2, posY - boxHeight + 8, 2, 15};
        if (overlapsBoxes(box, leftFoot) || overlapsBoxes(box, rightFoot)) {
            return true;
        }
        return false;
    }

    /**
     * Gate currently carrying this walker, set in updateSelf and cleared once their boxes stop
     * overlapping.
     */
    Actor standingOn;
}
