/*
 * Holds every setting of a 3D map project in public mutable fields and converts them to and from
 * map3d.json in the project root. load starts from a default instance and overwrites each field
 * the JSON supplies, clamping numbers to fixed ranges and falling back to defaults for missing or
 * malformed values. save rebuilds the JSON from the fields, writes base-specific sections only for
 * the matching base type, and swaps the result in through a temporary file. Static helpers read
 * and rewrite the base_map line of project.yml, which supplies the base when map3d.json is absent
 * or names none.
 */
package map3d;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import worldmap.Json;

/** The on-disk model of a 3D Map project folder. */
public final class Map3DProject {
    /**
     * Written under the "format" key of every saved file.
     */
    public static final int FORMAT = 1;
    public static final String MAP_FILE = "map3d.json";
    public static final String PROJECT_TYPE = "map-3d";

    public static final double DEFAULT_GRID_SIZE = 1.0;
    public static final int DEFAULT_GRID_CELLS = 200;
    /**
     * Packed as 0xRRGGBB; saved through colorHex as a lowercase "#rrggbb" string.
     */
    public static final int DEFAULT_SKY = 0x9EC4E6;
    public static final String BASE_DIR = "base";
    public static final int DEFAULT_QUALITY = 1;

    public final File root;
    public String name;

    /**
     * Stays AIR when neither map3d.json nor project.yml names a base.
     */
    public BaseMapType base = BaseMapType.AIR;
    /** Path of the map source; empty when the base has none. */
    public String baseSource = "";
    /** Copy-import source still waiting to be imported, or null. */
    public String basePendingImport = null;

    /** 3D-export quality preset, -1 to 3. */
    public int quality = DEFAULT_QUALITY;
    /** LOD distance thresholds: full detail within {@link #lodDetailM}, simplified to
        {@link #lodMidM}, coarse to {@link #lodFarM} (0 = unlimited). */
    public double lodDetailM = 350;
    /**
     * On load the mid distance is raised to at least the detail distance, and a positive far
     * distance to at least the mid one.
     */
    public double lodMidM = 1500;
    public double lodFarM = 8000;

    public boolean showGround = true;
    public boolean showBuildings = true;
    public String groundStyle = "";
    /**
     * Clamped to 0..2000 on load.
     */
    public int groundDetailPx = 0;

    /** Procedural terrain parameters (used when {@link #base} is {@link BaseMapType#PROCEDURAL}). */
    public TerrainParams terrain = new TerrainParams();
    /** Terrain mesh resolution, 0 to 3. */
    public int terrainQuality = 1;
    /**
     * Saved only when the base is PROCEDURAL; other bases load it back as true.
     */
    public boolean showWater = true;

    /** When true, a procedural terrain is kept alongside any other base. */
    public boolean terrainLayer = false;

    public boolean gridVisible = true;
    public double gridSize = DEFAULT_GRID_SIZE;
    public int gridCells = DEFAULT_GRID_CELLS;
    public boolean axesVisible = true;
    public int skyColor = DEFAULT_SKY;

    /**
     * Replaced with a new array by load and resetCamera rather than changed in place.
     */
    public double[] camTarget = {0, 0, 0};
    public double camDistance = 30;
    public double camYawDeg = 45;
    public double camPitchDeg = 35;
    public double flySpeedKmh = 60;

    /**
     * On save these are written before foreignObjects, so a file with unparsed entries between
     * parsed ones gets them regrouped: all parsed objects first, then the preserved ones.
     */
    public final List<MapObject> objects = new ArrayList<>();
    /** Objects that couldn't be parsed: preserved verbatim, written back untouched. */
    public final List<Object> foreignObjects = new ArrayList<>();

    /** Ids of base-map parts the user hid. */
    public final Set<String> hiddenBaseParts = new LinkedHashSet<>();
    /** The base-map transform; identity by default. */
    public double[] basePos = {0, 0, 0};
    /**
     * Four components with identity 0,0,0,1; load passes the stored value through
     * MapObject.Xf.normalize.
     */
    public double[] baseRot = {0, 0, 0, 1};
    public double[] baseScale = {1, 1, 1};

    /**
     * Sets only root and name; every other field keeps the defaults declared above.
     */
    public Map3DProject(File root, String name) {
        this.root = root;
        this.name = name;
    }

    public File mapFile() { return new File(root, MAP_FILE); }
    public File baseDir() { return new File(root, BASE_DIR); }

    /** Whether the camera sits at the default framing. */
    public boolean cameraIsDefault() {
        // The camera reports its angles through floats (45 comes back as 45.0000002), so each
        // value is compared within a small tolerance.
        return near(camTarget[0], 0) && near(camTarget[1], 0) && near(camTarget[2], 0)
            && near(camDistance, 30) && near(camYawDeg, 45) && near(camPitchDeg, 35);
    }

    /**
     * A tolerance of 0.001 accepts 45.0000002 as 45.
     */
    private static boolean near(double a, double b) { return Math.abs(a - b) < 1e-3; }

    /**
     * Restores exactly the values cameraIsDefault tests; flySpeedKmh is left as it is.
     */
    public void resetCamera() {
        camTarget = new double[] {0, 0, 0};
        camDistance = 30;
        camYawDeg = 45;
        camPitchDeg = 35;
    }

    // ------------------------------------------------------------------ load

    public static Map3DProject load(File root, String fallbackName) throws IOException {
        // Building the default instance first means any key absent from the JSON simply keeps its
        // default.
        Map3DProject p = new Map3DProject(root, fallbackName);
        File f = p.mapFile();
        // With no map3d.json the base comes from project.yml and nothing is written.
        if (!f.isFile()) {
            p.base = readBaseFromYml(root);
            return p; // valid project with defaults; first save materialises map3d.json
        }
        Map<String, Object> m;
        // Json parse errors arrive as IllegalArgumentException and are rethrown as IOException
        // prefixed with the file name; read errors propagate unchanged.
        try {
            m = Json.parseObject(Files.readString(f.toPath(), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new IOException("map3d.json: " + e.getMessage(), e);
        }
        p.name = Json.str(m.get("name"), fallbackName);
        // The whole base section is optional; without it every base-related field keeps its
        // default.
        if (m.get("base") instanceof Map<?, ?> b) {
            p.base = BaseMapType.fromId(Json.str(b.get("type"), null));
            p.baseSource = Json.str(b.get("source"), "");
            p.basePendingImport = Json.str(b.get("pendingImport"), null);
            if (b.get("ground") instanceof Map<?, ?> g) {
                p.showGround = Json.bool(g.get("visible"), true);
                p.groundStyle = Json.str(g.get("style"), "");
                // clamp turns a non-finite value into the low bound, so a NaN here becomes 0.
                p.groundDetailPx = (int) clamp(Json.integer(g.get("detailPx"), 0), 0, 2000);
            }
            if (b.get("lod") instanceof Map<?, ?> l) {
                // Order matters: detail is clamped first and then bounds mid, and mid bounds far.
                // Example: detail 2000 and mid 1000 load as 2000 and 2000; far -5 or 0 loads as 0
                // (unlimited); far 500 is raised to mid.
                p.quality = (int) clamp(Json.integer(l.get("quality"), 1), -1, 3);
                p.lodDetailM = clamp(Json.num(l.get("detail"), 350), 50, 100000);
                p.lodMidM = clamp(Json.num(l.get("mid"), 1500), p.lodDetailM, 200000);
                double far = Json.num(l.get("far"), 8000);
                p.lodFarM = far <= 0 ? 0 : clamp(far, p.lodMidM, 1000000);
            }
            p.showBuildings = Json.bool(b.get("buildings"), true);
            if (b.get("terrain") instanceof Map<?, ?> tm) {
                // Reads into fresh params and sanitizes them, so values from the file never bypass
                // sanitize.
                p.terrain = new TerrainParams().fromJson(tm).sanitize();
            }
            p.terrainQuality = (int) clamp(Json.integer(b.get("terrainQuality"), 1), 0, 3);
            p.showWater = Json.bool(b.get("water"), true);
        }
        // Read from the top level, not from the base section.
        p.terrainLayer = Json.bool(m.get("terrainLayer"), false);
        if (m.get("view") instanceof Map<?, ?> v) {
            p.gridVisible = Json.bool(v.get("grid"), true);
            p.gridSize = clamp(Json.num(v.get("gridSize"), DEFAULT_GRID_SIZE), 0.01, 10000);
            p.gridCells = (int) clamp(Json.integer(v.get("gridCells"), DEFAULT_GRID_CELLS), 2, 2000);
            p.axesVisible = Json.bool(v.get("axes"), true);
            // A missing or malformed colour string yields DEFAULT_SKY.
            p.skyColor = parseColor(Json.str(v.get("sky"), null), DEFAULT_SKY);
        }
        if (m.get("camera") instanceof Map<?, ?> c) {
            // The target is replaced only by a list of exactly three entries; each non-finite
            // entry becomes 0.
            if (c.get("target") instanceof List<?> t && t.size() == 3) {
                p.camTarget = new double[] {finite(t.get(0)), finite(t.get(1)), finite(t.get(2))};
            }
            p.camDistance = clamp(Json.num(c.get("distance"), 30), 0.1, 1000000);
            // Yaw is taken as stored, without the clamping applied to pitch.
            p.camYawDeg = Json.num(c.get("yaw"), 45);
            p.camPitchDeg = clamp(Json.num(c.get("pitch"), 35), -89, 89);
            p.flySpeedKmh = clamp(Json.num(c.get("speedKmh"), 60), 1, 5000);
        }
        // A map entry that MapObject.fromJson accepts becomes an object; anything else, including
        // a non-map entry or a rejected map, is kept verbatim for save to write back.
        if (m.get("objects") instanceof List<?> objs) {
            for (Object o : objs) {
                MapObject mo = o instanceof Map<?, ?> om ? MapObject.fromJson(om) : null;
                if (mo != null) p.objects.add(mo);
                else p.foreignObjects.add(o);
            }
        }
        // The base section is read a second time for the editing state; only string entries are
        // kept, and duplicates collapse in the set.
        if (m.get("base") instanceof Map<?, ?> baseSection) {
            if (baseSection.get("hiddenParts") instanceof List<?> hp)
                for (Object h : hp) if (h instanceof String hs) p.hiddenBaseParts.add(hs);
            if (baseSection.get("transform") instanceof Map<?, ?> bt) {
                p.basePos = vec3(bt.get("pos"), p.basePos);
                // Needs exactly four finite numbers, otherwise the current identity value is kept.
                p.baseRot = MapObject.Xf.normalize(vec(bt.get("rot"), 4, p.baseRot));
                p.baseScale = vec3(bt.get("scale"), p.baseScale);
            }
        }
        return p;
    }

    // ------------------------------------------------------------------ save

    public void save() throws IOException {
        // LinkedHashMap keeps insertion order, so keys iterate in the order they are put here.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("format", FORMAT);
        m.put("type", PROJECT_TYPE);
        m.put("name", name);

        Map<String, Object> b = new LinkedHashMap<>();
        b.put("type", base.id);
        // Source, ground, LOD, buildings, hidden parts and transform are written only for
        // WORLD_MAP, so for any other base they load back as defaults after a save.
        if (base == BaseMapType.WORLD_MAP) {
            b.put("dir", BASE_DIR);
            b.put("source", baseSource == null ? "" : baseSource);
            if (basePendingImport != null) b.put("pendingImport", basePendingImport);
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("visible", showGround);
            g.put("style", groundStyle == null ? "" : groundStyle);
            g.put("detailPx", groundDetailPx);
            b.put("ground", g);
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("quality", quality);
            l.put("detail", lodDetailM);
            l.put("mid", lodMidM);
            l.put("far", lodFarM);
            b.put("lod", l);
            b.put("buildings", showBuildings);
            // Base-map edits: hidden parts + the transform.
            if (!hiddenBaseParts.isEmpty()) b.put("hiddenParts", new ArrayList<>(hiddenBaseParts));
            // An identity transform is omitted, and load then leaves the defaults in place.
            if (!baseTransformIsIdentity()) {
                Map<String, Object> bt = new LinkedHashMap<>();
                bt.put("pos", List.of(basePos[0], basePos[1], basePos[2]));
                bt.put("rot", List.of(baseRot[0], baseRot[1], baseRot[2], baseRot[3]));
                bt.put("scale", List.of(baseScale[0], baseScale[1], baseScale[2]));
                b.put("transform", bt);
            }
        } else if (base == BaseMapType.PROCEDURAL) {
            // The procedural branch writes its own folder name, the terrain parameters, mesh
            // quality and water flag.
            b.put("dir", "terrain");
            b.put("terrain", (terrain == null ? new TerrainParams() : terrain).toJson());
            b.put("terrainQuality", terrainQuality);
            b.put("water", showWater);
        }
        m.put("base", b);
        // The optional layer is written only for non-procedural bases.
        if (terrainLayer && base != BaseMapType.PROCEDURAL) m.put("terrainLayer", true);

        Map<String, Object> v = new LinkedHashMap<>();
        v.put("grid", gridVisible);
        v.put("gridSize", gridSize);
        v.put("gridCells", gridCells);
        v.put("axes", axesVisible);
        v.put("sky", colorHex(skyColor));
        m.put("view", v);

        Map<String, Object> c = new LinkedHashMap<>();
        c.put("target", List.of(camTarget[0], camTarget[1], camTarget[2]));
        c.put("distance", camDistance);
        c.put("yaw", camYawDeg);
        c.put("pitch", camPitchDeg);
        c.put("speedKmh", flySpeedKmh);
        m.put("camera", c);

        List<Object> ol = new ArrayList<>();
        for (MapObject mapObject : objects) ol.add(mapObject.toJson());
        ol.addAll(foreignObjects);
        m.put("objects", ol); // always materialised, even empty

        // Creates the root when needed, so save works on a folder that does not yet exist.
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create folder: " + root);
        File out = mapFile();
        // Writing to map3d.json.tmp first means a failure during the write leaves the previous
        // map3d.json as it was.
        File tmp = new File(root, MAP_FILE + ".tmp");
        Files.writeString(tmp.toPath(), Json.write(m), StandardCharsets.UTF_8);
        try {
            // Atomic replacement is tried first; if that move throws an IOException, a plain
            // replacing move is used instead.
            Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicNotSupported) {
            Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ------------------------------------------------------------------ project.yml

    /** Writes a project.yml for a fresh 3D project. */
    public static void writeProjectYml(File root, String name, String version, String author,
    String description, BaseMapType base) throws IOException {
        // Values are appended as given, without quoting; a blank version becomes "1.0", a blank
        // author "me", and a null description an empty string.
        StringBuilder sb = new StringBuilder();
        sb.append("project: ").append(name).append('\n');
        sb.append("version: ").append(version == null || version.isBlank() ? "1.0" : version).append('\n');
        sb.append("author: ").append(author == null || author.isBlank() ? "me" : author).append('\n');
        sb.append("description: ").append(description == null ? "" : description).append('\n');
        sb.append('\n');
        sb.append("type: ").append(PROJECT_TYPE).append('\n');
        sb.append('\n');
        sb.append("map3d:\n");
        sb.append("  map_file: ").append(MAP_FILE).append('\n');
        sb.append("  base_map: ").append(base.id).append('\n');
        // Replaces any existing project.yml in the root.
        Files.writeString(new File(root, "project.yml").toPath(), sb.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Tries base.type in map3d.json; a missing file, a missing base section or any exception while
     * reading falls back to project.yml.
     */
    public static BaseMapType readBase(File root) {
        try {
            File f = new File(root, MAP_FILE);
            if (f.isFile()) {
                Map<String, Object> m = Json.parseObject(Files.readString(f.toPath(), StandardCharsets.UTF_8));
                if (m.get("base") instanceof Map<?, ?> b) return BaseMapType.fromId(Json.str(b.get("type"), null));
            }
        } catch (Exception ignored) {}
        return readBaseFromYml(root);
    }

    /** Line-based reader of the {@code base_map:} key, without a YAML parser. */
    private static BaseMapType readBaseFromYml(File root) {
        try {
            // The first trimmed line starting with base_map: wins, and the rest of that line is
            // passed to fromId as is; a missing file or any read error yields AIR.
            for (String line : Files.readAllLines(new File(root, "project.yml").toPath(), StandardCharsets.UTF_8)) {
                String t = line.trim();
                if (t.startsWith("base_map:")) {
                    return BaseMapType.fromId(t.substring("base_map:".length()));
                }
            }
        } catch (Exception ignored) {}
        return BaseMapType.AIR;
    }

    /** Rewrites just the base-map line, appending a map3d section when there is none. */
    public static void updateYmlBase(File root, BaseMapType base) throws IOException {
        File f = new File(root, "project.yml");
        // Without a project.yml nothing is created.
        if (!f.isFile()) return;
        List<String> lines = new ArrayList<>(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
        boolean done = false;
        for (int i = 0; i < lines.size(); i++) {
            String t = lines.get(i).trim();
            if (t.startsWith("base_map:")) {
                // Keeps the indentation before the key and replaces only the value; every matching
                // line is rewritten.
                lines.set(i, lines.get(i).substring(0, lines.get(i).indexOf("base_map:")) + "base_map: " + base.id);
                done = true;
            }
        }
        // The appended section has only the base_map line, no map_file line.
        if (!done) {
            lines.add("map3d:");
            lines.add("  base_map: " + base.id);
        }
        Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
    }

    /** Whether the base-map transform is the identity (omitted from the file then). */
    public boolean baseTransformIsIdentity() {
        // Exact comparisons, unlike the tolerance in cameraIsDefault.
        return basePos[0] == 0 && basePos[1] == 0 && basePos[2] == 0
            && baseRot[0] == 0 && baseRot[1] == 0 && baseRot[2] == 0
            && baseScale[0] == 1 && baseScale[1] == 1 && baseScale[2] == 1;
    }

    /** A subfolder of the project root. */
    public File assetsDir(String kind) { return new File(root, kind); }

    // --------------------------------------------------------------- helpers

    private static double[] vec3(Object o, double[] def) { return vec(o, 3, def); }

    /**
     * Accepts only a list of exactly n entries that are all finite numbers; otherwise returns a
     * copy of def, so the caller never shares the default array. Example: [1, "x", 3] gives def.
     */
    private static double[] vec(Object o, int n, double[] def) {
        if (o instanceof List<?> l && l.size() == n) {
            double[] v = new double[n];
            for (int i = 0; i < n; i++) {
                double d = Json.num(l.get(i), Double.NaN);
                if (!Double.isFinite(d)) return def.clone();
                v[i] = d;
            }
            return v;
        }
        return def.clone();
    }

    static String colorHex(int rgb) {
        // Masking drops any bits above the low 24, so 0xFF9EC4E6 is written as "#9ec4e6";
        // Locale.ROOT keeps the output locale-independent.
        return String.format(Locale.ROOT, "#%06x", rgb & 0xFFFFFF);
    }

    /**
     * Accepts six hex digits with or without a leading '#', surrounding spaces trimmed; "#abc" or
     * "zzzzzz" return def.
     */
    static int parseColor(String s, int def) {
        if (s == null) return def;
        String h = s.trim();
        if (h.startsWith("#")) h = h.substring(1);
        if (h.length() != 6) return def;
        try { return Integer.parseInt(h, 16); } catch (NumberFormatException e) { return def; }
    }

    /**
     * Missing or non-finite values become 0.
     */
    private static double finite(Object o) { double d = Json.num(o, 0); return Double.isFinite(d) ? d : 0; }

    /**
     * Any non-finite value, including positive infinity, returns lo; for example a NaN gridSize
     * loads as 0.01.
     */
    private static double clamp(double v, double lo, double hi) {
        if (!Double.isFinite(v)) return lo;
        return Math.max(lo, Math.min(hi, v));
    }
}
