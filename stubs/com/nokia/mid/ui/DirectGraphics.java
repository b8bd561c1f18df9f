package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves:
 * only the members the game calls, done over MIDP Graphics (see DirectUtils).
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /** Draws the image flipped and then turned counter-clockwise as the manipulation says. */
    void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor, int manipulation);

    /** Fills the polygon with an ARGB colour, blended by its alpha over what is drawn. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
