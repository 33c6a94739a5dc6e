/*
 * Ends turns through the end-turn page: RIGHT_SOFT opens mode 40 and SELECT shows the report in
 * mode 41. The tests check the report and the resources, and b relies on the two mine workers and
 * one gas worker that a leaves.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTurnTest extends GameHarness
{
    static void endTurn() throws Exception
    {
        press(RIGHT_SOFT);
        waitMode(40);
        press(SELECT);
        waitMode(41);
    }

    @Test
    public void a_endTurnFinishesBuildingsAndPaysTheWorkers() throws Exception
    {
        onMap();
        ((int[][]) get("mapGrid"))[2][2] = -4;
        set("buildingCount", 1);
        set("idleWorkers", 0);
        set("mineWorkers", 2);
        set("gasWorkers", 1);
        cursorTo(2, 2);
        // A cell at -4 is still being built and is drawn as bare ground. Cancelling the end-turn
        // page leaves it unchanged.
        assertEquals(MapTest.GROUND, screen().getRGB(63, 107) & 0xffffff);
        press(RIGHT_SOFT);
        waitMode(40);
        press(RIGHT_SOFT);
        waitMode(0);
        assertEquals(-4, ((int[][]) get("mapGrid"))[2][2]);
        endTurn();
        // Two mine workers bring 200 ore and one gas worker brings 100 gas. The cell becomes 4,
        // and idleWorkers rises from 0 to 1.
        assertEquals("矿石 +200天然气 +100", message());
        assertEquals(2200, integer("ore"));
        assertEquals(1600, integer("gas"));
        assertEquals(4, ((int[][]) get("mapGrid"))[2][2]);
        assertEquals(0, integer("buildingCount"));
        assertEquals(1, integer("idleWorkers"));
        press(SELECT);
        waitMode(0);
        assertEquals(MapTest.PLATE, screen().getRGB(63, 107) & 0xffffff);
    }

    @Test
    public void b_incomeIsCappedAt9999999() throws Exception
    {
        set("ore", 9999950);
        endTurn();
        // 9999950 + 200 would pass the cap, so only 49 is added.
        assertEquals("矿石 +49天然气 +100", message());
        assertEquals(9999999, integer("ore"));
        press(SELECT);
        waitMode(0);
    }
}
