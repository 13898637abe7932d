/*
 * Streams a tiled world into a jMonkeyEngine scene at three levels of detail: per-cell detail and
 * mid meshes near the camera, and per-block far meshes beyond them. On each update, baked results
 * are first uploaded into scene nodes within a time budget, then a throttled refresh picks a level
 * for each cell from its distance to the camera. The refresh queues missing bakes on a priority
 * thread pool, attaches or detaches nodes, evicts hidden caches over budget and publishes stats.
 * Worker tasks touch only the concurrent fields and hand meshes back through a queue that update
 * drains. A generation counter bumped by clear makes tasks queued before it discard their work.
 */
package map3d;

import com.jme3.asset.AssetManager;
import com.jme3.bounding.BoundingBox;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.plugins.AWTLoader;
import com.jme3.util.BufferUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import worldmap.WorldBase;

final class WorldBaseRenderer {

    private enum Kind { DETAIL, MID, FAR }

    /**
     * REFRESH_S is the minimum seconds between camera-driven refreshes; UPLOAD_BUDGET_NS caps
     * result uploading at 4 ms per update; the cache limits and byte budgets (700 and 350 MiB)
     * decide when evict trims detail and mid nodes.
     */
    static final double REFRESH_S = 0.12;
    static final long UPLOAD_BUDGET_NS = 4_000_000L;
    static final int MAX_DETAIL_CACHED = 140;
    static final int MAX_MID_CACHED = 1_600;
    static final long DETAIL_BYTES_BUDGET = 700L << 20;
    static final long MID_BYTES_BUDGET = 350L << 20;

    /**
     * Each row gives detail, mid and far distances. Row 1 is the startup default. A far value of 0
     * means blocks are never hidden by distance, because setDistances keeps 0 and refresh treats
     * farM <= 0 as always visible.
     */
    static final double[][] PRESETS = {
            {200, 900, 4000},
            {350, 1500, 8000},
            {500, 2200, 14000},
            {800, 3500, 0},
    };

    /**
     * One 200-unit square of the world, keyed by its cell coordinates. It holds its own detail and
     * mid nodes with their byte and triangle totals. The pending flags are volatile and stop
     * refresh from queuing a second bake while one is in flight; upload clears them.
     */
    private static final class Cell {
        final long key;
        final int cx, cz;
        final double x0, z0, x1, z1;
        Node detail;
        Node mid;
        long detailBytes;
        long midBytes;
        int detailTris;
        int midTris;
        volatile boolean detailPending;
        volatile boolean midPending;
        double dist;
        Kind want;
        long lastShownNs;

        Cell(long key) {
            this.key = key;
            cx = WorldBase.keyX(key);
            cz = WorldBase.keyZ(key);
            x0 = cx * 200.0;
            z0 = cz * 200.0;
            x1 = x0 + 200.0;
            z1 = z0 + 200.0;
        }
    }

    /**
     * A square of 800 units that groups the cells farOf maps into it and owns one far node
     * standing in for all of them when they are far away.
     */
    private static final class Block {
        final long key;
        final int fx, fz;
        final double x0, z0, x1, z1;
        final List<Cell> cells = new ArrayList<>();
        Node node;
        long bytes;
        int tris;
        volatile boolean pending;
        double dist;

        Block(long key) {
            this.key = key;
            fx = WorldBase.keyX(key);
            fz = WorldBase.keyZ(key);
            double s = 800.0;
            x0 = fx * s;
            z0 = fz * s;
            x1 = x0 + s;
            z1 = z0 + s;
        }
    }

    /**
     * A bake job ordered by ascending priority in the pool's PriorityBlockingQueue, so nearer and
     * on-screen work runs first. seq breaks ties in submission order. generation snapshots gen at
     * creation, so work queued before a clear is dropped.
     */
    private final class Task implements Runnable, Comparable<Task> {
        final Kind kind;
        final long key;
        final double priority;
        private final int generation = gen;
        final long seq = SEQ.incrementAndGet();

        Task(Kind kind, long key, double priority) {
            this.kind = kind;
            this.key = key;
            this.priority = priority;
        }

        @Override
        public int compareTo(Task o) {
            int c = Double.compare(priority, o.priority);
            return c != 0 ? c : Long.compare(seq, o.seq);
        }

        @Override
        public void run() {
            WorldBase w = base;
            if (w == null || generation != gen) {
                return;
            }
            try {
                List<WorldBase.MeshData> out = new ArrayList<>();
                switch (kind) {
                    case DETAIL -> {
                        if (!wantedDetail.contains(key)) {
                            markDone();
                            return;
                        }
                        out.addAll(w.bakeDetail(WorldBase.keyX(key), WorldBase.keyZ(key)));
                    }
                    case MID -> {
                        if (!wantedMid.contains(key)) {
                            markDone();
                            return;
                        }
                        for (WorldBase.MeshData m : w.bakeMid(WorldBase.keyX(key), WorldBase.keyZ(key))) {
                            if (m != null) {
                                out.add(m);
                            }
                        }
                    }
                    case FAR -> {
                        for (WorldBase.MeshData m : w.bakeFar(WorldBase.keyX(key), WorldBase.keyZ(key))) {
                            if (m != null) {
                                out.add(m);
                            }
                        }
                    }
                }
                // Re-checks the generation after baking, because a clear during a slow bake would
                // otherwise deliver meshes for a world that is gone.
                if (generation == gen) {
                    results.add(new Baked(kind, key, out));
                }
            } catch (RuntimeException e) {
                errors.incrementAndGet();
                markDone();
            } finally {
                queued.decrementAndGet();
            }
        }

        /**
         * Reports completion with no meshes; upload reads a null list as "reset the pending flag,
         * keep the current node".
         */
        private void markDone() {
            if (generation == gen) {
                results.add(new Baked(kind, key, null));
            }
        }
    }

    private static final AtomicLong SEQ = new AtomicLong();

    private final AssetManager assets;
    private final RenderManager renderManager;
    private final Node root = new Node("m3d-worldbase");
    private final Node detailNode = new Node("wb-detail");
    private final Node midNode = new Node("wb-mid");
    private final Node farNode = new Node("wb-far");

    /**
     * The bake pool plus the concurrent state it shares with update: results carries finished work
     * back, the wanted sets say what refresh still needs, queued counts outstanding tasks for
     * stats, and gen is bumped by clear.
     */
    private final ThreadPoolExecutor pool;
    private final ConcurrentLinkedQueue<Baked> results = new ConcurrentLinkedQueue<>();
    private final Set<Long> wantedDetail = ConcurrentHashMap.newKeySet();
    private final Set<Long> wantedMid = ConcurrentHashMap.newKeySet();
    private final AtomicInteger queued = new AtomicInteger();
    private final AtomicInteger errors = new AtomicInteger();
    private volatile int gen;

    private volatile WorldBase base;
    /**
     * Read and written only from the thread that calls update and the setters; worker tasks never
     * touch these maps.
     */
    private final Map<Long, Cell> cells = new HashMap<>();
    private final Map<Long, Block> blocks = new HashMap<>();
    private final Map<String, Material> materials = new HashMap<>();
    private final Map<String, Texture2D> textures = new HashMap<>();

    private double detailM = PRESETS[1][0];
    private double midM = PRESETS[1][1];
    private double farM = PRESETS[1][2];
    private boolean showBuildings = true;
    /**
     * Starting at REFRESH_S and with forceRefresh true, the first update always refreshes;
     * lastCam.x starts as NaN so the first position also counts as moved.
     */
    private double since = REFRESH_S;
    private final Vector3f lastCam = new Vector3f(Float.NaN, 0, 0);
    private boolean forceRefresh = true;

    /**
     * A snapshot for display. computeStats fills a new instance and swaps the volatile reference,
     * so a reader never sees a half-filled object. bytes sums every cached node, shown or not.
     */
    static final class Stats {
        int detailShown, midShown, farShown;
        int pending, detailCached, midCached, errors;
        long trisShown;
        long bytes;
        boolean loading;
    }
    private volatile Stats stats = new Stats();

    /**
     * One finished bake; meshes is null when the task was dropped or failed.
     */
    private record Baked(Kind kind, long key, List<WorldBase.MeshData> meshes) {}

    /**
     * Far, mid and detail nodes hang under one root that is attached to the given parent. Bake
     * threads are clamped to cores minus one within 1..6, e.g. 8 cores give 6, 4 give 3 and 1
     * gives 1. They are daemon threads so they don't keep the JVM alive, run at lowered priority,
     * and idle out after 30 s because core timeout is enabled.
     */
    WorldBaseRenderer(AssetManager assets, RenderManager rm, Node parent) {
        this.assets = assets;
        this.renderManager = rm;
        root.attachChild(farNode);
        root.attachChild(midNode);
        root.attachChild(detailNode);
        parent.attachChild(root);
        int threads = Math.max(1, Math.min(6, Runtime.getRuntime().availableProcessors() - 1));
        this.pool = new ThreadPoolExecutor(threads, threads, 30L, TimeUnit.SECONDS,
                new PriorityBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "m3d-bake");
                    t.setDaemon(true);
                    t.setPriority(Thread.NORM_PRIORITY - 1);
                    return t;
                });
        pool.allowCoreThreadTimeOut(true);
    }

    /**
     * Clears everything first, then creates a Cell for each key the world reports and files it
     * under its block, creating blocks on first use. Passing null leaves the renderer empty, and
     * update does nothing until a new base is set.
     */
    void setBase(WorldBase w) {
        clear();
        base = w;
        if (w == null) {
            return;
        }
        for (long k : w.cells()) {
            Cell c = new Cell(k);
            cells.put(k, c);
            long bk = WorldBase.key(WorldBase.farOf(c.cx), WorldBase.farOf(c.cz));
            blocks.computeIfAbsent(bk, Block::new).cells.add(c);
        }
        forceRefresh = true;
    }

    /**
     * Keeps the distances ordered: detail is at least 50, mid at least detail, and far at least
     * mid unless it is zero or negative, which means unlimited. For example (30, 20, 10) becomes
     * 50, 50, 50.
     */
    void setDistances(double detail, double mid, double far) {
        detailM = Math.max(50, detail);
        midM = Math.max(detailM, mid);
        farM = far <= 0 ? 0 : Math.max(midM, far);
        forceRefresh = true;
    }

    /**
     * Re-applies the cull hints to every node already built; nodes built later pick the setting up
     * in build.
     */
    void setShowBuildings(boolean on) {
        if (showBuildings == on) {
            return;
        }
        showBuildings = on;
        for (Cell c : cells.values()) {
            applyGroupVisibility(c.detail);
            applyGroupVisibility(c.mid);
        }
        for (Block b : blocks.values()) {
            applyGroupVisibility(b.node);
        }
    }

    /**
     * Re-bakes everything that overlaps r, read as {minX, minZ, maxX, maxZ}. Cells with a built
     * node still in the wanted set get a new bake at priority 0 or 1, ahead of any distance-based
     * task of positive priority, while the old node stays shown until upload replaces it. Nodes no
     * longer wanted are disposed instead. Each touched block that has a far node is re-baked at
     * priority 2.
     */
    void invalidate(double[] r) {
        if (base == null || r == null) {
            return;
        }
        int cx0 = WorldBase.cellOf(r[0]);
        int cx1 = WorldBase.cellOf(r[2]);
        int cz0 = WorldBase.cellOf(r[1]);
        int cz1 = WorldBase.cellOf(r[3]);
        List<Task> q = new ArrayList<>();
        Set<Long> blocksToDo = new HashSet<>();
        for (int x = cx0; x <= cx1; x++) {
            for (int z = cz0; z <= cz1; z++) {
                Cell c = cells.get(WorldBase.key(x, z));
                if (c == null) {
                    continue;
                }
                if (c.detail != null) {
                    if (wantedDetail.contains(c.key)) {
                        c.detailPending = true;
                        q.add(new Task(Kind.DETAIL, c.key, 0));
                    } else {
                        dispose(c.detail);
                        c.detail = null;
                    }
                }
                if (c.mid != null) {
                    if (wantedMid.contains(c.key)) {
                        c.midPending = true;
                        q.add(new Task(Kind.MID, c.key, 1));
                    } else {
                        dispose(c.mid);
                        c.mid = null;
                    }
                }
                blocksToDo.add(WorldBase.key(WorldBase.farOf(x), WorldBase.farOf(z)));
            }
        }
        for (long bk : blocksToDo) {
            Block b = blocks.get(bk);
            if (b != null && b.node != null) {
                b.pending = true;
                q.add(new Task(Kind.FAR, b.key, 2));
            }
        }
        for (Task t : q) {
            queued.incrementAndGet();
            pool.execute(t);
        }
        forceRefresh = true;
    }

    /**
     * Builds a node that is not tracked, cached or evicted by this renderer. Resetting each
     * child's hint to Inherit shows building groups even when showBuildings is off.
     */
    Node buildDetached(String name, List<WorldBase.MeshData> meshes) {
        Node n = build(name, meshes);
        for (Spatial s : n.getChildren()) {
            s.setCullHint(Spatial.CullHint.Inherit);
        }
        return n;
    }

    /**
     * Bumping gen first makes every queued or running task discard its result. queued is reset
     * while tasks may still be running and decrementing it, which is why computeStats clamps the
     * pending count at zero. Textures and materials are dropped too, because they came from the
     * old base.
     */
    void clear() {
        gen++;
        pool.getQueue().clear();
        queued.set(0);
        results.clear();
        wantedDetail.clear();
        wantedMid.clear();
        for (Cell c : cells.values()) {
            dispose(c.detail);
            dispose(c.mid);
        }
        for (Block b : blocks.values()) {
            dispose(b.node);
        }
        cells.clear();
        blocks.clear();
        detailNode.detachAllChildren();
        midNode.detachAllChildren();
        farNode.detachAllChildren();
        for (Texture2D t : textures.values()) {
            freeTexture(t);
        }
        textures.clear();
        materials.clear();
        base = null;
        stats = new Stats();
    }

    void shutdown() {
        clear();
        pool.shutdownNow();
    }

    /**
     * Uploads before deciding on a refresh, so freshly built nodes (which set forceRefresh) are
     * attached in the same frame. A refresh runs when forced, after 0.12 s if the camera moved
     * more than one unit (distanceSquared > 1), or after one second regardless.
     */
    void update(Camera cam, float tpf) {
        if (base == null) {
            return;
        }
        upload();
        since += tpf;
        Vector3f p = cam.getLocation();
        boolean moved = Float.isNaN(lastCam.x) || p.distanceSquared(lastCam) > 1f;
        if (forceRefresh || (since >= REFRESH_S && moved) || since >= 1.0) {
            since = 0;
            forceRefresh = false;
            lastCam.set(p);
            refresh(cam);
        }
    }

    /**
     * Returns the distance from p to the nearest point of the rectangle, with height above 20
     * added as a vertical term. For a camera at (250, 100, 50) and a cell spanning 0..200 on both
     * axes: dx = 50, dz = 0, h = 80, giving sqrt(8900) ≈ 94.3.
     */
    private static double distance(Vector3f p, double x0, double z0, double x1, double z1) {
        double dx = Math.max(0, Math.max(x0 - p.x, p.x - x1));
        double dz = Math.max(0, Math.max(z0 - p.z, p.z - z1));
        double h = Math.max(0, p.y - 20);
        return Math.sqrt(dx * dx + dz * dz + h * h);
    }

    /**
     * Tests a box from y = 0 to height over the rectangle, padded by 20 on every side. Plane state
     * is set to 0 so Camera.contains checks all planes instead of skipping ones marked by earlier
     * culling, and the caller's state is restored afterwards.
     */
    private boolean inFrustum(Camera cam, double x0, double z0, double x1, double z1, double height) {
        BoundingBox bb = new BoundingBox(new Vector3f((float) ((x0 + x1) / 2), (float) (height / 2), (float) ((z0 + z1) / 2)),
                (float) ((x1 - x0) / 2 + 20), (float) (height / 2 + 20), (float) ((z1 - z0) / 2 + 20));
        int saved = cam.getPlaneState();
        cam.setPlaneState(0);
        try {
            return cam.contains(bb) != Camera.FrustumIntersect.Outside;
        } finally {
            cam.setPlaneState(saved);
        }
    }

    /**
     * Rebuilds the wanted sets from scratch, so a key no longer wanted is removed and its queued
     * bake is dropped by Task.run.
     */
    private void refresh(Camera cam) {
        Vector3f p = cam.getLocation();
        long now = System.nanoTime();
        Set<Long> nextDetail = new HashSet<>();
        Set<Long> nextMid = new HashSet<>();
        List<Task> toQueue = new ArrayList<>();

        // Blocks whose cells all want FAR are handled as a unit; the rest are handled cell by cell
        // below.
        for (Block b : blocks.values()) {
            b.dist = distance(p, b.x0, b.z0, b.x1, b.z1);
            boolean allFar = true;
            for (Cell c : b.cells) {
                c.dist = distance(p, c.x0, c.z0, c.x1, c.z1);
                c.want = c.dist < detailM ? Kind.DETAIL : c.dist < midM ? Kind.MID : Kind.FAR;
                if (c.want != Kind.FAR) {
                    allFar = false;
                }
            }
            boolean blockVisible = farM <= 0 || b.dist < farM;
            if (allFar) {
                if (!blockVisible) {
                    hide(b.node);
                    for (Cell c : b.cells) {
                        hide(c.detail);
                        hide(c.mid);
                    }
                    continue;
                }
                // Until the far mesh arrives, whatever cell nodes exist stay on screen, preferring
                // mid, so the area does not go blank. The far bake gets distance times 1.5,
                // tripled when off screen.
                if (b.node == null) {
                    if (!b.pending) {
                        b.pending = true;
                        toQueue.add(new Task(Kind.FAR, b.key, b.dist * 1.5 * (inFrustum(cam, b.x0, b.z0, b.x1, b.z1, 120) ? 1 : 3)));
                    }
                    for (Cell c : b.cells) {
                        if (c.mid != null) {
                            show(midNode, c.mid);
                            hide(c.detail);
                            c.lastShownNs = now;
                        } else if (c.detail != null) {
                            show(detailNode, c.detail);
                            c.lastShownNs = now;
                        }
                    }
                } else {
                    show(farNode, b.node);
                    for (Cell c : b.cells) {
                        hide(c.detail);
                        hide(c.mid);
                    }
                }
                continue;
            }
            boolean cellsReady = true;
            // Every cell in a mixed block requests a mid mesh, whatever level it wants, since mid
            // is the fallback while detail bakes. For a detail cell the mid task gets half
            // priority so it lands first. At distance 300 on screen, mid gets 150 and detail 300;
            // off screen, 450 and 900.
            for (Cell c : b.cells) {
                boolean vis = inFrustum(cam, c.x0, c.z0, c.x1, c.z1, 200);
                double prio = c.dist * (vis ? 1 : 3);
                if (c.mid == null) {
                    nextMid.add(c.key);
                    if (!c.midPending) {
                        c.midPending = true;
                        toQueue.add(new Task(Kind.MID, c.key, c.want == Kind.DETAIL ? prio * 0.5 : prio));
                    }
                }
                if (c.want == Kind.DETAIL) {
                    nextDetail.add(c.key);
                    if (c.detail == null && !c.detailPending) {
                        c.detailPending = true;
                        toQueue.add(new Task(Kind.DETAIL, c.key, prio));
                    }
                }
                if (c.mid == null && c.detail == null) {
                    cellsReady = false;
                }
            }
            // If any cell has no node at all yet, the whole block stays on its far mesh rather
            // than showing holes.
            if (!cellsReady && b.node != null) {
                show(farNode, b.node);
                for (Cell c : b.cells) {
                    hide(c.detail);
                    hide(c.mid);
                }
                continue;
            }
            hide(b.node);
            for (Cell c : b.cells) {
                if (c.want == Kind.DETAIL) {
                    if (c.detail != null) {
                        show(detailNode, c.detail);
                        hide(c.mid);
                        c.lastShownNs = now;
                    } else if (c.mid != null) {
                        show(midNode, c.mid);
                        c.lastShownNs = now;
                    }
                } else if (c.mid != null) {
                    show(midNode, c.mid);
                    hide(c.detail);
                    c.lastShownNs = now;
                } else if (c.detail != null) {
                    show(detailNode, c.detail);
                    c.lastShownNs = now;
                }
            }
        }

        // The sets are updated in place rather than replaced, because worker threads hold and read
        // these same instances.
        wantedDetail.retainAll(nextDetail);
        wantedDetail.addAll(nextDetail);
        wantedMid.retainAll(nextMid);
        wantedMid.addAll(nextMid);
        for (Task t : toQueue) {
            queued.incrementAndGet();
            pool.execute(t);
        }
        evict(now);
        computeStats();
    }

    /**
     * Drains results until 4 ms have passed, leaving the rest for later frames. Each result clears
     * its pending flag; results for removed cells or blocks, or with null meshes, skip to the next
     * result via continue and do not force a refresh. A real mesh disposes the old node before
     * building the new one, detached, and forceRefresh lets the next refresh attach it.
     */
    private void upload() {
        long start = System.nanoTime();
        Baked r;
        while (System.nanoTime() - start < UPLOAD_BUDGET_NS && (r = results.poll()) != null) {
            switch (r.kind) {
                case DETAIL -> {
                    Cell c = cells.get(r.key);
                    if (c == null) {
                        continue;
                    }
                    c.detailPending = false;
                    if (r.meshes == null) {
                        continue;
                    }
                    dispose(c.detail);
                    c.detail = build("d" + r.key, r.meshes);
                    c.detailBytes = bytes(r.meshes);
                    c.detailTris = tris(r.meshes);
                }
                case MID -> {
                    Cell c = cells.get(r.key);
                    if (c == null) {
                        continue;
                    }
                    c.midPending = false;
                    if (r.meshes == null) {
                        continue;
                    }
                    dispose(c.mid);
                    c.mid = build("m" + r.key, r.meshes);
                    c.midBytes = bytes(r.meshes);
                    c.midTris = tris(r.meshes);
                }
                case FAR -> {
                    Block b = blocks.get(r.key);
                    if (b == null) {
                        continue;
                    }
                    b.pending = false;
                    if (r.meshes == null) {
                        continue;
                    }
                    dispose(b.node);
                    b.node = build("f" + r.key, r.meshes);
                    b.bytes = bytes(r.meshes);
                    b.tris = tris(r.meshes);
                }
            }
            forceRefresh = true;
        }
    }

    private static long bytes(List<WorldBase.MeshData> ms) {
        long s = 0;
        for (WorldBase.MeshData m : ms) {
            s += m.bytes();
        }
        return s;
    }

    private static int tris(List<WorldBase.MeshData> ms) {
        int s = 0;
        for (WorldBase.MeshData m : ms) {
            s += m.triangleCount();
        }
        return s;
    }

    /**
     * Empty meshes get no geometry. The group is stored as a string user datum that
     * applyGroupVisibility reads back.
     */
    private Node build(String name, List<WorldBase.MeshData> meshes) {
        Node n = new Node(name);
        int i = 0;
        for (WorldBase.MeshData md : meshes) {
            if (md.triangleCount() == 0) {
                continue;
            }
            Geometry g = new Geometry(name + "_" + (i++), toMesh(md));
            g.setMaterial(material(md));
            g.setUserData("group", String.valueOf(md.group));
            n.attachChild(g);
        }
        applyGroupVisibility(n);
        return n;
    }

    /**
     * A child whose group starts with 'B' counts as a building and is culled while showBuildings
     * is off; every other child inherits from its parent.
     */
    private void applyGroupVisibility(Node n) {
        if (n == null) {
            return;
        }
        for (Spatial s : n.getChildren()) {
            String grp = s.getUserData("group");
            boolean building = grp != null && grp.charAt(0) == 'B';
            s.setCullHint(building && !showBuildings ? Spatial.CullHint.Always : Spatial.CullHint.Inherit);
        }
    }

    /**
     * Colors are four normalized unsigned bytes per vertex. Under 65536 vertices every index fits
     * in 16 bits, so they are narrowed to shorts; values of 32768 and up wrap negative in Java but
     * keep the same bits, which the engine reads as unsigned short. Larger meshes keep int
     * indices.
     */
    static Mesh toMesh(WorldBase.MeshData md) {
        Mesh m = new Mesh();
        m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(md.pos));
        if (md.uv != null) {
            m.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(md.uv));
        }
        if (md.col != null) {
            ByteBuffer cb = BufferUtils.createByteBuffer(md.col.length);
            cb.put(md.col).flip();
            m.setBuffer(VertexBuffer.Type.Color, 4, VertexBuffer.Format.UnsignedByte, cb);
            m.getBuffer(VertexBuffer.Type.Color).setNormalized(true);
        }
        if (md.vertexCount() < 65536) {
            short[] s = new short[md.idx.length];
            for (int i = 0; i < s.length; i++) {
                s[i] = (short) md.idx[i];
            }
            m.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createShortBuffer(s));
        } else {
            m.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(md.idx));
        }
        m.updateBound();
        m.updateCounts();
        m.setStatic();
        return m;
    }

    /**
     * Materials are shared per texture, bias and vertex-colour combination. Meshes with neither
     * texture nor colours draw flat gray. Face culling is off so surfaces show from both sides,
     * and a non-zero biasUnits adds a polygon depth offset so overlapping layers can be told
     * apart.
     */
    private Material material(WorldBase.MeshData md) {
        String key = md.texture + "|" + md.biasUnits + "|" + md.hasColors();
        return materials.computeIfAbsent(key, k -> {
            Material m = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
            if (md.texture != null) {
                m.setTexture("ColorMap", texture(md.texture));
            }
            if (md.hasColors()) {
                m.setBoolean("VertexColor", true);
            }
            if (md.texture == null && !md.hasColors()) {
                m.setColor("Color", ColorRGBA.Gray);
            }
            RenderState rs = m.getAdditionalRenderState();
            rs.setFaceCullMode(RenderState.FaceCullMode.Off);
            if (md.biasUnits != 0) {
                rs.setPolyOffset(-1, md.biasUnits);
            }
            return m;
        });
    }

    /**
     * Images not in one of four listed pixel layouts are first redrawn into INT_ARGB or INT_RGB,
     * chosen by whether the source has alpha. AWTLoader then loads them with the flip flag set.
     * Textures repeat and use trilinear mipmapping with 8x anisotropy.
     */
    private Texture2D texture(String key) {
        return textures.computeIfAbsent(key, k -> {
            BufferedImage src = base.textureImage(k);
            BufferedImage img = src;
            if (src.getType() != BufferedImage.TYPE_4BYTE_ABGR
                    && src.getType() != BufferedImage.TYPE_3BYTE_BGR
                    && src.getType() != BufferedImage.TYPE_INT_ARGB
                    && src.getType() != BufferedImage.TYPE_INT_RGB) {
                img = new BufferedImage(src.getWidth(), src.getHeight(),
                        src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.drawImage(src, 0, 0, null);
                g.dispose();
            }
            Image ji = new AWTLoader().load(img, true);
            Texture2D t = new Texture2D(ji);
            t.setMinFilter(Texture.MinFilter.Trilinear);
            t.setMagFilter(Texture.MagFilter.Bilinear);
            t.setAnisotropicFilter(8);
            t.setWrap(Texture.WrapMode.Repeat);
            return t;
        });
    }

    /**
     * Reattaches only when the node is not already under that parent, so repeated refreshes don't
     * churn the scene graph.
     */
    private static void show(Node parent, Node n) {
        if (n != null && n.getParent() != parent) {
            parent.attachChild(n);
        }
    }

    private static void hide(Node n) {
        if (n != null && n.getParent() != null) {
            n.removeFromParent();
        }
    }

    /**
     * Runs only when a cache exceeds its count or byte limit, then frees farthest nodes first
     * until both count and bytes are at 3/4 of their limits: detail down to 105 nodes and 525 MiB,
     * mid down to 1200 nodes and 262.5 MiB. Attached nodes are skipped, so a cache whose nodes are
     * all on screen can stay over its limit.
     */
    private void evict(long now) {
        List<Cell> det = new ArrayList<>();
        List<Cell> mid = new ArrayList<>();
        long detBytes = 0, midBytes = 0;
        for (Cell c : cells.values()) {
            if (c.detail != null) {
                det.add(c);
                detBytes += c.detailBytes;
            }
            if (c.mid != null) {
                mid.add(c);
                midBytes += c.midBytes;
            }
        }
        Comparator<Cell> farthestFirst = (a, b) -> Double.compare(b.dist, a.dist);
        if (det.size() > MAX_DETAIL_CACHED || detBytes > DETAIL_BYTES_BUDGET) {
            det.sort(farthestFirst);
            int count = det.size();
            for (Cell c : det) {
                if (count <= MAX_DETAIL_CACHED * 3 / 4 && detBytes <= DETAIL_BYTES_BUDGET * 3 / 4) {
                    break;
                }
                if (c.detail.getParent() != null) {
                    continue;
                }
                detBytes -= c.detailBytes;
                count--;
                dispose(c.detail);
                c.detail = null;
                c.detailBytes = 0;
                c.detailTris = 0;
            }
        }
        if (mid.size() > MAX_MID_CACHED || midBytes > MID_BYTES_BUDGET) {
            mid.sort(farthestFirst);
            int count = mid.size();
            for (Cell c : mid) {
                if (count <= MAX_MID_CACHED * 3 / 4 && midBytes <= MID_BYTES_BUDGET * 3 / 4) {
                    break;
                }
                if (c.mid.getParent() != null) {
                    continue;
                }
                midBytes -= c.midBytes;
                count--;
                dispose(c.mid);
                c.mid = null;
                c.midBytes = 0;
                c.midTris = 0;
            }
        }
    }

    /**
     * Detaches the node and frees the vertex buffers of its direct geometry children, ignoring any
     * error from that. Materials and textures stay cached for reuse.
     */
    private void dispose(Node n) {
        if (n == null) {
            return;
        }
        n.removeFromParent();
        for (Spatial s : n.getChildren()) {
            if (s instanceof Geometry g && g.getMesh() != null) {
                for (VertexBuffer vb : g.getMesh().getBufferList()) {
                    try {
                        vb.dispose();
                    } catch (Throwable e) {
                        // ignore
                    }
                }
            }
        }
    }

    private void freeTexture(Texture2D t) {
        try {
            t.getImage().dispose();
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Counts every cached cell node and each far node toward bytes, but counts only attached ones
     * as shown and toward trisShown.
     */
    private void computeStats() {
        Stats s = new Stats();
        for (Cell c : cells.values()) {
            if (c.detail != null) {
                s.detailCached++;
                s.bytes += c.detailBytes;
                if (c.detail.getParent() != null) {
                    s.detailShown++;
                    s.trisShown += c.detailTris;
                }
            }
            if (c.mid != null) {
                s.midCached++;
                s.bytes += c.midBytes;
                if (c.mid.getParent() != null) {
                    s.midShown++;
                    s.trisShown += c.midTris;
                }
            }
        }
        for (Block b : blocks.values()) {
            if (b.node != null) {
                s.bytes += b.bytes;
                if (b.node.getParent() != null) {
                    s.farShown++;
                    s.trisShown += b.tris;
                }
            }
        }
        s.pending = Math.max(0, queued.get());
        s.errors = errors.get();
        s.loading = s.pending > 0;
        stats = s;
    }

    Stats stats() {
        return stats;
    }
}
