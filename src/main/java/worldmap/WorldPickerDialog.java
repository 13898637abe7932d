/*
 * Shows a pannable, zoomable tile map on which the user drags a rectangle, which becomes a
 * selection of base tiles at the chosen detail zoom, together with options for road, rail, area
 * and building import. The rectangle is kept as world fractions in sel, so a change of detail or
 * view zoom only recomputes BaseMap.Selection in refreshSelection, which then drives refreshInfo
 * and the Import button through resolve and problem. Tiles load on a two-thread pool into an
 * access-ordered cache that the event thread owns, and a debounced timer fetches named streets,
 * places and amenities for the visible box. Confirming writes the options to preferences and sets
 * the Result, and dispose saves the view.
 */
package worldmap;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Import area: a slippy map of a source on which the user drags a rectangle of base tiles. Tiles
 * already in the project's base are shown red and skipped; the detail (zoom) is fixed once the
 * base has one. Modal; {@link #getResult()} is null when cancelled.
 */
final class WorldPickerDialog extends JDialog {

    /** The confirmed selection, as WorldMapEditorFrame.integrate reads it. */
    static final class Result {
        /**
         * Tile zoom of tiles and reimportTiles, copied from the selection, which is the detail
         * spinner's value.
         */
        int zoom;
        /**
         * {lat, lon} of the centre of the selected tile range; roadCells uses it as the anchor
         * when the project has no origin.
         */
        double[] centerLatLon;
        MapSource source;
        /** New tiles (x, y) at {@link #zoom}. */
        List<int[]> tiles;
        /**
         * Number of selected tiles that the base already holds, narrowed from the selection's long
         * count.
         */
        int skippedExisting;
        /** Tiles already in the base whose roads are fetched again (empty unless asked for). */
        List<int[]> reimportTiles;
        /**
         * roadPaths is true only when autoRoads is, because resolve ANDs the two.
         */
        boolean autoRoads, roadPaths, autoRails, autoAreas, autoBuildings;
    }

    /** Live data is asked for only from this view zoom on. */
    private static final int LIVE_MIN_ZOOM = 15;
    /**
     * Clamp range for the view zoom, applied both to the zoom read from preferences and to wheel
     * steps.
     */
    private static final int MIN_VIEW_ZOOM = 1, MAX_VIEW_ZOOM = 19;

    private final WorldMapProject project;
    /**
     * volatile because loader threads compare it with the source a tile was queued for.
     */
    private volatile MapSource source;
    private Result result;

    /**
     * volatile for the same reason: a queued tile load is skipped once the view zoom has moved on.
     */
    private volatile int viewZoom;
    /** View centre in world pixels at viewZoom. */
    private double cx, cy;
    /** Dragged rectangle as world fractions {x0, y0, x1, y1}, or null. */
    private double[] sel;
    /**
     * Tiles that sel covers at the detail zoom, recomputed by refreshSelection; null while nothing
     * is dragged.
     */
    private BaseMap.Selection selection;

    private final MapPanel map = new MapPanel();
    private final JSpinner detail;
    /**
     * The import options start from saved preferences and are written back only on confirm; live
     * is the exception and is saved on every toggle.
     */
    private final JCheckBox roads, paths, reimport, rails, areas, buildings, live;
    private final JLabel info = WMTheme.label(" "), est = WMTheme.muted(" "), liveStatus = WMTheme.muted(" ");
    private final JButton importBtn;

    /** Loaded tiles by "id/z/x/y" (least recently used dropped first); failed ones are remembered. */
    private final Map<String, BufferedImage> tiles = new LinkedHashMap<>(256, 0.75f, true) {
        // Access order plus this cap keeps at most 400 tiles and evicts the one drawn least
        // recently; the map is read and written only on the event thread.
        @Override protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> e) { return size() > 400; }
    };
    /**
     * pending stops a tile from being queued twice while it loads, and failed keeps a failed key
     * from being retried for the rest of the dialog's life; like tiles, both change only on the
     * event thread.
     */
    private final Set<String> pending = new HashSet<>(), failed = new HashSet<>();
    /**
     * Daemon threads, so loads still open never keep the JVM alive; dispose shuts the pool down.
     */
    private final ExecutorService loader = Executors.newFixedThreadPool(2, r -> {   // polite to public tile servers
        Thread t = new Thread(r, "worldmap-picker-tile");
        t.setDaemon(true);
        return t;
    });

    /** Live items: {lat[], lon[]} with a name; a single point is a place or amenity. */
    private record LiveItem(double[] lat, double[] lon, String name) {}
    /**
     * Always replaced as a whole and never mutated, so paint can iterate it while a new fetch
     * runs.
     */
    private List<LiveItem> liveItems = List.of();
    /**
     * Incremented by every fetch; a worker whose generation no longer matches throws its answer
     * away.
     */
    private int liveGen;
    private final Timer liveTimer;

    WorldPickerDialog(Frame owner, WorldMapProject project, List<MapSource> sources) {
        super(owner, WMLang.t("pick.title"), Dialog.ModalityType.APPLICATION_MODAL);
        this.project = project;
        // Uses the project's render style when it is among the offered sources, else the first
        // one; an empty list throws here.
        MapSource cur = MapSources.byId(project.renderStyle);
        source = cur != null && sources.contains(cur) ? cur : sources.get(0);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setBackground(WMTheme.bg());
        setLayout(new BorderLayout());

        // Start on the project's origin when it has one, else on the last view.
        if (project.hasOrigin()) {
            // With a locked base the view starts one level above the base's tile zoom, never below
            // 1; for example, base zoom 16 opens the view at 15.
            viewZoom = project.base.zoom >= 0 ? Math.max(MIN_VIEW_ZOOM, project.base.zoom - 1) : WorldMapPrefs.viewZoom();
            // cx and cy are world pixels at viewZoom, so they must be recomputed whenever viewZoom
            // changes.
            cx = GeoMath.lonToPx(project.originLon, viewZoom);
            cy = GeoMath.latToPx(project.originLat, viewZoom);
        } else {
            viewZoom = Math.max(MIN_VIEW_ZOOM, Math.min(MAX_VIEW_ZOOM, WorldMapPrefs.viewZoom()));
            cx = GeoMath.lonToPx(WorldMapPrefs.viewLon(), viewZoom);
            cy = GeoMath.latToPx(WorldMapPrefs.viewLat(), viewZoom);
        }

        /* ---------- top bar: source, detail, live data ---------- */
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        top.setBackground(WMTheme.panel());
        JComboBox<MapSource> combo = new JComboBox<>(sources.toArray(new MapSource[0]));
        // Shows the localized source name in place of MapSource's own toString.
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
                JLabel c = (JLabel) super.getListCellRendererComponent(l, v, i, s, f);
                if (v instanceof MapSource m) c.setText(WMLang.sourceName(m));
                return c;
            }
        });
        combo.setSelectedItem(source);
        top.add(WMTheme.label(WMLang.t("imp.source")));
        top.add(combo);

        // A base zoom of 0 or more means the base already has a tile zoom, and new tiles must
        // match it.
        boolean locked = project.base.zoom >= 0;
        // The unlocked default is 16, or the source's maximum if that is lower: maxZoom 19 gives
        // 16, and maxZoom 12 gives 12.
        int dz = locked ? project.base.zoom : Math.min(16, source.maxZoom());
        // When locked the maximum is dz itself, so value and maximum coincide; when unlocked it is
        // the source's maximum, which is never below dz there.
        detail = new JSpinner(new SpinnerNumberModel(dz, 1, Math.max(dz, locked ? dz : source.maxZoom()), 1));
        detail.setEnabled(!locked);
        if (locked) detail.setToolTipText(WMLang.t("pick.zoom.locked"));
        top.add(WMTheme.label(WMLang.t("pick.detail")));
        top.add(detail);

        live = check("pick.live", WorldMapPrefs.liveData());
        live.setToolTipText(WMLang.t("pick.live.tip"));
        top.add(live);
        top.add(liveStatus);
        add(top, BorderLayout.NORTH);

        map.setPreferredSize(new Dimension(960, 560));
        add(map, BorderLayout.CENTER);

        /* ---------- bottom: hint, selection, import options, buttons ---------- */
        JPanel south = new JPanel();
        south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
        south.setBackground(WMTheme.bg());
        south.setBorder(new EmptyBorder(6, 12, 6, 12));
        // The HTML body width makes the long hint wrap instead of widening the dialog.
        south.add(left(WMTheme.muted("<html><body style='width:900px'>" + WMLang.t("pick.hint") + "</body></html>")));
        south.add(left(info));
        south.add(left(est));

        roads = check("pick.roads", WorldMapPrefs.autoRoads());
        roads.setToolTipText(WMLang.t("pick.roads.tip"));
        paths = check("pick.roads.paths", WorldMapPrefs.roadPaths());
        reimport = check("pick.reimport", WorldMapPrefs.reimportRoads());
        reimport.setToolTipText(WMLang.t("pick.reimport.tip"));
        rails = check("pick.rails", WorldMapPrefs.autoRails());
        rails.setToolTipText(WMLang.t("pick.rails.tip"));
        areas = check("pick.areas", WorldMapPrefs.autoAreas());
        areas.setToolTipText(WMLang.t("pick.areas.tip"));
        buildings = check("pick.buildings", WorldMapPrefs.autoBuildings());
        buildings.setToolTipText(WMLang.t("pick.buildings.tip"));
        south.add(left(row(roads, paths, reimport)));
        south.add(left(row(rails, areas, buildings)));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 4));
        buttons.setOpaque(false);
        JButton clear = WMTheme.button(WMLang.t("pick.clear"));
        JButton cancel = WMTheme.button(WMLang.t("imp.btn.cancel"));
        importBtn = WMTheme.primary(WMLang.t("pick.import"));
        buttons.add(clear);
        buttons.add(cancel);
        buttons.add(importBtn);
        south.add(left(buttons));
        add(south, BorderLayout.SOUTH);

        /* ---------- behaviour ---------- */
        combo.addActionListener(e -> {
            // Choosing the current source again does nothing, so the spinner and the tiles are
            // left alone.
            if (!(combo.getSelectedItem() instanceof MapSource m) || m == source) return;
            source = m;
            if (!locked) {
                SpinnerNumberModel mdl = (SpinnerNumberModel) detail.getModel();
                // Only when unlocked does the detail limit follow the new source; a value above it
                // is pulled down, which fires the change listener and recomputes the selection.
                mdl.setMaximum(m.maxZoom());
                if ((int) detail.getValue() > m.maxZoom()) detail.setValue(m.maxZoom());
            }
            // Tile keys include the source id, so the repaint requests the new source's tiles
            // while the old ones stay cached.
            map.repaint();
        });
        // A detail change maps the same fractional rectangle onto the tiles of the new zoom.
        detail.addChangeListener(e -> refreshSelection());
        // The option boxes change only the Result and not the tile selection, so refreshInfo is
        // enough.
        for (JCheckBox c : new JCheckBox[]{roads, paths, reimport, rails, areas, buildings})
            c.addActionListener(e -> refreshInfo());
        live.addActionListener(e -> { WorldMapPrefs.setLiveData(live.isSelected()); scheduleLive(); });
        clear.addActionListener(e -> clearSelection());
        cancel.addActionListener(e -> dispose());
        importBtn.addActionListener(e -> confirm());
        // Escape clears the drag without closing the dialog; Cancel and the window's close button
        // close it.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "pick.clear");
        getRootPane().getActionMap().put("pick.clear", new AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { clearSelection(); }
        });

        // Single-shot 700 ms timer; every pan or zoom step restarts it, so one fetch runs once the
        // view has been still that long.
        liveTimer = new Timer(700, e -> fetchLive());
        liveTimer.setRepeats(false);

        // Sets up the empty state (Import disabled, no-selection message) before pack sizes the
        // dialog.
        refreshSelection();
        scheduleLive();
        pack();
        setLocationRelativeTo(owner);
    }

    /** The confirmed selection, or null when the dialog was cancelled. */
    Result getResult() { return result; }

    @Override public void dispose() {
        // Runs on every way out, confirm included: it stops the timer and the loader, then stores
        // the view centre converted back to lat/lon so the next dialog reopens here.
        liveTimer.stop();
        loader.shutdownNow();
        WorldMapPrefs.setView(GeoMath.pxToLat(cy, viewZoom), GeoMath.pxToLon(cx, viewZoom), viewZoom);
        super.dispose();
    }

    // ------------------------------------------------------------------ selection

    private void clearSelection() {
        sel = null;
        refreshSelection();
    }

    private void refreshSelection() {
        // A very large rectangle at a high detail zoom may exhaust memory inside select; the
        // selection is then dropped and a message shown, and the dialog keeps running.
        try {
            if (sel == null) selection = null;
            else {
                int dz = (int) detail.getValue();
                // World width in pixels at the detail zoom, used to turn the fractions into pixel
                // coordinates for select; for example, dz 16 gives 256 × 65536 = 16,777,216.
                double w = 256.0 * (1L << dz);
                selection = project.base.select(dz, sel[0] * w, sel[1] * w, sel[2] * w, sel[3] * w);
            }
            refreshInfo();
        } catch (OutOfMemoryError e) {
            selection = null;
            info.setText(WMLang.t("pick.err.oom"));
        }
        // Repaints in both branches so the overlay matches selection.
        map.repaint();
    }

    private Result current() {
        // Null when nothing is selected or the rectangle covers no tile; problem reports both as
        // no selection.
        return selection == null || selection.empty() ? null
                : resolve(selection, source, roads.isSelected(), paths.isSelected(), rails.isSelected(),
                        areas.isSelected(), buildings.isSelected(), reimport.isSelected());
    }

    private void refreshInfo() {
        // Paths depend on roads, matching resolve, which drops roadPaths when roads is off.
        paths.setEnabled(roads.isSelected());
        Result r = current();
        // confirm repeats this same check, so the Import button and confirm always agree.
        String problem = problem(selection, r, project.originLat, project.originLon);
        importBtn.setEnabled(problem == null);
        est.setText(" ");
        if (problem != null) {
            info.setText(problem);
            // Having no selection is shown muted, as a hint; a real problem is shown in the danger
            // colour.
            info.setForeground(selection == null ? WMTheme.fgMuted() : WMTheme.danger());
            return;
        }
        // r is non-null here, because problem returns a message whenever the selection is null or
        // empty. This is the side of one tile in km at that zoom and latitude; multiplying by the
        // rectangle's tile counts, 3 × 2 tiles of 0.6 km give 1.8 × 1.2 km.
        double tileKm = BaseMap.tileSizeM(r.zoom, r.centerLatLon[0]) / 1000.0;
        info.setText(WMLang.f("pick.selinfo", r.tiles.size(), r.skippedExisting,
                (selection.tx1 - selection.tx0 + 1) * tileKm, (selection.ty1 - selection.ty0 + 1) * tileKm));
        info.setForeground(WMTheme.fg());
        // Stays 0 unless roads or rails are on, which leaves the estimate blank; for example, 30
        // cells are shown as about 60 s.
        int cells = roadCells(r, project.originLat, project.originLon);
        // About 2 s per request: the pause between cells plus the answer.
        if (cells > 0) est.setText(WMLang.f("pick.roads.est", cells, cells * 2));
    }

    private void confirm() {
        try {
            // Checked again here, so a click on a state that has become invalid returns without
            // closing the dialog.
            Result r = current();
            if (problem(selection, r, project.originLat, project.originLon) != null) return;
            // Preferences are written only on a valid confirm. The Result's flags are used, except
            // for paths and reimport, whose raw box states are kept even when roads are off.
            WorldMapPrefs.setAutoRoads(r.autoRoads);
            WorldMapPrefs.setRoadPaths(paths.isSelected());
            WorldMapPrefs.setReimportRoads(reimport.isSelected());
            WorldMapPrefs.setAutoRails(r.autoRails);
            WorldMapPrefs.setAutoAreas(r.autoAreas);
            WorldMapPrefs.setAutoBuildings(r.autoBuildings);
            // result is set before dispose, so getResult returns it once the modal call ends.
            result = r;
            dispose();
        } catch (OutOfMemoryError e) {
            // The dialog stays open so the user can shrink the rectangle.
            info.setText(WMLang.t("pick.err.oom"));
        }
    }

    /** The import that selection s asks for; {@link #problem} says whether it may be added. */
    static Result resolve(BaseMap.Selection s, MapSource src, boolean roads, boolean paths, boolean rails,
                          boolean areas, boolean buildings, boolean reimport) {
        // Static and independent of any dialog state: everything it needs comes from the
        // arguments.
        Result r = new Result();
        r.zoom = s.zoom;
        r.centerLatLon = BaseMap.tileRangeCenterLatLon(s.tx0, s.ty0, s.tx1, s.ty1, s.zoom);
        r.source = src;
        // A null tile list becomes an empty one so callers can use isEmpty; problem separately
        // reports a null newTiles first.
        r.tiles = s.newTiles != null ? s.newTiles : new ArrayList<>();
        r.skippedExisting = (int) s.existing;
        // Tiles already in the base come back only to fetch their roads or rails again.
        r.reimportTiles = reimport && (roads || rails) && s.existingTiles != null
                ? s.existingTiles : new ArrayList<>();
        r.autoRoads = roads;
        // Paths are imported only as a kind of road, so they need roads on.
        r.roadPaths = roads && paths;
        r.autoRails = rails;
        r.autoAreas = areas;
        r.autoBuildings = buildings;
        return r;
    }

    /** Why the selection cannot be added, as the message to show; null when it can. */
    static String problem(BaseMap.Selection s, Result r, double oLat, double oLon) {
        // The checks run in order: no selection, then the source's per-import tile limit, then
        // nothing left to do, then the road request budget, the only one that has to plan cells.
        if (s == null || s.empty()) return WMLang.t("pick.nosel");
        // A null newTiles is reported through the tile-limit message, as is a fresh count above
        // the limit; for example, 600 fresh tiles against a limit of 500.
        if (s.newTiles == null || s.fresh > r.source.maxTilesPerImport())
            return WMLang.f("imp.problem.tiles", s.fresh, r.source.maxTilesPerImport());
        // With no new tiles and nothing to reimport, the whole rectangle already lies in the base;
        // the message key differs when roads or rails are on.
        if (r.tiles.isEmpty() && r.reimportTiles.isEmpty())
            return WMLang.t(r.autoRoads || r.autoRails ? "pick.err.already.roads" : "pick.err.already");
        int cells = roadCells(r, oLat, oLon);
        // Rejects when the planned cells exceed RoadImporter's cap, showing both numbers.
        if (cells > RoadImporter.MAX_CELLS) return WMLang.f("pick.roads.toolarge", cells, RoadImporter.MAX_CELLS);
        return null;
    }

    /** Request cells of the road or rail import r starts, 0 without one. Without an origin the
     *  selection's centre is used, as integrate sets it. */
    static int roadCells(Result r, double oLat, double oLon) {
        if (!r.autoRoads && !r.autoRails) return 0;
        // A copy, so adding the reimport tiles leaves the Result's own list unchanged.
        List<int[]> t = new ArrayList<>(r.tiles);
        t.addAll(r.reimportTiles);
        // NaN in either coordinate marks a project without an origin.
        boolean origin = !Double.isNaN(oLat) && !Double.isNaN(oLon);
        return RoadImporter.planCells(t, r.zoom, RoadImporter.CELL_M,
                origin ? oLat : r.centerLatLon[0], origin ? oLon : r.centerLatLon[1]).size();
    }

    // ------------------------------------------------------------------ live data

    private void scheduleLive() { liveTimer.restart(); }

    private void fetchLive() {
        // The new generation is taken before anything else, so even the early returns below make
        // any request still in flight obsolete.
        int gen = ++liveGen;
        if (!live.isSelected()) { liveItems = List.of(); liveStatus.setText(" "); map.repaint(); return; }
        // At lower view zooms the list is cleared and only a notice is shown; no request is made.
        if (viewZoom < LIVE_MIN_ZOOM) {
            liveItems = List.of();
            liveStatus.setText(WMLang.t("pick.live.toofar"));
            map.repaint();
            return;
        }
        liveStatus.setText(WMLang.t("pick.live.loading"));
        // The visible box in degrees. Screen y grows southward, so the bottom edge gives the south
        // latitude; with a panel height of 560 the box spans cy ± 280 world pixels.
        double s = GeoMath.pxToLat(cy + map.getHeight() / 2.0, viewZoom), n = GeoMath.pxToLat(cy - map.getHeight() / 2.0, viewZoom);
        double w = GeoMath.pxToLon(cx - map.getWidth() / 2.0, viewZoom), e = GeoMath.pxToLon(cx + map.getWidth() / 2.0, viewZoom);
        // Locale.ROOT keeps a dot as the decimal mark in any locale; the values follow the south,
        // west, north, east order the query's bounding box expects.
        String bb = String.format(Locale.ROOT, "%.6f,%.6f,%.6f,%.6f", s, w, n, e);
        // Asks for place nodes, named amenity nodes and named highway ways inside the box, with
        // way geometry inline, at most 300 results and a 15 s server timeout.
        String q = "[out:json][timeout:15];\n(\n  node[\"place\"](" + bb + ");\n  node[\"amenity\"][\"name\"](" + bb
                + ");\n  way[\"highway\"][\"name\"](" + bb + ");\n);\nout geom 300;\n";
        new SwingWorker<List<LiveItem>, Void>() {
            @Override protected List<LiveItem> doInBackground() throws IOException {
                // Posts the query as the form field data to the first of RoadImporter's endpoints.
                byte[] raw = Http.postFormLong(RoadImporter.endpoints().get(0), "data", q, 15_000);
                return parseLive(new String(raw, StandardCharsets.UTF_8));
            }
            @Override protected void done() {
                // Answers to an older view are dropped.
                if (gen != liveGen) return;
                // get rethrows a failure wrapped in another exception, so the cause's message is
                // shown when there is one.
                try {
                    liveItems = get();
                    liveStatus.setText(WMLang.f("pick.live.ok", liveItems.size()));
                } catch (Exception ex) {
                    Throwable t = ex.getCause() != null ? ex.getCause() : ex;
                    liveItems = List.of();
                    liveStatus.setText(WMLang.f("pick.live.err", String.valueOf(t.getMessage())));
                }
                map.repaint();
            }
        }.execute();
    }

    /**
     * Lenient: a missing elements array gives an empty list, entries that are not objects are
     * skipped, and missing coordinates read as 0.
     */
    private static List<LiveItem> parseLive(String json) {
        List<LiveItem> out = new ArrayList<>();
        if (!(Json.parseObject(json).get("elements") instanceof List<?> els)) return out;
        for (Object o : els) {
            if (!(o instanceof Map<?, ?> el)) continue;
            String name = el.get("tags") instanceof Map<?, ?> t ? Json.str(t.get("name"), "") : "";
            // A node becomes a one-point item; a way needs a non-empty inline geometry list and is
            // dropped without one.
            if ("node".equals(el.get("type"))) {
                out.add(new LiveItem(new double[]{Json.num(el.get("lat"), 0)}, new double[]{Json.num(el.get("lon"), 0)}, name));
            } else if (el.get("geometry") instanceof List<?> g && !g.isEmpty()) {
                double[] la = new double[g.size()], lo = new double[g.size()];
                for (int i = 0; i < g.size(); i++) {
                    // A point that is not an object keeps the arrays' default of 0, so lat and lon
                    // always have the geometry's length.
                    if (!(g.get(i) instanceof Map<?, ?> p)) continue;
                    la[i] = Json.num(p.get("lat"), 0);
                    lo[i] = Json.num(p.get("lon"), 0);
                }
                out.add(new LiveItem(la, lo, name));
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ UI helpers

    private static JCheckBox check(String key, boolean on) {
        // Shared styling for every option box: transparent over the themed panel and in the
        // theme's text colour.
        JCheckBox c = new JCheckBox(WMLang.t(key), on);
        c.setOpaque(false);
        c.setForeground(WMTheme.fg());
        c.setFocusable(false);
        return c;
    }

    private static JPanel row(JComponent... cs) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        p.setOpaque(false);
        for (JComponent c : cs) p.add(c);
        return p;
    }

    /**
     * Alignment 0 makes BoxLayout line up every row on the left edge.
     */
    private static JComponent left(JComponent c) { c.setAlignmentX(0f); return c; }

    // ------------------------------------------------------------------ map

    private final class MapPanel extends JPanel {
        /**
         * Pan state: the press point and the view centre at that moment; a drag offsets that
         * stored centre by the mouse movement.
         */
        private Point panFrom;
        private double panCx, panCy;
        /**
         * Start of a selection drag in world fractions; null while no left-button drag is active.
         */
        private double[] dragFrom;

        MapPanel() {
            setBackground(new Color(40, 44, 52));
            setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            MouseAdapter m = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) {
                    // The left button draws a selection, and any other button pans.
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        dragFrom = frac(e.getX(), e.getY());
                        // A press alone starts a new rectangle of zero size at the point,
                        // replacing any earlier selection.
                        sel = new double[]{dragFrom[0], dragFrom[1], dragFrom[0], dragFrom[1]};
                        refreshSelection();
                    } else {
                        panFrom = e.getPoint();
                        panCx = cx;
                        panCy = cy;
                    }
                }
                @Override public void mouseDragged(MouseEvent e) {
                    if (dragFrom != null) {
                        double[] f = frac(e.getX(), e.getY());
                        sel = new double[]{dragFrom[0], dragFrom[1], f[0], f[1]};
                        refreshSelection();
                    } else if (panFrom != null) {
                        // Dragging right moves the centre left, so the map follows the cursor.
                        cx = panCx - (e.getX() - panFrom.x);
                        cy = panCy - (e.getY() - panFrom.y);
                        repaint();
                        scheduleLive();
                    }
                }
                @Override public void mouseReleased(MouseEvent e) {
                    // Both are cleared, so motion without a new press neither selects nor pans.
                    dragFrom = null;
                    panFrom = null;
                }
                @Override public void mouseWheelMoved(MouseWheelEvent e) {
                    // A positive rotation zooms out by one level per notch, and the result is
                    // clamped to 1..19.
                    int z = Math.max(MIN_VIEW_ZOOM, Math.min(MAX_VIEW_ZOOM, viewZoom - e.getWheelRotation()));
                    if (z == viewZoom) return;
                    // The world point under the cursor stays under it.
                    double k = Math.pow(2, z - viewZoom);
                    double ox = e.getX() - getWidth() / 2.0, oy = e.getY() - getHeight() / 2.0;
                    // k rescales world pixels to the new zoom. Zooming from 10 to 11 with the
                    // cursor 100 px right of centre and cx at 5000 gives cx = 5100 × 2 − 100 =
                    // 10100.
                    cx = (cx + ox) * k - ox;
                    cy = (cy + oy) * k - oy;
                    viewZoom = z;
                    repaint();
                    scheduleLive();
                }
            };
            addMouseListener(m);
            addMouseMotionListener(m);
            addMouseWheelListener(m);
        }

        /** Screen point to world fractions (0..1 on both axes). */
        private double[] frac(int x, int y) {
            // Fractions make the selection independent of view and detail zoom; y is clamped to
            // the world's 0..1, and x is left as computed.
            double w = 256.0 * (1L << viewZoom);
            return new double[]{(cx + x - getWidth() / 2.0) / w, Math.max(0, Math.min(1, (cy + y - getHeight() / 2.0) / w))};
        }

        @Override protected void paintComponent(Graphics g0) {
            super.paintComponent(g0);
            Graphics2D g = (Graphics2D) g0;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // n is the number of tiles per axis at this zoom; for example, zoom 3 gives 8.
            int z = viewZoom, n = 1 << z;
            double left = cx - getWidth() / 2.0, top = cy - getHeight() / 2.0;
            // The column range is not clamped, so the world repeats sideways; rows are clamped to
            // 0..n−1 because the Web Mercator grid has no rows past the poles.
            int tx0 = (int) Math.floor(left / 256), tx1 = (int) Math.floor((left + getWidth()) / 256);
            int ty0 = Math.max(0, (int) Math.floor(top / 256)), ty1 = Math.min(n - 1, (int) Math.floor((top + getHeight()) / 256));
            for (int ty = ty0; ty <= ty1; ty++) {
                for (int tx = tx0; tx <= tx1; tx++) {
                    int sx = (int) Math.round(tx * 256 - left), sy = (int) Math.round(ty * 256 - top);
                    // floorMod wraps a column such as −1 to n−1 for the tile request, while sx
                    // keeps the unwrapped screen position.
                    BufferedImage im = tile(z, Math.floorMod(tx, n), ty);
                    // A tile not yet loaded is drawn as a placeholder square; tile() has already
                    // queued its load.
                    if (im != null) g.drawImage(im, sx, sy, 256, 256, null);
                    else { g.setColor(WMTheme.panelAlt()); g.fillRect(sx, sy, 256, 256); }
                }
            }

            // Tiles already in the base.
            BaseMap base = project.base;
            if (!base.isEmpty() && base.zoom >= 0) {
                // Size of one base tile in screen pixels; base zoom 16 seen at view zoom 14 gives
                // 2^−2 × 256 = 64 px.
                double k = Math.pow(2, z - base.zoom) * 256;
                g.setColor(new Color(239, 68, 68, 70));
                for (long key : base.keys()) {
                    double sx = BaseMap.keyX(key) * k - left, sy = BaseMap.keyY(key) * k - top;
                    // Keys that fall off screen are skipped before drawing, but every key is still
                    // visited on each paint.
                    if (sx > getWidth() || sy > getHeight() || sx + k < 0 || sy + k < 0) continue;
                    // At least 1 px, so tiles stay visible when zoomed far out.
                    g.fillRect((int) sx, (int) sy, Math.max(1, (int) Math.ceil(k)), Math.max(1, (int) Math.ceil(k)));
                }
            }

            // Selection: new tiles green, tiles already imported red.
            BaseMap.Selection s = selection;
            if (s != null && !s.empty()) {
                double k = Math.pow(2, z - s.zoom) * 256;
                int x0 = (int) Math.round(s.tx0 * k - left), y0 = (int) Math.round(s.ty0 * k - top);
                // The +1 makes the right and bottom edges include the last tile.
                int x1 = (int) Math.round((s.tx1 + 1) * k - left), y1 = (int) Math.round((s.ty1 + 1) * k - top);
                g.setColor(new Color(34, 197, 94, 70));
                g.fillRect(x0, y0, x1 - x0, y1 - y0);
                // Existing tiles are painted over the green fill in a stronger red.
                if (s.existingTiles != null) {
                    g.setColor(new Color(239, 68, 68, 110));
                    for (int[] t : s.existingTiles)
                        g.fillRect((int) Math.round(t[0] * k - left), (int) Math.round(t[1] * k - top),
                                Math.max(1, (int) Math.ceil(k)), Math.max(1, (int) Math.ceil(k)));
                }
                g.setColor(WMTheme.ok());
                g.setStroke(new BasicStroke(2f));
                g.drawRect(x0, y0, x1 - x0, y1 - y0);
            }

            // Live data: named streets as lines, places and amenities as dots, with names.
            g.setFont(new Font("Arial", Font.BOLD, 11));
            g.setStroke(new BasicStroke(2f));
            for (LiveItem it : liveItems) {
                // m is the point count: one point draws a dot, and more draw a polyline.
                int m = it.lat.length;
                int[] xs = new int[m], ys = new int[m];
                for (int i = 0; i < m; i++) {
                    xs[i] = (int) Math.round(GeoMath.lonToPx(it.lon[i], z) - left);
                    ys[i] = (int) Math.round(GeoMath.latToPx(it.lat[i], z) - top);
                }
                g.setColor(new Color(59, 130, 246, 170));
                if (m > 1) g.drawPolyline(xs, ys, m);
                else g.fillOval(xs[0] - 4, ys[0] - 4, 8, 8);
                if (!it.name.isEmpty()) {
                    g.setColor(new Color(20, 30, 60));
                    // The label sits at the middle point, for example the third of five, offset up
                    // and to the right.
                    g.drawString(it.name, xs[m / 2] + 5, ys[m / 2] - 4);
                }
            }

            g.setFont(new Font("Arial", Font.PLAIN, 10));
            // The current source's attribution is painted in the bottom-right corner on a light
            // box sized to the text.
            String attr = source.attribution();
            int aw = g.getFontMetrics().stringWidth(attr);
            g.setColor(new Color(255, 255, 255, 200));
            g.fillRect(getWidth() - aw - 8, getHeight() - 15, aw + 8, 15);
            g.setColor(Color.DARK_GRAY);
            g.drawString(attr, getWidth() - aw - 4, getHeight() - 4);
        }

        /** A loaded tile, or null while it loads (then a repaint follows) or after it failed. */
        private BufferedImage tile(int z, int x, int y) {
            // The volatile source is read once, so the key and the load use the same source.
            MapSource src = source;
            String key = src.id() + "/" + z + "/" + x + "/" + y;
            BufferedImage im = tiles.get(key);
            // Returns the cached image, or null when the tile failed before or is already loading;
            // only the first call for a key queues a load.
            if (im != null || failed.contains(key) || !pending.add(key)) return im;
            loader.execute(() -> {
                BufferedImage got = null;
                boolean bad = false;
                // Tiles of a zoom or source no longer shown are skipped.
                if (z == viewZoom && src == source) {
                    try { got = MapImporter.loadTile(src, z, x, y); }
                    catch (IOException | RuntimeException e) { bad = true; }
                }
                BufferedImage fin = got;
                boolean fail = bad;
                // State changes go back to the event thread, which owns tiles, pending and failed.
                // A skipped load ends with its key neither cached nor failed, so it is requested
                // again the next time it is drawn.
                SwingUtilities.invokeLater(() -> {
                    pending.remove(key);
                    if (fin != null) tiles.put(key, fin);
                    if (fail) failed.add(key);
                    // Only a success repaints; a failure leaves the placeholder until some other
                    // repaint.
                    if (fin != null) repaint();
                });
            });
            return null;
        }
    }
}
