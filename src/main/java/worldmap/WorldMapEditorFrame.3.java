package worldmap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import utils.ConsoleHost;

/**
 * The World Map Editor window: a layer tree, the map canvas and an inspector,
 * working on a {@link WorldMapProject}.
 */
public final class WorldMapEditorFrame extends JFrame implements ConsoleHost {

    private final WorldMapProject project;
    private final WorldMapApp app = canvasPanel.getApp();

    // layer tree
    private JTree tree;
    private DefaultTreeModel treeModel;
    private DefaultMutableTreeNode rootNode;
    private boolean syncingSelection = false;

    // inspector cards
    private final JPanel inspectorHost = new JPanel(inspectorCards);

    // the world inspector's grid / render settings
    private JSpinner gridSizeSp;
    private JSpinner buildingLodDetailSp;
    private JSpinner buildingLodCutoffSp;
    private JSpinner roadLodDetailSp;
    private JSpinner roadLodCutoffSp;

    private JLabel originL;
    private JLabel countL;
    private JLabel baseL;

    // "Selected base" inspector
    private JTextField baseNameF;
    private JLabel baseInfoL;
    private JLabel baseAreaL;
    private JLabel baseStyleL;

    // the Areas folder beneath the base map (rebuilt when areas change)
    private DefaultMutableTreeNode areasFolder;

    // the Buildings folder (rebuilt when buildings change)
    private DefaultMutableTreeNode buildingsFolder;

    // the area currently selected in the browser (restored after a rebuild)
    private String selectedAreaId;

    // the building currently selected in the browser (restored after a rebuild)
    private String selectedBuildingId;

    private int roadCount;
    private JComboBox<String> scaleCombo;
    // set while the inspector is filled programmatically, so its listeners stay quiet
    private boolean updatingInspector = false;

    /** The building-node of the given id, or {@code null}. */
    private DefaultMutableTreeNode buildingNodeOf(String id) {
        for (int i = 0; i < buildingsFolder.getChildCount(); i++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) buildingsFolder.getChildAt(i);
            if (n.getUserObject() instanceof Building b && b.id.equals(id)) return n;
        }
        return null;
    }

    private void rebuildBuildingsNode() {
        // The expansion state is read before the rebuild because nodeStructureChanged collapses
        // the folder; it is re-applied afterwards.
        boolean expanded = tree.isExpanded(new TreePath(buildingsFolder.getPath()));
        fillBuildingsFolder();
        treeModel.nodeStructureChanged(buildingsFolder);
        if (expanded) tree.expandPath(new TreePath(buildingsFolder.getPath()));
        // the rebuild drops the selection – restore it
        if (selectedBuildingId != null) selectBuildingInTree(selectedBuildingId);
    }

    /** Selects the given building in the browser (with the selection listener suppressed). */
    private void selectBuildingInTree(String id) {
        // The flag is set only around the programmatic selection, and the finally block clears it
        // even if selecting throws, so later user clicks are never ignored.
        syncingSelection = true;
        try {
            // A null id, or an id with no node in the folder, clears the whole tree selection.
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

    private void fillAreasFolder() {
        areasFolder.removeAllChildren();
        // The sort works on a copy, so the order of project.areas itself is left as it is.
        List<Area> sorted = new ArrayList<>(project.areas);
        // Names are compared lower-cased with Locale.ROOT, so the order does not change with the
        // default locale. Ties are broken by id, so "Bay" and "bay" always come out in the same
        // order.
        sorted.sort(Comparator.comparing((Area a) -> a.name.toLowerCase(Locale.ROOT))
                .thenComparing(a -> a.id));
        for (Area a : sorted) areasFolder.add(new DefaultMutableTreeNode(a));
    }

    /** The area held by the last node of a tree path, or {@code null}. */
    private Area areaOfPath(TreePath tp) {
        if (tp == null) return null;
        Object o = tp.getLastPathComponent();
        // The result is null for a non-DefaultMutableTreeNode component, or for a node whose user
        // object is not an Area.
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

    // the Roads folder - rebuilt when roads change; the id of the road currently
    // selected in the browser (restored at the end of a rebuild)
    private DefaultMutableTreeNode roadsFolder;
    // the Rails folder - rebuilt when rails change
    private DefaultMutableTreeNode railsFolder;
    private String selectedRoadId;

    private int railCount() {
        int n = 0;
        // Rails live in the same project.roads list and are told apart only by kind.isRail().
        for (Road r : project.roads) if (r.kind.isRail()) n++;
        return n;
    }

    /**
     * Roads are all entries minus rails; for example, 10 entries with 3 rails gives 7.
     */
    private int roadCount() { return project.roads.size() - railCount(); }

    /** Rebuilds the Roads and Rails nodes, preserving expansion / selection. */
    private void rebuildRoadsNode() {
        boolean expanded = tree.isExpanded(new TreePath(roadsFolder.getPath()));
        boolean expandedRails = tree.isExpanded(new TreePath(railsFolder.getPath()));
        fillRoadsFolder();
        fillRailsFolder();
        // Both folders are notified, because a road's entry can move between them when its kind
        // changes.
        treeModel.nodeStructureChanged(roadsFolder);
        treeModel.nodeStructureChanged(railsFolder);
        if (expanded) tree.expandPath(new TreePath(roadsFolder.getPath()));
        if (expandedRails) tree.expandPath(new TreePath(railsFolder.getPath()));
        // The rebuild drops the selection, so it is restored here. roadNodeOf looks in both
        // folders.
        if (selectedRoadId != null) selectRoadInTree(selectedRoadId);
    }

    /** The road-node of the given id (searches both folders), or {@code null}. */
    private DefaultMutableTreeNode roadNodeOf(String id) {
        // The Roads folder is searched before the Rails folder, and the first id match wins.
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

    private DefaultMutableTreeNode nodeOf(String id) {
        // Only direct children of the root are searched; nodes inside the folders are never
        // matched here.
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) rootNode.getChildAt(i);
            if (n.getUserObject() instanceof MapLayer l && l.id.equals(id)) return n;
        }
        return null;
    }

    /** Refreshes only the base-map node's label (name / empty state may have changed). */
    private void refreshBaseNode() {
        // This relies on the base-map node always being the root's first child.
        DefaultMutableTreeNode n = (DefaultMutableTreeNode) rootNode.getChildAt(0);
        treeModel.nodeChanged(n);
        treeModel.nodeChanged(rootNode);
    }

    private void selectInTree(String id) {
        syncingSelection = true;
        try {
            DefaultMutableTreeNode n = id == null ? null : nodeOf(id);
            // Unlike the folder selectors, this one does not scroll the node into view.
            if (n == null) tree.clearSelection();
            else tree.setSelectionPath(new TreePath(n.getPath()));
        } finally {
            syncingSelection = false;
        }
    }

    // ---------------------------------------------------------------- layer ops

    private void showLayerMenu(MapLayer l, int x, int y) {
        JPopupMenu m = new JPopupMenu();
        addItem(m, WMLang.t("ctx.rename"), () -> renameLayer(l));
        addItem(m, WMLang.t("ctx.focus"), () -> app.focusLayer(l.id));
        m.addSeparator();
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
        // The last component is the item addItem has just added. This line must follow that call
        // directly, before any separator is added.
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

    private static void addItem(JPopupMenu m, String text, Runnable r) {
        JMenuItem it = new JMenuItem(text);
        // The action event is dropped; the Runnable takes no arguments.
        it.addActionListener(e -> r.run());
        m.add(it);
    }

    // ---------------------------------------------------------------- inspector

    private JComponent buildInspector() {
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
        // The cards sit at NORTH so they keep their preferred height instead of stretching to the
        // viewport. Together with HORIZONTAL_SCROLLBAR_NEVER, this means only vertical scrolling
        // ever appears.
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
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(WMTheme.panel());
        p.setBorder(new EmptyBorder(0, 12, 12, 12));
        return p;
    }

    private static void row(JPanel p, int r, String label, JComponent c) {
        GridBagConstraints g = new GridBagConstraints();
        // Column 0 holds the label at weight 0, with a 6px gap to its right.
        g.gridy = r; g.insets = new Insets(3, 0, 3, 6); g.anchor = GridBagConstraints.WEST;
        g.gridx = 0; g.weightx = 0; p.add(WMTheme.label(label), g);
        // Column 1 takes all extra width and fills it horizontally, with no right inset.
        g.gridx = 1; g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL; g.insets = new Insets(3, 0, 3, 0);
        p.add(c, g);
    }

    private static void full(JPanel p, int r, JComponent c) {
        GridBagConstraints g = new GridBagConstraints();
        // The component spans both columns of the row(...) grid.
        g.gridy = r; g.gridx = 0; g.gridwidth = 2; g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL;
        g.anchor = GridBagConstraints.WEST; g.insets = new Insets(3, 0, 3, 0);
        p.add(c, g);
    }

    private static String wrap(String html) {
        // A fixed CSS body width makes the label's HTML wrap at about 210px instead of growing one
        // long line.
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
        // The preset is selected before the action listener is attached, so the initial selection
        // never calls changeScale.
        selectScaleInCombo();
        scaleCombo.setToolTipText(WMLang.t("insp.scale.tip"));
        scaleCombo.addActionListener(e -> {
            if (updatingInspector) return;
            int i = scaleCombo.getSelectedIndex();
            // The bound check skips a custom entry added by selectScaleInCombo: its index is at
            // least SCALE_PRESETS.length, so choosing it never rescales.
            if (i >= 0 && i < WorldMapProject.SCALE_PRESETS.length) changeScale(WorldMapProject.SCALE_PRESETS[i]);
        });

        // grid size
        gridSizeSp = spinner(project.gridSize, 1, 100_000, 10);
        gridSizeSp.addChangeListener(e -> {
            if (updatingInspector) return;
            // Going through Number accepts whichever numeric type the spinner model returns.
            project.gridSize = ((Number) gridSizeSp.getValue()).doubleValue();
            applyGrid();
            markDirty();
        });
        // Rows are placed by the running counter r, so the order of these calls is the visual
        // order.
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

        GridBagConstraints g = new GridBagConstraints();
        // A final glue with weighty 1 absorbs the spare height, which keeps the rows packed at the
        // top.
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
        // A blank or whitespace-only name is ignored and the old name stays. An unchanged name is
        // not marked dirty, so a RETURN followed by a focus loss commits only once.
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
        // The flag keeps the field's commit from acting on the text set here. The finally block
        // always clears it.
        updatingInspector = true;
        try {
            baseNameF.setText(b.name);
            baseInfoL.setText(wrap(b.isEmpty() ? WMLang.t("tree.base.empty")
                    : WMLang.f("insp.base.info", b.size(), b.zoom,
                    project.hasOrigin() ? GeoMath.groundRes(project.originLat, b.zoom) : Double.NaN)));
            // There are no bounds without an origin, and the area line is then left blank.
            double[] bb = project.hasOrigin() ? b.boundsM(project.originLat, project.originLon) : null;
            baseAreaL.setText(bb == null ? " "
                    : wrap(String.format(Locale.ROOT, WMLang.t("insp.base.area"),
                    (bb[2] - bb[0]) / 1000, (bb[3] - bb[1]) / 1000)));
            MapSource st = MapSources.byId(project.renderStyle);
            baseStyleL.setText(wrap(WMLang.t("insp.base.style") + ": "
                    + (st == null ? project.renderStyle : WMLang.styleName(st))));
        } finally {
            updatingInspector = false;
        }
    }

    /** Points the scale dropdown at the project's current scale - adding
     *  a custom entry if the active scale is not one of the presets. */
    private void selectScaleInCombo() {
        int idx = -1;
        for (int i = 0; i < WorldMapProject.SCALE_PRESETS.length; i++)
            if (Math.abs(WorldMapProject.SCALE_PRESETS[i] - project.scale) < 1e-12) idx = i;
        if (idx < 0) {
            // The custom entry is appended after the presets, so its index never maps into
            // SCALE_PRESETS.
            scaleCombo.addItem(WorldMapProject.scaleLabel(project.scale));
            idx = scaleCombo.getItemCount() - 1;
        }
        scaleCombo.setSelectedIndex(idx);
    }
}
