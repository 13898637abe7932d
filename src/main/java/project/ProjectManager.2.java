package project;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ui.JvlPanel;
import ui.MainFrame;
import ui.OptionsWindow;
import ui.VJLang;

public class ProjectManager {

    private MainFrame mainFrame;
    private JFrame projectDialog;
    /**
     * Holds one of "projects", "servers", "extensions", "team" or "account"; any other value shows
     * the projects area.
     */
    private String homeView = "projects";
    /**
     * Theme colours are read whenever a panel is built, so a rebuild uses their current values.
     */
    private Color BG_DARK;
    private Color BG_CARD;
    private Color BG_SIDEBAR;
    private Color FG_PRIMARY;
    private Color FG_SECONDARY;
    private Color FG_MUTED;
    private Color BORDER;

    private static final Color ACCENT   = new Color(0xF5B95F);
    private static final Color ACCENT2  = new Color(0xFAA958);

    // ── SIDEBAR ───────────────────────────────────────────────────────────────
    private JPanel buildSidebar() {
        JPanel sidebar = new JPanel();
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setBackground(BG_SIDEBAR);
        sidebar.setPreferredSize(new Dimension(260, 0));
        sidebar.setMaximumSize(new Dimension(260, Integer.MAX_VALUE));
        sidebar.setBorder(BorderFactory.createMatteBorder(0,0,0,1,BORDER));

        JPanel logoArea = new JPanel(new BorderLayout());
        logoArea.setBackground(BG_SIDEBAR);
        logoArea.setBorder(new EmptyBorder(28,24,24,24));
        logoArea.setMaximumSize(new Dimension(260,90));
        logoArea.setAlignmentX(0f);

        JLabel logoIcon = new JLabel() {
            { setPreferredSize(new Dimension(48,48));
                setMinimumSize(new Dimension(48,48));
                setMaximumSize(new Dimension(48,48)); }
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2=(Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // findLogo is called on every repaint; when it returns null a gradient badge is
                // drawn instead.
                Image img = findLogo();
                if (img != null) {
                    g2.drawImage(img,0,0,getWidth(),getHeight(),null);
                } else {
                    GradientPaint gp=new GradientPaint(0,0,ACCENT,getWidth(),getHeight(),ACCENT2);
                    g2.setPaint(gp); g2.fillRoundRect(0,0,getWidth(),getHeight(),10,10);
                    g2.setColor(Color.WHITE); g2.setFont(new Font("Monospaced",Font.BOLD,18));
                    FontMetrics fm=g2.getFontMetrics();
                    // Centres the text. For example, with a width of 48, ascent 14 and descent 4,
                    // the baseline is at (48+14-4)/2 = 29.
                    g2.drawString("VJ",(getWidth()-fm.stringWidth("VJ"))/2,(getHeight()+fm.getAscent()-fm.getDescent())/2);
                }
            }
        };

        JPanel logoText = new JPanel();
        logoText.setLayout(new BoxLayout(logoText,BoxLayout.Y_AXIS));
        logoText.setOpaque(false);
        logoText.setBorder(new EmptyBorder(0,12,0,0));
        JLabel logoTitle=new JLabel("VisualJava");
        logoTitle.setFont(new Font("Monospaced",Font.BOLD,16));
        logoTitle.setForeground(FG_PRIMARY);
        JLabel logoSub=new JLabel("IDE Platform");
        logoSub.setFont(new Font("Arial",Font.PLAIN,11));
        logoSub.setForeground(FG_MUTED);
        logoText.add(logoTitle); logoText.add(logoSub);

        JPanel logoRow=new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
        logoRow.setOpaque(false);
        logoRow.add(logoIcon); logoRow.add(logoText);
        logoArea.add(logoRow,BorderLayout.CENTER);
        sidebar.add(logoArea);
        sidebar.add(sidebarSep());
        sidebar.add(Box.createVerticalStrut(8));
        sidebar.add(navSectionLabel(VJLang.t("home.workspace")));
        sidebar.add(Box.createVerticalStrut(4));

        // The highlight reflects homeView at build time; it only moves because a click changes
        // homeView and then rebuilds the whole dialog.
        JPanel allBtn = navItem("⊞", VJLang.t("home.allprojects"), "projects".equals(homeView));
        addNavHover(allBtn);
        allBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // homeView must be set before the refresh, since the rebuild reads it to choose
                // both the main area and the highlighted row.
                homeView = "projects";
                refreshProjectDialog();
            }
        });
        sidebar.add(allBtn);
        JPanel recentBtn=navItem("★",VJLang.t("home.recent"),false);
        addNavHover(recentBtn);
        recentBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e){ showRecentProjects(); }
        });
        sidebar.add(recentBtn);
        JPanel templatesBtn=navItem("◈",VJLang.t("home.templates"),false);
        addNavHover(templatesBtn);
        templatesBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e){ showTemplatesDialog(); }
        });
        sidebar.add(templatesBtn);

        sidebar.add(Box.createVerticalStrut(8));
        sidebar.add(navSectionLabel(VJLang.t("home.actions")));
        sidebar.add(Box.createVerticalStrut(4));
        JPanel newBtn=navItem("＋",VJLang.t("home.new"),false);
        addNavHover(newBtn);
        newBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e){ createNewProject(); }
        });
        sidebar.add(newBtn);
        JPanel openBtn=navItem("📂",VJLang.t("home.openfolder"),false);
        addNavHover(openBtn);
        openBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e){ openProject(); }
        });
        sidebar.add(openBtn);
        sidebar.add(Box.createVerticalStrut(8));
        JPanel optBtn=navItem("⚙",VJLang.t("home.options"),false);
        addNavHover(optBtn);
        optBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e){
                new OptionsWindow(mainFrame).setVisible(true);
                // The repaint is queued on the event thread after setVisible returns, so the home
                // window is redrawn after the options window has been shown.
                SwingUtilities.invokeLater(() -> projectDialog.repaint());
            }
        });
        sidebar.add(optBtn);

        JPanel serverBtn = navItem("🌐", VJLang.t("home.server"), "servers".equals(homeView));
        addNavHover(serverBtn);
        serverBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { homeView = "servers"; refreshProjectDialog(); }
        });
        sidebar.add(serverBtn);

        // ── EXTENSIONS ────────────────────────────────────────────────────
        sidebar.add(Box.createVerticalStrut(8));
        sidebar.add(navSectionLabel(VJLang.t("home.section.extensions")));
        sidebar.add(Box.createVerticalStrut(4));
        JPanel extBtn = navItem("🔌", VJLang.t("home.extensions"), "extensions".equals(homeView));
        addNavHover(extBtn);
        extBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { homeView = "extensions"; refreshProjectDialog(); }
        });
        sidebar.add(extBtn);

        // ── TEAM ──────────────────────────────────────────────────────────
        sidebar.add(Box.createVerticalStrut(8));
        sidebar.add(navSectionLabel(VJLang.t("home.section.team")));
        sidebar.add(Box.createVerticalStrut(4));
        JPanel teamBtn = navItem("👥", VJLang.t("home.team"), "team".equals(homeView));
        addNavHover(teamBtn);
        teamBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { homeView = "team"; refreshProjectDialog(); }
        });
        sidebar.add(teamBtn);

        // ── ACCOUNT ───────────────────────────────────────────────────────
        sidebar.add(Box.createVerticalStrut(8));
        sidebar.add(navSectionLabel(VJLang.t("home.section.account")));
        sidebar.add(Box.createVerticalStrut(4));
        JPanel accountBtn = navItem("👤", VJLang.t("home.account"), "account".equals(homeView));
        addNavHover(accountBtn);
        accountBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { homeView = "account"; refreshProjectDialog(); }
        });
        sidebar.add(accountBtn);

        // ── SYSTEM ────────────────────────────────────────────────────────
        sidebar.add(Box.createVerticalStrut(8));
        sidebar.add(navSectionLabel("SYSTEM"));
        sidebar.add(Box.createVerticalStrut(4));
        JPanel jvlBtn = navItem("🧩", "JVL", false);
        addNavHover(jvlBtn);
        jvlBtn.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { new JvlPanel(mainFrame).setVisible(true); }
        });
        sidebar.add(jvlBtn);

        // The glue takes up the leftover height, which pushes the separator and the version/Exit
        // row to the bottom of the sidebar.
        sidebar.add(Box.createVerticalGlue());
        sidebar.add(sidebarSep());

        JPanel bottomArea=new JPanel(new BorderLayout(0,0));
        bottomArea.setBackground(BG_SIDEBAR);
        bottomArea.setBorder(new EmptyBorder(12,20,20,20));
        bottomArea.setMaximumSize(new Dimension(260,60));
        bottomArea.setAlignmentX(0f);
        JLabel ver=new JLabel(VJLang.t("home.version"));
        ver.setFont(new Font("Monospaced",Font.PLAIN,10)); ver.setForeground(FG_MUTED);
        // Exit button in danger style
        JLabel exitLbl = new JLabel("Exit") {
            private boolean hovered = false;
            {
                setOpaque(true);
                setBackground(new Color(239,68,68,20));
                setFont(new Font("Arial", Font.PLAIN, 11));
                setForeground(new Color(239,68,68));
                setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(new Color(239,68,68,80), 1),
                    new EmptyBorder(3,12,3,12)
                ));
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                addMouseListener(new MouseAdapter() {
                    public void mouseEntered(MouseEvent e){ hovered=true;  setBackground(new Color(239,68,68,55)); repaint(); }
                    public void mouseExited (MouseEvent e){ hovered=false; setBackground(new Color(239,68,68,20)); repaint(); }
                    public void mouseClicked(MouseEvent e){ exitApplication(); }
                });
            }
            protected void paintComponent(Graphics g) {
                Graphics2D g2=(Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                // The fill colour comes from the hovered flag and not from getBackground, so
                // mouseEntered and mouseExited must keep the flag in step.
                g2.setColor(hovered?new Color(239,68,68,55):new Color(239,68,68,20));
                g2.fillRoundRect(0,0,getWidth(),getHeight(),6,6);
                g2.setColor(new Color(239,68,68,80));
                g2.drawRoundRect(0,0,getWidth()-1,getHeight()-1,6,6);
                // The super call comes after the rounded fill so the label text is drawn on top of
                // it.
                super.paintComponent(g);
            }
        };
        // This overrides the setOpaque(true) in the initializer. While the label is opaque,
        // super.paintComponent would fill a square background over the rounded one.
        exitLbl.setOpaque(false);
        bottomArea.add(ver,BorderLayout.WEST);
        bottomArea.add(exitLbl,BorderLayout.EAST);
        sidebar.add(bottomArea);
        return sidebar;
    }

    private JPanel navItem(String icon, String text, boolean active) {
        JPanel p = new JPanel(new BorderLayout(0,0)) {
            // Fixed 260x36 sizes stop the vertical BoxLayout from stretching or squeezing a row,
            // and the width matches the 260 px sidebar.
            @Override public Dimension getPreferredSize() { return new Dimension(260,36); }
            @Override public Dimension getMinimumSize()   { return new Dimension(260,36); }
            @Override public Dimension getMaximumSize()   { return new Dimension(260,36); }
        };
        p.setOpaque(true);
        // The active row's 3 px accent stripe plus the 13 px inset gives the same 16 px left
        // offset as an inactive row, so icons and text do not shift when the highlight moves.
        p.setBackground(active?(MainFrame.isDark?new Color(0x383734):new Color(0xE7DBC7)):BG_SIDEBAR);
        if (active) p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0,3,0,0,ACCENT), new EmptyBorder(0,13,0,8)));
        else p.setBorder(new EmptyBorder(0,16,0,8));

        JPanel content = new JPanel(new FlowLayout(FlowLayout.LEFT,6,0));
        content.setOpaque(false);
        JLabel iconL=new JLabel(icon);
        iconL.setFont(new Font("Segoe UI Emoji",Font.PLAIN,13));
        iconL.setForeground(active?ACCENT:FG_SECONDARY);
        JLabel textL=new JLabel(text);
        textL.setFont(new Font("Arial",active?Font.BOLD:Font.PLAIN,13));
        textL.setForeground(active?FG_PRIMARY:FG_SECONDARY);
        content.add(iconL); content.add(textL);

        // A GridBagLayout with one child at default constraints centres that child on both axes,
        // which places the content in the middle of the 36 px row.
        JPanel wrapper = new JPanel(new GridBagLayout());
        wrapper.setOpaque(false);
        wrapper.add(content);
        p.add(wrapper, BorderLayout.CENTER);
        p.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return p;
    }

    private void addNavHover(JPanel item) {
        // The normal colour is captured once, here, so this must run after navItem has set the
        // active or inactive background; mouse exit always restores this captured colour.
        Color normalBg = item.getBackground();
        Color hoverBg  = MainFrame.isDark ? new Color(0x292827) : new Color(0xE5D8C2);
        item.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e){ item.setBackground(hoverBg); item.repaint(); }
            public void mouseExited (MouseEvent e){ item.setBackground(normalBg); item.repaint(); }
        });
    }

    private JPanel navSectionLabel(String text) {
        JPanel p=new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.setMaximumSize(new Dimension(260,24));
        p.setAlignmentX(0f);
        p.setBorder(new EmptyBorder(0,20,0,0));
        JLabel l=new JLabel(text);
        l.setFont(new Font("Monospaced",Font.BOLD,9)); l.setForeground(FG_MUTED);
        p.add(l,BorderLayout.WEST);
        return p;
    }

    private JSeparator sidebarSep() {
        JSeparator sep=new JSeparator();
        sep.setForeground(BORDER); sep.setBackground(BORDER);
        // A 1 px maximum height keeps BoxLayout from stretching the separator.
        sep.setMaximumSize(new Dimension(260,1));
        sep.setAlignmentX(0f);
        return sep;
    }

    // ── MAIN AREA ─────────────────────────────────────────────────────────────
    private JPanel buildMainArea() {
        // Each call builds a new panel for the current homeView.
        if ("extensions".equals(homeView)) return buildExtensionsArea();
        if ("servers".equals(homeView)) return buildServerArea();
        if ("account".equals(homeView)) return buildAccountArea();
        if ("team".equals(homeView))    return buildTeamArea();
        return buildProjectsArea();
    }

    private JPanel buildProjectsArea() {
        JPanel main=new JPanel(new BorderLayout());
        main.setBackground(BG_DARK);

        JPanel topBar=new JPanel(new BorderLayout());
        topBar.setBackground(BG_DARK);
        topBar.setBorder(new EmptyBorder(24,32,16,32));

        JLabel title=new JLabel(VJLang.t("home.title"));
        title.setFont(new Font("Arial",Font.BOLD,26));
        title.setForeground(FG_PRIMARY);

        JPanel topRight=new JPanel(new FlowLayout(FlowLayout.RIGHT,8,0));
        topRight.setOpaque(false);

        JTextField search=new JTextField(18){
            @Override protected void paintComponent(Graphics g){
                Graphics2D g2=(Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(BG_CARD); g2.fillRoundRect(0,0,getWidth(),getHeight(),8,8);
                super.paintComponent(g);
            }
        };
        // Being non-opaque keeps super.paintComponent from painting a square background over the
        // rounded BG_CARD fill.
        search.setOpaque(false);
        // The placeholder appears only under a look and feel that reads this client property.
        search.putClientProperty("JTextField.placeholderText", VJLang.t("home.search"));
        search.setFont(new Font("Arial",Font.PLAIN,13));
        search.setForeground(FG_PRIMARY); search.setCaretColor(ACCENT);
        search.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER,1), new EmptyBorder(6,12,6,12)));
        search.setPreferredSize(new Dimension(220,34));

        JButton newProjBtn=new JButton(VJLang.t("home.new")){
            @Override protected void paintComponent(Graphics g){
                Graphics2D g2=(Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                // The end point has y = 0, so this gradient runs horizontally across the button,
                // while the logo badge uses a diagonal one.
                GradientPaint gp=new GradientPaint(0,0,ACCENT,getWidth(),0,ACCENT2);
                g2.setPaint(gp); g2.fillRoundRect(0,0,getWidth(),getHeight(),8,8);
                g2.setColor(Color.WHITE); g2.setFont(getFont());
                FontMetrics fm=g2.getFontMetrics();
                // The label is drawn here with the same centring formula as the logo, and
                // super.paintComponent is not called.
                g2.drawString(getText(),(getWidth()-fm.stringWidth(getText()))/2,(getHeight()+fm.getAscent()-fm.getDescent())/2);
            }
        };
        newProjBtn.setFont(new Font("Arial",Font.BOLD,13));
        newProjBtn.setForeground(Color.WHITE);
        newProjBtn.setContentAreaFilled(false); newProjBtn.setBorderPainted(false);
        newProjBtn.setFocusPainted(false);
        newProjBtn.setPreferredSize(new Dimension(150,34));
        newProjBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        newProjBtn.addActionListener(e -> createNewProject());

        topRight.add(search); topRight.add(newProjBtn);
        topBar.add(title,BorderLayout.WEST); topBar.add(topRight,BorderLayout.EAST);
        main.add(topBar,BorderLayout.NORTH);

        JPanel gridWrapper=new JPanel(new BorderLayout());
        gridWrapper.setBackground(BG_DARK);
        gridWrapper.setBorder(new EmptyBorder(0,24,24,24));
        JPanel grid=buildProjectGrid(search);
        JScrollPane scroll=new JScrollPane(grid);
        scroll.setBorder(null); scroll.setBackground(BG_DARK);
        scroll.getViewport().setBackground(BG_DARK);
        scroll.getVerticalScrollBar().setUnitIncrement(20);
        scroll.getHorizontalScrollBar().setVisible(false);
        gridWrapper.add(scroll,BorderLayout.CENTER);
        main.add(gridWrapper,BorderLayout.CENTER);

        // Each insert or removal rebuilds the grid inside gridWrapper from the current search
        // text. Attribute-only changes do not alter the text, so they are ignored.
        search.getDocument().addDocumentListener(new DocumentListener(){
            public void insertUpdate(DocumentEvent e){ refreshGrid(gridWrapper,search); }
            public void removeUpdate(DocumentEvent e){ refreshGrid(gridWrapper,search); }
            public void changedUpdate(DocumentEvent e){}
        });
        return main;
    }

}
