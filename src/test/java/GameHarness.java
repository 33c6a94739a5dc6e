import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real game in MicroEmulator, headless and in-process, and plays it with keys as a
 * player does. Each test class gets a fresh JVM (surefire reuseForks=false).
 */
public abstract class GameHarness
{
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56;

    private static final AtomicInteger painted = new AtomicInteger();
    private static volatile BufferedImage lastFrame;
    private static Thread emulator;

    /**
     * Starts the MIDlet; the record stores are files in a home of this JVM's own under target/,
     * kept between starts.
     */
    @BeforeClass
    public static void startGame() throws Exception
    {
        if (!System.getProperty("user.home").contains("game-test"))
            System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "game-test").toAbsolutePath().toString());
        System.setProperty("java.awt.headless", "true");
        if (emulator != null)
        {
            emulator.join(10000);
            assertFalse("the last MIDlet ended", emulator.isAlive());
        }
        SMIDlet.canvas = null;
        emulator = new Thread(new Runnable() {
            public void run()
            {
                org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "SMIDlet" });
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        waitState(3);
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        Field context = display.getClass().getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext) context.get(display)).getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image)
            {
                BufferedImage shown = (BufferedImage) ((J2SEMutableImage) image).getImage();
                BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
                copy.getGraphics().drawImage(shown, 0, 0, null);
                lastFrame = copy;
                painted.incrementAndGet();
            }
        });
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (gameState " + StrategyGameCanvas.gameState
                        + ", screenMode " + get("screenMode") + ")");
            Thread.sleep(10);
        }
    }

    static void waitState(final int state) throws Exception
    {
        waitFor("gameState " + state, new Condition() {
            public boolean holds()
            {
                return StrategyGameCanvas.gameState == state;
            }
        });
    }

    static void waitMode(final int mode) throws Exception
    {
        waitFor("screenMode " + mode, new Condition() {
            public boolean holds() throws Exception
            {
                return StrategyGameCanvas.gameState == 40 && integer("screenMode") == mode && integer("revealCounter") == 0;
            }
        });
    }

    /**
     * Presses and releases a key just after a frame, while the game loop sleeps, then waits until
     * the loop has taken it and painted the outcome.
     */
    static void press(int key) throws Exception
    {
        waitFor("the canvas shown, with no reveal running on the map", new Condition() {
            public boolean holds() throws Exception
            {
                return SMIDlet.canvas.isShown() && !(Boolean) get("isPaused")
                        && (StrategyGameCanvas.gameState != 40 || integer("revealCounter") == 0);
            }
        });
        screen();
        final int seen = painted.get();
        SMIDlet.canvas.keyPressed(key);
        SMIDlet.canvas.keyReleased(key);
        waitFor("key " + key + " taken and its outcome painted, or another screen", new Condition() {
            public boolean holds() throws Exception
            {
                return SMIDlet.canvas == null || !SMIDlet.canvas.isShown()
                        || integer("softKey") == 0 && integer("pressedKey") == 0 && painted.get() > seen;
            }
        });
    }

    static void press(int key, int times) throws Exception
    {
        for (int i = 0; i < times; i++)
            press(key);
    }

    /** Closes a message page (states 17, 18, 19) with a key and waits for the state behind it. */
    static void closeMessage(int next) throws Exception
    {
        waitFor("a message page", new Condition() {
            public boolean holds() throws Exception
            {
                return StrategyGameCanvas.gameState >= 17 && StrategyGameCanvas.gameState <= 19 && (Boolean) get("dialogActive");
            }
        });
        press(SELECT);
        waitState(next);
    }

    /** Closes a message page shown over the map and checks that it says the given text. */
    static void closeMapMessage(String text) throws Exception
    {
        closeMessage(40);
        assertTrue(message(), message().contains(text));
    }

    /** From the title or the main menu: the main menu, on its first item. */
    static void mainMenu() throws Exception
    {
        if (StrategyGameCanvas.gameState != 20)
        {
            waitState(3);
            press(SELECT);
            waitState(20);
        }
        while (integer("selectedIndex") != 0)
            press(UP);
    }

    /** From the title or the main menu: 开始游戏 and a difficulty (0 to 2), to the name TextBox. */
    static void nameEntry(int difficulty) throws Exception
    {
        mainMenu();
        press(SELECT);
        waitState(21);
        press(DOWN, difficulty);
        press(SELECT);
        waitState(11);
    }

    /** From the title or the main menu: a new game at the given difficulty, to the map. */
    static void newGame(int difficulty) throws Exception
    {
        nameEntry(difficulty);
        answerTextBox("舰长", "确定");
        waitState(16);
        press(RIGHT_SOFT);
        waitMode(0);
    }

    /** A new game on the easy level, unless one is on the map already. */
    static void onMap() throws Exception
    {
        if (StrategyGameCanvas.gameState != 40)
            newGame(0);
        waitMode(0);
    }

    /** Moves the map cursor with keys. */
    static void cursorTo(int row, int col) throws Exception
    {
        while (integer("cursorRow") != row)
            press(DOWN);
        while (integer("cursorCol") != col)
            press(RIGHT);
    }

    /** Selects the command centre's item (0 workers, 1 explore, 2 attack, 3 army). */
    static void commandCentre(int item) throws Exception
    {
        cursorTo(0, 1);
        press(SELECT);
        waitMode(10);
        press(DOWN, item);
        press(SELECT);
    }

    /** Moves the region cursor of the 3x3 map with keys. */
    static void regionTo(int region) throws Exception
    {
        while (integer("selectedIndex") / 3 != region / 3)
            press(DOWN);
        while (integer("selectedIndex") % 3 != region % 3)
            press(RIGHT);
    }

    /** The first region in the given state. */
    static int region(int state) throws Exception
    {
        int[] regions = ints("regionState");
        for (int i = 0; i < 9; i++)
            if (regions[i] == state)
                return i;
        throw new AssertionError("no region in state " + state);
    }

    static int[] ints(String name) throws Exception
    {
        return (int[]) get(name);
    }

    static int integer(String name) throws Exception
    {
        return (Integer) get(name);
    }

    static String message()
    {
        StringBuilder sb = new StringBuilder();
        for (Object line : StrategyGameCanvas.textLines)
            sb.append(line);
        return sb.toString();
    }

    /** Fills the TextBox on screen and chooses its command with the given label. */
    static void answerTextBox(String text, String label) throws Exception
    {
        TextBox box = (TextBox) SMIDlet.display.getCurrent();
        box.setString(text);
        Command command = (Command) get(label.equals("确定") ? "okCommand" : "backCommand");
        assert command.getLabel().equals(label);
        SMIDlet.canvas.commandAction(command, box);
    }

    /** 确定 with the given text leaves the TextBox open in the given state. */
    static void textBoxStays(String text, int state) throws Exception
    {
        answerTextBox(text, "确定");
        Thread.sleep(300);
        assertEquals(state, StrategyGameCanvas.gameState);
        assertTrue(SMIDlet.display.getCurrent() instanceof TextBox);
    }

    /** The next frame the emulator paints, as the phone shows it. */
    static BufferedImage screen() throws Exception
    {
        final int seen = painted.get();
        waitFor("a frame", new Condition() {
            public boolean holds()
            {
                return painted.get() > seen;
            }
        });
        return lastFrame;
    }

    static Object get(String name) throws Exception
    {
        Field f = StrategyGameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception
    {
        Field f = StrategyGameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
