/*
 * Exercises SMIDlet's line breaking and wrapping, its little-endian integer and UTF-16 helpers,
 * and its stream reader for the UTF8 and Unicode encodings, measured with the running game's font.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** SMIDlet's text and byte helpers, with the font of the running game. */
public class TextTest extends GameHarness
{
    @Test
    public void linesBreakAtLineFeedsWidthAndWords() throws Exception
    {
        Font font = StrategyGameCanvas.currentFont;
        int abc = font.stringWidth("abc");
        // With room to spare, the break falls just after the line feed, at 3 here and at 1 for a
        // leading one.
        assertEquals(3, SMIDlet.measureLineBreak("ab\ncd", font, 1000, false));
        assertEquals(1, SMIDlet.measureLineBreak("\ncd", font, 1000, false));
        // Zero means the text fits; "abcdef" at that width breaks at 3, and in word mode "ab cd"
        // breaks after the space at 3 even though "ab c" fits.
        assertEquals(0, SMIDlet.measureLineBreak("abc", font, abc, false));
        assertEquals(3, SMIDlet.measureLineBreak("abcdef", font, abc, false));
        assertEquals(3, SMIDlet.measureLineBreak("ab cd", font, font.stringWidth("ab c"), true));
        // Even at one pixel wide, one character is taken.
        assertEquals(1, SMIDlet.measureLineBreak("一二", font, 1, false));
        // Wrapping applies both the line feed and the width, and fills
        // StrategyGameCanvas.textLines.
        SMIDlet.wrapText("ab\nabcdef", abc);
        assertArrayEquals(new Object[] { "ab", "abc", "def" }, StrategyGameCanvas.textLines.toArray());
    }

    @Test
    public void integersAndStringsRoundTripThroughBytes() throws Exception
    {
        byte[] buffer = new byte[8];
        SMIDlet.writeInt(buffer, 2, 0x12345678);
        // Bytes are written low first, starting at the given offset.
        assertArrayEquals(new byte[] { 0, 0, 0x78, 0x56, 0x34, 0x12, 0, 0 }, buffer);
        SMIDlet.writeInt(buffer, 4, -123456789);
        assertEquals(-123456789, SMIDlet.readInt(buffer, 4));
        byte[] name = new byte[20];
        // Zero bytes 4 to 7 end the name, so the "xy" copied at byte 8 is not read.
        System.arraycopy(SMIDlet.toUtf16Bytes("舰长"), 0, name, 0, 4);
        System.arraycopy(SMIDlet.toUtf16Bytes("xy"), 0, name, 8, 4);
        assertEquals("舰长", SMIDlet.readUnicodeString(name, 0, 19));
    }

    /**
     * Reuses the game's own SMIDlet; with all set it returns readAll, otherwise each line followed
     * by '|'.
     */
    static String read(byte[] bytes, String encoding, boolean all) throws Exception
    {
        SMIDlet reader = (SMIDlet) get("midlet");
        reader.open(new ByteArrayInputStream(bytes), encoding);
        if (all)
            return reader.readAll();
        StringBuilder lines = new StringBuilder();
        for (String line; (line = reader.readLine()) != null;)
            lines.append(line).append('|');
        return lines.toString();
    }

    @Test
    public void textIsReadInUtf8AndUnicodeWithEitherByteOrder() throws Exception
    {
        // A CRLF counts as one break, and the blank line between stays as an empty line.
        assertEquals("一||二|", read("一\r\n\r\n二\n".getBytes("UTF-8"), "UTF8", false));
        // readAll drops the byte order mark and ends every line, the last included, with a line
        // feed.
        assertEquals("一\n二\n", read("\ufeff一\r\n\n二".getBytes("UTF-8"), "UTF8", true));
        assertEquals("一\n二\n", read("\ufeff一\n二".getBytes("UTF-16BE"), "Unicode", true));
        assertEquals("一\n二\n", read("\ufeff一\n二".getBytes("UTF-16LE"), "Unicode", true));
        // Without a mark, Unicode input is read big-endian.
        assertEquals("一\n二\n", read("一\n二".getBytes("UTF-16BE"), "Unicode", true));
        // An odd trailing byte is dropped.
        assertEquals("一|", read(new byte[] { 0x4e, 0, 0x4e }, "Unicode", false));
        assertNull(read(new byte[0], "Unicode", true));
        try
        {
            read(new byte[0], "GBK", true);
            fail("GBK was accepted");
        }
        catch (UnsupportedEncodingException expected)
        {
        }
    }
}
