package worldmap;

import java.util.List;

/**
 * Densified polyline through a road's junctions, in scene metres, with
 * rounded corners, a smooth height profile and per-sample unit tangents.
 */
final class RoadCurve {

    final int n;                  // samples after densification
    final double[] x, z, y;       // scene position per sample
    final double[] s;             // cumulative arclength per sample (m)
    final double[] tx, tz;        // unit tangent per sample
    final double[] sJ;            // arclength at each junction
    final double length;          // total arclength (m)

    private RoadCurve(double[] x, double[] z, double[] y, double[] s,
                      double[] tx, double[] tz, double[] sJ) {
        this.n = x.length;
        this.x = x; this.z = z; this.y = y; this.s = s;
        this.tx = tx; this.tz = tz; this.sJ = sJ;
        this.length = n == 0 ? 0 : s[n - 1];
    }

    // ---- build --------------------------------------------------------

    /** Piecewise-linear between junctions with a quadratic Bézier around each
     *  interior vertex whose arm length is {@code curv}·0.5·min(adjacent leg);
     *  the end junctions are kept as they are. */
    static RoadCurve build(Road r) {
        List<Road.Junction> J = r.junctions;
        int k = J.size();
        if (k == 0) return new RoadCurve(new double[0], new double[0], new double[0],
                new double[0], new double[0], new double[0], new double[0]);

        // Densify: straights at ≤ maxStep; corner Béziers in 6‥40 steps scaled by arm length.
        double maxStep = r.elevated() ? 5.0 : 30.0;
        Buf.D px = new Buf.D(), pz = new Buf.D();
        int[] jIdx = new int[k];   // sample index owned by each junction
        px.add(J.get(0).x); pz.add(J.get(0).z); jIdx[0] = 0;
        for (int i = 1; i < k; i++) {
            Road.Junction b = J.get(i);
            boolean interior = i < k - 1;
            Road.Junction a = J.get(i - 1);
            Road.Junction c = interior ? J.get(i + 1) : null;

            double rr = 0, d1 = 0, d2 = 0;
            if (interior) {
                d1 = Math.hypot(b.x - a.x, b.z - a.z);
                d2 = Math.hypot(c.x - b.x, c.z - b.z);
                double ad = Math.max(0, Math.min(1, b.curv));
                // Capping the arm at half the shorter leg means neighbouring corners can meet at a
                // leg midpoint but never overlap. For example, d1=20, d2=40 and curv=1 give rr=10.
                rr = ad * 0.5 * Math.min(d1, d2);
            }
            // This also keeps the division by d1 and d2 on the next branch away from zero-length
            // legs.
            if (!interior || rr < 0.05 || d1 < 1e-6 || d2 < 1e-6) {
                addLine(px, pz, b.x, b.z, maxStep);
                // If addLine skipped a coincident point, the junction shares the previous sample.
                jIdx[i] = px.n - 1;
            } else {
                double inx = b.x + (a.x - b.x) / d1 * rr, inz = b.z + (a.z - b.z) / d1 * rr;
                double outx = b.x + (c.x - b.x) / d2 * rr, outz = b.z + (c.z - b.z) / d2 * rr;
                addLine(px, pz, inx, inz, maxStep);
                // For example, rr=6 gives ceil(5)+4=9, raised to 10 below. Any rr under 2.4 hits
                // the floor of 6, and rr above 42 hits the cap of 40.
                int steps = Math.max(6, Math.min(40, (int) Math.ceil(rr / 1.2) + 4));
                if (steps % 2 == 1) steps++;   // even ⇒ the curve midpoint lands exactly on a sample
                for (int t = 1; t <= steps; t++) {
                    double u = t / (double) steps, w = 1 - u;
                    px.add(w * w * inx + 2 * w * u * b.x + u * u * outx);
                    pz.add(w * w * inz + 2 * w * u * b.z + u * u * outz);
                    // The junction owns the Bézier midpoint, which lies a quarter of the way from
                    // b towards the chord midpoint of in and out, not on b itself. So sJ measures
                    // the rounded path.
                    if (t == steps / 2) jIdx[i] = px.n - 1;
                }
            }
        }

        int n = px.n;
        double[] x = px.toArray(), z = pz.toArray();
        double[] s = new double[n];
        for (int i = 1; i < n; i++) s[i] = s[i - 1] + Math.hypot(x[i] - x[i - 1], z[i] - z[i - 1]);

        // Junction arclengths (strictly increasing — curv≤1 keeps the legs
        // non-overlapping) and heights, for the cubic height profile.
        double[] sJ = new double[k], hJ = new double[k];
        for (int i = 0; i < k; i++) {
            sJ[i] = s[Math.min(n - 1, jIdx[i])];
            // pchipSlopes and hermite divide by sJ differences, so equal arclengths (for example
            // from a duplicate junction) would give infinities.
            if (i > 0 && sJ[i] <= sJ[i - 1]) sJ[i] = sJ[i - 1] + 1e-3; // numeric guard
            hJ[i] = J.get(i).h;
        }
        // Monotone cubic (PCHIP) vertical profile through the junction heights.
        double[] y = new double[n];
        double[] m = pchipSlopes(sJ, hJ);
        int seg = 0;
        for (int i = 0; i < n; i++) {
            double sv = s[i];
            while (seg < k - 2 && sv > sJ[seg + 1]) seg++;
            // With a single junction there is no interval for hermite to read.
            y[i] = k == 1 ? hJ[0] : hermite(sJ, hJ, m, seg, sv);
        }

        // Tangents: average the forward and backward secant directions (smooth
        // joins through Bézier↔line transitions), unit length.
        double[] tx = new double[n], tz = new double[n];
        for (int i = 0; i < n; i++) {
            double ax = 0, az = 0;
            if (i > 0) {
                double dx = x[i] - x[i - 1], dz = z[i] - z[i - 1];
                double l = Math.hypot(dx, dz);
                if (l > 1e-9) { ax += dx / l; az += dz / l; }
            }
            if (i < n - 1) {
                double dx = x[i + 1] - x[i], dz = z[i + 1] - z[i];
                double l = Math.hypot(dx, dz);
                if (l > 1e-9) { ax += dx / l; az += dz / l; }
            }
            double l = Math.hypot(ax, az);
            // This applies with a single sample or all points coincident, and also when the two
            // secants cancel.
            if (l < 1e-9) { ax = 1; az = 0; l = 1; }
            tx[i] = ax / l; tz[i] = az / l;
        }
        return new RoadCurve(x, z, y, s, tx, tz, sJ);
    }

    private static void addLine(Buf.D px, Buf.D pz, double x, double z, double maxStep) {
        double lx = px.last(), lz = pz.last();
        double d = Math.hypot(x - lx, z - lz);
        if (d < 1e-9) return;
        // For example, d=70 with maxStep 30 gives 3 parts of about 23.3 m.
        int parts = (int) Math.ceil(d / maxStep);
        for (int p = 1; p < parts; p++) {
            double u = p / (double) parts;
            px.add(lx + (x - lx) * u);
            pz.add(lz + (z - lz) * u);
        }
        px.add(x); pz.add(z);
    }

    /** Fritsch–Carlson monotone slopes for piecewise-cubic Hermite. */
    private static double[] pchipSlopes(double[] xs, double[] ys) {
        int k = xs.length;
        double[] m = new double[k];
        if (k < 2) return m;
        double[] h = new double[k - 1], d = new double[k - 1];
        for (int i = 0; i < k - 1; i++) {
            h[i] = xs[i + 1] - xs[i];
            d[i] = (ys[i + 1] - ys[i]) / h[i];
        }
        if (k == 2) { m[0] = m[1] = d[0]; return m; }
        for (int i = 1; i < k - 1; i++) {
            // A flat run or a change of direction gets a zero slope, so the profile never
            // overshoots a junction height.
            if (d[i - 1] * d[i] <= 0) { m[i] = 0; continue; }
            double w1 = 2 * h[i] + h[i - 1], w2 = h[i] + 2 * h[i - 1];
            m[i] = (w1 + w2) / (w1 / d[i - 1] + w2 / d[i]);   // weighted harmonic mean
        }
        m[0] = endSlope(h[0], h[1], d[0], d[1]);
        // Three or more junctions are guaranteed here, so h[k-3] exists.
        m[k - 1] = endSlope(h[k - 2], h[k - 3], d[k - 2], d[k - 3]);
        return m;
    }

    private static double endSlope(double h0, double h1, double d0, double d1) {
        double m = ((2 * h0 + h1) * d0 - h0 * d1) / (h0 + h1);
        // Zero the end slope when it points against the first secant. Limit it to 3·d0 when the
        // secants change sign, so the end interval stays monotone.
        if (Math.signum(m) != Math.signum(d0)) return 0;
        if (Math.signum(d0) != Math.signum(d1) && Math.abs(m) > 3 * Math.abs(d0)) return 3 * d0;
        return m;
    }

    private static double hermite(double[] xs, double[] ys, double[] m, int i, double x) {
        double h = xs[i + 1] - xs[i];
        // The clamp holds y at the end heights when a guarded sJ lies past the last sample.
        double t = Math.max(0, Math.min(1, (x - xs[i]) / h)), t2 = t * t, t3 = t2 * t;
        return (2 * t3 - 3 * t2 + 1) * ys[i] + (t3 - 2 * t2 + t) * h * m[i]
             + (-2 * t3 + 3 * t2) * ys[i + 1] + (t3 - t2) * h * m[i + 1];
    }

    // ---- queries ------------------------------------------------------

    /** Largest sample index i with s[i] ≤ v (0‥n-2), v pre-clamped. */
    int indexAt(double v) {
        if (n < 2) return 0;
        int lo = 0, hi = n - 2;
        // Taking the upper midpoint lets lo=mid make progress. Capping at n-2 keeps i+1 valid for
        // frameAt.
        while (lo < hi) { int mid = (lo + hi + 1) >>> 1; if (s[mid] <= v) lo = mid; else hi = mid - 1; }
        return lo;
    }

    /** Position + tangent at arclength v: {x, y, z, tx, tz}. */
    double[] frameAt(double v) {
        if (n == 0) return new double[]{0, 0, 0, 1, 0};
        if (n == 1) return new double[]{x[0], y[0], z[0], tx[0], tz[0]};
        v = Math.max(0, Math.min(length, v));
        int i = indexAt(v);
        double seg = s[i + 1] - s[i];
        double u = seg < 1e-12 ? 0 : (v - s[i]) / seg;
        double ax = tx[i] + (tx[i + 1] - tx[i]) * u, az = tz[i] + (tz[i + 1] - tz[i]) * u;
        double l = Math.hypot(ax, az);
        // Opposite neighbouring tangents can interpolate to zero, so fall back to the left
        // sample's tangent.
        if (l < 1e-9) { ax = tx[i]; az = tz[i]; l = 1; }
        return new double[]{x[i] + (x[i + 1] - x[i]) * u, y[i] + (y[i + 1] - y[i]) * u,
                            z[i] + (z[i + 1] - z[i]) * u, ax / l, az / l};
    }

    /** Arclength of junction {@code seg} plus a {@code u}∈[0,1] fraction towards
     *  junction seg+1. */
    double sOf(int seg, double u) {
        if (sJ.length == 0) return 0;
        // With one junction the clamp yields 0 before the early return.
        seg = Math.max(0, Math.min(sJ.length - 2, seg));
        if (sJ.length == 1) return 0;
        return sJ[seg] + (sJ[seg + 1] - sJ[seg]) * Math.max(0, Math.min(1, u));
    }

    /** Inverse of sOf: {segment, fraction} containing arclength v. */
    double[] segOf(double v) {
        int k = sJ.length;
        if (k < 2) return new double[]{0, 0};
        int seg = 0;
        while (seg < k - 2 && v > sJ[seg + 1]) seg++;
        // The denominator is non-zero because sJ is strictly increasing.
        double u = (v - sJ[seg]) / (sJ[seg + 1] - sJ[seg]);
        return new double[]{seg, Math.max(0, Math.min(1, u))};
    }

    /** Nearest point on the curve to (px,pz): {@code out} receives
     *  {arclength, distance, projectedX, projectedZ}. */
    void nearest(double px, double pz, double[] out) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < n; i++) {
            double ax = x[i], az = z[i], bx = x[i + 1], bz = z[i + 1];
            double dx = bx - ax, dz = bz - az;
            double l2 = dx * dx + dz * dz;
            double u = l2 < 1e-12 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (pz - az) * dz) / l2));
            double qx = ax + dx * u, qz = az + dz * u;
            double d = Math.hypot(px - qx, pz - qz);
            if (d < best) { best = d; out[0] = s[i] + (s[i + 1] - s[i]) * u; out[1] = d; out[2] = qx; out[3] = qz; }
        }
        // A single sample has no segments. With n==0, out is left untouched.
        if (best == Double.MAX_VALUE && n == 1) { out[0] = 0; out[1] = Math.hypot(px - x[0], pz - z[0]); out[2] = x[0]; out[3] = z[0]; }
    }
}
