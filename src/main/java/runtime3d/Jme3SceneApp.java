/*
 * Runs a jME3 scene that is driven from outside through public methods, most of which only push a
 * Runnable onto pendingTasks. simpleUpdate drains that queue on the render thread each frame, so
 * the scene graph, lights, camera, physics and HUD change in one place and in call order. Objects
 * are stored by name in the objects map, and removal, physics and UV tiling all use that key.
 * setProjectRoot loads ambient lighting, sky and fog from a JSON file, then builds objects from
 * each .vj3d file it finds. In the other direction, raw mouse and keyboard input and per-frame key
 * polling become text lines such as MOUSE_DELTA, CLICK and KEYSTATE, which go to eventSink.
 */
package runtime3d;

import com.jme3.app.FlyCamAppState;
import com.jme3.app.SimpleApplication;
import com.jme3.asset.plugins.FileLocator;
import com.jme3.bullet.BulletAppState;
import com.jme3.bullet.collision.shapes.BoxCollisionShape;
import com.jme3.bullet.collision.shapes.CollisionShape;
import com.jme3.bullet.control.RigidBodyControl;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.math.Vector4f;
import com.jme3.post.FilterPostProcessor;
import com.jme3.post.filters.BloomFilter;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Quad;
import com.jme3.scene.shape.Sphere;
import com.jme3.system.AppSettings;
import com.jme3.texture.Texture;
import com.jme3.util.BufferUtils;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;

import pelralio.AmbientSettings;
import pelralio.AmbientSettingsIO;
import pelralio.SceneFogFilter;
import pelralio.VjSprite3D;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import ui.VJLang;

/**
 * jME3 application for the VJ3D runtime: scene objects, lights, sky, fog,
 * physics, Lemur HUD and forwarding of raw input as text lines.
 */
public class Jme3SceneApp extends SimpleApplication {

    /**
     * Work handed in from any thread. The overridden enqueue adds here and simpleUpdate polls
     * until the queue is empty, so tasks run in FIFO order on the render thread. Tasks queued by a
     * running task run in that same frame.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    /**
     * Scene nodes by object name, each attached directly to rootNode. For primitives, the node's
     * first child is the Geometry that drawObject and applyTextureTiling cast and edit.
     */
    private final Map<String, Node> objects             = new ConcurrentHashMap<>();
    /**
     * Rigid bodies by object name, kept so that removeObject, clearScene and disablePhysics can
     * take them out of the Bullet physics space.
     */
    private final Map<String, RigidBodyControl> physicsBodies = new ConcurrentHashMap<>();

    private EditorFlyCamera editorCam;

    private BulletAppState     bulletAppState;
    private DirectionalLight   sun;
    private AmbientLight       ambient;
    private Node               hudNode;

    /**
     * Base folder for ambient_settings.json, the .vj3d scenes and project texture lookups. It
     * stays null until setProjectRoot; while it is null the loaders return early and resolveAsset
     * skips the project folders.
     */
    private String projectRoot;
    /**
     * Set to true as the last step of simpleInitApp, so true means the lights, filters, HUD node
     * and editor camera exist.
     */
    private volatile boolean ready = false;

    /**
     * Filled in place by AmbientSettingsIO.load, then read by the light, sky and fog code.
     */
    private final AmbientSettings ambientSettings = new AmbientSettings();
    /**
     * The sky sphere and its material, both replaced on every rebuildSky. skyMaterial stays null
     * until the first rebuild, and applyFogSettings skips sky fog while it is null.
     */
    private Spatial skyboxSpatial = null;
    private Material skyMaterial  = null;

    private FilterPostProcessor fpp;
    private SceneFogFilter      fogFilter;

    private Runnable onUpdateCallback;
    private Runnable onClickCallback;
    private Consumer<Vector3f> onMouseMoveCallback;

    /**
     * Receives every outgoing input line; null means lines are dropped. Each user copies it into a
     * local first, so a sink swapped from another thread cannot turn null partway through one
     * send.
     */
    private volatile java.util.function.Consumer<String> eventSink;
    /**
     * Read only in simpleInitApp to set the editor camera's starting state; later changes go
     * through setEditorCameraEnabled.
     */
    private volatile boolean defaultEditorCamEnabled = true;

    /**
     * Gets a one-line report, prefixed with [VJ3D-RENDER], for each exception thrown by a queued
     * task.
     */
    private volatile java.util.function.Consumer<String> errorSink;

    private volatile java.util.function.BooleanSupplier focusSupplier;

    // Camera state set by the program; touched on the render thread only.
    private float    cameraFov  = 45f;
    /**
     * Divisor of cameraFov in applyCameraFov; setCameraZoom keeps it above zero.
     */
    private float    cameraZoom = 1f;
    /**
     * Name that simpleUpdate looks up in objects each frame; null turns following off.
     */
    private String   followTarget;
    /**
     * Camera position relative to the target. When it is null, simpleUpdate fills it in from the
     * current camera once the target is found.
     */
    private Vector3f followOffset;
    /**
     * True only when the caller passed an offset, so an offset captured by simpleUpdate leaves the
     * camera's own orientation alone.
     */
    private boolean  followLook;

    /**
     * Released by destroy after jME has shut down, so awaitDestroyed lets another thread wait
     * until the render loop is gone.
     */
    private final java.util.concurrent.CountDownLatch destroyLatch = new java.util.concurrent.CountDownLatch(1);
    private BloomFilter bloomFilter;

    @Override
    public void destroy() {
        // super.destroy runs first, so waiters are released only after jME's own teardown has
        // finished.
        super.destroy();
        destroyLatch.countDown();
    }

    /**
     * Returns true if destroy ran within timeoutMs. It returns false on timeout, and also on
     * interrupt, after restoring the thread's interrupt flag.
     */
    public boolean awaitDestroyed(long timeoutMs) {
        try { return destroyLatch.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }

    public void setEventSink(java.util.function.Consumer<String> sink) {
        this.eventSink = sink;
    }

    public void setErrorSink(java.util.function.Consumer<String> sink) {
        this.errorSink = sink;
    }

    public void setFocusSupplier(java.util.function.BooleanSupplier supplier) {
        this.focusSupplier = supplier;
    }

    public void setDefaultEditorCameraEnabled(boolean enabled) {
        this.defaultEditorCamEnabled = enabled;
    }

    /**
     * The root is stored at once, but loading waits for the render thread because it touches sun,
     * ambient, fogFilter and the scene graph, which simpleInitApp creates. Tasks run only in
     * simpleUpdate, so calling this before the app starts still works.
     */
    public void setProjectRoot(String root) {
        this.projectRoot = root;
        enqueue(() -> {
            // Ambient settings come first, so the lights, sky and fog are set before the scene
            // objects are queued.
            loadAndApplyAmbientSettings();
            autoLoadVisualScene();
        });
    }

    private void loadAndApplyAmbientSettings() {
        if (projectRoot == null) return;
        // Resources are looked for under main/resources, and under resources if that folder is
        // missing; autoLoadVisualScene makes the same choice.
        File resDir = new File(projectRoot, "main/resources");
        if (!resDir.exists()) resDir = new File(projectRoot, "resources");
        File ambientFile = new File(resDir, "ambient_settings.json");
        AmbientSettingsIO.load(ambientFile, ambientSettings);

        // The sun vector comes from the settings and is normalised here, since DirectionalLight
        // takes a unit direction.
        float[] dir = ambientSettings.computeSunDirectionVector();
        sun.setDirection(new Vector3f(dir[0], dir[1], dir[2]).normalizeLocal());
        // The intensity scales every channel, so an intensity above 1 gives colour components
        // above 1.
        sun.setColor(colorToRGBA(ambientSettings.sunColor).mult(ambientSettings.sunIntensity));
        // ambientLighting is read as a percentage: a value of 40 scales the ambient colour by 0.4.
        ambient.setColor(colorToRGBA(ambientSettings.ambientColor)
                .mult(ambientSettings.ambientLighting / 100f));

        // rebuildSky must run before applyFogSettings, which writes fog parameters into the new
        // skyMaterial. In the other order the fresh material would lack them.
        rebuildSky();
        applyFogSettings();
    }

    /**
     * Maps AWT channels from 0..255 to 0..1 and drops the AWT alpha, so (255, 128, 0) becomes (1,
     * 0.502, 0, 1).
     */
    private static ColorRGBA colorToRGBA(java.awt.Color c) {
        return new ColorRGBA(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f, 1f);
    }

    private void applyFogSettings() {
        // Any target other than OFF turns on the post-process fog; only OBJECTS_AND_SKY also fogs
        // the sky, below.
        boolean fogEnabled = ambientSettings.fogTarget != AmbientSettings.FogTarget.OFF;

        fogFilter.setEnabled(fogEnabled);
        fogFilter.setFogColor(colorToRGBA(ambientSettings.fogColor));
        // In LINEAR mode only the end distance comes from the settings and the density is fixed at
        // 2.0. Every other mode uses both the end distance and the configured density.
        if (ambientSettings.fogMode == AmbientSettings.FogMode.LINEAR) {
            fogFilter.setFogDistance(ambientSettings.fogEndDistance);
            fogFilter.setFogDensity(2.0f);
        } else {
            fogFilter.setFogDistance(ambientSettings.fogEndDistance);
            fogFilter.setFogDensity(ambientSettings.fogDensity);
        }

        // Without a sky material, only the post-process fog is updated.
        if (skyMaterial == null) return;
        boolean fogOnSky = ambientSettings.fogTarget == AmbientSettings.FogTarget.OBJECTS_AND_SKY;
        try {
            skyMaterial.setFloat("FogEnabled", fogOnSky ? 1.0f : 0.0f);
            skyMaterial.setVector4("FogColor", colorToVec4(ambientSettings.fogColor));
            // The sky fog amount grows as the end distance shrinks or the density rises, using
            // whichever factor is larger. With fogEndDistance 150 and fogDensity 1, distanceFactor
            // is 0.5 and densityFactor is 0.2, so FogSkyAmount is 0.05 + 0.5 × 0.5 = 0.3. The
            // result always lies between 0.05 and 0.55.
            float distanceFactor = clamp01(1.0f - ambientSettings.fogEndDistance / 300.0f);
            float densityFactor  = clamp01(ambientSettings.fogDensity / 5.0f);
            float skyAmount = 0.05f + 0.5f * Math.max(distanceFactor, densityFactor);
            skyMaterial.setFloat("FogSkyAmount", skyAmount);
        } catch (IllegalArgumentException e) {
            /* Parametri non presenti nel materiale del cielo: ignorati. */
        }
    }

    /**
     * Clamps into [0, 1]: a negative factor becomes 0 and one above 1 becomes 1.
     */
    private static float clamp01(float v) { return Math.max(0.0f, Math.min(1.0f, v)); }

    private void rebuildSky() {
        // The old sky is detached first, so repeated loads leave only one sky sphere under
        // rootNode.
        if (skyboxSpatial != null) { skyboxSpatial.removeFromParent(); skyboxSpatial = null; }
        // A sphere of radius 500 around the origin, built with interior set to false. Face culling
        // is turned off below so the sphere is visible from inside.
        com.jme3.scene.shape.Sphere sphereShape = new com.jme3.scene.shape.Sphere(32, 32, 500f, false, false);
        Geometry skyGeom = new Geometry("runtime-sky", sphereShape);
        skyMaterial = new Material(assetManager, "pelralio/Sky.j3md");
        skyMaterial.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        // With depth writes off and the Sky bucket, the sphere is drawn behind everything and
        // never hides scene objects.
        skyMaterial.getAdditionalRenderState().setDepthWrite(false);
        skyMaterial.setVector4("SkyColor",    colorToVec4(ambientSettings.skyColor));
        skyMaterial.setVector4("GroundColor", colorToVec4(ambientSettings.groundColor));
        try {
            skyMaterial.setFloat("HorizonHeight", ambientSettings.horizonHeight);
            skyMaterial.setFloat("HorizonBlend",  ambientSettings.horizonBlend);
        } catch (IllegalArgumentException e) { /* parametri orizzonte non presenti */ }
        skyMaterial.setFloat("UseTexture", 0f);
        skyGeom.setMaterial(skyMaterial);
        skyGeom.setQueueBucket(RenderQueue.Bucket.Sky);
        // CullHint.Never keeps the sky out of frustum culling.
        skyGeom.setCullHint(Spatial.CullHint.Never);
        skyboxSpatial = skyGeom;
        rootNode.attachChild(skyboxSpatial);
    }

    /**
     * Same conversion as colorToRGBA, for material parameters declared as Vector4.
     */
    private static Vector4f colorToVec4(java.awt.Color c) {
        return new Vector4f(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f, 1f);
    }

    private void autoLoadVisualScene() {
        if (projectRoot == null) return;
        File resDir = new File(projectRoot, "main/resources");
        if (!resDir.exists()) resDir = new File(projectRoot, "resources");
        File vj3dDir = new File(resDir, "vj3d");
        // Matches files ending in .vj3d, in any case. listFiles returns null when the folder is
        // missing or unreadable, which ends loading without an error.
        File[] files = vj3dDir.listFiles((d, n) -> n.toLowerCase().endsWith(".vj3d"));
        if (files == null) return;
        File texturesDir = new File(resDir, "vj3d_textures");
        int loaded = 0;
        // Each file has its own try, so a file that fails to read or parse is reported and the
        // rest still load.
        for (File f : files) {
            try {
                VjSprite3D sp = VjSprite3D.fromJson(
                        new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                // Lights and cameras in the scene files are not turned into objects here.
                if (sp.isLight || sp.isCamera) continue;
                // Imported models take a separate path that loads a model file relative to resDir
                // instead of building a primitive mesh.
                if ("model".equals(sp.shape)) {
                    drawModelFromScene(sp.name, sp.modelPath, resDir,
                        (float) sp.x,  (float) sp.y,  (float) sp.z,
                        (float) sp.sx, (float) sp.sy, (float) sp.sz,
                        (float) sp.rx, (float) sp.ry, (float) sp.rz);
                    loaded++; continue;
                }
                // A null shape counts as a cube, and any name other than sphere or plane also
                // becomes CUBE. The match ignores case, so "Sphere" maps to SPHERE.
                String mesh = switch (sp.shape == null ? "cube" : sp.shape.toLowerCase()) {
                    case "sphere"   -> "SPHERE";
                    case "plane"    -> "PLANE";
                    default         -> "CUBE";
                };
                int[] rgb = hexToRgb(sp.color);
                String texPath = null;
                // Texture names are looked up only inside vj3d_textures. A missing file leaves
                // texPath null, so the object gets its solid colour.
                if (sp.texturePath != null && !sp.texturePath.isEmpty()) {
                    File tex = new File(texturesDir, sp.texturePath);
                    if (tex.exists()) texPath = tex.getAbsolutePath();
                }
                // Scene objects get fixed extras: no billboard, wireframe, double side or glow,
                // render order 0, visible, and layer DEFAULT. Because glow is false, the white
                // glow colour has no effect. This runs inside a queued task, so the tasks it
                // queues run later in the same drain loop.
                drawObjectFromScene(
                    sp.name, mesh,
                    rgb[0], rgb[1], rgb[2],
                    (float) sp.x, (float) sp.y, (float) sp.z,
                    (float) sp.sx, (float) sp.sy, (float) sp.sz,
                    (float) sp.rx, (float) sp.ry, (float) sp.rz,
                    texPath, false, sp.transparency,
                    false, false, false,
                    255, 255, 255, 0, true, "DEFAULT",
                    sp.textureMode, (float) sp.textureScale,
                    (float) sp.textureAngle, (float) sp.texturePosX, (float) sp.texturePosY);
                loaded++;
            } catch (Exception e) {
                System.err.println(VJLang.t("diag.vj3d.autoload.error") + f.getName() + "': " + e.getMessage());
            }
        }
        // The summary prints only when at least one object was queued. The count includes models
        // that later fail to load, because loading happens in a queued task.
        if (loaded > 0)
            System.out.println(VJLang.t("diag.vj3d.scene.loaded") + loaded + VJLang.t("diag.vj3d.scene.loaded2") + vj3dDir);
    }

    /**
     * Parses hex colours with or without a leading #: "#FF8000" gives v = 0xFF8000 and (255, 128,
     * 0). Null, empty or unparseable text, including values too large for an int, gives grey (200,
     * 200, 200). Short forms are read as plain numbers, so "FFF" yields (0, 15, 255).
     */
    private static int[] hexToRgb(String hex) {
        try {
            if (hex == null || hex.isEmpty()) return new int[]{200, 200, 200};
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            int v = Integer.parseInt(h, 16);
            return new int[]{ (v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF };
        } catch (Exception e) { return new int[]{200, 200, 200}; }
    }

    /**
     * Overrides jME's enqueue so every caller, on any thread, feeds pendingTasks; nothing runs
     * until the next simpleUpdate.
     */
    @Override
    public void enqueue(Runnable task) { pendingTasks.add(task); }
    /**
     * Becomes true once simpleInitApp finishes; it does not tell whether queued work has run yet.
     */
    public boolean isReady() { return ready; }

    @Override
    public void simpleInitApp() {
        // The stock fly camera state is detached, so only EditorFlyCamera handles camera input.
        if (stateManager.getState(FlyCamAppState.class) != null)
            stateManager.detach(stateManager.getState(FlyCamAppState.class));

        editorCam = new EditorFlyCamera(getCamera(), getInputManager());
        editorCam.registerWithInput();
        // The starting state comes from setDefaultEditorCameraEnabled, which may be called before
        // the app starts.
        editorCam.setEnabled(defaultEditorCamEnabled);
        getInputManager().setCursorVisible(true);

        // Raw events reach GameInputBridge, which turns them into text lines for eventSink.
        getInputManager().addRawInputListener(new GameInputBridge());
        // Turns off key repeat at LWJGL level and ignores any Throwable from that call; onKeyEvent
        // drops repeating events as well.
        try { org.lwjgl.input.Keyboard.enableRepeatEvents(false); } catch (Throwable ignored) {}

        setDisplayStatView(false);
        setDisplayFps(false);
        // L'update loop continua anche quando la finestra perde il focus.
        setPauseOnLostFocus(false);
        getViewPort().setBackgroundColor(new ColorRGBA(0.10f, 0.10f, 0.15f, 1f));

        // Default lighting, used until setProjectRoot's task replaces the direction and colours
        // from the ambient settings.
        sun = new DirectionalLight();
        sun.setDirection(new Vector3f(0.5f, -1f, 0.7f).normalizeLocal());
        sun.setColor(ColorRGBA.White.mult(0.9f));
        rootNode.addLight(sun);

        ambient = new AmbientLight();
        ambient.setColor(ColorRGBA.White.mult(0.25f));
        rootNode.addLight(ambient);

        // Attached here; enablePhysics, disablePhysics, removeObject and clearScene all use its
        // physics space.
        bulletAppState = new BulletAppState();
        stateManager.attach(bulletAppState);

        // Lemur is initialised here, before hudAddLabel creates any Label, and the glass style is
        // made the default.
        GuiGlobals.initialize(this);
        com.simsilica.lemur.style.BaseStyles.loadGlassStyle();
        GuiGlobals.getInstance().getStyles().setDefaultStyle("glass");

        // Every HUD element hangs under this node, so hudClear removes them all without touching
        // other guiNode children.
        hudNode = new Node("hud-root");
        guiNode.attachChild(hudNode);

        fpp = new FilterPostProcessor(assetManager);
        // Objects => il bloom si applica solo agli oggetti con
        // GlowColor (vedi drawObject).
        bloomFilter = new BloomFilter(BloomFilter.GlowMode.Objects);
        bloomFilter.setBloomIntensity(1.6f);
        bloomFilter.setExposurePower(4.0f);
        // Filters run in the order they are added: bloom first, then fog.
        fpp.addFilter(bloomFilter);

        fogFilter = new SceneFogFilter();
        // Fog stays off until applyFogSettings reads a target other than OFF.
        fogFilter.setEnabled(false);
        fpp.addFilter(fogFilter);

        viewPort.addProcessor(fpp);

        // I draw call opachi vengono ordinati per lo userData "renderOrder".
        viewPort.getQueue().setGeometryComparator(
            com.jme3.renderer.queue.RenderQueue.Bucket.Opaque,
            new com.jme3.renderer.queue.GeometryComparator() {
                private com.jme3.renderer.Camera camRef;
                @Override
                public void setCamera(com.jme3.renderer.Camera cam) { camRef = cam; }
                @Override
                public int compare(Geometry o1, Geometry o2) {
                    // Opaque geometries are sorted only by ascending renderOrder, so distance and
                    // material play no part in their draw order. Equal orders compare as 0.
                    int r1 = renderOrderOf(o1);
                    int r2 = renderOrderOf(o2);
                    return Integer.compare(r1, r2);
                }
                private int renderOrderOf(Geometry g) {
                    Object v = g.getUserData("renderOrder");
                    // Only Integer values count; any other type, or a missing entry, reads as 0.
                    return (v instanceof Integer) ? (Integer) v : 0;
                }
            }
        );

        // Set last, after every field that the queued tasks rely on has been created.
        ready = true;
    }

    private long lastUpdateTickMs = 0;

    @Override
    public void simpleUpdate(float tpf) {
        // Key polling runs before the queue drain, so KEYSTATE lines reflect this frame's hardware
        // state before queued tasks run.
        pollHardwareKeyState();
        Runnable task;
        // Drains until empty, so tasks added during the drain run in this same frame, such as
        // those queued by autoLoadVisualScene.
        while ((task = pendingTasks.poll()) != null) {
            // A task that throws an Exception is printed and reported, but the loop goes on and
            // later tasks still run.
            try { task.run(); } catch (Exception e) {
                e.printStackTrace();
                // Riporta l'errore con un prefisso riconoscibile.
                java.util.function.Consumer<String> sink = errorSink;
                if (sink != null) sink.accept("[VJ3D-RENDER] " + e.toString());
            }
        }
        if (onUpdateCallback != null) {
            // The update callback runs after all queued tasks, so it sees this frame's changes;
            // its exceptions are only printed.
            try { onUpdateCallback.run(); } catch (Exception e) { e.printStackTrace(); }
        }
        if (followTarget != null) {
            // A missing target, whether not yet drawn or removed, leaves the camera untouched but
            // keeps following active.
            Node target = objects.get(followTarget);
            if (target != null) {
                Vector3f p = target.getWorldTranslation();
                // Without an offset the camera keeps the distance it had when the target was found.
                if (followOffset == null) followOffset = cam.getLocation().subtract(p);
                // With the camera at (0, 5, 10) and the target first found at (0, 0, 0), the
                // captured offset is (0, 5, 10). From then on the camera stays 5 units up and 10
                // back as the target moves.
                cam.setLocation(p.add(followOffset));
                // The look-at keeps the world Y axis as up.
                if (followLook) cam.lookAt(p, Vector3f.UNIT_Y);
            }
        }
    }

    public void setCameraPos(float x, float y, float z) {
        // Camera moves are queued like every scene change and apply at the start of the next
        // frame. An active follow overrides the position later in that same frame, after the queue
        // drains.
        enqueue(() -> cam.setLocation(new Vector3f(x, y, z)));
    }
    public void setCameraRot(float yawDeg, float pitchDeg) {
        enqueue(() -> {
            Quaternion q = new Quaternion();
            // fromAngles takes x, y, z: pitch turns about X, yaw about Y, and roll is always 0.
            // Yaw 90 with pitch 0 turns the view a quarter turn about the vertical axis.
            q.fromAngles(
                (float) Math.toRadians(pitchDeg),
                (float) Math.toRadians(yawDeg),
                0f
            );
            cam.setRotation(q);
        });
    }
    public void setCameraFov(float fovDeg) {
        // The base angle is stored so that a later zoom change can be recomputed from it.
        enqueue(() -> { cameraFov = fovDeg; applyCameraFov(); });
    }
    public void setCameraZoom(float zoom) {
        // Zero or negative factors are ignored, as in the 2D runtime.
        if (zoom > 0) enqueue(() -> { cameraZoom = zoom; applyCameraFov(); });
    }
    private void applyCameraFov() {
        // The effective vertical angle is cameraFov / cameraZoom, so 45 with zoom 2 gives 22.5
        // degrees. The aspect ratio comes from the current camera size, and the near and far
        // planes are kept.
        cam.setFrustumPerspective(cameraFov / cameraZoom, (float) cam.getWidth() / cam.getHeight(),
                cam.getFrustumNear(), cam.getFrustumFar());
    }
    /** Follows the named object (null stops); with an offset the camera also looks at it. */
    public void setCameraFollow(String name, Vector3f offset) {
        // All three fields change together in one task, so simpleUpdate never sees a new target
        // with the old offset. A null offset lets simpleUpdate capture one.
        enqueue(() -> { followTarget = name; followOffset = offset; followLook = offset != null; });
    }
    public void setMouseCaptured(boolean captured) {
        // A hidden cursor is grabbed by LWJGL, so MOUSE_DELTA keeps coming at the window edge.
        enqueue(() -> inputManager.setCursorVisible(!captured));
    }
    /** Resizes the window so that the canvas becomes width x height. */
    public void setWindowSize(int width, int height) {
        // The cast needs a canvas context; in any other context it throws ClassCastException on
        // the caller's thread.
        java.awt.Canvas c = ((com.jme3.system.JmeCanvasContext) getContext()).getCanvas();
        javax.swing.SwingUtilities.invokeLater(() -> {
            java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(c);
            if (w != null && width > 0 && height > 0)
                w.setSize(w.getWidth() + width - c.getWidth(), w.getHeight() + height - c.getHeight());
        });
    }
    public void setWindowTitle(String title) {
        java.awt.Canvas c = ((com.jme3.system.JmeCanvasContext) getContext()).getCanvas();
        javax.swing.SwingUtilities.invokeLater(() -> {
            // Only a Frame ancestor has a title; other window types are left as they are.
            if (javax.swing.SwingUtilities.getWindowAncestor(c) instanceof java.awt.Frame f) f.setTitle(title);
        });
    }
    public void setLightDirection(float x, float y, float z) {
        // The vector is normalised, so only its direction matters.
        enqueue(() -> sun.setDirection(new Vector3f(x, y, z).normalizeLocal()));
    }
    public void setLightAmbient(float intensity) {
        // Replaces the ambient colour with white scaled by intensity, which drops any ambient tint
        // loaded from the settings.
        enqueue(() -> ambient.setColor(ColorRGBA.White.mult(intensity)));
    }
    public void setEditorCameraEnabled(boolean enabled) {
        // Acts at once rather than through the queue, and does nothing before simpleInitApp has
        // created editorCam.
        if (editorCam != null) editorCam.setEnabled(enabled);
    }
    public void setBackground(int r, int g, int b) {
        enqueue(() -> getViewPort().setBackgroundColor(
            new ColorRGBA(r / 255f, g / 255f, b / 255f, 1f)));
    }

    // ---- Drawing ----------------------------------------------------------

    /**
     * Optional extra parameters are applied after the shape+material are set up.
     */
    public void drawObject(String name, String mesh,
                           int r, int g, int b,
                           float px, float py, float pz,
                           float sx, float sy, float sz,
                           float rx, float ry, float rz,
                           String texturePath,
                           boolean billboard,
                           float opacity,
                           boolean wireframe,
                           boolean doubleSide,
                           boolean glow,
                           int glowR, int glowG, int glowB,
                           int renderOrder,
                           boolean visible,
                           String layer) {
        // Creates the object the first time a name is used and updates it afterwards. mesh is read
        // only at creation, so a later call with another mesh keeps the original shape.
        enqueue(() -> {
            Node node = objects.get(name);
            Geometry geom;
            if (node == null) {
                geom = buildMesh(mesh);
                node = new Node(name);
                node.attachChild(geom);
                rootNode.attachChild(node);
                objects.put(name, node);
            } else {
                // Reuse relies on the node's first child being the Geometry built here.
                geom = (Geometry) node.getChild(0);
            }
            // Position, scale and rotation are rewritten on every call; rx, ry and rz are degrees,
            // applied by fromAngles in x, y, z order.
            node.setLocalTranslation(px, py, pz);
            node.setLocalScale(sx, sy, sz);
            Quaternion q = new Quaternion();
            q.fromAngles((float) Math.toRadians(rx),
                         (float) Math.toRadians(ry),
                         (float) Math.toRadians(rz));
            node.setLocalRotation(q);

            Material mat = geom.getMaterial();
            // The Lighting material is created once and then edited in place, so earlier settings
            // persist unless overwritten below.
            if (mat == null) {
                mat = new Material(assetManager, "Common/MatDefs/Light/Lighting.j3md");
                geom.setMaterial(mat);
            }
            // Null or "NONE" means no texture. A path that cannot be loaded also yields null, and
            // DiffuseMap is then cleared so the solid colour shows.
            Texture tex = (texturePath != null && !texturePath.equals("NONE"))
                    ? loadExternalTexture(texturePath) : null;
            if (tex != null) {
                mat.setTexture("DiffuseMap", tex);
            } else if (mat.getParam("DiffuseMap") != null) {
                mat.clearParam("DiffuseMap");
            }

            // Apply transparency / wireframe / face culling
            float a = Math.max(0f, Math.min(1f, opacity));
            mat.setBoolean("UseMaterialColors", true);
            // With a texture the base colour is white, so the texture is not tinted and r, g, b
            // are ignored.
            com.jme3.math.ColorRGBA baseColor = tex != null
                ? com.jme3.math.ColorRGBA.White
                : new com.jme3.math.ColorRGBA(r / 255f, g / 255f, b / 255f, 1f);
            // Only Diffuse carries the opacity; Ambient keeps alpha 1.
            mat.setColor("Diffuse", new com.jme3.math.ColorRGBA(baseColor.r, baseColor.g, baseColor.b, a));
            mat.setColor("Ambient", baseColor);
            // Below 0.999 the material switches to alpha blending in the Transparent bucket. There
            // the renderOrder comparator, which is installed for Opaque only, no longer orders
            // this geometry.
            if (a < 0.999f) {
                mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
                geom.setQueueBucket(RenderQueue.Bucket.Transparent);
            } else {
                mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Off);
                geom.setQueueBucket(RenderQueue.Bucket.Opaque);
            }
            mat.getAdditionalRenderState().setWireframe(wireframe);
            // Back faces are culled unless doubleSide is set.
            mat.getAdditionalRenderState().setFaceCullMode(
                doubleSide ? RenderState.FaceCullMode.Off : RenderState.FaceCullMode.Back);

            // Emissive override — tints the glow added by the scene post-filter.
            if (glow) {
                // The bloom filter runs in Objects mode, so only materials with GlowColor set will
                // bloom. Clearing the parameter removes the glow from a reused material.
                mat.setColor("GlowColor", new com.jme3.math.ColorRGBA(glowR / 255f, glowG / 255f, glowB / 255f, 1f));
            } else if (mat.getParam("GlowColor") != null) {
                mat.clearParam("GlowColor");
            }

            // Extras stored as userData so the comparator can read them.
            geom.setUserData("renderOrder",   renderOrder);
            // Hiding uses CullHint.Always, which skips the node and its children; visible restores
            // Inherit so the parent's hint applies.
            node.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
            // layer is stored on the node rather than on the geometry.
            node.setUserData("layer", layer);

            com.jme3.scene.control.BillboardControl bc =
                node.getControl(com.jme3.scene.control.BillboardControl.class);
            if (billboard) {
                // Add a billboard control that always faces the camera.
                node.setLocalRotation(cam.getRotation());
                // Only one control is added, even when billboard is requested again.
                if (bc == null) node.addControl(new com.jme3.scene.control.BillboardControl());
            } else if (bc != null) {
                // With billboard off, the rotation set above from rx, ry, rz applies again once
                // the control is gone.
                node.removeControl(bc);
            }
        });
    }

    // Cache delle UV originali per nome oggetto.
    private final Map<String, float[]> originalUVsCache = new ConcurrentHashMap<>();

    /**
     * Same as the full overload, with textureAngle and both texture offsets set to 0.
     */
    public void drawObjectFromScene(String name, String mesh,
                                    int r, int g, int b,
                                    float px, float py, float pz,
                                    float sx, float sy, float sz,
                                    float rx, float ry, float rz,
                                    String texturePath,
                                    boolean billboard, float opacity,
                                    boolean wireframe, boolean doubleSide,
                                    boolean glow, int glowR, int glowG, int glowB,
                                    int renderOrder, boolean visible, String layer,
                                    String textureMode, float textureScale) {
        drawObjectFromScene(name, mesh, r, g, b, px, py, pz, sx, sy, sz, rx, ry, rz,
            texturePath, billboard, opacity, wireframe, doubleSide, glow, glowR, glowG, glowB,
            renderOrder, visible, layer, textureMode, textureScale, 0f, 0f, 0f);
    }

    /**
     * Versione completa con angolo e offset UV.
     * textureScale/posX/posY si applicano solo quando textureMode == "repeat";
     * l'angolo si applica sempre. Fuori da "repeat" la wrap mode e' CLAMP_TO_EDGE.
     */
    public void drawObjectFromScene(String name, String mesh,
                                    int r, int g, int b,
                                    float px, float py, float pz,
                                    float sx, float sy, float sz,
                                    float rx, float ry, float rz,
                                    String texturePath,
                                    boolean billboard, float opacity,
                                    boolean wireframe, boolean doubleSide,
                                    boolean glow, int glowR, int glowG, int glowB,
                                    int renderOrder, boolean visible, String layer,
                                    String textureMode, float textureScale,
                                    float textureAngle, float texturePosX, float texturePosY) {
        // Tiling is queued after drawObject's task. The queue is FIFO, so the object and its
        // material exist when applyTextureTiling runs.
        drawObject(name, mesh, r, g, b, px, py, pz, sx, sy, sz, rx, ry, rz,
            texturePath, billboard, opacity, wireframe, doubleSide, glow, glowR, glowG, glowB,
            renderOrder, visible, layer);
        enqueue(() -> applyTextureTiling(name, textureMode, textureScale, textureAngle, texturePosX, texturePosY));
    }

    /**
     * Applica il tiling UV direttamente sul buffer della geometria.
     *
     *  1. Salva (una volta sola) le UV originali della mesh in originalUVsCache.
     *  2. Per ogni vertice calcola: uv' = Rz(angle) · (uv_orig * scale) + offset
     *     (scale e offset solo in modalità REPEAT).
     *  3. Scrive il buffer aggiornato sulla geometria.
     * La wrap mode viene impostata su REPEAT in modalità "repeat",
     * altrimenti su CLAMP_TO_EDGE.
     */
    private void applyTextureTiling(String name, String textureMode,
                                    float scale, float angleDeg,
                                    float posX, float posY) {
        // Unknown names are ignored, as are objects without a material.
        Node node = objects.get(name);
        if (node == null) return;
        // Expects a primitive object whose first child is a Geometry.
        Geometry geom = (Geometry) node.getChild(0);
        Material mat  = geom.getMaterial();
        if (mat == null) return;

        // Only the exact lowercase string "repeat" turns on repeat mode; null or "Repeat" count as
        // not repeating.
        boolean repeat = "repeat".equals(textureMode);

        // 1. Wrap mode
        com.jme3.material.MatParamTexture texParam = mat.getTextureParam("DiffuseMap");
        // Without a DiffuseMap, only the UVs change.
        if (texParam != null && texParam.getTextureValue() != null) {
            texParam.getTextureValue().setWrap(
                repeat ? Texture.WrapMode.Repeat : Texture.WrapMode.EdgeClamp);
        }

        // 2. UV mapping sulla geometria
        com.jme3.scene.Mesh gmesh = geom.getMesh();
        com.jme3.scene.VertexBuffer texCoordBuf =
            gmesh.getBuffer(com.jme3.scene.VertexBuffer.Type.TexCoord);
        // Meshes without texture coordinates are left unchanged.
        if (texCoordBuf == null) return;

        // Salva UV originali una sola volta per oggetto
        final float[] originalUVs = originalUVsCache.computeIfAbsent(name, k -> {
            FloatBuffer buf = (FloatBuffer) texCoordBuf.getData();
            // Copies the whole buffer capacity, two floats per vertex as the loop below expects.
            // Rewinding before and after leaves the buffer position at 0.
            float[] arr = new float[buf.capacity()];
            buf.rewind();
            buf.get(arr);
            buf.rewind();
            return arr;
        });

        // Outside repeat mode the scale is 1 and the offset is 0, but the angle still applies.
        float s      = repeat ? scale : 1f;
        float angleR = (float) Math.toRadians(angleDeg);
        float cosA   = (float) Math.cos(angleR);
        float sinA   = (float) Math.sin(angleR);
        // Offsets are in hundredths of the UV range, so posX 50 shifts u by 0.5.
        float offX   = repeat ? posX * 0.01f : 0f;
        float offY   = repeat ? posY * 0.01f : 0f;

        float[] newUVs = new float[originalUVs.length];
        // Example in repeat mode with scale 2, angle 90 and posX 50: the original (1, 0) scales to
        // (2, 0), rotates to about (0, 2) and shifts to (0.5, 2). Rotation is about UV (0, 0), not
        // the texture centre.
        for (int i = 0; i < originalUVs.length; i += 2) {
            float u = originalUVs[i]     * s;
            float v = originalUVs[i + 1] * s;
            // Rotazione attorno all'origine UV poi traslazione
            float ru = u * cosA - v * sinA;
            float rv = u * sinA + v * cosA;
            newUVs[i]     = ru + offX;
            newUVs[i + 1] = rv + offY;
        }
        // A new buffer replaces the old TexCoord buffer rather than being written into it.
        gmesh.setBuffer(
            com.jme3.scene.VertexBuffer.Type.TexCoord, 2,
            BufferUtils.createFloatBuffer(newUVs));
        gmesh.updateBound();
    }

    private void applySolidColor(Material mat, int r, int g, int b) {
        ColorRGBA c = new ColorRGBA(r / 255f, g / 255f, b / 255f, 1f);
        mat.setBoolean("UseMaterialColors", true);
        mat.setColor("Diffuse", c);
        mat.setColor("Ambient", c);
    }

    /**
     * Mesh names ignore case, and unknown names become a cube. Cube and sphere are centred with
     * size 1 (half-extent and radius 0.5), while PLANE and SPRITE are 1 x 1 quads with a corner at
     * the local origin. The Geometry takes the mesh string as its name, exactly as given.
     */
    private Geometry buildMesh(String mesh) {
        switch (mesh.toUpperCase()) {
            case "SPHERE": return new Geometry(mesh, new Sphere(16, 16, 0.5f));
            case "PLANE":  return new Geometry(mesh, new Quad(1, 1));
            case "SPRITE": return new Geometry(mesh, new Quad(1, 1));
            case "CUBE":
            default:       return new Geometry(mesh, new Box(0.5f, 0.5f, 0.5f));
        }
    }

    // ---- Internal: imported models ----------------------------------------

    // Estensioni dei modelli importati supportate.
    private static final java.util.Set<String> IMPORTED_MODEL_EXTENSIONS = java.util.Set.of("glb", "gltf", "obj", "fbx");

    private void drawModelFromScene(String name, String relativeModelPath, File resDir,
                                    float px, float py, float pz,
                                    float sx, float sy, float sz,
                                    float rx, float ry, float rz) {
        enqueue(() -> {
            Node node = objects.get(name);
            // The model file is loaded only when the name is new; later calls update only the
            // transform. A failed load still registers an empty node, so that name is not loaded
            // again until it is removed.
            if (node == null) {
                node = new Node(name);
                Spatial model = loadImportedModelRuntime(relativeModelPath, resDir);
                if (model != null) node.attachChild(model);
                rootNode.attachChild(node);
                objects.put(name, node);
            }
            node.setLocalTranslation(px, py, pz);
            node.setLocalScale(sx, sy, sz);
            Quaternion q = new Quaternion();
            q.fromAngles((float) Math.toRadians(rx), (float) Math.toRadians(ry), (float) Math.toRadians(rz));
            node.setLocalRotation(q);
        });
    }

    // Carica un modello importato (.glb/.gltf/.obj/.fbx) relativo a resDir.
    private Spatial loadImportedModelRuntime(String relativeModelPath, File resDir) {
        // Returns null for a blank path, a missing folder or file, an unsupported extension, or a
        // loader exception. Each case except the blank ones is reported on stderr.
        if (relativeModelPath == null || relativeModelPath.isBlank() || resDir == null) return null;
        File file = new File(resDir, relativeModelPath);
        if (!file.exists()) {
            System.err.println(VJLang.t("diag.model.notfound") + relativeModelPath);
            return null;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The extension is compared in lowercase, so "Tree.GLB" passes.
        String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
        if (!IMPORTED_MODEL_EXTENSIONS.contains(ext)) {
            System.err.println(VJLang.t("diag.model.unsupported") + name);
            return null;
        }
        try {
            // The model's folder is registered as a file locator, and the model is then loaded by
            // bare file name through the asset manager.
            assetManager.registerLocator(file.getParentFile().getAbsolutePath(),
                com.jme3.asset.plugins.FileLocator.class);
            return assetManager.loadModel(name);
        } catch (Exception e) {
            System.err.println(VJLang.t("diag.model.loaderror") + relativeModelPath + "': " + e.getMessage());
            return null;
        }
    }

    // ---- Internal: textures ----------------------------------------------

    /**
     * Loads a texture from disk (absolute or relative to the project).
     * Returns null if not found (caller will apply solid color instead).
     */
    private Texture loadExternalTexture(String path) {
        try {
            File f = resolveAsset(path);
            // Returns null rather than throwing, so callers fall back to a solid colour or skip
            // the image.
            if (f == null || !f.exists()) return null;
            // Same locator pattern as for models: the file's folder is registered, then the
            // texture is loaded by bare file name.
            assetManager.registerLocator(f.getParentFile().getAbsolutePath(), FileLocator.class);
            return assetManager.loadTexture(f.getName());
        } catch (Exception e) {
            System.err.println(VJLang.t("diag.vj3d.texture.error") + path + " — " + e.getMessage());
            return null;
        }
    }

    /**
     * Lookup order: an absolute path that exists; then the bare file name under
     * projectRoot/src/resources, projectRoot/resources and projectRoot itself; last, the path as
     * given, relative to the working directory. For "img/wood.png" with root /p it tries
     * /p/src/resources/wood.png, /p/resources/wood.png, /p/wood.png, then img/wood.png.
     */
    private File resolveAsset(String path) {
        File direct = new File(path);
        if (direct.isAbsolute() && direct.exists()) return direct;
        if (projectRoot != null) {
            // Search the project resource folders by file name.
            String[] candidates = { "src/resources/", "resources/", "" };
            for (String c : candidates) {
                // Only the file name is kept here, so any subfolders in path are ignored during
                // the project search.
                File f = new File(projectRoot, c + new File(path).getName());
                if (f.exists()) return f;
            }
        }
        return direct.exists() ? direct : null;
    }

    public void removeObject(String name) {
        enqueue(() -> {
            // Clears every per-name store: the node, the cached UVs and the physics body. An
            // unknown name does nothing.
            Node n = objects.remove(name);
            if (n != null) n.removeFromParent();
            originalUVsCache.remove(name);
            RigidBodyControl body = physicsBodies.remove(name);
            if (body != null) bulletAppState.getPhysicsSpace().remove(body);
        });
    }

    public void clearScene() {
        enqueue(() -> {
            // HUD elements and lights are not touched; only objects, UV caches and physics bodies
            // are cleared.
            for (Node n : objects.values()) n.removeFromParent();
            objects.clear();
            originalUVsCache.clear();
            for (RigidBodyControl b : physicsBodies.values())
                bulletAppState.getPhysicsSpace().remove(b);
            physicsBodies.clear();
        });
    }

    // ---- Physics ----------------------------------------------------------

    public void enablePhysics(String name, float mass) {
        enqueue(() -> {
            Node node = objects.get(name);
            if (node == null) return;
            // The collision shape is always a box of half-extent 0.5, which matches a CUBE at
            // scale 1, whatever the object's mesh or scale.
            CollisionShape shape = new BoxCollisionShape(new Vector3f(0.5f, 0.5f, 0.5f));
            // In Bullet, a mass of 0 makes the body static.
            RigidBodyControl body = new RigidBodyControl(shape, mass);
            // Adding the control to the node links the node's transform to the body.
            node.addControl(body);
            bulletAppState.getPhysicsSpace().add(body);
            physicsBodies.put(name, body);
        });
    }

    public void disablePhysics(String name) {
        enqueue(() -> {
            // Only the physics space and the map are updated; names without a body do nothing.
            RigidBodyControl body = physicsBodies.remove(name);
            if (body != null) bulletAppState.getPhysicsSpace().remove(body);
        });
    }

    /**
     * Returns the live node from the map, or null; it is read directly, not through the queue.
     */
    public Node getObject(String name) { return objects.get(name); }

    // ---- HUD (Lemur) ------------------------------------------------------

    public void hudAddLabel(String id, String text, float x, float y,
                            float size, int r, int g, int b) {
        enqueue(() -> {
            Label label = new Label(text);
            label.setFontSize(size);
            label.setColor(new ColorRGBA(r / 255f, g / 255f, b / 255f, 1f));
            // y counts from the top of the window. With y=50 in a 600-pixel window the label sits
            // at 550 in GUI coordinates, whose origin is bottom-left.
            // The GUI camera follows canvas resizes; settings keep the start size.
            label.setLocalTranslation(x, guiViewPort.getCamera().getHeight() - y, 0);
            // The id becomes the label's name, which hudUpdateLabelText and hudRemove look up. A
            // second label with the same id is added alongside the first rather than replacing it.
            label.setName(id);
            hudNode.attachChild(label);
        });
    }
    public void hudUpdateLabelText(String id, String newText) {
        enqueue(() -> {
            // getChild finds the element by name; only a Label gets new text, and other elements
            // with that id are left alone.
            Spatial s = hudNode.getChild(id);
            if (s instanceof Label l) l.setText(newText);
        });
    }
    public void hudRemove(String id) {
        enqueue(() -> {
            Spatial s = hudNode.getChild(id);
            if (s != null) s.removeFromParent();
        });
    }
    /**
     * Removes labels and shapes alike.
     */
    public void hudClear() { enqueue(() -> hudNode.detachAllChildren()); }

    // HUD shapes have no id: one per kind and position, so drawing the same spot again replaces it.
    public void hudRect(float x, float y, float w, float h, int r, int g, int b) {
        enqueue(() -> hudPut("rect@" + x + "," + y, hudQuad(x, y, w, h, new ColorRGBA(r / 255f, g / 255f, b / 255f, 1f))));
    }
    public void hudBar(float x, float y, float w, float h, float value, float max, int r, int g, int b) {
        enqueue(() -> {
            Node bar = new Node();
            // The translucent dark quad is the empty track; the coloured fill goes on top of it.
            bar.attachChild(hudQuad(x, y, w, h, new ColorRGBA(0.15f, 0.15f, 0.15f, 0.8f)));
            // value / max, clamped to 0..1, sets the fill width, so value 30 of max 120 fills a
            // quarter of w. A max of 0 or less draws only the dark track.
            float fill = max > 0 ? Math.max(0f, Math.min(1f, value / max)) : 0f;
            bar.attachChild(hudQuad(x, y, w * fill, h, new ColorRGBA(r / 255f, g / 255f, b / 255f, 1f)));
            hudPut("bar@" + x + "," + y, bar);
        });
    }
    public void hudImage(float x, float y, float w, float h, String path) {
        enqueue(() -> {
            // When the texture cannot be loaded, nothing is drawn and any older image at that spot
            // stays.
            Texture tex = loadExternalTexture(path);
            if (tex == null) return;
            Geometry g = hudQuad(x, y, w, h, ColorRGBA.White);
            // The quad's Color is white, so ColorMap shows untinted.
            g.getMaterial().setTexture("ColorMap", tex);
            hudPut("image@" + x + "," + y, g);
        });
    }
    private Geometry hudQuad(float x, float y, float w, float h, ColorRGBA color) {
        Geometry g = new Geometry("hud-quad", new Quad(w, h));
        // Unshaded with alpha blending, so the alpha in color controls transparency.
        Material m = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        m.setColor("Color", color);
        m.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        g.setMaterial(m);
        // y counts from the top of the window, as for labels; the quad hangs below it.
        g.setLocalTranslation(x, guiViewPort.getCamera().getHeight() - y - h, 0);
        // The quad's position is its bottom-left corner, so with y 50 and h 20 in a 600-pixel
        // window it spans 530 to 550.
        return g;
    }
    private void hudPut(String id, Spatial s) {
        // Any element already named id is removed first, so each key holds one element.
        Spatial old = hudNode.getChild(id);
        if (old != null) old.removeFromParent();
        s.setName(id);
        hudNode.attachChild(s);
    }

    // ---- Callbacks --------------------------------------------------------

    public void setOnUpdate(Runnable r) { this.onUpdateCallback = r; }
    public void setOnClick(Runnable r) { this.onClickCallback = r; }
    public void setOnMouseMove(Consumer<Vector3f> c) { this.onMouseMoveCallback = c; }

    // ---- Game bridge: raw input -> line protocol --------------------------
    //
    // Raw jME input events are mapped to logical names and sent to eventSink
    // as text lines.

    private class GameInputBridge implements com.jme3.input.RawInputListener {
        /**
         * Joystick, touch and begin/end notifications are ignored.
         */
        @Override public void beginInput() {}
        @Override public void endInput()   {}
        @Override public void onJoyAxisEvent(com.jme3.input.event.JoyAxisEvent evt) {}
        @Override public void onJoyButtonEvent(com.jme3.input.event.JoyButtonEvent evt) {}
        @Override public void onTouchEvent(com.jme3.input.event.TouchEvent evt) {}

        /**
         * Time of the last mouse flush; it is shared with the accumulators under
         * _mouseThrottleLock.
         */
        private long _lastMouseSendMs = 0;
        // Accumulators so we can flush MOUSE_DELTA built from raw dX/dY.
        private int _accumDX = 0, _accumDY = 0;
        private final Object _mouseThrottleLock = new Object();
        @Override
        public void onMouseMotionEvent(com.jme3.input.event.MouseMotionEvent evt) {
            java.util.function.Consumer<String> sink = eventSink;
            if (sink == null) return;
            // Raw deltas are always accumulated and flushed at most
            // once every 16 ms.
            int dx = evt.getDX(), dy = evt.getDY();
            // Example with the last flush at t = 0: motion at t = 5 (dx 2) and at t = 10 (dx 3)
            // only accumulates. Motion at t = 17 (dx 4) flushes MOUSE_DELTA 9 and resets the sums.
            // Motion held back by the throttle sends no MOUSE_MOVE either.
            long now = System.currentTimeMillis();
            int outDX, outDY;
            boolean send;
            // The sums and the timestamp are updated together under the lock, and the lines are
            // sent after leaving it.
            synchronized (_mouseThrottleLock) {
                _accumDX += dx;
                _accumDY += dy;
                send = (now - _lastMouseSendMs) >= 16;
                if (send) {
                    outDX = _accumDX; outDY = _accumDY;
                    _accumDX = 0; _accumDY = 0;
                    _lastMouseSendMs = now;
                } else {
                    outDX = 0; outDY = 0;
                }
            }
            if (!send) return;
            // MOUSE_DELTA carries only relative deltas.
            if (outDX != 0 || outDY != 0)
                sink.accept("MOUSE_DELTA " + outDX + " " + outDY);
            // MOUSE_MOVE carries the absolute cursor position.
            sink.accept("MOUSE_MOVE " + evt.getX() + " " + evt.getY());
        }
        @Override
        public void onMouseButtonEvent(com.jme3.input.event.MouseButtonEvent evt) {
            java.util.function.Consumer<String> sink = eventSink;
            if (sink == null) return;
            // Only button indices 0, 1 and 2 are reported; others are dropped.
            String btn = switch (evt.getButtonIndex()) {
                case 0 -> "LEFT";
                case 1 -> "RIGHT";
                case 2 -> "MIDDLE";
                default -> null;
            };
            if (btn == null) return;
            // CLICK on press, CLICK_UP on release.
            sink.accept(evt.isPressed() ? "CLICK " + btn : "CLICK_UP " + btn);
        }
        @Override
        public void onKeyEvent(com.jme3.input.event.KeyInputEvent evt) {
            // eventSink is not checked here; the snapshot code does that.
            String name = keyName(evt.getKeyCode());
            if (DEBUG_INPUT)
                System.out.println("[VJ3D-RAW] " + System.currentTimeMillis()
                    + " onKeyEvent code=" + evt.getKeyCode()
                    + " name=" + name + " pressed=" + evt.isPressed()
                    + " repeating=" + evt.isRepeating());
            // Repeats are dropped, so holding a key changes state only on press and release.
            if (evt.isRepeating()) return;
            // Unmapped keys give null and are ignored.
            if (name != null) onKeyStateEvent(name, evt.isPressed());
        }
    }

    /**
     * Maps LWJGL key codes to logical names, with left and right Shift, Control and Alt each
     * sharing one name. Digits appear here but not in the polling tables, so their state changes
     * only through raw key events and polling never resets them.
     */
    private static String keyName(int code) {
        return switch (code) {
            case org.lwjgl.input.Keyboard.KEY_W -> "W";
            case org.lwjgl.input.Keyboard.KEY_A -> "A";
            case org.lwjgl.input.Keyboard.KEY_S -> "S";
            case org.lwjgl.input.Keyboard.KEY_D -> "D";
            case org.lwjgl.input.Keyboard.KEY_UP    -> "UP";
            case org.lwjgl.input.Keyboard.KEY_DOWN  -> "DOWN";
            case org.lwjgl.input.Keyboard.KEY_LEFT  -> "LEFT";
            case org.lwjgl.input.Keyboard.KEY_RIGHT -> "RIGHT";
            case org.lwjgl.input.Keyboard.KEY_SPACE -> "SPACE";
            case org.lwjgl.input.Keyboard.KEY_LSHIFT,
                 org.lwjgl.input.Keyboard.KEY_RSHIFT -> "SHIFT";
            case org.lwjgl.input.Keyboard.KEY_LCONTROL,
                 org.lwjgl.input.Keyboard.KEY_RCONTROL -> "CONTROL";
            case org.lwjgl.input.Keyboard.KEY_Q -> "Q";
            case org.lwjgl.input.Keyboard.KEY_E -> "E";
            case org.lwjgl.input.Keyboard.KEY_R -> "R";
            case org.lwjgl.input.Keyboard.KEY_F -> "F";
            case org.lwjgl.input.Keyboard.KEY_G -> "G";
            case org.lwjgl.input.Keyboard.KEY_B -> "B";
            case org.lwjgl.input.Keyboard.KEY_C -> "C";
            case org.lwjgl.input.Keyboard.KEY_V -> "V";
            case org.lwjgl.input.Keyboard.KEY_X -> "X";
            case org.lwjgl.input.Keyboard.KEY_Z -> "Z";
            case org.lwjgl.input.Keyboard.KEY_T -> "T";
            case org.lwjgl.input.Keyboard.KEY_Y -> "Y";
            case org.lwjgl.input.Keyboard.KEY_U -> "U";
            case org.lwjgl.input.Keyboard.KEY_I -> "I";
            case org.lwjgl.input.Keyboard.KEY_O -> "O";
            case org.lwjgl.input.Keyboard.KEY_P -> "P";
            case org.lwjgl.input.Keyboard.KEY_H -> "H";
            case org.lwjgl.input.Keyboard.KEY_J -> "J";
            case org.lwjgl.input.Keyboard.KEY_K -> "K";
            case org.lwjgl.input.Keyboard.KEY_L -> "L";
            case org.lwjgl.input.Keyboard.KEY_M -> "M";
            case org.lwjgl.input.Keyboard.KEY_N -> "N";
            case org.lwjgl.input.Keyboard.KEY_1 -> "1";
            case org.lwjgl.input.Keyboard.KEY_2 -> "2";
            case org.lwjgl.input.Keyboard.KEY_3 -> "3";
            case org.lwjgl.input.Keyboard.KEY_4 -> "4";
            case org.lwjgl.input.Keyboard.KEY_5 -> "5";
            case org.lwjgl.input.Keyboard.KEY_6 -> "6";
            case org.lwjgl.input.Keyboard.KEY_7 -> "7";
            case org.lwjgl.input.Keyboard.KEY_8 -> "8";
            case org.lwjgl.input.Keyboard.KEY_9 -> "9";
            case org.lwjgl.input.Keyboard.KEY_0 -> "0";
            case org.lwjgl.input.Keyboard.KEY_RETURN -> "ENTER";
            case org.lwjgl.input.Keyboard.KEY_RMENU,
                 org.lwjgl.input.Keyboard.KEY_LMENU -> "ALT";
            case org.lwjgl.input.Keyboard.KEY_ESCAPE -> "ESCAPE";
            case org.lwjgl.input.Keyboard.KEY_TAB -> "TAB";
            default -> null;
        };
    }

    /**
     * Stato dei tasti per nome logico, aggiornato dal polling di
     * org.lwjgl.input.Keyboard ad ogni frame e dagli eventi raw di
     * GameInputBridge.
     */
    private final Map<String, Boolean> polledKeyState = new ConcurrentHashMap<>();

    /**
     * Diagnostic flag: when true, raw keyboard events, polling errors,
     * heartbeats and KEYSTATE snapshots are printed to stdout.
     */
    public static volatile boolean DEBUG_INPUT = false;

    /**
     * Forces release of every key currently pressed in the internal state
     * and, if any was released, sends a fresh KEYSTATE snapshot.
     */
    public void clearAllKeys() {
        // Entries are set to false rather than removed. The next hardware poll sets any key still
        // physically held back to true and sends a new snapshot.
        java.util.List<String> released = new java.util.ArrayList<>();
        // Takes the same lock as onKeyStateEvent, so this scan and a key update never interleave.
        synchronized (polledKeyState) {
            for (var e : polledKeyState.entrySet()) {
                if (Boolean.TRUE.equals(e.getValue())) {
                    e.setValue(false);
                    released.add(e.getKey());
                }
            }
        }
        // No snapshot is sent when no key was held.
        if (released.isEmpty()) return;
        if (DEBUG_INPUT) {
            long now = System.currentTimeMillis();
            for (String key : released)
                System.out.println(VJLang.t("diag.vj3d.input.tag") + now
                    + VJLang.t("diag.vj3d.input.forcedkeyup") + key
                    + VJLang.t("diag.vj3d.input.forcedkeyup2"));
        }
        // force skips the 80 ms throttle.
        sendKeyStateSnapshot(true);
    }

    /**
     * Mapping nome logico → codice tasto LWJGL per il polling: lettere,
     * SPACE, frecce, ESCAPE, ENTER e TAB. I modifier sono in
     * MULTI_NAME_TO_CODE.
     */
    private static final java.util.Map<String, Integer> NAME_TO_CODE = java.util.Map.<String, Integer>ofEntries(
        java.util.Map.entry("W",     org.lwjgl.input.Keyboard.KEY_W),
        java.util.Map.entry("A",     org.lwjgl.input.Keyboard.KEY_A),
        java.util.Map.entry("S",     org.lwjgl.input.Keyboard.KEY_S),
        java.util.Map.entry("D",     org.lwjgl.input.Keyboard.KEY_D),
        java.util.Map.entry("E",     org.lwjgl.input.Keyboard.KEY_E),
        java.util.Map.entry("Q",     org.lwjgl.input.Keyboard.KEY_Q),
        java.util.Map.entry("R",     org.lwjgl.input.Keyboard.KEY_R),
        java.util.Map.entry("F",     org.lwjgl.input.Keyboard.KEY_F),
        java.util.Map.entry("G",     org.lwjgl.input.Keyboard.KEY_G),
        java.util.Map.entry("H",     org.lwjgl.input.Keyboard.KEY_H),
        java.util.Map.entry("J",     org.lwjgl.input.Keyboard.KEY_J),
        java.util.Map.entry("K",     org.lwjgl.input.Keyboard.KEY_K),
        java.util.Map.entry("L",     org.lwjgl.input.Keyboard.KEY_L),
        java.util.Map.entry("M",     org.lwjgl.input.Keyboard.KEY_M),
        java.util.Map.entry("N",     org.lwjgl.input.Keyboard.KEY_N),
        java.util.Map.entry("T",     org.lwjgl.input.Keyboard.KEY_T),
        java.util.Map.entry("Y",     org.lwjgl.input.Keyboard.KEY_Y),
        java.util.Map.entry("U",     org.lwjgl.input.Keyboard.KEY_U),
        java.util.Map.entry("I",     org.lwjgl.input.Keyboard.KEY_I),
        java.util.Map.entry("O",     org.lwjgl.input.Keyboard.KEY_O),
        java.util.Map.entry("P",     org.lwjgl.input.Keyboard.KEY_P),
        java.util.Map.entry("Z",     org.lwjgl.input.Keyboard.KEY_Z),
        java.util.Map.entry("X",     org.lwjgl.input.Keyboard.KEY_X),
        java.util.Map.entry("C",     org.lwjgl.input.Keyboard.KEY_C),
        java.util.Map.entry("V",     org.lwjgl.input.Keyboard.KEY_V),
        java.util.Map.entry("B",     org.lwjgl.input.Keyboard.KEY_B),
        java.util.Map.entry("SPACE", org.lwjgl.input.Keyboard.KEY_SPACE),
        java.util.Map.entry("UP",        org.lwjgl.input.Keyboard.KEY_UP),
        java.util.Map.entry("DOWN",      org.lwjgl.input.Keyboard.KEY_DOWN),
        java.util.Map.entry("LEFT",      org.lwjgl.input.Keyboard.KEY_LEFT),
        java.util.Map.entry("RIGHT",     org.lwjgl.input.Keyboard.KEY_RIGHT),
        java.util.Map.entry("ESCAPE",    org.lwjgl.input.Keyboard.KEY_ESCAPE),
        java.util.Map.entry("ENTER",     org.lwjgl.input.Keyboard.KEY_RETURN),
        java.util.Map.entry("TAB",       org.lwjgl.input.Keyboard.KEY_TAB)
    );

    /**
     * Modifier keys checked on both the left and right key codes; their
     * state is mirrored on a single logical name.
     */
    private static final java.util.Map<String, int[]> MULTI_NAME_TO_CODE = java.util.Map.<String, int[]>of(
        "SHIFT",   new int[]{ org.lwjgl.input.Keyboard.KEY_LSHIFT,   org.lwjgl.input.Keyboard.KEY_RSHIFT },
        "CONTROL", new int[]{ org.lwjgl.input.Keyboard.KEY_LCONTROL, org.lwjgl.input.Keyboard.KEY_RCONTROL },
        "ALT",     new int[]{ org.lwjgl.input.Keyboard.KEY_LMENU,    org.lwjgl.input.Keyboard.KEY_RMENU }
    );

    /**
     * Time of the last debug heartbeat print.
     */
    private long _lastHwHeartbeat = 0;

    /**
     * Runs at the start of every frame from simpleUpdate. After the per-key scan it sends a
     * throttled snapshot, so while eventSink is set, receivers get the full set of held keys about
     * every 80 ms even without changes. Any Throwable, including one from the sink, is swallowed
     * so the frame goes on.
     */
    private void pollHardwareKeyState() {
        // Qualsiasi eccezione del polling viene ignorata per non
        // interrompere simpleUpdate.
        try {
            // Heartbeat: solo in DEBUG, al massimo ogni 500 ms.
            boolean heartbeat = DEBUG_INPUT &&
                (System.currentTimeMillis() - _lastHwHeartbeat) >= 500;
            // hwDownNow is built only on heartbeat frames.
            java.util.List<String> hwDownNow = heartbeat ? new java.util.ArrayList<>() : null;
            // Each mapped key is read from LWJGL and passed to onKeyStateEvent, which sends a
            // forced snapshot only when the state changed. A key whose read throws keeps its
            // previous state.
            for (var e : NAME_TO_CODE.entrySet()) {
                boolean hwDown;
                try { hwDown = org.lwjgl.input.Keyboard.isKeyDown(e.getValue()); }
                catch (Throwable t) {
                    if (DEBUG_INPUT) System.out.println("[VJ3D-POLL-ERROR] "
                        + System.currentTimeMillis()
                        + " Keyboard.isKeyDown(" + e.getKey() + ") ha lanciato: " + t);
                    continue;
                }
                if (hwDownNow != null && hwDown) hwDownNow.add(e.getKey());
                onKeyStateEvent(e.getKey(), hwDown);
            }
            for (var e : MULTI_NAME_TO_CODE.entrySet()) {
                boolean hwDown;
                try {
                    int[] codes = e.getValue();
                    // A modifier counts as down if either its left or its right key is down.
                    hwDown = org.lwjgl.input.Keyboard.isKeyDown(codes[0])
                          || org.lwjgl.input.Keyboard.isKeyDown(codes[1]);
                } catch (Throwable t) {
                    if (DEBUG_INPUT) System.out.println("[VJ3D-POLL-ERROR] "
                        + System.currentTimeMillis()
                        + " Keyboard.isKeyDown(" + e.getKey() + ") ha lanciato: " + t);
                    continue;
                }
                if (hwDownNow != null && hwDown) hwDownNow.add(e.getKey());
                onKeyStateEvent(e.getKey(), hwDown);
            }
            if (heartbeat) {
                _lastHwHeartbeat = System.currentTimeMillis();
                System.out.println("[VJ3D-POLL-HEARTBEAT] " + _lastHwHeartbeat
                    + " tasti risultati DOWN via Keyboard.isKeyDown in questo istante: "
                    + hwDownNow
                    + " | polledKeyState (stato interno) attualmente DOWN: "
                    + _keysCurrentlyTrue());
            }
            // Snapshot throttled con TUTTI i tasti DOWN.
            sendKeyStateSnapshot(false);
        } catch (Throwable t) {
        }
    }

    private long _lastKeyStateSnapshotMs = 0;
    /**
     * Minimum gap between unforced snapshots.
     */
    private static final long SNAPSHOT_INTERVAL_MS = 80;

    /**
     * The line is KEYSTATE followed by each held key name, such as "KEYSTATE W SHIFT", or just
     * "KEYSTATE" when no key is held. The timestamp is updated before the sink check, so a null
     * sink still uses up the throttle slot.
     */
    private void sendKeyStateSnapshot(boolean force) {
        long now = System.currentTimeMillis();
        // Throttle normale; force=true bypassa il rate-limit.
        if (!force && (now - _lastKeyStateSnapshotMs) < SNAPSHOT_INTERVAL_MS) return;
        _lastKeyStateSnapshotMs = now;
        java.util.function.Consumer<String> sink = eventSink;
        if (sink == null) return;
        // Names come in the map's iteration order, which is not sorted.
        java.util.List<String> down = _keysCurrentlyTrue();
        StringBuilder sb = new StringBuilder("KEYSTATE");
        for (String k : down) sb.append(' ').append(k);
        if (DEBUG_INPUT) System.out.println("[VJ3D-KEYSTATE-SNAPSHOT] " + now
            + " invio istantanea completa: " + down);
        sink.accept(sb.toString());
    }

    /**
     * Collects names whose state is true; keys set to false stay in the map but are skipped.
     */
    private java.util.List<String> _keysCurrentlyTrue() {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (var e : polledKeyState.entrySet())
            if (Boolean.TRUE.equals(e.getValue())) l.add(e.getKey());
        return l;
    }

    /**
     * Aggiorna lo stato di un tasto logico; se cambia, invia subito
     * un'istantanea KEYSTATE.
     */
    public void onKeyStateEvent(String logicalName, boolean down) {
        // Null names are ignored. A name never seen counts as up, so reporting it as up changes
        // nothing.
        if (logicalName == null) return;
        boolean changed;
        // The read and the write happen under one lock, so a poll and a raw event for the same key
        // cannot both see a change.
        synchronized (polledKeyState) {
            boolean prev = Boolean.TRUE.equals(polledKeyState.get(logicalName));
            changed = down != prev;
            if (changed) polledKeyState.put(logicalName, down);
        }
        if (!changed) return;
        // Istantanea completa di tutti i tasti DOWN, non un evento edge.
        sendKeyStateSnapshot(true);
    }

    // ---- Settings ---------------------------------------------------------

    public static AppSettings buildSettings(int width, int height) {
        // true loads jME's default settings before the overrides below.
        AppSettings settings = new AppSettings(true);
        settings.setWidth(width);
        settings.setHeight(height);
        // Fixed LWJGL OpenGL2 renderer, with 4x multisampling and vsync.
        settings.setRenderer("LWJGL-OpenGL2");
        settings.setSamples(4);
        settings.setVSync(true);
        // Alpha-capable framebuffer, opt-in via "map3d.gl.alpha" as in Map3DApp (Xvfb + Mesa
        // offers its pbuffer configs only with alpha).
        if (Boolean.getBoolean("map3d.gl.alpha")) {
            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case.
            settings.setBitsPerPixel(32);
            settings.setAlphaBits(8);
        }
        return settings;
    }

    public void notifyResize(int width, int height) {
        enqueue(() -> {
            // Ignored before the camera exists or for non-positive sizes. The true flag has jME
            // recompute the frustum for the new aspect ratio.
            if (getCamera() != null && width > 0 && height > 0) {
                getCamera().resize(width, height, true);
            }
        });
    }
}
