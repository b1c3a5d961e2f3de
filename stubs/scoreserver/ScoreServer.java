package scoreserver;

import com.jalrorel.game.zumzumia.Checksum;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the game's score server, which cannot be had, on 127.0.0.1 only. GET /score?q=...
 * takes a score as ServerClient sends it and answers "id|rank|count|best" (id -1 when the score
 * falls outside the top 20 of its table); GET /table?table=... answers with the table as a page;
 * every other address answers 200, so with the JVM's http.proxyHost/http.proxyPort aimed here it
 * also answers the start-up connectivity check. A plain socket server, because the JDK's
 * HttpServer turns away the proxy request for "http://host" (no path). Scores live in memory.
 */
public final class ScoreServer
{
    static final int TOP = 20;
    private static ServerSocket socket;
    private static Thread thread;
    /** table name to its entries, best first; an entry is {id, name, score}. */
    private static final Map<String, List<Object[]>> tables = new HashMap<>();
    private static int nextId;

    /** Starts with empty tables on 127.0.0.1:port. */
    public static synchronized void start(int port) throws Exception
    {
        tables.clear();
        nextId = 1;
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(ScoreServer::serve, "ScoreServer");
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized void stop() throws Exception
    {
        if (socket == null) return; // never started (an offline run)
        socket.close();
        thread.join();
    }

    /** java scoreserver.ScoreServer [port]: runs until killed. */
    public static void main(String[] args) throws Exception
    {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8777);
        thread.join();
    }

    private static void serve()
    {
        ServerSocket s = socket;
        while (!s.isClosed())
        {
            try (Socket client = s.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                String target = in.readLine().split(" ")[1];
                while (in.readLine().length() > 0) { } // headers
                int code = 200;
                String type = "text/plain", body = "";
                try
                {
                    URI uri = new URI(target);
                    if ("/score".equals(uri.getPath()))
                        body = score(uri.getQuery().substring(2)) + "\n";
                    else if ("/table".equals(uri.getPath()))
                    {
                        type = "text/html";
                        body = page(uri.getRawQuery());
                    }
                }
                catch (Exception e)
                {
                    code = 400;
                }
                byte[] bytes = body.getBytes("UTF-8");
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Bad Request") + "\r\nContent-Type: " + type
                        + "; charset=UTF-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                out.write(bytes);
                out.flush();
            }
            catch (Exception e)
            {
                // closed by stop(), or a client that went away
            }
        }
    }

    /** q is the Base64 text of the request ServerClient writes; fails when the checksum does not match. */
    private static synchronized String score(String q) throws Exception
    {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(q)));
        data.readInt(); // version
        int user = data.readInt();
        String table = data.readUTF(), name = data.readUTF();
        int score = data.readInt();
        if (!data.readUTF().equals(Checksum.compute(table + user + name + score)))
            throw new Exception("checksum");
        List<Object[]> list = tables.computeIfAbsent(table, k -> new ArrayList<>());
        int rank = 0; // equal scores rank below the earlier ones
        while (rank < list.size() && (Integer) list.get(rank)[2] >= score)
            rank++;
        int id = -1;
        if (rank < TOP)
        {
            id = nextId++;
            list.add(rank, new Object[]{id, name, score});
            if (list.size() > TOP)
                list.remove(TOP);
        }
        return id + "|" + (rank + 1) + "|" + list.size() + "|" + list.get(0)[2];
    }

    /** The table named by the table parameter, best first; the row of record_id is bold. */
    private static synchronized String page(String query) throws Exception
    {
        Map<String, String> p = new HashMap<>();
        for (String pair : query.split("&"))
        {
            int eq = pair.indexOf('=');
            p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String table = p.get("table");
        StringBuilder sb = new StringBuilder("<html><body><h1>" + html(table) + "</h1><ol>\n");
        for (Object[] e : tables.getOrDefault(table, new ArrayList<>()))
        {
            String row = html((String) e[1]) + " " + e[2];
            sb.append("<li>").append(e[0].toString().equals(p.get("record_id")) ? "<b>" + row + "</b>" : row).append("</li>\n");
        }
        return sb.append("</ol></body></html>\n").toString();
    }

    private static String html(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
