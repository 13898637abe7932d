/*
 * Runs the whole world-map editor window for one WorldMapProject. The window holds a three-row
 * toolbar, an outliner tree, the 3D canvas with a console under it, and a card-based inspector.
 * Widget edits pass through small funnels (edit, editArea, editBuilding, editJ, layerChanged);
 * each one changes the project model, pushes a copy to the WorldMapApp scene, relabels the tree
 * row and marks the project dirty. Scene events come back through a WorldMapApp.Listener, and
 * every callback is replayed on the Swing event thread. Guard flags such as syncingSelection,
 * updatingInspector and updatingRoadTool stop programmatic widget updates from being read back as
 * user edits. Road, rail, area and building imports run on daemon threads, with at most one
 * road-or-rail job, one area job and one building job at a time; tiles requested meanwhile are
 * queued and started when the running job ends.
 */
package worldmap;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import utils.Console;
import utils.ConsoleHost;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.Locale;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import java.util.function.Consumer;
import java.io.File;
import java.util.HashSet;
import javax.swing.JOptionPane;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import javax.swing.SwingWorker;
import javax.swing.text.JTextComponent;

/**
 * Implements ConsoleHost so that the Console built in the constructor can take this frame as its
 * host. The frame owns the project, the scene app, the tree and the inspector, and it keeps all
 * selection state in the fields below.
 */
public final class WorldMapEditorFrame extends JFrame implements ConsoleHost {

    /**
     * Marker object that exists only for its identity. It is stored as the user object of the
     * base-map tree node, and the renderer, the selection listener and the popup handler recognise
     * that node by comparing against it with ==.
     */
    private static final Object BASE_NODE = new Object();

    /**
     * The open project. Every editor action reads and changes it directly, and save() writes it to
     * disk together with the camera and grid state.
     */
    private final WorldMapProject project;
    /**
     * Run as the very last step of requestClose, after the frame is disposed and the canvas
     * stopped. It may be null, in which case nothing runs.
     */
    private final Runnable onClose;

    // the 3D map viewport
    private final WorldMapCanvasPanel canvasPanel = new WorldMapCanvasPanel();
    /**
     * Field initialisers run from top to bottom, so canvasPanel already exists when its app is
     * fetched here. The app is the 3D scene that every edit is pushed to and that reports picks,
     * drags and draw results back.
     */
    private final WorldMapApp app = canvasPanel.getApp();

    /**
     * Created in the constructor before buildBody, which wraps it in the scroll pane under the
     * canvas. Nearly every action writes a line to it.
     */
    private final Console console;

    // outliner tree
    private JTree tree;
    /**
     * rebuildTree refills this root in a fixed order: the base node at index 0, then the Roads,
     * Rails, Areas and Buildings folders, then the image layers.
     */
    private DefaultTreeModel treeModel;
    private DefaultMutableTreeNode rootNode;
    /**
     * Set while the code itself changes the tree selection. The selection listener returns at once
     * while it is set, so a programmatic select does not run the select logic a second time.
     */
    private boolean syncingSelection = false;

    private JSplitPane centerSplit;
    private JSplitPane mainSplit;

    // toolbar widgets
    private JToggleButton gridToggle;
    private JToggleButton previewToggle;
    private JButton importAreaBtn;
    private JButton imageBtn, topBtn, provBtn, resetBtn;
    private JComboBox<MapSource> styleCombo;
    /**
     * True while setStyleCombo moves the style combo. The combo's action listener then returns, so
     * a programmatic change never calls changeStyle or marks the project dirty.
     */
    private boolean updatingStyle = false;
    // travel-speed slider
    private JPanel speedPanel;
    private JSlider speedSlider;
    private JLabel speedLabel;
    /**
     * True while setSpeedSlider moves the slider. The change listener then only updates the label;
     * it neither stores the speed as a preference nor sends it to the app.
     */
    private boolean updatingSpeed = false;
    /**
     * Preview mode. Editing widgets are disabled, tree clicks and popups are ignored, and
     * refreshInspector skips the road, area and building cards while this is true.
     */
    private boolean inPreview = false;
    private JLabel hintLabel;
    private JLabel attrStatus;   // attribution shown on the status bar

    // inspector
    private final CardLayout inspectorCards = new CardLayout();
    /**
     * Holds one card per inspector kind. refreshInspector picks a card by the names given in
     * buildInspector, so both places must use the same strings.
     */
    private final JPanel inspectorHost = new JPanel(inspectorCards);

    // map node card

    private JTextField nameF; private JLabel srcL, centerL, zoomL, resL, sizeL, attrL;
    private JSpinner posX, posY, posZ, rotY, gridSizeSp;
    private JSpinner buildingLodDetailSp, buildingLodCutoffSp, roadLodDetailSp, roadLodCutoffSp;
    private JSlider opacity;
    private JCheckBox visibleCb;
    private JLabel originL, countL;

    // base-map controls
    private JLabel baseL;
    private JTextField baseNameF;                           // basemap name edit
    private JLabel baseInfoL, baseAreaL, baseStyleL;
    /**
     * Read by refreshInspector only when no layer is selected. The tree listener sets it from
     * whether the clicked node is the base node, and the other select methods clear it.
     */
    private boolean baseSelected = false;                   // true when the basemap node is picked

    // roads
    private static final Object ROADS_NODE = new Object();
    private static final Object RAILS_NODE = new Object();
    private static final Object AREAS_NODE = new Object();
    private static final Object BUILDINGS_NODE = new Object();
    private DefaultMutableTreeNode roadsFolder;       // the "Roads" arm
    private DefaultMutableTreeNode railsFolder;       // the "Rails" arm
    private DefaultMutableTreeNode areasFolder;       // the "Areas" arm
    private DefaultMutableTreeNode buildingsFolder;   // the "Buildings" arm
    /**
     * The vertex and opening indices use -1 for none. refreshInspector shows a point card only
     * when the index lies inside the current outline; otherwise it shows the card of the whole
     * area or building.
     */
    private String selectedAreaId;         // the area picked in the inspector
    private int selectedAreaPoint = -1;     // its picked vertex index (-1 = none)
    private String selectedBuildingId;      // the building picked in the inspector
    private int selectedBuildingPoint = -1; // its picked vertex index (-1 = none)
    private int selectedOpeningIndex = -1;  // its picked opening index (-1 = none)

    // building inspector
    private JTextField buildingNameF;
    private JSpinner buildingFloorsSp, buildingFloorHSp;
    private JSpinner bvX, bvZ;                             // position editors for the selected vertex

    private JLabel buildingInfoL, buildingWarnL;
    private JLabel bvTitleL;                               // vertex header
    private JButton bvDelete;                              // delete the selected vertex
    private JComboBox<Building.RoofKind> buildingRoofKindCombo;
    private JComboBox<Integer> buildingRoofEdgeCombo;
    private JSpinner buildingRiseSp, buildingParapetSp;
    private JLabel buildingRoofNoteL;
    private JComboBox<String> buildingWallTexCombo, buildingRoofTexCombo;
    private JSpinner buildingWallScaleSp, buildingWallRotSp, buildingWallOffUSp, buildingWallOffVSp,
            buildingRoofScaleSp, buildingRoofRotSp, buildingRoofOffUSp, buildingRoofOffVSp;
    private JComboBox<String> buildingWindowFloorCombo;
    private JPanel buildingOpeningsListPanel;
    private JPanel buildingGableSection, buildingHipFlatSection;
    /**
     * Together with roadToolRail and roadToolBuilding, these flags record which draw mode
     * roadToolActive refers to. setDrawTool compares them with a request to decide whether the
     * request targets the mode that is open.
     */
    private boolean roadToolArea;          // area tool is active
    private JToggleButton areaToolBtn;     // the area draw toggle in the tool bar
    private boolean roadToolBuilding;      // building tool is active
    private JToggleButton buildingToolBtn; // the building draw toggle in the tool bar

    // area inspector
    private JTextField areaNameF;
    private JComboBox<Area.Kind> areaKindCombo;
    private JSpinner areaLayerSp, areaRotSp, areaScaleSp;
    private JSpinner avX, avZ;                             // position editors for the selected vertex
    private JComboBox<String> areaTexCombo;
    private JLabel areaInfoL, areaWarnL;
    private JLabel avTitleL;                               // vertex header
    private JComboBox<Area.StallAngle> areaStallAngleCombo;
    private JComboBox<Area.StallColor> areaStallColorCombo;
    private JComboBox<Integer> areaGateEdgeCombo;
    private JPanel areaParkingSection, areaGatesListPanel;
    private JButton avDelete;                              // delete the selected vertex


    // road tool bar widgets
    private JToggleButton roadToolBtn;
    private JToggleButton railToolBtn;
    private boolean roadToolRail;          // the draw tool is in rail mode
    private JTextField railNameF;                           // rail inspector: line name
    private JComboBox<Road.Kind> railKindCombo;
    private JSpinner railWidthSp, railDeckSp;
    private JSpinner railSpacingSp;
    private JSpinner railSizeSp;
    private JComboBox<Road.Pillar> railPillarCombo;
    private JCheckBox railXingCb;
    private JLabel railInfoL;
    /**
     * The components of the junction card's node section, from its header to its hint.
     * fillJunctionInspector hides all of them when the selected road is a rail.
     */
    private List<Component> nodeUi = new ArrayList<>();
    private JCheckBox snapCheck;
    private JButton confirmRoadBtn, cancelRoadBtn, stopImportBtn;
    private JButton importRoadsBtn;
    private JLabel roadInfoBar;

    /**
     * True while any draw mode is on (road, rail, area or building), not only the road tool.
     */
    private boolean roadToolActive = false;   // mirrors the road tool state
    /**
     * Raised while setDrawTool sets the four tool toggles, so that their action listeners do not
     * call back into setDrawTool.
     */
    private boolean updatingRoadTool = false; // guard for programmatic toggle refresh
    /**
     * crosswalkPending marks the crosswalk placement tool. drawPoints is the live point count
     * reported by the app; it gates the confirm button and feeds the tools-bar text.
     */
    private boolean crosswalkPending = false; private int drawPoints = 0;
    /**
     * The last curvature reported by onRoadDrawState, shown in the bar as a whole percent: 0.5
     * reads as 50.
     */
    private double drawCurvature = 0.5;

    // road inspector
    private String selectedRoadId;
    private int selectedJunction = -1;   // picked node index, -1 = whole road
    /**
     * One job serves both roads and rails, and roadJobRails tells which kind it fetches. While
     * this is non-null, new road or rail requests are queued instead of started.
     */
    private RoadImporter.Job roadJob;

    // multi-tile road import
    private final LinkedHashMap<Long, int[]> pendingRoadTiles = new LinkedHashMap<>();
    /**
     * OR-ed over all queued road requests: if any one request asks for paths, the whole queued
     * batch fetches paths.
     */
    private boolean pendingRoadPaths;
    private boolean roadJobRails;   // the in-flight job fetches rails
    private final Map<Long, int[]> pendingRailTiles = new LinkedHashMap<>();
    /**
     * Zoom of the queued rail tiles. Each new queued request overwrites it, so the last request's
     * zoom wins.
     */
    private int pendingRailZoom = -1;
    private boolean pendingRailForce;
    private int pendingRoadZoom = -1;
    private boolean pendingRoadForce;
    // road import progress
    private long roadImportStartNs;
    /**
     * Progress numbers from the latest batch callback. importStatusText reads them each second
     * when roadTimer fires.
     */
    private int roadDone, roadTotal, roadCount;
    private Timer roadTimer;

    // multi-tile area import
    private AreaImporter.Job areaJob;
    private final LinkedHashMap<Long, int[]> pendingAreaTiles = new LinkedHashMap<>();
    private int pendingAreaZoom = -1;
    // area import progress
    private long areaImportStartNs;
    private int areaDone, areaTotal, areaCount;
    private Timer areaTimer;
    /**
     * Status text that updateRoadBar merges into the tools bar. It is empty when no area job runs.
     */
    private String areaImportStatus = "";

    // multi-tile building import
    private BuildingImporter.Job buildingJob;
    private final LinkedHashMap<Long, int[]> pendingBuildingTiles = new LinkedHashMap<>(); // queued tiles
    private int pendingBuildingZoom = -1;
    private long buildingImportStartNs;
    private int buildingDone, buildingTotal, buildingCount;
    private Timer buildingTimer;
    private String buildingImportStatus = "";

    // last-pressed key and when
    private long lastKeyNs;
    private String lastKey;

    // road inspector widgets
    private JTextField roadNameF;
    private JComboBox<Road.Kind> kindCombo;
    private JComboBox<Road.Direction> dirCombo;
    private JSpinner lanesSp;
    private JSpinner widthSp;
    private JSpinner deckSp;
    private JSpinner autoSpacingSp;
    private JSpinner autoSizeSp;
    private JSpinner cwLengthSp;
    private JComboBox<Road.CenterLine> centerCombo;
    private JCheckBox edgeCb;
    private JComboBox<String> texCombo;
    private JComboBox<Road.Pillar> autoPillarCombo;
    private JLabel roadInfoL;
    private DefaultListModel<String> cwModel;
    private JList<String> cwList;
    private JLabel jTitleL;
    private JLabel jNoteL, jLinkL;
    private JLabel nodeInfoL;
    private JComboBox<Road.NodeType> nodeTypeCombo;
    private JSpinner nodeRadiusSp;
    private JCheckBox nodeJoinCheck;
    private JButton jJoin, jSplit;
    private JSpinner jX, jZ, jH, jPillarSize;
    private JSlider jCurv;
    private JLabel jCurvL;
    private JComboBox<Road.Pillar> jPillar;
    private JComboBox<String> scaleCombo;   // map scale dropdown

    /**
     * Set while inspector widgets are filled from the model. Every edit funnel returns at once
     * while it is true, so filling a card never writes values back or marks the project dirty.
     */
    private boolean updatingInspector = false;
    /**
     * Id of the selected image layer. selected() resolves it through the project on each call, so
     * a removed layer reads as null.
     */
    private String selectedId;
    /**
     * Set by markDirty and cleared only by a successful save. requestClose offers to save while it
     * is true.
     */
    private boolean dirty = false;
    // texture file deletes queued during editing
    private final List<String> pendingTextureDeletes = new ArrayList<>();
    /**
     * Registered with the global KeyboardFocusManager in installShortcuts and removed again in
     * requestClose.
     */
    private KeyEventDispatcher keyDispatcher;
    /**
     * Builds every widget before wireApp and the scene loaders run, because the loaders log to the
     * console and push into the app. The window is made visible before the layers, base map and
     * roads are loaded into the scene.
     */
    public WorldMapEditorFrame(WorldMapProject project, Runnable onClose) {
        super(WMLang.t("frame.title"));
        this.project = project;
        this.onClose = onClose;
        // The window never closes on its own. windowClosing routes to requestClose, which can
        // save, discard or cancel the close.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setSize(1360, 860);
        setLocationRelativeTo(null);
        {
            // The icon is optional: when /ico.png is missing, the resource lookup returns null and
            // the default icon stays.
            URL ico = getClass().getResource("/ico.png");
            if (ico != null) setIconImage(new ImageIcon(ico).getImage());
        }
        getContentPane().setBackground(WMTheme.bg());
        setLayout(new BorderLayout());

        // Must exist before buildBody, which wraps it in the scroll pane under the canvas.
        console = new Console(this);
        console.applyTheme();

        add(buildToolbar(), BorderLayout.NORTH);
        add(buildBody(), BorderLayout.CENTER);
        add(buildStatusBar(), BorderLayout.SOUTH);

        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { requestClose(); }
        });

        // Order matters: the shortcuts and the app wiring need the widgets built above, and
        // wireApp pushes grid, LOD and camera settings before anything is loaded.
        installShortcuts();
        wireApp();
        refreshTitle();
        setVisible(true);
        console.logInfo(WMLang.f("log.opened", project.name, project.layers.size())
                + "  \u00b7  " + WMLang.t("insp.scale") + " " + WorldMapProject.scaleLabel(project.scale));

        loadLayersIntoScene(); // restore previously imported layers
        loadBase();            // restore the base map
        loadRoadsIntoScene();  // restore previously imported roads
        // Runs after the three loaders, so the world card shows the restored layer count, base
        // summary and origin.
        refreshInspector();
        refreshAttribution();
    }

    // convert between metres and scene units by the project scale
    private double[] toScene(double[] meters) {
        // Scales each of the three components by project.scale: at scale 0.5, {100, 2, -40} m
        // becomes {50, 1, -20} scene units. The camera is stored in metres and converted with this
        // method and toMeters.
        return new double[]{meters[0] * project.scale, meters[1] * project.scale, meters[2] * project.scale};
    }

    private double[] toMeters(double[] scene) {
        // Inverse of toScene, dividing by the scale: {50, 1, -20} at scale 0.5 gives back {100, 2,
        // -40}.
        return new double[]{scene[0] / project.scale, scene[1] / project.scale, scene[2] / project.scale};
    }

    /**
     * Stacks the view row, the main row and the tools row from top to bottom in a vertical
     * BoxLayout.
     */
    private JComponent buildToolbar() {
        JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        box.setBackground(WMTheme.panel());
        JPanel view = buildViewBar(); JPanel main = buildMainBar(); JPanel tools = buildRoadBar();
        // BoxLayout aligns its children by alignmentX. Giving all three rows LEFT_ALIGNMENT keeps
        // them flush left instead of centred.
        view.setAlignmentX(Component.LEFT_ALIGNMENT);
        main.setAlignmentX(Component.LEFT_ALIGNMENT);
        tools.setAlignmentX(Component.LEFT_ALIGNMENT);
        box.add(view); box.add(main); box.add(tools);
        return box;
    }

    /**
     * The current view filter. setViewMode compares requests against it, and buildViewBar uses it
     * to pre-select one toggle.
     */
    private WorldMapApp.ViewMode viewMode = WorldMapApp.ViewMode.ALL;
    /**
     * Lets setViewMode select the matching toggle when the mode is changed from code.
     */
    private final EnumMap<WorldMapApp.ViewMode, JToggleButton> viewBtns = new EnumMap<>(WorldMapApp.ViewMode.class);

    // view-mode row: one toggle per view mode, exclusive
    private JPanel buildViewBar() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        bar.setBackground(WMTheme.panelAlt());
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, WMTheme.border()));
        bar.add(WMTheme.section(WMLang.t("view.title")));
        // The ButtonGroup makes the toggles exclusive: selecting one deselects the others.
        ButtonGroup g = new ButtonGroup();
        Object[][] items = {{WorldMapApp.ViewMode.ALL, "view.all"}, {WorldMapApp.ViewMode.ROADS, "view.roads"},
                {WorldMapApp.ViewMode.PATHS, "view.paths"}, {WorldMapApp.ViewMode.RAILS, "view.rails"},
                {WorldMapApp.ViewMode.OSM_ONLY, "view.osm"}, {WorldMapApp.ViewMode.NO_ROADS, "view.noroads"}};
        for (Object[] it : items) {
            WorldMapApp.ViewMode m = (WorldMapApp.ViewMode) it[0];
            // The second constructor argument pre-selects the toggle of the current viewMode.
            JToggleButton b = new JToggleButton(WMLang.t((String) it[1]), m == viewMode);
            b.setFont(new Font("Arial", Font.BOLD, 12));
            b.setFocusPainted(false);
            b.setForeground(WMTheme.fg());
            b.setContentAreaFilled(false);
            b.setOpaque(true);
            // Tooltip keys are the label key plus ".tip", for example view.rails.tip.
            b.setToolTipText(WMLang.t(it[1] + ".tip"));
            // The change listener recolours the toggle on every selection change, including
            // changes made by the group. The next line colours the initial state by hand.
            b.addChangeListener(e -> b.setBackground(b.isSelected() ? WMTheme.accent().darker() : WMTheme.panel()));
            b.setBackground(b.isSelected() ? WMTheme.accent().darker() : WMTheme.panel());
            // After switching, focus is handed back to the canvas.
            b.addActionListener(e -> { setViewMode(m); canvasPanel.focusCanvas(); });
            g.add(b);
            bar.add(b);
            viewBtns.put(m, b);
        }
        return bar;
    }

    // the OSM-only view forces the "osm" style when it exists
    private MapSource effectiveStyle() {
        // OSM_ONLY swaps in the "osm" source only when MapSources knows that id. In every other
        // case the project's own style is looked up, and an unknown id yields null.
        if (viewMode == WorldMapApp.ViewMode.OSM_ONLY) {
            MapSource o = MapSources.byId("osm");
            if (o != null) return o;
        }
        return MapSources.byId(project.renderStyle);
    }

    /**
     * Decides whether view m hides road r. ALL hides nothing, OSM_ONLY hides every road, NO_ROADS
     * and RAILS keep only rails, ROADS drops rails, and PATHS drops rails and vehicular kinds. A
     * non-rail, non-vehicular kind therefore stays visible in ALL, ROADS and PATHS.
     */
    static boolean viewHides(WorldMapApp.ViewMode m, Road r) {
        return switch (m) {
            case ALL -> false;
            case OSM_ONLY -> true;
            case NO_ROADS, RAILS -> !r.kind.isRail();
            case ROADS -> r.kind.isRail();
            case PATHS -> r.kind.vehicular() || r.kind.isRail();
        };
    }

    private void setViewMode(WorldMapApp.ViewMode m) {
        // Re-picking the active mode does nothing, not even the log line.
        if (m == viewMode) return;
        // The base only has to be rebuilt when OSM_ONLY is entered or left and the project style
        // is not already "osm". In every other case effectiveStyle returns the same source before
        // and after the change.
        boolean styleChanges = (m == WorldMapApp.ViewMode.OSM_ONLY || viewMode == WorldMapApp.ViewMode.OSM_ONLY)
                && !"osm".equals(project.renderStyle);
        viewMode = m;
        JToggleButton b = viewBtns.get(m);
        // Keeps the toggles in step when the mode is set from code; after a click the toggle is
        // already selected.
        if (b != null && !b.isSelected()) b.setSelected(true);
        app.setViewMode(m);
        // applyBase reads viewMode through effectiveStyle, so viewMode must be updated before this
        // call.
        if (styleChanges) applyBase();
        // The attribution also follows effectiveStyle, so it changes when the OSM-only view is
        // entered or left.
        refreshAttribution();
        // areas and buildings are only shown in the ALL and NO_ROADS views
        if (selectedAreaId != null && m != WorldMapApp.ViewMode.ALL && m != WorldMapApp.ViewMode.NO_ROADS) {
            selectedAreaId = null; selectedAreaPoint = -1;
            app.setAreaSelection(null, -1);
            selectAreaInTree(null);
            refreshInspector();
        }
        if (selectedBuildingId != null && m != WorldMapApp.ViewMode.ALL && m != WorldMapApp.ViewMode.NO_ROADS) {
            selectedBuildingId = null; selectedBuildingPoint = -1;
            app.setBuildingSelection(null, -1);
            selectBuildingInTree(null);
            refreshInspector();
        }
        // drop a selected road the new view hides
        if (m != WorldMapApp.ViewMode.ALL && selectedRoadId != null) {
            // A selected road is kept only when viewHides passes it in the new mode. ALL never
            // hides anything, so that mode skips the check.
            Road sr = selectedRoad();
            if (sr != null && viewHides(m, sr)) {
                selectedRoadId = null; selectedJunction = -1;
                selectRoadInTree(null);
                refreshInspector();
            }
        }
        // Maps the mode to its label key for the log line. The switch expression compiles without
        // a default, so it has a case for every mode.
        String key = switch (m) {
            case ALL -> "view.all";
            case OSM_ONLY -> "view.osm";
            case NO_ROADS -> "view.noroads";
            case RAILS -> "view.rails";
            case ROADS -> "view.roads";
            case PATHS -> "view.paths";
        };
        console.logInfo(WMLang.f("log.view", WMLang.t(key)));
    }

    // tools row: road/rail/area/building draw toggles, confirm/cancel, snap and import status
    private JPanel buildRoadBar() {
        // Builds the tools row. The four draw toggles share the same styling and differ only in
        // the draw mode they ask setDrawTool for.
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        bar.setBackground(WMTheme.panel());
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, WMTheme.border()));
        bar.add(WMTheme.section(WMLang.t("tools.title")));

        roadToolBtn = new JToggleButton(WMLang.t("tb.road"));
        roadToolBtn.setFont(new Font("Arial", Font.BOLD, 12));
        roadToolBtn.setFocusPainted(false);
        roadToolBtn.setForeground(WMTheme.fg());
        roadToolBtn.setContentAreaFilled(false);
        roadToolBtn.setOpaque(true);
        roadToolBtn.setBackground(WMTheme.panelAlt());
        roadToolBtn.setToolTipText(WMLang.t("tb.road.tip"));
        // Accent background while selected, including when setDrawTool selects or clears the
        // toggle from code.
        roadToolBtn.addChangeListener(e -> roadToolBtn.setBackground(roadToolBtn.isSelected()
                ? WMTheme.accent().darker() : WMTheme.panelAlt()));
        // Skipped while setDrawTool is itself updating the toggles.
        roadToolBtn.addActionListener(e -> { if (!updatingRoadTool) setRoadTool(roadToolBtn.isSelected()); });

        // Confirm and cancel start hidden; setDrawTool shows them only while a draw mode is on.
        confirmRoadBtn = WMTheme.primary(WMLang.t("tb.road.confirm"));
        confirmRoadBtn.setToolTipText(WMLang.t("tb.road.confirm.tip"));
        confirmRoadBtn.addActionListener(e -> { confirmRoad(); canvasPanel.focusCanvas(); });
        cancelRoadBtn = WMTheme.button(WMLang.t("tb.road.cancel"));
        cancelRoadBtn.setToolTipText(WMLang.t("tb.road.cancel.tip"));
        cancelRoadBtn.addActionListener(e -> { cancelRoadDraw(); canvasPanel.focusCanvas(); });
        confirmRoadBtn.setVisible(false);
        cancelRoadBtn.setVisible(false);

        // Shows either the live draw info or the merged import status; updateRoadBar decides
        // which.
        roadInfoBar = WMTheme.muted(" ");
        // Hidden until an import starts. Its click cancels every running import job at once.
        stopImportBtn = WMTheme.button(WMLang.t("tb.road.stopimport"));
        stopImportBtn.addActionListener(e -> stopRoadImport());
        stopImportBtn.setVisible(false);

        railToolBtn = new JToggleButton(WMLang.t("tb.rail"));
        railToolBtn.setFont(new Font("Arial", Font.BOLD, 12));
        railToolBtn.setFocusPainted(false);
        railToolBtn.setForeground(WMTheme.fg());
        railToolBtn.setContentAreaFilled(false);
        railToolBtn.setOpaque(true);
        railToolBtn.setBackground(WMTheme.panelAlt());
        railToolBtn.setToolTipText(WMLang.t("tb.rail.tip"));
        railToolBtn.addChangeListener(e -> railToolBtn.setBackground(railToolBtn.isSelected()
                ? WMTheme.accent().darker() : WMTheme.panelAlt()));
        railToolBtn.addActionListener(e -> { if (!updatingRoadTool) setRailTool(railToolBtn.isSelected()); });

        areaToolBtn = new JToggleButton(WMLang.t("tb.area"));
        areaToolBtn.setFont(new Font("Arial", Font.BOLD, 12));
        areaToolBtn.setFocusPainted(false);
        areaToolBtn.setForeground(WMTheme.fg());
        areaToolBtn.setContentAreaFilled(false);
        areaToolBtn.setOpaque(true);
        areaToolBtn.setBackground(WMTheme.panelAlt());
        areaToolBtn.setToolTipText(WMLang.t("tb.area.tip"));
        areaToolBtn.addChangeListener(e -> areaToolBtn.setBackground(areaToolBtn.isSelected()
                ? WMTheme.accent().darker() : WMTheme.panelAlt()));
        areaToolBtn.addActionListener(e -> { if (!updatingRoadTool) setAreaTool(areaToolBtn.isSelected()); });

        buildingToolBtn = new JToggleButton(WMLang.t("tb.building"));
        buildingToolBtn.setFont(new Font("Arial", Font.BOLD, 12));
        buildingToolBtn.setFocusPainted(false);
        buildingToolBtn.setForeground(WMTheme.fg());
        buildingToolBtn.setContentAreaFilled(false);
        buildingToolBtn.setOpaque(true);
        buildingToolBtn.setBackground(WMTheme.panelAlt());
        buildingToolBtn.setToolTipText(WMLang.t("tb.building.tip"));
        buildingToolBtn.addChangeListener(e -> buildingToolBtn.setBackground(buildingToolBtn.isSelected()
                ? WMTheme.accent().darker() : WMTheme.panelAlt()));
        buildingToolBtn.addActionListener(e -> { if (!updatingRoadTool) setBuildingTool(buildingToolBtn.isSelected()); });

        bar.add(roadToolBtn);
        bar.add(railToolBtn);
        bar.add(areaToolBtn);
        bar.add(buildingToolBtn);
        bar.add(confirmRoadBtn);
        bar.add(cancelRoadBtn);

        // Starts from the stored preference, which wireApp also passes to the app.
        snapCheck = new JCheckBox(WMLang.t("tb.snap"), WorldMapPrefs.roadSnap());
        snapCheck.setOpaque(false);
        snapCheck.setForeground(WMTheme.fg());
        snapCheck.setFocusPainted(false);
        snapCheck.setToolTipText(WMLang.t("tb.snap.tip"));
        // Each toggle is stored as a preference, applied to the app and logged, and then focus
        // returns to the canvas.
        snapCheck.addActionListener(e -> {
            WorldMapPrefs.setRoadSnap(snapCheck.isSelected());
            app.setSnapEnabled(snapCheck.isSelected());
            console.logInfo(WMLang.t(snapCheck.isSelected() ? "log.snap.on" : "log.snap.off"));
            canvasPanel.focusCanvas();
        });
        bar.add(sep());
        bar.add(snapCheck);
        bar.add(sep());
        bar.add(roadInfoBar);
        bar.add(stopImportBtn);
        return bar;
    }


    /**
     * Builds the main row: back, import, image, save and export; then camera, grid, style,
     * providers, and the preview toggle with its speed controls.
     */
    private JPanel buildMainBar() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        bar.setBackground(WMTheme.panel());
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, WMTheme.border()));
        JButton back = WMTheme.button(WMLang.t("tb.back"));
        back.addActionListener(e -> requestClose());

        importAreaBtn = WMTheme.primary(WMLang.t("tb.importarea"));
        importAreaBtn.setToolTipText(WMLang.t("tb.importarea.tip"));
        importAreaBtn.addActionListener(e -> importArea());

        imageBtn = WMTheme.button(WMLang.t("tb.image"));
        imageBtn.setToolTipText(WMLang.t("tb.image.tip"));
        imageBtn.addActionListener(e -> importImage());

        JButton save = WMTheme.button(WMLang.t("tb.save"));
        save.addActionListener(e -> save());
        JButton exportBtn = WMTheme.button(WMLang.t("tb.export"));
        exportBtn.setToolTipText(WMLang.t("tb.export.tip"));
        exportBtn.addActionListener(e -> exportWorld());

        topBtn = WMTheme.button(WMLang.t("tb.top"));
        topBtn.setToolTipText(WMLang.t("tb.top.tip"));
        topBtn.addActionListener(e -> app.topView());
        resetBtn = WMTheme.button(WMLang.t("tb.resetcam"));
        resetBtn.setToolTipText(WMLang.t("tb.resetcam.tip"));
        resetBtn.addActionListener(e -> {
            app.resetCamera();
            canvasPanel.focusCanvas();
        });

        // Lists every registered map source. The renderer shows the localised style name instead
        // of the source's toString.
        styleCombo = new JComboBox<>(MapSources.all().toArray(new MapSource[0]));
        styleCombo.setToolTipText(WMLang.t("tb.style.tip"));
        styleCombo.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean sel,
                    boolean foc) {
                JLabel c = (JLabel) super.getListCellRendererComponent(l, v, i, sel, foc);
                if (v instanceof MapSource m) c.setText(WMLang.styleName(m));
                return c;
            }
        });
        MapSource cur = MapSources.byId(project.renderStyle);
        // An unknown stored style shows the first source in the combo, without changing the
        // project.
        styleCombo.setSelectedItem(cur != null ? cur : MapSources.all().get(0));
        styleCombo.addActionListener(e -> {
            // Ignores programmatic changes made by setStyleCombo and any change made during
            // preview.
            if (updatingStyle || inPreview) return;
            MapSource m = (MapSource) styleCombo.getSelectedItem();
            if (m != null) changeStyle(m);
        });

        // Starts from the project's saved grid flag; save() copies the toggle state back before
        // writing.
        gridToggle = new JToggleButton(WMLang.t("tb.grid"), project.gridVisible);
        gridToggle.setFont(new Font("Arial", Font.BOLD, 12));
        gridToggle.setFocusPainted(false);
        gridToggle.setForeground(WMTheme.fg());
        gridToggle.setContentAreaFilled(false);
        gridToggle.setOpaque(true);
        gridToggle.addChangeListener(e -> gridToggle.setBackground(
                gridToggle.isSelected() ? WMTheme.accent().darker() : WMTheme.panelAlt()));
        // Colours the initial state by hand; the change listener only reacts to later changes.
        gridToggle.setBackground(
                gridToggle.isSelected() ? WMTheme.accent().darker() : WMTheme.panelAlt());
        // A click updates the project, redraws the grid and marks the project dirty.
        gridToggle.addActionListener(e -> {
            project.gridVisible = gridToggle.isSelected();
            applyGrid();
            markDirty();
        });

        provBtn = WMTheme.button(WMLang.t("tb.providers"));
        provBtn.addActionListener(e -> {
            new ProviderSettingsDialog(this).setVisible(true);
            app.setDetailPx(WorldMapPrefs.lodPx()); // apply a possibly new LOD level at once
        });

        previewToggle = new JToggleButton(WMLang.t("tb.preview"));
        previewToggle.setFont(new Font("Arial", Font.BOLD, 12));
        previewToggle.setFocusPainted(false);
        previewToggle.setForeground(WMTheme.fg());
        previewToggle.setContentAreaFilled(false);
        previewToggle.setOpaque(true);
        // Green while off; setPreview switches the colour to red on entry and back on exit.
        previewToggle.setBackground(new Color(40, 120, 70));
        previewToggle.setToolTipText(WMLang.t("tb.preview.tip"));
        previewToggle.addActionListener(e -> setPreview(previewToggle.isSelected()));
        // Preview speed on a logarithmic slider.
        speedSlider = new JSlider(0, 1000, sliderFromSpeed(WorldMapPrefs.previewSpeed()));
        speedSlider.setOpaque(false);
        speedSlider.setPreferredSize(new Dimension(190, 24));
        speedLabel = WMTheme.label(speedText(WorldMapPrefs.previewSpeed()));
        speedLabel.setPreferredSize(new Dimension(150, 20));
        // The label follows every move, but the preference and the app are updated only for user
        // moves, not for moves made by setSpeedSlider.
        speedSlider.addChangeListener(e -> {
            double v = speedFromSlider(speedSlider.getValue());
            speedLabel.setText(speedText(v));
            if (updatingSpeed) return;
            WorldMapPrefs.setPreviewSpeed(v);
            app.setPreviewSpeed(v);
        });
        speedPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        speedPanel.setOpaque(false);
        speedPanel.add(WMTheme.label(WMLang.t("tb.speed")));
        speedPanel.add(speedSlider);
        speedPanel.add(speedLabel);
        // Made visible only during preview, by setPreview.
        speedPanel.setVisible(false);

        bar.add(back);
        bar.add(sep());
        bar.add(importAreaBtn);
        bar.add(imageBtn);
        bar.add(save);
        bar.add(exportBtn);
        bar.add(sep());
        bar.add(topBtn);
        bar.add(resetBtn);
        bar.add(gridToggle);
        bar.add(sep());
        bar.add(WMTheme.label(WMLang.t("tb.style")));
        bar.add(styleCombo);
        bar.add(sep());
        bar.add(provBtn);
        bar.add(sep());
        bar.add(previewToggle);
        bar.add(speedPanel);
        return bar;
    }

    /**
     * A thin vertical separator placed between toolbar groups.
     */
    private static JComponent sep() {
        JSeparator s = new JSeparator(SwingConstants.VERTICAL);
        s.setPreferredSize(new Dimension(2, 22));
        return s;
    }

    /** Log speed: slider 0..1000 -> 0.5 .. 5000 m/s, with fine control at the low end. */
    static double speedFromSlider(int v) {
        // Computes 0.5 * 10^(4v/1000): v 0 gives 0.5, 250 gives 5, 500 gives 50 and 1000 gives
        // 5000 m/s. Each quarter of the slider is one factor of ten.
        return 0.5 * Math.pow(10, 4.0 * v / 1000.0);
    }
    /**
     * Inverse mapping. The speed is clamped to 0.5..5000, then log10(mps / 0.5) / 4 gives a 0..1
     * fraction that is scaled to 1000 and rounded. 50 m/s gives log10(100) / 4 = 0.5, slider 500;
     * 20 m/s gives about 0.4005, slider 401; 10000 m/s clamps to 1000.
     */
    static int sliderFromSpeed(double mps) {
        double t = Math.log10(Math.max(0.5, Math.min(5000, mps)) / 0.5) / 4.0;
        return (int) Math.round(t * 1000);
    }
    /**
     * One decimal below 10 m/s and none from 10 up, with km/h = m/s * 3.6 appended. 5 gives "5.0
     * m/s  (18 km/h)" and 25 gives "25 m/s  (90 km/h)". Locale.ROOT keeps a dot as the decimal
     * separator.
     */
    private static String speedText(double mps) {
        return String.format(java.util.Locale.ROOT, mps < 10 ? "%.1f m/s" : "%.0f m/s", mps)
                + String.format(java.util.Locale.ROOT, "  (%.0f km/h)", mps * 3.6);
    }

    /**
     * Nests three split panes: canvas over console, outliner left of that pair, and all of it left
     * of the inspector.
     */
    private JComponent buildBody() {
        JScrollPane consoleScroll = new JScrollPane(console);
        consoleScroll.setPreferredSize(new Dimension(100, 140));
        consoleScroll.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, WMTheme.border()));
        JSplitPane centerV = new JSplitPane(JSplitPane.VERTICAL_SPLIT, canvasPanel, consoleScroll);
        centerSplit = centerV;
        centerV.setDividerLocation(580);
        // Weight 1.0 gives all extra height to the canvas when the window grows; the console keeps
        // its size.
        centerV.setResizeWeight(1.0);
        centerV.setBorder(null);
        centerV.setDividerSize(5);

        JSplitPane left = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildOutliner(), centerV);
        left.setDividerLocation(290);
        left.setBorder(null);
        left.setDividerSize(5);

        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, buildInspector());
        mainSplit = main;
        // Likewise for the outer split: a wider window widens the left part and leaves the
        // inspector's width alone.
        main.setResizeWeight(1.0);
        main.setDividerLocation(1000);
        main.setBorder(null);
        main.setDividerSize(5);
        return main;
    }

    /**
     * Builds the outliner. It has a tree whose rows are drawn from their user objects, a selection
     * listener that routes clicks to the select methods, and a right-click popup for each node
     * type.
     */
    private JComponent buildOutliner() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(WMTheme.panel());
        JLabel title = WMTheme.section(WMLang.t("outliner.title"));
        title.setBorder(new EmptyBorder(8, 10, 6, 10));
        p.add(title, BorderLayout.NORTH);

        rootNode = new DefaultMutableTreeNode("root");
        treeModel = new DefaultTreeModel(rootNode);
        tree = new JTree(treeModel);
        tree.setRootVisible(true);
        tree.setShowsRootHandles(true);
        tree.setBackground(WMTheme.panel());
        tree.setRowHeight(24);
        // Draws every row from its user object, with an emoji prefix and a name or a count. Text
        // is muted for hidden layers, an empty base and empty folders, and unnamed roads, areas
        // and buildings show a localised placeholder.
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
            @Override public Component getTreeCellRendererComponent(JTree t, Object v, boolean sel, boolean exp,
                                                                    boolean leaf, int row, boolean focus) {
                JLabel c = (JLabel) super.getTreeCellRendererComponent(t, v, sel, exp, leaf, row, focus);
                c.setIcon(null);
                Color fg = WMTheme.fg();
                Object uo = (v instanceof DefaultMutableTreeNode n) ? n.getUserObject() : null;
                if (uo instanceof MapLayer l) {
                    c.setText("🖼  " + l.name + (l.live ? WMLang.t("tree.live") : "")
                            + (l.visible ? "" : WMLang.t("tree.hidden")));
                    if (!l.visible) fg = WMTheme.fgMuted();
                } else if (uo == BASE_NODE) {
                    c.setText("🧱  " + baseSummary());
                    if (project.base.isEmpty()) fg = WMTheme.fgMuted();
                } else if (uo instanceof Road r) {
                    // Rails get a train prefix and roads a road prefix; an up arrow marks elevated
                    // ways, and a right arrow marks one-way non-rail roads.
                    c.setText((r.kind.isRail() ? "🚆  " : "🛣  ")
                            + (r.name.isEmpty() ? WMLang.t("road.unnamed") : r.name)
                            + (r.elevated() ? "  ⬆" : "")
                            + (r.direction == Road.Direction.ONE_WAY && !r.kind.isRail() ? "  →" : ""));
                } else if (uo == ROADS_NODE) {
                    c.setText("🛣  " + WMLang.f("tree.roads", roadCount()));
                    if (roadCount() == 0) fg = WMTheme.fgMuted();
                } else if (uo == RAILS_NODE) {
                    c.setText("🚆  " + WMLang.f("tree.rails", railCount()));
                    if (railCount() == 0) fg = WMTheme.fgMuted();
                } else if (uo instanceof Area ar) {
                    c.setText("🟩  " + (ar.name.isEmpty() ? WMLang.t("area.unnamed") : ar.name)
                            + "  ·  " + WMLang.t("area.kind." + ar.kind.name().toLowerCase(java.util.Locale.ROOT)));
                } else if (uo == AREAS_NODE) {
                    c.setText("🟩  " + WMLang.f("tree.areas", project.areas.size()));
                    if (project.areas.isEmpty()) fg = WMTheme.fgMuted();
                } else if (uo instanceof Building bd) {
                    c.setText("🏢  " + (bd.name.isEmpty() ? WMLang.t("building.unnamed") : bd.name)
                            + "  ·  " + WMLang.f("building.floors.short", bd.floors));
                } else if (uo == BUILDINGS_NODE) {
                    c.setText("🏢  " + WMLang.f("tree.buildings", project.buildings.size()));
                    if (project.buildings.isEmpty()) fg = WMTheme.fgMuted();
                } else {
                    // The root node, whose user object is the string "root", falls through to here
                    // and shows the project name and scale; changeScale refreshes this row.
                    c.setText("🌍  " + project.name + "  ·  " + WorldMapProject.scaleLabel(project.scale));
                }
                c.setForeground(fg);
                return c;
            }
        };
        renderer.setBackgroundNonSelectionColor(WMTheme.panel());
        renderer.setBackgroundSelectionColor(WMTheme.accent().darker());
        renderer.setBorderSelectionColor(WMTheme.accent());
        renderer.setTextNonSelectionColor(WMTheme.fg());
        renderer.setTextSelectionColor(WMTheme.fg());
        renderer.setOpaque(false);
        tree.setCellRenderer(renderer);

        // Tree clicks resolve in a fixed order: road or rail, then area, then building, else a
        // layer or the base. Programmatic selection changes (syncingSelection) and any click
        // during preview are ignored.
        tree.getSelectionModel().addTreeSelectionListener(e -> {
            if (syncingSelection || inPreview) return;
            TreePath tp = tree.getSelectionPath();
            // Roads and rails are both selected as roads.
            Road rd = roadOfPath(tp);
            if (rd != null) { selectRoad(rd.id, -1, true); return; }
            Area ad = areaOfPath(tp);
            if (ad != null) { selectArea(ad.id, -1, true); return; }
            Building bd = buildingOfPath(tp);
            if (bd != null) { selectBuilding(bd.id, -1, true); return; }
            // Any other node clears these three selections, in the editor and in the app, before
            // the layer or base is selected.
            if (selectedBuildingId != null) { selectedBuildingId = null; selectedBuildingPoint = -1; app.setBuildingSelection(null, -1); }
            if (selectedAreaId != null) { selectedAreaId = null; selectedAreaPoint = -1; app.setAreaSelection(null, -1); }
            if (selectedRoadId != null) { selectedRoadId = null; selectedJunction = -1; app.setRoadSelection(null, -1); }
            // True only for the base node, so clicking a folder or the root clears baseSelected.
            boolean isBase = tp != null && tp.getLastPathComponent() instanceof DefaultMutableTreeNode bn
                    && bn.getUserObject() == BASE_NODE;
            baseSelected = isBase;
            MapLayer l = layerOfPath(tp);
            // A null id (base, folder or root) leaves no layer selected, and refreshInspector then
            // shows the base or the world card.
            selectLayer(l == null ? null : l.id, true);
        });
        tree.addMouseListener(new MouseAdapter() {
            // Listens on both press and release because, depending on the platform, isPopupTrigger
            // is true on press or on release.
            @Override public void mousePressed(MouseEvent e) { popup(e); }
            @Override public void mouseReleased(MouseEvent e) { popup(e); }
            private void popup(MouseEvent e) {
                if (!e.isPopupTrigger() || inPreview) return;
                TreePath tp = tree.getPathForLocation(e.getX(), e.getY());
                // Right-clicking selects the node first, which runs the selection listener before
                // the menu opens.
                if (tp != null) tree.setSelectionPath(tp);
                Object o = tp == null ? null : ((DefaultMutableTreeNode) tp.getLastPathComponent()).getUserObject();
                if (o instanceof MapLayer l) showLayerMenu(l, e.getX(), e.getY());
                else if (o == BASE_NODE) showBaseMenu(e.getX(), e.getY());
                else if (o instanceof Road r) showRoadMenu(r, e.getX(), e.getY());
                else if (o == ROADS_NODE) showRoadsFolderMenu(e.getX(), e.getY());
                else if (o == RAILS_NODE) showRailsFolderMenu(e.getX(), e.getY());
                else if (o instanceof Area ar) showAreaMenu(ar, e.getX(), e.getY());
                else if (o == AREAS_NODE) showAreasFolderMenu(e.getX(), e.getY());
                else if (o instanceof Building bd) showBuildingMenu(bd, e.getX(), e.getY());
                else if (o == BUILDINGS_NODE) showBuildingsFolderMenu(e.getX(), e.getY());
            }
        });
        JScrollPane sp = new JScrollPane(tree);
        sp.setBorder(null);
        sp.getViewport().setBackground(WMTheme.panel());
        p.add(sp, BorderLayout.CENTER);
        rebuildTree();
        return p;
    }

    /**
     * Short text for the tree row and the world card: the name plus an empty note, or the name,
     * tile count, zoom and ground resolution. The resolution needs the origin latitude and is NaN
     * when there is no origin.
     */
    private String baseSummary() {
        BaseMap b = project.base;
        if (b.isEmpty() || b.zoom < 0) return b.name + " · " + WMLang.t("tree.base.empty");
        double res = project.hasOrigin() ? GeoMath.groundRes(project.originLat, b.zoom) : Double.NaN;
        return WMLang.f("tree.base", b.name, b.size(), b.zoom, res);
    }

    /**
     * Returns the layer held by the path's last node, or null for any other node and for a null
     * path.
     */
    private MapLayer layerOfPath(TreePath tp) {
        if (tp == null) return null;
        Object o = tp.getLastPathComponent();
        return (o instanceof DefaultMutableTreeNode n && n.getUserObject() instanceof MapLayer l) ? l : null;
    }

    /**
     * Refills the whole tree. The base node must stay at index 0 because refreshBaseNode reads it
     * by position. Layers are added last-to-first, so the top layer (the end of project.layers) is
     * listed first.
     */
    private void rebuildTree() {
        rootNode.removeAllChildren();
        rootNode.add(new DefaultMutableTreeNode(BASE_NODE));
        roadsFolder = new DefaultMutableTreeNode(ROADS_NODE);
        fillRoadsFolder();
        rootNode.add(roadsFolder);
        railsFolder = new DefaultMutableTreeNode(RAILS_NODE);
        fillRailsFolder();
        rootNode.add(railsFolder);
        areasFolder = new DefaultMutableTreeNode(AREAS_NODE);
        fillAreasFolder();
        rootNode.add(areasFolder);
        buildingsFolder = new DefaultMutableTreeNode(BUILDINGS_NODE);
        fillBuildingsFolder();
        rootNode.add(buildingsFolder);
        for (int i = project.layers.size() - 1; i >= 0; i--) // top layer first
            rootNode.add(new DefaultMutableTreeNode(project.layers.get(i)));
        // reload() resets the expansion, so the root row is expanded again and the layer selection
        // is restored.
        treeModel.reload();
        tree.expandRow(0);
        // Only the layer selection is restored here; the folder rebuilds restore road, area and
        // building selections themselves.
        if (selectedId != null) selectInTree(selectedId);
    }

    /** Resolve the Road on a tree path, or null if the path does not end at a road node. */
    private Road roadOfPath(TreePath tp) {
        if (tp == null) return null;
        Object o = tp.getLastPathComponent();
        return (o instanceof DefaultMutableTreeNode n && n.getUserObject() instanceof Road r) ? r : null;
    }

    /** Fill the "Roads" folder with every non-rail road, sorted by name (then id). */
    private void fillRoadsFolder() {
        roadsFolder.removeAllChildren();
        // Sorting a copy leaves project.roads in its own order. Names compare case-insensitively
        // and ids break ties, so two roads both called "main" always list in the same order.
        java.util.List<Road> sorted = new java.util.ArrayList<>(project.roads);
        sorted.sort(java.util.Comparator.comparing((Road r) -> r.name.toLowerCase(java.util.Locale.ROOT))
                .thenComparing(r -> r.id));
        for (Road r : sorted) if (!r.kind.isRail()) roadsFolder.add(new DefaultMutableTreeNode(r));
    }

    /** Same, but for railways. */
    private void fillRailsFolder() {
        // Rails go here and non-rail roads go to fillRoadsFolder, so the isRail test puts each
        // road in exactly one folder.
        railsFolder.removeAllChildren();
        java.util.List<Road> sorted = new java.util.ArrayList<>(project.roads);
        sorted.sort(java.util.Comparator.comparing((Road r) -> r.name.toLowerCase(java.util.Locale.ROOT))
                .thenComparing(r -> r.id));
        for (Road r : sorted) if (r.kind.isRail()) railsFolder.add(new DefaultMutableTreeNode(r));
    }

    /**
     * Buildings are listed by lower-cased name, then by id.
     */
    private void fillBuildingsFolder() {
        buildingsFolder.removeAllChildren();
        java.util.List<Building> sorted = new java.util.ArrayList<>(project.buildings);
        sorted.sort(java.util.Comparator.comparing((Building b) -> b.name.toLowerCase(java.util.Locale.ROOT))
                .thenComparing(b -> b.id));
        for (Building b : sorted) buildingsFolder.add(new DefaultMutableTreeNode(b));
    }

    /**
     * Like roadOfPath, for buildings.
     */
    private Building buildingOfPath(TreePath tp) {
        if (tp == null) return null;
        Object o = tp.getLastPathComponent();
        return (o instanceof DefaultMutableTreeNode n && n.getUserObject() instanceof Building b) ? b : null;
    }


    /** The building-node of the given id, or {@code null}. */
    private DefaultMutableTreeNode buildingNodeOf(String id) {
        // Linear search of the Buildings folder by id, used to relabel or reselect one node.
        for (int i = 0; i < buildingsFolder.getChildCount(); i++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) buildingsFolder.getChildAt(i);
            if (n.getUserObject() instanceof Building b && b.id.equals(id)) return n;
        }
        return null;
    }

    /**
     * nodeStructureChanged collapses the folder, so its expanded state is read first and restored
     * afterwards.
     */
    private void rebuildBuildingsNode() {
        boolean expanded = tree.isExpanded(new TreePath(buildingsFolder.getPath()));
        fillBuildingsFolder();
        treeModel.nodeStructureChanged(buildingsFolder);
        if (expanded) tree.expandPath(new TreePath(buildingsFolder.getPath()));
        // the rebuild drops the selection – restore it
        if (selectedBuildingId != null) selectBuildingInTree(selectedBuildingId);
    }

    /** Selects the given building in the browser (with the selection listener suppressed). */
    private void selectBuildingInTree(String id) {
        // syncingSelection is cleared in finally, so an exception cannot leave the tree listener
        // switched off.
        syncingSelection = true;
        try {
            DefaultMutableTreeNode n = id == null ? null : buildingNodeOf(id);
            if (n == null) tree.clearSelection();
            else {
                TreePath tp = new TreePath(n.getPath());
                tree.setSelectionPath(tp);
                tree.scrollPathToVisible(tp);
            }
        } finally {
            syncingSelection = false;
        }
    }

    /**
     * Uses the same sort rule as the road folders.
     */
    private void fillAreasFolder() {
        areasFolder.removeAllChildren();
        List<Area> sorted = new ArrayList<>(project.areas);
        sorted.sort(Comparator.comparing((Area a) -> a.name.toLowerCase(Locale.ROOT))
                .thenComparing(a -> a.id));
        for (Area a : sorted) areasFolder.add(new DefaultMutableTreeNode(a));
    }

    /** The area held by the last node of a tree path, or {@code null}. */
    private Area areaOfPath(TreePath tp) {
        if (tp == null) return null;
        Object o = tp.getLastPathComponent();
        return o instanceof DefaultMutableTreeNode n && n.getUserObject() instanceof Area a ? a : null;
    }

    /** The area-node of the given id, or {@code null}. */
    private DefaultMutableTreeNode areaNodeOf(String id) {
        for (int i = 0; i < areasFolder.getChildCount(); i++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) areasFolder.getChildAt(i);
            if (n.getUserObject() instanceof Area a && a.id.equals(id)) return n;
        }
        return null;
    }

    private void rebuildAreasNode() {
        boolean expanded = tree.isExpanded(new TreePath(areasFolder.getPath()));
        fillAreasFolder();
        treeModel.nodeStructureChanged(areasFolder);
        if (expanded) tree.expandPath(new TreePath(areasFolder.getPath()));
        // the rebuild drops the selection – restore it
        if (selectedAreaId != null) selectAreaInTree(selectedAreaId);
    }

    /** Selects the given area in the browser (with the selection listener suppressed). */
    private void selectAreaInTree(String id) {
        syncingSelection = true;
        try {
            DefaultMutableTreeNode n = id == null ? null : areaNodeOf(id);
            if (n == null) tree.clearSelection();
            else {
                TreePath tp = new TreePath(n.getPath());
                tree.setSelectionPath(tp);
                tree.scrollPathToVisible(tp);
            }
        } finally {
            syncingSelection = false;
        }
    }

    /**
     * Counts rails by scanning all roads. The renderer calls it each time it draws the folder
     * rows.
     */
    private int railCount() {
        int n = 0;
        for (Road r : project.roads) if (r.kind.isRail()) n++;
        return n;
    }

    /**
     * Everything that is not a rail counts as a road.
     */
    private int roadCount() { return project.roads.size() - railCount(); }

    /** Rebuilds the Roads and Rails nodes, preserving expansion / selection. */
    private void rebuildRoadsNode() {
        // The expansion of both folders is read before the refill, since nodeStructureChanged
        // collapses them.
        boolean expanded = tree.isExpanded(new TreePath(roadsFolder.getPath()));
        boolean expandedRails = tree.isExpanded(new TreePath(railsFolder.getPath()));
        fillRoadsFolder();
        fillRailsFolder();
        treeModel.nodeStructureChanged(roadsFolder);
        treeModel.nodeStructureChanged(railsFolder);
        if (expanded) tree.expandPath(new TreePath(roadsFolder.getPath()));
        if (expandedRails) tree.expandPath(new TreePath(railsFolder.getPath()));
        if (selectedRoadId != null) selectRoadInTree(selectedRoadId);
    }

    /** The road-node of the given id (searches both folders), or {@code null}. */
    private DefaultMutableTreeNode roadNodeOf(String id) {
        // Rails and roads live in different folders, so both folders are searched.
        for (DefaultMutableTreeNode folder : new DefaultMutableTreeNode[]{roadsFolder, railsFolder}) {
            for (int i = 0; i < folder.getChildCount(); i++) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) folder.getChildAt(i);
                if (n.getUserObject() instanceof Road r && r.id.equals(id)) return n;
            }
        }
        return null;
    }

    /** Selects the given road in the browser (with the selection listener suppressed). */
    private void selectRoadInTree(String id) {
        syncingSelection = true;
        try {
            DefaultMutableTreeNode n = id == null ? null : roadNodeOf(id);
            if (n == null) tree.clearSelection();
            else {
                TreePath tp = new TreePath(n.getPath());
                tree.setSelectionPath(tp);
                tree.scrollPathToVisible(tp);
            }
        } finally {
            syncingSelection = false;
        }
    }

    /**
     * Looks only at direct children of the root that hold a MapLayer, that is the image layers;
     * folder contents are not searched.
     */
    private DefaultMutableTreeNode nodeOf(String id) {
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) rootNode.getChildAt(i);
            if (n.getUserObject() instanceof MapLayer l && l.id.equals(id)) return n;
        }
        return null;
    }

    /** Refreshes only the base-map node's label (name / empty state may have changed). */
    private void refreshBaseNode() {
        // The base node is always child 0 (see rebuildTree). The root row is refreshed as well.
        DefaultMutableTreeNode n = (DefaultMutableTreeNode) rootNode.getChildAt(0);
        treeModel.nodeChanged(n);
        treeModel.nodeChanged(rootNode);
    }

    /**
     * Unlike the road, area and building variants, this does not scroll the node into view.
     */
    private void selectInTree(String id) {
        syncingSelection = true;
        try {
            DefaultMutableTreeNode n = id == null ? null : nodeOf(id);
            if (n == null) tree.clearSelection();
            else tree.setSelectionPath(new TreePath(n.getPath()));
        } finally {
            syncingSelection = false;
        }
    }

    // ---------------------------------------------------------------- layer ops

    private void showLayerMenu(MapLayer l, int x, int y) {
        // Layer context menu. "Up" moves the layer toward the end of project.layers, which is
        // listed at the top of the tree.
        JPopupMenu m = new JPopupMenu();
        addItem(m, WMLang.t("ctx.rename"), () -> renameLayer(l));
        addItem(m, WMLang.t("ctx.focus"), () -> app.focusLayer(l.id));
        m.addSeparator();
        // +1 moves the layer later in the list, and rebuildTree lists the end first, so the layer
        // moves up in the tree.
        addItem(m, WMLang.t("ctx.up"), () -> moveInOrder(l, +1));
        addItem(m, WMLang.t("ctx.down"), () -> moveInOrder(l, -1));
        m.addSeparator();
        addItem(m, WMLang.t("ctx.delete"), () -> deleteLayer(l));
        m.show(tree, x, y);
    }

    private void showBaseMenu(int x, int y) {
        JPopupMenu m = new JPopupMenu();
        addItem(m, WMLang.t("ctx.base.focus"), app::focusBase);
        addItem(m, WMLang.t("tb.importarea"), this::importArea);
        // road import: enabled only when a base is loaded and road tiles are missing
        addItem(m, WMLang.t("ctx.roads.import"), this::importRoadsForBase);
        // getComponent(count - 1) is the item that addItem just appended, so it can be enabled or
        // disabled in place.
        m.getComponent(m.getComponentCount() - 1).setEnabled(
                !project.base.isEmpty() && !missingRoadTiles().isEmpty());
        // rail import: enabled only when a base is loaded and rail tiles are missing
        addItem(m, WMLang.t("ctx.rails.import"), this::importRailsForBase);
        m.getComponent(m.getComponentCount() - 1).setEnabled(
                !project.base.isEmpty() && !missingRailTiles().isEmpty());
        m.addSeparator();
        addItem(m, WMLang.t("ctx.base.delete"), this::wipeBase);
        m.show(tree, x, y);
    }

    /**
     * Adds a menu item that runs r when clicked.
     */
    private static void addItem(JPopupMenu m, String text, Runnable r) {
        JMenuItem it = new JMenuItem(text);
        it.addActionListener(e -> r.run());
        m.add(it);
    }

    // ---------------------------------------------------------------- inspector

    private JComponent buildInspector() {
        // Each builder below also stores its widgets in fields that the fill methods use, so all
        // cards are built once, up front.
        JPanel outer = new JPanel(new BorderLayout());
        outer.setBackground(WMTheme.panel());
        JLabel title = WMTheme.section(WMLang.t("insp.title"));
        title.setBorder(new EmptyBorder(8, 12, 6, 12));
        outer.add(title, BorderLayout.NORTH);

        inspectorHost.setBackground(WMTheme.panel());
        inspectorHost.add(buildWorldInspector(), "world");
        inspectorHost.add(buildBaseInspector(), "base");
        inspectorHost.add(buildLayerInspector(), "layer");
        inspectorHost.add(buildRoadInspector(), "road");
        inspectorHost.add(buildRailInspector(), "rail");
        inspectorHost.add(buildAreaInspector(), "area");
        inspectorHost.add(buildAreaPointInspector(), "areapoint");
        inspectorHost.add(buildBuildingInspector(), "building");
        inspectorHost.add(buildBuildingPointInspector(), "buildingpoint");
        inspectorHost.add(buildJunctionInspector(), "junction");

        // scrollable (vertically only), so a tall form never pushes content off-screen
        JPanel hostWrap = new JPanel(new BorderLayout());
        hostWrap.setBackground(WMTheme.panel());
        // Placing the cards NORTH gives the current card its preferred height instead of
        // stretching it to fill the viewport.
        hostWrap.add(inspectorHost, BorderLayout.NORTH);
        JScrollPane sp = new JScrollPane(hostWrap, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(null);
        sp.getViewport().setBackground(WMTheme.panel());
        outer.add(sp, BorderLayout.CENTER);
        // a usable inspector width so the fields get real room
        outer.setPreferredSize(new Dimension(360, 100));
        outer.setMinimumSize(new Dimension(300, 100));
        return outer;
    }

    // ---- form helpers

    private JPanel newForm() {
        // An empty GridBag form with the inspector's padding; rows are added to it with row() and
        // full().
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(WMTheme.panel());
        p.setBorder(new EmptyBorder(0, 12, 12, 12));
        return p;
    }

    /**
     * Puts the label in column 0 with no extra width and the component in column 1, which takes
     * all extra width; r is the grid row.
     */
    private static void row(JPanel p, int r, String label, JComponent c) {
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r; g.insets = new Insets(3, 0, 3, 6); g.anchor = GridBagConstraints.WEST;
        g.gridx = 0; g.weightx = 0; p.add(WMTheme.label(label), g);
        g.gridx = 1; g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL; g.insets = new Insets(3, 0, 3, 0);
        p.add(c, g);
    }

    /**
     * One component spanning both columns of row r.
     */
    private static void full(JPanel p, int r, JComponent c) {
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r; g.gridx = 0; g.gridwidth = 2; g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL;
        g.anchor = GridBagConstraints.WEST; g.insets = new Insets(3, 0, 3, 0);
        p.add(c, g);
    }

    private static String wrap(String html) {
        // The fixed body width makes Swing wrap long HTML label text at about 210 px instead of
        // widening the inspector.
        return "<html><body style='width:210px'>" + html + "</body></html>";
    }

    /** The world inspector: project info, scale, grid and render settings. */
    private JPanel buildWorldInspector() {
        JPanel p = newForm();
        int r = 0;
        full(p, r++, WMTheme.section(WMLang.t("insp.world")));
        originL = WMTheme.muted(" ");
        countL = WMTheme.muted(" ");
        baseL = WMTheme.muted(" ");

        // the scale preset dropdown; picking a preset rescales via changeScale
        scaleCombo = new JComboBox<>();
        for (double s : WorldMapProject.SCALE_PRESETS) scaleCombo.addItem(WorldMapProject.scaleLabel(s));
        selectScaleInCombo();
        scaleCombo.setToolTipText(WMLang.t("insp.scale.tip"));
        scaleCombo.addActionListener(e -> {
            if (updatingInspector) return;
            int i = scaleCombo.getSelectedIndex();
            // Only preset rows act. A custom entry appended by selectScaleInCombo has an index
            // past the presets, so picking it does nothing.
            if (i >= 0 && i < WorldMapProject.SCALE_PRESETS.length) changeScale(WorldMapProject.SCALE_PRESETS[i]);
        });

        // grid size
        gridSizeSp = spinner(project.gridSize, 1, 100_000, 10);
        gridSizeSp.addChangeListener(e -> {
            if (updatingInspector) return;
            project.gridSize = ((Number) gridSizeSp.getValue()).doubleValue();
            applyGrid();
            markDirty();
        });
        row(p, r++, WMLang.t("insp.scale"), scaleCombo);
        full(p, r++, WMTheme.muted(wrap(WMLang.t("insp.scale.tip"))));
        row(p, r++, WMLang.t("insp.layers"), countL);
        full(p, r++, WMTheme.label(WMLang.t("insp.base")));
        full(p, r++, baseL);
        full(p, r++, WMTheme.label(WMLang.t("insp.origin")));
        full(p, r++, originL);
        row(p, r++, WMLang.t("insp.gridsize"), gridSizeSp);
        JButton fb = WMTheme.button(WMLang.t("ctx.base.focus"));
        fb.addActionListener(e -> app.focusBase());
        full(p, r++, fb);

        full(p, r++, WMTheme.section(WMLang.t("insp.render")));
        // Detail and cutoff distances for buildings and roads. Every change goes straight to the
        // app through applyLod.
        buildingLodDetailSp = spinner(project.buildingLodDetailM, 1, 100_000, 10);
        buildingLodDetailSp.addChangeListener(e -> {
            if (updatingInspector) return;
            project.buildingLodDetailM = ((Number) buildingLodDetailSp.getValue()).doubleValue();
            applyLod();
            markDirty();
        });
        buildingLodCutoffSp = spinner(project.buildingLodCutoffM, 1, 200_000, 50);
        buildingLodCutoffSp.addChangeListener(e -> {
            if (updatingInspector) return;
            project.buildingLodCutoffM = ((Number) buildingLodCutoffSp.getValue()).doubleValue();
            applyLod();
            markDirty();
        });
        roadLodDetailSp = spinner(project.roadLodDetailM, 1, 100_000, 10);
        roadLodDetailSp.addChangeListener(e -> {
            if (updatingInspector) return;
            project.roadLodDetailM = ((Number) roadLodDetailSp.getValue()).doubleValue();
            applyLod();
            markDirty();
        });
        roadLodCutoffSp = spinner(project.roadLodCutoffM, 1, 200_000, 50);
        roadLodCutoffSp.addChangeListener(e -> {
            if (updatingInspector) return;
            project.roadLodCutoffM = ((Number) roadLodCutoffSp.getValue()).doubleValue();
            applyLod();
            markDirty();
        });
        row(p, r++, WMLang.t("insp.lod.buildingdetail"), buildingLodDetailSp);
        row(p, r++, WMLang.t("insp.lod.buildingcutoff"), buildingLodCutoffSp);
        row(p, r++, WMLang.t("insp.lod.roaddetail"), roadLodDetailSp);
        row(p, r++, WMLang.t("insp.lod.roadcutoff"), roadLodCutoffSp);
        full(p, r++, WMTheme.muted(wrap(WMLang.t("insp.lod.tip"))));

        full(p, r++, WMTheme.muted(" "));
        full(p, r++, WMTheme.muted(wrap(WMLang.t("insp.axes"))));
        full(p, r++, WMTheme.muted(wrap(WMLang.t("insp.none"))));

        // A glue with weighty 1 in the last row takes all spare height, which keeps the rows at
        // the top of the card.
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r; g.weighty = 1; p.add(Box.createGlue(), g);
        return p;
    }

    /** The "Selected base" inspector: the base map's name and a live summary
     *  (dimensions / on-map extent / style) plus its immutability notice. */
    private JPanel buildBaseInspector() {
        JPanel p = newForm();
        int r = 0;
        full(p, r++, WMTheme.section(WMLang.t("insp.base.title")));
        // the name is committed on focus loss or RETURN, not on every keystroke;
        // refreshBaseNode only updates the node label, without a tree rebuild.
        baseNameF = new JTextField();
        WMTheme.field(baseNameF);
        // a fixed preferred width so the row(...) grid doesn't size the field to its text
        baseNameF.setPreferredSize(new Dimension(150, 26));
        // Commits only a non-empty name that differs from the current one, so losing focus without
        // an edit marks nothing dirty.
        Runnable commit = () -> {
            if (updatingInspector) return;
            String n = baseNameF.getText().trim();
            if (!n.isEmpty() && !n.equals(project.base.name)) {
                project.base.name = n;
                refreshBaseNode();
                markDirty();
            }
        };
        baseNameF.addActionListener(e -> commit.run());
        baseNameF.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { commit.run(); }
        });
        row(p, r++, WMLang.t("insp.name"), baseNameF);
        baseInfoL = WMTheme.muted(" ");
        baseAreaL = WMTheme.muted(" ");
        baseStyleL = WMTheme.muted(" ");
        full(p, r++, baseInfoL);
        full(p, r++, baseAreaL);
        full(p, r++, baseStyleL);
        full(p, r++, WMTheme.muted(" "));
        full(p, r++, WMTheme.muted(wrap("\uD83D\uDD12 " + WMLang.t("insp.base.locked"))));

        JButton focus = WMTheme.button(WMLang.t("ctx.base.focus"));
        focus.addActionListener(e -> app.focusBase());
        full(p, r++, focus);

        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r; g.weighty = 1; p.add(Box.createGlue(), g);
        return p;
    }

    /** Refreshes the "Selected base" inspector from the project. */
    private void fillBaseInspector() {
        BaseMap b = project.base;
        // The guard matches the other fill methods and keeps the commit handler inert while the
        // card is filled.
        updatingInspector = true;
        try {
            baseNameF.setText(b.name);
            baseInfoL.setText(wrap(b.isEmpty() ? WMLang.t("tree.base.empty")
                    : WMLang.f("insp.base.info", b.size(), b.zoom,
                    project.hasOrigin() ? GeoMath.groundRes(project.originLat, b.zoom) : Double.NaN)));
            // Bounds in metres around the origin; only the spans are used. bb[2] - bb[0] and bb[3]
            // - bb[1] are divided by 1000, so spans of 4500 m and 3000 m reach the text as 4.5 and
            // 3.0.
            double[] bb = project.hasOrigin() ? b.boundsM(project.originLat, project.originLon) : null;
            baseAreaL.setText(bb == null ? " "
                    : wrap(String.format(Locale.ROOT, WMLang.t("insp.base.area"),
                    (bb[2] - bb[0]) / 1000, (bb[3] - bb[1]) / 1000)));
            MapSource st = MapSources.byId(project.renderStyle);
            // A style id that MapSources does not know is shown raw.
            baseStyleL.setText(wrap(WMLang.t("insp.base.style") + ": "
                    + (st == null ? project.renderStyle : WMLang.styleName(st))));
        } finally {
            updatingInspector = false;
        }
    }

    /** Points the scale dropdown at the project's current scale - adding
     *  a custom entry if the active scale is not one of the presets. */
    private void selectScaleInCombo() {
        // Looks for a preset within 1e-12 of the project scale. If none matches, a label for the
        // current scale is appended and selected, so a scale outside the presets still shows.
        int idx = -1;
        for (int i = 0; i < WorldMapProject.SCALE_PRESETS.length; i++)
            if (Math.abs(WorldMapProject.SCALE_PRESETS[i] - project.scale) < 1e-12) idx = i;
        if (idx < 0) {
            scaleCombo.addItem(WorldMapProject.scaleLabel(project.scale));
            idx = scaleCombo.getItemCount() - 1;
        }
        scaleCombo.setSelectedIndex(idx);
    }


    /**
     * Layer card: name, read-only source information, transform spinners, opacity and visibility.
     */
    private JPanel buildLayerInspector() {
        JPanel p = newForm();
        int r = 0;
        full(p, r++, WMTheme.section(WMLang.t("insp.layer")));
        this.nameF = new JTextField();
        WMTheme.field(this.nameF);
        this.nameF.setPreferredSize(new Dimension(150, 26));
        // applies on Enter and on focus loss, only when the value
        // changed — not per keystroke
        final Runnable commitName = () -> {
            MapLayer l = selected();
            // Does nothing while the card is being filled or when no layer is selected.
            if (l == null || this.updatingInspector) {
                return;
            }
            String n = this.nameF.getText().trim();
            if (!n.isEmpty() && !n.equals(l.name)) {
                l.name = n;
                layerChanged(l, false);
            }
        };
        this.nameF.addActionListener(e -> commitName.run());
        this.nameF.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) { commitName.run(); }
        });
        row(p, r++, WMLang.t("insp.name"), this.nameF);
        this.srcL = WMTheme.muted(" ");
        this.centerL = WMTheme.muted(" ");
        this.zoomL = WMTheme.muted(" ");
        this.resL = WMTheme.muted(" ");
        this.sizeL = WMTheme.muted(" ");
        this.attrL = WMTheme.muted(" ");
        row(p, r++, WMLang.t("insp.source"), this.srcL);
        full(p, r++, WMTheme.label(WMLang.t("insp.center")));
        full(p, r++, this.centerL);
        row(p, r++, WMLang.t("insp.zoom"), this.zoomL);
        row(p, r++, WMLang.t("insp.res"), this.resL);
        row(p, r++, WMLang.t("insp.size"), this.sizeL);
        full(p, r++, this.attrL);

        full(p, r++, WMTheme.section(WMLang.t("insp.transform")));
        // Positions span ±10 000 000 horizontally but only ±100 000 vertically, with a finer 0.1
        // step for height; rotation is limited to ±360.
        this.posX = spinner(0, -10_000_000, 10_000_000, 1);
        this.posY = spinner(0, -100_000, 100_000, 0.1);
        this.posZ = spinner(0, -10_000_000, 10_000_000, 1);
        this.rotY = spinner(0, -360, 360, 1);
        // One listener serves all four spinners and writes all four values back together.
        TransformListener cl = new TransformListener();
        for (JSpinner s : new JSpinner[] { this.posX, this.posY, this.posZ, this.rotY }) {
            s.addChangeListener(cl);
        }
        row(p, r++, WMLang.t("insp.posx"), this.posX);
        row(p, r++, WMLang.t("insp.posy"), this.posY);
        row(p, r++, WMLang.t("insp.posz"), this.posZ);
        row(p, r++, WMLang.t("insp.rot"), this.rotY);

        this.opacity = new JSlider(0, 100, 100);
        this.opacity.setOpaque(false);
        this.opacity.setPreferredSize(new Dimension(150, 24));
        this.opacity.addChangeListener(e -> {
            MapLayer l = selected();
            if (l != null && !this.updatingInspector) {
                // Converts the slider percent to 0..1: 35 becomes 0.35.
                l.opacity = this.opacity.getValue() / 100.0;
                layerChanged(l, false);
            }
        });
        row(p, r++, WMLang.t("insp.opacity"), this.opacity);

        this.visibleCb = new JCheckBox(WMLang.t("insp.visible"));
        this.visibleCb.setOpaque(false);
        this.visibleCb.setForeground(WMTheme.fg());
        this.visibleCb.addActionListener(e -> {
            MapLayer l = selected();
            if (l != null && !this.updatingInspector) {
                l.visible = this.visibleCb.isSelected();
                // The tree row picks up the hidden suffix through layerChanged's node refresh.
                layerChanged(l, true);
            }
        });
        full(p, r++, this.visibleCb);

        JButton focus = WMTheme.button(WMLang.t("insp.focus"));
        focus.addActionListener(e -> {
            MapLayer l = selected();
            if (l != null) {
                this.app.focusLayer(l.id);
            }
        });
        full(p, r++, focus);

        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r;
        g.weighty = 1;
        p.add(Box.createGlue(), g);
        return p;
    }

    /** Writes the transform spinners back to the selected layer. */
    private final class TransformListener implements ChangeListener {

        /**
         * Runs for any of the four spinners and reads back every one of them, so the layer always
         * matches the whole form.
         */
        @Override
        public void stateChanged(ChangeEvent e) {
            MapLayer l = selected();
            if (l == null || WorldMapEditorFrame.this.updatingInspector) {
                return;
            }
            l.x = num(WorldMapEditorFrame.this.posX);
            l.y = num(WorldMapEditorFrame.this.posY);
            l.z = num(WorldMapEditorFrame.this.posZ);
            l.rotY = num(WorldMapEditorFrame.this.rotY);
            layerChanged(l, false);
        }
    }

    /**
     * Reads a spinner value as a double, whatever Number subtype the model holds.
     */
    private static double num(JSpinner s) {
        return ((Number) s.getValue()).doubleValue();
    }

    /**
     * A double spinner with a two-decimal editor. SpinnerNumberModel throws
     * IllegalArgumentException when v lies outside min..max, so initial values passed here must be
     * in range.
     */
    private static JSpinner spinner(double v, double min, double max, double step) {
        JSpinner s = new JSpinner(new SpinnerNumberModel(v, min, max, step));
        JSpinner.NumberEditor ed = new JSpinner.NumberEditor(s, "0.00");
        s.setEditor(ed);
        WMTheme.field(ed.getTextField());
        s.setPreferredSize(new Dimension(120, 26));
        return s;
    }

    // ------------------------------------------------------------------
    // Status bar
    // ------------------------------------------------------------------

    private JComponent buildStatusBar() {
        // Two lines: the context hint on top, which the draw tools, crosswalk placement and
        // preview change, and the attributions below it.
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(WMTheme.panel());
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, WMTheme.border()),
                new EmptyBorder(3, 10, 3, 10)));
        this.hintLabel = WMTheme.muted(WMLang.t("status.help"));
        this.attrStatus = WMTheme.muted(" ");
        p.add(this.hintLabel, BorderLayout.NORTH);
        p.add(this.attrStatus, BorderLayout.SOUTH);
        return p;
    }

    /** Attributions of all layers plus the base style, deduplicated. */
    private void refreshAttribution() {
        // The LinkedHashSet drops repeated attributions and keeps first-seen order, with the base
        // style first.
        Set<String> at = new LinkedHashSet<>();
        MapSource st = effectiveStyle();
        // The style's attribution is listed only while the base has tiles.
        if (st != null && !this.project.base.isEmpty()) {
            at.add(st.attribution());
        }
        for (MapLayer l : this.project.layers) {
            if (l.attribution != null && !l.attribution.isBlank()) {
                at.add(l.attribution);
            }
        }
        // The entries are joined with "  |  "; an empty set leaves a single space.
        this.attrStatus.setText(at.isEmpty()
                ? " " : WMLang.t("status.attr") + ": " + String.join("  |  ", at));
    }

    // ------------------------------------------------------------------
    // App wiring
    // ------------------------------------------------------------------

    private void wireApp() {
        // Snapping comes from the stored preference, the same one snapCheck shows.
        this.app.setSnapEnabled(WorldMapPrefs.roadSnap());
        // Every callback re-posts its work with SwingUtilities.invokeLater, so model and widget
        // changes run on the Swing event thread, whatever thread the app calls from.
        this.app.setListener(new WorldMapApp.Listener() {
            @Override
            public void onLayerPicked(String id) {
                SwingUtilities.invokeLater(() -> {
                    // The tree is synced first under syncingSelection, then selectLayer runs with
                    // fromTree false, so the pick is not sent back to the app.
                    selectInTree(id);
                    selectLayer(id, false);
                });
            }

            @Override
            public void onLayerMoved(String id, double x, double z, boolean finished) {
                SwingUtilities.invokeLater(() -> {
                    // A layer deleted in the meantime is ignored.
                    MapLayer l = WorldMapEditorFrame.this.project.byId(id);
                    if (l == null) {
                        return;
                    }
                    l.x = x;
                    l.z = z;
                    if (id.equals(WorldMapEditorFrame.this.selectedId)) {
                        fillTransform(l); // the spinners follow live
                    }
                    if (finished) {
                        markDirty(); // only once the drag ends
                    }
                });
            }

            @Override
            public void onPreviewSpeedChanged(double mps) {
                // keep the slider in step with a speed changed in the view
                SwingUtilities.invokeLater(() -> setSpeedSlider(mps));
            }

            @Override
            public void onRoadPicked(String id, int j) {
                // A null id clears the road selection. Re-picking the same road and junction does
                // nothing, which saves a needless inspector refresh.
                SwingUtilities.invokeLater(() -> {
                    if (id == null) {
                        clearRoadSelection();
                    } else if (!id.equals(selectedRoadId) || j != selectedJunction) {
                        selectRoad(id, j, false);
                    }
                });
            }

            @Override
            public void onRoadJunctionMoved(String id, int j, double x, double z, boolean finished) {
                SwingUtilities.invokeLater(() -> {
                    Road r = WorldMapEditorFrame.this.project.roadById(id);
                    // Stale indices, from a road that is gone or has fewer junctions, are dropped.
                    if (r == null || j < 0 || j >= r.junctions.size()) {
                        return;
                    }
                    r.junctions.get(j).x = x;
                    r.junctions.get(j).z = z;
                    if (id.equals(selectedRoadId) && j == selectedJunction) {
                        // Restoring the previous guard value keeps an enclosing guard intact. The
                        // guard itself stops the spinner writes from reaching editJ, which would
                        // move linked junctions a second time.
                        boolean prev = updatingInspector;
                        updatingInspector = true;
                        try {
                            jX.setValue(x);
                            jZ.setValue(z);
                        } finally {
                            updatingInspector = prev;
                        }
                    }
                    if (finished) {
                        markDirty();
                        // With the whole road inspected, its info line (length and junction count)
                        // is refreshed once the drag ends.
                        if (id.equals(selectedRoadId) && selectedJunction < 0) {
                            fillRoadInspector(r);
                        }
                    }
                });
            }

            @Override
            public void onRoadJunctionInserted(String id, int seg, double u, double x, double z, double h) {
                SwingUtilities.invokeLater(() -> {
                    Road r = WorldMapEditorFrame.this.project.roadById(id);
                    if (r == null) {
                        return;
                    }
                    // The new junction gets a height of at least 0 and a curvature of 0.
                    r.insertJunction(seg, new Road.Junction(x, z, Math.max(0.0, h), 0.0), u);
                    roadChanged(r);
                    // Selects index seg + 1, capped at the last index: a junction inserted into
                    // segment 2 becomes index 3.
                    selectedJunction = Math.min(seg + 1, r.junctions.size() - 1);
                    app.setRoadSelection(id, selectedJunction);
                    refreshInspector();
                    WorldMapEditorFrame.this.console.logInfo(
                            WMLang.f("log.road.inserted", r.name, selectedJunction + 1));
                });
            }

            @Override
            public void onRoadCreated(List<double[]> js) {
                SwingUtilities.invokeLater(() -> createRoad(js));
            }

            @Override
            public void onRoadDrawState(int points, double curvature) {
                SwingUtilities.invokeLater(() -> {
                    drawPoints = points;
                    drawCurvature = curvature;
                    updateRoadBar();
                });
            }

            @Override
            public void onCrosswalkPlaced(String id, int seg, double u) {
                SwingUtilities.invokeLater(() -> {
                    Road r = WorldMapEditorFrame.this.project.roadById(id);
                    // The pending flag and the hint are reset before the null check, so a road
                    // deleted meanwhile still ends the placement state.
                    crosswalkPending = false;
                    hintLabel.setText(WMLang.t("status.help"));
                    if (r == null) {
                        return;
                    }
                    // Stored as a segment index and a position within it; fillRoadInspector turns
                    // that into a distance for the list.
                    r.crosswalks.add(new Road.Crosswalk(seg, u));
                    roadChanged(r);
                    if (id.equals(selectedRoadId)) {
                        fillRoadInspector(r);
                    }
                    WorldMapEditorFrame.this.console.logSuccess(WMLang.f("log.road.crosswalk", r.name));
                });
            }

            @Override
            public void onRoadConnected(String id, double x, double z, double h) {
                SwingUtilities.invokeLater(() -> connectRoad(id, x, z, h));
            }

            @Override
            public void onRoadKey(String key) {
                SwingUtilities.invokeLater(() -> roadKey(key));
            }

            @Override
            public void onAreaPicked(String id, int v) {
                // Same pattern as onRoadPicked, for areas and their vertices.
                SwingUtilities.invokeLater(() -> {
                    if (id == null) {
                        clearAreaSelection();
                    } else if (!id.equals(selectedAreaId) || v != selectedAreaPoint) {
                        selectArea(id, v, false);
                    }
                });
            }

            @Override
            public void onAreaVertexMoved(String id, int v, double x, double z, boolean finished) {
                SwingUtilities.invokeLater(() -> {
                    Area a = WorldMapEditorFrame.this.project.areaById(id);
                    if (a == null || v < 0 || v >= a.pts.size()) {
                        return;
                    }
                    a.pts.get(v)[0] = x;
                    a.pts.get(v)[1] = z;
                    if (id.equals(selectedAreaId) && v == selectedAreaPoint) {
                        boolean prev = updatingInspector;
                        updatingInspector = true;
                        try {
                            avX.setValue(x);
                            avZ.setValue(z);
                        } finally {
                            updatingInspector = prev;
                        }
                    }
                    if (finished) {
                        markDirty();
                        if (id.equals(selectedAreaId) && selectedAreaPoint < 0) {
                            fillAreaInspector(a);
                        }
                    }
                });
            }

            @Override
            public void onAreaVertexInserted(String id, int index, double x, double z) {
                SwingUtilities.invokeLater(() -> {
                    Area a = WorldMapEditorFrame.this.project.areaById(id);
                    if (a == null) {
                        return;
                    }
                    // Clamps the index into 0..size, so an index past the end appends: 9 on a
                    // 5-point outline inserts at 5.
                    int at = Math.max(0, Math.min(a.pts.size(), index));
                    a.pts.add(at, new double[] { x, z });
                    // The inserted vertex becomes the selection, so refreshInspector shows its
                    // point card.
                    selectedAreaId = id;
                    selectedAreaPoint = at;
                    areaChanged(a);
                    app.setAreaSelection(id, at);
                    refreshInspector();
                    WorldMapEditorFrame.this.console.logInfo(
                            WMLang.f("log.area.inserted", a.name, at + 1));
                });
            }

            @Override
            public void onAreaCreated(List<double[]> pts) {
                SwingUtilities.invokeLater(() -> createArea(pts));
            }

            @Override
            public void onAreaDrawState(int points) {
                SwingUtilities.invokeLater(() -> {
                    drawPoints = points;
                    updateRoadBar();
                });
            }

            @Override
            public void onBuildingPicked(String id, int v) {
                SwingUtilities.invokeLater(() -> {
                    if (id == null) {
                        clearBuildingSelection();
                    } else if (!id.equals(selectedBuildingId)
                            || v != selectedBuildingPoint) {
                        selectBuilding(id, v, false);
                    }
                });
            }

            @Override
            public void onOpeningSelected(String buildingId, int index) {
                SwingUtilities.invokeLater(() -> {
                    // Only openings of the currently selected building are tracked; any other id
                    // clears the index.
                    if (buildingId == null
                            || !buildingId.equals(selectedBuildingId)) {
                        selectedOpeningIndex = -1;
                        return;
                    }
                    selectedOpeningIndex = index;
                    // with a vertex selected the inspector is left as it is
                    if (selectedBuildingPoint < 0) {
                        refreshInspector();
                    }
                });
            }

            @Override
            public void onOpeningMoved(String buildingId, int index, double pos,
                    boolean finished) {
                SwingUtilities.invokeLater(() -> {
                    // The opening's position along its edge is updated live, but the inspector
                    // list is rebuilt only when the drag finishes.
                    Building b = WorldMapEditorFrame.this.project
                            .buildingById(buildingId);
                    if (b == null || index < 0 || index >= b.openings.size()) {
                        return;
                    }
                    b.openings.get(index).pos = pos;
                    if (finished) {
                        markDirty();
                        if (buildingId.equals(selectedBuildingId)) {
                            refreshInspector();
                        }
                    }
                });
            }

            @Override
            public void onBuildingVertexMoved(String id, int v, double x, double z, boolean finished) {
                SwingUtilities.invokeLater(() -> {
                    Building b = WorldMapEditorFrame.this.project.buildingById(id);
                    if (b == null || v < 0 || v >= b.pts.size()) {
                        return;
                    }
                    b.pts.get(v)[0] = x;
                    b.pts.get(v)[1] = z;
                    if (id.equals(selectedBuildingId) && v == selectedBuildingPoint) {
                        boolean prev = updatingInspector;
                        updatingInspector = true;
                        try {
                            bvX.setValue(x);
                            bvZ.setValue(z);
                        } finally {
                            updatingInspector = prev;
                        }
                    }
                    if (finished) {
                        markDirty();
                        if (id.equals(selectedBuildingId) && selectedBuildingPoint < 0) {
                            fillBuildingInspector(b);
                        }
                    }
                });
            }

            @Override
            public void onBuildingVertexInserted(String id, int index, double x, double z) {
                SwingUtilities.invokeLater(() -> {
                    Building b = WorldMapEditorFrame.this.project.buildingById(id);
                    if (b == null) {
                        return;
                    }
                    int at = Math.max(0, Math.min(b.pts.size(), index));
                    b.pts.add(at, new double[] { x, z });
                    selectedBuildingId = id;
                    selectedBuildingPoint = at;
                    buildingChanged(b);
                    app.setBuildingSelection(id, at);
                    refreshInspector();
                    WorldMapEditorFrame.this.console.logInfo(
                            WMLang.f("log.building.inserted", b.name, at + 1));
                });
            }

            @Override
            public void onBuildingCreated(List<double[]> pts) {
                SwingUtilities.invokeLater(() -> createBuilding(pts));
            }

            @Override
            public void onBuildingDrawState(int points) {
                SwingUtilities.invokeLater(() -> {
                    drawPoints = points;
                    updateRoadBar();
                });
            }

            @Override
            public void onOpeningPlaced(String buildingId, Building.OpeningKind kind, int edge, double u, int floor) {
                SwingUtilities.invokeLater(() -> {
                    Building b = WorldMapEditorFrame.this.project.buildingById(buildingId);
                    if (b == null) {
                        return;
                    }
                    // Doors always sit on floor 0 and start at 1.0 × 2.1. Windows keep the floor
                    // they were placed on and start at 1.0 × 1.2.
                    Building.Opening o = new Building.Opening(kind);
                    o.edge = edge;
                    o.pos = u;
                    o.floor = kind == Building.OpeningKind.DOOR ? 0 : floor;
                    if (kind == Building.OpeningKind.DOOR) {
                        o.width = 1.0;
                        o.height = 2.1;
                    } else {
                        o.width = 1.0;
                        o.height = 1.2;
                    }
                    b.openings.add(o);
                    buildingChanged(b);
                    if (b.id.equals(selectedBuildingId)) {
                        refreshInspector();
                    }
                    // Once the opening is placed, the placement hint is replaced by the normal
                    // hint or the preview hint.
                    hintLabel.setText(WMLang.t(inPreview
                            ? "status.help.preview" : "status.help"));
                    WorldMapEditorFrame.this.console.logInfo(WMLang.f(
                            kind == Building.OpeningKind.DOOR
                                    ? "log.building.dooradded"
                                    : "log.building.windowadded",
                            b.name, edge + 1));
                });
            }
        });
        // Initial app state: unit scale, detail pixels, preview speed, grid and LOD thresholds.
        // The saved camera is in metres and is converted to scene units.
        this.app.setUnit(this.project.scale);
        this.app.setDetailPx(WorldMapPrefs.lodPx());
        this.app.setPreviewSpeed(WorldMapPrefs.previewSpeed());
        applyGrid();
        applyLod();
        this.app.setCameraState(toScene(this.project.camPos), this.project.camDir);
    }

    /** Moves the speed slider to the given speed without treating it as a
     *  user edit, and stores the speed as the preference. */
    private void setSpeedSlider(double mps) {
        // Sets the slider while updatingSpeed hides the change from its listener, then stores the
        // speed itself. The speed is not sent back to the app, whose onPreviewSpeedChanged
        // callback is the only caller.
        this.updatingSpeed = true;
        try {
            this.speedSlider.setValue(sliderFromSpeed(mps));
            this.speedLabel.setText(speedText(mps));
        } finally {
            this.updatingSpeed = false;
        }
        WorldMapPrefs.setPreviewSpeed(mps);
    }

    private void applyGrid() {
        // The app takes the grid size as a float.
        this.app.setGrid(this.project.gridVisible, (float) this.project.gridSize);
    }


    // === zprostředkovatelská vrstva ===

    /** Předá LOD prahy projektu do náhledu. */
    private void applyLod() {
        // Both pairs come straight from the world card's spinners.
        app.setBuildingLod(project.buildingLodDetailM, project.buildingLodCutoffM);
        app.setRoadLod(project.roadLodDetailM, project.roadLodCutoffM);
    }

    private MapLayer selected() { return selectedId == null ? null : project.byId(selectedId); }

    /**
     * The layer's index in project.layers is its stacking position for the app.
     */
    private WorldMapApp.LayerState stateOf(MapLayer l) {
        return WorldMapApp.LayerState.of(l, project.layers.indexOf(l));
    }

    /**
     * Sends all layer ids in list order, bottom first, so the app can restack its layers.
     */
    private void pushOrder() {
        List<String> ids = new ArrayList<>();
        for (MapLayer l : project.layers) ids.add(l.id);
        app.setOrder(ids);
    }

    /**
     * Picking a layer clears road, area and building selections in the editor and in the app; a
     * null id leaves them alone. fromTree means the pick came from the tree and is forwarded to
     * the app; picks that came from the app are not echoed back.
     */
    private void selectLayer(String id, boolean fromTree) {
        if (id != null && selectedRoadId != null) { selectedRoadId = null; selectedJunction = -1; app.setRoadSelection(null, -1); }
        if (id != null && selectedAreaId != null) { selectedAreaId = null; selectedAreaPoint = -1; app.setAreaSelection(null, -1); }
        if (id != null && selectedBuildingId != null) { selectedBuildingId = null; selectedBuildingPoint = -1; app.setBuildingSelection(null, -1); }
        selectedId = id;
        if (fromTree) app.selectLayer(id);
        refreshInspector();
    }

    private void layerChanged(MapLayer l, boolean treeToo) {
        // Pushes the layer's new state to the app, relabels its tree row and marks the project
        // dirty.
        app.setLayer(stateOf(l), null);
        DefaultMutableTreeNode n = nodeOf(l.id);
        if (n != null) treeModel.nodeChanged(n);
        markDirty();
    }

    /** Změní měřítko projektu; kamera si zachová svou polohu v metrech. */
    private void changeScale(double newScale) {
        // A scale within 1e-12 of the current one is ignored. Example: a camera at scene x 200
        // with scale 0.5 is at 400 m; after switching to scale 2 it is placed at scene 800, the
        // same 400 m.
        if (Math.abs(newScale - project.scale) < 1e-12) return;
        double[] camM = toMeters(app.getCameraPos());   // kamera drží svůj rozsah (m)
        project.scale = newScale;
        app.setUnit(newScale);
        app.setCameraState(toScene(camM), app.getCameraDir()); // tentýž rozsah v nové jednotce
        treeModel.nodeChanged(rootNode);                // popisek stromu ukazuje měřítko
        markDirty();
        console.logInfo(WMLang.t("insp.scale") + ": " + WorldMapProject.scaleLabel(newScale));
    }

    /**
     * Chooses a card by priority: building, area, road, then layer, base and world. During preview
     * the first three are skipped. Point and junction cards are shown only for an index inside the
     * outline; otherwise the whole object's card is shown.
     */
    private void refreshInspector() {
        // The world card's labels are refreshed on every call, whichever card ends up shown.
        countL.setText(String.valueOf(project.layers.size()));
        baseL.setText(wrap(baseSummary()));
        originL.setText(project.hasOrigin()
                ? String.format(Locale.ROOT, "%.5f, %.5f", project.originLat, project.originLon)
                : wrap(WMLang.t("insp.origin.none")));
        Building sb = inPreview ? null : selectedBuilding();
        if (sb != null) {
            if (selectedBuildingPoint >= 0 && selectedBuildingPoint < sb.pts.size()) {
                fillBuildingPointInspector(sb);
                inspectorCards.show(inspectorHost, "buildingpoint");
            } else {
                fillBuildingInspector(sb);
                inspectorCards.show(inspectorHost, "building");
            }
            return;
        }
        Area sa = inPreview ? null : selectedArea();
        if (sa != null) {
            if (selectedAreaPoint >= 0 && selectedAreaPoint < sa.pts.size()) {
                fillAreaPointInspector(sa);
                inspectorCards.show(inspectorHost, "areapoint");
            } else {
                fillAreaInspector(sa);
                inspectorCards.show(inspectorHost, "area");
            }
            return;
        }
        Road sr = inPreview ? null : selectedRoad();
        if (sr != null) {
            if (selectedJunction >= 0 && selectedJunction < sr.junctions.size()) {
                fillJunctionInspector(sr);
                inspectorCards.show(inspectorHost, "junction");
            } else if (sr.kind.isRail()) {
                fillRailInspector(sr);
                inspectorCards.show(inspectorHost, "rail");
            } else {
                fillRoadInspector(sr);
                inspectorCards.show(inspectorHost, "road");
            }
            return;
        }
        MapLayer l = selected();
        if (l == null && baseSelected) { fillBaseInspector(); inspectorCards.show(inspectorHost, "base"); return; }
        if (l == null) { inspectorCards.show(inspectorHost, "world"); return; }
        updatingInspector = true;
        try {
            nameF.setText(l.name);
            MapSource s = MapSources.byId(l.sourceId);
            // The source label drops everything from the whitespace before an em dash, so "Name —
            // detail" shows as "Name". Local files show "File", and unknown ids show as they are.
            srcL.setText("<html><body style='width:170px'>"
                    + (s != null ? WMLang.sourceName(s).replaceAll("\\s+—.*$", "") : ("local".equals(l.sourceId) ? "File" : l.sourceId))
                    + "</body></html>");
            centerL.setText(l.hasGeo()
                    ? String.format(Locale.ROOT, "%.5f, %.5f", l.lat, l.lon) : "—");
            zoomL.setText(l.zoom >= 0 ? String.valueOf(l.zoom) : "—");
            // Metres per pixel from the layer's width: 5120 m over 2048 px gives 2.50 m/px. A zero
            // pixel width shows a dash.
            resL.setText(l.pxW > 0
                    ? String.format(Locale.ROOT, "%.2f m/px", l.widthM / l.pxW) : "—");
            sizeL.setText(String.format(Locale.ROOT, "%d × %d px · %.0f × %.0f m",
                    l.pxW, l.pxH, l.widthM, l.heightM));
            // "<" is escaped because the label renders HTML.
            attrL.setText(l.attribution != null && !l.attribution.isBlank()
                    ? wrap(WMLang.t("insp.attr") + ": " + l.attribution.replace("<", "&lt;")) : " ");
            fillTransform(l);
            opacity.setValue((int) Math.round(l.opacity * 100));
            visibleCb.setSelected(l.visible);
        } finally {
            updatingInspector = false;
        }
        inspectorCards.show(inspectorHost, "layer");
    }

    private void fillTransform(MapLayer l) {
        // Saves and restores the guard because it is called both inside refreshInspector's guard
        // and from onLayerMoved outside it.
        boolean prev = updatingInspector;
        updatingInspector = true;
        try {
            posX.setValue(l.x);
            posY.setValue(l.y);
            posZ.setValue(l.z);
            rotY.setValue(l.rotY);
        } finally {
            updatingInspector = prev;
        }
    }

    // === pomocné ===

    private void markDirty() {
        // Only the change from clean to dirty retitles the window.
        if (!dirty) { dirty = true; refreshTitle(); }
    }

    private void refreshTitle() {
        // The dirty marker is appended to the title while unsaved changes exist.
        setTitle(WMLang.t("frame.title") + " — " + project.name
                + (dirty ? "  " + WMLang.t("title.dirty") : ""));
    }

    // === inspektor komunikace ===

    private Road selectedRoad() { return selectedRoadId == null ? null : project.roadById(selectedRoadId); }

    /**
     * A combo of enum values whose renderer shows label(value). A null value, meaning no
     * selection, keeps the default text.
     */
    private <E extends Enum<E>> JComboBox<E> enumCombo(E[] values,
                                                        java.util.function.Function<E, String> label) {
        JComboBox<E> c = new JComboBox<>(values);
        c.setRenderer(new DefaultListCellRenderer() {
            @SuppressWarnings("unchecked")
            @Override
            public java.awt.Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean sel, boolean foc) {
                JLabel lb = (JLabel) super.getListCellRendererComponent(l, v, i, sel, foc);
                if (v != null) lb.setText(label.apply((E) v));
                return lb;
            }
        });
        return c;
    }

    /**
     * An integer spinner stepping by 1 with the themed editor; as with spinner(), v must lie in
     * min..max.
     */
    private static JSpinner intSpinner(int v, int min, int max) {
        JSpinner s = new JSpinner(new SpinnerNumberModel(v, min, max, 1));
        WMTheme.field(((JSpinner.DefaultEditor) s.getEditor()).getTextField());
        s.setPreferredSize(new Dimension(120, 26));
        return s;
    }

    /** Společná cesta změn komunikace (jako u ploch): uloží do editoru a vytlačí
     *  do náhledu. */
    private void edit(Consumer<Road> f, boolean refill) {
        // Returns during fills and when no road is selected. With refill set, it chooses the rail
        // or the road card by the road's kind.
        if (updatingInspector) return;
        Road r = selectedRoad();
        if (r == null) return;
        f.accept(r);
        roadChanged(r);
        if (refill) { if (r.kind.isRail()) fillRailInspector(r); else fillRoadInspector(r); }
    }

    private void roadChanged(Road r) {
        // The app is handed r.copy() rather than r. The tree row is relabelled and the project
        // marked dirty.
        app.setRoad(r.copy());
        DefaultMutableTreeNode n = roadNodeOf(r.id);
        if (n != null) treeModel.nodeChanged(n);
        markDirty();
    }

    private static String texName(String key) {
        // The localised texture name when a tex.<key> entry exists, else the raw key.
        return WMLang.has("tex." + key) ? WMLang.t("tex." + key) : key;
    }

    /**
     * Non-rail kinds for the road combo; railKinds below returns the rail kinds.
     */
    private static Road.Kind[] roadKinds() {
        return java.util.Arrays.stream(Road.Kind.values()).filter(k -> !k.isRail())
                .toArray(Road.Kind[]::new);
    }

    private static Road.Kind[] railKinds() {
        return java.util.Arrays.stream(Road.Kind.values()).filter(Road.Kind::isRail)
                .toArray(Road.Kind[]::new);
    }

    /**
     * Road card: identity, cross-section, surface, structure, crosswalks and actions. Every widget
     * writes through edit().
     */
    private JPanel buildRoadInspector() {
        JPanel p = newForm();
        int r = 0;
        full(p, r++, WMTheme.section(WMLang.t("insp.road")));

        roadNameF = new JTextField();
        WMTheme.field(roadNameF);
        roadNameF.setPreferredSize(new Dimension(150, 26));
        // A blank name is ignored and the old name kept.
        Runnable commit = () -> edit(rd -> {
            String n = roadNameF.getText().trim();
            if (!n.isEmpty()) rd.name = n;
        }, false);
        roadNameF.addActionListener(e -> commit.run());
        roadNameF.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(java.awt.event.FocusEvent e) { commit.run(); }
        });
        row(p, r++, WMLang.t("insp.name"), roadNameF);

        kindCombo = enumCombo(roadKinds(),
                k -> WMLang.t("kind." + k.name().toLowerCase(Locale.ROOT)));
        // A kind change leaves the other fields alone; the Defaults button applies the kind's
        // defaults.
        kindCombo.addActionListener(e -> edit(rd -> rd.kind = (Road.Kind) kindCombo.getSelectedItem(), false));
        row(p, r++, WMLang.t("insp.road.kind"), kindCombo);

        JButton defaults = WMTheme.button(WMLang.t("insp.road.defaults"));
        defaults.setToolTipText(WMLang.t("insp.road.defaults.tip"));
        // Applies the defaults for the current kind, keeping a one-way road one-way; refill shows
        // the new values.
        defaults.addActionListener(e -> edit(rd -> rd.applyDefaults(rd.kind,
                rd.direction == Road.Direction.ONE_WAY), true));
        full(p, r++, defaults);

        // --- příčný profil ---
        full(p, r++, WMTheme.section(WMLang.t("insp.road.lanes.section")));
        dirCombo = enumCombo(Road.Direction.values(),
                d -> WMLang.t(d == Road.Direction.ONE_WAY ? "dir.one" : "dir.two"));
        // Refill is needed because the centre-line combo is enabled only for two-way roads.
        dirCombo.addActionListener(e -> edit(rd -> rd.direction = (Road.Direction) dirCombo.getSelectedItem(), true));
        row(p, r++, WMLang.t("insp.road.dir"), dirCombo);

        lanesSp = intSpinner(2, 1, 12);
        // Changing the lane count also resets the width to the kind's default for that count,
        // replacing a hand-set width; refill shows the new width.
        lanesSp.addChangeListener(e -> edit(rd -> {
            rd.lanes = ((Number) lanesSp.getValue()).intValue();
            rd.width = Road.defaultWidth(rd.kind, rd.lanes);
        }, true));
        row(p, r++, WMLang.t("insp.road.lanes"), lanesSp);

        widthSp = spinner(6.4, 0.5, 80.0, 0.1);
        widthSp.addChangeListener(e -> edit(rd -> rd.width = num(widthSp), false));
        row(p, r++, WMLang.t("insp.road.width"), widthSp);

        centerCombo = enumCombo(Road.CenterLine.values(),
                c -> WMLang.t("center." + c.name().toLowerCase(Locale.ROOT)));
        centerCombo.addActionListener(e -> edit(rd -> rd.center = (Road.CenterLine) centerCombo.getSelectedItem(), false));
        row(p, r++, WMLang.t("insp.road.center"), centerCombo);

        edgeCb = new JCheckBox(WMLang.t("insp.road.edge"));
        edgeCb.setOpaque(false);
        edgeCb.setForeground(WMTheme.fg());
        edgeCb.addActionListener(e -> edit(rd -> rd.edgeLines = edgeCb.isSelected(), false));
        full(p, r++, edgeCb);

        // --- povrch ---
        texCombo = new JComboBox<>();
        // Preset keys followed by the "@custom" sentinel, which stands for an imported file
        // texture.
        for (String t : Road.TEXTURES) texCombo.addItem(t);
        texCombo.addItem("@custom");
        texCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean sel, boolean foc) {
                JLabel lb = (JLabel) super.getListCellRendererComponent(l, v, i, sel, foc);
                // The renderer reads the selected road on each paint: the "@custom" row shows the
                // file's name when the road's texture is a file: key.
                String k = String.valueOf(v);
                Road rd = selectedRoad();
                if ("@custom".equals(k)) {
                    lb.setText(rd != null && rd.texture.startsWith("file:")
                            ? "🖼  " + new java.io.File(rd.texture.substring(5)).getName()
                            : WMLang.t("tex.custom"));
                } else {
                    lb.setText(texName(k));
                }
                return lb;
            }
        });
        texCombo.addActionListener(e -> {
            if (updatingInspector) return;
            Road rd = selectedRoad();
            if (rd == null) return;
            String k = (String) texCombo.getSelectedItem();
            // Picking "@custom" opens the file chooser at once; a preset is stored directly.
            if ("@custom".equals(k)) {
                if (!chooseRoadTexture(rd)) fillRoadInspector(rd); // zrušeno → vrátit combo
            } else {
                edit(x -> x.texture = k, false);
            }
        });
        row(p, r++, WMLang.t("insp.road.texture"), texCombo);

        // --- konstrukce ---
        full(p, r++, WMTheme.section(WMLang.t("insp.road.struct.section")));
        deckSp = spinner(0.8, 0.0, 10.0, 0.1);
        deckSp.addChangeListener(e -> edit(rd -> rd.deck = num(deckSp), false));
        row(p, r++, WMLang.t("insp.road.deck"), deckSp);
        autoPillarCombo = enumCombo(Road.Pillar.values(),
                pl -> WMLang.t("pillar." + pl.name().toLowerCase(Locale.ROOT)));
        autoPillarCombo.addActionListener(e -> edit(rd -> rd.autoPillar = (Road.Pillar) autoPillarCombo.getSelectedItem(), false));
        row(p, r++, WMLang.t("insp.road.autopillar"), autoPillarCombo);
        // Pillar spacing runs from 0 to 500 and pillar size from 0.2 to 20.
        autoSpacingSp = spinner(0.0, 0.0, 500.0, 1.0);
        autoSpacingSp.addChangeListener(e -> edit(rd -> rd.autoPillarSpacing = num(autoSpacingSp), false));
        row(p, r++, WMLang.t("insp.road.autospacing"), autoSpacingSp);
        autoSizeSp = spinner(1.4, 0.2, 20.0, 0.1);
        autoSizeSp.addChangeListener(e -> edit(rd -> rd.autoPillarSize = num(autoSizeSp), false));
        row(p, r++, WMLang.t("insp.road.autosize"), autoSizeSp);
        full(p, r++, WMTheme.muted(wrap(WMLang.t("insp.road.struct.hint"))));

        // --- přechody pro chůzi ---
        full(p, r++, WMTheme.section(WMLang.t("insp.road.cw.section")));
        // The list shows one line per crosswalk in road order, so a list index is an index into
        // rd.crosswalks.
        cwModel = new DefaultListModel<>();
        cwList = new JList<>(cwModel);
        cwList.setVisibleRowCount(4);
        cwList.setBackground(WMTheme.panelAlt());
        cwList.setForeground(WMTheme.fg());
        JScrollPane cwScroll = new JScrollPane(cwList);
        cwScroll.setPreferredSize(new Dimension(200, 78));
        full(p, r++, cwScroll);
        JPanel cwBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        cwBtns.setOpaque(false);
        JButton cwAdd = WMTheme.button(WMLang.t("insp.road.cw.add"));
        JButton cwDel = WMTheme.button(WMLang.t("insp.road.cw.del"));
        cwAdd.setToolTipText(WMLang.t("insp.road.cw.add.tip"));
        cwAdd.addActionListener(e -> startCrosswalkPlacement());
        // Removes the crosswalk selected in the list, by index; refill rebuilds the list.
        cwDel.addActionListener(e -> edit(rd -> {
            int i = cwList.getSelectedIndex();
            if (i >= 0 && i < rd.crosswalks.size()) rd.crosswalks.remove(i);
        }, true));
        cwBtns.add(cwAdd);
        cwBtns.add(cwDel);
        full(p, r++, cwBtns);
        cwLengthSp = spinner(3.0, 0.5, 20.0, 0.5);
        // Writes the length spinner into the crosswalk selected in the list; with no selection
        // nothing happens.
        cwLengthSp.addChangeListener(e -> edit(rd -> {
            int i = cwList.getSelectedIndex();
            if (i >= 0 && i < rd.crosswalks.size()) rd.crosswalks.get(i).length = num(cwLengthSp);
        }, false));
        row(p, r++, WMLang.t("insp.road.cw.depth"), cwLengthSp);
        // Selecting a crosswalk loads its length into the spinner under the guard, so the load is
        // not written back.
        cwList.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || updatingInspector) return;
            Road rd = selectedRoad();
            int i = cwList.getSelectedIndex();
            if (rd != null && i >= 0 && i < rd.crosswalks.size()) {
                updatingInspector = true;
                try { cwLengthSp.setValue(rd.crosswalks.get(i).length); } finally { updatingInspector = false; }
            }
        });

        roadInfoL = WMTheme.muted(" ");
        full(p, r++, roadInfoL);

        JPanel acts = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        acts.setOpaque(false);
        JButton focus = WMTheme.button(WMLang.t("insp.focus"));
        JButton del = WMTheme.button(WMLang.t("insp.road.delete"));
        focus.addActionListener(e -> { if (selectedRoadId != null) app.focusRoad(selectedRoadId); });
        del.addActionListener(e -> { Road rd = selectedRoad(); if (rd != null) deleteRoad(rd); });
        acts.add(focus);
        acts.add(del);
        full(p, r++, acts);
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r; g.weighty = 1; p.add(Box.createGlue(), g);
        return p;
    }

    // === inspektor plochy ===

    private Area selectedArea() { return selectedAreaId == null ? null : project.areaById(selectedAreaId); }

    /** Společná cesta změn plochy: vstupní data se v editoru přepíšou, vytlačí
     *  se do náhledu a markDirty. refill přestaví inspektor. */
    private void editArea(Consumer<Area> f, boolean refill) {
        // With refill set, shows the point card while a valid vertex is selected, else the area
        // card.
        if (updatingInspector) return;
        Area a = selectedArea();
        if (a == null) return;
        f.accept(a);
        areaChanged(a);
        if (refill) { if (selectedAreaPoint >= 0 && selectedAreaPoint < a.pts.size()) fillAreaPointInspector(a); else fillAreaInspector(a); }
    }

    private void areaChanged(Area a) {
        // Same as roadChanged, for areas.
        app.setArea(a.copy());
        DefaultMutableTreeNode n = areaNodeOf(a.id);
        if (n != null) treeModel.nodeChanged(n);
        markDirty();
    }


    // ============================ Areas — inspector (“area” layer, surfaces) ============================

    private JPanel buildAreaInspector() {
        // Area card: name, kind, look, texture, parking section and actions.
        JPanel p = newForm();
        int r = 0;
        full(p, r++, WMTheme.section(WMLang.t("insp.area")));

        areaNameF = new JTextField(); WMTheme.field(areaNameF);
        areaNameF.setPreferredSize(new Dimension(150, 26));
        Runnable commit = () -> editArea(a -> {
            String n = areaNameF.getText().trim();
            if (!n.isEmpty()) a.name = n;
        }, false);
        areaNameF.addActionListener(e -> commit.run());
        areaNameF.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { commit.run(); }
        });
        row(p, r++, WMLang.t("insp.name"), areaNameF);

        areaKindCombo = enumCombo(Area.Kind.values(),
                k -> WMLang.t("area.kind." + k.name().toLowerCase(Locale.ROOT)));
        // Defaults are applied only when the kind really changes, so re-picking the same kind
        // keeps edits. Refill shows the new defaults and the parking section's visibility.
        areaKindCombo.addActionListener(e -> editArea(a -> {
            Area.Kind k = (Area.Kind) areaKindCombo.getSelectedItem();
            if (k != a.kind) a.applyDefaults(k);
        }, true));
        row(p, r++, WMLang.t("insp.area.kind"), areaKindCombo);

        full(p, r++, WMTheme.section(WMLang.t("insp.area.look")));
        areaRotSp = spinner(0, -360, 360, 5);
        areaRotSp.addChangeListener(e -> editArea(a -> a.rotation = num(areaRotSp), false));
        row(p, r++, WMLang.t("insp.area.rot"), areaRotSp);
        areaScaleSp = spinner(4.0, 0.5, 100.0, 0.5);
        areaScaleSp.addChangeListener(e -> editArea(a -> a.scale = num(areaScaleSp), false));
        row(p, r++, WMLang.t("insp.area.scale"), areaScaleSp);

        // Display layer (Area.layer) — 0..3.
        areaLayerSp = intSpinner(0, 0, Area.MAX_LAYER);
        areaLayerSp.setToolTipText(WMLang.t("insp.area.layer.tip"));
        areaLayerSp.addChangeListener(e -> editArea(a -> a.layer = ((Number) areaLayerSp.getValue()).intValue(), false));
        row(p, r++, WMLang.t("insp.area.layer"), areaLayerSp);

        // Combo texture surface. Entrées : "@default" (texture vide), "@custom"
        // (importe un fichier via importTextureFile ; la clé est stockée dans Area.texture).
        areaTexCombo = new JComboBox<>(new String[] { "@default", "@custom" });
        areaTexCombo.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean sel, boolean foc) {
                JLabel lb = (JLabel) super.getListCellRendererComponent(l, v, i, sel, foc);
                Area ar = selectedArea();
                // Like the road texture combo, the custom row names the current file.
                if ("@custom".equals(v)) lb.setText(ar != null && ar.texture.startsWith("file:")
                        ? "\uD83D\uDDBC  " + new File(ar.texture.substring("file:".length())).getName()   // 🖼
                        : WMLang.t("tex.custom"));
                else lb.setText(WMLang.t("insp.area.tex.default"));
                return lb;
            }
        });
        areaTexCombo.addActionListener(e -> {
            if (updatingInspector) return;
            Area ar = selectedArea();
            if (ar == null) return;
            if ("@custom".equals(areaTexCombo.getSelectedItem())) {
                String key = importTextureFile();
                if (key == null) { fillAreaInspector(ar); return; }   // annulé : on réaffiche
                editArea(x -> x.texture = key, true);
            } else {
                // The default entry stores an empty texture key.
                editArea(x -> x.texture = "", true);
            }
        });
        row(p, r++, WMLang.t("insp.area.texture"), areaTexCombo);

        JButton defaults = WMTheme.button(WMLang.t("insp.area.defaults"));
        defaults.setToolTipText(WMLang.t("insp.area.defaults.tip"));
        // Resets the area to the defaults of its current kind.
        defaults.addActionListener(e -> editArea(a -> a.applyDefaults(a.kind), true));
        full(p, r++, defaults);

        // Section parking — visible seulement si kind == PARKING
        areaParkingSection = buildParkingSection();
        // Shown only for PARKING areas, by fillAreaInspector.
        full(p, r++, areaParkingSection);

        areaInfoL = WMTheme.muted(" "); full(p, r++, areaInfoL);
        areaWarnL = new JLabel(" ");
        areaWarnL.setForeground(new Color(255, 170, 60));
        areaWarnL.setFont(areaWarnL.getFont().deriveFont(Font.BOLD, 11f));
        full(p, r++, areaWarnL);
        full(p, r++, WMTheme.muted(wrap(WMLang.t("insp.area.hint"))));

        JPanel acts = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0)); acts.setOpaque(false);
        JButton focus = WMTheme.button(WMLang.t("insp.focus")), del = WMTheme.button(WMLang.t("insp.area.delete"));
        focus.addActionListener(e -> { if (selectedAreaId != null) app.focusArea(selectedAreaId); });
        del.addActionListener(e -> { Area a = selectedArea(); if (a != null) deleteArea(a); });
        acts.add(focus); acts.add(del);
        full(p, r++, acts);

        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r; g.weighty = 1.0; p.add(Box.createGlue(), g);
        return p;
    }

    /** Section "Parking" du panneau inspector — visible quand la surface est
     *  de kind PARKING. Gates, angle des bretelles, couleur des lignes.
     *  Réutilise les mêmes mutators temps-réel via {@link #editArea} que les
     *  autres champs.
     */
    private JPanel buildParkingSection() {
        // The widgets are stored in fields and filled by fillParkingSection.
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        int r = 0;
        full(p, r++, WMTheme.section(WMLang.t("insp.area.parking")));

        // -- Angle des bretelles -----------------------------------------------
        areaStallAngleCombo = enumCombo(Area.StallAngle.values(),
                k -> WMLang.t("area.stallangle." + k.name().toLowerCase(Locale.ROOT)));
        areaStallAngleCombo.addActionListener(e ->
                editArea(a -> a.stallAngle = (Area.StallAngle) areaStallAngleCombo.getSelectedItem(), false));
        row(p, r++, WMLang.t("insp.area.stallangle"), areaStallAngleCombo);

        // -- Couleur des lignes -----------------------------------------------
        areaStallColorCombo = enumCombo(Area.StallColor.values(),
                k -> WMLang.t("area.stallcolor." + k.name().toLowerCase(Locale.ROOT)));
        areaStallColorCombo.addActionListener(e ->
                editArea(a -> a.stallColor = (Area.StallColor) areaStallColorCombo.getSelectedItem(), false));
        row(p, r++, WMLang.t("insp.area.stallcolor"), areaStallColorCombo);

        // -- Gates : combo "bord à ajouter" + bouton + liste "bord N : ✕" ------
        full(p, r++, WMTheme.muted(WMLang.t("insp.area.gates")));
        areaGateEdgeCombo = new JComboBox<>();
        JButton addGate = WMTheme.button(WMLang.t("insp.area.gates.add"));
        addGate.addActionListener(e -> {
            Integer idx = (Integer) areaGateEdgeCombo.getSelectedItem();
            if (idx == null) return;
            // A gate that is already present is not added twice.
            editArea(a -> { if (!a.gates.contains(idx)) a.gates.add(idx); }, true);
        });
        JPanel gateAddRow = new JPanel(new BorderLayout(6, 0));
        gateAddRow.setOpaque(false);
        gateAddRow.add(areaGateEdgeCombo, BorderLayout.CENTER);
        gateAddRow.add(addGate,           BorderLayout.EAST);
        full(p, r++, gateAddRow);

        // Liste des gates déjà présentes — re-construite à chaque fillParkingSection.
        areaGatesListPanel = new JPanel();
        areaGatesListPanel.setLayout(new BoxLayout(areaGatesListPanel, BoxLayout.Y_AXIS));
        areaGatesListPanel.setOpaque(false);
        full(p, r++, areaGatesListPanel);

        return p;
    }

    /** Remplit la section parking avec l'état courant de l'area (appelé depuis
     *  {@link #fillAreaInspector}). */
    private void fillParkingSection(Area a) {
        // Called inside fillAreaInspector's guard, so selecting items here does not edit the area.
        areaStallAngleCombo.setSelectedItem(a.stallAngle);
        areaStallColorCombo.setSelectedItem(a.stallColor);

        // Re-peupler le combo d'ajout : ne montrer que les bords non encore gates.
        areaGateEdgeCombo.removeAllItems();
        int n = a.pts.size();
        // Offers only edges that are not gates yet: with 4 points and gate 1 the combo holds 0, 2
        // and 3.
        for (int i = 0; i < n; i++) if (!a.gates.contains(i)) areaGateEdgeCombo.addItem(i);

        // Re-peupler la liste affichée des gates existantes.
        areaGatesListPanel.removeAll();
        for (int idx : a.gates) {
            JPanel row = new JPanel(new BorderLayout(6, 0));
            row.setOpaque(false);
            // Edges are shown 1-based, so gate 0 reads as edge 1.
            row.add(WMTheme.muted(WMLang.f("insp.area.gates.item", idx + 1)), BorderLayout.CENTER);
            JButton rm = WMTheme.button("\u00D7");
            // Integer.valueOf makes remove() delete by value; a plain int would remove by list
            // position.
            rm.addActionListener(e -> editArea(x -> x.gates.remove(Integer.valueOf(idx)), true));
            row.add(rm, BorderLayout.EAST);
            areaGatesListPanel.add(row);
        }
        // The panel's children changed, so it is laid out and painted again.
        areaGatesListPanel.revalidate();
        areaGatesListPanel.repaint();
    }

    /**
     * Fills the area card under the guard, saving and restoring the guard's previous value.
     */
    private void fillAreaInspector(Area a) {
        boolean prev = updatingInspector; updatingInspector = true;
        try {
            areaNameF.setText(a.name);
            areaKindCombo.setSelectedItem(a.kind);
            areaRotSp.setValue(a.rotation);
            areaScaleSp.setValue(a.scale);
            areaLayerSp.setValue(a.layer);
            // A file: texture shows as "@custom", anything else as the default entry.
            areaTexCombo.setSelectedItem(a.texture.startsWith("file:") ? "@custom" : "@default");
            areaTexCombo.repaint();    // refresh le renderer qui lit selectedArea()
            areaParkingSection.setVisible(a.kind == Area.Kind.PARKING);
            if (a.kind == Area.Kind.PARKING) fillParkingSection(a);
            double[] f = a.flat();
            // Point count, area and perimeter, computed from the flattened outline.
            areaInfoL.setText(wrap(WMLang.f("insp.area.info",
                    a.pts.size(), AreaGeometry.area(f), AreaGeometry.perimeter(f))));
            // Warns only when the outline has at least 3 points and AreaGeometry.isSimple rejects
            // it.
            areaWarnL.setText(a.pts.size() >= 3 && !AreaGeometry.isSimple(f)
                    ? "<html><body style='width:170px'>" + WMLang.t("insp.area.warn") + "</body></html>" : " ");
        } finally { updatingInspector = prev; }
    }

    /**
     * Vertex card for areas; its spinners write into the selected vertex through editArea.
     */
    private JPanel buildAreaPointInspector() {
        JPanel p = newForm();
        int r = 0;
        full(p, r++, WMTheme.section(WMLang.t("insp.areapoint")));
        avTitleL = WMTheme.muted(" "); full(p, r++, avTitleL);
        avX = spinner(0, -1e7, 1e7, 1.0);
        avZ = spinner(0, -1e7, 1e7, 1.0);
        avX.addChangeListener(e -> editArea(a -> {
            if (selectedAreaPoint >= 0 && selectedAreaPoint < a.pts.size()) a.pts.get(selectedAreaPoint)[0] = num(avX);
        }, false));
        avZ.addChangeListener(e -> editArea(a -> {
            if (selectedAreaPoint >= 0 && selectedAreaPoint < a.pts.size()) a.pts.get(selectedAreaPoint)[1] = num(avZ);
        }, false));
        row(p, r++, WMLang.t("insp.posx"), avX);
        row(p, r++, WMLang.t("insp.posz"), avZ);
        JPanel acts = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0)); acts.setOpaque(false);
        avDelete = WMTheme.button(WMLang.t("insp.areapoint.delete"));
        avDelete.addActionListener(e -> deleteAreaPoint());
        JButton back = WMTheme.button(WMLang.t("insp.areapoint.back"));
        back.addActionListener(e -> { if (selectedAreaId != null) selectArea(selectedAreaId, -1, false); });
        acts.add(avDelete); acts.add(back);
        full(p, r++, acts);
        full(p, r++, WMTheme.muted(wrap(WMLang.t("insp.areapoint.hint"))));
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r; g.weighty = 1.0; p.add(Box.createGlue(), g);
        return p;
    }

    private void fillAreaPointInspector(Area a) {
        boolean prev = updatingInspector; updatingInspector = true;
        try {
            // Precondition: selectedAreaPoint is a valid index, which refreshInspector checks
            // before calling.
            double[] q = a.pts.get(selectedAreaPoint);
            avTitleL.setText(wrap(WMLang.f("insp.areapoint.title", selectedAreaPoint + 1, a.pts.size(), a.name)));
            avX.setValue(q[0]); avZ.setValue(q[1]);
            // Delete is allowed only above 3 points, matching deleteAreaPoint.
            avDelete.setEnabled(a.pts.size() > 3);
        } finally { updatingInspector = prev; }
    }

    // ============================ Areas (surfaces) — tree, selection, CRUD ============================

    private void selectArea(String id, int point, boolean fromTree) {
        // Any open draw mode is closed first. Turning a mode off does not touch the selections set
        // below.
        stopDrawTool();
        // Surfaces are exclusive with roads / layer / base / buildings.
        selectedRoadId = null; selectedJunction = -1; selectedId = null; baseSelected = false;
        if (selectedBuildingId != null) { selectedBuildingId = null; selectedBuildingPoint = -1; app.setBuildingSelection(null, -1); }
        selectedAreaId = id; selectedAreaPoint = point;
        app.setRoadSelection(null, -1);
        app.selectLayer(null);
        app.setAreaSelection(id, point);
        // A tree pick already shows the node; picks from the canvas are mirrored into the tree.
        if (!fromTree) selectAreaInTree(id);
        refreshInspector();
    }

    private void clearAreaSelection() {
        // Does nothing when no area is selected.
        if (selectedAreaId == null) return;
        selectedAreaId = null; selectedAreaPoint = -1;
        app.setAreaSelection(null, -1);
        selectAreaInTree(null);
        refreshInspector();
    }

    /**
     * Picks the lowest free number: with "<base> 1" and "<base> 3" in use, the result is "<base>
     * 2".
     */
    private String uniqueAreaName() {
        String base = WMLang.t("area.default");
        Set<String> used = new HashSet<>();
        for (Area a : project.areas) used.add(a.name);
        int n = 1;
        while (used.contains(base + " " + n)) n++;
        return base + " " + n;
    }

    /** Crée une surface depuis un polygone tracé en canvas. Kind = GRASS par défaut
     *  (via applyDefaults). L'utilisateur peut le changer ensuite via l'inspector. */
    private void createArea(List<double[]> pts) {
        Area a = new Area(project.newAreaId());
        a.name = uniqueAreaName();
        a.applyDefaults(Area.Kind.GRASS);
        // Copies each point into a new two-element array, so later edits never touch the arrays
        // passed in.
        for (double[] q : pts) a.pts.add(new double[] { q[0], q[1] });
        project.areas.add(a);
        // The app is handed a.copy(); the project keeps the original.
        app.setArea(a.copy());
        rebuildAreasNode();
        markDirty();
        console.logSuccess(WMLang.f("log.area.created", a.name, a.pts.size(), a.areaM2()));
    }

    private void deleteArea(Area a) {
        int ans = JOptionPane.showConfirmDialog(this, WMLang.f("area.delete.confirm", a.name),
                WMLang.t("insp.area.delete"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Anything other than OK, cancel or a closed dialog, aborts.
        if (ans != JOptionPane.OK_OPTION) return;
        project.areas.remove(a);
        app.removeArea(a.id);
        // The selection is dropped only when the deleted area was the selected one.
        if (a.id.equals(selectedAreaId)) { selectedAreaId = null; selectedAreaPoint = -1; }
        rebuildAreasNode();
        refreshInspector();
        markDirty();
    }

    /** Supprime le sommet sélectionné (selectedAreaPoint) de l'area courante.
     *  Refuse s'il ne reste que 3 vertex (un polygone à 2 pts n'a pas de surface). */
    private void deleteAreaPoint() {
        Area a = selectedArea();
        if (a == null || selectedAreaPoint < 0 || selectedAreaPoint >= a.pts.size()) return;
        // Refuses at 3 points or fewer and logs why.
        if (a.pts.size() <= 3) { console.logInfo(WMLang.t("log.area.min3")); return; }
        a.pts.remove(selectedAreaPoint);
        selectedAreaPoint = -1;            // sortir du mode édition vertex
        areaChanged(a);
        app.setAreaSelection(a.id, -1);
        refreshInspector();
        console.logInfo(WMLang.f("log.area.pointdeleted", a.name, a.pts.size()));
    }

    /** Clic droit “Rename” sur un nœud surface. */
    private void renameArea(Area a) {
        // A cancelled dialog returns null, and a blank name is ignored.
        String n = JOptionPane.showInputDialog(this, WMLang.t("ctx.rename.prompt"), a.name);
        if (n == null || n.trim().isEmpty()) return;
        a.name = n.trim();
        areaChanged(a);
        if (a.id.equals(selectedAreaId)) refreshInspector();
        // The folder is rebuilt because it is sorted by name.
        rebuildAreasNode();
    }

    private void showAreaMenu(Area a, int x, int y) {
        JPopupMenu m = new JPopupMenu();
        addItem(m, WMLang.t("ctx.focus"),         () -> app.focusArea(a.id));
        addItem(m, WMLang.t("ctx.rename"),        () -> renameArea(a));
        m.addSeparator();
        addItem(m, WMLang.t("insp.area.delete"),  () -> deleteArea(a));
        m.show(tree, x, y);
    }

    /** Menu contextuel du dossier “Surfaces” (en-tête). Expose les actions
     *  globales {@link #importAreasForBase} et {@link #deleteAllAreas}. L'item
     *  d'import n'est actif que si une base est choisie et que des tuiles
     *  manquent (voir {@link #missingAreaTiles()}). */
    private void showAreasFolderMenu(int x, int y) {
        JPopupMenu m = new JPopupMenu();
        addItem(m, WMLang.t("ctx.areas.import"), this::importAreasForBase);
        // Index 0 is the import item, 1 the separator and 2 the delete-all item.
        m.getComponent(0).setEnabled(!project.base.isEmpty() && !missingAreaTiles().isEmpty());
        m.addSeparator();
        addItem(m, WMLang.t("ctx.areas.deleteall"), this::deleteAllAreas);
        m.getComponent(2).setEnabled(!project.areas.isEmpty());
        m.show(tree, x, y);
    }

    /** Supprime toutes les surfaces du projet (avec confirmation, action
     *  destructive). Vide aussi project.areaTiles. */
    private void deleteAllAreas() {
        if (project.areas.isEmpty()) return;
        int ans = JOptionPane.showConfirmDialog(this,
                WMLang.f("areas.deleteall.confirm", project.areas.size()),
                WMLang.t("ctx.areas.deleteall"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (ans != JOptionPane.OK_OPTION) return;
        int n = project.areas.size();
        project.areas.clear();
        // Forgetting the area tiles lets the import menu offer every base tile again.
        project.areaTiles.clear();
        // The app gets an empty list instead of one removal per area.
        app.setAreas(new ArrayList<>());
        selectedAreaId = null; selectedAreaPoint = -1;
        rebuildAreasNode();
        refreshInspector();
        markDirty();
        console.logInfo(WMLang.f("log.areas.deleted", n));
    }

    // ============================ Buildings ============================

    private Building selectedBuilding() { return selectedBuildingId == null ? null : project.buildingById(selectedBuildingId); }

    /**
     * Building counterpart of edit(): ignored while filling, and refill chooses the point card or
     * the building card.
     */
    private void editBuilding(Consumer<Building> f, boolean refill) {
        if (updatingInspector) return;
        Building b = selectedBuilding(); if (b == null) return;
        f.accept(b);
        buildingChanged(b);
        if (refill) {
            if (selectedBuildingPoint >= 0 && selectedBuildingPoint < b.pts.size()) fillBuildingPointInspector(b);
            else fillBuildingInspector(b);
        }
    }

    /**
     * Same as roadChanged, for buildings.
     */
    private void buildingChanged(Building b) {
        app.setBuilding(b.copy());
        DefaultMutableTreeNode n = buildingNodeOf(b.id);
        if (n != null) treeModel.nodeChanged(n);
        markDirty();
    }


    /** Building inspector — nejbohatší panel (6 sekcí): Identity, Roof, Walls,
        Roof surface, Openings, Actions. */
    private JPanel buildBuildingInspector() {
        JPanel p = newForm();
        int row = 0;

        // ---- Identity ----
        full(p, row++, WMTheme.section( WMLang.t("insp.building")));
        buildingNameF = new JTextField();
        WMTheme.field(buildingNameF);
        buildingNameF.setPreferredSize(new Dimension(150, 26));
        Runnable commitName = () -> editBuilding(b -> {
            String n = buildingNameF.getText().trim();
            if (!n.isEmpty()) b.name = n;
        }, false);
        buildingNameF.addActionListener(e -> commitName.run());
        buildingNameF.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { commitName.run(); }
        });
        row(p, row++, WMLang.t("insp.name"), buildingNameF);

        buildingFloorsSp = intSpinner(1, Building.MIN_FLOORS, Building.MAX_FLOORS);
        buildingFloorsSp.setToolTipText(WMLang.t("insp.building.floors.tip"));
        // Refill is needed because the window floor combo lists one entry per floor.
        buildingFloorsSp.addChangeListener(e -> editBuilding(b -> b.floors = ((Number) buildingFloorsSp.getValue()).intValue(), true));
        row(p, row++, WMLang.t("insp.building.floors"), buildingFloorsSp);

        buildingFloorHSp = spinner(3.0, Building.MIN_FLOOR_HEIGHT, Building.MAX_FLOOR_HEIGHT, 0.1);
        // Refill so the info line shows the new total height.
        buildingFloorHSp.addChangeListener(e -> editBuilding(b -> b.floorHeight = num(buildingFloorHSp), true));
        row(p, row++, WMLang.t("insp.building.floorh"), buildingFloorHSp);

        // ---- Roof ----
        full(p, row++, WMTheme.section( WMLang.t("insp.building.roof")));
        buildingRoofKindCombo = enumCombo(Building.RoofKind.values(),
            k -> WMLang.t("building.roof." + k.name().toLowerCase(Locale.ROOT)));
        // Refill so the gable, rise and parapet controls switch with the roof kind.
        buildingRoofKindCombo.addActionListener(e -> editBuilding(b ->
            b.roofKind = (Building.RoofKind) buildingRoofKindCombo.getSelectedItem(), true));
        row(p, row++, WMLang.t("insp.building.roofkind"), buildingRoofKindCombo);

        // Gable-only: which edge has the axis slope. Built as a sub-form so
        // we can hide easily whenever kind isn't GABLE.
        buildingGableSection = new JPanel(new GridBagLayout());
        buildingGableSection.setOpaque(false);
        int gr = 0;
        buildingRoofEdgeCombo = new JComboBox<>();
        // An empty combo, after removeAllItems or for an outline without points, has no selection;
        // the null check skips that case.
        buildingRoofEdgeCombo.addActionListener(e -> {
            if (buildingRoofEdgeCombo.getSelectedItem() == null) return;
            editBuilding(b -> b.roofEdge = (Integer) buildingRoofEdgeCombo.getSelectedItem(), false);
        });
        row(buildingGableSection, gr++, WMLang.t("insp.building.roofedge"), buildingRoofEdgeCombo);
        full(p, row++, buildingGableSection);

        // Rise — shown for gable and hip roofs. Flat roofs use the
        // separate Parapet control below.
        buildingHipFlatSection = new JPanel(new GridBagLayout());
        buildingHipFlatSection.setOpaque(false);
        int hr = 0;
        buildingRiseSp = spinner(1.5, Building.MIN_RISE, Building.MAX_RISE, 0.1);
        buildingRiseSp.addChangeListener(e -> editBuilding(b -> b.roofRise = num(buildingRiseSp), false));
        row(buildingHipFlatSection, hr++, WMLang.t("insp.building.rise"), buildingRiseSp);
        full(p, row++, buildingHipFlatSection);

        buildingParapetSp = spinner(0.4, Building.MIN_PARAPET, Building.MAX_PARAPET, 0.05);
        buildingParapetSp.addChangeListener(e -> editBuilding(b -> b.parapet = num(buildingParapetSp), false));
        row(p, row++, WMLang.t("insp.building.parapet"), buildingParapetSp);

        buildingRoofNoteL = new JLabel(" ");
        buildingRoofNoteL.setForeground(new Color(0xFF, 0xAA, 0x3C));
        buildingRoofNoteL.setFont(buildingRoofNoteL.getFont().deriveFont(11f));
        full(p, row++, buildingRoofNoteL);

        // ---- Walls ----
        full(p, row++, WMTheme.section( WMLang.t("insp.building.wallsurface")));
        JPanel wallSec = buildSurfaceSection(true);
        full(p, row++, wallSec);

        // ---- Roof surface ----
        full(p, row++, WMTheme.section( WMLang.t("insp.building.roofsurface")));
        JPanel roofSec = buildSurfaceSection(false);
        full(p, row++, roofSec);

        // ---- Openings ----
        full(p, row++, WMTheme.section( WMLang.t("insp.building.openings")));
        JPanel openBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        openBtns.setOpaque(false);
        JButton addDoor   = WMTheme.button( WMLang.t("insp.building.adddoor"));
        addDoor.addActionListener(e -> {
            if (selectedBuildingId != null) {
                // Arms the app's opening tool for this building with a door and floor -1, and
                // shows the placement hint.
                app.setOpeningTool(selectedBuildingId, Building.OpeningKind.DOOR, -1);
                hintLabel.setText(WMLang.t("status.help.opening"));
            }
        });
        openBtns.add(addDoor);
        full(p, row++, openBtns);

        JPanel winRow = new JPanel(new BorderLayout(6, 0));
        winRow.setOpaque(false);
        buildingWindowFloorCombo = new JComboBox<>();
        // Populated in fillBuildingInspector() once the building is picked.
        JButton addWindow = WMTheme.button( WMLang.t("insp.building.addwindow"));
        addWindow.addActionListener(e -> {
            if (selectedBuildingId == null) return;
            // The first entry means all floors (-1). The others are 1-based numbers converted to
            // 0-based, so "3" becomes floor 2.
            Object sel = buildingWindowFloorCombo.getSelectedItem();
            int floor = (sel == null || WMLang.t("building.allfloors").equals(sel)) ? -1
                : Integer.parseInt(sel.toString()) - 1;
            app.setOpeningTool(selectedBuildingId, Building.OpeningKind.WINDOW, floor);
            hintLabel.setText(WMLang.t("status.help.opening"));
        });
        winRow.add(buildingWindowFloorCombo,  BorderLayout.CENTER);
        winRow.add(addWindow, BorderLayout.EAST);
        full(p, row++, winRow);

        // Existing openings list — populated dynamically in fillOpeningsList().
        buildingOpeningsListPanel = new JPanel();
        buildingOpeningsListPanel.setLayout(new BoxLayout(buildingOpeningsListPanel, BoxLayout.Y_AXIS));
        buildingOpeningsListPanel.setOpaque(false);
        full(p, row++, buildingOpeningsListPanel);

        buildingInfoL = WMTheme.muted( " ");
        full(p, row++, buildingInfoL);
        buildingWarnL = new JLabel(" ");
        buildingWarnL.setForeground(new Color(0xFF, 0xAA, 0x3C));
        buildingWarnL.setFont(buildingWarnL.getFont().deriveFont(Font.BOLD, 11f));
        full(p, row++, buildingWarnL);
        full(p, row++, WMTheme.muted( wrap( WMLang.t("insp.building.hint"))));
        JButton focus = WMTheme.button( WMLang.t("insp.focus"));
        JButton del   = WMTheme.button( WMLang.t("insp.building.delete"));
        focus.addActionListener(e -> { if (selectedBuildingId != null) app.focusBuilding(selectedBuildingId); });
        del.addActionListener(e -> {
            Building b = selectedBuilding();
            if (b != null) deleteBuilding(b);
        });
        JPanel acts = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        acts.setOpaque(false);
        acts.add(focus); acts.add(del);
        full(p, row++, acts);

        GridBagConstraints g = new GridBagConstraints();
        g.gridy = row; g.weighty = 1; p.add(Box.createGlue(), g);
        return p;
    }

    /**
     * Vytvoří jednu sekci textur (Walls nebo Roof) — texture combo +
     * scale / rotation / offset spinnery.
     * Drží si reference na nově vytvořené widgety pro refresh.
     */
    private JPanel buildSurfaceSection(boolean wall) {
        // Built twice, once for the walls and once for the roof. The lambdas capture the wall
        // flag, and the new widgets are stored in the matching fields at the end.
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        int r = 0;
        String[] presets = wall ? RoadTextures.WALL_TEXTURES : RoadTextures.ROOF_TEXTURES;
        final JComboBox<String> texCombo = new JComboBox<>();
        for (String t : presets) texCombo.addItem(t);
        // Sentinel item — selecting it imports a custom texture file. We add it
        // last so the renderer shows it after the bundled presets.
        texCombo.addItem("@custom");
        texCombo.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l, Object v,
                                                                    int i, boolean sel, boolean foc) {
                JLabel lb = (JLabel) super.getListCellRendererComponent(l, v, i, sel, foc);
                if ("@custom".equals(v)) {
                    // Show the active custom path's filename, if any.
                    Building bb = selectedBuilding();
                    // Reads the selected building at paint time to name its current custom file.
                    String cur = bb == null ? "" : (wall ? bb.wall.texture : bb.roof.texture);
                    lb.setText(cur.startsWith("file:")
                        ? "🖼  " + new File(cur.substring(5)).getName()
                        : WMLang.t("tex.custom"));
                } else {
                    lb.setText(WMLang.t("building.tex." + v));
                }
                return lb;
            }
        });
        texCombo.addActionListener(e -> {
            if (updatingInspector) return;
            Building bb = selectedBuilding();
            if (bb == null) return;
            Object sel = texCombo.getSelectedItem();
            if ("@custom".equals(sel)) {
                String key = importTextureFile();
                // A cancelled or failed import refills the card, which puts the combo back on the
                // current texture.
                if (key == null) {
                    // Nothing imported — revert combo to current texture.
                    fillBuildingInspector(bb);
                    return;
                }
                editBuilding(x -> {
                    if (wall) x.wall.texture = key; else x.roof.texture = key;
                }, true);
            } else {
                editBuilding(x -> {
                    if (wall) x.wall.texture = (String) sel; else x.roof.texture = (String) sel;
                }, true);
            }
        });
        row(p, r++, WMLang.t("insp.building.texture"), texCombo);

        // The default texture scale is 3 for walls and 4 for roofs.
        JSpinner scaleSp = spinner(wall ? 3.0 : 4.0, 0.2, 50.0, 0.1);
        scaleSp.addChangeListener(e -> editBuilding(x -> {
            if (wall) x.wall.scale  = num(scaleSp);
            else      x.roof.scale  = num(scaleSp);
        }, false));
        row(p, r++, WMLang.t("insp.building.texscale"), scaleSp);

        JSpinner rotSp = spinner(0.0, -360.0, 360.0, 5.0);
        rotSp.addChangeListener(e -> editBuilding(x -> {
            if (wall) x.wall.rotation = num(rotSp);
            else      x.roof.rotation = num(rotSp);
        }, false));
        row(p, r++, WMLang.t("insp.building.texrot"), rotSp);

        JSpinner offUSp = spinner(0.0, -10.0, 10.0, 0.05);
        JSpinner offVSp = spinner(0.0, -10.0, 10.0, 0.05);
        offUSp.addChangeListener(e -> editBuilding(x -> {
            if (wall) x.wall.offsetU = num(offUSp);
            else      x.roof.offsetU = num(offUSp);
        }, false));
        offVSp.addChangeListener(e -> editBuilding(x -> {
            if (wall) x.wall.offsetV = num(offVSp);
            else      x.roof.offsetV = num(offVSp);
        }, false));
        row(p, r++, WMLang.t("insp.building.texoffu"), offUSp);
        row(p, r++, WMLang.t("insp.building.texoffv"), offVSp);

        // Park the widgets in the matching fields so refresh fills them.
        if (wall) {
            buildingWallTexCombo = texCombo;
            buildingWallScaleSp  = scaleSp;
            buildingWallRotSp    = rotSp;
            buildingWallOffUSp   = offUSp;
            buildingWallOffVSp   = offVSp;
        } else {
            buildingRoofTexCombo = texCombo;
            buildingRoofScaleSp  = scaleSp;
            buildingRoofRotSp    = rotSp;
            buildingRoofOffUSp   = offUSp;
            buildingRoofOffVSp   = offVSp;
        }
        return p;
    }

    /** Vyplní všechny widgety Building inspektoru ze stavu budovy.
     *  Re-entrance ochrana přes {@link #updatingInspector}. */
    private void fillBuildingInspector(Building b) {
        boolean prev = updatingInspector; updatingInspector = true;
        try {
            buildingNameF.setText(b.name);
            buildingFloorsSp .setValue(b.floors);
            buildingFloorHSp .setValue(b.floorHeight);
            buildingRoofKindCombo .setSelectedItem(b.roofKind);
            // Roof-kind-specific sub-panels: gable owns the ridge edge picker,
            // gable + hip get the rise control. Parapet shows only for flat.
            buildingGableSection.setVisible (b.roofKind == Building.RoofKind.GABLE);
            buildingHipFlatSection.setVisible(b.roofKind == Building.RoofKind.GABLE
                                           || b.roofKind == Building.RoofKind.HIP);
            buildingParapetSp.setVisible(b.roofKind == Building.RoofKind.FLAT);

            buildingRoofEdgeCombo.removeAllItems();
            for (int i = 0; i < b.pts.size(); i++) buildingRoofEdgeCombo.addItem(i);
            // Clamps the stored ridge edge into the outline: roofEdge 5 on a 4-point outline
            // selects 3, and an empty outline selects 0.
            buildingRoofEdgeCombo.setSelectedItem(Math.min(b.roofEdge, Math.max(0, b.pts.size() - 1)));
            buildingRiseSp   .setValue(b.roofRise);
            buildingParapetSp.setValue(b.parapet);
            // The note appears for a pitched roof when supportsPitchedRoof rejects the outline.
            buildingRoofNoteL.setText(b.roofKind != Building.RoofKind.FLAT && !b.supportsPitchedRoof()
                ? "<html><body style='width:170px'>" + WMLang.t("insp.building.roofnote") + "</body></html>"
                : " ");

            // Texture combos — for @custom rows the renderer overrides the
            // *visible text* with the file's basename, so we need to force
            // a repaint after selection change instead of relying on the
            // model's value to drive the label.
            buildingWallTexCombo.setSelectedItem(
                b.wall.texture.startsWith("file:") ? "@custom" : b.wallTextureKey());
            buildingWallTexCombo.repaint();
            buildingWallScaleSp   .setValue(b.wall.scale);
            buildingWallRotSp     .setValue(b.wall.rotation);
            buildingWallOffUSp    .setValue(b.wall.offsetU);
            buildingWallOffVSp    .setValue(b.wall.offsetV);
            buildingRoofTexCombo  .setSelectedItem(
                b.roof.texture.startsWith("file:") ? "@custom" : b.roofTextureKey());
            buildingRoofTexCombo  .repaint();
            buildingRoofScaleSp   .setValue(b.roof.scale);
            buildingRoofRotSp     .setValue(b.roof.rotation);
            buildingRoofOffUSp    .setValue(b.roof.offsetU);
            buildingRoofOffVSp    .setValue(b.roof.offsetV);

            // Window floor combo — rebuilt with one entry per floor + an "All".
            buildingWindowFloorCombo.removeAllItems();
            // "All floors" comes first, then 1..floors as text; addWindow reads these entries
            // back.
            buildingWindowFloorCombo.addItem(WMLang.t("building.allfloors"));
            for (int i = 1; i <= b.floors; i++) buildingWindowFloorCombo.addItem(String.valueOf(i));

            // Existing openings list — clickable rows; clicking selects the
            // opening through the app's selection.
            fillOpeningsList(b);

            // Area/total — recompute live so the user sees edits feedback.
            double[] f = b.flat();
            buildingInfoL.setText(wrap(WMLang.f("insp.building.info",
                b.pts.size(), AreaGeometry.area(f), b.totalHeight())));
            // Same self-check warning as for areas.
            buildingWarnL.setText(b.pts.size() >= 3 && !AreaGeometry.isSimple(f)
                ? "<html><body style='width:170px'>" + WMLang.t("insp.building.warn") + "</body></html>" : " ");
        } finally {
            updatingInspector = prev;
        }
    }

    /**
     * Vyplní seznam existujících openingů v selektované budově (řádek per
     * opening: typ + hrana + patro, šířka, výška, dvojité křídlo a tlačítko
     * smazat). Klikem na řádek se v app selekci označí příslušný opening.
     */
    private void fillOpeningsList(Building b) {
        buildingOpeningsListPanel.removeAll();
        // Rows are rebuilt from scratch on each fill. fi freezes each row's index for its
        // listeners, which check the index is still in range before writing.
        for (int i = 0; i < b.openings.size(); i++) {
            Building.Opening o = b.openings.get(i);
            final int fi = i;
            JPanel row = new JPanel(new BorderLayout(4, 2));
            row.setOpaque(true);
            // The selected opening's row uses the average of the accent and panel colours.
            Color bg = fi == selectedOpeningIndex
                ? blend(WMTheme.accent(), WMTheme.panel())
                : WMTheme.panel();
            row.setBackground(bg);

            String kindTxt = WMLang.t(o.kind == Building.OpeningKind.DOOR ? "building.opening.door"
                                                                          : "building.opening.window");
            // Only windows show a floor: -1 reads as all floors, and the others are shown 1-based.
            String floorTxt = o.kind == Building.OpeningKind.WINDOW
                ? (o.floor < 0 ? WMLang.t("building.allfloors")
                               : WMLang.f("building.floor.n", (o.floor + 1)))
                : "";
            JLabel lbl = WMTheme.muted(WMLang.f("building.opening.item",
                kindTxt, (o.edge + 1), floorTxt).trim());
            // klik-pro-select
            MouseAdapter selectMouse = new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    selectOpening(b.id, fi);
                }
            };
            row.addMouseListener(selectMouse);
            lbl.addMouseListener(selectMouse);

            // Editace velikosti (kompaktní inline widgety)
            JSpinner wSp = spinner(o.width,  0.3, 10.0, 0.1);
            JSpinner hSp = spinner(o.height, 0.3,  6.0, 0.1);
            wSp.setPreferredSize(new Dimension(56, 22));
            hSp.setPreferredSize(new Dimension(56, 22));
            wSp.addChangeListener(e -> editBuilding(x -> {
                if (fi < x.openings.size()) x.openings.get(fi).width  = num(wSp);
            }, false));
            hSp.addChangeListener(e -> editBuilding(x -> {
                if (fi < x.openings.size()) x.openings.get(fi).height = num(hSp);
            }, false));

            JCheckBox dbl = new JCheckBox(WMLang.t("building.opening.double"), o.doubleWide);
            dbl.setOpaque(false); dbl.setForeground(WMTheme.fgMuted());
            dbl.addActionListener(e -> editBuilding(x -> {
                if (fi < x.openings.size()) x.openings.get(fi).doubleWide = dbl.isSelected();
            }, false));

            JButton rm = WMTheme.button("×");
            rm.addActionListener(e -> editBuilding(x -> {
                if (fi < x.openings.size()) x.openings.remove(fi);
                // Removing the selected opening clears the selection. Removing one before it
                // shifts the index down: with opening 3 selected, removing 1 leaves 2 selected.
                if (selectedOpeningIndex == fi) {
                    selectedOpeningIndex = -1;
                    app.setOpeningSelection(selectedBuildingId, -1);
                } else if (selectedOpeningIndex > fi) {
                    selectedOpeningIndex--;
                }
            }, true));

            JPanel mid = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            mid.setOpaque(false);
            mid.add(wSp); mid.add(hSp); mid.add(dbl);

            row.add(lbl, BorderLayout.NORTH);
            row.add(mid, BorderLayout.CENTER);
            row.add(rm,  BorderLayout.EAST);
            buildingOpeningsListPanel.add(row);
        }
        buildingOpeningsListPanel.revalidate();
        buildingOpeningsListPanel.repaint();
    }

    /** Select an opening in the inspector + app selection. */
    private void selectOpening(String buildingId, int index) {
        // Ignored unless the opening belongs to the selected building.
        if (!buildingId.equals(selectedBuildingId)) return;
        selectedOpeningIndex = index;
        app.setOpeningSelection(buildingId, index);
        refreshInspector();
    }

    /** Smaže aktuálně vybraný opening. */
    private void deleteOpening() {
        Building b = selectedBuilding();
        if (b == null || selectedOpeningIndex < 0) return;
        if (selectedOpeningIndex >= b.openings.size()) return;
        // The kind is read before the removal, for the log line.
        boolean wasDoor = b.openings.get(selectedOpeningIndex).kind == Building.OpeningKind.DOOR;
        editBuilding(x -> {
            if (selectedOpeningIndex < x.openings.size()) x.openings.remove(selectedOpeningIndex);
        }, true);
        // The index is cleared after editBuilding's refill, so refreshInspector below redraws the
        // list without a highlight.
        selectedOpeningIndex = -1;
        app.setOpeningSelection(selectedBuildingId, -1);
        refreshInspector();
        console.logInfo(WMLang.t(wasDoor ? "log.building.doorremoved" : "log.building.windowremoved"));
    }

    /** Pomocný průměr barev pro vybraný řádek (highlight). */
    private static Color blend(Color a, Color b) {
        // Channel-wise average: (200, 100, 0) with (40, 40, 40) gives (120, 70, 20).
        return new Color(
            (a.getRed()   + b.getRed())   / 2,
            (a.getGreen() + b.getGreen()) / 2,
            (a.getBlue()  + b.getBlue())  / 2);
    }


    /**
     * Vertex card for buildings, built like the area one.
     */
    private JPanel buildBuildingPointInspector() {
        JPanel p = newForm();
        int r = 0;
        full(p, r++, WMTheme.section(WMLang.t("insp.buildingpoint")));
        bvTitleL = WMTheme.muted(" ");
        full(p, r++, bvTitleL);

        bvX = spinner(0, -1e7, 1e7, 1);
        bvZ = spinner(0, -1e7, 1e7, 1);
        bvX.addChangeListener(e -> editBuilding(b -> {
            if (selectedBuildingPoint >= 0 && selectedBuildingPoint < b.pts.size()) {
                b.pts.get(selectedBuildingPoint)[0] = num(bvX);
            }
        }, false));
        bvZ.addChangeListener(e -> editBuilding(b -> {
            if (selectedBuildingPoint >= 0 && selectedBuildingPoint < b.pts.size()) {
                b.pts.get(selectedBuildingPoint)[1] = num(bvZ);
            }
        }, false));
        row(p, r++, WMLang.t("insp.posx"), bvX);
        row(p, r++, WMLang.t("insp.posz"), bvZ);

        JPanel acts = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        acts.setOpaque(false);
        bvDelete = WMTheme.button(WMLang.t("insp.buildingpoint.delete"));
        bvDelete.addActionListener(e -> deleteBuildingPoint());
        JButton back = WMTheme.button(WMLang.t("insp.buildingpoint.back"));
        back.addActionListener(e -> { // вернуться к общей инспекции здания
            if (selectedBuildingId != null) selectBuilding(selectedBuildingId, -1, false);
        });
        acts.add(bvDelete);
        acts.add(back);
        full(p, r++, acts);

        full(p, r++, WMTheme.muted(wrap(WMLang.t("insp.buildingpoint.hint"))));
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r;
        g.weighty = 1;
        p.add(Box.createGlue(), g);
        return p;
    }

    private void fillBuildingPointInspector(Building b) {
        boolean prev = updatingInspector;
        updatingInspector = true;
        try {
            double[] q = b.pts.get(selectedBuildingPoint);
            bvTitleL.setText(wrap(WMLang.f("insp.buildingpoint.title",
                    selectedBuildingPoint + 1, b.pts.size(), b.name)));
            bvX.setValue(q[0]);
            bvZ.setValue(q[1]);
            bvDelete.setEnabled(b.pts.size() > 3); // полигон не вырождается ниже 3 точек
        } finally {
            updatingInspector = prev;
        }
    }

    // ===================== ЗДАНИЯ =====================

    private void selectBuilding(String id, int point, boolean fromTree) {
        // Makes the building the only selection: road, junction, layer, base, area and opening are
        // all cleared in the editor and in the app.
        stopDrawTool();
        selectedRoadId = null;
        selectedJunction = -1;
        selectedId = null;
        baseSelected = false;
        selectedAreaId = null;
        selectedAreaPoint = -1;
        selectedBuildingId = id;
        selectedBuildingPoint = point;
        selectedOpeningIndex = -1;
        app.setRoadSelection(null, -1);
        app.setAreaSelection(null, -1);
        app.selectLayer(null);
        app.setBuildingSelection(id, point);
        if (!fromTree) selectBuildingInTree(id);
        refreshInspector();
    }

    private void clearBuildingSelection() {
        if (selectedBuildingId == null) return;
        selectedBuildingId = null;
        selectedBuildingPoint = -1;
        selectedOpeningIndex = -1;
        app.setBuildingSelection(null, -1);
        selectBuildingInTree(null);
        refreshInspector();
    }

    /** Уникальное название «Здание N» по имеющимся. */
    private String uniqueBuildingName() {
        // Same lowest-free-number rule as uniqueAreaName.
        String base = WMLang.t("building.default");
        Set<String> used = new HashSet<>();
        for (Building b : project.buildings) used.add(b.name);
        int n = 1;
        while (used.contains(base + " " + n)) n++;
        return base + " " + n;
    }

    /** Создаёт здание из нарисованного контура и вносит в проект. */
    private void createBuilding(List<double[]> pts) {
        // Unlike areas, no defaults are applied; the new Building keeps its constructor values.
        Building b = new Building(project.newBuildingId());
        b.name = uniqueBuildingName();
        for (double[] q : pts) b.pts.add(new double[]{q[0], q[1]});
        project.buildings.add(b);
        app.setBuilding(b.copy());
        rebuildBuildingsNode();
        markDirty();
        console.logSuccess(WMLang.f("log.building.created", b.name, b.pts.size(), b.floors));
    }

    private void deleteBuilding(Building b) {
        int ans = JOptionPane.showConfirmDialog(this, WMLang.f("building.delete.confirm", b.name),
                WMLang.t("insp.building.delete"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (ans != JOptionPane.OK_OPTION) return;
        project.buildings.remove(b);
        app.removeBuilding(b.id);
        if (b.id.equals(selectedBuildingId)) {
            selectedBuildingId = null;
            selectedBuildingPoint = -1;
            selectedOpeningIndex = -1;
        }
        rebuildBuildingsNode();
        refreshInspector();
        markDirty();
    }

    /** Удаляет ОДНУ опорную точку полигона здания. Полигон не вырождается ниже 3
     *  точек. Выделение точки после удаления сбрасывается. */
    private void deleteBuildingPoint() {
        Building b = selectedBuilding();
        if (b == null || selectedBuildingPoint < 0 || selectedBuildingPoint >= b.pts.size()) return;
        // Stops at 3 points.
        if (b.pts.size() <= 3) {
            console.logInfo(WMLang.t("log.building.min3"));
            return;
        }
        b.pts.remove(selectedBuildingPoint);
        selectedBuildingPoint = -1;
        buildingChanged(b);
        app.setBuildingSelection(b.id, -1);
        refreshInspector();
        console.logInfo(WMLang.f("log.building.pointdeleted", b.name, b.pts.size()));
    }

    private void renameBuilding(Building b) {
        String n = JOptionPane.showInputDialog(this, WMLang.t("ctx.rename.prompt"), b.name);
        if (n == null || n.trim().isEmpty()) return;
        b.name = n.trim();
        buildingChanged(b);
        if (b.id.equals(selectedBuildingId)) refreshInspector();
        // The folder is rebuilt because it sorts by name.
        rebuildBuildingsNode();
    }

    private void showBuildingMenu(Building b, int x, int y) {
        JPopupMenu m = new JPopupMenu();
        addItem(m, WMLang.t("ctx.focus"), () -> app.focusBuilding(b.id));
        addItem(m, WMLang.t("ctx.rename"), () -> renameBuilding(b));
        m.addSeparator();
        addItem(m, WMLang.t("insp.building.delete"), () -> deleteBuilding(b));
        m.show(tree, x, y);
    }

    private void showBuildingsFolderMenu(int x, int y) {
        JPopupMenu m = new JPopupMenu();
        addItem(m, WMLang.t("ctx.buildings.import"), this::importBuildingsForBase);
        // Import needs a base and missing building tiles; delete-all needs at least one building.
        m.getComponent(0).setEnabled(!project.base.isEmpty() && !missingBuildingTiles().isEmpty());
        m.addSeparator();
        addItem(m, WMLang.t("ctx.buildings.deleteall"), this::deleteAllBuildings);
        m.getComponent(2).setEnabled(!project.buildings.isEmpty());
        m.show(tree, x, y);
    }

    /** Удаляет ВСЕ здания проекта (с подтверждением). */
    private void deleteAllBuildings() {
        if (project.buildings.isEmpty()) return;
        int ans = JOptionPane.showConfirmDialog(this,
                WMLang.f("buildings.deleteall.confirm", project.buildings.size()),
                WMLang.t("ctx.buildings.deleteall"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (ans != JOptionPane.OK_OPTION) return;
        int n = project.buildings.size();
        project.buildings.clear();
        // Clearing the tile record lets a later import fetch every tile again.
        project.buildingTiles.clear();
        app.setBuildings(new ArrayList<>());
        selectedBuildingId = null;
        selectedBuildingPoint = -1;
        selectedOpeningIndex = -1;
        rebuildBuildingsNode();
        refreshInspector();
        markDirty();
        console.logInfo(WMLang.f("log.buildings.deleted", n));
    }

    // ===================== ЖЕЛЕЗНАЯ ДОРОГА =====================

    private JPanel buildRailInspector() {
        // Rail card: name, kind, width, level crossings, structure and actions, all written
        // through edit().
        JPanel p = newForm();
        int r = 0;
        full(p, r++, WMTheme.section(WMLang.t("insp.rail")));
        railNameF = new JTextField();
        WMTheme.field(railNameF);
        railNameF.setPreferredSize(new Dimension(150, 26));
        Runnable commit = () -> edit(rd -> {
            String n = railNameF.getText().trim();
            if (!n.isEmpty()) rd.name = n;
        }, false);
        railNameF.addActionListener(e -> commit.run());
        railNameF.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { commit.run(); }
        });
        row(p, r++, WMLang.t("insp.name"), railNameF);

        railKindCombo = enumCombo(railKinds(),
                k -> WMLang.t("kind." + k.name().toLowerCase(Locale.ROOT)));
        // A new rail kind also resets the width to its one-track default.
        railKindCombo.addActionListener(e -> edit(rd -> {
            rd.kind = (Road.Kind) railKindCombo.getSelectedItem();
            rd.width = Road.defaultWidth(rd.kind, 1); // ширина = стандартный габарит типа
        }, true));
        row(p, r++, WMLang.t("insp.road.kind"), railKindCombo);

        railWidthSp = spinner(4.4, 1, 20, 0.1);
        railWidthSp.addChangeListener(e -> edit(rd -> rd.width = num(railWidthSp), false));
        row(p, r++, WMLang.t("insp.rail.width"), railWidthSp);

        JButton defaults = WMTheme.button(WMLang.t("insp.road.defaults"));
        defaults.setToolTipText(WMLang.t("insp.rail.defaults.tip"));
        // When defaults are applied, rails never get the one-way flag.
        defaults.addActionListener(e -> edit(rd -> rd.applyDefaults(rd.kind, false), true));
        full(p, r++, defaults);

        full(p, r++, WMTheme.section(WMLang.t("insp.rail.xing.section")));
        railXingCb = new JCheckBox(WMLang.t("insp.rail.xing"));
        railXingCb.setOpaque(false);
        railXingCb.setForeground(WMTheme.fg());
        railXingCb.setFocusPainted(false);
        railXingCb.setToolTipText(WMLang.t("insp.rail.xing.tip"));
        railXingCb.addActionListener(e -> edit(rd -> rd.levelCrossings = railXingCb.isSelected(), false));
        full(p, r++, railXingCb);
        full(p, r++, WMTheme.muted(wrap(WMLang.t("insp.rail.xing.hint"))));

        full(p, r++, WMTheme.section(WMLang.t("insp.road.struct.section")));
        railDeckSp = spinner(1.2, 0.0, 10, 0.1);
        railDeckSp.addChangeListener(e -> edit(rd -> rd.deck = num(railDeckSp), false));
        row(p, r++, WMLang.t("insp.road.deck"), railDeckSp);

        railPillarCombo = enumCombo(Road.Pillar.values(),
                pl -> WMLang.t("pillar." + pl.name().toLowerCase(Locale.ROOT)));
        railPillarCombo.addActionListener(e -> edit(rd -> rd.autoPillar = (Road.Pillar) railPillarCombo.getSelectedItem(), false));
        row(p, r++, WMLang.t("insp.road.autopillar"), railPillarCombo);

        railSpacingSp = spinner(0, 0, 500, 1);
        railSpacingSp.addChangeListener(e -> edit(rd -> rd.autoPillarSpacing = num(railSpacingSp), false));
        row(p, r++, WMLang.t("insp.road.autospacing"), railSpacingSp);

        railSizeSp = spinner(1.4, 0.2, 20, 0.1);
        railSizeSp.addChangeListener(e -> edit(rd -> rd.autoPillarSize = num(railSizeSp), false));
        row(p, r++, WMLang.t("insp.road.autosize"), railSizeSp);
        full(p, r++, WMTheme.muted(wrap(WMLang.t("insp.road.struct.hint"))));

        railInfoL = WMTheme.muted(" ");
        full(p, r++, railInfoL);

        JPanel acts = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        acts.setOpaque(false);
        JButton focus = WMTheme.button(WMLang.t("insp.focus"));
        JButton del = WMTheme.button(WMLang.t("insp.rail.delete"));
        focus.addActionListener(e -> { if (selectedRoadId != null) app.focusRoad(selectedRoadId); });
        del.addActionListener(e -> {
            Road rd = selectedRoad();
            if (rd != null) deleteRoad(rd);
        });
        acts.add(focus);
        acts.add(del);
        full(p, r++, acts);

        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r;
        g.weighty = 1;
        p.add(Box.createGlue(), g);
        return p;
    }

    private void fillRailInspector(Road r) {
        boolean prev = updatingInspector;
        updatingInspector = true;
        try {
            railNameF.setText(r.name);
            railKindCombo.setSelectedItem(r.kind);
            railWidthSp.setValue(r.width);
            railXingCb.setSelected(r.levelCrossings);
            railDeckSp.setValue(r.deck);
            railPillarCombo.setSelectedItem(r.autoPillar);
            railSpacingSp.setValue(r.autoPillarSpacing);
            railSizeSp.setValue(r.autoPillarSize);
            // The curve is built from the road each time. Its length feeds the info line with the
            // junction count and the gauge, plus the OSM id when that id is non-zero.
            RoadCurve c = RoadCurve.build(r);
            railInfoL.setText(wrap(WMLang.f("insp.rail.info",
                    c.length, r.junctions.size(), r.kind.gauge())
                    + (r.osmId != 0 ? " · OSM " + r.osmId : "")));
        } finally {
            updatingInspector = prev;
        }
    }

    // ===================== ДОРОГИ / РАЗВЯЗКИ =====================

    private void fillRoadInspector(Road r) {
        boolean prev = updatingInspector;
        updatingInspector = true;
        try {
            roadNameF.setText(r.name);
            kindCombo.setSelectedItem(r.kind);
            dirCombo.setSelectedItem(r.direction);
            lanesSp.setValue(r.lanes);
            widthSp.setValue(r.width);
            centerCombo.setSelectedItem(r.center);
            // Centre lines apply only to two-way roads.
            centerCombo.setEnabled(r.direction == Road.Direction.TWO_WAY);
            edgeCb.setSelected(r.edgeLines);
            // File keys select "@custom" and preset keys select themselves; any other key shows as
            // "asphalt" without changing the road.
            texCombo.setSelectedItem(r.texture.startsWith("file:") ? "@custom"
                    : RoadTextures.isPreset(r.texture) ? r.texture : "asphalt");
            texCombo.repaint();
            deckSp.setValue(r.deck);
            autoPillarCombo.setSelectedItem(r.autoPillar);
            autoSpacingSp.setValue(r.autoPillarSpacing);
            autoSizeSp.setValue(r.autoPillarSize);

            cwModel.clear();
            RoadCurve c = RoadCurve.build(r);
            for (int i = 0; i < r.crosswalks.size(); i++) {
                Road.Crosswalk cw = r.crosswalks.get(i);
                // Each crosswalk shows its 1-based number and its distance along the curve,
                // rounded to whole units, which sOf derives from the segment and position.
                cwModel.addElement(String.format(Locale.ROOT, "#%d · %.0f m", i + 1, c.sOf(cw.seg, cw.u)));
            }
            roadInfoL.setText(wrap(WMLang.f("insp.road.info", c.length, r.junctions.size())
                    + (r.osmId != 0 ? " · OSM " + r.osmId : "")));
        } finally {
            updatingInspector = prev;
        }
    }


    // ---- Kasis (düğüm) editörü ----
    private JPanel buildJunctionInspector() {
        // Junction card: position, height, curvature, pillar, connections, and the node section
        // that is hidden for rails.
        JPanel p = newForm();
        int r = 0;
        full(p, r++, WMTheme.section(WMLang.t("insp.junction")));
        jTitleL = WMTheme.muted(" ");
        full(p, r++, jTitleL);
        jX = spinner(0, -1e7, 1e7, 1);
        jZ = spinner(0, -1e7, 1e7, 1);
        jX.addChangeListener(e -> editJ(j -> j.x = num(jX), false));
        jZ.addChangeListener(e -> editJ(j -> j.z = num(jZ), false));
        row(p, r++, WMLang.t("insp.posx"), jX);
        row(p, r++, WMLang.t("insp.posz"), jZ);
        jH = spinner(0, 0, 500, 0.5);
        // Refill so the elevated or ground note follows the height.
        jH.addChangeListener(e -> editJ(j -> j.h = num(jH), true));
        row(p, r++, WMLang.t("insp.junction.height"), jH);
        JPanel presets = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        presets.setOpaque(false);
        JButton ground = WMTheme.button(WMLang.t("insp.junction.ground"));
        JButton over = WMTheme.button(WMLang.t("insp.junction.overpass"));
        ground.addActionListener(e -> editJ(j -> j.h = 0, true));
        // Presets: ground sets h to 0 and overpass sets it to 6.
        over.addActionListener(e -> editJ(j -> j.h = 6, true));
        presets.add(ground); presets.add(over);
        full(p, r++, presets);
        // Köşe yayı — 0 köşeli, 1 köşeye teğet dönüş.
        jCurv = new JSlider(0, 100, 0);
        jCurv.setOpaque(false);
        jCurv.setPreferredSize(new Dimension(140, 24));
        jCurvL = WMTheme.label("0%");
        jCurvL.setPreferredSize(new Dimension(40, 20));
        // The percent label follows even during fills. The value reaches the junction as 0..1, so
        // 35 % becomes 0.35.
        jCurv.addChangeListener(e -> {
            jCurvL.setText(jCurv.getValue() + "%");
            editJ(j -> j.curv = jCurv.getValue() / 100.0, false);
        });
        JPanel cv = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        cv.setOpaque(false);
        cv.add(jCurv);
        cv.add(jCurvL);
        row(p, r++, WMLang.t("insp.junction.curv"), cv);
        full(p, r++, WMTheme.muted(wrap(WMLang.t("insp.junction.curv.hint"))));

        // ---- Ayak (köprüde desteğin yere varış şekli) ----
        full(p, r++, WMTheme.section(WMLang.t("insp.junction.support")));
        jPillar = enumCombo(Road.Pillar.values(),
                pl -> WMLang.t("pillar." + pl.name().toLowerCase(Locale.ROOT)));
        jPillar.addActionListener(e -> editJ(j -> j.pillar = (Road.Pillar) jPillar.getSelectedItem(), false));
        row(p, r++, WMLang.t("insp.junction.pillar"), jPillar);
        jPillarSize = spinner(1.2, 0.2, 20, 0.1);
        jPillarSize.addChangeListener(e -> editJ(j -> j.pillarSize = num(jPillarSize), false));
        row(p, r++, WMLang.t("insp.junction.pillarsize"), jPillarSize);
        jNoteL = WMTheme.muted(" ");
        full(p, r++, jNoteL);

        full(p, r++, WMTheme.section(WMLang.t("insp.junction.connect")));
        jLinkL = WMTheme.muted(" ");
        full(p, r++, jLinkL);
        JPanel conn = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        conn.setOpaque(false);
        jJoin = WMTheme.button(WMLang.t("insp.junction.join"));
        jJoin.setToolTipText(WMLang.t("insp.junction.join.tip"));
        jSplit = WMTheme.button(WMLang.t("insp.junction.split"));
        jSplit.setToolTipText(WMLang.t("insp.junction.split.tip"));
        jJoin.addActionListener(e -> joinSelected());
        jSplit.addActionListener(e -> splitSelected());
        conn.add(jJoin); conn.add(jSplit);
        full(p, r++, conn);

        // ---- Düğüm (kasis tipi + çap); demiryolunda gizlenir ----
        int nodeStart = p.getComponentCount();
        full(p, r++, WMTheme.section(WMLang.t("insp.node")));
        nodeInfoL = WMTheme.muted(" ");
        full(p, r++, nodeInfoL);
        nodeTypeCombo = enumCombo(Road.NodeType.values(),
                nt -> WMLang.t("node." + nt.name().toLowerCase(Locale.ROOT)));
        nodeTypeCombo.addActionListener(e -> applyNodeType());
        row(p, r++, WMLang.t("insp.node.type"), nodeTypeCombo);
        nodeRadiusSp = spinner(0, 0, 60, 0.5);
        nodeRadiusSp.addChangeListener(e -> applyNodeType());
        row(p, r++, WMLang.t("insp.node.radius"), nodeRadiusSp);
        // "Yola bağla" anahtarı: bağlı tüm kasislere birlikte uygulanır.
        nodeJoinCheck = new JCheckBox(WMLang.t("insp.node.join"), true);
        nodeJoinCheck.setOpaque(false);
        nodeJoinCheck.setForeground(WMTheme.fg());
        nodeJoinCheck.setFocusPainted(false);
        nodeJoinCheck.setToolTipText(WMLang.t("insp.node.join.tip"));
        nodeJoinCheck.addActionListener(e -> applyNodeType());
        full(p, r++, nodeJoinCheck);
        full(p, r++, WMTheme.muted(wrap(WMLang.t("insp.node.hint"))));
        // nodeUi covers everything added since nodeStart; the delete hint and the actions added
        // afterwards stay visible for rails.
        nodeUi = new ArrayList<>();
        for (int ci = nodeStart; ci < p.getComponentCount(); ci++) nodeUi.add(p.getComponent(ci));

        full(p, r++, WMTheme.muted(wrap(WMLang.t("insp.junction.delhint"))));
        JPanel acts = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        acts.setOpaque(false);
        JButton back = WMTheme.button(WMLang.t("insp.junction.back"));
        JButton del = WMTheme.button(WMLang.t("insp.junction.delete"));
        back.addActionListener(e -> { if (selectedRoadId != null) selectRoad(selectedRoadId, -1, false); });
        del.addActionListener(e -> deleteJunction());
        acts.add(back); acts.add(del);
        full(p, r++, acts);
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r; g.weighty = 1;
        p.add(Box.createGlue(), g);
        return p;
    }

    /**
     * Junction counterpart of edit(); it also requires a valid selected junction.
     */
    private void editJ(Consumer<Road.Junction> f, boolean refill) {
        if (updatingInspector) return;
        Road r = selectedRoad();
        if (r == null || selectedJunction < 0 || selectedJunction >= r.junctions.size()) return;
        Road.Junction me = r.junctions.get(selectedJunction);
        // The old position is kept so that linked junctions at it can follow.
        double ox = me.x, oz = me.z;
        f.accept(me);
        // Xy değiştiyse bağlı yolların aynı yerdeki kasisleri de taşınır (birleşik düğüm korunur).
        if (Math.abs(me.x - ox) > 1e-9 || Math.abs(me.z - oz) > 1e-9) {
            moveLinked(r, ox, oz, me.x, me.z);
        }
        // The edited road itself is pushed after the linked roads.
        roadChanged(r);
        if (refill) fillJunctionInspector(r);
    }

    /**
     * Precondition: selectedJunction is valid, which refreshInspector checks.
     */
    private void fillJunctionInspector(Road r) {
        // Demiryolunda kasis (düğüm) alanları gizlenir.
        for (Component nc : nodeUi) nc.setVisible(!r.kind.isRail());
        Road.Junction j = r.junctions.get(selectedJunction);
        boolean prev = updatingInspector;
        updatingInspector = true;
        try {
            jTitleL.setText(wrap(WMLang.f("insp.junction.title",
                    selectedJunction + 1, r.junctions.size(), r.name)));
            jX.setValue(j.x);
            jZ.setValue(j.z);
            jH.setValue(j.h);
            jCurv.setValue((int) Math.round(j.curv * 100));
            jCurvL.setText(jCurv.getValue() + "%");
            jPillar.setSelectedItem(j.pillar);
            jPillarSize.setValue(j.pillarSize);
            boolean end = selectedJunction == 0 || selectedJunction == r.junctions.size() - 1;
            jCurv.setEnabled(!end);     // uç köşeler düz kalır — döndürecek komşu yok
            // Above 0.5 the junction counts as elevated for the note.
            jNoteL.setText(wrap(j.h > 0.5 ? WMLang.t("insp.junction.elevated")
                        : WMLang.t("insp.junction.groundnote")));
            // Other roads of the same class that have a junction at this point.
            List<Object[]> lk = linkedJunctions(r, selectedJunction);
            if (!lk.isEmpty()) {
                StringBuilder nm = new StringBuilder();
                // Names are deduplicated. At most four are listed, and a fifth adds " …": with six
                // names the text reads "A, B, C, D …".
                Set<String> seen = new LinkedHashSet<>();
                for (Object[] o : lk) seen.add(((Road) o[0]).name.isEmpty()
                        ? WMLang.t("road.unnamed") : ((Road) o[0]).name);
                int shown = 0;
                for (String x : seen) {
                    if (shown++ == 4) { nm.append(" …"); break; }
                    if (nm.length() > 0) nm.append(", ");
                    nm.append(x);
                }
                jLinkL.setText(wrap(WMLang.f("insp.junction.links", nm.toString())));
            } else {
                jLinkL.setText(wrap(WMLang.t("insp.junction.nolink")));
            }
            // Kasis göstergesi: seçili kasis NONE ise bağlı yollardaki ilk NONE olmayan tip alınır.
            // "Yola bağla" anahtarı yalnızca tüm bağlı kasislerde açıksa açık görünür.
            Road.NodeType nt = j.nodeType;
            double nrad = j.nodeRadius;
            boolean join = j.nodeJoin;
            for (Object[] o : lk) {
                Road.Junction oj = ((Road) o[0]).junctions.get((Integer) o[1]);
                if (nt == Road.NodeType.NONE && oj.nodeType != Road.NodeType.NONE) {
                    nt = oj.nodeType;
                    nrad = oj.nodeRadius;
                }
                if (!oj.nodeJoin) join = false;
            }
            nodeTypeCombo.setSelectedItem(nt);
            nodeRadiusSp.setValue(nrad);
            boolean shared = !lk.isEmpty();   // tek başına duran uçta tip seçilemez
            nodeTypeCombo.setEnabled(shared);
            // The radius applies only to roundabouts, and the join switch only to the other types.
            nodeRadiusSp.setEnabled(shared && nt == Road.NodeType.ROUNDABOUT);
            nodeJoinCheck.setSelected(join);
            nodeJoinCheck.setEnabled(shared && nt != Road.NodeType.ROUNDABOUT);
            nodeInfoL.setText(wrap(shared
                    ? WMLang.f("insp.node.info", lk.size() + 1)
                    : WMLang.t("insp.node.none")));
            // Join works only at an endpoint that meets another road's endpoint; split works only
            // at an interior junction.
            jJoin.setEnabled(joinCandidate(r, selectedJunction) != null);
            jSplit.setEnabled(selectedJunction > 0 && selectedJunction < r.junctions.size() - 1);
        } finally {
            updatingInspector = prev;
        }
    }

    /** Bu kasisle aynı noktadaki, aynı türden diğer yolların kasisleri: [Road, indeks]. */
    private List<Object[]> linkedJunctions(Road r, int idx) {
        List<Object[]> out = new ArrayList<>();
        if (idx < 0 || idx >= r.junctions.size()) return out;
        Road.Junction me = r.junctions.get(idx);
        for (Road o : project.roads) {
            // Skips the road itself and roads of the other class (rail versus road). Every
            // junction closer than 0.05 counts, so one road can appear twice.
            if (o == r || o.kind.isRail() != r.kind.isRail()) continue;
            for (int i = 0; i < o.junctions.size(); i++)
                if (Math.hypot(o.junctions.get(i).x - me.x, o.junctions.get(i).z - me.z) < 0.05)
                    out.add(new Object[]{o, i});
        }
        return out;
    }

    /** Formdaki düğüm ayarını (tip, yarıçap, bağla) seçili kasise ve bağlı tüm
     *  yolların aynı noktadaki kasislerine yazar. */
    private void applyNodeType() {
        if (updatingInspector) return;
        Road r = selectedRoad();
        if (r == null || selectedJunction < 0 || selectedJunction >= r.junctions.size()) return;
        Road.NodeType nt = (Road.NodeType) nodeTypeCombo.getSelectedItem();
        double rad = num(nodeRadiusSp);
        boolean join = nodeJoinCheck.isSelected();
        if (nt == null) return;
        List<Object[]> lk = linkedJunctions(r, selectedJunction);
        // A lone junction has no node to configure.
        if (lk.isEmpty()) return;
        Road.Junction me = r.junctions.get(selectedJunction);
        // Nothing is written when type, radius (within 1e-9) and join are all unchanged.
        boolean typeChanged = me.nodeType != nt || Math.abs(me.nodeRadius - rad) > 1e-9;
        boolean joinChanged = me.nodeJoin != join;
        if (!typeChanged && !joinChanged) return;
        me.nodeType = nt;
        me.nodeRadius = rad;
        me.nodeJoin = join;
        roadChanged(r);
        // Each linked road gets the same settings and its own push to the app.
        for (Object[] o : lk) {
            Road b = (Road) o[0];
            Road.Junction bj = b.junctions.get((Integer) o[1]);
            bj.nodeType = nt;
            bj.nodeRadius = rad;
            bj.nodeJoin = join;
            roadChanged(b);
        }
        boolean prev = updatingInspector;
        updatingInspector = true;
        try {
            // The enabled states follow the type just written, under the guard.
            nodeRadiusSp.setEnabled(nt == Road.NodeType.ROUNDABOUT);
            nodeJoinCheck.setEnabled(nt != Road.NodeType.ROUNDABOUT);
        } finally {
            updatingInspector = prev;
        }
        // Counts include the selected junction: lk.size() + 1.
        if (typeChanged)
            console.logInfo(WMLang.f("log.node.type",
                    WMLang.t("node." + nt.name().toLowerCase(Locale.ROOT)), lk.size() + 1));
        if (joinChanged)
            console.logInfo(WMLang.f(join ? "log.node.join.on" : "log.node.join.off", lk.size() + 1));
    }

    /** Bir kasis taşınınca aynı noktadaki, aynı türden diğer yolların kasisleri de birlikte taşınır. */
    private void moveLinked(Road r, double ox, double oz, double nx, double nz) {
        for (Road o : project.roads) {
            if (o == r || o.kind.isRail() != r.kind.isRail()) continue;
            boolean changed = false;
            for (Road.Junction j : o.junctions) {
                // Any junction within 0.05 of the old point is moved to the new one; roads without
                // such a junction are not pushed.
                if (Math.hypot(j.x - ox, j.z - oz) < 0.05) {
                    j.x = nx;
                    j.z = nz;
                    changed = true;
                }
            }
            if (changed) roadChanged(o);
        }
    }

    /** Verilen yola (x, z) noktasında bağlanır: yolun eğrisindeki en yakın noktanın
     *  bulunduğu parçaya yeni bir kasis eklenir. */
    private void connectRoad(String id, double x, double z, double h) {
        Road r = project.roadById(id);
        if (r == null) return;
        for (Road.Junction j : r.junctions)     // bu noktada zaten kasis varsa bağlıdır
            if (Math.hypot(j.x - x, j.z - z) < 0.05) return;
        // The first value that nearest writes into o is passed to segOf, which gives the segment
        // index and position used for the insert. The new junction gets curvature 0.5 and a height
        // of at least 0.
        RoadCurve c = RoadCurve.build(r);
        double[] o = new double[4];
        c.nearest(x, z, o);
        double[] su = c.segOf(o[0]);
        r.insertJunction((int) su[0], new Road.Junction(x, z, Math.max(0, h), 0.5), su[1]);
        roadChanged(r);
        if (id.equals(selectedRoadId)) refreshInspector();
        console.logInfo(WMLang.f("log.road.connected", r.name));
    }

    /** Seçili uç, birleştirilebilen başka bir yolun ucuyla aynı noktadaysa [yol, uç indeksi]; yoksa null. */
    private Object[] joinCandidate(Road r, int idx) {
        int n = r.junctions.size();
        // Only the first or the last junction can join.
        if (idx != 0 && idx != n - 1) return null;
        for (Object[] o : linkedJunctions(r, idx)) {
            Road b = (Road) o[0];
            int bi = (Integer) o[1];
            // The other road must also meet here with one of its ends.
            if (bi != 0 && bi != b.junctions.size() - 1) continue;
            // Road.join decides; a non-null result means the two ends can merge. The flags say
            // whether each road meets at its last junction.
            if (Road.join(r, idx == n - 1, b, bi != 0) != null) return o;
        }
        return null;
    }

    /** Seçili ucu paylaşan diğer yolla birleştirip tek yol yapar. */
    private void joinSelected() {
        Road r = selectedRoad();
        if (r == null || selectedJunction < 0) return;
        Object[] c = joinCandidate(r, selectedJunction);
        if (c == null) { console.logInfo(WMLang.t("log.road.join.no")); return; }
        Road b = (Road) c[0];
        // The joined road takes r's place in the list, and b is removed from the project and the
        // app.
        Road joined = Road.join(r, selectedJunction == r.junctions.size() - 1,
                b, (Integer) c[1] != 0);
        int ri = project.roads.indexOf(r);
        project.roads.set(ri, joined);
        project.roads.remove(b);
        app.removeRoad(b.id);
        app.setRoad(joined.copy());
        selectedRoadId = joined.id;
        selectedJunction = -1;
        rebuildRoadsNode();
        app.setRoadSelection(joined.id, -1);
        refreshInspector();
        markDirty();
        console.logSuccess(WMLang.f("log.road.joined", joined.name, joined.junctions.size()));
    }

    /** Seçili ara noktadan BÖL: yol iki bağımsız yol olur. */
    private void splitSelected() {
        Road r = selectedRoad();
        // Only interior junctions can split a road.
        if (r == null || selectedJunction <= 0 || selectedJunction >= r.junctions.size() - 1) return;
        Road second = r.splitAt(selectedJunction, project.newRoadId());
        if (second == null) return;
        // The second half is named after the first with " (2)".
        second.name = r.name + " (2)";
        project.roads.add(second);
        selectedJunction = -1;
        app.setRoad(r.copy());
        app.setRoad(second.copy());
        rebuildRoadsNode();
        app.setRoadSelection(r.id, -1);
        refreshInspector();
        markDirty();
        console.logSuccess(WMLang.f("log.road.split", r.name, second.name));
    }

    private void deleteJunction() {
        Road r = selectedRoad();
        if (r == null || selectedJunction < 0) return;
        // removeJunction refuses when the road cannot lose a junction, and the log says so.
        if (!r.removeJunction(selectedJunction)) {
            console.logInfo(WMLang.t("log.road.minjunctions"));
            return;
        }
        selectedJunction = -1;
        roadChanged(r);
        app.setRoadSelection(r.id, -1);
        refreshInspector();
    }

    // === Yol seçimi + çizim araçları =========================================

    private void selectRoad(String id, int junction, boolean fromTree) {
        // Picking a road clears the area and building selections, stops drawing, and clears the
        // layer and base selections.
        if (selectedAreaId != null) { selectedAreaId = null; selectedAreaPoint = -1;
                                      app.setAreaSelection(null, -1); }
        if (selectedBuildingId != null) { selectedBuildingId = null; selectedBuildingPoint = -1;
                                          app.setBuildingSelection(null, -1); }
        stopDrawTool();
        selectedRoadId = id;
        selectedJunction = junction;
        selectedId = null;
        baseSelected = false;
        app.selectLayer(null);
        app.setRoadSelection(id, junction);
        if (!fromTree) selectRoadInTree(id);
        refreshInspector();
    }

    private void clearRoadSelection() {
        if (selectedRoadId == null) return;
        selectedRoadId = null;
        selectedJunction = -1;
        app.setRoadSelection(null, -1);
        selectRoadInTree(null);
        refreshInspector();
    }
    private void setRoadTool(boolean on) { setDrawTool(on, false, false, false); }
    private void setRailTool(boolean on) { setDrawTool(on, true, false, false); }
    /** Alan çizim modunu aç/kapat. */
    private void setAreaTool(boolean on) { setDrawTool(on, false, true, false); }
    /** Bina çizim modunu aç/kapat. */
    private void setBuildingTool(boolean on) { setDrawTool(on, false, false, true); }
    /** Açık bir çizim modu varsa kapatır. */
    private void stopDrawTool() { if (roadToolActive) setDrawTool(false, roadToolRail, roadToolArea, roadToolBuilding); }
    /**
     * Single entry point for all four draw modes. Asking for another mode while one is on closes
     * the old one first: with the road tool on, setDrawTool(true, false, true, false) turns it off
     * and then turns the area tool on.
     */
    private void setDrawTool(boolean on, boolean rail, boolean area, boolean building) {
        // same means that the request names the mode that is currently set.
        boolean same = roadToolRail == rail && roadToolArea == area && roadToolBuilding == building;
        // Bir mod açıkken başka bir mod istenince ÖNCE eski kapanır.
        if (on && roadToolActive && !same) setDrawTool(false, roadToolRail, roadToolArea, roadToolBuilding);
        if (!on && roadToolActive && !same) return; // açık olmayan bir modu kapatma isteği yok sayılır
        // Turning on what is already on, or off what is already off, does nothing.
        if (on == roadToolActive) return;
        roadToolActive = on;
        // The mode flags change only when turning on; turning off keeps them, and stopDrawTool
        // relies on that.
        if (on) { roadToolRail = rail; roadToolArea = area; roadToolBuilding = building; }
        // Any change ends crosswalk placement, and the point count restarts at 0 below.
        crosswalkPending = false;
        updatingRoadTool = true;
        try {
            roadToolBtn.setSelected(on && !rail && !area && !building);
            railToolBtn.setSelected(on && rail);
            areaToolBtn.setSelected(on && area);
            buildingToolBtn.setSelected(on && building);
        } finally {
            updatingRoadTool = false;
        }
        confirmRoadBtn.setVisible(on);
        cancelRoadBtn.setVisible(on);
        drawPoints = 0;
        if (on) {
            // Turning a mode on drops every selection and clears the tree under syncingSelection,
            // so the listener does not reselect anything.
            selectedRoadId = null;
            selectedJunction = -1;
            selectedId = null;
            baseSelected = false;
            selectedAreaId = null;
            selectedAreaPoint = -1;
            selectedBuildingId = null;
            selectedBuildingPoint = -1;
            syncingSelection = true;
            try { tree.clearSelection(); } finally { syncingSelection = false; }
            app.selectLayer(null);
            app.setRoadSelection(null, -1);
            app.setAreaSelection(null, -1);
            app.setBuildingSelection(null, -1);
            refreshInspector();
            app.setDrawRail(rail);
            // Building takes precedence over area, and area over road; the rail flag only switches
            // road drawing to rails.
            app.setTool(building ? WorldMapApp.Tool.DRAW_BUILDING : area ? WorldMapApp.Tool.DRAW_AREA : WorldMapApp.Tool.DRAW_ROAD, null);
            hintLabel.setText(WMLang.t(building ? "status.help.building"
                    : area ? "status.help.area" : rail ? "status.help.rail" : "status.help.road"));
            console.logInfo(WMLang.t(building ? "log.building.tool.on"
                    : area ? "log.area.tool.on" : rail ? "log.rail.tool.on" : "log.road.tool.on"));
        } else {
            // Back to the select tool; the hint follows preview mode.
            app.setTool(WorldMapApp.Tool.SELECT, null);
            hintLabel.setText(WMLang.t(inPreview ? "status.help.preview" : "status.help"));
        }
        updateRoadBar();
        canvasPanel.focusCanvas();
    }


    /**
     * While drawing, shows the point count (plus the curvature percent for roads) and enables
     * confirm from 3 points for buildings and areas, 2 for roads. Otherwise shows the three import
     * statuses, skipping blanks and joining with "  ·  ": a road status "x" and a building status
     * "y" give "x  ·  y".
     */
    private void updateRoadBar() {
        if (roadToolActive) {
            if (roadToolBuilding)  roadInfoBar.setText(WMLang.f("building.draw.info", drawPoints));
            else if (roadToolArea) roadInfoBar.setText(WMLang.f("area.draw.info", drawPoints));
            else roadInfoBar.setText(WMLang.f("road.draw.info", drawPoints,
                    (int) Math.round(drawCurvature * 100)));
            confirmRoadBtn.setEnabled(drawPoints >= (roadToolBuilding ? 3
                                                  : roadToolArea ? 3 : 2));
        } else {
            String rr = importStatus == null ? "" : importStatus;
            String ar = areaImportStatus == null ? "" : areaImportStatus;
            String br = buildingImportStatus == null ? "" : buildingImportStatus;
            String combined = rr.isBlank() ? ar : (ar.isBlank() ? rr : rr + "  ·  " + ar);
            combined = combined.isBlank() ? br : (br.isBlank() ? combined : combined + "  ·  " + br);
            roadInfoBar.setText(combined.isBlank() ? " " : combined);
        }
    }

    /**
     * Road or rail import status text, refreshed each second by roadTimer.
     */
    private String   importStatus = "";

    private void confirmRoad() {
        // Logs and returns when there are too few points, using the same minimums as the confirm
        // button.
        if (!roadToolActive) return;
        if (roadToolBuilding) { if (drawPoints < 3) { console.logInfo(WMLang.t("log.building.need3")); return; } }
        else if (roadToolArea) { if (drawPoints < 3) { console.logInfo(WMLang.t("log.area.need3")); return; } }
        else { if (drawPoints < 2) { console.logInfo(WMLang.t("log.road.need2")); return; } }
        app.drawConfirm();
    }

    private void cancelRoadDraw() {
        // Crosswalk placement is cancelled first, returning to the select tool.
        if (crosswalkPending) {
            crosswalkPending = false;
            app.setTool(WorldMapApp.Tool.SELECT, null);
            hintLabel.setText(WMLang.t("status.help"));
            return;
        }
        // With points placed, app.drawCancel runs and the mode stays on; with none, the mode
        // itself is turned off.
        if (roadToolActive && drawPoints > 0) app.drawCancel();
        else if (roadToolActive) stopDrawTool();
    }

    private void roadKey(String k) {
        long now = System.nanoTime();
        // Both the key dispatcher and the app's onRoadKey callback reach this method. A repeat of
        // the same key within 150 ms (150 000 000 ns) is dropped.
        if (k.equals(lastKey) && now - lastKeyNs < 150_000_000L) return;
        lastKey = k;
        lastKeyNs = now;

        switch (k) {
            case "confirm": confirmRoad(); break;
            case "undo":   if (roadToolActive) app.drawUndo();        break;
            case "cancel":  cancelRoadDraw(); break;
            // Delete priority: the selected building (opening, then vertex, then the whole
            // building), then the area (vertex or whole), then the road (junction or whole).
            // Nothing is deleted while drawing or in preview.
            case "delete": {
                Building sb = selectedBuilding();
                if (sb != null && !roadToolActive && !inPreview) {
                    if (selectedOpeningIndex >= 0) deleteOpening();
                    else if (selectedBuildingPoint >= 0) deleteBuildingPoint();
                    else deleteBuilding(sb);
                    break;
                }
                Area sa = selectedArea();
                if (sa != null && !roadToolActive && !inPreview) {
                    if (selectedAreaPoint >= 0) deleteAreaPoint(); else deleteArea(sa);
                    break;
                }
                Road sr = selectedRoad();
                if (sr != null && !roadToolActive && !inPreview) {
                    if (selectedJunction >= 0) deleteJunction(); else deleteRoad(sr);
                }
                break;
            }
        }
    }

    /** Lowest unused "{@code Road N}" / "{@code Rail N}" default — matches the user's language via
     *  {@link worldmap.WMLang} (see {@code road.default} / {@code rail.default}). */
    private String uniqueRoadName() {
        // Uses the rail or road base name according to the current draw mode.
        String base = WMLang.t(roadToolRail ? "rail.default" : "road.default");
        Set<String> used = new HashSet<>();
        for (Road r : project.roads) used.add(r.name);
        int n = 1;
        while (used.contains(base + " " + n)) n++;
        return base + " " + n;
    }

    private void createRoad(List<double[]> js) {
        Road r = new Road(project.newRoadId());
        r.name = uniqueRoadName();
        // A newly drawn line starts as RAIL or TERTIARY with that kind's defaults, two-way.
        r.applyDefaults(roadToolRail ? Road.Kind.RAIL : Road.Kind.TERTIARY, false);
        // Each row's four values go to the Junction constructor in order.
        for (double[] j : js) r.junctions.add(new Road.Junction(j[0], j[1], j[2], j[3]));
        project.roads.add(r);
        app.setRoad(r.copy());
        rebuildRoadsNode();
        markDirty();
        console.logSuccess(WMLang.f(r.kind.isRail() ? "log.rail.created" : "log.road.created", r.name, r.junctions.size()));
    }

    private void deleteRoad(Road r) {
        int ans = JOptionPane.showConfirmDialog(this,
                WMLang.f("road.delete.confirm", r.name),
                WMLang.t("insp.road.delete"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (ans != JOptionPane.OK_OPTION) return;
        project.roads.remove(r);
        app.removeRoad(r.id);
        // The selection is cleared only if it was this road.
        if (r.id.equals(selectedRoadId)) { selectedRoadId = null; selectedJunction = -1; }
        rebuildRoadsNode();
        refreshInspector();
        markDirty();
    }

    private void renameRoad(Road r) {
        // Cancel or blank input keeps the old name; the folder is rebuilt because it sorts by
        // name.
        String n = JOptionPane.showInputDialog(this, WMLang.t("ctx.rename"), r.name);
        if (n == null || n.trim().isEmpty()) return;
        r.name = n.trim();
        roadChanged(r);
        if (r.id.equals(selectedRoadId)) refreshInspector();
        rebuildRoadsNode();
    }

    private void showRoadMenu(Road r, int x, int y) {
        JPopupMenu m = new JPopupMenu();
        addItem(m, WMLang.t("ctx.rename"), () -> renameRoad(r));
        addItem(m, WMLang.t("ctx.focus"), () -> app.focusRoad(r.id));
        m.addSeparator();
        addItem(m, WMLang.t("ctx.delete"), () -> deleteRoad(r));
        m.show(tree, x, y);
    }

    private void showRoadsFolderMenu(int x, int y) {
        JPopupMenu m = new JPopupMenu();
        addItem(m, WMLang.t("ctx.roads.import"), this::importRoadsForBase);
        // Index 0 is import and 1 is delete-all; this menu has no separator.
        m.getComponent(0).setEnabled(!project.base.isEmpty() && !missingRoadTiles().isEmpty());
        addItem(m, WMLang.t("ctx.roads.deleteall"), this::deleteAllRoads);
        m.getComponent(1).setEnabled(roadCount() > 0);
        m.show(tree, x, y);
    }

    private void showRailsFolderMenu(int x, int y) {
        JPopupMenu m = new JPopupMenu();
        addItem(m, WMLang.t("ctx.rails.import"), this::importRailsForBase);
        m.getComponent(0).setEnabled(!project.base.isEmpty() && !missingRailTiles().isEmpty());
        addItem(m, WMLang.t("ctx.rails.deleteall"), this::deleteAllRails);
        m.getComponent(1).setEnabled(railCount() > 0);
        m.show(tree, x, y);
    }

    private void deleteAllRoads() { deleteAllOfClass(false); }

    private void deleteAllRails() { deleteAllOfClass(true); }

    /** Removes every road (or every rail) in one pass. */
    private void deleteAllOfClass(boolean rail) {
        // Works on one class at a time: rail true removes rails, false removes roads.
        int count = rail ? railCount() : roadCount();
        if (count == 0) return;
        int ans = JOptionPane.showConfirmDialog(this,
                WMLang.f(rail ? "rails.deleteall.confirm" : "roads.deleteall.confirm", count),
                WMLang.t(rail ? "ctx.rails.deleteall" : "ctx.roads.deleteall"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (ans != JOptionPane.OK_OPTION) return;
        project.roads.removeIf(r -> r.kind.isRail() == rail);
        // Forget the imported tiles too, so "Import Roads" re-fetches instead of claiming the
        // base is still covered.
        if (rail) project.railTiles.clear(); else project.roadTiles.clear();
        // Reloads the remaining roads, areas and buildings into the app in one go.
        loadRoadsIntoScene();
        // Drops the selection if its road was removed.
        if (selectedRoadId != null && project.roadById(selectedRoadId) == null) {
            selectedRoadId = null;
            selectedJunction = -1;
            app.setRoadSelection(null, -1);
        }
        rebuildRoadsNode();
        refreshInspector();
        markDirty();
        console.logInfo(WMLang.f(rail ? "log.rails.deleted" : "log.roads.deleted", count));
    }

    /**
     * Arms the app's crosswalk tool for the selected road; onCrosswalkPlaced ends the pending
     * state.
     */
    private void startCrosswalkPlacement() {
        Road r = selectedRoad();
        if (r == null) return;
        crosswalkPending = true;
        app.setTool(WorldMapApp.Tool.PLACE_CROSSWALK, r.id);
        hintLabel.setText(WMLang.t("status.help.crosswalk"));
        canvasPanel.focusCanvas();
    }

    /**
     * Returns false on cancel or error so the caller can revert the combo; on success it stores
     * the key and refills the card.
     */
    private boolean chooseRoadTexture(Road r) {
        String key = importTextureFile();
        if (key == null) return false;
        r.texture = key;
        roadChanged(r);
        fillRoadInspector(r);
        return true;
    }

    /** Copies a loose image into the textures folder and returns its {@code file:} key. */
    private String importTextureFile() {
        // Picks a png or jpg, checks that it decodes, copies it into the project's textures folder
        // under a safe, unique name and returns its key. Any error shows a dialog and returns
        // null.
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter(
                WMLang.t("insp.road.tex.filter"), "png", "jpg", "jpeg"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return null;
        File src = fc.getSelectedFile();
        try {
            // ImageIO.read returns null for files it cannot decode, and that is turned into an
            // error.
            if (ImageIO.read(src) == null)
                throw new IOException(WMLang.t("insp.road.tex.bad"));
            File dir = project.texturesDir();
            dir.mkdirs();
            // Characters other than letters, digits, dot, underscore and hyphen become "_": "brick
            // wall.png" is stored as "brick_wall.png".
            String base = src.getName().replaceAll("[^A-Za-z0-9._-]", "_");
            File dst = new File(dir, base);
            // Name clashes get a counter prefix, "1_brick_wall.png", then "2_…", until a free name
            // is found.
            for (int n = 1; dst.exists(); n++) dst = new File(dir, n + "_" + base);
            Files.copy(src.toPath(), dst.toPath());
            return "file:textures/" + dst.getName();
        } catch (IOException | RuntimeException ex) {
            // RuntimeException is caught as well, so every failure ends in this dialog.
            JOptionPane.showMessageDialog(this, String.valueOf(ex.getMessage()),
                    WMLang.t("insp.road.texture"), JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    // ------------------------------------------------------------------ rail import

    /** Base tiles whose rail fetch has not been done yet (at the current base zoom). */
    private List<int[]> missingRailTiles() {
        // A rail record at a different zoom makes every base tile missing; otherwise only
        // unrecorded tiles are missing.
        List<int[]> out = new ArrayList<>();
        for (long k : project.base.keys()) {
            int x = BaseMap.keyX(k), y = BaseMap.keyY(k);
            if (project.railTiles.zoom != project.base.zoom || !project.railTiles.has(x, y))
                out.add(new int[]{x, y});
        }
        return out;
    }

    private void importRailsForBase() {
        if (project.base.isEmpty()) return;
        List<int[]> tiles = missingRailTiles();
        if (tiles.isEmpty()) { console.logInfo(WMLang.t("log.rails.uptodate")); return; }
        startRailImport(tiles, project.base.zoom, false);
    }

    /** Base tiles whose road fetch has not been done yet (at the current base zoom). */
    private List<int[]> missingRoadTiles() {
        List<int[]> out = new ArrayList<>();
        for (long k : project.base.keys()) {
            int x = BaseMap.keyX(k), y = BaseMap.keyY(k);
            if (project.roadTiles.zoom != project.base.zoom || !project.roadTiles.has(x, y))
                out.add(new int[]{x, y});
        }
        return out;
    }

    /**
     * These convenience overloads all lead into startImportJob.
     */
    private void startRoadImport(List<int[]> tiles, int zb, boolean paths) {
        startRoadImport(tiles, zb, paths, false);
    }

    private void startRoadImport(List<int[]> tiles, int zb, boolean paths, boolean force) {
        startImportJob(tiles, zb, paths, force, false);
    }

    private void startRailImport(List<int[]> tiles, int zb, boolean force) {
        startImportJob(tiles, zb, false, force, true);
    }

    /**
     * Shared start for road and rail imports: dedupe, skip done tiles, queue or launch, then start
     * the status timer.
     */
    private void startImportJob(List<int[]> tiles, int zb, boolean paths, boolean force,
                                boolean rails) {
        // Needs an origin to place the results and at least one tile.
        if (!project.hasOrigin() || tiles.isEmpty()) return;
        BaseMap done = rails ? project.railTiles : project.roadTiles;
        List<int[]> todo = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int[] t : tiles) {
            long k = BaseMap.key(t[0], t[1]);
            // Duplicate tiles within the request are dropped.
            if (!seen.add(k)) continue;
            // a forced re-import still never fetches the same tile twice in one pass.
            if (!force && done.zoom == zb && done.has(t[0], t[1])) continue;
            todo.add(t);
        }
        if (todo.isEmpty()) { console.logInfo(WMLang.t(rails ? "log.rails.uptodate" : "log.roads.uptodate")); return; }
        // One job serves both roads and rails. While it runs, new tiles are queued by key, the
        // zoom is overwritten, and the paths and force flags are OR-ed in.
        if (roadJob != null) {
            if (rails) {
                for (int[] t : todo) pendingRailTiles.put(BaseMap.key(t[0], t[1]), t);
                pendingRailZoom = zb;
                pendingRailForce |= force;
                console.logInfo(WMLang.f("log.rails.queued", pendingRailTiles.size()));
            } else {
                for (int[] t : todo) pendingRoadTiles.put(BaseMap.key(t[0], t[1]), t);
                pendingRoadZoom = zb;
                pendingRoadPaths |= paths;
                pendingRoadForce |= force;
                console.logInfo(WMLang.f("log.roads.queued", pendingRoadTiles.size()));
            }
            return;
        }
        // Recorded so that status and finish handling know which class the job fetches.
        roadJobRails = rails;

        Random rnd = new Random();
        // Ids are "road_" plus the hex of the random value's lower 48 bits, for roads and rails
        // alike.
        roadJob = new RoadImporter.Job(todo, zb, project.originLat, project.originLon,
                paths,
                () -> "road_" + Long.toHexString(rnd.nextLong() & 0xFFFFFFFFFFFFL),
                new RoadImporter.Listener() {
                    @Override public void onBatch(List<Road> roads, int d, int t, RoadImporter.Stats s) {
                        SwingUtilities.invokeLater(() -> addImportedRoads(roads, d, t, s));
                    }
                    @Override public void onTiles(Set<Long> keys) {
                        SwingUtilities.invokeLater(() -> {
                            // Tiles recorded at a new zoom replace the old record.
                            if (done.zoom != zb) { done.clear(); done.zoom = zb; }
                            for (long k : keys) done.add(BaseMap.keyX(k), BaseMap.keyY(k));
                            markDirty();
                        });
                    }
                    @Override public void onFinished(RoadImporter.Stats s, int fail, boolean cancelled) {
                        SwingUtilities.invokeLater(() -> roadImportFinished(s, fail, cancelled));
                    }
                    @Override public void onInfo(String msg) {
                        SwingUtilities.invokeLater(() -> console.logInfo(WMLang.f("log.roads.block", msg)));
                    }
                    @Override public void onError(String msg) {
                        SwingUtilities.invokeLater(() -> roadImportError(msg));
                    }
                });

        roadJob.setRails(rails);
        roadJob.setExisting(project.roads);
        Thread th = new Thread(roadJob, rails ? "worldmap-rails" : "worldmap-roads");
        // A daemon thread, so it does not keep the JVM alive.
        th.setDaemon(true);
        th.start();

        importStatus = WMLang.t(rails ? "rail.import.start" : "road.import.start");
        roadImportStartNs = System.nanoTime();
        roadDone = 0; roadTotal = 0; roadCount = 0;
        if (roadTimer != null) roadTimer.stop();
        // Ticks each second to refresh the elapsed time in the status, and does nothing once
        // roadJob is cleared.
        roadTimer = new Timer(1000, e -> {
            if (roadJob == null) return;
            importStatus = importStatusText();
            updateRoadBar();
        });
        roadTimer.start();

        // The stop button is shown directly here; the area and building starts use
        // updateImportButtons.
        stopImportBtn.setVisible(true);
        stopImportBtn.setEnabled(true);
        updateRoadBar();
        console.logInfo(WMLang.f("log.roads.start", todo.size()));
    }

    private void startAreaImport(List<int[]> tiles, int zb) {
        // Same flow as startImportJob but without force: tiles already in areaTiles at this zoom
        // are skipped.
        if (!project.hasOrigin() || tiles.isEmpty()) return;
        List<int[]> todo = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int[] t : tiles) {
            long k = BaseMap.key(t[0], t[1]);
            if (!seen.add(k)) continue;
            if (project.areaTiles.zoom == zb && project.areaTiles.has(t[0], t[1])) continue;
            todo.add(t);
        }
        if (todo.isEmpty()) { console.logInfo(WMLang.t("log.areas.uptodate")); return; }
        // Tiles queued while an area job runs are started when it finishes.
        if (areaJob != null) {
            // A job is already running: queue the tiles and say so.
            for (int[] t : todo) pendingAreaTiles.put(BaseMap.key(t[0], t[1]), t);
            pendingAreaZoom = zb;
            console.logInfo(WMLang.f("log.areas.queued", pendingAreaTiles.size()));
            return;
        }
        Random rnd = new Random();
        // Area ids use the same 48-bit random hex scheme with an "area_" prefix.
        areaJob = new AreaImporter.Job(todo, zb, project.originLat, project.originLon,
                () -> "area_" + Long.toHexString(rnd.nextLong() & 0xFFFFFFFFFFFFL),
                new AreaImporter.Listener() {
                    @Override public void onBatch(List<Area> areas, int d, int t, AreaImporter.Stats s) {
                        SwingUtilities.invokeLater(() -> addImportedAreas(areas, d, t, s));
                    }
                    @Override public void onTiles(Set<Long> keys) {
                        SwingUtilities.invokeLater(() -> {
                            if (project.areaTiles.zoom != zb) { project.areaTiles.clear(); project.areaTiles.zoom = zb; }
                            for (long k : keys) project.areaTiles.add(BaseMap.keyX(k), BaseMap.keyY(k));
                            markDirty();
                        });
                    }
                    @Override public void onFinished(AreaImporter.Stats s, int fail, boolean cancelled) {
                        SwingUtilities.invokeLater(() -> areaImportFinished(s, fail, cancelled));
                    }
                    @Override public void onInfo(String msg) {
                        SwingUtilities.invokeLater(() -> console.logInfo(WMLang.f("log.areas.block", msg)));
                    }
                    @Override public void onError(String msg) {
                        SwingUtilities.invokeLater(() -> areaImportError(msg));
                    }
                });
        areaJob.setExisting(project.areas);
        Thread th = new Thread(areaJob, "worldmap-areas");
        th.setDaemon(true);
        th.start();

        areaImportStatus = WMLang.t("area.import.start");
        areaImportStartNs = System.nanoTime();
        areaDone = 0; areaTotal = 0; areaCount = 0;
        if (areaTimer != null) areaTimer.stop();
        areaTimer = new Timer(1000, e -> {
            if (areaJob == null) return;
            areaImportStatus = areaImportStatusText();
            updateRoadBar();
        });
        areaTimer.start();

        updateImportButtons();
        updateRoadBar();
        console.logInfo(WMLang.f("log.areas.start", todo.size()));
    }

    /** Live status: a wait message until the first batch, then progress, area count and seconds. */
    private String areaImportStatusText() {
        // Whole seconds since the start, truncated.
        int secs = (int) ((System.nanoTime() - areaImportStartNs) / 1_000_000_000L);
        return areaDone == 0
                ? WMLang.f("area.import.wait", secs)
                : WMLang.f("area.import.progress", areaDone, areaTotal, areaCount, secs);
    }

    /**
     * An id is replaced while it is null or clashes with an existing area. Originals go into the
     * project and copies to the app, and the tree is rebuilt once per batch.
     */
    private void addImportedAreas(List<Area> areas, int done, int total, AreaImporter.Stats totals) {
        List<Area> copies = new ArrayList<>(areas.size());
        for (Area a : areas) {
            while (a.id == null || project.areaById(a.id) != null) a.id = project.newAreaId();
            project.areas.add(a);
            copies.add(a.copy());
        }
        if (!copies.isEmpty()) {
            for (Area a : copies) app.setArea(a);
            rebuildAreasNode();
            markDirty();
        }
        areaDone = done;
        areaTotal = total;
        areaCount = totals.areas;
        areaImportStatus = areaImportStatusText();
        updateRoadBar();
    }


    private void areaImportFinished(AreaImporter.Stats t, int failed, boolean cancelled) {
        // The job is cleared first, so updateImportButtons and the timer see it as gone.
        areaJob = null;
        if (areaTimer != null) { areaTimer.stop(); areaTimer = null; }
        areaImportStatus = "";
        updateImportButtons();
        updateRoadBar();
        treeModel.nodeChanged(areasFolder);
        // A cancel also drops the queued area tiles; otherwise any queue starts as a new import at
        // its stored zoom.
        if (cancelled) {
            console.logInfo(WMLang.f("log.areas.cancelled", t.areas));
            pendingAreaTiles.clear();
        } else if (failed > 0) {
            console.logError(0, WMLang.f("log.areas.partial", t.areas, failed));
        } else {
            console.logSuccess(WMLang.f("log.areas.done", t.areas, t.skippedTiny));
        }
        if (t.duplicates > 0 && !cancelled) {
            console.logInfo(WMLang.f("log.areas.dups", t.duplicates));
        }
        if (!pendingAreaTiles.isEmpty() && !cancelled) {
            List<int[]> next = new ArrayList<>(pendingAreaTiles.values());
            int zb = pendingAreaZoom;
            pendingAreaTiles.clear();
            startAreaImport(next, zb);
        }
    }

    private void areaImportError(String msg) {
        // "TOO_LARGE" errors get a dialog citing RoadImporter.MAX_CELLS; other errors have a
        // "BLOCK:" prefix (6 characters) stripped before logging.
        if (msg.startsWith("TOO_LARGE")) {
            JOptionPane.showMessageDialog(this,
                    WMLang.f("road.toolarge", RoadImporter.MAX_CELLS), WMLang.t("tb.area"), JOptionPane.WARNING_MESSAGE);
        } else {
            console.logError(0, WMLang.f("log.areas.blockerr", msg.startsWith("BLOCK:") ? msg.substring(6) : msg));
        }
    }

    private void updateImportButtons() {
        // The stop button stays while any of the three jobs runs.
        boolean any = roadJob != null || areaJob != null || buildingJob != null;
        stopImportBtn.setVisible(any);
        stopImportBtn.setEnabled(any);
    }

    /**
     * Same rule as missingRailTiles, for areas.
     */
    private List<int[]> missingAreaTiles() {
        List<int[]> out = new ArrayList<>();
        for (long k : project.base.keys()) {
            int x = BaseMap.keyX(k), y = BaseMap.keyY(k);
            if (project.areaTiles.zoom == project.base.zoom && project.areaTiles.has(x, y)) continue;
            out.add(new int[]{x, y});
        }
        return out;
    }

    private void importAreasForBase() {
        if (project.base.isEmpty()) return;
        List<int[]> tiles = missingAreaTiles();
        if (tiles.isEmpty()) { console.logInfo(WMLang.t("log.areas.uptodate")); return; }
        startAreaImport(tiles, project.base.zoom);
    }

    /** The (x, z) junction chain of every project road with at least two junctions;
     *  handed to the building importer. */
    private List<double[][]> roadPolylines() {
        // A snapshot taken when a building import starts. The arrays are new, so later road edits
        // do not reach the running job.
        List<double[][]> out = new ArrayList<>(project.roads.size());
        for (Road r : project.roads) {
            if (r.junctions.size() < 2) continue;
            double[][] line = new double[r.junctions.size()][];
            for (int i = 0; i < r.junctions.size(); i++) {
                Road.Junction j = r.junctions.get(i);
                line[i] = new double[] {j.x, j.z};
            }
            out.add(line);
        }
        return out;
    }

    /**
     * Building import: the same dedupe, queue and timer pattern as areas, plus the road polylines.
     */
    private void startBuildingImport(List<int[]> tiles, int zb) {
        if (!project.hasOrigin() || tiles.isEmpty()) return;
        List<int[]> todo = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int[] t : tiles) {
            long k = BaseMap.key(t[0], t[1]);
            if (!seen.add(k)) continue;
            if (project.buildingTiles.zoom == zb && project.buildingTiles.has(t[0], t[1])) continue;
            todo.add(t);
        }
        if (todo.isEmpty()) { console.logInfo(WMLang.t("log.buildings.uptodate")); return; }

        if (buildingJob != null) {
            for (int[] t : todo) pendingBuildingTiles.put(BaseMap.key(t[0], t[1]), t);
            pendingBuildingZoom = zb;
            console.logInfo(WMLang.f("log.buildings.queued", pendingBuildingTiles.size()));
            return;
        }

        final java.util.Random rnd = new java.util.Random();
        buildingJob = new BuildingImporter.Job(todo, zb, project.originLat, project.originLon,
                () -> "building_" + Long.toHexString(rnd.nextLong() & 0xFFFFFFFFFFFFL),
                new BuildingImporter.Listener() {
            @Override public void onBatch(List<Building> bs, int done, int total, BuildingImporter.Stats totals) {
                SwingUtilities.invokeLater(() -> addImportedBuildings(bs, done, total, totals));
            }
            @Override public void onTiles(Set<Long> ts) {
                SwingUtilities.invokeLater(() -> {
                    if (project.buildingTiles.zoom != zb) {
                        project.buildingTiles.clear();
                        project.buildingTiles.zoom = zb;
                    }
                    for (long k : ts) project.buildingTiles.add(BaseMap.keyX(k), BaseMap.keyY(k));
                    markDirty();
                });
            }
            @Override public void onFinished(BuildingImporter.Stats t, int failed, boolean cancelled) {
                SwingUtilities.invokeLater(() -> buildingImportFinished(t, failed, cancelled));
            }
            @Override public void onInfo(String m) {
                SwingUtilities.invokeLater(() -> console.logInfo(WMLang.f("log.buildings.block", m)));
            }
            @Override public void onError(String msg) {
                SwingUtilities.invokeLater(() -> buildingImportError(msg));
            }
        });
        buildingJob.setExisting(project.buildings);
        buildingJob.setRoads(roadPolylines());
        Thread th = new Thread(buildingJob, "worldmap-buildings");
        th.setDaemon(true);
        th.start();
        buildingImportStatus = WMLang.t("building.import.start");
        buildingImportStartNs = System.nanoTime();
        buildingDone = 0; buildingTotal = 0; buildingCount = 0;
        if (buildingTimer != null) buildingTimer.stop();
        buildingTimer = new Timer(1000, e -> {
            if (buildingJob != null) { buildingImportStatus = buildingImportStatusText(); updateRoadBar(); }
        });
        buildingTimer.start();
        updateImportButtons();
        updateRoadBar();
        console.logInfo(WMLang.f("log.buildings.start", todo.size()));
    }

    private String buildingImportStatusText() {
        int secs = (int) ((System.nanoTime() - buildingImportStartNs) / 1_000_000_000L);
        return buildingDone == 0
                ? WMLang.f("building.import.wait", secs)
                : WMLang.f("building.import.progress", buildingDone, buildingTotal, buildingCount, secs);
    }

    /**
     * Same merge as addImportedAreas, for buildings.
     */
    private void addImportedBuildings(List<Building> buildings, int done, int total,
                                      BuildingImporter.Stats totals) {
        List<Building> copies = new ArrayList<>(buildings.size());
        for (Building b : buildings) {
            while (b.id == null || project.buildingById(b.id) != null) b.id = project.newBuildingId();
            project.buildings.add(b);
            copies.add(b.copy());
        }
        if (!copies.isEmpty()) {
            for (Building b : copies) app.setBuilding(b);
            rebuildBuildingsNode();
            markDirty();
        }
        buildingDone = done;
        buildingTotal = total;
        buildingCount = totals.buildings;
        buildingImportStatus = buildingImportStatusText();
        updateRoadBar();
    }

    /**
     * Same end handling as areaImportFinished.
     */
    private void buildingImportFinished(BuildingImporter.Stats t, int failed, boolean cancelled) {
        buildingJob = null;
        if (buildingTimer != null) { buildingTimer.stop(); buildingTimer = null; }
        buildingImportStatus = "";
        updateImportButtons();
        updateRoadBar();
        treeModel.nodeChanged(buildingsFolder);
        if (cancelled) {
            console.logInfo(WMLang.f("log.buildings.cancelled", t.buildings));
            pendingBuildingTiles.clear();
        } else if (failed > 0) {
            console.logError(0, WMLang.f("log.buildings.partial", t.buildings, failed));
        } else {
            console.logSuccess(WMLang.f("log.buildings.done", t.buildings));
        }
        if (t.duplicates > 0 && !cancelled) {
            console.logInfo(WMLang.f("log.buildings.dups", t.duplicates));
        }
        if (!pendingBuildingTiles.isEmpty() && !cancelled) {
            List<int[]> next = new ArrayList<>(pendingBuildingTiles.values());
            int zb = pendingBuildingZoom;
            pendingBuildingTiles.clear();
            startBuildingImport(next, zb);
        }
    }

    private void buildingImportError(String msg) {
        if (msg.startsWith("TOO_LARGE")) {
            JOptionPane.showMessageDialog(this, WMLang.f("road.toolarge", RoadImporter.MAX_CELLS),
                    WMLang.t("tb.building"), JOptionPane.WARNING_MESSAGE);
        } else {
            console.logError(0, WMLang.f("log.buildings.blockerr", msg.startsWith("BLOCK:") ? msg.substring(6) : msg));
        }
    }

    private List<int[]> missingBuildingTiles() {
        List<int[]> out = new ArrayList<>();
        for (long k : project.base.keys()) {
            int x = BaseMap.keyX(k), y = BaseMap.keyY(k);
            if (project.buildingTiles.zoom == project.base.zoom && project.buildingTiles.has(x, y)) continue;
            out.add(new int[]{x, y});
        }
        return out;
    }

    private void importBuildingsForBase() {
        if (project.base.isEmpty()) return;
        List<int[]> tiles = missingBuildingTiles();
        if (tiles.isEmpty()) { console.logInfo(WMLang.t("log.buildings.uptodate")); return; }
        startBuildingImport(tiles, project.base.zoom);
    }

    /**
     * Wait text until the first batch, then done/total tiles, count and seconds, in rail or road
     * wording according to roadJobRails.
     */
    private String importStatusText() {
        int secs = (int) ((System.nanoTime() - roadImportStartNs) / 1_000_000_000L);
        if (roadJobRails) {
            return roadDone == 0
                    ? WMLang.f("rail.import.wait", secs)
                    : WMLang.f("rail.import.progress", roadDone, roadTotal, roadCount, secs);
        }
        return roadDone == 0
                ? WMLang.f("road.import.wait", secs)
                : WMLang.f("road.import.progress", roadDone, roadTotal, roadCount, secs);
    }

    /** Merge one finished batch of roads into the live scene + tree as it lands. */
    private void addImportedRoads(List<Road> roads, int done, int total, RoadImporter.Stats totals) {
        // An id is replaced while it is null or taken; the copies go to the app in one addRoads
        // call.
        List<Road> copies = new ArrayList<>(roads.size());
        for (Road r : roads) {
            while (r.id == null || project.roadById(r.id) != null) r.id = project.newRoadId();
            project.roads.add(r);
            copies.add(r.copy());
        }
        if (!copies.isEmpty()) {
            app.addRoads(copies);
            rebuildRoadsNode();
            markDirty();
        }
        roadDone = done;
        roadTotal = total;
        roadCount = totals.roads;
        importStatus = importStatusText();
        updateRoadBar();
    }

    /** A road or rail import ended — launch the next queued import if there is one. */
    private void roadImportFinished(RoadImporter.Stats t, int failed, boolean cancelled) {
        // roadJobRails is read before roadJob is cleared, because starting a queued import below
        // overwrites it.
        boolean rails = roadJobRails;
        roadJob = null;
        if (roadTimer != null) { roadTimer.stop(); roadTimer = null; }
        updateImportButtons();
        importStatus = "";
        updateRoadBar();
        // Rebuilds the road folders and refreshes the labels of all four folders.
        rebuildRoadsNode();
        treeModel.nodeChanged(roadsFolder);
        treeModel.nodeChanged(railsFolder);
        treeModel.nodeChanged(areasFolder);
        treeModel.nodeChanged(buildingsFolder);
        // A cancel clears both the road queue and the rail queue.
        if (cancelled) {
            console.logInfo(WMLang.f(rails ? "log.rails.cancelled" : "log.roads.cancelled", t.roads));
            pendingRoadTiles.clear();
            pendingRoadPaths = false;
            pendingRoadForce = false;
            pendingRailTiles.clear();
            pendingRailForce = false;
        } else if (failed > 0) {
            console.logError(0, WMLang.f(rails ? "log.rails.partial" : "log.roads.partial", t.roads, failed));
            // A road import with failures and no roads at all adds a second error.
            if (t.roads == 0 && !rails) console.logError(0, WMLang.t("log.roads.allfailed"));
        } else if (rails) {
            console.logSuccess(WMLang.f("log.rails.done",
                    t.roads, t.junctions, t.bridges, t.skippedTunnels));
        } else {
            console.logSuccess(WMLang.f("log.roads.done",
                    t.roads, t.junctions, t.crosswalks, t.bridges, t.skippedTunnels));
        }
        if (t.duplicates > 0 && !cancelled) {
            console.logInfo(WMLang.f(rails ? "log.rails.dups" : "log.roads.dups", t.duplicates));
        }
        // Rebuild the roads node once more after a rail import that added ways.
        if (!cancelled && rails && t.roads > 0) rebuildRoadsNode();
        // Queued roads start first. Queued rails wait until no road tiles are queued, so they run
        // after the next road job ends.
        if (!pendingRoadTiles.isEmpty() && !cancelled) {
            List<int[]> next = new ArrayList<>(pendingRoadTiles.values());
            int zb = pendingRoadZoom;
            boolean paths = pendingRoadPaths;
            boolean force = pendingRoadForce;
            pendingRoadTiles.clear();
            pendingRoadPaths = false;
            pendingRoadForce = false;
            startRoadImport(next, zb, paths, force);
        } else if (!pendingRailTiles.isEmpty() && !cancelled) {
            List<int[]> next = new ArrayList<>(pendingRailTiles.values());
            int zb = pendingRailZoom;
            boolean force = pendingRailForce;
            pendingRailTiles.clear();
            pendingRailForce = false;
            startRailImport(next, zb, force);
        }
    }

    private void roadImportError(String msg) {
        if (msg.startsWith("TOO_LARGE")) {
            JOptionPane.showMessageDialog(this,
                    WMLang.f("road.toolarge", RoadImporter.MAX_CELLS), WMLang.t("tb.road"), JOptionPane.WARNING_MESSAGE);
        } else {
            console.logError(0, WMLang.f("log.roads.blockerr", msg.startsWith("BLOCK:") ? msg.substring(6) : msg));
        }
    }

    private void stopRoadImport() {
        // Cancels every running job; the button stays disabled until the finish callbacks hide it.
        if (roadJob != null)     roadJob.cancel();
        if (areaJob != null)     areaJob.cancel();
        if (buildingJob != null) buildingJob.cancel();
        stopImportBtn.setEnabled(false);
    }

    private void importRoadsForBase() {
        if (project.base.isEmpty()) return;
        List<int[]> tiles = missingRoadTiles();
        if (tiles.isEmpty()) { console.logInfo(WMLang.t("log.roads.uptodate")); return; }
        // Yes imports roads with paths, No imports them without, and Cancel or closing the dialog
        // aborts.
        int ans = JOptionPane.showConfirmDialog(this,
                WMLang.f("roads.base.paths", tiles.size()), WMLang.t("ctx.roads.import"),
                JOptionPane.YES_NO_CANCEL_OPTION);
        if (ans == JOptionPane.CANCEL_OPTION || ans == JOptionPane.CLOSED_OPTION) return;
        startRoadImport(tiles, project.base.zoom, ans == JOptionPane.YES_OPTION);
    }

    // ---- Scene loading and preview ----

    private void loadRoadsIntoScene() {
        // Full reload: every road, area and building is copied and handed to the app as a
        // replacement set.
        app.setProjectRoot(project.root);
        List<Road> copies = new ArrayList<>(project.roads.size());
        for (Road r : project.roads) copies.add(r.copy());
        app.setRoads(copies);
        List<Area> acopies = new ArrayList<>(project.areas.size());
        for (Area a : project.areas) acopies.add(a.copy());
        app.setAreas(acopies);
        List<Building> bcopies = new ArrayList<>(project.buildings.size());
        for (Building b : project.buildings) bcopies.add(b.copy());
        app.setBuildings(bcopies);
        if (!copies.isEmpty()) console.logInfo(WMLang.f("log.roads.loaded", copies.size()));
        if (!acopies.isEmpty()) console.logInfo(WMLang.f("log.areas.loaded", acopies.size()));
        if (!bcopies.isEmpty()) console.logInfo(WMLang.f("log.buildings.loaded", bcopies.size()));
    }

    private void setPreview(boolean on) {
        // Setting the current state again does nothing.
        if (on == inPreview) return;
        inPreview = on;
        // Keeps the toggle in step when called from code, for example by Escape or requestClose.
        if (previewToggle.isSelected() != on) previewToggle.setSelected(on);
        previewToggle.setText(WMLang.t(on ? "tb.preview.exit" : "tb.preview"));
        previewToggle.setBackground(on ? new Color(170, 60, 50) : new Color(40, 120, 70));
        speedPanel.setVisible(on);
        hintLabel.setText(WMLang.t(on ? "status.help.preview" : "status.help"));
        // Entering preview closes any draw mode and disables editing; leaving it enables editing
        // again.
        if (on && roadToolActive) stopDrawTool();
        setEditingEnabled(!on);
        // On entry, crosswalk placement ends, the road and layer selections clear, and the
        // slider's speed is sent to the app.
        if (on) {
            crosswalkPending = false;
            if (selectedRoadId != null) {
                selectedRoadId = null; selectedJunction = -1;
                app.setRoadSelection(null, -1);
                selectRoadInTree(null);
            }
            selectedId = null;
            selectInTree(null);
            app.selectLayer(null);
            refreshInspector();
            app.setPreviewSpeed(speedFromSlider(speedSlider.getValue()));
        }
        app.setPreview(on);
        canvasPanel.focusCanvas();
        console.logInfo(WMLang.t(on ? "log.preview.on" : "log.preview.off"));
    }

    private void setEditingEnabled(boolean on) {
        importAreaBtn.setEnabled(on);
        imageBtn.setEnabled(on);
        topBtn.setEnabled(on);
        styleCombo.setEnabled(on);
        roadToolBtn.setEnabled(on);
        railToolBtn.setEnabled(on);
        areaToolBtn.setEnabled(on);
        buildingToolBtn.setEnabled(on);
        setEnabledRecursive(inspectorHost, on);
    }

    private static void setEnabledRecursive(java.awt.Component c, boolean on) {
        c.setEnabled(on);
        // Recurses so that every descendant of c gets the same enabled state.
        if (c instanceof java.awt.Container k)
            for (java.awt.Component ch : k.getComponents()) setEnabledRecursive(ch, on);
    }

    // ---- Base map ----

    private void applyBase() {
        // An empty base, or one without a zoom, clears the scene base.
        BaseMap b = project.base;
        if (b.isEmpty() || b.zoom < 0) { app.clearBase(); return; }
        if (!project.hasOrigin()) {
            // No origin yet: anchor it at the centre of the base tiles' bounding box.
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
            for (long k : b.keys()) {
                minX = Math.min(minX, BaseMap.keyX(k)); maxX = Math.max(maxX, BaseMap.keyX(k));
                minY = Math.min(minY, BaseMap.keyY(k)); maxY = Math.max(maxY, BaseMap.keyY(k));
            }
            double[] c = BaseMap.tileRangeCenterLatLon(minX, minY, maxX, maxY, b.zoom);
            project.originLat = c[0];
            project.originLon = c[1];
        }
        // Fall back to the first style when the stored one is unknown.
        MapSource style = MapSources.byId(project.renderStyle);
        // An unknown stored style is replaced by the first source and written back to the project.
        if (style == null) { style = MapSources.all().get(0); project.renderStyle = style.id(); }
        // The view may then swap in "osm" for OSM_ONLY.
        style = effectiveStyle();
        // The app gets its own HashSet of the tile keys.
        app.setBase(new BaseView.Config(project.originLat, project.originLon, b.zoom,
                new HashSet<>(b.keys()), style));
    }

    private void loadBase() {
        if (project.base.isEmpty()) return;
        console.logInfo(WMLang.f("log.base.loading", project.base.size()));
        applyBase();
    }

    /** Switch the tile style: remember it in the project and refresh the base layer,
     *  the attribution and the inspector. */
    private void changeStyle(MapSource m) {
        // Choosing the current style does nothing.
        if (m.id().equals(project.renderStyle)) return;
        project.renderStyle = m.id();
        applyBase();
        refreshAttribution();
        refreshInspector();
        markDirty();
        console.logInfo(WMLang.f("log.style", WMLang.styleName(m)));
    }

    /** Select a style in the combo with updatingStyle set while it changes. */
    private void setStyleCombo(MapSource m) {
        updatingStyle = true;
        try { styleCombo.setSelectedItem(m); }
        finally { updatingStyle = false; }
    }


    private void importArea() {
        // Blocked in preview.
        if(inPreview) return;

        // Opens the area picker; a null result means the user cancelled.
        WorldPickerDialog dlg = new WorldPickerDialog(this, project, MapSources.all());
        dlg.setVisible(true);
        WorldPickerDialog.Result r = dlg.getResult();
        if(r==null) return;
        integrate(r);
    }

    /**
     * Adds a confirmed world-base selection to the project: merges the new tiles
     * into the base grid, sets the zoom level, the world origin and (on the first
     * import) the render style, then starts the requested data imports.
     *
     * @param r the confirmed selection
     */
    private void integrate(WorldPickerDialog.Result r) {
        BaseMap b=project.base;
        boolean first=b.isEmpty();
        // The zoom is set only once; later selections keep the base zoom, while the imports below
        // use r.zoom.
        if(b.zoom<0) b.zoom=r.zoom;
        if(!project.hasOrigin()) {
            project.originLat=r.centerLatLon[0];
            project.originLon=r.centerLatLon[1];
        }
        // Only the first selection sets the style, and the combo is updated without triggering
        // changeStyle.
        if(first) {
            project.renderStyle=r.source.id();
            setStyleCombo(r.source); // reflects the map style actually used
        }
        int added=0;
        // Tiles already in the base are skipped and not counted.
        for(int[]xy:r.tiles){
            if(b.has(xy[0],xy[1])) continue;
            b.add(xy[0],xy[1]);
            added++;
        }
        // Refreshes and logs only when tiles were added or this is the first base.
        if(added>0||first){
            applyBase();
            refreshBaseNode();
            refreshInspector();
            refreshAttribution();
            markDirty();
            console.logSuccess(WMLang.f("log.base.added",added,r.skippedExisting,b.size()));
        }
        if(first) app.focusBase();
        // Requested imports use the selected tiles; road and rail imports also
        // get the tiles marked for re-import.
        if(r.autoRoads){
            // Road and rail imports get the new tiles plus those marked for re-import, and any
            // re-import tile forces the whole import.
            List<int[]> rt=new ArrayList<>(r.tiles);
            rt.addAll(r.reimportTiles);
            // Any re-import tiles force the import.
            startRoadImport(rt,r.zoom,r.roadPaths,!r.reimportTiles.isEmpty());
        }
        if(r.autoRails){
            List<int[]> rt=new ArrayList<>(r.tiles);
            rt.addAll(r.reimportTiles);
            startRailImport(rt,r.zoom,!r.reimportTiles.isEmpty());
        }
        if(r.autoAreas) startAreaImport(new ArrayList<>(r.tiles),r.zoom);
        if(r.autoBuildings) startBuildingImport(new ArrayList<>(r.tiles),r.zoom);
    }

    // =====================================================================
    //  Layer operations
    // =====================================================================

    /**
     * Deletes the whole world base after a confirm: every base tile, rail tile,
     * area tile and building tile, together with the base files, then saves.
     */
    private void wipeBase() {
        if(project.base.isEmpty()) return;
        int ans=JOptionPane.showConfirmDialog(this,
                WMLang.f("base.delete.confirm",project.base.size()),
                WMLang.t("ctx.base.delete"),
                JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE);
        if(ans!=JOptionPane.OK_OPTION) return;

        project.base.clear();
        project.railTiles.clear();
        project.areaTiles.clear();
        project.buildingTiles.clear();
        project.deleteBaseFiles();
        if(project.layers.isEmpty()){
            // No layers left either: the origin goes with the base; zoom is kept.
            project.originLat=Double.NaN;
            project.originLon=Double.NaN;
        }
        app.clearBase();
        refreshBaseNode();
        refreshInspector();
        refreshAttribution();
        // The wipe is saved at once, while other edits wait for an explicit save.
        save();
        console.logInfo(WMLang.t("log.base.wiped"));
    }

    private void loadLayersIntoScene() {
        // The layer order is sent first, then each layer's image.
        pushOrder();
        // Iterate over a copy of the layer list.
        for(MapLayer l:new ArrayList<>(project.layers)){
            // Live layers and layers without a saved texture get the placeholder; the others load
            // from disk.
            if(l.live||l.texture==null){
                loadLive(l);
            }else loadSaved(l);
        }
    }

    /**
     * Saved layer: loads its texture in the background; shows a placeholder if
     * loading fails.
     */
    private void loadSaved(MapLayer l) {
        // Loads off the event thread. done() runs on the event thread and gets the image, or shows
        // a placeholder with a logged error if loading threw.
        new SwingWorker<BufferedImage,Void>() {
            @Override
            protected BufferedImage doInBackground() throws Exception {
                return project.loadTexture(l);
            }
            @Override protected void done() {
                try { app.setLayer(stateOf(l),get()); }
                catch(Exception e){
                    console.logError(0,WMLang.f("log.load.err",l.name,rootMsg(e)));
                    app.setLayer(stateOf(l),placeholder());
                }
            }
        }.execute();
    }

    /** Live layer: not loaded yet; logs an error and shows a placeholder. */
    private void loadLive(MapLayer l) {
        console.logError(0,WMLang.f("log.live.notready",l.name,l.sourceId));
        app.setLayer(stateOf(l),placeholder());
    }

    private static String rootMsg(Throwable e) {
        // Walks to the innermost cause and returns its message, or its toString when the message
        // is null.
        Throwable t=e; while(t.getCause()!=null) t=t.getCause();
        return t.getMessage()!=null?t.getMessage():t.toString();
    }

    private static BufferedImage placeholder() {
        // A 256 × 256 grey square with diagonal lines every 32 px; starting at -256 lets the lines
        // also cover the lower-left triangle.
        BufferedImage im=new BufferedImage(256,256,BufferedImage.TYPE_INT_RGB);
        Graphics2D g=im.createGraphics();
        g.setColor(new Color(58,58,64)); g.fillRect(0,0,256,256);
        g.setColor(new Color(90,90,98));
        for(int i=-256;i<256;i+=32) g.drawLine(i,0,i+256,256);
        g.dispose(); return im;
    }

    private void importImage() {
        // Blocked in preview; IO errors from adding the layer are logged.
        if(inPreview) return;
        ImageImportDialog dlg=new ImageImportDialog(this);
        dlg.setVisible(true);
        ImageImportDialog.Result r=dlg.getResult();
        if(r==null) return;
        try { addImageLayer(r); }
        catch(IOException e){ console.logError(0,WMLang.f("log.import.err",e.getMessage())); }
    }

    /** Creates a new layer from the image import result. */
    private void addImageLayer(ImageImportDialog.Result r) throws IOException {
        // Fills the layer from the image and copies the file into the project before adding the
        // layer, so a failed copy leaves the list unchanged.
        MapImage mi=r.image;
        MapLayer l=new MapLayer();
        l.id=project.newLayerId();
        l.name=uniqueName(r.name);
        l.widthM=mi.widthM; l.heightM=mi.heightM;
        l.pxW=mi.image.getWidth(); l.pxH=mi.image.getHeight();
        l.sourceId="local";
        project.importLocalFile(l,r.file,mi.image);
        project.layers.add(l);
        rebuildTree();

        // The new layer is shown, restacked, selected in the tree and the app, and the project
        // marked dirty.
        app.setLayer(stateOf(l),mi.image);
        pushOrder();
        selectInTree(l.id); selectLayer(l.id,true);
        markDirty();
        console.logSuccess(WMLang.f("log.import.ok",l.name,l.pxW,l.pxH,l.widthM,l.heightM,""));
    }

    /**
     * Returns base if it is free, else base 2, base 3 and so on: with "Map" and "Map 2" taken, the
     * result is "Map 3".
     */
    private String uniqueName(String base){
        String n=base; int i=2;
        boolean clash=true;
        while(clash){
            clash=false;
            for(MapLayer l:project.layers)
                if(l.name.equals(n)){ clash=true; break; }
            if(clash) n=base+" "+(i++);
        }
        return n;
    }

    // =====================================================================
    //  Layer management (tree context menu)
    // =====================================================================

    private void renameLayer(MapLayer l) {
        // Cancel or a blank entry keeps the name.
        String n=JOptionPane.showInputDialog(this,WMLang.t("ctx.rename.prompt"),l.name);
        if(n==null||n.trim().isEmpty()) return;
        l.name=n.trim();
        if(l.id.equals(selectedId)) refreshInspector();
        layerChanged(l,true);
    }

    private void moveInOrder(MapLayer l,int dir){
        // dir +1 moves later in the list (up), -1 earlier; moves past either end are ignored. [A,
        // B, C] with B moved +1 becomes [A, C, B].
        int i=project.layers.indexOf(l), j=i+dir;
        if(i<0||j<0||j>=project.layers.size()) return;
        project.layers.remove(i);
        project.layers.add(j,l);
        rebuildTree();
        pushOrder();
        markDirty();
    }

    private void deleteLayer(MapLayer l) {
        int ans=JOptionPane.showConfirmDialog(this,
                WMLang.f("ctx.delete.confirm",l.name),
                WMLang.t("ctx.delete"),
                JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE);
        if(ans!=JOptionPane.OK_OPTION) return;
        // Texture files are removed on the next save, not here.
        project.layers.remove(l);
        if(l.texture!=null) pendingTextureDeletes.add(l.texture);
        app.removeLayer(l.id);
        // The selection is cleared only if this layer was selected.
        if(l.id.equals(selectedId)) selectedId=null;
        rebuildTree(); pushOrder(); refreshInspector(); refreshAttribution();
        markDirty();
    }

    // =====================================================================
    //  Save / export / quit
    // =====================================================================

    private boolean save() {
        // Stores the camera in metres and the grid flag from the toggle, then writes the project.
        try {
            project.camPos=toMeters(app.getCameraPos());
            project.camDir=app.getCameraDir();
            project.gridVisible=gridToggle.isSelected();
            project.save();
            // Texture deletes run only after a successful write, and each queued file is deleted
            // unless some layer still uses it.
            for(String rel:pendingTextureDeletes){
                boolean used=false;
                for(MapLayer l:project.layers) if(rel.equals(l.texture)){used=true;break;}
                if(!used) new File(project.root,rel).delete();
            }
            pendingTextureDeletes.clear();
            // Clean again, so the title loses its marker.
            dirty=false; refreshTitle();
            console.logSuccess(WMLang.t("log.saved"));
            return true;
        } catch(IOException e){
            console.logError(0,WMLang.f("log.save.err",e.getMessage()));
            return false;
        }
    }

    private void exportWorld() {
        // Option 0 exports .jvlap, option 1 exports .vj, and option 2 or closing does nothing.
        Object[] opts={WMLang.t("export.jvlap"),WMLang.t("export.vj"),WMLang.t("export.cancel")};
        int c=JOptionPane.showOptionDialog(this,WMLang.t("export.msg"),WMLang.t("export.title"),
                JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,opts,opts[0]);
        if(c==0) exportAs("jvlap");
        else if(c==1) exportAs("vj");
    }

    private void exportAs(String ext) {
        boolean jvlap="jvlap".equals(ext);
        JFileChooser fc=new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter(WMLang.t(jvlap?"export.jvlap.filter":"export.vj.filter"),ext));
        // The default file name is the project name with unsafe characters turned into "_", or
        // "world" when the name is empty.
        String base=project.name.isEmpty()?"world":project.name.replaceAll("[^A-Za-z0-9._-]","_");
        fc.setSelectedFile(new File(base+"."+ext));
        if(fc.showSaveDialog(this)!=JFileChooser.APPROVE_OPTION) return;
        File f=fc.getSelectedFile();
        // Adds the extension when it is missing (checked case-insensitively): "city" becomes
        // "city.vj".
        if(!f.getName().toLowerCase(Locale.ROOT).endsWith("."+ext))
            f=new File(f.getParentFile(),f.getName()+"."+ext);
        final File out=f;
        console.logInfo(WMLang.f("log.export.start",out.getName()));
        // Export runs off the EDT.
        new SwingWorker<Void,Void>() {
            // Set on the worker thread and read in done() on the event thread.
            Exception error;
            @Override protected Void doInBackground() {
                try {
                    if(jvlap) WorldExport.exportJvlap(project,out);
                    else WorldExport.exportVj(project,out);
                } catch(Exception e){ error=e; }
                return null;
            }
            @Override protected void done() {
                if(error!=null) console.logError(0,WMLang.f("log.export.err",String.valueOf(error.getMessage())));
                else console.logSuccess(WMLang.f("log.export.ok",out.getName()));
            }
        }.execute();
    }

    private void requestClose() {
        // Leaves preview, cancels imports and closes drawing before asking.
        if(inPreview) setPreview(false);
        stopRoadImport();
        stopDrawTool();
        if(dirty){
            Object[] opts={WMLang.t("close.save"),WMLang.t("close.discard"),WMLang.t("close.cancel")};
            int c=JOptionPane.showOptionDialog(this,WMLang.t("close.msg"),WMLang.t("close.title"),
                    JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,opts,opts[0]);
            // Option 2 or closing the dialog cancels the close, and a failed save also keeps the
            // window open.
            if(c==2||c==JOptionPane.CLOSED_OPTION) return;
            if(c==0&&!save()) return;
        }
        // The dispatcher is global, so it is removed before the frame goes away.
        if(keyDispatcher!=null) KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
        // Disposed while the render loop still runs, so jME releases the GL display from the
        // canvas first (stopping first leaves X errors that break the next canvas).
        dispose();
        canvasPanel.stop();
        if(onClose!=null) onClose.run();
    }

    // =====================================================================
    //  Shortcuts
    // =====================================================================

    private void installShortcuts(){
        // A global dispatcher that sees every key event in the application, so it acts only while
        // this frame is active and only on key presses; returning true consumes the key.
        keyDispatcher=e->{
            if(!isActive()||e.getID()!=KeyEvent.KEY_PRESSED) return false;

            // Escape leaves preview before anything else is checked.
            if(e.getKeyCode()==KeyEvent.VK_ESCAPE&&inPreview){ setPreview(false); return true; }

            // The draw tool's keys act on the tool only while no text component
            // has the focus: a text field keeps ENTER / BACK_SPACE for editing.
            Component focusOwner=KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            boolean typing=focusOwner instanceof JTextComponent;
            if(!inPreview&&!typing&&(roadToolActive||crosswalkPending)){
                if(e.getKeyCode()==KeyEvent.VK_ENTER&&roadToolActive){ roadKey("confirm"); return true; }
                if(e.getKeyCode()==KeyEvent.VK_BACK_SPACE&&roadToolActive){ roadKey("undo"); return true; }
                if(e.getKeyCode()==KeyEvent.VK_ESCAPE){ roadKey("cancel"); return true; }
            }

            // Ctrl+S saves from anywhere, even from a text field.
            if(e.getKeyCode()==KeyEvent.VK_S&&(e.getModifiersEx()&KeyEvent.CTRL_DOWN_MASK)!=0){
                save(); return true;
            }
            if(e.getKeyCode()==KeyEvent.VK_DELETE&&!inPreview){
                // Text fields keep their own Delete (remove char / selection).
                Component fo=KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                if(fo instanceof JTextComponent) return false;
                // A selected road / area / building owns Delete unless the drawing
                // tool is active; otherwise fall through to layer deletion.
                Road sel=selectedRoad();
                if((sel!=null||selectedAreaId!=null||selectedBuildingId!=null)&&!roadToolActive){
                    roadKey("delete"); return true;
                }
                // Otherwise Delete removes the selected layer, after a confirmation.
                MapLayer l=selected(); if(l!=null){ deleteLayer(l); return true; }
            }
            return false;
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
    }
}
