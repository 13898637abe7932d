/*
 * Modal Swing dialog that edits terrain parameters and shows a live preview beside the form. Each
 * form control's listener writes straight into the shared working object p and calls changed(),
 * which refreshes which controls are enabled and restarts a 320 ms one-shot timer. When the timer
 * fires, regenerate() snapshots p and builds a preview on a SwingWorker. The genId counter is
 * shared by the worker, its cancellation callback and dispose(): each new run or a close bumps it,
 * so older runs stop early and drop their results. OK or Cancel sets result and disposes, and the
 * blocked edit() call then returns it.
 */
package map3d;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog ustawień terenu z podglądem na żywo. Lewa kolumna — formularz (sekcje
 * {@link Map3DTheme#section nagłówek} + wiersze formantów). Prawa — wygenerowana miniatura i
 * staty; przeliczane samoczynnie po zmianie pola (debounce + SwingWorker, stare obliczenia się
 * przerywają).
 */
public final class TerrainSetupDialog extends JDialog {

    /**
     * Working parameters, mutated on the EDT by every control listener; the background preview
     * only ever reads a separate snapshot of it.
     */
    private final TerrainParams p;
    /** null = anulowano. */
    public TerrainParams result;

    /**
     * Fixed-size square that holds the rendered preview as an icon.
     */
    private final JLabel previewL = new JLabel();
    /**
     * Status (busy text, elapsed time or error), statistics and warnings, stacked under the
     * preview.
     */
    private final JLabel statusL;
    private final JLabel statsL;
    private final JLabel hintL;
    /**
     * One-shot timer; changed() restarts it, so a burst of edits within 320 ms ends in a single
     * regenerate().
     */
    private final Timer debounce;
    /**
     * Preview generation number: a worker stays current only while this still equals the id it
     * took at start.
     */
    private final AtomicInteger genId = new AtomicInteger();
    /**
     * Checkbox → controls enabled only while that checkbox is both selected and enabled; insertion
     * order keeps the refresh pass in form order.
     */
    private final Map<JCheckBox, List<JComponent>> dependents = new LinkedHashMap<>();
    /** Dodatkowe odświeżacze stanu włączenia kontrolek — wywoływane po każdej zmianie. */
    private final List<Runnable> refreshers = new ArrayList<>();
    private JTextField seedF;
    private JLabel resInfo;
    /**
     * True while the constructor builds controls, so changed() and the seed listener ignore events
     * until every component that the refreshers touch exists.
     */
    private boolean building = true;

    /**
     * Side in pixels of both the preview label and the image rendered for it.
     */
    private static final int PREVIEW_PX = 440;

    /** Otwiera modalnie wstępnie wypełniony ({@code initial}); {@code null} → z {@link TerrainParams}. */
    public static TerrainParams edit(Window owner, TerrainParams initial, boolean generateButton) {
        // The dialog is APPLICATION_MODAL, so setVisible blocks until dispose(); result is still
        // null if the window was closed or Cancel was pressed.
        var dlg = new TerrainSetupDialog(owner, initial, generateButton);
        dlg.setVisible(true);
        return dlg.result;
    }

    private TerrainSetupDialog(Window owner, TerrainParams initial, boolean generateButton) {
        super(owner, Map3DLang.t("ts.title"), Dialog.ModalityType.APPLICATION_MODAL);
        // Edits go to an object built by copy() and sanitize(); a null initial starts from new
        // TerrainParams() defaults.
        p = (initial == null ? new TerrainParams() : initial.copy()).sanitize();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(1120, 800);
        setLocationRelativeTo(owner);

        getContentPane().setBackground(Map3DTheme.bg());
        setLayout(new BorderLayout());
        statusL = Map3DTheme.muted(" ");
        statsL = Map3DTheme.label(" ");
        hintL = new JLabel(" ");
        hintL.setForeground(Map3DTheme.accent());
        hintL.setFont(new Font("Arial", Font.PLAIN, 11));
        debounce = new Timer(320, e -> regenerate());
        debounce.setRepeats(false);

        var form = buildForm();
        var sp = new JScrollPane(form, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(null);
        sp.getVerticalScrollBar().setUnitIncrement(18);
        sp.getViewport().setBackground(Map3DTheme.panel());

        var right = buildPreviewPanel();
        var split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sp, right);
        split.setDividerLocation(560);
        // 0.5 gives half of any extra window width to the form and half to the preview.
        split.setResizeWeight(0.5);
        split.setBorder(null);
        add(split, BorderLayout.CENTER);
        add(buildFooter(generateButton), BorderLayout.SOUTH);

        // Only now are control events allowed through; enabled states are applied once, and the
        // first preview starts without waiting for the timer.
        building = false;
        refreshEnabled();
        regenerate();
    }

    // --- panel podglądu ---------------------------------------------------------------------

    private JPanel buildPreviewPanel() {
        var panel = new JPanel(new BorderLayout());
        panel.setBackground(Map3DTheme.bg());
        var pad = new EmptyBorder(14, 14, 14, 14);
        panel.setBorder(pad);

        var col = new JPanel();
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
        col.setOpaque(false);
        JLabel title = Map3DTheme.section(Map3DLang.t("ts.preview"));
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        col.add(title);
        previewL.setPreferredSize(new Dimension(PREVIEW_PX, PREVIEW_PX));
        previewL.setMinimumSize(new Dimension(PREVIEW_PX, PREVIEW_PX));
        previewL.setMaximumSize(new Dimension(PREVIEW_PX, PREVIEW_PX));
        previewL.setBorder(BorderFactory.createLineBorder(Map3DTheme.border(), 1));
        previewL.setOpaque(true);
        // Fill colour visible until the first image arrives.
        previewL.setBackground(new Color(30, 60, 100));
        previewL.setAlignmentX(Component.LEFT_ALIGNMENT);
        col.add(previewL);
        col.add(Box.createVerticalStrut(8));
        for (JLabel l : new JLabel[]{statusL, statsL, hintL}) {
            l.setAlignmentX(Component.LEFT_ALIGNMENT);
            col.add(l);
            col.add(Box.createVerticalStrut(4));
        }
        var legend = new JLabel(legendHtml());
        legend.setFont(new Font("Arial", Font.PLAIN, 11));
        legend.setAlignmentX(Component.LEFT_ALIGNMENT);
        col.add(legend);
        col.add(Box.createVerticalStrut(6));
        // The HTML body width makes the note wrap instead of widening the column.
        var note = Map3DTheme.muted("<html><body style='width:430px'>"
                + Map3DLang.t("ts.preview.note") + "</body></html>");
        note.setAlignmentX(Component.LEFT_ALIGNMENT);
        col.add(note);

        panel.add(col, BorderLayout.NORTH);
        return panel;
    }

    private static String legendHtml() {
        String[][] items = {{"#2a6ea8", "water"}, {"#d6c79a", "sand"}, {"#61853f", "grass"},
                {"#7d7870", "rock"}, {"#f0f2f7", "snow"}};
        // Names come from the translation with the ■ markers removed, split on runs of two or more
        // spaces; e.g. "■ Woda  ■ Piasek" gives ["Woda","Piasek"], so the last three entries fall
        // back to the built-in English names.
        String[] names = Map3DLang.t("ts.legend").replace("■", "").trim().split("\\s{2,}");
        var sb = new StringBuilder("<html>");
        for (int i = 0; i < items.length; i++)
            sb.append("<font color='").append(items[i][0]).append("'>■</font> ")
              .append(i < names.length ? names[i].trim() : items[i][1]).append("&nbsp;&nbsp;&nbsp;");
        return sb.append("</html>").toString();
    }

    // --- przeliczanie podglądu --------------------------------------------------------------

    private void changed() {
        // Ignored during construction; afterwards every edit updates enabled states at once but
        // defers the costly preview.
        if (building) return;
        refreshEnabled();
        debounce.restart();
    }

    private void regenerate() {
        // Claims a new generation; any older worker now reports itself cancelled.
        int id = genId.incrementAndGet();
        statusL.setText(Map3DLang.t("ts.preview.busy"));
        // Copied on the EDT so the worker thread never reads fields the form is still changing.
        final TerrainParams snapshot = p.copy().sanitize();
        new SwingWorker<Object[], Void>() {
            @Override protected Object[] doInBackground() {
                long t0 = System.nanoTime();
                // przerwane, gdy uruchomiono nowsze przeliczenie
                TerrainData t = TerrainGenerator.preview(snapshot, TerrainGenerator.PREVIEW_RES,
                        new TerrainGenerator.Progress() {
                            public void update(double f, String m) {}
                            // Polled by the generator; true once a newer regenerate() or dispose()
                            // has bumped the counter.
                            public boolean cancelled() { return genId.get() != id; }
                        });
                BufferedImage img = TerrainPreview.render(t, PREVIEW_PX);
                // Result triple: terrain data, rendered image and elapsed seconds.
                return new Object[]{t, img, (System.nanoTime() - t0) / 1e9};
            }
            @Override protected void done() {
                // A stale run is dropped even if it succeeded, so an older worker finishing late
                // cannot overwrite a newer preview.
                if (genId.get() != id) return;
                try {
                    Object[] r = get();
                    TerrainData t = (TerrainData) r[0];
                    previewL.setIcon(new ImageIcon((BufferedImage) r[1]));
                    statusL.setText(String.format(Locale.ROOT, "%.1f s", (Double) r[2]));
                    statsL.setText(statsText(t));
                    String hint = hintText(snapshot, t);
                    hintL.setText(hint == null ? " "
                            : "<html><body style='width:430px'>" + hint + "</body></html>");
                } catch (CancellationException ignore) {
                    // anulowane — nic do pokazania
                } catch (Exception ex) {
                    // get() wraps worker failures, so the cause is unwrapped; a cancellation
                    // raised inside generation stays silent, and any other error shows its
                    // message, or "null" if it has none.
                    Throwable c = ex.getCause() != null ? ex.getCause() : ex;
                    if (!(c instanceof CancellationException))
                        statusL.setText(String.valueOf(c.getMessage()));
                }
            }
        }.execute();
    }

    /** Miniatura terenu (podgląd 512) renderowana do {@code px} pikseli. */
    public static BufferedImage thumbnail(TerrainParams params, int px) {
        // Runs synchronously on the caller's thread with no progress or cancel callback, so a
        // caller on the EDT blocks until generation and rendering finish.
        TerrainData t = TerrainGenerator.preview(params.copy().sanitize(), TerrainGenerator.PREVIEW_RES);
        return TerrainPreview.render(t, px);
    }

    /** Jednoliniowe podsumowanie parametrów (seed, rozmiar, max height, tryb). */
    public static String summary(TerrainParams p) {
        return Map3DLang.f("np.m3d.terrain.summary", p.seed, p.sizeKm, p.maxHeightKm,
                Map3DLang.t("mode." + p.mode.name()));
    }

    static String statsText(TerrainData t) {
        // Stats missing from the map read as 0 through num(); heights are truncated to whole
        // metres.
        return Map3DLang.f("ts.preview.stats", num(t.stats.get("landPercent")),
                (int) t.minH, (int) t.maxH,
                (int) num(t.stats.get("rivers")), (int) num(t.stats.get("tributaries")),
                (int) num(t.stats.get("lakes")));
    }

    /** Ostrzeżenia z wyniku generacji. */
    static String hintText(TerrainParams p, TerrainData t) {
        List<String> out = new ArrayList<>();
        // The water level counts as the base only when water is enabled; otherwise heights are
        // measured from 0.
        double sea = p.water ? p.waterLevelM : 0;
        if (p.mountains) {
            // Expected relief is capped by both the mountain maximum and the space left under
            // maxHeight; e.g. mountainsMaxM 3000, maxHeightM 2500, sea 100 gives want 2400, so a
            // warning appears when maxH < 1780 and shows a target of 2500.
            double want = Math.min(p.mountainsMaxM, p.maxHeightM() - sea);
            double got = t.maxH - sea;
            if (got < want * 0.7)
                out.add(Map3DLang.f("ts.hint.low", Math.round(t.maxH),
                        (int) Math.round(sea + want)));
        }
        if (p.snow && t.maxH < p.snowAltitudeM)
            out.add(Map3DLang.f("ts.hint.nosnow", (int) Math.round(p.snowAltitudeM)));
        // Null means no warning; otherwise each warning gets a ⚠ prefix and they are joined with
        // HTML line breaks.
        return out.isEmpty() ? null : "⚠ " + String.join("<br>⚠ ", out);
    }

    static double num(Object value) {
        // Null or any non-Number value reads as 0.
        return value instanceof Number number ? number.doubleValue() : 0;
    }

    // --- formularz --------------------------------------------------------------------------

    private JPanel buildForm() {
        // form and row are fields shared with section/add/full, which append to whatever form is
        // current, so this must run before any of them.
        form = new WidthPanel();
        form.setLayout(new GridBagLayout());
        form.setBackground(Map3DTheme.panel());
        form.setBorder(new EmptyBorder(8, 16, 16, 16));
        row = 0;

        section("ts.sec.general");
        seedF = new JTextField(String.valueOf(p.seed));
        Map3DTheme.field(seedF);
        // Fires on every keystroke, since any edit of the document calls upd().
        seedF.getDocument().addDocumentListener(new DocumentListener() {
            private void upd() {
                if (building) return;
                String s = seedF.getText().trim();
                long v;
                // Text that is not a long becomes its String hash, so any text gives a repeatable
                // seed; changed() runs only when the seed actually differs.
                try { v = Long.parseLong(s); } catch (NumberFormatException e) { v = s.hashCode(); }
                if (v != p.seed) { p.seed = v; changed(); }
            }
            public void insertUpdate(DocumentEvent e) { upd(); }
            public void removeUpdate(DocumentEvent e) { upd(); }
            public void changedUpdate(DocumentEvent e) { upd(); }
        });
        JButton rnd = Map3DTheme.button(Map3DLang.t("ts.seed.random"));
        // Setting the text goes through the document listener, which stores the seed and schedules
        // the preview.
        rnd.addActionListener(e -> seedF.setText(String.valueOf(
                new SplittableRandom().nextLong(1, 1_000_000_000L))));
        JPanel seedRow = new JPanel(new BorderLayout(6, 0));
        seedRow.setOpaque(false);
        seedRow.add(seedF, BorderLayout.CENTER);
        seedRow.add(rnd, BorderLayout.EAST);
        add("ts.seed", seedRow);

        // Size feeds the metres-per-cell line, so it refreshes resInfo as well as storing the
        // value.
        add("ts.size", num(p.sizeKm, 0.5, 64, 0.5, v -> { p.sizeKm = v; updateResInfo(); }));
        add("ts.maxh", num(p.maxHeightKm, 0.05, 9.0, 0.1, v -> p.maxHeightKm = v));
        // Maps any stored resolution to a combo slot, and 1024 << idx maps it back: slots 0, 1 and
        // 2 give 1024, 2048 and 4096. A stored 3000 shows slot 2 and becomes 4096 only if the
        // combo changes.
        int ri = p.resolution <= 1024 ? 0 : p.resolution <= 2048 ? 1 : 2;
        add("ts.res", combo(new String[]{"1024", "2048", "4096"}, ri,
                idx -> { p.resolution = 1024 << idx; updateResInfo(); }));
        resInfo = Map3DTheme.muted(" ");
        full(resInfo);
        // resInfo existed only from the line above, so its first text is set here.
        updateResInfo();

        section("ts.sec.water");
        JCheckBox water = check("ts.water", p.water, v -> p.water = v);
        full(water);
        dep(water, add("ts.waterlevel", num(p.waterLevelM, 0, 9000, 5, v -> p.waterLevelM = v)));

        section("ts.sec.shape");
        add("ts.mode", combo(new String[]{Map3DLang.t("mode.CONTINENT"), Map3DLang.t("mode.CONTINUOUS")},
                p.mode.ordinal(), idx -> p.mode = TerrainParams.Mode.values()[idx]));
        // aktywne tylko w trybie kontynentu (głębokość oceanu także tylko przy wodzie)
        JComponent land = add("ts.land", num(p.landCoverage, 5, 95, 5, v -> p.landCoverage = v));
        JComponent coast = add("ts.coast", slider(p.coastRoughness, v -> p.coastRoughness = v));
        JComponent ocean = add("ts.ocean", num(p.oceanDepthM, 1, 4000, 10, v -> p.oceanDepthM = v));
        // Land and coast apply only in continent mode, and ocean depth also needs water; this can
        // override other rules because refreshers run after the dependents pass.
        refreshers.add(() -> {
            boolean c = p.mode == TerrainParams.Mode.CONTINENT;
            land.setEnabled(c);
            coast.setEnabled(c);
            ocean.setEnabled(c && p.water);
        });

        section("ts.sec.plains");
        JCheckBox pl = check("ts.enabled", p.plains, v -> p.plains = v);
        full(pl);
        dep(pl, add("ts.coverage", num(p.plainsCoverage, 0, 100, 5, v -> p.plainsCoverage = v)),
                add("ts.hmin.water", num(p.plainsMinM, -200, 9000, 5, v -> p.plainsMinM = v)),
                add("ts.hmax.water", num(p.plainsMaxM, -200, 9000, 5, v -> p.plainsMaxM = v)),
                add("ts.smin", num(p.plainsSizeMinKm, 0.05, 50, 0.1, v -> p.plainsSizeMinKm = v)),
                add("ts.smax", num(p.plainsSizeMaxKm, 0.05, 100, 0.5, v -> p.plainsSizeMaxKm = v)));

        section("ts.sec.hills");
        JCheckBox hl = check("ts.enabled", p.hills, v -> p.hills = v);
        full(hl);
        dep(hl, add("ts.coverage", num(p.hillsCoverage, 0, 100, 5, v -> p.hillsCoverage = v)),
                add("ts.hmin", num(p.hillsMinM, 0, 9000, 10, v -> p.hillsMinM = v)),
                add("ts.hmax", num(p.hillsMaxM, 0, 9000, 10, v -> p.hillsMaxM = v)),
                add("ts.smin", num(p.hillsSizeMinKm, 0.05, 50, 0.1, v -> p.hillsSizeMinKm = v)),
                add("ts.smax", num(p.hillsSizeMaxKm, 0.05, 100, 0.1, v -> p.hillsSizeMaxKm = v)));

        section("ts.sec.mountains");
        JCheckBox mt = check("ts.enabled", p.mountains, v -> p.mountains = v);
        full(mt);
        dep(mt, add("ts.coverage", num(p.mountainsCoverage, 0, 100, 5, v -> p.mountainsCoverage = v)),
                add("ts.hmin", num(p.mountainsMinM, 0, 9000, 50, v -> p.mountainsMinM = v)),
                add("ts.hmax", num(p.mountainsMaxM, 0, 9000, 50, v -> p.mountainsMaxM = v)),
                add("ts.smin", num(p.mountainsSizeMinKm, 0.1, 50, 0.1, v -> p.mountainsSizeMinKm = v)),
                add("ts.smax", num(p.mountainsSizeMaxKm, 0.1, 100, 0.5, v -> p.mountainsSizeMaxKm = v)),
                add("ts.rugged", slider(p.ruggedness, v -> p.ruggedness = v)));

        section("ts.sec.erosion");
        JCheckBox er = check("ts.erosion", p.erosion, v -> p.erosion = v);
        full(er);
        dep(er, add("ts.erosion.str", slider(p.erosionStrength, v -> p.erosionStrength = v)));

        section("ts.sec.rivers");
        // rzeki/jeziora/carve aktywne tylko przy wodzie — odszarzane przez refreshers
        JCheckBox rv = check("ts.rivers", p.rivers, v -> p.rivers = v);
        full(rv);
        // The spinner holds doubles; the count is rounded to an int.
        JComponent count = add("ts.rivercount", num(p.riverCount, 0, 200, 1,
                v -> p.riverCount = (int) Math.round(v)));
        JCheckBox trib = check("ts.tributaries", p.tributaries, v -> p.tributaries = v);
        full(trib);
        JComponent dens = add("ts.tribdensity", slider(p.tributaryDensity, v -> p.tributaryDensity = v));
        JComponent wmin = add("ts.rwmin", num(p.riverWidthMinM, 1, 500, 1, v -> p.riverWidthMinM = v));
        JComponent wmax = add("ts.rwmax", num(p.riverWidthMaxM, 1, 2000, 5, v -> p.riverWidthMaxM = v));
        JCheckBox lk = check("ts.lakes", p.lakes, v -> p.lakes = v);
        full(lk);
        JComponent lmin = add("ts.lakemin", num(p.lakeMinAreaKm2, 0.0005, 100, 0.01, v -> p.lakeMinAreaKm2 = v));
        JCheckBox cv = check("ts.carve", p.carve, v -> p.carve = v);
        full(cv);
        JComponent style = add("ts.carvestyle", combo(new String[]{Map3DLang.t("carve.VALLEY"),
                Map3DLang.t("carve.CANYON")}, p.carveStyle.ordinal(),
                idx -> p.carveStyle = TerrainParams.CarveStyle.values()[idx]));
        JComponent depth = add("ts.carvedepth", num(p.carveMaxDepthM, 1, 3000, 10, v -> p.carveMaxDepthM = v));
        JComponent steep = add("ts.steep", slider(p.canyonSteepness, v -> p.canyonSteepness = v));
        refreshers.add(() -> {
            // Enabling is nested: rivers and lakes need water, tributary density needs rivers plus
            // tributaries, and carve settings need rivers plus carve.
            boolean w = p.water, r = w && p.rivers;
            rv.setEnabled(w); lk.setEnabled(w);
            for (JComponent c : new JComponent[]{count, trib, wmin, wmax, cv}) c.setEnabled(r);
            dens.setEnabled(r && p.tributaries);
            lmin.setEnabled(w && p.lakes);
            for (JComponent c : new JComponent[]{style, depth, steep}) c.setEnabled(r && p.carve);
        });

        section("ts.sec.materials");
        JCheckBox be = check("ts.beaches", p.beaches, v -> p.beaches = v);
        full(be);
        // wyszarzane bez wody albo bez „plaż"
        JComponent bw = add("ts.beachw", num(p.beachWidthM, 1, 1000, 5, v -> p.beachWidthM = v));
        JComponent bh = add("ts.beachh", num(p.beachMaxHeightM, 0.1, 100, 0.5, v -> p.beachMaxHeightM = v));
        JComponent bs = add("ts.beachs", num(p.beachMaxSlopeDeg, 1, 60, 1, v -> p.beachMaxSlopeDeg = v));
        refreshers.add(() -> {
            // The beaches checkbox greys out without water, and its fields also need beaches
            // ticked.
            boolean b = p.water && p.beaches;
            be.setEnabled(p.water);
            bw.setEnabled(b); bh.setEnabled(b); bs.setEnabled(b);
        });

        JCheckBox ro = check("ts.rocks", p.rocks, v -> p.rocks = v);
        full(ro);
        dep(ro, add("ts.rockslope", num(p.rockSlopeDeg, 5, 85, 1, v -> p.rockSlopeDeg = v)));

        JCheckBox sn = check("ts.snow", p.snow, v -> p.snow = v);
        full(sn);
        dep(sn, add("ts.snowalt", num(p.snowAltitudeM, 0, 20000, 50, v -> p.snowAltitudeM = v)),
                add("ts.snowslope", num(p.snowMaxSlopeDeg, 5, 89, 1, v -> p.snowMaxSlopeDeg = v)));

        JCheckBox pk = check("ts.peaks", p.peaks, v -> p.peaks = v);
        full(pk);
        dep(pk, add("ts.peakalt", num(p.peakAltitudeM, 0, 20000, 50, v -> p.peakAltitudeM = v)));

        // dopełniacz pionowy
        var g = new GridBagConstraints();
        // Glue in the row after the last control takes all spare height, so the rows stay packed
        // at the top.
        g.gridy = row; g.weighty = 1;
        form.add(Box.createGlue(), g);
        return form;
    }

    private void updateResInfo() {
        // Skipped until resInfo is created further down buildForm.
        if (resInfo == null) return;
        // The third value is metres per cell, e.g. 16 km at 2048 gives 16000 / 2048 = 7.8125 m.
        String txt = Map3DLang.f("ts.res.v", p.resolution, p.resolution,
                p.sizeKm * 1000 / p.resolution);
        // At 4096 a memory note is added on a second HTML line.
        if (p.resolution >= 4096)
            txt = "<html>" + txt + "<br>" + Map3DLang.t("ts.res.mem") + "</html>";
        resInfo.setText(txt);
    }

    /** Włączenie pola zależne od checkboxa (z propagacją do zagnieżdżonych paneli — np. suwaka). */
    private void refreshEnabled() {
        // Dependents are switched first and refreshers afterwards, so a refresher's decision wins
        // for any control both touch.
        for (var e : dependents.entrySet())
            for (JComponent c : e.getValue())
                setEnabledDeep(c, e.getKey().isSelected() && e.getKey().isEnabled());
        for (Runnable r : refreshers) r.run();
    }

    /**
     * Recurses so compound controls such as spinners (editor and arrow buttons) grey out in full.
     */
    private static void setEnabledDeep(Component c, boolean on) {
        c.setEnabled(on);
        if (c instanceof Container cont)
            for (Component ch : cont.getComponents()) setEnabledDeep(ch, on);
    }

    /**
     * Next free GridBag row; section, add and full each take one row and increment it.
     */
    private int row;
    private JPanel form;

    private void section(String key) {
        var g = new GridBagConstraints();
        g.gridy = row++; g.gridx = 0; g.gridwidth = 2; g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL;
        // row is already incremented here, so row == 1 means the first row, which gets no top gap.
        g.insets = new Insets(row == 1 ? 0 : 10, 0, 2, 0);
        form.add(Map3DTheme.section(Map3DLang.t(key)), g);
    }

    /**
     * Label goes in column 0 and the control in a stretching column 1; the label follows the
     * control's enabled state, and the control is returned for dep() or a refresher.
     */
    private JComponent add(String key, JComponent c) {
        var g = new GridBagConstraints();
        g.gridy = row++;
        g.insets = new Insets(3, 0, 3, 8);
        g.anchor = GridBagConstraints.WEST;
        g.gridx = 0; g.weightx = 0;
        JLabel l = Map3DTheme.label(Map3DLang.t(key));
        form.add(l, g);
        g.gridx = 1; g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL;
        g.insets = new Insets(3, 0, 3, 0);
        form.add(c, g);
        c.addPropertyChangeListener("enabled", ev -> l.setEnabled(c.isEnabled()));
        return c;
    }

    private void full(JComponent c) {
        var g = new GridBagConstraints();
        g.gridy = row++; g.gridx = 0; g.gridwidth = 2; g.weightx = 1; g.fill = GridBagConstraints.HORIZONTAL;
        g.anchor = GridBagConstraints.WEST; g.insets = new Insets(3, 0, 3, 0);
        form.add(c, g);
    }

    private void dep(JCheckBox cb, JComponent... comps) {
        // Appends, so calling dep() again for the same checkbox adds more dependents.
        dependents.computeIfAbsent(cb, k -> new ArrayList<>()).addAll(List.of(comps));
    }

    // --- kontrolki --------------------------------------------------------------------------

    /** Pole numeryczne (spinner) w zakresie min..max. */
    private JSpinner num(double val, double min, double max, double step, DoubleConsumer set) {
        // The value is clamped first because SpinnerNumberModel rejects an initial value outside
        // min..max with IllegalArgumentException.
        var sp = new JSpinner(new SpinnerNumberModel(Math.max(min, Math.min(max, val)), min, max, step));
        // Display precision follows the step: below 0.1 up to four decimals, below 1 up to two,
        // otherwise the default format.
        if (step < 0.1) sp.setEditor(new JSpinner.NumberEditor(sp, "0.####"));
        else if (step < 1) sp.setEditor(new JSpinner.NumberEditor(sp, "0.##"));
        Map3DTheme.spinner(sp);
        int h = sp.getPreferredSize().height;
        sp.setPreferredSize(new Dimension(120, h));
        sp.setMinimumSize(new Dimension(70, h));
        // Every change, arrow clicks and typed commits alike, stores the value and schedules a
        // preview.
        sp.addChangeListener(e -> { set.accept(((Number) sp.getValue()).doubleValue()); changed(); });
        return sp;
    }

    private JCheckBox check(String key, boolean val, Consumer<Boolean> set) {
        var cb = new JCheckBox(Map3DLang.t(key), val);
        Map3DTheme.check(cb);
        cb.addActionListener(e -> { set.accept(cb.isSelected()); changed(); });
        return cb;
    }

    private JComponent slider(double val01, DoubleConsumer set) {
        // The 0..1 fraction maps to a 0..100 slider, e.g. 0.35 → 35.
        var s = new JSlider(0, 100, (int) Math.round(val01 * 100));
        s.setOpaque(false);
        s.setFocusable(false);
        var v = Map3DTheme.muted(s.getValue() + "%");
        v.setPreferredSize(new Dimension(40, 16));
        s.addChangeListener(e -> {
            v.setText(s.getValue() + "%");
            // While dragging, only the percentage label updates; the value is stored and changed()
            // called on release.
            if (s.getValueIsAdjusting()) return;
            set.accept(s.getValue() / 100.0);
            changed();
        });
        // panel przekazuje setEnabled do suwaka i etykiety z wartością
        var wrap = new JPanel(new BorderLayout(6, 0)) {
            // Refreshers call setEnabled only on this wrapper (e.g. coast, density, steepness), so
            // it forwards the state to the slider and its label.
            @Override public void setEnabled(boolean en) {
                super.setEnabled(en);
                s.setEnabled(en);
                v.setEnabled(en);
            }
        };
        wrap.setOpaque(false);
        wrap.add(s, BorderLayout.CENTER);
        wrap.add(v, BorderLayout.EAST);
        return wrap;
    }

    /** Combo o preferowanej szerokości 140px. */
    private JComboBox<String> combo(String[] items, int sel, IntConsumer set) {
        var cb = new JComboBox<>(items);
        // Out-of-range indices clamp to the first or last item.
        cb.setSelectedIndex(Math.max(0, Math.min(items.length - 1, sel)));
        int h = cb.getPreferredSize().height;
        cb.setPreferredSize(new Dimension(140, h));
        cb.setMinimumSize(new Dimension(70, h));
        cb.addActionListener(e -> { set.accept(cb.getSelectedIndex()); changed(); });
        return cb;
    }

    // --- stopka -----------------------------------------------------------------------------

    private JComponent buildFooter(boolean generateButton) {
        var bar = new JPanel(new BorderLayout());
        bar.setBackground(Map3DTheme.panel());
        bar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Map3DTheme.border()),
                new EmptyBorder(10, 14, 10, 14)));
        JButton defaults = Map3DTheme.button(Map3DLang.t("ts.defaults"));
        // Reopens a fresh dialog with defaults but the same seed; the nested edit() blocks inside
        // this listener, and its result is stored here, so the outer edit() returns whatever the
        // new dialog produced.
        defaults.addActionListener(e -> {
            var d = new TerrainParams();
            d.seed = p.seed;
            // Cleared before disposing, so the outer call cannot return the old values if the
            // nested dialog yields null.
            result = null;   // powrót do edycji
            dispose();
            result = edit(getOwner(), d, generateButton);
        });
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        right.setOpaque(false);
        JButton cancel = Map3DTheme.button(Map3DLang.t("ts.cancel"));
        cancel.addActionListener(e -> { result = null; dispose(); });
        JButton ok = Map3DTheme.primary(Map3DLang.t(generateButton ? "ts.generate" : "ts.ok"));
        // The returned object is a sanitized copy, not p itself.
        ok.addActionListener(e -> { result = p.copy().sanitize(); dispose(); });
        right.add(cancel);
        right.add(ok);
        bar.add(defaults, BorderLayout.WEST);
        bar.add(right, BorderLayout.EAST);
        // Enter anywhere in the dialog triggers OK.
        getRootPane().setDefaultButton(ok);
        return bar;
    }

    @Override
    public void dispose() {
        // The bump makes a running worker's cancelled() return true and its done() discard the
        // result; stopping the timer prevents a regenerate() after close.
        genId.incrementAndGet(); // przerwij trwające liczenie
        debounce.stop();
        super.dispose();
    }

    /** Panel formularza dopasowujący szerokość do viewportu (przewijanie tylko w pionie). */
    private static final class WidthPanel extends JPanel implements Scrollable {
        public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        public int getScrollableUnitIncrement(Rectangle v, int o, int d) { return 18; }
        public int getScrollableBlockIncrement(Rectangle v, int o, int d) {
            return Math.max(18, v.height - 36);
        }
        public boolean getScrollableTracksViewportWidth() { return true; }
        public boolean getScrollableTracksViewportHeight() { return false; }
    }
}
