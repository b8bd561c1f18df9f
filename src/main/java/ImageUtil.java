/*
 * Loads and draws the game's images on MIDP, using Nokia DirectGraphics unless
 * GameCanvas.debugMode is set. Packed resources hold several images. loadImages reads a count
 * followed by length-prefixed encoded images. readResourceChunk reads a table of 3-byte offsets
 * and keeps the open stream, chunk index and chunk bytes in static fields, so asking for chunks in
 * ascending order avoids reopening. loadPngFrames turns such a chunk into complete PNG streams,
 * can swap palette colours, and then recomputes the palette CRC. The other methods draw clipped,
 * flipped, rotated, tinted, translucent or gradient images and rectangles.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 图片工具类
public class ImageUtil {
	// fields
	static String resourceName = ""; // 当前资源名称
	static InputStream resourceStream = null; // 当前资源流
	static int cachedIndex = -1; // 当前缓存数据块的索引
	/**
	 * Holds one entry more than there are chunks: chunk i spans chunkOffsets[i] up to
	 * chunkOffsets[i+1], counted from the end of the offset table.
	 */
	static int[] chunkOffsets = null; // 资源中各数据块的偏移量
	static byte[] cachedData; // 缓存的数据块
	public static int bytesRead; // 累计读取(跳过)资源数据的字节数
	
	// png文件头(前8个字节)和chunk类型 <IHDR><PLTE><tRNS><IDAT>，最后是完整的IEND chunk
	static byte[][] pngChunkTypes = { {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A,
		0x1A, 0x0A},
		{0x49, 0x48, 0x44, 0x52} ,
		{0x50, 0x4C, 0x54, 0x45} ,
		{0x74, 0x52, 0x4E, 0x53},
		{0x49, 0x44, 0x41, 0x54},
		{0, 0, 0, 0, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42,
		(byte) 0x60, (byte) 0x82} };
	/**
	 * Indexed by resource chunk index; each entry starts with the number N of replacement sets,
	 * followed by groups of one original RGB triple and N replacement triples, in the order
	 * loadPngFrames walks it.
	 */
	static byte palettes[][];

	// 初始化图片
	static Image createImage( String imageName ) {
		// Stays null when the resource cannot be read, so callers get null instead of an
		// exception.
		Image img = null;
		try {
			img = Image.createImage(imageName);
		} catch ( IOException e ) {
			System.out.println("初始化图片<" + imageName + ">失败");
		}
		return img;
	}

	/**
	 * Decoder 4-byte Little-endian value.
	 *
	 * @param data
	 *        Contains the Little-endian value.
	 * @return The decoded integer value.
	 */
	public static int readLittleEndianInt( byte[] data )
	{
		// Byte 0 is least significant, e.g. {0x2C, 0x01, 0, 0} gives 300; only the first four
		// bytes are used.
		return ( data[3] & 0xff ) << 24 |
			( data[2] & 0xff ) << 16 |
			( data[1] & 0xff ) << 8  |
			( data[0] & 0xff );
	}

	// 初始化一组相同格式的图片
	public static void loadImages(String filePath, Image[] images) {
		InputStream input = filePath.getClass().getResourceAsStream(filePath);
		DataInputStream reader = new DataInputStream(input);
		try {
			int size;
			int imageSize;
			byte stepBuffer[];
			// 所有图片的总数 (4 bytes)
			stepBuffer = new byte[4];
			// Layout: a 4-byte little-endian image count, then for each image a 4-byte
			// little-endian length and that many bytes of encoded image data; images needs at
			// least count slots.
			reader.read(stepBuffer);
			size = readLittleEndianInt(stepBuffer);

			for (int i = 0 ; i < size ; i ++) {
				// 读图片的字节数
				stepBuffer = new byte[4];
				reader.read(stepBuffer);
				imageSize = readLittleEndianInt(stepBuffer);

				// 读图片数据
				byte[] imageData = new byte[imageSize];
				reader.read(imageData);
				images[i] = Image.createImage(imageData, 0, imageSize);
			}
		} catch (IOException e) {
			// An I/O failure ends the loop; images created before it stay in the array and later
			// slots keep their old values.
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	// 绘制半透明效果的图片。
	public void drawSemiTransparent( Image srcImg, int x, int y, Graphics g ) {
		int width = srcImg.getWidth();
		int height = srcImg.getHeight();
		int[] buffer = new int[ width * height ];
		srcImg.getRGB(buffer, 0, width, 0, 0, width, height);

		// Only the alpha byte changes: an opaque pixel's 0xFF becomes 0x77, a fully transparent
		// one stays 0x00, and colour channels are kept.
		for ( int i = 0 ; i < buffer.length ; i++ ) {
			buffer[i] &= 0x77FFFFFF; // 降低alpha值，形成半透明效果
		}
		g.drawRGB(buffer, 0, width, x, y, width, height, true);
	}

	public static final void fillHorizontalGradient(Graphics g, int color, int x, int y,
		int width, int height, int alpha) {
		int[] rgbData = new int[width * height];
		int v = alpha * 127;
		for (int
			px = 0 ; px < width ; px++) {
			for (int py = 0; py < height ; py++) {
				// Column alpha is 128 + alpha * (px * 255 / width - 127), ORed into color's top
				// byte; with alpha 1 and width 256 the first column gets 1 and the last 255, and
				// alpha -1 runs from 255 down to 1.
				int a = (128 + (alpha * (-127 + px * 255 / width)))  << 24;
				rgbData[px + (width * py)] = color | a;
			}
		}
		g.drawRGB( rgbData, 0, width, x, y, width, height, true );
	}

	public static final void fillVerticalGradient(Graphics g, int color, int x, int y, int width,
												  int height, int alpha) {
		int[] rgbData = new int[width * height];
		int v = alpha * 127;
		for (int px = 0; px < width; px++) {
			for (int py = 0; py < height ; py++) {
				// Same formula driven by the row, so with alpha 1 the top row is nearly
				// transparent and the bottom row opaque.
				int a = (128 + (alpha * (-127 + py * 255 / height)))  << 24;
				rgbData[px + (width * py)] = color | a;
			}
		}
		g.drawRGB( rgbData, 0, width, x, y, width, height, true );
	}

	// 主要用于截取图片本身。比如截取RPG游戏中的按钮吧。
	public static void drawImageClipped( Graphics g, Image srcImg, int x, int y, int clipRectX,
		int clipRectY, int clipRectWidth, int clipRectHeight ) {
		// The clip is reset to the whole screen before narrowing, so an earlier clip cannot shrink
		// the region, and reset again afterwards so later drawing is not clipped.
		g.setClip( 0, 0, GameCanvas.sw, GameCanvas.sh );
		g.clipRect( x, y, clipRectWidth, clipRectHeight );
		// Shifting by the source offset puts source pixel (clipRectX, clipRectY) at (x, y); e.g. x
		// 10 and clipRectX 40 draw the image at -30.
		g.drawImage( srcImg, x - clipRectX, y - clipRectY, Graphics.LEFT | Graphics.TOP );
		g.setClip( 0, 0, GameCanvas.sw, GameCanvas.sh );
	}

	// 绘制图片（整形数据，如果图片有所缩放可能会模糊）
	final void drawImageRotated(Graphics g, Image image, int x, int y,
		int clipRectX, int clipRectY, int clipRectWidth, int clipRectHeight, int rotateType) {
		// With the Nokia API, (x, y) is the corner of the source rectangle that stays fixed after
		// the transform, and the clip is laid out from that corner; types 4 to 7 turn the picture
		// a quarter, so clip width and height are swapped.
		if ( !GameCanvas.debugMode ) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			if (rotateType == 0) {
				g.clipRect(x, y, clipRectWidth, clipRectHeight);
				dg.drawImage(image, x - clipRectX, y - clipRectY,
					0, 0);
			} else if (rotateType == 1) {
				// The flipped region grows upward: source row clipRectY lands on y - 1 and the
				// last row on y - clipRectHeight, exactly the clip band above y.
				g.clipRect(x, y - clipRectHeight, clipRectWidth, clipRectHeight);
				dg.drawImage(image, x - clipRectX,
					y + clipRectY - image.getHeight(),
					0,
					DirectGraphics.FLIP_VERTICAL);
			} else if (rotateType == 2) {
				g.clipRect(x - clipRectWidth, y, clipRectWidth, clipRectHeight);
				dg.drawImage(image, x + clipRectX-image.getWidth(), y - clipRectY,
					0,
					DirectGraphics.FLIP_HORIZONTAL);
			} else if (rotateType == 3) {
				g.clipRect(x - clipRectWidth, y - clipRectHeight, clipRectWidth, clipRectHeight);
				dg.drawImage(image, x + clipRectX-image.getWidth(), y + clipRectY - image.getHeight(),
					0,
					DirectGraphics.ROTATE_180);
			} else if (rotateType == 4) {
				g.clipRect(x, y, clipRectHeight, clipRectWidth);
				dg.drawImage(image, x - clipRectY, y - clipRectX,
					0,
					DirectGraphics.FLIP_VERTICAL
					| DirectGraphics.ROTATE_90);
			} else if (rotateType == 5) {
				g.clipRect(x - clipRectHeight, y, clipRectHeight, clipRectWidth);
				dg.drawImage(image, x + clipRectY - image.getHeight(), y - clipRectX,
					0,
					DirectGraphics.ROTATE_270);
			} else if (rotateType == 6) {
				g.clipRect(x, y - clipRectWidth, clipRectHeight, clipRectWidth);
				dg.drawImage(image, x - clipRectY, y + clipRectX - image.getWidth(),
					0,
					DirectGraphics.ROTATE_90);
			} else if (rotateType == 7) {
				g.clipRect(x - clipRectHeight, y - clipRectWidth, clipRectHeight, clipRectWidth);
				dg.drawImage(image, x + clipRectY - image.getHeight(), y + clipRectX - image.getWidth(),
					0,
					DirectGraphics.FLIP_VERTICAL
					| DirectGraphics.ROTATE_270);
			}
		} else {
			// 不使用诺基亚API时，用MIDP2的drawRegion绘制。
			if (rotateType == Sprite.TRANS_NONE) {
				this.drawImageClipped(g, image, x, y, clipRectX, clipRectY, clipRectWidth, clipRectHeight);
			} else {
				// 锚点
				int transform = 0;
				// Each anchor names the corner placed at (x, y), matching the Nokia branch's clip
				// for the same type, e.g. TRANS_MIRROR anchors RIGHT | TOP like the x -
				// clipRectWidth clip of type 2.
				if (rotateType == Sprite.TRANS_MIRROR_ROT180) {
					transform = Graphics.LEFT | Graphics.BOTTOM;
				}
				else if (rotateType == Sprite.TRANS_MIRROR) {
					transform = Graphics.RIGHT | Graphics.TOP;
				}
				else if (rotateType == Sprite.TRANS_ROT180) {
					transform = Graphics.RIGHT | Graphics.BOTTOM;
				}
				else if (rotateType == Sprite.TRANS_MIRROR_ROT270) {
					transform = Graphics.LEFT | Graphics.TOP;
				}
				else if (rotateType == Sprite.TRANS_ROT90) {
					transform = Graphics.RIGHT | Graphics.TOP;
				}
				else if (rotateType == Sprite.TRANS_ROT270) {
					transform = Graphics.LEFT | Graphics.BOTTOM;
				}
				else if (rotateType == Sprite.TRANS_MIRROR_ROT90) {
					transform = Graphics.RIGHT | Graphics.BOTTOM;
				}
				g.drawRegion(image, clipRectX, clipRectY, clipRectWidth, clipRectHeight, rotateType, x,
					y, transform);
			}
		}
	}

	private boolean rectsIntersect(int ax1, int ay1, int ax2, int ay2,
										   int bx1, int by1, int bx2, int by2) {
		// Boxes use top-left and exclusive bottom-right corners; strict comparisons mean boxes
		// sharing only an edge, such as (0,0,10,10) and (10,0,20,10), do not intersect.
		return bx1 < ax2 && by1 < ay2
			&& bx2 > ax1 && by2 > ay1;
	}

	/**
	 * Decode a number of N-bytes Little-endian. The most significant byte is sign-extended.
	 *
	 * @param data
	 *        Contains the Little-endian data (max of 4-bytes).
	 * @param offset
	 *        The offset to start in <code>data</code>.
	 * @param length
	 *        The number of bytes to read/decode. Needs to be at most 4.
	 * @return The decoded integer value.
	 */
	public static final int readSignedLE( byte[] data, int offset, int length )
	{
		int value = 0;
		// Bytes are combined from the highest offset down; only the last byte keeps its sign, so
		// {0x10, 0, 0} gives 16 and {0xFF, 0xFF, 0xFF} gives -1.
		for ( int i = length ; --i >= 0 ; )
		{
			value = ( value << 8 ) | ( data[ i + offset ] & ( i == length - 1 ? -1 : 0xff ) );
		}
		return value;
	}

	// 找到索引对应的资源数据。
	// 资源文件数据格式 (多个格式相同的图片压缩在一起): 首先记录偏移量的数量，然后是索引表(每个数据块在整个资源文件中数据位置的偏移量)，
	// 然后是每个数据块在资源文件中的数据。
	// 资源索引数据只有在第一次进入时读取。readResourceChunk()方法调用时将当前索引和要加载的索引比较，如果相同表明当前索引数据已经缓存（读取）到了内存，不必再读。
	// 如果当前索引小于要加载的，则代表不需要从头读资源索引数据了，这时可避免重新读取索引数据。
	// 因此加载顺序要和索引顺序一致。
	private static final byte[] readResourceChunk(String resource, int index) {
		try {
			int toSkip = 0;
			boolean isSameResource = resource.equals(ImageUtil.resourceName);
			// 跳过当前加载文件未读入内存的部分。
			if (ImageUtil.resourceStream != null) {
				if (isSameResource && index > ImageUtil.cachedIndex) {
					// The stream sits just past the cached chunk, at chunkOffsets[cachedIndex +
					// 1], so only the gap is skipped: with offsets {0, 100, 250, 400}, cached
					// index 0 and index 2, 150 bytes are skipped.
					toSkip = chunkOffsets[index] - chunkOffsets[ImageUtil.cachedIndex+1];
				}
				else if (isSameResource && index == ImageUtil.cachedIndex
						&& cachedData != null) {
					// The same array object is returned again, so changes a caller makes to it
					// show up in later calls.
					return cachedData;
				}
				else {
					// Moving backwards or switching resources reopens from the start, since the
					// stream only reads forward.
					ImageUtil.resourceStream.close();
					ImageUtil.resourceStream = null;
					cachedData = null;
				}
			}
			// A negative index never matches the cached one, so it always closes any open stream
			// above and returns null.
			if (index < 0) {
				return null;
			}

			// Both the offset count and every offset are 3-byte signed little-endian values.
			final int INT_SIZE = 3;
			byte[] intBuffer = null;

			if ( ImageUtil.resourceStream == null ) {
				resourceStream = resource.getClass().getResourceAsStream(resource);

				// A reopened stream for the same resource skips the count and table, (n + 1) * 3
				// bytes, e.g. 15 bytes for 4 offsets, and reuses chunkOffsets.
				if (isSameResource) {
					// 索引表已读过，直接跳过头部（数量和索引表）。
					ImageUtil.bytesRead += resourceStream.skip((chunkOffsets.length+1)*INT_SIZE);
				} else {
					// 记录偏移量的数量
					intBuffer = new byte[INT_SIZE];
					bytesRead += resourceStream.read(intBuffer);
					// 根据索引文件格式来读
					int nbSequences = readSignedLE( intBuffer, 0, INT_SIZE );
					intBuffer = new byte[nbSequences * INT_SIZE];

					// 保存索引文件分段的偏移位置
					chunkOffsets = new int[nbSequences];
					bytesRead += resourceStream.read(intBuffer);
					for ( int i = 0 ; i < nbSequences ; i++) {
						chunkOffsets[i] = readSignedLE( intBuffer, i * INT_SIZE, INT_SIZE );
					}

					ImageUtil.resourceName = resource;
				}
				// A fresh stream sits at the end of the table and offsets count from there, so the
				// chunk's whole offset is skipped.
				toSkip = chunkOffsets[index];
			}
			// 根据加载的索引决定读取的数据。
			int iChunkOffset = chunkOffsets[index];
			// Length comes from the next offset, so valid indexes run from 0 to
			// chunkOffsets.length - 2.
			int iChunkLength = chunkOffsets[index+1] - iChunkOffset;
			ImageUtil.cachedIndex = index;
			// 读取当前加载的数据块。
			cachedData = new byte[iChunkLength];
			// bytesRead sums the counts returned by skip and read across all calls and resources.
			ImageUtil.bytesRead += resourceStream.skip(toSkip);
			ImageUtil.bytesRead += resourceStream.read(cachedData);

			return cachedData;
		}
		catch ( IOException e ) {
			// 出错时丢弃缓存，下次重新打开资源
			ImageUtil.resourceName = "";
		}
		return null;
	}

	// 桢内容计算校验码。
	static int crc32Update(byte b, int crc) {
		// Processes one byte bit by bit, lowest bit first, with the reflected CRC-32 polynomial
		// that PNG uses; the caller passes the running value and inverts the final result.
		for ( int i = 0, a = crc ^ ( b & 0xff ) ; i < 8 ; i++ ) {
			a = ( a & 1 ) != 0 ? 0xedb88320 ^ ( a >>> 1 ) : ( a >>> 1 );
			crc = a;
		}
		return crc;
	}

	// 加载png格式文件数据，palIndex大于0时替换调色板颜色。
	public static final Image[] loadPngFrames(String filePath, int index, int palIndex) {
		Image[] framesImg = null;
		try {
			byte data[];
			if ((data = readResourceChunk(filePath, index)) != null) {
				int offset = 0;
				int paletteSheetIdx = 0;
				int palNum = palIndex;
				// Chunk layout: an unsigned frame count; per frame a chunk count; per chunk a
				// 2-byte big-endian length, a type index into pngChunkTypes, then the data
				// followed by its 4-byte CRC.
				int numFrames = data[offset++] & 0xFF;
				framesImg = new Image[numFrames];
				for (int ifrm = 0; ifrm < numFrames; ++ifrm) {
					int nbChunks = data[offset++];
					// Slot 0 takes the signature and the last slot the complete IEND chunk, with
					// the stored chunks in between.
					byte[][] aPngData = new byte[nbChunks + 2][0];
					aPngData[0] = pngChunkTypes[0];
					aPngData[nbChunks + 1] = pngChunkTypes[5];
					for (int i = 1; i <= nbChunks; ++i) {
						byte chunk[] = null;
						// size of chunk	
						int chunkLen = data[offset++] << 8 | data[offset++] & 0xFF;
						byte chunkTypeIdx;
						// type (IHDR, PLTE, tRNS, IDAT)
						if ((chunkTypeIdx = data[offset++]) == 2) {
							paletteSheetIdx = i;
						}
						// Create the PNG Chunk
						chunk = new byte[chunkLen + 12];
						chunk[2] |= chunkLen >>> 8;
						chunk[3] |= chunkLen & 0xFF;
						System.arraycopy(pngChunkTypes[chunkTypeIdx], 0, chunk, 4, 4);
						// data and crc (length = chunkLen + 4)
						System.arraycopy(data, offset, chunk, 8, chunkLen + 4);
						offset += chunkLen + 4;
						aPngData[i] = chunk;
					}

					// 如果多种图片组合到了一个图片表的情况，通过调色板的方式来改变颜色。
					if (palNum > 0 && palettes[index].length > 7) {
						byte[] palette = palettes[index];
						// Remap palette
						int pal = paletteSheetIdx;
						// Scanning runs from byte 8, after length and type, up to the CRC, one RGB
						// triple at a time; afterwards i points at the CRC field.
						int lim = aPngData[pal].length - 4;
						// crc计算的起始值
						int crc = 0xb45776aa;
						int i = 8;
						for (; i < lim;) {
							// 每组: 原色RGB + palette[0]套替换色RGB
							for (int j = 1; j < palette.length; j += palette[0] * 3) {
								// The non-short-circuit & makes all three j++ run even on a
								// mismatch, keeping j aligned to the next group; on a match j
								// points at the first replacement, so palNum 2 copies the triple
								// at j + 3.
								if (((aPngData[pal][i] == palette[j++]) & (aPngData[pal][i + 1] == palette[j++]) & (aPngData[pal][i + 2] == palette[j++]))) {
									System.arraycopy(palette, j + (palNum - 1) * 3, aPngData[pal], i, 3);
									break;
								}
							}
							for (int k = 3; k-- > 0; i++) {
								crc = crc32Update(aPngData[pal][i], crc);
							}
						}
						// 写入新的crc
						crc = ~crc;
						for (int shift = 24; shift >= 0; shift -= 8) {
							// The CRC is written high byte first, as PNG stores it.
							aPngData[pal][i++] = (byte) (crc >> shift);
						}
					}

					// 拼接成完整的png数据
					int imgSize = 0;
					for (int i = 0; i < nbChunks + 2; ++i) {
						imgSize += aPngData[i].length;
					}
					byte imgData[] = new byte[imgSize];
					// paletteSheetIdx 在此兼作写入偏移
					paletteSheetIdx = 0;
					for (int i = 0; i < nbChunks + 2; ++i) {
						System.arraycopy(aPngData[i], 0, imgData, paletteSheetIdx, aPngData[i].length);
						paletteSheetIdx += aPngData[i].length;
					}
					framesImg[ifrm] = Image.createImage(imgData, 0, imgData.length);
				}
			}
		} catch (Exception e) {
			// Any failure returns the array built so far with later frames null, or null if no
			// array was made.
			System.out.println("初始化图片数据错误");
		}
		return framesImg;
	}

	// g是画笔，x,y,w,h是区域,color是带alpha的颜色，用来填充矩形区域。
	protected static void fillAlphaRect(Graphics g, int x, int y, int w, int h,
							int color) {
		// In debug mode the colour is drawn through an ARGB image of w * h pixels; otherwise
		// Nokia's fillPolygon fills the four corners with the same ARGB colour.
		if (GameCanvas.debugMode) {
			final int wh = w * h;
			final int[] buffer = new int[ wh ];
			for ( int i = 0 ; i < wh ; i++ ) {
				buffer[i] = color;
			}
			final Image img = Image.createRGBImage( buffer, w, h, true );
			g.drawImage(img, x, y, 0);
		} else {
			int[] point_x = { x, x + w, x + w, x };
			int[] point_y = { y, y, y + h, y + h };
			DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g);
			directgraphics
				.fillPolygon(point_x, 0, point_y, 0, point_x.length, color);
		}
	}

	/**
	 * 对图片进行着色。
	 */
	protected Image tintImage(Image sourceImage, int color) {
		int width = sourceImage.getWidth();
		int height = sourceImage.getHeight();

		// 诺基亚的DirectUtils只能生成纯色图片，着色须逐个像素进行
		int size = width * height;
		int[] rgb = new int[size];
		int[] newImageData = new int[size];

		try {
			sourceImage.getRGB(rgb, 0, width, 0, 0, width, height);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only pixels exactly 0x00FFFFFF are kept; others get color added to the whole packed
		// value, e.g. 0xFF102030 + 0x00010101 gives 0xFF112131; if getRGB fails, rgb stays zero
		// and every pixel becomes color.
		for (int i = 0; i < size; i++) {
			if (rgb[i] == 0x00FFFFFF) {
				newImageData[i] = rgb[i]; // 保留透明色的颜色信息
			} else {
				newImageData[i] = rgb[i] + color;
			}
		}
		return Image.createRGBImage(newImageData, width, height, true);

	}

}
