package worldmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Pure 2D geometry for the world-map areas. Polygons are flat arrays {x0,z0,x1,z1,...}.
 * Everything is deterministic and stateless.
 */
final class AreaGeometry {
    private AreaGeometry() {}

    /** Signed area (shoelace). >0 = counterclockwise. */
    static double signedArea(double[] p) {
        // An odd trailing value is ignored. Fewer than 3 vertices gives 0.
        int n = p.length / 2;
        double s = 0;
        for (int i = 0; i < n; i++) {
            // The modulo closes the polygon. For the unit square (0,0),(1,0),(1,1),(0,1) the sum
            // is 2, so the area is 1.
            int j = (i + 1) % n;
            s += p[2 * i] * p[2 * j + 1] - p[2 * j] * p[2 * i + 1];
        }
        return s / 2.0;
    }

    static double area(double[] p) { return Math.abs(signedArea(p)); }

    /** Closed perimeter. */
    static double perimeter(double[] p) {
        int n = p.length / 2;
        double s = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // Includes the closing edge, so the unit square gives 4.
            s += Math.hypot(p[2 * j] - p[2 * i], p[2 * j + 1] - p[2 * i + 1]);
        }
        return s;
    }

    /** Point-in-polygon test by ray casting (even-odd). */
    static boolean contains(double[] p, double x, double z) {
        int n = p.length / 2;
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = p[2 * i], zi = p[2 * i + 1], xj = p[2 * j], zj = p[2 * j + 1];
            // The half-open test counts a vertex lying on the ray once. It also guarantees zj !=
            // zi, so the division below cannot be by zero.
            boolean cross = (zi > z) != (zj > z);
            if (cross && x < (xj - xi) * (z - zi) / (zj - zi) + xi) in = !in;
        }
        return in;
    }

    private static double cross(double ax, double az, double bx, double bz, double cx, double cz) {
        return (bx - ax) * (cz - az) - (bz - az) * (cx - ax);
    }

    /** Two segments cross properly (touching at an endpoint or collinear overlap does not count). */
    private static boolean segIntersect(double ax, double az, double bx, double bz,
                                        double cx, double cz, double dx, double dz) {
        double d1 = cross(cx, cz, dx, dz, ax, az), d2 = cross(cx, cz, dx, dz, bx, bz);
        double d3 = cross(ax, az, bx, bz, cx, cz), d4 = cross(ax, az, bx, bz, dx, dz);
        // Strict signs, so a zero cross product (touching or collinear) never counts as crossing.
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
    }

    /** The polygon has at least 3 vertices and no two non-adjacent edges cross each other.
     *  Adjacent edges (wraparound included) share a vertex and are skipped. */
    static boolean isSimple(double[] p) {
        int n = p.length / 2;
        if (n < 3) return false;
        for (int i = 0; i < n; i++) {
            int i2 = (i + 1) % n;
            for (int j = i + 1; j < n; j++) {
                int j2 = (j + 1) % n;
                // j2 == i catches the wraparound pair (edge n-1 and edge 0). For a triangle every
                // pair is adjacent, so any 3 points pass.
                if (j == i2 || j2 == i) continue; // consecutive edges
                if (segIntersect(p[2 * i], p[2 * i + 1], p[2 * i2], p[2 * i2 + 1],
                                 p[2 * j], p[2 * j + 1], p[2 * j2], p[2 * j2 + 1])) return false;
            }
        }
        return true;
    }

    /** Triangulation by ear clipping: returns vertex index triples. Degenerate (collinear) vertices are
     *  dropped without emitting a triangle. O(n^2). */
    static int[] triangulate(double[] p) {
        int n = p.length / 2;
        if (n < 3) return new int[0];
        List<Integer> v = new ArrayList<>(n);
        for (int i = 0; i < n; i++) v.add(i);
        // Only the order of the index list is reversed. The emitted triangles still use the
        // original vertex indices.
        if (signedArea(p) < 0) Collections.reverse(v); // force CCW
        double scale = 0;
        for (double c : p) scale = Math.max(scale, Math.abs(c));
        // Cross products scale with the square of the coordinates. With coordinates up to 1000,
        // eps is 1e-3.
        double eps = 1e-9 * Math.max(1.0, scale * scale); // tolerance for "collinear" (doubled cross units)
        // At most n-2 triangles. Dropped degenerate vertices leave the output shorter.
        int[] out = new int[(n - 2) * 3];
        int k = 0, guard = 0;
        // Every pass removes exactly one vertex, whether it is clipped, dropped or forced.
        while (v.size() > 3 && guard++ < n * n + 10) {
            int m = v.size();
            boolean clipped = false;
            for (int i = 0; i < m && !clipped; i++) {
                int a = v.get((i + m - 1) % m), b = v.get(i), c = v.get((i + 1) % m);
                double cr = cross(p[2 * a], p[2 * a + 1], p[2 * b], p[2 * b + 1], p[2 * c], p[2 * c + 1]);
                if (Math.abs(cr) <= eps) { // degenerate (area 0): dropped as is, geometrically neutral
                    v.remove(i); clipped = true; break;
                }
                // Negative cross means a reflex vertex in CCW order, so it cannot be an ear.
                if (cr < 0) continue;
                boolean ear = true;
                for (int j = 0; j < m && ear; j++) { // no other vertex inside the ear
                    int q = v.get(j);
                    if (q == a || q == b || q == c) continue;
                    // Vertices coincident with a corner of the ear (duplicate points) must not
                    // block it, or touching polygons would never clip.
                    if (p[2 * q] == p[2 * a] && p[2 * q + 1] == p[2 * a + 1]) continue;
                    if (p[2 * q] == p[2 * b] && p[2 * q + 1] == p[2 * b + 1]) continue;
                    if (p[2 * q] == p[2 * c] && p[2 * q + 1] == p[2 * c + 1]) continue;
                    double c1 = cross(p[2 * a], p[2 * a + 1], p[2 * b], p[2 * b + 1], p[2 * q], p[2 * q + 1]);
                    double c2 = cross(p[2 * b], p[2 * b + 1], p[2 * c], p[2 * c + 1], p[2 * q], p[2 * q + 1]);
                    double c3 = cross(p[2 * c], p[2 * c + 1], p[2 * a], p[2 * a + 1], p[2 * q], p[2 * q + 1]);
                    // Inclusive with -eps, so a vertex on an ear edge also blocks the ear.
                    if (c1 >= -eps && c2 >= -eps && c3 >= -eps) ear = false;
                }
                if (ear) {
                    out[k++] = a; out[k++] = b; out[k++] = c;
                    v.remove(i); clipped = true;
                }
            }
            // Reached for self-intersecting or numerically awkward input. The vertex is removed
            // even when no triangle is emitted, so the loop still progresses.
            if (!clipped) { // no ear found: force-clip the most convex vertex (largest cross)
                int best = 0; double bc = -Double.MAX_VALUE;
                for (int i = 0; i < m; i++) {
                    int a = v.get((i + m - 1) % m), b = v.get(i), c = v.get((i + 1) % m);
                    double cr = cross(p[2 * a], p[2 * a + 1], p[2 * b], p[2 * b + 1], p[2 * c], p[2 * c + 1]);
                    if (cr > bc) { bc = cr; best = i; }
                }
                int a = v.get((best + m - 1) % m), b = v.get(best), c = v.get((best + 1) % m);
                if (bc > eps && k + 3 <= out.length) { out[k++] = a; out[k++] = b; out[k++] = c; }
                v.remove(best);
            }
        }
        // The last three vertices form a triangle only if they are not collinear.
        if (v.size() == 3 && k + 3 <= out.length) {
            int a = v.get(0), b = v.get(1), c = v.get(2);
            if (Math.abs(cross(p[2 * a], p[2 * a + 1], p[2 * b], p[2 * b + 1], p[2 * c], p[2 * c + 1])) > eps) {
                out[k++] = a; out[k++] = b; out[k++] = c;
            }
        }
        return Arrays.copyOf(out, k);
    }

    /**
     * Nearest point to (x,z) on the polygon edges (each edge projection is clamped to its endpoints).
     *
     * @return {distance, edge index (index of the edge start vertex), t (0..1 along the edge),
     *         px, pz (the projection point)}, or null if the polygon has no vertices
     */
    static double[] nearestOnEdges(double[] p, double x, double z) {
        int n = p.length / 2;
        double[] best = null;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            double ax = p[2 * i], az = p[2 * i + 1];
            double dx = p[2 * j] - ax, dz = p[2 * j + 1] - az;
            double l2 = dx * dx + dz * dz;
            // A zero-length edge uses t = 0, i.e. the distance to its start vertex.
            double t = l2 < 1e-12 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / l2));
            double px = ax + t * dx, pz = az + t * dz;
            double d = Math.hypot(x - px, z - pz);
            // Strict < keeps the earliest edge on ties.
            if (best == null || d < best[0]) best = new double[]{d, i, t, px, pz};
        }
        return best;
    }

    // ---- Parking layout: stall lines + inbound gate arrows ----

    /** Stall size: STALL_W wide along the row, STALL_L long. */
    private static final double STALL_W = 2.5, STALL_L = 5.0;

    /** Stall lines as segments {x0,z0,x1,z1}; gate arrows as triangles {x1,z1,x2,z2,tipx,tipz}. */
    static final class ParkingLayout {
        final List<double[]> stallLines = new ArrayList<>();
        final List<double[]> arrows = new ArrayList<>();
    }

    /**
     * Parking stalls derived from the polygon. The polygon's bounds in a frame rotated by the area
     * rotation give a u (along the aisles) x v (across the rows) frame; the stalls are generated in
     * that frame as double rows, one on each side of an aisle, and a stall is kept only if its centre
     * lies inside the polygon ({@link #contains}). The stall angle tilts the stalls toward +u:
     * 90 deg = perpendicular, smaller = angled. Gate arrows sit at the midpoint of each gate edge,
     * perpendicular to it and pointing into the polygon.
     */
    static ParkingLayout parkingLayout(double[] pts, double rotationDeg, double stallAngleDeg, List<Integer> gateEdges) {
        ParkingLayout out = new ParkingLayout();
        int n = pts.length / 2;
        if (n < 3) return out;
        double rot = Math.toRadians(rotationDeg);
        double cr = Math.cos(rot), sr = Math.sin(rot);
        // polygon bounds in the rotated frame (u = x*cos + z*sin, v = -x*sin + z*cos)
        double uMin = Double.MAX_VALUE, uMax = -Double.MAX_VALUE, vMin = Double.MAX_VALUE, vMax = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            double x = pts[2 * i], z = pts[2 * i + 1];
            double u = x * cr + z * sr, v = -x * sr + z * cr;
            uMin = Math.min(uMin, u); uMax = Math.max(uMax, u);
            vMin = Math.min(vMin, v); vMax = Math.max(vMax, v);
        }
        double theta = Math.toRadians(stallAngleDeg); // 90 = perpendicular, 45 = angled
        // Footprint across the row: at 90 deg it is 5.0; at 45 deg it is (5+2.5)*0.707, about
        // 5.30.
        double depth = STALL_L * Math.sin(theta) + STALL_W * Math.cos(theta); // footprint along v
        // The threshold of 89 gives the 90-degree DRITTO stalls the 6.0 aisle.
        double aisleWidth = stallAngleDeg >= 89 ? 6.0 : 4.5; // wider aisle for perpendicular stalls
        // Example: 2.5 at 90 deg, about 2.89 at 60 deg, about 3.54 at 45 deg.
        double pitch = STALL_W / Math.sin(theta); // u advance per stall along one row
        // Example: at 90 deg one module is 5+6+5 = 16.
        double module = 2 * depth + aisleWidth;   // [row + aisle + row] run along v
        int guard = 0;
        // Capped at 200 modules, so a huge polygon yields a partial layout instead of an unbounded
        // loop.
        for (double v0 = vMin; v0 < vMax && guard++ < 200; v0 += module) {
            double aisleLo = v0 + depth, aisleHi = aisleLo + aisleWidth;
            // The lower row runs away from the aisle toward -v and the upper row toward +v, so
            // both face the aisle.
            addStallRow(out, pts, uMin, uMax, aisleLo, -1, theta, pitch, cr, sr);
            addStallRow(out, pts, uMin, uMax, aisleHi, +1, theta, pitch, cr, sr);
        }
        // Gates: one arrow per valid gate edge, pointing to the side where the polygon interior is.
        for (int idx : gateEdges) {
            if (idx < 0 || idx >= n) continue;
            int j = (idx + 1) % n;
            double ax = pts[2 * idx], az = pts[2 * idx + 1], bx = pts[2 * j], bz = pts[2 * j + 1];
            double mx = (ax + bx) / 2, mz = (az + bz) / 2;
            double ex = bx - ax, ez = bz - az, len = Math.hypot(ex, ez);
            if (len < 1e-9) continue;
            double nx = -ez / len, nz = ex / len; // edge normal
            // Probes 0.5 units along the normal. If the probe falls outside, the arrow is flipped
            // to the other side.
            boolean inPos = contains(pts, mx + nx * 0.5, mz + nz * 0.5);
            double dx = inPos ? nx : -nx, dz = inPos ? nz : -nz;
            // Length is 60% of the edge, capped at 4; width is 60% of the length. A 5-unit edge
            // gives a 3 long, 1.8 wide arrow.
            double arrowLen = Math.min(4.0, len * 0.6), arrowW = arrowLen * 0.6;
            double tipx = mx + dx * arrowLen, tipz = mz + dz * arrowLen;
            double px = -dz, pz = dx; // arrow breadth (perpendicular to the shaft)
            out.arrows.add(new double[]{mx + px * arrowW / 2, mz + pz * arrowW / 2,
                mx - px * arrowW / 2, mz - pz * arrowW / 2, tipx, tipz});
        }
        return out;
    }

    /** One row of stalls starting at v = vEdge and extending toward {@code sign} (-1/+1) along v,
     *  advancing {@code pitch} per stall along u; a stall line is kept only if its centre is inside the polygon. */
    private static void addStallRow(ParkingLayout out, double[] pts, double uMin, double uMax,
                                    double vEdge, int sign, double theta, double pitch, double cr, double sr) {
        double dirU = Math.cos(theta), dirV = sign * Math.sin(theta);
        // Two extra steps cover the partial stall at the end; the break below stops anything past
        // uMax.
        int count = (int) Math.floor((uMax - uMin) / pitch) + 2;
        for (int k = 0; k <= count; k++) {
            double u0 = uMin + k * pitch;
            if (u0 > uMax + 1e-6) break;
            // Each stall is drawn as one line from the aisle edge, tilted toward +u by the stall
            // angle.
            double u1 = u0 + STALL_L * dirU, v1 = vEdge + STALL_L * dirV; // far end of the stall line
            double mu = (u0 + u1) / 2, mv = (vEdge + v1) / 2;
            // Inverse of the frame rotation used in parkingLayout.
            double mx = mu * cr - mv * sr, mz = mu * sr + mv * cr; // centre back in world
            if (!contains(pts, mx, mz)) continue; // centre outside the polygon
            double x0 = u0 * cr - vEdge * sr, z0 = u0 * sr + vEdge * cr;
            double x1 = u1 * cr - v1 * sr, z1 = u1 * sr + v1 * cr;
            out.stallLines.add(new double[]{x0, z0, x1, z1});
        }
    }
}
