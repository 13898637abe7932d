package map3d;

import java.awt.Color;

/** Paint brush types and the per-cell color computation. */
final class TerrainPaint {

    /** AUTO restores the full procedural treatment; everything else is a flat material. */
    enum Type {
        AUTO(null),
        GRASS(TerrainGenerator.GRASS_LOW),
        FOREST(TerrainGenerator.FOREST),
        MEADOW(TerrainGenerator.MEADOW),
        DIRT(TerrainGenerator.DIRT),
        ROCK(TerrainGenerator.ROCK),
        DARK_ROCK(TerrainGenerator.DARK_ROCK),
        SCREE(TerrainGenerator.SCREE),
        SNOW(TerrainGenerator.SNOW),
        SAND(TerrainGenerator.SAND),
        WET_SAND(TerrainGenerator.WET_SAND),
        MUD(TerrainGenerator.MUD),
        GRAVEL(TerrainGenerator.GRAVEL);

        /** Solid material color, or null for AUTO (procedural rule). */
        final float[] base;

        Type(float[] base) { this.base = base; }

        Color swatch() {
            // AUTO has no base, so its swatch shows low grass.
            float[] c = base != null ? base : TerrainGenerator.GRASS_LOW;
            return new Color(c[0], c[1], c[2]);
        }
    }

    /**
     * A fixed seed keeps colors repeatable when callers pass null noise.
     */
    private static final TerrainNoise DEFAULT_NOISE = new TerrainNoise(424242L);

    private TerrainPaint() {}

    /** Solid brush color with a touch of variation noise (the AUTO rule is in {@link #auto}). */
    static float[] color(Type t, double x, double z, TerrainNoise n) {
        TerrainNoise nn = n != null ? n : DEFAULT_NOISE;
        // Clone so mixInto never alters the shared material constants.
        float[] c = (t.base != null ? t.base : TerrainGenerator.GRASS_LOW).clone();
        double patch = nn.fbm(x / 40, z / 40, 3, 2.0, 0.5);
        switch (t) {
            case GRASS ->
                mixInto(c, TerrainGenerator.FOREST,
                    TerrainGenerator.smooth(0.25, 0.55, patch) * 0.3);
            case FOREST ->
                mixInto(c, TerrainGenerator.GRASS_LOW,
                    TerrainGenerator.smooth(0.15, 0.5, patch) * 0.35);
            case MEADOW ->
                mixInto(c, TerrainGenerator.GRASS_LOW,
                    TerrainGenerator.smooth(0.2, 0.5, patch) * 0.3);
            case DIRT ->
                mixInto(c, TerrainGenerator.GRAVEL,
                    TerrainGenerator.smooth(0.2, 0.5, patch) * 0.3);
            case ROCK ->
                mixInto(c, TerrainGenerator.DARK_ROCK,
                    nn.noise(x / 9 + 100, z / 9) > 0.2 ? 0.8 : 0.0);
            case DARK_ROCK ->
                mixInto(c, TerrainGenerator.ROCK,
                    TerrainGenerator.smooth(0.2, 0.5, patch) * 0.3);
            case SNOW ->
                mixInto(c, TerrainGenerator.SCREE,
                    TerrainGenerator.smooth(0.35, 0.6, patch) * 0.15);
            default -> { /* other types: no patch mixing */ }
        }
        // Same sample as nz2 in auto, so brush and AUTO cells vary by the same +/-5% brightness.
        double v = 1 + nn.noise(x / 9 + 100, z / 9) * 0.05;
        for (int k = 0; k < 3; k++) {
            c[k] = (float) Math.max(0, Math.min(1, c[k] * v));
        }
        return c;
    }

    /** Altitude/slope procedural blend, including underwater ground (and AUTO repainting). */
    static float[] auto(TerrainData t, TerrainParams p, int i, int j, TerrainNoise n) {
        TerrainNoise nn = n != null ? n : DEFAULT_NOISE;
        int vn = t.vn(), N = t.n;
        double cell = t.cell();
        // Slope is taken over about 12 m each way. Example: cell 2 gives ks = 6. It is never below
        // 1, so coarse grids still use neighbors.
        int ks = Math.max(1, (int) Math.round(12 / cell));
        int o = j * vn + i;
        float hh = t.h[o];
        double x = -t.size / 2.0 + i * cell, z = -t.size / 2.0 + j * cell;
        // Near the edges the window is clamped to 0..N. The divisors use the real span, so the
        // difference becomes one-sided there.
        int il = Math.max(0, i - ks), ir = Math.min(N, i + ks);
        int jd = Math.max(0, j - ks), ju = Math.min(N, j + ks);
        double gx = (t.h[j * vn + ir] - t.h[j * vn + il]) / ((ir - il) * cell);
        double gz = (t.h[ju * vn + i] - t.h[jd * vn + i]) / ((ju - jd) * cell);
        // Example: gx = 1, gz = 0 gives 45 degrees.
        double slopeDeg = Math.toDegrees(Math.atan(Math.sqrt(gx * gx + gz * gz)));
        double nz1 = nn.fbm(x / 90, z / 90, 3, 2.0, 0.5);
        double nz2 = nn.noise(x / 9 + 100, z / 9);
        // Without water the bands are measured from 0 m.
        double wl = p.water ? p.waterLevelM : 0;
        double highland = p.snow ? p.snowAltitudeM * 0.85 : p.maxHeightM() * 0.75;

        float[] c = new float[3];
        // Altitude band: low grass blending into meadow toward the highlands.
        double alt = TerrainGenerator.smooth(wl + 20, highland, hh);
        for (int k = 0; k < 3; k++) {
            c[k] = (float) (TerrainGenerator.GRASS_LOW[k]
                + (TerrainGenerator.MEADOW[k] - TerrainGenerator.GRASS_LOW[k]) * alt);
        }
        // Forest clumps where the noise is high, fading with altitude and on steep slopes.
        mixInto(c, TerrainGenerator.FOREST,
            TerrainGenerator.smooth(0.05, 0.35, nz1) * (1 - alt)
                * (1 - TerrainGenerator.smooth(25, 35, slopeDeg)) * 0.8);
        // Bare dirt on steeper slopes.
        mixInto(c, TerrainGenerator.DIRT, TerrainGenerator.smooth(22, 34, slopeDeg) * 0.6);
        // Rock on the steep.
        if (p.rocks) {
            mixInto(c, nz2 > 0.2 ? TerrainGenerator.DARK_ROCK : TerrainGenerator.ROCK,
                TerrainGenerator.smooth(p.rockSlopeDeg - 6, p.rockSlopeDeg + 6, slopeDeg));
        }
        // Scree or dark rock on the high peaks.
        if (p.peaks) {
            mixInto(c, slopeDeg > 30 ? TerrainGenerator.DARK_ROCK : TerrainGenerator.SCREE,
                TerrainGenerator.smooth(p.peakAltitudeM - 60, p.peakAltitudeM + 120, hh + nz1 * 40)
                    * 0.85);
        }
        // Snow caps high and on shallow-to-moderate slopes, with soft noise edges.
        if (p.snow) {
            double edge = nz1 * 60;
            mixInto(c, TerrainGenerator.SNOW,
                TerrainGenerator.smooth(p.snowAltitudeM - 50, p.snowAltitudeM + 70, hh + edge)
                    * (1 - TerrainGenerator.smooth(p.snowMaxSlopeDeg - 4, p.snowMaxSlopeDeg + 4,
                        slopeDeg)));
        }
        // Underwater: wet sand in the shallows, mud at depth, some gravel near the edge.
        float wv = t.w[o];
        // NaN marks a cell without water. Underwater cells replace every land layer above.
        if (!Float.isNaN(wv) && wv > hh) {
            double dep = wv - hh;
            // k is 0 at 0.5 m depth and 1 at 12 m.
            double k = TerrainGenerator.smooth(0.5, 12, dep);
            for (int q = 0; q < 3; q++) {
                c[q] = (float) (TerrainGenerator.WET_SAND[q]
                    + (TerrainGenerator.MUD[q] - TerrainGenerator.WET_SAND[q]) * k);
            }
            if (dep < 2.5) mixInto(c, TerrainGenerator.GRAVEL, 0.35);
        }
        // Small per-cell brightness variation from noise.
        double v = 1 + nz2 * 0.05;
        for (int k = 0; k < 3; k++) {
            c[k] = (float) Math.max(0, Math.min(1, c[k] * v));
        }
        return c;
    }

    private static void mixInto(float[] c, float[] b, double t) {
        // t <= 0 leaves c unchanged. t is capped at 1, so the result never overshoots b.
        if (t <= 0) return;
        t = Math.min(1.0, t);
        for (int q = 0; q < 3; q++) c[q] = (float) (c[q] + (b[q] - c[q]) * t);
    }
}
