/*
 * Runs a client session against a team server as a Swing window, with a sidebar of sections on the
 * left and the chosen section's panel on the right. On open it sends GET_BOOTSTRAP on a worker
 * thread. Back on the event thread it stores the reply in bootstrap, derives isOwner, isAdmin and
 * permissions from it, builds the sidebar from those flags and shows the projects section. Each
 * sidebar click calls showSection, which empties content and runs one builder; a builder lays out
 * its panel at once, then fetches its data with client.sendRequest on a new named thread and fills
 * the panel through SwingUtilities.invokeLater. Actions that change server state follow the same
 * pattern and most of them rebuild their section on success; failures appear as error dialogs or
 * labels. The window's close button and the exit button both go through one confirmation, which
 * closes the client and shows the owner window again.
 */
package ui;

import collab.CollabJson;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.TeamClient;

/**
 * Окно клиентской сессии к team-серверу: сайдбар с разделами и, если есть
 * права owner/admin, разделом "Администрирование", плюс панель контента справа.
 *
 * Разделы:
 *   обычные: Проекты, Опции IDE, Подкоманды (только при admin или праве
 *   subTeamListVisible), Команда (название, описание, выход из сессии),
 *   Аккаунт (реальный аккаунт, никнейм/иконка/описание редактируются при
 *   праве modifyAccount).
 *   admin+: Роли, Участники, Опции команды (название, описание, иконка +
 *   статистика сервера: аптайм, память, онлайн).
 *
 * Закрытие окна = выход из сессии с подтверждением.
 */
public class TeamSessionFrame extends JFrame {

    /**
     * Palette shared by every section builder: BG_DARK is the window and section background,
     * BG_CARD the sidebar, list and row background, and RED marks errors and the exit button.
     */
    private static final Color BG_DARK   = new Color(17, 17, 16);
    private static final Color BG_CARD   = new Color(26, 25, 24);
    private static final Color BORDER    = new Color(51, 50, 49);
    private static final Color FG_PRIMARY= new Color(240, 238, 235);
    private static final Color FG_MUTED  = new Color(150, 148, 145);
    private static final Color ACCENT    = new Color(245, 185, 95);
    private static final Color ACCENT2   = new Color(250, 169, 88);
    private static final Color GREEN     = new Color(34, 197, 94);
    private static final Color RED       = new Color(239, 68, 68);

    /**
     * Centred on at construction and made visible again by confirmExitAndClose when the session
     * ends.
     */
    private final JFrame owner;
    /** The IDE's main window, whose options "Open IDE options" shows. */
    private final MainFrame ide;
    /**
     * One client shared by the event thread and every worker thread the sections start. All server
     * traffic goes through its sendRequest, and it is closed only on a confirmed exit.
     */
    private final TeamClient client;
    /**
     * Fallback team name for the title, the sidebar and the team section whenever bootstrap has no
     * teamName.
     */
    private final String hostLabel;
    /**
     * Last GET_BOOTSTRAP reply. It starts as an empty map so the builders' getOrDefault reads have
     * a map to read, and a successful team settings save writes its three values back into it.
     */
    private Map<String, Object> bootstrap = new LinkedHashMap<>();

    /**
     * Set by applyBootstrap, which must run before buildSidebar or any section builder reads them.
     * Until then both flags are false and permissions is empty, so every permission check fails.
     */
    private boolean isOwner;
    private boolean isAdmin;
    private Map<String, Object> permissions = new LinkedHashMap<>();

    /**
     * sidebar stacks the nav items vertically; content is the right-hand area that showSection,
     * the loading card and the error card each clear and refill.
     */
    private final JPanel sidebar = new JPanel();
    private final JPanel content = new JPanel(new BorderLayout());
    private final JLabel teamTitleLabel = new JLabel();

    /**
     * Lays out the window and starts the bootstrap load. The constructor returns while the request
     * is still in flight, so the content area shows the loading card until the reply or an error
     * replaces it.
     */
    public TeamSessionFrame(JFrame owner, MainFrame ide, TeamClient client, String hostLabel) {
        super(VJLang.t("team.session.title"));
        this.owner = owner;
        this.ide = ide;
        this.client = client;
        this.hostLabel = hostLabel;

        // Turning off the default close sends the title bar close button through
        // confirmExitAndClose; without it the window would be disposed with no prompt and the
        // client left open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                confirmExitAndClose();
            }
        });

        setSize(980, 640);
        setMinimumSize(new Dimension(760, 480));
        setLocationRelativeTo(owner);
        getContentPane().setBackground(BG_DARK);
        setLayout(new BorderLayout());

        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setBackground(BG_CARD);
        sidebar.setBorder(new EmptyBorder(16, 12, 16, 12));
        // A preferred height of 0 lets BorderLayout.WEST stretch the sidebar to the window height
        // while keeping its width at 200.
        sidebar.setPreferredSize(new Dimension(200, 0));
        content.setBackground(BG_DARK);
        content.setBorder(new EmptyBorder(24, 28, 24, 28));

        add(sidebar, BorderLayout.WEST);
        add(content, BorderLayout.CENTER);

        loadBootstrapAndBuild();
    }

    // ---------------------------------------------------------------- bootstrap

    private void loadBootstrapAndBuild() {
        // The loading card goes up before the thread starts, so it can never be drawn over a
        // result that is already in.
        showLoadingCard();
        // sendRequest blocks, so it runs off the event thread. Both outcomes go back through
        // invokeLater because Swing components may only be changed on the event thread.
        new Thread(() -> {
            try {
                Map<String, Object> resp = client.sendRequest(CollabJson.obj("type", "GET_BOOTSTRAP"));
                SwingUtilities.invokeLater(() -> {
                    // Order matters here: applyBootstrap sets the flags that buildSidebar checks,
                    // and the projects section reads isOwner and permissions for its create
                    // button.
                    applyBootstrap(resp);
                    buildSidebar();
                    showSection("projects");
                });
            } catch (IOException ex) {
                // Only an IOException is caught. The error card replaces the loading card and no
                // sidebar is built, so the window stays without navigation until it is closed.
                SwingUtilities.invokeLater(() -> showErrorCard(ex.getMessage()));
            }
        }, "team-bootstrap").start();
    }

    /**
     * Stores resp as the new bootstrap and derives the flags again. permissions becomes an empty
     * map when the reply has none or holds a non-map value, and permBool then returns false for
     * every key. isAdmin comes from permissions.admin, while isOwner is a top-level field of the
     * reply. A settings save also calls this with the same map, which leaves the flags unchanged
     * and refreshes the title.
     */
    private void applyBootstrap(Map<String, Object> resp) {
        bootstrap = resp;
        isOwner = Boolean.TRUE.equals(resp.get("isOwner"));
        Object p = resp.get("permissions");
        permissions = p instanceof Map ? (Map<String, Object>) p : new LinkedHashMap<>();
        isAdmin = Boolean.TRUE.equals(permissions.get("admin"));
        // Title is the localized session title plus the team name, or plus hostLabel when the
        // reply has no teamName.
        setTitle(VJLang.t("team.session.title") + " — " + resp.getOrDefault("teamName", hostLabel));
    }

    /**
     * Owner or admin unlocks the admin group in the sidebar and sub-team creation. Project
     * creation and account editing check isOwner and one specific permission instead, so an admin
     * whose role lacks createProject gets no create button.
     */
    private boolean canManage() {
        return isOwner || isAdmin;
    }

    /**
     * True only for a Boolean TRUE value; a missing key, null and other types such as the string
     * "true" all count as false.
     */
    private boolean permBool(String key) {
        return Boolean.TRUE.equals(permissions.get(key));
    }

    // ------------------------------------------------------------------ sidebar

    private void buildSidebar() {
        // Cleared first because buildSidebar runs again after a team settings save; without
        // removeAll every item would be added a second time.
        sidebar.removeAll();

        JLabel title = new JLabel(String.valueOf(bootstrap.getOrDefault("teamName", hostLabel)));
        title.setFont(new Font("Arial", Font.BOLD, 16));
        title.setForeground(FG_PRIMARY);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        sidebar.add(title);
        sidebar.add(Box.createVerticalStrut(4));

        // Role name shown under the team name; an absent roleName gives an empty label.
        JLabel roleLbl = new JLabel(String.valueOf(bootstrap.getOrDefault("roleName", "")));
        roleLbl.setFont(new Font("Arial", Font.PLAIN, 11));
        roleLbl.setForeground(ACCENT);
        roleLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        sidebar.add(roleLbl);
        sidebar.add(Box.createVerticalStrut(18));

        addNavItem("projects",   "📁 " + VJLang.t("team.nav.projects"));
        addNavItem("ideoptions", "⚙ " + VJLang.t("team.nav.ideoptions"));
        // Sub-teams appear for owners and admins, or for any member whose role has
        // subTeamListVisible.
        if (canManage() || permBool("subTeamListVisible")) {
            addNavItem("subteams", "🧩 " + VJLang.t("team.nav.subteams"));
        }
        addNavItem("team",    "👥 " + VJLang.t("team.nav.team"));
        addNavItem("account", "🙍 " + VJLang.t("team.nav.account"));

        // The admin group (roles, members, team options) is added only when canManage() holds.
        // Inside this window those sections are reached only through these items.
        if (canManage()) {
            sidebar.add(Box.createVerticalStrut(16));
            JLabel adminHdr = new JLabel(VJLang.t("team.nav.admin_section"));
            adminHdr.setFont(new Font("Arial", Font.BOLD, 11));
            adminHdr.setForeground(FG_MUTED);
            adminHdr.setAlignmentX(Component.LEFT_ALIGNMENT);
            sidebar.add(adminHdr);
            sidebar.add(Box.createVerticalStrut(6));
            addNavItem("roles",       "🎭 " + VJLang.t("team.nav.roles"));
            addNavItem("members",     "👤 " + VJLang.t("team.nav.members"));
            addNavItem("teamoptions", "🛠 " + VJLang.t("team.nav.teamoptions"));
        }

        // revalidate makes the BoxLayout place the new children, and repaint clears what the old
        // ones drew.
        sidebar.revalidate();
        sidebar.repaint();
    }

    /**
     * Adds one clickable label. key is the section name that showSection switches on, so it must
     * match one of its cases. The listener turns the text ACCENT while the pointer is over it and
     * back to FG_PRIMARY when it leaves. A click rebuilds the section even if it is already shown,
     * which also reloads its data.
     */
    private void addNavItem(String key, String label) {
        JLabel item = new JLabel(label);
        item.setForeground(FG_PRIMARY);
        item.setFont(new Font("Arial", Font.PLAIN, 13));
        item.setBorder(new EmptyBorder(8, 8, 8, 8));
        item.setAlignmentX(Component.LEFT_ALIGNMENT);
        // A maximum height of 32 keeps each item a fixed row in the vertical BoxLayout instead of
        // sharing the spare height, and the unbounded width lets it fill the sidebar so the whole
        // row takes clicks.
        item.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        item.setOpaque(false);
        item.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                showSection(key);
            }
            @Override public void mouseEntered(MouseEvent e) {
                item.setForeground(ACCENT);
            }
            @Override public void mouseExited(MouseEvent e) {
                item.setForeground(FG_PRIMARY);
            }
        });
        sidebar.add(item);
    }

    // ------------------------------------------------------------------ sections

    private void showSection(String key) {
        // Each builder adds one panel to content at BorderLayout.CENTER, and removing everything
        // first leaves only the new one. An unknown key matches no case and leaves content empty.
        content.removeAll();
        switch (key) {
            case "projects"   -> buildProjectsSection();
            case "ideoptions" -> buildIdeOptionsSection();
            case "subteams"   -> buildSubTeamsSection();
            case "team"       -> buildTeamSection();
            case "account"    -> buildAccountSection();
            case "roles"      -> buildRolesSection();
            case "members"    -> buildMembersSection();
            case "teamoptions"-> buildTeamOptionsSection();
        }
        // Needed after swapping the children of a visible container; otherwise the old layout and
        // pixels stay on screen.
        content.revalidate();
        content.repaint();
    }

    private void showLoadingCard() {
        content.removeAll();
        JLabel l = new JLabel(VJLang.t("team.loading"));
        l.setForeground(FG_MUTED);
        content.add(l, BorderLayout.NORTH);
        content.revalidate();
        content.repaint();
    }

    private void showErrorCard(String message) {
        content.removeAll();
        // The label renders HTML, so the message is escaped; a "<" in it would otherwise be read
        // as the start of a tag. A null message shows only the heading.
        JLabel l = new JLabel("<html>" + VJLang.t("team.loaderror") + "<br>" + escapeHtml(message) + "</html>");
        l.setForeground(RED);
        content.add(l, BorderLayout.NORTH);
        content.revalidate();
        content.repaint();
    }

    /**
     * Returns "" for null. "&" is replaced first; otherwise the "&" in the newly produced "&lt;"
     * and "&gt;" would be escaped again. For example, "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Bold 20-point heading; left alignment keeps it flush with the other left-aligned children of
     * a section's BoxLayout.
     */
    private JLabel sectionTitle(String text) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("Arial", Font.BOLD, 20));
        l.setForeground(FG_PRIMARY);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    /**
     * Primary action button with black text on ACCENT, used for the create, save and open actions;
     * setFocusPainted(false) hides the focus ring.
     */
    private JButton accentButton(String text) {
        JButton b = new JButton(text);
        b.setBackground(ACCENT);
        b.setForeground(Color.BLACK);
        b.setFocusPainted(false);
        return b;
    }

    // --- Проекты -----------------------------------------------------------

    private void buildProjectsSection() {
        // Project list for the team itself: a header with the title and, when allowed, a create
        // button, then a list filled by LIST_PROJECTS, then a note. The panel is shown at once
        // with an empty list that the worker thread fills.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(BG_DARK);

        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(BG_DARK);
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.add(sectionTitle(VJLang.t("team.nav.projects")), BorderLayout.WEST);
        // Creation needs ownership or the createProject permission; admin rights alone are not
        // enough here.
        boolean canCreate = isOwner || permBool("createProject");
        if (canCreate) {
            JButton createBtn = accentButton("+ " + VJLang.t("team.projects.create"));
            createBtn.addActionListener(e -> promptCreateProject(null));
            JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            right.setBackground(BG_DARK);
            right.add(createBtn);
            header.add(right, BorderLayout.EAST);
        }
        // The header keeps its own height, so the BoxLayout gives the spare height to the list.
        header.setMaximumSize(new Dimension(Integer.MAX_VALUE, header.getPreferredSize().height));
        panel.add(header);
        panel.add(Box.createVerticalStrut(16));

        // The worker thread captures the model but touches it only inside invokeLater, so every
        // change to it happens on the event thread.
        DefaultListModel<String> model = new DefaultListModel<>();
        JList<String> list = new JList<>(model);
        list.setBackground(BG_CARD);
        list.setForeground(FG_PRIMARY);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(scroll);

        JLabel note = new JLabel(VJLang.t("team.projects.opennote"));
        note.setFont(new Font("Arial", Font.PLAIN, 11));
        note.setForeground(FG_MUTED);
        note.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(Box.createVerticalStrut(8));
        panel.add(note);

        content.add(panel, BorderLayout.CENTER);

        // If the user switches section before the reply arrives, the model is still filled, but
        // its panel is no longer inside content, so nothing shows.
        new Thread(() -> {
            try {
                // A null subTeamId asks for the team-level projects; promptCreateProject uses the
                // same field to target a sub-team.
                Map<String, Object> resp = client.sendRequest(
                        CollabJson.obj("type", "LIST_PROJECTS", "subTeamId", null));
                // A reply without projects gives an empty list and so an empty view. Each element
                // is cast to a map.
                List<Object> projects = (List<Object>) resp.getOrDefault("projects", List.of());
                SwingUtilities.invokeLater(() -> {
                    model.clear();
                    for (Object o : projects) {
                        Map<String, Object> pr = (Map<String, Object>) o;
                        // Each entry reads "name — by owner"; a missing field prints as "null"
                        // because the values are joined with string concatenation. For example,
                        // name "demo" and ownerUsername "u1" give "demo  —  " followed by the
                        // localized "by" text and "u1".
                        model.addElement(pr.get("name") + "  —  " + VJLang.t("team.projects.by") + " " + pr.get("ownerUsername"));
                    }
                });
            } catch (IOException ex) {
                // On failure the error text is added as a list entry, so the list shows it where
                // the projects would be.
                SwingUtilities.invokeLater(() -> model.addElement(VJLang.t("team.loaderror") + " " + ex.getMessage()));
            }
        }, "team-list-projects").start();
    }

    /**
     * Asks for a name and creates a project in the team when subTeamId is null, or in that
     * sub-team otherwise. Cancel returns null, and both that and blank input end here without a
     * request. The name is trimmed, so "  app " is sent as "app". On success the section that
     * started the prompt is rebuilt, which reloads its list.
     */
    private void promptCreateProject(String subTeamId) {
        String name = JOptionPane.showInputDialog(this, VJLang.t("team.projects.name.prompt"));
        if (name == null || name.trim().isEmpty()) return;
        new Thread(() -> {
            try {
                client.sendRequest(CollabJson.obj("type", "CREATE_PROJECT", "name", name.trim(), "subTeamId", subTeamId));
                SwingUtilities.invokeLater(() -> showSection(subTeamId == null ? "projects" : "subteams"));
            } catch (IOException ex) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, ex.getMessage(),
                        VJLang.t("team.error.title"), JOptionPane.ERROR_MESSAGE));
            }
        }, "team-create-project").start();
    }

    // --- Опции IDE -----------------------------------------------------------

    private void buildIdeOptionsSection() {
        // Shows one button that opens the IDE options window; nothing is fetched from the server
        // here.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(BG_DARK);
        panel.add(sectionTitle(VJLang.t("team.nav.ideoptions")), BorderLayout.NORTH);

        JButton openBtn = accentButton(VJLang.t("team.ideoptions.open"));
        // Each click creates a new OptionsWindow on the IDE main window; when ide is null the
        // click does nothing.
        openBtn.addActionListener(e -> {
            // окно опций принадлежит главному окну IDE, как в Home ▸ Options
            if (ide != null) {
                new OptionsWindow(ide).setVisible(true);
            }
        });
        JPanel center = new JPanel(new FlowLayout(FlowLayout.LEFT));
        center.setBackground(BG_DARK);
        center.add(openBtn);
        panel.add(center, BorderLayout.CENTER);

        content.add(panel, BorderLayout.CENTER);
    }

    // --- Команда -----------------------------------------------------------

    private void buildTeamSection() {
        // Shows the team name and description from bootstrap plus the exit button. The text
        // reflects the last bootstrap or settings save, not a fresh request.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(BG_DARK);

        panel.add(sectionTitle(String.valueOf(bootstrap.getOrDefault("teamName", hostLabel))));
        panel.add(Box.createVerticalStrut(8));

        String desc = String.valueOf(bootstrap.getOrDefault("teamDescription", ""));
        // The description is escaped because the label renders HTML. An empty description shows
        // the localized placeholder instead.
        JLabel descLbl = new JLabel("<html>" + (desc.isEmpty() ? VJLang.t("team.nodescription") : escapeHtml(desc)) + "</html>");
        descLbl.setForeground(FG_MUTED);
        descLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(descLbl);

        panel.add(Box.createVerticalStrut(24));

        JButton exitBtn = new JButton(VJLang.t("team.exit.btn"));
        exitBtn.setBackground(RED);
        exitBtn.setForeground(Color.WHITE);
        exitBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Same path as the window's close button, so both ways out ask for confirmation.
        exitBtn.addActionListener(e -> confirmExitAndClose());
        panel.add(exitBtn);

        content.add(panel, BorderLayout.CENTER);
    }

    /**
     * Выход из сессии после подтверждения: закрывает соединение, окно сессии
     * и снова показывает окно-владельца. Используется и кнопкой выхода, и
     * закрытием окна.
     */
    private void confirmExitAndClose() {
        int r = JOptionPane.showConfirmDialog(this, VJLang.t("team.exit.confirm"),
                VJLang.t("team.exit.btn"), JOptionPane.YES_NO_OPTION);
        // Any answer but Yes, including closing the dialog, keeps the session open.
        if (r != JOptionPane.YES_OPTION) return;
        // Closing the client ends the session on this side; dispose then releases the window and
        // the owner window is shown again.
        client.close();
        dispose();
        owner.setVisible(true);
    }

    // --- Аккаунт (реальный + ЛК под командой) --------------------------------

    private void buildAccountSection() {
        // Shows a loading label, then fetches GET_MY_ACCOUNT and hands the panel and that label to
        // renderAccountForm, which replaces the label with the form.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(BG_DARK);
        panel.add(sectionTitle(VJLang.t("team.nav.account")));
        panel.add(Box.createVerticalStrut(16));

        JLabel loading = new JLabel(VJLang.t("team.loading"));
        loading.setForeground(FG_MUTED);
        loading.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(loading);
        content.add(panel, BorderLayout.CENTER);

        new Thread(() -> {
            try {
                Map<String, Object> acc = client.sendRequest(CollabJson.obj("type", "GET_MY_ACCOUNT"));
                SwingUtilities.invokeLater(() -> renderAccountForm(panel, loading, acc));
            } catch (IOException ex) {
                // On failure the loading label is reused for the error text, so the section keeps
                // its title and shows the message below it.
                SwingUtilities.invokeLater(() -> loading.setText(VJLang.t("team.loaderror") + " " + ex.getMessage()));
            }
        }, "team-get-account").start();
    }

    /**
     * Runs on the event thread with the account reply. The loading label is removed first so the
     * form takes its place under the title. The real username and email come first as plain text,
     * then the team-specific nickname, icon and description in a form whose fields are disabled
     * unless the user may edit.
     */
    private void renderAccountForm(JPanel panel, JLabel loadingLbl, Map<String, Object> acc) {
        panel.remove(loadingLbl);

        JLabel realInfo = new JLabel(VJLang.t("team.account.real") + ": "
                + acc.getOrDefault("username", "") + "  (" + acc.getOrDefault("email", "") + ")");
        realInfo.setForeground(FG_MUTED);
        realInfo.setFont(new Font("Arial", Font.PLAIN, 12));
        realInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(realInfo);
        panel.add(Box.createVerticalStrut(16));

        // Editing needs ownership or modifyAccount; being an admin does not count unless the role
        // also has modifyAccount.
        boolean canEdit = isOwner || permBool("modifyAccount");
        JTextField nickField = new JTextField(String.valueOf(acc.getOrDefault("teamNickname", "")));
        JTextField iconField = new JTextField(String.valueOf(acc.getOrDefault("teamIcon", "")));
        JTextArea descArea = new JTextArea(String.valueOf(acc.getOrDefault("teamDescription", "")), 3, 24);
        descArea.setLineWrap(true);

        // Three rows of label and field filled row by row, so the add order below pairs each label
        // with its field. The maximum size stops the BoxLayout from stretching the form across the
        // panel.
        JPanel form = new JPanel(new GridLayout(3, 2, 6, 6));
        form.setBackground(BG_DARK);
        form.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.setMaximumSize(new Dimension(480, 120));
        // Anonymous JLabel subclass whose instance initializer sets the colour, so the label is
        // made and styled in one expression.
        form.add(new JLabel(VJLang.t("team.account.nickname")) {{ setForeground(FG_PRIMARY); }});
        form.add(nickField);
        form.add(new JLabel(VJLang.t("team.account.icon")) {{ setForeground(FG_PRIMARY); }});
        form.add(iconField);
        form.add(new JLabel(VJLang.t("team.account.description")) {{ setForeground(FG_PRIMARY); }});
        form.add(new JScrollPane(descArea));
        nickField.setEnabled(canEdit);
        iconField.setEnabled(canEdit);
        descArea.setEnabled(canEdit);
        panel.add(form);
        panel.add(Box.createVerticalStrut(12));

        if (canEdit) {
            JButton saveBtn = accentButton(VJLang.t("team.account.save"));
            saveBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
            // All three values are trimmed and sent in one request. Nothing reloads afterwards, so
            // the form keeps showing what was typed, and a success dialog confirms the save.
            saveBtn.addActionListener(e -> new Thread(() -> {
                try {
                    client.sendRequest(CollabJson.obj("type", "UPDATE_MY_ACCOUNT",
                            "teamNickname", nickField.getText().trim(),
                            "teamIcon", iconField.getText().trim(),
                            "teamDescription", descArea.getText().trim()));
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, VJLang.t("team.account.saved")));
                } catch (IOException ex) {
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, ex.getMessage(),
                            VJLang.t("team.error.title"), JOptionPane.ERROR_MESSAGE));
                }
            }, "team-update-account").start());
            panel.add(saveBtn);
        } else {
            // Without edit rights, a note takes the place of the save button.
            JLabel noPerm = new JLabel(VJLang.t("team.account.noperm"));
            noPerm.setForeground(FG_MUTED);
            noPerm.setFont(new Font("Arial", Font.PLAIN, 11));
            noPerm.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.add(noPerm);
        }

        // The form was added after the panel was already on screen, so it has to be laid out
        // again.
        panel.revalidate();
        panel.repaint();
    }

    // --- Подкоманды ----------------------------------------------------------

    private void buildSubTeamsSection() {
        // Sub-team list: a header with a create button for owners and admins, then one row per
        // sub-team from LIST_SUBTEAMS, each built by renderSubTeamRow.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(BG_DARK);

        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(BG_DARK);
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.add(sectionTitle(VJLang.t("team.nav.subteams")), BorderLayout.WEST);
        if (canManage()) {
            JButton createBtn = accentButton("+ " + VJLang.t("team.subteams.create"));
            createBtn.addActionListener(e -> {
                // A blank or cancelled name sends nothing; after a successful CREATE_SUBTEAM the
                // section is rebuilt so the new sub-team appears.
                String name = JOptionPane.showInputDialog(this, VJLang.t("team.subteams.name.prompt"));
                if (name == null || name.trim().isEmpty()) return;
                new Thread(() -> {
                    try {
                        client.sendRequest(CollabJson.obj("type", "CREATE_SUBTEAM", "name", name.trim()));
                        SwingUtilities.invokeLater(() -> showSection("subteams"));
                    } catch (IOException ex) {
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, ex.getMessage(),
                                VJLang.t("team.error.title"), JOptionPane.ERROR_MESSAGE));
                    }
                }, "team-create-subteam").start();
            });
            JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            right.setBackground(BG_DARK);
            right.add(createBtn);
            header.add(right, BorderLayout.EAST);
        }
        header.setMaximumSize(new Dimension(Integer.MAX_VALUE, header.getPreferredSize().height));
        panel.add(header);
        panel.add(Box.createVerticalStrut(16));

        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        listPanel.setBackground(BG_DARK);
        listPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Rows go into listPanel inside the scroll pane, so a long list scrolls instead of growing
        // the section.
        JScrollPane scroll = new JScrollPane(listPanel);
        scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(scroll);

        content.add(panel, BorderLayout.CENTER);

        new Thread(() -> {
            try {
                Map<String, Object> resp = client.sendRequest(CollabJson.obj("type", "LIST_SUBTEAMS"));
                List<Object> subs = (List<Object>) resp.getOrDefault("subTeams", List.of());
                SwingUtilities.invokeLater(() -> {
                    listPanel.removeAll();
                    for (Object o : subs) {
                        renderSubTeamRow(listPanel, (Map<String, Object>) o);
                    }
                    listPanel.revalidate();
                    listPanel.repaint();
                });
            } catch (IOException ex) {
                // On failure a red error label is added to listPanel, which holds nothing yet at
                // this point.
                SwingUtilities.invokeLater(() -> {
                    JLabel l = new JLabel(VJLang.t("team.loaderror") + " " + ex.getMessage());
                    l.setForeground(RED);
                    listPanel.add(l);
                });
            }
        }, "team-list-subteams").start();
    }

    /**
     * Builds one row whose actions depend on the sub-team's flags, checked in this order: joined
     * or canEnterDirect gives an enter button; otherwise pendingApproval gives a pending label;
     * otherwise a password button (only with hasPassword) and a request button. For example,
     * joined, canEnterDirect and pendingApproval false with hasPassword true gives both the
     * password and the request button. A missing flag reads as false.
     */
    private void renderSubTeamRow(JPanel listPanel, Map<String, Object> st) {
        // The id is sent as text; a missing id becomes "null".
        String id = String.valueOf(st.get("id"));
        boolean joined = Boolean.TRUE.equals(st.get("joined"));
        boolean canEnterDirect = Boolean.TRUE.equals(st.get("canEnterDirect"));
        boolean hasPassword = Boolean.TRUE.equals(st.get("hasPassword"));
        boolean pendingApproval = Boolean.TRUE.equals(st.get("pendingApproval"));

        JPanel row = new JPanel(new BorderLayout());
        row.setBackground(BG_CARD);
        row.setBorder(new EmptyBorder(10, 12, 10, 12));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The maximum size keeps each row at card size in the vertical BoxLayout.
        row.setMaximumSize(new Dimension(600, 60));

        JLabel nameLbl = new JLabel(String.valueOf(st.get("name")));
        nameLbl.setForeground(FG_PRIMARY);
        row.add(nameLbl, BorderLayout.WEST);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        actions.setBackground(BG_CARD);

        if (joined || canEnterDirect) {
            JButton enterBtn = new JButton(VJLang.t("team.subteams.enter"));
            // Enter opens the project creation prompt bound to this sub-team's id; on success the
            // sub-teams section is rebuilt.
            enterBtn.addActionListener(e -> promptCreateProject(id));
            actions.add(enterBtn);
        } else if (pendingApproval) {
            JLabel pend = new JLabel(VJLang.t("team.subteams.pending"));
            pend.setForeground(ACCENT);
            actions.add(pend);
        } else {
            if (hasPassword) {
                JButton pwBtn = new JButton(VJLang.t("team.subteams.joinpassword"));
                pwBtn.addActionListener(e -> {
                    // The password field is the message of an OK/Cancel dialog, and only OK goes
                    // on. getPassword returns a char array, which is turned into a String for the
                    // request.
                    JPasswordField pf = new JPasswordField();
                    int r = JOptionPane.showConfirmDialog(this, pf, VJLang.t("team.subteams.joinpassword"),
                            JOptionPane.OK_CANCEL_OPTION);
                    if (r != JOptionPane.OK_OPTION) return;
                    new Thread(() -> {
                        try {
                            client.sendRequest(CollabJson.obj("type", "JOIN_SUBTEAM_PASSWORD",
                                    "subTeamId", id, "password", new String(pf.getPassword())));
                            SwingUtilities.invokeLater(() -> showSection("subteams"));
                        } catch (IOException ex) {
                            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, ex.getMessage(),
                                    VJLang.t("team.error.title"), JOptionPane.ERROR_MESSAGE));
                        }
                    }, "team-join-subteam-pw").start();
                });
                actions.add(pwBtn);
            }
            JButton reqBtn = new JButton(VJLang.t("team.subteams.request"));
            // Sends a join request and then rebuilds the list, so the row's next state comes from
            // a fresh LIST_SUBTEAMS reply.
            reqBtn.addActionListener(e -> new Thread(() -> {
                try {
                    client.sendRequest(CollabJson.obj("type", "REQUEST_JOIN_SUBTEAM", "subTeamId", id));
                    SwingUtilities.invokeLater(() -> showSection("subteams"));
                } catch (IOException ex) {
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, ex.getMessage(),
                            VJLang.t("team.error.title"), JOptionPane.ERROR_MESSAGE));
                }
            }, "team-request-subteam").start());
            actions.add(reqBtn);
        }

        row.add(actions, BorderLayout.EAST);
        listPanel.add(row);
        listPanel.add(Box.createVerticalStrut(6));
    }

    // --- Роли (admin+) -------------------------------------------------------

    private void buildRolesSection() {
        // Role management: a create button, then one row per role from LIST_ROLES. The create
        // button has no permission check here; the section is reached only from the sidebar's
        // admin group.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(BG_DARK);

        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(BG_DARK);
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.add(sectionTitle(VJLang.t("team.nav.roles")), BorderLayout.WEST);
        JButton createBtn = accentButton("+ " + VJLang.t("team.roles.create"));
        createBtn.addActionListener(e -> {
            String name = JOptionPane.showInputDialog(this, VJLang.t("team.roles.name.prompt"));
            if (name == null || name.trim().isEmpty()) return;
            new Thread(() -> {
                try {
                    client.sendRequest(CollabJson.obj("type", "CREATE_ROLE", "name", name.trim()));
                    SwingUtilities.invokeLater(() -> showSection("roles"));
                } catch (IOException ex) {
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, ex.getMessage(),
                            VJLang.t("team.error.title"), JOptionPane.ERROR_MESSAGE));
                }
            }, "team-create-role").start();
        });
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        right.setBackground(BG_DARK);
        right.add(createBtn);
        header.add(right, BorderLayout.EAST);
        header.setMaximumSize(new Dimension(Integer.MAX_VALUE, header.getPreferredSize().height));
        panel.add(header);
        panel.add(Box.createVerticalStrut(16));

        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        listPanel.setBackground(BG_DARK);
        JScrollPane scroll = new JScrollPane(listPanel);
        scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(scroll);

        content.add(panel, BorderLayout.CENTER);

        new Thread(() -> {
            try {
                Map<String, Object> resp = client.sendRequest(CollabJson.obj("type", "LIST_ROLES"));
                List<Object> roles = (List<Object>) resp.getOrDefault("roles", List.of());
                SwingUtilities.invokeLater(() -> {
                    listPanel.removeAll();
                    for (Object o : roles) {
                        renderRoleRow(listPanel, (Map<String, Object>) o);
                    }
                    listPanel.revalidate();
                    listPanel.repaint();
                });
            } catch (IOException ex) {
                SwingUtilities.invokeLater(() -> listPanel.add(new JLabel(VJLang.t("team.loaderror") + " " + ex.getMessage())));
            }
        }, "team-list-roles").start();
    }

    /**
     * One row per role with an edit button and, unless the role is undeletable, a delete button
     * behind a Yes/No prompt. The listed role map goes to the edit dialog as is, so the dialog
     * starts from the values in the list.
     */
    private void renderRoleRow(JPanel listPanel, Map<String, Object> role) {
        String id = String.valueOf(role.get("id"));
        boolean undeletable = Boolean.TRUE.equals(role.get("undeletable"));
        boolean unrenamable = Boolean.TRUE.equals(role.get("unrenamable"));

        JPanel row = new JPanel(new BorderLayout());
        row.setBackground(BG_CARD);
        row.setBorder(new EmptyBorder(10, 12, 10, 12));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(700, 50));

        JLabel nameLbl = new JLabel(String.valueOf(role.get("name")));
        nameLbl.setForeground(FG_PRIMARY);
        row.add(nameLbl, BorderLayout.WEST);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        actions.setBackground(BG_CARD);
        JButton editBtn = new JButton(VJLang.t("team.roles.edit"));
        editBtn.addActionListener(e -> openEditRoleDialog(role));
        actions.add(editBtn);

        if (!undeletable) {
            JButton delBtn = new JButton(VJLang.t("team.roles.delete"));
            delBtn.addActionListener(e -> {
                int r = JOptionPane.showConfirmDialog(this, VJLang.t("team.roles.delete.confirm"),
                        VJLang.t("team.roles.delete"), JOptionPane.YES_NO_OPTION);
                if (r != JOptionPane.YES_OPTION) return;
                new Thread(() -> {
                    try {
                        client.sendRequest(CollabJson.obj("type", "DELETE_ROLE", "roleId", id));
                        SwingUtilities.invokeLater(() -> showSection("roles"));
                    } catch (IOException ex) {
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, ex.getMessage(),
                                VJLang.t("team.error.title"), JOptionPane.ERROR_MESSAGE));
                    }
                }, "team-delete-role").start();
            });
            actions.add(delBtn);
        }
        row.add(actions, BorderLayout.EAST);
        listPanel.add(row);
        listPanel.add(Box.createVerticalStrut(6));
    }

    /**
     * Modal edit of one role. It shows the current name (editable unless unrenamable), four
     * permission boxes and a project limit. On OK it sends EDIT_ROLE and rebuilds the roles
     * section on success; cancel sends nothing.
     */
    private void openEditRoleDialog(Map<String, Object> role) {
        String id = String.valueOf(role.get("id"));
        boolean unrenamable = Boolean.TRUE.equals(role.get("unrenamable"));
        // A role without a permissions map starts with every box unchecked and an empty limit.
        Map<String, Object> perms = (Map<String, Object>) role.getOrDefault("permissions", new LinkedHashMap<String, Object>());

        JTextField nameField = new JTextField(String.valueOf(role.get("name")));
        nameField.setEnabled(!unrenamable);
        JCheckBox createProjectBox = new JCheckBox(VJLang.t("team.perm.createproject"), Boolean.TRUE.equals(perms.get("createProject")));
        Object maxObj = perms.get("createProjectMax");
        // The limit field is empty when the role has no createProjectMax.
        JTextField maxField = new JTextField(maxObj == null ? "" : String.valueOf(maxObj), 4);
        JCheckBox adminBox = new JCheckBox(VJLang.t("team.perm.admin"), Boolean.TRUE.equals(perms.get("admin")));
        JCheckBox subTeamListBox = new JCheckBox(VJLang.t("team.perm.subteamlist"), Boolean.TRUE.equals(perms.get("subTeamListVisible")));
        JCheckBox modifyAccountBox = new JCheckBox(VJLang.t("team.perm.modifyaccount"), Boolean.TRUE.equals(perms.get("modifyAccount")));

        JPanel form = new JPanel();
        form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
        form.add(new JLabel(VJLang.t("team.roles.name.prompt")));
        form.add(nameField);
        form.add(Box.createVerticalStrut(8));
        form.add(createProjectBox);
        JPanel maxRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        maxRow.add(new JLabel(VJLang.t("team.perm.createproject.max")));
        maxRow.add(maxField);
        form.add(maxRow);
        form.add(adminBox);
        form.add(subTeamListBox);
        form.add(modifyAccountBox);

        int r = JOptionPane.showConfirmDialog(this, form, VJLang.t("team.roles.edit"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r != JOptionPane.OK_OPTION) return;

        // An empty field sends null, and text that is not an integer, such as "ten", is dropped
        // the same way without a message. For example, " 5 " is trimmed and sent as 5.
        Integer max = null;
        try {
            if (!maxField.getText().trim().isEmpty()) max = Integer.parseInt(maxField.getText().trim());
        } catch (NumberFormatException ignored) {}

        // Permissions sent with EDIT_ROLE; each flag is the state of its box at the moment OK was
        // pressed.
        Map<String, Object> newPerms = CollabJson.obj(
                "createProject", createProjectBox.isSelected(),
                "createProjectMax", max,
                "subTeamAccess", new ArrayList<>(),
                "admin", adminBox.isSelected(),
                "accessProjectsOfRoles", new ArrayList<>(),
                "subTeamListVisible", subTeamListBox.isSelected(),
                "modifyAccount", modifyAccountBox.isSelected()
        );
        Map<String, Object> req = CollabJson.obj("type", "EDIT_ROLE", "roleId", id, "permissions", newPerms);
        // The name is added, trimmed, only for renamable roles.
        if (!unrenamable) req.put("name", nameField.getText().trim());

        new Thread(() -> {
            try {
                client.sendRequest(req);
                SwingUtilities.invokeLater(() -> showSection("roles"));
            } catch (IOException ex) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, ex.getMessage(),
                        VJLang.t("team.error.title"), JOptionPane.ERROR_MESSAGE));
            }
        }, "team-edit-role").start();
    }

    // --- Участники (admin+) --------------------------------------------------

    private void buildMembersSection() {
        // Member list: requests members and roles, then builds one row per member, handing the
        // roles list to each row for its role selector.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(BG_DARK);
        panel.add(sectionTitle(VJLang.t("team.nav.members")));
        panel.add(Box.createVerticalStrut(16));

        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        listPanel.setBackground(BG_DARK);
        JScrollPane scroll = new JScrollPane(listPanel);
        scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(scroll);

        content.add(panel, BorderLayout.CENTER);

        new Thread(() -> {
            try {
                // Both requests run one after the other on the same thread, so rows are built only
                // when both replies are in; a failure in either shows only the error label.
                Map<String, Object> membersResp = client.sendRequest(CollabJson.obj("type", "LIST_MEMBERS"));
                Map<String, Object> rolesResp = client.sendRequest(CollabJson.obj("type", "LIST_ROLES"));
                List<Object> members = (List<Object>) membersResp.getOrDefault("members", List.of());
                List<Object> roles = (List<Object>) rolesResp.getOrDefault("roles", List.of());
                SwingUtilities.invokeLater(() -> {
                    listPanel.removeAll();
                    for (Object o : members) {
                        renderMemberRow(listPanel, (Map<String, Object>) o, roles);
                    }
                    listPanel.revalidate();
                    listPanel.repaint();
                });
            } catch (IOException ex) {
                SwingUtilities.invokeLater(() -> listPanel.add(new JLabel(VJLang.t("team.loaderror") + " " + ex.getMessage())));
            }
        }, "team-list-members").start();
    }

    /**
     * Builds a member row: an online or offline dot, the name and a suspended note. For anyone
     * whose role id is not "owner", the row also gets a role selector, a kick button and a suspend
     * or unsuspend button; owner rows get no actions.
     */
    private void renderMemberRow(JPanel listPanel, Map<String, Object> member, List<Object> roles) {
        String username = String.valueOf(member.get("username"));
        boolean online = Boolean.TRUE.equals(member.get("online"));
        boolean suspended = Boolean.TRUE.equals(member.get("suspended"));
        // Turned into text so it can be compared with the string ids built from the roles list.
        String currentRoleId = String.valueOf(member.get("roleId"));

        JPanel row = new JPanel(new BorderLayout());
        row.setBackground(BG_CARD);
        row.setBorder(new EmptyBorder(10, 12, 10, 12));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(760, 50));

        JLabel nameLbl = new JLabel((online ? "🟢 " : "⚪ ") + username
                + (suspended ? "  (" + VJLang.t("team.members.suspended") + ")" : ""));
        nameLbl.setForeground(FG_PRIMARY);
        row.add(nameLbl, BorderLayout.WEST);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        actions.setBackground(BG_CARD);

        if (!"owner".equals(currentRoleId)) {
            JComboBox<String> roleBox = new JComboBox<>();
            // Maps each shown label back to its role id; when two roles share a name, the label
            // keeps the later role's id.
            Map<String, String> idByLabel = new LinkedHashMap<>();
            // selIdx counts only the roles placed in the box, since i grows after the owner check.
            // Example: with roles [owner, admin, member] and currentRoleId "member", owner is
            // skipped, admin gets 0 and member gets 1, so selIdx is 1. A role id that is not in
            // the list leaves selIdx at 0, the first item.
            int selIdx = 0;
            int i = 0;
            for (Object o : roles) {
                Map<String, Object> role = (Map<String, Object>) o;
                String rid = String.valueOf(role.get("id"));
                if ("owner".equals(rid)) continue;
                String label = String.valueOf(role.get("name"));
                idByLabel.put(label, rid);
                roleBox.addItem(label);
                if (rid.equals(currentRoleId)) selIdx = i;
                i++;
            }
            // The selection is set before the listener is attached, so showing the current role
            // sends no ASSIGN_ROLE. With no roles, getItemCount() - 1 is -1, which leaves nothing
            // selected.
            roleBox.setSelectedIndex(Math.min(selIdx, roleBox.getItemCount() - 1));
            // An array of one so the lambdas can update it. It holds the role last sent for this
            // row, which lets a second pick of the same role send nothing.
            String[] assignedRoleId = {currentRoleId};
            roleBox.addActionListener(e -> {
                String label = (String) roleBox.getSelectedItem();
                String newRoleId = idByLabel.get(label);
                // newRoleId is null when the box has no selection; picking the role already
                // assigned is ignored.
                if (newRoleId == null || newRoleId.equals(assignedRoleId[0])) return;
                String prevRoleId = assignedRoleId[0];
                assignedRoleId[0] = newRoleId;
                new Thread(() -> {
                    try {
                        // A successful assignment does not reload the section; assignedRoleId in
                        // this row holds the role last sent, and goes back if the request fails.
                        client.sendRequest(CollabJson.obj("type", "ASSIGN_ROLE", "username", username, "roleId", newRoleId));
                    } catch (IOException ex) {
                        SwingUtilities.invokeLater(() -> {
                            // Reverts only when no later pick came in meanwhile; if the user
                            // already chose another role, that value is kept.
                            if (newRoleId.equals(assignedRoleId[0])) assignedRoleId[0] = prevRoleId;
                            JOptionPane.showMessageDialog(this, ex.getMessage(),
                                    VJLang.t("team.error.title"), JOptionPane.ERROR_MESSAGE);
                        });
                    }
                }, "team-assign-role").start();
            });
            actions.add(roleBox);

            JButton kickBtn = new JButton(VJLang.t("team.members.kick"));
            // Kick asks Yes/No first, then sends KICK_MEMBER and rebuilds the members list on
            // success.
            kickBtn.addActionListener(e -> {
                int r = JOptionPane.showConfirmDialog(this, VJLang.t("team.members.kick.confirm"),
                        VJLang.t("team.members.kick"), JOptionPane.YES_NO_OPTION);
                if (r != JOptionPane.YES_OPTION) return;
                new Thread(() -> {
                    try {
                        client.sendRequest(CollabJson.obj("type", "KICK_MEMBER", "username", username));
                        SwingUtilities.invokeLater(() -> showSection("members"));
                    } catch (IOException ex) {
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, ex.getMessage(),
                                VJLang.t("team.error.title"), JOptionPane.ERROR_MESSAGE));
                    }
                }, "team-kick").start();
            });
            actions.add(kickBtn);

            // A suspended member gets unsuspend, which sends at once; everyone else gets suspend,
            // which first opens a dialog for duration and reason.
            if (suspended) {
                JButton unsuspendBtn = new JButton(VJLang.t("team.members.unsuspend"));
                unsuspendBtn.addActionListener(e -> new Thread(() -> {
                    try {
                        client.sendRequest(CollabJson.obj("type", "UNSUSPEND_MEMBER", "username", username));
                        SwingUtilities.invokeLater(() -> showSection("members"));
                    } catch (IOException ex) {
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, ex.getMessage(),
                                VJLang.t("team.error.title"), JOptionPane.ERROR_MESSAGE));
                    }
                }, "team-unsuspend").start());
                actions.add(unsuspendBtn);
            } else {
                JButton suspendBtn = new JButton(VJLang.t("team.members.suspend"));
                suspendBtn.addActionListener(e -> openSuspendDialog(username));
                actions.add(suspendBtn);
            }
        }

        row.add(actions, BorderLayout.EAST);
        listPanel.add(row);
        listPanel.add(Box.createVerticalStrut(6));
    }

    /**
     * Asks for a duration and a reason, then sends SUSPEND_MEMBER with the trimmed reason, which
     * may be empty, and rebuilds the members section on success; cancel sends nothing.
     */
    private void openSuspendDialog(String username) {
        JComboBox<String> durationBox = new JComboBox<>(new String[]{
                VJLang.t("team.suspend.1d"), VJLang.t("team.suspend.7d"),
                VJLang.t("team.suspend.30d"), VJLang.t("team.suspend.forever")});
        JTextArea reasonArea = new JTextArea(3, 20);
        JPanel form = new JPanel(new BorderLayout(6, 6));
        form.add(durationBox, BorderLayout.NORTH);
        form.add(new JScrollPane(reasonArea), BorderLayout.CENTER);
        int r = JOptionPane.showConfirmDialog(this, form, VJLang.t("team.members.suspend"),
                JOptionPane.OK_CANCEL_OPTION);
        if (r != JOptionPane.OK_OPTION) return;

        // Maps the chosen index to the value sent. The first three entries give the numbers 1, 7
        // and 30, matching their label keys, and the last gives the string "forever", so duration
        // is either an Integer or a String. For example, the second entry sends 7.
        Object duration = switch (durationBox.getSelectedIndex()) {
            case 0 -> 1; case 1 -> 7; case 2 -> 30; default -> "forever";
        };
        new Thread(() -> {
            try {
                client.sendRequest(CollabJson.obj("type", "SUSPEND_MEMBER",
                        "username", username, "duration", duration, "reason", reasonArea.getText().trim()));
                SwingUtilities.invokeLater(() -> showSection("members"));
            } catch (IOException ex) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, ex.getMessage(),
                        VJLang.t("team.error.title"), JOptionPane.ERROR_MESSAGE));
            }
        }, "team-suspend").start();
    }

    // --- Опции команды (admin+) + статистика сервера -------------------------

    private void buildTeamOptionsSection() {
        // Team settings: editable name, icon and description, a save button, and a stats label
        // filled by GET_SERVER_STATS.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(BG_DARK);
        panel.add(sectionTitle(VJLang.t("team.nav.teamoptions")));
        panel.add(Box.createVerticalStrut(16));

        // The fields are prefilled from the bootstrap taken at session start, and updated by a
        // save, not from a fresh request.
        JTextField nameField = new JTextField(String.valueOf(bootstrap.getOrDefault("teamName", "")));
        JTextField iconField = new JTextField(String.valueOf(bootstrap.getOrDefault("teamIcon", "")));
        JTextArea descArea = new JTextArea(String.valueOf(bootstrap.getOrDefault("teamDescription", "")), 3, 24);
        descArea.setLineWrap(true);

        JPanel form = new JPanel(new GridLayout(3, 2, 6, 6));
        form.setBackground(BG_DARK);
        form.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.setMaximumSize(new Dimension(480, 120));
        form.add(new JLabel(VJLang.t("team.options.name")) {{ setForeground(FG_PRIMARY); }});
        form.add(nameField);
        form.add(new JLabel(VJLang.t("team.options.icon")) {{ setForeground(FG_PRIMARY); }});
        form.add(iconField);
        form.add(new JLabel(VJLang.t("team.options.description")) {{ setForeground(FG_PRIMARY); }});
        form.add(new JScrollPane(descArea));
        panel.add(form);
        panel.add(Box.createVerticalStrut(12));

        JButton saveBtn = accentButton(VJLang.t("team.options.save"));
        saveBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        // All three fields are trimmed and sent in one UPDATE_TEAM_SETTINGS. The same map is kept
        // so its values can be copied into bootstrap after success.
        saveBtn.addActionListener(e -> new Thread(() -> {
            try {
                Map<String, Object> settings = CollabJson.obj("type", "UPDATE_TEAM_SETTINGS",
                        "teamName", nameField.getText().trim(),
                        "teamIcon", iconField.getText().trim(),
                        "teamDescription", descArea.getText().trim());
                client.sendRequest(settings);
                SwingUtilities.invokeLater(() -> {
                    // The saved values go into bootstrap, which the title, the sidebar and these
                    // fields are built from.
                    for (String key : new String[]{"teamName", "teamIcon", "teamDescription"})
                        bootstrap.put(key, settings.get(key));
                    // applyBootstrap refreshes the window title from the new teamName, and
                    // buildSidebar redraws the team name at the top of the sidebar. The section is
                    // not rebuilt, so the fields keep what was typed.
                    applyBootstrap(bootstrap);
                    buildSidebar();
                    JOptionPane.showMessageDialog(this, VJLang.t("team.options.saved"));
                });
            } catch (IOException ex) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, ex.getMessage(),
                        VJLang.t("team.error.title"), JOptionPane.ERROR_MESSAGE));
            }
        }, "team-update-settings").start());
        panel.add(saveBtn);

        panel.add(Box.createVerticalStrut(24));
        // Starts as the loading text and is replaced by the stats or by an error once the request
        // finishes.
        JLabel statsLbl = new JLabel(VJLang.t("team.loading"));
        statsLbl.setForeground(FG_MUTED);
        statsLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(statsLbl);
        content.add(panel, BorderLayout.CENTER);

        new Thread(() -> {
            try {
                Map<String, Object> stats = client.sendRequest(CollabJson.obj("type", "GET_SERVER_STATS"));
                // uptimeMs defaults to 0 when absent and is read through Number, so any numeric
                // type the reply holds is accepted.
                long uptimeMs = ((Number) stats.getOrDefault("uptimeMs", 0)).longValue();
                // The memory and online values are concatenated as they come, so a missing one
                // prints as "null".
                Object usedMb = stats.get("memoryUsedMb");
                Object maxMb = stats.get("memoryMaxMb");
                Object online = stats.get("onlineCount");
                SwingUtilities.invokeLater(() -> statsLbl.setText("<html>"
                        + VJLang.t("team.options.uptime") + ": " + formatUptime(uptimeMs) + "<br>"
                        + VJLang.t("team.options.memory") + ": " + usedMb + " / " + maxMb + " MB<br>"
                        + VJLang.t("team.options.online") + ": " + online + "</html>"));
            } catch (IOException ex) {
                SwingUtilities.invokeLater(() -> statsLbl.setText(VJLang.t("team.loaderror") + " " + ex.getMessage()));
            }
        }, "team-get-stats").start();
    }

    /**
     * Formats milliseconds as hours, minutes and seconds, dropping leading zero units and
     * truncating any part of a second. Example: 3,725,000 ms is 3725 s, so h is 1, m is (3725 %
     * 3600) / 60 = 2 and s is 3725 % 60 = 5, giving "1h 2m 5s". 125,000 ms gives "2m 5s", and 999
     * ms gives "0s". Once hours are shown, zero minutes still appear, as in "1h 0m 5s".
     */
    private static String formatUptime(long millis) {
        long totalSec = millis / 1000L;
        long h = totalSec / 3600L;
        long m = (totalSec % 3600L) / 60L;
        long s = totalSec % 60L;
        if (h > 0) return h + "h " + m + "m " + s + "s";
        if (m > 0) return m + "m " + s + "s";
        return s + "s";
    }
}
