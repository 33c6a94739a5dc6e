/*
 * Runs a turn-based base-building and battle game on a full-screen MIDP canvas. A game thread
 * started from showNotify loops in run: it advances a state machine held in the static gameState,
 * asks for a repaint, spins on isDraw until paint has drawn that state, then sleeps out the rest
 * of waitTime. Key callbacks on the UI thread only record directions and soft keys in heldKey,
 * pressedKey and softKey. During play (gameState 40), updateTick steps the current screenMode and
 * then hands those keys to handleMove, handleSelect or handleBack. Nearly all game data lives in
 * static fields shared by the thread, paint and the callbacks, and settings and one saved game go
 * to two record stores.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class StrategyGameCanvas extends FullCanvas implements Runnable, CommandListener, PlayerListener
{
    /**
     * Raw key codes compared with the keyCode that keyPressed receives. Of this group the handlers
     * test only left soft, right soft, enter and centre, and softKey holds whichever of those four
     * was pressed last.
     */
    private static final byte KEY_LEFT_SOFT = -6;
    private static final byte KEY_RIGHT_SOFT = -7;
    private static final byte KEY_CLEAR = -1;
    private static final byte KEY_BACK = -2;
    private static final byte KEY_SELECT = -3;
    private static final byte KEY_MENU = -4;
    private static final byte KEY_ENTER = -10;
    private static final byte KEY_NEXT = -50;
    private static final byte KEY_CENTER = -5;
    private static final byte KEY_CANCEL = -8;

    private static final byte NO_KEY = 0;

    private static final byte KEY_SOFT_LEFT_ALT = -6;
    private static final byte KEY_SOFT_RIGHT_ALT = -10;
    private static final byte KEY_PREV_ALT = -5;
    private static final byte KEY_NEXT_ALT = -7;

    /**
     * Digit keys are checked by raw code when getGameAction reports no direction: 2 and 8 move up
     * and down, 4 and 6 move left and right. The paged message screens also accept 2 and 8 for
     * scrolling.
     */
    private static final byte KEY_CODE_2 = 0x32;	// 2
    private static final byte KEY_CODE_8 = 0x38;	// 8
    private static final byte KEY_CODE_4 = 0x34;	// 4
    private static final byte KEY_CODE_6 = 0x36;	// 6

    /**
     * Logical size of the play area. Every screen is laid out in a 176 by 208 panel, and panelX
     * and panelY shift that panel to the middle of the real screen.
     */
    public static final int PANEL_WIDTH = 176;
    public static final int PANEL_HEIGHT = 208;
    private static int screenWidth;
    private static int screenHeight;

    private static byte[] byteBuffer;

    /**
     * Slot 0 is the looping background MIDI and slot 1 the one-shot build WAV. stopMusic sets the
     * array to null, after which setMusicState ignores every request until createPlayers runs
     * again.
     */
    static Player[] players;//音乐
    static int playerCount;

    private static final boolean debugMode = true;

    /**
     * Every text draw uses this font through currentFont. fontHeight is taken from it once in the
     * constructor and sets all line spacing and the rowsPerPage count.
     */
    private static final Font smallFont = Font.getFont(
        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font currentFont;//字体

    private static final int ICON_SIZE = 20;
    private static final int ANCHOR_TOP_CENTER = Graphics.TOP | Graphics.HCENTER;
    private static final int LINE_SPACING = 24;
    private static final int PADDING = 3;
    private static final int TITLE_COLOR = 0xd6e318;
    private static final int LABEL_COLOR = 0xc69e6b;
    private static final int HIGHLIGHT_COLOR = 0x734121;

    /**
     * Offsets that centre the panel on the screen, computed once in the constructor. A screen
     * narrower or shorter than the panel gives a negative offset.
     */
    private static int panelX;//起始左位置
    private static int panelY;//屏幕中顶边位置

    /**
     * Created in state 0. randomInt reads it, so no region placement or exploration report may
     * happen before that state runs.
     */
    private static Random random;

    private static SMIDlet midlet;

    /**
     * Row order must match the selectedIndex cases of the main-menu branch in handleMenuSelect.
     * Row 2 gets an on or off suffix from soundEnabled when painted.
     */
    private static final String[] mainMenuItems = {
        "开始游戏",
        "载入进度",
        "音效:",
        "游戏帮助",
        "客服信息",
        "上传成绩",
        "退出游戏"
    };

    /**
     * Row order must match the pause-menu branch (gameState 22) of handleMenuSelect. Row 3 gets
     * the sound suffix when painted.
     */
    private static final String[] pauseMenuItems = {
        "返回游戏",
        "保存进度",
        "载入进度",
        "音效:",
        "游戏帮助",
        "客服信息",
        "结束游戏"
    };
    private static final String[] difficultyNames = {
        "容易",
        "中等",
        "困难"
    };

    /**
     * Indexed by the building id stored in mapGrid: id 0 is the construction placeholder, 1 the
     * command centre, and 2 to 6 the buildable ones. Column 0 is the name and column 1 the
     * description shown in the build menu.
     */
    private static final String[][] buildingInfo = {
        { "建造中...", "" },
        { "指挥中心", "" },
        { "天然气厂", "采集天然气" },
        { "兵营", "建造陆军部队" },
        { "科学院", "发展军事科技" },
        { "飞机厂", "建造空中部队" },
        { "补给站", "给士兵提供补给" }
    };
    // ore cost, gas cost, maximum count
    private static final int[][] buildingCosts = {
        {   0,    0, 0 },
        {   0,    0, 1 },
        { 100,    0, 1 },
        { 150,   50, 1 },
        { 300,  300, 1 },
        { 200,  400, 1 },
        {  80,    0, 9 }
    };
    /**
     * Row 0 labels the command centre menu (screenMode 10) and row 1 the worker menu (screenMode
     * 35). Both menus set menuCount to 4, one entry per label.
     */
    private static final String[][] actionMenuLabels = {
        { "指挥农民", "探索地图", "攻打敌人", "军队管理" },
        { "生产", "开采", "建设", "卖出" },
    };
    /**
     * The exploration branch of handleSelect picks one of these at random when an empty region is
     * explored.
     */
    private static final String[] reportMessages = {
        "报告，这里的资源很丰富，可以在这里建设分基地。",
        "报告，这里的岩石太坚硬了！",
        "报告，有人来过这里的样子，提高戒备！",
        "报告，这里有个天然气矿。",
        "报告，这里发现了一个小型生物！",
        "报告，这里发现一个自动侦测器，有可能是敌人的！",
    };
    /**
     * The index matches techDone and techCosts. Slots 0 to 2 unlock unit types 3, 4 and 5 to 7 in
     * handleSelect, and slot 3 feeds playerDefence.
     */
    private static final String[][] techInfo = {
        { "移动战车", "兵营生产坦克的相关技术" },
        { "人工智能", "兵营生产机器人的相关技术" },
        { "空气动力", "飞机厂生产飞机的相关技术" },
        { "高级装甲", "所有兵种防御力提高20%" }
    };
    /**
     * Ore cost is in column 0 and gas cost in column 1. Both are taken at once when research
     * starts.
     */
    private static final int[][] techCosts = {
        { 100, 300 },
        { 200, 100 },
        { 300, 400 },
        { 400, 200 }
    };
    /**
     * Index 0 is the worker. Indices 1 to 7 are army types, whose counts live in unitCounts and
     * the battle arrays at index minus one.
     */
    private static final String[] unitNames = {
        "农民",		//0
        "枪兵",		//1
        "喷火兵",   //2
        "坦克",		//3
        "机器人",   //4
        "幽灵飞船", //5
        "大舰",     //6
        "科技球"	//7
    };
    // attack, defence, ore cost, gas cost
    private static final int[][] unitStats = {
        { 0,  0,  50, 0 }, //农民
        { 50, 30, 100, 0 },//枪兵
        { 80, 30, 100, 50 },//喷火兵
        { 150, 100, 200, 100 },//坦克
        { 200, 100, 150, 150 },//机器人
        { 200, 150, 200, 200 },//幽灵飞船
        { 300, 200, 250, 200 },//大舰
        { 400, 250, 300, 300 },//科技球
    };
    private static final int unusedIndices[] = { 1, 3, 5 };
    /**
     * Lines drawn by the text screens and the turn summary. The code reads it after calls to
     * SMIDlet.wrapText or SMIDlet.showMessage.
     */
    public static Vector textLines;//显示信息
    /**
     * Scroll position, with a meaning that depends on the screen. It is a pixel offset in the
     * scrolling text of states 4 and 16, a first-line index in the paged text of states 9 and 17,
     * and a first-row index for the lists of screenModes 12 and 15.
     */
    private static int scrollOffset;
    private static int fontHeight;
    /**
     * Cursor row in whichever menu is active, wrapped by the movement code into 0 to menuCount-1.
     * The region map uses it as region index 0 to 8, and the battle uses it as the target slot.
     */
    private static int selectedIndex;
    private static int unusedValue;
    private static int menuCount;//菜单个数
    /**
     * Top-level state read by both run and paint. States 0 to 5 cover start-up, title and credits;
     * 9 and 16 to 19 are message screens; 11 and 14 text entry; 20 to 24 menus; 40 play; 61 score
     * upload; 100 loading.
     */
    public static int gameState;//游戏状态
    /**
     * State handled by the previous pass of run. Several cases compare it with gameState so their
     * set-up runs only on the first pass after entering.
     */
    public static int preState;//前游戏状态
    /**
     * Sub-screen while gameState is 40. 0 is the base map, 10 to 14 the building panels, 21 to 28
     * and 35 to 39 the unit, worker and build screens, 40 to 45 the end-of-turn flow, and 50 to 60
     * battle and victory.
     */
    private static int screenMode;
    /**
     * Direction codes shared by the input handlers: -2 up, -1 left, 1 right, 2 down. heldKey stays
     * set until any key is released and drives auto-repeat. pressedKey fires once and is cleared
     * by the first handler that reads it.
     */
    private static int heldKey;
    private static int pressedKey;
    private static boolean menuDirty;
    private static boolean isPaused;
    /**
     * Handshake between the game thread and paint. run sets it, requests a repaint and spins until
     * paint clears it, so the state doesn't change in the middle of a frame. It is volatile so the
     * spinning thread sees the write made on the UI thread.
     */
    private static volatile boolean isDraw;
    private static boolean soundEnabled;
    private static boolean flagE;
    private static boolean flagO;
    /**
     * Set by enterRegion while a game is running. When set, the help and service pages return to
     * the pause menu instead of the main menu, and the pause menu's resume entry requires it.
     */
    private static boolean isStart;
    /**
     * Raised when a message or title screen is entered. keyPressed clears it on a closing key, and
     * the next pass of run then leaves the screen.
     */
    private static boolean dialogActive;
    /**
     * Time in milliseconds that the current pass of run should take. The loop sleeps for whatever
     * the pass didn't use.
     */
    private static int waitTime;
    private static int repeatCounter;
    /**
     * Raw code of the last soft or select key. updateTick and handleMenuSelect act on it once and
     * reset it to 0 at the end of every pass.
     */
    private static int softKey;
    /**
     * Multi-purpose value: the chosen quantity on buy and sell screens, the attacking slot in
     * battle, the net gas-worker change on the worker screen, and the percentage drawn by the
     * loading bar.
     */
    private static int selectedOption;
    public static long lastUpdateTime;//刷屏等待时间
    private static long lastSleep;
    private static long useTime;
    /**
     * Loop counters shared by most methods. countBuildings overwrites them, and so do
     * populationLimit and drawPanelFrame with the resource bar, which call it. None of those may
     * be called inside a loop over rowIndex or innerIndex.
     */
    private static int rowIndex;
    private static int innerIndex;
    private static int tempValue;
    private static int drawX;
    private static int drawY;
    private static int posX;
    private static int posY;
    private static int targetX;
    private static int targetY;
    /**
     * Reveal window that setClipRect intersects with every clip it sets. It equals the whole panel
     * except while a reveal animation is running.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Counts down the 16 reveal steps. While it is above 0, updateTick only moves the reveal
     * window, and the worker sprites on the map stop walking.
     */
    private static int revealCounter;
    public static Image backgroundImage;//背景图片
    private static Image mapImage;//地图
    private static Image updateImage;
    private static Image borderImage;
    private static Image borderImage2;
    private static Image mineImage;
    private static Image shipImage;//太空船
    private static Image headImage;//头像
    private static Image nameImage;//头像名字背景
    private static Image buildingImage;
    private static Image manImage;
    private static Image numImage;//数
    private static Image hbImage;
    private static Image buttonImage;//按钮
    private static Image fontImage;//字体
    private static Image sandanImage;
    private static Image boomImage;//炸弹
    private static Image waterImage;
    private static String playerName;
    private static String phoneNumber;
    /**
     * Packed calendar value, starting at 3 in initGame. computeScore turns it back into months.
     */
    private static int turn;
    private static int stepAmount;
    /**
     * Resources, capped at 9999999 by the per-turn income in settleResources. The buy and sell
     * screens change them step by step.
     */
    private static int ore;//矿
    private static int gas;//气
    /**
     * Worker counts by job. Together with buildingCount they make up all workers reported by
     * countUnits.
     */
    private static int idleWorkers;//空闲人数
    private static int mineWorkers;//矿工人数
    private static int gasWorkers;//采气人数
    /**
     * Workers tied up in construction. Each started building takes one worker from a job, and
     * settleResources returns it to idle when the building is finished.
     */
    private static int buildingCount;//建设中的建筑数量
    /**
     * Difficulty-dependent amount added to every score in computeScore.
     */
    private static int startBonus;
    /**
     * Region index under attack during a battle. After a won battle it is reused as a 0 or 1 flag
     * for whether any enemy base remains.
     */
    private static int battleRegion;
    private static int sparkTimer;
    /**
     * Net number of workers moved into mining during one visit to the worker screen, so handleBack
     * can undo it. selectedOption keeps the matching gas count.
     */
    private static int mineChange;
    /**
     * X positions of the two walking worker sprites on the map. They step by drillDir and gasDir
     * (plus or minus 1) on each paint and turn at limits derived from baseColumn.
     */
    private static int drillX;
    private static int gasX;
    private static int drillDir;
    private static int gasDir;
    /**
     * Column of the command centre in map row 0, found by enterRegion.
     */
    private static int baseColumn;
    /**
     * Buildings on the 5 by 5 base map. -1 is empty, a positive value is the id of a finished
     * building, and the negated id (below -1) marks one under construction until settleResources
     * flips the sign at turn end.
     */
    private static int[][] mapGrid;//地图建筑
    private static int cursorCol;//光标所在列
    private static int cursorRow;//光标所在行
    /**
     * State of each cell of the 3 by 3 region map. 0 is unexplored and empty, -2 an unexplored
     * enemy base, 1 the starting region marked in initGame, 2 a found enemy base, and 10 explored
     * or cleared. Values at or below 0 draw as unexplored.
     */
    private static int[] regionState;
    /**
     * 1 for each researched technology. Slot 3 is also used as a 0 or 1 factor in playerDefence.
     */
    private static int[] techDone;
    /**
     * Per-turn limits. explored and techStarted become 1 after exploring or researching, and
     * settleResources resets them to 0.
     */
    private static int explored;//是否探险
    private static int techStarted;
    /**
     * Gas plant state, kept apart from mapGrid: 0 not built, 1 under construction, 2 finished. Gas
     * workers can only be assigned at 2.
     */
    private static int baseBuilt;
    private static int unusedCounter;
    /**
     * Army count per type, at index 0 to 6 for unit types 1 to 7.
     */
    private static int[] unitCounts;//兵种数量
    /**
     * Hit points per slot during a battle. They are set when the battle starts and lowered by each
     * hit.
     */
    private static int[] playerHp;
    private static int dust;
    /**
     * Which side is attacking: 0 the player, 1 the enemy. When the battle ends it still names the
     * side that struck last, which updateTick's result step treats as the winner.
     */
    private static int battleSide;
    private static int[] enemyCounts;
    private static int[] enemyHp;
    /**
     * Ten bytes read by computeScore; initGame clears them.
     */
    private static byte[] saveFlags;
    /**
     * Income of the last settled turn after clamping, shown in the end-of-turn summary.
     */
    private static int oreDelta;
    private static int gasDelta;
    private static boolean unusedFlag;
    /**
     * Frame counter. (animTick & 3) < 2 makes cursors blink two ticks on and two off. The battle
     * intro uses it as a slide offset, and on the map it wraps to 0 past 0x3fffffff.
     */
    private static int animTick;
    /**
     * Step of the current battle animation: 0 to 9 for a shot in flight, 0 to 3 for an explosion.
     */
    private static int animStep;
    private static final int MAX_SAVE_SLOTS = 10;
    private static int score;//分数
    /**
     * 0 easy, 1 medium, 2 hard. It sets starting resources in initGame and adds 1000 per level to
     * the score.
     */
    private static int difficulty;//难度
    /**
     * Title of the message page in state 17, or the credits text before wrapping.
     */
    private static String reportText;//显示文本
    /**
     * Remaining message time in 100 ms ticks. -1 means the message stays until a key closes it.
     */
    private static int messageTimer;
    /**
     * Lines that fit on one text page. For example, a 13 px font gives (208 - 33) / 14 = 12.
     */
    private static int rowsPerPage;
    /**
     * State that a message screen switches to when it closes.
     */
    private static int nextState;
    /**
     * Reused for both the name entry (state 11) and the phone number entry (state 14);
     * commandAction reads it.
     */
    private static TextBox nameTextBox;
    private static Command okCommand;
    /**
     * Set to -1 in state 0 and after state 9 closes. State 9 branches on its sign.
     */
    private static byte selectedPlayer;
    private static Command backCommand;
    /**
     * Held in fields so that fetchUrl's error path can close whatever was opened before a failure.
     */
    HttpConnection connection;
    InputStream inputStream;
    OutputStream outputStream;

    /**
     * Loads an image from the res folder of the jar. On any failure it prints the name and returns
     * null, so callers get null rather than an exception.
     */
    public static Image loadImage(String imgName) //加载图片
    {
        try {
            return Image.createImage("/res" + imgName);
        } catch (Exception e) {
            System.out.println("img error: " + imgName);
            return null;
        }
    }

    /**
     * Empty. loadGame calls it after every load attempt, whether it succeeded or not.
     */
    private static void onSettingsLoaded()
    {
    }

    private static void onGameSaved()
    {
    }

    //设置音乐
    private void createPlayers()
    {
        // Builds both players, realizes them, sets loop counts and volume, registers this object
        // as listener, and prefetches them so later starts are quick. An exception anywhere skips
        // the remaining steps silently, and any player not yet created stays null.
        players = new Player[2];
        try
        {
            // A loop count of -1 repeats the MIDI track until it is stopped.
            players[0] = Manager.createPlayer(getClass().getResourceAsStream("res/battle.mid"), "audio/midi");
            players[0].realize();
            players[0].setLoopCount(-1);
            ((VolumeControl) players[0].getControl("VolumeControl")).setLevel(40);
            players[0].addPlayerListener(this);
            players[1] = Manager.createPlayer(getClass().getResourceAsStream("res/build.wav"), "audio/x-wav");
            players[1].realize();
            players[1].setLoopCount(1);
            ((VolumeControl) players[1].getControl("VolumeControl")).setLevel(50);
            players[1].addPlayerListener(this);
            players[0].prefetch();
            players[1].prefetch();
        } catch (Exception e) {}
    }

    //停止音乐
    private static void stopMusic()
    {
        // Stops the background track before dropping the players, because afterwards setMusicState
        // has nothing to stop. createPlayers runs only in state 0.
        setMusicState(-1);
        players = null;
    }

    public void playerUpdate(Player player, String event, Object eventData)
    {
        // restart the background music when the device becomes unavailable
        if ((event != PlayerListener.END_OF_MEDIA || player != players[1]) && player == players[0]
                && event == PlayerListener.DEVICE_UNAVAILABLE) {
            setMusicState(0);
        }
    }

    //设置音乐: 0 background, 1 build sound, negative stops
    private static void setMusicState(int state)
    {
        // After stopMusic the array is null, and every request, including stop requests, is
        // ignored.
        if (players == null) {
            return;
        }
        // Sound off or a negative state lands in the else branch, which stops only the background
        // track. A build sound that is already playing is left to finish.
        if (soundEnabled && state >= 0) {
            if (state >= 0 && state < 2) {
                // The build sound (state 1) stops the background music first, while state 0
                // restarts the background music without touching the build sound. Prefetch and
                // start each have their own catch, so a failed prefetch still tries to start.
                if (state > 0) {
                    try {
                        players[0].stop();
                    } catch (Exception e) {}
                }
                try {
                    players[state].prefetch();
                } catch (Exception e) {}
                try {
                    players[state].start();
                } catch (Exception e) {}
            }
        } else {	// sound off or stop bgm
            try {
                players[0].stop();
            } catch (Exception e) {}
        }
    }

    /**
     * Sets up geometry, font and the splash image and makes the canvas current, but starts no
     * thread. isPaused starts true and SMIDlet.ready true, so the first showNotify starts the game
     * thread.
     */
    public StrategyGameCanvas(SMIDlet midletApp)
    {
        gameState = 0;
        preState = -1;
        screenMode = 0;
        isPaused = true;
        SMIDlet.ready = true;

        midlet = midletApp;

        screenWidth = getWidth();
        screenHeight = getHeight();

        // For example, a 240 by 320 screen gives panelX 32 and panelY 56.
        panelX = (screenWidth - PANEL_WIDTH) >> 1;
        panelY = (screenHeight - PANEL_HEIGHT) >> 1;

        currentFont = smallFont;
        fontHeight = currentFont.getHeight();
        lastUpdateTime = 1000L;

        isDraw = false;
        dialogActive = false;
        isStart = false;

        backgroundImage = loadImage("/first.png");
        SMIDlet.display.setCurrent(this);
    }

    /**
     * Pauses the game loop (run returns at its next check), releases the sound players and raises
     * SMIDlet.finished. The main menu's last entry calls it.
     */
    private static void returnToTitle()
    {
        isPaused = true;
        stopMusic();
        SMIDlet.finished = true;
    }

    /**
     * With text present, it passes the text to SMIDlet.showMessage, keeps the title for the page,
     * arms the timer and opens the paged message state 17; otherwise it switches straight to next.
     * The timer counts 100 ms ticks, so 3000 ms gives 30. The upload path's 1 ms gives 0, so that
     * page closes on the second pass of run.
     */
    private static void showMessage(String title, String text, int durationMs, int next)
    {
        if (text != null && text != "") {
            reportText = title;
            SMIDlet.showMessage(text);
            if (durationMs >= 0)
                messageTimer = durationMs / 100;
            else
                messageTimer = -1;
            gameState = 17;
            scrollOffset = 0;
            nextState = next;
            return;
        }
        gameState = next;
    }

    /**
     * Opens the scrolling text of state 16 at the top. It closes once all lines have scrolled past
     * or the right soft key is pressed, then switches to next.
     */
    private static void showNotice(String text, int next)
    {
        SMIDlet.wrapText(text, 141);
        gameState = 16;
        scrollOffset = 0;
        nextState = next;
    }

    /**
     * Opens the portrait message box of state 18, with the text wrapped to the narrower box.
     * Negative durations wait for a key.
     */
    private static void showTimedMessage(String msg, int durationMs, int afterState)
    {
        if (msg != null && msg != "") {
            SMIDlet.wrapText(msg, 105);
            scrollOffset = 0;
            if (durationMs >= 0)
                messageTimer = durationMs / 100;
            else
                messageTimer = -1;
            gameState = 18;
            nextState = afterState;
            return;
        }
        gameState = afterState;
    }

    /**
     * Enters state 19, which paint draws nothing for; it only waits for the timer or a key before
     * switching to afterState. Clearing the key fields stops a key held on the previous screen
     * from acting after it closes.
     */
    private static void setTimedState(int durationMs, int afterState)
    {
        if (durationMs >= 0)
            messageTimer = durationMs / 100;
        else
            messageTimer = -1;
        gameState = 19;
        nextState = afterState;
        heldKey = 0;
        pressedKey = 0;
        softKey = 0;
    }

    /**
     * Returns to the pause menu while a game is running and to the main menu otherwise; the help
     * page below does the same.
     */
    private static void showServiceInfo()
    {
        showMessage("客服信息",
                "星球争霸－人族 v1.0\n客服电话: (010)55501234\nEmail: service@mail.example\n",
                -1, isStart ? 22 : 20);
    }

    private static void showGameHelp()
    {
        showMessage("游戏帮助", "游戏简介：结束了漫长星际航行的人类舰队在一个陌生的行星上着陆了。他们的任务就是探索征服这个行星，这是一次星际航行时代的西部拓荒之旅！\n 游戏操作：游戏主页面中方向键和数字2、4、6、8键控制光标移动，中间确定键呼出游戏选项菜单，左软键确定操作，游戏主页面左软键弹出菜单，右软键结束回合。\n", -1, isStart ? 22 : 20);
    }

    /**
     * A zero score only shows a notice. Otherwise it shows the phone number box, limited to 11
     * characters and prefilled from phoneNumber, and enters state 14, where commandAction
     * continues the upload.
     */
    private void uploadScore()
    {
        if (score == 0) {
            showMessage("上传成绩", "您目前的成绩为0，不能上传\n", -1, 20);
        } else {
            gameState = 14;
            difficulty = selectedIndex;
            nameTextBox = new TextBox("请输入您的手机号码：", phoneNumber, 11, TextField.PHONENUMBER);
            nameTextBox.addCommand(okCommand);
            nameTextBox.addCommand(backCommand);
            SMIDlet.display.setCurrent(nameTextBox);
            nameTextBox.setCommandListener(this);
        }
    }

    // clip to the intersection of the given rect and the current screen clip rect
    private static void setClipRect(Graphics graphics, int x, int y, int width, int height)
    {
        // Intersects the requested rectangle with the reveal window and sets the result as the
        // clip. Touching edges count as overlap, and rectangles that don't meet get an empty clip
        // so nothing is drawn. For example, with the window at x 32 and width 44, a rectangle at x
        // 20 with width 32 is cut to x 32, width 20.
        if (x + width >= clipX && clipX + clipWidth >= x && y + height >= clipY && clipY + clipHeight >= y) {
            if (x < clipX) {
                width = width + x - clipX;
                if (width > clipWidth)
                    width = clipWidth;
                x = clipX;
            } else if (clipWidth + clipX < width + x) {
                width = clipWidth + clipX - x;
            }
            if (y < clipY) {
                height -= clipY - y;
                if (height > clipHeight)
                    height = clipHeight;
                y = clipY;
            } else if (clipHeight + clipY < height + y) {
                height = clipHeight + clipY - y;
            }
            graphics.setClip(x, y, width, height);
        } else {
            graphics.setClip(0, 0, 0, 0);
        }
    }

    /**
     * Draws the play screen for the current screenMode inside the reveal clip set by
     * drawGameScreen. Every clip goes through setClipRect, so the reveal window masks all of it.
     * Sprite frames are picked by clipping to one frame and shifting the strip image left by frame
     * index times frame width.
     */
    private static void paintGame(Graphics graphics)
    {
        // Base map. In mode 39 (building placement) the cursor becomes a coloured cell, and the
        // walking workers and the name tag are left out.
        if (screenMode == 0 || screenMode == 26 || screenMode == 39)
        {
            graphics.fillRect(0, 0, PANEL_WIDTH, 16);
            graphics.drawImage(backgroundImage, 0, 16, 20);
            posX = panelX + 12;
            posY = panelY + 45;
            // The cursor blinks: it is drawn only when the low two bits of animTick are 0 or 1.
            tempValue = animTick & 3;
            if (tempValue < 2)
            {
                if (screenMode != 39)
                {
                    drawX = posX + cursorCol * 32;
                    drawY = posY + cursorRow * 32;
                    graphics.setColor(0xffff00);
                    graphics.fillRect(drawX, drawY, 32, 3);
                    graphics.fillRect(drawX, drawY, 3, 32);
                    graphics.fillRect(drawX, drawY + 32 - 3, 32, 3);
                    graphics.fillRect(drawX + 32 - 3, drawY, 3, 32);
                }
                else
                {
                    // In placement mode the whole cell is filled, red when occupied and green when
                    // free. This matches the empty-cell test that handleSelect applies on confirm.
                    drawX = posX + cursorCol * 32;
                    drawY = posY + cursorRow * 32;
                    if (mapGrid[cursorRow][cursorCol] != -1)
                        graphics.setColor(0xff0000);
                    else
                        graphics.setColor(0xff00);
                    graphics.fillRect(drawX, drawY, 32, 32);
                }
                graphics.setColor(0);
            }
            // The gas plant has a fixed slot at the top right of the base instead of a grid cell.
            // baseBuilt 1 draws the construction animation, and 2 draws the finished plant, which
            // is frame 2 of the building strip.
            drawX = panelX + 127;
            drawY = panelY + 16;
            setClipRect(graphics, drawX, drawY, 32, 32);
            if (baseBuilt == 1)
            {
                graphics.drawImage(buildingImage, drawX, drawY, 20);
                setClipRect(graphics, drawX + 6, drawY + 13, 20, 20);
                // Construction animation: scaffold frame 0, a worker sprite (the third 20 px frame
                // of the worker strip), and a tool sprite alternating between two frames on odd
                // and even animTick.
                graphics.drawImage(manImage, drawX + 6 - 40, drawY + 13, 20);
                setClipRect(graphics, drawX + 10, drawY + 8, 14, 14);
                graphics.drawImage(mineImage, drawX + 10 - ((animTick & 1) == 1 ? 28 : 42), drawY + 8, 20);
            }
            else if (baseBuilt == 2)
            {
                graphics.drawImage(buildingImage, drawX - 64, drawY, 20);
            }
            drawY = posY;
            for (rowIndex = 0; rowIndex < 5; rowIndex++)
            {
                drawX = posX;
                for (innerIndex = 0; innerIndex < 5; innerIndex++)
                {
                    if (mapGrid[rowIndex][innerIndex] != -1)
                    {
                        setClipRect(graphics, drawX, drawY, 32, 32);
                        if (mapGrid[rowIndex][innerIndex] < 0)
                        {
                            // building under construction
                            graphics.drawImage(buildingImage, drawX, drawY, 20);
                            setClipRect(graphics, drawX + 6, drawY + 13, 20, 20);
                            graphics.drawImage(manImage, drawX + 6 - 40, drawY + 13, 20);
                            setClipRect(graphics, drawX + 10, drawY + 8, 14, 14);
                            graphics.drawImage(mineImage, drawX + 10 - ((animTick & 1) == 1 ? 28 : 42), drawY + 8, 20);
                        }
                        else
                        {
                            // Finished building: the frame number equals the building id. For
                            // example, a barracks (id 3) shifts the 32 px strip left by 96.
                            graphics.drawImage(buildingImage, drawX - mapGrid[rowIndex][innerIndex] * 32, drawY, 20);
                        }
                    }
                    drawX += 32;
                }
                drawY += 32;
            }
            // Walking workers are shown only on the normal map, one for each job that has at least
            // one worker.
            if (screenMode != 39)
            {
                drawY = panelY + 25;
                if (mineWorkers > 0)
                {
                    // The miner faces left (frame 0) when moving left and carries the ore sprite
                    // when moving right. It turns at x 3 and at the command centre; for example,
                    // baseColumn 1 gives the turning point 12 + 32 - 4 = 40. It doesn't move while
                    // a reveal is running.
                    setClipRect(graphics, drillX, drawY, 20, 20);
                    graphics.drawImage(manImage, drillX - (drillDir < 0 ? 0 : 20), drawY, 20);
                    if (drillDir > 0)
                    {
                        setClipRect(graphics, drillX + 10, drawY, 14, 14);
                        graphics.drawImage(mineImage, drillX + 10, drawY, 20);
                    }
                    if (revealCounter == 0)
                    {
                        drillX += drillDir;
                        if (drillX >= 12 + baseColumn * 32 - 4 || drillX <= 3)
                            drillDir = -drillDir;
                    }
                }
                if (gasWorkers > 0)
                {
                    // The gas worker walks between the command centre (60 when baseColumn is 1)
                    // and x 113, carrying the gas sprite when moving left.
                    setClipRect(graphics, gasX, drawY, 20, 20);
                    graphics.drawImage(manImage, gasX - (gasDir < 0 ? 0 : 20), drawY, 20);
                    if (gasDir < 0)
                    {
                        setClipRect(graphics, gasX - 4, drawY, 14, 14);
                        graphics.drawImage(mineImage, gasX - 4 - 14, drawY, 20);
                    }
                    if (revealCounter == 0)
                    {
                        gasX += gasDir;
                        if (gasX <= 12 + baseColumn * 32 + 16 || gasX >= 113)
                            gasDir = -gasDir;
                    }
                }
                // Name tag above the cursor for finished buildings. The clip is widened to the
                // whole panel so the tag may overlap neighbouring cells.
                if (mapGrid[cursorRow][cursorCol] >= 0)
                {
                    setClipRect(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
                    drawX = posX + cursorCol * 32 + 16;
                    drawY = posY + cursorRow * 32 - 10;
                    graphics.drawImage(nameImage, drawX, drawY, ANCHOR_TOP_CENTER);
                    graphics.drawString(buildingInfo[mapGrid[cursorRow][cursorCol]][0], drawX, drawY + 6, ANCHOR_TOP_CENTER);
                }
                // Soft-key icons. These two use fixed screen coordinates instead of panel-relative
                // ones.
                setClipRect(graphics, panelX + 5, 188, 14, 14);
                graphics.drawImage(buttonImage, panelX + 5 - 28, 188, 20);
                setClipRect(graphics, 156, 188, 14, 14);
                graphics.drawImage(buttonImage, 114, 188, 20);
            }
            else
            {
                setClipRect(graphics, panelX + 5, panelY + PANEL_HEIGHT - 20, 14, 14);
                graphics.drawImage(buttonImage, panelX + 5, panelY + PANEL_HEIGHT - 20, 20);
                setClipRect(graphics, panelX + PANEL_WIDTH - 20, panelY + PANEL_HEIGHT - 20, 14, 14);
                graphics.drawImage(buttonImage, panelX + PANEL_WIDTH - 20 - 14, panelY + PANEL_HEIGHT - 20, 20);
            }
            // Resource bar: three icons cut from the button strip, then ore, gas, and population
            // over its limit. drawPanelFrame draws the same bar for the panel screens.
            drawY = panelY + 1;
            drawX = panelX + 2;
            setClipRect(graphics, drawX, drawY, 14, 14);
            graphics.drawImage(buttonImage, drawX - 98, drawY, 20);
            setClipRect(graphics, drawX + 60, drawY, 14, 14);
            graphics.drawImage(buttonImage, drawX + 60 - 112, drawY, 20);
            setClipRect(graphics, drawX + 120, drawY, 14, 14);
            graphics.drawImage(buttonImage, drawX + 120 - 126, drawY, 20);
            graphics.setColor(0xffffff);
            setClipRect(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
            graphics.drawString(ore + "", drawX + 15, drawY + 2, 20);
            graphics.drawString(gas + "", drawX + 75, drawY + 2, 20);
            graphics.drawString(countUnits(1) + "/" + populationLimit(), drawX + 135, drawY + 2, 20);
            setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        }
        else if (screenMode == 10)
        {
            // Command centre menu. The income line uses the same 100 per worker that
            // settleResources adds at turn end.
            drawPanelFrame(graphics, "BAR", 1, 0);
            graphics.setColor(LABEL_COLOR);
            setClipRect(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
            drawX = 88;
            drawY = 25;
            graphics.drawString("每回合 矿+" + mineWorkers * 100 + ", 气+" + gasWorkers * 100, drawX, drawY, ANCHOR_TOP_CENTER);
            drawX = panelX + 46;
            drawY += 25;
            for (rowIndex = 0; rowIndex < menuCount; rowIndex++)
                graphics.drawString(actionMenuLabels[0][rowIndex], drawX, drawY + rowIndex * 20, 20);
            setClipRect(graphics, panelX + 6, drawY + selectedIndex * 20, 14, 14);
            graphics.drawImage(buttonImage, panelX + 6 - 84, drawY + selectedIndex * 20, 20);
            setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        }
        else if (screenMode == 35)
        {
            // Worker menu, with the job breakdown above the four actions of actionMenuLabels row
            // 1.
            drawPanelFrame(graphics, "BAR", 1, 0);
            drawX = 20;
            drawY = 25;
            graphics.setColor(LABEL_COLOR);
            setClipRect(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
            graphics.drawString("共有" + countUnits(0) + "个" + unitNames[0], drawX, drawY, 20);
            drawY += 20;
            graphics.drawString("待命：" + idleWorkers + "个", drawX, drawY, 20);
            drawY += 20;
            graphics.drawString("采矿：" + mineWorkers + "个", drawX, drawY, 20);
            drawY += 20;
            graphics.drawString("采气：" + gasWorkers + "个", drawX, drawY, 20);
            drawX = panelX + 50;
            drawY += 25;
            for (rowIndex = 0; rowIndex < menuCount; rowIndex++)
                graphics.drawString(actionMenuLabels[1][rowIndex], drawX, drawY + rowIndex * 20, 20);
            drawY += selectedIndex * 20;
            setClipRect(graphics, panelX + 6, drawY, 14, 14);
            graphics.drawImage(buttonImage, panelX + 6 - 84, drawY, 20);
        }
        else if (screenMode == 36 || screenMode == 27 || screenMode == 28 || screenMode == 21 || screenMode == 22)
        {
            // Quantity screens: 36 buys and 22 sells workers (type 0), 27 buys and 21 sells type
            // selectedIndex + 1, and 28 buys aircraft type selectedIndex + 5. handleMove and
            // handleBack repeat the same mapping and must stay in step with it.
            drawPanelFrame(graphics, "BAR", 1, 0);
            if (screenMode != 36 && screenMode != 22) {
                if (screenMode != 27 && screenMode != 21)
                    tempValue = selectedIndex + 5;
                else
                    tempValue = selectedIndex + 1;
            } else {
                tempValue = 0;
            }
            drawY = 25;
            drawX = 20;
            if (screenMode != 36 && screenMode != 22)
            {
                setClipRect(graphics, drawX, drawY, 40, 40);
                graphics.drawImage(shipImage, drawX - (tempValue - 1) * 40, drawY, 20);
            }
            else
            {
                setClipRect(graphics, drawX, drawY, 20, 20);
                graphics.drawImage(manImage, drawX, drawY, 20);
            }
            drawX = 70;
            graphics.setColor(LABEL_COLOR);
            setClipRect(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
            graphics.drawString(unitNames[tempValue], drawX, drawY, 20);
            if (screenMode != 36 && screenMode != 22)
            {
                drawY += 16;
                graphics.drawString("攻：" + unitStats[tempValue][0], drawX, drawY, 20);
                drawY += 16;
                graphics.drawString("防：" + unitStats[tempValue][1], drawX, drawY, 20);
            }
            drawY += 16;
            // Sell screens (21, 22) show half the price, because a sale returns the cost shifted
            // right by one. For example, a tank sells for 100 ore and 50 gas.
            graphics.drawString("矿：" + (unitStats[tempValue][2] >> (screenMode != 22 && screenMode != 21 ? 0 : 1)), drawX, drawY, 20);
            drawY += 16;
            graphics.drawString("气：" + (unitStats[tempValue][3] >> (screenMode != 22 && screenMode != 21 ? 0 : 1)), drawX, drawY, 20);
            drawY += 30;
            // menuCount is the largest quantity allowed on this screen, set by handleSelect when
            // the screen opened.
            graphics.drawString((screenMode != 21 && screenMode != 22 ? "制造(1-" : "卖出(1-") + menuCount + ")", panelX + 88, drawY, ANCHOR_TOP_CENTER);
            drawY += 20;
            graphics.drawString(selectedOption + "", panelX + 88, drawY, ANCHOR_TOP_CENTER);
            setClipRect(graphics, panelX + 60, drawY - 2, 7, 16);
            // Left and right arrows around the quantity, taken from the two 7 px frames of
            // hbImage.
            graphics.drawImage(hbImage, panelX + 60, drawY - 2, 20);
            setClipRect(graphics, panelX + 105, drawY - 2, 7, 16);
            graphics.drawImage(hbImage, panelX + 105 - 7, drawY - 2, 20);
        }
        else if (screenMode == 37)
        {
            // Worker assignment: arrows around the mining and gas counts. The pointer at 65 + 20
            // per row lands on the mining line for row 0 and on the gas line for row 1.
            drawPanelFrame(graphics, "BAR", 1, 0);
            drawX = 20;
            drawY = 25;
            graphics.setColor(LABEL_COLOR);
            setClipRect(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
            graphics.drawString("共有" + countUnits(0) + "个" + unitNames[0], drawX, drawY, 20);
            drawY += 20;
            graphics.drawString("待命：" + idleWorkers + "个", drawX, drawY, 20);
            drawY += 20;
            graphics.drawString("采矿：", drawX, drawY, 20);
            graphics.drawString(mineWorkers + "", drawX + 70, drawY, ANCHOR_TOP_CENTER);
            setClipRect(graphics, drawX + 40, drawY - 2, 7, 16);
            graphics.drawImage(hbImage, drawX + 40, drawY - 2, 20);
            setClipRect(graphics, drawX + 93, drawY - 2, 7, 16);
            graphics.drawImage(hbImage, drawX + 93 - 7, drawY - 2, 20);
            drawY += 20;
            setClipRect(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
            graphics.drawString("采气：", drawX, drawY, 20);
            graphics.drawString(gasWorkers + "", drawX + 70, drawY, ANCHOR_TOP_CENTER);
            setClipRect(graphics, drawX + 40, drawY - 2, 7, 16);
            graphics.drawImage(hbImage, drawX + 40, drawY - 2, 20);
            setClipRect(graphics, drawX + 93, drawY - 2, 7, 16);
            graphics.drawImage(hbImage, drawX + 93 - 7, drawY - 2, 20);
            drawY += 20;
            graphics.drawString("建设：" + buildingCount + "个", drawX, drawY, 20);
            drawY = 65 + selectedIndex * 20;
            setClipRect(graphics, panelX + 6, drawY, 14, 14);
            graphics.drawImage(buttonImage, panelX + 6 - 84, drawY, 20);
        }
        else if (screenMode == 38)
        {
            // Build menu for building ids 2 to 6, one 34 px row each, with the pointer at 29 + 34
            // per row.
            drawPanelFrame(graphics, "BAR", 1, 0);
            drawX = 20;
            drawY = 20;
            graphics.setColor(LABEL_COLOR);
            for (rowIndex = 0; rowIndex < 5; rowIndex++)
            {
                setClipRect(graphics, drawX, drawY, 32, 32);
                graphics.drawImage(buildingImage, drawX - (rowIndex + 2) * 32, drawY, 20);
                setClipRect(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
                graphics.drawString(buildingInfo[rowIndex + 2][0], drawX + 34, drawY, 20);
                graphics.drawString("矿:" + buildingCosts[rowIndex + 2][0] + " 气:" + buildingCosts[rowIndex + 2][1], drawX + 85, drawY, 20);
                graphics.drawString(buildingInfo[rowIndex + 2][1], drawX + 34, drawY + 15, 20);
                drawY += 34;
            }
            drawY = 29 + selectedIndex * 34;
            setClipRect(graphics, panelX + 3, drawY, 14, 14);
            graphics.drawImage(buttonImage, panelX + 3 - 84, drawY, 20);
        }
        else if (screenMode == 24 || screenMode == 25)
        {
            // Region map: nine 59 by 70 cells over the map picture, in row-major order. Unexplored
            // regions are blacked out, states 1 and 2 get a coloured marker, and the selected cell
            // gets a blinking frame. For example, region 5 sits in column 2, row 1, at posX + 118,
            // posY + 70.
            graphics.drawImage(mapImage, panelX, panelY, 20);
            posX = panelX;
            posY = panelY;
            drawX = posX;
            drawY = posY;
            innerIndex = 0;
            graphics.setColor(0);
            for (rowIndex = 0; rowIndex < 9; rowIndex++)
            {
                if (regionState[rowIndex] <= 0)
                {
                    // unexplored region
                    graphics.fillRect(drawX, drawY, 59, 70);
                }
                else if (regionState[rowIndex] < 3)
                {
                    graphics.setColor(regionState[rowIndex] == 1 ? 0xff0000 : 0xff00ff);
                    graphics.fillRect(drawX + 25, drawY + 30, 10, 10);
                }
                if (selectedIndex == rowIndex && (animTick & 3) < 2)
                {
                    targetX = posX + rowIndex % 3 * 59;
                    targetY = posY + rowIndex / 3 * 70;
                    graphics.setColor(0xffff00);
                    graphics.fillRect(targetX, targetY, 59, 4);
                    graphics.fillRect(targetX, targetY, 4, 70);
                    graphics.fillRect(targetX, targetY + 70 - 4, 59, 4);
                    graphics.fillRect(targetX + 59 - 4, targetY, 4, 70);
                }
                graphics.setColor(0);
                innerIndex++;
                if (innerIndex >= 3)
                {
                    innerIndex = 0;
                    drawX = posX;
                    drawY += 70;
                }
                else
                {
                    drawX += 59;
                }
            }
        }
        else if (screenMode == 23)
        {
            // Army list for types 1 to 7. Attack and defence appear only for types the player
            // owns.
            drawPanelFrame(graphics, "BAR", 1, 0);
            drawX = 20;
            drawY = 25;
            graphics.setColor(LABEL_COLOR);
            setClipRect(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
            for (rowIndex = 0; rowIndex < 7; rowIndex++)
            {
                graphics.drawString(unitNames[rowIndex + 1] + ": " + unitCounts[rowIndex], drawX, drawY, 20);
                if (unitCounts[rowIndex] > 0)
                    graphics.drawString("攻:" + unitStats[rowIndex + 1][0] + " 防:" + unitStats[rowIndex + 1][1], drawX + 80, drawY, 20);
                drawY += 20;
            }
            drawY = 25 + selectedIndex * 20;
            setClipRect(graphics, panelX + 3, drawY, 14, 14);
            graphics.drawImage(buttonImage, panelX + 3 - 84, drawY, 20);
            setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        }
        else if (screenMode == 11)
        {
            // Barracks list of unit types 1 to 4 in 32 px rows. The pointer offset matches the row
            // spacing.
            drawPanelFrame(graphics, "BAR", 1, 0);
            drawX = 20;
            drawY = 25;
            graphics.setColor(LABEL_COLOR);
            setClipRect(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
            for (rowIndex = 0; rowIndex < 4; rowIndex++)
            {
                graphics.drawString(unitNames[rowIndex + 1], drawX, drawY, 20);
                graphics.drawString("攻:" + unitStats[rowIndex + 1][0] + " 防:" + unitStats[rowIndex + 1][1], drawX + 60, drawY, 20);
                graphics.drawString("矿:" + unitStats[rowIndex + 1][2] + " 气:" + unitStats[rowIndex + 1][3], drawX + 60, drawY + 14, 20);
                drawY += 32;
            }
            drawY = 32 + selectedIndex * 32;
            setClipRect(graphics, panelX + 3, drawY, 14, 14);
            graphics.drawImage(buttonImage, panelX + 3 - 84, drawY, 20);
            setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        }
        else if (screenMode == 12)
        {
            // Academy list of the four technologies, with icon frames from updateImage and 40 px
            // per row.
            drawPanelFrame(graphics, "BAR", 1, 0);
            drawX = 20;
            drawY = 20;
            graphics.setColor(LABEL_COLOR);
            for (rowIndex = 0; rowIndex < 4; rowIndex++)
            {
                setClipRect(graphics, drawX, drawY, 25, 25);
                graphics.drawImage(updateImage, drawX - rowIndex * 25, drawY, 20);
                setClipRect(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
                graphics.drawString(techInfo[rowIndex][0], drawX + 30, drawY + 8, 20);
                graphics.drawString("矿:" + techCosts[rowIndex][0] + " 气:" + techCosts[rowIndex][1], drawX + 85, drawY + 8, 20);
                graphics.drawString(techInfo[rowIndex][1], drawX, drawY + 26, 20);
                drawY += 40;
            }
            drawY = 28 + selectedIndex * 40;
            setClipRect(graphics, panelX + 3, drawY, 14, 14);
            graphics.drawImage(buttonImage, panelX + 3 - 84, drawY, 20);
            setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        }
        else if (screenMode == 13)
        {
            // Aircraft factory list of unit types 5 to 7.
            drawPanelFrame(graphics, "BAR", 1, 0);
            drawX = 20;
            drawY = 25;
            graphics.setColor(LABEL_COLOR);
            setClipRect(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
            for (rowIndex = 0; rowIndex < 3; rowIndex++)
            {
                graphics.drawString(unitNames[rowIndex + 5], drawX, drawY, 20);
                graphics.drawString("攻:" + unitStats[rowIndex + 5][0] + " 防:" + unitStats[rowIndex + 5][1], drawX + 60, drawY, 20);
                graphics.drawString("矿:" + unitStats[rowIndex + 5][2] + " 气:" + unitStats[rowIndex + 5][3], drawX + 60, drawY + 14, 20);
                drawY += 32;
            }
            drawY = 32 + selectedIndex * 32;
            setClipRect(graphics, panelX + 3, drawY, 14, 14);
            graphics.drawImage(buttonImage, panelX + 3 - 84, drawY, 20);
            setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        }
        else if (screenMode == 14)
        {
            // Supply depot info. populationLimit also counts depots under construction.
            drawPanelFrame(graphics, "BAR", 1, 0);
            drawX = 20;
            drawY = 25;
            graphics.setColor(LABEL_COLOR);
            setClipRect(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
            graphics.drawString("状态", drawX, drawY, 20);
            drawY += 20;
            graphics.drawString("现有补给站:" + countBuildings(6) + "个", drawX, drawY, 20);
            drawY += 20;
            graphics.drawString("人口上限:" + populationLimit(), drawX, drawY, 20);
            drawY += 20;
            graphics.drawString("每增加一个补给站", drawX, drawY, 20);
            drawY += 20;
            graphics.drawString("人口上限＋10", drawX, drawY, 20);
            drawY += 20;
            graphics.drawString("最多建9个补给站", drawX, drawY, 20);
            setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        }
        else if (screenMode == 41 || screenMode == 44)
        {
            // Text box over the panel. Mode 41 is the turn summary; mode 44 starts its text
            // higher.
            graphics.drawImage(borderImage2, panelX + 6, panelY + 34, 20);
            posX = panelX + 25;
            if (screenMode == 41)
                posY = panelY + 70;
            else
                posY = panelY + 46;
            graphics.setColor(0xffffff);
            for (rowIndex = 0; rowIndex < textLines.size(); rowIndex++)
            {
                graphics.drawString(textLines.elementAt(rowIndex).toString(), posX, posY, 20);
                posY += fontHeight;
            }
            setClipRect(graphics, panelX + 5, panelY + PANEL_HEIGHT - 20, 14, 14);
            graphics.drawImage(buttonImage, panelX + 5, panelY + PANEL_HEIGHT - 20, 20);
            setClipRect(graphics, panelX + PANEL_WIDTH - 20, panelY + PANEL_HEIGHT - 20, 14, 14);
            graphics.drawImage(buttonImage, panelX + PANEL_WIDTH - 20 - 14, panelY + PANEL_HEIGHT - 20, 20);
        }
        else if (screenMode >= 50 && screenMode <= 55)
        {
            // battle screen: own units on the left, enemy units on the right
            graphics.drawImage(waterImage, panelX, panelY + 27, 20);
            // Mode 50 is the intro: tempValue grows with animTick up to 40, sliding the player's
            // column in from the left edge and the enemy's from the right. Later modes use the
            // final position.
            if (screenMode == 50)
            {
                tempValue = animTick;
                if (tempValue > 40)
                    tempValue = 40;
            }
            else
            {
                tempValue = 40;
            }
            posY = panelY + 27;
            posX = panelX + tempValue - 40;
            drawX = panelX + PANEL_WIDTH - tempValue;
            for (rowIndex = 0; rowIndex < 7; rowIndex++)
            {
                if (unitCounts[rowIndex] > 0)
                {
                    // Odd slots sit 30 px further in, so the seven slots form a zigzag in rows 23
                    // px apart. The player's slots are mirrored on the enemy side.
                    setClipRect(graphics, posX + ((rowIndex & 1) == 0 ? 0 : 30), posY, 40, 40);
                    if (screenMode == 51 && selectedOption == rowIndex)
                    {
                        graphics.setColor(0xffff00);
                        graphics.fillRect(posX + ((rowIndex & 1) == 0 ? 0 : 30), posY, 40, 4);
                        graphics.fillRect(posX + ((rowIndex & 1) == 0 ? 0 : 30), posY, 4, 40);
                        graphics.fillRect(posX + ((rowIndex & 1) == 0 ? 0 : 30), posY + 40 - 4, 40, 4);
                        graphics.fillRect(posX + ((rowIndex & 1) == 0 ? 0 : 30) + 40 - 4, posY, 4, 40);
                    }
                    // The ship strip has one 40 px frame per slot. Enemy ships are drawn 40 px
                    // higher, which shows the image's 40 to 80 px rows inside the clip.
                    graphics.drawImage(shipImage, posX + ((rowIndex & 1) == 0 ? 0 : 30) - rowIndex * 40, posY, 20);
                    drawNumber(graphics, unitCounts[rowIndex], posX + ((rowIndex & 1) == 0 ? 0 : 30) + 28, posY + 32, false);
                }
                if (enemyCounts[rowIndex] > 0)
                {
                    setClipRect(graphics, drawX - ((rowIndex & 1) == 0 ? 0 : 30), posY, 40, 40);
                    if (screenMode == 51 && selectedIndex == rowIndex && (animTick & 3) < 2)
                    {
                        graphics.setColor(0xff00);
                        graphics.fillRect(drawX - ((rowIndex & 1) == 0 ? 0 : 30), posY, 40, 4);
                        graphics.fillRect(drawX - ((rowIndex & 1) == 0 ? 0 : 30), posY, 4, 40);
                        graphics.fillRect(drawX - ((rowIndex & 1) == 0 ? 0 : 30), posY + 40 - 4, 40, 4);
                        graphics.fillRect(drawX - ((rowIndex & 1) == 0 ? 0 : 30) + 40 - 4, posY, 4, 40);
                    }
                    graphics.drawImage(shipImage, drawX - ((rowIndex & 1) == 0 ? 0 : 30) - rowIndex * 40, posY - 40, 20);
                    drawNumber(graphics, enemyCounts[rowIndex], drawX - ((rowIndex & 1) == 0 ? 0 : 30) + 28, posY + 32, false);
                }
                posY += 23;
            }
            graphics.setColor(0);
            graphics.fillRect(panelX, panelY, PANEL_WIDTH, 27);
            // playerHp holds the player's hit points per slot and enemyHp holds the enemy's. The
            // two bars therefore show total remaining hit points for each side.
            drawNumber(graphics, playerHpTotal(), panelX + 35, panelY + 8, true);
            drawNumber(graphics, enemyHpTotal(), panelX + 120, panelY + 8, true);
            if (screenMode == 50 && animTick > 40)
            {
                // After the slide-in, a banner from the font image blinks, switching every 3
                // ticks.
                tempValue = (animTick - 40) / 3;
                if ((tempValue & 1) == 0)
                {
                    setClipRect(graphics, panelX + 22, panelY + 88, 131, 31);
                    graphics.drawImage(fontImage, panelX + 22 - 262, panelY + 88, 20);
                }
            }
            else if (screenMode == 52)
            {
                // shot flying from attacker to target
                if (battleSide == 0)
                {
                    // Shot start and end x depend on each slot's zigzag offset and on which side
                    // attacks. The y values follow the 23 px slot rows.
                    drawX = panelX + ((selectedOption & 1) == 0 ? 40 : 70);
                    targetX = panelX + PANEL_WIDTH - ((selectedIndex & 1) == 0 ? 40 : 70);
                }
                else
                {
                    drawX = panelX + PANEL_WIDTH - ((selectedOption & 1) == 0 ? 40 : 70);
                    targetX = panelX + ((selectedIndex & 1) == 0 ? 40 : 70);
                }
                drawY = panelY + 40 + selectedOption * 23;
                targetY = panelY + 40 + selectedIndex * 23;
                // Linear interpolation over ten steps. For example, a shot from x 40 to x 136 is
                // at 40 + 96 * 3 / 9 = 72 on step 3 and reaches the target on step 9.
                posX = drawX + (targetX - drawX) * animStep / 9;
                posY = drawY + (targetY - drawY) * animStep / 9;
                setClipRect(graphics, posX, posY, 15, 14);
                graphics.drawImage(sandanImage, posX, posY, 20);
            }
            else if (screenMode == 53)
            {
                // Explosion: four 30 px frames over the target slot.
                if (animStep < 4)
                {
                    if (battleSide == 0)
                        targetX = panelX + PANEL_WIDTH - ((selectedIndex & 1) == 0 ? 35 : 65);
                    else
                        targetX = panelX + ((selectedIndex & 1) == 0 ? 5 : 35);
                    targetY = panelY + 35 + selectedIndex * 23;
                    setClipRect(graphics, targetX, targetY, 30, 30);
                    graphics.drawImage(boomImage, targetX - animStep * 30, targetY, 20);
                }
            }
            else if (screenMode == 55)
            {
                setClipRect(graphics, panelX + 22, panelY + 88, 131, 31);
                // Result banner: frame 0 when the player struck last and won, the next 131 px
                // frame otherwise.
                graphics.drawImage(fontImage, panelX + 22 - (battleSide == 0 ? 0 : 131), panelY + 88, 20);
            }
        }
        // Leaves the clip at the panel size from the origin for the caller.
        graphics.setClip(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
    }

    /**
     * Sum over the seven slots. The battle ends when either total reaches 0.
     */
    private static int playerHpTotal()
    {
        int total = 0;
        for (int i = 0; i < 7; i++)
            total += playerHp[i];
        return total;
    }

    private static int enemyHpTotal()
    {
        int total = 0;
        for (int i = 0; i < 7; i++)
            total += enemyHp[i];
        return total;
    }

    /**
     * The player's defence per unit in slot index. 高级装甲 (techDone[3]) raises it by 20%.
     */
    private static int playerDefence(int index)
    {
        // Integer arithmetic: with the armour a gunner's 30 becomes 36 and a tank's 100 becomes
        // 120. Without it the factor is 5 / 5.
        return unitStats[index + 1][1] * (5 + techDone[3]) / 5;
    }

    private static int playerSurvivors(int index)
    {
        if (unitCounts[index] <= 0)
            return 0;
        // Survivors are hit points divided by defence, rounded up, so a damaged unit still counts.
        // For example, 5 gunners (defence 30, 150 hp) that take 100 damage keep 50 hp, which gives
        // (50 + 29) / 30 = 2.
        return (playerHp[index] + playerDefence(index) - 1) / playerDefence(index);
    }

    private static int enemySurvivors(int index)
    {
        if (enemyCounts[index] <= 0)
            return 0;
        // Same rule with the base defence, because the armour technology helps only the player. A
        // slot with no units returns 0 before dividing.
        return (enemyHp[index] + unitStats[index + 1][1] - 1) / unitStats[index + 1][1];
    }

    public void run()
    {
        // Each pass checks the pause flag under the canvas lock and advances the state machine
        // once. Unless a TextBox is shown, it then repaints and waits for the paint to finish.
        // Finally it sleeps off the rest of waitTime.
        while (true) {
            synchronized (this) {
                // Returning ends this thread. Setting SMIDlet.ready lets showNotify start a fresh
                // one on resume.
                if (isPaused) {
                    SMIDlet.ready = true;
                    return;
                }
            }
            lastSleep = System.currentTimeMillis();
            switch (gameState)
            {
            // The first pass only records the state so the splash can be painted. The second pass
            // allocates all game arrays and defaults, creates the sound players, loads saved
            // settings over the defaults, and waits 2.2 s before state 1.
            case 0:
                if (preState != 0)
                {
                    preState = 0;
                    waitTime = 1;
                    break;
                }
                mapGrid = new int[5][5];
                regionState = new int[9];
                techDone = new int[4];
                unitCounts = new int[7];
                playerHp = new int[7];
                enemyCounts = new int[7];
                enemyHp = new int[7];
                saveFlags = new byte[10];
                score = 0;
                // Lines per text page after the title row and margin; for example, 12 for a 13 px
                // font.
                rowsPerPage = (PANEL_HEIGHT - (fontHeight + 20)) / (fontHeight + 1);
                softKey = 0;
                menuDirty = false;
                selectedPlayer = -1;
                playerName = "我是谁";
                phoneNumber = "13";
                // The reveal window starts as the whole panel, so setClipRect doesn't cut
                // anything.
                clipX = panelX;
                clipY = panelY;
                clipWidth = PANEL_WIDTH;
                clipHeight = PANEL_HEIGHT;
                selectedIndex = 0;
                menuCount = mainMenuItems.length;
                random = new Random();
                //输入处理
                okCommand = new Command("确定", Command.OK, 1);
                backCommand = new Command("返回", Command.BACK, 1);
                createPlayers();
                backgroundImage = null;
                //显示LOGO
                backgroundImage = loadImage("/logo.png");
                gameState = 1;
                selectedOption = 0;
                flagO = true;
                flagE = true;
                soundEnabled = true;
                // Must run after the defaults above. It overwrites sound, the two flags, score,
                // name and phone with stored values, and the defaults stay if it fails.
                loadGame();
                waitTime = 2200;
                break;

            // Goes to the loading state 100, which loads the images.
            case 1:
                waitTime = 1;
                gameState = 100;
                preState = 1;
                break;

            case 2:
                preState = 2;
                waitTime = 1;
                gameState = 3;
                break;

            // After state 2 the title waits for a key that clears dialogActive, then opens the
            // main menu at its first row.
            case 3://标题画面
                waitTime = 200;
                if (preState == 2)
                {
                    dialogActive = true;
                }
                else if (!dialogActive)
                {
                    gameState = 20;
                    menuCount = mainMenuItems.length;
                    selectedIndex = 0;
                    waitTime = 1;
                }
                preState = 3;
                break;

            // scrollOffset counts pixels here: one per 100 ms, four when down is held. The text
            // ends when scrollOffset - 75 reaches the text height, so 10 lines in a 13 px font end
            // at 75 + 140 = 215.
            case 4:
            case 16:
                // scrolling text
                preState = gameState;
                if (pressedKey == 2 || heldKey == 2)
                {
                    scrollOffset += 3;
                    pressedKey = 0;
                }
                waitTime = 100;
                scrollOffset++;
                if (scrollOffset - 75 < textLines.size() * (fontHeight + 1) && (gameState != 16 || softKey != KEY_RIGHT_SOFT))
                    break;
                // The intro notice moves on to nextState. The credits (state 4) load the ending
                // picture, save settings and go to state 5.
                if (gameState == 16)
                {
                    gameState = nextState;
                    dialogActive = false;
                }
                else
                {
                    backgroundImage = null;
                    backgroundImage = loadImage("/end1.png");
                    saveGame();
                    gameState = 5;
                }
                waitTime = 1;
                scrollOffset = 0;
                softKey = 0;
                break;

            // Ends the game session, loads the title picture and waits in state 19 for a key, then
            // moves to state 2.
            case 5:
                isStart = false;
                backgroundImage = null;
                backgroundImage = loadImage("/title.png");
                setTimedState(-1, 2);
                break;

            case 9:
            case 17:
            case 18:
            case 19:
                waitTime = 100;
                // The first pass only arms dialogActive and lets the page be painted. Closing is
                // checked from the second pass on.
                if (preState != gameState)
                {
                    dialogActive = true;
                    preState = gameState;
                    break;
                }
                // Only the timed states 17 to 19 count down, and -1 never reaches 0 here.
                if (messageTimer > 0 && gameState >= 17)
                    messageTimer--;
                // Paged states 9 and 17 scroll one line per key, and a held key repeats every
                // second pass. Down stops once the last page is shown (10 lines in state 9).
                if (gameState <= 17)
                {
                    tempValue = 0;
                    if (pressedKey != 0)
                    {
                        tempValue = pressedKey;
                        pressedKey = 0;
                        repeatCounter = 0;
                    }
                    else if (heldKey != 0)
                    {
                        // Toggles between 0 and 1, because & binds looser than +.
                        repeatCounter = repeatCounter + 1 & 1;
                        if (repeatCounter == 0)
                            tempValue = heldKey;
                    }
                    if (tempValue < 0)
                    {
                        if (scrollOffset > 0)
                            scrollOffset--;
                    }
                    else if (tempValue > 0 && scrollOffset + (gameState == 8 ? rowsPerPage - 1 : rowsPerPage) < (gameState == 9 ? 10 : textLines.size()))
                    {
                        scrollOffset++;
                    }
                }
                // Closes when the timer of a timed state runs out, or when keyPressed has cleared
                // dialogActive.
                if (gameState >= 17 && messageTimer == 0 || !dialogActive)
                {
                    // State 9 goes to state 24 when selectedPlayer is negative. Otherwise it
                    // resets selectedPlayer and returns to state 2.
                    if (gameState == 9)
                    {
                        if (selectedPlayer < 0)
                        {
                            gameState = 24;
                        }
                        else
                        {
                            selectedPlayer = -1;
                            gameState = 2;
                        }
                    }
                    else
                    {
                        gameState = nextState;
                    }
                    dialogActive = false;
                    waitTime = 1;
                    softKey = 0;
                }
                break;

            // While a TextBox is up, the loop does nothing here and skips painting; commandAction
            // changes the state.
            case 11:
            case 14:
                waitTime = 120;
                preState = gameState;
                break;

            case 12://显示报告
                tempValue = 0;
                // Story notice; when it closes, state 13 starts the game.
                showNotice("副官报告,舰长.我们的星际旅行已经结束了,现已在jz号行星上着陆.我们需要尽快勘测一下这个行星的资源,并建设一个军事太空基地.根据之前的情报显示,敌对国的舰队很可能也在这个行星上登录了,我们要找他们的军队并将之摧毁!报告完毕.", 13);
                break;

            case 13:
                // New game: initGame, then enterRegion, then play begins on the base map.
                initGame();
                enterRegion();
                waitTime = 1;
                screenMode = 0;
                gameState = 40;
                break;

            // Menu states handle their input in handleMenuSelect on every pass.
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                waitTime = 120;
                preState = gameState;
                handleMenuSelect();
                break;

            case 40:
                // Play runs one updateTick per 130 ms pass. Modes that set their own waitTime
                // inside it shorten the pass.
                waitTime = 130;
                preState = 40;
                updateTick();
                break;

            case 61:
            {
                String result;
                try
                {
                    // The request runs on the game thread and blocks it until the response
                    // arrives. The score and phone number go as query parameters.
                    result = fetchUrl("http://upload.example/weiqi/upload.jsp?score=" + score + "&mobileid=" + phoneNumber);
                }
                catch (IOException e)
                {
                    result = null;
                }
                // fetchUrl returns its own busy text on errors, so this fallback covers only a
                // null result.
                if (result == null)
                    result = "上传失败";
                preState = 61;
                showMessage("上传得分", result, -1, 2);
                break;
            }

            case 100:
                // The first pass loads every image with progress repaints, shows the full bar and
                // holds it for 1.8 s. The second pass swaps to the title picture.
                if (preState != 100)
                {
                    loadImages();
                    System.gc();
                    repaintNow((byte) 100);
                    preState = 100;
                    waitTime = 1800;
                    break;
                }
                backgroundImage = null;
                backgroundImage = loadImage("/title.png");
                gameState = 2;
                waitTime = 1;
                break;

            default:
                break;
            }

            // States 11 and 14 skip the repaint because a TextBox is shown instead of the canvas.
            // Otherwise the thread spins until paint clears isDraw; paint also clears it on its
            // paused path.
            if (gameState != 11 && gameState != 14)
            {
                isDraw = true;
                repaint();
                serviceRepaints();
                while (isDraw) { }
            }

            // A pass that took longer than waitTime doesn't sleep at all.
            useTime = System.currentTimeMillis() - lastSleep;
            if (useTime < waitTime)
            {
                try
                {
                    Thread.sleep(waitTime - useTime);
                }
                catch (Exception ex)
                {}
            }
        }
    }

    /**
     * Menus use the right soft key as back, the left soft, enter and centre keys as select, and
     * anything else as movement.
     */
    private void handleMenuSelect()
    {
        // Right soft goes back one level: from the main menu to the title, from the difficulty
        // list to the main menu, and from the pause menu to the game.
        if (softKey == KEY_RIGHT_SOFT)
        {
            switch (gameState)
            {
            case 20:
                gameState = 2;
                break;
            case 21:
                gameState = 20;
                selectedIndex = 0;
                menuCount = mainMenuItems.length;
                break;
            case 22:
                gameState = 40;
                break;
            default:
                break;
            }
        }
        else if (softKey != KEY_LEFT_SOFT && softKey != KEY_ENTER && softKey != KEY_CENTER)
        {
            // Movement: a new press moves at once, and a held key moves on every second pass.
            // Negative codes (up, left) move up and positive ones move down, wrapping at both
            // ends; for example, up from row 0 of seven rows reaches row 6.
            tempValue = 0;
            if (pressedKey != 0)
            {
                tempValue = pressedKey;
                pressedKey = 0;
                repeatCounter = 0;
            }
            else if (heldKey != 0)
            {
                repeatCounter = repeatCounter + 1 & 1;
                if (repeatCounter == 0)
                    tempValue = heldKey;
            }
            if (tempValue < 0)
            {
                selectedIndex--;
                if (selectedIndex < 0)
                    selectedIndex = menuCount - 1;
            }
            else if (tempValue > 0)
            {
                selectedIndex++;
                if (selectedIndex >= menuCount)
                    selectedIndex = 0;
            }
        }
        else
        {
            switch (gameState)
            {
            case 20:
                switch (selectedIndex)
                {
                case 0:
                    menuCount = difficultyNames.length;
                    gameState = 21;
                    selectedIndex = 0;
                    break;

                case 1:
                    // Loading replaces the game arrays from the record. On success play resumes on
                    // the base map; otherwise a 3 s notice returns to this menu.
                    if (loadProgress())
                    {
                        enterRegion();
                        gameState = 40;
                        screenMode = 0;
                    }
                    else
                    {
                        showTimedMessage("没有进度", 3000, gameState);
                    }
                    selectedIndex = 0;
                    break;

                case 2: // sound
                    // The toggle is saved right away with the other settings.
                    soundEnabled = !soundEnabled;
                    saveGame();
                    break;

                case 3:
                    showGameHelp();
                    break;

                case 4:
                    showServiceInfo();
                    break;

                case 5:
                    uploadScore();
                    break;

                case 6:
                    returnToTitle();
                    break;

                default:
                    break;
                }
                break;

            // Stores the chosen difficulty and asks for the player's name. commandAction then
            // moves on to the intro (12) or back here (21).
            case 21:
                gameState = 11;
                difficulty = selectedIndex;
                nameTextBox = new TextBox("请输入名字：", playerName, 6, TextField.ANY);
                nameTextBox.addCommand(okCommand);
                nameTextBox.addCommand(backCommand);
                SMIDlet.display.setCurrent(nameTextBox);
                nameTextBox.setCommandListener(this);
                break;

            case 22:
                switch (selectedIndex)
                {
                // Resume works only while a game is running.
                case 0:
                    if (isStart)
                        gameState = 40;
                    break;

                case 1:
                    // On a successful save, the score is recomputed without the time bonus (type
                    // 1) and stored with the settings.
                    if (saveProgress())
                    {
                        score = computeScore(1);
                        saveGame();
                        showTimedMessage("保存进度成功", 3000, 40);
                        break;
                    }
                    showTimedMessage("保存进度失败", -1, 40);
                    break;

                case 2:// 加载进度
                    if (loadProgress())
                    {
                        enterRegion();
                        gameState = 40;
                        screenMode = 0;
                    }
                    else
                    {
                        showTimedMessage("没有进度", 3000, gameState);
                    }
                    selectedIndex = 0;
                    break;

                case 3: // sound
                    soundEnabled = !soundEnabled;
                    saveGame();
                    break;

                case 4:
                    showGameHelp();
                    break;

                case 5:
                    showServiceInfo();
                    break;

                // Leaves the game for the title without saving.
                case 6:
                    isStart = false;
                    gameState = 2;
                    backgroundImage = null;
                    backgroundImage = loadImage("/title.png");
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
        }
        // The soft key is consumed on every pass, whether or not it did anything.
        softKey = 0;
    }

    private static int randomInt(int bound)
    {
        // Remainder of the absolute value of a random int; bound must be positive.
        return Math.abs(random.nextInt()) % bound;
    }

    // end of turn: finish constructions and collect resources
    private static void settleResources()
    {
        // End-of-turn settlement: the per-turn limits reopen, finished constructions release their
        // workers, and income is added.
        explored = 0;
        techStarted = 0;
        // A gas plant under construction is finished and its builder returns to idle.
        if (baseBuilt == 1)
        {
            baseBuilt = 2;
            buildingCount--;
            idleWorkers++;
        }
        for (rowIndex = 0; rowIndex < 5; rowIndex++)
        {
            for (innerIndex = 0; innerIndex < 5; innerIndex++)
            {
                // Cells below -1 are constructions, and negating completes them; for example, -4
                // becomes academy id 4. Each completion frees one worker.
                if (mapGrid[rowIndex][innerIndex] < -1)
                {
                    mapGrid[rowIndex][innerIndex] = -mapGrid[rowIndex][innerIndex];
                    buildingCount--;
                    idleWorkers++;
                }
            }
        }
        // Income is 100 per worker, clamped so the totals stay between 0 and 9999999. For example,
        // 9999950 ore with 2 miners gets only 49.
        oreDelta = mineWorkers * 100;
        gasDelta = gasWorkers * 100;
        if (oreDelta + ore > 9999999)
            oreDelta = 9999999 - ore;
        else if (oreDelta + ore < 0)
            oreDelta = -ore;
        ore += oreDelta;
        if (gasDelta + gas > 9999999)
            gasDelta = 9999999 - gas;
        else if (gasDelta + gas < 0)
            gasDelta = -gas;
        gas += gasDelta;
    }

    // start the tiled screen transition
    private static void startReveal()
    {
        // Starts a 16-step reveal of 44 by 52 tiles, a 4 by 4 grid that covers the 176 by 208
        // panel. waitTime 30 speeds up the loop while it runs.
        revealCounter = 16;
        clipX = panelX;
        clipY = panelY;
        clipWidth = 44;
        clipHeight = 52;
        waitTime = 30;
    }

    private void updateTick()
    {
        // While a reveal runs, each pass moves the window one tile in row-major order and discards
        // input.
        if (revealCounter > 0)
        {
            revealCounter--;
            // On the last step the window goes back to the whole panel.
            if (revealCounter == 0)
            {
                clipX = panelX;
                clipY = panelY;
                clipWidth = PANEL_WIDTH;
                clipHeight = PANEL_HEIGHT;
            }
            else
            {
                clipWidth = 44;
                clipHeight = 52;
                // For example, revealCounter 10 is step 6, which is column 2 and row 1, so the
                // clip is at panelX + 88, panelY + 52.
                clipX = panelX + (16 - revealCounter) % 4 * clipWidth;
                clipY = panelY + (16 - revealCounter) / 4 * clipHeight;
            }
            waitTime = 30;
            softKey = 0;
            pressedKey = 0;
            repeatCounter = 0;
            return;
        }
        // Labelled so the battle code can leave the switch from inside its do-while loops.
        tick:
        switch (screenMode)
        {
        case 0:
        case 24:
        case 25:
        case 39:
            // Screens with blinking cursors just advance animTick, wrapping it before it can
            // overflow.
            animTick++;
            if (animTick > 0x3fffffff)
                animTick = 0;
            break;

        // Both lead to the turn settlement. Mode 44 also parks the game in state 19 until a key is
        // pressed.
        case 43:
            screenMode = 45;
            break;

        case 44:
            screenMode = 45;
            setTimedState(-1, 40);
            break;

        case 45:
        {
            // Settles the turn and builds the summary text; for example, 3 miners and 1 gas worker
            // give ore +300 and gas +100. A negative change prints its own minus sign instead of a
            // plus.
            settleResources();
            StringBuffer buffer = new StringBuffer();
            buffer.append("矿石 ");
            if (oreDelta >= 0)
                buffer.append("+");
            buffer.append(oreDelta);
            buffer.append("\n");
            buffer.append("天然气 ");
            if (gasDelta >= 0)
                buffer.append("+");
            buffer.append(gasDelta);
            SMIDlet.wrapText(buffer.toString(), 125);
            screenMode = 41;
            break;
        }

        case 50:
            animTick += 3;
            // The intro lasts until animTick reaches 58, about 20 passes at 3 per pass. Then the
            // first slot the player owns attacks first, and the target starts at the first enemy
            // slot.
            if (animTick >= 58)
            {
                animTick = 0;
                for (rowIndex = 0; rowIndex < 7; rowIndex++)
                {
                    if (unitCounts[rowIndex] > 0)
                    {
                        selectedOption = rowIndex;
                        break;
                    }
                }
                for (rowIndex = 0; rowIndex < 7; rowIndex++)
                {
                    if (enemyCounts[rowIndex] > 0)
                    {
                        selectedIndex = rowIndex;
                        break;
                    }
                }
                menuCount = 7;
                screenMode = 51;
            }
            break;

        case 51:
            // Waits for the player to choose a target: handleMove cycles it and handleSelect
            // fires.
            waitTime = 70;
            animTick++;
            break;

        case 52:
            // Shot flight: ten steps of 90 ms, then the explosion.
            waitTime = 90;
            animStep++;
            if (animStep >= 10)
            {
                animStep = 0;
                screenMode = 53;
            }
            break;

        case 53:
            // hit lands: apply damage and pick the next attacker
            animStep++;
            if (animStep >= 4)
            {
                animStep = 0;
                if (battleSide == 0)
                {
                    // Damage is attacker count times attack. For example, 10 tanks (attack 150)
                    // hitting 25 enemy tanks (2500 hp) leave 1000 hp, and enemySurvivors then
                    // gives 10.
                    enemyHp[selectedIndex] -= unitCounts[selectedOption] * unitStats[selectedOption + 1][0];
                    if (enemyHp[selectedIndex] < 0)
                        enemyHp[selectedIndex] = 0;
                    enemyCounts[selectedIndex] = enemySurvivors(selectedIndex);
                    if (enemyHpTotal() <= 0)
                    {
                        screenMode = 55;
                        break;
                    }
                    // Moves to the next slot the player owns. Past the last one the enemy takes
                    // over: its first slot attacks the player's first slot, and mode 52 fires
                    // without waiting for input.
                    do
                    {
                        selectedOption++;
                        if (selectedOption >= 7)
                        {
                            battleSide = 1;
                            for (rowIndex = 0; rowIndex < 7; rowIndex++)
                            {
                                if (enemyCounts[rowIndex] > 0)
                                {
                                    selectedOption = rowIndex;
                                    break;
                                }
                            }
                            for (rowIndex = 0; rowIndex < 7; rowIndex++)
                            {
                                if (unitCounts[rowIndex] > 0)
                                {
                                    selectedIndex = rowIndex;
                                    break;
                                }
                            }
                            screenMode = 52;
                            break tick;
                        }
                    } while (unitCounts[selectedOption] <= 0);
                    // The next player attacker's target is reset to the first living enemy slot.
                    for (rowIndex = 0; rowIndex < 7; rowIndex++)
                    {
                        if (enemyCounts[rowIndex] > 0)
                        {
                            selectedIndex = rowIndex;
                            break;
                        }
                    }
                    screenMode = 51;
                    break;
                }
                // Enemy attack, mirroring the block above. selectedOption now indexes enemyCounts
                // as the attacker, and selectedIndex indexes unitCounts and playerHp as the
                // target.
                playerHp[selectedIndex] -= enemyCounts[selectedOption] * unitStats[selectedOption + 1][0];
                if (playerHp[selectedIndex] < 0)
                    playerHp[selectedIndex] = 0;
                unitCounts[selectedIndex] = playerSurvivors(selectedIndex);
                if (playerHpTotal() <= 0)
                {
                    screenMode = 55;
                    break;
                }
                // Mirror of the player's turn, except that the enemy's target always starts at the
                // player's first living slot. After the enemy's last slot, the player picks
                // targets again in mode 51.
                do
                {
                    selectedOption++;
                    if (selectedOption >= 7)
                    {
                        battleSide = 0;
                        for (rowIndex = 0; rowIndex < 7; rowIndex++)
                        {
                            if (unitCounts[rowIndex] > 0)
                            {
                                selectedOption = rowIndex;
                                break;
                            }
                        }
                        for (rowIndex = 0; rowIndex < 7; rowIndex++)
                        {
                            if (enemyCounts[rowIndex] > 0)
                            {
                                selectedIndex = rowIndex;
                                break;
                            }
                        }
                        screenMode = 51;
                        break tick;
                    }
                } while (enemyCounts[selectedOption] <= 0);
                for (rowIndex = 0; rowIndex < 7; rowIndex++)
                {
                    if (unitCounts[rowIndex] > 0)
                    {
                        selectedIndex = rowIndex;
                        break;
                    }
                }
                screenMode = 52;
            }
            break;

        case 55:
            // Battle music stops, and battleSide tells which side dealt the last blow.
            setMusicState(-1);
            screenMode = 0;
            if (battleSide == 0)
            {
                // Won: the region is marked cleared (10), and battleRegion is reused to record
                // whether any enemy base, found or not, is left.
                regionState[battleRegion] = 10;
                startReveal();
                battleRegion = 0;
                for (rowIndex = 0; rowIndex < 9; rowIndex++)
                {
                    if (regionState[rowIndex] == 2 || regionState[rowIndex] == -2)
                    {
                        battleRegion++;
                        break;
                    }
                }
                // No base left: the ending picture is loaded, and mode 60 computes the final
                // score.
                if (battleRegion == 0)
                {
                    // no enemy base left: game won
                    backgroundImage = null;
                    System.gc();
                    backgroundImage = loadImage("/end1.png");
                    screenMode = 60;
                }
                // The result banner stays until a key closes state 19.
                setTimedState(-1, 40);
                break;
            }
            // Lost: the session ends, and state 2 follows after a key.
            isStart = false;
            gameState = 2;
            backgroundImage = null;
            backgroundImage = loadImage("/title.png");
            setTimedState(-1, 2);
            break;

        case 60:
            // Final score including the time bonus; the credits text then scrolls in state 4.
            score = computeScore(0);
            reportText = "恭喜您，征服了这个星球...\n\n\n得分:" + score + "\n\n\n\n主策划:\n    张三\n主程式:\n    李四\n    2005年9月";
            SMIDlet.wrapText(reportText, 143);
            gameState = 4;
            scrollOffset = 0;
            break;

        default:
            break;
        }
        // Input is handled after the mode step, so a key pressed during the same frame acts on the
        // screen the step just produced.
        if (softKey == KEY_RIGHT_SOFT)
            handleBack();
        else if (softKey != KEY_LEFT_SOFT && softKey != KEY_ENTER && softKey != KEY_CENTER)
            handleMove();
        else
            handleSelect();
        softKey = 0;
    }

    private static void handleMove()
    {
        // Unlike the menus, a held key waits one extra pass and then repeats on every pass.
        // repeatCounter keeps rising, and once it passes 4 the quantity screens step by 5.
        tempValue = 0;
        if (pressedKey != 0)
        {
            tempValue = pressedKey;
            pressedKey = 0;
            repeatCounter = 0;
        }
        else if (heldKey != 0)
        {
            repeatCounter++;
            if (repeatCounter > 1)
                tempValue = heldKey;
        }
        // The map cursor moves over the 5 by 5 grid and wraps at the edges.
        if (screenMode == 0 || screenMode == 39)
        {
            switch (tempValue)
            {
            case -2:
                cursorRow--;
                if (cursorRow < 0)
                    cursorRow = 4;
                break;

            case -1:
                cursorCol--;
                if (cursorCol < 0)
                    cursorCol = 4;
                break;

            case 1:
                cursorCol++;
                if (cursorCol >= 5)
                    cursorCol = 0;
                break;

            case 2:
                cursorRow++;
                if (cursorRow >= 5)
                    cursorRow = 0;
                break;

            default:
                break;
            }
        }
        else if (screenMode == 24 || screenMode == 25)
        {
            // 3x3 region map
            switch (tempValue)
            {
            // 3 by 3 region map with wrapping inside the row or column: right from region 2 goes
            // to 0, and up from region 1 goes to 7.
            case -2:
                if (selectedIndex - 3 >= 0)
                {
                    selectedIndex -= 3;
                    break;
                }
                selectedIndex = 6 + selectedIndex % 3;
                break;

            case -1:
                if (selectedIndex / 3 == (selectedIndex - 1) / 3 && selectedIndex > 0)
                {
                    selectedIndex--;
                    break;
                }
                selectedIndex = selectedIndex / 3 * 3 + 2;
                break;

            case 1:
                if (selectedIndex / 3 == (selectedIndex + 1) / 3 && selectedIndex < 8)
                {
                    selectedIndex++;
                    break;
                }
                selectedIndex = selectedIndex / 3 * 3;
                break;

            case 2:
                if (selectedIndex + 3 < 9)
                {
                    selectedIndex += 3;
                    break;
                }
                selectedIndex %= 3;
                break;

            default:
                break;
            }
        }
        else if (screenMode >= 10 && screenMode <= 19 || screenMode >= 21 && screenMode <= 23 || screenMode >= 27 && screenMode <= 28
                || screenMode >= 35 && screenMode <= 38 || screenMode == 51)
        {
            switch (tempValue)
            {
            case -2:
                // Quantity screens ignore up and down; their values change with left and right.
                if (screenMode != 27 && screenMode != 28 && screenMode != 36 && screenMode != 21 && screenMode != 22)
                {
                    if (screenMode == 51)
                    {
                        // Skips empty enemy slots. The battle only gets here while enemyHpTotal is
                        // above 0, so at least one slot has a count and the loop ends.
                        do
                        {
                            selectedIndex--;
                            if (selectedIndex < 0)
                                selectedIndex = menuCount - 1;
                        } while (enemyCounts[selectedIndex] <= 0);
                        break;
                    }
                    selectedIndex--;
                    if (selectedIndex < 0)
                        selectedIndex = menuCount - 1;
                    // Screens 12 and 15 keep the selected row visible, with 4 or 6 rows on screen.
                    // For example, wrapping to row 6 with scrollOffset 0 in screen 15 sets
                    // scrollOffset 1.
                    if (screenMode != 12 && screenMode != 15)
                        break;
                    if (screenMode == 12)
                        tempValue = 4;
                    else
                        tempValue = 6;
                    if (selectedIndex < scrollOffset)
                    {
                        scrollOffset = selectedIndex;
                        break;
                    }
                    if (selectedIndex >= scrollOffset + tempValue)
                        scrollOffset = selectedIndex - tempValue + 1;
                }
                break;

            case -1:
                if (screenMode != 27 && screenMode != 28 && screenMode != 36 && screenMode != 21 && screenMode != 22)
                {
                    // Worker screen: left takes workers off the selected job and back to idle, at
                    // most the job's count. mineChange and selectedOption track the net change so
                    // handleBack can undo the visit.
                    if (screenMode == 37)
                    {
                        if (repeatCounter > 4)
                            stepAmount = 5;
                        else
                            stepAmount = 1;
                        if (selectedIndex == 0)
                        {
                            if (mineWorkers >= stepAmount)
                            {
                                mineChange -= stepAmount;
                                idleWorkers += stepAmount;
                                mineWorkers -= stepAmount;
                                break;
                            }
                            mineChange -= mineWorkers;
                            idleWorkers += mineWorkers;
                            mineWorkers = 0;
                            break;
                        }
                        if (gasWorkers > stepAmount)
                        {
                            selectedOption -= stepAmount;
                            idleWorkers += stepAmount;
                            gasWorkers -= stepAmount;
                            break;
                        }
                        selectedOption -= gasWorkers;
                        idleWorkers += gasWorkers;
                        gasWorkers = 0;
                    }
                    break;
                }
                // Decreasing a quantity undoes the units removed. Buy screens refund their cost
                // and take the units back; sell screens take back half the price and restore the
                // units. The quantity never drops below 1.
                if (screenMode != 36 && screenMode != 22)
                {
                    if (screenMode != 27 && screenMode != 21)
                        tempValue = selectedIndex + 5;
                    else
                        tempValue = selectedIndex + 1;
                }
                else
                {
                    tempValue = 0;
                }
                if (repeatCounter > 4)
                    stepAmount = 5;
                else
                    stepAmount = 1;
                // For example, when buying gunners at quantity 3, a single step gives quantity 2
                // and 100 ore back. A step of 5 falls through to the code below, which removes 2
                // and leaves quantity 1.
                if (selectedOption > stepAmount)
                {
                    selectedOption -= stepAmount;
                    if (screenMode != 22 && screenMode != 21)
                    {
                        ore += stepAmount * unitStats[tempValue][2];
                        gas += stepAmount * unitStats[tempValue][3];
                    }
                    else
                    {
                        ore -= stepAmount * (unitStats[tempValue][2] >> 1);
                        gas -= stepAmount * (unitStats[tempValue][3] >> 1);
                    }
                    if (screenMode == 36)
                    {
                        idleWorkers -= stepAmount;
                        break;
                    }
                    if (screenMode == 22)
                    {
                        idleWorkers += stepAmount;
                        break;
                    }
                    if (screenMode == 21)
                    {
                        unitCounts[tempValue - 1] += stepAmount;
                        break;
                    }
                    unitCounts[tempValue - 1] -= stepAmount;
                    break;
                }
                if (screenMode != 22 && screenMode != 21)
                {
                    ore += (selectedOption - 1) * unitStats[tempValue][2];
                    gas += (selectedOption - 1) * unitStats[tempValue][3];
                }
                else
                {
                    ore -= (selectedOption - 1) * (unitStats[tempValue][2] >> 1);
                    gas -= (selectedOption - 1) * (unitStats[tempValue][3] >> 1);
                }
                if (screenMode == 36)
                    idleWorkers -= selectedOption - 1;
                else if (screenMode == 22)
                    idleWorkers += selectedOption - 1;
                else if (screenMode == 21)
                    unitCounts[tempValue - 1] += selectedOption - 1;
                else
                    unitCounts[tempValue - 1] -= selectedOption - 1;
                selectedOption = 1;
                break;

            case 1:
                // Worker screen: right moves idle workers into the selected job, at most all idle
                // ones. Gas needs a finished gas plant.
                if (screenMode != 27 && screenMode != 28 && screenMode != 36 && screenMode != 21 && screenMode != 22)
                {
                    if (screenMode == 37)
                    {
                        if (repeatCounter > 4)
                            stepAmount = 5;
                        else
                            stepAmount = 1;
                        if (selectedIndex == 0)
                        {
                            if (idleWorkers >= stepAmount)
                            {
                                mineChange += stepAmount;
                                mineWorkers += stepAmount;
                                idleWorkers -= stepAmount;
                                break;
                            }
                            mineChange += idleWorkers;
                            mineWorkers += idleWorkers;
                            idleWorkers = 0;
                            break;
                        }
                        if (baseBuilt != 2)
                        {
                            showTimedMessage("还没有建设天然气厂，不能采气", 3000, gameState);
                            break;
                        }
                        if (idleWorkers > stepAmount)
                        {
                            selectedOption += stepAmount;
                            gasWorkers += stepAmount;
                            idleWorkers -= stepAmount;
                            break;
                        }
                        selectedOption += idleWorkers;
                        gasWorkers += idleWorkers;
                        idleWorkers = 0;
                    }
                    break;
                }
                if (screenMode != 36 && screenMode != 22)
                {
                    if (screenMode != 27 && screenMode != 21)
                        tempValue = selectedIndex + 5;
                    else
                        tempValue = selectedIndex + 1;
                }
                else
                {
                    tempValue = 0;
                }
                if (repeatCounter > 4)
                    stepAmount = 5;
                else
                    stepAmount = 1;
                // Increasing a quantity charges or pays for the added units the same way, up to
                // menuCount. For example, buying tanks with menuCount 4 at quantity 2 and a step
                // of 5 adds only 2 more, costing 400 ore and 200 gas.
                if (selectedOption + stepAmount < menuCount)
                {
                    if (screenMode != 22 && screenMode != 21)
                    {
                        ore -= stepAmount * unitStats[tempValue][2];
                        gas -= stepAmount * unitStats[tempValue][3];
                    }
                    else
                    {
                        ore += stepAmount * (unitStats[tempValue][2] >> 1);
                        gas += stepAmount * (unitStats[tempValue][3] >> 1);
                    }
                    if (screenMode == 36)
                        idleWorkers += stepAmount;
                    else if (screenMode == 22)
                        idleWorkers -= stepAmount;
                    else if (screenMode == 21)
                        unitCounts[tempValue - 1] -= stepAmount;
                    else
                        unitCounts[tempValue - 1] += stepAmount;
                    selectedOption += stepAmount;
                    break;
                }
                if (screenMode == 22 || screenMode == 21)
                {
                    ore += (menuCount - selectedOption) * (unitStats[tempValue][2] >> 1);
                    gas += (menuCount - selectedOption) * (unitStats[tempValue][3] >> 1);
                }
                else
                {
                    ore -= (menuCount - selectedOption) * unitStats[tempValue][2];
                    gas -= (menuCount - selectedOption) * unitStats[tempValue][3];
                }
                if (screenMode == 36)
                    idleWorkers += menuCount - selectedOption;
                else if (screenMode == 22)
                    idleWorkers -= menuCount - selectedOption;
                else if (screenMode == 21)
                    unitCounts[tempValue - 1] -= menuCount - selectedOption;
                else
                    unitCounts[tempValue - 1] += menuCount - selectedOption;
                selectedOption = menuCount;
                break;

            case 2:
                if (screenMode != 27 && screenMode != 28 && screenMode != 36 && screenMode != 21 && screenMode != 22)
                {
                    if (screenMode == 51)
                    {
                        do
                        {
                            selectedIndex++;
                            if (selectedIndex >= menuCount)
                                selectedIndex = 0;
                        } while (enemyCounts[selectedIndex] <= 0);
                        break;
                    }
                    selectedIndex++;
                    if (selectedIndex >= menuCount)
                        selectedIndex = 0;
                    if (screenMode != 12 && screenMode != 15)
                        break;
                    if (screenMode == 12)
                        tempValue = 4;
                    else
                        tempValue = 6;
                    if (selectedIndex < scrollOffset)
                    {
                        scrollOffset = selectedIndex;
                        break;
                    }
                    if (selectedIndex >= scrollOffset + tempValue)
                        scrollOffset = selectedIndex - tempValue + 1;
                }
                break;

            default:
                break;
            }
            menuDirty = true;
        }
    }

    private static void handleSelect()
    {
        switch (screenMode)
        {
        case 0:
            // Left soft on the map opens the pause menu. The other select keys open the panel of
            // the finished building under the cursor; empty cells and constructions (negative
            // values) open nothing.
            if (softKey == KEY_LEFT_SOFT)
            {
                gameState = 22;
                menuCount = pauseMenuItems.length;
                selectedIndex = 0;
                break;
            }
            switch (mapGrid[cursorRow][cursorCol])
            {
            case 1:
                selectedIndex = 0;
                menuCount = 4;
                screenMode = 10;
                startReveal();
                menuDirty = true;
                break;

            case 3:
                screenMode = 11;
                menuCount = 4;
                selectedIndex = 0;
                break;

            case 4:
                // The academy can't be opened again in a turn where research has already started.
                if (techStarted == 1)
                {
                    showTimedMessage("每回合只能开发一种技术。", 3000, gameState);
                    break;
                }
                screenMode = 12;
                selectedIndex = 0;
                menuCount = 4;
                break;

            case 5:
                selectedIndex = 0;
                menuCount = 3;
                screenMode = 13;
                break;

            case 6:
                screenMode = 14;
                break;

            default:
                break;
            }
            break;

        case 10:
            // Command centre actions: workers, explore once per turn, attack (needs at least one
            // army unit), and the army list.
            if (selectedIndex == 0)
            {
                selectedIndex = 0;
                menuCount = 4;
                screenMode = 35;
                break;
            }
            if (selectedIndex == 1)
            {
                if (explored == 0)
                {
                    selectedIndex = 0;
                    screenMode = 24;
                    break;
                }
                showTimedMessage("每回合只能探索一次地图", 3000, gameState);
                break;
            }
            if (selectedIndex == 2)
            {
                if (countUnits(3) == 0)
                {
                    showTimedMessage("没有军队，无法攻击", 3000, gameState);
                    break;
                }
                selectedIndex = 0;
                screenMode = 25;
                break;
            }
            menuCount = 7;
            selectedIndex = 0;
            screenMode = 23;
            break;

        case 11:
        case 13:
        case 35:
        {
            // Worker menu rows 1 to 3 are handled here. Row 0 falls through to the purchase code
            // below, together with the barracks and factory screens.
            if (selectedIndex != 0 && screenMode == 35)
            {
                if (selectedIndex != 1 && selectedIndex != 2)
                {
                    if (idleWorkers == 0)
                    {
                        showTimedMessage("没有待命" + unitNames[0] + "可卖出", 3000, gameState);
                        break;
                    }
                    // Selling: the first worker is sold at half price straight away and the
                    // quantity starts at 1, with the idle count before the sale as the maximum.
                    // For example, 3 idle workers give a limit of 3 and leave 2 idle.
                    menuCount = idleWorkers;
                    selectedOption = 1;
                    ore += unitStats[0][2] >> 1;
                    gas += unitStats[0][3] >> 1;
                    idleWorkers--;
                    screenMode = 22;
                    break;
                }
                // Assigning needs at least one worker, and building needs one that isn't already
                // building.
                if (countUnits(0) == 0)
                {
                    showTimedMessage("没有农民！必须先生产农民", 3000, gameState);
                    break;
                }
                if (selectedIndex == 2 && countUnits(2) <= 0)
                {
                    showTimedMessage("没有可加参加建设的农民！", 3000, gameState);
                    break;
                }
                // Row 1 opens the worker screen (37) and row 2 the build menu (38).
                screenMode = 36 + selectedIndex;
                if (selectedIndex == 1)
                {
                    mineChange = 0;
                    selectedOption = 0;
                    menuCount = 2;
                    selectedIndex = 0;
                    break;
                }
                menuCount = 5;
                selectedIndex = 0;
                break;
            }
            // Any purchase needs free population: the limit minus all workers and army units.
            tempValue = populationLimit() - countUnits(1);
            if (tempValue <= 0)
            {
                showTimedMessage("人口已满！", 3000, gameState);
                break;
            }
            // Unit type: workers 0, barracks selectedIndex + 1, factory selectedIndex + 5. The
            // checks that follow block types whose technology isn't researched.
            if (screenMode == 35)
                tempValue = 0;
            else if (screenMode == 11)
                tempValue = selectedIndex + 1;
            else
                tempValue = selectedIndex + 5;
            // Tanks need techDone[0], robots need techDone[1], and unit types 5 to 7 (aircraft)
            // need techDone[2].
            if (tempValue == 3 && techDone[0] != 1)
            {
                showTimedMessage("您的科学水平无法生产坦克", 3000, gameState);
                break;
            }
            if (tempValue == 4 && techDone[1] != 1)
            {
                showTimedMessage("您的科学水平无法生产机器人", 3000, gameState);
                break;
            }
            if (tempValue >= 5 && tempValue <= 7 && techDone[2] != 1)
            {
                showTimedMessage("您的科学水平无法生产飞行器", 3000, gameState);
                break;
            }
            // How many units the resources allow; a zero cost counts as 100 so it doesn't limit.
            // The maximum is the smallest of free population and the two counts, so tanks (200
            // ore, 100 gas) with 900 ore, 250 gas and 10 free places give min(10, 4, 2) = 2.
            int oreCount;
            if (unitStats[tempValue][2] > 0)
                oreCount = ore / unitStats[tempValue][2];
            else
                oreCount = 100;
            int gasCount;
            if (unitStats[tempValue][3] > 0)
                gasCount = gas / unitStats[tempValue][3];
            else
                gasCount = 100;
            // Both counts must be at least 1, or the purchase is refused with a shortage notice.
            if (oreCount != 0 && gasCount != 0)
            {
                menuCount = populationLimit() - countUnits(1);
                if (menuCount > oreCount)
                    menuCount = oreCount;
                if (menuCount > gasCount)
                    menuCount = gasCount;
                selectedOption = 1;
                // The first unit is bought immediately, and the quantity screen opens at 1.
                ore -= unitStats[tempValue][2];
                gas -= unitStats[tempValue][3];
                if (screenMode == 35)
                {
                    idleWorkers++;
                    screenMode = 36;
                    break;
                }
                unitCounts[tempValue - 1]++;
                if (screenMode == 11)
                {
                    screenMode = 27;
                    break;
                }
                screenMode = 28;
                break;
            }
            showTimedMessage("矿石或天然气不足！", 3000, gameState);
            break;
        }

        case 12:
            // Research completes at once: paying sets techDone right away, and techStarted blocks
            // any second research this turn.
            if (techDone[selectedIndex] == 1)
            {
                showTimedMessage("此技术已经开发", 3000, gameState);
                break;
            }
            if (techStarted != 0)
            {
                showTimedMessage("每个回合只能开发一项技术", 3000, gameState);
                break;
            }
            if (ore >= techCosts[selectedIndex][0] && gas >= techCosts[selectedIndex][1])
            {
                ore -= techCosts[selectedIndex][0];
                gas -= techCosts[selectedIndex][1];
                techDone[selectedIndex] = 1;
                techStarted = 1;
                showTimedMessage("开始开发" + techInfo[selectedIndex][0], 3000, gameState);
                break;
            }
            showTimedMessage("矿石或天然气不足", 3000, gameState);
            break;

        case 14:
            startReveal();
            screenMode = 0;
            break;

        case 15:
        case 18:
            if (screenMode == 15)
            {
                SMIDlet.wrapText(unitNames[selectedIndex], 110);
            }
            else
            {
                if (unitCounts[selectedIndex] <= 0)
                    break;
                SMIDlet.wrapText(unitNames[unitCounts[selectedIndex] - 1], 110);
            }
            screenMode += 5;
            menuDirty = true;
            break;

        case 16:
            if (unitCounts[selectedIndex] > 0)
                screenMode = 21;
            break;

        case 21:
            // Sale and purchase confirmations only announce the result, because the quantity
            // screens already applied every change step by step.
            menuCount = 7;
            screenMode = 23;
            showTimedMessage("卖出了" + selectedOption + "个" + unitNames[selectedIndex + 1], 3000, gameState);
            break;

        case 22:
            selectedIndex = 3;
            menuCount = 4;
            screenMode = 35;
            showTimedMessage("卖出了" + selectedOption + "个" + unitNames[0], 3000, gameState);
            break;

        case 23:
            // Opening a sale sells one unit at half price at once, with the owned count as the
            // maximum.
            if (unitCounts[selectedIndex] > 0)
            {
                menuCount = unitCounts[selectedIndex];
                selectedOption = 1;
                ore += unitStats[selectedIndex + 1][2] >> 1;
                gas += unitStats[selectedIndex + 1][3] >> 1;
                unitCounts[selectedIndex]--;
                screenMode = 21;
            }
            break;

        case 24:
            // Exploring uses up this turn's exploration and returns to the command centre menu on
            // the explore row. An empty region becomes explored (10) with a random report; a
            // hidden enemy base (-2) becomes a found one (2).
            if (regionState[selectedIndex] <= 0)
            {
                screenMode = 10;
                explored = 1;
                if (regionState[selectedIndex] == 0)
                {
                    regionState[selectedIndex] = 10;
                    showTimedMessage(reportMessages[randomInt(reportMessages.length)], -1, 40);
                }
                else
                {
                    regionState[selectedIndex] = -regionState[selectedIndex];
                    showTimedMessage("发现敌人基地！", -1, 40);
                }
                selectedIndex = 1;
                break;
            }
            showTimedMessage("这里已经探索过了！", 3000, 40);
            break;

        case 25:
            if (regionState[selectedIndex] <= 0)
            {
                showTimedMessage("该地区还没有经过探索！", 3000, gameState);
                break;
            }
            // Only regions in state 2 (an enemy base already found) can be attacked. Every enemy
            // slot gets 20 to 29 units. Both sides' hp is defence times count; for example, 25
            // tanks give 2500 hp. 高级装甲 (techDone[3]) raises the player's defence by 20%.
            if (regionState[selectedIndex] == 2)
            {
                for (rowIndex = 0; rowIndex < 7; rowIndex++)
                {
                    enemyCounts[rowIndex] = 20 + randomInt(10);
                    enemyHp[rowIndex] = unitStats[rowIndex + 1][1] * enemyCounts[rowIndex];
                    playerHp[rowIndex] = playerDefence(rowIndex) * unitCounts[rowIndex];
                }
                // The player moves first from the intro screen, and the battle music replaces
                // whatever was playing.
                battleSide = 0;
                battleRegion = selectedIndex;
                screenMode = 50;
                animTick = 0;
                setMusicState(0);
                break;
            }
            showTimedMessage("该地区没有敌人！", 3000, gameState);
            break;

        case 27:
            menuCount = 4;
            screenMode = 11;
            showTimedMessage("制造了" + selectedOption + "个" + unitNames[selectedIndex + 1], 3000, gameState);
            break;

        case 28:
            menuCount = 3;
            screenMode = 13;
            showTimedMessage("制造了" + selectedOption + "个" + unitNames[selectedIndex + 5], 3000, gameState);
            break;

        case 36:
            selectedIndex = 0;
            menuCount = 4;
            screenMode = 35;
            showTimedMessage("生产了" + selectedOption + "个" + unitNames[0], 3000, gameState);
            break;

        case 37:
            selectedIndex = 1;
            menuCount = 4;
            screenMode = 35;
            break;

        case 38:
            // The gas plant (row 0) is built at once into its own slot, without placement. The
            // builder comes from the idle workers first, then gas, then mining.
            if (selectedIndex == 0)
            {
                if (baseBuilt != 0)
                {
                    showTimedMessage("已经建设了" + buildingInfo[selectedIndex + 2][0], 3000, gameState);
                    break;
                }
                if (ore >= buildingCosts[selectedIndex + 2][0] && gas >= buildingCosts[selectedIndex + 2][1])
                {
                    ore -= buildingCosts[selectedIndex + 2][0];
                    gas -= buildingCosts[selectedIndex + 2][1];
                    if (idleWorkers > 0)
                        idleWorkers--;
                    else if (gasWorkers > 0)
                        gasWorkers--;
                    else
                        mineWorkers--;
                    buildingCount++;
                    screenMode = 0;
                    baseBuilt = 1;
                    showTimedMessage("开始建设" + buildingInfo[selectedIndex + 2][0], -1, gameState);
                    setMusicState(1);
                    break;
                }
                showTimedMessage("矿石或天然气不足", 3000, gameState);
                break;
            }
            // Other buildings check the per-type limit, which counts ones under construction, and
            // the cost. They then go to placement mode 39, which charges only when a cell is
            // chosen.
            if (countBuildings(selectedIndex + 2) >= buildingCosts[selectedIndex + 2][2])
            {
                showTimedMessage("已经建设了" + buildingCosts[selectedIndex + 2][2] + "个" + buildingInfo[selectedIndex + 2][0], 3000, gameState);
                break;
            }
            if (ore >= buildingCosts[selectedIndex + 2][0] && gas >= buildingCosts[selectedIndex + 2][1])
            {
                screenMode = 39;
                break;
            }
            showTimedMessage("矿石或天然气不足", 3000, gameState);
            break;

        case 39:
            // Only empty cells accept a building. It is stored as a negated id until
            // settleResources finishes it at turn end.
            if (mapGrid[cursorRow][cursorCol] == -1)
            {
                ore -= buildingCosts[selectedIndex + 2][0];
                gas -= buildingCosts[selectedIndex + 2][1];
                if (idleWorkers > 0)
                    idleWorkers--;
                else if (gasWorkers > 0)
                    gasWorkers--;
                else
                    mineWorkers--;
                buildingCount++;
                mapGrid[cursorRow][cursorCol] = -(selectedIndex + 2);
                screenMode = 0;
                showTimedMessage("开始建设" + buildingInfo[selectedIndex + 2][0], -1, gameState);
                setMusicState(1);
            }
            break;

        case 40:
            // turn is kept as year * 100 + month
            turn++;
            // Month 13 rolls over to month 1 of the next year: 312 becomes 313, then 3, 4, 400 and
            // finally 401.
            if (turn % 100 > 12)
            {
                turn /= 100;
                turn++;
                turn *= 100;
                turn++;
                if (dust == 0)
                    dust = 25;
                else
                    dust += 145;
                if (sparkTimer <= 0)
                    sparkTimer = 24;
            }
            // Mode 45 settles the turn on the next pass.
            screenMode = 45;
            break;

        case 41:
            screenMode = 0;
            break;

        case 51:
            // Fires at the chosen target, with the animation restarting from step 0.
            animStep = 0;
            screenMode = 52;
            break;

        default:
            break;
        }
    }

    private static void handleBack()
    {
        // Right soft on the map asks to end the turn; in that prompt (mode 40) it returns to the
        // map.
        if (screenMode == 0)
        {
            screenMode = 40;
        }
        else if (screenMode >= 10 && screenMode <= 14)
        {
            screenMode = 0;
            startReveal();
        }
        else if (screenMode == 37)
        {
            selectedIndex = 1;
            menuCount = 4;
            screenMode = 35;
            // Leaving the worker screen undoes this visit's moves; for example, 2 moved to mining
            // and 1 to gas give back 3 idle workers.
            idleWorkers += selectedOption + mineChange;
            mineWorkers -= mineChange;
            gasWorkers -= selectedOption;
        }
        else if (screenMode == 38)
        {
            selectedIndex = 2;
            menuCount = 4;
            screenMode = 35;
        }
        else if (screenMode == 23)
        {
            selectedIndex = 3;
            menuCount = 4;
            screenMode = 10;
        }
        else if (screenMode == 24 || screenMode == 35)
        {
            // Returns to the command centre menu with the pointer on the row that opened the
            // screen: workers for 35, explore for 24.
            if (screenMode == 35)
            {
                screenMode = 20;
                selectedIndex = 0;
            }
            else
            {
                selectedIndex = 1;
            }
            menuCount = 4;
            screenMode = 10;
        }
        else if (screenMode == 25)
        {
            selectedIndex = 2;
            menuCount = 4;
            screenMode = 10;
        }
        else if (screenMode == 36 || screenMode == 27 || screenMode == 28 || screenMode == 21 || screenMode == 22)
        {
            // cancel the purchase or sale
            if (screenMode != 36 && screenMode != 22)
            {
                if (screenMode != 27 && screenMode != 21)
                    tempValue = selectedIndex + 5;
                else
                    tempValue = selectedIndex + 1;
            }
            else
            {
                tempValue = 0;
            }
            // Reverses the whole quantity at once. For example, cancelling a sale of 3 gunners
            // takes back 150 ore and restores the 3 units.
            if (screenMode != 22 && screenMode != 21)
            {
                ore += selectedOption * unitStats[tempValue][2];
                gas += selectedOption * unitStats[tempValue][3];
            }
            else
            {
                ore -= selectedOption * (unitStats[tempValue][2] >> 1);
                gas -= selectedOption * (unitStats[tempValue][3] >> 1);
            }
            if (screenMode == 36)
            {
                idleWorkers -= selectedOption;
                screenMode = 35;
                selectedIndex = 0;
                menuCount = 4;
            }
            else if (screenMode == 22)
            {
                idleWorkers += selectedOption;
                screenMode = 35;
                selectedIndex = 3;
                menuCount = 4;
            }
            else if (screenMode == 21)
            {
                unitCounts[tempValue - 1] += selectedOption;
                screenMode = 23;
                menuCount = 7;
            }
            else
            {
                unitCounts[tempValue - 1] -= selectedOption;
                if (screenMode == 27)
                {
                    screenMode = 11;
                    menuCount = 4;
                }
                else
                {
                    screenMode = 13;
                    menuCount = 3;
                }
            }
        }
        else if (screenMode == 39)
        {
            // Placement returns to the build menu.
            menuCount = 5;
            screenMode = 38;
        }
        else if (screenMode == 19)
        {
            selectedIndex = 0;
            menuCount = 3;
            reportText = "您想要做什么？";
            screenMode = 13;
        }
        else if (screenMode == 40 || screenMode == 41)
        {
            screenMode = 0;
        }
        else if (screenMode == 43)
        {
            screenMode = 45;
        }
    }

    // repaint the loading screen with the given progress
    private void repaintNow(byte progress)
    {
        // Stores the progress percentage where paint's loading branch reads it and waits for that
        // paint. For example, 50 draws a 38 px bar.
        selectedOption = progress;
        isDraw = true;
        repaint();
        serviceRepaints();
        while (isDraw) { }
    }

    //刷屏界面重现
    public synchronized void showNotify()
    {
        // Resuming: run sets SMIDlet.ready as it exits, and the constructor sets it beforehand. A
        // new game thread therefore starts only after the previous one has returned, and held keys
        // are cleared first.
        if (isPaused)
        {
            isPaused = false;
            if (SMIDlet.ready)
            {
                System.gc();
                SMIDlet.ready = false;
                heldKey = 0;
                pressedKey = 0;
                softKey = 0;
                new Thread(this).start();
            }
        }
        // A battle in progress gets its music back after the interruption.
        if (gameState == 40 && screenMode >= 50 && screenMode <= 55)	// re-play battle music
        {
            setMusicState(0);
        }
    }

    //刷屏界面隐藏
    public void hideNotify()
    {
        // Hiding pauses the game loop at its next check and stops the background music.
        isPaused = true;
        setMusicState(-1);
    }

    public void paint(Graphics graphics)
    {
        // When paused, clearing isDraw releases a game thread spinning in its wait.
        if (isPaused)
        {
            isDraw = false;
            return;
        }
        graphics.setFont(currentFont);
        graphics.setColor(0);
        graphics.setStrokeStyle(Graphics.SOLID);
        // Each state paints over the whole screen clip, and what it draws depends on gameState
        // only.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (gameState)
        {
        case 0:
            // Anchor 3 is horizontal plus vertical centre, so the splash sits at the panel's
            // centre point (88, 104).
            graphics.drawImage(backgroundImage, panelX + 88, panelY + 104, 3);
            break;

        case 2:
        case 3:
        case 5:
            graphics.drawImage(backgroundImage, panelX, panelY, 20);
            break;

        case 4:
        case 16:
            drawScrollingText(graphics);
            break;

        case 17:
            drawTextPage(graphics, reportText, textLines.size(), gameState);
            break;

        case 18:
            graphics.setClip(panelX + 9, panelY + 98, 25, 25);
            graphics.drawImage(headImage, panelX + 9, panelY + 98, 20);
            posX = panelX + 37;
            posY = panelY + 67;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(borderImage, posX, posY, 20);
            graphics.setColor(0xffffff);
            posX += 13;
            // Centres the lines in the box's 60 px text area. For example, 3 lines of a 13 px font
            // start (60 - 42) / 2 + 16 = 25 px below the box top.
            posY += (60 - textLines.size() * (fontHeight + 1) >> 1) + 16;
            for (rowIndex = 0; rowIndex < textLines.size(); rowIndex++)
            {
                graphics.drawString(textLines.elementAt(scrollOffset + rowIndex).toString(), posX, posY, 20);
                posY += fontHeight + 1;
            }
            break;

        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
            // Menus 20 and 22 share one title and 21 has its own; 23 and 24 draw their rows
            // without a frame.
            if (gameState != 20 && gameState != 22)
            {
                if (gameState == 21)
                    drawPanelFrame(graphics, "游戏难度", 1, 0);
            }
            else
            {
                drawPanelFrame(graphics, "菜    单", 1, 0);
            }
            graphics.setColor(LABEL_COLOR);
            posX = panelX + 88;
            rowIndex = 0;
            // Rows start lower on the difficulty list and are fontHeight + 8 apart. The pointer is
            // cut from the button strip.
            innerIndex = panelY + (gameState == 21 ? 50 : 35);
            while (rowIndex < menuCount)
            {
                if (selectedIndex == rowIndex)
                {
                    graphics.setClip(panelX + 40, innerIndex, 14, 14);
                    graphics.drawImage(buttonImage, panelX + 40 - 84, innerIndex, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                if (gameState == 20)
                {
                    String label;
                    // The sound row shows its current setting.
                    if (rowIndex == 2)
                        label = mainMenuItems[rowIndex] + (soundEnabled ? "开启" : "关闭");
                    else
                        label = mainMenuItems[rowIndex];
                    graphics.drawString(label, posX, innerIndex, ANCHOR_TOP_CENTER);
                }
                else if (gameState == 21)
                {
                    graphics.drawString(difficultyNames[rowIndex], posX, innerIndex, ANCHOR_TOP_CENTER);
                }
                else if (gameState == 22)
                {
                    String label;
                    if (rowIndex == 3)
                        label = pauseMenuItems[rowIndex] + (soundEnabled ? "开启" : "关闭");
                    else
                        label = pauseMenuItems[rowIndex];
                    graphics.drawString(label, posX, innerIndex, ANCHOR_TOP_CENTER);
                }
                rowIndex++;
                innerIndex += fontHeight + 8;
            }
            break;

        case 40:
            drawGameScreen(graphics);
            break;

        case 61:
            drawTextPage(graphics, reportText, textLines.size(), 17);
            break;

        case 100:
            // loading progress bar
            if (preState != 100)
                graphics.drawImage(backgroundImage, panelX + 24, panelY + 44, 20);
            // A full bar is 76 px, so 80 percent draws 60 px. The background picture is drawn only
            // before preState becomes 100.
            posX = selectedOption * 76 / 100;
            graphics.setColor(1613055);
            graphics.fillRect(panelX + 26 + 24, panelY + 112 + 44, posX, 4);
            graphics.setColor(0);
            break;

        default:
            break;
        }
        graphics.setFont(currentFont);
        graphics.setColor(0);
        graphics.setStrokeStyle(Graphics.SOLID);
        isDraw = false;
    }

    private static void drawPanelFrame(Graphics graphics, String title, int buttons, int head)
    {
        // Clears the panel to black, then optionally adds the soft-key icons, a portrait (frame
        // head & 0x7f minus 1) with its border, and a title. Passing the literal "BAR" draws the
        // resource bar instead; the test compares references, which matches that constant string.
        graphics.setColor(0);
        graphics.fillRect(panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
        if (buttons != 0)
        {
            setClipRect(graphics, panelX + 5, panelY + PANEL_HEIGHT - 20, 14, 14);
            graphics.drawImage(buttonImage, panelX + 5, panelY + PANEL_HEIGHT - 20, 20);
            setClipRect(graphics, panelX + PANEL_WIDTH - 20, panelY + PANEL_HEIGHT - 20, 14, 14);
            graphics.drawImage(buttonImage, panelX + PANEL_WIDTH - 20 - 14, panelY + PANEL_HEIGHT - 20, 20);
            setClipRect(graphics, 0, 0, screenWidth, screenHeight);
        }
        if (head != 0)
        {
            setClipRect(graphics, panelX + 9, panelY + 144, 25, 25);
            graphics.drawImage(headImage, panelX + 9 - ((head & 0x7f) - 1) * 25, panelY + 144, 20);
            setClipRect(graphics, 0, 0, screenWidth, screenHeight);
            graphics.drawImage(borderImage, panelX + 40, panelY + 105, 20);
        }
        if (title != "")
        {
            if (title == "BAR")
            {
                // resource bar
                drawY = panelY + 1;
                drawX = panelX + 2;
                setClipRect(graphics, drawX, drawY, 14, 14);
                graphics.drawImage(buttonImage, drawX - 98, drawY, 20);
                setClipRect(graphics, drawX + 60, drawY, 14, 14);
                graphics.drawImage(buttonImage, drawX + 60 - 112, drawY, 20);
                setClipRect(graphics, drawX + 120, drawY, 14, 14);
                graphics.drawImage(buttonImage, drawX + 120 - 126, drawY, 20);
                graphics.setColor(0xffffff);
                setClipRect(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
                graphics.drawString(ore + "", drawX + 15, drawY + 2, 20);
                graphics.drawString(gas + "", drawX + 75, drawY + 2, 20);
                graphics.drawString(countUnits(1) + "/" + populationLimit(), drawX + 135, drawY + 2, 20);
            }
            else
            {
                posX = panelX + 88;
                graphics.setColor(TITLE_COLOR);
                graphics.drawString(title, posX, panelY + 6, ANCHOR_TOP_CENTER);
            }
        }
    }

    private static void drawScrollingText(Graphics graphics)
    {
        // State 16 draws on black and state 4 on the current background picture. Both show a
        // portrait and scroll the text in a 146 by 75 window.
        if (gameState == 16)
        {
            graphics.setColor(0);
            graphics.fillRect(panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
        }
        else
        {
            graphics.drawImage(backgroundImage, panelX, panelY, 20);
        }
        drawX = 17;
        drawY = 70;
        graphics.drawImage(borderImage2, panelX + 4, panelY + 38, 20);
        graphics.setClip(panelX + 5, panelY + 8, 25, 25);
        graphics.drawImage(headImage, panelX + 5, panelY + 8, 20);
        graphics.setClip(panelX + 5, 188, 14, 14);
        graphics.drawImage(buttonImage, panelX + 5 - 28, 188, 20);
        graphics.setClip(156, 188, 14, 14);
        graphics.drawImage(buttonImage, 114, 188, 20);
        graphics.setClip(drawX, drawY, 146, 75);
        // draw only the lines inside the visible window
        int firstLine = (scrollOffset - 110) / (fontHeight + 1);
        if (firstLine < 0)
            firstLine = 0;
        int lastLine = scrollOffset / (fontHeight + 1);
        if (lastLine >= textLines.size())
            lastLine = textLines.size() - 1;
        posY = drawY + 75 - scrollOffset + firstLine * (fontHeight + 1);
        for (rowIndex = firstLine; rowIndex <= lastLine; rowIndex++)
        {
            graphics.drawString(textLines.elementAt(rowIndex).toString(), drawX, posY, 20);
            posY += fontHeight + 1;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawTextPage(Graphics graphics, String title, int lineCount, int mode)
    {
        // Draws the titled frame and up to one page of lines starting at scrollOffset. Mode 8
        // keeps one row fewer, and the last page shows only the lines that remain.
        drawPanelFrame(graphics, title, 0, 0);
        if (mode == 8)
            rowIndex = PANEL_HEIGHT - fontHeight * 2 - 20;
        else
            rowIndex = PANEL_HEIGHT - fontHeight - 20;
        posX = panelX + 6;
        drawX = panelX + PANEL_WIDTH - 8;
        if (mode == 8)
            tempValue = rowsPerPage - 1;
        else
            tempValue = rowsPerPage;
        if (lineCount - scrollOffset < tempValue)
            tempValue = lineCount - scrollOffset;
        graphics.setColor(LABEL_COLOR);
        posY = panelY + fontHeight + 11;
        for (rowIndex = 0; rowIndex < tempValue; rowIndex++)
        {
            graphics.drawString(textLines.elementAt(scrollOffset + rowIndex).toString(), posX, posY, 20);
            posY += fontHeight + 1;
        }
    }

    private static void drawGameScreen(Graphics graphics)
    {
        // The end-turn prompt (mode 40) is drawn without the map. Every other mode clips to the
        // reveal window and calls paintGame.
        if (screenMode == 40)
        {
            // end of turn confirmation
            graphics.drawImage(borderImage, panelX + 37, panelY + 75, 20);
            graphics.setColor(0xffffff);
            graphics.drawString("结束本回合吗？", panelX + 55, panelY + 118, 20);
            graphics.setClip(panelX + 9, panelY + 98, 25, 25);
            graphics.drawImage(headImage, panelX + 9, panelY + 98, 20);
            graphics.setClip(panelX + 5, panelY + PANEL_HEIGHT - 20, 14, 14);
            graphics.drawImage(buttonImage, panelX + 5, panelY + PANEL_HEIGHT - 20, 20);
            graphics.setClip(panelX + PANEL_WIDTH - 20, panelY + PANEL_HEIGHT - 20, 14, 14);
            graphics.drawImage(buttonImage, panelX + PANEL_WIDTH - 20 - 14, panelY + PANEL_HEIGHT - 20, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        if (menuDirty)
            menuDirty = false;
        setClipRect(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT);
        paintGame(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
    }

    // draw a number with the digit strip image
    private static void drawNumber(Graphics graphics, long value, int x, int y, boolean alignLeft)
    {
        // Draws 8 px digit frames 7 px apart, and the sign is dropped. By default the ones digit
        // starts 7 px left of x; alignLeft puts the first digit at x. For example, 305 with
        // alignLeft draws 3 at x, 0 at x + 7 and 5 at x + 14.
        if (value == 0L)
        {
            if (!alignLeft)
                x -= 7;
            setClipRect(graphics, x, y, 8, 8);
            graphics.drawImage(numImage, x, y, 20);
        }
        else
        {
            int digits = 0;
            int spacing = 7;
            long abs = Math.abs(value);
            if (digits == 0)
            {
                long rest = abs;
                while (rest > 0L)
                {
                    rest /= 10L;
                    digits++;
                }
            }
            int digitX;
            if (alignLeft)
                digitX = x + (digits - 1) * spacing;
            else
                digitX = x - spacing;
            for (int i = 0; i < digits; i++)
            {
                int digit;
                if (abs == 0L)
                {
                    digit = 0;
                }
                else
                {
                    digit = (int) (abs % 10L);
                    abs /= 10L;
                }
                setClipRect(graphics, digitX, y, 8, 8);
                graphics.drawImage(numImage, digitX - digit * 8, y, 20);
                digitX -= spacing;
            }
        }
        setClipRect(graphics, 0, 0, screenWidth, screenHeight);
    }

    public void keyPressed(int keyCode)
    {
        // While a message waits, most keys close it. In the paged states 9 and 17, up or down (or
        // 2 and 8) scrolls instead, unless that direction is already held.
        if (dialogActive)
        {
            if (gameState != 9 && gameState != 17)
            {
                dialogActive = false;
                softKey = 0;
                pressedKey = 0;
                heldKey = 0;
            }
            else
            {
                int gameAction = getGameAction(keyCode);
                if (gameAction != Canvas.UP && keyCode != KEY_CODE_2 || heldKey == -2)
                {
                    if (gameAction != Canvas.DOWN && keyCode != KEY_CODE_8 || heldKey == 2)
                    {
                        dialogActive = false;
                        softKey = 0;
                        pressedKey = 0;
                        heldKey = 0;
                    }
                    else
                    {
                        heldKey = 2;
                        pressedKey = 2;
                    }
                }
                else
                {
                    heldKey = -2;
                    pressedKey = -2;
                }
            }
        }
        else if (keyCode != KEY_LEFT_SOFT && keyCode != KEY_ENTER && keyCode != KEY_RIGHT_SOFT && keyCode != KEY_CENTER)
        {
            // Directions count only in the play, menu and message states and in the credits. The
            // game action is tried first, with the digit keys as the fallback, and a press of the
            // direction already held doesn't re-arm pressedKey.
            if (gameState >= 7 && gameState <= 40 || gameState >= 60 || gameState == 4)
            {
                switch (getGameAction(keyCode))
                {
                case Canvas.UP:
                    if (heldKey != -2)
                    {
                        heldKey = -2;
                        pressedKey = -2;
                    }
                    break;

                case Canvas.LEFT:
                    if (heldKey != -1)
                    {
                        heldKey = -1;
                        pressedKey = -1;
                    }
                    break;

                case Canvas.RIGHT:
                    if (heldKey != 1)
                    {
                        heldKey = 1;
                        pressedKey = 1;
                    }
                    break;

                case Canvas.DOWN:
                    if (heldKey != 2)
                    {
                        heldKey = 2;
                        pressedKey = 2;
                    }
                    break;

                default:
                    switch (keyCode)
                    {
                    case KEY_CODE_2:
                        if (heldKey != -2)
                        {
                            heldKey = -2;
                            pressedKey = -2;
                        }
                        break;

                    case KEY_CODE_4:
                        if (heldKey != -1)
                        {
                            heldKey = -1;
                            pressedKey = -1;
                        }
                        break;

                    case KEY_CODE_6:
                        if (heldKey != 1)
                        {
                            heldKey = 1;
                            pressedKey = 1;
                        }
                        break;

                    case KEY_CODE_8:
                        if (heldKey != 2)
                        {
                            heldKey = 2;
                            pressedKey = 2;
                        }
                        break;

                    default:
                        break;
                    }
                    break;
                }
            }
        }
        else
        {
            // Soft and select keys are stored as raw codes for the game thread.
            softKey = keyCode;
        }
    }

    public void keyReleased(int keyCode)
    {
        // Any release clears the held direction, even the release of a different key.
        heldKey = 0;
    }

    private void loadImages()
    {
        // Loads every sprite sheet, repainting the loading bar at 50, 60 and 80 percent. State 100
        // draws the full bar afterwards.
        buildingImage = loadImage("/build.png");
        manImage = loadImage("/man.png");
        hbImage = loadImage("/hb.png");
        shipImage = loadImage("/ship.png");
        mineImage = loadImage("/mine.png");
        repaintNow((byte) 50);
        borderImage = loadImage("/mborder.png");
        borderImage2 = loadImage("/bborder.png");
        repaintNow((byte) 60);
        mapImage = loadImage("/map.png");
        updateImage = loadImage("/update.png");
        fontImage = loadImage("/font2.png");
        sandanImage = loadImage("/sandan1.png");
        boomImage = loadImage("/pboom.png");
        repaintNow((byte) 80);
        numImage = loadImage("/num.png");
        buttonImage = loadImage("/botton.png");
        headImage = loadImage("/head.png");
        waterImage = loadImage("/water.png");
    }

    private static void saveGame()
    {
        try
        {
            // Settings go to record 1 of store "para", 60 bytes long. Byte 0 holds sound and the
            // two flags as bits 0 to 2, and the score is written from byte 1. The name fills bytes
            // 10 to 29 and the phone number bytes 30 to 59, each as length times two bytes
            // followed by zero padding.
            RecordStore paraRecord = RecordStore.openRecordStore("para", true);

            byte[] buffer = new byte[60];

            // store boolean values in one byte
            buffer[0] = 0;
            buffer[0] |= soundEnabled ? 1 : 0;
            buffer[0] |= (flagE ? 1 : 0) << 1;
            buffer[0] |= (flagO ? 1 : 0) << 2;

            SMIDlet.writeInt(buffer, 1, score);

            // The name must stay within 10 characters and the phone number within 15 to fit their
            // fields; the TextBoxes limit them to 6 and 11.
            System.arraycopy(SMIDlet.toUtf16Bytes(playerName), 0, buffer, 10, playerName.length() << 1);
            for (rowIndex = 10 + (playerName.length() << 1); rowIndex < 30; rowIndex++)
                buffer[rowIndex] = 0;

            System.arraycopy(SMIDlet.toUtf16Bytes(phoneNumber), 0, buffer, 30, phoneNumber.length() << 1);
            for (rowIndex = 30 + (phoneNumber.length() << 1); rowIndex < 60; rowIndex++)
                buffer[rowIndex] = 0;

            // Record 1 is overwritten, or added when the store is still empty. Every failure is
            // ignored.
            try
            {
                paraRecord.setRecord(1, buffer, 0, buffer.length);
            }
            catch (InvalidRecordIDException ex)
            {
                try
                {
                    paraRecord.addRecord(buffer, 0, buffer.length);
                }
                catch (Exception e)
                {
                }
            }
            catch (Exception ex)
            {
            }

            paraRecord.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
    }

    private static void loadGame()
    {
        try
        {
            // Reads record 1 and closes the store even when the read fails. Any failure keeps the
            // current values.
            RecordStore paraRecord = RecordStore.openRecordStore("para", true);
            byte[] buffer;

            try
            {
                buffer = paraRecord.getRecord(1);
            }
            finally
            {
                paraRecord.closeRecordStore();
            }

            // read binary flags
            soundEnabled = (buffer[0] & 0x01) > 0;
            flagE = (buffer[0] & 0x02) > 0;
            flagO = (buffer[0] & 0x04) > 0;

            // Offsets mirror saveGame.
            score = SMIDlet.readInt(buffer, 1);
            playerName = SMIDlet.readUnicodeString(buffer, 10, 29).trim();
            phoneNumber = SMIDlet.readUnicodeString(buffer, 30, 59).trim();
        }
        catch (Exception ex)
        {
        }

        onSettingsLoaded();
    }

    private static boolean saveProgress()
    {
        // Progress goes to record 1 of store "game", 127 bytes long. Ore and gas are ints at 0 and
        // 4. From byte 20 follow the 25 map cells, 9 region states, six scalars, 4 tech flags, 7
        // unit counts and buildingCount, ending at byte 71; the rest stays 0.
        byte[] buffer = new byte[127];

        SMIDlet.writeInt(buffer, 0, ore);
        SMIDlet.writeInt(buffer, 4, gas);

        tempValue = 20;
        for (rowIndex = 0; rowIndex < 5; rowIndex++)
            for (innerIndex = 0; innerIndex < 5; innerIndex++)
                buffer[tempValue++] = (byte) mapGrid[rowIndex][innerIndex];
        for (rowIndex = 0; rowIndex < 9; rowIndex++)
            buffer[tempValue++] = (byte) regionState[rowIndex];

        // Each value is cast to a byte, so only values from -128 to 127 survive a save. For
        // example, 200 idle workers would load back as -56.
        buffer[tempValue++] = (byte) explored;
        buffer[tempValue++] = (byte) baseBuilt;
        buffer[tempValue++] = (byte) idleWorkers;
        buffer[tempValue++] = (byte) mineWorkers;
        buffer[tempValue++] = (byte) gasWorkers;
        buffer[tempValue++] = (byte) techStarted;

        for (rowIndex = 0; rowIndex < 4; rowIndex++)
            buffer[tempValue++] = (byte) techDone[rowIndex];
        for (rowIndex = 0; rowIndex < 7; rowIndex++)
            buffer[tempValue++] = (byte) unitCounts[rowIndex];

        buffer[tempValue++] = (byte) buildingCount;

        try
        {
            RecordStore progressRecord = RecordStore.openRecordStore("game", true);
            boolean saved = true;

            // Overwrites record 1, or adds it when the store is still empty. saved turns false on
            // any failure.
            try
            {
                progressRecord.setRecord(1, buffer, 0, buffer.length);
            }
            catch (InvalidRecordIDException ex)
            {
                try
                {
                    progressRecord.addRecord(buffer, 0, buffer.length);
                }
                catch (Exception e)
                {
                    saved = false;
                }
            }
            catch (Exception ex)
            {
                saved = false;
            }

            progressRecord.closeRecordStore();
            // Returns true only when the record was written.
            return saved;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    private static boolean loadProgress()
    {
        try
        {
            // Reads the progress record written by saveProgress. The game arrays must already
            // exist, which state 0 ensures.
            RecordStore progressRecord = RecordStore.openRecordStore("game", true);
            byte[] buffer;

            try
            {
                buffer = progressRecord.getRecord(1);
            }
            finally
            {
                progressRecord.closeRecordStore();
            }

            // A record of any other length is rejected, leaving the current game untouched.
            if (buffer.length != 127)
                return false;

            // Values are read back in the order saveProgress wrote them. turn, difficulty and
            // startBonus aren't part of the record and keep their current values.
            ore = SMIDlet.readInt(buffer, 0);
            gas = SMIDlet.readInt(buffer, 4);

            tempValue = 20;
            for (rowIndex = 0; rowIndex < 5; rowIndex++)
                for (innerIndex = 0; innerIndex < 5; innerIndex++)
                    mapGrid[rowIndex][innerIndex] = buffer[tempValue++];
            for (rowIndex = 0; rowIndex < 9; rowIndex++)
                regionState[rowIndex] = buffer[tempValue++];

            explored = buffer[tempValue++];
            baseBuilt = buffer[tempValue++];
            idleWorkers = buffer[tempValue++];
            mineWorkers = buffer[tempValue++];
            gasWorkers = buffer[tempValue++];
            techStarted = buffer[tempValue++];

            for (rowIndex = 0; rowIndex < 4; rowIndex++)
                techDone[rowIndex] = buffer[tempValue++];
            for (rowIndex = 0; rowIndex < 7; rowIndex++)
                unitCounts[rowIndex] = buffer[tempValue++];

            buildingCount = buffer[tempValue++];
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    private static void initGame()
    {
        // clear map
        for (rowIndex = 0; rowIndex < 5; rowIndex++)
            for (innerIndex = 0; innerIndex < 5; innerIndex++)
                mapGrid[rowIndex][innerIndex] = -1;

        // command center
        mapGrid[0][1] = 1;
        // Fresh game: the command centre at column 1 of the top row, no gas plant, and cleared
        // tech, units and region states.
        explored = 0;
        baseBuilt = 0;

        for (rowIndex = 0; rowIndex < 10; rowIndex++)
            saveFlags[rowIndex] = 0;
        for (rowIndex = 0; rowIndex < 9; rowIndex++)
            regionState[rowIndex] = 0;
        for (rowIndex = 0; rowIndex < 4; rowIndex++)
            techDone[rowIndex] = 0;
        for (rowIndex = 0; rowIndex < 7; rowIndex++)
            unitCounts[rowIndex] = 0;

        // one home region and three hidden enemy bases
        regionState[randomInt(9)] = 1;
        // Three enemy bases go to distinct regions still at 0, found by redrawing until a free one
        // comes up. The starting region is marked 1 first, so they avoid it.
        do
            rowIndex = randomInt(9);
        while (regionState[rowIndex] != 0);
        regionState[rowIndex] = -2;
        do
            rowIndex = randomInt(9);
        while (regionState[rowIndex] != 0);
        regionState[rowIndex] = -2;
        do
            rowIndex = randomInt(9);
        while (regionState[rowIndex] != 0);
        regionState[rowIndex] = -2;

        dust = 0;
        // Starts in month 3 of year 0, which computeScore subtracts so the time bonus counts
        // months played.
        turn = 3;
        sparkTimer = 21;
        unusedCounter = 0;
        battleRegion = 0;

        mineWorkers = 0;
        gasWorkers = 0;
        buildingCount = 0;
        // Starting resources and score bonus by difficulty. For example, medium gives 1500 ore,
        // 1000 gas, 1 idle worker and a bonus of 100.
        switch (difficulty)
        {
        case 0:
            ore = 2000;
            gas = 1500;
            idleWorkers = 2;
            startBonus = 150;
            break;
        case 1:
            ore = 1500;
            gas = 1000;
            idleWorkers = 1;
            startBonus = 100;
            break;
        case 2:
            ore = 1000;
            gas = 500;
            idleWorkers = 0;
            startBonus = 50;
            break;
        default:
            break;
        }
    }

    private static int countUnits(int category)
    {
        // Category 0 counts all workers, 2 the workers not building, 3 only army units, and
        // anything else workers plus army (the population). For example, 2 idle, 3 mining, 1
        // building and 5 army units give 6, 5, 5 and 11.
        if (category == 0)
            return idleWorkers + mineWorkers + gasWorkers + buildingCount;
        if (category == 2) // workers not busy building
            return idleWorkers + mineWorkers + gasWorkers;
        int total;
        if (category == 3)	// soldiers only
            total = 0;
        else	// everything
            total = idleWorkers + mineWorkers + gasWorkers + buildingCount;
        for (int i = 0; i < 7; i++)
            total += unitCounts[i];
        return total;
    }

    private static int populationLimit()
    {
        // 10 places plus 10 per supply depot, counting depots under construction; two depots give
        // 30.
        return 10 + countBuildings(6) * 10;
    }

    private static int countBuildings(int buildingType)
    {
        int count = 0;
        // Uses abs, so a building under construction counts as its type.
        for (rowIndex = 0; rowIndex < 5; rowIndex++)
        {
            for (innerIndex = 0; innerIndex < 5; innerIndex++)
            {
                if (Math.abs(mapGrid[rowIndex][innerIndex]) == buildingType)
                    count++;
            }
        }
        return count;
    }

    private static void enterRegion()
    {
        // Sets up the base map after a new game or a load: map background, reveal, and the cursor
        // at the top left. The walkers are placed at the command centre found in row 0; baseColumn
        // 1 gives drillX 40 and gasX 60.
        isStart = true;
        backgroundImage = null;
        backgroundImage = loadImage("/bg.png");
        nameImage = loadImage("/hname.png");
        animTick = 0;
        unusedFlag = false;
        clipX = panelX;
        clipY = panelY;
        clipWidth = PANEL_WIDTH;
        clipHeight = PANEL_HEIGHT;
        startReveal();
        menuDirty = true;
        scrollOffset = 0;
        softKey = 0;
        heldKey = 0;
        cursorCol = 0;
        cursorRow = 0;
        for (rowIndex = 0; rowIndex < 5; rowIndex++)
        {
            if (mapGrid[0][rowIndex] == 1)
            {
                baseColumn = rowIndex;
                drillX = 12 + baseColumn * 32 - 4;
                gasX = 12 + baseColumn * 32 + 16;
                break;
            }
        }
        // The miner starts walking left and the gas worker right.
        drillDir = -1;
        gasDir = 1;
    }

    private static int computeScore(int type)
    {
        // Each saved flag byte adds its low four bits, or 5 when bit 0x10 is set.
        int totalPower = 0;
        for (rowIndex = 0; rowIndex < 10; rowIndex++)
        {
            if ((saveFlags[rowIndex] & 0x10) == 0)
                totalPower += saveFlags[rowIndex] & 0x0f;
            else
                totalPower += 5;
        }

        // With all flags 0, a medium game scores 100 + 1000 = 1100 before the time bonus.
        int result = totalPower * 50 + startBonus + difficulty * 1000;

        // Type 0 adds 5000 minus 5 per month played. For example, turn 502 is 5 * 12 + 2 - 3 = 59
        // months, adding 4705. Results of 0 or less become 1.
        if (type == 0)
        {
            // fewer months played gives a higher score
            tempValue = turn / 100 * 12 + turn % 100 - 3;
            result += 5000 - tempValue * 5;
        }

        if (result <= 0)
            result = 1;
        return result;
    }

    public void commandAction(Command c, Displayable s)
    {
        // Commands from the shared TextBox. Showing the canvas again triggers showNotify, which
        // restarts the game thread that hideNotify paused while the TextBox was up.
        if (c == okCommand)
        {
            preState = gameState;
            // An empty name keeps the TextBox open. A non-empty name is saved, and the intro story
            // (12) follows.
            if (gameState == 11)
            {
                if (nameTextBox.getString().compareTo("") != 0)
                {
                    playerName = nameTextBox.getString();
                    saveGame();
                    gameState = 12;
                    SMIDlet.display.setCurrent(this);
                }
            }
            else if (gameState == 14 && nameTextBox.getString().length() == 11)
            {
                // Reached only with exactly 11 characters. The number is saved and a connecting
                // notice opens; it closes after its first pass, and state 61 uploads.
                phoneNumber = nameTextBox.getString();
                saveGame();
                showMessage("上传成绩", "正在连接......", 1, 61);
                SMIDlet.display.setCurrent(this);
            }
        }
        else if (c == backCommand)
        {
            // Back returns to the difficulty list from name entry, or to the main menu from number
            // entry.
            preState = gameState;
            if (gameState == 11)
            {
                gameState = 21;
                SMIDlet.display.setCurrent(this);
            }
            else if (gameState == 14)
            {
                gameState = 20;
                SMIDlet.display.setCurrent(this);
            }
        }
    }

    public String fetchUrl(String url) throws IOException
    {
        try
        {
            // Opens the URL, reads the whole response through the MIDlet's reader as UTF-8, then
            // closes the stream and the connection.
            connection = (HttpConnection) Connector.open(url);
            inputStream = connection.openInputStream();
            midlet.open(inputStream, "UTF8");
            String res = midlet.readAll();
            inputStream.close();
            connection.close();
            connection = null;
            inputStream = null;
            return res;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // On any exception it closes whatever was opened and returns a fixed busy message
            // instead of throwing.
            try
            {
                if (inputStream != null)
                    inputStream.close();
                if (connection != null)
                    connection.close();
            }
            catch (Exception e)
            {
            }
            connection = null;
            inputStream = null;
            return "网络忙，请稍候再试!";
        }
    }
}
