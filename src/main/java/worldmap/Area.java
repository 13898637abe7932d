package worldmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data model of a 2D world-map area: a polygon with a kind, a layer and texture parameters.
 * This class is pure data + (de)serialization; pure geometry (triangulation, areas) lives in
 * {@link AreaGeometry}. The serializer writes coordinates, rotation and scale with 2 decimals.
 */
public final class Area {
    /**
     * fromJson clamps layers to 0..3.
     */
    public static final int MAX_LAYER = 3;
    public static final int MIN_POINTS = 3;

    /**
     * Persisted by name() and read back with valueOf. Renaming a constant makes stored areas fall
     * back to GRASS.
     */
    public enum Kind {
        CONCRETE("concrete", 4.0, 1),
        STONES  ("gravel",   3.0, 1),
        PARKING ("parking",  5.0, 2), // parking lot: stall lines and gate arrows are drawn on top
        WHEAT   ("wheat",    5.0, 0),
        DIRT    ("plowed",   5.0, 0),
        GRASS   ("grass",    4.0, 0),
        WATER   ("water",    8.0, 0);

        public final String texture;     // default texture key
        public final double defaultScale;// default texture scale
        public final int defaultLayer;   // default layer

        Kind(String texture, double defaultScale, int defaultLayer) {
            this.texture = texture; this.defaultScale = defaultScale; this.defaultLayer = defaultLayer;
        }
    }

    /** Parking stall angle in degrees: DRITTO = 90 (perpendicular), INCLINATO_60 = 60, INCLINATO_45 = 45. */
    public enum StallAngle {
        /**
         * Persisted by name(). An unknown stored name falls back to DRITTO.
         */
        DRITTO(90.0), INCLINATO_60(60.0), INCLINATO_45(45.0);
        public final double degrees;
        StallAngle(double degrees) { this.degrees = degrees; }
    }

    /** Color of the stall lines: PUBLIC = normal stalls, PAID = paid stalls, LOADING = loading bay. */
    public enum StallColor { PUBLIC, PAID, LOADING }

    public String id;
    public String name = "";
    public Kind kind = Kind.GRASS;
    public int layer = 0;
    /** Rotation of the texture, in degrees. */
    public double rotation = 0.0;
    /** Scale of the texture (written as "scale"). */
    public double scale = Kind.GRASS.defaultScale;
    /** Key of the texture to use ("tex"); empty => the kind's key ({@link #textureKey()}). */
    public String texture = "";
    /** Polygon vertices {x, z}, in walking order (not necessarily closed). */
    public final List<double[]> pts = new ArrayList<>();

    /** Parking-only params, serialized only when kind == PARKING. */
    public StallAngle stallAngle = StallAngle.DRITTO;
    public StallColor stallColor = StallColor.PUBLIC;
    /** Indices (into {@link #pts}) of the polygon edges marked as parking entrances. */
    public final List<Integer> gates = new ArrayList<>();

    public Area(String id) { this.id = id; }

    /** Applies the kind's default layer/scale and clears any explicit texture. */
    public void applyDefaults(Kind k) {
        this.kind = k;
        this.layer = k.defaultLayer;
        this.scale = k.defaultScale;
        this.texture = "";
    }

    /** Texture key actually to use: the explicit one if present, otherwise the kind's. */
    public String textureKey() {
        // Both a null and an empty texture fall back to the kind's key.
        return (texture != null && !texture.isEmpty()) ? texture : kind.texture;
    }

    /** Flattened {x,z,...} view for the pure {@link AreaGeometry} functions. */
    public double[] flat() {
        double[] p = new double[pts.size() * 2];
        // Example: points (1,2),(3,4) give {1,2,3,4}.
        for (int i = 0; i < pts.size(); i++) { p[2 * i] = pts.get(i)[0]; p[2 * i + 1] = pts.get(i)[1]; }
        return p;
    }

    /** Bounding box {minX, minZ, maxX, maxZ}. */
    public double[] bounds() {
        // With no points the result stays inverted: {MAX, MAX, -MAX, -MAX}.
        double a = Double.MAX_VALUE, b = Double.MAX_VALUE, c = -Double.MAX_VALUE, d = -Double.MAX_VALUE;
        for (double[] p : pts) {
            a = Math.min(a, p[0]); b = Math.min(b, p[1]);
            c = Math.max(c, p[0]); d = Math.max(d, p[1]);
        }
        return new double[]{a, b, c, d};
    }

    public double areaM2() { return AreaGeometry.area(flat()); }

    public Area copy() {
        Area a = new Area(id);
        a.name = name; a.kind = kind; a.layer = layer; a.rotation = rotation; a.scale = scale; a.texture = texture;
        // Points are copied per vertex, so editing the copy's coordinates leaves the original
        // untouched.
        a.stallAngle = stallAngle; a.stallColor = stallColor; a.gates.addAll(gates);
        for (double[] p : pts) a.pts.add(new double[]{p[0], p[1]});
        return a;
    }

    /**
     * Rounds half up to 2 decimals: 3.14159 gives 3.14 and -2.345 gives -2.34.
     */
    private static double r2(double v) { return Math.round(v * 100.0) / 100.0; }

    /** JSON representation: "tex" only when set, parking fields only for PARKING areas. */
    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id); m.put("name", name); m.put("kind", kind.name());
        m.put("layer", layer);
        m.put("rot", r2(rotation));
        m.put("scale", r2(scale));
        // An empty texture is omitted. fromJson restores it as "", which means "use the kind's
        // key".
        if (texture != null && !texture.isEmpty()) m.put("tex", texture);
        List<Object> ps = new ArrayList<>(pts.size());
        // Rounding here means a save/load round trip loses precision below 0.01.
        for (double[] p : pts) ps.add(List.of(r2(p[0]), r2(p[1])));
        m.put("pts", ps);
        if (kind == Kind.PARKING) {
            m.put("stallAngle", stallAngle.name());
            m.put("stallColor", stallColor.name());
            // Gates are written only for PARKING areas, even if the list is non-empty for another
            // kind.
            if (!gates.isEmpty()) m.put("gates", new ArrayList<Object>(gates));
        }
        return m;
    }

    public static Area fromJson(Map<String, Object> m) {
        Area a = new Area(Json.str(m.get("id"), null));
        a.name = Json.str(m.get("name"), "");
        // An unknown kind name falls back to GRASS, and that kind's defaults then feed layer and
        // scale.
        try { a.kind = Kind.valueOf(Json.str(m.get("kind"), "GRASS")); } catch (IllegalArgumentException ex) { a.kind = Kind.GRASS; }
        // Clamped to 0..3: 7 gives 3 and -1 gives 0. Absent means the kind's default layer.
        a.layer = Math.max(0, Math.min(MAX_LAYER, Json.integer(m.get("layer"), a.kind.defaultLayer)));
        a.rotation = Json.num(m.get("rot"), 0.0);
        // scale: absent => default of the kind; always clamped to a sane range.
        a.scale = Math.max(0.2, Math.min(200.0, Json.num(m.get("scale"), a.kind.defaultScale)));
        a.texture = Json.str(m.get("tex"), "");
        // Malformed entries are skipped and extra coordinates beyond two are ignored. The point
        // count is not checked against MIN_POINTS here.
        if (m.get("pts") instanceof List<?> ps) {
            for (Object o : ps) {
                if (o instanceof List<?> l && l.size() >= 2 && l.get(0) instanceof Number x && l.get(1) instanceof Number z)
                    a.pts.add(new double[]{x.doubleValue(), z.doubleValue()});
            }
        }
        // Parking params: absent/invalid => neutral defaults (DRITTO, PUBLIC, no gates). Gate indices
        // outside the present vertices and duplicates are dropped.
        try { a.stallAngle = StallAngle.valueOf(Json.str(m.get("stallAngle"), "DRITTO")); } catch (IllegalArgumentException ex) { a.stallAngle = StallAngle.DRITTO; }
        // Stall parameters are read for every kind, not only for PARKING.
        try { a.stallColor = StallColor.valueOf(Json.str(m.get("stallColor"), "PUBLIC")); } catch (IllegalArgumentException ex) { a.stallColor = StallColor.PUBLIC; }
        if (m.get("gates") instanceof List<?> gs) {
            // Must run after the points are parsed, because gate indices are bounded by the vertex
            // count.
            int n = a.pts.size();
            for (Object o : gs) if (o instanceof Number num) {
                // intValue truncates, so 2.7 becomes edge 2.
                int idx = num.intValue();
                if (idx >= 0 && idx < n && !a.gates.contains(idx)) a.gates.add(idx);
            }
        }
        return a;
    }
}
