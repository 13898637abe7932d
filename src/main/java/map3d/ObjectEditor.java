package map3d;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import worldmap.Json;
import worldmap.WorldBase;

/** Live object editing on the project: selection (with the captured base as an
 *  implicit selectable member), checkpoint undo/redo, click/multi-select, copy
 *  &amp; paste, delete, rename, list reorder and group merge/unmerge. Owns
 *  selection; mutations it performs notify the editor through {@link Ui} so the
 *  UI re-reads a fresh state. */
final class ObjectEditor {

    /** Selection id of the captured base, kept alongside real object ids. */
    static final String BASE_ID = "@base";

    /** Callbacks into the editor so it can refresh after a change. */
    interface Ui {
        void objectsChanged();   // list membership/order changed
        void selectionChanged(); // inspector + lists
        void transformsChanged();// only gizmo/inspector targets
        void objectsEdited();    // a field changed, no structural change
        void dirty();            // project has unsaved changes
        void log(String message);
    }

    private final Map3DProject project;
    private final Map3DApp app;
    private final Ui ui;

    private final LinkedHashSet<String> selection = new LinkedHashSet<>();
    private final Deque<String> undo = new ArrayDeque<>();
    private final Deque<String> redo = new ArrayDeque<>();
    /** Serialized object clipboard; each paste mints fresh ids and nudges so
     *  repeated pastes stack instead of overlapping. */
    private List<Map<String, Object>> clipboard = List.of();
    private int pasteCount = 0;
    private boolean dragCheckpoint = false; // one undo step per gizmo drag
    /** Continuous-edit grouping for {@link #checkpointCoalesced}: holding an
     *  arrow key or dragging a slider is one undo step, not hundreds. */
    private String editKey = null;
    private long editAt = 0;
    private static final int MAX_UNDO = 100;

    /** Set by the editor: run whenever the hidden base parts or the base
     *  transform change, so the renderer can rebuild the base meshes. */
    Runnable onBaseStateChanged = () -> {};

    /** Transient elements from {@link #selectBasePart}: object id → its state
     *  when created. {@link #cleanupTransientParts} removes ones that were
     *  never edited once deselected, so click-browsing doesn't flood the
     *  object list. Session-only; not in snapshots. */
    private final Map<String, String> transientParts = new HashMap<>();

    ObjectEditor(Map3DProject project, Map3DApp app, Ui ui) {
        this.project = project;
        this.app = app;
        this.ui = ui;
    }

    // ---- queries ------------------------------------------------------

    List<MapObject> objects() { return project.objects; }

    Set<String> selection() { return Collections.unmodifiableSet(selection); }

    MapObject get(String id) {
        // Only top-level objects are searched; group children are never found here.
        for (MapObject o : project.objects) if (o.id.equals(id)) return o;
        return null;
    }

    /** The selected real objects (the base id is not part of this list). */
    List<MapObject> selectedObjects() {
        List<MapObject> l = new ArrayList<>();
        for (String id : selection) {
            MapObject o = get(id);
            if (o != null) l.add(o);
        }
        return l;
    }

    /** Whether the captured base is part of the current selection. */
    boolean baseSelected() { return selection.contains(BASE_ID); }

    /** Pushes the current state to the renderer: copies sever the view from the
     *  model, so a gizmo-drag transform never leaks into the project. */
    void pushScene() {
        List<MapObject> copies = new ArrayList<>(project.objects.size());
        for (MapObject o : project.objects) copies.add(o.copy(false));
        app.setObjects(copies);
        app.setObjectSelection(selection);
    }

    /** A structural change: push + refresh + dirty. */
    private void changed() {
        pushScene();
        ui.objectsChanged();
        ui.dirty();
    }

    // ---- undo / redo ----------------------------------------------------
    // Snapshots are JSON strings of the whole undoable state (objects, hidden
    // base parts, base transform, selection), which makes every op undoable
    // by construction instead of hand-written inverses.

    private String snapshot() {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Object> l = new ArrayList<>();
        for (MapObject o : project.objects) l.add(o.toJson());
        m.put("objects", l);
        m.put("hidden", new ArrayList<>(project.hiddenBaseParts));
        m.put("bp", List.of(project.basePos[0], project.basePos[1], project.basePos[2]));
        m.put("br", List.of(project.baseRot[0], project.baseRot[1],
                project.baseRot[2], project.baseRot[3]));
        m.put("bs", List.of(project.baseScale[0], project.baseScale[1], project.baseScale[2]));
        m.put("sel", new ArrayList<>(selection));
        return Json.write(m);
    }

    @SuppressWarnings("unchecked")
    private void restore(String snap) {
        // Transient captures are session-only and not part of snapshots.
        transientParts.clear();
        Map<String, Object> m = Json.parseObject(snap);
        project.objects.clear();
        if (m.get("objects") instanceof List<?> l)
            for (Object o : l) if (o instanceof Map<?, ?> om) {
                MapObject mo = MapObject.fromJson((Map<String, Object>) om);
                if (mo != null) project.objects.add(mo);
            }
        Set<String> oldHidden = new LinkedHashSet<>(project.hiddenBaseParts);
        double[] oldPos = project.basePos.clone(), oldRot = project.baseRot.clone(),
                oldScale = project.baseScale.clone();
        project.hiddenBaseParts.clear();
        if (m.get("hidden") instanceof List<?> h)
            for (Object x : h) if (x instanceof String hs) project.hiddenBaseParts.add(hs);
        project.basePos = parseVec3(m.get("bp"), project.basePos);
        project.baseRot = parseVec4(m.get("br"), project.baseRot);
        project.baseScale = parseVec3(m.get("bs"), project.baseScale);
        selection.clear();
        // Ids are filtered against the restored object list, so objects must be restored before
        // the selection.
        if (m.get("sel") instanceof List<?> sl)
            for (Object x : sl) if (x instanceof String id &&
                    (id.equals(BASE_ID) || get(id) != null)) selection.add(id);
        // Base meshes are rebuilt only when the hidden parts or the base transform actually
        // differ, so undoing a plain object edit skips that work. The old values must be captured
        // before the fields below are overwritten.
        if (!oldHidden.equals(project.hiddenBaseParts)
                || !Arrays.equals(oldPos, project.basePos)
                || !Arrays.equals(oldRot, project.baseRot)
                || !Arrays.equals(oldScale, project.baseScale)) onBaseStateChanged.run();
        changed();
        ui.selectionChanged();
    }

    private static double[] parseVec3(Object o, double[] def) {
        return parseVec(o, 3, def);
    }

    private static double[] parseVec4(Object o, double[] def) {
        return parseVec(o, 4, def);
    }

    private static double[] parseVec(Object o, int n, double[] def) {
        // A missing or wrongly sized list keeps the current value. Non-numeric entries inside a
        // list of the right size become 0.
        if (o instanceof List<?> l && l.size() == n) {
            double[] v = new double[n];
            for (int i = 0; i < n; i++) v[i] = Json.num(l.get(i), 0);
            return v;
        }
        return def;
    }

    /** Records an undo checkpoint before a mutation (clears redo). */
    void checkpoint() {
        undo.push(snapshot());
        while (undo.size() > MAX_UNDO) undo.removeLast();
        redo.clear();
        // Resetting the key makes the next coalesced edit record its own step.
        editKey = null;
    }

    /** Checkpoint used by continuous inputs (arrow keys, dragged sliders,
     *  held keys): consecutive calls with the same key within ~1.5s do not
     *  each record, so one edit session is one undo step. An undo severs
     *  the session (see {@link #undo}). */
    void checkpointCoalesced(String key) {
        long now = System.currentTimeMillis();
        // editAt moves forward on every call, so the 1.5 s gap is measured from the previous call,
        // not from the start of the session. With the same key at 0 ms, 1000 ms and 2400 ms, only
        // the first call checkpoints. A held key keeps one step for as long as it repeats faster
        // than that.
        if (!key.equals(editKey) || now - editAt >= 1500) checkpoint();
        editKey = key;
        editAt = now;
    }

    boolean canUndo() { return !undo.isEmpty(); }

    boolean canRedo() { return !redo.isEmpty(); }

    /** Undo: restores the previous state (the just-undone edit is pushed onto
     *  redo). The coalescing session is severed so a following edit records a
     *  fresh step even if the same field is touched. */
    void undo() {
        if (undo.isEmpty()) return;
        // The current state goes to redo before the restore replaces it.
        redo.push(snapshot());
        restore(undo.pop());
        editKey = null;
    }

    void redo() {
        if (redo.isEmpty()) return;
        // This pushes directly instead of calling checkpoint(), which would clear the remaining
        // redo steps.
        undo.push(snapshot());
        restore(redo.pop());
        editKey = null;
    }

    // ---- selection ------------------------------------------------------

    /** Plain click selects (or toggles in/out with {@code shift}). */
    void click(String id, boolean shift) {
        // Without shift, a null id clears the selection.
        if (!shift) selection.clear();
        if (id != null) {
            if (shift && selection.contains(id)) selection.remove(id);
            else selection.add(id);
        }
        selectionPushed();
    }

    /** Selects exactly these ids. No-op if unchanged. */
    void setSelection(Collection<String> ids) {
        // Set equality ignores order, so the same ids in another order count as unchanged.
        if (selection.equals(new LinkedHashSet<>(ids))) return;
        selection.clear();
        selection.addAll(ids);
        selectionPushed();
    }

    /** Box select: applies the enclosed ids (add when {@code shift}). */
    void boxSelect(List<String> ids, boolean shift) {
        if (!shift) selection.clear();
        selection.addAll(ids);
        selectionPushed();
    }

    void selectAll() {
        selection.clear();
        for (MapObject o : project.objects) if (o.visible) selection.add(o.id);
        selectionPushed();
    }

    void deselect() {
        selection.clear();
        selectionPushed();
    }

    private void selectionPushed() {
        // Ids that no longer resolve to a top-level object are dropped, except the base id, which
        // is never an object.
        selection.removeIf(id -> !id.equals(BASE_ID) && get(id) == null);
        // Pruning runs before the renderer is told, so a dropped capture is not shown selected.
        cleanupTransientParts();
        app.setObjectSelection(selection);
        ui.selectionChanged();
    }

    // ---- capture base parts to objects ------------------------------------

    /** Captures the clicked base part as a selectable object standing at its
     *  original place, and hides the base part it came from. If that part was
     *  captured before, its existing object is re-selected instead. */
    void selectBasePart(WorldBase.Part part, boolean shift) {
        if (part == null) return;
        for (MapObject o : project.objects)
            if (part.ref().equals(o.baseRef)) {
                click(o.id, shift); // already captured — edit the existing one
                return;
            }
        MapObject o = new MapObject();
        o.kind = MapObject.Kind.BASE_PART;
        o.baseRef = part.ref();
        double[] c = part.center(), b = part.bounds();
        o.baseOrigin = c;
        // Bounds are stored relative to the part center. Example: center (5,0,5) and bounds
        // (4,-1,4,6,1,6) give (-1,-1,-1,1,1,1).
        o.localBounds = new double[] { b[0] - c[0], b[1] - c[1], b[2] - c[2],
                b[3] - c[0], b[4] - c[1], b[5] - c[2] };
        // Where the part stands in the current base transform: scale and
        // rotate the capture-time offset by the base transform.
        double[] sc = { c[0] * project.baseScale[0], c[1] * project.baseScale[1],
                c[2] * project.baseScale[2] };
        double[] rc = MapObject.Xf.rotate(project.baseRot, sc);
        o.pos = new double[] { project.basePos[0] + rc[0], project.basePos[1] + rc[1],
                project.basePos[2] + rc[2] };
        o.rot = project.baseRot.clone();
        o.scale = project.baseScale.clone();
        o.name = uniqueName(partName(part));
        o.color = 0xC8C2B8; // neutral
        project.objects.add(o);
        project.hiddenBaseParts.add(part.ref());
        // The reference state is recorded after name, color and transform are set, so only later
        // edits count as touched. The capture itself records no checkpoint.
        transientParts.put(o.id, Json.write(o.toJson()));
        onBaseStateChanged.run();
        if (!shift) selection.clear();
        selection.add(o.id);
        pushScene();
        ui.objectsChanged();
        selectionPushed();
    }

    /** Default object name for a part label: kind words localized, area types
     *  translated by their key, anything else (building names) shown verbatim. */
    static String partName(WorldBase.Part p) {
        final String l = p.label();
        return switch (l) {
            case "B" -> Map3DLang.t("part.building");
            case "W" -> Map3DLang.t("part.window");
            case "D" -> Map3DLang.t("part.door");
            case "ROAD" -> Map3DLang.t("part.road");
            case "RAIL" -> Map3DLang.t("part.rail");
            default -> l.startsWith("AREA:")
                    ? Map3DLang.f("part.area", Map3DLang.t("part.area." + l.substring(5)))
                    : l;
        };
    }

    /** "Re-attach": removes the selected base-part captures and releases their
     *  parts back to the untouched base geometry. */
    void reattachSelected() {
        List<MapObject> sel = new ArrayList<>();
        for (MapObject o : selectedObjects())
            if (o.kind == MapObject.Kind.BASE_PART && o.baseRef != null) sel.add(o);
        if (sel.isEmpty()) return;
        checkpoint();
        for (MapObject o : sel) {
            project.objects.remove(o);
            project.hiddenBaseParts.remove(o.baseRef);
            transientParts.remove(o.id);
        }
        selection.clear();
        onBaseStateChanged.run();
        changed();
        ui.selectionChanged();
    }

    /** Deselect-time pruning: drops transient base-part captures the user
     *  never touched since capture (no longer selected, its data stayed
     *  identical), releasing those parts to the base. */
    private void cleanupTransientParts() {
        if (transientParts.isEmpty()) return;
        boolean any = false;
        for (var it = transientParts.entrySet().iterator(); it.hasNext();) {
            var e = it.next();
            // A capture that is still selected is left alone and checked again on a later
            // selection change.
            if (selection.contains(e.getKey())) continue;
            it.remove();
            MapObject o = get(e.getKey());
            if (o == null) continue;
            // Anything that changed since capture keeps the object, because the comparison is over
            // the whole serialized form, transform included. The entry is removed from the map
            // either way, so an edited capture stays as an ordinary object from then on.
            if (Json.write(o.toJson()).equals(e.getValue())) {
                project.objects.remove(o);
                project.hiddenBaseParts.remove(o.baseRef);
                any = true;
            }
        }
        if (any) {
            onBaseStateChanged.run();
            pushScene();
            ui.objectsChanged();
        }
    }

    // ---- create / edit --------------------------------------------------

    /** Adds a new primitive at the placement point, sized to the view, and
     *  selects it. */
    MapObject create(MapObject.Kind kind) {
        checkpoint();
        MapObject o = new MapObject();
        o.kind = kind;
        o.name = uniqueName(Map3DLang.t("obj.kind." + kind.name()));
        double[] p = app.placementPoint();
        // One view-sized unit is 8% of p[3], rounded and clamped to 1..20. For example 100 gives
        // 8, 300 gives 20 and 5 gives 1.
        double size = Math.max(1, Math.min(20, Math.round(p[3] * 0.08)));
        o.scale = new double[] { size, size, size };
        // The center is raised by half the size above the placement point.
        o.pos = new double[] { round(p[0]), p[1] + size / 2.0, round(p[2]) };
        o.color = switch (kind) { // default color per kind
            case SPHERE -> 0x6FA8DC;
            case PYRAMID -> 0xE0B060;
            case RAMP -> 0x9AA8B5;
            default -> 0xB4B8C0;
        };
        project.objects.add(o);
        selection.clear();
        selection.add(o.id);
        changed();
        ui.selectionChanged();
        return o;
    }

    private static double round(double v) {
        // Rounds to two decimals, e.g. 12.345 becomes 12.35.
        return Math.round(v * 100) / 100.0;
    }

    /** A name not used anywhere in the tree yet: "Cube", "Cube 2", ... */
    String uniqueName(String base) {
        Set<String> names = new HashSet<>();
        for (MapObject o : project.objects) collectNames(o, names);
        // Names are collected from the whole tree, group children included. Example: with "Cube"
        // taken, the result is "Cube 2".
        if (names.add(base)) return base;
        // Strip an existing "… N" suffix and continue counting after it.
        Matcher m = Pattern.compile("^(.*?) (\\d+)$")
                .matcher(base);
        // A base already ending in " N" continues after N. Example: "Cube 3" tries "Cube 4" first,
        // not "Cube 3 2".
        String stem = m.matches() ? m.group(1) : base;
        int from = m.matches() ? Integer.parseInt(m.group(2)) + 1 : 2;
        int i = from;
        while (names.contains(stem + " " + i)) i++;
        return stem + " " + i;
    }

    private static void collectNames(MapObject o, Set<String> s) {
        s.add(o.name);
        for (MapObject c : o.children) collectNames(c, s);
    }

    /** Inserts a built object and optionally selects it. */
    void add(MapObject o, boolean select) {
        checkpoint();
        project.objects.add(o);
        if (select) { selection.clear(); selection.add(o.id); }
        changed();
        ui.selectionChanged();
    }

    // ---- copy / paste ---------------------------------------------------

    void copy() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (MapObject o : selectedObjects()) l.add(o.toJson());
        if (l.isEmpty()) return;
        clipboard = l;
        // A new clipboard restarts the stacking, so its first paste is offset by one step.
        pasteCount = 0;
        ui.log(Map3DLang.f("obj.log.copied", l.size()));
    }

    void cut() {
        if (selectedObjects().isEmpty()) return;
        // The copy happens before the delete, while the selection still holds the objects; the
        // delete records the undo step.
        copy();
        delete();
    }

    boolean canPaste() {
        return !clipboard.isEmpty();
    }

    void paste() {
        if (clipboard.isEmpty()) return;
        checkpoint();
        pasteCount++;
        selection.clear();
        for (Map<String, Object> m : clipboard) {
            MapObject o = MapObject.fromJson(m);
            if (o == null) continue;
            o = o.copy(true);
            // Nudge so repeated pastes stack visibly past the original.
            double step = Math.max(1, Math.round(o.size()[0] * 0.25));
            o.pos[0] += step * pasteCount;
            o.pos[2] += step * pasteCount;
            o.name = uniqueName(o.name);
            project.objects.add(o);
            selection.add(o.id);
        }
        changed();
        ui.selectionChanged();
    }

    /** Copies the selection next to the originals, offset by a quarter of
     *  their size. */
    void duplicate() {
        List<MapObject> src = selectedObjects();
        if (src.isEmpty()) return;
        checkpoint();
        selection.clear();
        for (MapObject s : src) {
            MapObject o = s.copy(true);
            double step = Math.max(1, Math.round(o.size()[0] * 0.25));
            o.pos[0] += step;
            o.pos[2] += step;
            o.name = uniqueName(s.name);
            // The index is looked up per source after earlier inserts, so each copy lands right
            // after its own source.
            project.objects.add(project.objects.indexOf(s) + 1, o); // next to source
            selection.add(o.id);
        }
        changed();
        ui.selectionChanged();
    }

    // ---- delete ---------------------------------------------------------

    void delete() {
        List<MapObject> sel = selectedObjects();
        if (sel.isEmpty()) return;
        checkpoint();
        // Removal matches the same objects taken from the list, so only the selected ones go.
        project.objects.removeAll(sel); // base ids are not objects, so never lost here
        for (MapObject o : sel) transientParts.remove(o.id);
        selection.clear();
        changed();
        ui.selectionChanged();
    }

    // ---- rename / reorder ------------------------------------------------

    void rename(String id, String name) {
        MapObject o = get(id);
        // The no-change test compares the untrimmed input, while the stored name is trimmed.
        if (o == null || name == null || name.isBlank() || name.equals(o.name)) return;
        checkpoint();
        o.name = name.trim();
        changed();
    }

    /** Moves the object by {@code delta} slots within the object list. */
    void moveInList(String id, int delta) {
        MapObject o = get(id);
        if (o == null) return;
        int i = project.objects.indexOf(o);
        // The target slot is clamped to the list. Example: index 1 moved by -5 goes to 0, and a
        // move that clamps to the same slot records nothing.
        int j = Math.max(0, Math.min(project.objects.size() - 1, i + delta));
        if (i == j) return;
        checkpoint();
        project.objects.remove(i);
        project.objects.add(j, o);
        changed();
    }

    // ---- group merge / unmerge -----------------------------------------
    // A merge moves the members into one group, their positions made relative
    // to the group pivot; unmerging brings them back into world space.

    boolean canMerge() {
        return selectedObjects().size() >= 2;
    }

    boolean canUnmerge() {
        for (MapObject o : selectedObjects())
            if (o.kind == MapObject.Kind.GROUP) return true;
        return false;
    }

    /** Merges the selected objects into a group pivoted at the center of their
     *  combined bounds. */
    void merge() {
        List<MapObject> sel = selectedObjects();
        if (sel.size() < 2) return;
        checkpoint();
        double[] u = null;
        for (MapObject o : sel) u = MapObject.union(u, o.aabbIn(null));
        double[] c = { (u[0] + u[3]) / 2, (u[1] + u[4]) / 2, (u[2] + u[5]) / 2 };
        MapObject g = new MapObject();
        g.kind = MapObject.Kind.GROUP;
        g.name = uniqueName(Map3DLang.t("obj.kind.GROUP"));
        g.pos = c;
        // The insert slot comes from the first selected object, in selection order, and is clamped
        // after the members are removed from the list.
        int at = project.objects.indexOf(sel.get(0));
        // Move members (in list order, deterministic) under the group pivot.
        for (MapObject o : project.objects) {
            if (!sel.contains(o)) continue;
            // The group is new, so it carries no rotation to undo here; subtracting the pivot is
            // enough to make positions relative.
            o.pos = new double[] { o.pos[0] - c[0], o.pos[1] - c[1], o.pos[2] - c[2] };
            g.children.add(o);
        }
        project.objects.removeAll(sel);
        // Bounds are recomputed only after all children are attached.
        g.recomputeGroupBounds();
        project.objects.add(Math.min(at, project.objects.size()), g);
        selection.clear();
        selection.add(g.id);
        changed();
        ui.selectionChanged();
        ui.log(Map3DLang.f("obj.log.merged", sel.size(), g.name));
    }

    /** Releases merge groups back into independent objects, world-preserving. */
    void unmerge() {
        List<MapObject> groups = new ArrayList<>();
        for (MapObject o : selectedObjects())
            if (o.kind == MapObject.Kind.GROUP) groups.add(o);
        if (groups.isEmpty()) return;
        checkpoint();
        selection.clear();
        for (MapObject g : groups) {
            int at = project.objects.indexOf(g);
            project.objects.remove(g);
            for (MapObject c : g.children) {
                // Child-local → world.
                double[] sp = { c.pos[0] * g.scale[0], c.pos[1] * g.scale[1],
                        c.pos[2] * g.scale[2] };
                double[] rp = MapObject.Xf.rotate(g.rot, sp);
                c.pos = new double[] { g.pos[0] + rp[0], g.pos[1] + rp[1], g.pos[2] + rp[2] };
                // The scale is worked out from the child-local rotation, before it is combined.
                c.scale = worldScaleUnder(g, c);
                c.rot = MapObject.Xf.mul(g.rot, c.rot);
                // at++ keeps the children in their group order, in the slot the group occupied.
                project.objects.add(at++, c);
                selection.add(c.id);
            }
        }
        changed();
        ui.selectionChanged();
    }

    /** Effective per-axis scale of a child of a group once the group's
     *  (possibly non-uniform) scale re-applies: the length of each rotated
     *  child axis after the group's scale, times the child's own scale. */
    private static double[] worldScaleUnder(MapObject g, MapObject c) {
        double[] out = new double[3];
        for (int j = 0; j < 3; j++) {
            double[] lj = MapObject.Xf.rotate(c.rot, new double[] { j == 0 ? 1 : 0,
                    j == 1 ? 1 : 0, j == 2 ? 1 : 0 });
            double x = lj[0] * g.scale[0], y = lj[1] * g.scale[1], z = lj[2] * g.scale[2];
            out[j] = c.scale[j] * Math.sqrt(x * x + y * y + z * z);
        }
        return out;
    }

    // -- continuous edits (gizmo drag) ------------------------------------

    /** Object- or base-transform edits coming from a continuous drag: one undo
     *  step per drag, and the scene pushed to the renderer on drop only. */
    void dragged(Map<String, double[][]> t, boolean done) {
        // dragCheckpoint stays set until a call with done, so every intermediate frame of one drag
        // shares the first checkpoint.
        if (!dragCheckpoint) {
            checkpoint();
            dragCheckpoint = true;
        }
        for (var e : t.entrySet()) {
            if (BASE_ID.equals(e.getKey())) {
                // Each value holds pos, rot and scale in that order. The arrays are cloned so
                // later writes to the caller's arrays cannot reach the project.
                project.basePos = e.getValue()[0].clone();
                project.baseRot = e.getValue()[1].clone();
                project.baseScale = e.getValue()[2].clone();
                if (done) onBaseStateChanged.run();
                continue;
            }
            MapObject o = get(e.getKey());
            if (o == null) continue;
            o.pos = e.getValue()[0].clone();
            o.rot = e.getValue()[1].clone();
            o.scale = e.getValue()[2].clone();
        }
        ui.transformsChanged();
        if (done) {
            dragCheckpoint = false;
            pushScene();
            ui.dirty();
        }
    }

    /** Field edit fanned out to the given objects: coalesced undo step, then
     *  the scene is pushed and the UI told that fields changed. */
    void edit(String field, Collection<MapObject> targets, Consumer<MapObject> change) {
        if (targets.isEmpty()) return;
        // Coalesce per (field, selection shape, object): retyped or slider-dragged
        // values edit in place instead of stacking one step per intermediate state.
        checkpointCoalesced(field + "|" + targets.size() + "|"
                + targets.iterator().next().id);
        for (MapObject o : targets) change.accept(o);
        pushScene();
        ui.objectsEdited();
        ui.dirty();
    }

    /** Copies an external file into the project under {@code folder} (created
     *  as needed), deduplicating by content: importing the same file twice
     *  returns the existing asset, not a second copy. Returns the project-
     *  relative path. */
    String copyIntoProject(File src, String folder) throws IOException {
        File dir = new File(project.root, folder);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        File dst = new File(dir, src.getName());
        // A source that already is the destination file is returned without copying.
        if (dst.getCanonicalFile().equals(src.getCanonicalFile()))
            return folder + "/" + dst.getName(); // already inside the project
        // The destination is kept when it exists with identical content (mismatch gives -1).
        // Otherwise "tree.png" tries "tree-2.png", "tree-3.png" and so on until one is free or
        // identical. A name without a dot gets no extension.
        if (dst.exists() && Files.mismatch(src.toPath(), dst.toPath()) != -1) {
            String n = src.getName();
            String ext = n.contains(".") ? n.substring(n.lastIndexOf('.')) : "";
            String stem = n.substring(0, n.length() - ext.length());
            for (int i = 2; ; i++) {
                dst = new File(dir, stem + "-" + i + ext);
                if (!dst.exists() || Files.mismatch(src.toPath(), dst.toPath()) == -1) break;
            }
        }
        // An identical existing file is reused rather than copied again.
        if (!dst.exists())
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        return folder + "/" + dst.getName();
    }
}
