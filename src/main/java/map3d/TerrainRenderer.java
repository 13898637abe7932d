/*
 * Builds a per-block min/max height pyramid over the loaded terrain and creates one quadtree node
 * per pyramid cell, then on each refit decides which already-meshed nodes to attach under the land
 * and water nodes. Meshing runs on a priority thread pool. Each task carries the current
 * generation and the node's edit version. Finished meshes return through a concurrent queue that
 * update drains on the render thread within a time budget. Results from a cleared terrain are
 * dropped and results older than the latest edit are re-queued; setTerrain must precede any useful
 * update, and clear or shutdown discard all nodes and queued work.
 */
package map3d;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Streams terrain LOD quadtree nodes around the camera into jME geometry. A background pool meshes
 * nodes; a node is split into four children when the camera is close relative to its size, so near
 * terrain stays fine and far terrain coarse.
 */
final class TerrainRenderer {

    static final double REFRESH_S = 0.10;          // full refit ~10x/s
    static final long   UPLOAD_BUDGET_NS = 4_000_000; // <=4ms/frame of buffer upload

    /**
     * Quadtree node covering [x0,x1]×[z0,z1] with a padded height range minH..maxH. pending marks
     * an outstanding mesh task, ver counts edits so stale results can be recognised, and dirty
     * marks a mesh that must be redone for an edit.
     */
    private static final class TNode {
        final int level; final int ix, iz; final long key;
        final double x0, z0, x1, z1; float minH, maxH;
        Geometry land; Geometry water; long bytes; int tris; volatile boolean pending; double dist; long lastShown;
        int ver; boolean dirty;
        boolean ready() { return land != null; }
        TNode(int level, int ix, int iz, double x0, double z0, double x1, double z1, float minH, float maxH) {
            this.level = level; this.ix = ix; this.iz = iz; this.key = key(level, ix, iz);
            this.x0 = x0; this.z0 = z0; this.x1 = x1; this.z1 = z1; this.minH = minH; this.maxH = maxH;
        }
    }

    /**
     * Packs level, offset by 16 so the negative fine levels stay non-negative, together with ix
     * and iz into one map key: level from bit 48, ix from bit 24, iz in the low bits. For example,
     * level -2, ix 3, iz 5 gives (14<<48)|(3<<24)|5.
     */
    private static long key(int level, int ix, int iz) { return (((long)(level + 16)) << 48) | ((long) ix << 24) | iz; }

    /** target split distance/size ratio for each quality preset — higher refines further from the camera. */
    static final double[] SPLIT = {1.2, 1.8, 2.6, 3.8};
    /** Node/byte budgets for cached meshes; eviction trims both down to three quarters. */
    static final int MAX_CACHED = 900;
    /**
     * 260 MiB. Eviction starts above 900 ready nodes or this many bytes, and stops at 675 nodes
     * and 195 MiB.
     */
    static final long BYTES_BUDGET = 260L << 20;

    private final AssetManager assets; private final RenderManager rm;
    private final Node root = new Node("m3d-terrain");
    private final Node landNode = new Node("t-land");
    private final Node waterNode = new Node("t-water");

    private final java.util.concurrent.ThreadPoolExecutor pool;
    private static final java.util.concurrent.atomic.AtomicLong SEQ = new java.util.concurrent.atomic.AtomicLong();
    /**
     * Meshing job for one node. It snapshots gen and the node's ver when created so its result can
     * be checked against later clears and edits. The pool's priority queue runs the smallest prio
     * first and breaks ties by creation order.
     */
    private final class Task implements Runnable, Comparable<Task> {
        final TNode tn; final double prio; final long seq = SEQ.incrementAndGet(); final int g = gen; final int v;
        Task(TNode tn, double prio) { this.tn = tn; this.prio = prio; this.v = tn.ver; }
        public int compareTo(Task o) { int c = Double.compare(prio, o.prio); return c != 0 ? c : Long.compare(seq, o.seq); }
        /**
         * queued is decremented on every path, including the early skip.
         */
        public void run() {
            try {
                TerrainData t = data;
                // A clear since creation bumped gen, so the work is skipped and no result is
                // posted.
                if (t == null || g != gen) return;
                results.add(new Baked(tn.key, TerrainMesher.terrain(t, tn.level, tn.ix, tn.iz), TerrainMesher.water(t, tn.level, tn.ix, tn.iz), g, v));
            } catch (RuntimeException e) {
                // A failed mesh still posts a result with null meshes so upload can reset the
                // node's pending flag.
                errors.incrementAndGet(); results.add(new Baked(tn.key, null, null, g, v));
            } finally { queued.decrementAndGet(); }
        }
    }
    private final java.util.concurrent.ConcurrentLinkedQueue<Baked> results = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private final java.util.concurrent.atomic.AtomicInteger queued = new java.util.concurrent.atomic.AtomicInteger();
    private final java.util.concurrent.atomic.AtomicInteger errors = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Bumped by clear; tasks and results carrying an older value are ignored.
     */
    private volatile int gen = 0;
    /**
     * Volatile because worker threads read it in Task.run.
     */
    private volatile TerrainData data;
    private record Baked(long key, TerrainMesher.Mesh terrain, TerrainMesher.Mesh water, int gen, int ver) {}

    private final Map<Long, TNode> nodes = new HashMap<>();
    private int maxLevel, minLevel, floorLevel; private int quality = 1;
    private Material landMat, waterMat;
    private double split = SPLIT[1]; private boolean waterVisible = true;

    /**
     * lastCam starts as NaN so the first update counts as movement, and force requests a refit
     * regardless of time or movement.
     */
    private double since = 0.1; private boolean force = true; private final Vector3f lastCam = new Vector3f(Float.NaN, 0, 0);
    /**
     * Replaced whole each refresh; volatile so another thread calling stats() sees a complete
     * snapshot.
     */
    private volatile Stats stats = new Stats();

    // Per-block min/max height pyramid, from the finest block level up to the root,
    // built at setTerrain and kept for invalidate.
    private float[][] pyrLo, pyrHi; private int pyrFl, pyrBlk;

    TerrainRenderer(AssetManager assets, RenderManager rm, Node parent) {
        this.assets = assets; this.rm = rm;
        root.attachChild(landNode); root.attachChild(waterNode);
        waterNode.setQueueBucket(RenderQueue.Bucket.Transparent);
        parent.attachChild(root);
        // Leaves one core free, capped at six threads and never fewer than one.
        int threads = Math.max(1, Math.min(6, Runtime.getRuntime().availableProcessors() - 1));
        // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in
        // priority order. The threads are daemons at lowered priority.
        pool = new java.util.concurrent.ThreadPoolExecutor(threads, threads, 30, java.util.concurrent.TimeUnit.SECONDS,
            new java.util.concurrent.PriorityBlockingQueue<>(), r -> { Thread th = new Thread(r, "m3d-terrain-mesh"); th.setDaemon(true); th.setPriority(Thread.NORM_PRIORITY - 1); return th; });
        // Idle workers exit after 30 s, so an idle renderer holds no threads.
        pool.allowCoreThreadTimeOut(true);
    }

    void setTerrain(TerrainData t) {
        // clear bumps gen and drops every node first, so nothing meshed for the previous terrain
        // can be uploaded.
        clear(); data = t; if (t == null) return;
        // Materials are created once and reused for later terrains.
        if (landMat == null) {
            landMat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
            landMat.setBoolean("VertexColor", true);
            // Both faces are drawn.
            landMat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
            waterMat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
            waterMat.setBoolean("VertexColor", true);
            RenderState ws = waterMat.getAdditionalRenderState();
            // Water blends over what lies behind it and writes no depth.
            ws.setBlendMode(RenderState.BlendMode.Alpha); ws.setDepthWrite(false); ws.setFaceCullMode(RenderState.FaceCullMode.Off);
        }
        int fine = TerrainMesher.fineLevels(t);
        // Each leaf at level 0 spans 64 cells, and maxLevel is log2 of the leaf count per side.
        // For example, n = 1024 gives 16 leaves and maxLevel 4.
        minLevel = -fine; int leaves = t.n / 64;
        maxLevel = Integer.numberOfTrailingZeros(Math.max(1, leaves));
        int vn = t.vn(); double cell = t.cell(); double half = t.size / 2;
        // Build leaf min/max from the block grid, then propagate up (each level halves the grid).
        float margin = (float) (0.22400000000000003 * cell); int levels = maxLevel - minLevel + 1;
        float[][] lo = new float[levels][], hi = new float[levels][];
        // The finest grid has fl blocks per side, each blk cells wide. With 16 leaves and fine = 2
        // this gives fl = 64, blk = 16, and seven levels from -2 to 4.
        int fl = leaves << fine, blk = 64 >> fine; pyrLo = lo; pyrHi = hi; pyrFl = fl; pyrBlk = blk;
        lo[0] = new float[fl * fl]; hi[0] = new float[fl * fl];
        for (int bz = 0; bz < fl; bz++) for (int bx = 0; bx < fl; bx++) {
            float mn = Float.MAX_VALUE, mx = -Float.MAX_VALUE;
            // The range includes the far edge, so neighbouring blocks share their border vertices.
            // Water heights only raise the maximum, and a NaN water height is skipped.
            for (int j = bz * blk; j <= bz * blk + blk; j++) for (int i = bx * blk; i <= bx * blk + blk; i++) {
                float hh = t.h[j * vn + i]; if (hh < mn) mn = hh; if (hh > mx) mx = hh;
                float w = t.w[j * vn + i]; if (!Float.isNaN(w) && w > mx) mx = w;
            }
            // A margin scaled by the cell size pads each block's bounds.
            lo[0][bz * fl + bx] = mn - margin; hi[0][bz * fl + bx] = mx + margin;
        }
        // Level k has fl >> k cells per side. Each parent takes the lowest low and the highest
        // high of its four children.
        for (int k = 1; k < levels; k++) { int c = fl >> k, pc = fl >> (k - 1); lo[k] = new float[c * c]; hi[k] = new float[c * c];
            for (int z = 0; z < c; z++) for (int x = 0; x < c; x++) { float mn = Float.MAX_VALUE, mx = -Float.MAX_VALUE;
                for (int dz = 0; dz < 2; dz++) for (int dx = 0; dx < 2; dx++) { int o = (z * 2 + dz) * pc + x * 2 + dx;
                    mn = Math.min(mn, lo[k - 1][o]); mx = Math.max(mx, hi[k - 1][o]); }
                lo[k][z * c + x] = mn; hi[k][z * c + x] = mx; } }
        // Node side is 64·2^L cells, centred on the origin. At L = -2 that is 16 cells, one finest
        // block; at L = 4 with 16 leaves, one node spans the whole terrain.
        for (int k = 0; k < levels; k++) { int L = minLevel + k; int c = fl >> k; double s = Math.scalb(64.0, L) * cell;
            for (int z = 0; z < c; z++) for (int x = 0; x < c; x++) {
                TNode tn = new TNode(L, x, z, -half + x * s, -half + z * s, -half + (x + 1) * s, -half + (z + 1) * s, lo[k][z*c+x], hi[k][z*c+x]);
                nodes.put(tn.key, tn);
            } }
        // Quality 0 stops splitting one level above the finest when fine levels exist: minLevel -2
        // gives floorLevel -1, and minLevel 0 gives 0.
        floorLevel = quality == 0 ? Math.min(0, minLevel + 1) : minLevel;
        force = true;
    }

    /** Bring the node bounds back in line after an in-place terrain edit: recompute leaf block
     *  min/max over the vertex rect r = [x0, z0, x1, z1], propagate the pyramid up, and re-queue
     *  meshing of nodes that are loaded or pending. */
    void invalidate(int[] r) {
        // Does nothing when no terrain is loaded, the rectangle is null, or x1 < x0.
        TerrainData t = data; if (t == null || pyrLo == null || r == null || r[2] < r[0]) return;
        int vn = t.vn(); int fl = pyrFl, blk = pyrBlk; float margin = (float) (0.22400000000000003 * t.cell());
        // A vertex on a block's leading edge also belongs to the previous block, hence the -1.
        // With blk 16, r[0] = 32 starts at block 1 (vertices 16..32) and r[2] = 32 ends at block
        // 2; r[0] = 0 gives -1/16, which truncates to 0.
        int bx0 = Math.max(0, (r[0] - 1) / blk), bx1 = Math.min(fl - 1, r[2] / blk);
        int bz0 = Math.max(0, (r[1] - 1) / blk), bz1 = Math.min(fl - 1, r[3] / blk);
        for (int bz = bz0; bz <= bz1; bz++) for (int bx = bx0; bx <= bx1; bx++) {
            float mn = Float.MAX_VALUE, mx = -Float.MAX_VALUE;
            for (int j = bz * blk; j <= bz * blk + blk; j++) for (int i = bx * blk; i <= bx * blk + blk; i++) {
                float hh = t.h[j * vn + i]; if (hh < mn) mn = hh; if (hh > mx) mx = hh;
                float w = t.w[j * vn + i]; if (!Float.isNaN(w) && w > mx) mx = w;
            }
            pyrLo[0][bz * fl + bx] = mn - margin; pyrHi[0][bz * fl + bx] = mx + margin;
        }
        List<Task> req = new ArrayList<>();
        for (int k = 0; k < pyrLo.length; k++) { // level extents descend one by one → /2 per level is consistent
            // Shifting the block range by k yields the affected cells at level k, so only
            // ancestors of changed blocks are recomputed.
            int c = fl >> k; int x0 = bx0 >> k, x1 = bx1 >> k, z0 = bz0 >> k, z1 = bz1 >> k;
            for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) {
                if (k > 0) { int pc = fl >> (k - 1); float mn = Float.MAX_VALUE, mx = -Float.MAX_VALUE;
                    for (int dz = 0; dz < 2; dz++) for (int dx = 0; dx < 2; dx++) { int o = (z * 2 + dz) * pc + x * 2 + dx;
                        mn = Math.min(mn, pyrLo[k - 1][o]); mx = Math.max(mx, pyrHi[k - 1][o]); }
                    pyrLo[k][z * c + x] = mn; pyrHi[k][z * c + x] = mx; }
                TNode tn = node(minLevel + k, x, z); if (tn == null) continue;
                tn.minH = pyrLo[k][z * c + x]; tn.maxH = pyrHi[k][z * c + x];
                // Every touched node gets a new version, but only loaded or queued nodes are
                // marked dirty. A new task is queued only when none is in flight, because an
                // in-flight result returns with the old version and upload redoes it.
                tn.ver++; if (tn.ready() || tn.pending) { tn.dirty = true;
                    // Adding k to the distance ranks finer cells ahead of coarser ones at equal
                    // distance.
                    if (!tn.pending) { tn.pending = true; req.add(new Task(tn, tn.dist + (minLevel + k) - minLevel)); } }
            }
        }
        req.sort(java.util.Comparator.comparingDouble(q -> q.prio));
        // queued is raised before execute so Stats counts tasks while they wait.
        for (Task q : req) { queued.incrementAndGet(); pool.execute(q); }
        force = true;
    }

    /**
     * Clamps the preset to the SPLIT range, then applies the same floorLevel rule as setTerrain.
     */
    void setQuality(int preset) { quality = Math.max(0, Math.min(SPLIT.length - 1, preset)); split = SPLIT[quality];
        floorLevel = quality == 0 ? Math.min(0, minLevel + 1) : minLevel; force = true; }
    void setWaterVisible(boolean on) { waterVisible = on; if (on) { if (waterNode.getParent() == null) root.attachChild(waterNode); } else waterNode.removeFromParent(); }

    void clear() {
        // Bumping gen makes running tasks' results stale. Waiting tasks are dropped and the
        // counter is reset, though tasks already running still decrement it when they finish.
        gen++; pool.getQueue().clear(); queued.set(0); results.clear();
        for (TNode tn : nodes.values()) dispose(tn); nodes.clear();
        landNode.detachAllChildren(); waterNode.detachAllChildren(); data = null; stats = new Stats();
    }

    void shutdown() { clear(); pool.shutdownNow(); }

    /**
     * Returns 0 when no terrain is loaded.
     */
    float heightAt(double x, double z) { TerrainData t = data; return t == null ? 0 : t.heightAt(x, z); }

    void update(Camera cam, float tpf) {
        if (data == null) return;
        // Finished meshes are uploaded every frame, even when no refit follows.
        upload();
        since += tpf;
        Vector3f p = cam.getLocation();
        // Moving more than 0.5 units (squared distance 0.25) counts as motion.
        boolean moved = Float.isNaN(lastCam.x) || p.distanceSquared(lastCam) > 0.25f;
        // Refits when forced, every REFRESH_S while the camera moves, and at least once a second
        // while it is still.
        if (force || (since >= REFRESH_S && moved) || since >= 1.0) {
            since = 0; force = false; lastCam.set(p);
            refresh(cam);
        }
    }

    private TNode node(int level, int ix, int iz) { return nodes.get(key(level, ix, iz)); }

    /**
     * Distance from the point to the node's box over its x/z extent and padded height range. It is
     * zero when the point is inside, so camera altitude also delays splitting.
     */
    private double dist(Vector3f p, TNode n) {
        double dx = Math.max(0, Math.max(n.x0 - p.x, p.x - n.x1)), dz = Math.max(0, Math.max(n.z0 - p.z, p.z - n.z1));
        double dy = Math.max(0, Math.max(n.minH - p.y, p.y - n.maxH));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * shown collects the nodes drawn this pass. Every other ready node has its geometry detached
     * but kept cached for evict to judge.
     */
    private void refresh(Camera cam) {
        Vector3f p = cam.getLocation(); long now = System.nanoTime();
        Set<TNode> shown = new HashSet<>(); List<Task> req = new ArrayList<>();
        TNode rootNode = node(maxLevel, 0, 0);
        if (rootNode != null) visit(rootNode, p, shown, req);
        for (TNode tn : nodes.values()) {
            if (!tn.ready()) continue;
            boolean vis = shown.contains(tn);
            Spatial land = tn.land, water = tn.water;
            if (vis) { tn.lastShown = now;
                if (land != null && land.getParent() != landNode) landNode.attachChild(land);
                if (water != null && water.getParent() != waterNode) waterNode.attachChild(water);
            } else {
                if (land != null && land.getParent() == landNode) land.removeFromParent();
                if (water != null && water.getParent() == waterNode) water.removeFromParent();
            }
        }
        req.sort(java.util.Comparator.comparingDouble(t -> t.prio));
        for (Task t : req) { queued.incrementAndGet(); pool.execute(t); }
        // evict must run after visit because it reads the dist values set there and skips shown
        // nodes.
        evict(shown); computeStats(shown);
    }

    private void request(TNode tn, double prio, List<Task> req) {
        // Prevents duplicate tasks for the same node.
        if (tn.ready() || tn.pending) return;
        tn.pending = true; req.add(new Task(tn, prio));
    }

    private void visit(TNode tn, Vector3f p, Set<TNode> shown, List<Task> req) {
        tn.dist = dist(p, tn); double size = tn.x1 - tn.x0;
        // A node splits when the camera is closer than split times its side. For example, with
        // split 1.8 a 100-unit node splits within 180 units.
        boolean wantSplit = tn.level > floorLevel && tn.dist < split * size;
        // A missing node is requested even if children may replace it. The level offset pushes
        // coarse nodes behind fine ones at equal distance.
        if (!tn.ready()) request(tn, tn.dist + (tn.level - minLevel), req);
        if (wantSplit) {
            TNode[] kids = children(tn); boolean ready = true;
            for (TNode k : kids) { k.dist = dist(p, k); if (!k.ready()) { ready = false; request(k, k.dist, req); } }
            // The walk descends only when all four children are ready; otherwise the parent stays
            // shown, so an area is never half covered.
            if (ready) for (TNode k : kids) visit(k, p, shown, req);
            else if (tn.ready()) shown.add(tn);
        } else {
            if (tn.ready()) shown.add(tn);
            else if (tn.level > minLevel) { // fall back to a complete set of children rather than a hole
                TNode[] kids = children(tn); boolean ready = true;
                for (TNode k : kids) if (!k.ready()) { ready = false; break; }
                if (ready) for (TNode k : kids) shown.add(k);
            }
        }
    }

    /**
     * Children sit one level finer at doubled indices, and an absent child comes back as null.
     */
    private TNode[] children(TNode tn) {
        int L = tn.level - 1, x = tn.ix * 2, z = tn.iz * 2;
        return new TNode[] { node(L, x, z), node(L, x+1, z), node(L, x, z+1), node(L, x+1, z+1) };
    }

    private void upload() {
        long start = System.nanoTime();
        Baked b;
        // The budget is checked before each poll, so one upload may overrun it; leftover results
        // wait for the next frame.
        while ((System.nanoTime() - start) < UPLOAD_BUDGET_NS && (b = results.poll()) != null) {
            if (b.gen != gen) continue;
            TNode tn = nodes.get(b.key); if (tn == null) continue;
            tn.pending = false; if (b.ver != tn.ver) { // stale edit revision: redo with the current one
                // Re-queued at priority 0 so it runs ahead of distance-ranked work. Otherwise the
                // node stays unloaded until visit requests it.
                if (tn.dirty || tn.ready()) { tn.pending = true; queued.incrementAndGet(); pool.execute(new Task(tn, 0)); } continue; }
            tn.dirty = false;
            if (b.terrain == null) continue; // mesher raised for this node — keeps falling back instead
            // Old geometry is freed only once a replacement exists.
            dispose(tn);
            Geometry land = new Geometry("land" + b.key, toMesh(b.terrain)); land.setMaterial(landMat);
            // An empty mesh still gets a geometry, so the node counts as ready, but that geometry
            // is never drawn.
            if (b.terrain.idx.length == 0) land.setCullHint(Spatial.CullHint.Always);
            tn.bytes = b.terrain.bytes(); tn.tris = b.terrain.tris();
            if (b.water != null) {
                Geometry water = new Geometry("water" + b.key, toMesh(b.water)); water.setMaterial(waterMat);
                water.setQueueBucket(RenderQueue.Bucket.Transparent);
                tn.water = water; tn.bytes += b.water.bytes(); tn.tris += b.water.tris();
            }
            // Setting land last is what makes the node ready. force makes the next update refit
            // and attach it.
            tn.land = land; force = true; // next refresh reveals it
        }
    }

    private static Mesh toMesh(TerrainMesher.Mesh md) {
        Mesh m = new Mesh();
        m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(md.pos));
        // Colours are RGBA bytes, normalised so 255 reads as 1.0.
        java.nio.ByteBuffer cb = BufferUtils.createByteBuffer(md.col.length); cb.put(md.col).flip();
        m.setBuffer(VertexBuffer.Type.Color, 4, VertexBuffer.Format.UnsignedByte, cb);
        m.getBuffer(VertexBuffer.Type.Color).setNormalized(true);
        m.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createShortBuffer(md.idx.length == 0 ? new short[]{0,0,0} : md.idx));
        m.updateBound(); m.updateCounts(); m.setStatic();
        return m;
    }

    private void dispose(TNode tn) {
        for (Geometry g : new Geometry[]{ tn.land, tn.water }) if (g != null) {
            g.removeFromParent();
            // Releases each buffer, ignoring any error thrown while doing so.
            if (g.getMesh() != null) for (VertexBuffer vb : g.getMesh().getBufferList()) { try { vb.dispose(); } catch (Throwable ignored) {} }
        }
        tn.land = null; tn.water = null; tn.bytes = 0; tn.tris = 0;
    }

    private void evict(Set<TNode> shown) {
        List<TNode> cached = new ArrayList<>(); long bytes = 0;
        for (TNode tn : nodes.values()) if (tn.ready()) { cached.add(tn); bytes += tn.bytes; }
        // Nothing is evicted while both limits hold.
        if (cached.size() <= MAX_CACHED && bytes <= BYTES_BUDGET) return;
        // Farthest first, using each node's distance from its last visit; nodes not reached
        // recently keep an older value.
        cached.sort((a, b) -> Double.compare(b.dist, a.dist));
        int count = cached.size();
        for (TNode tn : cached) {
            // Stops once both the count and the bytes are at or under three quarters of their
            // limits.
            if (count <= (int)(MAX_CACHED * 0.75) && bytes <= (long)(BYTES_BUDGET * 0.75)) break;
            // Shown nodes and the three coarsest levels are kept, so a coarse fallback remains for
            // every area.
            if (shown.contains(tn) || tn.level >= maxLevel - 2) continue;
            bytes -= tn.bytes; count--; dispose(tn);
        }
    }

    private void computeStats(Set<TNode> shown) {
        Stats s = new Stats(); int maxL = -1, minL = 99;
        // levels becomes the span between the finest and coarsest shown levels.
        for (TNode tn : shown) { s.nodesShown++; s.tris += tn.tris; maxL = Math.max(maxL, tn.level); minL = Math.min(minL, tn.level); }
        for (TNode tn : nodes.values()) if (tn.ready()) { s.cached++; s.bytes += tn.bytes; }
        // queued is clamped at zero because clear resets it while running tasks may still
        // decrement it.
        s.levels = shown.isEmpty() ? 0 : maxL - minL + 1; s.pending = Math.max(0, queued.get()); s.errors = errors.get();
        stats = s;
    }

    Stats stats() { return stats; }

    /**
     * Counters for one refresh, filled in computeStats and then published as a whole.
     */
    static final class Stats { int nodesShown, levels, pending, cached, errors; long tris, bytes; }
}
