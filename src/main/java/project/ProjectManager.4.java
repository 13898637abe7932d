package project;

import collab.SavedServersStore;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import net.InternetCheck;
import net.OfflineMode;
import net.VJAccountLogin;
import ui.MainFrame;
import ui.TeamDialogs;
import ui.VJLang;

/**
 * This class builds the account, team and servers areas of the project dialog. Actions that change
 * login or team state call refreshProjectDialog afterward.
 */
public class ProjectManager {

    private MainFrame mainFrame;
    private JFrame projectDialog;

    // Theme colors
    private Color BG_DARK;
    private Color BG_CARD;
    private Color FG_PRIMARY;
    private Color FG_SECONDARY;
    private Color FG_MUTED;
    private Color BORDER;

    private static final Color ACCENT = new Color(245, 185, 95);
    private static final Color ACCENT2 = new Color(250, 169, 88);

    private static final Color GREEN = new Color(34, 197, 94);
    private static final Color RED = new Color(239, 68, 68);

    /**
     * buildServerCard picks from this palette by hash. Reordering, adding or removing entries
     * changes the color of existing saved servers.
     */
    private static final Color[] PROJECT_COLORS = {
        new Color(99, 102, 241), new Color(139, 92, 246), new Color(236, 72, 153),
        new Color(34, 197, 94), new Color(59, 130, 246), new Color(245, 158, 11),
        new Color(239, 68, 68), new Color(20, 184, 166)
    };

    //========== Document listener helper ==========
    private DocumentListener docListenerSimple(Runnable r) {
        return new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { r.run(); }
            public void removeUpdate(DocumentEvent e) { r.run(); }
            public void changedUpdate(DocumentEvent e) { r.run(); }
        };
    }

    //========== ACCOUNT area ==========
    /**
     * Shows the current login state (signed-in / signed-out / offline) and offers the
     * appropriate sign-in / sign-out button.
     */
    private JPanel buildAccountArea() {
        // The layout is a title bar in NORTH and a single card column in CENTER, the same as the
        // team area.
        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(BG_DARK);

        JPanel topBar = new JPanel(new BorderLayout());
        topBar.setBackground(BG_DARK);
        topBar.setBorder(new EmptyBorder(24, 32, 16, 32));
        JLabel title = new JLabel(VJLang.t("home.account"));
        title.setFont(new Font("Arial", Font.BOLD, 26));
        title.setForeground(FG_PRIMARY);
        topBar.add(title, BorderLayout.WEST);
        main.add(topBar, BorderLayout.NORTH);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(BG_DARK);
        content.setBorder(new EmptyBorder(0, 32, 32, 32));

        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBackground(BG_CARD);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER, 1),
                new EmptyBorder(20, 24, 20, 24)
        ));
        // BoxLayout aligns children by alignmentX. Every child in these cards uses LEFT_ALIGNMENT
        // so they share one left edge; a mixed value would offset them.
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The maximum size stops the Y_AXIS BoxLayout from stretching the card across the full
        // content width.
        card.setMaximumSize(new Dimension(480, 260));

        // The offline check comes first. While offline mode is set, a stored token still shows the
        // offline card and not the signed-in card.
        if (OfflineMode.isOffline()) {
            JLabel offLbl = new JLabel(VJLang.t("home.account.offline"));
            offLbl.setFont(new Font("Arial", Font.BOLD, 15));
            offLbl.setForeground(new Color(245, 158, 11)); // amber
            card.add(offLbl);
            card.add(Box.createVerticalStrut(10));
            JButton retryBtn = gradientBtn(VJLang.t("home.account.retryonline"),
                    ACCENT, ACCENT2);
            retryBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
            retryBtn.setPreferredSize(new Dimension(220, 34));
            retryBtn.addActionListener(e -> {
                // The connection is checked before offline mode is cleared. If the check fails,
                // the app stays offline and only an error is shown.
                if (!InternetCheck.isOnline()) { showModernError(VJLang.t("net.offline.title"), VJLang.t("net.offline.message")); return; }
                OfflineMode.set(false);
                refreshProjectDialog();
            });
            card.add(retryBtn);
        } else if (VJAccountLogin.hasStoredToken()) {
            String uname = VJAccountLogin.lastKnownUsername();
            JLabel connLbl = new JLabel("\ud83d\udc64 " + VJLang.t("home.account.connectedas")
                    + " " + (uname.isEmpty() ? "?" : uname));
            connLbl.setFont(new Font("Arial", Font.BOLD, 16));
            connLbl.setForeground(FG_PRIMARY);
            connLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
            JLabel siteLbl = new JLabel(VJLang.t("home.account.manageonsite"));
            siteLbl.setFont(new Font("Arial", Font.PLAIN, 12));
            siteLbl.setForeground(FG_MUTED);
            siteLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
            card.add(connLbl);
            card.add(Box.createVerticalStrut(6));
            card.add(siteLbl);
            card.add(Box.createVerticalStrut(16));
            JButton signOutBtn = gradientBtn(VJLang.t("home.account.signout"),
                    RED, RED.darker());
            signOutBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
            signOutBtn.setPreferredSize(new Dimension(160, 34));
            signOutBtn.addActionListener(e -> {
                // projectDialog is the parent, so the confirmation is placed relative to the
                // project dialog.
                int r = JOptionPane.showConfirmDialog(projectDialog,
                        VJLang.t("home.account.signout.confirm"),
                        VJLang.t("home.account.signout"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                // Any answer other than YES, including closing the dialog, keeps the token.
                if (r != JOptionPane.YES_OPTION) return;
                VJAccountLogin.clearToken();
                refreshProjectDialog();
            });
            card.add(signOutBtn);
        } else {
            // Not signed in
            JLabel notConn = new JLabel(VJLang.t("home.account.notsignedin"));
            notConn.setFont(new Font("Arial", Font.BOLD, 15));
            notConn.setForeground(FG_PRIMARY);
            notConn.setAlignmentX(Component.LEFT_ALIGNMENT);
            card.add(notConn);
            card.add(Box.createVerticalStrut(14));
            JButton signInBtn = gradientBtn(VJLang.t("login.gate.login"),
                    ACCENT, ACCENT2);
            signInBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
            signInBtn.setPreferredSize(new Dimension(200, 34));
            signInBtn.addActionListener(e -> {
                if (!InternetCheck.isOnline()) {
                    showModernError(VJLang.t("net.offline.title"), VJLang.t("net.offline.message"));
                    return;
                }
                signInBtn.setEnabled(false);
                // The browser sign-in blocks, so it runs off the event thread. The button stays
                // disabled until the result is posted back, which stops a second sign-in from
                // starting in parallel.
                new Thread(() -> {
                    try {
                        // Browser-based sign-in
                        java.util.Map<String, Object> data =
                                VJAccountLogin.loginViaBrowser(180);
                        // The button is re-enabled on the event thread in both the success and
                        // IOException paths. A null result only re-enables the button and leaves
                        // the dialog as it is.
                        SwingUtilities.invokeLater(() -> {
                            signInBtn.setEnabled(true);
                            if (data != null) refreshProjectDialog();
                        });
                    } catch (java.io.IOException ex) {
                        SwingUtilities.invokeLater(() -> {
                            signInBtn.setEnabled(true);
                            showModernError(VJLang.t("login.error.title"),
                                    VJLang.t("login.error.message") + ex.getMessage());
                        });
                    }
                }, "vj-account-signin-home").start();
            });
            card.add(signInBtn);
        }

        content.add(card);
        main.add(content, BorderLayout.CENTER);
        return main;
    }

    //========== TEAM area ==========
    /**
     * Lets the user create or join a team and shows the current team state.
     */
    private JPanel buildTeamArea() {
        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(BG_DARK);

        JPanel topBar = new JPanel(new BorderLayout());
        topBar.setBackground(BG_DARK);
        topBar.setBorder(new EmptyBorder(24, 32, 16, 32));
        JLabel title = new JLabel(VJLang.t("home.team"));
        title.setFont(new Font("Arial", Font.BOLD, 26));
        title.setForeground(FG_PRIMARY);
        topBar.add(title, BorderLayout.WEST);
        main.add(topBar, BorderLayout.NORTH);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(BG_DARK);
        content.setBorder(new EmptyBorder(0, 32, 32, 32));

        // Action card: Create / Join
        JPanel actionsCard = new JPanel();
        actionsCard.setLayout(new BoxLayout(actionsCard, BoxLayout.Y_AXIS));
        actionsCard.setBackground(BG_CARD);
        actionsCard.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER, 1),
                new EmptyBorder(20, 24, 20, 24)));
        actionsCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        actionsCard.setMaximumSize(new Dimension(480, 220));

        JLabel lede = new JLabel(VJLang.t("team.lede"));
        lede.setFont(new Font("Arial", Font.PLAIN, 12));
        lede.setForeground(FG_MUTED);
        lede.setAlignmentX(Component.LEFT_ALIGNMENT);
        actionsCard.add(lede);
        actionsCard.add(Box.createVerticalStrut(16));

        JButton createBtn = gradientBtn(VJLang.t("team.create.btn"), ACCENT, ACCENT2);
        createBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        createBtn.setPreferredSize(new Dimension(220, 34));
        // Creating a team passes refreshProjectDialog as a callback. Joining, below, passes none,
        // so this area is not rebuilt from here after a join.
        createBtn.addActionListener(e -> TeamDialogs.showCreateTeam(mainFrame, this::refreshProjectDialog));
        actionsCard.add(createBtn);

        actionsCard.add(Box.createVerticalStrut(10));

        JButton joinBtn = new JButton(VJLang.t("team.join.btn"));
        joinBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        joinBtn.setPreferredSize(new Dimension(220, 34));
        joinBtn.addActionListener(e -> TeamDialogs.showJoinTeam(mainFrame));
        actionsCard.add(joinBtn);

        content.add(actionsCard);
        content.add(Box.createVerticalStrut(20));

        // Status card: show existing team (if any)
        JPanel statusCard = new JPanel();
        statusCard.setLayout(new BoxLayout(statusCard, BoxLayout.Y_AXIS));
        statusCard.setBackground(BG_CARD);
        statusCard.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER, 1),
                new EmptyBorder(20, 24, 20, 24)));
        statusCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        statusCard.setMaximumSize(new Dimension(480, 220));

        // The precedence matches the account area: offline first, then a missing token. The team
        // fetch is only started when both checks pass.
        if (OfflineMode.isOffline()) {
            JLabel needLogin = new JLabel(VJLang.t("team.status.offline"));
            needLogin.setFont(new Font("Arial", Font.PLAIN, 12));
            needLogin.setForeground(FG_MUTED);
            needLogin.setAlignmentX(Component.LEFT_ALIGNMENT);
            statusCard.add(needLogin);
        } else if (!VJAccountLogin.hasStoredToken()) {
            JLabel needLogin = new JLabel(VJLang.t("team.status.needlogin"));
            needLogin.setFont(new Font("Arial", Font.PLAIN, 12));
            needLogin.setForeground(FG_MUTED);
            needLogin.setAlignmentX(Component.LEFT_ALIGNMENT);
            statusCard.add(needLogin);
        } else {
            JLabel loadingLbl = new JLabel(VJLang.t("team.status.loading"));
            loadingLbl.setFont(new Font("Arial", Font.PLAIN, 13));
            loadingLbl.setForeground(FG_MUTED);
            loadingLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
            statusCard.add(loadingLbl);
            // fetchMyTeam runs on a worker thread. Every change to statusCard is posted back with
            // invokeLater, because Swing components must only be touched on the event thread.
            new Thread(() -> {
                java.util.Map<String, Object> team = TeamDialogs.fetchMyTeam();
                SwingUtilities.invokeLater(() -> {
                    // This drops the loading label before the result is added. The revalidate and
                    // repaint at the end are needed because the card may already be on screen when
                    // its children change.
                    statusCard.removeAll();
                    // A null map shows the "no team" message.
                    if (team == null) {
                        JLabel noneLbl = new JLabel(VJLang.t("team.status.none"));
                        noneLbl.setFont(new Font("Arial", Font.PLAIN, 13));
                        noneLbl.setForeground(FG_MUTED);
                        noneLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                        statusCard.add(noneLbl);
                    } else {
                        // A missing name shows "?". A missing status falls back to "pending",
                        // which leads to the final branch below.
                        String name = String.valueOf(team.getOrDefault("name", "?"));
                        String status = String.valueOf(team.getOrDefault("status", "pending"));
                        Object suspended = team.get("suspended");
                        JLabel nameLbl = new JLabel(VJLang.t("team.status.mine") + name);
                        nameLbl.setFont(new Font("Arial", Font.BOLD, 16));
                        nameLbl.setForeground(FG_PRIMARY);
                        nameLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                        statusCard.add(nameLbl);
                        statusCard.add(Box.createVerticalStrut(8));
                        // Suspension is checked before status. Any non-null "suspended" entry
                        // selects this branch, whatever its value and whatever the status says.
                        if (suspended != null) {
                            JLabel susLbl = new JLabel(VJLang.t("team.status.suspended"));
                            susLbl.setFont(new Font("Arial", Font.PLAIN, 13));
                            susLbl.setForeground(new Color(239, 68, 68));
                            susLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                            statusCard.add(susLbl);
                            JLabel hintLbl = new JLabel(VJLang.t("team.status.suspended.hint"));
                            hintLbl.setFont(new Font("Arial", Font.PLAIN, 11));
                            hintLbl.setForeground(FG_MUTED);
                            hintLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                            statusCard.add(hintLbl);
                        } else if ("active".equals(status)) {
                            Object ip = team.get("hostIp");
                            Object port = team.get("hostPort");
                            JLabel activeLbl = new JLabel(VJLang.t("team.status.active") + ip + ":" + port);
                            activeLbl.setFont(new Font("Arial", Font.PLAIN, 13));
                            activeLbl.setForeground(new Color(34, 197, 94));
                            activeLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                            statusCard.add(activeLbl);
                            JLabel hintLbl = new JLabel(VJLang.t("team.status.active.hint"));
                            hintLbl.setFont(new Font("Arial", Font.PLAIN, 11));
                            hintLbl.setForeground(FG_MUTED);
                            hintLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                            statusCard.add(hintLbl);
                        } else if ("rejected".equals(status)) {
                            JLabel rejLbl = new JLabel(VJLang.t("team.status.rejected"));
                            rejLbl.setFont(new Font("Arial", Font.PLAIN, 13));
                            rejLbl.setForeground(new Color(239, 68, 68));
                            rejLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                            statusCard.add(rejLbl);
                        } else {
                            JLabel pendingLbl = new JLabel(VJLang.t("team.status.pending"));
                            pendingLbl.setFont(new Font("Arial", Font.PLAIN, 13));
                            pendingLbl.setForeground(new Color(245, 158, 11));
                            pendingLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                            statusCard.add(pendingLbl);
                            JLabel hintLbl = new JLabel(VJLang.t("team.status.pending.hint"));
                            hintLbl.setFont(new Font("Arial", Font.PLAIN, 11));
                            hintLbl.setForeground(FG_MUTED);
                            hintLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                            statusCard.add(hintLbl);
                        }
                    }
                    statusCard.revalidate();
                    statusCard.repaint();
                });
            }, "vj-team-status").start();
        }
        content.add(statusCard);

        main.add(content, BorderLayout.CENTER);
        return main;
    }

    //========== SERVERS area ==========
    private JPanel buildServerArea() {
        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(BG_DARK);

        // Top bar
        JPanel topBar = new JPanel(new BorderLayout());
        topBar.setBackground(BG_DARK);
        topBar.setBorder(new EmptyBorder(24, 32, 16, 32));
        JLabel title = new JLabel(VJLang.t("home.srv.title"));
        title.setFont(new Font("Arial", Font.BOLD, 26));
        title.setForeground(FG_PRIMARY);
        JLabel subtitle = new JLabel(VJLang.t("home.srv.subtitle"));
        subtitle.setFont(new Font("Arial", Font.PLAIN, 12));
        subtitle.setForeground(FG_MUTED);

        JPanel titleCol = new JPanel();
        titleCol.setOpaque(false);
        titleCol.setLayout(new BoxLayout(titleCol, BoxLayout.Y_AXIS));
        titleCol.add(title);
        titleCol.add(Box.createVerticalStrut(4));
        titleCol.add(subtitle);
        topBar.add(titleCol, BorderLayout.WEST);

        JPanel topRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        topRight.setOpaque(false);

        JButton createBtn = gradientBtn(VJLang.t("home.srv.createbtn"),
                new Color(189, 188, 12), new Color(154, 151, 1));
        createBtn.setPreferredSize(new Dimension(190, 34));
        createBtn.addActionListener(e -> showCreateServerDialog());

        JButton addBtn = gradientBtn(VJLang.t("home.srv.addbtn"), ACCENT, ACCENT2);
        addBtn.setPreferredSize(new Dimension(170, 34));
        addBtn.addActionListener(e -> showAddServerDialog());

        topRight.add(createBtn);
        topRight.add(addBtn);
        topBar.add(topRight, BorderLayout.EAST);

        main.add(topBar, BorderLayout.NORTH);

        // Grid of saved servers
        JPanel gridWrapper = new JPanel(new BorderLayout());
        gridWrapper.setBackground(BG_DARK);
        gridWrapper.setBorder(new EmptyBorder(0, 24, 24, 24));
        gridWrapper.add(buildServerGrid(), BorderLayout.CENTER);
        main.add(gridWrapper, BorderLayout.CENTER);

        return main;
    }

    /** Builds the grid of saved server cards. Empty state shown when no servers are saved. */
    private JScrollPane buildServerGrid() {
        // The store is read each time the grid is built, so the cards reflect the saved servers at
        // build time.
        java.util.List<SavedServersStore.SavedServer> servers = SavedServersStore.load();

        JPanel outer = new JPanel(new BorderLayout());
        outer.setBackground(BG_DARK);

        // With no saved servers, a centered empty-state message replaces the grid. The scroll pane
        // is still returned, so callers get the same type either way.
        if (servers.isEmpty()) {
            JPanel empty = new JPanel();
            empty.setLayout(new BoxLayout(empty, BoxLayout.Y_AXIS));
            empty.setBackground(BG_DARK);
            JLabel emptyIcon = new JLabel("\ud83c\udf10", SwingConstants.CENTER);
            emptyIcon.setFont(new Font("Arial", Font.PLAIN, 64));
            emptyIcon.setForeground(FG_MUTED);
            emptyIcon.setAlignmentX(Component.CENTER_ALIGNMENT);
            JLabel emptyText = new JLabel(VJLang.t("home.srv.empty.title"));
            emptyText.setFont(new Font("Arial", Font.BOLD, 18));
            emptyText.setForeground(FG_SECONDARY);
            emptyText.setAlignmentX(Component.CENTER_ALIGNMENT);
            JLabel emptySubText = new JLabel(VJLang.t("home.srv.empty.subtitle"));
            emptySubText.setFont(new Font("Arial", Font.PLAIN, 13));
            emptySubText.setForeground(FG_MUTED);
            emptySubText.setAlignmentX(Component.CENTER_ALIGNMENT);
            // The strut and trailing glue keep the empty-state block near the top and not
            // vertically centered.
            empty.add(Box.createVerticalStrut(60));
            empty.add(emptyIcon);
            empty.add(Box.createVerticalStrut(16));
            empty.add(emptyText);
            empty.add(Box.createVerticalStrut(8));
            empty.add(emptySubText);
            empty.add(Box.createVerticalGlue());
            outer.add(empty, BorderLayout.CENTER);
        } else {
            // Zero rows means GridLayout adds as many rows of three as needed.
            JPanel grid = new JPanel(new GridLayout(0, 3, 16, 16));
            grid.setBackground(BG_DARK);
            grid.setBorder(new EmptyBorder(8, 8, 8, 8));
            for (SavedServersStore.SavedServer s : servers) {
                grid.add(buildServerCard(s));
            }
            // This fills the last row with transparent spacer panels up to a multiple of three
            // cells. For example, 4 servers give rem 1, so 2 spacers are added and the grid has 6
            // cells. With 3 or 6 servers rem is 0 and nothing is added.
            int rem = servers.size() % 3;
            if (rem != 0) {
                for (int i = 0; i < 3 - rem; i++) {
                    JPanel sp = new JPanel();
                    sp.setOpaque(false);
                    grid.add(sp);
                }
            }
            // The grid goes in NORTH so it keeps its preferred height. In CENTER, a few rows would
            // be stretched to fill the whole viewport.
            outer.add(grid, BorderLayout.NORTH);
        }

        JScrollPane scroll = new JScrollPane(outer);
        scroll.setBorder(null);
        scroll.setBackground(BG_DARK);
        scroll.getViewport().setBackground(BG_DARK);
        // This raises the wheel and arrow scroll step, since the default step of one pixel is very
        // slow over 150-pixel cards.
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        scroll.getHorizontalScrollBar().setVisible(false);
        return scroll;
    }

    private JPanel buildServerCard(SavedServersStore.SavedServer s) {
        // The palette index comes from the hash of name, host and port joined together, so a given
        // server keeps the same icon color across reloads and restarts. Changing any of the three
        // fields, or the length of PROJECT_COLORS, can move a server to a different color.
        int colorIdx = Math.abs((s.name + s.host + s.port).hashCode()) % PROJECT_COLORS.length;
        Color projColor = PROJECT_COLORS[colorIdx];

        JPanel card = new JPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBackground(BG_CARD);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER, 1),
                new EmptyBorder(14, 16, 14, 16)
        ));
        // The preferred width of 0 keeps cards from widening the grid, because GridLayout gives
        // every cell the same width anyway. Only the 150 height counts toward the row height.
        card.setPreferredSize(new Dimension(0, 150));

        JLabel iconLbl = new JLabel("\ud83c\udf10");
        iconLbl.setFont(new Font("Arial", Font.PLAIN, 28));
        iconLbl.setForeground(projColor);

        JLabel nameLbl = new JLabel(s.name);
        nameLbl.setFont(new Font("Arial", Font.BOLD, 15));
        nameLbl.setForeground(FG_PRIMARY);
        nameLbl.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel addrLbl = new JLabel(s.host + ":" + s.port);
        addrLbl.setFont(new Font("Monospaced", Font.PLAIN, 11));
        addrLbl.setForeground(FG_SECONDARY);
        addrLbl.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel folderLbl = new JLabel(VJLang.t("home.srv.folder.label") + shortenPath(s.folder));
        folderLbl.setFont(new Font("Arial", Font.PLAIN, 11));
        folderLbl.setForeground(FG_MUTED);
        folderLbl.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel headerRow = new JPanel(new BorderLayout(10, 0));
        headerRow.setOpaque(false);
        headerRow.add(iconLbl, BorderLayout.WEST);
        JPanel textCol = new JPanel();
        textCol.setOpaque(false);
        textCol.setLayout(new BoxLayout(textCol, BoxLayout.Y_AXIS));
        textCol.add(nameLbl);
        textCol.add(addrLbl);
        headerRow.add(textCol, BorderLayout.CENTER);
        headerRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        // This caps the header height so BoxLayout does not give it spare vertical space. The glue
        // before the button row takes the slack instead.
        headerRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

        // Buttons row: Join + Delete
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        btnRow.setOpaque(false);
        btnRow.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton joinBtn = gradientBtn(VJLang.t("home.srv.join"), GREEN, GREEN.darker());
        joinBtn.setPreferredSize(new Dimension(90, 28));
        joinBtn.addActionListener(e -> joinSavedServer(s));

        JButton delBtn = gradientBtn(VJLang.t("home.srv.delete"), RED, RED.darker());
        delBtn.setPreferredSize(new Dimension(90, 28));
        delBtn.addActionListener(e -> deleteSavedServerDialog(s));

        btnRow.add(joinBtn);
        btnRow.add(delBtn);

        card.add(headerRow);
        card.add(Box.createVerticalStrut(8));
        card.add(folderLbl);
        // The glue pushes the button row to the bottom of the fixed-height card, so buttons line
        // up across cards whose text differs.
        card.add(Box.createVerticalGlue());
        card.add(btnRow);
        return card;
    }
}
