// Stand-in for the cloud's stream mixing HTTP API, which can't be reached from here: a small
// server on a loopback port that checks the sign and keeps or drops mix sessions.
package mixapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.utils.TCUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MixApiServer {
    /** Kept sessions: mix_stream_session_id to its input_stream_list. */
    public final Map<String, JSONArray> sessions = new ConcurrentHashMap<>();
    private final String mKey;
    private final HttpServer mServer;

    /**
     * Starts on a free loopback port and points the JVM's HTTP proxy at it, so that any http://
     * address the code calls reaches this server.
     */
    public MixApiServer(String key) throws IOException {
        mKey = key;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        System.setProperty("http.proxyHost", mServer.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] answer = decide(query, body);
        System.out.println("mixapi " + answer[1] + ": " + answer[2]);
        JSONObject reply = new JSONObject();
        reply.put("code", Integer.parseInt(answer[0]));
        reply.put("message", answer[1]);
        reply.put("merge_code", Integer.parseInt(answer[0]));
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Returns {code, message, what was done}. */
    private String[] decide(Map<String, String> query, String body) {
        String expected;
        try {
            // The sign is checked as MD5 of key plus t, but t is never compared with the clock,
            // whereas the cloud API rejects a request whose t has passed.
            expected = TCUtils.getMD5Encryption(mKey + query.get("t"));
        } catch (IOException e) {
            return new String[]{"500", "internal error", e.toString()};
        }
        if (!expected.equals(query.get("sign"))) {
            return new String[]{"401", "bad sign", "t=" + query.get("t") + " sign=" + query.get("sign")};
        }
        JSONObject para;
        try {
            para = JSON.parseObject(body).getJSONObject("interface").getJSONObject("para");
        } catch (RuntimeException e) {
            para = null;
        }
        if (para == null) {
            return new String[]{"400", "bad body", body};
        }
        String session = para.getString("mix_stream_session_id");
        String command = para.getString("interface");
        if (session == null || session.isEmpty()) {
            return new String[]{"402", "missing session id", command};
        }
        if ("mix_streamv2.start_mix_stream_advanced".equals(command)) {
            JSONArray inputs = para.getJSONArray("input_stream_list");
            if (inputs == null || inputs.isEmpty()) {
                return new String[]{"403", "empty input list", session};
            }
            sessions.put(session, inputs);
            return new String[]{"0", "ok", "mix " + session + " " + inputs.toJSONString()};
        }
        if ("mix_streamv2.cancel_mix_stream".equals(command)) {
            if (sessions.remove(session) == null) {
                return new String[]{"404", "unknown session", session};
            }
            return new String[]{"0", "ok", "cancel " + session};
        }
        return new String[]{"400", "bad body", "unknown interface " + command};
    }
}
