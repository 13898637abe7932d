package worldmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The recorded <b>terrain base</b> – the horizontal mesh. A sparse set of tiles
 * all at one zoom ({@link #zoom}); 256 px per tile.
 */
public final class BaseMap {

    public int zoom = -1;
    public String name = "Base";
    /** Style a legacy map's tiles were keyed under. */
    public String legacyStyle = null;

    /** Ground tiles, packed as {@code x << 32 | y} (see {@link #key}). */
    private final Set<Long> tiles = new LinkedHashSet<>();

    /**
     * The y value is masked to 32 bits so a negative y cannot sign-extend into the x half. keyX
     * shifts arithmetically, so negative x values come back intact.
     */
    public static long key(int x, int y) { return ((long) x << 32) | (y & 0xffffffffL); }
    public static int keyX(long k) { return (int) (k >> 32); }
    public static int keyY(long k) { return (int) k; }

    public boolean has(int x, int y) { return tiles.contains(key(x, y)); }
    public void add(int x, int y) { tiles.add(key(x, y)); }
    public void remove(int x, int y) { tiles.remove(key(x, y)); }
    public int size() { return tiles.size(); }
    public boolean isEmpty() { return tiles.isEmpty(); }
    public Set<Long> keys() { return Collections.unmodifiableSet(tiles); }

    /** Drop all base terrain and reset the zoom. Keeps the name. */
    public void clear() { tiles.clear(); zoom = -1; }

    public static final int ENUMERATE_LIMIT = 20_000;

    /** Result of a base lasso selection – every count is exact, regardless of screen size. */
    public static final class Selection {
        public int zoom;
        public int tx0, ty0, tx1, ty1;
        public long total;          // every tile in the square
        public long existing;       // already recorded
        public long fresh;          // would be a new fetch
        public List<int[]> newTiles;       // not stored (null if > limit)
        public List<int[]> existingTiles;  // already stored (null if > limit)
        public boolean empty() { return total <= 0; }
    }

    /** Select the square of tiles at zoom {@code z} touched by the pixel rectangle
     *  {@code (px0, py0)-(px1, py1)}, clamped to the world. */
    public Selection select(int z, double px0, double py0, double px1, double py1) {
        Selection s = new Selection();
        s.zoom = z;
        long n = 1L << z;
        double minx = Math.min(px0, px1), maxx = Math.max(px0, px1);
        double miny = Math.min(py0, py1), maxy = Math.max(py0, py1);
        int ts = 256;
        // Subtracting 1e-9 keeps a max edge that lies exactly on a tile boundary out of the next
        // tile. For example, maxx = 512 gives floor(511.999…/256) = 1, not 2.
        long tx0 = (long) Math.floor(minx / ts), tx1 = (long) Math.floor((maxx - 1e-9) / ts);
        long ty0 = (long) Math.floor(miny / ts), ty1 = (long) Math.floor((maxy - 1e-9) / ts);
        // A zero-width or zero-height rectangle still selects the single tile it touches.
        if (tx1 < tx0) tx1 = tx0;
        if (ty1 < ty0) ty1 = ty0;
        tx0 = Math.max(0, tx0); ty0 = Math.max(0, ty0);
        tx1 = Math.min(n - 1, tx1); ty1 = Math.min(n - 1, ty1);
        // A rectangle wholly outside the world returns total 0 with an empty newTiles list and a
        // null existingTiles list.
        if (tx1 < tx0 || ty1 < ty0) { s.total = 0; s.newTiles = new ArrayList<>(); return s; }
        s.tx0 = (int) tx0; s.tx1 = (int) tx1; s.ty0 = (int) ty0; s.ty1 = (int) ty1;
        // The product is kept as a long because the tile count can exceed the int range at high
        // zoom.
        s.total = (tx1 - tx0 + 1) * (ty1 - ty0 + 1);

        long inside = 0;
        for (long k : tiles) {
            int x = keyX(k), y = keyY(k);
            if (x >= tx0 && x <= tx1 && y >= ty0 && y <= ty1) inside++;
        }
        s.existing = inside;
        s.fresh = s.total - inside;

        // Above ENUMERATE_LIMIT the list stays null and only the counts are filled in.
        if (inside <= ENUMERATE_LIMIT) {
            s.existingTiles = new ArrayList<int[]>((int) inside);
            for (long k : tiles) {
                int x = keyX(k), y = keyY(k);
                if (x >= tx0 && x <= tx1 && y >= ty0 && y <= ty1) s.existingTiles.add(new int[]{x, y});
            }
        }
        if (s.fresh <= ENUMERATE_LIMIT) {
            s.newTiles = new ArrayList<int[]>((int) s.fresh);
            for (int y = s.ty0; y <= s.ty1; y++)
                for (int x = s.tx0; x <= s.tx1; x++)
                    if (!has(x, y)) s.newTiles.add(new int[]{x, y});
        }
        return s;
    }

    /** A 256px base tile covers this many metres at this zoom/lat. */
    public static double tileSizeM(int z, double originLat) {
        return 256.0 * GeoMath.groundRes(originLat, z);
    }

    /** World {@code [x, z]} metres of a base tile's centre. */
    public static double[] tileCenterM(int x, int y, int z, double originLat, double originLon) {
        double res = GeoMath.groundRes(originLat, z);
        double opx = GeoMath.lonToPx(originLon, z), opy = GeoMath.latToPx(originLat, z);
        // Adding 0.5 gives the tile's centre, measured in pixels from the origin. World z grows
        // with tile y.
        double px = (x + 0.5) * 256.0 - opx;
        double py = (y + 0.5) * 256.0 - opy;
        return new double[]{px * res, py * res};
    }

    /** Lat/lon of a tile range's centre. */
    public static double[] tileRangeCenterLatLon(int tx0, int ty0, int tx1, int ty1, int z) {
        // The centre lies on the far edge of the middle, in pixels. For example, tx0 = 2 and tx1 =
        // 3 give 3 × 256 = 768, which is the edge the two tiles share.
        double cx = ((tx0 + tx1 + 1) / 2.0) * 256.0;
        double cy = ((ty0 + ty1 + 1) / 2.0) * 256.0;
        return new double[]{GeoMath.pxToLat(cy, z), GeoMath.pxToLon(cx, z)};
    }

    /** World-space {@code [minX, minZ, maxX, maxZ]} of the whole base, or null if empty. */
    public double[] boundsM(double originLat, double originLon) {
        // A zoom below 0 means no zoom has been set, so there are no bounds.
        if (tiles.isEmpty() || zoom < 0) return null;
        double half = tileSizeM(zoom, originLat) / 2.0;
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE,
               maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (long k : tiles) {
            double[] c = tileCenterM(keyX(k), keyY(k), zoom, originLat, originLon);
            minX = Math.min(minX, c[0] - half); maxX = Math.max(maxX, c[0] + half);
            minZ = Math.min(minZ, c[1] - half); maxZ = Math.max(maxZ, c[1] + half);
        }
        return new double[]{minX, minZ, maxX, maxZ};
    }

    // ---- JSON: run-length rows {y: [[x0,x1], ...]} ----

    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("zoom", zoom);
        m.put("name", name);
        // Sorting the rows and the x values makes each run ascending and contiguous, so equal
        // input always writes the same JSON.
        TreeMap<Integer, TreeSet<Integer>> rows = new TreeMap<Integer, TreeSet<Integer>>();
        for (long k : tiles) {
            rows.computeIfAbsent(keyY(k), r -> new TreeSet<Integer>()).add(keyX(k));
        }
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        for (Map.Entry<Integer, TreeSet<Integer>> e : rows.entrySet()) {
            List<Object> runs = new ArrayList<Object>();
            int start = Integer.MIN_VALUE, prev = Integer.MIN_VALUE;
            for (int x : e.getValue()) {
                if (start == Integer.MIN_VALUE) { start = prev = x; continue; }
                if (x == prev + 1) { prev = x; continue; }
                runs.add(List.of((long) start, (long) prev));
                start = prev = x;
            }
            if (start != Integer.MIN_VALUE) runs.add(List.of((long) start, (long) prev));
            r.put(String.valueOf(e.getKey()), runs);
        }
        m.put("rows", r);
        return m;
    }

    public static BaseMap fromJson(Object o) {
        BaseMap b = new BaseMap();
        // Input that is not a map gives an empty base at zoom -1.
        if (!(o instanceof Map<?, ?> m)) return b;
        b.zoom = Json.integer(m.get("zoom"), -1);
        b.name = Json.str(m.get("name"), "Base");
        if (m.get("rows") instanceof Map<?, ?> rows) {
            for (Map.Entry<?, ?> e : rows.entrySet()) {
                int y;
                // Row keys that do not parse as integers are skipped.
                try { y = Integer.parseInt(String.valueOf(e.getKey())); } catch (NumberFormatException ex) { continue; }
                if (e.getValue() instanceof List<?> runs) {
                    for (Object run : runs) {
                        if (run instanceof List<?> xs && xs.size() >= 2) {
                            // A missing end x defaults to x0, which gives a single tile.
                            int x0 = Json.integer(xs.get(0), 0), x1 = Json.integer(xs.get(1), x0);
                            // Each run adds at most 1,000,000 tiles, and any longer run is cut
                            // short. The cap also ends the loop if x1 is near Integer.MAX_VALUE.
                            for (int x = x0; x <= x1 && x - x0 < 1_000_000; x++) b.add(x, y);
                        }
                    }
                }
            }
        }
        // legacy {style:[[x,y],...]} — flatten; first style becomes the base style
        if (m.get("tiles") instanceof Map<?, ?> t) {
            for (Map.Entry<?, ?> e : t.entrySet()) {
                if (e.getValue() instanceof List<?> l) {
                    // Only the first style key in the map's iteration order is kept, but tiles
                    // from every style are added.
                    if (b.legacyStyle == null) b.legacyStyle = String.valueOf(e.getKey());
                    for (Object p : l) if (p instanceof List<?> xy && xy.size() >= 2) {
                        b.add(Json.integer(xy.get(0), 0), Json.integer(xy.get(1), 0));
                    }
                }
            }
        }
        return b;
    }
}
