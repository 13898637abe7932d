package worldmap;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Roads from real OpenStreetMap data, fetched as **ways** via the Overpass
 * API (or the OSM API as a fallback).<br>
 * Each imported street becomes one {@link Road} per in-cell run, made of real
 * <em>junctions</em> with a curve factor taken from the turning angle.
 * Crosswalks are added at marked crossings, and bridges become raised decks,
 * with pillars on long spans.
 */
public final class RoadImporter {

    private RoadImporter() {
    }

    /** Side (metres) of one request cell. */
    static final double CELL_M = 1_200.0;
    /** Cap on the cells one import may split into. */
    static final int MAX_CELLS = 150;

    /** Base wait (ms) before retrying after a failed mirror. */
    static volatile long RETRY_BASE_MS = 1_000;

    /** Read timeouts (ms): Overpass POST requests and OSM API GET requests. */
    static volatile int READ_TIMEOUT_MS = 25_000;
    static volatile int API_TIMEOUT_MS = 40_000;

    /** Built-in Overpass mirrors, used when no custom list is configured. */
    static final String[] MIRRORS = {
            "https://lz4.overpass-api.de/api/interpreter",
            "https://z.overpass-api.de/api/interpreter",
            "https://overpass-api.de/api/interpreter",
            "https://overpass.openstreetmap.fr/api/interpreter",
            "https://overpass.private.coffee/api/interpreter",
            "https://overpass.kumi.systems/api/interpreter",
    };

    /** The active endpoints: the comma-separated system property
     *  "worldmap.overpass" or the built-in mirrors. Read on every call. */
    static List<String> endpoints() {
        // The property is read on each call, so it can change between jobs without a restart.
        String p = System.getProperty("worldmap.overpass");
        if (p != null && !p.isBlank()) {
            List<String> l = new ArrayList<>();
            for (String e : p.split(",")) if (!e.isBlank()) l.add(e.trim());
            if (!l.isEmpty()) return l;
        }
        return List.of(MIRRORS);
    }

    /** Mirrors that failed recently, endpoint -> expiry (ms). Shared across
     *  runs so a re-import skips known-dead servers; one success clears it. */
    private static final Map<String, Long> DOWN = new ConcurrentHashMap<>();
    /**
     * Expired entries are not removed; order() treats them as good once their time has passed.
     */
    static final long DOWN_MS = 180_000; // forget a failure after 3 min

    /** Simplification tolerance (blocks): vertices within this of the chord are
     *  dropped. */
    static final double SIMPLIFY_TOL = 0.35;
    /** Bridge grade and deck clearance above terrain (blocks). */
    static final double BRIDGE_GRADE = 0.10;
    static final double BRIDGE_H = 5.5;

    static void resetHealth() { DOWN.clear(); }

    /** Base URL of the OSM API used as an alternative source (system property
     *  "worldmap.osmapi"); "off" disables it. Read on every call. */
    static String osmApiBase() {
        String p = System.getProperty("worldmap.osmapi");
        if (p != null && !p.isBlank()) return p.trim();
        return "https://api.openstreetmap.org/api/0.6";
    }

    /**
     * Convert an OSM API 0.6 {@code map.json} document (node + way elements,
     * with embedded {@code nodes} refs and {@code tags}) into the same Overpass
     * {@code elements} shape {@link #parse} consumes: ways gain an aligned
     * {@code geometry} array of {lat,lon} (from the node coordinates); crossing
     * nodes are kept as geometry-less nodes (not for rails).
     */
    static List<Object> osmApiToElements(String json) { return osmApiToElements(json, false); }

    @SuppressWarnings("unchecked")
    static List<Object> osmApiToElements(String json, boolean rails) {
        Map<String, Object> root = Json.parseObject(json);
        List<Object> out = new ArrayList<>();
        // A document without an elements list yields an empty result.
        if (!(root.get("elements") instanceof List<?> els)) return out;
        Map<Long, double[]> nodes = new HashMap<>();
        // Nodes are collected first because ways only reference them by id.
        for (Object o : els) {
            if (!(o instanceof Map<?, ?> el) || !"node".equals(el.get("type"))) continue;
            if (el.get("id") instanceof Number id && el.get("lat") instanceof Number la
                    && el.get("lon") instanceof Number lo) {
                nodes.put(id.longValue(), new double[]{la.doubleValue(), lo.doubleValue()});
                // Crossing nodes are passed on without coordinates; parse only needs their id and
                // tags, and decides marked or unmarked there.
                if (!rails && el.get("tags") instanceof Map<?, ?> t && "crossing".equals(t.get("highway"))) {
                    // geometry-less crossing
                    Map<String, Object> c = new LinkedHashMap<>();
                    c.put("type", "node"); c.put("id", id); c.put("tags", t);
                    out.add(c);
                }
            }
        }
        // Only ways with tags are kept; for rails, only the three supported railway kinds.
        for (Object o : els) {
            if (!(o instanceof Map<?, ?> el) || !"way".equals(el.get("type"))
                    || !(el.get("tags") instanceof Map<?, ?> t)) continue;
            if (rails ? kindOfRailway(t.get("railway") instanceof String rs ? rs : null) == null
                      : t.get("highway") == null) continue;
            if (!(el.get("nodes") instanceof List<?> nl)) continue;
            List<Object> geom = new ArrayList<>(nl.size());
            for (Object nid : nl) {
                double[] ll = nid instanceof Number n ? nodes.get(n.longValue()) : null;
                // An unknown node id leaves a null geometry slot; parse cuts the way at that gap.
                if (ll == null) { geom.add(null); continue; }
                Map<String, Object> g = new LinkedHashMap<>();
                g.put("lat", ll[0]); g.put("lon", ll[1]);
                geom.add(g);
            }
            Map<String, Object> w = new LinkedHashMap<>();
            w.put("type", "way"); w.put("id", el.get("id"));
            w.put("nodes", nl); w.put("tags", t); w.put("geometry", geom);
            out.add(w);
        }
        return out;
    }

    // ------------------------------------------------------- parsing to ways

    /** One OSM way with real per-node coordinates. */
    static final class Way {
        long id;
        String name = "", ref = "";
        Road.Kind kind = Road.Kind.RESIDENTIAL;
        boolean oneway, bridge, tunnel, minor, rail;
        int layer, lanes;
        double width;
        /** OSM node ids + their {@code [lat, lon]} (aligned). */
        long[] nodes;
        double[] lat, lon;

        int size() { return nodes.length; }

        /** Grouping key for merging adjacent ways of this road. */
        String mergeKey() {
            // ref, tunnel, minor and rail are not part of the key, so ways differing only in those
            // can chain. Ways differing in lanes or width never do.
            return name + "|" + kind + "|" + oneway + "|" + bridge + "|" + layer
                    + "|" + lanes + "|" + width;
        }

        /**
         * Copies everything except the node and coordinate arrays, which the caller fills.
         */
        Way copyHeader() {
            Way w = new Way();
            w.id = id; w.name = name; w.ref = ref; w.kind = kind;
            w.oneway = oneway; w.bridge = bridge; w.tunnel = tunnel;
            w.minor = minor; w.rail = rail; w.layer = layer;
            w.lanes = lanes; w.width = width;
            return w;
        }
    }

    /** What one Overpass response contains (before corridor merging). */
    static final class Parsed {
        final List<Way> ways = new ArrayList<>();
        final Set<Long> crossings = new HashSet<>();
        int skippedTunnels, skippedOther;
        String remark;
    }

    public static final class Stats {
        public int roads;
        public int junctions;
        public int crosswalks;
        public int bridges;
        public int skippedTunnels;
        /** Roads skipped because the same geometry is already a native/imported road. */
        public int duplicates;

        void add(Stats o) {
            roads += o.roads;
            junctions += o.junctions;
            crosswalks += o.crosswalks;
            bridges += o.bridges;
            skippedTunnels += o.skippedTunnels;
            duplicates += o.duplicates;
        }
    }

    // ---------------------------------------------------- duplicate detection

    /**
     * "Don't duplicate what's already there." The importer would otherwise lay
     * an OSM way on top of a native road (or a road from an earlier import) that
     * occupies the same street, producing two parallel roads. This grid answers,
     * for a candidate road, "is essentially all of it already within a couple
     * of blocks of an existing road of the same category?" — if so it's a
     * duplicate and is skipped.
     */
    static final class ExistingRoads {
        /** Spatial cell size (blocks). */
        private static final double CELL = 3.0;
        /** Sample-to-existing distance within which a sample is "already covered". */
        private static final double TOL = 2.5;
        /** Spacing (blocks) of the samples indexed along each existing road. */
        private static final double STEP = 2.0;
        /** Spacing (blocks) of the samples walked along a candidate road. */
        private static final double SAMPLE = 3.0;
        /** Fraction of samples that must be covered to call it a duplicate. */
        private static final double FRACTION = 0.85;
        /** key(cx,cz) → [x, z, cat] where cat 0 = non-vehicular, 1 = vehicular, 2 = rail. */
        private final Map<Long, List<double[]>> grid = new HashMap<>();
        private int roads;

        /**
         * The cell x goes into the high 32 bits. The cell z is masked to its low 32 bits so a
         * negative z cannot sign-extend over x.
         */
        private static long key(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }
        /**
         * floor, not truncation, so negative coordinates fall in the right cell: -0.5 gives cell
         * -1, not 0.
         */
        private static int cell(double v) { return (int) Math.floor(v / CELL); }

        static ExistingRoads of(Collection<Road> roads) {
            ExistingRoads e = new ExistingRoads();
            for (Road r : roads) e.add(r);
            return e;
        }

        int size() { return roads; }

        /** Index a road's samples: every vertex plus a dense pass along each segment. */
        void add(Road r) {
            roads++;
            // Samples only match samples of the same category, so a path beside a street, or a
            // rail on one, is never counted as covering it.
            final double cat = r.kind.isRail() ? 2.0 : (r.kind.vehicular() ? 1.0 : 0.0);
            for (int i = 0; i < r.junctions.size(); i++) {
                Road.Junction a = r.junctions.get(i);
                put(a.x, a.z, cat);
                if (i + 1 >= r.junctions.size()) break;
                Road.Junction b = r.junctions.get(i + 1);
                double len = Math.hypot(b.x - a.x, b.z - a.z);
                // Samples every 2 blocks mean any point on an indexed segment is within 1 block of
                // a sample, well inside TOL.
                for (double d = STEP; d < len; d += STEP) {
                    put(a.x + (b.x - a.x) * d / len, a.z + (b.z - a.z) * d / len, cat);
                }
            }
        }

        private void put(double x, double z, double cat) {
            grid.computeIfAbsent(key(cell(x), cell(z)), k -> new ArrayList<>(2))
                    .add(new double[]{x, z, cat});
        }

        /** True if an existing sample of the same category lies within {@link #TOL} of (x,z). */
        private boolean near(double x, double z, double cat) {
            int cx = cell(x), cz = cell(z);
            // A 3x3 block of cells is enough because TOL (2.5) is smaller than CELL (3), so any
            // sample within TOL lies in an adjacent cell.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                List<double[]> l = grid.get(key(cx + dx, cz + dz));
                if (l == null) continue;
                for (double[] p : l)
                    if (p[2] == cat && Math.hypot(p[0] - x, p[1] - z) <= TOL) return true;
            }
            return false;
        }

        /** True when this candidate traces essentially the same geometry as one we already have. */
        boolean covers(Road c) {
            // With an empty index nothing can be a duplicate, and a road with under two junctions
            // has no segment to sample.
            if (grid.isEmpty() || c.junctions.size() < 2) return false;
            final double cat = c.kind.isRail() ? 2.0 : (c.kind.vehicular() ? 1.0 : 0.0);
            int n = 0, hit = 0;
            for (int i = 0; i + 1 < c.junctions.size(); i++) {
                Road.Junction a = c.junctions.get(i), b = c.junctions.get(i + 1);
                double len = Math.hypot(b.x - a.x, b.z - a.z);
                // There are k samples per segment at t = 0, 1/k, ..., (k-1)/k, excluding the far
                // end. Example: a 7-block segment gives k = 3 at t = 0, 1/3 and 2/3. The road's
                // final junction is sampled separately below.
                int k = Math.max(1, (int) Math.ceil(len / SAMPLE));
                for (int q = 0; q < k; q++) {
                    double t = (double) q / k;
                    n++;
                    if (near(a.x + (b.x - a.x) * t, a.z + (b.z - a.z) * t, cat)) hit++;
                }
            }
            Road.Junction last = c.junctions.get(c.junctions.size() - 1);
            n++;
            if (near(last.x, last.z, cat)) hit++;
            // For example, 20 samples need at least 17 hits (0.85 × 20) to count as a duplicate.
            return n > 0 && hit >= FRACTION * n;
        }
    }

    /** Geographic segment filter for one import cell. */
    @FunctionalInterface
    interface SegmentFilter {
        boolean accept(double lat1, double lon1, double lat2, double lon2);
    }

    /** Source of new road ids. */
    @FunctionalInterface
    interface Ids {
        String next();
    }

    // ----------------------------------------------------- Overpass query

    /** The Overpass QL query: the road network (+ crossing nodes). Tunnels are
     *  included here and filtered after parsing. */
    static String query(double s, double w, double n, double e, boolean paths) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale.
        String bb = String.format(Locale.ROOT, "%.6f,%.6f,%.6f,%.6f", s, w, n, e);
        List<String> hw = new ArrayList<>(List.of("motorway", "motorway_link", "trunk",
                "trunk_link", "primary", "primary_link", "secondary", "secondary_link",
                "tertiary", "tertiary_link", "unclassified", "residential", "living_street",
                "road", "pedestrian", "track"));
        if (paths) hw.addAll(List.of("footway", "path", "cycleway"));
        StringBuilder q = new StringBuilder("[out:json][timeout:25];\n(\n");
        for (String h : hw) q.append("  way[\"highway\"=\"").append(h).append("\"](").append(bb).append(");\n");
        // Minor service roads (driveways, parking aisles, drive-throughs, emergency
        // accesses) are only requested together with paths.
        q.append("  way[\"highway\"=\"service\"]")
         .append(paths ? "" : "[\"service\"!~\"^(driveway|parking_aisle|drive-through|emergency_access)$\"]")
         .append("(").append(bb).append(");\n");
        // "out geom" returns each way with inline coordinates aligned to its node list, which
        // parse requires.
        q.append(");\nout geom qt;\n");
        // Crossing nodes, used to place crosswalks.
        q.append("node[\"highway\"=\"crossing\"](").append(bb).append(");\nout;\n");
        return q.toString();
    }

    /** Rail lines (rail, light rail, narrow gauge), same shape as roads but
     *  without crossing nodes. */
    static String queryRails(double s, double w, double n, double e) {
        String bb = String.format(Locale.ROOT, "%.6f,%.6f,%.6f,%.6f", s, w, n, e);
        StringBuilder q = new StringBuilder("[out:json][timeout:25];\n(\n");
        for (String t : new String[]{"rail", "light_rail", "narrow_gauge"})
            q.append("  way[\"railway\"=\"").append(t).append("\"](").append(bb).append(");\n");
        q.append(");\nout geom qt;\n");
        return q.toString();
    }

    /** railway tag -> kind, null for other railway types. */
    static Road.Kind kindOfRailway(String t) {
        if (t == null) return null;
        return switch (t) {
            case "rail" -> Road.Kind.RAIL;
            case "light_rail" -> Road.Kind.LIGHT_RAIL;
            case "narrow_gauge" -> Road.Kind.NARROW_GAUGE;
            default -> null;
        };
    }

    /** OSM highway value -> kind; null for unsupported types. */
    static Road.Kind kindOf(String hw) {
        if (hw == null) return null;
        return switch (hw) {
            case "motorway", "motorway_link" -> Road.Kind.MOTORWAY;
            case "trunk", "trunk_link" -> Road.Kind.TRUNK;
            case "primary", "primary_link" -> Road.Kind.PRIMARY;
            case "secondary", "secondary_link" -> Road.Kind.SECONDARY;
            case "tertiary", "tertiary_link" -> Road.Kind.TERTIARY;
            case "unclassified", "residential", "living_street", "road" -> Road.Kind.RESIDENTIAL;
            case "service" -> Road.Kind.SERVICE;
            case "track" -> Road.Kind.TRACK;
            case "pedestrian" -> Road.Kind.PEDESTRIAN;
            case "cycleway" -> Road.Kind.CYCLEWAY;
            case "footway", "path" -> Road.Kind.PATH;
            default -> null;
        };
    }

    private static String tag(Map<?, ?> tags, String k) {
        Object o = tags.get(k);
        return o instanceof String s ? s : null;
    }

    private static double number(String s) {
        if (s == null) return Double.NaN;
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Leading non-numeric characters are skipped and parsing stops at the first later one.
            // A minus is only accepted as the first kept character. Examples: "3.5 m" gives 3.5,
            // "2,5" gives 2.5, "~4" gives 4. An empty result makes parseDouble throw, which gives
            // NaN.
            if (Character.isDigit(c) || c == '.' || (c == '-' && b.length() == 0)) b.append(c);
            else if (c == ',' && b.indexOf(".") < 0) b.append('.');
            else if (b.length() > 0) break;
        }
        try {
            return Double.parseDouble(b.toString());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    // -------------------------------------------------------------- parsing

    static Parsed parse(String json, boolean includePaths) { return parse(json, includePaths, false); }

    /** rails=true parses railway kinds instead of highway kinds (no crossings,
     *  no one-way, lanes or width). */
    @SuppressWarnings("unchecked")
    static Parsed parse(String json, boolean includePaths, boolean rails) {
        Parsed out = new Parsed();
        Map<String, Object> root = Json.parseObject(json);
        if (root.get("remark") instanceof String rm) out.remark = rm;
        if (!(root.get("elements") instanceof List<?> els)) return out;

        for (Object o : els) {
            if (!(o instanceof Map<?, ?> el)) continue;
            String type = tag(el, "type");
            // Elements without tags use an empty map, so the tag lookups below simply return null.
            Map<?, ?> tags = el.get("tags") instanceof Map<?, ?> t ? t : Map.of();
            if ("node".equals(type)) {
                // Only marked crossings become crosswalks.
                if (!rails && "crossing".equals(tag(tags, "highway"))
                        && el.get("id") instanceof Number id) {
                    String cr = tag(tags, "crossing");
                    String mk = tag(tags, "crossing:markings");
                    if (!"unmarked".equals(cr) && !"no".equals(mk)) out.crossings.add(id.longValue());
                }
                continue;
            }
            if (!"way".equals(type)) continue;

            Road.Kind kind = rails
                    ? kindOfRailway(tag(tags, "railway"))
                    : kindOf(tag(tags, "highway"));
            // Closed highway areas tagged area=yes are counted as skipped rather than drawn as
            // roads.
            if (kind == null || "yes".equals(tag(tags, "area"))) { out.skippedOther++; continue; }
            String tunnel = tag(tags, "tunnel");
            // Any tunnel value except "no" skips the way, not only "yes".
            if (tunnel != null && !"no".equals(tunnel)) { out.skippedTunnels++; continue; }

            String service = tag(tags, "service");
            boolean minor = service != null && (service.equals("driveway")
                    || service.equals("parking_aisle") || service.equals("drive-through")
                    || service.equals("emergency_access"));
            boolean pathKind = kind == Road.Kind.PATH || kind == Road.Kind.CYCLEWAY;
            // Minor services are also dropped here, so ways from the OSM API fallback, which
            // fetches everything in the box, match what the Overpass query would return.
            if (!includePaths && (pathKind || minor)) { out.skippedOther++; continue; }

            if (!(el.get("nodes") instanceof List<?> nl) || !(el.get("geometry") instanceof List<?> gl)
                    || nl.size() != gl.size() || nl.size() < 2) { out.skippedOther++; continue; }

            Way w = new Way();
            // A way without a numeric id gets id 0.
            w.id = el.get("id") instanceof Number n ? n.longValue() : 0L;
            w.kind = kind; w.minor = minor; w.rail = rails;
            w.name = tag(tags, "name") != null ? tag(tags, "name").trim() : "";
            w.ref = tag(tags, "ref") != null ? tag(tags, "ref").trim() : "";
            String ow = tag(tags, "oneway");
            String jn = tag(tags, "junction");
            String br = tag(tags, "bridge");
            if (rails) ow = null; // rails have no one-way semantics
            boolean reverse = "-1".equals(ow) || "reverse".equals(ow);
            // Motorways are ONE-WAY by road class even when the tag is absent (OSM
            // convention) — only an EXPLICIT oneway=no means two-way.
            boolean motorwayImplied = "motorway".equals(tag(tags, "highway")) && !"no".equals(ow);
            // An explicit oneway=no overrides both roundabout and the motorway default. Only
            // highway=motorway implies one-way, not motorway_link. Rails are never one-way.
            w.oneway = !rails && !"no".equals(ow) && (reverse || "yes".equals(ow) || "true".equals(ow)
                    || "1".equals(ow) || "roundabout".equals(jn) || motorwayImplied);
            w.bridge = br != null && !"no".equals(br);
            double layer = number(tag(tags, "layer"));
            w.layer = Double.isNaN(layer) ? 0 : (int) layer;
            double ln = number(tag(tags, "lanes"));
            // Lanes are capped at 12, and values below 1 or unparsable become 0, meaning the
            // kind's defaults apply.
            w.lanes = rails || Double.isNaN(ln) || ln < 1 ? 0 : (int) Math.min(ln, 12);
            double wd = number(tag(tags, "width"));
            // Widths outside 1..60 are ignored (0); makeRoad only overrides the width when it is
            // positive.
            w.width = rails || Double.isNaN(wd) || wd < 1 || wd > 60 ? 0 : wd;

            // Geometry entries may be missing (null) where a node has no position
            // in the extract. Cut the way at every gap and emit one Way per run of
            // at least two positioned nodes.
            List<long[]> idsRuns = new ArrayList<>();
            List<double[]> latRuns = new ArrayList<>();
            List<double[]> lonRuns = new ArrayList<>();
            List<Long> ids = new ArrayList<>();
            List<Double> la = new ArrayList<>();
            List<Double> lo = new ArrayList<>();
            // The loop runs one step past the last node on purpose. At i == nl.size() there is no
            // geometry entry, so the final run is flushed like any other gap; nl.get(i) is never
            // reached there because the null check short-circuits. Example: positions present,
            // missing, present, present yields one run of two nodes; the lone first node is
            // dropped.
            for (int i = 0; i <= nl.size(); i++) {
                Map<?, ?> g = i < gl.size() && gl.get(i) instanceof Map<?, ?> gm ? gm : null;
                if (g == null || !(nl.get(i) instanceof Number nid)
                        || !(g.get("lat") instanceof Number glat) || !(g.get("lon") instanceof Number glon)) {
                    if (ids.size() >= 2) {
                        long[] a = new long[ids.size()]; double[] b = new double[a.length]; double[] c = new double[a.length];
                        for (int k = 0; k < a.length; k++) { a[k] = ids.get(k); b[k] = la.get(k); c[k] = lo.get(k); }
                        idsRuns.add(a); latRuns.add(b); lonRuns.add(c);
                    }
                    ids.clear(); la.clear(); lo.clear();
                    continue;
                }
                ids.add(nid.longValue()); la.add(glat.doubleValue()); lo.add(glon.doubleValue());
            }
            for (int r = 0; r < idsRuns.size(); r++) {
                Way p = w.copyHeader();
                p.nodes = idsRuns.get(r); p.lat = latRuns.get(r); p.lon = lonRuns.get(r);
                // For oneway=-1 or reverse the nodes are flipped, so from here on node order is
                // travel order and oneway is simply true.
                if (reverse) reverseInPlace(p); // store the nodes in travel direction
                out.ways.add(p);
            }
        }
        return out;
    }

    private static void reverseInPlace(Way w) {
        int n = w.size();
        for (int i = 0; i < n / 2; i++) {
            long tn = w.nodes[i]; w.nodes[i] = w.nodes[n - 1 - i]; w.nodes[n - 1 - i] = tn;
            double ta = w.lat[i]; w.lat[i] = w.lat[n - 1 - i]; w.lat[n - 1 - i] = ta;
            double to = w.lon[i]; w.lon[i] = w.lon[n - 1 - i]; w.lon[n - 1 - i] = to;
        }
    }

    // ------------------------------------------------------ corridor merge

    /**
     * Merge consecutive OSM ways that are the SAME named road (or the same
     * rail line) into single long ways, so a continuous corridor becomes one
     * {@link Road} and simplifies across way boundaries. Runs on WGS84, before
     * projection.
     *
     * <p>Only ways with the SAME {@link Way#mergeKey} chain; a way bridges the gap
     * only when exactly one compatible partner touches its endpoint (an
     * unambiguous continuation), so junctions and opposite carriageways
     * with the same name are NOT over-merged. Capped so one chain can never
     * grow without bound.</p>
     */
    static List<Way> merge(List<Way> in) {
        // Every input way appears in the output exactly once, either on its own or inside one
        // chain.
        int n = in.size();
        List<Way> out = new ArrayList<>();
        boolean[] used = new boolean[n];
        // endpoint node id -> indices sharing that node
        Map<Long, List<Integer>> atNode = new HashMap<>();
        for (int i = 0; i < n; i++) {
            Way w = in.get(i);
            // Both endpoints are indexed; a way whose ends coincide is listed twice under the same
            // node.
            atNode.computeIfAbsent(w.nodes[0], k -> new ArrayList<>()).add(i);
            atNode.computeIfAbsent(w.nodes[w.size() - 1], k -> new ArrayList<>()).add(i);
        }
        final int MAX_NODES = 4_000;
        for (int i = 0; i < n; i++) {
            if (used[i]) continue;
            used[i] = true;
            Way base = in.get(i);
            // Only named roads and rails are merged; unnamed ways stay as they are.
            if (base.name.isEmpty() && !base.rail) { out.add(base); continue; }
            Deque<Way> chain = new ArrayDeque<>();
            chain.addLast(base);
            String key = base.mergeKey();
            int total = base.size();
            // extend forward from the chain's tail
            while (total < MAX_NODES) {
                Way tail = chain.peekLast();
                int ni = uniqueNeighbor(in, atNode, used, tail.nodes[tail.size() - 1], key, base.oneway, true);
                if (ni < 0) break;
                Way next = in.get(ni);
                used[ni] = true;
                // A reversed partner is only accepted for two-way roads; a one-way partner is
                // accepted only when it already starts here.
                if (next.nodes[0] != tail.nodes[tail.size() - 1]) next = reversed(next);
                chain.addLast(next);
                // Size minus one, because the joint node is already counted; this matches concat's
                // total.
                total += next.size() - 1;
                // A chain that came back to its first node is a closed ring; growing further would
                // wrap around it.
                if (next.nodes[next.size() - 1] == chain.peekFirst().nodes[0]) break; // closed loop
            }
            // extend backward from the chain's head
            while (total < MAX_NODES) {
                Way head = chain.peekFirst();
                if (head.nodes[0] == chain.peekLast().nodes[chain.peekLast().size() - 1]
                        && chain.size() > 1) break; // loop already closed
                int pi = uniqueNeighbor(in, atNode, used, head.nodes[0], key, base.oneway, false);
                if (pi < 0) break;
                Way prev = in.get(pi);
                used[pi] = true;
                if (prev.nodes[prev.size() - 1] != head.nodes[0]) prev = reversed(prev);
                chain.addFirst(prev);
                total += prev.size() - 1;
            }
            out.add(chain.size() == 1 ? base : concat(chain));
        }
        return out;
    }

    /** A neighbour of {@code node} sharing the exact {@code key}, only when it's
     *  unambiguous (exactly one compatible way, even reversed for a two-way
     *  street); otherwise -1 (keep seams). For one-way corridors we also
     *  require traffic to FLOW in travel direction (never enter against it). */
    private static int uniqueNeighbor(List<Way> in, Map<Long, List<Integer>> atNode,
                                      boolean[] used, long node, String key,
                                      boolean oneway, boolean forward) {
        Set<Integer> sameKey = new LinkedHashSet<>();
        for (int k : atNode.getOrDefault(node, List.of()))
            if (in.get(k).mergeKey().equals(key)) sameKey.add(k);
        // Exactly two same-key ways must meet here: the way being extended, which is indexed at
        // its own endpoint, and one partner. Three or more means a junction; one means no partner.
        // A way starting and ending on this node counts only once because the set removes the
        // repeat.
        if (sameKey.size() != 2) return -1; // junction (or no partner) -> keep seam
        int found = -1;
        for (int k : sameKey) {
            // This skips the chain's own tail or head, which is already used, so at most one
            // candidate remains.
            if (used[k]) continue;
            Way c = in.get(k);
            boolean startsHere = c.nodes[0] == node;
            boolean endsHere = c.nodes[c.size() - 1] == node;
            // For one-way roads the next way must start where the chain ends, and the previous way
            // must end where it begins. This keeps the merged way in travel direction.
            boolean ok = forward ? startsHere || (!oneway && endsHere)
                                 : endsHere || (!oneway && startsHere);
            if (ok) found = k;
        }
        return found;
    }

    private static Way reversed(Way w) {
        Way r = w.copyHeader();
        int n = w.size();
        r.nodes = new long[n]; r.lat = new double[n]; r.lon = new double[n];
        for (int i = 0; i < n; i++) {
            r.nodes[i] = w.nodes[n - 1 - i];
            r.lat[i] = w.lat[n - 1 - i];
            r.lon[i] = w.lon[n - 1 - i];
        }
        return r;
    }

    private static Way concat(Deque<Way> chain) {
        int total = 0;
        for (Way w : chain) total += w.size() - 1;
        // Adjacent ways share their joint node, so it is counted once. Example: ways of 3 and 4
        // nodes give 2 + 3 + 1 = 6 nodes.
        total++; // final node
        Way m = chain.peekFirst().copyHeader();
        m.nodes = new long[total]; m.lat = new double[total]; m.lon = new double[total];
        int k = 0;
        boolean first = true;
        for (Way w : chain) {
            // Every way after the first starts with the previous way's last node, so that node is
            // skipped.
            for (int i = first ? 0 : 1; i < w.size(); i++) {
                m.nodes[k] = w.nodes[i]; m.lat[k] = w.lat[i]; m.lon[k] = w.lon[i];
                k++;
            }
            first = false;
        }
        return m;
    }

    // -------------------------------------------------------- ways -> roads

    /**
     * Build one {@link Road} per run of segments accepted by the geographic
     * {@code filter} (a way crossing in and out of the area yields several roads,
     * one per in-area run).
     *
     * <p>{@code deg} is the node-reference count over all ways of this batch
     * (real intersections): the simplifier always keeps those nodes, so roads
     * meet exactly at crossings.</p>
     */
    static List<Road> convert(List<Way> ways, Set<Long> crossings,
                              double oLat, double oLon, SegmentFilter filter, Ids ids, Stats st) {
        return convert(ways, crossings, oLat, oLon, filter, ids, st, null);
    }

    /** As {@link #convert(List, Set, double, double, SegmentFilter, Ids, Stats)}, but a
     * road whose geometry is already covered by {@code existing} (a native/imported
     * road on the same street) is skipped instead of laid down a second time.
     * {@code existing} may be null to disable the check. */
    static List<Road> convert(List<Way> ways, Set<Long> crossings,
                              double oLat, double oLon, SegmentFilter filter, Ids ids, Stats st,
                              ExistingRoads existing) {
        List<Road> roads = new ArrayList<>();
        Map<Long, Integer> deg = new HashMap<>();
        // A node referenced twice, whether by two ways or twice by one ring, has degree 2 or more
        // and survives simplification. Degrees are counted after merge, so former seam nodes that
        // no other way touches are no longer forced.
        for (Way w : ways) for (long id : w.nodes) deg.merge(id, 1, Integer::sum);
        for (Way w : ways) convertWay(w, crossings, oLat, oLon, filter, ids, st, roads, deg, existing);
        return roads;
    }

    private static void convertWay(Way w, Set<Long> crossings, double oLat, double oLon,
                                   SegmentFilter filter, Ids ids, Stats st, List<Road> out,
                                   Map<Long, Integer> deg, ExistingRoads existing) {
        int n = w.size();
        double[] x = new double[n], z = new double[n];
        double[] d = new double[n]; // cumulative metres (projected)
        for (int i = 0; i < n; i++) {
            double[] p = GeoMath.toWorldXZ(w.lat[i], w.lon[i], oLat, oLon);
            x[i] = p[0]; z[i] = p[1];
            if (i > 0) d[i] = d[i - 1] + Math.hypot(x[i] - x[i - 1], z[i] - z[i - 1]);
        }
        double total = d[n - 1];
        // Ways shorter than 1 m after projection produce nothing.
        if (total < 1) return;

        // OSM bridges: raise the whole way on a humped deck (ramps from 0 at the
        // ends), then split into one Road per in-area run.
        double[] h = new double[n];
        // Bridges shorter than 8 m are laid flat and never counted as bridges.
        boolean bridge = w.bridge && total >= 8;
        if (bridge) {
            // Layer 0 or 1 gives 5.5; layer 2 gives 11.
            double top = BRIDGE_H * Math.max(1, w.layer); // layer 2+ climbs higher
            // The deck ramps at BRIDGE_GRADE from each end and is capped at top. Example: a 100 m
            // bridge at layer 0 peaks mid-span at 0.10 × 50 = 5.0, below 5.5. A 200 m one reaches
            // 5.5 at 55 m from each end and stays flat between.
            for (int i = 0; i < n; i++) h[i] = Math.min(top,
                    BRIDGE_GRADE * Math.min(d[i], total - d[i]));
        }

        int i = 0;
        while (i < n - 1) {
            if (!filter.accept(w.lat[i], w.lon[i], w.lat[i + 1], w.lon[i + 1])) { i++; continue; }
            int j = i;
            while (j < n - 1 && filter.accept(w.lat[j], w.lon[j], w.lat[j + 1], w.lon[j + 1])) j++;
            makeRoad(w, x, z, h, i, j, bridge, crossings, ids, st, out, deg, existing);
            // Restarting at j rechecks segment j, which just failed or is past the end, so
            // consecutive runs never share a segment. A run covers nodes i..j inclusive, always at
            // least two.
            i = j; // run ended at j
        }
    }

    private static void makeRoad(Way w, double[] x, double[] z, double[] h, int a, int b,
                                 boolean bridge, Set<Long> crossings, Ids ids, Stats st,
                                 List<Road> out, Map<Long, Integer> deg, ExistingRoads existing) {
        // b > a always, so cnt is at least 2.
        int cnt = b - a + 1;
        double[] px = new double[cnt], pz = new double[cnt], ph = new double[cnt];
        for (int k = 0; k < cnt; k++) { px[k] = x[a + k]; pz[k] = z[a + k]; ph[k] = h[a + k]; }
        boolean[] must = new boolean[cnt];
        // A node missing from deg counts as degree 1, which does not force it to be kept.
        for (int k = 0; k < cnt; k++) must[k] = deg.getOrDefault(w.nodes[a + k], 1) >= 2;

        boolean[] keep = simplify(px, pz, ph, SIMPLIFY_TOL, must);
        List<double[]> pts = new ArrayList<>();
        for (int k = 0; k < cnt; k++) if (keep[k]) pts.add(new double[]{px[k], pz[k], ph[k]});
        if (pts.size() < 2) return;
        double len = 0;
        for (int k = 1; k < pts.size(); k++)
            len += Math.hypot(pts.get(k)[0] - pts.get(k - 1)[0], pts.get(k)[1] - pts.get(k - 1)[1]);
        // Runs shorter than 1 block after simplification are dropped.
        if (len < 1) return;

        Road r = new Road(ids.next());
        r.osmId = w.id;
        r.applyDefaults(w.kind, w.oneway);
        if (w.lanes > 0 && w.kind.vehicular()) {
            r.lanes = w.lanes;
            r.width = Road.defaultWidth(w.kind, w.lanes);
        }
        if (w.width > 0) r.width = w.width; // explicit carriageway width wins
        // The name falls back to ref, then to the localized kind name plus the OSM id.
        r.name = !w.name.isEmpty() ? w.name
                : !w.ref.isEmpty() ? w.ref : WMLang.t("kind." + w.kind.name().toLowerCase(Locale.ROOT)) + " " + w.id;

        for (int k = 0; k < pts.size(); k++) {
            double[] p = pts.get(k);
            // Curve factor from the turning angle at interior vertices: none below
            // 2 degrees, then smaller the sharper the turn.
            double curv = 0;
            if (k > 0 && k < pts.size() - 1) {
                double[] q0 = pts.get(k - 1), q2 = pts.get(k + 1);
                double ax = p[0] - q0[0], az = p[1] - q0[1];
                double bx = q2[0] - p[0], bz = q2[1] - p[1];
                double l = Math.hypot(ax, az) * Math.hypot(bx, bz);
                double ang = l < 1e-9 ? 0 : Math.toDegrees(Math.acos(Math.max(-1,
                        Math.min(1, (ax * bx + az * bz) / l))));
                // ang is the angle between the incoming and outgoing directions, so 0 means
                // straight. Examples: 30 degrees gives 0.6, 60 gives 0.3, 90 or more gives 0.12.
                curv = ang < 2 ? 0 : (ang < 50 ? 0.6 : (ang < 75 ? 0.3 : 0.12));
            }
            // Negative heights are clamped to 0.
            r.junctions.add(new Road.Junction(p[0], p[1], Math.max(0, p[2]), curv));
        }

        // Dedup AFTER geometry/profile are fully built but BEFORE registration:
        // skip the road if the street is already built here (native, imported, or
        // an earlier batch). A skipped road is not counted in st.roads and is never
        // added to `existing`.
        if (existing != null && existing.covers(r)) { st.duplicates++; return; }

        if (bridge) {
            boolean any = false;
            // A deck needs some junction above 0.3 blocks. A short bridge whose simplified profile
            // stays lower is laid as a plain road and not counted.
            for (Road.Junction j : r.junctions) if (j.h > 0.3) { any = true; break; }
            if (any) {
                r.deck = 1.0;
                // Automatic pillars only on spans of at least 40 blocks.
                if (len >= 40) {
                    r.autoPillar = Road.Pillar.ROUND;
                    r.autoPillarSpacing = 25;
                    r.autoPillarSize = 1.4;
                }
                st.bridges++;
            }
        }

        if (w.kind.vehicular() && !crossings.isEmpty()) {
            RoadCurve c = null;
            // This walks the run's unsimplified nodes a..b-1; x[k] and z[k] are original
            // positions, so locate snaps them onto the simplified chain.
            for (int k = a; k < b; k++) {
                if (!crossings.contains(w.nodes[k])) continue;
                double[] loc = locate(r, x[k], z[k]);
                if (loc == null) continue;
                // The curve is built lazily, only once a crossing actually lands on this road.
                if (c == null) c = RoadCurve.build(r);
                double sNew = c.sOf((int) loc[0], loc[1]);
                // A crossing right at the start of a long enough road is moved to 1.6 blocks in.
                if (sNew < 1.6 && c.length > 6) {
                    double[] su = c.segOf(1.6);
                    loc = new double[]{su[0], su[1]};
                    sNew = 1.6;
                }
                // A crosswalk within 4 blocks of an existing one on this road is dropped.
                boolean dup = false;
                for (Road.Crosswalk cw : r.crosswalks)
                    if (Math.abs(c.sOf(cw.seg, cw.u) - sNew) < 4) { dup = true; break; }
                // No crosswalk within 2 blocks of the road's end.
                if (!dup && !(sNew > c.length - 2.0)) {
                    r.crosswalks.add(new Road.Crosswalk((int) loc[0], loc[1]));
                    st.crosswalks++;
                }
            }
        }
        st.roads++;
        st.junctions += r.junctions.size();
        // Adding the road right away lets later roads in the same import, including later cells,
        // be checked against it.
        if (existing != null) existing.add(r); // count it against later duplicates (within this import too)
        out.add(r);
    }

    /** Nearest (segment index, u) on a road's junction chain, or null if the
     *  point is 3 blocks or more from every segment. */
    static double[] locate(Road r, double px, double pz) {
        double best = Double.MAX_VALUE;
        double[] res = null;
        for (int i = 0; i + 1 < r.junctions.size(); i++) {
            Road.Junction A = r.junctions.get(i), B = r.junctions.get(i + 1);
            double dx = B.x - A.x, dz = B.z - A.z;
            double l2 = dx * dx + dz * dz;
            // u is clamped to [0,1], so the nearest point stays on the segment. A zero-length
            // segment uses its start.
            double u = l2 < 1e-12 ? 0 : Math.max(0, Math.min(1,
                    ((px - A.x) * dx + (pz - A.z) * dz) / l2));
            double dd = Math.hypot(px - (A.x + dx * u), pz - (A.z + dz * u));
            if (dd < best) { best = dd; res = new double[]{i, u}; }
        }
        // Only a point closer than 3 blocks to some segment is placed; otherwise the crossing is
        // ignored.
        return best < 3 ? res : null;
    }

    /** Douglas–Peucker over 2D + a height axis (height deviation scaled by
     *  {@code tol / HEIGHT_DEV_SCALE} so a ramp stays one smooth slope, not a
     *  staircase of steps). */
    static boolean[] simplify(double[] x, double[] z, double[] h, double tol) {
        return simplify(x, z, h, tol, null);
    }

    /** As above, plus: every node flagged in {@code must} (a real intersection)
     *  is kept, whatever the deviation. */
    static boolean[] simplify(double[] x, double[] z, double[] h, double tol, boolean[] must) {
        boolean[] keep = simplifyDp(x, z, h, tol);
        if (must != null)
            for (int i = 0; i < keep.length && i < must.length; i++) if (must[i]) keep[i] = true;
        return keep;
    }

    private static boolean[] simplifyDp(double[] x, double[] z, double[] h, double tol) {
        final double HEIGHT_DEV_SCALE = 0.15;
        int n = x.length;
        boolean[] keep = new boolean[n];
        // Both ends are always kept, so a run of cnt >= 2 nodes always simplifies to at least two
        // points.
        keep[0] = true; keep[n - 1] = true;
        Deque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{0, n - 1});
        // The explicit stack keeps depth independent of way length; merged chains can reach
        // thousands of nodes.
        while (!stack.isEmpty()) {
            int[] rr = stack.pop();
            int s = rr[0], e = rr[1];
            if (e <= s + 1) continue;
            double dx = x[e] - x[s], dz = z[e] - z[s], l2 = dx * dx + dz * dz, l = Math.sqrt(l2);
            double worst = -1;
            int wi = -1;
            for (int i = s + 1; i < e; i++) {
                double t = l2 < 1e-12 ? 0 : ((x[i] - x[s]) * dx + (z[i] - z[s]) * dz) / l2;
                // A zero-length chord, for example a closed ring whose ends coincide, measures
                // plain distance from the start point.
                double dist = l2 < 1e-12 ? Math.hypot(x[i] - x[s], z[i] - z[s])
                        : Math.abs((x[i] - x[s]) * dz - (z[i] - z[s]) * dx) / l;
                // When the projection falls outside the chord, distance is measured to the nearer
                // chord endpoint rather than to the infinite line.
                if (t < 0 || t > 1) dist = Math.hypot(x[i] - (x[s] + dx * Math.max(0, Math.min(1, t))),
                        z[i] - (z[s] + dz * Math.max(0, Math.min(1, t))));
                double hi = h[s] + (h[e] - h[s]) * Math.max(0, Math.min(1, t));
                // Height deviation is scaled so that |Δh| = 0.15 blocks weighs the same as a
                // planar miss of tol. With tol 0.35, a vertex off the interpolated height by more
                // than 0.15 blocks is kept even on a straight chord.
                double dh = Math.abs(h[i] - hi) / HEIGHT_DEV_SCALE * tol;
                double m = Math.max(dist, dh);
                if (m > worst) { worst = m; wi = i; }
            }
            if (worst > tol) { keep[wi] = true; stack.push(new int[]{s, wi}); stack.push(new int[]{wi, e}); }
        }
        return keep;
    }

    // --------------------------------------------------------------- planning

    /** A block of map tiles sharing one Overpass request. */
    static final class Cell {
        final Set<Long> tiles = new HashSet<>();
        /**
         * Bounds start inverted so the first tile's edges replace them.
         */
        double south = 90, west = 180, north = -90, east = -180;
    }

    /**
     * Group tiles into geographic cells of {@code cellM} metres (by tile centre),
     * each with the lat/lon bounding box of its tiles. Cells keep the order in
     * which their first tile appears.
     */
    static List<Cell> planCells(Collection<int[]> newTiles, int zb, double cellM, double oLat, double oLon) {
        Map<Long, Cell> cells = new LinkedHashMap<>();
        for (int[] t : newTiles) {
            double[] c = BaseMap.tileCenterM(t[0], t[1], zb, oLat, oLon);
            // floor keeps tiles west or south of the origin in their own negative cells.
            long key = BaseMap.key((int) Math.floor(c[0] / cellM), (int) Math.floor(c[1] / cellM));
            Cell cell = cells.computeIfAbsent(key, k -> new Cell());
            cell.tiles.add(BaseMap.key(t[0], t[1]));
            // North edge from the tile's top, south edge from the top of the tile below.
            cell.north = Math.max(cell.north, GeoMath.pxToLat(t[1] * 256.0, zb));
            cell.south = Math.min(cell.south, GeoMath.pxToLat((t[1] + 1) * 256.0, zb));
            cell.west = Math.min(cell.west, GeoMath.pxToLon(t[0] * 256.0, zb));
            cell.east = Math.max(cell.east, GeoMath.pxToLon((t[0] + 1) * 256.0, zb));
        }
        return new ArrayList<>(cells.values());
    }

    /** Straight filter: a segment belongs to the cell iff its midpoint is on
     *  one of the cell's own tiles. Zero overlap, zero gaps. */
    static SegmentFilter tileFilter(Set<Long> tiles, int zb) {
        // The midpoint falls in exactly one tile, so each segment belongs to exactly one cell:
        // cells neither overlap nor leave gaps.
        return (la1, lo1, la2, lo2) ->
                tiles.contains(BaseMap.key(GeoMath.tileX((lo1 + lo2) / 2, zb), GeoMath.tileY((la1 + la2) / 2, zb)));
    }

    /** One cell → roads. */
    static List<Road> process(String json, Cell cell, int zb, double oLat, double oLon,
                              boolean paths, Ids ids, Stats st) {
        return process(json, cell, zb, oLat, oLon, paths, ids, st, null);
    }

    /** As {@link #process(String, Cell, int, double, double, boolean, Ids, Stats)} but skipping streets already built. */
    static List<Road> process(String json, Cell cell, int zb, double oLat, double oLon,
                              boolean paths, Ids ids, Stats st, ExistingRoads existing) {
        return process(json, cell, zb, oLat, oLon, paths, ids, st, existing, false);
    }

    static List<Road> process(String json, Cell cell, int zb, double oLat, double oLon,
                              boolean paths, Ids ids, Stats st, ExistingRoads existing, boolean rails) {
        Parsed p = parse(json, paths, rails);
        st.skippedTunnels += p.skippedTunnels;
        return convert(merge(p.ways), p.crossings, oLat, oLon, tileFilter(cell.tiles, zb), ids, st, existing);
    }

    // --------------------------------------------------------------- job

    /** Progress sink, called from the job's thread. */
    public interface Listener {
        void onBatch(List<Road> roads, int doneCells, int totalCells, Stats running);
        void onFinished(Stats total, int failedCells, boolean cancelled);
        /** Trouble: "TOO_LARGE:<cells>" or "BLOCK:<reason>". */
        void onError(String message);
        /** Tiles of a cell that has just been imported. */
        default void onTiles(Set<Long> tiles) {}
        /** Live progress line: retries, server used, timings. */
        default void onInfo(String message) {}
    }

    /** One import run: split the tiles into request cells and fetch them one
     *  after another from the Overpass mirrors, with the OSM API as an
     *  alternative source. Cancellable. */
    public static final class Job implements Runnable {
        private final Collection<int[]> tiles;
        private final int zb;
        private final double oLat, oLon;
        private final boolean paths;
        private final Ids ids;
        private final Listener l;
        private volatile boolean cancel;
        /** Pause between cells (ms). */
        private final long pauseMs;
        /** Server, attempt number, time and size of the last fetch, for progress lines. */
        private String usedServer = "?";
        private int usedAttempt = 1;
        private long netMs, bytes;
        /** Streets already built, or null. */
        private ExistingRoads existing;
        /** Fetch railway ways instead of roads. */
        private boolean rails;

        public Job(Collection<int[]> tiles, int zb, double oLat, double oLon, boolean includePaths,
                   Supplier<String> ids, Listener l) {
            // The default pause between cells is 600 ms.
            this(tiles, zb, oLat, oLon, includePaths, ids, l, 600);
        }

        /** Ctor with an explicit inter-request pause. */
        Job(Collection<int[]> tiles, int zb, double oLat, double oLon, boolean includePaths,
            Supplier<String> ids, Listener l, long pauseMs) {
            this.tiles = tiles; this.zb = zb; this.oLat = oLat; this.oLon = oLon;
            // The Supplier is adapted to Ids through a method reference.
            this.paths = includePaths; this.ids = ids::get; this.l = l; this.pauseMs = pauseMs;
        }

        public void cancel() { cancel = true; }

        /** Request RAILWAY ways instead of roads. */
        public Job setRails(boolean on) { this.rails = on; return this; }

        /** Seed the streets already built (native + earlier imports) so this run
         *  skips anything that would duplicate them. Optional. */
        public void setExisting(Collection<Road> roads) { this.existing = ExistingRoads.of(roads); }

        @Override
        public void run() {
            List<Cell> cells = RoadImporter.planCells(tiles, zb, CELL_M, oLat, oLon);
            // The size check runs before any request, so an oversized import fetches nothing; it
            // still finishes (as cancelled) so the caller can start the next import.
            if (cells.size() > MAX_CELLS) {
                l.onError("TOO_LARGE:" + cells.size());
                l.onFinished(new Stats(), 0, true);
                return;
            }
            // The endpoint list is read once per job, so property changes apply only to the next
            // run.
            List<String> eps = RoadImporter.endpoints();
            // A one-element array lets fetch write back the mirror that answered.
            int[] preferred = {0};  // index of the mirror that answered last
            Stats total = new Stats();
            int failed = 0, done = 0;
            for (Cell c : cells) {
                if (cancel) break;
                try {
                    String q = rails
                            ? RoadImporter.queryRails(c.south, c.west, c.north, c.east)
                            : RoadImporter.query(c.south, c.west, c.north, c.east, paths);
                    String resp = fetch(q, c, eps, preferred);
                    long t1 = System.nanoTime();
                    Stats st = new Stats();
                    List<Road> roads = RoadImporter.process(resp, c, zb, oLat, oLon, paths, ids, st, existing, rails);
                    long procMs = (System.nanoTime() - t1) / 1_000_000;
                    total.add(st);
                    done++;
                    l.onInfo(String.format(Locale.ROOT,
                            "%d/%d: %s · rete %.1f s%s · %d KB · elaborazione %d ms · %d strade",
                            done, cells.size(), usedServer, netMs / 1000.0,
                            usedAttempt > 1 ? " (tentativo " + usedAttempt + ")" : "",
                            bytes / 1024, procMs, st.roads)
                            + (st.duplicates > 0 ? " (" + st.duplicates + " gia' presenti)" : ""));
                    l.onBatch(roads, done, cells.size(), total);
                    l.onTiles(c.tiles);
                } catch (IOException e) {
                    // A fetch failure caused by cancelling ends the loop without counting a failed
                    // cell.
                    if (cancel) break;
                    failed++;
                    done++;
                    l.onError("BLOCK:" + e.getMessage());
                } catch (InterruptedException e) {
                    // Interruption is restored on the thread and turned into a cancel; the cell is
                    // not counted as failed.
                    Thread.currentThread().interrupt();
                    cancel = true;
                } catch (RuntimeException e) {
                    // defensive: a parse/convert bug must not kill the whole job
                    failed++;
                    done++;
                    l.onError("BLOCK:" + e.getClass().getSimpleName() + " " + e.getMessage());
                }
                // Overpass courtesy: brief pause between cells (skip after last).
                if (c != cells.get(cells.size() - 1)) {
                    try {
                        Thread.sleep(pauseMs);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        cancel = true;
                    }
                }
            }
            // Always reported, including after cancel.
            l.onFinished(total, failed, cancel);
        }

        /** Mirror probe order for one cell, starting at {@code preferred}: servers
         *  not in cooldown first, then those still in cooldown as a last resort. */
        private List<Integer> order(List<String> eps, int[] preferred) {
            long now = System.currentTimeMillis();
            List<Integer> good = new ArrayList<>(), bad = new ArrayList<>();
            for (int k = 0; k < eps.size(); k++) {
                // Probing starts at the preferred mirror and wraps around the list.
                int idx = (preferred[0] + k) % eps.size();
                Long until = DOWN.get(eps.get(idx));
                if (until == null || until <= now) good.add(idx);
                else bad.add(idx);
            }
            // When every mirror is cooling down, they are still tried in rotated order rather than
            // giving up.
            if (good.isEmpty()) return bad; // everything cooling — just try something
            good.addAll(bad);
            return good;
        }

        private String fetch(String q, Cell c, List<String> eps, int[] preferred)
                throws IOException, InterruptedException {
            IOException last = null;
            List<Integer> ord = order(eps, preferred);
            // The optional OSM API is tried once inside the loop, from the 3rd attempt
            // on, or after the loop if it was never reached; "off" disables it.
            String api = osmApiBase();
            boolean apiOn = !"off".equalsIgnoreCase(api);
            boolean apiTried = false;
            // At least 3 tries, even on a short mirror list.
            int tries = Math.max(3, ord.size());
            // Example: one configured endpoint still gets 3 tries, all on that endpoint via t %
            // ord.size().
            for (int t = 0; t < tries && !cancel; t++) {
                // Tries is at least 3, so the OSM API slot is the third attempt (t == 2). With six
                // mirrors the order is mirror, mirror, API, and if the API fails the third mirror
                // is still tried in the same iteration. A successful API answer returns before any
                // mirror is used in that round.
                if (apiOn && !apiTried && t >= Math.min(2, tries - 1) && t > 0) {
                    apiTried = true;
                    try {
                        return fetchViaApi(c, api, t + 1);
                    } catch (IOException e) {
                        last = e; // back to the Overpass mirrors
                        l.onInfo("API OpenStreetMap non disponibile: " + e.getMessage());
                    }
                }
                int idx = ord.get(t % ord.size());
                String ep = eps.get(idx);
                try {
                    long t0 = System.nanoTime();
                    byte[] raw = Http.postFormLong(ep, "data", q, READ_TIMEOUT_MS);
                    netMs = (System.nanoTime() - t0) / 1_000_000;
                    bytes = raw.length;
                    usedAttempt = t + 1;
                    usedServer = URI.create(ep).getHost() == null ? ep : URI.create(ep).getHost();
                    String resp = new String(raw, StandardCharsets.UTF_8);
                    // A genuine Overpass response is a JSON object; anything else (an HTML
                    // page, an empty body, a block page) counts as a failure of this mirror.
                    // Leading whitespace is allowed.
                    String head = resp.stripLeading();
                    // Only a body whose first non-blank character is '{' is accepted.
                    if (!head.startsWith("{"))
                        throw new IOException("Risposta non valida da " + Http.safe(ep));
                    // A response can still carry an Overpass error remark
                    // ({"remark":"runtime error: ...","elements":[]}); treat it as a
                    // server failure and fail over too.
                    if (resp.contains("\"remark\"") && resp.contains("runtime error"))
                        throw new IOException("Overpass sovraccarico (" + Http.safe(ep) + ")");
                    // The mirror that answered becomes the starting point of order() for the next
                    // cell.
                    preferred[0] = idx;               // start here next cell
                    DOWN.remove(ep);                  // it's clearly alive again
                    return resp;
                } catch (IOException e) {
                    last = e;
                    // A failed mirror goes to the back of the order for DOWN_MS (3 min), shared by
                    // later jobs too.
                    DOWN.put(ep, System.currentTimeMillis() + DOWN_MS); // skip it next cell
                    // At the default base, each failure with several mirrors waits min(1000, 500)
                    // = 500 ms. A single endpoint waits 1 s, 2 s, 3 s, capped at 4 s.
                    l.onInfo("tentativo " + (t + 1) + " fallito su " + Http.safe(ep) + ": " + e.getMessage());
                    // With several mirrors a brief pause; a single endpoint waits
                    // longer on each retry (capped).
                    Thread.sleep(eps.size() > 1
                            ? Math.min(RETRY_BASE_MS, 500)
                            : Math.min(RETRY_BASE_MS * (t + 1), RETRY_BASE_MS * 4));
                }
            }
            // Mirror loop exhausted — one last try through the optional OSM API.
            if (apiOn && !apiTried && !cancel) {
                // When the loop ended before the third attempt (cancelled) or the API slot was
                // never reached, the API gets one last try numbered after the mirrors.
                try { return fetchViaApi(c, api, tries + 1); }
                catch (IOException e) { last = e; l.onInfo("API OpenStreetMap non disponibile: " + e.getMessage()); }
            }
            // last is null only when no attempt ran, which happens when the job was cancelled.
            throw last != null ? last : new IOException("Import annullato");
        }

        /** Alternative source: fetch this cell from the OSM API {@code map.json},
         *  keep only road (or rail) ways plus crossing nodes, and convert them to the
         *  Overpass {@code elements} shape so the same {@link #process} handles it.
         *  Subdivides into quadrants when the API answers 400. */
        private String fetchViaApi(Cell c, String base, int attempt) throws IOException {
            long t0 = System.nanoTime();
            // LinkedHashMap keeps ways in first-seen order so output is deterministic.
            Map<Long, Object> ways = new LinkedHashMap<>();  // de-dup ways across quadrant boundaries
            List<Object> crossings = new ArrayList<>();
            long[] size = {0};
            // size accumulates bytes over all quadrant responses for the progress line.
            apiArea(base, c.south, c.west, c.north, c.east, 0, ways, crossings, size);
            List<Object> all = new ArrayList<>(crossings);
            all.addAll(ways.values());
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("elements", all);
            netMs = (System.nanoTime() - t0) / 1_000_000;
            bytes = size[0];
            usedAttempt = attempt;
            usedServer = "api.openstreetmap.org";
            return Json.write(root);
        }

        private void apiArea(String base, double s, double w, double n, double e, int depth,
                             Map<Long, Object> ways, List<Object> crossings, long[] size) throws IOException {
            // Cancel is checked before every quadrant request, so a deep split stops promptly.
            if (cancel) throw new IOException("Import annullato");
            // The OSM API takes the box as west,south,east,north, unlike the s,w,n,e order built
            // for Overpass in query(). Locale.ROOT keeps '.' as the decimal separator.
            String url = String.format(Locale.ROOT, "%s/map.json?bbox=%.6f,%.6f,%.6f,%.6f", base, w, s, e, n);
            byte[] raw;
            try {
                raw = Http.getLong(url, API_TIMEOUT_MS);
            } catch (IOException ex) {
                // On a 400 quarter the area and retry (bounded depth).
                if (depth < 3 && ex.getMessage() != null && ex.getMessage().contains("400")) {
                    double ms = (s + n) / 2, mw = (w + e) / 2;
                    apiArea(base, s, w, ms, mw, depth + 1, ways, crossings, size);
                    apiArea(base, s, mw, ms, e, depth + 1, ways, crossings, size);
                    apiArea(base, ms, w, n, mw, depth + 1, ways, crossings, size);
                    apiArea(base, ms, mw, n, e, depth + 1, ways, crossings, size);
                    return;
                }
                throw ex; // any other error fails this attempt
            }
            // Byte count includes every successful quadrant, not only the last.
            size[0] += raw.length;
            for (Object o : osmApiToElements(new String(raw, StandardCharsets.UTF_8), rails)) {
                Map<?, ?> m = (Map<?, ?>) o;
                // A way crossing a quadrant boundary comes back from several requests; keying by
                // id keeps the first copy. Repeated crossing nodes are left in, because parse
                // collects crossing ids into a set.
                if ("way".equals(m.get("type")) && m.get("id") instanceof Number id) ways.putIfAbsent(id.longValue(), o);
                else crossings.add(o);
            }
        }
    }
}
