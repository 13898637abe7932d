package worldmap;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Import of <b>areas</b> from OpenStreetMap via Overpass: parks, gardens,
 * meadows and forests become grass areas, farmland dirt/wheat fields,
 * orchards/vineyards dirt, plus parking lots and water. The query fetches
 * <i>geometry inline</i> ({@code out geom}) for ways and relations, so no node
 * lookup is needed.
 *
 * <p>Overloaded Overpass servers may answer with {@code runtime error} inside a
 * JSON response; such answers are treated as failures and retried on other
 * endpoints. Relations are reduced to their outer ways; those whose outer ways
 * cannot be chained into a closed ring are skipped.
 */
public final class AreaImporter {

    private AreaImporter() {}

    static final double SIMPLIFY_TOL = 1.0;   // simplification tolerance (world units)
    static final double MIN_M2 = 15.0;        // smaller areas are skipped

    /** Tag filters of the query, written as the inside of {@code ["key"="value"]}. */
    private static final String[] TAGS = {
            "leisure\"=\"park", "leisure\"=\"garden", "leisure\"=\"pitch",
            "landuse\"=\"grass", "landuse\"=\"meadow", "landuse\"=\"recreation_ground",
            "landuse\"=\"farmland", "landuse\"=\"orchard", "landuse\"=\"vineyard",
            "landuse\"=\"forest", "natural\"=\"wood",
            "amenity\"=\"parking",
            "natural\"=\"water", "waterway\"=\"riverbank",
            "landuse\"=\"reservoir", "landuse\"=\"basin" };

    /** Overpass query for one cell; ways and relations with inline geometry. */
    static String query(double south, double west, double north, double east) {
        // Locale.ROOT keeps a dot as the decimal separator; a comma locale would break the
        // bounding box, which Overpass reads as south,west,north,east.
        String bb = String.format(Locale.ROOT, "%.6f,%.6f,%.6f,%.6f", south, west, north, east);
        StringBuilder q = new StringBuilder("[out:json][timeout:25];\n(\n");
        for (String t : TAGS) {
            // Each TAGS entry already carries the inner closing and opening quotes, so this yields
            // way["leisure"="park"](bbox). Every tag is queried for ways and relations alike.
            q.append("  way[\"").append(t).append("\"](").append(bb).append(");\n");
            q.append("  relation[\"").append(t).append("\"](").append(bb).append(");\n");
        }
        // out geom returns coordinates inline on ways and on relation members, which parse reads
        // directly.
        q.append(");\nout geom qt;\n");
        return q.toString();
    }

    /** OSM tags -> kind, null = not an importable area type. */
    static Area.Kind kindOf(Map<?, ?> tags) {
        String leisure = tag(tags, "leisure"), landuse = tag(tags, "landuse"),
                natural = tag(tags, "natural"), amenity = tag(tags, "amenity"),
                waterway = tag(tags, "waterway");
        // Parking wins over any other tag.
        if ("parking".equals(amenity)) return Area.Kind.PARKING;
        // Water is tested before the grass tags, so an element tagged both leisure=park and
        // natural=water becomes WATER.
        if ("water".equals(natural) || "riverbank".equals(waterway)
                || "reservoir".equals(landuse) || "basin".equals(landuse)) return Area.Kind.WATER;
        if ("park".equals(leisure) || "garden".equals(leisure) || "pitch".equals(leisure)) return Area.Kind.GRASS;
        if ("grass".equals(landuse) || "meadow".equals(landuse) || "recreation_ground".equals(landuse)) return Area.Kind.GRASS;
        // Farmland is wheat only with crop=wheat, otherwise dirt.
        if ("farmland".equals(landuse)) return "wheat".equalsIgnoreCase(tag(tags, "crop"))
                ? Area.Kind.WHEAT : Area.Kind.DIRT;
        if ("orchard".equals(landuse) || "vineyard".equals(landuse)) return Area.Kind.DIRT;
        // Forest and wood are tested last and share the GRASS kind with parks.
        if ("forest".equals(landuse) || "wood".equals(natural)) return Area.Kind.GRASS;
        return null;
    }

    static String tag(Map<?, ?> tags, String k) {
        Object o = tags.get(k);
        // Values that are not strings count as absent.
        return o instanceof String s ? s : null;
    }

    /** Parsed area, geographically decoded, not yet filtered/simplified. */
    static final class OsmArea {
        long id; Area.Kind kind; String name = ""; boolean fee;
        double[] lat, lon; // closed ring
    }

    static final class Parsed {
        final List<OsmArea> areas = new ArrayList<>();
        int skippedComplex;   // relations without a usable closed outer ring
        int skippedOther;     // other unreadable geometries
        String remark;        // Overpass remark (e.g. runtime timeout)
    }

    /** Pure parser (testable). */
    static Parsed parse(String json) {
        Parsed out = new Parsed();
        Map<String, Object> root = Json.parseObject(json);
        if (root.get("remark") instanceof String rm) out.remark = rm;
        if (!(root.get("elements") instanceof List<?> els)) return out;
        for (Object o : els) {
            if (!(o instanceof Map<?, ?> el)) continue;
            String type = el.get("type") instanceof String t ? t : null;
            // Missing tags become an empty map, which kindOf maps to null.
            Map<?, ?> tags = el.get("tags") instanceof Map<?, ?> t ? t : Map.of();
            Area.Kind kind = kindOf(tags);
            // Elements without an importable tag, or of any other element type, are dropped
            // without being counted.
            if (kind == null || !("way".equals(type) || "relation".equals(type))) continue;

            double[][] ring = "way".equals(type) ? ringFromGeometry(el.get("geometry"))
                    : ringFromRelation(el);
            // A null ring counts as complex only for relations; an unreadable way geometry counts
            // as other.
            if (ring == null) {
                if ("relation".equals(type)) out.skippedComplex++; else out.skippedOther++;
                continue;
            }
            // Fewer than 4 points cannot form a closed ring of 3 distinct corners plus the closing
            // point.
            if (ring[0].length < 4) { out.skippedOther++; continue; }

            OsmArea a = new OsmArea();
            a.id = el.get("id") instanceof Number n ? n.longValue() : 0L;
            a.kind = kind;
            a.name = tag(tags, "name") != null ? tag(tags, "name").trim() : "";
            a.fee = "yes".equals(tag(tags, "fee"));
            a.lat = ring[0]; a.lon = ring[1];
            out.areas.add(a);
        }
        return out;
    }

    /** {@code geometry"=[{lat,lon},..]} of a way -> ring, null if unusable. */
    static double[][] ringFromGeometry(Object geomObj) {
        if (!(geomObj instanceof List<?> gl) || gl.size() < 3) return null;
        double[] la = new double[gl.size()], lo = new double[gl.size()];
        for (int i = 0; i < gl.size(); i++) {
            if (!(gl.get(i) instanceof Map<?, ?> g) || !(g.get("lat") instanceof Number glat)
                    || !(g.get("lon") instanceof Number glon)) return null;
            la[i] = glat.doubleValue(); lo[i] = glon.doubleValue();
        }
        return new double[][] { la, lo };
    }

    /**
     * Relation -> ring: takes only the outer ways (inner ways are ignored).
     * A single outer way is closed; several are chained into one ring.
     * Chains that cannot be closed come out null.
     */
    static double[][] ringFromRelation(Map<?, ?> el) {
        if (!(el.get("members") instanceof List<?> ml)) return null;
        List<double[][]> parts = new ArrayList<>();
        for (Object mo : ml) {
            if (!(mo instanceof Map<?, ?> m)) continue;
            if (!"way".equals(m.get("type")) || !"outer".equals(m.get("role"))) continue;
            double[][] seg = ringFromGeometry(m.get("geometry"));
            if (seg != null) parts.add(seg);
        }
        if (parts.isEmpty()) return null;
        if (parts.size() == 1) return closeRing(parts.get(0));
        return chain(parts);
    }

    // ---- ring building ----

    /** Close an open ring (first = last), otherwise unchanged. */
    static double[][] closeRing(double[][] r) {
        double[] la = r[0], lo = r[1];
        int n = la.length;
        // Closure is checked with 1e-7 degrees here, while chain joins segments with the looser
        // 1e-6.
        if (close(la[0], lo[0], la[n - 1], lo[n - 1], 1e-7)) return r;
        double[] la2 = Arrays.copyOf(la, n + 1), lo2 = Arrays.copyOf(lo, n + 1);
        la2[n] = la[0]; lo2[n] = lo[0];
        return new double[][] { la2, lo2 };
    }

    /**
     * Chain outer segments end-to-end into one closed ring: start
     * with the first, repeatedly append the segment whose end point fits one of
     * the ends (reversed if necessary). null = cannot be closed.
     */
    static double[][] chain(List<double[][]> parts) {
        List<double[][]> remaining = new ArrayList<>(parts);
        Deque<Double> lat = new ArrayDeque<>(), lon = new ArrayDeque<>();
        // Callers pass at least two parts; the first one fixes the direction of the ring.
        double[][] first = remaining.remove(0);
        for (double v : first[0]) lat.addLast(v);
        for (double v : first[1]) lon.addLast(v);
        double tol = 1e-6;
        boolean progress = true;
        while (!remaining.isEmpty() && progress) {
            progress = false;
            for (int i = 0; i < remaining.size(); i++) {
                double[][] seg = remaining.get(i); // ({lat[],lon[]})
                double[] sla = seg[0], slo = seg[1];
                int n = sla.length;
                if (close(lat.peekLast(), lon.peekLast(), sla[0], slo[0], tol)) {
                    // Copying starts at k = 1 (or at n - 2 when reversed) because the touching end
                    // point is already in the deque; copying it again would duplicate a vertex.
                    for (int k = 1; k < n; k++) { lat.addLast(sla[k]); lon.addLast(slo[k]); }
                } else if (close(lat.peekLast(), lon.peekLast(), sla[n - 1], slo[n - 1], tol)) {
                    for (int k = n - 2; k >= 0; k--) { lat.addLast(sla[k]); lon.addLast(slo[k]); }
                } else if (close(lat.peekFirst(), lon.peekFirst(), sla[n - 1], slo[n - 1], tol)) {
                    for (int k = n - 2; k >= 0; k--) { lat.addFirst(sla[k]); lon.addFirst(slo[k]); }
                } else if (close(lat.peekFirst(), lon.peekFirst(), sla[0], slo[0], tol)) {
                    for (int k = 1; k < n; k++) { lat.addFirst(sla[k]); lon.addFirst(slo[k]); }
                } else continue;
                // The scan restarts after each match because removing index i shifts the remaining
                // segments. The outer loop ends once a full pass appends nothing.
                remaining.remove(i); progress = true; break;
            }
        }
        // Leftover segments, or ends that do not meet within tol, mean the outer ways form no
        // single ring. A returned ring keeps its closing point, which convert drops.
        if (!remaining.isEmpty() || !close(lat.peekFirst(), lon.peekFirst(),
                lat.peekLast(), lon.peekLast(), tol)) return null;
        double[] la = new double[lat.size()], lo = new double[lon.size()];
        int i = 0; for (double v : lat) la[i++] = v;
        i = 0; for (double v : lon) lo[i++] = v;
        return new double[][] { la, lo };
    }

    static boolean close(double la1, double lo1, double la2, double lo2, double tol) {
        return Math.abs(la1 - la2) < tol && Math.abs(lo1 - lo2) < tol;
    }

    // ---- conversion to areas (filter / simplify / minimum size / dedup) ----

    public static final class Stats {
        public int areas, skippedTiny, duplicates;
        void add(Stats o) { areas += o.areas; skippedTiny += o.skippedTiny; duplicates += o.duplicates; }
    }

    interface CentroidFilter { boolean accept(double lat, double lon); }

    interface Ids { String next(); }

    /** Grid of the areas already present in the store, for duplicate detection. */
    static final class ExistingAreas {
        private static final double CELL = 8.0;   // world units per hash cell
        private static final double TOL = 4.0;    // max centroid distance (wu)
        private static final double RATIO = 0.25; // max relative size difference

        private final Map<Long, List<double[]>> grid = new HashMap<>(); // {cx, cz, m2, kindOrdinal}

        /**
         * The x cell goes into the high 32 bits and the z cell, masked to 32 bits, into the low
         * ones, so a negative z cannot sign-extend over the x half of the key.
         */
        private static long key(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }

        private static int cell(double v) { return (int) Math.floor(v / CELL); }

        static ExistingAreas of(Collection<Area> areas) {
            ExistingAreas e = new ExistingAreas();
            for (Area a : areas) e.add(a);
            return e;
        }

        void add(Area a) {
            // Areas with fewer than 3 points are not indexed.
            if (a.pts.size() < 3) return;
            double[] c = AreaImporter.centroidXZ(a.pts);
            grid.computeIfAbsent(key(cell(c[0]), cell(c[1])), k -> new ArrayList<>(2))
                    .add(new double[] { c[0], c[1], a.areaM2(), a.kind.ordinal() });
        }

        /** Is there already an equal area of the same kind within the tolerance? */
        boolean covers(double cx, double cz, double m2, Area.Kind kind) {
            // Scanning the 3x3 neighbourhood is enough because TOL (4) is not larger than CELL
            // (8), so any stored centroid within TOL lies in the same cell or an adjacent one.
            int gx = cell(cx), gz = cell(cz);
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    List<double[]> l = grid.get(key(gx + dx, gz + dz));
                    if (l == null) continue;
                    for (double[] p : l) {
                        // The kind is stored as its ordinal inside the double array and cast back
                        // for comparison.
                        if ((int) p[3] != kind.ordinal()) continue;
                        if (Math.hypot(p[0] - cx, p[1] - cz) > TOL) continue;
                        // Sizes match within 25 % plus 1 square unit. For m2 = 100, a stored area
                        // from 74 to 126 counts as the same. The extra unit keeps very small areas
                        // from needing a near-exact match.
                        if (Math.abs(p[2] - m2) <= m2 * RATIO + 1.0) return true;
                    }
                }
            return false;
        }
    }

    private static double[] centroidXZ(List<double[]> pts) {
        double cx = 0, cz = 0;
        for (double[] p : pts) { cx += p[0]; cz += p[1]; }
        int n = Math.max(1, pts.size());
        return new double[] { cx / n, cz / n };
    }

    /** Parsed areas -> finished {@link Area}s (centroid filter, simplify, min-size, dedup). */
    static List<Area> convert(List<OsmArea> in, double oLat, double oLon,
                              CentroidFilter filter, Ids ids, Stats st,
                              ExistingAreas existing) {
        List<Area> out = new ArrayList<>();
        for (OsmArea w : in) {
            // Centroid as the mean of the ring points, without the closing point.
            int n = w.lat.length;            // == ring includes closing point
            double clat = 0, clon = 0;
            for (int i = 0; i < n - 1; i++) { clat += w.lat[i]; clon += w.lon[i]; }
            clat /= (n - 1); clon /= (n - 1);
            // Neighbouring cells' queries both return an area that crosses their bounding boxes.
            // Filtering on the centroid's tile keeps it only in the cell whose tiles contain that
            // point.
            if (!filter.accept(clat, clon)) continue;

            // World coordinates without the closing point, then simplify.
            double[] x = new double[n - 1], z = new double[n - 1];
            for (int i = 0; i < n - 1; i++) {
                double[] p = GeoMath.toWorldXZ(w.lat[i], w.lon[i], oLat, oLon);
                x[i] = p[0]; z[i] = p[1];
            }
            boolean[] keep = simplifyRing(x, z, SIMPLIFY_TOL);
            List<double[]> pts = new ArrayList<>();
            for (int i = 0; i < x.length; i++) if (keep[i]) pts.add(new double[] { x[i], z[i] });
            // Rings that simplify to fewer than 3 points are dropped without touching the stats.
            if (pts.size() < 3) continue;

            double[] flat = new double[pts.size() * 2];
            for (int i = 0; i < pts.size(); i++) { flat[2 * i] = pts.get(i)[0]; flat[2 * i + 1] = pts.get(i)[1]; }
            double m2 = AreaGeometry.area(flat);
            if (m2 < MIN_M2) { st.skippedTiny++; continue; }

            // Already a matching area present (drawn by hand or an earlier
            // import)? Then do not stack a duplicate: add only what is missing.
            double[] c = centroidXZ(pts);
            if (existing != null && existing.covers(c[0], c[1], m2, w.kind)) {
                st.duplicates++; continue;
            }

            Area a = new Area(ids.next());
            a.applyDefaults(w.kind);
            // Without an OSM name, the area is named after its translated kind followed by the OSM
            // id.
            a.name = !w.name.isEmpty() ? w.name
                    : WMLang.t("area.kind." + w.kind.name().toLowerCase(Locale.ROOT)) + " " + w.id;
            if (w.kind == Area.Kind.PARKING && w.fee) a.stallColor = Area.StallColor.PAID;
            a.pts.addAll(pts);
            st.areas++;
            // New areas join the grid, so a copy arriving later in this cell or in a later cell is
            // counted as a duplicate.
            if (existing != null) existing.add(a);
            out.add(a);
        }
        return out;
    }

    /**
     * Simplifies a ring given without its closing point via
     * {@link RoadImporter#simplify}; rings of up to 4 points are kept whole.
     */
    static boolean[] simplifyRing(double[] x, double[] z, double tol) {
        int n = x.length;
        // Rings of up to 4 points are kept as is; the ring arrives open, without its closing
        // point.
        if (n <= 4) { boolean[] k = new boolean[n]; Arrays.fill(k, true); return k; }
        return RoadImporter.simplify(x, z, new double[n], tol);
    }

    // ---- batch orchestration (distributed, cancelable) ----

    public interface Listener {
        void onBatch(List<Area> areas, int done, int total, Stats stats);
        void onFinished(Stats total, int failed, boolean cancelled);
        void onError(String message);
        /** Reports the tiles of a finished cell. */
        default void onTiles(Set<Long> tiles) {}
        /** Plain progress info (no log key). */
        default void onInfo(String message) {}
    }

    /**
     * Fetches areas for a set of tiles cell by cell, trying several Overpass
     * endpoints; each finished cell is reported right away.
     */
    public static final class Job implements Runnable {

        private final Collection<int[]> tiles;
        private final int zb;
        private final double oLat, oLon;
        private final Ids ids;
        private final Listener l;
        private volatile boolean cancel;
        private final long pauseMs;

        private String usedServer = "?";
        private int usedAttempt = 1;
        private long netMs, bytes; // network time (ms) and response size of the last fetch, for the progress log

        /**
         * This map is shared by all jobs: an endpoint that failed in one job is put last in the
         * others too, for DOWN_MS (3 min = 180000 ms).
         */
        private static final Map<String, Long> DOWN = new ConcurrentHashMap<>();
        private static final long DOWN_MS = 3 * 60_000L;

        private ExistingAreas existing;

        public Job(Collection<int[]> tiles, int zb, double oLat, double oLon,
                   Supplier<String> ids, Listener l) {
            this(tiles, zb, oLat, oLon, ids, l, 600L);
        }

        Job(Collection<int[]> tiles, int zb, double oLat, double oLon,
            Supplier<String> ids, Listener l, long pauseMs) {
            this.tiles = tiles; this.zb = zb; this.oLat = oLat; this.oLon = oLon;
            this.ids = ids::get; this.l = l; this.pauseMs = pauseMs;
        }

        public void cancel() { this.cancel = true; }

        /** Areas already present: matching ones are skipped, not stacked. */
        public void setExisting(Collection<Area> areas) { this.existing = ExistingAreas.of(areas); }

        @Override public void run() {
            // Jobs needing more than 150 cells are refused.
            List<RoadImporter.Cell> cells = RoadImporter.planCells(tiles, zb, RoadImporter.CELL_M, oLat, oLon);
            // The limit is checked before any network request is made.
            if (cells.size() > RoadImporter.MAX_CELLS) { l.onError("TOO_LARGE:" + cells.size()); l.onFinished(new Stats(), 0, true); return; }

            List<String> eps = RoadImporter.endpoints();
            // A one-element array lets fetch update the preferred endpoint across cells.
            int[] preferred = { 0 }; // re-use the last good endpoint
            Stats total = new Stats();
            int failed = 0, done = 0;

            for (RoadImporter.Cell c : cells) {
                if (cancel) break;
                try {
                    String q = query(c.south, c.west, c.north, c.east);
                    String resp = fetch(q, eps, preferred);
                    // Timing starts after the fetch, so procMs covers parsing and conversion only.
                    long t1 = System.nanoTime();

                    Stats st = new Stats();
                    Parsed p = parse(resp);
                    CentroidFilter filter = (la, lo) -> c.tiles.contains(BaseMap.key(
                            GeoMath.tileX(lo, zb), GeoMath.tileY(la, zb)));
                    List<Area> areas = convert(p.areas, oLat, oLon, filter, ids, st, existing);
                    long procMs = (System.nanoTime() - t1) / 1_000_000L;
                    // total includes only cells that were fetched and converted successfully.
                    total.add(st);
                    done++;
                    l.onInfo(String.format(Locale.ROOT,
                            "%d/%d: %s · rete %.1f s%s · %d KB · elaborazione %d ms · %d aree",
                            done, cells.size(), usedServer, netMs / 1000.0,
                            usedAttempt > 1 ? " (tentativo " + usedAttempt + ")" : "",
                            bytes / 1024, procMs, st.areas) + (st.duplicates > 0
                            ? " (" + st.duplicates + " gia' presenti)" : ""));
                    l.onBatch(areas, done, cells.size(), total);
                    l.onTiles(c.tiles);
                } catch (IOException e) {
                    // A failure caused by cancellation ends the loop without counting the cell as
                    // failed.
                    if (cancel) break;
                    failed++; done++;
                    l.onError("BLOCK:" + e.getMessage());
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. The pending flag makes the following sleep
                    // throw at once, and the loop stops at its next cancel check.
                    Thread.currentThread().interrupt(); cancel = true;
                } catch (RuntimeException e) {
                    // A parse/convert error must not kill the job thread.
                    failed++; done++;
                    l.onError("BLOCK:" + e.getClass().getSimpleName() + " " + e.getMessage());
                }

                // There is no pause after the last cell; cells are compared by reference.
                if (c != cells.get(cells.size() - 1)) {
                    try { Thread.sleep(pauseMs); } catch (InterruptedException e) {
                        Thread.currentThread().interrupt(); cancel = true;
                    }
                }
            }
            // This runs after cancellation too.
            l.onFinished(total, failed, cancel);
        }

        private List<Integer> order(List<String> eps, int[] preferred) {
            long now = System.currentTimeMillis();
            List<Integer> good = new ArrayList<>(), bad = new ArrayList<>();
            for (int k = 0; k < eps.size(); k++) {
                // The rotation starts at the last good endpoint.
                int idx = (preferred[0] + k) % eps.size();
                Long until = DOWN.get(eps.get(idx));
                // Endpoints marked down are moved behind the others, not dropped. If all are down,
                // the rotated order is used as is.
                if (until != null && until > now) bad.add(idx); else good.add(idx);
            }
            if (good.isEmpty()) return bad;
            good.addAll(bad);
            return good;
        }

        private String fetch(String q, List<String> eps, int[] preferred)
                throws IOException, InterruptedException {
            IOException last = null;
            // The order is fixed once per fetch, so endpoints marked down during this loop are
            // still tried in turn.
            List<Integer> ord = order(eps, preferred);
            // There are at least 3 attempts even with one endpoint. Taking t modulo the list size
            // cycles through the endpoints again when there are fewer of them than tries.
            int tries = Math.max(3, ord.size());
            for (int t = 0; t < tries && !cancel; t++) {
                int idx = ord.get(t % ord.size());
                String ep = eps.get(idx);
                try {
                    long t0 = System.nanoTime();
                    byte[] raw = Http.postFormLong(ep, "data", q, RoadImporter.READ_TIMEOUT_MS);
                    netMs = (System.nanoTime() - t0) / 1_000_000L;
                    bytes = raw.length; usedAttempt = t + 1;
                    usedServer = URI.create(ep).getHost() == null ? ep : URI.create(ep).getHost();
                    String resp = new String(raw, StandardCharsets.UTF_8);

                    String head = resp.stripLeading();
                    // A body not starting with '{' after leading whitespace is not Overpass JSON
                    // and counts as a failed attempt.
                    if (!head.startsWith("{"))
                        throw new IOException("Risposta non valida da " + Http.safe(ep));
                    // Overloaded servers answer with JSON carrying a runtime error remark. Such a
                    // body is parseable, but it is still rejected and its endpoint marked down.
                    if (resp.contains("\"remark\"") && resp.contains("runtime error"))
                        throw new IOException("Overpass sovraccarico (" + Http.safe(ep) + ")");

                    // Success makes this endpoint the first choice for the next cell and clears
                    // any down mark on it.
                    preferred[0] = idx; DOWN.remove(ep);
                    return resp;
                } catch (IOException e) {
                    last = e; DOWN.put(ep, System.currentTimeMillis() + DOWN_MS);
                    l.onInfo("tentativo " + (t + 1) + " fallito su " + Http.safe(ep)
                            + ": " + e.getMessage());
                    // With several endpoints the pause is short and fixed, since the next try goes
                    // elsewhere. With one endpoint it grows linearly and is capped at four times
                    // RETRY_BASE_MS: B, 2B, 3B over three attempts.
                    Thread.sleep(eps.size() > 1 ? Math.min(RoadImporter.RETRY_BASE_MS, 500)
                            : Math.min(RoadImporter.RETRY_BASE_MS * (t + 1), RoadImporter.RETRY_BASE_MS * 4));
                }
            }
            // last is null only when cancel stopped the loop before any attempt.
            throw last != null ? last : new IOException("Import annullato");
        }
    }
}
