/*
 * Builds the game's image classes through the host's class loader and calls their methods by name,
 * comparing each result with a known value or with the Java library's own.
 */
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The image code that the game's classes hold beside the sheets they draw: packed files, palettes, tints. */
public class ImagesTest {
    static Object make(String name) throws ReflectiveOperationException {
        // Host.start must run first, because gameClass loads through the canvas's class loader.
        Host.start();
        return Host.gameClass(name).getDeclaredConstructor().newInstance();
    }

    @Test
    public void aSheetOpenedAgainReadsTheSameEntries() throws Exception {
        Object loader = make("ResourceImageLoader");
        Host.call(loader, "open", "/menuData");
        byte[] first = (byte[]) Host.call(loader, "readEntry", 1);
        Host.call(loader, "open", "/menuData");
        assertArrayEquals(first, (byte[]) Host.call(loader, "readEntry", 1));
    }

    @Test
    public void aRemappedPaletteGetsThePngChecksum() throws Exception {
        Object util = make("ImageUtil");
        byte[] chunk = { 'P', 'L', 'T', 'E', (byte) 0x80, (byte) 0xff, 0x12, (byte) 0xc4 };
        // The running CRC starts at -1 and is inverted at the end, as CRC-32 is, so ~crc must
        // equal java.util.zip.CRC32 over the same bytes.
        int crc = -1;
        for (byte b : chunk) {
            crc = (Integer) Host.call(util, "crc32Update", b, crc);
        }
        CRC32 png = new CRC32();
        png.update(chunk);
        assertEquals((int) png.getValue(), ~crc);
    }

    @Test
    public void tintingKeepsThePictureAndItsTransparentPixels() throws Exception {
        Object util = make("ImageUtil");
        Image source = Image.createRGBImage(new int[] { 0xff000010, 0x00ffffff }, 2, 1, true);
        Image tinted = (Image) Host.call(util, "tintImage", source, 0x00100000);
        int[] rgb = new int[2];
        tinted.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        // Worked: a tint of 0x00100000 on 0xff000010 gives 0xff100010, while the transparent
        // pixel's alpha must stay 0.
        assertEquals(0xff100010, rgb[0]);
        assertEquals(0, rgb[1] >>> 24);
    }
}
