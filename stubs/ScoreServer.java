// STAND-IN for the game's online score server (the real one is the game company's, not rebuilt here).
// Keeps the top list in memory and answers the form the game (OnlineCanvas) reads:
//   GET /score                    -> "0#" then "NAME#SCORE#" for each of the top 5 ("-#0#" for an empty place)
//   GET /score?name=NAME&score=N  -> adds the score, answers its rank (1 = best) and the top 5 the same way
// Run (JDK 17): java stubs/ScoreServer.java 8765    -- listens on 127.0.0.1 only;
// the JAD's URL_HS_ONLINE is then http://127.0.0.1:8765/score
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    public static void main(String[] args) throws Exception {
        List<String[]> list = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/score", exchange -> {
            Map<String, String> query = new HashMap<>();
            String q = exchange.getRequestURI().getQuery();
            for (String pair : q == null ? new String[0] : q.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            StringBuilder answer = new StringBuilder();
            synchronized (list) {
                int rank = 0;
                if (query.containsKey("name") && query.containsKey("score")) {
                    int score = Integer.parseInt(query.get("score"));
                    while (rank < list.size() && Integer.parseInt(list.get(rank)[1]) > score) {
                        rank++;
                    }
                    list.add(rank++, new String[]{query.get("name").replace("#", ""), "" + score});
                }
                answer.append(rank).append('#');
                for (int i = 0; i < 5; i++) {
                    String[] entry = i < list.size() ? list.get(i) : new String[]{"-", "0"};
                    answer.append(entry[0]).append('#').append(entry[1]).append('#');
                }
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("score server stand-in on http://127.0.0.1:" + args[0] + "/score");
    }
}
