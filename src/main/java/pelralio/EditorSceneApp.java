package pelralio;

import com.jme3.app.FlyCamAppState;
import com.jme3.app.SimpleApplication;
import com.jme3.asset.plugins.FileLocator;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.input.MouseInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.light.Light;
import com.jme3.light.PointLight;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.post.FilterPostProcessor;
import com.jme3.post.filters.BloomFilter;
import com.jme3.post.filters.DepthOfFieldFilter;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.debug.WireBox;
import com.jme3.scene.mesh.IndexBuffer;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Quad;
import com.jme3.scene.shape.Sphere;
import com.jme3.shadow.DirectionalLightShadowFilter;
import com.jme3.system.AppSettings;
import com.jme3.texture.Texture;
import com.jme3.util.BufferUtils;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import runtime3d.EditorFlyCamera;

import ui.VJLang;
import ui.VJStats;

/**
 * 3D scene editor engine backed by jMonkeyEngine.
 *
 * <p><b>Thread model:</b> scene-graph changes run on the jME render thread. Public
 * mutators queue their work through {@link #enqueue(Runnable)}; the queue is drained
 * at the start of {@link #simpleUpdate(float)}.</p>
 */
public class EditorSceneApp extends SimpleApplication {

    // ── pending JME-thread tasks ─────────────────────────────────────────────
    private final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();

    // ── scene registries ──────────────────────────────────────────────────────
    private final Map<String, Node>            nodes    = new ConcurrentHashMap<>();
    /**
     * Keyed by the same id as nodes and lights. An id can briefly exist here without a node until
     * the queued build runs.
     */
    private final Map<String, SceneElement3D>  elements = new ConcurrentHashMap<>();
    private final Map<String, Light>           lights   = new ConcurrentHashMap<>();

    // ── ambient settings + lighting rigs ──────────────────────────────────────
    private final AmbientSettings ambientSettings = new AmbientSettings();
    private DirectionalLight      sunLight;
    private AmbientLight          ambientLight;
    private DirectionalLightShadowFilter shadowFilter;
    private static final int      SHADOW_SPLITS = 4;
    private static final float    SHADOW_LAMBDA = 0.55f;
    private FilterPostProcessor   fpp;
    private PixelationFilter      pixelationFilter;
    private Consumer<Void>        onAmbientChanged;

    // ── editor infra ─────────────────────────────────────────────────────────
    private Node              gridNode;
    private Node              selectionGizmo;
    private EditorFlyCamera   flyCamera;

    // ── gizmo ─────────────────────────────────────────────────────────────────
    private TransformGizmo            gizmo;
    private TransformGizmo.Axis       activeDragAxis   = TransformGizmo.Axis.NONE;
    /**
     * Non-null only between press and release of a gizmo or free drag; simpleUpdate uses it as the
     * "dragging" flag.
     */
    private Vector2f                  dragStartScreen  = null;
    /**
     * Holds position, scale or rotation depending on the gizmo mode at press time; null when no
     * drag is in progress.
     */
    private double[]                  dragStartObjValues = null; // transform snapshot at drag start
    private Geometry                  highlightOutline = null;   // yellow outline on selected object

    private volatile boolean      ready = false;
    /**
     * Read and written from both Swing and render threads without locking.
     */
    private String                selectedId = null;

    // Counted down once the engine has been destroyed, so callers can wait for it.
    private final java.util.concurrent.CountDownLatch destroyLatch = new java.util.concurrent.CountDownLatch(1);

    @Override
    public void destroy() {
        super.destroy();
        // Counted down after super.destroy() returns, so awaitDestroyed only reports true once jME
        // teardown has finished.
        destroyLatch.countDown();
    }

    /** Returns true if the engine thread exited within the timeout (ms). */
    public boolean awaitDestroyed(long timeoutMs) {
        // Returns false on timeout or interruption, and restores the interrupt flag so callers can
        // still see it.
        try { return destroyLatch.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }

    private long lastDebugLog = 0;

    // ── callbacks ─────────────────────────────────────────────────────────────
    private Consumer<SceneElement3D> onSelectionChanged;
    private Consumer<SceneElement3D> onElementCreated;
    private Consumer<SceneElement3D> onElementDeleted;
    private Consumer<SceneElement3D> onElementTransformed;

    // ── auto-save state ───────────────────────────────────────────────────────
    private File                     currentProjectRootForAutosave = null;
    private javax.swing.Timer        elementsAutosaveTimer = null;

    private void fireElementCreated(SceneElement3D el) {
        // Listener first, then autosave, so a listener's changes are included in the debounced
        // save.
        if (onElementCreated != null) onElementCreated.accept(el);
        scheduleElementsAutosave();
    }
    private void fireElementDeleted(SceneElement3D el) {
        if (onElementDeleted != null) onElementDeleted.accept(el);
        scheduleElementsAutosave();
    }
    private void fireElementTransformed(SceneElement3D el) {
        if (onElementTransformed != null) onElementTransformed.accept(el);
        scheduleElementsAutosave();
    }

    /**
     * Debounce: every call cancels the pending timer and starts a new 800 ms one-shot. Edits 300
     * ms apart therefore cause a single save, 800 ms after the last one. The save runs on the
     * Swing event thread and does nothing until a project root is set.
     */
    private void scheduleElementsAutosave() {
        if (currentProjectRootForAutosave == null) return;
        if (elementsAutosaveTimer != null) elementsAutosaveTimer.stop();
        // The lambda reads currentProjectRootForAutosave when the timer fires, not when it is
        // scheduled.
        elementsAutosaveTimer = new javax.swing.Timer(800, e -> saveAll(currentProjectRootForAutosave));
        elementsAutosaveTimer.setRepeats(false);
        elementsAutosaveTimer.start();
    }

    // ─────────────────────────────────────────────────────────────────────────

    private static final String MAP_CLICK = "Editor3D_Click";

    // ── public API ────────────────────────────────────────────────────────────

    public boolean isReady() { return ready; }

    /**
     * Replaces the base enqueue: every caller's work, not only this class's, now runs only when
     * simpleUpdate drains pendingTasks at the start of a frame.
     */
    @Override
    public void enqueue(Runnable r) { pendingTasks.add(r); }

    /** Switches the editor camera between fly mode and normal mode. */
    public void setFlyCameraMode(boolean fly) {
        if (flyCamera != null) flyCamera.setFlyMode(fly);
    }

    public boolean isFlyCameraMode() { return flyCamera != null && flyCamera.isFlyMode(); }

    /** True while a gizmo or free drag runs; the transformed callback then fires every frame. */
    public boolean isDragging() { return dragStartScreen != null; }

    /**
     * Makes the cursor visible and releases any mouse grab, on the jME thread.
     */
    public void ungrabMouse() {
        enqueue(() -> {
            inputManager.setCursorVisible(true);
            // Catches Throwable so a missing or uninitialized LWJGL Mouse class cannot abort the
            // queued task.
            try { org.lwjgl.input.Mouse.setGrabbed(false); } catch (Throwable ignore) {}
        });
    }

    // ── internal ──────────────────────────────────────────────────────────────

    private com.jme3.scene.Spatial    skyboxSpatial = null;
    private SceneFogFilter            fogFilter;
    private java.awt.Color            lastAppliedSkyColor = null;
    /**
     * Paired with lastAppliedSkyColor as a rebuild key in applyAmbientSettings.
     */
    private String                    lastAppliedSkyboxPath = null;
    private BloomFilter               bloomFilter;
    private DepthOfFieldFilter        dofFilter;
    /** Material of the gradient/texture sky sphere; null when a model skybox is used. */
    private com.jme3.material.Material skyMaterial;
    /** Cache key to avoid expensive sky-texture reloads every slider tick. */
    private java.awt.Color            lastAppliedGroundColor = null;
    /**
     * These last-applied keys decide in applyAmbientSettings whether the sky must be rebuilt.
     */
    private String                    lastAppliedSkyboxModelPath = null;
    /** Original texture coordinates per element id, before the UV transform is applied. */
    private final Map<String, float[]> originalUVsCache = new ConcurrentHashMap<>();

    // Cached env cube map built from skyColor/groundColor.
    private com.jme3.texture.TextureCubeMap cachedEnvCubeMap = null;
    private java.awt.Color cachedEnvSkyColor = null;
    private java.awt.Color cachedEnvGroundColor = null;

    @Override
    public void simpleInitApp() {
        // Replace jME's default fly camera with the editor camera.
        com.jme3.app.state.AppState fly = stateManager.getState(FlyCamAppState.class);
        // Detaching jME's default fly camera stops its mappings from competing with
        // EditorFlyCamera for the same mouse and keys.
        if (fly != null) stateManager.detach(fly);
        flyCamera = new EditorFlyCamera(cam, inputManager);
        flyCamera.registerWithInput();
        inputManager.setCursorVisible(true);
        // Keep the mouse ungrabbed so the cursor stays free.
        try { org.lwjgl.input.Mouse.setGrabbed(false); } catch (Throwable ignore) {}
        setDisplayStatView(false);
        setDisplayFps(false);
        // Keep running when the window loses focus.
        setPauseOnLostFocus(false);

        viewPort.setBackgroundColor(new ColorRGBA(0.08f, 0.08f, 0.12f, 1f));
        cam.setLocation(new Vector3f(8, 6, 8));
        cam.lookAt(Vector3f.ZERO, Vector3f.UNIT_Y);

        // ── ambient rig ──────────────────────────────────────────────────────
        sunLight = new DirectionalLight();
        sunLight.setDirection(toVec3(ambientSettings.computeSunDirectionVector()).normalizeLocal());
        sunLight.setColor(ColorRGBA.White.mult(1.2f));
        rootNode.addLight(sunLight);

        ambientLight = new AmbientLight();
        ambientLight.setColor(ColorRGBA.White.mult(ambientSettings.ambientLighting / 100f));
        rootNode.addLight(ambientLight);

        fpp = new FilterPostProcessor(assetManager);
        viewPort.addProcessor(fpp);

        // Filters run in the order they are added: shadow, fog, bloom, depth of field, then
        // pixelation.
        shadowFilter = new DirectionalLightShadowFilter(
                assetManager, shadowMapSizeFor(ambientSettings.shadowSmoothness), SHADOW_SPLITS);
        shadowFilter.setLight(sunLight);
        // The start-up shadow intensity follows shadowDarkness, but applyAmbientSettings later
        // pins it to 0.7.
        shadowFilter.setShadowIntensity(ambientSettings.shadowDarkness / 100f);
        // Edge filtering grows smoother with shadowSmoothness. PCF8 = best quality.
        shadowFilter.setEdgeFilteringMode(edgeModeFor(ambientSettings.shadowSmoothness));
        shadowFilter.setLambda(SHADOW_LAMBDA);
        // Stabilization removes shadow "swimming" as the camera moves.
        shadowFilter.setEnabledStabilization(true);
        shadowFilter.setRenderBackFacesShadows(true);
        shadowFilter.setEnabled(ambientSettings.shadowsEnabled);
        fpp.addFilter(shadowFilter);

        // Pixelization filter, sized from the ambient settings.
        pixelationFilter = new PixelationFilter(ambientSettings.pixelizationLevel);

        // Fog filter drawn over the final scene.
        fogFilter = new SceneFogFilter();
        applyFogSettings();
        fpp.addFilter(fogFilter);

        // Bloom (glow) filter.
        bloomFilter = new BloomFilter(BloomFilter.GlowMode.Objects);
        applyBloomSettings();
        fpp.addFilter(bloomFilter);

        // Depth of field / blur filter.
        dofFilter = new DepthOfFieldFilter();
        applyDofSettings();
        fpp.addFilter(dofFilter);

        // Pixelation last, so the finished image is drawn in blocks.
        fpp.addFilter(pixelationFilter);

        // ── custom sky (gradient or textured sphere) ───────────────────────
        rebuildSkybox();

        buildGrid();

        // ── gizmo ─────────────────────────────────────────────────────────
        gizmo = new TransformGizmo(assetManager, rootNode);
        gizmo.setVisible(false);

        // ── mouse drag for gizmo ──────────────────────────────────────────
        inputManager.addMapping(MAP_DRAG, new MouseButtonTrigger(MouseInput.BUTTON_LEFT));
        // One listener gets both edges of the left button: press starts a gizmo drag, free drag,
        // pick or erase, and release always ends the drag.
        inputManager.addListener((ActionListener) (name, isPressed, tpf) -> {
            if (!name.equals(MAP_DRAG)) return;
            if (isPressed) startDrag();
            else           endDrag();
        }, MAP_DRAG);

        // Set last, so isReady() only turns true after every filter, the sky, the grid and the
        // gizmo exist.
        ready = true;
    }

    private static final String MAP_DRAG = "Editor3D_Drag";

    // ── bloom & DoF helpers ──────────────────────────────────────────────────

    private void applyBloomSettings() {
        bloomFilter.setEnabled(ambientSettings.bloomEnabled);
        // Map the user "threshold" (0..1) into the exposure power domain (1..6).
        bloomFilter.setBloomIntensity(ambientSettings.bloomIntensity);
        // Maps threshold 0..1 onto exposure power 1..6: 0 → 1, 0.5 → 3.5, 1 → 6.
        bloomFilter.setExposurePower(ambientSettings.bloomThreshold * 5f + 1f);
        bloomFilter.setDownSamplingFactor(2f);
    }

    private void applyDofSettings() {
        dofFilter.setEnabled(ambientSettings.dofEnabled);
        dofFilter.setFocusDistance(ambientSettings.dofFocusDistance);
        dofFilter.setFocusRange(ambientSettings.dofFocusRange);
        dofFilter.setBlurScale(ambientSettings.dofBlurScale);
    }

    /** Called on mouse-down. Decides: gizmo drag OR click-pick. */
    private void startDrag() {
        Vector2f click2d = inputManager.getCursorPosition();

        // Eraser mode takes priority: erase a hole into the selected mesh.
        if (eraserActive) { doErase(click2d); return; }

        Ray ray = screenPointToRay(click2d);

        // Outside DRAG mode the gizmo is shown: test its axes first.
        if (gizmo.getMode() != TransformGizmo.Mode.DRAG && selectedId != null) {
            TransformGizmo.Axis axis = gizmo.pickAxis(ray);
            if (axis != TransformGizmo.Axis.NONE) {
                activeDragAxis  = axis;
                gizmo.setDraggedAxis(axis);
                dragStartScreen = click2d.clone();
                SceneElement3D el = elements.get(selectedId);
                // The snapshot layout depends on the mode at press time. endDrag reads the "after"
                // values by the mode at release time, so the two arrays only match if the mode
                // does not change mid-drag.
                dragStartObjValues = switch (gizmo.getMode()) {
                    case MOVE   -> new double[]{el.x, el.y, el.z};
                    case SCALE  -> new double[]{el.sx, el.sy, el.sz};
                    case ROTATE -> new double[]{el.rx, el.ry, el.rz};
                    default     -> null;
                };
                // Returning here keeps a gizmo grab from also re-selecting whatever lies behind
                // the handle.
                return;   // don't pick objects in world while dragging
            }
        }

        // DRAG mode: pick under the cursor and start a free drag on the hit object.
        if (gizmo.getMode() == TransformGizmo.Mode.DRAG) {
            pickAtCursor();
            if (selectedId != null) {
                // Start free drag
                activeDragAxis = TransformGizmo.Axis.NONE;
                dragStartScreen = click2d.clone();
                SceneElement3D el = elements.get(selectedId);
                dragStartObjValues = new double[]{el.x, el.y, el.z};
                // From now on, simpleUpdate moves the element by projecting screen motion onto the
                // camera plane rather than along an axis.
                draggingFree = true;
            }
            return;
        }

        // Normal pick (MOVE/SCALE/ROTATE mode) — hit an object to select it.
        pickAtCursor();
    }

    private boolean draggingFree = false;  // free drag in DRAG mode

    private void endDrag() {
        activeDragAxis = TransformGizmo.Axis.NONE;
        gizmo.setDraggedAxis(TransformGizmo.Axis.NONE);
        draggingFree    = false;
        dragStartScreen = null;
        // Record the transform as a single undo entry (before vs after the drag).
        if (selectedId != null && dragStartObjValues != null) {
            SceneElement3D el = elements.get(selectedId);
            if (el != null) {
                double[] after = switch (gizmo.getMode()) {
                    case MOVE   -> new double[]{el.x, el.y, el.z};
                    case SCALE  -> new double[]{el.sx, el.sy, el.sz};
                    case ROTATE -> new double[]{el.rx, el.ry, el.rz};
                    default     -> new double[]{el.x, el.y, el.z};
                };
                pushTransformUndo(selectedId, dragStartObjValues, after, gizmo.getMode());
            }
            fireElementTransformed(elements.get(selectedId));
        }
        dragStartObjValues = null;
    }

    private void applyFogSettings() {
        // fogEnabled follows the fog target.
        ambientSettings.fogEnabled = ambientSettings.fogTarget != AmbientSettings.FogTarget.OFF;
        // Must follow the fogEnabled assignment above, because OFF is the only target that
        // disables the filter.
        fogFilter.setEnabled(ambientSettings.fogEnabled);
        fogFilter.setFogColor(colorToRGBA(ambientSettings.fogColor));
        if (ambientSettings.fogMode == AmbientSettings.FogMode.LINEAR) {
            // LINEAR: end distance with a fixed density.
            fogFilter.setFogDistance(ambientSettings.fogEndDistance);
            // In LINEAR mode density is pinned to 2.0, so the user's density only matters in
            // exponential mode.
            fogFilter.setFogDensity(2.0f);
        } else {
            // EXPONENTIAL: end distance with the user's density.
            fogFilter.setFogDistance(ambientSettings.fogEndDistance);
            fogFilter.setFogDensity(ambientSettings.fogDensity);
        }
        // Tint the sky sphere with the fog as well.
        applyFogToSky();
    }

    private void applyFogToSky() {
        // Model skyboxes have no sky material, so fog-on-sky only applies to the gradient sphere.
        if (skyMaterial == null) return;
        boolean fogOnSky = ambientSettings.fogTarget == AmbientSettings.FogTarget.OBJECTS_AND_SKY;
        try {
            skyMaterial.setFloat("FogEnabled", fogOnSky ? 1f : 0f);
            skyMaterial.setVector4("FogColor", colorToVec4(ambientSettings.fogColor));
            // Effective opacity of the haze at the sky sphere radius. A larger end-distance
            // gives fainter haze, normalized by 300.
            float distanceFactor = clamp01(1f - (ambientSettings.fogEndDistance / 300f));
            float densityFactor  = clamp01(ambientSettings.fogDensity / 5.0f);
            // skyAmount stays within 0.05..0.55. With end 150 and density 1: max(0.5, 0.2) = 0.5,
            // so 0.05 + 0.25 = 0.3.
            float skyAmount = 0.05f + 0.5f * Math.max(distanceFactor, densityFactor);
            skyMaterial.setFloat("FogSkyAmount", skyAmount);
        } catch (IllegalArgumentException e) {
            System.err.println(VJLang.t("diag.skybox.materialdef.fog") + e.getMessage()
                    + VJLang.t("diag.skybox.rebuild.hint"));
        }
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Rebuilds the sky from the current ambientSettings: a model skybox if one is set
     * and loads, otherwise a gradient sphere, optionally textured (skyboxTexturePath).
     * Runs on the JME thread.
     */
    private void rebuildSkybox() {
        // Tear down the previous sky geometry (if any).
        if (skyboxSpatial != null) {
            skyboxSpatial.removeFromParent();
            skyboxSpatial = null;
        }

        // Priority 1: custom skybox model (glb/gltf/obj/fbx). If it fails to load,
        // fall back to the gradient sphere.
        if (ambientSettings.skyboxModelPath != null) {
            Spatial model = loadSkyboxModel(ambientSettings.skyboxModelPath);
            if (model != null) {
                model.setLocalScale(ambientSettings.skyboxModelScale);
                applySkyboxModelRenderSettings(model);
                skyboxSpatial = model;
                rootNode.attachChild(skyboxSpatial);
                // No sky material for a model skybox.
                skyMaterial = null;
                // The gradient sphere is not built for a model skybox. Fog-on-sky then has no
                // material to update.
                return;
            }
            System.err.println(VJLang.t("diag.skybox.model.fallback"));
        }

        // A 500-unit sphere re-centered on the camera each frame. With culling off and no depth
        // writes in the Sky bucket, it always draws behind the scene.
        com.jme3.scene.shape.Sphere sphereShape = new com.jme3.scene.shape.Sphere(32, 32, 500f, false, false);
        Geometry skyGeom = new Geometry("custom-sky", sphereShape);

        skyMaterial = new com.jme3.material.Material(assetManager, "pelralio/Sky.j3md");
        skyMaterial.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        skyMaterial.getAdditionalRenderState().setDepthWrite(false);
        skyMaterial.setVector4("SkyColor",    colorToVec4(ambientSettings.skyColor));
        skyMaterial.setVector4("GroundColor", colorToVec4(ambientSettings.groundColor));
        // Tolerate a Sky.j3md without the horizon parameters.
        try {
            skyMaterial.setFloat("HorizonHeight", ambientSettings.horizonHeight);
            skyMaterial.setFloat("HorizonBlend",  ambientSettings.horizonBlend);
        } catch (IllegalArgumentException e) {
            System.err.println(VJLang.t("diag.skybox.materialdef.horizon") + e.getMessage()
                    + VJLang.t("diag.skybox.rebuild.hint"));
        }

        // A texture that is missing or fails to load leaves UseTexture at 0, so the gradient still
        // shows.
        if (ambientSettings.skyboxTexturePath != null) {
            File texFile = new File(ambientSettings.skyboxTexturePath);
            if (texFile.exists()) {
                try {
                    assetManager.registerLocator(texFile.getParentFile().getAbsolutePath(), FileLocator.class);
                    com.jme3.texture.Texture tex = assetManager.loadTexture(texFile.getName());
                    tex.setWrap(com.jme3.texture.Texture.WrapMode.Repeat);
                    skyMaterial.setTexture("SkyTexture", tex);
                    skyMaterial.setFloat("UseTexture", 1f);
                } catch (Exception e) {
                    System.err.println(VJLang.t("diag.skybox.texture.error") + e.getMessage());
                    skyMaterial.setFloat("UseTexture", 0f);
                }
            } else {
                skyMaterial.setFloat("UseTexture", 0f);
            }
        } else {
            skyMaterial.setFloat("UseTexture", 0f);
        }

        skyGeom.setMaterial(skyMaterial);
        skyGeom.setQueueBucket(RenderQueue.Bucket.Sky);
        skyGeom.setCullHint(Spatial.CullHint.Never);
        skyboxSpatial = skyGeom;
        rootNode.attachChild(skyboxSpatial);

        // Push the current fog settings onto the new sky instance.
        applyFogToSky();
    }

    /** Extensions accepted for custom skybox models. */
    private static final Set<String> SKYBOX_MODEL_EXTENSIONS = Set.of("glb", "gltf", "obj", "fbx");

    /**
     * Loads a skybox model from an absolute disk path. Registers the parent directory
     * as a FileLocator so jMonkeyEngine can resolve any sibling files the model
     * references via relative path. Returns null on missing file, unsupported format,
     * or loader error — caller then falls back to the gradient sky.
     */
    private Spatial loadSkyboxModel(String absolutePath) {
        // A missing file, an unsupported extension and a load failure all return null, and
        // rebuildSkybox then falls back to the gradient sphere.
        File file = new File(absolutePath);
        if (!file.exists()) {
            System.err.println(VJLang.t("diag.skybox.model.notfound") + absolutePath);
            return null;
        }
        String ext = extensionOf(file.getName());
        if (!SKYBOX_MODEL_EXTENSIONS.contains(ext)) {
            System.err.println(VJLang.t("diag.skybox.model.unsupported") + file.getName()
                    + VJLang.t("diag.skybox.model.hint") + ext + VJLang.t("diag.skybox.model.hint2"));
            return null;
        }
        try {
            // Register the model's own folder and its parent folder so referenced
            // files resolve.
            File parentDir = file.getParentFile();
            // Both the model's folder and its parent folder are registered so relative references
            // one level up also resolve. A file at a root has no grandparent.
            assetManager.registerLocator(parentDir.getAbsolutePath(), FileLocator.class);
            File grandParentDir = parentDir.getParentFile();
            if (grandParentDir != null) {
                assetManager.registerLocator(grandParentDir.getAbsolutePath(), FileLocator.class);
            }
            return assetManager.loadModel(file.getName());
        } catch (Exception e) {
            System.err.println(VJLang.t("diag.skybox.model.loaderror") + absolutePath + "': " + e.getMessage()
                    + VJLang.t("diag.skybox.model.loaderror.hint") + VJLang.t("diag.skybox.model.loaderror.hint2"));
            return null;
        }
    }

    private static String extensionOf(String fileName) {
        // Uses the last dot and lowercases: "Sky.GLB" gives "glb", "archive.tar.gz" gives "gz",
        // "README" gives "".
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
    }

    /**
     * Common render tweaks for model skyboxes: Sky bucket so everything renders behind the
     * scene, never culled, and on every geometry's material depth-write off and face
     * culling off so the skybox never occludes scene geometry.
     */
    private void applySkyboxModelRenderSettings(Spatial model) {
        model.setQueueBucket(RenderQueue.Bucket.Sky);
        model.setCullHint(Spatial.CullHint.Never);
        // Every Geometry inside the model is adjusted, because a loaded model can have many nested
        // materials.
        model.depthFirstTraversal(s -> {
            if (s instanceof Geometry g) {
                Material m = g.getMaterial();
                if (m != null) {
                    m.getAdditionalRenderState().setDepthWrite(false);
                    m.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
                }
            }
        });
    }

    /**
     * Alpha is always 1; the AWT color's alpha is ignored. colorToRGBA does the same.
     */
    private com.jme3.math.Vector4f colorToVec4(java.awt.Color c) {
        return new com.jme3.math.Vector4f(
                c.getRed()   / 255f,
                c.getGreen() / 255f,
                c.getBlue()  / 255f,
                1f);
    }

    private Geometry buildProceduralSky() {
        com.jme3.scene.shape.Sphere sphere = new com.jme3.scene.shape.Sphere(16, 16, 500f, false, true);
        Geometry sky = new Geometry("procedural-sky", sphere);
        com.jme3.material.Material mat = new com.jme3.material.Material(assetManager,
                "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", colorToRGBA(ambientSettings.skyColor));
        mat.getAdditionalRenderState().setFaceCullMode(com.jme3.material.RenderState.FaceCullMode.Front);
        sky.setMaterial(mat);
        sky.setQueueBucket(com.jme3.renderer.queue.RenderQueue.Bucket.Sky);
        sky.setCullHint(Spatial.CullHint.Never);
        return sky;
    }

    /**
     * The ray runs from the near plane (depth 0) toward the far plane (depth 1) through the given
     * pixel.
     */
    private Ray screenPointToRay(Vector2f screenPoint) {
        Vector3f origin = cam.getWorldCoordinates(screenPoint, 0f).clone();
        Vector3f dir    = cam.getWorldCoordinates(screenPoint, 1f).subtractLocal(origin).normalizeLocal();
        return new Ray(origin, dir);
    }

    @Override
    public void simpleUpdate(float tpf) {
        Runnable r;
        // Drains until the queue is empty, so tasks queued during the drain (including by a
        // running task) still run in this frame. FIFO order is relied on, for example by
        // duplicateElement's build-then-refresh sequence.
        while ((r = pendingTasks.poll()) != null) {
            // A failing task is printed and skipped; the tasks behind it still run.
            try { r.run(); } catch (Exception e) { e.printStackTrace(); }
        }

        long now = System.currentTimeMillis();
        if (now - lastDebugLog > 2000) {
            lastDebugLog = now;
        }

        // Broadcast current camera 3D pose to the listener at ~10 Hz.
        if (camera3DListener != null && now - lastCamera3DBroadcast > 100) {
            // Throttled to one call per 100 ms or more. The listener runs on the render thread.
            lastCamera3DBroadcast = now;
            Vector3f loc = cam.getLocation();
            Vector3f dir = cam.getDirection();
            camera3DListener.onCameraMoved(loc.x, loc.y, loc.z, dir.x, dir.y, dir.z);
        }

        // Sweep out camera markers for peers that stopped sending updates for 8 s.
        if (now - lastRemoteCameraSweep > 2000) {
            lastRemoteCameraSweep = now;
            // Iterator removal on a ConcurrentHashMap is allowed while iterating. A marker with no
            // last-seen entry is evicted at once.
            Iterator<Map.Entry<String, Node>> it = remoteCameraMarkers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Node> e = it.next();
                Long last = remoteCameraLastSeen.get(e.getKey());
                // Checked every 2 s against an 8 s silence limit, so a stale marker lingers for
                // between 8 and 10 s.
                if (last == null || now - last > 8000) {
                    e.getValue().removeFromParent();
                    it.remove();
                    remoteCameraLastSeen.remove(e.getKey());
                }
            }
        }

        // The gizmo is rescaled to the camera before updateGizmoPosition moves it this frame.
        gizmo.updateScreenScale(cam);
        applyCameraReflection();
        updateEraserPreview();

        // Keep custom sky locked to the camera so it never clips against near plane.
        // Also apply the yaw offset so the user can rotate the sky around the Y axis.
        if (skyboxSpatial != null) {
            // Re-centering on the camera every frame keeps the 500-unit sphere around the viewer
            // at any distance. The yaw rotation is rebuilt from the settings each frame, not
            // accumulated.
            skyboxSpatial.setLocalTranslation(cam.getLocation());
            com.jme3.math.Quaternion yaw = new com.jme3.math.Quaternion();
            yaw.fromAngleAxis((float) Math.toRadians(ambientSettings.skyboxYawDeg), com.jme3.math.Vector3f.UNIT_Y);
            skyboxSpatial.setLocalRotation(yaw);
        }

        // ── drag handling ─────────────────────────────────────────────────
        if (dragStartScreen != null && selectedId != null) {
            Vector2f current = inputManager.getCursorPosition();
            // Deltas are measured from the press position and applied to the press snapshot, so
            // every frame recomputes the value from scratch and no per-frame error accumulates.
            float dx = current.x - dragStartScreen.x;
            float dy = current.y - dragStartScreen.y;
            SceneElement3D el = elements.get(selectedId);

            if (draggingFree) {
                // Free drag in DRAG mode: project mouse motion onto the camera
                // right/up vectors so the object follows the cursor in world space.
                com.jme3.math.Vector3f right = cam.getLeft().negate();
                com.jme3.math.Vector3f up    = cam.getUp();
                // The scale factor uses the position at press time (the current one would feed
                // back into itself and run away). At 10 units away, one pixel moves the element
                // about 0.1 units.
                float scaleFactor = 0.01f * cam.getLocation().distance(new com.jme3.math.Vector3f(
                        (float)dragStartObjValues[0], (float)dragStartObjValues[1], (float)dragStartObjValues[2]));
                el.x = dragStartObjValues[0] + right.x * dx * scaleFactor + up.x * dy * scaleFactor;
                el.y = dragStartObjValues[1] + right.y * dx * scaleFactor + up.y * dy * scaleFactor;
                el.z = dragStartObjValues[2] + right.z * dx * scaleFactor + up.z * dy * scaleFactor;
                refreshElementInternal(el);
            } else if (activeDragAxis != TransformGizmo.Axis.NONE && dragStartObjValues != null) {
                // Project the world-space axis direction onto the screen to determine
                // which screen direction corresponds to "moving along this axis".
                // Then the mouse delta along that screen direction gives the world delta.
                com.jme3.math.Vector3f axisDir = switch (activeDragAxis) {
                    case X    -> com.jme3.math.Vector3f.UNIT_X;
                    case Y    -> com.jme3.math.Vector3f.UNIT_Y;
                    case Z    -> com.jme3.math.Vector3f.UNIT_Z;
                    default   -> com.jme3.math.Vector3f.ZERO;
                };
                // Project object world pos + unit axis onto screen so we know screen direction.
                com.jme3.math.Vector3f objWorldPos = new com.jme3.math.Vector3f((float)el.x, (float)el.y, (float)el.z);
                com.jme3.math.Vector3f screenOrigin = cam.getScreenCoordinates(objWorldPos);
                // The screen axis is found by projecting the object and a point one unit along the
                // axis. Their screen difference gives the direction a mouse drag must follow to
                // move along that axis.
                com.jme3.math.Vector3f screenAxisPoint = cam.getScreenCoordinates(objWorldPos.add(axisDir));
                Vector2f screenAxisDir = new Vector2f(
                        screenAxisPoint.x - screenOrigin.x,
                        screenAxisPoint.y - screenOrigin.y).normalizeLocal();

                // Project current mouse delta onto that screen axis direction.
                float mouseDelta = dx * screenAxisDir.x + dy * screenAxisDir.y; // both y-up
                // Scale movement with the camera distance to the object.
                float sensitivity = 0.05f * cam.getLocation().distance(objWorldPos) * 0.15f;
                // Sensitivity is 0.05 × 0.15 = 0.0075 per pixel per unit of camera distance. At 20
                // units away, 100 projected pixels move the element 15 units.
                float delta = mouseDelta * sensitivity;

                switch (gizmo.getMode()) {
                    case MOVE -> {
                        switch (activeDragAxis) {
                            case X -> el.x = dragStartObjValues[0] + delta;
                            case Y -> el.y = dragStartObjValues[1] + delta;
                            case Z -> el.z = dragStartObjValues[2] + delta;
                            default -> {}
                        }
                    }
                    case SCALE -> {
                        switch (activeDragAxis) {
                            // Scale is floored at 0.05 so dragging past zero cannot flip or
                            // collapse the mesh.
                            case X -> el.sx = Math.max(0.05, dragStartObjValues[0] + delta);
                            case Y -> el.sy = Math.max(0.05, dragStartObjValues[1] + delta);
                            case Z -> el.sz = Math.max(0.05, dragStartObjValues[2] + delta);
                            default -> {}
                        }
                    }
                    case ROTATE -> {
                        // Rotation: projected mouse delta scaled to degrees.
                        float rotDelta = mouseDelta * 1.5f;
                        // Rotation does not depend on distance: 1.5° per projected pixel, so 60
                        // pixels turn the element 90°.
                        switch (activeDragAxis) {
                            case X -> el.rx = dragStartObjValues[0] + rotDelta;
                            case Y -> el.ry = dragStartObjValues[1] + rotDelta;
                            case Z -> el.rz = dragStartObjValues[2] + rotDelta;
                            default -> {}
                        }
                    }
                    default -> {}
                }
                refreshElementInternal(el);
            }
        }

        // Keep gizmo positioned at selected element.
        updateGizmoPosition();
    }

    /**
     * Update the jME node + light + highlight for a transformed element, then fire
     * the onElementTransformed callback (and the debounced 800ms auto-save).
     * Called during live drags.
     */
    private void refreshElementInternal(SceneElement3D el) {
        Node n = nodes.get(el.id);
        if (n != null) applyTransform(n, el);
        Light l = lights.get(el.id);
        if (l != null) applyLightProps(l, el);
        if (selectedId != null && selectedId.equals(el.id)) {
            updateHighlight(el);
        }
        // During a drag this runs every frame, so the 800 ms autosave timer keeps restarting and
        // the save lands 800 ms after the cursor stops.
        fireElementTransformed(el);
    }

    /** Builds a real-time stats snapshot for the 3D editor overlay. */
    public VJStats buildLiveStats() {
        VJStats s = new VJStats();
        com.jme3.system.Timer t = getTimer();
        s.fps = t != null ? t.getFrameRate() : 0f;

        Runtime rt = Runtime.getRuntime();
        // Integer division rounds down, so anything under 1 MB shows as 0.
        long usedMB  = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long maxMB   = rt.maxMemory() / (1024 * 1024);

        Vector3f camPos = cam != null ? cam.getLocation() : Vector3f.ZERO;

        s.put(VJLang.t("stats.fps"),       String.format("%.0f", s.fps));
        s.put(VJLang.t("stats.objects"),   String.valueOf(nodes.size()));
        s.put(VJLang.t("stats.lights"),    String.valueOf(lights.size()));
        s.put(VJLang.t("stats.camera"),    String.format("X:%.1f  Y:%.1f  Z:%.1f", camPos.x, camPos.y, camPos.z));
        s.put(VJLang.t("stats.memory"),    usedMB + " MB");
        s.put(VJLang.t("stats.memorymax"), maxMB + " MB");
        s.put(VJLang.t("stats.threads"),   String.valueOf(Thread.activeCount()));
        s.put(VJLang.t("stats.cpu"),       String.valueOf(rt.availableProcessors()));
        return s;
    }

    /** Changes the gizmo transformation mode. */
    public void setGizmoMode(TransformGizmo.Mode mode) {
        enqueue(() -> gizmo.setMode(mode));
    }

    /**
     * Creates or moves the yellow outline wireframe to match the selected element's geometry.
     * The outline is scaled up slightly (1.03×) and drawn without depth test, so it
     * shows around the object.
     */
    private void updateHighlight(SceneElement3D sel) {
        Node n = nodes.get(sel.id);
        // Only the node's first child is checked. An imported model whose first child is not a
        // Geometry gets no outline.
        if (n == null || !(n.getChild(0) instanceof Geometry geom)) { hideHighlight(); return; }

        if (highlightOutline == null) {
            // Create the outline geometry once (shares mesh with the real object).
            highlightOutline = new Geometry("highlight-outline", geom.getMesh());
            Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
            mat.setColor("Color", new ColorRGBA(1f, 0.85f, 0.1f, 1f));  // warm yellow
            mat.getAdditionalRenderState().setWireframe(true);
            mat.getAdditionalRenderState().setLineWidth(3f);
            mat.getAdditionalRenderState().setDepthTest(false);  // draw on top of everything
            highlightOutline.setMaterial(mat);
            rootNode.attachChild(highlightOutline);
        }

        // Sync mesh + transform from the selected node.
        highlightOutline.setMesh(geom.getMesh());
        // Copies the node's local transform, which matches world space only because element nodes
        // hang directly under rootNode.
        highlightOutline.setLocalTranslation(n.getLocalTranslation());
        highlightOutline.setLocalRotation(n.getLocalRotation());
        // Scaling by 1.03 makes a 1-unit cube's outline 1.03 units wide.
        highlightOutline.setLocalScale(n.getLocalScale().mult(1.03f));  // +3% so it peeks around object
        highlightOutline.setCullHint(Spatial.CullHint.Inherit);
    }

    // ── grid ──────────────────────────────────────────────────────────────────

    private void buildGrid() {
        gridNode = new Node("editor-grid");
        // half = 20 gives 41 lines in each direction: 164 points and 82 segments, covering −20..20
        // on X and Z.
        int half = 20;
        Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setColor("Color", new ColorRGBA(0.25f, 0.27f, 0.35f, 1f));

        Mesh mesh = new Mesh();
        mesh.setMode(Mesh.Mode.Lines);
        List<Vector3f> pts = new ArrayList<>();
        for (int i = -half; i <= half; i++) {
            pts.add(new Vector3f(-half, 0, i)); pts.add(new Vector3f(half, 0, i));
            pts.add(new Vector3f(i, 0, -half)); pts.add(new Vector3f(i, 0, half));
        }
        mesh.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(pts.toArray(new Vector3f[0])));
        // Lines mode pairs consecutive indices, so an identity index list draws each point pair as
        // one segment.
        int[] idx = new int[pts.size()];
        for (int i = 0; i < idx.length; i++) idx[i] = i;
        mesh.setBuffer(VertexBuffer.Type.Index, 1, idx);
        mesh.updateBound();

        Geometry geom = new Geometry("grid-lines", mesh);
        geom.setMaterial(mat);
        gridNode.attachChild(geom);
        rootNode.attachChild(gridNode);
    }

    // ── public mutators ───────────────────────────────────────────────────────

    public void setShowGrid(boolean show) {
        enqueue(() -> gridNode.setCullHint(show ? Spatial.CullHint.Inherit : Spatial.CullHint.Always));
    }

    public void resetCamera() {
        enqueue(() -> {
            cam.setLocation(new Vector3f(8, 6, 8));
            cam.lookAt(Vector3f.ZERO, Vector3f.UNIT_Y);
        });
    }

    // ── ambient control ───────────────────────────────────────────────────────

    public AmbientSettings getAmbientSettings() { return ambientSettings; }

    /** Stores the ambient-change callback. */
    public void setOnAmbientChanged(Consumer<Void> cb) { this.onAmbientChanged = cb; }

    /**
     * Re-applies AmbientSettings to the light rigs + shadow filter on the JME thread,
     * and schedules an 800ms debounced auto-save to ambient_settings.json.
     */
    public void applyAmbientSettings() {
        enqueue(() -> {
            sunLight.setDirection(toVec3(ambientSettings.computeSunDirectionVector()).normalizeLocal());
            // shadowDarkness scales both lights rather than the shadow filter. With sunIntensity
            // 1.2 and darkness 50 the sun gets 0.6 × sunColor; ambientLighting 40 with the same
            // darkness gives 0.2 × ambientColor. Darkness 0 turns both lights black.
            float darknessFactor = ambientSettings.shadowDarkness / 100f;
            com.jme3.math.ColorRGBA sunCol = colorToRGBA(ambientSettings.sunColor)
                    .mult(ambientSettings.sunIntensity * darknessFactor);
            sunLight.setColor(sunCol);
            com.jme3.math.ColorRGBA ambCol = colorToRGBA(ambientSettings.ambientColor)
                    .mult((ambientSettings.ambientLighting / 100f) * darknessFactor);
            ambientLight.setColor(ambCol);

            applyFogSettings();
            applyBloomSettings();
            applyDofSettings();

            shadowFilter.setEnabled(ambientSettings.shadowsEnabled);
            // Fixed intensity — always visible. User softens/hardens via smoothness only.
            shadowFilter.setShadowIntensity(0.7f);
            // The edge mode comes from smoothness here as at start-up, while the map size now
            // comes from shadowResolution.
            shadowFilter.setEdgeFilteringMode(edgeModeFor(ambientSettings.shadowSmoothness));
            // shadowBias is truncated to an int edge thickness: 2.9 becomes 2.
            shadowFilter.setEdgesThickness((int)ambientSettings.shadowBias);
            shadowFilter.setShadowZExtend(ambientSettings.shadowDistance);
            shadowFilter.setShadowZFadeLength(ambientSettings.shadowFadeLength);
            shadowFilter.setLambda(SHADOW_LAMBDA);
            shadowFilter.setEnabledStabilization(true);
            shadowFilter.setRenderBackFacesShadows(true);
            // Recreate the shadow filter if the target resolution changed.
            if (ambientSettings.shadowResolution != shadowFilter.getShadowMapSize()) {
                // Removing before adding keeps exactly one shadow filter in the chain. The new one
                // is appended, and the later filters are then re-appended so it still runs first.
                fpp.removeFilter(shadowFilter);
                shadowFilter = new DirectionalLightShadowFilter(
                        assetManager, ambientSettings.shadowResolution, SHADOW_SPLITS);
                shadowFilter.setLight(sunLight);
                shadowFilter.setShadowIntensity(0.7f);
                shadowFilter.setEdgeFilteringMode(edgeModeFor(ambientSettings.shadowSmoothness));
                shadowFilter.setEdgesThickness((int)ambientSettings.shadowBias);
                shadowFilter.setShadowZExtend(ambientSettings.shadowDistance);
                shadowFilter.setShadowZFadeLength(ambientSettings.shadowFadeLength);
                shadowFilter.setLambda(SHADOW_LAMBDA);
                shadowFilter.setEnabledStabilization(true);
                shadowFilter.setRenderBackFacesShadows(true);
                shadowFilter.setEnabled(ambientSettings.shadowsEnabled);
                fpp.addFilter(shadowFilter);
                for (com.jme3.post.Filter f : new com.jme3.post.Filter[]{fogFilter, bloomFilter, dofFilter, pixelationFilter}) {
                    fpp.removeFilter(f);
                    fpp.addFilter(f);
                }
            }

            pixelationFilter.setPixelSize(ambientSettings.pixelizationLevel);

            // FOV → frustum perspective (jME uses fovY in degrees)
            float fovDeg = ambientSettings.fovToDegrees();
            cam.setFrustumPerspective(fovDeg, (float) cam.getWidth() / cam.getHeight(),
                    cam.getFrustumNear(), cam.getFrustumFar());

            // Rebuild the custom skybox only if one of the inputs the mesh/texture
            // depends on changed; other parameters must not trigger a full texture reload.
            boolean skyChanged = !ambientSettings.skyColor.equals(lastAppliedSkyColor)
                    || !ambientSettings.groundColor.equals(lastAppliedGroundColor)
                    || !java.util.Objects.equals(ambientSettings.skyboxTexturePath, lastAppliedSkyboxPath)
                    || !java.util.Objects.equals(ambientSettings.skyboxModelPath, lastAppliedSkyboxModelPath);
            // skyColor must never be null; it is the receiver of equals. The lastApplied fields
            // start null, so the first call always rebuilds the sky.
            if (skyChanged) {
                rebuildSkybox();
                // Cache keys are stored only after a rebuild. The else branch must only touch
                // parameters that do not need a new mesh or texture.
                lastAppliedSkyColor       = ambientSettings.skyColor;
                lastAppliedGroundColor    = ambientSettings.groundColor;
                lastAppliedSkyboxPath     = ambientSettings.skyboxTexturePath;
                lastAppliedSkyboxModelPath = ambientSettings.skyboxModelPath;
            } else if (skyMaterial != null) {
                // Cheap in-place update for the parameters that just tune the shader — no
                // texture reallocation, so scrubbing the sliders is flicker-free.
                try {
                    skyMaterial.setFloat("HorizonHeight", ambientSettings.horizonHeight);
                    skyMaterial.setFloat("HorizonBlend",  ambientSettings.horizonBlend);
                } catch (IllegalArgumentException e) {
                    System.err.println(VJLang.t("diag.skybox.materialdef.horizon") + e.getMessage()
                            + VJLang.t("diag.skybox.rebuild.hint"));
                }
            }
        });
        // Scheduled on the calling thread, before the queued block has run. The saved file
        // reflects the settings object, not what was applied.
        scheduleAmbientAutosave();
    }

    private javax.swing.Timer ambientAutosaveTimer = null;
    /**
     * This timer is separate from the elements timer, so an ambient change never cancels a pending
     * element save, and the reverse also holds.
     */
    private void scheduleAmbientAutosave() {
        if (currentProjectRootForAutosave == null) return;
        if (ambientAutosaveTimer != null) ambientAutosaveTimer.stop();
        ambientAutosaveTimer = new javax.swing.Timer(800, e -> {
            File resDir = new File(currentProjectRootForAutosave, "main/resources");
            // Same main/resources then resources order as resolveResDir, so saving and loading use
            // one folder.
            if (!resDir.exists()) resDir = new File(currentProjectRootForAutosave, "resources");
            resDir.mkdirs();
            AmbientSettingsIO.save(new File(resDir, "ambient_settings.json"), ambientSettings);
        });
        ambientAutosaveTimer.setRepeats(false);
        ambientAutosaveTimer.start();
    }

    private com.jme3.math.Vector3f toVec3(float[] v) {
        return new com.jme3.math.Vector3f(v[0], v[1], v[2]);
    }
    /**
     * Bands: below 25 → 1024, 25–49 → 2048, 50–74 → 3072, 75 and above → 4096. Negative values get
     * 1024.
     */
    private int shadowMapSizeFor(int smoothness) {
        // Map smoothness 0..100 → resolutions. Higher = smoother look.
        if (smoothness < 25) return 1024;
        if (smoothness < 50) return 2048;
        if (smoothness < 75) return 3072;
        return 4096;
    }
    /**
     * Uses the same four bands as shadowMapSizeFor, so both settings step up together.
     */
    private com.jme3.shadow.EdgeFilteringMode edgeModeFor(int smoothness) {
        if (smoothness < 25) return com.jme3.shadow.EdgeFilteringMode.Nearest;
        if (smoothness < 50) return com.jme3.shadow.EdgeFilteringMode.Bilinear;
        if (smoothness < 75) return com.jme3.shadow.EdgeFilteringMode.PCF4;
        return com.jme3.shadow.EdgeFilteringMode.PCF8;
    }

    // ── selection ─────────────────────────────────────────────────────────────

    private void pickAtCursor() {
        Vector2f click2d = inputManager.getCursorPosition();
        Vector3f click3d = cam.getWorldCoordinates(click2d, 0f).clone();
        Vector3f dir     = cam.getWorldCoordinates(click2d, 1f).subtractLocal(click3d).normalizeLocal();
        Ray ray = new Ray(click3d, dir);
        CollisionResults results = new CollisionResults();
        // Only registered element nodes are tested; grid, gizmo, sky and remote camera markers
        // cannot be picked. Light and camera markers can.
        for (Node n : nodes.values()) n.collideWith(ray, results);

        String hitId = null; float closestDist = Float.MAX_VALUE;
        for (CollisionResult r : results) {
            Spatial s = r.getGeometry();
            while (s != null && !nodes.containsValue(s)) s = s.getParent();
            // Walks up from the hit geometry to its element node, so a hit on any child of an
            // imported model selects that model. The nearest hit wins.
            if (s != null && r.getDistance() < closestDist) {
                closestDist = r.getDistance();
                for (Map.Entry<String, Node> e : nodes.entrySet())
                    if (e.getValue() == s) { hitId = e.getKey(); break; }
            }
        }
        // A miss passes null, so clicking empty space clears the selection.
        selectElement(hitId);
    }

    /** Asynchronous 3D pick from Swing-pixel coords; the hit id (or null) is passed to the callback on the Swing thread. */
    public void pickIdAtScreen(int screenX, int screenYFromTop, int canvasHeight,
                               java.util.function.Consumer<String> callback) {
        enqueue(() -> {
            // Swing measures y from the top, jME from the bottom: on a 600-pixel canvas, y = 100
            // becomes 500.
            Vector2f click2d = new Vector2f(screenX, canvasHeight - screenYFromTop);
            Ray ray = screenPointToRay(click2d);
            CollisionResults results = new CollisionResults();
            for (Node n : nodes.values()) n.collideWith(ray, results);

            String hitId = null; float closestDist = Float.MAX_VALUE;
            for (CollisionResult r : results) {
                Spatial s = r.getGeometry();
                while (s != null && !nodes.containsValue(s)) s = s.getParent();
                if (s != null && r.getDistance() < closestDist) {
                    closestDist = r.getDistance();
                    for (Map.Entry<String, Node> e : nodes.entrySet())
                        if (e.getValue() == s) { hitId = e.getKey(); break; }
                }
            }
            final String finalId = hitId;
            // The callback always runs on the Swing thread, with null when nothing is hit.
            SwingUtilities.invokeLater(() -> callback.accept(finalId));
        });
    }

    /** Selects an element by ID (null to deselect). Also updates the outline. */
    public void selectElement(String id) {
        // Selection flags are changed on the calling thread. Only the outline update is queued for
        // the render thread.
        if (selectedId != null && elements.containsKey(selectedId))
            elements.get(selectedId).selected = false;
        selectedId = id;
        if (id != null && elements.containsKey(id)) {
            elements.get(id).selected = true;
            // Highlight update on JME thread.
            enqueue(() -> updateHighlight(elements.get(id)));
        } else {
            enqueue(this::hideHighlight);
        }
        // The listener receives null both for deselection and for an id that is not in elements.
        SceneElement3D el = id != null ? elements.get(id) : null;
        if (onSelectionChanged != null) onSelectionChanged.accept(el);
    }

    private void hideHighlight() {
        if (highlightOutline != null)
            highlightOutline.setCullHint(Spatial.CullHint.Always);
    }

    public SceneElement3D getSelected() {
        return selectedId != null ? elements.get(selectedId) : null;
    }

    /** Snaps the gizmo node to the selected element's world position. */
    private void updateGizmoPosition() {
        SceneElement3D sel = getSelected();
        // The gizmo stays hidden in DRAG mode and with no selection, which is also why startDrag
        // skips axis picking then.
        if (sel != null && gizmo.getMode() != TransformGizmo.Mode.DRAG) {
            gizmo.setVisible(true);
            // Center gizmo at the element center regardless of scale.
            gizmo.setPosition(new com.jme3.math.Vector3f((float)sel.x, (float)sel.y, (float)sel.z));
        } else {
            gizmo.setVisible(false);
        }
    }

    // ── element management ────────────────────────────────────────────────────

    /** Adds a new element AND records an undo entry so the add can be undone. */
    public SceneElement3D createElement(SceneElement3D.ElementType type, double x, double y, double z) {
        SceneElement3D el = createElementInternal(type, x, y, z);
        String id = el.id;
        // Undo = remove; redo = re-add from the removedForUndo registry.
        pushUndo(
            () -> removeElementInternal(id),
            () -> reAddElement(id)
        );
        return el;
    }

    /** Core add used by createElement and duplicateElement. No undo recording here. */
    private SceneElement3D createElementInternal(SceneElement3D.ElementType type, double x, double y, double z) {
        String id = "elem3d_" + System.nanoTime();
        // The suffix comes from the current element count, so names can repeat after deletions;
        // the id from nanoTime is the unique key.
        String name = type.name().toLowerCase() + "_" + (elements.size() + 1);
        SceneElement3D el = new SceneElement3D(id, name, type, x, y, z);
        java.awt.Color[] palette = {
                new java.awt.Color(99,102,241), new java.awt.Color(139,92,246),
                new java.awt.Color(34,197,94),  new java.awt.Color(245,158,11),
                new java.awt.Color(239,68,68),  new java.awt.Color(59,130,246)
        };
        // Colors cycle through the six palette entries by element count: the seventh element
        // reuses the first color.
        el.color = palette[elements.size() % palette.length];
        elements.put(id, el);
        removedForUndo.remove(id);
        // The element is registered at once on the calling thread, but its node appears only after
        // the next drain. Until then, elements holds an id that nodes does not.
        enqueue(() -> buildAndAttachNode(el));
        fireElementCreated(el);
        return el;
    }

    /** Elements removed by removeElementInternal, kept so they can be re-added. */
    private final Map<String, SceneElement3D> removedForUndo = new ConcurrentHashMap<>();

    /** Counterpart of removeElementInternal: re-adds the previously-deleted element. */
    private void reAddElement(String id) {
        // Remove-on-read means each removal can be re-added once; a second redo of the same add
        // finds nothing and returns.
        SceneElement3D el = removedForUndo.remove(id);
        if (el == null) return;
        elements.put(id, el);
        enqueue(() -> buildAndAttachNode(el));
        fireElementCreated(el);
    }

    /**
     * Adds an element that already has a full SceneElement3D (loaded from .vj3d).
     * Preserves the vjFilePath metadata.
     */
    public void addElementDirect(SceneElement3D el) {
        // Unlike createElement, this fires no created event, schedules no autosave and records no
        // undo entry, so loading a project changes none of these.
        elements.put(el.id, el);
        enqueue(() -> buildAndAttachNode(el));
    }

    /** Internal removal that preserves the element in removedForUndo for redo. No undo recording. */
    private void removeElementInternal(String id) {
        SceneElement3D el = elements.remove(id);
        if (el == null) return;
        // The element is parked for undo before its nodes go away. Scene removal happens later, on
        // the render thread.
        removedForUndo.put(id, el);
        originalUVsCache.remove(id);  // release cached UVs
        enqueue(() -> {
            Node n = nodes.remove(id);
            if (n != null) n.removeFromParent();
            Light l = lights.remove(id);
            if (l != null) rootNode.removeLight(l);
        });
        // Deselecting also hides the outline and notifies the selection listener with null.
        if (selectedId != null && selectedId.equals(id)) selectElement(null);
        fireElementDeleted(el);
    }

    /**
     * User-initiated deletion. Removes the element AND records an undo entry so the
     * deletion can be undone.
     */
    public void removeElement(String id) {
        // Unknown ids return before anything is recorded, so no empty undo entry is pushed.
        if (!elements.containsKey(id)) return;
        removeElementInternal(id);
        // Pushed after the removal has happened, so the entry's first undo re-adds the parked
        // element.
        pushUndo(
            () -> reAddElement(id),
            () -> removeElementInternal(id)
        );
    }

    /** Removes every element and clears the undo/redo history. */
    public void clearScene() {
        // Elements are parked in removedForUndo, but with the history cleared no undo entry can
        // bring them back.
        // The deleted callback is held back: clearing the scene is no deletion of its files.
        Consumer<SceneElement3D> deleted = onElementDeleted;
        onElementDeleted = null;
        for (String id : new ArrayList<>(elements.keySet())) removeElementInternal(id);
        onElementDeleted = deleted;
        undoStack.clear();
        redoStack.clear();
    }

    public Collection<SceneElement3D> getElements() { return elements.values(); }

    /** Removes all erase marks of an element and rebuilds its mesh. */
    public void clearEraseMarks(String id) {
        SceneElement3D el = elements.get(id);
        // Returns without queueing a rebuild when there is nothing to clear, so the element keeps
        // its current mesh.
        if (el == null || el.eraseMarks == null || el.eraseMarks.isEmpty()) return;
        el.eraseMarks.clear();
        enqueue(() -> rebuildErodedMesh(id));
    }

    /** Renames an element (trimmed, blank names ignored) with an undo entry. */
    public void renameElement(String id, String newName) {
        SceneElement3D el = elements.get(id);
        if (el == null || newName == null || newName.isBlank()) return;
        String oldName = el.name;
        el.name = newName.trim();
        // Both names are captured now. Redo re-trims newName and produces the same stored value.
        pushUndo(
            () -> { el.name = oldName;        fireElementTransformed(el); },
            () -> { el.name = newName.trim(); fireElementTransformed(el); }
        );
        fireElementTransformed(el);
    }

    /** Creates an offset copy of an element, selects it and records an undo entry. */
    public SceneElement3D duplicateElement(String id) {
        SceneElement3D src = elements.get(id);
        if (src == null) return null;
        // The copy is offset by +1 on x and z so it does not sit exactly on top of the source.
        SceneElement3D copy = createElementInternal(src.type, src.x + 1.0, src.y, src.z + 1.0);
        copy.name = src.name + "_copy";
        copy.sx = src.sx; copy.sy = src.sy; copy.sz = src.sz;
        copy.rx = src.rx; copy.ry = src.ry; copy.rz = src.rz;
        copy.color = src.color;
        copy.transparency = src.transparency;
        copy.reflectivity = src.reflectivity;
        copy.texturePath  = src.texturePath;
        copy.textureMode  = src.textureMode;
        copy.textureAngle = src.textureAngle;
        copy.textureScale = src.textureScale;
        copy.texturePosX  = src.texturePosX;
        copy.texturePosY  = src.texturePosY;
        copy.lightColor     = src.lightColor;
        copy.lightIntensity = src.lightIntensity;
        copy.lightRadius    = src.lightRadius;
        copy.isDirectional  = src.isDirectional;
        copy.tag = src.tag;
        // Marks are deep-copied so later erasing on the copy never changes the source.
        for (SceneElement3D.EraseMark3D m : src.eraseMarks) {
            copy.eraseMarks.add(new SceneElement3D.EraseMark3D(m.shape, m.dx, m.dy, m.dz, m.size));
        }
        // The copy gets its own file on the next save.
        copy.vjFilePath = null;
        String copyId = copy.id;
        // Queued after the build task from createElementInternal, so FIFO order guarantees the
        // node exists before the copied transform, texture and erase marks are applied.
        enqueue(() -> {
            refreshElement(copyId);
            rebuildErodedMesh(copyId);
        });
        pushUndo(() -> removeElementInternal(copyId), () -> reAddElement(copyId));
        selectElement(copyId);
        return copy;
    }

    private SceneElement3D clipboardElement = null;

    public void copySelected() {
        clipboardElement = getSelected();
    }

    /** Duplicates the copied element if it is still in the scene. */
    public void pasteClipboard() {
        // The clipboard holds a reference, not a snapshot: paste copies the source as it is at
        // paste time, and does nothing once the source has been deleted.
        if (clipboardElement == null || !elements.containsKey(clipboardElement.id)) return;
        duplicateElement(clipboardElement.id);
    }

    // ── undo / redo ───────────────────────────────────────────────────────────

    private static class UndoAction {
        final Runnable undo; final Runnable redo;
        UndoAction(Runnable u, Runnable r) { this.undo = u; this.redo = r; }
    }

    /** Undo/redo history; each entry holds an undo and a redo runnable. */
    private final java.util.Deque<UndoAction> undoStack = new java.util.ArrayDeque<>();
    private final java.util.Deque<UndoAction> redoStack = new java.util.ArrayDeque<>();

    private void pushUndo(Runnable undo, Runnable redo) {
        undoStack.push(new UndoAction(undo, redo));
        // Any new action drops the redo history, as is usual for linear undo.
        redoStack.clear();
    }

    public void undo() {
        if (undoStack.isEmpty()) return;
        // Actions run on the calling thread. Scene changes inside them still go through enqueue.
        UndoAction a = undoStack.pop();
        a.undo.run();
        redoStack.push(a);
    }

    public void redo() {
        if (redoStack.isEmpty()) return;
        UndoAction a = redoStack.pop();
        a.redo.run();
        undoStack.push(a);
    }

    /** Record a transform edit (used by endDrag when a drag ends). */
    private void pushTransformUndo(String id, double[] before, double[] after, TransformGizmo.Mode mode) {
        if (before == null || after == null) return;
        // Exact comparison is intended: a press and release without cursor motion leaves the
        // snapshot bit-identical, so no undo entry is pushed.
        boolean unchanged = before[0]==after[0] && before[1]==after[1] && before[2]==after[2];
        if (unchanged) return;
        // The snapshots are captured by reference. The arrays must not be reused after this point.
        Runnable applyBefore = () -> applySnapshot(id, before, mode);
        Runnable applyAfter  = () -> applySnapshot(id, after,  mode);
        pushUndo(applyBefore, applyAfter);
    }

    private void applySnapshot(String id, double[] v, TransformGizmo.Mode mode) {
        SceneElement3D el = elements.get(id);
        if (el == null) return;
        switch (mode) {
            case MOVE   -> { el.x=v[0]; el.y=v[1]; el.z=v[2]; }
            case SCALE  -> { el.sx=v[0]; el.sy=v[1]; el.sz=v[2]; }
            case ROTATE -> { el.rx=v[0]; el.ry=v[1]; el.rz=v[2]; }
            default -> { el.x=v[0]; el.y=v[1]; el.z=v[2]; }
        }
        // Goes through refreshElement, so undo and redo of a drag also fire onElementTransformed
        // and schedule an autosave.
        refreshElement(id);
    }

    // ── camera focus ──────────────────────────────────────────────────────────

    /** Moves the editor camera to look at the element. */
    public void focusOnElement(String id) {
        SceneElement3D el = elements.get(id);
        if (el == null) return;
        Vector3f center = new Vector3f((float)el.x, (float)el.y, (float)el.z);
        // Camera sits offset from the element center, looking at it.
        Vector3f offset = new Vector3f(1, .7f, 1).normalizeLocal().mult(6f);
        // (1, 0.7, 1) normalized and scaled by 6 puts the camera about (3.8, 2.66, 3.8) from the
        // target.
        enqueue(() -> {
            cam.setLocation(center.add(offset));
            cam.lookAt(center, Vector3f.UNIT_Y);
        });
    }

    /** Jumps the editor camera to an arbitrary world position and looks at it. */
    public void goToLocation(float px, float py, float pz) {
        Vector3f center = new Vector3f(px, py, pz);
        // Same offset as focusOnElement: the camera sits about 6 units up and back from the point.
        Vector3f offset = new Vector3f(1, .7f, 1).normalizeLocal().mult(6f);
        enqueue(() -> {
            cam.setLocation(center.add(offset));
            cam.lookAt(center, Vector3f.UNIT_Y);
        });
    }

    /** Fits the camera so every element is in view. */
    public void fitAll() {
        if (elements.isEmpty()) { resetCameraDefault(); return; }
        // Compute bounding center + max extent across all elements.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        // The bounds use element centers only; object sizes are ignored.
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (SceneElement3D el : elements.values()) {
            minX = Math.min(minX, (float)el.x); maxX = Math.max(maxX, (float)el.x);
            minY = Math.min(minY, (float)el.y); maxY = Math.max(maxY, (float)el.y);
            minZ = Math.min(minZ, (float)el.z); maxZ = Math.max(maxZ, (float)el.z);
        }
        Vector3f center = new Vector3f((minX+maxX)/2, (minY+maxY)/2, (minZ+maxZ)/2);
        // The radius is half the bounds diagonal plus 3, at least 4. Elements at (0,0,0) and
        // (10,0,0) give center (5,0,0) and radius 8, so the camera ends up about 14.4 units away.
        float radius = Math.max(4f, new Vector3f(maxX-minX, maxY-minY, maxZ-minZ).length() / 2f + 3f);
        Vector3f offset = new Vector3f(1, .7f, 1).normalizeLocal().mult(radius * 1.8f);
        enqueue(() -> {
            cam.setLocation(center.add(offset));
            cam.lookAt(center, Vector3f.UNIT_Y);
        });
    }

    private void resetCameraDefault() {
        enqueue(() -> {
            cam.setLocation(new Vector3f(8, 6, 8));
            cam.lookAt(Vector3f.ZERO, Vector3f.UNIT_Y);
        });
    }

    /**
     * Re-applies the current SceneElement3D data (position/scale/color/texture/light)
     * to the jME node. Use after editing any property so the change is reflected in the viewport.
     */
    public void refreshElement(String id) {
        SceneElement3D el = elements.get(id);
        if (el == null) return;
        enqueue(() -> {
            Node n = nodes.get(id);
            if (n != null) applyTransform(n, el);
            Light l = lights.get(id);
            if (l != null) applyLightProps(l, el);
        });
        // Fires immediately, before the queued node update has run on the render thread.
        fireElementTransformed(el);
    }

    // Imported-model loader: same extension set as skybox models, but resolves the path
    // relative to the project's resources dir instead of absolute disk path.
    private static final Set<String> IMPORTED_MODEL_EXTENSIONS = Set.of("glb", "gltf", "obj", "fbx");

    private Camera3DListener camera3DListener;

    /**
     * Loads a project-relative model (glb/gltf/obj/fbx). Path is relative to the
     * resources dir — e.g. "assets/models/robot.glb". Returns null on missing file,
     * unsupported extension or load error; the caller falls back to a placeholder box.
     */
    private Spatial loadImportedModel(String relativePath) {
        if (relativePath == null || relativePath.isBlank()) return null;
        // Imported models resolve against the project's resources folder, so nothing can load
        // before a project has been opened.
        if (currentProjectRootForAutosave == null) return null;
        File resDir = resolveResDir(currentProjectRootForAutosave);
        File file = new File(resDir, relativePath);
        if (!file.exists()) {
            System.err.println(VJLang.t("diag.model.notfound") + relativePath);
            return null;
        }
        String ext = extensionOf(file.getName());
        if (!IMPORTED_MODEL_EXTENSIONS.contains(ext)) {
            System.err.println(VJLang.t("diag.model.unsupported") + file.getName());
            return null;
        }
        try {
            // Register just the model's own parent so assetManager can resolve relative
            // references (glTF externals, OBJ .mtl materials).
            File parentDir = file.getParentFile();
            assetManager.registerLocator(parentDir.getAbsolutePath(), FileLocator.class);
            // The model is requested by bare file name, so which file is found depends on the
            // locators registered so far.
            return assetManager.loadModel(file.getName());
        } catch (Exception e) {
            System.err.println(VJLang.t("diag.model.loaderror") + relativePath + "': " + e.getMessage());
            return null;
        }
    }

    /**
     * Creates a new scene element with ElementType.MODEL pointing at the given path
     * (relative to the resources dir). Registers the element, builds its node, then
     * records an undo entry so the add can be undone.
     */
    public SceneElement3D createModelElement(String relativePath, double x, double y, double z) {
        String id = "elem3d_" + System.nanoTime();
        // Strips only the last extension: "robot.glb" gives "robot", "scene.v2.gltf" gives
        // "scene.v2", and ".glb" becomes blank and falls back to model_N.
        String baseName = new File(relativePath).getName().replaceAll("\\.[^.]+$", "");
        String name = baseName.isBlank() ? "model_" + (elements.size() + 1) : baseName;
        SceneElement3D el = new SceneElement3D(id, name, SceneElement3D.ElementType.MODEL, x, y, z);
        el.modelPath = relativePath;
        elements.put(id, el);
        removedForUndo.remove(id);
        enqueue(() -> buildAndAttachNode(el));
        fireElementCreated(el);
        String finalId = id;
        pushUndo(() -> removeElementInternal(finalId), () -> reAddElement(finalId));
        return el;
    }

    // ── Camera bridge: local camera broadcasts + remote presence markers ──────

    /**
     * Receives the local camera position and direction.
     */
    public interface Camera3DListener {
        void onCameraMoved(float px, float py, float pz,
                           float dirX, float dirY, float dirZ);
    }

    public void setCamera3DListener(Camera3DListener l) { this.camera3DListener = l; }

    private long lastCamera3DBroadcast = 0L;
    private long lastRemoteCameraSweep = 0L;
    /**
     * Touched only inside queued tasks and simpleUpdate, that is, on the render thread.
     */
    private final Map<String, Node> remoteCameraMarkers = new ConcurrentHashMap<>();
    /** Last time each remote camera marker received an update — used to sweep stale markers. */
    private final Map<String, Long> remoteCameraLastSeen = new ConcurrentHashMap<>();

    /**
     * Place or move a colored camera marker at the given world position/direction.
     * Marker is labeled with the peer's username, billboarded so the text always faces
     * the viewer. Call from any thread — enqueues work onto the JME thread.
     */
    public void updateRemoteCamera(String user, java.awt.Color color,
                                   double px, double py, double pz,
                                   double dx, double dy, double dz) {
        enqueue(() -> {
            // Stamp the last-seen time so the sweep in simpleUpdate() can evict this marker
            // once the peer stops sending updates.
            remoteCameraLastSeen.put(user, System.currentTimeMillis());
            // The last-seen time is stamped even for a new marker, so the sweep never evicts a
            // marker it has just created.
            Node marker = remoteCameraMarkers.get(user);
            if (marker == null) {
                marker = new Node("remote_cam_" + user);
                Box body = new Box(0.15f, 0.15f, 0.22f);
                Geometry bodyGeom = new Geometry("cam_body", body);
                Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
                mat.setColor("Color", colorToRGBA(color));
                bodyGeom.setMaterial(mat);
                marker.attachChild(bodyGeom);

                Box nose = new Box(0.06f, 0.06f, 0.12f);
                Geometry noseGeom = new Geometry("cam_nose", nose);
                // Body and nose share one material, so both always show the same peer color.
                noseGeom.setMaterial(mat);
                noseGeom.setLocalTranslation(0, 0, -0.32f);
                marker.attachChild(noseGeom);

                com.jme3.font.BitmapFont font = assetManager.loadFont("Interface/Fonts/Default.fnt");
                com.jme3.font.BitmapText label = new com.jme3.font.BitmapText(font);
                label.setSize(0.35f);
                label.setColor(colorToRGBA(color));
                label.setText(user);
                // Shifting left by half the line width centers the label over the marker.
                label.setLocalTranslation(-label.getLineWidth() / 2f, 0.6f, 0);
                label.addControl(new com.jme3.scene.control.BillboardControl());
                marker.attachChild(label);

                rootNode.attachChild(marker);
                remoteCameraMarkers.put(user, marker);
            }
            // Position on the JME thread, so the rootNode mutation stays race-free with render.
            marker.setLocalTranslation((float) px, (float) py, (float) pz);
            Vector3f dir = new Vector3f((float) dx, (float) dy, (float) dz);
            // A squared length of 0.0001 means a direction shorter than 0.01; then the marker
            // keeps its previous rotation.
            if (dir.lengthSquared() > 0.0001f) {
                marker.setLocalRotation(new com.jme3.math.Quaternion().lookAt(dir, Vector3f.UNIT_Y));
            }
        });
    }

    /** Removes a peer's camera marker from the scene. */
    public void removeRemoteCamera(String user) {
        enqueue(() -> {
            Node marker = remoteCameraMarkers.remove(user);
            if (marker != null) marker.removeFromParent();
            remoteCameraLastSeen.remove(user);
        });
    }

    // ── node construction ─────────────────────────────────────────────────────

    private void buildAndAttachNode(SceneElement3D el) {
        if (el.type == SceneElement3D.ElementType.LIGHT) {
            // Build a light + a small sphere marker so the user can see/select the light.
            Light light;
            if (el.isDirectional) {
                DirectionalLight dl = new DirectionalLight();
                // Directional lights get a fixed direction; the element's rotation is never
                // applied to it.
                dl.setDirection(new Vector3f(0.3f, -1f, 0.3f).normalizeLocal());
                light = dl;
            } else {
                // The radius is floored at 0.1; applyLightProps applies the same floor on every
                // refresh.
                PointLight pl = new PointLight(); pl.setRadius(Math.max(0.1f, el.lightRadius)); light = pl;
            }
            applyLightProps(light, el);
            rootNode.addLight(light); lights.put(el.id, light);
            Geometry marker = new Geometry(el.id, new Sphere(8, 8, 0.2f));
            Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
            mat.setColor("Color", colorToRGBA(el.lightColor));
            marker.setMaterial(mat);
            Node node = new Node(el.id); node.attachChild(marker);
            // Light and camera markers only receive a translation here, not the element's scale or
            // rotation.
            node.setLocalTranslation((float)el.x, (float)el.y, (float)el.z);
            rootNode.attachChild(node); nodes.put(el.id, node);
            return;
        }
        if (el.type == SceneElement3D.ElementType.CAMERA) {
            Geometry marker = new Geometry(el.id, new Box(0.3f, 0.3f, 0.3f));
            Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
            mat.setColor("Color", ColorRGBA.Cyan);
            marker.setMaterial(mat);
            Node node = new Node(el.id); node.attachChild(marker);
            node.setLocalTranslation((float)el.x, (float)el.y, (float)el.z);
            rootNode.attachChild(node); nodes.put(el.id, node);
            return;
        }
        // MODEL — loads an imported glb/gltf/obj/fbx from disk. Falls back to a magenta
        // box placeholder if the model can't be loaded.
        if (el.type == SceneElement3D.ElementType.MODEL) {
            Spatial loaded = loadImportedModel(el.modelPath);
            Node node = new Node(el.id);
            if (loaded != null) {
                node.attachChild(loaded);
            } else {
                // A failed load still produces a node, so the element stays selectable and keeps
                // its transform. Magenta signals the failure.
                Geometry marker = new Geometry("missing_model", new Box(0.5f, 0.5f, 0.5f));
                Material mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
                mat.setColor("Color", new ColorRGBA(1f, 0.1f, 0.8f, 1f));  // magenta = missing
                marker.setMaterial(mat);
                node.attachChild(marker);
            }
            node.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
            applyTransform(node, el);
            rootNode.attachChild(node); nodes.put(el.id, node);
            return;
        }

        // CUBE / SPHERE / PLANE
        Geometry geom;
        switch (el.type) {
            case SPHERE: geom = new Geometry(el.id, new Sphere(16, 16, 0.5f)); break;
            // jME's Quad spans 0..1 in local X and Y, so a plane's origin is a corner rather than
            // its center.
            case PLANE:  geom = new Geometry(el.id, new Quad(1f, 1f));          break;
            default:     geom = new Geometry(el.id, new Box(0.5f, 0.5f, 0.5f)); break;
        }
        // Lit material; UseMaterialColors=true makes it use the Diffuse/Ambient colors set below.
        Material mat = new Material(assetManager, "Common/MatDefs/Light/Lighting.j3md");
        mat.setBoolean("UseMaterialColors", true);
        ColorRGBA c = colorToRGBA(el.color);
        mat.setColor("Diffuse", c);
        mat.setColor("Ambient", c);
        // Disable face culling so plane quads are visible from both sides.
        mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        geom.setMaterial(mat);
        Node node = new Node(el.id); node.attachChild(geom);
        node.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
        applyTransform(node, el);
        rootNode.attachChild(node); nodes.put(el.id, node);

        // Reapply erase marks if any (element loaded from file or re-created via undo).
        if (el.eraseMarks != null && !el.eraseMarks.isEmpty()) {
            // Runs after the node is registered in nodes, because rebuildErodedMesh looks the node
            // up by id.
            rebuildErodedMesh(el.id);
        }
    }

    private void applyTransform(Node node, SceneElement3D el) {
        node.setLocalTranslation((float)el.x, (float)el.y, (float)el.z);
        node.setLocalScale((float)el.sx, (float)el.sy, (float)el.sz);
        Quaternion q = new Quaternion();
        // Element rotations are stored in degrees and converted here.
        q.fromAngles((float)Math.toRadians(el.rx), (float)Math.toRadians(el.ry), (float)Math.toRadians(el.rz));
        node.setLocalRotation(q);

        // Only primitives reach this branch. Model nodes usually have a loaded Spatial as child 0,
        // and light and camera markers use an Unshaded material.
        if (node.getChild(0) instanceof Geometry geom && geom.getMaterial() != null) {
            Material mat = geom.getMaterial();
            ColorRGBA baseColor = colorToRGBA(el.color);

            if (el.texturePath != null) {
                try {
                    File texFile = new File(el.texturePath);
                    if (texFile.exists()) {
                        // Registers the texture's folder and loads by file name, so the same-named
                        // file in another registered folder could be found instead.
                        assetManager.registerLocator(texFile.getParentFile().getAbsolutePath(),
                                FileLocator.class);
                        Texture tex = assetManager.loadTexture(texFile.getName());
                        // Repeat wrap lets the offset/scale UV transform actually show different
                        // regions of the texture instead of clamping to the edge.
                        if ("repeat".equals(el.textureMode)) {
                            tex.setWrap(Texture.WrapMode.Repeat);
                        } else {
                            tex.setWrap(Texture.WrapMode.EdgeClamp);
                        }
                        mat.setTexture("DiffuseMap", tex);
                        // White Diffuse/Ambient lets the texture show at full brightness.
                        mat.setBoolean("UseMaterialColors", true);
                        mat.setColor("Diffuse", ColorRGBA.White);
                        mat.setColor("Ambient", ColorRGBA.White);
                        // Bake the UV operations (angle/scale/pos) directly into the mesh TexCoord buffer.
                        if (geom.getMesh() != null) applyTextureUVTransform(geom, el);
                    }
                } catch (Exception e) {
                    System.err.println(VJLang.t("diag.texture.error") + e.getMessage());
                }
            } else {
                // No texture → restore material colors for the element color.
                mat.clearParam("DiffuseMap");
                mat.setBoolean("UseMaterialColors", true);
                mat.setColor("Diffuse", baseColor);
                mat.setColor("Ambient", baseColor);
            }

            // ── opacity ───────────────────────────────────────────────────────
            ColorRGBA currentDiffuse = mat.getParamValue("Diffuse") != null
                    ? (ColorRGBA) mat.getParam("Diffuse").getValue() : baseColor;
            // Diffuse is white when textured and the element color otherwise, so alpha is layered
            // on whichever is current. transparency is an opacity: 1 is fully opaque.
            ColorRGBA withAlpha = new ColorRGBA(currentDiffuse.r, currentDiffuse.g,
                    currentDiffuse.b, el.transparency);
            mat.setColor("Diffuse", withAlpha);
            // Any opacity below 1 switches to alpha blending and the Transparent bucket so the
            // object sorts behind opaque geometry.
            if (el.transparency < 1f) {
                mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
                geom.setQueueBucket(RenderQueue.Bucket.Transparent);
            } else {
                mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Off);
                geom.setQueueBucket(RenderQueue.Bucket.Opaque);
            }

            // ── reflectivity → shininess and specular ─────────────────────────
            mat.setFloat("Shininess", el.reflectivity * 40f);
            // Example: reflectivity 0.5 gives shininess 20 and specular 0.3 white.
            mat.setColor("Specular", ColorRGBA.White.mult(el.reflectivity * 0.6f));
            // Keep EnvMap cleared.
            try { mat.clearParam("EnvMap"); } catch (IllegalArgumentException ignore) {}
        }
    }

    /**
     * Applies the TextureMode / TextureAngle / TextureScale / TexturePosX / TexturePosY
     * transforms directly to the mesh TexCoord buffer.
     *
     * <p>Formula (applied to each vertex's UV):</p>
     * <pre>
     *   u' = (u*scale)*cos(a) - (v*scale)*sin(a) + posX*0.01
     *   v' = (u*scale)*sin(a) + (v*scale)*cos(a) + posY*0.01
     * </pre>
     * <p>Order: scale → rotate → translate. Scale and offset only apply in "repeat" mode.
     *
     * <p>Called from {@link #applyTransform} after updating the texture.</p>
     */
    private void applyTextureUVTransform(Geometry geom, SceneElement3D el) {
        Mesh mesh = geom.getMesh();
        VertexBuffer texCoordBuf = mesh.getBuffer(VertexBuffer.Type.TexCoord);
        if (texCoordBuf == null) return;

        // Cache original UVs on first call so we can always reset from the source.
        float[] originalUVs = originalUVsCache.get(el.id);
        // Caching the untouched UVs per element id makes repeated calls idempotent, because each
        // call starts from the cached source instead of the last output. The cache must be cleared
        // whenever the mesh is replaced (see rebuildErodedMesh and removeElementInternal).
        if (originalUVs == null) {
            FloatBuffer buf = (FloatBuffer) texCoordBuf.getData();
            // Reads the whole capacity, which assumes the buffer holds exactly the mesh's UV
            // pairs.
            originalUVs = new float[buf.capacity()];
            buf.rewind();
            buf.get(originalUVs);
            originalUVsCache.put(el.id, originalUVs);
        }

        // "self" mode = scale 1, offset 0 (texture maps 0→1 across the face at native res).
        // "repeat" mode = apply stored scale and offset.
        float scale = "repeat".equals(el.textureMode) ? (float) el.textureScale : 1f;
        float angleRad = (float) Math.toRadians(el.textureAngle);
        float cos = (float) Math.cos(angleRad);
        float sin = (float) Math.sin(angleRad);
        // Offset scaled by 0.01 so slider values of ±1 = 1% of texture UV = visible shift.
        float offX = "repeat".equals(el.textureMode) ? (float)(el.texturePosX * 0.01) : 0f;
        // Offsets are in hundredths of UV space: posY 50 shifts by 0.5, half a texture tile.
        float offY = "repeat".equals(el.textureMode) ? (float)(el.texturePosY * 0.01) : 0f;

        float[] newUVs = new float[originalUVs.length];
        // Example with repeat mode, scale 2, angle 90°, posX 50: UV (1, 0) scales to (2, 0),
        // rotates to (0, 2), and shifts by 0.5 to (0.5, 2).
        for (int i = 0; i < originalUVs.length; i += 2) {
            float u = originalUVs[i];
            float v = originalUVs[i + 1];
            u *= scale;
            v *= scale;
            float ru = u * cos - v * sin;
            float rv = u * sin + v * cos;
            newUVs[i]     = ru + offX;
            newUVs[i + 1] = rv + offY;
        }
        // Replacing the buffer changes the mesh itself. updateHighlight shares this mesh, so its
        // outline follows the new UVs too.
        mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(newUVs));
        mesh.updateBound();
    }

    private void applyLightProps(Light light, SceneElement3D el) {
        // Light color is scaled by intensity, so intensity 2 doubles each channel.
        ColorRGBA c = colorToRGBA(el.lightColor).mult(el.lightIntensity);
        if (light instanceof DirectionalLight dl) dl.setColor(c);
        else if (light instanceof PointLight pl) {
            pl.setColor(c);
            // Point lights follow the element's position on every refresh; directional lights
            // ignore position.
            pl.setPosition(new Vector3f((float)el.x, (float)el.y, (float)el.z));
            pl.setRadius(Math.max(0.1f, el.lightRadius));
        }
    }

    private ColorRGBA colorToRGBA(java.awt.Color c) {
        return new ColorRGBA(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f, 1f);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  CAMERA REFLECTION (per-frame view-dependent tint)
    // ─────────────────────────────────────────────────────────────────────────

    /** Per-frame: blend each reflective element's Diffuse toward the sky color using
     *  the Fresnel term (sharp at grazing angles, gentle face-on) so it mimics how
     *  real dielectric surfaces (plastic, water) reflect light at shallow angles. */
    private void applyCameraReflection() {
        // Runs every frame and overwrites the Shininess and Specular that applyTransform set, for
        // every reflective primitive. The reflectivity × 40 value from applyTransform only
        // survives for elements this loop skips.
        if (cam == null) return;
        ColorRGBA skyTint = colorToRGBA(ambientSettings.skyColor);
        for (SceneElement3D el : elements.values()) {
            if (el.reflectivity <= 0.01f) continue;
            if (el.type != SceneElement3D.ElementType.CUBE
                    && el.type != SceneElement3D.ElementType.SPHERE
                    && el.type != SceneElement3D.ElementType.PLANE) continue;
            Node node = nodes.get(el.id);
            if (node == null || node.getQuantity() == 0) continue;
            if (!(node.getChild(0) instanceof Geometry geom)) continue;
            Material mat = geom.getMaterial();
            if (mat == null) continue;

            Vector3f objPos = node.getWorldTranslation();
            Vector3f viewDir = cam.getLocation().subtract(objPos);
            if (viewDir.lengthSquared() < 0.0001f) continue;
            viewDir.normalizeLocal();

            // The normal is guessed from the view direction alone, taking its dominant axis. The
            // face is always assumed to point toward the camera; the mesh's real normals are not
            // read.
            Vector3f approxNormal;
            float ax = Math.abs(viewDir.x), ay = Math.abs(viewDir.y), az = Math.abs(viewDir.z);
            if (ax >= ay && ax >= az) approxNormal = new Vector3f(Math.signum(viewDir.x), 0, 0);
            else if (ay >= az)        approxNormal = new Vector3f(0, Math.signum(viewDir.y), 0);
            else                      approxNormal = new Vector3f(0, 0, Math.signum(viewDir.z));

            // The chosen axis is the largest absolute component of a unit vector, so ndotv always
            // lies between 1/√3 ≈ 0.577 and 1. Fresnel therefore ranges from 0 to about 0.076, and
            // mixAmt never exceeds refl × 0.214. For example, reflectivity 1 seen along a cube
            // diagonal mixes 21% sky; seen face-on it mixes 15%.
            float ndotv = Math.max(0f, approxNormal.dot(viewDir));
            // Fresnel: bump a lot near grazing so spheres have the classic rim look.
            float fresnel = FastMath.pow(1f - ndotv, 3f);
            float refl = el.reflectivity;
            // Mix base color toward sky. Near-face mix = refl*0.15; at grazing = refl*1.0.
            float mixAmt = Math.min(1f, refl * (0.15f + 0.85f * fresnel));

            ColorRGBA baseColor = colorToRGBA(el.color);
            ColorRGBA blended = baseColor.mult(1f - mixAmt).add(skyTint.mult(mixAmt));
            blended.a = el.transparency;

            try {
                // Textured materials keep their white Diffuse so the texture is not tinted. Their
                // specular terms below are still updated.
                if (mat.getParam("DiffuseMap") == null) {
                    mat.setColor("Diffuse", blended);
                    mat.setColor("Ambient", blended);
                }
                // Fresnel also sharpens the specular highlight at grazing angles.
                mat.setFloat("Shininess", 8f + refl * fresnel * 110f);
                mat.setColor("Specular", ColorRGBA.White.mult(refl * (0.3f + 0.7f * fresnel)));
            } catch (IllegalArgumentException ignored) {}
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  ERASER 3D — parametric hole marks carved into primitive meshes
    // ─────────────────────────────────────────────────────────────────────────

    private boolean    eraserActive    = false;
    private String     eraserShape3D   = "cube";
    private double     eraserSize3D    = 0.3;
    private Geometry   eraserPreviewGeom;
    private Material   eraserPreviewMat;

    public void    setEraserActive(boolean a)  { this.eraserActive  = a; }
    public void    setEraserShape3D(String s)   { this.eraserShape3D = s; }
    /**
     * Sizes are floored at 0.02 so a mark never degenerates to a point.
     */
    public void    setEraserSize3D(double s)    { this.eraserSize3D  = Math.max(0.02, s); }
    public boolean isEraserActive()             { return eraserActive; }

    /**
     * Starting empty makes the first active frame set the mesh for the current shape.
     */
    private String lastEraserPreviewShape = "";

    private void ensureEraserPreview() {
        // Created lazily on the render thread, the first time simpleUpdate asks for it.
        if (eraserPreviewGeom != null) return;
        eraserPreviewMat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        eraserPreviewMat.setColor("Color", new ColorRGBA(1f, 0.85f, 0f, 1f));
        eraserPreviewMat.getAdditionalRenderState().setWireframe(true);
        eraserPreviewMat.getAdditionalRenderState().setDepthTest(false);
        eraserPreviewGeom = new Geometry("EraserPreview", new WireBox(0.5f, 0.5f, 0.5f));
        eraserPreviewGeom.setMaterial(eraserPreviewMat);
        eraserPreviewGeom.setQueueBucket(RenderQueue.Bucket.Transparent);
        eraserPreviewGeom.setCullHint(Spatial.CullHint.Always);
        rootNode.attachChild(eraserPreviewGeom);
    }

    private void updateEraserPreview() {
        ensureEraserPreview();
        Node node = selectedId != null ? nodes.get(selectedId) : null;
        SceneElement3D el = selectedId != null ? elements.get(selectedId) : null;
        // The preview appears only while erasing a selected cube or sphere and the cursor is over
        // it, matching what doErase accepts.
        if (!eraserActive || node == null || el == null
                || (el.type != SceneElement3D.ElementType.CUBE
                 && el.type != SceneElement3D.ElementType.SPHERE)) {
            eraserPreviewGeom.setCullHint(Spatial.CullHint.Always);
            return;
        }
        Ray ray = screenPointToRay(inputManager.getCursorPosition());
        CollisionResults results = new CollisionResults();
        node.collideWith(ray, results);
        if (results.size() == 0) { eraserPreviewGeom.setCullHint(Spatial.CullHint.Always); return; }

        // Rebuild mesh only when shape changes, not every frame.
        if (!eraserShape3D.equals(lastEraserPreviewShape)) {
            // Any shape other than "cube" is shown as a sphere, just as carveMeshByErase treats
            // it.
            eraserPreviewGeom.setMesh("cube".equals(eraserShape3D)
                    ? new com.jme3.scene.debug.WireBox(0.5f, 0.5f, 0.5f)
                    : new com.jme3.scene.debug.WireSphere(0.5f));
            lastEraserPreviewShape = eraserShape3D;
        }
        float size = (float) eraserSize3D;
        eraserPreviewGeom.setLocalScale(size, size, size);
        // The preview is centered on the nearest hit point and aligned with the object's rotation,
        // but its size is in world units, not the node's scaled local units.
        eraserPreviewGeom.setLocalTranslation(results.getClosestCollision().getContactPoint());
        eraserPreviewGeom.setLocalRotation(node.getWorldRotation());
        eraserPreviewGeom.setCullHint(Spatial.CullHint.Never);
    }

    private void doErase(Vector2f click2d) {
        if (selectedId == null) return;
        Node node = nodes.get(selectedId);
        SceneElement3D el = elements.get(selectedId);
        if (node == null || el == null) return;
        if (el.type != SceneElement3D.ElementType.CUBE
                && el.type != SceneElement3D.ElementType.SPHERE) {
            System.err.println(VJLang.t("diag.eraser3d.unsupported") + el.type + ").");
            return;
        }
        Ray ray = screenPointToRay(click2d);
        CollisionResults results = new CollisionResults();
        node.collideWith(ray, results);
        if (results.size() == 0) return;
        Vector3f hitWorld = results.getClosestCollision().getContactPoint();
        // Marks are stored in the node's local space, so they follow later moves, rotations and
        // scales. A size-0.3 mark on a node scaled by 4 appears about 1.2 units wide in the world.
        Vector3f local = node.worldToLocal(hitWorld, new Vector3f());
        if (el.eraseMarks == null) el.eraseMarks = new ArrayList<>();
        el.eraseMarks.add(new SceneElement3D.EraseMark3D(eraserShape3D,
                local.x, local.y, local.z, eraserSize3D));
        rebuildErodedMesh(selectedId);
    }

    /**
     * Rebuilds a cube/sphere mesh from scratch and carves all of the element's
     * erase marks into it.
     */
    private void rebuildErodedMesh(String id) {
        SceneElement3D el = elements.get(id);
        if (el == null) return;
        if (el.type != SceneElement3D.ElementType.CUBE
                && el.type != SceneElement3D.ElementType.SPHERE) return;
        Node node = nodes.get(id);
        if (node == null || node.getQuantity() == 0) return;
        if (!(node.getChild(0) instanceof Geometry geom)) return;

        // The base mesh is rebuilt from scratch on every call, so marks are never carved twice.
        // The cube here is a 16-segment grid: 6 × 17 × 17 = 1734 vertices and 3072 triangles,
        // which replaces the element's initial Box mesh.
        Mesh baseMesh = (el.type == SceneElement3D.ElementType.CUBE)
                ? buildSubdividedBox(0.5f, 16)   // 17×17 grid per face
                : new com.jme3.scene.shape.Sphere(24, 24, 0.5f);

        Mesh finalMesh = (el.eraseMarks != null && !el.eraseMarks.isEmpty())
                ? carveMeshByErase(baseMesh, el.eraseMarks)
                : baseMesh;

        geom.setMesh(finalMesh);
        geom.updateModelBound();
        // The new mesh has fresh UVs. The cache must be dropped before applyTextureUVTransform, or
        // it would transform the previous mesh's UVs.
        originalUVsCache.remove(id); // UVs were regenerated; force re-cache
        if (el.texturePath != null) applyTextureUVTransform(geom, el);
    }

    /**
     * Subdivided box mesh. Each face has `seg×seg` quads for vertex density, its own
     * vertices and normal, and a 0..1 UV grid.
     */
    private Mesh buildSubdividedBox(float half, int seg) {
        List<Float> pos  = new ArrayList<>();
        List<Float> norm = new ArrayList<>();
        List<Float> uv   = new ArrayList<>();
        List<Integer> idx = new ArrayList<>();

        // 6 face normals; the two tangents are computed per face.
        Vector3f[] faceNormals = {
            Vector3f.UNIT_X,  Vector3f.UNIT_X.negate(),
            Vector3f.UNIT_Y,  Vector3f.UNIT_Y.negate(),
            Vector3f.UNIT_Z,  Vector3f.UNIT_Z.negate()
        };

        for (Vector3f n : faceNormals) {
            // Right vector = perpendicular to normal, used for U axis of the face grid.
            Vector3f up = (Math.abs(n.dot(Vector3f.UNIT_Y)) > 0.9f) ? Vector3f.UNIT_Z : Vector3f.UNIT_Y;
            // up is switched to Z for the ±Y faces, because Y × (±Y) is zero and would give no
            // tangent. uAxis and vAxis then span the face plane.
            Vector3f uAxis = up.cross(n).normalizeLocal();
            Vector3f vAxis = n.cross(uAxis).normalizeLocal();

            // Each face gets its own (seg+1)² vertices with a flat normal. Faces do not share
            // corner vertices, which keeps the edges sharp.
            int base = pos.size() / 3;
            for (int j = 0; j <= seg; j++) {
                for (int i = 0; i <= seg; i++) {
                    // fu and fv run from −half to +half across the face. With half 0.5 and seg 16,
                    // each step is 1/16 unit.
                    float fu = ((float) i / seg - 0.5f) * 2f * half;
                    float fv = ((float) j / seg - 0.5f) * 2f * half;
                    Vector3f p = n.mult(half)
                            .add(uAxis.mult(fu))
                            .add(vAxis.mult(fv));
                    pos.add(p.x); pos.add(p.y); pos.add(p.z);
                    norm.add(n.x); norm.add(n.y); norm.add(n.z);
                    // UV: normalized [0..1] grid — repeat wrap handles texture tiling.
                    uv.add((float) i / seg);
                    uv.add((float) j / seg);
                }
            }
            for (int j = 0; j < seg; j++) {
                for (int i = 0; i < seg; i++) {
                    // a–b is one cell edge along u and c–d is the same edge one row up in v. The
                    // triangles a,c,b and b,c,d cover the cell with a consistent winding.
                    int a = base + j * (seg + 1) + i;
                    int b = a + 1;
                    int c = a + (seg + 1);
                    int d = c + 1;
                    // Two triangles per subdivision cell.
                    idx.add(a); idx.add(c); idx.add(b);
                    idx.add(b); idx.add(c); idx.add(d);
                }
            }
        }

        Mesh mesh = new Mesh();
        mesh.setBuffer(VertexBuffer.Type.Position, 3, toFloatArray(pos));
        mesh.setBuffer(VertexBuffer.Type.Normal,   3, toFloatArray(norm));
        mesh.setBuffer(VertexBuffer.Type.TexCoord, 2, toFloatArray(uv));
        mesh.setBuffer(VertexBuffer.Type.Index,    3, toIntArray(idx));
        mesh.updateBound();
        return mesh;
    }

    /**
     * Carves all erase marks into the mesh at once. For every vertex we find the
     * maximum surface depth across ALL marks (so overlapping shapes reach the same
     * level regardless of order). Holes are capped at 0.45 so they never pierce through.
     */
    private Mesh carveMeshByErase(Mesh base, List<SceneElement3D.EraseMark3D> marks) {
        // Works on copies, leaving the base mesh's buffers untouched. copyFloats also rewinds them
        // afterwards.
        float[] positions = copyFloats((java.nio.FloatBuffer) base.getBuffer(VertexBuffer.Type.Position).getData());
        float[] normals   = copyFloats((java.nio.FloatBuffer) base.getBuffer(VertexBuffer.Type.Normal).getData());
        int vertCount = positions.length / 3;

        for (int i = 0; i < vertCount; i++) {
            float vx = positions[i*3], vy = positions[i*3+1], vz = positions[i*3+2];
            float nx = normals[i*3],   ny = normals[i*3+1],   nz = normals[i*3+2];

            // Depth is the maximum over all marks, not their sum, so overlapping marks never dig
            // deeper than the deepest single one. The result does not depend on mark order.
            float maxDepth = 0f;
            for (SceneElement3D.EraseMark3D m : marks) {
                float dx = (float)(vx - m.dx), dy = (float)(vy - m.dy), dz = (float)(vz - m.dz);
                float half  = (float)(m.size / 2.0);
                float depth;
                boolean inside;

                // Cube marks test the vertex's offset within the face plane (tu, tv) and along the
                // normal, and every vertex inside gets the same flat depth of half the size. A 0.4 mark sinks
                // a 0.4 × 0.4 patch by 0.2.
                if ("cube".equals(m.shape)) {
                    Vector3f nrm = new Vector3f(nx, ny, nz);
                    Vector3f up  = Math.abs(nrm.dot(Vector3f.UNIT_Y)) > 0.9f ? Vector3f.UNIT_Z : Vector3f.UNIT_Y;
                    Vector3f uAx = up.cross(nrm).normalizeLocal();
                    Vector3f vAx = nrm.cross(uAx).normalizeLocal();
                    float tu = dx*uAx.x + dy*uAx.y + dz*uAx.z;
                    float tv = dx*vAx.x + dy*vAx.y + dz*vAx.z;
                    float alongN = dx*nx + dy*ny + dz*nz;
                    inside = Math.abs(tu) <= half && Math.abs(tv) <= half && Math.abs(alongN) <= half;
                    depth  = half;
                } else {
                    // Sphere marks remove the tangential part of the offset. Depth is the height
                    // of a sphere cap at that distance: size 0.4 (half 0.2) at tangent distance
                    // 0.12 gives √(0.04 − 0.0144) = 0.16.
                    float alongN = dx*nx + dy*ny + dz*nz;
                    float tx = dx-alongN*nx, ty = dy-alongN*ny, tz = dz-alongN*nz;
                    float tanDist = (float)Math.sqrt(tx*tx + ty*ty + tz*tz);
                    inside = tanDist <= half && Math.abs(alongN) <= half;
                    depth  = (float)Math.sqrt(Math.max(0f, half*half - tanDist*tanDist));
                }

                if (inside && depth > maxDepth) maxDepth = depth;
            }

            // Only vertices hit by at least one mark move, and they move inward along their own
            // normal. The 0.45 cap stays inside the 0.5 half-extent of the unit base mesh; a
            // size-1.2 mark (half 0.6) is clamped to 0.45.
            if (maxDepth > 0f) {
                maxDepth = Math.min(maxDepth, 0.45f); // never pierce through
                positions[i*3]   = vx - nx * maxDepth;
                positions[i*3+1] = vy - ny * maxDepth;
                positions[i*3+2] = vz - nz * maxDepth;
            }
        }

        // Normals are copied unchanged, so carved walls keep the flat or radial lighting of the
        // surface they came from.
        Mesh out = new Mesh();
        out.setBuffer(VertexBuffer.Type.Position, 3, positions);
        out.setBuffer(VertexBuffer.Type.Normal,   3, normals);
        VertexBuffer uvVB = base.getBuffer(VertexBuffer.Type.TexCoord);
        if (uvVB != null) out.setBuffer(VertexBuffer.Type.TexCoord, 2,
                copyFloats((java.nio.FloatBuffer) uvVB.getData()));
        // The index buffer is copied verbatim, because carving only moves vertices and never adds
        // or removes triangles.
        IndexBuffer ib = base.getIndexBuffer();
        int[] idx = new int[ib.size()];
        for (int i = 0; i < idx.length; i++) idx[i] = ib.get(i);
        out.setBuffer(VertexBuffer.Type.Index, 3, idx);
        out.updateBound();
        return out;
    }

    private static float[] copyFloats(java.nio.FloatBuffer buf) {
        // Rewinds before and after, so the source buffer is left at position 0 for later readers.
        buf.rewind();
        float[] a = new float[buf.capacity()];
        buf.get(a); buf.rewind(); return a;
    }
    private static float[]   toFloatArray(java.util.List<Float> l) {
        float[] a = new float[l.size()]; for (int i = 0; i < a.length; i++) a[i] = l.get(i); return a;
    }
    private static int[]     toIntArray(java.util.List<Integer> l) {
        int[] a = new int[l.size()]; for (int i = 0; i < a.length; i++) a[i] = l.get(i); return a;
    }

    /**
     * Procedural cube-map matching current skyColor + groundColor. Rebuilt only when
     * the colors change.
     */
    private com.jme3.texture.TextureCubeMap getEnvironmentCubeMap() {
        java.awt.Color sky    = ambientSettings.skyColor;
        java.awt.Color ground = ambientSettings.groundColor;
        if (cachedEnvCubeMap != null
                && sky.equals(cachedEnvSkyColor)
                && ground.equals(cachedEnvGroundColor)) {
            return cachedEnvCubeMap;
        }
        int size = 8;
        // jME cube face order: +X, -X, +Y, -Y, +Z, -Z. The bottom face (-Y) gets the
        // ground color, all other faces the sky color.
        java.awt.Color[] faceColors = { sky, sky, sky, ground, sky, sky };
        java.util.ArrayList<java.nio.ByteBuffer> layers = new java.util.ArrayList<>();
        for (java.awt.Color c : faceColors) {
            java.nio.ByteBuffer buf = com.jme3.util.BufferUtils.createByteBuffer(size * size * 4);
            for (int p = 0; p < size * size; p++) {
                buf.put((byte) c.getRed()).put((byte) c.getGreen())
                   .put((byte) c.getBlue()).put((byte) 0xFF);
            }
            buf.flip();
            layers.add(buf);
        }
        com.jme3.texture.Image cubeImage = new com.jme3.texture.Image(
                com.jme3.texture.Image.Format.RGBA8, size, size, 0, layers,
                com.jme3.texture.image.ColorSpace.Linear);
        com.jme3.texture.TextureCubeMap cubeMap = new com.jme3.texture.TextureCubeMap(cubeImage);
        cubeMap.setMagFilter(com.jme3.texture.Texture.MagFilter.Bilinear);
        cubeMap.setMinFilter(com.jme3.texture.Texture.MinFilter.BilinearNoMipMaps);
        cubeMap.setWrap(com.jme3.texture.Texture.WrapMode.EdgeClamp);
        cachedEnvCubeMap     = cubeMap;
        cachedEnvSkyColor    = sky;
        cachedEnvGroundColor = ground;
        return cubeMap;
    }

    // ── persistence ───────────────────────────────────────────────────────────

    /**
     * Clears the scene, restores ambient_settings.json and loads every .vj3d file
     * from the project's vj3d/ folder.
     */
    public void loadSceneFromProject(File projectRoot) {
        // Runs before the new root is stored, while the previous project's root is still current.
        clearScene();
        this.currentProjectRootForAutosave = projectRoot;
        if (projectRoot == null) return;

        // Restore ambient settings (main/resources/, or resources/ as fallback).
        File resDir = resolveResDir(projectRoot);
        File ambientFile = new File(resDir, "ambient_settings.json");
        // Settings are loaded into the existing object, so all holders of getAmbientSettings() see
        // the new values.
        AmbientSettingsIO.load(ambientFile, ambientSettings);
        applyAmbientSettings();

        File vj3dDir    = new File(resDir, "vj3d");
        File texturesDir = new File(resDir, "vj3d_textures");
        if (!vj3dDir.exists()) return;

        // The suffix match is case-sensitive. listFiles returns null on an I/O error, which is
        // handled below.
        File[] files = vj3dDir.listFiles(f -> f.getName().endsWith(".vj3d"));
        if (files == null) return;
        for (File f : files) {
            try {
                VjSprite3D sp = VjSprite3D.load(f);
                SceneElement3D el = sp.toSceneElement(texturesDir);
                // Storing the path makes later saves overwrite this file instead of creating one
                // from the element's name.
                el.vjFilePath = f.getAbsolutePath();
                addElementDirect(el);
            } catch (Exception e) { System.err.println(VJLang.t("diag.editor3d.load.error") + f.getName()); }
        }
    }

    /** Returns main/resources/ if it exists, otherwise resources/. */
    private static File resolveResDir(File projectRoot) {
        // Prefers main/resources when it exists; otherwise resources, which may not exist yet.
        File mainRes = new File(projectRoot, "main/resources");
        return mainRes.exists() ? mainRes : new File(projectRoot, "resources");
    }

    /** Saves one element to its .vj3d file (overwrites if it has one, creates if new). */
    public void saveElement(String id, File projectRoot) {
        SceneElement3D el = elements.get(id);
        if (el == null || projectRoot == null) return;
        File resDir = resolveResDir(projectRoot);
        File vj3dDir     = new File(resDir, "vj3d");
        File texturesDir = new File(resDir, "vj3d_textures");
        vj3dDir.mkdirs();

        // Existing elements keep their file even after a rename. New ones are named from the
        // sanitized name: "My Box!" becomes "My_Box_.vj3d".
        File file = el.vjFilePath != null ? new File(el.vjFilePath)
                : new File(vj3dDir, sanitize(el.name) + ".vj3d");
        if (el.vjFilePath == null && file.exists())
            file = new File(vj3dDir, sanitize(el.name) + "_" + sanitize(el.id) + ".vj3d");
        try {
            VjSprite3D sp = VjSprite3D.from(el, texturesDir);
            sp.save(file);
            el.vjFilePath = file.getAbsolutePath();
            // Make sure texture path points to the copied file (not the original user file)
            if (sp.texturePath != null) {
                // After saving, the element points at the copy inside vj3d_textures, so later
                // saves and loads use the project copy.
                File copied = new File(texturesDir, sp.texturePath);
                if (copied.exists()) el.texturePath = copied.getAbsolutePath();
            }
        } catch (Exception e) { System.err.println(VJLang.t("diag.editor3d.save.error") + e.getMessage()); }
    }

    /** Saves all elements + ambient settings to the project. */
    public void saveAll(File projectRoot) {
        // Each element is saved independently; a failure is printed and the loop continues with
        // the next.
        for (String id : elements.keySet()) saveElement(id, projectRoot);
        if (projectRoot != null) {
            File resDir = resolveResDir(projectRoot);
            resDir.mkdirs();
            AmbientSettingsIO.save(new File(resDir, "ambient_settings.json"), ambientSettings);
        }
    }

    private static String sanitize(String name) {
        return name == null ? "element" : name.replaceAll("[^a-zA-Z0-9_\\-]", "_");
    }

    // ── callback registration ─────────────────────────────────────────────────

    public void setOnSelectionChanged(Consumer<SceneElement3D> cb) { this.onSelectionChanged = cb; }
    public void setOnElementCreated(Consumer<SceneElement3D> cb)   { this.onElementCreated   = cb; }
    public void setOnElementDeleted(Consumer<SceneElement3D> cb)   { this.onElementDeleted   = cb; }
    /** Fired when an element changes — from gizmo drags, undo/redo, rename, property
     *  refreshes, etc. */
    public void setOnElementTransformed(Consumer<SceneElement3D> cb) { this.onElementTransformed = cb; }

    /**
     * Default AppSettings for the embedded canvas.
     */
    public static AppSettings buildSettings(int width, int height) {
        AppSettings s = new AppSettings(true);
        s.setWidth(width);
        s.setHeight(height);
        // Selects the LWJGL 2 OpenGL 2 renderer, matching the org.lwjgl.input.Mouse calls used
        // elsewhere.
        s.setRenderer("LWJGL-OpenGL2");
        s.setSamples(0);          // no MSAA in Canvas
        s.setVSync(true);
        // Alpha-capable framebuffer, opt-in via "map3d.gl.alpha" as in Map3DApp (Xvfb + Mesa
        // offers its pbuffer configs only with alpha).
        if (Boolean.getBoolean("map3d.gl.alpha")) {
            s.setBitsPerPixel(32);
            s.setAlphaBits(8);
        }
        return s;
    }

    /**
     * Resize the jME3 cam/viewport when the canvas changes size.
     * This is the jME-thread side.
     */
    public void notifyResize(int width, int height) {
        enqueue(() -> {
            // Ignores zero or negative sizes, which a collapsed canvas can report.
            if (cam != null && width > 0 && height > 0) {
                cam.resize(width, height, true);
            }
        });
    }

}
