/*
 * Swing window of the 3D map editor: a toolbar, a left column with tool buttons above a scene
 * tree, the 3D canvas with a log console below it, a card-based inspector on the right and a
 * status bar. Object edits go through ObjectEditor, and its Ui callbacks rebuild the tree, the
 * inspector and the button states. Map3DApp reports camera moves, clicks, drags, terrain strokes
 * and render statistics through one listener, and each report is moved onto the Swing event thread
 * first. The base map is empty space, an imported world loaded by a SwingWorker, or a procedural
 * terrain generated behind progress dialogs; a brush-editable terrain layer keeps its own undo and
 * redo stacks. The flags dirty and cameraChanged decide what happens on close, updatingUi and
 * syncingTree stop listener feedback during programmatic updates, and closed makes late callbacks
 * return without touching the frame.
 */
package map3d;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.SplittableRandom;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import utils.Console;
import utils.ConsoleHost;

import worldmap.WorldBase;
import worldmap.WorldGround;

/**
 * Окно редактора 3D-мира: шапка с инструментами, дерево сцены и инспектор.
 * Содержит логику проекта: базовая карта, слои, объекты, журнал.
 */
public final class Map3DEditorFrame extends JFrame implements ConsoleHost {

    /** Маркеры узлов дерева: карта (корень), базовая карта, объекты. */
    private static final Object MAP_NODE = new Object(), BASE_NODE = new Object(),
            OBJECTS_NODE = new Object();

    /**
     * Project model that every field, spinner and callback writes into directly; save() and
     * persistBaseChange write it to disk.
     */
    private final Map3DProject project;
    /**
     * Callback run once, at the end of requestClose, after the window is disposed and the canvas
     * stopped; it may be null.
     */
    private final Runnable onClose;
    /**
     * Panel hosting the 3D view; the Map3DApp used throughout comes from it, and most buttons call
     * focusCanvas on it afterwards so keys go back to the view.
     */
    private final Map3DCanvasPanel canvasPanel;
    private final Map3DApp app;
    /**
     * Log panel shown under the canvas; background tasks write their progress and errors here.
     */
    private final Console console;
    /**
     * Unsaved-changes flag: markDirty sets it and only a successful save() clears it. It adds the
     * bullet to the title and makes requestClose ask before closing.
     */
    private boolean dirty = false;
    /**
     * Set when the camera or the fly speed changes; unlike dirty it never prompts, and
     * requestClose saves the project quietly when only this flag is set.
     */
    private boolean cameraChanged = false;
    /** Блокировка обратной связи слушателей полей при программном обновлении. */
    private boolean updatingUi = false;
    /**
     * Global key dispatcher added in installShortcuts; requestClose removes it so a closed editor
     * stops receiving keys.
     */
    private java.awt.KeyEventDispatcher keyDispatcher;
    /**
     * Scene tree whose rows mirror project.objects under fixed map, base and objects nodes.
     */
    private JTree tree;
    /**
     * Single entry point for object edits, selection and undo; its Ui callbacks, set in the
     * constructor, drive the tree and inspector refreshes.
     */
    private ObjectEditor objEd;
    /**
     * Object card of the inspector, rebuilt by refreshObjectInspector whenever the selection is
     * not empty.
     */
    private ObjectInspector objInsp;
    /**
     * True while this class itself sets the tree selection or rebuilds tree nodes, so the
     * selection listener does not push that change back into objEd.
     */
    private boolean syncingTree = false;
    /**
     * Toggle button for each tool, filled in buildToolPanel; setTool uses it to press the right
     * button when the tool is picked by a shortcut or another button.
     */
    private final java.util.Map<ObjectGizmo.Tool, JToggleButton> toolButtons =
            new java.util.EnumMap<>(ObjectGizmo.Tool.class);
    /**
     * Buttons whose enabled state refreshToolStates recomputes; mergeB being null tells
     * refreshToolStates the panel is not built yet.
     */
    private JButton mergeB, unmergeB, undoB, redoB, dupB, copyB, pasteB, delB;
    /**
     * Line under the tool panel showing the selected-object count or a hint when nothing is
     * selected.
     */
    private JLabel selInfoL;
    /** Параметры кисти рельефа. */
    private final TerrainBrush.Settings brushSettings = new TerrainBrush.Settings();
    /**
     * Brush card of the inspector; it reads and changes brushSettings and asks this frame for
     * terrain undo and redo.
     */
    private TerrainBrushPanel brushPanel;
    /**
     * Terrain stroke history, newest at the head; onTerrainStroke keeps at most 60 entries by
     * dropping the oldest from the tail.
     */
    private final java.util.ArrayDeque<TerrainBrush.Edit> tUndo = new java.util.ArrayDeque<>();
    /**
     * Redo stack of inverse terrain edits; any new stroke clears it.
     */
    private final java.util.ArrayDeque<TerrainBrush.Edit> tRedo = new java.util.ArrayDeque<>();
    /** История terrain-мазков не попала на диск: правка в проекте лежит в памяти. */
    private boolean terrainDirty = false;
    /**
     * Active tool; TERRAIN sends undo and redo to the terrain stacks and shows the brush card
     * instead of the other inspector cards.
     */
    private ObjectGizmo.Tool currentTool = ObjectGizmo.Tool.SELECT;
    private DefaultTreeModel treeModel;
    /**
     * Fixed tree nodes: the map node is the root and holds the base node and the objects node;
     * their user objects are the identity markers above.
     */
    private DefaultMutableTreeNode mapTreeNode, baseTreeNode, objectsTreeNode;

    /**
     * Toolbar twins of the grid and axes checkboxes in the map card; setGridVisible and
     * setAxesVisible keep both in step.
     */
    private JToggleButton gridToggle, axesToggle;
    /**
     * Right side of the status bar, updated with camera position and distance on each camera
     * report.
     */
    private JLabel camStatus;

    /** Правая колонка — карточный макет инспекторов: «Карта / Базовая карта / Объекты / Кисть». */
    private final CardLayout inspectorCards = new CardLayout();
    /**
     * Holds the cards "map", "base", "objects" and "brush"; refreshInspector chooses which one is
     * visible.
     */
    private final JPanel inspectorHost = new JPanel(inspectorCards);
    /** Ссылки на поля инспектора «Карта» — для обновления из вида и из внешних событий. */
    private JTextField nameF;
    /**
     * Map-card controls kept as fields so setGridVisible, setAxesVisible and the camera listener
     * can update them from outside the form.
     */
    private JCheckBox gridCb, axesCb;
    private JSpinner gridSizeSp, gridCellsSp;
    private JButton skySwatch;
    /**
     * camPosL and camTargetL show vectors from camera reports, baseMapL and baseBadge show the
     * base label, baseStatus shows loading progress or render statistics.
     */
    private JLabel camPosL, camTargetL, baseMapL, baseBadge, baseStatus;

    /**
     * Loaded world map, set only when loadBase finishes; it stays null while loading, after a
     * failure and for other base types.
     */
    private WorldBase worldBase;
    /**
     * True while a loadBase worker runs; loadBase, changeBase, reimportBase, backToAir and
     * switchToProcedural refuse to start during it.
     */
    private boolean baseLoading = false;
    /**
     * Set once in requestClose; workers, invokeLater tasks and stats callbacks check it and
     * return.
     */
    private boolean closed = false;
    /** Инспектор базовой карты пересобирается целиком. */
    private final JPanel baseCard = new JPanel(new BorderLayout());
    /**
     * Labels of the current base card; buildBaseInspector sets them to null before rebuilding, and
     * the stats methods skip the card part while they are null.
     */
    private JLabel baseProgressL, statCellsL, statTrisL, statMemL, statPendingL;
    /**
     * Level-of-detail preset box; indices 0 to 3 are the presets and 4 is the custom entry chosen
     * by editing the distances.
     */
    private javax.swing.JComboBox<String> qualityCombo;
    /**
     * Distance spinners in metres for detail, mid and far levels; baseTf holds five base transform
     * spinners: X, Y, Z, rotation in degrees and uniform scale.
     */
    private JSpinner lodDetailSp, lodMidSp, lodFarSp, /** Поля трансформации базы: X Y Z, °, × — в одном месте. */
            baseTf[];
    /**
     * Loaded terrain height data, either procedural or a brush layer; when it is null the terrain
     * tool is disabled and setTool falls back to SELECT.
     */
    private TerrainData terrain;
    /**
     * True while a terrain load, generation or save runs in a progress dialog; it blocks new
     * terrain work and base changes.
     */
    private boolean terrainBusy = false;
    /**
     * Small picture of the terrain made by showTerrain and shown at the top of the procedural
     * card; dropTerrain clears it.
     */
    private BufferedImage terrainPreview;
    /**
     * Terrain statistics labels in the procedural card; null until that card is built.
     */
    private JLabel tStatShownL, tStatLevelsL;

    /**
     * Builds the window in dependency order: canvas and app, console, object editor and inspector,
     * then the three UI regions, listeners and shortcuts, and last the initial scene push,
     * refreshes and base loading.
     */
    public Map3DEditorFrame(Map3DProject project, Runnable onClose) {
        // The generic frame title is replaced by refreshTitle once the project name is known.
        super(Map3DLang.t("frame.title"));
        this.project = project;
        this.onClose = onClose;
        this.canvasPanel = new Map3DCanvasPanel(project);
        this.app = canvasPanel.getApp();

        // Closing does nothing by itself; the window listener below calls requestClose, which can
        // ask to save and can cancel the close.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // Starting size 1360×860 pixels, then centred on the screen by the next line.
        setSize(1360, 860);
        setLocationRelativeTo(null);
        // The window icon is set only when the resource is found on the class path.
        java.net.URL icon = getClass().getResource("/ico.png");
        if (icon != null) setIconImage(new ImageIcon(icon).getImage());
        getContentPane().setBackground(Map3DTheme.bg());
        setLayout(new BorderLayout());

        // The console is created with this frame as its host, so the editor must implement
        // ConsoleHost.
        this.console = new Console(this);
        console.applyTheme();

        /* Редактор объектов и его вид: правки проходят через него, а UI только
           показывает результат. */
        this.objEd = new ObjectEditor(project, app, new ObjectEditor.Ui() {
            // Add, delete or restore of objects: the tree is rebuilt from the project, the object
            // card refreshed and the button states recomputed.
            @Override public void objectsChanged() {
                rebuildObjectTree();
                refreshObjectInspector();
                refreshToolStates();
            }
            // Selection moved in the 3D view or by a command: the tree selection follows, then the
            // inspector and the buttons.
            @Override public void selectionChanged() {
                syncTreeSelection();
                refreshObjectInspector();
                refreshToolStates();
            }
            // Gizmo drags and undo only move things, so only the transform fields are refreshed,
            // not the tree or the whole card.
            @Override public void transformsChanged() {
                if (objInsp != null) objInsp.refreshTransform();
                refreshBaseTransformFields();
            }
            // Every object edit reported by the editor marks the project unsaved and updates undo,
            // redo and paste buttons.
            @Override public void dirty() { markDirty(); refreshToolStates(); }
            // Names or visibility changed without structure changes; a repaint is enough because
            // the renderer reads each ObjRef's object directly.
            @Override public void objectsEdited() { if (tree != null) tree.repaint(); }
            @Override public void log(String msg) { console.logInfo(msg); }
        });
        // The object inspector shares objEd and the project with this frame; its component becomes
        // the "objects" card in buildInspector.
        this.objInsp = new ObjectInspector(objEd, project, this);
        // Run after undo or redo of base state and by the base reset button: pushes hidden parts
        // and the base transform to the 3D app, syncs the spinners and marks the project unsaved.
        objEd.onBaseStateChanged = () -> {
            app.setHiddenBaseParts(project.hiddenBaseParts);
            app.setBaseTransform(project.basePos, project.baseRot, project.baseScale);
            refreshBaseTransformFields();
            markDirty();
        };
        // The app needs the project folder before any model or terrain file is read from it.
        app.setProjectRoot(project.root);

        // Toolbar on top, working area in the centre, status bar at the bottom.
        add(buildToolbar(), BorderLayout.NORTH);
        add(buildBody(), BorderLayout.CENTER);
        add(buildStatusBar(), BorderLayout.SOUTH);

        // Window close requests, such as the title-bar button, are routed to requestClose.
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { requestClose(); }
        });
        installShortcuts();
        // Listener wiring precedes pushScene so camera and stats reports from the first frame
        // already reach this window.
        wireApp();
        // Sends the current objects to the 3D scene before the tree and inspector are filled.
        objEd.pushScene();
        rebuildObjectTree();
        refreshInspector();
        refreshToolStates();
        refreshTitle();
        // The window is shown before any base loading so progress can be seen while it runs.
        setVisible(true);
        console.logInfo(Map3DLang.f("log.opened", project.name, project.base.label()));
        // A world base starts its background load here; a project with a world base and a terrain
        // layer also reaches the layer branch below.
        if (project.base == BaseMapType.WORLD_MAP) loadBase();
        // Procedural terrain and a terrain layer are opened in later event-thread tasks, after the
        // constructor has returned; the two are alternatives, procedural taking precedence.
        if (project.base == BaseMapType.PROCEDURAL)
            SwingUtilities.invokeLater(this::openTerrain);   // после показа окна
        else if (project.terrainLayer)
            SwingUtilities.invokeLater(this::openTerrainLayer);
    }

    // ── Шапка: режимы и виды, всё одной строкой ──────────────────────────────────

    private JComponent buildToolbar() {
        // One toolbar row: actions and view buttons flowing on the left, the base badge pinned to
        // the right.
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(Map3DTheme.panel());
        bar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Map3DTheme.border()),
                new EmptyBorder(6, 8, 6, 8)));

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        left.setOpaque(false);

        JButton back = Map3DTheme.button(Map3DLang.t("tb.back"));
        back.setToolTipText(Map3DLang.t("tb.back.tip"));
        // Back closes the editor through the same path as the window's close button, including the
        // unsaved-changes question.
        back.addActionListener(e -> requestClose());

        JButton save = Map3DTheme.primary(Map3DLang.t("tb.save"));
        save.setToolTipText(Map3DLang.t("tb.save.tip"));
        save.addActionListener(e -> save());

        gridToggle = Map3DTheme.toggle(Map3DLang.t("tb.grid"));
        gridToggle.setToolTipText(Map3DLang.t("tb.grid.tip"));
        // Both toggles start from the saved project flags; their actions go through setGridVisible
        // and setAxesVisible, which also update the inspector checkboxes.
        gridToggle.setSelected(project.gridVisible);
        gridToggle.addActionListener(e -> setGridVisible(gridToggle.isSelected()));

        axesToggle = Map3DTheme.toggle(Map3DLang.t("tb.axes"));
        axesToggle.setToolTipText(Map3DLang.t("tb.axes.tip"));
        axesToggle.setSelected(project.axesVisible);
        axesToggle.addActionListener(e -> setAxesVisible(axesToggle.isSelected()));

        JButton reset = Map3DTheme.button(Map3DLang.t("tb.reset"));
        reset.setToolTipText(Map3DLang.t("tb.reset.tip"));
        // Each camera button hands keyboard focus back to the canvas after moving the view.
        reset.addActionListener(e -> { app.resetCamera(); canvasPanel.focusCanvas(); });
        JButton top = Map3DTheme.button(Map3DLang.t("tb.top"));
        top.setToolTipText(Map3DLang.t("tb.top.tip"));
        top.addActionListener(e -> { app.topView(); canvasPanel.focusCanvas(); });
        JButton origin = Map3DTheme.button(Map3DLang.t("tb.focus"));
        origin.setToolTipText(Map3DLang.t("tb.focus.tip"));
        origin.addActionListener(e -> { app.focusOrigin(); canvasPanel.focusCanvas(); });

        left.add(back);
        left.add(save);
        left.add(separator());
        left.add(gridToggle);
        left.add(axesToggle);
        left.add(separator());
        left.add(reset);
        left.add(top);
        left.add(origin);
        left.add(separator());
        left.add(buildSpeedControl());

        // Badge with the base type and label; refreshBaseUi rewrites its text whenever the base
        // changes or finishes loading.
        baseBadge = new JLabel(badgeText());
        baseBadge.setFont(new Font("Arial", Font.BOLD, 11));
        baseBadge.setForeground(Map3DTheme.accent());
        baseBadge.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Map3DTheme.border(), 1),
                new EmptyBorder(4, 10, 4, 10)));
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        right.setOpaque(false);
        right.add(baseBadge);

        bar.add(left, BorderLayout.CENTER);
        bar.add(right, BorderLayout.EAST);
        return bar;
    }

    /** Скорость полёта: экспоненциальный ползунок 1…5000 км/ч с подписью. */
    private JComponent buildSpeedControl() {
        // Label, slider and value label; the slider runs 0 to 1000 and sliderToKmh maps it onto 1
        // to 5000 km/h.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        p.setOpaque(false);
        JLabel l = Map3DTheme.label(Map3DLang.t("tb.speed"));
        // The saved speed is turned back into a slider position so the slider starts where the
        // project left it.
        int pos = kmhToSlider(project.flySpeedKmh);
        JSlider sl = new JSlider(0, 1000, pos);
        sl.setOpaque(false);
        // The slider never takes keyboard focus from a click.
        sl.setFocusable(false);
        sl.setPreferredSize(new java.awt.Dimension(130, 22));
        JLabel v = Map3DTheme.label(kmhText(project.flySpeedKmh));
        v.setPreferredSize(new java.awt.Dimension(78, 20));
        sl.setToolTipText(Map3DLang.t("tb.speed.tip"));
        // Each move writes the rounded speed to the label, the project and the app, and flags a
        // camera change rather than dirty, so a speed change alone is saved quietly on close.
        sl.addChangeListener(e -> {
            double kmh = sliderToKmh(sl.getValue());
            v.setText(kmhText(kmh));
            project.flySpeedKmh = kmh;
            app.setFlySpeedKmh(kmh);
            cameraChanged = true;
        });
        // The app receives the saved speed once here, before any slider change.
        app.setFlySpeedKmh(project.flySpeedKmh);
        p.add(l);
        p.add(sl);
        p.add(v);
        return p;
    }

    /** Экспонента 1…5000 с округлением по величине. */
    private static double sliderToKmh(int s) {
        // Logarithmic mapping: s=0 gives 1, s=1000 gives 5000, s=500 gives √5000≈70.7. Rounding
        // depends on size: under 10 to 0.1, under 100 to whole numbers, otherwise to tens, so
        // s=200 gives 5.5, s=500 gives 71 and s=800 gives about 910.3, shown as 910.
        double lo = Math.log(1), hi = Math.log(5000);
        double kmh = Math.exp(lo + (hi - lo) * s / 1000);
        return kmh < 10 ? Math.round(kmh * 10) / 10.0
                : kmh < 100 ? Math.round(kmh) : Math.round(kmh / 10) * 10.0;
    }

    private static int kmhToSlider(double kmh) {
        double lo = Math.log(1), hi = Math.log(5000);
        // Inverse of sliderToKmh: 100 km/h gives 1000·ln100/ln5000 ≈ 540.7, rounded to 541; speeds
        // below 1, including zero or negative, are clamped to 1 and map to 0.
        return (int)Math.round(1000 * (Math.log(Math.max(1, kmh)) - lo) / (hi - lo));
    }

    private static String kmhText(double kmh) {
        // Below 10 km/h one decimal, otherwise a whole number with comma grouping from the root
        // locale: 5.5 becomes "5.5 km/h" and 5000 becomes "5,000 km/h".
        String k = kmh < 10 ? String.format(java.util.Locale.ROOT, "%.1f", kmh)
                : String.format(java.util.Locale.ROOT, "%,.0f", kmh);
        return k + " km/h";
    }

    /**
     * Thin vertical line, 8×22 pixels, between toolbar groups.
     */
    private static JComponent separator() {
        JSeparator s = new JSeparator(JSeparator.VERTICAL);
        s.setPreferredSize(new java.awt.Dimension(8, 22));
        s.setForeground(Map3DTheme.border());
        return s;
    }

    // ── Рабочая область: дерево сцены | журнал + канвас ─────────────────────────

    private JComponent buildBody() {
        /* Канвас сверху, журнал снизу. */
        JScrollPane consoleScroll = new JScrollPane(console);
        // Initial console height of 120 pixels; the split pane's resize weight gives extra height
        // to the canvas.
        consoleScroll.setPreferredSize(new java.awt.Dimension(100, 120));
        consoleScroll.setBorder(BorderFactory.createMatteBorder(
                1, 0, 0, 0, Map3DTheme.border()));
        // Vertical split: 3D canvas on top, scrollable console below, divider starting 600 pixels
        // down.
        JSplitPane centerV = new JSplitPane(JSplitPane.VERTICAL_SPLIT, canvasPanel, consoleScroll);
        centerV.setDividerLocation(600);
        centerV.setResizeWeight(1.0);   // лишняя высота отдаётся 3D-виду, не консоли
        centerV.setBorder(null);
        centerV.setDividerSize(5);

        // Инструменты — поверх дерева сцены.
        JPanel leftCol = new JPanel(new BorderLayout());
        // The left column stacks the tool panel above the scene tree and keeps a minimum width of
        // 220 pixels.
        leftCol.setBackground(Map3DTheme.panel());
        leftCol.add(buildToolPanel(), BorderLayout.NORTH);
        leftCol.add(buildOutliner(), BorderLayout.CENTER);
        leftCol.setMinimumSize(new java.awt.Dimension(220, 100));

        // Left split: tool column and tree at 270 pixels, then the canvas-and-console split.
        JSplitPane left = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftCol, centerV);
        left.setDividerLocation(270);
        left.setBorder(null);
        left.setDividerSize(5);

        // Outer split adds the inspector column on the right.
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                left, buildInspector());
        // Resize weight 1 gives all extra width to the left part, so the inspector keeps its width
        // when the window grows.
        main.setResizeWeight(1.0);
        main.setDividerLocation(1020);
        main.setBorder(null);
        main.setDividerSize(5);
        return main;
    }

    // ── Дерево сцены: корень — карта, под ним базовая карта и таблица объектов ───

    private JComponent buildOutliner() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(Map3DTheme.panel());
        JLabel title = Map3DTheme.section(Map3DLang.t("outliner.title"));
        title.setBorder(new EmptyBorder(8, 10, 6, 10));
        p.add(title, BorderLayout.NORTH);

        // Node values are the marker objects, compared by identity in the renderer, tooltips and
        // selection code.
        mapTreeNode = new DefaultMutableTreeNode(MAP_NODE);
        baseTreeNode = new DefaultMutableTreeNode(BASE_NODE);
        objectsTreeNode = new DefaultMutableTreeNode(OBJECTS_NODE);
        mapTreeNode.add(baseTreeNode);
        mapTreeNode.add(objectsTreeNode);
        // The model is kept so rows can be repainted and the objects subtree rebuilt without
        // recreating the tree.
        treeModel = new DefaultTreeModel(mapTreeNode);
        // The tree subclass overrides getToolTipText so each row shows its own hint.
        tree = new JTree(treeModel) {
            /* Подсказка для узла под курсором. */
            @Override public String getToolTipText(java.awt.event.MouseEvent e) {
                // Hovering empty space below the rows gives no tooltip.
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path == null) return null;
                Object uo = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
                if (uo == BASE_NODE) return project.base.description();
                if (uo == OBJECTS_NODE) return Map3DLang.t("outliner.objects.tip");
                // Object rows show the kind name of the object found by id through objEd; an id
                // objEd no longer knows gives no tooltip.
                if (uo instanceof ObjRef r) {
                    MapObject o = objEd.get(r.id());
                    return o == null ? null : Map3DLang.t("obj.kind." + o.kind.name());
                }
                return null;
            }
        };
        // Registration with the shared tooltip manager makes Swing call the overridden
        // getToolTipText.
        javax.swing.ToolTipManager.sharedInstance().registerComponent(tree);
        tree.setRootVisible(true);
        tree.setShowsRootHandles(true);
        tree.setBackground(Map3DTheme.panel());
        tree.setRowHeight(24);
        tree.setBorder(new EmptyBorder(4, 6, 4, 6));
        // Renderer that replaces the text and colour of each row from its marker or ObjRef, with
        // no icons.
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
            @Override public Component getTreeCellRendererComponent(JTree t, Object v, boolean sel,
                    boolean exp, boolean leaf, int row, boolean focus) {
                JLabel c = (JLabel)super.getTreeCellRendererComponent(t, v, sel, exp, leaf, row, focus);
                c.setIcon(null);
                // Nodes other than DefaultMutableTreeNode get a null user object and keep the
                // default text.
                Object uo = v instanceof DefaultMutableTreeNode n ? n.getUserObject() : null;
                Color fg = Map3DTheme.fg();
                if (uo == MAP_NODE) {
                    c.setText("🗺  " + project.name);
                    c.setFont(c.getFont().deriveFont(Font.BOLD));
                } else if (uo == BASE_NODE) {
                    // The base row shows the loaded world's name, or baseLabel while nothing is
                    // loaded or the base is not a world map.
                    c.setText(project.base.icon + "  "
                            + Map3DLang.f("outliner.base",
                                    worldBase != null ? worldBase.name() : baseLabel()));
                    c.setFont(c.getFont().deriveFont(Font.PLAIN));
                } else if (uo == OBJECTS_NODE) {
                    // The count is project.objects.size(), the top-level objects only; group
                    // members are not counted.
                    c.setText("📦  " + Map3DLang.f("outliner.objects.n", project.objects.size()));
                    c.setFont(c.getFont().deriveFont(Font.PLAIN));
                    fg = Map3DTheme.fgMuted();
                } else if (uo instanceof ObjRef r) {
                    MapObject o = r.obj();   // объект откуда угодно из иерархии
                    c.setText(o == null ? "?" : o.displayName());
                    c.setFont(c.getFont().deriveFont(Font.PLAIN));
                    // Hidden objects and nested group rows are drawn in the muted colour to set
                    // them apart from visible top-level objects.
                    if (o != null && !o.visible) fg = Map3DTheme.fgMuted();
                    if (r.child()) fg = Map3DTheme.fgMuted();
                }
                // Selected rows use the accent colour on the dark theme and a fixed brown on the
                // light theme; other rows keep the colour chosen above.
                c.setForeground(sel ? (Map3DTheme.dark() ? Map3DTheme.accent()
                        : new Color(150, 90, 20)) : fg);
                return c;
            }
        };
        renderer.setBackgroundNonSelectionColor(Map3DTheme.panel());
        renderer.setBackgroundSelectionColor(Map3DTheme.panelAlt());
        renderer.setBorderSelectionColor(Map3DTheme.accent());
        tree.setCellRenderer(renderer);
        // Discontiguous selection allows ctrl-click multi-select of several objects.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        // Ignored while syncingTree is set, so selection applied from objEd does not bounce back
        // into it.
        tree.addTreeSelectionListener(e -> { if (!syncingTree) treeSelectionChanged(); });
        tree.addMouseListener(new MouseAdapter() {
            // The popup check runs on both press and release because the popup trigger comes on
            // either event depending on the platform.
            @Override public void mousePressed(MouseEvent e) { maybeTreeMenu(e); }
            @Override public void mouseReleased(MouseEvent e) { maybeTreeMenu(e); }
            @Override public void mouseClicked(MouseEvent e) {
                // Double left click on an object row frames the current selection in the 3D view;
                // double clicks on other rows are ignored.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    TreePath tp = tree.getPathForLocation(e.getX(), e.getY());
                    if (tp != null && ((DefaultMutableTreeNode)tp.getLastPathComponent())
                            .getUserObject() instanceof ObjRef) frameSelection();
                }
            }
        });
        // Starting with the map node selected fires the selection listener, which gives objEd an
        // empty selection and shows the map card.
        tree.setSelectionPath(new TreePath(mapTreeNode.getPath()));

        JScrollPane sp = new JScrollPane(tree);
        sp.setBorder(null);
        sp.getViewport().setBackground(Map3DTheme.panel());
        p.add(sp, BorderLayout.CENTER);
        p.setMinimumSize(new java.awt.Dimension(180, 100));
        return p;
    }

    // ── Инспектор: по одной карточке на выбранное в дереве ───────────────────────

    private JComponent buildInspector() {
        // Column with a section title over a vertical-only scroll pane holding the card panel.
        JPanel outer = new JPanel(new BorderLayout());
        outer.setBackground(Map3DTheme.panel());
        JLabel title = Map3DTheme.section(Map3DLang.t("insp.title"));
        title.setBorder(new EmptyBorder(8, 12, 6, 12));
        outer.add(title, BorderLayout.NORTH);

        inspectorHost.setBackground(Map3DTheme.panel());
        // Card order does not matter; refreshInspector picks cards by their names.
        inspectorHost.add(buildMapInspector(), "map");
        baseCard.setBackground(Map3DTheme.panel());
        // The base card is filled from the current base type now and rebuilt by refreshBaseUi on
        // each base change.
        rebuildBaseInspector();
        inspectorHost.add(baseCard, "base");
        inspectorHost.add(objInsp.component(), "objects");
        /* Панель кисти рельефа — отдельная карточка инспектора. */
        brushPanel = new TerrainBrushPanel(brushSettings, new TerrainBrushPanel.Host() {
            // Each change in the brush panel is passed straight to the app, which paints with
            // these settings.
            @Override public void brushChanged(TerrainBrush.Settings s) { app.setTerrainBrush(s); }
            @Override public void undoTerrain() { terrainUndo(); }
            @Override public void redoTerrain() { terrainRedo(); }
            // The brush panel asks about undo and redo through these methods, reading the same
            // stacks as the toolbar buttons.
            @Override public boolean canUndoTerrain() { return !tUndo.isEmpty(); }
            @Override public boolean canRedoTerrain() { return !tRedo.isEmpty(); }
        });
        // The app gets the starting brush settings before any stroke can happen.
        app.setTerrainBrush(brushSettings);
        inspectorHost.add(brushPanel.component(), "brush");

        /* Только вертикальная прокрутка; ширина карточек следует за шириной колонки. */
        JPanel hostWrap = new WidthTrackingPanel();
        hostWrap.setBackground(Map3DTheme.panel());
        // Placing the cards at NORTH keeps them at their preferred height instead of stretching
        // them to the viewport.
        hostWrap.add(inspectorHost, BorderLayout.NORTH);
        // Horizontal scrolling is turned off, and WidthTrackingPanel makes the cards follow the
        // viewport width.
        JScrollPane sp = new JScrollPane(hostWrap,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(null);
        sp.getViewport().setBackground(Map3DTheme.panel());
        outer.add(sp, BorderLayout.CENTER);
        outer.setPreferredSize(new java.awt.Dimension(340, 100));
        outer.setMinimumSize(new java.awt.Dimension(280, 100));
        return outer;
    }

    /** Панель с шириной по окну прокрутки: содержимое не раздувается по горизонтали. */
    private static final class WidthTrackingPanel extends JPanel implements javax.swing.Scrollable {
        /**
         * Scrollable panel that takes the viewport's width but keeps its own height.
         */
        WidthTrackingPanel() { super(new BorderLayout()); }
        public java.awt.Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        /**
         * Arrow-key and wheel scrolling move 16 pixels per step.
         */
        public int getScrollableUnitIncrement(Rectangle r, int o, int d) { return 16; }
        /**
         * Page scrolling moves the visible height minus 32 pixels, at least 16: a 400-pixel
         * viewport pages by 368.
         */
        public int getScrollableBlockIncrement(Rectangle r, int o, int d) {
            return Math.max(16, r.height - 32);
        }
        /**
         * Tracking the viewport width squeezes content to the column width, so wide forms wrap or
         * shrink rather than scroll sideways.
         */
        public boolean getScrollableTracksViewportWidth() { return true; }
        /**
         * Not tracking the height lets a card taller than the viewport scroll vertically.
         */
        public boolean getScrollableTracksViewportHeight() { return false; }
    }

    // ── Хелперы форм: подпись + виджет или виджет на всю ширину ─────────────────

    private JPanel newForm() {
        // Two-column GridBag form used by the map, base and terrain cards, with 12-pixel side and
        // bottom padding.
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(Map3DTheme.panel());
        p.setBorder(new EmptyBorder(0, 12, 12, 12));
        return p;
    }

    /** Строка «подпись — поле» с единой колонкой подписей. */
    private static void row(JPanel p, int r, String label, JComponent c) {
        /* Поля ввода, комбобоксы и спиннеры получают единый предпочтительный размер. */
        if (c instanceof JComboBox || c instanceof JSpinner || c instanceof JTextField) {
            // Keeps the component's natural height and fixes only the width hints.
            int h = c.getPreferredSize().height;
            c.setMinimumSize(new java.awt.Dimension(60, h));
            // A fixed 110-pixel preferred width stops long content from widening the column;
            // weightx 1 and horizontal fill then stretch the field to the form's width, with 60
            // pixels as the minimum.
            c.setPreferredSize(new java.awt.Dimension(110, h));
        }
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r;
        g.insets = new Insets(3, 0, 3, 6);
        g.anchor = GridBagConstraints.WEST;
        // Label column gets no extra width, so every label in a form lines up in one column as
        // wide as the longest label.
        g.gridx = 0; g.weightx = 0;
        p.add(Map3DTheme.label(label), g);
        // Field column takes all spare width and fills it horizontally, with no right gap.
        g.gridx = 1; g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL;
        g.insets = new Insets(3, 0, 3, 0);
        p.add(c, g);
    }

    /** Строка с виджетом на всю ширину (секция, кнопка, чекбокс). */
    private static void full(JPanel p, int r, JComponent c) {
        // Spans both columns and stretches across the form.
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r; g.gridx = 0; g.gridwidth = 2; g.weightx = 1;
        g.fill = GridBagConstraints.HORIZONTAL; g.anchor = GridBagConstraints.WEST;
        g.insets = new Insets(3, 0, 3, 0);
        p.add(c, g);
    }

    /** Пружина внизу — прижимает формы к верху вместо равномерного растягивания. */
    private static void glue(JPanel p, int r) {
        GridBagConstraints g = new GridBagConstraints();
        // Weight y 1 makes this last cell take all spare height, pushing the rows above to the
        // top.
        g.gridy = r; g.weighty = 1;
        p.add(Box.createGlue(), g);
    }

    /** HTML с переносом по словам — JLabel не переносит обычный текст сам. */
    private static String wrap(String html) {
        // Fixed 200-pixel CSS width makes the label wrap its text inside the narrow inspector.
        return "<html><body style='width:200px'>" + html + "</body></html>";
    }

    /** Инспектор сцены: карта, вид, камера. */
    private JPanel buildMapInspector() {
        // Map card: name and base type, grid, axes and sky settings, then camera readouts and
        // buttons; rows are numbered with a running counter r.
        JPanel p = newForm();
        int r = 0;
        full(p, r++, Map3DTheme.section(Map3DLang.t("insp.map")));
        nameF = new JTextField(project.name);
        Map3DTheme.field(nameF);
        // Document listener so the name updates on each keystroke, not only on Enter.
        nameF.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            private void changed() {
                // Ignored during programmatic field updates so they are not taken as user edits.
                if (updatingUi) return;
                String n = nameF.getText().trim();
                // A blank or unchanged name is ignored, so clearing the field keeps the last
                // non-blank name in the project.
                if (!n.isEmpty() && !n.equals(project.name)) {
                    project.name = n;
                    // Repaints the root row so the tree shows the new name at once.
                    treeModel.nodeChanged(mapTreeNode);
                    markDirty();
                }
            }
            @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { changed(); }
            @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { changed(); }
            @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { changed(); }
        });
        row(p, r++, Map3DLang.t("insp.name"), nameF);
        baseMapL = Map3DTheme.label(project.base.icon + "  " + baseLabel());
        row(p, r++, Map3DLang.t("insp.base"), baseMapL);

        full(p, r++, Map3DTheme.section(Map3DLang.t("insp.view")));
        gridCb = new JCheckBox(Map3DLang.t("insp.grid.visible"), project.gridVisible);
        Map3DTheme.check(gridCb);
        // The checkbox acts only on user clicks and goes through the same setter as the toolbar
        // toggle, keeping the two in step.
        gridCb.addActionListener(e -> { if (!updatingUi) setGridVisible(gridCb.isSelected()); });
        full(p, r++, gridCb);

        // Cell size from 0.01 to 10000 in steps of 0.5; each change is sent to the app with the
        // current cell count.
        gridSizeSp = new JSpinner(new SpinnerNumberModel(project.gridSize, 0.01, 10000.0, 0.5));
        gridSizeSp.addChangeListener(e -> {
            if (updatingUi) return;
            project.gridSize = ((Number)gridSizeSp.getValue()).doubleValue();
            app.setGrid(project.gridSize, project.gridCells);
            markDirty();
        });
        Map3DTheme.spinner(gridSizeSp);
        row(p, r++, Map3DLang.t("insp.grid.size"), gridSizeSp);
        // Cell count from 2 to 2000 in steps of 10; the same app call as the size spinner redraws
        // the grid.
        gridCellsSp = new JSpinner(new SpinnerNumberModel(project.gridCells, 2, 2000, 10));
        gridCellsSp.addChangeListener(e -> {
            if (updatingUi) return;
            project.gridCells = ((Number)gridCellsSp.getValue()).intValue();
            app.setGrid(project.gridSize, project.gridCells);
            markDirty();
        });
        Map3DTheme.spinner(gridCellsSp);
        row(p, r++, Map3DLang.t("insp.grid.cells"), gridCellsSp);

        axesCb = new JCheckBox(Map3DLang.t("insp.axes.visible"), project.axesVisible);
        Map3DTheme.check(axesCb);
        axesCb.addActionListener(e -> { if (!updatingUi) setAxesVisible(axesCb.isSelected()); });
        full(p, r++, axesCb);

        // The button face itself shows the sky colour; paintSkySwatch colours it and picks a
        // readable text colour.
        skySwatch = Map3DTheme.button(Map3DLang.t("insp.sky.pick"));
        skySwatch.addActionListener(e -> pickSky());
        JButton skyReset = Map3DTheme.button(Map3DLang.t("insp.sky.reset"));
        // Reset uses a fixed default colour; setSky does nothing when the colour is already that
        // value.
        skyReset.addActionListener(e -> setSky(0x9EC4E6));
        JPanel skyRow = new JPanel(new java.awt.GridLayout(1, 2, 6, 0));
        skyRow.setOpaque(false);
        skyRow.add(skySwatch);
        skyRow.add(skyReset);
        row(p, r++, Map3DLang.t("insp.sky"), skyRow);
        // The swatch is painted once here; setSky repaints it on each change.
        paintSkySwatch();

        full(p, r++, Map3DTheme.section(Map3DLang.t("insp.camera")));
        // A single space keeps the label's height until the first camera report fills it.
        camPosL = Map3DTheme.muted(" ");
        camTargetL = Map3DTheme.muted(" ");
        row(p, r++, Map3DLang.t("insp.cam.pos"), camPosL);
        row(p, r++, Map3DLang.t("insp.cam.target"), camTargetL);
        JPanel camBtns = new JPanel(new java.awt.GridLayout(1, 2, 6, 0));
        camBtns.setOpaque(false);
        JButton reset = Map3DTheme.button(Map3DLang.t("tb.reset"));
        reset.addActionListener(e -> { app.resetCamera(); canvasPanel.focusCanvas(); });
        JButton top = Map3DTheme.button(Map3DLang.t("tb.top"));
        top.addActionListener(e -> { app.topView(); canvasPanel.focusCanvas(); });
        camBtns.add(reset);
        camBtns.add(top);
        full(p, r++, camBtns);

        // Blank row as vertical spacing before the closing hint.
        full(p, r++, Map3DTheme.muted(" "));
        full(p, r++, Map3DTheme.muted(wrap(Map3DLang.t("insp.axes.tip"))));
        glue(p, r);
        return p;
    }

    private String baseLabel() {
        // World base with a loaded world: the label loses a trailing parenthesised part, from its
        // first "(" when it ends in ")", and gets " — " plus the world name, so "Map (import)"
        // with world "City" becomes "Map — City". A procedural base with parameters appends its
        // seed.
        if (project.base == BaseMapType.WORLD_MAP && worldBase != null)
            return project.base.label().replaceAll("\\s*\\(.*\\)$", "") + " — " + worldBase.name();
        if (project.base == BaseMapType.PROCEDURAL && project.terrain != null)
            return project.base.label() + " — seed " + project.terrain.seed;
        return project.base.label();
    }

    /**
     * Badge text: base icon, the localised "base" caption, a colon and baseLabel.
     */
    private String badgeText() {
        return project.base.icon + "  " + Map3DLang.t("insp.base") + ": " + baseLabel();
    }

    /** Полное обновление шапки и узла базовой карты после смены типа/импорта/загрузки. */
    private void refreshBaseUi() {
        // Each target is skipped while it does not exist yet, then the whole base card is rebuilt
        // for the current base.
        if (baseBadge != null) baseBadge.setText(badgeText());
        if (baseMapL != null) baseMapL.setText(project.base.icon + "  " + baseLabel());
        if (treeModel != null) treeModel.nodeChanged(baseTreeNode);
        rebuildBaseInspector();
    }

    private void rebuildBaseInspector() {
        // The card is emptied and refilled, so every label and spinner in it is new after each
        // call.
        baseCard.removeAll();
        baseCard.add(buildBaseInspector(), BorderLayout.NORTH);
        baseCard.revalidate();
        baseCard.repaint();
    }

    /** Инспектор базовой карты: источник, видимость, лоды, кнопки обзора. */
    private JPanel buildBaseInspector() {
        // Base card chosen by base type: empty space gets import, procedural and terrain-layer
        // controls; procedural goes to buildTerrainInspector; a world base gets the info, ground,
        // layer, transform, level-of-detail, stats and action sections.
        JPanel p = newForm();
        int r = 0;
        full(p, r++, Map3DTheme.section(Map3DLang.t("insp.base.title")));
        row(p, r++, Map3DLang.t("insp.base.type"),
                Map3DTheme.label(project.base.icon + "  " + project.base.label()));
        full(p, r++, Map3DTheme.muted(wrap(project.base.description())));

        /* Сброс ссылок на лейблы: карточка пересобирается, старые лейблы больше не показаны. */
        baseProgressL = statPendingL = statMemL = statTrisL = statCellsL = tStatLevelsL = tStatShownL = null;

        // Empty-space base: two switch buttons and the terrain-layer section, then it returns
        // early with no stats labels, so the stats methods skip the card.
        if (project.base == BaseMapType.AIR) {
            full(p, r++, Map3DTheme.muted(" "));
            JButton imp = Map3DTheme.primary(Map3DLang.t("wb.import.air"));
            imp.addActionListener(e -> changeBase());
            full(p, r++, imp);
            JButton proc = Map3DTheme.primary(Map3DLang.t("pt.toproc"));
            proc.addActionListener(e -> switchToProcedural());
            full(p, r++, proc);
            r = terrainLayerSection(p, r);
            glue(p, r);
            return p;
        }
        // The procedural card continues in the same form from the current row.
        if (project.base == BaseMapType.PROCEDURAL) return buildTerrainInspector(p, r);

        full(p, r++, Map3DTheme.section(Map3DLang.t("wb.section.info")));
        // Shows the loading text when the card is rebuilt mid-load; setBaseProgress later writes
        // into this label.
        baseProgressL = Map3DTheme.muted(baseLoading ? Map3DLang.t("wb.loading") : " ");
        full(p, r++, baseProgressL);
        // Local copy so all the rows below describe the same world even if the field changes.
        WorldBase w = worldBase;
        if (w != null) {
            row(p, r++, Map3DLang.t("wb.name"), Map3DTheme.label(w.name()));
            // Source details stored beside the imported data; "from" falls back to the project's
            // remembered source path when missing or not text.
            Map<String, Object> info = WorldBase.sourceInfo(project.baseDir());
            String from = info.get("from") instanceof String f ? f : project.baseSource;
            // Only the file name is shown, with the full path in the tooltip; a dash stands for an
            // unknown source.
            JLabel src = Map3DTheme.label(from == null || from.isEmpty()
                    ? "—" : new File(from).getName());
            src.setToolTipText(from);
            row(p, r++, Map3DLang.t("wb.source"), src);
            // The import time, when stored as a number, is read as epoch milliseconds and printed
            // in the default locale's short date and time form.
            if (info.get("importedAt") instanceof Number n)
                row(p, r++, Map3DLang.t("wb.importedAt"),
                        Map3DTheme.label(java.text.DateFormat.getDateTimeInstance(
                                java.text.DateFormat.SHORT, java.text.DateFormat.SHORT)
                                .format(new java.util.Date(n.longValue()))));
            full(p, r++, Map3DTheme.label(Map3DLang.t("wb.content")));
            full(p, r++, Map3DTheme.muted(Map3DLang.f("wb.content.v",
                    w.buildingCount(), w.roadCount(), w.areaCount())));
            // Bounds in metres; the size row shows both spans in kilometres, so a span from 0 to
            // 4200 reads as 4.2.
            double[] b = w.bounds();
            if (b != null)
                row(p, r++, Map3DLang.t("wb.size"), Map3DTheme.label(Map3DLang.f("wb.size.v",
                        (b[2] - b[0]) / 1000.0, (b[3] - b[1]) / 1000.0)));
            // Geographic origin printed with five decimals and a dot separator regardless of
            // locale.
            if (w.hasOrigin())
                row(p, r++, Map3DLang.t("wb.origin"), Map3DTheme.label(String.format(java.util.Locale.ROOT,
                        "%.5f, %.5f", w.originLat(), w.originLon())));
        }

        full(p, r++, Map3DTheme.section(Map3DLang.t("wb.section.ground")));
        JCheckBox groundCb = new JCheckBox(Map3DLang.t("wb.ground.show"), project.showGround);
        Map3DTheme.check(groundCb);
        // The ground toggle stores the flag, reapplies the ground layer and marks the project
        // unsaved.
        groundCb.addActionListener(e -> { project.showGround = groundCb.isSelected(); applyGround(); markDirty(); });
        full(p, r++, groundCb);
        // A loaded world with no origin or no ground tiles gets a note instead of the style
        // controls; while the world is not loaded yet the controls are shown.
        if (w != null && (!w.hasOrigin() || w.groundTiles().isEmpty())) {
            full(p, r++, Map3DTheme.muted(wrap(Map3DLang.t("wb.ground.none"))));
        } else {
            // Each style entry pairs an id at index 0 with a display name at index 1.
            java.util.List<String[]> styles = WorldGround.styles();
            javax.swing.JComboBox<String> styleCombo = new javax.swing.JComboBox<>();
            int sel = 0;
            // The project's own style wins; otherwise the world's default style, or an empty
            // string while no world is loaded.
            String effective = project.groundStyle != null && !project.groundStyle.isEmpty()
                    ? project.groundStyle : w == null ? "" : w.groundStyle();
            // Selects the entry whose id matches; with no match the first entry stays selected.
            for (int i = 0; i < styles.size(); i++) {
                styleCombo.addItem(styles.get(i)[1]);
                if (styles.get(i)[0].equals(effective)) sel = i;
            }
            if (styleCombo.getItemCount() > 0) styleCombo.setSelectedIndex(sel);
            JLabel attr = Map3DTheme.muted(wrap(WorldGround.attribution(effective)));
            // The attribution text follows the chosen style because different styles can need
            // different credits.
            styleCombo.addActionListener(e -> {
                int i = styleCombo.getSelectedIndex();
                if (i < 0 || i >= styles.size()) return;
                project.groundStyle = styles.get(i)[0];
                attr.setText(wrap(WorldGround.attribution(project.groundStyle)));
                applyGround();
                markDirty();
            });
            row(p, r++, Map3DLang.t("wb.ground.style"), styleCombo);
            // A saved detail of zero or less means the ground's default pixel size is used.
            int px = project.groundDetailPx > 0 ? project.groundDetailPx : WorldGround.defaultDetailPx();
            // Detail from 100 to 1200 pixels in steps of 20; each change reapplies the ground
            // layer.
            JSpinner pxSp = new JSpinner(new SpinnerNumberModel(px, 100, 1200, 20));
            Map3DTheme.spinner(pxSp);
            pxSp.setToolTipText(Map3DLang.t("wb.ground.detail.tip"));
            pxSp.addChangeListener(e -> {
                project.groundDetailPx = ((Number)pxSp.getValue()).intValue();
                applyGround();
                markDirty();
            });
            row(p, r++, Map3DLang.t("wb.ground.detail"), pxSp);
            full(p, r++, attr);
        }

        // The terrain-layer section sits between ground and transform and returns the next free
        // row.
        r = terrainLayerSection(p, r);

        full(p, r++, Map3DTheme.section(Map3DLang.t("bt.section")));
        // Rebuilt with the card, so refreshBaseTransformFields always reaches the spinners on
        // screen.
        baseTf = new JSpinner[5];
        // Only the second Euler component is shown and edited; an edit writes a rotation about
        // that single axis.
        double[] eu = MapObject.Xf.toEuler(project.baseRot);
        // Each row is {start value, minimum, maximum, step}: X and Z within ±1e6 m, Y within ±1e5
        // m, rotation ±360°, scale 0.01 to 100.
        double[][] init = {
            {project.basePos[0], -1e6, 1e6, 1.0},
            {project.basePos[1], -1e5, 1e5, 0.5},
            {project.basePos[2], -1e6, 1e6, 1.0},
            {eu[1], -360, 360, 1.0},
            {project.baseScale[0], 0.01, 100, 0.05}
        };
        String[] lbl = {"X (m)", "Y (m)", "Z (m)", Map3DLang.t("bt.rot"), Map3DLang.t("bt.scale")};
        for (int i = 0; i < 5; i++) {
            final int k = i;
            // The start value is clamped into the spinner's range, so a saved height of 2e5 shows
            // as 1e5.
            JSpinner sp = new JSpinner(new SpinnerNumberModel(
                    Math.max(init[i][1], Math.min(init[i][2], init[i][0])),
                    init[i][1], init[i][2], init[i][3]));
            // Up to three decimals and no trailing zeros.
            sp.setEditor(new JSpinner.NumberEditor(sp, "0.###"));
            Map3DTheme.spinner(sp);
            // Ignored during refreshBaseTransformFields; a user change records an undo checkpoint
            // keyed by field, "base0" to "base4", then writes the value.
            sp.addChangeListener(e -> {
                if (updatingUi) return;
                objEd.checkpointCoalesced("base" + k);
                double v = ((Number)sp.getValue()).doubleValue();
                // Fields 0–2 set one position coordinate, field 3 rebuilds the rotation, field 4
                // sets the same scale on all three axes.
                if (k < 3) project.basePos[k] = v;
                else if (k == 3) project.baseRot = MapObject.Xf.fromEuler(0, v, 0);
                else project.baseScale = new double[]{v, v, v};
                app.setBaseTransform(project.basePos, project.baseRot, project.baseScale);
                markDirty();
            });
            baseTf[i] = sp;
            row(p, r++, lbl[i], sp);
        }
        JButton resetT = Map3DTheme.button(Map3DLang.t("bt.reset"));
        // Reset records a checkpoint first so undo can restore the old transform, sets the
        // identity transform, then runs the shared base-state callback to update the app, spinners
        // and title.
        resetT.addActionListener(e -> {
            objEd.checkpoint();
            project.basePos = new double[]{0, 0, 0};
            project.baseRot = new double[]{0, 0, 0, 1};
            project.baseScale = new double[]{1, 1, 1};
            objEd.onBaseStateChanged.run();
        });
        full(p, r++, resetT);
        full(p, r++, Map3DTheme.muted(wrap(Map3DLang.t("bt.tip"))));

        full(p, r++, Map3DTheme.section(Map3DLang.t("wb.section.lod")));
        qualityCombo = new javax.swing.JComboBox<>(new String[]{
                Map3DLang.t("wb.q.0"), Map3DLang.t("wb.q.1"),
                Map3DLang.t("wb.q.2"), Map3DLang.t("wb.q.3"),
                Map3DLang.t("wb.q.custom")});
        // A negative quality means custom and selects the last entry; saved values above 3 show as
        // the highest preset.
        qualityCombo.setSelectedIndex(project.quality < 0 ? 4 : Math.min(3, project.quality));
        // Only the four presets act here; choosing the custom entry by hand changes nothing.
        qualityCombo.addActionListener(e -> {
            if (updatingUi) return;
            final int q = qualityCombo.getSelectedIndex();
            if (q < 0 || q > 3) return;   // «Своё» ставится не руками, а из полей ниже
            // A preset row is {detail, mid, far} in metres and is copied into the project and the
            // three spinners.
            double[] pr = WorldBaseRenderer.PRESETS[q];
            project.quality = q;
            project.lodDetailM = pr[0];
            project.lodMidM = pr[1];
            project.lodFarM = pr[2];
            // The guard keeps the spinner listeners from treating these updates as manual edits
            // and switching the box to custom.
            updatingUi = true;
            try { lodDetailSp.setValue(pr[0]); lodMidSp.setValue(pr[1]); lodFarSp.setValue(pr[2]); }
            finally { updatingUi = false; }
            app.setBaseLod(project.lodDetailM, project.lodMidM, project.lodFarM);
            markDirty();
        });
        row(p, r++, Map3DLang.t("wb.quality"), qualityCombo);
        // Detail from 50 to 100000 m, mid from 50 to 200000 m, far from 0 to 1000000 m.
        lodDetailSp = new JSpinner(new SpinnerNumberModel(project.lodDetailM, 50, 100000, 50.0));
        lodMidSp = new JSpinner(new SpinnerNumberModel(project.lodMidM, 50, 200000, 100.0));
        lodFarSp = new JSpinner(new SpinnerNumberModel(project.lodFarM, 0.0, 1000000.0, 500.0));
        // One listener shared by all three spinners reads all of them, so any change writes a
        // consistent set.
        for (JSpinner sp : new JSpinner[]{lodDetailSp, lodMidSp, lodFarSp}) {
            Map3DTheme.spinner(sp);
            sp.addChangeListener(e -> {
                if (updatingUi) return;
                project.lodDetailM = ((Number)lodDetailSp.getValue()).doubleValue();
                // Mid is kept at least as large as detail: detail 800 with mid 500 stores mid 800;
                // the spinners themselves keep what the user typed.
                project.lodMidM = Math.max(project.lodDetailM,
                        ((Number)lodMidSp.getValue()).doubleValue());
                double far = ((Number)lodFarSp.getValue()).doubleValue();
                // Far at zero or below is stored as 0; otherwise it is kept at least at mid, so
                // detail 800, mid 500 and far 300 store far 800.
                project.lodFarM = far <= 0 ? 0 : Math.max(project.lodMidM, far);
                // A manual distance edit turns the quality into custom, and the box is switched to
                // the custom entry under the guard.
                project.quality = -1;
                updatingUi = true;
                try { qualityCombo.setSelectedIndex(4); }
                finally { updatingUi = false; }
                app.setBaseLod(project.lodDetailM, project.lodMidM, project.lodFarM);
                markDirty();
            });
        }
        row(p, r++, Map3DLang.t("wb.lod.detail"), lodDetailSp);
        row(p, r++, Map3DLang.t("wb.lod.mid"), lodMidSp);
        row(p, r++, Map3DLang.t("wb.lod.far"), lodFarSp);
        // Building visibility goes straight to the app and the project.
        JCheckBox bCb = new JCheckBox(Map3DLang.t("wb.show.buildings"), project.showBuildings);
        Map3DTheme.check(bCb);
        bCb.addActionListener(e -> {
            project.showBuildings = bCb.isSelected();
            app.setShowBuildings(project.showBuildings);
            markDirty();
        });
        full(p, r++, bCb);
        full(p, r++, Map3DTheme.muted(wrap(Map3DLang.t("wb.lod.tip"))));

        full(p, r++, Map3DTheme.section(Map3DLang.t("wb.section.stats")));
        // Filled by showBaseStats on each stats report while this card exists.
        statCellsL = Map3DTheme.muted(" ");
        statTrisL = Map3DTheme.muted(" ");
        statMemL = Map3DTheme.muted(" ");
        statPendingL = Map3DTheme.muted(" ");
        full(p, r++, statCellsL);
        full(p, r++, statTrisL);
        full(p, r++, statMemL);
        full(p, r++, statPendingL);

        full(p, r++, Map3DTheme.muted(" "));
        JButton frameAll = Map3DTheme.button(Map3DLang.t("wb.frame.all"));
        // Both framing buttons use the world's bounds and differ only in the boolean passed to
        // frameArea; without a loaded world they do nothing.
        frameAll.addActionListener(e -> { if (worldBase != null) { app.frameArea(worldBase.bounds(), false); canvasPanel.focusCanvas(); } });
        JButton frameCity = Map3DTheme.button(Map3DLang.t("wb.frame.city"));
        frameCity.addActionListener(e -> { if (worldBase != null) { app.frameArea(worldBase.bounds(), true); canvasPanel.focusCanvas(); } });
        JPanel frames = new JPanel(new java.awt.GridLayout(2, 1, 0, 6));
        frames.setOpaque(false);
        frames.add(frameAll);
        frames.add(frameCity);
        full(p, r++, frames);

        // Reimport reads the same source again; change opens a chooser for a new source.
        JButton reimport = Map3DTheme.button(Map3DLang.t("wb.reimport"));
        reimport.addActionListener(e -> reimportBase());
        JButton change = Map3DTheme.button(Map3DLang.t("wb.change"));
        change.addActionListener(e -> changeBase());
        JPanel acts = new JPanel(new java.awt.GridLayout(2, 1, 0, 6));
        acts.setOpaque(false);
        acts.add(reimport);
        acts.add(change);
        full(p, r++, acts);
        // Switching to procedural or back to empty space can discard this world base and both ask
        // first.
        JButton toProc = Map3DTheme.button(Map3DLang.t("pt.toproc"));
        toProc.addActionListener(e -> switchToProcedural());
        full(p, r++, toProc);
        JButton toAir = Map3DTheme.button(Map3DLang.t("wb.toair"));
        toAir.addActionListener(e -> backToAir());
        full(p, r++, toAir);

        glue(p, r);
        return p;
    }

    /** Карточка процедурного ландшафта: превью, параметры, качество, вода, статистика, кнопки. */
    private JPanel buildTerrainInspector(JPanel p, int r) {
        // Missing parameters are shown as defaults without being stored in the project.
        TerrainParams tp = project.terrain == null ? new TerrainParams() : project.terrain;
        full(p, r++, Map3DTheme.section(Map3DLang.t("pt.section")));
        // Local copy of the current terrain so the whole card describes one data set.
        TerrainData t = terrain;
        // The preview appears only when both data and picture exist; clicking it frames the whole
        // terrain.
        if (t != null && terrainPreview != null) {
            JLabel img = new JLabel(new ImageIcon(terrainPreview));
            img.setBorder(BorderFactory.createLineBorder(Map3DTheme.border(), 1));
            img.setToolTipText(Map3DLang.t("pt.frame.all"));
            img.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            img.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    app.frameTerrain(false);
                    canvasPanel.focusCanvas();
                }
            });
            JPanel imgWrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            imgWrap.setOpaque(false);
            imgWrap.add(img);
            full(p, r++, imgWrap);
        }
        JLabel seedL = Map3DTheme.label(String.valueOf(tp.seed));
        row(p, r++, Map3DLang.t("pt.seed"), seedL);
        // The terrain is square, so the same kilometre size is passed twice.
        row(p, r++, Map3DLang.t("pt.size"), Map3DTheme.label(Map3DLang.f("pt.size.v", tp.sizeKm, tp.sizeKm)));
        // Grid resolution shown twice for both axes, with the cell size in metres from the
        // parameters.
        row(p, r++, Map3DLang.t("pt.res"), Map3DTheme.label(
                Map3DLang.f("pt.res.v", tp.resolution, tp.resolution, tp.cellM())));
        // Height range as whole metres; a terrain with water also shows the water level.
        if (t != null) {
            String hv = t.hasWater
                    ? Map3DLang.f("pt.heights.v", (int)t.minH, (int)t.maxH, (int)t.waterLevel)
                    : Map3DLang.f("pt.heights.v.dry", (int)t.minH, (int)t.maxH);
            row(p, r++, Map3DLang.t("pt.heights"), Map3DTheme.label(hv));
            full(p, r++, Map3DTheme.label(Map3DLang.t("pt.content")));
            // Counts of rivers, tributaries and lakes and the land share come from the generator's
            // stats map through TerrainSetupDialog.num.
            full(p, r++, Map3DTheme.muted(Map3DLang.f("pt.content.v",
                    (int)TerrainSetupDialog.num(t.stats.get("rivers")),
                    (int)TerrainSetupDialog.num(t.stats.get("tributaries")),
                    (int)TerrainSetupDialog.num(t.stats.get("lakes")),
                    TerrainSetupDialog.num(t.stats.get("landPercent")))));
        } else {
            // No terrain yet: a note, "generating…" while busy, and a generate button that starts
            // from the shown parameters.
            full(p, r++, Map3DTheme.muted(wrap(terrainBusy
                    ? Map3DLang.t("tg.title") + "…" : Map3DLang.t("pt.none"))));
            JButton gen = Map3DTheme.primary(Map3DLang.t("pt.generate"));
            gen.addActionListener(e -> regenerateTerrain(tp));
            full(p, r++, gen);
        }
        // Edit opens the parameter dialog and regenerates; new seed keeps the parameters and draws
        // a new seed.
        JButton edit = Map3DTheme.primary(Map3DLang.t("pt.edit"));
        edit.addActionListener(e -> editTerrain());
        JButton newSeed = Map3DTheme.button(Map3DLang.t("pt.newseed"));
        newSeed.addActionListener(e -> newSeed());
        JPanel acts = new JPanel(new java.awt.GridLayout(2, 1, 0, 6));
        acts.setOpaque(false);
        acts.add(edit);
        acts.add(newSeed);
        full(p, r++, acts);

        full(p, r++, Map3DTheme.section(Map3DLang.t("pt.section.view")));
        // Four render quality presets with no custom entry, unlike the world base box.
        JComboBox<String> q = new JComboBox<>(new String[]{
                Map3DLang.t("wb.q.0"), Map3DLang.t("wb.q.1"),
                Map3DLang.t("wb.q.2"), Map3DLang.t("wb.q.3")});
        // Saved quality is clamped to 0–3 for display.
        q.setSelectedIndex(Math.max(0, Math.min(3, project.terrainQuality)));
        q.addActionListener(e -> {
            int i = q.getSelectedIndex();
            // Selecting the current entry again does nothing, so no spurious unsaved mark.
            if (i < 0 || i == project.terrainQuality) return;
            project.terrainQuality = i;
            app.setTerrainQuality(i);
            markDirty();
        });
        row(p, r++, Map3DLang.t("pt.quality"), q);
        JCheckBox waterCb = new JCheckBox(Map3DLang.t("pt.water"), project.showWater);
        Map3DTheme.check(waterCb);
        // The water box is disabled when the parameters generate no water.
        waterCb.setEnabled(tp.water);
        waterCb.addActionListener(e -> {
            project.showWater = waterCb.isSelected();
            app.setTerrainWater(project.showWater);
            markDirty();
        });
        full(p, r++, waterCb);
        // Filled by showTerrainStats while this card is shown.
        tStatShownL = Map3DTheme.muted(" ");
        tStatLevelsL = Map3DTheme.muted(" ");
        full(p, r++, tStatShownL);
        full(p, r++, tStatLevelsL);

        JButton frameAll = Map3DTheme.button(Map3DLang.t("pt.frame.all"));
        frameAll.addActionListener(e -> { app.frameTerrain(false); canvasPanel.focusCanvas(); });
        JButton frameClose = Map3DTheme.button(Map3DLang.t("pt.frame.close"));
        frameClose.addActionListener(e -> { app.frameTerrain(true); canvasPanel.focusCanvas(); });
        JPanel frames = new JPanel(new java.awt.GridLayout(2, 1, 0, 6));
        frames.setOpaque(false);
        frames.add(frameAll);
        frames.add(frameClose);
        // Framing buttons stay hidden until terrain data exists.
        frames.setVisible(t != null);
        full(p, r++, frames);

        full(p, r++, Map3DTheme.muted(" "));
        // Leaves the procedural world for an imported source through the same path as the world
        // base card.
        JButton change = Map3DTheme.button(Map3DLang.t("wb.import.air"));
        change.addActionListener(e -> changeBase());
        full(p, r++, change);
        JButton toAir = Map3DTheme.button(Map3DLang.t("wb.toair"));
        toAir.addActionListener(e -> backToAir());
        full(p, r++, toAir);

        glue(p, r);
        return p;
    }

    // ── Статус-бар внизу ─────────────────────────────────────────────────────────

    private JComponent buildStatusBar() {
        // Two lines: a fixed help text on top, base status and camera status below.
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(Map3DTheme.panel());
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Map3DTheme.border()),
                new EmptyBorder(3, 10, 3, 10)));
        camStatus = Map3DTheme.muted(" ");
        baseStatus = Map3DTheme.muted(" ");
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setOpaque(false);
        bottom.add(baseStatus, BorderLayout.CENTER);
        bottom.add(camStatus, BorderLayout.EAST);
        p.add(Map3DTheme.muted(Map3DLang.t("status.help")), BorderLayout.NORTH);
        p.add(bottom, BorderLayout.SOUTH);
        return p;
    }

    // ── Мост к Map3DApp ──────────────────────────────────────────────────────────

    private void wireApp() {
        // Every callback from the 3D app runs its work in an invokeLater task, so project fields
        // and Swing components are touched only on the event thread.
        app.setListener(new Map3DApp.Listener() {
            @Override public void onCameraChanged(double[] pos, double[] target, double dist,
                                                  double yawDeg, double pitchDeg) {
                SwingUtilities.invokeLater(() -> {
                    // Stores a copy, so the saved target does not depend on the array passed in.
                    project.camTarget = target.clone();
                    project.camDistance = dist;
                    project.camYawDeg = yawDeg;
                    project.camPitchDeg = pitchDeg;
                    cameraChanged = true;
                    // The localised format string is filled with dot-decimal numbers: position x,
                    // y, z and distance.
                    camStatus.setText(String.format(java.util.Locale.ROOT, Map3DLang.t("status.cam"),
                            pos[0], pos[1], pos[2], dist));
                    camPosL.setText(vec(pos));
                    camTargetL.setText(vec(target));
                });
            }
            // "grid" toggles the grid; "focus" frames the selection, or the origin when nothing is
            // selected; other keys are ignored.
            @Override public void onKey(String key) {
                if ("grid".equals(key)) SwingUtilities.invokeLater(() -> setGridVisible(!project.gridVisible));
                if ("focus".equals(key)) SwingUtilities.invokeLater(() -> {
                    if (!objEd.selectedObjects().isEmpty()) frameSelection(); else app.focusOrigin();
                });
            }
            // A click carries an object id or a base pick; sceneClicked decides which applies.
            @Override public void onSceneClick(String id, Object basePick, boolean shift) {
                SwingUtilities.invokeLater(() -> sceneClicked(id, basePick, shift));
            }
            @Override public void onBoxSelect(java.util.List<String> ids, boolean shift) {
                SwingUtilities.invokeLater(() -> objEd.boxSelect(ids, shift));
            }
            // Drag updates go to objEd with a flag for the final step of the drag.
            @Override public void onObjectsDragged(java.util.Map<String, double[][]> t, boolean done) {
                SwingUtilities.invokeLater(() -> objEd.dragged(t, done));
            }
            @Override public void onShortcut(String name) {
                SwingUtilities.invokeLater(() -> shortcut(name));
            }
            // A finished stroke goes onto the undo stack and clears redo; at 60 entries the oldest
            // stroke is dropped, so stroke 61 removes stroke 1.
            @Override public void onTerrainStroke(TerrainBrush.Edit e) {
                SwingUtilities.invokeLater(() -> {
                    tUndo.push(e);
                    while (tUndo.size() > 60) tUndo.removeLast();
                    tRedo.clear();
                    // The terrain is now newer than its file, so the next save writes it first.
                    terrainDirty = true;
                    markDirty();
                    refreshToolStates();
                });
            }
            // Stats reports are applied on the event thread and ignored after closing or when no
            // matching base is shown.
            @Override public void onBaseStats(WorldBaseRenderer.Stats st) {
                SwingUtilities.invokeLater(() -> showBaseStats(st));
            }
            @Override public void onTerrainStats(TerrainRenderer.Stats st) {
                SwingUtilities.invokeLater(() -> showTerrainStats(st));
            }
        });
    }

    /**
     * Three components with one decimal and dot separators: {1.234, 0, -5} becomes "1.2, 0.0,
     * -5.0".
     */
    private static String vec(double[] v) {
        return String.format(java.util.Locale.ROOT, "%.1f, %.1f, %.1f", v[0], v[1], v[2]);
    }

    /**
     * Chooses the visible card in priority order: the brush card while the terrain tool is active
     * with terrain loaded, the object card when objects are selected, the base card when the base
     * row or base selection is active, otherwise the map card; null checks cover calls during
     * construction.
     */
    private void refreshInspector() {
        if (currentTool == ObjectGizmo.Tool.TERRAIN && terrain != null && brushPanel != null) {
            inspectorCards.show(inspectorHost, "brush");
            return;
        }
        if (objEd != null && !objEd.selectedObjects().isEmpty()) {
            inspectorCards.show(inspectorHost, "objects");
            return;
        }
        Object uo = null;
        TreePath sel = tree == null ? null : tree.getSelectionPath();
        if (sel != null)
            uo = ((DefaultMutableTreeNode)sel.getLastPathComponent()).getUserObject();
        inspectorCards.show(inspectorHost,
                uo == BASE_NODE || (objEd != null && objEd.baseSelected()) ? "base" : "map");
    }

    // ── Реакции на изменения из вида и внешних событий ───────────────────────────

    private void setGridVisible(boolean v) {
        // Single path for the toolbar toggle, the inspector checkbox and the grid key: project,
        // app, both controls, unsaved mark.
        project.gridVisible = v;
        app.setGridVisible(v);
        // setSelected does not fire the action listeners used here, and the guard also keeps the
        // checkbox listener from acting on this change.
        updatingUi = true;
        try { gridToggle.setSelected(v); gridCb.setSelected(v); }
        finally { updatingUi = false; }
        markDirty();
    }

    private void setAxesVisible(boolean v) {
        // Same pattern as setGridVisible, applied to the axes.
        project.axesVisible = v;
        app.setAxesVisible(v);
        updatingUi = true;
        try { axesToggle.setSelected(v); axesCb.setSelected(v); }
        finally { updatingUi = false; }
        markDirty();
    }

    private void pickSky() {
        // The chooser starts from the current sky colour; cancelling returns null and changes
        // nothing.
        Color c = JColorChooser.showDialog(this, Map3DLang.t("insp.sky"),
                new Color(project.skyColor));
        // getRGB includes alpha in the top byte; the mask keeps the 24-bit RGB value the project
        // stores.
        if (c != null) setSky(c.getRGB() & 0xFFFFFF);
    }

    private void setSky(int rgb) {
        // Picking the current colour again does nothing, so the project is not marked unsaved.
        if (rgb == project.skyColor) return;
        project.skyColor = rgb;
        app.setSkyColor(rgb);
        // The canvas panel gets the same colour as its background, next to the app's sky.
        canvasPanel.setBackground(new Color(rgb));
        paintSkySwatch();
        markDirty();
    }

    private void paintSkySwatch() {
        Color c = new Color(project.skyColor);
        skySwatch.setBackground(c);
        /* Контраст подписи: на светлой заливке — тёмный текст, и наоборот */
        double lum = (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) / 255;
        skySwatch.setForeground(lum > 0.55 ? new Color(30, 30, 30) : Color.WHITE);
        // Tooltip with the hex form of the colour from the project's formatter.
        skySwatch.setToolTipText(Map3DProject.colorHex(project.skyColor));
    }

    private void markDirty() {
        // The title is rewritten only on the first change after a save, not on every edit.
        if (!dirty) { dirty = true; refreshTitle(); }
    }

    private void refreshTitle() {
        // Unsaved projects get a bullet before the project name.
        setTitle((dirty ? "• " : "") + project.name + "  —  " + Map3DLang.t("frame.title"));
    }

    // ── Сохранение и статистика базы ─────────────────────────────────────────────

    private boolean save() {
        // Brush-edited terrain is written first; if that fails the project file is left alone and
        // both flags stay set.
        if (!saveTerrainIfNeeded()) return false;
        try {
            project.save();
            // A successful save clears both the unsaved and camera flags, so closing right after
            // asks nothing.
            dirty = false;
            cameraChanged = false;
            refreshTitle();
            console.logSuccess(Map3DLang.t("log.saved"));
            return true;
        } catch (IOException ex) {
            // On failure the flags stay set, so closing still asks about unsaved changes.
            console.logError(0, Map3DLang.f("log.save.err", String.valueOf(ex.getMessage())));
            return false;
        }
    }

    private void showBaseStats(WorldBaseRenderer.Stats st) {
        // Reports that arrive after closing or while no world is loaded are dropped.
        if (closed || worldBase == null) return;
        // Pending work count appears in the status only when above zero.
        final String pend = st.pending > 0 ? "  ·  ⏳ " + st.pending : "";
        baseStatus.setText(Map3DLang.f("status.base",
                st.detailShown, st.midShown, st.farShown, st.trisShown, pend));
        // The status bar is always updated; the card labels exist only while the world base card
        // is built.
        if (statCellsL == null) return;   // секция статистики не открыта
        statCellsL.setText(Map3DLang.f("wb.stats.cells", st.detailShown, st.midShown, st.farShown));
        statTrisL.setText(Map3DLang.f("wb.stats.tris", st.trisShown));
        // Memory in MiB: 52428800 bytes show as 50.0; cached counts for detail and mid cells
        // follow.
        statMemL.setText(Map3DLang.f("wb.stats.mem", st.bytes / 1048576.0, st.detailCached, st.midCached));
        statPendingL.setText(st.pending > 0
                ? Map3DLang.f("wb.stats.pending", st.pending) : Map3DLang.t("wb.stats.ready"));
    }

    private void setBaseProgress(String text) {
        // The card label gets a wrapped copy; the status bar gets the plain text.
        if (baseProgressL != null) baseProgressL.setText(wrap(text));
        baseStatus.setText(text);
    }

    // ── Подложка земли ───────────────────────────────────────────────────────────

    private void applyGround() {
        // Sends the flag, style and pixel detail together, so every ground control goes through
        // this one call.
        app.setGround(project.showGround, project.groundStyle, project.groundDetailPx);
    }

    // ── Базовая карта: загрузка, смена, возврат на пустоту ───────────────────────

    private void loadBase() {
        // A second call during a load returns at once; the running worker finishes the job.
        if (baseLoading) return;
        baseLoading = true;
        // Clearing the world first makes the card and badge show the loading state.
        worldBase = null;
        refreshBaseUi();
        setBaseProgress(Map3DLang.t("wb.loading"));
        // The pending import path is read once here so done() clears the same value it imported.
        final String pending = project.basePendingImport;

        new SwingWorker<WorldBase, String>() {
            // Start time for the ready message, which reports the elapsed seconds.
            final long t0 = System.nanoTime();
            // Runs off the event thread: import the pending source if any, check the base folder,
            // open it and prepare it, publishing a message before each step.
            @Override protected WorldBase doInBackground() throws Exception {
                if (pending != null) {
                    publish(Map3DLang.f("wb.importing", new File(pending).getName()));
                    // The import's own progress messages are discarded; only the messages
                    // published here are shown.
                    WorldBase.importInto(new File(pending), project.baseDir(), s -> {});
                }
                File dir = project.baseDir();
                // A folder that is not a valid source becomes an IOException, reported by done()
                // as a load error.
                if (!WorldBase.isSource(dir)) throw new IOException(Map3DLang.t("wb.missing"));
                publish(Map3DLang.t("wb.opening"));
                WorldBase w = WorldBase.open(dir);
                publish(Map3DLang.t("wb.indexing"));
                w.prepare(null);
                return w;
            }
            // Runs on the event thread with messages batched together: all are logged and the last
            // one is shown as progress.
            @Override protected void process(java.util.List<String> chunks) {
                if (closed) return;
                for (String c : chunks) console.logInfo(c);
                setBaseProgress(chunks.get(chunks.size() - 1));
            }
            // Runs on the event thread. baseLoading is cleared before the closed check, so the
            // flag is reset even after closing.
            @Override protected void done() {
                baseLoading = false;
                if (closed) return;
                WorldBase w;
                try { w = get(); }
                catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                    // ExecutionException wraps the worker's exception; the cause's message is
                    // shown when present.
                    Throwable c = ex instanceof java.util.concurrent.ExecutionException
                            ? ex.getCause() : ex;
                    String msg = Map3DLang.f("wb.err", String.valueOf(
                            c == null ? ex.getMessage() : c.getMessage()));
                    console.logError(0, msg);
                    refreshBaseUi();
                    setBaseProgress(msg);
                    return;
                }
                // The pending import is cleared and saved only after success; after a failure it
                // stays set, so the next loadBase tries the import again.
                if (pending != null) {
                    project.basePendingImport = null;
                    try { project.save(); } catch (IOException ignore) {}
                    console.logSuccess(Map3DLang.f("wb.imported", new File(pending).getName()));
                }
                worldBase = w;
                // The world is installed, then hidden parts and the base transform are reapplied
                // to the new renderer.
                app.setWorldBase(w, project);
                app.setHiddenBaseParts(project.hiddenBaseParts);
                app.setBaseTransform(project.basePos, project.baseRot, project.baseScale);
                // Re-sends the objects after the base is installed, so the app has both together.
                objEd.pushScene();
                double[] b = w.bounds();
                // The camera is framed on the world only while it is still at its default
                // position, so a saved view is kept.
                if (project.cameraIsDefault() && b != null) app.frameArea(b, true);
                // World size in km for the log; zero when the world has no bounds.
                double kmW = b == null ? 0 : (b[2] - b[0]) / 1000, kmH = b == null ? 0 : (b[3] - b[1]) / 1000;
                console.logSuccess(Map3DLang.f("wb.ready", w.buildingCount(), w.roadCount(),
                        w.areaCount(), kmW, kmH, w.cells().size(), (System.nanoTime() - t0) / 1e9));
                refreshBaseUi();
                setBaseProgress(" ");
            }
        }.execute();
    }

    /** Заменить источник: выбор источника → подтверждение → импорт → перерендер. */
    private void changeBase() {
        // Refused while terrain work or a base load runs, with a message.
        if (terrainBusy) { JOptionPane.showMessageDialog(this, Map3DLang.t("pt.busy")); return; }
        if (baseLoading) { JOptionPane.showMessageDialog(this, Map3DLang.t("wb.busy")); return; }
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fc.setDialogTitle(Map3DLang.t("np.m3d.source.chooser"));
        // The filter shows folders so the user can browse, plus anything WorldBase accepts as a
        // source.
        fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
            @Override public boolean accept(File f) { return f.isDirectory() || WorldBase.isSource(f); }
            @Override public String getDescription() { return Map3DLang.t("np.m3d.source.chooser"); }
        });
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File src = fc.getSelectedFile();
        // Checked again because the user can type a path the filter never vetted.
        if (!WorldBase.isSource(src)) {
            JOptionPane.showMessageDialog(this, Map3DLang.t("np.m3d.source.bad"),
                    Map3DLang.t("wb.change"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        int ok = JOptionPane.showConfirmDialog(this,
                Map3DLang.f("wb.change.confirm", src.getName()), Map3DLang.t("wb.change"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (ok != JOptionPane.OK_OPTION) return;
        // The current world and any terrain are removed before switching; dropTerrain also deletes
        // terrain files on disk.
        app.clearWorldBase();
        dropTerrain();
        project.base = BaseMapType.WORLD_MAP;
        project.baseSource = src.getAbsolutePath();
        // The source is remembered and marked for import; loadBase picks it up from the project.
        project.basePendingImport = src.getAbsolutePath();
        // With an import pending, persistBaseChange drops the old base parts and resets the base
        // transform before saving.
        persistBaseChange();
        loadBase();
    }

    /** Пересобрать карту из того же источника (после исправления файлов). */
    private void reimportBase() {
        if (baseLoading) { JOptionPane.showMessageDialog(this, Map3DLang.t("wb.busy")); return; }
        // The source path comes from the stored source info, or from the project's remembered
        // source when the info has none.
        Map<String, Object> info = WorldBase.sourceInfo(project.baseDir());
        String from = info.get("from") instanceof String f ? f : project.baseSource;
        // A missing or invalid source stops the reimport with a warning naming the path, "null"
        // when there is none.
        if (from == null || from.isEmpty() || !WorldBase.isSource(new File(from))) {
            JOptionPane.showMessageDialog(this,
                    Map3DLang.f("wb.reimport.missing", String.valueOf(from)),
                    Map3DLang.t("wb.reimport"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The loaded world is removed and the same source marked for import, then loadBase reruns
        // the full import.
        app.clearWorldBase();
        project.basePendingImport = from;
        persistBaseChange();
        loadBase();
    }

    /** Вернуться к пустой системе координат: удалить базовую карту, сменить тип мира. */
    private void backToAir() {
        if (baseLoading) { JOptionPane.showMessageDialog(this, Map3DLang.t("wb.busy")); return; }
        if (terrainBusy) { JOptionPane.showMessageDialog(this, Map3DLang.t("pt.busy")); return; }
        // Procedural and world bases use different confirmation texts.
        boolean proc = project.base == BaseMapType.PROCEDURAL;
        int ok = JOptionPane.showConfirmDialog(this,
                Map3DLang.t(proc ? "pt.toair.confirm" : "wb.toair.confirm"),
                Map3DLang.t("wb.toair"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (ok != JOptionPane.OK_OPTION) return;
        // Terrain, loaded world and the base folder on disk are all removed before the type
        // changes.
        dropTerrain();
        app.clearWorldBase();
        worldBase = null;
        WorldBase.deleteTree(project.baseDir());
        project.base = BaseMapType.AIR;
        project.basePendingImport = null;
        // Saves the empty-space type; as the type is no longer world map, base parts are removed
        // and the base transform reset.
        persistBaseChange();
        // Clears old stats from the status bar, since no base renderer reports any more.
        baseStatus.setText(" ");
        refreshBaseUi();
    }

    // ── Процедурный ландшафт ─────────────────────────────────────────────────────

    /** Показать сохранённый ландшафт или запустить генерацию. */
    private void openTerrain() {
        // Queued from the constructor, so it may run after the window has closed.
        if (closed) return;
        // Missing parameters are replaced by defaults and kept in the project.
        if (project.terrain == null) project.terrain = new TerrainParams();
        // The saved terrain is reused only when its stored signature matches the signature of the
        // sanitised current parameters; otherwise it is regenerated.
        String want = project.terrain.copy().sanitize().signature();
        if (TerrainData.exists(project.root)
                && want.equals(TerrainData.savedSignature(project.root))) {
            long t0 = System.nanoTime();
            terrainBusy = true;
            // Runs the load through a progress dialog whose call returns with the result; the
            // third argument is false here and true in regenerateTerrain, where the task checks
            // pr.cancelled(). The task must allow pr to be null.
            TerrainProgressDialog.Result<TerrainData> res = TerrainProgressDialog.run(
                    this, Map3DLang.t("tg.loading"), false,
                    pr -> { if (pr != null) pr.update(-1, "load"); return TerrainData.load(project.root); });
            terrainBusy = false;
            // A successful load shows the terrain and skips generation.
            if (res.ok() && res.value != null) {
                console.logInfo(Map3DLang.f("pt.loaded", (System.nanoTime() - t0) / 1e9));
                showTerrain(res.value);
                return;
            }
            // A failed load is logged as a warning and falls through to generation.
            if (res.error != null) console.logInfo("⚠ " + res.errorMessage());
        } else if (TerrainData.exists(project.root)) {
            // Saved terrain with another signature is logged as outdated and then replaced by
            // generation.
            console.logInfo(Map3DLang.t("pt.outdated"));
        }
        regenerateTerrain(project.terrain);
    }

    /**
     * Сгенерировать ландшафт по копии {@code p} и сохранить. Возвращает успех;
     * при отказе состояние прежнее. Общий путь: первый запуск, правка, новый seed.
     */
    private boolean regenerateTerrain(TerrainParams p) {
        // Refused while another terrain task runs or after closing.
        if (terrainBusy || closed) return false;
        // Brush edits would be lost by regeneration, so edited terrain asks first.
        if (terrain != null && terrain.edited) {
            int ok = JOptionPane.showConfirmDialog(this, Map3DLang.t("tl.regen.confirm"),
                    Map3DLang.t("tg.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (ok != JOptionPane.OK_OPTION) return false;
        }
        // Generation works on a sanitised copy; the caller's object is left unchanged, and the
        // copy is stored only after success.
        final TerrainParams q = p.copy().sanitize();
        terrainBusy = true;
        // With no terrain shown, the card is rebuilt so it reads "generating…" during the run.
        if (terrain == null) refreshBaseUi();
        TerrainProgressDialog.Result<TerrainData> res = TerrainProgressDialog.run(
                this, Map3DLang.t("tg.title"), true,
                pr -> {
                    // Generator progress is squeezed into 0–94% of the bar, leaving the rest for
                    // writing: 0.5 shows as 0.47. The stage "done" is shown as no label because
                    // the save still follows.
                    TerrainGenerator.Progress gp = pr == null ? null
                            : new TerrainGenerator.Progress() {
                        public void update(double f, String s) {
                            // остаток шкалы — на запись файла после генерации
                            pr.update(f * 0.94, "done".equals(s) ? null : s);
                        }
                        public boolean cancelled() { return pr.cancelled(); }
                    };
                    TerrainData t = TerrainGenerator.generate(q, gp);
                    if (pr != null) {
                        // A cancel seen after generation throws, so nothing is written and the
                        // result reports cancellation.
                        if (pr.cancelled()) throw new java.util.concurrent.CancellationException();
                        pr.update(0.95, "save");
                    }
                    // The new data is written before returning, so the file always matches what is
                    // shown.
                    t.save(project.root);
                    if (pr != null) pr.update(1, "done");
                    return t;
                });
        // Cleared before the closed check so the flag is reset even after closing.
        terrainBusy = false;
        if (closed) return false;
        if (res.cancelled) {
            console.logInfo("⚠ " + Map3DLang.t("tg.cancelled"));
            refreshBaseUi();
            return false;
        }
        if (res.error != null || res.value == null) {
            String msg = res.errorMessage();
            console.logError(0, msg);
            JOptionPane.showMessageDialog(this, msg, Map3DLang.t("tg.title"),
                    JOptionPane.ERROR_MESSAGE);
            refreshBaseUi();
            return false;
        }
        TerrainData t = res.value;
        // The parameters become the project's only after success, so a failure or cancel leaves
        // the old ones.
        project.terrain = q;
        // A failed project save is only logged; the terrain is still shown.
        try { project.save(); } catch (IOException ex) { console.logError(0, Map3DLang.f("log.save.err", String.valueOf(ex.getMessage()))); }
        java.io.File bin = new java.io.File(new java.io.File(project.root, "terrain"), "terrain.bin");
        // File size for the log in MiB; a missing file gives 0.
        console.logSuccess(Map3DLang.f("pt.saved", bin.length() / 1048576.0));
        showTerrain(t);
        return true;
    }

    /** Показать ландшафт в редакторе: включить рендерер, сбросить журнал кисти. */
    private void showTerrain(TerrainData t) {
        // Installs data in the editor and the app and resets brush history, since the old stacks
        // hold edits of the data being replaced.
        terrain = t;
        // Preview 296 pixels wide, shown at the top of the procedural card.
        terrainPreview = TerrainPreview.render(t, 296);
        app.setTerrain(t, project.terrainQuality, project.showWater);
        // Only a procedural base with parameters passes its own parameters; a terrain layer gets
        // defaults.
        app.setTerrainAutoParams(project.base == BaseMapType.PROCEDURAL && project.terrain != null
                ? project.terrain : new TerrainParams());
        tUndo.clear();
        tRedo.clear();
        terrainDirty = false;
        refreshToolStates();
        // Framed only while the camera is at its default, so a saved view is kept.
        if (project.cameraIsDefault()) app.frameTerrain(false);
        console.logSuccess(Map3DLang.f("tg.ready", t.size / 1000.0, t.size / 1000.0,
                (int)t.minH, (int)t.maxH,
                (int)TerrainSetupDialog.num(t.stats.get("rivers")),
                (int)TerrainSetupDialog.num(t.stats.get("tributaries")),
                (int)TerrainSetupDialog.num(t.stats.get("lakes")),
                TerrainSetupDialog.num(t.stats.get("seconds"))));
        // Rebuilds the base card so it shows the new terrain and its controls.
        refreshBaseUi();
    }

    /** Убрать ландшафт: рендерер, память, файлы на диске. */
    private void dropTerrain() {
        // Nothing loaded and no file on disk: nothing to do.
        if (terrain == null && !TerrainData.exists(project.root)) return;
        app.clearTerrain();
        terrain = null;
        terrainPreview = null;
        // The terrain tool cannot stay active without data, so it falls back to select.
        if (currentTool == ObjectGizmo.Tool.TERRAIN) setTool(ObjectGizmo.Tool.SELECT);
        refreshToolStates();
        // Deletes the whole terrain folder under the project root.
        WorldBase.deleteTree(new java.io.File(project.root, "terrain"));
    }

    /** Правка параметров завершается перегенерацией ландшафта. */
    private void editTerrain() {
        if (terrainBusy) return;
        // Starts from the project's parameters; cancelling the dialog returns null and changes
        // nothing.
        TerrainParams np = TerrainSetupDialog.edit(this, project.terrain, true);
        if (np == null) return;
        regenerateTerrain(np);
    }

    /** Новый случайный seed при тех же параметрах. */
    private void newSeed() {
        if (terrainBusy) return;
        int ok = JOptionPane.showConfirmDialog(this, Map3DLang.t("pt.newseed.confirm"),
                Map3DLang.t("pt.newseed"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (ok != JOptionPane.OK_OPTION) return;
        TerrainParams np = project.terrain.copy();
        // New seed from 1 up to but not including 1,000,000,000, all other parameters kept.
        np.seed = new SplittableRandom().nextLong(1, 1000000000L);
        regenerateTerrain(np);
    }

    /** Переход на процедурный мир: спросить параметры, затем сменить тип и сгенерировать. */
    private void switchToProcedural() {
        // A running base load blocks the switch with a message; running terrain work blocks it
        // silently.
        if (baseLoading) { JOptionPane.showMessageDialog(this, Map3DLang.t("wb.busy")); return; }
        if (terrainBusy) return;
        // Only a world base is replaced for good, so only it asks first; empty space goes straight
        // to the dialog.
        if (project.base == BaseMapType.WORLD_MAP) {
            int ok = JOptionPane.showConfirmDialog(this, Map3DLang.t("pt.replace.confirm"),
                    Map3DLang.t("pt.toproc"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (ok != JOptionPane.OK_OPTION) return;
        }
        TerrainParams np = TerrainSetupDialog.edit(this, project.terrain, true);
        if (np == null) return;
        BaseMapType old = project.base;
        // The type is switched before generation so showTerrain passes the project parameters to
        // the app and the card is built as procedural.
        project.base = BaseMapType.PROCEDURAL;
        if (!regenerateTerrain(np)) {   // отказ или отмена: тип прежний
            // Restores the previous type before cleaning up.
            project.base = old;
            // On refusal or cancel, the terrain folder is deleted again so that no generated file
            // is left behind for the old base type, unless that base keeps its own terrain layer.
            if (!project.terrainLayer) WorldBase.deleteTree(new java.io.File(project.root, "terrain"));
            // Saves the restored type, ignoring a save failure.
            try { project.save(); } catch (IOException ignore) {}
            refreshBaseUi();
            return;
        }
        // A previous world base is removed from the app, memory and disk only after generation
        // succeeded.
        if (old == BaseMapType.WORLD_MAP) {
            app.clearWorldBase();
            worldBase = null;
            WorldBase.deleteTree(project.baseDir());
            project.basePendingImport = null;
        }
        // Grid and axes are turned off for the procedural world.
        if (project.gridVisible) setGridVisible(false);
        if (project.axesVisible) setAxesVisible(false);
        persistBaseChange();   // там же обнуляется terrainLayer
        // Frames the new terrain as a whole regardless of the saved camera.
        app.frameTerrain(false);
        refreshBaseUi();
    }

    // ── Рельеф как слой на любой базовой ────────────────────────────────────────

    private void terrainUndo() {
        // Nothing to undo: no call is made.
        if (tUndo.isEmpty()) return;
        TerrainBrush.Edit e = tUndo.pop();
        // The app swaps the edit into the terrain and hands back the inverse, which becomes the
        // redo entry, with the unsaved flags set.
        app.swapTerrainEdit(e, inv -> { tRedo.push(inv); terrainDirty = true; markDirty(); refreshToolStates(); });
    }

    private void terrainRedo() {
        if (tRedo.isEmpty()) return;
        // Mirror of terrainUndo: the redo entry is applied and its inverse returns to the undo
        // stack.
        TerrainBrush.Edit e = tRedo.pop();
        app.swapTerrainEdit(e, inv -> { tUndo.push(inv); terrainDirty = true; markDirty(); refreshToolStates(); });
    }

    /**
     * Перед сохранением проекта записать правленый кистью рельеф на диск.
     * Ошибка прерывает сохранение.
     */
    private boolean saveTerrainIfNeeded() {
        // Clean or absent terrain needs no write, and save() proceeds.
        if (!terrainDirty || terrain == null) return true;
        // The app supplies the edited heights; a null snapshot aborts the save.
        TerrainData snap = app.terrainSnapshot();
        if (snap == null) return false;
        // The height range is recomputed so the saved file reflects the brushed heights.
        snap.computeRange();
        TerrainProgressDialog.Result<Boolean> res = TerrainProgressDialog.run(
                this, Map3DLang.t("tg.stage.save"), false,
                pr -> { if (pr != null) pr.update(-1, "save"); snap.save(project.root); return Boolean.TRUE; });
        // A write error is logged and stops the project save, leaving terrainDirty set for the
        // next try.
        if (!res.ok()) {
            console.logError(0, Map3DLang.f("log.save.err", String.valueOf(res.errorMessage())));
            return false;
        }
        terrainDirty = false;
        return true;
    }

    /** Создать пустой слой рельефа на текущей базе: размер, разрешение, старт. */
    private void createTerrainLayer() {
        // Size from 0.2 to 32 km, starting at 2; resolution 512, 1024 or 2048 samples, starting at
        // 1024.
        JSpinner size = new JSpinner(new SpinnerNumberModel(2.0, 0.2, 32.0, 0.5));
        JComboBox<String> res = new JComboBox<>(new String[]{"512", "1024", "2048"});
        res.setSelectedIndex(1);
        JComboBox<String> start = new JComboBox<>(new String[]{
                Map3DLang.t("tl.start.empty"), Map3DLang.t("tl.start.flat")});
        // Over empty space the layer starts flat by default; over other bases it starts empty.
        start.setSelectedIndex(project.base == BaseMapType.AIR ? 1 : 0);
        JPanel form = new JPanel(new java.awt.GridLayout(0, 2, 8, 6));
        form.add(new JLabel(Map3DLang.t("tl.size"))); form.add(size);
        form.add(new JLabel(Map3DLang.t("tl.res"))); form.add(res);
        form.add(new JLabel(Map3DLang.t("tl.start"))); form.add(start);
        // Cancelling the dialog creates nothing.
        if (JOptionPane.showConfirmDialog(this, form, Map3DLang.t("tl.create"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
        // The resolution text is parsed back to the sample count.
        int n = Integer.parseInt((String)res.getSelectedItem());
        double km = ((Number)size.getValue()).doubleValue();
        // Size is passed in metres, so 2 km becomes 2000; the boolean is true for the flat start.
        TerrainData t = TerrainData.blank(n, km * 1000, start.getSelectedIndex() == 1);
        // The file is written before the flag is set, so a failed write leaves the project without
        // a layer.
        try { t.save(project.root); }
        catch (java.io.IOException ex) { console.logError(0, Map3DLang.f("log.save.err", ex.getMessage())); return; }
        project.terrainLayer = true;
        try { project.save(); } catch (java.io.IOException ignore) {}
        showTerrain(t);
        console.logSuccess(Map3DLang.f("tl.created", km, km, n, n));
        // The terrain tool is turned on at once so the user can start brushing.
        setTool(ObjectGizmo.Tool.TERRAIN);
    }

    private void deleteTerrainLayer() {
        // Deletion asks first because the files are removed from disk.
        int ok = JOptionPane.showConfirmDialog(this, Map3DLang.t("tl.delete.confirm"),
                Map3DLang.t("tl.delete"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (ok != JOptionPane.OK_OPTION) return;
        // Drops the data and files, clears the flag and history, and saves the project, ignoring a
        // save failure.
        dropTerrain();
        project.terrainLayer = false;
        terrainDirty = false;
        tUndo.clear(); tRedo.clear();
        try { project.save(); } catch (java.io.IOException ignore) {}
        if (currentTool == ObjectGizmo.Tool.TERRAIN) setTool(ObjectGizmo.Tool.SELECT);
        refreshToolStates();
        refreshBaseUi();
    }

    /** При загрузке проекта: поднять слой рельефа, если файл есть. */
    private void openTerrainLayer() {
        // No terrain file, nothing to open; the project flag alone does not create one.
        if (!TerrainData.exists(project.root)) return;
        TerrainProgressDialog.Result<TerrainData> res = TerrainProgressDialog.run(
                this, Map3DLang.t("tg.loading"), false,
                pr -> { if (pr != null) pr.update(-1, "load"); return TerrainData.load(project.root); });
        // A load error is logged; the layer stays unloaded and the terrain tool stays disabled.
        if (res.ok() && res.value != null) showTerrain(res.value);
        else if (res.error != null) console.logError(0, res.errorMessage());
    }

    /** Секция «Рельеф» в инспекторе базовой карты */
    private int terrainLayerSection(JPanel p, int r) {
        // Section shared by the empty-space and world base cards; it returns the next free row for
        // the caller.
        full(p, r++, Map3DTheme.section(Map3DLang.t("tl.section")));
        // Without terrain: a hint and a create button; with terrain: size, resolution, and buttons
        // to edit with the brush or delete.
        if (terrain == null) {
            full(p, r++, Map3DTheme.muted(wrap(Map3DLang.t("tl.tip"))));
            JButton c = Map3DTheme.primary(Map3DLang.t("tl.create"));
            c.addActionListener(e -> createTerrainLayer());
            full(p, r++, c);
        } else {
            row(p, r++, Map3DLang.t("pt.size"), Map3DTheme.label(Map3DLang.f("pt.size.v",
                    terrain.size / 1000.0, terrain.size / 1000.0)));
            row(p, r++, Map3DLang.t("pt.res"), Map3DTheme.label(
                    Map3DLang.f("pt.res.v", terrain.n, terrain.n, terrain.cell())));
            JButton edit = Map3DTheme.primary(Map3DLang.t("tool.terrain"));
            edit.addActionListener(e -> setTool(ObjectGizmo.Tool.TERRAIN));
            JButton del = Map3DTheme.button(Map3DLang.t("tl.delete"));
            del.addActionListener(e -> deleteTerrainLayer());
            JPanel two = new JPanel(new java.awt.GridLayout(2, 1, 0, 6));
            two.setOpaque(false);
            two.add(edit); two.add(del);
            full(p, r++, two);
        }
        return r;
    }

    /** Статистика процедурного ландшафта: в статус-баре и в карточке инспектора. */
    private void showTerrainStats(TerrainRenderer.Stats st) {
        // Reports count only for a procedural base, so a terrain layer over a world does not
        // overwrite the world statistics in the status bar.
        if (closed || terrain == null || project.base != BaseMapType.PROCEDURAL) return;
        final String pend = st.pending > 0 ? "  ·  ⏳ " + st.pending : "";
        baseStatus.setText(Map3DLang.f("status.terrain", st.nodesShown, st.tris, pend));
        if (tStatShownL == null) return;   // секция статистики не открыта
        // Card labels get nodes, triangles, memory in MiB, levels, cache count and pending work or
        // a ready note.
        tStatShownL.setText(Map3DLang.f("pt.stats", st.nodesShown, st.tris, st.bytes / 1048576.0, ""));
        tStatLevelsL.setText(Map3DLang.f("pt.stats.levels", st.levels, st.cached,
                st.pending > 0 ? Map3DLang.f("pt.stats.pending", st.pending) : Map3DLang.t("pt.stats.ready")));
    }

    /**
     * Убрать из проекта все части базовой карты и обнулить трансформацию базы.
     * Нужно везде, где прежняя база исчезает или подменяется.
     */
    private void dropBaseParts() {
        // any is true when at least one base part object was removed.
        boolean any = project.objects.removeIf(o -> o.kind == MapObject.Kind.BASE_PART);
        project.hiddenBaseParts.clear();
        project.basePos = new double[]{0, 0, 0};
        project.baseRot = new double[]{0, 0, 0, 1};
        project.baseScale = new double[]{1, 1, 1};
        app.setBaseTransform(project.basePos, project.baseRot, project.baseScale);
        // Selection is cleared so nothing points at removed parts.
        objEd.setSelection(java.util.List.of());
        // Scene and tree are rebuilt only when objects were actually removed.
        if (any) { objEd.pushScene(); rebuildObjectTree(); }
    }

    private void persistBaseChange() {
        // Base parts and the base transform are dropped for every type except a world base without
        // a pending import, since those parts belong to the world being replaced.
        if (project.base != BaseMapType.WORLD_MAP || project.basePendingImport != null)
            dropBaseParts();
        // A procedural base is itself terrain, so the separate layer flag is turned off.
        if (project.base == BaseMapType.PROCEDURAL) project.terrainLayer = false;
        try {
            // The type is written to the project descriptor, then the project saved; errors are
            // only logged.
            Map3DProject.updateYmlBase(project.root, project.base);
            project.save();
        } catch (IOException ex) {
            console.logError(0, Map3DLang.f("log.save.err", String.valueOf(ex.getMessage())));
        }
    }

    // ── Дерево объектов: outliner, инструменты, инспектор объектов ──────────────

    /** Значение узла дерева для объекта: id, признак вложенной строки (child) и сам объект;
     *  выбор вложенной строки поднимается до верхнего объекта. */
    private record ObjRef(String id, boolean child, MapObject ref) {
        /** Объект этой строки — для отрисовки. */
        MapObject obj() { return ref; }
        /**
         * Shows the object's name, or the id when no object is attached.
         */
        @Override public String toString() { return ref == null ? id : ref.name; }
    }

    /** Блок слева над outliner: инструменты, создание и действия над объектами. */
    private JComponent buildToolPanel() {
        // Vertical box: tool grid, local-axes option, merge buttons, object creation, edit
        // buttons, undo and redo, and a selection line.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(Map3DTheme.panel());
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Map3DTheme.border()),
                new EmptyBorder(6, 10, 10, 10)));

        JLabel title = Map3DTheme.section(Map3DLang.t("tools.title"));
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(title);

        /* Инструменты решёткой 3×2, одна кнопка нажата. */
        JPanel tools = grid(3, 2);
        // The group keeps exactly one tool button pressed.
        ButtonGroup bg = new ButtonGroup();
        // The first value of each pair must match a tool enum constant, since valueOf throws
        // otherwise; the second is the label key, with ".tip" added for the tooltip.
        String[][] defs = {
                {"SELECT", "tool.select"}, {"MOVE", "tool.move"},
                {"ROTATE", "tool.rotate"}, {"SCALE", "tool.scale"}
        };
        for (String[] d : defs) {
            ObjectGizmo.Tool t = ObjectGizmo.Tool.valueOf(d[0]);
            JToggleButton b = Map3DTheme.toggle(Map3DLang.t(d[1]));
            b.setToolTipText(Map3DLang.t(d[1] + ".tip"));
            b.addActionListener(e -> setTool(t));
            bg.add(b);
            toolButtons.put(t, b);
            tools.add(b);
        }
        /* Рельеф — отдельный режим: показывает панель кисти в инспекторе */
        JToggleButton terrB = Map3DTheme.toggle(Map3DLang.t("tool.terrain"));
        terrB.setToolTipText(Map3DLang.t("tool.terrain.tip"));
        // The terrain button is added last; setTool falls back to select when no terrain is
        // loaded.
        terrB.addActionListener(e -> setTool(ObjectGizmo.Tool.TERRAIN));
        bg.add(terrB);
        toolButtons.put(ObjectGizmo.Tool.TERRAIN, terrB);
        tools.add(terrB);
        // Empty cell that fills the sixth slot of the 3×2 grid.
        tools.add(Box.createGlue());          // пустая ячейка для выравнивания 3×2
        // Select is pressed at start, matching the initial currentTool.
        toolButtons.get(ObjectGizmo.Tool.SELECT).setSelected(true);
        p.add(tools);

        JCheckBox local = new JCheckBox(Map3DLang.t("tool.local"));
        Map3DTheme.check(local);
        local.setFocusable(false);
        local.setToolTipText(Map3DLang.t("tool.local.tip"));
        // Toggles local axes in the app directly; the option is not stored in the project.
        local.addActionListener(e -> app.setLocalAxes(local.isSelected()));
        local.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(local);

        JPanel mg = grid(1, 2);
        mergeB = Map3DTheme.button(Map3DLang.t("tool.merge"));
        mergeB.setToolTipText(Map3DLang.t("tool.merge.tip"));
        // Merge and unmerge go to objEd; refreshToolStates enables them from canMerge and
        // canUnmerge.
        mergeB.addActionListener(e -> objEd.merge());
        unmergeB = Map3DTheme.button(Map3DLang.t("tool.unmerge"));
        unmergeB.setToolTipText(Map3DLang.t("tool.unmerge.tip"));
        unmergeB.addActionListener(e -> objEd.unmerge());
        mg.add(mergeB);
        mg.add(unmergeB);
        p.add(Box.createVerticalStrut(6));
        p.add(mg);

        JLabel objT = Map3DTheme.section(Map3DLang.t("tools.objects"));
        objT.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(objT);

        JPanel np = grid(1, 2);
        JButton newB = Map3DTheme.primary(Map3DLang.t("obj.new"));
        newB.setToolTipText(Map3DLang.t("obj.new.tip"));
        // Builds a fresh menu of creatable kinds on each click, shown under the button.
        newB.addActionListener(e -> {
            JPopupMenu m = new JPopupMenu();
            for (MapObject.Kind k : ObjectInspector.creatable()) {
                JMenuItem it = new JMenuItem(k.icon() + "  " + Map3DLang.t("obj.kind." + k.name()));
                // A new object is created by objEd, then keys go back to the canvas.
                it.addActionListener(ev -> { objEd.create(k); canvasPanel.focusCanvas(); });
                m.add(it);
            }
            m.show(newB, 0, newB.getHeight());
        });
        JButton impB = Map3DTheme.button(Map3DLang.t("obj.import"));
        impB.setToolTipText(Map3DLang.t("obj.import.tip"));
        impB.addActionListener(e -> importModel());
        np.add(newB);
        np.add(impB);
        p.add(np);

        p.add(Box.createVerticalStrut(6));
        JPanel ed = grid(2, 2);
        dupB = Map3DTheme.button(Map3DLang.t("obj.duplicate"));
        dupB.addActionListener(e -> objEd.duplicate());
        copyB = Map3DTheme.button(Map3DLang.t("obj.copy"));
        // Copy changes what paste can do, so the button states are refreshed right after.
        copyB.addActionListener(e -> { objEd.copy(); refreshToolStates(); });
        pasteB = Map3DTheme.button(Map3DLang.t("obj.paste"));
        pasteB.addActionListener(e -> objEd.paste());
        delB = Map3DTheme.button(Map3DLang.t("obj.delete"));
        delB.addActionListener(e -> objEd.delete());
        dupB.setToolTipText("Ctrl+D");
        copyB.setToolTipText("Ctrl+C");
        pasteB.setToolTipText("Ctrl+V");
        delB.setToolTipText(Map3DLang.t("key.delete"));
        ed.add(dupB);
        ed.add(copyB);
        ed.add(pasteB);
        ed.add(delB);
        p.add(ed);

        p.add(Box.createVerticalStrut(6));
        JPanel ur = grid(1, 2);
        undoB = Map3DTheme.button(Map3DLang.t("obj.undo"));
        undoB.setToolTipText("Ctrl+Z");
        // Undo and redo go through shortcut so they follow the same terrain-or-object choice as
        // the keys.
        undoB.addActionListener(e -> shortcut("undo"));
        redoB = Map3DTheme.button(Map3DLang.t("obj.redo"));
        redoB.setToolTipText("Ctrl+Y");
        redoB.addActionListener(e -> shortcut("redo"));
        ur.add(undoB);
        ur.add(redoB);
        p.add(ur);

        // A single space keeps the line's height until refreshToolStates fills it.
        selInfoL = Map3DTheme.muted(" ");
        selInfoL.setAlignmentX(Component.LEFT_ALIGNMENT);
        selInfoL.setBorder(new EmptyBorder(6, 0, 0, 0));
        p.add(selInfoL);
        return p;
    }

    /** Решётка кнопок панели инструментов: колонки растягиваются на ширину панели. */
    private static JPanel grid(int rows, int cols) {
        JPanel g = new JPanel(new java.awt.GridLayout(rows, cols, 6, 6));
        g.setOpaque(false);
        g.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Height capped at 34 pixels per row so the box layout does not stretch the grid; width is
        // unbounded so columns fill the panel: 3 rows give at most 102 pixels.
        g.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, rows * 34));
        return g;
    }

    private void setTool(ObjectGizmo.Tool t) {
        // Terrain without data is refused with a log note and select is used instead.
        if (t == ObjectGizmo.Tool.TERRAIN && terrain == null) {
            console.logInfo("⚠ " + Map3DLang.t("tool.terrain.none"));
            t = ObjectGizmo.Tool.SELECT;
        }
        currentTool = t;
        JToggleButton b = toolButtons.get(t);
        // Presses the matching button when the tool came from a shortcut or another button; the
        // button group releases the others.
        if (b != null && !b.isSelected()) b.setSelected(true);
        // The app switches its gizmo or brush, then the inspector follows the tool, and focus
        // returns to the canvas.
        app.setTool(t);
        refreshInspector();
        canvasPanel.focusCanvas();
    }

    private void refreshToolStates() {
        // Called by editor callbacks during construction, before the tool panel exists.
        if (mergeB == null) return;
        int n = objEd.selectedObjects().size();
        mergeB.setEnabled(objEd.canMerge());
        unmergeB.setEnabled(objEd.canUnmerge());
        dupB.setEnabled(n > 0);
        copyB.setEnabled(n > 0);
        delB.setEnabled(n > 0);
        pasteB.setEnabled(objEd.canPaste());
        boolean terr = currentTool == ObjectGizmo.Tool.TERRAIN;
        // With the terrain tool, undo and redo reflect the terrain stacks; otherwise objEd's
        // history.
        undoB.setEnabled(terr ? !tUndo.isEmpty() : objEd.canUndo());
        redoB.setEnabled(terr ? !tRedo.isEmpty() : objEd.canRedo());
        JToggleButton tb = toolButtons.get(ObjectGizmo.Tool.TERRAIN);
        // The terrain tool button is usable only while terrain data is loaded.
        if (tb != null) tb.setEnabled(terrain != null);
        if (brushPanel != null) brushPanel.refreshUndo();
        // Shows the hint with no selection, otherwise the count of selected objects.
        selInfoL.setText(n == 0 ? Map3DLang.t("tools.hint")
                : Map3DLang.f("tools.selected", n));
    }

    /** Полная перестройка таблицы дерева из проекта (после add/delete/restore). */
    private void rebuildObjectTree() {
        if (treeModel == null) return;
        // Removing and adding nodes clears the tree selection, so the listener is muted meanwhile.
        syncingTree = true;
        try {
            objectsTreeNode.removeAllChildren();
            // Only top-level objects are added here; objNode nests each group's members beneath
            // it.
            for (MapObject o : project.objects) objectsTreeNode.add(objNode(o, false));
            treeModel.nodeStructureChanged(objectsTreeNode);
            // The objects node is expanded after each rebuild so new objects are visible.
            tree.expandPath(new TreePath(objectsTreeNode.getPath()));
        } finally {
            syncingTree = false;
        }
        // Rebuilt rows have no selection, so objEd's selection is applied again.
        syncTreeSelection();
    }

    /** Строка объекта со всей вложенной иерархией групп. */
    private DefaultMutableTreeNode objNode(MapObject o, boolean child) {
        DefaultMutableTreeNode n = new DefaultMutableTreeNode(new ObjRef(o.id, child, o));
        // Only groups get child rows; every nested row, at any depth, is flagged as a child.
        if (o.kind == MapObject.Kind.GROUP)
            for (MapObject c : o.children) n.add(objNode(c, true));
        return n;
    }

    /** Перенос выделения ObjectEditor в дерево. */
    private void syncTreeSelection() {
        if (tree == null) return;
        syncingTree = true;
        try {
            java.util.List<TreePath> paths = new java.util.ArrayList<>();
            // Only direct rows under the objects node are matched against the selection; nested
            // group rows are never selected from here.
            for (int i = 0; i < objectsTreeNode.getChildCount(); i++) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode)objectsTreeNode.getChildAt(i);
                if (n.getUserObject() instanceof ObjRef r
                        && objEd.selection().contains(r.id()))
                    paths.add(new TreePath(n.getPath()));
            }
            // A selected world base also selects the base row.
            if (objEd.baseSelected())
                paths.add(new TreePath(baseTreeNode.getPath()));
            if (!paths.isEmpty()) {
                tree.setSelectionPaths(paths.toArray(new TreePath[0]));
                // The last selected row is scrolled into view.
                tree.scrollPathToVisible(paths.get(paths.size() - 1));
            } else {
                // Nothing to select: a stale object row selection or an empty one falls back to
                // the map row; a map, base or objects row selection is kept.
                TreePath cur = tree.getSelectionPath();
                Object uo = cur == null ? null
                        : ((DefaultMutableTreeNode)cur.getLastPathComponent()).getUserObject();
                if (uo instanceof ObjRef || uo == null)
                    tree.setSelectionPath(new TreePath(mapTreeNode.getPath()));
            }
        } finally {
            syncingTree = false;
        }
        refreshInspector();
    }

    /** Дерево → выделение: можно выделить несколько объектов сразу. */
    private void treeSelectionChanged() {
        // getSelectionPaths returns null for an empty selection, which gives an empty id list.
        TreePath[] paths = tree.getSelectionPaths();
        java.util.List<String> ids = new java.util.ArrayList<>();
        if (paths != null) for (TreePath tp : paths) {
            Object uo = ((DefaultMutableTreeNode)tp.getLastPathComponent()).getUserObject();
            if (uo instanceof ObjRef r) {
                // A nested row is replaced by the first non-child ObjRef on its path from the
                // root, its top-level object: picking a member of a group selects the group.
                if (r.child()) {
                    /* Строка вложенной иерархии выбирает свой верхний объект. */
                    for (Object p : tp.getPath())
                        if (((DefaultMutableTreeNode)p).getUserObject() instanceof ObjRef pr && !pr.child()) {
                            ids.add(pr.id());
                            break;
                        }
                } else ids.add(r.id());
            } else if (uo == BASE_NODE && project.base == BaseMapType.WORLD_MAP && worldBase != null)
                ids.add("@base");
        }
        // objEd gets the whole id list in one call; an empty list clears its selection.
        objEd.setSelection(ids);
        refreshInspector();
    }

    /** Пересчитать поля трансформации базы из её текущих значений (undo/перетаскивание). */
    private void refreshBaseTransformFields() {
        // No transform spinners exist unless a world base card has been built.
        if (baseTf == null || baseTf[0] == null) return;
        updatingUi = true;
        try {
            double[] eu = MapObject.Xf.toEuler(project.baseRot);
            double[] v = {project.basePos[0], project.basePos[1], project.basePos[2],
                    eu[1], project.baseScale[0]};
            // Values are rounded to three decimals and clamped into each spinner's range: 12.34567
            // becomes 12.346, and a height of 2e5 shows as 1e5.
            for (int i = 0; i < 5; i++) {
                SpinnerNumberModel m = (SpinnerNumberModel)baseTf[i].getModel();
                /* Значение зажимается в пределы модели спиннера. */
                double c = Math.max(((Number)m.getMinimum()).doubleValue(),
                        Math.min(((Number)m.getMaximum()).doubleValue(), Math.round(v[i] * 1000) / 1000.0));
                baseTf[i].setValue(c);
            }
        } finally { updatingUi = false; }
    }

    private void refreshObjectInspector() {
        // Called from editor callbacks that can run before the inspector exists.
        if (objInsp == null) return;
        /* Инспектор объектов пересобирается только при непустом выделении. */
        if (!objEd.selectedObjects().isEmpty()) objInsp.rebuild();
        refreshInspector();
    }

    // ── Клики и действия по объектам ─────────────────────────────────────────────

    private void sceneClicked(String id, Object basePick, boolean shift) {
        // A click on no object but on the base is handled as a base pick; all other clicks go to
        // objEd.
        if (id == null && basePick != null) { basePicked(basePick, shift); return; }
        objEd.click(id, shift);
    }

    private void basePicked(Object pick, boolean shift) {
        // A base part is selected as a part; the "@base" marker selects the whole base; anything
        // else counts as a click on empty space.
        if (pick instanceof WorldBase.Part part) objEd.selectBasePart(part, shift);
        else if ("@base".equals(pick)) objEd.click("@base", shift);
        else objEd.click(null, shift);
    }

    private void shortcut(String name) {
        // Shared by the key dispatcher, the app's shortcut reports and the buttons; unknown names
        // do nothing.
        switch (name) {
            case "copy" -> { objEd.copy(); refreshToolStates(); }
            case "cut" -> objEd.cut();
            case "paste" -> objEd.paste();
            case "duplicate" -> objEd.duplicate();
            case "delete" -> objEd.delete();
            // With the terrain tool active, undo and redo act on brush strokes instead of object
            // edits.
            case "undo" -> { if (currentTool == ObjectGizmo.Tool.TERRAIN) terrainUndo(); else objEd.undo(); }
            case "redo" -> { if (currentTool == ObjectGizmo.Tool.TERRAIN) terrainRedo(); else objEd.redo(); }
            case "tool.terrain" -> setTool(ObjectGizmo.Tool.TERRAIN);
            // Brush size changes by a factor of 1.25: a size of 20 becomes 16 smaller or 25
            // bigger.
            case "brush.smaller" -> { if (brushPanel != null) brushPanel.setSize(brushPanel.size() / 1.25); }
            case "brush.bigger" -> { if (brushPanel != null) brushPanel.setSize(brushPanel.size() * 1.25); }
            case "merge" -> objEd.merge();
            case "unmerge" -> objEd.unmerge();
            case "selectAll" -> objEd.selectAll();
            case "deselect" -> objEd.deselect();
            case "rename" -> renameSelected();
            case "save" -> save();
            case "tool.select" -> setTool(ObjectGizmo.Tool.SELECT);
            case "tool.move" -> setTool(ObjectGizmo.Tool.MOVE);
            case "tool.rotate" -> setTool(ObjectGizmo.Tool.ROTATE);
            case "tool.scale" -> setTool(ObjectGizmo.Tool.SCALE);
            default -> {}
        }
        // Every action, even an unknown one, ends with a refresh of the button states.
        refreshToolStates();
    }

    private void renameSelected() {
        java.util.List<MapObject> sel = objEd.selectedObjects();
        // Renaming needs exactly one selected object.
        if (sel.size() != 1) return;
        MapObject o = sel.get(0);
        // The dialog starts with the current name; cancelling returns null, which the String check
        // skips.
        Object v = JOptionPane.showInputDialog(this, Map3DLang.t("obj.rename.msg"),
                Map3DLang.t("obj.rename"), JOptionPane.PLAIN_MESSAGE, null, null, o.name);
        if (v instanceof String s) objEd.rename(o.id, s);
    }

    private void frameSelection() {
        double[] u = null;
        // Bounding boxes of all selected objects are merged, starting from null; an empty
        // selection leaves null and the camera does not move.
        for (MapObject o : objEd.selectedObjects()) u = MapObject.union(u, o.aabbIn(null));
        if (u != null) { app.frameBox(u); canvasPanel.focusCanvas(); }
    }

    private void maybeTreeMenu(java.awt.event.MouseEvent e) {
        // Popup only on the platform's trigger event.
        if (!e.isPopupTrigger()) return;
        TreePath tp = tree.getPathForLocation(e.getX(), e.getY());
        // Right-clicking an object outside the selection selects it alone first; right-clicking
        // inside the selection keeps the whole multi-selection.
        if (tp != null && ((DefaultMutableTreeNode)tp.getLastPathComponent())
                .getUserObject() instanceof ObjRef r
                && !objEd.selection().contains(r.id()))
            tree.setSelectionPath(tp);
        JPopupMenu m = new JPopupMenu();
        // Items are enabled from the selection after the line above; the tree listener has already
        // passed the change to objEd.
        boolean any = !objEd.selectedObjects().isEmpty();
        addItem(m, Map3DLang.t("obj.rename"), any && objEd.selectedObjects().size() == 1, this::renameSelected);
        addItem(m, Map3DLang.t("obj.frame"), any, this::frameSelection);
        m.addSeparator();
        addItem(m, Map3DLang.t("obj.duplicate"), any, objEd::duplicate);
        addItem(m, Map3DLang.t("obj.copy"), any, () -> { objEd.copy(); refreshToolStates(); });
        addItem(m, Map3DLang.t("obj.paste"), objEd.canPaste(), objEd::paste);
        addItem(m, Map3DLang.t("obj.delete"), any, objEd::delete);
        m.addSeparator();
        addItem(m, Map3DLang.t("tool.merge"), objEd.canMerge(), objEd::merge);
        addItem(m, Map3DLang.t("tool.unmerge"), objEd.canUnmerge(), objEd::unmerge);
        m.addSeparator();
        // Moving up or down needs exactly one selected object and shifts it by one place in the
        // list.
        addItem(m, Map3DLang.t("obj.up"), any && objEd.selectedObjects().size() == 1,
                () -> objEd.moveInList(objEd.selectedObjects().get(0).id, -1));
        addItem(m, Map3DLang.t("obj.down"), any && objEd.selectedObjects().size() == 1,
                () -> objEd.moveInList(objEd.selectedObjects().get(0).id, 1));
        // Submenu with every creatable kind.
        JMenu nm = new JMenu(Map3DLang.t("obj.new"));
        for (MapObject.Kind k : ObjectInspector.creatable())
            addItem(nm, k.icon() + "  " + Map3DLang.t("obj.kind." + k.name()), true,
                    () -> objEd.create(k));
        m.add(nm);
        m.show(tree, e.getX(), e.getY());
    }

    /**
     * JComponent accepts both the popup and the submenu.
     */
    private static void addItem(JComponent m, String text, boolean enabled, Runnable r) {
        JMenuItem it = new JMenuItem(text);
        it.setEnabled(enabled);
        it.addActionListener(e -> r.run());
        m.add(it);
    }

    // ── Импорт моделей: объект MODEL ─────────────────────────────────────────────

    private void importModel() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(Map3DLang.t("obj.import"));
        // Only files with the importer's extensions are listed.
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                Map3DLang.t("obj.import.filter"), ModelImporter.EXTENSIONS));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        importModelFile(fc.getSelectedFile());
    }

    /** Импорт выбранного файла; ошибки — на консоль и в диалог */
    void importModelFile(File src) {
        // Unsupported files are refused before any work starts.
        if (!ModelImporter.supported(src)) {
            JOptionPane.showMessageDialog(this, Map3DLang.t("obj.import.bad"));
            return;
        }
        console.logInfo(Map3DLang.f("obj.import.busy", src.getName()));
        // Copying the file and measuring the model run off the event thread; the object is added
        // in done().
        new SwingWorker<MapObject, Void>() {
            @Override protected MapObject doInBackground() throws Exception {
                // Copies the model into the project and returns its project-relative path, which
                // the object stores.
                String rel = ModelImporter.importInto(src, project.root);
                app.forgetFile(rel);   // заменённый под тем же именем файл перечитать заново
                // Bounds as {minX, minY, minZ, maxX, maxY, maxZ}; null means the model could not
                // be read.
                double[] b = app.modelBounds(rel);
                if (b == null) throw new java.io.IOException(Map3DLang.t("obj.import.fail"));
                MapObject o = new MapObject();
                o.kind = MapObject.Kind.MODEL;
                o.model = rel;
                String n = src.getName();
                o.name = n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n;   // имя без расширения
                /* Центр рамки модели смещается в начало локальных координат; объект ставится в точку размещения перед камерой. */
                double cx = (b[0] + b[3]) / 2, cy = (b[1] + b[4]) / 2, cz = (b[2] + b[5]) / 2;
                // The offset moves the model's centre to the local origin: Y bounds 0 to 4 give cy
                // = 2, offset -2, local Y from -2 to 2.
                o.modelOffset = new double[]{-cx, -cy, -cz};
                o.localBounds = new double[]{b[0] - cx, b[1] - cy, b[2] - cz, b[3] - cx, b[4] - cy, b[5] - cz};
                double[] pp = app.placementPoint();
                // Raising by half the height puts the base at the placement point: with height 4
                // the object sits at placement Y + 2.
                o.pos = new double[]{pp[0], pp[1] + (b[4] - b[1]) / 2, pp[2]};  // низ модели на уровне точки размещения
                return o;
            }
            @Override protected void done() {
                try {
                    // Runs on the event thread: the name is made unique, the object added through
                    // objEd, and its size logged.
                    MapObject o = get();
                    o.name = objEd.uniqueName(o.name);
                    objEd.add(o, true);
                    double[] s = o.size();
                    console.logSuccess(Map3DLang.f("obj.import.ok",
                            o.name, s[0], s[1], s[2]));
                } catch (Exception ex) {
                    // Worker failures arrive wrapped; the cause's message is shown both in the log
                    // and in a dialog.
                    Throwable c = ex.getCause() != null ? ex.getCause() : ex;
                    console.logError(0, Map3DLang.f("obj.import.err", String.valueOf(c.getMessage())));
                    JOptionPane.showMessageDialog(Map3DEditorFrame.this,
                            Map3DLang.f("obj.import.err", String.valueOf(c.getMessage())),
                            Map3DLang.t("obj.import"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    // ── Закрытие и выход ─────────────────────────────────────────────────────────

    private void requestClose() {
        // Unsaved work asks save, discard or cancel; the options sit at indices 0, 1 and 2.
        if (dirty) {
            Object[] opts = {Map3DLang.t("close.save"), Map3DLang.t("close.discard"),
                    Map3DLang.t("close.cancel")};
            int c = JOptionPane.showOptionDialog(this, Map3DLang.t("close.msg"),
                    Map3DLang.t("close.title"), JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]);
            // Cancel or closing the dialog keeps the editor open.
            if (c == 2 || c == JOptionPane.CLOSED_OPTION) return;
            // A failed save keeps the editor open; discard closes without saving.
            if (c == 0 && !save()) return;
        } else if (cameraChanged) {
            /* Без прочих правок — тихо сохраняем изменённую камеру. */
            try { project.save(); } catch (IOException ignore) {}
        }
        // The global dispatcher is removed so a closed editor stops taking keys.
        if (keyDispatcher != null) KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .removeKeyEventDispatcher(keyDispatcher);
        // closed is set before disposing and stopping, so queued invokeLater tasks and worker
        // done() methods return without touching the frame. Dispose first: jME then releases the
        // GL display from the canvas while its render loop still runs (stopping first ends in
        // an X error dialog).
        closed = true;
        dispose();
        canvasPanel.stop();
        // The owner's callback runs last, after the window is gone.
        if (onClose != null) onClose.run();
    }

    /* ── Горячие клавиши редактора — глобально для активного окна.
       В текстовых полях работает только Ctrl+S, остальной ввод поля получают сами. */
    private void installShortcuts() {
        // Dispatcher that sees key events for every component before they reach them.
        keyDispatcher = e -> {
            // Only key presses while this window is active are handled; everything else passes
            // through.
            if (!isActive() || e.getID() != java.awt.event.KeyEvent.KEY_PRESSED) return false;
            // Ctrl or Meta both count as the command modifier.
            boolean ctrlK = (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK)) != 0;
            boolean shiftK = (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
            // Save is handled before the text field check, so it works in fields too.
            if (e.getKeyCode() == java.awt.event.KeyEvent.VK_S && ctrlK) {
                save();
                return true;
            }
            Component fo = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            // With a text component focused, other keys reach the field and are not turned into
            // commands.
            if (fo instanceof javax.swing.text.JTextComponent) return false;
            String name = null;
            if (ctrlK) switch (e.getKeyCode()) {
                case java.awt.event.KeyEvent.VK_C -> name = "copy";
                case java.awt.event.KeyEvent.VK_X -> name = "cut";
                case java.awt.event.KeyEvent.VK_V -> name = "paste";
                case java.awt.event.KeyEvent.VK_D -> name = "duplicate";
                case java.awt.event.KeyEvent.VK_A -> name = "selectAll";
                // Shift+Ctrl+Z is redo, as is Ctrl+Y; Shift+Ctrl+G unmerges, Ctrl+G merges.
                case java.awt.event.KeyEvent.VK_Z -> name = shiftK ? "redo" : "undo";
                case java.awt.event.KeyEvent.VK_Y -> name = "redo";
                case java.awt.event.KeyEvent.VK_G -> name = shiftK ? "unmerge" : "merge";
                default -> {}
            } else switch (e.getKeyCode()) {
                case java.awt.event.KeyEvent.VK_F2 -> name = "rename";
                case java.awt.event.KeyEvent.VK_DELETE -> name = "delete";
                default -> {}
            }
            // Keys with no command pass on; returning true consumes the handled key.
            if (name == null) return false;
            shortcut(name);
            return true;
        };
        // Registered with the global focus manager, so the shortcuts work whichever component has
        // focus.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
    }
}
