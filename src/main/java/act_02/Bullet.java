/*
 * Fires and moves pooled projectiles. create takes an inactive slot from a caller-supplied pool
 * through canvas.findInactive. It fills in origin, angle, growth dx, power, speed 5, animation
 * section and type (action), marks the slot active, and returns null when the pool is full. Each
 * tick updateSelf releases bullets outside the view, grows speed by dx and places the bullet at
 * its origin plus speed along its angle; types 8 and 10 also test the tiles below and, on contact,
 * stop, release and call canvas.setVelocity. paint draws the current frame's parts, mirrored when
 * moving left; the static owner, frameCount and fired are shared by all bullets.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pooled projectile; active marks a live slot. Position is recomputed each tick from the spawn
 * origin plus a distance along a fixed angle.
 */
public class Bullet extends Sprite
{

    Bullet()
    {
        // A new bullet starts as a free pool slot; only create activates it.
        super.active = false;
    }

    /**
     * Any bullet whose bounds leave the view is released. Action 0 with section 1 also sets
     * player.canBoost. The rest of the tick still runs after release.
     */
    void updateSelf()
    {
        if (action == 0 && super.section == 1)
        {
            if (!Sprite.overlapsBoxes(this.getBounds(), super.canvas.viewRect()))
            {
                super.canvas.player.canBoost = true;
                super.active = false;

            }

        } else if ((action == 1) || (action == 3) || (action == 6))
        {
            if (!Sprite.overlapsBoxes(this.getBounds(), super.canvas.viewRect()))
            {
                super.active = false;

            }
        } else if (!Sprite.overlapsBoxes(this.getBounds(), super.canvas.viewRect()))
        {
            super.active = false;

        }

        // speed accumulates dx, so it is a growing distance from the origin rather than a per-tick
        // step: dx 3 gives 8, 11, 14 after start value 5.
        this.speed += this.dx;
        // angle must be 0..39 to index the 40-entry cosTable. The product is scaled down by 64,
        // e.g. speed 5 and entry 64 give 5. The shift rounds negatives down: 5 * -1 >> 6 is -1,
        // not 0.
        this.velX = (this.speed * GameLoader.cosTable[this.angle]) >> 6;


        // Adding 10 reads the entry a quarter of the 40-step table ahead, giving the second axis
        // from the same table with the same >> 6 scaling.
        this.velY = (this.speed * GameLoader.cosTable[(this.angle + 10) % 40]) >> 6;
        // Position is rebuilt from the origin every tick instead of being incremented, so rounding
        // in the shifts never accumulates.
        this.posX = this.originX + this.velX;
        this.posY = this.originY + this.velY;

        if (action == 8)
        {
            // Type 8 samples a 56 px wide span, inset 2 px at each end.
            int halfWidth = 28;

            int startTile = super.canvas.tileCoord((this.posX - halfWidth) + 2);

            int endTile = super.canvas.tileCoord((this.posX + halfWidth) - 2);

            // The row tested lies 45 px below posY.
            int y = super.canvas.tileCoord(this.posY + 45);

            boolean landed = false;
            for (int i = startTile; i <= endTile; ++i)
            {
                int tile = super.canvas.tileAt(i, y);
                // The current velY is passed to isWalkable; a blocking tile also counts as
                // contact.
                if ((Mover.isWalkable(tile, velY)) || (Mover.isBlocking(tile)))
                {
                    landed = true;

                    // y * 16 is the pixel top of tile row y, so row 10 snaps posY to 160.
                    this.posY = y * 16;
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
            }
            if (landed)
            {
                this.posY = y * 16;
                this.velY = 0;
                this.velX = 0;
                this.dx = 0;

                super.active = false;

                // Contact releases the bullet and calls setVelocity(0, 5, 0, 5) on the canvas.
                super.canvas.setVelocity(0, 5, 0, 5);
            }

        }
        if (action == 10)
        {
            // Type 10 samples a narrower 44 px span at posY itself, and only walkable tiles count.
            int halfWidth = 22;
            int startTile = super.canvas.tileCoord((this.posX - halfWidth) + 2);
            int endTile = super.canvas.tileCoord((this.posX + halfWidth) - 2);
            int y = super.canvas.tileCoord(this.posY);
            boolean landed = false;
            for (int i = startTile; i <= endTile; ++i)
            {

                int tile = super.canvas.tileAt(i, y);

                if ((Mover.isWalkable(tile, velY)))
                {
                    landed = true;
                    this.posY = y * 16;
                    this.velY = 0;
                    this.velX = 0;
                    break;
                }
            }

            if (landed)
            {
                this.posY = y * 16;
                this.velY = 0;
                this.velX = 0;
                this.dx = 0;
                super.active = false;

                // Unlike type 8, type 10 also spawns an Effect at the landing point.
                Effect.spawn(this.posX, this.posY, 1, 13, 8);
                super.canvas.setVelocity(0, 5, 0, 5);
            }

        }
    }

    void paint(Graphics g)
    {
        // updateFrame runs first so frame is current before frameParts is indexed.
        this.updateFrame();

        short[] parts = GameLoader.frameParts[super.section][super.frame];


        // Each part is four shorts: picture id, clip id, x offset, y offset.
        for (int i = 0; i < (parts.length / 4); i++)
        {
            int frameIdx = (i * 4);

            // Clip ids are 1-based and may be negative; abs drops the sign, so clip id -3 selects
            // frameClips[section][2], while quadrant still reads the signed ids.
            short[] clip = GameLoader.frameClips[super.section][Math.abs(parts[frameIdx + 1]) - 1];

            int screenY = posY + parts[frameIdx + 3];

            screenY -= super.canvas.cameraY;

            int offsetX = parts[frameIdx + 2];

            int clipId = parts[frameIdx + 1];
            int picId = parts[frameIdx];

            byte drawFlag = super.quadrant(picId, clipId);

            this.image = super.canvas.titleImages[Math.abs(picId)];

            // Facing follows velX. When moving left the part is mirrored to the left of x: x
            // 100, offset 10, part width 20 draws at 70 before the camera shift.
            if (this.velX >= 0)
            {
                GameLoader.drawSprite(g, clip, posX + offsetX - super.canvas.cameraX, screenY, drawFlag, this.image);

            } else
            {
                GameLoader.drawSpriteFlipH(g, clip, posX - offsetX - GameLoader.frameClips[super.section][Math.abs(parts[frameIdx + 1]) - 1][2] - super.canvas.cameraX, screenY, drawFlag, this.image);
            }

        }

        // Painting advances frameIndex, so the animation moves only while the bullet is drawn.
        ++super.frameIndex;
    }

    int[] getBounds()
    {
        return super.getBounds();
    }

    /**
     * angle is stored as a byte and must be 0..39 for the table lookups; null comes back when no
     * inactive slot exists.
     */
    static Bullet create(int angle, int dx, int power, int x0, int y0, int animSet, int type, Bullet[] pool, int owner)
    {
        Bullet bullet = (Bullet) Sprite.canvas.findInactive(pool);
        if (bullet == null)
        {
            return null;
        }

        bullet.posX = x0;
        bullet.posY = y0;
        bullet.originX = (short) x0;
        bullet.originY = (short) y0;
        bullet.frameIndex = 0;
        bullet.angle = (byte) angle;
        bullet.dx = (byte) dx;
        bullet.power = (byte) power;

        bullet.speed = 5;

        // owner is static, so the last create with an owner sets it for every bullet.
        Bullet.owner = (byte) owner;

        bullet.velX = (bullet.speed * GameLoader.cosTable[bullet.angle]) >> 6;
        bullet.velY = (bullet.speed * GameLoader.cosTable[(bullet.angle + 10) % 40]) >> 6;

        bullet.section = animSet;
        bullet.action = (byte) type;

        bullet.active = true;

        Bullet.frameCount = 0;
        Bullet.fired = false;
        return bullet;
    }

    /**
     * Same setup as the owned variant, but leaves the static owner untouched.
     */
    static Bullet create(int angle, int dx, int power, int x0, int y0, int animSet, int type, Bullet[] pool)
    {
        Bullet bullet = (Bullet) Sprite.canvas.findInactive(pool);
        if (bullet == null)
        {
            return null;
        }

        bullet.posX = x0;
        bullet.posY = y0;
        bullet.originX = (short) x0;
        bullet.originY = (short) y0;
        bullet.frameIndex = 0;
        bullet.angle = (byte) angle;
        bullet.dx = (byte) dx;
        bullet.power = (byte) power;
        bullet.speed = 5;
        bullet.velX = (bullet.speed * GameLoader.cosTable[bullet.angle]) >> 6;
        bullet.velY = (bullet.speed * GameLoader.cosTable[(bullet.angle + 10) % 40]) >> 6;
        bullet.section = animSet;
        bullet.action = (byte) type;

        bullet.active = true;

        Bullet.frameCount = 0;
        Bullet.fired = false;
        return bullet;
    }
    /**
     * fired and frameCount are static and are reset by every create.
     */
    static boolean fired = false;
    int elapsed;
    byte frame;
    byte dx;
    byte angle;
    short speed;
    /**
     * The spawn point is kept as short, so coordinates must fit -32768..32767.
     */
    short originX;
    short originY;
    short power;
    int spawnTime;
    static int frameCount = 0;
    Image image = null;
    static byte owner;

}
