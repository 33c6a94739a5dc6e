/*
 * Four ordered tests share one game on the map, each starting from screen mode 35 where the
 * previous one ended: producing workers at 50 ore each, assigning miners and gas workers, building
 * the gas plant and a barracks, and selling idle workers for 25 ore each.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorkersTest extends GameHarness
{
    @Test
    public void a_produceIsPaidAsTheQuantityChangesUpToThePopulationLimit() throws Exception
    {
        onMap();
        commandCentre(0);
        waitMode(35);
        // Opening the produce screen already counts one worker and charges 50 ore, so 2000 becomes
        // 1950 and idle shows 3.
        press(SELECT);
        waitMode(36);
        assertEquals(1950, integer("ore"));
        assertEquals(3, integer("idleWorkers"));
        press(RIGHT);
        assertEquals(1900, integer("ore"));
        // The quantity stops at 1, so two lefts leave 1950.
        press(LEFT, 2);
        assertEquals(1, integer("selectedOption"));
        assertEquals(1950, integer("ore"));
        // Nine rights stop at 8: 2000 - 8 × 50 = 1600.
        press(RIGHT, 9);
        assertEquals(8, integer("selectedOption"));
        assertEquals(1600, integer("ore"));
        // Cancelling refunds the ore and the worker count.
        press(RIGHT_SOFT);
        waitMode(35);
        assertEquals(2000, integer("ore"));
        assertEquals(2, integer("idleWorkers"));
        press(SELECT);
        press(RIGHT, 7);
        press(SELECT);
        closeMapMessage("生产了8个农民");
        assertEquals(1600, integer("ore"));
        assertEquals(10, integer("idleWorkers"));
        // With 10 workers, a further produce is refused.
        press(SELECT);
        closeMapMessage("人口已满");
        waitMode(35);
    }

    @Test
    public void b_assignMinersGasNeedsThePlantBackUndoes() throws Exception
    {
        waitMode(35);
        press(DOWN);
        press(SELECT);
        waitMode(37);
        press(RIGHT, 3);
        assertEquals(3, integer("mineWorkers"));
        assertEquals(7, integer("idleWorkers"));
        press(LEFT);
        assertEquals(2, integer("mineWorkers"));
        // Gas workers need the gas plant first, so the count stays 0.
        press(DOWN);
        press(RIGHT);
        closeMapMessage("还没有建设天然气厂");
        assertEquals(0, integer("gasWorkers"));
        // Leaving with the right soft key undoes the assignment and returns every worker to idle.
        press(RIGHT_SOFT);
        waitMode(35);
        assertEquals(0, integer("mineWorkers"));
        assertEquals(10, integer("idleWorkers"));
        press(SELECT);
        waitMode(37);
        press(RIGHT);
        press(SELECT);
        waitMode(35);
        assertEquals(1, integer("mineWorkers"));
    }

    @Test
    public void c_buildTheGasPlantAndPlaceBuildingsOnFreeCells() throws Exception
    {
        waitMode(35);
        // Moves down from wherever the cursor is to entry 2.
        press(DOWN, 2 - integer("selectedIndex"));
        press(SELECT);
        waitMode(38);
        // The gas plant costs 500 ore and takes one of the 9 idle workers, leaving 8.
        press(SELECT);
        closeMapMessage("开始建设天然气厂");
        assertEquals(1, integer("baseBuilt"));
        assertEquals(1500, integer("ore"));
        assertEquals(1, integer("buildingCount"));
        assertEquals(8, integer("idleWorkers"));
        commandCentre(0);
        press(DOWN, 2);
        press(SELECT);
        waitMode(38);
        press(SELECT);
        closeMapMessage("已经建设了天然气厂");
        press(DOWN);
        press(SELECT);
        waitMode(39);
        // Cell (0,1) is already taken, so selecting it keeps mode 39.
        cursorTo(0, 1);
        press(SELECT);
        assertEquals(39, integer("screenMode"));
        cursorTo(1, 1);
        press(SELECT);
        closeMapMessage("开始建设兵营");
        // A barracks marks its cell -3 and costs 150 ore and 50 gas.
        assertEquals(-3, ((int[][]) get("mapGrid"))[1][1]);
        assertEquals(1350, integer("ore"));
        assertEquals(1450, integer("gas"));
        commandCentre(0);
        press(DOWN, 2);
        press(SELECT);
        waitMode(38);
        press(DOWN);
        press(SELECT);
        closeMapMessage("已经建设了1个兵营");
        set("ore", 299);
        press(DOWN);
        press(SELECT);
        // With ore cut to 299, the next building is refused and the build screen stays open.
        closeMapMessage("矿石或天然气不足");
        assertEquals(38, integer("screenMode"));
        press(RIGHT_SOFT);
        waitMode(35);
    }

    @Test
    public void d_sellIdleWorkersAtHalfPrice() throws Exception
    {
        waitMode(35);
        press(DOWN, 3 - integer("selectedIndex"));
        int idle = integer("idleWorkers");
        press(SELECT);
        // Opening the sale credits one worker at once: 299 + 25.
        waitMode(22);
        assertEquals(299 + 25, integer("ore"));
        // Right presses stop at the idle count, and each adds 25 ore.
        press(RIGHT, idle);
        assertEquals(idle, integer("selectedOption"));
        assertEquals(299 + 25 * idle, integer("ore"));
        press(SELECT);
        closeMapMessage("卖出了" + idle + "个农民");
        assertEquals(0, integer("idleWorkers"));
        press(SELECT);
        closeMapMessage("没有待命农民可卖出");
    }
}
