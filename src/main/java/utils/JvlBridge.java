/*
 * Client for the local JVL service on loopback port JvlLauncher.JVL_PORT. Each call opens a fresh
 * socket, sends one JSON line holding a type and a fixed corrId, reads one reply line and parses
 * it with MiniJson. Connection failures, timeouts and a closed stream all become null, which the
 * wrappers turn into an empty list, null or false.
 */
package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class JvlBridge {
    private JvlBridge() {}

    /**
     * The JSON is built by hand. String values escape backslash and quote; any other value is
     * appended through its toString, so numbers and booleans come out as bare literals.
     * apiInfo("a\"b") sends {"type":"API_INFO","corrId":"panel","name":"a\"b"}.
     */
    private static Map<String, Object> request(String type, Map<String, Object> extra, int timeoutMs) {
        try (var socket = new Socket()) {
            // timeoutMs bounds the connect and, once set below, the read separately; apiList can
            // therefore wait about 2000 ms for each.
            socket.connect(new InetSocketAddress("127.0.0.1", JvlLauncher.JVL_PORT), timeoutMs);
            PrintWriter out = new PrintWriter(
                    new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            var json = new StringBuilder("{\"type\":\"").append(type).append("\",\"corrId\":\"panel\"");
            if (extra != null) {
                for (var e : extra.entrySet()) {
                    json.append(",\"").append(e.getKey()).append("\":");
                    Object v = e.getValue();
                    if (v instanceof String s) {
                        json.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                    } else {
                        json.append(v);
                    }
                }
            }
            json.append('}');
            out.println(json);
            out.flush();
            // A slow reply raises SocketTimeoutException, which is an IOException, so the caller
            // gets null.
            socket.setSoTimeout(timeoutMs);
            var line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
                    .readLine();
            // Only the first reply line is read; a stream closed before any line gives null.
            return line == null ? null : MiniJson.parseObject(line);
        } catch (IOException e) {
            return null;
        }
    }

    public static Map<String, Object> status() {
        return request("STATUS", null, 1500);
    }

    public static List<String> apiList() {
        Map<String, Object> r = request("API_LIST", null, 2000);
        if (r == null) return List.of();
        // A reply without "apis" yields an empty list, and each entry is turned into text with
        // String.valueOf.
        var raw = (List<Object>) r.getOrDefault("apis", List.of());
        var out = new ArrayList<String>();
        for (var o : raw) out.add(String.valueOf(o));
        return out;
    }

    public static Map<String, Object> apiInfo(String name) {
        Map<String, Object> r = request("API_INFO", Map.of("name", name), 2000);
        // The reply is returned only when "ok" is exactly Boolean.TRUE; a missing or false flag
        // gives null.
        return r != null && Boolean.TRUE.equals(r.get("ok")) ? r : null;
    }

    public static boolean apiDelete(String name) {
        Map<String, Object> r = request("API_DESTROY", Map.of("name", name), 2000);
        return r != null && Boolean.TRUE.equals(r.get("ok"));
    }

    public static List<String> logs() {
        Map<String, Object> r = request("LOGS", null, 2000);
        if (r == null) return List.of();
        var raw = (List<Object>) r.getOrDefault("lines", List.of());
        var out = new ArrayList<String>();
        for (var o : raw) out.add(String.valueOf(o));
        return out;
    }
}
