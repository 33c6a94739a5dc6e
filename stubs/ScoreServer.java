/*
 * Stand-in for the game's score server (the upload URL in StrategyGameCanvas). It listens on
 * 127.0.0.1 at the port given; the game reaches it through -Dhttp.proxyHost/-Dhttp.proxyPort.
 * Each upload needs a score and a mobileid; the score is kept, and the answer tells it and its
 * place among all scores kept so far.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler
{
    private final List<Integer> scores = new ArrayList<Integer>();

    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/weiqi/upload.jsp", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]));
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        String score = null, phone = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&"))
        {
            if (pair.startsWith("score="))
                score = pair.substring(6);
            else if (pair.startsWith("mobileid="))
                phone = pair.substring(9);
        }
        String answer;
        int code = 200;
        try
        {
            int value = Integer.parseInt(score);
            if (phone == null || phone.length() == 0)
                throw new NumberFormatException();
            int place = 1;
            synchronized (this)
            {
                scores.add(value);
                for (int kept : scores)
                    if (kept > value)
                        place++;
                answer = "成绩" + value + "已上传\n排名第" + place + "名，共" + scores.size() + "个成绩\n";
            }
        }
        catch (NumberFormatException e)
        {
            code = 400;
            answer = "上传的成绩不正确\n";
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
