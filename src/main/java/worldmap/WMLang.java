/*
 * Holds the user-visible strings of the World Map Creator in two hash maps, one English and one
 * Italian, which the static initializer fills and the code shown never writes to again. t picks
 * the map that matches VJLang's current language on every call, then falls back to English and
 * finally to the key itself. f passes that text through String.format and returns the raw template
 * when the arguments do not fit its conversions. sourceName, sourceNote and styleName build keys
 * from a MapSource id and use the translation only when both maps define that key. Otherwise they
 * return the source's own text.
 */
package worldmap;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

import ui.VJLang;

/**
 * Translations (EN/IT) for the World Map Creator.
 * Map-source names, notes and style names are translated here keyed by source id.
 */
public final class WMLang {
    /**
     * Every member is static, so the private constructor stops anyone from making an instance. The
     * final modifier stops subclassing as well.
     */
    private WMLang() {}

    /**
     * English table and the last real fallback for every lookup. t reads it whenever the selected
     * language has no entry for a key, and has requires the key to be here too. Values may contain
     * java.util.Formatter conversions that f fills in. A second put with the same key silently
     * replaces the first, so each key should appear once per map.
     */
    private static final Map<String, String> EN = new HashMap<>();
    /**
     * Italian table, read first by t only while VJLang.get() returns Lang.IT. A key left out of
     * this map is not an error, because t falls back to EN. Its conversions must match the English
     * entry in type and order, since callers pass one argument list whatever the language. A
     * mismatch makes f return the unformatted Italian template.
     */
    private static final Map<String, String> IT = new HashMap<>();

    static {
        // --- Launcher ----------------------------------------------------------
        EN.put("np.rendering.wm", "\uD83D\uDDFA  World Map (3D map editor)");
        // The np. entries are plain text without conversions. For such keys t and f return exactly
        // the same string.
        EN.put("np.wm.hint", "No code, no .jvl files: a 3D editor built on real-world maps.");
        EN.put("plugin.missing.title", "Extension required");
        // The escaped double quotes become literal quote marks around the extension name in the
        // shown message. They do not end the Java literal.
        EN.put("plugin.missing.msg",
                "This is a World Map project. Enable the \"World Map Creator\" extension (Extensions section) to open it.");

        // --- Frame / toolbar -------------------------------------------------
        EN.put("frame.title", "VisualJava — World Map Creator");
        EN.put("tb.import", "\uD83D\uDDFA Import map");
        EN.put("tb.save", "\uD83D\uDCBE Save");
        EN.put("tb.export", "\u2B07 Export");
        // Keys ending in .tip hold a longer companion text for the label with the same stem. To
        // lookup they are ordinary keys, so a .tip key left out of IT shows the English tip.
        EN.put("tb.export.tip",
                "Export the world as a single 3D object (.jvlap) or as a full scene for a future 3D editor (.vj)");
        EN.put("tb.top", "\u2B06 Top view");
        EN.put("tb.grid", "\u25A6 Grid");
        EN.put("tb.providers", "\u2699 Providers");
        EN.put("tb.back", "\u2190 Projects");
        EN.put("tb.import.tip", "Download or import a map as a new layer");
        // The key letter named in this text is only words. Nothing in this class binds keys, so a
        // change of binding means editing this entry in both maps by hand.
        EN.put("tb.top.tip", "Look straight down, north up (key T)");

        // --- Outliner --------------------------------------------------------
        EN.put("outliner.title", "WORLD");
        EN.put("outliner.root", "Maps");
        // The escaped quotes name another entry's label as it reads in English. If tb.import's
        // wording changes, this sentence and its Italian counterpart need the same edit.
        EN.put("outliner.empty", "No maps yet. Use \"Import map\".");
        EN.put("ctx.rename", "Rename");
        EN.put("ctx.focus", "Frame (F)");
        EN.put("ctx.up", "Bring forward");
        EN.put("ctx.down", "Send backward");
        EN.put("ctx.delete", "Delete");
        EN.put("ctx.rename.prompt", "New name:");
        // One %s, filled with the layer name inside literal quotes. For example,
        // f("ctx.delete.confirm", "Roads") gives Delete layer "Roads"? followed by the note about
        // the texture file. With no argument, String.format throws MissingFormatArgumentException
        // and f returns the template with %s still in it.
        EN.put("ctx.delete.confirm", "Delete layer \"%s\"? The texture file is removed when you save.");
        // Both suffix values start with a space, so they can follow a name directly with no
        // padding added. Removing that space would glue the suffix onto the preceding word.
        EN.put("tree.live", " (live, not saved)");
        EN.put("tree.hidden", " (hidden)");

        // --- Inspector -------------------------------------------------------
        EN.put("insp.title", "INSPECTOR");
        EN.put("insp.world", "WORLD");
        EN.put("insp.layer", "LAYER");
        EN.put("insp.name", "Name");
        EN.put("insp.source", "Source");
        EN.put("insp.center", "Center (lat, lon)");
        EN.put("insp.zoom", "Zoom");
        EN.put("insp.res", "Resolution");
        EN.put("insp.size", "Size");
        EN.put("insp.transform", "TRANSFORM");
        // The axis words in the three position labels (east, up, south) must agree with insp.axes.
        // Only the text ties them together, so all of them have to change at once in both maps.
        EN.put("insp.posx", "Position X (east)");
        EN.put("insp.posy", "Position Y (up)");
        EN.put("insp.posz", "Position Z (south)");
        EN.put("insp.rot", "Rotation Y (\u00B0)");
        EN.put("insp.opacity", "Opacity");
        EN.put("insp.visible", "Visible");
        EN.put("insp.focus", "Frame in view");
        EN.put("insp.attr", "Attribution");
        // Plain sentence with no conversions. It shows the same through t or f.
        EN.put("insp.none", "Select a layer to edit it.");
        EN.put("insp.origin", "Geographic origin");
        // The parenthesis is part of the value. Whatever shows it prints the whole string, and
        // this class adds no separators of its own.
        EN.put("insp.origin.none", "not set (first geo map defines it)");
        EN.put("insp.gridsize", "Grid spacing (m)");
        EN.put("insp.layers", "Layers");
        EN.put("insp.render", "RENDER");
        EN.put("insp.lod.buildingdetail", "Building detail distance (m)");
        EN.put("insp.lod.buildingcutoff", "Building cutoff distance (m)");
        EN.put("insp.lod.roaddetail", "Road detail distance (m)");
        EN.put("insp.lod.roadcutoff", "Road cutoff distance (m)");
        // Explains how the two distance pairs relate, detail first and cutoff second. Only the
        // wording links it to the four labels before it, so all of them must stay consistent.
        EN.put("insp.lod.tip", "Beyond the detail distance, buildings/roads are drawn in a simplified way; beyond the cutoff distance they are not drawn at all.");
        EN.put("insp.axes", "Axes: red = east (+X), green = up (+Y), blue = south (+Z). North is \u2212Z.");

        // --- Status bar ------------------------------------------------------
        EN.put("status.help",
                "Left click: select \u00b7 WASD: move the view \u00b7 Space/Shift: zoom in/out \u00b7 Wheel: zoom to cursor "
                        + "\u00b7 Right button + drag: rotate/tilt \u00b7 T: top view \u00b7 F: frame");
        // Short label with no conversions. Its Italian counterpart is set separately, further
        // down.
        EN.put("status.attr", "Attribution");

        // --- Title / logs ----------------------------------------------------
        EN.put("title.dirty", "(unsaved)");
        // Two conversions in order: %s for the world name, then %d for an integral layer count.
        // f("log.opened", "Alps", 3) gives "World opened: Alps (3 layers)". Passing 3.0 raises
        // IllegalFormatConversionException inside String.format, and f then returns the template
        // with %s and %d unreplaced.
        EN.put("log.opened", "World opened: %s (%d layers)");
        EN.put("log.saved", "World saved.");
        // The single %s takes any object through its toString, such as an exception message. A
        // null argument prints as the word null rather than failing.
        EN.put("log.save.err", "Save failed: %s");

        // --- Export ------------------------------------------------------------
        EN.put("export.title", "Export world");
        // The pieces are joined with + between string literals, so the compiler folds them into
        // one constant before put runs. The \n\n pairs inside split the text into separate
        // paragraphs.
        EN.put("export.msg",
                "Choose a format:\n\n"
                        + ".jvlap \u2014 a single 3D object (shape + textures) with the whole map baked into one mesh per material. "
                        + "Good for opening the map in any 3D program.\n\n"
                        + ".vj \u2014 the full scene: every road (every junction and crosswalk), every building (every opening) and every "
                        + "area, with custom textures included. Meant for a future 3D editor extension to import and edit piece by piece.");
        // Button captions for the two formats. The extension text in them is display text only,
        // because this class does no file handling.
        EN.put("export.jvlap", ".jvlap (single object)");
        EN.put("export.vj", ".vj (full scene)");
        EN.put("export.cancel", "Cancel");
        // The *.jvlap and *.vj patterns are just text inside a description. Matching files against
        // them is not done here.
        EN.put("export.jvlap.filter", "World Map single object (*.jvlap)");
        EN.put("export.vj.filter", "World Map full scene (*.vj)");
        // Single %s for the export name, followed by an escaped character, with no other
        // conversions.
        EN.put("log.export.start", "Exporting %s\u2026");
        EN.put("log.export.ok", "Exported: %s");
        EN.put("log.export.err", "Export failed: %s");
        // Two %s in order: the layer name inside literal quotes, then the reason. Extra arguments
        // passed to f are ignored by String.format, while missing ones make f fall back to the raw
        // template.
        EN.put("log.load.err", "Cannot load texture for \"%s\": %s");
        EN.put("log.live.loading", "Loading live layer \"%s\"...");
        EN.put("log.live.notready", "Live layer \"%s\" not loaded: %s");
        EN.put("log.live.err", "Live layer \"%s\" failed: %s");
        // Conversions in order: %s name, %d and %d pixel sizes, %.0f and %.0f metres, then a
        // trailing %s suffix. f("log.import.ok", "Park", 2048, 1536, 512.4, 383.6, "") prints
        // pixel size 2048 and 1536 and metre size 512 and 384. %.0f rounds half up, so 383.6
        // becomes 384. An Integer in a %.0f slot throws, and f returns the template.
        EN.put("log.import.ok", "Imported \"%s\": %d\u00D7%d px, %.0f\u00D7%.0f m%s");
        EN.put("log.import.err", "Import failed: %s");
        EN.put("log.world.err", "Cannot open world: %s");

        // --- Close dialog ----------------------------------------------------
        EN.put("close.title", "Unsaved changes");
        EN.put("close.msg", "Save changes before closing?");
        EN.put("close.save", "Save");
        EN.put("close.discard", "Discard");
        EN.put("close.cancel", "Cancel");

        // --- Import dialog ---------------------------------------------------
        EN.put("imp.title", "Import map");
        EN.put("imp.mode.online", "From an online provider");
        EN.put("imp.mode.file", "From an image file");
        EN.put("imp.source", "Provider");
        EN.put("imp.search", "Search place");
        EN.put("imp.search.btn", "Search");
        EN.put("imp.search.none", "No results.");
        // The %s carries the failure text. The credit line after it has no conversions.
        EN.put("imp.search.err", "Search failed: %s");
        EN.put("imp.search.credit", "Search by Nominatim \u00A9 OpenStreetMap contributors");
        EN.put("imp.lat", "Latitude");
        EN.put("imp.lon", "Longitude");
        EN.put("imp.width", "Width (m)");
        EN.put("imp.height", "Height (m)");
        EN.put("imp.zoom", "Zoom");
        // Label shown for the automatic zoom choice. It is text only, with no link to any numeric
        // value in this class.
        EN.put("imp.zoom.auto", "Auto");
        EN.put("imp.name", "Layer name");
        EN.put("imp.file", "Image file");
        EN.put("imp.file.browse", "Browse...");
        EN.put("imp.file.width", "Real width of the image (m)");
        // Plain explanation with no conversions, returned unchanged by t and f alike.
        EN.put("imp.file.note", "The image is placed as a flat plane. Height follows the aspect ratio.");
        // Seven conversions: %d zoom, %d by %d pixels, %.2f metres per pixel, %d tiles, %.0f
        // megabytes, and a trailing %s. String.format here is called without a Locale, so the
        // decimal separator follows the JVM's default format locale, not VJLang. A value of 2.387
        // prints as 2.39 under an English default and as 2,39 under an Italian one.
        EN.put("imp.summary", "Zoom %d \u00B7 %d\u00D7%d px \u00B7 %.2f m/px \u00B7 %d tiles \u00B7 RAM \u2248%.0f MB%s");
        // Begins with a space. It reads correctly when substituted into a trailing %s, such as the
        // one that ends imp.summary, with no extra spacing needed.
        EN.put("imp.summary.scaled", " \u00B7 zoom lowered to fit limits");
        EN.put("imp.problem.size", "Size must be at least 1 m.");
        EN.put("imp.problem.poles", "The area extends beyond the map poles.");
        // Two %d in order: the tile count of the request, then the provider's maximum. Swapping
        // the arguments swaps the numbers in the sentence without any error.
        EN.put("imp.problem.tiles", "Too many tiles (%d, max %d for this provider). Reduce the area or the zoom.");
        EN.put("imp.problem.coord", "Invalid coordinates.");
        EN.put("imp.problem.file", "Choose an image file.");
        EN.put("imp.notready", "Provider not ready: %s");
        EN.put("imp.btn.import", "Import");
        EN.put("imp.btn.cancel", "Cancel");
        // Current tile first, total second, both integral. f("imp.downloading", 12, 40) gives
        // "Downloading tiles 12/40".
        EN.put("imp.downloading", "Downloading tiles %d/%d");
        EN.put("imp.attribution", "Attribution to credit");

        // --- Providers dialog ------------------------------------------------
        EN.put("prov.title", "Settings");
        EN.put("prov.cache.section", "CACHE");
        EN.put("prov.cache.clear", "Clear tile cache");
        // %.1f needs a float, double or BigDecimal. f("prov.cache.cleared", 12.34) gives "Cache
        // cleared (12.3 MB freed).", while a Long argument throws IllegalFormatConversionException
        // and f returns the raw template.
        EN.put("prov.cache.cleared", "Cache cleared (%.1f MB freed).");
        EN.put("prov.ok", "Save");
        EN.put("prov.cancel", "Cancel");

        // Italian values for the keys defined so far. A key given no line in this group still
        // resolves through t to the English text, but has reports false for it.
        IT.put("np.rendering.wm", "\uD83D\uDDFA  World Map (editor 3D di mappe)");
        IT.put("np.wm.hint", "Nessun codice, nessun .jvl: un editor 3D basato su mappe reali.");
        IT.put("plugin.missing.title", "Estensione richiesta");
        IT.put("plugin.missing.msg",
                "Questo \u00E8 un progetto World Map. Abilita l'estensione \"World Map Creator\" (sezione Estensioni) per aprirlo.");
        IT.put("frame.title", "VisualJava \u2014 World Map Creator");
        IT.put("tb.import", "\uD83D\uDDFA Importa mappa");
        IT.put("tb.save", "\uD83D\uDCBE Salva");
        IT.put("tb.export", "\u2B07 Esporta");
        IT.put("tb.export.tip",
                "Esporta il mondo come un singolo oggetto 3D (.jvlap) o come scena completa per un futuro editor 3D (.vj)");
        IT.put("tb.top", "\u2B06 Vista dall'alto");
        IT.put("tb.grid", "\u25A6 Griglia");
        IT.put("tb.providers", "\u2699 Provider");
        IT.put("tb.back", "\u2190 Progetti");
        IT.put("tb.import.tip", "Scarica o importa una mappa come nuovo layer");
        IT.put("tb.top.tip", "Guarda dall'alto, nord in alto (tasto T)");
        IT.put("outliner.title", "MONDO");
        IT.put("outliner.root", "Mappe");
        IT.put("outliner.empty", "Nessuna mappa. Usa \"Importa mappa\".");
        IT.put("ctx.rename", "Rinomina");
        IT.put("ctx.focus", "Inquadra (F)");
        IT.put("ctx.up", "Porta sopra");
        IT.put("ctx.down", "Porta sotto");
        IT.put("ctx.delete", "Elimina");
        IT.put("ctx.rename.prompt", "Nuovo nome:");
        // Keeps the single %s of the English version, so the same layer-name argument fills it in
        // either language.
        IT.put("ctx.delete.confirm", "Eliminare il layer \"%s\"? Il file texture viene rimosso al salvataggio.");
        IT.put("tree.live", " (live, non salvato)");
        IT.put("tree.hidden", " (nascosto)");
        IT.put("insp.title", "INSPECTOR");
        IT.put("insp.world", "MONDO");
        IT.put("insp.layer", "LAYER");
        IT.put("insp.name", "Nome");
        IT.put("insp.source", "Fonte");
        IT.put("insp.center", "Centro (lat, lon)");
        IT.put("insp.zoom", "Zoom");
        IT.put("insp.res", "Risoluzione");
        IT.put("insp.size", "Dimensioni");
        IT.put("insp.transform", "TRASFORMAZIONE");
        IT.put("insp.posx", "Posizione X (est)");
        IT.put("insp.posy", "Posizione Y (su)");
        IT.put("insp.posz", "Posizione Z (sud)");
        IT.put("insp.rot", "Rotazione Y (\u00B0)");
        IT.put("insp.opacity", "Opacit\u00E0");
        IT.put("insp.visible", "Visibile");
        IT.put("insp.focus", "Inquadra");
        IT.put("insp.attr", "Attribuzione");
        IT.put("insp.none", "Seleziona un layer per modificarlo.");
        IT.put("insp.origin", "Origine geografica");
        IT.put("insp.origin.none", "non impostata (la definisce la prima mappa geo)");
        IT.put("insp.gridsize", "Passo griglia (m)");
        IT.put("insp.layers", "Layer");
        IT.put("insp.render", "RENDER");
        IT.put("insp.lod.buildingdetail", "Distanza dettaglio edifici (m)");
        IT.put("insp.lod.buildingcutoff", "Distanza sparizione edifici (m)");
        IT.put("insp.lod.roaddetail", "Distanza dettaglio strade (m)");
        IT.put("insp.lod.roadcutoff", "Distanza sparizione strade (m)");
        IT.put("insp.lod.tip", "Oltre la distanza di dettaglio, edifici/strade si disegnano in modo semplificato; oltre la distanza di sparizione non si disegnano pi\u00F9 del tutto.");
        IT.put("insp.axes", "Assi: rosso = est (+X), verde = su (+Y), blu = sud (+Z). Il nord \u00E8 \u2212Z.");
        IT.put("status.help",
                "Click sinistro: seleziona \u00B7 WASD: sposta la vista \u00B7 Spazio/Shift: avvicini/allontani \u00B7 Rotella: zoom verso il cursore "
                        + "\u00B7 Tasto destro + trascina: ruota/inclina \u00B7 T: dall'alto \u00B7 F: inquadra");
        IT.put("status.attr", "Attribuzione");
        IT.put("title.dirty", "(non salvato)");
        // Same conversion order as the English entry, %s then %d, even though the Italian word
        // order differs. A reordered sentence would need explicit argument indexes such as %2$d.
        IT.put("log.opened", "Mondo aperto: %s (%d layer)");
        IT.put("log.saved", "Mondo salvato.");
        IT.put("log.save.err", "Salvataggio fallito: %s");
        IT.put("export.title", "Esporta mondo");
        IT.put("export.msg",
                "Scegli un formato:\n\n"
                        + ".jvlap \u2014 un singolo oggetto 3D (forma + texture) con tutta la mappa cotta in una mesh per materiale. "
                        + "Comodo per aprire la mappa in un qualunque programma 3D.\n\n"
                        + ".vj \u2014 la scena completa: ogni strada (ogni giunzione e striscia pedonale), ogni edificio (ogni apertura) ed ogni "
                        + "area, con le texture personalizzate incluse. Pensato per una futura estensione con editor 3D che la importi e permetta di modificare ogni pezzo.");
        IT.put("export.jvlap", ".jvlap (oggetto singolo)");
        IT.put("export.vj", ".vj (scena completa)");
        IT.put("export.cancel", "Annulla");
        IT.put("export.jvlap.filter", "Oggetto singolo World Map (*.jvlap)");
        IT.put("export.vj.filter", "Scena completa World Map (*.vj)");
        IT.put("log.export.start", "Esportazione di %s\u2026");
        IT.put("log.export.ok", "Esportato: %s");
        IT.put("log.export.err", "Esportazione fallita: %s");
        IT.put("log.load.err", "Impossibile caricare la texture di \"%s\": %s");
        IT.put("log.live.loading", "Carico il layer live \"%s\"...");
        IT.put("log.live.notready", "Layer live \"%s\" non caricato: %s");
        IT.put("log.live.err", "Layer live \"%s\" fallito: %s");
        // The six conversions repeat the English order exactly. Changing the type of any one of
        // them breaks f only while Italian is selected.
        IT.put("log.import.ok", "Importato \"%s\": %d\u00D7%d px, %.0f\u00D7%.0f m%s");
        IT.put("log.import.err", "Import fallito: %s");
        IT.put("log.world.err", "Impossibile aprire il mondo: %s");
        IT.put("close.title", "Modifiche non salvate");
        IT.put("close.msg", "Salvare le modifiche prima di chiudere?");
        IT.put("close.save", "Salva");
        IT.put("close.discard", "Scarta");
        IT.put("close.cancel", "Annulla");
        IT.put("imp.title", "Importa mappa");
        IT.put("imp.mode.online", "Da un provider online");
        IT.put("imp.mode.file", "Da un file immagine");
        IT.put("imp.source", "Provider");
        IT.put("imp.search", "Cerca luogo");
        IT.put("imp.search.btn", "Cerca");
        IT.put("imp.search.none", "Nessun risultato.");
        IT.put("imp.search.err", "Ricerca fallita: %s");
        IT.put("imp.search.credit", "Ricerca tramite Nominatim \u00A9 OpenStreetMap contributors");
        IT.put("imp.lat", "Latitudine");
        IT.put("imp.lon", "Longitudine");
        IT.put("imp.width", "Larghezza (m)");
        IT.put("imp.height", "Altezza (m)");
        IT.put("imp.zoom", "Zoom");
        IT.put("imp.zoom.auto", "Auto");
        IT.put("imp.name", "Nome layer");
        IT.put("imp.file", "File immagine");
        IT.put("imp.file.browse", "Sfoglia...");
        IT.put("imp.file.width", "Larghezza reale dell'immagine (m)");
        IT.put("imp.file.note", "L'immagine viene posta come piano. L'altezza segue il rapporto d'aspetto.");
        // Same seven conversions as the English summary. Only the unit word differs, so one
        // argument list serves both languages.
        IT.put("imp.summary", "Zoom %d \u00B7 %d\u00D7%d px \u00B7 %.2f m/px \u00B7 %d tile \u00B7 RAM \u2248%.0f MB%s");
        IT.put("imp.summary.scaled", " \u00B7 zoom ridotto per rispettare i limiti");
        IT.put("imp.problem.size", "La dimensione deve essere almeno 1 m.");
        IT.put("imp.problem.poles", "L'area supera i poli della mappa.");
        // Tile count first, maximum second, as in English.
        IT.put("imp.problem.tiles", "Troppe tile (%d, massimo %d per questo provider). Riduci l'area o lo zoom.");
        IT.put("imp.problem.coord", "Coordinate non valide.");
        IT.put("imp.problem.file", "Scegli un file immagine.");
        IT.put("imp.notready", "Provider non pronto: %s");
        IT.put("imp.btn.import", "Importa");
        IT.put("imp.btn.cancel", "Annulla");
        IT.put("imp.downloading", "Scarico le tile %d/%d");
        IT.put("imp.attribution", "Attribuzione da riportare");
        IT.put("prov.title", "Impostazioni");
        IT.put("prov.cache.section", "CACHE");
        IT.put("prov.cache.clear", "Svuota cache tile");
        // %.1f again, so the freed amount must be passed as a floating-point value in both
        // languages.
        IT.put("prov.cache.cleared", "Cache svuotata (%.1f MB liberati).");
        IT.put("prov.ok", "Salva");
        IT.put("prov.cancel", "Annulla");

        // --- Map source names / notes -------------------------------------------
        EN.put("src.eox-s2-2017.name", "Sentinel-2 cloudless 2017 (EOX) \u2014 CC BY");
        EN.put("src.eox-s2-2017.note", "Open satellite imagery (~10 m/px). CC BY 4.0 license: commercial use allowed with attribution.");
        EN.put("src.eox-s2-2024.name", "Sentinel-2 cloudless 2024 (EOX) \u2014 CC BY-NC-SA");
        // License notes are returned as they are. They contain no conversions, so a literal
        // percent sign added here would be fine through t but would make f fall back.
        EN.put("src.eox-s2-2024.note", "More recent, but CC BY-NC-SA 4.0 license: NON-COMMERCIAL use only. For commercial use see https://cloudless.eox.at");
        EN.put("src.osm.name", "OpenStreetMap (street map)");
        EN.put("src.osm.note", "ODbL data: attribution required. Shows names, roads, icons and buildings (up to zoom 19). Public OSM server: normal viewer use \u2014 only visible tiles are loaded, cached locally.");

        // has requires each src key in both maps. Deleting one of these Italian lines would make
        // sourceName ignore the matching English entry too and show displayName in both languages.
        IT.put("src.eox-s2-2017.name", "Sentinel-2 cloudless 2017 (EOX) \u2014 CC BY");
        IT.put("src.eox-s2-2017.note", "Foto satellitare open (~10 m/px). Licenza CC BY 4.0: uso anche commerciale con attribuzione.");
        IT.put("src.eox-s2-2024.name", "Sentinel-2 cloudless 2024 (EOX) \u2014 CC BY-NC-SA");
        // The accented letter here is typed directly instead of escaped. It comes out right only
        // when the compiler reads the file in the encoding it was saved in.
        IT.put("src.eox-s2-2024.note", "Più recente, ma licenza CC BY-NC-SA 4.0: SOLO uso non commerciale. Per uso commerciale vedi https://cloudless.eox.at");
        IT.put("src.osm.name", "OpenStreetMap (mappa stradale)");
        IT.put("src.osm.note", "Dati ODbL: attribuzione obbligatoria. Mostra nomi, strade, icone ed edifici (fino a zoom 19). Server pubblico OSM: uso normale da visualizzatore \u2014 si caricano solo le tile visibili, con cache locale.");

        // --- Base plane workflow ----------------------------------------------
        EN.put("tb.importarea", "\uD83C\uDF0D Import area");
        // Tip for the import-area button, with no conversions.
        EN.put("tb.importarea.tip", "Open the world map and select an area to add to the base");
        EN.put("tb.image", "\uD83D\uDDBC Image layer");
        EN.put("tb.image.tip", "Place your own image (plan, reference) over the base");
        EN.put("tb.preview", "\u25B6 Preview");
        EN.put("tb.preview.exit", "\u25A0 Exit preview");
        EN.put("tb.preview.tip", "Fly through the world (white base). Esc to exit");
        EN.put("tb.speed", "Fly speed");
        EN.put("status.help.preview", "PREVIEW \u00B7 Right button + mouse: look \u00B7 WASD: move \u00B7 Space/Shift: up/down \u00B7 Wheel: change speed \u00B7 Esc: exit");
        EN.put("log.preview.on", "Preview: fly camera on (white base).");
        EN.put("log.preview.off", "Preview closed.");
        // Four conversions: %s name, %d tile count, %d zoom written straight after a literal z,
        // %.2f metres per pixel. f("tree.base", "Base", 120, 15, 4.777) yields the name, "120
        // tiles", "z15" and "4.78 m/px" in that order, joined by the escaped separators.
        EN.put("tree.base", "%s \u00B7 %d tiles \u00B7 z%d \u00B7 %.2f m/px");
        EN.put("tree.base.empty", "Base (empty \u2014 use Import area)");
        EN.put("ctx.base.focus", "Frame whole base");
        EN.put("ctx.base.delete", "Delete base\u2026");
        // A single %d for the tile count. The Italian version has the same one slot.
        EN.put("base.delete.confirm", "Delete the whole base (%d tiles) and its files? This is saved immediately and cannot be undone.");
        EN.put("insp.base", "Base (work plane)");
        EN.put("insp.scale", "Scale");
        // The ratios are literal text, and the colons in them have no meaning to String.format.
        EN.put("insp.scale.tip", "1:1 = real size \u00B7 1:1000 = world 1000\u00D7 smaller \u00B7 1000:1 = 1000\u00D7 bigger. Changes only how the world is shown, not the map data.");
        // Three %d in order: tiles added, tiles skipped because they were already imported, and
        // the new total. f("log.base.added", 8, 2, 30) reports +8, 2 skipped and a total of 30.
        EN.put("log.base.added", "Base updated: +%d tiles (%d already imported skipped) \u2014 total %d");
        EN.put("log.base.loading", "Loading base (%d tiles)...");
        EN.put("log.base.wiped", "Base deleted.");
        EN.put("imp.image.title", "Import image as layer");
        EN.put("pick.title", "Import area \u2014 select on the world map");
        EN.put("pick.live", "Real-time data");
        EN.put("pick.live.tip", "Show place names, roads and points of interest for the visible area (OpenStreetMap), updated as you move and zoom");
        EN.put("pick.live.loading", "updating\u2026");
        // The count goes through %s, which accepts any object via toString. A number or a
        // preformatted string both work.
        EN.put("pick.live.ok", "%s items");
        EN.put("pick.live.err", "data unavailable: %s");
        EN.put("pick.live.toofar", "zoom in to see details");
        EN.put("pick.import", "Add to base");
        EN.put("pick.clear", "Clear selection");
        EN.put("pick.detail", "Detail (zoom)");
        EN.put("pick.zoom.locked", "Detail is fixed by the first import of this project");
        // Joined from two literals at compile time. The second part begins directly after the
        // first sentence's trailing space.
        EN.put("pick.hint", "Left drag: select an area \u00B7 Right/middle drag: move the map \u00B7 Wheel: zoom \u00B7 Esc: clear. "
                + "Green = new tiles, red = already imported (skipped). The area is added to the base at once; images stream in when you look at it.");
        EN.put("pick.nosel", "No selection. Drag on the map to select an area.");
        // Two %d for new and skipped tiles, then two %.2f for the approximate size in kilometres.
        // f("pick.selinfo", 6, 0, 1.234, 0.5) shows 6, 0, 1.23 and 0.50.
        EN.put("pick.selinfo", "Selection: %d new tiles \u00B7 %d already imported (skipped) \u00B7 \u2248 %.2f \u00D7 %.2f km");
        EN.put("pick.err.already", "This area is already imported. Select a different area to add.");
        EN.put("pick.err.oom", "Out of memory \u2014 select a smaller area.");
        EN.put("np.wm.scale", "Scale");
        // Same ratio wording as insp.scale.tip, kept as a separate key so the two texts can
        // differ.
        EN.put("np.wm.scale.hint", "1:1 = real size \u00B7 1:1000 = 1000\u00D7 smaller \u00B7 1000:1 = 1000\u00D7 bigger");

        // Italian base-plane texts, following the English ones key by key.
        IT.put("tb.importarea", "\uD83C\uDF0D Importa area");
        IT.put("tb.importarea.tip", "Apri la mappa del mondo e seleziona un'area da aggiungere alla base");
        IT.put("tb.image", "\uD83D\uDDBC Layer immagine");
        IT.put("tb.image.tip", "Posa una tua immagine (planimetria, riferimento) sopra la base");
        IT.put("tb.preview", "\u25B6 Preview");
        IT.put("tb.preview.exit", "\u25A0 Esci dalla preview");
        IT.put("tb.preview.tip", "Vola nel mondo (base bianca). Esc per uscire");
        IT.put("tb.speed", "Velocit\u00E0 di volo");
        IT.put("status.help.preview", "PREVIEW \u00B7 Tasto destro + mouse: guarda \u00B7 WASD: muovi \u00B7 Spazio/Shift: su/gi\u00F9 \u00B7 Rotella: cambia velocit\u00E0 \u00B7 Esc: esci");
        IT.put("log.preview.on", "Preview: fly cam attiva (base bianca).");
        IT.put("log.preview.off", "Preview chiusa.");
        // Same four conversions as the English tree.base. Only the word for tiles changes.
        IT.put("tree.base", "%s \u00B7 %d tile \u00B7 z%d \u00B7 %.2f m/px");
        IT.put("tree.base.empty", "Base (vuota \u2014 usa Importa area)");
        IT.put("ctx.base.focus", "Inquadra tutta la base");
        IT.put("ctx.base.delete", "Elimina base\u2026");
        IT.put("base.delete.confirm", "Eliminare tutta la base (%d tile) e i suoi file? Viene salvato subito e non si pu\u00F2 annullare.");
        IT.put("insp.base", "Base (piano di lavoro)");
        IT.put("insp.scale", "Scala");
        IT.put("insp.scale.tip", "1:1 = dimensione reale \u00B7 1:1000 = mondo 1000 volte pi\u00F9 piccolo \u00B7 1000:1 = 1000 volte pi\u00F9 grande. Cambia solo come viene mostrato, non i dati della mappa.");
        // Same three %d in the same order as the English entry.
        IT.put("log.base.added", "Base aggiornata: +%d tile (%d gi\u00E0 importate saltate) \u2014 totale %d");
        IT.put("log.base.loading", "Carico la base (%d tile)...");
        IT.put("log.base.wiped", "Base eliminata.");
        IT.put("imp.image.title", "Importa immagine come layer");
        IT.put("pick.title", "Importa area \u2014 seleziona sulla mappa del mondo");
        IT.put("pick.live", "Dati in tempo reale");
        IT.put("pick.live.tip", "Mostra nomi di luoghi, strade e punti d'interesse dell'area visibile (OpenStreetMap), aggiornati mentre ti sposti e zoomi");
        IT.put("pick.live.loading", "aggiorno\u2026");
        IT.put("pick.live.ok", "%s elementi");
        IT.put("pick.live.err", "dati non disponibili: %s");
        IT.put("pick.live.toofar", "avvicinati per vedere i dettagli");
        IT.put("pick.import", "Aggiungi alla base");
        IT.put("pick.clear", "Deseleziona");
        IT.put("pick.detail", "Dettaglio (zoom)");
        IT.put("pick.zoom.locked", "Il dettaglio \u00E8 fissato dal primo import di questo progetto");
        IT.put("pick.hint", "Trascina col sinistro: seleziona un'area \u00B7 Destro/centrale: sposta la mappa \u00B7 Rotella: zoom \u00B7 Esc: deseleziona. "
                + "Verde = tile nuove, rosso = gi\u00E0 importate (saltate). L'area si aggiunge subito alla base; le immagini arrivano in streaming quando la guardi.");
        IT.put("pick.nosel", "Nessuna selezione. Trascina sulla mappa per selezionare un'area.");
        // Italian selection summary with the same four conversions as the English one.
        IT.put("pick.selinfo", "Selezione: %d tile nuove \u00B7 %d gi\u00E0 importate (saltate) \u00B7 \u2248 %.2f \u00D7 %.2f km");
        IT.put("pick.err.already", "Quest'area \u00E8 gi\u00E0 importata. Seleziona un'area diversa da aggiungere.");
        IT.put("pick.err.oom", "Memoria esaurita \u2014 seleziona un'area pi\u00F9 piccola.");
        IT.put("np.wm.scale", "Scala");
        IT.put("np.wm.scale.hint", "1:1 = dimensione reale \u00B7 1:1000 = 1000 volte pi\u00F9 piccolo \u00B7 1000:1 = 1000 volte pi\u00F9 grande");

        // --- Camera reset, styles, detail ---------------------------------------
        EN.put("tb.resetcam", "\u27F2 Reset camera");
        // Plain tip text without conversions.
        EN.put("tb.resetcam.tip", "Back to a clean top-down view of the base. Use it if the camera gets stuck or misbehaves");
        EN.put("tb.style", "Rendering");
        EN.put("tb.style.tip", "How the base is shown: Sentinel-2 satellite (2017/2024) or OpenStreetMap (names, roads, icons, buildings \u2014 more detail as you get closer)");
        // styleName reads style.<id> keys, which have no suffix. The ids match those of the src
        // group, so translating a new source everywhere needs src.<id>.name, src.<id>.note and
        // style.<id> entries in both maps. Otherwise styleName falls back to displayName, the same
        // text sourceName falls back to.
        EN.put("style.eox-s2-2017", "Satellite \u00B7 Sentinel-2 2017");
        EN.put("style.eox-s2-2024", "Satellite \u00B7 Sentinel-2 2024");
        EN.put("style.osm", "OpenStreetMap (names, icons)");
        EN.put("log.style", "Rendering: %s");
        EN.put("insp.base.title", "BASE");
        EN.put("insp.base.locked", "The base is locked: it cannot be moved or transformed. Only its name can be changed (more properties coming).");
        // %d tiles, %d zoom after the literal z, and %.2f metres per pixel. This is the same order
        // as tree.base without its leading name.
        EN.put("insp.base.info", "%d tiles \u00B7 detail z%d \u00B7 %.2f m/px");
        // Two %.2f values for width and height in kilometres. f("insp.base.area", 3.0, 1.5) prints
        // 3.00 and 1.50.
        EN.put("insp.base.area", "Area \u2248 %.2f \u00D7 %.2f km");
        EN.put("insp.base.style", "Rendering");
        EN.put("prov.detail.section", "3D DETAIL");
        EN.put("prov.detail.quality", "Quality");
        EN.put("prov.detail.low", "Low (fewer tiles)");
        EN.put("prov.detail.normal", "Normal");
        EN.put("prov.detail.high", "High");
        EN.put("prov.detail.ultra", "Ultra (many tiles)");
        // Two literals joined at compile time, ending in one sentence with no conversions.
        EN.put("prov.detail.hint", "Higher quality splits tiles into finer ones sooner as you get closer: "
                + "sharper streets, buildings and labels, but more tiles to download.");
        EN.put("prov.cache.hint", "Map images are streamed while you look at them and cached on this computer for 60 days. "
                + "They are not stored in the project.");

        IT.put("tb.resetcam", "\u27F2 Reset camera");
        IT.put("tb.resetcam.tip", "Torna a una vista dall'alto pulita sulla base. Usalo se la camera si blocca o si comporta in modo strano");
        IT.put("tb.style", "Rendering");
        IT.put("tb.style.tip", "Come viene mostrata la base: satellite Sentinel-2 (2017/2024) oppure OpenStreetMap (nomi, strade, icone, edifici \u2014 pi\u00F9 dettaglio avvicinandoti)");
        // Italian style names, identical to English except for the OpenStreetMap label.
        IT.put("style.eox-s2-2017", "Satellite \u00B7 Sentinel-2 2017");
        IT.put("style.eox-s2-2024", "Satellite \u00B7 Sentinel-2 2024");
        IT.put("style.osm", "OpenStreetMap (nomi, icone)");
        IT.put("log.style", "Rendering: %s");
        IT.put("insp.base.title", "BASE");
        IT.put("insp.base.locked", "La base \u00E8 bloccata: non si pu\u00F2 spostare n\u00E9 trasformare. Si pu\u00F2 cambiare solo il nome (altre propriet\u00E0 in arrivo).");
        IT.put("insp.base.info", "%d tile \u00B7 dettaglio z%d \u00B7 %.2f m/px");
        IT.put("insp.base.area", "Area \u2248 %.2f \u00D7 %.2f km");
        IT.put("insp.base.style", "Rendering");
        IT.put("prov.detail.section", "DETTAGLIO 3D");
        IT.put("prov.detail.quality", "Qualit\u00E0");
        IT.put("prov.detail.low", "Bassa (meno tile)");
        IT.put("prov.detail.normal", "Normale");
        IT.put("prov.detail.high", "Alta");
        IT.put("prov.detail.ultra", "Ultra (molte tile)");
        IT.put("prov.detail.hint", "Una qualit\u00E0 pi\u00F9 alta suddivide prima le tile in tile pi\u00F9 fini avvicinandoti: "
                + "strade, edifici ed etichette pi\u00F9 nitidi, ma pi\u00F9 tile da scaricare.");
        IT.put("prov.cache.hint", "Le immagini della mappa arrivano in streaming mentre le guardi e restano in cache su questo computer per 60 giorni. "
                + "Non vengono salvate nel progetto.");

        // --- Roads ---------------------------------------------------------------
        EN.put("kind.path", "Path");
        // Road classes share the kind. prefix, which also holds the railway kinds later on
        // (kind.rail, kind.light_rail, kind.narrow_gauge). A kind.* key should not be reused for
        // anything else.
        EN.put("kind.cycleway", "Cycleway");
        EN.put("kind.pedestrian", "Pedestrian street");
        EN.put("kind.track", "Track");
        EN.put("kind.service", "Service road");
        EN.put("kind.residential", "Street");
        EN.put("kind.tertiary", "Tertiary road");
        EN.put("kind.secondary", "Secondary road");
        EN.put("kind.primary", "Primary road");
        EN.put("kind.trunk", "Trunk road");
        EN.put("kind.motorway", "Motorway");
        // Italian road classes. Each has exactly one English partner with the same key.
        IT.put("kind.path", "Sentiero");
        IT.put("kind.cycleway", "Pista ciclabile");
        IT.put("kind.pedestrian", "Zona pedonale");
        IT.put("kind.track", "Strada sterrata");
        IT.put("kind.service", "Strada di servizio");
        IT.put("kind.residential", "Via");
        IT.put("kind.tertiary", "Strada terziaria");
        IT.put("kind.secondary", "Strada secondaria");
        IT.put("kind.primary", "Strada primaria");
        IT.put("kind.trunk", "Superstrada");
        IT.put("kind.motorway", "Autostrada");
        // Section heading with no conversions.
        EN.put("tools.title", "TOOLS");
        EN.put("tb.road", "\uD83D\uDEE3 Road Maker");
        // The keys named in this tip are text only. This class binds none of them.
        EN.put("tb.road.tip", "Draw roads: click to add junctions, mouse wheel = curvature, then Confirm road (Enter). Backspace removes the last junction, Esc cancels.");
        EN.put("tb.road.confirm", "\u2714 Confirm road");
        EN.put("tb.road.confirm.tip", "Finish this road (Enter)");
        EN.put("tb.road.cancel", "\u2716 Cancel");
        EN.put("tb.road.cancel.tip", "Discard the road being drawn (Esc)");
        EN.put("tb.road.stopimport", "\u25A0 Stop road import");
        // A single %d for the road count. f("tree.roads", 12) gives "Roads (12)".
        EN.put("tree.roads", "Roads (%d)");
        EN.put("ctx.roads.import", "Import roads from the map\u2026");
        EN.put("ctx.roads.deleteall", "Delete all roads\u2026");
        EN.put("roads.deleteall.confirm", "Delete all %d roads? This cannot be undone.");
        // The Yes and No in the text describe a two-button choice. This class shows no dialog, so
        // the wording must match whatever buttons are used.
        EN.put("roads.base.paths", "Import the roads of the whole base from OpenStreetMap.\n\nInclude footpaths and cycleways too?\n(Yes = include them, No = roads only)");
        EN.put("road.unnamed", "(unnamed)");
        EN.put("road.default", "Road");
        EN.put("road.delete.confirm", "Delete the road \"%s\"?");
        // %% is String.format's escape for a literal percent sign and consumes no argument.
        // f("road.draw.info", 4, 50) gives "Drawing: 4 junctions" followed by "curvature 50%".
        // Writing a single % there would make String.format throw, and f would return the raw
        // template.
        EN.put("road.draw.info", "Drawing: %d junctions \u00B7 curvature %d%%");
        EN.put("road.import.start", "Importing roads\u2026");
        // Four %d in order: current block, total blocks, roads found so far, and elapsed seconds.
        // All must be integral types, since a double for the seconds would make f fall back.
        EN.put("road.import.progress", "Importing roads: block %d/%d \u00B7 %d roads so far \u00B7 %d s");
        // A single %d for the block limit. The block size quoted in the sentence is fixed text,
        // not a conversion.
        EN.put("road.toolarge", "The area is too large for automatic road import (more than %d blocks of about 2.5 km). Select a smaller area.");
        EN.put("status.help.road", "Road Maker: click = add junction \u00B7 Wheel = curvature \u00B7 Backspace = remove last \u00B7 Enter = confirm road \u00B7 Esc = cancel \u00B7 Ctrl = no snapping \u00B7 click on another road or junction to connect");
        EN.put("status.help.crosswalk", "Click on the road where the crosswalk should go \u00B7 Esc = cancel");
        EN.put("log.road.tool.on", "Road Maker: click to place junctions, wheel to change the curvature, Enter to confirm.");
        EN.put("log.road.need2", "A road needs at least 2 junctions.");
        EN.put("log.road.minjunctions", "A road must keep at least 2 junctions.");
        // %s road name in literal quotes, then %d junction count.
        EN.put("log.road.created", "Road \"%s\" created (%d junctions).");
        // The # before %d is a literal character, not a Formatter flag, because it precedes the %
        // sign instead of following it.
        EN.put("log.road.inserted", "%s: junction added (#%d).");
        EN.put("log.road.crosswalk", "%s: crosswalk added.");
        EN.put("log.roads.busy", "A road import is already running.");
        EN.put("log.roads.start", "Importing roads for %d new tiles from OpenStreetMap\u2026");
        EN.put("log.roads.cancelled", "Road import stopped: %d roads imported so far.");
        EN.put("log.roads.partial", "Road import finished with errors: %d roads, %d blocks failed. Use \"Import roads from the map\u2026\" on the Base to retry.");
        // Five %d in order: roads, junctions, crosswalks, bridges and skipped tunnels. Passing
        // four arguments makes String.format throw MissingFormatArgumentException, and f returns
        // the template.
        EN.put("log.roads.done", "Roads imported: %d roads, %d junctions, %d crosswalks, %d bridges (%d tunnels skipped).");
        EN.put("log.roads.blockerr", "Road import: %s");
        EN.put("log.roads.loaded", "%d roads loaded.");
        EN.put("pick.roads", "Import roads automatically");
        EN.put("pick.roads.paths", "Include footpaths & cycleways");
        EN.put("pick.roads.tip", "Creates the roads of the selected area from OpenStreetMap, named as on the map, with lanes, one-way, bridges and crosswalks.");
        // Block count first, maximum second, both %d.
        EN.put("pick.roads.toolarge", "Too large for automatic roads: %d blocks (max %d). Select a smaller area or turn roads off.");
        // Request count, then estimated seconds, both integral.
        EN.put("pick.roads.est", "Roads: %d requests to OpenStreetMap, about %d s");
        EN.put("insp.road", "ROAD");
        EN.put("insp.road.kind", "Class");
        EN.put("insp.road.defaults", "Apply class defaults");
        EN.put("insp.road.defaults.tip", "Sets width, lanes, lines and texture typical of this class of road.");
        EN.put("insp.road.lanes.section", "LANES & MARKINGS");
        // Direction names, one for each choice, with no conversions.
        EN.put("dir.one", "One-way");
        EN.put("dir.two", "Two-way");
        EN.put("insp.road.dir", "Direction");
        EN.put("insp.road.lanes", "Lanes");
        EN.put("insp.road.width", "Width (m)");
        EN.put("insp.road.center", "Center line");
        // Center-line style names, each a separate key under the center. prefix.
        EN.put("center.none", "None");
        EN.put("center.solid", "Continuous");
        EN.put("center.double", "Double");
        EN.put("center.dashed", "Dashed");
        EN.put("insp.road.edge", "Edge lines");
        EN.put("insp.road.texture", "Texture");
        // Road surface names under the tex. prefix. These keys are separate from building.tex.*,
        // which carries its own concrete entry.
        EN.put("tex.asphalt", "Asphalt");
        EN.put("tex.asphalt_light", "Worn asphalt");
        EN.put("tex.concrete", "Concrete");
        EN.put("tex.cobble", "Cobblestone");
        EN.put("tex.dirt", "Dirt");
        EN.put("tex.cycle_red", "Cycle lane (red)");
        EN.put("tex.custom", "Custom image\u2026");
        // The extension list is display text for a file chooser description. No filtering happens
        // in this class.
        EN.put("insp.road.tex.filter", "Images (png, jpg)");
        EN.put("insp.road.tex.bad", "This file could not be read as an image.");
        EN.put("insp.road.struct.section", "BRIDGE & SUPPORTS");
        EN.put("insp.road.deck", "Deck thickness (m)");
        EN.put("insp.road.autopillar", "Automatic pillars");
        EN.put("insp.road.autospacing", "Spacing (m, 0 = off)");
        EN.put("insp.road.autosize", "Pillar size (m)");
        EN.put("insp.road.struct.hint", "Raise a junction's height to make a bridge or overpass. Automatic pillars are placed along "
                + "elevated stretches; you can also set a pillar on a single junction.");
        // Pillar style names under the pillar. prefix, plain text.
        EN.put("pillar.none", "None");
        EN.put("pillar.round", "Round column");
        EN.put("pillar.square", "Square column");
        EN.put("pillar.wall", "Wall pier");
        EN.put("insp.road.cw.section", "CROSSWALKS");
        EN.put("insp.road.cw.add", "+ Add");
        EN.put("insp.road.cw.add.tip", "Then click on the road where the crosswalk should go.");
        EN.put("insp.road.cw.del", "Remove");
        EN.put("insp.road.cw.depth", "Depth (m)");
        EN.put("insp.road.delete", "Delete road");
        // %.0f length in metres, then %d junctions. f("insp.road.info", 1234.56, 5) gives "Length
        // 1235 m" and "5 junctions".
        EN.put("insp.road.info", "Length %.0f m \u00B7 %d junctions");
        EN.put("insp.junction", "JUNCTION");
        // Junction index, junction total, and a %s tail. f("insp.junction.title", 2, 5, "Main")
        // names junction 2 of 5 and then Main.
        EN.put("insp.junction.title", "Junction %d of %d \u00B7 %s");
        EN.put("insp.junction.height", "Height (m)");
        EN.put("insp.junction.ground", "Ground");
        // The 6 m is part of the text, not a conversion, so it does not follow any number set
        // elsewhere.
        EN.put("insp.junction.overpass", "Overpass 6 m");
        EN.put("insp.junction.curv", "Curvature");
        // The % in "0% =" is not doubled, so String.format reads "% =" as a space flag followed by
        // the unknown conversion '=' and throws UnknownFormatConversionException. t returns the
        // text intact. f catches the exception, because it extends IllegalFormatException, and
        // also returns the raw text.
        EN.put("insp.junction.curv.hint", "0% = sharp corner, 100% = wide curve. Not available on the first and last junction.");
        EN.put("insp.junction.support", "SUPPORT");
        EN.put("insp.junction.pillar", "Pillar");
        EN.put("insp.junction.pillarsize", "Size (m)");
        EN.put("insp.junction.elevated", "Elevated junction: pillars go down to the ground from the underside of the deck.");
        EN.put("insp.junction.groundnote", "At ground level: raise the height to make a bridge or overpass.");
        EN.put("insp.junction.back", "\u2190 Road");
        EN.put("insp.junction.delete", "Delete junction (Del)");

        // Italian road-tool texts, each with the same conversions as its English key.
        IT.put("tools.title", "STRUMENTI");
        IT.put("tb.road", "\uD83D\uDEE3 Road Maker");
        IT.put("tb.road.tip", "Disegna strade: clic per aggiungere giunzioni, rotella = curvatura, poi Conferma strada (Invio). Backspace toglie l'ultima giunzione, Esc annulla.");
        IT.put("tb.road.confirm", "\u2714 Conferma strada");
        IT.put("tb.road.confirm.tip", "Termina questa strada (Invio)");
        IT.put("tb.road.cancel", "\u2716 Annulla");
        IT.put("tb.road.cancel.tip", "Scarta la strada in corso (Esc)");
        IT.put("tb.road.stopimport", "\u25A0 Interrompi import strade");
        IT.put("tree.roads", "Strade (%d)");
        IT.put("ctx.roads.import", "Importa le strade dalla mappa\u2026");
        IT.put("ctx.roads.deleteall", "Elimina tutte le strade\u2026");
        IT.put("roads.deleteall.confirm", "Eliminare tutte le %d strade? L'operazione non si pu\u00F2 annullare.");
        IT.put("roads.base.paths", "Importa le strade di tutta la base da OpenStreetMap.\n\nIncludere anche sentieri e piste ciclabili?\n(S\u00EC = includili, No = solo strade)");
        IT.put("road.unnamed", "(senza nome)");
        IT.put("road.default", "Strada");
        IT.put("road.delete.confirm", "Eliminare la strada \"%s\"?");
        // Keeps the %% escape, so the Italian version also ends with a literal percent sign after
        // the curvature number.
        IT.put("road.draw.info", "Disegno: %d giunzioni \u00B7 curvatura %d%%");
        IT.put("road.import.start", "Import strade in corso\u2026");
        // Same four %d as the English progress text, in the same order.
        IT.put("road.import.progress", "Import strade: blocco %d/%d \u00B7 %d strade finora \u00B7 %d s");
        IT.put("road.toolarge", "L'area \u00E8 troppo grande per l'import automatico delle strade (pi\u00F9 di %d blocchi da circa 2,5 km). Seleziona un'area pi\u00F9 piccola.");
        IT.put("status.help.road", "Road Maker: clic = aggiungi giunzione \u00B7 Rotella = curvatura \u00B7 Backspace = togli l'ultima \u00B7 Invio = conferma strada \u00B7 Esc = annulla \u00B7 Ctrl = senza aggancio \u00B7 clicca su un'altra strada o giunzione per collegarti");
        IT.put("status.help.crosswalk", "Clicca sulla strada dove mettere le strisce pedonali \u00B7 Esc = annulla");
        IT.put("log.road.tool.on", "Road Maker: clicca per mettere le giunzioni, rotella per la curvatura, Invio per confermare.");
        IT.put("log.road.need2", "Una strada ha bisogno di almeno 2 giunzioni.");
        IT.put("log.road.minjunctions", "Una strada deve avere almeno 2 giunzioni.");
        IT.put("log.road.created", "Strada \"%s\" creata (%d giunzioni).");
        IT.put("log.road.inserted", "%s: giunzione aggiunta (n. %d).");
        IT.put("log.road.crosswalk", "%s: strisce pedonali aggiunte.");
        IT.put("log.roads.busy", "Un import di strade \u00E8 gi\u00E0 in corso.");
        IT.put("log.roads.start", "Import delle strade per %d tile nuove da OpenStreetMap\u2026");
        IT.put("log.roads.cancelled", "Import strade interrotto: %d strade importate finora.");
        IT.put("log.roads.partial", "Import strade terminato con errori: %d strade, %d blocchi falliti. Riprova con \"Importa le strade dalla mappa\u2026\" sulla Base.");
        // Same five %d as log.roads.done, in the same order.
        IT.put("log.roads.done", "Strade importate: %d strade, %d giunzioni, %d strisce pedonali, %d ponti (%d gallerie saltate).");
        IT.put("log.roads.blockerr", "Import strade: %s");
        IT.put("log.roads.loaded", "%d strade caricate.");
        IT.put("pick.roads", "Importa le strade automaticamente");
        IT.put("pick.roads.paths", "Includi sentieri e piste ciclabili");
        IT.put("pick.roads.tip", "Crea le strade dell'area selezionata da OpenStreetMap, con i nomi della mappa, corsie, sensi unici, ponti e strisce pedonali.");
        IT.put("pick.roads.toolarge", "Troppo grande per le strade automatiche: %d blocchi (max %d). Seleziona un'area pi\u00F9 piccola o disattiva le strade.");
        IT.put("pick.roads.est", "Strade: %d richieste a OpenStreetMap, circa %d s");
        IT.put("insp.road", "STRADA");
        IT.put("insp.road.kind", "Classe");
        IT.put("insp.road.defaults", "Applica i valori della classe");
        IT.put("insp.road.defaults.tip", "Imposta larghezza, corsie, linee e texture tipiche di questa classe di strada.");
        IT.put("insp.road.lanes.section", "CORSIE E SEGNALETICA");
        IT.put("dir.one", "Senso unico");
        IT.put("dir.two", "Doppio senso");
        IT.put("insp.road.dir", "Senso di marcia");
        IT.put("insp.road.lanes", "Corsie");
        IT.put("insp.road.width", "Larghezza (m)");
        IT.put("insp.road.center", "Linea centrale");
        IT.put("center.none", "Nessuna");
        IT.put("center.solid", "Continua");
        IT.put("center.double", "Doppia");
        IT.put("center.dashed", "Tratteggiata");
        IT.put("insp.road.edge", "Linee di margine");
        IT.put("insp.road.texture", "Texture");
        IT.put("tex.asphalt", "Asfalto");
        IT.put("tex.asphalt_light", "Asfalto chiaro");
        IT.put("tex.concrete", "Cemento");
        IT.put("tex.cobble", "Pav\u00E9");
        IT.put("tex.dirt", "Terra battuta");
        IT.put("tex.cycle_red", "Pista ciclabile (rossa)");
        IT.put("tex.custom", "Immagine personalizzata\u2026");
        IT.put("insp.road.tex.filter", "Immagini (png, jpg)");
        IT.put("insp.road.tex.bad", "Impossibile leggere questo file come immagine.");
        IT.put("insp.road.struct.section", "PONTE E SOSTEGNI");
        IT.put("insp.road.deck", "Spessore impalcato (m)");
        IT.put("insp.road.autopillar", "Pilastri automatici");
        IT.put("insp.road.autospacing", "Distanza (m, 0 = off)");
        IT.put("insp.road.autosize", "Dimensione pilastro (m)");
        IT.put("insp.road.struct.hint", "Alza l'altezza di una giunzione per fare un ponte o un cavalcavia. I pilastri automatici "
                + "si mettono lungo i tratti sopraelevati; puoi anche mettere un pilastro su una singola giunzione.");
        IT.put("pillar.none", "Nessuno");
        IT.put("pillar.round", "Colonna tonda");
        IT.put("pillar.square", "Colonna quadra");
        IT.put("pillar.wall", "Pila a muro");
        IT.put("insp.road.cw.section", "STRISCE PEDONALI");
        IT.put("insp.road.cw.add", "+ Aggiungi");
        IT.put("insp.road.cw.add.tip", "Poi clicca sulla strada dove metterle.");
        IT.put("insp.road.cw.del", "Rimuovi");
        IT.put("insp.road.cw.depth", "Profondit\u00E0 (m)");
        IT.put("insp.road.delete", "Elimina strada");
        IT.put("insp.road.info", "Lunghezza %.0f m \u00B7 %d giunzioni");
        IT.put("insp.junction", "GIUNZIONE");
        IT.put("insp.junction.title", "Giunzione %d di %d \u00B7 %s");
        IT.put("insp.junction.height", "Altezza (m)");
        IT.put("insp.junction.ground", "A terra");
        IT.put("insp.junction.overpass", "Cavalcavia 6 m");
        IT.put("insp.junction.curv", "Curvatura");
        // Contains the same undoubled percent signs as the English hint, so f on this key also
        // returns the text unformatted.
        IT.put("insp.junction.curv.hint", "0% = angolo netto, 100% = curva ampia. Non disponibile sulla prima e sull'ultima giunzione.");
        IT.put("insp.junction.support", "SOSTEGNO");
        IT.put("insp.junction.pillar", "Pilastro");
        IT.put("insp.junction.pillarsize", "Dimensione (m)");
        IT.put("insp.junction.elevated", "Giunzione sopraelevata: i pilastri scendono a terra dalla base dell'impalcato.");
        IT.put("insp.junction.groundnote", "A livello del suolo: alza l'altezza per fare un ponte o un cavalcavia.");
        IT.put("insp.junction.back", "\u2190 Strada");
        IT.put("insp.junction.delete", "Elimina giunzione (Canc)");

        // A single %d for the number of queued tiles.
        EN.put("log.roads.queued", "A road import is already running: %d more tiles queued, they will start right after.");
        EN.put("log.roads.uptodate",     "The roads of these tiles are already imported.");
        // Long plain message without conversions.
        EN.put("log.roads.allfailed", "No road data received. Check your internet connection, firewall or proxy; the public Overpass servers are sometimes overloaded, so try again in a few minutes.");
        IT.put("log.roads.queued", "Un import di strade \u00E8 gi\u00E0 in corso: %d tile in coda, partiranno subito dopo.");
        IT.put("log.roads.uptodate",     "Le strade di queste tile sono gi\u00E0 importate.");
        IT.put("log.roads.allfailed", "Nessun dato di strade ricevuto. Controlla connessione, firewall o proxy; i server Overpass pubblici a volte sono sovraccarichi: riprova fra qualche minuto.");

        // --- Layer view / junction links -------------------------------------------
        EN.put("view.title", "LAYER VIEW");
        EN.put("view.all", "\uD83D\uDDFA Everything");
        EN.put("view.all.tip", "Show everything: map, layers and roads as they are.");
        EN.put("view.roads", "\uD83D\uDEE3 Roads");
        EN.put("view.roads.tip", "Highlight ALL roads: bright colors by class, wider, with the map dimmed.");
        EN.put("view.paths", "\uD83D\uDEB6 Pedestrian / cycle");
        EN.put("view.paths.tip", "Only footpaths, pedestrian streets and cycleways, highlighted. (Import them with \"Include footpaths & cycleways\".)");
        EN.put("view.osm", "\uD83C\uDF0D OpenStreetMap only");
        EN.put("view.osm.tip", "Only the OpenStreetMap map, with nothing on top: no roads and no layers.");
        EN.put("view.noroads", "\uD83D\uDEAB No roads");
        EN.put("view.noroads.tip", "Hide all roads; the map, the layers and the railways stay.");
        // %s takes the chosen view's name as already translated text. f("log.view",
        // t("view.roads")) nests one lookup inside another.
        EN.put("log.view", "View: %s");
        EN.put("insp.junction.connect", "CONNECTIONS");
        // A single %s, so a list of connected roads has to be joined into one string before it is
        // passed.
        EN.put("insp.junction.links", "Connected to: %s");
        EN.put("insp.junction.nolink", "Not connected to other roads. Drag this pole onto another road's pole or onto its body to connect them (hold Ctrl to disable snapping).");
        EN.put("insp.junction.join", "Join roads");
        EN.put("insp.junction.join.tip", "Merge this road and the one connected at this end into a single road.");
        EN.put("insp.junction.split", "Split road here");
        EN.put("insp.junction.split.tip", "Cut the road in two at this junction (the opposite of Join).");
        EN.put("insp.junction.delhint", "Press Del to delete the selected junction. Connected roads move together with it.");
        // %s merged name, then %d junction count.
        EN.put("log.road.joined", "Roads joined into \"%s\" (%d junctions).");
        // Two %s filled left to right with the names of the two resulting roads.
        EN.put("log.road.split", "Road split: \"%s\" and \"%s\".");
        EN.put("log.road.join.no", "These roads cannot be joined here (only road ends that touch, with the same direction).");
        EN.put("log.road.connected", "%s: connected (a junction was added where the other road touches it).");

        IT.put("view.title", "VISTA LAYER");
        IT.put("view.all", "\uD83D\uDDFA Tutto");
        IT.put("view.all.tip", "Mostra tutto: mappa, layer e strade come sono.");
        IT.put("view.roads", "\uD83D\uDEE3 Strade");
        IT.put("view.roads.tip", "Evidenzia TUTTE le strade: colori accesi per classe, pi\u00F9 larghe, con la mappa attenuata.");
        IT.put("view.paths", "\uD83D\uDEB6 Pedoni / ciclabili");
        IT.put("view.paths.tip", "Solo sentieri, zone pedonali e piste ciclabili, evidenziati. (Importali con \"Includi sentieri e piste ciclabili\".)");
        IT.put("view.osm", "\uD83C\uDF0D Solo OpenStreetMap");
        IT.put("view.osm.tip", "Solo la mappa OpenStreetMap, senza niente sopra: n\u00E9 strade n\u00E9 layer.");
        IT.put("view.noroads", "\uD83D\uDEAB Senza strade");
        IT.put("view.noroads.tip", "Nasconde tutte le strade; mappa, layer e ferrovie restano.");
        IT.put("log.view", "Vista: %s");
        IT.put("insp.junction.connect", "COLLEGAMENTI");
        IT.put("insp.junction.links", "Collegata a: %s");
        IT.put("insp.junction.nolink", "Non collegata ad altre strade. Trascina questo paletto su quello di un'altra strada o sul suo corpo per collegarle (tieni Ctrl per disattivare l'aggancio).");
        IT.put("insp.junction.join", "Unisci le strade");
        IT.put("insp.junction.join.tip", "Fonde questa strada e quella collegata a questo estremo in un'unica strada.");
        IT.put("insp.junction.split", "Dividi la strada qui");
        IT.put("insp.junction.split.tip", "Taglia la strada in due in questa giunzione (l'opposto di Unisci).");
        IT.put("insp.junction.delhint", "Premi Canc per eliminare la giunzione selezionata. Le strade collegate si muovono insieme a lei.");
        IT.put("log.road.joined", "Strade unite in \"%s\" (%d giunzioni).");
        IT.put("log.road.split", "Strada divisa: \"%s\" e \"%s\".");
        IT.put("log.road.join.no", "Queste strade non si possono unire qui (solo estremi che si toccano, con lo stesso senso di marcia).");
        IT.put("log.road.connected", "%s: collegata (\u00E8 stata aggiunta una giunzione dove l'altra strada la tocca).");

        // --- Intersection types ------------------------------------------------------
        EN.put("insp.node", "INTERSECTION");
        // A single %d for how many roads meet. The Italian version puts it mid-sentence but still
        // has exactly one slot.
        EN.put("insp.node.info", "%d roads meet at this point.");
        EN.put("insp.node.none", "Only one road passes here. Connect another road to this junction to choose the type of intersection.");
        EN.put("insp.node.type", "Type");
        // Intersection type names under the node. prefix.
        EN.put("node.none", "None (roads simply join)");
        EN.put("node.roundabout", "Roundabout");
        EN.put("node.traffic_lights", "Traffic lights (coming soon)");
        EN.put("insp.node.radius", "Roundabout radius (m)");
        // Two literals joined at compile time, with a space kept at the end of the first so the
        // sentences do not run together.
        EN.put("insp.node.hint", "None: the roads join with rounded curbs and their lines stop before the crossing. Roundabout: a ring with a central island; 0 = automatic radius. "
                + "Traffic lights: not implemented yet (behaves like None).");
        // %s type name, then %d road count.
        EN.put("log.node.type", "Intersection type: %s (%d roads).");
        IT.put("insp.node", "INCROCIO");
        IT.put("insp.node.info", "In questo punto si incontrano %d strade.");
        IT.put("insp.node.none", "Qui passa una sola strada. Collega un'altra strada a questa giunzione per scegliere il tipo di incrocio.");
        IT.put("insp.node.type", "Tipo");
        IT.put("node.none", "Nessuno (le strade si uniscono)");
        IT.put("node.roundabout", "Rotonda");
        IT.put("node.traffic_lights", "Semaforo (in arrivo)");
        IT.put("insp.node.radius", "Raggio rotonda (m)");
        IT.put("insp.node.hint", "Nessuno: le strade si uniscono con bordi arrotondati e le loro linee si fermano prima dell'incrocio. "
                + "Rotonda: anello con isola centrale; 0 = raggio automatico. Semaforo: non ancora implementato (per ora come Nessuno).");
        IT.put("log.node.type", "Tipo di incrocio: %s (%d strade).");

        // --- Import progress / snap toggle -------------------------------------------
        EN.put("road.import.wait", "Importing roads: waiting for OpenStreetMap\u2026 %d s");
        // A single %s naming the block, which accepts any object via toString.
        EN.put("log.roads.block", "Import block %s");
        // Italian wait and block texts, with the same single %d and %s as in English.
        IT.put("road.import.wait", "Import strade: in attesa di OpenStreetMap\u2026 %d s");
        IT.put("log.roads.block", "Blocco d'import %s");
        // Label and tip for the snapping toggle. The tip is split across two literals.
        EN.put("tb.snap", "Snap and connect roads");
        EN.put("tb.snap.tip", "On (default): while drawing or dragging, points snap to other roads' junctions and bodies and connect to them. "
                + "Off: roads stay separate. Hold Ctrl to suspend temporarily.");
        EN.put("log.snap.on", "Snap and connect: on.");
        EN.put("log.snap.off", "Snap and connect: off (roads stay separate).");
        EN.put("insp.node.join", "Smooth and join the roads here");
        EN.put("insp.node.join.tip", "On (default): rounded curbs, lines that stop before the crossing and gradual width changes. "
                + "Off: the roads simply overlap here.");
        // One %d in each of the on and off messages, for the road count.
        EN.put("log.node.join.on", "Smoothing and joining: on (%d roads).");
        EN.put("log.node.join.off", "Smoothing and joining: off (%d roads simply overlap).");
        IT.put("tb.snap", "Aggancia e collega le strade");
        IT.put("tb.snap.tip", "Attivo (predefinito): disegnando o trascinando i punti si agganciano alle giunzioni e al corpo delle "
                + "altre strade e si collegano. Disattivo: le strade restano separate. Tieni Ctrl per sospenderlo temporaneamente.");
        IT.put("log.snap.on", "Aggancio e collegamento: attivo.");
        IT.put("log.snap.off", "Aggancio e collegamento: disattivato (le strade restano separate).");
        IT.put("insp.node.join", "Smussa e unisci le strade qui");
        IT.put("insp.node.join.tip", "Attivo (predefinito): bordi arrotondati, linee che si fermano prima dell'incrocio e larghezze che cambiano gradualmente. "
                + "Disattivo: le strade qui si sovrappongono e basta.");
        IT.put("log.node.join.on", "Smussatura e unione: attive (%d strade).");
        IT.put("log.node.join.off", "Smussatura e unione: disattivate (%d strade si sovrappongono e basta).");

        // --- Re-import only missing roads ---------------------------------------------
        EN.put("pick.reimport", "Also process areas already imported (adds only the roads that are missing)");
        EN.put("pick.reimport.tip", "Downloads the roads again for tiles that are already in the world and adds only the roads that "
                + "are not there yet (existing roads are never duplicated). Useful after adding footpaths and cycleways, or after a partial import.");
        // Two literals joined at compile time. The quoted label inside repeats pick.reimport's
        // opening words.
        EN.put("pick.err.already.roads", "This area is already imported. Select a different area, or tick \"Also process areas already imported\" "
                + "to add the roads that are missing.");
        // A single %d for the number of duplicates skipped.
        EN.put("log.roads.dups", "%d roads were already present and were not added again.");
        IT.put("pick.reimport", "Elabora anche le zone gi\u00E0 importate (aggiunge solo le strade mancanti)");
        IT.put("pick.reimport.tip", "Scarica di nuovo le strade delle tile gi\u00E0 nel mondo e aggiunge solo quelle che non ci sono ancora "
                + "(le strade esistenti non si duplicano mai). Utile dopo aver aggiunto sentieri e ciclabili, o dopo un import parziale.");
        IT.put("pick.err.already.roads", "Quest'area \u00E8 gi\u00E0 importata. Seleziona un'area diversa, oppure spunta \"Elabora anche "
                + "le zone gi\u00E0 importate\" per aggiungere le strade mancanti.");
        IT.put("log.roads.dups", "%d strade erano gi\u00E0 presenti e non sono state aggiunte di nuovo.");

        // --- Areas, buildings, railways ------------------------------------------------
        EN.put("tree.rails", "Railways (%d)");
        EN.put("tb.area", "\uD83D\uDFE9 Area Maker");
        EN.put("tb.area.tip", "Draw a terrain area: click at least 3 points, then press Enter (or click the first point) to close it");
        EN.put("status.help.area", "Area Maker: click to place points (min 3) \u00B7 click the first point or Enter to finish \u00B7 Backspace removes the last \u00B7 Esc cancels \u00B7 Ctrl = no snapping");
        EN.put("log.area.tool.on", "Area Maker on: click the corners of the area.");
        // A single %d for the points placed so far. The minimum of 3 in the text is fixed wording.
        EN.put("area.draw.info", "Area: %d points (min 3)");
        EN.put("log.area.need3", "An area needs at least 3 points.");
        EN.put("area.unnamed", "(unnamed)");
        EN.put("area.default", "Area");
        EN.put("insp.area.parking", "PARKING LOT");
        // Labels for the parking-lot stall settings. The key suffixes are used exactly as written.
        EN.put("insp.area.stallangle", "Stall angle");
        EN.put("area.stallangle.dritto", "Straight (90\u00B0)");
        EN.put("area.stallangle.inclinato_60", "Angled (60\u00B0)");
        EN.put("area.stallangle.inclinato_45", "Angled (45\u00B0)");
        EN.put("insp.area.stallcolor", "Stall color");
         // The dash in these three values is typed directly instead of escaped, so it displays
         // correctly only if the compiler reads the file in its saved encoding.
         EN.put("area.stallcolor.public", "White — public");
         EN.put("area.stallcolor.paid", "Blue — paid");
         EN.put("area.stallcolor.loading", "Yellow — loading/unloading");
        EN.put("insp.area.gates", "Entrances / exits (arrow on the chosen side)");
        EN.put("insp.area.gates.add", "+ Add");
        // A single %d for the side number.
        EN.put("insp.area.gates.item", "Entrance/exit on side %d");
        // Area kinds share the area.kind. prefix, a different key from kind.* even where the words
        // overlap.
        EN.put("area.kind.concrete", "Concrete");
        EN.put("area.kind.stones", "Gravel / stones");
        EN.put("area.kind.parking", "Parking lot");
        EN.put("area.kind.wheat", "Wheat field");
        EN.put("area.kind.dirt", "Plowed field (dirt)");
        EN.put("area.kind.grass", "Grass");
        EN.put("area.kind.water", "Water (river / lake / sea)");
        EN.put("tree.areas", "Areas (%d)");
        EN.put("tb.building", "\uD83C\uDFE2 Building Maker");
        EN.put("tb.building.tip", "Draw a building footprint: click at least 3 points, then press Enter (or click the first point) to close it");
        EN.put("status.help.building", "Building Maker: click to place points (min 3) \u00B7 click the first point or Enter to finish \u00B7 Backspace removes the last \u00B7 Esc cancels \u00B7 Ctrl = no snapping");
        EN.put("log.building.tool.on", "Building Maker on: click the corners of the footprint.");
        EN.put("building.draw.info", "Building: %d points (min 3)");
        EN.put("log.building.need3", "A building needs at least 3 points.");
        EN.put("building.unnamed", "(unnamed)");
        EN.put("building.default", "Building");
        // A single %d before an abbreviation.
        EN.put("building.floors.short", "%d fl.");
        EN.put("tree.buildings", "Buildings (%d)");
        EN.put("insp.building", "BUILDING");
        EN.put("insp.building.floors", "Floors");
        EN.put("insp.building.floors.tip", "Number of floors \u2014 kept as a separate value from the height, ready for a future interior editor.");
        EN.put("insp.building.floorh", "Floor height (m)");
        EN.put("insp.building.roof", "ROOF");
        EN.put("insp.building.roofkind", "Roof type");
        EN.put("building.roof.flat", "Flat");
        EN.put("building.roof.gable", "Gable (single ridge)");
        EN.put("building.roof.hip", "Hip (all sides)");
        EN.put("insp.building.roofedge", "Ridge starts from side");
        EN.put("insp.building.rise", "Ridge height (m)");
        EN.put("insp.building.parapet", "Parapet height (m)");
        // Fixed explanation with no conversions. The 4-point rule stated here is only text.
        EN.put("insp.building.roofnote", "Gable/hip roofs need a 4-point (rectangular) footprint; with this footprint a flat roof is used instead.");
        EN.put("insp.building.wallsurface", "WALL TEXTURE");
        EN.put("insp.building.roofsurface", "ROOF TEXTURE");
        EN.put("insp.building.texture", "Texture");
        EN.put("insp.building.texscale", "Repeat every (m)");
        EN.put("insp.building.texrot", "Orientation (\u00B0)");
        EN.put("insp.building.texoffu", "Offset U");
        EN.put("insp.building.texoffv", "Offset V");
        // Building surface names under building.tex.*, separate from the road tex.* set.
        EN.put("building.tex.plaster", "Plaster");
        EN.put("building.tex.brick", "Brick");
        EN.put("building.tex.concrete", "Concrete");
        EN.put("building.tex.roof_tiles", "Roof tiles");
        EN.put("building.tex.shingle", "Shingles");
        EN.put("building.tex.flat_roof", "Flat roof membrane");
        EN.put("insp.building.openings", "DOORS & WINDOWS");
        EN.put("insp.building.adddoor", "+ Add door");
        EN.put("insp.building.addwindow", "+ Add window");
        EN.put("status.help.opening", "Click a wall of the selected building to place the door/window there.");
        EN.put("building.allfloors", "All floors");
        // A single %d for the floor number.
        EN.put("building.floor.n", "Floor %d");
        EN.put("building.opening.door", "Door");
        EN.put("building.opening.window", "Window");
        // Three conversions: %s opening type, %d side number, %s extra text. Passing only two
        // arguments makes f fall back to the raw template.
        EN.put("building.opening.item", "%s \u2014 side %d %s");
        EN.put("building.opening.double", "Double");
        EN.put("log.building.dooradded", "Door added to %s (side %d).");
        EN.put("log.building.windowadded", "Window added to %s (side %d).");
        EN.put("log.building.doorremoved", "Door removed.");
        EN.put("log.building.windowremoved", "Window removed.");
        // %d points, %.0f square metres, %.1f metres. f("insp.building.info", 4, 120.4, 6.25)
        // shows 4, 120 and 6.3, because %.1f rounds half up.
        EN.put("insp.building.info", "%d points \u00B7 footprint %.0f m\u00B2 \u00B7 total height %.1f m");
        EN.put("insp.building.warn", "The footprint crosses itself: move the points so the edges don't intersect.");
        EN.put("insp.building.hint", "Drag the posts to move points \u00B7 double-click an edge to add a point \u00B7 select a post and press Del to remove it (minimum 3). "
                + "Plain white for now: textures and models come later.");
        EN.put("insp.building.delete", "Delete building");
        EN.put("insp.buildingpoint", "BUILDING POINT");
        // %d point index, %d total, then a %s tail.
        EN.put("insp.buildingpoint.title", "Point %d of %d \u2014 %s");
        EN.put("insp.buildingpoint.delete", "Delete point");
        EN.put("insp.buildingpoint.back", "Back to building");
        EN.put("insp.buildingpoint.hint", "A building needs at least 3 points.");
        EN.put("ctx.buildings.deleteall", "Delete all buildings");
        EN.put("buildings.deleteall.confirm", "Delete all %d buildings?");
        EN.put("building.delete.confirm", "Delete \"%s\"?");
        EN.put("log.buildings.deleted", "%d buildings deleted.");
        EN.put("log.buildings.loaded", "%d buildings loaded.");
        // %s name, %d points, %d floors, all in English order.
        EN.put("log.building.created", "Building created: %s (%d points, %d floors).");
        EN.put("log.building.min3", "A building needs at least 3 points: the point can't be removed.");
        EN.put("log.building.pointdeleted", "Point removed from %s (%d left).");
        EN.put("log.building.inserted", "Point added to %s at position %d.");
        EN.put("insp.area", "AREA / TERRAIN");
        EN.put("insp.area.kind", "Type");
        EN.put("insp.area.look", "APPEARANCE");
        EN.put("insp.area.rot", "Orientation (\u00B0)");
        EN.put("insp.area.scale", "Texture size (m)");
        EN.put("insp.area.layer", "Layer (overlap)");
        // The range 0-3 in this text is fixed wording. This class enforces no range.
        EN.put("insp.area.layer.tip", "Where areas overlap, the higher layer is drawn on top (0-3).");
        EN.put("insp.area.texture", "Texture");
        EN.put("insp.area.tex.default", "Default for the type");
        EN.put("insp.area.defaults", "Restore type defaults");
        EN.put("insp.area.defaults.tip", "Resets layer, size and texture to the defaults of the chosen type (the orientation is kept)");
        // %d points, %.0f area, %.0f perimeter. Each floating slot rejects integral arguments.
        EN.put("insp.area.info", "%d points \u00B7 %.0f m\u00B2 \u00B7 perimeter %.0f m");
        EN.put("insp.area.warn", "The outline crosses itself: move the points so the edges don't intersect.");
        EN.put("insp.area.hint", "Drag the posts to move points \u00B7 double-click an edge to add a point \u00B7 select a post and press Del to remove it (minimum 3).");
        EN.put("insp.area.delete", "Delete area");
        EN.put("insp.areapoint", "AREA POINT");
        EN.put("insp.areapoint.title", "Point %d of %d \u2014 %s");
        EN.put("insp.areapoint.delete", "Delete point");
        EN.put("insp.areapoint.back", "Back to area");
        EN.put("insp.areapoint.hint", "An area needs at least 3 points.");
        EN.put("ctx.areas.deleteall", "Delete all areas");
        EN.put("areas.deleteall.confirm", "Delete all %d areas?");
        EN.put("area.delete.confirm", "Delete \"%s\"?");
        EN.put("log.areas.deleted", "%d areas deleted.");
        EN.put("log.areas.loaded", "%d areas loaded.");
        // %s name, %d points, %.0f square metres.
        EN.put("log.area.created", "Area created: %s (%d points, %.0f m\u00B2).");
        EN.put("log.area.min3", "An area needs at least 3 points: the point can't be removed.");
        EN.put("log.area.pointdeleted", "Point removed from %s (%d left).");
        EN.put("log.area.inserted", "Point added to %s at position %d.");
        // Railway kinds reuse the kind. prefix alongside the road classes.
        EN.put("kind.rail", "Railway");
        EN.put("kind.light_rail", "Light rail");
        EN.put("kind.narrow_gauge", "Narrow gauge");
        EN.put("tb.rail", "\uD83D\uDE86 Rail Maker");
        EN.put("tb.rail.tip", "Draw railways: click to add points (the same controls as the Road Maker). Railways are a separate object "
                + "with ballast, sleepers and two rails; where they cross a road at ground level you get a level crossing.");
        EN.put("status.help.rail", "Rail Maker: click = add point \u00B7 Wheel = curvature \u00B7 Backspace = remove last \u00B7 Enter = confirm railway \u00B7 Esc = cancel \u00B7 Ctrl = no snapping");
        EN.put("log.rail.tool.on", "Rail Maker on: click on the map to place the points of the railway.");
        EN.put("rail.default", "Railway");
        EN.put("log.rail.created", "Railway \"%s\" created (%d points).");
        EN.put("insp.rail", "RAILWAY");
        EN.put("insp.rail.width", "Ballast width (m)");
        EN.put("insp.rail.defaults.tip", "Restores the width and texture typical of this kind of railway.");
        EN.put("insp.rail.xing.section", "LEVEL CROSSINGS");
        EN.put("insp.rail.xing", "Level crossings with roads");
        EN.put("insp.rail.xing.tip", "On (default): where this railway crosses a road at ground level, the road passes over the tracks, its lines "
                + "stop and stop lines appear. Off: the roads' lines simply cross the tracks.");
        EN.put("insp.rail.xing.hint", "Roads above or below the railway (bridges) never make a level crossing.");
        EN.put("insp.rail.delete", "Delete railway");
        // %.0f length, %d points, %.3f gauge. f("insp.rail.info", 500.0, 12, 1.435) prints 500, 12
        // and 1.435.
        EN.put("insp.rail.info", "Length %.0f m \u00B7 %d points \u00B7 gauge %.3f m");
        EN.put("ctx.rails.import", "Import railways from the map\u2026");
        EN.put("ctx.areas.import", "Import areas from the map\u2026");
        EN.put("log.areas.uptodate", "All the tiles already have their areas.");
        // A single %d for the number of queued tiles.
        EN.put("log.areas.queued", "Areas queued for %d more tiles: they start when the current import ends.");
        EN.put("log.areas.cancelled", "Area import stopped: %d areas added so far.");
        EN.put("log.areas.partial", "Areas imported: %d added, %d blocks failed. Use \"Import areas from the map\u2026\" on the Areas folder to retry.");
        // %d areas added, then %d tiny ones skipped.
        EN.put("log.areas.done", "Areas imported: %d areas (%d tiny ones skipped as noise).");
        EN.put("log.areas.dups", "%d areas were already present and were not added again.");
        EN.put("log.areas.start", "Importing areas from OpenStreetMap for %d tiles\u2026");
        EN.put("log.areas.block", "Area import block %s");
        EN.put("log.areas.blockerr", "Area import: %s");
        EN.put("area.import.start", "Importing areas from OpenStreetMap\u2026");
        EN.put("area.import.wait", "Importing areas: waiting for OpenStreetMap\u2026 %d s");
        // Same four-%d layout as the road and building progress texts.
        EN.put("area.import.progress", "Importing areas: block %d/%d \u00B7 %d areas so far \u00B7 %d s");
        EN.put("pick.areas", "Import areas automatically");
        EN.put("pick.areas.tip", "Also downloads areas (parks, gardens, fields, parking lots, woods) from OpenStreetMap and adds them as Area objects. "
                + "Multipolygons with holes import as solid (the hole is ignored); this is independent from roads/railways and runs on its own tiles.");
        EN.put("ctx.buildings.import", "Import buildings from the map\u2026");
        EN.put("log.buildings.uptodate", "All the tiles already have their buildings.");
        EN.put("log.buildings.queued", "Buildings queued for %d more tiles: they start when the current import ends.");
        EN.put("log.buildings.cancelled", "Building import stopped: %d buildings added so far.");
        EN.put("log.buildings.partial", "Buildings imported: %d added, %d blocks failed. Use \"Import buildings from the map\u2026\" on the Buildings folder to retry.");
        EN.put("log.buildings.done", "Buildings imported: %d buildings.");
        EN.put("log.buildings.dups", "%d buildings were already present and were not added again.");
        EN.put("log.buildings.start", "Importing buildings from OpenStreetMap for %d tiles\u2026");
        EN.put("log.buildings.block", "Building import block %s");
        EN.put("log.buildings.blockerr", "Building import: %s");
        EN.put("building.import.start", "Importing buildings from OpenStreetMap\u2026");
        EN.put("building.import.wait", "Importing buildings: waiting for OpenStreetMap\u2026 %d s");
        EN.put("building.import.progress", "Importing buildings: block %d/%d \u00B7 %d buildings so far \u00B7 %d s");
        EN.put("pick.buildings", "Import buildings automatically");
        // The floor count and per-floor height in this tip are wording only.
        EN.put("pick.buildings.tip", "Also downloads buildings from OpenStreetMap and adds them as Building objects: missing heights default to 1 floor "
                + "(3\u20134 m per floor), with windows placed automatically and a door facing the nearest street. Independent from roads/areas and runs on its own tiles.");
        EN.put("ctx.rails.deleteall", "Delete all railways");
        EN.put("rails.deleteall.confirm", "Delete all %d railways?");
        EN.put("log.rails.deleted", "%d railways deleted.");
        EN.put("log.roads.deleted", "%d roads deleted.");
        EN.put("log.rails.uptodate", "All the tiles already have their railways.");
        EN.put("log.rails.queued", "Railways queued for %d more tiles: they start when the current import ends.");
        EN.put("log.rails.cancelled", "Railway import stopped: %d railways added so far.");
        EN.put("log.rails.partial", "Railways imported: %d added, %d blocks failed. Use \"Import railways from the map\u2026\" on the Base to retry.");
        // Four %d: railways, points, bridges, and skipped tunnels.
        EN.put("log.rails.done", "Railways imported: %d railways, %d points, %d bridges (%d tunnels skipped).");
        EN.put("log.rails.dups", "%d railways were already present and were not added again.");
        EN.put("rail.import.start", "Importing railways from OpenStreetMap\u2026");
        EN.put("rail.import.wait", "Importing railways: waiting for OpenStreetMap\u2026 %d s");
        EN.put("rail.import.progress", "Importing railways: block %d/%d \u00B7 %d railways so far \u00B7 %d s");
        EN.put("pick.rails", "Import railways automatically");
        // Plain tip text, with no conversions.
        EN.put("pick.rails.tip", "Also downloads the railways (railway=rail, light rail, narrow gauge; tunnels are skipped) from OpenStreetMap. Tram and metro are not imported.");
        EN.put("view.rails", "\uD83D\uDE86 Railways");
        EN.put("view.rails.tip", "Highlight only the railways (bright colour, wider), with the map dimmed.");

        // Italian texts for areas, buildings and railways. Each keeps the conversions of its
        // English key.
        IT.put("tree.rails", "Ferrovie (%d)");
        IT.put("tb.area", "\uD83D\uDFE9 Area Maker");
        IT.put("tb.area.tip", "Disegna un'area/terreno: clicca almeno 3 punti, poi premi Invio (o clicca il primo punto) per chiuderla");
        IT.put("status.help.area", "Area Maker: clic per piazzare i punti (min 3) \u00B7 clic sul primo punto o Invio per finire \u00B7 Backspace toglie l'ultimo \u00B7 Esc annulla \u00B7 Ctrl = senza aggancio");
        IT.put("log.area.tool.on", "Area Maker attivo: clicca gli angoli dell'area.");
        IT.put("area.draw.info", "Area: %d punti (minimo 3)");
        IT.put("log.area.need3", "Un'area richiede almeno 3 punti.");
        IT.put("area.unnamed", "(senza nome)");
        IT.put("area.default", "Area");
        IT.put("insp.area.parking", "PARCHEGGIO");
        IT.put("insp.area.stallangle", "Angolo stalli");
        // The degree signs here are typed directly rather than escaped, so they depend on the
        // compiler reading the file in its saved encoding.
        IT.put("area.stallangle.dritto", "Dritto (90°)");
        IT.put("area.stallangle.inclinato_60", "Inclinato (60°)");
        IT.put("area.stallangle.inclinato_45", "Inclinato (45°)");
        IT.put("insp.area.stallcolor", "Colore stalli");
        // Directly typed dashes, with the same encoding dependence as in the English stall-colour
        // values.
        IT.put("area.stallcolor.public", "Bianco — pubblico");
        IT.put("area.stallcolor.paid", "Blu — a pagamento");
        IT.put("area.stallcolor.loading", "Giallo — carico/scarico");
        IT.put("insp.area.gates", "Ingressi / uscite (freccia sul lato scelto)");
        IT.put("insp.area.gates.add", "+ Aggiungi");
        IT.put("insp.area.gates.item", "Ingresso/uscita al lato %d");
        IT.put("area.kind.concrete", "Cemento");
        IT.put("area.kind.stones", "Sassi / ghiaia");
        IT.put("area.kind.parking", "Parcheggio");
        IT.put("area.kind.wheat", "Campo di grano");
        IT.put("area.kind.dirt", "Campo di terra arata");
        IT.put("area.kind.grass", "Erba");
        IT.put("area.kind.water", "Acqua (fiume / lago / mare)");
        IT.put("tree.areas", "Aree (%d)");
        IT.put("tb.building", "\uD83C\uDFE2 Building Maker");
        IT.put("tb.building.tip", "Disegna l'impronta di un edificio: clicca almeno 3 punti, poi premi Invio (o clicca il primo punto) per chiuderla");
        IT.put("status.help.building", "Building Maker: clic per piazzare i punti (min 3) \u00B7 clic sul primo punto o Invio per finire \u00B7 Backspace toglie l'ultimo \u00B7 Esc annulla \u00B7 Ctrl = senza aggancio");
        IT.put("log.building.tool.on", "Building Maker attivo: clicca gli angoli dell'impronta.");
        IT.put("building.draw.info", "Edificio: %d punti (minimo 3)");
        IT.put("log.building.need3", "Un edificio richiede almeno 3 punti.");
        IT.put("building.unnamed", "(senza nome)");
        IT.put("building.default", "Edificio");
        // A single %d before the Italian word for floors.
        IT.put("building.floors.short", "%d piani");
        IT.put("tree.buildings", "Edifici (%d)");
        IT.put("insp.building", "EDIFICIO");
        IT.put("insp.building.floors", "Piani");
        IT.put("insp.building.floors.tip", "Numero di piani \u2014 tenuto separato dall'altezza, pronto per un futuro editor di interni.");
        IT.put("insp.building.floorh", "Altezza piano (m)");
        IT.put("insp.building.roof", "TETTO");
        IT.put("insp.building.roofkind", "Tipo di tetto");
        IT.put("building.roof.flat", "Piatto");
        IT.put("building.roof.gable", "A capanna (un colmo)");
        IT.put("building.roof.hip", "A padiglione (tutti i lati)");
        IT.put("insp.building.roofedge", "Il colmo parte dal lato");
        IT.put("insp.building.rise", "Altezza del colmo (m)");
        IT.put("insp.building.parapet", "Altezza muretto (m)");
        IT.put("insp.building.roofnote", "Il tetto a capanna/padiglione richiede un'impronta a 4 punti (rettangolare); con questa impronta si usa il tetto piatto.");
        IT.put("insp.building.wallsurface", "TEXTURE PARETI");
        IT.put("insp.building.roofsurface", "TEXTURE TETTO");
        IT.put("insp.building.texture", "Texture");
        IT.put("insp.building.texscale", "Ripeti ogni (m)");
        IT.put("insp.building.texrot", "Orientamento (\u00B0)");
        IT.put("insp.building.texoffu", "Offset U");
        IT.put("insp.building.texoffv", "Offset V");
        IT.put("building.tex.plaster", "Intonaco");
        IT.put("building.tex.brick", "Mattoni");
        IT.put("building.tex.concrete", "Cemento");
        IT.put("building.tex.roof_tiles", "Coppi");
        IT.put("building.tex.shingle", "Scandole");
        IT.put("building.tex.flat_roof", "Guaina per tetto piatto");
        IT.put("insp.building.openings", "PORTE E FINESTRE");
        IT.put("insp.building.adddoor", "+ Aggiungi porta");
        IT.put("insp.building.addwindow", "+ Aggiungi finestra");
        IT.put("status.help.opening", "Clicca una parete dell'edificio selezionato per piazzarci la porta/finestra.");
        IT.put("building.allfloors", "Tutti i piani");
        IT.put("building.floor.n", "Piano %d");
        IT.put("building.opening.door", "Porta");
        IT.put("building.opening.window", "Finestra");
        // Same %s, %d, %s order as in English.
        IT.put("building.opening.item", "%s \u2014 lato %d %s");
        IT.put("building.opening.double", "Doppia");
        IT.put("log.building.dooradded", "Porta aggiunta a %s (lato %d).");
        IT.put("log.building.windowadded", "Finestra aggiunta a %s (lato %d).");
        IT.put("log.building.doorremoved", "Porta eliminata.");
        IT.put("log.building.windowremoved", "Finestra eliminata.");
        // Same %d, %.0f, %.1f layout as the English info text.
        IT.put("insp.building.info", "%d punti \u00B7 impronta %.0f m\u00B2 \u00B7 altezza totale %.1f m");
        IT.put("insp.building.warn", "Il perimetro si interseca da solo: sposta i punti in modo che i lati non si incrocino.");
        IT.put("insp.building.hint", "Trascina i paletti per spostare i punti \u00B7 doppio clic su un lato per aggiungerne uno \u00B7 seleziona un paletto e premi Canc per toglierlo (minimo 3). "
                + "Solo bianco per ora: texture e modelli arriveranno dopo.");
        IT.put("insp.building.delete", "Elimina edificio");
        IT.put("insp.buildingpoint", "PUNTO DELL'EDIFICIO");
        IT.put("insp.buildingpoint.title", "Punto %d di %d \u2014 %s");
        IT.put("insp.buildingpoint.delete", "Elimina punto");
        IT.put("insp.buildingpoint.back", "Torna all'edificio");
        IT.put("insp.buildingpoint.hint", "Un edificio ha bisogno di almeno 3 punti.");
        IT.put("ctx.buildings.deleteall", "Elimina tutti gli edifici");
        IT.put("buildings.deleteall.confirm", "Eliminare tutti i %d edifici?");
        IT.put("building.delete.confirm", "Eliminare \"%s\"?");
        IT.put("log.buildings.deleted", "%d edifici eliminati.");
        IT.put("log.buildings.loaded", "%d edifici caricati.");
        IT.put("log.building.created", "Edificio creato: %s (%d punti, %d piani).");
        IT.put("log.building.min3", "Un edificio richiede almeno 3 punti: il punto non si puo' togliere.");
        IT.put("log.building.pointdeleted", "Punto tolto da %s (ne restano %d).");
        IT.put("log.building.inserted", "Punto aggiunto a %s in posizione %d.");
        IT.put("insp.area", "AREA / TERRENO");
        IT.put("insp.area.kind", "Tipo");
        IT.put("insp.area.look", "ASPETTO");
        IT.put("insp.area.rot", "Orientamento (\u00B0)");
        IT.put("insp.area.scale", "Dimensione texture (m)");
        IT.put("insp.area.layer", "Livello (sovrapposizione)");
        IT.put("insp.area.layer.tip", "Dove le aree si sovrappongono, il livello pi\u00F9 alto sta sopra (0-3).");
        IT.put("insp.area.texture", "Texture");
        IT.put("insp.area.tex.default", "Predefinita del tipo");
        IT.put("insp.area.defaults", "Ripristina valori del tipo");
        IT.put("insp.area.defaults.tip", "Riporta livello, dimensione e texture ai valori del tipo scelto (l'orientamento resta)");
        IT.put("insp.area.info", "%d punti \u00B7 %.0f m\u00B2 \u00B7 perimetro %.0f m");
        IT.put("insp.area.warn", "Il perimetro si interseca da solo: sposta i punti in modo che i lati non si incrocino.");
        IT.put("insp.area.hint", "Trascina i paletti per spostare i punti \u00B7 doppio clic su un lato per aggiungerne uno \u00B7 seleziona un paletto e premi Canc per toglierlo (minimo 3).");
        IT.put("insp.area.delete", "Elimina area");
        IT.put("insp.areapoint", "PUNTO DELL'AREA");
        IT.put("insp.areapoint.title", "Punto %d di %d \u2014 %s");
        IT.put("insp.areapoint.delete", "Elimina punto");
        IT.put("insp.areapoint.back", "Torna all'area");
        IT.put("insp.areapoint.hint", "Un'area ha bisogno di almeno 3 punti.");
        IT.put("ctx.areas.deleteall", "Elimina tutte le aree");
        IT.put("areas.deleteall.confirm", "Eliminare tutte le %d aree?");
        IT.put("area.delete.confirm", "Eliminare \"%s\"?");
        IT.put("log.areas.deleted", "%d aree eliminate.");
        IT.put("log.areas.loaded", "%d aree caricate.");
        IT.put("log.area.created", "Area creata: %s (%d punti, %.0f m\u00B2).");
        IT.put("log.area.min3", "Un'area richiede almeno 3 punti: il punto non si pu\u00F2 togliere.");
        IT.put("log.area.pointdeleted", "Punto tolto da %s (ne restano %d).");
        IT.put("log.area.inserted", "Punto aggiunto a %s in posizione %d.");
        IT.put("kind.rail", "Ferrovia");
        IT.put("kind.light_rail", "Metropolitana leggera");
        IT.put("kind.narrow_gauge", "Scartamento ridotto");
        IT.put("tb.rail", "\uD83D\uDE86 Ferrovia");
        IT.put("tb.rail.tip", "Disegna ferrovie: clic per aggiungere punti (gli stessi comandi del Road Maker). "
                + "Le ferrovie sono un oggetto a parte con massicciata, traverse e due rotaie; dove attraversano una strada a terra si crea un passaggio a livello.");
        IT.put("status.help.rail", "Ferrovia: clic = aggiungi punto \u00B7 Rotella = curvatura \u00B7 Backspace = togli l'ultimo \u00B7 Invio = conferma ferrovia \u00B7 Esc = annulla \u00B7 Ctrl = senza aggancio");
        IT.put("log.rail.tool.on", "Ferrovia attiva: clicca sulla mappa per mettere i punti del binario.");
        IT.put("rail.default", "Ferrovia");
        IT.put("log.rail.created", "Ferrovia \"%s\" creata (%d punti).");
        IT.put("insp.rail", "FERROVIA");
        IT.put("insp.rail.width", "Larghezza massicciata (m)");
        IT.put("insp.rail.defaults.tip", "Ripristina larghezza e texture tipiche di questo tipo di ferrovia.");
        IT.put("insp.rail.xing.section", "PASSAGGI A LIVELLO");
        IT.put("insp.rail.xing", "Passaggi a livello con le strade");
        IT.put("insp.rail.xing.tip", "Attivo (predefinito): dove questa ferrovia attraversa una strada a terra, la strada passa sopra ai binari, "
                + "le sue linee si fermano e compaiono le linee di arresto. Disattivo: le linee delle strade attraversano i binari e basta.");
        IT.put("insp.rail.xing.hint", "Le strade sopra o sotto la ferrovia (ponti) non fanno mai un passaggio a livello.");
        IT.put("insp.rail.delete", "Elimina ferrovia");
        // Same %.0f, %d, %.3f layout as the English railway info.
        IT.put("insp.rail.info", "Lunghezza %.0f m \u00B7 %d punti \u00B7 scartamento %.3f m");
        IT.put("ctx.rails.import", "Importa le ferrovie dalla mappa\u2026");
        IT.put("ctx.areas.import", "Importa le aree dalla mappa\u2026");
        IT.put("log.areas.uptodate", "Tutte le tile hanno gi\u00E0 le loro aree.");
        IT.put("log.areas.queued", "Aree in coda per altre %d tile: partono quando finisce l'import in corso.");
        IT.put("log.areas.cancelled", "Import aree interrotto: %d aree aggiunte finora.");
        IT.put("log.areas.partial", "Aree importate: %d aggiunte, %d blocchi falliti. Usa \"Importa le aree dalla mappa\u2026\" sulla cartella Aree per ripetere.");
        IT.put("log.areas.done", "Aree importate: %d aree (%d minuscole scartate come rumore).");
        IT.put("log.areas.dups", "%d aree erano gi\u00E0 presenti e non sono state aggiunte di nuovo.");
        IT.put("log.areas.start", "Import aree da OpenStreetMap per %d tile\u2026");
        IT.put("log.areas.block", "Blocco d'import aree %s");
        IT.put("log.areas.blockerr", "Import aree: %s");
        IT.put("area.import.start", "Import aree da OpenStreetMap\u2026");
        IT.put("area.import.wait", "Import aree: in attesa di OpenStreetMap\u2026 %d s");
        IT.put("area.import.progress", "Import aree: blocco %d/%d \u00B7 %d aree finora \u00B7 %d s");
        IT.put("pick.areas", "Importa le aree automaticamente");
        IT.put("pick.areas.tip", "Scarica anche le aree (parchi, giardini, campi, parcheggi, boschi) da OpenStreetMap e le aggiunge come "
                + "Aree. I multipoligoni con buchi si importano pieni (il buco si ignora); indipendente da strade/ferrovie, con tile proprie.");
        IT.put("ctx.buildings.import", "Importa gli edifici dalla mappa\u2026");
        IT.put("log.buildings.uptodate", "Tutte le tile hanno gi\u00E0 i loro edifici.");
        IT.put("log.buildings.queued", "Edifici in coda per altre %d tile: partono quando finisce l'import in corso.");
        IT.put("log.buildings.cancelled", "Import edifici interrotto: %d edifici aggiunti finora.");
        IT.put("log.buildings.partial", "Edifici importati: %d aggiunti, %d blocchi falliti. Usa \"Importa gli edifici dalla mappa\u2026\" sulla cartella Edifici per ripetere.");
        IT.put("log.buildings.done", "Edifici importati: %d edifici.");
        IT.put("log.buildings.dups", "%d edifici erano gi\u00E0 presenti e non sono stati aggiunti di nuovo.");
        IT.put("log.buildings.start", "Import edifici da OpenStreetMap per %d tile\u2026");
        IT.put("log.buildings.block", "Blocco d'import edifici %s");
        IT.put("log.buildings.blockerr", "Import edifici: %s");
        IT.put("building.import.start", "Import edifici da OpenStreetMap\u2026");
        IT.put("building.import.wait", "Import edifici: in attesa di OpenStreetMap\u2026 %d s");
        IT.put("building.import.progress", "Import edifici: blocco %d/%d \u00B7 %d edifici finora \u00B7 %d s");
        IT.put("pick.buildings", "Importa gli edifici automaticamente");
        IT.put("pick.buildings.tip", "Scarica anche gli edifici da OpenStreetMap e li aggiunge come Edifici: senza altezza si assume 1 piano "
                + "(3\u20134 m a piano), con finestre piazzate automaticamente e una porta rivolta verso la strada pi\u00F9 vicina. Indipendente da strade/aree, con tile proprie.");
        IT.put("ctx.rails.deleteall", "Elimina tutte le ferrovie");
        IT.put("rails.deleteall.confirm", "Eliminare tutte le %d ferrovie?");
        IT.put("log.rails.deleted", "%d ferrovie eliminate.");
        IT.put("log.roads.deleted", "%d strade eliminate.");
        IT.put("log.rails.uptodate", "Tutte le tile hanno gi\u00E0 le loro ferrovie.");
        IT.put("log.rails.queued", "Ferrovie in coda per altre %d tile: partono quando finisce l'import in corso.");
        IT.put("log.rails.cancelled", "Import ferrovie interrotto: %d ferrovie aggiunte finora.");
        IT.put("log.rails.partial", "Ferrovie importate: %d aggiunte, %d blocchi falliti. Usa \"Importa le ferrovie dalla mappa\u2026\" sulla Base per ripetere.");
        // Four %d, in the same order as the English railway summary.
        IT.put("log.rails.done", "Ferrovie importate: %d ferrovie, %d punti, %d ponti (%d gallerie saltate).");
        IT.put("log.rails.dups", "%d ferrovie erano gi\u00E0 presenti e non sono state aggiunte di nuovo.");
        IT.put("rail.import.start", "Import ferrovie da OpenStreetMap\u2026");
        IT.put("rail.import.wait", "Import ferrovie: in attesa di OpenStreetMap\u2026 %d s");
        IT.put("rail.import.progress", "Import ferrovie: blocco %d/%d \u00B7 %d ferrovie finora \u00B7 %d s");
        IT.put("pick.rails", "Importa le ferrovie automaticamente");
        IT.put("pick.rails.tip", "Scarica anche le ferrovie (railway=rail, metropolitana leggera, scartamento ridotto; le gallerie si saltano) da OpenStreetMap. "
                + "Tram e metropolitana non si importano.");
        IT.put("view.rails", "\uD83D\uDE86 Ferrovie");
        IT.put("view.rails.tip", "Evidenzia solo le ferrovie (colore acceso, pi\u00F9 larghe), con la mappa attenuata.");
    }

    /**
     * Resolves a key to the current language's text and never returns null for a non-null key. The
     * order is the selected map, then EN, then the key itself. An unknown key such as "foo.bar"
     * comes back as "foo.bar", which makes untranslated keys visible on screen.
     */
    public static String t(String key) {
        // The language is read on every call, so a switch in VJLang shows up on the next lookup
        // without reloading anything. Only Lang.IT selects the Italian map, and any other value
        // reads EN.
        Map<String, String> m = VJLang.get() == VJLang.Lang.IT ? IT : EN;
        // HashMap.get returns null for an absent key. That null, not an empty string, is what
        // triggers the fallback.
        String v = m.get(key);
        // When Italian is selected and lacks the key, the English text is used. When English is
        // already selected, this repeats the same lookup.
        if (v == null) v = EN.get(key);
        // Returning the key keeps the result non-null when both maps miss.
        return v != null ? v : key;
    }

    /**
     * Looks up the template with t and formats it with the given arguments. f("log.saved") with no
     * arguments returns the text unchanged, and extra arguments are ignored.
     */
    public static String f(String key, Object... args) {
        try {
            // String.format without a Locale uses the JVM's default format locale, so decimal
            // separators follow the operating system rather than VJLang.
            return String.format(t(key), args);
        } catch (IllegalFormatException e) {
            // Missing arguments, wrong argument types and unknown conversions all throw subclasses
            // of IllegalFormatException. Each of them lands here and returns the unformatted
            // template instead of breaking the caller.
            return t(key);
        }
    }

    /** Name of a source, translated by id, or the source's own name. */
    public static String sourceName(MapSource s) {
        // For id "osm" this builds "src.osm.name". The id is used exactly as MapSource.id()
        // returns it.
        String k = "src." + s.id() + ".name";
        // Falls back to displayName unless both maps hold the key, even when English alone has it.
        return has(k) ? t(k) : s.displayName();
    }

    /** Note of a source, translated by id, or the source's own note. */
    public static String sourceNote(MapSource s) {
        // Same key scheme as sourceName, with the .note suffix.
        String k = "src." + s.id() + ".note";
        // The fallback is licenseNote, so a source without entries here still shows its own note.
        return has(k) ? t(k) : s.licenseNote();
    }

    /** Style name of a source, translated by id, or the source's own name. */
    public static String styleName(MapSource s) {
        // Style keys have no suffix: id "osm" becomes "style.osm".
        String k = "style." + s.id();
        // Without a style entry this returns displayName, which is the same text sourceName falls
        // back to.
        return has(k) ? t(k) : s.displayName();
    }

    /**
     * Package-private check used by the three source helpers. It answers true only when both
     * language maps define the key, which is stricter than t's own fallback.
     */
    static boolean has(String key) {
        // containsKey tests presence, not content. An entry that exists in both maps counts even
        // if its value is empty.
        return EN.containsKey(key) && IT.containsKey(key);
    }
}
