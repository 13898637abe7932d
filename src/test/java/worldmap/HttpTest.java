/*
 * Runs an in-process HttpServer on a free loopback port that echoes each request body, answering
 * 200 for /echo and 400 for every other path. This checks how Http encodes a form POST and what
 * its error message contains for a non-2xx reply. The server is started before each test and
 * stopped after it.
 */
package worldmap;

import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

public class HttpTest {

    private HttpServer server;
    private String base;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            int code = ex.getRequestURI().getPath().equals("/echo") ? 200 : 400;
            // A length of -1 sends no body; 0 would select chunked encoding instead.
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() { server.stop(0); }

    @Test
    public void formPostIsEncodedAndNon2xxMessageHoldsTheCode() throws IOException {
        byte[] echoed = Http.postFormLong(base + "/echo", "data", "[out:json];way(1 2)", 2000);
        // Brackets, colon, semicolon and parentheses are percent-encoded and the space becomes +.
        assertEquals("data=%5Bout%3Ajson%5D%3Bway%281+2%29", new String(echoed, StandardCharsets.UTF_8));
        try {
            Http.getLong(base + "/api/0.6/map.json?bbox=1,2,3,4", 2000);
            fail("400 accepted");
        } catch (IOException e) {
            // RoadImporter.apiArea quarters the area when the message contains "400"
            assertTrue(e.getMessage(), e.getMessage().contains("400"));
            // The message holds the status code but not the query string, since "bbox" is absent
            // from it.
            assertFalse(e.getMessage().contains("bbox"));
        }
    }
}
