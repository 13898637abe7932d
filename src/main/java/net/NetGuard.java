package net;

import java.awt.Component;

import javax.swing.JOptionPane;

import ui.VJLang;

/**
 * Central gate for features that depend on a live internet connection.
 *
 * When offline mode is on or the network is unreachable, a single
 * consistent message is shown instead of each feature failing on its own.
 */
public final class NetGuard {

    private NetGuard() {
    }

    /**
     * @param parent component used as parent for the error dialog
     * @return true if network features may run,
     *         false otherwise (an informative dialog has already been shown)
     */
    public static boolean check(Component parent) {
        // The kill-switch is checked first, so offline mode shows its own message without probing
        // the network at all.
        if (OfflineMode.isOffline()) {
            JOptionPane.showMessageDialog(parent,
                    VJLang.t("net.offlinemode.message"),
                    VJLang.t("net.offlinemode.title"),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // Both failure branches show their dialog before returning false, so callers must not show
        // another one.
        if (!InternetCheck.isOnline()) {
            JOptionPane.showMessageDialog(parent,
                    VJLang.t("net.offline.message"),
                    VJLang.t("net.offline.title"),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }
}
