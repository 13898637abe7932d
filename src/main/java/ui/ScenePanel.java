/*
 * Shows and edits a 2D scene of SceneElement objects through a camera that can be panned and
 * zoomed, and saves each edit to .vj files under the project folder. The mouse and key listeners
 * installed by the constructor select, drag, rotate, scale and erase elements, pan and zoom the
 * view, and copy, paste, duplicate or delete elements. Edits change element fields in place, and
 * autoSaveElement writes them to disk once a drag ends, after a creation, a rename or an erase
 * reset. Every screen/scene conversion reads the shared camX, camY and zoom, and most actions read
 * the selection pair selectedElement plus selectedElements. A 16 ms Swing timer keeps calling
 * repaint, and paintComponent draws grid, elements, ray-cast lights, camera frame, gizmo and HUD
 * into an offscreen image. While a collaboration session is current, cursor, selection and file
 * changes are also passed to CollabIntegration.
 */
package ui;

import collab.CollabIntegration;
import collab.RemoteUser;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The listeners, both Swing timers and painting all run on the event dispatch thread, so the
 * shared fields below are read and written there without locking.
 */
public class ScenePanel extends JPanel {

    // Hover progress per bottoni: map id → valore 0.0 (normale) → 1.0 (hover)
    private final java.util.Map<String, Float> hoverProgress = new java.util.HashMap<>();

    // ── Colori ───────────────────────────────────────────────────────────────
    private static final Color BG_DARK      = new Color(22, 22, 22);
    private static final Color GRID_MINOR   = new Color(46, 45, 44);
    private static final Color GRID_MAJOR   = new Color(64, 63, 61);
    private static final Color GRID_ORIGIN  = new Color(112, 111, 108);
    private static final Color ACCENT       = new Color(245, 185, 95);
    private static final Color ACCENT2      = new Color(250, 169, 88);
    /**
     * This fill colour is painted again under a 0.4 composite over selected shapes, so the tint
     * that shows is much lighter than its own alpha suggests.
     */
    private static final Color SEL_COLOR    = new Color(245, 185, 95, 160);
    private static final Color SEL_BORDER   = new Color(255, 226, 139);


    // ── Modalità strumento ───────────────────────────────────────────────────
    public enum ToolMode { SELECT, MOVE, ROTATE, SCALE, ERASER }
    /**
     * Decides what a left-button drag does in mouseDragged and which gizmo, if any, paintGizmo
     * draws; SELECT and ERASER get no gizmo, and pickGizmoHandle returns NONE for them.
     */
    private ToolMode toolMode = ToolMode.SELECT;
    private boolean  showGrid   = true;
    /**
     * When on, a dragged element's top-left corner is rounded to a multiple of GRID_SIZE; for
     * example 57 becomes 57/40 = 1.425, rounded to 1, so 40.
     */
    private boolean snapToGrid = false;

    // ── Gizmo (widget di trasformazione per l'elemento selezionato) ─────────
    // Posizione gestita in coordinate schermo, dimensioni in pixel attuali.
    // Le ancore sono:
    //   centro  (cx,cy)          → trascina l'intero oggetto (move XY libero)
    //   freccia → (cx+L, cy)     → sposta solo asse X
    //   freccia ↓ (cx, cy+L)     → sposta solo asse Y
    //   anello r=R               → ruota
    //   due quadrati + rombo     → scala (X, Y, uniforme)
    private double rotateStartAngle;
    /**
     * Mouse distance from the centre (element or group) at press time; a scale drag uses factor =
     * current distance / this value and does nothing while this is 1 unit or less, so a press on
     * the exact centre cannot divide by near zero.
     */
    private double scaleStartDist;
    /**
     * Element size at press time for a single-element SCALE drag; the drag multiplies these, not
     * the current size, so the factor does not compound from one event to the next.
     */
    private int    scaleStartW, scaleStartH;
    // Stato per trasformazione di gruppo con centro mediano
    private double groupCenterX, groupCenterY;
    // Stato iniziale di ogni elemento del gruppo all'inizio del drag
    private final Map<SceneElement, double[]> groupStartState = new HashMap<>();

    /** Cattura lo stato iniziale di tutti gli elementi selezionati e il loro centro mediano. */
    private void captureGroupStartState() {
        // Each element maps to {x, y, w, h, rotation} as it was at press time; a non-empty map is
        // what tells mouseDragged to run the group branch of ROTATE and SCALE, and mouseReleased
        // clears it.
        groupStartState.clear();
        // The group centre is the middle of the union of the unrotated boxes, not an average of
        // centres: boxes spanning x 0..100 and 200..260 give minX 0, maxX 260 and a centre x of
        // 130.
        double minX=Double.MAX_VALUE, minY=Double.MAX_VALUE;
        double maxX=-Double.MAX_VALUE, maxY=-Double.MAX_VALUE;
        for (SceneElement el : selectedElements) {
            groupStartState.put(el, new double[]{el.x, el.y, el.w, el.h, el.rotation});
            minX = Math.min(minX, el.x);
            minY = Math.min(minY, el.y);
            maxX = Math.max(maxX, el.x + el.w);
            maxY = Math.max(maxY, el.y + el.h);
        }
        // These centres stay fixed for the whole drag, so every event rotates or scales about the
        // same point.
        groupCenterX = (minX + maxX) / 2.0;
        groupCenterY = (minY + maxY) / 2.0;
    }

    /**
     * Which gizmo part a left press grabbed; MOVE_X/MOVE_Y/MOVE_XY belong to MOVE mode, ROTATE to
     * ROTATE mode and the SCALE_ handles to SCALE mode, as chosen in pickGizmoHandle.
     */
    private enum GizmoHandle {
        NONE, MOVE_X, MOVE_Y, MOVE_XY, ROTATE, SCALE_X, SCALE_Y, SCALE_XY
    }
    /**
     * Non-NONE only between a press on a handle and the release; while set, mouseDragged hands
     * every event to handleGizmoDrag before the ordinary element drag is considered.
     */
    private GizmoHandle activeGizmoHandle = GizmoHandle.NONE;
    /**
     * Snapshot of the primary element when a handle is grabbed; handleGizmoDrag builds each new
     * value from these plus the total mouse travel, so repeated events do not accumulate error.
     */
    private double gizmoStartElX, gizmoStartElY, gizmoStartElW, gizmoStartElH, gizmoStartElRot;
    /**
     * Mouse position in scene units at handle press; handleGizmoDrag subtracts it from the current
     * mouse position to get the total drag distance.
     */
    private double gizmoStartMouseSceneX, gizmoStartMouseSceneY;
    /**
     * Measured in degrees around the element's centre in scene units, so the rotate handle adds
     * only the change in mouse angle to the start rotation.
     */
    private double gizmoStartAngle;   // angolo iniziale per gizmo ROTATE
    /**
     * Arm length and hit radius are in screen pixels and do not follow zoom, so the gizmo has the
     * same on-screen size at any zoom level.
     */
    private static final int GIZMO_ARM_LEN = 70;       // lunghezza frecce in px schermo
    /**
     * A handle end counts as hit when the mouse is within 9 px of it; the shafts use a separate 6
     * px tolerance in nearSeg.
     */
    private static final int GIZMO_HIT_R   = 9;        // raggio hit test handle

    // ── Strumento gomma (ERASER) ─────────────────────────────────────────────
    // Forma: "circle" | "square". Dimensione in unità scena (dimensione del *buco*
    // ritagliato dalla forma dell'elemento colpito).
    private String eraserShape = "circle";
    /**
     * In scene units, so a mark keeps its size in the scene and looks larger when zoomed in;
     * paintEraserCursor multiplies it by zoom for the outline.
     */
    private int    eraserSize  = 28;
    /** Elementi correntemente sotto la gomma durante il drag. */
    private final List<SceneElement> erasingElems = new ArrayList<>();
    // Fattore incrementale del gruppo durante drag ridimensionamento
    private double groupScaleLastFactor = 1.0;
    // Ultimo punto di erase, usato per spaziare i tratti durante il drag
    private double lastEraseX, lastEraseY;

    /**
     * Any value other than "square" is treated as a circle by both the cursor outline and the
     * cut-out code, which only test for "square".
     */
    public void setEraserShape(String s) { this.eraserShape = s; markDirty(); }
    /**
     * Sizes below 4 are raised to 4, so a request for 2 gives a 4-unit eraser.
     */
    public void setEraserSize(int s)     { this.eraserSize  = Math.max(4, s); markDirty(); }
    public String getEraserShape()        { return eraserShape; }
    public int    getEraserSize()         { return eraserSize;  }

    /** Resetta i tratti di gomma per un elemento (reset manuale dal menu). */
    public void clearEraseMarks(SceneElement el) {
        // Does nothing for a null element or one without a mark list; otherwise the cleared list
        // is saved at once, because marks are part of what autoSaveElement writes.
        if (el == null || el.eraseMarks == null) return;
        el.eraseMarks.clear();
        autoSaveElement(el);
        markDirty();
    }

    // ── Camera ────────────────────────────────────────────────────────────────
    private double camX   = 0;      // offset camera in coordinate scena
    /**
     * camX/camY are the scene point shown at the panel centre: sceneToScreen subtracts them and
     * then adds half the panel size.
     */
    private double camY   = 0;
    /**
     * Scene-to-screen scale factor; the mouse wheel keeps it within 0.1..10 and fitAll within
     * 0.1..5.
     */
    private double zoom   = 1.0;
    /**
     * Updated only by mouseMoved; drags do not change it.
     */
    private Point  lastMousePos = new Point(0, 0);  // ultima posizione mouse

    // ── Costanti ──────────────────────────────────────────────────────────────
    private static final int GRID_SIZE = 40;   // passo griglia in coord scena

    // ── Progetto corrente ────────────────────────────────────────────────────
    private File projectRoot = null;

    /**
     * Imposta la cartella root del progetto.
     * Il nuovo formato su disco è:
     *   <root>/main/resources/vj/*.vj      (definizioni degli elementi)
     *   <root>/main/resources/assets/...   (texture, mesh, immagini sorgente)
     * giusto per riferimento. Fallback al vecchio layout 'resources/' e già
     * gestito da getResourcesDir().
     */
    public void setProjectRoot(File root) {
        // Only stores the root; nothing is loaded until reloadAssetsAndRepaint or
        // loadSceneFromProject runs, and while it is null autosave, file deletion and the reload
        // key do nothing.
        this.projectRoot = root;
    }

    /**
     * Ricarica da disco la scena: ri-legge tutti i .vj e gli asset del progetto
     * (la selezione viene azzerata) e ridisegna.
     */
    public void reloadAssetsAndRepaint() {
        // Passes the stored root to the loader, which clears the element list, selection and image
        // cache before reading the files again.
        if (projectRoot != null) loadSceneFromProject(projectRoot);
        repaint();
    }

    // ── Drag pan ──────────────────────────────────────────────────────────────
    private boolean panning    = false;
    /**
     * Mouse position at the start of a pan; doPan measures all movement from here, not from the
     * previous event.
     */
    private int     panStartX, panStartY;
    /**
     * Camera position at the start of a pan, so the pan result depends only on total mouse travel.
     */
    private double  camStartX, camStartY;

    // ── Movimento WASD ────────────────────────────────────────────────────────
    private final Set<Integer> keysDown = new HashSet<>();
    /**
     * Polls keysDown every 16 ms to move the camera while movement keys are held.
     */
    private Timer wasdTimer;

    // ── Elementi scena ────────────────────────────────────────────────────────
    private final List<SceneElement> elements = new ArrayList<>();

    // Frame pacing: ultima volta che abbiamo disegnato e FPS effettivi
    private long   lastFrameNanos = 0;
    /**
     * Smoothed paint rate filled in by paintComponent and reported by buildLiveStats; unlike fps
     * it measures real paints, not timer ticks.
     */
    private double repaintFps     = 0.0;

    // ── Cache immagini caricate ────────────────────────────────────────────────
    private final Map<String, BufferedImage> imgCache = new HashMap<>();

// ── Callback ─────────────────────────────────────────────────────────────
    private Consumer<SceneElement> onSelectionChanged;
    /**
     * Creation and deletion callbacks are optional; every call site tests them for null first.
     */
    private Consumer<SceneElement> onElementCreated;
    private Consumer<SceneElement> onElementDeleted;

    // FPS tracking
    private long lastFrameTime = System.currentTimeMillis();
    /**
     * fps is the number of render-timer ticks in the last full second and is what the HUD shows,
     * while fpsCounter counts ticks within the current second.
     */
    private int  fps           = 0;
    private int  fpsCounter    = 0;
    private long fpsTimer      = System.currentTimeMillis();

    // ── Toolbar API ──────────────────────────────────────────────────────────
    public void setToolMode(ToolMode mode) { toolMode = mode; }
    /**
     * setToolMode does not repaint, but the render timer repaints every 16 ms, so a mode change
     * shows within a frame.
     */
    public void setShowGrid(boolean show)  { showGrid = show; markDirty(); }

    /** Riporta la camera all'origine con zoom 1. */
    public void resetCameraPublic() { resetCamera(); markDirty(); }
    /** Inquadra tutti gli elementi della scena. */
    public void fitAllPublic()      { fitAll(); markDirty(); }
    /** Shortcut programmatica: duplica l'elemento (o la selezione) correntemente attivo. */
    public void duplicateSelectedPublic() {
        // With more than one element selected every element is copied 20 units right and down,
        // saved and reported, then the copies become the new selection; with one element
        // duplicateElement handles it, and with none nothing happens.
        if (selectedElements.size() > 1) {
            List<SceneElement> src = new ArrayList<>(selectedElements);
            List<SceneElement> pasted = new ArrayList<>();
            for (SceneElement el : src) {
                // The loop walks a snapshot of the selection because selectGroup replaces the live
                // list afterwards.
                SceneElement copy = cloneElementAt(el, el.x + 20, el.y + 20);
                elements.add(copy);
                pasted.add(copy);
                autoSaveElement(copy);
                if (onElementCreated != null) onElementCreated.accept(copy);
            }
            // selectGroup makes the last copy the primary element and passes null to the
            // single-selection callback because more than one is selected.
            selectGroup(pasted);
        } else if (selectedElement != null) {
            // Also offsets by 20 units, but selects only the copy.
            duplicateElement(selectedElement);
        }
    }
    /**
     * Snap applies only to moves: to the free drag in SELECT/MOVE and to the three MOVE gizmo
     * handles.
     */
    public void setSnapToGrid(boolean snap){ snapToGrid = snap; }

    // ── Interazione ───────────────────────────────────────────────────────────
    private SceneElement draggingElem = null;
    /**
     * Scene offset from the element's top-left corner to the mouse at press time, kept so the
     * grabbed point stays under the cursor.
     */
    private double       dragOffX, dragOffY; // offset mouse→angolo elemento
    /**
     * The primary element: the gizmo centres on it, handle drags change it directly and the other
     * selected elements follow it; it is the last element added to selectedElements.
     */
    private SceneElement selectedElement = null;  // ultimo selezionato (compatibilità)
    /**
     * Every selected element, in the order they were added; the element's own selected flag is set
     * and cleared alongside this list.
     */
    private final List<SceneElement> selectedElements = new ArrayList<>(); // multi-select

    // ── Rubber-band selection ─────────────────────────────────────────────────
    private boolean rubberBanding = false;
    /**
     * Screen-pixel corners of the rubber band: (rubberX0, rubberY0) is the press point and
     * (rubberX1, rubberY1) follows the drag.
     */
    private int     rubberX0, rubberY0, rubberX1, rubberY1;

    // ── Clipboard (Ctrl+C / Ctrl+V) ──────────────────────────────────────────
    private final List<SceneElement> clipboard = new ArrayList<>();

    // ── Render loop ───────────────────────────────────────────────────────────
    private volatile boolean needsRepaint = true;
    private long lastRenderTime  = 0;
    private static final long MIN_FRAME_MS = 16; // ~60fps massimo
    /**
     * Creates the element at the panel's screen centre, which createElement turns into the current
     * camera position in scene units.
     */
    public void addDefaultElement(SceneElement.ElementType type) {
        createElement(type, getWidth() / 2, getHeight() / 2);
    }

    /**
     * Next number for ids of the form "elem_N"; loadSceneFromProject resets it to 1, so ids are
     * unique only within one loaded scene.
     */
    private int idCounter = 1;
    /**
     * Optional; receives a fresh copy of the selection list each time it changes through rubber
     * band, group select or Ctrl-click.
     */
    private Consumer<List<SceneElement>> onMultiSelectionChanged;

    // ── Pre-rendering canvas ──────────────────────────────────────────────────
    private BufferedImage offscreen;

    /**
     * Setup runs in a fixed order: appearance and focus first, then mouse and key listeners, then
     * the render timer that keeps the panel repainting.
     */
    public ScenePanel() {
        setBackground(BG_DARK);
        // Focus is needed for key events; mousePressed also asks for focus on every click.
        setFocusable(true);
        setupMouseListeners();
        setupKeyListeners();
        startRenderLoop();
    }

    /**
     * A read-only view of the live list, so callers see later selection changes but cannot edit
     * it.
     */
    public List<SceneElement> getSelectedElements() {
        return Collections.unmodifiableList(selectedElements);
    }

    // ── Mouse ─────────────────────────────────────────────────────────────────
    private void setupMouseListeners() {
        // mousePressed tests in a fixed order and stops at the first match: right button without
        // Alt, middle button or Alt, eraser, gizmo handle, Ctrl-click, then plain hit or miss.
        addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Asking for focus on every press keeps the key bindings working after a click on
                // the panel.
                requestFocusInWindow();
                // ── Tasto destro senza Alt → rubber-band oppure context menu ──
                boolean rightClick = SwingUtilities.isRightMouseButton(e) && !e.isAltDown();
                // Alt is excluded here so that Alt with the right button falls through to the pan
                // case below.
                if (rightClick) {
                    SceneElement hit = hitTest(e.getX(), e.getY());
                    // Right-press on empty space starts a zero-size rubber band at the press
                    // point; mouseReleased turns it into a selection.
                    if (hit == null) {
                        rubberBanding = true;
                        rubberX0 = rubberX1 = e.getX();
                        rubberY0 = rubberY1 = e.getY();
                        return;
                    } else {
                        // Selecting first makes the menu actions and the selection outline refer
                        // to the clicked element; this collapses any multi-selection to that
                        // element.
                        selectElement(hit);
                        showContextMenu(e.getX(), e.getY(), hit);
                        return;
                    }
                }
                // ── Tasto centrale o Alt+tasto → pan ─────────────────────────
                if (SwingUtilities.isMiddleMouseButton(e) || e.isAltDown()) {
                    // Pan is also reached by Alt with the left button, since Alt alone is enough
                    // to get here.
                    startPan(e.getX(), e.getY());
                    return;
                }
                // ── Tasto sinistro ───────────────────────────────────────────
                // ERASER: inizia a cancellare. Se c'è selezione multipla e l'elemento
                // colpito fa parte della selezione, cancella TUTTI gli elementi selezionati.
                // Altrimenti cancella solo l'elemento hit (o selectedElement se hit è vuoto).
                if (toolMode == ToolMode.ERASER && SwingUtilities.isLeftMouseButton(e)) {
                    // Eraser mode takes the left button for itself: no selection drag or gizmo
                    // runs while it is active.
                    SceneElement hitEr = hitTest(e.getX(), e.getY());
                    // Pressing on empty space erases on the current primary element instead, so
                    // marks can land outside its shape; with neither a hit nor a selection the
                    // press does nothing.
                    SceneElement target = hitEr != null ? hitEr : selectedElement;
                    if (target != null) {
                        erasingElems.clear();
                        // When the target is part of a multi-selection, every selected element
                        // gets the same mark at the same scene point.
                        if (selectedElements.size() > 1 && selectedElements.contains(target)) {
                            erasingElems.addAll(selectedElements);
                        } else {
                            // A single target becomes the selection first, so its outline shows
                            // which element is being erased.
                            if (target != selectedElement) selectElement(target);
                            erasingElems.add(target);
                        }
                        // Pennellata iniziale: marca subito il punto cliccato
                        double[] scEr = screenToScene(e.getX(), e.getY());
                        // The first mark is added at the press point at once; later ones wait for
                        // the spacing test in mouseDragged.
                        for (SceneElement el : erasingElems) addEraseMark(el, scEr[0], scEr[1]);
                        // Starting point for the spacing test in mouseDragged.
                        lastEraseX = scEr[0]; lastEraseY = scEr[1];
                    }
                    return;
                }
                // Se siamo in un tool di trasformazione e c'è già un elemento
                // selezionato, controlla se il click cade su una maniglia del
                // gizmo: in tal caso attiva il drag-handle senza cambiare selezione.
                if (SwingUtilities.isLeftMouseButton(e) && !e.isControlDown()
                        && toolMode != ToolMode.SELECT && selectedElement != null) {
                    // Runs only in MOVE, ROTATE or SCALE with a primary element and without Ctrl,
                    // so Ctrl-click still toggles selection even over a handle.
                    GizmoHandle gh = pickGizmoHandle(e.getX(), e.getY());
                    if (gh != GizmoHandle.NONE) {
                        activeGizmoHandle = gh;
                        // Everything handleGizmoDrag needs is captured here, and each later event
                        // starts again from these start values.
                        double[] scG = screenToScene(e.getX(), e.getY());
                        gizmoStartMouseSceneX = scG[0];
                        gizmoStartMouseSceneY = scG[1];
                        gizmoStartElX   = selectedElement.x;
                        gizmoStartElY   = selectedElement.y;
                        gizmoStartElW   = selectedElement.w;
                        gizmoStartElH   = selectedElement.h;
                        gizmoStartElRot = selectedElement.rotation;
                        // Restarts the per-event scale ratio that the SCALE handles use to scale
                        // the other selected elements.
                        groupScaleLastFactor = 1.0;
                        double gcx = selectedElement.x + selectedElement.w/2.0;
                        double gcy = selectedElement.y + selectedElement.h/2.0;
                        // Start mouse angle around the element centre in scene units; the rotate
                        // handle later adds only the change in this angle.
                        gizmoStartAngle = Math.toDegrees(Math.atan2(scG[1]-gcy, scG[0]-gcx));
                        // Marking the primary element as dragged makes mouseReleased save it and
                        // the rest of the selection.
                        draggingElem = selectedElement;
                        return;
                    }
                }
                // Hit testing picks the topmost element (checked last to first) and only then the
                // camera frame.
                SceneElement hit = hitTest(e.getX(), e.getY());
                // Ctrl-click → toggle multi-selezione
                if (e.isControlDown() && SwingUtilities.isLeftMouseButton(e)) {
                    // addToSelection ignores null, so Ctrl-click on empty space leaves the
                    // selection unchanged.
                    addToSelection(hit);
                    return;
                }
                if (hit != null) {
                    // Pressing on an element that is already in a multi-selection keeps the whole
                    // group, so the drag below moves or transforms all of it.
                    boolean partOfMultiSelection = selectedElements.size() > 1
                            && selectedElements.contains(hit);
                    // Se l'elemento colpito fa già parte della selezione multipla,
                    // non ridurla a quell'unico elemento altrimenti l'utente perde
                    // la sottoselezione dal primo clic e il gruppo è indistinguibile.
                    if (!partOfMultiSelection) selectElement(hit);
                    // Example: mouse at scene (130, 70) on an element at (100, 50) gives an offset
                    // of (30, 20), which mouseDragged subtracts so the element does not jump to
                    // the cursor.
                    double[] sc = screenToScene(e.getX(), e.getY());
                    dragOffX = sc[0] - hit.x;
                    dragOffY = sc[1] - hit.y;

                    // In ROTATE/SCALE con multi-selezione usa il centro mediano.
                    // Si parte in modalità gruppo solo se l'elemento colpito è tra i
                    // selezionati: cliccare fuori dalla selezione attiva è di default.
                    boolean groupTransform = partOfMultiSelection
                            && selectedElements.size() > 1
                            && (toolMode == ToolMode.ROTATE || toolMode == ToolMode.SCALE);
                    // The group path needs the group centre and every start state; the single
                    // paths below clear groupStartState so mouseDragged takes its single-element
                    // branch.
                    if (groupTransform) {
                        captureGroupStartState();
                        if (toolMode == ToolMode.ROTATE) {
                            // In the group case the start value is the raw mouse angle around the
                            // group centre; each element's own start rotation is kept in
                            // groupStartState.
                            rotateStartAngle = Math.toDegrees(
                                    Math.atan2(sc[1] - groupCenterY, sc[0] - groupCenterX));
                        } else {
                            // Group scale compares later mouse distances from the group centre
                            // with this one.
                            scaleStartDist = Math.hypot(sc[0] - groupCenterX, sc[1] - groupCenterY);
                        }
                    } else if (toolMode == ToolMode.ROTATE) {
                        // Clearing the map is what sends mouseDragged to the single-element rotate
                        // branch.
                        groupStartState.clear();
                        double cx = hit.x + hit.w / 2.0;
                        double cy = hit.y + hit.h / 2.0;
                        // Storing mouse angle minus current rotation makes the drag keep the grab
                        // offset: rotation 30 with the mouse at 90° stores 60, and moving the
                        // mouse to 120° gives 120 - 60 = 60.
                        rotateStartAngle = Math.toDegrees(Math.atan2(sc[1] - cy, sc[0] - cx)) - hit.rotation;
                    } else if (toolMode == ToolMode.SCALE) {
                        groupStartState.clear();
                        double cx = hit.x + hit.w / 2.0;
                        double cy = hit.y + hit.h / 2.0;
                        // Distance from the element centre at press; pressing within 1 unit of the
                        // centre disables scaling for this drag.
                        scaleStartDist = Math.hypot(sc[0] - cx, sc[1] - cy);
                        scaleStartW = hit.w;
                        scaleStartH = hit.h;
                        groupScaleLastFactor = 1.0;
                    }
                    // Set for every hit, so a plain click without movement is still saved on
                    // release.
                    draggingElem = hit;
                } else {
                    // A plain click on empty space clears the selection and notifies listeners
                    // with null.
                    selectElement(null);
                }
            }
            @Override public void mouseReleased(MouseEvent e) {
                // Chiudi rubber-band e applica la selezione
                if (rubberBanding) {
                    // Ending a rubber band returns early, so the drag and erase cleanup below is
                    // skipped for that release.
                    rubberBanding = false;
                    applyRubberBandSelection();
                    markDirty();
                    return;
                }
                // Pan state ends on any other release, whichever button started it.
                panning = false;
                if (!erasingElems.isEmpty()) {
                    // Erase marks are saved only here, once per stroke, not on every mark.
                    for (SceneElement el : erasingElems) autoSaveElement(el);
                    erasingElems.clear();
                }
                // Clearing the handle here means the next drag event is treated as a normal drag
                // again.
                activeGizmoHandle = GizmoHandle.NONE;
                if (draggingElem != null) {
                    // Every selected element is saved, because move, rotate and scale drags change
                    // the other selected elements as well as the dragged one.
                    autoSaveElement(draggingElem);
                    // Salva anche gli altri elementi selezionati (trasformazione gruppo)
                    for (SceneElement other : selectedElements) {
                        if (other != draggingElem) autoSaveElement(other);
                    }
                }
                // Clearing the drag target and the group start state ends the transform; a later
                // drag with no new press then does nothing.
                draggingElem = null;
                groupStartState.clear();
                // Restores the normal cursor that startPan replaced with the move cursor.
                setCursor(Cursor.getDefaultCursor());
            }
        });

        // mouseDragged checks in a fixed order: rubber band, pan, erase stroke, gizmo handle, then
        // the ordinary tool-mode drag.
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent e) {
                if (rubberBanding) {
                    // Only the moving corner is updated; the overlay redraws the band from both
                    // corners.
                    rubberX1 = e.getX(); rubberY1 = e.getY();
                    markDirty();
                    return;
                }
                // Panning ignores the tool mode entirely.
                if (panning) { doPan(e.getX(), e.getY()); return; }
                // Modalità gomma: aggiunge un nuovo tratto solo quando il mouse
                // si è spostato abbastanza dall'ultimo.
                if (!erasingElems.isEmpty()) {
                    // A new mark is added only after the mouse moves at least max(3, eraserSize/3)
                    // scene units: with size 28 that is about 9.33 units, enough overlap for a
                    // continuous trail.
                    double[] scEr = screenToScene(e.getX(), e.getY());
                    double dd = Math.hypot(scEr[0] - lastEraseX, scEr[1] - lastEraseY);
                    if (dd >= Math.max(3.0, eraserSize / 3.0)) {
                        for (SceneElement el : erasingElems) addEraseMark(el, scEr[0], scEr[1]);
                        lastEraseX = scEr[0]; lastEraseY = scEr[1];
                    } else {
                        // Smaller moves still repaint so the eraser outline follows the mouse.
                        markDirty();
                    }
                    return;
                }
                // Gizmo handle drag (ha priorità sul drag dell'oggetto)
                if (activeGizmoHandle != GizmoHandle.NONE) {
                    // A grabbed handle takes priority over the tool-mode drag below.
                    handleGizmoDrag(e);
                    return;
                }
                // Nothing to do when the press missed every element and every handle.
                if (draggingElem == null) return;
                double[] sc = screenToScene(e.getX(), e.getY());
                // ERASER has no case here; in that mode draggingElem is not set by a press.
                switch (toolMode) {
                    case SELECT, MOVE -> {
                        // New top-left corner is the mouse position minus the grab offset,
                        // optionally snapped to the grid.
                        double nx = sc[0] - dragOffX;
                        double ny = sc[1] - dragOffY;
                        if (snapToGrid) {
                            nx = Math.round(nx / GRID_SIZE) * GRID_SIZE;
                            ny = Math.round(ny / GRID_SIZE) * GRID_SIZE;
                        }
                        // The other selected elements move by the same change as the dragged one
                        // and are not snapped themselves, so the group keeps its layout.
                        double dx = nx - draggingElem.x;
                        double dy = ny - draggingElem.y;
                        draggingElem.x = nx;
                        draggingElem.y = ny;
                        // Muovi anche tutti gli altri elementi selezionati
                        // mantenendo la disposizione relativa dell'elemento trascinato.
                        for (SceneElement other : selectedElements) {
                            if (other != draggingElem) {
                                other.x += dx;
                                other.y += dy;
                            }
                        }
                    }
                    case ROTATE -> {
                        // In gruppo ruota ogni elemento attorno al centro mediano calcolato
                        // all'inizio del drag di rotazione.
                        if (!groupStartState.isEmpty() && selectedElements.size() > 1) {
                            // The rotation delta is measured from the press angle around the fixed
                            // group centre, and each element is rebuilt from its start state, so
                            // repeated events do not accumulate error.
                            double newAngle = Math.toDegrees(
                                    Math.atan2(sc[1] - groupCenterY, sc[0] - groupCenterX));
                            double deltaRot = newAngle - rotateStartAngle;
                            double rad = Math.toRadians(deltaRot);
                            double cos = Math.cos(rad), sin = Math.sin(rad);
                            for (SceneElement el : selectedElements) {
                                double[] st = groupStartState.get(el);
                                if (st == null) continue;
                                // Each element's own start centre is rotated about the group
                                // centre; with Y pointing down on screen a positive delta turns
                                // clockwise.
                                double scx = st[0] + st[2] / 2.0;
                                double scy = st[1] + st[3] / 2.0;
                                double relX = scx - groupCenterX;
                                double relY = scy - groupCenterY;
                                // Worked example: a centre 100 units right of the group centre
                                // with a 90° delta (cos 0, sin 1) becomes (0, 100), directly below
                                // the group centre.
                                double nrx = relX * cos - relY * sin;
                                double nry = relX * sin + relY * cos;
                                double ncx = groupCenterX + nrx;
                                double ncy = groupCenterY + nry;
                                // The top-left corner is rebuilt from the new centre and the start
                                // size, which rotation does not change.
                                el.x = ncx - st[2] / 2.0;
                                el.y = ncy - st[3] / 2.0;
                                // Each element also turns about its own centre by the same delta,
                                // so the group turns as one rigid piece.
                                el.rotation = st[4] + deltaRot;
                            }
                        } else {
                            // Comportamento classico: ruota attorno al centro dell'elemento.
                            double cx = draggingElem.x + draggingElem.w / 2.0;
                            // Single-element rotation: the new rotation is the current mouse angle
                            // around the element centre minus the stored offset from the press.
                            double cy = draggingElem.y + draggingElem.h / 2.0;
                            double newRot = Math.toDegrees(Math.atan2(sc[1] - cy, sc[0] - cx))
                                    - rotateStartAngle;
                            draggingElem.rotation = newRot;
                        }
                    }
                    case SCALE -> {
                        // In gruppo scala da centro mediano: distanza dal centro gruppo
                        // del mouse rispetto allo start, applicata come fattore.
                        if (!groupStartState.isEmpty() && selectedElements.size() > 1) {
                            // Every element's size and its offset from the group centre are
                            // multiplied by the same factor, so mouse twice as far from the centre
                            // doubles both.
                            double dist = Math.hypot(sc[0] - groupCenterX, sc[1] - groupCenterY);
                            if (scaleStartDist > 1) {
                                double factor = dist / scaleStartDist;
                                for (SceneElement el : selectedElements) {
                                    double[] st = groupStartState.get(el);
                                    if (st == null) continue;
                                    double scx = st[0] + st[2] / 2.0;
                                    double scy = st[1] + st[3] / 2.0;
                                    // Sizes never go below 8 units, so even a near-zero factor
                                    // leaves every element visible.
                                    double nw = Math.max(8, st[2] * factor);
                                    double nh = Math.max(8, st[3] * factor);
                                    // Example with factor 2: a start centre 50 units left of the
                                    // group centre ends up 100 units left of it.
                                    double ncx = groupCenterX + (scx - groupCenterX) * factor;
                                    double ncy = groupCenterY + (scy - groupCenterY) * factor;
                                    el.w = (int) Math.round(nw);
                                    el.h = (int) Math.round(nh);
                                    // x and y come from the unrounded size, keeping the new centre
                                    // exact while w and h are rounded to whole units.
                                    el.x = ncx - nw / 2.0;
                                    el.y = ncy - nh / 2.0;
                                }
                            }
                        } else {
                            // Comportamento classico: scala attorno al centro dell'elemento.
                            double cx = draggingElem.x + draggingElem.w / 2.0;
                            double cy = draggingElem.y + draggingElem.h / 2.0;
                            // Single-element scale: the mouse distance from the current centre is
                            // compared with the press distance.
                            double dist = Math.hypot(sc[0] - cx, sc[1] - cy);
                            if (scaleStartDist > 1) {
                                double factor = dist / scaleStartDist;
                                // Only w and h change, so the top-left corner stays put and the
                                // element grows right and down; values are truncated and kept at 8
                                // or more.
                                draggingElem.w = Math.max(8, (int)(scaleStartW * factor));
                                draggingElem.h = Math.max(8, (int)(scaleStartH * factor));
                            }
                        }
                    }
                }
            }
            @Override public void mouseMoved(MouseEvent e) {
                // The last position is stored for later code; the cursor changes to a move cursor
                // over any hittable element.
                lastMousePos = e.getPoint();
                SceneElement hit = hitTest(e.getX(), e.getY());
                setCursor(hit != null
                    ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
                    : Cursor.getDefaultCursor());
                // Aggiorna hoverProgress per animazione smooth hover
                for (SceneElement el : elements) {
                    // Only UI_BUTTON elements get hover progress; it moves a quarter of the way to
                    // its target per mouse event: 0 becomes 0.25, then 0.4375.
                    if (el.type != SceneElement.ElementType.UI_BUTTON) continue;
                    // Only the single topmost hit counts as hovered, so overlapping buttons never
                    // both move towards 1 here.
                    boolean isHovered = (el == hit);
                    float cur = hoverProgress.getOrDefault(el.id, 0f);
                    float target = isHovered ? 1f : 0f;
                    // Lerp manuale: velocità 0.25 per evento → transizione smooth
                    hoverProgress.put(el.id, cur + (target - cur) * 0.25f);
                }
                // Live sync: se in sessione, broadcast posizione cursore scena.
                if (CollabIntegration.current() != null) {
                    // The cursor is sent in scene units so each peer can map it through its own
                    // camera.
                    double[] scn = screenToScene(e.getX(), e.getY());
                    CollabIntegration.current().broadcastSceneCursor(scn[0], scn[1]);
                }
            }
        });

        // ── Zoom con rotella ──────────────────────────────────────────────────
        addMouseWheelListener(e -> {
            // Each wheel notch multiplies zoom by 1.1 or 0.9, clamped to 0.1..10.
            double factor = e.getWheelRotation() < 0 ? 1.1 : 0.9;
            double[] sc = screenToScene(e.getX(), e.getY());
            zoom = Math.max(0.1, Math.min(10.0, zoom * factor));
            // The scene point under the mouse is taken before and after the zoom, and camX/camY
            // are shifted by the difference so that point stays under the cursor.
            double[] scAfter = screenToScene(e.getX(), e.getY());
            // Mantieni il punto sotto il cursore fisso
            camX += sc[0] - scAfter[0];
            // At a zoom limit both points are equal and the camera does not shift; no repaint is
            // requested here because the render timer repaints anyway.
            camY += sc[1] - scAfter[1];
        });
    }

    /** Applica la rubber-band del tasto destro come selezione. */
    private void applyRubberBandSelection() {
        // The band corners are put in order first, so dragging up or left works the same as down
        // or right.
        int x0 = Math.min(rubberX0, rubberX1);
        int x1 = Math.max(rubberX0, rubberX1);
        int y0 = Math.min(rubberY0, rubberY1);
        int y1 = Math.max(rubberY0, rubberY1);
        // The old selection is cleared completely, so a rubber band always replaces the selection
        // rather than adding to it.
        for (SceneElement e : selectedElements) e.selected = false;
        selectedElements.clear();
        selectedElement = null;
        for (SceneElement el : elements) {
            int[] sc = sceneToScreen(el.x, el.y);
            int sw = (int)(el.w * zoom);
            int sh = (int)(el.h * zoom);
            // Any overlap between an element's unrotated screen box and the band selects it; full
            // containment is not required.
            if (sc[0] < x1 && sc[0] + sw > x0 && sc[1] < y1 && sc[1] + sh > y0) {
                el.selected = true;
                selectedElements.add(el);
            }
        }
        // The primary element becomes the last match in list order, which is the topmost drawn of
        // the selected elements.
        selectedElement = selectedElements.isEmpty() ? null : selectedElements.get(selectedElements.size() - 1);
        // Unlike selectGroup, this passes the primary element to the single-selection callback
        // even when several elements match.
        if (onSelectionChanged != null) onSelectionChanged.accept(selectedElement);
        if (onMultiSelectionChanged != null) onMultiSelectionChanged.accept(new ArrayList<>(selectedElements));
    }

    // ── Caricamento scena da .vj ──────────────────────────────────────────────
    /**
     * Carica tutti gli elementi .vj da <root>/main/resources/vj/ (o <root>/resources/,
     * anche nel layout legacy senza vj/) e li aggiunge alla scena.
     * Ricostruisce anche la cache delle immagini.
     */
    public void loadSceneFromProject(File projectRoot) {
        // Uses only its argument as the root and does not store it, so autosave keeps using
        // whatever setProjectRoot set.
        if (projectRoot == null) return;
        File resDir;
        File mainRes = new File(projectRoot, "main/resources");
        // Prefers <root>/main/resources and falls back to <root>/resources; if neither exists the
        // method returns before anything is cleared.
        resDir = mainRes.exists() ? mainRes : new File(projectRoot, "resources");
        if (!resDir.exists()) return;

        File vjDir = new File(resDir, "vj");
        File assetsDir = new File(resDir, "assets");
        File legacyDir = resDir;

        // All scene state is reset before reading, so a failed or empty read leaves an empty
        // scene.
        elements.clear();
        selectedElement = null;
        selectedElements.clear();
        imgCache.clear();
        idCounter = 1;

        // .vj files are read from vj/ when it exists; otherwise straight from the resources
        // folder.
        File searchDir = vjDir.exists() ? vjDir : legacyDir;
        // listFiles returns null when the folder cannot be read; the scene then stays empty and no
        // camera is set up.
        File[] vjFiles = searchDir.listFiles(f -> f.getName().endsWith(".vj"));
        if (vjFiles == null) return;
        // Sorting by file name gives the same ids and the same order for equal layers on every
        // load, since the later layer sort keeps ties in order.
        java.util.Arrays.sort(vjFiles, java.util.Comparator.comparing(File::getName));

        for (File vjFile : vjFiles) {
            try {
                SceneElement el = SceneElement.fromVjFile(vjFile);
                // Ids are handed out fresh in load order instead of being read from the file.
                el.id = "elem_" + (idCounter++);
                if (el.imagePath != null && !el.imagePath.isEmpty()) {
                    // Stored asset references are resolved to absolute paths, so later paint and
                    // save code can use them directly.
                    File img = resolveAsset(el.imagePath, assetsDir, legacyDir);
                    if (img != null) {
                        el.imagePath = img.getAbsolutePath();
                        // A failed image read is ignored; the element keeps its path, has no cache
                        // entry, and paintElements then fills it with a grey placeholder.
                        try { imgCache.put(el.imagePath, javax.imageio.ImageIO.read(img)); } catch (Exception ignored) {}
                    }
                }
                if (el.texturePath != null && !el.texturePath.isEmpty()) {
                    File tex = resolveAsset(el.texturePath, assetsDir, legacyDir);
                    // A texture that cannot be found keeps its stored path unchanged.
                    if (tex != null) el.texturePath = tex.getAbsolutePath();
                }
                elements.add(el);
                File finalVjFile = vjFile;
                SceneElement finalEl = el;
                // Each element is written back to the file it came from, with the resolved
                // absolute paths, after the current event finishes.
                SwingUtilities.invokeLater(() -> finalEl.saveToVjFile(finalVjFile));
            } catch (Exception ex) {
                // A file that fails to parse is reported on standard error and skipped; the rest
                // still load.
                System.err.println(VJLang.t("diag.vj.load.error") + vjFile.getName());
            }
        }
        // Ripristina l'elemento camera se presente tra i caricati
        cameraElement = null;
        // The first loaded element flagged as camera becomes the scene camera.
        for (SceneElement el : elements) {
            if (el.isCamera) { cameraElement = el; break; }
        }
        // Without a loaded camera a default one is created; that one is not added to elements, so
        // hit testing and drawing handle it separately.
        if (cameraElement == null) getOrCreateCamera();
        // Sorting last puts the whole list in layer order before the first paint.
        sortByLayer();
        markDirty();
    }
    /** Crea (se mancante) l'elemento camera e lo restituisce. */
    public SceneElement getOrCreateCamera() {
        // The default camera has id "__camera__", is centred on the scene origin, uses the 800×580
        // reference frame and cameraSize 100, which hitTest and paintCameraRect read as 100%.
        if (cameraElement == null) {
            // Dimensioni di riferimento 800×580
            cameraElement = new SceneElement("__camera__", "Camera",
                SceneElement.ElementType.CAMERA, 0, 0);
            cameraElement.isCamera = true;
            cameraElement.w = 800;
            cameraElement.h = 580;
            cameraElement.cameraSize = 100;
            cameraElement.cameraIllum = 100;
        }
        return cameraElement;
    }

    /**
     * Returns the absolute path itself when it exists; otherwise looks up only its file name in
     * assets, then in the fallback folder, and returns null when neither has it.
     */
    private File resolveAsset(String nameOrPath, File assetsDir, File fallback) {
        // Path assoluto completo: usa direttamente
        File f = new File(nameOrPath);
        if (f.isAbsolute() && f.exists()) return f;
        // Cerca nei path relativi con priorità assets prima, fallback (legacy root) dopo
        File inAssets = new File(assetsDir, f.getName());
        // Example: a missing stored path of /old/pic.png is looked for as assets/pic.png and then
        // as pic.png in the fallback folder.
        if (inAssets.exists()) return inAssets;
        File inFallback = new File(fallback, f.getName());
        if (inFallback.exists()) return inFallback;
        return null;
    }

    /** Aggiunge un elemento già costruito (es. pulsante UI) alla scena. */
    public void addElementDirectly(SceneElement el) {
        // The element is added as given: no id is assigned and nothing is saved, so the caller
        // must set these up.
        elements.add(el);
        selectElement(el);
        if (onElementCreated != null) onElementCreated.accept(el);
    }

    // ── Tastiera (WASD) ───────────────────────────────────────────────────────
    private void setupKeyListeners() {
        // keyPressed tests the bindings in order, and the first match that returns ends the
        // handling: delete, copy, paste, go-to, reload.
        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                // The key is recorded before any binding check, so the camera timer sees it even
                // when it also triggers an action.
                keysDown.add(e.getKeyCode());
                KeyStroke pressed = KeyStroke.getKeyStrokeForEvent(e);
                // Cancella tutti gli elementi selezionati
                if (VJKeyBindings.matches(VJKeyBindings.Action.DELETE_ELEMENT, pressed)) {
                    // Deletion walks a copy because deleteElement can change the selection during
                    // the loop.
                    List<SceneElement> toDelete = new ArrayList<>(selectedElements);
                    for (SceneElement el : toDelete) deleteElement(el);
                    return;
                }
                boolean ctrl = (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0;
                // Copia selezione (supporta multi-selezione)
                if (VJKeyBindings.matches(VJKeyBindings.Action.COPY, pressed)
                        && !selectedElements.isEmpty()) {
                    // The clipboard holds the elements themselves, so a paste copies their state
                    // at paste time, including edits made after the copy.
                    clipboard.clear();
                    clipboard.addAll(selectedElements);
                    return;
                }
                // Incolla centrato sulla posizione camera
                if (VJKeyBindings.matches(VJKeyBindings.Action.PASTE, pressed)
                        && !clipboard.isEmpty()) {
                    // Calcola il centro della clipboard
                    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
                    // The bounding box of the clipboard elements is used to centre the pasted
                    // group.
                    double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
                    for (SceneElement src : clipboard) {
                        minX = Math.min(minX, src.x);
                        minY = Math.min(minY, src.y);
                        maxX = Math.max(maxX, src.x + src.w);
                        maxY = Math.max(maxY, src.y + src.h);
                    }
                    // Incolla centrato alla posizione camera
                    double dx = camX - (minX + maxX) / 2.0;
                    // The offset moves the box centre onto the camera centre: a box from x 0 to
                    // 100 with camX 500 gives dx = 500 - 50 = 450.
                    double dy = camY - (minY + maxY) / 2.0;
                    List<SceneElement> pasted = new ArrayList<>();
                    for (SceneElement src : clipboard) {
                        // Each paste makes new copies with new ids and names, so pasting twice
                        // gives two separate groups.
                        SceneElement copy = cloneElementAt(src, src.x + dx, src.y + dy);
                        elements.add(copy);
                        pasted.add(copy);
                        autoSaveElement(copy);
                        if (onElementCreated != null) onElementCreated.accept(copy);
                    }
                    // The pasted copies become the selection, ready to be moved together.
                    selectGroup(pasted);
                    return;
                }
                // Vai a coordinate
                if (VJKeyBindings.matches(VJKeyBindings.Action.GOTO_COORDS, pressed)) {
                    showGoToDialog();
                }
                // Reload scene — riallinea la scena rispetto agli asset su disco.
                if (VJKeyBindings.matches(VJKeyBindings.Action.RELOAD_SCENE, pressed)) {
                    // Reload works only with a project root set and notifies the selection
                    // listener with null because the selection was cleared.
                    if (projectRoot != null) {
                        loadSceneFromProject(projectRoot);
                        if (onSelectionChanged != null) onSelectionChanged.accept(null);
                    }
                    return;
                }
            }
            @Override public void keyReleased(KeyEvent e) {
                keysDown.remove(e.getKeyCode());
            }
        });

        wasdTimer = new Timer(16, e -> {
            // Speed is 6 screen pixels per tick turned into scene units: at zoom 2 the camera
            // moves 3 units per tick, about 360 units per second at 60 ticks.
            double speed = 6.0 / zoom;
            // Binding WASD configurabile con fallback freccie hardcoded.
            int upCode    = VJKeyBindings.get(VJKeyBindings.Action.CAM_UP).getKeyCode();
            // Bindings are read on every tick, so a changed binding takes effect at once; the
            // arrow keys work alongside them.
            int downCode  = VJKeyBindings.get(VJKeyBindings.Action.CAM_DOWN).getKeyCode();
            int leftCode  = VJKeyBindings.get(VJKeyBindings.Action.CAM_LEFT).getKeyCode();
            int rightCode = VJKeyBindings.get(VJKeyBindings.Action.CAM_RIGHT).getKeyCode();
            if (keysDown.contains(leftCode)  || keysDown.contains(KeyEvent.VK_LEFT))  camX -= speed;
            if (keysDown.contains(rightCode) || keysDown.contains(KeyEvent.VK_RIGHT)) camX += speed;
            if (keysDown.contains(upCode)    || keysDown.contains(KeyEvent.VK_UP))    camY -= speed;
            if (keysDown.contains(downCode)  || keysDown.contains(KeyEvent.VK_DOWN))  camY += speed;
            // Any held key triggers a repaint, not just the movement keys.
            if (!keysDown.isEmpty()) markDirty();
        });
        wasdTimer.start();
    }

    /**
     * [Ctrl+H] Dialog interattiva: inserisci X e Y in coordinate scena
     * e la camera si muove lì.
     */
    public void showGoToDialog() {
        // The fields start with the current camera position.
        JPanel panel = new JPanel(new GridLayout(2, 2, 8, 6));
        panel.setBackground(new Color(29, 29, 28));

        JTextField xField = new JTextField(String.format("%.1f", camX));
        JTextField yField = new JTextField(String.format("%.1f", camY));
        Color fg = new Color(231, 217, 189);
        for (JTextField f : new JTextField[]{xField, yField}) {
            f.setBackground(new Color(41, 40, 39));
            f.setForeground(fg);
            f.setCaretColor(fg);
            f.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(82, 81, 78)),
                BorderFactory.createEmptyBorder(3, 6, 3, 6)));
        }
        JLabel xl = new JLabel("Scene X:"); xl.setForeground(fg);
        JLabel yl = new JLabel("Scene Y:"); yl.setForeground(fg);
        panel.add(xl); panel.add(xField);
        panel.add(yl); panel.add(yField);

        int result = JOptionPane.showConfirmDialog(this, panel,
            "Go to Coordinates  [Ctrl+H]",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result == JOptionPane.OK_OPTION) {
            // Each axis is parsed on its own; text that does not parse leaves that axis unchanged.
            try { camX = Double.parseDouble(xField.getText().trim()); } catch (Exception ignored) {}
            try { camY = Double.parseDouble(yField.getText().trim()); } catch (Exception ignored) {}
            markDirty();
        }
    }

    /** Centra la camera su un elemento specifico. */
    public void centerOnElement(SceneElement el) {
        // Centres on the unrotated box centre; the element must be non-null since its fields are
        // read directly.
        camX = el.x + el.w / 2.0;
        camY = el.y + el.h / 2.0;
        markDirty();
    }

    /** Seleziona un elemento da fuori. */
    public void selectElementPublic(SceneElement el) {
        // Same selection path as a click, including listener and collaboration notifications.
        selectElement(el);
        markDirty();
    }

    // ── Render loop ────────────────────────────────────────────────────────────
    private void startRenderLoop() {
        // Repaints about every 16 ms whether or not anything changed; Swing merges repaint
        // requests, so extra markDirty calls add no extra paints.
        new Timer(16, e -> {
            fpsCounter++;
            long now = System.currentTimeMillis();
            // Every 1000 ms the tick count becomes fps and counting starts over.
            if (now - fpsTimer >= 1000) {
                fps = fpsCounter;
                fpsCounter = 0;
                fpsTimer = now;
            }
            repaint();
        }).start();
    }

    /**
     * Only asks for a repaint; the render timer would repaint within a frame anyway.
     */
    private void markDirty() { repaint(); }

    // ── Coordinate ────────────────────────────────────────────────────────────
    private int[] sceneToScreen(double sx, double sy) {
        // The scene point camX/camY maps to the panel centre: with an 800×600 panel, camera (100,
        // 50) and zoom 2, scene (110, 60) gives (10*2 + 400, 10*2 + 300) = (420, 320).
        int cx = getWidth()  / 2;
        int cy = getHeight() / 2;
        // The (int) cast truncates toward zero, so small sub-pixel offsets are dropped.
        int px = (int)((sx - camX) * zoom + cx);
        int py = (int)((sy - camY) * zoom + cy);
        return new int[]{px, py};
    }

    private double[] screenToScene(int px, int py) {
        int cx = getWidth()  / 2;
        int cy = getHeight() / 2;
        // Exact inverse of sceneToScreen in doubles, so screen points map back without rounding.
        double sx = (px - cx) / zoom + camX;
        double sy = (py - cy) / zoom + camY;
        return new double[]{sx, sy};
    }

    // ── Pan ───────────────────────────────────────────────────────────────────
    private void startPan(int x, int y) {
        // Stores the start mouse and camera positions that doPan measures from, and switches to
        // the move cursor.
        panning   = true;
        panStartX = x; panStartY = y;
        camStartX = camX; camStartY = camY;
        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    }

    private void doPan(int x, int y) {
        // The camera moves against the mouse in scene units: dragging 100 px right at zoom 2
        // lowers camX by 50, so the scene follows the cursor.
        camX = camStartX - (x - panStartX) / zoom;
        camY = camStartY - (y - panStartY) / zoom;
    }

    // ── Gizmo helpers ─────────────────────────────────────────────────────────
    /** Posizione del gizmo in coordinate schermo (centrato sull'elemento selezionato). */
    private int[] gizmoCenterScreen() {
        // Uses the unrotated box centre, which is also the point rotation turns around, so the
        // gizmo stays put when the element is rotated.
        if (selectedElement == null) return null;
        int[] sc = sceneToScreen(selectedElement.x, selectedElement.y);
        int sw = (int)(selectedElement.w * zoom);
        int sh = (int)(selectedElement.h * zoom);
        return new int[]{sc[0] + sw/2, sc[1] + sh/2};
    }

    /** Raggio del cerchio del gizmo rotate — scalato in base alla dimensione dell'oggetto. */
    private double ringRadius() {
        // Half the larger on-screen side plus 26 px, so the ring clears the element: 100×60 at
        // zoom 1 gives 50 + 26 = 76.
        if (selectedElement == null) return 40;
        int sw = (int)(selectedElement.w * zoom);
        int sh = (int)(selectedElement.h * zoom);
        return Math.max(sw, sh) / 2.0 + 26;
    }

    private static double dist(int x1, int y1, int x2, int y2) {
        return Math.hypot(x1 - x2, y1 - y2);
    }

    /** Distanza punto → segmento (x1,y1)-(x2,y2). */
    private static boolean nearSeg(int px,int py,int x1,int y1,int x2,int y2,double tol) {
        // The point is projected onto the segment with t clamped to [0, 1], so it is measured to
        // the nearest endpoint when it lies beyond either end.
        double dx = x2-x1, dy = y2-y1;
        double len2 = dx*dx + dy*dy;
        // A segment shorter than one pixel is treated as a point.
        if (len2 < 1) return dist(px,py,x1,y1) <= tol;
        double t = ((px-x1)*dx + (py-y1)*dy) / len2;
        t = Math.max(0, Math.min(1, t));
        // Example: segment (0,0)-(70,0) and point (35,5) give t = 0.5, nearest point (35,0),
        // distance 5, which is within a tolerance of 6.
        double lx = x1 + t*dx, ly = y1 + t*dy;
        return dist(px,py,(int)lx,(int)ly) <= tol;
    }

    /** Restituisce l'handle del gizmo sotto il punto mouse, oppure NONE. */
    private GizmoHandle pickGizmoHandle(int px, int py) {
        if (selectedElement == null) return GizmoHandle.NONE;
        int[] c = gizmoCenterScreen();
        if (c == null) return GizmoHandle.NONE;
        int cx = c[0], cy = c[1];
        // Arrow-style cases do not fall through, so each mode tests only its own handles; SELECT
        // and ERASER reach NONE.
        switch (toolMode) {
            case MOVE -> {
                // Frecce: X verso destra (+L, 0), Y verso il basso (0, +L)
                int xhx = cx + GIZMO_ARM_LEN, xhy = cy;
                int yhx = cx, yhy = cy + GIZMO_ARM_LEN;
                // The centre square is tested first, so near the centre, where both arms begin,
                // free XY movement wins over a single axis.
                if (dist(px, py, cx, cy) <= GIZMO_HIT_R) return GizmoHandle.MOVE_XY;
                // An axis is grabbed by its end knob or anywhere within 6 px of its shaft.
                if (dist(px, py, xhx, xhy) <= GIZMO_HIT_R || nearSeg(px,py,cx,cy,xhx,xhy,6)) return GizmoHandle.MOVE_X;
                if (dist(px, py, yhx, yhy) <= GIZMO_HIT_R || nearSeg(px,py,cx,cy,yhx,yhy,6)) return GizmoHandle.MOVE_Y;
            }
            case ROTATE -> {
                // Anello adattivo al selezionato.
                double r = ringRadius();
                double d = dist(px, py, cx, cy);
                // The ring is grabbed anywhere within 9 px of its circle, inside or outside.
                if (Math.abs(d - r) <= GIZMO_HIT_R) return GizmoHandle.ROTATE;
            }
            case SCALE -> {
                // Due frecce + angolo diagonale come handle XY (scala uniforme).
                int xhx = cx + GIZMO_ARM_LEN, xhy = cy;
                int yhx = cx, yhy = cy + GIZMO_ARM_LEN;
                // The diamond sits at 0.7 of the arm length on both axes, 49 px right and down,
                // and is tested before the arms so it wins where they come close.
                int dhx = cx + (int)(GIZMO_ARM_LEN * 0.7), dhy = cy + (int)(GIZMO_ARM_LEN * 0.7);
                if (dist(px, py, dhx, dhy) <= GIZMO_HIT_R) return GizmoHandle.SCALE_XY;
                if (dist(px, py, xhx, xhy) <= GIZMO_HIT_R || nearSeg(px,py,cx,cy,xhx,xhy,6)) return GizmoHandle.SCALE_X;
                if (dist(px, py, yhx, yhy) <= GIZMO_HIT_R || nearSeg(px,py,cx,cy,yhx,yhy,6)) return GizmoHandle.SCALE_Y;
            }
            default -> {}
        }
        return GizmoHandle.NONE;
    }

    /** Applica la trasformazione in base allo stato iniziale (gizmoStart*) e all'handle attivo. */
    private void handleGizmoDrag(MouseEvent e) {
        // If the selection vanished during the drag the handle is dropped instead of acting on
        // null.
        if (selectedElement == null) { activeGizmoHandle = GizmoHandle.NONE; return; }
        double[] sc = screenToScene(e.getX(), e.getY());
        // Total mouse travel since the handle was grabbed, in scene units.
        double dxScene = sc[0] - gizmoStartMouseSceneX;
        double dyScene = sc[1] - gizmoStartMouseSceneY;
        switch (activeGizmoHandle) {
            case MOVE_X -> {
                // The new position is start plus travel; the other selected elements then get the
                // change from the previous event, so they keep their layout.
                double nx = gizmoStartElX + dxScene;
                if (snapToGrid) nx = Math.round(nx / GRID_SIZE) * GRID_SIZE;
                double dx = nx - selectedElement.x;
                selectedElement.x = nx;
                for (SceneElement other : selectedElements)
                    if (other != selectedElement) other.x += dx;
            }
            case MOVE_Y -> {
                double ny = gizmoStartElY + dyScene;
                if (snapToGrid) ny = Math.round(ny / GRID_SIZE) * GRID_SIZE;
                double dy = ny - selectedElement.y;
                selectedElement.y = ny;
                for (SceneElement other : selectedElements)
                    if (other != selectedElement) other.y += dy;
            }
            case MOVE_XY -> {
                double nx = gizmoStartElX + dxScene;
                double ny = gizmoStartElY + dyScene;
                if (snapToGrid) {
                    nx = Math.round(nx / GRID_SIZE) * GRID_SIZE;
                    ny = Math.round(ny / GRID_SIZE) * GRID_SIZE;
                }
                double dx = nx - selectedElement.x;
                double dy = ny - selectedElement.y;
                selectedElement.x = nx;
                selectedElement.y = ny;
                for (SceneElement other : selectedElements)
                    if (other != selectedElement) { other.x += dx; other.y += dy; }
            }
            // The centre does not move during a rotate drag because only rotation changes, so
            // using the current centre matches the start.
            case ROTATE -> {
                double cx = selectedElement.x + selectedElement.w/2.0;
                double cy = selectedElement.y + selectedElement.h/2.0;
                double ang = Math.toDegrees(Math.atan2(sc[1]-cy, sc[0]-cx));
                // Example: start rotation 10, start mouse angle 0, current angle 45 gives 10 + 45
                // = 55.
                double newRot = gizmoStartElRot + (ang - gizmoStartAngle);
                // The other selected elements receive this per-event change, so each turns about
                // its own centre rather than the primary's.
                double deltaRot = newRot - selectedElement.rotation;
                selectedElement.rotation = newRot;
                // Applica lo stesso incremento di rotazione agli altri elementi selezionati.
                for (SceneElement other : selectedElements) {
                    if (other != selectedElement) other.rotation += deltaRot;
                }
            }
            case SCALE_X -> {
                // Width grows by the travel relative to the start width: start width 100 dragged
                // 50 units right gives factor 1.5 and width 150; width never drops below 8.
                double factor = 1.0 + dxScene / Math.max(1, gizmoStartElW);
                selectedElement.w = Math.max(8, (int)(gizmoStartElW * factor));
                // While the previous factor is at or below 1e-4 the others are left unchanged,
                // which avoids dividing by zero or a negative value.
                if (groupScaleLastFactor > 1e-4) {
                    // The others are scaled by the change since the last event, so their total
                    // scale follows the factor: 1.2 then 1.5 multiplies them by 1.5 / 1.2 = 1.25,
                    // reaching 1.5 overall.
                    double frameFactor = factor / groupScaleLastFactor;
                    for (SceneElement other : selectedElements)
                        if (other != selectedElement)
                            other.w = Math.max(8, (int)Math.round(other.w * frameFactor));
                }
                groupScaleLastFactor = factor;
            }
            case SCALE_Y -> {
                // Same scheme as SCALE_X applied to height and the vertical travel.
                double factor = 1.0 + dyScene / Math.max(1, gizmoStartElH);
                selectedElement.h = Math.max(8, (int)(gizmoStartElH * factor));
                if (groupScaleLastFactor > 1e-4) {
                    double frameFactor = factor / groupScaleLastFactor;
                    for (SceneElement other : selectedElements)
                        if (other != selectedElement)
                            other.h = Math.max(8, (int)Math.round(other.h * frameFactor));
                }
                groupScaleLastFactor = factor;
            }
            case SCALE_XY -> {
                // Scala uniforme: rapporto distanze mouse→centro elemento
                double cx = gizmoStartElX + gizmoStartElW/2.0;
                // Uniform scale compares the mouse distance from the element's start centre now
                // and at press time.
                double cy = gizmoStartElY + gizmoStartElH/2.0;
                double d0 = Math.hypot(gizmoStartMouseSceneX - cx, gizmoStartMouseSceneY - cy);
                double d1 = Math.hypot(sc[0] - cx, sc[1] - cy);
                // Grabbing within one scene unit of the centre would give an unstable ratio, so
                // nothing changes then.
                if (d0 > 1) {
                    // Example: grabbed 70 units from the centre and now 105 units away gives
                    // factor 1.5 for both width and height.
                    double factor = d1 / d0;
                    selectedElement.w = Math.max(8, (int)(gizmoStartElW * factor));
                    selectedElement.h = Math.max(8, (int)(gizmoStartElH * factor));
                    if (groupScaleLastFactor > 1e-4) {
                        double frameFactor = factor / groupScaleLastFactor;
                        for (SceneElement other : selectedElements)
                            if (other != selectedElement) {
                                other.w = Math.max(8, (int)Math.round(other.w * frameFactor));
                                other.h = Math.max(8, (int)Math.round(other.h * frameFactor));
                            }
                    }
                    groupScaleLastFactor = factor;
                }
            }
            default -> {}
        }
        // The handle drag repaints itself because it returns before the end of mouseDragged.
        markDirty();
    }

    /** Aggiunge un tratto di gomma all'elemento alla posizione scena (sceneX/Y). */
    private void addEraseMark(SceneElement el, double sceneX, double sceneY) {
        if (el == null) return;
        // A missing list is created on first use, so a first mark on a fresh element works.
        if (el.eraseMarks == null) el.eraseMarks = new ArrayList<>();
        // The point is turned by minus the element rotation around its centre and stored relative
        // to the top-left, so the mark stays on the same spot of the shape as it rotates.
        double ecx = el.x + el.w / 2.0, ecy = el.y + el.h / 2.0;
        double rad = -Math.toRadians(el.rotation);
        double rx = sceneX - ecx, ry = sceneY - ecy;
        // Example: a 100×100 element at (0,0) rotated 90°, erased at scene (50, 0), gives rel (0,
        // -50) and local offset (0, 50), the left middle, which a 90° turn carries to the top
        // middle.
        double dx = ecx + rx * Math.cos(rad) - ry * Math.sin(rad) - el.x;
        double dy = ecy + rx * Math.sin(rad) + ry * Math.cos(rad) - el.y;
        // Shape and size are copied into the mark, so later changes to the eraser settings do not
        // change existing marks.
        el.eraseMarks.add(new SceneElement.EraseMark(eraserShape, dx, dy, eraserSize));
        // Non salvo su disco a ogni tratto di gomma per performance;
        // il salvataggio avviene al rilascio del mouse.
        markDirty();
    }

    // ── Hit test ──────────────────────────────────────────────────────────────
    /**
     * Trova l'elemento sotto il punto schermo. Gli elementi vengono esaminati
     * dall'ultimo al primo, così vince quello disegnato più in alto; il
     * rettangolo della camera solo dopo.
     */
    private SceneElement hitTest(int px, int py) {
        // Checked from the end of the list to the start, which is the reverse of paint order, so
        // the topmost drawn element wins.
        for (int i = elements.size() - 1; i >= 0; i--) {
            SceneElement el = elements.get(i);
            // A camera loaded from _camera.vj is in the list too; its frame is tested below.
            if (el.isCamera) continue;
            int[] sc = sceneToScreen(el.x, el.y);
            int sw = (int)(el.w * zoom);
            int sh = (int)(el.h * zoom);
            // Applichiamo la trasformazione INVERSA della rotazione per ottenere
            // le coordinate nello spazio dell'elemento non ruotato, così il
            // rettangolo di hit si muove solidale all'immagine ruotata.
            double testX = px;
            double testY = py;
            // The mouse point is rotated back around the element's screen centre so a plain box
            // test matches the rotated drawing.
            if (el.rotation != 0) {
                double cx = sc[0] + sw / 2.0;
                double cy = sc[1] + sh / 2.0;
                double rad = -Math.toRadians(el.rotation);
                double dx = px - cx, dy = py - cy;
                // Example: box (100,100)-(200,140), rotation 90°, centre (150,120); the point
                // (150,160) maps to (190,120), inside, because the long axis now runs vertically.
                testX = cx + dx * Math.cos(rad) - dy * Math.sin(rad);
                testY = cy + dx * Math.sin(rad) + dy * Math.cos(rad);
            }
            // Only the box is tested, so clicks on the empty corners of a circle or triangle, or
            // inside erased holes, still hit the element.
            if (testX >= sc[0] && testX <= sc[0] + sw
             && testY >= sc[1] && testY <= sc[1] + sh) {
                return el;
            }
        }
        // Camera: controllata dopo gli elementi. Forma rettangolare scalata da cameraSize.
        if (cameraElement != null) {
            // The camera box is the 800×580 reference scaled by cameraSize percent and centred on
            // the camera's x/y; 50 gives 400×290. Camera rotation is not applied to this test.
            int camW = cameraElement.cameraSize * 800 / 100;
            int camH = cameraElement.cameraSize * 580 / 100;
            int[] sc = sceneToScreen(cameraElement.x - camW / 2.0, cameraElement.y - camH / 2.0);
            int sw = (int)(camW * zoom);
            int sh = (int)(camH * zoom);
            if (px >= sc[0] && px <= sc[0] + sw && py >= sc[1] && py <= sc[1] + sh) return cameraElement;
        }
        return null;
    }

    // ── Context menu ──────────────────────────────────────────────────────────
    private void showContextMenu(int px, int py, SceneElement hit) {
        JPopupMenu menu = buildMenu();

        // Positions are screen coordinates captured now; the create actions convert them to scene
        // units only when an item is chosen.
        if (hit == null) {
            addMenuSection(menu, "CREATE");
            addMI(menu, "⬛  New Cube",      () -> createElement(SceneElement.ElementType.CUBE,      px, py));
            addMI(menu, "⬤  New Circle",    () -> createElement(SceneElement.ElementType.CIRCLE,    px, py));
            addMI(menu, "▲  New Triangle",  () -> createElement(SceneElement.ElementType.TRIANGLE,  px, py));
            addMI(menu, "🖼  Load Image...", () -> createImageElement(px, py));
            menu.addSeparator();
            addMI(menu, "⌖  Reset Camera",  this::resetCamera);
            addMI(menu, "⌖  Fit All",       this::fitAll);
        } else {
            addMenuSection(menu, hit.name.toUpperCase());
            addMI(menu, "✏  Rename",    () -> renameElement(hit));
            addMI(menu, "⧉  Duplicate", () -> duplicateElement(hit));
            // The reset entry appears only when the element actually has erase marks.
            if (hit.eraseMarks != null && !hit.eraseMarks.isEmpty())
                addMI(menu, "🧹  Reset gomma", () -> clearEraseMarks(hit));
            menu.addSeparator();
            addMI(menu, "ℹ  Info",      () -> showElementInfo(hit));
            menu.addSeparator();
            addMI(menu, "🗑  Delete",   () -> deleteElement(hit));
        }

        // Shown at the press point relative to this panel.
        menu.show(this, px, py);
    }

    private JPopupMenu buildMenu() {
        JPopupMenu m = new JPopupMenu();
        m.setBackground(new Color(29, 29, 28));
        m.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(64, 63, 61), 1),
            BorderFactory.createEmptyBorder(4, 0, 4, 0)
        ));
        return m;
    }

    private void addMenuSection(JPopupMenu menu, String label) {
        // Section headers are plain labels, so they cannot be picked as actions.
        JLabel l = new JLabel("  " + label);
        l.setFont(new Font("Monospaced", Font.BOLD, 9));
        l.setForeground(new Color(100, 98, 95));
        l.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        menu.add(l);
    }

    private void addMI(JPopupMenu menu, String text, Runnable action) {
        JMenuItem mi = new JMenuItem(text);
        mi.setBackground(new Color(29, 29, 28));
        mi.setForeground(new Color(214, 213, 211));
        mi.setFont(new Font("Arial", Font.PLAIN, 13));
        mi.setBorder(BorderFactory.createEmptyBorder(6, 16, 6, 32));
        // Each item just runs its action on the event thread; the menu closes as usual for a menu
        // item.
        mi.addActionListener(e -> action.run());
        menu.add(mi);
    }

    // ── Operazioni su elementi ────────────────────────────────────────────────
    private void createElement(SceneElement.ElementType type, int px, int py) {
        // The new element's top-left corner is placed at the clicked scene point.
        double[] sc = screenToScene(px, py);
        // The post-increment takes the current counter for the id and advances it for the next
        // element.
        String id   = "elem_" + (idCounter++);
        // generateDuplicateName produce "cube_1", "cube_2"…
        String base = type.name().toLowerCase();
        // A type such as CUBE gives base "cube" and the first free number, for example "cube_1".
        String name = generateDuplicateName(base);
        SceneElement el = new SceneElement(id, name, type, sc[0], sc[1]);
        // Colore a rotazione da una palette fissa
        Color[] palette = {
            new Color(99,102,241), new Color(139,92,246), new Color(34,197,94),
            new Color(245,158,11), new Color(239,68,68),  new Color(59,130,246)
        };
        // The colour cycles by current element count: with 7 elements, 7 % 6 = 1 picks the second
        // colour.
        el.color = palette[elements.size() % palette.length];
        elements.add(el);
        selectElement(el);
        // Saved straight away so the new element has a .vj file even if never moved.
        autoSaveElement(el);   // salva .vj + immagine su disco
        if (onElementCreated != null) onElementCreated.accept(el);
    }

    private void createImageElement(int px, int py) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Select Image");
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
            "Images", "png", "jpg", "jpeg", "gif", "bmp"));
        // Cancelling the chooser returns before any id is used up.
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f  = fc.getSelectedFile();
        double[] sc = screenToScene(px, py);
        String id   = "elem_" + (idCounter++);
        // The id takes the counter before increment and the name the value after it: with the
        // counter at 5 the id is elem_5 and a file photo.png gives the name photo_6.
        String name = f.getName().replaceFirst("\\.[^.]+$", "") + "_" + idCounter;
        SceneElement el = new SceneElement(id, name, SceneElement.ElementType.IMAGE, sc[0], sc[1]);
        el.imagePath = f.getAbsolutePath();
        // Read failures are ignored; the element still appears and paints as a grey placeholder.
        try { imgCache.put(el.imagePath, ImageIO.read(f)); } catch (Exception ignored) {}
        elements.add(el);
        selectElement(el);
        autoSaveElement(el);   // salva .vj + immagine su disco
        if (onElementCreated != null) onElementCreated.accept(el);
    }

    public BufferedImage getImageFromCache(String path) {
        // Keys are absolute paths as stored in imagePath or texturePath.
        return imgCache.get(path);
    }

    public void putImageInCache(String path, BufferedImage img) {
        // Null paths or images are ignored so the cache never holds a null key.
        if (path != null && img != null) imgCache.put(path, img);
    }

    private void deleteElement(SceneElement el) {
        // The element leaves the list, but the selection is cleared only when it is the primary
        // element.
        elements.remove(el);
        if (selectedElement == el) selectElement(null);
        // Cancella il .vj su disco
        if (projectRoot != null) {
            // Cancella .vj esplicito se noto
            if (el.vjFilePath != null) {
                // The file the element was loaded from or saved to is deleted first, and a
                // collaboration peer is told about that deletion only.
                File f = new File(el.vjFilePath);
                if (f.exists()) {
                    f.delete();
                    if (CollabIntegration.current() != null) {
                        CollabIntegration.current().broadcastFileDeleted(f);
                    }
                }
            }
            // Cancella anche .vj tramite nome canonico (fallback)
            File resDir = new File(projectRoot, "main/resources");
            // Same resources folder rule as getResourcesDir, but nothing is created when it is
            // missing.
            if (!resDir.exists()) resDir = new File(projectRoot, "resources");
            File vjDir  = new File(resDir, "vj");
            String safeName = sanitize(el.name);
            File vjFile = new File(vjDir, safeName + ".vj");
            // Both file names autoSaveElement can choose, name.vj and name_id.vj, are also removed
            // when present.
            if (vjFile.exists()) vjFile.delete();
            // Cancella per nome_id in caso di colisione
            File vjFileId = new File(vjDir, safeName + "_" + sanitize(el.id) + ".vj");
            if (vjFileId.exists()) vjFileId.delete();
        }
        // The deletion callback fires even without a project root.
        if (onElementDeleted != null) onElementDeleted.accept(el);
    }

    /**
     * Salva su disco il .vj dell'elemento e copia immagine/texture nella cartella assets/.
     * Aggiorna el.imagePath e el.texturePath mirando ai file copiati.
     * Viene chiamata automaticamente dopo ogni modifica (creazione, spostamento, ecc.).
     */
    public void autoSaveElement(SceneElement el) {
        // Without a project root nothing is written, so elements live only in memory.
        if (projectRoot == null) return;
        File vjDir = getVjDir();
        // Both folder lookups create their folder when missing.
        File assetsDir = getAssetsDir();

        // 1. Copia l'immagine sorgente in assets/ se non già lì
        if (el.type == SceneElement.ElementType.IMAGE && el.imagePath != null) {
            File srcImg = new File(el.imagePath);
            // The copy runs only for a source outside assets/, so after the first save imagePath
            // points into assets and later saves skip this step.
            if (srcImg.exists() && !srcImg.getParentFile().equals(assetsDir)) {
                // The copy is named after the element and re-encoded as PNG whatever the source
                // format; a file ImageIO cannot decode is copied byte for byte under that name.
                String imgName = sanitize(el.name) + ".png";
                File dstImg = new File(assetsDir, imgName);
                try {
                    BufferedImage bimg = imgCache.get(el.imagePath);
                    if (bimg == null) bimg = ImageIO.read(srcImg);
                    if (bimg != null) {
                        ImageIO.write(bimg, "png", dstImg);
                    } else {
                        Files.copy(srcImg.toPath(), dstImg.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    }
                    // The element and the cache switch to the copied file; in the byte-copy case
                    // the cache entry is null, so paint shows the placeholder.
                    el.imagePath = dstImg.getAbsolutePath();
                    imgCache.put(el.imagePath, bimg);
                    // Broadcast dell'asset file (immagine)
                    if (CollabIntegration.current() != null) {
                        CollabIntegration.current().broadcastNewAssetFile(dstImg);
                    }
                } catch (Exception ignored) {}
            }
        }

        // 1b. Elemento camera → scrivi _camera.vj e broadcast come file di scena
        if (el.isCamera) {
            // The camera always saves to _camera.vj in vj/ and returns here, so the texture step
            // and the name-based file choice below never run for it.
            File camFile = new File(getVjDir(), "_camera.vj");
            el.saveToVjFile(camFile);
            if (CollabIntegration.current() != null)
                CollabIntegration.current().broadcastSceneElementFile(camFile);
            return;
        }

        // 1c. Copia texture in assets/ e aggiorna texturePath
        if (el.texturePath != null) {
            File srcTex = new File(el.texturePath);
            // Same rule as for images: only textures outside assets/ are copied, as
            // <name>_tex.png.
            if (srcTex.exists() && !srcTex.getParentFile().equals(assetsDir)) {
                String texName = sanitize(el.name) + "_tex.png";
                File dstTex = new File(assetsDir, texName);
                try {
                    BufferedImage bimg = ImageIO.read(srcTex);
                    if (bimg != null) ImageIO.write(bimg, "png", dstTex);
                    else Files.copy(srcTex.toPath(), dstTex.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                    el.texturePath = dstTex.getAbsolutePath();
                    if (CollabIntegration.current() != null)
                        CollabIntegration.current().broadcastNewAssetFile(dstTex);
                } catch (Exception ignored) {}
            }
        }

        // 2. Salva il .vj
        File vjFile;
        // An element that knows its file keeps writing there, even after a rename.
        if (el.vjFilePath != null) {
            vjFile = new File(el.vjFilePath);
        } else {
            // Otherwise the file is named after the element; if that file belongs to an element
            // with another name, or cannot be read, the id is appended: names "a b" and "a_b" both
            // sanitize to "a_b", so the second becomes "a_b_elem_7.vj".
            vjFile = new File(vjDir, sanitize(el.name) + ".vj");
            // Se file già occupato da altro elemento (nome duplicato), aggiungi ID
            if (vjFile.exists()) {
                try {
                    SceneElement existing = SceneElement.fromVjFile(vjFile);
                    if (!existing.name.equals(el.name))
                        vjFile = new File(vjDir, sanitize(el.name) + "_" + sanitize(el.id) + ".vj");
                } catch (Exception ignored) {
                    vjFile = new File(vjDir, sanitize(el.name) + "_" + sanitize(el.id) + ".vj");
                }
            }
        }
        // All earlier steps have already updated imagePath and texturePath, so the saved file
        // refers to the copies in assets/.
        el.saveToVjFile(vjFile);
        // Broadcast del .vj se in sessione collab
        if (CollabIntegration.current() != null) {
            CollabIntegration.current().broadcastSceneElementFile(vjFile);
            // Only the primary element's save also reports it as selected.
            if (el == selectedElement) {
                CollabIntegration.current().broadcastSceneSelect(vjFile);
            }
        }
    }

    // ── Helpers di path nel nuovo layout <root>/main/resources/vj/ ────────────

    private File getResourcesDir() {
        File mainRes = new File(projectRoot, "main/resources");
        // main/resources wins when it exists; otherwise <root>/resources is used even if it does
        // not exist yet.
        return mainRes.exists() ? mainRes : new File(projectRoot, "resources");
    }

    private File getVjDir() {
        File base = getResourcesDir();
        File vj = new File(base, "vj");
        // The folder is created on every call, so callers can write into it right away.
        vj.mkdirs();
        return vj;
    }

    private File getAssetsDir() {
        File base = getResourcesDir();
        File assets = new File(base, "assets");
        assets.mkdirs();
        return assets;
    }

    // ── Duplica / Rinomina / Info ─────────────────────────────────────────────

    private void duplicateElement(SceneElement el) {
        // The copy is offset by 20 units so it does not sit exactly on top of the original.
        SceneElement copy = cloneElementAt(el, el.x + 20, el.y + 20);
        elements.add(copy);
        selectElement(copy);
        autoSaveElement(copy);
        if (onElementCreated != null) onElementCreated.accept(copy);
    }

    /** Genera un nome non duplicato per i doppioni: "cube_1", "cube_2"… */
    private String generateDuplicateName(String baseName) {
        // A trailing _digits suffix is removed first, so duplicating "cube_3" numbers from "cube"
        // again.
        String base = baseName.replaceAll("_\\d+$", "");
        Set<Integer> usedNumbers = new HashSet<>();
        for (SceneElement existing : elements) {
            // An element named exactly like the base counts as number 0, and "base_N" marks N as
            // used; suffixes that are not plain numbers are ignored.
            if (existing.name.equals(base)) usedNumbers.add(0);
            if (existing.name.startsWith(base + "_")) {
                String suffix = existing.name.substring(base.length() + 1);
                try { usedNumbers.add(Integer.parseInt(suffix)); } catch (NumberFormatException ignored) {}
            }
        }
        int n = 1;
        while (usedNumbers.contains(n)) n++;
        return base + "_" + n;
    }

    private void renameElement(SceneElement el) {
        String newName = JOptionPane.showInputDialog(this, "New name:", el.name);
        // Cancel or blank input leaves the name as it was; the new name is trimmed.
        if (newName != null && !newName.trim().isEmpty()) {
            el.name = newName.trim();
            // The save follows autoSaveElement's file choice, so an element that already has a
            // vjFilePath keeps writing to its old file.
            autoSaveElement(el);
            if (onSelectionChanged != null) onSelectionChanged.accept(el);
        }
    }

    private void showElementInfo(SceneElement el) {
        String msg = String.format(
            "<html><b>%s</b><br>Type: %s<br>X: %.1f  Y: %.1f<br>W: %d  H: %d</html>",
            el.name, el.type, el.x, el.y, el.w, el.h
        );
        JOptionPane.showMessageDialog(this, msg, "Element Info", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Crea una copia superficiale dell'elemento alla posizione indicata. */
    private SceneElement cloneElementAt(SceneElement el, double x, double y) {
        // The copy gets a new id and a new numbered name; vjFilePath and isCamera are not copied,
        // so it saves to a file of its own.
        String id      = "elem_" + (idCounter++);
        String newName = generateDuplicateName(el.name);
        SceneElement copy = new SceneElement(id, newName, el.type, x, y);
        // Reference fields such as colour and texture paths are shared with the original, not
        // copied.
        copy.w = el.w; copy.h = el.h; copy.color = el.color;
        copy.imagePath = el.imagePath; copy.rotation = el.rotation;
        copy.transparency = el.transparency; copy.layer = el.layer;
        copy.texturePath = el.texturePath; copy.textureMode = el.textureMode;
        copy.textureAngle = el.textureAngle; copy.textureScale = el.textureScale;
        copy.texturePosX = el.texturePosX;   copy.texturePosY = el.texturePosY;
        copy.brightness = el.brightness;     copy.darkness = el.darkness;
        copy.lightness = el.lightness;       copy.lightColor = el.lightColor;
        copy.hoverAnim = el.hoverAnim;       copy.hoverColor = el.hoverColor;
        copy.hoverScale = el.hoverScale;
        copy.buttonText = el.buttonText;     copy.tag = el.tag; copy.slide = el.slide;
        // Copia i tratti di gomma
        for (SceneElement.EraseMark m : el.eraseMarks)
            copy.eraseMarks.add(new SceneElement.EraseMark(m.shape, m.dx, m.dy, m.size));
        return copy;
    }

    // ── Selezione ─────────────────────────────────────────────────────────────
    /** Seleziona un gruppo di elementi (dopo paste). */
    private void selectGroup(List<SceneElement> group) {
        // The old selection flags are cleared before the new group is flagged, so no element keeps
        // a stale outline.
        for (SceneElement e : selectedElements) e.selected = false;
        selectedElements.clear();
        for (SceneElement el : group) { el.selected = true; selectedElements.add(el); }
        // The primary element becomes the last element of the group.
        selectedElement = selectedElements.isEmpty() ? null : selectedElements.get(selectedElements.size() - 1);
        // The single-selection callback gets an element only when exactly one is selected,
        // otherwise null.
        if (onSelectionChanged != null) onSelectionChanged.accept(selectedElements.size() == 1 ? selectedElement : null);
        if (onMultiSelectionChanged != null) onMultiSelectionChanged.accept(new ArrayList<>(selectedElements));
    }

    private void selectElement(SceneElement el) {
        // Always leaves at most one element selected; null clears the selection.
        for (SceneElement e : selectedElements) e.selected = false;
        selectedElements.clear();
        selectedElement = el;
        if (el != null) { el.selected = true; selectedElements.add(el); }
        if (onSelectionChanged != null) onSelectionChanged.accept(el);
        // Selezione scena: se in live sync, condividi quale .vj hai selezionato.
        if (CollabIntegration.current() != null) {
            // Sends the selected element's file, or null when nothing is selected or the element
            // has no file yet.
            CollabIntegration.current().broadcastSceneSelect(
                el != null && el.vjFilePath != null ? new File(el.vjFilePath) : null);
        }
    }

    /**
     * Salva tutti gli elementi in resources/:
     *  - per ogni IMAGE: copia l'immagine sorgente → resources/<nome>.png, aggiorna imagePath
     *  - scrive <nome>.vj per ogni elemento con tutti i dati serializzati
     */
    public void saveScene(File projectRoot) {
        if (projectRoot == null) return;
        // Writes flat into <root>/resources, creating it, not into the vj/ and assets/ folders
        // that autoSaveElement uses.
        File resDir = new File(projectRoot, "resources");
        resDir.mkdirs();

        for (SceneElement el : elements) {
            // Se è un'immagine, copia il file in resources/
            if (el.type == SceneElement.ElementType.IMAGE && el.imagePath != null) {
                File srcImg = new File(el.imagePath);
                if (srcImg.exists()) {
                    String imgName = sanitize(el.name) + ".png";
                    File dstImg = new File(resDir, imgName);
                    try {
                        BufferedImage bimg = imgCache.get(el.imagePath);
                        if (bimg == null) bimg = ImageIO.read(srcImg);
                        // imagePath is moved to the copy only when the image decoded; after a byte
                        // copy the element keeps its old path.
                        if (bimg != null) {
                            ImageIO.write(bimg, "png", dstImg);
                            el.imagePath = dstImg.getAbsolutePath(); // aggiorna path
                        } else {
                            Files.copy(srcImg.toPath(), dstImg.toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                        }
                    } catch (Exception ignored) {}
                }
                // Scrivi il .vj anche per le immagini
                File vjFile = new File(resDir, sanitize(el.name) + ".vj");
                // Image elements also get a .vj file; both branches write sanitized-name.vj into
                // the same folder.
                el.saveToVjFile(vjFile);
            } else {
                // Oggetti non-immagine: scrivi solo il .vj
                File vjFile = new File(resDir, sanitize(el.name) + ".vj");
                el.saveToVjFile(vjFile);
            }
        }
    }

    /** Aggiunge/rimuove un elemento dalla multi-selezione (Ctrl+click). */
    private void addToSelection(SceneElement el) {
        // Ctrl-click on empty space is ignored.
        if (el == null) return;
        if (selectedElements.contains(el)) {
            selectedElements.remove(el);
            el.selected = false;
            // Aggiorna selectedElement all'ultimo rimasto
            selectedElement = selectedElements.isEmpty() ? null
                                                         : selectedElements.get(selectedElements.size() - 1);
        } else {
            el.selected = true;
            selectedElements.add(el);
            // An added element becomes the primary, so the gizmo moves to it.
            selectedElement = el;
        }
        if (onSelectionChanged != null) onSelectionChanged.accept(selectedElements.size() == 1
                ? selectedElement : null);
        if (onMultiSelectionChanged != null) onMultiSelectionChanged.accept(new ArrayList<>(selectedElements));
    }

    private static String sanitize(String name) {
        // Every character other than ASCII letters, digits, underscore and hyphen becomes an
        // underscore, and null becomes "element": "My Cube!" gives "My_Cube_".
        return name == null ? "element" : name.replaceAll("[^a-zA-Z0-9_\\-]", "_");
    }

    /** Callback opzionale per notificare i cambi della selezione multipla. */
    public void setOnMultiSelectionChanged(Consumer<List<SceneElement>> cb) {
        this.onMultiSelectionChanged = cb;
    }

    // ── Camera ────────────────────────────────────────────────────────────────
    private void resetCamera() {
        // Does not repaint itself; resetCameraPublic adds that, and the render timer covers the
        // menu path.
        camX = 0; camY = 0; zoom = 1.0;
    }

    /** Snapshot live delle statistiche della scena. */
    public VJStats buildLiveStats() {
        VJStats s = new VJStats();
        // Uses the smoothed paint rate, not the per-second tick count shown in the HUD.
        s.fps = (float) repaintFps;
        Runtime rt = Runtime.getRuntime();
        // Memory figures are whole megabytes, rounded down.
        long usedMB = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long maxMB  = rt.maxMemory() / (1024 * 1024);
        s.put(VJLang.t("stats.fps"),       String.format("%.0f", s.fps));
        s.put(VJLang.t("stats.objects"),   String.valueOf(elements.size()));
        s.put(VJLang.t("stats.camera"),    String.format("X:%.0f  Y:%.0f  Zoom:%.2fx", camX, camY, zoom));
        s.put(VJLang.t("stats.memory"),    usedMB + " MB");
        s.put(VJLang.t("stats.memorymax"), maxMB + " MB");
        s.put(VJLang.t("stats.threads"),   String.valueOf(Thread.activeCount()));
        s.put(VJLang.t("stats.cpu"),       String.valueOf(rt.availableProcessors()));
        if (projectRoot != null) {
            // The project size is computed on every call by walking the whole project folder.
            s.put(VJLang.t("stats.project"), formatDirSize(projectRoot) + " MB");
        }
        return s;
    }

    private static long formatDirSize(File dir) {
        long total = 0;
        // A folder that cannot be listed counts as 0.
        File[] files = dir.listFiles();
        if (files == null) return 0;
        for (File f : files) {
            // Subfolders are walked recursively; the result is in whole megabytes.
            total += f.isDirectory() ? formatDirSize(f) : f.length();
        }
        return total / (1024 * 1024);
    }

    private void fitAll() {
        // An empty scene just returns to the origin at zoom 1.
        if (elements.isEmpty()) { resetCamera(); return; }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (SceneElement el : elements) {
            minX = Math.min(minX, el.x);
            minY = Math.min(minY, el.y);
            maxX = Math.max(maxX, el.x + el.w);
            maxY = Math.max(maxY, el.y + el.h);
        }
        // The camera centres on the bounding box of all listed elements, unrotated.
        camX = (minX + maxX) / 2;
        camY = (minY + maxY) / 2;
        // Adatta zoom per mostrare tutto
        double zw = getWidth()  / (maxX - minX + 100);
        // 100 scene units are added to each span as margin: a box 700×300 in an 800×600 panel
        // gives zw = 800/800 = 1 and zh = 600/400 = 1.5, so zoom is 1.
        double zh = getHeight() / (maxY - minY + 100);
        // The smaller fit wins so both directions fit, then it is clamped to 0.1..5.
        zoom = Math.max(0.1, Math.min(5.0, Math.min(zw, zh)));
    }

    // ── Painting ──────────────────────────────────────────────────────────────

    @Override
    protected void paintComponent(Graphics g) {
        // Misura fps effettivi del ciclo di disegno
        long now = System.nanoTime();
        // The first frame only records the time.
        if (lastFrameNanos != 0) {
            double dt = (now - lastFrameNanos) / 1e9;
            // Exponential average weighting the newest frame by 0.2: a previous 60 with a 0.02 s
            // frame (50/s) gives 60*0.8 + 50*0.2 = 58.
            if (dt > 0) repaintFps = repaintFps * 0.8 + (1.0 / dt) * 0.2;
        }
        lastFrameNanos = now;

        int w = getWidth(), h = getHeight();
        // Ricrea offscreen solo se dimensioni cambiate
        if (offscreen == null || offscreen.getWidth() != w || offscreen.getHeight() != h) {
            offscreen = new java.awt.image.BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }
        Graphics2D g2 = offscreen.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,   RenderingHints.VALUE_RENDER_QUALITY);

        // Sfondo
        g2.setColor(BG_DARK);
        g2.fillRect(0, 0, w, h);

        // Layers are painted in this order, each over the previous: grid, elements with lights and
        // camera frame, origin cross, gizmo, eraser outline, HUD with rubber band, remote
        // selections, remote cursors.
        paintGrid(g2);
        paintElements(g2);
        paintOriginCross(g2);
        paintGizmo(g2);
        paintEraserCursor(g2);
        paintOverlay(g2);
        paintRemoteSelections(g2);
        if (CollabIntegration.current() != null) {
            // The callback converts remote scene positions with this panel's current camera.
            CollabIntegration.current().paintRemoteSceneCursors(g2, (sx, sy) -> {
                // sceneToScreen è il metodo privato usato dai hit test
                int[] p = sceneToScreen(sx, sy);
                return new double[]{ p[0], p[1] };
            });
        }
        g2.dispose();

        // The whole frame is copied to the screen in one draw.
        g.drawImage(offscreen, 0, 0, null);
    }

    // ── Disegno sfondo + griglia ──────────────────────────────────────────────
    private void paintGrid(Graphics2D g2) {
        // With the grid off the plain background stays.
        if (!showGrid) return;
        int w = getWidth();
        int h = getHeight();

        // Grid step in screen pixels; at zoom 0.5 cells are 20 px apart.
        double step = GRID_SIZE * zoom;

        g2.setStroke(new BasicStroke(0.5f));

        // Linee minori
        g2.setColor(GRID_MINOR);
        double startX = -(camX % GRID_SIZE * zoom) + w/2.0 % step;
        double startY = -(camY % GRID_SIZE * zoom) + h/2.0 % step;

        // Calcola offset griglia rispetto all'origine scena
        double ox = w/2.0 - camX * zoom;
        // ox/oy are the screen position of the scene origin, so grid lines always pass through it.
        double oy = h/2.0 - camY * zoom;

        // Griglia minore
        double fx = ox % step; if (fx < 0) fx += step;
        // Java's % keeps the sign of the left side, so a negative remainder is moved up by one
        // step: ox = -610 gives -10, then 30.
        double fy = oy % step; if (fy < 0) fy += step;
        for (double x = fx; x < w; x += step)
            g2.drawLine((int)x, 0, (int)x, h);
        for (double y = fy; y < h; y += step)
            g2.drawLine(0, (int)y, w, (int)y);

        // Griglia maggiore (ogni 5 celle)
        double majorStep = step * 5;
        // Major lines every 5 cells, 200 scene units, use the same origin so they land on minor
        // lines.
        double fxM = ox % majorStep; if (fxM < 0) fxM += majorStep;
        double fyM = oy % majorStep; if (fyM < 0) fyM += majorStep;
        g2.setColor(GRID_MAJOR);
        g2.setStroke(new BasicStroke(1f));
        for (double x = fxM; x < w; x += majorStep)
            g2.drawLine((int)x, 0, (int)x, h);
        for (double y = fyM; y < h; y += majorStep)
            g2.drawLine(0, (int)y, w, (int)y);
    }

    // ── Ordinamento per layer ──────────────────────────────────────────────────
    public void sortByLayer() {
        // Ascending layer order; the sort keeps ties in order, and later elements paint on top and
        // win hit tests.
        elements.sort(java.util.Comparator.comparingInt(e -> e.layer));
    }

    // ── Croce d'origine ───────────────────────────────────────────────────────
    private void paintOriginCross(Graphics2D g2) {
        // The cross marks scene (0,0) at a fixed 14 px size whatever the zoom.
        int[] o = sceneToScreen(0, 0);
        g2.setColor(GRID_ORIGIN);
        g2.setStroke(new BasicStroke(1.5f));
        int s = 14;
        g2.drawLine(o[0]-s, o[1], o[0]+s, o[1]);
        g2.drawLine(o[0], o[1]-s, o[0], o[1]+s);
        // punto centrale
        g2.setColor(new Color(ACCENT.getRed(), ACCENT.getGreen(), ACCENT.getBlue(), 180));
        g2.fillOval(o[0]-3, o[1]-3, 6, 6);
    }

    /**
     * Gizmo di trasformazione: si disegna solo se c'è un elemento selezionato
     * e il tool attivo è uno dei tre di trasformazione. Centrato sull'oggetto.
     */
    private void paintGizmo(Graphics2D g2) {
        if (selectedElement == null) return;
        // Only the three transform modes draw a gizmo, matching the modes pickGizmoHandle answers
        // for.
        if (toolMode != ToolMode.MOVE && toolMode != ToolMode.ROTATE && toolMode != ToolMode.SCALE) return;
        int[] c = gizmoCenterScreen();
        if (c == null) return;
        int cx = c[0], cy = c[1];

        // Drawing uses a copy of the graphics so its strokes and hints do not leak into later
        // layers.
        Graphics2D gg = (Graphics2D) g2.create();
        gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Color hi = new Color(255, 235, 120);
        // The dragged axis is drawn in the highlight colour, for both the move and the scale arms.
        Color axisX = activeGizmoHandle == GizmoHandle.MOVE_X || activeGizmoHandle == GizmoHandle.SCALE_X
                ? hi : new Color(235, 70, 70);
        Color axisY = activeGizmoHandle == GizmoHandle.MOVE_Y || activeGizmoHandle == GizmoHandle.SCALE_Y
                ? hi : new Color(70, 210, 110);

        if (toolMode == ToolMode.MOVE) {
            // Frecce X (destra) e Y (basso) + handle centrale per spostamento XY.
            // Coordinate schermo: +X destra, +Y basso → Y schermo cresce verso il basso (cy+L).
            int xhx = cx + GIZMO_ARM_LEN, xhy = cy;
            // Arm geometry must stay the same as in pickGizmoHandle, or clicks would miss the
            // drawn handles.
            int yhx = cx, yhy = cy + GIZMO_ARM_LEN;

            gg.setStroke(new BasicStroke(2.4f));
            gg.setColor(axisX);
            gg.drawLine(cx, cy, xhx, xhy);
            drawArrowHead(gg, cx, cy, xhx, xhy, axisX);

            gg.setColor(axisY);
            gg.drawLine(cx, cy, yhx, yhy);
            drawArrowHead(gg, cx, cy, yhx, yhy, axisY);

            // Handle centrale (quadrato pieno): colore evidenziato se attivo
            Color centerCol = activeGizmoHandle == GizmoHandle.MOVE_XY ? hi : new Color(255, 245, 230);
            gg.setColor(centerCol);
            gg.fillRect(cx - 6, cy - 6, 12, 12);
            gg.setColor(new Color(31, 30, 29));
            gg.drawRect(cx - 6, cy - 6, 12, 12);
        } else if (toolMode == ToolMode.ROTATE) {
            // The ring uses the same adaptive radius pickGizmoHandle tests against.
            double r = ringRadius();
            boolean active = activeGizmoHandle == GizmoHandle.ROTATE;
            gg.setStroke(new BasicStroke(active ? 3.2f : 2.0f,
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[]{3,4}, 0));
            gg.setColor(active ? hi : new Color(255, 226, 139));
            gg.drawOval((int)(cx - r), (int)(cy - r), (int)(r*2), (int)(r*2));
        } else if (toolMode == ToolMode.SCALE) {
            int xhx = cx + GIZMO_ARM_LEN, xhy = cy;
            int yhx = cx, yhy = cy + GIZMO_ARM_LEN;
            // Diamond position, 0.7 of the arm length along both axes, is shared with
            // pickGizmoHandle.
            int dhx = cx + (int)(GIZMO_ARM_LEN * 0.7), dhy = cy + (int)(GIZMO_ARM_LEN * 0.7);

            gg.setStroke(new BasicStroke(2.4f));
            gg.setColor(axisX);
            gg.drawLine(cx, cy, xhx, xhy);
            gg.fillRect(xhx - 6, xhy - 6, 12, 12);

            gg.setColor(axisY);
            gg.drawLine(cx, cy, yhx, yhy);
            gg.fillRect(yhx - 6, yhy - 6, 12, 12);

            gg.setColor(activeGizmoHandle == GizmoHandle.SCALE_XY ? hi : new Color(255, 197, 150));
            gg.fillPolygon(new int[]{dhx-7, dhx, dhx+7, dhx},
                           new int[]{dhy, dhy-7, dhy, dhy+7}, 4);
        }
        gg.dispose();
    }

    private void drawArrowHead(Graphics2D gg, int x1, int y1, int x2, int y2, Color col) {
        // The head is two points 9 px back from the tip, 30° either side of the shaft direction.
        double ang = Math.atan2(y2 - y1, x2 - x1);
        int ah = 9;
        int ax1 = (int)(x2 - ah*Math.cos(ang - Math.PI/6));
        int ay1 = (int)(y2 - ah*Math.sin(ang - Math.PI/6));
        int ax2 = (int)(x2 - ah*Math.cos(ang + Math.PI/6));
        int ay2 = (int)(y2 - ah*Math.sin(ang + Math.PI/6));
        gg.setColor(col);
        gg.fillPolygon(new int[]{x2, ax1, ax2}, new int[]{y2, ay1, ay2}, 3);
    }

    /**
     * Cursore gomma: si disegna solo quando il tool ERASER è attivo.
     * Mostra la forma del pennarello centrata sul mouse.
     */
    private void paintEraserCursor(Graphics2D g2) {
        if (toolMode != ToolMode.ERASER) return;
        // getMousePosition is null while the mouse is outside the panel, and then no outline is
        // drawn.
        Point mp = getMousePosition();
        if (mp == null) return;
        // Outline size follows zoom so it matches the hole a mark will cut, never below 2 px.
        int s = Math.max(2, (int)(eraserSize * zoom));
        Graphics2D gg = (Graphics2D) g2.create();
        gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        gg.setStroke(new BasicStroke(1.6f));
        gg.setColor(new Color(255, 120, 120, 220));
        if ("square".equals(eraserShape)) {
            gg.drawRect(mp.x - s/2, mp.y - s/2, s, s);
        } else {
            gg.drawOval(mp.x - s/2, mp.y - s/2, s, s);
        }
        gg.dispose();
    }

    // ── Disegno elementi ──────────────────────────────────────────────────────
    private void paintElements(Graphics2D g2) {
        // Border and name options are read once per frame.
        boolean showBorders = OptionsWindow.isObjectBorders();
        boolean showNames   = OptionsWindow.isObjectNames();
        // Original transform, composite and clip are saved so each element starts clean and the
        // next layers get them back.
        AffineTransform originalTransform = g2.getTransform();
        Composite originalComposite = g2.getComposite();
        Shape originalClip = g2.getClip();
        for (SceneElement el : elements) {
            // Camera elements are skipped here; paintCameraRect draws the camera frame after
            // everything else.
            if (el.isCamera) continue; // camera rect disegnato a parte, sempre in cima
            int[] sc = sceneToScreen(el.x, el.y);
            int sw = (int)(el.w * zoom);
            int sh = (int)(el.h * zoom);
            int cx = sc[0] + sw/2;
            int cy = sc[1] + sh/2;

            // Restored at the start of each element because the previous one may have left
            // rotation, clip or alpha set.
            g2.setTransform(originalTransform);
            g2.setComposite(originalComposite);
            g2.setClip(originalClip);
            g2.setStroke(new BasicStroke(1.0f));
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            // Trasparenza
            float alpha = Math.max(0f, Math.min(1f, el.transparency / 255f));
            // Transparency 0..255 becomes the alpha for the whole element: 255 is opaque, 128
            // about half.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

            // UI_TEXT is drawn as plain text, unrotated, with no shape, texture, border or name
            // label, and the loop moves on early.
            if (el.type == SceneElement.ElementType.UI_TEXT) {
                // Font size is 55% of the on-screen height, at least 11 px; the baseline sits one
                // ascent below the top edge.
                int fontSize = Math.max(11, (int)(sh * 0.55f));
                g2.setFont(new Font("Arial", Font.PLAIN, fontSize));
                java.awt.Color textCol = el.color != null ? el.color : new java.awt.Color(226, 225, 224);
                g2.setColor(textCol);
                // Empty button text falls back to the element name.
                String txt = (el.buttonText != null && !el.buttonText.isEmpty()) ? el.buttonText : el.name;
                g2.drawString(txt, sc[0], sc[1] + g2.getFontMetrics().getAscent());
                // Evidenzia se selezionato
                if (el.selected) {
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                    g2.setColor(new java.awt.Color(245, 185, 95, 180));
                    g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                        1, new float[]{4,3}, 0));
                    g2.drawRect(sc[0]-2, sc[1] - g2.getFontMetrics().getAscent()-2,
                                sw+4, sh+4);
                }
                continue;
            }
            if (el.rotation != 0) {
                // Rotation is about the element's screen centre, the same point hitTest and
                // addEraseMark use.
                g2.rotate(Math.toRadians(el.rotation), cx, cy);
            }

            // Calcola colore con brightness e darkness
            Color baseColor = applyBrightnessDarkness(el.color, el.brightness, el.darkness);

            // Disegna forma
            Shape clip = buildShape(el, sc[0], sc[1], sw, sh);
            // Nothing is drawn when no outline can be built.
            if (clip == null) continue;

            // Applica i tratti di gomma (marchi di cancellazione del ERASER).
            // Costruisce un Area finale sottraendo tutti i cerchi/quadrati
            // di erase-mark. Il risultato è che il colore/immagine sotto
            // quei punti non viene disegnato → buco rettangolare/circolare.
            if (el.eraseMarks != null && !el.eraseMarks.isEmpty()) {
                // Holes are cut out of the outline before filling, so fill, image and texture all
                // skip the erased spots.
                java.awt.geom.Area area = new java.awt.geom.Area(clip);
                for (SceneElement.EraseMark m : el.eraseMarks) {
                    // Mark offsets are relative to the unrotated top-left; drawn under the
                    // element's rotation, they land on the same spot of the rotated shape.
                    int[] msc = sceneToScreen(el.x + m.dx, el.y + m.dy);
                    // Hole size follows zoom like the element, at least 2 px.
                    int msize = Math.max(2, (int)(m.size * zoom));
                    Shape cut;
                    if ("square".equals(m.shape)) {
                        cut = new java.awt.geom.Rectangle2D.Float(
                            msc[0] - msize/2f, msc[1] - msize/2f, msize, msize);
                    } else {
                        cut = new java.awt.geom.Ellipse2D.Float(
                            msc[0] - msize/2f, msc[1] - msize/2f, msize, msize);
                    }
                    area.subtract(new java.awt.geom.Area(cut));
                }
                // The holed area replaces the outline, so border and selection drawing below also
                // follow the holes.
                clip = area;
            }

            // Disegna contenuto
            g2.setClip(clip);
            // The fill is clipped to the outline, so an image on a circle shows only inside the
            // circle.
            if (el.type == SceneElement.ElementType.IMAGE) {
                BufferedImage img = el.imagePath != null ? imgCache.get(el.imagePath) : null;
                if (img != null) {
                    drawTextureOrImage(g2, img, sc[0], sc[1], sw, sh,
                        el.textureMode, el.textureAngle, el.textureScale,
                        el.texturePosX, el.texturePosY, zoom, el.brightness, el.darkness);
                } else {
                    // A missing cached image shows as a grey block of the element's shape.
                    g2.setColor(new Color(64, 63, 61));
                    g2.fill(clip);
                }
            } else if (el.texturePath != null) {
                // Elementi non-immagine con texture
                BufferedImage tex = imgCache.computeIfAbsent(el.texturePath, p -> {
                    // Textures are loaded the first time they are drawn; a failed read returns
                    // null, which computeIfAbsent does not store, so it is tried again on later
                    // frames.
                    try { return ImageIO.read(new File(p)); } catch (Exception e) { return null; }
                });
                if (tex != null) {
                    drawTextureOrImage(g2, tex, sc[0], sc[1], sw, sh,
                        el.textureMode, el.textureAngle, el.textureScale,
                        el.texturePosX, el.texturePosY, zoom, el.brightness, el.darkness);
                } else {
                    // Without a loaded texture the shape falls back to its flat colour.
                    g2.setColor(baseColor);
                    g2.fill(clip);
                }
            } else {
                g2.setColor(baseColor);
                g2.fill(clip);
            }
            // The clip is dropped so the widget and border steps can draw outside it.
            g2.setClip(null);
            // Ripristina transform per disegnare UI widget e overlay
            g2.setTransform(originalTransform);
            // Widgets are drawn unrotated with the element's own alpha.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

            // ── Rendering speciale per UI widget ──────────────────────────
                if (el.type == SceneElement.ElementType.UI_BUTTON) {
                    // Calcola hover: se il mouse è sopra il bottone in scena
                    boolean hovered = false;
                    // Hover nella scena 2D (mouse su viewport)
                    try {
                        // Hover is tested directly against the unrotated screen box on each paint,
                        // separately from mouseMoved.
                        java.awt.Point mp = getMousePosition();
                        if (mp != null) {
                            int[] scc = sceneToScreen(el.x, el.y);
                            // Only the box is tested, so a button partly covered by another
                            // element still counts as hovered there.
                            hovered = (mp.x >= scc[0] && mp.x <= scc[0]+sw
                                    && mp.y >= scc[1] && mp.y <= scc[1]+sh);
                        }
                    } catch (Exception ignored) {}

                    // Hover animato smooth: interpola il valore di hoverProgress
                    // verso il target frame per frame
                    float target = hovered ? 1f : 0f;
                    float cur    = hoverProgress.getOrDefault(el.id, 0f);
                    // Each frame moves 18% of the way to the target: 0 becomes 0.18, then 0.3276;
                    // within 0.01 it jumps to the target so it settles.
                    float newT   = cur + (target - cur) * 0.18f; // 60fps → transizione in ~8 frame
                    // Clamp a evitare oscillazioni sotto soglia
                    if (Math.abs(newT - target) < 0.01f) newT = target;
                    hoverProgress.put(el.id, newT);
                    float t = newT;

                    // Gradiente lineare dal colore base → colore hover,
                    // con componenti limitate a 0-255.
                    java.awt.Color baseCol = el.color != null ? el.color
                            : new java.awt.Color(60, 130, 240);
                    java.awt.Color hovCol  = el.hoverColor != null ? el.hoverColor
                            : new java.awt.Color(99, 160, 255);
                    // Colours blend channel by channel: base red 60 and hover red 99 at t = 0.5
                    // give 79.
                    int r = (int)(baseCol.getRed()   + (hovCol.getRed()   - baseCol.getRed())   * t);
                    int gv= (int)(baseCol.getGreen() + (hovCol.getGreen() - baseCol.getGreen()) * t);
                    int b = (int)(baseCol.getBlue()  + (hovCol.getBlue()  - baseCol.getBlue())  * t);
                    java.awt.Color btnColor = new java.awt.Color(
                        Math.min(255, Math.max(0, r)),
                        Math.min(255, Math.max(0, gv)),
                        Math.min(255, Math.max(0, b))
                    );

                    // Scala hover con lerp
                    float scaleFactor = 1.0f;
                    SceneElement.ButtonHoverAnim anim = el.hoverAnim != null
                        ? el.hoverAnim : SceneElement.ButtonHoverAnim.COLOR_CHANGE;
                    if (anim == SceneElement.ButtonHoverAnim.SCALE_UP
                     || anim == SceneElement.ButtonHoverAnim.BOTH) {
                        // A hover scale of 1 or less falls back to 1.12, so SCALE_UP and BOTH
                        // always grow the button.
                        float maxScale = el.hoverScale > 1f ? el.hoverScale : 1.12f;
                        scaleFactor = 1f + (maxScale - 1f) * t;
                    }
                    if (anim == SceneElement.ButtonHoverAnim.NONE) {
                        // NONE keeps the base colour, and its scale stays at 1 because only
                        // SCALE_UP and BOTH change it.
                        btnColor = baseCol; // no hover
                    }

                    int drawW = (int)(sw * scaleFactor);
                    int drawH = (int)(sh * scaleFactor);
                    // Growth is split on both sides so the button grows about its centre: width
                    // 100 at scale 1.12 gives 112, shifted 6 px left.
                    int drawX = sc[0] - (drawW - sw) / 2;
                    int drawY = sc[1] - (drawH - sh) / 2;

                    // Riempimento arrotondato
                    g2.setColor(btnColor);
                    g2.fillRoundRect(drawX, drawY, drawW, drawH, 10, 10);

                    // Contorno sottile: la sfumatura scura del colore
                    g2.setColor(btnColor.darker());
                    g2.setStroke(new java.awt.BasicStroke(1.5f));
                    g2.drawRoundRect(drawX, drawY, drawW, drawH, 10, 10);

                    // Testo centrato
                    String btnLabel = (el.buttonText != null && !el.buttonText.isEmpty())
                        ? el.buttonText : el.name;
                    // Font size is 38% of the drawn height, at least 10 px, so the label grows
                    // with the hover scale.
                    int fontSize = Math.max(10, (int)(drawH * 0.38f));
                    g2.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, fontSize));
                    g2.setColor(java.awt.Color.WHITE);
                    java.awt.FontMetrics fm = g2.getFontMetrics();
                    // The label is centred horizontally by its measured width and vertically by
                    // placing the baseline half the ascent-minus-descent below the middle.
                    g2.drawString(btnLabel,
                        drawX + (drawW - fm.stringWidth(btnLabel)) / 2,
                        drawY + (drawH + fm.getAscent() - fm.getDescent()) / 2);

                } else if (el.type == SceneElement.ElementType.UI_PANEL) {
                    // Panels get a fixed translucent dark fill with an accent outline; their own
                    // colour is not used here.
                    g2.setColor(new java.awt.Color(41, 40, 39, 200));
                    g2.fillRoundRect(sc[0], sc[1], sw, sh, 10, 10);
                    g2.setColor(new java.awt.Color(245, 185, 95));
                    g2.setStroke(new java.awt.BasicStroke(1.5f));
                    g2.drawRoundRect(sc[0], sc[1], sw, sh, 10, 10);

                } else if (el.type == SceneElement.ElementType.UI_TEXTFIELD) {
                    g2.setColor(new java.awt.Color(31, 30, 29));
                    g2.fillRoundRect(sc[0], sc[1], sw, sh, 6, 6);
                    g2.setColor(new java.awt.Color(102, 101, 98));
                    g2.setStroke(new java.awt.BasicStroke(1.0f));
                    g2.drawRoundRect(sc[0], sc[1], sw, sh, 6, 6);
                    g2.setColor(new java.awt.Color(142, 141, 138));
                    int fontSize = Math.max(9, (int)(sh * 0.38f));
                    g2.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, fontSize));
                    // Empty text shows the element name followed by "..." as a placeholder.
                    String ph = (el.buttonText != null && !el.buttonText.isEmpty())
                        ? el.buttonText : el.name + "...";
                    g2.drawString(ph, sc[0] + 6, sc[1] + sh/2 + g2.getFontMetrics().getAscent()/2);
                }

            // Bordo + selezione
            if (el.rotation != 0) {
                // The border is drawn under the same rotation as the shape, since the clip outline
                // is in unrotated screen units.
                g2.rotate(Math.toRadians(el.rotation), cx, cy);
            }
            if (showBorders) {
                // A selected element gets a tinted fill and a bright outline whether borders are
                // on or off; unselected ones get a darker outline only when borders are on.
                if (el.selected) {
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                    g2.setColor(SEL_COLOR);
                    g2.fill(clip);
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                    g2.setColor(SEL_BORDER);
                    g2.setStroke(new BasicStroke(2f));
                    g2.draw(clip);
                } else {
                    g2.setColor(baseColor.darker());
                    g2.setStroke(new BasicStroke(1f));
                    g2.draw(clip);
                }
            } else if (el.selected) {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                g2.setColor(SEL_COLOR);
                g2.fill(clip);
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                g2.setColor(SEL_BORDER);
                g2.setStroke(new BasicStroke(2f));
                g2.draw(clip);
            }
            g2.setTransform(originalTransform);

            // Names appear only for shapes and images, and only above zoom 0.35, where the text is
            // still readable.
            if (showNames && zoom > 0.35 && el.type != SceneElement.ElementType.UI_BUTTON
                    && el.type != SceneElement.ElementType.UI_TEXT
                    && el.type != SceneElement.ElementType.UI_TEXTFIELD
                    && el.type != SceneElement.ElementType.UI_PANEL
                    && el.type != SceneElement.ElementType.CAMERA) {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                // Name font follows zoom, at least 8 px, drawn just above the unrotated top-left.
                g2.setFont(new Font("Monospaced", Font.PLAIN, Math.max(8, (int)(11 * zoom))));
                g2.setColor(new Color(255, 236, 200, 200));
                g2.drawString(el.name, sc[0], sc[1] - 4);
            }

            if (el.selected) {
                if (el.rotation != 0) {
                    g2.rotate(Math.toRadians(el.rotation), cx, cy);
                }
                // Overlay scale handle
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                // Small square at the bottom-right corner of the selected element, drawn under its
                // rotation.
                int hx = sc[0]+sw-5, hy = sc[1]+sh-5;
                g2.setColor(SEL_BORDER);
                g2.fillRect(hx, hy, 8, 8);
                g2.setColor(new Color(31, 30, 29));
                g2.drawRect(hx, hy, 8, 8);
                g2.setTransform(originalTransform);
            }
        }
        // Everything is put back before lights are drawn so they are not clipped or rotated.
        g2.setTransform(originalTransform);
        g2.setComposite(originalComposite);
        g2.setClip(originalClip);
        // 2) Disegna i RAGGI DI LUCE
        //    I raggi sono calcolati come ray-casting 2D: ogni raggio parte dal
        //    centro dell'elemento luce (lightness > 0) e viene bloccato dai bordi
        //    degli elementi opachi senza luce propria.
        for (SceneElement light : elements) {
            // Every element with lightness above 0 is a light, drawn after all elements so light
            // falls over them.
            if (light.lightness <= 0) continue;
            paintRayCastLight(g2, light);
        }

        // Camera rect — disegnato sopra tutto, sempre di default
        paintCameraRect(g2);
    }

    // ── Camera rect ───────────────────────────────────────────────────────
    // Riferimento ideale: 800×580. Il rettangolo viene scalato da cameraSize
    // (100 = 100%), e ruotato di cameraRotation attorno al suo centro.
    private SceneElement cameraElement = null;

    private void paintCameraRect(Graphics2D g2) {
        // Without a camera element a default 800×580 frame is drawn centred on the origin.
        int camW = 800, camH = 580;
        double offX = 0, offY = 0;
        if (cameraElement != null) {
            // cameraSize is a percentage of the 800×580 reference, and the frame is centred on the
            // camera's x/y.
            camW = (cameraElement.cameraSize * 800) / 100;
            camH = (cameraElement.cameraSize * 580) / 100;
            offX = cameraElement.x;
            offY = cameraElement.y;
        }
        int[] sc = sceneToScreen(offX - camW / 2.0, offY - camH / 2.0);
        int sw = (int)(camW * zoom);
        int sh = (int)(camH * zoom);

        Graphics2D gc = (Graphics2D) g2.create();
        gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Camera rotation turns only the drawing; hitTest does not use it.
        if (cameraElement != null && cameraElement.cameraRotation != 0) {
            int cx = sc[0] + sw / 2, cy = sc[1] + sh / 2;
            gc.rotate(Math.toRadians(cameraElement.cameraRotation), cx, cy);
        }
        boolean camSelected = cameraElement != null && cameraElement.selected;
        gc.setColor(new Color(255, 222, 99, 25));
        gc.fillRect(sc[0], sc[1], sw, sh);
        gc.setColor(camSelected ? new Color(255, 226, 139, 255) : new Color(255, 222, 99, 180));
        gc.setStroke(new BasicStroke(camSelected ? 2f : 1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1,
                     new float[]{6, 4}, 0));
        gc.drawRect(sc[0], sc[1], sw, sh);
        gc.setColor(new Color(255, 222, 99, camSelected ? 120 : 60));
        gc.setStroke(new BasicStroke(0.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1,
                     new float[]{4, 4}, 0));
        // The two diagonals mark the frame centre.
        gc.drawLine(sc[0], sc[1], sc[0] + sw, sc[1] + sh);
        gc.drawLine(sc[0] + sw, sc[1], sc[0], sc[1] + sh);
        gc.setFont(new Font("Monospaced", Font.BOLD, 10));
        gc.setColor(new Color(255, 222, 99, camSelected ? 255 : 160));
        gc.drawString("CAMERA", sc[0] + 6, sc[1] + 14);
        // The corner square appears only while the camera is selected.
        if (camSelected) {
            int hx = sc[0] + sw - 5, hy = sc[1] + sh - 5;
            gc.setColor(new Color(255, 226, 139));
            gc.setStroke(new BasicStroke(1f));
            gc.fillRect(hx, hy, 8, 8);
            gc.setColor(new Color(31, 30, 29));
            gc.drawRect(hx, hy, 8, 8);
        }
        gc.dispose();
    }

    // ── Ray-casting luce ──────────────────────────────────────────────────────

    /**
     * Disegna un'illuminazione ray casting proiettando raggi dalla sorgente
     * verso i vertici dei segmenti bloccanti e lungo 90 direzioni fisse;
     * ciascun raggio si ferma al primo segmento bloccante.
     * L'area luminosa è riempita con un gradiente che sfuma verso trasparenza.
     */
    private void paintRayCastLight(Graphics2D g2, SceneElement light) {
        // Centro della luce in coordinate schermo
        int[] lsc = sceneToScreen(light.x + light.w / 2.0, light.y + light.h / 2.0);
        // The light sits at the centre of its element, in screen pixels.
        float lx = lsc[0], ly = lsc[1];

        // Intensità da lightness e raggio (portata) dalla dimensione
        float intensity = light.lightness / 100f;
        // Il raggio base deve essere generoso anche con piccole dimensioni
        float baseRadius = (light.w + light.h);
        // Size scales with zoom; the minimum part below does not.
        float radiusFromSize = (float)(baseRadius * zoom);
        // portata minima garantita 120px schermo × intensità + bonus dimensione
        float radius = Math.max(120f * intensity + 40f, radiusFromSize * (0.5f + light.lightness / 80f));
        // Reach is kept between 80 px and 1.5 times the larger panel side. Example: a 50×50 light
        // with lightness 100 at zoom 1 gives max(160, 100*1.75) = 175.
        radius = Math.max(80f, Math.min(radius, Math.max(getWidth(), getHeight()) * 1.5f));

        // Lights without a colour use a default warm tone.
        Color lc = light.lightColor != null ? light.lightColor : new Color(255, 220, 80);

        // ── Costruisci lista di segmenti bloccanti ─────────────────────────
        // Ogni segmento = {x0,y0,x1,y1} in coordinate schermo
        List<float[]> segments = buildBlockingSegments(lx, ly, radius);

        // ── Raccogli gli angoli dei raggi ──────────────────────────────────
        List<Float> angles = buildUniqueAngles(lx, ly, segments, radius);
        // If no angles were found only the simple glow is drawn.
        if (angles.isEmpty()) {
            // Nessun angolo: disegna glow semplice
            paintGlow(g2, lx, ly, radius, lc, intensity);
            return;
        }
        // Sorting by angle in -π..π orders the hit points around the light, so they form a simple
        // outline.
        angles.sort(Float::compareTo);

        // ── Lancia raggi e raccogli punti di impatto ────────────────────────
        List<float[]> hitPoints = new ArrayList<>();
        // Rays go a tiny bit either side of each angle so a ray passing a corner also reports what
        // lies just beyond it.
        for (float a : angles) {
            // Tre raggi per angolo: -ε, 0, +ε per catturare discontinuità
            for (float offset : new float[]{-0.0001f, 0f, 0.0001f}) {
                float angle = a + offset;
                float[] hit = castRay(lx, ly, angle, radius, segments);
                // castRay always returns a point, at reach distance when nothing is hit, so every
                // ray adds one vertex.
                hitPoints.add(hit);
            }
        }

        // ── Crea poligono da punti di impatto e riempi con gradiente ────────
        int n = hitPoints.size();
        // Points are truncated to whole pixels for the outline.
        int[] polyX = new int[n], polyY = new int[n];
        for (int i = 0; i < n; i++) {
            polyX[i] = (int) hitPoints.get(i)[0];
            polyY[i] = (int) hitPoints.get(i)[1];
        }

        // ── Prima riempi l'area illuminata ──────────────────────────────────
        Graphics2D gLit = (Graphics2D) g2.create();
        gLit.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        java.awt.geom.GeneralPath litArea = new java.awt.geom.GeneralPath();
        // Built only when there are points; an empty path would clip away all the light.
        if (n > 0) {
            litArea.moveTo(polyX[0], polyY[0]);
            for (int i = 1; i < n; i++) litArea.lineTo(polyX[i], polyY[i]);
            litArea.closePath();
        }
        // Gradiente RadialGradientPaint dal centro luce verso i bordi del poly
        float[] fractions = {0f, 0.4f, 1f};
        // At intensity 1 the alphas are 220 at the centre, 120 at 40% of the reach and 0 at the
        // edge.
        Color[] gradColors = {
            new Color(lc.getRed(), lc.getGreen(), lc.getBlue(), (int)(220 * intensity)),
            new Color(lc.getRed(), lc.getGreen(), lc.getBlue(), (int)(120 * intensity)),
            new Color(lc.getRed(), lc.getGreen(), lc.getBlue(), 0)
        };
        java.awt.RadialGradientPaint rgp = new java.awt.RadialGradientPaint(
            lx, ly, Math.max(1f, radius), fractions, gradColors);

        // The gradient square is clipped to the lit outline, so shadows are what the rays could
        // not reach; the 0.6 composite keeps elements visible under the light.
        gLit.setClip(litArea);
        gLit.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.60f));
        gLit.setPaint(rgp);
        // The square covers the full reach; the clip trims it to the lit area.
        gLit.fillRect((int)(lx - radius), (int)(ly - radius), (int)(radius*2), (int)(radius*2));
        gLit.dispose();

        // ── "Flare" centrale luminoso ──────────────────────────────────────
        paintGlow(g2, lx, ly, radius * 0.25f, lc, Math.min(1f, intensity * 1.2f));
    }

    private void paintGlow(Graphics2D g2, float lx, float ly, float radius, Color lc, float intensity) {
        // Gradiente radiale stretto vicino al centro
        float[] fractions = {0f, 0.5f, 1f};
        // The centre colour keeps full red and green and adds 100 to blue, capped at 255; alpha
        // values are 255*intensity, so intensity must stay within 0..1.
        Color[] colors = {
            new Color(255, 255, Math.min(255, lc.getBlue() + 100), (int)(255 * intensity)),
            new Color(lc.getRed(), lc.getGreen(), lc.getBlue(), (int)(140 * intensity)),
            new Color(lc.getRed(), lc.getGreen(), lc.getBlue(), 0)
        };
        java.awt.RadialGradientPaint rgp = new java.awt.RadialGradientPaint(
            lx, ly, Math.max(1f, radius), fractions, colors);
        Graphics2D gGlow = (Graphics2D) g2.create();
        gGlow.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // A 0.9 composite lets the scene show faintly through the glow.
        gGlow.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f));
        gGlow.setPaint(rgp);
        // Fills a circle of the given radius fading out to transparent at its edge.
        gGlow.fillOval((int)(lx - radius), (int)(ly - radius), (int)(radius*2), (int)(radius*2));
        gGlow.dispose();
    }

    // ── Rotazione segmento attorno al centro dell'elemento ────────────────────

    private float[] rotSeg(float x0, float y0, float x1, float y1,
                           float cx, float cy, double rad) {
        // Zero rotation returns the points as given, skipping the trig.
        if (rad == 0) return new float[]{x0, y0, x1, y1};
        double cos = Math.cos(rad), sin = Math.sin(rad);
        // Both ends are turned about (cx, cy) in screen units: with 90°, a point 10 px right of
        // the centre moves 10 px down.
        float rx0 = (float)(cx + (x0-cx)*cos - (y0-cy)*sin);
        float ry0 = (float)(cy + (x0-cx)*sin + (y0-cy)*cos);
        float rx1 = (float)(cx + (x1-cx)*cos - (y1-cy)*sin);
        float ry1 = (float)(cy + (x1-cx)*sin + (y1-cy)*cos);
        return new float[]{rx0, ry0, rx1, ry1};
    }

    // ── Ray casting ───────────────────────────────────────────────────────────

    /**
     * Costruisce la lista di segmenti {x0,y0,x1,y1} (in coordinate schermo)
     * che bloccano la luce.  Tutti i segmenti sono ruotati attorno al centro
     * del proprio elemento per rispettare la rotation.
     */
    private List<float[]> buildBlockingSegments(float lx, float ly, float radius) {
        List<float[]> segments = new ArrayList<>();

        for (SceneElement blocker : elements) {
            // Other lights and elements with transparency below 30 cast no shadow.
            if (blocker.lightness > 0) continue;
            if (blocker.transparency < 30) continue;
            int[] bsc = sceneToScreen(blocker.x, blocker.y);
            int bw = (int)(blocker.w * zoom);
            int bh = (int)(blocker.h * zoom);
            float x0 = bsc[0], y0 = bsc[1];
            float x1 = x0 + bw, y1 = y0 + bh;

            // Blockers whose nearest box point is farther than max(1.8 × reach, 0.8 × panel width)
            // are skipped; with reach 175 and width 800 the limit is max(315, 640) = 640 px.
            float minD = Math.max(radius * 1.8f, getWidth() * 0.8f);
            // Nearest point of the unrotated box to the light, by clamping the light position into
            // the box.
            float nearX = Math.max(x0, Math.min(lx, x1));
            float nearY = Math.max(y0, Math.min(ly, y1));
            float distToLight = (float)Math.hypot(nearX - lx, nearY - ly);
            if (distToLight > minD) continue;

            // Only the cases below add edges; other types, such as the UI types and the camera,
            // cast no shadow.
            switch (blocker.type) {
                case CUBE, IMAGE -> {
                    // Rotazione attorno al centro del blocker
                    float cx = (x0 + x1) / 2f, cy = (y0 + y1) / 2f;
                    double rad = Math.toRadians(blocker.rotation);
                    // Boxes give four edges turned about the box centre.
                    segments.add(rotSeg(x0,y0, x1,y0,  cx,cy,rad));
                    segments.add(rotSeg(x1,y0, x1,y1,  cx,cy,rad));
                    segments.add(rotSeg(x1,y1, x0,y1,  cx,cy,rad));
                    segments.add(rotSeg(x0,y1, x0,y0,  cx,cy,rad));
                }
                case RHOMBUS -> {
                    float mx = (x0+x1)/2f, my = (y0+y1)/2f;
                    double rad = Math.toRadians(blocker.rotation);
                    // Rhombus corners are the midpoints of the box sides.
                    segments.add(rotSeg(mx,y0, x1,my,  mx,my,rad));
                    segments.add(rotSeg(x1,my, mx,y1,  mx,my,rad));
                    segments.add(rotSeg(mx,y1, x0,my,  mx,my,rad));
                    segments.add(rotSeg(x0,my, mx,y0,  mx,my,rad));
                }
                case TRIANGLE -> {
                    // Triangle apex at top centre, base along the bottom, as in buildShape.
                    float tx0 = x0+bw/2f, ty0 = y0;
                    float tx1 = x1,       ty1 = y1;
                    float tx2 = x0,       ty2 = y1;
                    float cx = (x0+x1)/2f, cy = (y0+y1)/2f;
                    double rad = Math.toRadians(blocker.rotation);
                    segments.add(rotSeg(tx0,ty0, tx1,ty1,  cx,cy,rad));
                    segments.add(rotSeg(tx1,ty1, tx2,ty2,  cx,cy,rad));
                    segments.add(rotSeg(tx2,ty2, tx0,ty0,  cx,cy,rad));
                }
                case CIRCLE -> {
                    // Circles and ellipses are approximated by 24 edges.
                    int N = 24;
                    float cx = (x0+x1)/2f, cy = (y0+y1)/2f;
                    float rx = bw/2f,      ry = bh/2f;
                    double rad = Math.toRadians(blocker.rotation);
                    for (int i = 0; i < N; i++) {
                        float a0 = (float)(i * Math.PI * 2 / N);
                        float a1 = (float)((i+1) * Math.PI * 2 / N);
                        float px0 = cx + (float)Math.cos(a0)*rx, py0 = cy + (float)Math.sin(a0)*ry;
                        float px1 = cx + (float)Math.cos(a1)*rx, py1 = cy + (float)Math.sin(a1)*ry;
                        segments.add(rotSeg(px0,py0, px1,py1,  cx,cy,rad));
                    }
                }
            }
        }
        // Bordi schermo (nessuna rotation, già in coordinate schermo)
        int W = getWidth(), H = getHeight();
        // Panel edges close the scene, so every ray hits something within the panel.
        segments.add(new float[]{0,0, W,0});
        segments.add(new float[]{W,0, W,H});
        segments.add(new float[]{W,H, 0,H});
        segments.add(new float[]{0,H, 0,0});
        return segments;
    }

    /** Costruisce gli angoli da usare per il ray-casting, inclusi i vertici dei segmenti. */
    private List<Float> buildUniqueAngles(float lx, float ly, List<float[]> segments, float radius) {
        // Two angles per edge, one for each end, so rays aim exactly at corners.
        List<Float> angles = new ArrayList<>();
        for (float[] seg : segments) {
            angles.add((float)Math.atan2(seg[1] - ly, seg[0] - lx));
            angles.add((float)Math.atan2(seg[3] - ly, seg[2] - lx));
        }
        // Aggiunge 90 angoli equidistanti sull'intero giro
        int extra = 90;
        for (int i = 0; i < extra; i++) {
            // 90 more angles, one every 4° from -180° to 176°, fill in gaps between corners;
            // duplicates are kept. One box plus the panel gives 8 edges, 16 + 90 = 106 angles and
            // 318 rays.
            angles.add((float)(-Math.PI + i * Math.PI * 2 / extra));
        }
        return angles;
    }

    /**
     * Lancia un raggio dalla sorgente in direzione `angle` e ritorna
     * il punto di intersezione più vicino con un segmento bloccante,
     * oppure il punto alla distanza maxDist se non ci sono ostacoli.
     */
    private float[] castRay(float lx, float ly, float angle, float maxDist,
                             List<float[]> segments) {
        // The direction has unit length, so t is the distance along the ray in pixels.
        float rdx = (float)Math.cos(angle), rdy = (float)Math.sin(angle);
        // Starting at the reach means farther hits are ignored.
        float minT = maxDist;
        float hitX = lx + rdx * maxDist, hitY = ly + rdy * maxDist;

        for (float[] seg : segments) {
            float sx = seg[0], sy = seg[1];
            float sdx = seg[2] - seg[0], sdy = seg[3] - seg[1];
            float denom = rdx * sdy - rdy * sdx;
            // Edges parallel to the ray are skipped.
            if (Math.abs(denom) < 1e-8f) continue;
            // t is the distance along the ray and u the position along the edge (0..1). Example:
            // light (0,0), angle 0, edge x = 100 from y -50 to 50 gives denom 100, t = 100, u =
            // 0.5, hit (100, 0).
            float t = ((sx - lx) * sdy - (sy - ly) * sdx) / denom;
            float u = ((sx - lx) * rdy - (sy - ly) * rdx) / denom;
            // Only hits in front of the light, on the edge and nearer than the best so far replace
            // it.
            if (t >= 0 && t < minT && u >= 0 && u <= 1) {
                minT = t; hitX = lx + rdx * t; hitY = ly + rdy * t;
            }
        }
        return new float[]{hitX, hitY};
    }

    /**
     * Disegna un'ombra dietro l'elemento rispetto alla luce.
     * L'ombra è una zona scura semitrasparente nella direzione
     * opposta alla luce.
     */
    private void castShadowAdditive(Graphics2D sg, int lx, int ly, float lightRadius, float intensity,
                                    int bcx, int bcy, int bw, int bh, float distToLight) {
        // Direction from the light to the blocker centre; a blocker on top of the light casts
        // nothing.
        double dx = bcx - lx, dy = bcy - ly;
        double dist = Math.hypot(dx, dy);
        if (dist < 1) return;
        double ndx = dx / dist, ndy = dy / dist;

        // Lunghezza ombra: più la luce è vicina, più l'ombra è lunga
        double shadowLen = lightRadius * 2.0 * (1.0 - distToLight / (lightRadius * 1.5));
        shadowLen = Math.max(30, shadowLen);  // almeno 30px visibili

        int halfW = Math.max(bw, bh) / 2;
        // Half width is 90% of half the larger side, across the light direction.
        double perpX = -ndy * halfW * 0.9, perpY = ndx * halfW * 0.9;

        // Poligono ombra = base sull'oggetto + estensione in direzione opposta alla luce
        int[] xs = {
            (int)(bcx + perpX),
            (int)(bcx - perpX),
            (int)(bcx - perpX*0.3 + ndx*shadowLen),
            (int)(bcx + perpX*0.3 + ndx*shadowLen)
        };
        // The far end is narrowed to 30% of the near width, so the shadow tapers.
        int[] ys = {
            (int)(bcy + perpY),
            (int)(bcy - perpY),
            (int)(bcy - perpY*0.3 + ndy*shadowLen),
            (int)(bcy + perpY*0.3 + ndy*shadowLen)
        };

        // Ombra: usa SRC_OVER con colore scuro semitrasparente
        // Colore = nero con alpha proporzionato all'intensità della luce
        float shadowAlpha = Math.min(0.75f, intensity * 0.85f);
        sg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, shadowAlpha));
        sg.setColor(new Color(0, 0, 0, (int)(200 * shadowAlpha)));
        sg.fillPolygon(xs, ys, 4);
    }

    // ── Costruzione Shape per elemento ────────────────────────────────────────
    private Shape buildShape(SceneElement el, int x, int y, int w, int h) {
        // The switch covers every element type: box types map to rectangles, CIRCLE to an ellipse,
        // TRIANGLE to an apex at top centre and RHOMBUS to side midpoints.
        return switch (el.type) {
            case CUBE -> new java.awt.geom.Rectangle2D.Float(x, y, w, h);
            case CIRCLE -> new java.awt.geom.Ellipse2D.Float(x, y, w, h);
            case TRIANGLE -> new Polygon(
                new int[]{x+w/2, x+w, x},
                new int[]{y, y+h, y+h}, 3);
            case RHOMBUS -> new Polygon(
                new int[]{x+w/2, x+w, x+w/2, x},
                new int[]{y, y+h/2, y+h, y+h/2}, 4);
            case UI_BUTTON, UI_TEXTFIELD, UI_PANEL, UI_TEXT, CAMERA, IMAGE ->
                new java.awt.geom.Rectangle2D.Float(x, y, w, h);
        };
    }

    /**
     * Disegna in `sg` l'ombra proiettata dall'elemento bloccante
     * nella direzione che va dalla sorgente verso l'elemento.
     */
    private void castShadow(Graphics2D sg, SceneElement light, SceneElement blocker,
                            int lx, int ly, float lightRadius) {
        int[] bsc = sceneToScreen(blocker.x, blocker.y);
        int bw = (int)(blocker.w * zoom);
        int bh = (int)(blocker.h * zoom);

        // Proietta l'ombra dietro l'elemento (dalla sorgente verso l'elemento ed oltre)
        int bcx = bsc[0] + bw / 2, bcy = bsc[1] + bh / 2;
        double dx = bcx - lx, dy = bcy - ly;
        double dist = Math.hypot(dx, dy);
        if (dist < 1) return;
        // Shadow length is 1.5 × reach and the far end is as wide as the near end.
        double shadowLen = lightRadius * 1.5;  // ombra lunga 1.5 volte il raggio
        double ndx = dx / dist, ndy = dy / dist;

        // Semi-larghezza dell'ombra, perpendicolare alla direzione della luce
        int halfW = Math.max(bw, bh) / 2;
        double perpX = -ndy * halfW * 0.8, perpY = ndx * halfW * 0.8;

        // Poly ombra: dal centro dell'elemento verso l'esterno
        int[] xs = {(int)(bcx + perpX), (int)(bcx - perpX),
                    (int)(bcx - perpX + ndx * shadowLen), (int)(bcx + perpX + ndx * shadowLen)};
        int[] ys = {(int)(bcy + perpY), (int)(bcy - perpY),
                    (int)(bcy - perpY + ndy * shadowLen), (int)(bcy + perpY + ndy * shadowLen)};

        // Darkness follows the light's lightness, capped at 0.85; the composite is reset to opaque
        // afterwards.
        float blockerAlpha = Math.min(0.85f, (light.lightness / 100f) * 0.9f);
        sg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, blockerAlpha));
        sg.setColor(new Color(0, 0, 0, (int)(200 * blockerAlpha)));
        sg.fillPolygon(xs, ys, 4);
        sg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
    }

    // ── Colore con brightness e darkness ────────────────────────────────────

    private Color applyBrightnessDarkness(Color c, int brightness, int darkness) {
        // Works in HSB: brightness scales the value channel and darkness subtracts from it; hue
        // and saturation stay.
        float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        float b = hsb[2] * (brightness / 100f);
        b = Math.max(0f, Math.min(1f, b));
        // Example: value 0.8 with brightness 50 and darkness 10 gives 0.4, then 0.3; both steps
        // keep it within 0..1.
        b = Math.max(0f, b - darkness / 100f);
        return Color.getHSBColor(hsb[0], hsb[1], b);
    }

    // ── Texture / immagine con mode ──────────────────────────────────────────

    /**
     * Rendering texture con supporto per:
     *  - angle: rotazione della texture attorno al centro dell'elemento
     *  - scale: fattore di scala della texture
     *  - posX/posY: offset della texture in coordinate scena
     *  - mode "repeat": tile la texture scalata e traslata su tutta la bounding box
     *  - altrimenti: l'immagine viene stirata sulla bounding box w×h
     */
    private void drawTextureOrImage(Graphics2D g2, BufferedImage img,
            int x, int y, int w, int h,
            String mode, double angle, double scale,
            double posX, double posY, double zoom,
            int brightness, int darkness) {

        // A copy of the graphics keeps the texture rotation from leaking into the element's own
        // transform.
        Graphics2D gt = (Graphics2D) g2.create();
        gt.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        if (angle != 0) {
            // Texture angle turns about the element's centre, on top of any element rotation
            // already applied.
            gt.rotate(Math.toRadians(angle), x + w / 2.0, y + h / 2.0);
        }

        if ("repeat".equals(mode)) {
            // Dimensione tile = immagine * scale * zoom
            int tw = Math.max(1, (int)(img.getWidth()  * scale * zoom));
            // Tile size in screen pixels is image × scale × zoom: a 64 px image at scale 0.5 and
            // zoom 2 gives 64 px tiles, never below 1.
            int th = Math.max(1, (int)(img.getHeight() * scale * zoom));
            // Offset tile in pixel schermo
            int ox = (int)(posX * zoom) % tw;
            // The offset is moved to zero or below, so tiling starts at or left of the box: posX
            // 10 at zoom 2 gives 20, then 20 - 64 = -44.
            int oy = (int)(posY * zoom) % th;
            if (ox > 0) ox -= tw;
            if (oy > 0) oy -= th;
            // Quando l'elemento è ruotato, estendi il range di tiling
            // di un margine pari alla diagonale dell'elemento per coprire
            // gli angoli che la rotazione proietta fuori dalla bounding box.
            int margin = (angle != 0) ? (int) Math.ceil(Math.hypot(w, h)) : 0;
            // With the texture rotated, tiling extends by the box diagonal on every side so the
            // turned tiles still cover the corners.
            int loopX0 = x + ox - margin;
            int loopY0 = y + oy - margin;
            int loopX1 = x + w + margin;
            int loopY1 = y + h + margin;
            // Allinea il primo tile a griglia regolare per evitare sfasature
            loopX0 -= ((loopX0 - (x + ox)) % tw + tw) % tw;
            // The start is pulled back to a whole number of tiles from x + ox: margin 100 with
            // tile 64 moves it 28 px further, to -128, two tiles.
            loopY0 -= ((loopY0 - (y + oy)) % th + th) % th;
            // Usa RescaleOp per applicare brightness/darkness all'immagine
            BufferedImage adjusted = applyBrightnessDarknessToImage(img, brightness, darkness);
            for (int tx = loopX0; tx < loopX1; tx += tw) {
                for (int ty = loopY0; ty < loopY1; ty += th) {
                    // Each tile is drawn stretched to the tile size; the clip trims tiles to the
                    // element outline.
                    gt.drawImage(adjusted, tx, ty, tw, th, null);
                }
            }
        } else {
            // "fill": ridimensiona l'immagine derivata su w×h,
            // ignorando posX/posY/scale per restare aderenti alla bounding dell'elemento.
            gt.drawImage(applyBrightnessDarknessToImage(img, brightness, darkness), x, y, w, h, null);
        }
        // Only the copy is disposed; the caller's graphics keeps its own state.
        gt.dispose();
    }

    /**
     * Applica brightness e darkness a un'immagine tramite RescaleOp.
     * brightness: 0-100 (scala i canali colore).
     * darkness:   0-100 (aggiunge offset negativo).
     */
    private BufferedImage applyBrightnessDarknessToImage(BufferedImage src,
            int brightness, int darkness) {
        // Default brightness 100 and darkness 0 return the source as is, avoiding a per-frame
        // copy.
        if (brightness == 100 && darkness == 0) return src;
        // Colour channels are multiplied by brightness/100 and shifted down by darkness × 2.55;
        // alpha stays: brightness 80 and darkness 10 turn 200 into 200 × 0.8 - 25.5 = 134.5.
        float scale = brightness / 100f;
        float offset = -(darkness / 100f) * 255f;
        java.awt.image.RescaleOp op = new java.awt.image.RescaleOp(
            new float[]{ scale, scale, scale, 1f },
            new float[]{ offset, offset, offset, 0f },
            null
        );
        // Assicuriamoci che l'immagine sorgente sia compatibile ARGB prima del filter
        BufferedImage argb = ensureARGB(src);
        // The result is a new ARGB image on every call, so the source image is never changed.
        BufferedImage out  = new BufferedImage(argb.getWidth(), argb.getHeight(),
                                               BufferedImage.TYPE_INT_ARGB);
        op.filter(argb, out);
        return out;
    }

    /** Garantisce che l'immagine sia in modalità TYPE_INT_ARGB (necessario per RescaleOp). */
    private BufferedImage ensureARGB(BufferedImage img) {
        // Already ARGB images are used directly; others are redrawn into an ARGB copy so the
        // four-channel RescaleOp matches them.
        if (img.getType() == BufferedImage.TYPE_INT_ARGB) return img;
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(),
                                              BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return out;
    }

    // ── HUD overlay ──────────────────────────────────────────────────────────
    private void paintOverlay(Graphics2D g2) {
        // Panel height fits 5 lines of 17 px plus padding: 5 × 17 + 24 = 109 px, anchored 10 px
        // from the bottom-left corner.
        int pad = 12, lineH = 17, panH = 5 * lineH + pad * 2;
        int panW = 210;
        int py = getHeight() - panH - 10;
        int px = 10;

        // Pannello semitrasparente
        g2.setColor(new Color(22, 18, 10, 200));
        g2.fillRoundRect(px, py, panW, panH, 10, 10);
        g2.setColor(new Color(64, 63, 61));
        g2.setStroke(new BasicStroke(1f));
        g2.drawRoundRect(px, py, panW, panH, 10, 10);

        g2.setFont(new Font("JetBrains Mono", Font.PLAIN, 11));
        int tx = px + pad, ty = py + pad + 12;

        // Rettangolo rubber-band
        if (rubberBanding) {
            // The rubber band is drawn with the HUD, so it sits over the elements and gizmo.
            int x = Math.min(rubberX0, rubberX1), y = Math.min(rubberY0, rubberY1);
            int w = Math.abs(rubberX1 - rubberX0), h = Math.abs(rubberY1 - rubberY0);
            g2.setColor(new java.awt.Color(245, 185, 95, 40));
            g2.fillRect(x, y, w, h);
            g2.setColor(new java.awt.Color(245, 185, 95, 180));
            g2.setStroke(new java.awt.BasicStroke(1.2f, java.awt.BasicStroke.CAP_ROUND,
                java.awt.BasicStroke.JOIN_ROUND, 1, new float[]{4,3}, 0));
            g2.drawRect(x, y, w, h);
        }

        // Panel centre mapped to scene units for the "cur" line.
        double[] center = screenToScene(getWidth()/2, getHeight()/2);
        drawInfoLine(g2, tx, ty,           "cam",  String.format("%.1f, %.1f", camX, camY));
        drawInfoLine(g2, tx, ty+lineH,     "cur",  String.format("%.1f, %.1f", center[0], center[1]));
        drawInfoLine(g2, tx, ty+lineH*2,   "zoom", String.format("%.2fx", zoom));
        drawInfoLine(g2, tx, ty+lineH*3,   "objs", String.valueOf(elements.size()));
        // Shows the timer tick count per second, not the smoothed paint rate.
        drawInfoLine(g2, tx, ty+lineH*4,   "fps",  String.valueOf(fps));
    }

    private void drawInfoLine(Graphics2D g2, int x, int y, String key, String val) {
        // Keys are drawn dim and values 48 px to the right in a brighter colour.
        g2.setColor(new Color(100, 98, 95));
        g2.drawString(key + ":", x, y);
        g2.setColor(new Color(221, 207, 179));
        g2.drawString(val, x + 48, y);
    }

    // ── API pubblica ──────────────────────────────────────────────────────────
    public List<SceneElement> getElements() {
        // Read-only view of the live list, in paint order.
        return Collections.unmodifiableList(elements);
    }

    public SceneElement getSelected() {
        // The primary element, or null when nothing is selected.
        return selectedElement;
    }

    public void setOnSelectionChanged(Consumer<SceneElement> cb) {
        this.onSelectionChanged = cb;
    }

    public void setOnElementCreated(Consumer<SceneElement> cb) {
        this.onElementCreated = cb;
    }

    public void setOnElementDeleted(Consumer<SceneElement> cb) {
        this.onElementDeleted = cb;
    }

    /**
     * Same as deleting from the menu, including removal of the element's .vj files when a project
     * root is set.
     */
    public void removeElement(SceneElement el) { deleteElement(el); }

    /**
     * Disegna un bordo colorato con etichetta per ogni elemento
     * selezionato da un altro utente in sessione collab.
     * Il colore/nome arriva da {@link RemoteUser}.
     */
    private void paintRemoteSelections(Graphics2D g2) {
        CollabIntegration ci = CollabIntegration.current();
        // Drawn only during an active session with a project open.
        if (ci == null || !ci.isActive() || projectRoot == null) return;
        for (SceneElement el : elements) {
            // Elements without a file cannot be matched to a peer's selection and are skipped.
            if (el.vjFilePath == null) continue;
            String rel = ci.relativizePublic(new File(el.vjFilePath));
            RemoteUser u = ci.remoteSelecting(rel);
            if (u == null) continue;
            int[] tl = sceneToScreen(el.x, el.y);
            // The outline is drawn 3 px outside the unrotated box, at least 4 px in each size, so
            // it stays visible on tiny elements.
            int w = Math.max(4, (int)(el.w * zoom));
            int h = Math.max(4, (int)(el.h * zoom));
            g2.setStroke(new BasicStroke(2.5f));
            g2.setColor(u.color);
            g2.drawRoundRect(tl[0] - 3, tl[1] - 3, w + 6, h + 6, 6, 6);
            // Pillola con nome utente in alto
            g2.setFont(new Font("Arial", Font.BOLD, 11));
            FontMetrics fm = g2.getFontMetrics();
            int tw = fm.stringWidth(u.name);
            g2.setColor(new Color(u.color.getRed(), u.color.getGreen(), u.color.getBlue(), 220));
            // The name tag sits above the outline, sized to the measured text width plus 8 px.
            g2.fillRoundRect(tl[0] - 3, tl[1] - 20, tw + 8, 16, 5, 5);
            g2.setColor(Color.WHITE);
            g2.drawString(u.name, tl[0] + 1, tl[1] - 8);
        }
    }
}
