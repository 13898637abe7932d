package net;

/**
 * Central, single source of truth for "who am I?" across the app.
 *
 * Returns the manually-chosen debug nickname (see {@link DebugAccount}) when
 * debug mode is active, otherwise the nickname saved with the real website
 * login.
 *
 * When NEITHER is available, methods return an empty/safe default ("" or false).
 * This class is only responsible for what to DISPLAY, not for DECIDING access.
 */
public final class CurrentUser {

    private CurrentUser() {}

    /**
     * The nickname to display/send as "chi sei". Never null.
     * Returns the debug nickname while debug mode is active, otherwise the
     * last known nickname of the real account (empty if none).
     */
    public static String getUsername() {
        // Debug mode takes priority over a stored real login, so the debug nickname is shown even
        // when a website account is saved.
        if (DebugAccount.isActive()) {
            String u = DebugAccount.getUsername();
            // The name is null when debug was enabled by the JVM property but no nickname was
            // chosen yet; "" keeps the never-null promise.
            return u != null ? u : "";
        }
        return VJAccountLogin.lastKnownUsername();
    }

    /** True when the app is currently running in debug-login mode. */
    public static boolean isDebug() {
        return DebugAccount.isActive();
    }
}
