/*
 * Holds one building's editable data (footprint corners, floor count and height, roof settings,
 * wall and roof texture mapping, door and window openings) and converts it to and from a
 * JSON-style map. The footprint points drive the interleaved coordinate array, the bounding box,
 * the area, and whether a pitched roof is allowed. Openings refer to footprint edges by index, so
 * clampOpenings has to run after points are removed. fromJson clamps every numeric setting into
 * the constants' ranges, while toJson rounds values and writes only the roof keys that match the
 * stored roof kind.
 */
package worldmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A building on the map: a footprint with a uniform number of floors, roof, wall+roof
 * textures, and wall openings. Plain data. The footprint is an XZ outline and openings are
 * placed by edge index plus a relative position along that edge.
 */
public final class Building {

    public static final int    MIN_POINTS       = 3;
    /**
     * Inclusive bounds that fromJson clamps parsed values into; direct writes to the public fields
     * are not checked against them.
     */
    public static final double MIN_FLOOR_HEIGHT = 2.0, MAX_FLOOR_HEIGHT = 10.0;
    public static final int    MIN_FLOORS       = 1, MAX_FLOORS = 200;
    public static final double MIN_RISE         = 0.3, MAX_RISE = 15.0;
    public static final double MIN_PARAPET      = 0.1, MAX_PARAPET = 2.0;

    public enum RoofKind { FLAT, GABLE, HIP }
    public enum OpeningKind { DOOR, WINDOW }

    public String id;
    public String name = "";
    public int    floors     = 1;
    public double floorHeight = 3.0;
    /** Footprint corners, (x,z). */
    public final List<double[]> pts = new ArrayList<>();
    public RoofKind roofKind = RoofKind.FLAT;
    /** Gable: index of the edge the ridge runs parallel to (taken modulo 4). */
    public int    roofEdge = 0;
    public double roofRise = 1.5;
    /** Flat-roof parapet (safety wall) height above the top floor. */
    public double parapet      = 0.4;
    /**
     * Both surfaces are final, so copy and fromJson assign their fields one by one rather than
     * replacing the objects.
     */
    public final Surface wall = new Surface(), roof = new Surface();
    public final List<Opening> openings = new ArrayList<>();

    /**
     * An empty texture means "use the default key" (see the key methods below); the roof starts
     * with scale 4 instead of Surface's default of 3.
     */
    public Building(String id) {
        this.id = id;
        wall.texture = "";
        wall.scale = 3.0;
        roof.texture = "";
        roof.scale = 4.0;
    }

    /** Top of the last floor — where the roof sits. */
    public double totalHeight() { return floors * floorHeight; }

    public String wallTextureKey() {
        // An empty wall texture resolves to the first entry of the wall texture list.
        return wall.texture.isEmpty() ? RoadTextures.WALL_TEXTURES[0] : wall.texture;
    }

    /**
     * The default depends on the effective kind, so a GABLE roof on a five-corner footprint gets
     * the flat-roof default at index 2.
     */
    public String roofTextureKey() {
        return !roof.texture.isEmpty() ? roof.texture
                : (effectiveRoofKind() == RoofKind.FLAT
                   ? RoadTextures.ROOF_TEXTURES[2] : RoadTextures.ROOF_TEXTURES[0]);
    }

    /** Hip/gable roofs require a four-corner footprint; other footprints fall back to a flat roof. */
    public boolean supportsPitchedRoof() { return pts.size() == 4; }

    public RoofKind effectiveRoofKind() {
        // FLAT always stays FLAT; GABLE or HIP stay only with exactly four corners, so HIP on a
        // five-point footprint yields FLAT.
        return roofKind == RoofKind.FLAT || supportsPitchedRoof() ? roofKind : RoofKind.FLAT;
    }

    /**
     * Interleaves x and z: points (1,2),(3,4) become {1,2,3,4}, the layout passed to
     * AreaGeometry.area.
     */
    public double[] flat() {
        double[] p = new double[pts.size() * 2];
        for (int i = 0; i < pts.size(); i++) { p[2 * i] = pts.get(i)[0]; p[2 * i + 1] = pts.get(i)[1]; }
        return p;
    }

    /** {@code {minX,minZ,maxX,maxZ}} of the footprint. */
    public double[] bounds() {
        // With no points the result stays {MAX, MAX, -MAX, -MAX}, an inverted box.
        double a = Double.MAX_VALUE, b = Double.MAX_VALUE, c = -Double.MAX_VALUE, d = -Double.MAX_VALUE;
        for (double[] p : pts) {
            a = Math.min(a, p[0]); b = Math.min(b, p[1]); c = Math.max(c, p[0]); d = Math.max(d, p[1]);
        }
        return new double[] { a, b, c, d };
    }

    public double footprintM2() { return AreaGeometry.area(flat()); }

    /** Drop openings whose edge no longer exists (points were removed from the footprint) and normalise doors. */
    public void clampOpenings() {
        int n = pts.size();
        // With n points the valid edge indices are 0..n-1; shrinking from 5 to 4 points drops
        // every opening on edge 4.
        openings.removeIf(o -> o.edge >= n);
        // Doors are forced onto the ground floor whatever floor they carried.
        for (Opening o : openings) if (o.kind == OpeningKind.DOOR) o.floor = 0;
    }

    /**
     * Deep copy: each point gets a new array and each opening is copied, so editing the copy
     * leaves this building unchanged.
     */
    public Building copy() {
        Building b = new Building(id);
        b.name = name; b.floors = floors; b.floorHeight = floorHeight;
        b.roofKind = roofKind; b.roofEdge = roofEdge; b.roofRise = roofRise; b.parapet = parapet;
        b.wall.texture = wall.texture; b.wall.scale = wall.scale; b.wall.rotation = wall.rotation; b.wall.offsetU = wall.offsetU; b.wall.offsetV = wall.offsetV;
        b.roof.texture = roof.texture; b.roof.scale = roof.scale; b.roof.rotation = roof.rotation; b.roof.offsetU = roof.offsetU; b.roof.offsetV = roof.offsetV;
        for (double[] p : pts) b.pts.add(new double[] { p[0], p[1] });
        for (Opening o : openings) b.openings.add(o.copy());
        return b;
    }

    /**
     * Rounds to two decimals, e.g. 3.14159 becomes 3.14.
     */
    private static double r2(double v) { return Math.round(v * 100.0) / 100.0; }

    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        m.put("floors", floors);
        m.put("floorH", r2(floorHeight));
        List<Object> ps = new ArrayList<>(pts.size());
        for (double[] p : pts) ps.add(List.of(r2(p[0]), r2(p[1])));
        m.put("pts", ps);
        m.put("roof", roofKind.name());
        // Keys follow the stored roofKind, not the effective one, so a GABLE on a five-corner
        // footprint still writes roofEdge and rise.
        if (roofKind == RoofKind.GABLE) m.put("roofEdge", roofEdge);
        if (roofKind == RoofKind.GABLE || roofKind == RoofKind.HIP) m.put("rise", r2(roofRise));
        if (roofKind == RoofKind.FLAT) m.put("parapet", r2(parapet));
        m.put("wall", wall.toJson());
        m.put("roofTex", roof.toJson());
        if (!openings.isEmpty()) {
            List<Object> os = new ArrayList<>(openings.size());
            for (Opening o : openings) os.add(o.toJson());
            m.put("openings", os);
        }
        return m;
    }

    /** Defensive parse: out-of-range values are clamped and unknown kinds fall back to defaults. */
    public static Building fromJson(Map<String, Object> m) {
        // A missing id is passed through with null as the fallback.
        Building b = new Building(Json.str(m.get("id"), null));
        b.name = Json.str(m.get("name"), "");
        // Clamped into 1..200: 500 floors becomes 200, 0 becomes 1.
        b.floors = Math.max(MIN_FLOORS, Math.min(MAX_FLOORS, Json.integer(m.get("floors"), 1)));
        b.floorHeight = Math.max(MIN_FLOOR_HEIGHT, Math.min(MAX_FLOOR_HEIGHT, Json.num(m.get("floorH"), 3.0)));
        // Entries that are not lists starting with two numbers are skipped silently; any elements
        // after the second are ignored.
        if (m.get("pts") instanceof List<?> ps) for (Object o : ps) {
            if (o instanceof List<?> l && l.size() >= 2
                    && l.get(0) instanceof Number x && l.get(1) instanceof Number z)
                b.pts.add(new double[] { x.doubleValue(), z.doubleValue() });
        }
        // Enum valueOf is case-sensitive, so an unknown or lower-case name such as "gable" falls
        // back to FLAT.
        try { b.roofKind = RoofKind.valueOf(Json.str(m.get("roof"), "FLAT")); }
        catch (IllegalArgumentException e) { b.roofKind = RoofKind.FLAT; }
        // Only a lower bound is applied here; the gable builder reduces the edge modulo 4 itself.
        b.roofEdge = Math.max(0, Json.integer(m.get("roofEdge"), 0));
        b.roofRise = Math.max(MIN_RISE, Math.min(MAX_RISE, Json.num(m.get("rise"), 1.5)));
        b.parapet = Math.max(MIN_PARAPET, Math.min(MAX_PARAPET, Json.num(m.get("parapet"), 0.4)));
        Surface w = Surface.fromJson(m.get("wall"), 3.0); b.wall.texture = w.texture; b.wall.scale = w.scale; b.wall.rotation = w.rotation; b.wall.offsetU = w.offsetU; b.wall.offsetV = w.offsetV;
        Surface r = Surface.fromJson(m.get("roofTex"), 4.0); b.roof.texture = r.texture; b.roof.scale = r.scale; b.roof.rotation = r.rotation; b.roof.offsetU = r.offsetU; b.roof.offsetV = r.offsetV;
        if (m.get("openings") instanceof List<?> os) {
            // The edge count comes from the points parsed above, so points must be read before
            // openings.
            int n = b.pts.size();
            for (Object o : os) if (o instanceof Map<?, ?> om) b.openings.add(Opening.fromJson(om, n));
        }
        // With no points, Opening.fromJson clamps each edge to 0 and this call then removes every
        // opening; it also sets each door's floor to 0.
        b.clampOpenings();
        return b;
    }

    /** Per-surface texture mapping: texture key, scale, rotation and offset. */
    public static final class Surface {
        public String texture = "";
        public double scale = 3.0;
        public double rotation = 0.0;
        /** Moves the pattern across the surface. */
        public double offsetU = 0.0, offsetV = 0.0;

        Surface copy() {
            Surface s = new Surface();
            s.texture = texture; s.scale = scale; s.rotation = rotation; s.offsetU = offsetU; s.offsetV = offsetV;
            return s;
        }
        Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            if (!texture.isEmpty()) m.put("tex", texture);
            m.put("scale", r2(scale));
            // Rotation is rounded to tenths and offsets to thousandths, e.g. 0.12345 becomes
            // 0.123.
            m.put("rot", Math.round(rotation * 10.0) / 10.0);
            m.put("ou", Math.round(offsetU * 1000.0) / 1000.0);
            m.put("ov", Math.round(offsetV * 1000.0) / 1000.0);
            return m;
        }
        /**
         * A null or non-map input gives empty texture, zero rotation and offsets, and the caller's
         * default scale; a parsed scale is clamped to 0.2..50.
         */
        static Surface fromJson(Object o, double defaultScale) {
            Surface s = new Surface();
            s.scale = defaultScale;
            if (o instanceof Map<?, ?> m) {
                s.texture = Json.str(m.get("tex"), "");
                s.scale = Math.max(0.2, Math.min(50.0, Json.num(m.get("scale"), defaultScale)));
                s.rotation = Json.num(m.get("rot"), 0.0);
                s.offsetU = Json.num(m.get("ou"), 0.0);
                s.offsetV = Json.num(m.get("ov"), 0.0);
            }
            return s;
        }
    }

    /** A door or window cut into a wall edge. */
    public static final class Opening {
        public OpeningKind kind;
        public int edge;
        public double pos = 0.5;          // centre position along the edge (0..1)
        public double width = 1.0;        // metres
        public double height = 2.1;       // opening height in metres
        public boolean doubleWide;
        /**
         * -1 is kept for windows read without a floor key; doors end up at 0.
         */
        public int floor = -1;            // windows: the floor they sit on

        Opening(OpeningKind k) { kind = k; }

        Opening copy() {
            Opening o = new Opening(kind);
            o.edge = edge; o.pos = pos; o.width = width; o.height = height; o.doubleWide = doubleWide; o.floor = floor;
            return o;
        }
        Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("kind", kind.name());
            m.put("edge", edge);
            m.put("pos", Math.round(pos * 1000.0) / 1000.0);
            m.put("w", r2(width));
            m.put("h", r2(height));
            if (doubleWide) m.put("double", true);
            // Floor is written only for windows, since reading a door always sets floor 0.
            if (kind == OpeningKind.WINDOW) m.put("floor", floor);
            return m;
        }
        static Opening fromJson(Map<?, ?> m, int nEdges) {
            OpeningKind k;
            try { k = OpeningKind.valueOf(Json.str(m.get("kind"), "WINDOW")); }
            catch (IllegalArgumentException e) { k = OpeningKind.WINDOW; }
            Opening o = new Opening(k);
            // Clamps into 0..nEdges-1, e.g. edge 7 with 4 edges becomes 3; with no edges the upper
            // bound collapses to 0.
            o.edge = Math.max(0, Math.min(Math.max(0, nEdges - 1), Json.integer(m.get("edge"), 0)));
            o.pos = Math.max(0.0, Math.min(1.0, Json.num(m.get("pos"), 0.5)));
            o.width = Math.max(0.3, Math.min(10.0, Json.num(m.get("w"), 1.0)));
            // The default height depends on kind, 2.1 for doors and 1.2 for windows, unlike the
            // field's constant 2.1.
            o.height = Math.max(0.3, Math.min(6.0, Json.num(m.get("h"), k == OpeningKind.DOOR ? 2.1 : 1.2)));
            // Only an actual Boolean true sets the flag; a string "true" leaves it false.
            o.doubleWide = Boolean.TRUE.equals(m.get("double"));
            // A window's floor is taken as read, with no clamp against the building's floor count.
            o.floor = k == OpeningKind.WINDOW ? Json.integer(m.get("floor"), -1) : 0;
            return o;
        }
    }
}
