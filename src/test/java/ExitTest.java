/*
 * Picks the main menu's exit item and waits for the MIDlet to finish and clear its canvas.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameHarness
{
    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        press(SELECT);
        waitState(20);
        // UP brings the selection to item 6, exit.
        press(UP);
        assertEquals(6, ((Integer) get("selectedIndex")).intValue());
        press(SELECT);
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds()
            {
                return SMIDlet.finished && SMIDlet.canvas == null;
            }
        });
    }
}
