/*
 * Holds every user-facing string for three languages and picks one at run time. The static blocks
 * run in order during class initialization and fill one insertion-ordered map per language, keyed
 * by dotted names grouped by screen. If the same key is put twice, the later put replaces the
 * earlier value. `load` reads the saved language from user preferences, `set` changes it and
 * stores it, `get` reports it, and `t` looks up a key in the current language's map, returning the
 * key itself when the key is absent. Many values are fragments with leading or trailing spaces,
 * quotes, colons or parentheses, shaped to be joined with a name, path or number.
 */
package ui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * Every member is static, so the class is used without an instance. Static initializers run in
 * textual order: `current` and `PREFS` first, then the three map fields, then each static block
 * from top to bottom. The blocks must stay below the map declarations, because using `EN`, `IT` or
 * `RU` by simple name before its declaration is a compile-time error. Because class initialization
 * finishes before any static method body runs, a call to `t` always sees fully filled maps.
 */
public class VJLang {

    /**
     * Each constant's `name()` is the exact string written under the "language" preference and
     * parsed back by `valueOf` in `load`. Renaming a constant therefore makes a previously saved
     * value fall back to `EN`. Both `t` and `displayName` switch over the constants with no
     * default branch. Adding a constant stops compilation until both switches get a case and a
     * matching map exists.
     */
    public enum Lang { EN, IT, RU }

    /**
     * Current language, shared by every caller. It stays `EN` until `load` or `set` changes it.
     * `t` reads it on every call, so a change takes effect on the next lookup, while text already
     * built keeps the old language.
     */
    private static Lang current = Lang.EN;
    /**
     * User-scope preferences node derived from this class's package. Its single key is "language",
     * holding a `Lang` name such as "IT". Because the field is initialized during class
     * initialization, `load` and `set` always find it ready.
     */
    private static final Preferences PREFS =
        Preferences.userNodeForPackage(VJLang.class);

    // ─── Caricamento lingua salvata ───────────────────────────────────────────
    /**
     * Carica la lingua salvata nelle preferenze; se il valore non è valido
     * usa EN.
     */
    public static void load() {
        // The default is `EN`'s name, so a missing key, such as on the first start, yields "EN".
        // The default is also what `Preferences.get` returns when the backing store cannot be
        // read, so this step always produces a string to parse.
        String saved = PREFS.get("language", Lang.EN.name());
        // `valueOf` matches constant names exactly and is case-sensitive. "IT" parses, but "it",
        // "Italian" or a name from a removed constant throws `IllegalArgumentException`, and the
        // catch turns that into `EN`, so a bad stored value never stops start-up. The following
        // check then also turns a stored "RU" into `EN`, so `load` never leaves `RU` as the
        // current language. The stored preference is not rewritten here: a stored "RU" stays "RU"
        // on disk and is mapped to `EN` again on every load.
        try { current = Lang.valueOf(saved); }
        catch (IllegalArgumentException e) { current = Lang.EN; }
        // Se la lingua salvata è RU, forza EN.
        if (current == Lang.RU) current = Lang.EN;
    }

    /**
     * Changes the language for the whole process and persists it. Unlike `load`, it accepts `RU`:
     * after `set(Lang.RU)`, `t` answers from the Russian map until the next start, when `load`
     * reads "RU" back and replaces it with `EN`.
     */
    public static void set(Lang lang) {
        current = lang;
        // Stores the constant's name, for example "IT", which `load` later parses with `valueOf`.
        // `Preferences.put` may defer writing to the backing store, so the value reaches
        // persistent storage when the preferences implementation flushes it.
        PREFS.put("language", lang.name());
    }

    /**
     * Returns the language set by the last `load` or `set` call, or `EN` if neither has run. After
     * `load`, it can be `EN` or `IT`; it is `RU` only after an explicit `set(Lang.RU)`.
     */
    public static Lang get() { return current; }

    // ─── Traduzione (delega alle mappe per-lingua) ───────────────────────────
    /**
     * Traduce una chiave nella lingua corrente. Se la chiave manca nella
     * mappa di quella lingua restituisce la chiave stessa.
     */
    public static String t(String key) {
        // Exhaustive switch expression over `Lang`; there is no fallback to the English text. Each
        // branch calls `getOrDefault(key, key)`, so a key missing from the selected map is
        // returned unchanged. For example, `t("np.title")` gives "New Project" under `EN` and
        // "Nuovo Progetto" under `IT`, but under `RU` it gives "np.title", because no block puts
        // that key into `RU`. A key missing from every map, such as "no.such.key", always comes
        // back as "no.such.key".
        return switch (current) {
            // The maps are `LinkedHashMap`s, so insertion order does not affect lookup; it only
            // keeps iteration order equal to the order of the puts. A null key is looked up like
            // any other and, being absent, comes back as null through the default.
            case EN -> EN.getOrDefault(key, key);
            case IT -> IT.getOrDefault(key, key);
            case RU -> RU.getOrDefault(key, key);
        };
    }

    // ─── Inglese ──────────────────────────────────────────────────────────────
    // Chiavi raggruppate per categoria.
    private static final Map<String, String> EN = new LinkedHashMap<>();

    // ─── Italiano ─────────────────────────────────────────────────────────────
    private static final Map<String, String> IT = new LinkedHashMap<>();

    // ─── Russo ────────────────────────────────────────────────────────────────
    private static final Map<String, String> RU = new LinkedHashMap<>();

    // ─── Popolamento ──────────────────────────────────────────────────────────
    static {
        // -- Chrome app/finestra --
        EN.put("app.title",          "VisualJava — IDE");
        // The value starts with a spaced dash, so it works as a suffix appended after another
        // string such as a project name. The IT and RU maps put the same text, so the title looks
        // alike in every language.
        EN.put("app.runtime.title",  " — VisualJava Runtime");

        // -- Toolbar / chrome condiviso --
        EN.put("btn.newClass", "New Class");
        EN.put("btn.upload",   "Upload File");
        // Toolbar labels carry their icon glyph inside the string, followed by one space. Each
        // language map repeats the glyph and translates only the word after it, so the icons stay
        // the same when the language changes.
        EN.put("btn.save",     "💾 Save");
        EN.put("btn.run",      "▶ Run");
        EN.put("btn.stop",     "■ Stop");
        EN.put("btn.home",     "⌂ Home");
        EN.put("btn.open",     "📂 Open");
        EN.put("btn.theme",    "◑ Theme");
        EN.put("btn.find",     "⌕ Find");
        EN.put("btn.help",     "? Help");
        EN.put("btn.options",  "⚙ Options");

        // -- Tooltip Run / Stop --
        EN.put("run.tooltip.enabled",  "Run project");
        // Run has an enabled and a disabled tooltip, and Stop has an active and an idle one. Each
        // state is its own key, so the caller chooses the key by state instead of editing the
        // text. The disabled Run text names what unlocks the button, in line with `console.nomain`
        // below.
        EN.put("run.tooltip.disabled", "Open the main class to enable Run");
        EN.put("stop.tooltip.active",  "Stop running process");
        EN.put("stop.tooltip.idle",    "No process running");

        // -- Console / IDE --
        EN.put("console.init",          "VisualJava initialized");
        EN.put("console.cleared",       "Console cleared");
        // Keys ending in ": " are prefixes, with the variable part appended directly. For example,
        // "Opened: " followed by "Main.java" reads "Opened: Main.java". `console.saved`,
        // `console.nosave.err` and `console.open.err` follow the same pattern, and the IT and RU
        // values keep the trailing colon and space, so joined text is spaced the same way in each
        // language.
        EN.put("console.opened",        "Opened: ");
        EN.put("console.saved",         "Saved: ");
        EN.put("console.nofile",        "No file open to save");
        EN.put("console.nosave.err",    "Error saving: ");
        EN.put("console.open.err",      "Error opening file: ");
        EN.put("console.noproject",     "Please open a project first!");
        EN.put("console.nomain",        "Open the main class defined in project.yml to run.");
        EN.put("console.stopping",      "Process stopped by user.");
        // Ends in a space with no colon, so the appended name reads as part of the sentence:
        // "Compiling Main.java". The other languages supply their own sentence-shaped prefix for
        // the same slot.
        EN.put("console.compiling",     "Compiling ");
        EN.put("console.success",       "Compilation successful! Running...");
        EN.put("console.failed",        "Compilation failed.");
        EN.put("console.exited.ok",     "Process exited normally.");
        // Prefix for a numeric exit status: appending 1 gives "Process exited with code 1". A
        // normal exit has its own complete text, `console.exited.ok`, which takes no number.
        EN.put("console.exited.err",    "Process exited with code ");
        EN.put("console.undo.none",     "Nothing left to undo");
        EN.put("console.redo.none",     "Nothing left to redo");

        // -- ProjectManager --
        EN.put("pm.title",          "VisualJava — Project Manager");
        EN.put("pm.subtitle",       "Select or create a project to get started");
        EN.put("pm.recent",         "Recent Projects");
        EN.put("pm.remove",         "Remove");
        EN.put("pm.open",           "📂 Open");
        EN.put("pm.new",            "+ New Project");
        EN.put("pm.new.name",       "Enter project name:");
        // Ends in a space for an appended project name: "Select rendering type for " followed by
        // "Demo" reads "Select rendering type for Demo". The dialog caption is the separate key
        // `pm.new.type.title`.
        EN.put("pm.new.type",       "Select rendering type for ");
        EN.put("pm.new.type.title", "Rendering Type");
        EN.put("pm.new.2d",         "2D Project");
        EN.put("pm.new.3d",         "3D Project (WIP)");
        EN.put("pm.new.location",   "Select project location");
        EN.put("pm.exists",         "Project already exists!");
        EN.put("pm.open.select",    "Select project folder");
        EN.put("pm.opened",         "Project opened: ");
        EN.put("pm.created",        "Class created: ");
        EN.put("pm.class.name",     "Enter class name:");
        EN.put("pm.already.running","A process is already running. Stop it first.");

        // -- FileTree --
        EN.put("ft.no.project",     "No Project");
        EN.put("ft.open",           "Open");
        EN.put("ft.open.explorer",  "Open in Explorer");
        EN.put("ft.rename",         "Rename");
        EN.put("ft.delete",         "Delete");
        EN.put("ft.new.file",       "New File");
        EN.put("ft.new.class",      "New Class");
        EN.put("ft.upload",         "Upload File");
        EN.put("ft.rename.prompt",  "New name:");
        // Ends in a space and carries no punctuation, so the appended item name finishes the
        // question text. IT "Eliminare " and the RU value keep the same trailing space.
        // `ft.deleted`, `ft.file.created` and `ft.uploaded` are colon prefixes for reporting the
        // result.
        EN.put("ft.delete.confirm", "Delete ");
        EN.put("ft.deleted",        "Deleted: ");
        EN.put("ft.file.created",   "File created: ");
        EN.put("ft.uploaded",       "File uploaded: ");
        EN.put("ft.file.exists",    "File already exists!");
        EN.put("ft.class.exists",   "Class already exists!");

        // -- FindReplace --
        EN.put("fr.find",       "Find:");
        EN.put("fr.replace",    "Replace:");
        EN.put("fr.case",       "Case");
        EN.put("fr.regex",      "Regex");
        EN.put("fr.replace.btn","Replace");
        EN.put("fr.all",        "All");
        // Two separate find feedback texts: one for a search with no match and one, `fr.invalid`,
        // for a pattern that cannot be used. Keeping them as different keys lets each be worded on
        // its own in every language.
        EN.put("fr.no.results", "No results");
        EN.put("fr.invalid",    "Invalid pattern");

        // -- HelpDialog --
        EN.put("help.title",         "VisualJava — Help & Reference");
        EN.put("help.subtitle",      "API · Shortcuts · Examples · Project Symbols");
        // Tab captions start with a glyph followed by two spaces, and the IT and RU values keep
        // that spacing, so the glyph and word sit the same way on every tab in every language.
        EN.put("help.tab.shortcuts", "⌨  Shortcuts");
        EN.put("help.tab.api",       "🎮  VisualJava API");
        EN.put("help.tab.java",      "☕  Java Cheatsheet");
        EN.put("help.tab.examples",  "💡  Examples");
        EN.put("help.tab.symbols",   "🔍  Symbols");
        // A full sentence rather than a fragment, so it is shown as-is. The IT and RU values also
        // say the list reflects the open file and refreshes on reopening.
        EN.put("help.symbols.note",  "Symbols from the currently open file. Reopen Help to refresh.");
        EN.put("help.copy",          "📋 Copy");
        EN.put("help.copied",        "✓ Copied!");
        EN.put("help.close",         "Close");

        // -- OptionsDialog --
        EN.put("opt.title",         "Options");
        EN.put("opt.subtitle",      "IDE Preferences");
        EN.put("opt.language",      "Language");
        EN.put("opt.theme",         "Theme");
        EN.put("opt.theme.dark",    "Dark");
        EN.put("opt.theme.light",   "Light");
        EN.put("opt.font.size",     "Editor Font Size");
        EN.put("opt.font.family",   "Editor Font");
        EN.put("opt.tab.size",      "Tab Size (spaces)");
        EN.put("opt.autocomplete",  "Autocomplete");
        EN.put("opt.autoimport",    "Auto Import");
        EN.put("opt.autoindent",    "Auto Indent");
        EN.put("opt.linenumbers",   "Line Numbers");
        // The option labels are plain nouns without colons or units. The IT and RU values
        // translate the words, while "FPS" stays the same in all three.
        EN.put("opt.fps.cap",       "Game Loop Target FPS");
        EN.put("opt.apply",         "Apply");
        EN.put("opt.cancel",        "Cancel");
        EN.put("opt.reset",         "Reset Defaults");
        EN.put("opt.restart.note",  "Some changes require restarting the IDE.");
        EN.put("opt.section.editor","Editor");
        EN.put("opt.section.ide",   "IDE");
        EN.put("opt.section.game",  "Game Runtime");
        // The label itself states the convention it turns on: 0,0 means the screen center. Each
        // language repeats "0,0" inside its own wording, so the coordinate example survives
        // translation.
        EN.put("opt.center.origin", "Center-Origin Coordinates (0,0 = screen center)");

        // -- VisualJava status bar --
        EN.put("status.no.file",    "  No file open");
        // Suffixes with a leading space for a count: 3 followed by " error(s)" gives "3 error(s)",
        // and `status.warnings` works the same way. IT uses " errore/i", and the RU value is one
        // fixed word, so in every language the count is not inflected.
        EN.put("status.errors",     " error(s)");
        EN.put("status.warnings",   " warning(s)");

        // -- VisualJava dialogs strutturali --
        EN.put("home.confirm",      "Close current project?");
        EN.put("confirm.title",     "Confirm");
        EN.put("no.project.title",  "No Project");
        EN.put("wrong.file.title",  "Wrong File");

        // -- Runtime (prompt console dell'editor) --
        EN.put("rt.running",        "● RUNNING");
        EN.put("rt.finished",       "● FINISHED");
        EN.put("rt.exited",         "● EXITED ");
        EN.put("rt.3d.wip",         "3D Rendering — Work in Progress");

        // -- HomeScreen --
        EN.put("home.title",        "Projects");
        EN.put("home.search",       "Search projects...");
        EN.put("home.new",          "+ New Project");
        EN.put("home.workspace",    "WORKSPACE");
        EN.put("home.actions",      "ACTIONS");
        EN.put("home.allprojects",  "All Projects");
        EN.put("home.recent",       "Recent");
        EN.put("home.templates",    "Templates");
        EN.put("home.newproject",   "New Project");
        EN.put("home.openfolder",   "Open Folder");
        EN.put("home.options",      "Options");
        // Headline and secondary line of the empty project list; `home.empty.sub` carries the call
        // to action.
        EN.put("home.empty",        "No projects yet");
        EN.put("home.empty.sub",    "Create a new project to get started");
        EN.put("home.hint",         "Click: options  ·  Double-click: open");
        // A bare connecting word with no surrounding spaces, so any spacing comes from where it is
        // joined. IT uses "di" and RU has its own word. `team.projects.by` is a separate key with
        // the same English text.
        EN.put("home.by",           "by");
        EN.put("home.version",      "VisualJava v2.0");

        // -- Skybox 3D --
        EN.put("i3d.skybox.model.title",
            "Choose a model (e.g. Sky Dome downloaded from Sketchfab — prefer .glb: a single file, no external textures to extract)");

        // -- OptionsDialog: scorciatoie --
        EN.put("opt.section.keys",        "Keybindings");
        // Category captions for the keybinding table. "2D" and "3D" are identical in all three
        // maps, while the general category is translated.
        EN.put("keys.cat.general",        "General");
        EN.put("keys.cat.2d",             "2D");
        EN.put("keys.cat.3d",             "3D");
        EN.put("keys.action",             "Action");
        EN.put("keys.shortcut",           "Shortcut");
        EN.put("keys.reset",              "Reset");
        EN.put("keys.reset.all",          "Reset All");
        EN.put("keys.reset.category",     "Reset Category");
        // Ends in a single ellipsis character, not three dots, as do the IT and RU prompts.
        // `keys.press.title` is the separate caption for that capture dialog.
        EN.put("keys.press.prompt",       "Press a key combination…");
        EN.put("keys.press.title",        "Set Shortcut");
        // Prefix for the name of the action that already owns the combination. If that name comes
        // from `keys.act.save`, the result reads "This shortcut is already used by: Save File".
        EN.put("keys.conflict",           "This shortcut is already used by: ");
        EN.put("keys.unassigned",         "Unassigned");

        // -- Descrizioni azioni --
        EN.put("keys.act.save",          "Save File");
        EN.put("keys.act.run",           "Run Project");
        EN.put("keys.act.stop",          "Stop Process");
        EN.put("keys.act.find",          "Find / Replace");
        EN.put("keys.act.options",       "Open Options");
        EN.put("keys.act.home",          "Back to Home");
        EN.put("keys.act.newclass",      "New Class");
        EN.put("keys.act.help",          "Open Help");
        EN.put("keys.act.deleteElement", "Delete Selected Element");
        EN.put("keys.act.copy",          "Copy Element");
        EN.put("keys.act.paste",         "Paste Element");
        EN.put("keys.act.gotoCoords",    "Go to Coordinates");
        EN.put("keys.act.reloadScene",   "Reload Scene");
        // Four 2D pan directions, one key each, with names separate from the six `cam3d*` fly
        // directions further down. A binding for a 2D pan and one for a 3D fly move therefore show
        // different captions.
        EN.put("keys.act.camUp",         "Pan Camera Up");
        EN.put("keys.act.camDown",       "Pan Camera Down");
        EN.put("keys.act.camLeft",       "Pan Camera Left");
        EN.put("keys.act.camRight",      "Pan Camera Right");
        EN.put("keys.act.gizmoDrag",     "Gizmo: Drag Tool");
        EN.put("keys.act.gizmoMove",     "Gizmo: Move Tool");
        EN.put("keys.act.gizmoRotate",   "Gizmo: Rotate Tool");
        EN.put("keys.act.gizmoScale",    "Gizmo: Scale Tool");
        EN.put("keys.act.resetCamera3d", "Reset 3D Camera");
        EN.put("keys.act.toggleGrid3d",  "Toggle Grid");
        EN.put("keys.act.saveAll3d",     "Save All (3D Scene)");
        EN.put("keys.act.newObject3d",   "New Object Menu");
        EN.put("keys.act.cam3dForward",  "Fly Camera: Forward");
        EN.put("keys.act.cam3dBackward", "Fly Camera: Backward");
        EN.put("keys.act.cam3dLeft",     "Fly Camera: Left");
        EN.put("keys.act.cam3dRight",    "Fly Camera: Right");
        EN.put("keys.act.cam3dUp",       "Fly Camera: Up");
        EN.put("keys.act.cam3dDown",     "Fly Camera: Down");
        EN.put("keys.act.cam2dZoomIn",   "Zoom In");
        EN.put("keys.act.cam2dZoomOut",  "Zoom Out");

        // -- StatsDialog --
        EN.put("stats.title",    "Live Stats");
        EN.put("stats.fps",      "FPS");
        EN.put("stats.objects",  "Objects Rendered");
        EN.put("stats.lights",   "Lights");
        EN.put("stats.memory",   "Memory Used");
        EN.put("stats.memorymax","Memory Allocated");
        EN.put("stats.camera",   "Camera Position");
        EN.put("stats.uptime",   "Session Time");
        EN.put("stats.project",  "Project Disk Size");
        EN.put("stats.threads",  "Active Threads");
        EN.put("stats.cpu",      "Processor Cores");
        // NB: la mappa IT è più sotto, nel blocco di popolamento.
    }

    // ─── Nome visualizzato della lingua ───────────────────────────────────────
    public static String displayName(Lang l) {
        // Returns each language's name written in that language, regardless of `current`, so a
        // language list reads the same whatever the interface language is. The names are not
        // looked up in the maps. Because the switch has no default, adding a `Lang` constant
        // requires a case here.
        return switch (l) {
            case EN -> "English";
            case IT -> "Italiano";
            case RU -> "Русский";
        };
    }

    // ─── Italiano (continua) ──────────────────────────────────────────────────
    static {
        // -- Chrome app/finestra --
        IT.put("app.title",          "VisualJava — IDE");
        // The IT block repeats the EN title values unchanged, so both maps hold these keys and `t`
        // never falls back to the raw key for them.
        IT.put("app.runtime.title",  " — VisualJava Runtime");

        // -- Toolbar / chrome condiviso --
        IT.put("btn.newClass", "Nuova Classe");
        IT.put("btn.upload",   "Carica File");
        IT.put("btn.save",     "💾 Salva");
        IT.put("btn.run",      "▶ Avvia");
        // "■ Stop" is identical in EN and IT, while the IT menu labels further down use a
        // translated verb for the same action.
        IT.put("btn.stop",     "■ Stop");
        IT.put("btn.home",     "⌂ Home");
        IT.put("btn.open",     "📂 Apri");
        IT.put("btn.theme",    "◑ Tema");
        IT.put("btn.find",     "⌕ Trova");
        IT.put("btn.help",     "? Aiuto");
        IT.put("btn.options",  "⚙ Opzioni");

        // -- Tooltip --
        IT.put("run.tooltip.enabled",  "Avvia progetto");
        // IT refers to the main file where EN refers to the main class. Each language's value is
        // independent, so editing one never changes another.
        IT.put("run.tooltip.disabled", "Apri il file main per abilitare Avvia");
        IT.put("stop.tooltip.active",  "Ferma il processo");
        IT.put("stop.tooltip.idle",    "Nessun processo in esecuzione");

        // -- Console / IDE --
        IT.put("console.init",       "VisualJava inizializzato");
        IT.put("console.cleared",    "Console pulita");
        IT.put("console.opened",     "Aperto: ");
        IT.put("console.saved",      "Salvato: ");
        IT.put("console.nofile",     "Nessun file aperto da salvare");
        IT.put("console.nosave.err", "Errore salvataggio: ");
        IT.put("console.open.err",   "Errore apertura file: ");
        IT.put("console.noproject",  "Apri prima un progetto!");
        IT.put("console.nomain",     "Apri il file main definito in project.yml per avviare.");
        IT.put("console.stopping",   "Processo fermato dall'utente.");
        // The IT prefix ends in a preposition and a space, giving "Compilazione di Main.java" for
        // the same appended name as the EN prefix.
        IT.put("console.compiling",  "Compilazione di ");
        IT.put("console.success",    "Compilazione riuscita! Avvio in corso...");
        IT.put("console.failed",     "Compilazione fallita.");
        IT.put("console.exited.ok",  "Processo terminato correttamente.");
        IT.put("console.exited.err", "Processo terminato con codice ");
        IT.put("console.undo.none",  "Niente da annullare");
        IT.put("console.redo.none",  "Niente da ripristinare");

        // -- ProjectManager --
        IT.put("pm.title",         "VisualJava — Gestione Progetti");
        IT.put("pm.subtitle",      "Seleziona o crea un progetto per iniziare");
        IT.put("pm.recent",        "Progetti Recenti");
        IT.put("pm.remove",        "Rimuovi");
        IT.put("pm.open",          "📂 Apri");
        IT.put("pm.new",           "+ Nuovo Progetto");
        IT.put("pm.new.name",      "Nome del progetto:");
        IT.put("pm.new.type",      "Tipo di rendering per ");
        IT.put("pm.new.type.title","Tipo di Rendering");
        IT.put("pm.new.2d",        "Progetto 2D");
        IT.put("pm.new.3d",        "Progetto 3D (WIP)");
        IT.put("pm.new.location",  "Seleziona posizione progetto");
        IT.put("pm.exists",        "Il progetto esiste già!");
        IT.put("pm.open.select",   "Seleziona cartella progetto");
        IT.put("pm.opened",        "Progetto aperto: ");
        IT.put("pm.created",       "Classe creata: ");
        IT.put("pm.class.name",    "Nome della classe:");
        IT.put("pm.already.running","Un processo è già in esecuzione. Fermalo prima.");

        // -- FileTree --
        IT.put("ft.no.project",    "Nessun Progetto");
        IT.put("ft.open",          "Apri");
        IT.put("ft.open.explorer", "Apri in Esplora File");
        IT.put("ft.rename",        "Rinomina");
        IT.put("ft.delete",        "Elimina");
        IT.put("ft.new.file",      "Nuovo File");
        IT.put("ft.new.class",     "Nuova Classe");
        IT.put("ft.upload",        "Carica File");
        IT.put("ft.rename.prompt", "Nuovo nome:");
        IT.put("ft.delete.confirm","Eliminare ");
        IT.put("ft.deleted",       "Eliminato: ");
        IT.put("ft.file.created",  "File creato: ");
        IT.put("ft.uploaded",      "File caricato: ");
        IT.put("ft.file.exists",   "Il file esiste già!");
        IT.put("ft.class.exists",  "La classe esiste già!");

        // -- FindReplace --
        IT.put("fr.find",        "Cerca:");
        IT.put("fr.replace",     "Sostituisci:");
        // A shorter abbreviated label for the same case option, while "Regex" on the next key
        // stays untranslated in IT and RU.
        IT.put("fr.case",        "Maiusc.");
        IT.put("fr.regex",       "Regex");
        IT.put("fr.replace.btn", "Sostituisci");
        IT.put("fr.all",         "Tutti");
        IT.put("fr.no.results",  "Nessun risultato");
        IT.put("fr.invalid",     "Pattern non valido");

        // -- HelpDialog --
        IT.put("help.title",         "VisualJava — Guida e Riferimento");
        IT.put("help.subtitle",      "API · Scorciatoie · Esempi · Simboli Progetto");
        IT.put("help.tab.shortcuts", "⌨  Scorciatoie");
        IT.put("help.tab.api",       "🎮  API VisualJava");
        IT.put("help.tab.java",      "☕  Riferimento Java");
        IT.put("help.tab.examples",  "💡  Esempi");
        IT.put("help.tab.symbols",   "🔍  Simboli");
        IT.put("help.symbols.note",  "Simboli del file aperto. Riapri la guida per aggiornare.");
        IT.put("help.copy",          "📋 Copia");
        IT.put("help.copied",        "✓ Copiato!");
        IT.put("help.close",         "Chiudi");

        // -- OptionsDialog --
        IT.put("opt.title",         "Opzioni");
        IT.put("opt.subtitle",      "Preferenze IDE");
        IT.put("opt.language",      "Lingua");
        IT.put("opt.theme",         "Tema");
        IT.put("opt.theme.dark",    "Scuro");
        IT.put("opt.theme.light",   "Chiaro");
        IT.put("opt.font.size",     "Dimensione Font Editor");
        IT.put("opt.font.family",   "Font Editor");
        IT.put("opt.tab.size",      "Dimensione Tab (spazi)");
        IT.put("opt.autocomplete",  "Completamento Automatico");
        IT.put("opt.autoimport",    "Import Automatico");
        IT.put("opt.autoindent",    "Indentazione Automatica");
        IT.put("opt.linenumbers",   "Numeri di Riga");
        IT.put("opt.fps.cap",       "FPS Target Game Loop");
        IT.put("opt.apply",         "Applica");
        IT.put("opt.cancel",        "Annulla");
        IT.put("opt.reset",         "Ripristina Default");
        IT.put("opt.restart.note",  "Alcune modifiche richiedono il riavvio dell'IDE.");
        IT.put("opt.section.editor","Editor");
        IT.put("opt.section.ide",   "IDE");
        IT.put("opt.section.game",  "Runtime di Gioco");
        IT.put("opt.center.origin", "Coordinate Centro-Origine (0,0 = centro schermo)");

        // -- VisualJava status bar --
        IT.put("status.no.file",    "  Nessun file aperto");
        IT.put("status.errors",     " errore/i");
        IT.put("status.warnings",   " avviso/i");

        // -- VisualJava dialogs strutturali --
        IT.put("home.confirm",      "Chiudere il progetto corrente?");
        IT.put("confirm.title",     "Conferma");
        IT.put("no.project.title",  "Nessun Progetto");
        IT.put("wrong.file.title",  "File Errato");

        // -- Runtime (prompt console dell'editor) --
        IT.put("rt.running",        "● IN ESECUZIONE");
        IT.put("rt.finished",       "● COMPLETATO");
        // IT keeps the trailing space after the badge word, so an appended exit code is spaced as
        // in EN.
        IT.put("rt.exited",         "● USCITO ");
        IT.put("rt.3d.wip",         "Rendering 3D — In sviluppo");

        // -- HomeScreen --
        IT.put("home.title",        "Progetti");
        IT.put("home.search",       "Cerca progetti...");
        IT.put("home.new",          "+ Nuovo Progetto");
        IT.put("home.workspace",    "AREA DI LAVORO");
        IT.put("home.actions",      "AZIONI");
        IT.put("home.allprojects",  "Tutti i Progetti");
        IT.put("home.recent",       "Recenti");
        IT.put("home.templates",    "Modelli");
        IT.put("home.newproject",   "Nuovo Progetto");
        IT.put("home.openfolder",   "Apri Cartella");
        IT.put("home.options",      "Opzioni");
        IT.put("home.empty",        "Nessun progetto");
        IT.put("home.empty.sub",    "Crea un nuovo progetto per iniziare");
        IT.put("home.hint",         "Click: opzioni  ·  Doppio click: apri");
        IT.put("home.by",           "di");
        IT.put("home.version",      "VisualJava v2.0");

        // -- Skybox 3D --
        IT.put("i3d.skybox.model.title",
            "Scegli un modello (es. Sky Dome scaricato da Sketchfab — preferisci .glb: un solo file, nessuna texture esterna da estrarre)");

        // -- OptionsDialog: scorciatoie --
        IT.put("opt.section.keys",        "Tasti");
        IT.put("keys.cat.general",        "Generale");
        IT.put("keys.cat.2d",             "2D");
        IT.put("keys.cat.3d",             "3D");
        IT.put("keys.action",             "Azione");
        IT.put("keys.shortcut",           "Scorciatoia");
        IT.put("keys.reset",              "Reimposta");
        IT.put("keys.reset.all",          "Reimposta Tutto");
        IT.put("keys.reset.category",     "Reimposta Sezione");
        IT.put("keys.press.prompt",       "Premi una combinazione di tasti…");
        IT.put("keys.press.title",        "Imposta Scorciatoia");
        IT.put("keys.conflict",           "Questa scorciatoia è già usata da: ");
        IT.put("keys.unassigned",         "Non assegnato");

        // -- Descrizioni azioni --
        IT.put("keys.act.save",          "Salva File");
        IT.put("keys.act.run",           "Avvia Progetto");
        IT.put("keys.act.stop",          "Ferma Processo");
        IT.put("keys.act.find",          "Trova / Sostituisci");
        IT.put("keys.act.options",       "Apri Opzioni");
        IT.put("keys.act.home",          "Torna alla Home");
        IT.put("keys.act.newclass",      "Nuova Classe");
        IT.put("keys.act.help",          "Apri Aiuto");
        IT.put("keys.act.deleteElement", "Elimina Elemento Selezionato");
        IT.put("keys.act.copy",          "Copia Elemento");
        IT.put("keys.act.paste",         "Incolla Elemento");
        IT.put("keys.act.gotoCoords",    "Vai a Coordinate");
        IT.put("keys.act.reloadScene",   "Ricarica Scena");
        IT.put("keys.act.camUp",         "Sposta Camera Su");
        IT.put("keys.act.camDown",       "Sposta Camera Giù");
        IT.put("keys.act.camLeft",       "Sposta Camera a Sinistra");
        IT.put("keys.act.camRight",      "Sposta Camera a Destra");
        IT.put("keys.act.gizmoDrag",     "Gizmo: Strumento Trascina");
        IT.put("keys.act.gizmoMove",     "Gizmo: Strumento Sposta");
        IT.put("keys.act.gizmoRotate",   "Gizmo: Strumento Ruota");
        IT.put("keys.act.gizmoScale",    "Gizmo: Strumento Scala");
        IT.put("keys.act.resetCamera3d", "Reimposta Camera 3D");
        IT.put("keys.act.toggleGrid3d",  "Mostra/Nascondi Griglia");
        IT.put("keys.act.saveAll3d",     "Salva Tutto (Scena 3D)");
        IT.put("keys.act.newObject3d",   "Menu Nuovo Oggetto");
        IT.put("keys.act.cam3dForward",  "Camera Volante: Avanti");
        IT.put("keys.act.cam3dBackward", "Camera Volante: Indietro");
        IT.put("keys.act.cam3dLeft",     "Camera Volante: Sinistra");
        IT.put("keys.act.cam3dRight",    "Camera Volante: Destra");
        IT.put("keys.act.cam3dUp",       "Camera Volante: Su");
        IT.put("keys.act.cam3dDown",     "Camera Volante: Giù");
        IT.put("keys.act.cam2dZoomIn",   "Zoom Avanti");
        IT.put("keys.act.cam2dZoomOut",  "Zoom Indietro");

        // -- StatsDialog --
        IT.put("stats.title",    "Statistiche Live");
        IT.put("stats.fps",      "FPS");
        IT.put("stats.objects",  "Oggetti Renderizzati");
        IT.put("stats.lights",   "Luci");
        IT.put("stats.memory",   "Memoria Usata");
        IT.put("stats.memorymax","Memoria Allocata");
        IT.put("stats.camera",   "Posizione Camera");
        IT.put("stats.uptime",   "Tempo Sessione");
        IT.put("stats.project",  "Dimensione Progetto su Disco");
        IT.put("stats.threads",  "Thread Attivi");
        IT.put("stats.cpu",      "Core Processore");
    }

    // ── Nuovo Progetto (NewProjectDialog) ───────────────────────────────────
    static {
        // The new-project dialog keys (`np.*`) live in their own pair of blocks, one for EN and
        // one for IT. `RU` gets no `np.*` entry, so under `RU` each of these lookups returns the
        // key text, for example "np.title". Because this block runs after the first EN block, a
        // key repeated here would replace the earlier value.
        EN.put("np.title",                  "New Project");
        EN.put("np.subtitle",               "Configure your VisualJava project");
        EN.put("np.icon.title",             "PROJECT ICON");
        EN.put("np.icon.choose",            "Choose Icon…");
        EN.put("np.icon.clear",             "Clear");
        EN.put("np.icon.filechooser",       "Choose project icon (PNG/JPG)");
        EN.put("np.steps.title",            "STEPS");
        EN.put("np.step.name",              "Name & Author");
        EN.put("np.step.java",              "Java Version");
        EN.put("np.step.rendering",         "Rendering");
        EN.put("np.step.editing",           "Editing Mode");
        EN.put("np.step.plugins",           "Plugins");
        EN.put("np.step.location",          "Location");
        EN.put("np.name.title",             "PROJECT NAME");
        // Placeholder text starting with "e.g." and a sample name. IT uses "es." with its own
        // sample, so the placeholder hint is localized as a whole.
        EN.put("np.name.placeholder",       "e.g. MyGame");
        EN.put("np.author.title",           "AUTHOR");
        EN.put("np.author.placeholder",     "Your name");
        EN.put("np.desc.title",             "DESCRIPTION  (optional)");
        EN.put("np.desc.placeholder",       "A short description…");
        EN.put("np.java.title",             "JAVA VERSION");
        // Lowercase with an ellipsis character, sitting beside `np.java.found` and
        // `np.java.notfound` as the third of three state labels for the same spot.
        EN.put("np.java.checking",          "checking…");
        EN.put("np.java.found",             "✓ Found");
        EN.put("np.java.notfound",          "Not installed");
        EN.put("np.java.install",           "Install via Adoptium ↗");
        EN.put("np.rendering.title",        "RENDERING TYPE");
        EN.put("np.rendering.2d",           "2D Project");
        EN.put("np.rendering.3d",           "3D");
        EN.put("np.rendering.mc",           "🧱  Minecraft Development");
        EN.put("np.mc.info",                "Create a Minecraft project (Bukkit/Paper). Dedicated IDE: file tree + editor only.");
        EN.put("np.mc.warn",                "⚠ This extension is not 100% complete: bugs or issues may be present.");
        EN.put("np.mc.kind.plugin",         "Plugin (Bukkit / Paper / Spigot)");
        // Labels the second kind as not yet available. `np.mc.mod.title` and `np.mc.mod.msg` carry
        // the matching notice.
        EN.put("np.mc.kind.mod",            "Mod (Forge / Fabric) — Coming soon");
        EN.put("np.mc.type",                "Type:");
        EN.put("np.mc.api",                 "API:");
        EN.put("np.mc.version",             "MC Version:");
        EN.put("np.mc.mod.title",           "Coming soon");
        // Holds an embedded \n that splits the notice into two lines wherever the text is rendered
        // with line breaks. IT puts its break between the same two sentences.
        EN.put("np.mc.mod.msg",             "Mod support (Forge/Fabric) is coming in a future version.\nFor now only Plugin development (Bukkit/Paper/Spigot) is available.");
        EN.put("np.editing.title",          "EDITING MODE");
        EN.put("np.editing.code",           "Code  (text editor)");
        // The label, tip and warning for the blocks mode all state that it is disabled, so each
        // place it appears tells the user the same thing.
        EN.put("np.editing.blocks",         "Blocks  (visual node editor) — Work in progress");
        EN.put("np.editing.blocks.tip",     "Visual block programming is currently under development and temporarily disabled.");
        EN.put("np.editing.blocks.warn",    "⚠ Block-based programming is temporarily disabled while it's being reworked.");
        EN.put("np.plugins.title",          "PLUGINS");
        // The escaped quotes wrap the name of the home screen's extensions entry, which is
        // `home.extensions`. The IT value quotes its own translated name, matching IT
        // `home.extensions`.
        EN.put("np.plugins.none",           "No extensions installed — use \"Extensions\" on the home screen to install some.");
        EN.put("np.plugins.novalid",        "No valid extensions found.");
        EN.put("np.location.title",         "LOCATION");
        EN.put("np.location.placeholder",   "Select a folder…");
        EN.put("np.location.browse",        "Browse…");
        EN.put("np.location.chooser",       "Select project location");
        // Names the two inputs the dialog needs, the project name and the location. The other
        // fields have their own "(optional)" or placeholder texts.
        EN.put("np.footer.hint",            "Fill in the project name and location to continue");
        EN.put("np.footer.cancel",          "Cancel");
        EN.put("np.footer.create",          "Create Project");
    }
    static {
        // IT counterpart of the EN `np.*` block above, with one value per key, so under `IT` the
        // new-project dialog resolves fully.
        IT.put("np.title",                  "Nuovo Progetto");
        IT.put("np.subtitle",               "Configura il tuo progetto VisualJava");
        IT.put("np.icon.title",             "ICONA PROGETTO");
        IT.put("np.icon.choose",            "Scegli Icona…");
        IT.put("np.icon.clear",             "Rimuovi");
        IT.put("np.icon.filechooser",       "Scegli l'icona del progetto (PNG/JPG)");
        IT.put("np.steps.title",            "PASSAGGI");
        IT.put("np.step.name",              "Nome e Autore");
        IT.put("np.step.java",              "Versione Java");
        IT.put("np.step.rendering",         "Rendering");
        IT.put("np.step.editing",           "Modalità di Modifica");
        IT.put("np.step.plugins",           "Plugin");
        IT.put("np.step.location",          "Percorso");
        IT.put("np.name.title",             "NOME PROGETTO");
        IT.put("np.name.placeholder",       "es. MioGioco");
        IT.put("np.author.title",           "AUTORE");
        IT.put("np.author.placeholder",     "Il tuo nome");
        IT.put("np.desc.title",             "DESCRIZIONE  (opzionale)");
        IT.put("np.desc.placeholder",       "Una breve descrizione…");
        IT.put("np.java.title",             "VERSIONE JAVA");
        IT.put("np.java.checking",          "verifica in corso…");
        IT.put("np.java.found",             "✓ Trovata");
        IT.put("np.java.notfound",          "Non installata");
        IT.put("np.java.install",           "Installa da Adoptium ↗");
        IT.put("np.rendering.title",        "TIPO DI RENDERING");
        IT.put("np.rendering.2d",           "Progetto 2D");
        IT.put("np.rendering.3d",           "3D");
        IT.put("np.rendering.mc",           "🧱  Sviluppo Minecraft");
        IT.put("np.mc.info",                "Crea un progetto Minecraft (Bukkit/Paper). IDE dedicato: solo file tree + editor.");
        IT.put("np.mc.warn",                "⚠ Estensione non completa al 100%: possono essere presenti bug o problemi.");
        IT.put("np.mc.kind.plugin",         "Plugin (Bukkit / Paper / Spigot)");
        IT.put("np.mc.kind.mod",            "Mod (Forge / Fabric) — In arrivo");
        IT.put("np.mc.type",                "Tipo:");
        IT.put("np.mc.api",                 "API:");
        IT.put("np.mc.version",             "Versione MC:");
        IT.put("np.mc.mod.title",           "In arrivo");
        IT.put("np.mc.mod.msg",             "Il supporto per le Mod (Forge/Fabric) è in arrivo in una prossima versione.\nPer ora è disponibile solo lo sviluppo Plugin (Bukkit/Paper/Spigot).");
        IT.put("np.editing.title",          "MODALITÀ DI MODIFICA");
        IT.put("np.editing.code",           "Codice  (editor di testo)");
        IT.put("np.editing.blocks",         "Blocchi  (editor visivo a nodi) — In lavorazione");
        IT.put("np.editing.blocks.tip",     "La programmazione visiva a blocchi è attualmente in sviluppo e temporaneamente disabilitata.");
        IT.put("np.editing.blocks.warn",    "⚠ La programmazione a blocchi è temporaneamente disabilitata durante la sua revisione.");
        IT.put("np.plugins.title",          "PLUGIN");
        // The quoted name here is "Estensioni", matching IT `home.extensions`, so the hint and the
        // home entry use the same word.
        IT.put("np.plugins.none",           "Nessuna estensione installata — usa \"Estensioni\" nella home per installarne.");
        IT.put("np.plugins.novalid",        "Nessuna estensione valida trovata.");
        IT.put("np.location.title",         "PERCORSO");
        IT.put("np.location.placeholder",   "Seleziona una cartella…");
        IT.put("np.location.browse",        "Sfoglia…");
        IT.put("np.location.chooser",       "Seleziona il percorso del progetto");
        IT.put("np.footer.hint",            "Inserisci nome e percorso del progetto per continuare");
        IT.put("np.footer.cancel",          "Annulla");
        IT.put("np.footer.create",          "Crea Progetto");
    }

    // ─── Russo ────────────────────────────────────────────────────────────────
    static {
        // -- Chrome app/finestra --
        RU.put("app.title",          "VisualJava — IDE");
        // `RU` is filled in this block and nowhere else. It covers the keys from `app.*` through
        // `stats.*`, and every key put only by later blocks (`np.*`, `diag.*`, `team.*`, `menu.*`
        // and others) resolves to the key itself under `RU`.
        RU.put("app.runtime.title",  " — VisualJava Runtime");

        // -- Toolbar / chrome condiviso --
        RU.put("btn.newClass", "Новый класс");
        RU.put("btn.upload",   "Загрузить файл");
        RU.put("btn.save",     "💾 Сохранить");
        RU.put("btn.run",      "▶ Запустить");
        RU.put("btn.stop",     "■ Стоп");
        RU.put("btn.home",     "⌂ Главная");
        RU.put("btn.open",     "📂 Открыть");
        RU.put("btn.theme",    "◑ Тема");
        RU.put("btn.find",     "⌕ Найти");
        RU.put("btn.help",     "? Помощь");
        RU.put("btn.options",  "⚙ Настройки");

        // -- Tooltip --
        RU.put("run.tooltip.enabled",  "Запустить проект");
        RU.put("run.tooltip.disabled", "Откройте главный класс для запуска");
        RU.put("stop.tooltip.active",  "Остановить процесс");
        RU.put("stop.tooltip.idle",    "Нет запущенных процессов");

        // -- Console / IDE --
        RU.put("console.init",       "VisualJava инициализирован");
        RU.put("console.cleared",    "Консоль очищена");
        RU.put("console.opened",     "Открыто: ");
        RU.put("console.saved",      "Сохранено: ");
        RU.put("console.nofile",     "Нет открытого файла для сохранения");
        RU.put("console.nosave.err", "Ошибка сохранения: ");
        RU.put("console.open.err",   "Ошибка открытия файла: ");
        RU.put("console.noproject",  "Сначала откройте проект!");
        RU.put("console.nomain",     "Откройте главный класс из project.yml для запуска.");
        RU.put("console.stopping",   "Процесс остановлен пользователем.");
        RU.put("console.compiling",  "Компиляция ");
        RU.put("console.success",    "Компиляция успешна! Запуск...");
        RU.put("console.failed",     "Компиляция не удалась.");
        RU.put("console.exited.ok",  "Процесс завершён нормально.");
        RU.put("console.exited.err", "Процесс завершён с кодом ");
        RU.put("console.undo.none",  "Нечего отменять");
        RU.put("console.redo.none",  "Нечего повторять");

        // -- ProjectManager --
        RU.put("pm.title",         "VisualJava — Менеджер проектов");
        RU.put("pm.subtitle",      "Выберите или создайте проект");
        RU.put("pm.recent",        "Последние проекты");
        RU.put("pm.remove",        "Удалить");
        RU.put("pm.open",          "📂 Открыть");
        RU.put("pm.new",           "+ Новый проект");
        RU.put("pm.new.name",      "Название проекта:");
        RU.put("pm.new.type",      "Тип рендеринга для ");
        RU.put("pm.new.type.title","Тип рендеринга");
        RU.put("pm.new.2d",        "2D проект");
        RU.put("pm.new.3d",        "3D проект (WIP)");
        RU.put("pm.new.location",  "Выберите расположение проекта");
        RU.put("pm.exists",        "Проект уже существует!");
        RU.put("pm.open.select",   "Выберите папку проекта");
        RU.put("pm.opened",        "Проект открыт: ");
        RU.put("pm.created",       "Класс создан: ");
        RU.put("pm.class.name",    "Название класса:");
        RU.put("pm.already.running","Процесс уже запущен. Сначала остановите его.");

        // -- FileTree --
        RU.put("ft.no.project",    "Нет проекта");
        RU.put("ft.open",          "Открыть");
        RU.put("ft.open.explorer", "Открыть в проводнике");
        RU.put("ft.rename",        "Переименовать");
        RU.put("ft.delete",        "Удалить");
        RU.put("ft.new.file",      "Новый файл");
        RU.put("ft.new.class",     "Новый класс");
        RU.put("ft.upload",        "Загрузить файл");
        RU.put("ft.rename.prompt", "Новое имя:");
        RU.put("ft.delete.confirm","Удалить ");
        RU.put("ft.deleted",       "Удалено: ");
        RU.put("ft.file.created",  "Файл создан: ");
        RU.put("ft.uploaded",      "Файл загружен: ");
        RU.put("ft.file.exists",   "Файл уже существует!");
        RU.put("ft.class.exists",  "Класс уже существует!");

        // -- FindReplace --
        RU.put("fr.find",        "Найти:");
        RU.put("fr.replace",     "Заменить:");
        RU.put("fr.case",        "Регистр");
        RU.put("fr.regex",       "Regex");
        RU.put("fr.replace.btn", "Заменить");
        RU.put("fr.all",         "Все");
        RU.put("fr.no.results",  "Нет результатов");
        RU.put("fr.invalid",     "Неверный шаблон");

        // -- HelpDialog --
        RU.put("help.title",         "VisualJava — Справка и документация");
        RU.put("help.subtitle",      "API · Сочетания клавиш · Примеры · Символы");
        RU.put("help.tab.shortcuts", "⌨  Горячие клавиши");
        RU.put("help.tab.api",       "🎮  API VisualJava");
        RU.put("help.tab.java",      "☕  Шпаргалка Java");
        RU.put("help.tab.examples",  "💡  Примеры");
        RU.put("help.tab.symbols",   "🔍  Символы");
        RU.put("help.symbols.note",  "Символы текущего открытого файла. Переоткройте справку для обновления.");
        RU.put("help.copy",          "📋 Копировать");
        RU.put("help.copied",        "✓ Скопировано!");
        RU.put("help.close",         "Закрыть");

        // -- OptionsDialog --
        RU.put("opt.title",         "Настройки");
        RU.put("opt.subtitle",      "Параметры IDE");
        RU.put("opt.language",      "Язык");
        RU.put("opt.theme",         "Тема");
        RU.put("opt.theme.dark",    "Тёмная");
        RU.put("opt.theme.light",   "Светлая");
        RU.put("opt.font.size",     "Размер шрифта редактора");
        RU.put("opt.font.family",   "Шрифт редактора");
        RU.put("opt.tab.size",      "Размер таба (пробелы)");
        RU.put("opt.autocomplete",  "Автодополнение");
        RU.put("opt.autoimport",    "Автоимпорт");
        RU.put("opt.autoindent",    "Автоотступ");
        RU.put("opt.linenumbers",   "Номера строк");
        RU.put("opt.fps.cap",       "Целевой FPS игрового цикла");
        RU.put("opt.apply",         "Применить");
        RU.put("opt.cancel",        "Отмена");
        RU.put("opt.reset",         "Сброс настроек");
        RU.put("opt.restart.note",  "Некоторые изменения требуют перезапуска IDE.");
        RU.put("opt.section.editor","Редактор");
        RU.put("opt.section.ide",   "IDE");
        RU.put("opt.section.game",  "Игровой Runtime");
        RU.put("opt.center.origin", "Координаты с центром (0,0 = центр экрана)");

        // -- VisualJava status bar --
        RU.put("status.no.file",    "  Файл не открыт");
        // The RU count suffix is one fixed word with a leading space, so the count is appended
        // without adjusting the word's form.
        RU.put("status.errors",     " ошибок");
        RU.put("status.warnings",   " предупреждений");

        // -- VisualJava dialogs strutturali --
        RU.put("home.confirm",      "Закрыть текущий проект?");
        RU.put("confirm.title",     "Подтверждение");
        RU.put("no.project.title",  "Нет проекта");
        RU.put("wrong.file.title",  "Неверный файл");

        // -- Runtime (prompt console dell'editor) --
        RU.put("rt.running",        "● ВЫПОЛНЯЕТСЯ");
        RU.put("rt.finished",       "● ЗАВЕРШЕНО");
        RU.put("rt.exited",         "● ВЫХОД ");
        RU.put("rt.3d.wip",         "3D рендеринг — В разработке");

        // -- HomeScreen --
        RU.put("home.title",        "Проекты");
        RU.put("home.search",       "Поиск проектов...");
        RU.put("home.new",          "+ Новый Проект");
        RU.put("home.workspace",    "РАБОЧЕЕ ПРОСТРАНСТВО");
        RU.put("home.actions",      "ДЕЙСТВИЯ");
        RU.put("home.allprojects",  "Все Проекты");
        RU.put("home.recent",       "Недавние");
        RU.put("home.templates",    "Шаблоны");
        RU.put("home.newproject",   "Новый Проект");
        RU.put("home.openfolder",   "Открыть Папку");
        RU.put("home.options",      "Настройки");
        RU.put("home.empty",        "Нет проектов");
        RU.put("home.empty.sub",    "Создайте новый проект для начала");
        RU.put("home.hint",         "Клик: опции  ·  Двойной клик: открыть");
        RU.put("home.by",           "автор");
        RU.put("home.version",      "VisualJava v2.0");

        // -- Skybox 3D --
        RU.put("i3d.skybox.model.title",
            "Выберите модель (напр. Sky Dome со Sketchfab — предпочтительно .glb: один файл, без внешних текстур)");

        // -- OptionsDialog: scorciatoie --
        RU.put("opt.section.keys",        "Клавиши");
        RU.put("keys.cat.general",        "Общие");
        RU.put("keys.cat.2d",             "2D");
        RU.put("keys.cat.3d",             "3D");
        RU.put("keys.action",             "Действие");
        RU.put("keys.shortcut",           "Комбинация");
        RU.put("keys.reset",              "Сбросить");
        RU.put("keys.reset.all",          "Сбросить всё");
        RU.put("keys.reset.category",     "Сбросить раздел");
        RU.put("keys.press.prompt",       "Нажмите комбинацию клавиш…");
        RU.put("keys.press.title",        "Назначить комбинацию");
        RU.put("keys.conflict",           "Эта комбинация уже используется: ");
        RU.put("keys.unassigned",         "Не назначено");

        // -- Descrizioni azioni --
        RU.put("keys.act.save",          "Сохранить файл");
        RU.put("keys.act.run",           "Запустить проект");
        RU.put("keys.act.stop",          "Остановить процесс");
        RU.put("keys.act.find",          "Найти / Заменить");
        RU.put("keys.act.options",       "Открыть настройки");
        RU.put("keys.act.home",          "На главную");
        RU.put("keys.act.newclass",      "Новый класс");
        RU.put("keys.act.help",          "Открыть справку");
        RU.put("keys.act.deleteElement", "Удалить выбранный элемент");
        RU.put("keys.act.copy",          "Копировать элемент");
        RU.put("keys.act.paste",         "Вставить элемент");
        RU.put("keys.act.gotoCoords",    "Перейти к координатам");
        RU.put("keys.act.reloadScene",   "Перезагрузить сцену");
        RU.put("keys.act.camUp",         "Камера вверх");
        RU.put("keys.act.camDown",       "Камера вниз");
        RU.put("keys.act.camLeft",       "Камера влево");
        RU.put("keys.act.camRight",      "Камера вправо");
        RU.put("keys.act.gizmoDrag",     "Гизмо: Перетаскивание");
        RU.put("keys.act.gizmoMove",     "Гизмо: Перемещение");
        RU.put("keys.act.gizmoRotate",   "Гизмо: Вращение");
        RU.put("keys.act.gizmoScale",    "Гизмо: Масштаб");
        RU.put("keys.act.resetCamera3d", "Сбросить 3D камеру");
        RU.put("keys.act.toggleGrid3d",  "Показать/скрыть сетку");
        RU.put("keys.act.saveAll3d",     "Сохранить всё (3D сцена)");
        RU.put("keys.act.newObject3d",   "Меню нового объекта");
        RU.put("keys.act.cam3dForward",  "Полёт камеры: Вперёд");
        RU.put("keys.act.cam3dBackward", "Полёт камеры: Назад");
        RU.put("keys.act.cam3dLeft",     "Полёт камеры: Влево");
        RU.put("keys.act.cam3dRight",    "Полёт камеры: Вправо");
        RU.put("keys.act.cam3dUp",       "Полёт камеры: Вверх");
        RU.put("keys.act.cam3dDown",     "Полёт камеры: Вниз");
        RU.put("keys.act.cam2dZoomIn",   "Приблизить");
        RU.put("keys.act.cam2dZoomOut",  "Отдалить");

        // -- StatsDialog --
        RU.put("stats.title",    "Статистика в реальном времени");
        RU.put("stats.fps",      "FPS");
        RU.put("stats.objects",  "Отрисованных объектов");
        RU.put("stats.lights",   "Источники света");
        RU.put("stats.memory",   "Использовано памяти");
        RU.put("stats.memorymax","Выделено памяти");
        RU.put("stats.camera",   "Позиция камеры");
        RU.put("stats.uptime",   "Время сессии");
        RU.put("stats.project",  "Размер проекта на диске");
        RU.put("stats.threads",  "Активные потоки");
        RU.put("stats.cpu",      "Ядра процессора");
    }

    // ─── Diagnostica (prefisso "diag.*") e messaggi dei plugin ───────────────
    static {
        // VJ
        EN.put("diag.vj.load.error",            "[VJ] Load error: ");
        // Diagnostic messages keep their bracketed source tag, such as "[VJ]", as the first
        // characters in both languages. Lines logged under either language therefore start with
        // the same tag.
        EN.put("diag.vj.save.error",            "[VJ] Error saving .vj: ");
        // Ends right after an opening single quote, so the text appended next should close it. For
        // example, appending "Game" and "'" reads "main='Game'".
        EN.put("diag.vj.mainfile.notfound",     "[VJ] getMainFile: not found for main='");

        // VJ3D
        EN.put("diag.vj3d.autoload.error",      "[VJ3D] Auto-load scene error '");
        // `scene.loaded` and `scene.loaded2` bracket a count: "... loaded: " + 12 + " objects from
        // " + a path gives one sentence with the number and the source in place.
        EN.put("diag.vj3d.scene.loaded",        "[VJ3D] Visual scene loaded: ");
        EN.put("diag.vj3d.scene.loaded2",       " objects from ");
        EN.put("diag.vj3d.texture.error",       "[VJ3D] Texture not loadable: ");
        EN.put("diag.vjsprite3d.copy.error",    "[VjSprite3D] Could not copy texture '");
        EN.put("diag.vj3d.unknown.command",     "[VJ3D] Unknown command: ");
        EN.put("diag.vj3d.dispatch.error",      "[VJ3D] Dispatch error '");
        // Prefix for the number of fields actually received. `draw.discarded2`, " -> ", then
        // separates that number from whatever is appended after it, for example "... got 20 -> "
        // followed by more text.
        EN.put("diag.vj3d.draw.discarded",      "[VJ3D] SCENE3D_DRAW discarded: expected >=27 fields, got ");
        EN.put("diag.vj3d.draw.discarded2",     " -> ");

        // Skybox 3D
        EN.put("diag.skybox.materialdef.fog",
               "[Skybox] MaterialDef Sky.j3md not updated (missing 'fog' parameter): ");
        // The two MaterialDef messages share their wording and differ only in the missing
        // parameter's name. Both end in ": " for appended detail and can be followed by
        // `diag.skybox.rebuild.hint`.
        EN.put("diag.skybox.materialdef.horizon",
               "[Skybox] MaterialDef Sky.j3md not updated (missing 'horizon' parameter): ");
        EN.put("diag.skybox.model.fallback",
               "[Skybox] Could not load model, using procedural fallback.");
        EN.put("diag.skybox.texture.error",     "[Skybox] Error loading texture: ");
        EN.put("diag.skybox.model.notfound",    "[Skybox] Model file not found: ");
        // `unsupported` and `unsupported2` bracket a file name inside single quotes: "[Skybox] '"
        // + "sky.png" + "' is not a supported 3D model format " gives one sentence with the name
        // quoted.
        EN.put("diag.skybox.model.unsupported", "[Skybox] '");
        EN.put("diag.skybox.model.unsupported2","' is not a supported 3D model format ");
        EN.put("diag.skybox.model.loaderror",   "[Skybox] Error loading model '");

        // Texture
        EN.put("diag.texture.error",            "[Texture] Error: ");

        // Gomma 3D
        EN.put("diag.eraser3d.unsupported",
               "[3D Eraser] Eraser is only supported on Cube and Sphere (not on ");

        // Persistenza editor 3D
        EN.put("diag.editor3d.load.error",      "[Editor3D] Load error: ");
        EN.put("diag.editor3d.save.error",      "[Editor3D] Save error: ");
        EN.put("diag.ambientio.save.error",     "[AmbientSettingsIO] Save error: ");
        EN.put("diag.ambientio.load.error",     "[AmbientSettingsIO] Load error: ");

        // Servizio JVL
        EN.put("diag.jvl.already.running",
               "[JVL] Service already running, not restarting it.");
        // Each service message starts with the same "[JVL]" tag and is a complete sentence, except
        // `install.failed`, `installed.at`, `bat.error`, `path.autoerror` and `path.manual`, which
        // end in ": " for an appended reason or path.
        EN.put("diag.jvl.install.declined.prev",
               "[JVL] Installation previously declined, not asking again.");
        EN.put("diag.jvl.jar.missing",
               "[JVL] jvl-1.0.0.jar is not embedded in this build: cannot install it automatically.");
        EN.put("diag.jvl.install.declined",
               "[JVL] Installation declined by the user.");
        EN.put("diag.jvl.install.failed",
               "[JVL] Could not install/start the JVL service: ");
        EN.put("diag.jvl.installed.at",         "[JVL] Installed at: ");
        EN.put("diag.jvl.service.started",      "[JVL] Service started.");
        EN.put("diag.jvl.path.added",
               "[JVL] The 'jvl' command was added to PATH: open a NEW cmd/terminal window to use it.");
        EN.put("diag.jvl.bat.error",            "[JVL] Could not create jvl.bat: ");
        EN.put("diag.jvl.path.autoerror",
               "[JVL] Could not automatically add JVL to PATH: ");
        // Ends in ": " so the folder path follows directly. It pairs with `path.autoerror`, which
        // reports why the automatic step did not succeed.
        EN.put("diag.jvl.path.manual",
               "[JVL] You can do this manually by adding this folder to PATH: ");

        // Plugin
        EN.put("plugin.desc.none",              "No description available.");
        // Plugin errors name the fixed relative path jvl/codice.jvl. A folder and a zip each get
        // their own wording when that path is absent.
        EN.put("plugin.err.missing.jvl",        "Missing jvl/codice.jvl");
        EN.put("plugin.err.read",               "Read error: ");
        EN.put("plugin.err.notfound",           "File/folder not found.");
        // States the two accepted inputs, a plugin folder or a .zip file, so anything else is
        // reported with this text.
        EN.put("plugin.err.badformat",          "Unsupported format: select a plugin folder or a .zip file.");
        EN.put("plugin.err.folder.nojvl",       "The selected folder does not contain jvl/codice.jvl.");
        EN.put("plugin.err.zip.nojvl",          "The zip does not contain jvl/codice.jvl.");
        // Prefix for the plugin's name. `plugin.err.read` is the matching prefix for a read
        // error's message.
        EN.put("plugin.err.plugin.notfound",    "Plugin not found: ");

        // IT
        IT.put("diag.vj.load.error",            "[VJ] Errore caricamento: ");
        // The IT diagnostic entries reuse the EN keys with the same tags and the same trailing
        // quotes and spaces, so a message built from several fragments joins identically in both
        // languages.
        IT.put("diag.vj.save.error",            "[VJ] Errore salvataggio .vj: ");
        IT.put("diag.vj.mainfile.notfound",     "[VJ] getMainFile: non trovato per main='");

        IT.put("diag.vj3d.autoload.error",      "[VJ3D] Errore auto-load scena '");
        IT.put("diag.vj3d.scene.loaded",        "[VJ3D] Scena visuale caricata: ");
        IT.put("diag.vj3d.scene.loaded2",       " oggetti da ");
        IT.put("diag.vj3d.texture.error",       "[VJ3D] Texture non caricabile: ");
        IT.put("diag.vjsprite3d.copy.error",    "[VjSprite3D] Impossibile copiare texture '");
        IT.put("diag.vj3d.unknown.command",     "[VJ3D] Comando ignoto: ");
        IT.put("diag.vj3d.dispatch.error",      "[VJ3D] Errore dispatch '");
        // The IT value keeps the same field threshold as EN and the same " -> " second fragment,
        // so composed lines differ only in the translated words.
        IT.put("diag.vj3d.draw.discarded",      "[VJ3D] SCENE3D_DRAW scartato: attesi >=27 campi, ricevuti ");
        IT.put("diag.vj3d.draw.discarded2",     " -> ");

        IT.put("diag.skybox.materialdef.fog",
               "[Skybox] MaterialDef Sky.j3md non aggiornato (manca parametro fog): ");
        IT.put("diag.skybox.materialdef.horizon",
               "[Skybox] MaterialDef Sky.j3md non aggiornato (manca parametro horizon): ");
        IT.put("diag.skybox.model.fallback",
               "[Skybox] Impossibile caricare il modello, uso fallback procedurale.");
        IT.put("diag.skybox.texture.error",     "[Skybox] Errore caricamento texture: ");
        IT.put("diag.skybox.model.notfound",    "[Skybox] File modello non trovato: ");
        // The IT pair keeps the opening quote at the end of the first fragment and the closing
        // quote at the start of the second, as in EN.
        IT.put("diag.skybox.model.unsupported", "[Skybox] '");
        IT.put("diag.skybox.model.unsupported2","' non è un formato modello 3D supportato ");
        IT.put("diag.skybox.model.loaderror",   "[Skybox] Errore caricamento modello '");

        IT.put("diag.texture.error",            "[Texture] Errore: ");

        // Here the tag itself is translated ("[Gomma3D]" against EN "[3D Eraser]"), unlike the
        // other tags. The value ends with an open parenthesis and a space, so a shape name follows
        // it.
        IT.put("diag.eraser3d.unsupported",
               "[Gomma3D] La gomma è supportata solo su Cubo e Sfera (non su ");

        IT.put("diag.editor3d.load.error",      "[Editor3D] Errore caricamento: ");
        IT.put("diag.editor3d.save.error",      "[Editor3D] Errore salvataggio: ");
        IT.put("diag.ambientio.save.error",     "[AmbientSettingsIO] Errore salvataggio: ");
        IT.put("diag.ambientio.load.error",     "[AmbientSettingsIO] Errore caricamento: ");

        IT.put("diag.jvl.already.running",
               "[JVL] Servizio già attivo, non lo riavvio.");
        IT.put("diag.jvl.install.declined.prev",
               "[JVL] Installazione rifiutata in precedenza, non chiedo di nuovo.");
        IT.put("diag.jvl.jar.missing",
               "[JVL] jvl-1.0.0.jar non è incorporato in questa build: impossibile installarlo automaticamente.");
        IT.put("diag.jvl.install.declined",
               "[JVL] Installazione rifiutata dall'utente.");
        IT.put("diag.jvl.install.failed",
               "[JVL] Impossibile installare/avviare il servizio JVL: ");
        IT.put("diag.jvl.installed.at",         "[JVL] Installato in: ");
        IT.put("diag.jvl.service.started",      "[JVL] Servizio avviato.");
        IT.put("diag.jvl.path.added",
               "[JVL] Il comando 'jvl' è stato aggiunto al PATH: apri una NUOVA finestra cmd/terminale per poterlo usare.");
        IT.put("diag.jvl.bat.error",            "[JVL] Impossibile creare jvl.bat: ");
        IT.put("diag.jvl.path.autoerror",
               "[JVL] Impossibile aggiungere JVL al PATH automaticamente: ");
        IT.put("diag.jvl.path.manual",
               "[JVL] Puoi farlo a mano aggiungendo questa cartella al PATH: ");
        // The IT plugin messages follow the JVL lines in the same block, with the same keys and
        // the same trailing ": " on the prefix keys as their EN counterparts.
        IT.put("plugin.desc.none",              "Nessuna descrizione disponibile.");
        IT.put("plugin.err.missing.jvl",        "Manca jvl/codice.jvl");
        IT.put("plugin.err.read",               "Errore di lettura: ");
        IT.put("plugin.err.notfound",           "File/cartella non trovato.");
        IT.put("plugin.err.badformat",          "Formato non supportato: seleziona una cartella plugin oppure un file .zip.");
        IT.put("plugin.err.folder.nojvl",       "La cartella selezionata non contiene jvl/codice.jvl.");
        IT.put("plugin.err.zip.nojvl",          "Lo zip non contiene jvl/codice.jvl.");
        IT.put("plugin.err.plugin.notfound",    "Plugin non trovato: ");
    }

    // ── Diagnostica input 3D ─────────────────────────────────────────────────
    static {
        // Input diagnostics are built from a tag plus pairs of fragments around a key name. For
        // example, " FORCED KEY_UP " + "W" + " (focus/resize release)" reads as one note about
        // that key.
        EN.put("diag.vj3d.input.tag",              "[VJ3D-INPUT] ");
        EN.put("diag.vj3d.input.forcedkeyup",      " FORCED KEY_UP ");
        EN.put("diag.vj3d.input.forcedkeyup2",     " (focus/resize release)");
        // `reconcile` and `reconcile2` bracket a key name: " RECONCILE: hardware says " + "W" + "
        // was released but the event never arrived -> forcing KEY_UP".
        EN.put("diag.vj3d.input.reconcile",        " RECONCILE: hardware says ");
        EN.put("diag.vj3d.input.reconcile2",       " was released but the event never arrived -> forcing KEY_UP");
        // Starts with two spaces, so it reads as a trailing note appended to another diagnostic
        // line.
        EN.put("diag.vj3d.input.sent",             "  (sent to child process)");

        // The IT tag and forced key-up fragments are identical to EN, while the reconcile
        // fragments are translated and keep the same leading spaces.
        IT.put("diag.vj3d.input.tag",              "[VJ3D-INPUT] ");
        IT.put("diag.vj3d.input.forcedkeyup",      " FORCED KEY_UP ");
        IT.put("diag.vj3d.input.forcedkeyup2",     " (focus/resize release)");
        IT.put("diag.vj3d.input.reconcile",        " RECONCILE: hardware dice ");
        IT.put("diag.vj3d.input.reconcile2",       " rilasciato ma l'evento non è mai arrivato -> forzo KEY_UP");
        IT.put("diag.vj3d.input.sent",             "  (inviato al processo figlio)");
    }

    // ── Pezzi fissi dei messaggi skybox composti a runtime ───────────────────
    static {
        // Fixed pieces for skybox messages assembled at run time. `rebuild.hint` starts with a
        // spaced dash so it can follow another message, such as `diag.skybox.materialdef.fog`, on
        // the same line.
        EN.put("diag.skybox.rebuild.hint",
               " — resource rebuild/refresh needed.");
        // `model.hint` + an extension + `model.hint2`: "' is not a supported 3D model format
        // (extension '" + "png" + "'). Use ..." The leading quote closes a quoted file name placed
        // before it.
        EN.put("diag.skybox.model.hint",
               "' is not a supported 3D model format (extension '");
        EN.put("diag.skybox.model.hint2",
               "'). Use .glb, .gltf, .obj or .fbx — for textures/images use the 'Load Skybox Texture' button instead.");
        // `loaderror.hint` ends with a comma and a space, and `loaderror.hint2` continues the same
        // sentence, so both fragments must be joined in this order to read correctly.
        EN.put("diag.skybox.model.loaderror.hint",
               " — if the model references external textures (.gltf/.fbx with a separate textures/ folder), make sure they are in the same folder as the file or in an accessible subfolder, ");
        EN.put("diag.skybox.model.loaderror.hint2",
               "or use the .glb version instead (embedded textures, single file).");

        IT.put("diag.skybox.rebuild.hint",
               " — rebuild/refresh delle risorse necessario.");
        IT.put("diag.skybox.model.hint",
               "' non è un formato modello 3D supportato (estensione '");
        IT.put("diag.skybox.model.hint2",
               "'). Usa .glb, .gltf, .obj o .fbx — per le texture/immagini usa invece il bottone 'Load Skybox Texture'.");
        IT.put("diag.skybox.model.loaderror.hint",
               " — se il modello referenzia texture esterne (.gltf/.fbx con cartella textures/ separata), verifica che siano nella stessa cartella del file o in una sottocartella accessibile, ");
        IT.put("diag.skybox.model.loaderror.hint2",
               "oppure usa la versione .glb (texture incorporate, un solo file).");
    }

    // ── Editor 3D: gomma ─────────────────────────────────────────────────────
    static {
        // The tool button and its settings button both say Eraser but carry different glyphs.
        // `resetmenu` uses two spaces after its glyph.
        EN.put("editor3d.eraser.tool",            "🧹 Eraser");
        EN.put("editor3d.eraser.settings",        "⚙ Eraser");
        EN.put("editor3d.eraser.resetmenu",       "🧹  Reset eraser");
        EN.put("editor3d.eraser.panel.title",     "ERASER 3D — SHAPE AND SIZE (X/Y/Z)");
        EN.put("editor3d.eraser.shape.cube",      "⬛ Cube");
        EN.put("editor3d.eraser.shape.sphere",    "⬤ Sphere");
        EN.put("editor3d.eraser.size.label",      "Size: ");
        // The text is HTML markup: the <br> fixes where the line breaks in each language, instead
        // of leaving wrapping to the label width.
        EN.put("editor3d.eraser.note",            "<html>Supported on Cube and Sphere. Click<br>the selected object to erode it.</html>");

        IT.put("editor3d.eraser.tool",            "🧹 Gomma");
        IT.put("editor3d.eraser.settings",        "⚙ Gomma");
        IT.put("editor3d.eraser.resetmenu",       "🧹  Reset gomma");
        IT.put("editor3d.eraser.panel.title",     "GOMMA 3D — FORMA E DIMENSIONE (X/Y/Z)");
        IT.put("editor3d.eraser.shape.cube",      "⬛ Cubo");
        IT.put("editor3d.eraser.shape.sphere",    "⬤ Sfera");
        IT.put("editor3d.eraser.size.label",      "Dimensione: ");
        IT.put("editor3d.eraser.note",            "<html>Supportata su Cubo e Sfera. Clicca<br>sull'oggetto selezionato per erodere.</html>");
    }

    // ── Editor 3D: pulsante Home e overlay di programma in esecuzione ───────
    static {
        // Identical text in EN and IT. Each EN put sits next to its IT pair in this block, unlike
        // the earlier blocks that fill one language at a time.
        EN.put("editor3d.file.home",         "⌂  Home");
        IT.put("editor3d.file.home",         "⌂  Home");
        // Overlay text naming both facts, that the program runs and that the editor is suspended,
        // with a play glyph and two spaces in front.
        EN.put("editor3d.running.overlay",   "▶  Program running — editor suspended");
        IT.put("editor3d.running.overlay",   "▶  Programma in esecuzione — editor sospeso");
    }


    // ── Salvataggio scena 3D ──────────────────────────────────────────────
    // Messaggio composto: testo + numero di file salvati + testo.
    static {
        // A pair around a count of saved files: "Scene saved + " + 2 + " file(s) saved." gives
        // "Scene saved + 2 file(s) saved." `editor3d.saveall.done` further down is the complete
        // text with no count.
        EN.put("editor3d.saveall.done.files",   "Scene saved + ");
        EN.put("editor3d.saveall.done.files2",  " file(s) saved.");

        IT.put("editor3d.saveall.done.files",   "Scena salvata + ");
        // The IT suffix uses a single plural form, so a count of 1 also reads with the plural.
        IT.put("editor3d.saveall.done.files2",  " file salvati.");

    }

    // ── Editor 3D: scena salvata senza altri file ──────────────────────────
    static {
        EN.put("editor3d.saveall.done",         "Scene saved.");
        IT.put("editor3d.saveall.done",         "Scena salvata.");
    }

    // ── Menu contestuale oggetto 3D (gerarchia scena) ──────────────────────
    static {
        // Context-menu labels for scene objects, each with a glyph and two spaces. `rename.prompt`
        // has the same wording as `ft.rename.prompt` but is its own key, so either can change
        // without affecting the other.
        EN.put("editor3d.ctx.duplicate",        "⧉  Duplicate");
        EN.put("editor3d.ctx.rename",           "✏  Rename…");
        EN.put("editor3d.ctx.rename.prompt",    "New name:");
        EN.put("editor3d.ctx.select",           "☑  Select");
        EN.put("editor3d.ctx.delete",           "🗑  Delete");

        IT.put("editor3d.ctx.duplicate",        "⧉  Duplica");
        IT.put("editor3d.ctx.rename",           "✏  Rinomina…");
        IT.put("editor3d.ctx.rename.prompt",    "Nuovo nome:");
        IT.put("editor3d.ctx.select",           "☑  Seleziona");
        IT.put("editor3d.ctx.delete",           "🗑  Elimina");
    }

    // ── Editor 3D: importazione modello .obj/.glb ────────────────────────────
    static {
        // The menu label names two formats, while `chooser.desc` lists four. Each is a separate
        // string, so they can be edited independently.
        EN.put("editor3d.importmodel",                  "📦  Import Model (.obj/.glb)…");
        EN.put("editor3d.importmodel.chooser.title",    "Select a 3D model to import");
        EN.put("editor3d.importmodel.chooser.desc",     "3D model (.obj, .glb, .gltf, .fbx)");
        // `done` and `error` are colon prefixes for the model's name and for the failure reason.
        EN.put("editor3d.importmodel.done",             "Model imported: ");
        EN.put("editor3d.importmodel.error",            "Could not import the model: ");

        IT.put("editor3d.importmodel",                  "📦  Importa modello (.obj/.glb)…");
        IT.put("editor3d.importmodel.chooser.title",    "Seleziona un modello 3D da importare");
        IT.put("editor3d.importmodel.chooser.desc",     "Modello 3D (.obj, .glb, .gltf, .fbx)");
        IT.put("editor3d.importmodel.done",             "Modello importato: ");
        IT.put("editor3d.importmodel.error",            "Impossibile importare il modello: ");
    }

    // ── Caricamento modello importato fallito ───────────────────────────────
    static {
        // Imported-model diagnostics, separate from the `diag.skybox.model.*` keys. `loaderror`
        // ends in an opening quote for the model name, like the skybox equivalent.
        EN.put("diag.model.notfound",     "Imported model file not found: ");
        EN.put("diag.model.unsupported",  "Unsupported model format: ");
        EN.put("diag.model.loaderror",    "Error loading imported model '");

        IT.put("diag.model.notfound",     "File del modello importato non trovato: ");
        IT.put("diag.model.unsupported",  "Formato modello non supportato: ");
        IT.put("diag.model.loaderror",    "Errore nel caricare il modello importato '");
    }

    // ── Home screen: sezione "Estensioni" ────────────────────────────────────
    static {
        // Extensions section: the uppercase sidebar heading and the normal-case page title are
        // separate keys, in EN and IT alike.
        EN.put("home.section.extensions",           "EXTENSIONS");
        EN.put("home.extensions",                   "Extensions");
        // Spells out the expected plugin layout: a folder holding jvl/codice.jvl, plus an optional
        // resources/ico.png icon, matching the paths in the `plugin.err.*` texts.
        EN.put("home.ext.subtitle",                 "Install and manage your engine's plugins — each plugin is a plugin/jvl/codice.jvl folder (+ optional plugin/resources/ico.png).");
        EN.put("home.ext.loadbtn",                  "＋  Load plugin");
        EN.put("home.ext.empty.title",              "No extensions installed");
        EN.put("home.ext.empty.subtitle",           "Use \"Load plugin\" to install a folder or a .zip");
        EN.put("home.ext.invalid",                  "Invalid");
        // The enabled and disabled states lead with a filled and an empty circle, so the state is
        // visible before the word is read.
        EN.put("home.ext.enabled",                  "● Enabled");
        EN.put("home.ext.disabled",                 "○ Disabled");
        EN.put("home.ext.clickforoptions",          "click for options ▾");
        EN.put("home.ext.menu.disable",             "⏸  Disable");
        EN.put("home.ext.menu.enable",              "▶  Enable");
        EN.put("home.ext.menu.openfolder",          "📁  Open folder");
        EN.put("home.ext.menu.editcode",            "✏  Edit codice.jvl");
        EN.put("home.ext.menu.remove",              "🗑  Remove plugin");
        EN.put("home.ext.openfile.error",           "Could not open the file: ");
        EN.put("home.ext.error.title",              "Error");
        // `confirm` + plugin name + `confirm2`: `Remove plugin "` + "Foo" + `" from disk?\nThis
        // cannot be undone.` The quotes open in one key and close in the other, and `confirm2`
        // holds the line break.
        EN.put("home.ext.remove.confirm",           "Remove plugin \"");
        EN.put("home.ext.remove.confirm2",          "\" from disk?\nThis cannot be undone.");
        EN.put("home.ext.remove.title",             "Remove plugin");
        // The file chooser title and the filter description both name the same two accepted
        // inputs, a folder or a .zip.
        EN.put("home.ext.filechooser.title",        "Select the plugin folder or a .zip file");
        EN.put("home.ext.filechooser.desc",         "Plugin folder or .zip archive");
        EN.put("home.ext.install.error.title",      "Plugin install error");

        IT.put("home.section.extensions",           "ESTENSIONI");
        IT.put("home.extensions",                   "Estensioni");
        IT.put("home.ext.subtitle",                 "Installa e gestisci i plugin del tuo engine — ogni plugin è una cartella plugin/jvl/codice.jvl (+ plugin/resources/ico.png facoltativa).");
        IT.put("home.ext.loadbtn",                  "＋  Carica plugin");
        IT.put("home.ext.empty.title",              "Nessuna estensione installata");
        IT.put("home.ext.empty.subtitle",           "Usa \"Carica plugin\" per installare una cartella o uno .zip");
        IT.put("home.ext.invalid",                  "Non valido");
        IT.put("home.ext.enabled",                  "● Abilitato");
        IT.put("home.ext.disabled",                 "○ Disabilitato");
        IT.put("home.ext.clickforoptions",          "clicca per opzioni ▾");
        IT.put("home.ext.menu.disable",             "⏸  Disabilita");
        IT.put("home.ext.menu.enable",              "▶  Abilita");
        IT.put("home.ext.menu.openfolder",          "📁  Apri cartella");
        IT.put("home.ext.menu.editcode",            "✏  Modifica codice.jvl");
        IT.put("home.ext.menu.remove",              "🗑  Rimuovi plugin");
        IT.put("home.ext.openfile.error",           "Impossibile aprire il file: ");
        IT.put("home.ext.error.title",              "Errore");
        IT.put("home.ext.remove.confirm",           "Rimuovere il plugin \"");
        IT.put("home.ext.remove.confirm2",          "\" dal disco?\nOperazione non annullabile.");
        IT.put("home.ext.remove.title",             "Rimuovi plugin");
        IT.put("home.ext.filechooser.title",        "Seleziona la cartella del plugin oppure un file .zip");
        IT.put("home.ext.filechooser.desc",         "Cartella plugin oppure archivio .zip");
        IT.put("home.ext.install.error.title",      "Errore installazione plugin");
    }

    // ── Home screen: sezione "Server" (lista server salvati + aggiunta) ───────
    static {
        // Voce laterale + header pagina
        EN.put("home.server",                       "Server");
        // The sidebar entry and the page title are separate keys that currently share the text
        // "Server" in EN and IT.
        EN.put("home.srv.title",                    "Server");
        EN.put("home.srv.subtitle",                 "Save the servers you connect to for team work, and join them again with one click.");

        // Card (lista server)
        EN.put("home.srv.addbtn",                   "➕  Add server");
        EN.put("home.srv.createbtn",                "🌐  Create new server");
        EN.put("home.srv.empty.title",              "No saved servers");
        EN.put("home.srv.empty.subtitle",           "Add a server to join it with one click next time");
        EN.put("home.srv.join",                     "▶  Join");
        EN.put("home.srv.delete",                   "🗑  Delete");
        // Same quote-split pattern as `home.ext.remove.confirm`: `Remove server "` + name + `"
        // from the list?`.
        EN.put("home.srv.delete.confirm",           "Remove server \"");
        EN.put("home.srv.delete.confirm2",          "\" from the list?");
        EN.put("home.srv.delete.title",             "Remove server");

        // Dialog "Aggiungi server"
        EN.put("home.srv.add.title",                "Add server");
        EN.put("home.srv.add.name",                 "Name:");
        EN.put("home.srv.add.folder",               "Folder to save the project in:");
        EN.put("home.srv.add.folder.choose",        "📁  Choose folder…");
        EN.put("home.srv.add.folder.none",          "No folder chosen");
        EN.put("home.srv.add.host",                 "Server address/IP:");
        EN.put("home.srv.add.port",                 "Port:");
        EN.put("home.srv.add.save",                 "Save");
        // Validation text for the add dialog when no folder was chosen.
        // `home.srv.create.missingfolder` is the separate text for the create dialog.
        EN.put("home.srv.add.missingfolder",        "Choose a folder to save the project in first.");

        // Dialog "Crea nuovo server"
        EN.put("home.srv.create.title",             "Create new server");
        EN.put("home.srv.create.folder",            "Project folder to share:");
        EN.put("home.srv.create.username",          "Your username:");
        EN.put("home.srv.create.port",              "Port:");
        EN.put("home.srv.create.maxusers",          "Max users:");
        EN.put("home.srv.create.start",             "Start");
        // Create-dialog counterpart of the add dialog's folder check, worded for the folder being
        // shared rather than the folder being saved to.
        EN.put("home.srv.create.missingfolder",     "Choose the project folder to share first.");

        // Card: etichetta cartella aperta
        EN.put("home.srv.folder.label",             "Folder: ");

        // Opzioni avanzate per-server
        EN.put("home.srv.advanced",                 "Advanced options…");

        // ── Lavagna collaborativa
        EN.put("wb.open",                           "🖊  Whiteboard");
        EN.put("wb.window.title",                   "Collaborative whiteboard");
        EN.put("wb.fullscreen",                     "Fullscreen / restore");
        EN.put("wb.tool.pen",                       "Pen");
        EN.put("wb.tool.rect",                      "Rectangle");
        EN.put("wb.tool.ellipse",                   "Ellipse");
        EN.put("wb.tool.text",                      "Text");
        EN.put("wb.tool.image",                     "Image");
        // The tooltip also names the alternate way to pan: dragging with the right or middle
        // button while any tool is active.
        EN.put("wb.tool.pan",                       "Pan (or right/middle-drag with any tool)");
        EN.put("wb.color",                          "Color");
        EN.put("wb.thickness",                      "Thickness");
        EN.put("wb.clear",                          "Clear board");
        // The confirmation warns that clearing affects every participant and cannot be undone.
        EN.put("wb.clear.confirm",                  "Clear the whole whiteboard for everyone? This cannot be undone.");
        EN.put("wb.text.prompt",                    "Text:");

        // The IT server and whiteboard entries use the same keys as the EN entries above, one
        // translation each.
        IT.put("home.server",                       "Server");
        IT.put("home.srv.title",                    "Server");
        IT.put("home.srv.subtitle",                 "Salva i server a cui ti colleghi per lavorare in team, e rientraci con un click.");

        IT.put("home.srv.addbtn",                   "➕  Aggiungi server");
        IT.put("home.srv.createbtn",                "🌐  Crea nuovo server");
        IT.put("home.srv.empty.title",              "Nessun server salvato");
        IT.put("home.srv.empty.subtitle",           "Aggiungi un server per entrarci con un click la prossima volta");
        IT.put("home.srv.join",                     "▶  Entra");
        IT.put("home.srv.delete",                   "🗑  Elimina");
        IT.put("home.srv.delete.confirm",           "Rimuovere il server \"");
        IT.put("home.srv.delete.confirm2",          "\" dalla lista?");
        IT.put("home.srv.delete.title",             "Rimuovi server");

        IT.put("home.srv.add.title",                "Aggiungi server");
        IT.put("home.srv.add.name",                 "Nome:");
        IT.put("home.srv.add.folder",               "Cartella dove salvare il progetto:");
        IT.put("home.srv.add.folder.choose",        "📁  Scegli cartella…");
        IT.put("home.srv.add.folder.none",          "Nessuna cartella scelta");
        IT.put("home.srv.add.host",                 "Indirizzo/IP server:");
        IT.put("home.srv.add.port",                 "Porta:");
        IT.put("home.srv.add.save",                 "Salva");
        IT.put("home.srv.add.missingfolder",        "Scegli prima una cartella dove salvare il progetto.");

        IT.put("home.srv.create.title",             "Crea nuovo server");
        IT.put("home.srv.create.folder",            "Cartella progetto da condividere:");
        IT.put("home.srv.create.username",          "Il tuo nome utente:");
        IT.put("home.srv.create.port",              "Porta:");
        IT.put("home.srv.create.maxusers",          "Max utenti:");
        IT.put("home.srv.create.start",             "Avvia");
        IT.put("home.srv.create.missingfolder",     "Scegli prima la cartella del progetto da condividere.");

        IT.put("home.srv.folder.label",             "Cartella: ");

        IT.put("home.srv.advanced",                 "Opzioni avanzate…");

        // ── Lavagna collaborativa ─────────────────────────────────────────
        IT.put("wb.open",                           "🖊  Lavagna");
        IT.put("wb.window.title",                   "Lavagna collaborativa");
        IT.put("wb.fullscreen",                     "Schermo intero / ripristina");
        IT.put("wb.tool.pen",                       "Penna");
        IT.put("wb.tool.rect",                      "Rettangolo");
        IT.put("wb.tool.ellipse",                   "Ellisse");
        IT.put("wb.tool.text",                      "Testo");
        IT.put("wb.tool.image",                     "Immagine");
        // The IT pan tooltip is longer and keeps both ways to pan described in EN.
        IT.put("wb.tool.pan",                       "Sposta vista (oppure trascina col tasto destro/centrale con qualsiasi strumento)");
        IT.put("wb.color",                          "Colore");
        IT.put("wb.thickness",                      "Spessore");
        IT.put("wb.clear",                          "Svuota lavagna");
        IT.put("wb.clear.confirm",                  "Svuotare l'intera lavagna per tutti? L'operazione non è annullabile.");
        IT.put("wb.text.prompt",                    "Testo:");
    }

    // ── Scarica plugin dal sito + messaggi di connessione assente ───────────
    static {
        // Menu entry pointing to an external site. `download.error` is a colon prefix for the
        // reason the browser could not be opened.
        EN.put("np.plugins.download",        "🌐  Get more plugins from ide-portal.example…");
        EN.put("np.plugins.download.error",  "Could not open the browser: ");

        // Generic offline title and message, not tied to a screen. Any online action can show this
        // pair.
        EN.put("net.offline.title",          "No internet connection");
        EN.put("net.offline.message",        "This action needs an internet connection. Check your network and try again.");

        IT.put("np.plugins.download",        "🌐  Scarica altri plugin da ide-portal.example…");
        IT.put("np.plugins.download.error",  "Impossibile aprire il browser: ");

        IT.put("net.offline.title",          "Nessuna connessione internet");
        IT.put("net.offline.message",        "Questa azione richiede una connessione internet. Controlla la rete e riprova.");
    }

    // ── Home screen: importa plugin online ───────────────────────────────────
    static {
        // Online import dialog: loading, noresults and error are the list states, and install,
        // installing and installed are the button states.
        EN.put("home.ext.onlinebtn",        "🌍  Import plugin online");
        EN.put("home.ext.online.title",     "Import plugin from ide-portal.example");
        EN.put("home.ext.online.search",    "Search:");
        EN.put("home.ext.online.loading",   "Loading available plugins…");
        EN.put("home.ext.online.noresults", "No plugins match your search.");
        EN.put("home.ext.online.error",     "Could not load the plugin list: ");
        EN.put("home.ext.online.install",   "Install");
        EN.put("home.ext.online.installing","Installing…");
        EN.put("home.ext.online.installed", "Installed");

        IT.put("home.ext.onlinebtn",        "🌍  Importa plugin online");
        IT.put("home.ext.online.title",     "Importa plugin da ide-portal.example");
        IT.put("home.ext.online.search",    "Cerca:");
        IT.put("home.ext.online.loading",   "Caricamento plugin disponibili…");
        IT.put("home.ext.online.noresults", "Nessun plugin corrisponde alla ricerca.");
        IT.put("home.ext.online.error",     "Impossibile caricare la lista plugin: ");
        IT.put("home.ext.online.install",   "Installa");
        IT.put("home.ext.online.installing","Installazione…");
        IT.put("home.ext.online.installed", "Installato");
    }

    // ── Login account, gate di accesso e dashboard account ───────────────────
    static {
        EN.put("login.prompt.title",       "VisualJava account");
        // HTML with <br> breaks fixed per language. It states that signing in is the only action
        // here and points elsewhere for account creation.
        EN.put("login.prompt.message",     "<html>Sign in with your VisualJava account to unlock online features<br>(plugin sync, community, etc). This only signs you in — to create<br>an account, visit ide-portal.example. You can always do this later<br>from Options.</html>");
        EN.put("login.prompt.login",       "Sign in in browser");
        EN.put("login.prompt.skip",        "Skip for now");
        EN.put("login.success.title",      "Signed in");
        EN.put("login.success.message",    "Signed in as");
        EN.put("login.error.title",        "Sign-in failed");
        EN.put("login.error.message",      "Could not complete sign-in: ");
        EN.put("login.menu.signin",        "👤  Sign in to VisualJava account…");
        // Ends with an open parenthesis, so a closing parenthesis is expected after the appended
        // account name: "👤  Sign out (" + name + ")".
        EN.put("login.menu.signout",       "👤  Sign out (");
        EN.put("login.signedout.info",     "Signed out.");
        // Gate di accesso
        EN.put("login.gate.retry",         "Retry");
        // The sign-in gate buttons are retry, offline and login. `gate.login` has the same text as
        // `prompt.login` but is its own key.
        EN.put("login.gate.offline",       "Start offline");
        EN.put("login.gate.login",         "Sign in in browser");
        // HTML gate message. The blank line from two <br> tags separates the sign-in request from
        // the offline option.
        EN.put("login.gate.message",       "<html>Sign in with your VisualJava account to continue.<br>To create an account, visit ide-portal.example.<br><br>You can start offline instead, but online features (extensions,<br>joining/creating servers) will be unavailable this session.</html>");
        // A single text covers both cancellation and timeout, so the two outcomes are not told
        // apart in the message.
        EN.put("login.gate.cancelled",     "Sign-in was cancelled or timed out.");

        IT.put("login.prompt.title",       "Account VisualJava");
        IT.put("login.prompt.message",     "<html>Accedi con il tuo account VisualJava per sbloccare le funzioni online<br>(sincronizzazione plugin, community, ecc). Questo fa SOLO il login — per<br>creare un account vai su ide-portal.example. Puoi farlo anche più tardi<br>dalle Opzioni.</html>");
        IT.put("login.prompt.login",       "Accedi nel browser");
        IT.put("login.prompt.skip",        "Salta per ora");
        IT.put("login.success.title",      "Accesso effettuato");
        IT.put("login.success.message",    "Accesso effettuato come");
        IT.put("login.error.title",        "Accesso fallito");
        IT.put("login.error.message",      "Impossibile completare l'accesso: ");
        IT.put("login.menu.signin",        "👤  Accedi all'account VisualJava…");
        IT.put("login.menu.signout",       "👤  Esci (");
        IT.put("login.signedout.info",     "Disconnesso.");
        IT.put("login.gate.retry",         "Riprova");
        IT.put("login.gate.offline",       "Avvia offline");
        IT.put("login.gate.login",         "Accedi nel browser");
        IT.put("login.gate.message",       "<html>Accedi con il tuo account VisualJava per continuare.<br>Per creare un account vai su ide-portal.example.<br><br>In alternativa puoi avviare offline, ma le funzioni online<br>(estensioni, entrare/creare server) non saranno disponibili in questa sessione.</html>");
        IT.put("login.gate.cancelled",     "Accesso annullato o scaduto.");

        // ── Dashboard account (sezione laterale "Account" della home) ─────
        EN.put("home.section.account",     "ACCOUNT");
        // Account dashboard: `connectedas` is a bare label without a trailing colon or space, so
        // spacing comes from where the account name is joined.
        EN.put("home.account",             "Account");
        EN.put("home.account.connectedas", "Connected as");
        EN.put("home.account.manageonsite","Manage your profile at ide-portal.example.");
        EN.put("home.account.signout",     "Sign out");
        // Asks for confirmation and states the consequence in one sentence, shown before signing
        // out.
        EN.put("home.account.signout.confirm", "Sign out? You'll need to sign in again to use online features.");
        EN.put("home.account.notsignedin", "You're not signed in.");
        EN.put("home.account.offline",     "⚠ You're running in offline mode.");
        EN.put("home.account.retryonline", "Try going online again");
        // Offline-mode title and message, distinct from `net.offline.*`. This pair points the user
        // to the Account section.
        EN.put("net.offlinemode.title",    "Offline mode");
        EN.put("net.offlinemode.message",  "You started VisualJava in offline mode. Go to the Account section to sign in and enable online features.");

        IT.put("home.section.account",     "ACCOUNT");
        IT.put("home.account",             "Account");
        IT.put("home.account.connectedas", "Connesso come");
        IT.put("home.account.manageonsite","Gestisci il tuo profilo su ide-portal.example.");
        IT.put("home.account.signout",     "Disconnetti");
        IT.put("home.account.signout.confirm", "Disconnettersi? Dovrai rifare il login per usare le funzioni online.");
        IT.put("home.account.notsignedin", "Non hai effettuato l'accesso.");
        IT.put("home.account.offline",     "⚠ Stai usando VisualJava in modalità offline.");
        IT.put("home.account.retryonline", "Riprova a connetterti online");
        IT.put("net.offlinemode.title",    "Modalità offline");
        IT.put("net.offlinemode.message",  "Hai avviato VisualJava in modalità offline. Vai nella sezione Account per accedere e abilitare le funzioni online.");
    }

    // ── Home screen: sezione "Team" ───────────────────────────────────────────
    static {
        // Voce laterale + header pagina Team
        EN.put("home.section.team",        "TEAM");
        // The sidebar heading and the page entry for the team section, in uppercase and normal
        // case.
        EN.put("home.team",                "Team");

        // Header / stati della pagina
        EN.put("team.lede",                "<html>A team is a shared, 24/7 online server hosted by Visual Java.<br>You can only be part of one team at a time.</html>");
        // The plus sign is a full-width character, matching `home.ext.loadbtn`, not an ASCII "+".
        EN.put("team.create.btn",          "＋ Create a team");
        EN.put("team.join.btn",            "Join a team");
        EN.put("team.status.loading",      "Loading team status…");
        EN.put("team.status.none",         "You don't have a team yet.");
        // Prefix with a trailing space for the team's name: "Your team: " + "Alpha".
        EN.put("team.status.mine",         "Your team: ");
        // Ends in a spaced dash so details follow on the same line. `status.active.hint` then
        // tells the user to reuse those details.
        EN.put("team.status.active",       "🟢 Active — ");
        EN.put("team.status.active.hint",  "Use \"Join a team\" above with these details.");
        EN.put("team.status.pending",      "🟡 Waiting for activation");
        EN.put("team.status.pending.hint", "Staff will activate it shortly: you'll get an email when it's ready.");
        EN.put("team.status.rejected",     "🔴 Request rejected by staff.");
        EN.put("team.status.suspended",    "⛔ Suspended");
        EN.put("team.status.suspended.hint","This team is temporarily suspended and can't be joined.");
        EN.put("team.status.needlogin",    "Sign in with your VisualJava account (Account section) to see your team's status.");
        EN.put("team.status.offline",      "You're offline: go online to see your team's status.");

        // Dialog "Crea un team"
        EN.put("team.create.title",        "Create a team");
        EN.put("team.create.name",         "Team name:");
        EN.put("team.create.desc",         "Description:");
        EN.put("team.create.password",     "Access password:");
        EN.put("team.create.version",      "Version:");
        EN.put("team.create.hint",         "<html>The team is a 24/7 online server hosted by Visual Java.<br>After the request, staff will activate it and you'll get an email.</html>");
        // The minimum length is written inside the text of each language, 3 here and 4 for the
        // password, rather than taken from a shared value, so each language's string states the
        // number on its own.
        EN.put("team.create.name.short",   "The team name must be at least 3 characters.");
        EN.put("team.create.password.short","The access password must be at least 4 characters.");
        EN.put("team.create.sent.title",   "Request sent");
        // Two-line message split by \n, telling the user that the address and port to join arrive
        // later.
        EN.put("team.create.sent.message", "Request sent! Staff will activate your team shortly: you'll get an email\nwhen it's ready, with the address and port to join from the app.");
        EN.put("team.create.error.title",  "Error");
        // Ends in \n, so an appended error detail starts on its own line;
        // `team.join.error.message` follows the same pattern.
        EN.put("team.create.error.message","Couldn't create the team:\n");

        // Dialog "Entra in un team"
        EN.put("team.join.title",          "Join a team");
        EN.put("team.join.username",       "Your name:");
        EN.put("team.join.ip",             "IP address:");
        EN.put("team.join.port",           "Port:");
        EN.put("team.join.password",       "Password:");
        EN.put("team.join.hint",           "<html>Enter the address, port and password you received<br>by email when your team was activated.</html>");
        // Short validation texts for the join dialog: one for an unusable port and one for an
        // empty address.
        EN.put("team.join.port.invalid",   "Invalid port.");
        EN.put("team.join.ip.missing",     "Enter the team's IP address.");
        EN.put("team.join.error.title",    "Error");
        EN.put("team.join.error.message",  "Couldn't join the team:\n");

        // Membri connessi
        EN.put("team.members.header",       "Members online now:");
        // Parenthesized note shown for a lost connection, separate from the online-members header
        // above.
        EN.put("team.members.disconnected",  "(disconnected from the team)");

        // Pagina di sessione del team
        EN.put("team.session.title",        "Team");
        // Labels for the team session navigation. `team.nav.admin_section` is an uppercase group
        // heading rather than a destination.
        EN.put("team.nav.projects",         "Projects");
        EN.put("team.nav.ideoptions",       "IDE Options");
        EN.put("team.nav.subteams",         "Sub teams");
        EN.put("team.nav.team",             "Team");
        EN.put("team.nav.account",          "Account");
        // An uppercase heading that IT keeps identical.
        EN.put("team.nav.admin_section",    "OWNER / ADMIN");
        EN.put("team.nav.roles",            "Roles");
        EN.put("team.nav.members",          "Members");
        EN.put("team.nav.teamoptions",      "Team options");
        EN.put("team.loading",              "Loading…");
        EN.put("team.loaderror",            "Something went wrong:");
        EN.put("team.error.title",          "Error");
        EN.put("team.nodescription",        "(no description)");
        EN.put("team.projects.create",      "Create project");
        EN.put("team.projects.opennote",    "Opening a team project directly in the editor is coming in a future update.");
        // Same English word as `home.by` but a separate key, so team pages and the home screen can
        // differ per language.
        EN.put("team.projects.by",          "by");
        EN.put("team.projects.name.prompt", "Project name:");
        EN.put("team.ideoptions.open",      "Open IDE options");
        EN.put("team.exit.btn",             "Leave team");
        EN.put("team.exit.confirm",         "Leave this team? You can rejoin later with the address, port and password.");
        EN.put("team.account.real",         "Real account");
        EN.put("team.account.nickname",     "Nickname:");
        EN.put("team.account.icon",         "Icon:");
        EN.put("team.account.description",  "Description:");
        EN.put("team.account.save",         "Save");
        EN.put("team.account.saved",        "Saved.");
        EN.put("team.account.noperm",       "You don't have permission to edit your account in this team.");
        EN.put("team.subteams.create",      "Create sub team");
        EN.put("team.subteams.name.prompt", "Sub team name:");
        EN.put("team.subteams.enter",       "Enter");
        EN.put("team.subteams.pending",     "Request pending");
        EN.put("team.subteams.joinpassword","Join with password");
        EN.put("team.subteams.request",     "Request to join");
        EN.put("team.roles.create",         "Create role");
        EN.put("team.roles.name.prompt",    "Role name:");
        EN.put("team.roles.edit",           "Edit");
        EN.put("team.roles.delete",         "Delete");
        // The confirmation states that members holding the deleted role move to Default.
        EN.put("team.roles.delete.confirm", "Delete this role? Members with it will be moved to Default.");
        EN.put("team.perm.createproject",   "Can create projects");
        // Says that a blank field means unlimited, so an empty input is a valid answer here.
        EN.put("team.perm.createproject.max","Max projects (blank = unlimited):");
        // The admin permission text lists what it grants and the one thing it does not, deleting.
        EN.put("team.perm.admin",           "Admin (view/edit everything, can't delete)");
        EN.put("team.perm.subteamlist",     "Can see the Sub teams list");
        EN.put("team.perm.modifyaccount",   "Can edit their own team account");
        EN.put("team.members.kick",         "Kick");
        EN.put("team.members.kick.confirm", "Remove this member from the team?");
        EN.put("team.members.suspend",      "Suspend");
        EN.put("team.members.unsuspend",    "Reinstate");
        EN.put("team.members.suspended",    "suspended");
        // The four suspension lengths offered as choices, one key each, from one day to forever.
        EN.put("team.suspend.1d",           "1 day");
        EN.put("team.suspend.7d",           "7 days");
        EN.put("team.suspend.30d",          "30 days");
        EN.put("team.suspend.forever",      "Forever");
        EN.put("team.options.name",         "Team name:");
        EN.put("team.options.icon",         "Icon:");
        EN.put("team.options.description",  "Description:");
        EN.put("team.options.save",         "Save");
        EN.put("team.options.saved",        "Saved.");
        EN.put("team.options.uptime",       "Uptime");
        EN.put("team.options.memory",       "Memory");
        EN.put("team.options.online",       "Online now");
        // Three separate texts for losing a session: a dropped connection, removal by an admin,
        // and suspension.
        EN.put("team.disconnected.message", "Connection to the team was lost.");
        EN.put("team.kicked.message",       "You were removed from this team.");
        EN.put("team.suspended.message",    "You were suspended from this team.");

        // IT team entries, with the same keys as the EN block above, one translation each.
        IT.put("home.section.team",        "TEAM");
        IT.put("home.team",                "Team");

        // HTML with a <br> placed between the two sentences, as in the EN text.
        IT.put("team.lede",                "<html>Un team è un server condiviso, online 24/7, hostato da Visual Java.<br>Puoi far parte di un solo team alla volta.</html>");
        IT.put("team.create.btn",          "＋ Crea un team");
        IT.put("team.join.btn",            "Partecipa a un team");
        IT.put("team.status.loading",      "Caricamento stato del team…");
        IT.put("team.status.none",         "Non hai ancora un team.");
        IT.put("team.status.mine",         "Il tuo team: ");
        IT.put("team.status.active",       "🟢 Attivo — ");
        IT.put("team.status.active.hint",  "Usa \"Partecipa a un team\" qui sopra con questi dati.");
        IT.put("team.status.pending",      "🟡 In attesa di attivazione");
        IT.put("team.status.pending.hint", "Lo staff lo attiverà a breve: riceverai una mail quando è pronto.");
        IT.put("team.status.rejected",     "🔴 Richiesta rifiutata dallo staff.");
        IT.put("team.status.suspended",    "⛔ Sospeso");
        IT.put("team.status.suspended.hint","Questo team è temporaneamente sospeso e non si può raggiungere.");
        IT.put("team.status.needlogin",    "Accedi con il tuo account VisualJava (sezione Account) per vedere lo stato del tuo team.");
        IT.put("team.status.offline",      "Sei in modalità offline: vai online per vedere lo stato del tuo team.");

        IT.put("team.create.title",        "Crea un team");
        IT.put("team.create.name",         "Nome team:");
        IT.put("team.create.desc",         "Descrizione:");
        IT.put("team.create.password",     "Password di accesso:");
        IT.put("team.create.version",      "Versione:");
        IT.put("team.create.hint",         "<html>Il team è un server online 24/7 hostato da Visual Java.<br>Dopo la richiesta lo staff lo attiverà e riceverai una mail.</html>");
        IT.put("team.create.name.short",   "Il nome del team deve avere almeno 3 caratteri.");
        IT.put("team.create.password.short","La password di accesso deve avere almeno 4 caratteri.");
        IT.put("team.create.sent.title",   "Richiesta inviata");
        IT.put("team.create.sent.message", "Richiesta inviata! Lo staff attiverà il tuo team a breve: riceverai una mail\nquando sarà pronto, con indirizzo e porta per entrare dall'app.");
        IT.put("team.create.error.title",  "Errore");
        IT.put("team.create.error.message","Non è stato possibile creare il team:\n");

        IT.put("team.join.title",          "Partecipa a un team");
        IT.put("team.join.username",       "Il tuo nome:");
        IT.put("team.join.ip",             "Indirizzo IP:");
        IT.put("team.join.port",           "Porta:");
        IT.put("team.join.password",       "Password:");
        IT.put("team.join.hint",           "<html>Inserisci indirizzo, porta e password che hai ricevuto<br>via mail quando il tuo team è stato attivato.</html>");
        IT.put("team.join.port.invalid",   "Porta non valida.");
        IT.put("team.join.ip.missing",     "Inserisci l'indirizzo IP del team.");
        IT.put("team.join.error.title",    "Errore");
        IT.put("team.join.error.message",  "Impossibile entrare nel team:\n");

        IT.put("team.members.header",       "Membri online adesso:");
        IT.put("team.members.disconnected", "(disconnesso dal team)");
        IT.put("team.session.title",        "Team");
        IT.put("team.nav.projects",         "Progetti");
        IT.put("team.nav.ideoptions",       "Opzioni IDE");
        IT.put("team.nav.subteams",         "Sub team");
        IT.put("team.nav.team",             "Team");
        IT.put("team.nav.account",          "Account");
        IT.put("team.nav.admin_section",    "OWNER / ADMIN");
        IT.put("team.nav.roles",            "Ruoli");
        IT.put("team.nav.members",          "Membri");
        IT.put("team.nav.teamoptions",      "Opzioni team");
        IT.put("team.loading",              "Caricamento…");
        IT.put("team.loaderror",            "Qualcosa è andato storto:");
        IT.put("team.error.title",          "Errore");
        IT.put("team.nodescription",        "(nessuna descrizione)");
        IT.put("team.projects.create",      "Crea progetto");
        IT.put("team.projects.opennote",    "L'apertura diretta di un progetto del team nell'editor arriverà in un aggiornamento futuro.");
        // IT "di", matching IT `home.by`.
        IT.put("team.projects.by",          "di");
        IT.put("team.projects.name.prompt", "Nome progetto:");
        IT.put("team.ideoptions.open",      "Apri opzioni IDE");
        IT.put("team.exit.btn",             "Esci dal team");
        IT.put("team.exit.confirm",         "Uscire da questo team? Potrai rientrare in seguito con indirizzo, porta e password.");
        IT.put("team.account.real",         "Account reale");
        IT.put("team.account.nickname",     "Nickname:");
        IT.put("team.account.icon",         "Icona:");
        IT.put("team.account.description",  "Descrizione:");
        IT.put("team.account.save",         "Salva");
        IT.put("team.account.saved",        "Salvato.");
        IT.put("team.account.noperm",       "Non hai il permesso di modificare il tuo account in questo team.");
        IT.put("team.subteams.create",      "Crea sub team");
        IT.put("team.subteams.name.prompt", "Nome sub team:");
        IT.put("team.subteams.enter",       "Entra");
        IT.put("team.subteams.pending",     "Richiesta in attesa");
        IT.put("team.subteams.joinpassword","Entra con password");
        IT.put("team.subteams.request",     "Richiedi di entrare");
        IT.put("team.roles.create",         "Crea ruolo");
        IT.put("team.roles.name.prompt",    "Nome ruolo:");
        IT.put("team.roles.edit",           "Modifica");
        IT.put("team.roles.delete",         "Elimina");
        // The IT text keeps the detail that members fall back to Default.
        IT.put("team.roles.delete.confirm", "Eliminare questo ruolo? I membri che lo hanno passeranno a Default.");
        IT.put("team.perm.createproject",   "Può creare progetti");
        IT.put("team.perm.createproject.max","Max progetti (vuoto = illimitato):");
        IT.put("team.perm.admin",           "Admin (vede/modifica tutto, non elimina)");
        IT.put("team.perm.subteamlist",     "Può vedere la lista Sub team");
        IT.put("team.perm.modifyaccount",   "Può modificare il proprio account nel team");
        IT.put("team.members.kick",         "Rimuovi");
        IT.put("team.members.kick.confirm", "Rimuovere questo membro dal team?");
        IT.put("team.members.suspend",      "Sospendi");
        IT.put("team.members.unsuspend",    "Riabilita");
        IT.put("team.members.suspended",    "sospeso");
        IT.put("team.suspend.1d",           "1 giorno");
        IT.put("team.suspend.7d",           "7 giorni");
        IT.put("team.suspend.30d",          "30 giorni");
        IT.put("team.suspend.forever",      "Per sempre");
        IT.put("team.options.name",         "Nome team:");
        IT.put("team.options.icon",         "Icona:");
        IT.put("team.options.description",  "Descrizione:");
        IT.put("team.options.save",         "Salva");
        IT.put("team.options.saved",        "Salvato.");
        IT.put("team.options.uptime",       "Uptime");
        IT.put("team.options.memory",       "Memoria");
        IT.put("team.options.online",       "Online adesso");
        IT.put("team.disconnected.message", "La connessione al team è stata persa.");
        IT.put("team.kicked.message",       "Sei stato rimosso da questo team.");
        IT.put("team.suspended.message",    "Sei stato sospeso da questo team.");
    }

    // ── Menu principale dell'editor e strumenti 2D ───────────────────────────
    static {
        // Editor menu labels put an icon glyph and two spaces in front of the word, so menu items
        // line up in every language that sets these keys.
        EN.put("menu.file.save",           "💾  Save");
        EN.put("menu.file.home",           "⌂  Home");
        EN.put("menu.file.openproject",    "📂  Open Project…");
        EN.put("menu.file.renameproject",  "✏  Rename Project…");
        EN.put("menu.file.deleteproject",  "🗑  Delete Project…");
        EN.put("menu.file.openinexplorer", "📁  Open in Explorer");
        EN.put("menu.file.settings",       "⚙  Project Settings");
        EN.put("menu.file.reloadall",      "↻  Reload All");
        EN.put("menu.file.saveall",        "💾  Save All");
        EN.put("menu.file.runspecific",    "▶  Run Specific File…");

        // The shortcut hint is part of the label text, so it is not derived from the `keys.*`
        // bindings and does not change when a binding changes.
        EN.put("menu.edit.undo",           "↩  Undo   Ctrl+Z");
        EN.put("menu.edit.redo",           "↪  Redo   Ctrl+Y");
        EN.put("menu.edit.findreplace",    "🔍  Find & Replace   Ctrl+F");
        EN.put("menu.edit.selectall",      "⊞  Select All   Ctrl+A");
        EN.put("menu.edit.find",           "🔎  Find…");
        EN.put("menu.edit.findobject",     "🎯  Find Object…");
        // Ends with both an ellipsis character and a shortcut hint separated by spaces, the same
        // layout as the edit items above.
        EN.put("menu.edit.scenelocation",  "⌖  Scene Location…   Ctrl+H");

        EN.put("menu.view.toggletheme",    "◑  Toggle Theme");
        EN.put("menu.view.switchtoscene",  "🎬  Switch to Scene");
        EN.put("menu.view.openmainclass",  "📄  Open Main Class");

        EN.put("menu.options.settings",         "⚙  Settings");
        EN.put("menu.options.projectsettings",  "Project Settings");
        EN.put("menu.options.idesettings",      "IDE Settings");
        EN.put("menu.options.stats",            "📊  Stats");
        EN.put("menu.options.projectstats",     "Project Stats");
        EN.put("menu.options.livestats",        "Live Stats");
        // A server submenu header followed by its five items, which carry no glyphs because they
        // sit under the header.
        EN.put("menu.options.server",           "🌐  Server");
        EN.put("menu.options.server.launch",        "Launch server on my project…");
        EN.put("menu.options.server.joincreate",    "Join / Create server…");
        EN.put("menu.options.server.export",        "Export server for hosting…");
        EN.put("menu.options.server.console",       "Server console / users…");
        EN.put("menu.options.server.disconnect",    "Disconnect");
        EN.put("menu.options.home",             "⌂  Home");
        EN.put("menu.options.help",             "?  Help");

        // Run labels for both states share the text "▶  Run", and the two Stop labels share "■
        // Stop". Switching between the state keys therefore does not change the visible label, and
        // IT does the same.
        EN.put("menu.run.ready",           "▶  Run");
        EN.put("menu.run.running",         "▶  Run");
        EN.put("menu.stop.idle",           "■  Stop");
        EN.put("menu.stop.active",         "■  Stop");

        // Strumenti 2D
        EN.put("tool2d.select",            "Select / Drag");
        // Tool labels; only the eraser entries carry a glyph, while select, move, rotate and scale
        // are plain words.
        EN.put("tool2d.move",              "Move");
        EN.put("tool2d.rotate",            "Rotate");
        EN.put("tool2d.scale",             "Scale");
        // The 2D eraser has a tool label, a settings label and a panel title, like the 3D eraser
        // keys, but under its own `tool2d.*` keys.
        EN.put("tool2d.eraser",            "🧹  Eraser");
        EN.put("tool2d.eraser.settings",      "⚙  Eraser");
        EN.put("tool2d.eraser.panel.title",   "ERASER — SHAPE AND SIZE");
        // The key is named `shape.cube`, but its 2D text is "Square", and the round shape is keyed
        // as circle here versus sphere in the 3D eraser.
        EN.put("tool2d.eraser.shape.cube",    "⬛ Square");
        EN.put("tool2d.eraser.shape.circle",  "⬤ Circle");
        EN.put("tool2d.savescene",         "💾  Save Scene");
        EN.put("tool2d.showgrid",          "Show Grid");
        EN.put("tool2d.snapgrid",          "Snap to Grid");
        EN.put("tool2d.resetcamera",       "⊕  Reset Camera");
        EN.put("tool2d.fitall",            "⛶  Fit All");
        EN.put("tool2d.newobject",         "＋ New Object ▾");

        // IT editor menu entries, with the same glyph-and-two-spaces layout as EN.
        IT.put("menu.file.save",           "💾  Salva");
        IT.put("menu.file.home",           "⌂  Home");
        IT.put("menu.file.openproject",    "📂  Apri Progetto…");
        IT.put("menu.file.renameproject",  "✏  Rinomina Progetto…");
        IT.put("menu.file.deleteproject",  "🗑  Elimina Progetto…");
        IT.put("menu.file.openinexplorer", "📁  Apri in Esplora File");
        IT.put("menu.file.settings",       "⚙  Impostazioni Progetto");
        IT.put("menu.file.reloadall",      "↻  Ricarica Tutto");
        IT.put("menu.file.saveall",        "💾  Salva Tutto");
        // IT names a class where EN names a file for the same menu entry, since each language's
        // text is set independently.
        IT.put("menu.file.runspecific",    "▶  Avvia Classe Specifica…");

        // IT keeps the same Ctrl+ letters as EN, so the hints match in both languages while the
        // words are translated.
        IT.put("menu.edit.undo",           "↩  Annulla   Ctrl+Z");
        IT.put("menu.edit.redo",           "↪  Ripeti   Ctrl+Y");
        IT.put("menu.edit.findreplace",    "🔍  Trova e Sostituisci   Ctrl+F");
        IT.put("menu.edit.selectall",      "⊞  Seleziona Tutto   Ctrl+A");
        IT.put("menu.edit.find",           "🔎  Cerca…");
        IT.put("menu.edit.findobject",     "🎯  Trova Oggetto…");
        IT.put("menu.edit.scenelocation",  "⌖  Localizza nella Scena…   Ctrl+H");

        IT.put("menu.view.toggletheme",    "◑  Cambia Tema");
        IT.put("menu.view.switchtoscene",  "🎬  Vai alla Scena");
        IT.put("menu.view.openmainclass",  "📄  Apri Classe Principale");

        IT.put("menu.options.settings",         "⚙  Impostazioni");
        IT.put("menu.options.projectsettings",  "Impostazioni Progetto");
        IT.put("menu.options.idesettings",      "Impostazioni IDE");
        IT.put("menu.options.stats",            "📊  Statistiche");
        IT.put("menu.options.projectstats",     "Statistiche Progetto");
        IT.put("menu.options.livestats",        "Statistiche in Tempo Reale");
        IT.put("menu.options.server",           "🌐  Server");
        IT.put("menu.options.server.launch",        "Avvia server sul mio progetto…");
        IT.put("menu.options.server.joincreate",    "Entra / Crea server…");
        IT.put("menu.options.server.export",        "Esporta server per hosting…");
        IT.put("menu.options.server.console",       "Console server / utenti…");
        IT.put("menu.options.server.disconnect",    "Disconnetti");
        IT.put("menu.options.home",             "⌂  Home");
        IT.put("menu.options.help",             "?  Aiuto");

        // IT Run and Stop labels are likewise identical across states, with translated verbs.
        IT.put("menu.run.ready",           "▶  Avvia");
        IT.put("menu.run.running",         "▶  Avvia");
        IT.put("menu.stop.idle",           "■  Ferma");
        IT.put("menu.stop.active",         "■  Ferma");

        // IT 2D tool labels, translated one for one from the EN `tool2d.*` keys.
        IT.put("tool2d.select",            "Seleziona / Trascina");
        IT.put("tool2d.move",              "Sposta");
        IT.put("tool2d.rotate",            "Ruota");
        IT.put("tool2d.scale",             "Scala");
        IT.put("tool2d.eraser",            "🧹  Gomma");
        IT.put("tool2d.eraser.settings",      "⚙  Gomma");
        IT.put("tool2d.eraser.panel.title",   "GOMMA — FORMA E DIMENSIONE");
        // IT follows EN here: the cube key holds a square and the circle key a circle.
        IT.put("tool2d.eraser.shape.cube",    "⬛ Quadrato");
        IT.put("tool2d.eraser.shape.circle",  "⬤ Cerchio");
        IT.put("tool2d.savescene",         "💾  Salva Scena");
        IT.put("tool2d.showgrid",          "Mostra Griglia");
        IT.put("tool2d.snapgrid",          "Allinea alla Griglia");
        IT.put("tool2d.resetcamera",       "⊕  Reimposta Camera");
        IT.put("tool2d.fitall",            "⛶  Adatta Tutto");
        IT.put("tool2d.newobject",         "＋ Nuovo Oggetto ▾");
    }

}
