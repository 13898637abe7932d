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

/**
 * The editor window for one WorldMapProject. It holds the toolbar rows, the outliner and
 * inspector, and the 3D canvas, and it hosts the Console used for log output.
 */
public final class WorldMapEditorFrame extends JFrame implements ConsoleHost {

    /**
     * An identity-only marker with no data, distinct from every other object. The folder markers
     * below work the same way.
     */
    private static final Object BASE_NODE = new Object();

    private final WorldMapProject project;
    private final Runnable onClose;

    // the 3D map viewport
    private final WorldMapCanvasPanel canvasPanel = new WorldMapCanvasPanel();
    /**
     * Field initializers run in textual order, so canvasPanel must stay declared above this line;
     * otherwise getApp() would be called on a null field.
     */
    private final WorldMapApp app = canvasPanel.getApp();

    private final Console console;

    // outliner tree
    private JTree tree;
    private DefaultTreeModel treeModel;
    private DefaultMutableTreeNode rootNode;
    /**
     * Set while the tree selection is changed from code, so the tree's own listener can tell that
     * change apart from a user pick.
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
     * Guards the style combo against acting on its own programmatic updates. updatingSpeed and
     * updatingInspector play the same role for their widgets.
     */
    private boolean updatingStyle = false;
    // travel-speed slider
    private JPanel speedPanel;
    private JSlider speedSlider;
    private JLabel speedLabel;
    private boolean updatingSpeed = false;
    private boolean inPreview = false;
    private JLabel hintLabel;
    private JLabel attrStatus;   // attribution shown on the status bar

    // inspector
    private final CardLayout inspectorCards = new CardLayout();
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
    private List<Component> nodeUi = new ArrayList<>();
    private JCheckBox snapCheck;
    private JButton confirmRoadBtn, cancelRoadBtn, stopImportBtn;
    private JButton importRoadsBtn;
    private JLabel roadInfoBar;

    private boolean roadToolActive = false;   // mirrors the road tool state
    private boolean updatingRoadTool = false; // guard for programmatic toggle refresh
    private boolean crosswalkPending = false; private int drawPoints = 0;
    private double drawCurvature = 0.5;

    // road inspector
    private String selectedRoadId;
    private int selectedJunction = -1;   // picked node index, -1 = whole road
    private RoadImporter.Job roadJob;

    // multi-tile road import
    private final LinkedHashMap<Long, int[]> pendingRoadTiles = new LinkedHashMap<>();
    private boolean pendingRoadPaths;
    private boolean roadJobRails;   // the in-flight job fetches rails
    private final Map<Long, int[]> pendingRailTiles = new LinkedHashMap<>();
    private int pendingRailZoom = -1;
    private boolean pendingRailForce;
    private int pendingRoadZoom = -1;
    private boolean pendingRoadForce;
    // road import progress
    private long roadImportStartNs;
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

    private boolean updatingInspector = false;
    private String selectedId;
    private boolean dirty = false;
    // texture file deletes queued during editing
    private final List<String> pendingTextureDeletes = new ArrayList<>();
    private KeyEventDispatcher keyDispatcher;
    public WorldMapEditorFrame(WorldMapProject project, Runnable onClose) {
        super(WMLang.t("frame.title"));
        this.project = project;
        this.onClose = onClose;
        // Closing is routed through requestClose() by the window listener; DO_NOTHING_ON_CLOSE
        // stops Swing from hiding the frame before that call can decide.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setSize(1360, 860);
        setLocationRelativeTo(null);
        {
            // If the resource is missing, getResource returns null and the platform default icon
            // stays.
            URL ico = getClass().getResource("/ico.png");
            if (ico != null) setIconImage(new ImageIcon(ico).getImage());
        }
        getContentPane().setBackground(WMTheme.bg());
        setLayout(new BorderLayout());

        console = new Console(this);
        console.applyTheme();

        add(buildToolbar(), BorderLayout.NORTH);
        add(buildBody(), BorderLayout.CENTER);
        add(buildStatusBar(), BorderLayout.SOUTH);

        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { requestClose(); }
        });

        installShortcuts();
        wireApp();
        refreshTitle();
        setVisible(true);
        // The opening log line shows the project name, layer count and scale, separated by a
        // middle dot.
        console.logInfo(WMLang.f("log.opened", project.name, project.layers.size())
                + "  \u00b7  " + WMLang.t("insp.scale") + " " + WorldMapProject.scaleLabel(project.scale));

        // Stored layers, base and roads are restored only after the frame is wired and visible.
        // The inspector and attribution are refreshed last so they reflect the restored state.
        loadLayersIntoScene(); // restore previously imported layers
        loadBase();            // restore the base map
        loadRoadsIntoScene();  // restore previously imported roads
        refreshInspector();
        refreshAttribution();
    }

    // convert between metres and scene units by the project scale
    private double[] toScene(double[] meters) {
        return new double[]{meters[0] * project.scale, meters[1] * project.scale, meters[2] * project.scale};
    }

    /**
     * This is the inverse of toScene, so project.scale must be non-zero; 0 would produce
     * infinities or NaN. Only the first three components are read, and a shorter array throws.
     */
    private double[] toMeters(double[] scene) {
        return new double[]{scene[0] / project.scale, scene[1] / project.scale, scene[2] / project.scale};
    }

    private JComponent buildToolbar() {
        JPanel box = new JPanel();
        // With a Y_AXIS BoxLayout, rows are placed by their alignmentX. All three rows are set to
        // LEFT_ALIGNMENT so they line up at the left edge.
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        box.setBackground(WMTheme.panel());
        JPanel view = buildViewBar(); JPanel main = buildMainBar(); JPanel tools = buildRoadBar();
        view.setAlignmentX(Component.LEFT_ALIGNMENT);
        main.setAlignmentX(Component.LEFT_ALIGNMENT);
        tools.setAlignmentX(Component.LEFT_ALIGNMENT);
        box.add(view); box.add(main); box.add(tools);
        return box;
    }

    private WorldMapApp.ViewMode viewMode = WorldMapApp.ViewMode.ALL;
    private final EnumMap<WorldMapApp.ViewMode, JToggleButton> viewBtns = new EnumMap<>(WorldMapApp.ViewMode.class);

    // view-mode row: one toggle per view mode, exclusive
    private JPanel buildViewBar() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        bar.setBackground(WMTheme.panelAlt());
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, WMTheme.border()));
        bar.add(WMTheme.section(WMLang.t("view.title")));
        ButtonGroup g = new ButtonGroup();
        Object[][] items = {{WorldMapApp.ViewMode.ALL, "view.all"}, {WorldMapApp.ViewMode.ROADS, "view.roads"},
                {WorldMapApp.ViewMode.PATHS, "view.paths"}, {WorldMapApp.ViewMode.RAILS, "view.rails"},
                {WorldMapApp.ViewMode.OSM_ONLY, "view.osm"}, {WorldMapApp.ViewMode.NO_ROADS, "view.noroads"}};
        for (Object[] it : items) {
            WorldMapApp.ViewMode m = (WorldMapApp.ViewMode) it[0];
            // Only the toggle for the current viewMode starts selected. The field initializer has
            // run before this builder is called.
            JToggleButton b = new JToggleButton(WMLang.t((String) it[1]), m == viewMode);
            b.setFont(new Font("Arial", Font.BOLD, 12));
            b.setFocusPainted(false);
            b.setForeground(WMTheme.fg());
            b.setContentAreaFilled(false);
            b.setOpaque(true);
            // The tooltip key is the label key with ".tip" appended.
            b.setToolTipText(WMLang.t(it[1] + ".tip"));
            // The change listener also fires on programmatic setSelected and on group deselection,
            // so the colour follows every state change.
            b.addChangeListener(e -> b.setBackground(b.isSelected() ? WMTheme.accent().darker() : WMTheme.panel()));
            // The listener is not called for the state given in the constructor, so the starting
            // colour is set here.
            b.setBackground(b.isSelected() ? WMTheme.accent().darker() : WMTheme.panel());
            b.addActionListener(e -> { setViewMode(m); canvasPanel.focusCanvas(); });
            g.add(b);
            bar.add(b);
            viewBtns.put(m, b);
        }
        return bar;
    }

    // the OSM-only view forces the "osm" style when it exists
    private MapSource effectiveStyle() {
        if (viewMode == WorldMapApp.ViewMode.OSM_ONLY) {
            MapSource o = MapSources.byId("osm");
            if (o != null) return o;
        }
        return MapSources.byId(project.renderStyle);
    }

    /**
     * Returns true when view m hides road r. ALL hides nothing and OSM_ONLY hides everything.
     * NO_ROADS and RAILS both keep only rails. ROADS hides rails. PATHS keeps only non-vehicular,
     * non-rail kinds. The switch has no default, so a new ViewMode will not compile until it is
     * handled here and in setViewMode.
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

    /**
     * Returns at once for the current mode, so a repeated click or shortcut neither reapplies the
     * base nor logs twice.
     */
    private void setViewMode(WorldMapApp.ViewMode m) {
        if (m == viewMode) return;
        // The style only changes when entering or leaving OSM_ONLY, and only if the project style
        // is not already "osm". Example: with style "x", ALL to OSM_ONLY gives true; ROADS to
        // PATHS gives false, and so does any switch when the style is "osm".
        boolean styleChanges = (m == WorldMapApp.ViewMode.OSM_ONLY || viewMode == WorldMapApp.ViewMode.OSM_ONLY)
                && !"osm".equals(project.renderStyle);
        // viewMode is assigned before applyBase and refreshAttribution run, so effectiveStyle()
        // already answers for the new mode.
        viewMode = m;
        JToggleButton b = viewBtns.get(m);
        // This keeps the toggle row in step when the mode changes without a click. Selecting
        // within the ButtonGroup deselects the previous toggle.
        if (b != null && !b.isSelected()) b.setSelected(true);
        app.setViewMode(m);
        if (styleChanges) applyBase();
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
            Road sr = selectedRoad();
            if (sr != null && viewHides(m, sr)) {
                selectedRoadId = null; selectedJunction = -1;
                selectRoadInTree(null);
                refreshInspector();
            }
        }
        // This maps the mode to its label key for the log line, using the same keys as the view
        // toggles.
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
        roadToolBtn.addChangeListener(e -> roadToolBtn.setBackground(roadToolBtn.isSelected()
                ? WMTheme.accent().darker() : WMTheme.panelAlt()));
        // Ignored while updatingRoadTool is set, so refreshing the toggles from code does not
        // re-enter setRoadTool. The rail, area and building toggles follow the same rule.
        roadToolBtn.addActionListener(e -> { if (!updatingRoadTool) setRoadTool(roadToolBtn.isSelected()); });

        confirmRoadBtn = WMTheme.primary(WMLang.t("tb.road.confirm"));
        confirmRoadBtn.setToolTipText(WMLang.t("tb.road.confirm.tip"));
        confirmRoadBtn.addActionListener(e -> { confirmRoad(); canvasPanel.focusCanvas(); });
        cancelRoadBtn = WMTheme.button(WMLang.t("tb.road.cancel"));
        cancelRoadBtn.setToolTipText(WMLang.t("tb.road.cancel.tip"));
        cancelRoadBtn.addActionListener(e -> { cancelRoadDraw(); canvasPanel.focusCanvas(); });
        // Confirm and cancel start hidden, as does stop-import below.
        confirmRoadBtn.setVisible(false);
        cancelRoadBtn.setVisible(false);

        roadInfoBar = WMTheme.muted(" ");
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

        // The snap check starts from the saved preference. A change is saved, pushed to the scene
        // and logged, and focus goes back to the canvas.
        snapCheck = new JCheckBox(WMLang.t("tb.snap"), WorldMapPrefs.roadSnap());
        snapCheck.setOpaque(false);
        snapCheck.setForeground(WMTheme.fg());
        snapCheck.setFocusPainted(false);
        snapCheck.setToolTipText(WMLang.t("tb.snap.tip"));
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
}
