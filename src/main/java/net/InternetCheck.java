package net;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Quick reachability test of the project's site ({@link VJSite#BASE_URL}'s host and port).
 */
public final class InternetCheck {

    private InternetCheck() {}

    private static final int TIMEOUT_MS = 1500;

    /**
     * True when the site's host accepts a TCP connection. Callers run this on the event thread, so
     * the name lookup and connect run on a daemon thread and the wait is bounded by TIMEOUT_MS.
     */
    public static boolean isOnline() {
        URI u = URI.create(VJSite.BASE_URL);
        int port = u.getPort() >= 0 ? u.getPort() : "http".equalsIgnoreCase(u.getScheme()) ? 80 : 443;
        FutureTask<Boolean> probe = new FutureTask<>(() -> {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(u.getHost(), port), TIMEOUT_MS);
                return true;
            }
        });
        Thread t = new Thread(probe, "internet-check");
        t.setDaemon(true);
        t.start();
        try {
            return probe.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return false;
        }
    }
}
