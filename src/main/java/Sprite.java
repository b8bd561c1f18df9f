/*
 * Holds one game object's state and draws it every frame from the sprite sheet of its kind. setup
 * unpacks a spawn array and takes the animation sequences and frame data from game.spriteSets, so
 * game must be assigned before setup runs. Each paint recomputes the hit and attack boxes from the
 * current frame, draws a shadow, any full-screen flash and the frame, then advances the frame
 * counter. Game logic steers the sprite through setAction, setFacing, setVelocity and move, and
 * tests collisions by comparing the boxes of two sprites.
 */
import javax.microedition.lcdui.Graphics;

// This class represents a game object/sprite
public class Sprite {

    /**
     * Spawn record read by setup: [0] sheet index, [1] and [2] cell position, [4] action, [5]
     * facing, [6] layer, [7] dropId, [8] hp and maxHp, [9] attackPower, [10] attribute.
     */
    int[] data;
    int bounceStep;
    int action;
    int facing;
    int layer;
    int spriteIndex;
    int attribute;
    int dropId;
    int hp;
    int usesLeft;
    int maxHp;
    int maxPower;
    int attackPower;
    int power;
    /**
     * Transform code passed to the sheet's drawing calls: 2 when facing is 0, otherwise 0.
     * updateBoxes treats 2 as a horizontal mirror.
     */
    int mirrorTransform;

    GameCanvas game;

    int frameIndex;
    int shadowColor = 1709071;
    /**
     * Both boxes are in corner form {left, top, right, bottom} in world units, rebuilt by
     * updateBoxes, and all zero when the frame defines no box.
     */
    int[] hitBox = new int[4];
    int[] attackbox = new int[4];

    int posX;
    int posY;
    int velX;
    int velY;
    int altSequences;
    /**
     * Per-action lists of frame IDs taken from the sheet's indexData;
     * sequences[action][frameIndex] selects the current frame.
     */
    short[][] sequences;
    /**
     * Per-frame shorts taken from the sheet's matrixData; entries 4–7 give the hit box offsets and
     * entries 8–11 the attack box offsets read by updateBoxes.
     */
    short[][] frames;
    boolean paused;
    boolean damaged;
    /**
     * Set when the current action's sequence wraps around in paint, and cleared again by
     * setAction.
     */
    boolean finished;
    int anchorY;
    int spareIndex;
    int hitEffectStep;
    int damageNumberStep;
    int knockbackDirection;
    int spareLevel;
    /**
     * Separate frame counter for the extra sequence 3 drawn in world 2 on layer 1; it loops on its
     * own whatever the action is.
     */
    int overlayFrame;

    public Sprite(int[] data) {

        this.data = data;
    }

    public void setup() {

        this.spriteIndex = this.data[0];
        // Spawn coordinates are in 16-unit cells: data[1] = 3 gives posX 48.
        this.posX = this.data[1] * 16;
        this.posY = this.data[2] * 16;
        this.action = this.data[4];
        this.facing = this.data[5];
        this.layer = this.data[6];
        this.dropId = this.data[7];
        hp = this.data[8];
        this.maxHp = this.data[8];
        this.attackPower = this.data[9];
        this.attribute = this.data[10];

        // Same rule as setFacing, applied to the spawn facing.
        this.mirrorTransform = (this.facing == 0 ? 2 : 0);

        // The sheet index from data[0] must be valid for game.spriteSets.
        this.sequences = this.game.spriteSets[this.spriteIndex].indexData;
        this.frames = this.game.spriteSets[this.spriteIndex].matrixData;
    }

    public void paint(Graphics g) {
        // Boxes are refreshed first, so the shadow and later collision tests use the frame drawn
        // in this call.
        this.updateBoxes();
        this.drawShadow(g);

        // Full-screen flashes on certain actions and animation frames
        if (this.layer == 0 && (this.action == 21 || this.action == 32)) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.sw, GameCanvas.sh);
        }

        // In world 1, while action 16 plays on layer 1, the listed frames fill the screen black
        // and frames 20, 23, 26, 29 and 32 fill it white (16777215 is 0xFFFFFF).
        if (this.game.worldId == 1 && this.layer == 1 && this.action == 16) {
            if (this.frameIndex == 18 || this.frameIndex == 19 || this.frameIndex == 21 || this.frameIndex == 22 || this.frameIndex == 24 || this.frameIndex == 25
                    || this.frameIndex == 27 || this.frameIndex == 28 || this.frameIndex == 30 || this.frameIndex == 31) {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.sw, GameCanvas.sh);
            } else if (this.frameIndex == 20 || this.frameIndex == 23 || this.frameIndex == 26 || this.frameIndex == 29 || this.frameIndex == 32) {
                g.setColor(16777215);
                g.fillRect(0, 0, GameCanvas.sw, GameCanvas.sh);
            }
        }

        if (this.game.worldId == 2 && this.layer == 1) {
            // Drawn 30 units lower than the sprite, from sequence 3 of the same sheet and with the
            // sprite's mirroring.
            this.game.spriteSets[this.spriteIndex].drawFrameAt(this.posX - GameCanvas.cx, this.posY - GameCanvas.cy + 30, 3, this.overlayFrame, this.mirrorTransform, g);
            ++this.overlayFrame;
            if (this.overlayFrame >= this.sequences[3].length) {
                this.overlayFrame = 0;
            }
        }

        // Applies once hp is 0 or below while action 6 plays: frames 0 and 2 fill black and frame
        // 1 fills white. The clip is reset first so that no clip left by earlier drawing cuts the
        // fill.
        if ((this.game.worldId == 3 || this.game.worldId == 4) && this.layer == 1 && this.action == 6 && this.hp <= 0) {
            if (this.frameIndex == 0 || this.frameIndex == 2) {
                g.setColor(0);
                g.setClip(0, 0, GameCanvas.sw, GameCanvas.sh);
                g.fillRect(0, 0, GameCanvas.sw, GameCanvas.sh);
            } else if (this.frameIndex == 1) {
                g.setColor(16777215);
                g.setClip(0, 0, GameCanvas.sw, GameCanvas.sh);
                g.fillRect(0, 0, GameCanvas.sw, GameCanvas.sh);
            }
        }

        // Screen position is world position minus GameCanvas.cx and GameCanvas.cy.
        this.game.spriteSets[this.spriteIndex].drawFrameAt(this.posX - GameCanvas.cx, this.posY - GameCanvas.cy, this.action, this.frameIndex, this.mirrorTransform, g);
        // While the game is in statePause the same frame is drawn again. Otherwise the counter
        // advances and wraps to 0 at the end of the action's sequence: a 5-frame sequence runs
        // 0..4, returns to 0 and sets finished.
        if (this.game.state != GameCanvas.statePause) {
            ++this.frameIndex;
            if (this.frameIndex >= this.sequences[this.action].length) {
                this.finished = true;
                this.frameIndex = 0;
            }
        }

    }

    public void drawShadow(Graphics g) {
        this.updateBoxes();

        // The shadow ellipse spans the hit box; a zero box gives a zero-width ellipse at world
        // position 0,0.
        int sprX = this.hitBox[0];
        int sprPxY = this.hitBox[1];
        int sprW = this.hitBox[2] - this.hitBox[0];
        int sprH = this.hitBox[3] - this.hitBox[1];

        // Height is raised to a minimum of 10 on layer 0 and 6 on other layers, so a flat box
        // still gets a shadow of some height.
        if (this.layer != 0) {
            if (sprH < 6) {
                sprH = 6;
            }
        } else if (sprH < 10) {
            sprH = 10;
        }

        g.setColor(this.shadowColor);
        g.setClip(0, 0, GameCanvas.sw, GameCanvas.sh);
        g.fillArc(sprX - GameCanvas.cx, sprPxY - GameCanvas.cy, sprW, sprH, 0, 360);
    }

    public void setAction(int id) {
        // Starting an action restarts its animation and stops movement, so velocity must be set
        // again after each setAction call.
        this.action = id;
        this.frameIndex = 0;
        this.velX = 0;
        this.velY = 0;
        this.finished = false;
        this.hitEffectStep = 0;
        this.damageNumberStep = 0;
        this.paused = false;

        // Only layer 0 sprites get an attack power for each action here; actions not listed, and
        // every other layer, keep the previous value.
        if (this.layer == 0) {
            if (id == 13 || id == 14 || id == 15 || id == 16) {
                this.attackPower = 6;
            } else if (id == 26) {
                this.attackPower = 12;
            } else if (id == 20) {
                this.attackPower = 18;
            } else if (id == 12) {
                this.attackPower = 30;
            } else if (id == 21) {
                this.attackPower = 12;
            }
        }
    }

    public void updateBoxes() {

        // frameIndex must lie within the current action's sequence; paint keeps it there by
        // wrapping.
        short frameId = this.sequences[this.action][this.frameIndex];
        int frameLength = this.frames[frameId].length;
        if (frameLength > 4) {
            // When mirrored, the box is reflected around posX and the right offset becomes the
            // left edge. With posX 100, left offset -5 and right offset 15, the box spans 95..115
            // unmirrored and 85..105 mirrored, a width of 20 either way.
            if (this.mirrorTransform == 2) {
                this.hitBox[0] = this.posX - this.frames[frameId][6];
            } else {
                this.hitBox[0] = this.posX + this.frames[frameId][4];
            }

            this.hitBox[1] = this.posY + this.frames[frameId][5];
            this.hitBox[2] =
                    this.hitBox[0] + this.frames[frameId][6] - this.frames[frameId][4];
            this.hitBox[3] = this.hitBox[1] + this.frames[frameId][7] - this.frames[frameId][5];
        } else {
            for (int i = 0; i < this.hitBox.length; ++i) {
                this.hitBox[i] = 0;
            }
        }

        // The attack box uses entries 8–11 in the same way; a frame with 8 or fewer entries has no
        // attack box.
        if (frameLength > 8) {
            if (this.mirrorTransform == 2) {
                this.attackbox[0] = this.posX - this.frames[frameId][10];
            } else {
                this.attackbox[0] = this.posX + this.frames[frameId][8];
            }

            this.attackbox[1] = this.posY + this.frames[frameId][9];
            this.attackbox[2] =
                    this.attackbox[0] + this.frames[frameId][10] - this.frames[frameId][8];
            this.attackbox[3] = this.attackbox[1] + this.frames[frameId][11] - this.frames[frameId][9];
        } else {
            for (int i = 0; i < this.attackbox.length; ++i) {
                this.attackbox[i] = 0;
            }
        }

    }

    public void setFacing(int facing) {
        // Facing 0 draws mirrored (transform 2); any other value draws unmirrored.
        this.facing = facing;
        if (this.facing == 0) {
            this.mirrorTransform = 2;
        } else {
            this.mirrorTransform = 0;
        }
    }

    public void setVelocity(int velX, int velY) {
        this.velX = velX;
        this.velY = velY;
    }

    /**
     * Applies one step of velocity, then clamps x to leftBound+20..rightBound-20 and y to
     * 10..levelCell.height-2. With leftBound 0 and posX 15 after the step, posX becomes 20.
     */
    public void move() {

        // Update position.
        this.posX += this.velX;
        this.posY += this.velY;

        // Make sure the sprite isn't outside bound of the screen horizontally
        if (this.posX < this.game.leftBound + 20) {
            this.posX = this.game.leftBound + 20;
        } else if (this.posX > this.game.rightBound - 20) {
            this.posX = this.game.rightBound - 20;
        }

        // Make sure the sprite isn't wandering vertically
        if (this.posY < 10) {
            this.posY = 10;
        } else if (this.posY > this.game.levelCell.height - 2) {
            this.posY = this.game.levelCell.height - 2;
        }


    }

    /**
     * Corner-form test with strict comparisons, so boxes that only share an edge do not overlap: x
     * ranges 0..10 and 10..20 give 10 < 10, which is false.
     */
    protected boolean overlaps(int x0, int y0, int x1, int y1, int p0, int p1, int p2, int p3) {
        return p0 < x1 && p1 < y1 && p2 > x0 && p3 > y0;
    }

    /**
     * Compares this sprite's attack box with the other sprite's hit box, so order matters:
     * a.hitsAttack(b) asks whether a's attack reaches b. Both sets of boxes must be current, which
     * paint keeps them through updateBoxes.
     */
    public boolean hitsAttack(Sprite other) {
        return this.overlaps(this.attackbox[0], this.attackbox[1], this.attackbox[2], this.attackbox[3], other.hitBox[0], other.hitBox[1], other.hitBox[2], other.hitBox[3]);
    }

    public boolean touches(Sprite other) {
        return this.overlaps(this.hitBox[0], this.hitBox[1], this.hitBox[2], this.hitBox[3], other.hitBox[0], other.hitBox[1], other.hitBox[2], other.hitBox[3]);
    }
}
