package worldmap;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import utils.Console;
import utils.ConsoleHost;

/**
 * Hlavní okno editoru worldmap — strom projektu a inspektor.
 */
@SuppressWarnings("serial")
public final class WorldMapEditorFrame extends JFrame implements ConsoleHost {

    private final WorldMapProject project;
    private final WorldMapApp app = canvasPanel.getApp();
    private final Console console;
    // tree
    private DefaultTreeModel treeModel;
    private DefaultMutableTreeNode rootNode;
    // náhled: dokud true, inspektor neukazuje vybranou budovu / plochu / komunikaci
    private boolean inPreview = false;
    // inspektor (karty)
    private final java.awt.CardLayout inspectorCards = new java.awt.CardLayout();
    private final JPanel inspectorHost = new JPanel(inspectorCards);
    private JTextField nameF;
    private JLabel srcL, centerL, zoomL, resL, sizeL, attrL;
    private JSpinner posX, posY, posZ, rotY;
    private JSlider opacity;
    private JCheckBox visibleCb;
    private JLabel originL, countL, baseL;
    private boolean baseSelected = false;
    // výběr plošné oblasti
    private String selectedAreaId;
    private int selectedAreaPoint = -1;
    // výběr budovy + jejího bodu
    private String selectedBuildingId;
    private int selectedBuildingPoint = -1;
    // výběr komunikace + jejího konce (inspektor)
    private String selectedRoadId;
    private int selectedJunction = -1;
    private JTextField roadNameF;
    private JComboBox<Road.Kind> kindCombo;
    private JComboBox<Road.Direction> dirCombo;
    private JSpinner lanesSp, widthSp, deckSp, autoSpacingSp, autoSizeSp, cwLengthSp;
    private JComboBox<Road.CenterLine> centerCombo;
    private JCheckBox edgeCb;
    private JComboBox<String> texCombo;
    private JComboBox<Road.Pillar> autoPillarCombo;
    private JLabel roadInfoL;
    // přechody pro chůzi: seznam, Add spustí umisťování, Remove smaže vybraný
    private DefaultListModel<String> cwModel;
    private JList<String> cwList;
    private boolean updatingInspector = false;
    // výběr
    private String selectedId;
    private boolean dirty = false;

    // === zprostředkovatelská vrstva ===

    /** Předá LOD prahy projektu do náhledu. */
    private void applyLod() {
        app.setBuildingLod(project.buildingLodDetailM, project.buildingLodCutoffM);
        app.setRoadLod(project.roadLodDetailM, project.roadLodCutoffM);
    }

    private MapLayer selected() { return selectedId == null ? null : project.byId(selectedId); }

    private WorldMapApp.LayerState stateOf(MapLayer l) {
        return WorldMapApp.LayerState.of(l, project.layers.indexOf(l));
    }

    private void pushOrder() {
        List<String> ids = new ArrayList<>();
        for (MapLayer l : project.layers) ids.add(l.id);
        app.setOrder(ids);
    }

    /**
     * Choosing a layer drops any road, area or building selection, both here and in the preview.
     * refreshInspector checks building, area and road before layers, so a leftover object
     * selection would keep hiding the layer card. A null id clears nothing.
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
        app.setLayer(stateOf(l), null);
        DefaultMutableTreeNode n = nodeOf(l.id);
        if (n != null) treeModel.nodeChanged(n);
        markDirty();
    }

    /** Změní měřítko projektu; kamera si zachová svou polohu v metrech. */
    private void changeScale(double newScale) {
        // Changes smaller than 1e-12 are ignored, so a spinner echoing the same scale doesn't move
        // the camera or mark the project dirty.
        if (Math.abs(newScale - project.scale) < 1e-12) return;
        // The camera position is converted to metres before project.scale is reassigned, so the
        // conversion still uses the old scale; doing it after the assignment would move the
        // camera.
        double[] camM = toMeters(app.getCameraPos());   // kamera drží svůj rozsah (m)
        project.scale = newScale;
        app.setUnit(newScale);
        app.setCameraState(toScene(camM), app.getCameraDir()); // tentýž rozsah v nové jednotce
        treeModel.nodeChanged(rootNode);                // popisek stromu ukazuje měřítko
        markDirty();
        console.logInfo(WMLang.t("insp.scale") + ": " + WorldMapProject.scaleLabel(newScale));
    }

    /**
     * Card priority is building, then area, then road, then layer, then base, then world. While
     * inPreview is set, the three object cards are skipped and the layer, base or world card is
     * shown.
     */
    private void refreshInspector() {
        countL.setText(String.valueOf(project.layers.size()));
        baseL.setText(wrap(baseSummary()));
        originL.setText(project.hasOrigin()
                ? String.format(Locale.ROOT, "%.5f, %.5f", project.originLat, project.originLon)
                : wrap(WMLang.t("insp.origin.none")));
        Building sb = inPreview ? null : selectedBuilding();
        if (sb != null) {
            // A point index of -1, or one past the end after points were removed, falls back to
            // the whole-building card instead of failing.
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
            // Junction index outside the road's list shows the rail or road card, chosen by kind.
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
        // The base card appears only when no layer is selected; a selected layer wins over
        // baseSelected.
        if (l == null && baseSelected) { fillBaseInspector(); inspectorCards.show(inspectorHost, "base"); return; }
        if (l == null) { inspectorCards.show(inspectorHost, "world"); return; }
        // Setting widget values fires their listeners; the flag makes those listeners return early
        // so filling the form doesn't write back into the layer. The finally block clears it even
        // if a fill throws.
        updatingInspector = true;
        try {
            nameF.setText(l.name);
            MapSource s = MapSources.byId(l.sourceId);
            srcL.setText("<html><body style='width:170px'>"
                    + (s != null ? WMLang.sourceName(s).replaceAll("\\s+—.*$", "") : ("local".equals(l.sourceId) ? "File" : l.sourceId))
                    + "</body></html>");
            centerL.setText(l.hasGeo()
                    ? String.format(Locale.ROOT, "%.5f, %.5f", l.lat, l.lon) : "—");
            zoomL.setText(l.zoom >= 0 ? String.valueOf(l.zoom) : "—");
            // Resolution is width in metres over width in pixels, e.g. 2000 m over 1000 px gives
            // "2.00 m/px". The pxW > 0 test avoids dividing by zero.
            resL.setText(l.pxW > 0
                    ? String.format(Locale.ROOT, "%.2f m/px", l.widthM / l.pxW) : "—");
            sizeL.setText(String.format(Locale.ROOT, "%d × %d px · %.0f × %.0f m",
                    l.pxW, l.pxH, l.widthM, l.heightM));
            attrL.setText(l.attribution != null && !l.attribution.isBlank()
                    ? wrap(WMLang.t("insp.attr") + ": " + l.attribution.replace("<", "&lt;")) : " ");
            fillTransform(l);
            // Layer opacity 0..1 becomes a 0..100 slider value, e.g. 0.355 gives 36.
            opacity.setValue((int) Math.round(l.opacity * 100));
            visibleCb.setSelected(l.visible);
        } finally {
            updatingInspector = false;
        }
        inspectorCards.show(inspectorHost, "layer");
    }

    private void fillTransform(MapLayer l) {
        // The previous flag value is restored rather than set to false, because this also runs
        // inside refreshInspector's guarded block. Clearing it there would let the later opacity
        // and visibility updates write back.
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
        // The title is rebuilt only on the first change after the flag was clear.
        if (!dirty) { dirty = true; refreshTitle(); }
    }

    private void refreshTitle() {
        setTitle(WMLang.t("frame.title") + " — " + project.name
                + (dirty ? "  " + WMLang.t("title.dirty") : ""));
    }

    // === inspektor komunikace ===

    private Road selectedRoad() { return selectedRoadId == null ? null : project.roadById(selectedRoadId); }

    private <E extends Enum<E>> JComboBox<E> enumCombo(E[] values,
                                                        java.util.function.Function<E, String> label) {
        JComboBox<E> c = new JComboBox<>(values);
        // The renderer replaces the enum's name with a localized label. A null value, shown when
        // nothing is selected, keeps the default text. The unchecked cast holds because the combo
        // is built only from the given values.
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

    private static JSpinner intSpinner(int v, int min, int max) {
        JSpinner s = new JSpinner(new SpinnerNumberModel(v, min, max, 1));
        // The cast relies on a number-model spinner using a DefaultEditor subclass.
        WMTheme.field(((JSpinner.DefaultEditor) s.getEditor()).getTextField());
        s.setPreferredSize(new Dimension(120, 26));
        return s;
    }

    /** Společná cesta změn komunikace (jako u ploch): uloží do editoru a vytlačí
     *  do náhledu. */
    private void edit(Consumer<Road> f, boolean refill) {
        // Calls are ignored while the inspector is being filled and when no road is selected. With
        // refill set, the card matching the road's kind (rail or road) is refilled.
        if (updatingInspector) return;
        Road r = selectedRoad();
        if (r == null) return;
        f.accept(r);
        roadChanged(r);
        if (refill) { if (r.kind.isRail()) fillRailInspector(r); else fillRoadInspector(r); }
    }

    private void roadChanged(Road r) {
        app.setRoad(r.copy());
        DefaultMutableTreeNode n = roadNodeOf(r.id);
        if (n != null) treeModel.nodeChanged(n);
        markDirty();
    }

    private static String texName(String key) {
        return WMLang.has("tex." + key) ? WMLang.t("tex." + key) : key;
    }

    private static Road.Kind[] roadKinds() {
        return java.util.Arrays.stream(Road.Kind.values()).filter(k -> !k.isRail())
                .toArray(Road.Kind[]::new);
    }

    private static Road.Kind[] railKinds() {
        return java.util.Arrays.stream(Road.Kind.values()).filter(Road.Kind::isRail)
                .toArray(Road.Kind[]::new);
    }

    private JPanel buildRoadInspector() {
        JPanel p = newForm();
        int r = 0;
        full(p, r++, WMTheme.section(WMLang.t("insp.road")));

        roadNameF = new JTextField();
        WMTheme.field(roadNameF);
        roadNameF.setPreferredSize(new Dimension(150, 26));
        // A blank or whitespace-only name is ignored and the old name stays. The commit runs on
        // Enter and again on focus loss; the second run writes the same value.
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

        // Only non-rail kinds are offered here; rail roads are shown on their own card.
        kindCombo = enumCombo(roadKinds(),
                k -> WMLang.t("kind." + k.name().toLowerCase(Locale.ROOT)));
        kindCombo.addActionListener(e -> edit(rd -> rd.kind = (Road.Kind) kindCombo.getSelectedItem(), false));
        row(p, r++, WMLang.t("insp.road.kind"), kindCombo);

        JButton defaults = WMTheme.button(WMLang.t("insp.road.defaults"));
        defaults.setToolTipText(WMLang.t("insp.road.defaults.tip"));
        // Defaults are applied for the current kind, keeping the one-way setting. Refill is needed
        // because many fields change at once.
        defaults.addActionListener(e -> edit(rd -> rd.applyDefaults(rd.kind,
                rd.direction == Road.Direction.ONE_WAY), true));
        full(p, r++, defaults);

        // --- příčný profil ---
        full(p, r++, WMTheme.section(WMLang.t("insp.road.lanes.section")));
        dirCombo = enumCombo(Road.Direction.values(),
                d -> WMLang.t(d == Road.Direction.ONE_WAY ? "dir.one" : "dir.two"));
        dirCombo.addActionListener(e -> edit(rd -> rd.direction = (Road.Direction) dirCombo.getSelectedItem(), true));
        row(p, r++, WMLang.t("insp.road.dir"), dirCombo);

        lanesSp = intSpinner(2, 1, 12);
        // Changing the lane count (1..12) resets the width to the kind's default for that count,
        // overwriting any manual width. Refill puts the new width into the width spinner.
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
        for (String t : Road.TEXTURES) texCombo.addItem(t);
        // "@custom" is a marker entry after the built-in textures. When the road's texture starts
        // with "file:", the renderer shows that file's name; substring(5) removes the
        // five-character prefix.
        texCombo.addItem("@custom");
        texCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean sel, boolean foc) {
                JLabel lb = (JLabel) super.getListCellRendererComponent(l, v, i, sel, foc);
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
            if ("@custom".equals(k)) {
                // If the texture chooser is cancelled, refilling the card moves the combo back to
                // the road's current texture instead of leaving "@custom" selected.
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
        autoSpacingSp = spinner(0.0, 0.0, 500.0, 1.0);
        autoSpacingSp.addChangeListener(e -> edit(rd -> rd.autoPillarSpacing = num(autoSpacingSp), false));
        row(p, r++, WMLang.t("insp.road.autospacing"), autoSpacingSp);
        autoSizeSp = spinner(1.4, 0.2, 20.0, 0.1);
        autoSizeSp.addChangeListener(e -> edit(rd -> rd.autoPillarSize = num(autoSizeSp), false));
        row(p, r++, WMLang.t("insp.road.autosize"), autoSizeSp);
        full(p, r++, WMTheme.muted(wrap(WMLang.t("insp.road.struct.hint"))));

        // --- přechody pro chůzi ---
        full(p, r++, WMTheme.section(WMLang.t("insp.road.cw.section")));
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
        // A selected index of -1, or one beyond the road's crosswalk count, removes nothing.
        // Refill rebuilds the list afterwards.
        cwDel.addActionListener(e -> edit(rd -> {
            int i = cwList.getSelectedIndex();
            if (i >= 0 && i < rd.crosswalks.size()) rd.crosswalks.remove(i);
        }, true));
        cwBtns.add(cwAdd);
        cwBtns.add(cwDel);
        full(p, r++, cwBtns);
        cwLengthSp = spinner(3.0, 0.5, 20.0, 0.5);
        cwLengthSp.addChangeListener(e -> edit(rd -> {
            int i = cwList.getSelectedIndex();
            // Only the crosswalk selected in the list gets the new length.
            if (i >= 0 && i < rd.crosswalks.size()) rd.crosswalks.get(i).length = num(cwLengthSp);
        }, false));
        row(p, r++, WMLang.t("insp.road.cw.depth"), cwLengthSp);
        // Selecting a crosswalk loads its length under the guard, so the spinner's change listener
        // doesn't write the value straight back. Events fired while the selection is still
        // adjusting are skipped.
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
        // Glue with weighty 1 in the last row takes the spare height, so the form stays at the top
        // of the card.
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r; g.weighty = 1; p.add(Box.createGlue(), g);
        return p;
    }

    // === inspektor plochy ===

    private Area selectedArea() { return selectedAreaId == null ? null : project.areaById(selectedAreaId); }

    /** Společná cesta změn plochy: vstupní data se v editoru přepíšou, vytlačí
     *  se do náhledu a markDirty. refill přestaví inspektor. */
    private void editArea(Consumer<Area> f, boolean refill) {
        if (updatingInspector) return;
        Area a = selectedArea();
        if (a == null) return;
        f.accept(a);
        areaChanged(a);
        // Refill shows the point card while the point index is valid; otherwise it shows the
        // whole-area card.
        if (refill) { if (selectedAreaPoint >= 0 && selectedAreaPoint < a.pts.size()) fillAreaPointInspector(a); else fillAreaInspector(a); }
    }

    private void areaChanged(Area a) {
        app.setArea(a.copy());
        DefaultMutableTreeNode n = areaNodeOf(a.id);
        if (n != null) treeModel.nodeChanged(n);
        markDirty();
    }

}
