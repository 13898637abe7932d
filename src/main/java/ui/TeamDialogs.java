/*
 * Builds the team dialogs as static helpers that run on the event dispatch thread. Create shows a
 * modal form, checks name and password length locally, then calls `TeamApi.create` on a worker
 * thread and reports back through `invokeLater`. Join collects user, host, port and password, then
 * connects a `TeamClient` on a worker thread. On success it swaps the owner window for a
 * `TeamSessionFrame`. The client's disconnect, kick and suspension callbacks dispose that frame
 * and show the owner again. `fetchMyTeam` is a blocking call that turns failure into null.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.NetGuard;
import net.TeamApi;
import net.TeamClient;
import net.VJAccountLogin;

public final class TeamDialogs {
    /**
     * Holds only static helpers, so no instances are made.
     */
    private TeamDialogs() {}

    /** Form inline — nome, descrição e senha da equipe. */
    public static void showCreateTeam(JFrame owner, Runnable onCreated) {
        // When `NetGuard.check` returns false, no form is built or shown.
        if (!NetGuard.check(owner)) return;
        JTextField nameField     = new JTextField();
        JTextArea  descArea      = new JTextArea(3, 20);
        descArea.setLineWrap(true);
        descArea.setWrapStyleWord(true);
        JScrollPane descScroll = new JScrollPane(descArea);

        // Campo de senha (obrigatório) e versão fixa em negrito
        JPasswordField passwordField = new JPasswordField();
        // This label is display only. The version text is not among the arguments passed to
        // `TeamApi.create`.
        JLabel versionLabel = new JLabel(VJVersion.CURRENT);
        versionLabel.setFont(versionLabel.getFont().deriveFont(Font.BOLD));

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 4, 4, 4);
        gc.fill   = GridBagConstraints.HORIZONTAL;

        // Each row puts a label in column 0 with a `weightx` of 0 and a field in column 1 with a
        // `weightx` of 1, so only the field column stretches. `gc` is reused across rows, so every
        // attribute changed for one row must be set again for the next.
        int row = 0;
        gc.gridx = 0; gc.gridy = row; gc.weightx = 0;
        form.add(new JLabel(VJLang.t("team.create.name")), gc);
        gc.gridx = 1; gc.weightx = 1;
        form.add(nameField, gc);
        row++;

        // `NORTHWEST` pins this label to the top of the taller three-line description area. The
        // next line resets `anchor` to `CENTER`, so later rows don't inherit it.
        gc.gridx = 0; gc.gridy = row; gc.weightx = 0; gc.anchor = GridBagConstraints.NORTHWEST;
        form.add(new JLabel(VJLang.t("team.create.desc")), gc);
        gc.gridx = 1; gc.weightx = 1; gc.anchor = GridBagConstraints.CENTER;
        form.add(descScroll, gc);
        row++;

        // Senha
        gc.gridx = 0; gc.gridy = row; gc.weightx = 0;
        form.add(new JLabel(VJLang.t("team.create.password")), gc);
        gc.gridx = 1; gc.weightx = 1;
        form.add(passwordField, gc);
        row++;

        // Versão — fixa, label + valor
        gc.gridx = 0; gc.gridy = row; gc.weightx = 0;
        form.add(new JLabel(VJLang.t("team.create.version")), gc);
        gc.gridx = 1; gc.weightx = 1;
        form.add(versionLabel, gc);

        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JLabel hint = new JLabel(VJLang.t("team.create.hint"));
        hint.setFont(hint.getFont().deriveFont(11f));
        panel.add(hint, BorderLayout.NORTH);
        panel.add(form, BorderLayout.CENTER);

        int result = JOptionPane.showConfirmDialog(owner, panel,
            VJLang.t("team.create.title"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel and closing the dialog both return a non-OK value and discard the input.
        if (result != JOptionPane.OK_OPTION) return;

        String name = nameField.getText().trim();
        String desc = descArea.getText().trim();
        String pw   = new String(passwordField.getPassword());
        // The name is trimmed first, so " ab " becomes "ab" and is rejected for being under 3
        // characters. The password is not trimmed, so spaces count toward its minimum of 4. The
        // description may be empty. After a rejection the method returns, and the form does not
        // reopen.
        if (name.length() < 3) {
            JOptionPane.showMessageDialog(owner, VJLang.t("team.create.name.short"),
                VJLang.t("login.prompt.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (pw.length() < 4) {
            JOptionPane.showMessageDialog(owner, VJLang.t("team.create.password.short"),
                VJLang.t("login.prompt.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The network call runs off the event dispatch thread so the UI stays responsive. Every
        // dialog it triggers is posted back with `invokeLater`. `onCreated` runs on the event
        // dispatch thread only after the modal success message is closed.
        new Thread(() -> {
            try {
                TeamApi.create(name, desc, pw);
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(owner,
                        VJLang.t("team.create.sent.message"),
                        VJLang.t("team.create.sent.title"),
                        JOptionPane.INFORMATION_MESSAGE);
                    if (onCreated != null) onCreated.run();
                });
            } catch (IOException ex) {
                SwingUtilities.invokeLater(() ->
                    JOptionPane.showMessageDialog(owner,
                        VJLang.t("team.create.error.message") + ex.getMessage(),
                        VJLang.t("team.create.error.title"),
                        JOptionPane.ERROR_MESSAGE));
            }
        }, "vj-team-create").start();
    }

    /** Helper síncrono — retorna a equipe do usuário ou null em caso de erro. */
    public static Map<String, Object> fetchMyTeam() {
        // Runs on the caller's thread and blocks. A null result covers both an `IOException` and a
        // null return from `TeamApi.mine`, so callers can't tell them apart.
        try { return TeamApi.mine(); } catch (IOException e) { return null; }
    }

    /** Form de login na equipe — IP + porta + senha do servidor. Conecta e abre a sessão da equipe. */
    public static void showJoinTeam(JFrame owner, MainFrame ide) {
        JTextField  hostField     = new JTextField("");
        // Port 25577 is only the prefilled default. Whatever is typed replaces it.
        JTextField  portField     = new JTextField("25577");
        JPasswordField passwordField = new JPasswordField();
        // Pré-preenche com o nome da conta logada.
        // Se a pessoa nunca logou, cai pro system user como último recurso.
        String lastUser = VJAccountLogin.lastKnownUsername();
        // The username falls back in order: the last account name, then the OS `user.name`, then
        // "Player".
        if (lastUser == null || lastUser.isBlank())
            lastUser = System.getProperty("user.name", "Player");
        JTextField  usernameField = new JTextField(lastUser);

        JPanel form = new JPanel(new GridLayout(4, 2, 6, 6));
        form.add(new JLabel(VJLang.t("team.join.username"))); form.add(usernameField);
        form.add(new JLabel(VJLang.t("team.join.ip")));       form.add(hostField);
        form.add(new JLabel(VJLang.t("team.join.port")));     form.add(portField);
        form.add(new JLabel(VJLang.t("team.join.password"))); form.add(passwordField);

        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JLabel hint = new JLabel(VJLang.t("team.join.hint"));
        hint.setFont(hint.getFont().deriveFont(11f));
        panel.add(hint, BorderLayout.NORTH);
        panel.add(form, BorderLayout.CENTER);

        int r = JOptionPane.showConfirmDialog(owner, panel, VJLang.t("team.join.title"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r != JOptionPane.OK_OPTION) return;

        String host = hostField.getText().trim();
        int    port;
        // Port parsing is checked before the empty-host check. An empty host with a non-numeric
        // port therefore shows the port warning first.
        try { port = Integer.parseInt(portField.getText().trim()); }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(owner, VJLang.t("team.join.port.invalid"),
                VJLang.t("team.join.error.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        String pwd  = new String(passwordField.getPassword());
        // A blank username becomes "Player", the same final fallback used for the prefill.
        String user = usernameField.getText().trim().isEmpty() ? "Player" : usernameField.getText().trim();
        if (host.isEmpty()) {
            JOptionPane.showMessageDialog(owner, VJLang.t("team.join.ip.missing"),
                VJLang.t("login.prompt.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        new Thread(() -> {
            // Holder do frame da sessão, que só existe depois de conectar; lido pelas lambdas do client
            java.util.concurrent.atomic.AtomicReference<TeamSessionFrame> frameRef =
                new java.util.concurrent.atomic.AtomicReference<>();
            // The `TeamClient` takes three callbacks: member updates, which are ignored here, then
            // disconnect, then server events. Each callback does its UI work inside `invokeLater`,
            // whatever thread the client calls it from.
            TeamClient client = new TeamClient(
                members -> {},
                reason  -> SwingUtilities.invokeLater(() -> {
                    // `f` is still null if the disconnect is handled before the success block
                    // below sets `frameRef`. The message then has no parent frame, and only the
                    // owner is shown again.
                    TeamSessionFrame f = frameRef.get();
                    JOptionPane.showMessageDialog(f, VJLang.t("team.disconnected.message"),
                        VJLang.t("team.error.title"), JOptionPane.WARNING_MESSAGE);
                    if (f != null) f.dispose();
                    owner.setVisible(true);
                }),
                event -> SwingUtilities.invokeLater(() -> {
                    // `String.valueOf` turns a missing "type" into "null", which matches neither
                    // branch. Event types other than `KICKED` and `SUSPENDED` are ignored.
                    String t = String.valueOf(event.get("type"));
                    TeamSessionFrame f = frameRef.get();
                    if ("KICKED".equals(t)) {
                        JOptionPane.showMessageDialog(f, VJLang.t("team.kicked.message"),
                            VJLang.t("team.error.title"), JOptionPane.WARNING_MESSAGE);
                        if (f != null) f.dispose();
                        owner.setVisible(true);
                    } else if ("SUSPENDED".equals(t)) {
                        JOptionPane.showMessageDialog(f,
                            VJLang.t("team.suspended.message") + " " + event.getOrDefault("reason",""),
                            VJLang.t("team.error.title"), JOptionPane.WARNING_MESSAGE);
                        if (f != null) f.dispose();
                        owner.setVisible(true);
                    }
                })
            );
            try {
                // `connect` blocks this worker thread. The session frame is created only after it
                // returns without an exception.
                client.connect(host, port, user, pwd);
                SwingUtilities.invokeLater(() -> {
                    // The last argument is the joined address text, for example "srv:25577" for
                    // host "srv" and port 25577.
                    TeamSessionFrame frame = new TeamSessionFrame(owner, ide, client, host + ":" + port);
                    // The frame is stored before it is shown, so callbacks queued after this block
                    // find it and can dispose it.
                    frameRef.set(frame);
                    frame.setVisible(true);
                    // The owner is hidden only after the session frame is visible, so the user
                    // always has a window on screen.
                    owner.setVisible(false);
                });
            } catch (IOException ex) {
                SwingUtilities.invokeLater(() ->
                    JOptionPane.showMessageDialog(owner,
                        VJLang.t("team.join.error.message") + ex.getMessage(),
                        VJLang.t("team.join.error.title"),
                        JOptionPane.ERROR_MESSAGE));
            }
        }, "vj-team-join").start();
    }
}
