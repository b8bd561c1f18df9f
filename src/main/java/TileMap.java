/*
 * Draws a scrolling tile background: the constructor takes tile numbers from loader frame 0, one
 * byte row per map row, and the tile width and height from the first two bytes of frame 1. paint
 * shifts the map by GameCanvas.cx and cy, draws only tiles overlapping the screen, each clipped to
 * its cell, and restores the full-screen clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	int rows;
	int columns;
	int tileWidth, tileHeight; // 每个图块的宽高，图块大小一样。
	int clipWidth, clipHeight; // 绘制区域(屏幕)尺寸
	int mapPixWidth, mapPixHeight;
	// 由多个图块拼接而成的大图片。
	protected Image tileSheet;
	byte mapData[][];
    /**
     *
     * @param loader 地图数据(图块编号和图块尺寸)。
     * @param tiles 从左到右，从上到下的所有图块拼接而成的矩形图片。
     */
	public TileMap(ResourceImageLoader loader, Image tiles) {
		mapData = loader.decodeByteFrames(0);
		tileSheet = tiles;

		columns = mapData[0].length;
		rows = mapData.length;
		this.tileWidth = loader.getFrameBytes(1)[0];
		this.tileHeight = loader.getFrameBytes(1)[1];
		this.clipWidth = GameCanvas.sw;
		this.clipHeight = GameCanvas.sh;
		mapPixWidth = columns * tileWidth;
		mapPixHeight = rows * tileHeight;
	}

    /**
     * 绘制背景画面。
     *
     * @param g
     */
	public void paint(Graphics g) {
        if (g == null) {
            throw new NullPointerException();
        }

        // 位图从左上角开始拼接。
        int x = -GameCanvas.cx;
        int y = -GameCanvas.cy;

        // 地图边缘坐标。
        final int endX = x + (columns) * tileWidth;
        final int endY = y + (rows) * tileHeight;
        final int mapWidth = clipWidth;
        final int mapHeight = clipHeight;

        // 左(上)边缘在屏幕外时，从第一个可见的图块开始。
        final int startIndexX = (0 > x ? (0 - x) / tileWidth : 0);
        final int startIndexY = (0 > y ? (0 - y) / tileHeight : 0);
        // 右(下)边缘超出屏幕时，只绘制到最后一个可见的图块。
        final int endIndexX = mapWidth >= endX ? columns - 1 : (mapWidth - 1 - x) / tileWidth;
        final int endIndexY = mapHeight >= endY ? rows - 1 : (mapHeight - 1 - y) / tileHeight;

        for ( int ty = startIndexY ; ty <= endIndexY ; ty++ ) {
            for ( int tx = startIndexX ; tx <= endIndexX ; tx++ ) {
            	// 图块编号
            	int image =  mapData[ty][tx];
                // 如果为0，则相关位置的图片不用拼接。
            	if (image > 0) {
            		g.setClip(x + tx * tileWidth, y
            				+ ty * tileHeight, tileWidth,
            				tileHeight);
            		// Tile numbers are 1-based and run row by row through the sheet; with 8 tiles
            		// per sheet row, tile 10 is sheet row 1, column 1.
            		int step = tileSheet.getWidth() / tileWidth;
					int stx = (image - 1) / step;
            		int left = (image - 1) % step;
            		g.drawImage(tileSheet, (x + tx * tileWidth)
            				- left * tileWidth, (y + ty * tileHeight)
            				- stx * tileHeight, Graphics.LEFT | Graphics.TOP);
            	}
            } // end for ( int tx...
        } // end for ( int ty...

        g.setClip( 0, 0, clipWidth, clipHeight );
    }
}
