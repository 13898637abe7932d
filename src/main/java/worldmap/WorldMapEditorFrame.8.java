package worldmap;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;

import utils.Console;
import utils.ConsoleHost;

public final class WorldMapEditorFrame extends JFrame implements ConsoleHost {

    private final WorldMapProject project;
    private final WorldMapApp app = canvasPanel.getApp();
    private final Console console;
    private JTree tree;

    private boolean baseSelected = false;

    // --- выделение области основы и её опорной точки ---
    private String selectedAreaId;
    private int selectedAreaPoint = -1;
    // --- инспектор опорных точек здания (два спиннера X/Z) ---
    private String selectedBuildingId;
    private int selectedBuildingPoint = -1;
    private int selectedOpeningIndex = -1;
    private JSpinner bvX, bvZ;
    private JLabel bvTitleL;
    private JButton bvDelete;
    // --- инспектор ЖД-линии (название, тип, ширина, переезды, конструкция) ---
    private JTextField railNameF;
    private JComboBox<Road.Kind> railKindCombo;
    private JSpinner railWidthSp, railDeckSp, railSpacingSp, railSizeSp;
    private JComboBox<Road.Pillar> railPillarCombo;
    private JCheckBox railXingCb;
    private JLabel railInfoL;

    private String selectedRoadId;
    private int selectedJunction = -1;

    private JTextField roadNameF;
    private JComboBox<Road.Kind> kindCombo;
    private JComboBox<Road.Direction> dirCombo;
    private JSpinner lanesSp, widthSp, deckSp, autoSpacingSp, autoSizeSp;
    private JComboBox<Road.CenterLine> centerCombo;
    private JCheckBox edgeCb;
    private JComboBox<String> texCombo;
    private JComboBox<Road.Pillar> autoPillarCombo;
    private JLabel roadInfoL;

    private DefaultListModel<String> cwModel;

    private boolean updatingInspector = false;
    private String selectedId;

    /**
     * Builds the panel for editing one outline point of a building, with X and Z spinners plus
     * delete and back buttons.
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
            // The index can be -1 or stale after a point was removed, so it is checked before
            // writing into the point array.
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
        // Trailing glue with weighty 1 takes the spare height so the rows stay packed at the top.
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r;
        g.weighty = 1;
        p.add(Box.createGlue(), g);
        return p;
    }

    /**
     * Requires selectedBuildingPoint to be a valid index into b.pts, or get throws
     * IndexOutOfBoundsException.
     */
    private void fillBuildingPointInspector(Building b) {
        // The flag stays raised while fields are written so change listeners can tell these writes
        // from user edits. Restoring the previous value instead of false keeps it raised when this
        // runs inside another fill.
        boolean prev = updatingInspector;
        updatingInspector = true;
        try {
            double[] q = b.pts.get(selectedBuildingPoint);
            // The point number is shown 1-based: index 0 of a 5-point outline reads as 1 of 5.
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
        // When the tree started the selection, it is not pushed back into the tree.
        if (!fromTree) selectBuildingInTree(id);
        refreshInspector();
    }

    private void clearBuildingSelection() {
        // Does nothing when no building is selected, so the tree and inspector are not refreshed
        // needlessly.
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
        String base = WMLang.t("building.default");
        Set<String> used = new HashSet<>();
        for (Building b : project.buildings) used.add(b.name);
        // Takes the first free number: with "Name 1" and "Name 3" in use this returns "Name 2".
        int n = 1;
        while (used.contains(base + " " + n)) n++;
        return base + " " + n;
    }

    /** Создаёт здание из нарисованного контура и вносит в проект. */
    private void createBuilding(List<double[]> pts) {
        Building b = new Building(project.newBuildingId());
        b.name = uniqueBuildingName();
        // Each point is copied, so later changes to the drawn list do not reach the building.
        for (double[] q : pts) b.pts.add(new double[]{q[0], q[1]});
        project.buildings.add(b);
        // The canvas gets its own copy, while the project list keeps the instance that is edited.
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
        // The selection is reset only when the removed building was the selected one.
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
        // Matches the delete button, which is disabled at 3 points or fewer.
        if (b.pts.size() <= 3) {
            console.logInfo(WMLang.t("log.building.min3"));
            return;
        }
        b.pts.remove(selectedBuildingPoint);
        // Later indices shift after removal, so no point stays selected.
        selectedBuildingPoint = -1;
        buildingChanged(b);
        app.setBuildingSelection(b.id, -1);
        refreshInspector();
        console.logInfo(WMLang.f("log.building.pointdeleted", b.name, b.pts.size()));
    }

    private void renameBuilding(Building b) {
        String n = JOptionPane.showInputDialog(this, WMLang.t("ctx.rename.prompt"), b.name);
        // Null means the dialog was cancelled. A blank name is ignored and the old one kept.
        if (n == null || n.trim().isEmpty()) return;
        b.name = n.trim();
        buildingChanged(b);
        if (b.id.equals(selectedBuildingId)) refreshInspector();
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
        // Index 0 is the import item. Import is enabled only when a base exists and some building
        // tiles are still missing.
        m.getComponent(0).setEnabled(!project.base.isEmpty() && !missingBuildingTiles().isEmpty());
        m.addSeparator();
        addItem(m, WMLang.t("ctx.buildings.deleteall"), this::deleteAllBuildings);
        // Index 2 is delete-all, because the separator sits at index 1. Changing the add order
        // breaks both indexes.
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
        // The count is taken before clearing, for the log message.
        int n = project.buildings.size();
        project.buildings.clear();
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
        JPanel p = newForm();
        int r = 0;
        full(p, r++, WMTheme.section(WMLang.t("insp.rail")));
        railNameF = new JTextField();
        WMTheme.field(railNameF);
        railNameF.setPreferredSize(new Dimension(150, 26));
        // The name is committed on Enter and on focus loss. An empty name leaves the old one.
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
        railKindCombo.addActionListener(e -> edit(rd -> {
            rd.kind = (Road.Kind) railKindCombo.getSelectedItem();
            // A change of type overwrites any width typed earlier.
            rd.width = Road.defaultWidth(rd.kind, 1); // ширина = стандартный габарит типа
        }, true));
        row(p, r++, WMLang.t("insp.road.kind"), railKindCombo);

        railWidthSp = spinner(4.4, 1, 20, 0.1);
        railWidthSp.addChangeListener(e -> edit(rd -> rd.width = num(railWidthSp), false));
        row(p, r++, WMLang.t("insp.rail.width"), railWidthSp);

        JButton defaults = WMTheme.button(WMLang.t("insp.road.defaults"));
        defaults.setToolTipText(WMLang.t("insp.rail.defaults.tip"));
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

        // The lower bound is 0, unlike the pillar size, which cannot go below 0.2.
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
            // The curve is rebuilt here only to show its length.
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
            // The center line is editable only for two-way roads.
            centerCombo.setEnabled(r.direction == Road.Direction.TWO_WAY);
            edgeCb.setSelected(r.edgeLines);
            // A "file:" texture shows as "@custom", a preset shows as itself, and any other value
            // shows as "asphalt".
            texCombo.setSelectedItem(r.texture.startsWith("file:") ? "@custom"
                    : RoadTextures.isPreset(r.texture) ? r.texture : "asphalt");
            texCombo.repaint();
            deckSp.setValue(r.deck);
            autoPillarCombo.setSelectedItem(r.autoPillar);
            autoSpacingSp.setValue(r.autoPillarSpacing);
            autoSizeSp.setValue(r.autoPillarSize);

            // The list is rebuilt from scratch on each fill so its rows match r.crosswalks one to
            // one.
            cwModel.clear();
            RoadCurve c = RoadCurve.build(r);
            for (int i = 0; i < r.crosswalks.size(); i++) {
                Road.Crosswalk cw = r.crosswalks.get(i);
                // Rows are numbered from 1 and show the distance along the curve in whole meters,
                // such as "#2 · 37 m".
                cwModel.addElement(String.format(Locale.ROOT, "#%d · %.0f m", i + 1, c.sOf(cw.seg, cw.u)));
            }
            roadInfoL.setText(wrap(WMLang.f("insp.road.info", c.length, r.junctions.size())
                    + (r.osmId != 0 ? " · OSM " + r.osmId : "")));
        } finally {
            updatingInspector = prev;
        }
    }

}
