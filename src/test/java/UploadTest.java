/*
 * Runs in name order because the second test relies on the 4321 score set in the first; the game's
 * HTTP requests reach a local ScoreServer through the proxy properties.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UploadTest extends GameHarness
{
    /**
     * The upload entry is two steps up from the main menu's start.
     */
    static void upload() throws Exception
    {
        mainMenu();
        press(UP, 2);
        press(SELECT);
    }

    @Test
    public void a_noScoreIsRefusedAndTheNumberMustHaveElevenDigits() throws Exception
    {
        upload();
        // A zero score is refused with a message that closes back to state 20.
        closeMessage(20);
        assertEquals("您目前的成绩为0，不能上传", message());
        set("score", 4321);
        upload();
        waitState(14);
        // Ten digits keep the text box open at state 14.
        textBoxStays("1381234567", 14);
        answerTextBox("", "返回");
        waitState(20);
    }

    @Test
    public void b_uploadShowsTheServersAnswerThenTheTitle() throws Exception
    {
        HttpServer server = ScoreServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port 0 lets the system choose a free port, which the proxy setting then names.
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        try
        {
            upload();
            waitState(14);
            answerTextBox("13812345678", "确定");
            waitFor("the server's answer", new Condition() {
                public boolean holds() throws Exception
                {
                    return StrategyGameCanvas.gameState == 17 && "上传得分".equals(get("reportText"));
                }
            });
            assertEquals("成绩4321已上传排名第1名，共1个成绩", message());
            closeMessage(3);
            // The eleven digits are stored in the para record from byte 30 as 22 UTF-16LE bytes.
            assertEquals("13812345678", new String(MenusTest.record("para"), 30, 22, "UTF-16LE"));
        }
        finally
        {
            server.stop(0);
        }
    }
}
