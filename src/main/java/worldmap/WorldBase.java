package worldmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A read-only World Map source — either a World Map project
 * ({@code world.json}) or a {@code .vj} scene ({@code scene.json}).
 *
 * <p>On top of the shared model this holds the viewer's own indices: road
 * curves, area triangulations, the 200 m square-cell grids and a four-cell
 * block grid that feeds the far hull.  The indices are built lazily in
 * {@link #prepare}.
 */
public final class WorldBase {

    public static final double CELL = 200.0;
    public static final int FAR_CELLS = 4;

    public static final String WORLD_FILE = "world.json";
    public static final String SCENE_FILE = "scene.json";
    public static final String SOURCE_INFO = "source.json";

    /** Mesh groups: ground, building tier, road structures. */
    public static final char GROUND = 'G';
    public static final char BUILDING = 'B';
    public static final char STRUCTURE = 'S';

    public final File dir;

    private String name = "World";
    private double originLat = Double.NaN, originLon = Double.NaN;

    // ---- model (read at parse time) -----------------------------------------
    private final List<Road> roads = new ArrayList<Road>();
    private final List<Area> areas = new ArrayList<Area>();
    private final List<Building> buildings = new ArrayList<Building>();

    /** Ground tiles, {@link BaseMap#key}-encoded, at {@link #groundZoom}. */
    private int groundZoom = -1;
    private final Set<Long> groundTiles = new LinkedHashSet<Long>();

    /** {@link MapSources} id the ground tiles are rendered with. */
    private String groundStyle = "eox-s2-2017";

    /** True when the ground tiles came from the project rather than being synthesized. */
    private boolean groundFromProject = false;

    /** Format this world was read from: {@code "world-map"} ({@code world.json})
     *  or {@code "vj"} ({@code scene.json}). */
    private String sourceKind = "";

    // ---- derived on prepare -------------------------------------------------

    private volatile boolean prepared = false;
    private final Map<String, RoadCurve> curves = new HashMap<String, RoadCurve>();
    private final RoadJunctions.Index junctions = new RoadJunctions.Index();
    /** Rail roads, checked for level crossings when a road is built. */
    private final List<Road> rails = new ArrayList<Road>();
    private final Map<Long, List<Road>> roadCells = new HashMap<Long, List<Road>>();
    private final Map<Long, List<Area>> areaCells = new HashMap<Long, List<Area>>();
    private final Map<Long, List<Building>> buildingCells = new HashMap<Long, List<Building>>();
    /** far block → number of data cells in it. */
    private final Map<Long, int[]> farOf = new HashMap<Long, int[]>();
    private double[] bounds;

    private final Map<String, int[]> areaTris = new ConcurrentHashMap<String, int[]>();
    private final Map<String, BufferedImage> images = new ConcurrentHashMap<String, BufferedImage>();
    private final Map<String, double[]> avgColors = new ConcurrentHashMap<String, double[]>();

    // ---- depth-bias bands ---------------------------------------------------
    //
    // Road surfaces get one band per Road.Kind.level() tier, junction patches
    // sit 4 units off their road's band, areas are banded by layer, and
    // markings use their own deep band.
    static final float UNITS_BALLAST = -16f;  // rail/tram bed + ballast
    static final float UNITS_MARKS = -110f;     // markings / symbols
    public static final float UNITS_FLAT_LOD = -20f;  // mid/far flat road hull
    /**
     * Tier 0 gives -24 and tier 1 gives -32, with patches 4 units further at -28 and -36. Ballast
     * at -16 lies outside every surface band, and markings at -110 lie beyond them.
     */
    static float unitsSurface(int tier) { return -(24 + 8 * tier); }
    static float unitsPatch(int tier) { return unitsSurface(tier) - 4f; }   // junction patches
    /**
     * Layers are clamped to 0..3, giving -2, -5, -8 and -11.
     */
    static float unitsLayer(int layer) { return -(2 + 3 * Math.max(0, Math.min(3, layer))); }

    /**
     * Levels 0–2 give tier 0 and levels 3–5 give tier 1.
     */
    static int tier(Road.Kind k) { return k.level() / 3; }

    // ---- shading ------------------------------------------------------------
    //
    // Vertex colours carry baked shading against a fixed world key light.

    /** XZ weights of the key light for walls. */
    private static final double SUN_X = 0.55;
    private static final double SUN_Z = 0.83;

    /** Normalized world-space key light. */
    private static final double[] SUN = norm(0.45, 0.8, 0.4);
    /** Darkening factor at the foot of a wall. */
    private static final double AO_BASE = 0.82;
    private static double[] norm(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        return new double[]{x / l, y / l, z / l};
    }

    /** Vertex grey for a wall whose outward XZ direction is (nx,nz):
     *  0.7 facing away from the light up to 1.0 facing it. */
    static double wallShade(double nx, double nz) {
        // Because of the absolute value, a wall and the wall facing the other way get the same
        // grey. A normal along (0.55, 0.83) gives about 0.997, and one perpendicular to it gives
        // 0.70.
        return 0.70 + 0.30 * Math.abs(nx * SUN_X + nz * SUN_Z);
    }

    /** Grey factor for a sloped face with unit normal (nx,ny,nz):
     *  the key light on a 72 % floor. */
    static double slopeShade(double nx, double ny, double nz) {
        // The absolute value makes the normal's sign irrelevant. A level face with normal (0, 1,
        // 0) gives about 0.944.
        double d = Math.abs(nx * SUN[0] + ny * SUN[1] + nz * SUN[2]);
        return 0.72 + 0.28 * d;
    }

    // ---- grid helpers -------------------------------------------------------

    public static long key(int cx, int cz) { return ((long) cx << 32) | (cz & 0xffffffffL); }
    /**
     * The arithmetic shift restores the sign of cx.
     */
    public static int keyX(long k) { return (int) (k >> 32); }
    /**
     * Narrowing to int keeps only the low 32 bits, which restores cz with its sign.
     */
    public static int keyZ(long k) { return (int) k; }
    /**
     * Floor, not a cast, so negative coordinates land in negative cells: -0.5 m gives cell -1,
     * 199.9 m gives 0 and 200 m gives 1.
     */
    public static int cellOf(double v) { return (int) Math.floor(v / CELL); }
    /**
     * floorDiv keeps blocks aligned for negative cells: cells -4..-1 form block -1, where plain
     * division would put -3..-1 in block 0.
     */
    public static int farOf(int cell) { return Math.floorDiv(cell, FAR_CELLS); }

    public String name() { return name; }
    public boolean hasOrigin() { return !Double.isNaN(originLat) && !Double.isNaN(originLon); }
    public double originLat() { return originLat; }
    public double originLon() { return originLon; }

    public int roadCount() { return roads.size(); }
    public int areaCount() { return areas.size(); }
    public int buildingCount() { return buildings.size(); }
    public String sourceKind() { return sourceKind; }
    public int groundZoom() { return groundZoom; }
    public Set<Long> groundTiles() { return Collections.unmodifiableSet(groundTiles); }
    public String groundStyle() { return groundStyle; }

    /** Whether the ground tiles came from the project rather than being synthesized. */
    public boolean groundFromProject() { return groundFromProject; }

    public double[] bounds() { return bounds == null ? null : bounds.clone(); }
    public boolean isPrepared() { return prepared; }



    /** True if {@code f} is a world.json, scene.json or .vj file, or a directory holding one of the JSON files. */
    public static boolean isSource(File f) {
        if (f == null || !f.exists()) return false;
        if (f.isDirectory()) return new File(f, WORLD_FILE).isFile() || new File(f, SCENE_FILE).isFile();
        String n = f.getName().toLowerCase(Locale.ROOT);
        // A .vj file is recognized by its extension alone. Its contents are checked only on
        // import.
        return n.equals(WORLD_FILE) || n.equals(SCENE_FILE) || n.endsWith(".vj");
    }

// =============================================================================
// Copy a source into a viewable worldmap directory with its own
// world.json/scene.json.  A .vj is expanded into the same flat layout a
// world-map directory already has (scene.json + loose assets), so the viewer
// reads it identically and a single key never has to address "inside a zip".
// =============================================================================

    public static void importInto(File src, File destDir, Consumer<String> progress) throws IOException {
        Consumer<String> log = progress == null ? s -> {} : progress;
        if (src == null || !src.exists()) throw new IOException("Source not found: " + src);
        // The destination is wiped before anything is validated, so a failed import leaves it
        // empty or partly filled.
        deleteTree(destDir);
        if (!destDir.mkdirs() && !destDir.isDirectory()) throw new IOException("Cannot create " + destDir);

        String kind;
        if (src.isFile() && src.getName().toLowerCase(Locale.ROOT).endsWith(".vj")) {
            log.accept("unzip " + src.getName());
            unzipVj(src, destDir);
            kind = "vj";
        } else {
            // A world.json or scene.json given as a file is resolved through its parent folder.
            // Texture paths are also taken relative to that folder.
            File root = src.isDirectory() ? src : src.getParentFile();
            // When both files exist, world.json wins, matching the order used by open.
            File world = new File(root, WORLD_FILE), scene = new File(root, SCENE_FILE);
            if (world.isFile()) { log.accept("copy world.json");
                Files.copy(world.toPath(), new File(destDir, WORLD_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
                kind = "world-map";
            } else if (scene.isFile()) {
                Files.copy(scene.toPath(), new File(destDir, SCENE_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
                kind = "vj";
            } else throw new IOException("Not a World Map project or .vj scene: " + src);

            // Textures referenced as "file:<relative path>" are copied in under the
            // same relative path so the viewer resolves them locally; anything
            // missing or outside the source folder is skipped.
            File mainFile = new File(destDir, world.isFile() ? WORLD_FILE : SCENE_FILE);
            if (!fileContains(mainFile, "\"file:")) { writeSourceInfo(destDir, src, kind); return; }
            // Parses the copy with the full open path, including ground synthesis, only to collect
            // texture keys. Nothing from this instance is kept.
            WorldBase tmp = WorldBase.open(destDir);
            Set<String> keys = new LinkedHashSet<String>();
            for (Road r : tmp.roads) keys.add(r.texture);
            for (Area a : tmp.areas) keys.add(a.texture);
            for (Building b : tmp.buildings) { keys.add(b.wall.texture); keys.add(b.roof.texture); }
            int copied = 0;
            String rootCanon = root.getCanonicalPath();
            for (String k : keys) {
                if (k == null || !k.startsWith("file:")) continue;
                String rel = k.substring("file:".length());
                File f = new File(root, rel).getCanonicalFile();
                // The separator is appended so a sibling folder whose name starts with the root's
                // name does not pass the prefix test.
                if (!f.getPath().startsWith(rootCanon + File.separator) || !f.isFile()) continue;   // stay inside the source
                File out = new File(destDir, rel);
                out.getParentFile().mkdirs();
                Files.copy(f.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                copied++;
            }
            if (copied > 0) log.accept("textures " + copied);
        }

        writeSourceInfo(destDir, src, kind);
    }

    /** Record what was imported (kind + where it came from). */
    private static void writeSourceInfo(File destDir, File src, String kind) throws IOException {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("kind", kind);
        info.put("from", src.getAbsolutePath());
        info.put("importedAt", System.currentTimeMillis());
        Files.writeString(new File(destDir, SOURCE_INFO).toPath(), Json.write(info), StandardCharsets.UTF_8);
    }

    /** True iff the file contains {@code needle} — chunked, so a huge
     *  {@code scene.json} is never held whole just to decide whether it
     *  carries any {@code "file:"} refs. */
    private static boolean fileContains(File f, String needle) throws IOException {
        byte[] nd = needle.getBytes(StandardCharsets.UTF_8);
        byte[] buf = new byte[1 << 20];          // 1 MB
        // Keep the last nd.length - 1 bytes of each chunk for the next pass. For the 6-byte needle
        // "\"file: that is 5 bytes, so a chunk ending in "\"fil followed by one starting with e:
        // still matches.
        int keep = nd.length - 1, have = 0;
        try (InputStream in = Files.newInputStream(f.toPath())) {
            int r;
            // New data is read in after the carried tail. have never exceeds keep, so the
            // requested length stays positive, and the loop ends only when read returns -1.
            while ((r = in.read(buf, have, buf.length - have)) > 0) {
                int n = have + r;
                outer:
                for (int i = 0; i + nd.length <= n; i++) {
                    for (int j = 0; j < nd.length; j++) if (buf[i + j] != nd[j]) continue outer;
                    return true;
                }
                have = Math.min(keep, n);        // carry a tail so a needle on a read boundary still matches
                System.arraycopy(buf, n - have, buf, 0, have);
            }
        }
        return false;
    }

    /** Expand a {@code .vj} into {@code destDir}: {@code scene.json} → {@code scene.json}
     *  and {@code assets/…} → {@code …}.  Path-traversal safe. */
    private static void unzipVj(File zip, File destDir) throws IOException {
        // The trailing separator makes the prefix test reject a sibling such as "dest2" as well as
        // "../" and absolute entry names.
        String canon = destDir.getCanonicalPath() + File.separator;
        boolean scene = false;
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                // Backslashes are normalized first, so entries written with Windows separators
                // match "scene.json" and "assets/".
                String n = e.getName().replace('\\', '/');
                String rel;
                if (n.equals("scene.json")) { rel = "scene.json"; scene = true; }
                else if (n.startsWith("assets/")) rel = n.substring("assets/".length());
                else continue;
                File out = new File(destDir, rel);
                if (!out.getCanonicalPath().startsWith(canon)) continue;     // block ../ and absolute escapes
                out.getParentFile().mkdirs();
                // Copies only the current entry's bytes and does not close the zip stream, so the
                // loop can move on to the next entry.
                Files.copy(zis, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Checked after extraction, so a .vj without scene.json still leaves its assets in destDir
        // before this throws.
        if (!scene) throw new IOException("Invalid .vj: scene.json missing");
    }

    /** Read the {@code source.json} written by {@link #importInto} (empty if absent/unreadable). */
    public static Map<String, Object> sourceInfo(File dir) {
        try {
            File f = new File(dir, SOURCE_INFO);
            // Any failure, including malformed JSON, falls through to an empty map. The caller
            // always receives a new, mutable map.
            if (f.isFile()) return Json.parseObject(Files.readString(f.toPath(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
        return new LinkedHashMap<String, Object>();
    }

    // =============================================================================
    // open — pick the format, fill the shared model
    // =============================================================================

    public static WorldBase open(File dir) throws IOException {
        WorldBase w = new WorldBase(dir);
        File world = new File(dir, WORLD_FILE), scene = new File(dir, SCENE_FILE);
        if (world.isFile()) {
            WorldMapProject p = WorldMapProject.load(dir, dir.getName());
            w.sourceKind = "world-map";
            w.name = p.name;
            w.originLat = p.originLat;
            w.originLon = p.originLon;
            w.roads.addAll(p.roads);
            w.areas.addAll(p.areas);
            w.buildings.addAll(p.buildings);
            if (!p.base.isEmpty() && p.base.zoom >= 0) {
                w.groundZoom = p.base.zoom;
                w.groundTiles.addAll(p.base.keys());
                w.groundFromProject = true;
                // The tile-range centre stands in for a missing origin. Without some origin,
                // ground tiles could not be placed in metres.
                if (!w.hasOrigin()) {                          // no origin: centre on the tile range
                    // The -1 starting maxima assume tile coordinates are never negative.
                    int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
                    for (long k : p.base.keys()) {
                        minX = Math.min(minX, BaseMap.keyX(k)); maxX = Math.max(maxX, BaseMap.keyX(k));
                        minY = Math.min(minY, BaseMap.keyY(k)); maxY = Math.max(maxY, BaseMap.keyY(k));
                    }
                    double[] c = BaseMap.tileRangeCenterLatLon(minX, minY, maxX, maxY, p.base.zoom);
                    w.originLat = c[0]; w.originLon = c[1];
                }
            }
            // An unknown style id keeps the default.
            if (MapSources.byId(p.renderStyle) != null) w.groundStyle = p.renderStyle;
        } else if (scene.isFile()) {
            Map<String, Object> m;
            try { m = Json.parseObject(Files.readString(scene.toPath(), StandardCharsets.UTF_8)); }
            catch (IllegalArgumentException e) { throw new IOException("scene.json: " + e.getMessage(), e); }
            w.sourceKind = "vj";
            w.name = Json.str(m.get("name"), dir.getName());
            w.originLat = Json.num(m.get("originLat"), Double.NaN);
            w.originLon = Json.num(m.get("originLon"), Double.NaN);
            // readList drops entries that are not objects, throw, or parse to null. One bad road,
            // area or building never fails the whole open.
            readList(m.get("roads"), o -> { Road r = Road.fromJson(o); if (r != null) w.roads.add(r); });
            readList(m.get("areas"), o -> { Area a = Area.fromJson(o); if (a != null) w.areas.add(a); });
            readList(m.get("buildings"), o -> { Building b = Building.fromJson(o); if (b != null) w.buildings.add(b); });
        } else {
            throw new IOException("No world.json or scene.json in " + dir);
        }
        // Bounds are computed before synthesizeGround because it needs them. The second pass below
        // then takes in the synthesized tiles.
        w.computeBounds();
        if (w.groundTiles.isEmpty()) w.synthesizeGround();
        w.computeBounds();     // include any synthesized ground
        return w;
    }

    /** Iterate a JSON list, handing {@code f} each element that is a Map.
     *  An element whose handler throws is skipped, so a bad entity costs
     *  only itself, not the whole world. */
    @SuppressWarnings("unchecked")
    private static void readList(Object o, Consumer<Map<String, Object>> f) {
        if (!(o instanceof List<?>)) return;
        for (Object e : (List<?>) o) {
            if (!(e instanceof Map<?, ?>)) continue;
            try { f.accept((Map<String, Object>) e); }
            catch (RuntimeException ignored) { /* bad element: skip */ }
        }
    }

    private void computeBounds() {
        // Layout is {minX, minZ, maxX, maxZ}. Starting min at MAX_VALUE and max at -MAX_VALUE
        // means the test below leaves bounds null when nothing contributed.
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Road r : roads) if (!r.junctions.isEmpty())
            grow(b, r.bounds());
        for (Area a : areas) if (!a.pts.isEmpty()) grow(b, a.bounds());
        for (Building x : buildings) if (!x.pts.isEmpty()) grow(b, x.bounds());
        // Ground tiles count toward the bounds too.
        if (!groundTiles.isEmpty() && hasOrigin()) {
            double half = BaseMap.tileSizeM(groundZoom, originLat) / 2;
            for (long k : groundTiles) {
                double[] c = BaseMap.tileCenterM(BaseMap.keyX(k), BaseMap.keyY(k), groundZoom, originLat, originLon);
                grow(b, new double[]{c[0] - half, c[1] - half, c[0] + half, c[1] + half});
            }
        }
        bounds = b[0] <= b[2] ? b : null;
    }

    private static void grow(double[] b, double[] r) {
        b[0] = Math.min(b[0], r[0]); b[1] = Math.min(b[1], r[1]);
        b[2] = Math.max(b[2], r[2]); b[3] = Math.max(b[3], r[3]);
    }

    /** A world without a ground layer gets the zoom-17 tiles covering its
     *  bounds plus a margin, unless that would exceed 40 000 tiles. */
    private void synthesizeGround() {
        if (!hasOrigin() || bounds == null) return;
        int z = 17;
        double res = GeoMath.groundRes(originLat, z);
        // Origin in zoom-17 world pixels. World x and z in metres are converted to pixels through
        // res and added on, so z runs the same way as tile y. Each tile is 256 px wide.
        double opx = GeoMath.lonToPx(originLon, z), opy = GeoMath.latToPx(originLat, z);
        double m = 150;                                                     // margin in metres
        int tx0 = (int) Math.floor((opx + (bounds[0] - m) / res) / 256.0);
        int tx1 = (int) Math.floor((opx + (bounds[2] + m) / res) / 256.0);
        int ty0 = (int) Math.floor((opy + (bounds[1] - m) / res) / 256.0);
        int ty1 = (int) Math.floor((opy + (bounds[3] + m) / res) / 256.0);
        long count = (long) (tx1 - tx0 + 1) * (ty1 - ty0 + 1);
        // Past 40 000 tiles (for example a 200 × 200 range), nothing is synthesized and groundZoom
        // stays -1.
        if (count <= 0 || count > 40_000) return;
        groundZoom = z;
        for (int y = ty0; y <= ty1; y++)
            for (int x = tx0; x <= tx1; x++) groundTiles.add(BaseMap.key(x, y));
    }

    // =============================================================================
    // prepare — build the indices
    // =============================================================================

    public synchronized void prepare(Consumer<String> progress) {
        if (prepared) return;
        Consumer<String> log = progress == null ? s -> {} : progress;

        log.accept("roads " + roads.size());
        for (Road r : roads) {
            // Roads with fewer than two junctions, or whose curve has fewer than two points, get
            // no curve, no cell and no junction entry. Every later stage skips them.
            if (r.junctions.size() < 2) continue;
            RoadCurve c = RoadCurve.build(r);
            if (c.n < 2) continue;
            // A duplicated road id overwrites the earlier curve.
            curves.put(r.id, c);
            // Rails are kept out of the junction index, so they never form junction patches. They
            // reach other roads only through level-crossing cuts in buildRoad.
            if (r.kind.isRail()) rails.add(r); else junctions.add(r, c);

            // File the road into every 200 m cell its ribbon (half width plus
            // a 2 m margin) overlaps.
            double m = r.width / 2 + 2;
            // Collecting the keys into a set first files a road into each cell only once, even
            // when several points hit the same cell.
            Set<Long> ks = new HashSet<Long>();
            for (int i = 0; i < c.n; i++) {
                int x0 = cellOf(c.x[i] - m), x1 = cellOf(c.x[i] + m);
                int z0 = cellOf(c.z[i] - m), z1 = cellOf(c.z[i] + m);
                for (int x = x0; x <= x1; x++)
                    for (int z = z0; z <= z1; z++) ks.add(key(x, z));
                // Long segments can cross cells without having a vertex
                // inside; sample them every 50 m.
                if (i > 0) {
                    double dx = c.x[i] - c.x[i - 1], dz = c.z[i] - c.z[i - 1];
                    // A 180 m segment gives steps = 4, with samples at 45, 90 and 135 m. These
                    // samples test only the centreline point, not the widened box used at
                    // vertices.
                    int steps = (int) Math.ceil(Math.hypot(dx, dz) / 50.0);
                    for (int s = 1; s < steps; s++)
                        ks.add(key(cellOf(c.x[i - 1] + dx * s / steps),
                                   cellOf(c.z[i - 1] + dz * s / steps)));
                }
            }
            for (long k : ks) roadCells.computeIfAbsent(k, kk -> new ArrayList<Road>()).add(r);
        }

        log.accept("areas " + areas.size());
        for (Area a : areas) {
            if (a.pts.size() < 3) continue;
            double[] b = a.bounds();
            // Areas are filed into every cell of their bounding box, including cells they do not
            // touch. The per-triangle centroid test at bake time drops what does not belong.
            for (int x = cellOf(b[0]); x <= cellOf(b[2]); x++)
                for (int z = cellOf(b[1]); z <= cellOf(b[3]); z++)
                    areaCells.computeIfAbsent(key(x, z), kk -> new ArrayList<Area>()).add(a);
        }

        log.accept("buildings " + buildings.size());
        for (Building b : buildings) {
            if (b.pts.size() < 3) continue;
            // Each building lands in exactly one cell, so a building across a cell border is baked
            // whole by one cell. This is also why pick searches the neighbouring cells.
            double[] c = centroid(b.flat());            // filing is by centroid, never bounds
            buildingCells.computeIfAbsent(key(cellOf(c[0]), cellOf(c[1])), kk -> new ArrayList<Building>()).add(b);
        }

        // Counts each data cell into its far block. A block appears in farBlocks only if at least
        // one of its 16 cells holds data.
        for (long k : cells()) farOf.computeIfAbsent(key(farOf(keyX(k)), farOf(keyZ(k))), kk -> new int[1])[0]++;
        // Set only after every index is filled. Through the volatile write, a thread that later
        // reads true also sees the finished maps.
        prepared = true;
        log.accept("cells " + cells().size());
    }

    /** Union of every cell that holds data. */
    public Set<Long> cells() {
        // Built fresh on every call. It is not cached.
        Set<Long> s = new HashSet<Long>(roadCells.keySet());
        s.addAll(areaCells.keySet());
        s.addAll(buildingCells.keySet());
        return s;
    }

    public Set<Long> farBlocks() { return Collections.unmodifiableSet(farOf.keySet()); }

    // =============================================================================
    // textures + cached per-texture average colours
    // =============================================================================

    public BufferedImage textureImage(String key) {
        // A null or empty key is cached under "asphalt", so both share one image.
        String k = (key == null || key.isEmpty()) ? "asphalt" : key;
        return images.computeIfAbsent(k, kk -> RoadTextures.make(kk, dir));
    }

    /** sRGB mean, [0..1]³ — the far hull's whole read of a texture. */
    public double[] averageColor(String key) {
        String k = (key == null || key.isEmpty()) ? "asphalt" : key;
        return avgColors.computeIfAbsent(k, kk -> {
            BufferedImage im = textureImage(kk);
            long r = 0, g = 0, b = 0, n = 0;
            // sparse: about 64 samples along the shorter side is plenty for a colour
            int step = Math.max(1, Math.min(im.getWidth(), im.getHeight()) / 64);
            for (int y = 0; y < im.getHeight(); y += step)
                for (int x = 0; x < im.getWidth(); x += step) {
                    int p = im.getRGB(x, y);
                    r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff; n++;
                }
            // This happens only when the image has no pixels.
            if (n == 0) return new double[]{0.5, 0.5, 0.5};
            return new double[]{r / 255.0 / n, g / 255.0 / n, b / 255.0 / n};
        });
    }

// =============================================================================
// bakeDetail — near tier, per cell: full geometry (markings included)
// =============================================================================

    /** One baked material family inside a square. */
    public static final class MeshData {
        public final String texture; // null → vertex colours, no texture
        /** Depth-bias units this material is drawn with. */
        public final float biasUnits;
        /** Mesh group: {@link #GROUND}, {@link #BUILDING} or {@link #STRUCTURE}. */
        public final char group;
        public float[] pos;     // [x,y,z] per vertex
        public float[] uv;      // [u,v] or null
        public byte[] col;      // [r,g,b,a] or null
        public int[] idx;

        MeshData(String texture, float biasUnits, char group) {
            this.texture = texture;
            this.biasUnits = biasUnits;
            this.group = group;
        }
        public int vertexCount() { return pos == null ? 0 : pos.length / 3; }
        public int triangleCount() { return idx == null ? 0 : idx.length / 3; }
        /** True when this material family has an authored texture rather than vertex colour. */
        public boolean textured() { return texture != null; }

        public boolean hasColors() { return col != null; }
        public long bytes() {
            // Positions, UVs and indices take 4 bytes per element. Colours take 1 byte per
            // channel.
            return (pos == null ? 0 : pos.length * 4L) + (uv == null ? 0 : uv.length * 4L)
                    + (col == null ? 0 : col.length) + (idx == null ? 0 : idx.length * 4L);
        }
    }

    // =============================================================================
    // Bake accumulator: (material, bias) → one vertex/index stream.
    // =============================================================================

    private static final class Bytes {
        byte[] a = new byte[1024];
        int n;
        void add(double r, double g, double b) {
            // Grows by doubling. Four bytes per vertex: r, g, b and alpha -1, which is 0xFF, fully
            // opaque.
            if (n + 4 > a.length) a = Arrays.copyOf(a, a.length * 2);
            a[n++] = c8(r); a[n++] = c8(g); a[n++] = c8(b); a[n++] = -1;
        }
        byte[] toArray() { return Arrays.copyOf(a, n); }
        /**
         * Clamped and rounded: 0.5 gives 128, 1.2 gives 255 and -0.1 gives 0.
         */
        private static byte c8(double v) { return (byte) Math.max(0, Math.min(255, (int) Math.round(v * 255))); }
    }

    private static final class Acc {
        final String texture;
        final float bias;
        final boolean hasUv, hasCol;
        final char group;
        final Buf.F pos = new Buf.F(), uv = new Buf.F();
        final Bytes col = new Bytes();
        final Buf.I idx = new Buf.I();
        int nv;

        Acc(String texture, float bias, boolean hasUv, boolean hasCol) {
            // Without a group, an accumulator belongs to GROUND.
            this(texture, bias, hasUv, hasCol, 'G');
        }

        Acc(String texture, float bias, boolean hasUv, boolean hasCol, char group) {
            this.texture = texture;
            this.bias = bias;
            this.hasUv = hasUv;
            this.hasCol = hasCol;
            this.group = group;
        }

        /**
         * The position is always appended. UV and colour are appended only when enabled, so each
         * enabled stream stays in step with nv. The return value is an index local to this
         * accumulator.
         */
        int v(double x, double y, double z, double u, double w, double r, double g, double b) {
            pos.add(x, y, z);
            if (hasUv) uv.add(u, w);
            if (hasCol) col.add(r, g, b);
            return nv++;
        }
        void tri(int a, int b, int c) { idx.add(a, b, c); }
        /**
         * Splits a-b-c-d into a-b-c and a-c-d, keeping the quad's winding.
         */
        void quad(int a, int b, int c, int d) { idx.add(a, b, c); idx.add(a, c, d); }

        boolean isEmpty() { return idx.n == 0; }
        MeshData done() {
            MeshData m = new MeshData(texture, bias, group);
            m.pos = pos.toArray();
            if (hasUv) m.uv = uv.toArray();
            if (hasCol) m.col = col.toArray();
            m.idx = idx.toArray();
            return m;
        }
    }

    /**
     * Clip a {@link RoadMesh.Part} to the square {@code [x0,x1)×[z0,z1)} —
     * verbatim geometry, identity welding only.  Triangle-granular by centroid:
     * triangles are whole or excluded, so the shared-seam guarantee holds by
     * construction and no rim is invented.
     */
    private static void clipInto(RoadMesh.Part src, Acc acc, double x0, double z0, double x1, double z1) {
        if (src.isEmpty()) return;
        final float[] pos = src.pos.a, uv = src.uv.a, col = src.col.a;
        final int[] ix = src.idx.a;
        // The remap is local to this call. Vertices shared inside one source part are emitted
        // once, but nothing is welded across separate clipInto calls or across squares.
        int[] remap = new int[src.nv];
        Arrays.fill(remap, -1);
        for (int i = 0; i < src.idx.n; i += 3) {
            int a = ix[i], b = ix[i + 1], c = ix[i + 2];
            // The centroid is summed and divided in float, exactly as in clipColored, so a
            // triangle falls in the same square in the near, mid and far bakes. The half-open
            // inRect test gives a centroid on a shared edge to exactly one square.
            double cx = (pos[3 * a] + pos[3 * b] + pos[3 * c]) / 3.0f;
            double cz = (pos[3 * a + 2] + pos[3 * b + 2] + pos[3 * c + 2]) / 3.0f;
            if (!inRect(cx, cz, x0, z0, x1, z1)) continue;
            int[] v = {a, b, c};
            for (int q = 0; q < 3; q++) {
                int vi = v[q];
                if (remap[vi] < 0) {
                    // Missing source UVs become 0 and missing colours become white. The
                    // accumulator drops whichever attributes it was not built with.
                    double u = src.hasUv ? uv[2 * vi] : 0, w = src.hasUv ? uv[2 * vi + 1] : 0;
                    double r = src.hasCol ? col[4 * vi] : 1, g = src.hasCol ? col[4 * vi + 1] : 1, bl = src.hasCol ? col[4 * vi + 2] : 1;
                    remap[vi] = acc.v(pos[3 * vi], pos[3 * vi + 1], pos[3 * vi + 2], u, w, r, g, bl);
                }
                v[q] = remap[vi];
            }
            acc.tri(v[0], v[1], v[2]);
        }
    }


    private static boolean inRect(double x, double z, double x0, double z0, double x1, double z1) {
        return x >= x0 && x < x1 && z >= z0 && z < z1;
    }

    /**
     * Bake one near cell: areas clipped by triangle centroid, roads with their
     * junction patches, markings and structures, and the buildings filed in
     * the cell with full detail (walls, roofs, parapets, doors and windows).
     * Hidden parts are skipped.
     */
    public List<MeshData> bakeDetail(int cx, int cz) {
        ensurePrepared();
        final long k = key(cx, cz);
        final double x0 = cx * CELL, z0 = cz * CELL, x1 = x0 + CELL, z1 = z0 + CELL;

        // insertion order fixes the order of the returned meshes
        final Map<String, Acc> g = new LinkedHashMap<String, Acc>();

        for (Area a : areaCells.getOrDefault(k, List.of())) {
            if (hidden.contains(partKey(a))) continue;
            double[] p = a.flat();
            int[] t = areaTriangles(a, p);
            if (t.length == 0) continue;
            Acc acc = g.computeIfAbsent("A|" + a.textureKey() + "|" + a.layer,
                k2 -> new Acc(a.textureKey(), unitsLayer(a.layer), true, false));
            // Area UVs are the XZ position rotated by the area's rotation and divided by its
            // scale. At 90° this gives u = z/sc and v = -x/sc. A scale of 0 is clamped to 0.2, so
            // 1 m spans 5 texture units.
            double rad = Math.toRadians(a.rotation), c = Math.cos(rad), s = Math.sin(rad);
            double sc = Math.max(0.2, a.scale);
            int[] remap = new int[p.length / 2];
            Arrays.fill(remap, -1);
            for (int i = 0; i < t.length; i += 3) {
                if (!centroidIn(p, t[i], t[i + 1], t[i + 2], x0, z0, x1, z1)) continue;
                int[] v = new int[3];
                for (int q = 0; q < 3; q++) {
                    int vi = t[i + q];
                    if (remap[vi] < 0) {
                        double x = p[2 * vi], z = p[2 * vi + 1];
                        // The colour arguments are dropped because area accumulators carry no
                        // vertex colour.
                        remap[vi] = acc.v(x, 0, z, (x * c + z * s) / sc, (-x * s + z * c) / sc, 0, 0, 0);
                    }
                    v[q] = remap[vi];
                }
                acc.tri(v[0], v[1], v[2]);
            }
            // stall markings, baked by the cell holding the area's centroid
            if (a.kind == Area.Kind.PARKING) {
                double[] cen = centroid(p);
                // Stall marks are not clipped. The whole set is baked by the one cell holding the
                // area's vertex-average centroid.
                if (inRect(cen[0], cen[1], x0, z0, x1, z1)) addParkingMarks(a, p, g);
            }
        }

        for (Road r : roadCells.getOrDefault(k, List.of())) {
            if (hidden.contains(partKey(r))) continue;
                RoadCurve c = curves.get(r.id);
                if (c == null) continue;
                // The full road mesh, with junction analysis, is rebuilt for every cell the road
                // touches and then clipped to this cell.
                RoadMesh m = buildRoad(r, c, true);
                // Copied into effectively final locals because the accumulator lambdas below
                // capture them.
                int tier = tier(r.kind);
                String tex = r.texture;
                if (r.kind.isRail()) clipInto(m.surface, g.computeIfAbsent("B|" + tex,
                    k2 -> new Acc(tex, UNITS_BALLAST, true, false)), x0, z0, x1, z1);
                else clipInto(m.surface, g.computeIfAbsent("S|" + tex + "|" + tier,
                    k2 -> new Acc(tex, unitsSurface(tier), true, false)), x0, z0, x1, z1);
                clipInto(m.marks, g.computeIfAbsent("M",
                    k2 -> new Acc(null, UNITS_MARKS, false, true)), x0, z0, x1, z1);
                // Structure prisms follow their road into the cell.
                clipInto(m.struct, g.computeIfAbsent("T",
                    k2 -> new Acc(null, 0f, false, true, 'S')), x0, z0, x1, z1);
                for (RoadMesh.Patch pt : m.patches) {
                    if (!pt.surface.isEmpty()) {
                        int tP = pt.tier;
                        String pTex = pt.texture;
                        clipInto(pt.surface, g.computeIfAbsent("P|" + pTex + "|" + tP,
                            k2 -> new Acc(pTex, unitsPatch(tP), true, false)), x0, z0, x1, z1);
                    }
                    // Patch markings belong to the cell that contains them.
                    if (!pt.marks.isEmpty()) clipInto(pt.marks, g.computeIfAbsent("M",
                        k2 -> new Acc(null, UNITS_MARKS, false, true)), x0, z0, x1, z1);
                }
        }

        for (Building b : buildingCells.getOrDefault(k, List.of())) {
            if (!hidden.contains(partKey(b))) addBuildingDetail(b, g);
        }

        List<MeshData> out = new ArrayList<MeshData>();
        for (Acc a : g.values()) if (!a.isEmpty()) out.add(a.done());
        return out;
    }

    private RoadMesh buildRoad(Road r, RoadCurve c, boolean junctionsDetail) {
        // Rails, and calls without junction detail, use an empty context: no junction patches and
        // no crossing cuts.
        if (r.kind.isRail() || !junctionsDetail) return RoadMesh.build(r, c, new RoadMesh.Ctx());
        // Junction analysis, plus level-crossing cuts from every rail whose
        // padded bounds overlap this road's.
        RoadJunctions.Analysis a = RoadJunctions.analyze(junctions, r, c);
        RoadMesh.Ctx ctx = a.ctx;
        double[] b = r.bounds();
        // Each side is padded by half its width plus 1 m, so a 7 m road reaches 4.5 m out. A rail
        // is applied only when the padded boxes overlap on both axes.
        double hw = r.width / 2 + 1;
        for (Road rail : rails) {
            if (!rail.levelCrossings) continue;
            RoadCurve rc = curves.get(rail.id);
            if (rc == null) continue;
            double[] rb = rail.bounds();
            double rhw = rail.width / 2 + 1;
            if (rb[2] + rhw < b[0] - hw || rb[0] - rhw > b[2] + hw) continue;
            if (rb[3] + rhw < b[1] - hw || rb[1] - rhw > b[3] + hw) continue;
            RailCrossings.apply(r, c, rail, rc, ctx);
        }
        RoadMesh m = RoadMesh.build(r, c, ctx);
        // Analysis patches are appended after the build and come out through m.patches like any
        // others.
        m.patches.addAll(a.patches);
        return m;
    }

    /** Painted stall lines as thin quads and arrows as triangles, in one
     *  colour per call, into a marking group per area layer. */
    private void addParkingMarks(Area a, double[] p, Map<String, Acc> g) {
        AreaGeometry.ParkingLayout lay = AreaGeometry.parkingLayout(p, a.rotation, a.stallAngle.degrees, a.gates);
        // The switch expression covers every stall colour. A new colour will not compile until it
        // is handled here.
        double[] col = switch (a.stallColor) {
            case PUBLIC -> new double[]{0.92, 0.92, 0.90};
            case PAID -> new double[]{0.15, 0.42, 0.92};
            case LOADING -> new double[]{0.95, 0.82, 0.08};
        };
        final int layer = a.layer;
        Acc acc = g.computeIfAbsent("PM|" + layer,
            k2 -> new Acc(null, unitsLayer(layer) - 1f, false, true));
        // Lines are 0.12 m wide (0.06 m each side) and sit 3 cm above ground.
        double hw = 0.06, y = 0.03;
        for (double[] l : lay.stallLines) {
            double dx = l[2] - l[0], dz = l[3] - l[1], len = Math.hypot(dx, dz);
            if (len < 1e-6) continue;
            // The line direction turned a quarter-turn and scaled to the half-width.
            double nx = -dz / len * hw, nz = dx / len * hw;
            int v0 = acc.v(l[0] + nx, y, l[1] + nz, 0, 0, col[0], col[1], col[2]);
            int v1 = acc.v(l[0] - nx, y, l[1] - nz, 0, 0, col[0], col[1], col[2]);
            int v2 = acc.v(l[2] - nx, y, l[3] - nz, 0, 0, col[0], col[1], col[2]);
            int v3 = acc.v(l[2] + nx, y, l[3] + nz, 0, 0, col[0], col[1], col[2]);
            acc.quad(v0, v1, v2, v3);
        }
        for (double[] tr : lay.arrows) {
            int v0 = acc.v(tr[0], y, tr[1], 0, 0, col[0], col[1], col[2]);
            int v1 = acc.v(tr[2], y, tr[3], 0, 0, col[0], col[1], col[2]);
            int v2 = acc.v(tr[4], y, tr[5], 0, 0, col[0], col[1], col[2]);
            acc.tri(v0, v1, v2);
        }
    }

    private void addBuildingDetail(Building b, Map<String, Acc> g) {
        double[] p = b.flat();
        int n = p.length / 2;
        if (n < 3) return;
        double h = b.totalHeight();
        String wTex = b.wallTextureKey(), rTex = b.roofTextureKey();
        // Walls carry baked vertex shading (see wallShade), darker at the foot.
        Acc walls = g.computeIfAbsent("W|" + wTex,
                k -> new Acc(wTex, 0f, true, true, 'B'));
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            double xa = p[2 * i], za = p[2 * i + 1], xb = p[2 * j], zb = p[2 * j + 1];
            double len = Math.hypot(xb - xa, zb - za);
            if (len < 1e-6) continue;
            // The vertex grey is the key light on the outward normal, with a
            // 0.82 factor at the foot of the wall.
            double sh = wallShade((zb - za) / len, -(xb - xa) / len);
            double lo = sh * AO_BASE;
            // Wall UVs come from metres along the edge and up the wall.
            double[] uv0 = WorldExport.buildingUv(0, 0, b.wall), uv1 = WorldExport.buildingUv(len, 0, b.wall);
            double[] uv2 = WorldExport.buildingUv(len, h, b.wall), uv3 = WorldExport.buildingUv(0, h, b.wall);
            int v0 = walls.v(xa, 0, za, uv0[0], uv0[1], lo, lo, lo);
            int v1 = walls.v(xb, 0, zb, uv1[0], uv1[1], lo, lo, lo);
            int v2 = walls.v(xb, h, zb, uv2[0], uv2[1], sh, sh, sh);
            int v3 = walls.v(xa, h, za, uv3[0], uv3[1], sh, sh, sh);
            walls.quad(v0, v1, v2, v3);
        }

        // Flat roofs are triangulated at eave height (with an optional parapet
        // rim); pitched roofs come from BuildingGeometry.
        Building.RoofKind rk = b.effectiveRoofKind();
        Acc roof = g.computeIfAbsent(
                "R|" + rTex, k -> new Acc(rTex, 0f, true, true, 'B'));
        if (rk == Building.RoofKind.FLAT) {
            int[] t = AreaGeometry.triangulate(p);
            if (t.length > 0) {
                int base = roof.nv;
                for (int i = 0; i < n; i++) {
                    double[] c = WorldExport.buildingUv(p[2 * i], p[2 * i + 1], b.roof);
                    // Flat roof vertices are white. Only the texture colours them.
                    roof.v(p[2 * i], h, p[2 * i + 1], c[0], c[1], 1, 1, 1);
                }
                for (int i = 0; i < t.length; i += 3) roof.tri(base + t[i], base + t[i + 1], base + t[i + 2]);
            }
            if (b.parapet > 0)                       // the rim around a flat top
                for (int i = 0; i < n; i++) {
                    int j = (i + 1) % n;
                    double xa = p[2 * i], za = p[2 * i + 1], xb = p[2 * j], zb = p[2 * j + 1];
                    double len = Math.hypot(xb - xa, zb - za);
                    if (len < 1e-6) continue;
                    double sh = wallShade((zb - za) / len, -(xb - xa) / len);
                    double[] uv0 = WorldExport.buildingUv(0, 0, b.wall), uv1 = WorldExport.buildingUv(len, 0, b.wall);
                    double[] uv2 = WorldExport.buildingUv(len, b.parapet, b.wall), uv3 = WorldExport.buildingUv(0, b.parapet, b.wall);
                    // The parapet goes into the wall accumulator with the wall texture, from eave
                    // height up by the parapet. It has no darkened foot.
                    int v0 = walls.v(xa, h, za, uv0[0], uv0[1], sh, sh, sh);
                    int v1 = walls.v(xb, h, zb, uv1[0], uv1[1], sh, sh, sh);
                    int v2 = walls.v(xb, h + b.parapet, zb, uv2[0], uv2[1], sh, sh, sh);
                    int v3 = walls.v(xa, h + b.parapet, za, uv3[0], uv3[1], sh, sh, sh);
                    walls.quad(v0, v1, v2, v3);
                }
        } else addPitchedRoof(b, rk, roof, null);

        if (b.openings.isEmpty()) return;
        // Doors and windows: vertex-coloured quads from WorldExport.openingQuads,
        // one group each.
        Acc doors = g.computeIfAbsent("D", k -> new Acc(null, 0f, false, true, 'B'));
        Acc wins = g.computeIfAbsent("N", k -> new Acc(null, 0f, false, true, 'B'));
        for (int oi = 0; oi < b.openings.size(); oi++) {
            Building.Opening o = b.openings.get(oi);
            // The whole opening is checked here. Single quads are checked below as
            // "O:<building>:<opening>:<quad>".
            if (hidden.contains(openingKey(b, oi))) continue;     // one window/door can be hidden alone
            boolean door = o.kind == Building.OpeningKind.DOOR;
            Acc og = door ? doors : wins;
            List<double[][]> quads = WorldExport.openingQuads(b, o);
            for (int qi = 0; qi < quads.size(); qi++) {
                // The isEmpty test avoids building the key string when nothing is hidden.
                if (!hidden.isEmpty() && hidden.contains(openingKey(b, oi) + ":" + qi)) continue;
                double[][] q = quads.get(qi);
                // tinted by the same shading as the wall they sit in
                double dx = q[1][0] - q[0][0], dz = q[1][2] - q[0][2];
                double len = Math.max(1e-9, Math.hypot(dx, dz));
                double sh = wallShade(dz / len, -dx / len);
                double r = (door ? 0.36 : 0.55) * sh;
                double gg = (door ? 0.22 : 0.78) * sh;
                double bb = (door ? 0.14 : 0.88) * sh;
                int v0 = og.v(q[0][0], q[0][1], q[0][2], 0, 0, r, gg, bb);
                int v1 = og.v(q[1][0], q[1][1], q[1][2], 0, 0, r, gg, bb);
                int v2 = og.v(q[2][0], q[2][1], q[2][2], 0, 0, r, gg, bb);
                int v3 = og.v(q[3][0], q[3][1], q[3][2], 0, 0, r, gg, bb);
                og.quad(v0, v1, v2, v3);
            }
        }
    }



    // =============================================================================
    // Mid/far tiers: flat coloured decals plus simplified building solids.
    // =============================================================================

    /** Gable or hip roof faces, UV-mapped in each face's own plane and shaded
     *  by slope; {@code color}, when non-null, tints the shade. */
    private static void addPitchedRoof(Building b, Building.RoofKind rk, Acc roof, double[] color) {
        BuildingGeometry.RoofFaces faces = rk == Building.RoofKind.GABLE ? BuildingGeometry.gable(b) : BuildingGeometry.hip(b);
        for (BuildingGeometry.Face f : faces.faces) {
            double[][] q = f.pts;
            double[] a = q[0], bp = q[1];
            // Each face gets its own frame: e1 along its first edge, the face normal, then e2 =
            // normal × e1. UVs are metres along e1 and e2, so texture scale holds on any slope.
            double e1x = bp[0] - a[0], e1y = bp[1] - a[1], e1z = bp[2] - a[2];
            double e1len = Math.sqrt(e1x * e1x + e1y * e1y + e1z * e1z);
            if (e1len < 1e-9) continue;
            e1x /= e1len; e1y /= e1len; e1z /= e1len;
            double ax = q[1][0] - q[0][0], ay = q[1][1] - q[0][1], az = q[1][2] - q[0][2];
            double bx = q[2][0] - q[0][0], by = q[2][1] - q[0][1], bz = q[2][2] - q[0][2];
            double rnx = ay * bz - az * by, rny = az * bx - ax * bz, rnz = ax * by - ay * bx;
            double rlen = Math.sqrt(rnx * rnx + rny * rny + rnz * rnz);
            // A degenerate face falls back to straight up. That gives slopeShade about 0.944 (0.72
            // + 0.28 × 0.8/1.00125).
            if (rlen < 1e-12) { rnx = 0; rny = 1; rnz = 0; } else { rnx /= rlen; rny /= rlen; rnz /= rlen; }
            double e2x = rny * e1z - rnz * e1y, e2y = rnz * e1x - rnx * e1z, e2z = rnx * e1y - rny * e1x;
            double e2len = Math.sqrt(e2x * e2x + e2y * e2y + e2z * e2z);
            if (e2len < 1e-9) continue;
            e2x /= e2len; e2y /= e2len; e2z /= e2len;
            double sh = slopeShade(rnx, rny, rnz);
            double cr = (color == null) ? sh : color[0] * sh;
            double cg = (color == null) ? sh : color[1] * sh;
            double cb = (color == null) ? sh : color[2] * sh;
            int base = roof.nv;
            for (double[] pt : q) {
                double dx = pt[0] - a[0], dy = pt[1] - a[1], dz = pt[2] - a[2];
                double u = dx * e1x + dy * e1y + dz * e1z;
                double v = dx * e2x + dy * e2y + dz * e2z;
                double[] c = WorldExport.buildingUv(u, v, b.roof);
                roof.v(pt[0], pt[1], pt[2], c[0], c[1], cr, cg, cb);
            }
            // Three points make one triangle. Otherwise a fan of two uses only the first four
            // points.
            if (q.length == 3) roof.tri(base, base + 1, base + 2);
            else { roof.tri(base, base + 1, base + 2); roof.tri(base, base + 2, base + 3); }
        }
    }

    /** Mid tier for a single cell: {flat decal, solids}, either may be null. */
    public MeshData[] bakeMid(int cx, int cz) {
        ensurePrepared();
        long k = key(cx, cz);
        double x0 = cx * CELL, z0 = cz * CELL;
        // bakeMid and bakeFar share bakeSimple, so the mid and far tiers use the same drop and
        // simplification rules, differing only by the far flag.
        return bakeSimple(List.of(Long.valueOf(k)), x0, z0, x0 + CELL, z0 + CELL, false);
    }

    /** Far tier for a block of FAR_CELLS × FAR_CELLS cells: {flat decal, solids}, either may be null. */
    public MeshData[] bakeFar(int fx, int fz) {
        ensurePrepared();
        List<Long> ks = new ArrayList<Long>(FAR_CELLS * FAR_CELLS);
        for (int dx = 0; dx < FAR_CELLS; dx++)
            for (int dz = 0; dz < FAR_CELLS; dz++) ks.add(Long.valueOf(key(fx * FAR_CELLS + dx, fz * FAR_CELLS + dz)));
        double x0 = fx * FAR_CELLS * CELL, z0 = fz * FAR_CELLS * CELL;
        double s = FAR_CELLS * CELL;
        return bakeSimple(ks, x0, z0, x0 + s, z0 + s, true);
    }

    /** Flat coloured decal + solid building prisms over a cell set — the shared
     *  body of bakeFar (a four-by-four block) and bakeMid (a single cell).
     *  {@code far} drops small features and simplifies buildings harder. */
    private MeshData[] bakeSimple(List<Long> keys, double x0, double z0, double x1, double z1, boolean far) {
        Acc flat = new Acc(null, UNITS_FLAT_LOD, false, true);        // vertex-colour road/area decal
        Acc solid = new Acc(null, 0f, false, true, 'B');           // flat-coloured building solids
        // the far tier lifts its decals three times as high
        double lift = far ? 3.0 : 1.0;
        // Areas and roads are filed in many cells, so these sets bake each one once per call.
        // Buildings sit in one cell and need no such set.
        Set<Area> seenA = new HashSet<Area>();
        Set<Road> seenR = new HashSet<Road>();
        for (Long l : keys) {
            long k = l;
            for (Area a : areaCells.getOrDefault(k, List.of())) {
                if (!seenA.add(a)) continue;
                if (hidden.contains(partKey(a))) continue;
                double[] p = a.flat();
                // the far tier skips areas under 150 m²
                if (far && a.areaM2() < 150) continue;
                int[] t = areaTriangles(a, p);
                if (t.length == 0) continue;
                double[] col = averageColor(a.textureKey());
                // Layer 0 sits at 0.03 m on the mid tier and 0.09 m on the far tier. Layer 2 sits
                // at 0.13 m and 0.39 m.
                double y = (0.03 + 0.05 * a.layer) * lift;
                int[] remap = new int[p.length / 2];
                Arrays.fill(remap, -1);
                for (int i = 0; i < t.length; i += 3) {
                    if (!centroidIn(p, t[i], t[i + 1], t[i + 2], x0, z0, x1, z1)) continue;
                    int[] v = new int[3];
                    for (int q = 0; q < 3; q++) {
                        int vi = t[i + q];
                        if (remap[vi] < 0) remap[vi] = flat.v(p[2 * vi], y, p[2 * vi + 1], 0, 0, col[0], col[1], col[2]);
                        v[q] = remap[vi];
                    }
                    flat.tri(v[0], v[1], v[2]);
                }
            }
            for (Road r : roadCells.getOrDefault(k, List.of())) {
                if (!seenR.add(r)) continue;
                if (hidden.contains(partKey(r)) || (far && !r.kind.vehicular() && !r.kind.isRail())) continue;
                RoadCurve c = curves.get(r.id);
                if (c == null) continue;
                // These tiers build roads without junction context or crossings.
                RoadMesh m = RoadMesh.build(r, c, new RoadMesh.Ctx());
                double[] col = averageColor(r.texture);
                // Rails sit at 0.20 m. Roads sit at 0.26 m plus 0.05 m per tier, all times lift: a
                // tier-1 road on the far tier is at 0.93 m.
                double dy = (r.kind.isRail() ? 0.20 : 0.26 + 0.05 * tier(r.kind)) * lift;
                clipColored(m.surface, flat, x0, z0, x1, z1, col, dy);
                // Structures keep their own vertex colours and go into the solid group.
                if (!m.struct.isEmpty()) clipInto(m.struct, solid, x0, z0, x1, z1);
            }
            for (Building b : buildingCells.getOrDefault(k, List.of())) {
                if (hidden.contains(partKey(b))) continue;
                addBuildingSimple(b, solid, far);
            }
        }
        return new MeshData[] { flat.isEmpty() ? null : flat.done(), solid.isEmpty() ? null : solid.done() };
    }

    /** A building as a flat-coloured prism: walls shaded like the detail tier,
     *  a flat cap, or the pitched roof faces on the mid tier. */
    private void addBuildingSimple(Building b, Acc acc, boolean far) {
        double[] full = b.flat();
        double h = b.totalHeight();
        double fp = AreaGeometry.area(full);
        // Both conditions must hold. A 25 m² kiosk 15 m tall is kept.
        if (far && fp < 30 && h < 12) return;                  // far tier skips sheds and kiosks
        Building.RoofKind rk = b.effectiveRoofKind();
        boolean keepPitched = !far && rk != Building.RoofKind.FLAT;
        // pitched roofs on the mid tier keep the full footprint so the roof
        // faces match the walls; everything else is simplified
        double[] p = keepPitched ? full : simplifyClosed(full, far ? 2.5 : 0.6, far ? 10 : 48);
        int n = p.length / 2;
        if (n < 3) return;
        double[] wc = averageColor(b.wallTextureKey());
        double[] rc = averageColor(b.roofTextureKey());
        // far pitched buildings are capped halfway up the roof rise
        double top = (far && rk != Building.RoofKind.FLAT) ? h + 0.5 * b.roofRise : h;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            double xa = p[2 * i], za = p[2 * i + 1], xb = p[2 * j], zb = p[2 * j + 1];
            double len = Math.hypot(xb - xa, zb - za);
            if (len < 1e-6) continue;
            double sh = wallShade((zb - za) / len, -(xb - xa) / len);
            double lo = sh * AO_BASE;
            int v0 = acc.v(xa, 0, za, 0, 0, wc[0] * lo, wc[1] * lo, wc[2] * lo);
            int v1 = acc.v(xb, 0, zb, 0, 0, wc[0] * lo, wc[1] * lo, wc[2] * lo);
            int v2 = acc.v(xb, top, zb, 0, 0, wc[0] * sh, wc[1] * sh, wc[2] * sh);
            int v3 = acc.v(xa, top, za, 0, 0, wc[0] * sh, wc[1] * sh, wc[2] * sh);
            acc.quad(v0, v1, v2, v3);
        }
        if (keepPitched) {
            addPitchedRoof(b, rk, acc, rc);
            return;
        }
        int[] t = AreaGeometry.triangulate(p);
        if (t.length == 0) return;
        int base = acc.nv;
        // The cap takes the roof texture's average colour, unshaded.
        for (int i = 0; i < n; i++) acc.v(p[2 * i], top, p[2 * i + 1], 0, 0, rc[0], rc[1], rc[2]);
        for (int i = 0; i < t.length; i += 3) acc.tri(base + t[i], base + t[i + 1], base + t[i + 2]);
    }

    // =============================================================================
    // pick + parts
    // =============================================================================

    /** A named part: the stable ref + its place in the world. */
    public record Part(String ref, char kind, String label, double[] bounds /* minx,miny,minz,maxx,maxy,maxz */) {
        public double[] center() { return new double[]{(bounds[0] + bounds[3]) / 2, (bounds[1] + bounds[4]) / 2, (bounds[2] + bounds[5]) / 2}; }
    }

    /** Refs of hidden parts; bakePart aside, pick and the baked streams skip them. */
    private final Set<String> hidden = ConcurrentHashMap.newKeySet();

    /**
     * Replaces the whole set. It does not add to it.
     */
    public void setHiddenParts(Collection<String> refs) { hidden.clear(); hidden.addAll(refs); }
    public boolean isHidden(String ref) { return hidden.contains(ref); }

    /** Part refs: {@code B:<id>}, {@code R:<id>}, {@code A:<id>}, {@code O:<building>:<opening>}. */
    private static String partKey(Building b) { return "B:" + b.id; }
    private static String partKey(Road r) { return "R:" + r.id; }
    /**
     * An area without an id is referenced by its identity hash. Such refs hold only for the
     * lifetime of these objects.
     */
    private static String partKey(Area a) { return "A:" + (a.id == null ? "#" + System.identityHashCode(a) : a.id); }
    private static String openingKey(Building b, int i) { return "O:" + b.id + ":" + i; }

    /** The part at the point, or null: the nearest building (or one of its
     *  opening quads), else the nearest road, else the topmost area. */
    public Part pick(double x, double y, double z) {
        ensurePrepared();
        int cx = cellOf(x), cz = cellOf(z);
        Building bestB = null;
        // A point inside a footprint has distance 0. Among equal distances the building visited
        // last wins, because the test is <=.
        double bestBd = 0.35;                       // miss-tolerance beyond the footprint
        Set<Building> seenB = new HashSet<Building>();
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            for (Building b : buildingCells.getOrDefault(key(cx + dx, cz + dz), List.of())) {
                if (!seenB.add(b) || hidden.contains(partKey(b))) continue;
                // The vertical window runs from 0.3 m below ground to 0.3 m above the higher of
                // roof rise and parapet.
                double top = b.totalHeight() + Math.max(b.roofRise, b.parapet) + 0.3;
                if (y < -0.3 || y > top) continue;
                double[] p = b.flat();
                double d = AreaGeometry.contains(p, x, z) ? 0 : edgeDistance(p, x, z);
                if (d <= bestBd) { bestBd = d; bestB = b; }
            }
        if (bestB != null) {
            for (int oi = 0; oi < bestB.openings.size(); oi++) {
                if (hidden.contains(openingKey(bestB, oi))) continue;
                Building.Opening o = bestB.openings.get(oi);
                List<double[][]> quads = WorldExport.openingQuads(bestB, o);
                for (int qi = 0; qi < quads.size(); qi++) {
                    String k = openingKey(bestB, oi) + ":" + qi;
                    // An opening quad must be within 0.30 m of its plane. Otherwise the building
                    // itself is returned.
                    if (!hidden.contains(k) && inQuad(quads.get(qi), x, y, z, 0.30)) return partOf(k);
                }
            }
            return partOf(partKey(bestB));
        }
        Road bestR = null;
        double bestRd = Double.MAX_VALUE;
        Set<Road> seenR = new HashSet<Road>();
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            for (Road r : roadCells.getOrDefault(key(cx + dx, cz + dz), List.of())) {
                if (!seenR.add(r) || hidden.contains(partKey(r))) continue;
                RoadCurve c = curves.get(r.id);
                if (c == null) continue;
                for (int i = 1; i < c.n; i++) {
                    double[] t = segParam(c.x[i - 1], c.z[i - 1], c.x[i], c.z[i], x, z);
                    // Elevation is interpolated along the segment, so the height test follows
                    // ramps and decks.
                    double ry = c.y[i - 1] + (c.y[i] - c.y[i - 1]) * t[1];
                    if (Math.abs(y - ry) > Math.max(2.5, r.deck + 1.5)) continue;
                    // Lateral reach is the half-width plus 0.4 m. The nearest segment over all
                    // candidate roads wins.
                    if (t[0] <= r.width / 2 + 0.4 && t[0] < bestRd) { bestRd = t[0]; bestR = r; }
                }
            }
        if (bestR != null) return partOf(partKey(bestR));
        Area bestA = null;
        Set<Area> seenA = new HashSet<Area>();
        // Only the own cell is searched, since areas are already filed into every cell of their
        // bounding box.
        for (Area a : areaCells.getOrDefault(key(cx, cz), List.of())) {
            if (!seenA.add(a) || hidden.contains(partKey(a)) || y > 1.5) continue;
            // Among overlapping areas the highest layer wins, and on equal layers the later one
            // wins.
            if (AreaGeometry.contains(a.flat(), x, z) && (bestA == null || a.layer >= bestA.layer)) bestA = a;
        }
        return bestA == null ? null : partOf(partKey(bestA));
    }

    /** A part's label + bounds, measured from its baked mesh; null if it bakes to nothing. */
    public Part partOf(String ref) {
        // Each call bakes the part. Hidden parts still yield bounds, because bakePart ignores
        // hidden.
        List<MeshData> ms = bakePart(ref);
        if (ms.isEmpty()) return null;
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (MeshData m : ms) for (int i = 0; i + 2 < m.pos.length; i += 3) {
            b[0] = Math.min(b[0], m.pos[i]); b[1] = Math.min(b[1], m.pos[i + 1]); b[2] = Math.min(b[2], m.pos[i + 2]);
            b[3] = Math.max(b[3], m.pos[i]); b[4] = Math.max(b[4], m.pos[i + 1]); b[5] = Math.max(b[5], m.pos[i + 2]);
        }
        return new Part(ref, ref.charAt(0), labelOf(ref), b);
    }

    private String labelOf(String ref) {
        // Unknown prefixes and parts that no longer exist fall back to the raw ref.
        String[] f = ref.split(":", 3);
        switch (f[0]) {
            case "B": { Building b = findBuilding(f[1]); return b == null ? ref : (b.name.isBlank() ? "B" : b.name); }
            case "O": {
                Building b = findBuilding(f[1]);
                if (b == null) return ref;
                // With the split limit of 3, f[2] may be "<opening>:<quad>". Only the opening
                // index is read. A non-numeric index throws NumberFormatException.
                int i = Integer.parseInt(f[2].split(":")[0]);
                return i < b.openings.size() && b.openings.get(i).kind == Building.OpeningKind.DOOR ? "D" : "W";
            }
            case "R": { Road r = findRoad(f[1]); return r == null ? ref : (r.name.isBlank() ? (r.kind.isRail() ? "RAIL" : "ROAD") : r.name); }
            case "A": { Area a = findArea(f[1]); return a == null ? ref : (a.name.isBlank() ? "AREA:" + a.kind.name() : a.name); }
            default: return ref;
        }
    }

    private Building findBuilding(String id) { for (Building b : buildings) if (Objects.equals(b.id, id)) return b; return null; }
    private Road findRoad(String id) { for (Road r : roads) if (Objects.equals(r.id, id)) return r; return null; }
    /**
     * Compares full refs, so an id-less area matches through "#<hash>" as well.
     */
    private Area findArea(String id) { for (Area a : areas) if (partKey(a).equals("A:" + id)) return a; return null; }

    /**
     * Bake one part in isolation, in world metres (x, y=elevation, z=depth),
     * to the same material groups and colour recipes as the whole-world passes.
     * Hidden parts are baked too.
     */
    public List<MeshData> bakePart(String ref) {
        ensurePrepared();
        Map<String, Acc> g = new LinkedHashMap<String, Acc>();
        String[] f = ref.split(":", 3);
        // Clipping to ±MAX_VALUE keeps every triangle, so the part is baked whole.
        final double inf = Double.MAX_VALUE;
        switch (f[0]) {
            case "B": {
                Building b = findBuilding(f[1]);
                if (b != null) addBuildingDetail(b, g);
                break;
            }
            case "O": {     // O:<building>:<opening>[:<quad>]
                String[] ff = ref.split(":");
                Building b = findBuilding(ff[1]);
                // A missing opening index leaves i at -1, and nothing is baked.
                int i = ff.length > 2 ? Integer.parseInt(ff[2]) : -1;
                int only = ff.length > 3 ? Integer.parseInt(ff[3]) : -1;
                if (b != null && i >= 0 && i < b.openings.size()) {
                    Building.Opening o = b.openings.get(i);
                    boolean door = o.kind == Building.OpeningKind.DOOR;
                    Acc og = g.computeIfAbsent("O", k -> new Acc(null, 0f, false, true, 'B'));
                    List<double[][]> quads = WorldExport.openingQuads(b, o);
                    for (int qi = 0; qi < quads.size(); qi++) {
                        if (only >= 0 && qi != only) continue;
                        double[][] q = quads.get(qi);
                        double dx = q[1][0] - q[0][0], dz = q[1][2] - q[0][2];
                        double len = Math.max(1e-9, Math.hypot(dx, dz));
                        double sh = wallShade(dz / len, -dx / len);
                        double r = (door ? 0.36 : 0.55) * sh, gg = (door ? 0.22 : 0.78) * sh, bb = (door ? 0.14 : 0.88) * sh;
                        int v0 = og.v(q[0][0], q[0][1], q[0][2], 0, 0, r, gg, bb);
                        int v1 = og.v(q[1][0], q[1][1], q[1][2], 0, 0, r, gg, bb);
                        int v2 = og.v(q[2][0], q[2][1], q[2][2], 0, 0, r, gg, bb);
                        int v3 = og.v(q[3][0], q[3][1], q[3][2], 0, 0, r, gg, bb);
                        og.quad(v0, v1, v2, v3);
                        og.quad(v0, v3, v2, v1);    // both windings, so the pane shows from either side
                    }
                }
                break;
            }
            case "R": {
                Road r = findRoad(f[1]);
                RoadCurve c = r == null ? null : curves.get(r.id);
                if (c != null) {
                    RoadMesh m = buildRoad(r, c, true);
                    int tier = tier(r.kind);
                    String tex = r.texture;
                    if (r.kind.isRail()) clipInto(m.surface, g.computeIfAbsent("B|" + tex,
                        k2 -> new Acc(tex, UNITS_BALLAST, true, false)), -inf, -inf, inf, inf);
                    else clipInto(m.surface, g.computeIfAbsent("S|" + tex + "|" + tier,
                        k2 -> new Acc(tex, unitsSurface(tier), true, false)), -inf, -inf, inf, inf);
                    clipInto(m.marks, g.computeIfAbsent("M",
                        k2 -> new Acc(null, UNITS_MARKS, false, true)), -inf, -inf, inf, inf);
                    clipInto(m.struct, g.computeIfAbsent("T",
                        k2 -> new Acc(null, 0f, false, true, 'S')), -inf, -inf, inf, inf);
                    for (RoadMesh.Patch pt : m.patches) {
                        if (!pt.surface.isEmpty()) {
                            int tp = pt.tier;
                            String px = pt.texture;
                            clipInto(pt.surface, g.computeIfAbsent("P|" + px + "|" + tp,
                                k2 -> new Acc(px, unitsPatch(tp), true, false)), -inf, -inf, inf, inf);
                        }
                        if (!pt.marks.isEmpty()) clipInto(pt.marks, g.computeIfAbsent("M",
                            k2 -> new Acc(null, UNITS_MARKS, false, true)), -inf, -inf, inf, inf);
                    }
                }
                break;
            }
            case "A": {
                Area a = findArea(f[1]);
                if (a != null) {
                    // same triangles and UVs as the cell stream
                    double[] p = a.flat();
                    int[] t = areaTriangles(a, p);
                    Acc acc = g.computeIfAbsent("A", k -> new Acc(a.textureKey(), unitsLayer(a.layer), true, false));
                    double rad = Math.toRadians(a.rotation), c = Math.cos(rad), s = Math.sin(rad);
                    double sc = Math.max(0.2, a.scale);
                    int base = acc.nv;
                    // Unlike the cell stream, every ring vertex is emitted, even when no triangle
                    // uses it.
                    for (int i = 0; i < p.length / 2; i++) {
                        double x = p[2 * i], z = p[2 * i + 1];
                        acc.v(x, 0, z, (x * c + z * s) / sc, (-x * s + z * c) / sc, 0, 0, 0);
                    }
                    for (int i = 0; i < t.length; i += 3) acc.tri(base + t[i], base + t[i + 1], base + t[i + 2]);
                    if (a.kind == Area.Kind.PARKING) addParkingMarks(a, p, g);
                }
                break;
            }
            default: break;
        }
        List<MeshData> out = new ArrayList<MeshData>();
        for (Acc a : g.values()) if (!a.isEmpty()) out.add(a.done());
        return out;
    }

    /** XZ footprint of a part {minx, minz, maxx, maxz}, padded by 1 m; null if the part is empty. */
    public double[] partFootprint(String ref) {
        Part p = partOf(ref);
        // Reads x and z from the six-value bounds, indices 0, 2, 3 and 5.
        return p == null ? null : new double[]{p.bounds[0] - 1, p.bounds[2] - 1, p.bounds[3] + 1, p.bounds[5] + 1};
    }

    /** Distance from (x,z) to the polygon boundary. */
    private static double edgeDistance(double[] p, double x, double z) {
        int n = p.length / 2;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            best = Math.min(best, segParam(p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1], x, z)[0]);
        }
        return best;
    }

    /** {distance, t∈[0,1]} from (x,z) to segment a→b. */
    private static double[] segParam(double ax, double az, double bx, double bz, double x, double z) {
        double dx = bx - ax, dz = bz - az, l2 = dx * dx + dz * dz;
        // The projection is clamped to the segment. A zero-length segment measures to a. For
        // a=(0,0), b=(10,0) and point (4,3), t is 0.4 and the distance is 3.
        double t = l2 < 1e-12 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / l2));
        return new double[]{Math.hypot(ax + t * dx - x, az + t * dz - z), t};
    }

    /** Is (x,y,z) laterally inside a baked opening quad, and close to its plane? */
    private static boolean inQuad(double[][] q, double x, double y, double z, double tol) {
        double ux = q[1][0] - q[0][0], uy = q[1][1] - q[0][1], uz = q[1][2] - q[0][2];
        double vx = q[3][0] - q[0][0], vy = q[3][1] - q[0][1], vz = q[3][2] - q[0][2];
        double px = x - q[0][0], py = y - q[0][1], pz = z - q[0][2];
        double uu = ux * ux + uy * uy + uz * uz, vv = vx * vx + vy * vy + vz * vz;
        if (uu < 1e-9 || vv < 1e-9) return false;
        // u and v are the point's fractions along the q[0]→q[1] and q[0]→q[3] edges.
        double u = (px * ux + py * uy + pz * uz) / uu, v = (px * vx + py * vy + pz * vz) / vv;
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
        double dist = nl < 1e-12 ? 0 : Math.abs(px * nx + py * ny + pz * nz) / nl;
        // For a 1 m edge the margin is 0.05 in u.
        double mu = 0.05 / Math.sqrt(uu), mv = 0.05 / Math.sqrt(vv);     // 5 cm past the frame
        return dist < tol && u > -mu && u < 1 + mu && v > -mv && v < 1 + mv;
    }


    // =============================================================================
    // Internals
    // =============================================================================

    private WorldBase(File dir) { this.dir = dir; }

    /**
     * Unlocked fast path on the volatile flag. prepare re-checks it under its lock, so concurrent
     * first calls build the indices only once.
     */
    private void ensurePrepared() { if (!prepared) prepare(null); }

    /** Cached triangulation per area, keyed by id (identity when it has none). */
    private int[] areaTriangles(Area a, double[] p) {
        // The triangulation is computed from the first p passed for a key and then reused.
        return areaTris.computeIfAbsent(a.id == null ? String.valueOf(System.identityHashCode(a)) : a.id,
            k -> AreaGeometry.triangulate(p));
    }

    static double[] centroid(double[] p) {
        double x = 0, z = 0;
        int n = p.length / 2;
        for (int i = 0; i < n; i++) { x += p[2 * i]; z += p[2 * i + 1]; }
        // The vertex average, not the area centroid. An empty ring gives {0, 0}.
        return new double[]{x / Math.max(1, n), z / Math.max(1, n)};
    }

    /** Triangle-centroid membership test (a triangle belongs to exactly one cell). */
    private static boolean centroidIn(double[] p, int a, int b, int c, double x0, double z0, double x1, double z1) {
        double x = (p[2 * a] + p[2 * b] + p[2 * c]) / 3.0;
        double z = (p[2 * a + 1] + p[2 * b + 1] + p[2 * c + 1]) / 3.0;
        return inRect(x, z, x0, z0, x1, z1);
    }

    /** Like clipInto, but with one flat colour and the vertices lifted by {@code dy}. */
    private static void clipColored(RoadMesh.Part src, Acc acc, double x0, double z0, double x1, double z1,
                                    double[] col, double dy) {
        if (src.isEmpty()) return;
        final float[] pos = src.pos.a;
        final int[] ix = src.idx.a;
        int[] remap = new int[src.nv];
        Arrays.fill(remap, -1);
        for (int i = 0; i < src.idx.n; i += 3) {
            int a = ix[i], b = ix[i + 1], c = ix[i + 2];
            double cx = (pos[3 * a] + pos[3 * b] + pos[3 * c]) / 3.0f;
            double cz = (pos[3 * a + 2] + pos[3 * b + 2] + pos[3 * c + 2]) / 3.0f;
            if (!inRect(cx, cz, x0, z0, x1, z1)) continue;
            int[] v = {a, b, c};
            for (int q = 0; q < 3; q++) {
                int vi = v[q];
                if (remap[vi] < 0) remap[vi] = acc.v(pos[3 * vi], pos[3 * vi + 1] + dy, pos[3 * vi + 2],
                    0, 0, col[0], col[1], col[2]);
                v[q] = remap[vi];
            }
            acc.tri(v[0], v[1], v[2]);
        }
    }

    /** Douglas–Peucker on a closed ring, split at the vertex farthest from the
     *  first; the tolerance grows (up to 8 tries) until at most maxPts remain. */
    static double[] simplifyClosed(double[] p, double tol, int maxPts) {
        int n = p.length / 2;
        // Rings of four or fewer points are returned unchanged, as the same array.
        if (n <= 4) return p;
        int far = 0;
        double best = -1;
        for (int i = 1; i < n; i++) {
            double d = Math.hypot(p[2 * i] - p[0], p[2 * i + 1] - p[1]);
            if (d > best) { best = d; far = i; }
        }
        double t = tol;
        for (int iter = 0; iter < 8; iter++) {
            boolean[] keep = new boolean[n];
            keep[0] = true;
            keep[far] = true;
            // Both halves are run with the same tolerance. Index n in the second call stands for
            // vertex 0 again (b % n in dp), which closes the ring.
            dp(p, 0, far, t, keep);
            dp(p, far, n, t, keep);
            int cnt = 0;
            for (boolean k : keep) if (k) cnt++;
            if (cnt < 3 || cnt > maxPts) {
                if (cnt < 3) return p;
                // too many points kept: loosen the tolerance and retry
                t *= 1.8;
                continue;
            }
            double[] out = new double[cnt * 2];
            int j = 0;
            for (int i = 0; i < n; i++) if (keep[i]) { out[j++] = p[2 * i]; out[j++] = p[2 * i + 1]; }
            // keep the original if the simplified ring lost more than half the area
            if (AreaGeometry.area(out) < 0.5 * AreaGeometry.area(p)) return p;
            return out;
        }
        return p;
    }

    private static void dp(double[] p, int a, int b, double tol, boolean[] keep) {
        int n = p.length / 2;
        if (b - a < 2) return;
        double ax = p[2 * a], az = p[2 * a + 1], bx = p[2 * (b % n)], bz = p[2 * (b % n) + 1];
        double dx = bx - ax, dz = bz - az, len = Math.hypot(dx, dz);
        int idx = -1;
        double max = -1;
        for (int i = a + 1; i < b; i++) {
            double px = p[2 * i], pz = p[2 * i + 1];
            // Distance to the infinite line through a and b. When a and b coincide, it is the
            // distance to a.
            double d = len < 1e-9 ? Math.hypot(px - ax, pz - az) : Math.abs((px - ax) * dz - (pz - az) * dx) / len;
            if (d > max) { max = d; idx = i; }
        }
        if (max > tol && idx >= 0) {
            keep[idx] = true;
            dp(p, a, idx, tol, keep);
            dp(p, idx, b, tol, keep);
        }
    }

    public static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        File[] ch = f.listFiles();
        if (ch != null) for (File c : ch) deleteTree(c);
        // A failed delete is ignored, and the return value is not checked.
        f.delete();
    }
}
