/*
 * Sells units back through the command centre's army item at half their price. A rifleman brings
 * 50 ore, and a tank brings 100 ore and 50 gas. The chosen count moves ore and units at once, and
 * cancelling puts both back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ArmyTest extends GameHarness
{
    @Test
    public void unitsAreSoldAtHalfPrice() throws Exception
    {
        onMap();
        int[] units = ints("unitCounts");
        units[0] = 5;
        units[2] = 2;
        commandCentre(3);
        waitMode(23);
        press(SELECT);
        waitMode(21);
        assertEquals(2050, integer("ore"));
        assertEquals(4, units[0]);
        // Five RIGHT presses from one stop at five, which is the whole stock, so ore rises to 2000
        // + 5 × 50 = 2250 while the count shows none left.
        press(RIGHT, 5);
        assertEquals(5, integer("selectedOption"));
        assertEquals(2250, integer("ore"));
        assertEquals(0, units[0]);
        press(LEFT);
        assertEquals(1, units[0]);
        press(RIGHT_SOFT);
        waitMode(23);
        assertEquals(2000, integer("ore"));
        assertEquals(5, units[0]);
        press(DOWN);
        press(SELECT);
        assertEquals(23, integer("screenMode"));
        press(DOWN);
        press(SELECT);
        waitMode(21);
        press(SELECT);
        closeMapMessage("卖出了1个坦克");
        assertEquals(2100, integer("ore"));
        assertEquals(1550, integer("gas"));
        assertEquals(1, units[2]);
        waitMode(23);
    }
}
