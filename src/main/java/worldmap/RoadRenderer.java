package worldmap;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Sphere;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.util.BufferUtils;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Renders Road objects.
 *
 * Generated geometry lives in CELLS of CELL_M metres (one Node each). Edits
 * only touch the cells that hold the affected roads, and culling and the LOD
 * cutoff work per cell.
 */
final class RoadRenderer {

    private final AssetManager assets;
    private final Node parent;

    static final double CELL_M = 300;             // cell size, world metres
    static final long BUDGET_NS = 10_000_000;   // rebuild work allowed per update()
    private double roadDetailM = CELL_M;           // marks and structures only inside this
    private double roadCutoffM = CELL_M * 4;       // no road geometry outside this
    private static final long LOD_INTERVAL_NS = 150_000_000;
    private long lastLodNs;

    private final Node cellsNode = new Node("roadcells");
    private final Node previewNode = new Node("roadpreview");
    private final Node overlay = new Node("roadoverlay");
    private File projectRoot;

    static final class Entry {
        Road road;
        RoadCurve curve;
        RoadMesh mesh;
        /**
         * Long.MIN_VALUE marks a road that has never been binned, and several checks skip such
         * entries.
         */
        long cell = Long.MIN_VALUE;   // spatial bin currently holding this road
        boolean built;
        double minX, minZ, maxX, maxZ; // XZ bounds incl. half-width
        double maxY;                   // highest junction elevation
        double[] jpos = new double[0]; // junction positions as x,z pairs
    }
    private final Map<String, Entry> entries = new HashMap<>();

    // ---- spatial bins: the unit of both mesh building and culling
    private static final class Cell {
        final Node node = new Node("roadcell");
        final Set<String> ids = new LinkedHashSet<>();
    }
    private final Map<Long, Cell> cells = new HashMap<>();
    private final Map<String, Entry> railEntries = new HashMap<>();
    private final RoadJunctions.Index jIndex = new RoadJunctions.Index();

    // incremental build queue (urgent roads first) + cells awaiting a rebuild
    private final ArrayDeque<String> queue = new ArrayDeque<>();
    private final Set<String> queued = new HashSet<>();
    /**
     * Insertion-ordered, so cells are rebuilt oldest-dirtied first and repeat marks collapse.
     */
    private final Set<Long> dirtyCells = new LinkedHashSet<>();

    private final Map<String, Texture2D> texCache = new HashMap<>();
    // geometry-batch materials, shared across cells by (kind, texture, level)
    private final Map<String, Material> matCache = new HashMap<>();

    // view state
    private boolean showRoads = true;
    private boolean highlight = false;
    private Predicate<Road.Kind> kindFilter = k -> true;
    private double hlFactor = 1.6, hlMinWidth = 3.0;

    // overlay state
    private String ovId;
    private Road ovRoad;
    private int ovSel = -1;
    private boolean ovOutline;
    private int ovCount = -1;
    private boolean ovDirty;
    private final List<Geometry> handles = new ArrayList<>();
    private final List<Geometry> poles = new ArrayList<>();
    private final List<double[]> handlePos = new ArrayList<>();
    private final Mesh poleMesh = new Box(0.5f, 0.5f, 0.5f);
    private Material poleMat;
    private final Mesh handleMesh = new Sphere(8, 8, 1f);
    // Handles differ in colour only — share three materials instead of one
    // per handle.
    private Material hMat, hSelMat, hFirstMat, outlineMat, stemMat;

    /** Polygon offset factor shared by all road materials. */
    static final float BIAS_FACTOR = -1f;
    /**
     * Less negative than any surface tier, so road surfaces win over the rail bed where they
     * overlap.
     */
    static final float UNITS_BALLAST = -16f;      // rail bed
    /**
     * Beyond every surface, patch and highlight offset for tiers up to about 11, so markings draw
     * on top.
     */
    static final float UNITS_MARKS = -110f;       // markings

    /**
     * Polygon-offset units per level tier: patches are drawn over surfaces,
     * the highlight tint deeper still.
     */
    static int tier(Road.Kind k) { return k.level() / 3; }
    /**
     * More negative units pull geometry toward the camera. tier() is level / 3, so levels 0–2
     * share tier 0. Surfaces at tiers 0, 1 and 2 get −24, −32 and −40, and patches 4 further (−28,
     * −36, −44).
     */
    static float unitsSurface(int level) { return -(24 + 8 * level); }
    static float unitsPatch(int level) { return unitsSurface(level) - 4; }
    static float unitsHighlight(int level) { return -(64 + 4 * level); }

    RoadRenderer(AssetManager assets, Node parent) {
        this.assets = assets;
        this.parent = parent;
        parent.attachChild(cellsNode);
        parent.attachChild(previewNode);
        parent.attachChild(overlay);
        // roads draw in the opaque bucket, so the overlay draws after them
        overlay.setQueueBucket(RenderQueue.Bucket.Transparent);
        this.hMat = flat(new ColorRGBA(1.0f, 0.78f, 0.25f, 1f));
        this.hSelMat = flat(new ColorRGBA(0.2f, 0.92f, 1.0f, 1f));
        this.hFirstMat = flat(new ColorRGBA(0.35f, 1.0f, 0.45f, 1f));
        this.outlineMat = flat(new ColorRGBA(1.0f, 0.6f, 0.1f, 1f));
        this.outlineMat.getAdditionalRenderState().setDepthTest(false);
        this.outlineMat.getAdditionalRenderState().setLineWidth(3f);
        // depth test off: handles stay visible through the terrain and roads
        for (Material hm : new Material[]{hMat, hSelMat, hFirstMat}) {
            hm.getAdditionalRenderState().setDepthTest(false);
        }
        poleMat = flat(new ColorRGBA(1f, 0.95f, 0.8f, 1f));
        stemMat = flat(new ColorRGBA(1f, 1f, 1f, 0.7f));
        stemMat.getAdditionalRenderState().setLineWidth(1.5f);
    }
    private Material flat(ColorRGBA c) {
        Material m = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        m.setColor("Color", c);
        m.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        return m;
    }
    void setProjectRoot(File d) { this.projectRoot = d; }

    Node overlayNode() { return overlay; }
    Node cellsNode() { return cellsNode; }

    /** Registered descriptor of this id, or null. */
    Road roadOf(String id) { Entry e = entries.get(id); return e == null ? null : e.road; }

    // ---- content --------------------------------------------------------
    void setRoads(Collection<Road> roads) {
        // setRoads replaces everything, and every road is queued non-urgently in collection order.
        clear();
        for (Road r : roads) putRoad(r, false);
    }
    /** Edit-path update. */
    void setRoad(Road r, boolean urgent) {
        putRoad(r, urgent);
        // The overlay follows the new Road object. Its handles are rebuilt once the queue drains.
        if (r.id.equals(ovId)) { ovRoad = r; ovDirty = true; }
    }
    private void putRoad(Road r, boolean urgent) {
        Entry e = entries.computeIfAbsent(r.id, k -> new Entry());
        e.road = r;
        e.built = false;
        // queued mirrors the deque for constant-time membership. A road already waiting is not
        // added twice. An urgent request moves it to the front, which costs a linear deque scan.
        if (queued.add(r.id)) {
            if (urgent) queue.addFirst(r.id); else queue.addLast(r.id);
        } else if (urgent) {
            queue.remove(r.id); queue.addFirst(r.id);
        }
    }

    void removeRoad(String id) {
        // old is read before anything is removed, because the neighbour and crossing lookups below
        // need its junctions, bounds and built flag.
        Entry old = entries.get(id);
        // roads sharing junctions with this one need rebuilding
        if (old != null && !old.road.kind.isRail()) touchNeighbors(old.jpos, id);
        // a removed rail line frees the roads it crossed
        if (old != null && old.road.kind.isRail() && old.built)
            touchRoadsIn(old.minX, old.minZ, old.maxX, old.maxZ);
        railEntries.remove(id);
        jIndex.remove(id);
        Entry e = entries.remove(id);
        if (queued.remove(id)) queue.remove(id);
        // The road's cell is rebuilt without it. An empty cell is dropped in rebuildCell.
        if (e != null && e.cell != Long.MIN_VALUE) {
            Cell c = cells.get(e.cell);
            if (c != null) c.ids.remove(id);
            dirtyCells.add(e.cell);
        }
        // Clears the overlay at once, because setOverlay(null, …) rebuilds immediately.
        if (id.equals(ovId)) setOverlay(null, -1, false, -1);
    }
    void clear() {
        // Cell nodes are detached here, since they live under cellsNode rather than being cleared
        // with the maps.
        for (Cell c : cells.values()) c.node.removeFromParent();
        cells.clear();
        entries.clear();
        queue.clear(); queued.clear(); dirtyCells.clear();
        jIndex.clearAll();
        railEntries.clear();
        previewNode.detachAllChildren();
        setOverlay(null, -1, false, -1);
    }

    /** A texture entry changed: rebuild every geometry that references it. */
    void invalidateTexture(String key) {
        texCache.remove(key);
        // materials bake their texture in: drop every one that references it
        matCache.keySet().removeIf(k -> k.contains("|" + key + "|"));
        for (Entry e : entries.values()) {
            if (e.road != null && key.equals(e.road.texture) && e.cell != Long.MIN_VALUE)
                dirtyCells.add(e.cell);
        }
    }
    /**
     * Display settings. Kinds rejected by the filter are hidden. Every call
     * discards the built meshes and marks all cells for rebuilding.
     */
    void setView(boolean show, boolean highlight, Predicate<Road.Kind> filter,
                 double widthFactor, double minWidthM) {
        this.showRoads = show;
        this.highlight = highlight;
        this.kindFilter = filter == null ? k -> true : filter;
        this.hlFactor = widthFactor;
        this.hlMinWidth = minWidthM;
        // Every mesh is regenerated on the next rebuild, because highlight width and colour depend
        // on these settings.
        for (Entry e : entries.values()) e.mesh = null;
        for (Map.Entry<Long, Cell> c : cells.entrySet()) dirtyCells.add(c.getKey());
    }
    boolean isVisible(Road r) { return showRoads && kindFilter.test(r.kind); }
    boolean isHighlight() { return highlight; }
    /** A distinct colour per kind. */
    static ColorRGBA highlightColor(Road.Kind k) {
        return switch (k) {
            case MOTORWAY -> new ColorRGBA(0.92f, 0.22f, 0.27f, 1f);
            case TRUNK -> new ColorRGBA(0.96f, 0.42f, 0.2f, 1f);
            case PRIMARY -> new ColorRGBA(1.0f, 0.62f, 0.15f, 1f);
            case SECONDARY -> new ColorRGBA(1.0f, 0.83f, 0.2f, 1f);
            case TERTIARY -> new ColorRGBA(1.0f, 1.0f, 0.55f, 1f);
            case RESIDENTIAL -> new ColorRGBA(0.96f, 0.96f, 0.96f, 1f);
            case SERVICE -> new ColorRGBA(0.62f, 0.68f, 0.8f, 1f);
            case TRACK -> new ColorRGBA(0.76f, 0.56f, 0.36f, 1f);
            case PEDESTRIAN -> new ColorRGBA(0.3f, 0.86f, 0.96f, 1f);
            case CYCLEWAY -> new ColorRGBA(0.2f, 0.92f, 0.45f, 1f);
            case PATH -> new ColorRGBA(0.86f, 0.55f, 0.96f, 1f);
            // railways: the magenta family
            case RAIL -> new ColorRGBA(0.90f, 0.20f, 0.62f, 1f);
            case NARROW_GAUGE -> new ColorRGBA(0.72f, 0.30f, 0.52f, 1f);
            case LIGHT_RAIL -> new ColorRGBA(0.98f, 0.42f, 0.74f, 1f);
        };
    }

    // ---- per-frame ------------------------------------------------------
    void update() {
        // rebuildCell work runs first. Because the time check comes before each step, at least one
        // dirty cell is rebuilt per call however slow it is.
        long t0 = System.nanoTime();
        // dirty cells get the whole budget when nothing waits to be built,
        // otherwise a share of it
        long cellBudget = queue.isEmpty() ? BUDGET_NS : 5_500_000L;
        Iterator<Long> it = dirtyCells.iterator();
        while (it.hasNext() && System.nanoTime() - t0 < cellBudget) {
            long k = it.next();
            // The key is removed before the rebuild, so a cell dirtied again during this call (by
            // build below) stays queued for a later update.
            it.remove();
            rebuildCell(k);
        }

        // incremental builds with a time budget (queue order)
        while (!queue.isEmpty() && System.nanoTime() - t0 < BUDGET_NS) {
            String id = queue.pollFirst();
            queued.remove(id);
            Entry e = entries.get(id);
            if (e != null) build(e);
        }

        // Deferred while roads are still building, so the outline can reuse built curves rather
        // than building them here.
        if (ovDirty && queue.isEmpty()) rebuildOverlay();
    }

    boolean idle() { return queue.isEmpty() && dirtyCells.isEmpty() && !ovDirty; }

    private void build(Entry e) {
        Road r = e.road;
        e.curve = RoadCurve.build(r);
        e.mesh = null;  // built lazily in rebuildCell()
        // For ordinary roads, e.jpos still holds the previous junctions at this point. Touching
        // neighbours before the snapshot below reaches roads joined where this one used to end. A
        // rail line is instead dropped from the junction index and never dirties neighbours
        // through it.
        boolean rail = r.kind.isRail();
        // old bounds, so a moved rail line can refresh where it left
        double[] oldBox = e.cell != Long.MIN_VALUE
                ? new double[]{e.minX, e.minZ, e.maxX, e.maxZ}
                : null;
        // neighbours at the old junction positions are refreshed first
        if (rail) jIndex.remove(r.id);
        else { touchNeighbors(e.jpos, r.id); jIndex.add(r, e.curve); }
        // junction position snapshot
        e.jpos = new double[r.junctions.size() * 2];
        for (int i = 0; i < r.junctions.size(); i++) {
            e.jpos[2 * i] = r.junctions.get(i).x;
            e.jpos[2 * i + 1] = r.junctions.get(i).z;
        }
        // ... then neighbours at the new ones
        if (!rail) touchNeighbors(e.jpos, r.id);
        double[] b = r.bounds();
        // One metre of margin beyond the half-width, so a 7 m road gets bounds 4.5 m out from its
        // junction box.
        double hw = r.width / 2 + 1;
        double my = 0;
        // Starts at 0, so maxY is never negative even when every junction lies below ground level.
        for (Road.Junction j : r.junctions) my = Math.max(my, j.h);
        e.minX = b[0] - hw; e.minZ = b[1] - hw;
        e.maxX = b[2] + hw; e.maxZ = b[3] + hw;
        e.maxY = my;
        // (re)bin by the bounds centre
        long nc = BaseMap.key((int) Math.floor((b[0] + b[2]) / 2 / CELL_M),
                (int) Math.floor((b[1] + b[3]) / 2 / CELL_M));
        // nc is the cell of the bounds centre. Math.floor keeps negative coordinates in their own
        // cell: a centre at x = −10 gives column −1, not 0. A road that changes cell dirties its
        // old cell so its geometry leaves there.
        if (e.cell != nc) {
            if (e.cell != Long.MIN_VALUE) {
                Cell old = cells.get(e.cell);
                if (old != null) old.ids.remove(r.id);
                dirtyCells.add(e.cell);
            }
            cells.computeIfAbsent(nc, k -> new Cell()).ids.add(r.id);
            e.cell = nc;
        }
        dirtyCells.add(nc);
        e.built = true;
        if (rail) {
            railEntries.put(r.id, e);
            // roads crossed by this rail line depend on it: refresh them —
            // old bounds first, so a moved line un-patches where it left
            if (oldBox != null) touchRoadsIn(oldBox[0], oldBox[1],
                    oldBox[2], oldBox[3]);
            touchRoadsIn(e.minX, e.minZ, e.maxX, e.maxZ);
        } else railEntries.remove(r.id);
    }

    /** Every non-rail road whose bounds overlap (XZ) gets a refresh. */
    private void touchRoadsIn(double minX, double minZ, double maxX, double maxZ) {
        for (Entry en : entries.values()) {
            // Rail lines are skipped because crossings are only patched onto roads. Roads not yet
            // built have no bounds or cell to refresh.
            if (en.road.kind.isRail() || !en.built || en.cell == Long.MIN_VALUE) continue;
            if (en.maxX < minX || en.minX > maxX || en.maxZ < minZ || en.minZ > maxZ)
                continue;
            dirtyCells.add(en.cell);
        }
    }

    /** Dirty every built road with a junction near a point in pos. */
    private void touchNeighbors(double[] pos, String exceptId) {
        for (int i = 0; i + 1 < pos.length; i += 2) {
            for (RoadJunctions.Ref m : jIndex.near(pos[i], pos[i + 1])) {
                if (m.road.id.equals(exceptId)) continue;
                Entry en = entries.get(m.road.id);
                if (en != null && en.built && en.cell != Long.MIN_VALUE)
                    dirtyCells.add(en.cell);
            }
        }
    }

    /** Rebuild one cell from its roads' meshes. */
    private void rebuildCell(long key) {
        Cell c = cells.get(key);
        if (c == null) return;
        c.node.detachAllChildren();
        List<Entry> es = new ArrayList<>();
        int built = 0;
        for (String id : c.ids) {
            Entry e = entries.get(id);
            if (e == null || !e.built) continue;
            built++;
            if (isVisible(e.road)) es.add(e);
        }
        if (built == 0) {
            c.node.removeFromParent();
            // The cell stays registered while its ids still name roads waiting in the build queue,
            // so they can attach to it later.
            if (c.ids.isEmpty()) cells.remove(key);
            return;
        }
        // Children were already detached above, so a fully filtered cell renders nothing but keeps
        // its node in the scene.
        if (es.isEmpty()) return; // hidden-by-view cell

        for (Entry e : es) {
            if (e.mesh != null) continue; // already built
            if (highlight) { e.mesh = highlightMesh(e); continue; }
            RoadJunctions.Analysis an = e.road.kind.isRail() ? new RoadJunctions.Analysis()
                    : RoadJunctions.analyze(jIndex, e.road, e.curve);
            // level crossings with overlapping rail lines
            if (!e.road.kind.isRail() && !railEntries.isEmpty()) {
                for (Entry re : railEntries.values()) {
                    if (!re.built || re.curve == null || !re.road.levelCrossings) continue;
                    if (re.maxX < e.minX || re.minX > e.maxX || re.maxZ < e.minZ || re.minZ > e.maxZ)
                        continue;
                    RailCrossings.apply(e.road, e.curve, re.road, re.curve, an.ctx);
                }
            }
            // Generate mesh with the calculated context
            e.mesh = RoadMesh.build(e.road, e.curve, an.ctx);
            e.mesh.patches.addAll(an.patches);
        }
        // Meshes are dropped after batching to save memory. The next rebuild of this cell
        // regenerates every mesh, including junction analysis and crossings.
        for (Geometry g : makeGeometries(es, "c" + key)) c.node.attachChild(g);
        // meshes are not kept once batched
        for (Entry e : es) e.mesh = null;

        // attach node if not yet in scene graph
        if (c.node.getParent() == null) {
            cellsNode.attachChild(c.node);
        }
    }

    /**
     * Merges the meshes into one geometry per material. Names are
     * "<prefix>_<KIND><level>" so the LOD pass can tell the kinds apart.
     */
    private java.util.List<Geometry> makeGeometries(Collection<Entry> es, String prefix) {
        // kind: S surface / B rail bed / P patch / M marks / T structures / H highlight
        record Key(String kind, String texture, int level) {}
        Map<Key, Merge> merges = new LinkedHashMap<>();
        for (Entry e : es) {
            int level = tier(e.road.kind);
            var tex = e.road.texture;
            // Only cell batches (prefix "c…") are tinted. The preview always shows real textures,
            // even while highlighting is on.
            if (highlight && prefix.startsWith("c")) {
                // one flat colour per kind
                String kn = e.road.kind.name();
                // In highlight mode the texture slot carries the kind name, which material() turns
                // back into a Road.Kind with valueOf. Kind names and texture keys therefore share
                // one cache key space.
                merges.computeIfAbsent(new Key("H", kn, level),
                        k -> new Merge("H", kn, level)).append(e.mesh.surface);
            } else if (e.road.kind.isRail()) {
                // rail bed gets its own textured batch; the rails join the
                // shared marks batch
                merges.computeIfAbsent(new Key("B", tex, 0),
                        k -> new Merge("B", tex, 0)).append(e.mesh.surface);
                merges.computeIfAbsent(new Key("M", "", 0),
                        k -> new Merge("M", "", 0)).append(e.mesh.marks);
            } else {
                merges.computeIfAbsent(new Key("S", tex, level),
                        k -> new Merge("S", tex, level)).append(e.mesh.surface);
                merges.computeIfAbsent(new Key("M", "", 0),
                        k -> new Merge("M", "", 0)).append(e.mesh.marks);
            }
            // Structures always share one untiered batch per cell, in highlight mode too.
            merges.computeIfAbsent(new Key("T", "", 0),
                    k -> new Merge("T", "", 0)).append(e.mesh.struct);
            for (RoadMesh.Patch pt : e.mesh.patches) {
                if (!pt.surface.isEmpty())
                    merges.computeIfAbsent(new Key("P", pt.texture, pt.tier),
                            k -> new Merge("P", pt.texture, pt.tier)).append(pt.surface);
                // Patch markings are left out while highlighting, matching the body marks, which
                // the H branch skips.
                if (!pt.marks.isEmpty() && !highlight)
                    merges.computeIfAbsent(new Key("M", "", 0),
                            k -> new Merge("M", "", 0)).append(pt.marks);
            }
        }

        java.util.List<Geometry> out = new ArrayList<>();
        for (Merge m : merges.values()) {
            // Batches whose parts were all empty are skipped, so a cell never holds a geometry
            // with zero vertices.
            if (m.nv == 0) continue;
            Mesh mesh = new Mesh();
            mesh.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(m.pos.toArray()));
            // Only textured batches get UVs and only M and T get vertex colours. H uses the flat
            // material colour and carries positions and indices alone.
            if (m.kind.equals("S") || m.kind.equals("P") || m.kind.equals("B"))
                mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(m.uv.toArray()));
            else if (!m.kind.equals("H"))
                // marks and structures are vertex-coloured
                mesh.setBuffer(VertexBuffer.Type.Color, 4, BufferUtils.createFloatBuffer(m.col.toArray()));
            mesh.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(m.idx.toArray()));
            mesh.updateBound();
            mesh.updateCounts();
            // For example "c42_S1" or "preview_M0". updateLod reads the character after the last
            // '_', so the kind letter must directly follow it and no kind may contain '_'.
            Geometry g = new Geometry(prefix + "_" + m.kind + m.level, mesh);
            g.setMaterial(material(m.kind, m.texture, m.level));
            out.add(g);
        }
        return out;
    }

    /** Highlight build: the body at widened width, uniform colour. */
    private RoadMesh highlightMesh(Entry e) {
        Road t = e.road.copy();
        // A copy keeps the registered road's width unchanged. With the defaults, a 6 m road
        // becomes 9.6 m and a 1.5 m path is raised to 3.0 m.
        t.width = Math.max(e.road.width * hlFactor, hlMinWidth);
        return RoadMesh.build(t, e.curve);
    }

    private static final class Merge {
        final String kind;
        final String texture;
        final int level;
        final Buf.F pos = new Buf.F(), uv = new Buf.F(), col = new Buf.F();
        final Buf.I idx = new Buf.I();
        int nv;
        Merge(String k, String t, int l) { kind = k; texture = t; level = l; }
        void append(RoadMesh.Part p) {
            if (p.isEmpty()) return;
            pos.addAll(p.pos);
            if (p.hasUv) uv.addAll(p.uv);
            if (p.hasCol) col.addAll(p.col);
            // Each part's indices start at 0, so they are shifted by the vertices already merged.
            // If the first part had 4 vertices, the second part's index 0 becomes 4.
            idx.addAllOffset(p.idx, nv);
            nv += p.nv;
        }
    }

    /** Materials are shared across cells; the level tier is baked into the
     *  polygon offset. */
    private Material material(String kind, String texture, int level) {
        String key = kind + "|" + texture + "|" + level;
        return matCache.computeIfAbsent(key, k -> {
            Material m = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
            m.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
            switch (kind) {
                case "S" -> {
                    m.setTexture("ColorMap", texture(texture));
                    m.getAdditionalRenderState().setPolyOffset(BIAS_FACTOR, unitsSurface(level));
                }
                case "B" -> { // rail bed
                    m.setTexture("ColorMap", texture(texture));
                    m.getAdditionalRenderState().setPolyOffset(BIAS_FACTOR, UNITS_BALLAST);
                }
                case "P" -> {
                    m.setTexture("ColorMap", texture(texture));
                    m.getAdditionalRenderState().setPolyOffset(BIAS_FACTOR, unitsPatch(level));
                }
                case "H" -> { // flat kind colour at widened width
                    // texture is a kind name here (see makeGeometries); any other string makes
                    // valueOf throw.
                    m.setColor("Color", highlightColor(Road.Kind.valueOf(texture)));
                    m.getAdditionalRenderState().setPolyOffset(BIAS_FACTOR, unitsHighlight(level));
                }
                default -> {
                    m.setBoolean("VertexColor", true);
                    if (kind.equals("M"))
                        // markings: a deeper offset keeps them above the surfaces
                        m.getAdditionalRenderState().setPolyOffset(BIAS_FACTOR, UNITS_MARKS);
                }
            }
            return m;
        });
    }

    private Texture2D texture(String key) {
        // road surfaces tile their texture: repeat
        return texCache.computeIfAbsent(key, k -> {
            Texture2D t = BaseView.makeTexture(RoadTextures.make(k, projectRoot));
            t.setWrap(Texture.WrapMode.Repeat);
            return t;
        });
    }

    // ---- preview / overlay ---------------------------------------------
    void setPreviewRoad(Road r) {
        previewNode.detachAllChildren();
        // A curve needs at least two junctions. The preview entry is never registered, so it
        // cannot be picked or snapped to.
        if (r == null || r.junctions.size() < 2) return;
        Entry e = new Entry();
        e.road = r;
        e.curve = RoadCurve.build(r);
        e.mesh = RoadMesh.build(r, e.curve);
        e.built = true;
        for (Geometry g : makeGeometries(java.util.List.of(e), "preview"))
            previewNode.attachChild(g);
    }

    /**
     * @param highlightJunction junction index shown as selected, -1 for none
     * @param outline draw the road's centreline curve
     * @param limitHandles number of handles to build, -1 for all junctions
     */
    void setOverlay(Road r, int highlightJunction, boolean outline, int limitHandles) {
        ovId = r == null ? null : r.id;
        ovRoad = r;
        ovSel = highlightJunction;
        ovOutline = outline;
        ovCount = limitHandles;
        ovDirty = true; // rebuilt in update() once the build queue is empty
        // A null road is applied immediately so old handles vanish now. A real road waits for
        // update().
        if (r == null) rebuildOverlay();
    }

    /** Selection-only change: marks the overlay for rebuilding. */
    void setOverlaySelection(int junction) { ovSel = junction; ovDirty = true; }

    String overlayRoadId() { return ovId; }

    private void rebuildOverlay() {
        ovDirty = false;
        overlay.detachAllChildren();
        handles.clear();
        poles.clear();
        handlePos.clear();
        Road r = ovRoad;
        if (r == null || r.junctions.isEmpty()) return;
        // ovCount < 0 means every junction, and any larger count is clipped to the junction count.
        int n = ovCount < 0 ? r.junctions.size() : Math.min(ovCount, r.junctions.size());
        for (int i = 0; i < n; i++) {
            Road.Junction j = r.junctions.get(i);
            Geometry g = new Geometry("handle" + i, handleMesh);
            // The selected colour wins over the first-junction colour when both apply to index 0.
            g.setMaterial(i == ovSel ? hSelMat : (i == 0 ? hFirstMat : hMat));
            // vertical pole from the junction up to the handle
            Geometry pole = new Geometry("pole" + i, poleMesh);
            pole.setMaterial(poleMat);
            overlay.attachChild(pole);
            overlay.attachChild(g);
            handles.add(g);
            poles.add(pole);
            handlePos.add(new double[]{j.x, j.h, j.z});
        }
        if (ovOutline && r.junctions.size() >= 2) {
            // the road's centreline curve, slightly raised
            Entry e = entries.get(r.id);
            // The cached curve is reused only if the entry holds this exact Road object. An edited
            // copy not yet rebuilt gets a fresh curve, so the outline never lags the handles.
            RoadCurve c = (e != null && e.built && e.road == r) ? e.curve : RoadCurve.build(r);
            if (c.n >= 2) {
                float[] p = new float[c.n * 3];
                int[] ix = new int[c.n];
                for (int i = 0; i < c.n; i++) {
                    p[i * 3] = (float) c.x[i];
                    p[i * 3 + 1] = (float) c.y[i] + 0.05f;
                    p[i * 3 + 2] = (float) c.z[i];
                    ix[i] = i;
                }
                Mesh m = new Mesh();
                m.setMode(Mesh.Mode.LineStrip);
                m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(p));
                m.setBuffer(VertexBuffer.Type.Index, 2, BufferUtils.createIntBuffer(ix));
                m.updateBound();
                m.updateCounts();
                Geometry g = new Geometry("outline", m);
                g.setMaterial(outlineMat);
                overlay.attachChild(g);
            }
        }
        // one vertical line from ground level per raised junction
        int stems = 0;
        // Stems are counted first to size the arrays. Each stem is 2 vertices (6 floats) from y =
        // 0 to the junction height, for junctions higher than 0.3 m.
        for (int i = 0; i < n; i++) if (r.junctions.get(i).h > 0.3) stems++;
        if (stems > 0) {
            float[] p = new float[stems * 6];
            int[] ix = new int[stems * 2];
            int k = 0;
            for (int i = 0; i < n; i++) {
                Road.Junction j = r.junctions.get(i);
                if (j.h <= 0.3) continue;
                p[k * 6] = (float) j.x; p[k * 6 + 1] = 0; p[k * 6 + 2] = (float) j.z;
                p[k * 6 + 3] = (float) j.x; p[k * 6 + 4] = (float) j.h; p[k * 6 + 5] = (float) j.z;
                ix[k * 2] = k * 2; ix[k * 2 + 1] = k * 2 + 1;
                k++;
            }
            Mesh m = new Mesh();
            m.setMode(Mesh.Mode.Lines);
            m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(p));
            m.setBuffer(VertexBuffer.Type.Index, 2, BufferUtils.createIntBuffer(ix));
            m.updateBound();
            m.updateCounts();
            Geometry g = new Geometry("stems", m);
            g.setMaterial(stemMat);
            overlay.attachChild(g);
        }
    }

    /** Distance-proportional handle size (pickJunction uses the same). */
    static double handleRadius(double camDistM) { return Math.max(0.25, camDistM * 0.010); }
    /** Distance-proportional pole length. */
    static double poleHeight(double camDistM) { return Math.max(1.6, camDistM * 0.045); }

    /** LOD distance bands (world metres). */
    void setLodDistances(double detailM, double cutoffM) {
        // detail is at least 1 m and the cutoff never below detail, so the fine-detail band always
        // lies inside the visible band.
        roadDetailM = Math.max(1, detailM);
        roadCutoffM = Math.max(roadDetailM, cutoffM);
        lastLodNs = 0;   // re-evaluate on the next update
    }

    /**
     * Per-cell distance LOD: cells beyond the cutoff are culled; markings and
     * structures only show within the detail distance. Runs at most once per
     * LOD_INTERVAL_NS.
     */
    void updateLod(Vector3f camMeters) {
        long now = System.nanoTime();
        if (now - lastLodNs < LOD_INTERVAL_NS) return;
        lastLodNs = now;
        for (Map.Entry<Long, Cell> ce : cells.entrySet()) {
            long k = ce.getKey();
            // The cell centre on XZ. Key (2, −1) gives (750, −150). Height is ignored.
            double cx = (BaseMap.keyX(k) + 0.5) * CELL_M;
            double cz = (BaseMap.keyY(k) + 0.5) * CELL_M;
            double d = Math.hypot(camMeters.x - cx, camMeters.z - cz);
            Node c = ce.getValue().node;
            // A whole cell is culled by its centre. Roads are binned by their own centre, so a
            // long road can vanish while part of it is still within the cutoff.
            boolean showCell = d < roadCutoffM;
            c.setCullHint(showCell ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
            if (!showCell) continue;
            boolean inner = d < roadDetailM;
            for (Spatial s : c.getChildren()) {
                String n = s.getName();
                // Names come from makeGeometries. A name with nothing after '_' reads as ' ' and
                // is always shown.
                int u = n.lastIndexOf('_');
                char kind = (u >= 0 && u + 1 < n.length()) ? n.charAt(u + 1) : ' ';
                // M markings and T structures are fine detail
                boolean fine = kind == 'M' || kind == 'T';
                s.setCullHint(fine && !inner ? Spatial.CullHint.Always : Spatial.CullHint.Inherit);
            }
        }
    }

    /** Per-handle size from camera distance (call every frame). */
    void updateHandles(Vector3f camMeters) {
        for (int i = 0; i < handles.size(); i++) {
            double[] p = handlePos.get(i);
            // Full 3D distance, unlike the XZ-only LOD pass, so handles grow when the camera
            // rises.
            double d = Math.sqrt((camMeters.x - p[0]) * (camMeters.x - p[0])
                    + (camMeters.y - p[1]) * (camMeters.y - p[1])
                    + (camMeters.z - p[2]) * (camMeters.z - p[2]));
            // handleRadius is 1 % of the distance, at least 0.25 m: 1.0 m at 100 m. poleHeight is
            // 4.5 % of the distance, at least 1.6 m: 4.5 m at 100 m.
            double r = handleRadius(d);
            double h = poleHeight(d);
            boolean sel = i == ovSel;
            Geometry cap = handles.get(i);
            Geometry pole = poles.get(i);
            // The unit sphere is scaled to 1.15·r, or 1.5·r when selected. Its centre sits 0.9·r
            // above the pole top.
            cap.setLocalScale((float) (sel ? r * 1.5 : r * 1.15));
            cap.setLocalTranslation((float) p[0], (float) (p[1] + h + r * 0.9), (float) p[2]);
            // The pole box is 1 m on each side, so this scale gives a 0.3·r wide pole h tall.
            // Translating to h/2 puts its base on the junction.
            pole.setLocalScale((float) (r * 0.3), (float) h, (float) (r * 0.3));
            pole.setLocalTranslation((float) p[0], (float) (p[1] + h / 2), (float) p[2]);
        }
    }

    // ---- picking --------------------------------------------------------

    Entry entry(String id) { return entries.get(id); }
    Collection<Entry> all() { return entries.values(); }

    /** Min distance from ray o+u*s (s ≥ 0) to segment a-b, plus the ray
     *  param s. */
    static double[] rayClosest(double ox, double oy, double oz, double ux, double uy, double uz,
                               double ax, double ay, double az, double bx, double by, double bz) {
        // w is the ray origin relative to a. bb, cc, dd and ee are u·v, v·v, u·w and v·w, and den
        // is the Gram determinant with u·u taken as 1.
        double vx = bx - ax, vy = by - ay, vz = bz - az;
        double wx = ox - ax, wy = oy - ay, wz = oz - az;
        double bb = ux * vx + uy * vy + uz * vz;
        double cc = vx * vx + vy * vy + vz * vz;
        double dd = ux * wx + uy * wy + uz * wz;
        double ee = vx * wx + vy * wy + vz * wz;
        double den = cc - bb * bb;
        double t;
        // A segment shorter than about 1e-6 m is treated as the point a. A near-zero den means the
        // ray and segment are parallel, so any t fits and the projection of the origin onto the
        // segment is used.
        if (cc < 1e-12) t = 0;
        else if (den < 1e-9 * cc) t = Math.max(0, Math.min(1, ee / cc));
        else t = Math.max(0, Math.min(1, (ee - bb * dd) / den));
        // s = bb·t − dd is the ray parameter of the point nearest segment point t. It equals a
        // distance along the ray only if u is unit length, so callers pass a normalised direction.
        double s = Math.max(0, bb * t - dd);
        // re-clamp the segment param against the clamped ray param
        if (cc >= 1e-12) t = Math.max(0, Math.min(1, (ee + bb * s) / cc));
        double px = wx + ux * s - vx * t;
        double py = wy + uy * s - vy * t;
        double pz = wz + uz * s - vz * t;
        return new double[]{Math.sqrt(px * px + py * py + pz * pz), s};
    }

    /** Slab ray-box test over origin + dir·t, t ≥ 0. */
    private static boolean rayHitsBox(double ox, double oy, double oz, double ux, double uy, double uz,
                                      double[] mn, double[] mx) {
        // t0 starts at 0, so boxes wholly behind the origin are rejected, while an origin inside
        // the box counts as a hit.
        double t0 = 0, t1 = Double.MAX_VALUE;
        double[] o = {ox, oy, oz}, d = {ux, uy, uz};
        for (int i = 0; i < 3; i++) {
            // A ray parallel to an axis misses unless the origin lies within that slab.
            if (Math.abs(d[i]) < 1e-12) {
                if (o[i] < mn[i] || o[i] > mx[i]) return false;
            } else {
                double a = (mn[i] - o[i]) / d[i], b = (mx[i] - o[i]) / d[i];
                if (a > b) { double t = a; a = b; b = t; }
                t0 = Math.max(t0, a);
                t1 = Math.min(t1, b);
                if (t0 > t1) return false;
            }
        }
        return true;
    }

    /** Result: closest road within tolerance (world metres). `inside` =
     *  ray passes over the road surface (dist ≤ width/2). */
    static final class Pick {
        String id;
        double dist;     // distance ray → centreline
        double t;        // ray param
        boolean inside;  // over the road surface
        double x, y, z;  // hit point on the ray
        int level;       // kind level (tie-break)
    }

    /** Closest visible road under the ray (d unit, tol world metres).
     *  Brute force over all built roads, with a box test first. */
    Pick pick(Vector3f o, Vector3f d, double tolM) {
        Pick best = null;
        double[] mn = new double[3], mx = new double[3];
        for (Entry e : entries.values()) {
            if (!e.built || !isVisible(e.road)) continue;
            double hw = e.road.width / 2 + tolM;
            // conservative box around the road
            mn[0] = e.minX - tolM; mn[1] = -2 - tolM; mn[2] = e.minZ - tolM;
            mx[0] = e.maxX + tolM; mx[1] = e.maxY + 2 + tolM; mx[2] = e.maxZ + tolM;
            if (!rayHitsBox(o.x, o.y, o.z, d.x, d.y, d.z, mn, mx)) continue;
            RoadCurve c = e.curve;
            for (int i = 0; i + 1 < c.n; i++) {
                double[] r = rayClosest(o.x, o.y, o.z, d.x, d.y, d.z,
                        c.x[i], c.y[i], c.z[i], c.x[i + 1], c.y[i + 1], c.z[i + 1]);
                // Segments whose nearest approach exceeds half-width plus tolerance are ignored.
                if (r[0] > hw) continue;
                boolean inside = r[0] <= e.road.width / 2;
                int lv = e.road.kind.level();
                if (best == null || better(inside, r[0], r[1], lv, best)) {
                    if (best == null) best = new Pick();
                    best.id = e.road.id; best.dist = r[0]; best.t = r[1];
                    best.inside = inside; best.level = lv;
                    best.x = o.x + d.x * r[1]; best.y = o.y + d.y * r[1]; best.z = o.z + d.z * r[1];
                }
            }
        }
        return best;
    }

    /** Inside beats outside; outside → nearer centreline wins; inside →
     *  nearer along the ray, then higher level, then nearer centreline. */
    private static boolean better(boolean inside, double dist, double t, int level, Pick b) {
        if (inside != b.inside) return inside;
        if (!inside) return dist < b.dist;        // outside: near beats far
        // Ray parameters within 1 mm count as equal, so stacked roads fall through to the level
        // and distance tie-breaks.
        if (Math.abs(t - b.t) > 1e-3) return t < b.t; // nearest along the ray wins
        if (level != b.level) return level > b.level; // higher level wins
        return dist < b.dist;
    }

    /** Nearest junction handle hit by the ray, or -1. Handles scale with
     *  camera distance, so the hit radius does too. */
    static int pickJunction(Road r, Vector3f o, Vector3f d, Vector3f cam) {
        int best = -1;
        double bestT = Double.MAX_VALUE;
        for (int i = 0; i < r.junctions.size(); i++) {
            Road.Junction j = r.junctions.get(i);
            double dist = cam.distance(new Vector3f((float) j.x, (float) j.h, (float) j.z));
            double rad = handleRadius(dist);
            double h = poleHeight(dist);
            // Tests the ray against the segment from the junction up to the cap centre, matching
            // the placement in updateHandles.
            double[] q = rayClosest(o.x, o.y, o.z, d.x, d.y, d.z,
                    j.x, j.h, j.z, j.x, j.h + h + rad * 0.9, j.z);
            // Hit radius 1.7·r is wider than the drawn cap. Among hits, the one nearest along the
            // ray wins.
            if (q[0] <= rad * 1.7 && q[1] < bestT) { bestT = q[1]; best = i; }
        }
        return best;
    }

    /** Nearest junction to (x,z) within radius (world metres) as {x, z, h},
     *  or null. Uses the entry bounds to skip roads out of reach. */
    double[] snap(double x, double z, double radiusM) {
        return snap(x, z, radiusM, null);
    }

    /** As snap(), skipping one road id. */
    double[] snap(double x, double z, double radiusM, String excludeId) {
        double best = radiusM * radiusM;
        double[] res = null;
        for (Entry e : entries.values()) {
            Road r = e.road;
            if (excludeId != null && excludeId.equals(r.id)) continue;
            // Unbuilt entries have no bounds yet, so all their junctions are checked.
            if (e.built && (x < e.minX - radiusM || x > e.maxX + radiusM
                    || z < e.minZ - radiusM || z > e.maxZ + radiusM)) continue;
            for (Road.Junction j : r.junctions) {
                double dx = j.x - x, dz = j.z - z, d2 = dx * dx + dz * dz;
                // Strict less-than makes the radius exclusive and keeps the first junction found
                // on ties.
                if (d2 < best) { best = d2; res = new double[]{j.x, j.z, j.h}; }
            }
        }
        return res;
    }

    /** Snap result: a junction, or a point on a road body (onBody=true). */
    static final class Snap { double x, z, h; boolean onBody; String roadId; }

    /** Snap among roads (not rail lines). */
    Snap snapTarget(double x, double z, double radius, Set<String> exclude, boolean allowBody) {
        return snapTarget(x, z, radius, exclude, allowBody, false);
    }

    /**
     * Nearest junction of the same family (rail or road) within radius; if
     * none and allowBody, the nearest point on a road body of that family,
     * skipping raised sections. Roads in exclude are never candidates.
     *
     * @param radius search radius in metres
     * @param allowBody also snap onto road bodies when no junction is in reach
     */
    Snap snapTarget(double x, double z, double radius, Set<String> exclude,
                    boolean allowBody, boolean rail) {
        double best = radius * radius;
        Snap res = null;
        for (Entry e : entries.values()) {
            Road r = e.road;
            if (r.kind.isRail() != rail) continue; // this family only
            if (exclude != null && exclude.contains(r.id)) continue;
            if (e.built && (x < e.minX - radius || x > e.maxX + radius
                    || z < e.minZ - radius || z > e.maxZ + radius)) continue;
            for (Road.Junction j : r.junctions) {
                double dx = j.x - x, dz = j.z - z, d2 = dx * dx + dz * dz;
                if (d2 < best) {
                    best = d2;
                    res = new Snap(); res.x = j.x; res.z = j.z; res.h = j.h; res.roadId = r.id;
                }
            }
        }
        // Body snapping runs only when no junction is within the radius.
        if (res != null || !allowBody) return res;
        double bd = Double.MAX_VALUE;
        double[] o = new double[4]; // curve param, distance, x, z
        for (Entry e : entries.values()) {
            if (!e.built || e.curve == null || e.curve.n < 2 || e.road.kind.isRail() != rail) continue;
            if (exclude != null && exclude.contains(e.road.id)) continue;
            // The reach is at least 30 % of the width, so a 20 m road accepts body snaps 6 m out
            // even with a smaller radius.
            double lim = Math.max(radius, e.road.width * 0.3);
            if (x < e.minX - lim || x > e.maxX + lim || z < e.minZ - lim || z > e.maxZ + lim) continue;
            e.curve.nearest(x, z, o);
            if (o[1] > lim || o[1] >= bd) continue;
            double y = e.curve.frameAt(o[0])[1];
            // Points more than 0.5 m above ground are treated as raised sections and skipped.
            if (y > 0.5) continue;
            bd = o[1];
            res = new Snap();
            res.x = o[2];
            res.z = o[3];
            res.h = y;
            res.onBody = true;
            res.roadId = e.road.id;
        }
        return res;
    }

    /** Closest point on a road's centreline: {segment, segment param,
     *  distance, x, z, height}, or null. */
    double[] nearestOnRoad(String id, double x, double z) {
        var e = entries.get(id);
        if (e == null || !e.built || e.curve.n < 2) return null;
        double[] r = new double[4];
        RoadCurve c = e.curve;
        c.nearest(x, z, r);
        double[] su = c.segOf(r[0]);
        // r[0] is the curve parameter, which segOf splits into segment index and local parameter.
        // The height comes from the curve frame at that point.
        return new double[]{su[0], su[1], r[1], r[2], r[3], c.frameAt(r[0])[1]};
    }

    // ---- stats ----------------------------------------------------------
    int entryCount() { return entries.size(); }
    int builtCount() { int n = 0; for (Entry e : entries.values()) if (e.built) n++; return n; }
    int cellCount() { return cells.size(); }
    int geometryCount() { int n = 0; for (Cell c : cells.values()) n += c.node.getQuantity(); return n; }
    long vertexCount() {
        long v = 0;
        // Cell nodes hold only batched Geometry children, so the cast holds.
        for (Cell c : cells.values())
            for (Spatial s : c.node.getChildren())
                v += ((Geometry) s).getMesh().getVertexCount();
        return v;
    }
    int handleCount() { return handles.size(); }
    int previewGeometryCount() { return previewNode.getQuantity(); }
    /** First material found on a cell geometry matching a name suffix
     *  (test hook). */
    Material materialOf(String cellGeomNameSuffix) {
        for (Cell c : cells.values()) {
            for (Spatial s : c.node.getChildren()) {
                if (s.getName().endsWith(cellGeomNameSuffix))
                    return ((Geometry) s).getMaterial();
            }
        }
        return null;
    }
    /**
     * A copy, so callers can remove roads while iterating it.
     */
    Set<String> ids() { return new HashSet<>(entries.keySet()); }
}
