/*
 * Models one road as an ordered list of junction vertices forming a centerline, plus style fields,
 * optional auto-pillar settings and crosswalks placed by segment index and a 0..1 fraction along
 * that segment. Segment i runs from junction i to junction i+1, so each edit that changes the
 * junction list (insert, remove, reverse, join, split) also remaps crosswalk seg/u values.
 * applyDefaults derives lanes, markings, texture and width from a kind. toJson and fromJson
 * convert to and from a compact map of flat numeric arrays, and fromJson clamps values into
 * ranges.
 */
package worldmap;

/** One road: a centerline polyline plus kind/markings, pillars (global + per-junction)
 *  and node details (traffic lights, roundabouts). */
public final class Road {

    public enum Direction { TWO_WAY, ONE_WAY }
    public enum CenterLine { NONE, SOLID, DOUBLE, DASHED }
    public enum Pillar { NONE, ROUND, SQUARE, WALL }
    /**
     * Declaration order matters: level() and the node-type and pillar encodings in the JSON use
     * ordinals, so reordering or inserting constants changes saved data and hierarchy levels.
     */
    public enum Kind {
        PATH, CYCLEWAY, PEDESTRIAN, TRACK, SERVICE, RESIDENTIAL,
        TERTIARY, SECONDARY, PRIMARY, TRUNK, MOTORWAY,
        RAIL, LIGHT_RAIL, NARROW_GAUGE;

        /** Hierarchy level: the ordinal, with all rail kinds collapsed to 0. */
        public int level() { return isRail() ? 0 : ordinal(); }
        /**
         * The three rail kinds are the only ones treated as rail; level(), vehicular(), gauge(),
         * applyDefaults and defaultWidth all branch on this.
         */
        public boolean isRail() {
            return this == RAIL || this == LIGHT_RAIL || this == NARROW_GAUGE;
        }
        /**
         * Vehicular means neither rail nor one of the three non-motor kinds, so TRACK and SERVICE
         * count as vehicular.
         */
        public boolean vehicular() {
            return this != PATH && this != CYCLEWAY && this != PEDESTRIAN && !isRail();
        }
        /** Gauge in metres (0 for non-rail). */
        public double gauge() {
            // Checked before isRail() so narrow gauge gets 1.0 instead of the 1.435 used for RAIL
            // and LIGHT_RAIL.
            if (this == NARROW_GAUGE) return 1.0;
            return isRail() ? 1.435 : 0.0;
        }
    }

    /** Junction node shape. */
    public enum NodeType { NONE, ROUNDABOUT, TRAFFIC_LIGHTS }

    /** A centerline vertex. {@code h} = height above ground; {@code curv} = curvature (0..1).
     *  Each junction may carry its own pillar and node settings. */
    public static final class Junction {
        /**
         * Position in the horizontal x/z plane; fromJson clamps h to at least 0 and curv to 0..1.
         */
        public double x, z, h, curv;
        public Pillar pillar = Pillar.NONE;
        public double pillarSize = 1.2;
        public NodeType nodeType = NodeType.NONE;
        public double nodeRadius = 0;
        public boolean nodeJoin = true;
        public Junction() {}
        public Junction(double x, double z, double h, double curv) { this.x = x; this.z = z; this.h = h; this.curv = curv; }

        /**
         * Field-by-field copy used by Road.copy and splitAt so the new road can be edited without
         * moving this road's vertices.
         */
        public Junction copy() {
            Junction j = new Junction(x, z, h, curv);
            j.pillar = pillar; j.pillarSize = pillarSize;
            j.nodeType = nodeType; j.nodeRadius = nodeRadius; j.nodeJoin = nodeJoin;
            return j;
        }
    }

    /** A crosswalk on the road: {@code seg} = segment index, {@code u} 0..1 along it. */
    public static final class Crosswalk {
        /**
         * Index of the segment starting at junction seg; edits keep it within
         * 0..junctions.size()-2.
         */
        public int seg;
        public double u;
        public double length = 3.0; // length along the road
        public Crosswalk() {}
        public Crosswalk(int seg, double u) { this.seg = seg; this.u = u; }
        /**
         * Used by Road.copy so crosswalk remapping in reversed() and join() does not alter the
         * source road.
         */
        public Crosswalk copy() { Crosswalk c = new Crosswalk(seg, u); c.length = length; return c; }
    }

    /**
     * Only id is set here; all other fields keep the defaults declared below, which are not the
     * same as applyDefaults(RESIDENTIAL, false) would set (for example center is DASHED here but
     * NONE there).
     */
    public Road(String id) { this.id = id; }

    public String id;
    public String name = "";
    public Kind kind = Kind.RESIDENTIAL;
    public Direction direction = Direction.TWO_WAY;
    public int lanes = 2;
    public double width = 6.4;            // metres, total carriageway width
    public CenterLine center = CenterLine.DASHED;
    public boolean edgeLines = true;
    public String texture = "asphalt";
    public double deck = 0.8;             // thickness below road

    /** Auto-pillar settings. spacing 0 = off. */
    public Pillar autoPillar = Pillar.NONE;
    /**
     * toJson writes the auto block only when autoPillar is not NONE and this spacing is above 0,
     * so either one at its default drops the block from the output.
     */
    public double autoPillarSpacing = 0;
    public double autoPillarSize = 1.4;

    /** OSM source id (0 = none). */
    public long osmId = 0;

    /** Whether track crossings on this road become level crossings. */
    public boolean levelCrossings = true;

    /** Crosswalks on this road (per-segment positions). */
    public final java.util.List<Crosswalk> crosswalks = new java.util.ArrayList<>();

    /**
     * The order is the centerline order; crosswalk seg indices refer to positions in this list, so
     * change it only through the edit methods below or remap crosswalks yourself.
     */
    public final java.util.List<Junction> junctions = new java.util.ArrayList<>();

    /* ---- presets ---- */

    public static final String[] TEXTURES = { "asphalt", "asphalt_light", "concrete", "cobble", "dirt", "cycle_red" };

    /** Re-derive kind-dependent defaults (lanes, markings, texture, width) from {@code k}. */
    public void applyDefaults(Kind k, boolean oneWay) {
        // Direction is set from oneWay first; the switch then overrides it to TWO_WAY for the
        // path, cycleway, pedestrian and rail kinds.
        kind = k;
        direction = oneWay ? Direction.ONE_WAY : Direction.TWO_WAY;
        switch (k) {
            case PATH:        lanes = 1; center = CenterLine.NONE;   edgeLines = false; texture = "concrete";      direction = Direction.TWO_WAY; break;
            case CYCLEWAY:    lanes = 1; center = CenterLine.NONE;   edgeLines = false; texture = "cycle_red";     direction = Direction.TWO_WAY; break;
            case PEDESTRIAN:  lanes = 1; center = CenterLine.NONE;   edgeLines = false; texture = "cobble";        direction = Direction.TWO_WAY; break;
            case TRACK:       lanes = 1; center = CenterLine.NONE;   edgeLines = false; texture = "dirt";          break;
            case SERVICE:     lanes = 1; center = CenterLine.NONE;   edgeLines = false; texture = "asphalt_light"; break;
            case RESIDENTIAL: lanes = oneWay ? 1 : 2; center = CenterLine.NONE;   edgeLines = false; texture = "asphalt"; break;
            case TERTIARY:    lanes = 2; center = oneWay ? CenterLine.NONE : CenterLine.DASHED; edgeLines = true; texture = "asphalt"; break;
            case SECONDARY:   case PRIMARY: lanes = oneWay ? 2 : 2; center = oneWay ? CenterLine.NONE : CenterLine.DASHED; edgeLines = true; texture = "asphalt"; break;
            case TRUNK:       case MOTORWAY: lanes = oneWay ? 2 : 4; center = CenterLine.NONE; edgeLines = true; texture = "asphalt"; break;
            case RAIL:        case LIGHT_RAIL: case NARROW_GAUGE:
                lanes = 1; center = CenterLine.NONE; edgeLines = false; texture = "ballast";
                // deck is changed only for rail kinds; other kinds keep whatever deck the road
                // already had.
                direction = Direction.TWO_WAY; deck = 1.2; break;
            default: break;
        }
        // Computed last because it depends on the lanes just chosen, e.g. MOTORWAY two-way gives 4
        // lanes and width 4 × 3.2 = 12.8.
        width = defaultWidth(k, lanes);
    }

    /**
     * Fixed widths for the narrow kinds and rail; other kinds use 3.2 per lane with a 3.0 floor,
     * e.g. SERVICE with 1 lane gives max(3.0, 3.2) = 3.2 and 0 lanes gives 3.0.
     */
    public static double defaultWidth(Kind k, int lanes) {
        return switch (k) {
            case PATH -> 1.6; case CYCLEWAY -> 2.2; case PEDESTRIAN -> 4.0; case TRACK -> 3.0;
            case RAIL -> 4.4; case LIGHT_RAIL -> 4.0; case NARROW_GAUGE -> 3.0;
            default -> Math.max(3.0, lanes * 3.2);
        };
    }

    /* ---- geometry helpers ---- */

    /** True if any junction is raised above ground. */
    public boolean elevated() {
        // The 0.05 threshold lets near-zero heights count as ground level.
        for (Junction j : junctions) if (j.h > 0.05) return true;
        return false;
    }

    /**
     * Returns {minX, minZ, maxX, maxZ}; with no junctions the min values stay at Double.MAX_VALUE
     * and the max values at -Double.MAX_VALUE.
     */
    public double[] bounds() {
        double x0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (Junction j : junctions) { x0 = Math.min(x0, j.x); z0 = Math.min(z0, j.z); x1 = Math.max(x1, j.x); z1 = Math.max(z1, j.z); }
        return new double[] { x0, z0, x1, z1 };
    }

    /* ---- edit operations ---- */

    public Road copy() {
        // Deep copy: junctions and crosswalks are copied one by one, so reversed() and join() can
        // modify the result without touching this road.
        Road r = new Road(id);
        r.name = name; r.kind = kind; r.direction = direction; r.lanes = lanes; r.width = width;
        r.center = center; r.edgeLines = edgeLines; r.texture = texture; r.deck = deck;
        r.autoPillar = autoPillar; r.autoPillarSpacing = autoPillarSpacing; r.autoPillarSize = autoPillarSize;
        r.osmId = osmId; r.levelCrossings = levelCrossings;
        for (Junction j : junctions) r.junctions.add(j.copy());
        for (Crosswalk c : crosswalks) r.crosswalks.add(c.copy());
        return r;
    }

    /** Insert a junction on segment {@code seg} at parameter {@code uSplit}. */
    public void insertJunction(int seg, Junction nj, double uSplit) {
        // Clamps seg into the existing segments and keeps uSplit off 0 and 1, so the divisions
        // below never divide by zero.
        seg = Math.max(0, Math.min(junctions.size() - 2, seg));
        uSplit = Math.max(0.001, Math.min(0.999, uSplit));
        // The new vertex goes between junctions seg and seg+1, splitting that segment into seg and
        // seg+1 and pushing every later segment up by one.
        junctions.add(seg + 1, nj);
        for (Crosswalk c : crosswalks) {
            if (c.seg > seg) c.seg++;
            else if (c.seg == seg) {
                // Crosswalks on the split segment are rescaled so they keep their place: with
                // uSplit 0.4, u 0.2 becomes seg u 0.5, and u 0.6 becomes seg+1 with u
                // (0.6-0.4)/0.6 ≈ 0.333.
                if (c.u <= uSplit) { c.u = c.u / uSplit; } else { c.seg = seg + 1; c.u = (c.u - uSplit) / (1.0 - uSplit); }
            }
        }
    }

    /** Remove a junction (>= 2 must remain). Crosswalks on adjacent segments clamp to the new span. */
    public boolean removeJunction(int idx) {
        // Refuses to go below two junctions because a road needs at least one segment.
        if (junctions.size() <= 2 || idx < 0 || idx >= junctions.size()) return false;
        junctions.remove(idx);
        int maxSeg = junctions.size() - 2;
        var it = crosswalks.iterator();
        while (it.hasNext()) {
            Crosswalk c = it.next();
            // Removing junction idx merges segments idx-1 and idx; a crosswalk on segment idx is
            // moved to the end (u 1.0) of the merged segment idx-1. For idx 0 it stays on segment
            // 0.
            if (c.seg == idx) { if (idx > 0) { c.seg = idx - 1; c.u = 1.0; } } // shift across the removed joint
            else if (c.seg > idx) c.seg--;
            // maxSeg is the last valid segment after removal; anything beyond it is pinned to that
            // segment's end, and any crosswalk left with a negative segment is dropped.
            if (c.seg > maxSeg) { c.seg = maxSeg; c.u = 1.0; }
            if (c.seg < 0) it.remove();
        }
        return true;
    }

    /** Reverse the junction order (crosswalk mapping mirrors). */
    public Road reversed() {
        Road r = copy();
        // Works on a copy, so this road is unchanged; n below is the original junction count,
        // which the copy shares.
        java.util.Collections.reverse(r.junctions);
        int n = junctions.size(); // crossing absolute u ↔ n-1-u ⇒ per-segment form seg' = n-2-seg, u' = 1-u
        // With 4 junctions a crosswalk at seg 0, u 0.25 becomes seg 2, u 0.75.
        for (Crosswalk c : r.crosswalks) { c.seg = n - 2 - c.seg; c.u = 1.0 - c.u; }
        return r;
    }

    /** Join {@code a} and {@code b} at the chosen endpoints ({@code aEnd}/{@code bEnd}: end rather than
     *  start); null if incompatible. */
    public static Road join(Road a, boolean aEnd, Road b, boolean bEnd) {
        // Rejects self-joins, same-id roads, and roads without a full segment.
        if (a == b || a.id.equals(b.id) || a.junctions.size() < 2 || b.junctions.size() < 2) return null;
        if (a.direction != b.direction) return null;
        boolean one = a.direction == Direction.ONE_WAY;
        // For one-way roads only a's end to b's start keeps both travel directions, so reversing
        // either road is not allowed.
        if (one && (aEnd == false || bEnd == true)) return null; // one-way: a's end → b's start only
        // Both inputs are oriented so r runs toward the joint and s runs away from it; a and b
        // themselves are not modified, and the result keeps a's id and style.
        Road r = aEnd ? a.copy() : a.reversed();
        Road s = bEnd ? b.reversed() : b.copy();
        // r now ends at the joint; the joint vertex keeps the max height, s's start is dropped
        int shift = r.junctions.size() - 1;
        Junction joint = r.junctions.get(shift);
        Junction bj = s.junctions.get(0);
        // The joint takes the higher of the two heights and, if it has no pillar, b's pillar and
        // size.
        joint.h = Math.max(joint.h, bj.h);
        if (joint.pillar == Pillar.NONE && bj.pillar != Pillar.NONE) { joint.pillar = bj.pillar; joint.pillarSize = bj.pillarSize; }
        // Skipping s's first vertex avoids a duplicate point at the joint; with a of 3 and b of 4
        // junctions the result has 3 + 3 = 6.
        for (int i = 1; i < s.junctions.size(); i++) r.junctions.add(s.junctions.get(i));
        // shift equals the number of segments in r, so b's seg 1 becomes seg 3 when r has 3
        // junctions.
        for (Crosswalk c : s.crosswalks) { c.seg += shift; r.crosswalks.add(c); }
        return r;
    }

    /** Split at junction idx: this keeps [0..idx], the new road takes [idx..end] (style copied).
     *  idx must be interior. Returns the second road. */
    public Road splitAt(int idx, String newId) {
        // Only interior indices are accepted so both halves keep at least one segment; otherwise
        // null is returned and nothing changes.
        if (idx <= 0 || idx >= junctions.size() - 1) return null;
        Road r2 = new Road(newId);
        r2.name = name; r2.kind = kind; r2.direction = direction; r2.lanes = lanes; r2.width = width;
        r2.center = center; r2.edgeLines = edgeLines; r2.texture = texture; r2.deck = deck;
        r2.levelCrossings = levelCrossings;
        r2.autoPillar = autoPillar; r2.autoPillarSpacing = autoPillarSpacing; r2.autoPillarSize = autoPillarSize;
        // Junction idx is copied into the second road, so both halves share that vertex position
        // but hold separate objects.
        for (int i = idx; i < junctions.size(); i++) r2.junctions.add(junctions.get(i).copy());
        var it = crosswalks.iterator();
        // Crosswalks on segments from idx onward move to the new road with seg reduced by idx and
        // are removed here; with idx 2, seg 3 becomes seg 1.
        while (it.hasNext()) { Crosswalk c = it.next(); if (c.seg >= idx) { Crosswalk n = c.copy(); n.seg = c.seg - idx; r2.crosswalks.add(n); it.remove(); } }
        while (junctions.size() > idx + 1) junctions.remove(junctions.size() - 1);
        return r2;
    }

    /* ---- JSON ---- */

    private static double r2(double v) { return Math.round(v * 100.0) / 100.0; }

    public java.util.Map<String, Object> toJson() {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        m.put("kind", kind.name());
        // Stored as "one"/"two"; fromJson treats anything other than "one" as two-way.
        m.put("dir", direction == Direction.ONE_WAY ? "one" : "two");
        m.put("lanes", lanes);
        m.put("width", r2(width));
        m.put("center", center.name());
        m.put("edge", edgeLines);
        m.put("tex", texture);
        m.put("deck", r2(deck));
        if (autoPillar != Pillar.NONE && autoPillarSpacing > 0) {
            java.util.Map<String, Object> a = new java.util.LinkedHashMap<>();
            a.put("p", autoPillar.name()); a.put("sp", r2(autoPillarSpacing)); a.put("sz", r2(autoPillarSize));
            m.put("auto", a);
        }
        if (osmId != 0) m.put("osm", osmId);
        if (!levelCrossings) m.put("lx", false);
        // Flattened as six values per junction: x, z, h, curv, pillar ordinal, pillar size;
        // fromJson reads them in the same groups of six.
        java.util.List<Object> js = new java.util.ArrayList<>(junctions.size() * 6);
        for (Junction j : junctions) {
            js.add(r2(j.x)); js.add(r2(j.z)); js.add(r2(j.h)); js.add(r2(j.curv));
            js.add(j.pillar.ordinal()); js.add(r2(j.pillarSize));
        }
        m.put("j", js);
        java.util.List<Object> jt = new java.util.ArrayList<>();
        for (int i = 0; i < junctions.size(); i++) {
            Junction j = junctions.get(i);
            // Only junctions with a node type are written, as triples of index, type ordinal and
            // radius.
            if (j.nodeType != NodeType.NONE) { jt.add(i); jt.add(j.nodeType.ordinal()); jt.add(r2(j.nodeRadius)); }
        }
        if (!jt.isEmpty()) m.put("jt", jt);
        java.util.List<Object> jo = new java.util.ArrayList<>();
        // Only junctions with nodeJoin false are listed by index, since fromJson defaults the rest
        // to true.
        for (int i = 0; i < junctions.size(); i++) if (!junctions.get(i).nodeJoin) jo.add(i);
        if (!jo.isEmpty()) m.put("jo", jo);
        if (!crosswalks.isEmpty()) {
            java.util.List<Object> cs = new java.util.ArrayList<>();
            // Triples of seg, u rounded to three decimals, and length.
            for (Crosswalk c : crosswalks) { cs.add(c.seg); cs.add(Math.round(c.u * 1000.0) / 1000.0); cs.add(r2(c.length)); }
            m.put("cw", cs);
        }
        return m;
    }

    /**
     * Returns def when the value is not a String or names no constant of the enum.
     */
    private static <E extends Enum<E>> E en(Class<E> c, Object o, E def) {
        if (o instanceof String s) try { return Enum.valueOf(c, s); } catch (IllegalArgumentException ignored) {}
        return def;
    }

    public static Road fromJson(java.util.Map<String, Object> m) {
        Road r = new Road(Json.str(m.get("id"), null));
        r.name = Json.str(m.get("name"), "");
        r.kind = en(Kind.class, m.get("kind"), Kind.RESIDENTIAL);
        r.direction = "one".equals(m.get("dir")) ? Direction.ONE_WAY : Direction.TWO_WAY;
        // Lanes are clamped to 1..12 and width to 0.5..80, so out-of-range input yields a usable
        // road instead of an error.
        r.lanes = Math.max(1, Math.min(12, Json.integer(m.get("lanes"), 2)));
        r.width = Math.max(0.5, Math.min(80.0, Json.num(m.get("width"), 6.4)));
        r.center = en(CenterLine.class, m.get("center"), CenterLine.NONE);
        r.edgeLines = Json.bool(m.get("edge"), true);
        r.texture = Json.str(m.get("tex"), "asphalt");
        r.deck = Math.max(0.0, Math.min(10.0, Json.num(m.get("deck"), 0.8)));
        if (m.get("auto") instanceof java.util.Map<?, ?> a) {
            r.autoPillar = en(Pillar.class, a.get("p"), Pillar.NONE);
            r.autoPillarSpacing = Math.max(0.0, Json.num(a.get("sp"), 0.0));
            r.autoPillarSize = Math.max(0.2, Json.num(a.get("sz"), 1.4));
        }
        r.levelCrossings = Json.bool(m.get("lx"), true);   // absent = on
        Object osm = m.get("osm"); if (osm instanceof Number n) r.osmId = n.longValue();
        if (m.get("j") instanceof java.util.List<?> js) {
            Pillar[] pv = Pillar.values();
            // The i + 5 bound reads only complete groups of six, so a trailing partial group is
            // ignored.
            for (int i = 0; i + 5 < js.size(); i += 6) {
                Junction j = new Junction(Json.num(js.get(i), 0.0), Json.num(js.get(i+1), 0.0),
                        Math.max(0.0, Json.num(js.get(i+2), 0.0)),
                        Math.max(0.0, Math.min(1.0, Json.num(js.get(i+3), 0.0))));
                // An out-of-range pillar ordinal falls back to NONE rather than failing.
                int pi = Json.integer(js.get(i+4), 0); j.pillar = (pi >= 0 && pi < pv.length) ? pv[pi] : Pillar.NONE;
                j.pillarSize = Math.max(0.2, Json.num(js.get(i+5), 1.2));
                r.junctions.add(j);
            }
        }
        // Read after the junction list so node indices can be checked against the junctions
        // actually loaded; bad indices are skipped.
        if (m.get("jt") instanceof java.util.List<?> jt) {
            NodeType[] nv = NodeType.values();
            for (int i = 0; i + 2 < jt.size(); i += 3) {
                int idx = Json.integer(jt.get(i), -1), ti = Json.integer(jt.get(i + 1), 0);
                if (idx < 0 || idx >= r.junctions.size()) continue;
                r.junctions.get(idx).nodeType = (ti >= 0 && ti < nv.length) ? nv[ti] : NodeType.NONE;
                r.junctions.get(idx).nodeRadius = Math.max(0.0, Math.min(200.0, Json.num(jt.get(i + 2), 0.0)));
            }
        }
        if (m.get("jo") instanceof java.util.List<?> jo) {
            for (Object o : jo) { int idx = Json.integer(o, -1); if (idx >= 0 && idx < r.junctions.size()) r.junctions.get(idx).nodeJoin = false; }
        }
        if (m.get("cw") instanceof java.util.List<?> cs) {
            for (int i = 0; i + 2 < cs.size(); i += 3) {
                Crosswalk c = new Crosswalk(Json.integer(cs.get(i), 0), Math.max(0.0, Math.min(1.0, Json.num(cs.get(i + 1), 0.5))));
                c.length = Math.max(0.5, Json.num(cs.get(i + 2), 3.0));
                // Crosswalks pointing at a segment that does not exist in the loaded junction list
                // are discarded.
                if (c.seg >= 0 && c.seg < r.junctions.size() - 1) r.crosswalks.add(c);
            }
        }
        return r;
    }
}
