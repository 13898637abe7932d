package map3d;

import java.util.SplittableRandom;

/**
 * Seeded 2-D Perlin gradient noise plus the fractal, ridged multi-fractal and billowed
 * variants used to shape the terrain.
 * Scale is controlled by the sampling frequency: dividing the world coordinate by a feature
 * size in meters makes the noise features roughly that many meters across.
 */
final class TerrainNoise {

    /**
     * Doubled to 512 entries so perm[perm[xi] + yi + 1] (at most 255 + 255 + 1 = 511) never needs
     * a second wrap.
     */
    private final int[] perm = new int[512];
    private final double[] gx = new double[256];
    private final double[] gy = new double[256];

    TerrainNoise(long seed) {
        SplittableRandom r = new SplittableRandom(seed);
        int[] p = new int[256];
        for (int i = 0; i < 256; i++) p[i] = i;
        // Fisher-Yates shuffle: the same seed always yields the same table and gradients, so
        // terrain is repeatable.
        for (int i = 255; i > 0; i--) {
            int j = r.nextInt(i + 1);
            int t = p[i]; p[i] = p[j]; p[j] = t;
        }
        for (int i = 0; i < 512; i++) perm[i] = p[i & 255];
        for (int i = 0; i < 256; i++) {
            double a = r.nextDouble() * Math.PI * 2.0;
            gx[i] = Math.cos(a);
            gy[i] = Math.sin(a);
        }
    }

    private static double fade(double t) {
        // Quintic 6t^5 - 15t^4 + 10t^3 has zero first and second derivatives at 0 and 1, which
        // hides creases at lattice cell borders.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /** Single-octave gradient noise in roughly [-1, 1]; feature size ~1 unit. */
    double noise(double x, double y) {
        double fx = Math.floor(x), fy = Math.floor(y);
        // The mask keeps indices in 0..255 for negative coordinates too, so the pattern repeats
        // every 256 units.
        int xi = ((int) fx) & 255, yi = ((int) fy) & 255;
        double xf = x - fx, yf = y - fy;
        int aa = perm[perm[xi] + yi];
        int ab = perm[perm[xi] + yi + 1];
        int ba = perm[perm[xi + 1] + yi];
        int bb = perm[perm[xi + 1] + yi + 1];
        double n00 = gx[aa] * xf + gy[aa] * yf;
        double n10 = gx[ba] * (xf - 1) + gy[ba] * yf;
        double n01 = gx[ab] * xf + gy[ab] * (yf - 1);
        double n11 = gx[bb] * (xf - 1) + gy[bb] * (yf - 1);
        double u = fade(xf), v = fade(yf);
        double nx0 = n00 + u * (n10 - n00);
        double nx1 = n01 + u * (n11 - n01);
        return (nx0 + v * (nx1 - nx0)) * 1.41;
    }

    /** Normalized fractional Brownian motion in about [-1, 1] (a smooth base terrain). */
    double fbm(double x, double y, int octaves, double lacunarity, double gain) {
        double sum = 0, amp = 1, norm = 0, f = 1;
        for (int i = 0; i < octaves; i++) {
            // The per-octave offsets keep the octaves' lattice origins from lining up.
            sum += amp * noise(x * f + i * 17.13, y * f - i * 9.71);
            norm += amp;
            amp *= gain;
            f *= lacunarity;
        }
        // Needs octaves >= 1; with 0 this is 0 / 0 = NaN.
        return sum / norm;
    }

    /** Ridged multi-fractal in about [0, 1]: sharpness 0 = soft ridges, 1 = sharp ridges. */
    double ridged(double x, double y, int octaves, double sharp) {
        double sum = 0, amp = 1, norm = 0, f = 1;
        // The exponent runs from 1.05 at sharp = 0 to 1.95 at sharp = 1.
        double weight = 1, power = 1.05 + sharp * 0.9;
        for (int i = 0; i < octaves; i++) {
            double n = 1.0 - Math.abs(noise(x * f + i * 31.7, y * f + i * 47.3));
            n = Math.pow(n, power);
            n *= weight;
            // The previous octave's value damps the next one, so fine detail stays on ridges and
            // fades in valleys.
            weight = Math.min(1.0, n * 1.6);
            sum += n * amp;
            norm += amp;
            amp *= 0.36;
            f *= 2.03;
        }
        return sum / norm;
    }

    /** Billowed (turbulent) fractal in [0, 1]: soft folds and rolling rises. */
    double billow(double x, double y, int octaves) {
        double sum = 0, amp = 1, norm = 0, f = 1;
        for (int i = 0; i < octaves; i++) {
            sum += amp * (1.0 - Math.abs(noise(x * f - i * 13.3, y * f + i * 7.9)));
            norm += amp;
            amp *= 0.5;
            f *= 2.0;
        }
        // The power darkens mid values, e.g. 0.5 becomes about 0.33.
        return Math.pow(sum / norm, 1.6);
    }

    /** Octave count needed so the finest feature still resolves (clamped to 1..10). */
    static int octavesFor(double maxScale, double minScale) {
        // Example: 800 / 25 = 32, log2 is 5, giving 6 octaves. The 1.0001 floor gives 1 octave
        // when minScale >= maxScale.
        return Math.max(1, Math.min(10,
                1 + (int) Math.round(Math.log(Math.max(1.0001,
                    maxScale / minScale)) / Math.log(2))));
    }
}
