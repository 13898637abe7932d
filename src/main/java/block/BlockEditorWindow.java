/*
 * Provides a Swing window for editing one Java class as blocks, and for saving, compiling and
 * running the project that holds it. The constructor builds the UI first and then loads blocks
 * into the canvas, either from a ".vjblocks" file stored next to the class's .java file or from a
 * default skeleton. Saving writes helper runtime sources, generated Java code and the serialized
 * blocks, in that order. Running saves first, then compiles and launches the program on background
 * threads and pipes its output back to the console on the event thread. The mutable fields
 * className, targetFile and runningProcess are shared by saving, running and opening other files,
 * and 3D projects add a runtime window that exchanges data with the running process.
 */
package block;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import project.ProjectConfig;
import project.ProjectManager;
import project.SourcePreprocessor3D;
import project.SourcePreprocessorSV;
import runtime3d.ProgramFrame3D;

import ui.MainFrame;
import ui.OptionsWindow;

/**
 * Block programming editor window: toolbox, canvas, project file tree and output console,
 * with a tab row beneath the toolbar and a status bar at the bottom.
 */
public class BlockEditorWindow extends JFrame {

    // ── Tab system ───────────────────────────────────────────────────────────
    private ResourceEditorPanel resourceEditorPanel;
    private JPanel secondRowPanel;
    /**
     * Tab buttons for the card panel. setTabActive marks one of them active through a client
     * property that the custom paint code reads back.
     */
    private JButton tabScriptBtn;
    private JButton tabEditorBtn;
    /**
     * Stays null unless the project is 3D, so code that passes it around must accept null, as
     * setTabActive does.
     */
    private JButton tabModelsBtn;
    /**
     * Holds the "script", "editor" and, for 3D projects, "models" cards; the tab buttons switch
     * between them through mainContentLayout.
     */
    private JPanel mainContentCards;
    private CardLayout mainContentLayout;

    // ── Core fields ──────────────────────────────────────────────────────────
    private BlockCanvas   canvas;
    /**
     * Built from the canvas and the 3D flag, so the toolbox offers blocks that match the project
     * type.
     */
    private BlockToolbox  toolbox;
    /**
     * Null when there is no project root; every use of it below checks for null first.
     */
    private BlockFileTree fileTree;

    /**
     * Not final: openFileInCanvas and updateClassName replace it. It feeds code generation, the
     * window title and the main class name in the run command.
     */
    private String   className;
    /**
     * May be null until the first save, which then derives it from projectRoot or asks for it with
     * a file chooser.
     */
    private File     targetFile;
    /**
     * May be null when the window is opened without a project; project-bound actions such as new
     * class, upload and run return early in that case.
     */
    private File     projectRoot;
    /**
     * Optional link to the main IDE window, used for project state, settings, live stats and
     * refreshing its file tree.
     */
    private MainFrame mainFrame;

    // ── UI refs ──────────────────────────────────────────────────────────────
    private JLabel     statusLabel;
    /**
     * Read-only styled console. Output, info and error lines are appended through the logConsole
     * methods, always on the event thread.
     */
    private JTextPane  consolePane;
    /**
     * Run and stop buttons are toggled together by setStopButtonActive, so exactly one of them is
     * enabled at a time.
     */
    private JButton    runBtn;
    private JButton    stopBtn;

    // ── 3D mode ──────────────────────────────────────────────────────────────
    private final boolean is3D;

    // ── Running process ──────────────────────────────────────────────────────
    private volatile Process runningProcess = null;
    /**
     * Reader threads for the running program's stdout and stderr. They are replaced on each run
     * and are daemons.
     */
    private Thread outputThread = null;
    private Thread errorThread  = null;
    /** 3D runtime window of the running program (3D projects only). */
    private volatile ProgramFrame3D programFrame3D = null;

    // ─────────────────────────────────────────────────────────────────────────
    //  CONSTRUCTOR
    // ─────────────────────────────────────────────────────────────────────────

    public BlockEditorWindow(String className, File targetFile, File projectRoot, MainFrame mainFrame) {
        // Title starts with the class name and is rewritten by openFileInCanvas and
        // updateClassName.
        super("⬛ Block Editor  —  " + className + ".java");

        this.className   = className;
        this.targetFile  = targetFile;
        this.projectRoot = projectRoot;
        this.mainFrame   = mainFrame;
        // Must come after mainFrame and projectRoot are assigned, because detectIs3D reads both.
        // It is final, so a window keeps its 2D or 3D layout for its lifetime.
        this.is3D        = detectIs3D();

        // Closing disposes only this window and does not exit the JVM, so the main IDE window
        // stays alive.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(1360, 880);
        setLocationRelativeTo(null);

        // The icon is optional; when the resource is missing the platform default icon is kept.
        URL iconUrl = getClass().getResource("/ico.png");
        if (iconUrl != null) {
            setIconImage(new ImageIcon(iconUrl).getImage());
        }

        // The order matters: loading needs the canvas created in buildUI, and the undo/redo
        // actions look up the canvas's action map when a key is pressed.
        buildUI();
        loadFromFileOrDefault();
        installGlobalUndoRedo();
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  3D DETECTION
    // ─────────────────────────────────────────────────────────────────────────

    private boolean detectIs3D() {
        // Prefers the configuration the project manager already holds, and falls back to reading
        // it from the project root on disk.
        if (mainFrame != null && mainFrame.getProjectManager() != null) {
            ProjectConfig cfg = mainFrame.getProjectManager().getCurrentConfig();
            // Case-insensitive match on "3d", so "3D" also selects 3D mode; a null rendering type
            // makes equalsIgnoreCase return false.
            if (cfg != null) return "3d".equalsIgnoreCase(cfg.getRenderingType());
        }
        if (projectRoot != null) {
            ProjectConfig cfg = ProjectConfig.load(projectRoot);
            if (cfg != null) return "3d".equalsIgnoreCase(cfg.getRenderingType());
        }
        // No manager config and no readable config on disk both mean a 2D editor.
        return false;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  GLOBAL UNDO/REDO  — installed on root pane
    // ─────────────────────────────────────────────────────────────────────────

    private void installGlobalUndoRedo() {
        // The platform menu shortcut modifier: Ctrl on Windows and Linux, Command on macOS.
        int ctrl = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        JRootPane rp = getRootPane();

        // Bound on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the shortcuts work
        // whichever child (toolbox, tree or console) has focus.
        rp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
          .put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ctrl), "global-undo");
        rp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
          .put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, ctrl), "global-redo");
        // Shift plus the shortcut plus Z is a second binding for redo, next to shortcut plus Y.
        rp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
          .put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ctrl | InputEvent.SHIFT_DOWN_MASK), "global-redo");
        rp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
          .put(KeyStroke.getKeyStroke(KeyEvent.VK_S, ctrl), "global-save");

        // Forwards to the canvas's own "undo" and "redo" actions, so the canvas must register
        // entries under those names for these keys to work.
        rp.getActionMap().put("global-undo", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { canvas.getActionMap().get("undo").actionPerformed(e); }
        });
        rp.getActionMap().put("global-redo", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { canvas.getActionMap().get("redo").actionPerformed(e); }
        });
        rp.getActionMap().put("global-save", new AbstractAction() {
            // The save shortcut runs the same full save as the File menu items.
            public void actionPerformed(ActionEvent e) { generateAndSave(); }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  BUILD UI
    // ─────────────────────────────────────────────────────────────────────────

    private void buildUI() {
        // ── Top section: toolbar row + tab row ────────────────────────────
        JPanel topSection = new JPanel(new BorderLayout());
        // The top section stacks the toolbar above the tab row, and the whole section sits in the
        // frame's NORTH slot.
        topSection.setBackground(new Color(27, 26, 25));
        JToolBar bar = buildToolbar();
        topSection.add(bar, BorderLayout.NORTH);
        topSection.add(buildTabRow(), BorderLayout.SOUTH);

        // ── Canvas ────────────────────────────────────────────────────────
        canvas = new BlockCanvas(className);
        // Gives the canvas the project root, which it may use for project-relative lookups.
        canvas.setProjectRoot(projectRoot);

        // ── Toolbox (Left) ────────────────────────────────────────────────
        toolbox = new BlockToolbox(canvas, is3D);

        // ── FileTree (Right top) ──────────────────────────────────────────
        fileTree = (projectRoot != null) ? new BlockFileTree(projectRoot, this) : null;

        // ── Left scroll pane (toolbox) ─────────────────────────────────────
        JScrollPane toolboxScroll = new JScrollPane(toolbox);
        // A right-hand matte line separates the toolbox from the canvas, and the 195 px width
        // matches leftSplit's divider location.
        toolboxScroll.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, new Color(65, 64, 62)));
        toolboxScroll.setPreferredSize(new Dimension(195, 0));
        toolboxScroll.setMinimumSize(new Dimension(195, 0));
        // The toolbox only scrolls vertically, which keeps its fixed width.
        toolboxScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        toolboxScroll.getVerticalScrollBar().setUnitIncrement(18);
        toolboxScroll.getViewport().setBackground(new Color(36, 35, 34));

        // ── Center scroll pane (canvas) ────────────────────────────────────
        JScrollPane canvasScroll = new JScrollPane(canvas);
        canvasScroll.setBorder(null);
        canvasScroll.getViewport().setBackground(new Color(30, 29, 28));
        // Larger unit increments make wheel scrolling on the large canvas move faster than the
        // default.
        canvasScroll.getVerticalScrollBar().setUnitIncrement(20);
        canvasScroll.getHorizontalScrollBar().setUnitIncrement(20);

        // ── Right panel ───────────────────────────────────────────────────
        JPanel rightPanel = buildRightPanel();

        // ── Console (Bottom) ──────────────────────────────────────────────
        consolePane = new JTextPane();
        // The console is output only; text is added through the document API, not by typing.
        consolePane.setEditable(false);
        consolePane.setBackground(new Color(24, 24, 24));
        consolePane.setForeground(new Color(200, 210, 200));
        consolePane.setFont(new Font("Monospaced", Font.PLAIN, 12));

        JScrollPane consoleScroll = new JScrollPane(consolePane);
        // A top-only border separates the console from the split above it; the 160 px preferred
        // height sets its starting size.
        consoleScroll.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(55, 54, 52)));
        consoleScroll.setPreferredSize(new Dimension(0, 160));
        consoleScroll.getViewport().setBackground(new Color(24, 24, 24));

        // Console header row with clear button
        JPanel consoleHeader = new JPanel(new BorderLayout());
        consoleHeader.setBackground(new Color(32, 32, 31));
        consoleHeader.setBorder(new EmptyBorder(3, 10, 3, 6));

        JLabel consoleTitle = new JLabel("OUTPUT");
        consoleTitle.setFont(new Font("Monospaced", Font.BOLD, 10));
        consoleTitle.setForeground(new Color(146, 144, 139));

        JButton clearConsoleBtn = new JButton("Clear");
        clearConsoleBtn.setFont(new Font("Monospaced", Font.PLAIN, 10));
        clearConsoleBtn.setBackground(new Color(50, 49, 48));
        clearConsoleBtn.setForeground(new Color(172, 171, 168));
        clearConsoleBtn.setFocusPainted(false);
        clearConsoleBtn.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(72, 71, 68), 1),
            new EmptyBorder(1, 6, 1, 6)));
        // Clearing is queued on the event thread, so it runs in order with log lines queued before
        // or after it.
        clearConsoleBtn.addActionListener(e -> clearConsole());

        consoleHeader.add(consoleTitle, BorderLayout.WEST);
        consoleHeader.add(clearConsoleBtn, BorderLayout.EAST);

        JPanel consolePanel = new JPanel(new BorderLayout());
        consolePanel.add(consoleHeader, BorderLayout.NORTH);
        consolePanel.add(consoleScroll, BorderLayout.CENTER);

        // ── Horizontal splits ─────────────────────────────────────────────
        JSplitPane leftSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, toolboxScroll, canvasScroll);
        // 195 matches the toolbox scroll pane's preferred and minimum width.
        leftSplit.setDividerLocation(195);
        leftSplit.setDividerSize(4);
        leftSplit.setBorder(null);
        // Weight 0 sends all extra width on resize to the canvas, so the toolbox keeps its size.
        leftSplit.setResizeWeight(0.0);

        JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftSplit, rightPanel);
        // The divider starts at 1140 px in the 1360 px window, which leaves about 215 px for the
        // right panel, its preferred width.
        mainSplit.setDividerLocation(1140);
        mainSplit.setDividerSize(4);
        mainSplit.setBorder(null);
        // Weight 1.0 gives all extra width to the left side (toolbox plus canvas), so the file
        // panel keeps its width when the window grows.
        mainSplit.setResizeWeight(1.0);

        // ── Final layout (vertical split) ────────────────────────────────
        JSplitPane vertSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mainSplit, consolePanel);
        // 80 percent of any height change goes to the editing area and 20 percent to the console.
        vertSplit.setResizeWeight(0.8);
        vertSplit.setDividerSize(4);
        vertSplit.setBorder(null);

        // ── Tab-based main content (Script / Editor) ──────────────────────
        resourceEditorPanel = (projectRoot != null)
            ? new ResourceEditorPanel(projectRoot, this, is3D)
            : new ResourceEditorPanel(null, this, is3D);
        // The models panel is always created but is added as a card only in 3D mode, so in 2D it
        // is never shown.
        Model3DEditorPanel modelsPanel = new Model3DEditorPanel(projectRoot, this);

        // CardLayout shows one card at a time; the names used here must match the strings the tab
        // buttons pass to show.
        mainContentLayout = new CardLayout();
        mainContentCards  = new JPanel(mainContentLayout);
        mainContentCards.add(vertSplit,           "script");
        mainContentCards.add(resourceEditorPanel, "editor");
        if (is3D) mainContentCards.add(modelsPanel, "models");
        // The script card is shown first, matching tabScriptBtn being created active.
        mainContentLayout.show(mainContentCards, "script");

        // ── Status bar ────────────────────────────────────────────────────
        statusLabel = new JLabel("  Ready  —  drag blocks from the toolbox onto the canvas");
        // Status text is prefixed with two spaces here and in setStatus to keep a left indent.
        statusLabel.setForeground(new Color(124, 121, 116));
        statusLabel.setFont(new Font("Monospaced", Font.PLAIN, 11));
        JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 3));
        statusBar.setBackground(new Color(25, 24, 23));
        statusBar.setBorder(new MatteBorder(1, 0, 0, 0, new Color(55, 54, 52)));
        statusBar.add(statusLabel);

        // ── Assemble JFrame ───────────────────────────────────────────────
        add(topSection,       BorderLayout.NORTH);
        // The card panel fills the center, so switching tabs swaps everything between the toolbar
        // and the status bar.
        add(mainContentCards, BorderLayout.CENTER);
        add(statusBar,        BorderLayout.SOUTH);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  TAB ROW  (second row beneath toolbar)
    // ─────────────────────────────────────────────────────────────────────────

    private JPanel buildTabRow() {
        // Zero gaps let the fixed-size tab buttons sit flush against each other.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        row.setBackground(new Color(23, 22, 21));
        row.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, new Color(52, 51, 50)));

        // Only the script tab starts active, which matches the card shown at startup.
        tabScriptBtn = makeTabBtn("📝  Script", true);
        tabEditorBtn = makeTabBtn("🖼  Editor", false);
        tabScriptBtn.addActionListener(e -> {
            // Each handler switches the card and then repaints the tabs so the underline follows
            // the visible card.
            mainContentLayout.show(mainContentCards, "script");
            setTabActive(tabScriptBtn, tabEditorBtn, tabModelsBtn);
        });
        tabEditorBtn.addActionListener(e -> {
            // The editor panel is reloaded each time its tab is opened, so files added since the
            // last visit show up.
            resourceEditorPanel.reload();
            mainContentLayout.show(mainContentCards, "editor");
            setTabActive(tabEditorBtn, tabScriptBtn, tabModelsBtn);
        });
        row.add(tabScriptBtn);
        row.add(tabEditorBtn);

        // The models tab is added only for 3D projects, the same condition that adds the models
        // card.
        if (is3D) {
            tabModelsBtn = makeTabBtn("🧩  3D Models", false);
            tabModelsBtn.addActionListener(e -> {
                mainContentLayout.show(mainContentCards, "models");
                setTabActive(tabModelsBtn, tabScriptBtn, tabEditorBtn);
            });
            row.add(tabModelsBtn);
        }
        return row;
    }

    /**
     * Sets the "active" client property that paintComponent reads, then repaints so the new state
     * is drawn. Null entries are skipped, which covers tabModelsBtn in 2D mode.
     */
    private void setTabActive(JButton active, JButton... others) {
        active.putClientProperty("active", true);
        for (JButton b : others) { if (b != null) b.putClientProperty("active", false); }
        active.repaint();
        for (JButton b : others) { if (b != null) b.repaint(); }
    }

    /**
     * Creates a tab button that draws itself: a flat background, an amber 2 px bottom bar when
     * active, and centered text. The baseline is (height + ascent − descent) / 2; for a 28 px
     * button with ascent 11 and descent 3 that is (28 + 11 − 3) / 2 = 18.
     */
    private JButton makeTabBtn(String text, boolean active) {
        JButton b = new JButton(text) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                // Boolean.TRUE.equals treats a missing property the same as false.
                boolean isActive = Boolean.TRUE.equals(getClientProperty("active"));
                // Background
                g2.setColor(isActive ? new Color(42, 41, 40) : new Color(25, 24, 23));
                g2.fillRect(0, 0, getWidth(), getHeight());
                // Amber underline when active
                if (isActive) {
                    g2.setColor(new Color(255, 202, 80));
                    g2.fillRect(0, getHeight() - 2, getWidth(), 2);
                }
                // Text
                g2.setFont(getFont());
                g2.setColor(isActive ? new Color(255, 237, 200) : new Color(131, 129, 124));
                FontMetrics fm = g2.getFontMetrics();
                g2.drawString(getText(),
                    (getWidth()  - fm.stringWidth(getText())) / 2,
                    (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
            }
        };
        // Sets the starting state that the painter reads before any tab is clicked.
        b.putClientProperty("active", active);
        b.setFont(new Font("Monospaced", Font.BOLD, 11));
        b.setPreferredSize(new Dimension(130, 28));
        // Turns off the look-and-feel's own fill, border and focus ring, so only the custom
        // paintComponent draws the button.
        b.setOpaque(false);
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        // Repaints on hover enter and exit, although the painter itself does not depend on hover.
        b.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { b.repaint(); }
            @Override public void mouseExited(MouseEvent e)  { b.repaint(); }
        });
        return b;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  TOOLBAR  (top row)
    // ─────────────────────────────────────────────────────────────────────────

    private void writeIfMissing(File f, String src) {
        if (f.exists()) return;
        try { java.nio.file.Files.write(f.toPath(), src.getBytes()); } catch (IOException ignored) {}
    }

    /**
     * Builds the top row: two menu buttons, run and stop, file actions, an optional 3D import
     * button and a label with the class name. Listeners are wired here to the window's own
     * methods.
     */
    private JToolBar buildToolbar() {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.setBackground(new Color(27, 26, 25));
        bar.setBorder(new MatteBorder(0, 0, 1, 0, new Color(60, 59, 58)));

        // ── File menu ────────────────────────────────────────────────────
        JButton fileMenuBtn = makeMenuBtn("File ▾");

        // ── Options menu ─────────────────────────────────────────────────
        JButton optionsMenuBtn = makeMenuBtn("Options ▾");

        // ── Primary action buttons (always visible) ──────────────────────
        runBtn = toolBtn("▶ Run",    new Color(40,140,68));
        // Red stop button; it starts disabled and gray below until a program runs.
        stopBtn = toolBtn("■ Stop",  new Color(155,38,38));

        JButton newClassBtn = plainBtn("New Class");
        JButton uploadBtn   = plainBtn("↑ Upload");
        JButton assetsBtn   = plainBtn("🖼 Assets");

        // ── Wire actions ─────────────────────────────────────────────────
        fileMenuBtn.addActionListener(e -> showFileMenu(fileMenuBtn));
        // Menus are rebuilt on each click and anchored under the button that opened them.
        optionsMenuBtn.addActionListener(e -> showOptionsMenu(optionsMenuBtn));
        runBtn.addActionListener(e -> runProject());
        stopBtn.addActionListener(e -> stopProject());
        newClassBtn.addActionListener(e -> createNewClass());
        uploadBtn.addActionListener(e -> uploadFile());
        assetsBtn.addActionListener(e -> importPresetAsset());

        // disable stop until running
        stopBtn.setEnabled(false);
        // Matches the gray that setStopButtonActive(false) uses, so the startup look equals the
        // stopped state.
        stopBtn.setBackground(new Color(80,80,80));

        // ── Assemble ─────────────────────────────────────────────────────
        bar.add(Box.createHorizontalStrut(6));
        bar.add(fileMenuBtn);
        bar.add(Box.createHorizontalStrut(2));
        bar.add(optionsMenuBtn);
        bar.add(Box.createHorizontalStrut(6));
        bar.add(makeSep());
        bar.add(Box.createHorizontalStrut(6));
        bar.add(runBtn);
        bar.add(Box.createHorizontalStrut(4));
        bar.add(stopBtn);
        bar.add(Box.createHorizontalStrut(6));
        bar.add(makeSep());
        bar.add(Box.createHorizontalStrut(6));
        bar.add(newClassBtn);
        bar.add(Box.createHorizontalStrut(4));
        bar.add(uploadBtn);
        bar.add(Box.createHorizontalStrut(4));
        bar.add(assetsBtn);

        // ── 3D-only extras ───────────────────────────────────────────────
        if (is3D) {
            // Only 3D projects get the OBJ import button.
            JButton importModelBtn = plainBtn("🧩 Import .obj");
            importModelBtn.addActionListener(e -> importObjModel());
            bar.add(Box.createHorizontalStrut(4));
            bar.add(importModelBtn);
        }

        // ── Class name label ─────────────────────────────────────────────
        JLabel classLabel = new JLabel("    ⬛  " + className + ".java" + (is3D ? "  [3D]" : ""));
        // The class label is amber and tagged [3D] in 3D mode and muted gray otherwise. It is
        // built once and does not follow later class changes.
        classLabel.setForeground(is3D ? new Color(255, 214, 80) : new Color(139, 136, 131));
        classLabel.setFont(new Font("Monospaced", Font.PLAIN, 12));
        bar.add(Box.createHorizontalStrut(12));
        bar.add(classLabel);

        return bar;
    }

    // ── Import OBJ model ─────────────────────────────────────────────────────

    private void importObjModel() {
        // Needs a project root because the model is copied into its src/resources folder. The
        // filter offers .obj and .json files, but the user can still switch to all files.
        if (projectRoot == null) return;
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("3D Models (.obj, .json)", "obj", "json"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File src = fc.getSelectedFile();
        // The copy keeps the source file's name, so importing a second file with the same name
        // replaces the first because of REPLACE_EXISTING.
        File dst = new File(new File(projectRoot, "src/resources"), src.getName());
        try {
            // Files.copy does not create parent folders, so src/resources is created first.
            new File(projectRoot, "src/resources").mkdirs();
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (fileTree != null) fileTree.reload();
            setStatus("Imported 3D model: " + src.getName());
            logConsole("3D model imported: " + dst.getAbsolutePath());
        } catch (IOException ex) {
            // A failed copy is reported in a dialog; the status and console are left unchanged.
            JOptionPane.showMessageDialog(this, "Import error: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  FILE MENU
    // ─────────────────────────────────────────────────────────────────────────

    private void showFileMenu(JButton anchor) {
        // A fresh popup is built on each open, so the 3D and file-tree items reflect the current
        // window.
        JPopupMenu menu = buildPopup();

        // Both entries call the same full save: runtime files, generated .java and .vjblocks.
        addItem(menu, "💾 Save  (Ctrl+S)", this::generateAndSave);
        addItem(menu, "⚡ Generate & Save", this::generateAndSave);
        addItem(menu, "⌂ Home", this::goHome);
        menu.addSeparator();
        // Asks for confirmation before removing the user's blocks from the canvas.
        addItem(menu, "🗑 Clear blocks", () -> {
            if (confirm("Clear all user blocks?")) { canvas.clearUserBlocks(); setStatus("Canvas cleared."); }
        });
        menu.addSeparator();
        addItem(menu, "+ New Class", this::createNewClass);
        addItem(menu, "↑ Upload File", this::uploadFile);
        // Extra entries appear only for 3D projects and when a file tree exists.
        if (is3D) { menu.addSeparator(); addItem(menu, "🧩 Import .obj / .json", this::importObjModel); }
        if (fileTree != null) { menu.addSeparator(); addItem(menu, "↺ Refresh files", () -> fileTree.reload()); }

        // Shows the popup directly below the button.
        menu.show(anchor, 0, anchor.getHeight());
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  OPTIONS MENU
    // ─────────────────────────────────────────────────────────────────────────

    private void showOptionsMenu(JButton anchor) {
        JPopupMenu menu = buildPopup();

        // The Stats and Settings submenus use the same dark styling as the popup through
        // buildSubMenu.
        JMenu statsMenu = buildSubMenu("Stats ▾");
        addItem(statsMenu, "Project Stats",   this::showProjectStats);
        addItem(statsMenu, "Live Stats",      this::showLiveStats);
        menu.add(statsMenu);

        JMenu settingsMenu = buildSubMenu("Settings ▾");
        // IDE settings need the main window, so without one this item does nothing.
        addItem(settingsMenu, "IDE Settings", () -> {
            if (mainFrame != null) new OptionsWindow(mainFrame).setVisible(true);
        });
        menu.add(settingsMenu);

        menu.addSeparator();
        addItem(menu, "⌂ Home", this::goHome);
        // Help shows a static summary of mouse and keyboard controls.
        addItem(menu, "? Help", this::showHelp);

        menu.show(anchor, 0, anchor.getHeight());
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  NAVIGATION & STATS
    // ─────────────────────────────────────────────────────────────────────────

    private void goHome() {
        // Leaving discards unsaved canvas edits, so the user must confirm first.
        int r = javax.swing.JOptionPane.showConfirmDialog(this,
            "Return to project selection? Unsaved changes will be lost.",
            "Confirm", javax.swing.JOptionPane.YES_NO_OPTION);
        if (r != javax.swing.JOptionPane.YES_OPTION) return;
        // Stops this window's own process before stopping the manager's, so neither program is
        // left running after this window closes.
        stopProject();
        if (mainFrame != null) {
            if (mainFrame.getProjectManager() != null
                    && mainFrame.getProjectManager().isRunning())
                mainFrame.getProjectManager().stopProject();
            mainFrame.getProjectManager().showProjectSelection();
        }
        // Disposed last, after the project selection has been asked for.
        this.dispose();
    }

    /**
     * Counts and sizes the current project's files, grouped by type, and shows them in an HTML
     * dialog.
     */
    private void showProjectStats() {
        if (mainFrame == null || mainFrame.getProjectManager() == null
                || mainFrame.getProjectManager().getCurrentProject() == null) {
            javax.swing.JOptionPane.showMessageDialog(this,
                "No project open.", "Info", javax.swing.JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        File proj = mainFrame.getProjectManager().getCurrentProject();
        // Index 0 is Java, 1 images, 2 audio and video, 3 other; scanProjectFiles fills both
        // arrays with the same indices.
        int[]  count = new int[4]; // java, images, media, other
        long[] size  = new long[4];
        scanProjectFiles(proj, count, size);
        // The total is the sum of the four groups, so it covers every regular file found.
        long total = size[0]+size[1]+size[2]+size[3];
        String msg = "<html><b>Project: " + proj.getName() + "</b><br><br>"
            + "Java files: "  + count[0] + " (" + fmtKB(size[0]) + ")<br>"
            + "Images: "      + count[1] + " (" + fmtKB(size[1]) + ")<br>"
            + "Audio/Video: " + count[2] + " (" + fmtKB(size[2]) + ")<br>"
            + "Other: "       + count[3] + " (" + fmtKB(size[3]) + ")<br>"
            + "Total: "       + fmtKB(total) + "<br>"
            + "Location: "    + proj.getAbsolutePath() + "</html>";
        javax.swing.JOptionPane.showMessageDialog(this, msg, "Project Stats",
            javax.swing.JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Calls the main window's showLiveStats method by reflection; setAccessible allows it to be
     * non-public. Any failure, such as the method not existing, ends in the info dialog. Without a
     * main window it does nothing.
     */
    private void showLiveStats() {
        if (mainFrame != null) {
            try {
                Method m = mainFrame.getClass()
                    .getDeclaredMethod("showLiveStats");
                m.setAccessible(true); m.invoke(mainFrame);
            } catch (Exception ignored) {
                javax.swing.JOptionPane.showMessageDialog(this,
                    "Live Stats is available from the main IDE window.",
                    "Live Stats", javax.swing.JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Walks the tree depth first and adds each regular file's length to one of four groups, based
     * on its lowercase extension. listFiles returns null for an unreadable folder, which ends that
     * branch.
     */
    private void scanProjectFiles(File dir, int[] count, long[] size) {
        File[] files = dir.listFiles(); if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) { scanProjectFiles(f, count, size); continue; }
            // Lowercasing makes ".PNG" and ".png" count the same.
            String n = f.getName().toLowerCase(); long len = f.length();
            if      (n.endsWith(".java"))  { count[0]++; size[0] += len; }
            else if (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".gif") || n.endsWith(".bmp"))
                                           { count[1]++; size[1] += len; }
            else if (n.endsWith(".wav") || n.endsWith(".mp3") || n.endsWith(".ogg") || n.endsWith(".mp4"))
                                           { count[2]++; size[2] += len; }
            else                           { count[3]++; size[3] += len; }
        }
    }

    /**
     * Whole kilobytes come from integer division: 512 gives "512 B", 1536 gives "1 KB" (the rest
     * is dropped), and 3,145,728 gives "3.0 MB".
     */
    private String fmtKB(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024*1024) return (bytes/1024) + " KB";
        return String.format("%.1f MB", bytes/1048576.0);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  POPUP MENU HELPERS
    // ─────────────────────────────────────────────────────────────────────────

    private JMenu buildSubMenu(String text) {
        // Styles the submenu and its popup to match buildPopup, so nested menus look the same as
        // the top level.
        JMenu sub = new JMenu(text);
        Color bg = new Color(39,38,37), fg = new Color(214,213,211);
        sub.setBackground(bg); sub.setForeground(fg);
        sub.setFont(new Font("Arial", Font.PLAIN, 13));
        sub.getPopupMenu().setBackground(bg);
        sub.getPopupMenu().setBorder(BorderFactory.createLineBorder(new Color(72,71,68)));
        return sub;
    }

    /**
     * A dark popup with a thin border, used by both toolbar menus.
     */
    private JPopupMenu buildPopup() {
        JPopupMenu p = new JPopupMenu();
        p.setBackground(new Color(39,38,37));
        p.setBorder(BorderFactory.createLineBorder(new Color(72,71,68)));
        return p;
    }

    /**
     * Wraps a Runnable as a styled menu item. It is added only when the parent is a popup or a
     * menu; other component types get nothing.
     */
    private void addItem(JComponent parent, String text, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.setBackground(new Color(39,38,37));
        item.setForeground(new Color(214,213,211));
        item.setFont(new Font("Arial", Font.PLAIN, 13));
        item.addActionListener(e -> action.run());
        if (parent instanceof JPopupMenu pm)  pm.add(item);
        else if (parent instanceof JMenu m)   m.add(item);
    }

    /**
     * A vertical 1 × 24 px divider between toolbar groups.
     */
    private JSeparator makeSep() {
        JSeparator s = new JSeparator(SwingConstants.VERTICAL);
        s.setPreferredSize(new Dimension(1, 24));
        s.setForeground(new Color(65,64,62));
        return s;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  RIGHT PANEL
    // ─────────────────────────────────────────────────────────────────────────

    private JPanel buildRightPanel() {
        // The right column: a "PROJECT FILES" header, the tree when a project exists, and three
        // action buttons.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(new Color(32, 32, 31));
        panel.setPreferredSize(new Dimension(215, 0));

        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(new Color(39, 38, 37));
        header.setBorder(new EmptyBorder(6, 10, 6, 6));
        JLabel title = new JLabel("PROJECT FILES");
        title.setFont(new Font("Monospaced", Font.BOLD, 10));
        title.setForeground(new Color(146, 144, 139));
        header.add(title, BorderLayout.WEST);
        panel.add(header, BorderLayout.NORTH);

        // Without a project the center stays empty, but the buttons still show; their actions
        // return early without a project root.
        if (fileTree != null) {
            JScrollPane treeScroll = new JScrollPane(fileTree);
            treeScroll.setBorder(null);
            treeScroll.getViewport().setBackground(new Color(32, 32, 31));
            treeScroll.getVerticalScrollBar().setUnitIncrement(14);
            panel.add(treeScroll, BorderLayout.CENTER);
        }

        // Three rows with a 2 px gap stack the buttons at equal height.
        JPanel btnPanel = new JPanel(new GridLayout(3, 1, 0, 2));
        btnPanel.setBackground(new Color(30, 29, 28));
        btnPanel.setBorder(new EmptyBorder(4, 6, 6, 6));
        JButton newClassBtn  = sideBtn("+ New Class");
        JButton uploadFileBtn = sideBtn("↑ Upload File");
        JButton refreshBtn   = sideBtn("↺ Refresh");
        newClassBtn.addActionListener(e -> createNewClass());
        uploadFileBtn.addActionListener(e -> uploadFile());
        // Refresh checks for the tree again because this button exists even when the tree does
        // not.
        refreshBtn.addActionListener(e -> { if (fileTree != null) fileTree.reload(); });
        btnPanel.add(newClassBtn);
        btnPanel.add(uploadFileBtn);
        btnPanel.add(refreshBtn);
        panel.add(btnPanel, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * A styled button whose background lightens on hover and goes back on exit.
     */
    private JButton sideBtn(String text) {
        JButton b = new JButton(text);
        b.setBackground(new Color(50, 49, 48));
        b.setForeground(new Color(221, 207, 179));
        b.setFont(new Font("Monospaced", Font.PLAIN, 11));
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(72, 71, 68), 1),
            new EmptyBorder(4, 8, 4, 8)));
        b.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { b.setBackground(new Color(72, 71, 68)); }
            public void mouseExited(MouseEvent e)  { b.setBackground(new Color(50, 49, 48)); }
        });
        return b;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  DATA
    // ─────────────────────────────────────────────────────────────────────────

    private void loadFromFileOrDefault() {
        // The block file sits next to the .java file, with ".java" replaced by ".vjblocks":
        // "Player.java" becomes "Player.vjblocks".
        if (targetFile != null && targetFile.exists()) {
            File blockFile = new File(targetFile.getParentFile(),
                targetFile.getName().replace(".java", ".vjblocks"));
            if (blockFile.exists()) {
                try {
                    // Read with the platform default charset, the same one generateAndSave writes
                    // with through getBytes.
                    String data = new String(java.nio.file.Files.readAllBytes(blockFile.toPath()));
                    canvas.loadFromSerialized(data);
                    setStatus("Loaded: " + targetFile.getName());
                    // Returning here skips the default skeleton; a failed read falls through to it
                    // below.
                    return;
                } catch (Exception ex) {
                    logConsole("Could not load .vjblocks, using defaults: " + ex.getMessage());
                }
            }
        }
        // Runs when there is no target file, no block file, or a load error.
        loadDefaultBlocks();
    }

    /**
     * Builds the starting tree: a class block named after className that cannot be deleted,
     * holding either a main method with a println of a sample string or a method named myMethod.
     */
    private void loadDefaultBlocks() {
        Block classBlock = new Block(BlockType.CLASS_DEF);
        classBlock.setField(0, className);
        classBlock.deletable = false;
        // Places the class block 12 px from the canvas's top-left corner.
        classBlock.x = 12; classBlock.y = 12;

        if (className.equals("Main")) {
            Block mainBlock = new Block(BlockType.MAIN_METHOD);
            mainBlock.deletable = false;
            Block pln = new Block(BlockType.SYSTEM_PRINTLN);
            Block str = new Block(BlockType.STRING_LIT);
            str.setField(0, "main string...");
            // The string literal fills the println's first input slot, not its body.
            pln.setInput(0, str);
            mainBlock.body.add(pln);
            Block soe = new Block(BlockType.SYS_STOP_ON_EXIT);
            // The stop-on-exit block is chained through next after the println rather than added
            // to the method body, so it runs after the println.
            pln.next = soe;
            classBlock.body.add(mainBlock);
        } else {
            Block md = new Block(BlockType.METHOD_DEF);
            md.setField(0, "myMethod");
            md.deletable = false;
            classBlock.body.add(md);
        }
        canvas.addRootBlock(classBlock);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  SAVE / GENERATE
    // ─────────────────────────────────────────────────────────────────────────

    public void generateAndSave() {
        // Runtime helper sources are written before the class itself, so a later compile finds the
        // VJentity classes next to the generated code.
        ensureVJRuntimeFiles();

        // With a project, the default location is src/java/<className>.java, and the folder is
        // created if needed.
        if (targetFile == null && projectRoot != null) {
            File javaDir = new File(projectRoot, "src/java");
            javaDir.mkdirs();
            targetFile = new File(javaDir, className + ".java");
        }
        // Without a project the user picks the file; cancelling leaves targetFile null, which
        // runProject checks after this call returns.
        if (targetFile == null) {
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(new File(className + ".java"));
            if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                setStatus("Save cancelled."); return;
            }
            targetFile = fc.getSelectedFile();
        }

        // Code is generated from the canvas's root blocks at save time, so the file matches what
        // is on the canvas now.
        String code = BlockCodeGen.generate(canvas.getRootBlocks(), className, is3D);
        try {
            // Files.write creates or truncates the file and writes the bytes in the default
            // charset.
            Files.write(targetFile.toPath(), code.getBytes());
            setStatus("✓ Saved  " + targetFile.getName());
            logConsole("Saved: " + targetFile.getAbsolutePath());
            if (fileTree != null) fileTree.reload();

            // Also refreshes the main IDE's tree when the main window has a project open.
            if (mainFrame != null && mainFrame.getFileTree() != null
                    && mainFrame.getProjectManager() != null
                    && mainFrame.getProjectManager().getCurrentProject() != null) {
                mainFrame.getFileTree().loadProject(
                    mainFrame.getProjectManager().getCurrentProject());
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Save error: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            // Returning here skips the .vjblocks write, so the block file is not updated when the
            // .java write fails.
            return;
        }

        // Same sidecar naming as loadFromFileOrDefault, so the next open finds these blocks.
        File blockFile = new File(targetFile.getParentFile(),
            targetFile.getName().replace(".java", ".vjblocks"));
        try {
            java.nio.file.Files.write(blockFile.toPath(),
                canvas.serializeToString().getBytes());
        } catch (IOException ex) {
            // A failed block-file write is only logged; the .java file is already saved at this
            // point.
            logConsole("Warning: could not save .vjblocks: " + ex.getMessage());
        }
    }

    /**
     * Does nothing without a project root; otherwise it writes the helper sources and refreshes
     * the tree so they show.
     */
    private void ensureVJRuntimeFiles() {
        if (projectRoot == null) return;
        writeVJRuntimeFiles(projectRoot);
        if (fileTree != null) fileTree.reload();
    }

    /** Writes the runtime sources into projectRoot/src/java/VJentity; needs no window. */
    static void writeVJRuntimeFiles(File projectRoot) {
        // mkdirs creates src/java and VJentity if missing and leaves existing folders alone.
        File entityDir = new File(projectRoot, "src/java/VJentity");
        entityDir.mkdirs();

        // writeRuntime does not check whether the file exists, so these files are overwritten on
        // each save and edits made in them are lost.
        writeRuntime(new File(entityDir, "VJObject.java"), vjObjectSource());
        writeRuntime(new File(entityDir, "VJCanvas.java"),  vjCanvasSource());
        writeRuntime(new File(entityDir, "VJRuntime.java"), vjRuntimeSource());
        writeRuntime(new File(entityDir, "Scene.java"),     vjSceneSource());
        // The sound and 3D helpers come from the preprocessor classes and are written for 2D
        // projects too.
        writeRuntime(new File(entityDir, "_VJSound.java"),  SourcePreprocessorSV.getVJSoundSource());
        writeRuntime(new File(entityDir, "_VJObj3D.java"),      SourcePreprocessor3D.getVJObj3DSource());
        writeRuntime(new File(entityDir, "_VJRuntime3D.java"),  SourcePreprocessor3D.getVJRuntime3DSource());
        writeRuntime(new File(entityDir, "Vector3.java"),       SourcePreprocessor3D.getVector3Source());
        writeRuntime(new File(entityDir, "Tag.java"),           SourcePreprocessor3D.getTagSource());
    }

    /**
     * Write failures are ignored here; a missing helper would show up later as a compile error.
     */
    private static void writeRuntime(File f, String src) {
        try { Files.write(f.toPath(), src.getBytes()); } catch (IOException ignored) {}
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  RUN / STOP  (forks real Java process, pipes output to console)
    // ─────────────────────────────────────────────────────────────────────────

    private void runProject() {
        // Only one program runs per window; a second Run while the first is alive is refused.
        if (isRunning()) {
            setStatus("Already running — stop first.");
            return;
        }
        // Save first
        generateAndSave();
        // Saving happens on the event thread before the worker starts, so the compiler sees the
        // current blocks.
        setStatus("Compiling and running...");
        // Clearing is queued before the "Compiling..." line, so the new run starts with an empty
        // console that holds only that line.
        clearConsole();
        logConsole("Compiling...");

        // Checked after saving because saving may have just set targetFile, or left it null if the
        // chooser was cancelled.
        if (projectRoot == null || targetFile == null) {
            logConsoleError("No project root or target file.");
            return;
        }

        // Compiling and waiting for the program happen off the event thread so the window stays
        // responsive; UI updates from here go through invokeLater.
        new Thread(() -> {
            try {
                // Get JDK paths from config
                ProjectConfig cfg = ProjectConfig.load(projectRoot);
                // With no config or no java home set, findExe returns the bare names and the
                // system PATH resolves them.
                String javaHome = (cfg != null) ? cfg.getJavaHome() : null;
                String javacExe = findExe(javaHome, "javac");
                String javaExe  = findExe(javaHome, "java");

                File srcDir  = new File(projectRoot, "src/java");
                File binDir  = new File(projectRoot, "bin");
                // Compiled classes go to <projectRoot>/bin, which is created if missing.
                binDir.mkdirs();

                // Gather all .java files
                List<String> javaFiles = new ArrayList<>();
                // Every .java file under src/java is compiled together, so classes can refer to
                // each other and to the VJentity helpers.
                findJavaFiles(srcDir, javaFiles);
                if (javaFiles.isEmpty()) {
                    SwingUtilities.invokeLater(() ->
                        logConsoleError("No Java files found."));
                    return;
                }

                // Compile
                List<String> compileCmd = new ArrayList<>();
                compileCmd.add(javacExe);
                compileCmd.add("-encoding"); compileCmd.add("UTF-8");
                compileCmd.add("-d"); compileCmd.add(binDir.getAbsolutePath());
                compileCmd.addAll(javaFiles);

                ProcessBuilder compilePb = new ProcessBuilder(compileCmd);
                // stderr is merged into stdout so one reader drains both; an unread pipe could
                // fill up and stall javac.
                compilePb.redirectErrorStream(true);
                Process compileProc = compilePb.start();

                // Compiler output is read fully before waitFor, so the process never blocks on a
                // full pipe.
                boolean hasErrors = false;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(compileProc.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        final String l = line;
                        // Lines that contain "error:" are shown in red and mark the build as
                        // failed even if the exit code is 0.
                        if (l.contains("error:")) {
                            hasErrors = true;
                            SwingUtilities.invokeLater(() -> logConsoleError(l));
                        } else {
                            SwingUtilities.invokeLater(() -> logConsole(l));
                        }
                    }
                }
                int compileResult = compileProc.waitFor();

                // Either a non-zero exit code or a flagged line stops the run here.
                if (compileResult != 0 || hasErrors) {
                    SwingUtilities.invokeLater(() -> {
                        logConsoleError("Compilation failed.");
                        setStatus("Compilation failed.");
                    });
                    return;
                }

                SwingUtilities.invokeLater(() -> {
                    logConsole("Compilation successful! Running...");
                    setStatus("Running...");
                });

                // Build run command
                List<String> runCmd = new ArrayList<>();
                runCmd.add(javaExe);
                File resRunDir = new File(projectRoot, "src/resources");
                // The classpath is bin, then src/resources when it exists, then for 3D each .jar
                // in libs. On Unix that looks like /p/bin:/p/src/resources:/p/libs/a.jar, because
                // File.pathSeparator is ":" there and ";" on Windows.
                String runCp = binDir.getAbsolutePath();
                if (resRunDir.exists()) runCp += File.pathSeparator + resRunDir.getAbsolutePath();
                if (is3D) {
                    File lwjglDir = new File(projectRoot, "libs");
                    if (lwjglDir.exists()) {
                        // The filter keeps files whose names end in ".jar"; listFiles can return
                        // null, which is checked.
                        File[] jars = lwjglDir.listFiles((d, n) -> n.endsWith(".jar"));
                        if (jars != null) for (File jar : jars)
                            runCp += File.pathSeparator + jar.getAbsolutePath();
                    }
                }
                runCmd.add("-cp"); runCmd.add(runCp);
                // className is passed as the main class name exactly as it stands.
                runCmd.add(className);

                // 3D: the runtime window opens before the program starts, as in ProjectManager's
                // run; closing it kills the program.
                if (is3D) {
                    // invokeAndWait blocks this worker until the frame exists on the event thread,
                    // so programFrame3D is set before it is read on the next line. The close
                    // callback kills whatever process is running at that moment.
                    SwingUtilities.invokeAndWait(() -> programFrame3D = ProjectManager.openProgramFrame3D(
                        projectRoot.getName(), projectRoot,
                        this::logConsoleOutput, this::logConsole, this::logConsoleError, () -> {
                            // Reads the volatile field at close time, not at setup, because the
                            // process is started after this callback is registered.
                            Process p = runningProcess;
                            if (p != null && p.isAlive()) p.destroyForcibly();
                            setStopButtonActive(false);
                        }));
                }
                final ProgramFrame3D pf3d = is3D ? programFrame3D : null;

                ProcessBuilder runPb = new ProcessBuilder(runCmd);
                // The working directory is the project root, so relative paths in the program,
                // such as "src/resources/..." in VJObject.loadImage, resolve against it.
                runPb.directory(projectRoot);
                // stderr stays separate so it can be drawn in red by its own reader thread.
                runPb.redirectErrorStream(false); // keep stderr separate

                final Process proc = runPb.start();
                // Published through a volatile field so the event thread sees it in isRunning and
                // stopProject.
                runningProcess = proc;
                // The 3D window can kill the program and sends its events to the program's stdin.
                if (pf3d != null) {
                    // The 3D window gets the process so it can end it, and gets its stdin so it
                    // can send events.
                    pf3d.attachProcess(proc);
                    pf3d.setProcessStdin(proc.getOutputStream());
                }
                SwingUtilities.invokeLater(() -> setStopButtonActive(true));

                // Pipe stdout → console
                outputThread = new Thread(() -> {
                    // Drains stdout line by line; in 3D mode lines the frame accepts do not reach
                    // the console.
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(proc.getInputStream()))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            final String l = line;
                            // ##VJ_CMD_3D## lines drive the 3D window instead of the console.
                            if (pf3d != null && pf3d.handleOutputLine(l)) continue;
                            // Program output is shown without a timestamp, in the brighter output
                            // style.
                            SwingUtilities.invokeLater(() -> logConsoleOutput(l));
                        }
                    } catch (IOException ignored) {}
                }, "Block-OutputReader");
                // Daemon threads do not keep the JVM alive after the IDE closes.
                outputThread.setDaemon(true);
                outputThread.start();

                // Pipe stderr → console (in red)
                errorThread = new Thread(() -> {
                    // A separate stderr reader keeps either pipe from filling up while the other
                    // is read.
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(proc.getErrorStream()))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            final String l = line;
                            SwingUtilities.invokeLater(() -> logConsoleError(l));
                        }
                    } catch (IOException ignored) {}
                }, "Block-ErrorReader");
                errorThread.setDaemon(true);
                errorThread.start();

                // Blocks this worker until the program ends, whether it exits normally, is stopped
                // by the user or is killed from the 3D window.
                int exitCode = proc.waitFor();
                // Cleared so isRunning and the next Run see no process.
                runningProcess = null;
                SwingUtilities.invokeLater(() -> {
                    setStopButtonActive(false);
                    // Passes the exit code to the 3D window so it can show that the program ended.
                    if (pf3d != null) pf3d.setExited(exitCode);
                    // Exit code 0 is reported as a normal finish; any other code is logged in red,
                    // e.g. "Exited (1)".
                    if (exitCode == 0) {
                        logConsole("Process exited normally.");
                        setStatus("Finished.");
                    } else {
                        logConsoleError("Process exited with code " + exitCode);
                        setStatus("Exited (" + exitCode + ")");
                    }
                });

            } catch (Exception ex) {
                // Any failure, such as a missing javac or an interrupted invokeAndWait, resets the
                // buttons and reports the message.
                runningProcess = null;
                SwingUtilities.invokeLater(() -> {
                    setStopButtonActive(false);
                    logConsoleError("Error: " + ex.getMessage());
                    setStatus("Error.");
                });
            }
        }, "Block-RunThread").start();
    }

    /**
     * A process reference with a dead process counts as not running, so a crash does not block the
     * next Run.
     */
    private boolean isRunning() {
        return runningProcess != null && runningProcess.isAlive();
    }

    /**
     * Kills the program, stops the 3D window and resets the buttons. The worker's waitFor still
     * returns after this and posts its own exit report.
     */
    private void stopProject() {
        if (runningProcess != null) {
            runningProcess.destroyForcibly();
            runningProcess = null;
        }
        // Asks the 3D window to stop and drops the reference so a later run creates a new one.
        if (programFrame3D != null) {
            programFrame3D.stop();
            programFrame3D = null;
        }
        setStopButtonActive(false);
        setStatus("Stopped.");
        logConsole("Process stopped by user.");
    }

    // ── JDK helpers ──────────────────────────────────────────────────────────

    private String findExe(String javaHome, String name) {
        // Uses <javaHome>/bin/<name> when that file exists; otherwise it returns the bare name so
        // the operating system looks it up on PATH.
        if (javaHome != null && !javaHome.isEmpty()) {
            File f = new File(javaHome, "bin" + File.separator + name);
            return f.exists() ? f.getAbsolutePath() : name;
        }
        return name;
    }

    /**
     * Recursive walk that collects absolute paths of files ending in ".java"; an unreadable or
     * missing folder yields null and is skipped.
     */
    private void findJavaFiles(File dir, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) findJavaFiles(f, out);
            else if (f.getName().endsWith(".java")) out.add(f.getAbsolutePath());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  FILE OPERATIONS
    // ─────────────────────────────────────────────────────────────────────────

    private void createNewClass() {
        // Creates src/java/<Name>.java with a class holding an empty static method named myMethod,
        // then opens it in the canvas. Typing "Enemy" or "Enemy.java" both give Enemy.java.
        if (projectRoot == null) return;
        String name = JOptionPane.showInputDialog(this, "Class name:");
        // Cancel returns null and a blank entry is treated the same, so both abort.
        if (name == null || name.trim().isEmpty()) return;
        name = name.trim();
        if (!name.endsWith(".java")) name += ".java";
        File javaDir = new File(projectRoot, "src/java");
        javaDir.mkdirs();
        File newFile = new File(javaDir, name);
        try {
            // createNewFile returns false when the file exists, so an existing class is never
            // overwritten and an error is shown instead.
            if (newFile.createNewFile()) {
                // Strips the extension to get the class name: "Enemy.java" becomes "Enemy".
                String simple = name.replace(".java", "");
                Files.write(newFile.toPath(),
                    ("public class " + simple + " {\n    public static void myMethod() {\n        \n    }\n}\n").getBytes());
                if (fileTree != null) fileTree.reload();
                // Opening the new file replaces the canvas contents without saving the current
                // class first.
                openFileInCanvas(newFile);
                setStatus("Created: " + name);
            } else {
                JOptionPane.showMessageDialog(this, "File already exists!", "Error", JOptionPane.ERROR_MESSAGE);
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Error: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Copies any picked file into src/resources under its own name, replacing a file with the same
     * name.
     */
    private void uploadFile() {
        if (projectRoot == null) return;
        JFileChooser fc = new JFileChooser();
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File src = fc.getSelectedFile();
            File dst = new File(new File(projectRoot, "src/resources"), src.getName());
            try {
                // The folder is created first because Files.copy does not create parent folders.
                new File(projectRoot, "src/resources").mkdirs();
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (fileTree != null) fileTree.reload();
                setStatus("Uploaded: " + src.getName());
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, "Error: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /** Opens the AssetPickerDialog and copies the selected classpath asset into src/resources/. */
    private void importPresetAsset() {
        // The dialog returns an asset path or null; null or a missing project ends the import.
        String picked = AssetPickerDialog.show(this, projectRoot);
        if (picked == null || projectRoot == null) return;
        // A Project Assets pick is a path under src/resources: already in the project, used as is.
        if (new File(projectRoot, "src/resources/" + picked).isFile()) {
            setStatus("Asset in project: " + picked);
            return;
        }

        try {
            // A leading slash makes the lookup start at the classpath root, so the asset must be
            // bundled with the IDE.
            URL url = getClass().getResource("/" + picked);
            if (url == null) {
                setStatus("Asset not found: " + picked);
                return;
            }

            // Only the file name is kept; sub-folders of the asset id are dropped
            String filename  = picked.substring(picked.lastIndexOf('/') + 1);
            File   resDir    = new File(projectRoot, "src/resources");
            resDir.mkdirs();
            // An existing file with the same name is overwritten by the FileOutputStream.
            File   dest      = new File(resDir, filename);

            try (InputStream in = url.openStream();
                 FileOutputStream fos = new FileOutputStream(dest)) {
                // Copies in 4 KB chunks; read returns −1 at the end of the stream, which ends the
                // loop.
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            }

            // The tree is refreshed so the new file shows under resources.
            if (fileTree != null) fileTree.reload();
            setStatus("Asset imported: " + filename);

        } catch (Exception ex) {
            // Asset errors go to the console, not to a dialog.
            logConsoleError("Asset import error: " + ex.getMessage());
        }
    }

    /**
     * Switches the editor to another class: clears the canvas, takes the new name and file, then
     * loads its .vjblocks file or builds a skeleton. Null, a folder or a non-.java file is
     * ignored.
     */
    public void openFileInCanvas(File file) {
        if (file == null || !file.isFile() || !file.getName().endsWith(".java")) return;
        String name = file.getName().replace(".java", "");
        // Clears both the user blocks and the root list, so none of the old class's blocks stay
        // behind.
        canvas.clearUserBlocks();
        canvas.getRootBlocks().clear();
        className  = name;
        targetFile = file;
        // The title is updated, but the toolbar's class label keeps the name it was built with.
        setTitle("⬛ Block Editor  —  " + name + ".java");

        // The block file name is built from the stripped name, so "Foo.java" pairs with
        // "Foo.vjblocks" in the same folder.
        File blockFile = new File(file.getParentFile(), name + ".vjblocks");
        if (blockFile.exists()) {
            try {
                String data = new String(java.nio.file.Files.readAllBytes(blockFile.toPath()));
                canvas.loadFromSerialized(data);
                canvas.repaint();
                setStatus("Opened: " + name + ".java");
                return;
            } catch (Exception ex) {
                logConsole("Could not load .vjblocks: " + ex.getMessage());
            }
        }
        // The fallback skeleton is a class block that cannot be deleted, holding one method block
        // at the same 12,12 position as the default layout.
        Block classBlock = new Block(BlockType.CLASS_DEF);
        classBlock.setField(0, name);
        classBlock.deletable = false;
        classBlock.x = 12; classBlock.y = 12;
        // For "Main" this creates an empty main method, unlike loadDefaultBlocks, which adds a
        // println and a stop block.
        Block md = new Block(name.equals("Main") ? BlockType.MAIN_METHOD : BlockType.METHOD_DEF);
        if (md.type == BlockType.METHOD_DEF) md.setField(0, "myMethod");
        md.deletable = false;
        classBlock.body.add(md);
        canvas.addRootBlock(classBlock);
        canvas.repaint();
        setStatus("Opened: " + name + ".java");
    }

    /**
     * Same behavior as openFileInCanvas, under a second name.
     */
    public void openFileForEditing(File file) { openFileInCanvas(file); }

    /**
     * Changes the name used for generation, the run command and the title; targetFile stays the
     * same.
     */
    public void updateClassName(String newClassName) {
        this.className = newClassName;
        setTitle("⬛ Block Editor  —  " + newClassName + ".java");
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  CONSOLE / STATUS
    // ─────────────────────────────────────────────────────────────────────────

    public void clearConsole() {
        // Returns early if called before the console exists. Otherwise the removal is queued on
        // the event thread like the log methods, so it keeps its place in the order of queued
        // writes.
        if (consolePane == null) return;
        SwingUtilities.invokeLater(() -> {
            try {
                StyledDocument doc = consolePane.getStyledDocument();
                doc.remove(0, doc.getLength());
            } catch (BadLocationException ignored) {}
        });
    }

    /**
     * Safe to call from any thread because the update is queued on the event thread. true enables
     * Stop and grays out Run; false does the reverse.
     */
    public void setStopButtonActive(boolean running) {
        SwingUtilities.invokeLater(() -> {
            if (stopBtn != null) {
                stopBtn.setEnabled(running);
                stopBtn.setBackground(running ? new Color(155,38,38) : new Color(80,80,80));
                stopBtn.setForeground(running ? Color.WHITE : new Color(130,130,130));
            }
            if (runBtn != null) {
                runBtn.setEnabled(!running);
                runBtn.setBackground(!running ? new Color(40,140,68) : new Color(80,80,80));
                runBtn.setForeground(!running ? Color.WHITE : new Color(130,130,130));
            }
        });
    }

    /**
     * Updates the label directly without queuing, so calls from other threads here are wrapped in
     * invokeLater first.
     */
    public void setStatus(String msg) {
        if (statusLabel != null) statusLabel.setText("  " + msg);
    }

    /** Info output with timestamp (amber) */
    public void logConsole(String msg) {
        // Appends an amber info line with a timestamp. The first eight characters of LocalTime's
        // text are kept, so 14:03:27.512 becomes 14:03:27.
        if (consolePane == null) return;
        SwingUtilities.invokeLater(() -> {
            StyledDocument doc = consolePane.getStyledDocument();
            Style s = consolePane.addStyle("log", null);
            StyleConstants.setForeground(s, new Color(202, 180, 118));
            try {
                doc.insertString(doc.getLength(),
                    LocalTime.now().toString().substring(0,8)
                    + "  " + msg + "\n", s);
                // Moving the caret to the end keeps the newest line in view.
                consolePane.setCaretPosition(doc.getLength());
            } catch (BadLocationException ignored) {}
        });
    }

    /** Error/stderr output (red) */
    public void logConsoleError(String msg) {
        // Same as logConsole but in red, used for compiler errors, stderr and failures.
        if (consolePane == null) return;
        SwingUtilities.invokeLater(() -> {
            StyledDocument doc = consolePane.getStyledDocument();
            Style s = consolePane.addStyle("err", null);
            StyleConstants.setForeground(s, new Color(220, 100, 100));
            try {
                doc.insertString(doc.getLength(),
                    LocalTime.now().toString().substring(0,8)
                    + "  " + msg + "\n", s);
                consolePane.setCaretPosition(doc.getLength());
            } catch (BadLocationException ignored) {}
        });
    }

    /** Program stdout (bright, no timestamp) */
    public void logConsoleOutput(String msg) {
        // Program stdout is written without a timestamp, in a lighter color and at size 13, so it
        // stands apart from the IDE's own messages.
        if (consolePane == null) return;
        SwingUtilities.invokeLater(() -> {
            StyledDocument doc = consolePane.getStyledDocument();
            Style s = consolePane.addStyle("out", null);
            StyleConstants.setForeground(s, new Color(220, 240, 200));
            StyleConstants.setFontSize(s, 13);
            try {
                doc.insertString(doc.getLength(), msg + "\n", s);
                consolePane.setCaretPosition(doc.getLength());
            } catch (BadLocationException ignored) {}
        });
    }

    /**
     * The text describes the controls; the Ctrl+Z, Ctrl+Y and Ctrl+S entries match the root-pane
     * bindings.
     */
    private void showHelp() {
        JOptionPane.showMessageDialog(this,
            "<html><b>Block Editor</b><br><br>"
            + "• Click a block in the <b>toolbox</b> to drop it<br>"
            + "• <b>Drag</b> blocks to reposition<br>"
            + "• <b>Double-click</b> to edit text fields<br>"
            + "• <b>Right-click</b> for delete / edit<br>"
            + "• <b>Ctrl+Z / Ctrl+Y</b> undo / redo<br>"
            + "• <b>Ctrl+S</b> save<br><br>"
            + "💾 <b>Save</b> — writes .java + .vjblocks<br>"
            + "▶ <b>Run</b> — saves, compiles and runs</html>",
            "Help", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * true only when the user picks Yes; No or closing the dialog gives false.
     */
    private boolean confirm(String msg) {
        return JOptionPane.showConfirmDialog(this, msg, "Confirm", JOptionPane.YES_NO_OPTION)
               == JOptionPane.YES_OPTION;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  BUTTON HELPERS
    // ─────────────────────────────────────────────────────────────────────────

    private JButton toolBtn(String t, Color bg) {
        // Hover brightening is applied only while the button is enabled, so the gray set by
        // setStopButtonActive stays on disabled buttons.
        JButton b = new JButton(t);
        b.setBackground(bg); b.setForeground(Color.WHITE);
        b.setFocusPainted(false); b.setFont(new Font("Arial", Font.PLAIN, 12));
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(bg.darker(), 1), new EmptyBorder(4, 10, 4, 10)));
        b.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { if (b.isEnabled()) b.setBackground(bg.brighter()); }
            public void mouseExited(MouseEvent e)  { if (b.isEnabled()) b.setBackground(bg); }
        });
        return b;
    }

    /**
     * A neutral button for secondary actions that lightens on hover.
     */
    private JButton plainBtn(String t) {
        JButton b = new JButton(t);
        Color bg = new Color(62,61,60);
        b.setBackground(bg); b.setForeground(new Color(207,206,203));
        b.setFocusPainted(false); b.setFont(new Font("Arial", Font.PLAIN, 12));
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(78,77,75), 1), new EmptyBorder(4, 10, 4, 10)));
        b.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { b.setBackground(new Color(79,78,76)); }
            public void mouseExited(MouseEvent e)  { b.setBackground(bg); }
        });
        return b;
    }

    /**
     * Bold, slightly darker buttons that open the File and Options popups.
     */
    private JButton makeMenuBtn(String t) {
        JButton b = new JButton(t);
        Color bg = new Color(45,44,43);
        b.setBackground(bg); b.setForeground(new Color(212,211,208));
        b.setFocusPainted(false); b.setFont(new Font("Arial", Font.BOLD, 12));
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(66,65,64), 1), new EmptyBorder(4, 10, 4, 10)));
        b.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { b.setBackground(new Color(62,61,60)); }
            public void mouseExited(MouseEvent e)  { b.setBackground(bg); }
        });
        return b;
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  STATIC OPEN
    // ─────────────────────────────────────────────────────────────────────────

    public static void open(String className, File targetFile, File projectRoot, MainFrame mainFrame) {
        // Creates and shows the window on the event thread, as Swing requires.
        SwingUtilities.invokeLater(() ->
            new BlockEditorWindow(className, targetFile, projectRoot, mainFrame).setVisible(true));
    }

    /**
     * Without a project manager, the folder that holds the file is used as the project root, and
     * 3D detection reads the config from that folder.
     */
    public static void open(String className, File targetFile) {
        open(className, targetFile,
             targetFile != null ? targetFile.getParentFile() : null, null);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  VJ RUNTIME SOURCES
    // ─────────────────────────────────────────────────────────────────────────

    private static String vjObjectSource() {
        // Source of the VJObject class that generated programs use for 2D sprites. Position is the
        // shape's center and drawing rotates around it. setTransparency(25) gives alpha 0.75, and
        // values outside 0 to 100 are clamped. Glow draws widening ovals in 2 px steps.
        // collidesWith compares center-based bounding boxes. loadImage tries the classpath, then
        // the plain path, then src/resources. An IMAGE with no picture is drawn as an orange box,
        // and drawing at the object's own size uses the image's natural size.
        return "import java.awt.*;\nimport java.awt.image.BufferedImage;\nimport javax.imageio.ImageIO;\nimport java.io.File;\nimport java.net.URL;\n"
            + "public class VJObject {\n"
            + "    public enum Shape { RECTANGLE, CIRCLE, TRIANGLE, IMAGE }\n"
            + "    private Shape shape;\n"
            + "    public double x=0, y=0;\n"
            + "    public int width=50, height=50;\n"
            + "    public Color color = Color.WHITE;\n"
            + "    public double rotation=0, changeSpeed=5;\n"
            + "    public float alpha = 1.0f;\n"
            + "    public int glowRadius = 0;\n"
            + "    public int level = 0;\n"
            + "    private BufferedImage img=null;\n"
            + "    public VJObject(Shape shape) { this.shape = shape; }\n"
            + "    public void changeX(double dx) { x += dx; }\n"
            + "    public void changeY(double dy) { y += dy; }\n"
            + "    public void setPos(double nx, double ny) { x=nx; y=ny; }\n"
            + "    public void setSize(int s) { width=s; height=s; }\n"
            + "    public void setSize(int w, int h) { width=w; height=h; }\n"
            + "    public void reDraw() {}\n"
            + "    public void move(double px) { x+=Math.cos(Math.toRadians(rotation))*px; y+=Math.sin(Math.toRadians(rotation))*px; }\n"
            + "    public void rotate(double deg) { rotation=(rotation+deg)%360; }\n"
            + "    public void setRotation(double deg) { rotation=deg%360; }\n"
            + "    public void setChange(double val) { changeSpeed=val; }\n"
            + "    public void setColor(int r,int g,int b){ color=new Color(r,g,b); }\n"
            + "    public void setTransparency(int percent){ alpha=Math.max(0f,Math.min(1f,1.0f-percent/100.0f)); }\n"
            + "    public void setGlow(int radius){ glowRadius=Math.max(0,radius); }\n"
            + "    public void setLevel(int lvl){ level=lvl; }\n"
            + "    public int getLevel(){ return level; }\n"
            + "    public void loadImage(String path){\n"
            + "        try{\n"
            + "            URL url=VJObject.class.getResource(\"/\"+path);\n"
            + "            if(url!=null){ img=ImageIO.read(url); if(img!=null) return; }\n"
            + "            File f=new File(path); if(f.exists()){ img=ImageIO.read(f); return; }\n"
            + "            f=new File(\"src/resources/\"+path); if(f.exists()){ img=ImageIO.read(f); return; }\n"
            + "        }catch(Exception e){}\n"
            + "    }\n"
            + "    public double getX(){ return x; } public double getY(){ return y; }\n"
            + "    public Shape getShape(){ return shape; } public double getRotation(){ return rotation; }\n"
            + "    public double distanceTo(VJObject other){ if(other==null) return 0; double dx=x-other.x,dy=y-other.y; return Math.sqrt(dx*dx+dy*dy); }\n"
            + "    public boolean collidesWith(VJObject o){ if(o==null) return false; Rectangle a=new Rectangle((int)(x-width/2),(int)(y-height/2),width,height); Rectangle b=new Rectangle((int)(o.x-o.width/2),(int)(o.y-o.height/2),o.width,o.height); return a.intersects(b); }\n"
            + "    public void draw(Graphics2D g2){ drawAt(g2,width,height); }\n"
            + "    public void draw(Graphics2D g2,int dw,int dh){ drawAt(g2,dw,dh); }\n"
            + "    private void drawAt(Graphics2D g2,int dw,int dh){ Graphics2D g=(Graphics2D)g2.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON); g.translate((int)x,(int)y); if(rotation!=0) g.rotate(Math.toRadians(rotation)); if(glowRadius>0){ for(int i=glowRadius;i>0;i-=2){ float ga=Math.min(1f,(glowRadius-i+1)*0.07f*alpha); g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,ga)); g.setColor(color); int gw=dw+i*2,gh=dh+i*2; g.fillOval(-gw/2,-gh/2,gw,gh); } } g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha)); g.setColor(color); int hw=dw/2,hh=dh/2; switch(shape){ case RECTANGLE->g.fillRect(-hw,-hh,dw,dh); case CIRCLE->g.fillOval(-hw,-hh,dw,dh); case TRIANGLE->{ int[]xs={0,-hw,hw}; int[]ys={-hh,hh,hh}; g.fillPolygon(xs,ys,3); } case IMAGE->{ if(img!=null){ boolean nat=(dw==width&&dh==height); int iw=nat?img.getWidth():dw; int ih=nat?img.getHeight():dh; g.drawImage(img,-iw/2,-ih/2,iw,ih,null); } else{ g.setColor(new Color(255, 74, 0,180)); g.fillRect(-hw,-hh,dw,dh); } } } g.dispose(); }\n"
            + "}\n";
    }

    private static String vjCanvasSource() {
        // Source of the VJCanvas panel, a singleton shown in its own frame. Objects are painted
        // sorted by level, lowest first, with the origin moved to the panel center minus the
        // camera offset, and the text overlay is drawn last without that shift. Clicks and key
        // presses run VJRuntime handlers on new daemon threads. Key names are recorded on press so
        // the release clears the same name. show() builds a new instance unless the frame is
        // already visible.
        return "import javax.swing.*;\nimport java.awt.*;\nimport java.awt.event.*;\nimport java.util.concurrent.ConcurrentHashMap;\nimport java.util.Map;\n"
            + "public class VJCanvas extends JPanel {\n"
            + "    private static VJCanvas instance;\n"
            + "    private static JFrame frame;\n"
            + "    private final Map<String,VJObject> objects=new ConcurrentHashMap<>();\n"
            + "    private final Map<Integer,String> pressedKeyNames=new ConcurrentHashMap<>();\n"
            + "    private Color bgColor=Color.DARK_GRAY;\n"
            + "    public volatile int _cameraX=0,_cameraY=0;\n"
            + "    private VJCanvas(){\n"
            + "        setBackground(bgColor); setFocusable(true); setPreferredSize(new Dimension(800,600));\n"
            + "        addMouseListener(new MouseAdapter(){\n"
            + "            public void mousePressed(MouseEvent e){ requestFocusInWindow(); VJRuntime.setMouseDown(e.getButton()==MouseEvent.BUTTON1?\"LEFT\":\"RIGHT\",true); final int ex=e.getX(),ey=e.getY(); Thread t=new Thread(()->VJRuntime.fireClick(ex,ey)); t.setDaemon(true); t.start(); }\n"
            + "            public void mouseReleased(MouseEvent e){ VJRuntime.setMouseDown(e.getButton()==MouseEvent.BUTTON1?\"LEFT\":\"RIGHT\",false); }\n"
            + "        });\n"
            + "        addMouseMotionListener(new MouseMotionAdapter(){\n"
            + "            public void mouseMoved(MouseEvent e){ VJRuntime.fireMouseMove(e.getX(),e.getY()); }\n"
            + "            public void mouseDragged(MouseEvent e){ VJRuntime.fireMouseMove(e.getX(),e.getY()); }\n"
            + "        });\n"
            + "        addKeyListener(new KeyAdapter(){\n"
            + "            public void keyPressed(KeyEvent e){ final String k=keyName(e); pressedKeyNames.put(e.getKeyCode(),k); Thread t=new Thread(()->VJRuntime.setKeyDown(k,true)); t.setDaemon(true); t.start(); }\n"
            + "            public void keyReleased(KeyEvent e){ String k=pressedKeyNames.remove(e.getKeyCode()); VJRuntime.setKeyDown(k!=null?k:keyName(e),false); }\n"
            + "        });\n"
            + "    }\n"
            + "    private String keyName(KeyEvent e){ return switch(e.getKeyCode()){ case KeyEvent.VK_SPACE->\"SPACE\"; case KeyEvent.VK_ENTER->\"ENTER\"; case KeyEvent.VK_ESCAPE->\"ESCAPE\"; case KeyEvent.VK_UP->\"UP\"; case KeyEvent.VK_DOWN->\"DOWN\"; case KeyEvent.VK_LEFT->\"LEFT\"; case KeyEvent.VK_RIGHT->\"RIGHT\"; case KeyEvent.VK_SHIFT->\"SHIFT\"; case KeyEvent.VK_CONTROL->\"CTRL\"; case KeyEvent.VK_ALT->\"ALT\"; default->{ char c=e.getKeyChar(); yield(c!=KeyEvent.CHAR_UNDEFINED&&c>=32)?String.valueOf(c).toUpperCase():KeyEvent.getKeyText(e.getKeyCode()).toUpperCase().replace(\" \",\"_\"); } }; }\n"
            + "    public static VJCanvas get(){ if(instance==null) instance=new VJCanvas(); return instance; }\n"
            + "    public static void show(String title){ if(frame!=null&&frame.isVisible()){ frame.toFront(); return; } instance=new VJCanvas(); frame=new JFrame(title+\" \\u2014 VisualJava Runtime\"); frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE); frame.add(instance); frame.pack(); frame.setLocationRelativeTo(null); frame.addWindowListener(new java.awt.event.WindowAdapter(){ public void windowClosed(java.awt.event.WindowEvent e){ frame=null; instance=null; } }); frame.setVisible(true); SwingUtilities.invokeLater(()->instance.requestFocusInWindow()); }\n"
            + "    public void registerObject(String name,VJObject obj){ objects.put(name,obj); }\n"
            + "    public void drawObject(VJObject obj){ repaint(); }\n"
            + "    public void clearScene(){ Scene.clear(); }\n"
            + "    public void clearPrints(){ Scene.clearP(); }\n"
            + "    public void scenePrint(String text,int x,int y,double seconds){ Scene.print(text,x,y,seconds); repaint(); }\n"
            + "    public void setBackground(Color c){ bgColor=c; super.setBackground(c); repaint(); }\n"
            + "    public void setBackground(int r,int g,int b){ setBackground(new Color(r,g,b)); }\n"
            + "    @Override protected void paintComponent(Graphics g){ super.paintComponent(g); Graphics2D g2=(Graphics2D)g; g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON); int cx=getWidth()/2-_cameraX,cy=getHeight()/2-_cameraY; g2.translate(cx,cy); objects.values().stream().sorted(java.util.Comparator.comparingInt(VJObject::getLevel)).forEach(obj->obj.draw(g2)); g2.translate(-cx,-cy); Scene._paintOverlay(g2); }\n"
            + "    public Graphics2D getGraphics2D(){ return(Graphics2D)getGraphics(); }\n"
            + "}\n";
    }

    private static String vjRuntimeSource() {
        // Source of VJRuntime, which keeps static handler lists, key and mouse state. Pressing a
        // key also runs the click handlers. isTouchingMouse moves the object's center-based
        // position to panel pixels: on an 800×600 canvas, an object at x=10, y=−20, size 50×50
        // covers x 385 to 435 and y 255 to 305. reset() empties the handler lists, keys and mouse
        // buttons.
        return "import java.util.*;\nimport java.util.concurrent.ConcurrentHashMap;\n"
            + "public class VJRuntime {\n"
            + "    private static final List<Runnable> onUpdateHandlers=new ArrayList<>();\n"
            + "    private static final List<Runnable> onClickHandlers=new ArrayList<>();\n"
            + "    private static final List<Runnable> onMouseMoveHandlers=new ArrayList<>();\n"
            + "    private static final ConcurrentHashMap<String,Boolean> keys=new ConcurrentHashMap<>();\n"
            + "    private static volatile boolean mLeft=false,mRight=false;\n"
            + "    public static volatile int mouseX=0,mouseY=0;\n"
            + "    private static volatile String lastKey=\"\";\n"
            + "    public static void registerOnUpdate(Runnable r){ onUpdateHandlers.add(r); }\n"
            + "    public static void registerOnClick(Runnable r){ onClickHandlers.add(r); }\n"
            + "    public static void registerOnMouseMove(Runnable r){ onMouseMoveHandlers.add(r); }\n"
            + "    public static void fireUpdate(){ for(Runnable r:onUpdateHandlers) try{r.run();}catch(Exception ignored){} }\n"
            + "    public static void fireClick(int x,int y){ mouseX=x; mouseY=y; for(Runnable r:onClickHandlers) try{r.run();}catch(Exception ignored){} }\n"
            + "    public static void fireMouseMove(int x,int y){ mouseX=x; mouseY=y; for(Runnable r:onMouseMoveHandlers) try{r.run();}catch(Exception ignored){} }\n"
            + "    public static void setKeyDown(String key,boolean down){ keys.put(key.toUpperCase(),down); if(down){ lastKey=key.toUpperCase(); for(Runnable r:onClickHandlers) try{r.run();}catch(Exception ignored){} } }\n"
            + "    public static void setMouseDown(String btn,boolean down){ if(btn.equals(\"LEFT\")) mLeft=down; else mRight=down; }\n"
            + "    public static boolean isKeyDown(String key){ return Boolean.TRUE.equals(keys.get(key.toUpperCase())); }\n"
            + "    public static boolean isMouseDown(String btn){ return btn.equalsIgnoreCase(\"LEFT\")?mLeft:mRight; }\n"
            + "    public static String getMousePos(){ return mouseX+\" \"+mouseY; }\n"
            + "    public static int getMouseX(){ return mouseX; }\n"
            + "    public static int getMouseY(){ return mouseY; }\n"
            + "    public static String getLastKey(){ return lastKey; }\n"
            + "    public static int getUPS(){ return 60; }\n"
            + "    public static boolean isTouchingMouse(VJObject obj){ if(obj==null) return false; int cx=VJCanvas.get().getWidth()/2,cy=VJCanvas.get().getHeight()/2; int px=(int)(obj.x+cx)-obj.width/2,py=(int)(obj.y+cy)-obj.height/2; return mouseX>=px&&mouseX<=px+obj.width&&mouseY>=py&&mouseY<=py+obj.height; }\n"
            + "    public static double getMouseRotation(VJObject obj){ if(obj==null) return 0; int cx=VJCanvas.get().getWidth()/2,cy=VJCanvas.get().getHeight()/2; return Math.toDegrees(Math.atan2(mouseY-(obj.y+cy),mouseX-(obj.x+cx))); }\n"
            + "    public static boolean isTouchingColor(java.awt.Color color){ return false; }\n"
            + "    public static void reset(){ onClickHandlers.clear(); onUpdateHandlers.clear(); onMouseMoveHandlers.clear(); keys.clear(); mLeft=false; mRight=false; }\n"
            + "}\n";
    }

    /**
     * Source of Scene, the timed text overlay. print with 2.5 seconds sets expiry at now + 2500
     * ms, and seconds ≤ 0 means the text never expires. Expired entries are removed during
     * painting, and each text is drawn white over a translucent black copy offset by 1 px.
     */
    private static String vjSceneSource() {
        return "import java.awt.*;\nimport java.util.concurrent.CopyOnWriteArrayList;\nimport java.util.List;\n"
            + "public class Scene {\n"
            + "    private static final List<Entry> prints=new CopyOnWriteArrayList<>();\n"
            + "    public static void print(String text,int x,int y,double seconds){ long exp=seconds>0?System.currentTimeMillis()+(long)(seconds*1000):-1; prints.add(new Entry(text,x,y,exp)); }\n"
            + "    public static void clearP(){ prints.clear(); }\n"
            + "    public static void clear(){ prints.clear(); VJCanvas.get().repaint(); }\n"
            + "    public static void setBackground(int r,int g,int b){ VJCanvas.get().setBackground(r,g,b); }\n"
            + "    public static void _paintOverlay(Graphics2D g2){ long now=System.currentTimeMillis(); prints.removeIf(e->e.exp>0&&now>e.exp); g2.setFont(new Font(\"Arial\",Font.BOLD,16)); for(Entry e:prints){ g2.setColor(new Color(0, 0, 0,160)); g2.drawString(e.text,e.x+1,e.y+1); g2.setColor(Color.WHITE); g2.drawString(e.text,e.x,e.y); } }\n"
            + "    private static class Entry{ final String text; final int x,y; final long exp; Entry(String t,int x,int y,long exp){ text=t;this.x=x;this.y=y;this.exp=exp; } }\n"
            + "}\n";
    }

    /**
     * Gives outside code direct access to this window's canvas.
     */
    public BlockCanvas getCanvas() { return canvas; }
}
