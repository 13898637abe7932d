package worldmap;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JTree;

import utils.Console;
import utils.ConsoleHost;

public final class WorldMapEditorFrame extends JFrame implements ConsoleHost {

    private final WorldMapProject project;
    private final WorldMapCanvasPanel canvasPanel = new WorldMapCanvasPanel();
    private final WorldMapApp app = canvasPanel.getApp();
    private final Console console;
    private JTree tree;
    private boolean syncingSelection = false;
    private boolean inPreview = false;
    private JLabel hintLabel;
    private boolean baseSelected = false;
    private String selectedAreaId;
    private int selectedAreaPoint = -1;
    private String selectedBuildingId;
    private int selectedBuildingPoint = -1;
    private boolean roadToolArea;
    private JToggleButton areaToolBtn;
    private boolean roadToolBuilding;
    private JToggleButton buildingToolBtn;
    private JToggleButton roadToolBtn;
    private JToggleButton railToolBtn;
    private boolean roadToolRail;
    private JButton confirmRoadBtn;
    private JButton cancelRoadBtn;
    private boolean roadToolActive = false;
    private boolean crosswalkPending = false;
    private int drawPoints = 0;
    private String selectedId;
    private String selectedRoadId;
    private int selectedJunction = -1;
    private JLabel jTitleL, jNoteL, jLinkL, nodeInfoL;
    /** Kavşak düğüm alanları (inspector süzgeci): demiryolunda gizlenir. */
    private List<Component> nodeUi = new ArrayList<>();
    /** Inspector'ın program kaynaklı doldurması sürerken etkinlik kanalından değişim sayılmaz. */
    private boolean updatingInspector = false;

    private JComboBox<Road.NodeType> nodeTypeCombo;
    private JSpinner nodeRadiusSp;
    private JCheckBox nodeJoinCheck;
    private JSpinner jX, jZ, jH, jPillarSize;
    private JSlider jCurv;
    private JLabel jCurvL;
    private JComboBox<Road.Pillar> jPillar;
    private JButton jJoin, jSplit;

    // ---- Kasis (düğüm) editörü ----
    private JPanel buildJunctionInspector() {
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
        jH.addChangeListener(e -> editJ(j -> j.h = num(jH), true));
        row(p, r++, WMLang.t("insp.junction.height"), jH);
        JPanel presets = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        presets.setOpaque(false);
        JButton ground = WMTheme.button(WMLang.t("insp.junction.ground"));
        JButton over = WMTheme.button(WMLang.t("insp.junction.overpass"));
        ground.addActionListener(e -> editJ(j -> j.h = 0, true));
        // Ground sets height 0 and overpass sets 6, both within the 0..500 spinner range.
        over.addActionListener(e -> editJ(j -> j.h = 6, true));
        presets.add(ground); presets.add(over);
        full(p, r++, presets);
        // Köşe yayı — 0 köşeli, 1 köşeye teğet dönüş.
        jCurv = new JSlider(0, 100, 0);
        jCurv.setOpaque(false);
        jCurv.setPreferredSize(new Dimension(140, 24));
        jCurvL = WMTheme.label("0%");
        jCurvL.setPreferredSize(new Dimension(40, 20));
        jCurv.addChangeListener(e -> {
            jCurvL.setText(jCurv.getValue() + "%");
            // Slider steps map to 0..1; e.g. 35 stores 0.35.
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
        // nodeUi is rebuilt with each form and holds exactly the components added since nodeStart,
        // from the node header to its hint.
        nodeUi = new ArrayList<>();
        for (int ci = nodeStart; ci < p.getComponentCount(); ci++) nodeUi.add(p.getComponent(ci));

        full(p, r++, WMTheme.muted(wrap(WMLang.t("insp.junction.delhint"))));
        JPanel acts = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        acts.setOpaque(false);
        JButton back = WMTheme.button(WMLang.t("insp.junction.back"));
        JButton del = WMTheme.button(WMLang.t("insp.junction.delete"));
        // Back returns to the road with no junction selected.
        back.addActionListener(e -> { if (selectedRoadId != null) selectRoad(selectedRoadId, -1, false); });
        del.addActionListener(e -> deleteJunction());
        acts.add(back); acts.add(del);
        full(p, r++, acts);
        GridBagConstraints g = new GridBagConstraints();
        // The glue takes all remaining height so the rows stay at the top.
        g.gridy = r; g.weighty = 1;
        p.add(Box.createGlue(), g);
        return p;
    }

    private void editJ(Consumer<Road.Junction> f, boolean refill) {
        // Filling the inspector sets these widgets and fires their listeners; without this guard
        // each fill would write the shown values back and mark roads changed.
        if (updatingInspector) return;
        Road r = selectedRoad();
        if (r == null || selectedJunction < 0 || selectedJunction >= r.junctions.size()) return;
        Road.Junction me = r.junctions.get(selectedJunction);
        // The old position is captured before the edit, because linked junctions on other roads
        // are found by matching this old point within 0.05.
        double ox = me.x, oz = me.z;
        f.accept(me);
        // Xy değiştiyse bağlı yolların aynı yerdeki kasisleri de taşınır (birleşik düğüm korunur).
        if (Math.abs(me.x - ox) > 1e-9 || Math.abs(me.z - oz) > 1e-9) {
            moveLinked(r, ox, oz, me.x, me.z);
        }
        roadChanged(r);
        // Only height edits refill, since the presets change h without touching the spinner and
        // the elevation note depends on h.
        if (refill) fillJunctionInspector(r);
    }

    private void fillJunctionInspector(Road r) {
        // Demiryolunda kasis (düğüm) alanları gizlenir.
        for (Component nc : nodeUi) nc.setVisible(!r.kind.isRail());
        // selectedJunction must be a valid index here; this method does no range check.
        Road.Junction j = r.junctions.get(selectedJunction);
        // The previous flag value is restored rather than cleared, so a fill nested inside another
        // guarded section keeps the outer guard on.
        boolean prev = updatingInspector;
        updatingInspector = true;
        try {
            jTitleL.setText(wrap(WMLang.f("insp.junction.title",
                    selectedJunction + 1, r.junctions.size(), r.name)));
            jX.setValue(j.x);
            jZ.setValue(j.z);
            jH.setValue(j.h);
            // Curve is stored as 0..1 and shown as a percentage; e.g. 0.35 shows 35.
            jCurv.setValue((int) Math.round(j.curv * 100));
            jCurvL.setText(jCurv.getValue() + "%");
            jPillar.setSelectedItem(j.pillar);
            jPillarSize.setValue(j.pillarSize);
            // End junctions have a neighbor on one side only, so curve and split are disabled
            // there.
            boolean end = selectedJunction == 0 || selectedJunction == r.junctions.size() - 1;
            jCurv.setEnabled(!end);     // uç köşeler düz kalır — döndürecek komşu yok
            // Above 0.5 the junction counts as elevated for the note.
            jNoteL.setText(wrap(j.h > 0.5 ? WMLang.t("insp.junction.elevated")
                        : WMLang.t("insp.junction.groundnote")));
            List<Object[]> lk = linkedJunctions(r, selectedJunction);
            if (!lk.isEmpty()) {
                StringBuilder nm = new StringBuilder();
                // The set drops repeats when one road meets the point more than once and keeps
                // first-seen order; all unnamed roads merge into one label.
                Set<String> seen = new LinkedHashSet<>();
                for (Object[] o : lk) seen.add(((Road) o[0]).name.isEmpty()
                        ? WMLang.t("road.unnamed") : ((Road) o[0]).name);
                int shown = 0;
                for (String x : seen) {
                    // At most four names are listed; e.g. six distinct names show the first four,
                    // then " …".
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
            // Radius is editable only for ROUNDABOUT, and the join checkbox only for other types.
            nodeRadiusSp.setEnabled(shared && nt == Road.NodeType.ROUNDABOUT);
            nodeJoinCheck.setSelected(join);
            nodeJoinCheck.setEnabled(shared && nt != Road.NodeType.ROUNDABOUT);
            // The count includes the selected junction; e.g. two other roads at this point show 3.
            nodeInfoL.setText(wrap(shared
                    ? WMLang.f("insp.node.info", lk.size() + 1)
                    : WMLang.t("insp.node.none")));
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
            // Roads link only to roads and rails only to rails, and only other roads count; a
            // second junction of r at the same point is never listed.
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
        // A junction not shared with another road takes no node setting, matching the disabled
        // combo in the inspector.
        if (lk.isEmpty()) return;
        Road.Junction me = r.junctions.get(selectedJunction);
        // Nothing is written or logged when the form matches the selected junction, so a combo
        // event with the same item is a no-op.
        boolean typeChanged = me.nodeType != nt || Math.abs(me.nodeRadius - rad) > 1e-9;
        boolean joinChanged = me.nodeJoin != join;
        if (!typeChanged && !joinChanged) return;
        me.nodeType = nt;
        me.nodeRadius = rad;
        me.nodeJoin = join;
        roadChanged(r);
        // The same values go to every linked junction so all roads meeting at the point agree on
        // one node.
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
            // Same rule as in the fill, without the shared check, since this point is reached only
            // with linked junctions.
            nodeRadiusSp.setEnabled(nt == Road.NodeType.ROUNDABOUT);
            nodeJoinCheck.setEnabled(nt != Road.NodeType.ROUNDABOUT);
        } finally {
            updatingInspector = prev;
        }
        if (typeChanged)
            console.logInfo(WMLang.f("log.node.type",
                    WMLang.t("node." + nt.name().toLowerCase(Locale.ROOT)), lk.size() + 1));
        if (joinChanged)
            console.logInfo(WMLang.f(join ? "log.node.join.on" : "log.node.join.off", lk.size() + 1));
    }

    /** Bir kasis taşınınca aynı noktadaki, aynı türden diğer yolların kasisleri de birlikte taşınır. */
    private void moveLinked(Road r, double ox, double oz, double nx, double nz) {
        // Every junction of each other same-kind road within 0.05 of the old point is moved, even
        // several on one road; r itself was already moved by the caller.
        for (Road o : project.roads) {
            if (o == r || o.kind.isRail() != r.kind.isRail()) continue;
            boolean changed = false;
            for (Road.Junction j : o.junctions) {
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
        // A junction already within 0.05 of the point means the roads are connected; nothing is
        // inserted or logged.
        for (Road.Junction j : r.junctions)     // bu noktada zaten kasis varsa bağlıdır
            if (Math.hypot(j.x - x, j.z - z) < 0.05) return;
        RoadCurve c = RoadCurve.build(r);
        double[] o = new double[4];
        // nearest fills o; o[0] is passed to segOf, whose first value becomes the segment index
        // for the insert.
        c.nearest(x, z, o);
        double[] su = c.segOf(o[0]);
        // Negative heights are clamped to 0.
        r.insertJunction((int) su[0], new Road.Junction(x, z, Math.max(0, h), 0.5), su[1]);
        roadChanged(r);
        // The inspector is refreshed only when the connected road is the selected one.
        if (id.equals(selectedRoadId)) refreshInspector();
        console.logInfo(WMLang.f("log.road.connected", r.name));
    }

    /** Seçili uç, birleştirilebilen başka bir yolun ucuyla aynı noktadaysa [yol, uç indeksi]; yoksa null. */
    private Object[] joinCandidate(Road r, int idx) {
        int n = r.junctions.size();
        // Only the first or last junction of a road can be joined.
        if (idx != 0 && idx != n - 1) return null;
        for (Object[] o : linkedJunctions(r, idx)) {
            Road b = (Road) o[0];
            int bi = (Integer) o[1];
            // The other road must also meet here at its first or last junction.
            if (bi != 0 && bi != b.junctions.size() - 1) continue;
            // The flags say which end is used: true for r's last junction and for any non-first
            // junction of b; a null from join rejects the pair.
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
        Road joined = Road.join(r, selectedJunction == r.junctions.size() - 1,
                b, (Integer) c[1] != 0);
        // The joined road takes r's place in the list so its position stays, and b is removed from
        // both the project and the app.
        int ri = project.roads.indexOf(r);
        project.roads.set(ri, joined);
        project.roads.remove(b);
        app.removeRoad(b.id);
        app.setRoad(joined.copy());
        selectedRoadId = joined.id;
        // Junction indices no longer match after the join, so no junction stays selected.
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
        // Only interior junctions can split.
        if (r == null || selectedJunction <= 0 || selectedJunction >= r.junctions.size() - 1) return;
        Road second = r.splitAt(selectedJunction, project.newRoadId());
        // A null from splitAt leaves everything unchanged.
        if (second == null) return;
        // The second road reuses the name with a suffix; e.g. "Main" gives "Main (2)".
        second.name = r.name + " (2)";
        project.roads.add(second);
        selectedJunction = -1;
        // r is sent to the app again because the split shortened it.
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
        // A false result means the road is at its minimum junction count; the selection stays.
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
        // A road selection clears any area or building selection first.
        if (selectedAreaId != null) { selectedAreaId = null; selectedAreaPoint = -1;
                                      app.setAreaSelection(null, -1); }
        if (selectedBuildingId != null) { selectedBuildingId = null; selectedBuildingPoint = -1;
                                          app.setBuildingSelection(null, -1); }
        // Any open draw mode is closed, since drawing and selecting are exclusive.
        stopDrawTool();
        selectedRoadId = id;
        selectedJunction = junction;
        selectedId = null;
        baseSelected = false;
        app.selectLayer(null);
        app.setRoadSelection(id, junction);
        // When the pick came from the tree, the tree is not selected again.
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

    private boolean updatingRoadTool = false;
    private void setRoadTool(boolean on) { setDrawTool(on, false, false, false); }
    private void setRailTool(boolean on) { setDrawTool(on, true, false, false); }
    /** Alan çizim modunu aç/kapat. */
    private void setAreaTool(boolean on) { setDrawTool(on, false, true, false); }
    /** Bina çizim modunu aç/kapat. */
    private void setBuildingTool(boolean on) { setDrawTool(on, false, false, true); }
    /** Açık bir çizim modu varsa kapatır. */
    private void stopDrawTool() { if (roadToolActive) setDrawTool(false, roadToolRail, roadToolArea, roadToolBuilding); }
    private void setDrawTool(boolean on, boolean rail, boolean area, boolean building) {
        boolean same = roadToolRail == rail && roadToolArea == area && roadToolBuilding == building;
        // Bir mod açıkken başka bir mod istenince ÖNCE eski kapanır.
        if (on && roadToolActive && !same) setDrawTool(false, roadToolRail, roadToolArea, roadToolBuilding);
        // An off request for a mode other than the active one is ignored, so one tool cannot close
        // another.
        if (!on && roadToolActive && !same) return; // açık olmayan bir modu kapatma isteği yok sayılır
        // A repeated on for the active mode, or an off with nothing active, does nothing.
        if (on == roadToolActive) return;
        roadToolActive = on;
        // Mode flags change only when turning on; after turning off they still name the last mode,
        // which stopDrawTool relies on to close it.
        if (on) { roadToolRail = rail; roadToolArea = area; roadToolBuilding = building; }
        crosswalkPending = false;
        // The flag marks these setSelected calls as programmatic while the toggle buttons change
        // state.
        updatingRoadTool = true;
        try {
            // The road button is on only for plain road mode, with none of rail, area or building.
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
            selectedRoadId = null;
            selectedJunction = -1;
            selectedId = null;
            baseSelected = false;
            selectedAreaId = null;
            selectedAreaPoint = -1;
            selectedBuildingId = null;
            selectedBuildingPoint = -1;
            // The tree is cleared under syncingSelection so this clear is marked as coming from
            // code, not from a user pick.
            syncingSelection = true;
            try { tree.clearSelection(); } finally { syncingSelection = false; }
            app.selectLayer(null);
            app.setRoadSelection(null, -1);
            app.setAreaSelection(null, -1);
            app.setBuildingSelection(null, -1);
            refreshInspector();
            app.setDrawRail(rail);
            // Building takes priority over area, then road; rail is passed separately through
            // setDrawRail.
            app.setTool(building ? WorldMapApp.Tool.DRAW_BUILDING : area ? WorldMapApp.Tool.DRAW_AREA : WorldMapApp.Tool.DRAW_ROAD, null);
            hintLabel.setText(WMLang.t(building ? "status.help.building"
                    : area ? "status.help.area" : rail ? "status.help.rail" : "status.help.road"));
            console.logInfo(WMLang.t(building ? "log.building.tool.on"
                    : area ? "log.area.tool.on" : rail ? "log.rail.tool.on" : "log.road.tool.on"));
        } else {
            app.setTool(WorldMapApp.Tool.SELECT, null);
            hintLabel.setText(WMLang.t(inPreview ? "status.help.preview" : "status.help"));
        }
        updateRoadBar();
        canvasPanel.focusCanvas();
    }
}
