/*
 * Starts a local JDK HttpServer on a free port and checks HttpJson against it: a POST to /echo
 * comes back wrapped under "data", while a GET answered with HTML at status 200, or with any body
 * at status 500, must raise IOException.
 */
package net;

import collab.CollabJson;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.*;

public class HttpJsonTest {

    @Test
    public void postSendsJsonAndBadRepliesThrowIOException() throws IOException {
        // Port 0 lets the system choose a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // /echo puts the raw request body as the value of "data", so the reply only parses as
            // JSON if post sent valid JSON.
            byte[] out = (path.equals("/echo") ? "{\"data\":" + in + "}" : "<html>oops</html>")
                    .getBytes(StandardCharsets.UTF_8);
            // The length is in bytes, not characters, so it stays right for any UTF-8 body.
            ex.sendResponseHeaders(path.equals("/fail") ? 500 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Map<String, Object> resp = HttpJson.post(base + "/echo",
                    CollabJson.obj("action", "desktop_verify", "token", "t1"));
            assertEquals("t1", CollabJson.asMap(resp.get("data")).get("token"));
            for (String path : new String[]{"/html", "/fail"}) {
                try {
                    HttpJson.get(base + path);
                    fail(path + " accepted");
                } catch (IOException expected) {
                    // callers such as the online extension list show the message
                }
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
