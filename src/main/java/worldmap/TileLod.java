package worldmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adaptive level-of-detail selection over map tiles: far quadrants use coarse
 * ancestor tiles and only near-camera quadrants descend to finer levels.
 *
 * <p>Pure data/geometry.
 */
final class TileLod {

    private TileLod() {}

    /** Tile id key "z/x/y". */
    static String keyOf(int z, int x, int y) {
        return z + "/" + x + "/" + y;
    }

    /** A selected quadrant: rendered at its own level but textured from an
     *  ancestor no deeper than texMaxZoom, UVs windowed. */
    static final class Node {
        final int z, x, y;            // geometry tile
        final double cx, cz;          // center, world metres
        final double size;            // side, metres
        final int tz, tx, ty;         // texture ancestor (tz <= texMaxZoom)
        final double u0, v0, u1, v1;  // window into the ancestor's square texture
        final double dist;            // camera-to-quad distance (metres)

        Node(int z, int x, int y, double cx, double cz, double size,
             int tz, int tx, int ty, double dist) {
            this.z = z; this.x = x; this.y = y;
            this.cx = cx; this.cz = cz; this.size = size;
            this.tz = tz; this.tx = tx; this.ty = ty;
            this.dist = dist;
            double[] w = uvWindow(z, x, y, tz, tx, ty);
            u0 = w[0]; v0 = w[1]; u1 = w[2]; v1 = w[3];
        }

        String key() {
            return z + "/" + x + "/" + y;
        }

        String texKey() {
            return tz + "/" + tx + "/" + ty;
        }
    }

    /** Occupancy index of the footprint tiles at level zb: for every level from
     *  zRoot (zb-6) to zb, the number of zb tiles present under each tile. A node
     *  with no entry is pruned during selection. */
    static final class Index {
        final int zb, zRoot;
        final List<Map<Long, Integer>> counts = new ArrayList<>(); // one map per level, zRoot first
        int footprintTiles;                    // number of footprint tiles

        Index(int zb, Set<Long> keys) {
            this.zb = zb;
            // Floor at 0. An index keeps at most 7 levels, zb-6..zb.
            this.zRoot = Math.max(0, zb - 6);
            footprintTiles = keys.size();
            for (int z = zRoot; z <= zb; z++) counts.add(new HashMap<>());
            for (long k : keys) {
                int x = BaseMap.keyX(k), y = BaseMap.keyY(k);
                for (int z = zb; z >= zRoot; z--) {
                    int sh = zb - z;
                    // Every footprint tile adds 1 to each ancestor up to zRoot. A level-z entry
                    // therefore holds how many of its up to 4^(zb-z) descendants exist.
                    counts.get(z - zRoot).merge(BaseMap.key(x >> sh, y >> sh), 1, Integer::sum);
                }
            }
        }

        boolean isEmpty() {
            return footprintTiles == 0;
        }

        /** Subtree counts for one level in [zRoot, zb]. */
        Map<Long, Integer> level(int z) {
            return counts.get(z - zRoot);
        }
    }

    /** Visibility test for a quad's centre (world metres) and half size. */
    interface Cull {
        boolean visible(double cx, double cz, double radius);
    }

    /** Where a z/x/y geometry tile lands inside a tz/tx/ty texture, as
     *  {u0, v0, u1, v1} with v flipped. */
    static double[] uvWindow(int z, int x, int y, int tz, int tx, int ty) {
        // Example: geometry 2/1/0 inside texture 1/0/0 gives n=4 and sc=2. Then u = 0.25·2 ..
        // 0.5·2 = 0.5..1 and v = 1..0.5, the tile's quarter of the ancestor.
        double n = Math.pow(2, z), sc = Math.pow(2, tz);
        double nx0 = x / n, nx1 = (x + 1) / n, ny0 = y / n, ny1 = (y + 1) / n;
        double fx0 = nx0 * sc - tx, fx1 = nx1 * sc - tx, fy0 = ny0 * sc - ty, fy1 = ny1 * sc - ty;
        return new double[]{fx0, 1 - fy0, fx1, 1 - fy1};
    }

    /** Adaptive quadtree selection. {@code subdividePx} is a quad's projected
     *  on-screen size (pixels) above which it splits while its level is below
     *  {@code texMaxZoom}; footprint nodes whose subtree is not full always split.
     *  The threshold grows geometrically (up to 12 attempts) until the leaf count
     *  fits {@code maxNodes}.
     *  @param camY camera height above the ground plane */
    static List<Node> select(Index idx, double originLat, double originLon,
                             int texMaxZoom, double camX, double camY, double camZ,
                             double focalPx, double subdividePx, int maxNodes, Cull cull) {
        List<Node> out = new ArrayList<>();
        if (idx == null || idx.isEmpty()) return out;
        double thr = subdividePx;
        for (int attempt = 0; attempt < 12; attempt++) {
            out.clear();
            for (long k : idx.level(idx.zRoot).keySet())
                visit(idx, originLat, originLon, texMaxZoom, idx.zRoot,
                        BaseMap.keyX(k), BaseMap.keyY(k),
                        camX, camY, camZ, focalPx, thr, cull, out);
            // Each retry multiplies the threshold by 1.5, up to about 86× (1.5^11). If the count
            // still exceeds maxNodes after the 12th pass, that oversized list is returned.
            if (out.size() <= maxNodes) break;
            thr *= 1.5;
        }
        return out;
    }

    private static void visit(Index idx, double lat, double lon, int texMax,
                              int z, int x, int y,
                              double camX, double camY, double camZ, double focalPx,
                              double subdividePx, Cull cull, List<Node> out) {
        int zb = idx.zb;
        double size = BaseMap.tileSizeM(z, lat);
        double[] c = BaseMap.tileCenterM(x, y, z, lat, lon);
        double half = size / 2;
        if (cull != null && !cull.visible(c[0], c[1], half)) return;
        final boolean footprint;
        if (z <= zb) {
            Integer n = idx.level(z).get(BaseMap.key(x, y));
            if (n == null) return; // no footprint tile below this node
            // an inner node is full when all of its zb descendants are present
            footprint = n == 1L << (2 * (zb - z));
        } else footprint = true; // below zb: treated as full
        // This is the distance to the nearest point of the quad, not its centre, so a camera over
        // the quad sees only its height.
        double dx = Math.max(Math.abs(camX - c[0]) - half, 0);
        double dz = Math.max(Math.abs(camZ - c[1]) - half, 0);
        double dist = Math.sqrt(dx * dx + camY * camY + dz * dz);
        // The 1e-3 floor avoids division by zero when the camera sits on the quad at height 0.
        double projected = size * focalPx / Math.max(dist, 1e-3);
        // partially filled footprint nodes always split; otherwise split while
        // below texMax and the quad is larger on screen than the threshold
        boolean subdivide = z < zb && !footprint
                || z < Math.max(zb, texMax) && z < texMax && projected > subdividePx;
        if (subdivide) {
            for (int dy = 0; dy < 2; dy++)
                for (int dx2 = 0; dx2 < 2; dx2++)
                    visit(idx, lat, lon, texMax, z + 1, x * 2 + dx2, y * 2 + dy,
                            camX, camY, camZ, focalPx, subdividePx, cull, out);
            return;
        }
        // Beyond texMax the node reuses its level-texMax ancestor. Shifting x and y by sh finds
        // that ancestor.
        int tz = Math.min(z, texMax), sh = z - tz;
        out.add(new Node(z, x, y, c[0], c[1], size, tz, x >> sh, y >> sh, dist));
    }
}
