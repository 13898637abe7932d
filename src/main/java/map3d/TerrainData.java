package map3d;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import worldmap.Json;

/**
 * The generated fields: a heightmap and a painted colour texture on a regular NxN grid. Vertices are laid
 * out row-major along Z; vertex (i,j) of an n-cell grid sits at world (-size/2 + i*cell, -size/2 + j*cell).
 *
 * Stored form: terrain.bin is the raw arrays flushed straight through one shared zlib DEFLATE stream,
 * written via a temp file then a rename so a failed save never corrupts the existing map. Saves always
 * overwrite the one fixed name. Metadata (params signature, stats, rivers) goes to terrain.json.
 */
public final class TerrainData {

    public static final String DIR = "terrain";

    private static final int MAGIC = 0x564A_5452;   // "VJTR"
    private static final int VERSION = 2;

    public final int n;            // cells per side
    public final double size;      // world extent of the grid (x and z)
    public final float[] h;        // heights, (n+1)^2, row-major along z
    public final float[] w;        // water-surface height per vertex (NaN = no water), (n+1)^2
    public final byte[] rgb;       // painted colour, 3 bytes per vertex
    public double waterLevel;
    public boolean hasWater;
    public float minH;
    public float maxH;
    public final List<River> rivers = new ArrayList<>();
    /** Generation-time diagnostics. */
    public final Map<String, Object> stats = new LinkedHashMap<>();
    /** Signature of the params that produced this data. */
    public String paramsSignature = "";
    /** Per-vertex "real terrain here" flag (1/0), or null when every vertex is real. */
    public byte[] mask;
    /** True once the terrain has been hand-edited. */
    public boolean edited;
    /** Edit counter for this terrain. */
    public volatile int revision;
    private volatile TerrainNoise fineNoise;

    /** Fine surface-detail noise for this terrain, lazily created and seeded from the params signature. */
    TerrainNoise fineNoise() {
        TerrainNoise f = fineNoise;
        if (f == null) {
            // Two threads racing here may each build a noise, but both use the same seed from the
            // signature. The long multiply avoids int overflow in the seed.
            fineNoise = f = new TerrainNoise(paramsSignature.hashCode() * 31L + 24_301L);
        }
        return f;
    }

    /** One river stored as its raw stroke polyline: (x,z) vertices plus a stroke width per vertex. */
    public static final class River {
        public float[] xz;         // interleaved x,z
        public float[] width;      // stroke width per vertex
        public boolean main;
    }

    public TerrainData(int n, double size) {
        this.n = n;
        this.size = size;
        // Example: n=1024 gives 1025^2 = 1,050,625 vertices.
        int vn = (n + 1) * (n + 1);
        h = new float[vn];
        w = new float[vn];
        rgb = new byte[vn * 3];
    }

    public int vn() {
        return n + 1;
    }

    /** Whether this vertex holds real terrain according to the mask. */
    public boolean present(int o) {
        // A null mask means every vertex is real. With a mask, o must be below (n+1)^2.
        return mask == null || mask[o] != 0;
    }

    /**
     * A manual terrain at height 0 painted grass, with no water and no rivers. With {@code flat} every vertex
     * is marked real; otherwise the mask starts all empty. Marked edited and signed "manual".
     */
    public static TerrainData blank(int n, double size, boolean flat) {
        TerrainData t = new TerrainData(n, size);
        Arrays.fill(t.w, Float.NaN);                        // no water body
        float[] c = map3d.TerrainPaint.color(map3d.TerrainPaint.Type.GRASS, 0, 0, null);
        for (int o = 0; o < t.h.length; o++) {
            // Components of 128 and above wrap to negative bytes; read them back masked with 0xFF.
            t.rgb[o * 3] = (byte) Math.round(c[0] * 255);   // every vertex painted grass
            t.rgb[o * 3 + 1] = (byte) Math.round(c[1] * 255);
            t.rgb[o * 3 + 2] = (byte) Math.round(c[2] * 255);
        }
        t.mask = new byte[t.h.length];
        if (flat) Arrays.fill(t.mask, (byte) 1);            // fully real: the mesh drapes across every vertex
        t.paramsSignature = "manual";                        // marks the flat ground as a from-scratch terrain
        t.edited = true;
        t.stats.put("manual", true);
        return t;
    }

    /**
     * Copy with independent height, water, colour and mask arrays; the river list and stats entries are
     * shared by reference.
     */
    public TerrainData copy() {
        TerrainData t = new TerrainData(n, size);
        System.arraycopy(h, 0, t.h, 0, h.length);
        System.arraycopy(w, 0, t.w, 0, w.length);
        System.arraycopy(rgb, 0, t.rgb, 0, rgb.length);
        t.mask = mask == null ? null : mask.clone();
        t.waterLevel = waterLevel;
        t.hasWater = hasWater;
        t.minH = minH;
        t.maxH = maxH;
        t.rivers.addAll(rivers);
        t.stats.putAll(stats);
        t.paramsSignature = paramsSignature;
        t.edited = edited;
        return t;
    }

    public double cell() {
        return size / n;
    }

    public int idx(int i, int j) {
        // Example: n=4, (i=2,j=3) gives 3*5+2 = 17.
        return j * (n + 1) + i;
    }

    public double x(int i) {
        // Example: size=1000, n=100 gives cell 10, x(0) = -500, x(100) = 500.
        return -size / 2 + i * cell();
    }

    public double z(int j) {
        return -size / 2 + j * cell();
    }

    /** Bilinear terrain height at a world (x,z), clamped to the grid. */
    public float heightAt(double x, double z) {
        return sample(h, x, z);
    }

    float sample(float[] a, double x, double z) {
        double c = cell();
        double fi = (x + size / 2) / c;
        double fj = (z + size / 2) / c;
        fi = Math.max(0, Math.min(n, fi));
        fj = Math.max(0, Math.min(n, fj));
        // Clamping i0 and j0 to n-1 keeps i0+1 and j0+1 inside the grid at the far edge; there the
        // weight goes to 1 instead. Example: n=256 and fi=256 gives i0=255, tx=1, so the result is
        // a10/a11 at column 256.
        int i0 = Math.min(n - 1, (int) fi), j0 = Math.min(n - 1, (int) fj);
        double tx = fi - i0, tz = fj - j0;
        float a00 = a[idx(i0, j0)], a10 = a[idx(i0 + 1, j0)], a01 = a[idx(i0, j0 + 1)], a11 = a[idx(i0 + 1, j0 + 1)];
        return (float) ((a00 * (1 - tx) + a10 * tx) * (1 - tz) + (a01 * (1 - tx) + a11 * tx) * tz);
    }

    /** Recompute the min/max terrain height over present vertices (call after any edit to h). */
    public void computeRange() {
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (int o = 0; o < h.length; o++) {
            if (!present(o)) continue;
            float v = h[o];
            if (v < lo) lo = v;
            if (v > hi) hi = v;
        }
        // When no vertex is present, lo stays above hi, so the range collapses to 0..0.
        if (lo > hi) lo = hi = 0;
        minH = lo;
        maxH = hi;
    }

    /** Write the terrain into {@code <project>/terrain/}, overwriting the one fixed map slot. */
    public void save(File projectRoot) throws IOException {
        File dir = new File(projectRoot, DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File bin = new File(dir, "terrain.bin");
        File tmp = new File(dir, "terrain.bin.tmp");
        // One zlib DEFLATE stream over the whole file, written straight from the arrays at the fastest level.
        Deflater def = new Deflater(Deflater.BEST_SPEED);
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(
                new BufferedOutputStream(new FileOutputStream(tmp), 1024 * 1024), def, 1024 * 1024))) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(n);
            out.writeDouble(size);
            out.writeDouble(waterLevel);
            out.writeBoolean(hasWater);
            out.writeFloat(minH);
            out.writeFloat(maxH);
            writeFloats(out, h);
            writeFloats(out, w);
            out.write(rgb);
            // v2 tail: the optional mask and the edited flag.
            out.writeBoolean(mask != null);
            if (mask != null) out.write(mask);
            out.writeBoolean(edited);
        } finally {
            // close() finishes the stream before this runs, so ending the Deflater here only
            // releases its native memory.
            def.end();                      // a caller-supplied Deflater isn't ended by close
        }
        // The rename runs only after the stream has closed without error. A failed write leaves
        // terrain.bin.tmp behind and the existing terrain.bin untouched.
        Files.move(tmp.toPath(), bin.toPath(), StandardCopyOption.REPLACE_EXISTING);

        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("format", VERSION);
        meta.put("params", paramsSignature);
        // The key is omitted when false.
        if (edited) meta.put("edited", true);
        meta.put("stats", stats);
        List<Object> rs = new ArrayList<>();
        for (River r : rivers) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("main", r.main);
            List<Object> pts = new ArrayList<>();
            for (int i = 0; i < r.width.length; i++) {
                // Point count comes from width, so xz must hold at least 2*width.length values.
                // Each value is rounded to one decimal, so a reload does not return the exact
                // floats.
                pts.add(List.of(round1(r.xz[2 * i]), round1(r.xz[2 * i + 1]), round1(r.width[i])));
            }
            m.put("pts", pts);
            rs.add(m);
        }
        meta.put("rivers", rs);
        Files.writeString(new File(dir, "terrain.json").toPath(), Json.write(meta), StandardCharsets.UTF_8);
    }

    /** Rounded to one decimal place. */
    private static double round1(float v) {
        // Example: 12.345f gives round(123.45) = 123, which is 12.3.
        return Math.round(v * 10.0f) / 10.0;
    }

    public static boolean exists(File projectRoot) {
        return new File(new File(projectRoot, DIR), "terrain.bin").isFile();
    }

    /** The params signature stored alongside a saved map ("" when none is recorded). Reads only the JSON. */
    public static String savedSignature(File projectRoot) {
        try {
            File f = new File(new File(projectRoot, DIR), "terrain.json");
            if (!f.isFile()) return "";
            // Any read or parse failure also yields "".
            return Json.str(Json.parseObject(Files.readString(f.toPath(), StandardCharsets.UTF_8)).get("params"), "");
        } catch (Exception e) {
            return "";
        }
    }

    public static TerrainData load(File projectRoot) throws IOException {
        File dir = new File(projectRoot, DIR);
        TerrainData t;
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(
                new BufferedInputStream(new FileInputStream(new File(dir, "terrain.bin")), 1024 * 1024),
                new Inflater(), 1024 * 1024))) {
            // Input that isn't zlib data fails inside the inflater with a ZipException, which is
            // also an IOException.
            if (in.readInt() != MAGIC) throw new IOException("terrain.bin: invalid file");
            int ver = in.readInt();
            if (ver != 1 && ver != 2) throw new IOException("terrain.bin: unsupported version " + ver);
            int n = in.readInt();
            double size = in.readDouble();
            // Checked before allocating. At the upper bound n=8192, each float array holds 8193^2
            // = 67,125,249 entries (about 268 MB), and rgb at 3 bytes each still fits in an int.
            if (n < 16 || n > 8192) throw new IOException("terrain.bin: invalid size");
            t = new TerrainData(n, size);
            t.waterLevel = in.readDouble();
            t.hasWater = in.readBoolean();
            t.minH = in.readFloat();
            t.maxH = in.readFloat();
            readFloats(in, t.h);
            readFloats(in, t.w);
            in.readFully(t.rgb);
            // Fields are read in exactly the order save writes them. A v1 file ends after rgb, so
            // it loads with mask null (every vertex real) and edited false.
            if (ver >= 2) {                 // v1 files predate the optional sections: stay compatible
                if (in.readBoolean()) {     // mask
                    t.mask = new byte[t.h.length];
                    in.readFully(t.mask);
                }
                t.edited = in.readBoolean();
            }
        }
        // Metadata lives in the JSON sidecar. Without it the map still loads (just no rivers / no signature).
        try {
            Map<String, Object> meta = Json.parseObject(
                    Files.readString(new File(dir, "terrain.json").toPath(), StandardCharsets.UTF_8));
            t.paramsSignature = Json.str(meta.get("params"), "");
            // Stats values are kept as parsed, nested maps/lists included.
            if (meta.get("stats") instanceof Map<?, ?> s) {
                for (Map.Entry<?, ?> e : s.entrySet()) t.stats.put(String.valueOf(e.getKey()), e.getValue());
            }
            if (meta.get("rivers") instanceof List<?> rs) {
                for (Object o : rs) {
                    // Entries that are not maps with a "pts" list are dropped, not loaded as empty
                    // rivers.
                    if (!(o instanceof Map<?, ?> m) || !(m.get("pts") instanceof List<?> pts)) continue;
                    River r = new River();
                    r.main = Json.bool(m.get("main"), false);
                    r.xz = new float[pts.size() * 2];
                    r.width = new float[pts.size()];
                    for (int i = 0; i < pts.size(); i++) {
                        // A point that is not a list of at least three entries is skipped, leaving
                        // it at (0,0) with width 0 in the preallocated arrays.
                        if (pts.get(i) instanceof List<?> p && p.size() >= 3) {
                            r.xz[2 * i] = (float) Json.num(p.get(0), 0);
                            r.xz[2 * i + 1] = (float) Json.num(p.get(1), 0);
                            r.width[i] = (float) Json.num(p.get(2), 1);
                        }
                    }
                    t.rivers.add(r);
                }
            }
        } catch (Exception ignored) {
            // No/invalid sidecar: keep the terrain.
        }
        return t;
    }

    /** Bulk-write a float array as LE bytes through one reused buffer (streaming: no field-sized allocation). */
    private static void writeFloats(DataOutputStream out, float[] a) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(1024 * 1024).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < a.length; ) {
            bb.clear();
            // 1 MiB buffer / 4 bytes = 262,144 floats per chunk. A (n+1)^2 array is written in as
            // many chunks as needed, and the last one is partial.
            int k = Math.min(a.length - i, bb.capacity() / 4);
            // The float view starts at position 0 after clear() and takes the buffer's
            // little-endian order, so bytes land at the start of bb.array().
            bb.asFloatBuffer().put(a, i, k);
            out.write(bb.array(), 0, k * 4);
            i += k;
        }
    }

    /** Bulk-read a float array as LE bytes through one reused buffer (streaming: no field-sized allocation). */
    private static void readFloats(DataInputStream in, float[] a) throws IOException {
        byte[] buf = new byte[1024 * 1024];
        ByteBuffer bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < a.length; ) {
            int k = Math.min(a.length - i, buf.length / 4);
            // readFully throws EOFException on a truncated file, so a partial array is never
            // returned as if complete.
            in.readFully(buf, 0, k * 4);
            bb.clear();
            bb.asFloatBuffer().get(a, i, k);
            i += k;
        }
    }
}
