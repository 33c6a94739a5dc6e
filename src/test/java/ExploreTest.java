/*
 * Explores an unexplored region (0), which turns to 10 with a report, and checks the once-a-turn
 * limit. After a turn end, it checks that an explored region (1) is refused and that a hidden base
 * (-2) becomes a found base (2).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExploreTest extends GameHarness
{
    @Test
    public void oneExplorationATurnGivesAReportOrFindsABase() throws Exception
    {
        onMap();
        int empty = region(0);
        commandCentre(1);
        waitMode(24);
        regionTo(empty);
        press(SELECT);
        waitState(18);
        assertTrue(message().startsWith("报告，"));
        closeMessage(40);
        assertEquals(10, ints("regionState")[empty]);
        // The command centre menu is still open after the report, so SELECT retries exploring.
        waitMode(10);
        press(SELECT);
        closeMapMessage("每回合只能探索一次地图");
        press(RIGHT_SOFT);
        waitMode(0);
        EndTurnTest.endTurn();
        press(SELECT);
        int base = region(-2);
        commandCentre(1);
        waitMode(24);
        regionTo(region(1));
        press(SELECT);
        closeMapMessage("这里已经探索过了");
        regionTo(base);
        press(SELECT);
        closeMessage(40);
        assertEquals("发现敌人基地！", message());
        assertEquals(2, ints("regionState")[base]);
    }
}
