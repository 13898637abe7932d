/*
 * Makes blocking HTTP calls through HttpURLConnection and returns whole response bodies as bytes.
 * The GET variants and the form POST all go through request, which sets a fixed connect timeout
 * and the given read timeout, sends any body, checks the status and reads the reply. The
 * connection is disconnected in every case. safe reduces a URL for messages, so failures don't
 * expose query strings or credentials.
 */
package worldmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP for tiles, Overpass and the OSM API. A status outside 2xx throws an IOException
 * whose message starts with "HTTP &lt;code&gt;".
 */
public final class Http {

    private Http() {}

    /**
     * The connect timeout is the same for every call; only the read timeout can be set by callers.
     */
    static final int CONNECT_TIMEOUT_MS = 10_000;
    static final int READ_TIMEOUT_MS = 20_000;

    /** GET with the default read timeout (tiles). */
    public static byte[] get(String url) throws IOException {
        return request(url, null, null, READ_TIMEOUT_MS);
    }

    /** GET with a caller-chosen read timeout, for slow API calls. */
    public static byte[] getLong(String url, int readTimeoutMs) throws IOException {
        return request(url, null, null, readTimeoutMs);
    }

    /** POST of one form field (key=value, URL-encoded), e.g. Overpass "data". */
    public static byte[] postFormLong(String url, String key, String value, int readTimeoutMs) throws IOException {
        // Key and value are each encoded as UTF-8, so a value of [out:json] is sent as
        // %5Bout%3Ajson%5D.
        String form = URLEncoder.encode(key, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(value, StandardCharsets.UTF_8);
        return request(url, "application/x-www-form-urlencoded; charset=UTF-8",
                form.getBytes(StandardCharsets.UTF_8), readTimeoutMs);
    }

    /**
     * GET when body is null, else POST of body with the given content type. Returns the response
     * body of a 2xx reply.
     */
    public static byte[] request(String url, String contentType, byte[] body, int readTimeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(readTimeoutMs);
            // A null body leaves the default GET method; contentType is only used on this path.
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = c.getOutputStream()) { out.write(body); }
            }
            int code = c.getResponseCode();
            // A non-2xx reply is not read; the message carries only the code and the reduced URL.
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " da " + safe(url));
            // The whole body is read into memory.
            try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
        } finally {
            c.disconnect();
        }
    }

    /** The url for messages and logs: scheme, host, port and path, without query or user info. */
    public static String safe(String url) {
        try {
            URI u = URI.create(url);
            // A URL with no host, such as a relative one, is returned unchanged; malformed syntax
            // makes URI.create throw, which leads to the placeholder.
            if (u.getHost() == null) return url;
            return u.getScheme() + "://" + u.getHost() + (u.getPort() < 0 ? "" : ":" + u.getPort())
                    + (u.getRawPath() == null ? "" : u.getRawPath());
        } catch (IllegalArgumentException e) {
            return "(url non valido)";
        }
    }
}
