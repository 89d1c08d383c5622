// Stand-in for the session server at apiBase, which is not part of this repository: a relay of
// JSON messages per session code between its two sides, on the JDK's HTTP server at 127.0.0.1.
package sessionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST /rtc/CODE stores a message {"from": "sender"|"viewer", "type": ...} and numbers it ("seq");
 * GET /rtc/CODE?for=SIDE&after=N returns {"messages": [...]}, the other side's messages after seq N.
 */
public final class SessionServer {
    private static final Pattern FROM = Pattern.compile("\"from\"\\s*:\\s*\"(sender|viewer)\"");
    private static final Pattern PARAM = Pattern.compile("(?:^|&)(for|after)=([^&]*)");

    private final HttpServer http;
    /** Per session code, each message as {from, JSON text with its seq}. */
    private final Map<String, List<String[]>> sessions = new HashMap<>();

    public SessionServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/rtc/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized int store(String code, String from, String json) {
        List<String[]> messages = sessions.computeIfAbsent(code, k -> new ArrayList<>());
        int seq = messages.size() + 1;
        messages.add(new String[] { from, "{\"seq\":" + seq + "," + json.substring(1) });
        return seq;
    }

    private synchronized String fetch(String code, String side, int after) {
        List<String[]> messages = sessions.getOrDefault(code, List.of());
        List<String> out = new ArrayList<>();
        for (int i = Math.max(0, after); i < messages.size(); i++) {
            if (!messages.get(i)[0].equals(side)) out.add(messages.get(i)[1]);
        }
        return "{\"messages\":[" + String.join(",", out) + "]}";
    }

    private void handle(HttpExchange ex) throws IOException {
        String code = ex.getRequestURI().getPath().substring("/rtc/".length());
        int status = 200;
        String body;
        if ("POST".equals(ex.getRequestMethod())) {
            String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            Matcher from = FROM.matcher(json);
            if (code.isEmpty() || !json.startsWith("{") || !from.find()) {
                status = 400;
                body = "{\"error\":\"a session code and a JSON message with from sender or viewer are needed\"}";
            } else {
                body = "{\"seq\":" + store(code, from.group(1), json) + "}";
            }
        } else if ("GET".equals(ex.getRequestMethod())) {
            String side = null;
            int after = 0;
            Matcher p = PARAM.matcher(ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery());
            while (p.find()) {
                if (p.group(1).equals("for")) side = p.group(2);
                else after = Integer.parseInt(p.group(2));
            }
            if (side == null) {
                status = 400;
                body = "{\"error\":\"for is needed\"}";
            } else {
                body = fetch(code, side, after);
            }
        } else {
            status = 405;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        new SessionServer(port);
        System.out.println("session server on http://127.0.0.1:" + port + "/rtc/");
    }
}
