/*
 * Supplies the English and Italian texts of the 3D map editor. A static initializer calls put once
 * per key to fill two parallel hash maps, and callers read entries with t for plain text or with f
 * for templates that carry String.format placeholders. put is private and only that initializer
 * calls it, so both tables are complete before any lookup can run and are only read afterwards.
 * Keys are dotted strings grouped by a prefix per screen or panel, and some end in an upper-case
 * or numeric suffix so that one prefix can combine with a variable part. In every template here
 * the two translations carry the same placeholders in the same order, so one argument list formats
 * either language.
 */
package map3d;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

import ui.VJLang;

/**
 * Traduzioni dell'editor mappe 3D.
 * {@link #t(String)} legge la lingua globale di {@link VJLang}, cade sull'inglese
 * quando manca la chiave e restituisce la chiave stessa se manca anche in inglese.
 */
public final class Map3DLang {

    /**
     * Private and empty, so the class cannot be instantiated; every member is static and used
     * through the class name.
     */
    private Map3DLang() {}

    /**
     * English table, also read as the fallback for the chosen table. Both maps are declared above
     * the static initializer, and Java runs static initializers in source order, so they exist
     * when its first put runs; placed below the block, put would throw a NullPointerException.
     * Class initialization finishes before any thread can call t or f, so the filled maps are
     * visible to every caller without locking.
     */
    private static final Map<String, String> EN = new HashMap<>();
    /**
     * Italian table, chosen by t when VJLang reports Italian. put writes it together with the
     * English one, so the two key sets stay equal.
     */
    private static final Map<String, String> IT = new HashMap<>();

    /**
     * The table is chosen again on every call from VJLang.get(), so a language switch affects the
     * next lookup and nothing is cached here. Any result other than Lang.IT selects English.
     * Example: with Italian active, t("tb.save") gives "💾 Salva" and t("ts.ok") gives "OK", while
     * an unregistered key such as "wb.q.4" comes back as "wb.q.4". A null key is passed to
     * HashMap.get like any other and finds nothing, so t(null) returns null.
     */
    public static String t(String key) {
        Map<String, String> m = VJLang.get() == VJLang.Lang.IT ? Map3DLang.IT : EN;
        String v = m.get(key);
        // The second lookup always uses English, so when English is already the chosen table it
        // repeats the first lookup with the same result.
        if (v == null) v = Map3DLang.EN.get(key);
        // Returning the key instead of null lets callers use the result without a null check; a
        // missing translation shows as the raw dotted key instead.
        return v != null ? v : key;
    }

    /**
     * Looks the template up through t, so the same language choice and fallbacks apply, then fills
     * its placeholders from args. String.format ignores surplus arguments, so a caller may pass
     * more values than a template uses: f("ts.ok", 1) simply gives "OK".
     */
    public static String f(String key, Object... args) {
        try {
            // String.format(String, Object...) uses the JVM default format locale, not the VJLang
            // language, so grouping and decimal separators follow the system. For example, 12345
            // under %,d gives "12,345" in an English locale and "12.345" in an Italian one, and
            // %.1f of 2.25 gives "2.3" or "2,3" (half-up rounding).
            return String.format(t(key), args);
        } catch (IllegalFormatException e) {
            // IllegalFormatException covers both a missing argument and a type mismatch. For
            // example, f("outliner.objects.n") with no arguments, or with 3.0 for its %d, returns
            // the raw template "Objects (%d)" instead of throwing. t is called again here, so the
            // language is read a second time.
            return t(key);
        }
    }

    /**
     * Registers one key in both tables at once, so no key exists in only one language. A second
     * call with the same key overwrites both values with the later pair.
     */
    private static void put(String key, String en, String it) {
        EN.put(key, en);
        IT.put(key, it);
    }

    static {
        // --- nuovo progetto e lista dei recenti ---
        put("np.rendering.m3d", "🧊  3D Map (map editor)", "🧊  Mappa 3D (editor mappe)");
        // Entries without placeholders can be read with t. Passing them through f also works and
        // returns the same text, because a template with no % specifier ignores its arguments.
        put("np.m3d.hint", "No code, no .jvl files: a 3D editor to build maps.", "Niente codice, niente file .jvl: un editor 3D per costruire mappe.");
        put("np.m3d.base", "Base map:", "Base map:");
        put("np.m3d.base.hint", "What the map is built on.", "Su cosa e' costruita la mappa.");
        put("plugin.missing.title", "Extension required", "Estensione richiesta");
        put("plugin.missing.msg", "This is a 3D Map project. Enable the \"3D Map Creator\" extension (Extensions section) to open it.", "Questo e' un progetto Mappa 3D. Abilita l'estensione \"3D Map Creator\" (sezione Estensioni) per aprirlo.");
        // Takes one %s. f("recent.type", "Alps") gives "3D MAP · Alps" in English and "MAPPA 3D ·
        // Alps" in Italian.
        put("recent.type", "3D MAP · %s", "MAPPA 3D · %s");

        // --- base map engine ---
        put("base.null.name", "Null (air)", "Null (aria)");
        put("base.null.desc", "No terrain: empty space with a reference grid. Objects will float freely in the air.", "Nessun terreno: spazio vuoto con una griglia di riferimento. Gli oggetti staranno liberi nell'aria.");
        // Base names and descriptions come in pairs that share a middle part, such as
        // base.null.name and base.null.desc. A key built with an unregistered middle part is
        // returned unchanged by t.
        put("base.world-map.name", "World Map (import)", "World Map (importa)");
        put("base.world-map.desc", "A world built with World Map Creator (project folder or .vj export): roads, railways, areas, buildings and satellite ground, optimized for maps of 10+ km.", "Un mondo creato col World Map Creator (cartella del progetto o export .vj): strade, ferrovie, aree, edifici e terreno satellitare, ottimizzato per mappe da 10+ km.");
        put("np.m3d.source", "Source:", "Sorgente:");
        put("np.m3d.source.browse", "Browse…", "Sfoglia…");
        put("np.m3d.source.none", "Choose a World Map project folder or a .vj file",
                "Scegli la cartella di un progetto World Map o un file .vj");
        put("np.m3d.source.bad", "Not a World Map project (world.json) or .vj scene.",
                "Non e' un progetto World Map (world.json) ne' una scena .vj.");
        // The same text in both languages: a check mark, a space and the single %s argument, so
        // "world" gives "✓ world".
        put("np.m3d.source.ok", "✓ %s", "✓ %s");
        put("np.m3d.source.chooser", "World Map project folder or .vj file",
                "Cartella di un progetto World Map o file .vj");
        put("base.procedural.name", "Procedural terrain", "Terreno procedurale");
        put("base.procedural.desc", "Terrain generated from a seed: continent or continuous land, plains, hills and mountains, rivers from the peaks to the sea with tributaries and lakes, valleys or canyons, beaches, rocks and snow.", "Terreno generato da un seed: continente o terreno continuo, pianure, colline e montagne, fiumi dalle vette al mare con affluenti e laghi, valli o canyon, spiagge, rocce e neve.");
        put("np.m3d.terrain", "Terrain:", "Terreno:");
        put("np.m3d.terrain.config", "Configure terrain…", "Configura terreno…");
        // Four placeholders in fixed order: an integer seed for %d, two decimals for the %.1f
        // sizes, then a string for %s. For example, (42, 8.0, 2.5, "Continent") gives "Seed 42 ·
        // 8.0 km · max 2.5 km · Continent". A long seed also fits %d, but a double there makes f
        // return the unformatted template.
        put("np.m3d.terrain.summary", "Seed %d · %.1f km · max %.1f km · %s", "Seed %d · %.1f km · max %.1f km · %s");
        // The mode.* and carve.* suffixes are upper case. Map lookups are case-sensitive, so
        // "mode.continent" finds nothing and comes back as itself.
        put("mode.CONTINENT", "Continent", "Continente");
        put("mode.CONTINUOUS", "Continuous land", "Terreno continuo");
        put("carve.VALLEY", "Valleys", "Valli");
        put("carve.CANYON", "Canyons", "Canyon");

        // --- schermata di configurazione del terreno procedurale ---
        put("ts.title", "Procedural terrain", "Terreno procedurale");
        put("ts.preview", "PREVIEW", "ANTEPRIMA");
        put("ts.preview.busy", "Updating preview…", "Aggiornamento anteprima…");
        // Both heights go through %,d, which accepts only integer types such as int, long or
        // BigInteger. A float or double sends f to its fallback, and the literal template comes
        // back. Example: 1850 and 4000 give "Highest point 1,850 m (mountains up to 4,000 m
        // requested)…" under an English-style locale.
        put("ts.hint.low", "Highest point %,d m (mountains up to %,d m requested): the land is too small for such tall mountains with natural slopes. Increase the map size or the land coverage, or use continuous terrain.",
                "Punto piu' alto %,d m (montagne richieste fino a %,d m): la terra emersa e' troppo piccola per montagne cosi' alte con pendii naturali. Aumenta la grandezza o la terra emersa, oppure usa il terreno continuo.");
        put("ts.hint.nosnow", "No snow: no point reaches the snow line (%,d m).", "Niente neve: nessun punto raggiunge la quota neve (%,d m).");
        // "%.0f%%" prints the rounded share followed by a literal percent sign, so 37.6 becomes
        // "38% land". The six arguments are a decimal share, two integer heights and three counts.
        // For example, (37.6, -200, 2900, 4, 11, 3) gives "38% land · -200–2,900 m · rivers: 4 +
        // 11 tributaries · lakes: 3".
        put("ts.preview.stats", "%.0f%% land · %,d–%,d m · rivers: %d + %d tributaries · lakes: %d", "%.0f%% terra · %,d–%,d m · fiumi: %d + %d affluenti · laghi: %d");
        put("ts.preview.note", "The preview uses the same seed and simulation as the final terrain, at lower resolution.", "L'anteprima usa lo stesso seed e la stessa simulazione del terreno finale, a risoluzione piu' bassa.");
        put("ts.legend", "■ water  ■ sand  ■ grass  ■ rock  ■ snow", "■ acqua  ■ sabbia  ■ prato  ■ roccia  ■ neve");

        put("ts.sec.general", "GENERAL", "GENERALE");
        put("ts.seed", "Seed", "Seed");
        put("ts.seed.random", "🎲 Random", "🎲 Casuale");
        put("ts.size", "Size (km)", "Grandezza (km)");
        put("ts.maxh", "Max height (km)", "Altezza massima (km)");
        put("ts.res", "Resolution", "Risoluzione");
        // Takes two integer cell counts and the metres per cell as a decimal. A 10 km side at 1024
        // cells, passed as (1024, 1024, 10000.0 / 1024), gives "1024 × 1024 (9.8 m per cell)",
        // because 9.765625 rounds half-up to one decimal.
        put("ts.res.v", "%d × %d (%.1f m per cell)", "%d × %d (%.1f m per cella)");
        // The memory figure is written into the text in both languages and is not a placeholder,
        // so it follows no setting.
        put("ts.res.mem", "4096 needs ~450 MB of memory while generating.", "4096 richiede ~450 MB di memoria durante la generazione.");

        put("ts.sec.water", "WATER", "ACQUA");
        put("ts.water", "Water (sea, lakes, rivers)", "Acqua (mare, laghi, fiumi)");
        put("ts.waterlevel", "Water level (m)", "Livello acqua (m)");

        put("ts.sec.shape", "SHAPE", "FORMA");
        put("ts.mode", "Type", "Tipo");
        put("ts.land", "Land coverage (%)", "Terra emersa (%)");
        put("ts.coast", "Coast roughness", "Frastagliatura costa");
        put("ts.ocean", "Sea depth (m)", "Profondita' mare (m)");

        put("ts.sec.plains", "PLAINS", "PIANURE");
        put("ts.sec.hills", "HILLS", "COLLINE");
        put("ts.sec.mountains", "MOUNTAINS", "MONTAGNE");
        put("ts.enabled", "Enabled", "Attive");
        put("ts.coverage", "Coverage (%)", "Copertura (%)");
        put("ts.hmin", "Height min (m)", "Altezza min (m)");
        put("ts.hmax", "Height max (m)", "Altezza max (m)");
        put("ts.hmin.water", "Height min above water (m)", "Altezza min sopra l'acqua (m)");
        put("ts.hmax.water", "Height max above water (m)", "Altezza max sopra l'acqua (m)");
        put("ts.smin", "Size min (km)", "Grandezza min (km)");
        put("ts.smax", "Size max (km)", "Grandezza max (km)");
        put("ts.rugged", "Ruggedness", "Asperita'");

        put("ts.sec.erosion", "EROSION", "EROSIONE");
        put("ts.erosion", "Natural erosion", "Erosione naturale");
        put("ts.erosion.str", "Strength", "Intensita'");

        put("ts.sec.rivers", "RIVERS AND LAKES", "FIUMI E LAGHI");
        put("ts.rivers", "Rivers (from the peaks to the sea)", "Fiumi (dalle vette al mare)");
        put("ts.rivercount", "Main rivers", "Fiumi principali");
        put("ts.tributaries", "Tributaries", "Affluenti");
        put("ts.tribdensity", "Tributary density", "Densita' affluenti");
        put("ts.rwmin", "River width min (m)", "Larghezza fiume min (m)");
        put("ts.rwmax", "River width max (m)", "Larghezza fiume max (m)");
        put("ts.lakes", "Lakes", "Laghi");
        put("ts.lakemin", "Lake min area (km²)", "Area minima lago (km²)");
        put("ts.carve", "Carve into the terrain", "Scava nel terreno");
        put("ts.carvestyle", "Style", "Stile");
        put("ts.carvedepth", "Max carve depth (m)", "Profondita' massima (m)");
        put("ts.steep", "Wall steepness", "Ripidita' pareti");

        put("ts.sec.materials", "TERRAIN TYPES", "TIPI DI TERRENO");
        put("ts.beaches", "Beaches", "Spiagge");
        put("ts.beachw", "Beach width (m)", "Larghezza spiaggia (m)");
        put("ts.beachh", "Beach max height (m)", "Quota max spiaggia (m)");
        put("ts.beachs", "Beach max slope (°)", "Pendenza max spiaggia (°)");
        put("ts.rocks", "Rocks on steep slopes", "Roccia sui pendii ripidi");
        put("ts.rockslope", "Rock from slope (°)", "Roccia oltre (°)");
        put("ts.snow", "Snow", "Neve");
        put("ts.snowalt", "Snow from altitude (m)", "Neve sopra quota (m)");
        put("ts.snowslope", "Snow max slope (°)", "Pendenza max neve (°)");
        put("ts.peaks", "Rocky peaks", "Vette rocciose");
        put("ts.peakalt", "Peaks from altitude (m)", "Vette sopra quota (m)");

        put("ts.defaults", "Reset defaults", "Ripristina predefiniti");
        put("ts.cancel", "Cancel", "Annulla");
        put("ts.ok", "OK", "OK");
        put("ts.generate", "Generate", "Genera");

        // --- generazione del terreno ---
        put("tg.title", "Generating terrain", "Generazione del terreno");
        put("tg.loading", "Loading terrain", "Caricamento del terreno");
        // The tg.stage.* labels are fixed text without placeholders; timing figures go through the
        // separate tg.elapsed and tg.remaining templates.
        put("tg.stage.relief", "Relief: plains, hills, mountains…", "Rilievo: pianure, colline, montagne…");
        put("tg.stage.erosion", "Natural erosion…", "Erosione naturale…");
        put("tg.stage.hydrology", "Hydrology: lakes and drainage…", "Idrologia: laghi e drenaggio…");
        put("tg.stage.rivers", "Rivers, valleys and canyons…", "Fiumi, valli e canyon…");
        put("tg.stage.water", "Sea and lakes…", "Mare e laghi…");
        put("tg.stage.materials", "Terrain types: beaches, rocks, snow…", "Tipi di terreno: spiagge, rocce, neve…");
        put("tg.stage.done", "Done", "Fatto");
        put("tg.stage.save", "Saving…", "Salvataggio…");
        put("tg.stage.load", "Reading terrain…", "Lettura del terreno…");
        // %.0f rounds half-up to a whole number, so 12.5 seconds prints "13 s" and 0.4 prints "0
        // s". The value must be a float, double or BigDecimal; an int sends f to its fallback,
        // which returns the raw "%.0f s".
        put("tg.elapsed", "%.0f s", "%.0f s");
        put("tg.cancel", "Cancel", "Annulla");
        put("tg.cancelling", "Cancelling…", "Annullamento…");
        put("tg.remaining", "about %.0f s left", "circa %.0f s rimanenti");
        put("tg.cancelled", "Terrain generation cancelled.", "Generazione del terreno annullata.");
        // %s accepts any object, and a null prints as "null". A type mismatch therefore cannot
        // trigger the fallback in f here; only a missing argument can.
        put("tg.err", "Terrain generation failed: %s", "Generazione del terreno non riuscita: %s");
        put("tg.mem", "Not enough memory for this resolution: choose a lower one.", "Memoria insufficiente per questa risoluzione: scegline una piu' bassa.");
        // Takes eight placeholders: width and height in km (%.1f), lowest and highest height
        // (%,d), river, tributary and lake counts (%d), then seconds (%.1f). For example, (8.0,
        // 8.0, -350, 2980, 5, 14, 2, 6.27) gives "Terrain ready: 8.0 × 8.0 km, -350–2,980 m,
        // rivers: 5 + 14 tributaries, lakes: 2 (6.3 s)".
        put("tg.ready", "Terrain ready: %.1f × %.1f km, %,d–%,d m, rivers: %d + %d tributaries, lakes: %d (%.1f s)",
                "Terreno pronto: %.1f × %.1f km, %,d–%,d m, fiumi: %d + %d affluenti, laghi: %d (%.1f s)");
        put("pt.section", "PROCEDURAL TERRAIN", "TERRENO PROCEDURALE");
        put("pt.seed", "Seed", "Seed");
        put("pt.size", "Size", "Dimensioni");
        put("pt.heights", "Heights", "Quote");
        put("pt.content", "Content", "Contenuto");
        // Takes the same three counts as tg.ready, but here the land share comes last as %.0f%%,
        // so 41.2 prints "41% land".
        put("pt.content.v", "rivers: %d + %d tributaries · lakes: %d · %.0f%% land", "fiumi: %d + %d affluenti · laghi: %d · %.0f%% terra");
        put("pt.res", "Resolution", "Risoluzione");
        put("pt.edit", "Edit parameters and regenerate…", "Modifica parametri e rigenera…");
        put("pt.newseed", "🎲 New seed and regenerate", "🎲 Nuovo seed e rigenera");
        put("pt.newseed.confirm", "Regenerate the terrain with a new random seed?", "Rigenerare il terreno con un nuovo seed casuale?");
        put("pt.section.view", "DISPLAY", "VISUALIZZAZIONE");
        put("pt.quality", "Detail", "Dettaglio");
        put("pt.water", "Show water", "Mostra acqua");
        // The final %s follows "MB" with no space, so any separator must be part of the string
        // passed in. %.0f takes the megabytes as a decimal, so 83.5 prints "84".
        put("pt.stats", "Visible: %d blocks · %,d triangles · %.0f MB%s", "Visibili: %d blocchi · %,d triangoli · %.0f MB%s");
        put("pt.frame.all", "Frame whole terrain", "Inquadra tutto il terreno");
        put("pt.frame.close", "Close view of the highest mountain", "Vista ravvicinata della montagna piu' alta");
        put("pt.size.v", "%.1f × %.1f km", "%.1f × %.1f km");
        // The first two placeholders match pt.heights.v.dry, and the water height comes last. One
        // argument list such as (-120, 3450, 0) therefore serves both templates: the dry form
        // drops the third value and gives "-120 … 3,450 m".
        put("pt.heights.v", "%,d … %,d m · water %,d m", "%,d … %,d m · acqua %,d m");
        put("pt.heights.v.dry", "%,d … %,d m", "%,d … %,d m");
        put("pt.res.v", "%d × %d (%.1f m per cell)", "%d × %d (%.1f m per cella)");
        put("pt.none", "The terrain has not been generated yet.", "Il terreno non e' ancora stato generato.");
        put("pt.generate", "⛰ Generate terrain", "⛰ Genera terreno");
        // Ends in a %s slot that takes any string. Passing f("pt.stats.pending", 3) with 5 and 12
        // before it would give "Detail levels: 5 · 12 in cache · ⏳ 3 blocks being built".
        put("pt.stats.levels", "Detail levels: %d · %d in cache · %s", "Livelli di dettaglio: %d · %d in cache · %s");
        put("pt.stats.pending", "⏳ %d blocks being built", "⏳ %d blocchi in costruzione");
        put("pt.stats.ready", "all ready", "tutto pronto");
        // \n is a Java newline escape, so the message holds a question line followed by a line
        // describing what gets deleted; the folder name is literal text.
        put("pt.toair.confirm", "Remove the procedural terrain and go back to Null (air)?\nThe generated terrain (terrain/ folder) is deleted; the parameters are kept for later.",
                "Rimuovere il terreno procedurale e tornare a Null (aria)?\nIl terreno generato (cartella terrain/) viene eliminato; i parametri restano per dopo.");
        put("pt.replace.confirm", "Replace the current base with a procedural terrain?\nThe current base is removed from the project.",
                "Sostituire la base attuale con un terreno procedurale?\nLa base attuale viene rimossa dal progetto.");
        // Takes one decimal of megabytes. Nothing here converts from bytes, so the value passed
        // must already be in MB.
        put("pt.saved", "Terrain saved in terrain/ (%.1f MB).", "Terreno salvato in terrain/ (%.1f MB).");
        put("pt.loaded", "Terrain loaded from terrain/ (%.1f s).", "Terreno caricato da terrain/ (%.1f s).");
        put("pt.outdated", "The parameters changed since the last generation: regenerating the terrain.",
                "I parametri sono cambiati dall'ultima generazione: rigenero il terreno.");
        put("pt.busy", "Please wait: the terrain is being generated.", "Attendi: il terreno e' in generazione.");
        // As in pt.stats, the trailing %s follows the triangle count directly with no separator.
        put("status.terrain", "Terrain: %d blocks · %,d tris%s", "Terreno: %d blocchi · %,d triangoli%s");
        put("pt.toproc", "Use a procedural terrain…", "Usa un terreno procedurale…");
        // The text is identical in both tables, so switching language returns the same string.
        put("frame.title", "VisualJava — 3D Map Creator", "VisualJava — 3D Map Creator");

        // --- toolbar ---
        put("tb.back", "← Projects", "← Progetti");
        put("tb.speed", "Fly speed", "Velocita' volo");
        // The speed range and the Shift multiplier are written into both translations. If those
        // limits change, this tip has to be edited by hand in both languages.
        put("tb.speed.tip", "Camera speed with WASD / Q E, from 1 to 5000 km/h (Shift: 4x faster)", "Velocita' della camera con WASD / Q E, da 1 a 5000 km/h (Shift: 4 volte piu' veloce)");
        put("tb.back.tip", "Close the editor and go back to the project list", "Chiudi l'editor e torna alla lista progetti");
        put("tb.save", "💾 Save", "💾 Salva");
        put("tb.save.tip", "Save the map (Ctrl+S)", "Salva la mappa (Ctrl+S)");
        put("tb.grid", "▦ Grid", "▦ Griglia");
        put("tb.grid.tip", "Show / hide the reference grid (G)", "Mostra / nascondi la griglia di riferimento (G)");
        put("tb.axes", "✛ Axes", "✛ Assi");
        put("tb.axes.tip", "Show / hide the X/Y/Z axes", "Mostra / nascondi gli assi X/Y/Z");
        put("tb.reset", "⟲ Reset camera", "⟲ Reset camera");
        // Tooltip keys are the label key plus ".tip", as in tb.reset and tb.reset.tip. If a tip
        // key is built this way for a label that has no tip entry, t returns the built key itself.
        put("tb.reset.tip", "Back to the default view on the origin (Home)", "Torna alla vista iniziale sull'origine (Home)");
        put("tb.top", "⬆ Top view", "⬆ Vista dall'alto");
        put("tb.top.tip", "Look straight down (T)", "Guarda dritto verso il basso (T)");
        put("tb.focus", "◎ Origin", "◎ Origine");
        put("tb.focus.tip", "Center the view on the origin keeping the angle (F)", "Centra la vista sull'origine mantenendo l'angolo (F)");

        // --- outliner (elenco oggetti della mappa) ---
        put("outliner.title", "MAP", "MAPPA");
        put("outliner.base", "Base: %s", "Base: %s");
        // Has the zero written into the text and takes no arguments, while outliner.objects.n
        // takes the count. Reading the .n key through t instead of f leaves a literal "%d" in the
        // result.
        put("outliner.objects", "Objects (0)", "Oggetti (0)");
        put("outliner.objects.n", "Objects (%d)", "Oggetti (%d)");
        put("outliner.objects.tip", "Objects of the map: click to select, Shift+click for several, right click for the menu.",
                "Oggetti della mappa: clic per selezionare, Shift+clic per piu' oggetti, tasto destro per il menu.");

        // --- oggetti della mappa ---
        put("obj.kind.BOX", "Cube", "Cubo");
        // The obj.kind.* suffixes are upper-case names, and seven are registered, from BOX to
        // BASE_PART. Any other suffix comes back from t as the full key, for example
        // "obj.kind.CONE".
        put("obj.kind.SPHERE", "Sphere", "Sfera");
        put("obj.kind.PYRAMID", "Pyramid", "Piramide");
        put("obj.kind.RAMP", "Ramp", "Rampa");
        put("obj.kind.MODEL", "Imported model", "Modello importato");
        put("obj.kind.GROUP", "Group", "Gruppo");
        put("obj.kind.BASE_PART", "Part of the base", "Parte della base");
        put("obj.new", "＋ New object", "＋ Nuovo oggetto");
        put("obj.new.tip", "Create a cube, sphere, pyramid or ramp in front of the camera", "Crea un cubo, una sfera, una piramide o una rampa davanti alla camera");
        put("obj.import", "Import model…", "Importa modello…");
        put("obj.import.tip", "Import a 3D model (.glb, .gltf, .obj): it is copied into the project", "Importa un modello 3D (.glb, .gltf, .obj): viene copiato nel progetto");
        put("obj.import.filter", "3D models (.glb, .gltf, .obj)", "Modelli 3D (.glb, .gltf, .obj)");
        put("obj.import.bad", "Unsupported format: use .glb, .gltf or .obj.", "Formato non supportato: usa .glb, .gltf o .obj.");
        put("obj.import.busy", "Importing %s…", "Importazione di %s…");
        put("obj.import.fail", "the model could not be read", "il modello non si puo' leggere");
        put("obj.import.err", "Import failed: %s", "Importazione non riuscita: %s");
        // Takes one string, then three decimals for the size. For example, ("tree", 1.25, 4.0,
        // 1.25) gives: Model "tree" imported (1.3 × 4.0 × 1.3 m).
        put("obj.import.ok", "Model \"%s\" imported (%.1f × %.1f × %.1f m).", "Modello \"%s\" importato (%.1f × %.1f × %.1f m).");
        put("obj.duplicate", "Duplicate", "Duplica");
        put("obj.copy", "Copy", "Copia");
        put("obj.paste", "Paste", "Incolla");
        put("obj.delete", "Delete", "Elimina");
        put("obj.undo", "↶ Undo", "↶ Annulla");
        put("obj.redo", "↷ Redo", "↷ Ripeti");
        put("obj.rename", "Rename…", "Rinomina…");
        put("obj.rename.msg", "New name:", "Nuovo nome:");
        put("obj.frame", "Frame in view (F)", "Inquadra (F)");
        put("obj.up", "Move up in the list", "Sposta su nell'elenco");
        put("obj.down", "Move down in the list", "Sposta giu' nell'elenco");
        // There is no plural handling. The English text reads "object(s)" for any count, and the
        // Italian always uses the plural.
        put("obj.log.copied", "%d object(s) copied.", "%d oggetti copiati.");
        // The count comes first, then the group name inside literal double quotes. Swapping the
        // argument order gives %d a String, and f then returns the bare template.
        put("obj.log.merged", "%d objects merged into \"%s\".", "%d oggetti uniti in \"%s\".");
        put("key.delete", "Delete key", "Tasto Canc");

        // --- strumenti di modifica ---
        put("tools.title", "TOOLS", "STRUMENTI");
        put("tools.objects", "OBJECTS", "OGGETTI");
        put("tools.hint", "Click an object to select it · Shift+click: more objects · drag on empty space: box select",
                "Clic su un oggetto per selezionarlo · Shift+clic: piu' oggetti · trascina sul vuoto: selezione a riquadro");
        put("tools.selected", "%d selected · F: frame · Ctrl+D duplicate · Canc delete", "%d selezionati · F: inquadra · Ctrl+D duplica · Canc elimina");
        put("tool.select", "Select", "Seleziona");
        put("tool.select.tip", "Select objects (1)", "Seleziona oggetti (1)");
        put("tool.move", "Move", "Muovi");
        // "0.5 m" and "0,5 m" are fixed text in each translation and are not affected by the
        // locale that f uses.
        put("tool.move.tip", "Move along the 3 axes (2): drag an arrow, the square (horizontal plane) or the object itself. Ctrl = steps of 0.5 m",
                "Muovi sui 3 assi (2): trascina una freccia, il quadratino (piano orizzontale) o l'oggetto stesso. Ctrl = passi da 0,5 m");
        put("tool.rotate", "Rotate", "Ruota");
        put("tool.rotate.tip", "Rotate around the pivot (3): drag a ring. Ctrl = steps of 15°", "Ruota attorno al pivot (3): trascina un anello. Ctrl = passi da 15°");
        put("tool.scale", "Scale", "Scala");
        put("tool.scale.tip", "Scale (4): drag a face (one axis, the opposite face stays still) or a corner (proportional). Alt = from the center, Ctrl = steps",
                "Scala (4): trascina una faccia (un asse, la faccia opposta resta ferma) o un angolo (proporzionale). Alt = dal centro, Ctrl = a scatti");
        put("tool.local", "Local axes (single object)", "Assi locali (oggetto singolo)");
        put("tool.local.tip", "Move and rotate along the object's own axes instead of the world axes", "Muovi e ruota lungo gli assi dell'oggetto invece che del mondo");

        // --- terreno modificabile ---
        put("tool.terrain", "Terrain", "Terreno");
        put("tool.terrain.tip", "Shape the terrain with brushes (5): raise, lower, add, remove, smooth, flatten, paint, water",
                "Modella il terreno coi pennelli (5): alza, abbassa, aggiungi, rimuovi, smussa, spiana, dipingi, acqua");
        put("tool.terrain.none", "There is no terrain to edit: generate a procedural terrain or create an editable terrain from the Base inspector.",
                "Non c'e' un terreno da modificare: genera un terreno procedurale o crea un terreno modificabile dall'inspector della Base.");
        put("tl.section", "EDITABLE TERRAIN", "TERRENO MODIFICABILE");
        put("tl.tip", "A terrain like the procedural one (same materials and water) to shape with the Terrain tool brushes.",
                "Un terreno come quello procedurale (stessi materiali e acqua) da modellare coi pennelli dello strumento Terreno.");
        put("tl.create", "Create editable terrain…", "Crea terreno modificabile…");
        put("tl.delete", "Delete terrain", "Elimina terreno");
        put("tl.delete.confirm", "Delete the editable terrain? The terrain/ folder is deleted.", "Eliminare il terreno modificabile? La cartella terrain/ viene eliminata.");
        put("tl.size", "Size (km)", "Grandezza (km)");
        put("tl.res", "Resolution (cells per side)", "Risoluzione (celle per lato)");
        put("tl.start", "Start with", "Si parte da");
        put("tl.start.empty", "Empty (add terrain with the brush)", "Vuoto (aggiungi terreno col pennello)");
        put("tl.start.flat", "Flat ground at height 0", "Pianura a quota 0");
        // Takes two decimals of km, then two integer cell counts. For example, (2.0, 2.0, 512,
        // 512) gives "Editable terrain created: 2.0 × 2.0 km, 512 × 512 cells."
        put("tl.created", "Editable terrain created: %.1f × %.1f km, %d × %d cells.", "Terreno modificabile creato: %.1f × %.1f km, %d × %d celle.");
        put("tl.regen.confirm", "The terrain was modified with the brushes: regenerating it loses those changes. Continue?",
                "Il terreno e' stato modificato coi pennelli: rigenerandolo le modifiche si perdono. Continuare?");

        put("tb2.section", "TERRAIN BRUSH", "PENNELLO TERRENO");
        // The tb2.tool.* labels, their .tip variants and the tb2.hint.* entries each use the same
        // eight upper-case names, RAISE through WATER, so one name completes all three keys.
        put("tb2.tool.RAISE", "⬆ Raise", "⬆ Alza");
        put("tb2.tool.LOWER", "⬇ Lower", "⬇ Abbassa");
        put("tb2.tool.ADD", "＋ Add", "＋ Aggiungi");
        put("tb2.tool.REMOVE", "－ Remove", "－ Rimuovi");
        put("tb2.tool.SMOOTH", "≈ Smooth", "≈ Smussa");
        put("tb2.tool.FLATTEN", "▭ Flatten", "▭ Spiana");
        put("tb2.tool.PAINT", "🖌 Paint", "🖌 Dipingi");
        put("tb2.tool.WATER", "💧 Water", "💧 Acqua");
        put("tb2.tool.RAISE.tip", "Raises the terrain while you hold the mouse (Shift: lowers)", "Alza il terreno finche' tieni premuto (Shift: abbassa)");
        put("tb2.tool.LOWER.tip", "Lowers the terrain while you hold the mouse (Shift: raises)", "Abbassa il terreno finche' tieni premuto (Shift: alza)");
        put("tb2.tool.ADD.tip", "Adds terrain with the shape of the brush: dome (sphere), plateau (cylinder) or block (cube). Shift: removes",
                "Aggiunge terreno con la forma del pennello: cupola (sfera), altopiano (cilindro) o blocco (cubo). Shift: rimuove");
        put("tb2.tool.REMOVE.tip", "Removes the terrain (holes, cliffs, islands). Shift: adds", "Rimuove il terreno (buchi, scogliere, isole). Shift: aggiunge");
        put("tb2.tool.SMOOTH.tip", "Smooths bumps and steps", "Smussa gobbe e gradini");
        put("tb2.tool.FLATTEN.tip", "Flattens to the height of the point where you started", "Spiana alla quota del punto da cui sei partito");
        put("tb2.tool.PAINT.tip", "Paints the terrain type (grass, forest, rock, snow...)", "Dipinge il tipo di terreno (erba, bosco, roccia, neve...)");
        put("tb2.tool.WATER.tip", "Puts water only in the painted area, at the height of the clicked point + depth. Shift: removes water",
                "Mette l'acqua solo nell'area dipinta, alla quota del punto cliccato + profondita'. Shift: toglie l'acqua");

        put("tb2.shape", "SHAPE", "FORMA");
        // There are three shape suffixes, SPHERE, CYLINDER and CUBE; the ADD tooltip names the
        // same three shapes as dome, plateau and block.
        put("tb2.shape.SPHERE", "● Sphere", "● Sfera");
        put("tb2.shape.CYLINDER", "◉ Cylinder", "◉ Cilindro");
        put("tb2.shape.CUBE", "■ Cube", "■ Cubo");

        put("tb2.params", "PARAMETERS", "PARAMETRI");
        put("tb2.size", "Size (radius)", "Dimensione (raggio)");
        put("tb2.height", "Height (m)", "Altezza (m)");
        put("tb2.depth", "Water depth (m)", "Profondita' acqua (m)");
        put("tb2.intensity", "Intensity", "Intensita'");
        put("tb2.softness", "Edge softness", "Morbidezza bordo");
        put("tb2.rotation", "Rotation", "Rotazione");

        put("tb2.types", "TERRAIN TYPE", "TIPO DI TERRENO");
        put("tb2.type", "Type", "Tipo");
        put("tb2.auto", "Automatic terrain types while shaping", "Tipi di terreno automatici mentre modelli");
        put("tb2.auto.tip", "Like the generation: rock on steep slopes, snow up high, mud under water…",
                "Come nella generazione: roccia sui pendii ripidi, neve in quota, fango sott'acqua…");
        // tb2.type.* holds thirteen entries, AUTO followed by twelve terrain types; a name outside
        // these comes back as the full key.
        put("tb2.type.AUTO", "Automatic (like the generation)", "Automatico (come la generazione)");
        put("tb2.type.GRASS", "Grass", "Erba");
        put("tb2.type.FOREST", "Forest", "Bosco");
        put("tb2.type.MEADOW", "Alpine meadow", "Prato alpino");
        put("tb2.type.DIRT", "Dirt", "Terra");
        put("tb2.type.ROCK", "Rock", "Roccia");
        put("tb2.type.DARK_ROCK", "Dark rock", "Roccia scura");
        put("tb2.type.SCREE", "Scree", "Ghiaione");
        put("tb2.type.SNOW", "Snow", "Neve");
        put("tb2.type.SAND", "Sand", "Sabbia");
        put("tb2.type.WET_SAND", "Wet sand", "Sabbia bagnata");
        put("tb2.type.MUD", "Mud", "Fango");
        put("tb2.type.GRAVEL", "Gravel", "Ghiaia");

        put("tb2.hint.RAISE", "Hold the left button and move over the terrain. Speed grows with the brush size.",
                "Tieni premuto il tasto sinistro e passa sul terreno. La velocita' cresce con la dimensione del pennello.");
        put("tb2.hint.LOWER", "Hold the left button and move over the terrain.", "Tieni premuto il tasto sinistro e passa sul terreno.");
        put("tb2.hint.ADD", "Click where to start: the shape is added from that height, tall as Height. Where there is no terrain it is added on the plane of that height.",
                "Clicca dove partire: la forma si aggiunge da quella quota, alta quanto l'Altezza. Dove non c'e' terreno si aggiunge sul piano di quella quota.");
        put("tb2.hint.REMOVE", "Removes the terrain inside the brush: through the hole you see the sky.",
                "Toglie il terreno dentro il pennello: dal buco si vede il cielo.");
        put("tb2.hint.SMOOTH", "Pass several times over sharp areas.", "Passa piu' volte sulle zone spigolose.");
        put("tb2.hint.FLATTEN", "The height is taken from the point where you press the button.", "La quota si prende dal punto dove premi il tasto.");
        put("tb2.hint.PAINT", "Choose the type below; Intensity = how fast the color covers.",
                "Scegli il tipo qui sotto; Intensita' = quanto in fretta il colore copre.");
        put("tb2.hint.WATER", "The water stays exactly in the painted area, at the height of the first clicked point + depth.",
                "L'acqua resta esattamente nell'area dipinta, alla quota del primo punto cliccato + profondita'.");
        put("tb2.keys", "Shift: opposite tool  ·  [ and ]: smaller / bigger  ·  Ctrl+Z / Ctrl+Y: undo / redo terrain  ·  Ctrl+S saves the terrain too",
                "Shift: strumento opposto  ·  [ e ]: piu' piccolo / piu' grande  ·  Ctrl+Z / Ctrl+Y: annulla / ripeti sul terreno  ·  Ctrl+S salva anche il terreno");
        put("tool.merge", "Merge", "Unisci");
        put("tool.merge.tip", "Group 2 or more selected objects into one object (Ctrl+G)", "Raggruppa 2 o piu' oggetti selezionati in un unico oggetto (Ctrl+G)");
        put("tool.unmerge", "Unmerge", "Separa");
        put("tool.unmerge.tip", "Split the selected group back into its original objects (Ctrl+Shift+G)", "Riporta il gruppo selezionato agli oggetti originali (Ctrl+Shift+G)");

        // --- inspector dell'oggetto selezionato ---
        put("oi.section.object", "OBJECT", "OGGETTO");
        put("oi.section.transform", "TRANSFORM", "TRASFORMAZIONE");
        put("oi.section.material", "MATERIAL", "MATERIALE");
        put("oi.section.texture", "TEXTURE", "TEXTURE");
        put("oi.name", "Name", "Nome");
        put("oi.type", "Type", "Tipo");
        // oi.children and oi.multi each take a single %d count, with the plural noun fixed in the
        // text.
        put("oi.children", "%d objects", "%d oggetti");
        put("oi.visible", "Visible", "Visibile");
        put("oi.pos", "Position (m)", "Posizione (m)");
        put("oi.rot", "Rotation (°)", "Rotazione (°)");
        put("oi.scale", "Scale", "Scala");
        put("oi.size", "Size (m)", "Dimensioni (m)");
        put("oi.rot.reset", "Reset rotation", "Azzera rotazione");
        put("oi.scale.uniform", "Uniform scale", "Scala uniforme");
        put("oi.scale.uniform.tip", "Same scale on the 3 axes (average)", "Stessa scala sui 3 assi (media)");
        put("oi.multi", "%d objects selected", "%d oggetti selezionati");
        put("oi.multi.tip", "Move, rotate and scale them together with the tools; material and texture below apply to all.",
                "Muovili, ruotali e scalali insieme con gli strumenti; materiale e texture qui sotto valgono per tutti.");
        put("oi.group.material", "A group keeps the materials of its objects: unmerge it to change them.",
                "Un gruppo mantiene i materiali dei suoi oggetti: separalo per cambiarli.");
        put("oi.override", "Use this material", "Usa questo materiale");
        put("oi.override.tip", "Replace the original materials of the model with color, transparency, reflection, brightness and texture below",
                "Sostituisce i materiali originali del modello con colore, trasparenza, riflessione, luminosita' e texture qui sotto");
        put("oi.override.off", "The model uses its own materials.", "Il modello usa i suoi materiali.");
        put("oi.color", "Color", "Colore");
        put("oi.transparency", "Transparency", "Trasparenza");
        put("oi.reflection", "Reflection", "Riflessione");
        put("oi.brightness", "Brightness", "Luminosita'");
        put("oi.tex.none", "No texture", "Nessuna texture");
        put("oi.tex.pick", "Choose image…", "Scegli immagine…");
        put("oi.tex.clear", "Remove", "Rimuovi");
        put("oi.tex.filter", "Images (.png, .jpg, .bmp, .gif, .tga)", "Immagini (.png, .jpg, .bmp, .gif, .tga)");
        put("oi.tex.mode", "Mode", "Modalita'");
        put("oi.tex.mode.STRETCH", "Stretched on each face", "Stirata su ogni faccia");
        put("oi.tex.mode.REPEAT", "Repeated N times", "Ripetuta N volte");
        put("oi.tex.mode.WORLD", "Repeated every N meters", "Ripetuta ogni N metri");
        put("oi.tex.repeat", "Repeats X / Y", "Ripetizioni X / Y");
        put("oi.tex.tile", "Tile size (m)", "Grandezza ripetizione (m)");
        put("oi.tex.offset", "Offset X / Y", "Spostamento X / Y");
        put("oi.tex.rotation", "Rotation", "Rotazione");
        put("oi.tex.pivot", "Pivot X / Y", "Pivot X / Y");
        put("oi.tex.flipX", "Mirror X", "Specchia X");
        put("oi.tex.flipY", "Mirror Y", "Specchia Y");
        put("oi.tex.reset", "Reset texture settings", "Ripristina impostazioni texture");
        put("oi.part.reattach", "Put back into the base", "Rimetti nella base");
        put("oi.part.reattach.tip", "The object disappears and the base draws this part again where it was",
                "L'oggetto sparisce e la base ridisegna questa parte dov'era");
        put("oi.part.tip", "Part of the World Map base: it became an object when you selected it. If you deselect it without changes it goes back into the base.",
                "Parte della base World Map: e' diventata un oggetto quando l'hai selezionata. Se la deselezioni senza modificarla torna nella base.");

        // nomi dei pezzi della base
        put("part.building", "Building", "Edificio");
        put("part.window", "Window", "Finestra");
        put("part.door", "Door", "Porta");
        put("part.road", "Road", "Strada");
        put("part.rail", "Railway", "Ferrovia");
        // Takes one %s, and the part.area.* entries are lower-case nouns that fit it. For example,
        // f("part.area", t("part.area.GRASS")) would give "Area (grass)" in English and "Area
        // (erba)" in Italian.
        put("part.area", "Area (%s)", "Area (%s)");
        put("part.area.CONCRETE", "concrete", "cemento");
        put("part.area.STONES", "gravel", "ghiaia");
        put("part.area.PARKING", "parking", "parcheggio");
        put("part.area.WHEAT", "field", "campo");
        put("part.area.DIRT", "plowed", "arato");
        put("part.area.GRASS", "grass", "erba");
        put("part.area.WATER", "water", "acqua");

        // --- inspector della posizione della base ---
        put("bt.section", "BASE POSITION", "POSIZIONE DELLA BASE");
        put("bt.rot", "Rotation Y (°)", "Rotazione Y (°)");
        put("bt.scale", "Scale", "Scala");
        put("bt.reset", "Reset base position", "Ripristina posizione della base");
        put("bt.tip", "Click the ground of the base (or the Base item in the tree) to select it and use Move / Rotate / Scale on it.",
                "Clicca il terreno della base (o la voce Base nell'albero) per selezionarla e usare Muovi / Ruota / Scala.");

        // --- inspector della mappa ---
        put("insp.title", "INSPECTOR", "INSPECTOR");
        put("insp.map", "MAP", "MAPPA");
        put("insp.name", "Name", "Nome");
        put("insp.base", "Base map", "Base map");
        put("insp.view", "VIEW", "VISTA");
        put("insp.grid.visible", "Show grid", "Mostra griglia");
        put("insp.grid.size", "Grid cell (m)", "Cella griglia (m)");
        put("insp.grid.cells", "Grid extent (cells)", "Estensione griglia (celle)");
        put("insp.axes.visible", "Show axes", "Mostra assi");
        put("insp.sky", "Sky color", "Colore cielo");
        put("insp.sky.pick", "Choose…", "Scegli…");
        put("insp.sky.reset", "Default", "Predefinito");
        put("insp.camera", "CAMERA", "CAMERA");
        put("insp.cam.pos", "Position", "Posizione");
        put("insp.cam.target", "Looking at", "Guarda verso");
        put("insp.axes.tip", "Axes: X = red, Y = green (up), Z = blue. 1 unit = 1 meter.", "Assi: X = rosso, Y = verde (su), Z = blu. 1 unita' = 1 metro.");
        put("insp.base.title", "BASE MAP", "BASE MAP");
        put("insp.base.type", "Type", "Tipo");
        put("insp.base.locked", "The base is chosen when the project is created.", "La base si sceglie alla creazione del progetto.");

        // --- editor della base World Map ---
        put("wb.loading", "Loading base…", "Caricamento base…");
        put("wb.importing", "Importing \"%s\" into the project…", "Importo \"%s\" nel progetto…");
        put("wb.imported", "Base imported (%s).", "Base importata (%s).");
        put("wb.opening", "Reading the world…", "Lettura del mondo…");
        put("wb.indexing", "Spatial index…", "Indice spaziale…");
        // Takes seven arguments: three counts with %,d, width and height with %.1f, the cell count
        // with %,d and the seconds with %.1f. For example, (12840, 3310, 975, 11.46, 9.0, 1600,
        // 4.2) gives "Base ready: 12,840 buildings · 3,310 roads · 975 areas · 11.5 × 9.0 km ·
        // 1,600 cells (4.2 s)".
        put("wb.ready", "Base ready: %,d buildings · %,d roads · %,d areas · %.1f × %.1f km · %,d cells (%.1f s)",
                "Base pronta: %,d edifici · %,d strade · %,d aree · %.1f × %.1f km · %,d celle (%.1f s)");
        put("wb.err", "Could not load the base: %s", "Impossibile caricare la base: %s");
        put("wb.missing", "The base files are missing (base/ folder). Use \"Reimport\" or \"Change base\".",
                "Mancano i file della base (cartella base/). Usa \"Reimporta\" o \"Cambia base\".");
        put("wb.section.info", "WORLD MAP BASE", "BASE WORLD MAP");
        put("wb.name", "World", "Mondo");
        put("wb.source", "Source", "Sorgente");
        put("wb.importedAt", "Imported", "Importata");
        put("wb.content", "Content", "Contenuto");
        put("wb.content.v", "%,d buildings · %,d roads · %,d areas", "%,d edifici · %,d strade · %,d aree");
        put("wb.size", "Size", "Dimensioni");
        // Uses two decimals, unlike the one decimal of pt.size.v, so 11.456 prints "11.46".
        put("wb.size.v", "%.2f × %.2f km", "%.2f × %.2f km");
        put("wb.origin", "Origin", "Origine");
        put("wb.section.ground", "GROUND", "TERRENO");
        put("wb.ground.show", "Show satellite / map ground", "Mostra terreno satellitare / mappa");
        put("wb.ground.style", "Style", "Stile");
        put("wb.ground.detail", "Ground detail", "Dettaglio terreno");
        put("wb.ground.detail.tip", "Lower = sharper ground but more tiles to download.",
                "Piu' basso = terreno piu' nitido ma piu' tile da scaricare.");
        put("wb.ground.none", "This base has no geographic origin: a plain ground is used.",
                "Questa base non ha un'origine geografica: si usa un terreno a tinta unita.");
        put("wb.section.lod", "OPTIMIZATION (LEVELS OF DETAIL)", "OTTIMIZZAZIONE (LIVELLI DI DETTAGLIO)");
        put("wb.quality", "Quality", "Qualita'");
        // Quality labels are keyed by the numbers 0 to 3, plus the separate wb.q.custom. A key
        // built from a number outside that range, such as "wb.q.5", comes back unchanged.
        put("wb.q.0", "Low (slow PCs)", "Bassa (PC lenti)");
        put("wb.q.1", "Medium", "Media");
        put("wb.q.2", "High", "Alta");
        put("wb.q.3", "Ultra (no far limit)", "Ultra (nessun limite)");
        put("wb.q.custom", "Custom", "Personalizzata");
        put("wb.lod.detail", "Full detail up to (m)", "Dettaglio pieno fino a (m)");
        put("wb.lod.mid", "Simplified up to (m)", "Semplificato fino a (m)");
        put("wb.lod.far", "Far blocks up to (m)", "Blocchi lontani fino a (m)");
        // The distances and the 800 m block size are written into both translations, so they
        // follow no setting.
        put("wb.lod.tip", "Within the first distance everything is drawn like in World Map Creator (textures, junctions, markings, doors and windows). Then cells become light colored meshes with simplified footprints, and 800 m blocks far away. 0 = far blocks always visible. Geometry is built in the background, nearest first.",
                "Entro la prima distanza tutto e' disegnato come nel World Map Creator (texture, incroci, segnaletica, porte e finestre). Poi le celle diventano mesh leggere a colori con impronte semplificate, e da lontano blocchi da 800 m. 0 = blocchi lontani sempre visibili. La geometria si costruisce in sottofondo, prima la piu' vicina.");
        put("wb.show.buildings", "Show buildings", "Mostra edifici");
        put("wb.section.stats", "LIVE STATS", "STATISTICHE");
        put("wb.stats.cells", "Cells: %d full · %d simplified · %d far blocks", "Celle: %d piene · %d semplificate · %d blocchi lontani");
        put("wb.stats.tris", "Triangles drawn: %,d", "Triangoli a schermo: %,d");
        // Takes %.0f megabytes, then two %d cache counts inside the parentheses; 63.5 prints as
        // "64".
        put("wb.stats.mem", "Geometry in memory: %.0f MB (%d + %d cells cached)", "Geometria in memoria: %.0f MB (%d + %d celle in cache)");
        put("wb.stats.pending", "Building: %d", "In costruzione: %d");
        put("wb.stats.ready", "All visible geometry is ready.", "Tutta la geometria visibile e' pronta.");
        put("wb.frame.all", "Frame whole base", "Inquadra tutta la base");
        put("wb.frame.city", "Street view at center", "Vista ravvicinata al centro");
        put("wb.reimport", "Reimport from source", "Reimporta dalla sorgente");
        // The \n comes before %s, so the missing source path sits on its own line.
        put("wb.reimport.missing", "The original source no longer exists:\n%s", "La sorgente originale non esiste piu':\n%s");
        put("wb.change", "Change base…", "Cambia base…");
        put("wb.import.air", "Import a World Map base…", "Importa una base World Map…");
        put("wb.toair", "Back to Null (air)", "Torna a Null (aria)");
        put("wb.change.confirm", "Replace the current base with \"%s\"?\nThe base is copied into the project (base/ folder).",
                "Sostituire la base attuale con \"%s\"?\nLa base viene copiata nel progetto (cartella base/).");
        put("wb.toair.confirm", "Remove the World Map base and go back to Null (air)?\nThe copy in the base/ folder is deleted.",
                "Rimuovere la base World Map e tornare a Null (aria)?\nLa copia nella cartella base/ viene eliminata.");
        put("wb.busy", "Wait until the base has finished loading.", "Aspetta che la base finisca di caricarsi.");
        // Takes three %d cell counts, the triangles with %,d, and a trailing %s that follows them
        // with no separator.
        put("status.base", "Base: %d full · %d simplified · %d far · %,d tris%s",
                "Base: %d piene · %d semplificate · %d lontane · %,d triangoli%s");

        // --- help bar ---
        put("status.help", "Left click: select (Shift: more)  ·  1-4: tools  ·  Right-drag: look around  ·  WASD: fly  ·  Q/E: down/up  ·  Shift: faster  ·  Middle-drag: pan  ·  Wheel: zoom  ·  F: frame  ·  G: grid",
                "Sinistro: seleziona (Shift: piu' oggetti)  ·  1-4: strumenti  ·  Destro+trascina: guardati intorno  ·  WASD: vola  ·  Q/E: giu'/su  ·  Shift: piu' veloce  ·  Centrale: sposta  ·  Rotella: zoom  ·  F: inquadra  ·  G: griglia");
        // Takes four %.1f values: three camera coordinates and the distance. For example, (0.0,
        // 12.34, -5.0, 40.0) gives "Camera  x 0.0  y 12.3  z -5.0   ·   distance 40.0 m", with the
        // multiple spaces kept.
        put("status.cam", "Camera  x %.1f  y %.1f  z %.1f   ·   distance %.1f m", "Camera  x %.1f  y %.1f  z %.1f   ·   distanza %.1f m");

        // --- log ---
        put("log.opened", "3D map opened: %s  ·  base: %s", "Mappa 3D aperta: %s  ·  base: %s");
        put("log.saved", "Map saved.", "Mappa salvata.");
        // log.save.err and log.load.err wrap an error text in one %s, like tg.err and wb.err.
        put("log.save.err", "Save failed: %s", "Salvataggio non riuscito: %s");
        put("log.load.err", "Could not read the map: %s", "Impossibile leggere la mappa: %s");

        // The close.* entries give a title, a question and three answer labels. close.cancel has
        // the same text as tg.cancel and ts.cancel but its own key, so each can change on its own.
        put("close.title", "Unsaved changes", "Modifiche non salvate");
        put("close.msg", "Save the changes to this map before closing?", "Salvare le modifiche alla mappa prima di chiudere?");
        put("close.save", "Save", "Salva");
        put("close.discard", "Don't save", "Non salvare");
        put("close.cancel", "Cancel", "Annulla");
    }
}
