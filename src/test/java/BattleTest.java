/*
 * Plays battles against enemy bases written straight into regionState, with the tests run in name
 * order on one running game. attack opens the command centre's attack item and picks a region.
 * fight answers each player turn (screenMode 51) with SELECT until gameState leaves 40 for a
 * message page. The tests cover the refusals before a battle, the pooled hit points of a slot
 * under armour, and a conquest whose score reaches the saved record.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness
{
    static void attack(int region) throws Exception
    {
        commandCentre(2);
        waitMode(25);
        regionTo(region);
        press(SELECT);
    }

    /** Strikes the current target at each of the player's turns until the battle ends. */
    static void fight() throws Exception
    {
        while (true)
        {
            waitFor("the player's turn or the end", new Condition() {
                public boolean holds() throws Exception
                {
                    // Waiting for either condition lets the loop also stop when the battle ends
                    // without another player turn.
                    return StrategyGameCanvas.gameState != 40 || integer("screenMode") == 51;
                }
            });
            if (StrategyGameCanvas.gameState != 40)
                return;
            press(SELECT);
        }
    }

    @Test
    public void a_attackIsRefusedWithoutSoldiersUnexploredOrEmpty() throws Exception
    {
        onMap();
        commandCentre(2);
        closeMapMessage("没有军队，无法攻击");
        // The menu stays on the attack item after the refusal, so SELECT retries it, now with one
        // soldier.
        ints("unitCounts")[0] = 1;
        press(SELECT);
        waitMode(25);
        regionTo(region(-2));
        press(SELECT);
        closeMapMessage("该地区还没有经过探索");
        regionTo(region(1));
        press(SELECT);
        closeMapMessage("该地区没有敌人");
        press(RIGHT_SOFT);
        waitMode(10);
        press(RIGHT_SOFT);
        waitMode(0);
    }

    @Test
    public void b_damageIsPooledPerSlotAndArmourRaisesDefenceUntilDefeat() throws Exception
    {
        // The same battle runs twice, without and with techDone[3]. The first pass ends on the
        // title, so onMap starts a fresh game for the second.
        for (int armour = 0; armour < 2; armour++)
        {
            onMap();
            int base = region(-2);
            ints("regionState")[base] = 2;
            ints("techDone")[3] = armour;
            ints("unitCounts")[0] = 60;
            final int defence = armour == 0 ? 30 : 36;
            attack(base);
            waitMode(51);
            final int[] enemyCounts = ints("enemyCounts"), enemyHp = ints("enemyHp"), hp = ints("playerHp");
            assertEquals(60 * defence, hp[0]);
            assertEquals(30 * enemyCounts[1], enemyHp[1]);
            press(DOWN);
            assertEquals(1, integer("selectedIndex"));
            press(SELECT);
            waitFor("the enemy's turn", new Condition() {
                public boolean holds() throws Exception
                {
                    return integer("battleSide") == 1;
                }
            });
            assertEquals(0, enemyHp[1]);
            assertEquals(0, enemyCounts[1]);
            assertTrue(enemyCounts[0] >= 20);
            final int strike = enemyCounts[0] * 50;
            waitFor("the enemy's first strike", new Condition() {
                public boolean holds() throws Exception
                {
                    return hp[0] < 60 * defence;
                }
            });
            // Each enemy in slot 0 deals 50, taken from the slot's pool, and the survivors are the
            // pool rounded up by defence. With 20 enemies and defence 30, 1800 − 1000 = 800 points
            // leave (800 + 29) / 30 = 27 soldiers.
            assertEquals(60 * defence - strike, hp[0]);
            assertEquals((hp[0] + defence - 1) / defence, ints("unitCounts")[0]);
            // The battle goes on until its closing page leads to gameState 3 with isStart cleared.
            closeMessage(3);
            assertFalse((Boolean) get("isStart"));
        }
    }

    @Test
    public void c_conquestOfTheLastBaseEndsWithTheScore() throws Exception
    {
        onMap();
        int[] regions = ints("regionState");
        // Each region(-2) call finds a new region because the one before has been changed: two
        // become bases (2) and the third is marked explored (10).
        int first = region(-2);
        regions[first] = 2;
        int last = region(-2);
        regions[last] = 2;
        regions[region(-2)] = 10;
        int[] units = ints("unitCounts");
        Arrays.fill(units, 0, 6, 200);
        attack(first);
        waitMode(51);
        press(DOWN);
        press(SELECT);
        waitFor("the strike on the chosen target", new Condition() {
            public boolean holds() throws Exception
            {
                return ints("enemyCounts")[1] == 0;
            }
        });
        assertTrue(ints("enemyCounts")[0] > 0);
        fight();
        // the 科技球 slot outlived the first round and wiped out the first slot before it fell
        assertEquals(0, units[0]);
        closeMessage(40);
        assertEquals(10, regions[first]);
        Arrays.fill(units, 200);
        waitMode(0);
        attack(last);
        fight();
        closeMessage(4);
        assertEquals(5150, integer("score"));
        SMIDlet.canvas.keyPressed(DOWN);
        waitState(19);
        SMIDlet.canvas.keyReleased(DOWN);
        closeMessage(3);
        RecordStore para = RecordStore.openRecordStore("para", false);
        // The score is kept in record 1 of the para store, as an int read from offset 1.
        assertEquals(5150, SMIDlet.readInt(para.getRecord(1), 1));
        para.closeRecordStore();
    }
}
