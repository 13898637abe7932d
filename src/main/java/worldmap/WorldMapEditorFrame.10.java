package worldmap;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

import utils.Console;
import utils.ConsoleHost;

public final class WorldMapEditorFrame extends JFrame implements ConsoleHost {

    // data
    private final WorldMapProject project;

    // viewport
    private final WorldMapCanvasPanel canvasPanel = new WorldMapCanvasPanel();
    private final WorldMapApp app = canvasPanel.getApp();

    private JTree         tree;

    // shared widgets
    private final Console     console;

    private boolean inPreview = false;

    private JLabel    hintLabel;

    private int selectedAreaPoint = -1;
    private int selectedBuildingPoint = -1;
    private int selectedOpeningIndex = -1;

    private boolean roadToolArea;
    private boolean roadToolBuilding;
    private boolean roadToolRail;

    private JButton       confirmRoadBtn;
    private JButton       stopImportBtn;

    private boolean          roadToolActive = false;

    private int   drawPoints = 0;

    private String selectedRoadId;
    private int selectedJunction = -1;

    private void updateRoadBar() {
        if (roadToolActive) {
            if (roadToolBuilding)  roadInfoBar.setText(WMLang.f("building.draw.info", drawPoints));
            else if (roadToolArea) roadInfoBar.setText(WMLang.f("area.draw.info", drawPoints));
            else roadInfoBar.setText(WMLang.f("road.draw.info", drawPoints,
                    (int) Math.round(drawCurvature * 100)));
            // These minimums (3 for buildings and areas, 2 for roads and rails) must stay in step
            // with the checks in confirmRoad.
            confirmRoadBtn.setEnabled(drawPoints >= (roadToolBuilding ? 3
                                                  : roadToolArea ? 3 : 2));
        } else {
            String rr = importStatus == null ? "" : importStatus;
            String ar = areaImportStatus == null ? "" : areaImportStatus;
            String br = buildingImportStatus == null ? "" : buildingImportStatus;
            // Joins the non-blank statuses with "  ·  ". For example, road "A", area "" and
            // building "B" give "A  ·  B".
            String combined = rr.isBlank() ? ar : (ar.isBlank() ? rr : rr + "  ·  " + ar);
            combined = combined.isBlank() ? br : (br.isBlank() ? combined : combined + "  ·  " + br);
            // A single space instead of an empty string keeps a line of text in the label, so the
            // bar keeps its height.
            roadInfoBar.setText(combined.isBlank() ? " " : combined);
        }
    }

    private String   importStatus = "";

    private void confirmRoad() {
        if (!roadToolActive) return;
        if (roadToolBuilding) { if (drawPoints < 3) { console.logInfo(WMLang.t("log.building.need3")); return; } }
        else if (roadToolArea) { if (drawPoints < 3) { console.logInfo(WMLang.t("log.area.need3")); return; } }
        else { if (drawPoints < 2) { console.logInfo(WMLang.t("log.road.need2")); return; } }
        app.drawConfirm();
    }

    private void cancelRoadDraw() {
        // A pending crosswalk placement is cancelled first and nothing else happens. Cancel with
        // drawn points drops the points. Cancel with no points leaves the draw tool.
        if (crosswalkPending) {
            crosswalkPending = false;
            app.setTool(WorldMapApp.Tool.SELECT, null);
            hintLabel.setText(WMLang.t("status.help"));
            return;
        }
        if (roadToolActive && drawPoints > 0) app.drawCancel();
        else if (roadToolActive) stopDrawTool();
    }

    // the same key repeated within 150 ms is ignored, so confirm/delete can't run twice.
    private long lastKeyNs;

    private String lastKey;

    private void roadKey(String k) {
        long now = System.nanoTime();
        // Only a repeat of the same key within 150 ms (150,000,000 ns) is dropped. A different key
        // always passes and becomes the new reference.
        if (k.equals(lastKey) && now - lastKeyNs < 150_000_000L) return;
        lastKey = k;
        lastKeyNs = now;

        switch (k) {
            case "confirm": confirmRoad(); break;
            case "undo":   if (roadToolActive) app.drawUndo();        break;
            case "cancel":  cancelRoadDraw(); break;
            case "delete": {
                Building sb = selectedBuilding();
                // Delete goes to the first selection found: building, then area, then road. It
                // does nothing while drawing or in preview. Inside a building, an opening wins
                // over a point, and a point wins over the whole building.
                if (sb != null && !roadToolActive && !inPreview) {
                    if (selectedOpeningIndex >= 0) deleteOpening();
                    else if (selectedBuildingPoint >= 0) deleteBuildingPoint();
                    else deleteBuilding(sb);
                    break;
                }
                Area sa = selectedArea();
                if (sa != null && !roadToolActive && !inPreview) {
                    if (selectedAreaPoint >= 0) deleteAreaPoint(); else deleteArea(sa);
                    break;
                }
                Road sr = selectedRoad();
                if (sr != null && !roadToolActive && !inPreview) {
                    if (selectedJunction >= 0) deleteJunction(); else deleteRoad(sr);
                }
                break;
            }
        }
    }

    private double    drawCurvature = 0.5;

    private boolean crosswalkPending = false;

    private JLabel    roadInfoBar;

    /** Lowest unused "{@code Road N}" / "{@code Rail N}" default — matches the user's language via
     *  {@link worldmap.WMLang} (see {@code road.default} / {@code rail.default}). */
    private String uniqueRoadName() {
        String base = WMLang.t(roadToolRail ? "rail.default" : "road.default");
        Set<String> used = new HashSet<>();
        for (Road r : project.roads) used.add(r.name);
        int n = 1;
        while (used.contains(base + " " + n)) n++;
        return base + " " + n;
    }

    private void createRoad(List<double[]> js) {
        Road r = new Road(project.newRoadId());
        r.name = uniqueRoadName();
        r.applyDefaults(roadToolRail ? Road.Kind.RAIL : Road.Kind.TERTIARY, false);
        for (double[] j : js) r.junctions.add(new Road.Junction(j[0], j[1], j[2], j[3]));
        project.roads.add(r);
        app.setRoad(r.copy());
        rebuildRoadsNode();
        markDirty();
        console.logSuccess(WMLang.f(r.kind.isRail() ? "log.rail.created" : "log.road.created", r.name, r.junctions.size()));
    }

    private void deleteRoad(Road r) {
        int ans = JOptionPane.showConfirmDialog(this,
                WMLang.f("road.delete.confirm", r.name),
                WMLang.t("insp.road.delete"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Cancel and closing the dialog both leave the road in place.
        if (ans != JOptionPane.OK_OPTION) return;
        project.roads.remove(r);
        app.removeRoad(r.id);
        if (r.id.equals(selectedRoadId)) { selectedRoadId = null; selectedJunction = -1; }
        rebuildRoadsNode();
        refreshInspector();
        markDirty();
    }

    private void renameRoad(Road r) {
        String n = JOptionPane.showInputDialog(this, WMLang.t("ctx.rename"), r.name);
        // A null result means the dialog was cancelled. Blank names are rejected and the name is
        // stored trimmed. Duplicate names are accepted.
        if (n == null || n.trim().isEmpty()) return;
        r.name = n.trim();
        roadChanged(r);
        if (r.id.equals(selectedRoadId)) refreshInspector();
        rebuildRoadsNode();
    }

    private void showRoadMenu(Road r, int x, int y) {
        JPopupMenu m = new JPopupMenu();
        addItem(m, WMLang.t("ctx.rename"), () -> renameRoad(r));
        addItem(m, WMLang.t("ctx.focus"), () -> app.focusRoad(r.id));
        m.addSeparator();
        addItem(m, WMLang.t("ctx.delete"), () -> deleteRoad(r));
        m.show(tree, x, y);
    }

    private void showRoadsFolderMenu(int x, int y) {
        JPopupMenu m = new JPopupMenu();
        addItem(m, WMLang.t("ctx.roads.import"), this::importRoadsForBase);
        // Indices 0 and 1 depend on the order of the addItem calls. Adding a separator or an item
        // before them would enable the wrong entry.
        m.getComponent(0).setEnabled(!project.base.isEmpty() && !missingRoadTiles().isEmpty());
        addItem(m, WMLang.t("ctx.roads.deleteall"), this::deleteAllRoads);
        m.getComponent(1).setEnabled(roadCount() > 0);
        m.show(tree, x, y);
    }

    private void showRailsFolderMenu(int x, int y) {
        JPopupMenu m = new JPopupMenu();
        addItem(m, WMLang.t("ctx.rails.import"), this::importRailsForBase);
        m.getComponent(0).setEnabled(!project.base.isEmpty() && !missingRailTiles().isEmpty());
        addItem(m, WMLang.t("ctx.rails.deleteall"), this::deleteAllRails);
        m.getComponent(1).setEnabled(railCount() > 0);
        m.show(tree, x, y);
    }

    private void deleteAllRoads() { deleteAllOfClass(false); }

    private void deleteAllRails() { deleteAllOfClass(true); }

    /** Removes every road (or every rail) in one pass. */
    private void deleteAllOfClass(boolean rail) {
        int count = rail ? railCount() : roadCount();
        if (count == 0) return;
        int ans = JOptionPane.showConfirmDialog(this,
                WMLang.f(rail ? "rails.deleteall.confirm" : "roads.deleteall.confirm", count),
                WMLang.t(rail ? "ctx.rails.deleteall" : "ctx.roads.deleteall"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (ans != JOptionPane.OK_OPTION) return;
        // Only entries whose kind matches the rail flag go, so deleting all roads keeps every rail
        // and the reverse.
        project.roads.removeIf(r -> r.kind.isRail() == rail);
        // Forget the imported tiles too, so "Import Roads" re-fetches instead of claiming the
        // base is still covered.
        if (rail) project.railTiles.clear(); else project.roadTiles.clear();
        // The scene is reloaded from the project list rather than edited one road at a time.
        loadRoadsIntoScene();
        // The selection is cleared only when the selected road was among those removed.
        if (selectedRoadId != null && project.roadById(selectedRoadId) == null) {
            selectedRoadId = null;
            selectedJunction = -1;
            app.setRoadSelection(null, -1);
        }
        rebuildRoadsNode();
        refreshInspector();
        markDirty();
        console.logInfo(WMLang.f(rail ? "log.rails.deleted" : "log.roads.deleted", count));
    }

    private void startCrosswalkPlacement() {
        Road r = selectedRoad();
        if (r == null) return;
        crosswalkPending = true;
        app.setTool(WorldMapApp.Tool.PLACE_CROSSWALK, r.id);
        hintLabel.setText(WMLang.t("status.help.crosswalk"));
        canvasPanel.focusCanvas();
    }

    private boolean chooseRoadTexture(Road r) {
        String key = importTextureFile();
        if (key == null) return false;
        r.texture = key;
        roadChanged(r);
        fillRoadInspector(r);
        return true;
    }

    /** Copies a loose image into the textures folder and returns its {@code file:} key. */
    private String importTextureFile() {
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter(
                WMLang.t("insp.road.tex.filter"), "png", "jpg", "jpeg"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return null;
        File src = fc.getSelectedFile();
        try {
            // ImageIO.read returns null when no installed reader can decode the file, so an
            // unreadable image is rejected before anything is copied.
            if (ImageIO.read(src) == null)
                throw new IOException(WMLang.t("insp.road.tex.bad"));
            File dir = project.texturesDir();
            dir.mkdirs();
            // Every character outside letters, digits, '.', '_' and '-' becomes '_'. For example,
            // "my tex (1).png" becomes "my_tex__1_.png".
            String base = src.getName().replaceAll("[^A-Za-z0-9._-]", "_");
            File dst = new File(dir, base);
            // On a name clash it tries "1_a.png", then "2_a.png", and so on. The counter always
            // prefixes the sanitized base name, so prefixes never pile up.
            for (int n = 1; dst.exists(); n++) dst = new File(dir, n + "_" + base);
            Files.copy(src.toPath(), dst.toPath());
            return "file:textures/" + dst.getName();
        } catch (IOException | RuntimeException ex) {
            JOptionPane.showMessageDialog(this, String.valueOf(ex.getMessage()),
                    WMLang.t("insp.road.texture"), JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    // ------------------------------------------------------------------ rail import

    /** Base tiles whose rail fetch has not been done yet (at the current base zoom). */
    private List<int[]> missingRailTiles() {
        List<int[]> out = new ArrayList<>();
        for (long k : project.base.keys()) {
            int x = BaseMap.keyX(k), y = BaseMap.keyY(k);
            // If the stored zoom differs from the base zoom, every base tile counts as missing, so
            // a zoom change means a full re-fetch.
            if (project.railTiles.zoom != project.base.zoom || !project.railTiles.has(x, y))
                out.add(new int[]{x, y});
        }
        return out;
    }

    private void importRailsForBase() {
        if (project.base.isEmpty()) return;
        List<int[]> tiles = missingRailTiles();
        if (tiles.isEmpty()) { console.logInfo(WMLang.t("log.rails.uptodate")); return; }
        startRailImport(tiles, project.base.zoom, false);
    }

    /** Base tiles whose road fetch has not been done yet (at the current base zoom). */
    private List<int[]> missingRoadTiles() {
        List<int[]> out = new ArrayList<>();
        for (long k : project.base.keys()) {
            int x = BaseMap.keyX(k), y = BaseMap.keyY(k);
            if (project.roadTiles.zoom != project.base.zoom || !project.roadTiles.has(x, y))
                out.add(new int[]{x, y});
        }
        return out;
    }

    private RoadImporter.Job roadJob;

    private final LinkedHashMap<Long, int[]> pendingRoadTiles = new LinkedHashMap<>();

    private boolean pendingRoadPaths;

    private boolean roadJobRails;

    private final Map<Long, int[]> pendingRailTiles = new LinkedHashMap<>();

    private int pendingRailZoom = -1;

    private boolean pendingRailForce;

    private int pendingRoadZoom = -1;

    private boolean pendingRoadForce;

    private void startRoadImport(List<int[]> tiles, int zb, boolean paths) {
        startRoadImport(tiles, zb, paths, false);
    }

    private void startRoadImport(List<int[]> tiles, int zb, boolean paths, boolean force) {
        startImportJob(tiles, zb, paths, force, false);
    }

    private void startRailImport(List<int[]> tiles, int zb, boolean force) {
        startImportJob(tiles, zb, false, force, true);
    }

    private void startImportJob(List<int[]> tiles, int zb, boolean paths, boolean force,
                                boolean rails) {
        if (!project.hasOrigin() || tiles.isEmpty()) return;
        BaseMap done = rails ? project.railTiles : project.roadTiles;
        List<int[]> todo = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int[] t : tiles) {
            long k = BaseMap.key(t[0], t[1]);
            // Duplicate tiles in the request are dropped before anything else.
            if (!seen.add(k)) continue;
            // a forced re-import still never fetches the same tile twice in one pass.
            if (!force && done.zoom == zb && done.has(t[0], t[1])) continue;
            todo.add(t);
        }
        if (todo.isEmpty()) { console.logInfo(WMLang.t(rails ? "log.rails.uptodate" : "log.roads.uptodate")); return; }
        // Roads and rails share the single roadJob slot. A rail request made while a road job runs
        // waits in its own queue, and the reverse. Queued tiles are keyed by tile key, so repeated
        // requests merge. The zoom is overwritten by the latest request, while force and paths
        // stay set once any request asked for them.
        if (roadJob != null) {
            if (rails) {
                for (int[] t : todo) pendingRailTiles.put(BaseMap.key(t[0], t[1]), t);
                pendingRailZoom = zb;
                pendingRailForce |= force;
                console.logInfo(WMLang.f("log.rails.queued", pendingRailTiles.size()));
            } else {
                for (int[] t : todo) pendingRoadTiles.put(BaseMap.key(t[0], t[1]), t);
                pendingRoadZoom = zb;
                pendingRoadPaths |= paths;
                pendingRoadForce |= force;
                console.logInfo(WMLang.f("log.roads.queued", pendingRoadTiles.size()));
            }
            return;
        }
        roadJobRails = rails;

        final boolean doPaths = paths;
        Random rnd = new Random();
        roadJob = new RoadImporter.Job(todo, zb, project.originLat, project.originLon,
                doPaths,
                () -> "road_" + Long.toHexString(rnd.nextLong() & 0xFFFFFFFFFFFFL),
                new RoadImporter.Listener() {
                    @Override public void onBatch(List<Road> roads, int d, int t, RoadImporter.Stats s) {
                        // The listener runs on the worker thread. Each callback is handed to the
                        // Swing event thread because it touches the project and Swing components.
                        SwingUtilities.invokeLater(() -> addImportedRoads(roads, d, t, s));
                    }
                    @Override public void onTiles(Set<Long> keys) {
                        SwingUtilities.invokeLater(() -> {
                            // The first tile report at a new zoom wipes the tiles recorded at the
                            // old zoom. "done" is the project's own tile set, so the update goes
                            // straight to the project.
                            if (done.zoom != zb) { done.clear(); done.zoom = zb; }
                            for (long k : keys) done.add(BaseMap.keyX(k), BaseMap.keyY(k));
                            markDirty();
                        });
                    }
                    @Override public void onFinished(RoadImporter.Stats s, int fail, boolean cancelled) {
                        SwingUtilities.invokeLater(() -> roadImportFinished(s, fail, cancelled));
                    }
                    @Override public void onInfo(String msg) {
                        SwingUtilities.invokeLater(() -> console.logInfo(WMLang.f("log.roads.block", msg)));
                    }
                    @Override public void onError(String msg) {
                        SwingUtilities.invokeLater(() -> roadImportError(msg));
                    }
                });

        roadJob.setRails(rails);
        roadJob.setExisting(project.roads);
        Thread th = new Thread(roadJob, rails ? "worldmap-rails" : "worldmap-roads");
        // As a daemon thread, the import does not keep the JVM running once the window exits.
        th.setDaemon(true);
        th.start();

        importStatus = WMLang.t(rails ? "rail.import.start" : "road.import.start");
        roadImportStartNs = System.nanoTime();
        roadDone = 0; roadTotal = 0; roadCount = 0;
        if (roadTimer != null) roadTimer.stop();
        // The timer refreshes the status every second, so the elapsed seconds keep counting even
        // between batches. Timer callbacks run on the event thread.
        roadTimer = new Timer(1000, e -> {
            // Ticks after the job has been cleared do nothing.
            if (roadJob == null) return;
            importStatus = importStatusText();
            updateRoadBar();
        });
        roadTimer.start();

        stopImportBtn.setVisible(true);
        stopImportBtn.setEnabled(true);
        updateRoadBar();
        console.logInfo(WMLang.f("log.roads.start", todo.size()));
    }


    // ------------------------------------------------------------------ area import


    private long roadImportStartNs;

    private int  roadDone, roadTotal, roadCount;

    private Timer roadTimer;

    private AreaImporter.Job areaJob;

    private final LinkedHashMap<Long, int[]> pendingAreaTiles = new LinkedHashMap<>();

    private int pendingAreaZoom = -1;

    private void startAreaImport(List<int[]> tiles, int zb) {
        if (!project.hasOrigin() || tiles.isEmpty()) return;
        List<int[]> todo = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int[] t : tiles) {
            long k = BaseMap.key(t[0], t[1]);
            if (!seen.add(k)) continue;
            // Area imports have no force option, so tiles already fetched at this zoom are always
            // skipped.
            if (project.areaTiles.zoom == zb && project.areaTiles.has(t[0], t[1])) continue;
            todo.add(t);
        }
        if (todo.isEmpty()) { console.logInfo(WMLang.t("log.areas.uptodate")); return; }
        // areaJob is separate from roadJob, so an area import can run alongside a road or rail
        // import.
        if (areaJob != null) {
            // A job is already running: queue the tiles and say so.
            for (int[] t : todo) pendingAreaTiles.put(BaseMap.key(t[0], t[1]), t);
            pendingAreaZoom = zb;
            console.logInfo(WMLang.f("log.areas.queued", pendingAreaTiles.size()));
            return;
        }
        Random rnd = new Random();
        areaJob = new AreaImporter.Job(todo, zb, project.originLat, project.originLon,
                () -> "area_" + Long.toHexString(rnd.nextLong() & 0xFFFFFFFFFFFFL),
                new AreaImporter.Listener() {
                    @Override public void onBatch(List<Area> areas, int d, int t, AreaImporter.Stats s) {
                        SwingUtilities.invokeLater(() -> addImportedAreas(areas, d, t, s));
                    }
                    @Override public void onTiles(Set<Long> keys) {
                        SwingUtilities.invokeLater(() -> {
                            if (project.areaTiles.zoom != zb) { project.areaTiles.clear(); project.areaTiles.zoom = zb; }
                            for (long k : keys) project.areaTiles.add(BaseMap.keyX(k), BaseMap.keyY(k));
                            markDirty();
                        });
                    }
                    @Override public void onFinished(AreaImporter.Stats s, int fail, boolean cancelled) {
                        SwingUtilities.invokeLater(() -> areaImportFinished(s, fail, cancelled));
                    }
                    @Override public void onInfo(String msg) {
                        SwingUtilities.invokeLater(() -> console.logInfo(WMLang.f("log.areas.block", msg)));
                    }
                    @Override public void onError(String msg) {
                        SwingUtilities.invokeLater(() -> areaImportError(msg));
                    }
                });
        areaJob.setExisting(project.areas);
        Thread th = new Thread(areaJob, "worldmap-areas");
        th.setDaemon(true);
        th.start();

        areaImportStatus = WMLang.t("area.import.start");
        areaImportStartNs = System.nanoTime();
        areaDone = 0; areaTotal = 0; areaCount = 0;
        if (areaTimer != null) areaTimer.stop();
        areaTimer = new Timer(1000, e -> {
            if (areaJob == null) return;
            areaImportStatus = areaImportStatusText();
            updateRoadBar();
        });
        areaTimer.start();

        updateImportButtons();
        updateRoadBar();
        console.logInfo(WMLang.f("log.areas.start", todo.size()));
    }

    private long areaImportStartNs;

    private int  areaDone, areaTotal, areaCount;

    private Timer areaTimer;

    private String areaImportStatus = "";

    private String buildingImportStatus = "";

    /** Live status: a wait message until the first batch, then progress, area count and seconds. */
    private String areaImportStatusText() {
        // Elapsed time is truncated to whole seconds. For example, 2,500,000,000 ns shows as 2.
        int secs = (int) ((System.nanoTime() - areaImportStartNs) / 1_000_000_000L);
        // Until the first batch reports progress, only the wait message with seconds is shown.
        return areaDone == 0
                ? WMLang.f("area.import.wait", secs)
                : WMLang.f("area.import.progress", areaDone, areaTotal, areaCount, secs);
    }

    private void addImportedAreas(List<Area> areas, int done, int total, AreaImporter.Stats totals) {
        List<Area> copies = new ArrayList<>(areas.size());
        for (Area a : areas) {
            while (a.id == null || project.areaById(a.id) != null) a.id = project.newAreaId();
            project.areas.add(a);
            // The scene gets copies made here. Later changes to the project's area do not reach
            // the scene until setArea is called again.
            copies.add(a.copy());
        }
        // The tree and the dirty flag change only when the batch has areas, but the progress
        // fields below update on every batch.
        if (!copies.isEmpty()) {
            for (Area a : copies) app.setArea(a);
            rebuildAreasNode();
            markDirty();
        }
        areaDone = done;
        areaTotal = total;
        areaCount = totals.areas;
        areaImportStatus = areaImportStatusText();
        updateRoadBar();
    }

}
