/*
 * Reads a packed resource file that starts with an index of entry offsets, then serves entries by
 * number and decodes them as PNG images, run-length encoded byte or short tables, or strings. open
 * parses or skips that index and leaves the stream at the start of the entry data. readEntry then
 * walks forward through the same stream, so open must come first, and seeking is only ever
 * forward. buildImage, decodeRle and readString each fetch raw bytes with readEntry; the frame and
 * string-array helpers build on them. The offsets, frameCount and resourceName fields outlive a
 * reopen, so opening the same file again skips the index instead of parsing it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceImageLoader
{
    /**
     * Optional 16-bit value from a header prefix whose middle byte is 0xFF; 0 when there is no
     * prefix.
     */
    private int headerValue;
    /**
     * First byte of the most recent entry, which is read apart from the bytes readEntry returns.
     */
    private int currentByte;
    /**
     * Last entry read since open; -1 means the stream sits at offsets[0].
     */
    private int currentIndex = -1;
    /**
     * Running total of bytes consumed; it is never reset, even across reopens.
     */
    private int position;
    /**
     * Number of readable entries, one less than the number of stored offsets.
     */
    private int frameCount;
    private InputStream stream = null;
    /**
     * File whose index currently fills offsets, which lets open skip the index when the same file
     * is opened again.
     */
    private String resourceName = "";
    private int[] offsets = null;
    // PNG signature, IHDR, PLTE, tRNS, IDAT chunk names and the closing IEND chunk
    private static byte[][] pngChunkTemplates =
    {
        { -119, 80, 78, 71, 13, 10, 26, 10 }, { 73, 72, 68, 82 }, { 80, 76, 84, 69 },
        { 116, 82, 78, 83 }, { 73, 68, 65, 84 }, { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 }
    };

    public final boolean open ( String src )
    {
        if (stream != null)
        {
            close();
        }
        if (src == null)
        {
            return false;
        }
        // The count field, the optional prefix and every offset are 3 bytes each.
        int headerSize = 3;
        // Resolved through the String class's resource lookup; a missing resource yields a null
        // stream.
        stream = src.getClass().getResourceAsStream(src);
        if (src.equals(resourceName))
        {
            try
            {
                if (headerValue > 0)
                {
                    position = (int)(position + stream.skip(3L));
                }
                // Skips the count field plus the (frameCount + 1) offsets. For 10 offsets,
                // frameCount is 9 and (9 + 2) * 3 = 33 bytes, plus 3 more when a prefix was
                // present.
                position = (int)(position + stream.skip((frameCount + 2) * headerSize));
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
        }
        else
        {
            try
            {
                // Any failure while parsing, including a null stream, makes open return false.
                readHeader(headerSize);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
            resourceName = src;
        }
        // Reset so the first readEntry measures its skip from offsets[0].
        currentIndex = -1;
        return true;
    }

    public final void close()
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (Exception ignored)
            {
            }
            stream = null;
        }
        // The parsed offsets are kept, so a later open of the same file can reuse them.
        currentIndex = -1;
    }

    private final void readHeader ( int size ) throws Exception
    {
        if (offsets != null)
        {
            offsets = null;
        }
        byte[] buf = new byte[size];
        position += stream.read(buf);
        // With a 0xFF middle byte, the first and third bytes form headerValue ({0x02, 0xFF, 0x10}
        // gives 0x0210), and the real count is read from the next 3 bytes.
        if (buf[1] == -1)
        {
            headerValue = (buf[0] << 8 & 0xFF00 | buf[2] & 0xFF);
            position += stream.read(buf);
        }
        else
        {
            headerValue = 0;
        }
        frameCount = readLittleEndian(buf, 0, size);
        byte[] offsetBuf = new byte[frameCount * size];
        offsets = new int[frameCount];
        position += stream.read(offsetBuf);
        for (int j = 0; j < frameCount; j++)
        {
            offsets[j] = readLittleEndian(offsetBuf, j * size, size);
        }
        // N offsets bound N - 1 entries, since entry i spans offsets[i] to offsets[i + 1].
        frameCount -= 1;
    }

    public final int readLittleEndian ( byte[] buf, int offset, int length )
    {
        // Bytes are taken from the last to the first, so {0x01, 0x02, 0x03} gives 0x030201. Only
        // the most significant byte is masked with 0xFFFF, so when it is 0x80 or above, ones fill
        // the 8 bits above it: {0x01, 0xFF} gives 0xFFFF01.
        int value = 0;
        int k = length;
        while (--k >= 0)
        {
            value = value << 8 | buf[(k + offset)] & (k != length - 1 ? 255 : 65535);
        }
        return value;
    }

    // Rebuilds a full PNG file from the stored chunks and decodes it
    public final Image buildImage ( int index )
    {
        byte[] data;
        if ((data = readEntry(index)) == null)
        {
            return null;
        }
        if ((data.length == 1) && (data[0] == 0))
        {
            return null;
        }
        int pos = 0;
        Image image = null;
        // The entry layout is a chunk count, then for each chunk a 2-byte big-endian length, a
        // type byte, an optional 4-byte name, and length + 4 bytes of data and CRC. Slot 0 and the
        // last slot take templates 0 and 5.
        byte chunks = data[(pos++)];
        byte[][] chunkBytes = new byte[chunks + 2][];
        chunkBytes[0] = pngChunkTemplates[0];
        chunkBytes[(chunks + 1)] = pngChunkTemplates[5];
        for (int c = 1; c <= chunks; c++)
        {
            int len = ( (data[(pos++)] & 0xFF) << 8 ) | data[(pos++)] & 0xFF;
            byte chunkType = data[(pos++)];
            // Each chunk gets a 4-byte length, a 4-byte name, its data and a 4-byte CRC, hence len
            // + 12.
            chunkBytes[c] = new byte[len + 12];
            // The length goes in big-endian bytes 2 and 3 and bytes 0 and 1 stay zero, which
            // limits each chunk to 65535 data bytes.
            chunkBytes[c][2] =
               (byte) (chunkBytes[c][2] | len >>> 8);
            chunkBytes[c][3] =
               (byte) (chunkBytes[c][3] | len & 0xFF);
            // A positive type copies a stored name from templates 1..4; type 0 means the 4 name
            // bytes follow inline in the entry.
            if (chunkType > 0)
            {
                System.arraycopy(pngChunkTemplates[chunkType], 0, chunkBytes[c], 4, 4);
            }
            else
            {
                System.arraycopy(data, pos, chunkBytes[c], 4, 4);
                pos += 4;
            }
            // Data and CRC are copied unchanged; the CRC is not recomputed.
            System.arraycopy(data, pos, chunkBytes[c], 8, len + 4);
            pos += len + 4;
        }
        int total = 0;
        for (int j = 0; j < chunks + 2; j++)
        {
            total += chunkBytes[j].length;
        }
        byte[] png = new byte[total];
        int offset = 0;
        for (int j = 0; j < chunks + 2; j++)
        {
            System.arraycopy(chunkBytes[j], 0, png, offset, chunkBytes[j].length);
            offset += chunkBytes[j].length;
        }
        try
        {
            // Decoding errors are swallowed, so a bad entry yields null.
            image = Image.createImage(png, 0, total);
        }
        catch (Exception ignored) { }
        return image;
    }

    public byte[] readEntry ( int index )
    {
        if ((stream == null) || (index < 0) || (index >= frameCount))
        {
            return null;
        }
        if (resourceName == null)
        {
            return null;
        }
        // Entry size comes from adjacent offsets; with offsets[3] = 100 and offsets[4] = 110,
        // entry 3 is 10 bytes.
        int len = offsets[(index + 1)] - offsets[index];
        // The skip covers only the entries between the last one read and this one. For an index at
        // or below currentIndex + 1, reading continues from the current stream position.
        if (index > currentIndex + 1)
        {
            int skip = offsets[index] - offsets[(currentIndex + 1)];
            try
            {
                position = (int)(position + stream.skip(skip));
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }
        }
        currentIndex = index;
        try
        {
            // The first byte goes to currentByte and is left out of the result, so a 10-byte entry
            // returns 9 bytes, and a 1-byte entry returns null.
            currentByte = stream.read();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        position += 1;
        if ( --len == 0 )
        {
            return null;
        }
        byte[] entry = new byte[len];
        try
        {
            position += stream.read(entry);
            return entry;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns only the first decoded row, or null when decoding fails or gives no rows.
     */
    public final byte[] getFrameBytes ( int index )
    {
        byte[][] frames = decodeByteFrames(index);
        if ((frames != null) && (frames.length > 0))
        {
            return frames[0];
        }
        return null;
    }

    public final short[] getFrameShorts ( int index )
    {
        short[][] frames = decodeShortFrames(index);
        if ((frames != null) && (frames.length > 0))
        {
            return frames[0];
        }
        return null;
    }

    /**
     * Turns decodeRle output into rows, filling from the last value backwards. With the
     * variable-length flag, the first rows values are the row lengths: for rows 2 and data {2, 3,
     * a, b, c, d, e}, row 1 gets {c, d, e} and row 0 gets {a, b}. Values are narrowed to byte.
     */
    public final byte[][] decodeByteFrames ( int index )
    {
        byte[][] frames = null;
        int[] params = new int[] {
            index, 0, 0, 0, 0
        };
        short[] data = decodeRle(params);
        if (data != null)
        {
            int rows = params[1];
            int cols = params[2];
            if (cols == 0)
            {
                return new byte[rows][0];
            }
            int total = params[3];
            int repeated = ((params[4] == 1) ? 1 : 0);
            int stop = repeated != 0 ? rows : 0;
            int remaining = 0;
            frames = new byte[rows][];
            int pos = total;
            while (pos > stop)
            {
                if (remaining == 0)
                {
                    // A zero row length creates an empty row and moves straight on to the previous
                    // one.
                    remaining = (repeated != 0) ? data[--rows] : cols;
                    frames[rows] = new byte[remaining];
                }
                if (remaining > 0)
                {
                    frames[rows][( --remaining)] = ((byte)data[( --pos)]);
                }
            }
            // Rows that the backward fill did not reach become empty arrays.
            while ( rows > 0 )
            {
                frames[( --rows)] = new byte[0];
            }
        }
        return frames;
    }

    /**
     * Same row rebuilding as decodeByteFrames, but it keeps the full 16-bit values.
     */
    public final short[][] decodeShortFrames ( int index )
    {
        short[][] frames = null;
        int[] params = new int[] {
            index, 0, 0, 0, 0
        };
        short[] data = decodeRle(params);
        if (data != null)
        {
            int rows = params[1];
            int cols = params[2];
            if (cols == 0)
            {
                return new short[rows][0];
            }
            int total = params[3];
            int repeated = ((params[4] == 1) ? 1 : 0);
            int stop = repeated != 0 ? rows : 0;
            int remaining = 0;
            frames = new short[rows][];
            for (int pos = total; pos > stop; )
            {
                if (remaining == 0)
                {
                    remaining = (repeated != 0) ? data[ ( --rows ) ] : cols;
                    frames[rows] = new short[remaining];
                }
                if ( remaining > 0 )
                {
                    frames[rows][( --remaining )] = data[( --pos )];
                }
            }
            while (rows > 0)
            {
                frames[( --rows )] = new short[0];
            }
        }
        return frames;
    }

    // Decodes a run-length encoded entry; params[0] is the entry index,
    // params[1..4] receive rows, columns, value count and the variable-length flag
    private final short[] decodeRle ( int[] params )
    {
        byte[] data;
        if (( data = readEntry( params[0] ) ) == null)
        {
            return null;
        }
        if ( ( data.length == 1 ) && ( data[0] == 0 ) )
        {
            return null;
        }
        int header = 0;
        int pos = 0;
        // The 4-byte big-endian header holds rows in the high 16 bits, a flag in bit 15 and
        // columns in the low 15 bits. For example, 0x00028005 gives 2 rows, 5 columns and the flag
        // set.
        while (pos < 4)
        {
            header = header << 8 | data[(pos++)] & 0xFF;
        }
        int rows = header >>> 16;
        int cols = header & 0x7FFF;
        if (cols == 0)
        {
            params[1] = rows;
            params[2] = 0;
            params[3] = 0;
            params[4] = 0;
            return new short[0];
        }
        int repeatFlag = ((header & 0x8000) > 0) ? 1 : 0;
        // With the flag set there are rows length values plus cols data values (2 + 5 = 7 above);
        // without it, a full rows × cols grid.
        int total = repeatFlag != 0 ? cols + rows : rows * cols;
        short[] out = new short[total];
        int outPos = 0;
        while (outPos < total)
        {
            byte b = data[pos++];
            // Any byte except -128 is a literal value, sign-extended to short.
            if (b != -128)
            {
                out[(outPos++)] = b;
            }
            else
            {
                // After the -128 escape comes a big-endian code: the top 4 bits pick the mode and
                // the low 12 bits are the count. A negative high byte makes the mode negative,
                // which falls to the default mode.
                int code = (data[(pos++)] << 8 | data[(pos++)] & 0xFF);
                int count = code & 0xFFF;
                short s;
                switch (code >> 12)
                {
                    // Mode 1 copies count raw 16-bit big-endian values.
                    case 1:
                    {
                        int n = 0;
                        while (n++ < count)
                        {
                            out[outPos] = (short)(data[(pos++)] << 8);
                            int idx = outPos;
                            outPos++;
                            out[idx] |= data[(pos++)] & 0xFF;
                        }
                        continue;
                    }

                    // Mode 2 repeats one signed byte: the bytes -128, 0x20, 0x05, 0x07 write 7
                    // five times.
                    case 2:
                        s = data[(pos++)]; break;

                    // Any other mode repeats one 16-bit big-endian value count times.
                    default:
                        s = (short)(data[(pos++)] << 8 | data[(pos++)] & 0xFF);
                }
                int n = 0;
                while (n++ < count)
                {
                    out[(outPos++)] = s;
                }
            }
        }
        params[1] = rows;
        params[2] = cols;
        params[3] = total;
        params[4] = ((repeatFlag != 0) ? 1 : 0);
        return out;
    }

    public final String readString ( int index )
    {
        byte[] data;
        if ((data = readEntry(index)) == null)
        {
            return null;
        }
        if ((data.length == 1) && (data[0] == 0))
        {
            return null;
        }
        // The first two bytes are skipped and a trailing odd byte is ignored, so a 6-byte entry
        // gives 2 chars.
        char[] chars = new char[data.length / 2 - 1];
        for (int i = 1; i < data.length / 2; i++)
        {
            // Each char is a little-endian 16-bit pair XORed with 0xAAAA; the char cast keeps only
            // the low 16 bits.
            chars[(i - 1)] = ((char)(readLittleEndian(data, i << 1, 2) ^ 0xAAAA));
        }
        return new String(chars);
    }

    public final String[] readStringArray ( int index )
    {
        String s = readString(index);
        if (s == null)
        {
            return null;
        }
        // The format is a count, then '|'-separated items: "2|ab|cd" gives {"ab", "cd"}. A bare
        // count returns that many null slots, or null when it is 0 or less, and a non-numeric
        // count throws NumberFormatException.
        int sep = s.indexOf("|");
        if (sep < 0)
        {
            int count = Integer.parseInt(s);
            return count <= 0 ? null : new String[count];
        }
        String[] result = new String[Integer.parseInt(s.substring(0, sep))];
        int start = sep + 1;
        int k = 0;
        while (k < result.length)
        {
            int next;
            // When no further separator is found, the item runs to the end of the string.
            result[(k++)] = ((next = s.indexOf("|", start)) <= 0 ? s.substring(start) : s.substring(start, next));
            start = next + 1;
        }
        return result;
    }
}
