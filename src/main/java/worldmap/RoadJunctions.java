package worldmap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Junction nodes between roads: nodes are detected by a grid lookup of junction positions and solved
 * into intersection or roundabout geometry. Each node's patch is owned by the member with the smallest
 * road id, while cuts, clearances and tapers are recorded on every road passing through the node.
 */
final class RoadJunctions {
    static final double LINK_EPS = 0.05;

    private RoadJunctions() {
    }

    static final double FILLET_MIN_G = Math.toRadians(45.0);
    static final double FILLET_MAX_G = Math.toRadians(130.0);
    static final double FILLET_MAX_TAN = 10.0;
    static final double MAX_CLEAR = 20.0;

    /** Texture repeat length in world units. */
    private static final double TEX_M = 4.0;

    /**
     * One junction of a road. idx indexes both road.junctions and curve.sJ.
     */
    static final class Ref {
        final Road road;
        final RoadCurve curve;
        final int idx;

        Ref(Road road, RoadCurve curve, int idx) {
            this.road = road;
            this.curve = curve;
            this.idx = idx;
        }
    }

    /**
     * Grid lookup from junction positions to refs, plus each road's keys for removal.
     */
    static final class Index {
        private final Map<Long, List<Ref>> grid = new HashMap<>();
        private final Map<String, List<Long>> keysOf = new HashMap<>();

        private static long key(int cx, int cz) {
            // cz is masked to its low 32 bits so a negative cz cannot sign-extend over cx in the
            // upper half. For example, key(0, -1) and key(-1, 0) stay distinct.
            return (((long) cx) << 32) ^ (cz & 0xffffffffL);
        }

        private static int cell(double v) {
            // Cells are 0.1 wide, which is twice LINK_EPS. Any junction within LINK_EPS of a point
            // therefore lies in that point's cell or one of its eight neighbours. floor keeps
            // negative coordinates in the correct cell: cell(-0.03) is -1, not 0.
            return (int) Math.floor(v * 10.0);
        }

        void add(Road r, RoadCurve c) {
            // Re-adding a road first drops its old refs, so the index never holds two generations
            // of one road.
            remove(r.id);
            List<Long> ks = new ArrayList<>(r.junctions.size());
            for (int i = 0; i < r.junctions.size(); i++) {
                Road.Junction j = r.junctions.get(i);
                long k = key(cell(j.x), cell(j.z));
                grid.computeIfAbsent(k, x -> new ArrayList<>(2)).add(new Ref(r, c, i));
                ks.add(k);
            }
            keysOf.put(r.id, ks);
        }

        void remove(String roadId) {
            List<Long> ks = keysOf.remove(roadId);
            if (ks == null) {
                return;
            }
            // A road with several junctions in one cell lists that key more than once. The set
            // visits each list once, and removeIf clears all of the road's refs in it anyway.
            for (long k : new HashSet<>(ks)) {
                List<Ref> l = grid.get(k);
                if (l == null) {
                    continue;
                }
                l.removeIf(rf -> rf.road.id.equals(roadId));
                if (l.isEmpty()) {
                    grid.remove(k);
                }
            }
        }

        /** All recorded refs within LINK_EPS of (x,z). */
        List<Ref> near(double x, double z) {
            List<Ref> out = new ArrayList<>(3);
            int cx = cell(x);
            int cz = cell(z);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    List<Ref> l = grid.get(key(cx + dx, cz + dz));
                    if (l == null) {
                        continue;
                    }
                    for (Ref rf : l) {
                        Road.Junction j = rf.road.junctions.get(rf.idx);
                        // One road can contribute several refs here if its own junctions lie
                        // within LINK_EPS of the point.
                        if (Math.hypot(j.x - x, j.z - z) < LINK_EPS) {
                            out.add(rf);
                        }
                    }
                }
            }
            return out;
        }

        int size() {
            return keysOf.size();
        }

        void clearAll() {
            grid.clear();
            keysOf.clear();
        }
    }

    /** An incoming arm of the node. */
    static final class Arm {
        Ref ref;
        /** True if the arm leaves the node toward increasing arc length. */
        boolean forward;
        /** Unit direction from the node toward the arm. */
        double dx, dz;
        /** Half road width. */
        double hw;
        /** Angle of the direction. */
        double angle;
        /** Arc length of the arm vertex on its curve. */
        double sNode;
        /** Distance kept clear along the arm for the node patch. */
        double clear;
        /** Distance to cut off along the arm entirely. */
        double cut;

        boolean atRoadEnd() {
            // A forward arm leaving junction 0 is the road's start; a backward arm at the last
            // junction is its end.
            return forward ? ref.idx == 0 : ref.idx == ref.road.junctions.size() - 1;
        }
    }

    static final class Node {
        double x, z, h;
        final List<Ref> members = new ArrayList<>();
        final List<Arm> arms = new ArrayList<>();
        /** First marker found on a member; if none ⇒ intersection. */
        Road.NodeType type = Road.NodeType.NONE;
        /** Optional explicit roundabout radius (> 0 ⇒ used instead of the width-based estimate). */
        double radius;
        boolean join = true;
    }

    /** Detect a node at (x,z); null if it doesn't qualify. */
    static Node nodeAt(Index idx, double x, double z) {
        List<Ref> members = idx.near(x, z);
        // A lone junction is not a node. Two refs from the same road do qualify.
        if (members.size() < 2) {
            return null;
        }
        Node n = new Node();
        n.members.addAll(members);
        double sx = 0;
        double sz = 0;
        double sh = 0;
        for (Ref rf : members) {
            Road.Junction j = rf.road.junctions.get(rf.idx);
            sx += j.x;
            sz += j.z;
            sh += j.h;
            // The marker and radius come from the first member in lookup order that has one. Later
            // markers are ignored.
            if (n.type == Road.NodeType.NONE && j.nodeType != Road.NodeType.NONE) {
                n.type = j.nodeType;
                n.radius = j.nodeRadius;
            }
            // A single member with joining disabled disables it for the whole node.
            if (!j.nodeJoin) {
                n.join = false;
            }
        }
        // The node centre is the plain mean of the members, and arm directions are measured from
        // this centre.
        n.x = sx / members.size();
        n.z = sz / members.size();
        n.h = sh / members.size();
        for (Ref rf : members) {
            addArms(n, rf);
        }
        // Arms are ordered by atan2 angle, counter-clockwise from -π. Neighbour pairing in
        // intersection and roundabout relies on this order, including the wrap from last to first.
        n.arms.sort(Comparator.comparingDouble(a -> a.angle));
        return n.arms.size() >= 2 ? n : null;
    }

    /** Interior vertex ⇒ two arms; endpoint ⇒ one arm on its traversal direction. */
    private static void addArms(Node n, Ref rf) {
        RoadCurve c = rf.curve;
        int i = rf.idx;
        int k = rf.road.junctions.size();
        // The junction index must also index the curve's arc-length table; a ref beyond it gets no
        // arms.
        if (c == null || c.n < 2 || i >= c.sJ.length) {
            return;
        }
        double sN = c.sJ[i];
        if (i > 0) {
            // The direction is sampled up to 4 units along the curve, or less near a curve end. A
            // sample closer than LINK_EPS is too short to give a direction.
            double d = Math.min(4.0, sN);
            if (d > LINK_EPS) {
                arm(n, rf, false, c.frameAt(sN - d), sN);
            }
        }
        if (i < k - 1) {
            double d = Math.min(4.0, c.length - sN);
            if (d > LINK_EPS) {
                arm(n, rf, true, c.frameAt(sN + d), sN);
            }
        }
    }

    private static void arm(Node n, Ref rf, boolean forward, double[] f, double sN) {
        double dx = f[0] - n.x;
        double dz = f[2] - n.z;
        double l = Math.hypot(dx, dz);
        // A sample that coincides with the node centre has no direction.
        if (l < 1e-6) {
            return;
        }
        Arm a = new Arm();
        a.ref = rf;
        a.forward = forward;
        a.dx = dx / l;
        a.dz = dz / l;
        a.hw = rf.road.width / 2.0;
        a.sNode = sN;
        a.angle = Math.atan2(a.dz, a.dx);
        n.arms.add(a);
    }

    /**
     * Width change over length at one end of a road, toward the mean width of the two roads.
     */
    static final class Taper {
        final Ref ref;
        final boolean atStart;
        final double length;
        final double width;

        Taper(Ref ref, boolean atStart, double length, double width) {
            this.ref = ref;
            this.atStart = atStart;
            this.length = length;
            this.width = width;
        }
    }

    static final class Solution {
        Node node;
        /** Geometry patch to be emitted (null if there is none). */
        RoadMesh.Patch patch;
        /** Carriageway taper pieces. */
        final List<Taper> tapers = new ArrayList<>();
        /** For the roundabout: outer/inner radius. */
        double roundaboutOuter, roundaboutInner;
    }

    // ------------------------------------------------------------------ entry point

    /** Full solution for a node (geometry + trims + paint). */
    static Solution solve(Node n) {
        Solution s = new Solution();
        s.node = n;
        Arm widest = n.arms.get(0);
        int bestLevel = -1;
        for (Arm a : n.arms) {
            if (a.hw > widest.hw) {
                widest = a;
            }
            bestLevel = Math.max(bestLevel, a.ref.road.kind.level());
        }
        RoadMesh.Patch p = new RoadMesh.Patch();
        p.texture = widest.ref.road.texture;
        // Tiers step every three levels, and a negative level clamps to tier 0.
        p.tier = Math.max(0, bestLevel) / 3;
        // Roundabouts are built even when join is false; other nodes only when join is true.
        if (n.type == Road.NodeType.ROUNDABOUT) {
            roundabout(n, s, p);
        } else if (n.join) {
            intersection(n, s, p);
        }
        s.patch = p.isEmpty() ? null : p;
        return s;
    }

    // ------------------------------------------------------------------ simple intersection

    private static void intersection(Node n, Solution s, RoadMesh.Patch p) {
        List<Arm> arms = n.arms;
        int k = arms.size();
        if (k == 2) {
            twoArms(n, s, p);
            return;
        }
        // compute the blend-zone depth and clearance
        for (Arm a : arms) {
            double R = 0.8;
            for (Arm b : arms) {
                if (b == a || sameRoad(a, b)) {
                    continue;
                }
                double dot = a.dx * b.dx + a.dz * b.dz;
                double sin = Math.abs(a.dx * b.dz - a.dz * b.dx);
                // Arms of different roads that are nearly opposite (cos below -0.985, about 10°
                // from straight) do not constrain clearance.
                if (dot < -0.985) {
                    continue; // more or less 180°: crossing road, fillet won’t form
                }
                // Clearance grows as the angle between arms shrinks, and the 0.3 floor on sin caps
                // that growth. With hw 3 and 3 at 90° this gives (3+1.5)/1+0.5 = 5; at 10° the
                // floor gives 4.5/0.3+0.5 = 15.5.
                R = Math.max(R, ((b.hw + 0.5 * a.hw) / Math.max(sin, 0.3)) + 0.5);
            }
            a.clear = Math.min(R, 20.0);
        }
        // patches: per neighbouring-arm pair; the angle between them decides fillet vs outer join
        for (int i = 0; i < k; i++) {
            Arm a = arms.get(i);
            Arm b = arms.get((i + 1) % k);
            // g is the counter-clockwise angle from a to b, in (0, 2π]. For the wrapping pair the
            // added turn keeps it positive.
            double g = b.angle - a.angle;
            while (g <= 0) {
                g += 2 * Math.PI;
            }
            if (sameRoad(a, b)) {
                continue; // adjacent arms of one road: no patch
            }
            // Angles between 130° and π+0.05 get no patch of their own.
            if (g >= FILLET_MIN_G && g <= FILLET_MAX_G) {
                fillet(n, a, b, g, p);
            } else if (g > Math.PI + 0.05) {
                outerJoin(n, a, b, g, p);
            }
            // otherwise no patch of its own
        }
    }

    /** 2 arms: optional tapers between differently wide road ends, plus an outer join where the roads bend. */
    private static void twoArms(Node n, Solution s, RoadMesh.Patch p) {
        Arm a = n.arms.get(0);
        Arm b = n.arms.get(1);
        if (!n.join) {
            // joining disabled at this node: no apron
            return;
        }
        // different roads ending here with clearly different widths: taper both toward the mean width
        if (a.ref.road != b.ref.road && !a.ref.road.id.equals(b.ref.road.id)) {
            double wa = a.ref.road.width;
            double wb = b.ref.road.width;
            // Tapers are added only when both roads end here; a road passing through keeps its
            // width.
            if (Math.abs(wa - wb) > 0.3 && a.atRoadEnd() && b.atRoadEnd()) {
                // taper length scales with the width difference, limited by each road's length
                double target = 0.5 * (wa + wb);
                // Example: widths 6 and 8 give L = 16 and target 7. Each taper is at most 40% of
                // its road's length and at least 2.
                double L = Math.max(8.0, Math.min(30.0, Math.abs(wa - wb) * 8.0));
                for (Arm x : new Arm[]{a, b}) {
                    double len = Math.max(2.0, Math.min(L, x.ref.curve.length * 0.4));
                    // At a road end, a forward arm leaves junction 0, so its taper sits at the
                    // road's start.
                    s.tapers.add(new Taper(x.ref, x.forward, len, target));
                }
            }
        }
        double g = b.angle - a.angle;
        while (g <= 0) {
            g += 2 * Math.PI;
        }
        // Within 0.05 rad of straight there is no join and no extra clearance.
        if (g >= Math.PI - 0.05 && g <= Math.PI + 0.05) {
            return; // straight through
        }
        // outerJoin expects the reflex angle counter-clockwise from its first arm to its second.
        // When g < π the pair is swapped so the reflex side is filled.
        if (g > Math.PI) {
            outerJoin(n, a, b, g, p);
        } else {
            outerJoin(n, b, a, 2 * Math.PI - g, p);
        }
        // treat as intersection for clearance: deeper at sharper corners
        double dev = Math.abs(Math.PI - g);
        for (Arm x : new Arm[]{a, b}) {
            // With hw 3 and a 90° deviation: 3*tan(45°)+0.3 = 3.3. Capping dev at 1.45 keeps tan
            // bounded, and the result is clamped to [0.5, 12].
            x.clear = Math.max(x.clear, Math.max(0.5, Math.min(12.0, x.hw * Math.tan(Math.min(dev, 1.45) / 2.0) + 0.3)));
        }
    }

    private static boolean sameRoad(Arm a, Arm b) {
        return a.ref.road.id.equals(b.ref.road.id);
    }

    /** Fillet: arc tangent between the two offsets, with trim. */
    private static void fillet(Node n, Arm a, Arm b, double g, RoadMesh.Patch p) {
        // edge offsets of each arm: A along normal (-dz, dx), B along normal (dz, -dx)
        double nAx = -a.dz, nAz = a.dx;
        double nBx = b.dz, nBz = -b.dx;
        double ax = n.x + nAx * a.hw, az = n.z + nAz * a.hw;
        double bx = n.x + nBx * b.hw, bz = n.z + nBz * b.hw;
        // intersection of the two offset lines: P + dA·dir_A = Q + dB·dir_B
        double det = a.dx * (-b.dz) - (-b.dx) * a.dz;
        if (Math.abs(det) < 1e-6) {
            return;
        }
        double rx = bx - ax, rz = bz - az;
        double t = (rx * (-b.dz) - (-b.dx) * rz) / det;
        double ix = ax + t * a.dx, iz = az + t * a.dz;
        // A corner farther than MAX_CLEAR from the centre gets no fillet.
        if (Math.hypot(ix - n.x, iz - n.z) > MAX_CLEAR) {
            return;
        }
        double rf = Math.max(2.0, Math.min(6.0, Math.min(a.hw, b.hw) * 1.6));
        // tangent length and fillet centre
        rf = Math.min(rf, FILLET_MAX_TAN * Math.tan(g / 2.0));
        if (rf < 1.0) {
            return;
        }
        double tanLen = rf / Math.tan(g / 2.0);
        double t1x = ix + a.dx * tanLen, t1z = iz + a.dz * tanLen;
        double t2x = ix + b.dx * tanLen, t2z = iz + b.dz * tanLen;
        // arc inside the angle (on the bisector side)
        double bisx = a.dx + b.dx, bisz = a.dz + b.dz;
        double bl = Math.hypot(bisx, bisz);
        if (bl < 1e-6) {
            return;
        }
        bisx /= bl;
        bisz /= bl;
        // The centre lies on the bisector at rf/sin(g/2) from the corner, so the circle touches
        // both offset lines.
        double ocx = ix + bisx * rf / Math.sin(g / 2.0);
        double ocz = iz + bisz * rf / Math.sin(g / 2.0);
        // sweep from T1 to T2 on the near side, arc segments
        double p1 = Math.atan2(t1z - ocz, t1x - ocx);
        double p2 = Math.atan2(t2z - ocz, t2x - ocx);
        // Normalising to (-π, π] makes the arc take the short way, on the side facing the corner.
        double d = p2 - p1;
        while (d > Math.PI) {
            d -= 2 * Math.PI;
        }
        while (d < -Math.PI) {
            d += 2 * Math.PI;
        }
        int steps = Math.max(3, (int) Math.ceil(Math.abs(d) / 0.25));
        RoadMesh.Part sf = p.surface;
        // The fan from the offset corner fills the area between that corner and the arc.
        int c0 = sf.vertex(ix, n.h, iz, ix / TEX_M, iz / TEX_M, 0, 0, 0);
        int prev = -1;
        for (int i = 0; i <= steps; i++) {
            double ang = p1 + d * i / steps;
            double px = ocx + Math.cos(ang) * rf;
            double pz = ocz + Math.sin(ang) * rf;
            int v = sf.vertex(px, n.h, pz, px / TEX_M, pz / TEX_M, 0, 0, 0);
            if (prev >= 0) {
                sf.tri(c0, prev, v);
            }
            prev = v;
        }
        // clearance: at least as far as the tangent points along each arm
        a.clear = Math.max(a.clear, (t1x - n.x) * a.dx + (t1z - n.z) * a.dz + 0.3);
        b.clear = Math.max(b.clear, (t2x - n.x) * b.dx + (t2z - n.z) * b.dz + 0.3);
    }

    /** Outer join between adjacent arms which lie more than 180° apart (CCW g). */
    private static void outerJoin(Node n, Arm a, Arm b, double g, RoadMesh.Patch p) {
        // fan from a's edge (angle + 90°) to b's edge (angle + g - 90°), radius blending between the half widths
        double th1 = a.angle + Math.PI / 2;
        // The sweep is g - π. For g = 270° it is 90°, drawn in ceil(1.571/0.2) = 8 steps.
        double th2 = a.angle + g - Math.PI / 2;
        if (th2 - th1 < 0.02) {
            return;
        }
        int steps = Math.max(2, (int) Math.ceil((th2 - th1) / 0.2));
        RoadMesh.Part sf = p.surface;
        int c0 = sf.vertex(n.x, n.h, n.z, n.x / TEX_M, n.z / TEX_M, 0, 0, 0);
        int prev = -1;
        for (int i = 0; i <= steps; i++) {
            double f = i / (double) steps;
            double ang = th1 + (th2 - th1) * f;
            // Interpolating the radius makes the fan meet each edge at that arm's own half width.
            double r = a.hw + (b.hw - a.hw) * f;
            double px = n.x + Math.cos(ang) * r;
            double pz = n.z + Math.sin(ang) * r;
            int v = sf.vertex(px, n.h, pz, px / TEX_M, pz / TEX_M, 0, 0, 0);
            if (prev >= 0) {
                sf.tri(c0, prev, v);
            }
            prev = v;
        }
    }

    // ------------------------------------------------------------------ roundabout

    /** Island grass and curb colours. */
    private static final double[] GRASS = {0.50, 0.70, 0.33};
    private static final double[] CURB = {0.78, 0.78, 0.75};

    private static void roundabout(Node n, Solution s, RoadMesh.Patch p) {
        double maxHw = 0;
        for (Arm a : n.arms) {
            maxHw = Math.max(maxHw, a.hw);
        }
        // ring width from the widest arm; an explicit node radius sets the outer radius
        double ringW;
        double ro;
        double ri;
        if (n.radius > 0) {
            // explicit radius = outer ring radius
            ro = Math.max(6.0, Math.min(60.0, n.radius));
            ringW = Math.max(5.0, Math.min(9.0, maxHw * 1.8));
            ri = Math.max(1.5, ro - ringW - 0.5);
            ringW = ro - ri - 0.5;
        } else {
            // With maxHw 3: ri 5, ringW 5.4, ro 10.9.
            ri = Math.max(5.0, maxHw * 1.6);
            ringW = Math.max(5.0, Math.min(9.0, maxHw * 1.8));
            ro = ri + 0.5 + ringW;
        }
        s.roundaboutOuter = ro;
        s.roundaboutInner = ri;
        double y = n.h;
        // About one segment per 1.6 units of outer circumference, at least 28; ro 10.9 gives 43.
        int seg = Math.max(28, (int) Math.ceil(2 * Math.PI * ro / 1.6));
        RoadMesh.Part sf = p.surface;   // ring carriageway and inlet fillets
        RoadMesh.Part mk = p.marks;     // island, curb and white markings
        // The 0.5 band from ri to rIn is the curb.
        double rIn = ri + 0.5;
        // There are seg+1 entries: angle 2π is a separate vertex at the same place as angle 0.
        int[] inner = new int[seg + 1];
        int[] outer = new int[seg + 1];
        for (int i = 0; i <= seg; i++) {
            double a = 2 * Math.PI * i / seg;
            double cx = Math.cos(a);
            double cz = Math.sin(a);
            inner[i] = sf.vertex(n.x + cx * rIn, y, n.z + cz * rIn, (n.x + cx * rIn) / TEX_M, (n.z + cz * rIn) / TEX_M, 0, 0, 0);
            outer[i] = sf.vertex(n.x + cx * ro, y, n.z + cz * ro, (n.x + cx * ro) / TEX_M, (n.z + cz * ro) / TEX_M, 0, 0, 0);
        }
        for (int i = 0; i < seg; i++) {
            sf.quad(inner[i], outer[i], outer[i + 1], inner[i + 1]);
        }
        // grass fill inside the island
        int c0 = mk.vertex(n.x, y, n.z, 0, 0, GRASS[0], GRASS[1], GRASS[2]);
        int prevG = -1;
        for (int i = 0; i <= seg; i++) {
            double a = 2 * Math.PI * i / seg;
            int v = mk.vertex(n.x + Math.cos(a) * ri, y, n.z + Math.sin(a) * ri, 0, 0, GRASS[0], GRASS[1], GRASS[2]);
            if (prevG >= 0) {
                mk.tri(c0, prevG, v);
            }
            prevG = v;
        }
        // rings: curb around the island, solid line along the inner edge, dashed lane divider on wide rings
        ring(mk, n.x, n.z, y, ri, rIn, seg, CURB);
        ring(mk, n.x, n.z, y, rIn + 0.25, rIn + 0.37, seg, RoadMesh.WHITE);
        // With the default layout this is reached once maxHw is at least about 3.61.
        if (ringW >= 6.5) {
            double rm = (rIn + ro) / 2.0;
            double circ = 2 * Math.PI * rm;
            // About one dash per 6 units of mid circumference, at least 6, each covering a third
            // of its period.
            int dashes = Math.max(6, (int) Math.floor(circ / 6.0));
            for (int d = 0; d < dashes; d++) {
                double a0 = 2 * Math.PI * d / dashes;
                double a1 = a0 + (2 * Math.PI / dashes) * (1.0 / 3.0);
                arc(mk, n.x, n.z, y, rm - 0.06, rm + 0.06, a0, a1, RoadMesh.WHITE);
            }
        }
        // inlets: per arm a corner fillet on each side between the carriageway and the ring
        List<Arm> arms = n.arms;
        int k = arms.size();
        double[][] open = new double[k][2]; // [i][0]=CW half-open angle, [1]=CCW (of the carriageway edges)
        for (int i = 0; i < k; i++) {
            Arm a = arms.get(i);
            // This is the angular half-width where the carriageway edge meets the outer ring. The
            // 0.95 cap keeps asin defined for arms nearly as wide as the ring.
            double d0 = Math.asin(Math.min(0.95, a.hw / ro));
            open[i][0] = d0;
            open[i][1] = d0;
            for (int side = -1; side <= 1; side += 2) {
                double gap = 2 * Math.PI;
                if (k > 1) {
                    // side is ±1, so this picks the previous or next arm in angle order, wrapping
                    // around.
                    Arm nb = arms.get((i + side % k + k) % k);
                    gap = side > 0 ? nb.angle - a.angle : a.angle - nb.angle;
                    while (gap <= 1e-6) {
                        gap += 2 * Math.PI;
                    }
                }
                // Each fillet may take at most half the gap, less 0.03, so fillets of adjacent
                // arms cannot overlap.
                double room = gap / 2.0 - 0.03;
                double rf = Math.max(3.0, Math.min(7.0, a.hw * 1.5));
                double d2 = 0;
                // rf shrinks by 15% per try until the fillet's angle fits, giving up below 1.2.
                for (; rf >= 1.2; rf *= 0.85) {
                    double u = Math.sqrt((ro + rf) * (ro + rf) - (a.hw + rf) * (a.hw + rf));
                    // d2 is the angle from the arm axis to the fillet centre. That centre sits at
                    // lateral offset hw+rf and at distance ro+rf from the node centre.
                    d2 = Math.atan2(a.hw + rf, u);
                    if (d2 <= room) {
                        break;
                    }
                }
                if (rf < 1.2 || d2 > room) {
                    continue; // no room for a fillet on this side
                }
                armFillet(n, sf, a.angle, side, a.hw, ro, rf);
                // A side without a fillet keeps the plain d0 opening for the edge line.
                open[i][side > 0 ? 1 : 0] = d2;
            }
        }
        // outer edge line, broken at the inlets
        if (k == 0) {
            ring(mk, n.x, n.z, y, ro - 0.37, ro - 0.25, seg, RoadMesh.WHITE);
        }
        for (int i = 0; i < k; i++) {
            Arm a = arms.get(i);
            Arm b = arms.get((i + 1) % k);
            double gap = k == 1 ? 2 * Math.PI : b.angle - a.angle;
            while (gap <= 1e-6) {
                gap += 2 * Math.PI;
            }
            // The line runs from the counter-clockwise edge of a's inlet to the clockwise edge of
            // b's inlet, with a 0.02 margin at each end. Spans under 0.03 rad are not drawn.
            double from = a.angle + open[i][1] + 0.02;
            double to = a.angle + gap - open[(i + 1) % k][0] - 0.02;
            if (to - from > 0.03) {
                arc(mk, n.x, n.z, y, ro - 0.37, ro - 0.25, from, to, RoadMesh.WHITE);
            }
        }
        // trims: arms are cut at the ring and kept clear just beyond it
        for (Arm a : n.arms) {
            // The cut ends 0.2 inside the outer edge so arm ends tuck under the ring.
            a.cut = ro - 0.2;
            a.clear = ro + 0.6;
        }
    }

    /** Inlet pull-off: corner fillet between the carriageway edge and the ring (one per side). */
    static void armFillet(Node n, RoadMesh.Part sf, double theta, int side, double hw, double ro, double rf) {
        double dx = Math.cos(theta);
        double dz = Math.sin(theta);
        double nx = -dz * side;
        double nz = dx * side; // normal toward the given side
        // The throat is where the carriageway edge line crosses the ring, at sqrt(ro²-hw²) along
        // the axis; it is clamped to 0 if hw exceeds ro.
        double a0 = Math.sqrt(Math.max(0.0, ro * ro - hw * hw));
        double p0x = n.x + dx * a0 + nx * hw; // throat
        double p0z = n.z + dz * a0 + nz * hw;
        // Placing the centre at distance ro+rf from the node centre makes the fillet circle touch
        // the ring from outside.
        double u = Math.sqrt((ro + rf) * (ro + rf) - (hw + rf) * (hw + rf));
        double t1x = n.x + dx * u + nx * hw; // tangent on the carriageway line
        double t1z = n.z + dz * u + nz * hw;
        double ox = n.x + dx * u + nx * (hw + rf); // arc centre in the mouth (fillet turns TOWARD the ring)
        double oz = n.z + dz * u + nz * (hw + rf);
        // Scaling the centre by ro/(ro+rf) gives the point where the fillet touches the ring.
        double t2x = n.x + (ox - n.x) * ro / (ro + rf); // tangent on the ring
        double t2z = n.z + (oz - n.z) * ro / (ro + rf);
        double f1 = Math.atan2(t1z - oz, t1x - ox);
        double f2 = Math.atan2(t2z - oz, t2x - ox);
        double d = f2 - f1;
        while (d > Math.PI) {
            d -= 2 * Math.PI;
        }
        while (d < -Math.PI) {
            d += 2 * Math.PI;
        }
        int steps = Math.max(3, (int) Math.ceil(Math.abs(d) / 0.2));
        int c0 = sf.vertex(p0x, n.h, p0z, p0x / TEX_M, p0z / TEX_M, 0, 0, 0);
        int prev = -1;
        for (int i = 0; i <= steps; i++) {
            double ang = f1 + d * i / steps;
            double px = ox + Math.cos(ang) * rf;
            double pz = oz + Math.sin(ang) * rf;
            int v = sf.vertex(px, n.h, pz, px / TEX_M, pz / TEX_M, 0, 0, 0);
            if (prev >= 0) {
                sf.tri(c0, prev, v);
            }
            prev = v;
        }
    }

    /** Full ring r0..r1 from angle 0 to 2π. */
    private static void ring(RoadMesh.Part mk, double cx, double cz, double y, double r0, double r1, int seg, double[] col) {
        // Callers pass the carriageway's segment count so the marks line up with it.
        arc(mk, cx, cz, y, r0, r1, 0, 2 * Math.PI, col, seg);
    }

    /** Arc patch r0..r1 between a0 and a1, automatic number of segments. */
    private static void arc(RoadMesh.Part mk, double cx, double cz, double y, double r0, double r1, double a0,
            double a1, double[] col) {
        // One segment per 0.15 rad, at least 2.
        arc(mk, cx, cz, y, r0, r1, a0, a1, col, Math.max(2, (int) Math.ceil((a1 - a0) / 0.15)));
    }

    /** Arc patch r0..r1 between a0 and a1. */
    private static void arc(RoadMesh.Part mk, double cx, double cz, double y, double r0, double r1, double a0,
            double a1, double[] col, int seg) {
        int pi = -1;
        int po = -1;
        for (int i = 0; i <= seg; i++) {
            double a = a0 + (a1 - a0) * i / seg;
            double c = Math.cos(a);
            double s = Math.sin(a);
            int vi = mk.vertex(cx + c * r0, y, cz + s * r0, 0, 0, col[0], col[1], col[2]);
            int vo = mk.vertex(cx + c * r1, y, cz + s * r1, 0, 0, col[0], col[1], col[2]);
            if (pi >= 0) {
                mk.quad(pi, po, vo, vi);
            }
            pi = vi;
            po = vo;
        }
    }

    /** Per-road analysis of the node: trims + patches for this road. */
    static final class Analysis {
        final RoadMesh.Ctx ctx = new RoadMesh.Ctx();
        final List<RoadMesh.Patch> patches = new ArrayList<>();
        /** Nodes which this road passes through/ends at. */
        int nodes;
        /** Roads with a node touching this one. */
        final Set<String> neighbors = new LinkedHashSet<>();
    }

    /** Analyze all nodes on this road. */
    static Analysis analyze(Index idx, Road r, RoadCurve c) {
        Analysis an = new Analysis();
        if (c == null || c.n < 2) {
            return an;
        }
        for (int i = 0; i < r.junctions.size(); i++) {
            Road.Junction j = r.junctions.get(i);
            Node n = nodeAt(idx, j.x, j.z);
            if (n == null) {
                continue;
            }
            // Counted once per junction of this road, so a node touched by two of its junctions
            // counts twice.
            an.nodes++;
            Ref owner = null;
            for (Ref m : n.members) {
                if (!m.road.id.equals(r.id)) {
                    an.neighbors.add(m.road.id);
                }
                if (owner == null || m.road.id.compareTo(owner.road.id) < 0
                        || (m.road.id.equals(owner.road.id) && m.idx < owner.idx)) {
                    owner = m;
                }
            }
            Solution sol = solve(n);
            // The index must match as well, because one road can have several junctions inside one
            // node.
            boolean mine = owner != null && owner.road.id.equals(r.id) && owner.idx == i;
            if (mine && sol.patch != null) {
                an.patches.add(sol.patch);
            }
            // trims along this road + overall clearance (the actual patch is owned by only one road, so the clearance
            // must be remembered on every road)
            for (Arm a : n.arms) {
                // Trims are recorded on every road, not just the owner, because each road trims
                // its own curve.
                if (!a.ref.road.id.equals(r.id) || a.ref.idx != i) {
                    continue;
                }
                double s0 = c.sJ[i];
                if (a.cut > 0) {
                    // Intervals are arc lengths on this road, reaching from the junction toward
                    // the arm. They are not clamped to the curve's range.
                    an.ctx.cuts.add(a.forward ? new double[]{s0, s0 + a.cut} : new double[]{s0 - a.cut, s0});
                }
                if (a.clear > 0) {
                    an.ctx.clears.add(a.forward ? new double[]{s0, s0 + a.clear} : new double[]{s0 - a.clear, s0});
                }
            }
            // carriageway tapers along this road
            for (Taper t : sol.tapers) {
                if (t.ref.road.id.equals(r.id) && t.ref.idx == i) {
                    double[] tp = {t.length, t.width};
                    if (t.atStart) {
                        // A later taper on the same end overwrites an earlier one.
                        an.ctx.startTaper = tp;
                    } else {
                        an.ctx.endTaper = tp;
                    }
                }
            }
        }
        return an;
    }
}
