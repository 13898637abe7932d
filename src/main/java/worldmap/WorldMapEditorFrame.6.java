package worldmap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import utils.Console;
import utils.ConsoleHost;

public final class WorldMapEditorFrame extends JFrame implements ConsoleHost {

    private final WorldMapProject project;
    private final WorldMapApp     app      = canvasPanel.getApp();
    private final Console console;

    private JTree           tree;
    private DefaultTreeModel treeModel;
    private boolean baseSelected = false;

    // ---- Areas (surfaces) ----------------------------------------------------------------------
    private String selectedAreaId;
    private int    selectedAreaPoint = -1;
    private String selectedBuildingId;
    private int    selectedBuildingPoint = -1;

    private JTextField           areaNameF;
    private JComboBox<Area.Kind> areaKindCombo;
    private JSpinner             areaLayerSp;
    private JSpinner             areaRotSp;
    private JSpinner             areaScaleSp;
    private JSpinner             avX, avZ;
    private JComboBox<String>    areaTexCombo;
    private JLabel               areaInfoL;
    private JLabel               areaWarnL;
    private JLabel               avTitleL;
    // Section “Parking” – visible uniquement si kind == PARKING. Reflète les
    // champs de l'Area propriétaire.
    private JComboBox<Area.StallAngle>  areaStallAngleCombo;
    private JComboBox<Area.StallColor>  areaStallColorCombo;
    private JComboBox<Integer>          areaGateEdgeCombo;     // bord candidat pour +Gate
    private JPanel                      areaParkingSection;
    private JPanel                      areaGatesListPanel;    // liste dynamique des gates (re-construite)
    private JButton avDelete;

    private String selectedRoadId;
    private int    selectedJunction = -1;
    private boolean updatingInspector = false;
    private String selectedId;

    // ============================ Areas — inspector (“area” layer, surfaces) ============================

    private JPanel buildAreaInspector() {
        JPanel p = newForm();
        int r = 0;
        full(p, r++, WMTheme.section(WMLang.t("insp.area")));

        areaNameF = new JTextField(); WMTheme.field(areaNameF);
        areaNameF.setPreferredSize(new Dimension(150, 26));
        Runnable commit = () -> editArea(a -> {
            String n = areaNameF.getText().trim();
            // A blank name leaves the current name unchanged.
            if (!n.isEmpty()) a.name = n;
        }, false);
        // The name is committed on Enter and again on focus loss.
        areaNameF.addActionListener(e -> commit.run());
        areaNameF.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { commit.run(); }
        });
        row(p, r++, WMLang.t("insp.name"), areaNameF);

        areaKindCombo = enumCombo(Area.Kind.values(),
                k -> WMLang.t("area.kind." + k.name().toLowerCase(Locale.ROOT)));
        areaKindCombo.addActionListener(e -> editArea(a -> {
            Area.Kind k = (Area.Kind) areaKindCombo.getSelectedItem();
            // Defaults are applied only when the kind really changes. Reselecting the same kind
            // does not reset the user's look settings. The refill shows the new defaults and
            // toggles the parking section.
            if (k != a.kind) a.applyDefaults(k);
        }, true));
        row(p, r++, WMLang.t("insp.area.kind"), areaKindCombo);

        full(p, r++, WMTheme.section(WMLang.t("insp.area.look")));
        // Rotation is in degrees, from -360 to 360 in steps of 5.
        areaRotSp = spinner(0, -360, 360, 5);
        areaRotSp.addChangeListener(e -> editArea(a -> a.rotation = num(areaRotSp), false));
        row(p, r++, WMLang.t("insp.area.rot"), areaRotSp);
        areaScaleSp = spinner(4.0, 0.5, 100.0, 0.5);
        areaScaleSp.addChangeListener(e -> editArea(a -> a.scale = num(areaScaleSp), false));
        row(p, r++, WMLang.t("insp.area.scale"), areaScaleSp);

        // Display layer (Area.layer) — 0..3.
        areaLayerSp = intSpinner(0, 0, 3);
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
                // For a custom texture, only the file name after the "file:" prefix is shown, not
                // the full path.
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
                // The combo already shows "@custom" at this point. Refilling from the area puts
                // the previous choice back when the import is cancelled.
                if (key == null) { fillAreaInspector(ar); return; }   // annulé : on réaffiche
                editArea(x -> x.texture = key, true);
            } else {
                editArea(x -> x.texture = "", true);
            }
        });
        row(p, r++, WMLang.t("insp.area.texture"), areaTexCombo);

        JButton defaults = WMTheme.button(WMLang.t("insp.area.defaults"));
        defaults.setToolTipText(WMLang.t("insp.area.defaults.tip"));
        // This re-applies the defaults of the area's current kind, resetting its look fields.
        defaults.addActionListener(e -> editArea(a -> a.applyDefaults(a.kind), true));
        full(p, r++, defaults);

        // Section parking — visible seulement si kind == PARKING
        areaParkingSection = buildParkingSection();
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
        // The glue row takes all extra vertical space, keeping the fields at the top of the form.
        g.gridy = r; g.weighty = 1.0; p.add(Box.createGlue(), g);
        return p;
    }

    /** Section "Parking" du panneau inspector — visible quand la surface est
     *  de kind PARKING. Gates, angle des bretelles, couleur des lignes.
     *  Réutilise les mêmes mutators temps-réel via {@link #editArea} que les
     *  autres champs.
     */
    private JPanel buildParkingSection() {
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
            // The combo is empty when every edge is already a gate.
            if (idx == null) return;
            // The contains check keeps the gate list free of duplicates.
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
        areaStallAngleCombo.setSelectedItem(a.stallAngle);
        areaStallColorCombo.setSelectedItem(a.stallColor);

        // Re-peupler le combo d'ajout : ne montrer que les bords non encore gates.
        areaGateEdgeCombo.removeAllItems();
        int n = a.pts.size();
        // Gates are edge indices in 0..n-1. Only edges that are not gates yet are offered. For
        // example, with 4 points and gates [1], the combo offers 0, 2 and 3.
        for (int i = 0; i < n; i++) if (!a.gates.contains(i)) areaGateEdgeCombo.addItem(i);

        // Re-peupler la liste affichée des gates existantes.
        areaGatesListPanel.removeAll();
        for (int idx : a.gates) {
            final int fi = idx;
            JPanel row = new JPanel(new BorderLayout(6, 0));
            row.setOpaque(false);
            // Edges are shown 1-based, so gate index 1 is listed with the number 2.
            row.add(WMTheme.muted(WMLang.f("insp.area.gates.item", fi + 1)), BorderLayout.CENTER);
            JButton rm = WMTheme.button("\u00D7");
            // Boxing the index selects remove(Object), so the gate with this edge value is removed
            // rather than the element at that position.
            rm.addActionListener(e -> editArea(x -> x.gates.remove(Integer.valueOf(fi)), true));
            row.add(rm, BorderLayout.EAST);
            areaGatesListPanel.add(row);
        }
        areaGatesListPanel.revalidate();
        areaGatesListPanel.repaint();
    }

    private void fillAreaInspector(Area a) {
        // The previous flag value is saved and restored, not reset to false, so a fill nested
        // inside another programmatic update does not reopen the guard early. Listeners fired by
        // the setters below see the flag and can skip their edits.
        boolean prev = updatingInspector; updatingInspector = true;
        try {
            areaNameF.setText(a.name);
            areaKindCombo.setSelectedItem(a.kind);
            areaRotSp.setValue(a.rotation);
            areaScaleSp.setValue(a.scale);
            areaLayerSp.setValue(a.layer);
            // Only textures with the "file:" prefix map to "@custom". Every other value, including
            // "", shows as "@default".
            areaTexCombo.setSelectedItem(a.texture.startsWith("file:") ? "@custom" : "@default");
            // The renderer reads selectedArea() rather than the combo value. When switching
            // between two areas that both use a custom texture, the selected item stays "@custom"
            // and only a repaint shows the new file name.
            areaTexCombo.repaint();    // refresh le renderer qui lit selectedArea()
            areaParkingSection.setVisible(a.kind == Area.Kind.PARKING);
            if (a.kind == Area.Kind.PARKING) fillParkingSection(a);
            double[] f = a.flat();
            areaInfoL.setText(wrap(WMLang.f("insp.area.info",
                    a.pts.size(), AreaGeometry.area(f), AreaGeometry.perimeter(f))));
            // The self-intersection warning applies only from 3 points up. Below that, " " keeps
            // the label's height.
            areaWarnL.setText(a.pts.size() >= 3 && !AreaGeometry.isSimple(f)
                    ? "<html><body style='width:170px'>" + WMLang.t("insp.area.warn") + "</body></html>" : " ");
        } finally { updatingInspector = prev; }
    }

    private JPanel buildAreaPointInspector() {
        JPanel p = newForm();
        int r = 0;
        full(p, r++, WMTheme.section(WMLang.t("insp.areapoint")));
        avTitleL = WMTheme.muted(" "); full(p, r++, avTitleL);
        avX = spinner(0, -1e7, 1e7, 1.0);
        avZ = spinner(0, -1e7, 1e7, 1.0);
        avX.addChangeListener(e -> editArea(a -> {
            // The bounds check guards against a stale selectedAreaPoint, for example after a
            // vertex has been removed.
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
        // This returns to the whole-area inspector by selecting the area with no vertex (-1).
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
            // This requires selectedAreaPoint to be a valid index into a.pts. Otherwise get
            // throws.
            double[] q = a.pts.get(selectedAreaPoint);
            avTitleL.setText(wrap(WMLang.f("insp.areapoint.title", selectedAreaPoint + 1, a.pts.size(), a.name)));
            avX.setValue(q[0]); avZ.setValue(q[1]);
            // Deletion is disabled at 3 points, matching the minimum enforced in deleteAreaPoint.
            avDelete.setEnabled(a.pts.size() > 3);
        } finally { updatingInspector = prev; }
    }

    // ============================ Areas (surfaces) — tree, selection, CRUD ============================

    private void selectArea(String id, int point, boolean fromTree) {
        // Any drawing in progress is stopped before the selection changes.
        stopDrawTool();
        // Surfaces are exclusive with roads / layer / base / buildings.
        selectedRoadId = null; selectedJunction = -1; selectedId = null; baseSelected = false;
        if (selectedBuildingId != null) { selectedBuildingId = null; selectedBuildingPoint = -1; app.setBuildingSelection(null, -1); }
        selectedAreaId = id; selectedAreaPoint = point;
        app.setRoadSelection(null, -1);
        app.selectLayer(null);
        app.setAreaSelection(id, point);
        // A selection that came from the tree is not pushed back into the tree.
        if (!fromTree) selectAreaInTree(id);
        refreshInspector();
    }

    private void clearAreaSelection() {
        if (selectedAreaId == null) return;
        selectedAreaId = null; selectedAreaPoint = -1;
        app.setAreaSelection(null, -1);
        selectAreaInTree(null);
        refreshInspector();
    }

    /**
     * This returns the first free numbered name. For example, with "base 1" and "base 3" in use it
     * returns "base 2".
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
        // Each point is copied, so the area does not share arrays with the caller's list.
        for (double[] q : pts) a.pts.add(new double[] { q[0], q[1] });
        project.areas.add(a);
        // The app gets a copy. Later edits reach the canvas only through an explicit setArea on
        // change.
        app.setArea(a.copy());
        rebuildAreasNode();
        markDirty();
        console.logSuccess(WMLang.f("log.area.created", a.name, a.pts.size(), a.areaM2()));
    }

    private void deleteArea(Area a) {
        int ans = JOptionPane.showConfirmDialog(this, WMLang.f("area.delete.confirm", a.name),
                WMLang.t("insp.area.delete"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Anything other than OK, including closing the dialog, cancels.
        if (ans != JOptionPane.OK_OPTION) return;
        project.areas.remove(a);
        app.removeArea(a.id);
        // The selection is cleared only if the deleted area was the selected one.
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
        // At 3 points the vertex is kept and only an info line is logged.
        if (a.pts.size() <= 3) { console.logInfo(WMLang.t("log.area.min3")); return; }
        a.pts.remove(selectedAreaPoint);
        // The old index is now stale, pointing at a different vertex or past the end. It is reset
        // before the change is pushed and the inspector is refilled.
        selectedAreaPoint = -1;            // sortir du mode édition vertex
        areaChanged(a);
        app.setAreaSelection(a.id, -1);
        refreshInspector();
        console.logInfo(WMLang.f("log.area.pointdeleted", a.name, a.pts.size()));
    }

    /** Clic droit “Rename” sur un nœud surface. */
    private void renameArea(Area a) {
        String n = JOptionPane.showInputDialog(this, WMLang.t("ctx.rename.prompt"), a.name);
        // A cancelled dialog returns null. Blank names are ignored, as in the name field.
        if (n == null || n.trim().isEmpty()) return;
        a.name = n.trim();
        areaChanged(a);
        if (a.id.equals(selectedAreaId)) refreshInspector();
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
        // Index 0 is the import item. Adding items before it would shift this index.
        m.getComponent(0).setEnabled(!project.base.isEmpty() && !missingAreaTiles().isEmpty());
        m.addSeparator();
        addItem(m, WMLang.t("ctx.areas.deleteall"), this::deleteAllAreas);
        // Index 2 is "delete all", because the separator occupies index 1.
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
        // The count is taken before clearing, for the log line.
        int n = project.areas.size();
        project.areas.clear();
        project.areaTiles.clear();
        // A new empty list is passed, so the app does not hold project.areas itself.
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
     * Edits are skipped while the inspector is being filled programmatically, and when no building
     * is selected.
     */
    private void editBuilding(Consumer<Building> f, boolean refill) {
        if (updatingInspector) return;
        Building b = selectedBuilding(); if (b == null) return;
        f.accept(b);
        buildingChanged(b);
        if (refill) {
            // The vertex inspector is refilled only when the selected point is still a valid
            // index. Otherwise the whole-building inspector is refilled.
            if (selectedBuildingPoint >= 0 && selectedBuildingPoint < b.pts.size()) fillBuildingPointInspector(b);
            else fillBuildingInspector(b);
        }
    }

    private void buildingChanged(Building b) {
        // The app receives a copy, so the canvas and the project do not share the building object.
        app.setBuilding(b.copy());
        DefaultMutableTreeNode n = buildingNodeOf(b.id);
        // The tree node is refreshed so its label follows the building, for example after a
        // rename.
        if (n != null) treeModel.nodeChanged(n);
        markDirty();
    }

}
