/*
 * Starts the application and decides whether it runs signed in or offline before the main window
 * appears. main calls utils.JvlLauncher.startIfNeeded, shows a splash on the Swing event thread,
 * and waits three seconds on a background thread. It then returns to the event thread to close the
 * splash, run loginGate and only afterwards create MainFrame. loginGate loops until the user picks
 * offline mode, a stored token verifies, or a browser login returns data, and it sets
 * net.OfflineMode to match.
 */
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ui.MainFrame;

public class Main {
    public static void main(String[] args) {
        utils.JvlLauncher.startIfNeeded();
        SwingUtilities.invokeLater(() -> {
            ui.SplashScreen splash = new ui.SplashScreen();
            splash.setVisible(true);
            // The three-second wait runs off the event thread so the splash keeps painting; the
            // follow-up is posted back with invokeLater because Swing components must be touched
            // on the event thread.
            new Thread(() -> {
                try { Thread.sleep(3000); } catch (InterruptedException e) {}
                SwingUtilities.invokeLater(() -> {
                    splash.dispose();
                    loginGate();          // ← VJ Account / offline gate
                    new MainFrame();
                });
            }).start();
        });
    }

    /**
     * Ensures the user is either logged in with a valid VJ Account
     * or has explicitly chosen Offline Mode before the Hub opens.
     * If no valid session exists, a modal dialog blocks execution
     * until the user makes a choice. If there's no Internet, the
     * dialog offers Retry/Offline buttons.
     */
    private static void loginGate() {
        ui.VJLang.load();
        while (true) {
            if (!net.InternetCheck.isOnline()) {
                Object[] opts = {
                    ui.VJLang.t("login.gate.retry"),
                    ui.VJLang.t("login.gate.offline")
                };
                int choice = JOptionPane.showOptionDialog(null,
                        ui.VJLang.t("net.offline.message"),
                        ui.VJLang.t("net.offline.title"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                        null, opts, opts[0]);
                // Index 1 is the second (offline) button; closing the dialog yields -1, which
                // falls through to continue and retries the connectivity check.
                if (choice == 1) { net.OfflineMode.set(true); return; }
                continue;
            }
            // Connectivity is confirmed here, so any offline flag is cleared before a stored or
            // fresh login is tried.
            net.OfflineMode.set(false);
            if (net.VJAccountLogin.hasStoredToken()) {
                java.util.Map<String, Object> data = net.VJAccountLogin.verifyStoredToken();
                // A non-null result means the stored session is accepted and no dialog is shown; a
                // null result falls through to the login prompt.
                if (data != null) return;
            }
            // Show the login gate dialog
            Object[] opts = {
                ui.VJLang.t("login.gate.login"),
                ui.VJLang.t("login.gate.offline")
            };
            int choice = JOptionPane.showOptionDialog(null,
                    ui.VJLang.t("login.gate.message"),
                    ui.VJLang.t("login.prompt.title"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, opts, opts[0]);
            // As above, closing this dialog returns -1 rather than 1, so it proceeds to the
            // browser login instead of offline mode.
            if (choice == 1) { net.OfflineMode.set(true); return; }
            try {
                java.util.Map<String, Object> data = net.VJAccountLogin.loginViaBrowser(180);
                // A null result counts as a cancelled login; after the message the loop restarts,
                // checking connectivity again first.
                if (data == null) {
                    JOptionPane.showMessageDialog(null,
                            ui.VJLang.t("login.gate.cancelled"),
                            ui.VJLang.t("login.prompt.title"), JOptionPane.WARNING_MESSAGE);
                    continue;
                }
                JOptionPane.showMessageDialog(null,
                        ui.VJLang.t("login.success.message") + " " + data.getOrDefault("username", ""),
                        ui.VJLang.t("login.success.title"), JOptionPane.INFORMATION_MESSAGE);
                return;
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null,
                        ui.VJLang.t("login.error.message") + ex.getMessage(),
                        ui.VJLang.t("login.error.title"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
