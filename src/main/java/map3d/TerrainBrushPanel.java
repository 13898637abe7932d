/*
 * Builds a Swing control column that edits one shared TerrainBrush.Settings object in place and
 * reports every edit to a Host. Each control's listener writes its own field of the settings, then
 * calls fire, which hands the host the result of s.copy(). Tool and shape buttons also call
 * refresh, which shows or hides the height, rotation, paint-type and auto-paint rows and swaps the
 * hint text for the chosen tool. build must run before refresh, setSize or refreshUndo, since they
 * use the rows, labels and buttons it assigns; the constructor runs it. Undo and redo go straight
 * to the host, which also decides whether those buttons are enabled.
 */
package map3d;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

/**
 * Control column for {@link TerrainBrush}: tool + shape + parameters, all wired
 * to one {@link TerrainBrush.Settings} and reporting changes to a {@link Host}.
 * {@link #setSize} lets callers resize the brush from outside the panel.
 */
final class TerrainBrushPanel {

    interface Host {
        void brushChanged(TerrainBrush.Settings s);

        void undoTerrain();

        void redoTerrain();

        boolean canUndoTerrain();

        boolean canRedoTerrain();
    }

    private final TerrainBrush.Settings s;
    private final Host host;
    private final JPanel panel = new JPanel(new BorderLayout());

    /**
     * One toggle per enum constant, kept so each button stays reachable by its tool or shape.
     */
    private final Map<TerrainBrush.Tool, JToggleButton> toolB =
            new EnumMap<>(TerrainBrush.Tool.class);
    private final Map<TerrainBrush.Shape, JToggleButton> shapeB =
            new EnumMap<>(TerrainBrush.Shape.class);
    private JPanel sizeRow, heightRow, rotRow, paintRow, autoRow;
    private JLabel heightL, hintL, intensityL;
    private javax.swing.JSlider sizeS;
    private JLabel sizeV;
    private JButton undoB, redoB;

    TerrainBrushPanel(TerrainBrush.Settings s, Host host) {
        this.s = s;
        this.host = host;
        panel.setBackground(Map3DTheme.panel());
        build();
    }

    JComponent component() {
        return panel;
    }

    /**
     * Lays out the rows top to bottom in a two-column GridBagLayout. Each helper call places one
     * row at index r and returns r + 1, so the order of calls is the visual order.
     */
    private void build() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(Map3DTheme.panel());
        p.setBorder(new EmptyBorder(0, 12, 12, 12));
        int r = 0;

        r = full(p, r, Map3DTheme.section(Map3DLang.t("tb2.section")));
        JPanel tools = new JPanel(new GridLayout(4, 2, 6, 6));
        tools.setOpaque(false);
        // The ButtonGroup makes the tool toggles exclusive. Each listener sets the tool, then runs
        // refresh before fire so the rows match the new tool before the host hears of it.
        ButtonGroup bg = new ButtonGroup();
        for (TerrainBrush.Tool t : TerrainBrush.Tool.values()) {
            JToggleButton b = Map3DTheme.toggle(Map3DLang.t("tb2.tool." + t.name()));
            b.setToolTipText(Map3DLang.t("tb2.tool." + t.name() + ".tip"));
            b.setSelected(s.tool == t);
            b.addActionListener(e -> { s.tool = t; refresh(); fire(); });
            bg.add(b);
            toolB.put(t, b);
            tools.add(b);
        }
        r = full(p, r, tools);

        r = full(p, r, Map3DTheme.section(Map3DLang.t("tb2.shape")));
        JPanel shapes = new JPanel(new GridLayout(1, 3, 6, 0));
        shapes.setOpaque(false);
        ButtonGroup sg = new ButtonGroup();
        for (TerrainBrush.Shape sh : TerrainBrush.Shape.values()) {
            JToggleButton b = Map3DTheme.toggle(Map3DLang.t("tb2.shape." + sh.name()));
            b.setSelected(s.shape == sh);
            b.addActionListener(e -> { s.shape = sh; refresh(); fire(); });
            sg.add(b);
            shapeB.put(sh, b);
            shapes.add(b);
        }
        r = full(p, r, shapes);

        r = full(p, r, Map3DTheme.section(Map3DLang.t("tb2.params")));
        // JSlider's constructor throws IllegalArgumentException when the initial value is outside
        // min..max. That can't happen here, because sizeToSlider always returns a value in 0..1000
        // for sizes up to 3000.
        sizeS = new javax.swing.JSlider(0, 1000, sizeToSlider(s.size));
        sizeS.setOpaque(false);
        sizeS.setFocusable(false);
        sizeV = Map3DTheme.label(sizeText(s.size));
        // A fixed 64 px value label keeps the slider width steady as the text length changes.
        sizeV.setPreferredSize(new Dimension(64, 20));
        sizeS.addChangeListener(e -> {
            s.size = sliderToSize(sizeS.getValue());
            sizeV.setText(sizeText(s.size));
            fire();
        });
        sizeRow = sliderRow(sizeS, sizeV);
        r = row(p, r, Map3DLang.t("tb2.size"), sizeRow);

        // SpinnerNumberModel throws IllegalArgumentException unless -2000 <= s.height <= 5000, so
        // the incoming settings must already hold a height in that range.
        JSpinner hSp = new JSpinner(new SpinnerNumberModel(s.height, -2000.0, 5000.0, 1.0));
        hSp.setEditor(new JSpinner.NumberEditor(hSp, "0.#"));
        Map3DTheme.spinner(hSp);
        hSp.addChangeListener(e -> {
            s.height = ((Number) hSp.getValue()).doubleValue();
            fire();
        });
        heightRow = wrap(hSp);
        heightL = Map3DTheme.label(Map3DLang.t("tb2.height"));
        r = rowL(p, r, heightL, heightRow);

        // Intensity is stored as the slider's integer percent, 1..100, so its rounded initial
        // value must already lie in that range or the constructor throws.
        javax.swing.JSlider in = new javax.swing.JSlider(1, 100, (int) Math.round(s.intensity));
        in.setOpaque(false);
        in.setFocusable(false);
        intensityL = Map3DTheme.label(Math.round(s.intensity) + "%");
        intensityL.setPreferredSize(new Dimension(64, 20));
        in.addChangeListener(e -> {
            s.intensity = in.getValue();
            intensityL.setText(in.getValue() + "%");
            fire();
        });
        r = row(p, r, Map3DLang.t("tb2.intensity"), sliderRow(in, intensityL));

        // Softness is stored as a fraction. Slider 35 becomes 0.35, and an initial 0.35 becomes
        // slider 35.
        javax.swing.JSlider soft = new javax.swing.JSlider(0, 100,
                (int) Math.round(s.softness * 100));
        soft.setOpaque(false);
        soft.setFocusable(false);
        JLabel softV = Map3DTheme.label(Math.round(s.softness * 100) + "%");
        softV.setPreferredSize(new Dimension(64, 20));
        soft.addChangeListener(e -> {
            s.softness = soft.getValue() / 100.0;
            softV.setText(soft.getValue() + "%");
            fire();
        });
        r = row(p, r, Map3DLang.t("tb2.softness"), sliderRow(soft, softV));

        javax.swing.JSlider rot = new javax.swing.JSlider(-180, 180, (int) Math.round(s.rotation));
        rot.setOpaque(false);
        rot.setFocusable(false);
        JLabel rotV = Map3DTheme.label(Math.round(s.rotation) + "°");
        rotV.setPreferredSize(new Dimension(64, 20));
        rot.addChangeListener(e -> {
            s.rotation = rot.getValue();
            rotV.setText(rot.getValue() + "°");
            fire();
        });
        rotRow = sliderRow(rot, rotV);
        r = row(p, r, Map3DLang.t("tb2.rotation"), rotRow);

        r = full(p, r, Map3DTheme.section(Map3DLang.t("tb2.types")));
        JComboBox<TerrainPaint.Type> types = new JComboBox<>(TerrainPaint.Type.values());
        types.setSelectedItem(s.paint);
        // The renderer replaces the enum's own text with the localized name and a colour swatch
        // icon.
        types.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof TerrainPaint.Type t) {
                    c.setText(Map3DLang.t("tb2.type." + t.name()));
                    c.setIcon(swatch(t));
                }
                return c;
            }
        });
        types.addActionListener(e -> {
            Object selected = types.getSelectedItem();
            // The instanceof check skips a null selection, so no edit is recorded and fire is not
            // called.
            if (selected instanceof TerrainPaint.Type type) { s.paint = type; fire(); }
        });
        paintRow = wrap(types);
        r = row(p, r, Map3DLang.t("tb2.type"), paintRow);

        JCheckBox auto = new JCheckBox(Map3DLang.t("tb2.auto"), s.autoPaint);
        Map3DTheme.check(auto);
        auto.setToolTipText(Map3DLang.t("tb2.auto.tip"));
        auto.addActionListener(e -> { s.autoPaint = auto.isSelected(); fire(); });
        autoRow = wrap(auto);
        r = full(p, r, autoRow);

        // A single space gives the label text height, so it works as a vertical spacer. hintL
        // starts the same way until refresh fills it in.
        r = full(p, r, Map3DTheme.muted(" "));
        hintL = Map3DTheme.muted(" ");
        r = full(p, r, hintL);

        JPanel ur = new JPanel(new GridLayout(1, 2, 6, 0));
        ur.setOpaque(false);
        undoB = Map3DTheme.button(Map3DLang.t("obj.undo"));
        undoB.addActionListener(e -> host.undoTerrain());
        redoB = Map3DTheme.button(Map3DLang.t("obj.redo"));
        redoB.addActionListener(e -> host.redoTerrain());
        ur.add(undoB);
        ur.add(redoB);
        r = full(p, r, ur);

        r = full(p, r, Map3DTheme.muted("<html><body style='width:220px'>"
                + Map3DLang.t("tb2.keys") + "</body></html>"));

        // The glue in the last row takes all extra vertical space (weighty 1), which keeps the
        // rows packed at the top.
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r;
        g.weighty = 1;
        p.add(Box.createGlue(), g);

        panel.add(p, BorderLayout.NORTH);
        refresh();
    }

    /** External resize: clamps the size and keeps UI and settings in sync. */
    void setSize(double m) {
        // Clamps to 1..3000 m. When the slider position moves, setValue notifies the slider's
        // change listener. That listener reassigns s.size to the slider's snapped size and fires
        // before the label update here reads s.size. For example, 123.4 maps to step 601, which
        // reads back as 123.
        s.size = Math.max(1.0, Math.min(3000.0, m));
        sizeS.setValue(sizeToSlider(s.size));
        sizeV.setText(sizeText(s.size));
        fire();
    }

    double size() {
        return s.size;
    }

    /** Enable/disable undo+redo according to the host's terrain history. */
    void refreshUndo() {
        undoB.setEnabled(host.canUndoTerrain());
        redoB.setEnabled(host.canRedoTerrain());
    }

    /**
     * Height shows only for ADD and WATER, and for WATER its label reads as depth. Rotation shows
     * only for the CUBE shape, the paint type only for PAINT and ADD, and auto-paint for every
     * tool except PAINT and REMOVE.
     */
    private void refresh() {
        TerrainBrush.Tool t = s.tool;
        boolean usesHeight = (t == TerrainBrush.Tool.ADD || t == TerrainBrush.Tool.WATER);
        heightRow.setVisible(usesHeight);
        heightL.setVisible(usesHeight);
        heightL.setText(Map3DLang.t(t == TerrainBrush.Tool.WATER ? "tb2.depth" : "tb2.height"));
        setVisibleRow(rotRow, s.shape == TerrainBrush.Shape.CUBE);
        boolean paint = (t == TerrainBrush.Tool.PAINT)
                || (t == TerrainBrush.Tool.ADD && !s.autoPaint);
        setVisibleRow(paintRow, (t == TerrainBrush.Tool.PAINT || t == TerrainBrush.Tool.ADD));
        autoRow.setVisible(t != TerrainBrush.Tool.PAINT && t != TerrainBrush.Tool.REMOVE);
        hintL.setText("<html><body style='width:220px'>"
                + Map3DLang.t("tb2.hint." + t.name()) + "</body></html>");
        // The null check stops the undo buttons from being touched if refresh runs before they are
        // created.
        if (undoB != null) refreshUndo();
        panel.revalidate();
        panel.repaint();
    }

    /** Shows or hides a row together with the label placed just before it. */
    private static void setVisibleRow(JComponent rowComp, boolean v) {
        rowComp.setVisible(v);
        Container parent = rowComp.getParent();
        if (parent == null) return;
        Component[] cs = parent.getComponents();
        for (int i = 1; i < cs.length; i++) {
            if (cs[i] == rowComp && cs[i - 1] instanceof JLabel l) l.setVisible(v);
        }
    }

    private void fire() {
        host.brushChanged(s.copy());
    }

    /**
     * For AUTO, draws three 5 px strips from the generator's float RGB arrays, which Color's float
     * constructor requires to be in 0..1. Every other type gets one fill in its own swatch colour.
     * The outline drawn at 15x14 covers 16x15 pixels, matching the icon's reported width and
     * height.
     */
    private static javax.swing.Icon swatch(TerrainPaint.Type t) {
        return new javax.swing.Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                if (t == TerrainPaint.Type.AUTO) {
                    // three strips for the natural bands (valleys / slopes / peaks)
                    float[][] cs = {TerrainGenerator.GRASS_LOW, TerrainGenerator.ROCK,
                            TerrainGenerator.SNOW};
                    for (int k = 0; k < 3; k++) {
                        g.setColor(new Color(cs[k][0], cs[k][1], cs[k][2]));
                        g.fillRect(x + k * 5, y, 5, 14);
                    }
                } else {
                    g.setColor(t.swatch());
                    g.fillRect(x, y, 15, 14);
                }
                g.setColor(Color.DARK_GRAY);
                g.drawRect(x, y, 15, 14);
            }

            @Override
            public int getIconWidth() {
                return 16;
            }

            @Override
            public int getIconHeight() {
                return 15;
            }
        };
    }

    /**
     * Logarithmic size slider (0..1000 steps over 1..3000 m). Sizes below
     * 10 m snap to 0.1 m, larger ones to whole metres.
     */
    static int sizeToSlider(double m) {
        // Maps metres to a step by log(m)/log(3000) scaled to 1000. For example, 100 m gives
        // 1000*4.605/8.006 = 575. Values below 1 are raised to 1, so they map to step 0.
        return (int) Math.round(1000.0 * Math.log(Math.max(1, m))
                / Math.log(3000.0));
    }

    /**
     * Inverse of sizeToSlider: step 575 gives exp(0.575*8.006) = 99.8, which rounds to 100. Step
     * 200 gives 4.96, which snaps to 5.0. Step 0 gives 1.0, and step 1000 gives 3000.
     */
    static double sliderToSize(int v) {
        double m = Math.exp(v / 1000.0 * Math.log(3000.0));
        if (m < 10) return Math.round(m * 10) / 10.0;
        return Math.round(m);
    }

    /**
     * Below 10 m prints the double as is (5.0 gives "5.0 m"). Up to 999 it prints whole metres
     * (100 gives "100 m"). From 1000 up it prints kilometres with two decimals (1500 gives "1.50
     * km"). Locale.ROOT keeps the decimal point independent of the user's locale.
     */
    static String sizeText(double m) {
        return m < 1000 ? String.format(java.util.Locale.ROOT, "%s m",
                m < 10 ? String.valueOf(m) : String.valueOf((long) m))
                : String.format(java.util.Locale.ROOT, "%.2f km", m / 1000.0);
    }

    private static JPanel sliderRow(javax.swing.JSlider s, JLabel v) {
        JPanel p = new JPanel(new BorderLayout(4, 0));
        p.setOpaque(false);
        p.add(s, BorderLayout.CENTER);
        p.add(v, BorderLayout.EAST);
        return p;
    }

    private static JPanel wrap(JComponent c) {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.add(c, BorderLayout.CENTER);
        return p;
    }

    private static int row(JPanel p, int r, String label, JComponent c) {
        return rowL(p, r, Map3DTheme.label(label), c);
    }

    /**
     * The label sits in column 0 with no extra width. The control fills column 1 and takes all
     * extra horizontal space.
     */
    private static int rowL(JPanel p, int r, JLabel l, JComponent c) {
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r;
        g.insets = new Insets(3, 0, 3, 6);
        g.anchor = GridBagConstraints.WEST;
        g.gridx = 0;
        p.add(l, g);
        g.gridx = 1;
        g.weightx = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.insets = new Insets(3, 0, 3, 0);
        // small minimum width so a wide child can shrink with the panel
        c.setMinimumSize(new Dimension(60, c.getPreferredSize().height));
        p.add(c, g);
        return r + 1;
    }

    /**
     * Spans both columns for section headers, button grids and notes that need no label.
     */
    private static int full(JPanel p, int r, JComponent c) {
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = r;
        g.gridx = 0;
        g.gridwidth = 2;
        g.weightx = 1;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.anchor = GridBagConstraints.WEST;
        g.insets = new Insets(3, 0, 3, 0);
        p.add(c, g);
        return r + 1;
    }
}
