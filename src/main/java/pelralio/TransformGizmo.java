/*
 * Builds axis handles for moving, rotating or scaling an element and shows them over the scene.
 * The constructor hangs three handle groups under one root node on the given parent. setMode
 * leaves only the current mode's group unculled, and DRAG culls all three. pickAxis casts a ray
 * against that active group and reads the axis from the suffix of the nearest hit geometry's name.
 * updateScreenScale resizes the whole root from the camera distance, and the caller keeps the
 * picked axis through setDraggedAxis.
 */
package pelralio;

import com.jme3.asset.AssetManager;
import com.jme3.collision.CollisionResults;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Ray;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Cylinder;
import com.jme3.scene.shape.Torus;

/**
 * Gizmo de transformation visuel pour l'element selectionne.
 *
 * Quatre modes :
 * - DRAG   : pas de gizmo
 * - MOVE   : fleches sur X/Y/Z
 * - SCALE  : handles cube sur X/Y/Z
 * - ROTATE : anneaux sur X/Y/Z
 *
 * Le gizmo est attache au noeud parent fourni et rendu sans test de
 * profondeur, donc par-dessus la scene.
 */
public class TransformGizmo {

    /**
     * DRAG has no handle group, so setMode hides all three groups and pickAxis returns NONE in
     * this mode.
     */
    public enum Mode { DRAG, MOVE, ROTATE, SCALE }

    public enum Axis { X, Y, Z, NONE }

    private static final ColorRGBA AXIS_X = new ColorRGBA(0.9f, 0.2f, 0.2f, 1f);
    private static final ColorRGBA AXIS_Y = new ColorRGBA(0.2f, 0.85f, 0.2f, 1f);
    private static final ColorRGBA AXIS_Z = new ColorRGBA(0.2f, 0.45f, 0.95f, 1f);
    private static final ColorRGBA HIGHLIGHT = new ColorRGBA(1f, 0.85f, 0.1f, 1f);

    private final AssetManager assetManager;
    private final Node gizmoRoot;
    private Node moveHandles;
    private Node rotateHandles;
    private Node scaleHandles;

    private Mode mode = Mode.DRAG;
    /**
     * This starts as null rather than Axis.NONE, so getDraggedAxis returns null until
     * setDraggedAxis is called.
     */
    private Axis draggedAxis = null;
    private Vector3f dragStartWorld = null;
    private double[] dragStartValues = null;

    public TransformGizmo(AssetManager assetManager, Node parent) {
        this.assetManager = assetManager;
        this.gizmoRoot = new Node("transform-gizmo");
        // Drawn after the Sky bucket: the handles write no depth, so the sky would paint over them.
        gizmoRoot.setQueueBucket(com.jme3.renderer.queue.RenderQueue.Bucket.Transparent);
        parent.attachChild(gizmoRoot);

        // All three groups must be built before setMode runs, because setMode sets the cull hint
        // on every group field.
        buildMoveHandles();
        buildRotateHandles();
        buildScaleHandles();

        // Starting in DRAG keeps every handle hidden until a caller picks a mode.
        setMode(Mode.DRAG);
    }

    public void setMode(Mode m) {
        this.mode = m;
        // Inherit lets gizmoRoot's own cull hint (setVisible) still decide, while Always hides the
        // group whatever the root says.
        moveHandles.setCullHint(m == Mode.MOVE ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        rotateHandles.setCullHint(m == Mode.ROTATE ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        scaleHandles.setCullHint(m == Mode.SCALE ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
    }

    public Mode getMode() { return mode; }

    public void setPosition(Vector3f pos) {
        gizmoRoot.setLocalTranslation(pos);
    }

    public void setVisible(boolean visible) {
        // This only changes the root, so the groups keep their mode-based hints and show again as
        // before once the gizmo is made visible.
        gizmoRoot.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
    }

    // ===== Construction geometrique =====

    private void buildMoveHandles() {
        moveHandles = new Node("move-handles");
        // Une fleche par axe. Ici cylindre simple, peu elegant
        // mais fiable.
        moveHandles.attachChild(arrowGeom("move-x", Vector3f.UNIT_X, AXIS_X));
        moveHandles.attachChild(arrowGeom("move-y", Vector3f.UNIT_Y, AXIS_Y));
        moveHandles.attachChild(arrowGeom("move-z", Vector3f.UNIT_Z, AXIS_Z));
        gizmoRoot.attachChild(moveHandles);
    }

    private void buildScaleHandles() {
        scaleHandles = new Node("scale-handles");
        scaleHandles.attachChild(cubeHandleGeom("scale-x", Vector3f.UNIT_X, AXIS_X));
        scaleHandles.attachChild(cubeHandleGeom("scale-y", Vector3f.UNIT_Y, AXIS_Y));
        scaleHandles.attachChild(cubeHandleGeom("scale-z", Vector3f.UNIT_Z, AXIS_Z));
        gizmoRoot.attachChild(scaleHandles);
    }

    private void buildRotateHandles() {
        rotateHandles = new Node("rotate-handles");
        // Tore : un par axe, oriente perpendiculairement
        rotateHandles.attachChild(ringGeom("rotate-x", new Vector3f(0,90,0), AXIS_X));
        rotateHandles.attachChild(ringGeom("rotate-y", new Vector3f(90,0,0), AXIS_Y));
        rotateHandles.attachChild(ringGeom("rotate-z", new Vector3f(0,0,0), AXIS_Z));
        gizmoRoot.attachChild(rotateHandles);
    }

    private Geometry arrowGeom(String name, Vector3f dir, ColorRGBA color) {
        // The shaft has radius 0.04 and length 1.2 and is centred on its origin, so shifting it by
        // dir times 0.6 runs it from the gizmo centre to 1.2 along dir.
        Cylinder shaft = new Cylinder(8, 8, 0.04f, 1.2f, true);
        Geometry geom = new Geometry(name, shaft);
        Material mat = unshaded(color);
        geom.setMaterial(mat);
        // Orientation : la fleche pointe dans `dir`
        orientAlong(geom, dir);
        geom.setLocalTranslation(dir.mult(0.6f));
        return geom;
    }

    private Geometry cubeHandleGeom(String name, Vector3f dir, ColorRGBA color) {
        // Half-extents of 0.5 give a unit cube, and the 0.15 scale makes a cube 0.15 wide, centred
        // 1.1 along the axis, just inside the arrow tip at 1.2.
        Box box = new Box(0.5f, 0.5f, 0.5f);
        Geometry geom = new Geometry(name, box);
        geom.setMaterial(unshaded(color));
        geom.setLocalScale(0.15f);
        geom.setLocalTranslation(dir.mult(1.1f));
        return geom;
    }

    private Geometry ringGeom(String name, Vector3f rotDeg, ColorRGBA color) {
        // The ring has a main radius of 1.0 and a tube radius of 0.025; the rotations below turn
        // it so it circles the axis it is named after.
        Torus torus = new Torus(32, 8, 0.025f, 1.0f);
        Geometry geom = new Geometry(name, torus);
        geom.setMaterial(unshaded(color));
        Quaternion q = new Quaternion();
        q.fromAngles(
                (float) Math.toRadians(rotDeg.x),
                (float) Math.toRadians(rotDeg.y),
                (float) Math.toRadians(rotDeg.z));
        geom.setLocalRotation(q);
        return geom;
    }

    private void orientAlong(Geometry geom, Vector3f dir) {
        Quaternion q = new Quaternion();
        // The up vector must not be parallel to dir, because lookAt has no defined result then; X
        // uses UNIT_Y as up and the other axes use UNIT_X.
        q.lookAt(dir, dir.equals(Vector3f.UNIT_X) ? Vector3f.UNIT_Y : Vector3f.UNIT_X);
        // The cylinder lies along its local Z, which lookAt turns onto dir.
        geom.setLocalRotation(q);
    }

    private Material unshaded(ColorRGBA color) {
        Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", color);
        // Turning off the depth test lets the handles draw through any scene geometry in front of
        // them.
        mat.getAdditionalRenderState().setDepthTest(false);
        return mat;
    }

    // ===== Picking d'axe =====

    /** Retourne l'axe sous le curseur (selon le groupe de handles actif). */
    public Axis pickAxis(Ray ray) {
        Node activeGroup = switch (mode) {
            case MOVE -> moveHandles;
            case ROTATE -> rotateHandles;
            case SCALE -> scaleHandles;
            default -> null;
        };
        if (activeGroup == null) return Axis.NONE;

        CollisionResults results = new CollisionResults();
        activeGroup.collideWith(ray, results);
        if (results.size() == 0) return Axis.NONE;

        // The axis comes only from the "-x", "-y" and "-z" name suffixes given at build time, so
        // renaming a handle breaks picking for it.
        String name = results.getClosestCollision().getGeometry().getName();
        if (name.endsWith("-x")) return Axis.X;
        if (name.endsWith("-y")) return Axis.Y;
        if (name.endsWith("-z")) return Axis.Z;
        return Axis.NONE;
    }

    public void setDraggedAxis(Axis axis) { this.draggedAxis = axis; }
    public Axis getDraggedAxis() { return draggedAxis; }

    /**
     * Adapte l'echelle du gizmo a la distance camera-element, pour qu'il reste
     * a peu pres constant a l'ecran (effet de scale screen-relative).
     */
    public void updateScreenScale(Camera cam) {
        // This uses the world translation, so it follows any transform on the parent as well as
        // setPosition.
        float distance = cam.getLocation().distance(gizmoRoot.getWorldTranslation());
        // For example, a distance of 10 gives 1.6. The clamp holds 0.25 below a distance of about
        // 1.56 and 25 above 156.25.
        float scale = distance * 0.16f;
        scale = Math.max(0.25f, Math.min(scale, 25f));
        gizmoRoot.setLocalScale(scale);
    }
}
