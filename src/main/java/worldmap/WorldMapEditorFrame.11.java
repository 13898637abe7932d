package worldmap;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import utils.Console;
import utils.ConsoleHost;

public final class WorldMapEditorFrame extends JFrame implements ConsoleHost {

    private final WorldMapProject project;
    private final WorldMapCanvasPanel canvasPanel = new WorldMapCanvasPanel();
    /**
     * Field initializers run in declaration order, so canvasPanel must stay declared above this
     * line or getApp() would be called on null.
     */
    private final WorldMapApp app = canvasPanel.getApp();

    private final Console console;
    private DefaultTreeModel treeModel;

    private JToggleButton previewToggle;
    private JButton importAreaBtn;
    private JButton imageBtn;
    private JButton topBtn;
    private JComboBox<MapSource> styleCombo;
    private boolean updatingStyle = false;
    private JPanel speedPanel;
    private JSlider speedSlider;
    private boolean inPreview = false;
    private JLabel hintLabel;
    private final JPanel inspectorHost = new JPanel(inspectorCards);

    private DefaultMutableTreeNode roadsFolder, railsFolder, areasFolder, buildingsFolder;

    private javax.swing.JToggleButton roadToolBtn;
    private JButton stopImportBtn;

    // ---- Road-tool state ----
    private boolean roadToolActive = false;
    private boolean crosswalkPending;

    private String selectedRoadId;
    private int selectedJunction = -1;

    private RoadImporter.Job roadJob;
    /**
     * Keyed by tile key, so a tile queued twice while a job runs is held once and keeps the
     * position of its first insertion.
     */
    private final LinkedHashMap<Long, int[]> pendingRoadTiles = new LinkedHashMap<>();
    private boolean pendingRoadPaths;
    private boolean roadJobRails;
    private final Map<Long, int[]> pendingRailTiles = new LinkedHashMap<>();
    private int pendingRailZoom = -1;
    private boolean pendingRailForce;
    private int pendingRoadZoom = -1;
    private boolean pendingRoadForce;

    // Live road-import progress.
    private long roadImportStartNs;
    private int roadDone, roadTotal, roadCount;
    private Timer roadTimer;

    // ---- Area importer ----

    private AreaImporter.Job areaJob;
    private final LinkedHashMap<Long, int[]> pendingAreaTiles = new LinkedHashMap<>();
    private int pendingAreaZoom = -1;
    private Timer areaTimer;
    private String areaImportStatus = "";

    private String buildingImportStatus = "";

    private String selectedId;

    /**
     * Clearing areaJob first lets updateImportButtons hide the stop button when no other import
     * runs.
     */
    private void areaImportFinished(AreaImporter.Stats t, int failed, boolean cancelled) {
        areaJob = null;
        if (areaTimer != null) { areaTimer.stop(); areaTimer = null; }
        areaImportStatus = "";
        updateImportButtons();
        updateRoadBar();
        treeModel.nodeChanged(areasFolder);
        if (cancelled) {
            console.logInfo(WMLang.f("log.areas.cancelled", t.areas));
            // A cancel also drops anything queued behind the cancelled job.
            pendingAreaTiles.clear();
        } else if (failed > 0) {
            console.logError(0, WMLang.f("log.areas.partial", t.areas, failed));
        } else {
            console.logSuccess(WMLang.f("log.areas.done", t.areas, t.skippedTiny));
        }
        if (t.duplicates > 0 && !cancelled) {
            console.logInfo(WMLang.f("log.areas.dups", t.duplicates));
        }
        if (!pendingAreaTiles.isEmpty() && !cancelled) {
            // The queue is copied and cleared before restarting, so the new call starts from an
            // empty queue and can queue into it again.
            List<int[]> next = new ArrayList<>(pendingAreaTiles.values());
            int zb = pendingAreaZoom;
            pendingAreaTiles.clear();
            startAreaImport(next, zb);
        }
    }

    private void areaImportError(String msg) {
        // "TOO_LARGE" gets a dialog; other messages are logged, with a leading "BLOCK:" prefix (6
        // characters) cut off.
        if (msg.startsWith("TOO_LARGE")) {
            JOptionPane.showMessageDialog(this,
                    WMLang.f("road.toolarge", 150), WMLang.t("tb.area"), JOptionPane.WARNING_MESSAGE);
        } else {
            console.logError(0, WMLang.f("log.areas.blockerr", msg.startsWith("BLOCK:") ? msg.substring(6) : msg));
        }
    }

    private void updateImportButtons() {
        boolean any = roadJob != null || areaJob != null || buildingJob != null;
        stopImportBtn.setVisible(any);
        stopImportBtn.setEnabled(any);
    }

    private List<int[]> missingAreaTiles() {
        List<int[]> out = new ArrayList<>();
        for (long k : project.base.keys()) {
            int x = BaseMap.keyX(k), y = BaseMap.keyY(k);
            // Coverage recorded at another zoom than the base counts for nothing, so every base
            // tile is returned.
            if (project.areaTiles.zoom == project.base.zoom && project.areaTiles.has(x, y)) continue;
            out.add(new int[]{x, y});
        }
        return out;
    }

    private void importAreasForBase() {
        if (project.base.isEmpty()) return;
        List<int[]> tiles = missingAreaTiles();
        if (tiles.isEmpty()) { console.logInfo(WMLang.t("log.areas.uptodate")); return; }
        startAreaImport(tiles, project.base.zoom);
    }

    /** The (x, z) junction chain of every project road with at least two junctions;
     *  handed to the building importer. */
    private List<double[][]> roadPolylines() {
        List<double[][]> out = new ArrayList<>(project.roads.size());
        for (Road r : project.roads) {
            // A road needs at least two junctions to form a line; the junction order is kept.
            if (r.junctions.size() < 2) continue;
            double[][] line = new double[r.junctions.size()][];
            for (int i = 0; i < r.junctions.size(); i++) {
                Road.Junction j = r.junctions.get(i);
                line[i] = new double[] {j.x, j.z};
            }
            out.add(line);
        }
        return out;
    }

    // ---- Building importer ----

    private BuildingImporter.Job buildingJob;
    private final LinkedHashMap<Long, int[]> pendingBuildingTiles = new LinkedHashMap<>();
    private int pendingBuildingZoom = -1;
    private long buildingImportStartNs;
    private int buildingDone, buildingTotal, buildingCount;
    private Timer buildingTimer;

    private void startBuildingImport(List<int[]> tiles, int zb) {
        // Without an origin, or with no tiles, this returns without logging anything.
        if (!project.hasOrigin() || tiles.isEmpty()) return;
        List<int[]> todo = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int[] t : tiles) {
            long k = BaseMap.key(t[0], t[1]);
            // Duplicate tiles in the input are dropped; tiles already covered at this zoom are
            // skipped.
            if (!seen.add(k)) continue;
            if (project.buildingTiles.zoom == zb && project.buildingTiles.has(t[0], t[1])) continue;
            todo.add(t);
        }
        if (todo.isEmpty()) { console.logInfo(WMLang.t("log.buildings.uptodate")); return; }

        // A job is already running, so the tiles are queued instead. The whole queue later
        // restarts at the zoom of the most recent call, even if earlier calls used another zoom.
        if (buildingJob != null) {
            for (int[] t : todo) pendingBuildingTiles.put(BaseMap.key(t[0], t[1]), t);
            pendingBuildingZoom = zb;
            console.logInfo(WMLang.f("log.buildings.queued", pendingBuildingTiles.size()));
            return;
        }

        final java.util.Random rnd = new java.util.Random();
        buildingJob = new BuildingImporter.Job(todo, zb, project.originLat, project.originLon,
                () -> "building_" + Long.toHexString(rnd.nextLong() & 0xFFFFFFFFFFFFL),
                new BuildingImporter.Listener() {
            @Override public void onBatch(List<Building> bs, int done, int total, BuildingImporter.Stats totals) {
                // Listener calls arrive on the worker thread; every one is handed to the event
                // thread before touching project, scene or console.
                SwingUtilities.invokeLater(() -> addImportedBuildings(bs, done, total, totals));
            }
            @Override public void onTiles(Set<Long> ts) {
                SwingUtilities.invokeLater(() -> {
                    // The coverage set holds tiles of one zoom only, so a different zoom discards
                    // what was recorded before.
                    if (project.buildingTiles.zoom != zb) {
                        project.buildingTiles.clear();
                        project.buildingTiles.zoom = zb;
                    }
                    for (long k : ts) project.buildingTiles.add(BaseMap.keyX(k), BaseMap.keyY(k));
                    markDirty();
                });
            }
            @Override public void onFinished(BuildingImporter.Stats t, int failed, boolean cancelled) {
                SwingUtilities.invokeLater(() -> buildingImportFinished(t, failed, cancelled));
            }
            @Override public void onInfo(String m) {
                SwingUtilities.invokeLater(() -> console.logInfo(WMLang.f("log.buildings.block", m)));
            }
            @Override public void onError(String msg) {
                SwingUtilities.invokeLater(() -> buildingImportError(msg));
            }
        });
        // Both are handed over before start(), so the worker sees them from its first step.
        buildingJob.setExisting(project.buildings);
        buildingJob.setRoads(roadPolylines());
        Thread th = new Thread(buildingJob, "worldmap-buildings");
        // Daemon, so a running import never keeps the JVM alive after the window closes.
        th.setDaemon(true);
        th.start();
        buildingImportStatus = WMLang.t("building.import.start");
        buildingImportStartNs = System.nanoTime();
        // Zeroed counters make the status show the waiting text until the first batch lands.
        buildingDone = 0; buildingTotal = 0; buildingCount = 0;
        if (buildingTimer != null) buildingTimer.stop();
        // Ticks once a second on the event thread so the elapsed seconds advance between batches.
        // The null check ignores a tick that runs after the job has finished.
        buildingTimer = new Timer(1000, e -> {
            if (buildingJob != null) { buildingImportStatus = buildingImportStatusText(); updateRoadBar(); }
        });
        buildingTimer.start();
        updateImportButtons();
        updateRoadBar();
        console.logInfo(WMLang.f("log.buildings.start", todo.size()));
    }

    private String buildingImportStatusText() {
        // Whole seconds, truncated: 2_500_000_000 ns gives 2.
        int secs = (int) ((System.nanoTime() - buildingImportStartNs) / 1_000_000_000L);
        return buildingDone == 0
                ? WMLang.f("building.import.wait", secs)
                : WMLang.f("building.import.progress", buildingDone, buildingTotal, buildingCount, secs);
    }

    private void addImportedBuildings(List<Building> buildings, int done, int total,
                                      BuildingImporter.Stats totals) {
        List<Building> copies = new ArrayList<>(buildings.size());
        for (Building b : buildings) {
            while (b.id == null || project.buildingById(b.id) != null) b.id = project.newBuildingId();
            project.buildings.add(b);
            // The project keeps the original and the scene gets a copy.
            copies.add(b.copy());
        }
        // An empty batch still updates the progress counters but leaves the tree and dirty flag
        // alone.
        if (!copies.isEmpty()) {
            for (Building b : copies) app.setBuilding(b);
            rebuildBuildingsNode();
            markDirty();
        }
        buildingDone = done;
        buildingTotal = total;
        buildingCount = totals.buildings;
        buildingImportStatus = buildingImportStatusText();
        updateRoadBar();
    }

    private void buildingImportFinished(BuildingImporter.Stats t, int failed, boolean cancelled) {
        buildingJob = null;
        if (buildingTimer != null) { buildingTimer.stop(); buildingTimer = null; }
        buildingImportStatus = "";
        updateImportButtons();
        updateRoadBar();
        treeModel.nodeChanged(buildingsFolder);
        if (cancelled) {
            console.logInfo(WMLang.f("log.buildings.cancelled", t.buildings));
            pendingBuildingTiles.clear();
        } else if (failed > 0) {
            console.logError(0, WMLang.f("log.buildings.partial", t.buildings, failed));
        } else {
            console.logSuccess(WMLang.f("log.buildings.done", t.buildings));
        }
        if (t.duplicates > 0 && !cancelled) {
            console.logInfo(WMLang.f("log.buildings.dups", t.duplicates));
        }
        if (!pendingBuildingTiles.isEmpty() && !cancelled) {
            List<int[]> next = new ArrayList<>(pendingBuildingTiles.values());
            int zb = pendingBuildingZoom;
            pendingBuildingTiles.clear();
            startBuildingImport(next, zb);
        }
    }

    private void buildingImportError(String msg) {
        if (msg.startsWith("TOO_LARGE")) {
            JOptionPane.showMessageDialog(this, WMLang.f("road.toolarge", 150),
                    WMLang.t("tb.building"), JOptionPane.WARNING_MESSAGE);
        } else {
            console.logError(0, WMLang.f("log.buildings.blockerr", msg.startsWith("BLOCK:") ? msg.substring(6) : msg));
        }
    }

    private List<int[]> missingBuildingTiles() {
        List<int[]> out = new ArrayList<>();
        for (long k : project.base.keys()) {
            int x = BaseMap.keyX(k), y = BaseMap.keyY(k);
            if (project.buildingTiles.zoom == project.base.zoom && project.buildingTiles.has(x, y)) continue;
            out.add(new int[]{x, y});
        }
        return out;
    }

    private void importBuildingsForBase() {
        if (project.base.isEmpty()) return;
        List<int[]> tiles = missingBuildingTiles();
        if (tiles.isEmpty()) { console.logInfo(WMLang.t("log.buildings.uptodate")); return; }
        startBuildingImport(tiles, project.base.zoom);
    }

    private String importStatus = "";

    private String importStatusText() {
        int secs = (int) ((System.nanoTime() - roadImportStartNs) / 1_000_000_000L);
        if (roadJobRails) {
            return roadDone == 0
                    ? WMLang.f("rail.import.wait", secs)
                    : WMLang.f("rail.import.progress", roadDone, roadTotal, roadCount, secs);
        }
        return roadDone == 0
                ? WMLang.f("road.import.wait", secs)
                : WMLang.f("road.import.progress", roadDone, roadTotal, roadCount, secs);
    }

    /** Merge one finished batch of roads into the live scene + tree as it lands. */
    private void addImportedRoads(List<Road> roads, int done, int total, RoadImporter.Stats totals) {
        List<Road> copies = new ArrayList<>(roads.size());
        for (Road r : roads) {
            while (r.id == null || project.roadById(r.id) != null) r.id = project.newRoadId();
            project.roads.add(r);
            copies.add(r.copy());
        }
        if (!copies.isEmpty()) {
            app.addRoads(copies);
            rebuildRoadsNode();
            markDirty();
        }
        roadDone = done;
        roadTotal = total;
        roadCount = totals.roads;
        importStatus = importStatusText();
        updateRoadBar();
    }

    /** A road or rail import ended — launch the next queued import if there is one. */
    private void roadImportFinished(RoadImporter.Stats t, int failed, boolean cancelled) {
        // Snapshot of which kind of import just ended, used for every message below.
        boolean rails = roadJobRails;
        roadJob = null;
        if (roadTimer != null) { roadTimer.stop(); roadTimer = null; }
        updateImportButtons();
        importStatus = "";
        updateRoadBar();
        rebuildRoadsNode();
        treeModel.nodeChanged(roadsFolder);
        treeModel.nodeChanged(railsFolder);
        treeModel.nodeChanged(areasFolder);
        treeModel.nodeChanged(buildingsFolder);
        // A cancel empties both the road and the rail queues.
        if (cancelled) {
            console.logInfo(WMLang.f(rails ? "log.rails.cancelled" : "log.roads.cancelled", t.roads));
            pendingRoadTiles.clear();
            pendingRoadPaths = false;
            pendingRoadForce = false;
            pendingRailTiles.clear();
            pendingRailForce = false;
        } else if (failed > 0) {
            console.logError(0, WMLang.f(rails ? "log.rails.partial" : "log.roads.partial", t.roads, failed));
            // Extra message when a road import produced no roads at all.
            if (t.roads == 0 && !rails) console.logError(0, WMLang.t("log.roads.allfailed"));
        } else if (rails) {
            console.logSuccess(WMLang.f("log.rails.done",
                    t.roads, t.junctions, t.bridges, t.skippedTunnels));
        } else {
            console.logSuccess(WMLang.f("log.roads.done",
                    t.roads, t.junctions, t.crosswalks, t.bridges, t.skippedTunnels));
        }
        if (t.duplicates > 0 && !cancelled) {
            console.logInfo(WMLang.f(rails ? "log.rails.dups" : "log.roads.dups", t.duplicates));
        }
        // Rebuild the roads node once more after a rail import that added ways.
        if (!cancelled && rails && t.roads > 0) rebuildRoadsNode();
        // Queued roads go first; queued rails wait for the next finish of that road import.
        if (!pendingRoadTiles.isEmpty() && !cancelled) {
            List<int[]> next = new ArrayList<>(pendingRoadTiles.values());
            int zb = pendingRoadZoom;
            boolean paths = pendingRoadPaths;
            boolean force = pendingRoadForce;
            pendingRoadTiles.clear();
            pendingRoadPaths = false;
            pendingRoadForce = false;
            startRoadImport(next, zb, paths, force);
        } else if (!pendingRailTiles.isEmpty() && !cancelled) {
            List<int[]> next = new ArrayList<>(pendingRailTiles.values());
            int zb = pendingRailZoom;
            boolean force = pendingRailForce;
            pendingRailTiles.clear();
            pendingRailForce = false;
            startRailImport(next, zb, force);
        }
    }

    private void roadImportError(String msg) {
        if (msg.startsWith("TOO_LARGE")) {
            JOptionPane.showMessageDialog(this,
                    WMLang.f("road.toolarge", 150), WMLang.t("tb.road"), JOptionPane.WARNING_MESSAGE);
        } else {
            console.logError(0, WMLang.f("log.roads.blockerr", msg.startsWith("BLOCK:") ? msg.substring(6) : msg));
        }
    }

    /**
     * Cancels road, area and building imports alike. The button is only disabled here; each finish
     * handler hides it once no job remains.
     */
    private void stopRoadImport() {
        if (roadJob != null)     roadJob.cancel();
        if (areaJob != null)     areaJob.cancel();
        if (buildingJob != null) buildingJob.cancel();
        stopImportBtn.setEnabled(false);
    }

    private void importRoadsForBase() {
        if (project.base.isEmpty()) return;
        List<int[]> tiles = missingRoadTiles();
        if (tiles.isEmpty()) { console.logInfo(WMLang.t("log.roads.uptodate")); return; }
        // YES passes true, NO passes false; CANCEL or closing the dialog aborts.
        int ans = JOptionPane.showConfirmDialog(this,
                WMLang.f("roads.base.paths", tiles.size()), WMLang.t("ctx.roads.import"),
                JOptionPane.YES_NO_CANCEL_OPTION);
        if (ans == JOptionPane.CANCEL_OPTION || ans == JOptionPane.CLOSED_OPTION) return;
        startRoadImport(tiles, project.base.zoom, ans == JOptionPane.YES_OPTION);
    }

    // ---- Scene loading and preview ----

    private void loadRoadsIntoScene() {
        // The scene receives copies of roads, areas and buildings; the project keeps the
        // originals.
        app.setProjectRoot(project.root);
        List<Road> copies = new ArrayList<>(project.roads.size());
        for (Road r : project.roads) copies.add(r.copy());
        app.setRoads(copies);
        List<Area> acopies = new ArrayList<>(project.areas.size());
        for (Area a : project.areas) acopies.add(a.copy());
        app.setAreas(acopies);
        List<Building> bcopies = new ArrayList<>(project.buildings.size());
        for (Building b : project.buildings) bcopies.add(b.copy());
        app.setBuildings(bcopies);
        if (!copies.isEmpty()) console.logInfo(WMLang.f("log.roads.loaded", copies.size()));
        if (!acopies.isEmpty()) console.logInfo(WMLang.f("log.areas.loaded", acopies.size()));
        if (!bcopies.isEmpty()) console.logInfo(WMLang.f("log.buildings.loaded", bcopies.size()));
    }

    private void setPreview(boolean on) {
        // Returns early when already in the requested state, so repeated calls neither re-log nor
        // reset the selection.
        if (on == inPreview) return;
        inPreview = on;
        if (previewToggle.isSelected() != on) previewToggle.setSelected(on);
        previewToggle.setText(WMLang.t(on ? "tb.preview.exit" : "tb.preview"));
        previewToggle.setBackground(on ? new Color(170, 60, 50) : new Color(40, 120, 70));
        speedPanel.setVisible(on);
        hintLabel.setText(WMLang.t(on ? "status.help.preview" : "status.help"));
        // The draw tool is stopped before editing controls are disabled.
        if (on && roadToolActive) stopDrawTool();
        setEditingEnabled(!on);
        if (on) {
            crosswalkPending = false;
            // Entering preview clears road and layer selection in the scene, the tree and the
            // inspector.
            if (selectedRoadId != null) {
                selectedRoadId = null; selectedJunction = -1;
                app.setRoadSelection(null, -1);
                selectRoadInTree(null);
            }
            selectedId = null;
            selectInTree(null);
            app.selectLayer(null);
            refreshInspector();
            // The current slider value is pushed on entry so preview starts at the shown speed.
            app.setPreviewSpeed(speedFromSlider(speedSlider.getValue()));
        }
        app.setPreview(on);
        canvasPanel.focusCanvas();
        console.logInfo(WMLang.t(on ? "log.preview.on" : "log.preview.off"));
    }

    private void setEditingEnabled(boolean on) {
        importAreaBtn.setEnabled(on);
        imageBtn.setEnabled(on);
        topBtn.setEnabled(on);
        styleCombo.setEnabled(on);
        roadToolBtn.setEnabled(on);
        setEnabledRecursive(inspectorHost, on);
    }

    /**
     * Container.setEnabled does not reach child components, so each one is set in turn.
     */
    private static void setEnabledRecursive(java.awt.Component c, boolean on) {
        c.setEnabled(on);
        if (c instanceof java.awt.Container k)
            for (java.awt.Component ch : k.getComponents()) setEnabledRecursive(ch, on);
    }

    // ---- Base map ----

    private void applyBase() {
        BaseMap b = project.base;
        // A negative zoom is treated like an empty base.
        if (b.isEmpty() || b.zoom < 0) { app.clearBase(); return; }
        if (!project.hasOrigin()) {
            // No origin yet: anchor it at the centre of the base tiles' bounding box.
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
            for (long k : b.keys()) {
                minX = Math.min(minX, BaseMap.keyX(k)); maxX = Math.max(maxX, BaseMap.keyX(k));
                minY = Math.min(minY, BaseMap.keyY(k)); maxY = Math.max(maxY, BaseMap.keyY(k));
            }
            double[] c = BaseMap.tileRangeCenterLatLon(minX, minY, maxX, maxY, b.zoom);
            project.originLat = c[0];
            project.originLon = c[1];
        }
        // Fall back to the first style when the stored one is unknown.
        MapSource style = MapSources.byId(project.renderStyle);
        // The stored id is replaced by the first style's id when unknown, so the project always
        // ends up with a known style.
        if (style == null) { style = MapSources.all().get(0); project.renderStyle = style.id(); }
        // The style sent to the scene is effectiveStyle(), not necessarily the one just looked up.
        style = effectiveStyle();
        app.setBase(new BaseView.Config(project.originLat, project.originLon, b.zoom,
                new HashSet<>(b.keys()), style));
    }

    private void loadBase() {
        if (project.base.isEmpty()) return;
        console.logInfo(WMLang.f("log.base.loading", project.base.size()));
        applyBase();
    }

    /** Switch the tile style: remember it in the project and refresh the base layer,
     *  the attribution and the inspector. */
    private void changeStyle(MapSource m) {
        // Choosing the current style again does nothing, so the project is not marked dirty.
        if (m.id().equals(project.renderStyle)) return;
        project.renderStyle = m.id();
        applyBase();
        refreshAttribution();
        refreshInspector();
        markDirty();
        console.logInfo(WMLang.f("log.style", WMLang.styleName(m)));
    }

    /** Select a style in the combo with updatingStyle set while it changes. */
    private void setStyleCombo(MapSource m) {
        // The flag lets code reading updatingStyle tell this change from a user pick; finally
        // resets it even if setSelectedItem throws.
        updatingStyle = true;
        try { styleCombo.setSelectedItem(m); }
        finally { updatingStyle = false; }
    }

}
