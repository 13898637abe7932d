package worldmap;

import java.util.prefs.Preferences;

/**
 * Persisted world-map editor preferences (terrain level-of-detail, imagery
 * downscale, last map view, auto-import toggles). Backed by {@link Preferences}
 * so they survive restarts.
 */
public final class WorldMapPrefs {

    private WorldMapPrefs() {}

    /**
     * Stored per user under this package's node; renaming a key below loses any value already
     * saved under the old name.
     */
    private static final Preferences P =
            Preferences.userNodeForPackage(WorldMapPrefs.class);

    /* ---------- Terrain level-of-detail ---------- */

    /** Screen-space tile-split threshold in pixels (default 300). */
    public static int lodPx() { return P.getInt("lod.px", 300); }
    /**
     * No range check is done; any int is stored as given.
     */
    public static void setLodPx(int px) { P.putInt("lod.px", px); }

    /* ---------- Imagery downscale ---------- */

    /** Largest texture edge on import (default 4096). */
    public static int maxTexture() { return P.getInt("import.maxTexture", 4096); }
    /**
     * Stored unchecked; readers get exactly what was put here.
     */
    public static void setMaxTexture(int px) { P.putInt("import.maxTexture", px); }

    /* ---------- Last map view ---------- */

    public static double viewLat()  { return P.getDouble("view.lat", 48.0); }
    public static double viewLon()  { return P.getDouble("view.lon", 10.0); }
    public static int    viewZoom() { return P.getInt("view.zoom", 4); }

    /**
     * Each getter returns its own default until this has been called once.
     */
    public static void setView(double lat, double lon, int zoom) {
        P.putDouble("view.lat", lat);
        P.putDouble("view.lon", lon);
        P.putInt("view.zoom", zoom);
    }

    /* ---------- Live world data ---------- */

    public static boolean liveData() { return P.getBoolean("live.enabled", true); }
    /**
     * Live data defaults to on, unlike the auto-import toggles below, which default to off.
     */
    public static void setLiveData(boolean b) { P.putBoolean("live.enabled", b); }

    /* ---------- Preview camera fly speed (default 20) ---------- */

    public static double previewSpeed() { return P.getDouble("preview.speed", 20.0); }
    public static void setPreviewSpeed(double v) { P.putDouble("preview.speed", v); }

    /* ---------- Auto-import map data (all default off) ---------- */

    public static boolean autoRoads() { return P.getBoolean("roads.auto", false); }
    public static void setAutoRoads(boolean b) { P.putBoolean("roads.auto", b); }

    /** Generate road paths on road import (default off). */
    public static boolean roadPaths() { return P.getBoolean("roads.paths", false); }
    public static void setRoadPaths(boolean b) { P.putBoolean("roads.paths", b); }

    public static boolean autoRails() { return P.getBoolean("rails.auto", false); }
    public static void setAutoRails(boolean b) { P.putBoolean("rails.auto", b); }

    public static boolean autoAreas() { return P.getBoolean("areas.auto", false); }
    public static void setAutoAreas(boolean b) { P.putBoolean("areas.auto", b); }

    public static boolean autoBuildings() { return P.getBoolean("buildings.auto", false); }
    public static void setAutoBuildings(boolean b) { P.putBoolean("buildings.auto", b); }

    /** Road snapping (default on). */
    public static boolean roadSnap() { return P.getBoolean("roads.snap", true); }
    public static void setRoadSnap(boolean b) { P.putBoolean("roads.snap", b); }

    /** Rebuild the road network on import (default off). */
    public static boolean reimportRoads() { return P.getBoolean("roads.reimport", false); }
    public static void setReimportRoads(boolean b) { P.putBoolean("roads.reimport", b); }

    /* ---------- Remembered import choices ---------- */

    public static String lastSourceId() { return P.get("import.lastSource", "eox-s2-2017"); }
    /**
     * The id is stored without checking that a source with that id exists.
     */
    public static void setLastSourceId(String id) { P.put("import.lastSource", id); }
}
