/*
 * Draws one screen from the sprite set at slot. Frame 0 goes at the origin, frame 2 + level is
 * shifted by the camera offset, and frame 1 is added on top in mode 2 or 3. The constructor never
 * sets game, so it must be assigned before updateSize or draw.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteCell
{

    int width, height;
    GameCanvas game;
    int slot;
    int mode;
    int level;
    int spareA;
    int spareB;
    int tag;
    public SpriteCell(int slot, int mode, int level, int tag)
    {
        width = 0;
        height = 0;
        this.slot = slot;
        this.mode = mode;
        this.level = level;
        this.tag = tag;
    }

    public void updateSize()
    {
        // Width spans columns 4 to 6 and height columns 5 to 7 of matrix row 2 + level; with 10
        // and 250 in columns 4 and 6, width is 240.
        width = game.spriteSets[slot].matrixData[2 + level][6] - game.spriteSets[slot].matrixData[2 + level][4];
        height = game.spriteSets[slot].matrixData[2 + level][7] - game.spriteSets[slot].matrixData[2 + level][5];
    }
    public void draw(Graphics graphics)
    {
        // Mode 0 first fills the whole screen with black, so nothing from the previous frame shows
        // through.
        if (mode == 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.sw, GameCanvas.sh);
        }
        game.spriteSets[slot].drawFrame(0, 0, 0, 0, graphics);
        game.spriteSets[slot].drawFrame(-GameCanvas.cx, -GameCanvas.cy, 2 + level, 0, graphics);
        if (mode == 2 || mode == 3)
        {
            game.spriteSets[slot].drawFrame(-GameCanvas.cx, -GameCanvas.cy, 1, 0, graphics);
        }
    }
}
