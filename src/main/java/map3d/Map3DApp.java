package map3d;

import com.jme3.app.SimpleApplication;
import com.jme3.collision.CollisionResults;
import com.jme3.input.KeyInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.system.AppSettings;

import java.io.File;
import java.util.Map;

import javax.swing.SwingUtilities;

import worldmap.WorldBase;
import worldmap.WorldGround;

/**
 * 3D map viewer: orbit/fly camera, object editing, terrain sculpting and the world base.
 */
public class Map3DApp extends SimpleApplication {

    /**
     * Action names for the viewer key mappings registered in simpleInitApp.
     */
    private static final String MAP_FOCUS = "M3D_Focus";
    private static final String MAP_TOP = "M3D_Top";
    private static final String MAP_RESET = "M3D_Reset";
    private static final String MAP_GRID = "M3D_Grid";

    /** Corner axis-gizmo viewport size in pixels. */
    private static final int GIZMO_PX = 96;

    /** Bridges scene-side events out to the UI. */
    public interface Listener {
        /** Camera moved (sampled at <=100 ms). Positions in engine coords, metres. */
        default void onCameraChanged(double[] pos, double[] target, double dist, double yawDeg, double pitchDeg) { }
        /** Viewport key action ("focus", "grid"). */
        default void onKey(String key) { }
        /** Base statistics, sent periodically. */
        default void onBaseStats(WorldBaseRenderer.Stats stats) { }
        /** Terrain statistics, sent periodically. */
        default void onTerrainStats(TerrainRenderer.Stats stats) { }
        /** A pick resolved (click, not drag). {@code basePick}: base part / {@code "@base"} / null. */
        default void onSceneClick(String objectId, Object basePick, boolean shift) { }
        /** Rubber-band selection finished. */
        default void onBoxSelect(java.util.List<String> ids, boolean shift) { }
        /** Gizmo drag: id to (position, rotation, scale). {@code done=false} while dragging. */
        default void onObjectsDragged(java.util.Map<String, double[][]> transforms, boolean done) { }
        /** Edit shortcut pressed while the viewport has focus. */
        default void onShortcut(String name) { }
        /** Brush stroke finished - the completed {@link TerrainBrush.Edit} for the undo stack. */
        default void onTerrainStroke(TerrainBrush.Edit edit) { }
    }

    /**
     * Written from the UI thread and read on the render thread; each use copies it to a local
     * before testing for null.
     */
    private volatile Listener listener;

    private Map3DCameraController ctrl;

    // === Object editing ===
    /** Top-level scene objects live here. */
    private final com.jme3.scene.Node mapNode = new com.jme3.scene.Node("m3d-map");
    /** Overlay scene rendered in a post-view (selection boxes + gizmo). */
    private final com.jme3.scene.Node overlayRoot = new com.jme3.scene.Node("m3d-overlay");
    private ObjectScene objects;
    private ObjectGizmo gizmo;
    private com.jme3.renderer.ViewPort overlayVp;
    private volatile File projectDir;
    private volatile java.util.function.Function<Ray, Object> basePicker;

    // input state
    private boolean lmb = false;
    private boolean boxing = false;
    private boolean shiftDown = false;
    private boolean ctrlDown = false;
    private boolean altDown = false;
    private boolean bodyDrag = false;
    private final Vector2f pressAt = new Vector2f();
    private long lastDragNotify;
    /** Screen-space rectangle for box select. */
    private Geometry boxRect;

    // world geometry
    private final Node groundNode = new Node("m3d-ground"); // raster backdrop surface
    private final Node baseNode = new Node("m3d-base");
    /**
     * Parent of the base and its ground. The base keeps its own local coordinates;
     * this node carries the project's georeference offset/rotation/scale.
     */
    private final Node worldNode = new Node("m3d-world");
    /** Camera expressed in worldNode's local space - WorldBaseRenderer expects base-space coordinates. */
    private final Camera localCam = new Camera(1, 1);
    private WorldBaseRenderer worldRenderer;
    private TerrainRenderer terrainRenderer;
    private TerrainData currentTerrain;
    private WorldGround ground;
    private com.jme3.scene.Geometry groundPlane;
    private WorldBase currentBase;
    private String groundStyleApplied;
    private volatile boolean groundVisible = true;
    private volatile int groundPx = 0;
    private float statsSince = 0;
    /** Static scene helpers (grid + world axes) - NOT exported. */
    private final Node helpers = new Node("m3d-helpers");
    private com.jme3.scene.Geometry gridGeom;
    private com.jme3.scene.Geometry axesGeom;
    // axis gizmo (post-view)
    private Camera gizmoCam;
    private com.jme3.renderer.ViewPort gizmoVp;
    private final Node gizmoRoot = new Node("m3d-gizmo");
    /**
     * The last canvas size used by layoutGizmo; -1 forces the first layout.
     */
    private int lastW = -1, lastH = -1;

    /** Viewer settings; volatile - set from the EDT, read on the render thread. */
    private volatile int skyRgb = 0x9EC4E6;
    private volatile boolean gridVisible = true, axesVisible = true;
    private volatile double gridSize = 1.0;
    private volatile int gridCells = 200;
    /** {targetX,targetY,targetZ,dist,yawDeg,pitchDeg} - consumed once when read. */
    private volatile double[] initCam = {0, 0, 0, 30, 45, 35};
    /** Camera change notifications are throttled to <=10 Hz. */
    private long lastCamNotifyNs;
    /**
     * Zero-filled until the first notification; the timestamp check in notifyCamera covers that
     * state.
     */
    private final float[] lastCamSig = new float[6];
    private float mouseX, mouseY;

    /** Default AppSettings for the 3D window. */
    public static AppSettings buildSettings(int w, int h) {
        AppSettings s = new AppSettings(true);
        s.setWidth(w);
        s.setHeight(h);
        s.setRenderer(com.jme3.system.AppSettings.LWJGL_OPENGL2); // legacy pipeline
        s.setSamples(0);   // no MSAA
        s.setVSync(true);
        s.setAudioRenderer(null); // no sound device required in an editor
        // Alpha-capable framebuffer, opt-in via the "map3d.gl.alpha" system property.
        if (Boolean.getBoolean("map3d.gl.alpha")) {
            s.setBitsPerPixel(32);
            s.setAlphaBits(8);
        }
        return s;
    }

    public void setListener(Listener l) { listener = l; }

    /**
     * Apply a project's viewer settings before the first frame.
     * All values are volatile; the render thread picks them up.
     */
    public void configure(Map3DProject p) {
        skyRgb = p.skyColor;
        gridVisible = p.gridVisible;
        axesVisible = p.axesVisible;
        gridSize = p.gridSize;
        gridCells = p.gridCells;
        initCam = new double[]{p.camTarget[0], p.camTarget[1], p.camTarget[2],
                p.camDistance, p.camYawDeg, p.camPitchDeg};
        flyKmh = p.flySpeedKmh;   // volatile, render thread picks up next frame
    }

    /**
     * Runs on the render thread before the first frame; values set by configure are read here.
     */
    @Override
    public void simpleInitApp() {
        // We drive the camera ourselves. Remove jME's default FlyCamAppState -
        // otherwise it adds its inputs and moves the camera, overwriting our orbit.
        if (stateManager.getState(com.jme3.app.FlyCamAppState.class) != null) {
            stateManager.detach(stateManager.getState(com.jme3.app.FlyCamAppState.class));
        }
        if (inputManager.hasMapping(SimpleApplication.INPUT_MAPPING_EXIT)) {
            inputManager.deleteMapping(SimpleApplication.INPUT_MAPPING_EXIT); // ESC must not quit
        }
        setDisplayStatView(false);
        setDisplayFps(false);
        // keep rendering while the window is unfocused
        setPauseOnLostFocus(false);

        applySky();

        inputManager.setCursorVisible(true);
        // Make sure the mouse is not left grabbed.
        try { org.lwjgl.input.Mouse.setGrabbed(false); } catch (Throwable ignored) { }

        ctrl = new Map3DCameraController(cam, inputManager);
        ctrl.register();
        // Uses the speed set by configure or setFlySpeedKmh before the controller existed.
        ctrl.setFlySpeedKmh(flyKmh);

        // settings from the project (before the first frame renders)
        double[] c = initCam;
        // The initial camera is target xyz, distance, yaw and pitch, in that order.
        ctrl.setState(new Vector3f((float) c[0], (float) c[1], (float) c[2]), c[3], c[4], c[5]);

        inputManager.addMapping(MAP_FOCUS, new KeyTrigger(KeyInput.KEY_F));
        inputManager.addMapping(MAP_TOP, new KeyTrigger(KeyInput.KEY_T));
        inputManager.addMapping(MAP_RESET, new KeyTrigger(KeyInput.KEY_HOME));
        inputManager.addMapping(MAP_GRID, new KeyTrigger(KeyInput.KEY_G));
        inputManager.addListener((ActionListener) (name, pressed, tpf) -> {
            // Actions fire on key press only; releases are ignored.
            if (!pressed) return;
            switch (name) {
                case MAP_FOCUS -> {
                    // the listener decides what to focus; the controller's own
                    // focusOrigin is the no-listener fallback only
                    Listener l = listener;
                    if (l != null) l.onKey("focus"); else ctrl.focusOrigin();
                }
                case MAP_TOP -> ctrl.topView();
                case MAP_RESET -> ctrl.reset();
                case MAP_GRID -> {
                    Listener l = listener;
                    // Ctrl+G is merge (raw key listener), not the grid.
                    if (l != null && !ctrlDown) l.onKey("grid");
                }
                default -> { }
            }
        }, MAP_FOCUS, MAP_TOP, MAP_RESET, MAP_GRID);

        // static scene (grid/axes) is NOT part of the exportable map
        rootNode.attachChild(worldNode);
        worldNode.attachChild(groundNode);
        // The terrain renderer attaches under baseNode, a root child that does not carry the
        // georeference transform.
        rootNode.attachChild(baseNode);
        rootNode.attachChild(mapNode);
        rootNode.attachChild(helpers);
        rebuildHelpers();
        buildGizmo();
        initObjects();
    }

    // === Object editing ============================================

    private void initObjects() {
        // The overlay shares the main camera, so selection boxes and the gizmo line up with the
        // scene.
        overlayVp = renderManager.createPostView("m3d-overlay", cam);
        overlayVp.setClearFlags(false, true, false); // keep the 3D scene, clear depth only
        overlayVp.attachScene(overlayRoot);

        objects = new ObjectScene(assetManager, mapNode, overlayRoot);
        objects.setBaseNode(worldNode);
        objects.setSkyColor(toColor(skyRgb, 1f));
        // A project root set before init is applied here; later calls to setProjectRoot forward it
        // directly.
        if (projectDir != null) objects.setProjectRoot(projectDir);
        gizmo = new ObjectGizmo(assetManager, overlayRoot);

        com.jme3.material.Material rm = new com.jme3.material.Material(
                assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        rm.setColor("Color", new ColorRGBA(1f, 0.85f, 0.3f, 0.9f));
        boxRect = new com.jme3.scene.Geometry("m3d-boxselect", new com.jme3.scene.Mesh());
        boxRect.setMaterial(rm);

        inputManager.addRawInputListener(new ObjectInput());

        // Base part as a real object, built by the world renderer.
        // Local-space part, offset by -origin inside a holder node.
        objects.setBasePartBuilder(o -> {
            WorldBase wb = currentBase;
            if (wb == null || o.baseRef == null || worldRenderer == null) return null;
            java.util.List<WorldBase.MeshData> ms = wb.bakePart(o.baseRef);
            // A part that bakes to no meshes yields no object.
            if (ms.isEmpty()) return null;
            com.jme3.scene.Node holder = new com.jme3.scene.Node("basepart");
            com.jme3.scene.Node geo = worldRenderer.buildDetached("bp-" + o.id, ms);
            // A missing origin counts as (0,0,0), so the part stays unshifted inside its holder.
            double[] org = o.baseOrigin == null ? new double[3] : o.baseOrigin;
            // Shifting by -origin puts the holder's pivot at the part's origin.
            geo.setLocalTranslation((float) -org[0], (float) -org[1], (float) -org[2]);
            holder.attachChild(geo);
            return holder;
        });
    }

    /** Raw-input recognizer: clicks, drags, modifiers. Hover runs without the LMB. */
    private final class ObjectInput implements com.jme3.input.RawInputListener {
        @Override public void beginInput() { }
        @Override public void endInput() { }
        @Override public void onJoyAxisEvent(com.jme3.input.event.JoyAxisEvent e) { }
        @Override public void onJoyButtonEvent(com.jme3.input.event.JoyButtonEvent e) { }
        @Override public void onTouchEvent(com.jme3.input.event.TouchEvent e) { }

        @Override
        public void onMouseMotionEvent(com.jme3.input.event.MouseMotionEvent e) {
            if (objects == null) return;
            float x = e.getX(), y = e.getY(); mouseX = x; mouseY = y;
            // In terrain mode only the mouse position is tracked; the brush reads it in
            // updateBrush.
            if (gizmo.tool() == ObjectGizmo.Tool.TERRAIN) return; // brush owns the mouse
            if (gizmo.dragging()) {
                Map<String, double[][]> t = gizmo.drag(rayAt(x, y), x, ctrlDown, altDown);
                for (var en : t.entrySet())
                    objects.setTransform(en.getKey(), en.getValue()[0], en.getValue()[1], en.getValue()[2]);
                long now = System.nanoTime();
                // Live drag updates go out at most every 100 ms, and only when something moved;
                // the release sends the final state.
                if (!t.isEmpty() && now - lastDragNotify > 100_000_000L) { // ~10 Hz
                    lastDragNotify = now;
                    Listener l = listener;
                    if (l != null) l.onObjectsDragged(t, false);
                }
                return;
            }
            // A pressed click that drifts becomes a rubber-band box.
            if (lmb && !boxing && pressAt.distance(new Vector2f(x, y)) > 5f) boxing = true;
            if (boxing) {
                drawBox(pressAt.x, pressAt.y, x, y);
                return;
            }
            // Hover highlighting runs only while no button is held.
            if (!lmb) gizmo.setHover(gizmo.hit(cam, x, y)); // cheap hover feedback
        }

        @Override
        public void onMouseButtonEvent(com.jme3.input.event.MouseButtonEvent e) {
            if (objects == null || e.getButtonIndex() != com.jme3.input.MouseInput.BUTTON_LEFT) return;
            float x = e.getX(), y = e.getY();
            if (gizmo.tool() == ObjectGizmo.Tool.TERRAIN) {
                mouseX = x; mouseY = y;
                if (e.isPressed()) beginStroke(); else endStroke();
                return;
            }
            if (e.isPressed()) {
                lmb = true; boxing = false; bodyDrag = false; pressAt.set(x, y);
                java.util.List<ObjectScene.Entry> sel = objects.selectedEntries();
                ObjectGizmo.Handle h = gizmo.hit(cam, x, y);
                // A gizmo handle starts a drag only when there is a selection to move.
                if (h != null && !sel.isEmpty()) {
                    gizmo.begin(h, rayAt(x, y), x, sel);
                } else if (gizmo.tool() == ObjectGizmo.Tool.MOVE && !sel.isEmpty()
                        && !shiftDown) {
                    // body drag: only when a SELECTED object itself is under the
                    // cursor (clicking another object must select it, not drag
                    // the current selection away)
                    ObjectScene.Hit hit = objects.pick(rayAt(x, y));
                    if (hit != null && objects.selection().contains(hit.id())) {
                        gizmo.beginBody(hit.point(), sel);
                        bodyDrag = true;
                    }
                }
                // A press never notifies; clicks, drags and boxes all resolve on release.
                return;
            }
            // RELEASE
            lmb = false;
            if (gizmo.dragging()) {
                Map<String, double[][]> t = gizmo.drag(rayAt(x, y), x, ctrlDown, altDown);
                // A body click without motion is NOT an edit: fall through to
                // the normal selection handling instead of reporting a drag.
                boolean moved = bodyDrag
                        ? pressAt.distance(new Vector2f(x, y)) > 2f : true;
                gizmo.end();
                for (var en : t.entrySet())
                    objects.setTransform(en.getKey(), en.getValue()[0], en.getValue()[1], en.getValue()[2]);
                Listener l = listener;
                if (moved) {
                    // done=true marks the final transforms for the undo stack.
                    if (l != null && !t.isEmpty()) l.onObjectsDragged(t, true);
                    return;
                }
            }
            if (boxing) {
                boxing = false;
                boxRect.removeFromParent();
                // Selection uses the press point and the release point as opposite corners.
                java.util.List<String> ids = objects.idsInScreenRect(cam, pressAt.x, pressAt.y, x, y);
                Listener l = listener;
                if (l != null) l.onBoxSelect(ids, shiftDown);
                return;
            }
            // plain click: the nearer of object and base hit wins, objects on a tie
            Ray ray = rayAt(x, y);
            ObjectScene.Hit hit = objects.pick(ray);
            Object bp = null;
            java.util.function.Function<Ray, Object> bpk =
                    basePicker != null ? basePicker : Map3DApp.this::pickBase;
            if (bpk != null) {
                Object r = bpk.apply(ray);
                // A strict less-than lets the object win a tie, and the base only wins when it is
                // nearer than the object hit or there is no object hit.
                if (r instanceof BaseHit bh && (hit == null || bh.distance() < hit.distance())) {
                    bp = bh.pick();
                    // The object hit is dropped so the click reports only the base part.
                    hit = null; // covered by the base
                }
            }
            Listener l = listener;
            if (l != null) l.onSceneClick(hit == null ? null : hit.id(), bp, shiftDown);
        }

        @Override
        public void onKeyEvent(com.jme3.input.event.KeyInputEvent e) {
            int k = e.getKeyCode();
            boolean down = e.isPressed();
            // Modifier state is updated on release as well as press and before the repeat filter
            // below, so a released Shift, Ctrl or Alt is never left stuck.
            if (k == com.jme3.input.KeyInput.KEY_LSHIFT || k == com.jme3.input.KeyInput.KEY_RSHIFT) shiftDown = down;
            // Ctrl suppresses the fly keys (they become edit shortcuts)
            if (k == com.jme3.input.KeyInput.KEY_LCONTROL || k == com.jme3.input.KeyInput.KEY_RCONTROL) {
                ctrlDown = down;
                // While Ctrl is held the controller ignores its fly keys, so Ctrl+S and similar
                // reach the shortcut table instead of moving the camera.
                if (ctrl != null) ctrl.setKeysSuppressed(down);
            }
            if (k == com.jme3.input.KeyInput.KEY_LMENU || k == com.jme3.input.KeyInput.KEY_RMENU) altDown = down;
            // Only fresh presses map to shortcuts; releases and auto-repeat are dropped after the
            // modifiers are recorded.
            if (!down || e.isRepeating()) return;
            // Edit shortcuts fire only while the viewport has focus.
            String name = null;
            if (ctrlDown) {
                name = switch (k) {
                    case com.jme3.input.KeyInput.KEY_Z -> shiftDown ? "redo" : "undo";
                    case com.jme3.input.KeyInput.KEY_Y -> "redo";
                    case com.jme3.input.KeyInput.KEY_D -> "duplicate";
                    case com.jme3.input.KeyInput.KEY_G -> shiftDown ? "unmerge" : "merge";
                    case com.jme3.input.KeyInput.KEY_C -> "copy";
                    case com.jme3.input.KeyInput.KEY_X -> "cut";
                    case com.jme3.input.KeyInput.KEY_V -> "paste";
                    case com.jme3.input.KeyInput.KEY_A -> "selectAll";
                    case com.jme3.input.KeyInput.KEY_S -> "save";
                    default -> null;
                };
            } else {
                name = switch (k) {
                    case com.jme3.input.KeyInput.KEY_ESCAPE -> "deselect";
                    case com.jme3.input.KeyInput.KEY_DELETE -> "delete";
                    case com.jme3.input.KeyInput.KEY_F2 -> "rename";
                    case com.jme3.input.KeyInput.KEY_1 -> "tool.select";
                    case com.jme3.input.KeyInput.KEY_2 -> "tool.move";
                    case com.jme3.input.KeyInput.KEY_3 -> "tool.rotate";
                    case com.jme3.input.KeyInput.KEY_4 -> "tool.scale";
                    case com.jme3.input.KeyInput.KEY_5 -> "tool.terrain";
                    case com.jme3.input.KeyInput.KEY_LBRACKET -> "brush.smaller";
                    case com.jme3.input.KeyInput.KEY_RBRACKET -> "brush.bigger";
                    default -> null;
                };
            }
            Listener l = listener;
            if (name != null && l != null) l.onShortcut(name);
        }
    }

    /** World space ray at a screen position. */
    private Ray rayAt(float x, float y) {
        Vector2f c = new Vector2f(x, y);
        // Points on the near plane (0) and far plane (1) under the cursor; their difference gives
        // the ray direction.
        Vector3f o = cam.getWorldCoordinates(c, 0f);
        Vector3f f = cam.getWorldCoordinates(c, 1f);
        return new Ray(o, f.subtractLocal(o).normalizeLocal());
    }

    private void drawBox(float x0, float y0, float x1, float y1) {
        // Four sides as eight vertices in GUI pixel coordinates; Lines mode joins them in pairs.
        float[] p = {x0, y0, 1, x1, y0, 1, x1, y0, 1, x1, y1, 1,
                x1, y1, 1, x0, y1, 1, x0, y1, 1, x0, y0, 1};
        com.jme3.scene.Mesh m = new com.jme3.scene.Mesh();
        m.setMode(com.jme3.scene.Mesh.Mode.Lines);
        m.setBuffer(com.jme3.scene.VertexBuffer.Type.Position, 3,
                com.jme3.util.BufferUtils.createFloatBuffer(p));
        m.updateBound();
        m.updateCounts();
        boxRect.setMesh(m);
        // Attached on first draw; the release handler removes it again.
        if (boxRect.getParent() == null) guiNode.attachChild(boxRect);
    }

    // === Terrain sculpting =========================================

    private volatile TerrainBrush.Settings brush = new TerrainBrush.Settings();
    private volatile TerrainParams brushParams = new TerrainParams();
    private TerrainBrush.Edit strokeEdit;
    private double strokeBaseY;
    /**
     * Accumulates the grid area touched since the last flush.
     */
    private int[] pendingRect = TerrainBrush.emptyRect();
    private float sinceFlush = 0;
    private double[] brushHit;
    private com.jme3.scene.Geometry brushCursor;

    public void setTerrainBrush(TerrainBrush.Settings s) { brush = s.copy(); }

    public void setTerrainAutoParams(TerrainParams p) {
        // Null restores default parameters; otherwise a copy is kept, so later changes by the
        // caller are not seen.
        brushParams = p == null ? new TerrainParams() : p.copy();
    }

    /** Raycast against the current mesh. For ADD without a mesh hit, fall back to
     *  a horizontal plane at the stroke's base height (0 before a stroke), limited
     *  to the terrain footprint - outside it there is nothing to extend. */
    private double[] brushRay() {
        TerrainData t = currentTerrain;
        if (t == null) return null;
        Ray r = rayAt(mouseX, mouseY);
        Vector3f o = r.getOrigin(), d = r.getDirection();
        double[] hit = TerrainBrush.raycast(t, o.x, o.y, o.z, d.x, d.y, d.z);
        // The 1e-4 guard skips near-horizontal rays, whose intersection with the plane would land
        // absurdly far away or divide by almost zero.
        if (hit == null && brush.effectiveTool() == TerrainBrush.Tool.ADD && Math.abs(d.y) > 1e-4) {
            double py = strokeEdit != null ? strokeBaseY : 0.0;
            // Ray parameter to the plane y = py; e.g. origin y 50, direction y -0.5, py 0 gives k
            // = 100, a point 100 units along the ray.
            double k = (py - o.y) / d.y;
            // Only hits in front of the camera count; a non-positive k lies behind or at the eye.
            if (k > 0) {
                double x = o.x + d.x * k, z = o.z + d.z * k;
                // The plane fallback stays inside the square footprint centred on the origin, half
                // of t.size on each side.
                if (Math.abs(x) <= t.size / 2.0 && Math.abs(z) <= t.size / 2.0) hit = new double[]{x, py, z};
            }
        }
        return hit;
    }

    private void beginStroke() {
        TerrainData t = currentTerrain;
        double[] hit = brushRay();
        if (t == null || hit == null) return;
        strokeEdit = new TerrainBrush.Edit();
        // The height under the first hit is fixed for the whole stroke and feeds both the ADD
        // plane fallback and TerrainBrush.apply.
        strokeBaseY = hit[1];
    }

    private void endStroke() {
        if (strokeEdit == null) return;
        flushTerrain();
        TerrainBrush.Edit e = strokeEdit;
        strokeEdit = null;
        TerrainData t = currentTerrain;
        // The height range must be recomputed after sculpting because the edit may have raised or
        // lowered the extremes.
        if (t != null) t.computeRange(); // refresh the height range after editing
        Listener l = listener;
        // Strokes that changed nothing are not reported.
        if (l != null && !e.isEmpty()) l.onTerrainStroke(e);
    }

    private void flushTerrain() {
        // A rect whose max x is below its min x means nothing was touched, and no invalidation is
        // sent.
        if (pendingRect[2] >= pendingRect[0] && terrainRenderer != null)
            terrainRenderer.invalidate(pendingRect);
        // Reset to an empty rect so the next batch accumulates only new edits.
        pendingRect = TerrainBrush.emptyRect();
        sinceFlush = 0;
    }

    private void updateBrush(float tpf) {
        TerrainData t = currentTerrain;
        boolean on = gizmo != null && gizmo.tool() == ObjectGizmo.Tool.TERRAIN && t != null;
        if (!on) {
            if (brushCursor != null) brushCursor.removeFromParent();
            // Leaving the terrain tool or losing the terrain closes an open stroke, so its edit
            // still reaches the undo stack.
            if (strokeEdit != null) endStroke(); // tool switch ends the stroke too
            return;
        }
        TerrainBrush.Settings s = brush;
        // Shift inverts the brush; this writes into the viewer's own copy, since setTerrainBrush
        // stores s.copy().
        s.invert = shiftDown;
        brushHit = brushRay();

        if (strokeEdit != null && brushHit != null) {
            // the dirty area accumulates in pendingRect and is flushed periodically
            TerrainBrush.apply(t, s, brushHit[0], brushHit[2], strokeBaseY, Math.min(0.1, tpf), strokeEdit,
                    pendingRect, brushParams, null);
            sinceFlush += tpf;
            // Dirty areas are uploaded about every 80 ms rather than every frame; endStroke
            // flushes the remainder.
            if (sinceFlush >= 0.08f) flushTerrain();
        }
        drawBrush(t, s);
    }

    private void drawBrush(TerrainData t, TerrainBrush.Settings s) {
        if (brushHit == null) { if (brushCursor != null) brushCursor.removeFromParent(); return; }
        if (brushCursor == null) {
            brushCursor = new com.jme3.scene.Geometry("m3d-brush", new com.jme3.scene.Mesh());
            com.jme3.material.Material m = new com.jme3.material.Material(
                    assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
            m.setBoolean("VertexColor", true);
            // always on top: depth test off
            com.jme3.material.RenderState rs = m.getAdditionalRenderState();
            // Combined with the Transparent bucket this keeps the ring visible through hills.
            rs.setDepthTest(false);
            rs.setBlendMode(com.jme3.material.RenderState.BlendMode.Alpha);
            rs.setLineWidth(2f);
            brushCursor.setMaterial(m);
            brushCursor.setQueueBucket(com.jme3.renderer.queue.RenderQueue.Bucket.Transparent);
        }
        java.util.List<float[]> pts = new java.util.ArrayList<>();
        double cx = brushHit[0], cz = brushHit[2];
        // brush influence ring edges: outer = full radius, inner = falloff edge
        double[] radii = s.softness > 0.05 && s.softness < 0.98
                ? new double[]{1.0, 1.0 - s.softness} : new double[]{1.0};
        // 72 segments means 5 degrees per segment on the circle and 18 segments per side on the
        // square.
        int segs = 72;
        for (int ring = 0; ring < radii.length; ring++) {
            double R = s.size * radii[ring];
            for (int k = 0; k < segs; k++) {
                double[] a = outline(s, R, (double) k / segs);
                double[] b = outline(s, R, (double) (k + 1) / segs);
                // The third component carries the ring index, used below to pick the alpha.
                pts.add(new float[]{(float) (cx + a[0]), (float) (cz + a[1]), ring});
                pts.add(new float[]{(float) (cx + b[0]), (float) (cz + b[1]), ring});
            }
        }
        // Two vertices per segment, 72 segments per ring: one ring gives 144 vertices, two rings
        // give 288.
        float[] pos = new float[pts.size() * 3];
        float[] col = new float[pts.size() * 4];
        float[] tc = toolColor(s.effectiveTool());
        for (int k = 0; k < pts.size(); k++) {
            float[] p = pts.get(k);
            double x = p[0], z = p[1];
            // on existing terrain the ring follows the surface, elsewhere the hit height
            boolean inside = Math.abs(x) <= t.size / 2.0 && Math.abs(z) <= t.size / 2.0
                    && TerrainBrush.presentAt(t, x, z);
            float y = inside ? t.heightAt(x, z) : (float) brushHit[1];
            pos[k * 3] = (float) x;
            // The lift grows with brush size, e.g. size 50 gives 0.4 + 0.2 = 0.6 units above the
            // surface.
            pos[k * 3 + 1] = y + 0.4f + (float) (s.size * 0.004); // always above the mesh
            pos[k * 3 + 2] = (float) z;
            // The outer ring is drawn brighter than the falloff ring.
            float a = p[2] == 0 ? 0.95f : 0.45f; // full ring brighter, edge ring dim
            col[k * 4] = tc[0]; col[k * 4 + 1] = tc[1]; col[k * 4 + 2] = tc[2]; col[k * 4 + 3] = a;
        }
        com.jme3.scene.Mesh m = new com.jme3.scene.Mesh();
        m.setMode(com.jme3.scene.Mesh.Mode.Lines);
        m.setBuffer(com.jme3.scene.VertexBuffer.Type.Position, 3,
                com.jme3.util.BufferUtils.createFloatBuffer(pos));
        m.setBuffer(com.jme3.scene.VertexBuffer.Type.Color, 4,
                com.jme3.util.BufferUtils.createFloatBuffer(col));
        m.updateBound();
        m.updateCounts();
        brushCursor.setMesh(m);
        if (brushCursor.getParent() == null) overlayRoot.attachChild(brushCursor);
    }

    private static double[] outline(TerrainBrush.Settings s, double R, double u) {
        if (s.shape != TerrainBrush.Shape.CUBE) {
            double a = u * Math.PI * 2;
            return new double[]{Math.cos(a) * R, Math.sin(a) * R};
        }
        // square perimeter, walked side by side, rotated by brush.rotation
        double side = u * 4;
        // u runs from 0 to 1 around the square; e.g. u 0.375 gives side 1.5, so k = 1, f = 0.5,
        // which is the midpoint between (R,-R) and (R,R), i.e. (R,0).
        double f = side - Math.floor(side);
        // The % 4 wraps u = 1.0, used for the last segment's end point, back to corner 0 so the
        // outline closes.
        int k = (int) Math.floor(side) % 4;
        double[][] c = {{-R, -R}, {R, -R}, {R, R}, {-R, R}};
        double x = c[k][0] + (c[(k + 1) % 4][0] - c[k][0]) * f;
        double z = c[k][1] + (c[(k + 1) % 4][1] - c[k][1]) * f;
        double rr = Math.toRadians(s.rotation);
        double cs = Math.cos(rr), sn = Math.sin(rr);
        // Standard 2D rotation of the square point by s.rotation degrees.
        return new double[]{x * cs - z * sn, x * sn + z * cs};
    }

    private static float[] toolColor(TerrainBrush.Tool t) {
        return switch (t) {
            case RAISE, ADD -> new float[]{0.45f, 1f, 0.55f};
            case LOWER, REMOVE -> new float[]{1f, 0.45f, 0.4f};
            case WATER -> new float[]{0.4f, 0.75f, 1f};
            case PAINT -> new float[]{1f, 0.85f, 0.35f};
            default -> new float[]{1f, 1f, 1f};
        };
    }

    /** Undo/redo: swap an {@link TerrainBrush.Edit} with the live mesh. */
    public void swapTerrainEdit(TerrainBrush.Edit e, java.util.function.Consumer<TerrainBrush.Edit> done) {
        // Runs on the render thread, where the terrain mesh lives; without a terrain the callback
        // is never called.
        enqueue(() -> {
            TerrainData t = currentTerrain;
            if (t == null) return;
            // only the swapped area is re-uploaded
            int[] r = TerrainBrush.emptyRect();
            // Swap writes the stored samples into the live terrain and returns an edit holding the
            // samples it replaced.
            TerrainBrush.Edit inv = TerrainBrush.swap(t, e, r);
            t.computeRange();
            if (terrainRenderer != null) terrainRenderer.invalidate(r);
            // The inverse edit goes back on the EDT, so the caller can store it for the opposite
            // undo or redo step.
            SwingUtilities.invokeLater(() -> done.accept(inv));
        });
    }

    /** Synchronous copy of the current terrain, or null. */
    public TerrainData terrainSnapshot() {
        try {
            // Blocks the calling thread until the render thread makes the copy; a timeout or any
            // other failure yields null.
            return enqueue(() -> currentTerrain == null ? null : currentTerrain.copy())
                    .get(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) { return null; }
    }

    // === Object sync (Swing -> render thread, async) ===

    /** Project dir for library model paths; call before {@link #setObjects}. */
    public void setProjectRoot(File dir) {
        projectDir = dir;
        // Stored for initObjects in case the scene objects do not exist yet.
        enqueue(() -> { if (objects != null) objects.setProjectRoot(dir); });
    }

    /** Replace the scene content with copies (called after every project mutation). */
    public void setObjects(java.util.List<MapObject> copies) {
        enqueue(() -> {
            // never clobber an in-flight gizmo drag: the echo of the dragged
            // object would snap it back to the pre-drag transform
            if (objects != null && !gizmo.dragging()) objects.sync(copies);
        });
    }

    /** Mirror the editor selection into the 3D view. */
    public void setObjectSelection(java.util.Collection<String> ids) {
        // The ids are copied before queueing, so later changes to the caller's collection do not
        // reach the render thread.
        java.util.List<String> l = new java.util.ArrayList<>(ids);
        enqueue(() -> { if (objects != null) objects.setSelection(l); });
    }

    /** Viewer-local gizmo mode (NOT data). */
    public void setTool(ObjectGizmo.Tool t) { enqueue(() -> { if (gizmo != null) gizmo.setTool(t); }); }

    /** Viewer-local gizmo space toggle: false = world axes, true = the object's own frame. */
    public void setLocalAxes(boolean on) { enqueue(() -> { if (gizmo != null) gizmo.setLocalAxes(on); }); }

    /** Editor-supplied base-part picker. */
    public void setBasePicker(java.util.function.Function<Ray, Object> p) { basePicker = p; }

    /** Editor-supplied base-part object builder (see {@link ObjectScene#setBasePartBuilder}). */
    public void setBasePartBuilder(java.util.function.Function<MapObject, com.jme3.scene.Spatial> b) {
        enqueue(() -> { if (objects != null) objects.setBasePartBuilder(b); });
    }

    /** Bounds of a library model, computed on the render thread. */
    public double[] modelBounds(String rel) throws Exception {
        // Waits up to 60 s; a timeout or failure is thrown to the caller.
        return enqueue(() -> objects == null ? null : objects.modelBounds(rel))
                .get(60, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Asset changed on disk - drop the stale copy so the next sync re-reads it. */
    public void forgetFile(String rel) { enqueue(() -> { if (objects != null) objects.forgetFile(rel); }); }

    /** "Place at camera position": ground point under the orbit target + current distance. */
    public double[] placementPoint() {
        try {
            return enqueue(() -> {
                Vector3f t = ctrl == null ? new Vector3f() : ctrl.getTarget();
                // on terrain: the surface or the water level, whichever is higher
                TerrainData td = currentTerrain;
                // -1e9 keeps a missing water level from ever winning the max.
                float y = td != null ? (float) Math.max(td.heightAt(t.x, t.z),
                        td.hasWater ? td.waterLevel : -1e9)
                        // with a base: ground level 0
                        : (currentBase != null ? 0f : t.y);
                return new double[]{t.x, y, t.z, ctrl == null ? 30 : ctrl.getDist()};
            }).get(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) { return new double[]{0, 0, 0, 30}; }
    }

    /**
     * Frame a scene-space AABB (x0,y0,z0,x1,y1,z1), keeping the current yaw.
     */
    public void frameBox(double[] b) {
        if (b == null) return;
        enqueue(() -> {
            if (ctrl == null) return;
            // The centre of the box; the distance follows from its diagonal below.
            Vector3f c = new Vector3f((float) (b[0] + b[3]) / 2, (float) (b[1] + b[4]) / 2,
                    (float) (b[2] + b[5]) / 2);
            // r is half the box diagonal, at least 1; e.g. a 10 x 10 x 10 box gives r of about
            // 8.66 and a camera distance of about 22.5.
            double r = Math.max(1, Math.sqrt(Math.pow(b[3] - b[0], 2) + Math.pow(b[4] - b[1], 2)
                    + Math.pow(b[5] - b[2], 2)) / 2);
            // The distance is at least 4 and the pitch at least 15 degrees, so the view never
            // drops below the horizon while framing.
            ctrl.setState(c, Math.max(4, r * 2.6), ctrl.getYawDeg(), Math.max(15, ctrl.getPitchDeg()));
        });
    }

    private void applySky() {
        viewPort.setBackgroundColor(toColor(skyRgb, 1f));
        if (objects != null) objects.setSkyColor(toColor(skyRgb, 1f));
    }

    private static ColorRGBA toColor(int rgb, float a) {
        // Unpacks 0xRRGGBB; e.g. 0xFF8000 becomes (1.0, about 0.502, 0.0).
        return new ColorRGBA(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                (rgb & 0xFF) / 255f, a);
    }

    private static float luminance(int rgb) {
        // Weighted brightness from 0 to 1; e.g. 0x808080 gives 128/255, about 0.502, which counts
        // as a light sky.
        return (0.299f * ((rgb >> 16) & 0xFF) + 0.587f * ((rgb >> 8) & 0xFF)
                + 0.114f * (rgb & 0xFF)) / 255f;
    }

    /**
     * Rebuild grid + world axes for the current size/cells.
     * The grid spans cells*size x cells*size and the axes cross at the scene origin.
     */
    private void rebuildHelpers() {
        if (gridGeom != null) gridGeom.removeFromParent();
        if (axesGeom != null) axesGeom.removeFromParent();
        // E.g. a cell size of 1 with 200 cells gives half = 100, a grid 200 units across.
        double half = gridSize * gridCells / 2.0;
        // grid lines adapt to the sky: dark lines on a light sky, light lines on a dark one
        boolean lightSky = luminance(skyRgb) > 0.5f;
        gridGeom = new com.jme3.scene.Geometry("m3d-grid", gridMesh(gridSize, gridCells, lightSky));
        gridGeom.setMaterial(lineMaterial(1f));
        gridGeom.setQueueBucket(com.jme3.renderer.queue.RenderQueue.Bucket.Transparent);
        // axes in one mesh, thicker lines so they read at a distance
        axesGeom = new com.jme3.scene.Geometry("m3d-axes",
                axesMesh((float) half, (float) Math.max(5, half * 0.35)));
        axesGeom.setMaterial(lineMaterial(2.5f));
        axesGeom.setQueueBucket(com.jme3.renderer.queue.RenderQueue.Bucket.Transparent);

        if (gridVisible) helpers.attachChild(gridGeom);
        if (axesVisible) helpers.attachChild(axesGeom);

        // far plane sized to the scene (terrain can be far larger than the grid)
        TerrainData t = currentTerrain;
        // The extent is the larger of the grid width and the terrain reach, so clearing the
        // terrain shrinks it back to the grid.
        if (ctrl != null) ctrl.setSceneExtent(Math.max(half * 2,
                t == null ? 0 : t.size * 1.5 + t.maxH));
    }

    private com.jme3.material.Material lineMaterial(float width) {
        com.jme3.material.Material m = new com.jme3.material.Material(
                assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        m.setBoolean("VertexColor", true);
        com.jme3.material.RenderState rs = m.getAdditionalRenderState();
        rs.setBlendMode(com.jme3.material.RenderState.BlendMode.Alpha);
        rs.setDepthWrite(false);
        rs.setLineWidth(width);
        return m;
    }

    /** Grid in the XZ plane at y=0: dim minors, brighter major every 10, no line on the axes. */
    static com.jme3.scene.Mesh gridMesh(double cell, int cells, boolean lightSky) {
        // At least two cells and an even count, so a line falls exactly on zero; e.g. 5 cells
        // become 6.
        int n = Math.max(2, cells);
        if (n % 2 != 0) n++;
        float half = (float) (cell * n / 2.0);
        // n + 1 lines in each of two directions; each line has 2 vertices of 3 position floats and
        // 4 colour floats.
        int lines = (n + 1) * 2;
        float[] pos = new float[lines * 2 * 3];
        float[] col = new float[lines * 2 * 4];
        int p = 0, c = 0;
        // line shade and alpha follow the sky so the grid stays faint but visible
        float base = lightSky ? 0.10f : 0.92f;
        float minorA = lightSky ? 0.16f : 0.12f;
        float majorA = lightSky ? 0.38f : 0.30f;
        for (int i = 0; i <= n; i++) {
            int k = i - n / 2;
            float v = (float) (k * cell);
            float a;
            // The zero lines are invisible because the world axes are drawn there.
            if (k == 0) a = 0f; // the world axes mark the zero lines
            else a = (k % 10 == 0) ? majorA : minorA;
            // line along Z at x=v, and along X at z=v
            float[][] seg = {{v, 0, -half, v, 0, half}, {-half, 0, v, half, 0, v}};
            for (float[] s : seg) {
                for (int q = 0; q < 6; q++) pos[p++] = s[q];
                for (int e = 0; e < 2; e++) {
                    col[c++] = base; col[c++] = base; col[c++] = base; col[c++] = a;
                }
            }
        }
        com.jme3.scene.Mesh m = new com.jme3.scene.Mesh();
        m.setMode(com.jme3.scene.Mesh.Mode.Lines);
        m.setBuffer(com.jme3.scene.VertexBuffer.Type.Position, 3,
                com.jme3.util.BufferUtils.createFloatBuffer(pos));
        m.setBuffer(com.jme3.scene.VertexBuffer.Type.Color, 4,
                com.jme3.util.BufferUtils.createFloatBuffer(col));
        m.updateBound();
        m.updateCounts();
        return m;
    }

    /** World axes: ground plane XZ (red=X, blue=Z), height Y (green). */
    static com.jme3.scene.Mesh axesMesh(float half, float up) {
        float[] pos = {
                -half, 0, 0, half, 0, 0,   // X (red)
                0, 0, -half, 0, 0, half,   // Z (blue)
                0, 0, 0, 0, up, 0};        // Y (green) - up from origin
        float[] col = {
                0.90f, 0.25f, 0.25f, 0.9f, 0.90f, 0.25f, 0.25f, 0.9f,
                0.25f, 0.45f, 0.95f, 0.9f, 0.25f, 0.45f, 0.95f, 0.9f,
                0.30f, 0.80f, 0.35f, 0.9f, 0.30f, 0.80f, 0.35f, 0.9f};
        com.jme3.scene.Mesh m = new com.jme3.scene.Mesh();
        m.setMode(com.jme3.scene.Mesh.Mode.Lines);
        m.setBuffer(com.jme3.scene.VertexBuffer.Type.Position, 3,
                com.jme3.util.BufferUtils.createFloatBuffer(pos));
        m.setBuffer(com.jme3.scene.VertexBuffer.Type.Color, 4,
                com.jme3.util.BufferUtils.createFloatBuffer(col));
        m.updateBound();
        m.updateCounts();
        return m;
    }

    private void buildGizmo() {
        // The gizmo camera is a copy, so its viewport and frustum changes never touch the main
        // camera.
        gizmoCam = cam.clone();
        gizmoVp = renderManager.createPostView("m3d-gizmo-view", gizmoCam);
        gizmoVp.setClearFlags(false, true, false); // keep the 3D scene, clear depth only
        addGizmoArrow(Vector3f.UNIT_X, new ColorRGBA(0.95f, 0.3f, 0.3f, 1));
        addGizmoArrow(Vector3f.UNIT_Y, new ColorRGBA(0.35f, 0.85f, 0.4f, 1));
        addGizmoArrow(Vector3f.UNIT_Z, new ColorRGBA(0.3f, 0.5f, 1f, 1));
        gizmoVp.attachScene(gizmoRoot);
        layoutGizmo();
    }

    private void addGizmoArrow(Vector3f dir, ColorRGBA c) {
        com.jme3.scene.Geometry g = new com.jme3.scene.Geometry("gizmo-axis",
                new com.jme3.scene.debug.Arrow(dir.mult(1f)));
        com.jme3.material.Material m = new com.jme3.material.Material(
                assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        m.setColor("Color", c);
        m.getAdditionalRenderState().setLineWidth(3f);
        g.setMaterial(m);
        gizmoRoot.attachChild(g);
    }

    /** Corner viewport rect, normalized: bottom-left, {@value GIZMO_PX}px + 10px margin. */
    private void layoutGizmo() {
        // Clamped to 1 so the fractions below never divide by zero before the canvas has a size.
        int w = Math.max(1, cam.getWidth()), h = Math.max(1, cam.getHeight());
        // The layout is recomputed only when the canvas size changes.
        if (w == lastW && h == lastH) return;
        lastW = w;
        lastH = h;
        gizmoCam.resize(w, h, true);
        float margin = 10f;
        // Viewport fractions for a 96 px box with a 10 px margin; e.g. width 800 spans 10/800 =
        // 0.0125 to 106/800 = 0.1325, which is 96 px.
        float fw = Math.min(1f, (GIZMO_PX + margin) / w);
        float fh = Math.min(1f, (GIZMO_PX + margin) / h);
        gizmoCam.setViewPort(margin / w, fw, margin / h, fh);
        // Aspect 1 matches the square pixel box set above.
        gizmoCam.setFrustumPerspective(30f, 1f, 0.1f, 20f);
    }

    private void updateGizmo() {
        layoutGizmo();
        Vector3f dir = cam.getDirection();
        // The arrows have length 1 at the origin; placing the gizmo camera 4.2 units back along
        // the view direction keeps them within its 0.1 to 20 depth range.
        gizmoCam.setLocation(dir.mult(-4.2f)); // looks at the origin with the main camera's rotation
        gizmoCam.setRotation(cam.getRotation());
        gizmoRoot.updateLogicalState(0);
        gizmoRoot.updateGeometricState();
    }

    public void setSkyColor(int rgb) {
        // Brightness is compared on the calling thread between the old and new colour, so the
        // queued task knows whether the threshold was crossed.
        boolean wasLight = luminance(skyRgb) > 0.5f;
        skyRgb = rgb;
        boolean light = luminance(rgb) > 0.5f;
        enqueue(() -> {
            applySky();
            // grid lines flip dark<->light with the sky; rebuild only on the crossing
            if (wasLight != light) rebuildHelpers();
        });
    }

    public void setGridVisible(boolean v) {
        gridVisible = v;
        enqueue(() -> {
            if (gridGeom == null) return;
            if (v) helpers.attachChild(gridGeom); else gridGeom.removeFromParent();
        });
    }

    public void setAxesVisible(boolean v) {
        axesVisible = v;
        enqueue(() -> {
            if (axesGeom == null) return;
            if (v) helpers.attachChild(axesGeom); else axesGeom.removeFromParent();
        });
    }

    public void setGrid(double cellMeters, int cells) {
        gridSize = cellMeters;
        gridCells = cells;
        // A full rebuild is needed because grid size feeds both meshes and the far plane.
        enqueue(this::rebuildHelpers);
    }

    /** Free-cam base speed in km/h (default 60). */
    public void setFlySpeedKmh(double kmh) {
        flyKmh = kmh;
        enqueue(() -> { if (ctrl != null) ctrl.setFlySpeedKmh(kmh); });
    }

    private volatile double flyKmh = 60.0;

    /** Reset the camera (runs on the render thread). */
    public void resetCamera() { enqueue(() -> { if (ctrl != null) ctrl.reset(); }); }

    public void topView() { enqueue(() -> { if (ctrl != null) ctrl.topView(); }); }

    public void focusOrigin() { enqueue(() -> { if (ctrl != null) ctrl.focusOrigin(); }); }

    /**
     * Resize the camera to the canvas size on the next render tick.
     */
    public void notifyResize(int w, int h) {
        // Zero sizes are ignored so a minimized or hidden canvas never produces an empty camera.
        enqueue(() -> { if (cam != null && w > 0 && h > 0) cam.resize(w, h, true); });
    }

    /** Swing lost input ownership: drop held navigation state. */
    public void releaseInput() { enqueue(() -> { if (ctrl != null) ctrl.releaseInput(); }); }

    public void setWorldBase(WorldBase wb, Map3DProject p) {
        // read the project on the calling thread, apply on the render thread
        double detail = p.lodDetailM, mid = p.lodMidM, far = p.lodFarM;
        boolean showB = p.showBuildings, showG = p.showGround;
        String style = p.groundStyle;
        int px = p.groundDetailPx;
        enqueue(() -> {
            if (worldRenderer == null) worldRenderer = new WorldBaseRenderer(assetManager, renderManager, worldNode);
            worldRenderer.setDistances(detail, mid, far);
            worldRenderer.setShowBuildings(showB);
            worldRenderer.setBase(wb);
            currentBase = wb;
            // A new base starts with no parts hidden, so the hidden set is reset to match.
            hiddenApplied = new java.util.HashSet<>();
            if (objects != null) objects.syncBaseProxy(baseProxy());
            groundStyleApplied = null; // force the ground to reconfigure for the new base
            groundPx = px;
            applyGround(showG, style);
            double[] b = wb.bounds();
            // Bounds are (xmin, zmin, xmax, zmax); e.g. (-500,-300,700,400) gives 1200 + 2 * 700 =
            // 2600.
            if (b != null && ctrl != null) ctrl.setSceneExtent(
                    Math.max(b[2] - b[0], b[3] - b[1]) + 2 * Math.max(Math.abs(b[0]), Math.abs(b[2])));
        });
    }

    /**
     * Camera in the base's local space. The georeference wrapper ({@link #worldNode}) can
     * carry a transform; the base geometry is local, so it is updated against a view
     * expressed in its coordinates.
     */
    private Camera worldCamera() {
        // Fast path: with an identity wrapper the main camera is returned without copying.
        if (worldNode.getLocalTranslation().equals(Vector3f.ZERO)
                && worldNode.getLocalRotation().isIdentity()
                && worldNode.getLocalScale().equals(Vector3f.UNIT_XYZ))
            return cam; // identity wrapper -> the live camera is already in base space
        localCam.copyFrom(cam);
        // The inverse wrapper transform maps the live camera's position and orientation into
        // base-local space.
        com.jme3.math.Transform t = worldNode.getLocalTransform().invert();
        localCam.setLocation(t.transformVector(cam.getLocation(), null));
        localCam.setRotation(t.getRotation().mult(cam.getRotation()));
        // update() rebuilds the local camera's frustum and matrices after location and rotation
        // change.
        localCam.update();
        return localCam;
    }

    /** Project georeference: transform of the world wrapper node in engine space. */
    public void setBaseTransform(double[] pos, double[] rot, double[] scale) {
        enqueue(() -> {
            applyBaseTransform(pos, rot, scale);
            if (objects != null) objects.syncBaseProxy(baseProxy());
        });
    }

    /** Georeference applied to the wrapper node. Render thread only. */
    private void applyBaseTransform(double[] pos, double[] rot, double[] scale) {
        worldNode.setLocalTranslation((float) pos[0], (float) pos[1], (float) pos[2]);
        worldNode.setLocalRotation(new com.jme3.math.Quaternion(
                (float) rot[0], (float) rot[1], (float) rot[2], (float) rot[3]));
        worldNode.setLocalScale((float) scale[0], (float) scale[1], (float) scale[2]);
    }

    /** Pseudo-object synced into {@link ObjectScene} from the wrapper node + base footprint. */
    private MapObject baseProxy() {
        WorldBase wb = currentBase;
        if (wb == null || wb.bounds() == null) return null;
        double[] b = wb.bounds();
        MapObject o = new MapObject();
        o.id = "@base";
        o.kind = MapObject.Kind.BASE_PART;
        Vector3f t = worldNode.getLocalTranslation();
        com.jme3.math.Vector3f s = worldNode.getLocalScale();
        com.jme3.math.Quaternion q = worldNode.getLocalRotation();
        o.pos = new double[]{t.x, t.y, t.z};
        o.rot = new double[]{q.getX(), q.getY(), q.getZ(), q.getW()};
        o.scale = new double[]{s.x, s.y, s.z};
        // The vertical extent of the proxy box is fixed at -1 to 30; only the horizontal footprint
        // comes from the base.
        o.localBounds = new double[]{b[0], -1, b[1], b[2], 30, b[3]};
        return o;
    }

    /** User-hidden base parts. Empty => all visible. Only the footprints of
     *  parts whose visibility changed are invalidated. */
    public void setHiddenBaseParts(java.util.Collection<String> refs) {
        java.util.Set<String> now = new java.util.HashSet<>(refs);
        enqueue(() -> {
            WorldBase wb = currentBase;
            if (wb == null) return;
            java.util.Set<String> changed = new java.util.HashSet<>();
            // Parts already hidden and still hidden are left out, so only real visibility flips
            // invalidate footprints.
            for (String r : now) if (!wb.isHidden(r)) changed.add(r);  // shown -> hidden
            // Parts dropped from the hidden set become visible again and need their footprint
            // redrawn too.
            for (String r : hiddenApplied) if (!now.contains(r)) changed.add(r); // hidden -> shown
            // The changed set must be built before this call, because isHidden above still has to
            // answer from the previous hidden set.
            wb.setHiddenParts(now);
            hiddenApplied = now;
            if (worldRenderer != null)
                for (String r : changed) worldRenderer.invalidate(wb.partFootprint(r));
        });
    }

    /** Hidden parts last applied to the current base (render thread). */
    private java.util.Set<String> hiddenApplied = new java.util.HashSet<>();

    /** Base part or base surface hit. */
    public record BaseHit(Object pick, float distance) { }

    /** Base pick by raycast against the world node, render-thread only. */
    private Object pickBase(Ray ray) {
        WorldBase wb = currentBase;
        // Returns null while there is no base or the world node is not yet in the scene graph.
        if (wb == null || worldNode.getParent() == null) return null;
        CollisionResults res = new CollisionResults();
        try {
            worldNode.collideWith(ray, res);
        } catch (RuntimeException e) { return null; } // jME can throw on a pathological mesh
        if (res.size() == 0) return null;
        com.jme3.collision.CollisionResult c = res.getClosestCollision();
        // The contact point is mapped back through the georeference, because WorldBase.pick works
        // in base-local coordinates.
        Vector3f local = worldNode.getLocalTransform().transformInverseVector(c.getContactPoint(), null);
        WorldBase.Part part = null;
        try { part = wb.pick(local.x, local.y, local.z); }
        catch (RuntimeException ignored) { /* no part resolved */ }
        // no part -> the whole-base proxy
        return new BaseHit(part != null ? part : "@base", c.getDistance());
    }

    /** Drops both the base pipeline and the ground backdrop (on the render thread). */
    public void clearWorldBase() {
        enqueue(() -> {
            if (worldRenderer != null) worldRenderer.setBase(null);
            if (ground != null) ground.clear();
            if (groundPlane != null) { groundPlane.removeFromParent(); groundPlane = null; }
            currentBase = null;
            if (objects != null) objects.syncBaseProxy(null);
            groundStyleApplied = null;
        });
    }

    public void setBaseLod(double detail, double mid, double far) {
        enqueue(() -> { if (worldRenderer != null) worldRenderer.setDistances(detail, mid, far); });
    }

    public void setShowBuildings(boolean on) {
        enqueue(() -> { if (worldRenderer != null) worldRenderer.setShowBuildings(on); });
    }

    /** Ground visibility + tile style. Safe to call before any base is set. */
    public void setGround(boolean visible, String styleId, int detailPx) {
        enqueue(() -> { groundPx = detailPx; applyGround(visible, styleId); });
    }

    /** Render-thread only. */
    private void applyGround(boolean visible, String styleId) {
        // Visibility is recorded even without a base, so the ground update in simpleUpdate and a
        // later setWorldBase follow it.
        groundVisible = visible;
        WorldBase wb = currentBase;
        if (wb == null) return;
        if (visible) {
            if (groundNode.getParent() == null) worldNode.attachChild(groundNode);
        } else {
            groundNode.removeFromParent();
        }
        // Georeferenced base with tiles: imagery ground.
        // Otherwise a flat plane around the base footprint.
        boolean imagery = wb.hasOrigin() && !wb.groundTiles().isEmpty();
        if (!imagery && ground != null) { ground.clear(); ground = null; }
        if (imagery) {
            // the editor may override the base's own ground style
            String style = styleId != null && !styleId.isEmpty() ? styleId : wb.groundStyle();
            if (ground == null) ground = new WorldGround(assetManager, renderManager, groundNode);
            // Tiles are reconfigured only when the effective style changes; setWorldBase and
            // clearWorldBase null the stored style to force it.
            if (!style.equals(groundStyleApplied)) {
                ground.configure(wb.originLat(), wb.originLon(), wb.groundZoom(), wb.groundTiles(), style);
                groundStyleApplied = style;
            }
            if (groundPlane != null) { groundPlane.removeFromParent(); groundPlane = null; }
        } else if (groundPlane == null) {
            double[] b = wb.bounds();
            if (b == null) return;
            // 300 units of padding on every side of the base footprint.
            double pad = 300;
            groundPlane = new com.jme3.scene.Geometry("m3d-groundplane",
                    groundQuad(b[0] - pad, b[1] - pad, b[2] + pad, b[3] + pad));
            com.jme3.material.Material m = new com.jme3.material.Material(
                    assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
            m.setColor("Color", new ColorRGBA(0.42f, 0.47f, 0.38f, 1f)); // earth tone
            m.getAdditionalRenderState().setFaceCullMode(com.jme3.material.RenderState.FaceCullMode.Off);
            // push the plane's depth back so base faces lying on it win the depth test
            m.getAdditionalRenderState().setPolyOffset(1f, 40f);
            groundPlane.setMaterial(m);
            groundNode.attachChild(groundPlane);
        }
    }

    /** Flat fallback plane at y=0. */
    private static com.jme3.scene.Mesh groundQuad(double x0, double z0, double x1, double z1) {
        com.jme3.scene.Mesh m = new com.jme3.scene.Mesh();
        m.setBuffer(com.jme3.scene.VertexBuffer.Type.Position, 3,
                com.jme3.util.BufferUtils.createFloatBuffer(new float[]{
                        (float) x0, 0, (float) z0, (float) x1, 0, (float) z0,
                        (float) x1, 0, (float) z1, (float) x0, 0, (float) z1}));
        // Two triangles covering the quad; face culling is off on its material, so either winding
        // shows.
        m.setBuffer(com.jme3.scene.VertexBuffer.Type.Index, 3,
                com.jme3.util.BufferUtils.createShortBuffer(
                        (short) 0, (short) 2, (short) 1, (short) 0, (short) 3, (short) 2));
        m.updateBound();
        m.updateCounts();
        return m;
    }

    public void setTerrain(TerrainData t, int quality, boolean water) {
        enqueue(() -> {
            // Terrain is parented to baseNode, which carries no georeference transform.
            if (terrainRenderer == null) terrainRenderer = new TerrainRenderer(assetManager, renderManager, baseNode);
            terrainRenderer.setQuality(quality);
            terrainRenderer.setWaterVisible(water);
            terrainRenderer.setTerrain(t);
            currentTerrain = t;
            // far plane sized to the terrain
            if (ctrl != null) ctrl.setSceneExtent(t.size * 1.5 + t.maxH);
        });
    }

    public void clearTerrain() {
        enqueue(() -> {
            if (terrainRenderer != null) terrainRenderer.clear();
            currentTerrain = null;
            // The rebuild restores the far plane to the grid extent now that the terrain is gone.
            rebuildHelpers(); // terrain is off - far plane back to grid size
        });
    }

    public void setTerrainQuality(int q) {
        enqueue(() -> { if (terrainRenderer != null) terrainRenderer.setQuality(q); });
    }

    public void setTerrainWater(boolean on) {
        enqueue(() -> { if (terrainRenderer != null) terrainRenderer.setWaterVisible(on); });
    }

    /** Frame the loaded terrain: overview from above, or close to the highest sampled point. */
    public void frameTerrain(boolean close) {
        enqueue(() -> {
            TerrainData t = currentTerrain;
            if (t == null || ctrl == null) return;
            if (!close) {
                // The overview target height is the higher of the water level and the centre
                // height.
                float cy = (float) Math.max(t.waterLevel, t.heightAt(0, 0));
                ctrl.setState(new Vector3f(0, cy, 0), Math.max(200, t.size * 1.05), 30, 48);
            } else {
                // summit of a stride-sampled heightmap (cheap)
                int best = 0, vn = t.vn();
                // Every seventh sample is checked, a coarse but cheap search for the highest
                // point.
                for (int k = 0; k < t.h.length; k += 7) if (t.h[k] > t.h[best]) best = k;
                // A flat index becomes column best % vn and row best / vn, measured from the
                // terrain's -size/2 corner; e.g. vn 101 and best 250 give column 48, row 2.
                double x = -t.size / 2.0 + (best % vn) * t.cell();
                double z = -t.size / 2.0 + (best / vn) * t.cell();
                // The orbit target sits at 70 % of the peak height, with the distance at least 800
                // units.
                ctrl.setState(new Vector3f((float) x, (float) (t.h[best] * 0.7), (float) z),
                        Math.max(800, t.size * 0.20), 35, 18);
            }
        });
    }

    /**
     * Frame an area given as (xmin,zmin,xmax,zmax).
     * {@code close} - a low view from inside the area;
     * otherwise from high up.
     */
    public void frameArea(double[] b, boolean close) {
        if (b == null) return;
        enqueue(() -> {
            if (ctrl == null) return;
            double w = b[2] - b[0], h = b[3] - b[1];
            double size = Math.max(w, h);
            Vector3f c = new Vector3f((float) ((b[0] + b[2]) / 2), 0, (float) ((b[1] + b[3]) / 2));
            if (close) {
                // The close view distance is 8 % of the larger side, clamped to 120 through 600;
                // e.g. a side of 5000 gives 400.
                ctrl.setState(c, Math.max(120, Math.min(600, size * 0.08)), 35, 32);
            } else {
                // The far view distance is 95 % of the larger side, at least 60.
                ctrl.setState(c, Math.max(60, size * 0.95), 20, 58);
            }
        });
    }

    @Override
    public void simpleUpdate(float tpf) {
        if (ctrl == null) return;
        ctrl.update();
        // worldRenderer + ground work in the base's local space
        Camera wc = worldCamera();
        if (worldRenderer != null) worldRenderer.update(wc, tpf);
        if (terrainRenderer != null) terrainRenderer.update(cam, tpf);
        if (ground != null && groundVisible && currentBase != null)
            ground.update(wc, tpf, groundPx > 0 ? groundPx : WorldGround.defaultDetailPx());
        updateGizmo();
        updateBrush(tpf);
        // gizmo geometry is an overlay node - keep it transform-ready for pick raycasts
        if (objects != null) {
            // The gizmo and overlay are refreshed every frame so gizmo.hit raycasts see current
            // transforms.
            gizmo.update(cam, objects.selectedEntries());
            overlayRoot.updateLogicalState(tpf);
            overlayRoot.updateGeometricState();
        }
        notifyCamera();
        // Base and terrain stats share one half-second timer, and whichever branch fires resets
        // it.
        statsSince += tpf;
        if (statsSince >= 0.5f && worldRenderer != null && currentBase != null) {
            statsSince = 0;
            Listener l = listener;
            if (l != null) l.onBaseStats(worldRenderer.stats());
        }
        if (statsSince >= 0.5f && terrainRenderer != null && currentTerrain != null) {
            statsSince = 0;
            Listener l = listener;
            if (l != null) l.onTerrainStats(terrainRenderer.stats());
        }
    }

    @Override
    public void destroy() {
        try {
            if (worldRenderer != null) worldRenderer.shutdown();
            if (terrainRenderer != null) terrainRenderer.shutdown();
            if (ground != null) ground.clear();
        } catch (RuntimeException ignored) { }
        // Renderer shutdown and ground cleanup run first; a runtime error there does not stop the
        // engine teardown.
        super.destroy();
    }

    private void notifyCamera() {
        Listener l = listener;
        if (l == null) return;
        long now = System.nanoTime();
        // Throttle first: within 100 ms of the last notification nothing is compared or sent, so
        // at most ten updates per second reach the UI.
        if (now - lastCamNotifyNs < 100_000_000L) return; // <=10 Hz
        Vector3f t = ctrl.getTarget();
        float[] sig = {t.x, t.y, t.z, (float) ctrl.getDist(),
                (float) ctrl.getYawDeg(), (float) ctrl.getPitchDeg()};
        boolean same = true;
        for (int i = 0; i < sig.length; i++) {
            if (Math.abs(sig[i] - lastCamSig[i]) > 1e-4f) { same = false; break; }
        }
        // The zeroed signature and a zero timestamp mean nothing has been sent yet, so the first
        // call always notifies even when the camera sits exactly at the origin values.
        if (same && lastCamNotifyNs != 0) return;
        // The signature is stored only when a notification goes out, so small drifts add up until
        // they exceed 1e-4.
        System.arraycopy(sig, 0, lastCamSig, 0, sig.length);
        lastCamNotifyNs = now;
        Vector3f p = cam.getLocation();
        l.onCameraChanged(new double[]{p.x, p.y, p.z}, new double[]{t.x, t.y, t.z},
                ctrl.getDist(), ctrl.getYawDeg(), ctrl.getPitchDeg());
    }
}
