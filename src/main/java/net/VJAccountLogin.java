package net;

import collab.CollabJson;

import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

/**
 * "Log in with your website account" flow for the desktop app.
 *
 * The app opens the default browser on the website's login page and — via a
 * temporary local-only callback listener — gets a code back that it exchanges
 * with the website for a DEVICE TOKEN. That device token is saved locally and
 * used for later sign-ins, so the browser is needed again only after the
 * stored token is cleared.
 *
 * This is a plain static helper with no UI of its own.
 */
public final class VJAccountLogin {

    private VJAccountLogin() {}

    private static final Preferences PREFS =
            Preferences.userNodeForPackage(VJAccountLogin.class);
    private static final String TOKEN_KEY = "vj.device.token";
    private static final String USERNAME_KEY = "vj.device.username";
    private static final String EMAIL_KEY = "vj.device.email";

    /** True if a device token is already saved from a previous sign-in. */
    public static boolean hasStoredToken() {
        return !PREFS.get(TOKEN_KEY, "").isEmpty();
    }

    /** The saved device token, or empty string if none yet. */
    public static String getStoredToken() {
        return PREFS.get(TOKEN_KEY, "");
    }

    /** Forget the saved token — next sign-in will open the browser again. */
    public static void clearToken() {
        // All three keys are removed together, so the username and email never outlive the token.
        PREFS.remove(TOKEN_KEY);
        PREFS.remove(USERNAME_KEY);
        PREFS.remove(EMAIL_KEY);
    }

    /** Last-known nickname saved alongside the token, or empty if none yet. */
    public static String lastKnownUsername() {
        return PREFS.get(USERNAME_KEY, "");
    }

    /** Last-known email saved alongside the token, or empty if none yet. */
    public static String lastKnownEmail() {
        return PREFS.get(EMAIL_KEY, "");
    }

    /**
     * Re-checks with the website that the stored token is still valid. If it
     * is, returns the account data and refreshes the saved username/email.
     * On any failure the stored token is cleared and null is returned; null is
     * also returned when no token is stored.
     *
     * Blocking: call from a background thread.
     */
    public static Map<String, Object> verifyStoredToken() {
        String token = PREFS.get(TOKEN_KEY, "");
        // With no token, nothing is sent and nothing is cleared.
        if (token.isEmpty()) return null;
        try {
            Map<String, Object> resp = HttpJson.post(VJSite.AUTH_API, CollabJson.obj(
                    "action", "desktop_verify", "token", token));
            Map<String, Object> data = CollabJson.asMap(resp.get("data"));
            Object u = data.get("username");
            if (u != null) PREFS.put(USERNAME_KEY, String.valueOf(u));
            Object em = data.get("email");
            if (em != null) PREFS.put(EMAIL_KEY, String.valueOf(em));
            return data;
        } catch (Exception e) {
            clearToken();
            return null;
        }
    }

    /**
     * Full browser-based sign-in flow as described above.
     *
     * Blocks until the callback is received or {@code timeoutSeconds} pass.
     * Returns the account data (e.g. "deviceToken", "username", "email") on
     * success, or null on cancel/timeout. On success the token, username and
     * email are ALSO already saved — callers don't need to save them again.
     *
     * Other failures (opening the browser, the code exchange, ...) are
     * rethrown as IOException.
     */
    public static Map<String, Object> loginViaBrowser(int timeoutSeconds) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = server.getAddress().getPort();
        CompletableFuture<String> codeFuture = new CompletableFuture<>();
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        String callbackPath = "/callback/" + Base64.getUrlEncoder().withoutPadding().encodeToString(nonce);

        // The page is written before the future completes, so the browser gets its reply even
        // though the waiting thread resumes right away.
        server.createContext("/callback", exchange -> {
            // Only requests to this sign-in's own unguessable path are accepted.
            if (!callbackPath.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String query = exchange.getRequestURI().getQuery();
            // A callback without a "code" parameter completes with null, which is treated as a
            // cancel.
            String authCode = queryParam(query, "code");
            String html = "<html><body style=\"font-family:sans-serif;background:#111;color:#eee;text-align:center;padding-top:80px\">"
                    + "<h2>" + (authCode != null ? "Login completato ✔" : "Login annullato") + "</h2>"
                    + "<p>Puoi chiudere questa scheda e tornare a VisualJava.</p></body></html>";
            byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
            // Only the first callback counts; later completions of the future are ignored.
            codeFuture.complete(authCode);
        });
        server.start();

        try {
            String callback = "http://127.0.0.1:" + port + callbackPath;
            String url = VJSite.AUTH_PAGE + "?desktop=1&callback="
                    + java.net.URLEncoder.encode(callback, "UTF-8");
            Desktop.getDesktop().browse(new URI(url));

            String code;
            try {
                // A timeout, interruption or failure while waiting all end in null, not an
                // exception.
                code = codeFuture.get(timeoutSeconds, TimeUnit.SECONDS);
            } catch (Exception timeoutOrCancel) {
                return null; // no answer in time
            }
            if (code == null) return null;

            Map<String, Object> resp = HttpJson.post(VJSite.AUTH_API, CollabJson.obj(
                    "action", "desktop_exchange", "code", code));
            Map<String, Object> data = CollabJson.asMap(resp.get("data"));
            Object token = data.get("deviceToken");
            // The token is saved only if the response carries one, and username and email
            // likewise.
            if (token != null) PREFS.put(TOKEN_KEY, String.valueOf(token));
            Object u = data.get("username");
            if (u != null) PREFS.put(USERNAME_KEY, String.valueOf(u));
            Object em = data.get("email");
            if (em != null) PREFS.put(EMAIL_KEY, String.valueOf(em));
            return data;
        } catch (Exception e) {
            // Every failure, including an IOException, comes out wrapped in a new IOException.
            throw new IOException(e);
        } finally {
            // This runs on every path, including the null returns, so the local port is always
            // released.
            server.stop(0);
        }
    }

    private static String queryParam(String query, String key) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            // Pairs without "=" are skipped, and the first matching key wins.
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            if (pair.substring(0, eq).equals(key)) {
                try {
                    // Example: "code=a%20b" yields "a b"; if decoding fails, the raw text after
                    // "=" is returned.
                    return java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (Exception e) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }
}
