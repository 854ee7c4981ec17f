/*
 * Runs short-lived animated effects held in the canvas.bullets pool. Each spawn overload claims an
 * inactive slot and resets its position, animation and visibility. paint then draws one frame per
 * call and deactivates the effect once its loop count runs out. updateSelf fires game events when
 * certain section and action pairs reach particular frames, such as a random drop for a boss
 * owner. Those checks compare frame and frameIndex, so they see whatever paint last left behind.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Effect extends Sprite {

    Effect() {
        active = false;
    }

    static void spawn(int px, int py, int loops, int sec, int act) {
        // Reuses a pooled slot; when findInactive returns null nothing is spawned. The cast
        // assumes canvas.bullets holds Effect objects.
        Effect e = (Effect) canvas.findInactive(canvas.bullets);
        if (e != null) {
            e.posX = px;
            e.posY = py;
            // A negative count loops indefinitely. Both 0 and 1 end the effect after one pass,
            // because paint decrements before testing for <= 0.
            e.loopsLeft = (short) loops;
            e.section = sec;
            e.action = (byte) act;
            e.facing = 1;
            e.duration = 16;
            e.frameIndex = 0;
            e.active = true;
            e.hidden = false;
        }
    }

    static void spawn(int px, int py, int loops, int sec, int act, short durationVal) {
        Effect e = (Effect) canvas.findInactive(canvas.bullets);
        if (e != null) {
            e.posX = px;
            e.posY = py;
            e.loopsLeft = (short) loops;
            e.section = sec;
            e.action = (byte) act;
            e.facing = 1;
            e.duration = durationVal;
            e.frameIndex = 0;
            e.active = true;
            e.hidden = false;
        }
    }

    /**
     * Records the spawning sprite as owner, which updateSelf checks for a BossSprite. This
     * overload leaves duration as the reused slot last had it.
     */
    static void spawn(int px, int py, int loops, int sec, int act, Sprite parent) {
        Effect e = (Effect) canvas.findInactive(canvas.bullets);
        if (e != null) {
            e.posX = px;
            e.posY = py;
            e.loopsLeft = (short) loops;
            e.section = sec;
            e.action = (byte) act;
            e.facing = 1;
            e.active = true;
            e.hidden = false;
            e.frameIndex = 0;
            e.owner = parent;
        }
    }

    /**
     * Takes the facing from dir; paint mirrors parts around posX for any value other than 1.
     */
    static void spawnFacing(int px, int py, int loops, int sec, int act, int dir) {
        Effect e = (Effect) canvas.findInactive(canvas.bullets);
        if (e != null) {
            e.posX = px;
            e.posY = py;
            e.loopsLeft = (short) loops;
            e.section = sec;
            e.action = (byte) act;
            e.facing = (byte) dir;
            e.frameIndex = 0;
            e.active = true;
            e.hidden = false;
        }
    }

    /**
     * Section 9 effects have a box on one exact frame only (action 5, frame 34, frameIndex 5).
     * Otherwise null is returned, which overlapsBox and overlapsBoxes treat as no overlap.
     */
    int[] getActiveBounds() {
        switch (section) {
            case 9:
                if (action == 5 && frame == 34 && frameIndex == 5) {
                    return super.getBounds();
                }
                return null;
            default:
                return super.getBounds();
        }
    }

    int[] getBounds() {
        return super.getBounds();
    }

    void updateSelf() {
        if ((section == 13 && action == 0) || (section == 12 && action == 6)) {
            if (owner instanceof BossSprite) {
                // A drop roll happens on frame 2 at index 5 or on frame 31 at index 3; a drawn
                // value of -1 sends no event.
                if (((BossSprite) owner).enemyType == 2 && ((frame == 2 && frameIndex == 5) || (frame == 31 && frameIndex == 3))) {
                    eventCode = GameLoader.monsterDrops[GameLoader.randomInt(GameLoader.monsterDrops.length)];
                    if (eventCode != -1) {
                        canvas.sendEvent(posX, posY + 1, eventCode, 1);
                    }
                }
                if (((BossSprite) owner).enemyType == 1) {
                    if (canvas.currentLevel == 2) {
                        if (frame == 2 && frameIndex == 5) {
                            canvas.pickups = new Actor[1];
                            canvas.pickups[0] = new Actor(canvas.currentLevel, 0, 5, posX, posY);
                        }
                    } else if (canvas.currentLevel == 7) {
                        if (frame == 5 && frameIndex == 11) {
                            canvas.prepareEvent();
                        }
                    } else {
                        if (canvas.currentLevel == 9 || canvas.currentLevel == 13 || canvas.currentLevel == 17) {
                            if (frame == 5 && frameIndex == 11) {
                                canvas.prepareEvent();
                            }
                        }
                    }
                }
            }
        } else if (section == 15 && action == 1) {
            if (frame == 12 && frameIndex == 3) {
                canvas.player.initFrames();
            }
        } else if (section == 13 && action == 5) {
            // Set again on each call while this action runs.
            canvas.player.visible = false;
        }
    }

    void paint(Graphics g) {
        if (!hidden) {
            if (!active) {
                return;
            }
            updateFrame();
            short[] part = GameLoader.frameParts[section][frame];
            for (int i = 0; i < part.length / 4; i++) {
                int src2 = i * 4;
                short[] clip = GameLoader.frameClips[section][Math.abs(part[src2 + 1]) - 1];
                byte quad = quadrant(part[src2], part[src2 + 1]);
                Image img = getImage(Math.abs(part[src2]));
                if (img != null) {
                    // These effects follow the player
                    if (section == 9 && (action == 0 || action == 2) || (section == 15 && action == 0)) {
                        posX = canvas.player.posX;
                        posY = canvas.player.posY;
                    }
                    // Facing 1 places a part at posX plus its x offset; any other facing mirrors
                    // it around posX. For example, posX 100, offset 10 and clip width 20 give 110
                    // or 70 before the camera shift.
                    GameLoader.drawSprite(g, clip, facing == 1 ? (posX + part[src2 + 2]) - canvas.cameraX : ((posX - part[src2 + 2]) - clip[2]) - canvas.cameraX, (posY + part[src2 + 3]) - canvas.cameraY, quad, img);
                }
            }
            frameIndex++;
            // A negative loop count repeats forever; otherwise deactivate after the last loop
            if (loopsLeft >= 0 && frameIndex > GameLoader.actionFrames[section][action].length - 1) {
                loopsLeft--;
                if (loopsLeft <= 0) {
                    // These actions do not deactivate but switch to action 7 without resetting
                    // frameIndex. With loopsLeft then at 0, the effect passes here once more and
                    // reaches -1, after which action 7 repeats.
                    if (section == 13 && (action == 6 || action == 7)) {
                        action = 7;
                        return;
                    } else {
                        active = false;
                        return;
                    }
                }
            }
            return;
        }
    }
    short duration;
    byte facing;
    int spareInt;
    int spareCount;
    short loopsLeft;
    short spareShort;
    Sprite owner;
    /**
     * While true, paint neither draws nor advances the animation, though the effect stays active.
     */
    boolean hidden = false;
    /**
     * Last drop id drawn in updateSelf; -1 means none.
     */
    byte eventCode;
    static int spareStaticA;
    static int spareStaticB;
    String spareText;
}
