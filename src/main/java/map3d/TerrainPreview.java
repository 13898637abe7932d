/*
 * Draws a top-down square image of a TerrainData at px by px pixels. render samples the height
 * grid under each pixel centre, shades it from a fixed light direction, multiplies the result into
 * colours interpolated by rgbAt, and tints pixels where the water level is above the ground. River
 * polylines are then stroked over the finished raster with Java2D.
 */
package map3d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

/**
 * Software orthographic render of a TerrainData (top-down, hillshaded +
 * baked colours + water + river lines).
 */
public final class TerrainPreview {
    private TerrainPreview() {}

    public static BufferedImage render(TerrainData t, int px) {
        int n = t.n, vn = t.vn();
        BufferedImage img = new BufferedImage(px, px, BufferedImage.TYPE_INT_RGB);
        double cell = t.cell();
        double relief = Math.max(1.0F, t.maxH - t.minH);
        // Vertical exaggeration for shading, scaled inversely with relief: 1500 m of relief gives
        // 1.5, 300 m would give 7.5 and is capped at 6, and 5000 m gives 0.45 and is raised to 1.
        // Relief has a floor of 1 to avoid dividing by zero.
        double exag = Math.max(1, Math.min(6, 1500 / relief * 1.5));
        // Fixed light from upper-front-left
        double lx = -0.6, ly = 0.55, lz = -0.58;
        double ll = Math.sqrt(lx * lx + ly * ly + lz * lz);
        lx /= ll; ly /= ll; lz /= ll;

        for (int y = 0; y < px; y++) {
            // Pixel centres map onto grid coordinates 0..n; with px 512 and n 2048, pixel 0
            // samples fi = 2.
            double fj = (y + 0.5) * n / px;             // image y → grid j
            for (int x = 0; x < px; x++) {
                double fi = (x + 0.5) * n / px;
                // Nearest grid vertex, used only to index the water array, clamped to n so it
                // stays inside the vn-wide row.
                int i = (int) Math.min(n, Math.round(fi)), j = (int) Math.min(n, Math.round(fj));
                int o = j * vn + i;
                float h = TerrainGenerator.bilinear(t.h, n, fi, fj);
                float hL = TerrainGenerator.bilinear(t.h, n, Math.max(0, fi - 1), fj);
                float hR = TerrainGenerator.bilinear(t.h, n, Math.min(n, fi + 1), fj);
                float hD = TerrainGenerator.bilinear(t.h, n, fi, Math.max(0, fj - 1));
                float hU = TerrainGenerator.bilinear(t.h, n, fi, Math.min(n, fj + 1));
                // Central differences one grid step apart, divided by 2 * cell, give the slope;
                // this is clamped at the borders, where the step is shorter.
                double nx = -(hR - hL) * exag / (2 * cell);
                double nz = -(hU - hD) * exag / (2 * cell);
                double ny = 1;
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                double sh = Math.max(0, (nx * lx + ny * ly + nz * lz) / nl);
                // Shade runs from 0.45 for faces turned away from the light up to 1.2 for faces
                // pointing straight at it, so channels can exceed 1 and are clamped by c8.
                double shade = 0.45 + 0.75 * sh;
                double[] col = rgbAt(t, fi, fj);
                double r = col[0] * shade, g = col[1] * shade, b = col[2] * shade;
                float w = t.w[o];
                // A NaN water value marks a vertex without water.
                if (!Float.isNaN(w) && w > h) {
                    double dep = (w - h);
                    // Opacity grows with depth: 10 m gives about 0.72, and 27 m or more gives full
                    // water colour.
                    double k = Math.min(1, 0.55 + dep / 60.0);
                    double wr = 0.16 - Math.min(0.1, dep / 600), wg = 0.42 - Math.min(0.2, dep / 400), wb = 0.62 - Math.min(0.2, dep / 800);
                    r = r * (1 - k) + wr * k; g = g * (1 - k) + wg * k; b = b * (1 - k) + wb * k;
                }
                img.setRGB(x, y, (c8(r) << 16) | (c8(g) << 8) | c8(b));
            }
        }
        Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double s = px / t.size;
        // Minimum stroke width scales with image size between 0.45 and 1 pixel, so thin rivers
        // stay visible in small previews.
        double minW = Math.max(0.45, Math.min(1.0, px / 320.0));
        for (TerrainData.River rv : t.rivers) {
            int k = rv.width.length;
            for (int q = 0; q + 1 < k; q++) {
                // Each segment gets its own stroke from its starting width, and round caps hide
                // the joins between segments; main rivers have a wider floor than tributaries.
                float wpx = (float) Math.max((rv.main ? 1.4 : 0.9) * minW, rv.width[q] * s);
                g2.setStroke(new BasicStroke(wpx, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.setColor(new Color(46, 112, 170));
                Path2D.Double path = new Path2D.Double();
                // Points are stored as interleaved x,z pairs centred on the origin, so adding size
                // / 2 moves them into 0..size before scaling to pixels.
                path.moveTo((rv.xz[2 * q] + t.size / 2.0) * s, (rv.xz[2 * q + 1] + t.size / 2.0) * s);
                path.lineTo((rv.xz[2 * q + 2] + t.size / 2.0) * s, (rv.xz[2 * q + 3] + t.size / 2.0) * s);
                g2.draw(path);
            }
        }
        g2.dispose();
        return img;
    }

    private static double[] rgbAt(TerrainData t, double fi, double fj) {
        int n = t.n, vn = n + 1;
        fi = Math.max(0, Math.min(n, fi));
        fj = Math.max(0, Math.min(n, fj));
        // The lower corner is capped at n - 1 so the +1 neighbours stay in the grid; at fi = n
        // this gives tx = 1, which selects the edge vertex.
        int i0 = Math.min(n - 1, (int) fi), j0 = Math.min(n - 1, (int) fj);
        double tx = fi - i0, tz = fj - j0;
        double[] o = new double[3];
        for (int k = 0; k < 3; k++) {
            // Colours are stored as bytes, so the mask turns negative signed values back into
            // 0..255.
            double a = t.rgb[(j0 * vn + i0) * 3 + k] & 0xff;
            double b = t.rgb[(j0 * vn + i0 + 1) * 3 + k] & 0xff;
            double c = t.rgb[((j0 + 1) * vn + i0) * 3 + k] & 0xff;
            double d = t.rgb[((j0 + 1) * vn + i0 + 1) * 3 + k] & 0xff;
            o[k] = ((a * (1 - tx) + b * tx) * (1 - tz) + (c * (1 - tx) + d * tx) * tz) / 255.0;
        }
        return o;
    }

    /**
     * Scales 0..1 to 0..255 and clamps, which absorbs shade factors above 1.
     */
    private static int c8(double v) { return Math.max(0, Math.min(255, (int) Math.round(v * 255))); }
}
