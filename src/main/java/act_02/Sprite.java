/*
 * Base for animated map objects. It holds static canvas and loader references shared by all
 * sprites, which setup must fill before any sprite draws or measures itself. It also provides box
 * overlap helpers and drawing from the GameLoader part tables. Each frame part names a picture, a
 * clip and an offset from posX/posY. paint walks the parts, picks plain or mirrored drawing
 * through getDrawMode, and lets subclasses adjust drawX/drawY in prepareDraw just before each
 * draw.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {

    static void setup(GameCanvas c, GameLoader gl) {
        canvas = c;
        loader = gl;
    }

    /**
     * A null box, such as one from Effect.getActiveBounds, counts as no overlap.
     */
    static boolean overlapsBox(int px, int py, int pw, int ph, int[] box) {
        if (box == null) {
            return false;
        }
        return px < box[0] + box[2] &&
                px + pw > box[0] &&
                py < box[1] + box[3] &&
                py + ph > box[1];
    }

    /**
     * Strict comparisons make boxes that only share an edge miss: {0,0,10,10} and {10,0,5,5} fail
     * on 0 + 10 > 10.
     */
    static boolean overlapsBoxes(int[] a, int[] b) {
        if (a == null || b == null) {
            return false;
        }
        return a[0] < b[0] + b[2] &&
                a[0] + a[2] > b[0] &&
                a[1] < b[1] + b[3] &&
                a[1] + a[3] > b[1];
    }

    /**
     * Tests a rectangle against the 16-pixel map cell at column gx, row gy; cell 2,0 spans x 32 up
     * to 48.
     */
    static boolean overlapsCell(int gx, int gy, int px, int py, int pw, int ph) {
        return gx * 16 < px + pw &&
                gx * 16 + 16 > px &&
                gy * 16 < py + ph &&
                gy * 16 + 16 > py;
    }

    static boolean overlapsRects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return overlapsBoxes(new int[]{ax, ay, aw, ah}, new int[]{bx, by, bw, bh});
    }

    // Box as {x, y, width, height}, taken from the per-action tables of the current section
    int[] getBounds() {
        // Both tables hold two values per action, so action 3 reads entries 6 and 7.
        return new int[]{
                posX + GameLoader.boxOffsets[section][action << 1],
                posY + GameLoader.boxOffsets[section][(action << 1) + 1],
                GameLoader.boxSizes[section][action << 1],
                GameLoader.boxSizes[section][(action << 1) + 1]
        };
    }

    // Encodes the signs of the two values as 0..3
    static byte quadrant(int x, int y) {
        if (x >= 0 && y >= 0) {
            return 0;
        } else if (x >= 0 && y < 0) {
            return 1;
        } else if (x < 0 && y >= 0) {
            return 2;
        } else {
            return 3;
        }
    }

    void setAction(int newAction) {
        frameIndex = 0;
        // frameIndex is cleared first so that the first frame of the new action is read.
        frame = GameLoader.actionFrames[section][newAction][frameIndex];
        action = (byte) newAction;
    }

    void updateFrame() {
        // Wraps to the first frame once frameIndex has been advanced past the last one.
        if (frameIndex > GameLoader.actionFrames[section][action].length - 1) {
            frameIndex = 0;
        }
        frame = GameLoader.actionFrames[section][action][frameIndex];
    }

    /**
     * Mode 0 draws as is, 1 mirrors horizontally and 2 mirrors vertically; any other value draws
     * nothing.
     */
    byte getDrawMode() {
        return 0;
    }

    /**
     * Hook that runs after drawX and drawY are computed and before each part is drawn.
     */
    void prepareDraw() {
    }

    abstract void updateSelf();

    void paint(Graphics g) {
        if (visible) {
            updateFrame();
            short[] part = GameLoader.frameParts[section][frame];
            byte quad = 0;
            int rawPic = 0;
            // Each part is four shorts: picture id, clip id, x offset, y offset
            for (int i = 0; i < part.length / 4; i++) {
                // Clip ids are 1-based and may be negative. The signs of the picture and clip ids
                // feed quadrant, while their absolute values pick the image and clip.
                short[] clip = GameLoader.frameClips[section][Math.abs(part[(i * 4) + 1]) - 1];
                quad = quadrant(part[i * 4], part[(i * 4) + 1]);
                rawPic = Math.abs(part[i * 4]);
                curImage = canvas.titleImages[rawPic];
                if (curImage == null) {
                    System.out.println("PIC NOT EXIST picId = " + rawPic + " SP = " + (canvas.currentLevel + 1) + " pic  =   " + section);
                } else if (curImage != null) {
                    switch (getDrawMode()) {
                        case 0:
                            drawX = posX + part[(i * 4) + 2] - canvas.cameraX;
                            drawY = posY + part[(i * 4) + 3] - canvas.cameraY;
                            prepareDraw();
                            GameLoader.drawSprite(g, clip, drawX, drawY, quad, curImage);
                            break;
                        case 1:
                            // Mirrors around posX so the part ends where it would otherwise start;
                            // posX 100, offset 10 and width 20 give x 70.
                            drawX = (posX - part[(i * 4) + 2]) - clip[2] - canvas.cameraX;
                            drawY = posY + part[(i * 4) + 3] - canvas.cameraY;
                            prepareDraw();
                            GameLoader.drawSpriteFlipH(g, clip, drawX, drawY, quad, curImage);
                            break;
                        case 2:
                            drawX = posX + part[(i * 4) + 2] - canvas.cameraX;
                            drawY = (posY - part[(i * 4) + 3]) - clip[3] - canvas.cameraY;
                            prepareDraw();
                            GameLoader.drawSpriteFlipV(g, clip, drawX, drawY, quad, curImage);
                            break;
                    }
                }
            }
        }
        // Advanced even when the sprite is not visible, so hidden sprites keep animating in step.
        frameIndex++;
    }

    Image getImage(int imgId) {
        Image img = null;
        switch (imgId) {
            // Picture 50 always falls through to the log and the null return, and Effect.paint
            // skips such parts.
            case 50:
                img = null;
                break;
            default:
                img = canvas.titleImages[imgId];
                break;
        }
        if (img != null) {
            return img;
        }
        System.out.println("PIC NOT EXIST picId = " + imgId + " SP = " + (canvas.currentLevel + 1) + "PIC = " + section + "action =  " + action);
        return null;
    }

    byte[] bytes;
    int posX;
    int posY;
    int velX;
    int velY;
    int dir;
    byte action;
    int frameIndex;
    byte frame;
    int drawX;
    int drawY;
    short boxWidth;
    short boxHeight;
    boolean active;
    boolean visible;
    int section;
    static GameCanvas canvas;
    static GameLoader loader;
    int spareB;
    int spareC;
    boolean spareFlag;
    {
        visible = true;
        drawX = 0;
        drawY = 0;
    }
    Image curImage;
    {
        curImage = null;
    }
}
