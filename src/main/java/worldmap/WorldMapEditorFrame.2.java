package worldmap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import utils.Console;
import utils.ConsoleHost;

public final class WorldMapEditorFrame extends JFrame implements ConsoleHost {

    /**
     * Identity markers for the fixed tree nodes. Renderer, popup and selection code compare them
     * with ==, never by value.
     */
    private static final Object BASE_NODE = new Object();

    private final WorldMapProject project;

    private final WorldMapCanvasPanel canvasPanel = new WorldMapCanvasPanel();
    private final WorldMapApp app = canvasPanel.getApp();

    private final Console console;

    private JTree tree;
    private DefaultTreeModel treeModel;
    private DefaultMutableTreeNode rootNode;
    private boolean syncingSelection = false;

    private JSplitPane centerSplit;
    private JSplitPane mainSplit;

    private JToggleButton gridToggle;
    private JToggleButton previewToggle;
    private JButton importAreaBtn;
    private JButton imageBtn;
    private JButton topBtn;
    private JButton provBtn;
    private JButton resetBtn;
    private JComboBox<MapSource> styleCombo;
    private boolean updatingStyle = false;
    private JPanel speedPanel;
    private JSlider speedSlider;
    private JLabel speedLabel;
    private boolean updatingSpeed = false;
    private boolean inPreview = false;
    private boolean baseSelected = false;

    private static final Object ROADS_NODE = new Object();
    private static final Object RAILS_NODE = new Object();
    private static final Object AREAS_NODE = new Object();
    private static final Object BUILDINGS_NODE = new Object();
    private DefaultMutableTreeNode roadsFolder;
    private DefaultMutableTreeNode railsFolder;
    private DefaultMutableTreeNode areasFolder;
    private DefaultMutableTreeNode buildingsFolder;
    private String selectedAreaId;
    /**
     * -1 means no point is selected. The same convention applies to selectedBuildingPoint and
     * selectedJunction.
     */
    private int selectedAreaPoint = -1;
    private String selectedBuildingId;
    private int selectedBuildingPoint = -1;
    private String selectedRoadId;
    private int selectedJunction = -1;
    private int roadCount;
    private String selectedId;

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
        // The initial selection is set before the action listener is attached, so it does not call
        // changeStyle. A stored style id that is unknown falls back to the first source.
        styleCombo.setSelectedItem(cur != null ? cur : MapSources.all().get(0));
        styleCombo.addActionListener(e -> {
            // Programmatic selection changes (updatingStyle) and any change while preview is on
            // are ignored, so the project style is not rewritten.
            if (updatingStyle || inPreview) return;
            MapSource m = (MapSource) styleCombo.getSelectedItem();
            if (m != null) changeStyle(m);
        });

        gridToggle = new JToggleButton(WMLang.t("tb.grid"), project.gridVisible);
        gridToggle.setFont(new Font("Arial", Font.BOLD, 12));
        gridToggle.setFocusPainted(false);
        gridToggle.setForeground(WMTheme.fg());
        gridToggle.setContentAreaFilled(false);
        gridToggle.setOpaque(true);
        gridToggle.addChangeListener(e -> gridToggle.setBackground(
                gridToggle.isSelected() ? WMTheme.accent().darker() : WMTheme.panelAlt()));
        // The change listener only reacts to later changes, so the background for the initial
        // state is set here.
        gridToggle.setBackground(
                gridToggle.isSelected() ? WMTheme.accent().darker() : WMTheme.panelAlt());
        gridToggle.addActionListener(e -> {
            project.gridVisible = gridToggle.isSelected();
            applyGrid();
            markDirty();
        });

        provBtn = WMTheme.button(WMLang.t("tb.providers"));
        provBtn.addActionListener(e -> {
            new ProviderSettingsDialog(this).setVisible(true);
            // The LOD level is read back from preferences after the dialog returns, so a changed
            // value reaches the app without a restart.
            app.setDetailPx(WorldMapPrefs.lodPx()); // apply a possibly new LOD level at once
        });

        previewToggle = new JToggleButton(WMLang.t("tb.preview"));
        previewToggle.setFont(new Font("Arial", Font.BOLD, 12));
        previewToggle.setFocusPainted(false);
        previewToggle.setForeground(WMTheme.fg());
        previewToggle.setContentAreaFilled(false);
        previewToggle.setOpaque(true);
        previewToggle.setBackground(new Color(40, 120, 70));
        previewToggle.setToolTipText(WMLang.t("tb.preview.tip"));
        previewToggle.addActionListener(e -> setPreview(previewToggle.isSelected()));
        // Preview speed on a logarithmic slider.
        speedSlider = new JSlider(0, 1000, sliderFromSpeed(WorldMapPrefs.previewSpeed()));
        speedSlider.setOpaque(false);
        speedSlider.setPreferredSize(new Dimension(190, 24));
        speedLabel = WMTheme.label(speedText(WorldMapPrefs.previewSpeed()));
        speedLabel.setPreferredSize(new Dimension(150, 20));
        // The label follows the slider even during programmatic updates. The preference and the
        // app speed are written only when updatingSpeed is false, so a code-driven slider change
        // is not stored again.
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

    private static JComponent sep() {
        JSeparator s = new JSeparator(SwingConstants.VERTICAL);
        s.setPreferredSize(new Dimension(2, 22));
        return s;
    }

    /** Log speed: slider 0..1000 -> 0.5 .. 5000 m/s, with fine control at the low end. */
    static double speedFromSlider(int v) {
        // Worked values: v=0 gives 0.5, v=250 gives 5, v=500 gives 50, v=1000 gives 5000. Each
        // quarter of the slider multiplies the speed by ten.
        return 0.5 * Math.pow(10, 4.0 * v / 1000.0);
    }
    /**
     * Inverse of speedFromSlider. Speeds outside 0.5..5000 are clamped first, so the result stays
     * in 0..1000. For example, 50 m/s gives log10(100)/4 = 0.5, which maps to 500.
     */
    static int sliderFromSpeed(double mps) {
        double t = Math.log10(Math.max(0.5, Math.min(5000, mps)) / 0.5) / 4.0;
        return (int) Math.round(t * 1000);
    }
    private static String speedText(double mps) {
        // Locale.ROOT keeps a dot as the decimal mark whatever the default locale is. Below 10 m/s
        // one decimal is shown, so 2.5 gives "2.5 m/s  (9 km/h)".
        return String.format(java.util.Locale.ROOT, mps < 10 ? "%.1f m/s" : "%.0f m/s", mps)
                + String.format(java.util.Locale.ROOT, "  (%.0f km/h)", mps * 3.6);
    }

    private JComponent buildBody() {
        JScrollPane consoleScroll = new JScrollPane(console);
        consoleScroll.setPreferredSize(new Dimension(100, 140));
        consoleScroll.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, WMTheme.border()));
        JSplitPane centerV = new JSplitPane(JSplitPane.VERTICAL_SPLIT, canvasPanel, consoleScroll);
        centerSplit = centerV;
        centerV.setDividerLocation(580);
        // A resize weight of 1.0 gives all extra height to the canvas, so the console keeps its
        // height when the window grows.
        centerV.setResizeWeight(1.0);
        centerV.setBorder(null);
        centerV.setDividerSize(5);

        JSplitPane left = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildOutliner(), centerV);
        left.setDividerLocation(290);
        left.setBorder(null);
        left.setDividerSize(5);

        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, buildInspector());
        mainSplit = main;
        // Extra width goes to the left side (outliner plus canvas), so the inspector keeps its
        // width. The inner left split keeps the default weight of 0, so the outliner width also
        // stays fixed and the canvas absorbs the change.
        main.setResizeWeight(1.0);
        main.setDividerLocation(1000);
        main.setBorder(null);
        main.setDividerSize(5);
        return main;
    }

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
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
            @Override public Component getTreeCellRendererComponent(JTree t, Object v, boolean sel, boolean exp,
                                                                    boolean leaf, int row, boolean focus) {
                JLabel c = (JLabel) super.getTreeCellRendererComponent(t, v, sel, exp, leaf, row, focus);
                // Default tree icons are removed; each label carries its own emoji prefix instead.
                c.setIcon(null);
                Color fg = WMTheme.fg();
                Object uo = (v instanceof DefaultMutableTreeNode n) ? n.getUserObject() : null;
                if (uo instanceof MapLayer l) {
                    c.setText("🖼  " + l.name + (l.live ? WMLang.t("tree.live") : "")
                            + (l.visible ? "" : WMLang.t("tree.hidden")));
                    // Hidden layers and empty folders or base are drawn in the muted colour.
                    if (!l.visible) fg = WMTheme.fgMuted();
                } else if (uo == BASE_NODE) {
                    c.setText("🧱  " + baseSummary());
                    if (project.base.isEmpty()) fg = WMTheme.fgMuted();
                } else if (uo instanceof Road r) {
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

        tree.getSelectionModel().addTreeSelectionListener(e -> {
            // syncingSelection lets code select tree rows without re-entering this handler. In
            // preview the outliner does not drive selection.
            if (syncingSelection || inPreview) return;
            TreePath tp = tree.getSelectionPath();
            // Roads and rails are both selected as roads.
            Road rd = roadOfPath(tp);
            // Roads are checked first, then areas, then buildings. The first match takes over the
            // selection and the layer/base handling below is skipped.
            if (rd != null) { selectRoad(rd.id, -1, true); return; }
            Area ad = areaOfPath(tp);
            if (ad != null) { selectArea(ad.id, -1, true); return; }
            Building bd = buildingOfPath(tp);
            if (bd != null) { selectBuilding(bd.id, -1, true); return; }
            // Nothing object-like is selected any more, so any stale road, area or building
            // selection is cleared in both this frame and the app. Point/junction indices go back
            // to -1.
            if (selectedBuildingId != null) { selectedBuildingId = null; selectedBuildingPoint = -1; app.setBuildingSelection(null, -1); }
            if (selectedAreaId != null) { selectedAreaId = null; selectedAreaPoint = -1; app.setAreaSelection(null, -1); }
            if (selectedRoadId != null) { selectedRoadId = null; selectedJunction = -1; app.setRoadSelection(null, -1); }
            boolean isBase = tp != null && tp.getLastPathComponent() instanceof DefaultMutableTreeNode bn
                    && bn.getUserObject() == BASE_NODE;
            baseSelected = isBase;
            MapLayer l = layerOfPath(tp);
            // This runs for every other node too (root, folders, base), which passes null and so
            // deselects any layer.
            selectLayer(l == null ? null : l.id, true);
        });
        tree.addMouseListener(new MouseAdapter() {
            // Popups are triggered on press on some platforms and on release on others, so both
            // events are checked.
            @Override public void mousePressed(MouseEvent e) { popup(e); }
            @Override public void mouseReleased(MouseEvent e) { popup(e); }
            private void popup(MouseEvent e) {
                if (!e.isPopupTrigger() || inPreview) return;
                TreePath tp = tree.getPathForLocation(e.getX(), e.getY());
                // The row under the cursor is selected before the menu opens. That fires the
                // selection listener, so the menu acts on an object that is also the current
                // selection.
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

    private String baseSummary() {
        BaseMap b = project.base;
        // A base with a negative zoom is shown as empty even when it is not isEmpty().
        if (b.isEmpty() || b.zoom < 0) return b.name + " · " + WMLang.t("tree.base.empty");
        // Without a project origin there is no latitude for the ground resolution, so NaN is
        // passed on to the message.
        double res = project.hasOrigin() ? GeoMath.groundRes(project.originLat, b.zoom) : Double.NaN;
        return WMLang.f("tree.base", b.name, b.size(), b.zoom, res);
    }

    private MapLayer layerOfPath(TreePath tp) {
        if (tp == null) return null;
        Object o = tp.getLastPathComponent();
        return (o instanceof DefaultMutableTreeNode n && n.getUserObject() instanceof MapLayer l) ? l : null;
    }

    private void rebuildTree() {
        // The fixed nodes are added in this order: base, roads, rails, areas, buildings, then
        // layers. The folder fields are replaced here, so the fill methods must run after their
        // folder is created.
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
        // Layers are stored bottom-first in project.layers, so they are added in reverse to list
        // the topmost layer directly under the fixed folders.
        for (int i = project.layers.size() - 1; i >= 0; i--) // top layer first
            rootNode.add(new DefaultMutableTreeNode(project.layers.get(i)));
        // reload() collapses the tree and drops the selection. Row 0 (the root) is expanded again,
        // and the previous selection is restored by id.
        treeModel.reload();
        tree.expandRow(0);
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
        java.util.List<Road> sorted = new java.util.ArrayList<>(project.roads);
        // Sorting is case-insensitive by name, with id breaking ties, so roads with equal or empty
        // names keep a stable order between rebuilds.
        sorted.sort(java.util.Comparator.comparing((Road r) -> r.name.toLowerCase(java.util.Locale.ROOT))
                .thenComparing(r -> r.id));
        // The full road list is sorted and then filtered. Rails go to the rails folder instead, so
        // every road appears in exactly one of the two.
        for (Road r : sorted) if (!r.kind.isRail()) roadsFolder.add(new DefaultMutableTreeNode(r));
    }

    /** Same, but for railways. */
    private void fillRailsFolder() {
        railsFolder.removeAllChildren();
        java.util.List<Road> sorted = new java.util.ArrayList<>(project.roads);
        sorted.sort(java.util.Comparator.comparing((Road r) -> r.name.toLowerCase(java.util.Locale.ROOT))
                .thenComparing(r -> r.id));
        for (Road r : sorted) if (r.kind.isRail()) railsFolder.add(new DefaultMutableTreeNode(r));
    }

    private void fillBuildingsFolder() {
        buildingsFolder.removeAllChildren();
        java.util.List<Building> sorted = new java.util.ArrayList<>(project.buildings);
        sorted.sort(java.util.Comparator.comparing((Building b) -> b.name.toLowerCase(java.util.Locale.ROOT))
                .thenComparing(b -> b.id));
        for (Building b : sorted) buildingsFolder.add(new DefaultMutableTreeNode(b));
    }

    private Building buildingOfPath(TreePath tp) {
        if (tp == null) return null;
        Object o = tp.getLastPathComponent();
        return (o instanceof DefaultMutableTreeNode n && n.getUserObject() instanceof Building b) ? b : null;
    }

}
