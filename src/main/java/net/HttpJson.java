package net;

import collab.CollabJson;
import worldmap.Http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * JSON over HTTP for the site's PHP API. Network errors, a status outside 2xx and a reply that is
 * not a JSON object all throw IOException.
 */
public final class HttpJson {

    private HttpJson() {}

    private static final int TIMEOUT_MS = 20_000;

    public static Map<String, Object> get(String url) throws IOException {
        return CollabJson.parseObject(new String(Http.request(url, null, null, TIMEOUT_MS), StandardCharsets.UTF_8));
    }

    /** POSTs body as a JSON object and returns the parsed reply. */
    public static Map<String, Object> post(String url, Map<String, Object> body) throws IOException {
        byte[] raw = Http.request(url, "application/json; charset=UTF-8",
                CollabJson.encode(body).getBytes(StandardCharsets.UTF_8), TIMEOUT_MS);
        return CollabJson.parseObject(new String(raw, StandardCharsets.UTF_8));
    }
}
