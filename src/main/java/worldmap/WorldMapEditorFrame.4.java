package worldmap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import utils.Console;
import utils.ConsoleHost;

/**
 * Editor window for a world map project: the 3D view of {@link WorldMapApp}
 * with an outliner and an inspector for layers, roads, areas and buildings.
 */
public final class WorldMapEditorFrame extends JFrame implements ConsoleHost {

    private final WorldMapProject project;

    /**
     * Field initializers run in declaration order, so canvasPanel must be assigned above this
     * line; otherwise this throws a NullPointerException when the frame is constructed.
     */
    private final WorldMapApp app = this.canvasPanel.getApp();

    private final Console console;

    private JSlider speedSlider;
    private JLabel speedLabel;
    private boolean updatingSpeed = false;
    // whether the preview is active (the status bar hint follows it)
    private boolean inPreview = false;

    private JLabel hintLabel;
    private JLabel attrStatus;

    // the layer selected in the outliner; inspector updates are driven from
    // it via updatingInspector, so that programmatic writes do not feed
    // back as edits
    private String selectedId;

    // layer identity: the name commits on Enter or focus loss, not per
    // keystroke
    private JTextField nameF;
    private JLabel srcL;
    private JLabel centerL;
    private JLabel zoomL;
    private JLabel resL;
    private JLabel sizeL;
    private JLabel attrL;
    private JSpinner posX;
    private JSpinner posY;
    private JSpinner posZ;
    private JSpinner rotY;
    private JSlider opacity;
    private JCheckBox visibleCb;

    private String selectedAreaId;
    private int selectedAreaPoint = -1;
    private String selectedBuildingId;
    private int selectedBuildingPoint = -1;
    private int selectedOpeningIndex = -1;
    private JSpinner bvX;
    private JSpinner bvZ;
    private JSpinner avX;
    private JSpinner avZ;
    private boolean crosswalkPending = false;
    private int drawPoints = 0;
    private double drawCurvature = 0.5;
    private String selectedRoadId;
    private int selectedJunction = -1;
    private JSpinner jX;
    private JSpinner jZ;
    private boolean updatingInspector = false;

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
            // The guard stops a focus loss during a programmatic refill from being taken as a
            // rename.
            if (l == null || this.updatingInspector) {
                return;
            }
            String n = this.nameF.getText().trim();
            // Blank or unchanged input keeps the old name and fires no change.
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
        // These labels start as a single space for the same reason; their text is filled when a
        // layer is selected.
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
        // X and Z span ±10,000,000 in steps of 1, Y spans ±100,000 in steps of 0.1, and rotation
        // spans ±360.
        this.posX = spinner(0, -10_000_000, 10_000_000, 1);
        this.posY = spinner(0, -100_000, 100_000, 0.1);
        this.posZ = spinner(0, -10_000_000, 10_000_000, 1);
        this.rotY = spinner(0, -360, 360, 1);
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
                // The slider's 0..100 maps to an opacity of 0.0..1.0; for example, 75 becomes
                // 0.75.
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

        // The glue takes all extra vertical space, so the form rows stay packed at the top.
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r;
        g.weighty = 1;
        p.add(Box.createGlue(), g);
        return p;
    }

    /** Writes the transform spinners back to the selected layer. */
    private final class TransformListener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            MapLayer l = selected();
            if (l == null || WorldMapEditorFrame.this.updatingInspector) {
                return;
            }
            // All four spinners are read on any change, so one edit rewrites the whole transform
            // from what the spinners show.
            l.x = num(WorldMapEditorFrame.this.posX);
            l.y = num(WorldMapEditorFrame.this.posY);
            l.z = num(WorldMapEditorFrame.this.posZ);
            l.rotY = num(WorldMapEditorFrame.this.rotY);
            layerChanged(l, false);
        }
    }

    private static double num(JSpinner s) {
        // SpinnerNumberModel values are Numbers; these spinners are built from doubles, so
        // doubleValue keeps their precision.
        return ((Number) s.getValue()).doubleValue();
    }

    private static JSpinner spinner(double v, double min, double max, double step) {
        JSpinner s = new JSpinner(new SpinnerNumberModel(v, min, max, step));
        // Values are shown with two decimals, whatever the step.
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
        // A LinkedHashSet drops duplicate attributions and keeps first-seen order, with the base
        // style first.
        Set<String> at = new LinkedHashSet<>();
        MapSource st = effectiveStyle();
        // The style is credited only when the project has a base set.
        if (st != null && !this.project.base.isEmpty()) {
            at.add(st.attribution());
        }
        for (MapLayer l : this.project.layers) {
            if (l.attribution != null && !l.attribution.isBlank()) {
                at.add(l.attribution);
            }
        }
        // A single space rather than an empty string keeps the label from collapsing to zero
        // height.
        this.attrStatus.setText(at.isEmpty()
                ? " " : WMLang.t("status.attr") + ": " + String.join("  |  ", at));
    }

    // ------------------------------------------------------------------
    // App wiring
    // ------------------------------------------------------------------

    private void wireApp() {
        this.app.setSnapEnabled(WorldMapPrefs.roadSnap());
        this.app.setListener(new WorldMapApp.Listener() {
            @Override
            public void onLayerPicked(String id) {
                // Callbacks are queued with invokeLater so that model and Swing changes happen on
                // the event dispatch thread, whatever thread the view calls from.
                SwingUtilities.invokeLater(() -> {
                    selectInTree(id);
                    selectLayer(id, false);
                });
            }

            @Override
            public void onLayerMoved(String id, double x, double z, boolean finished) {
                SwingUtilities.invokeLater(() -> {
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
                    // The index is checked again because the junction list may have changed
                    // between the view's event and this queued task.
                    if (r == null || j < 0 || j >= r.junctions.size()) {
                        return;
                    }
                    r.junctions.get(j).x = x;
                    r.junctions.get(j).z = z;
                    if (id.equals(selectedRoadId) && j == selectedJunction) {
                        // The previous flag is restored rather than set to false, so an outer
                        // guarded refill is not unguarded early; setValue fires the spinner
                        // listeners, and without the flag they would write the value back as an
                        // edit.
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
                        // The whole-road inspector is refilled only when no junction is selected;
                        // a selected junction's spinners were already updated live above.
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
                    // The height is clamped so it is never negative.
                    r.insertJunction(seg, new Road.Junction(x, z, Math.max(0.0, h), 0.0), u);
                    roadChanged(r);
                    // The new junction lands right after the start of segment seg, so its index is
                    // seg + 1, clamped to the last junction; for example, seg 2 on a road that now
                    // has 5 junctions gives index 3.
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
                    // Only road drawing reports a curvature; area and building drawing update just
                    // the point count and share the same bar.
                    drawCurvature = curvature;
                    updateRoadBar();
                });
            }

            @Override
            public void onCrosswalkPlaced(String id, int seg, double u) {
                SwingUtilities.invokeLater(() -> {
                    Road r = WorldMapEditorFrame.this.project.roadById(id);
                    // Placement mode and the hint are reset before the null check, so the mode
                    // ends even if the road was removed before this ran.
                    crosswalkPending = false;
                    hintLabel.setText(WMLang.t("status.help"));
                    if (r == null) {
                        return;
                    }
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
                    // The index is clamped into 0..size so List.add cannot throw; with 5 points, 9
                    // becomes 5 (append) and -1 becomes 0.
                    int at = Math.max(0, Math.min(a.pts.size(), index));
                    a.pts.add(at, new double[] { x, z });
                    // The inserted vertex becomes the selection in both the frame state and the
                    // view.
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
                    // An opening on a building other than the selected one only clears the opening
                    // index and leaves the inspector alone.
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
                    Building b = WorldMapEditorFrame.this.project
                            .buildingById(buildingId);
                    // The opening index is bounds-checked for the same reason as vertex indices:
                    // the list may have changed since the event was queued.
                    if (b == null || index < 0 || index >= b.openings.size()) {
                        return;
                    }
                    b.openings.get(index).pos = pos;
                    // The position is applied on every drag step, but the project is marked dirty
                    // and the inspector refreshed only when the drag ends.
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
                    Building.Opening o = new Building.Opening(kind);
                    o.edge = edge;
                    o.pos = u;
                    // Doors always sit on floor 0, whatever floor was reported. Default sizes are
                    // 1.0 × 2.1 for a door and 1.0 × 1.2 for a window.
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
                    // The hint is restored to match the current mode, since placing an opening may
                    // happen during the preview.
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
        this.app.setUnit(this.project.scale);
        this.app.setDetailPx(WorldMapPrefs.lodPx());
        this.app.setPreviewSpeed(WorldMapPrefs.previewSpeed());
        applyGrid();
        applyLod();
        // The position is converted with toScene; the direction is passed as stored.
        this.app.setCameraState(toScene(this.project.camPos), this.project.camDir);
    }

    /** Moves the speed slider to the given speed without treating it as a
     *  user edit, and stores the speed as the preference. */
    private void setSpeedSlider(double mps) {
        // The flag marks the slider change as programmatic, and finally clears it even if setValue
        // throws.
        this.updatingSpeed = true;
        try {
            this.speedSlider.setValue(sliderFromSpeed(mps));
            this.speedLabel.setText(speedText(mps));
        } finally {
            this.updatingSpeed = false;
        }
        // The speed is saved as the preference on every sync, including changes made in the view.
        WorldMapPrefs.setPreviewSpeed(mps);
    }

    private void applyGrid() {
        // The grid size is narrowed to float for the view.
        this.app.setGrid(this.project.gridVisible, (float) this.project.gridSize);
    }
}
