/*
 * Keeps a jME scene graph in step with a list of MapObject records, building one node per object
 * id under a lit root and drawing selection wire boxes in a separate overlay node. sync is the
 * main entry: it rebuilds a node only when the object's look signature changes, otherwise it just
 * reapplies transform and visibility, and it drops entries whose ids are gone, except the base
 * proxy registered through syncBaseProxy. Node content comes from model files cloned from a
 * per-path template cache, from a pluggable base-part builder, or from generated primitive meshes,
 * each with a Lighting material derived from color, texture, sky, reflection and brightness.
 * setProjectRoot must be called before any model or texture can load. Picking and screen-rectangle
 * queries map results back to ids through the user data stored on each object node.
 */
package map3d;

import com.jme3.asset.AssetManager;
import com.jme3.asset.ModelKey;
import com.jme3.asset.TextureKey;
import com.jme3.asset.plugins.FileLocator;
import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingVolume;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Ray;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.debug.WireBox;
import com.jme3.texture.Texture;
import com.jme3.util.BufferUtils;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import worldmap.Json;

final class ObjectScene {

    /**
     * User-data key on each object's top node holding its id; pick walks up the parent chain until
     * it finds it.
     */
    static final String OBJ_KEY = "m3dObj";

    static final class Entry {
        MapObject obj;
        Node node;
        /**
         * Signature the node was built from; null makes the next sync rebuild the node.
         */
        String look;
        Geometry outline;
    }

    private final AssetManager assets;
    private final Node root = new Node("m3d-objects");
    private final Node outlines = new Node("m3d-outlines");
    /**
     * Insertion order is kept, so outline refresh and the screen-rectangle query visit objects in
     * first-seen order.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Set<String> selected = new LinkedHashSet<>();
    /**
     * Templates keyed by the relative path exactly as given; loadModel hands out clones, never the
     * template itself.
     */
    private final Map<String, Spatial> modelCache = new HashMap<>();
    private File projectRoot;
    private Function<MapObject, Spatial> basePartBuilder;
    private final Material outlineMat;
    /**
     * Blended into diffuse colors by reflection; a change only marks looks stale, so materials
     * update on the next sync.
     */
    private ColorRGBA sky = new ColorRGBA(0.62f, 0.77f, 0.90f, 1f);

    ObjectScene(AssetManager assets, Node parent, Node overlay) {
        this.assets = assets;
        parent.attachChild(root);
        overlay.attachChild(outlines);
        DirectionalLight sun = new DirectionalLight(
                new Vector3f(-0.45f, -0.80f, -0.40f).normalizeLocal(), ColorRGBA.White.mult(0.85f));
        // Lights are added to root, so they affect object nodes but not the outline overlay.
        root.addLight(sun);
        root.addLight(new AmbientLight(ColorRGBA.White.mult(0.42f)));
        outlineMat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        outlineMat.setColor("Color", new ColorRGBA(1f, 0.82f, 0.25f, 0.95f));
        RenderState rs = outlineMat.getAdditionalRenderState();
        // With depth testing off, outlines stay visible through geometry, and the transparent
        // bucket draws them after opaque objects.
        rs.setDepthTest(false);
        rs.setBlendMode(RenderState.BlendMode.Alpha);
        rs.setLineWidth(2f);
        outlines.setQueueBucket(RenderQueue.Bucket.Transparent);
    }

    /** The shared base-terrain node; never disposed by this scene. */
    private Spatial baseNode;
    static final String BASE_ID = "@base";

    void setProjectRoot(File dir) {
        // A null directory is ignored and the same directory is not registered twice, so repeated
        // calls add no duplicate locators.
        if (dir == null || dir.equals(projectRoot)) return;
        this.projectRoot = dir;
        assets.registerLocator(dir.getAbsolutePath(), FileLocator.class);
    }

    /** Builder for BASE_PART shapes; existing parts are rebuilt with it. */
    void setBasePartBuilder(Function<MapObject, Spatial> b) {
        this.basePartBuilder = b;
        refreshBaseParts();
    }

    void setBaseNode(Spatial n) { this.baseNode = n; }

    /**
     * Registers the shared base node under id "@base" with a proxy object
     * (the node is not built by us). Repeated calls patch the same Entry;
     * a null proxy or missing base node removes it.
     */
    void syncBaseProxy(MapObject proxy) {
        Entry old = entries.get(BASE_ID);
        if (proxy == null || baseNode == null) {
            if (old != null) {
                if (old.outline != null) old.outline.removeFromParent();
                entries.remove(BASE_ID);
            }
            selected.remove(BASE_ID);
            refreshBaseParts();
            return;
        }
        Entry e = old != null ? old : new Entry();
        e.obj = proxy;
        // The cast requires the base spatial to be a Node.
        e.node = (Node) baseNode;
        e.look = "base"; // node is never rebuilt by this scene
        // Putting an existing key keeps its position in the linked map.
        entries.put(BASE_ID, e);
        refreshBaseParts();
        refreshOutlines();
    }

    /**
     * Entries without a node are skipped and left for sync to build; transforms are reapplied
     * because a fresh node from buildNode has an identity transform.
     */
    private void refreshBaseParts() {
        // rebuild BASE_PART nodes so they reflect the current builder and base
        for (Entry e : entries.values()) {
            if (e.obj == null || e.obj.kind != MapObject.Kind.BASE_PART || BASE_ID.equals(e.obj.id)
                    || e.node == null) continue;
            dispose(e.node);
            e.node = buildNode(e.obj);
            root.attachChild(e.node);
            applyTransform(e.node, e.obj);
        }
    }

    void setSkyColor(ColorRGBA c) {
        // Cloned so later changes to the caller's color object do not alter materials.
        sky = c.clone();
        for (Entry e : entries.values()) e.look = null; // force re-skin
    }

    Node root() { return root; }

    // ---------------- sync ----------------

    void sync(List<MapObject> objs) {
        // If the list holds an id twice, the same entry is updated twice and the later object
        // wins.
        Set<String> seen = new HashSet<>();
        for (MapObject o : objs) {
            seen.add(o.id);
            Entry e = entries.get(o.id);
            String look = lookSignature(o);
            if (e == null) {
                e = new Entry();
                entries.put(o.id, e);
            }
            // A color or shape change alters the signature and rebuilds; a pure move only reaches
            // applyTransform below.
            if (e.node == null || !look.equals(e.look)) {
                if (e.node != null) dispose(e.node);
                e.node = buildNode(o);
                e.look = look;
                root.attachChild(e.node);
            }
            e.obj = o;
            applyTransform(e.node, o);
            // Hidden objects keep their built node but are culled, so showing them again costs no
            // rebuild.
            e.node.setCullHint(o.visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        }
        Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Entry> me = it.next();
            // The base entry is exempt, since it is never part of the synced list and is managed
            // by syncBaseProxy.
            if (!seen.contains(me.getKey()) && !BASE_ID.equals(me.getKey())) {
                dispose(me.getValue().node);
                if (me.getValue().outline != null) me.getValue().outline.removeFromParent();
                it.remove();
            }
        }
        // Selection is pruned to ids that survived this sync.
        selected.retainAll(entries.keySet());
        refreshOutlines();
    }

    /** Fields that affect the generated mesh/material (not node transform). */
    private static String lookSignature(MapObject o) {
        // Transform, visibility and name are neutralized so they never trigger a rebuild; moving a
        // box from x=0 to x=5 yields the same string, changing its color does not.
        MapObject c = o.copy(false);
        c.pos = new double[]{0, 0, 0};
        c.rot = new double[]{0, 0, 0, 1};
        c.visible = true;
        c.name = "";
        // Example: an untextured box scaled from 1 to 2 keeps its signature and only gets
        // setLocalScale.
        if (!o.kind.primitive() || o.texture == null) c.scale = new double[]{1, 1, 1}; // only textured primitives keep scale
        return Json.write(c.toJson());
    }

    static void applyTransform(Spatial s, MapObject o) {
        s.setLocalTranslation((float) o.pos[0], (float) o.pos[1], (float) o.pos[2]);
        // Rotation is read as x, y, z, w; pos and scale need at least three values and rot four.
        s.setLocalRotation(new Quaternion((float) o.rot[0], (float) o.rot[1], (float) o.rot[2], (float) o.rot[3]));
        s.setLocalScale((float) o.scale[0], (float) o.scale[1], (float) o.scale[2]);
    }

    /** Updates an entry's transform; world-textured primitives are rebuilt when the scale changes. */
    void setTransform(String id, double[] pos, double[] rot, double[] scale) {
        Entry e = entries.get(id);
        // Unknown ids are ignored.
        if (e == null) return;
        // Compared before obj.scale is overwritten; e.obj is the object given to sync or
        // syncBaseProxy, so that caller sees the new values too.
        boolean scaleChanged = !Arrays.equals(scale, e.obj.scale);
        // Clones let the caller reuse its arrays.
        e.obj.pos = pos.clone();
        e.obj.rot = rot.clone();
        e.obj.scale = scale.clone();
        if (scaleChanged && e.obj.kind.primitive() && e.obj.texture != null
                && e.obj.texMode == MapObject.TexMode.WORLD) {
            // world-meters UVs depend on the size: rebuild so the texture
            // doesn't stretch/compress while resizing
            dispose(e.node);
            e.node = buildNode(e.obj);
            // Storing the new signature stops the next sync with the same scale from rebuilding
            // again.
            e.look = lookSignature(e.obj);
            root.attachChild(e.node);
        }
        applyTransform(e.node, e.obj);
        // Has no effect unless the id is selected.
        updateOutline(e);
    }

    // ---------------- node construction ----------------

    boolean isBase(String id) { return BASE_ID.equals(id); }

    private Node buildNode(MapObject o) {
        // The wrapper carries the object transform and id, while content keeps its own local
        // transform, such as a placeholder's offset.
        Node n = new Node("obj:" + o.id);
        n.setUserData(OBJ_KEY, o.id);
        n.attachChild(content(o));
        return n;
    }

    private Spatial content(MapObject o) {
        switch (o.kind) {
            case GROUP -> {
                Node g = new Node("group");
                // Children get their own transform but no id user data, so picks on them resolve
                // to the group's id; nested groups recurse.
                for (MapObject c : o.children) {
                    if (!c.visible) continue;
                    Node cn = new Node("child:" + c.id);
                    cn.attachChild(content(c));
                    applyTransform(cn, c);
                    g.attachChild(cn);
                }
                return g;
            }
            case MODEL -> {
                Spatial m = loadModel(o.model);
                if (m == null) return placeholder(o);
                Node holder = new Node("model");
                if (o.modelOffset != null)
                    m.setLocalTranslation((float) o.modelOffset[0], (float) o.modelOffset[1], (float) o.modelOffset[2]);
                holder.attachChild(m);
                if (o.overrideMaterial) overrideMaterials(holder, o);
                return holder;
            }
            case BASE_PART -> {
                // A missing builder or a null result falls back to the placeholder.
                Spatial s = basePartBuilder == null ? null : basePartBuilder.apply(o);
                if (s == null) return placeholder(o);
                if (o.overrideMaterial) overrideMaterials(s, o);
                return s;
            }
            default -> {
                ObjectMeshes.Data d = ObjectMeshes.build(o);
                Geometry g = new Geometry("shape", toMesh(d));
                g.setMaterial(material(o));
                // Opacity from 0.999 up counts as opaque.
                if (o.opacity < 0.999) g.setQueueBucket(RenderQueue.Bucket.Transparent);
                return g;
            }
        }
    }

    /** Semi-transparent stand-in for models that can't be loaded and
     *  base parts that can't be built. */
    private Spatial placeholder(MapObject o) {
        MapObject p = o.copy(false);
        p.kind = MapObject.Kind.BOX;
        p.texture = null;
        p.color = 0xff55aa;
        p.opacity = 0.6;
        Geometry g = new Geometry("missing", toMesh(ObjectMeshes.build(p)));
        g.setMaterial(material(p));
        g.setQueueBucket(RenderQueue.Bucket.Transparent);
        // Example: bounds -1,0,-1 to 1,2,1 give scale 2,2,2 and center 0,1,0.
        double[] b = o.bounds(); // fit the box to the object's bounds
        g.setLocalScale((float) (b[3] - b[0]), (float) (b[4] - b[1]), (float) (b[5] - b[2]));
        g.setLocalTranslation((float) (b[0] + b[3]) / 2, (float) (b[1] + b[4]) / 2, (float) (b[2] + b[5]) / 2);
        return g;
    }

    static Mesh toMesh(ObjectMeshes.Data d) {
        Mesh m = new Mesh();
        // Only the first nv vertices and ni indices are copied, so longer backing arrays are
        // trimmed.
        m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(Arrays.copyOf(d.pos, d.nv * 3)));
        m.setBuffer(VertexBuffer.Type.Normal, 3, BufferUtils.createFloatBuffer(Arrays.copyOf(d.nrm, d.nv * 3)));
        m.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(Arrays.copyOf(d.uv, d.nv * 2)));
        m.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(Arrays.copyOf(d.idx, d.ni)));
        // The bound is needed for culling and for ray picking.
        m.updateBound();
        m.updateCounts();
        return m;
    }

    // ---------------- models ----------------

    private Spatial loadModel(String rel) {
        // A null path or no project root yields null, which callers turn into a placeholder.
        if (rel == null || projectRoot == null) return null;
        try {
            Spatial cached = modelCache.get(rel);
            if (cached == null) {
                // Checking the file first makes a missing model a placeholder rather than a loader
                // exception.
                if (!new File(projectRoot, rel).isFile()) return null;
                cached = assets.loadModel(new ModelKey(rel.replace('\\', '/')));
                // generate normals once for meshes that have none
                cached.depthFirstTraversal(sp -> {
                    if (sp instanceof Geometry g) ensureNormals(g.getMesh());
                });
                modelCache.put(rel, cached);
            }
            // A shallow clone shares meshes with the template.
            Spatial c = cached.clone(false);
            // the clone shares mesh buffers with the cached template; mark
            // them so dispose leaves them alone
            c.depthFirstTraversal(sp -> {
                if (sp instanceof Geometry) sp.setUserData(SHARED_KEY, "shared");
            });
            return c;
        } catch (Exception | LinkageError ex) {
            System.err.println("[3D Map] model " + rel + ": " + ex);
            return null;
        }
    }

    // ---- area-weighted vertex normals for normal-less meshes ----

    private static void ensureNormals(Mesh m) {
        // Meshes that already have normals, have no positions, or are not plain triangle lists are
        // left untouched.
        if (m == null || m.getBuffer(VertexBuffer.Type.Normal) != null
                || m.getBuffer(VertexBuffer.Type.Position) == null) return;
        if (m.getMode() != Mesh.Mode.Triangles) return;
        FloatBuffer pb = (FloatBuffer) m.getBuffer(VertexBuffer.Type.Position).getData();
        // Assumes three floats per vertex position.
        int nv = pb.limit() / 3;
        float[] p = new float[nv * 3];
        pb.rewind();
        pb.get(p);
        pb.rewind();
        float[] n = new float[nv * 3];
        int tris = m.getTriangleCount();
        int[] t = new int[3];
        for (int i = 0; i < tris; i++) {
            // getTriangle yields the three vertex indices of triangle i.
            m.getTriangle(i, t);
            float ax = p[t[1] * 3] - p[t[0] * 3], ay = p[t[1] * 3 + 1] - p[t[0] * 3 + 1], az = p[t[1] * 3 + 2] - p[t[0] * 3 + 2];
            float bx = p[t[2] * 3] - p[t[0] * 3], by = p[t[2] * 3 + 1] - p[t[0] * 3 + 1], bz = p[t[2] * 3 + 2] - p[t[0] * 3 + 2];
            // cross product (unnormalized = area weighting)
            float cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
            for (int k : t) {
                n[k * 3] += cx;
                n[k * 3 + 1] += cy;
                n[k * 3 + 2] += cz;
            }
        }
        for (int i = 0; i < nv; i++) {
            float l = (float) Math.sqrt(n[i * 3] * n[i * 3] + n[i * 3 + 1] * n[i * 3 + 1] + n[i * 3 + 2] * n[i * 3 + 2]);
            // Zero length arises for a vertex in no triangle or where opposing faces cancel.
            if (l < 1e-12f) {
                n[i * 3 + 1] = 1; // isolated vertex: straight up
            } else {
                n[i * 3] /= l;
                n[i * 3 + 1] /= l;
                n[i * 3 + 2] /= l;
            }
        }
        m.setBuffer(VertexBuffer.Type.Normal, 3, BufferUtils.createFloatBuffer(n));
    }

    /** World bound [minX,minY,minZ,maxX,maxY,maxZ] of a model file, or null. */
    double[] modelBounds(String rel) {
        // Loads a fresh unattached clone, so its world bound comes only from its own transforms.
        Spatial m = loadModel(rel);
        if (m == null) return null;
        m.updateModelBound();
        m.updateGeometricState();
        BoundingVolume bv = m.getWorldBound();
        // A non-box bound, such as a sphere, yields null.
        if (!(bv instanceof BoundingBox)) return null;
        BoundingBox bb = (BoundingBox) bv;
        Vector3f mn = bb.getMin(null), mx = bb.getMax(null);
        return new double[]{mn.x, mn.y, mn.z, mx.x, mx.y, mx.z};
    }

    /**
     * Geometries marked with this key share buffers with a cached template, and dispose skips
     * them.
     */
    static final String SHARED_KEY = "m3dShared";

    private void overrideMaterials(Spatial s, MapObject o) {
        // one shared material for the whole subtree
        Material m = material(o);
        s.depthFirstTraversal(sp -> {
            if (sp instanceof Geometry g) {
                if (g.getMesh().getBuffer(VertexBuffer.Type.Normal) == null) return; // unlit geometry keeps its material
                Material mat = m;
                if (o.texture != null && g.getMesh().getBuffer(VertexBuffer.Type.TexCoord) != null) {
                    // never mutate UVs in place: the mesh may be shared with
                    // the cached model template
                    g.setMesh(g.getMesh().deepClone());
                    // Clears the mark so dispose frees the private copy's buffers.
                    g.setUserData(SHARED_KEY, null);
                    remapModelUv(g.getMesh(), o);
                }
                g.setMaterial(mat);
                if (o.opacity < 0.999) g.setQueueBucket(RenderQueue.Bucket.Transparent);
            }
        });
    }

    /** Maps a model's own UVs through the object's texture mode. */
    private static void remapModelUv(Mesh mesh, MapObject o) {
        VertexBuffer tb = mesh.getBuffer(VertexBuffer.Type.TexCoord);
        // UVs not stored as floats are left as they are.
        if (!(tb.getData() instanceof FloatBuffer)) return;
        FloatBuffer fb = (FloatBuffer) tb.getData();
        float[] uv = new float[fb.limit()];
        fb.rewind();
        fb.get(uv);
        fb.rewind();
        // Example: size 4, 2, 3 passes a horizontal span of 4, the larger of x and z, and a
        // vertical span of 2.
        double[] sz = o.size();
        for (int i = 0; i + 1 < uv.length; i += 2) {
            double[] t = ObjectMeshes.texUv(o, uv[i], uv[i + 1], Math.max(sz[0], sz[2]), sz[1]);
            uv[i] = (float) t[0];
            uv[i + 1] = (float) t[1];
        }
        mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(uv));
    }

    // ---------------- materials ----------------

    private Material material(MapObject o) {
        Material m = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
        // Color is packed as 0xRRGGBB; 0xff55aa gives red 1, green 0.333, blue 0.667.
        ColorRGBA base = new ColorRGBA(((o.color >> 16) & 0xff) / 255f, ((o.color >> 8) & 0xff) / 255f,
                (o.color & 0xff) / 255f, 1f);
        Texture tex = o.texture == null ? null : loadTexture(o.texture);
        if (tex != null) {
            m.setTexture("DiffuseMap", tex);
            // With a texture the base color turns white, so the texture is not tinted.
            base = ColorRGBA.White.clone();
        }
        float refl = (float) o.reflection;
        float br = (float) o.brightness;
        // Full reflection moves the color 35 percent toward the sky.
        ColorRGBA diffuse = base.clone().interpolateLocal(sky, refl * 0.35f);
        float light = 1f + 0.45f * br;
        // Brightness 0 gives light 1 and ambient 0.75; brightness 1 gives 1.45 and 1.6; brightness
        // -1 gives 0.55 and ambient clamped to 0.
        ColorRGBA d = diffuse.mult(Math.max(0.05f, light));
        float amb = Math.max(0f, Math.min(1.6f, 0.75f + 0.85f * br));
        ColorRGBA a = diffuse.mult(amb);
        d.a = a.a = (float) o.opacity;
        m.setBoolean("UseMaterialColors", true);
        m.setColor("Diffuse", d);
        m.setColor("Ambient", a);
        // Reflection 0 gives specular 0.05 and shininess 4; reflection 1 gives specular 1 and
        // shininess 128.
        m.setColor("Specular", ColorRGBA.White.mult(0.05f + refl * 0.95f));
        m.setFloat("Shininess", 4f + refl * refl * 124f);
        RenderState rs = m.getAdditionalRenderState();
        if (o.opacity < 0.999) {
            rs.setBlendMode(RenderState.BlendMode.Alpha);
            // Depth writes stay on only for nearly opaque surfaces with opacity between 0.98 and
            // 0.999.
            rs.setDepthWrite(o.opacity > 0.98);
            // back faces show through transparent surfaces
            rs.setFaceCullMode(RenderState.FaceCullMode.Off);
        }
        return m;
    }

    private Texture loadTexture(String rel) {
        // A missing file yields null and the material falls back to the flat color.
        if (projectRoot == null || !new File(projectRoot, rel).isFile()) return null;
        try {
            // The slash replacement and mip setting here must match forgetFile so it can evict the
            // same cache key.
            TextureKey k = new TextureKey(rel.replace('\\', '/'), true);
            k.setGenerateMips(true);
            Texture t = assets.loadTexture(k);
            t.setWrap(Texture.WrapMode.Repeat);
            t.setMinFilter(Texture.MinFilter.Trilinear);
            t.setAnisotropicFilter(8);
            return t;
        } catch (Exception ex) {
            System.err.println("[3D Map] texture " + rel + ": " + ex);
            return null;
        }
    }

    /** Drops the cached model and texture for a file. */
    void forgetFile(String rel) {
        // Nodes already built keep their old clones until they are rebuilt; cache eviction errors
        // are ignored.
        modelCache.remove(rel);
        try {
            assets.deleteFromCache(new ModelKey(rel.replace('\\', '/')));
            TextureKey tk = new TextureKey(rel.replace('\\', '/'), true);
            tk.setGenerateMips(true);
            assets.deleteFromCache(tk);
        } catch (Exception ignored) {
        }
    }

    // ---------------- disposal ----------------

    private void dispose(Spatial s) {
        // Removes the spatial, then frees vertex buffers of geometries not marked shared, ignoring
        // any error per buffer.
        if (s == null || s == baseNode) return; // the shared base node is not disposed here
        s.removeFromParent();
        s.depthFirstTraversal(sp -> {
            if (sp instanceof Geometry g && g.getMesh() != null
                    && !"shared".equals(g.getUserData(SHARED_KEY)))
                for (VertexBuffer vb : g.getMesh().getBufferList()) {
                    try { vb.dispose(); } catch (Throwable ignored) { }
                }
        });
    }

    void clear() {
        for (Entry e : entries.values()) {
            // Runs before baseNode is cleared, so dispose still recognizes and skips the base
            // node.
            dispose(e.node);
            if (e.outline != null) e.outline.removeFromParent();
        }
        entries.clear();
        baseNode = null;
        selected.clear();
        // Project root and base-part builder are kept, so a later sync can load again.
        modelCache.clear();
    }

    // ---------------- selection ----------------

    void setSelection(Collection<String> ids) {
        selected.clear();
        // Ids without an entry are dropped.
        for (String id : ids) if (entries.containsKey(id)) selected.add(id);
        refreshOutlines();
    }

    /**
     * A read-only view that reflects later selection changes.
     */
    Set<String> selection() { return Collections.unmodifiableSet(selected); }

    Entry entry(String id) { return entries.get(id); }

    List<Entry> selectedEntries() {
        List<Entry> l = new ArrayList<>();
        for (String id : selected) {
            Entry e = entries.get(id);
            // Follows selection order and leaves out hidden objects.
            if (e != null && e.obj.visible) l.add(e);
        }
        return l;
    }

    private void refreshOutlines() {
        for (Entry e : entries.values()) {
            // Selected but hidden objects lose their outline.
            boolean sel = selected.contains(e.obj.id) && e.obj.visible;
            if (sel) {
                updateOutline(e);
            } else if (e.outline != null) {
                e.outline.removeFromParent();
                e.outline = null;
            }
        }
    }

    private void updateOutline(Entry e) {
        if (!selected.contains(e.obj.id)) return;
        double[] b = e.obj.bounds();
        // Half extents, because the WireBox of size 1 spans from -1 to 1 along each axis.
        float ex = (float) (b[3] - b[0]) / 2, ey = (float) (b[4] - b[1]) / 2, ez = (float) (b[5] - b[2]) / 2;
        if (e.outline == null) {
            e.outline = new Geometry("outline:" + e.obj.id, new WireBox(1, 1, 1));
            e.outline.setMaterial(outlineMat);
            e.outline.setQueueBucket(RenderQueue.Bucket.Transparent);
            outlines.attachChild(e.outline);
        }
        // the outline follows the node's rotation and scale
        Vector3f c = new Vector3f((float) (b[0] + b[3]) / 2, (float) (b[1] + b[4]) / 2, (float) (b[2] + b[5]) / 2);
        Vector3f sc = new Vector3f((float) e.obj.scale[0], (float) e.obj.scale[1], (float) e.obj.scale[2]);
        Quaternion q = e.node.getLocalRotation();
        // Center is scaled, rotated, then offset by the node position; bounds 0 to 2 in x, scale
        // 3, no rotation and x=10 give center 1, then 3, then 13.
        Vector3f worldC = e.node.getLocalTranslation().add(q.mult(c.mult(sc)));
        e.outline.setLocalTranslation(worldC);
        e.outline.setLocalRotation(q);
        float pad = 1.01f;
        // The 1 percent pad keeps the box just outside the surface, and the 0.01 minimum keeps
        // flat objects outlined; half extent 1 at scale 3 becomes 3.03.
        e.outline.setLocalScale(Math.max(0.01f, Math.abs(ex * sc.x) * pad), Math.max(0.01f, Math.abs(ey * sc.y) * pad),
                Math.max(0.01f, Math.abs(ez * sc.z) * pad));
    }

    // ---------------- picking ----------------

    record Hit(String id, float distance, Vector3f point) {
    }

    Hit pick(Ray ray) {
        CollisionResults res = new CollisionResults();
        try {
            // Any runtime failure of the collision test counts as a miss.
            root.collideWith(ray, res);
        } catch (RuntimeException ignored) {
            return null; // treat a failed collision test as a miss
        }
        for (int i = 0; i < res.size(); i++) {
            CollisionResult r = res.getCollision(i);
            Spatial s = r.getGeometry();
            // skip culled transparent geometry
            if (s.getQueueBucket() == RenderQueue.Bucket.Transparent && isHiddenPart(s)) continue;
            while (s != null && s.getUserData(OBJ_KEY) == null) s = s.getParent();
            if (s != null) {
                String id = s.getUserData(OBJ_KEY);
                Entry e = entries.get(id);
                // Collision ignores cull hints, so hidden objects are rejected here.
                if (e != null && e.obj.visible) return new Hit(id, r.getDistance(), r.getContactPoint());
            }
        }
        return null;
    }

    /** True when the spatial is always culled. */
    private static boolean isHiddenPart(Spatial s) {
        // Returns true only for CullHint.Always.
        return s.getCullHint() == Spatial.CullHint.Always;
    }

    /** IDs of visible non-base objects whose world origin falls inside a screen rectangle. */
    List<String> idsInScreenRect(Camera cam, float x0, float y0, float x1, float y1) {
        List<String> out = new ArrayList<>();
        for (Entry e : entries.values()) {
            // The base object is never rectangle-selected.
            if (!e.obj.visible || BASE_ID.equals(e.obj.id)) continue;
            Vector3f sp = cam.getScreenCoordinates(e.node.getWorldTranslation());
            // Depth outside 0 to 1 means the origin is behind the camera or past the far plane.
            if (sp.z < 0 || sp.z > 1) continue;
            // The corners may come in any order; only the origin is tested, so a large object
            // whose origin lies outside is not included.
            if (sp.x >= Math.min(x0, x1) && sp.x <= Math.max(x0, x1)
                    && sp.y >= Math.min(y0, y1) && sp.y <= Math.max(y0, y1)) out.add(e.obj.id);
        }
        return out;
    }
}
