/*
 * Builds 256×256 RGB texture tiles in code from a string key, or loads an image from the project
 * folder when the key starts with "file:". make resolves a key: a file key is canonicalised and
 * accepted only inside the project root, while any other key goes to preset when isPreset
 * recognises it, and to asphalt otherwise. preset seeds a Random from the key, so a key always
 * yields the same pixels, then hands off to a generator. Generators draw through set and blot,
 * which wrap coordinates, and rgb clamps every channel to 0..255.
 */
package worldmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/** Built-in procedural road surface textures (seamless 256px tiles) + file loading.
 *  Everything is generated, and "file:relpath" resolves against the project folder
 *  so a texture can live with the project. */
final class RoadTextures {

    private RoadTextures() {}

    /**
     * Must stay 256: set and blot wrap coordinates with & 0xFF, which equals modulo SIZE only when
     * SIZE is 256.
     */
    static final int SIZE = 256;
    static final String FILE_PREFIX = "file:";
    static final String BALLAST = "ballast";
    /** Built-in textures for ground, wall and roof areas. */
    static final String[] AREA_TEXTURES = {"gravel", "parking", "wheat", "plowed", "grass", "water"};
    static final String[] WALL_TEXTURES = {"plaster", "brick", "concrete"};
    static final String[] ROOF_TEXTURES = {"roof_tiles", "shingle", "flat_roof"};

    /**
     * Keys from Road.TEXTURES are accepted here too; any of them without a case in preset is drawn
     * by its default branch.
     */
    static boolean isPreset(String key) {
        if (BALLAST.equals(key)) return true;
        for (String t : AREA_TEXTURES) if (t.equals(key)) return true;
        for (String t : WALL_TEXTURES) if (t.equals(key)) return true;
        for (String t : ROOF_TEXTURES) if (t.equals(key)) return true;
        for (String t : Road.TEXTURES) if (t.equals(key)) return true;
        return false;
    }

    /** Resolve a texture key to an image. "file:x" loads relative to project; unknowns fall back to asphalt. */
    static BufferedImage make(String key, File projectRoot) {
        // A "file:" key with a null projectRoot skips this branch; isPreset then rejects it, so it
        // becomes asphalt.
        if (key != null && key.startsWith(FILE_PREFIX) && projectRoot != null) {
            try {
                File f = new File(projectRoot, key.substring(FILE_PREFIX.length()));
                // Canonicalising resolves ".." and symbolic links before the containment check, so
                // "file:../x.png" lands outside the root and is refused.
                f = f.getCanonicalFile();
                // only files inside the project folder
                if (f.toPath().startsWith(projectRoot.getCanonicalFile().toPath()) && f.isFile()) {
                    // ImageIO.read returns null when no installed reader understands the file;
                    // that also falls through to asphalt. A loaded image keeps its own dimensions,
                    // not SIZE.
                    BufferedImage im = ImageIO.read(f);
                    if (im != null) return im;
                }
            } catch (IOException | RuntimeException ignored) {}
            // Every failure on the file path ends here, so make returns an image rather than null.
            return preset("asphalt");
        }
        return preset(isPreset(key) ? key : "asphalt");
    }

    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }
    /**
     * Packs the channels as 0xRRGGBB after clamping, so generators can add offsets freely; for
     * example, 250 + 20 stores 255.
     */
    private static int rgb(int r, int g, int b) { return (clamp(r) << 16) | (clamp(g) << 8) | clamp(b); }

    static BufferedImage preset(String key) {
        BufferedImage im = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        // Long arithmetic on the key's hash gives a fixed seed per key. A null key throws
        // NullPointerException, but make never passes one, because isPreset(null) is false.
        Random rnd = new Random(key.hashCode() * 31L + 7);
        switch (key) {
            // Asphalt: base (58, 59, 63), per-pixel offset ±11, specks on about 1.2% of pixels
            // brightened by up to 96 / 3 = 32.
            case "asphalt" -> noise(im, rnd, 58, 59, 63, 11, 0.012, 96);
            case "asphalt_light" -> noise(im, rnd, 104, 104, 106, 10, 0.01, 150);
            case "concrete" -> {
                noise(im, rnd, 170, 168, 162, 7, 0.004, 120);
                // Joint lines sit on row and column 0 (dark) and 1 (lighter), so repeated tiles
                // show a 256 px slab grid.
                for (int i = 0; i < SIZE; i++) { set(im, i, 0, 118, 116, 112); set(im, 0, i, 118, 116, 112);
                    set(im, i, 1, 140, 138, 134); set(im, 1, i, 140, 138, 134); } // slab joint grid (tiles seamlessly)
            }
            case "dirt" -> {
                noise(im, rnd, 124, 94, 62, 16, 0.02, 60);
                // Forty darkening discs, each with a radius of 4..12 and a shift of -18..-9, drawn
                // over the base noise.
                for (int k = 0; k < 40; k++) blot(im, rnd.nextInt(SIZE), rnd.nextInt(SIZE),
                        4 + rnd.nextInt(9), -18 + rnd.nextInt(10), rnd);
            }
            case "cycle_red" -> noise(im, rnd, 170, 66, 54, 8, 0.008, 110);
            case "cobble" -> cobble(im, rnd);
            case BALLAST -> ballast(im, rnd);
            case "gravel" -> gravel(im, rnd);
            case "parking" -> parking(im, rnd);
            // Wheat has 16 rows with a 16 px period; plowed has 8 rows with a 32 px period and
            // flatter contrast.
            case "wheat" -> rows(im, rnd, 16, 214, 178, 74, 34);
            case "plowed" -> rows(im, rnd, 8, 112, 80, 52, 26);
            case "grass" -> grass(im, rnd);
            case "water" -> water(im, rnd);
            case "brick" -> brick(im, rnd);
            case "plaster" -> plaster(im, rnd);
            case "roof_tiles" -> roofTiles(im, rnd);
            case "shingle" -> shingle(im, rnd);
            case "flat_roof" -> flatRoof(im, rnd);
            // Unlisted keys look like asphalt but differ pixel for pixel, since the seed comes
            // from the key itself.
            default -> noise(im, rnd, 58, 59, 63, 11, 0.012, 96);
        }
        return im;
    }

    // ── tileable generators ───────────────────────────────────────

    /** Ballast: dense crushed-stone noise with darker, darker-edged sleeper cross bands. */
    private static void ballast(BufferedImage im, Random rnd) {
        noise(im, rnd, 122, 118, 112, 18, 0.06, 95);
        for (int y = 0; y < SIZE; y++) {
            // The period is 32, which divides 256, giving 8 sleeper bands of 16 px with 2 px dark
            // edges at top and bottom. x from 52 to 203 confines them to a central 152 px strip,
            // with plain ballast on both sides.
            int ph = y % 32;
            if (ph < 16) {
                boolean edge = ph < 2 || ph >= 14;
                for (int x = 52; x < 204; x++) {
                    int d = rnd.nextInt(13) - 6;
                    if (edge) set(im, x, y, 70 + d, 62 + d, 55 + d);
                    else set(im, x, y, 92 + d, 80 + d, 68 + d);
                }
            }
        }
    }

    /** Gravel lot: sandy-grey base with many small pebble blobs of random grey. */
    private static void gravel(BufferedImage im, Random rnd) {
        noise(im, rnd, 138, 132, 122, 16, 0.02, 60);
        // Nine hundred pebbles with a radius of 1..3, each shifting existing pixels by -38..31;
        // overlapping pebbles add up because each reads the current colour.
        for (int k = 0; k < 900; k++) {
            int cx = rnd.nextInt(SIZE), cy = rnd.nextInt(SIZE);
            int rad = 1 + rnd.nextInt(3);
            int dv = rnd.nextInt(70) - 38;
            for (int y = -rad; y <= rad; y++) for (int x = -rad; x <= rad; x++) {
                if (x * x + y * y > rad * rad) continue;
                int c = im.getRGB((cx + x) & 0xFF, (cy + y) & 0xFF);
                set(im, cx + x, cy + y, ((c >> 16) & 0xFF) + dv, ((c >> 8) & 0xFF) + dv, (c & 0xFF) + dv);
            }
        }
    }

    /** Asphalt lot: plain grey noise. */
    private static void parking(BufferedImage im, Random rnd) {
        noise(im, rnd, 92, 93, 97, 9, 0.01, 110);
    }

    /** Crop rows: vertical sinusoidal bands (both axes tile). contrast>0 = raised furrows. */
    private static void rows(BufferedImage im, Random rnd, int nrows, int r, int g, int b, int contrast) {
        // Integer division, so nrows must divide 256 for the bands to repeat across tile edges.
        // The sine goes from 0 at a row seam to 1 mid-row, so d spans ±contrast/2; for wheat that
        // is ±17, plus -7..7 noise. Blue gets only half of d.
        int per = SIZE / nrows;
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
            int ph = x % per;
            double t = Math.sin(Math.PI * ph / per);
            int d = (int) ((t - 0.5) * contrast) + rnd.nextInt(15) - 7;
            set(im, x, y, r + d, g + d, b + d / 2);
        }
    }

    /** Grass: green base with darker/brighter blobs and scattered grass strands. */
    private static void grass(BufferedImage im, Random rnd) {
        noise(im, rnd, 74, 128, 52, 14, 0.03, 50);
        // Sixty patches with a radius of 6..19, each either darker by 14 or lighter by 12.
        for (int k = 0; k < 60; k++) blot(im, rnd.nextInt(SIZE), rnd.nextInt(SIZE),
                6 + rnd.nextInt(14), (rnd.nextInt(2) == 0 ? -14 : 12), rnd);
        for (int k = 0; k < 1200; k++) {
            // Each strand runs 2..4 pixels downward from y; set wraps strands that pass the bottom
            // edge to the top.
            int x = rnd.nextInt(SIZE), y = rnd.nextInt(SIZE), l = 2 + rnd.nextInt(3);
            for (int i = 0; i < l; i++)
                set(im, x, y + i, 52 + rnd.nextInt(20), 104 + rnd.nextInt(28), 34);
        }
    }

    /** Water: tiling sine ripples, faint highlights. */
    private static void water(BufferedImage im, Random rnd) {
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
            // Both arguments are whole multiples of x and y over SIZE, so each sine completes
            // whole periods across the tile. Their mean lies in -1..1 and scales to ±14.
            double wave = Math.sin(2 * Math.PI * (2 * x + y) / SIZE) * 0.5
                    + Math.sin(2 * Math.PI * (x - 3 * y) / SIZE) * 0.5;
            int d = (int) (wave * 14) + rnd.nextInt(9) - 4;
            int r = 26 + d, g = 90 + d, b = 146 + d;
            if (rnd.nextDouble() < 0.012) { r += 44; g += 44; b += 32; } // sun glint
            set(im, x, y, r, g, b);
        }
    }

    private static void set(BufferedImage im, int x, int y, int r, int g, int b) {
        // Callers may pass coordinates past 255, such as the row-offset stones; they land 256
        // pixels back.
        im.setRGB(x & 0xFF, y & 0xFF, rgb(r, g, b));
    }

    /** Base colour with per-pixel noise of ±amp plus sparse light specks; speckLift bounds how bright specks get. */
    private static void noise(BufferedImage im, Random rnd, int r, int g, int b,
                              int amp, double specks, int speckLift) {
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Gives a uniform offset in -amp..amp, and 0 when amp is 0. noise overwrites every
                // pixel, so it must run before any overlay.
                int d = rnd.nextInt(2 * amp + 1) - amp;
                int rr = r + d, gg = g + d, bb = b + d;
                if (rnd.nextDouble() < specks) {
                    // Speck lift is 0..speckLift/3, added equally to all three channels.
                    int l = rnd.nextInt(speckLift / 3 + 1);
                    rr += l; gg += l; bb += l;
                }
                im.setRGB(x, y, rgb(rr, gg, bb));
            }
        }
    }

    private static void blot(BufferedImage im, int cx, int cy, int rad, int dv, Random rnd) {
        for (int y = -rad; y <= rad; y++) for (int x = -rad; x <= rad; x++) {
            if (x * x + y * y > rad * rad) continue;
            // Unlike noise, blot shifts the existing colour within a disc of radius rad, wrapping
            // at the edges.
            int px = (cx + x) & 0xFF, py = (cy + y) & 0xFF;
            int c = im.getRGB(px, py);
            im.setRGB(px, py, rgb(((c >> 16) & 0xFF) + dv, ((c >> 8) & 0xFF) + dv, (c & 0xFF) + dv));
        }
    }

    /** Stone grid with mortar lines and per-stone shade variation. Tiles seamlessly (cell | SIZE). */
    private static void cobble(BufferedImage im, Random rnd) {
        int cell = 32;
        for (int row = 0; row < SIZE / cell; row++) {
            for (int col = 0; col < SIZE / cell; col++) {
                int base = 120 + rnd.nextInt(50);
                int tr = rnd.nextInt(14) - 7, tb = rnd.nextInt(14) - 7;
                // Odd rows shift by half a cell, so their last stone runs to x 256..271 and wraps
                // to 0..15. That fills the 16 px left at the start of that row.
                int ox = (row % 2 == 0) ? 0 : cell / 2;
                for (int y = 0; y < cell; y++) for (int x = 0; x < cell; x++) {
                    boolean joint = x < 2 || y < 2;
                    int n = rnd.nextInt(9) - 4;
                    // Mortar is the first two columns and rows of each cell; stone colour uses a
                    // per-stone grey of 120..169, a red and blue tint of -7..6, and -4..4 noise
                    // per pixel.
                    if (joint) set(im, col * cell + x + ox, row * cell + y, 50, 48, 46);
                    else set(im, col * cell + x + ox, row * cell + y,
                            base + tr + n, base + n, base + tb + n - 6);
                }
            }
        }
    }

    /** Running-bond clay bricks with light mortar joints. Tiles seamlessly (cw and SIZE multiples). */
    private static void brick(BufferedImage im, Random rnd) {
        int cw = 32, ch = 16;
        for (int row = 0; row < SIZE / ch; row++) {
            for (int col = 0; col < SIZE / cw; col++) {
                int base = 150 + rnd.nextInt(40);
                int g = 70 + rnd.nextInt(20), bl = 55 + rnd.nextInt(15);
                // The same half-offset wrap as cobble, using 8 bricks of 32 px across and 16 rows
                // of 16 px.
                int ox = (row % 2 == 0) ? 0 : cw / 2;
                for (int y = 0; y < ch; y++) for (int x = 0; x < cw; x++) {
                    boolean joint = x < 2 || y < 2;
                    int n = rnd.nextInt(11) - 5;
                    if (joint) set(im, col * cw + x + ox, row * ch + y, 196, 190, 178);
                    else set(im, col * cw + x + ox, row * ch + y, base + n, g + n / 2, bl + n / 2);
                }
            }
        }
    }

    /** Smooth warm plaster wall: faint mottling + sparse light flecks. */
    private static void plaster(BufferedImage im, Random rnd) {
        noise(im, rnd, 222, 216, 200, 6, 0.006, 40);
    }

    /** Roof tiles: offset rows of rounded red tiles via sine shading + small column offset. Tiles seamlessly. */
    private static void roofTiles(BufferedImage im, Random rnd) {
        int nrows = 16, per = SIZE / nrows;
        for (int y = 0; y < SIZE; y++) {
            int ph = y % per;
            double t = Math.sin(Math.PI * ph / per);           // 0 at row seams (darker), 1 mid-tile
            // rowShade spans about ±23 from seam to tile middle; green takes half of it, and blue
            // takes none.
            int rowShade = (int) ((t - 0.5) * 46);
            int rowOffset = ((y / per) % 2 == 0) ? 0 : per / 2;
            for (int x = 0; x < SIZE; x++) {
                // Eight sine periods across 256 px. The masked x + rowOffset shifts odd rows by 8
                // px, and the mask stays within one tile width, so the periods remain whole.
                int colShade = (int) (10 * Math.sin(2 * Math.PI * ((x + rowOffset) & 0xFF) * 8 / SIZE));
                int n = rnd.nextInt(13) - 6;
                set(im, x, y, 178 + rowShade + colShade + n, 90 + rowShade / 2 + n, 58 + n / 2);
            }
        }
    }

    /** Asphalt shingles: dark offset rows with thin seams. */
    private static void shingle(BufferedImage im, Random rnd) {
        int cw = 32, ch = 16;
        for (int row = 0; row < SIZE / ch; row++) {
            for (int col = 0; col < SIZE / cw; col++) {
                int base = 62 + rnd.nextInt(22);
                int ox = (row % 2 == 0) ? 0 : cw / 2;
                for (int y = 0; y < ch; y++) for (int x = 0; x < cw; x++) {
                    // Only the top row of each shingle is a seam; there are no vertical joints, so
                    // the column offset changes only where the shade changes.
                    boolean joint = y < 1;
                    int n = rnd.nextInt(9) - 4;
                    if (joint) set(im, col * cw + x + ox, row * ch + y, 38, 36, 34);
                    else set(im, col * cw + x + ox, row * ch + y, base + n, base + n - 4, base + n - 8);
                }
            }
        }
    }

    /** Flat grey roof membrane: faint noise + subtle panel seams. */
    private static void flatRoof(BufferedImage im, Random rnd) {
        noise(im, rnd, 74, 76, 80, 8, 0.004, 30);
        // Seams fall on rows 0, 64, 128 and 192, giving horizontal panels only.
        for (int y = 0; y < SIZE; y += 64) for (int x = 0; x < SIZE; x++) set(im, x, y, 54, 55, 58);
    }
}
