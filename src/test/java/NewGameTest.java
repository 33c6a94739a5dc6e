/*
 * Plays the new-game flow for difficulties 0, 1 and 2: name entry, the scrolling briefing, then
 * the map, checking each difficulty's starting ore, gas, idle workers and map grid. Each pass
 * leaves the map through the left soft key, state 22, up and select before the next name entry.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends GameHarness
{
    @Test
    public void eachDifficultyStartsItsOwnGameOnTheMap() throws Exception
    {
        // One row per difficulty holding ore, gas and idle workers, so difficulty 1 starts with
        // 1500 ore, 1000 gas and one worker.
        int[][] start = { { 2000, 1500, 2 }, { 1500, 1000, 1 }, { 1000, 500, 0 } };
        for (int difficulty = 0; difficulty < 3; difficulty++)
        {
            nameEntry(difficulty);
            // Only on the first pass, an empty name keeps the text box at state 11, and going back
            // passes through state 21.
            if (difficulty == 0)
            {
                textBoxStays("", 11);
                answerTextBox("", "返回");
                waitState(21);
                press(SELECT);
                waitState(11);
            }
            answerTextBox("舰长", "确定");
            waitState(16);
            final int offset = integer("scrollOffset");
            waitFor("the briefing to scroll", new Condition() {
                public boolean holds() throws Exception
                {
                    return integer("scrollOffset") > offset + 3;
                }
            });
            press(RIGHT_SOFT);
            waitMode(0);
            assertEquals(start[difficulty][0], integer("ore"));
            assertEquals(start[difficulty][1], integer("gas"));
            assertEquals(start[difficulty][2], integer("idleWorkers"));
            int[][] map = (int[][]) get("mapGrid");
            for (int row = 0; row < 5; row++)
                for (int col = 0; col < 5; col++)
                    assertEquals(row == 0 && col == 1 ? 1 : -1, map[row][col]);
            press(LEFT_SOFT);
            waitState(22);
            press(UP);
            press(SELECT);
        }
    }
}
