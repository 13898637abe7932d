package worldmap;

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
import com.jme3.scene.VertexBuffer;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.plugins.AWTLoader;
import com.jme3.util.BufferUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows the streamed base-map imagery as a level-of-detail set of flat tile quads
 * ({@link TileLod}), or a plain white backdrop when imagery is switched off. All
 * geometry is attached to the parent node supplied at construction; {@link #clear()}
 * removes only what this instance added.
 *
 * The selection is recomputed on a cadence from the camera frustum and the requested
 * detail; tiles without a cached texture are covered by already visible ancestors or
 * descendants, or by a flat placeholder until their imagery arrives.
 */
public final class BaseView {

    static final int MAX_NODES = 1800;       // active-tile budget
    static final int UPLOAD_BUDGET = 6;      // texture uploads per frame (anti-stall)
    static final int TEX_CACHE_MAX = 500;    // decoded-tile cap before eviction
    static final int TEX_CACHE_KEEP = 380;   // goal after eviction

    private static final class TexEntry {
        Texture2D tex;
        int refs;            // visible tiles using this texture
    }

    private static final class Vis {
        TileLod.Node node;
        Geometry g;
        Material mat;
        TexEntry tex;        // null for placeholder
        boolean placeholder;
    }

    /** Everything needed to build one base. */
    public static final class Config {
        public final double originLat, originLon;
        public final int baseZoom;
        public final Set<Long> tiles;
        public final MapSource style;

        public Config(double originLat, double originLon, int baseZoom, Set<Long> tiles, MapSource style) {
            this.originLat = originLat;
            this.originLon = originLon;
            this.baseZoom = baseZoom;
            this.tiles = tiles;
            this.style = style;
        }
    }

    private final AssetManager assets;
    private final RenderManager renderManager;
    private final Node parent;
    private final Material whiteMat;

    private Config cfg;
    private TileLod.Index index;
    private TileStreamer streamer;

    private final Map<String, Vis> vis = new HashMap<>();
    /**
     * Access order is on, so texCache.get() in sync() moves an entry to the most-recently-used
     * end, while containsKey() leaves the order unchanged. Eviction relies on this order.
     */
    private final LinkedHashMap<String, TexEntry> texCache = new LinkedHashMap<>(64, 0.75f, true);
    private List<TileLod.Node> sel = List.of();
    private float since = 1f;             // so the first update runs immediately
    private boolean dirty = true;
    private boolean white = false;
    private float tint = 1f;             // brightness: <1 darkens satellite tiles
    private final List<Geometry> whiteGeoms = new ArrayList<>();

    BaseView(AssetManager assets, RenderManager rm, Node parent, Material whiteMat) {
        this.assets = assets;
        this.renderManager = rm;
        this.parent = parent;
        this.whiteMat = whiteMat;
    }

    void configure(Config c) {
        // Origin coordinates are compared exactly. If only the tile set changes, the visuals,
        // texture cache and streamer are kept, and just the index is rebuilt.
        boolean sameStyle = cfg != null
                && cfg.style.id().equals(c.style.id())
                && cfg.baseZoom == c.baseZoom
                && cfg.originLat == c.originLat && cfg.originLon == c.originLon;
        if (!sameStyle) {
            resetVisuals();
            texCache.clear();
            // the streamer fetches from the style's source; point it at the new one
            if (streamer == null) streamer = new TileStreamer(c.style);
            else streamer.setSource(c.style);
        }
        this.cfg = c;
        this.index = new TileLod.Index(c.baseZoom, c.tiles);
        this.dirty = true;
        // The backdrop depends on the index and the origin, so it must be rebuilt after every
        // configure.
        if (white) rebuildWhite();
    }

    void clear() {
        resetVisuals();
        for (TexEntry t : texCache.values()) freeTexture(t);
        texCache.clear();
        for (Geometry g : whiteGeoms) g.removeFromParent();
        whiteGeoms.clear();
        if (streamer != null) { streamer.shutdown(); streamer = null; }
        cfg = null;
        index = null;
        sel = List.of();
    }

    private void resetVisuals() {
        for (Vis v : vis.values()) disposeVis(v);
        vis.clear();
    }

    void setWhite(boolean on) {
        // Repeated calls are no-ops. Without a config only the flag is stored, and the next
        // configure() builds the backdrop.
        if (on == white) return;
        this.white = on;
        if (cfg == null) return;
        if (on) {
            // imagery off: hide everything, drop satellite, show the white backdrop
            resetVisuals();
            rebuildWhite();
            // An empty wanted set tells the streamer that no satellite tiles are needed while the
            // backdrop is shown.
            if (streamer != null) streamer.setWanted(Set.of());
        } else {
            for (Geometry g : whiteGeoms) g.removeFromParent();
            whiteGeoms.clear();
            dirty = true; // re-stream satellite on the next update
        }
    }

    private void rebuildWhite() {
        // Cheap backdrop: rebuild flat quads, only when toggled / re-anchored.
        for (Geometry g : whiteGeoms) g.removeFromParent();
        whiteGeoms.clear();
        // Uses the same argument layout as recompute(): a viewpoint 1e9 units above the origin, no
        // cull callback, and up to 6000 nodes. The backdrop therefore ignores the camera.
        List<TileLod.Node> nodes = TileLod.select(index, cfg.originLat, cfg.originLon,
                cfg.style.maxZoom(), 0, 1e9, 0, 1f, 1e18, 6000, null);
        for (TileLod.Node n : nodes) {
            Geometry g = new Geometry("white_" + n.key(), unitQuad(0, 1, 1, 0));
            g.setLocalTranslation((float) n.cx, 0f, (float) n.cz);
            g.setLocalScale((float) n.size, 1f, (float) n.size);
            g.setMaterial(whiteMat);
            parent.attachChild(g);
            whiteGeoms.add(g);
        }
    }

    /** Set base brightness (0.05..1). Darkens satellite tiles; placeholders keep their colour. */
    void setTint(float t) {
        // The value is clamped, so 1.5 becomes 1 and 0 becomes 0.05.
        t = Math.max(0.05f, Math.min(1f, t));
        // Changes smaller than 1e-4 leave the materials untouched.
        if (Math.abs(t - tint) < 1e-4) return;
        tint = t;
        // Update existing tiles live (placeholders keep their own tone). New tiles read `tint` at build time.
        for (Vis v : vis.values()) {
            if (!v.placeholder && v.mat != null) {
                v.mat.setColor("Color", new ColorRGBA(tint, tint, tint, 1f));
            }
        }
    }

    float tint() { return tint; }

    void update(Camera cam, double unit, float tpf, int detailPx) {
        if (cfg == null || white) return;
        since += tpf;
        boolean arrived = pollStreamer();
        // Recompute the LOD selection when flagged dirty or every 0.2 s; in between, only
        // apply newly arrived textures.
        if (dirty || since >= 0.2f) {
            // The first call always recomputes, because since starts at 1.
            since = 0;
            dirty = false;
            recompute(cam, unit, detailPx);
            sync();
        } else if (arrived) {
            sync();
        }
    }

    private void recompute(Camera cam, double unit, int detailPx) {
        double tanHalf = Math.tan(Math.toRadians(cam.getFov()) / 2.0);
        // This is the focal length in pixels. For example, a 1080 px height at 45 degrees gives
        // tanHalf ≈ 0.414 and focal ≈ 1304. The floors keep a zero height or zero FOV from
        // dividing by zero.
        double focal = Math.max(1, cam.getHeight()) / (2.0 * Math.max(tanHalf, 0.001));
        Vector3f loc = cam.getLocation();
        double u = unit;
        // frustum cull: tiles entirely outside the view are skipped
        TileLod.Cull cull = (cx, cz, half) -> {
            float h = (float) (half * u * 1.2);                 // tile half-extent, slightly padded
            float e = Math.max(h * 0.02f, 1e-7f);               // tiny epsilon so zero-height tiles remain
            BoundingBox bb = new BoundingBox(new Vector3f((float) (cx * u), 0, (float) (cz * u)), h, e, h);
            // reset the plane state so every frustum plane is tested, then restore it
            int saved = cam.getPlaneState();
            cam.setPlaneState(0);
            try { return cam.contains(bb) != Camera.FrustumIntersect.Outside; }
            finally { cam.setPlaneState(saved); }
        };
        // The camera position is divided by the world unit so it is in the same space as the node
        // centres. Detail is never below 100 px.
        sel = TileLod.select(index, cfg.originLat, cfg.originLon, cfg.style.maxZoom(),
                loc.x / u, loc.y / u, loc.z / u, focal, Math.max(100, detailPx), MAX_NODES, cull);
        // tell the streamer what is still wanted, then request what is not cached yet
        Set<String> wanted = new HashSet<>();
        // Visuals are keyed by key() and textures by texKey(). A node may show only the UV
        // sub-range u0..u1 and v0..v1 of its texture.
        for (TileLod.Node n : sel) wanted.add(n.texKey());
        streamer.setWanted(wanted);
        for (TileLod.Node n : sel) {
            // Uses containsKey so that merely requesting a tile does not refresh its LRU position.
            if (texCache.containsKey(n.texKey())) continue;
            streamer.request(n.tz, n.tx, n.ty, n.dist);
        }
    }

    private boolean pollStreamer() {
        // pull fetched tiles into the texture cache, a limited number per frame
        if (streamer == null || !streamer.hasWaiting()) return false;
        boolean any = false;
        for (TileStreamer.Loaded l : streamer.poll(UPLOAD_BUDGET)) {
            // If a key is already cached, its existing texture is kept and the new image is not
            // uploaded.
            if (texCache.containsKey(l.key)) continue;
            TexEntry t = new TexEntry();
            t.tex = makeTexture(l.image);
            texCache.put(l.key, t);
            any = true;
        }
        // Eviction runs only after new uploads, so the cache grows only here.
        if (any) evictTextures();
        return any;
    }

    private void evictTextures() {
        if (texCache.size() <= TEX_CACHE_MAX) return;
        // LinkedHashMap access-order: iterating from the start walks least-recently-used first.
        // Never evict a texture a visible tile still references.
        Iterator<Map.Entry<String, TexEntry>> it = texCache.entrySet().iterator();
        // The cache is trimmed from 500 down to 380, not just back to 500, so eviction does not
        // run on every upload. For example, at 520 entries, up to 140 of the oldest unreferenced
        // textures are freed. Referenced entries are skipped, so the cache can stay above the cap
        // while visible tiles pin it.
        while (it.hasNext() && texCache.size() > TEX_CACHE_KEEP) {
            Map.Entry<String, TexEntry> e = it.next();
            if (e.getValue().refs > 0) continue;
            freeTexture(e.getValue());
            it.remove();
        }
    }

    private void sync() {
        // 1) selected tiles that are missing or only a placeholder get real imagery
        //    as soon as their texture is cached
        for (TileLod.Node n : sel) {
            String k = n.key();
            Vis v = vis.get(k);
            // A tile that already shows imagery is never replaced by a newer texture.
            if (v != null && !v.placeholder) continue;     // already showing real imagery
            TexEntry te = texCache.get(n.texKey());
            if (te == null) continue;
            // A placeholder has no TexEntry, so disposing it changes no ref count.
            if (v != null) { vis.remove(k); disposeVis(v); }
            vis.put(k, makeVis(n, te));
        }
        // 2) uncovered selected tiles: prefer an ancestor or descendants real imagery,
        //    reusing the SAME visual so covered cells do not blink while streaming catches up.
        Set<String> keep = new HashSet<>();
        List<TileLod.Node> uncovered = new ArrayList<>();
        for (TileLod.Node n : sel) {
            String k = n.key();
            Vis v = vis.get(k);
            if (v != null) {
                // Even a placeholder keeps its slot, so it is never rebuilt while it waits for
                // imagery.
                keep.add(k);                               // visible old tile holds the slot
                if (!v.placeholder) continue;              // real tile covers us
            }
            boolean covered = false;
            // Walks every ancestor up to index.zRoot, halving x and y at each level (for example
            // 5/13/6, then 4/6/3, then 3/3/1). It does not stop at the first hit, so every visible
            // real ancestor is kept.
            for (int z = n.z - 1, x = n.x >> 1, y = n.y >> 1; z >= index.zRoot; z--, x >>= 1, y >>= 1) {
                String ancestorKey = TileLod.keyOf(z, x, y);
                Vis av = vis.get(ancestorKey);
                if (av != null && !av.placeholder) {
                    keep.add(ancestorKey);
                    covered = true;
                }
            }
            covered |= keepDescendants(n.z, n.x, n.y, 0, keep);
            // A placeholder is created only when nothing covers the tile and no visual exists for
            // it.
            if (!covered && v == null) uncovered.add(n);
        }
        for (TileLod.Node n : uncovered) {
            Vis p = makePlaceholder(n);
            vis.put(n.key(), p);
            keep.add(n.key());
        }
        // 3) drop the rest (split/merge offloads, stale placeholders)
        Iterator<Map.Entry<String, Vis>> it = vis.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Vis> e = it.next();
            // Dropping a visual also releases its texture reference, which makes the texture
            // evictable.
            if (!keep.contains(e.getKey())) { disposeVis(e.getValue()); it.remove(); }
        }
    }

    /**
     * Marks every visible real-imagery descendant of {@code z/x/y} (up to five levels down)
     * as kept and returns true if any was found. Placeholders do not count as coverage.
     */
    private boolean keepDescendants(int z, int x, int y, int depth, Set<String> keep) {
        // Five levels means at most 4+16+64+256+1024 = 1364 key lookups for each selected tile
        // that is not covered.
        if (depth >= 5) return false;
        boolean found = false;
        for (int dy = 0; dy < 2; dy++)
            for (int dx = 0; dx < 2; dx++) {
                int cz = z + 1, cx = x * 2 + dx, cy = y * 2 + dy;
                String k = TileLod.keyOf(cz, cx, cy);
                Vis v = vis.get(k);
                if (v != null && !v.placeholder) { keep.add(k); found = true; }
                found |= keepDescendants(cz, cx, cy, depth + 1, keep);
            }
        return found;
    }

    private Vis makeVis(TileLod.Node n, TexEntry te) {
        Vis v = new Vis();
        v.node = n;
        v.tex = te;
        te.refs++;
        v.mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        v.mat.setTexture("ColorMap", te.tex);
        // At full brightness Color is left unset, so the texture is shown unmodified.
        if (tint < 0.999f) v.mat.setColor("Color", new ColorRGBA(tint, tint, tint, 1f));
        // render both sides of the quad
        v.mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        // depth offset by level so overlapping tiles of different levels do not Z-fight;
        // finer levels get the smaller offset and win.
        float off = Math.max(1, 24 - n.z);
        v.mat.getAdditionalRenderState().setPolyOffset(off, off);
        v.g = geometry(n, unitQuad(n.u0, n.v0, n.u1, n.v1));
        v.g.setMaterial(v.mat);
        parent.attachChild(v.g);
        return v;
    }

    private Vis makePlaceholder(TileLod.Node n) {
        Vis v = new Vis();
        v.node = n;
        v.placeholder = true;
        v.mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        v.mat.setColor("Color", new ColorRGBA(0.22f, 0.23f, 0.27f, 1f)); // neutral slate stand-in
        v.mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        v.mat.getAdditionalRenderState().setPolyOffset(30, 30);   // below any real tile covering it
        v.g = geometry(n, unitQuad(0, 1, 1, 0));       // full tile, no texture sample
        v.g.setMaterial(v.mat);
        parent.attachChild(v.g);
        return v;
    }

    private Geometry geometry(TileLod.Node n, Mesh mesh) {
        Geometry g = new Geometry("base_" + n.key(), mesh);
        g.setLocalTranslation((float) n.cx, 0f, (float) n.cz);
        g.setLocalScale((float) n.size, 1f, (float) n.size);
        return g;
    }

    private void disposeVis(Vis v) {
        if (v.g != null) v.g.removeFromParent();
        // Ref counts never go below 0. The texture stays cached until evictTextures() frees it.
        if (v.tex != null) v.tex.refs = Math.max(0, v.tex.refs - 1);   // tile stays in cache
    }

    private void freeTexture(TexEntry t) {
        // release the texture's image data; failures are ignored
        try { t.tex.getImage().dispose(); } catch (Throwable ignore) { }
    }

    // -- geometry / texture helpers --------------------------------------

    /** Unit square XZ, tile-local [-0.5,0.5], UV mapped u0..u1 (left), v0..v1 (top->bottom). */
    static Mesh unitQuad(double u0, double v0, double u1, double v1) {
        Mesh m = new Mesh();
        m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(
                new float[]{-0.5f, 0, -0.5f, 0.5f, 0, -0.5f, 0.5f, 0, 0.5f, -0.5f, 0, 0.5f}));
        m.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(
                new float[]{(float) u0, (float) v0, (float) u1, (float) v0, (float) u1, (float) v1, (float) u0, (float) v1}));
        m.setBuffer(VertexBuffer.Type.Normal, 3, BufferUtils.createFloatBuffer(
                new float[]{0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0}));
        m.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createShortBuffer(
                new short[]{0, 3, 2, 0, 2, 1}));
        m.updateBound();
        m.updateCounts();
        return m;
    }

    /**
     * Wrap a decoded tile as a jme texture. Images of a type the loader does not take
     * directly are first redrawn into an INT_RGB / INT_ARGB image.
     */
    static Texture2D makeTexture(BufferedImage src) {
        BufferedImage img = src;
        int t = img.getType();
        // These types are passed to AWTLoader as they are. Any other type, such as an indexed
        // image, is redrawn first.
        if (t != BufferedImage.TYPE_3BYTE_BGR && t != BufferedImage.TYPE_4BYTE_ABGR
                && t != BufferedImage.TYPE_INT_RGB && t != BufferedImage.TYPE_INT_ARGB
                && t != BufferedImage.TYPE_BYTE_GRAY) {
            img = new BufferedImage(src.getWidth(), src.getHeight(),
                    src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.drawImage(src, 0, 0, null);
            g.dispose();
        }
        // The second argument flips the image rows vertically.
        Image jimg = new AWTLoader().load(img, true);
        Texture2D tex = new Texture2D(jimg);
        tex.setMinFilter(Texture.MinFilter.Trilinear);
        tex.setMagFilter(Texture.MagFilter.Bilinear);
        tex.setAnisotropicFilter(8);
        // EdgeClamp keeps bilinear sampling at a tile border from blending in the opposite edge.
        tex.setWrap(Texture.WrapMode.EdgeClamp);
        return tex;
    }

    /** World-space XZ bounds [minX, minZ, maxX, maxZ] of the base, for fit-to-view. */
    double[] bounds() {
        // Returns null when there is no config or when the tile set is empty.
        if (cfg == null || cfg.tiles.isEmpty()) return null;
        // Every tile at baseZoom is given one size, taken at the origin latitude.
        double half = BaseMap.tileSizeM(cfg.baseZoom, cfg.originLat) / 2.0;
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (long key : cfg.tiles) {
            double[] c = BaseMap.tileCenterM(BaseMap.keyX(key), BaseMap.keyY(key),
                    cfg.baseZoom, cfg.originLat, cfg.originLon);
            minX = Math.min(minX, c[0] - half);
            maxX = Math.max(maxX, c[0] + half);
            minZ = Math.min(minZ, c[1] - half);
            maxZ = Math.max(maxZ, c[1] + half);
        }
        return new double[]{minX, minZ, maxX, maxZ};
    }

    /**
     * This count includes the white backdrop quads.
     */
    int visibleCount() { return vis.size() + whiteGeoms.size(); }
    int placeholderCount() {
        int n = 0;
        for (Vis v : vis.values()) if (v.placeholder) n++;
        return n;
    }
    int maxVisibleLevel() {
        int m = -1;
        for (Vis v : vis.values()) if (!v.placeholder) m = Math.max(m, v.node.z);
        // Returns -1 when no real imagery is visible.
        return m;
    }
    int selectedCount() { return sel.size(); }
    java.util.List<TileLod.Node> selection() { return sel; }
    /**
     * Returns a copy, so callers cannot change the live map.
     */
    java.util.Set<String> visibleKeys() { return new java.util.HashSet<>(vis.keySet()); }
    boolean isEmpty() { return cfg == null; }
    Config config() { return cfg; }
    TileStreamer streamer() { return streamer; }
}
