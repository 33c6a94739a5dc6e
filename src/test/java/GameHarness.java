import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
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

    /** Starts the MIDlet; the record stores are files in a home of this JVM's own, kept between starts. */
    @BeforeClass
    public static void startGame() throws Exception
    {
        if (!System.getProperty("user.home").contains("game-test"))
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("game-test").toString());
        System.setProperty("java.awt.headless", "true");
        SMIDlet.canvas = null;
        Thread emulator = new Thread(new Runnable() {
            public void run()
            {
                org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "SMIDlet" });
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        waitState(3);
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
                return StrategyGameCanvas.gameState == 40 && integer("screenMode") == mode && integer("shakeCounter") == 0;
            }
        });
    }

    /** Presses and releases a key, then waits until the game loop has taken it. */
    static void press(int key) throws Exception
    {
        waitFor("the canvas shown, with no reveal running on the map", new Condition() {
            public boolean holds() throws Exception
            {
                return SMIDlet.canvas.isShown() && !(Boolean) get("isPaused")
                        && (StrategyGameCanvas.gameState != 40 || integer("shakeCounter") == 0);
            }
        });
        SMIDlet.canvas.keyPressed(key);
        SMIDlet.canvas.keyReleased(key);
        waitFor("key " + key + " taken", new Condition() {
            public boolean holds() throws Exception
            {
                return ((Integer) get("softKey")) == 0 && ((Integer) get("pressedKey")) == 0;
            }
        });
        Thread.sleep(150);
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

    /** From the title: a new game at the given difficulty (0 to 2), to the map. */
    static void newGame(int difficulty) throws Exception
    {
        mainMenu();
        press(SELECT);
        waitState(21);
        press(DOWN, difficulty);
        press(SELECT);
        waitState(11);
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
        while ((Integer) get("cursorRow") != row)
            press(DOWN);
        while ((Integer) get("cursorCol") != col)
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
        for (Object line : StrategyGameCanvas.info_k)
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

    /** A copy of the next frame the emulator paints, as the phone shows it. */
    static BufferedImage screen() throws Exception
    {
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        Field context = display.getClass().getDeclaredField("context");
        context.setAccessible(true);
        DisplayComponent component = ((EmulatorContext) context.get(display)).getDisplayComponent();
        final BlockingQueue<BufferedImage> frames = new ArrayBlockingQueue<BufferedImage>(1);
        DisplayRepaintListener listener = new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image)
            {
                BufferedImage shown = (BufferedImage) ((J2SEMutableImage) image).getImage();
                BufferedImage copy = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
                copy.getGraphics().drawImage(shown, 0, 0, null);
                frames.offer(copy);
            }
        };
        component.addDisplayRepaintListener(listener);
        try
        {
            BufferedImage frame = frames.poll(5, TimeUnit.SECONDS);
            assertNotNull("a frame", frame);
            return frame;
        }
        finally
        {
            component.removeDisplayRepaintListener(listener);
        }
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
