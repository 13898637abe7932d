/*
 * Turns a TerrainParams into a TerrainData for a square map: a heightmap, water surface, river
 * polylines and per-vertex colours, all on an (n+1)^2 vertex grid stored row by row. The
 * constructor precomputes the noise fields, coast and landform thresholds and the blurred landform
 * masks that heightAt reads. run then calls the stages in a fixed order: relief, the coastal and
 * slope caps, erosion on a coarse grid, hydrology, river carving, water and materials. The Hydro
 * result of hydrology feeds the river, water and material stages. Progress is reported through
 * stage and sub, and a cancelled Progress aborts the run with a CancellationException.
 */
package map3d;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

/**
 * Procedural terrain synthesis engine (pure Java, no UI dependencies).
 *
 * <p>Pipeline: (1) domain-warped noise -> landform regions (plains / hills / mountains)
 * -> relief, shaped by a coast field in continent mode, (2) coast and slope limiting,
 * (3) drop-based hydraulic erosion on a coarse grid, (4) priority-flood hydrology
 * (lakes, flow directions, flow accumulation), (5) river network carved into the
 * heightmap, (6) water surface, (7) slope/altitude/waterline material colours.
 *
 * <p>Generation is deterministic for given params and resolution.
 */
public final class TerrainGenerator {

    /**
     * Callback for progress and cancellation. update receives a fraction in 0..1 and a stage key,
     * or null for updates inside a stage. cancelled is polled between stages and during long
     * loops.
     */
    public interface Progress {
        void update(double fraction, String stage);
        default boolean cancelled() { return false; }
    }

    /**
     * No-op progress used when the caller passes null, so the stages never need a null check.
     */
    private static final Progress NONE = new Progress() {
        @Override public void update(double f, String s) {}
    };

    /**
     * Upper bound on the grid used for erosion and hydrology; run uses min(n, SIM), so a 1024-quad
     * map is simulated on 512 quads.
     */
    static final int SIM = 512;            // flow/erosion grid resolution
    static final double MAX_SLOPE_DEG = 55.0; // terrain slope cap
    static final double COAST_SLOPE_DEG = 33.0; // slope cap rising from the waterline
    public static final int PREVIEW_RES = 512; // live-preview grid

    private final TerrainParams p;
    /**
     * Vertex arrays hold (n+1)^2 entries, and vertex (i, j) sits at index j*(n+1)+i.
     */
    private final int n;            // quad count per side
    private final double size;      // map size (m)
    private final double cell;      // quad size (m)
    private final Progress pr;

    /**
     * Each noise field is seeded with seed*31 plus its own offset from 1 to 8, so the fields are
     * decorrelated yet reproducible.
     */
    private final TerrainNoise warpN, regionN, plainsN, hillsN, mountN, detailN, coastN, matN;

    private final double regionScale;     // landform region feature size (km)
    private final double coastThreshold;  // coast field value separating land/ocean
    private final double coastBand;       // half-width of the coastline band
    private final double reliefRamp;      // distance (m) over which inland relief ramps up
    /**
     * Stored on an (MG+1)^2 vertex grid and sampled through bilinear with MG quads.
     */
    private final float[] mountMask;      // MG-grid blurred landform masks (0..1)
    private final float[] hillMask;
    /**
     * Null unless the map is in continent mode; heightAt reads it only in that mode.
     */
    private final float[] inland;         // MG grid 0..1 inland factor
    private static final int MG = 256;    // mask grid resolution
    private static final double RAMP_DEG = 20.0; // slope used to feather the masks
    private final double mLo, mHi, hLo, hHi; // region-value thresholds from coverage quantiles
    /**
     * Starts at 1 and is replaced in the constructor before any continent-mode regionValue call
     * divides by it.
     */
    private double coastSpread = 1;       // coast field spread (normalises the coast bias)
    private static final double INLAND_BIAS = 0.45; // weight of the coast field in the region value
    /**
     * Written by stage and read by sub to map a stage-local fraction onto the overall progress
     * bar.
     */
    private double fracBase, fracSpan;    // sub-stage progress window
    /**
     * Set by carveRivers and reported in the stats; it stays 0 when rivers are off.
     */
    private int mainRivers;
    private int tributaryCount;

    private TerrainGenerator(TerrainParams params, int resolution, Progress pr) {
        // Cell size follows from the sanitized map size, e.g. a 10 000 m map at resolution 1000
        // gives 10 m quads.
        this.p = params.copy().sanitize();
        this.n = resolution;
        this.size = p.sizeM();
        this.cell = size / resolution;
        this.pr = pr == null ? NONE : pr;

        long s = p.seed;
        warpN = new TerrainNoise(s * 31 + 1);
        regionN = new TerrainNoise(s * 31 + 2);
        plainsN = new TerrainNoise(s * 31 + 3);
        hillsN = new TerrainNoise(s * 31 + 4);
        mountN = new TerrainNoise(s * 31 + 5);
        detailN = new TerrainNoise(s * 31 + 6);
        coastN = new TerrainNoise(s * 31 + 7);
        matN = new TerrainNoise(s * 31 + 8);

        // Region scale follows the enabled hill/mountain feature sizes (plains as fallback)
        double sizeKm = p.sizeKm;
        double feat = 0, cnt = 0;
        if (p.mountains) { feat += p.mountainsSizeMaxKm; cnt += 1; }
        if (p.hills) { feat += p.hillsSizeMaxKm; cnt += 1; }
        if (cnt == 0) { feat = p.plainsSizeMaxKm; cnt = 1; }
        // Mean enabled feature size times 2.5, clamped to [0.5, max(0.5, 0.7 * map km)]. For
        // example, mountains at 4 km and hills at 2 km give 3 * 2.5 = 7.5 km, which an 8 km map
        // caps at 5.6 km.
        regionScale = clamp(feat / cnt * 2.5, 0.5, Math.max(0.5, sizeKm * 0.7));

        double cM = p.mountains ? p.mountainsCoverage : 0;
        double cH = p.hills ? p.hillsCoverage : 0;
        double cP = p.plains ? p.plainsCoverage : 0;
        double tot = cM + cH + cP;
        // With every landform disabled, plains take the whole coverage so the quantiles below stay
        // defined.
        if (tot <= 0) { cP = 1; tot = 1; }
        // Thresholds come from quantiles of a coarse 96^2 sample of the coast field
        // and the region value, so they match the requested coverages.
        double[] sel = new double[96 * 96];
        double[] cst = new double[96 * 96];
        for (int j = 0; j < 96; j++) for (int i = 0; i < 96; i++) {
            double x = -size / 2 + (i + 0.5) * size / 96, z = -size / 2 + (j + 0.5) * size / 96;
            cst[j * 96 + i] = coastField(x, z);
        }
        double[] csort = cst.clone(); java.util.Arrays.sort(csort);
        // The threshold sits at the (1 - land%) quantile, so about landCoverage percent of the
        // samples lie above it; 40 % land uses the 0.6 quantile.
        coastThreshold = quantile(csort, 1.0 - p.landCoverage / 100.0);
        // Roughness 0 gives 0.15 and roughness 1 gives 0.05 of the interquartile range.
        double cdead = 0.05 + 0.10 * (1.0 - p.coastRoughness); // smoother coasts get a wider transition band
        // The band is a fraction of the interquartile spread of the coast field, never narrower
        // than 0.004.
        coastBand = Math.max(0.004, (quantile(csort, 0.75) - quantile(csort, 0.25)) * cdead);
        // The 10–90 % spread of the field; the floor keeps the division in regionValue finite on a
        // flat field.
        coastSpread = Math.max(1e-6, quantile(csort, 0.9) - quantile(csort, 0.1));
        // This pass must come after coastThreshold and coastSpread are set, because regionValue
        // reads them in continent mode; it reuses the cached coast values instead of recomputing
        // them.
        for (int j = 0; j < 96; j++) for (int i = 0; i < 96; i++) {
            double x = -size / 2 + (i + 0.5) * size / 96, z = -size / 2 + (j + 0.5) * size / 96;
            sel[j * 96 + i] = regionValue(x, z, cst[j * 96 + i]);
        }
        double[] sorted = sel.clone(); java.util.Arrays.sort(sorted);
        // Coverages are turned into quantile positions, e.g. mountains 20, hills 30 and plains 50
        // give qm = 0.8 and qh = 0.5. The top 20 % of region values then lean to mountains, with
        // transition bands at the 0.58–0.90 quantiles for mountains and 0.35–0.60 for hills.
        double qm = 1.0 - cM / tot, qh = 1.0 - (cM + cH) / tot;
        // Disabled landforms get thresholds above any region value
        mLo = cM <= 0 ? 9 : quantile(sorted, qm - 0.22);
        mHi = cM <= 0 ? 10 : quantile(sorted, qm + 0.10);
        hLo = cH <= 0 ? 9 : quantile(sorted, qh - 0.15);
        hHi = cH <= 0 ? 10 : quantile(sorted, qh + 0.10);

        // Horizontal distance needed to climb to the highest peak at 36 degrees
        double peak = Math.max(p.plains ? p.plainsMaxM : 0,
                Math.max(p.hills ? p.hillsMaxM : 0, p.mountains ? p.mountainsMaxM : 0));
        // A 2000 m peak needs about 2000 / tan 36° ≈ 2750 m of run-up; the ramp is never shorter
        // than 400 m.
        reliefRamp = Math.max(400, peak / Math.tan(Math.toRadians(36.0)));

        // Landform coverage masks on a coarse grid, blurred over the distance needed to
        // reach the landform's height at RAMP_DEG, then normalized so the strongest
        // point reaches 1.
        mountMask = new float[(MG + 1) * (MG + 1)];
        hillMask = new float[mountMask.length];
        // Masks are sampled at grid vertices; passing NaN makes regionValue compute the coast
        // field itself.
        for (int j = 0; j <= MG; j++) for (int i = 0; i <= MG; i++) {
            double x = -size / 2 + i * size / MG, z = -size / 2 + j * size / MG;
            double sv = regionValue(x, z, Double.NaN);
            mountMask[j * (MG + 1) + i] = p.mountains ? (float) smoother(mLo, mHi, sv) : 0;
            hillMask[j * (MG + 1) + i] = p.hills ? (float) smoother(hLo, hHi, sv) : 0;
        }
        double gcell = size / MG;
        double mAmp = p.mountains ? p.mountainsMaxM : 0, hAmp = p.hills ? p.hillsMaxM : 0;
        // The blur radius in grid cells is half the run needed to climb the landform's maximum
        // height at RAMP_DEG. For example, 1500 m mountains on a 16 km map (62.5 m cells) give
        // 1500 / 0.364 * 0.5 / 62.5 ≈ 33 cells.
        blur(mountMask, MG + 1, mAmp / Math.tan(Math.toRadians(RAMP_DEG)) * 0.5 / gcell);
        blur(hillMask, MG + 1, hAmp / Math.tan(Math.toRadians(RAMP_DEG)) * 0.5 / gcell);
        // Blurring lowers the peaks of small regions; normalizing lifts the strongest point back
        // to 1 unless the mask is nearly empty.
        normalize(mountMask);
        normalize(hillMask);

        // Inland factor for continents: 0 at the coastline, rising to 1 over reliefRamp
        // metres of distance from the sea (distance transform of the coast field).
        if (p.mode == TerrainParams.Mode.CONTINENT) {
            inland = new float[(MG + 1) * (MG + 1)];
            for (int j = 0; j <= MG; j++) for (int i = 0; i <= MG; i++) {
                double x = -size / 2 + i * size / MG, z = -size / 2 + j * size / MG;
                // Sea vertices seed the transform at 0 and land at infinity, so the chamfer with
                // slope 1 yields the distance to the sea in metres.
                inland[j * (MG + 1) + i] = coastField(x, z) < coastThreshold ? 0f : Float.POSITIVE_INFINITY;
            }
            chamfer(inland, MG + 1, (float) gcell, 1f);
            for (int i = 0; i < inland.length; i++) {
                // Maps a distance of 0..reliefRamp to 0..1; an infinite distance (no sea at all)
                // clamps to 1.
                inland[i] = (float) smoother(0, reliefRamp, inland[i]);
            }
            // Softens the stepped distance field with a radius of 35 % of the ramp, expressed in
            // grid cells.
            blur(inland, MG + 1, reliefRamp * 0.35 / gcell);
        } else {
            inland = null;
        }
    }

    // --- Region classification: domain-warped value noise -> landform ---

    private double[] warp(double qx, double qz) {
        // Offsets the sample point in km by noise with a wavelength of 1.5 × regionScale and an
        // amplitude of 0.35 × regionScale. The constant offsets keep the x and z displacements
        // uncorrelated.
        double ws = regionScale * 1.5, amp = regionScale * 0.35;
        return new double[]{
                qx + amp * warpN.fbm(qx / ws + 3.1, qz / ws - 7.7, 3, 2.0, 0.5),
                qz + amp * warpN.fbm(qx / ws - 5.3, qz / ws + 1.9, 3, 2.0, 0.5)};
    }

    /** Coast field: radial falloff from the map centre plus noise whose weight grows
     *  with coast roughness. High values = land. */
    private double coastField(double x, double z) {
        // Coordinates are scaled to -1..1 across the map. r mixes round and square distance, so
        // fall is 1 at the centre, 0 at an edge midpoint and -0.5 at a corner (r² = 1.5).
        double nx = x / (size / 2), nz = z / (size / 2);
        double r = Math.sqrt(0.5 * nx * nx + 0.5 * nz * nz + 0.5 * Math.max(nx * nx, nz * nz));
        double fall = 1 - r * r;
        // Bays/headlands scale with the map size
        double cs = size / 1000.0 * 0.35;
        double rough = p.coastRoughness;
        // Rougher coasts use more octaves (3 up to 7) and a higher persistence (0.45 up to 0.60).
        double nz1 = coastN.fbm(x / 1000 / cs, z / 1000 / cs, 3 + (int) Math.round(rough * 4),
                2.1, 0.45 + 0.15 * rough);
        // At roughness 0 the falloff dominates (weights 1 and 0.3); at roughness 1 the noise
        // dominates (weights 0.45 and 1.0).
        return fall * (1 - 0.55 * rough) + nz1 * (0.3 + 0.7 * rough);
    }

    /**
     * Region value that chooses the landform: warped fbm, plus a coast bias in continent mode so
     * that inland points lean toward higher landforms. A NaN coastV means the coast field is
     * computed here.
     */
    private double regionValue(double x, double z, double coastV) {
        double[] wq = warp(x / 1000.0, z / 1000.0);
        double sv = regionN.fbm(wq[0] / regionScale, wq[1] / regionScale, 3, 2.0, 0.5);
        if (p.mode == TerrainParams.Mode.CONTINENT) {
            double c = Double.isNaN(coastV) ? coastField(x, z) : coastV;
            // The bias is capped at ±INLAND_BIAS; a point half a spread above the threshold gets
            // +0.225.
            sv += INLAND_BIAS * clamp((c - coastThreshold) / coastSpread, -1, 1);
        }
        return sv;
    }

    // --- Public entry points ---

    public static TerrainData generate(TerrainParams params, Progress pr) {
        // Full generation uses the resolution stored in the parameters, while the preview entry
        // points take it as an argument.
        TerrainParams q = params.copy().sanitize();
        return new TerrainGenerator(q, q.resolution, pr).run(false);
    }

    public static TerrainData preview(TerrainParams params, int res) {
        // Without a progress callback the run reports to NONE and cannot be cancelled.
        return new TerrainGenerator(params, res, null).run(true);
    }

    public static TerrainData preview(TerrainParams params, int res, Progress pr) {
        return new TerrainGenerator(params, res, pr).run(true);
    }

    /**
     * Starts a progress window: later sub(f) calls report base + span * f. For example,
     * stage(0.40, 0.18) followed by sub(0.5) reports 0.49.
     */
    private void stage(double base, double span, String key) {
        if (pr.cancelled()) throw new java.util.concurrent.CancellationException();
        fracBase = base;
        fracSpan = span;
        pr.update(base, key);
    }

    /**
     * Fractions outside 0..1 are clamped so a stage never reports beyond its window.
     */
    private void sub(double f) {
        if (pr.cancelled()) throw new java.util.concurrent.CancellationException();
        pr.update(fracBase + fracSpan * Math.max(0, Math.min(1, f)), null);
    }

    /**
     * Runs the stages in order on a fresh TerrainData; the steps depend on each other, since
     * hydrology needs the eroded sim grid and water needs the river surfaces.
     */
    private TerrainData run(boolean preview) {
        long t0 = System.nanoTime();
        TerrainData t = new TerrainData(n, size);
        t.waterLevel = p.waterLevelM;
        t.hasWater = p.water;
        t.paramsSignature = p.signature();

        int vn = n + 1;
        // 1. Base relief
        stage(0, 0.40, "relief");
        relief(t.h);
        // 1a. Land may rise from the waterline at most COAST_SLOPE_DEG
        if (p.water) {
            // Underwater vertices seed a cone at the water level that rises tan 33° ≈ 0.65 m per
            // metre; land above the cone is cut down to it.
            float wl0 = (float) p.waterLevelM;
            float[] cone = new float[t.h.length];
            for (int i = 0; i < cone.length; i++) {
                cone[i] = t.h[i] < wl0 ? wl0 : Float.POSITIVE_INFINITY;
            }
            chamfer(cone, n + 1, (float) cell, (float) Math.tan(Math.toRadians(COAST_SLOPE_DEG)));
            for (int i = 0; i < t.h.length; i++) if (t.h[i] > cone[i]) t.h[i] = cone[i];
        }
        // 2. Slope cap
        limitSlope(t.h);
        // 3. Coarse sim grid for erosion + hydrology
        int S = Math.min(n, SIM);
        // At or below SIM quads the heightmap is cloned; above it, it is bilinearly resampled to S
        // quads.
        float[] sim = (n == S) ? t.h.clone() : resample(t.h, n, S);
        // 4. Hydraulic erosion (sim grid)
        if (p.erosion && p.erosionStrength > 0) {
            stage(0.40, 0.18, "erosion");
            // erode adds its deltas to t.h and leaves sim holding the eroded heights in metres,
            // and hydrology then routes on that surface.
            erode(t.h, sim, S);
        }
        // Deposits can raise vertices beside steep ground, so the slope cap is applied again after
        // erosion.
        if (p.erosion && p.erosionStrength > 0) limitSlope(t.h);
        // 5. Hydrology
        stage(0.58, 0.12, "hydrology");
        Hydro hy = hydrology(sim, S);
        // 6+7. Rivers: routing + carving
        stage(0.70, 0.12, "rivers");
        // An empty array tells water that no river surfaces exist.
        float[] channelW = new float[0];
        if (p.water && p.rivers) channelW = carveRivers(t, hy);
        // 8. Water surface
        stage(0.82, 0.04, "water");
        water(t, hy, channelW);
        // 9. Materials/colors
        stage(0.86, 0.12, "materials");
        materials(t, hy);

        t.computeRange();
        int land = 0;
        // A vertex counts as land when it has no water or the water does not lie above the ground.
        for (int i = 0; i < t.h.length; i++) if (Float.isNaN(t.w[i]) || t.w[i] <= t.h[i]) land++;
        // Rounded to tenths of a percent, e.g. 6543 land vertices of 10000 give 65.4.
        t.stats.put("landPercent", (double) Math.round(land * 1000.0 / t.h.length) / 10.0);
        t.stats.put("minHeightM", Math.round(t.minH));
        t.stats.put("maxHeightM", Math.round(t.maxH));
        t.stats.put("rivers", mainRivers);
        t.stats.put("tributaries", tributaryCount);
        t.stats.put("lakes", hy.lakeCount);
        t.stats.put("resolution", n);
        t.stats.put("cellM", (double) Math.round(cell * 100.0) / 100.0);
        // Nanoseconds divided by 1e8 and rounded, then divided by 10, give seconds to one decimal
        // place.
        t.stats.put("seconds", (double) Math.round((System.nanoTime() - t0) / 1e8) / 10.0);
        pr.update(1, "done");
        return t;
    }

    // --- 1. Base relief ---

    /** Clamp the slope between neighbouring vertices to MAX_SLOPE_DEG (only lowers). */
    private void limitSlope(float[] h) {
        // On a copy, the chamfer gives each vertex the lowest neighbour height plus distance × tan
        // 55° (about 1.43 m per metre). Taking the minimum can only lower vertices.
        float[] lim = h.clone();
        chamfer(lim, n + 1, (float) cell, (float) Math.tan(Math.toRadians(MAX_SLOPE_DEG)));
        for (int i = 0; i < h.length; i++) h[i] = Math.min(h[i], lim[i]);
    }

    /** Terrain height (m) at world coordinates x, z (m, centred on the map). */
    double heightAt(double x, double z) {
        // Region and noise lookups work in km, while the detail noise and coast field use metres.
        double qx = x / 1000.0, qz = z / 1000.0;
        double[] wq = warp(qx, qz);
        regionN.fbm(wq[0] / regionScale, wq[1] / regionScale, 3, 2.0, 0.5);
        // Maps world x and z from -size/2..size/2 onto mask grid coordinates 0..MG.
        double gi = ((x + size / 2) / size) * MG, gj = ((z + size / 2) / size) * MG;
        // Landform weights from the feathered masks; hills reach at least the mountain weight
        double wM = p.mountains ? bilinear(mountMask, MG, gi, gj) : 0;
        double wH = p.hills ? Math.max(bilinear(hillMask, MG, gi, gj), wM) : 0;
        // Plains pattern wavelength tied to plain size: large plains read as expanses.
        double base = (p.plains ? p.plainsSizeMaxKm : 2) * 2.0;
        int octP = TerrainNoise.octavesFor(p.plains ? p.plainsSizeMaxKm : 2,
                p.plains ? p.plainsSizeMinKm : 0.5);
        // Rescales the fbm around 0.5 to weight the plains height band lo..hi.
        double vP = 0.5 + 0.5 * plainsN.fbm(wq[0] / base, wq[1] / base, octP, 2.0, 0.5);
        // Disabled plains still get a low 5–15 m floor so the other landforms sit on something.
        double lo = p.plains ? p.plainsMinM : 5, hi = p.plains ? p.plainsMaxM : 15;
        double land = lo + (hi - lo) * vP;

        if (wH > 1e-4) {
            // Hills: billow noise scaled into the hills height band
            int oct = TerrainNoise.octavesFor(p.hillsSizeMaxKm, p.hillsSizeMinKm);
            double hs = p.hillsSizeMaxKm * 2.0;
            double v = hillsN.billow(wq[0] / hs, wq[1] / hs, oct);
            // Billow noise picks a height in the hills band, scaled by the hill weight and damped
            // to 85 %.
            land += wH * (p.hillsMinM + (p.hillsMaxM - p.hillsMinM) * v) * 0.85;
        }
        if (wM > 1e-4) {
            int oct = TerrainNoise.octavesFor(p.mountainsSizeMaxKm, p.mountainsSizeMinKm) + 1;
            double ms = p.mountainsSizeMaxKm * 2.5;
            // Ridged noise uses a wavelength of 2.5 × the maximum mountain size and one extra
            // octave.
            double v = mountN.ridged(wq[0] / ms, wq[1] / ms, oct, p.ruggedness);
            v = clamp((v - 0.08) / 0.7, 0, 1); // rescale ridged noise to 0..1
            // Hill relief is present wherever mountains are (wH >= wM), so the mountain base is
            // lowered by 60 % of the hill maximum. For example, 800 m minimum mountains over 400 m
            // hills start at 560 m.
            double mBase = Math.max(0, p.mountainsMinM - (p.hills ? p.hillsMaxM * 0.6 : 0));
            land += wM * (mBase + (p.mountainsMaxM - mBase) * v);
        }

        // Micro relief, stronger on hills and mountains
        double det = detailN.fbm(x / 70.0, z / 70.0, 4, 2.1, 0.5);
        land += det * (1.2 + 3.5 * wM + 1.5 * wH);

        double hgt;
        if (p.mode == TerrainParams.Mode.CONTINENT) {
            double c = coastField(x, z);
            // The land mask is 0 below threshold - band and 1 above threshold + band.
            double mask = smooth(coastThreshold - coastBand, coastThreshold + coastBand, c);
            // Swapped edges make the curve fall: 0 at the threshold and 1 once the field is 0.25
            // below it, so the sea deepens offshore.
            double deep = smooth(coastThreshold, coastThreshold - 0.25, c);
            // Relief above the plains floor fades out toward the coast
            double inl = 0.06 + 0.94 * bilinear(inland, MG, gi, gj);
            double relief = land - lo; // scale the full feature height, keep its shape
            // Land sits on the water level plus the plains floor and scaled relief. The sea part
            // drops from 2 m down to oceanDepthM, and the mask blends the two across the coast
            // band.
            hgt = p.waterLevelM
                    + mask * (lo + relief * inl)
                    - (1 - mask) * (2.0 + (p.oceanDepthM - 2.0) * deep);
        } else {
            hgt = p.waterLevelM + land;
        }
        // Soft ceiling: tanh knee above 88% of the maximum height
        double H = p.maxHeightM(), knee = H * 0.88;
        // Heights above the knee are compressed so they never exceed H. With H = 1000 the knee is
        // 880, and a raw 1000 m becomes 880 + 120 * tanh(1) ≈ 971 m.
        if (hgt > knee) hgt = knee + (H - knee) * Math.tanh((hgt - knee) / (H - knee));
        return Math.max(0, hgt);
    }

    /**
     * Fills the fine heightmap row by row in parallel; each task writes only its own row. A
     * cancelled run skips the remaining rows and then throws.
     */
    private void relief(float[] h) {
        int vn = n + 1;
        java.util.concurrent.atomic.AtomicInteger done = new java.util.concurrent.atomic.AtomicInteger();
        java.util.stream.IntStream.range(0, vn).parallel().forEach(j -> {
            if (pr.cancelled()) return;
            double z = -size / 2 + j * cell;
            int row = j * vn;
            for (int i = 0; i < vn; i++) {
                h[row + i] = (float) heightAt(-size / 2 + i * cell, z);
            }
            int d = done.incrementAndGet();
            // Reports progress once every 32 finished rows.
            if ((d & 31) == 0) sub(d / (double) vn);
        });
        if (pr.cancelled()) throw new java.util.concurrent.CancellationException();
    }

    // --- 4. Hydraulic erosion (particle-based) on the sim grid ---
    // Erodes a work copy to learn the deltas; deltas are resampled and added to h.

    private void erode(float[] h, float[] e, int E) {
        // Particle erosion on the sim grid e (E quads), changed in place. The change relative to
        // the input is then added to the full-resolution heightmap h.
        int ev = E + 1;
        float[] orig = e.clone();
        // work in cell units so height differences are slopes
        double ecell = size / E;
        // In cell units, the height difference between points one cell apart is the gradient; e.g.
        // 20 m cells use k = 0.05.
        float k = (float) (1.0 / ecell); // e = h/ecell once; convert back at the end
        for (int i = 0; i < e.length; i++) e[i] *= k;

        // The drop count scales with the grid area: E = 512 at strength 1 gives 512² × 1.15 ≈ 301
        // 000 drops.
        int drops = (int) ((long) E * E * (0.25 + 0.9 * p.erosionStrength));
        // A fixed seed and a sequential loop keep the erosion reproducible.
        SplittableRandom rnd = new SplittableRandom(p.seed * 7 + 11);

        // Brush (precomputed radius offsets/weights)
        int radius = 2;
        List<int[]> brush = new ArrayList<>();
        List<Float> bw = new ArrayList<>();
        float bsum = 0;
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                double d = Math.sqrt(dx * dx + dy * dy);
                if (d <= radius) {
                    float wgt = (float) (1.0 - d / radius);
                    brush.add(new int[]{dx, dy});
                    bw.add(wgt);
                    bsum += wgt;
                }
            }
        }
        int nb = brush.size();
        int[] bdx = new int[nb], bdy = new int[nb];
        float[] bwt = new float[nb];
        for (int i = 0; i < nb; i++) {
            bdx[i] = brush.get(i)[0];
            bdy[i] = brush.get(i)[1];
            bwt[i] = bw.get(i) / bsum;
        }

        float inertia = 0.05f, capFactor = 3.5f, minCap = 0.01f;
        float erodeSpeed = 0.3f * (float) (0.5 + p.erosionStrength), depositSpeed = 0.3f;
        float evaporate = 0.015f, gravity = 4f;
        int life = 40;

        for (int dI = 0; dI < drops; dI++) {
            if ((dI & 0xFFFF) == 0) sub(dI / (double) drops);
            // Starting points lie within [0, E-1) so the four cell corners exist.
            float px = (float) (rnd.nextDouble() * (E - 1));
            float py = (float) (rnd.nextDouble() * (E - 1));
            float dx = 0, dy = 0, speed = 1, water = 1, sed = 0;
            for (int l = 0; l < life; l++) {
                int nx = (int) px, ny = (int) py;
                if (nx < 0 || ny < 0 || nx >= E || ny >= E) break;
                float ox = px - nx, oy = py - ny;
                int c = ny * ev + nx;
                float h00 = e[c], h10 = e[c + 1], h01 = e[c + ev], h11 = e[c + ev + 1];
                // Bilinear gradient of the cell at the drop's position, in cells per cell.
                float gx = (h10 - h00) * (1 - oy) + (h11 - h01) * oy;
                float gy = (h01 - h00) * (1 - ox) + (h11 - h10) * ox;
                float hOld = h00 * (1 - ox) * (1 - oy) + h10 * ox * (1 - oy)
                        + h01 * (1 - ox) * oy + h11 * ox * oy;
                // Inertia 0.05 means the drop mostly follows the local downhill direction.
                dx = dx * inertia - gx * (1 - inertia);
                dy = dy * inertia - gy * (1 - inertia);
                float len = (float) Math.sqrt(dx * dx + dy * dy);
                // A drop on a flat spot stops, keeping its sediment.
                if (len < 1e-9f) break;
                dx /= len; dy /= len;
                px += dx; py += dy;
                // A drop leaving the interior stops, and the sediment it carries is not deposited.
                if (px < 0 || py < 0 || px >= E - 1 || py >= E - 1) break;
                int mx = (int) px, my = (int) py;
                float mx0 = px - mx, my0 = py - my;
                int m = my * ev + mx;
                float hNew = e[m] * (1 - mx0) * (1 - my0) + e[m + 1] * mx0 * (1 - my0)
                        + e[m + ev] * (1 - mx0) * my0 + e[m + ev + 1] * mx0 * my0;
                float dh = hNew - hOld;
                // Carrying capacity grows with the height lost, speed and water, with a floor of
                // 0.01; moving uphill always gets the floor.
                float cap = Math.max(-dh * speed * water * capFactor, minCap);
                if (sed > cap || dh > 0) {
                    // Going uphill fills the pit with up to dh of sediment; otherwise 30 % of the
                    // excess over capacity settles at the old position with bilinear weights.
                    float dep = dh > 0 ? Math.min(dh, sed) : (sed - cap) * depositSpeed;
                    sed -= dep;
                    e[c] += dep * (1 - ox) * (1 - oy);
                    e[c + 1] += dep * ox * (1 - oy);
                    e[c + ev] += dep * (1 - ox) * oy;
                    e[c + ev + 1] += dep * ox * oy;
                } else {
                    // Erosion is capped at the height drop so the drop never digs below its next
                    // point. The take is capped by each vertex's height so none goes below 0, and
                    // bounds reach E because the grid has E+1 vertices.
                    float amount = Math.min((cap - sed) * erodeSpeed, -dh);
                    for (int b = 0; b < nb; b++) {
                        int bx = nx + bdx[b], by = ny + bdy[b];
                        if (bx < 0 || by < 0 || bx > E || by > E) continue;
                        int bi = by * ev + bx;
                        float wa = amount * bwt[b];
                        float take = Math.min(e[bi], wa);
                        e[bi] -= take;
                        sed += take;
                    }
                }
                // Speed squared grows by gravity × the height lost and is floored at 0 when
                // climbing.
                speed = (float) Math.sqrt(Math.max(0, speed * speed + dh * gravity * -1));
                // Water shrinks by 1.5 % per step, to about 55 % after 40 steps, which reduces
                // capacity as the drop ages.
                water *= (1 - evaporate);
            }
        }

        // apply deltas onto the full-resolution heightmap (bilinear-resampled)
        float[] delta = new float[e.length];
        for (int i = 0; i < e.length; i++) {
            e[i] /= k;
            delta[i] = e[i] - orig[i];
        }
        if (E == n) {
            for (int i = 0; i < h.length; i++) h[i] = Math.max(0, h[i] + delta[i]);
        } else {
            int vn = n + 1;
            // Maps fine vertices to sim coordinates, e.g. n = 1024 and E = 512 give a scale of
            // 0.5.
            double sc = E / (double) n;
            java.util.stream.IntStream.range(0, vn).parallel().forEach(j -> {
                for (int i = 0; i < vn; i++) {
                    float dlt = bilinear(delta, E, i * sc, j * sc);
                    int o = j * vn + i;
                    h[o] = Math.max(0, h[o] + dlt);
                }
            });
        }
    }

    // --- 5. Hydrology: priority-flood routing, depressions, accumulation ---

    private static final class Hydro {
        /**
         * Hydrology results on the sim grid, with arrays sized (H+1)^2. hydrology fills it, and
         * carveRivers, water and materials read it.
         */
        int H;                 // sim grid resolution (H x H quads)
        double hc;             // cell size (m)
        float[] hs;            // sim heightmap
        float[] filled;        // depression-filled routing surface
        int[] down;            // flow target vertex index, -1 for flood seeds
        float[] acc;           // accumulated upstream area (m^2)
        boolean[] ocean;
        int[] lake;            // -1 or lake id
        float[] lakeLevel;
        int lakeCount;
        float[] waterDist;     // distance to ocean or lake (m)
    }

    /** Binary min-heap of vertex indices keyed by float, for the priority-flood. */
    private static final class FloatHeap {
        /**
         * Grows by doubling when full. Callers must check size before pop, and the order of equal
         * keys is unspecified.
         */
        int[] idx; float[] key; int n;
        FloatHeap(int cap) { idx = new int[cap]; key = new float[cap]; }
        int size() { return n; }
        void push(int i, float k) {
            if (n == idx.length) { idx = java.util.Arrays.copyOf(idx, n * 2); key = java.util.Arrays.copyOf(key, n * 2); }
            int c = n++;
            while (c > 0) {
                // Sift-up: parents with larger keys move down until the new key fits.
                int pa = (c - 1) >> 1;
                if (key[pa] <= k) break;
                idx[c] = idx[pa]; key[c] = key[pa]; c = pa;
            }
            idx[c] = i; key[c] = k;
        }
        int pop() {
            int top = idx[0];
            // Moves the last entry to the root and sifts it down past smaller children.
            int li = idx[--n];
            float lk = key[n];
            int c = 0;
            while (true) {
                int l = c * 2 + 1;
                if (l >= n) break;
                int r = l + 1, m = (r < n && key[r] < key[l]) ? r : l;
                if (key[m] >= lk) break;
                idx[c] = idx[m]; key[c] = key[m]; c = m;
            }
            idx[c] = li; key[c] = lk;
            return top;
        }
    }

    /**
     * Builds the routing surface, marks ocean, floods depressions from the seeds, picks the
     * steepest flow targets, finds lakes, accumulates area and measures the distance to water;
     * each step reads arrays from the earlier ones.
     */
    private Hydro hydrology(float[] hs, int H) {
        Hydro hy = new Hydro();
        hy.H = H;
        hy.hc = size / H;
        int vn = H + 1;
        int N = vn * vn;
        hy.hs = hs;

        // Routing surface: sim heights plus a little low-frequency noise so flow over
        // flats still picks a direction.
        float[] route = new float[hs.length];
        // Noise wavelength is at least 120 m, and its amplitude grows with the cell size, e.g. 2.5
        // + 0.04 × 20 = 3.3 m for 20 m cells.
        double mScale = Math.max(120, hy.hc * 6), mAmp = 2.5 + hy.hc * 0.04;
        java.util.stream.IntStream.range(0, vn).parallel().forEach(j -> {
            for (int i = 0; i < vn; i++) {
                double x = -size / 2 + i * hy.hc, z = -size / 2 + j * hy.hc;
                route[j * vn + i] = (float) (hs[j * vn + i]
                        + mAmp * detailN.fbm(x / mScale + 50, z / mScale - 50, 3, 2.0, 0.5));
            }
        });

        boolean water = p.water;
        float wl = (float) p.waterLevelM;
        // ocean = below-water-level region connected to the map border
        boolean[] ocean = new boolean[N];
        if (water) {
            ArrayDeque<Integer> q = new ArrayDeque<>();
            // With j set to 0 and vn-1, a walks the top and bottom rows and b the left and right
            // columns, so every border vertex below the water level is seeded.
            for (int i = 0; i < vn; i++) for (int j : new int[]{0, vn - 1}) {
                int a = j * vn + i, b = i * vn + j;
                if (hs[a] < wl && !ocean[a]) { ocean[a] = true; q.add(a); }
                if (hs[b] < wl && !ocean[b]) { ocean[b] = true; q.add(b); }
            }
            // Breadth-first fill over the four neighbours; sub-waterline basins not connected to
            // the border stay non-ocean.
            while (!q.isEmpty()) {
                int c = q.poll(), ci = c % vn, cj = c / vn;
                for (int d = 0; d < 4; d++) {
                    int ni = ci + (d == 0 ? 1 : d == 1 ? -1 : 0);
                    int nj = cj + (d == 2 ? 1 : d == 3 ? -1 : 0);
                    if (ni < 0 || nj < 0 || ni >= vn || nj >= vn) continue;
                    int o = nj * vn + ni;
                    if (!ocean[o] && hs[o] < wl) { ocean[o] = true; q.add(o); }
                }
            }
        }
        hy.ocean = ocean;
        sub(0.15);

        // Priority-flood: fill depressions on the routing surface with a small
        // increment per step so the filled surface always descends toward an outlet.
        float[] F = new float[N];
        java.util.Arrays.fill(F, Float.NaN);
        FloatHeap heap = new FloatHeap(N / 4 + 16);
        for (int c = 0; c < N; c++) {
            int ci = c % vn, cj = c / vn;
            boolean border = ci == 0 || cj == 0 || ci == H || cj == H;
            // Seeds: ocean and map-border vertices
            if (ocean[c] || border) { F[c] = route[c]; heap.push(c, F[c]); }
        }
        int[] down = new int[N];
        java.util.Arrays.fill(down, -1);
        int[] DI = {1, -1, 0, 0, 1, 1, -1, -1}, DJ = {0, 0, 1, -1, 1, -1, 1, -1};
        int processed = 0;
        while (heap.size() > 0) {
            int c = heap.pop();
            processed++;
            if ((processed & 0x3FFFF) == 0) sub(0.15 + 0.45 * processed / N);
            int ci = c % vn, cj = c / vn;
            for (int d = 0; d < 8; d++) {
                int ni = ci + DI[d], nj = cj + DJ[d];
                if (ni < 0 || nj < 0 || ni > H || nj > H) continue;
                int o = nj * vn + ni;
                if (!Float.isNaN(F[o])) continue;
                // A cell reached from c is raised to just above c if it lies lower. A pit cell at
                // 8 m reached from a 10 m spill point becomes about 10.0001, so each flood parent
                // is strictly lower.
                F[o] = Math.max(route[o], Math.nextUp(F[c]) + 1e-4f);
                // The flood parent is the first drain target and is replaced below only by a
                // steeper, strictly lower neighbour.
                down[o] = c;
                heap.push(o, F[o]);
            }
        }
        // Override the flood parent with the steepest descent on the filled surface
        double hc = hy.hc, hcd = hc * Math.sqrt(2);
        // Steepest descent on the filled surface. Every target is strictly lower, so following
        // down always ends at a seed, whose down stays -1.
        java.util.stream.IntStream.range(0, vn).parallel().forEach(cj -> {
            for (int ci = 0; ci <= H; ci++) {
                int c = cj * vn + ci;
                if (down[c] < 0) continue;
                int best = down[c];
                // Starts from the flood parent's slope, using the diagonal distance when the
                // parent differs in both i and j.
                double bs = (F[c] - F[best]) / (best % vn != ci && best / vn != cj ? hcd : hc);
                for (int d = 0; d < 8; d++) {
                    int ni = ci + DI[d], nj = cj + DJ[d];
                    if (ni < 0 || nj < 0 || ni > H || nj > H) continue;
                    int o = nj * vn + ni;
                    if (!(F[o] >= F[c])) { // only strictly lower neighbours, so no cycles
                        double sl = (F[c] - F[o]) / (d >= 4 ? hcd : hc);
                        if (sl > bs) { bs = sl; best = o; }
                    }
                }
                down[c] = best;
            }
        });
        hy.filled = F;
        hy.down = down;
        sub(0.60);

        // Lakes: connected regions where filling raised the surface by >= 0.5 m;
        // keep those of at least lakeMinAreaKm2
        int[] lake = new int[N];
        java.util.Arrays.fill(lake, -1);
        java.util.List<Float> levels = new ArrayList<>();
        if (water && p.lakes) {
            double minArea = p.lakeMinAreaKm2 * 1e6;
            double ca = hy.hc * hy.hc;
            boolean[] seen = new boolean[N];
            int[] stack = new int[N];
            for (int c = 0; c < N; c++) {
                if (seen[c] || ocean[c] || F[c] - route[c] < 0.5f) continue;
                int sp = 0;
                stack[sp++] = c;
                seen[c] = true;
                java.util.List<Integer> comp = new ArrayList<>();
                float lvl = -Float.MAX_VALUE;
                while (sp > 0) {
                    int x = stack[--sp];
                    comp.add(x);
                    lvl = Math.max(lvl, F[x]);
                    int xi = x % vn, xj = x / vn;
                    for (int d = 0; d < 4; d++) {
                        int ni = xi + DI[d], nj = xj + DJ[d];
                        if (ni < 0 || nj < 0 || ni > H || nj > H) continue;
                        int o = nj * vn + ni;
                        if (!seen[o] && !ocean[o] && F[o] - route[o] >= 0.5f) {
                            seen[o] = true;
                            stack[sp++] = o;
                        }
                    }
                }
                if (comp.size() * ca >= minArea) {
                    int id = levels.size();
                    levels.add(lvl);
                    for (int x : comp) lake[x] = id;
                }
            }
        }
        hy.lake = lake;
        hy.lakeCount = levels.size();
        hy.lakeLevel = new float[levels.size()];
        for (int i = 0; i < levels.size(); i++) hy.lakeLevel[i] = levels.get(i);
        sub(0.70);

        // Flow accumulation: process cells in descending filled level so every cell
        // is complete before it passes its area downstream (ties broken by index).
        long[] keys = new long[N];
        for (int c = 0; c < N; c++) {
            // The high 32 bits hold the order-preserving filled level and the low bits the index,
            // so one sort orders by level and breaks ties by index.
            keys[c] = ((long) sortable(F[c]) << 32) | (c & 0xFFFFFFFFL);
        }
        java.util.Arrays.sort(keys); // ascending filled level; walked from the end
        float[] acc = new float[N];
        float ca = (float) (hy.hc * hy.hc);
        java.util.Arrays.fill(acc, ca);
        // Walking from the highest level down finishes every upstream cell before its strictly
        // lower target; each cell starts with its own cell area.
        for (int k = N - 1; k >= 0; k--) {
            int c = (int) keys[k];
            int d = down[c];
            if (d >= 0) acc[d] += acc[c];
        }
        hy.acc = acc;
        sub(0.85);

        // Distance (m) to the nearest ocean or lake vertex
        float[] dist = new float[N];
        for (int c = 0; c < N; c++) {
            dist[c] = (ocean[c] || lake[c] >= 0) ? 0 : Float.MAX_VALUE;
        }
        // Seeds 0 at water and MAX_VALUE elsewhere; the chamfer turns them into distances in
        // metres.
        chamfer(dist, vn, (float) hy.hc, 1f);
        hy.waterDist = dist;
        sub(1.0);
        return hy;
    }

    // Maps a float to an int whose signed order matches the float order
    private static int sortable(float f) {
        // Negative floats have all bits except the sign flipped, so more negative values map to
        // smaller ints, while positive floats keep their bit pattern.
        int b = Float.floatToIntBits(f);
        return b >= 0 ? b : b ^ 0x7FFFFFFF;
    }

    // --- 6+7. River routing and channel carving ---

    private float[] carveRivers(TerrainData t, Hydro hy) {
        int H = hy.H, vn = H + 1, N = vn * vn;
        double mapArea = size * size, cellA = hy.hc * hy.hc;
        // For a 10 km map (1e8 m²) with 20 m cells, the spring area is max(2400, min(40000,
        // 150000)) = 40000 m², and the mouth minimum below becomes 160000 m².
        double aSrc = Math.max(cellA * 6, Math.min(mapArea * 0.0004, 150000)); // spring contributing area
        // Mouths: land vertices draining straight into the sea or off the map with
        // enough upstream area.
        double aMouthMin = Math.max(aSrc * 4, mapArea * 0.0015);
        // Tributary density 0 demands 30 % of the mouth's area and density 1 only 1.5 %.
        double tribFrac = lerp(0.30, 0.015, p.tributaryDensity);

        List<Integer> mouths = new ArrayList<>();
        for (int c = 0; c < N; c++) {
            if (hy.ocean[c] || hy.lake[c] >= 0) continue;
            int d = hy.down[c];
            boolean outlet = d < 0 || hy.ocean[d]; // drains directly to the sea
            if (outlet && hy.acc[c] >= aMouthMin) mouths.add(c);
        }
        // Largest catchments come first, so riverCount keeps the biggest rivers.
        mouths.sort((a, b) -> Float.compare(hy.acc[b], hy.acc[a]));
        if (mouths.size() > p.riverCount) mouths = mouths.subList(0, p.riverCount);

        // Upstream adjacency as linked lists: upHead[d] is one cell draining into d, and upNext
        // chains the others.
        int[] upHead = new int[N], upNext = new int[N];
        java.util.Arrays.fill(upHead, -1);
        for (int c = 0; c < N; c++) {
            int d = hy.down[c];
            if (d >= 0) {
                upNext[c] = upHead[d];
                upHead[d] = c;
            }
        }

        boolean[] onRiver = new boolean[N];
        List<int[]> paths = new ArrayList<>();        // per river: vertex ids, spring-first
        List<Boolean> isMain = new ArrayList<>();
        ArrayDeque<int[]> branchQueue = new ArrayDeque<>(); // {vertex, mouth vertex}

        for (int m : mouths) {
            // traceUp marks its vertices onRiver even when the path is then discarded as shorter
            // than 4, so later rivers stop where they meet it.
            int[] path = traceUp(m, hy, upHead, upNext, onRiver, aSrc);
            if (path.length >= 4) {
                paths.add(path);
                isMain.add(true);
                // Every vertex of a main river is queued, together with its mouth, to look for
                // branches.
                for (int c : path) branchQueue.add(new int[]{c, m});
            }
        }
        mainRivers = 0;
        for (boolean b : isMain) if (b) mainRivers++;
        tributaryCount = 0;
        if (p.tributaries) {
            int guard = 0;
            // The guard caps the branch search at two million queue entries.
            while (!branchQueue.isEmpty() && guard++ < 2_000_000) {
                int[] it = branchQueue.poll();
                int c = it[0];
                // The tributary threshold is relative to the mouth of the main river, which
                // tributaries inherit. A 5e6 m² mouth at density 0 requires 1.5e6 m².
                double aTrib = Math.max(aSrc * 2, hy.acc[it[1]] * tribFrac);
                for (int u = upHead[c]; u >= 0; u = upNext[u]) {
                    if (onRiver[u] || hy.acc[u] < aTrib) continue;
                    int[] path = traceUp(u, hy, upHead, upNext, onRiver, aSrc);
                    if (path.length >= 4) {
                        paths.add(path);
                        isMain.add(false);
                        tributaryCount++;
                        for (int x : path) branchQueue.add(new int[]{x, it[1]});
                    }
                }
            }
        }
        sub(0.25);

        // Width grows with sqrt of the accumulated area relative to the largest river
        float maxAcc = 1;
        // Paths are spring-first, so the last vertex has the largest area; starting at 1 avoids
        // dividing by zero.
        for (int[] path : paths) maxAcc = Math.max(maxAcc, hy.acc[path[path.length - 1]]);

        // Bed heights per fine vertex: C for main rivers, Ct for tributaries;
        // channel marks vertices inside a river.
        float[] C = new float[t.h.length]; // bed accumulator (min over all paths)
        float[] Ct = new float[t.h.length]; // tributary bed accumulator
        java.util.Arrays.fill(Ct, Float.POSITIVE_INFINITY);
        java.util.Arrays.fill(C, Float.POSITIVE_INFINITY);
        final byte[] channel = new byte[t.h.length];
        final int fvn = n + 1;
        float[] wf = new float[t.h.length]; // per-vertex river water surface
        java.util.Arrays.fill(wf, Float.NaN);
        // With no paths the heightmap is left uncarved and every river surface stays NaN.
        if (paths.isEmpty()) return wf;
        int pi = 0;
        for (int[] path : paths) {
            boolean main = isMain.get(pi++);
            List<double[]> seg = new ArrayList<>(); // contiguous run outside lakes {x, z, width}
            // The extra pass with k == path.length flushes the final run.
            for (int k = 0; k <= path.length; k++) { // spring -> mouth
                boolean end = k == path.length;
                int c = end ? -1 : path[k];
                // lake vertices break the run so the smoothing never cuts across a lake
                boolean inLake = !end && hy.lake[c] >= 0;

                if (!end && !inLake) {
                    double x = -size / 2 + (c % vn) * hy.hc, z = -size / 2 + (c / vn) * hy.hc;
                    // Width follows the square root of the area share, so a quarter of the largest
                    // area gets a width halfway between min and max.
                    double width = p.riverWidthMinM + (p.riverWidthMaxM - p.riverWidthMinM)
                            * Math.sqrt(hy.acc[c] / maxAcc);
                    seg.add(new double[]{x, z, width});
                }
                // Runs of fewer than three points are dropped. Two Chaikin passes turn n points
                // into 4n - 2.
                if ((end || inLake) && seg.size() >= 3) {
                    List<double[]> sm = chaikin(chaikin(seg));
                    // Extending to the down cell makes the channel reach the sea or the map edge.
                    if (end) { // extend the polyline into the mouth's down cell
                        int last = path[path.length - 1];
                        int d = hy.down[last];
                        if (d >= 0) {
                            double x = -size / 2 + (d % vn) * hy.hc, z = -size / 2 + (d / vn) * hy.hc;
                            double[] lp = sm.get(sm.size() - 1);
                            sm.add(new double[]{x, z, lp[2]});
                        }
                    }
                    // Main rivers write to C and tributaries to Ct, so each kind gets its own bank
                    // steepness.
                    rasterizeRiver(t, sm, main ? C : Ct, channel, wf, fvn);
                    TerrainData.River r = new TerrainData.River();
                    r.main = main;
                    r.xz = new float[sm.size() * 2];
                    r.width = new float[sm.size()];
                    for (int i = 0; i < sm.size(); i++) {
                        r.xz[2 * i] = (float) sm.get(i)[0];
                        r.xz[2 * i + 1] = (float) sm.get(i)[1];
                        r.width[i] = (float) sm.get(i)[2];
                    }
                    t.rivers.add(r);
                }
                if (end || inLake) seg = new ArrayList<>();
            }
        }
        sub(0.60);
        // Spread the beds outward with a slope limit to form the valley banks, then
        // cut them into the heightmap (outside the channel limited to maxDepth).
        double slope;
        double maxDepth;
        if (p.carve) {
            // Canyons use bank slopes of 1.5–5.0 and valleys 0.36–0.84 by steepness; without
            // carving, gentle 0.35 banks with at most 3 m of cut are used.
            slope = p.carveStyle == TerrainParams.CarveStyle.CANYON
                    ? lerp(1.5, 5.0, p.canyonSteepness) : lerp(0.36, 0.84, p.canyonSteepness);
            maxDepth = p.carveMaxDepthM;
        } else {
            slope = 0.35;
            maxDepth = 3;
        }
        // Spreads each bed outward, rising by slope per metre, into a bank surface.
        chamfer(C, fvn, (float) cell, (float) slope);
        chamfer(Ct, fvn, (float) cell, (float) (slope * 2.2)); // tributary banks are steeper
        sub(0.85);
        // Outside the channel, tributaries cut at most 40 % of the main depth.
        final float md = (float) maxDepth, mdt = (float) (maxDepth * 0.4);
        float[] h = t.h;
        java.util.stream.IntStream.range(0, fvn).parallel().forEach(j -> {
            int row = j * fvn;
            for (int i = 0; i < fvn; i++) {
                int o = row + i;
                float c1 = C[o], ct = Ct[o];
                if (c1 == Float.POSITIVE_INFINITY && ct == Float.POSITIVE_INFINITY) continue;
                float h0 = h[o], v;
                if (channel[o] != 0) {
                    v = Math.min(h0, Math.min(c1, ct)); // inside the channel: cut to the bed
                } else {
                    v = h0;
                    // The bank is cut no deeper than md below the ground: with h0 = 100, a bank of
                    // 90 and md = 3, the vertex drops only to 97.
                    if (c1 != Float.POSITIVE_INFINITY) v = Math.min(v, Math.max(c1, h0 - md));
                    if (ct != Float.POSITIVE_INFINITY) v = Math.min(v, Math.max(ct, h0 - mdt));
                }
                h[o] = Math.max(0, v);
            }
        });
        sub(1.0);
        return wf;
    }

    /**
     * Walks upstream from c, always to the unvisited contributor with the largest area. It stops
     * at an existing river, at no contributor, or below aSrc. Vertices are marked onRiver as they
     * are visited and returned spring-first; an already marked start gives an empty path.
     */
    private static int[] traceUp(int c, Hydro hy, int[] upHead, int[] upNext, boolean[] onRiver, double aSrc) {
        List<Integer> l = new ArrayList<>();
        int cur = c;
        while (cur >= 0 && !onRiver[cur]) {
            l.add(cur);
            onRiver[cur] = true;
            int best = -1;
            float ba = 0;
            for (int u = upHead[cur]; u >= 0; u = upNext[u]) {
                if (!onRiver[u] && hy.acc[u] > ba) {
                    ba = hy.acc[u];
                    best = u;
                }
            }
            if (best < 0 || ba < aSrc) break;
            cur = best;
        }
        int[] out = new int[l.size()];
        for (int i = 0; i < out.length; i++) out[i] = l.get(out.length - 1 - i);
        return out;
    }

    /**
     * Corner cutting at 1/4 and 3/4 of each segment, with widths interpolated too. Endpoints are
     * kept, so n points become 2n.
     */
    private static List<double[]> chaikin(List<double[]> in) {
        if (in.size() < 3) return in;
        List<double[]> out = new ArrayList<>();
        out.add(in.get(0));
        for (int i = 0; i + 1 < in.size(); i++) {
            double[] a = in.get(i), b = in.get(i + 1);
            out.add(new double[]{a[0] * 0.75 + b[0] * 0.25, a[1] * 0.75 + b[1] * 0.25, a[2] * 0.75 + b[2] * 0.25});
            out.add(new double[]{a[0] * 0.25 + b[0] * 0.75, a[1] * 0.25 + b[1] * 0.75, a[2] * 0.25 + b[2] * 0.75});
        }
        out.add(in.get(in.size() - 1));
        return out;
    }

    private void rasterizeRiver(TerrainData t, List<double[]> pts, float[] C, byte[] channel,
                                float[] wf, int fvn) {
        // densify the polyline to sub-cell steps
        double step = cell * 0.7, radius;
        List<double[]> dense = new ArrayList<>();
        for (int i = 0; i + 1 < pts.size(); i++) {
            double[] a = pts.get(i), b = pts.get(i + 1);
            double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
            // Each segment gets at least one sample; the final point is appended after the loop.
            int k = Math.max(1, (int) Math.ceil(len / step));
            for (int s = 0; s < k; s++) {
                double u = s / (double) k;
                dense.add(new double[]{a[0] + (b[0] - a[0]) * u, a[1] + (b[1] - a[1]) * u, a[2] + (b[2] - a[2]) * u});
            }
        }
        dense.add(pts.get(pts.size() - 1));

        // Channel bed = ground minus depth, pulled toward a concave profile between the
        // spring and the mouth when carving; the mouth bed stays below the water level.
        int m = dense.size();
        double srcBed = t.heightAt(dense.get(0)[0], dense.get(0)[1]) - (0.6 + 0.06 * dense.get(0)[2]);
        double[] lastQ = dense.get(m - 1);
        double mouthBed = t.heightAt(lastQ[0], lastQ[1]) - (0.6 + 0.06 * lastQ[2]);
        // With water on, the mouth bed is kept one channel depth below the water level.
        if (p.water) mouthBed = Math.min(mouthBed, p.waterLevelM - (0.6 + 0.06 * lastQ[2]));
        double concave = !p.carve ? 0 : p.carveStyle == TerrainParams.CarveStyle.CANYON ? 2.2 : 1.6;
        double incise = !p.carve ? 0 : p.carveMaxDepthM;
        double prevBed = Double.MAX_VALUE;
        for (int qi = 0; qi < m; qi++) {
            double[] q = dense.get(qi);
            double width = q[2];
            // Depth grows with width, e.g. a 20 m wide river is 1.8 m deep.
            double depth = 0.6 + 0.06 * width;
            double ground = t.heightAt(q[0], q[1]);
            double bed = ground - depth;
            if (concave > 0) { // follow the graded profile, limited by the incision depth
                double u = qi / (double) Math.max(1, m - 1);
                // Concave profile from the spring bed (u = 0) to the mouth bed (u = 1). With
                // exponent 2.2 the bed halfway is only about 22 % of the total drop above the
                // mouth. incise limits how far below the normal bed the graded profile may cut.
                double graded = mouthBed + (srcBed - mouthBed) * Math.pow(1 - u, concave);
                bed = Math.min(bed, Math.max(graded, ground - depth - incise));
            }
            // Forces each sample at least 0.0004 × step lower than the one before, e.g. 0.0028 m
            // with 10 m cells.
            bed = Math.min(bed, prevBed - 0.0004 * step); // strictly descending toward the mouth
            prevBed = bed;
            // The water surface sits at 80 % of the depth above the bed.
            float wsurf = (float) (bed + depth * 0.8);
            // The radius is at least 0.75 cells so even thin rivers mark vertices.
            radius = Math.max(cell * 0.75, width / 2.0);
            int i0 = (int) Math.floor((q[0] - radius + size / 2) / cell);
            int i1 = (int) Math.ceil((q[0] + radius + size / 2) / cell);
            int j0 = (int) Math.floor((q[1] - radius + size / 2) / cell);
            int j1 = (int) Math.ceil((q[1] + radius + size / 2) / cell);
            for (int j = Math.max(0, j0); j <= Math.min(n, j1); j++)
                for (int i = Math.max(0, i0); i <= Math.min(n, i1); i++) {
                    double dx = -size / 2 + i * cell - q[0], dz = -size / 2 + j * cell - q[1];
                    if (dx * dx + dz * dz > radius * radius) continue;
                    int o = j * fvn + i;
                    // Where rivers overlap, the lowest bed wins, and the surface from the same
                    // sample goes with it.
                    if (bed < C[o]) { C[o] = (float) bed; wf[o] = wsurf; }
                    channel[o] = 1;
                }
        }
    }

    // --- 8. Water surface: per-vertex sea / lake / river / none ---

    private void water(TerrainData t, Hydro hy, float[] riverW) {
        java.util.Arrays.fill(t.w, Float.NaN);
        if (!p.water) return;
        int fvn = n + 1, hv = hy.H + 1;
        float wl = (float) p.waterLevelM;
        // Maps fine vertices to hydro coordinates, e.g. 0.5 when the sim grid has half as many
        // quads.
        double sc = hy.H / (double) n; // fine vertex -> hydro vertex
        java.util.stream.IntStream.range(0, fvn).parallel().forEach(j -> {
            for (int i = 0; i < fvn; i++) {
                int o = j * fvn + i;
                float hh = t.h[o];
                double fi = i * sc, fj = j * sc;
                int hi = (int) Math.round(fi), hj = (int) Math.round(fj);
                hi = Math.min(hy.H, hi);
                hj = Math.min(hy.H, hj);
                int hc = hj * hv + hi;
                // Sea reaches a fine vertex if any of the surrounding hydro vertices is ocean
                boolean nearOcean = false;
                for (int dj = 0; dj <= 1 && !nearOcean; dj++) for (int di = 0; di <= 1; di++) {
                    int a = Math.min(hy.H, (int) fi + di), b = Math.min(hy.H, (int) fj + dj);
                    if (hy.ocean[b * hv + a]) { nearOcean = true; break; }
                }
                float wv = Float.NaN;
                if (hh < wl && nearOcean) wv = wl;
                int lk = hy.lake[hc];
                if (lk >= 0 && hh < hy.lakeLevel[lk]) {
                    wv = Float.isNaN(wv) ? hy.lakeLevel[lk] : Math.max(wv, hy.lakeLevel[lk]);
                }
                if (riverW.length > 0 && !Float.isNaN(riverW[o]) && Float.isNaN(wv)) {
                    // The river surface is kept at least 0.15 m above the carved ground so it
                    // stays visible.
                    wv = Math.max(riverW[o], hh + 0.15f);
                }
                t.w[o] = wv;
            }
        });
    }

    // --- 9. Materials: per-vertex colours from altitude, slope, noise and water ---

    static final float[] SAND = {0.84f, 0.78f, 0.6f};
    static final float[] WET_SAND = {0.62f, 0.57f, 0.44f};
    static final float[] MUD = {0.33f, 0.31f, 0.26f};
    static final float[] GRASS_LOW = {0.38f, 0.52f, 0.25f};
    static final float[] FOREST = {0.24f, 0.38f, 0.17f};
    static final float[] MEADOW = {0.56f, 0.56f, 0.33f};
    static final float[] DIRT = {0.47f, 0.4f, 0.28f};
    static final float[] ROCK = {0.49f, 0.47f, 0.44f};
    static final float[] DARK_ROCK = {0.36f, 0.35f, 0.33f};
    static final float[] SCREE = {0.62f, 0.6f, 0.56f};
    static final float[] SNOW = {0.94f, 0.95f, 0.97f};
    static final float[] GRAVEL = {0.52f, 0.48f, 0.4f};

    /**
     * Layers blend in order: grass to meadow, forest, dirt, rock, peaks, snow, sand, then the
     * underwater colours. Each later layer blends over what is already there. Rows run in parallel
     * with their own scratch colour.
     */
    private void materials(TerrainData t, Hydro hy) {
        int fvn = n + 1, hv = hy.H + 1;
        double sc = hy.H / (double) n;
        float wl = (float) p.waterLevelM;
        double snowAlt = p.snowAltitudeM;
        double peakAlt = p.peakAltitudeM;
        // Meadow tops out at 85 % of the snow line, or at 75 % of the maximum height when snow is
        // off.
        double highland = p.snow ? snowAlt * 0.85 : p.maxHeightM() * 0.75;
        // Stencil half-width in vertices; with 5 m cells it is 2, and coarse cells still use at
        // least 1.
        int ks = Math.max(1, (int) Math.round(12.0 / cell)); // slope stencil of ~12 m
        AtomicInteger done = new AtomicInteger();
        IntStream.range(0, fvn).parallel().forEach(j -> {
            float[] c = new float[3];
            for (int i = 0; i < fvn; i++) {
                int o = j * fvn + i;
                float hh = t.h[o];
                double x = -size / 2 + i * cell, z = -size / 2 + j * cell;
                int il = Math.max(0, i - ks), ir = Math.min(n, i + ks);
                int jd = Math.max(0, j - ks), ju = Math.min(n, j + ks);
                float hl = t.h[j * fvn + il], hr = t.h[j * fvn + ir];
                float hd = t.h[jd * fvn + i], hu = t.h[ju * fvn + i];
                // Central differences over the clamped span; at the map edges they become
                // one-sided because the divisor uses the actual span.
                double gx = (hr - hl) / ((ir - il) * cell);
                double gz = (hu - hd) / ((ju - jd) * cell);
                double slopeDeg = Math.toDegrees(Math.atan(Math.sqrt(gx * gx + gz * gz)));
                double nz1 = matN.fbm(x / 90.0, z / 90.0, 3, 2.0, 0.5);
                double nz2 = matN.noise(x / 9.0 + 100.0, z / 9.0);
                // Base: low grass to meadow with altitude, forest patches on gentle low ground
                double alt = smooth(wl + 20f, highland, hh);
                mix(c, GRASS_LOW, MEADOW, alt);
                // Forest needs high coarse noise, low altitude and slopes under roughly 25–35°.
                double forest = smooth(0.05, 0.35, nz1) * (1 - alt) * (1 - smooth(25, 35, slopeDeg));
                mixInto(c, FOREST, forest * 0.8);
                mixInto(c, DIRT, smooth(22, 34, slopeDeg) * 0.6);
                if (p.rocks) {
                    double r = smooth(p.rockSlopeDeg - 6, p.rockSlopeDeg + 6, slopeDeg);
                    mixInto(c, nz2 > 0.2 ? DARK_ROCK : ROCK, r);
                }
                if (p.peaks) {
                    // Noise shifts the altitude by up to 40 m per unit of nz1, so the peak
                    // boundary is ragged instead of a contour line.
                    double pk = smooth(peakAlt - 60, peakAlt + 120, hh + nz1 * 40);
                    mixInto(c, slopeDeg > 30 ? DARK_ROCK : SCREE, pk * 0.85);
                }
                if (p.snow) {
                    double s = smooth(snowAlt - 50, snowAlt + 70, hh + nz1 * 60)
                            * (1 - smooth(p.snowMaxSlopeDeg - 4, p.snowMaxSlopeDeg + 4, slopeDeg));
                    mixInto(c, SNOW, s);
                }
                if (p.water && p.beaches) {
                    // Sand near water, low above the waterline and on gentle slopes
                    double dW = bilinear(hy.waterDist, hy.H, i * sc, j * sc);
                    // Sand needs all three at once: near water, low above the waterline and gently
                    // sloped.
                    double b = (1 - smooth(p.beachWidthM * 0.6, p.beachWidthM * 1.2, dW))
                            * (1 - smooth(p.beachMaxHeightM * 0.7, p.beachMaxHeightM * 1.3, hh - wl))
                            * (1 - smooth(p.beachMaxSlopeDeg - 3, p.beachMaxSlopeDeg + 3, slopeDeg));
                    mixInto(c, SAND, b);
                }
                // Underwater: wet sand to mud with depth, gravel in the shallows
                float wv = t.w[o];
                // Depth drives wet sand toward mud by 12 m; shallows under 2.5 m also get gravel.
                if (!Float.isNaN(wv) && wv > hh) {
                    double dep = wv - hh;
                    mix(c, WET_SAND, MUD, smooth(0.5, 12, dep));
                    if (dep < 2.5) mixInto(c, GRAVEL, 0.35);
                }
                double v = 1 + nz2 * 0.05; // small brightness jitter
                int b3 = o * 3;
                // The int cast to byte keeps the low 8 bits, so values above 127 are stored as
                // negative signed bytes.
                t.rgb[b3] = (byte) clampByte(c[0] * v);
                t.rgb[b3 + 1] = (byte) clampByte(c[1] * v);
                t.rgb[b3 + 2] = (byte) clampByte(c[2] * v);
            }
            int d = done.incrementAndGet();
            if ((d & 63) == 0) sub(d / (double) fvn);
        });
    }

    /**
     * Overwrites out with the blend from a to b, discarding the earlier colour.
     */
    private static void mix(float[] out, float[] a, float[] b, double t) {
        for (int k = 0; k < 3; k++) out[k] = (float) (a[k] + (b[k] - a[k]) * t);
    }

    /**
     * Blends the current colour toward b with t capped at 1; t <= 0 leaves it unchanged.
     */
    private static void mixInto(float[] c, float[] b, double t) {
        if (t <= 0) return;
        for (int k = 0; k < 3; k++) c[k] = (float) (c[k] + (b[k] - c[k]) * Math.min(1, t));
    }

    private static int clampByte(double v) {
        return Math.max(0, Math.min(255, (int) Math.round(v * 255)));
    }

    // --- Grid helpers ---

    static float[] resample(float[] src, int n, int m) {
        int mv = m + 1;
        float[] out = new float[mv * mv];
        double sc = n / (double) m;
        IntStream.range(0, mv).parallel().forEach(j -> {
            for (int i = 0; i < mv; i++) out[j * mv + i] = bilinear(src, n, i * sc, j * sc);
        });
        return out;
    }

    /**
     * Coordinates are clamped to [0, n], and the lower index is capped at n-1, so fi = n samples
     * the last cell with weight 1. Needs n >= 1.
     */
    static float bilinear(float[] a, int n, double fi, double fj) {
        int vn = n + 1;
        fi = Math.max(0, Math.min(n, fi));
        fj = Math.max(0, Math.min(n, fj));
        int i0 = Math.min(n - 1, (int) fi), j0 = Math.min(n - 1, (int) fj);
        double tx = fi - i0, tz = fj - j0;
        float a00 = a[j0 * vn + i0], a10 = a[j0 * vn + i0 + 1];
        float a01 = a[(j0 + 1) * vn + i0], a11 = a[(j0 + 1) * vn + i0 + 1];
        return (float) ((a00 * (1 - tx) + a10 * tx) * (1 - tz) + (a01 * (1 - tx) + a11 * tx) * tz);
    }

    /** Two-pass chamfer transform: v[o] = min over neighbours of v + distance * slope. */
    static void chamfer(float[] v, int vn, float cell, float slope) {
        // a is the cost of an orthogonal step and b of a diagonal one, so slope 1 gives distances
        // in metres.
        float a = cell * slope;
        float b = (float) (cell * slope * Math.sqrt(2));
        // Each pass sweeps forward over left and upper neighbours, then backward over right and
        // lower ones. Two passes let values travel around obstacles.
        for (int pass = 0; pass < 2; pass++) {
            for (int j = 0; j < vn; j++) {
                for (int i = 0; i < vn; i++) {
                    int o = j * vn + i;
                    float c = v[o];
                    if (i > 0) c = Math.min(c, v[o - 1] + a);
                    if (j > 0) {
                        c = Math.min(c, v[o - vn] + a);
                        if (i > 0) c = Math.min(c, v[o - vn - 1] + b);
                        if (i < vn - 1) c = Math.min(c, v[o - vn + 1] + b);
                    }
                    v[o] = c;
                }
            }
            for (int j = vn - 1; j >= 0; j--) {
                for (int i = vn - 1; i >= 0; i--) {
                    int o = j * vn + i;
                    float c = v[o];
                    if (i < vn - 1) c = Math.min(c, v[o + 1] + a);
                    if (j < vn - 1) {
                        c = Math.min(c, v[o + vn] + a);
                        if (i < vn - 1) c = Math.min(c, v[o + vn + 1] + b);
                        if (i > 0) c = Math.min(c, v[o + vn - 1] + b);
                    }
                    v[o] = c;
                }
            }
        }
    }

    /** Scale so the maximum becomes 1, unless the maximum is tiny or already >= 1. */
    private static void normalize(float[] a) {
        float mx = 0;
        for (float v : a) mx = Math.max(mx, v);
        // A maximum below 0.05 is treated as empty and left alone, so noise is not inflated into a
        // full region.
        if (mx < 0.05f || mx >= 1f) return;
        for (int i = 0; i < a.length; i++) a[i] = Math.min(1f, a[i] / mx);
    }

    /** Approximate gaussian blur: three separable box passes with mirrored edges. */
    static void blur(float[] a, int vn, double radius) {
        // Three box passes of half-width r approximate a gaussian of the given radius, e.g. radius
        // 10 uses r = 6 (13-tap boxes). Radii under about 0.87 do nothing.
        int r = (int) Math.round(radius / Math.sqrt(3));
        if (r < 1) return;
        float[] tmp = new float[a.length];
        for (int pass = 0; pass < 3; pass++) {
            for (int j = 0; j < vn; j++) boxLine(a, tmp, j * vn, 1, vn, r);
            for (int i = 0; i < vn; i++) boxLine(tmp, a, i, vn, vn, r);
        }
    }

    /**
     * Sliding-window mean along one row or column, given by offset and stride. Each step adds the
     * entering sample and drops the leaving one.
     */
    private static void boxLine(float[] src, float[] dst, int off, int stride, int len, int r) {
        double sum = 0;
        int cnt = 2 * r + 1;
        for (int k = -r; k <= r; k++) sum += src[off + stride * mirror(k, len)];
        for (int k = 0; k < len; k++) {
            dst[off + stride * k] = (float) (sum / cnt);
            sum += src[off + stride * mirror(k + r + 1, len)] - src[off + stride * mirror(k - r, len)];
        }
    }

    /**
     * Reflects without repeating the edge, e.g. -1 maps to 1 and len maps to len-2; the loop
     * handles overshoots wider than the line.
     */
    private static int mirror(int k, int len) {
        if (len == 1) return 0;
        while (k < 0 || k >= len) k = k < 0 ? -k : 2 * (len - 1) - k;
        return k;
    }

    /**
     * Quintic smoothstep 6t^5 - 15t^4 + 10t^3, whose first and second derivatives vanish at both
     * edges; swapped edges give a falling curve.
     */
    static double smoother(double e0, double e1, double x) {
        double t = (x - e0) / (e1 - e0);
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /**
     * Cubic smoothstep; e0 > e1 inverts it, as the deep-sea and reversed masks use.
     */
    static double smooth(double e0, double e1, double x) {
        double t = (x - e0) / (e1 - e0);
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        return t * t * (3 - 2 * t);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Nearest-rank lookup on a sorted array: q = 0.5 on 9216 samples reads index round(4607.5) =
     * 4608.
     */
    private static double quantile(double[] sorted, double q) {
        q = clamp(q, 0, 1);
        return sorted[(int) Math.min(sorted.length - 1, Math.round(q * (sorted.length - 1)))];
    }
}
