/*
 * Collects port, user limit, host and folder choices through modal Swing dialogs and passes them
 * to the collab controller returned by mainFrame.getCollab(), or to ServerLauncher when exporting
 * a package. The user is never asked for a name: lastUsername takes it from the stored account,
 * then from the per-user Preference, then from the operating-system user name. Text input is
 * parsed leniently by parseIntOr and safe, so malformed values fall back to the defaults 5599 and
 * 8 instead of raising errors. The launch and join/create entry points first call NetGuard.check
 * and return immediately when it fails. Export packaging runs on a worker thread that reports back
 * on the event thread, and showStatus renders session members as escaped HTML.
 */
package collab;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.NetGuard;
import net.VJAccountLogin;

import ui.MainFrame;

/**
 * Interfacce per la collaborazione:
 *
 *   - {@link #showLaunchOnProject}: da dentro un'IDE con un progetto già
 *     aperto, avvia un server con quel progetto come sorgente.
 *   - {@link #showJoinOrCreate}: schermata Home che permette di CREARE un
 *     server partendo da una cartella locale, oppure di ENTRARE in un
 *     server già esistente scegliendo dove salvare il progetto condiviso.
 *   - {@link #showExportServer}: genera un pacchetto server per hosting.
 *   - {@link #showStatus}: mostra utenti online e username.
 *
 * L'username non viene mai chiesto: si usa l'account VisualJava se presente,
 * altrimenti quello salvato in una Preference (java.util.prefs) indicizzata
 * dalla classe stessa.
 */
public final class CollabHomeDialog {

    /**
     * Only static helpers are offered, so instantiation is blocked.
     */
    private CollabHomeDialog() {}

    /**
     * The per-user node comes from this class's package and holds the "collab.username" key that
     * lastUsername and saveUsername share.
     */
    private static final java.util.prefs.Preferences PREFS =
            java.util.prefs.Preferences.userNodeForPackage(CollabHomeDialog.class);

    /** Username SOLO (nessuna richiesta interattiva): account VisualJava se
     *  loggato, altrimenti ultimo username usato, altrimenti nome di sistema. */
    private static String lastUsername() {
        // The account name wins only when it is non-null and non-blank; a blank string falls
        // through to the stored fallback.
        String acct = VJAccountLogin.lastKnownUsername();
        if (acct != null && !acct.isBlank()) return acct;
        // "Player" is used only when no name was ever saved and the user.name system property is
        // absent.
        return PREFS.get("collab.username", System.getProperty("user.name", "Player"));
    }

    private static void saveUsername(String u) {
        // Overwrites the fallback that lastUsername reads whenever no account name is available.
        PREFS.put("collab.username", u);
    }

    /** Versione pubblica di lastUsername: niente dialog, niente blocchi. */
    public static String lastUsernamePublic() { return lastUsername(); }

    /** Etichetta che mostra in chiaro l'identità con cui ci si connette. */
    private static javax.swing.JLabel usernameInfoLabel() {
        // The suffix depends only on hasStoredToken, separately from which source lastUsername
        // used. Both are read once, when the label is built, so the text does not change while the
        // dialog stays open.
        javax.swing.JLabel l = new javax.swing.JLabel(
                "👤 " + lastUsername() + (VJAccountLogin.hasStoredToken()
                        ? "  (account VisualJava)" : "  (nome locale, non collegato)"));
        // Keeps the current font family and forces a plain style at 12 points.
        l.setFont(l.getFont().deriveFont(java.awt.Font.PLAIN, 12f));
        return l;
    }

    // =====================================================================
    //  Avvio server sul progetto attualmente aperto nell'IDE
    // =====================================================================

    public static void showLaunchOnProject(MainFrame mainFrame, File project) {
        // When the network check fails, no dialog is shown and no server is started.
        if (!NetGuard.check(mainFrame)) return;

        JTextField portField = new JTextField("5599");
        JTextField maxField  = new JTextField("8");

        JPanel form = formPanel(
                new String[]{"Porta:", "Max utenti:"},
                new JComponent[]{portField, maxField});
        JPanel p = new JPanel(new BorderLayout(6, 10));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        p.add(usernameInfoLabel(), BorderLayout.NORTH);
        p.add(form, BorderLayout.CENTER);
        p.add(new JLabel("Progetto condiviso: " + project.getName()), BorderLayout.SOUTH);

        // Closing the window returns CLOSED_OPTION, which the next line treats the same as Cancel.
        int r = JOptionPane.showConfirmDialog(mainFrame, p,
                "Avvia server sul progetto", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r != JOptionPane.OK_OPTION) return;

        // The name is resolved again at confirm time instead of being taken from the label text.
        String username = lastUsername();
        // Input is trimmed before parsing, so " 6000 " gives 6000 and "abc" gives 5599. No range
        // check is done here, so "0" or "70000" are passed on unchanged.
        int port = parseIntOr(portField.getText(), 5599);
        int maxUsers = parseIntOr(maxField.getText(), 8);
        mainFrame.getCollab().launchServerOnCurrentProject(username, port, maxUsers);
    }

    // =====================================================================
    //  Schermata Home: Crea server / Entra in un server esistente
    // =====================================================================

    public static void showJoinOrCreate(MainFrame mainFrame) {
        if (!NetGuard.check(mainFrame)) return;

        // Tab order matters: the join tab is added first, so it is the one shown when the dialog
        // opens.
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Entra in un server", buildJoinPanel(mainFrame, tabs));
        tabs.addTab("Crea un server", buildCreatePanel(mainFrame, tabs));

        // The dialog is modal, so setVisible blocks until a panel button disposes the dialog or
        // the user closes it.
        JDialog dialog = new JDialog(mainFrame, "Collaborazione", true);
        dialog.setContentPane(tabs);
        dialog.setSize(460, 320);
        dialog.setLocationRelativeTo(mainFrame);
        dialog.setVisible(true);
    }

    private static JPanel buildJoinPanel(MainFrame mainFrame, JTabbedPane owner) {
        JTextField hostField = new JTextField("localhost");
        JTextField portField = new JTextField("5599");

        JLabel destLabel = new JLabel("Nessuna cartella scelta — verrà chiesto dove salvare il progetto ricevuto");
        // A one-element array lets the listener lambdas store the chosen folder, because a local
        // variable they capture must be effectively final.
        File[] destHolder = new File[1];
        JButton chooseBtn = new JButton("📁 Scegli dove salvare il progetto…");
        chooseBtn.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Cancelling the chooser keeps any earlier selection and its label.
            if (fc.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
                destHolder[0] = fc.getSelectedFile();
                destLabel.setText(destHolder[0].getAbsolutePath());
            }
        });

        JPanel form = formPanel(
                new String[]{"Indirizzo server:", "Porta:"},
                new JComponent[]{hostField, portField});

        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel topCol = new JPanel();
        topCol.setLayout(new javax.swing.BoxLayout(topCol, javax.swing.BoxLayout.Y_AXIS));
        topCol.add(usernameInfoLabel());
        topCol.add(Box.createVerticalStrut(6));
        topCol.add(form);
        panel.add(topCol, BorderLayout.NORTH);
        JPanel destRow = new JPanel(new BorderLayout(6, 0));
        destRow.add(chooseBtn, BorderLayout.NORTH);
        JLabel destHint = new JLabel("<html><i>Qui verranno salvati (e tenuti sincronizzati) tutti i file del<br>"
                + "progetto condiviso: tutti gli utenti finiscono con gli stessi file.</i></html>");
        destHint.setFont(destHint.getFont().deriveFont(11f));
        JPanel destInfo = new JPanel(new BorderLayout());
        destInfo.add(destHint, BorderLayout.NORTH);
        destInfo.add(destLabel, BorderLayout.SOUTH);
        destRow.add(destInfo, BorderLayout.CENTER);
        panel.add(destRow, BorderLayout.CENTER);
        JButton joinBtn = new JButton("Entra nel server");
        joinBtn.addActionListener(e -> {
            // Joining is refused until a destination exists, because the received project files
            // need a place to be written.
            if (destHolder[0] == null) {
                JOptionPane.showMessageDialog(panel,
                        "Scegli prima una cartella locale dove scaricare il progetto.");
                return;
            }
            // list() returns null when the path is not a readable directory; that case skips the
            // warning just like an empty folder.
            String[] existing = destHolder[0].list();
            if (existing != null && existing.length > 0) {
                int r = JOptionPane.showConfirmDialog(panel,
                        "La cartella scelta non è vuota. I file ricevuti dal server sovrascriveranno\n"
                                + "quelli con lo stesso nome/percorso. Continuare?",
                        "Cartella non vuota", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (r != JOptionPane.YES_OPTION) return;
            }
            // A blank host becomes "localhost"; a non-numeric port becomes 5599.
            mainFrame.getCollab().joinServer(safe(hostField.getText(), "localhost"),
                    parseIntOr(portField.getText(), 5599), lastUsername(), destHolder[0]);
            // The ancestor window is the JDialog from showJoinOrCreate, so disposing it ends the
            // modal setVisible call there.
            SwingUtilities.getWindowAncestor(panel).dispose();
        });
        panel.add(joinBtn, BorderLayout.SOUTH);
        return panel;
    }

    private static JPanel buildCreatePanel(MainFrame mainFrame, JTabbedPane owner) {
        JTextField portField = new JTextField("5599");
        JTextField maxField  = new JTextField("8");

        JLabel folderLabel = new JLabel("Nessuna cartella scelta");
        // Same single-slot holder as the join panel, here naming the folder that will be shared.
        File[] folderHolder = new File[1];
        JButton chooseBtn = new JButton("📁 Scegli cartella progetto da condividere…");
        chooseBtn.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
                folderHolder[0] = fc.getSelectedFile();
                folderLabel.setText(folderHolder[0].getAbsolutePath());
            }
        });

        JPanel form = formPanel(
                new String[]{"Porta:", "Max utenti:"},
                new JComponent[]{portField, maxField});

        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel topCol = new JPanel();
        topCol.setLayout(new javax.swing.BoxLayout(topCol, javax.swing.BoxLayout.Y_AXIS));
        topCol.add(usernameInfoLabel());
        topCol.add(Box.createVerticalStrut(6));
        topCol.add(form);
        panel.add(topCol, BorderLayout.NORTH);
        JPanel folderRow = new JPanel(new BorderLayout(6, 0));
        folderRow.add(chooseBtn, BorderLayout.NORTH);
        folderRow.add(folderLabel, BorderLayout.SOUTH);
        panel.add(folderRow, BorderLayout.CENTER);
        JButton createBtn = new JButton("Crea server");
        createBtn.addActionListener(e -> {
            // Only the presence of a folder is checked; unlike joining, its contents are the
            // source, so a non-empty folder is expected.
            if (folderHolder[0] == null) {
                JOptionPane.showMessageDialog(panel, "Scegli prima la cartella del progetto da condividere.");
                return;
            }
            // The argument order differs from joinServer: folder, username, port, then max users.
            mainFrame.getCollab().createServerFromHome(folderHolder[0], lastUsername(),
                    parseIntOr(portField.getText(), 5599), parseIntOr(maxField.getText(), 8));
            SwingUtilities.getWindowAncestor(panel).dispose();
        });
        panel.add(createBtn, BorderLayout.SOUTH);
        return panel;
    }

    // =====================================================================
    //  Esporta server per hosting
    // =====================================================================

    /**
     * Genera un pacchetto autonomo (server.jar + properties.yml + opzionale
     * project/) con cui si può mettere in piedi un server "vero" su un
     * hosting o VPS. Se c'è un progetto aperto nell'IDE se ne può includere
     * una copia.
     */
    public static void showExportServer(MainFrame mainFrame, File project) {
        JTextField portField = new JTextField("5599");
        JTextField maxField  = new JTextField("8");
        // The checkbox starts selected, and can be toggled, only when a project is open; with null
        // it stays off and disabled.
        JCheckBox includeProjectChk = new JCheckBox(
                "Includi una copia del progetto corrente", project != null);
        includeProjectChk.setEnabled(project != null);

        JPanel form = formPanel(
                new String[]{"Porta:", "Max utenti:"},
                new JComponent[]{portField, maxField});
        JPanel p = new JPanel(new BorderLayout(6, 10));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        p.add(form, BorderLayout.NORTH);
        p.add(includeProjectChk, BorderLayout.CENTER);
        p.add(new JLabel("<html><i>Genera server.jar + properties.yml (+ project/) pronti da<br>"
                + "caricare su un hosting/VPS vero e proprio.</i></html>"), BorderLayout.SOUTH);

        int r = JOptionPane.showConfirmDialog(mainFrame, p,
                "Esporta server per hosting", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r != JOptionPane.OK_OPTION) return;

        // A directory-only chooser opened as a save dialog; cancelling aborts the export after the
        // options were accepted.
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Scegli dove salvare il pacchetto del server");
        if (fc.showSaveDialog(mainFrame) != JFileChooser.APPROVE_OPTION) return;
        File destDir = fc.getSelectedFile();

        // Both values are parsed on the event thread before the worker starts, so the worker never
        // reads Swing components.
        final int port = parseIntOr(portField.getText(), 5599);
        final int maxUsers = parseIntOr(maxField.getText(), 8);
        // A null project tells exportServerPackage to leave out the project copy.
        final File includeProject = includeProjectChk.isSelected() ? project : null;

        mainFrame.getConsole().logInfo("Esportazione server per hosting in corso…");
        // The packaging runs off the event thread so the IDE stays responsive; the success and
        // failure dialogs below are queued back with invokeLater.
        new Thread(() -> {
            try {
                ServerLauncher.exportServerPackage(destDir, includeProject, port, maxUsers);
                SwingUtilities.invokeLater(() -> {
                    mainFrame.getConsole().logInfo("Server esportato in: " + destDir.getAbsolutePath());
                    JOptionPane.showMessageDialog(mainFrame,
                            "Pacchetto creato in:\n" + destDir.getAbsolutePath()
                                    + "\n\nCaricalo sul tuo hosting/VPS e lì lancia:\n"
                                    + "    java -jar server.jar",
                            "Server esportato", JOptionPane.INFORMATION_MESSAGE);
                });
            } catch (Exception ex) {
                // The exception is caught in the worker and shown on the event thread; if
                // getMessage() is null, the text "null" is displayed.
                SwingUtilities.invokeLater(() -> {
                    mainFrame.getConsole().logError(0, "Esportazione fallita: " + ex.getMessage());
                    JOptionPane.showMessageDialog(mainFrame,
                            "Esportazione fallita:\n" + ex.getMessage(), "Errore",
                            JOptionPane.ERROR_MESSAGE);
                });
            }
        }, "collab-export-server").start();
    }

    // =====================================================================
    //  Stato sessione
    // =====================================================================

    public static void showStatus(MainFrame mainFrame) {
        // Names are escaped because JLabel renders this string as HTML; a name like "<b>x" would
        // otherwise change the formatting.
        StringBuilder sb = new StringBuilder("<html>Connesso come <b>")
                .append(escapeHtml(CollabSession.get().username())).append("</b><br><br>Utenti nella sessione:<br>");
        // Users appear in the iteration order of the map returned by remoteUsers().
        for (RemoteUser u : CollabSession.get().remoteUsers().values()) {
            // Each name gets an HTML entity marker before it and a line break after it.
            sb.append("&#9679; ").append(escapeHtml(u.name)).append("<br>");
        }
        sb.append("</html>");
        JOptionPane.showMessageDialog(mainFrame, sb.toString(), "Sessione di collaborazione",
                JOptionPane.INFORMATION_MESSAGE);
    }

    // =====================================================================
    //  Utilità
    // =====================================================================

    private static JPanel formPanel(String[] labels, JComponent[] fields) {
        // One grid row per label with two columns, so fields must have at least as many entries as
        // labels, or the loop throws ArrayIndexOutOfBoundsException. Extra fields are ignored.
        JPanel p = new JPanel(new GridLayout(labels.length, 2, 6, 6));
        for (int i = 0; i < labels.length; i++) {
            p.add(new JLabel(labels[i]));
            p.add(fields[i]);
        }
        return p;
    }

    private static String escapeHtml(String s) {
        // A null input renders as the literal text "null" instead of throwing.
        if (s == null) return "null";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each special character is mapped to its entity, for example "A&B<c>" becomes
            // "A&amp;B&lt;c&gt;"; every other character is copied unchanged.
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String safe(String s, String def) {
        // Returns the trimmed text, so "  host " gives "host", while null or all-whitespace input
        // gives def.
        return (s == null || s.trim().isEmpty()) ? def : s.trim();
    }

    private static int parseIntOr(String s, int def) {
        // Catching Exception covers both a malformed number ("12x") and a null string, since trim
        // on null throws NullPointerException; both return def.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }
}
