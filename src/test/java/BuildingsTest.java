/*
 * Builds a barracks, academy, airfield and supply depot on cells 0 to 3 of map row 1 in the first
 * test. The later tests run in name order on the same game and rely on those buildings and on what
 * each test leaves in techDone and the unit counts. open returns to the map, moves the cursor to a
 * column of that row and waits for the building's screen mode. Each test drives one building's
 * menu and checks costs, limits and refusal messages.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Barracks, academy, airfield and supply depot, each built on row 1 of the map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildingsTest extends GameHarness
{
    static void open(int col, int mode) throws Exception
    {
        waitMode(0);
        cursorTo(1, col);
        press(SELECT);
        waitMode(mode);
    }

    @Test
    public void a_barracksMakesUnitsBoundedByPopulationOreAndGas() throws Exception
    {
        onMap();
        int[][] map = (int[][]) get("mapGrid");
        for (int col = 0; col < 4; col++)
            map[1][col] = 3 + col;
        open(0, 11);
        press(SELECT);
        waitMode(27);
        assertEquals(1900, integer("ore"));
        // Each unit costs 100 ore, so 2000 ore would allow 20, yet the choice stops at 18 and
        // leaves 200 ore. The population bound ends it first, as the later 人口已满 refusal shows.
        press(RIGHT, 20);
        assertEquals(18, integer("selectedOption"));
        assertEquals(200, integer("ore"));
        press(SELECT);
        closeMapMessage("制造了18个枪兵");
        assertEquals(18, ints("unitCounts")[0]);
        press(SELECT);
        closeMapMessage("人口已满");
        ints("unitCounts")[0] = 0;
        press(DOWN, 2);
        press(SELECT);
        closeMapMessage("无法生产坦克");
        press(DOWN);
        press(SELECT);
        closeMapMessage("无法生产机器人");
        set("ore", 1000);
        set("gas", 120);
        press(UP, 2);
        press(SELECT);
        waitMode(27);
        // Item 1 takes 50 gas each, so 120 gas covers two and the third step is refused, leaving
        // 20. Cancelling gives the gas back.
        press(RIGHT, 3);
        assertEquals(2, integer("selectedOption"));
        assertEquals(20, integer("gas"));
        press(RIGHT_SOFT);
        waitMode(11);
        assertEquals(120, integer("gas"));
        assertEquals(1000, integer("ore"));
        ints("techDone")[0] = 1;
        set("gas", 1000);
        press(DOWN);
        press(SELECT);
        waitMode(27);
        // The unit count already grows while the amount is chosen, starting from one.
        assertEquals(1, ints("unitCounts")[2]);
        press(SELECT);
        closeMapMessage("制造了1个坦克");
        press(RIGHT_SOFT);
    }

    @Test
    public void b_academyDevelopsOneTechnologyATurn() throws Exception
    {
        set("ore", 1000);
        set("gas", 1000);
        ints("techDone")[0] = 0;
        open(1, 12);
        press(SELECT);
        closeMapMessage("开始开发移动战车");
        assertArrayEquals(new int[] { 1, 0, 0, 0 }, ints("techDone"));
        // The first technology costs 100 ore and 300 gas.
        assertEquals(900, integer("ore"));
        assertEquals(700, integer("gas"));
        press(DOWN);
        press(SELECT);
        closeMapMessage("每个回合只能开发一项技术");
        assertArrayEquals(new int[] { 1, 0, 0, 0 }, ints("techDone"));
        press(RIGHT_SOFT);
        waitMode(0);
        // SELECT on the academy from the map gives its own once-a-turn refusal without opening the
        // menu.
        press(SELECT);
        closeMapMessage("每回合只能开发一种技术");
        EndTurnTest.endTurn();
        press(SELECT);
        open(1, 12);
        press(SELECT);
        closeMapMessage("此技术已经开发");
        set("ore", 399);
        press(DOWN, 3);
        press(SELECT);
        closeMapMessage("矿石或天然气不足");
        set("ore", 1000);
        press(UP);
        press(SELECT);
        closeMapMessage("开始开发空气动力");
        assertArrayEquals(new int[] { 1, 0, 1, 0 }, ints("techDone"));
        press(RIGHT_SOFT);
    }

    @Test
    public void c_airfieldMakesAircraftWithAerodynamicsOnly() throws Exception
    {
        int[] techDone = ints("techDone");
        // techDone[2] unlocks aircraft; techDone[3] alone does not.
        techDone[2] = 0;
        techDone[3] = 1;
        open(2, 13);
        press(DOWN);
        press(SELECT);
        closeMapMessage("无法生产飞行器");
        techDone[2] = 1;
        techDone[3] = 0;
        set("ore", 1000);
        set("gas", 1000);
        press(SELECT);
        waitMode(28);
        press(SELECT);
        closeMapMessage("制造了1个大舰");
        assertEquals(1, ints("unitCounts")[5]);
        // A 大舰 costs 250 ore and 200 gas.
        assertEquals(750, integer("ore"));
        assertEquals(800, integer("gas"));
        press(RIGHT_SOFT);
    }

    @Test
    public void d_eachSupplyDepotRaisesThePopulationLimitUpToNine() throws Exception
    {
        open(3, 14);
        press(SELECT);
        waitMode(0);
        int[][] map = (int[][]) get("mapGrid");
        // Cells 0 to 7 fill row 3 (columns 0 to 4) and row 4 (columns 0 to 2), which with the
        // depot on row 1 makes nine.
        for (int cell = 0; cell < 8; cell++)
            map[3 + cell / 5][cell % 5] = 6;
        set("ore", 100000);
        commandCentre(0);
        waitMode(35);
        int units = 0;
        for (int count : ints("unitCounts"))
            units += count;
        press(SELECT);
        waitMode(36);
        // With nine depots, the worker menu has one entry more than 100 less the units and idle
        // workers.
        assertEquals(100 - units - integer("idleWorkers") + 1, integer("menuCount"));
        press(RIGHT_SOFT);
        waitMode(35);
        press(DOWN, 2);
        press(SELECT);
        waitMode(38);
        press(DOWN, 4);
        press(SELECT);
        closeMapMessage("已经建设了9个补给站");
        press(RIGHT_SOFT);
        waitMode(35);
    }
}
