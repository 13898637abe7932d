package net;

import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * Debug-only "login" used for local development/testing.
 *
 * Enabled by the JVM property {@code -Dvj.debug.login=true}, or once a debug
 * nickname has been chosen via {@link #promptUsername()}.
 *
 * In debug mode, instead of the real website login flow, the app simply
 * asks for a free-text nickname. The nickname is kept only for the lifetime
 * of the running process.
 */
public final class DebugAccount {

    private DebugAccount() {}

    /** Source-level switch that forces debug login on when set to true. */
    private static final boolean FORCE_ON = false;

    /** Reads the JVM property {@code vj.debug.login}. */
    public static final boolean DEBUG_LOGIN =
            FORCE_ON || Boolean.getBoolean("vj.debug.login");

    /**
     * Volatile so a name set on the dialog's thread is seen by isActive() callers on other
     * threads.
     */
    private static volatile String username = null;

    /** True when debug-login mode is active for this running process. */
    public static boolean isActive() {
        // Once promptUsername succeeds, debug mode stays on for the rest of the process, because
        // nothing resets username to null.
        return DEBUG_LOGIN || username != null;
    }

    /** The fake nickname chosen for this session, or null if none yet. */
    public static String getUsername() {
        return username;
    }

    /**
     * Shows a simple prompt asking for any username to use while testing.
     * Remembers the last-used name so the developer doesn't have to retype
     * it every run.
     *
     * @return true if a username was chosen, false if the prompt was cancelled.
     */
    public static boolean promptUsername() {
        Preferences prefs = Preferences.userNodeForPackage(DebugAccount.class);
        // The default suggestion is Utente1 to Utente98: the int cast of Math.random()*98 gives 0
        // to 97, plus 1.
        String suggestion = prefs.get("lastDebugUsername", "Utente" + (1 + (int) (Math.random() * 98)));
        String input;
        do {
            input = (String) JOptionPane.showInputDialog(
                    null,
                    "[MODALITA' DEBUG]\nNessun login reale: scegli un nome utente locale\n"
                  + "per questa sessione (utile per testare con più istanze aperte).",
                    "VisualJava — Debug Login",
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    null,
                    suggestion);
            if (input == null) {
                return false; // user cancelled
            }
            input = input.trim();
        } while (input.isEmpty());
        username = input;
        prefs.put("lastDebugUsername", input);
        return true;
    }
}
