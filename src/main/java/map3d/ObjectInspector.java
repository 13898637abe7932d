/*
 * Builds and maintains a Swing side panel that edits the selected MapObjects through ObjectEditor.
 * rebuild discards every control and lays out either a single-object view (name, type, visibility,
 * transform, material) or a multi-object view (count, merge, shared material), with the material
 * and texture rows built by material for one or many targets. Each control writes back by calling
 * ed.edit with a short key, the target list and a lambda that sets the field, and several actions
 * then call rebuild or refreshTransform so the panel shows the new state. The updating flag, set
 * only inside refreshTransform, keeps programmatic spinner updates from being sent back as edits.
 * refreshTransform depends on the spinner arrays that buildSingle fills and rebuild clears.
 */
package map3d;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The right-dock object panel: transform, material and texture controls for
 * the current selection. Supports multi-selection (common material editing
 * and a merge action) and keeps the transform fields in sync as the scene
 * changes under them.
 */
final class ObjectInspector {

    private final ObjectEditor ed;
    private final Map3DProject project;
    /**
     * Parent component for the color chooser, the file chooser and the error dialog.
     */
    private final java.awt.Component owner;

    /**
     * The one component handed out by component(); rebuild replaces its contents but never the
     * panel itself, so callers can keep the reference.
     */
    private final JPanel panel = new JPanel(new BorderLayout());
    // Re-entrancy guard: while true, listeners ignore the change so a
    // programmatic spinner update never feeds back into an edit.
    private boolean updating = false;

    // Transform rows, kept so refreshTransform can update their values in
    // place and a field being typed in keeps its component alive.
    private final JSpinner[] posSp = new JSpinner[3];
    private final JSpinner[] rotSp = new JSpinner[3];
    private final JSpinner[] sclSp = new JSpinner[3];
    private final JSpinner[] sizeSp = new JSpinner[3];
    /**
     * Null unless the last rebuild showed a single selection; refreshTransform checks for that
     * before touching the name.
     */
    private JTextField nameF;

    ObjectInspector(ObjectEditor ed, Map3DProject project, java.awt.Component owner) {
        this.ed = ed;
        this.project = project;
        this.owner = owner;
        panel.setBackground(Map3DTheme.panel());
    }

    JComponent component() {
        return panel;
    }

    /** Full rebuild of the panel for the current selection. */
    void rebuild() {
        // Every control is thrown away and recreated, so listeners from the previous selection
        // cannot outlive it.
        panel.removeAll();
        List<MapObject> sel = ed.selectedObjects();
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(Map3DTheme.panel());
        p.setBorder(new EmptyBorder(0, 12, 12, 12));
        Row r = new Row(p);
        // Clearing the arrays matters because buildMulti never fills them: after a multi-selection
        // build posSp[0] stays null and refreshTransform returns without touching stale spinners.
        for (int i = 0; i < 3; i++) posSp[i] = rotSp[i] = sclSp[i] = sizeSp[i] = null;
        nameF = null;

        // Exactly one object gets the full view; any other count goes to buildMulti.
        if (sel.size() == 1) buildSingle(r, sel.get(0));
        else buildMulti(r, sel);

        // The glue row takes the leftover vertical space, so the rows stay packed at the top.
        r.glue();
        panel.add(p, BorderLayout.NORTH);
        // A displayed container whose children changed must be revalidated and repainted before
        // the new layout shows.
        panel.revalidate();
        panel.repaint();
    }

    private void buildSingle(Row r, MapObject o) {
        r.full(Map3DTheme.section(Map3DLang.t("oi.section.object")));
        nameF = new JTextField(o.name);
        Map3DTheme.field(nameF);
        // Enter commits the name, and the focus listener below also commits it, so a name typed
        // and then tabbed away from is not lost.
        nameF.addActionListener(e -> ed.rename(o.id, nameF.getText()));
        nameF.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(java.awt.event.FocusEvent e) {
                ed.rename(o.id, nameF.getText());
            }
        });
        r.row(Map3DLang.t("oi.name"), nameF);
        // The type line joins the kind's icon with its localized name; groups add their child
        // count and models add the file name of their model path.
        String type = o.kind.icon() + "  " + Map3DLang.t("obj.kind." + o.kind.name());
        if (o.kind == MapObject.Kind.GROUP) type += "  ·  " + Map3DLang.f("oi.children", o.children.size());
        if (o.kind == MapObject.Kind.MODEL && o.model != null)
            type += "  ·  " + new File(o.model).getName();
        r.row(Map3DLang.t("oi.type"), Map3DTheme.label(type));
        JCheckBox vis = new JCheckBox(Map3DLang.t("oi.visible"), o.visible);
        Map3DTheme.check(vis);
        // Visibility is written to this object only, from the checkbox state at click time.
        vis.addActionListener(e -> ed.edit("visible", List.of(o), x -> x.visible = vis.isSelected()));
        r.full(vis);

        r.full(Map3DTheme.section(Map3DLang.t("oi.section.transform")));
        // position
        r.row(Map3DLang.t("oi.pos"), triple(posSp, -1e6, 1e6, 0.1,
                i -> o.pos[i], (i, v) -> ed.edit("pos" + i, List.of(o),
                        x -> x.pos[i] = v)));
        // rotation: Euler for display, quaternion on apply
        double[] eu = MapObject.Xf.toEuler(o.rot);
        // The setter ignores the changed axis and value: it reads all three rotation spinners and
        // rebuilds the quaternion from the whole Euler triple, because one angle cannot be applied
        // to a quaternion alone.
        r.row(Map3DLang.t("oi.rot"), triple(rotSp, -360, 360, 1,
                i -> eu[i], (i, v) -> {
                    double[] cur = {num(rotSp[0]), num(rotSp[1]), num(rotSp[2])};
                    ed.edit("rot", List.of(o), x ->
                            x.rot = MapObject.Xf.fromEuler(cur[0], cur[1], cur[2]));
                }));
        // scale; near-zero values are ignored
        r.row(Map3DLang.t("oi.scale"), triple(sclSp, -10000, 10000, 0.05,
                i -> o.scale[i], (i, v) -> {
                    // Values under 1e-4 in magnitude, such as 0.00005, skip the edit and the
                    // refresh, so a zero scale is never written and the spinner keeps the typed
                    // value.
                    if (Math.abs(v) < 1e-4) return;
                    ed.edit("scale" + i, List.of(o), x -> x.scale[i] = v);
                    // Refreshing after a scale change brings the size row, which is shown from
                    // o.size(), back in line with the object.
                    refreshTransform();
                }));
        // size: absolute per-axis dimensions, applied as scale against the
        // live bounds
        double[] sz = o.size();
        r.row(Map3DLang.t("oi.size"), triple(sizeSp, 0.001, 1e6, 0.1,
                i -> sz[i], (i, v) -> {
                    // bounds() holds minimums at 0..2 and maximums at 3..5. With an X extent of
                    // 2.0 and a typed size of 4.0, the scale becomes 4.0 / 2.0 = 2.0, and copySign
                    // keeps it at -2.0 if the axis was mirrored. A zero extent or non-positive
                    // size is skipped, which avoids dividing by zero.
                    double[] b = o.bounds();
                    double ext = b[i + 3] - b[i];
                    if (ext < 1e-9 || v <= 0) return;
                    ed.edit("size" + i, List.of(o), x ->
                            x.scale[i] = Math.copySign(v / ext, x.scale[i]));
                    refreshTransform();
                }));

        JButton resetRot = Map3DTheme.button(Map3DLang.t("oi.rot.reset"));
        resetRot.addActionListener(e -> {
            // The rotation goes back to identity, and the refresh makes the rotation spinners show
            // the new angles.
            ed.edit("rotreset", List.of(o), x -> x.rot = MapObject.Xf.identity());
            refreshTransform();
        });
        JButton uniform = Map3DTheme.button(Map3DLang.t("oi.scale.uniform"));
        uniform.setToolTipText(Map3DLang.t("oi.scale.uniform.tip"));
        uniform.addActionListener(e -> {
            // The mean of absolute values: a scale of (1, -2, 3) gives 2.0 on every axis, so any
            // mirroring sign is dropped.
            double m = (Math.abs(o.scale[0]) + Math.abs(o.scale[1])
                    + Math.abs(o.scale[2])) / 3.0;
            ed.edit("uniform", List.of(o), x -> x.scale = new double[]{m, m, m});
            refreshTransform();
        });
        r.full(pair(resetRot, uniform));
        // Base parts can be reattached through the editor.
        if (o.kind == MapObject.Kind.BASE_PART) {
            JButton back = Map3DTheme.button(Map3DLang.t("oi.part.reattach"));
            back.setToolTipText(Map3DLang.t("oi.part.reattach.tip"));
            // Reattach acts on the editor's current selection rather than on o directly.
            back.addActionListener(e -> ed.reattachSelected());
            r.full(back);
            r.full(Map3DTheme.muted(wrap(Map3DLang.t("oi.part.tip"))));
        }

        // The single object goes through the same material code as a multi-selection, as a
        // one-element list.
        material(r, List.of(o));
    }

    private void buildMulti(Row r, List<MapObject> sel) {
        r.full(Map3DTheme.section(Map3DLang.t("oi.section.object")));
        r.full(Map3DTheme.label(Map3DLang.f("oi.multi", sel.size())));
        r.full(Map3DTheme.muted(wrap(Map3DLang.t("oi.multi.tip"))));
        JButton merge = Map3DTheme.primary(Map3DLang.t("tool.merge"));
        // Merge acts on the editor's current selection.
        merge.addActionListener(e -> ed.merge());
        r.full(merge);
        material(r, sel);
    }

    /** Material and texture controls, applied to all targets; the first target supplies the shown values. */
    private void material(Row r, List<MapObject> targets) {
        // The controls show values from the first target only, so the list must not be empty.
        // Every edit below still goes to all targets.
        MapObject o = targets.get(0);
        // Imported objects show the material controls only while Override
        // is ticked on the first target.
        boolean anyImported = false, allImported = true;
        for (MapObject t : targets) {
            boolean imp = t.kind == MapObject.Kind.MODEL
                    || t.kind == MapObject.Kind.BASE_PART;
            anyImported |= imp;
            allImported &= imp;
        }
        // A selection made only of groups gets an explanatory note and no material controls.
        boolean groupsOnly = targets.stream().allMatch(t -> t.kind == MapObject.Kind.GROUP);
        r.full(Map3DTheme.section(Map3DLang.t("oi.section.material")));
        if (groupsOnly) {
            r.full(Map3DTheme.muted(wrap(Map3DLang.t("oi.group.material"))));
            return;
        }

        // The Override checkbox appears if any target is imported, but its ticked state and the
        // gating read only the first target, while toggling writes to every target.
        if (anyImported) {
            JCheckBox ov = new JCheckBox(Map3DLang.t("oi.override"), o.overrideMaterial);
            Map3DTheme.check(ov);
            ov.setToolTipText(Map3DLang.t("oi.override.tip"));
            ov.addActionListener(e -> {
                ed.edit("override", targets, x -> x.overrideMaterial = ov.isSelected());
                rebuild();  // reveal or hide the gated controls
            });
            r.full(ov);
            if (!o.overrideMaterial) {
                r.full(Map3DTheme.muted(wrap(Map3DLang.t("oi.override.off"))));
                return;
            }
        }

        JButton colorB = Map3DTheme.button(Map3DTheme.dark() ? "■" : "■");
        paintSwatch(colorB, o.color);
        colorB.addActionListener(e -> {
            // The chooser opens on the first target's color; it returns null when cancelled, and
            // then nothing is changed.
            Color c = JColorChooser.showDialog(owner, Map3DLang.t("oi.color"),
                    new Color(o.color));
            if (c == null) return;
            // Masking drops the alpha byte: ARGB 0xFF336699 is stored as 0x336699.
            int rgb = c.getRGB() & 0xFFFFFF;
            ed.edit("color", targets, x -> x.color = rgb);
            // Only the swatch is repainted here; the panel is not rebuilt.
            paintSwatch(colorB, rgb);
        });
        r.row(Map3DLang.t("oi.color"), colorB);

        // The slider shows transparency, the inverse of opacity: opacity 0.8 shows as 20, and
        // moving the slider to 30 stores 0.7.
        r.row(Map3DLang.t("oi.transparency"), slider(0, 100,
                (int) Math.round((1.0 - o.opacity) * 100), "%",
                v -> ed.edit("opacity", targets, x -> x.opacity = 1.0 - v / 100.0)));
        // Reflection is stored as 0..1 and shown as a whole percent, so 0.35 shows as 35.
        r.row(Map3DLang.t("oi.reflection"), slider(0, 100,
                (int) Math.round(o.reflection * 100), "%",
                v -> ed.edit("reflection", targets, x -> x.reflection = v / 100.0)));
        // Brightness is stored as -1..1 and shown as -100..100, so 0.25 shows as 25.
        r.row(Map3DLang.t("oi.brightness"), slider(-100, 100,
                (int) Math.round(o.brightness * 100), "",
                v -> ed.edit("brightness", targets, x -> x.brightness = v / 100.0)));

        // Texture
        r.full(Map3DTheme.section(Map3DLang.t("oi.section.texture")));
        JLabel thumb = new JLabel();
        thumb.setPreferredSize(new Dimension(56, 56));
        thumb.setBorder(BorderFactory.createLineBorder(Map3DTheme.border(), 1));
        if (o.texture != null) {
            try {
                // Texture paths are resolved against the project root. ImageIO.read returns null
                // when no reader fits the file, and any exception is swallowed, so either way the
                // thumbnail is left blank.
                BufferedImage img = ImageIO.read(new File(project.root, o.texture));
                if (img != null) thumb.setIcon(new ImageIcon(
                        img.getScaledInstance(54, 54, java.awt.Image.SCALE_SMOOTH)));
            } catch (Exception ignored) { }
        }
        // Only the file name is shown, not the relative folder.
        JLabel tname = Map3DTheme.muted(o.texture == null ? Map3DLang.t("oi.tex.none")
                : new File(o.texture).getName());
        JButton pick = Map3DTheme.button(Map3DLang.t("oi.tex.pick"));
        pick.addActionListener(e -> pickTexture(targets));
        JButton clear = Map3DTheme.button(Map3DLang.t("oi.tex.clear"));
        // Clear is enabled only when the first target has a texture.
        clear.setEnabled(o.texture != null);
        clear.addActionListener(e -> {
            ed.edit("texclear", targets, x -> x.texture = null);
            // Rebuilding removes the mapping rows that only make sense with a texture.
            rebuild();
        });
        JPanel tcol = new JPanel(new java.awt.GridLayout(3, 1, 0, 4));
        tcol.setOpaque(false);
        tcol.add(tname);
        tcol.add(pick);
        tcol.add(clear);
        JPanel trow = new JPanel(new BorderLayout(8, 0));
        trow.setOpaque(false);
        trow.add(thumb, BorderLayout.WEST);
        trow.add(tcol, BorderLayout.CENTER);
        r.full(trow);

        // The mapping rows are built only when the first target has a texture.
        if (o.texture == null) return;
        // Mapping controls: mode, repeat or tile size, offset, rotation,
        // pivot, flips, with reset.
        JComboBox<String> mode = new JComboBox<>(new String[]{
                Map3DLang.t("oi.tex.mode.STRETCH"),
                Map3DLang.t("oi.tex.mode.REPEAT"),
                Map3DLang.t("oi.tex.mode.WORLD")});
        // The combo index doubles as the TexMode ordinal, so the three strings must stay in the
        // enum's declaration order.
        mode.setSelectedIndex(o.texMode.ordinal());
        mode.addActionListener(e -> {
            // The guard skips the edit and the rebuild while updating is set.
            if (updating) return;
            MapObject.TexMode m = MapObject.TexMode.values()[mode.getSelectedIndex()];
            ed.edit("texmode", targets, x -> x.texMode = m);
            // Rebuilding swaps in the repeat row or the tile row to match the new mode.
            rebuild();
        });
        r.row(Map3DLang.t("oi.tex.mode"), mode);
        if (o.texMode == MapObject.TexMode.REPEAT) {
            // In the pair setters, i selects the X field (0) or the Y field (1).
            r.row(Map3DLang.t("oi.tex.repeat"), pairSp(o.texRepeatX, o.texRepeatY,
                    0.01, 1000, 0.5, (i, v) -> ed.edit("texrep" + i, targets,
                    x -> { if (i == 0) x.texRepeatX = v; else x.texRepeatY = v; })));
        }
        if (o.texMode == MapObject.TexMode.WORLD) {
            r.row(Map3DLang.t("oi.tex.tile"), spinner(o.texTileM, 0.01, 10000, 0.25,
                    v -> ed.edit("textile", targets, x -> x.texTileM = v)));
        }
        r.row(Map3DLang.t("oi.tex.offset"), pairSp(o.texOffsetX, o.texOffsetY,
                -1000, 1000, 0.05, (i, v) -> ed.edit("texoff" + i, targets,
                        x -> { if (i == 0) x.texOffsetX = v; else x.texOffsetY = v; })));
        // Rotation is edited in whole degrees from -180 to 180; the stored value is rounded only
        // for display.
        r.row(Map3DLang.t("oi.tex.rotation"), slider(-180, 180,
                (int) Math.round(o.texRotation), "°",
                v -> ed.edit("texrot", targets, x -> x.texRotation = v)));
        r.row(Map3DLang.t("oi.tex.pivot"), pairSp(o.texPivotX, o.texPivotY,
                -10, 10, 0.05, (i, v) -> ed.edit("texpiv" + i, targets,
                        x -> { if (i == 0) x.texPivotX = v; else x.texPivotY = v; })));
        JCheckBox fx = new JCheckBox(Map3DLang.t("oi.tex.flipX"), o.texFlipX);
        JCheckBox fy = new JCheckBox(Map3DLang.t("oi.tex.flipY"), o.texFlipY);
        Map3DTheme.check(fx);
        Map3DTheme.check(fy);
        fx.addActionListener(e -> ed.edit("flipx", targets, x -> x.texFlipX = fx.isSelected()));
        fy.addActionListener(e -> ed.edit("flipy", targets, x -> x.texFlipY = fy.isSelected()));
        r.full(pair(fx, fy));
        JButton resetT = Map3DTheme.button(Map3DLang.t("oi.tex.reset"));
        resetT.addActionListener(e -> {
            // Mapping values go back to their defaults: repeat 1×1, tile 1, no offset or rotation,
            // pivot at 0.5/0.5 and no flips. The mode itself is left as it is.
            ed.edit("texreset", targets, x -> {
                x.texRepeatX = x.texRepeatY = 1;
                x.texTileM = 1;
                x.texOffsetX = x.texOffsetY = 0;
                x.texRotation = 0;
                x.texPivotX = x.texPivotY = 0.5;
                x.texFlipX = x.texFlipY = false;
            });
            // A rebuild is needed because the pair and slider spinners are not kept anywhere
            // refreshTransform could update them.
            rebuild();
        });
        r.full(resetT);
    }

    private void pickTexture(List<MapObject> targets) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(Map3DLang.t("oi.tex.pick"));
        fc.setFileFilter(new FileNameExtensionFilter(Map3DLang.t("oi.tex.filter"),
                "png", "jpg", "jpeg", "bmp", "gif", "tga"));
        // Cancelling the dialog leaves the targets untouched.
        if (fc.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) return;
        try {
            // The chosen file is handed to copyIntoProject with the "textures" folder, and the
            // string it returns is stored as each target's texture path.
            String rel = ed.copyIntoProject(fc.getSelectedFile(), "textures");
            ed.edit("texture", targets, x -> {
                x.texture = rel;
                // Imported objects gate their visuals behind the override
                // switch; picking a texture implies "use it".
                if (x.kind == MapObject.Kind.MODEL || x.kind == MapObject.Kind.BASE_PART)
                    x.overrideMaterial = true;
            });
            rebuild();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(owner, String.valueOf(ex.getMessage()),
                    Map3DLang.t("oi.tex.pick"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Value-only refresh of the transform rows and name field for the
     *  current single selection. Equal values are left untouched, so
     *  spinners are never rebuilt or nudged while the user edits one. */
    void refreshTransform() {
        List<MapObject> sel = ed.selectedObjects();
        // Nothing is refreshed unless exactly one object is selected and its transform rows were
        // built by the last rebuild.
        if (sel.size() != 1 || posSp[0] == null) {
            return;
        }
        MapObject o = sel.get(0);
        // While updating is true, each setValue below fires change listeners that skip their edit;
        // the finally block clears the flag even if a call throws.
        updating = true;
        try {
            double[] eu = MapObject.Xf.toEuler(o.rot);
            double[] sz = o.size();
            for (int i = 0; i < 3; i++) {
                set(posSp[i], o.pos[i]);
                // A rotation spinner is not overwritten while its editor has focus, so the angles
                // recomputed from the stored quaternion cannot replace a value the user is typing.
                if (!rotSp[i].getEditor().isFocusOwner()) set(rotSp[i], eu[i]);
                set(sclSp[i], o.scale[i]);
                set(sizeSp[i], sz[i]);
            }
            // The name is left alone while it is being edited or when it already matches.
            if (nameF != null && !nameF.isFocusOwner()
                    && !nameF.getText().equals(o.name)) nameF.setText(o.name);
        } finally {
            updating = false;
        }
    }

    /** Sync a spinner's value, rounded and clamped to its range; equal values are left alone. */
    private static void set(JSpinner sp, double v) {
        // Null entries are ignored, as left by a rebuild for a multi-selection.
        if (sp == null) return;
        javax.swing.SpinnerNumberModel m = (javax.swing.SpinnerNumberModel) sp.getModel();
        // The value is rounded, then clamped to the model's range: 1.23456 becomes 1.235, and
        // anything above the maximum becomes the maximum.
        double c = Math.max(((Number) m.getMinimum()).doubleValue(),
                Math.min(((Number) m.getMaximum()).doubleValue(), round(v)));
        // Skipping values that are already equal avoids a change event and leaves the editor's
        // caret and text untouched.
        if (Math.abs(((Number) sp.getValue()).doubleValue() - c) > 1e-9) sp.setValue(c);
    }

    private static double round(double v) {
        // Three decimals, matching the spinners' "0.###" format: 1.23456 becomes 1.235.
        return Math.round(v * 1000.0) / 1000.0;
    }

    private static double num(JSpinner sp) {
        return ((Number) sp.getValue()).doubleValue();
    }

    // ---- reusable composite builders ----

    private static final Color[] AXIS = {
            new Color(0xE2, 0x54, 0x54), new Color(0x60, 0xC4, 0x60), new Color(0x56, 0x84, 0xF0)};

    /** X Y Z numeric triple; {@code set} gets (axis, value), {@code get} reads
     *  the CURRENT model value so a freshly-rebuilt spinner shows reality. */
    private JPanel triple(JSpinner[] out, double min, double max, double step,
                          java.util.function.Function<Integer, Double> get,
                          java.util.function.BiConsumer<Integer, Double> set) {
        JPanel p = new JPanel(new java.awt.GridLayout(1, 3, 4, 0));
        p.setOpaque(false);
        for (int i = 0; i < 3; i++) {
            final int k = i;
            // The starting value is read through get, rounded and clamped so the model never
            // starts outside its own range.
            double v = Math.max(min, Math.min(max, round(get.apply(i))));
            JSpinner sp = new JSpinner(new javax.swing.SpinnerNumberModel(v, min, max, step));
            sp.setEditor(new JSpinner.NumberEditor(sp, "0.###"));
            Map3DTheme.spinner(sp);
            sp.setBorder(BorderFactory.createMatteBorder(0, 3, 0, 0, AXIS[i]));
            sp.setToolTipText(new String[]{"X", "Y", "Z"}[i]);
            sp.setPreferredSize(new Dimension(56, sp.getPreferredSize().height));
            // The grid below gives each cell an equal share and lets JSpinner
            // shrink down to its minimum — so triples, slider-spinners and
            // pair rows reflow to the panel width instead of running off the
            // right edge when the editor dock is narrow.
            sp.setMinimumSize(new Dimension(40, sp.getPreferredSize().height));
            // Each spinner reports its own axis k and current value, except while refreshTransform
            // is writing.
            sp.addChangeListener(e -> { if (!updating) set.accept(k, num(sp)); });
            // Stored so refreshTransform can later update the value in place.
            out[i] = sp;
            p.add(sp);
        }
        return p;
    }

    /**
     * Two-value spinner row for texture X/Y fields. Its spinners are not stored, so their values
     * change only through a rebuild.
     */
    private JPanel pairSp(double a, double b, double min, double max, double step,
                          java.util.function.BiConsumer<Integer, Double> set) {
        JPanel p = new JPanel(new java.awt.GridLayout(1, 2, 4, 0));
        p.setOpaque(false);
        double[] v = {a, b};
        for (int i = 0; i < 2; i++) {
            final int k = i;
            JSpinner sp = new JSpinner(new javax.swing.SpinnerNumberModel(
                    Math.max(min, Math.min(max, round(v[i]))), min, max, step));
            sp.setEditor(new JSpinner.NumberEditor(sp, "0.###"));
            Map3DTheme.spinner(sp);
            sp.setBorder(BorderFactory.createMatteBorder(0, 3, 0, 0, AXIS[i]));
            sp.setToolTipText(i == 0 ? "X" : "Y");
            sp.setPreferredSize(new Dimension(60, sp.getPreferredSize().height));
            sp.addChangeListener(e -> { if (!updating) set.accept(k, num(sp)); });
            p.add(sp);
        }
        return p;
    }

    /**
     * Unlike triple and pairSp, the starting value is clamped but not rounded.
     */
    private JSpinner spinner(double v, double min, double max, double step,
                             java.util.function.Consumer<Double> set) {
        JSpinner sp = new JSpinner(new javax.swing.SpinnerNumberModel(
                Math.max(min, Math.min(max, v)), min, max, step));
        sp.setEditor(new JSpinner.NumberEditor(sp, "0.###"));
        Map3DTheme.spinner(sp);
        sp.addChangeListener(e -> { if (!updating) set.accept(num(sp)); });
        return sp;
    }

    /**
     * A slider and an integer spinner that mirror each other, with one callback reporting the
     * value in the given range.
     */
    private JPanel slider(int min, int max, int value, String unit,
                          java.util.function.Consumer<Integer> set) {
        JSlider s = new JSlider(min, max, Math.max(min, Math.min(max, value)));
        s.setOpaque(false);
        s.setFocusable(false);
        JSpinner sp = new JSpinner(new javax.swing.SpinnerNumberModel(s.getValue(), min, max, 1));
        Map3DTheme.spinner(sp);
        sp.setPreferredSize(new Dimension(58, sp.getPreferredSize().height));
        sp.setToolTipText(unit);
        // A one-element array lets both lambdas share a mutable flag. Dragging the slider to 40
        // sets the lock, and sp.setValue(40) fires the spinner listener, which returns at once;
        // the callback then runs once, with 40.
        boolean[] lock = {false};
        s.addChangeListener(e -> {
            if (lock[0]) return;
            lock[0] = true;
            sp.setValue(s.getValue());
            lock[0] = false;
            if (!updating) set.accept(s.getValue());
        });
        sp.addChangeListener(e -> {
            if (lock[0]) return;
            lock[0] = true;
            // A typed spinner value moves the slider the same way, with the slider listener muted
            // by the lock.
            s.setValue(((Number) sp.getValue()).intValue());
            lock[0] = false;
            if (!updating) set.accept(((Number) sp.getValue()).intValue());
        });
        JPanel p = new JPanel(new BorderLayout(4, 0));
        p.setOpaque(false);
        p.add(s, BorderLayout.CENTER);
        p.add(sp, BorderLayout.EAST);
        return p;
    }

    private static JPanel pair(JComponent a, JComponent b) {
        JPanel p = new JPanel(new java.awt.GridLayout(1, 2, 6, 0));
        p.setOpaque(false);
        p.add(a);
        p.add(b);
        return p;
    }

    private static void paintSwatch(JButton b, int rgb) {
        Color c = new Color(rgb);
        b.setBackground(c);
        // Perceived luminance picks a readable text color: white gives 1.0 and dark text, while
        // pure blue gives 0.114 and white text.
        double lum = (0.299 * c.getRed() + 0.587 * c.getGreen()
                + 0.114 * c.getBlue()) / 255.0;
        b.setForeground(lum > 0.55 ? new Color(30, 30, 30) : Color.WHITE);
        // The button text is the color's hex form, so the swatch shows its value.
        b.setText(Map3DProject.colorHex(rgb));
    }

    private static String wrap(String html) {
        // The fixed 200px body width makes long hints wrap instead of widening the dock.
        return "<html><body style='width:200px'>" + html + "</body></html>";
    }

    /** GridBag helper: label | widget rows; the right cell absorbs leftover
     *  space and widgets may shrink to a small minimum width. */
    private static final class Row {
        final JPanel p;
        /**
         * Next free grid row; each row or full call uses one row and advances it.
         */
        int r = 0;

        Row(JPanel p) {
            this.p = p;
        }

        /**
         * Label in column 0 at its natural width; widget in column 1, which takes all extra width.
         */
        void row(String label, JComponent c) {
            GridBagConstraints g = new GridBagConstraints();
            g.gridy = r;
            g.insets = new Insets(3, 0, 3, 6);
            g.anchor = GridBagConstraints.WEST;
            g.gridx = 0;
            p.add(Map3DTheme.label(label), g);
            g.gridx = 1;
            g.weightx = 1;
            g.fill = GridBagConstraints.HORIZONTAL;
            g.insets = new Insets(3, 0, 3, 0);
            // The 40px minimum lets the widget shrink along with a narrow dock.
            c.setMinimumSize(new Dimension(40, c.getPreferredSize().height));
            p.add(c, g);
            r++;
        }

        void full(JComponent c) {
            GridBagConstraints g = new GridBagConstraints();
            g.gridy = r++;
            g.gridx = 0;
            // Spans both columns, for section headers, checkboxes and buttons.
            g.gridwidth = 2;
            g.weightx = 1;
            g.fill = GridBagConstraints.HORIZONTAL;
            g.anchor = GridBagConstraints.WEST;
            g.insets = new Insets(3, 0, 3, 0);
            p.add(c, g);
        }

        void glue() {
            GridBagConstraints g = new GridBagConstraints();
            g.gridy = r;
            // A weight of 1 on this last row takes the spare vertical space, so the rows above
            // stay at the top.
            g.weighty = 1;
            p.add(Box.createGlue(), g);
        }
    }

    /** Palette of the objects the tool can create. */
    static List<MapObject.Kind> creatable() {
        // Keeps each kind whose primitive() is true, in enum declaration order.
        List<MapObject.Kind> l = new ArrayList<>();
        for (MapObject.Kind k : MapObject.Kind.values())
            if (k.primitive()) l.add(k);
        return l;
    }

}
