/*
 * Builds mesh geometry for one road from its curve: a textured surface ribbon, painted markings or
 * steel rails, and a concrete deck skirt with pillars for raised spans. `build` first turns the
 * optional context into three sorted interval lists. These are the merged cuts, the merged
 * excluded spans (cuts plus clears), and the allowed spans left by the cuts. It then runs the
 * surface, structure and marking builders, which read those lists and the stored road and curve.
 * Every position along the road comes from `samples`, so surface, skirt and strips share the same
 * cross-sections. Each `Part` collects vertices and triangle indices, and `vertex` returns the new
 * vertex's index for later faces.
 */
package worldmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns one {@link Road} plus its {@link RoadCurve} into mesh geometry, split into parts:
 *
 * <ul>
 *   <li>{@link #surface} — the textured carriageway ribbon, with its width tapered near the ends
 *       when the {@link Ctx} asks for it.</li>
 *   <li>{@link #marks} — vertex-coloured markings (lane dividers, centre lines, edge lines, one-way
 *       arrows, crosswalks, stop lines), or the steel rails for rail kinds.</li>
 *   <li>{@link #struct} — the concrete deck skirt and pillars for elevated spans.</li>
 * </ul>
 *
 * The curve is only read. An optional {@link Ctx} gives spans removed from the whole road
 * ({@link Ctx#cuts}), spans where only the markings are left out ({@link Ctx#clears}), end tapers
 * ({@link Ctx#startTaper} / {@link Ctx#endTaper}) and stop line positions ({@link Ctx#stops}).
 * With an empty context the road is built without any of these.
 */
final class RoadMesh {

    /** A growing vertex/index mesh part (no draw-call assumptions; the caller decides layers). */
    static final class Part {
        /**
         * Three floats per vertex (x, y, z).
         */
        final Buf.F pos = new Buf.F();
        /**
         * Two floats per vertex, filled only when `hasUv` is set.
         */
        final Buf.F uv = new Buf.F();
        /**
         * Four floats per vertex (r, g, b and alpha 1), filled only when `hasCol` is set.
         */
        final Buf.F col = new Buf.F();
        final Buf.I idx = new Buf.I();
        final boolean hasUv, hasCol;
        /**
         * Vertex count so far, which is also the index the next `vertex` call returns.
         */
        int nv;
        Part(boolean uv, boolean col) {hasUv = uv; hasCol = col;}
        /**
         * Counts indices rather than vertices, so a part with vertices but no triangles still
         * reports empty.
         */
        boolean isEmpty() {return idx.n == 0;}
        /**
         * The uv and colour arguments are dropped when the part has no such channel, so callers
         * may pass zeros.
         */
        int vertex(double x, double y, double z, double u, double v, double r, double g, double b) {
            pos.add(x, y, z);
            if (hasUv) uv.add(u, v);
            if (hasCol) {
                col.add(r); col.add(g); col.add(b); col.add(1);
            }
            return nv++;
        }
        void tri(int a, int b, int c) {idx.add(a, b, c);}
        /**
         * Splits the quad into triangles (a,b,c) and (a,c,d), so the four indices must go round
         * the quad in order.
         */
        void quad(int a, int b, int c, int d) {idx.add(a, b, c); idx.add(a, c, d);}
    }

    /** Optional shaping context; all empty/{@code null} ({@link #isEmpty}) for a plain road. */
    static final class Ctx {
        final List<double[]> cuts = new ArrayList<>();    // [a,b] removed from surface, structure and marks
        final List<double[]> clears = new ArrayList<>();  // [a,b] markings left out, surface kept
        double[] startTaper;   // [len, width] narrowing from the road start
        double[] endTaper;     // [len, width] ditto for the road end
        final List<double[]> stops = new ArrayList<>();   // [s, dir] stop lines (dir > 0 = forward)
        boolean isEmpty() {
            return cuts.isEmpty() && clears.isEmpty() && startTaper == null
                    && endTaper == null && stops.isEmpty();
        }
    }

    /** A separately textured piece of surface with its own markings. */
    static final class Patch {
        String texture = "asphalt"; int tier;
        final Part surface = new Part(true, false);
        final Part marks = new Part(false, true);
        boolean isEmpty() {return surface.isEmpty() && marks.isEmpty();}
    }

    /**
     * Each part is filled by exactly one builder: surface by `buildSurface`, struct by
     * `buildStructure`, marks by `buildMarks`.
     */
    final Part surface = new Part(true, false);
    final Part marks = new Part(false, true);
    final Part struct = new Part(false, true);
    final List<Patch> patches = new ArrayList<>();
    // Texture repeat length along the road; the right edge's u is width / TEX_M.
    static final double TEX_M = 4;
    static final double[] WHITE = {0.95, 0.95, 0.92}, YELLOW = {0.96, 0.80, 0.14};
    static final double[] CONCRETE = {0.66, 0.66, 0.64}, STEEL = {0.70, 0.70, 0.74};
    static final double RAIL_W = 0.13;            // width of each steel rail strip
    // Light direction for baked shading.
    private static final double LX = 0.40, LY = 0.80, LZ = 0.45;

    /**
     * Null until `build` passes its early checks; every builder dereferences these.
     */
    private Road r;
    private RoadCurve c;
    private Ctx ctx = new Ctx();
    /**
     * Empty until `build` fills them; `cutsM` and `exclM` come out of `merge` sorted and
     * non-overlapping, which `strip` depends on.
     */
    private List<double[]> cutsM = List.of(), exclM = List.of(), allowed = List.of();

    static RoadMesh build(Road r, RoadCurve c) {return build(r, c, null);}

    static RoadMesh build(Road r, RoadCurve c, Ctx ctx) {
        RoadMesh m = new RoadMesh();
        // With fewer than two curve samples or two junctions, all parts stay empty and no builder
        // runs.
        if (c.n < 2 || r.junctions.size() < 2) return m;
        m.r = r; m.c = c; m.ctx = ctx != null ? ctx : new Ctx();
        // Cuts alone decide where surface and structure exist.
        m.cutsM = merge(m.ctx.cuts, c.length);
        List<double[]> all = new ArrayList<>(m.ctx.cuts);
        all.addAll(m.ctx.clears);
        // Cuts and clears together decide where strip markings are left out.
        m.exclM = merge(all, c.length);
        // Cleared spans stay in `allowed`, so they keep their surface and deck.
        m.allowed = complement(m.cutsM, c.length);
        m.buildSurface();
        m.buildStructure();
        m.buildMarks();
        return m;
    }

    /** Sort & merge arc-length intervals, clamped to [0, len]. */
    static List<double[]> merge(List<double[]> in, double len) {
        List<double[]> l = new ArrayList<>();
        for (double[] iv : in) {
            double a = Math.max(0, iv[0]), b = Math.min(len, iv[1]);
            if (b - a > 1.0e-6) l.add(new double[] {a, b});
        }
        l.sort((p, q) -> Double.compare(p[0], q[0]));
        List<double[]> out = new ArrayList<>();
        for (double[] iv : l) {
            if (!out.isEmpty() && iv[0] <= out.get(out.size() - 1)[1] + 1.0e-6)
                out.get(out.size() - 1)[1] = Math.max(out.get(out.size() - 1)[1], iv[1]);
            else out.add(new double[] {iv[0], iv[1]});
        }
        return out;
    }

    /** The spans of [0,len] not covered by the merged intervals. */
    static List<double[]> complement(List<double[]> merged, double len) {
        List<double[]> out = new ArrayList<>();
        double pos = 0;
        for (double[] iv : merged) {
            if (iv[0] - pos > 1.0e-3) out.add(new double[] {pos, iv[0]});
            pos = Math.max(pos, iv[1]);
        }
        if (len - pos > 1.0e-3) out.add(new double[] {pos, len});
        return out;
    }

    private boolean inCut(double s) {
        // The 1e-6 slack makes a position exactly on a cut boundary count as cut.
        for (double[] iv : cutsM) if (s > iv[0] - 1.0e-6 && s < iv[1] + 1.0e-6) return true;
        return false;
    }

    /** Does span [a,b] overlap any excluded (cut or cleared) interval? */
    private boolean touchesExcl(double a, double b) {
        // Strict overlap: a span that only touches an interval's end does not count.
        for (double[] iv : exclM) if (b > iv[0] && a < iv[1]) return true;
        return false;
    }

    /** Carriageway width at arc s: the road's width, smoothly blended to the taper widths near the ends. */
    double widthAt(double s) {
        double w = r.width;
        double[] st = ctx.startTaper, en = ctx.endTaper;
        if (st != null && st[0] > 1e-6 && s < st[0])
            w = st[1] + (w - st[1]) * smooth(s / st[0]);
        if (en != null && en[0] > 1e-6 && c.length - s < en[0])
            w = en[1] + (w - en[1]) * smooth((c.length - s) / en[0]);
        return w;
    }

    /**
     * Clamped smoothstep 3t²-2t³, flat at both ends; t=0.25 gives 0.15625.
     */
    private static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /** Sorted, de-duplicated arc positions from a to b: the curve's own sample points in between,
     * plus extra points inside the taper zones. */
    private double[] samples(double a, double b) {
        Buf.D pts = new Buf.D();
        pts.add(a);
        for (int i = c.indexAt(a); i < c.n; i++) {
            double sv = c.s[i];
            if (sv > a + 1.0e-6 && sv < b - 1.0e-6) pts.add(sv);
            else if (sv >= b - 1.0e-6) break;
        }
        double[] st = ctx.startTaper, en = ctx.endTaper;
        if (st != null && st[0] > 1.0e-6)
            for (int k = 1; k < 8; k++) {
                double sv = st[0] * k / 8;
                if (sv > a + 1.0e-6 && sv < b - 1.0e-6) pts.add(sv);
            }
        if (en != null && en[0] > 1.0e-6)
            for (int k = 1; k < 8; k++) {
                double sv = c.length - en[0] * k / 8;
                if (sv > a + 1.0e-6 && sv < b - 1.0e-6) pts.add(sv);
            }
        pts.add(b);
        double[] all = pts.toArray();
        Arrays.sort(all);
        Buf.D out = new Buf.D();
        for (double v : all) if (out.n == 0 || v - out.last() > 1.0e-6) out.add(v);
        return out.toArray();
    }

    private void buildSurface() {
        for (double[] iv : allowed) {
            // One separate ribbon per allowed span; `base` keeps this span's quads from indexing
            // the previous one.
            double[] ss = samples(iv[0], iv[1]);
            int base = surface.nv;
            for (double sv : ss) {
                double[] f = c.frameAt(sv);
                // The frame is position in f[0..2] and horizontal tangent in f[3], f[4]; (tz, -tx)
                // is the sideways direction toward the u=0 edge.
                double nx = f[4], nz = -f[3];
                double w = widthAt(sv), hw = w / 2;
                // Left edge at u=0; rails stretch the texture across the full width.
                surface.vertex(f[0] + nx * hw, f[1], f[2] + nz * hw, 0, sv / TEX_M, 0, 0, 0);
                // For width 8 the right edge's u is 2, so the texture repeats twice across; v
                // repeats every TEX_M along the road.
                surface.vertex(f[0] - nx * hw, f[1], f[2] - nz * hw, r.kind.isRail() ? 1 : w / TEX_M, sv / TEX_M, 0, 0, 0);
            }
            for (int i = 0; i + 1 < ss.length; i++) {
                int a = base + 2 * i;
                // Vertices alternate left (even) and right (odd) per sample, so this joins left i,
                // right i, right i+1, left i+1.
                surface.quad(a, a + 1, a + 3, a + 2);
            }
        }
    }

    /**
     * Lambert term with a floor: faces turned away from the light keep 55% of base. An up-facing
     * normal gives d ≈ 0.8/√1.0025 ≈ 0.80, a factor of about 0.91. A zero normal returns base
     * unchanged.
     */
    static double shade(double nx, double ny, double nz, double base) {
        double l = Math.hypot(Math.hypot(nx, ny), nz);
        if (l < 1.0e-9) return base;
        double d = (nx * LX + ny * LY + nz * LZ) / (l * Math.sqrt(LX * LX + LY * LY + LZ * LZ));
        return base * (0.55 + 0.45 * Math.max(0, d));
    }

    private void buildStructure() {
        // The skirt is built only for a positive deck depth; pillars below are added either way.
        if (r.deck > 0) {
            for (double[] iv : allowed) {
                double[] ss = samples(iv[0], iv[1]);
                int n = ss.length;
                double[][] fr = new double[n][];
                double[] depth = new double[n];
                boolean any = false;
                for (int i = 0; i < n; i++) {
                    fr[i] = c.frameAt(ss[i]);
                    // Clamping to the height above y=0 keeps the skirt from going underground.
                    // With deck 1.5 and height 0.6 the depth is 0.6.
                    depth[i] = Math.min(r.deck, Math.max(0, fr[i][1])); // ramp at the land ends
                    if (depth[i] > 0.02) any = true;
                }
                // Spans lying wholly at ground level add no vertices.
                if (!any) continue;
                // Six vertices per sample (each wall top and bottom, plus the underside edges),
                // kept separate so each face carries its own flat shade.
                int[] wl = new int[n * 2], wr = new int[n * 2], bt = new int[n * 2];
                for (int i = 0; i < n; i++) {
                    double[] f = fr[i];
                    double nx = f[4], nz = -f[3], hw = widthAt(ss[i]) / 2;
                    double lx = f[0] + nx * hw, lz = f[2] + nz * hw, rx = f[0] - nx * hw, rz = f[2] - nz * hw;
                    double yt = f[1], yb = f[1] - depth[i];
                    double sl = shade(nx, 0, nz, 1), sr = shade(-nx, 0, -nz, 1), sb = shade(0, -1, 0, 1);
                    wl[2 * i] = struct.vertex(lx, yt, lz, 0, 0, CONCRETE[0] * sl, CONCRETE[1] * sl, CONCRETE[2] * sl);
                    wl[2 * i + 1] = struct.vertex(lx, yb, lz, 0, 0, CONCRETE[0] * sl, CONCRETE[1] * sl, CONCRETE[2] * sl);
                    wr[2 * i] = struct.vertex(rx, yt, rz, 0, 0, CONCRETE[0] * sr, CONCRETE[1] * sr, CONCRETE[2] * sr);
                    wr[2 * i + 1] = struct.vertex(rx, yb, rz, 0, 0, CONCRETE[0] * sr, CONCRETE[1] * sr, CONCRETE[2] * sr);
                    bt[2 * i] = struct.vertex(lx, yb, lz, 0, 0, CONCRETE[0] * sb, CONCRETE[1] * sb, CONCRETE[2] * sb);
                    bt[2 * i + 1] = struct.vertex(rx, yb, rz, 0, 0, CONCRETE[0] * sb, CONCRETE[1] * sb, CONCRETE[2] * sb);
                }
                for (int i = 0; i + 1 < n; i++) {
                    // Segments where both ends are at ground level get no faces, though their
                    // vertices were already added.
                    if (Math.max(depth[i], depth[i + 1]) <= 0.02) continue;
                    struct.quad(wl[2 * i], wl[2 * i + 1], wl[2 * i + 3], wl[2 * i + 2]);
                    // Listed in the opposite order to the left wall's, so the two walls get
                    // opposite winding.
                    struct.quad(wr[2 * i], wr[2 * i + 2], wr[2 * i + 3], wr[2 * i + 1]);
                    struct.quad(bt[2 * i], bt[2 * i + 1], bt[2 * i + 3], bt[2 * i + 2]);
                }
            }
        }
        // Junction pillars first, then automatic spacing fills the gaps.
        double[] pillarS = new double[r.junctions.size() + 64];
        int np = 0;
        for (int i = 0; i < r.junctions.size(); i++) {
            Road.Junction j = r.junctions.get(i);
            if (j.pillar == Road.Pillar.NONE) continue;
            // Junctions lower than 0.5 get no pillar.
            if (j.h < 0.5) continue; // too low for a pillar
            // Junction i's arc position, as the curve stores it.
            double sv = c.sJ[i];
            if (inCut(sv)) continue;
            addPillar(sv, j.pillar, j.pillarSize);
            if (np < pillarS.length) pillarS[np++] = sv;
        }
        if (r.autoPillar != Road.Pillar.NONE && r.autoPillarSpacing >= 3) {
            // Example with length 100 and spacing 20: candidates at 20, 40, 60 and 80. 100 is
            // rejected because it is not below 100 - 6. Spacings under 3 turn auto pillars off.
            for (double sv = r.autoPillarSpacing; sv < c.length - r.autoPillarSpacing * 0.3; sv += r.autoPillarSpacing) {
                double[] f = c.frameAt(sv);
                // Skips low spans, cut spans, and anything within 3 of a junction pillar.
                if (f[1] < 1.0 || inCut(sv)) continue;
                boolean near = false;
                for (int q = 0; q < np; q++) if (Math.abs(pillarS[q] - sv) < 3.0) {near = true; break;}
                if (near) continue;
                addPillar(sv, r.autoPillar, r.autoPillarSize);
            }
        }
    }

    /**
     * Pillars stand from y=0 up to the deck underside. With height 6 and deck 1.2 the top is 4.8,
     * and a top below 0.30 adds nothing. The half-size never drops below 0.10. ROUND makes 14
     * flat-shaded side faces with no caps. WALL reaches 45% of the width to each side, 90% in
     * total. Any other type adds nothing.
     */
    private void addPillar(double sv, Road.Pillar type, double size) {
        double[] f = c.frameAt(sv);
        double top = f[1] - Math.min(r.deck, Math.max(0, f[1]));
        if (top < 0.30) return;
        double tx = f[3], tz = f[4], nx = tz, nz = -tx, h = Math.max(0.20, size) / 2;
        switch (type) {
            case ROUND -> {
                int seg = 14;
                for (int k = 0; k < seg; k++) {
                    double a0 = Math.PI * 2 * k / seg, a1 = Math.PI * 2 * (k + 1) / seg;
                    double am = (a0 + a1) / 2, sh = shade(Math.cos(am), 0, Math.sin(am), 1);
                    double col0 = 0.60 * sh, col1 = 0.60 * sh, col2 = 0.58 * sh;
                    int v0 = struct.vertex(f[0] + Math.cos(a0) * h, 0, f[2] + Math.sin(a0) * h, 0, 0, col0, col1, col2);
                    int v1 = struct.vertex(f[0] + Math.cos(a1) * h, 0, f[2] + Math.sin(a1) * h, 0, 0, col0, col1, col2);
                    int v2 = struct.vertex(f[0] + Math.cos(a1) * h, top, f[2] + Math.sin(a1) * h, 0, 0, col0, col1, col2);
                    int v3 = struct.vertex(f[0] + Math.cos(a0) * h, top, f[2] + Math.sin(a0) * h, 0, 0, col0, col1, col2);
                    struct.quad(v0, v1, v2, v3);
                }
            }
            case SQUARE -> addBox(f[0], f[2], tx, tz, nx, nz, h, h, top);
            case WALL -> addBox(f[0], f[2], tx, tz, nx, nz, h, widthAt(sv) * 0.45, top);
            default -> {}
        }
    }

    /**
     * Builds four side faces of a box centred on (cx, cz), with half-extents hu along (ux, uz) and
     * hv along (vx, vz). Each face is shaded by the direction from the centre to its edge
     * midpoint. There is no top or bottom face.
     */
    private void addBox(double cx, double cz, double ux, double uz, double vx, double vz,
                        double hu, double hv, double top) {
        double[][] corner = {{-hu, -hv}, {hu, -hv}, {hu, hv}, {-hu, hv}};
        for (int k = 0; k < 4; k++) {
            double[] a = corner[k], b = corner[(k + 1) % 4];
            double ax = cx + ux * a[0] + vx * a[1], az = cz + uz * a[0] + vz * a[1];
            double bx = cx + ux * b[0] + vx * b[1], bz = cz + uz * b[0] + vz * b[1];
            double nxm = (ax + bx) / 2 - cx, nzm = (az + bz) / 2 - cz, sh = shade(nxm, 0, nzm, 1);
            int v0 = struct.vertex(ax, 0, az, 0, 0, 0.60 * sh, 0.60 * sh, 0.58 * sh);
            int v1 = struct.vertex(bx, 0, bz, 0, 0, 0.60 * sh, 0.60 * sh, 0.58 * sh);
            int v2 = struct.vertex(bx, top, bz, 0, 0, 0.60 * sh, 0.60 * sh, 0.58 * sh);
            int v3 = struct.vertex(ax, top, az, 0, 0, 0.60 * sh, 0.60 * sh, 0.58 * sh);
            struct.quad(v0, v1, v2, v3);
        }
    }

    /** One marking strip over [s0,s1], laterally at frac*width + abs, skipping excluded spans. */
    private void strip(double s0, double s1, double frac, double abs, double w, double[] col) {
        double pos = s0;
        for (double[] iv : exclM) {
            if (iv[1] <= pos) continue;
            if (iv[0] >= s1) break;
            if (iv[0] > pos) stripRaw(pos, Math.min(iv[0], s1), frac, abs, w, col);
            pos = Math.max(pos, iv[1]);
            if (pos >= s1) return;
        }
        if (s1 - pos > 1.0e-4) stripRaw(pos, s1, frac, abs, w, col);
    }

    /**
     * Pieces shorter than 1e-4 are skipped. The offset is recomputed per sample, so strips follow
     * the tapers. `prevL` at -1 marks the first sample, which has no quad yet.
     */
    private void stripRaw(double s0, double s1, double frac, double abs, double w, double[] col) {
        if (s1 - s0 < 1.0e-4) return;
        int prevL = -1, prevR = -1;
        double[] ss = samples(s0, s1);
        for (double sv : ss) {
            double[] f = c.frameAt(sv);
            double nx = f[4], nz = -f[3];
            double off = frac * widthAt(sv) + abs;
            double cxp = f[0] + nx * off, czp = f[2] + nz * off;
            int l = marks.vertex(cxp + nx * w / 2, f[1], czp + nz * w / 2, 0, 0, col[0], col[1], col[2]);
            int rr = marks.vertex(cxp - nx * w / 2, f[1], czp - nz * w / 2, 0, 0, col[0], col[1], col[2]);
            if (prevL >= 0) marks.quad(prevL, prevR, rr, l);
            prevL = l;
            prevR = rr;
        }
    }

    /**
     * Dashes start at dash/2 and repeat every dash+gap, and each must end by length - 0.5. With
     * dash 2.5, gap 5 and length 20 they start at 1.25, 8.75 and 16.25. Each dash still goes
     * through `strip`, so excluded spans cut it short.
     */
    private void dashed(double frac, double abs, double w, double[] col, double dash, double gap) {
        for (double a = dash * 0.5; a + dash <= c.length - 0.5; a += dash + gap)
            strip(a, a + dash, frac, abs, w, col);
    }

    /**
     * Rails use `stripRaw` over allowed spans, so they skip cuts but run through cleared spans.
     */
    private void railSteel() {
        double g = r.kind.gauge() / 2;
        for (double[] iv : allowed) {
            stripRaw(iv[0], iv[1], 0, g, RAIL_W, STEEL);
            stripRaw(iv[0], iv[1], 0, -g, RAIL_W, STEEL);
        }
    }

    /** Stop line across the road at arc s. Two-way roads get it on one half only (negative offsets
     * when forward, positive otherwise); one-way roads get it across the full width, forward only. */
    private void stopLine(double s, boolean forward) {
        double[] f = c.frameAt(s);
        double nx = f[4], nz = -f[3], tx = f[3], tz = f[4];
        double hw = widthAt(s) / 2, lo, hi;
        if (r.direction == Road.Direction.ONE_WAY) {
            if (!forward) return;
            lo = -hw + 0.25;
            hi = hw - 0.25;
        } else if (forward) {
            lo = -hw + 0.25;
            hi = -0.18;
        } else {
            lo = 0.18;
            hi = hw - 0.25;
        }
        if (hi - lo < 0.3) return; // too narrow for a line on this side
        double h = 0.20;
        int a = marks.vertex(f[0] + nx * lo - tx * h, f[1], f[2] + nz * lo - tz * h, 0, 0, WHITE[0], WHITE[1], WHITE[2]);
        int b = marks.vertex(f[0] + nx * hi - tx * h, f[1], f[2] + nz * hi - tz * h, 0, 0, WHITE[0], WHITE[1], WHITE[2]);
        int d = marks.vertex(f[0] + nx * hi + tx * h, f[1], f[2] + nz * hi + tz * h, 0, 0, WHITE[0], WHITE[1], WHITE[2]);
        int e = marks.vertex(f[0] + nx * lo + tx * h, f[1], f[2] + nz * lo + tz * h, 0, 0, WHITE[0], WHITE[1], WHITE[2]);
        marks.quad(a, b, d, e);
    }

    private void buildMarks() {
        // Rail kinds get only the two rails, never lane paint, arrows, crosswalks or stop lines.
        if (r.kind.isRail()) {
            railSteel();
            return;
        } // rails are parallel steel — no lane paint, no arrows, no crosswalks
        if (r.kind.vehicular() || r.width >= 3) {
            int L = Math.max(1, r.lanes);
            boolean two = r.direction == Road.Direction.TWO_WAY;
            if (L >= 2) {
                // The middle divider j = L/2 gets the centre style. With L=4 the dividers sit at
                // -0.25, 0 and 0.25, and 0 is the centre. With L=3 the centre style lands at -1/6.
                // On one-way roads mid is -1, so every divider is dashed.
                int mid = two ? L / 2 : -1;
                for (int j = 1; j < L; j++) {
                    double frac = -0.5 + (double) j / L;
                    if (j == mid) centerStyle(frac);
                    else dashed(frac, 0, 0.12, WHITE, 2.5, 5.0);
                }
            } else if (two) centerStyle(0);
            if (r.edgeLines && r.width >= 2.4) {
                // Edge lines sit 0.30 inside each edge and follow the tapered width.
                strip(0, c.length, 0.5, -0.30, 0.12, WHITE);
                strip(0, c.length, -0.5, 0.30, 0.12, WHITE);
            }
            if (r.direction == Road.Direction.ONE_WAY && r.kind.vehicular()) arrows(L);
        }
        // Crosswalks and stop lines do not check cleared spans; crosswalks do not check cuts
        // either.
        for (Road.Crosswalk cw : r.crosswalks) crosswalk(cw);
        for (double[] st : ctx.stops) if (r.kind.vehicular() && !inCut(st[0])) stopLine(st[0], st[1] > 0);
    }

    /**
     * DOUBLE draws two yellow lines centred 0.13 either side of frac, leaving a 0.15 gap. Centre
     * styles not listed draw nothing.
     */
    private void centerStyle(double frac) {
        switch (r.center) {
            case SOLID -> strip(0, c.length, frac, 0, 0.14, WHITE);
            case DOUBLE -> {
                strip(0, c.length, frac, 0.13, 0.11, YELLOW);
                strip(0, c.length, frac, -0.13, 0.11, YELLOW);
            }
            case DASHED -> dashed(frac, 0, 0.14, WHITE, 3.0, 6.0);
            default -> {}
        }
    }

    /**
     * One arrow per lane, centred in that lane, every 35 from s=8 while s+3.4 < length-4. A
     * 50-long road gets only s=8, because at 43 the test 46.4 < 46 fails. The exclusion test
     * covers s-0.2 to s+3.5, a margin round the arrow's 3.3 extent.
     */
    private void arrows(int lanes) {
        for (int l = 0; l < lanes; l++) {
            double frac = -0.5 + (l + 0.5) / lanes;
            for (double s = 8; s + 3.4 < c.length - 4; s += 35) {
                if (touchesExcl(s - 0.2, s + 3.5)) continue; // not on an excluded span
                arrow(s + 1.65, frac * widthAt(s + 1.65));
            }
        }
    }

    /**
     * A shaft 0.26 wide from 1.65 behind the centre to 0.35 ahead, then a head 1.1 wide tapering
     * to a tip 1.65 ahead, pointing along the curve tangent.
     */
    private void arrow(double sc, double off) {
        double[] f = c.frameAt(sc);
        double tx = f[3], tz = f[4], nx = tz, nz = -tx;
        double cx = f[0] + nx * off, cz = f[2] + nz * off;
        double y = f[1];
        int a = pt(cx, cz, y, tx, tz, nx, nz, -1.65, -0.13);
        int b = pt(cx, cz, y, tx, tz, nx, nz, 0.35, -0.13);
        int d = pt(cx, cz, y, tx, tz, nx, nz, 0.35, 0.13);
        int e = pt(cx, cz, y, tx, tz, nx, nz, -1.65, 0.13);
        marks.quad(a, b, d, e);
        int h0 = pt(cx, cz, y, tx, tz, nx, nz, 0.35, -0.55);
        int h1 = pt(cx, cz, y, tx, tz, nx, nz, 0.35, 0.55);
        int h2 = pt(cx, cz, y, tx, tz, nx, nz, 1.65, 0);
        marks.tri(h0, h1, h2);
    }

    /**
     * Maps a local point (a along the tangent, b sideways) to world space and adds it as a white
     * vertex.
     */
    private int pt(double cx, double cz, double y, double tx, double tz, double nx, double nz, double a, double b) {
        return marks.vertex(cx + tx * a + nx * b, y, cz + tz * a + nz * b, 0, 0, WHITE[0], WHITE[1], WHITE[2]);
    }

    /**
     * Bars 0.5 wide on a 1.0 pitch, centred across the road, each cw.length long around the
     * crossing point. Example with width 8: span 7.3 gives floor(7.8) = 7 bars over 6.5, running
     * from -3.25 to 3.25.
     */
    private void crosswalk(Road.Crosswalk cw) {
        double sc = c.sOf(cw.seg, cw.u);
        double[] f = c.frameAt(sc);
        double tx = f[3], tz = f[4], nx = tz, nz = -tx, y = f[1];
        double hw = widthAt(sc) / 2;
        double span = Math.max(0.5, 2 * (hw - 0.35));
        int bars = Math.max(1, (int) Math.floor((span + 0.5) / 1.0));
        double used = bars * 0.5 + (bars - 1) * 0.5, start = -used / 2;
        double half = cw.length / 2;
        for (int k = 0; k < bars; k++) {
            double b0 = start + k * 1.0, b1 = b0 + 0.5;
            int a = pt(f[0], f[2], y, tx, tz, nx, nz, -half, b0);
            int b = pt(f[0], f[2], y, tx, tz, nx, nz, half, b0);
            int d = pt(f[0], f[2], y, tx, tz, nx, nz, half, b1);
            int e = pt(f[0], f[2], y, tx, tz, nx, nz, -half, b1);
            marks.quad(a, b, d, e);
        }
    }
}
