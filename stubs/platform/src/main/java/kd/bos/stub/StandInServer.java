// Stand-in of servers outside this program (HTTP on 127.0.0.1): answers from what a run loads into it, keeps what it is sent.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Binds an HttpServer to a free loopback port and records each request as a map of method, path,
 * raw query, lowercased headers and UTF-8 body, then answers with the handler's result: a string
 * as plain text, anything else as fastjson JSON, and a RuntimeException's message with status 500.
 * getUrl reports the chosen port, and stop halts the server at once.
 */
public class StandInServer {

    private final HttpServer server;
    private final Function<Map<String, Object>, Object> handler;
    private final List<Map<String, Object>> received = Collections.synchronizedList(new ArrayList<>());

    /**
     * answers: key "METHOD /path?query", "/path?query", "METHOD /path" or "/path" (first found wins); a value that
     * is a list under a key ending in "*" is answered one item a call (the last repeats). No key: the request is echoed.
     */
    public static StandInServer start(Map<String, Object> answers) throws IOException {
        Map<String, Integer> calls = new java.util.concurrent.ConcurrentHashMap<>();
        return start(req -> {
            String path = (String) req.get("path");
            String query = (String) req.get("query");
            String full = query == null ? path : path + "?" + query;
            for (String key : new String[] { req.get("method") + " " + full, full, req.get("method") + " " + path, path }) {
                if (answers.containsKey(key)) {
                    return answers.get(key);
                }
                if (answers.get(key + "*") instanceof List) {
                    List<?> seq = (List<?>) answers.get(key + "*");
                    int n = calls.merge(key, 1, Integer::sum);
                    return seq.get(Math.min(n, seq.size()) - 1);
                }
            }
            return req;
        });
    }

    public static StandInServer start(Function<Map<String, Object>, Object> handler) throws IOException {
        return new StandInServer(handler);
    }

    private StandInServer(Function<Map<String, Object>, Object> handler) throws IOException {
        this.handler = handler;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, Object> req = new LinkedHashMap<>();
        req.put("method", ex.getRequestMethod());
        req.put("path", ex.getRequestURI().getPath());
        req.put("query", ex.getRequestURI().getRawQuery());
        Map<String, String> headers = new LinkedHashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(",", v)));
        req.put("headers", headers);
        try (InputStream in = ex.getRequestBody()) {
            req.put("body", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        received.add(req);
        Object answer;
        int status = 200;
        try {
            answer = handler.apply(req);
        } catch (RuntimeException e) {
            answer = e.getMessage();
            status = 500;
        }
        byte[] body = (answer instanceof String ? (String) answer : JSON.toJSONString(answer)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/plain;charset=UTF-8" : "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Map<String, Object>> getReceived() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }
}
