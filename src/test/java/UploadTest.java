import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class UploadTest extends GameHarness
{
    @Test
    public void uploadShowsTheServersAnswerThenTheTitle() throws Exception
    {
        HttpServer server = ScoreServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        try
        {
            set("score", 4321);
            press(SELECT);
            waitState(20);
            press(UP, 2);
            press(SELECT);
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
        }
        finally
        {
            server.stop(0);
        }
    }
}
