/*
 * Loads and draws packed sprite sheets, where each frame is a list of rectangular pieces cut from
 * one image, or one image per piece, each with its own offset and transform. The constructor reads
 * six data arrays from consecutive resource IDs and the image from the next ID, and setData
 * derives the counts used for range checks. drawFrameAt maps an (animation, step) pair to a frame,
 * and drawFrame places each piece, combining transforms before drawPiece blits it. The read
 * methods return box and point data transformed to match a drawing transform.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This class holds sprite spreadsheet data which consists of several sprites combined inside the image.
public class SpriteSheet {
    public static final int TRANS_NONE = 0;
    public static final int TRANS_MIRROR_H = 1;
    public static final int TRANS_ROT180 = 2;
    public static final int TRANS_FLIP_HV = 3;
    public static final int TRANS_ROT90 = 4;
    public static final int TRANS_ROT90_MIRROR = 5;
    public static final int TRANS_ROT270 = 6;
    public static final int TRANS_MAX = 7;
    /**
     * Selects the drawing path in drawPiece: true uses Graphics.drawRegion, false draws the whole
     * image through Nokia DirectGraphics under a clip.
     */
    public static boolean useDrawRegion = true;
    /**
     * Four shorts per region, x, y, width and height within the image, read in that order by
     * drawFrame.
     */
    public short[] regions;
    /**
     * Per-frame shorts read in groups of four by readRegion; Sprite.updateBoxes reads its box
     * offsets from entries 4–11.
     */
    public short[][] matrixData;
    /**
     * Per-frame piece lists in groups of four shorts: region index, piece transform, x offset, y
     * offset.
     */
    public short[][] frameList;
    /**
     * Per-animation lists of frame IDs; getIndex masks each with 255, so IDs range from 0 to 255.
     */
    public short[][] indexData;
    public short[] anchors;
    /**
     * Per-frame x/y pairs read by readPair.
     */
    public short[][] pairData;
    public Image image = null;
    public int regionCount;
    public int sequenceCount;
    public int indexCount;
    public boolean multiImage = false;
    public Image[] images;
    /**
     * Two rectangles of x, y, w, h: slots 0–3 hold the current one and slots 4–7 the one saved by
     * the last push. Being static, it is shared by all sheets.
     */
    private static int[] clipStack = new int[8];
    /**
     * Indexed [frame transform][piece transform] to give the transform actually drawn; both
     * indices must be in 0..7.
     */
    private static final byte[][] transformTable = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 6, 7, 4, 5}, {2, 3, 0, 1, 5, 4, 7, 6}, {3, 2, 1, 0, 7, 6, 5, 4}, {4, 5, 6, 7, 0, 1, 2, 3}, {5, 4, 7, 6, 2, 3, 0, 1}, {6, 7, 4, 5, 1, 0, 3, 2}, {7, 6, 5, 4, 3, 2, 1, 0}};


    public SpriteSheet(ResourceImageLoader loader, int id) {
        // readHeader uses IDs id..id+5, so the image sits at id+6: with id 10 the data comes from
        // 10–15 and the image from 16.
        this.readHeader(loader, id);
        id += 6;
        this.setImage(loader.buildImage(id));
    }

    /**
     * Takes x, y, width and height. The comparisons are inclusive, so rectangles that only touch
     * at an edge count as overlapping, unlike Sprite.overlaps.
     */
    public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return by + bh >= ay && by <= ay + ah && bx + bw >= ax && bx <= ax + aw;
    }

    /**
     * Saves the current rectangle into slots 4–7 before storing the new one. Only one level is
     * kept, so a second push loses the rectangle saved by the first.
     */
    public static void pushClip(int x, int y, int w, int h) {
        clipStack[4] = clipStack[0];
        clipStack[5] = clipStack[1];
        clipStack[6] = clipStack[2];
        clipStack[7] = clipStack[3];
        clipStack[0] = x;
        clipStack[1] = y;
        clipStack[2] = w;
        clipStack[3] = h;
    }

    public static void popClip() {
        // Pushing the saved rectangle swaps the two slots: the previous clip becomes current and
        // the one just popped becomes the saved one.
        pushClip(clipStack[4], clipStack[5], clipStack[6], clipStack[7]);
    }

    public final boolean readRegion(int[] dst, int frameId, int index, int transform) {
        if (dst == null) {
            return false;
        } else {
            int pos;
            // Every input is checked before reading: frameId below sequenceCount, index not
            // negative, and four shorts available from index*4 on, so index 2 reads entries 8–11.
            if (frameId >= 0 && frameId < this.sequenceCount && this.matrixData != null && index >= 0 && (pos = index << 2) <= this.matrixData[frameId].length - 4 && dst.length >= 4) {
                short[] src = this.matrixData[frameId];
                // The transform remaps a box given as {left, top, right, bottom} offsets.
                // Mirroring negates the affected axis and swaps its two edges, so left stays below
                // right; codes 4–7 also exchange the x and y axes.
                switch (transform) {
                    case 1:
                        dst[0] = src[pos++];
                        dst[3] = -src[pos++];
                        dst[2] = src[pos++];
                        dst[1] = -src[pos++];
                        break;
                    case 2:
                        dst[2] = -src[pos++];
                        dst[1] = src[pos++];
                        dst[0] = -src[pos++];
                        dst[3] = src[pos++];
                        break;
                    case 3:
                        dst[2] = -src[pos++];
                        dst[3] = -src[pos++];
                        dst[0] = -src[pos++];
                        dst[1] = -src[pos++];
                        break;
                    case 4:
                        dst[1] = src[pos++];
                        dst[0] = src[pos++];
                        dst[3] = src[pos++];
                        dst[2] = src[pos++];
                        break;
                    case 5:
                        dst[1] = src[pos++];
                        dst[2] = -src[pos++];
                        dst[3] = src[pos++];
                        dst[0] = -src[pos++];
                        break;
                    case 6:
                        dst[3] = -src[pos++];
                        dst[0] = src[pos++];
                        dst[1] = -src[pos++];
                        dst[2] = src[pos++];
                        break;
                    case 7:
                        dst[3] = -src[pos++];
                        dst[2] = -src[pos++];
                        dst[1] = -src[pos++];
                        dst[0] = -src[pos++];
                        break;
                    default:
                        dst[0] = src[pos++];
                        dst[1] = src[pos++];
                        dst[2] = src[pos++];
                        dst[3] = src[pos++];
                }

                return true;
            } else {
                // When any check fails, every entry of dst is zeroed, so callers see an empty box
                // rather than stale values.
                for (int i = 0; i < dst.length; ++i) {
                    dst[i] &= 0;
                }

                return false;
            }
        }
    }

    public final void readRegionAt(int[] dst, int align, int index, int frameId, int transform) {
        // Resolves the frame through getIndex first; an unknown animation or a negative step
        // leaves dst unchanged.
        index = this.getIndex(align, index);
        if (index < 0) {
                return;
        }

        this.readRegion(dst, index, frameId, transform);
    }

    public final int getIndex(int align, int index) {
        if (align >= 0 && align < this.indexCount) {
            // Steps past the end wrap around: with 4 entries, index 6 reads entry 2. Negative
            // steps and empty lists return -1.
            if (index >= 0 && this.indexData[align].length != 0) {
                if (index >= this.indexData[align].length) {
                    index %= this.indexData[align].length;
                }

                // The mask turns the stored short into a value from 0 to 255.
                return this.indexData[align][index] & 255;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public final boolean readPair(int[] dst, int frameId, int index, int transform) {
        if (dst == null) {
            return false;
        } else {
            int pos;
            // Same checks as readRegion, but with two shorts per entry, so index 3 reads entries 6
            // and 7.
            if (frameId >= 0 && frameId < this.sequenceCount && this.pairData != null && index >= 0 && (pos = index << 1) <= this.pairData[frameId].length - 2 && dst.length >= 2) {
                // Point version of the box transform: codes 1–3 negate y, x, or both, and codes
                // 4–7 also swap the two axes.
                switch (transform) {
                    case 1:
                        dst[0] = this.pairData[frameId][pos++];
                        dst[1] = -this.pairData[frameId][pos++];
                        break;
                    case 2:
                        dst[0] = -this.pairData[frameId][pos++];
                        dst[1] = this.pairData[frameId][pos++];
                        break;
                    case 3:
                        dst[0] = -this.pairData[frameId][pos++];
                        dst[1] = -this.pairData[frameId][pos++];
                        break;
                    case 4:
                        dst[1] = this.pairData[frameId][pos++];
                        dst[0] = this.pairData[frameId][pos++];
                        break;
                    case 5:
                        dst[1] = this.pairData[frameId][pos++];
                        dst[0] = -this.pairData[frameId][pos++];
                        break;
                    case 6:
                        dst[1] = -this.pairData[frameId][pos++];
                        dst[0] = this.pairData[frameId][pos++];
                        break;
                    case 7:
                        dst[1] = -this.pairData[frameId][pos++];
                        dst[0] = -this.pairData[frameId][pos++];
                        break;
                    default:
                        dst[0] = this.pairData[frameId][pos++];
                        dst[1] = this.pairData[frameId][pos++];
                }

                return true;
            } else {
                for (int i = 0; i < dst.length; ++i) {
                    dst[i] &= 0;
                }

                return false;
            }
        }
    }

    public final boolean readRegionIndexed(int[] dst, int align, int index, int frameId, int transform) {
        // Looks the frame up through getIndex, then reads a point pair rather than a box; returns
        // false when the lookup fails.
        index = this.getIndex(align, index);
        if (index < 0) {
            return false;
        } else {
            return this.readPair(dst, index, frameId, transform);
        }
    }

    public final void setImage(Image image) {
        this.image = null;
        this.images = null;
        this.image = image;
    }

    public final void copyFrom(SpriteSheet info) {
        this.image = null;
        this.images = null;
        // Which field is taken depends on this sheet's multiImage flag, not on the source's; the
        // image objects end up shared between both sheets.
        if (this.multiImage) {
            this.images = info.images;
        } else {
            this.image = info.image;
        }

    }

    public void drawFrame(int x, int y, int frame, int transform, Graphics g) {
        // Saves the current clip slot and sets a clip at 0,0 of GameCanvas.sw by GameCanvas.sh,
        // which each piece starts from.
        clipStack[4] = clipStack[0];
        clipStack[5] = clipStack[1];
        clipStack[6] = clipStack[2];
        clipStack[7] = clipStack[3];
        clipStack[0] = 0;
        clipStack[1] = 0;
        clipStack[2] = GameCanvas.sw;
        clipStack[3] = GameCanvas.sh;
        // Frames out of range, including -1 from getIndex, and transforms outside 0..7 draw
        // nothing.
        if (frame >= 0 && frame < this.sequenceCount && transform >= 0 && transform <= 7) {
            short[] commands = this.frameList[frame];
            int count = commands.length;
            int pos = 0;

            while (pos < count) {
                // Region number times four is its offset into regions; multi-image sheets shift it
                // back by two bits to pick the image.
                int regionIndex = commands[pos++] << 2;
                short id = commands[pos++];
                short srcX = commands[pos++];
                short srcY = commands[pos++];
                short regionX;
                short regionY;
                int width;
                int height;
                if (this.multiImage) {
                    regionX = 0;
                    regionY = 0;
                    // Each piece image is drawn whole, starting from its own 0,0.
                    width = this.images[regionIndex >> 2].getWidth();
                    height = this.images[regionIndex >> 2].getHeight();
                } else {
                    regionX = this.regions[regionIndex++];
                    regionY = this.regions[regionIndex++];
                    width = this.regions[regionIndex++];
                    height = this.regions[regionIndex];
                }
                // Combine the piece's own transform with the frame transform
                short pieceTransform = id;
                if (transform > 0) {
                    pieceTransform = (short) transformTable[transform][id];
                }

                // Codes 4 and above include a 90-degree rotation, so the width and height on
                // screen swap.
                int drawW = pieceTransform >= 4 ? height : width;
                int drawH = pieceTransform >= 4 ? width : height;
                int drawX;
                int drawY;
                // The piece offset is transformed with the frame: mirroring moves the piece to the
                // other side of the anchor and subtracts its size. With transform 2, x 100, srcX 5
                // and drawW 20, the piece covers 75..95 instead of 105..125.
                switch (transform) {
                    case 1:
                        drawX = x + srcX;
                        drawY = y - srcY - drawH;
                        break;
                    case 2:
                        drawX = x - srcX - drawW;
                        drawY = y + srcY;
                        break;
                    case 3:
                        drawX = x - srcX - drawW;
                        drawY = y - srcY - drawH;
                        break;
                    case 4:
                        drawX = x + srcY;
                        drawY = y + srcX;
                        break;
                    case 5:
                        drawX = x - srcY - drawH;
                        drawY = y + srcX;
                        break;
                    case 6:
                        drawX = x + srcY;
                        drawY = y - srcX - drawW;
                        break;
                    case 7:
                        drawX = x - srcY - drawH;
                        drawY = y - srcX - drawW;
                        break;
                    default:
                        drawX = x + srcX;
                        drawY = y + srcY;
                }
                // Each piece starts from the saved full clip, which drawPiece narrows to the
                // piece, and the clip is reset once the piece is drawn.
                g.setClip(clipStack[0], clipStack[1], clipStack[2], clipStack[3]);
                if (this.multiImage) {
                    this.drawPiece(g, this.images[regionIndex >> 2], 0, 0, width, height, pieceTransform, drawX, drawY);
                } else {
                    this.drawPiece(g, this.image, regionX, regionY, width, height, pieceTransform, drawX, drawY);
                }

                g.setClip(0, 0, GameCanvas.sw, GameCanvas.sh);
            }

        }
    }

    public void drawFrameAt(int x, int y, int align, int index, int transform, Graphics g) {
        // getIndex may return -1, and drawFrame's range check then draws nothing.
        this.drawFrame(x, y, this.getIndex(align, index), transform, g);
    }

    public boolean setImages(Image[] images) {
        // Needs at least one image per region, because drawFrame picks images by region number.
        if (images != null && images.length >= this.regionCount) {
            this.image = null;
            this.images = null;
            this.images = images;
            this.multiImage = true;
            return true;
        } else {
            return false;
        }
    }

    private void drawPiece(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        if (transform >= -40 && transform <= GameCanvas.sw + 40) {
            // The clip is narrowed to the piece's size on screen, with width and height swapped
            // for codes 4 and above.
            if (transform < 4) {
                g.clipRect(x, y, width, height);
            } else {
                g.clipRect(x, y, height, width);
            }

            if (useDrawRegion) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x, y is the top-left corner of the
                // piece as drawn.
                g.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
            } else {
                // right and bottom are the image margins beyond the region. With image width 100,
                // srcX 10 and width 20, right is 70; after a horizontal flip the region starts 70
                // from the image's left edge, so the whole image is drawn at x - 70 and the clip
                // keeps only the region.
                int right = image.getWidth() - width - srcX;
                int bottom = image.getHeight() - height - srcY;
                int drawX;
                int drawY;

                // Map the transform to a Nokia DirectGraphics manipulation
                switch (transform) {
                    case 1:
                        drawX = x - srcX;
                        drawY = y - bottom;
                        transform = DirectGraphics.FLIP_VERTICAL;
                        break;
                    case 2:
                        drawX = x - right;
                        drawY = y - srcY;
                        transform = DirectGraphics.FLIP_HORIZONTAL;
                        break;
                    case 3:
                        drawX = x - right;
                        drawY = y - bottom;
                        transform = DirectGraphics.ROTATE_180;
                        break;
                    case 4:
                        drawX = x - srcY;
                        drawY = y - srcX;
                        transform = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
                        break;
                    case 5:
                        drawX = x - bottom;
                        drawY = y - srcX;
                        transform = DirectGraphics.ROTATE_270;
                        break;
                    case 6:
                        drawX = x - srcY;
                        drawY = y - right;
                        transform = DirectGraphics.ROTATE_90;
                        break;
                    case 7:
                        drawX = x - bottom;
                        drawY = y - right;
                        transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
                        break;
                    default:
                        drawX = x - srcX;
                        drawY = y - srcY;
                }

                // Draws the whole image with the Nokia manipulation; only the part inside the clip
                // set above appears.
                DirectUtils.getDirectGraphics(g).drawImage(image, drawX, drawY, 20, transform);
            }
        }
    }

    private void readHeader(ResourceImageLoader loader, int id) {
        // Arguments are evaluated left to right, so regions come from id, matrixData from id+1,
        // frame lists from id+2, indexData from id+3, anchors from id+4 and pairData from id+5.
        this.setData(loader.getFrameShorts(id++), loader.decodeShortFrames(id++), loader.decodeShortFrames(id++), loader.decodeShortFrames(id++), loader.getFrameShorts(id++), loader.decodeShortFrames(id++));
    }

    private void setData(short[] regions, short[][] matrixData, short[][] frameData, short[][] indexData, short[] anchors, short[][] pairData) {
        this.regions = regions;
        this.matrixData = matrixData;
        this.frameList = frameData;
        this.indexData = indexData;
        this.anchors = anchors;
        this.pairData = pairData;
        if (this.regions != null) {
            // Four shorts per region, so 40 shorts give a regionCount of 10. A null array leaves
            // its count at 0, and for frameList and indexData this makes every frame or index
            // lookup fail its range check.
            this.regionCount = this.regions.length >> 2;
        }

        if (this.frameList != null) {
            this.sequenceCount = this.frameList.length;
        }

        if (this.indexData != null) {
            this.indexCount = this.indexData.length;
        }

    }
}
