/*
 * Supplies a DirectGraphics over a MIDP Graphics: drawImage folds the flip bits and quarter-turn
 * angle of a manipulation into one of MIDP's eight drawRegion transforms, and fillPolygon
 * rasterises the polygon itself into an ARGB buffer by testing each pixel centre with the even-odd
 * rule, then draws it with drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves:
 * only the members the game calls, done over MIDP Graphics.
 */
public class DirectUtils {
    // MIDP transforms by quarter turns counter-clockwise, plain and mirrored
    private static final int[] TURNED = { 0, 6, 3, 5 };
    private static final int[] MIRRORED = { 2, 7, 1, 4 };

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
                int turn = manipulation & 0x1ff;
                if ((manipulation & FLIP_VERTICAL) != 0) {
                    mirror = !mirror;
                    turn += 180;
                }
                turn = turn % 360 / 90;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        mirror ? MIRRORED[turn] : TURNED[turn], x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                // the polygon's bounds within the clip
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    left = Math.min(left, xPoints[xOffset + i]);
                    right = Math.max(right, xPoints[xOffset + i]);
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                left = Math.max(left, g.getClipX());
                top = Math.max(top, g.getClipY());
                right = Math.min(right, g.getClipX() + g.getClipWidth());
                bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
                int w = right - left, h = bottom - top;
                if (w <= 0 || h <= 0) {
                    return;
                }
                int[] rgb = new int[w * h];
                for (int py = 0; py < h; py++) {
                    for (int px = 0; px < w; px++) {
                        // even-odd rule at the pixel's centre
                        double cx = left + px + 0.5, cy = top + py + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                            double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                            double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                            if ((yi > cy) != (yj > cy) && cx < (xj - xi) * (cy - yi) / (yj - yi) + xi) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            rgb[py * w + px] = argbColor;
                        }
                    }
                }
                g.drawRGB(rgb, 0, w, left, top, w, h, true);
            }
        };
    }
}
