/*
 * Runs a jMonkeyEngine editor that shows a base map, textured image layers, roads, areas and
 * buildings under one scaled world node, and lets the user select, drag and draw them with the
 * mouse and keyboard. Public methods may be called from other threads: they store any startup
 * value in a field and queue the scene change with enqueue, which runs it on the render thread.
 * Mouse and key mappings reach onAction and a key listener; they dispatch on the active tool and
 * test picks in a fixed order: openings, vertex handles, roads, area bodies, building bodies,
 * image layers. Each frame, simpleUpdate drives the camera controller, base view, level-of-detail
 * and handle updates, draft ghosts and any active drag, and caches the camera pose for other
 * threads. Edits are never applied to the project here; they are reported through the Listener,
 * with in-drag updates throttled to 50 ms and a final finished=true on release.
 */
package worldmap;

import com.jme3.app.FlyCamAppState;
import com.jme3.app.SimpleApplication;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.debug.Arrow;
import com.jme3.scene.debug.Grid;
import com.jme3.system.AppSettings;
import com.jme3.texture.Texture2D;
import com.jme3.util.BufferUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.lwjgl.input.Mouse;

/**
 * Редактор карты мира на jME SimpleApplication. Публичные методы можно вызывать
 * из любого потока: изменения кладутся в enqueue() и исполняются в jME-потоке.
 */
public class WorldMapApp extends SimpleApplication {

    /**
     * Mapping names shared by inputManager.addMapping and the listeners. Click, focus and top go
     * to onAction; Enter, Backspace, Esc, Delete and Ctrl go to the separate key listener built in
     * simpleInitApp.
     */
    private static final String MAP_CLICK = "WM_Click";
    private static final String MAP_FOCUS = "WM_Focus";
    private static final String MAP_TOP = "WM_Top";
    private static final String MAP_ENTER = "WM_Enter";
    private static final String MAP_UNDO = "WM_Undo";
    private static final String MAP_ESC = "WM_Esc";
    private static final String MAP_DEL = "WM_Del";
    private static final String MAP_NOSNAP = "WM_NoSnap";

    // ─────────────── слой: снимок для мира и для UI ───────────────

    public static final class LayerState {
        /**
         * Immutable snapshot of one image layer. Sizes and positions are in metres inside
         * worldNode, and rotY is in degrees (apply converts it with DEG_TO_RAD). Any change, such
         * as a new order or a dragged position, builds a new LayerState and replaces the old one.
         */
        public final String id;
        public final double widthM, heightM;
        public final double x, y, z;
        public final double rotY, opacity;
        public final boolean visible;
        /**
         * Index in the bottom-to-top list given to setOrder. In pick the highest order among near
         * hits wins, and applyOrder turns it into a depth offset.
         */
        public final int order;
        public LayerState(String id, double widthM, double heightM, double x, double y, double z,
                          double rotY, double opacity, boolean visible, int order) {
            this.id = id; this.widthM = widthM; this.heightM = heightM; this.x = x; this.y = y; this.z = z;
            this.rotY = rotY; this.opacity = opacity; this.visible = visible; this.order = order;
        }
        /**
         * Copies every field of a MapLayer; the order comes from the caller, not from the layer.
         */
        public static LayerState of(MapLayer l, int order) {
            return new LayerState(l.id, l.widthM, l.heightM, l.x, l.y, l.z, l.rotY, l.opacity, l.visible, order);
        }
    }

    /** Колбэки мира → UI. Вызываются из jME-потока — обязательно маршалить в EDT сторонним кодом. */
    public interface Listener {
        /**
         * Called with a layer id, or with null when a click lands on no layer or when a road, area
         * or building body takes the selection.
         */
        void onLayerPicked(String id);
        /**
         * During a layer drag this fires with finished=false at most once per 50 ms, then once
         * with finished=true on button release, and only if the layer actually moved.
         */
        void onLayerMoved(String id, double x, double z, boolean finished);

        /** Скорость полёта в режиме превью изменилась (м/с). Вызывается из jME-потока. */
        default void onPreviewSpeedChanged(double metersPerSecond) {}

        // ── дороги ──
        /** выбрана дорога и вершина (null/−1 — сброс выделения). */
        default void onRoadPicked(String roadIdOrNull, int junction) {}
        /** вершина перетащена; finished — отпущена (сохранить). */
        default void onRoadJunctionMoved(String roadId, int junction, double x, double z, boolean finished) {}
        /** двойной клик по дороге: вставить вершину на сегменте seg (h — высота). */
        default void onRoadJunctionInserted(String roadId, int seg, double u, double x, double z, double h) {}
        /** черчение дороги подтверждено: точки [x, z, h, curv]. */
        default void onRoadCreated(List<double[]> junctions) {}
        /** изменилось состояние черчения: число точек и кривизна. */
        default void onRoadDrawState(int points, double curvature) {}
        /** поставлен пешеходный переход на сегменте seg. */
        default void onCrosswalkPlaced(String roadId, int seg, double u) {}
        /** нажата клавиша редактирования: confirm/undo/cancel/delete. */
        default void onRoadKey(String key) {}
        /** вершина легла на тело другой дороги — соединить в точке (x, z, h). */
        default void onRoadConnected(String otherRoadId, double x, double z, double h) {}
        /** выбрана область и вершина (vertex=−1 — сброс). */
        default void onAreaPicked(String areaIdOrNull, int vertex) {}
        /** вершина области перетащена; finished — отпущена. */
        default void onAreaVertexMoved(String areaId, int vertex, double x, double z, boolean finished) {}
        /** вставка вершины двойным кликом по ребру области. */
        default void onAreaVertexInserted(String areaId, int index, double x, double z) {}
        /** черчение области подтверждено: точки полигона. */
        default void onAreaCreated(List<double[]> points) {}
        /** изменилось состояние черчения области. */
        default void onAreaDrawState(int points) {}
        /** клик по вершине здания (vertex=−1 — сброс выделения). */
        default void onBuildingPicked(String buildingIdOrNull, int vertex) {}
        /** вершина здания перетащена; finished — отпущена. */
        default void onBuildingVertexMoved(String buildingId, int vertex, double x, double z, boolean finished) {}
        /** вставка вершины двойным кликом по стене здания. */
        default void onBuildingVertexInserted(String buildingId, int index, double x, double z) {}
        /** черчение здания подтверждено: точки контура. */
        default void onBuildingCreated(List<double[]> points) {}
        /** изменилось состояние черчения здания. */
        default void onBuildingDrawState(int points) {}
        /** поставлена дверь/окно на стене edge здания (u — позиция вдоль стены). */
        default void onOpeningPlaced(String buildingId, Building.OpeningKind kind, int edge, double u, int floor) {}
        /** клик по проёму (индекс −1 — сброс выделения). */
        default void onOpeningSelected(String buildingId, int index) {}
        /** проём перемещён вдоль той же стены; finished — отпущен. */
        default void onOpeningMoved(String buildingId, int index, double pos, boolean finished) {}
    }

    /** Фильтр вида: какие дороги и слои показываются поверх базового слоя. */
    public enum ViewMode {
        /** всё. */
        ALL,
        /** дороги без рельсовых. */
        ROADS,
        /** пешеходные: не для транспорта и не рельсовые. */
        PATHS,
        /** рельсовые. */
        RAILS,
        /** только базовый слой, дороги и слои скрыты. */
        OSM_ONLY,
        /** всё, кроме дорог (рельсы, области и здания остаются). */
        NO_ROADS
    }

    /** Инструменты редактора. */
    public enum Tool { SELECT, DRAW_ROAD, PLACE_CROSSWALK, DRAW_AREA, DRAW_BUILDING, PLACE_OPENING }

    /**
     * Scene objects for one image layer: a pivot node that carries position, rotation and
     * visibility, the textured quad under it, and a yellow outline that is culled unless the layer
     * is selected outside preview. mat is the layer's own material, swapped for previewMat while
     * preview is on; tex is kept so destroy can dispose its image.
     */
    private static final class Visual {
        Node pivot;
        Geometry quad;
        Geometry outline;
        Material mat;
        Texture2D tex;
        LayerState st;
    }

    // ─────────────── состояние ───────────────

    private static final ColorRGBA EDITOR_BG = new ColorRGBA(0.10f, 0.11f, 0.14f, 1f);
    /**
     * Background colour set in setPreview while preview is on; EDITOR_BG is used otherwise.
     */
    private static final ColorRGBA PREVIEW_BG = new ColorRGBA(0.74f, 0.85f, 0.96f, 1f);

    /**
     * Written from other threads through setListener and read on the render thread. Every call
     * site copies it into a local before the null check, so a concurrent change cannot pass the
     * check and then call a null.
     */
    private volatile Listener listener;
    /**
     * Layer id to Visual. Read and written only inside enqueued tasks, onAction and simpleUpdate.
     */
    private final Map<String, Visual> visuals = new HashMap<>();

    /** Мировой корень: единый масштаб сцены (1 м = unit). */
    private final Node worldNode = new Node("wm-world");
    /**
     * Every content node below is attached to worldNode in simpleInitApp, so one scale on
     * worldNode converts all content from metres to scene units.
     */
    private final Node layersNode = new Node("wm-layers");
    private final Node baseNode = new Node("wm-base");  // базовый слой
    private final Node helpers = new Node("wm-helpers");  // оси и сетка
    private Geometry gridGeom;
    /**
     * Shared by BaseView and every layer quad in preview, so preview shows the base and all layers
     * as plain white surfaces.
     */
    private Material previewMat;   // белый unshaded — для режима превью
    private final Node roadsNode = new Node("roads");
    private final Node areasNode = new Node("areas-root");
    private final Node buildingsNode = new Node("buildings-root");
    private RoadRenderer roads;
    /** Активный инструмент. */
    private volatile Tool tool = Tool.SELECT;
    /**
     * Target road of the PLACE_CROSSWALK tool; clicks on any other road are ignored in
     * crosswalkClickAt.
     */
    private String crosswalkRoadId;
    // инструмент постановки проёма
    private String openingBuildingId;
    private Building.OpeningKind openingKind;
    /**
     * Floor passed on with onOpeningPlaced; it stays -1 until setOpeningTool supplies a value.
     */
    private int openingFloor = -1;
    // черновик черчения дороги
    private final List<Road.Junction> drawJ = new ArrayList<>();
    /**
     * Curvature given to each new draft point, kept in 0…1 and changed by the mouse wheel in
     * drawWheel.
     */
    private double drawCurv = 0.5;
    private double[] ghost;            // призрачная точка под курсором [x,z,h]
    /**
     * One timestamp shared by updateGhost, updateAreaGhost and updateBuildingGhost; only one of
     * them runs per frame because each needs its own tool.
     */
    private long lastGhostNs;
    private AreaRenderer areas;
    private BuildingRenderer buildings;
    // выделенное здание
    private String selBuildingId;
    private Building selBuilding;
    private int selBVertex = -1;
    /**
     * draggingBV is set when a vertex handle is grabbed and cleared on release. draggedBV records
     * whether the vertex really moved, so endBuildingDrag reports finished=true only after
     * movement.
     */
    private boolean draggingBV, draggedBV;
    /** Индекс выделенного проёма (−1 — нет). */
    private int selOpeningIndex = -1;
    /**
     * Same pair for dragging a door or window along its wall.
     */
    private boolean draggingOpening, draggedOpening;
    private long lastOpeningMoveNs;
    private final List<double[]> drawB = new ArrayList<>();  // черновик контура здания (xz)
    private double[] ghostB;
    /**
     * lastBuildingClickNs with lastClickBuilding detects a double click within 350 ms;
     * lastBVMoveNs throttles vertex-move callbacks to one per 50 ms.
     */
    private long lastBuildingClickNs, lastBVMoveNs;
    private String lastClickBuilding;
    // области
    private String selAreaId;
    private Area selArea;
    private int selVertex = -1;
    /**
     * True from grabbing an area vertex handle until the button is released; simpleUpdate calls
     * dragAreaVertex each frame while it and leftDown are set.
     */
    private boolean draggingV;     // drag вершины области
    private boolean draggedV;
    /**
     * Area polygon draft in metres as [x, z]; ghostA is the cursor point appended only in the
     * preview.
     */
    private final List<double[]> drawA = new ArrayList<>();  // черновик полигона (xz)
    private double[] ghostA;
    private long lastAreaClickNs, lastVMoveNs;
    private String lastClickArea;
    private String selRoadId;
    private int selJunction = -1;
    private Road selRoad;
    private boolean draggingJ, draggedJ;
    /**
     * Chooses rail or ordinary road for the draft preview and decides which roads the draft snaps
     * to; volatile because the GUI thread writes it.
     */
    private volatile boolean drawRail;
    /**
     * Updated on every Ctrl press and release by the key listener, including during preview.
     */
    private boolean noSnap;  // зажатый Ctrl — рисуем/тянем без прилипания к линиям
    private volatile boolean snapEnabled = true;  // выкл. через GUI — нет snap независимо от Ctrl
    /**
     * True when Ctrl is held or snapping is switched off in the GUI; every snap call in this class
     * checks it first.
     */
    private boolean snapOff() { return noSnap || !snapEnabled; }
    private final List<RoadRenderer.Snap> drawSnaps = new ArrayList<>();
    /**
     * Entries are {Road, Integer junction index} of junctions on other roads that lie on the
     * grabbed junction; applyJunctionDrag moves them along with it.
     */
    private final List<Object[]> linked = new ArrayList<>();
    /** id дорог, к которым snap при драге вершины не прилипает. */
    private Set<String> dragExclude;
    /** Текущий фильтр. */
    private ViewMode viewMode = ViewMode.ALL;
    /**
     * lastJMoveNs throttles junction-move callbacks; lastClickNs with lastClickRoad detects a
     * double click on the selected road.
     */
    private long lastJMoveNs, lastClickNs;
    private String lastClickRoad;

    /**
     * Remembered so that simpleInitApp can pass the root to renderers created after setProjectRoot
     * was called.
     */
    private File projectRootPending;

    // Базовый слой. Создаётся в simpleInitApp.
    private BaseView base;

    // Детализация базового слоя в пикселях (см. BaseView.update).
    private volatile int detailPx = WorldMapPrefs.lodPx();

    /**
     * Owns camera motion in editor and preview modes; created in simpleInitApp and used by every
     * focus, reset and wheel call.
     */
    private WMCameraController ctrl;
    /**
     * Id of the selected image layer; set to null whenever a road, area or building is selected,
     * since selection is kept to one kind.
     */
    private String selectedId;

    /**
     * Scene units per metre, applied as worldNode scale. Picking divides ray origins and hit
     * points by it to get metres: with unit = 2, a ground hit at scene x = 200 is x = 100 m.
     */
    private double unit = 1.0;    // 1 м сцены = unit единиц мира
    private boolean preview = false;
    private boolean gridVisible = true;

    /**
     * Spacing of grid lines in metres; setGrid stores it even before the grid exists, and
     * simpleInitApp builds the first grid from it.
     */
    private float gridSpacingM = 100f;
    // Положение камеры редактора, сохранённое при входе в превью.
    private final Vector3f savedPos = new Vector3f();
    /**
     * Editor camera pose captured on entering preview and restored on leaving it; the default
     * direction is only used when nothing was saved.
     */
    private final Vector3f savedDir = new Vector3f(0, -0.7f, -0.7f);

    // Drag одного слоя ЛКМ.
    private boolean leftDown;
    /**
     * Id of the layer being dragged, or null. It is set only by a second click on the already
     * selected layer, so a first click selects without moving.
     */
    private String dragId;
    /** Смещение клика относительно центра: иначе слой прыгал центром под курсор. */
    private final Vector3f dragOffset = new Vector3f();
    private boolean dragMoved;  // было ли движение — только тогда шлём finished=true
    /**
     * Time of the last in-drag onLayerMoved, used to keep those calls at least 50 ms apart.
     */
    private long lastMoveNotifyNs;
    /** Кешированные значения позиции/ориентации камеры. Заполняются в simpleUpdate,
     * читаются из других потоков через getCameraPos()/getCameraDir(). */
    private volatile double[] camPosCache = {0, 300, 0};
    /**
     * simpleUpdate replaces the arrays each frame instead of writing into them, so a reader on
     * another thread always sees three values from the same frame; the getters return clones.
     */
    private volatile double[] camDirCache = {0, -1, 0};

    // Стартовые значения, применяются в simpleInitApp.
    private volatile double initialUnit = 1.0;
    /**
     * Startup values: setUnit and setPreviewSpeed store them so simpleInitApp can apply calls made
     * before the application started.
     */
    private volatile double initialPreviewSpeed = 20.0;

    // ─────────────── инициализация ───────────────

    /** Настройки окна: OpenGL2, без MSAA, с VSync, без звука. */
    public static AppSettings buildSettings(int w, int h) {
        // AppSettings(true) starts from the engine defaults. Only the renderer, size,
        // multisampling, VSync and audio are overridden here.
        AppSettings s = new AppSettings(true);
        s.setWidth(w);
        s.setHeight(h);
        s.setRenderer("LWJGL-OpenGL2");
        s.setSamples(0);
        s.setVSync(true);
        // A null audio renderer makes jME start without any audio system.
        s.setAudioRenderer(null);  // нам не нужен звук
        // Alpha-capable framebuffer, opt-in via "map3d.gl.alpha" as in Map3DApp.
        if (Boolean.getBoolean("map3d.gl.alpha")) {
            s.setBitsPerPixel(32);
            s.setAlphaBits(8);
        }
        return s;
    }

    /**
     * Replaces the callback target; may be null, in which case events are dropped.
     */
    public void setListener(Listener l) { this.listener = l; }

    /**
     * Runs once on the render thread before the first simpleUpdate. It removes the default fly
     * camera and debug overlays, builds the camera controller from the startup values, registers
     * input, builds the node tree and renderers, applies a pending project root, then restores the
     * camera from the cached pose. The renderers, base and ctrl are first created here, so the
     * other methods that use them depend on this having run.
     */
    @Override
    public void simpleInitApp() {
        // Отладочный UI jME (статистика, FlyCam) не нужен.
        if (stateManager.getState(FlyCamAppState.class) != null) {
            // The default FlyCam state would install its own mouse and key mappings alongside
            // WMCameraController, so it is removed before the controller registers.
            stateManager.detach(stateManager.getState(FlyCamAppState.class));
        }
        setDisplayStatView(false);
        setDisplayFps(false);
        // Keeps updates and queued tasks running while the window is unfocused; otherwise jME
        // pauses the loop and enqueued changes would wait.
        setPauseOnLostFocus(false);

        viewPort.setBackgroundColor(EDITOR_BG);
        // unit is copied from initialUnit here because setUnit may have been called before
        // startup, when its enqueued task could not yet touch the scene.
        unit = initialUnit;
        ctrl = new WMCameraController(cam, inputManager);
        ctrl.setUnit(unit);
        ctrl.setPreviewSpeedMps(initialPreviewSpeed);
        ctrl.register();
        // Колесо в preview меняет фактическую скорость контроллера — уведомляем владельца,
        // чтобы редактор мог показать актуальное значение настройки.
        ctrl.setSpeedListener(mps ->  {
            var l = listener;
            if (l != null) l.onPreviewSpeedChanged(mps);
        });

        // В редакторе курсор всегда виден, захват мыши снят.
        inputManager.setCursorVisible(true);
        // Makes sure LWJGL does not hold the mouse. Any Throwable is ignored so a failure here
        // cannot stop initialization.
        try { Mouse.setGrabbed(false); } catch (Throwable ignored) {}
        inputManager.addMapping(MAP_CLICK, new MouseButtonTrigger(MouseInput.BUTTON_LEFT));
        inputManager.addMapping(MAP_FOCUS, new KeyTrigger(KeyInput.KEY_F));
        inputManager.addMapping(MAP_TOP, new KeyTrigger(KeyInput.KEY_T));
        // Only click, F and T reach onAction; the editing keys have their own listener further
        // down.
        inputManager.addListener((ActionListener) this::onAction,
                MAP_CLICK, MAP_FOCUS, MAP_TOP);
        // Масштаб мира задаётся на worldNode.
        worldNode.setLocalScale((float) unit);
        // worldNode carries the unit scale, so base, layers, areas, buildings, roads and helpers
        // are all positioned in metres.
        rootNode.attachChild(worldNode);
        worldNode.attachChild(baseNode);
        worldNode.attachChild(layersNode);
        worldNode.attachChild(areasNode);
        worldNode.attachChild(buildingsNode);
        worldNode.attachChild(roadsNode);
        worldNode.attachChild(helpers);
        previewMat = unshaded(ColorRGBA.White);
        // Face culling is turned off so white surfaces stay visible from below as well as above.
        previewMat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        base = new BaseView(assetManager, renderManager, baseNode, previewMat);
        roads = new RoadRenderer(assetManager, roadsNode);
        areas = new AreaRenderer(assetManager, areasNode);
        buildings = new BuildingRenderer(assetManager, buildingsNode);
        // A root given to setProjectRoot before startup only reached this field, because the
        // renderers did not exist yet; it is applied here.
        if (projectRootPending != null) {
            roads.setProjectRoot(projectRootPending);
            areas.setProjectRoot(projectRootPending);
            buildings.setProjectRoot(projectRootPending);
        }
        // Клавиши редактирования: Enter — подтвердить, Backspace — снять последнюю точку,
        // Esc — отмена, Delete — удалить выделенное, Ctrl — без прилипания.
        inputManager.addMapping(MAP_ENTER, new KeyTrigger(KeyInput.KEY_RETURN), new KeyTrigger(KeyInput.KEY_NUMPADENTER));
        inputManager.addMapping(MAP_UNDO, new KeyTrigger(KeyInput.KEY_BACK));
        inputManager.addMapping(MAP_ESC, new KeyTrigger(KeyInput.KEY_ESCAPE));
        inputManager.addMapping(MAP_DEL, new KeyTrigger(KeyInput.KEY_DELETE));
        inputManager.addMapping(MAP_NOSNAP, new KeyTrigger(KeyInput.KEY_LCONTROL), new KeyTrigger(KeyInput.KEY_RCONTROL));
        // Ctrl is handled first, before the preview check, so releasing it during preview still
        // clears noSnap. The other keys act only on press and outside preview, and this listener
        // changes nothing itself: it reports "cancel", "delete", "confirm" or "undo" to the
        // listener.
        inputManager.addListener((ActionListener) (name, pressed, tpf) -> {
            if (MAP_NOSNAP.equals(name)) { noSnap = pressed; return; }  // Ctrl ловим и в превью
            if (!pressed || preview) return;
            var l = listener;
            if (l == null) return;
            if (MAP_ESC.equals(name)) {
                // Esc is reported only while a tool other than SELECT is active.
                if (tool != Tool.SELECT) l.onRoadKey("cancel");
                return;
            }
            if (MAP_DEL.equals(name)) {  // Delete удаляет выделенное
                // Delete is reported only in SELECT and only when a road, area or building is
                // selected; a selected image layer alone does not trigger it.
                if (tool == Tool.SELECT && (selRoadId != null || selAreaId != null || selBuildingId != null))
                    l.onRoadKey("delete");
                return;
            }
            // Enter and Backspace matter only in the three drawing tools; the crosswalk and
            // opening tools ignore them.
            if (tool != Tool.DRAW_ROAD && tool != Tool.DRAW_AREA && tool != Tool.DRAW_BUILDING) return;
            l.onRoadKey(MAP_ENTER.equals(name) ? "confirm" : "undo");
        }, MAP_ENTER, MAP_UNDO, MAP_ESC, MAP_DEL, MAP_NOSNAP);
        buildAxes();
        rebuildGrid(gridSpacingM);
        applyGridVisibility();
        // Камера из сохранённого состояния.
        cam.setLocation(new Vector3f((float) camPosCache[0], (float) camPosCache[1], (float) camPosCache[2]));
        Vector3f dir = new Vector3f((float) camDirCache[0], (float) camDirCache[1], (float) camDirCache[2]);
        // A zero cached direction would give lookAtDirection an undefined frame, so it falls back
        // to straight down.
        if (dir.lengthSquared() < 1e-6f) dir.set(0, -1, 0);
        cam.lookAtDirection(dir.normalize(), Vector3f.UNIT_Y);
        // Lets the controller copy the camera's new pose into its own state, so its next update
        // does not move the camera back.
        ctrl.syncFromCamera();
    }

    /** Unshaded-материал заданного цвета. */
    private Material unshaded(ColorRGBA c) {
        Material m = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        m.setColor("Color", c);
        return m;
    }

    private void buildAxes() {
        // Each arrow is 60 m long from the origin, in worldNode space, so the unit scale applies
        // to it.
        float len = 60f;
        addArrow("axis-x", Vector3f.UNIT_X.mult(len), ColorRGBA.Red);
        addArrow("axis-y", Vector3f.UNIT_Y.mult(len), ColorRGBA.Green);
        addArrow("axis-z", Vector3f.UNIT_Z.mult(len), ColorRGBA.Blue);
    }

    private void addArrow(String name, Vector3f ext, ColorRGBA c) {
        Geometry g = new Geometry(name, new Arrow(ext));
        Material m = unshaded(c);
        m.getAdditionalRenderState().setLineWidth(3f);
        g.setMaterial(m);
        helpers.attachChild(g);
    }

    /**
     * Builds a grid of 201 lines each way, which gives 200 cells. With spacing 100 m it spans
     * 20000 m, half = 10000, so translating by -10000 on X and Z centres it on the origin. It sits
     * 0.5 m below y = 0, under the content on the ground plane.
     */
    private void rebuildGrid(float spacingM) {
        // The old grid is detached first so repeated setGrid calls leave one grid, not a pile of
        // them.
        if (gridGeom != null) gridGeom.removeFromParent();
        int n = 201;
        gridGeom = new Geometry("wm-grid", new Grid(n, n, spacingM));
        // Alpha 0.16 with Alpha blending and the Transparent bucket draws faint lines that do not
        // hide the map.
        Material m = unshaded(new ColorRGBA(1f, 1f, 1f, 0.16f));
        m.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        gridGeom.setMaterial(m);
        gridGeom.setQueueBucket(RenderQueue.Bucket.Transparent);
        // Центрируем на мировом начале.
        float half = (n - 1) * spacingM / 2f;
        gridGeom.setLocalTranslation(-half, -0.5f, -half);
        helpers.attachChild(gridGeom);
    }

    /**
     * The grid is shown only when the user enables it and preview is off; both setGrid and
     * setPreview call this.
     */
    private void applyGridVisibility() {
        if (gridGeom != null) gridGeom.setCullHint(gridVisible && !preview
                ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
    }

    // ─────────────── публичный API (любой поток) ───────────────

    public void setUnit(double u) {
        // The value is clamped to 1e-9 because picking, dragging and snapping all divide by unit.
        // initialUnit is also set so a call before startup takes effect in simpleInitApp.
        final double nu = Math.max(1e-9, u);
        this.initialUnit = nu;
        enqueue(() -> {
            unit = nu;
            worldNode.setLocalScale((float) nu);
            if (ctrl != null) ctrl.setUnit(nu);
        });
    }

    public void setGrid(boolean visible, float spacingMeters) {
        // Before initialization gridGeom is null, so only the fields change and simpleInitApp
        // builds the grid from them.
        enqueue(() -> {
            gridVisible = visible;
            gridSpacingM = spacingMeters;
            if (gridGeom == null) return;
            rebuildGrid(spacingMeters);
            applyGridVisibility();
        });
    }

    /**
     * The cache is written at once, so getCameraPos/getCameraDir and simpleInitApp see the new
     * pose even before the queued task runs. A direction shorter than 1e-3 leaves the current
     * orientation in place.
     */
    public void setCameraState(double[] pos, double[] dir) {
        camPosCache = pos.clone();
        camDirCache = dir.clone();
        enqueue(() -> {
            if (cam == null) return;
            cam.setLocation(new Vector3f((float) pos[0], (float) pos[1], (float) pos[2]));
            Vector3f d = new Vector3f((float) dir[0], (float) dir[1], (float) dir[2]);
            if (d.lengthSquared() > 1e-6f) {
                cam.lookAtDirection(d.normalize(), Vector3f.UNIT_Y);
            }
            if (ctrl != null) ctrl.syncFromCamera();
        });
    }

    /**
     * Clones so callers cannot write into the array that other threads read.
     */
    public double[] getCameraPos() { return camPosCache.clone(); }

    public double[] getCameraDir() { return camDirCache.clone(); }

    /** Вызывается Canvas-листенером при ресайзе. */
    public void notifyResize(int w, int h) {
        // Sizes of zero or less are ignored.
        enqueue(() -> {
            if (cam == null || w <= 0 || h <= 0) return;
            cam.resize(w, h, true);
        });
    }

    /** Дистанция камеры, при которой объект размера sizeScene помещается в вертикальный FOV. */
    private double fitDistance(double sizeScene) {
        // Distance that fits a span of sizeScene into the vertical field of view with some margin.
        // With a 45° FOV, tanHalf ≈ 0.414; a 1000-unit span gives 1000 · 0.6 / 0.414 ≈ 1449.
        // tanHalf is floored at 0.1 for very narrow FOVs, and the result is never below 10 m in
        // scene units.
        double tanHalf = Math.tan(Math.toRadians(cam.getFov()) / 2.0);
        return Math.max(sizeScene * 0.6 / Math.max(tanHalf, 0.1), 10.0 * unit);
    }

    public void focusLayer(String id) {
        enqueue(() -> {
            Visual v = visuals.get(id);
            if (v == null) return;
            Vector3f t = v.pivot.getWorldTranslation().clone();
            // The pivot world translation is already in scene units; only the layer size, in
            // metres, is multiplied by unit.
            ctrl.focusOn(t, fitDistance(Math.max(v.st.widthM, v.st.heightM) * unit), true);
        });
    }

    public void focusBase() {
        enqueue(() -> {
            // Bounds are read as [x0, z0, x1, z1] in metres: the centre is their midpoint at
            // ground height and the span is the larger side. Nothing happens when the base has no
            // bounds.
            double[] b = base.bounds();
            if (b == null) return;
            Vector3f c = new Vector3f((float) ((b[0] + b[2]) / 2 * unit), 0f,
                    (float) ((b[1] + b[3]) / 2 * unit));
            ctrl.focusOn(c, fitDistance(Math.max(b[2] - b[0], b[3] - b[1]) * unit), false);
        });
    }

    public void topView() {
        enqueue(() -> ctrl.topView());
    }

    public void resetCamera() {
        enqueue(() -> {
            double[] b = base.bounds();
            Vector3f c = new Vector3f(0f, 0f, 0f);
            // With no base bounds the camera looks at the origin from 300 m.
            double dist = 300 * unit;
            if (b != null) {
                c.set((float) ((b[0] + b[2]) / 2 * unit), 0f, (float) ((b[1] + b[3]) / 2 * unit));
                dist = fitDistance(Math.max(b[2] - b[0], b[3] - b[1]) * unit);
            }
            ctrl.reset(c, dist);
            // Calls resize with the current size, each clamped to at least 1, so the projection is
            // rebuilt after the reset. Any layer drag is dropped as well.
            cam.resize(Math.max(1, cam.getWidth()), Math.max(1, cam.getHeight()), true);
            leftDown = false;
            dragId = null;
        });
    }

    /** Сбросить зажатые кнопки и состояние ввода. */
    public void releaseInput() {
        // Clears held-button state, for example after the window loses a release event, so
        // simpleUpdate stops driving a drag that the user has ended.
        enqueue(() -> {
            if (ctrl != null) ctrl.releaseInput();
            leftDown = false;
            dragId = null;
            noSnap = false;
        });
    }

    /** Точка на земле (y=0) по направлению взгляда из loc. */
    private Vector3f groundPointBelowView(Vector3f loc) {
        // Follows the view direction from loc down to y = 0: with loc.y = 100 and d.y = -0.5, t =
        // 200. When the view is level or points up, the point straight below loc is returned.
        Vector3f d = cam.getDirection();
        if (d.y < -0.001f) {
            float t = -loc.y / d.y;
            return loc.add(d.mult(t));
        }
        return new Vector3f(loc.x, 0f, loc.z);
    }

    // ─────────────── preview mode ───────────────

    public void setPreview(boolean on) {
        // Does nothing if the mode is unchanged. Entering preview saves the editor camera, hides
        // helpers, grid and road overlay, switches layers to the white material in the opaque
        // bucket, whitens the base and drops any drawing tool. Leaving restores the layer
        // materials, buckets and outlines, then puts the camera back and clears drag state.
        enqueue(() -> {
            if (on == preview) return;
            preview = on;
            // The pose is saved before ctrl.setPreview, so it records the editor camera before
            // preview controls take over.
            if (on) { savedPos.set(cam.getLocation()); savedDir.set(cam.getDirection()); }
            ctrl.setPreview(on);
            helpers.setCullHint(on ? Spatial.CullHint.Always : Spatial.CullHint.Inherit);
            applyGridVisibility();
            viewPort.setBackgroundColor(on ? PREVIEW_BG : EDITOR_BG);
            for (Visual v : visuals.values()) {
                v.quad.setMaterial(on ? previewMat : v.mat);
                // в превью все слои непрозрачные
                v.quad.setQueueBucket(!on && v.st.opacity < 0.999
                        ? RenderQueue.Bucket.Transparent : RenderQueue.Bucket.Opaque);
                // The selected layer's outline comes back only when leaving preview.
                v.outline.setCullHint(!on && v.st.id.equals(selectedId)
                        ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
            }
            base.setWhite(on);
            roads.overlayNode().setCullHint(on ? Spatial.CullHint.Always : Spatial.CullHint.Inherit);
            // resetTool drops drafts and returns to SELECT, so no draft or ghost stays visible in
            // preview.
            if (on) resetTool();
            if (!on) {
                cam.setLocation(savedPos.clone());
                // If nothing usable was saved, the camera falls back to looking down and forward
                // at 45°.
                Vector3f d = savedDir.lengthSquared() > 1e-6f ? savedDir.normalize() : new Vector3f(0, -0.7f, -0.7f);
                cam.lookAtDirection(d, Vector3f.UNIT_Y);
                ctrl.syncFromCamera();
                leftDown = false;
                dragId = null;
            }
        });
    }

    /** Скорость полёта в режиме превью (м/с). */
    public void setPreviewSpeed(double metersPerSecond) {
        // Stored for simpleInitApp when the application has not started yet; otherwise the
        // controller is updated through the queue.
        this.initialPreviewSpeed = metersPerSecond;
        enqueue(() -> {
            if (ctrl != null) ctrl.setPreviewSpeedMps(metersPerSecond);
        });
    }

    /** Пороги LOD зданий (detail и cutoff, м). */
    public void setBuildingLod(double detailM, double cutoffM) {
        // Distances are passed on in metres to the building renderer unchanged.
        enqueue(() -> buildings.setLodDistances(detailM, cutoffM));
    }

    /** Пороги LOD дорог (detail и cutoff, м). */
    public void setRoadLod(double detailM, double cutoffM) {
        enqueue(() -> roads.setLodDistances(detailM, cutoffM));
    }

    /** Применить настройки базового слоя. */
    public void setBase(BaseView.Config cfg) {
        // The base view gets the config on the render thread; detail in pixels is passed each
        // frame separately through detailPx.
        enqueue(() -> base.configure(cfg));
    }

    /** Детализация базового слоя в пикселях (100…1200). */
    public void setDetailPx(int px) { this.detailPx = Math.max(100, Math.min(1200, px)); }

    /** Снять базовый слой. */
    public void clearBase() { enqueue(() -> base.clear()); }

    // ─────────────── слои ───────────────

    public void setLayer(LayerState st, BufferedImage img) {
        // Three cases. If a visual exists and img is null, only its state is reapplied. If img is
        // non-null, any old visual is destroyed and a new one built. If there is no visual and no
        // image, nothing happens, so the first call for a layer must carry its image.
        enqueue(() -> {
            Visual v = visuals.get(st.id);
            if (v == null || img != null) {
                if (img == null) return; // нет данных — нет визуала
                // Destroying the old visual detaches its pivot and frees its texture image before
                // the replacement is attached.
                if (v != null) destroy(v);
                v = build(st, img);
                visuals.put(st.id, v);
                layersNode.attachChild(v.pivot);
            }
            apply(v, st);
        });
    }

    public void removeLayer(String id) {
        enqueue(() -> {
            // If the removed layer was selected, the selection id is cleared so F does not focus a
            // missing layer.
            Visual v = visuals.remove(id);
            if (v != null) destroy(v);
            if (id.equals(selectedId)) selectedId = null;
        });
    }

    public void setOrder(List<String> idsBottomToTop) {
        // A layer's order becomes its index in the list, e.g. [a, b, c] gives a = 0 and c = 2. Ids
        // with no visual are skipped, and layers left out of the list keep their old order. Only
        // the depth offset changes; position and opacity stay as they are.
        enqueue(() -> {
            for (int i = 0; i < idsBottomToTop.size(); i++) {
                Visual v = visuals.get(idsBottomToTop.get(i));
                if (v != null) {
                    LayerState o = v.st;
                        v.st = new LayerState(o.id, o.widthM, o.heightM, o.x, o.y, o.z,
                                o.rotY, o.opacity, o.visible, i);
                        applyOrder(v);
                }
            }
        });
    }

    public void selectLayer(String id) {
        // A non-null id clears area and building selection. Outlines are updated for every layer,
        // and none are shown in preview.
        enqueue(() -> {
            // Выделение слоя снимает выделение области и здания
            if (id != null && selAreaId != null) clearAreaSelection();
            if (id != null && selBuildingId != null) clearBuildingSelection();
            selectedId = id;
            for (Visual v : visuals.values()) {
                v.outline.setCullHint(!preview && v.st.id.equals(id)
                        ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
            }
        });
    }

    // ─────────────── визуалы слоёв ───────────────

    private Visual build(LayerState st, BufferedImage img) {
        // Creates the pivot, the quad textured with the image, and a hidden outline. The quad is
        // tagged with the layer id under "wmLayerId", which pick reads back from collision
        // results. Position, rotation, visibility and opacity are left to apply.
        Visual v = new Visual();
        v.st = st;
        v.pivot = new Node("layer_" + st.id);
        v.quad = new Geometry("quad_" + st.id, flatQuad((float) st.widthM, (float) st.heightM));
        v.quad.setUserData("wmLayerId", st.id);
        v.tex = BaseView.makeTexture(img);
        v.mat = new Material(assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
        v.mat.setTexture("ColorMap", v.tex);
        v.mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        // A layer created during preview gets the white material at once; setPreview swaps back to
        // mat later.
        v.quad.setMaterial(preview ? previewMat : v.mat);
        v.pivot.attachChild(v.quad);

        v.outline = new Geometry("outline_" + st.id, outlineMesh((float) st.widthM, (float) st.heightM));
        Material om = unshaded(ColorRGBA.Yellow);
        om.getAdditionalRenderState().setLineWidth(2f);
        // Depth test is off so the outline stays visible over the quad and over anything between
        // it and the camera.
        om.getAdditionalRenderState().setDepthTest(false);
        v.outline.setMaterial(om);
        v.outline.setQueueBucket(RenderQueue.Bucket.Transparent);
        v.outline.setCullHint(Spatial.CullHint.Always);
        v.pivot.attachChild(v.outline);
        return v;
    }

    private void destroy(Visual v) {
        v.pivot.removeFromParent();
        // Disposing the image frees its native memory; any Throwable is ignored so removal still
        // finishes.
        try { v.tex.getImage().dispose(); } catch (Throwable ignore) {}
    }

    /**
     * Pushes a state onto the visual: translation in metres (the worldNode scale applies),
     * rotation about Y from degrees, and culling when hidden. Opacity goes into the material
     * colour, and blending is switched on only below 0.999, so 0.9995 is treated as opaque.
     */
    private void apply(Visual v, LayerState st) {
        v.st = st;
        v.pivot.setLocalTranslation((float) st.x, (float) st.y, (float) st.z);
        v.pivot.setLocalRotation(new Quaternion().fromAngleAxis((float) st.rotY * FastMath.DEG_TO_RAD, Vector3f.UNIT_Y));
        v.pivot.setCullHint(st.visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        boolean translucent = st.opacity < 0.999;
        v.mat.setColor("Color", new ColorRGBA(1f, 1f, 1f, (float) st.opacity));
        v.mat.getAdditionalRenderState().setBlendMode(translucent ? RenderState.BlendMode.Alpha : RenderState.BlendMode.Off);
        // В редакторе полупрозрачный слой идёт в Transparent, в превью все слои непрозрачные.
        v.quad.setQueueBucket(!preview && translucent ? RenderQueue.Bucket.Transparent : RenderQueue.Bucket.Opaque);
        applyOrder(v);
    }

    /** Смещение глубины по порядку, чтобы слои на одной высоте рисовались в нужном порядке. */
    private void applyOrder(Visual v) {
        // Negative polygon offsets pull a layer towards the camera in depth, and larger orders
        // pull harder: order 0 gives -1, order 3 gives -4. At equal height the higher layer
        // therefore passes the depth test.
        float o = -1f * (v.st.order + 1);
        v.mat.getAdditionalRenderState().setPolyOffset(o, o);
    }

    /** Горизонтальный quad в плоскости XZ с центром в начале координат: w по X, h по Z. */
    static Mesh flatQuad(float w, float h) {
        // Four corners in order (-x,-z), (+x,-z), (+x,+z), (-x,+z). Texture v is 1 at -Z and 0 at
        // +Z, so the image's top row lies towards -Z. Indices 0-3-2 and 0-2-1 make two triangles,
        // and normals point up.
        float hw = w / 2f, hh = h / 2f;
        Mesh m = new Mesh();
        m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(
                new float[]{ -hw, 0f, -hh,  hw, 0f, -hh,  hw, 0f, hh,  -hw, 0f, hh }));
        m.setBuffer(VertexBuffer.Type.TexCoord, 2, BufferUtils.createFloatBuffer(
                new float[]{ 0f, 1f,  1f, 1f,  1f, 0f,  0f, 0f }));
        m.setBuffer(VertexBuffer.Type.Normal, 3, BufferUtils.createFloatBuffer(
                new float[]{ 0f, 1f, 0f,  0f, 1f, 0f,  0f, 1f, 0f,  0f, 1f, 0f }));
        m.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createShortBuffer(
                (short) 0, (short) 3, (short) 2,  (short) 0, (short) 2, (short) 1));
        m.updateBound();
        m.updateCounts();
        return m;
    }

    /** Контур выделения — LineLoop, приподнятый на 0.2 над quad. */
    private static Mesh outlineMesh(float w, float h) {
        // LineLoop joins index 3 back to 0, so four indices draw a closed rectangle 0.2 m above
        // the quad, matching its size.
        float hw = w / 2f, hh = h / 2f;
        float y = 0.2f;
        Mesh m = new Mesh();
        m.setMode(Mesh.Mode.LineLoop);
        m.setBuffer(VertexBuffer.Type.Position, 3, BufferUtils.createFloatBuffer(
                new float[]{ -hw, y, -hh,  hw, y, -hh,  hw, y, hh,  -hw, y, hh }));
        m.setBuffer(VertexBuffer.Type.Index, 2, BufferUtils.createShortBuffer(
                (short) 0, (short) 1, (short) 2, (short) 3));
        m.updateBound();
        m.updateCounts();
        return m;
    }

    // ─────────────── дороги ───────────────

    /** Корень проекта для рендереров (применяется и к ещё не созданным). */
    public void setProjectRoot(File root) {
        // The root is stored before enqueueing, so the renderers get it even if they are created
        // only later in simpleInitApp.
        this.projectRootPending = root;
        enqueue(() -> {
            if (roads != null) roads.setProjectRoot(root);
            if (areas != null) areas.setProjectRoot(root);
            if (buildings != null) buildings.setProjectRoot(root);
        });
    }

    /** Полный набор дорог проекта. */
    public void setRoads(List<Road> list) {
        enqueue(() -> {
            // The road renderer gets the full list. If the selected id still exists, selRoad is
            // pointed at the new Road object from its entry so drags edit that object; otherwise
            // the selection is dropped.
            roads.setRoads(list);
            // выделение могло исчезнуть вместе с дорогой — не держим висячую ссылку
            if (selRoadId != null) {
                RoadRenderer.Entry e = roads.entry(selRoadId);
                if (e == null) clearRoadSelection();
                else {
                    selRoad = e.road;
                    roads.setOverlay(selRoad, selJunction, true, -1);
                }
            }
        });
    }

    /** Добавить несколько дорог. */
    public void addRoads(List<Road> list) {
        // Roads are passed in one at a time with the flag false. Unlike setRoad, the road
        // selection is not refreshed here.
        enqueue(() -> { for (Road r : list) roads.setRoad(r, false); });
    }

    /** Добавить/обновить одну дорогу. */
    public void setRoad(Road r) {
        enqueue(() -> {
            // When the selected road is replaced, selRoad now points to the new object. A junction
            // index past the new end resets to -1, e.g. index 4 on a road shrunk to 3 junctions.
            roads.setRoad(r, true);
            // обновилась выделенная дорога — подменяем ссылку
            if (r.id.equals(selRoadId)) {
                selRoad = r;
                if (selJunction >= r.junctions.size()) selJunction = -1;
                roads.setOverlay(r, selJunction, true, -1);
            }
        });
    }

    public void removeRoad(String id) {
        enqueue(() -> {
            roads.removeRoad(id);
            // If the removed road was selected, selection and overlay are cleared without a
            // listener callback.
            if (id.equals(selRoadId)) clearRoadSelection();
        });
    }

    /** Сбросить текстуру дорог по ключу. */
    public void invalidateRoadTexture(String key) {
        enqueue(() -> roads.invalidateTexture(key));
    }

    /** Выделить дорогу и вершину (id=null/junction=−1 — сброс). */
    public void setRoadSelection(String id, int junction) {
        enqueue(() -> {
            // A null id or an unknown road clears the road selection. Otherwise area, building and
            // layer selections are cleared first, so only one kind stays selected. The overlay is
            // not redrawn while drawing a road, because the overlay then shows the draft.
            if (id == null) { clearRoadSelection(); return; }
            RoadRenderer.Entry e = roads.entry(id);
            if (e == null) { clearRoadSelection(); return; }
            clearAreaSelection();  // выделение взаимоисключающее
            clearBuildingSelection();
            selRoadId = id;
            selRoad = e.road;
            selJunction = junction;
            selectedId = null;
            for (Visual v : visuals.values()) v.outline.setCullHint(Spatial.CullHint.Always);
            if (tool != Tool.DRAW_ROAD) roads.setOverlay(selRoad, selJunction, true, -1);
        });
    }

    /** Фокус камеры на дорогу. */
    public void focusRoad(String id) {
        enqueue(() -> {
            RoadRenderer.Entry e = roads.entry(id);
            if (e == null) return;
            double[] b = e.road.bounds();
            Vector3f c = new Vector3f((float) ((b[0] + b[2]) / 2 * unit), 0f, (float) ((b[1] + b[3]) / 2 * unit));
            // The span is the larger side of the road bounds, at least 20 m, plus twice the road
            // width. A 5 m stub of width 8 gives 20 + 16 = 36 m.
            double size = Math.max(Math.max(b[2] - b[0], b[3] - b[1]), 20) + e.road.width * 2;
            ctrl.focusOn(c, fitDistance(size * unit), true);
        });
    }

    // ─────────────── области ───────────────

    /** Полный набор областей проекта. */
    public void setAreas(List<Area> list) {
        enqueue(() -> {
            // Same pattern as setRoads: after the renderer update, the selection points at the new
            // Area object or is cleared if the id is gone.
            areas.setAreas(list);
            if (selAreaId != null) {
                AreaRenderer.Entry e = areas.entry(selAreaId);
                if (e == null) clearAreaSelection();
                else { selArea = e.area; areas.setOverlay(selArea, selVertex, true, -1); }
            }
        });
    }

    /** Добавить/обновить одну область. */
    public void setArea(Area a) {
        enqueue(() -> {
            // A vertex index past the new end resets to -1. The overlay is left alone while
            // drawing an area.
            areas.setArea(a);
            if (a.id.equals(selAreaId)) {
                selArea = a;
                if (selVertex >= a.pts.size()) selVertex = -1;
                if (tool != Tool.DRAW_AREA) areas.setOverlay(a, selVertex, true, -1);
            }
        });
    }

    public void removeArea(String id) {
        enqueue(() -> {
            areas.removeArea(id);
            if (id.equals(selAreaId)) clearAreaSelection();
        });
    }

    /** Выделить область и вершину (id=null/vertex=−1 — сбросить). */
    public void setAreaSelection(String id, int vertex) {
        enqueue(() -> {
            // A null or unknown id clears only the area selection. A known one clears road,
            // building and layer selection first.
            if (id == null) { clearAreaSelection(); return; }
            AreaRenderer.Entry e = areas.entry(id);
            if (e == null) { clearAreaSelection(); return; }
            clearRoadSelection();  // выделение взаимоисключающее
            clearBuildingSelection();
            selAreaId = id;
            selArea = e.area;
            selVertex = vertex;
            selectedId = null;
            for (Visual v : visuals.values()) v.outline.setCullHint(Spatial.CullHint.Always);
            if (tool != Tool.DRAW_AREA) areas.setOverlay(selArea, selVertex, true, -1);
        });
    }

    /** Фокус камеры на область. */
    public void focusArea(String id) {
        enqueue(() -> {
            AreaRenderer.Entry e = areas.entry(id);
            if (e == null) return;
            // An area with no points has no bounds, so focusing stops. The span is at least 20 m,
            // with a 1.3 margin.
            if (e.area.pts.isEmpty()) return;
            double[] b = e.area.bounds();
            Vector3f c = new Vector3f((float) ((b[0] + b[2]) / 2 * unit), 0f, (float) ((b[1] + b[3]) / 2 * unit));
            double size = Math.max(Math.max(b[2] - b[0], b[3] - b[1]), 20);
            ctrl.focusOn(c, fitDistance(size * 1.3 * unit), true);
        });
    }

    /** Рендерер областей — для тестов. */
    AreaRenderer areas() { return areas; }

    /** Число накопленных вершин в черновике черчения (для тестов/статуса). */
    public int areaDrawCount() { return drawA.size(); }

    /**
     * The overlay is kept while drawing an area, because it then shows the draft rather than the
     * selection.
     */
    private void clearAreaSelection() {
        selAreaId = null;
        selArea = null;
        selVertex = -1;
        draggingV = false;
        if (tool != Tool.DRAW_AREA) areas.setOverlay(null, -1, false, -1);
    }

    /** Pick ручки вершины выделенной области. true — ручка взята. */
    boolean areaHandleClick(Ray ray) {
        // The ray origin and camera location are divided by unit to get metres. The direction
        // stays as it is, because a uniform scale does not change directions. On a hit, the vertex
        // drag starts here and simpleUpdate continues it.
        if (selArea == null) return false;
        int v = AreaRenderer.pickVertex(selArea, ray.getOrigin().divide((float) unit), ray.getDirection(),
                cam.getLocation().divide((float) unit));
        if (v < 0) return false;
        selVertex = v;
        areas.setOverlaySelection(v);
        draggingV = true;
        draggedV = false;
        var l = listener;
        if (l != null) l.onAreaPicked(selAreaId, v);
        return true;
    }

    /** Pick тела области: выделить; двойной клик по ребру — вставить вершину.
     *  false — область не задета. */
    boolean areaBodyClick(Ray ray) {
        // Picks any area body in metres. A miss also forgets the last clicked area, so a later
        // click cannot be read as a double click.
        Vector3f o = ray.getOrigin().divide((float) unit), d = ray.getDirection();
        AreaRenderer.Pick ap = areas.pick(o, d);
        var l = listener;
        if (ap == null) { lastClickArea = null; return false; }
        long now = System.nanoTime();
        // A double click means the same area was selected, was hit last time, and less than 350 ms
        // have passed. So the first click selects, and a second within 350 ms inserts a vertex
        // instead of changing selection.
        boolean dbl = ap.id.equals(selAreaId) && ap.id.equals(lastClickArea)
                && now - lastAreaClickNs < 350_000_000L;
        lastAreaClickNs = now;
        lastClickArea = ap.id;
        if (dbl && selArea != null) {  // двойной клик по ребру — вставить вершину
            double[] ne = AreaGeometry.nearestOnEdges(selArea.flat(), ap.x, ap.z);
            // The insert is reported only when the hit lies close to an edge, within max(1 m,
            // 2·pickTol). The new index is edge index + 1, so the vertex goes between that edge's
            // two endpoints.
            if (ne != null && ne[0] <= Math.max(1.0, pickTol(ray) * 2) && l != null)
                l.onAreaVertexInserted(selAreaId, (int) ne[1] + 1, ne[3], ne[4]);
            return true;
        }
        // A different area replaces any other selection, and the listener hears both
        // onLayerPicked(null) and onAreaPicked with vertex -1.
        if (!ap.id.equals(selAreaId)) {
            AreaRenderer.Entry e = areas.entry(ap.id);
            if (e == null) return false;
            clearRoadSelection();
            clearBuildingSelection();
            selAreaId = ap.id;
            selArea = e.area;
            selVertex = -1;
            selectedId = null;
            for (Visual v : visuals.values()) v.outline.setCullHint(Spatial.CullHint.Always);
            areas.setOverlay(selArea, -1, true, -1);
            if (l != null) { l.onLayerPicked(null); l.onAreaPicked(ap.id, -1); }
        } else if (selVertex >= 0) {
            // Clicking the body of an already selected area drops the vertex selection but keeps
            // the area.
            selVertex = -1;
            areas.setOverlaySelection(-1);
            if (l != null) l.onAreaPicked(ap.id, -1);
        }
        // Any hit on an area consumes the click, so roads' and buildings' bodies below are not
        // tried.
        return true;
    }

    /** Прилипание: вершины областей, иначе дороги. */
    private double[] areaSnap(double x, double z, double radius, String excludeId) {
        // Snaps to the vertices of other areas first, then to roads, keeping only the x and z of a
        // road snap. excludeId keeps the dragged area from snapping to itself.
        double[] a = areas.snapVertex(x, z, radius, excludeId);
        if (a != null) return a;
        double[] r = roads.snap(x, z, radius);
        return r == null ? null : new double[] {r[0], r[1]};
    }

    private void dragAreaVertex() {
        Ray ray = cursorRay();
        Vector3f g = hitPlaneY(ray, 0f);
        if (g == null) return;
        // The cursor hit on the ground plane, converted to metres, is passed on with a pick
        // tolerance that grows with distance.
        applyAreaVertexDrag(g.x / unit, g.z / unit, pickTol(ray));
    }

    /** Drag выбранной вершины к точке xz с прилипанием. Также — шов для тестов драга. */
    void applyAreaVertexDrag(double x, double z, double tolM) {
        // Index checks guard against the area being replaced with fewer points between frames.
        if (selArea == null || selVertex < 0 || selVertex >= selArea.pts.size()) return;
        // The snap radius is 1.5 times the pick tolerance, and the dragged area is excluded so the
        // vertex does not snap onto its own neighbours.
        double[] sn = snapOff() ? null : areaSnap(x, z, tolM * 1.5, selAreaId);
        if (sn != null) { x = sn[0]; z = sn[1]; }
        double[] p = selArea.pts.get(selVertex);
        // Moves under 1 mm on both axes are ignored: no rebuild and no callback.
        if (Math.abs(x - p[0]) < 0.001 && Math.abs(z - p[1]) < 0.001) return;
        // The point is changed in place on selArea, which is the renderer's Area object, and
        // setArea then rebuilds its mesh from it.
        p[0] = x;
        p[1] = z;
        draggedV = true;
        areas.setArea(selArea);
        long now = System.nanoTime();
        var l = listener;
        // In-drag reports are at least 50 ms apart; the final position is always sent by
        // endAreaDrag on release.
        if (l != null && now - lastVMoveNs > 50_000_000L) {
            lastVMoveNs = now;
            l.onAreaVertexMoved(selAreaId, selVertex, x, z, false);
        }
    }

    private void endAreaDrag() {
        draggingV = false;
        // finished=true is sent only if the vertex moved, so a click on a handle without dragging
        // does not mark the project as changed.
        if (draggedV && selArea != null && selVertex >= 0 && selVertex < selArea.pts.size()) {
            double[] p = selArea.pts.get(selVertex);
            var l = listener;
            if (l != null) l.onAreaVertexMoved(selAreaId, selVertex, p[0], p[1], true);
        }
        draggedV = false;
    }

    /** Добавить точку черновика под лучом; клик у первой точки замыкает полигон. */
    void areaDrawClickAt(Ray ray) {
        // Adds a draft point with snapping. With at least 3 points, a click within tolerance of
        // the first point closes the polygon through areaConfirm instead of adding a point.
        Vector3f g = hitPlaneY(ray, 0f);
        if (g == null) return;
        double x = g.x / unit, z = g.z / unit;
        double tol = pickTol(ray) * 1.5;
        double[] sn = snapOff() ? null : areaSnap(x, z, tol, null);
        if (sn != null) { x = sn[0]; z = sn[1]; }
        if (drawA.size() >= 3 && Math.hypot(drawA.get(0)[0] - x, drawA.get(0)[1] - z) <= tol) {
            areaConfirm();
            return;
        }
        if (!drawA.isEmpty()) {
            double[] last = drawA.get(drawA.size() - 1);
            // Points closer than 0.3 m to the previous one are dropped, so a double click does not
            // add a duplicate vertex.
            if (Math.hypot(last[0] - x, last[1] - z) < 0.3) return;
        }
        drawA.add(new double[] {x, z});
        updateAreaPreview();
        areaNotify();
    }

    private void updateAreaGhost() {
        long now = System.nanoTime();
        // Ghost updates are skipped for 25 ms after the last change, and again if the snapped
        // point moved less than 2 cm, so a still cursor does not rebuild the preview.
        if (now - lastGhostNs < 25_000_000L) return;  // не чаще 40 раз/с
        Ray ray = cursorRay();
        Vector3f g = hitPlaneY(ray, 0f);
        if (g == null) return;
        double x = g.x / unit, z = g.z / unit;
        double[] sn = snapOff() ? null : areaSnap(x, z, pickTol(ray) * 1.5, null);
        if (sn != null) { x = sn[0]; z = sn[1]; }
        if (ghostA != null && Math.hypot(ghostA[0] - x, ghostA[1] - z) < 0.02) return;
        lastGhostNs = now;
        ghostA = new double[] {x, z};
        updateAreaPreview();
    }

    private void updateAreaPreview() {
        // Builds a throwaway area from the draft plus the ghost. A filled preview is shown only
        // from 3 points, and the overlay gets the count of committed points without the ghost.
        Area tmp = new Area("__draw__");
        for (double[] p : drawA) tmp.pts.add(new double[] {p[0], p[1]});
        if (ghostA != null) tmp.pts.add(new double[] {ghostA[0], ghostA[1]});
        areas.setPreview(tmp.pts.size() >= 3 ? tmp : null);
        areas.setOverlay(tmp, -1, true, drawA.size());
    }

    private void areaNotify() {
        var l = listener;
        if (l != null) l.onAreaDrawState(drawA.size());
    }

    /** Подтвердить черновик области (≥3 вершин). */
    private void areaConfirm() {
        // Fewer than 3 points is ignored. The points are copied, then the draft and preview are
        // cleared and reported before onAreaCreated, so the listener already sees an empty draft
        // when it creates the area.
        if (drawA.size() < 3) return;
        List<double[]> out = new ArrayList<>();
        for (double[] p : drawA) out.add(new double[] {p[0], p[1]});
        drawA.clear();
        updateAreaPreview();
        areaNotify();
        var l = listener;
        if (l != null) l.onAreaCreated(out);
    }

    // ─────────────── здания ───────────────

    /** Полный набор зданий проекта. */
    public void setBuildings(List<Building> list) {
        enqueue(() -> {
            // Same handling as setRoads and setAreas: the selection follows the new Building
            // object or is cleared.
            buildings.setBuildings(list);
            if (selBuildingId != null) {
                BuildingRenderer.Entry e = buildings.entry(selBuildingId);
                if (e == null) clearBuildingSelection();
                else {
                    selBuilding = e.building;
                    buildings.setOverlay(selBuilding, selBVertex, true, -1);
                }
            }
        });
    }

    /** Добавить/обновить одно здание. */
    public void setBuilding(Building b) {
        enqueue(() -> {
            // A vertex index past the new end resets to -1; the overlay is left alone while
            // drawing a building.
            buildings.setBuilding(b);
            if (b.id.equals(selBuildingId)) {
                selBuilding = b;
                if (selBVertex >= b.pts.size()) selBVertex = -1;
                if (tool != Tool.DRAW_BUILDING) buildings.setOverlay(b, selBVertex, true, -1);
            }
        });
    }

    public void removeBuilding(String id) {
        enqueue(() -> {
            buildings.removeBuilding(id);
            if (id.equals(selBuildingId)) clearBuildingSelection();
        });
    }

    /** Выделить здание и вершину (id=null/vertex=−1 — сброс). */
    public void setBuildingSelection(String id, int vertex) {
        enqueue(() -> {
            // Besides clearing road, area and layer selection, this drops any selected opening,
            // since that index belongs to the previous building.
            if (id == null) { clearBuildingSelection(); return; }
            BuildingRenderer.Entry e = buildings.entry(id);
            if (e == null) { clearBuildingSelection(); return; }
            clearRoadSelection();
            clearAreaSelection();
            selBuildingId = id;
            selBuilding = e.building;
            selBVertex = vertex;
            selOpeningIndex = -1;
            buildings.setOpeningHighlight(-1);
            selectedId = null;
            for (Visual v : visuals.values()) v.outline.setCullHint(Spatial.CullHint.Always);
            if (tool != Tool.DRAW_BUILDING) buildings.setOverlay(selBuilding, selBVertex, true, -1);
        });
    }

    /** Фокус камеры на здание. */
    public void focusBuilding(String id) {
        enqueue(() -> {
            BuildingRenderer.Entry e = buildings.entry(id);
            // The focus point is raised to half the building's total height, so tall buildings are
            // centred vertically. The span is at least 20 m, times 1.3.
            if (e == null || e.building.pts.isEmpty()) return;
            double[] b = e.building.bounds();
            Vector3f c = new Vector3f((float) ((b[0] + b[2]) / 2 * unit),
                    (float) (e.building.totalHeight() / 2 * unit), (float) ((b[1] + b[3]) / 2 * unit));
            double size = Math.max(Math.max(b[2] - b[0], b[3] - b[1]), 20);
            ctrl.focusOn(c, fitDistance(size * 1.3 * unit), true);
        });
    }

    /** Рендерер зданий — для тестов. */
    BuildingRenderer buildings() { return buildings; }

    /** Число накопленных вершин в черновике черчения (для тестов/статуса). */
    public int buildingDrawCount() { return drawB.size(); }

    /**
     * Clears vertex, opening and both drag flags together; the overlay is kept while drawing a
     * building.
     */
    private void clearBuildingSelection() {
        selBuildingId = null;
        selBuilding = null;
        selBVertex = -1;
        draggingBV = false;
        selOpeningIndex = -1;
        draggingOpening = false;
        buildings.setOpeningHighlight(-1);
        if (tool != Tool.DRAW_BUILDING) buildings.setOverlay(null, -1, false, -1);
    }

    /** Выделить проём выделенного здания; для другого здания — сброс. */
    public void setOpeningSelection(String buildingId, int index) {
        enqueue(() -> {
            // An opening can be highlighted only on the selected building; any other id clears the
            // opening highlight instead.
            if (buildingId == null || !buildingId.equals(selBuildingId)) {
                selOpeningIndex = -1;
                buildings.setOpeningHighlight(-1);
                return;
            }
            selOpeningIndex = index;
            buildings.setOpeningHighlight(index);
        });
    }

    /** Pick проёма выделенного здания: выделить и начать drag. */
    boolean buildingOpeningClick(Ray ray) {
        // Only the selected building's openings can be hit. A hit drops the vertex selection and
        // starts an opening drag that simpleUpdate continues while the button is held.
        if (selBuilding == null) return false;
        Vector3f o = ray.getOrigin().divide((float) unit), d = ray.getDirection();
        BuildingRenderer.OpeningHit hit = BuildingRenderer.pickOpening(selBuilding, o, d);
        if (hit == null) return false;
        selBVertex = -1;
        buildings.setOverlaySelection(-1);
        selOpeningIndex = hit.index;
        buildings.setOpeningHighlight(hit.index);
        draggingOpening = true;
        draggedOpening = false;
        var l = listener;
        if (l != null) l.onOpeningSelected(selBuildingId, hit.index);
        return true;
    }

    /** Drag выбранного проёма вдоль стены под курсором. */
    private void dragOpening() { applyOpeningDragAt(cursorRay()); }

    /** Перенести проём по своей стене; на другую стену он не переходит. Также — шов для тестов. */
    void applyOpeningDragAt(Ray ray) {
        // The ray is tested against the walls. The opening moves only when the wall under the
        // cursor is its own edge, so dragging past a corner leaves it at its last spot.
        if (selBuilding == null || selOpeningIndex < 0
                || selOpeningIndex >= selBuilding.openings.size()) return;
        Vector3f o = ray.getOrigin().divide((float) unit), d = ray.getDirection();
        BuildingRenderer.WallHit hit = BuildingRenderer.pickWall(selBuilding, o, d);
        if (hit == null) return;
        Building.Opening op = selBuilding.openings.get(selOpeningIndex);
        if (hit.edge != op.edge) return;  // вне своей стены — игнорируем
        // u is clamped to 0…1 along the wall and changes under 1e-4 are ignored; e.g. a hit at u =
        // 1.08 pins the opening to 1.0.
        double u = Math.max(0, Math.min(1, hit.u));
        if (Math.abs(u - op.pos) < 1e-4) return;
        // pos is written into the selected Building's opening in place, then the renderer rebuilds
        // the building from it.
        op.pos = u;
        draggedOpening = true;
        buildings.setBuilding(selBuilding);
        long now = System.nanoTime();
        var l = listener;
        if (l != null && now - lastOpeningMoveNs > 50_000_000L) {
            lastOpeningMoveNs = now;
            l.onOpeningMoved(selBuildingId, selOpeningIndex, u, false);
        }
    }

    private void endOpeningDrag() {
        draggingOpening = false;
        // finished=true with the last pos is sent only when the opening really moved during this
        // drag.
        if (draggedOpening && selBuilding != null && selOpeningIndex >= 0
                && selOpeningIndex < selBuilding.openings.size()) {
            var l = listener;
            if (l != null) l.onOpeningMoved(selBuildingId, selOpeningIndex,
                    selBuilding.openings.get(selOpeningIndex).pos, true);
        }
        draggedOpening = false;
    }

    /** Pick ручки вершины выделенного здания. true — ручка взята. */
    boolean buildingHandleClick(Ray ray) {
        // Like the area handle pick, in metres. Grabbing a vertex also drops any selected opening
        // and tells the listener with index -1.
        if (selBuilding == null) return false;
        int v = BuildingRenderer.pickVertex(selBuilding, ray.getOrigin().divide((float) unit),
                ray.getDirection(), cam.getLocation().divide((float) unit));
        if (v < 0) return false;
        selBVertex = v;
        buildings.setOverlaySelection(v);
        if (selOpeningIndex >= 0) {  // выбор вершины сбрасывает выбор проёма
            selOpeningIndex = -1;
            buildings.setOpeningHighlight(-1);
            var ol = listener;
            if (ol != null) ol.onOpeningSelected(selBuildingId, -1);
        }
        draggingBV = true;
        draggedBV = false;
        var l = listener;
        if (l != null) l.onBuildingPicked(selBuildingId, v);
        return true;
    }

    /** Pick тела здания: выделить; двойной клик по ребру — вставить вершину. */
    boolean buildingBodyClick(Ray ray) {
        // Same double-click and selection rules as areaBodyClick, with 350 ms and a 1 m or
        // 2·pickTol edge tolerance.
        Vector3f o = ray.getOrigin().divide((float) unit), d = ray.getDirection();
        BuildingRenderer.Pick bp = buildings.pick(o, d);
        var l = listener;
        if (bp == null) { lastClickBuilding = null; return false; }
        long now = System.nanoTime();
        boolean dbl = bp.id.equals(selBuildingId) && bp.id.equals(lastClickBuilding)
                && now - lastBuildingClickNs < 350_000_000L;
        lastBuildingClickNs = now;
        lastClickBuilding = bp.id;
        if (dbl && selBuilding != null) {
            double[] ne = AreaGeometry.nearestOnEdges(selBuilding.flat(), bp.x, bp.z);
            if (ne != null && ne[0] <= Math.max(1.0, pickTol(ray) * 2) && l != null)
                l.onBuildingVertexInserted(selBuildingId, (int) ne[1] + 1, ne[3], ne[4]);
            return true;
        }
        // Repeated clicks on the selected building's body clear one level at a time: first a
        // selected vertex, then a selected opening; otherwise nothing changes.
        if (!bp.id.equals(selBuildingId)) {
            BuildingRenderer.Entry e = buildings.entry(bp.id);
            if (e == null) return false;
            clearRoadSelection();
            clearAreaSelection();
            selBuildingId = bp.id;
            selBuilding = e.building;
            selBVertex = -1;
            selOpeningIndex = -1;
            buildings.setOpeningHighlight(-1);
            selectedId = null;
            for (Visual v : visuals.values()) v.outline.setCullHint(Spatial.CullHint.Always);
            buildings.setOverlay(selBuilding, -1, true, -1);
            if (l != null) { l.onLayerPicked(null); l.onBuildingPicked(bp.id, -1); }
        } else if (selBVertex >= 0) {
            selBVertex = -1;
            buildings.setOverlaySelection(-1);
            if (l != null) l.onBuildingPicked(bp.id, -1);
        } else if (selOpeningIndex >= 0) {
            selOpeningIndex = -1;
            buildings.setOpeningHighlight(-1);
            if (l != null) l.onOpeningSelected(bp.id, -1);
        }
        return true;
    }

    /** Прилипание: вершины зданий, затем вершины областей, затем дороги. */
    private double[] buildingSnap(double x, double z, double radius, String excludeId) {
        // Snaps to other buildings' vertices first, then to any area vertex, then to roads (x and
        // z only). Only the dragged building is excluded.
        double[] a = buildings.snapVertex(x, z, radius, excludeId);
        if (a != null) return a;
        double[] a2 = areas.snapVertex(x, z, radius, null);
        if (a2 != null) return a2;
        double[] r = roads.snap(x, z, radius);
        return r == null ? null : new double[] {r[0], r[1]};
    }

    private void dragBuildingVertex() {
        Ray ray = cursorRay();
        Vector3f g = hitPlaneY(ray, 0f);
        if (g == null) return;
        applyBuildingVertexDrag(g.x / unit, g.z / unit, pickTol(ray));
    }

    /** Drag выбранной вершины здания к точке xz с прилипанием (кроме самого здания). */
    void applyBuildingVertexDrag(double x, double z, double tolM) {
        // Mirrors applyAreaVertexDrag: bounds check, snap within 1.5·tolerance, a 1 mm dead zone,
        // an in-place edit, a rebuild, and callbacks at most every 50 ms.
        if (selBuilding == null || selBVertex < 0 || selBVertex >= selBuilding.pts.size()) return;
        double[] sn = snapOff() ? null : buildingSnap(x, z, tolM * 1.5, selBuildingId);
        if (sn != null) { x = sn[0]; z = sn[1]; }
        double[] p = selBuilding.pts.get(selBVertex);
        if (Math.abs(x - p[0]) < 0.001 && Math.abs(z - p[1]) < 0.001) return;
        p[0] = x;
        p[1] = z;
        draggedBV = true;
        buildings.setBuilding(selBuilding);
        long now = System.nanoTime();
        var l = listener;
        if (l != null && now - lastBVMoveNs > 50_000_000L) {
            lastBVMoveNs = now;
            l.onBuildingVertexMoved(selBuildingId, selBVertex, x, z, false);
        }
    }

    /**
     * Sends finished=true only after real movement.
     */
    private void endBuildingDrag() {
        draggingBV = false;
        if (draggedBV && selBuilding != null && selBVertex >= 0
                && selBVertex < selBuilding.pts.size()) {
            double[] p = selBuilding.pts.get(selBVertex);
            var l = listener;
            if (l != null) l.onBuildingVertexMoved(selBuildingId, selBVertex, p[0], p[1], true);
        }
        draggedBV = false;
    }

    /** Добавить точку черновика здания под лучом; клик у первой точки замыкает контур. */
    void buildingDrawClickAt(Ray ray) {
        // Mirrors areaDrawClickAt: a click near the first of 3 or more points closes the outline,
        // and points under 0.3 m from the last are dropped.
        Vector3f g = hitPlaneY(ray, 0f);
        if (g == null) return;
        double x = g.x / unit, z = g.z / unit;
        double tol = pickTol(ray) * 1.5;
        double[] sn = snapOff() ? null : buildingSnap(x, z, tol, null);
        if (sn != null) { x = sn[0]; z = sn[1]; }
        if (drawB.size() >= 3 && Math.hypot(drawB.get(0)[0] - x, drawB.get(0)[1] - z) <= tol) {
            buildingConfirm();
            return;
        }
        if (!drawB.isEmpty()) {
            double[] last = drawB.get(drawB.size() - 1);
            if (Math.hypot(last[0] - x, last[1] - z) < 0.3) return;
        }
        drawB.add(new double[] {x, z});
        updateBuildingPreview();
        buildingNotify();
    }

    /**
     * Shares the 25 ms throttle with the other ghosts; moves under 2 cm are ignored.
     */
    private void updateBuildingGhost() {
        long now = System.nanoTime();
        if (now - lastGhostNs < 25_000_000L) return;  // не чаще 40 раз/с
        Ray ray = cursorRay();
        Vector3f g = hitPlaneY(ray, 0f);
        if (g == null) return;
        double x = g.x / unit, z = g.z / unit;
        double[] sn = snapOff() ? null : buildingSnap(x, z, pickTol(ray) * 1.5, null);
        if (sn != null) { x = sn[0]; z = sn[1]; }
        if (ghostB != null && Math.hypot(ghostB[0] - x, ghostB[1] - z) < 0.02) return;
        lastGhostNs = now;
        ghostB = new double[] {x, z};
        updateBuildingPreview();
    }

    private void updateBuildingPreview() {
        Building tmp = new Building("__draw__");
        for (double[] p : drawB) tmp.pts.add(new double[] {p[0], p[1]});
        if (ghostB != null) tmp.pts.add(new double[] {ghostB[0], ghostB[1]});
        // The building preview appears only from 3 points; the overlay gets the committed point
        // count.
        buildings.setPreview(tmp.pts.size() >= 3 ? tmp : null);
        buildings.setOverlay(tmp, -1, true, drawB.size());
    }

    private void buildingNotify() {
        var l = listener;
        if (l != null) l.onBuildingDrawState(drawB.size());
    }

    /** Подтвердить черновик здания (≥3 вершин). */
    private void buildingConfirm() {
        // The draft is cleared and reported before onBuildingCreated, as with areas.
        if (drawB.size() < 3) return;
        List<double[]> out = new ArrayList<>();
        for (double[] p : drawB) out.add(new double[] {p[0], p[1]});
        drawB.clear();
        updateBuildingPreview();
        buildingNotify();
        var l = listener;
        if (l != null) l.onBuildingCreated(out);
    }

    // ─────────────── фильтр вида + инструменты рисования ───────────────

    /** Текущий режим фильтра вида. */
    public ViewMode getViewMode() { return viewMode; }

    /** Чертить рельсовую дорогу вместо обычной. */
    public void setDrawRail(boolean rail) {
        // The flag is set at once so the next click snaps to the right kind of road; the preview
        // is rebuilt on the render thread.
        this.drawRail = rail;
        enqueue(this::updateDrawPreview);
    }

    public boolean isDrawRail() { return drawRail; }

    /** Глобальный выключатель прилипания из GUI. Выкл. — не
     *  притягиваемся вообще, ни к телу, ни к вершине, даже без зажатого Ctrl. */
    public void setSnapEnabled(boolean on) { snapEnabled = on; }

    public boolean isSnapEnabled() { return snapEnabled; }

    /** Задать фильтр вида (через enqueue). */
    public void setViewMode(ViewMode m) {
        enqueue(() -> applyViewMode(m));
    }

    /**
     * Each case sets which roads the road renderer shows through a predicate on road kind, how
     * strongly the base is tinted, and whether image layers are shown. Areas and buildings stay
     * visible only in ALL and NO_ROADS. Any selection the filter hides is then cleared and
     * reported with a null callback.
     */
    private void applyViewMode(ViewMode m) {
        this.viewMode = m;
        switch (m) {
            case ALL:
                // ALL keeps every road kind, full base brightness and visible layers.
                roads.setView(true, false, k -> true, 1.0, 0.0);
                base.setTint(1f);
                layersNode.setCullHint(Spatial.CullHint.Inherit);
                break;
            case ROADS:
                // базовый слой приглушён для контраста
                roads.setView(true, true, k -> !k.isRail(), 1.6, 3.0);
                base.setTint(0.4f);
                layersNode.setCullHint(Spatial.CullHint.Inherit);
                break;
            case PATHS:
                roads.setView(true, true, k -> !k.vehicular() && !k.isRail(), 2.5, 4.5);
                base.setTint(0.55f);
                layersNode.setCullHint(Spatial.CullHint.Inherit);
                break;
            case RAILS:
                roads.setView(true, true, k -> k.isRail(), 1.5, 4.5);
                base.setTint(0.45f);
                layersNode.setCullHint(Spatial.CullHint.Inherit);
                break;
            case OSM_ONLY:
                // OSM_ONLY passes false first, and image layers are culled; pick also returns no
                // layer in this mode.
                roads.setView(false, false, k -> true, 1.0, 0.0);
                base.setTint(1f);
                layersNode.setCullHint(Spatial.CullHint.Always);
                break;
            case NO_ROADS:
                // дороги скрыты, рельсы видны
                roads.setView(true, false, k -> k.isRail(), 1.0, 0.0);
                base.setTint(1f);
                layersNode.setCullHint(Spatial.CullHint.Inherit);
                break;
        }
        // Области и здания видны только в режимах ALL и NO_ROADS.
        areas.setVisible(m == ViewMode.ALL || m == ViewMode.NO_ROADS);
        // Both renderers use the same rule, so areas and buildings are hidden and shown together.
        buildings.setVisible(m == ViewMode.ALL || m == ViewMode.NO_ROADS);
        // скрытое фильтром выделение снимаем — иначе drag тянул бы невидимую точку.
        if (selArea != null && !areas.isVisible()) {
            // A hidden selected area would still receive drags, so it is deselected and the
            // listener is told.
            clearAreaSelection();
            var l = listener;
            if (l != null) l.onAreaPicked(null, -1);
        }
        if (selBuilding != null && !buildings.isVisible()) {
            clearBuildingSelection();
            var l = listener;
            if (l != null) l.onBuildingPicked(null, -1);
        }
        // выделенная дорога скрыта фильтром — снимаем выделение.
        if (selRoad != null && !roads.isVisible(selRoad)) {
            clearRoadSelection();
            var l = listener;
            if (l != null) l.onRoadPicked(null, -1);
        }
    }

    /** Шов для тестов: snap в точке xz без GL-пика. */
    RoadRenderer.Snap snapForTest(double x, double z, double radius, boolean body) {
        // Snaps with no excluded roads and body snapping switched by the caller.
        return roads.snapTarget(x, z, radius, null, body);
    }

    // ─────────────── проёмы ───────────────

    /** Включить инструмент постановки проёма в здание buildingId. */
    public void setOpeningTool(String buildingId, Building.OpeningKind kind, int floor) {
        // Stores the target building, kind and floor before switching tools. applyTool then sees a
        // tool change and clears drafts and selection overlays as for any non-drawing tool.
        enqueue(() -> {
            this.openingBuildingId = buildingId;
            this.openingKind = kind;
            this.openingFloor = floor;
            applyTool(Tool.PLACE_OPENING, null);
        });
    }

    private void openingClick() { openingClickAt(cursorRay()); }

    /** Шов для тестов: pick стены здания, сообщить о проёме и вернуть tool = SELECT. */
    void openingClickAt(Ray ray) {
        // If the target building is gone, the tool silently falls back to SELECT. A click that
        // misses its walls keeps the tool active, while a hit reports edge and position and
        // returns to SELECT.
        Building b = buildings.buildingOf(openingBuildingId);
        if (b == null) { tool = Tool.SELECT; return; }
        Vector3f o = ray.getOrigin().divide((float) unit), d = ray.getDirection();
        BuildingRenderer.WallHit hit = BuildingRenderer.pickWall(b, o, d);
        if (hit == null) return;  // мимо стены — tool остаётся, можно кликнуть повторно
        String bid = openingBuildingId;
        Building.OpeningKind k = openingKind;
        int fl = openingFloor;
        // The tool is assigned directly rather than through applyTool, so overlays and drafts are
        // left as they are.
        tool = Tool.SELECT;
        var l = listener;
        if (l != null) l.onOpeningPlaced(bid, k, hit.edge, hit.u, fl);
    }

    // ─────────────── инструменты рисования ───────────────

    /** Переключить активный инструмент. crosswalkRoad — куда ставить переход. */
    public void setTool(Tool t, String crosswalkRoad) {
        // Runs through applyTool on the render thread, which ignores a call that repeats the
        // current tool and crosswalk road.
        enqueue(() -> applyTool(t, crosswalkRoad));
    }

    /**
     * Reads the volatile field; from another thread the value may lag a queued setTool.
     */
    public Tool getTool() { return tool; }

    /** Enter — подтвердить текущий черновик. */
    public void drawConfirm() { enqueue(this::doConfirm); }

    /** Backspace — снять последнюю точку черновика. */
    public void drawUndo() {
        // Removes only from the draft of the active drawing tool. For roads the matching drawSnaps
        // entry is removed too, keeping both lists the same length.
        enqueue(() -> {
            if (tool == Tool.DRAW_BUILDING) {  // снять последнюю вершину контура
                if (!drawB.isEmpty()) { drawB.remove(drawB.size() - 1); updateBuildingPreview(); buildingNotify(); }
                return;
            }
            if (tool == Tool.DRAW_AREA) {  // снять последнюю вершину полигона
                if (!drawA.isEmpty()) { drawA.remove(drawA.size() - 1); updateAreaPreview(); areaNotify(); }
                return;
            }
            if (tool != Tool.DRAW_ROAD || drawJ.isEmpty()) return;
            drawJ.remove(drawJ.size() - 1);
            if (!drawSnaps.isEmpty()) drawSnaps.remove(drawSnaps.size() - 1);
            updateDrawPreview();
            drawNotify();
        });
    }

    /** Esc — очистить черновик, инструмент остаётся. */
    public void drawCancel() {
        // Empties the active tool's draft and reports the new count; the tool stays selected.
        enqueue(() -> {
            if (tool == Tool.DRAW_BUILDING) {
                drawB.clear();
                updateBuildingPreview();
                buildingNotify();
                return;
            }
            if (tool == Tool.DRAW_AREA) {
                drawA.clear();
                updateAreaPreview();
                areaNotify();
                return;
            }
            if (tool != Tool.DRAW_ROAD) return;
            drawJ.clear();
            drawSnaps.clear();
            updateDrawPreview();
            drawNotify();
        });
    }

    /** Число точек в черновике текущего инструмента. */
    public int drawPointCount() { return tool == Tool.DRAW_BUILDING ? drawB.size() : tool == Tool.DRAW_AREA ? drawA.size() : drawJ.size(); }

    /** Рендерер дорог — для тестов. */
    RoadRenderer roads() { return roads; }

    /**
     * Every tool change discards all three drafts and ghosts, whichever tool made them. The wheel
     * is routed to drawWheel only for DRAW_ROAD. Drawing tools clear all selections, and other
     * tools redraw each renderer's selection overlay or hide it.
     */
    private void applyTool(Tool t, String xw) {
        // Returns early only when both the tool and the crosswalk road are unchanged, so picking
        // another road for the crosswalk tool still resets state.
        if (t == tool && Objects.equals(xw, crosswalkRoadId)) return;
        drawJ.clear();
        drawSnaps.clear();
        ghost = null;
        roads.setPreviewRoad(null);
        // черновик каждого инструмента — свой, не наследуется
        drawA.clear();
        ghostA = null;
        areas.setPreview(null);
        drawB.clear();
        ghostB = null;
        buildings.setPreview(null);
        tool = t;
        crosswalkRoadId = xw;
        // Other tools set a null handler, which returns the wheel to the camera controller.
        ctrl.setWheelHandler(t == Tool.DRAW_ROAD ? this::drawWheel : null);
        if (t == Tool.DRAW_ROAD) {
            clearRoadSelection();  // при черчении выделение снимается
            clearAreaSelection();
            clearBuildingSelection();
            updateDrawPreview();
            drawNotify();
        } else if (t == Tool.DRAW_AREA) {
            clearRoadSelection();
            clearAreaSelection();
            clearBuildingSelection();
            updateAreaPreview();
            areaNotify();
        } else if (t == Tool.DRAW_BUILDING) {
            clearRoadSelection();
            clearAreaSelection();
            clearBuildingSelection();
            updateBuildingPreview();
            buildingNotify();
        } else {
            // остальные инструменты — возвращаем оверлей выделения
            if (selRoad != null) roads.setOverlay(selRoad, selJunction, true, -1);
            else roads.setOverlay(null, -1, false, -1);
            if (selArea != null) areas.setOverlay(selArea, selVertex, true, -1);
            else areas.setOverlay(null, -1, false, -1);
            if (selBuilding != null) buildings.setOverlay(selBuilding, selBVertex, true, -1);
            else buildings.setOverlay(null, -1, false, -1);
        }
    }

    /** Вход в превью: сброс инструмента и черновиков. */
    private void resetTool() {
        // Called when entering preview. In SELECT there are no drafts, so it returns at once.
        // Unlike applyTool, selections are kept and only their overlays are redrawn.
        if (tool == Tool.SELECT) return;
        drawJ.clear();
        drawSnaps.clear();
        ghost = null;
        roads.setPreviewRoad(null);
        drawA.clear();
        ghostA = null;
        areas.setPreview(null);
        drawB.clear();
        ghostB = null;
        buildings.setPreview(null);
        tool = Tool.SELECT;
        ctrl.setWheelHandler(null);
        if (selRoad != null) roads.setOverlay(selRoad, selJunction, true, -1);
        else roads.setOverlay(null, -1, false, -1);
        if (selArea != null) areas.setOverlay(selArea, selVertex, true, -1);
        else areas.setOverlay(null, -1, false, -1);
        if (selBuilding != null) buildings.setOverlay(selBuilding, selBVertex, true, -1);
        else buildings.setOverlay(null, -1, false, -1);
    }

    /**
     * Drops junction selection and drag flag; the overlay stays while drawing a road.
     */
    private void clearRoadSelection() {
        selRoadId = null;
        selRoad = null;
        selJunction = -1;
        draggingJ = false;
        if (tool != Tool.DRAW_ROAD) roads.setOverlay(null, -1, false, -1);
    }

    /** Допуск клика в метрах, растёт с расстоянием до точки на земле. */
    private double pickTol(Ray ray) {
        // Pick tolerance in metres: 1.2% of the distance from the ray origin to its ground hit, at
        // least 0.4 m. With unit 1 and a hit 100 m away it is 1.2 m. When the ray misses the
        // ground, camera height (at least 1) stands in for distance.
        Vector3f g = hitPlaneY(ray, 0f);
        double dist = g != null ? g.distance(ray.getOrigin()) : Math.max(cam.getLocation().y, 1f);
        return Math.max(0.4, dist / unit * 0.012);
    }

    /** Клик по дороге: ручка вершины выделенной дороги — начать drag; тело — выделить;
     *  двойной клик по выделенной — вставить вершину. false — мимо дорог. */
    boolean roadClick(Ray ray) {
        // First tests the selected road's junction handles, which starts a drag together with
        // linked junctions. Then it picks any road body, with a double-click check. The origin and
        // camera location are in metres.
        Vector3f o = ray.getOrigin().divide((float) unit), d = ray.getDirection();
        var l = listener;
        // 1) ручка вершины выделенной дороги
        if (selRoad != null) {
            int j = RoadRenderer.pickJunction(selRoad, o, d, cam.getLocation().divide((float) unit));
            if (j >= 0) {
                selJunction = j;
                roads.setOverlaySelection(j);
                draggingJ = true;
                draggedJ = false;
                // Collects junctions of other roads lying on the grabbed one, before any movement,
                // so they are dragged together.
                beginLinkedDrag();
                if (l != null) l.onRoadPicked(selRoadId, j);
                return true;
            }
        }
        // 2) тело дороги — выделить по клику
        RoadRenderer.Pick rp = roads.pick(o, d, pickTol(ray));
        if (rp == null) { lastClickRoad = null; return false; }
        long now = System.nanoTime();
        // Same 350 ms rule as for areas: the second click on the selected road inserts rather than
        // reselects.
        boolean dbl = rp.id.equals(selRoadId) && rp.id.equals(lastClickRoad)
                && now - lastClickNs < 350_000_000L;
        lastClickNs = now;
        lastClickRoad = rp.id;
        if (dbl) {  // двойной клик — вставить вершину на участке
            // The result is read as segment index, position along it, then x, z and h, matching
            // onRoadJunctionInserted.
            double[] n = roads.nearestOnRoad(rp.id, rp.x, rp.z);
            if (n != null && l != null)
                l.onRoadJunctionInserted(rp.id, (int) n[0], n[1], n[3], n[4], n[5]);
            return true;  // двойной клик не сбрасывает выделение
        }
        // A new road replaces area, building and layer selection and reports onLayerPicked(null)
        // before onRoadPicked.
        if (!rp.id.equals(selRoadId)) {
            RoadRenderer.Entry e = roads.entry(rp.id);
            if (e == null) return false;
            if (selAreaId != null) clearAreaSelection();
            if (selBuildingId != null) clearBuildingSelection();
            selRoadId = rp.id;
            selRoad = e.road;
            selJunction = -1;
            selectedId = null;
            for (Visual v : visuals.values()) v.outline.setCullHint(Spatial.CullHint.Always);
            roads.setOverlay(selRoad, -1, true, -1);
            if (l != null) {
                l.onLayerPicked(null);
                l.onRoadPicked(rp.id, -1);
            }
        } else if (selJunction >= 0) {
            // Clicking the selected road's body again only drops its junction selection.
            selJunction = -1;
            roads.setOverlaySelection(-1);
            if (l != null) l.onRoadPicked(rp.id, -1);
        }
        return true;
    }

    private void dragJunction() {
        // Rechecks the index each frame, because a setRoad may have replaced the road with fewer
        // junctions.
        if (selRoad == null || selJunction < 0 || selJunction >= selRoad.junctions.size()) return;
        Road.Junction j = selRoad.junctions.get(selJunction);
        Ray ray = cursorRay();
        // The cursor is cut with a plane at the junction's own height, h·unit in scene units, so a
        // raised junction follows the cursor at its height.
        Vector3f g = hitPlaneY(ray, (float) (j.h * unit));
        if (g == null) return;
        applyJunctionDrag(g.x / unit, g.z / unit, pickTol(ray));
    }

    /** Запомнить совпадающие вершины других дорог того же типа: они тянутся вместе с выбранной. */
    private void beginLinkedDrag() {
        // Finds junctions within 5 cm of the grabbed one on other roads that are rail exactly when
        // the selected road is. Roads with built bounds that miss the point by more than 0.1 m are
        // skipped without a per-junction test. Every matched road, and the selected one, goes into
        // dragExclude so the drag cannot snap onto them.
        linked.clear();
        dragExclude = new HashSet<>();
        if (selRoad == null || selJunction < 0 || selJunction >= selRoad.junctions.size()) return;
        // Without this the junction would snap onto its own road body as it moves.
        dragExclude.add(selRoad.id);  // не прилипать к телу своей дороги
        Road.Junction me = selRoad.junctions.get(selJunction);
        for (RoadRenderer.Entry e : roads.all()) {
            Road r = e.road;
            if (r == selRoad || r.id.equals(selRoad.id)) continue;
            if (r.kind.isRail() != selRoad.kind.isRail()) continue; // рельсы стыкуются только с рельсами
            if (e.built && (me.x < e.minX - 0.1 || me.x > e.maxX + 0.1
                    || me.z < e.minZ - 0.1 || me.z > e.maxZ + 0.1)) continue;
            for (int i = 0; i < r.junctions.size(); i++) {
                Road.Junction o = r.junctions.get(i);
                if (Math.hypot(o.x - me.x, o.z - me.z) < 0.05) {
                    linked.add(new Object[] {r, i});  // тянется вместе с выбранной
                    dragExclude.add(r.id);
                }
            }
        }
    }

    /** Для тестов: число связанных вершин. */
    int linkedCount() { return linked.size(); }

    /** Drag выбранной вершины к точке (x,z) с прилипанием (кроме тянущихся дорог).
     *  Также — шов для тестов драга. */
    void applyJunctionDrag(double x, double z, double tolM) {
        if (selRoad == null || selJunction < 0 || selJunction >= selRoad.junctions.size()) return;
        Road.Junction j = selRoad.junctions.get(selJunction);
        // dragExclude is null when applyJunctionDrag runs without a prior beginLinkedDrag; the
        // selected road is then the only one excluded.
        if (dragExclude == null) {
            dragExclude = new HashSet<>();
            dragExclude.add(selRoad.id);
        }
        // Snaps within 1.5·tolerance to roads of the same rail kind, including their bodies; the
        // height from the snap is discarded.
        RoadRenderer.Snap sn = snapOff() ? null
                : roads.snapTarget(x, z, tolM * 1.5, dragExclude, true, selRoad.kind.isRail());
        if (sn != null) { x = sn.x; z = sn.z; }  // высоту вершины не меняем
        // Moves under 1 mm are ignored: no rebuild and no callback.
        if (Math.abs(x - j.x) < 0.001 && Math.abs(z - j.z) < 0.001) return;
        j.x = x;
        j.z = z;
        draggedJ = true;
        roads.setRoad(selRoad, true);
        long now = System.nanoTime();
        var l = listener;
        // One throttle decision is used for the selected and all linked junctions, so they are
        // reported in the same frame or not at all.
        boolean notify = l != null && now - lastJMoveNs > 50_000_000L;
        if (notify) { lastJMoveNs = now; l.onRoadJunctionMoved(selRoad.id, selJunction, x, z, false); }
        for (Object[] lk : linked) {  // связанные вершины — вместе с выбранной
            Road o = (Road) lk[0];
            int i = (Integer) lk[1];
            // A linked road may have lost junctions since the drag began; such entries are
            // skipped.
            if (i >= o.junctions.size()) continue;
            o.junctions.get(i).x = x;
            o.junctions.get(i).z = z;
            roads.setRoad(o, true);
            if (notify) l.onRoadJunctionMoved(o.id, i, x, z, false);
        }
    }

    private void endJunctionDrag() {
        draggingJ = false;
        // finished=true goes to the selected and every linked junction only after real movement.
        // The final point is then checked against other roads' bodies within 5 cm; a body snap
        // means the junction landed on a road, and onRoadConnected asks the listener to join them.
        if (draggedJ && selRoad != null && selJunction >= 0 && selJunction < selRoad.junctions.size()) {
            Road.Junction j = selRoad.junctions.get(selJunction);
            var l = listener;
            if (l != null) {
                l.onRoadJunctionMoved(selRoad.id, selJunction, j.x, j.z, true);
                for (Object[] lk : linked) {  // финальная позиция связанных вершин
                    Road o = (Road) lk[0];
                    int i = (Integer) lk[1];
                    if (i < o.junctions.size()) l.onRoadJunctionMoved(o.id, i, j.x, j.z, true);
                }
                // вершина села на тело дороги — соединить
                RoadRenderer.Snap sn = snapOff() ? null
                        : roads.snapTarget(j.x, j.z, 0.05, dragExclude, true, selRoad.kind.isRail());
                if (sn != null && sn.onBody)
                    l.onRoadConnected(sn.roadId, sn.x, sn.z, sn.h);
            }
        }
        // linked and dragExclude are reset so the next drag starts from a fresh collection.
        draggedJ = false;
        linked.clear();
        dragExclude = null;
    }

    // ── черчение дороги ──

    private void drawClick() { drawClickAt(cursorRay()); }

    /** Добавить точку черновика под лучом с прилипанием; точка на теле дороги
     *  запоминается для соединения при подтверждении. */
    void drawClickAt(Ray ray) {
        // The point starts at ground height 0. A snap replaces x, z and h and is kept only if it
        // lies on a road body, so confirming can connect the new road there.
        Vector3f g = hitPlaneY(ray, 0f);
        if (g == null) return;
        double x = g.x / unit, z = g.z / unit, h = 0;
        // прилипание к дорогам того же типа, что и drawRail
        RoadRenderer.Snap sn = snapOff() ? null : roads.snapTarget(x, z, pickTol(ray) * 1.5, null, true, drawRail);
        if (sn != null) { x = sn.x; z = sn.z; h = sn.h; }
        drawAddPoint(x, z, h, sn != null && sn.onBody ? sn : null);
    }

    /** Для тестов: добавить точку без соединения. */
    void drawAddPoint(double x, double z, double h) { drawAddPoint(x, z, h, null); }

    /**
     * Points under 0.3 m from the previous draft point are dropped, together with their snap. The
     * point takes the current drawCurv, and its snap entry stays aligned by index with drawJ.
     */
    void drawAddPoint(double x, double z, double h, RoadRenderer.Snap body) {
        if (!drawJ.isEmpty()) {
            Road.Junction last = drawJ.get(drawJ.size() - 1);
            if (Math.hypot(last.x - x, last.z - z) < 0.3) return;
        }
        drawJ.add(new Road.Junction(x, z, h, drawCurv));
        drawSnaps.add(body);
        updateDrawPreview();
        drawNotify();
    }

    /** Колесо при черчении меняет кривизну последней точки шагом 0.05 в пределах 0…1. */
    void drawWheel(float notches) {
        // The new value is rounded to hundredths and clamped to 0…1, and it also goes to the last
        // draft point. From 0.5, one notch gives 0.55; from 0.1, -3 notches gives -0.05, clamped
        // to 0.
        if (tool != Tool.DRAW_ROAD || Math.abs(notches) < 1e-4f) return;
        drawCurv = Math.max(0.0, Math.min(1.0, Math.round((drawCurv + notches * 0.05) * 100.0) / 100.0));
        if (!drawJ.isEmpty()) drawJ.get(drawJ.size() - 1).curv = drawCurv;
        updateDrawPreview();
        drawNotify();
    }

    /**
     * Like the other ghosts, but a change of snapped height also counts as a move, so sliding onto
     * an elevated road refreshes the preview.
     */
    private void updateGhost() {
        long now = System.nanoTime();
        if (now - lastGhostNs < 25_000_000L) return;  // не чаще ~40 раз/с
        Ray ray = cursorRay();
        Vector3f g = hitPlaneY(ray, 0f);
        if (g == null) return;
        double x = g.x / unit, z = g.z / unit, h = 0;
        RoadRenderer.Snap sn = snapOff() ? null : roads.snapTarget(x, z, pickTol(ray) * 1.5, null, true, drawRail);
        if (sn != null) { x = sn.x; z = sn.z; h = sn.h; }
        if (ghost != null && Math.hypot(ghost[0] - x, ghost[1] - z) < 0.02 && ghost[2] == h) return;
        lastGhostNs = now;
        ghost = new double[] {x, z, h};
        updateDrawPreview();
    }

    /** Превью черновика дороги с призрачной точкой под курсором. */
    private void updateDrawPreview() {
        // Builds a throwaway road of rail or residential kind, without markings, from copies of
        // the draft points plus the ghost with curvature 0. It is shown only from 2 points, and
        // the overlay gets the committed point count.
        Road tmp = new Road("__draw__");
        tmp.applyDefaults(drawRail ? Road.Kind.RAIL : Road.Kind.RESIDENTIAL, false);
        tmp.center = Road.CenterLine.NONE;  // в превью — без разметки
        tmp.edgeLines = false;
        // Copies keep renderer changes to the preview from touching the draft junctions.
        for (Road.Junction j : drawJ) tmp.junctions.add(j.copy());
        if (ghost != null) tmp.junctions.add(new Road.Junction(ghost[0], ghost[1], ghost[2], 0.0));
        roads.setPreviewRoad(tmp.junctions.size() >= 2 ? tmp : null);
        // оверлей вершин черновика
        roads.setOverlay(tmp, -1, false, drawJ.size());
    }

    private void drawNotify() {
        var l = listener;
        if (l != null) l.onRoadDrawState(drawJ.size(), drawCurv);
    }

    /** Enter: подтвердить черновик текущего инструмента (дорога — от 2 точек). */
    private void doConfirm() {
        // Building and area drafts have their own confirm methods; a road needs at least 2 points.
        if (tool == Tool.DRAW_BUILDING) { buildingConfirm(); return; }
        if (tool == Tool.DRAW_AREA) { areaConfirm(); return; }
        if (tool != Tool.DRAW_ROAD || drawJ.size() < 2) return;
                List<double[]> out = new ArrayList<>();
        // Each created point is sent as [x, z, h, curvature].
        for (Road.Junction j : drawJ) out.add(new double[] {j.x, j.z, j.h, j.curv});
        // точки на телах других дорог — соединить после создания
        List<RoadRenderer.Snap> conns = new ArrayList<>();
        for (RoadRenderer.Snap sn : drawSnaps)
            if (sn != null && sn.onBody) conns.add(sn);
        // The draft is cleared and reported before onRoadCreated, and connections are reported
        // after it, so the new road exists before connections to it are requested.
        drawJ.clear();
        drawSnaps.clear();
        updateDrawPreview();
        drawNotify();
        var l = listener;
        if (l != null) {
            l.onRoadCreated(out);
            for (RoadRenderer.Snap sn : conns)
                l.onRoadConnected(sn.roadId, sn.x, sn.z, sn.h);
        }
    }

    private void crosswalkClick() { crosswalkClickAt(cursorRay()); }

    /** Поставить переход на дороге crosswalkRoadId под лучом. */
    void crosswalkClickAt(Ray ray) {
        // Only a hit on the target road counts. The nearest point on that road gives the segment
        // index and position, then the tool returns to SELECT and the wheel goes back to the
        // camera.
        Vector3f o = ray.getOrigin().divide((float) unit), d = ray.getDirection();
        RoadRenderer.Pick rp = roads.pick(o, d, pickTol(ray));
        if (rp == null || !rp.id.equals(crosswalkRoadId)) return;
        double[] n = roads.nearestOnRoad(rp.id, rp.x, rp.z);
        if (n == null) return;
        String id = crosswalkRoadId;
        tool = Tool.SELECT;
        crosswalkRoadId = null;
        ctrl.setWheelHandler(null);
        var l = listener;
        if (l != null) l.onCrosswalkPlaced(id, (int) n[0], n[1]);
    }

    /** Луч под текущим курсором. */
    private Ray cursorRay() {
        // Unprojects the cursor at the near (0) and far (1) depth, and their normalized difference
        // gives the ray direction in scene units.
        Vector2f c = inputManager.getCursorPosition();
        Vector3f o = cam.getWorldCoordinates(c, 0f);
        Vector3f d = cam.getWorldCoordinates(c, 1f).subtractLocal(o).normalizeLocal();
        return new Ray(o, d);
    }

    /** Пересечение луча с плоскостью y, или null, если луч ей параллелен
     * или направлен от неё. */
    private static Vector3f hitPlaneY(Ray r, float y) {
        // Rays within 1e-6 of horizontal return null, as do hits behind the origin (t < 0). From y
        // = 100 with d.y = -0.5 and plane y = 0, t = 200.
        Vector3f d = r.getDirection();
        if (Math.abs(d.y) < 1e-6f) return null;
        float t = (y - r.getOrigin().y) / d.y;
        if (t < 0) return null;
        return r.getOrigin().add(d.mult(t));
    }

    // ─────────────── pick + drag ───────────────

    private String pick(Ray ray) {
        // Collects every layer hit, then finds the nearest distance and a tolerance of 0.05·unit +
        // 0.2% of that distance. Among visible layers within that band, the highest order wins, so
        // stacked layers at nearly equal depth resolve to the one on top. With unit 1 and the
        // nearest hit at 500, the band is 1.05.
        if (viewMode == ViewMode.OSM_ONLY) return null;  // слои скрыты фильтром
        CollisionResults res = new CollisionResults();
        layersNode.collideWith(ray, res);
        // Из хитов в пределах допуска от ближнего берём верхний по порядку слой.
        float best = Float.MAX_VALUE;
        for (CollisionResult r : res) best = Math.min(best, r.getDistance());
        if (best == Float.MAX_VALUE) return null;
        float tol = 0.05f * (float) unit + 0.002f * best;
        String pickedId = null;
        int pickedOrder = -1;
        for (CollisionResult r : res) {
            // Hits on the outline or any geometry without the layer id tag are skipped.
            String id = r.getGeometry().getUserData("wmLayerId");
            if (id == null) continue;
            Visual v = visuals.get(id);
            if (v == null || !v.st.visible) continue;
            if (r.getDistance() > best + tol) continue;
            if (v.st.order > pickedOrder) {
                pickedOrder = v.st.order;
                pickedId = id;
            }
        }
        return pickedId;
    }

    /**
     * Ignores everything in preview. A left press in a drawing or placing tool is handed to that
     * tool, while SELECT runs the pick cascade. A release ends whatever drag is active.
     */
    private void onAction(String name, boolean pressed, float tpf) {
        if (preview) return;
        switch (name) {
            case MAP_CLICK:
                // leftDown is updated before the tool checks, so simpleUpdate sees the button
                // state in every tool.
                leftDown = pressed;
                if (tool == Tool.DRAW_ROAD) { if (pressed) drawClick(); return; }
                if (tool == Tool.DRAW_AREA) { if (pressed) areaDrawClickAt(cursorRay()); return; }
                if (tool == Tool.DRAW_BUILDING) { if (pressed) buildingDrawClickAt(cursorRay()); return; }
                if (tool == Tool.PLACE_CROSSWALK) { if (pressed) crosswalkClick(); return; }
                if (tool == Tool.PLACE_OPENING) { if (pressed) openingClick(); return; }
                if (pressed) {
                    Ray ray = cursorRay();
                    // Порядок: проём, ручки вершин, дороги, тела областей и зданий, затем слои.
                    if (buildingOpeningClick(ray)) { dragId = null; return; }
                    if (buildingHandleClick(ray)) { dragId = null; return; }
                    if (areaHandleClick(ray)) { dragId = null; return; }
                    if (roadClick(ray)) { dragId = null; return; }
                    if (areaBodyClick(ray)) { dragId = null; return; }
                    if (buildingBodyClick(ray)) { dragId = null; return; }
                    // A click that hits no opening, handle, road, area or building clears those
                    // selections and reports each cleared kind with a null callback.
                    if (selRoadId != null) {
                        clearRoadSelection();
                        var rl = listener;
                        if (rl != null) rl.onRoadPicked(null, -1);
                    }
                    if (selAreaId != null) {
                        clearAreaSelection();
                        var rl = listener;
                        if (rl != null) rl.onAreaPicked(null, -1);
                    }
                    if (selBuildingId != null) {
                        clearBuildingSelection();
                        var rl = listener;
                        if (rl != null) rl.onBuildingPicked(null, -1);
                    }
                    String id = pick(ray);
                    // Whether the layer under the cursor was already selected; only then does this
                    // click start a drag.
                    boolean wasSelected = id != null && id.equals(selectedId);
                    if (id != null && !id.equals(selectedId)) {
                        selectedId = id;
                        for (Visual v : visuals.values()) {
                            v.outline.setCullHint(v.st.id.equals(id) ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
                        }
                    }
                    var l = listener;
                    // The listener hears about every layer hit, and about a miss only when a layer
                    // was selected, so clicking empty space with nothing selected sends no
                    // callback.
                    if ((id != null || selectedId != null) && l != null) l.onLayerPicked(id);
                    if (id == null) {
                        selectedId = null;
                        for (Visual v : visuals.values()) v.outline.setCullHint(Spatial.CullHint.Always);
                    }
                    dragId = null;
                    if (wasSelected) {
                        // Повторный клик по выделенному слою — drag; запоминаем смещение клика
                        // от центра в плоскости на высоте слоя.
                        Visual v = visuals.get(id);
                        // The drag plane sits at the layer's world height. The offset is kept in
                        // metres: a click at x = 105 on a layer centred at x = 100 gives an offset
                        // of -5, so the centre does not jump to the cursor.
                        Vector3f g = hitPlaneY(ray, v.pivot.getWorldTranslation().y);
                        if (g != null) {
                            dragId = id;
                            Vector3f cur = v.pivot.getLocalTranslation();
                            dragOffset.set(cur.x - g.x / (float) unit, 0f, cur.z - g.z / (float) unit);
                            dragMoved = false;
                        }
                    }
                } else {
                    // Each drag kind sends its final finished=true in its own end method; only one
                    // of them is normally active.
                    if (draggingJ) endJunctionDrag();
                    if (draggingV) endAreaDrag();
                    if (draggingBV) endBuildingDrag();
                    if (draggingOpening) endOpeningDrag();
                    // A layer that was grabbed but not moved produces no finished callback.
                    if (dragId != null && dragMoved) {
                        Visual v = visuals.get(dragId);
                        var l = listener;
                        if (v != null && l != null) {
                            l.onLayerMoved(dragId, v.st.x, v.st.z, true);
                        }
                    }
                    dragId = null;
                }
                break;
            case MAP_FOCUS:
                // F focuses the selected layer; focusLayer queues the work, so it runs on a later
                // update.
                if (pressed && selectedId != null) focusLayer(selectedId);
                break;
            case MAP_TOP:
                if (pressed) topView();
                break;
        }
    }

    // ─────────────── jME-loop ───────────────

    @Override
    public void simpleUpdate(float tpf) {
        // The camera controller runs first, so the base view, handles and LOD below use this
        // frame's camera. Positions passed to renderers are divided by unit to give metres.
        ctrl.update();
        base.update(cam, unit, tpf, detailPx);
        roads.update();
        roads.updateHandles(cam.getLocation().divide((float) unit));
        areas.updateHandles(cam.getLocation().divide((float) unit));  // ручки вершин областей
        buildings.updateHandles(cam.getLocation().divide((float) unit));
        buildings.updateLod(cam.getLocation().divide((float) unit));  // LOD зданий по дистанции
        roads.updateLod(cam.getLocation().divide((float) unit));      // LOD дорог по дистанции
        // Only the ghost for the active drawing tool is updated, and none in preview.
        if (tool == Tool.DRAW_ROAD && !preview) updateGhost();
        if (tool == Tool.DRAW_AREA && !preview) updateAreaGhost();
        if (tool == Tool.DRAW_BUILDING && !preview) updateBuildingGhost();
        // Each drag runs only while the button is held and its drag flag is set. Picking sets at
        // most one flag per click.
        if (leftDown && draggingV && !preview) dragAreaVertex();
        if (leftDown && draggingBV && !preview) dragBuildingVertex();
        if (leftDown && draggingOpening && !preview) dragOpening();
        if (leftDown && draggingJ && !preview) dragJunction();
        // Кэш позиции и направления камеры для чтения из других потоков.
        Vector3f loc = cam.getLocation();
        // New arrays are published so other threads never read a partly updated pose.
        camPosCache = new double[] { loc.x, loc.y, loc.z };
        Vector3f d = cam.getDirection();
        camDirCache = new double[] { d.x, d.y, d.z };
        // Moves the dragged layer so its centre stays at the cursor's hit on the layer's plane
        // plus dragOffset. Moves under 1 mm are ignored; otherwise the pivot and a fresh
        // LayerState are updated together, and in-drag reports are sent at most every 50 ms.
        if (leftDown && dragId != null && !preview) {
            Visual v = visuals.get(dragId);
            if (v != null) {
                Vector3f g = hitPlaneY(cursorRay(), v.pivot.getWorldTranslation().y);
                if (g != null) {
                    // Example: cursor hit at scene x = 220 with unit 2 gives 110 m; with
                    // dragOffset -5 the new centre is x = 105 m. The height stays that of the
                    // pivot.
                    float nx = g.x / (float) unit + dragOffset.x, nz = g.z / (float) unit + dragOffset.z;
                    Vector3f cur = v.pivot.getLocalTranslation();
                    if (Math.abs(nx - cur.x) > 1e-3f || Math.abs(nz - cur.z) > 1e-3f) {
                        dragMoved = true;
                        v.pivot.setLocalTranslation(nx, cur.y, nz);
                        LayerState o = v.st;
                        // The state is replaced so later apply, pick, setOrder and the final
                        // onLayerMoved use the dragged position.
                        v.st = new LayerState(o.id, o.widthM, o.heightM, nx, o.y, nz, o.rotY, o.opacity, o.visible, o.order);
                        long now = System.nanoTime();
                        var l = listener;
                        if (l != null && now - lastMoveNotifyNs > 50_000_000L) {  // не чаще ~20 раз/с
                            lastMoveNotifyNs = now;
                            l.onLayerMoved(o.id, nx, nz, false);
                        }
                    }
                }
            }
        }
    }
}
