import javax.microedition.lcdui.Graphics;

// This class represents a game object/sprite
public class Sprite {

    int[] monsterHitBox;
    int spareValue;
    int eId;
    int direction;
    int layer;
    int frameOverride;
    int attribute;
    int startFrame;
    int frameLimit;
    int spareCounter;
    int frameTotal;
    int spareTimer;
    int speed;
    int spareState;
    int facing;

    GameCanvas game;

    int aId;
    int shadowColor = 1709071;
    int[] hitBox = new int[4];
    int[] attackbox = new int[4];

    int posX;
    int posY;
    int velX;
    int velY;
    int altSequences;
    short[][] sequences;
    short[][] frames;
    boolean paused;
    boolean spareFlag;
    boolean finished;
    int anchorY;
    int spareIndex;
    int actionCounter;
    int actionStep;
    int spareMode;
    int spareLevel;
    int overlayFrame;

    public Sprite(int[] data) {

        this.monsterHitBox = data;
    }

    public void setup() {

        this.frameOverride = this.monsterHitBox[0];
        this.posX = this.monsterHitBox[1] * 16;
        this.posY = this.monsterHitBox[2] * 16;
        this.eId = this.monsterHitBox[4];
        this.direction = this.monsterHitBox[5];
        this.layer = this.monsterHitBox[6];
        this.startFrame = this.monsterHitBox[7];
        frameLimit = this.monsterHitBox[8];
        this.frameTotal = this.monsterHitBox[8];
        this.speed = this.monsterHitBox[9];
        this.attribute = this.monsterHitBox[10];

        this.facing = (this.direction == 0 ? 2 : 0);

        this.sequences = this.game.spriteSets[this.frameOverride].indexData;
        this.frames = this.game.spriteSets[this.frameOverride].matrixData;
    }

    public void paint(Graphics g) {
        this.generateAttackBox();
        this.drawShadow(g);

        // Full-screen flashes on certain actions and animation frames
        if (this.layer == 0 && (this.eId == 21 || this.eId == 32)) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        if (this.game.worldId == 1 && this.layer == 1 && this.eId == 16) {
            if (this.aId == 18 || this.aId == 19 || this.aId == 21 || this.aId == 22 || this.aId == 24 || this.aId == 25
                    || this.aId == 27 || this.aId == 28 || this.aId == 30 || this.aId == 31) {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else if (this.aId == 20 || this.aId == 23 || this.aId == 26 || this.aId == 29 || this.aId == 32) {
                g.setColor(16777215);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }

        if (this.game.worldId == 2 && this.layer == 1) {
            this.game.spriteSets[this.frameOverride].draw(this.posX - GameCanvas.cameraX, this.posY - GameCanvas.cameraY + 30, 3, this.overlayFrame, this.facing, g);
            ++this.overlayFrame;
            if (this.overlayFrame >= this.sequences[3].length) {
                this.overlayFrame = 0;
            }
        }

        if ((this.game.worldId == 3 || this.game.worldId == 4) && this.layer == 1 && this.eId == 6 && this.frameLimit <= 0) {
            if (this.aId == 0 || this.aId == 2) {
                g.setColor(0);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else if (this.aId == 1) {
                g.setColor(16777215);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }

        this.game.spriteSets[this.frameOverride].draw(this.posX - GameCanvas.cameraX, this.posY - GameCanvas.cameraY, this.eId, this.aId, this.facing, g);
        if (this.game.gameState != 4) {
            ++this.aId;
            if (this.aId >= this.sequences[this.eId].length) {
                this.finished = true;
                this.aId = 0;
            }
        }

    }

    public void drawShadow(Graphics g) {
        this.generateAttackBox();

        int sprX = this.hitBox[0];
        int sprPxY = this.hitBox[1];
        int sprW = this.hitBox[2] - this.hitBox[0];
        int sprH = this.hitBox[3] - this.hitBox[1];

        if (this.layer != 0) {
            if (sprH < 6) {
                sprH = 6;
            }
        } else if (sprH < 10) {
            sprH = 10;
        }

        g.setColor(this.shadowColor);
        g.setClip(0, 0, 240, 320);
        g.fillArc(sprX - GameCanvas.cameraX, sprPxY - GameCanvas.cameraY, sprW, sprH, 0, 360);
    }

    public void setAction(int id) {
        this.eId = id;
        this.aId = 0;
        this.velX = 0;
        this.velY = 0;
        this.finished = false;
        this.actionCounter = 0;
        this.actionStep = 0;
        this.paused = false;

        if (this.layer == 0) {
            if (id == 13 || id == 14 || id == 15 || id == 16) {
                this.speed = 6;
            } else if (id == 26) {
                this.speed = 12;
            } else if (id == 20) {
                this.speed = 18;
            } else if (id == 12) {
                this.speed = 30;
            } else if (id == 21) {
                this.speed = 12;
            }
        }
    }

    public void generateAttackBox() {

        short frameId = this.sequences[this.eId][this.aId];
        int frameLength = this.frames[frameId].length;
        if (frameLength > 4) {
            if (this.facing == 2) {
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

        if (frameLength > 8) {
            if (this.facing == 2) {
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

    public void setFacing(int direction) {
        this.direction = direction;
        if (this.direction == 0) {
            this.facing = 2;
        } else {
            this.facing = 0;
        }
    }

    public void setVelocity(int velX, int velY) {
        this.velX = velX;
        this.velY = velY;
    }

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
        } else if (this.posY > this.game.level.bottomBound - 2) {
            this.posY = this.game.level.bottomBound - 2;
        }


    }

    protected boolean overlaps(int x0, int y0, int x1, int y1, int p0, int p1, int p2, int p3) {
        return p0 < x1 && p1 < y1 && p2 > x0 && p3 > y0;
    }

    public boolean hitAttack(Sprite li) {
        return this.overlaps(this.attackbox[0], this.attackbox[1], this.attackbox[2], this.attackbox[3], li.hitBox[0], li.hitBox[1], li.hitBox[2], li.hitBox[3]);
    }

    public boolean checkCollision(Sprite li) {
        return this.overlaps(this.hitBox[0], this.hitBox[1], this.hitBox[2], this.hitBox[3], li.hitBox[0], li.hitBox[1], li.hitBox[2], li.hitBox[3]);
    }
}
