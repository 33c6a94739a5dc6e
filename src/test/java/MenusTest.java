/*
 * Drives the main and pause menus in name order on one game. The tests cover sound stored in bit 0
 * of the para record, a 127-byte save, a save that fails on full storage, loads from both menus,
 * and a refused record of the wrong length. The last test restarts the MIDlet in the same JVM.
 * record reads record 1 of a store that must already exist. choose moves down by the difference to
 * the wanted item, and page checks a text page's scrolling.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The main and pause menus: saves, loads, sound and the text pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends GameHarness
{
    static byte[] record(String store) throws Exception
    {
        // With createIfNecessary false, a missing store throws instead of being made.
        RecordStore records = RecordStore.openRecordStore(store, false);
        try
        {
            return records.getRecord(1);
        }
        finally
        {
            records.closeRecordStore();
        }
    }

    static void choose(int item) throws Exception
    {
        // Only DOWN is pressed, so a wanted index at or below the current one presses nothing and
        // selects the current item. This is how choose(3) twice turns the sound on and then off.
        press(DOWN, item - integer("selectedIndex"));
        press(SELECT);
    }

    /**
     * Opens a text page from a menu; down scrolls it as far as its text goes past one page, up
     * scrolls back, and another key closes it.
     */
    static void page(int item, String title, int menu) throws Exception
    {
        choose(item);
        waitState(17);
        assertEquals(title, get("reportText"));
        int beyond = StrategyGameCanvas.textLines.size() - integer("rowsPerPage");
        press(DOWN);
        assertEquals(17, StrategyGameCanvas.gameState);
        // One DOWN scrolls by at most one line, and only when the text is longer than a page. For
        // example, 12 lines on 10 rows give 1, and 8 lines give 0.
        assertEquals(Math.max(0, Math.min(1, beyond)), integer("scrollOffset"));
        press(UP);
        assertEquals(0, integer("scrollOffset"));
        closeMessage(menu);
    }

    @Test
    public void a_mainMenuPagesSoundAndNoProgress() throws Exception
    {
        mainMenu();
        choose(1);
        closeMessage(20);
        assertEquals("没有进度", message());
        choose(2);
        assertFalse((Boolean) get("soundEnabled"));
        assertEquals(0, record("para")[0] & 1);
        page(3, "游戏帮助", 20);
        page(4, "客服信息", 20);
    }

    @Test
    public void b_pauseMenuSavesLoadsTogglesSoundAndEnds() throws Exception
    {
        newGame(0);
        int[][] map = (int[][]) get("mapGrid");
        map[2][3] = 5;
        map[4][4] = -6;
        int[] regions = ints("regionState");
        regions[0] = 10;
        regions[4] = 2;
        set("ore", 12345);
        set("gas", 678);
        set("idleWorkers", 3);
        set("mineWorkers", 4);
        set("gasWorkers", 5);
        set("buildingCount", 1);
        set("baseBuilt", 2);
        System.arraycopy(new int[] { 1, 0, 1, 1 }, 0, ints("techDone"), 0, 4);
        System.arraycopy(new int[] { 1, 2, 3, 4, 5, 6, 7 }, 0, ints("unitCounts"), 0, 7);
        press(LEFT_SOFT);
        waitState(22);
        choose(0);
        waitMode(0);
        press(LEFT_SOFT);
        choose(1);
        closeMessage(40);
        assertEquals("保存进度成功", message());
        assertEquals(127, record("game").length);
        // Swapping the emulator's record store manager for one with no free space makes the next
        // save fail. The disk manager is put back before any store is read again.
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager disk = phone.getRecordStoreManager();
        phone.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store)
            {
                return 0;
            }
        });
        press(LEFT_SOFT);
        choose(1);
        closeMessage(40);
        phone.setRecordStoreManager(disk);
        assertEquals("a full storage fails the save", "保存进度失败", message());
        press(LEFT_SOFT);
        choose(3);
        assertTrue((Boolean) get("soundEnabled"));
        assertEquals(1, record("para")[0] & 1);
        choose(3);
        assertFalse((Boolean) get("soundEnabled"));
        page(4, "游戏帮助", 22);
        page(5, "客服信息", 22);
        set("ore", 1);
        // From item 5, three UP presses reach item 2, the load, which brings back the saved 12345
        // ore over the 1 set just before.
        press(UP, 3);
        press(SELECT);
        waitMode(0);
        assertEquals(12345, integer("ore"));
        press(LEFT_SOFT);
        press(UP);
        press(SELECT);
        waitState(3);
        assertFalse((Boolean) get("isStart"));
    }

    @Test
    public void c_loadFromTheMainMenuBringsTheSavedGameBack() throws Exception
    {
        newGame(2);
        press(LEFT_SOFT);
        press(UP);
        press(SELECT);
        mainMenu();
        choose(1);
        waitMode(0);
        // These are the values saved in b, replacing the new game just started at difficulty 2.
        int[][] map = (int[][]) get("mapGrid");
        assertEquals(1, map[0][1]);
        assertEquals(5, map[2][3]);
        assertEquals(-6, map[4][4]);
        assertEquals(-1, map[3][3]);
        assertEquals(10, ints("regionState")[0]);
        assertEquals(2, ints("regionState")[4]);
        int[] values = { integer("ore"), integer("gas"), integer("idleWorkers"), integer("mineWorkers"),
                integer("gasWorkers"), integer("buildingCount"), integer("baseBuilt") };
        assertArrayEquals(new int[] { 12345, 678, 3, 4, 5, 1, 2 }, values);
        assertArrayEquals(new int[] { 1, 0, 1, 1 }, ints("techDone"));
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7 }, ints("unitCounts"));
    }

    @Test
    public void d_aGameRecordOfAnotherLengthIsRefused() throws Exception
    {
        RecordStore records = RecordStore.openRecordStore("game", false);
        // The record is one byte short of the 127 a save writes, so the load from the pause menu
        // reports 没有进度.
        records.setRecord(1, new byte[126], 0, 126);
        records.closeRecordStore();
        press(LEFT_SOFT);
        waitState(22);
        choose(2);
        closeMessage(22);
        assertEquals("没有进度", message());
        press(UP);
        press(SELECT);
    }

    @Test
    public void e_theNextStartReadsSoundScoreAndName() throws Exception
    {
        mainMenu();
        // UP from the first item selects exit.
        press(UP);
        press(SELECT);
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds()
            {
                return SMIDlet.canvas == null;
            }
        });
        set("playerName", "");
        set("score", 0);
        // playerName and score were blanked first, so these values can only come from what the new
        // start reads from its record stores.
        startGame();
        assertFalse((Boolean) get("soundEnabled"));
        assertEquals("舰长", get("playerName"));
        assertEquals(150, integer("score"));
    }
}
