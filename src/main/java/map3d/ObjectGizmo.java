/*
 * Places a manipulator at the current selection, picks its handles by pixel distance from the
 * cursor, and turns mouse rays into new object transforms. The constructor builds unit-sized
 * geometry once under the caller's overlay node. Each frame, update recomputes the selection
 * frame, except while a drag is running, and resizes the move and rotate groups so a size of 1.0
 * spans LEN_PX pixels. A drag runs hit, then begin or beginBody, then repeated drag calls, then
 * end. Those calls share the frame fields frozen at begin and the per-object start snapshots, and
 * drag only returns id-to-transform maps and never writes to the objects.
 */
package map3d;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.debug.WireBox;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Cylinder;
import com.jme3.scene.shape.Torus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Interactive gizmo for 3D objects: translation arrows + planar pad,
 * rotation rings, and a scale box (face handles on the box axes + corner
 * handles). Handles keep a constant screen size, are hit-tested by point/segment
 * distance in pixels, and are dragged analytically against the view ray
 * (line/plane closest-point math).
 */
final class ObjectGizmo {

    /**
     * update activates the gizmo only for MOVE, ROTATE and SCALE, so with SELECT or TERRAIN
     * nothing shows and hit returns null.
     */
    enum Tool { SELECT, MOVE, ROTATE, SCALE, TERRAIN }

    /**
     * AXIS and RING use the axis index, FACE uses the axis plus one nonzero sign, and CORNER uses
     * axis -1 with all three signs.
     */
    enum HKind { AXIS, PLANE, RING, FACE, CORNER }

    record Handle(HKind kind, int axis, int sx, int sy, int sz) {
        /**
         * The signs are appended as plain text, so the -X face gives "FACE:0:-100" and corner
         * (1,-1,1) gives "CORNER:-1:1-11". This key names the geometry in handleGeoms and is
         * compared as the hover key.
         */
        String key() { return kind + ":" + axis + ":" + sx + sy + sz; }
    }

    /** Per-drag snapshot of one moved object, so every drag starts from the original transform. */
    private record Start(String id, double[] pos, double[] rot, double[] scale,
                         double[] lb) {}

    // RGB per axis: X red, Y green, Z blue.
    private static final ColorRGBA[] AXIS_COL = {
            new ColorRGBA(0.93f, 0.27f, 0.27f, 1), new ColorRGBA(0.35f, 0.85f, 0.35f, 1),
            new ColorRGBA(0.30f, 0.52f, 1.0f, 1)};
    /**
     * setHover swaps this color in for the hovered handle and restores baseColors for every other
     * handle.
     */
    private static final ColorRGBA HOVER = new ColorRGBA(1.0f, 0.85f, 0.2f, 1);

    private static final float LEN_PX = 110f;   // arrow length, screen pixels (constant size)
    /**
     * hit starts its best distance here, so a handle must lie strictly closer than 9 px to be
     * picked, except for the planar pad.
     */
    private static final float HIT_PX = 9f;     // grab tolerance, pixels

    private final AssetManager assets;
    private final Node root = new Node("m3d-gizmo3d");
    private final Node moveN = new Node("move");
    private final Node rotN = new Node("rotate");
    private final Node scaleN = new Node("scale");
    /**
     * The arrow head is stored under the shaft key plus "#h", so both parts highlight together.
     */
    private final Map<String, Geometry> handleGeoms = new HashMap<>();
    /**
     * The unmodified color of each geometry, used to undo the hover tint.
     */
    private final Map<Geometry, ColorRGBA> baseColors = new HashMap<>();
    private Geometry scaleBox;                  // wireframe box mirroring the selection

    private Tool tool = Tool.SELECT;
    private boolean localAxes = false;
    /**
     * Set only inside update, and true only with a non-empty selection and a gizmo tool. It gates
     * visibility and hit testing.
     */
    private boolean active = false;

    // Frame of the current selection (recomputed on every update while not dragging).
    private final Vector3f origin = new Vector3f();
    /**
     * Move and rotate orientation. These are the world axes unless localAxes is on and exactly one
     * object is selected.
     */
    private final Vector3f[] axes = {Vector3f.UNIT_X.clone(), Vector3f.UNIT_Y.clone(), Vector3f.UNIT_Z.clone()};
    private final Vector3f boxCenter = new Vector3f();
    /**
     * boxCenter, boxAxes and boxHalf describe the oriented box that the scale handles sit on.
     */
    private final Vector3f[] boxAxes = {Vector3f.UNIT_X.clone(), Vector3f.UNIT_Y.clone(), Vector3f.UNIT_Z.clone()};
    private final float[] boxHalf = new float[3];
    private float unit = 1f;                    // world units per gizmo size-1.0
    /**
     * The last key applied by setHover, kept so repeated calls with the same handle skip
     * recoloring.
     */
    private String hoverKey = null;

    // Active drag state.
    private Handle drag = null;
    /**
     * Snapshots taken at begin. Each drag result is computed from them, so errors from earlier
     * frames never build up.
     */
    private List<Start> starts = List.of();
    /**
     * dragOrigin is the fixed reference point, and dragAxis is the line direction or plane normal.
     * dragRef is the plane hit at grab time, a point for PLANE and an offset from dragOrigin for
     * RING. anchor is the fixed face or corner during scaling.
     */
    private Vector3f dragOrigin, dragAxis, dragRef, anchor;
    /**
     * Line parameter at grab time, so AXIS and FACE drags measure the change t - dragT0.
     */
    private double dragT0;
    /**
     * Cursor x at grab time, used for the ring fallback when the ring is seen edge-on.
     */
    private float mouseX0;
    private boolean multi;

    ObjectGizmo(AssetManager assets, Node overlay) {
        this.assets = assets;
        // The root is attached first, and setTool then hides all three groups because active is
        // still false.
        overlay.attachChild(root);
        build();
        setTool(Tool.SELECT);
    }

    void setTool(Tool t) {
        tool = t;
        hoverKey = null;
        // Visibility reflects the new tool at once, although active itself is refreshed only by
        // the next update.
        refreshVisibility();
    }

    Tool tool() { return tool; }

    /**
     * Read only by computeFrame, so it takes effect on the next update that is not during a drag.
     */
    void setLocalAxes(boolean on) { localAxes = on; }

    /**
     * True from begin or beginBody until end.
     */
    boolean dragging() { return drag != null; }

    // ---- Construction ----

    private Material mat(ColorRGBA c) {
        // An unshaded flat color, so the handles look the same from any light.
        Material m = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        m.setColor("Color", c.clone());
        RenderState rs = m.getAdditionalRenderState();
        rs.setDepthTest(false);                 // always on top of the scene
        // Not writing depth keeps the gizmo from hiding scene geometry drawn after it. Alpha
        // blending serves the translucent pad (0.55) and box (0.7).
        rs.setDepthWrite(false);
        rs.setFaceCullMode(RenderState.FaceCullMode.Off);
        rs.setBlendMode(RenderState.BlendMode.Alpha);
        return m;
    }

    /**
     * The mesh is named by its handle key, and its base color is recorded for hover restore.
     */
    private Geometry geom(String key, Mesh mesh, ColorRGBA c) {
        Geometry g = new Geometry(key, mesh);
        g.setMaterial(mat(c));
        baseColors.put(g, c);
        return g;
    }

    /** Rotation mapping unit +Z onto {@code dir}; cylinders/rings lie along their
     *  local Z, so this orients them along an arbitrary axis. */
    private static Quaternion zTo(Vector3f dir) {
        // The rotation axis is Z×dir and the angle is acos of Z·dir, clamped against float error.
        // For dir=+X, a=+Y and d=0, which gives 90° about +Y and maps +Z onto +X. When the two
        // vectors are parallel, the identity or a 180° turn about X is used.
        Quaternion q = new Quaternion();
        Vector3f z = Vector3f.UNIT_Z;
        Vector3f a = z.cross(dir);
        float d = z.dot(dir);
        if (a.lengthSquared() < 1e-8f) {
            if (d < 0) q.fromAngleAxis(FastMath.PI, Vector3f.UNIT_X);
        } else q.fromAngleAxis(FastMath.acos(Math.max(-1, Math.min(1, d))), a.normalizeLocal());
        return q;
    }

    /**
     * Geometry is built at size 1.0, and update later scales the groups by unit.
     */
    private void build() {
        Vector3f[] dirs = {Vector3f.UNIT_X, Vector3f.UNIT_Y, Vector3f.UNIT_Z};
        // ---- Move arrows: shaft + cone head per axis ----
        for (int i = 0; i < 3; i++) {
            Node arrow = new Node("arrow" + i);
            String key = new Handle(HKind.AXIS, i, 0, 0, 0).key();
            // Cylinders are centered on their origin. The shaft of height 0.82 moved by 0.41 spans
            // 0 to 0.82, and the head of height 0.22 centered at 0.92 spans 0.81 to 1.03, which is
            // the segment length hit tests.
            Geometry shaft = geom(key, new Cylinder(2, 10, 0.022f, 0.022f, 0.82f, true, false), AXIS_COL[i]);
            shaft.setLocalTranslation(dirs[i].mult(0.41f));
            Geometry head = geom(key, new Cylinder(2, 16, 0.075f, 0.0001f, 0.22f, true, false), AXIS_COL[i]);
            head.setLocalTranslation(dirs[i].mult(0.92f));
            arrow.attachChild(shaft);
            arrow.attachChild(head);
            shaft.setLocalRotation(zTo(dirs[i]));
            head.setLocalRotation(zTo(dirs[i]));
            handleGeoms.put(key, shaft);
            handleGeoms.put(key + "#h", head);
            moveN.attachChild(arrow);
            // ---- Rotation ring: torus lying in the plane perpendicular to the axis ----
            String rk = new Handle(HKind.RING, i, 0, 0, 0).key();
            // The tube radius is 0.012 and the ring radius is 0.9, matching the 0.9 radius sampled
            // in hit. zTo turns the torus plane perpendicular to axis i.
            Geometry ring = geom(rk, new Torus(64, 8, 0.012f, 0.9f), AXIS_COL[i]);
            ring.setLocalRotation(zTo(dirs[i]));
            handleGeoms.put(rk, ring);
            rotN.attachChild(ring);
        }
        // Planar (XZ) translate handle, a pad near the origin.
        String pk = new Handle(HKind.PLANE, 1, 0, 0, 0).key();
        Geometry plane = geom(pk, new Box(0.09f, 0.002f, 0.09f), new ColorRGBA(1f, 0.85f, 0.2f, 0.55f));
        plane.setLocalTranslation(0.22f, 0f, 0.22f);
        handleGeoms.put(pk, plane);
        moveN.attachChild(plane);

        // ---- Scale: wireframe box + six face boxes + eight corner boxes ----
        scaleBox = geom("scalebox", new WireBox(1, 1, 1), new ColorRGBA(1f, 0.85f, 0.25f, 0.7f));
        scaleN.attachChild(scaleBox);
        for (Handle h : scaleHandles()) {
            Geometry g = geom(h.key(), new Box(1, 1, 1),
                    h.kind == HKind.CORNER ? ColorRGBA.White.clone() : AXIS_COL[h.axis]);
            handleGeoms.put(h.key(), g);
            scaleN.attachChild(g);
        }
        root.attachChild(moveN);
        root.attachChild(rotN);
        root.attachChild(scaleN);
    }

    /** Handles as box-local signs: the six faces, then all eight corners. */
    private static List<Handle> scaleHandles() {
        List<Handle> l = new ArrayList<>();
        for (int a = 0; a < 3; a++) for (int s = -1; s <= 1; s += 2)
            l.add(new Handle(HKind.FACE, a, a == 0 ? s : 0, a == 1 ? s : 0, a == 2 ? s : 0));
        for (int x = -1; x <= 1; x += 2) for (int y = -1; y <= 1; y += 2) for (int z = -1; z <= 1; z += 2)
            l.add(new Handle(HKind.CORNER, -1, x, y, z));
        return l;
    }

    private void refreshVisibility() {
        // Always hides the group. Inherit lets it follow the root.
        moveN.setCullHint(active && tool == Tool.MOVE ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        rotN.setCullHint(active && tool == Tool.ROTATE ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        scaleN.setCullHint(active && tool == Tool.SCALE ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
    }

    // ---- Per-frame: place at selection, resize to constant screen size ----

    void update(Camera cam, List<ObjectScene.Entry> sel) {
        active = !sel.isEmpty() && (tool == Tool.MOVE || tool == Tool.ROTATE || tool == Tool.SCALE);
        // Skipping this while dragging freezes the frame that the drag math depends on.
        if (active && drag == null) computeFrame(sel);
        refreshVisibility();
        if (!active) return;

        float dist = cam.getLocation().distance(origin);
        float tanHalf = (float) Math.tan(Math.toRadians(fov(cam)) / 2.0);
        // The floors on distance and height avoid a zero size when the camera sits on the origin,
        // and division by zero.
        float worldPerPx = 2f * Math.max(0.01f, dist) * tanHalf / Math.max(1, cam.getHeight());
        unit = LEN_PX * worldPerPx;

        // fromAxes uses the three axes as rotation columns, so the local X, Y and Z of the
        // geometry follow them.
        Quaternion axq = new Quaternion().fromAxes(axes[0], axes[1], axes[2]);
        for (Node n : new Node[]{moveN, rotN}) {
            n.setLocalTranslation(origin);
            n.setLocalRotation(axq);
            n.setLocalScale(unit);
        }

        // Scale gizmo hugs the object's true rotated bounds.
        Quaternion bq = new Quaternion().fromAxes(boxAxes[0], boxAxes[1], boxAxes[2]);
        scaleBox.setLocalTranslation(boxCenter);
        scaleBox.setLocalRotation(bq);
        // The 1e-3 floor keeps flat objects from a zero scale on the box.
        scaleBox.setLocalScale(Math.max(1e-3f, boxHalf[0]), Math.max(1e-3f, boxHalf[1]), Math.max(1e-3f, boxHalf[2]));
        for (Handle h : scaleHandles()) {
            Geometry g = handleGeoms.get(h.key());
            Vector3f p = handlePoint(h);
            // Each handle box is sized from its own camera distance so it stays 11 px in half-size
            // on screen, the same worldPerPx rule applied at 11 px.
            float hs = 11f * Math.max(0.01f, cam.getLocation().distance(p)) * tanHalf / Math.max(1, cam.getHeight());
            g.setLocalTranslation(p);
            g.setLocalRotation(bq);
            g.setLocalScale(hs);
        }
        // Brings the gizmo subtree's world transforms up to date right after the changes above.
        root.updateLogicalState(0);
        root.updateGeometricState();
    }

    /**
     * Vertical field of view in degrees, from 2·atan(top/near) of the frustum.
     */
    private static float fov(Camera cam) {
        float top = cam.getFrustumTop();
        float near = cam.getFrustumNear();
        return (float) Math.toDegrees(2.0 * Math.atan2(top, near));
    }

    /**
     * Caller guarantees a non-empty list. A single object uses its own pose. A selection of
     * several objects uses the union of their boxes, aligned to the world axes.
     */
    private void computeFrame(List<ObjectScene.Entry> sel) {
        if (sel.size() == 1) {
            MapObject o = sel.get(0).obj;
            origin.set((float) o.pos[0], (float) o.pos[1], (float) o.pos[2]);
            // Components are passed in x,y,z,w order, and the rotation columns become the world
            // directions of the object's local axes.
            Quaternion q = new Quaternion((float) o.rot[0], (float) o.rot[1], (float) o.rot[2], (float) o.rot[3]);
            for (int i = 0; i < 3; i++) {
                boxAxes[i] = q.getRotationColumn(i);
                axes[i] = localAxes ? boxAxes[i].clone() : unitAxis(i);
            }
            double[] b = o.bounds(); // local AABB: min x,y,z then max x,y,z
            // For local bounds min (-1,0,-1) and max (1,2,1), scale (1,2,1), identity rotation and
            // pos (5,0,0): lc=(0,2,0), the center is (5,2,0), and the half-sizes are (1,2,1).
            Vector3f lc = new Vector3f((float) (b[0] + b[3]) / 2f * (float) o.scale[0],
                    (float) (b[1] + b[4]) / 2f * (float) o.scale[1],
                    (float) (b[2] + b[5]) / 2f * (float) o.scale[2]);
            boxCenter.set(origin.add(q.mult(lc)));
            for (int i = 0; i < 3; i++)
                boxHalf[i] = (float) Math.abs((b[i + 3] - b[i]) / 2.0 * o.scale[i]);
        } else {
            double[] u = null;
            // u starts null, and MapObject.union folds in each object's aabbIn result.
            for (ObjectScene.Entry e : sel) u = MapObject.union(u, e.obj.aabbIn(null));
            boxCenter.set((float) (u[0] + u[3]) / 2f, (float) (u[1] + u[4]) / 2f, (float) (u[2] + u[5]) / 2f);
            origin.set(boxCenter); // multi: gizmo sits at the selection's center
            for (int i = 0; i < 3; i++) {
                axes[i] = unitAxis(i);
                boxAxes[i] = unitAxis(i);
                boxHalf[i] = (float) (u[i + 3] - u[i]) / 2f;
            }
        }
    }

    private static Vector3f unitAxis(int i) {
        // A fresh copy, so the shared constants are never aliased into the mutable arrays.
        return i == 0 ? Vector3f.UNIT_X.clone() : i == 1 ? Vector3f.UNIT_Y.clone() : Vector3f.UNIT_Z.clone();
    }

    /** World position of a scale handle. */
    private Vector3f handlePoint(Handle h) {
        int[] s = {h.sx, h.sy, h.sz};
        Vector3f p = boxCenter.clone();
        // Each box axis is offset by sign·half. A face moves along one axis only, while a corner
        // moves along all three.
        for (int i = 0; i < 3; i++) p.addLocal(boxAxes[i].mult(s[i] * boxHalf[i]));
        return p;
    }

    // ---- Hit testing (screen space) ----

    /** Handle under the cursor for the active tool, or null. */
    Handle hit(Camera cam, float mx, float my) {
        if (!active) return null;
        Handle best = null;
        float bestD = HIT_PX;
        Vector2f m = new Vector2f(mx, my);
        switch (tool) {
            case MOVE -> {
                for (int i = 0; i < 3; i++) {
                    // Each segment runs to 1.03·unit, the tip of the cone.
                    float d = segDistPx(cam, origin, origin.add(axes[i].mult(unit * 1.03f)), m);
                    if (d < bestD) { bestD = d; best = new Handle(HKind.AXIS, i, 0, 0, 0); }
                }
                // Planar pad at (0.22,0,0.22): current screen size of its quad.
                Vector3f pc = origin.add(axes[0].mult(0.22f * unit)).addLocal(axes[2].mult(0.22f * unit));
                Vector3f sp = cam.getScreenCoordinates(pc);
                Vector3f e = cam.getScreenCoordinates(pc.add(axes[0].mult(0.09f * unit)));
                // The pick radius is the projected half-edge of the pad, but at least 6 px.
                float r = Math.max(6f, new Vector2f(e.x - sp.x, e.y - sp.y).length());
                // The pad is tried only when no arrow lies within tolerance, and it ignores
                // HIT_PX.
                if (sp.z < 1 && new Vector2f(sp.x - mx, sp.y - my).length() < r && best == null)
                    best = new Handle(HKind.PLANE, 1, 0, 0, 0);
            }
            case ROTATE -> {
                for (int i = 0; i < 3; i++) {
                    // Ring i lies in the plane of the other two axes. It is approximated by 64
                    // chords at radius 0.9·unit.
                    Vector3f a = axes[(i + 1) % 3], b = axes[(i + 2) % 3];
                    Vector3f prev = null;
                    for (int k = 0; k <= 64; k++) {
                        float t = FastMath.TWO_PI * k / 64f;
                        Vector3f p = origin.add(a.mult(FastMath.cos(t) * 0.9f * unit))
                                .addLocal(b.mult(FastMath.sin(t) * 0.9f * unit));
                        if (prev != null) {
                            float d = segDistPx(cam, prev, p, m);
                            if (d < bestD) { bestD = d; best = new Handle(HKind.RING, i, 0, 0, 0); }
                        }
                        prev = p;
                    }
                }
            }
            case SCALE -> {
                for (Handle h : scaleHandles()) {
                    Vector3f sp = cam.getScreenCoordinates(handlePoint(h));
                    // Skips handles whose depth falls outside the 0-1 range.
                    if (sp.z < 0 || sp.z > 1) continue;
                    // Corners get a 1.5 px bonus, so they win over a face projected to nearly the
                    // same spot.
                    float d = new Vector2f(sp.x - mx, sp.y - my).length() - (h.kind == HKind.CORNER ? 1.5f : 0f);
                    if (d < bestD) { bestD = d; best = h; }
                }
            }
            default -> { }
        }
        return best;
    }

    void setHover(Handle h) {
        String k = h == null ? null : h.key();
        // An unchanged key returns early, so calling this every frame does not rewrite materials.
        if (Objects.equals(k, hoverKey)) return;
        hoverKey = k;
        for (Map.Entry<String, Geometry> e : handleGeoms.entrySet()) {
            Geometry g = e.getValue();
            // Removing "#h" lets the arrow head match its shaft's key. "scalebox" never equals a
            // handle key.
            String gk = e.getKey().replace("#h", "");
            ColorRGBA c = gk.equals(hoverKey) ? HOVER : baseColors.get(g);
            g.getMaterial().setColor("Color", c);
        }
    }

    /** Distance in pixels from point m to the 3D segment a-b (MAX if an endpoint is outside the depth range). */
    private static float segDistPx(Camera cam, Vector3f a, Vector3f b, Vector2f m) {
        Vector3f sa = cam.getScreenCoordinates(a);
        Vector3f sb = cam.getScreenCoordinates(b);
        // A segment with either endpoint outside the 0-1 depth range counts as missed, instead of
        // being clipped.
        if (sa.z < 0 || sa.z > 1 || sb.z < 0 || sb.z > 1) return Float.MAX_VALUE;
        float dx = sb.x - sa.x, dy = sb.y - sa.y;
        float l2 = dx * dx + dy * dy;
        // The cursor is projected onto the segment, with t clamped to [0,1]. A degenerate segment
        // falls back to endpoint a.
        float t = l2 < 1e-6f ? 0 : Math.max(0, Math.min(1, ((m.x - sa.x) * dx + (m.y - sa.y) * dy) / l2));
        float px = sa.x + t * dx - m.x, py = sa.y + t * dy - m.y;
        return (float) Math.sqrt(px * px + py * py);
    }

    // ---- Drag ----

    void begin(Handle h, Ray ray, float mx, List<ObjectScene.Entry> sel) {
        drag = h;
        multi = sel.size() > 1;
        List<Start> st = new ArrayList<>();
        for (ObjectScene.Entry e : sel)
            st.add(new Start(e.obj.id, e.obj.pos.clone(), e.obj.rot.clone(), e.obj.scale.clone(), e.obj.bounds()));
        starts = st;
        mouseX0 = mx;
        dragOrigin = origin.clone();
        switch (h.kind) {
            // Remembers where on the axis line the view ray was closest at grab time.
            case AXIS -> { dragAxis = axes[h.axis].clone(); dragT0 = lineParam(ray, dragOrigin, dragAxis); }
            // The plane is horizontal in world space, through the origin. If the ray misses,
            // dragRef falls back to the origin.
            case PLANE -> { dragAxis = Vector3f.UNIT_Y.clone();
                Vector3f p = planeHit(ray, dragOrigin, dragAxis); dragRef = p == null ? dragOrigin.clone() : p; }
            case RING -> { dragAxis = axes[h.axis].clone();
                Vector3f p = planeHit(ray, dragOrigin, dragAxis);
                // A null dragRef makes drag use the horizontal-mouse fallback.
                dragRef = p == null ? null : p.subtract(dragOrigin); }
            case FACE -> {
                // Exactly one sign is nonzero, so the sum is the grabbed side. dragAxis then
                // points outward from that face.
                int a = h.axis; int s = h.sx + h.sy + h.sz; // the grabbed side (+1 or -1)
                dragAxis = boxAxes[a].mult(s);
                Vector3f hp = handlePoint(h);
                // With half-size 2 on X and the +X face at (2,0,0), the anchor is (-2,0,0).
                anchor = hp.subtract(boxAxes[a].mult(s * 2 * boxHalf[a])); // opposite face center
                dragOrigin = hp;
                dragT0 = lineParam(ray, hp, dragAxis);
            }
            case CORNER -> {
                Vector3f hp = handlePoint(h);
                // The diagonally opposite corner is found by reflecting through the center:
                // 2·center minus the corner.
                anchor = boxCenter.mult(2f).subtract(hp);
                dragOrigin = hp;
                // The full diagonal is kept, and its length is the reference length len0 in drag.
                dragAxis = hp.subtract(anchor);
                dragT0 = lineParam(ray, anchor, dragAxis.normalize());
            }
        }
    }

    /**
     * Computes current transforms for the active drag (does not mutate objects).
     *
     * @return id → {pos, rot, scale}
     */
    Map<String, double[][]> drag(Ray ray, float mx, boolean snap, boolean fromCenter) {
        Map<String, double[][]> out = new LinkedHashMap<>();
        if (drag == null) return out;
        switch (drag.kind) {
            case AXIS -> {
                double t = lineParam(ray, dragOrigin, dragAxis);
                if (Double.isNaN(t)) return out;
                double d = t - dragT0;
                // Rounds to 0.5-unit steps, so d=1.3 becomes 1.5.
                if (snap) d = Math.round(d / 0.5) * 0.5;
                Vector3f mv = dragAxis.mult((float) d);
                for (Start s : starts) out.put(s.id, new double[][]{add(s.pos, mv), s.rot, s.scale});
            }
            case PLANE -> {
                Vector3f p = planeHit(ray, dragOrigin, dragAxis);
                if (p == null) return out;
                // Zeroing y keeps the height, and snapping rounds x and z separately.
                Vector3f mv = p.subtract(dragRef); mv.y = 0;
                if (snap) { mv.x = Math.round(mv.x / 0.5f) * 0.5f; mv.z = Math.round(mv.z / 0.5f) * 0.5f; }
                for (Start s : starts) out.put(s.id, new double[][]{add(s.pos, mv), s.rot, s.scale});
            }
            case RING -> {
                Vector3f p = planeHit(ray, dragOrigin, dragAxis);
                // Below a facing of 0.12 the ray is nearly in the ring plane and the plane hit
                // jumps around, so the horizontal mouse distance is used instead at 0.01 rad per
                // pixel.
                float facing = Math.abs(ray.getDirection().dot(dragAxis));
                double ang;
                if (p != null && dragRef != null && facing > 0.12f) {
                    Vector3f v0 = dragRef, v1 = p.subtract(dragOrigin);
                    // The signed angle from dragRef to the current hit about the ring axis is
                    // taken with atan2 of (cross·axis, dot).
                    ang = Math.atan2(v0.cross(v1).dot(dragAxis), v0.dot(v1));
                } else
                    ang = (mx - mouseX0) * 0.01; // ring edge-on: horizontal drag fallback
                // Snaps to 15° steps, so 20° becomes 15°.
                if (snap) ang = Math.toRadians(Math.round(Math.toDegrees(ang) / 15.0) * 15.0);
                double[] dq = MapObject.Xf.axisAngle(new double[]{dragAxis.x, dragAxis.y, dragAxis.z}, ang);
                for (Start s : starts) {
                    // Orbit the center when rotating multiple objects together.
                    double[] rel = {s.pos[0] - dragOrigin.x, s.pos[1] - dragOrigin.y, s.pos[2] - dragOrigin.z};
                    double[] rr = MapObject.Xf.rotate(dq, rel);
                    // A single object turns in place. With several objects, each position orbits
                    // the gizmo center.
                    double[] np = multi ? new double[]{dragOrigin.x + rr[0], dragOrigin.y + rr[1], dragOrigin.z + rr[2]} : s.pos;
                    // dq multiplies on the left, applying the turn about the world-space axis on
                    // top of each object's start rotation.
                    out.put(s.id, new double[][]{np, MapObject.Xf.mul(dq, s.rot), s.scale});
                }
            }
            case FACE -> {
                double t = lineParam(ray, dragOrigin, dragAxis);
                if (Double.isNaN(t)) return out;
                double d = t - dragT0;
                int a = drag.axis;
                double l0 = 2f * boxHalf[a];
                // With l0=4 and d=1, l1=5 and f=1.25. With fromCenter both faces move, so l1=6 and
                // f=1.5.
                double l1 = fromCenter ? l0 + 2 * d : l0 + d;
                if (snap) l1 = Math.max(0.25, Math.round(l1 / 0.25) * 0.25);
                // Keeps at least 1e-3 and at least a thousandth of the start length, so the factor
                // never reaches zero or goes negative.
                l1 = Math.max(Math.max(1e-3, l0 * 1e-3), l1);
                double f = l0 < 1e-9 ? 1 : l1 / l0;
                Vector3f fixed = fromCenter ? boxCenter.clone() : anchor;
                scaleAll(out, fixed, a, f);
            }
            case CORNER -> {
                Vector3f dir = dragAxis.normalize();
                // t is the distance from the anchor along the diagonal. It starts near len0.
                double t = lineParam(ray, anchor, dir);
                if (Double.isNaN(t)) return out;
                double len0 = dragAxis.length();
                // With fromCenter the center sits at len0/2, so f=(t−len0/2)/(len0/2). For len0=10
                // and t=12, f=1.2, or 1.4 with fromCenter.
                double f = fromCenter ? (2 * t - len0) / len0 : t / len0;
                if (snap) f = Math.round(f / 0.05) * 0.05;
                f = Math.max(1e-3, f);
                Vector3f fixed = fromCenter ? boxCenter.clone() : anchor;
                for (Start s : starts) {
                    double[] p = {fixed.x + (s.pos[0] - fixed.x) * f, fixed.y + (s.pos[1] - fixed.y) * f,
                            fixed.z + (s.pos[2] - fixed.z) * f};
                    out.put(s.id, new double[][]{p, s.rot, {s.scale[0] * f, s.scale[1] * f, s.scale[2] * f}});
                }
            }
        }
        return out;
    }

    /** Face scale by factor f along the start box axis {@code a}, applied to every
     *  object: per-object size along the grabbed axis plus the center's
     *  displacement along that axis (of the combined box for multi-select). */
    private void scaleAll(Map<String, double[][]> out, Vector3f fixed, int a, double f) {
        Vector3f ax = boxAxes[a];
        for (Start s : starts) {
            double[] ns = s.scale.clone();
            if (!multi) {
                // In single mode the box axes are the object's local axes, so only local axis a
                // changes.
                ns[a] = s.scale[a] * f;
            } else {
                // Each local axis j, rotated to world direction lj, stretches by
                // g = sqrt(1-c² + c²f²), c being its cosine with the scaled axis.
                for (int j = 0; j < 3; j++) {
                    double[] lj = MapObject.Xf.rotate(s.rot,
                            new double[]{j == 0 ? 1 : 0, j == 1 ? 1 : 0, j == 2 ? 1 : 0});
                    double c = lj[0] * ax.x + lj[1] * ax.y + lj[2] * ax.z;
                    // c=1 gives g=f, c=0 gives g=1, and c=cos45° gives sqrt(0.5+0.5f²).
                    double g = Math.sqrt(1 - c * c + c * c * f * f);
                    ns[j] = s.scale[j] * g;
                }
            }
            double dp = (s.pos[0] - fixed.x) * ax.x + (s.pos[1] - fixed.y) * ax.y + (s.pos[2] - fixed.z) * ax.z;
            // Moves each position away from the fixed point along the axis. An object 3 units out
            // with f=2 moves 3 more units.
            double mv = dp * (f - 1.0);
            double[] np = {s.pos[0] + ax.x * mv, s.pos[1] + ax.y * mv, s.pos[2] + ax.z * mv};
            out.put(s.id, new double[][]{np, s.rot, ns});
        }
    }

    /** Starts a free body drag parallel to the ground, through the grab point,
     *  so every object keeps its height. Essentially a move drag whose handle is
     *  the clicked object. */
    void beginBody(Vector3f grabPoint, List<ObjectScene.Entry> sel) {
        drag = new Handle(HKind.PLANE, 1, 0, 0, 0);
        multi = sel.size() > 1;
        List<Start> st = new ArrayList<>();
        for (ObjectScene.Entry e : sel)
            st.add(new Start(e.obj.id, e.obj.pos.clone(), e.obj.rot.clone(), e.obj.scale.clone(), e.obj.bounds()));
        starts = st;
        dragOrigin = grabPoint.clone();
        dragAxis = Vector3f.UNIT_Y.clone();
        dragRef = grabPoint.clone();
    }

    void end() {
        // Clearing drag lets the next update recompute the frame from the moved objects.
        drag = null;
        starts = List.of();
    }

    // ---- Ray math ----

    /** Parameter t of the closest point on the infinite line {o+t*normalize(a)} to the ray. */
    static double lineParam(Ray ray, Vector3f o, Vector3f a) {
        Vector3f an = a.normalize();
        Vector3f d = ray.getDirection();
        Vector3f w0 = o.subtract(ray.getOrigin());
        double b = an.dot(d), dd = an.dot(w0), e = d.dot(w0);
        double den = 1.0 - b * b;
        if (Math.abs(den) < 1e-5) return Double.NaN;
        return (b * e - dd) / den;
    }

    /** Ray ∩ plane(point p, normal n); null if parallel or behind the ray origin. */
    static Vector3f planeHit(Ray ray, Vector3f p, Vector3f n) {
        float den = ray.getDirection().dot(n);
        if (Math.abs(den) < 1e-5f) return null;
        // t is the ray parameter. A negative t means the plane lies behind the ray origin.
        float t = p.subtract(ray.getOrigin()).dot(n) / den;
        if (t < 0) return null;
        return ray.getOrigin().add(ray.getDirection().mult(t));
    }

    /**
     * Returns a new array and leaves p unchanged.
     */
    private static double[] add(double[] p, Vector3f v) {
        return new double[]{p[0] + v.x, p[1] + v.y, p[2] + v.z};
    }
}
