/*
 * Checks the map through the emulator's painted frames. The 5 × 5 cursor wraps at each edge, the
 * command centre's name plate shows only under the cursor, and the resource bar redraws when ore,
 * gas and idle workers change.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class MapTest extends GameHarness
{
    static final int PLATE = 0xc0c0c0, GROUND = 0x404040;

    @Test
    public void cursorWrapsAndBuildingNameShows() throws Exception
    {
        onMap();
        cursorTo(0, 1);
        // Each move is a key, then the expected row, then the expected column. Left wraps from
        // column 0 to 4, up wraps from row 0 to 4, and down and right wrap from 4 to 0.
        int[][] moves = { { LEFT, 0, 0 }, { LEFT, 0, 4 }, { UP, 4, 4 }, { DOWN, 0, 4 }, { RIGHT, 0, 0 }, { RIGHT, 0, 1 } };
        for (int[] move : moves)
        {
            press(move[0]);
            assertEquals(move[1], integer("cursorRow"));
            assertEquals(move[2], integer("cursorCol"));
        }
        // the command centre's name plate above its cell, with its name written on it
        BufferedImage shown = screen();
        assertEquals(PLATE, shown.getRGB(31, 43) & 0xffffff);
        assertTrue(darkPixels(shown, 32, 44, 86, 58) > 20);
        press(LEFT);
        assertEquals(GROUND, screen().getRGB(31, 43) & 0xffffff);
    }

    @Test
    public void resourceBarShowsOreGasAndPopulation() throws Exception
    {
        onMap();
        int[][] fields = { { 16, 60 }, { 76, 120 }, { 136, 176 } };
        BufferedImage before = screen();
        set("ore", 7777);
        set("gas", 8888);
        set("idleWorkers", 9);
        // The first frame may have been drawn before the new values were set, so the second one is
        // compared.
        screen();
        BufferedImage after = screen();
        for (int[] field : fields)
        {
            assertTrue(whitePixels(before, field[0], 8, field[1], 20) > 10);
            assertTrue(whitePixels(after, field[0], 8, field[1], 20) > 10);
            assertFalse(same(before, after, field[0], 8, field[1], 20));
        }
    }

    static int darkPixels(BufferedImage image, int x0, int y0, int x1, int y1)
    {
        int n = 0;
        // Only the low byte of each pixel, its blue channel, is tested, over x0 ≤ x < x1 and y0 ≤
        // y < y1.
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if ((image.getRGB(x, y) & 0xff) < 0x80)
                    n++;
        return n;
    }

    static int whitePixels(BufferedImage image, int x0, int y0, int x1, int y1)
    {
        int n = 0;
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if ((image.getRGB(x, y) & 0xff) > 0xe0)
                    n++;
        return n;
    }

    static boolean same(BufferedImage a, BufferedImage b, int x0, int y0, int x1, int y1)
    {
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if (a.getRGB(x, y) != b.getRGB(x, y))
                    return false;
        return true;
    }
}
