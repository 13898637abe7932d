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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Locale;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import utils.Console;
import utils.ConsoleHost;

public final class WorldMapEditorFrame extends JFrame implements ConsoleHost {

    private final WorldMapApp app = canvasPanel.getApp();

    /** Sdílená konzole pro hlášky. */
    private final Console console;

    private JLabel               hintLabel;

    private JTextField   buildingNameF;
    private String       selectedBuildingId;
    private JSpinner     buildingFloorsSp, buildingFloorHSp;
    private JLabel       buildingInfoL, buildingWarnL;
    /** Selected opening index within the selected building (-1 = none). */
    private int          selectedOpeningIndex = -1;
    private JPanel       buildingOpeningsListPanel;
    /** Roof controls. */
    private JComboBox<Building.RoofKind> buildingRoofKindCombo;
    private JComboBox<Integer>           buildingRoofEdgeCombo;
    private JSpinner                     buildingRiseSp;
    private JSpinner                     buildingParapetSp;
    private JPanel                       buildingGableSection;
    private JPanel                       buildingHipFlatSection;
    private JLabel                       buildingRoofNoteL;
    /** Texture controls — walls / roof. */
    private JComboBox<String>            buildingWallTexCombo, buildingRoofTexCombo;
    private JSpinner                     buildingWallScaleSp,  buildingRoofScaleSp;
    private JSpinner                     buildingWallRotSp,    buildingRoofRotSp;
    private JSpinner                     buildingWallOffUSp,   buildingWallOffVSp;
    private JSpinner                     buildingRoofOffUSp,   buildingRoofOffVSp;

    /** Floor selector for newly placed windows. */
    private JComboBox<String>            buildingWindowFloorCombo;

    private JComboBox<String> texCombo;

    /** Pokud true, observer ignoruje user input v inspektoru (anti-recursion). */
    private boolean updatingInspector = false;

    /** Building inspector — nejbohatší panel (6 sekcí): Identity, Roof, Walls,
        Roof surface, Openings, Actions. */
    private JPanel buildBuildingInspector() {
        // The row counter is bumped once per added row, so the order of the calls below is the
        // on-screen order.
        JPanel p = newForm();
        int row = 0;

        // ---- Identity ----
        full(p, row++, WMTheme.section( WMLang.t("insp.building")));
        buildingNameF = new JTextField();
        WMTheme.field(buildingNameF);
        buildingNameF.setPreferredSize(new Dimension(150, 26));
        // Enter and focus loss both commit the name. A blank or whitespace-only entry leaves the
        // previous name unchanged.
        Runnable commitName = () -> editBuilding(b -> {
            String n = buildingNameF.getText().trim();
            if (!n.isEmpty()) b.name = n;
        }, false);
        buildingNameF.addActionListener(e -> commitName.run());
        buildingNameF.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { commitName.run(); }
        });
        row(p, row++, WMLang.t("insp.name"), buildingNameF);

        // Floor count is limited to 1..200. The window floor combo is rebuilt from this value.
        buildingFloorsSp = intSpinner(1, 1, 200);
        buildingFloorsSp.setToolTipText(WMLang.t("insp.building.floors.tip"));
        buildingFloorsSp.addChangeListener(e -> editBuilding(b -> b.floors = ((Number) buildingFloorsSp.getValue()).intValue(), true));
        row(p, row++, WMLang.t("insp.building.floors"), buildingFloorsSp);

        buildingFloorHSp = spinner(3.0, 2.0, 10.0, 0.1);
        buildingFloorHSp.addChangeListener(e -> editBuilding(b -> b.floorHeight = num(buildingFloorHSp), true));
        row(p, row++, WMLang.t("insp.building.floorh"), buildingFloorHSp);

        // ---- Roof ----
        full(p, row++, WMTheme.section( WMLang.t("insp.building.roof")));
        buildingRoofKindCombo = enumCombo(Building.RoofKind.values(),
            k -> WMLang.t("building.roof." + k.name().toLowerCase(Locale.ROOT)));
        buildingRoofKindCombo.addActionListener(e -> editBuilding(b ->
            b.roofKind = (Building.RoofKind) buildingRoofKindCombo.getSelectedItem(), true));
        row(p, row++, WMLang.t("insp.building.roofkind"), buildingRoofKindCombo);

        // Gable-only: which edge has the axis slope. Built as a sub-form so
        // we can hide easily whenever kind isn't GABLE.
        buildingGableSection = new JPanel(new GridBagLayout());
        buildingGableSection.setOpaque(false);
        int gr = 0;
        buildingRoofEdgeCombo = new JComboBox<>();
        buildingRoofEdgeCombo.addActionListener(e -> {
            // removeAllItems() in fillBuildingInspector clears the selection and fires this
            // listener with a null item. Skipping null keeps the cast to Integer from unboxing
            // nothing.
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
        buildingRiseSp = spinner(1.5, 0.3, 15.0, 0.1);
        buildingRiseSp.addChangeListener(e -> editBuilding(b -> b.roofRise = num(buildingRiseSp), false));
        row(buildingHipFlatSection, hr++, WMLang.t("insp.building.rise"), buildingRiseSp);
        full(p, row++, buildingHipFlatSection);

        buildingParapetSp = spinner(0.4, 0.1, 2.0, 0.05);
        buildingParapetSp.addChangeListener(e -> editBuilding(b -> b.parapet = num(buildingParapetSp), false));
        row(p, row++, WMLang.t("insp.building.parapet"), buildingParapetSp);

        // A single space rather than an empty string keeps the label's height, so the form does
        // not jump when the note appears.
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
                // Doors carry no floor, so -1 is passed. Only windows use the floor picker.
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
            Object sel = buildingWindowFloorCombo.getSelectedItem();
            // The combo shows 1-based floor numbers, while openings store 0-based floors with -1
            // meaning every floor. For example, "3" becomes 2. Both a missing selection and the
            // "all floors" label map to -1.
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

        // A space rather than an empty string keeps each label at its line height before any text
        // is set.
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
        // The trailing glue takes all spare vertical space, so the rows stay packed at the top of
        // the panel.
        g.gridy = row; g.weighty = 1; p.add(Box.createGlue(), g);
        return p;
    }

    /**
     * Vytvoří jednu sekci textur (Walls nebo Roof) — texture combo +
     * scale / rotation / offset spinnery.
     * Drží si reference na nově vytvořené widgety pro refresh.
     */
    private JPanel buildSurfaceSection(boolean wall) {
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        int r = 0;
        // The preset list depends on the surface. The custom-file sentinel is appended after it in
        // both cases.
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
                    // With no building selected the text is empty, so the generic custom label is
                    // shown.
                    String cur = bb == null ? "" : (wall ? bb.wall.texture : bb.roof.texture);
                    // Custom textures are stored as "file:" plus a path, and substring(5) drops
                    // that five-character prefix. For example, "file:/tex/brick.png" is shown as
                    // "brick.png".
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
            // Programmatic selection during fillBuildingInspector must not be treated as a user
            // choice. Otherwise refilling would write the texture back or open the import dialog.
            if (updatingInspector) return;
            Building bb = selectedBuilding();
            if (bb == null) return;
            Object sel = texCombo.getSelectedItem();
            if ("@custom".equals(sel)) {
                String key = importTextureFile();
                // A null key leaves the combo sitting on the sentinel. Refilling from the building
                // puts the combo back on its real texture, with the guard flag set so this
                // listener is not re-entered.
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

        // Default scale differs by surface: 3.0 for walls and 4.0 for roofs.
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
        // The previous flag value is saved so a nested fill restores it rather than clearing it
        // while an outer fill is still running.
        boolean prev = updatingInspector; updatingInspector = true;
        try {
            buildingNameF.setText(b.name);
            buildingFloorsSp .setValue(b.floors);
            buildingFloorHSp .setValue(b.floorHeight);
            buildingRoofKindCombo .setSelectedItem(b.roofKind);
            // Roof-kind-specific sub-panels: gable owns the ridge edge picker,
            // gable + hip get the rise control. Parapet shows only for flat.
            buildingGableSection.setVisible (b.roofKind == Building.RoofKind.GABLE);
            // Rise is shared by gable and hip roofs. Flat roofs use the parapet spinner instead,
            // so exactly one of the two is visible.
            buildingHipFlatSection.setVisible(b.roofKind == Building.RoofKind.GABLE
                                           || b.roofKind == Building.RoofKind.HIP);
            buildingParapetSp.setVisible(b.roofKind == Building.RoofKind.FLAT);

            buildingRoofEdgeCombo.removeAllItems();
            for (int i = 0; i < b.pts.size(); i++) buildingRoofEdgeCombo.addItem(i);
            // Clamps the stored edge into 0..pts.size()-1. For example, roofEdge 5 on a four-point
            // outline selects edge 3.
            buildingRoofEdgeCombo.setSelectedItem(Math.min(b.roofEdge, Math.max(0, b.pts.size() - 1)));
            buildingRiseSp   .setValue(b.roofRise);
            buildingParapetSp.setValue(b.parapet);
            // A note appears when a pitched kind is chosen but the outline does not support a
            // pitched roof. The HTML body width makes the text wrap at 170 px.
            buildingRoofNoteL.setText(b.roofKind != Building.RoofKind.FLAT && !b.supportsPitchedRoof()
                ? "<html><body style='width:170px'>" + WMLang.t("insp.building.roofnote") + "</body></html>"
                : " ");

            // Texture combos — for @custom rows the renderer overrides the
            // *visible text* with the file's basename, so we need to force
            // a repaint after selection change instead of relying on the
            // model's value to drive the label.
            buildingWallTexCombo.setSelectedItem(
                b.wall.texture.startsWith("file:") ? "@custom" : b.wallTextureKey());
            // The selected value may stay "@custom" while the file behind it changed, so an
            // explicit repaint makes the renderer show the new filename.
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
            // The "All" entry comes first, so it is the default choice after each rebuild.
            buildingWindowFloorCombo.addItem(WMLang.t("building.allfloors"));
            // Entries are the strings "1".."floors", which the add-window handler parses back to a
            // 0-based floor.
            for (int i = 1; i <= b.floors; i++) buildingWindowFloorCombo.addItem(String.valueOf(i));

            // Existing openings list — clickable rows; clicking selects the
            // opening through the app's selection.
            fillOpeningsList(b);

            // Area/total — recompute live so the user sees edits feedback.
            double[] f = b.flat();
            buildingInfoL.setText(wrap(WMLang.f("insp.building.info",
                b.pts.size(), AreaGeometry.area(f), b.totalHeight())));
            // The simplicity check only runs on a real polygon, that is, three or more points.
            buildingWarnL.setText(b.pts.size() >= 3 && !AreaGeometry.isSimple(f)
                ? "<html><body style='width:170px'>" + WMLang.t("insp.building.warn") + "</body></html>" : " ");
        } finally {
            // Restored in finally so an exception during filling cannot leave the texture listener
            // permanently muted.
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
        for (int i = 0; i < b.openings.size(); i++) {
            Building.Opening o = b.openings.get(i);
            // The row index is captured per row. Each listener re-checks it against the live list,
            // because the list can shrink before a stale row's widget fires.
            final int fi = i;
            JPanel row = new JPanel(new BorderLayout(4, 2));
            row.setOpaque(true);
            // The selected opening's row is tinted halfway between accent and panel colour.
            Color bg = fi == selectedOpeningIndex
                ? blend(WMTheme.accent(), WMTheme.panel())
                : WMTheme.panel();
            row.setBackground(bg);

            String kindTxt = WMLang.t(o.kind == Building.OpeningKind.DOOR ? "building.opening.door"
                                                                          : "building.opening.window");
            String floorTxt = o.kind == Building.OpeningKind.WINDOW
                ? (o.floor < 0 ? WMLang.t("building.allfloors")
                               : WMLang.f("building.floor.n", (o.floor + 1)))
                : "";
            JLabel lbl = WMTheme.muted(WMLang.f("building.opening.item",
                kindTxt, (o.edge + 1), floorTxt).trim());
            // klik-pro-select
            MouseAdapter selectMouse = new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    // The row and its label share one listener, so a click on either selects the
                    // opening.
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
                // Keeps the selected index on the same opening after the list shifts. For example,
                // removing 1 while 3 is selected leaves 2 selected.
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
        // Rows were removed and added on a visible container, so layout and paint must be
        // requested explicitly.
        buildingOpeningsListPanel.revalidate();
        buildingOpeningsListPanel.repaint();
    }

    /** Select an opening in the inspector + app selection. */
    private void selectOpening(String buildingId, int index) {
        // Rows capture the id of the building they were built for. A click arriving after the
        // selection moved to another building is ignored.
        if (!buildingId.equals(selectedBuildingId)) return;
        selectedOpeningIndex = index;
        app.setOpeningSelection(buildingId, index);
        // Rows read selectedOpeningIndex when they are built, so the inspector is refreshed after
        // the index changes.
        refreshInspector();
    }

    /** Smaže aktuálně vybraný opening. */
    private void deleteOpening() {
        Building b = selectedBuilding();
        if (b == null || selectedOpeningIndex < 0) return;
        if (selectedOpeningIndex >= b.openings.size()) return;
        // The kind is read before the edit, because afterwards that index holds a different
        // opening or none.
        boolean wasDoor = b.openings.get(selectedOpeningIndex).kind == Building.OpeningKind.DOOR;
        editBuilding(x -> {
            // The bound is checked again inside the edit, since the list is re-read from the
            // building being edited.
            if (selectedOpeningIndex < x.openings.size()) x.openings.remove(selectedOpeningIndex);
        }, true);
        // The local and app-side selection are both cleared, because the removed index no longer
        // names an opening.
        selectedOpeningIndex = -1;
        app.setOpeningSelection(selectedBuildingId, -1);
        refreshInspector();
        console.logInfo(WMLang.t(wasDoor ? "log.building.doorremoved" : "log.building.windowremoved"));
    }

    /** Pomocný průměr barev pro vybraný řádek (highlight). */
    private static Color blend(Color a, Color b) {
        // Plain per-channel average with integer division; alpha is dropped. For example,
        // (255,0,0) and (0,0,255) give (127,0,127).
        return new Color(
            (a.getRed()   + b.getRed())   / 2,
            (a.getGreen() + b.getGreen()) / 2,
            (a.getBlue()  + b.getBlue())  / 2);
    }
}
