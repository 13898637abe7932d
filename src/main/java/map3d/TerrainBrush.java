package map3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sculpt/paint brush engine.  Edits operate directly on the {@link TerrainData} grid, and
 * every edit records per-tile backups so it can be undone/redone.
 */
final class TerrainBrush {
    /** 32×32 vertices per tile, the unit of undo backups. */
    static final int TILE = 32;

    enum Tool { RAISE, LOWER, ADD, REMOVE, SMOOTH, FLATTEN, PAINT, WATER }

    enum Shape {
        /** Circular hemisphere profile; Softness 0 keeps the full dome, higher Softness feathers the edge. */
        SPHERE,
        CYLINDER,
        /** Square profile rotated by {@code rotation} degrees, with edge falloff. */
        CUBE
    }

    static final class Settings {
        Tool tool = Tool.RAISE;
        Shape shape = Shape.SPHERE;
        double size = 40, height = 20, intensity = 50;
        double softness = .5;
        double rotation = 0; // cube rotation in degrees
        TerrainPaint.Type paint = TerrainPaint.Type.GRASS;
        boolean autoPaint = true;           // brush builds terrain but leaves paint to autotexture
        boolean invert = false;             // reversible opposite counterpart for the active tool

        /**
         * Copies field by field; any new setting must be added here.
         */
        Settings copy() {
            Settings s = new Settings();
            s.tool = tool; s.shape = shape; s.size = size; s.height = height; s.intensity = intensity;
            s.softness = softness; s.rotation = rotation; s.paint = paint; s.autoPaint = autoPaint; s.invert = invert; return s;
        }

        /**
         * Tools with no opposite ignore invert here; WATER reads invert directly in apply().
         */
        Tool effectiveTool() {
            if (!invert) return tool;
            return switch (tool) {
                case RAISE -> Tool.LOWER; case LOWER -> Tool.RAISE;
                case ADD -> Tool.REMOVE; case REMOVE -> Tool.ADD;
                default -> tool;
            };
        }
    }

    /** One 32×32-vertex tile worth of state (height, water, colour, mask) for undo/redo. */
    static final class Tile {
        final int ti, tj;
        float[] h, w;
        byte[] rgb;
        byte[] mask;   // null == all-true
        Tile(int ti, int tj) { this.ti = ti; this.tj = tj; }
    }

    /** A stroke's worth of edited tiles; key = ti<<32 | tj. */
    static final class Edit {
        final Map<Long, Tile> before = new HashMap<>();
        boolean hadWater, hadMask;
        boolean isEmpty() { return before.isEmpty(); }
    }

    // --- tile capture / restore -------------------------------------------------------

    static Tile capture(TerrainData t, int ti, int tj) {
        Tile tl = new Tile(ti, tj);
        int vn = t.vn(), i0 = ti * TILE, j0 = tj * TILE;
        // Vertex indices run 0..n, so the last tile may be narrower. With n=100, tile 3 covers
        // 96..100, giving W=5.
        int i1 = Math.min(t.n, i0 + TILE - 1), j1 = Math.min(t.n, j0 + TILE - 1);
        int W = i1 - i0 + 1, H = j1 - j0 + 1;
        tl.h = new float[W * H]; tl.w = new float[W * H]; tl.rgb = new byte[W * H * 3];
        tl.mask = t.mask == null ? null : new byte[W * H];
        for (int j = j0; j <= j1; j++) {
            int o = j * vn + i0, k = (j - j0) * W;
            System.arraycopy(t.h, o, tl.h, k, W);
            System.arraycopy(t.w, o, tl.w, k, W);
            System.arraycopy(t.rgb, o * 3, tl.rgb, k * 3, W * 3);
            if (tl.mask != null) System.arraycopy(t.mask, o, tl.mask, k, W);
        }
        return tl;
    }

    static void restore(TerrainData t, Tile tl) {
        int vn = t.vn(), i0 = tl.ti * TILE, j0 = tl.tj * TILE;
        int i1 = Math.min(t.n, i0 + TILE - 1), j1 = Math.min(t.n, j0 + TILE - 1);
        int W = i1 - i0 + 1;
        // A null tile mask means the whole tile was present when captured, so any absent vertices
        // here must be marked present again; the copy loop below leaves the mask alone in that
        // case.
        if (tl.mask == null && t.mask != null) {
            // tile was entirely present before — mark it present before restoring
            for (int j = j0; j <= j1; j++) for (int i = i0; i <= i1; i++) t.mask[j * vn + i] = 1;
        }
        for (int j = j0; j <= j1; j++) {
            int o = j * vn + i0, k = (j - j0) * W;
            System.arraycopy(tl.h, k, t.h, o, W);
            System.arraycopy(tl.w, k, t.w, o, W);
            System.arraycopy(tl.rgb, k * 3, t.rgb, o * 3, W * 3);
            if (tl.mask != null) {
                // A grid that has no mask yet gets an all-present one, which this tile's mask then
                // overwrites.
                if (t.mask == null) { t.mask = new byte[t.h.length]; java.util.Arrays.fill(t.mask, (byte) 1); }
                System.arraycopy(tl.mask, k, t.mask, o, W);
            }
        }
    }

    /** Swap e into t and return the inverse edit (same tiles, the state that was replaced).
     *  {@code dirty} {minI,minJ,maxI,maxJ} is grown by the restored tiles' footprint. */
    static Edit swap(TerrainData t, Edit e, int[] dirty) {
        Edit inverse = new Edit();
        for (Tile tl : e.before.values()) {
            // Capture before restoring so the inverse holds the replaced state; swapping the
            // inverse back redoes the edit.
            inverse.before.put(key(tl.ti, tl.tj), capture(t, tl.ti, tl.tj));
            restore(t, tl);
            grow(dirty, tl.ti * TILE, tl.tj * TILE,
                    Math.min(t.n, tl.ti * TILE + TILE - 1), Math.min(t.n, tl.tj * TILE + TILE - 1));
        }
        t.revision++;
        return inverse;
    }

    /**
     * The mask on tj stops a negative tj from sign-extending into the ti bits.
     */
    private static long key(int ti, int tj) { return ((long) ti << 32) | (tj & 0xffffffffL); }

    private static void backup(TerrainData t, Edit e, int i0, int j0, int i1, int j1) {
        for (int tj = j0 / TILE; tj <= j1 / TILE; tj++)
            for (int ti = i0 / TILE; ti <= i1 / TILE; ti++) {
                int a = ti, b = tj;
                e.before.computeIfAbsent(key(a, b), k -> capture(t, a, b));
            }
    }

    /** An empty (invalid) dirty rect, meaning "no changes yet"; grow() a stroke's footprint in. */
    static int[] emptyRect() { return new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1}; }

    /**
     * Bounds are inclusive vertex indices.
     */
    static void grow(int[] r, int i0, int j0, int i1, int j1) {
        r[0] = Math.min(r[0], i0); r[1] = Math.min(r[1], j0);
        r[2] = Math.max(r[2], i1); r[3] = Math.max(r[3], j1);
    }

    // --- brush profile ----------------------------------------------------------------

    static double weight(Settings s, double dx, double dz) {
        double R = Math.max(0.01, s.size), r;
        if (s.shape == Shape.CUBE) {
            double a = Math.toRadians(-s.rotation), c = Math.cos(a), sn = Math.sin(a);
            double x = dx * c - dz * sn, z = dx * sn + dz * c;
            r = Math.max(Math.abs(x), Math.abs(z)) / R;
        } else r = Math.hypot(dx, dz) / R;
        if (r >= 1) return 0;
        // The 0.02 floor keeps 1 - inner nonzero for the division. With softness 0.5 and r=0.75,
        // edge = 1 - smooth(0.5) = 0.5.
        double inner = 1 - Math.max(0.02, s.softness), edge = r <= inner ? 1 : 1 - smooth((r - inner) / (1 - inner));
        if (s.shape == Shape.SPHERE) {
            double dome = Math.sqrt(1 - r * r);
            // softness 0 = pure hemisphere; higher values feather the stroke edge
            return dome * (1 - s.softness) + edge * dome * s.softness;
        }
        return edge;
    }

    private static double profile(Settings s, double dx, double dz) {
        if (s.shape == Shape.SPHERE) {
            double r = Math.hypot(dx, dz) / Math.max(.01, s.size);
            if (r >= 1) return 0;
            double inner = 1 - Math.max(.02, s.softness), edge = r <= inner ? 1 : 1 - smooth((r - inner) / (1 - inner));
            // hemisphere height profile; the edge falloff only applies when softness is non-zero
            return Math.sqrt(1 - r * r) * (s.softness <= .001 ? 1 : edge);
        }
        return weight(s, dx, dz);
    }

    private static double smooth(double x) { x = Math.max(0, Math.min(1, x)); return x * x * (3 - 2 * x); }

    // --- the edit ---------------------------------------------------------------------

    /**
     * Apply one brush stamp at world (cx,cz).  dt is the engine's per-tick scale.
     */
    static void apply(TerrainData t, Settings s, double cx, double cz, double baseY, double dt,
                      Edit edit, int[] dirty, TerrainParams autoParams, TerrainNoise noise) {
        final double cell = t.cell(), half = t.size / 2.0, R = s.size;   // stamps are clamped to the grid
        final int vn = t.vn(), N = t.n;
        Tool tool = s.effectiveTool();
        int pad = tool == Tool.SMOOTH ? Math.max(1, (int) Math.ceil(R / cell / 8.0))
                : tool == Tool.ADD ? 3 : 0;   // smooth smears inward; ADD needs a ring to grow edge feet into
        int i0 = Math.max(0, (int) Math.floor((cx - R + half) / cell) - pad);
        int i1 = Math.min(N, (int) Math.ceil((cx + R + half) / cell) + pad);
        int j0 = Math.max(0, (int) Math.floor((cz - R + half) / cell) - pad);
        int j1 = Math.min(N, (int) Math.ceil((cz + R + half) / cell) + pad);
        // A stamp entirely off the grid returns before any backup, leaving the edit empty.
        if (i0 > i1 || j0 > j1) return;

        // backup region: the stamp plus the recolour apron when autopaint runs
        int ks = Math.max(1, (int) Math.round(12.0 / cell));
        // PAINT keeps the user's colour, and removed vertices are not recoloured.
        boolean recolor = s.autoPaint && tool != Tool.PAINT && tool != Tool.REMOVE;
        int bi0 = Math.max(0, i0 - (recolor ? ks : 0)), bi1 = Math.min(N, i1 + (recolor ? ks : 0));
        int bj0 = Math.max(0, j0 - (recolor ? ks : 0)), bj1 = Math.min(N, j1 + (recolor ? ks : 0));
        // Must run before any write in this stamp, including the mask creation below.
        // computeIfAbsent keeps the first capture, so a multi-stamp stroke backs up the state from
        // before the stroke.
        backup(t, edit, bi0, bj0, bi1, bj1);
        // The mask is created after backup(), so tiles captured above record a null mask and
        // restore() marks them all present again.
        if ((tool == Tool.ADD || tool == Tool.REMOVE) && t.mask == null) {
            t.mask = new byte[t.h.length]; java.util.Arrays.fill(t.mask, (byte) 1);
        }

        double k = Math.max(0.01, s.intensity) / 100.0;

        // SMOOTH averages from a snapshot so taps don't read heights already changed by this stamp
        float[] smoothSrc = null;
        int sw = i1 - i0 + 1, sh = j1 - j0 + 1;
        if (tool == Tool.SMOOTH) {
            smoothSrc = new float[sw * sh];
            for (int j = j0; j <= j1; j++)
                System.arraycopy(t.h, j * vn + i0, smoothSrc, (j - j0) * sw, sw);
        }

        // Smooth tap radius in cells is about R/8 and at least 1. For example, R=40 and cell=2
        // give round(2.5)=3, and the tap loop then steps by 1 over a 7×7 block.
        int sr = Math.max(1, (int) Math.round(Math.max(cell, R / 8.0) / cell));   // smooth tap radius
        boolean changedWater = false;
        for (int j = j0; j <= j1; j++) {
            double z = -half + j * cell, dz = z - cz;
            for (int i = i0; i <= i1; i++) {
                double x = -half + i * cell, dx = x - cx;
                double wgt = weight(s, dx, dz);
                // Padding cells outside the brush get no weight, so they only feed the smooth
                // snapshot.
                if (wgt <= 0.001) continue;
                int o = j * vn + i;
                boolean present = t.present(o);
                switch (tool) {
                    case RAISE, LOWER -> {
                        if (!present) break;
                        double speed = k * Math.max(2, R * 0.8);
                        t.h[o] += (float) ((tool == Tool.RAISE ? 1 : -1) * wgt * speed * dt);
                    }
                    case ADD -> {
                        double target = baseY + s.height * profile(s, dx, dz);
                        if (!present) {
                            // creating ground needs real brush weight; the edge ring is handled by addFoot
                            if (wgt < .02) break;
                            // start the new vertex at the average of its present neighbours (or baseY),
                            // capped at the target height
                            double sum = 0; int cnt = 0;
                            for (int dj = -1; dj <= 1; dj++)
                                for (int di = -1; di <= 1; di++) {
                                    int ii = i + di, jj = j + dj;
                                    if ((di | dj) != 0 && ii >= 0 && jj >= 0 && ii <= N && jj <= N) {
                                        int oo = jj * vn + ii;
                                        if (t.mask[oo] != 0) { sum += t.h[oo]; cnt++; }
                                    }
                                }
                            // With no present neighbour, the new vertex starts at baseY.
                            double init = cnt > 0 ? sum / cnt : baseY;
                            // mask exists here because ADD created it above. Starting at or below
                            // the target means the step below only ever raises the vertex.
                            t.mask[o] = 1; t.h[o] = (float) Math.min(init, target);
                            paintVertex(t, o, i, j, s.autoPaint ? TerrainPaint.Type.AUTO : s.paint, autoParams, noise, 1.0);
                        }
                        // ADD never lowers existing ground. The blend fraction is capped at 1 so a
                        // long tick cannot overshoot the target.
                        if (target > t.h[o])
                            t.h[o] += (float) ((target - t.h[o]) * Math.min(1, wgt * k * 10.0 * dt + (s.height == 0 ? 0 : 0)));
                    }
                    case REMOVE -> {
                        // Only the brush core removes ground, and removing ground also clears its
                        // water.
                        if (wgt < .5 || !present) break;
                        t.mask[o] = 0;
                        if (!Float.isNaN(t.w[o])) { t.w[o] = Float.NaN; changedWater = true; }
                    }
                    case SMOOTH -> {
                        if (!present) break;
                        double sum = 0; int cnt = 0;
                        // Taps step by sr/2, so for odd sr above 3 the centre tap is skipped. For
                        // example, sr=5 samples -5,-3,-1,1,3,5.
                        for (int dj = -sr; dj <= sr; dj += Math.max(1, sr / 2))
                            for (int di = -sr; di <= sr; di += Math.max(1, sr / 2)) {
                                // Taps are clamped to the stamp rect, which keeps smoothSrc
                                // indices inside the snapshot.
                                int ii = Math.max(i0, Math.min(i1, i + di)), jj = Math.max(j0, Math.min(j1, j + dj));
                                if (!t.present(jj * vn + ii)) continue;
                                sum += smoothSrc[(jj - j0) * sw + (ii - i0)]; cnt++;
                            }
                        // No present taps leaves the vertex unchanged.
                        if (cnt == 0) break;
                        double a = Math.min(1, wgt * k * 8.0 * dt);
                        t.h[o] += (float) ((sum / cnt - t.h[o]) * a);
                    }
                    case FLATTEN -> {
                        if (!present) break;
                        double a = Math.min(1, wgt * k * 8.0 * dt);
                        t.h[o] += (float) ((baseY - t.h[o]) * a);
                    }
                    case PAINT -> {
                        if (!present) break;
                        paintVertex(t, o, i, j, s.paint, autoParams, noise, Math.min(1, wgt * k * 10.0 * dt));
                    }
                    case WATER -> {
                        // Water is set regardless of presence, so it can lie over absent ground.
                        if (wgt < .35) break;   // a pond needs a real core weight, not a fuzz halo
                        if (s.invert) {
                            if (!Float.isNaN(t.w[o])) { t.w[o] = Float.NaN; changedWater = true; }
                        } else {
                            float lv = (float) (baseY + s.height);
                            if (t.w[o] != lv) { t.w[o] = lv; changedWater = true; t.hasWater = true; }
                        }
                    }
                }
            }
        }

        // Runs after the main loop so feet see the heights this stamp just raised.
        if (tool == Tool.ADD) addFoot(t, s, cx, cz, baseY, i0, j0, i1, j1, autoParams, noise);

        // A water stamp that changed nothing skips recolouring.
        if (recolor && (tool != Tool.WATER || changedWater)) {
            for (int j = bj0; j <= bj1; j++)
                for (int i = bi0; i <= bi1; i++) {
                    int o = j * vn + i;
                    if (!t.present(o)) continue;
                    double wgt = weight(s, -half + i * cell - cx, -half + j * cell - cz);
                    // Apron vertices outside the brush are painted at half strength.
                    double a = wgt > .001 ? 1 : .5;   // apron ring fades to soften seams
                    paintVertex(t, o, i, j, TerrainPaint.Type.AUTO, autoParams, noise, a);
                }
            grow(dirty, bi0, bj0, bi1, bj1);
        }
        grow(dirty, i0, j0, i1, j1);
        // The revision bump lets consumers notice the change.
        t.edited = true;
        t.revision++;
    }

    /**
     * Fills absent vertices just around an ADD stroke that border ground raised above baseY.
     * Each new foot sits at the lowest present neighbour's height (capped at baseY) and copies
     * the colour of a raised neighbour.
     */
    private static void addFoot(TerrainData t, Settings s, double cx, double cz, double baseY,
                                int i0, int j0, int i1, int j1, TerrainParams autoParams, TerrainNoise noise) {
        int vn = t.vn(), N = t.n;
        double cell = t.cell(), half = t.size / 2.0;
        // the ring reaches 2.5 cells beyond the brush edge
        double floorLim = 1.0 + 2.5 * cell / Math.max(.01, s.size);
        // collect first so newly filled feet don't seed each other
        List<int[]> feet = new ArrayList<>();     // {index, fromIndex, packedFloorY}
        for (int j = j0; j <= j1; j++)
            for (int i = i0; i <= i1; i++) {
                int o = j * vn + i;
                if (t.mask[o] != 0) continue;
                if (shapeR(s, -half + i * cell - cx, -half + j * cell - cz) >= floorLim) continue;
                // The source is the first present neighbour more than 0.3 above baseY in scan
                // order, and the floor is the lowest present neighbour.
                double lo = Double.MAX_VALUE; int src = -1;
                for (int dj = -1; dj <= 1; dj++)
                    for (int di = -1; di <= 1; di++) {
                        int ii = i + di, jj = j + dj;
                        if ((di | dj) == 0 || ii < 0 || jj < 0 || ii > N || jj > N) continue;
                        int oo = jj * vn + ii;
                        if (t.mask[oo] == 0) continue;
                        if (t.h[oo] > baseY + .3 && src < 0) src = oo;
                        lo = Math.min(lo, t.h[oo]);
                    }
                if (src < 0) continue;
                // Floor height is packed as an int in thousandths, rounded down to 0.001, so feet
                // sit at or just below the true floor. The packing holds heights only within about
                // ±2.1 million.
                feet.add(new int[]{o, src, (int) Math.floor(Math.min(lo, baseY) * 1000)});
            }
        for (int[] f : feet) {
            t.mask[f[0]] = 1;
            t.h[f[0]] = (float) (f[2] / 1000.0);
            System.arraycopy(t.rgb, f[1] * 3, t.rgb, f[0] * 3, 3);   // inherit the raised neighbour's colour
        }
    }

    /**
     * Distance from the brush centre normalised by the brush size, honouring the cube shape
     * and rotation: 1.0 at the brush edge and larger outside.
     */
    private static double shapeR(Settings s, double dx, double dz) {
        double R = Math.max(.01, s.size);
        if (s.shape == Shape.CUBE) {
            double a = Math.toRadians(-s.rotation), c = Math.cos(a), sn = Math.sin(a);
            double x = dx * c - dz * sn, z = dx * sn + dz * c;
            return Math.max(Math.abs(x), Math.abs(z)) / R;
        }
        return Math.hypot(dx, dz) / R;
    }

    /** Paint one vertex toward a type (or auto slot) at strength a. */
    private static void paintVertex(TerrainData t, int o, int i, int j, TerrainPaint.Type type,
                                    TerrainParams p, TerrainNoise n, double a) {
        float[] c = type == TerrainPaint.Type.AUTO
                ? TerrainPaint.auto(t, p, i, j, n)
                : TerrainPaint.color(type, -t.size / 2.0 + i * t.cell(), -t.size / 2.0 + j * t.cell(), n);
        for (int q = 0; q < 3; q++) {
            double cur = (t.rgb[o * 3 + q] & 0xff) / 255.0;
            double v = cur + (c[q] - cur) * a;
            // Colour channels c are blended in 0..1. a=1 replaces the colour and a=0.5 moves it
            // halfway.
            t.rgb[o * 3 + q] = (byte) Math.max(0, Math.min(255, Math.round(v * 255)));
        }
    }

    // --- raycast ----------------------------------------------------------------------

    /** First surface point along the ray, marched at sub-cell steps then bisected; null = miss.
     *  The march starts where the ray enters the band maxH + 50 .. minH - 50. */
    static double[] raycast(TerrainData t, double ox, double oy, double oz, double dx, double dy, double dz) {
        double half = t.size / 2.0, top = t.maxH + 50, bottom = t.minH - 50;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The direction must be nonzero, otherwise every component becomes NaN.
        dx /= len; dy /= len; dz /= len;
        double t0 = 0, t1 = t.size * 4;
        if (oy > top) {
            if (dy >= 0) return null;                         // never reaches the surface
            // Skip straight to where the ray enters the band above maxH.
            t0 = (oy - top) / -dy;
        }
        // Stop once the ray drops below the band bottom.
        if (dy < 0) t1 = Math.min(t1, (oy - bottom) / -dy);  // nothing below minH
        // step no larger than half a cell
        double step = Math.max(0.25, t.cell() * 0.5);
        double prevT = t0; boolean prevAbove = true;
        for (double s = t0; s <= t1; s += step) {
            double x = ox + dx * s, y = oy + dy * s, z = oz + dz * s;
            // Samples outside the grid count as above, so a ray re-entering the grid can still
            // register a hit.
            if (x < -half || x > half || z < -half || z > half) { prevT = s; prevAbove = true; continue; }
            // absent ground never blocks the ray
            boolean pres = presentAt(t, x, z);
            boolean above = !pres || y > t.heightAt(x, z);
            // Only an above-to-below transition is a hit. A ray whose first sample is already
            // below ground returns a point at that sample.
            if (!above && prevAbove) {
                double a = prevT, b = s;
                // Twenty halvings shrink the bracket about a millionfold. Bisection tests heightAt
                // alone, ignoring presence.
                for (int it = 0; it < 20; it++) {
                    double m = (a + b) / 2, xm = ox + dx * m, zm = oz + dz * m;
                    if (oy + dy * m > t.heightAt(xm, zm)) a = m; else b = m;
                }
                double m = (a + b) / 2;
                return new double[]{ ox + dx * m, oy + dy * m, oz + dz * m };
            }
            prevAbove = above; prevT = s;
        }
        return null;
    }

    /** Whether the grid vertex nearest (x,z) is present; points outside the grid count as absent. */
    static boolean presentAt(TerrainData t, double x, double z) {
        if (t.mask == null) return true;
        double c = t.cell();
        int i = (int) Math.round((x + t.size / 2) / c), j = (int) Math.round((z + t.size / 2) / c);
        if (i < 0 || j < 0 || i > t.n || j > t.n) return false;
        return t.mask[j * t.vn() + i] != 0;
    }
}
