/*
 * Pressing select on the title must reach state 20 with a seven-entry menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness
{
    @Test
    public void titleKeyOpensMainMenu() throws Exception
    {
        press(SELECT);
        waitState(20);
        assertEquals(7, ((Integer) get("menuCount")).intValue());
    }
}
