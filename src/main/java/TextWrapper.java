/*
 * Breaks a marked-up string into drawable segments and paints them with a Font. wrap scans the
 * text from startOffset and measures each character against maxWidth; '/' forces a new line and
 * '#' switches between normal and highlighted runs, so one line can hold several segments at
 * increasing x. Each segment is an int[] {start index, char count, x offset in pixels, line
 * index}, kept in text order in rows or highlightRows, and wrap also fills bounds and lineWidths
 * per line. The draw methods only read these results, so a wrap must run first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextWrapper {

    int glyphWidth;
    public String text;
    Font font;
    /**
     * maxWidth is the pixel limit of each line; startOffset is the text index where wrapping
     * starts, so earlier characters are never drawn.
     */
    int maxWidth, startOffset;
    /**
     * Normal segments are appended in text order, so their line indices never decrease; rowCount
     * tracks the size of this list.
     */
    Vector rows;
    /**
     * Same layout for the runs between '#' markers; highlightRowCount tracks its size.
     */
    Vector highlightRows;
    /**
     * bounds[0][line] is the lowest text index of a segment on that line, and bounds[1][line] is
     * the span in characters from there to the furthest segment end.
     */
    int[][] bounds;
    /**
     * Total pixel width of all segments on each line, used to centre lines when align is 1.
     */
    int[] lineWidths;
    int rowCount = 0;
    int highlightRowCount = 0;
    /**
     * Number of lines from the last wrap; it is at least 1 after any wrap, because the closing
     * segment always adds a line.
     */
    public int lineCount;
    /**
     * activeColor paints normal rows, and inactiveColor paints normal rows near the viewport
     * edges; both defaults are equal, so edge rows look the same until one is changed.
     */
    int activeColor = 16777215,  inactiveColor = 16777215;
    public int highlightColor = 16711680,  shadowColor = 16711680;
    /**
     * Scratch fields that every draw call overwrites; they hold no state between calls.
     */
    int[] currentRow;
    /**
     * Only the value 1 turns on the shadow copy in drawViewport.
     */
    public int shadowEnabled;
    int alignOffset;

    /**
     * Sets only the font. text stays null and all counts stay zero, so the draw loops paint
     * nothing until setText wraps a text.
     */
    public TextWrapper(Font font) {
        rows = new Vector();
        highlightRows = new Vector();
        this.font = font;
        glyphWidth = font.stringWidth("A");
    }

    /**
     * Wraps at once, so text must not be null; font is already set above because wrap measures
     * with it.
     */
    public TextWrapper(String text, Font font, int maxWidth, int startOffset) {
        this.text = text;
        this.font = font;
        this.maxWidth = maxWidth;
        this.startOffset = startOffset;
        rows = new Vector();
        highlightRows = new Vector();
        wrap();
        this.font = font;
        glyphWidth = font.stringWidth("A");
    }

    /**
     * Replaces the text and rebuilds every segment, bound and width from the new string.
     */
    public void setText(String text, int maxWidth, int startOffset) {
        this.text = text;
        this.maxWidth = maxWidth;
        this.startOffset = startOffset;
        wrap();
    }

    /**
     * Draws every line at y + line * lineh with anchor 0 (TOP|LEFT). With align 1, each segment is
     * moved left by half its line's total width, so x becomes the line centre: a 30-pixel line at
     * x 100 starts at 85. Any other align keeps x as the left edge.
     */
    public void draw(Graphics g, int x, int y, int lineh, int align) {
        g.setColor(activeColor);
        for (int i = 0; i < rowCount; i++) {
            currentRow = (int[]) rows.elementAt(i);
            alignOffset = 0;
            if (align == 1) {
                alignOffset = -lineWidths[currentRow[3]] / 2;
            }
            g.drawSubstring(text, currentRow[0], currentRow[1], x + alignOffset + currentRow[2], y + currentRow[3] * lineh, 0);
        }
        // Highlighted segments are painted after the normal ones, so they sit on top.
        g.setColor(highlightColor);
        for (int i = 0; i < highlightRowCount; i++) {
            currentRow = (int[]) highlightRows.elementAt(i);
            alignOffset = 0;
            if (align == 1) {
                alignOffset = -lineWidths[currentRow[3]] / 2;
            }
            g.drawSubstring(text, currentRow[0], currentRow[1], x + alignOffset + currentRow[2], y + currentRow[3] * lineh, 0);
        }
    }

    /**
     * Keeps only lines whose top, y + line * line_h, lies strictly between viewport_y - line_h and
     * viewport_y + viewport_h, so partly visible lines are still drawn; no alignment is applied.
     */
    public void drawViewport(Graphics g, int x, int y, int line_h, int viewport_y, int viewport_h) {

        for (int i = 0; i < rowCount; i++) {
            currentRow = (int[]) rows.elementAt(i);
            if (y + currentRow[3] * line_h > viewport_y - line_h && y + currentRow[3] * line_h < viewport_y + viewport_h) {
                if (y + currentRow[3] * line_h + 10 >= viewport_y && y + currentRow[3] * line_h + 7 <= viewport_y + viewport_h) {
                    g.setColor(activeColor);
                } else {
                    g.setColor(inactiveColor);
                }
                g.drawSubstring(text, currentRow[0], currentRow[1], x + currentRow[2], y + currentRow[3] * line_h, 0);
            }
        }
        for (int i = 0; i < highlightRowCount; i++) {
            currentRow = (int[]) highlightRows.elementAt(i);
            if (y + currentRow[3] * line_h > viewport_y - line_h && y + currentRow[3] * line_h < viewport_y + viewport_h) {
                g.setColor(highlightColor);
                g.drawSubstring(text, currentRow[0], currentRow[1], x + currentRow[2], y + currentRow[3] * line_h, 0);
                // The shadow is a second copy 1 pixel to the right, drawn after the highlight and
                // so over it.
                if (shadowEnabled == 1) {
                    g.setColor(shadowColor);
                    g.drawSubstring(text, currentRow[0], currentRow[1], x + currentRow[2] + 1, y + currentRow[3] * line_h, 0);
                }
            }
        }
        // Resets the clip to the whole GameCanvas.sw by GameCanvas.sh screen, whatever clip the
        // caller had set.
        g.setClip(0, 0, GameCanvas.sw, GameCanvas.sh);
    }

    /**
     * Uses the same culling and edge colours as drawViewport plus the centring of draw when align
     * is 1; highlighted segments get no shadow here.
     */
    public void drawViewportAligned(Graphics g, int x, int y, int line_h, int viewport_y, int viewport_h, int align) {

        for (int i = 0; i < rowCount; i++) {
            currentRow = (int[]) rows.elementAt(i);
            if (y + currentRow[3] * line_h > viewport_y - line_h && y + currentRow[3] * line_h < viewport_y + viewport_h) {
                if (y + currentRow[3] * line_h + 10 >= viewport_y && y + currentRow[3] * line_h + 7 <= viewport_y + viewport_h) {
                    g.setColor(activeColor);
                } else {
                    g.setColor(inactiveColor);
                }
                alignOffset = 0;
                if (align == 1) {
                    alignOffset = -lineWidths[currentRow[3]] / 2;
                }
                g.drawSubstring(text, currentRow[0], currentRow[1], x + alignOffset + currentRow[2], y + currentRow[3] * line_h, 0);
            }
        }
        g.setColor(highlightColor);
        for (int i = 0; i < highlightRowCount; i++) {
            currentRow = (int[]) highlightRows.elementAt(i);
            if (y + currentRow[3] * line_h > viewport_y - line_h && y + currentRow[3] * line_h < viewport_y + viewport_h) {
                alignOffset = 0;
                if (align == 1) {
                    alignOffset = -lineWidths[currentRow[3]] / 2;
                }
                g.drawSubstring(text, currentRow[0], currentRow[1], x + alignOffset + currentRow[2], y + currentRow[3] * line_h, 0);
            }
        }
        g.setClip(0, 0, GameCanvas.sw, GameCanvas.sh);
    }

    /**
     * Draws one line's segments at the given y, with no line height applied. Segments are stored
     * in line order, so each loop stops at the first segment of a later line.
     */
    void drawRow(Graphics g, int x, int y, int row) {
        if (row >= lineCount) {
            System.out.println("Vượt qua tự phù chuỗi đếm được");
            return;
        }
        g.setColor(activeColor);
        for (int i = 0; i < rowCount; i++) {
            currentRow = (int[]) rows.elementAt(i);
            if (currentRow[3] == row) {
                g.drawSubstring(text, currentRow[0], currentRow[1], x + currentRow[2], y, 0);
            } else if (currentRow[3] > row) {
                break;
            }
        }
        g.setColor(highlightColor);
        for (int i = 0; i < highlightRowCount; i++) {
            currentRow = (int[]) highlightRows.elementAt(i);
            if (currentRow[3] == row) {
                g.drawSubstring(text, currentRow[0], currentRow[1], x + currentRow[2], y, 0);
            } else if (currentRow[3] > row) {
                return;
            }
        }
    }

    /**
     * Draws line row only up to clip_start_pixel characters past bounds[0][row], the line's lowest
     * text index, so raising the value shows the line one character more at a time.
     */
    void drawRowClipped(Graphics g, int x, int y, int row, int clip_start_pixel) {
        if (row >= lineCount) {
            System.out.println("Vượt qua tự phù chuỗi đếm được");
            return;
        }
        g.setColor(activeColor);
        for (int i = 0; i < rowCount; i++) {
            currentRow = (int[]) rows.elementAt(i);
            if (currentRow[3] > row) {
                break;
            }
            if (currentRow[3] == row) {
                // A segment that starts past the limit ends the drawing, and one that crosses it
                // is cut at the limit: with bounds[0][row] 10 and clip_start_pixel 2, a segment
                // {10, 5} spans 15 - 10 = 5 > 2, so only 2 characters are drawn.
                if (currentRow[0] > bounds[0][row] + clip_start_pixel) {
                    break;
                } else if (currentRow[0] + currentRow[1] - bounds[0][row] > clip_start_pixel) {
                    g.drawSubstring(text, currentRow[0], (bounds[0][row] + clip_start_pixel) - currentRow[0], x + currentRow[2], y, 0);
                } else {
                    g.drawSubstring(text, currentRow[0], currentRow[1], x + currentRow[2], y, 0);
                }
            }
        }
        g.setColor(highlightColor);
        for (int i = 0; i < highlightRowCount; i++) {
            currentRow = (int[]) highlightRows.elementAt(i);
            if (currentRow[3] > row) {
                break;
            }
            if (currentRow[3] == row) {
                if (currentRow[0] > bounds[0][row] + clip_start_pixel) {
                    return;
                } else if (currentRow[0] + currentRow[1] - bounds[0][row] > clip_start_pixel) {
                    g.drawSubstring(text, currentRow[0], (bounds[0][row] + clip_start_pixel) - currentRow[0], x + currentRow[2], y, 0);
                } else {
                    g.drawSubstring(text, currentRow[0], currentRow[1], x + currentRow[2], y, 0);
                }
            }
        }
    }

    void wrap() {    // Split text into rows; '/' breaks the line, '#' toggles highlighted text

        // lastBreakPoint is where the open segment starts, offsetX is the pixel width used so far
        // on the current line, and startX is the x at which the open segment began.
        int lastBreakPoint, charWidth, offsetX;
        rows.removeAllElements();
        highlightRows.removeAllElements();

        int length = text.length();
        lastBreakPoint = startOffset;
        int i = startOffset;
        charWidth = offsetX = 0;
        lineCount = 0;
        rowCount = 0;
        boolean highlighted = false;
        highlightRowCount = 0;
        int startX = 0;
        // Example with 10-pixel characters, maxWidth 30, startOffset 0 and text ab#cd#e/f: rows
        // gets {0,2,0,0}, {6,1,10,1} and {8,1,0,2}, highlightRows gets {3,1,20,0} and {4,1,0,1},
        // since 'd' would reach 40 pixels and wraps, and lineCount ends at 3.
        while (true) {
            if (highlighted) {
                if (i >= length) {
                    break;
                } else if (text.charAt(i) == '/') {
                    highlightRows.addElement(new int[]{lastBreakPoint, i - lastBreakPoint, startX, lineCount});
                    lineCount++;
                    lastBreakPoint = ++i;
                    i--;
                    offsetX = 0;
                    startX = 0;
                    highlightRowCount++;
                } else if (text.charAt(i) == '#') {
                    // '#' closes the segment but keeps offsetX, so the next segment stays on the
                    // same line and starts at startX = offsetX.
                    highlightRows.addElement(new int[]{lastBreakPoint, i - lastBreakPoint, startX, lineCount});
                    startX = offsetX;
                    highlightRowCount++;
                    lastBreakPoint = ++i;
                    i--;
                    highlighted = false;
                } else {
                    charWidth = font.charWidth(text.charAt(i));
                    // Wrapping is per character, not per word: the segment closes before the
                    // character that would pass maxWidth, and i-- makes the loop measure that same
                    // character again on the fresh line.
                    if (offsetX + charWidth > maxWidth) {
                        highlightRows.addElement(new int[]{lastBreakPoint, i - lastBreakPoint, startX, lineCount});
                        lineCount++;
                        highlightRowCount++;
                        lastBreakPoint = i;
                        i--;
                        offsetX = 0;
                        startX = 0;
                    } else {
                        offsetX += charWidth;
                    }
                }
                i++;
            } else {
                if (i >= length) {
                    break;
                } else if (text.charAt(i) == '/') {
                    rows.addElement(new int[]{lastBreakPoint, i - lastBreakPoint, startX, lineCount});
                    lineCount++;
                    rowCount++;
                    lastBreakPoint = ++i;
                    i--;
                    offsetX = 0;
                    startX = 0;
                } else if (text.charAt(i) == '#') {
                    rows.addElement(new int[]{lastBreakPoint, i - lastBreakPoint, startX, lineCount});
                    startX = offsetX;
                    rowCount++;
                    lastBreakPoint = ++i;
                    i--;
                    highlighted = true;
                }  else {
                    charWidth = font.charWidth(text.charAt(i));
                    if (offsetX + charWidth > maxWidth) {
                        rows.addElement(new int[]{lastBreakPoint, i - lastBreakPoint, startX, lineCount});
                        lineCount++;
                        rowCount++;
                        lastBreakPoint = i;
                        i--;
                        offsetX = 0;
                        startX = 0;
                    } else {
                        offsetX += charWidth;
                    }
                }

                i++;
            }
        }
        // The end of the text always closes the open segment and counts its line, so a text ending
        // in '/' gets an empty last line.
        if (highlighted) {
            highlightRows.addElement(new int[]{lastBreakPoint, length - lastBreakPoint, startX, lineCount});
            lineCount++;
            highlightRowCount++;
        } else {
            rows.addElement(new int[]{lastBreakPoint, length - lastBreakPoint, startX, lineCount});
            lineCount++;
            rowCount++;
        }
        // calculate bounds
        bounds = new int[2][lineCount];

        for (i = 1; i < rowCount; i++) {
            if (bounds[0][((int[]) rows.elementAt(i))[3]] > ((int[]) rows.elementAt(i))[0] || bounds[0][((int[]) rows.elementAt(i))[3]] == 0) {
                bounds[0][((int[]) rows.elementAt(i))[3]] = ((int[]) rows.elementAt(i))[0];
            }
        }
        for (i = 1; i < highlightRowCount; i++) {
            if (bounds[0][((int[]) highlightRows.elementAt(i))[3]] > ((int[]) highlightRows.elementAt(i))[0] || bounds[0][((int[]) highlightRows.elementAt(i))[3]] == 0) {
                bounds[0][((int[]) highlightRows.elementAt(i))[3]] = ((int[]) highlightRows.elementAt(i))[0];
            }
        }

        bounds[0][0] = startOffset;

        // bounds[1] takes the furthest segment end minus the line's first index, and lineWidths
        // adds up the substringWidth of each segment; the example gives bounds[1] = {4, 3, 1} and
        // lineWidths = {30, 20, 10}.
        lineWidths = new int[lineCount];

        for (i = 0; i < rowCount; i++) {
            if (bounds[1][((int[]) rows.elementAt(i))[3]] < (((int[]) rows.elementAt(i))[0] + ((int[]) rows.elementAt(i))[1]) - bounds[0][((int[]) rows.elementAt(i))[3]]) {
                bounds[1][((int[]) rows.elementAt(i))[3]] = (((int[]) rows.elementAt(i))[0] + ((int[]) rows.elementAt(i))[1]) - bounds[0][((int[]) rows.elementAt(i))[3]];
            }
            lineWidths[((int[]) rows.elementAt(i))[3]] += font.substringWidth(text, ((int[]) rows.elementAt(i))[0], ((int[]) rows.elementAt(i))[1]);
        }
        for (i = 0; i < highlightRowCount; i++) {
            if (bounds[1][((int[]) highlightRows.elementAt(i))[3]] < (((int[]) highlightRows.elementAt(i))[0] + ((int[]) highlightRows.elementAt(i))[1]) - bounds[0][((int[]) highlightRows.elementAt(i))[3]]) {
                bounds[1][((int[]) highlightRows.elementAt(i))[3]] = (((int[]) highlightRows.elementAt(i))[0] + ((int[]) highlightRows.elementAt(i))[1]) - bounds[0][((int[]) highlightRows.elementAt(i))[3]];
            }
            lineWidths[((int[]) highlightRows.elementAt(i))[3]] += font.substringWidth(text, ((int[]) highlightRows.elementAt(i))[0], ((int[]) highlightRows.elementAt(i))[1]);
        }
    }
}
