package net;

/**
 * Whole-application network kill-switch.
 *
 * When enabled, features guarded by {@link NetGuard} show the "offline"
 * message instead of trying to connect.
 */
public final class OfflineMode {

    private OfflineMode() {
    }

    /**
     * Volatile so a toggle from one thread is seen by NetGuard checks on others.
     */
    private static volatile boolean offline = false;

    public static boolean isOffline() {
        return offline;
    }

    public static void set(boolean value) {
        offline = value;
    }
}
