/*
 * Keeps the rebindable keyboard shortcuts. Each `Action` constant carries its category, a label
 * translation key and a default stroke in `KeyStroke.getKeyStroke(String)` syntax. `get` resolves
 * a binding lazily: first the in-memory cache, then the user's `Preferences`, then the default.
 * `set` and `reset` update the cache and the preferences together. `findConflict`, `matches` and
 * `display` all read through `get`, so they reflect user overrides.
 */
package ui;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.KeyStroke;

/** Sistema central de atalhos de teclado do VisualJava.
 *  Persistência via {@link Preferences}. Resolução via {@link KeyStroke}. */
public class VJKeyBindings {

    /**
     * Conflicts are only checked within one category. The same stroke can therefore be bound in
     * two categories, as `SAVE` and `SAVE_ALL_3D` both default to "control S".
     */
    public enum Category { GENERAL, D2, D3 }

    /** Ações identificadas, cada uma com categoria + chave de label traduzida + default. */
    public enum Action {
        // General
        SAVE                (Category.GENERAL, "keys.act.save",              "control S"),
        RUN                 (Category.GENERAL, "keys.act.run",               "F5"),
        STOP                (Category.GENERAL, "keys.act.stop",              "shift F5"),
        FIND                (Category.GENERAL, "keys.act.find",              "control F"),
        OPTIONS             (Category.GENERAL, "keys.act.options",           "control COMMA"),
        HOME                (Category.GENERAL, "keys.act.home",              "control Q"),
        NEW_CLASS           (Category.GENERAL, "keys.act.newclass",          "control N"),
        HELP                (Category.GENERAL, "keys.act.help",              "F1"),
        // 2D
        DELETE_ELEMENT      (Category.D2,      "keys.act.deleteElement",     "DELETE"),
        COPY                (Category.D2,      "keys.act.copy",              "control C"),
        PASTE               (Category.D2,      "keys.act.paste",             "control V"),
        GOTO_COORDS         (Category.D2,      "keys.act.gotoCoords",        "control H"),
        RELOAD_SCENE        (Category.D2,      "keys.act.reloadScene",       "control R"),
        CAM_UP              (Category.D2,      "keys.act.camUp",             "W"),
        CAM_DOWN            (Category.D2,      "keys.act.camDown",           "S"),
        CAM_LEFT            (Category.D2,      "keys.act.camLeft",           "A"),
        CAM_RIGHT           (Category.D2,      "keys.act.camRight",          "D"),
        // 3D
        GIZMO_DRAG          (Category.D3,      "keys.act.gizmoDrag",         "1"),
        GIZMO_MOVE          (Category.D3,      "keys.act.gizmoMove",         "2"),
        GIZMO_ROTATE        (Category.D3,      "keys.act.gizmoRotate",       "3"),
        GIZMO_SCALE         (Category.D3,      "keys.act.gizmoScale",        "4"),
        RESET_CAMERA_3D     (Category.D3,      "keys.act.resetCamera3d",     "R"),
        TOGGLE_GRID_3D      (Category.D3,      "keys.act.toggleGrid3d",      "G"),
        SAVE_ALL_3D         (Category.D3,      "keys.act.saveAll3d",         "control S"),
        NEW_OBJECT_3D       (Category.D3,      "keys.act.newObject3d",       "control N"),
        CAM3D_FORWARD       (Category.D3,      "keys.act.cam3dForward",      "W"),
        CAM3D_BACKWARD      (Category.D3,      "keys.act.cam3dBackward",     "S"),
        CAM3D_LEFT          (Category.D3,      "keys.act.cam3dLeft",         "A"),
        CAM3D_RIGHT         (Category.D3,      "keys.act.cam3dRight",        "D"),
        CAM3D_UP            (Category.D3,      "keys.act.cam3dUp",           "SPACE"),
        CAM3D_DOWN          (Category.D3,      "keys.act.cam3dDown",         "SHIFT"),
        /**
         * These two constants come after the 3D block but belong to `D2`. Grouping follows the
         * `category` field, while `values()` order, and so iteration order, follows their position
         * here.
         */
        CAM2D_ZOOM_IN       (Category.D2,      "keys.act.cam2dZoomIn",       "EQUALS"),
        CAM2D_ZOOM_OUT      (Category.D2,      "keys.act.cam2dZoomOut",      "MINUS");

        public final Category category;
        public final String   labelKey;
        /**
         * This is the last fallback in `get` and the value `reset` restores, so it must be a
         * string that `KeyStroke.getKeyStroke` accepts.
         */
        public final String   defaultKs; // ex:"control S"
        Action(Category c, String lk, String def) { this.category = c; this.labelKey = lk; this.defaultKs = def; }
    }

    /**
     * A per-user node tied to this class's package. Any class in the same package using
     * `userNodeForPackage` shares it.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(VJKeyBindings.class);
    /**
     * Entries are replaced but never removed. Once read, a binding stays in memory, and preference
     * changes made outside `set` and `reset` are not seen.
     */
    private static final Map<Action, KeyStroke> CACHE = new LinkedHashMap<>();

    /**
     * Keys look like "kb.SAVE". Renaming a constant orphans its stored binding, and that action
     * goes back to its default.
     */
    private static String prefKey(Action a) { return "kb." + a.name(); }

    public static KeyStroke get(Action a) {
        KeyStroke ks = CACHE.get(a);
        if (ks != null) return ks;
        // With nothing saved, the default string is parsed. With an unparseable saved string,
        // `getKeyStroke` returns null and the default is used instead. Either way the result is
        // cached, so the preferences are read at most once per action.
        String saved = PREFS.get(prefKey(a), a.defaultKs);
        ks = KeyStroke.getKeyStroke(saved);
        if (ks == null) ks = KeyStroke.getKeyStroke(a.defaultKs); // fallback se valor inválido
        CACHE.put(a, ks);
        return ks;
    }

    public static void set(Action a, KeyStroke ks) {
        // A null stroke is ignored, so a binding can't be cleared to nothing. Reverting goes
        // through `reset`. The stored `toString()` form is what `get` parses back on the next
        // start.
        if (ks == null) return;
        CACHE.put(a, ks);
        PREFS.put(prefKey(a), ks.toString());
    }

    public static void reset(Action a) {
        CACHE.put(a, KeyStroke.getKeyStroke(a.defaultKs));
        // Removing the entry, rather than writing the default, means a later change to `defaultKs`
        // reaches users who have reset.
        PREFS.remove(prefKey(a));
    }

    public static void resetCategory(Category cat) {
        for (Action a : Action.values())
            if (a.category == cat) reset(a);
    }

    public static void resetAll() { for (Action a : Action.values()) reset(a); }

    /** Verifica se {@code ks} já está atribuído a outra ação na mesma categoria
     *  (exceto {@code ignore}). Retorna a ação conflitante ou null. */
    public static Action findConflict(Category cat, KeyStroke ks, Action ignore) {
        for (Action a : Action.values()) {
            if (a.category != cat || a == ignore) continue;
            if (get(a).equals(ks)) return a;
        }
        return null;
    }

    public static boolean matches(Action a, KeyStroke pressed) {
        // `KeyStroke` equality compares key code, modifiers and whether the stroke is on press or
        // release. A release stroke therefore never matches a pressed one.
        return get(a).equals(pressed);
    }

    /** Renderiza o atalho legível, ex: "Ctrl+S" para display na UI. */
    public static String display(Action a) {
        KeyStroke ks = get(a);
        StringBuilder sb = new StringBuilder();
        // The prefix order is always Ctrl, Alt, Shift, Meta, whatever order the stroke was written
        // in. For example, "shift F5" renders as "Shift+F5". The key name comes from
        // `KeyEvent.getKeyText`.
        int m = ks.getModifiers();
        if ((m & InputEvent.CTRL_DOWN_MASK)   != 0) sb.append("Ctrl+");
        if ((m & InputEvent.ALT_DOWN_MASK)    != 0) sb.append("Alt+");
        if ((m & InputEvent.SHIFT_DOWN_MASK)  != 0) sb.append("Shift+");
        if ((m & InputEvent.META_DOWN_MASK)   != 0) sb.append("Meta+");
        sb.append(KeyEvent.getKeyText(ks.getKeyCode()));
        return sb.toString();
    }
}
