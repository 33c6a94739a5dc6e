import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;

/**
 * Runs the real game in MicroEmulator, headless and in-process, and plays it with keys as a
 * player does. Each test class gets a fresh JVM (surefire reuseForks=false).
 */
public abstract class GameHarness
{
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56;

    @BeforeClass
    public static void startGame() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        Thread emulator = new Thread(new Runnable() {
            public void run()
            {
                org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "SMIDlet" });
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
                return StrategyGameCanvas.gameState == 40 && ((Integer) get("screenMode")) == mode;
            }
        });
    }

    /** Presses and releases a key, then waits until the game loop has taken it. */
    static void press(int key) throws Exception
    {
        SMIDlet.canvas.keyPressed(key);
        SMIDlet.canvas.keyReleased(key);
        waitFor("key " + key + " taken", new Condition() {
            public boolean holds() throws Exception
            {
                return ((Integer) get("softKey")) == 0 && ((Integer) get("pressedKey")) == 0;
            }
        });
        Thread.sleep(300);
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
