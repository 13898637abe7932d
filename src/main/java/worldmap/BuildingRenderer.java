/*
 * Turns building footprints into jME3 scene geometry and answers ray picks against them. Each
 * building gets textured walls, a flat or pitched roof, and door and window quads, plus a merged
 * vertex-coloured slab for each 200 m ground cell for distant viewing. setBuilding keeps one Entry
 * per id and rebuilds its meshes through build(). It then files the building into a far cell and
 * marks that cell dirty. updateLod, given the camera position, is throttled to one pass per 150
 * ms: it switches detail meshes by distance, rebuilds at most two dirty cells, and shows slabs in
 * a distance band. The pick methods reuse the same quad generation as rendering, and an editing
 * overlay of handles, poles, outline and opening highlight is described by setOverlay and rebuilt
 * lazily by updateHandles.
 */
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
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Owns four child nodes, which the constructor attaches to the given parent: detail buildings,
 * preview, overlay and far slabs. Every build, LOD and overlay method works through the caches and
 * maps held here.
 */
final class BuildingRenderer {

    /** Window sill height above the story floor, in metres. */
    static final double WINDOW_SILL = 1.0;
    /** Opening meshes are pushed outward so they clear the wall surface. */
    static final double OPENING_PUSH = 0.02;

    /**
     * Per-building render state, keyed by building id in entries; any geometry field stays null
     * when build() produced nothing for it.
     */
    static final class Entry {
        Building building;
        Geometry walls, roof, doors, windows;
        /**
         * XZ bounding box of the footprint, filled by build() from Building.bounds() as minX,
         * minZ, maxX, maxZ, and all zero for an empty footprint; LOD distance, far-cell choice,
         * picking and snapping all read it.
         */
        double minX, minZ, maxX, maxZ;
        /**
         * Only set by build() once the footprint has at least three points; otherwise it keeps its
         * previous value, starting at true.
         */
        boolean simple = true;
        /**
         * Taken from the renderer counter once, when the entry is first created, so it stays the
         * same across rebuilds of the same id.
         */
        long seq;
    }

    /** Result of a ray pick on a building body. */
    static final class Pick {
        /**
         * Id of the nearest building whose footprint the ray entered; x and z are the ground-plane
         * point where the march first found the ray inside that footprint.
         */
        String id;
        double x, z;
    }

    /** A ray hit on one of a footprint's wall faces. */
    static final class WallHit {
        String buildingId;
        /**
         * Wall index i, meaning the wall from footprint point i to point i + 1, with the last wall
         * wrapping back to point 0.
         */
        int edge;
        /**
         * Position along that wall as a fraction, clamped to 0..1.
         */
        double u;
        /**
         * World height of the hit point on the wall.
         */
        double y;
    }

    /** A ray hit on one opening's quad. */
    static final class OpeningHit {
        /**
         * Index into the building's openings list, not into the generated quads.
         */
        int index;
    }

    private final AssetManager assets;
    private final Node parent;
    private final Node buildingsNode = new Node("buildings");
    private final Node previewNode = new Node("buildingpreview");
    private final Node overlay = new Node("buildingoverlay");
    /**
     * Insertion-ordered, so every scan (LOD, pick, snap, far-cell rebuild lookup) visits buildings
     * in the order they were first added.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Both caches are keyed by texture key and depend on projectRoot, so setProjectRoot empties
     * them before rebuilding.
     */
    private final Map<String, Texture2D> texCache = new HashMap<>();
    private final Map<String, Material> matCache = new HashMap<>();
    private File projectRoot;
    private long seq = 0;
    /**
     * When false, the detail and far nodes are culled and pick returns null; the preview and
     * overlay nodes are not affected.
     */
    private boolean visible = true;

    /**
     * Shared by every building's preview, door and window geometry; none of them is created per
     * building.
     */
    private Material previewMat, doorMat, windowMat;

    /** Within this distance buildings are drawn in full detail. */
    private double detailM = 150;

    /** Beyond this (plus half a cell), the far slabs are hidden too. */
    private double cutoffM = 900;

    /** Side of the square cells the far slabs are merged by, in metres. */
    private static final double FAR_CELL_M = 200.0;
    /** LOD refresh cadence: full scans stay at 6.7 Hz regardless of redraw rate. */
    private static final long LOD_INTERVAL_NS = 150_000_000L;
    /**
     * Parent of the per-cell slab geometries; setVisible hides it together with the detail node.
     */
    private final Node farNode = new Node("buildingsfar");
    /**
     * Cell key to the merged slab geometry currently attached under farNode for that cell.
     */
    private final Map<Long, Geometry> farCells = new HashMap<>();
    /**
     * Cell key to the ids filed in it, with buildingCell as the reverse map; an id appears in
     * exactly the set named by buildingCell, and empty sets are removed.
     */
    private final Map<Long, Set<String>> cellBuildings = new HashMap<>();
    private final Map<String, Long> buildingCell = new HashMap<>();
    /**
     * Cells whose slab must be rebuilt; a HashSet, so repeated marks collapse and the order in
     * which the budgeted rebuilds take them is unspecified.
     */
    private final Set<Long> farDirty = new HashSet<>();
    private Material farMat;
    private long lastLodNs;

    /**
     * Clamps both distances: detail to at least 1 m, and cutoff to at least the clamped detail, so
     * (0, -5) becomes 1 and 1.
     */
    void setLodDistances(double detailM, double cutoffM) {
        this.detailM = Math.max(1, detailM);
        this.cutoffM = Math.max(this.detailM, cutoffM);
        lastLodNs = 0; // next frame re-evaluates
    }

    /** Far-slab colour keyed off the wall texture; unknown keys fall back to
     *  the concrete tint. */
    private static ColorRGBA wallLodColor(Building b) {
        String k = b.wallTextureKey();
        if ("concrete".equals(k)) return new ColorRGBA(0.62f, 0.60f, 0.56f, 1f);
        if ("brick".equals(k))    return new ColorRGBA(0.58f, 0.36f, 0.28f, 1f);
        if ("plaster".equals(k))  return new ColorRGBA(0.86f, 0.79f, 0.58f, 1f);
        return new ColorRGBA(0.62f, 0.60f, 0.56f, 1f);
    }
    /**
     * Unit cube and unit sphere shared by every handle pole and cap; updateHandles sizes them per
     * frame with setLocalScale instead of building new meshes.
     */
    private final Mesh poleMesh = new Box(0.5f, 0.5f, 0.5f);
    private final Mesh handleMesh = new Sphere(8, 8, 1f);
    private Material hMat, hSelMat, hFirstMat, poleMat, outlineMat;

    /**
     * Attaches the detail, preview and overlay nodes first and the far node last, and builds all
     * fixed materials once so later builds only fetch them.
     */
    BuildingRenderer(AssetManager assets, Node parent) {
        this.assets = assets;
        this.parent = parent;
        parent.attachChild(buildingsNode);
        parent.attachChild(previewNode);
        parent.attachChild(overlay);
        // Overlay and preview go in the Transparent bucket, which jME renders after opaque
        // geometry, so the blended preview fill and the depth-test-free overlay draw over the
        // buildings.
        overlay.setQueueBucket(RenderQueue.Bucket.Transparent);
        previewNode.setQueueBucket(RenderQueue.Bucket.Transparent);

        previewMat = flat(new ColorRGBA(0.6f, 0.75f, 1f, 0.35f));
        // The preview colour has alpha 0.35, and without the Alpha blend mode that alpha would
        // have no visible effect.
        previewMat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        doorMat = flat(new ColorRGBA(0.36f, 0.22f, 0.14f, 1f));
        windowMat = flat(new ColorRGBA(0.55f, 0.78f, 0.88f, 0.85f));
        windowMat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);

        hMat = flat(new ColorRGBA(1.00f, 0.78f, 0.25f, 1f));
        hSelMat = flat(new ColorRGBA(0.20f, 0.92f, 1.00f, 1f));
        hFirstMat = flat(new ColorRGBA(0.35f, 1.00f, 0.45f, 1f));
        // Handle caps skip the depth test, so they stay visible even when a wall stands between
        // them and the camera.
        for (Material m : new Material[] { hMat, hSelMat, hFirstMat }) {
            m.getAdditionalRenderState().setDepthTest(false);
        }
        poleMat = flat(new ColorRGBA(1.00f, 0.95f, 0.80f, 1f));
        outlineMat = flat(new ColorRGBA(0.55f, 0.75f, 1.00f, 1f));
        // The footprint outline and the opening highlight both ignore depth and use thick lines,
        // so they read clearly on top of the walls.
        outlineMat.getAdditionalRenderState().setDepthTest(false);
        outlineMat.getAdditionalRenderState().setLineWidth(3f);

        openingHighlightMat = flat(new ColorRGBA(1.00f, 0.92f, 0.15f, 1f));
        openingHighlightMat.getAdditionalRenderState().setDepthTest(false);
        openingHighlightMat.getAdditionalRenderState().setLineWidth(4f);

        // A single material for every far slab; it takes its colour from the per-vertex Color
        // buffer written by mergeWithColor rather than from a Color parameter.
        farMat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        farMat.setBoolean("VertexColor", true);
        farMat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        parent.attachChild(farNode);
    }

    /**
     * Unshaded single-colour material with face culling off, so both sides of every quad are drawn
     * whatever the winding order.
     */
    private Material flat(ColorRGBA c) {
        Material m = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        m.setColor("Color", c);
        m.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        return m;
    }

    Node overlayNode() { return overlay; }
    Node buildingsNode() { return buildingsNode; }

    /**
     * Textures are made relative to the project root, so the cached textures and materials are
     * dropped and every entry is rebuilt to pick up new ones. Far slabs use only vertex colours
     * and are left as they are.
     */
    void setProjectRoot(File root) {
        this.projectRoot = root;
        texCache.clear();
        matCache.clear();
        for (Entry e : entries.values()) {
            build(e);
        }
    }

    /**
     * Affects only the detail and far nodes; the preview and overlay stay visible so editing still
     * works while buildings are hidden.
     */
    void setVisible(boolean v) {
        this.visible = v;
        buildingsNode.setCullHint(v ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        farNode.setCullHint(v ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
    }

    boolean isVisible() { return visible; }

    /**
     * Full replacement: clear() drops every entry, slab and cell record before each building is
     * added again through setBuilding.
     */
    void setBuildings(Collection<Building> list) {
        clear();
        for (Building b : list) {
            setBuilding(b);
        }
    }

    /**
     * Detaches all geometry and empties every map. setOverlay(null, ...) rebuilds the overlay
     * straight away, so handles do not outlive the buildings.
     */
    void clear() {
        for (Entry e : entries.values()) {
            detach(e);
        }
        entries.clear();
        setOverlay(null, -1, false, -1);
        setPreview(null);
        for (Geometry g : farCells.values()) {
            g.removeFromParent();
        }
        farCells.clear();
        cellBuildings.clear();
        buildingCell.clear();
        farDirty.clear();
    }

    /**
     * Only removes the geometries from the scene; the fields keep their references until build()
     * nulls them.
     */
    private void detach(Entry e) {
        if (e.walls != null) e.walls.removeFromParent();
        if (e.roof != null) e.roof.removeFromParent();
        if (e.doors != null) e.doors.removeFromParent();
        if (e.windows != null) e.windows.removeFromParent();
    }

    /**
     * A new id gets a fresh Entry with the next sequence number; a known id is rebuilt in place.
     * build() must run before updateCellOf because the cell is chosen from the bounds that build()
     * writes.
     */
    void setBuilding(Building b) {
        Entry e = entries.get(b.id);
        if (e == null) {
            e = new Entry();
            e.seq = ++seq;
            entries.put(b.id, e);
        }
        e.building = b;
        build(e);
        updateCellOf(b.id, e);
        // If the overlay shows this building, it switches to the new instance and drops an opening
        // index that no longer exists. For example, a highlighted opening 3 becomes -1 when only
        // three openings remain.
        if (b.id.equals(ovId)) {
            ovBuilding = b;
            if (ovOpening >= b.openings.size()) ovOpening = -1;
            ovDirty = true;
        }
    }

    /**
     * Removing an id with no entry is harmless: removeFromCell returns when the id has no cell,
     * and the overlay is cleared only when it showed this id.
     */
    void removeBuilding(String id) {
        Entry e = entries.remove(id);
        if (e != null) {
            detach(e);
        }
        removeFromCell(id);
        if (id.equals(ovId)) {
            setOverlay(null, -1, false, -1);
        }
    }

    /**
     * Floors each coordinate to a 200 m cell index, so negative coordinates land in negative
     * cells: x = -50 gives -1 and x = 450 gives 2. cx goes in the high 32 bits and cz in the low
     * 32 bits. cz is masked first so a negative value does not sign-extend into cx's bits; for
     * example, cx = 2 and cz = -1 give 0x00000002FFFFFFFF.
     */
    private static long cellKey(double x, double z) {
        int cx = (int) Math.floor(x / FAR_CELL_M), cz = (int) Math.floor(z / FAR_CELL_M);
        return ((long) cx << 32) ^ (cz & 0xffffffffL);
    }

    /**
     * Inverts cellKey: the arithmetic shift restores a signed cx and the int cast keeps the low 32
     * bits as cz. Cell index 2 has its centre at (2 + 0.5) * 200 = 500 m.
     */
    private static double[] cellCenterM(long key) {
        int cx = (int) (key >> 32), cz = (int) key;
        return new double[] { (cx + 0.5) * FAR_CELL_M, (cz + 0.5) * FAR_CELL_M };
    }

    /**
     * The old cell is marked dirty so the next LOD pass rebuilds its slab without this building,
     * or removes the slab if the cell is now empty.
     */
    private void removeFromCell(String id) {
        Long prev = buildingCell.remove(id);
        if (prev == null) return;
        Set<String> s = cellBuildings.get(prev);
        if (s != null) {
            s.remove(id);
            if (s.isEmpty()) cellBuildings.remove(prev);
        }
        farDirty.add(prev);
    }

    /**
     * A building belongs to exactly one cell, chosen by its bounding-box centre, even when the
     * footprint spans several cells. An empty footprint takes the building out of any cell.
     */
    private void updateCellOf(String id, Entry e) {
        if (e.building == null || e.building.pts.isEmpty()) {
            removeFromCell(id);
            return;
        }
        double cx = (e.minX + e.maxX) / 2, cz = (e.minZ + e.maxZ) / 2;
        long key = cellKey(cx, cz);
        Long prev = buildingCell.get(id);
        // Same cell as before: membership is unchanged, but the shape may have changed, so the
        // slab is still queued for rebuilding.
        if (prev != null && prev == key) {
            farDirty.add(key);
            return;
        }
        // Moving to another cell removes the id from the old set, dropping the set if it empties,
        // and marks both the old and the new cell dirty.
        if (prev != null) {
            Set<String> ps = cellBuildings.get(prev);
            if (ps != null) {
                ps.remove(id);
                if (ps.isEmpty()) cellBuildings.remove(prev);
            }
            farDirty.add(prev);
        }
        buildingCell.put(id, key);
        cellBuildings.computeIfAbsent(key, k -> new HashSet<>()).add(id);
        farDirty.add(key);
    }

    Entry entry(String id) { return entries.get(id); }
    Building buildingOf(String id) {
        Entry e = entries.get(id);
        return e == null ? null : e.building;
    }

    /**
     * The map's live values view, in insertion order.
     */
    Collection<Entry> all() { return entries.values(); }

    /**
     * Counts buildings that currently have a wall mesh, that is, built footprints with at least
     * three points.
     */
    int geometryCount() {
        int n = 0;
        for (Entry e : entries.values()) {
            if (e.walls != null) n++;
        }
        return n;
    }

    Geometry wallsOf(String id) {
        Entry e = entries.get(id);
        return e == null ? null : e.walls;
    }

    Geometry roofOf(String id) {
        Entry e = entries.get(id);
        return e == null ? null : e.roof;
    }

    Geometry doorsOf(String id) {
        Entry e = entries.get(id);
        return e == null ? null : e.doors;
    }

    Geometry windowsOf(String id) {
        Entry e = entries.get(id);
        return e == null ? null : e.windows;
    }

    // ==================================================================== Materials

    private Texture2D texture(String key) {
        // One texture per key, made through RoadTextures from the current project root. Repeat
        // wrapping is needed because wall and roof coordinates run in metres and go well past 1.
        return texCache.computeIfAbsent(key, k -> {
            Texture2D t = BaseView.makeTexture(RoadTextures.make(k, projectRoot));
            t.setWrap(Texture.WrapMode.Repeat);
            return t;
        });
    }

    /**
     * One material per texture key, shared by every building that uses that key; face culling is
     * off so walls read from inside and outside.
     */
    private Material surfaceMaterial(String textureKey) {
        return matCache.computeIfAbsent(textureKey, k -> {
            Material m = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
            m.setTexture("ColorMap", texture(k));
            m.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
            return m;
        });
    }

    /** Local (u, v) -> texture coordinates: rotate, scale, then offset. */
    private static double[] uv(double u, double v, Building.Surface s) {
        double rad = Math.toRadians(s.rotation);
        double c = Math.cos(rad), sn = Math.sin(rad);
        double ru = u * c - v * sn;
        double rv = u * sn + v * c;
        double sc = Math.max(0.1, s.scale);
        return new double[] { ru / sc + s.offsetU, rv / sc + s.offsetV };
    }

    // ==================================================================== Mesh builders

    /** Every wall quad of the footprint, around to full height. */
    static Mesh buildWallsMesh(Building b) {
        return buildWallsMesh(b, b.totalHeight());
    }

    /**
     * Emits one quad per footprint edge, including the closing edge from the last point back to
     * the first. Each quad has its own four vertices so its texture starts at u = 0; a four-point
     * footprint gives 16 vertices and 8 triangles. Returns null under three points.
     */
    private static Mesh buildWallsMesh(Building b, double h) {
        double[] p = b.flat();
        int n = p.length / 2;
        if (n < 3) return null;
        Buf.F pos = new Buf.F();
        Buf.F uvb = new Buf.F();
        Buf.I idx = new Buf.I();
        int nv = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            double x0 = p[2 * i], z0 = p[2 * i + 1];
            double x1 = p[2 * j], z1 = p[2 * j + 1];
            double len = Math.hypot(x1 - x0, z1 - z0);
            // Local u runs along the wall (metres), v is height - both scaled by
            // the same world size, so the texture keeps its aspect ratio.
            double[] uv0 = uv(0, 0, b.wall);
            double[] uv1 = uv(len, 0, b.wall);
            double[] uv2 = uv(len, h, b.wall);
            double[] uv3 = uv(0, h, b.wall);
            pos.add(x0, 0, z0); pos.add(x1, 0, z1); pos.add(x1, h, z1); pos.add(x0, h, z0);
            uvb.add(uv0[0], uv0[1]); uvb.add(uv1[0], uv1[1]);
            uvb.add(uv2[0], uv2[1]); uvb.add(uv3[0], uv3[1]);
            // Two triangles per quad fanned from its first corner. Face culling is off in the
            // surface materials, so the winding does not decide visibility.
            idx.add(nv, nv + 1, nv + 2); idx.add(nv, nv + 2, nv + 3);
            nv += 4;
        }
        Mesh m = new Mesh();
        m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(pos.toArray()));
        m.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(uvb.toArray()));
        m.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(idx.toArray()));
        m.updateBound();
        m.updateCounts();
        return m;
    }

    /** The parapet ring on a flat roof: the wall band from h to h + parapet. */
    static Mesh buildParapetMesh(Building b) {
        double[] p = b.flat();
        int n = p.length / 2;
        if (n < 3 || b.parapet <= 0) return null;
        double h = b.totalHeight();
        Buf.F pos = new Buf.F();
        Buf.F uvb = new Buf.F();
        Buf.I idx = new Buf.I();
        int nv = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            double x0 = p[2 * i], z0 = p[2 * i + 1];
            double x1 = p[2 * j], z1 = p[2 * j + 1];
            double len = Math.hypot(x1 - x0, z1 - z0);
            double[] uv0 = uv(0, 0, b.wall);
            double[] uv1 = uv(len, 0, b.wall);
            double[] uv2 = uv(len, b.parapet, b.wall);
            double[] uv3 = uv(0, b.parapet, b.wall);
            pos.add(x0, h, z0); pos.add(x1, h, z1);
            pos.add(x1, h + b.parapet, z1); pos.add(x0, h + b.parapet, z0);
            uvb.add(uv0[0], uv0[1]); uvb.add(uv1[0], uv1[1]);
            uvb.add(uv2[0], uv2[1]); uvb.add(uv3[0], uv3[1]);
            idx.add(nv, nv + 1, nv + 2); idx.add(nv, nv + 2, nv + 3);
            nv += 4;
        }
        Mesh m = new Mesh();
        m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(pos.toArray()));
        m.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(uvb.toArray()));
        m.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(idx.toArray()));
        m.updateBound();
        m.updateCounts();
        return m;
    }

    /** Ear-clipped flat-top deck at h. */
    static Mesh buildFlatRoofMesh(Building b) {
        double[] p = b.flat();
        int[] t = AreaGeometry.triangulate(p);
        if (t.length == 0) return null;
        int n = p.length / 2;
        double h = b.totalHeight();
        float[] pos = new float[n * 3];
        float[] uvb = new float[n * 2];
        for (int i = 0; i < n; i++) {
            double x = p[2 * i], z = p[2 * i + 1];
            pos[3 * i] = (float) x; pos[3 * i + 1] = (float) h; pos[3 * i + 2] = (float) z;
            double[] c = uv(x, z, b.roof);
            uvb[2 * i] = (float) c[0]; uvb[2 * i + 1] = (float) c[1];
        }
        Mesh m = new Mesh();
        m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(pos));
        m.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(uvb));
        m.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(t));
        m.updateBound();
        m.updateCounts();
        return m;
    }

    /** Pitched roof faces as quads or tris. Texture coordinates are planar in
     *  each face's own frame (u along the face's first edge, v across it in
     *  the face plane), scaled by the surface size. */
    static Mesh buildPitchedRoofMesh(Building b, BuildingGeometry.RoofFaces faces) {
        Buf.F pos = new Buf.F();
        Buf.F uvb = new Buf.F();
        Buf.I idx = new Buf.I();
        int nv = 0;
        for (BuildingGeometry.Face f : faces.faces) {
            double[][] q = f.pts;
            // Local frame: e1 along the first edge, e2 across it, n the face normal.
            double[] a = q[0], bpt = q[1];
            double e1x = bpt[0] - a[0], e1y = bpt[1] - a[1], e1z = bpt[2] - a[2];
            double e1len = Math.sqrt(e1x * e1x + e1y * e1y + e1z * e1z);
            // A zero-length first edge cannot define the u axis, so the face is dropped before any
            // vertex is added, which keeps the indices consistent.
            if (e1len < 1e-9) continue;
            e1x /= e1len; e1y /= e1len; e1z /= e1len;
            double[] rawN = normalOf(q);
            // e2 = cross(n, e1) so (e1, e2, n) is right-handed
            double e2x = rawN[1] * e1z - rawN[2] * e1y;
            double e2y = rawN[2] * e1x - rawN[0] * e1z;
            double e2z = rawN[0] * e1y - rawN[1] * e1x;
            double e2len = Math.sqrt(e2x * e2x + e2y * e2y + e2z * e2z);
            // e2 collapses only when the normal is parallel to the first edge, for example the
            // straight-up fallback from normalOf with a vertical edge.
            if (e2len < 1e-9) continue;
            e2x /= e2len; e2y /= e2len; e2z /= e2len;

            int base = nv;
            for (double[] pt : q) {
                double dx = pt[0] - a[0], dy = pt[1] - a[1], dz = pt[2] - a[2];
                // Each vertex is projected onto the face's own axes from the first corner. A point
                // 3 m along the first edge gets u = 3 and v = 0 before the roof rotation, scale
                // and offset are applied.
                double u = dx * e1x + dy * e1y + dz * e1z;
                double v = dx * e2x + dy * e2y + dz * e2z;
                double[] c = uv(u, v, b.roof);
                pos.add(pt[0], pt[1], pt[2]);
                uvb.add(c[0], c[1]);
                nv++;
            }
            if (q.length == 3) {
                idx.add(base, base + 1, base + 2);
            } else {
                idx.add(base, base + 1, base + 2);
                idx.add(base, base + 2, base + 3);
            }
        }
        if (nv == 0) return null;
        Mesh m = new Mesh();
        m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(pos.toArray()));
        m.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(uvb.toArray()));
        m.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(idx.toArray()));
        m.updateBound();
        m.updateCounts();
        return m;
    }

    /**
     * Unit normal from the cross product of the first two edges from point 0, so only the first
     * three points count. Collinear points fall back to straight up.
     */
    private static double[] normalOf(double[][] q) {
        double ax = q[1][0] - q[0][0], ay = q[1][1] - q[0][1], az = q[1][2] - q[0][2];
        double bx = q[2][0] - q[0][0], by = q[2][1] - q[0][1], bz = q[2][2] - q[0][2];
        double nx = ay * bz - az * by;
        double ny = az * bx - ax * bz;
        double nz = ax * by - ay * bx;
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1e-12) return new double[] { 0, 1, 0 };
        return new double[] { nx / len, ny / len, nz / len };
    }

    // ==================================================================== Openings

    /** World-space quads for one opening - shared by the mesh builder, the
     *  ray picker and the highlight, so what you can click is what you see.
     *  The opening is pushed OPENING_PUSH out from the wall. */
    static List<double[][]> openingQuads(Building b, Building.Opening o) {
        List<double[][]> out = new ArrayList<>();
        double[] p = b.flat();
        int n = p.length / 2;
        // An edge index past the last wall, or a footprint under three points, gives no quads at
        // all rather than an error.
        if (n < 3 || o.edge >= n) return out;
        // Footprint centroid, used to orient the wall normal outward.
        double cx = 0, cz = 0;
        // The inside reference is the plain average of the vertices, not the area centroid.
        for (int i = 0; i < n; i++) { cx += p[2 * i]; cz += p[2 * i + 1]; }
        cx /= n; cz /= n;

        int i = o.edge, j = (i + 1) % n;
        double x0 = p[2 * i], z0 = p[2 * i + 1];
        double x1 = p[2 * j], z1 = p[2 * j + 1];
        double dx = x1 - x0, dz = z1 - z0;
        double len = Math.hypot(dx, dz);
        if (len < 1e-6) return out;
        double ex = dx / len, ez = dz / len;      // along the wall
        // The edge direction turned 90 degrees in the XZ plane; which side it faces is settled by
        // the test below.
        double nx = ez, nz = -ex;                  // wall normal (either side)
        // Orient the normal outward using the centroid as the inside.
        double midx = (x0 + x1) / 2 + nx * 0.5, midz = (z0 + z1) / 2 + nz * 0.5;
        if ((midx - cx) * nx + (midz - cz) * nz < 0) { nx = -nx; nz = -nz; }

        // pos is a fraction of the wall length. With len 10, pos 0.5 and width 1, a single opening
        // spans 4.5..5.5. A double-wide one gets two leaves, 4..4.98 and 5.02..6, each a full
        // width with a 0.04 m gap between them.
        double centerU = o.pos * len;
        // One span per actual opening (a double door is two, a door/window one).
        List<double[]> spans = new ArrayList<>();
        if (o.doubleWide) {
            spans.add(new double[] { centerU - o.width, centerU - OPENING_PUSH });
            spans.add(new double[] { centerU + OPENING_PUSH, centerU + o.width });
        } else {
            spans.add(new double[] { centerU - o.width / 2, centerU + o.width / 2 });
        }
        // Doors sit on the ground floor; a window with a negative floor repeats
        // on every floor, otherwise it sits on its (clamped) floor.
        List<Integer> floorsList = new ArrayList<>();
        // Doors always use floor 0. A window with floor -1 produces one quad set per floor, and a
        // floor past the top is clamped to the highest floor.
        if (o.kind == Building.OpeningKind.DOOR) {
            floorsList.add(0);
        } else if (o.floor < 0) {
            for (int f = 0; f < b.floors; f++) floorsList.add(f);
        } else {
            floorsList.add(Math.min(o.floor, b.floors - 1));
        }
        double sill = o.kind == Building.OpeningKind.DOOR ? 0.0 : WINDOW_SILL;
        for (int floor : floorsList) {
            // Example: floorHeight 3, window on floor 2, height 1.5 gives y0 = 7 and y1 = 8.5,
            // with y1 cut down to the total building height if that is lower.
            double y0 = floor * b.floorHeight + sill;
            double y1 = Math.min(y0 + o.height, b.totalHeight());
            // A window whose sill is at or above the top of the walls after clipping produces
            // nothing for that floor.
            if (y1 <= y0) continue;
            for (double[] sp : spans) {
                // Spans are clipped to the wall, so an opening near a corner is cut short instead
                // of wrapping onto the next wall.
                double u0 = Math.max(0, sp[0]);
                double u1 = Math.min(len, sp[1]);
                if (u1 <= u0) continue;
                double px0 = x0 + ex * u0 + nx * OPENING_PUSH;
                double pz0 = z0 + ez * u0 + nz * OPENING_PUSH;
                double px1 = x0 + ex * u1 + nx * OPENING_PUSH;
                double pz1 = z0 + ez * u1 + nz * OPENING_PUSH;
                // Corner order is bottom-start, bottom-end, top-end, top-start along the wall. The
                // mesh indices, the picker's triangle split and the highlight's line loop all rely
                // on this order.
                out.add(new double[][] {
                    { px0, y0, pz0 }, { px1, y0, pz1 },
                    { px1, y1, pz1 }, { px0, y1, pz0 }
                });
            }
        }
        return out;
    }

    /** All of a building's openings as one quad mesh. Null when there are none. */
    static Mesh buildOpeningsMesh(Building b) {
        if (b.openings.isEmpty()) return null;
        Buf.F pos = new Buf.F();
        Buf.I idx = new Buf.I();
        int nv = 0;
        for (Building.Opening o : b.openings) {
            for (double[][] q : openingQuads(b, o)) {
                pos.add(q[0][0], q[0][1], q[0][2]);
                pos.add(q[1][0], q[1][1], q[1][2]);
                pos.add(q[2][0], q[2][1], q[2][2]);
                pos.add(q[3][0], q[3][1], q[3][2]);
                idx.add(nv, nv + 1, nv + 2); idx.add(nv, nv + 2, nv + 3);
                nv += 4;
            }
        }
        if (nv == 0) return null;
        Mesh m = new Mesh();
        m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(pos.toArray()));
        m.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(idx.toArray()));
        m.updateBound();
        m.updateCounts();
        return m;
    }

    /** Nearest opening hit by a view ray, or null. */
    static OpeningHit pickOpening(Building b, Vector3f o, Vector3f d) {
        int best = -1;
        double bestT = Double.MAX_VALUE;
        for (int i = 0; i < b.openings.size(); i++) {
            for (double[][] q : openingQuads(b, b.openings.get(i))) {
                double[] hit = rayTriangle(o, d, q[0], q[1], q[2]);
                if (hit == null) hit = rayTriangle(o, d, q[0], q[2], q[3]);
                if (hit != null && hit[3] < bestT) {
                    bestT = hit[3];
                    best = i;
                }
            }
        }
        if (best < 0) return null;
        OpeningHit h = new OpeningHit();
        h.index = best;
        return h;
    }

    /** A building's openings of one kind as one mesh - doors and windows
     *  can get different materials. */
    static Mesh buildOpeningsMeshOfKind(Building b, Building.OpeningKind kind) {
        Building tmp = b.copy();
        tmp.openings.clear();
        for (Building.Opening o : b.openings) {
            if (o.kind == kind) tmp.openings.add(o);
        }
        return buildOpeningsMesh(tmp);
    }

    // ==================================================================== Build

    private void build(Entry e) {
        Building b = e.building;
        detach(e);
        e.walls = null;
        e.roof = null;
        e.doors = null;
        e.windows = null;

        // Bounds are written before the point-count check, so one- and two-point footprints still
        // have a box for cell filing and snapping even though they get no geometry.
        double[] bd = b.pts.isEmpty() ? new double[] { 0, 0, 0, 0 } : b.bounds();
        e.minX = bd[0];
        e.minZ = bd[1];
        e.maxX = bd[2];
        e.maxZ = bd[3];

        if (b.pts.size() < 3) {
            return; // fewer than three points build nothing yet
        }
        e.simple = AreaGeometry.isSimple(b.flat());

        Mesh wm = buildWallsMesh(b);
        if (wm != null) {
            Geometry g = new Geometry(("bwalls_" + b.id), wm);
            g.setMaterial(surfaceMaterial(b.wallTextureKey()));
            // Each geometry carries the building id as user data, so a scene-graph hit can be
            // traced back to its building.
            g.setUserData("buildingId", b.id);
            buildingsNode.attachChild(g);
            e.walls = g;
        }

        // FLAT merges the deck and parapet into one roof geometry, GABLE uses gable faces, and
        // every other kind is built from hip faces.
        Building.RoofKind rk = b.effectiveRoofKind();
        List<Mesh> roofParts = new ArrayList<>();
        if (rk == Building.RoofKind.FLAT) {
            Mesh deck = buildFlatRoofMesh(b);
            if (deck != null) roofParts.add(deck);
            Mesh par = buildParapetMesh(b);
            if (par != null) roofParts.add(par);
        } else {
            BuildingGeometry.RoofFaces faces = rk == Building.RoofKind.GABLE
                    ? BuildingGeometry.gable(b) : BuildingGeometry.hip(b);
            Mesh pm = buildPitchedRoofMesh(b, faces);
            if (pm != null) roofParts.add(pm);
        }
        Mesh roofMesh = mergeMeshes(roofParts);
        if (roofMesh != null) {
            Geometry g = new Geometry(("broof_" + b.id), roofMesh);
            g.setMaterial(surfaceMaterial(b.roofTextureKey()));
            g.setUserData("buildingId", b.id);
            buildingsNode.attachChild(g);
            e.roof = g;
        }

        // Doors and windows are separate geometries so each can take its own material; the window
        // material is alpha-blended.
        Mesh doors = buildOpeningsMeshOfKind(b, Building.OpeningKind.DOOR);
        if (doors != null) {
            Geometry g = new Geometry(("bdoors_" + b.id), doors);
            g.setMaterial(doorMat);
            g.setUserData("buildingId", b.id);
            buildingsNode.attachChild(g);
            e.doors = g;
        }
        Mesh windows = buildOpeningsMeshOfKind(b, Building.OpeningKind.WINDOW);
        if (windows != null) {
            Geometry g = new Geometry(("bwindows_" + b.id), windows);
            g.setMaterial(windowMat);
            g.setUserData("buildingId", b.id);
            buildingsNode.attachChild(g);
            e.windows = g;
        }
    }

    /** Concatenate meshes into one; parts without texture coordinates get zeros. */
    private static Mesh mergeMeshes(List<Mesh> parts) {
        if (parts.isEmpty()) return null;
        if (parts.size() == 1) return parts.get(0);
        Buf.F pos = new Buf.F();
        Buf.F uv = new Buf.F();
        Buf.I idx = new Buf.I();
        int base = 0;
        for (Mesh m : parts) {
            FloatBuffer pb = m.getFloatBuffer(VertexBuffer.Type.Position);
            FloatBuffer ub = m.getFloatBuffer(VertexBuffer.Type.TexCoord);
            int nv = pb.limit() / 3;
            for (int i = 0; i < pb.limit(); i++) pos.add(pb.get(i));
            if (ub != null) {
                for (int i = 0; i < ub.limit(); i++) uv.add(ub.get(i));
            } else {
                for (int i = 0; i < nv; i++) uv.add(0, 0);
            }
            IntBuffer ib = (IntBuffer) m.getBuffer(VertexBuffer.Type.Index).getData();
            for (int i = 0; i < ib.limit(); i++) idx.add(ib.get(i) + base);
            base += nv;
        }
        Mesh out = new Mesh();
        out.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(pos.toArray()));
        out.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(uv.toArray()));
        out.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(idx.toArray()));
        out.updateBound();
        out.updateCounts();
        return out;
    }

    /** Vertex-coloured merge for the far slab. */
    private static Mesh mergeWithColor(List<Mesh> parts, List<ColorRGBA> colors) {
        if (parts.isEmpty()) return null;
        Buf.F pos = new Buf.F();
        Buf.F col = new Buf.F();
        Buf.I idx = new Buf.I();
        int base = 0;
        for (int pi = 0; pi < parts.size(); pi++) {
            Mesh m = parts.get(pi);
            ColorRGBA c = colors.get(pi);
            FloatBuffer pb = m.getFloatBuffer(VertexBuffer.Type.Position);
            int nv = pb.limit() / 3;
            for (int i = 0; i < pb.limit(); i++) pos.add(pb.get(i));
            for (int i = 0; i < nv; i++) {
                col.add(c.r, c.g, c.b, c.a);
            }
            IntBuffer ib = (IntBuffer) m.getBuffer(VertexBuffer.Type.Index).getData();
            for (int i = 0; i < ib.limit(); i++) idx.add(ib.get(i) + base);
            base += nv;
        }
        Mesh out = new Mesh();
        out.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(pos.toArray()));
        out.setBuffer(VertexBuffer.Type.Color, 4, BufferUtils.createFloatBuffer(col.toArray()));
        out.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(idx.toArray()));
        out.updateBound();
        out.updateCounts();
        return out;
    }

    /** Rebuild one far cell's slab from whatever's currently in it. */
    private void rebuildFarCell(long key) {
        Set<String> ids = cellBuildings.get(key);
        if (ids == null || ids.isEmpty()) {
            Geometry g = farCells.remove(key);
            if (g != null) g.removeFromParent();
            return;
        }
        List<Mesh> parts = new ArrayList<>();
        List<ColorRGBA> colors = new ArrayList<>();
        for (String id : ids) {
            Entry e = entries.get(id);
            // Ids can remain in a cell set while their entry is gone or has fewer than three
            // points; those are skipped.
            if (e == null || e.building == null || e.building.pts.size() < 3) continue;
            ColorRGBA c = wallLodColor(e.building);
            Mesh wm = buildWallsMesh(e.building);
            if (wm != null) { parts.add(wm); colors.add(c); }
            // The far slab always gets a flat deck, whatever the roof kind.
            Mesh rm = buildFlatRoofMesh(e.building);
            if (rm != null) { parts.add(rm); colors.add(c); }
        }
        Mesh merged = mergeWithColor(parts, colors);
        Geometry g = farCells.get(key);
        if (merged == null) {
            if (g != null) { g.removeFromParent(); farCells.remove(key); }
            return;
        }
        if (g == null) {
            g = new Geometry("bfar_" + key, merged);
            g.setMaterial(farMat);
            farNode.attachChild(g);
            farCells.put(key, g);
        } else {
            g.setMesh(merged);
        }
    }

    /** Throttled LOD pass: detail meshes show within detailM of the camera,
     *  far slabs in a band out to cutoffM; at most two dirty cells are rebuilt
     *  per pass. */
    void updateLod(Vector3f camMeters) {
        long now = System.nanoTime();
        // The interval check makes calls made more often than every 150 ms return at once, so
        // calling this every frame costs little.
        if (now - lastLodNs < LOD_INTERVAL_NS) return;
        lastLodNs = now;
        for (Entry e : entries.values()) {
            // Entries without walls have no geometry to toggle.
            if (e.walls == null) continue;
            double cx = (e.minX + e.maxX) / 2, cz = (e.minZ + e.maxZ) / 2;
            // Distance is measured in the ground plane to the bounding-box centre, so camera
            // height does not affect detail.
            double d = Math.hypot(camMeters.x - cx, camMeters.z - cz);
            boolean showDetail = d < detailM;
            if (e.doors != null) e.doors.setCullHint(showDetail ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
            if (e.windows != null) e.windows.setCullHint(showDetail ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
            e.walls.setCullHint(showDetail ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
            if (e.roof != null) e.roof.setCullHint(showDetail ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        }
        // At most two cells are rebuilt per pass, and each is removed from the dirty set as it is
        // taken. Ten dirty cells after setBuildings fill in over five passes, about 0.75 s at the
        // 150 ms interval.
        Iterator<Long> it = farDirty.iterator();
        for (int budget = 2; it.hasNext() && budget > 0; budget--) {
            long key = it.next();
            it.remove();
            rebuildFarCell(key);
        }
        // 0.71 of the cell side is roughly half the cell diagonal, so a cell is shown while any
        // part of it may reach into the band. With the defaults, slabs show from 150 - 142 = 8 m
        // out to 900 + 142 = 1042 m. That band overlaps the detail range, and both can be drawn
        // there.
        double half = FAR_CELL_M * 0.71;
        for (Map.Entry<Long, Geometry> fc : farCells.entrySet()) {
            double[] c = cellCenterM(fc.getKey());
            double d = Math.hypot(camMeters.x - c[0], camMeters.z - c[1]);
            boolean showBox = d > detailM - half && d < cutoffM + half;
            fc.getValue().setCullHint(showBox ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        }
    }

    // ==================================================================== Pick

    /** Slab-test the ray against each footprint's bounding box, then march it
     *  across the box and test the footprint polygon. */
    Pick pick(Vector3f o, Vector3f d) {
        // Hidden buildings cannot be picked.
        if (!visible) return null;
        Pick best = null;
        double bestT = Double.MAX_VALUE;
        for (Entry e : entries.values()) {
            if (e.walls == null) continue;
            Building b = e.building;
            // The box reaches from the ground to the top of the parapet for flat roofs, or to the
            // ridge rise for pitched ones, so a ray that only crosses the roof is still tested.
            double[] t = boxT(o, d, e.minX, 0, e.minZ, e.maxX,
                b.totalHeight() + (b.effectiveRoofKind() == Building.RoofKind.FLAT
                        ? b.parapet : b.roofRise), e.maxZ);
            if (t == null) continue;
            // A negative entry parameter means the ray starts inside the box, so the march begins
            // at the origin.
            double tLo = Math.max(0, t[0]);
            double tHi = t[1];
            if (tHi < tLo) continue;
            // The ray is sampled at 41 evenly spaced points across the box, and only the XZ
            // position is tested against the footprint. The first inside sample gives hitT, so the
            // reported point is accurate to one step.
            int steps = 40;
            boolean hit = false;
            double hitT = tLo;
            for (int s = 0; s <= steps; s++) {
                double tt = tLo + (tHi - tLo) * s / steps;
                double x = o.x + d.x * tt, z = o.z + d.z * tt;
                if (AreaGeometry.contains(b.flat(), x, z)) {
                    hit = true;
                    hitT = tt;
                    break;
                }
            }
            // The strictly smaller test keeps the nearest building; on an exact tie, the earlier
            // entry in insertion order wins.
            if (hit && hitT < bestT) {
                bestT = hitT;
                best = new Pick();
                best.id = b.id;
                best.x = o.x + d.x * hitT;
                best.z = o.z + d.z * hitT;
            }
        }
        return best;
    }

    /** Slab test against an AABB. Returns {t0, t1} or null. */
    private static double[] boxT(Vector3f o, Vector3f d, double minX, double minY, double minZ,
                                 double maxX, double maxY, double maxZ) {
        double t0 = -Double.MAX_VALUE, t1 = Double.MAX_VALUE;
        double[] omin = { minX, minY, minZ };
        double[] omax = { maxX, maxY, maxZ };
        double[] orig = { o.x, o.y, o.z };
        double[] dir = { d.x, d.y, d.z };
        for (int i = 0; i < 3; i++) {
            if (Math.abs(dir[i]) < 1e-12) {
                if (orig[i] < omin[i] || orig[i] > omax[i]) return null;
            } else {
                double a = (omin[i] - orig[i]) / dir[i];
                double b = (omax[i] - orig[i]) / dir[i];
                if (a > b) {
                    double tmp = a;
                    a = b;
                    b = tmp;
                }
                t0 = Math.max(t0, a);
                t1 = Math.min(t1, b);
                if (t0 > t1) return null;
            }
        }
        // t0 can be negative when the origin is inside the box; the caller clamps it.
        return new double[] { t0, t1 };
    }

    /** Nearest footprint handle under the screen ray (world metres), or -1. */
    static int pickVertex(Building b, Vector3f o, Vector3f d, Vector3f cam) {
        int best = -1;
        double bestT = Double.MAX_VALUE;
        for (int i = 0; i < b.pts.size(); i++) {
            double x = b.pts.get(i)[0], z = b.pts.get(i)[1];
            double dist = cam.distance(new Vector3f((float) x, 0, (float) z));
            double rad = RoadRenderer.handleRadius(dist);
            double h = RoadRenderer.poleHeight(dist);
            double[] q = RoadRenderer.rayClosest(o.x, o.y, o.z, d.x, d.y, d.z,
                x, 0, z, x, h + rad * 0.9, z);
            if (q[0] <= rad * 1.7 && q[1] < bestT) {
                bestT = q[1];
                best = i;
            }
        }
        return best;
    }

    /** Nearest point on any of the footprint's wall faces under the ray, or
     *  null - two triangles per edge. */
    static WallHit pickWall(Building b, Vector3f o, Vector3f d) {
        double[] p = b.flat();
        int n = p.length / 2;
        double h = b.totalHeight();
        WallHit best = null;
        double bestT = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            double x0 = p[2 * i], z0 = p[2 * i + 1];
            double x1 = p[2 * j], z1 = p[2 * j + 1];
            double[] v0 = { x0, 0, z0 }, v1 = { x1, 0, z1 };
            double[] v2 = { x1, h, z1 }, v3 = { x0, h, z0 };
            double[] hit = rayTriangle(o, d, v0, v1, v2);
            if (hit == null) hit = rayTriangle(o, d, v0, v2, v3);
            if (hit != null && hit[3] < bestT) {
                bestT = hit[3];
                double len = Math.hypot(x1 - x0, z1 - z0);
                double u = len < 1e-9 ? 0
                    : ((hit[0] - x0) * (x1 - x0) + (hit[2] - z0) * (z1 - z0)) / (len * len);
                best = new WallHit();
                best.buildingId = b.id;
                best.edge = i;
                best.u = Math.max(0, Math.min(1, u));
                best.y = hit[1];
            }
        }
        return best;
    }

    /** Ray / triangle, Möller-Trumbore. Returns {x, y, z, t} or null. */
    private static double[] rayTriangle(Vector3f o, Vector3f d, double[] v0, double[] v1, double[] v2) {
        double e1x = v1[0] - v0[0], e1y = v1[1] - v0[1], e1z = v1[2] - v0[2];
        double e2x = v2[0] - v0[0], e2y = v2[1] - v0[1], e2z = v2[2] - v0[2];
        double px = d.y * e2z - d.z * e2y;
        double py = d.z * e2x - d.x * e2z;
        double pz = d.x * e2y - d.y * e2x;
        double det = e1x * px + e1y * py + e1z * pz;
        if (Math.abs(det) < 1e-12) return null;
        double inv = 1.0 / det;
        double tx = o.x - v0[0], ty = o.y - v0[1], tz = o.z - v0[2];
        double u = (tx * px + ty * py + tz * pz) * inv;
        if (u < 0 || u > 1) return null;
        double qx = ty * e1z - tz * e1y;
        double qy = tz * e1x - tx * e1z;
        double qz = tx * e1y - ty * e1x;
        double v = (d.x * qx + d.y * qy + d.z * qz) * inv;
        if (v < 0 || u + v > 1) return null;
        double t = (e2x * qx + e2y * qy + e2z * qz) * inv;
        if (t < 0) return null;
        return new double[] { o.x + d.x * t, o.y + d.y * t, o.z + d.z * t, t };
    }

    // ==================================================================== Snap

    /** Closest footprint vertex within {@code radiusM} of (x, z), or null. */
    double[] snapVertex(double x, double z, double radiusM, String excludeId) {
        double best = radiusM * radiusM;
        double[] res = null;
        for (Entry e : entries.values()) {
            if (excludeId != null && excludeId.equals(e.building.id)) continue;
            if (x < e.minX - radiusM || x > e.maxX + radiusM
                    || z < e.minZ - radiusM || z > e.maxZ + radiusM) {
                continue;
            }
            for (double[] p : e.building.pts) {
                double dx = p[0] - x, dz = p[1] - z;
                double d2 = dx * dx + dz * dz;
                if (d2 <= best) {
                    best = d2;
                    res = new double[] { p[0], p[1] };
                }
            }
        }
        return res;
    }

    // ==================================================================== Overlay

    void setPreview(Building tmp) {
        previewNode.detachAllChildren();
        if (tmp == null || tmp.pts.size() < 3) {
            return;
        }
        Mesh m = buildRoofAtZero(tmp);
        if (m == null) {
            return;
        }
        Geometry g = new Geometry("buildingpreviewfill", m);
        g.setMaterial(previewMat);
        previewNode.attachChild(g);
    }

    /** Footprint fill lifted off the ground only slightly - for the preview. */
    private static Mesh buildRoofAtZero(Building b) {
        double[] p = b.flat();
        int[] t = AreaGeometry.triangulate(p);
        if (t.length == 0) return null;
        int n = p.length / 2;
        float[] pos = new float[n * 3];
        for (int i = 0; i < n; i++) {
            pos[3 * i] = (float) p[2 * i];
            pos[3 * i + 1] = 0.05f;
            pos[3 * i + 2] = (float) p[2 * i + 1];
        }
        Mesh m = new Mesh();
        m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(pos));
        m.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(t));
        m.updateBound();
        m.updateCounts();
        return m;
    }

    /**
     * The id is kept alongside the building so setBuilding and removeBuilding can match the
     * overlay by id after the building instance is replaced.
     */
    private String ovId;
    private Building ovBuilding;
    /**
     * Footprint point index drawn with the selected material and larger cap, or -1 for none.
     */
    private int ovSel = -1;
    private boolean ovOutline;
    /** How many leading footprint points get handles; negative means all. */
    private int ovCount = -1;
    /**
     * Set by every overlay change and cleared by rebuildOverlay, which updateHandles runs on its
     * next call.
     */
    private boolean ovDirty;
    /** Highlighted opening, or -1. */
    private int ovOpening = -1;
    private Geometry openingHighlight;
    private Material openingHighlightMat;

    /** Handle caps, their poles and their ground positions, index-aligned. */
    private final List<Geometry> handles = new ArrayList<>();
    private final List<Geometry> poles = new ArrayList<>();
    private final List<double[]> handlePos = new ArrayList<>();

    /**
     * Only records the state and flags a rebuild for updateHandles. A null building is rebuilt
     * immediately, so clear() and removeBuilding empty the overlay even before the next frame.
     */
    void setOverlay(Building b, int selectedVertex, boolean outline, int handleCount) {
        this.ovId = b == null ? null : b.id;
        this.ovBuilding = b;
        this.ovSel = selectedVertex;
        this.ovOutline = outline;
        this.ovCount = handleCount;
        this.ovDirty = true;
        if (b == null) {
            rebuildOverlay();
        }
    }

    /** Selection-only change: just flag the rebuild for the next update. */
    void setOverlaySelection(int v) {
        this.ovSel = v;
        this.ovDirty = true;
    }

    String overlayBuildingId() { return ovId; }

    /** Highlight one opening's quads (yellow outline), or none. */
    void setOpeningHighlight(int index) {
        if (ovBuilding == null || index < 0 || index >= ovBuilding.openings.size()) {
            index = -1;
        }
        this.ovOpening = index;
        rebuildOpeningHighlight();
    }

    int overlayOpeningIndex() { return ovOpening; }

    /**
     * Draws each quad as four line segments closing back to its first corner. The highlight is
     * attached to the overlay node, so rebuildOverlay's detach removes it, which is why
     * rebuildOverlay calls this at its end.
     */
    private void rebuildOpeningHighlight() {
        if (openingHighlight != null) {
            openingHighlight.removeFromParent();
            openingHighlight = null;
        }
        if (ovBuilding == null || ovOpening < 0 || ovOpening >= ovBuilding.openings.size()) {
            return;
        }
        List<double[][]> quads = openingQuads(ovBuilding, ovBuilding.openings.get(ovOpening));
        if (quads.isEmpty()) return;
        Buf.F posBuf = new Buf.F();
        Buf.I idxBuf = new Buf.I();
        int nv = 0;
        for (double[][] q : quads) {
            int base = nv;
            for (double[] pt : q) {
                posBuf.add(pt[0], pt[1], pt[2]);
                nv++;
            }
            idxBuf.add(base, base + 1); idxBuf.add(base + 1, base + 2);
            idxBuf.add(base + 2, base + 3); idxBuf.add(base + 3, base);
        }
        Mesh m = new Mesh();
        m.setMode(Mesh.Mode.Lines);
        m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(posBuf.toArray()));
        m.setBuffer(VertexBuffer.Type.Index, 2, BufferUtils.createIntBuffer(idxBuf.toArray()));
        m.updateBound();
        m.updateCounts();
        openingHighlight = new Geometry("openinghl", m);
        openingHighlight.setMaterial(openingHighlightMat);
        overlay.attachChild(openingHighlight);
    }

    /**
     * Rebuilds from scratch: clears the scene children and the three index-aligned handle lists,
     * then adds a pole and cap for each handled point, the optional outline, and the opening
     * highlight.
     */
    private void rebuildOverlay() {
        ovDirty = false;
        overlay.detachAllChildren();
        handles.clear();
        poles.clear();
        handlePos.clear();
        Building b = ovBuilding;
        if (b == null || b.pts.isEmpty()) {
            return;
        }
        // A negative count handles every point; otherwise only the leading points get handles. A
        // count of 2 on a five-point footprint gives handles on points 0 and 1, while the outline
        // still runs through all five.
        int n = ovCount < 0 ? b.pts.size() : Math.min(ovCount, b.pts.size());
        for (int i = 0; i < n; i++) {
            double[] p = b.pts.get(i);
            Geometry g = new Geometry(("handle" + i), handleMesh);
            // Selection takes precedence over the first-point colour, so a selected point 0 shows
            // as selected.
            g.setMaterial(i == ovSel ? hSelMat : (i == 0 ? hFirstMat : hMat));
            Geometry pole = new Geometry(("pole" + i), poleMesh);
            pole.setMaterial(poleMat);
            overlay.attachChild(pole);
            overlay.attachChild(g);
            handles.add(g);
            poles.add(pole);
            // Stored on the ground plane; updateHandles lifts caps and poles from this base each
            // frame.
            handlePos.add(new double[] { p[0], 0, p[1] });
        }
        // The strip repeats the first point at the end to close the loop, so four footprint points
        // give five vertices, just above the ground at 0.08 m.
        if (ovOutline && b.pts.size() >= 2) {
            // Closed outline through all footprint points, just above the ground.
            int k = b.pts.size();
            int cnt = k + 1;
            float[] p = new float[cnt * 3];
            int[] ix = new int[cnt];
            for (int i = 0; i < cnt; i++) {
                double[] q = b.pts.get(i % k);
                p[i * 3] = (float) q[0];
                p[i * 3 + 1] = 0.08f;
                p[i * 3 + 2] = (float) q[1];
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
        rebuildOpeningHighlight();
    }

    /** Per-frame: rebuild if dirty, then scale and place every handle by its
     *  distance to the camera. */
    void updateHandles(Vector3f camMeters) {
        // A pending rebuild runs before placement so the handle lists match the current footprint.
        if (ovDirty) {
            rebuildOverlay();
        }
        for (int i = 0; i < handles.size(); i++) {
            double[] p = handlePos.get(i);
            double d = Math.sqrt((camMeters.x - p[0]) * (camMeters.x - p[0])
                + (camMeters.y - p[1]) * (camMeters.y - p[1])
                + (camMeters.z - p[2]) * (camMeters.z - p[2]));
            double r = RoadRenderer.handleRadius(d);
            double h = RoadRenderer.poleHeight(d);
            boolean sel = (i == ovSel);
            Geometry cap = handles.get(i);
            Geometry pole = poles.get(i);
            // Caps are scaled 1.15 times the distance-based radius, or 1.5 times when selected, so
            // they keep a steady screen size as the camera moves.
            cap.setLocalScale((float) (sel ? r * 1.5 : r * 1.15));
            // The cap centre sits 0.9r above the pole top, the same height pickVertex tests up to.
            cap.setLocalTranslation((float) p[0],
                (float) (p[1] + h + r * 0.9),
                (float) p[2]);
            // The pole cube is one unit tall and centred on its origin, so scaling its height by h
            // and placing it at h / 2 makes it run from the ground to h, 0.3r thick.
            pole.setLocalScale((float) (r * 0.3), (float) h, (float) (r * 0.3));
            pole.setLocalTranslation((float) p[0], (float) (p[1] + h / 2), (float) p[2]);
        }
    }
}
