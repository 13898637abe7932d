/*
 * Builds the main editor window and runs its actions. The window has a toolbar on top, a file tree
 * on the left, tabbed editors with a 2D scene canvas normally in tab 0, a property inspector
 * beside the tabs and a console below. The scene panel's selection callbacks store the chosen
 * element or elements and rebuild the inspector. The inspector's fields write straight into
 * SceneElement fields, then ask the scene panel to repaint and save .vj files. Three File-keyed
 * maps track open files, so each file gets at most one editor or preview tab. Toolbar, menu and
 * key actions go through the ProjectManager, which is created only after the UI exists, and they
 * report run, stop, file-open and new-asset events to CollabIntegration.
 */
package ui;

import block.AssetRegistry;

import collab.CollabHomeDialog;
import collab.CollabIntegration;

import editor.CodeEditor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.VJAccountLogin;

import project.ProjectConfig;
import project.ProjectManager;

import utils.Console;
import utils.ConsoleHost;
import utils.FileTree;
import utils.FileTreeHost;

/**
 * Main application window — dark IDE aesthetic.
 * Tokens: #111110 bg · #1b1a19 panels · #e5d7bd text · #f5b95f accent
 */
public class MainFrame extends JFrame implements FileTreeHost, ConsoleHost {

    /**
     * Created last in the constructor, after the window is shown, so it is still null while
     * buildUI runs; every callback and action that reads it checks for null first, and
     * setProjectManager can replace it later.
     */
    private ProjectManager projectManager;
    /**
     * Built before buildUI because the tree is wrapped into the left side of mainSplit; it gets
     * this frame as its FileTreeHost, so files opened or picked in the tree come back through
     * openFileInIDE and selectSceneElementByVjFile.
     */
    private FileTree fileTree;
    /**
     * Created with this frame as its ConsoleHost before buildUI, because buildStyledConsole wraps
     * it; most actions below report success and failure through its logInfo and logError calls.
     */
    private Console console;

    /**
     * Tab 0 holds sceneContainer unless the alternate layout has removed it; file editors and
     * previews are appended after it, and several methods simply select index 0 to reach the
     * scene.
     */
    private JTabbedPane editorTabs;
    /**
     * Holds the scene's element list; this frame reads and edits those SceneElement objects
     * directly and then calls repaint and autoSaveElement on the panel to show and persist the
     * change.
     */
    private ScenePanel scenePanel;

    /**
     * One CodeEditor per open text file, kept in opening order; getCodeEditor falls back to the
     * first entry when the scene tab is selected, and theme and font changes walk every entry.
     */
    private final Map<File, CodeEditor>       openEditors  = new LinkedHashMap<>();
    /**
     * Preview panels for media files shown in a tab, so opening the same file again refocuses its
     * tab instead of building a second preview.
     */
    private final Map<File, MediaPreviewPanel> openPreviews = new LinkedHashMap<>();
    /**
     * Holds the tab index recorded when a file tab was added; closeFileTab uses it only to check
     * that the file is open, and the tab itself is found by comparing components.
     */
    private final Map<File, Integer>           tabIndexMap  = new LinkedHashMap<>();

    // ── Inspector ─────────────────────────────────────────────────────────────
    private List<SceneElement> selectedElements = new ArrayList<>();
    /**
     * The right-hand side of centerSplit; it is hidden while the alternate layout is on and shown
     * again when that layout is switched off.
     */
    private JPanel inspectorOuter;
    /**
     * Refilled from scratch by refreshInspector on every selection change; the build methods only
     * append to it, so they rely on refreshInspector having emptied it first.
     */
    private JPanel inspectorContent;
    private JPanel sceneContainer;           // wraps scenePanel in its own tab

    /**
     * Current state of the alternate layout; the setter below compares against it, so a repeated
     * call with the same value returns at once without touching the tabs or splits.
     */
    private boolean minecraftMode = false;

    /**
     * Selects whatever tab sits at index 0, which is the scene tab unless the alternate layout has
     * removed it.
     */
    public void toggleSceneTab() {
        editorTabs.setSelectedIndex(0);
    }

    /**
     * Switches between the normal layout and one with no scene tab and no inspector. The divider
     * moves are queued with invokeLater, so they run after the current event finishes rather than
     * in the middle of these visibility and size changes.
     */
    public void setMinecraftMode(boolean on) {
        if (on == minecraftMode) return;
        minecraftMode = on;
        if (on) {
            // Remove Scene 2D tab
            int idx = editorTabs.indexOfComponent(sceneContainer);
            // indexOfComponent returns -1 when the tab is already gone, so the removal is skipped
            // in that case.
            if (idx >= 0) editorTabs.removeTabAt(idx);
            // Hide inspector, give center all space
            inspectorOuter.setVisible(false);
            // A zero divider size together with a proportional location of 1.0, meaning the full
            // width, leaves all the space to the tabs; the inspector is also hidden so it takes
            // none.
            centerSplit.setDividerSize(0);
            SwingUtilities.invokeLater(() -> {
                centerSplit.setDividerLocation(1.0);
            });
        } else {
            // Restore Scene 2D tab at position 0
            if (editorTabs.indexOfComponent(sceneContainer) < 0) {
                // insertTab at 0 puts the scene back in front of any file tabs; the custom header
                // has to be set again because it left with the removed tab.
                editorTabs.insertTab("", null, sceneContainer, null, 0);
                editorTabs.setTabComponentAt(0, makeTabHeader("🎬  Scene 2D", null));
            }
            // Restore inspector
            inspectorOuter.setVisible(true);
            // Three pixels matches the divider size that buildUI gives every split.
            centerSplit.setDividerSize(3);
            SwingUtilities.invokeLater(() -> {
                // Restores the layout that the first-resize listener in buildUI sets up, with the
                // inspector 262 pixels wide on the right: a 1200-pixel split puts the divider at
                // 938. A split of 300 pixels or less keeps its divider where it is.
                if (centerSplit.getWidth() > 300)
                    centerSplit.setDividerLocation(centerSplit.getWidth() - 262);
            });
        }
    }

    public boolean isMinecraftMode() { return minecraftMode; }
    /**
     * The single selected element set by the scene panel's selection callback.
     * buildInspectorFields shows it when selectedElements holds at most one entry, and
     * commitOnEnterAndFocus saves it after every field commit.
     */
    private SceneElement selectedElement;

    // ── Execution buttons ─────────────────────────────────────────────────────
    private JButton runBtn;
    /**
     * runBtn and stopBtn are replaced every time buildToolbar runs, including from
     * refreshToolbarLabels, so the state setters always style the buttons currently in the
     * toolbar.
     */
    private JButton stopBtn;

    // ── Layout references ─────────────────────────────────────────────────────
    private JPanel      topPanel;

    /**
     * mainSplit holds the tree on the left and vertSplit on the right; vertSplit stacks
     * centerSplit above the console; centerSplit puts the editor tabs beside the inspector.
     */
    private JSplitPane mainSplit;
    private JSplitPane centerSplit;
    private JSplitPane vertSplit;

    // ── Theme (persisted in user preferences) ─────────────────────────────────
    private static final Preferences THEME_PREFS = Preferences.userNodeForPackage(MainFrame.class);
    /**
     * Read once from the preferences node when the class loads, with dark as the default; panels
     * built earlier keep the colours they were built with, and only applyTheme targets and widgets
     * built later follow a change.
     */
    public static boolean isDark = MainFrame.THEME_PREFS.getBoolean("darkTheme", true);

    /**
     * Updates the static flag and stores it under the same key read above, so the choice survives
     * a restart.
     */
    public static void setDark(boolean dark) {
        isDark = dark;
        THEME_PREFS.putBoolean("darkTheme", dark);
    }

    // ── Button state colours — bg + fg must both change for disabled readability
    // ENABLED:  bright button face, solid white text
    // DISABLED: mid-grey face, desaturated text — clearly readable
    private static final Color RUN_ON_BG  = new Color( 39, 120,  63);
    private static final Color RUN_ON_FG  = Color.WHITE;
    private static final Color RUN_OFF_BG = new Color( 58,  57,  55);
    private static final Color RUN_OFF_FG = new Color(127, 126, 123);
    private static final Color STP_ON_BG  = new Color(165,  35,  35);
    private static final Color STP_ON_FG  = Color.WHITE;
    private static final Color STP_OFF_BG = new Color( 58,  57,  55);
    private static final Color STP_OFF_FG = new Color(127, 126, 123);

    // ── Brand accent ──────────────────────────────────────────────────────────
    private static final Color ACC  = new Color(245, 185, 95);
    private static final Color ACC2 = new Color(250, 169, 88);

    // ── Logo icon (null if not found in resources) ───────────────────────────
    private ImageIcon logoImage;

    // ── Collaboration ─────────────────────────────────────────────────────────
    private CollabIntegration collab;
    public CollabIntegration getCollab() { return collab; }

    // ── Constructor ───────────────────────────────────────────────────────────

    public MainFrame() {
        // The string table is loaded first because the window title and every later VJLang.t
        // lookup depend on it.
        VJLang.load();
        setTitle(VJLang.t("app.title"));
        // The window starts at 1440 by 900 and cannot shrink below 920 by 560;
        // setLocationRelativeTo(null) then centres it on the screen.
        setSize(1440, 900);
        setMinimumSize(new Dimension(920, 560));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLocationRelativeTo(null);

        // A leading slash starts the lookup at the classpath root; a missing icon leaves the
        // platform's default window icon.
        URL iconUrl = getClass().getResource("/ico.png");
        if (iconUrl != null) setIconImage(new ImageIcon(iconUrl).getImage());

        URL logoUrl = getClass().getResource("/logo.png");
        if (logoUrl != null) {
            // The logo is scaled to 24 by 24 pixels for the toolbar; buildToolbar only adds it
            // when it is not null, so it has to be loaded before buildUI runs.
            Image img = new ImageIcon(logoUrl).getImage().getScaledInstance(24, 24, Image.SCALE_SMOOTH);
            logoImage = new ImageIcon(img);
        }

        // The tree, console and collaboration helper must exist before buildUI, which places the
        // first two into split panes and lets later actions reach the third.
        fileTree = new FileTree(this);
        console   = new Console(this);
        collab = new CollabIntegration(this);
        // buildUI must come before applyTheme and installGlobalKeyBindings, since both use the
        // components and the run and stop buttons it creates.
        buildUI();
        applyTheme();
        installGlobalKeyBindings();
        // The frame is already visible when the ProjectManager is created, so everything built and
        // wired before this point has to cope with a null projectManager.
        setVisible(true);
        projectManager = new ProjectManager(this);
    }



    // ── Layout ────────────────────────────────────────────────────────────────

    private void buildUI() {
        // Builds the toolbar and the three nested split panes, and wires the scene panel's
        // callbacks to the inspector, the console and the file tree.
        setLayout(new BorderLayout());

        topPanel = buildToolbar();
        add(topPanel, BorderLayout.NORTH);

        // ── File tree ─────────────────────────────────────────────────────────
        JScrollPane treeScroll = new JScrollPane(fileTree);
        treeScroll.setBorder(null);
        treeScroll.setPreferredSize(new Dimension(220, 0));
        treeScroll.setMinimumSize(new Dimension(120, 0));
        styleScrollPane(treeScroll);
        JPanel treeWrapper = buildTreePanel(treeScroll);

        // ── Scene panel ───────────────────────────────────────────────────────
        scenePanel = new ScenePanel();
        // Both selection callbacks store the new selection and queue refreshInspector with
        // invokeLater, so the inspector is rebuilt after the scene panel's current event handling
        // returns.
        scenePanel.setOnSelectionChanged(el -> {
            selectedElement = el;
            SwingUtilities.invokeLater(this::refreshInspector);
        });
        scenePanel.setOnMultiSelectionChanged(elements -> {
            // A copy is stored, so later changes to the scene panel's own list do not alter the
            // list the inspector is editing.
            selectedElements = new ArrayList<>(elements);
            SwingUtilities.invokeLater(this::refreshInspector);
        });
        scenePanel.setOnElementCreated(el -> console.logInfo("Created: " + el.name));
        // When the deleted element was the selected one, the selection is cleared and the
        // inspector rebuilt at once, so no field keeps editing an element that is no longer in the
        // scene; the file tree is reloaded afterwards so it lists the project's files as they now
        // are.
        scenePanel.setOnElementDeleted(el -> {
            console.logInfo("Deleted: " + el.name);
            if (el == selectedElement) { selectedElement = null; refreshInspector(); }
            if (projectManager != null && projectManager.getCurrentProject() != null)
                SwingUtilities.invokeLater(() -> fileTree.loadProject(projectManager.getCurrentProject()));
        });

        // ── Editor tabbed pane ────────────────────────────────────────────────
        editorTabs = buildTabbedPane();
        // The scene toolbar and canvas share one container, so the alternate layout can remove and
        // reinsert the whole scene tab as a single component.
        sceneContainer = new JPanel(new BorderLayout());
        sceneContainer.add(buildSceneToolbar(), BorderLayout.NORTH);
        sceneContainer.add(scenePanel, BorderLayout.CENTER);
        sceneContainer.setBackground(new Color(17, 17, 16));
        // The tab title is left empty because the visible label comes from the tab component set
        // on the next line.
        editorTabs.addTab("", sceneContainer);
        editorTabs.setTabComponentAt(0, makeTabHeader("🎬  Scene 2D", null));
        // Every tab switch re-evaluates the Run button's state.
        editorTabs.addChangeListener(e -> updateRunButton());

        // ── Inspector panel ───────────────────────────────────────────────────
        inspectorOuter = buildInspectorOuter();

        // ── Console ───────────────────────────────────────────────────────────
        JScrollPane consoleScroll = buildStyledConsole();

        // ── Splits ────────────────────────────────────────────────────────────
        centerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editorTabs, inspectorOuter);
        centerSplit.setResizeWeight(1.0);
        centerSplit.setDividerSize(3);
        centerSplit.setBorder(null);
        styleSplit(centerSplit);
        // Set divider after first layout: the inspector gets ~262px on the right
        addComponentListener(new ComponentAdapter() {
            private boolean done = false;
            @Override public void componentResized(ComponentEvent e) {
                if (!done && centerSplit.getWidth() > 300) {
                    centerSplit.setDividerLocation(centerSplit.getWidth() - 262);
                    done = true;
                }
            }
        });

        // Weight 1.0 gives extra height to the editor area rather than the console, and the
        // divider starts 690 pixels down from the top of this split.
        vertSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, centerSplit, consoleScroll);
        vertSplit.setResizeWeight(1.0);
        vertSplit.setDividerSize(3);
        vertSplit.setBorder(null);
        vertSplit.setDividerLocation(690);
        styleSplit(vertSplit);

        // Weight 0.0 keeps the tree at its width when the window is resized, so all the extra
        // width goes to the editors and inspector.
        mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeWrapper, vertSplit);
        mainSplit.setDividerLocation(220);
        mainSplit.setResizeWeight(0.0);
        mainSplit.setDividerSize(3);
        mainSplit.setBorder(null);
        styleSplit(mainSplit);

        add(mainSplit, BorderLayout.CENTER);
    }

    // ── Tree wrapper ──────────────────────────────────────────────────────────

    private JPanel buildTreePanel(JScrollPane treeScroll) {
        // Colours are chosen from isDark once, when the panel is built, so a later theme toggle
        // does not restyle this header.
        boolean dark = isDark;
        Color hdrBg  = dark ? new Color(18, 18, 17) : new Color(243, 233, 217);
        Color brdC   = dark ? new Color(48, 47, 45) : new Color(212, 211, 208);
        Color treeBg = dark ? new Color(22, 21, 20) : new Color(255, 250, 242);

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(treeBg);
        wrapper.setPreferredSize(new Dimension(220, 0));
        wrapper.setMinimumSize(new Dimension(120, 0));
        // A one-pixel matte line on the right edge separates the tree from the editor area.
        wrapper.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, brdC));

        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(hdrBg);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, brdC),
                BorderFactory.createEmptyBorder(4, 12, 4, 6)));
        header.setPreferredSize(new Dimension(0, 26));

        JLabel title = new JLabel("▸  Explorer");
        title.setFont(new Font("Monospaced", Font.BOLD, 10));
        title.setForeground(ACC);

        JButton collapseBtn = new JButton("⊟");
        collapseBtn.setFont(new Font("Arial", Font.PLAIN, 10));
        collapseBtn.setForeground(new Color(132, 131, 128));
        collapseBtn.setBackground(hdrBg);
        collapseBtn.setBorderPainted(false);
        collapseBtn.setFocusPainted(false);
        collapseBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        collapseBtn.setToolTipText("Collapse all");
        // Rows are collapsed from the last one up to row 1, so collapsing a row never shifts a row
        // still to be visited; row 0, the root, stays expanded.
        collapseBtn.addActionListener(e -> {
            for (int i = fileTree.getRowCount() - 1; i > 0; i--) fileTree.collapseRow(i);
        });
        collapseBtn.addMouseListener(new MouseAdapter() {
            // Hovering changes only the glyph colour; the background stays the header colour.
            public void mouseEntered(MouseEvent e) { collapseBtn.setForeground(new Color(229, 215, 189)); }
            public void mouseExited(MouseEvent e)  { collapseBtn.setForeground(new Color(132, 131, 128)); }
        });

        header.add(title, BorderLayout.WEST);
        header.add(collapseBtn, BorderLayout.EAST);
        wrapper.add(header, BorderLayout.NORTH);
        wrapper.add(treeScroll, BorderLayout.CENTER);
        return wrapper;
    }

    public void showSceneTab() { editorTabs.setSelectedIndex(0); }

    // ── Console ───────────────────────────────────────────────────────────────

    private JScrollPane buildStyledConsole() {
        // The console sits in its own scroll pane inside a wrapper with a title bar, and that
        // wrapper is placed in an outer scroll pane, which is what vertSplit receives.
        JScrollPane sp = new JScrollPane(console);
        sp.setBorder(null);
        sp.setPreferredSize(new Dimension(0, 150));
        sp.setMinimumSize(new Dimension(0, 80));


        // The header colour is read from isDark once and reused as the Clear button's background,
        // so the button blends into the bar.
        Color headerBg = isDark ? new Color(21, 21, 20) : new Color(243, 234, 219);
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(headerBg);
        header.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 8));
        header.setPreferredSize(new Dimension(0, 26));

        JLabel title = new JLabel("▸  Console");
        title.setFont(new Font("Monospaced", Font.BOLD, 10));
        title.setForeground(ACC);

        JButton clearBtn = new JButton("Clear");
        clearBtn.setFont(new Font("Arial", Font.PLAIN, 10));
        clearBtn.setForeground(new Color(142, 141, 138));
        clearBtn.setBackground(headerBg);
        clearBtn.setBorderPainted(false);
        clearBtn.setFocusPainted(false);
        clearBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clear only empties the console's text; it does not stop a running project.
        clearBtn.addActionListener(e -> console.clear());

        header.add(title, BorderLayout.WEST);
        header.add(clearBtn, BorderLayout.EAST);

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(isDark ? new Color(16, 16, 16) : new Color(255, 249, 240));
        wrapper.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
                isDark ? new Color(48, 47, 45) : new Color(212, 211, 208)));
        wrapper.add(header, BorderLayout.NORTH);
        wrapper.add(sp, BorderLayout.CENTER);

        JScrollPane outer = new JScrollPane(wrapper);
        outer.setBorder(null);
        outer.setPreferredSize(new Dimension(0, 150));
        styleScrollPane(outer);
        return outer;
    }

    /**
     * Only the background and border are set here; each split's divider size, weight and position
     * are chosen in buildUI.
     */
    private void styleSplit(JSplitPane sp) {
        sp.setBackground(isDark ? new Color(17, 17, 16) : new Color(250, 245, 235));
        sp.setBorder(null);

    }

    /**
     * The viewport and the scroll pane get the same colour, so no strip of another colour shows
     * around content shorter than the view.
     */
    private void styleScrollPane(JScrollPane sp) {
        Color bg = isDark ? new Color(29, 29, 28) : new Color(255, 252, 245);
        sp.getViewport().setBackground(bg);
        sp.setBackground(bg);
    }

    private void addConsoleHeader(JScrollPane scroll) { /* header is built inside buildStyledConsole */ }

    // ── Tabbed pane ───────────────────────────────────────────────────────────

    private JTabbedPane buildTabbedPane() {
        // Scroll layout keeps all tabs on one row and adds arrow buttons when they overflow,
        // instead of wrapping them into several rows.
        JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
        tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        tabs.setFont(new Font("Arial", Font.PLAIN, 12));
        tabs.setBackground(isDark ? new Color(27, 26, 25) : new Color(252, 246, 235));
        tabs.setForeground(isDark ? new Color(207, 206, 203) : new Color(54, 53, 51));
        tabs.setBorder(null);
        return tabs;
    }

    public ScenePanel getScenePanel() { return scenePanel; }

    // ── 2D scene toolbar ──────────────────────────────────────────────────────

    private JPanel buildSceneToolbar() {
        // The scene toolbar always uses fixed dark colours, whatever isDark says; each tool button
        // sets the scene panel's tool mode when it is clicked.
        Color barBg = new Color(25, 24, 23);
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
        bar.setBackground(barBg);
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(51, 50, 49)));

        // Transform tools
        ButtonGroup toolGroup = new ButtonGroup();
        // One ButtonGroup keeps the five tool toggles mutually exclusive.
        JToggleButton selectBtn = sceneToolToggle("↖", VJLang.t("tool2d.select"), ScenePanel.ToolMode.SELECT, toolGroup);
        JToggleButton moveBtn   = sceneToolToggle("✥", VJLang.t("tool2d.move"), ScenePanel.ToolMode.MOVE, toolGroup);
        JToggleButton rotBtn    = sceneToolToggle("↺", VJLang.t("tool2d.rotate"), ScenePanel.ToolMode.ROTATE, toolGroup);
        JToggleButton scaleBtn  = sceneToolToggle("⤡", VJLang.t("tool2d.scale"), ScenePanel.ToolMode.SCALE, toolGroup);
        JToggleButton eraserBtn = sceneToolToggle("🧹", VJLang.t("tool2d.eraser"), ScenePanel.ToolMode.ERASER, toolGroup);
        // setSelected fires the button's change listener, which applies the selected styling, but
        // not its action listener, so the scene panel's tool mode is not set from here.
        selectBtn.setSelected(true);
        bar.add(selectBtn); bar.add(moveBtn); bar.add(rotBtn); bar.add(scaleBtn); bar.add(eraserBtn);

        bar.add(vSep());

        // Eraser settings panel button
        JButton eraserSettingsBtn = sceneBtn(VJLang.t("tool2d.eraser.settings"), null);
        // Created without an action so the popup can be anchored to this very button.
        eraserSettingsBtn.addActionListener(e -> showEraserSettingsMenu(eraserSettingsBtn));
        bar.add(eraserSettingsBtn);

        bar.add(vSep());
        // Runs the same full save as the File menu's save item: the current code editor plus every
        // scene element.
        bar.add(sceneBtn(VJLang.t("tool2d.savescene"), () -> saveCurrent()));
        bar.add(vSep());

        // Grid / snap toggles
        JToggleButton gridBtn = styledToggle("⋮⋮", VJLang.t("tool2d.showgrid"));
        // Starts pressed; the action listeners only run on user clicks, so no grid or snap setting
        // is pushed to the scene panel from here.
        gridBtn.setSelected(true);
        gridBtn.addActionListener(e -> scenePanel.setShowGrid(gridBtn.isSelected()));
        JToggleButton snapBtn = styledToggle("🧲", VJLang.t("tool2d.snapgrid"));
        snapBtn.addActionListener(e -> scenePanel.setSnapToGrid(snapBtn.isSelected()));
        bar.add(gridBtn); bar.add(snapBtn);

        bar.add(vSep());
        // Both camera buttons call the scene panel directly and hold no state of their own.
        bar.add(sceneBtn(VJLang.t("tool2d.resetcamera"), () -> scenePanel.resetCameraPublic()));
        bar.add(sceneBtn(VJLang.t("tool2d.fitall"), () -> scenePanel.fitAllPublic()));
        bar.add(vSep());

        // "+ New Object" button → popup with 2D shapes
        JButton newObjBtn = sceneBtn(VJLang.t("tool2d.newobject"), null);
        newObjBtn.addActionListener(e -> showNewObjectMenu(newObjBtn));
        bar.add(newObjBtn);

        return bar;
    }

    /** Popup for Eraser settings — Cube/Circle toggle + size slider. */
    private void showEraserSettingsMenu(JButton anchor) {
        // A fresh popup is built on every click from the scene panel's current eraser shape and
        // size, so it always opens showing the live values.
        Color bg = new Color(28, 27, 26);
        Color fg = new Color(210, 209, 207);
        Color dim = new Color(95, 93, 90);

        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(bg);
        menu.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(63, 62, 60), 1),
                BorderFactory.createEmptyBorder(6, 10, 8, 10)));

        JLabel title = new JLabel(VJLang.t("tool2d.eraser.panel.title"));
        title.setFont(new Font("Monospaced", Font.BOLD, 9));
        title.setForeground(dim);
        title.setBorder(BorderFactory.createEmptyBorder(2, 2, 8, 2));

        // Shape toggle row
        JPanel shapeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        shapeRow.setBackground(bg);

        ButtonGroup shapeGroup = new ButtonGroup();
        JToggleButton cubeShape   = new JToggleButton(VJLang.t("tool2d.eraser.shape.cube"));
        JToggleButton circleShape = new JToggleButton(VJLang.t("tool2d.eraser.shape.circle"));
        for (JToggleButton b : new JToggleButton[]{cubeShape, circleShape}) {
            b.setFocusPainted(false);
            b.setBackground(new Color(35, 34, 33));
            b.setForeground(fg);
            b.setFont(new Font("Arial", Font.PLAIN, 12));
            b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(57, 56, 53), 1),
                BorderFactory.createEmptyBorder(4, 10, 4, 10)));
            shapeGroup.add(b);
        }
        // Only the string "square" selects the square button; any other shape value, including
        // null, shows the circle as selected.
        boolean isSquare = "square".equals(scenePanel.getEraserShape());
        cubeShape.setSelected(isSquare); circleShape.setSelected(!isSquare);
        // Each listener writes only when its button ends up selected, so clicking the button that
        // is already selected changes nothing.
        cubeShape.addActionListener(e -> { if (cubeShape.isSelected()) scenePanel.setEraserShape("square"); });
        circleShape.addActionListener(e -> { if (circleShape.isSelected()) scenePanel.setEraserShape("circle"); });
        shapeRow.add(cubeShape); shapeRow.add(circleShape);

        // Size slider row
        JPanel sizeRow = new JPanel(new BorderLayout(8, 0));
        sizeRow.setBackground(bg);
        sizeRow.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        JLabel sizeLabel = new JLabel("Dimensione: " + scenePanel.getEraserSize() + "px");
        sizeLabel.setForeground(fg);
        sizeLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        // The slider spans 4 to 200 pixels; every change writes straight to the scene panel and
        // updates the label, so dragging applies the size continuously.
        JSlider sizeSlider = new JSlider(4, 200, scenePanel.getEraserSize());
        sizeSlider.setBackground(bg);
        sizeSlider.setPreferredSize(new Dimension(160, 24));
        sizeSlider.addChangeListener(e -> {
            scenePanel.setEraserSize(sizeSlider.getValue());
            sizeLabel.setText("Dimensione: " + sizeSlider.getValue() + "px");
        });
        sizeRow.add(sizeLabel, BorderLayout.NORTH);
        sizeRow.add(sizeSlider, BorderLayout.CENTER);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(bg);
        // A Y-axis BoxLayout lines up children by their alignmentX, so all three rows are set to
        // left alignment to start at the same edge.
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        shapeRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        sizeRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(title);
        content.add(shapeRow);
        content.add(sizeRow);

        menu.add(content);
        // Shows the popup just below the anchor button, at its left edge.
        menu.show(anchor, 0, anchor.getHeight());
    }

    /** Popup menu for creating new 2D objects. */
    private void showNewObjectMenu(JButton anchor) {
        // Each item calls addDefaultElement with one element type; the image entry also asks for a
        // file and attaches it to the element just added.
        Color bg = new Color(28, 27, 26);
        Color fg = new Color(210, 209, 207);
        Color dim = new Color(95, 93, 90);

        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(bg);
        menu.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(63, 62, 60), 1),
                BorderFactory.createEmptyBorder(4, 0, 4, 0)));

        // Section: Figure
        JLabel figLabel = new JLabel("  FIGURES");
        figLabel.setFont(new Font("Monospaced", Font.BOLD, 9));
        figLabel.setForeground(dim);
        figLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        // A JLabel rather than a JMenuItem gives a section heading that cannot be clicked.
        menu.add(figLabel);

        menu.add(newObjItem("⬛  Cubo",       bg, fg, () -> scenePanel.addDefaultElement(SceneElement.ElementType.CUBE)));
        menu.add(newObjItem("⬤  Cerchio",    bg, fg, () -> scenePanel.addDefaultElement(SceneElement.ElementType.CIRCLE)));
        menu.add(newObjItem("▲  Triangolo",  bg, fg, () -> scenePanel.addDefaultElement(SceneElement.ElementType.TRIANGLE)));
        menu.add(newObjItem("◆  Rombo",      bg, fg, () -> scenePanel.addDefaultElement(SceneElement.ElementType.RHOMBUS)));

        menu.addSeparator();

        // Section: UI
        JLabel uiLabel = new JLabel("  UI");
        uiLabel.setFont(new Font("Monospaced", Font.BOLD, 9));
        uiLabel.setForeground(dim);
        uiLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        menu.add(uiLabel);

        menu.add(newObjItem("🔲  Pulsante",  bg, fg, () -> scenePanel.addDefaultElement(SceneElement.ElementType.UI_BUTTON)));
        menu.add(newObjItem("▭  Pannel",    bg, fg, () -> scenePanel.addDefaultElement(SceneElement.ElementType.UI_PANEL)));
        menu.add(newObjItem("T  Text",        bg, fg, () -> scenePanel.addDefaultElement(SceneElement.ElementType.UI_TEXT)));
        menu.add(newObjItem("▱  TextField",   bg, fg, () -> scenePanel.addDefaultElement(SceneElement.ElementType.UI_TEXTFIELD)));

        menu.addSeparator();

        // Section: Image
        JLabel imgLabel = new JLabel("  IMAGE");
        imgLabel.setFont(new Font("Monospaced", Font.BOLD, 9));
        imgLabel.setForeground(dim);
        imgLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        menu.add(imgLabel);
        menu.add(newObjItem("🖼  Import Image…", bg, fg, () -> {
            JFileChooser fc = new JFileChooser();
            fc.setDialogTitle("Select Image");
            fc.setFileFilter(new FileNameExtensionFilter("Images", "png","jpg","jpeg","gif","bmp"));
            // Cancelling the dialog does nothing; the image element is only created after a file
            // has been chosen.
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File f = fc.getSelectedFile();
                int cx = scenePanel.getWidth() / 2, cy = scenePanel.getHeight() / 2;
                scenePanel.addDefaultElement(SceneElement.ElementType.IMAGE);
                // The new element is the last one in the list
                java.util.List<SceneElement> elems = new java.util.ArrayList<>(scenePanel.getElements());
                if (!elems.isEmpty()) {
                    SceneElement last = elems.get(elems.size() - 1);
                    // The absolute path is stored so the image is found again whatever the working
                    // directory. A file ImageIO cannot decode keeps its path but gets no cache
                    // entry, and read errors are ignored.
                    last.imagePath = f.getAbsolutePath();
                    try {
                        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(f);
                        if (img != null) scenePanel.putImageInCache(last.imagePath, img);
                    } catch (Exception ex) { /* ignore */ }
                    // The element is saved right away and then repainted so the image shows.
                    scenePanel.autoSaveElement(last);
                    scenePanel.repaint();
                }
            }
        }));

        menu.show(anchor, 0, anchor.getHeight());
    }

    /**
     * Wraps a Runnable as a styled popup item; the wide right padding leaves room after the text.
     */
    private JMenuItem newObjItem(String text, Color bg, Color fg, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.setBackground(bg); item.setForeground(fg);
        item.setFont(new Font("Arial", Font.PLAIN, 13));
        item.setBorder(BorderFactory.createEmptyBorder(5, 14, 5, 28));
        item.addActionListener(e -> action.run());
        return item;
    }

    /**
     * The action listener changes the scene tool only when the button becomes selected. The change
     * listener restyles the button on every model change, such as press, rollover or selection,
     * choosing the highlighted or plain look from isSelected. Adding it to the shared group means
     * selecting it deselects the other tools.
     */
    private JToggleButton sceneToolToggle(String icon, String tip, ScenePanel.ToolMode mode, ButtonGroup g) {
        JToggleButton b = new JToggleButton(icon);
        b.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 14));
        b.setToolTipText(tip);
        b.setPreferredSize(new Dimension(30, 26));
        b.setFocusPainted(false);
        b.setBackground(new Color(35, 34, 33));
        b.setForeground(new Color(211, 193, 159));
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(57, 56, 53), 1),
                BorderFactory.createEmptyBorder(1, 3, 1, 3)));
        b.addActionListener(e -> { if (b.isSelected()) scenePanel.setToolMode(mode); });
        b.addChangeListener(e -> {
            if (b.isSelected()) {
                b.setBackground(new Color(80, 78, 75));
                b.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(new Color(245, 185, 95, 180), 1),
                        BorderFactory.createEmptyBorder(1, 3, 1, 3)));
                b.setForeground(new Color(255, 226, 180));
            } else {
                b.setBackground(new Color(35, 34, 33));
                b.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(new Color(57, 56, 53), 1),
                        BorderFactory.createEmptyBorder(1, 3, 1, 3)));
                b.setForeground(new Color(211, 193, 159));
            }
        });
        g.add(b);
        return b;
    }

    /**
     * Same look as the tool toggles but with no listeners and no group; callers add their own
     * action listener and the button keeps its own on or off state.
     */
    private JToggleButton styledToggle(String icon, String tip) {
        JToggleButton b = new JToggleButton(icon);
        b.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 12));
        b.setToolTipText(tip);
        b.setPreferredSize(new Dimension(30, 26));
        b.setFocusPainted(false);
        b.setBackground(new Color(35, 34, 33));
        b.setForeground(new Color(211, 193, 159));
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(57, 56, 53), 1),
                BorderFactory.createEmptyBorder(1, 3, 1, 3)));
        return b;
    }

    /**
     * Flat toolbar button whose background lightens while the mouse is over it.
     */
    private JButton sceneBtn(String text, Runnable action) {
        JButton b = new JButton(text);
        b.setFont(new Font("Arial", Font.PLAIN, 11));
        b.setForeground(new Color(175, 173, 170));
        b.setBackground(new Color(35, 34, 33));
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(57, 56, 53), 1),
                BorderFactory.createEmptyBorder(3, 8, 3, 8)));
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Buttons created without an action get their own listener added by the caller
        b.addActionListener(e -> { if (action != null) action.run(); });
        b.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { b.setBackground(new Color(48, 47, 45)); }
            public void mouseExited(MouseEvent e)  { b.setBackground(new Color(35, 34, 33)); }
        });
        return b;
    }

    /**
     * A 20-pixel vertical rule used between control groups in the scene bar.
     */
    private JSeparator vSep() {
        JSeparator s = new JSeparator(JSeparator.VERTICAL);
        s.setPreferredSize(new Dimension(1, 20));
        s.setForeground(new Color(54, 53, 51));
        return s;
    }

    // ── Inspector panel ───────────────────────────────────────────────────────

    private JPanel buildInspectorOuter() {
        // Creates the inspector container once: a dock header above a scroll pane around
        // inspectorContent, which refreshInspector refills on every selection change.
        JPanel outer = new JPanel(new BorderLayout());
        // Preferred width 260 with a 160-pixel floor; the first-resize listener in buildUI then
        // sets the width to 262.
        outer.setPreferredSize(new Dimension(260, 0));
        outer.setMinimumSize(new Dimension(160, 0));
        Color bg = isDark ? new Color(27, 26, 25) : new Color(255, 250, 240);
        outer.setBackground(bg);
        outer.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0,
                isDark ? new Color(51, 50, 49) : new Color(231, 219, 199)));

        inspectorContent = new JPanel();
        inspectorContent.setLayout(new BoxLayout(inspectorContent, BoxLayout.Y_AXIS));
        inspectorContent.setBackground(bg);
        inspectorContent.setBorder(new EmptyBorder(8, 8, 8, 8));

        JScrollPane scroll = new JScrollPane(inspectorContent);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(bg);
        // Sets 12-pixel steps for wheel and arrow scrolling through the long inspector.
        scroll.getVerticalScrollBar().setUnitIncrement(12);

        // ── Dock header ───────────────────────────────────────────────────────
        PanelDockHeader dockHeader = new PanelDockHeader("inspector", "Inspector", scroll, outer);
        outer.add(dockHeader, BorderLayout.NORTH);
        outer.add(scroll, BorderLayout.CENTER);

        // Fills the panel with the placeholder once; inspectorContent is assigned above, so the
        // null check in refreshInspector passes.
        refreshInspector();
        return outer;
    }

    /**
     * Rebuilds the whole inspector. More than one entry in selectedElements gives the
     * multi-element view; otherwise selectedElement decides between the placeholder and the
     * single-element fields. A trailing glue pushes the rows to the top, and revalidate plus
     * repaint make Swing lay out and draw the new children.
     */
    private void refreshInspector() {
        // Returns early when called before buildInspectorOuter has created the panel.
        if (inspectorContent == null) return;
        inspectorContent.removeAll();
        // Example: three entries in selectedElements show the multi view even if selectedElement
        // is also set; with one or zero entries selectedElement alone decides.
        if (selectedElements.size() > 1) {
            buildMultiInspectorFields(selectedElements);
        } else if (selectedElement == null) {
            JLabel lbl = new JLabel("No element selected");
            lbl.setFont(new Font("Monospaced", Font.ITALIC, 11));
            lbl.setForeground(new Color(97, 96, 93));
            lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
            inspectorContent.add(lbl);
        } else {
            buildInspectorFields(selectedElement);
        }
        inspectorContent.add(Box.createVerticalGlue());
        inspectorContent.revalidate();
        inspectorContent.repaint();
    }

    // ── Multi-object inspector ────────────────────────────────────────────────

    private void buildMultiInspectorFields(List<SceneElement> els) {
        // Builds controls that edit every element in els at once. Transform edits are deltas
        // applied by the Apply button, while tag, colour and texture changes apply on their own
        // buttons or pickers. Texture mode, angle, scale and offset rows appear only if at least
        // one element has a texture, and take their starting values from the first textured
        // element.
        Color fg    = new Color(229, 215, 189);
        Color dim   = new Color(131, 130, 127);
        Color rowBg = new Color( 38,  37,  35);
        Color bord  = new Color( 57,  56,  53);
        Color fldBg = new Color( 33,  32,  31);

        // Header
        inspectorContent.add(sectionLabel(els.size() + " ELEMENTS SELECTED"));
        inspectorContent.add(Box.createVerticalStrut(6));

        // Info label
        JLabel infoLbl = new JLabel("Editing affects all selected");
        infoLbl.setFont(new Font("Monospaced", Font.ITALIC, 10));
        infoLbl.setForeground(dim);
        infoLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        inspectorContent.add(infoLbl);
        inspectorContent.add(Box.createVerticalStrut(8));

        // ── Average center (computed but not displayed) ───────────────────────
        double cx = els.stream().mapToDouble(e -> e.x).average().orElse(0);
        double cy = els.stream().mapToDouble(e -> e.y).average().orElse(0);
        inspectorContent.add(sectionLabel("RELATIVE OFFSET"));
        inspectorContent.add(Box.createVerticalStrut(4));

        // Delta X / Y fields
        JTextField dxFld = editField("0.0", fg, fldBg, bord);
        JTextField dyFld = editField("0.0", fg, fldBg, bord);
        inspectorContent.add(xyRow("ΔX", dxFld, "ΔY", dyFld, dim, rowBg));
        inspectorContent.add(Box.createVerticalStrut(4));

        // Delta W / H
        JTextField dwFld = editField("0", fg, fldBg, bord);
        JTextField dhFld = editField("0", fg, fldBg, bord);
        inspectorContent.add(xyRow("ΔW", dwFld, "ΔH", dhFld, dim, rowBg));
        inspectorContent.add(Box.createVerticalStrut(4));

        // Delta Rotation
        JTextField drotFld = editField("0.0°", fg, fldBg, bord);
        inspectorContent.add(inspRow("ΔRot", drotFld, dim, rowBg));
        inspectorContent.add(Box.createVerticalStrut(10));

        // Apply button
        JButton applyBtn = actionBtn("✓  Apply to All",
            new Color(30, 80, 50), new Color(80, 200, 120));
        // All five fields are parsed before any element changes, so an unparsable value throws
        // NumberFormatException and nothing is applied. Empty width and height count as 0, but
        // empty X, Y or rotation fields do not parse.
        applyBtn.addActionListener(e -> {
            try {
                double ddx = Double.parseDouble(dxFld.getText());
                double ddy = Double.parseDouble(dyFld.getText());
                int    ddw = dwFld.getText().isEmpty() ? 0 : Integer.parseInt(dwFld.getText());
                int    ddh = dhFld.getText().isEmpty() ? 0 : Integer.parseInt(dhFld.getText());
                // The degree sign is stripped, so "15.0°" parses as 15.0.
                double ddr = Double.parseDouble(drotFld.getText().replace("°","").trim());
                for (SceneElement el : els) {
                    el.x += ddx; el.y += ddy;
                    // Width and height never drop below 1: an element 5 wide with a ΔW of -10 ends
                    // 1 wide. Positions and rotation are added as typed, and nothing is saved to
                    // disk by this button.
                    el.w = Math.max(1, el.w + ddw);
                    el.h = Math.max(1, el.h + ddh);
                    el.rotation += ddr;
                }
                scenePanel.repaint();
                // Reset delta fields
                dxFld.setText("0.0"); dyFld.setText("0.0");
                dwFld.setText("0");   dhFld.setText("0");
                drotFld.setText("0.0°");
            } catch (NumberFormatException ex) { /* ignore */ }
        });
        applyBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        inspectorContent.add(applyBtn);
        inspectorContent.add(Box.createVerticalStrut(10));

        // ── Tag (multi) ───────────────────────────────────────────────────────
        inspectorContent.add(sectionLabel("TAG (ALL SELECTED)"));
        inspectorContent.add(Box.createVerticalStrut(4));
        // Pre-filled only when all selected elements share the same tag
        String commonTag = els.stream().map(e -> e.tag != null ? e.tag : "")
            .distinct().count() == 1
            ? (els.get(0).tag != null ? els.get(0).tag : "") : "";
        // Null and empty tags count as the same value: tags "a" and "a" pre-fill "a", while "a"
        // and null give two distinct values and an empty field.
        JTextField tagAllFld = editField(commonTag, fg, fldBg, bord);
        inspectorContent.add(inspRow("Tag", tagAllFld, dim, rowBg));
        inspectorContent.add(Box.createVerticalStrut(6));
        JButton applyTagBtn = actionBtn("🏷  Apply Tag to All", new Color(70, 68, 65), new Color(255, 182, 120));
        // Applies the trimmed text to every element and saves each one; an empty field sets every
        // tag to the empty string.
        applyTagBtn.addActionListener(e -> {
            String tagVal = tagAllFld.getText().trim();
            for (SceneElement el : els) {
                el.tag = tagVal;
                scenePanel.autoSaveElement(el);
            }
            scenePanel.repaint();
            console.logInfo("Tag \"" + tagVal + "\" applicato a " + els.size() + " elementi.");
        });
        applyTagBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        inspectorContent.add(applyTagBtn);
        inspectorContent.add(Box.createVerticalStrut(10));
        inspectorContent.add(sectionLabel("COLOR (ALL SELECTED)"));
        inspectorContent.add(Box.createVerticalStrut(4));

        // Color picker — applies to all
        Color[] lastPickedColor = new Color[]{ els.isEmpty() ? new Color(245,185,95) : els.get(0).color };
        // lastPickedColor is a one-element array so the anonymous swatch can read it; it starts
        // from the first element's colour and is not updated after a pick, because the pick
        // rebuilds the whole inspector from the elements.
        JPanel swatchRowAll = new JPanel(new BorderLayout(8, 0));
        swatchRowAll.setBackground(rowBg);
        swatchRowAll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        swatchRowAll.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(bord, 1),
            BorderFactory.createEmptyBorder(3, 8, 3, 8)));
        swatchRowAll.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel colorAllLbl = new JLabel("Color");
        colorAllLbl.setFont(new Font("Monospaced", Font.PLAIN, 10));
        colorAllLbl.setForeground(dim);
        colorAllLbl.setPreferredSize(new Dimension(40, 20));
        // Paints a rounded fill with a darker outline; the outline rectangle is one pixel smaller
        // so it stays inside the panel.
        JPanel swatchAll = new JPanel() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(lastPickedColor[0]);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);
                g2.setColor(lastPickedColor[0].darker());
                g2.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, 6, 6);
            }
        };
        swatchAll.setToolTipText("Click to change color for all selected");
        swatchAll.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        swatchAll.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // A null result means the chooser was cancelled and nothing changes; otherwise
                // every element gets the colour and is saved, and the inspector is rebuilt to show
                // it.
                Color c = JColorChooser.showDialog(MainFrame.this, "Choose Color for All", lastPickedColor[0]);
                if (c != null) {
                    for (SceneElement el : els) { el.color = c; scenePanel.autoSaveElement(el); }
                    scenePanel.repaint();
                    refreshInspector();
                }
            }
        });
        swatchRowAll.add(colorAllLbl, BorderLayout.WEST);
        swatchRowAll.add(swatchAll, BorderLayout.CENTER);
        inspectorContent.add(swatchRowAll);
        inspectorContent.add(Box.createVerticalStrut(10));

        // ── Texture controls (multi) ──────────────────────────────────────────
        inspectorContent.add(sectionLabel("TEXTURE (ALL SELECTED)"));
        inspectorContent.add(Box.createVerticalStrut(4));

        // Pick texture button
        JButton pickTexAllBtn = actionBtn("🖼  Pick Texture ▾ (All)", new Color(102, 81, 28), new Color(255, 208, 80));
        // The popup applies whatever file or preset is chosen to every element in els.
        pickTexAllBtn.addActionListener(ev -> showTexturePickerMenuMulti(pickTexAllBtn, els));

        JButton clearTexAllBtn = actionBtn("✕  Clear Texture (All)", new Color(80, 28, 28), new Color(220, 80, 80));
        // Clearing sets every texture path to null and saves each element; the rebuild then hides
        // the mode rows once no element has a texture.
        clearTexAllBtn.addActionListener(ev -> {
            for (SceneElement el : els) { el.texturePath = null; scenePanel.autoSaveElement(el); }
            scenePanel.repaint(); refreshInspector();
        });
        inspectorContent.add(pickTexAllBtn);
        inspectorContent.add(Box.createVerticalStrut(3));
        inspectorContent.add(clearTexAllBtn);

        // Texture mode + settings (if any element has a texture)
        boolean anyHasTexture = els.stream().anyMatch(e -> e.texturePath != null);
        // True when at least one element has a texture path.
        if (anyHasTexture) {
            inspectorContent.add(Box.createVerticalStrut(6));
            // Use representative element for current values
            SceneElement rep = els.stream().filter(e -> e.texturePath != null).findFirst().orElse(els.get(0));

            // rep is the first element with a texture; it only supplies starting values, and every
            // change below is written to all elements in els, textured or not.
            JRadioButton rbResizeAll = new JRadioButton("Resize");
            JRadioButton rbRepeatAll = new JRadioButton("Repeat");
            rbResizeAll.setOpaque(false); rbRepeatAll.setOpaque(false);
            rbResizeAll.setForeground(fg); rbRepeatAll.setForeground(fg);
            ButtonGroup modeGrpAll = new ButtonGroup();
            modeGrpAll.add(rbResizeAll); modeGrpAll.add(rbRepeatAll);
            // Any mode other than "repeat", including null, selects Resize.
            if ("repeat".equals(rep.textureMode)) rbRepeatAll.setSelected(true); else rbResizeAll.setSelected(true);
            // Switching mode rebuilds the inspector, so the repeat-only scale and offset rows
            // appear or disappear at once.
            rbResizeAll.addActionListener(ev -> { for (SceneElement el : els) el.textureMode = "resize"; scenePanel.repaint(); refreshInspector(); });
            rbRepeatAll.addActionListener(ev -> { for (SceneElement el : els) el.textureMode = "repeat"; scenePanel.repaint(); refreshInspector(); });
            JPanel modeRowAll = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            modeRowAll.setOpaque(false); modeRowAll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26)); modeRowAll.setAlignmentX(Component.LEFT_ALIGNMENT);
            modeRowAll.add(rbResizeAll); modeRowAll.add(rbRepeatAll);
            inspectorContent.add(modeRowAll);

            // Angle
            JSlider texAngleAllSlider = makeSlider(-180, 180, (int) rep.textureAngle);
            // The angle slider spans -180 to 180; makeSlider clamps a starting angle outside that
            // range to the nearest end.
            JTextField texAngleAllFld = editField(String.format("%.0f°", rep.textureAngle), fg, fldBg, bord);
            // Dragging writes the whole-degree slider value to every element, replacing any
            // fractional angle they had.
            texAngleAllSlider.addChangeListener(ev -> {
                double v = texAngleAllSlider.getValue();
                texAngleAllFld.setText((int) v + "°");
                for (SceneElement el : els) { el.textureAngle = v; }
                scenePanel.repaint();
            });
            // The slider is moved first, and its listener writes the whole value if the position
            // changed; the loop then writes the typed value, so 30.5 typed over a slider at 0 ends
            // as 30.5 on every element.
            commitOnEnterAndFocus(texAngleAllFld, () -> {
                try {
                    double v = Double.parseDouble(texAngleAllFld.getText().replace("°","").trim());
                    texAngleAllSlider.setValue((int) v);
                    for (SceneElement el : els) el.textureAngle = v;
                    scenePanel.repaint();
                } catch (Exception ex) { /* ignore */ }
            });
            inspectorContent.add(inspRowWithSlider("Angle", texAngleAllFld, texAngleAllSlider, dim, rowBg));

            // Scale & UV (repeat mode only)
            if ("repeat".equals(rep.textureMode)) {
                // The slider value is the scale times 100: 150 means 1.5x, and the range 10 to 500
                // covers 0.1x to 5.0x.
                JSlider texScaleAllSlider = makeSlider(10, 500, (int)(rep.textureScale * 100));
                JTextField texScaleAllFld = editField(String.format("%.1fx", rep.textureScale), fg, fldBg, bord);
                texScaleAllSlider.addChangeListener(ev -> {
                    double v = texScaleAllSlider.getValue() / 100.0;
                    texScaleAllFld.setText(String.format("%.1fx", v));
                    for (SceneElement el : els) el.textureScale = v;
                    scenePanel.repaint();
                });
                // Same order as the angle field: the slider moves first and its listener writes
                // its rounded-down scale, then the loop writes the typed value; the "x" is
                // stripped so "2.25x" parses as 2.25.
                commitOnEnterAndFocus(texScaleAllFld, () -> {
                    try {
                        double v = Double.parseDouble(texScaleAllFld.getText().replace("x","").trim());
                        texScaleAllSlider.setValue((int)(v * 100));
                        for (SceneElement el : els) el.textureScale = v;
                        scenePanel.repaint();
                    } catch (Exception ex) { /* ignore */ }
                });
                inspectorContent.add(inspRowWithSlider("Scale", texScaleAllFld, texScaleAllSlider, dim, rowBg));

                // Offsets are absolute values, shared by all elements once committed; input that
                // does not parse is ignored.
                JTextField texPxAllFld = editField(String.format("%.1f", rep.texturePosX), fg, fldBg, bord);
                commitOnEnterAndFocus(texPxAllFld, () -> {
                    try { double v = Double.parseDouble(texPxAllFld.getText());
                        for (SceneElement el : els) el.texturePosX = v; scenePanel.repaint();
                    } catch (Exception ex) { /* ignore */ }
                });
                JTextField texPyAllFld = editField(String.format("%.1f", rep.texturePosY), fg, fldBg, bord);
                commitOnEnterAndFocus(texPyAllFld, () -> {
                    try { double v = Double.parseDouble(texPyAllFld.getText());
                        for (SceneElement el : els) el.texturePosY = v; scenePanel.repaint();
                    } catch (Exception ex) { /* ignore */ }
                });
                inspectorContent.add(xyRow("PosX", texPxAllFld, "PosY", texPyAllFld, dim, rowBg));
            }
        }

        // ── Save all ──────────────────────────────────────────────────────────
        inspectorContent.add(Box.createVerticalStrut(10));
        // Saves every element in els, then reloads the file tree so new or renamed .vj files
        // appear.
        JButton saveAllBtn = actionBtn("💾  Save All .vj", new Color(102, 81, 28), new Color(255, 208, 80));
        saveAllBtn.addActionListener(e -> {
            for (SceneElement el : els) scenePanel.autoSaveElement(el);
            if (projectManager != null && projectManager.getCurrentProject() != null)
                fileTree.loadProject(projectManager.getCurrentProject());
            console.logInfo("Saved " + els.size() + " elements.");
        });
        saveAllBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        inspectorContent.add(saveAllBtn);

        // ── Merge (Weld) ──────────────────────────────────────────────────────
        inspectorContent.add(Box.createVerticalStrut(10));
        inspectorContent.add(sectionLabel("MERGE"));
        inspectorContent.add(Box.createVerticalStrut(4));

        // The default name shown in the field; weldElements falls back to the same name when the
        // trimmed text is empty.
        JTextField mergeNameFld = editField("merged_group", fg, fldBg, bord);
        inspectorContent.add(inspRow("Name", mergeNameFld, dim, rowBg));
        inspectorContent.add(Box.createVerticalStrut(6));

        JButton mergeBtn = actionBtn("⊕  Weld into One Object",
            new Color(80, 50, 10), new Color(245, 158, 11));
        // Hands over the same els list this inspector was built for.
        mergeBtn.addActionListener(e -> weldElements(els, mergeNameFld.getText().trim()));
        mergeBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        inspectorContent.add(mergeBtn);
    }

    // ── Weld / Merge elements ─────────────────────────────────────────────────

    private void weldElements(List<SceneElement> els, String mergedName) {
        // Flattens the elements into one IMAGE element. Their union box becomes a transparent ARGB
        // canvas, each element is drawn on it in ascending layer order, the PNG is written into
        // the project's resources folder, and the originals are replaced by the new element, which
        // becomes the selection. An empty list returns at once.
        if (els.isEmpty()) return;
        // An empty name falls back to the default, so the PNG file and the element always get a
        // name.
        if (mergedName.isEmpty()) mergedName = "merged_group";

        // 1. Compute bounding box in world coords
        double minX = els.stream().mapToDouble(e -> e.x).min().orElse(0);
        double minY = els.stream().mapToDouble(e -> e.y).min().orElse(0);
        double maxX = els.stream().mapToDouble(e -> e.x + e.w).max().orElse(0);
        double maxY = els.stream().mapToDouble(e -> e.y + e.h).max().orElse(0);
        // Example: boxes at (10,20) sized 30x40 and at (50,5) sized 10x10 give a minimum of (10,5)
        // and a maximum of (60,60), so the canvas is 50 by 55. The box uses unrotated x, y, w and
        // h, and Math.max keeps each side at least 1 pixel since BufferedImage needs positive
        // sizes.
        int totalW = Math.max(1, (int)(maxX - minX));
        int totalH = Math.max(1, (int)(maxY - minY));

        // 2. Render all elements onto one canvas (layer order ascending)
        java.awt.image.BufferedImage canvas =
            new java.awt.image.BufferedImage(totalW, totalH, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        // TYPE_INT_ARGB pixels start fully transparent, so gaps between elements stay see-through
        // in the saved PNG.
        Graphics2D g2 = canvas.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // A copy is sorted so the caller's list keeps its order; lower layers are drawn first and
        // end up underneath.
        List<SceneElement> sorted = new ArrayList<>(els);
        sorted.sort(Comparator.comparingInt(e -> e.layer));
        for (SceneElement el : sorted) {
            // Offsets are relative to the box corner: the (10,20) element in the example lands at
            // (0,15) on the canvas, and the cast truncates fractional positions.
            int ox = (int)(el.x - minX), oy = (int)(el.y - minY);
            // Each element draws through its own copy of the graphics, so its rotation and
            // composite do not carry over to the next element; the copy is disposed at the end of
            // the loop.
            Graphics2D g2e = (Graphics2D) g2.create();
            g2e.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Rotation turns the element about its own centre in canvas coordinates, converting
            // degrees to radians.
            if (el.rotation != 0)
                g2e.rotate(Math.toRadians(el.rotation), ox + el.w / 2.0, oy + el.h / 2.0);
            // Transparency 0 to 255 becomes alpha 0 to 1, clamped to that range: 255 draws opaque
            // and 51 draws at 0.2.
            float alpha = Math.max(0f, Math.min(1f, el.transparency / 255f));
            g2e.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            g2e.setColor(el.color);
            // Only CUBE, CIRCLE, TRIANGLE and IMAGE are drawn; every other type, including RHOMBUS
            // and the UI types, leaves its area blank on the canvas.
            switch (el.type) {
                case CUBE:
                    g2e.fillRoundRect(ox, oy, el.w, el.h, 6, 6);
                    break;
                case CIRCLE:
                    g2e.fillOval(ox, oy, el.w, el.h);
                    break;
                case TRIANGLE: {
                    // The three points are the top centre, bottom right and bottom left of the
                    // element's box.
                    int[] xp = {ox + el.w / 2, ox + el.w, ox};
                    int[] yp = {oy, oy + el.h, oy + el.h};
                    g2e.fillPolygon(xp, yp, 3);
                    break; }
                case IMAGE: {
                    java.awt.image.BufferedImage img = null;
                    // The scene panel's cache is tried first; on a miss the file is read from
                    // disk, and an unreadable file falls through to the placeholder drawing.
                    if (el.imagePath != null) {
                        img = scenePanel.getImageFromCache(el.imagePath);
                        if (img == null) try { img = javax.imageio.ImageIO.read(new java.io.File(el.imagePath)); } catch (Exception ex) { /* ignore */ }
                    }
                    if (img != null) g2e.drawImage(img, ox, oy, el.w, el.h, null);
                    else {
                        g2e.setColor(el.color); g2e.fillRoundRect(ox, oy, el.w, el.h, 6, 6);
                        g2e.setColor(new Color(255, 255, 255, 120));
                        g2e.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, new float[]{4,4}, 0));
                        g2e.drawRoundRect(ox, oy, el.w-1, el.h-1, 6, 6);
                    }
                    break; }
                default: break;
            }
            g2e.dispose();
        }
        g2.dispose();

        // 3. Determine resources directory
        java.io.File resDir = null;
        // resDir stays null when no project is open; then no PNG is written and the merged element
        // has no imagePath and is not saved, but the originals are still replaced in the scene.
        if (projectManager != null && projectManager.getCurrentProject() != null) {
            java.io.File proj = projectManager.getCurrentProject();
            resDir = new java.io.File(proj, "main/resources");
            // main/resources is preferred; when it is absent the plain resources folder is used,
            // and mkdirs creates whichever one was chosen.
            if (!resDir.exists()) resDir = new java.io.File(proj, "resources");
            resDir.mkdirs();
        }

        // 4. Build merged element
        String safeName = mergedName.replaceAll("[^a-zA-Z0-9_\\-]", "_");
        // The id comes from the nanosecond clock, and safeName replaces every character outside
        // letters, digits, underscore and hyphen with an underscore, so "big rock!" becomes
        // "big_rock_".
        String id = "elem_" + System.nanoTime();
        SceneElement merged = new SceneElement(id, mergedName, SceneElement.ElementType.IMAGE, minX, minY);
        merged.w = totalW;
        merged.h = totalH;
        // The merged element takes the colour of the lowest-layer element.
        merged.color = sorted.isEmpty() ? new Color(245, 185, 95) : sorted.get(0).color;

        if (resDir != null) {
            // A PNG with the same safe name in that folder is overwritten.
            java.io.File pngFile = new java.io.File(resDir, safeName + ".png");
            try { javax.imageio.ImageIO.write(canvas, "png", pngFile);
                merged.imagePath = pngFile.getAbsolutePath();
                // Broadcast new PNG asset to collab peers
                if (collab != null && collab.isActive()) collab.broadcastNewAssetFile(pngFile);
            } catch (Exception ex) { console.logError(0, "Cannot write merged image: " + ex.getMessage()); return; }
            // A write error logs and returns before the scene is touched, so the originals stay.
            // On success the canvas is cached under the new path, so the scene can draw it without
            // reading the file back.
            scenePanel.putImageInCache(merged.imagePath, canvas);
        }

        // 5. Remove originals, add merged (els may be the live selection, cleared below)
        int weldedCount = els.size();
        for (SceneElement el : els) scenePanel.removeElement(el);
        scenePanel.addElementDirectly(merged);
        // Saved (and broadcast) into vj/, where loadSceneFromProject reads the scene, only after
        // the originals' .vj files are deleted, since one of them may share the merged name.
        if (resDir != null) scenePanel.autoSaveElement(merged);

        // 6. Select merged element
        selectedElements.clear();
        // Both selection fields now point at the merged element, and with a single entry in the
        // list the refresh below shows the single-element fields.
        selectedElements.add(merged);
        selectedElement = merged;
        scenePanel.repaint();
        refreshInspector();
        if (projectManager != null && projectManager.getCurrentProject() != null)
            fileTree.loadProject(projectManager.getCurrentProject());
        console.logInfo("Welded " + weldedCount + " elements into: " + mergedName);
    }

    // ── Canvas → Editor navigation ────────────────────────────────────────────

    /**
     * Finds the scene element whose name matches the given .vj file,
     * centres the camera on it, selects it and switches to the Scene tab (index 0).
     */
    @Override
    public void selectSceneElementByVjFile(File vjFile) {
        if (scenePanel == null) return;
        // Example: "my_box.vj" gives "my_box", which matches an element named "my_box" directly or
        // one named "my box" through sanitize; the first match in list order wins, and no match
        // leaves everything unchanged.
        String baseName = vjFile.getName().replace(".vj", "");

        // Find element in scene by name
        SceneElement found = null;
        for (SceneElement el : scenePanel.getElements()) {
            if (el.name.equals(baseName) || sanitize(el.name).equals(baseName)) {
                found = el; break;
            }
        }
        if (found == null) return;

        // Centre camera
        scenePanel.centerOnElement(found);
        // Select element
        scenePanel.selectElementPublic(found);
        // Switch to Scene tab
        editorTabs.setSelectedIndex(0);
    }

    /**
     * Uses the same character rule as the file names written by weld and saveCurrent; a null name
     * becomes "element".
     */
    private static String sanitize(String name) {
        return name == null ? "element" : name.replaceAll("[^a-zA-Z0-9_\\-]", "_");
    }

    // ── UI field helpers ──────────────────────────────────────────────────────

    private void buildInspectorFields(SceneElement el) {
        // Builds the single-element view. Most fields write into el on Enter or focus loss through
        // commitOnEnterAndFocus, and sliders write on every change; both ask the scene panel to
        // repaint. Camera elements stop after their camera section, while other elements get
        // appearance, texture, optional UI and image rows and then the action buttons.
        Color fg    = new Color(229, 215, 189);
        Color dim   = new Color(131, 130, 127);
        Color rowBg = new Color( 38,  37,  35);
        Color bord  = new Color( 57,  56,  53);
        Color fldBg = new Color( 33,  32,  31);

        // ── ELEMENT section ───────────────────────────────────────────────────
        inspectorContent.add(sectionLabel("ELEMENT"));
        inspectorContent.add(Box.createVerticalStrut(4));
        // UI elements hide the editable name field and show their name as a read-only ID further
        // down instead.
        boolean isUiType = el.type == SceneElement.ElementType.UI_BUTTON
                        || el.type == SceneElement.ElementType.UI_TEXT
                        || el.type == SceneElement.ElementType.UI_TEXTFIELD
                        || el.type == SceneElement.ElementType.UI_PANEL;
        if (!isUiType) {
            JTextField nameFld = editField(el.name, fg, fldBg, bord);
            // The trimmed text is stored as it is, so an empty name is accepted.
            commitOnEnterAndFocus(nameFld, () -> { el.name = nameFld.getText().trim(); scenePanel.repaint(); });
            inspectorContent.add(inspRow("Name", nameFld, dim, rowBg));
            inspectorContent.add(Box.createVerticalStrut(2));
        }
        // The type is shown read-only.
        inspectorContent.add(inspRow("Type", readField(el.type.name(), dim, fldBg, bord), dim, rowBg));
        inspectorContent.add(Box.createVerticalStrut(6));

        // ── TRANSFORM section ─────────────────────────────────────────────────
        inspectorContent.add(sectionLabel("TRANSFORM"));
        inspectorContent.add(Box.createVerticalStrut(4));

        JTextField xFld = editField(String.format("%.1f", el.x), fg, fldBg, bord);
        JTextField yFld = editField(String.format("%.1f", el.y), fg, fldBg, bord);
        // Unparsable input is ignored and the element keeps its old position; the field keeps the
        // typed text until the inspector is rebuilt.
        commitOnEnterAndFocus(xFld, () -> { try { el.x = Double.parseDouble(xFld.getText()); scenePanel.repaint(); } catch (Exception ex) { /* ignore */ } });
        commitOnEnterAndFocus(yFld, () -> { try { el.y = Double.parseDouble(yFld.getText()); scenePanel.repaint(); } catch (Exception ex) { /* ignore */ } });
        inspectorContent.add(xyRow("X", xFld, "Y", yFld, dim, rowBg));
        inspectorContent.add(Box.createVerticalStrut(2));

        JTextField wFld = editField(String.valueOf(el.w), fg, fldBg, bord);
        JTextField hFld = editField(String.valueOf(el.h), fg, fldBg, bord);
        // Sizes below 1 are raised to 1, so typing 0 or -5 stores 1.
        commitOnEnterAndFocus(wFld, () -> { try { el.w = Math.max(1, Integer.parseInt(wFld.getText())); scenePanel.repaint(); } catch (Exception ex) { /* ignore */ } });
        commitOnEnterAndFocus(hFld, () -> { try { el.h = Math.max(1, Integer.parseInt(hFld.getText())); scenePanel.repaint(); } catch (Exception ex) { /* ignore */ } });
        inspectorContent.add(xyRow("W", wFld, "H", hFld, dim, rowBg));
        inspectorContent.add(Box.createVerticalStrut(2));

        // Rotation: slider + editable field
        JSlider rotSlider = new JSlider(-180, 180, Math.max(-180, Math.min(180, (int) el.rotation)));
        rotSlider.setOpaque(false);
        rotSlider.setForeground(new Color(229, 215, 189));
        JTextField rotFld = editField(String.format("%.1f°", el.rotation), fg, fldBg, bord);
        // The typed angle is stored first; moving the slider then fires its listener if the
        // position changed, which rewrites el.rotation with the whole slider value, so 45.7 typed
        // over a slider at 0 ends as 45.0.
        Runnable applyRot = () -> {
            String t = rotFld.getText().replace("°","").trim();
            try { el.rotation = Double.parseDouble(t); rotSlider.setValue((int)el.rotation); scenePanel.repaint(); }
            catch (Exception e) { /* ignore */ }
        };
        commitOnEnterAndFocus(rotFld, applyRot);
        // Dragging writes whole degrees to the element and reformats the field with one decimal.
        rotSlider.addChangeListener(ev -> {
            el.rotation = rotSlider.getValue();
            rotFld.setText(String.format("%.1f°", el.rotation));
            scenePanel.repaint();
        });
        inspectorContent.add(inspRow("Rot", rotFld, dim, rowBg));
        // The slider gets its own full-width row under the Rot field, capped at 22 pixels high.
        JPanel sliderRow = new JPanel(new BorderLayout(4,0));
        sliderRow.setOpaque(false); sliderRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22)); sliderRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        sliderRow.add(rotSlider); inspectorContent.add(sliderRow);
        inspectorContent.add(Box.createVerticalStrut(6));

        // ── Layer ─────────────────────────────────────────────────────────────
        JTextField layerFld = editField(String.valueOf(el.layer), fg, fldBg, bord);
        commitOnEnterAndFocus(layerFld, () -> {
            try {
                // A new layer re-sorts the scene's element list so drawing order follows the
                // value; input that is not a number is ignored.
                el.layer = Integer.parseInt(layerFld.getText().trim());
                scenePanel.sortByLayer();
                scenePanel.repaint();
            } catch (Exception e) { /* ignore */ }
        });
        inspectorContent.add(inspRow("Layer", layerFld, dim, rowBg));
        inspectorContent.add(Box.createVerticalStrut(6));


        // ── APPEARANCE section ────────────────────────────────────────────────
        inspectorContent.add(sectionLabel("APPEARANCE"));
        inspectorContent.add(Box.createVerticalStrut(4));



        // ── APPEARANCE section ────────────────────────────────────────────────
        inspectorContent.add(sectionLabel("APPEARANCE"));
        inspectorContent.add(Box.createVerticalStrut(4));
        inspectorContent.add(Box.createVerticalStrut(4));

        // ── TAG & SLIDE section ───────────────────────────────────────────────
        inspectorContent.add(sectionLabel("TAG & PHYSICS"));
        inspectorContent.add(Box.createVerticalStrut(4));
        // A null tag shows as an empty field; committing stores the trimmed text, so the tag
        // becomes empty rather than null.
        JTextField tagFld = editField(el.tag != null ? el.tag : "", fg, fldBg, bord);
        commitOnEnterAndFocus(tagFld, () -> { el.tag = tagFld.getText().trim(); scenePanel.repaint(); });
        inspectorContent.add(inspRow("Tag", tagFld, dim, rowBg));
        inspectorContent.add(Box.createVerticalStrut(2));
        // Slide is a percentage from 0 to 100; the field clamps typed values to that range, so 150
        // becomes 100.
        JSlider slideSlider = makeSlider(0, 100, Math.max(0, Math.min(100, el.slide)));
        JTextField slideFld = editField(el.slide + "%", fg, fldBg, bord);
        slideSlider.addChangeListener(ev -> {
            el.slide = slideSlider.getValue();
            slideFld.setText(el.slide + "%");
            scenePanel.repaint();
        });
        commitOnEnterAndFocus(slideFld, () -> {
            try {
                int v = Math.max(0, Math.min(100, Integer.parseInt(slideFld.getText().replace("%","").trim())));
                el.slide = v; slideSlider.setValue(v); scenePanel.repaint();
            } catch (Exception e) { /* ignore */ }
        });
        inspectorContent.add(inspRowWithSlider("Slide", slideFld, slideSlider, dim, rowBg));

        // ── Camera-specific section ───────────────────────────────────────────
        if (el.isCamera) {
            // Camera elements are saved on every slider move and field commit, not only through
            // the Save Camera button.
            inspectorContent.add(sectionLabel("CAMERA"));
            inspectorContent.add(Box.createVerticalStrut(6));

            // Size (zoom)
            JSlider camSizeSlider = makeSlider(10, 500, Math.max(10, el.cameraSize));
            // Camera size is a percentage with a floor of 10; the slider only reaches 500, and
            // makeSlider clamps a larger stored value to 500 for display.
            JTextField camSizeFld = editField(el.cameraSize + "%", fg, fldBg, bord);
            camSizeSlider.addChangeListener(ev -> {
                el.cameraSize = camSizeSlider.getValue();
                camSizeFld.setText(el.cameraSize + "%");
                scenePanel.autoSaveElement(el);
                scenePanel.repaint();
            });
            commitOnEnterAndFocus(camSizeFld, () -> {
                try {
                    int v = Math.max(10, Integer.parseInt(camSizeFld.getText().replace("%","").trim()));
                    el.cameraSize = v; camSizeSlider.setValue(v);
                    scenePanel.autoSaveElement(el); scenePanel.repaint();
                } catch (Exception e) { /* ignore */ }
            });
            inspectorContent.add(inspRowWithSlider("Size", camSizeFld, camSizeSlider, new Color(255,222,99), rowBg));
            inspectorContent.add(Box.createVerticalStrut(2));

            // Illuminazione (0-200)
            JSlider camIllumSlider = makeSlider(0, 200, Math.max(0, Math.min(200, el.cameraIllum)));
            // Illumination is kept within 0 to 200 by both the slider and the typed field.
            JTextField camIllumFld = editField(String.valueOf(el.cameraIllum), fg, fldBg, bord);
            camIllumSlider.addChangeListener(ev -> {
                el.cameraIllum = camIllumSlider.getValue();
                camIllumFld.setText(String.valueOf(el.cameraIllum));
                scenePanel.autoSaveElement(el);
                scenePanel.repaint();
            });
            commitOnEnterAndFocus(camIllumFld, () -> {
                try {
                    int v = Math.max(0, Math.min(200, Integer.parseInt(camIllumFld.getText().trim())));
                    el.cameraIllum = v; camIllumSlider.setValue(v);
                    scenePanel.autoSaveElement(el); scenePanel.repaint();
                } catch (Exception e) { /* ignore */ }
            });
            inspectorContent.add(inspRowWithSlider("Illum", camIllumFld, camIllumSlider, new Color(245,200,80), rowBg));
            inspectorContent.add(Box.createVerticalStrut(2));

            // Rotazione camera
            JSlider camRotSlider = makeSlider(-180, 180, (int) el.cameraRotation);
            JTextField camRotFld = editField(String.format("%.1f°", el.cameraRotation), fg, fldBg, bord);
            camRotSlider.addChangeListener(ev -> {
                el.cameraRotation = camRotSlider.getValue();
                // After a drag the field shows whole degrees, while its first text has one
                // decimal.
                camRotFld.setText((int)el.cameraRotation + "°");
                scenePanel.autoSaveElement(el);
                scenePanel.repaint();
            });
            commitOnEnterAndFocus(camRotFld, () -> {
                try {
                    el.cameraRotation = Double.parseDouble(camRotFld.getText().replace("°","").trim());
                    camRotSlider.setValue((int)el.cameraRotation);
                    scenePanel.autoSaveElement(el); scenePanel.repaint();
                } catch (Exception e) { /* ignore */ }
            });
            inspectorContent.add(inspRowWithSlider("Rot°", camRotFld, camRotSlider, new Color(229,215,189), rowBg));
            inspectorContent.add(Box.createVerticalStrut(2));

            // Posizione X/Y della camera
            JTextField camXFld = editField(String.format("%.1f", el.x), fg, fldBg, bord);
            // These X and Y fields edit the same el.x and el.y as the transform rows above, but
            // also save the camera on each commit.
            JTextField camYFld = editField(String.format("%.1f", el.y), fg, fldBg, bord);
            commitOnEnterAndFocus(camXFld, () -> {
                try { el.x = Double.parseDouble(camXFld.getText()); scenePanel.autoSaveElement(el); scenePanel.repaint(); } catch (Exception e) { /* ignore */ }
            });
            commitOnEnterAndFocus(camYFld, () -> {
                try { el.y = Double.parseDouble(camYFld.getText()); scenePanel.autoSaveElement(el); scenePanel.repaint(); } catch (Exception e) { /* ignore */ }
            });
            inspectorContent.add(xyRow("X", camXFld, "Y", camYFld, new Color(131,130,127), rowBg));
            inspectorContent.add(Box.createVerticalStrut(10));

            // Actions
            inspectorContent.add(sectionLabel("ACTIONS"));
            inspectorContent.add(Box.createVerticalStrut(4));
            JButton saveBtn = actionBtn("💾  Save Camera", new Color(102,81,28), new Color(255,208,80));
            saveBtn.addActionListener(e -> {
                scenePanel.autoSaveElement(el);
                scenePanel.repaint();
                console.logInfo("Camera saved.");
            });
            saveBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
            inspectorContent.add(saveBtn);

            // camera skips the colour, texture, UI and element action controls
            inspectorContent.add(Box.createVerticalGlue());
            // Ends the camera view early, so the colour, texture, UI and action controls below are
            // never added for a camera; refreshInspector still appends its own glue and
            // revalidates afterwards.
            inspectorContent.revalidate();
            inspectorContent.repaint();
            return;
        }

        // ── Color swatch (clickable — opens JColorChooser) ───────────────────
        JPanel swatchRow = new JPanel(new BorderLayout(8, 0));
        swatchRow.setBackground(rowBg);
        swatchRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        swatchRow.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(bord, 1),
            BorderFactory.createEmptyBorder(3, 8, 3, 8)));
        swatchRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel colorLbl = new JLabel("Color");
        colorLbl.setFont(new Font("Monospaced", Font.PLAIN, 10));
        colorLbl.setForeground(dim);
        colorLbl.setPreferredSize(new Dimension(40, 20));

        // Colour swatch panel — clicking opens JColorChooser
        JPanel swatch = new JPanel() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(el.color);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);
                g2.setColor(el.color.darker());
                g2.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, 6, 6);
            }
        };
        swatch.setToolTipText("Click to change color");
        swatch.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        swatch.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Cancelling returns null and leaves the colour unchanged; a new colour rebuilds
                // the inspector so the swatch repaints with it.
                Color newColor = JColorChooser.showDialog(MainFrame.this, "Choose Color", el.color);
                if (newColor != null) {
                    el.color = newColor;
                    refreshInspector();
                    scenePanel.repaint();
                }
            }
        });

        swatchRow.add(colorLbl, BorderLayout.WEST);
        swatchRow.add(swatch, BorderLayout.CENTER);
        inspectorContent.add(swatchRow);
        inspectorContent.add(Box.createVerticalStrut(4));

        // Transparency (0-255 → 1-100%)
        int transpPct = (int) Math.round(el.transparency / 2.55);
        // Stored transparency 0..255 is shown as a rounded percentage: 127 shows as 50% because
        // 127 / 2.55 is 49.8. The slider's floor is 1%, so a stored 0 shows 0% in the field but 1%
        // on the slider.
        JSlider transpSlider = makeSlider(1, 100, Math.max(1, Math.min(100, transpPct)));
        JTextField transpFld  = editField(transpPct + "%", fg, fldBg, bord);
        // Converting back truncates: 50% stores (int)127.49 = 127, and the 1% floor stores 2.
        transpSlider.addChangeListener(ev -> {
            int pct = transpSlider.getValue();
            el.transparency = (int)(pct * 2.55);
            transpFld.setText(pct + "%");
            scenePanel.repaint();
        });
        commitOnEnterAndFocus(transpFld, () -> {
            String t = transpFld.getText().replace("%","").trim();
            try { int pct = Math.max(1, Math.min(100, Integer.parseInt(t)));
                  el.transparency = (int)(pct * 2.55); transpSlider.setValue(pct); scenePanel.repaint();
            } catch (Exception ex) { /* ignore */ }
        });
        inspectorContent.add(inspRowWithSlider("Transp", transpFld, transpSlider, dim, rowBg));

        // Brightness (1-100)
        JSlider brightSlider = makeSlider(1, 100, Math.max(1, Math.min(100, el.brightness)));
        JTextField brightFld = editField(el.brightness + "%", fg, fldBg, bord);
        brightSlider.addChangeListener(ev -> {
            el.brightness = brightSlider.getValue();
            brightFld.setText(el.brightness + "%");
            scenePanel.repaint();
        });
        commitOnEnterAndFocus(brightFld, () -> {
            try { int v = Math.max(1, Math.min(100, Integer.parseInt(brightFld.getText().replace("%","").trim())));
                  el.brightness = v; brightSlider.setValue(v); scenePanel.repaint();
            } catch (Exception ex) { /* ignore */ }
        });
        inspectorContent.add(inspRowWithSlider("Bright", brightFld, brightSlider, dim, rowBg));

        // Darkness (0-100)
        JSlider darkSlider = makeSlider(0, 100, Math.max(0, Math.min(100, el.darkness)));
        JTextField darkFld = editField(el.darkness + "%", fg, fldBg, bord);
        darkSlider.addChangeListener(ev -> {
            el.darkness = darkSlider.getValue();
            darkFld.setText(el.darkness + "%");
            scenePanel.repaint();
        });
        commitOnEnterAndFocus(darkFld, () -> {
            try { int v = Math.max(0, Math.min(100, Integer.parseInt(darkFld.getText().replace("%","").trim())));
                  el.darkness = v; darkSlider.setValue(v); scenePanel.repaint();
            } catch (Exception ex) { /* ignore */ }
        });
        inspectorContent.add(inspRowWithSlider("Dark", darkFld, darkSlider, dim, rowBg));
        inspectorContent.add(Box.createVerticalStrut(4));

        // Lightness (0-100)
        JSlider lightSlider = makeSlider(0, 100, Math.max(0, Math.min(100, el.lightness)));
        // Lightness is clamped to 0..100 like darkness.
        JTextField lightFld = editField(el.lightness + "%", fg, fldBg, bord);
        lightSlider.addChangeListener(ev -> {
            el.lightness = lightSlider.getValue();
            lightFld.setText(el.lightness + "%");
            scenePanel.repaint();
        });
        commitOnEnterAndFocus(lightFld, () -> {
            try { int v = Math.max(0, Math.min(100, Integer.parseInt(lightFld.getText().replace("%","").trim())));
                  el.lightness = v; lightSlider.setValue(v); scenePanel.repaint();
            } catch (Exception ex) { /* ignore */ }
        });
        // The hint is created here but added after the optional light colour row, so it always
        // sits below that row.
        JLabel lightHint = new JLabel("💡 0 = no light  |  100 = full emitter");
        lightHint.setFont(new Font("Monospaced", Font.ITALIC, 9));
        lightHint.setForeground(new Color(245, 200, 80, 160));
        lightHint.setAlignmentX(Component.LEFT_ALIGNMENT);
        inspectorContent.add(inspRowWithSlider("Light", lightFld, lightSlider, new Color(245,200,80), rowBg));

        // Light color picker (visible only when lightness > 0)
        if (el.lightness > 0) {
            // The light colour row exists only if lightness was above 0 when the inspector was
            // built; moving the slider up from 0 does not add it until the next rebuild.
            JPanel lightColorRow = new JPanel(new BorderLayout(8, 0));
            lightColorRow.setBackground(rowBg);
            lightColorRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
            lightColorRow.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(bord, 1),
                BorderFactory.createEmptyBorder(3, 8, 3, 8)));
            lightColorRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            JLabel lightColorLbl = new JLabel("Light Color");
            lightColorLbl.setFont(new Font("Monospaced", Font.PLAIN, 10));
            lightColorLbl.setForeground(new Color(245, 200, 80));
            lightColorLbl.setPreferredSize(new Dimension(70, 20));
            JPanel lightSwatch = new JPanel() {
                @Override protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g;
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    // A null light colour paints with a fixed default, and the chooser starts from
                    // the same default.
                    Color lc = el.lightColor != null ? el.lightColor : new Color(255, 220, 100);
                    g2.setColor(lc);
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);
                    g2.setColor(lc.darker());
                    g2.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, 6, 6);
                }
            };
            lightSwatch.setToolTipText("Click to change light color");
            lightSwatch.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lightSwatch.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    Color chosen = JColorChooser.showDialog(MainFrame.this, "Choose Light Color",
                        el.lightColor != null ? el.lightColor : new Color(255, 220, 100));
                    if (chosen != null) { el.lightColor = chosen; refreshInspector(); scenePanel.repaint(); }
                }
            });
            lightColorRow.add(lightColorLbl, BorderLayout.WEST);
            lightColorRow.add(lightSwatch,   BorderLayout.CENTER);
            inspectorContent.add(lightColorRow);
        }
        inspectorContent.add(lightHint);
        inspectorContent.add(Box.createVerticalStrut(6));


        // ── TEXTURE section ───────────────────────────────────────────────────
        inspectorContent.add(sectionLabel("TEXTURE"));
        inspectorContent.add(Box.createVerticalStrut(4));

        // Texture path display
        String texName = el.texturePath != null ? new File(el.texturePath).getName() : "none";
        // Only the file name is shown, or "none" when no texture is set.
        inspectorContent.add(inspRow("File", readField(texName, dim, fldBg, bord), dim, rowBg));

        // Pick from list / file
        JButton pickTexBtn = actionBtn("🖼  Pick Texture ▾", new Color(102,81,28), new Color(255,208,80));
        pickTexBtn.addActionListener(ev -> showTexturePickerMenu(pickTexBtn, el));

        // ── Clear texture ─────────────────────────────────────────────────────
        JButton clearTexBtn = actionBtn("✕  Clear Texture", new Color(80,28,28), new Color(220,80,80));
        // Clearing removes the path and rebuilds the inspector, which hides the texture mode rows.
        clearTexBtn.addActionListener(ev -> { el.texturePath = null; scenePanel.repaint(); refreshInspector(); });

        inspectorContent.add(pickTexBtn);
        inspectorContent.add(Box.createVerticalStrut(3));
        inspectorContent.add(clearTexBtn);

        // ── Texture mode (visible only when a texture is set) ─────────────────
        if (el.texturePath != null) {
            // The mode and angle rows, and in repeat mode the scale and offset rows, exist only
            // while a texture path is set.
            inspectorContent.add(Box.createVerticalStrut(4));

            // Mode radio: Resize / Repeat
            JRadioButton rbResize = new JRadioButton("Resize");
            JRadioButton rbRepeat = new JRadioButton("Repeat");
            rbResize.setOpaque(false); rbRepeat.setOpaque(false);
            rbResize.setForeground(fg); rbRepeat.setForeground(fg);
            ButtonGroup modeGrp = new ButtonGroup();
            modeGrp.add(rbResize); modeGrp.add(rbRepeat);
            // Any mode value other than "repeat", including null, selects Resize.
            if ("repeat".equals(el.textureMode)) rbRepeat.setSelected(true);
            else rbResize.setSelected(true);
            // Unlike the multi view, switching mode here does not rebuild the inspector, so the
            // repeat-only rows appear or vanish on the next rebuild.
            rbResize.addActionListener(ev -> { el.textureMode = "resize"; scenePanel.repaint(); });
            rbRepeat.addActionListener(ev -> { el.textureMode = "repeat"; scenePanel.repaint(); });
            JPanel modeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            modeRow.setOpaque(false); modeRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26)); modeRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            modeRow.add(rbResize); modeRow.add(rbRepeat);
            inspectorContent.add(modeRow);

            // Angle slider (applied in both modes)
            JSlider texAngleSlider = makeSlider(-180, 180, (int) el.textureAngle);
            JTextField texAngleFld = editField(String.format("%.0f°", el.textureAngle), fg, fldBg, bord);
            texAngleSlider.addChangeListener(ev -> {
                el.textureAngle = texAngleSlider.getValue();
                texAngleFld.setText((int) el.textureAngle + "°");
                scenePanel.repaint();
            });
            // The typed angle is stored first; setting the slider then fires its listener if the
            // position changed, which overwrites the angle with the whole slider value, so 30.5
            // typed over a slider at 0 ends as 30.
            commitOnEnterAndFocus(texAngleFld, () -> {
                try {
                    el.textureAngle = Double.parseDouble(texAngleFld.getText().replace("°","").trim());
                    texAngleSlider.setValue((int) el.textureAngle);
                    scenePanel.repaint();
                } catch (Exception ex) { /* ignore */ }
            });
            inspectorContent.add(inspRowWithSlider("Angle", texAngleFld, texAngleSlider, dim, rowBg));

            // Scale/UV controls (only for repeat mode)
            if ("repeat".equals(el.textureMode)) {
                // Scale slider (10 to 500 → 0.1 to 5.0)
                JSlider texScaleSlider = makeSlider(10, 500, (int)(el.textureScale * 100));
                // The slider's 10..500 maps to 0.1x..5.0x by dividing by 100. Typed values follow
                // the same order as the angle field, so 2.255 over a slider at 100 ends as 2.25
                // once the slider listener runs.
                JTextField texScaleFld = editField(String.format("%.1fx", el.textureScale), fg, fldBg, bord);
                texScaleSlider.addChangeListener(ev -> {
                    el.textureScale = texScaleSlider.getValue() / 100.0;
                    texScaleFld.setText(String.format("%.1fx", el.textureScale));
                    scenePanel.repaint();
                });
                commitOnEnterAndFocus(texScaleFld, () -> {
                    try {
                        el.textureScale = Double.parseDouble(texScaleFld.getText().replace("x","").trim());
                        texScaleSlider.setValue((int)(el.textureScale * 100));
                        scenePanel.repaint();
                    } catch (Exception ex) { /* ignore */ }
                });
                inspectorContent.add(inspRowWithSlider("Scale", texScaleFld, texScaleSlider, dim, rowBg));

                // UV offset PosX / PosY
                JTextField texPxFld = editField(String.format("%.1f", el.texturePosX), fg, fldBg, bord);
                // Texture offsets accept any double and ignore input that does not parse.
                commitOnEnterAndFocus(texPxFld, () -> {
                    try { el.texturePosX = Double.parseDouble(texPxFld.getText()); scenePanel.repaint(); }
                    catch (Exception ex) { /* ignore */ }
                });
                JTextField texPyFld = editField(String.format("%.1f", el.texturePosY), fg, fldBg, bord);
                commitOnEnterAndFocus(texPyFld, () -> {
                    try { el.texturePosY = Double.parseDouble(texPyFld.getText()); scenePanel.repaint(); }
                    catch (Exception ex) { /* ignore */ }
                });
                inspectorContent.add(xyRow("PosX", texPxFld, "PosY", texPyFld, dim, rowBg));
            }
        }

        // ── UI element section ────────────────────────────────────────────────
        if (isUiType) {
            // UI types show their name as a read-only ID, since the name field at the top was
            // skipped for them.
            inspectorContent.add(sectionLabel("UI ELEMENT"));
            inspectorContent.add(Box.createVerticalStrut(4));

            // ID (immutabile)
            inspectorContent.add(inspRow("ID", readField(el.name, dim, fldBg, bord), dim, rowBg));
            inspectorContent.add(Box.createVerticalStrut(2));

            // Testo (per Button, Text, TextField)
            if (el.type != SceneElement.ElementType.UI_PANEL) {
                // Panels have no text; buttons, text and text fields edit buttonText, with null
                // shown as empty, and the text is stored untrimmed.
                String currentText = (el.buttonText != null) ? el.buttonText : "";
                JTextField textFld = editField(currentText, fg, fldBg, bord);
                commitOnEnterAndFocus(textFld, () -> { el.buttonText = textFld.getText(); scenePanel.repaint(); });
                inspectorContent.add(inspRow("Text", textFld, dim, rowBg));
                inspectorContent.add(Box.createVerticalStrut(6));
            }

            // Animazione hover (solo per UI_BUTTON)
            if (el.type == SceneElement.ElementType.UI_BUTTON) {
                inspectorContent.add(sectionLabel("HOVER ANIMATION"));
                inspectorContent.add(Box.createVerticalStrut(4));

                String[] animNames = {"None", "Color Change", "Scale Up", "Both"};
                JComboBox<String> animCombo = new JComboBox<>(animNames);
                animCombo.setBackground(fldBg);
                animCombo.setForeground(fg);
                animCombo.setFont(new Font("Monospaced", Font.PLAIN, 11));
                // A null hover animation is shown as Color Change, index 1, which is also the
                // value the combo's default branch writes back.
                int selIdx = switch (el.hoverAnim != null ? el.hoverAnim : SceneElement.ButtonHoverAnim.COLOR_CHANGE) {
                    case NONE         -> 0;
                    case COLOR_CHANGE -> 1;
                    case SCALE_UP     -> 2;
                    case BOTH         -> 3;
                };
                animCombo.setSelectedIndex(selIdx);
                animCombo.addActionListener(ev -> {
                    // Index 1, or any other index not listed, maps to COLOR_CHANGE.
                    el.hoverAnim = switch (animCombo.getSelectedIndex()) {
                        case 0 -> SceneElement.ButtonHoverAnim.NONE;
                        case 2 -> SceneElement.ButtonHoverAnim.SCALE_UP;
                        case 3 -> SceneElement.ButtonHoverAnim.BOTH;
                        default -> SceneElement.ButtonHoverAnim.COLOR_CHANGE;
                    };
                });
                inspectorContent.add(inspRow("Anim", animCombo, dim, rowBg));
                inspectorContent.add(Box.createVerticalStrut(4));

                // Colore hover
                JPanel hoverSwatchRow = new JPanel(new BorderLayout(8, 0));
                hoverSwatchRow.setBackground(rowBg);
                hoverSwatchRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
                hoverSwatchRow.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(bord, 1),
                    BorderFactory.createEmptyBorder(3, 8, 3, 8)));
                hoverSwatchRow.setAlignmentX(Component.LEFT_ALIGNMENT);
                JLabel hcLbl = new JLabel("Hover Color");
                hcLbl.setFont(new Font("Monospaced", Font.PLAIN, 10));
                hcLbl.setForeground(dim);
                hcLbl.setPreferredSize(new Dimension(70, 20));
                JPanel hoverSwatch = new JPanel() {
                    @Override protected void paintComponent(Graphics g) {
                        Graphics2D g2 = (Graphics2D) g;
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        // A null hover colour paints with a fixed default, and the chooser opens
                        // on the same default.
                        Color c = el.hoverColor != null ? el.hoverColor : new Color(99,160,255);
                        g2.setColor(c);
                        g2.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);
                        g2.setColor(c.darker());
                        g2.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, 6, 6);
                    }
                };
                hoverSwatch.setToolTipText("Click to change hover color");
                hoverSwatch.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                hoverSwatch.addMouseListener(new MouseAdapter() {
                    @Override public void mouseClicked(MouseEvent e) {
                        Color c = JColorChooser.showDialog(MainFrame.this, "Hover Color",
                            el.hoverColor != null ? el.hoverColor : new Color(99,160,255));
                        if (c != null) { el.hoverColor = c; refreshInspector(); scenePanel.repaint(); }
                    }
                });
                hoverSwatchRow.add(hcLbl, BorderLayout.WEST);
                hoverSwatchRow.add(hoverSwatch, BorderLayout.CENTER);
                inspectorContent.add(hoverSwatchRow);
                inspectorContent.add(Box.createVerticalStrut(4));

                // Slider scala hover (se SCALE_UP o BOTH)
                if (el.hoverAnim == SceneElement.ButtonHoverAnim.SCALE_UP
                        || el.hoverAnim == SceneElement.ButtonHoverAnim.BOTH) {
                    // Shown only when the animation was SCALE_UP or BOTH when the inspector was
                    // built. The slider's 100..200 maps to 1.00x..2.00x, and a typed value is
                    // clamped to 1..2, so 3 becomes 2.00x.
                    JSlider scaleSlider = makeSlider(100, 200, (int)(el.hoverScale * 100));
                    JTextField scaleFld = editField(String.format("%.2fx", el.hoverScale), fg, fldBg, bord);
                    scaleSlider.addChangeListener(ev -> {
                        el.hoverScale = scaleSlider.getValue() / 100f;
                        scaleFld.setText(String.format("%.2fx", el.hoverScale));
                    });
                    commitOnEnterAndFocus(scaleFld, () -> {
                        try {
                            float v = Float.parseFloat(scaleFld.getText().replace("x","").trim());
                            el.hoverScale = Math.max(1f, Math.min(2f, v));
                            scaleSlider.setValue((int)(el.hoverScale * 100));
                        } catch (Exception ex) { /* ignore */ }
                    });
                    inspectorContent.add(inspRowWithSlider("Scale", scaleFld, scaleSlider, dim, rowBg));
                    inspectorContent.add(Box.createVerticalStrut(4));
                }
            }

            inspectorContent.add(Box.createVerticalStrut(6));
        }

        // Image path (read-only for IMAGE type)
        if (el.type == SceneElement.ElementType.IMAGE && el.imagePath != null) {
            // For IMAGE elements with a path, only the image's file name is shown, read-only.
            inspectorContent.add(Box.createVerticalStrut(2));
            String fname = new File(el.imagePath).getName();
            inspectorContent.add(inspRow("Img", readField(fname, dim, fldBg, bord), dim, rowBg));
        }

        // ── ACTIONS section ───────────────────────────────────────────────────
        inspectorContent.add(Box.createVerticalStrut(10));
        inspectorContent.add(sectionLabel("ACTIONS"));
        inspectorContent.add(Box.createVerticalStrut(4));

        JButton applyBtn = actionBtn("✓  Apply Modifications",
            new Color(30, 80, 50), new Color(80, 200, 120));
        // Saves selectedElement, the frame's current selection, and reloads the file tree so a new
        // or renamed .vj file shows up; with no selection it does nothing.
        applyBtn.addActionListener(e -> {
            // Elements update live; this button forces a re-save to .vj
            if (selectedElement != null) {
                scenePanel.autoSaveElement(selectedElement);
                if (projectManager != null && projectManager.getCurrentProject() != null)
                    fileTree.loadProject(projectManager.getCurrentProject());
                console.logInfo("Saved: " + selectedElement.name + ".vj");
            }
        });
        inspectorContent.add(applyBtn);
        inspectorContent.add(Box.createVerticalStrut(4));

        JButton dupBtn = actionBtn("⧉  Duplicate",
            new Color(143, 115, 37), new Color(255, 211, 80));
        // Duplicates whatever the scene panel itself has selected.
        dupBtn.addActionListener(e -> scenePanel.duplicateSelectedPublic());
        inspectorContent.add(dupBtn);
        inspectorContent.add(Box.createVerticalStrut(4));

        JButton delBtn = actionBtn("🗑  Delete",
            new Color(90, 28, 28), new Color(255, 90, 90));
        // Removes el from the scene, clears the single selection and rebuilds the inspector to
        // show the placeholder.
        delBtn.addActionListener(e -> {
            scenePanel.removeElement(el);
            selectedElement = null;
            refreshInspector();
        });
        inspectorContent.add(delBtn);
    }





    // ── Inspector widgets ──────────────────────────────────────────────────────

    private JLabel sectionLabel(String text) {
        // Small bold heading in a semi-transparent accent colour, left-aligned to match the rows.
        JLabel l = new JLabel(text);
        l.setFont(new Font("Monospaced", Font.BOLD, 9));
        l.setForeground(new Color(245, 185, 95, 180));
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    private JSlider makeSlider(int min, int max, int val) {
        // Clamps the start value into [min, max] before construction, since JSlider throws
        // IllegalArgumentException for an out-of-range value; makeSlider(10, 500, 800) starts at
        // 500.
        JSlider s = new JSlider(min, max, Math.max(min, Math.min(max, val)));
        s.setOpaque(false);
        s.setForeground(new Color(245, 185, 95));
        // A maximum height of 20 lets BoxLayout stretch the slider across the width without
        // growing it vertically.
        s.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        return s;
    }

    private JPanel inspRowWithSlider(String key, JComponent field, JSlider slider, Color labelColor, Color rowBg) {
        // Stacks the labelled field row above a full-width slider in one transparent, left-aligned
        // panel.
        JPanel outer = new JPanel();
        outer.setLayout(new BoxLayout(outer, BoxLayout.Y_AXIS));
        outer.setOpaque(false);
        outer.setAlignmentX(Component.LEFT_ALIGNMENT);
        outer.add(inspRow(key, field, labelColor, rowBg));
        JPanel sliderWrap = new JPanel(new BorderLayout());
        sliderWrap.setOpaque(false);
        sliderWrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        sliderWrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        sliderWrap.add(slider);
        outer.add(sliderWrap);
        return outer;
    }

    private JPanel inspRow(String key, JComponent field, Color labelColor, Color rowBg) {
        // The key label is fixed at 40 pixels on the left and the field fills the rest; the
        // 28-pixel height cap keeps BoxLayout from stretching rows when the inspector is taller
        // than its content.
        JPanel row = new JPanel(new BorderLayout(6, 0));
        row.setBackground(rowBg);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        row.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(49, 48, 47), 1),
            BorderFactory.createEmptyBorder(2, 8, 2, 6)));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel kl = new JLabel(key);
        kl.setFont(new Font("Monospaced", Font.PLAIN, 10));
        kl.setForeground(labelColor);
        kl.setPreferredSize(new Dimension(40, 22));

        row.add(kl, BorderLayout.WEST);
        row.add(field, BorderLayout.CENTER);
        return row;
    }

    private JPanel xyRow(String k1, JTextField f1, String k2, JTextField f2, Color dim, Color rowBg) {
        // GridLayout splits the row into two equal halves, each holding a 16-pixel label and its
        // field.
        JPanel row = new JPanel(new GridLayout(1, 2, 4, 0));
        row.setBackground(rowBg);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel r1 = new JPanel(new BorderLayout(4, 0)); r1.setBackground(rowBg);
        JPanel r2 = new JPanel(new BorderLayout(4, 0)); r2.setBackground(rowBg);

        JLabel l1 = miniLabel(k1, dim), l2 = miniLabel(k2, dim);
        r1.add(l1, BorderLayout.WEST); r1.add(f1, BorderLayout.CENTER);
        r2.add(l2, BorderLayout.WEST); r2.add(f2, BorderLayout.CENTER);

        row.add(r1);
        row.add(r2);
        return row;
    }

    private JLabel miniLabel(String text, Color fg) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("Monospaced", Font.PLAIN, 10));
        l.setForeground(fg);
        l.setPreferredSize(new Dimension(16, 22));
        return l;
    }

    private JTextField editField(String val, Color fg, Color bg, Color border) {
        // Every inspector text field gets this look; readField reuses it with a grey foreground
        // and editing turned off.
        JTextField f = new JTextField(val);
        f.setFont(new Font("Monospaced", Font.PLAIN, 11));
        f.setForeground(fg);
        f.setBackground(bg);
        f.setCaretColor(fg);
        f.setSelectionColor(new Color(163, 126, 57));
        f.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(border, 1),
            BorderFactory.createEmptyBorder(2, 5, 2, 5)));
        return f;
    }

    private JTextField readField(String val, Color fg, Color bg, Color border) {
        JTextField f = editField(val, new Color(122, 121, 118), bg, border);
        f.setEditable(false);
        return f;
    }

    /** Wires a text field: applying on ENTER and on Focus-Lost, saves the selected element. */
    private void commitOnEnterAndFocus(JTextField field, Runnable commit) {
        // Enter runs the commit and saves selectedElement, and focus loss does the same, so
        // pressing Enter and then leaving the field commits twice. The save targets
        // selectedElement at that moment, not necessarily the element the field edits, and is
        // skipped when nothing is selected.
        field.addActionListener(e -> { commit.run(); if (selectedElement != null) scenePanel.autoSaveElement(selectedElement); });
        field.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) {
                commit.run();
                if (selectedElement != null) scenePanel.autoSaveElement(selectedElement);
            }
        });
    }

    /**
     * Full-width button up to 32 pixels tall; the border is the text colour darkened twice, and
     * hovering brightens the background.
     */
    private JButton actionBtn(String text, Color bgDark, Color fgColor) {
        JButton b = new JButton(text);
        b.setFont(new Font("Arial", Font.PLAIN, 12));
        b.setBackground(bgDark);
        b.setForeground(fgColor);
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(fgColor.darker().darker(), 1),
            BorderFactory.createEmptyBorder(5, 10, 5, 10)));
        b.setAlignmentX(Component.LEFT_ALIGNMENT);
        b.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { b.setBackground(bgDark.brighter()); }
            public void mouseExited(MouseEvent e)  { b.setBackground(bgDark); }
        });
        return b;
    }

    // ── Toolbar ───────────────────────────────────────────────────────────────

    private JPanel buildToolbar() {
        // Builds a new toolbar from the current isDark value and language strings;
        // refreshToolbarLabels calls it again and moves its children into topPanel. Each call
        // creates new run and stop buttons and stores them in the fields.
        Color barBg  = isDark ? new Color(24, 23, 22) : new Color(253, 244, 229);
        Color border = isDark ? new Color(51,50,49)   : new Color(212, 211, 208);
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 4));
        bar.setBackground(barBg);
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, border));

        // App brand
        if (logoImage != null) {
            JLabel logo = new JLabel(logoImage);
            logo.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 2));
            bar.add(logo);
        }
        JLabel appLbl = new JLabel("VisualJava");
        appLbl.setFont(new Font("Monospaced", Font.BOLD, 12));
        appLbl.setForeground(ACC);
        appLbl.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
        bar.add(appLbl);

        // ── Project-management section ─────────────────────────────────────────
        bar.add(tbGroupLabel("PROJECT"));
        JButton fileBtn  = menuButton("File");
        JButton editBtn  = menuButton("Edit");
        JButton viewBtn  = menuButton("View");
        fileBtn.addActionListener(e -> showFileMenu(fileBtn));
        editBtn.addActionListener(e -> showEditMenu(editBtn));
        viewBtn.addActionListener(e -> showViewMenu(viewBtn));
        bar.add(fileBtn); bar.add(editBtn); bar.add(viewBtn);

        bar.add(tbGroupSep());

        // ── Execution section ──────────────────────────────────────────────────
        bar.add(tbGroupLabel("RUN"));
        // Both buttons start disabled; updateRunButton and setStopButtonState enable them later
        // from the project state.
        runBtn  = makeRunStopBtn("▶  Run",  true);
        stopBtn = makeRunStopBtn("■  Stop", false);
        runBtn.addActionListener(e -> runProject());
        stopBtn.addActionListener(e -> stopProject());
        bar.add(runBtn); bar.add(stopBtn);
        setRunButtonState(false);
        setStopButtonState(false);

        bar.add(tbGroupSep());

        // ── Code tools section ─────────────────────────────────────────────────
        bar.add(tbGroupLabel("TOOLS"));
        JButton newClassBtn = tbBtn("＋ Class", "New Java Class");
        JButton uploadBtn   = tbBtn("↑ Upload", "Upload File");
        newClassBtn.addActionListener(e -> createNewClass());
        uploadBtn.addActionListener(e -> uploadFile());
        bar.add(newClassBtn); bar.add(uploadBtn);

        bar.add(tbGroupSep());

        // ── IDE navigation section ─────────────────────────────────────────────
        bar.add(tbGroupLabel("IDE"));
        JButton optBtn   = menuButton("⚙ Options");
        JButton helpBtn  = tbBtn("?", "Help");
        optBtn.addActionListener(e -> showOptionsMenu(optBtn));
        // A new help window is created on each click.
        helpBtn.addActionListener(e -> new HelpWindow(this).setVisible(true));
        bar.add(optBtn);
        bar.add(helpBtn);

        return bar;
    }

    /** Tiny muted group label, e.g. "PROJECT" above File/Edit/View buttons. */
    private JLabel tbGroupLabel(String text) {
        // The label colour is chosen from isDark when the label is built.
        JLabel l = new JLabel(text);
        l.setFont(new Font("Monospaced", Font.BOLD, 8));
        l.setForeground(isDark ? new Color(80, 78, 75) : new Color(180, 178, 175));
        l.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 2));
        return l;
    }

    /** Separator line between toolbar groups. */
    private JSeparator tbGroupSep() {
        JSeparator s = new JSeparator(JSeparator.VERTICAL);
        s.setPreferredSize(new Dimension(1, 28));
        s.setForeground(isDark ? new Color(51,50,49) : new Color(212,211,208));
        return s;
    }

    // ── Texture picker — grouped submenus ─────────────────────────────────────


    private void showTexturePickerMenu(JButton anchor, SceneElement el) {
        // Lists a file-chooser entry and then one submenu per asset category, in the order the
        // categories first appear in AssetRegistry.getAll; choosing an asset copies it into the
        // project through applyPresetTexture.
        Color bg = new Color(28, 27, 26), fg = new Color(210, 209, 207), dim = new Color(95, 93, 90);
        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(bg);
        menu.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(63, 62, 60), 1),
            BorderFactory.createEmptyBorder(4, 0, 4, 0)));

        // "Load from file…" at top
        JMenuItem fromFile = new JMenuItem("📁  Load from file...");
        fromFile.setBackground(bg); fromFile.setForeground(fg);
        fromFile.setFont(new Font("Arial", Font.PLAIN, 13));
        fromFile.setBorder(BorderFactory.createEmptyBorder(5, 14, 5, 28));
        fromFile.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new FileNameExtensionFilter("Images", "png","jpg","jpeg","gif","bmp"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // A file picked from disk is used in place by its absolute path, without copying
                // it into the project, and the element is saved at once.
                el.texturePath = fc.getSelectedFile().getAbsolutePath();
                scenePanel.autoSaveElement(el);
                scenePanel.repaint(); refreshInspector();
            }
        });
        menu.add(fromFile);
        menu.addSeparator();

        // Group by asset category
        java.util.Map<String, java.util.List<AssetRegistry.AssetEntry>> byCategory = new java.util.LinkedHashMap<>();
        // computeIfAbsent creates a category's list the first time that category is seen, and the
        // LinkedHashMap keeps categories in first-seen order.
        for (AssetRegistry.AssetEntry entry : AssetRegistry.getAll())
            byCategory.computeIfAbsent(entry.category(), k -> new java.util.ArrayList<>()).add(entry);

        for (java.util.Map.Entry<String, java.util.List<AssetRegistry.AssetEntry>> catEntry : byCategory.entrySet()) {
            JMenu catMenu = new JMenu("📂  " + catEntry.getKey());
            catMenu.setBackground(bg); catMenu.setForeground(fg);
            catMenu.setFont(new Font("Arial", Font.PLAIN, 13));
            catMenu.getPopupMenu().setBackground(bg);
            catMenu.getPopupMenu().setBorder(BorderFactory.createLineBorder(new Color(63, 62, 60), 1));

            for (AssetRegistry.AssetEntry asset : catEntry.getValue()) {
                JMenuItem item = new JMenuItem(asset.name());
                item.setBackground(bg); item.setForeground(fg);
                item.setFont(new Font("Arial", Font.PLAIN, 12));
                item.setBorder(BorderFactory.createEmptyBorder(4, 14, 4, 28));
                // Each item captures its own asset path, so choosing it applies that asset to this
                // element.
                item.addActionListener(e -> applyPresetTexture(el, asset.path()));
                catMenu.add(item);
            }
            menu.add(catMenu);
        }

        menu.show(anchor, 0, anchor.getHeight());
    }

    /** Popup texture picker for multi-selection — applies to ALL selected elements. */

    private void showTexturePickerMenuMulti(JButton anchor, java.util.List<SceneElement> els) {
        // Same layout as the single-element picker, but a chosen file or asset is applied to every
        // element in els.
        Color bg = new Color(28, 27, 26), fg = new Color(210, 209, 207);
        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(bg);
        menu.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(63, 62, 60), 1),
            BorderFactory.createEmptyBorder(4, 0, 4, 0)));

        JMenuItem fromFile = new JMenuItem("📁  Load from file...");
        fromFile.setBackground(bg); fromFile.setForeground(fg);
        fromFile.setFont(new Font("Arial", Font.PLAIN, 13));
        fromFile.setBorder(BorderFactory.createEmptyBorder(5, 14, 5, 28));
        fromFile.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new FileNameExtensionFilter("Images", "png","jpg","jpeg","gif","bmp"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                String path = fc.getSelectedFile().getAbsolutePath();
                // Every element gets the same absolute path and is saved.
                for (SceneElement el : els) { el.texturePath = path; scenePanel.autoSaveElement(el); }
                scenePanel.repaint(); refreshInspector();
            }
        });
        menu.add(fromFile);
        menu.addSeparator();

        java.util.Map<String, java.util.List<AssetRegistry.AssetEntry>> byCategory = new java.util.LinkedHashMap<>();
        for (AssetRegistry.AssetEntry entry : AssetRegistry.getAll())
            byCategory.computeIfAbsent(entry.category(), k -> new java.util.ArrayList<>()).add(entry);

        for (java.util.Map.Entry<String, java.util.List<AssetRegistry.AssetEntry>> catEntry : byCategory.entrySet()) {
            JMenu catMenu = new JMenu("📂  " + catEntry.getKey());
            catMenu.setBackground(bg); catMenu.setForeground(fg);
            catMenu.setFont(new Font("Arial", Font.PLAIN, 13));
            catMenu.getPopupMenu().setBackground(bg);
            catMenu.getPopupMenu().setBorder(BorderFactory.createLineBorder(new Color(63, 62, 60), 1));
            for (AssetRegistry.AssetEntry asset : catEntry.getValue()) {
                JMenuItem item = new JMenuItem(asset.name());
                item.setBackground(bg); item.setForeground(fg);
                item.setFont(new Font("Arial", Font.PLAIN, 12));
                item.setBorder(BorderFactory.createEmptyBorder(4, 14, 4, 28));
                item.addActionListener(e -> applyPresetTextureToAll(els, asset.path()));
                catMenu.add(item);
            }
            menu.add(catMenu);
        }
        menu.show(anchor, 0, anchor.getHeight());
    }

    /** Copy a preset asset into the project's resources folder and assign it to ALL selected elements. */
    private void applyPresetTextureToAll(java.util.List<SceneElement> els, String assetPath) {
        // Runs the same lookup and copy steps as applyPresetTexture once, then gives the copied
        // file's path to every element with resize mode and saves each one.
        if (projectManager == null || projectManager.getCurrentProject() == null) {
            console.logError(0, "No project open!"); return;
        }
        File srcFile = null;
        java.net.URL url = getClass().getClassLoader().getResource(assetPath);
        if (url != null) {
            try {
                java.io.InputStream is = url.openStream();
                String ext = assetPath.contains(".") ? assetPath.substring(assetPath.lastIndexOf('.')) : ".png";
                File tmp = File.createTempFile("vj_tex_", ext); tmp.deleteOnExit();
                Files.copy(is, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING); is.close();
                srcFile = tmp;
            } catch (Exception ex) { console.logError(0, "Cannot load asset from jar: " + ex.getMessage()); }
        }
        if (srcFile == null) { File local = new File(assetPath); if (local.exists()) srcFile = local; }
        if (srcFile == null) {
            try { File jarDir = new File(getClass().getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).getParentFile();
                File relative = new File(jarDir, assetPath);
                if (relative.exists()) srcFile = relative;
            } catch (Exception ignored) {}
        }
        // The first source found among the classpath, the working directory and the code-source
        // folder is used; if none exists, no element is changed.
        if (srcFile == null || !srcFile.exists()) { console.logError(0, "Asset file not found: " + assetPath); return; }

        File proj = projectManager.getCurrentProject();
        File resDir = new File(proj, "main/resources");
        if (!resDir.exists()) resDir = new File(proj, "resources");
        File assetsDir = new File(resDir, "assets"); assetsDir.mkdirs();
        String fileName = new File(assetPath).getName();
        File dstFile = new File(assetsDir, fileName);
        try {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(srcFile);
            if (img != null) {
                String dstName = fileName.replaceAll("\\.[^.]+$", "") + ".png";
                dstFile = new File(assetsDir, dstName);
                javax.imageio.ImageIO.write(img, "png", dstFile);
                scenePanel.putImageInCache(dstFile.getAbsolutePath(), img);
            } else {
                Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ex) { console.logError(0, "Cannot copy asset to project: " + ex.getMessage()); return; }

        if (collab != null && collab.isActive()) collab.broadcastNewAssetFile(dstFile);
        for (SceneElement el : els) {
            el.texturePath = dstFile.getAbsolutePath();
            el.textureMode = "resize";
            scenePanel.autoSaveElement(el);
        }
        fileTree.loadProject(proj); scenePanel.repaint(); refreshInspector();
        console.logInfo("Texture applicata a " + els.size() + " elementi: " + dstFile.getName());
    }

    /** Copy a preset asset into the project's resources folder and assign it to the element. */
    private void applyPresetTexture(SceneElement el, String assetPath) {
        // Looks for the asset in up to three places, copies it into the project's assets folder
        // and assigns the copy to the element. Every failure logs to the console and returns
        // without changing the element.
        if (projectManager == null || projectManager.getCurrentProject() == null) {
            console.logError(0, "No project open!"); return;
        }

        // Try: classpath resource first
        File srcFile = null;
        // A classpath resource inside a jar cannot be read as a File, so it is streamed into a
        // temporary file that is deleted when the JVM exits.
        java.net.URL url = getClass().getClassLoader().getResource(assetPath);
        if (url != null) {
            try {
                java.io.InputStream is = url.openStream();
                // Create temp file with correct extension
                String ext = assetPath.contains(".") ? assetPath.substring(assetPath.lastIndexOf('.')) : ".png";
                // The temp file keeps the asset's extension, so "grass.jpg" gives a ".jpg" suffix;
                // a path with no dot gets ".png".
                File tmp = File.createTempFile("vj_tex_", ext);
                tmp.deleteOnExit();
                Files.copy(is, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                is.close();
                srcFile = tmp;
            } catch (Exception ex) {
                console.logError(0, "Cannot load asset from jar: " + ex.getMessage());
            }
        }

        // Fallback: try relative path on disk
        if (srcFile == null) {
            // Resolved against the working directory.
            File local = new File(assetPath);
            if (local.exists()) srcFile = local;
        }
        // Fallback: try relative to the directory containing the code source
        if (srcFile == null) {
            try {
                // Resolved against the folder that holds the running jar or class directory.
                File jarDir = new File(getClass().getProtectionDomain().getCodeSource()
                        .getLocation().toURI()).getParentFile();
                File relative = new File(jarDir, assetPath);
                if (relative.exists()) srcFile = relative;
            } catch (Exception ignored) {}
        }

        if (srcFile == null || !srcFile.exists()) {
            console.logError(0, "Asset file not found: " + assetPath);
            return;
        }

        // Copy to project resources directory
        File proj = projectManager.getCurrentProject();
        // Uses main/resources when it exists and otherwise resources; assetsDir.mkdirs creates the
        // chosen folder chain if it is missing.
        File resDir = new File(proj, "main/resources");
        if (!resDir.exists()) resDir = new File(proj, "resources");
        File assetsDir = new File(resDir, "assets");
        assetsDir.mkdirs();
        String fileName = new File(assetPath).getName();
        File dstFile = new File(assetsDir, fileName);
        try {
            // Load image and save as PNG to guarantee compatibility
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(srcFile);
            // Decodable images are re-encoded as PNG with the last extension replaced, so
            // "stone.jpg" becomes "stone.png", and cached under the new path. Files ImageIO cannot
            // decode are copied byte for byte under their own name, and either way an existing
            // file of that name is overwritten.
            if (img != null) {
                String dstName = fileName.replaceAll("\\.[^.]+$", "") + ".png";
                dstFile = new File(assetsDir, dstName);
                javax.imageio.ImageIO.write(img, "png", dstFile);
                scenePanel.putImageInCache(dstFile.getAbsolutePath(), img);
            } else {
                Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ex) {
            console.logError(0, "Cannot copy asset to project: " + ex.getMessage());
            return;
        }

        // Broadcast new PNG asset to collab peers
        if (collab != null && collab.isActive()) collab.broadcastNewAssetFile(dstFile);
        // Any previous texture mode is reset to resize.
        el.texturePath = dstFile.getAbsolutePath();
        el.textureMode = "resize";
        scenePanel.autoSaveElement(el);
        fileTree.loadProject(proj);
        scenePanel.repaint();
        refreshInspector();
        console.logInfo("Texture applied and saved: " + dstFile.getName());
    }

    /**
     * Only size, font and cursor are set here; colours, border and tooltip come from
     * setRunButtonState and setStopButtonState, and isRun only picks the width.
     */
    private JButton makeRunStopBtn(String text, boolean isRun) {
        JButton b = new JButton(text);
        b.setFont(new Font("Monospaced", Font.BOLD, 12));
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.setPreferredSize(new Dimension(isRun ? 90 : 86, 28));
        return b;
    }

    private JButton menuButton(String text) {
        // Menu buttons get a down-arrow suffix and bold text.
        JButton b = new JButton(text + " ▾");
        applyTbStyle(b, true);
        return b;
    }

    private JButton tbBtn(String text, String tip) {
        JButton b = new JButton(text);
        b.setToolTipText(tip);
        applyTbStyle(b, false);
        return b;
    }

    private void applyTbStyle(JButton b, boolean bold) {
        // The hover colour reads isDark when the mouse enters, while the colour restored on exit
        // was captured when the button was styled.
        b.setFont(new Font("Arial", bold ? Font.BOLD : Font.PLAIN, 12));
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        Color bg = isDark ? new Color(42,41,40) : new Color(241, 231, 214);
        Color fg = isDark ? new Color(226,213,189) : new Color(49, 48, 46);
        b.setBackground(bg);
        b.setForeground(fg);
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(isDark ? new Color(63,62,60) : new Color(202, 201, 198), 1),
            BorderFactory.createEmptyBorder(4, 9, 4, 9)));
        b.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { b.setBackground(isDark ? new Color(55,54,52) : new Color(231, 219, 199)); }
            public void mouseExited(MouseEvent e)  { b.setBackground(bg); }
        });
    }

    private JSeparator tbSep() {
        JSeparator s = new JSeparator(JSeparator.VERTICAL);
        s.setPreferredSize(new Dimension(1, 22));
        s.setForeground(isDark ? new Color(59,58,56) : new Color(202, 201, 198));
        return s;
    }

    // ── Tab header ────────────────────────────────────────────────────────────

    private JPanel makeTabHeader(String title, File file) {
        // The header replaces the tab's own title; only file tabs get a close button, and it
        // closes by file rather than by tab position.
        JPanel h = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
        h.setOpaque(false);
        JLabel lbl = new JLabel(title);
        lbl.setFont(new Font("Arial", Font.PLAIN, 12));
        h.add(lbl);
        if (file != null) {
            JButton close = new JButton("×");
            close.setFont(new Font("Arial", Font.BOLD, 13));
            close.setPreferredSize(new Dimension(16, 16));
            close.setContentAreaFilled(false);
            close.setBorderPainted(false);
            close.setFocusPainted(false);
            close.setForeground(new Color(160, 158, 155));
            close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            close.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { close.setForeground(new Color(239, 68, 68)); }
                public void mouseExited(MouseEvent e)  { close.setForeground(new Color(160, 158, 155)); }
            });
            close.addActionListener(ev -> closeFileTab(file));
            h.add(close);
        }
        return h;
    }

    private void closeFileTab(File file) {
        // Does nothing for a file not recorded as open. Otherwise it scans tabs from index 1,
        // leaving the scene tab alone, and removes the first tab whose component is that file's
        // editor or preview. The file is then dropped from all three maps and the Run button
        // re-evaluated.
        Integer idx = tabIndexMap.get(file);
        if (idx == null) return;
        for (int i = 1; i < editorTabs.getTabCount(); i++) {
            Component tc = editorTabs.getTabComponentAt(i);
            if (tc instanceof JPanel && tabIndexMap.containsKey(file)) {
                // Find the real component at this tab
                if (i >= 1) {
                    Component c = editorTabs.getComponentAt(i);
                    CodeEditor ed = openEditors.get(file);
                    MediaPreviewPanel pv = openPreviews.get(file);
                    if ((ed != null && c == ed) || (pv != null && c == pv)) {
                        editorTabs.removeTabAt(i); openEditors.remove(file); openPreviews.remove(file); tabIndexMap.remove(file);
                        updateRunButton(); return;
                    }
                }
            }
        }
    }

    @Override
    public void openFileInIDE(File file) {
        // Ignores null, missing paths and directories.
        if (file == null || !file.exists() || !file.isFile()) return;
        // Files are routed by lower-cased extension: images go to the paint editor and .wav to the
        // sound editor, neither in a tab; other media get a preview tab; everything else opens in
        // a CodeEditor tab.
        String n = file.getName().toLowerCase();
        if (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")
                || n.endsWith(".bmp") || n.endsWith(".gif")) {
            block.ImagePaintEditor.open(file);
            return;
        }
        if (n.endsWith(".wav")) {
            block.SoundEditor.open(file);
            return;
        }
        // A file that already has a preview only gets its tab refocused.
        if (MediaPreviewPanel.isMedia(file.getName()) && !n.endsWith(".java")) {
            if (openPreviews.containsKey(file)) { focusTabForFile(file, openPreviews.get(file)); return; }
            MediaPreviewPanel preview = new MediaPreviewPanel();
            preview.showFile(file);
            openPreviews.put(file, preview);
            int idx = addTab("🖼  " + file.getName(), preview, file);
            editorTabs.setSelectedIndex(idx);
            return;
        }
        // An already open file is refocused, and collaborators are still told it was opened.
        if (openEditors.containsKey(file)) { focusTabForFile(file, openEditors.get(file)); updateRunButton(); if (collab != null) collab.broadcastFileOpen(file); return; }
        CodeEditor editor = new CodeEditor(this);
        // Apply persisted font settings immediately
        editor.applyEditorFont(new Font(OptionsWindow.getFontFamily(), Font.PLAIN, OptionsWindow.getFontSize()));
        // The font from the options and the current theme are applied before the file is loaded.
        editor.applyTheme();
        editor.openFile(file);
        openEditors.put(file, editor);
        String icon = n.endsWith(".java") ? "☕  " : "📄  ";
        int idx = addTab(icon + file.getName(), editor, file);
        editorTabs.setSelectedIndex(idx);
        updateRunButton();
        // Notify collaboration participants
        if (collab != null) collab.broadcastFileOpen(file);
    }

    private int addTab(String title, Component content, File file) {
        // Appends at the end, so the new index is the tab count minus one; the empty title is
        // covered by the custom header.
        editorTabs.addTab("", content);
        int idx = editorTabs.getTabCount() - 1;
        editorTabs.setTabComponentAt(idx, makeTabHeader(title, file));
        tabIndexMap.put(file, idx);
        return idx;
    }

    private void focusTabForFile(File file, Component content) {
        // Matches by component identity and does nothing if the component is no longer in a tab.
        for (int i = 0; i < editorTabs.getTabCount(); i++) {
            if (editorTabs.getComponentAt(i) == content) { editorTabs.setSelectedIndex(i); return; }
        }
    }

    // ── File ──────────────────────────────────────────────────────────────────

    private void showFileMenu(JButton anchor) {
        // A new popup is built on each click, so its labels follow the current language and theme.
        JPopupMenu menu = darkPopup();
        addMI(menu, VJLang.t("menu.file.save"),        () -> saveCurrent());
        addMI(menu, VJLang.t("menu.file.home"),        this::goHome);
        menu.addSeparator();
        addMI(menu, VJLang.t("menu.file.openproject"),   this::openProject);
        addMI(menu, VJLang.t("menu.file.renameproject"), this::renameProject);
        addMI(menu, VJLang.t("menu.file.deleteproject"), this::deleteProject);
        addMI(menu, VJLang.t("menu.file.openinexplorer"), this::openInExplorer);
        menu.addSeparator();
        addMI(menu, VJLang.t("menu.file.settings"),    this::openProjectSettings);
        addMI(menu, VJLang.t("menu.file.reloadall"),   this::reloadAllFromDisk);
        addMI(menu, VJLang.t("menu.file.saveall"),     this::saveAllFiles);
        menu.addSeparator();
        addMI(menu, VJLang.t("menu.file.runspecific"), this::runSpecificFile);
        menu.show(anchor, 0, anchor.getHeight());
    }

    // ── Edit menu ─────────────────────────────────────────────────────────────

    private void showEditMenu(JButton anchor) {
        JPopupMenu menu = darkPopup();
        // Undo and redo act on getCodeEditor's result: the selected code tab, or the first opened
        // editor when the scene tab is selected; with no editor open nothing happens.
        addMI(menu, VJLang.t("menu.edit.undo"), () -> { CodeEditor ed = getCodeEditor(); if (ed != null) ed.undo(); });
        addMI(menu, VJLang.t("menu.edit.redo"), () -> { CodeEditor ed = getCodeEditor(); if (ed != null) ed.redo(); });
        menu.addSeparator();
        addMI(menu, VJLang.t("menu.edit.findreplace"), () -> {
            CodeEditor ed = getCodeEditor();
            if (ed != null) ed.showFindReplace();
        });
        addMI(menu, VJLang.t("menu.edit.selectall"), () -> {
            CodeEditor ed = getCodeEditor();
            if (ed != null) ed.getTextPane().selectAll();
        });
        menu.addSeparator();
        addMI(menu, VJLang.t("menu.edit.find"),          this::showFindInProjectDialog);
        addMI(menu, VJLang.t("menu.edit.findobject"),    this::showFindObjectDialog);
        addMI(menu, VJLang.t("menu.edit.scenelocation"), this::showSceneLocationDialog);
        menu.show(anchor, 0, anchor.getHeight());
    }

    // ── File menu helpers ─────────────────────────────────────────────────────

    private void reloadAllFromDisk() {
        // Reloads the file tree, the scene from its .vj files and every open editor whose file
        // still exists; editors whose file has gone keep their text. The selection is cleared
        // afterwards.
        File proj = projectManager != null ? projectManager.getCurrentProject() : null;
        if (proj == null) { JOptionPane.showMessageDialog(this, VJLang.t("console.noproject"), VJLang.t("no.project.title"), JOptionPane.WARNING_MESSAGE); return; }
        // Ricarica il file tree
        if (fileTree != null) fileTree.loadProject(proj);
        // Ricarica la scena dai file .vj
        if (scenePanel != null) scenePanel.loadSceneFromProject(proj);
        // Ricarica i file aperti nell'editor dal disco
        for (Map.Entry<File, CodeEditor> e : openEditors.entrySet()) {
            File f = e.getKey();
            if (f != null && f.exists())
                e.getValue().openFile(f);
        }
        selectedElement = null; refreshInspector();
        console.logInfo("Reload All: progetto ricaricato da disco.");
    }

    private void saveAllFiles() {
        // Salva l'editor corrente
        saveCurrent();
        // Salva tutti gli editor aperti
        int saved = 0;
        // The current editor was already saved by saveCurrent and is saved again here; the count
        // covers only this loop and skips editors that have no file.
        for (CodeEditor ed : openEditors.values()) {
            if (ed.getCurrentFile() != null) {
                ed.saveCurrentFile();
                saved++;
            }
        }
        console.logInfo("Save All: " + saved + " file salvati.");
    }

    // ── Edit menu helpers ─────────────────────────────────────────────────────

    /** Cerca un file per nome in tutto il progetto e lo apre. */
    private void showFindInProjectDialog() {
        // Matches a case-insensitive substring of file names only, over the whole project except
        // folders named .git or target. One hit opens directly; several open a picker of paths
        // relative to the project root.
        File proj = projectManager != null ? projectManager.getCurrentProject() : null;
        if (proj == null) {
            JOptionPane.showMessageDialog(this, VJLang.t("console.noproject"), VJLang.t("no.project.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        String query = JOptionPane.showInputDialog(this,
                "Nome (o parte del nome) del file da cercare:", "Find", JOptionPane.PLAIN_MESSAGE);
        if (query == null || query.trim().isEmpty()) return;
        String q = query.trim().toLowerCase();

        List<File> matches = new ArrayList<>();
        collectFilesMatching(proj, q, matches);

        if (matches.isEmpty()) {
            console.logInfo("Find: nessun file trovato per \"" + query + "\".");
            return;
        }
        if (matches.size() == 1) {
            openFileInIDE(matches.get(0));
            return;
        }
        // Più risultati: mostra un selettore
        String[] names = matches.stream()
                .map(f -> proj.toPath().relativize(f.toPath()).toString())
                .toArray(String[]::new);
        String pick = (String) JOptionPane.showInputDialog(this,
                "Trovati " + matches.size() + " file:", "Find",
                JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
        if (pick == null) return;
        // The picked relative path is resolved back against the project folder.
        openFileInIDE(new File(proj, pick));
    }

    private void collectFilesMatching(File dir, String query, List<File> out) {
        // listFiles returns null for folders that cannot be read, and those are skipped;
        // directories never match, even when their own name contains the query.
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) {
            if (c.isDirectory()) {
                // Salta cartelle di build/output
                if (!c.getName().equals(".git") && !c.getName().equals("target"))
                    collectFilesMatching(c, query, out);
            } else if (c.getName().toLowerCase().contains(query)) {
                out.add(c);
            }
        }
    }

    /** Cerca un oggetto nella scena per nome e lo seleziona centrando la vista. */
    private void showFindObjectDialog() {
        // Offers every element name; with duplicate names, the first element in list order with
        // the picked name is selected.
        if (scenePanel == null) return;
        List<SceneElement> elements = scenePanel.getElements();
        if (elements.isEmpty()) {
            console.logInfo("Find Object: la scena non contiene oggetti.");
            return;
        }
        String[] names = elements.stream().map(e -> e.name).toArray(String[]::new);
        String pick = (String) JOptionPane.showInputDialog(this,
                "Seleziona l'oggetto da cercare nella scena:", "Find Object",
                JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
        if (pick == null) return;

        for (SceneElement el : elements) {
            if (el.name.equals(pick)) {
                // Passa alla tab Scene 2D e centra la vista sull'oggetto
                editorTabs.setSelectedIndex(0);
                scenePanel.centerOnElement(el);
                scenePanel.selectElementPublic(el);
                selectedElement = el;
                refreshInspector();
                console.logInfo("Find Object: trovato \"" + pick + "\".");
                return;
            }
        }
    }

    /** Apre la vista Canvas 2D e mostra il dialog per spostarsi a una posizione. */
    private void showSceneLocationDialog() {
        if (scenePanel == null) return;
        editorTabs.setSelectedIndex(0); // tab Scene 2D
        scenePanel.showGoToDialog();    // mostra il dialog X/Y della canvas
    }

    private void saveCurrent() {
        // Saves the current code editor, then writes every scene element to its own .vj file;
        // without an open project only the editor is saved and the console reports what happened.
        CodeEditor ed = getCodeEditor();
        // 1) Salva il file Java corrente (se c'è un editor aperto)
        if (ed != null) ed.saveCurrentFile();

        // 2) Esporta TUTTA la scena in file .vj separati nella cartella resources/vj/
        File proj = (projectManager != null) ? projectManager.getCurrentProject() : null;
        if (proj == null) {
            if (ed != null && ed.getCurrentFile() != null)
                console.logInfo("Saved: " + ed.getCurrentFile().getName());
            else
                console.logInfo("Nothing to save.");
            return;
        }
        // Uses the same resources folder choice as weld and texture import, with a vj subfolder
        // created for the scene files.
        File resDir = new File(proj, "main/resources");
        if (!resDir.exists()) resDir = new File(proj, "resources");
        resDir.mkdirs();
        File vjDir = new File(resDir, "vj");  // cartella dedicata ai .vj
        vjDir.mkdirs();

        // Sposta il focus prima di leggere gli elementi, così che qualsiasi
        // field dell'inspector in edit riceva il suo focusLost e applichi il valore.
        Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (focused != null) {
            focused.transferFocus();
            try { Thread.sleep(30); } catch (Exception ignored) {}
        }

        // Snapshot della lista elementi — evita ConcurrentModificationException
        List<SceneElement> snapshot = new java.util.ArrayList<>(scenePanel.getElements());
        // Each failed write is logged with its path, and the final message counts only successful
        // writes.
        int saved = 0;
        for (SceneElement el : snapshot) {
            // Names map to file names with the same rule as weld and sanitize(). "a b" and "a_b"
            // both become a_b.vj, and the later element in the list overwrites the earlier one.
            // An element that already has a file is written to it, as autoSaveElement does.
            String safeName = el.name.replaceAll("[^a-zA-Z0-9_\\-]", "_");
            File vjFile = el.vjFilePath != null ? new File(el.vjFilePath) : new File(vjDir, safeName + ".vj");
            if (el.saveToVjFile(vjFile)) saved++;
            else console.logError(0, "Cannot save " + vjFile.getPath());
        }

        // The tree is reloaded so new .vj files are listed.
        fileTree.loadProject(proj);
        console.logInfo("Saved: scene (" + saved + " elements) → " + vjDir.getPath());
    }

    // ── View menu ─────────────────────────────────────────────────────────────

    private void showViewMenu(JButton anchor) {
        JPopupMenu menu = darkPopup();
        // Flips and stores the preference, reapplies theme colours and rebuilds the toolbar so its
        // colours follow.
        addMI(menu, VJLang.t("menu.view.toggletheme"),        () -> { setDark(!isDark); applyTheme(); refreshToolbarLabels(); });
        menu.addSeparator();
        addMI(menu, VJLang.t("menu.view.switchtoscene"),      () -> editorTabs.setSelectedIndex(0));
        addMI(menu, VJLang.t("menu.view.openmainclass"),      this::openMainClassTab);
        menu.show(anchor, 0, anchor.getHeight());
    }

    // ── Options menu ──────────────────────────────────────────────────────────

    private void showOptionsMenu(JButton anchor) {
        // The server submenu reflects the collaboration state at the moment the menu opens:
        // launch, join and export while inactive, and status, whiteboard and disconnect while
        // active.
        JPopupMenu menu = darkPopup();

        // ── Settings ──────────────────────────────────────────────────────────
        JMenu settingsM = subMenu(VJLang.t("menu.options.settings"));
        addMI(settingsM, VJLang.t("menu.options.projectsettings"), this::openProjectSettings);
        addMI(settingsM, VJLang.t("menu.options.idesettings"),     this::openIdeSettings);
        menu.add(settingsM);

        // ── Statistics ────────────────────────────────────────────────────────
        JMenu statsM = subMenu(VJLang.t("menu.options.stats"));
        addMI(statsM, VJLang.t("menu.options.projectstats"), this::showProjectStats);
        addMI(statsM, VJLang.t("menu.options.livestats"),    this::showLiveStats);
        menu.add(statsM);

        // ── Server ────────────────────────────────────────────────────────────
        JMenu serverM = subMenu(VJLang.t("menu.options.server"));
        boolean connected = collab != null && collab.isActive();
        if (!connected) {
            addMI(serverM, VJLang.t("menu.options.server.launch"),     this::showLaunchServerDialog);
            addMI(serverM, VJLang.t("menu.options.server.joincreate"), this::showCollabHomeDialog);
            addMI(serverM, VJLang.t("menu.options.server.export"),     this::showExportServerDialog);
        } else {
            addMI(serverM, VJLang.t("menu.options.server.console"),    this::showCollabStatusDialog);
            addMI(serverM, VJLang.t("wb.open"),                         () -> { if (collab != null) collab.openWhiteboard(); });
            addMI(serverM, VJLang.t("menu.options.server.disconnect"), () -> { if (collab != null) collab.disconnect(); });
        }
        menu.add(serverM);

        // ── Account ───────────────────────────────────────────────────────────
        JMenu accountM = subMenu("👤  Account");
        // Sign-in state is read from the stored token when the menu opens; an empty stored name
        // shows "?".
        if (VJAccountLogin.hasStoredToken()) {
            String uname = VJAccountLogin.lastKnownUsername();
            addMI(accountM, VJLang.t("login.menu.signout") + (uname.isEmpty() ? "?" : uname) + ")", () -> {
                VJAccountLogin.clearToken();
                JOptionPane.showMessageDialog(this, VJLang.t("login.signedout.info"));
            });
        } else {
            addMI(accountM, VJLang.t("login.menu.signin"), () -> {
                if (!net.InternetCheck.isOnline()) {
                    JOptionPane.showMessageDialog(this, VJLang.t("net.offline.message"),
                            VJLang.t("net.offline.title"), JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // The browser login waits on a named background thread so the event thread stays
                // free; the result or error is shown back on the event thread with invokeLater,
                // and a null result shows no message.
                new Thread(() -> {
                    try {
                        java.util.Map<String, Object> data = VJAccountLogin.loginViaBrowser(180);
                        SwingUtilities.invokeLater(() -> {
                            if (data != null) JOptionPane.showMessageDialog(this,
                                    VJLang.t("login.success.message") + " " + data.getOrDefault("username", ""),
                                    VJLang.t("login.success.title"), JOptionPane.INFORMATION_MESSAGE);
                        });
                    } catch (Exception ex) {
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                                VJLang.t("login.error.message") + ex.getMessage(),
                                VJLang.t("login.error.title"), JOptionPane.ERROR_MESSAGE));
                    }
                }, "vj-account-login").start();
            });
        }
        menu.add(accountM);

        menu.addSeparator();
        addMI(menu, "⌂  Home", this::goHome);
        addMI(menu, "?  Help", () -> new HelpWindow(this).setVisible(true));
        menu.show(anchor, 0, anchor.getHeight());
    }

    private void showLaunchServerDialog() {
        // Requires an open project, since the server is launched on that folder.
        if (projectManager == null || projectManager.getCurrentProject() == null) {
            JOptionPane.showMessageDialog(this, VJLang.t("console.noproject"),
                    VJLang.t("no.project.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        CollabHomeDialog.showLaunchOnProject(this, projectManager.getCurrentProject());
    }

    private void showCollabHomeDialog()   { CollabHomeDialog.showJoinOrCreate(this); }
    private void showCollabStatusDialog() { CollabHomeDialog.showStatus(this); }
    private void showExportServerDialog() {
        // Export is offered even with no project open; the dialog then receives null.
        File project = projectManager != null ? projectManager.getCurrentProject() : null;
        CollabHomeDialog.showExportServer(this, project);
    }

    // ── Shared menu helpers ───────────────────────────────────────────────────

    private JPopupMenu darkPopup() {
        // Colours come from isDark at creation, and every menu is built fresh, so menus follow a
        // theme change the next time they open.
        JPopupMenu m = new JPopupMenu();
        m.setBackground(isDark ? new Color(35,34,33) : new Color(255, 249, 238));
        m.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(isDark ? new Color(60,59,57) : new Color(205, 203, 200)),
            BorderFactory.createEmptyBorder(3, 0, 3, 0)));
        return m;
    }

    private JMenu subMenu(String text) {
        JMenu m = new JMenu(text);
        Color bg = isDark ? new Color(35,34,33) : new Color(255, 249, 238);
        Color fg = isDark ? new Color(229, 215, 189) : new Color(49, 48, 46);
        m.setBackground(bg); m.setForeground(fg);
        m.setFont(new Font("Arial", Font.PLAIN, 13));
        m.getPopupMenu().setBackground(bg);
        m.getPopupMenu().setBorder(BorderFactory.createLineBorder(isDark ? new Color(60,59,57) : new Color(205, 203, 200)));
        return m;
    }

    /**
     * Adds to a JPopupMenu or a JMenu through pattern-matching instanceof; any other parent type
     * gets nothing added.
     */
    private void addMI(JComponent parent, String text, Runnable action) {
        Color bg = isDark ? new Color(35,34,33) : new Color(255, 249, 238);
        Color fg = isDark ? new Color(229, 215, 189) : new Color(49, 48, 46);
        JMenuItem mi = new JMenuItem(text);
        mi.setBackground(bg);
        mi.setForeground(fg);
        mi.setFont(new Font("Arial", Font.PLAIN, 13));
        mi.setBorder(new EmptyBorder(5, 14, 5, 28));
        mi.addActionListener(e -> action.run());
        if (parent instanceof JPopupMenu pm) pm.add(mi);
        else if (parent instanceof JMenu m) m.add(mi);
    }

    // ── Button state management ───────────────────────────────────────────────

    @Override public void updateRunButton() {
        // Run is enabled only when a project is open and its config exists and reports itself
        // valid; the selected tab does not affect the result. With no project manager yet, the
        // button is disabled.
        if (projectManager == null) { setRunButtonState(false); return; }
        File cur = getCurrentOpenFile();
        boolean canRun = false;
        if (projectManager.getCurrentProject() != null
                && projectManager.getCurrentConfig() != null
                && projectManager.getCurrentConfig().isValid())
            canRun = true;

        setRunButtonState(canRun);
    }

    /**
     * Called with false by buildToolbar before any project exists, and later from updateRunButton
     * with the computed state.
     */
    public void setRunButtonState(boolean on) {
        runBtn.setEnabled(on);
        runBtn.setBackground(on ? RUN_ON_BG : RUN_OFF_BG);
        runBtn.setForeground(on ? RUN_ON_FG : RUN_OFF_FG);
        runBtn.setToolTipText(on ? VJLang.t("run.tooltip.enabled") : VJLang.t("run.tooltip.disabled"));
        runBtn.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(on ? RUN_ON_BG.darker() : new Color(65,64,62), 1),
            BorderFactory.createEmptyBorder(4, 12, 4, 12)));
    }

    /**
     * running enables Stop; buildToolbar starts it false, and refreshToolbarLabels re-reads
     * isRunning to restore it on the new button.
     */
    public void setStopButtonState(boolean running) {
        stopBtn.setEnabled(running);
        stopBtn.setBackground(running ? STP_ON_BG : STP_OFF_BG);
        stopBtn.setForeground(running ? STP_ON_FG : STP_OFF_FG);
        stopBtn.setToolTipText(running ? VJLang.t("stop.tooltip.active") : VJLang.t("stop.tooltip.idle"));
        stopBtn.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(running ? STP_ON_BG.darker() : new Color(65,64,62), 1),
            BorderFactory.createEmptyBorder(4, 12, 4, 12)));
    }

    // ── Run / Stop ────────────────────────────────────────────────────────────

    private void runProject() {
        // Saves only modified editors, clears the console and every editor's error marks, starts
        // the run through the project manager and then tells collaborators; runProjectRemote
        // repeats these steps without the broadcast.
        if (projectManager == null || projectManager.getCurrentProject() == null) {
            JOptionPane.showMessageDialog(this, VJLang.t("console.noproject"), VJLang.t("no.project.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        for (CodeEditor e : getAllOpenEditors()) if (e.isModified()) e.saveCurrentFile();
        console.clear();
        for (CodeEditor e : getAllOpenEditors()) e.clearErrors();
        projectManager.runProject();
        // Notify collab peers of the run
        if (collab != null) collab.broadcastRun();
    }

    private void stopProject() {
        // The stop is broadcast even when there is no project manager.
        if (projectManager != null) projectManager.stopProject();
        if (collab != null) collab.broadcastStop();
    }

    // ── Theme ─────────────────────────────────────────────────────────────────

    public void applyTheme() {
        // Restyles only the toolbar background, file tree, console and open editors; other panels
        // keep the colours chosen when they were built.
        Color barBg = isDark ? new Color(24, 23, 22) : new Color(253, 244, 229);
        if (topPanel != null) topPanel.setBackground(barBg);
        if (fileTree != null) fileTree.applyTheme();
        if (console != null) console.applyTheme();
        for (CodeEditor ed : openEditors.values()) ed.applyTheme();
        repaint();
    }

    /** Rebuild all toolbar/menu labels with current VJLang strings (for live language change). */
    public void refreshToolbarLabels() {
        // buildToolbar replaces runBtn and stopBtn with new disabled buttons, so the run and stop
        // states are recomputed at the end. Adding each child to topPanel detaches it from newBar,
        // and getComponents returns an array, so the loop is not disturbed by that.
        setTitle(VJLang.t("app.title"));
        if (topPanel != null) {
            // Rebuild toolbar contents in place
            JPanel newBar = buildToolbar();
            topPanel.removeAll();
            // Copy all children from newBar into topPanel
            topPanel.setLayout(newBar.getLayout());
            topPanel.setBackground(newBar.getBackground());
            topPanel.setBorder(newBar.getBorder());
            for (Component c : newBar.getComponents()) topPanel.add(c);
        }
        applyTheme();
        updateRunButton();
        setStopButtonState(projectManager != null && projectManager.isRunning());
        revalidate(); repaint();
    }

    public void applyEditorFont(Font f) {
        // Only editors already open change; editors opened later take the font from the options in
        // openFileInIDE.
        for (CodeEditor ed : openEditors.values()) ed.applyEditorFont(f);
    }

    // ── Class / file management ───────────────────────────────────────────────

    private void createNewClass() {
        // Falls back to the file tree's root when the project manager has no project; a cancelled
        // or blank name does nothing.
        File proj = (projectManager != null) ? projectManager.getCurrentProject() : null;
        // Fallback: se projectManager non ha un progetto caricato ma il file tree
        // ha una root valida
        if (proj == null && fileTree != null) proj = fileTree.getProjectRoot();
        if (proj == null) {
            JOptionPane.showMessageDialog(this, VJLang.t("console.noproject"), VJLang.t("no.project.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        String name = JOptionPane.showInputDialog(this, VJLang.t("pm.class.name"));
        if (name != null && !name.trim().isEmpty())
            fileTree.createNewClass(name.trim());
    }

    private void uploadFile() {
        // Requires an open project; the chosen file is handed to the file tree.
        if (projectManager == null || projectManager.getCurrentProject() == null) {
            JOptionPane.showMessageDialog(this, VJLang.t("console.noproject"), VJLang.t("no.project.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        JFileChooser fc = new JFileChooser();
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            fileTree.uploadFile(fc.getSelectedFile());
    }

    // ── Global keyboard shortcuts ─────────────────────────────────────────────

    private void installGlobalKeyBindings() {
        // Intercept KEY_PRESSED events globally and match them against the configured bindings.
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
            .addKeyEventDispatcher(e -> {
                // Only key presses are handled; returning false lets other dispatchers and the
                // focused component see the event, and returning true ends dispatch for matched
                // shortcuts.
                if (e.getID() != KeyEvent.KEY_PRESSED) return false;
                // Other windows (the 3D editor, Home, runtime frames) keep their own shortcuts.
                if (!isAncestorOf(e.getComponent()) && e.getComponent() != this) return false;
                KeyStroke pressed = KeyStroke.getKeyStrokeForEvent(e);

                // Run and Stop respect the buttons' enabled state, but the key is consumed either
                // way.
                if (VJKeyBindings.matches(VJKeyBindings.Action.RUN, pressed)) {
                    if (runBtn.isEnabled()) runProject();
                    e.consume(); return true;
                }
                if (VJKeyBindings.matches(VJKeyBindings.Action.STOP, pressed)) {
                    if (stopBtn.isEnabled()) stopProject();
                    e.consume(); return true;
                }
                if (VJKeyBindings.matches(VJKeyBindings.Action.SAVE, pressed)) {
                    CodeEditor ed = getCodeEditor();
                    if (ed != null) ed.saveCurrentFile();
                    e.consume(); return true;
                }
                if (VJKeyBindings.matches(VJKeyBindings.Action.FIND, pressed)) {
                    CodeEditor ed = getCodeEditor();
                    if (ed != null) ed.showFindReplace();
                    e.consume(); return true;
                }
                // Opens a new options window on each press.
                if (VJKeyBindings.matches(VJKeyBindings.Action.OPTIONS, pressed)) {
                    new OptionsWindow(this).setVisible(true);
                    e.consume(); return true;
                }
                if (VJKeyBindings.matches(VJKeyBindings.Action.HOME, pressed)) {
                    goHome();
                    e.consume(); return true;
                }
                if (VJKeyBindings.matches(VJKeyBindings.Action.NEW_CLASS, pressed)) {
                    createNewClass();
                    e.consume(); return true;
                }
                if (VJKeyBindings.matches(VJKeyBindings.Action.HELP, pressed)) {
                    new HelpWindow(this).setVisible(true);
                    e.consume(); return true;
                }
                return false;
            });
    }

    // ── File menu actions ─────────────────────────────────────────────────────

    private void goHome() {
        // Asks for confirmation, stops a running project, closes every tab after index 0, forgets
        // all open editors and previews and clears the selection before showing project selection.
        int r = JOptionPane.showConfirmDialog(this, VJLang.t("home.confirm"), VJLang.t("confirm.title"), JOptionPane.YES_NO_OPTION);
        if (r != JOptionPane.YES_OPTION) return;
        if (projectManager != null && projectManager.isRunning()) projectManager.stopProject();
        fileTree.clearTree();
        while (editorTabs.getTabCount() > 1) editorTabs.removeTabAt(editorTabs.getTabCount() - 1);
        openEditors.clear(); openPreviews.clear(); tabIndexMap.clear();
        selectedElement = null; refreshInspector();
        projectManager.showProjectSelection();
    }

    private void openProject() {
        // Only directories can be chosen, and nothing happens without a project manager.
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle(VJLang.t("pm.open.select"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && projectManager != null)
            projectManager.openProjectDirect(fc.getSelectedFile());
    }

    private void openMainClassTab() {
        // Opens the configured main class file only if it exists.
        if (projectManager == null || projectManager.getCurrentConfig() == null) return;
        File f = projectManager.getCurrentConfig().getMainFile(projectManager.getCurrentProject());
        if (f != null && f.exists()) openFileInIDE(f);
    }

    private void deleteProject() {
        // Requires confirmation; the running project is stopped and the tree cleared before the
        // folder is deleted.
        if (projectManager == null || projectManager.getCurrentProject() == null) return;
        File proj = projectManager.getCurrentProject();
        int r = JOptionPane.showConfirmDialog(this,
            "Delete project \"" + proj.getName() + "\" from disk? This cannot be undone.",
            "Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (r != JOptionPane.YES_OPTION) return;
        if (projectManager.isRunning()) projectManager.stopProject();
        fileTree.clearTree();
        deleteRecursive(proj);
        console.logInfo("Project deleted: " + proj.getName());
        projectManager.showProjectSelection();
    }

    private void renameProject() {
        if (projectManager == null || projectManager.getCurrentProject() == null) return;
        File proj = projectManager.getCurrentProject();
        String newName = JOptionPane.showInputDialog(this, "New project name:", proj.getName());
        if (newName == null || newName.trim().isEmpty()) return;
        // The new name is used in the same parent folder, and after a successful rename the
        // project is reopened from the new path.
        File renamed = new File(proj.getParentFile(), newName.trim());
        if (proj.renameTo(renamed)) {
            console.logInfo("Renamed to: " + renamed.getName());
            projectManager.openProjectDirect(renamed);
        } else JOptionPane.showMessageDialog(this, "Rename failed!", "Error", JOptionPane.ERROR_MESSAGE);
    }

    private void openInExplorer() {
        if (projectManager == null || projectManager.getCurrentProject() == null) return;
        File proj = projectManager.getCurrentProject();
        try {
            // The system file browser command is chosen from os.name, and any failure to start it
            // is ignored.
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win"))      new ProcessBuilder("explorer.exe", proj.getAbsolutePath()).start();
            else if (os.contains("mac")) new ProcessBuilder("open", proj.getAbsolutePath()).start();
            else                         new ProcessBuilder("xdg-open", proj.getAbsolutePath()).start();
        } catch (Exception e) { /* ignore */ }
    }

    private void runSpecificFile() {
        if (projectManager == null || projectManager.getCurrentProject() == null) return;
        // The folder the run compiles, with its subfolders.
        File srcDir = projectManager.getRunSourceDir();
        // Class names are bare file names without folders, so files with the same name in
        // different subfolders appear twice; the chosen file is then looked for only directly in
        // srcDir, first as .java and then as .jvl.
        List<String> classes = new ArrayList<>();
        collectJavaClasses(srcDir, classes);
        if (classes.isEmpty()) { JOptionPane.showMessageDialog(this, "No Java files found."); return; }
        String[] opts = classes.toArray(new String[0]);
        String chosen = (String) JOptionPane.showInputDialog(this, "Select class to run:",
            "Run File", JOptionPane.PLAIN_MESSAGE, null, opts, opts[0]);
        if (chosen == null) return;
        File f = new File(srcDir, chosen + ".java");
        if (!f.exists()) f = new File(srcDir, chosen + ".jvl");
        if (f.exists()) openFileInIDE(f);
        // The project is run whether or not the file was found, with the chosen class as its main.
        projectManager.runProject(chosen);
    }

    private void collectJavaClasses(File dir, List<String> out) {
        // Recurses into every subfolder, and a null or non-directory start adds nothing; the
        // extension is stripped, so "Game.java" gives "Game".
        if (dir == null || !dir.isDirectory()) return;
        File[] files = dir.listFiles(); if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) collectJavaClasses(f, out);
            else if (f.getName().endsWith(".java") || f.getName().endsWith(".jvl"))
                out.add(f.getName().replaceFirst("\\.(java|jvl)$", ""));
        }
    }

    // ── Project Settings ──────────────────────────────────────────────────────

    private void openProjectSettings() {
        // Shows a modal dialog, so setVisible at the end blocks until Save disposes it or the user
        // closes it.
        if (projectManager == null || projectManager.getCurrentProject() == null) return;
        ProjectConfig cfg = projectManager.getCurrentConfig(); if (cfg == null) return;
        JDialog dlg = new JDialog(this, "Project Settings", true);
        dlg.setSize(460, 300); dlg.setLocationRelativeTo(this);
        dlg.setLayout(new BorderLayout());
        Color dlgBg = isDark ? new Color(35,34,33) : new Color(255, 250, 240);
        dlg.getContentPane().setBackground(dlgBg);
        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.setBackground(dlgBg); form.setBorder(new EmptyBorder(16, 20, 8, 20));
        Color fg = isDark ? new Color(229, 215, 189) : new Color(49, 48, 46);
        Color fbg = isDark ? new Color(48,47,46) : new Color(249, 240, 224);
        JTextField nameF   = sField(cfg.getProject(), fbg, fg);
        JTextField authorF = sField(cfg.getAuthor(), fbg, fg);
        JTextField mainF   = sField(cfg.getMainClass(), fbg, fg);
        JTextField javaVF  = sField(cfg.getJavaVersion(), fbg, fg);
        form.add(sLabel("Name:", fg));           form.add(nameF);
        form.add(sLabel("Author:", fg));          form.add(authorF);
        form.add(sLabel("Main class:", fg));      form.add(mainF);
        form.add(sLabel("Java version:", fg));    form.add(javaVF);
        JButton save = new JButton("Save");
        save.setBackground(new Color(40, 120, 65)); save.setForeground(Color.WHITE);
        save.setFocusPainted(false);
        save.addActionListener(e -> {
            // Rewrites project.yml with these keys, then the file's other keys as they were.
            // Version, mode, java_home and rendering type are carried over from the loaded config.
            File yml = new File(projectManager.getCurrentProject(), "project.yml");
            // otherKeys is read before the PrintWriter opens the file, because opening it
            // truncates project.yml and a later read would find nothing to keep.
            String kept = ProjectConfig.otherKeys(yml, "project", "version", "author", "main",
                    "mode", "java_version", "java_home", "rendering");
            try (java.io.PrintWriter w = new java.io.PrintWriter(yml)) {
                w.println("project: " + nameF.getText().trim());
                w.println("version: " + cfg.getVersion());
                w.println("author: " + authorF.getText().trim());
                w.println("main: " + mainF.getText().trim());
                w.println("mode: " + (cfg.isBlockMode() ? "blocks" : "code"));
                w.println("java_version: " + javaVF.getText().trim());
                if (cfg.getJavaHome() != null) w.println("java_home: " + cfg.getJavaHome());
                w.println("rendering:"); w.println("  type: " + cfg.getRenderingType());
                w.print(kept);
            } catch (Exception ex) { console.logError(0, ex.getMessage()); }
            // The config is reloaded and the dialog closed even when writing failed.
            projectManager.reloadConfig(); dlg.dispose();
        });
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 8));
        footer.setBackground(dlgBg); footer.add(save);
        dlg.add(form, BorderLayout.CENTER); dlg.add(footer, BorderLayout.SOUTH);
        dlg.setVisible(true);
    }

    /**
     * A null value shows as an empty field.
     */
    private JTextField sField(String val, Color bg, Color fg) {
        JTextField f = new JTextField(val != null ? val : "");
        f.setBackground(bg); f.setForeground(fg); f.setCaretColor(fg);
        f.setFont(new Font("Monospaced", Font.PLAIN, 12));
        f.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(67,66,63)), new EmptyBorder(3, 6, 3, 6)));
        return f;
    }
    private JLabel sLabel(String t, Color fg) {
        JLabel l = new JLabel(t); l.setForeground(fg);
        l.setFont(new Font("Arial", Font.PLAIN, 12)); return l;
    }

    // ── IDE Settings ──────────────────────────────────────────────────────────

    private void openIdeSettings() { OptionsWindow ow = new OptionsWindow(this); ow.setVisible(true); refreshToolbarLabels(); }

    // ── Project Stats ─────────────────────────────────────────────────────────

    private void showProjectStats() {
        // Counts files in four buckets by lower-cased extension over the whole project tree and
        // shows them in an HTML message.
        if (projectManager == null || projectManager.getCurrentProject() == null) return;
        File proj = projectManager.getCurrentProject();
        // Index 0 is Java, 1 images, 2 audio and video, 3 everything else; sizes are summed in
        // bytes.
        int[] count = new int[4]; long[] size = new long[4];
        scanProjectFiles(proj, count, size);
        String msg = "<html><b>" + proj.getName() + "</b><br><br>"
            + "Java: "        + count[0] + " files (" + fmtKB(size[0]) + ")<br>"
            + "Images: "      + count[1] + " files (" + fmtKB(size[1]) + ")<br>"
            + "Audio/Video: " + count[2] + " files (" + fmtKB(size[2]) + ")<br>"
            + "Other: "       + count[3] + " ("       + fmtKB(size[3]) + ")<br>"
            + "Path: "        + proj.getAbsolutePath() + "</html>";
        JOptionPane.showMessageDialog(this, msg, "Project Stats", JOptionPane.INFORMATION_MESSAGE);
    }

    private void showLiveStats() {
        // Passes a supplier rather than a snapshot; it builds stats from the scene panel, or an
        // empty VJStats when there is none.
        LiveStatsWindow.showFor(this, () ->
            scenePanel != null ? scenePanel.buildLiveStats() : new VJStats());
    }

    /**
     * Only .png, .jpg and .gif count as images and .wav, .mp3 and .mp4 as audio and video; .jpeg
     * and every other extension fall into the last bucket.
     */
    private void scanProjectFiles(File dir, int[] count, long[] size) {
        File[] files = dir.listFiles(); if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) { scanProjectFiles(f, count, size); continue; }
            String n = f.getName().toLowerCase(); long len = f.length();
            if (n.endsWith(".java"))                             { count[0]++; size[0] += len; }
            else if (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".gif")) { count[1]++; size[1] += len; }
            else if (n.endsWith(".wav") || n.endsWith(".mp3") || n.endsWith(".mp4")) { count[2]++; size[2] += len; }
            else                                                 { count[3]++; size[3] += len; }
        }
    }
    private String fmtKB(long b) {
        // Below 1024 bytes shows bytes, below 1048576 whole kilobytes by integer division, and
        // otherwise megabytes with one decimal: 1536 gives "1 KB" and 2621440 gives "2.5 MB".
        if (b < 1024) return b + " B";
        if (b < 1048576) return (b / 1024) + " KB";
        return String.format("%.1f MB", b / 1048576.0);
    }

    private void deleteRecursive(File f) {
        // Children are deleted before their folder because File.delete fails on a non-empty
        // directory.
        if (f.isDirectory()) { File[] files = f.listFiles(); if (files != null) for (File c : files) deleteRecursive(c); }
        f.delete();
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    @Override public CodeEditor getCodeEditor() {
        // With the scene tab selected (index 0) or no tab selected (-1), the first editor in
        // opening order is returned, or null if none is open. Otherwise the selected tab's
        // component is returned only if it is a CodeEditor, so a preview tab gives null.
        if (editorTabs == null) return null;
        int idx = editorTabs.getSelectedIndex();
        if (idx <= 0) return openEditors.isEmpty() ? null : openEditors.values().iterator().next();
        Component c = editorTabs.getComponentAt(idx);
        return (c instanceof CodeEditor) ? (CodeEditor) c : null;
    }
    public File getCurrentOpenFile() {
        CodeEditor ed = getCodeEditor();
        return (ed != null) ? ed.getCurrentFile() : null;
    }

    /** Scrive su disco le modifiche pendenti di tutti gli editor aperti. */
    public void flushAllPendingSaves() {
        for (CodeEditor ed : openEditors.values()) ed.flushPendingSave();
    }
    @Override public Console getConsole()              { return console; }
    public FileTree getFileTree()                      { return fileTree; }
    public ProjectManager getProjectManager()          { return projectManager; }
    public void setProjectManager(ProjectManager pm)   { this.projectManager = pm; }
    @Override public File getCurrentProjectRoot() {
        return (projectManager != null) ? projectManager.getCurrentProject() : null;
    }

    /**
     * Toggle or switch to Scene 2D mode.
     * Selects the Scene 2D tab (index 0) in the editor tabs.
     */
    public void toggleSceneMode() {
        editorTabs.setSelectedIndex(0);
    }

    /**
     * Show a panel by name. Any name currently selects the Scene 2D tab (index 0).
     */
    public void showPanel(String name) {
        editorTabs.setSelectedIndex(0);
    }

    /** Look up the open CodeEditor for the given file, or null if not open. */
    public CodeEditor getEditorForFile(File file) {
        return openEditors.get(file);
    }

    /** @return all currently-open CodeEditor tabs. */
    public java.util.Collection<CodeEditor> getAllOpenEditors() {
        // Returns the map's live values view, so it reflects editors opened or closed after the
        // call.
        return openEditors.values();
    }

    /**
     * Runs the project locally for a remote Run request: saves modified editors,
     * clears the console and errors, and launches without broadcasting a run.
     */
    public void runProjectRemote() {
        // Returns silently without a project, where runProject shows a warning.
        if (projectManager == null || projectManager.getCurrentProject() == null) return;
        for (CodeEditor e : getAllOpenEditors()) if (e.isModified()) e.saveCurrentFile();
        console.clear();
        for (CodeEditor e : getAllOpenEditors()) e.clearErrors();
        projectManager.runProject();
    }

    /** Stops the running project (same as the Stop button). */
    public void stopProjectRemote() {
        stopProject();
    }

    /** Public entry point equivalent to pressing the Run button. */
    public void triggerRunProject() {
        // Goes through the same checks, saves and broadcast as the Run button.
        runProject();
    }
}
