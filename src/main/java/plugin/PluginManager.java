/*
 * Manages plugins kept as folders under a per-user root. It lists them, reads their metadata from
 * the leading comment lines of jvl/codice.jvl, and keeps an on/off flag per id in Preferences. It
 * installs plugins from a folder, a zip or a URL, creates blank ones, deletes them and copies them
 * into projects. Every install path copies into a new uniquely named folder and then calls
 * readPlugin on that destination, so the returned PluginInfo describes what was actually written.
 * The enabled flag is stored outside the plugin folder, keyed by id, which is why delete also
 * removes the flag.
 */
package plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ui.VJLang;

/**
 * Gestisce i plugin installati in ~/.visualjava/plugins/.
 *
 * Struttura di un plugin:
 *   <id>/jvl/codice.jvl          — classi JVL (con intestazione @name/@description/@version)
 *   <id>/resources/ico.png       — icona opzionale
 *
 * L'on/off è memorizzato nelle Preferences, con chiave per id.
 */
public final class PluginManager {

    /**
     * Keys take the form prefix plus id, for example "plugin.enabled.world-map-creator", so two
     * folders with the same name share one flag.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(PluginManager.class);
    private static final String ENABLED_KEY_PREFIX = "plugin.enabled.";

    /** Listener chiamato quando lo stato di un plugin cambia (id, enabled). */
    public static BiConsumer<String, Boolean> onEnabledChanged;

    /** ID dei plugin ufficiali noti. */
    public static final String MINECRAFT_DEV_PLUGIN_ID  = "minecraft-development";
    public static final String WORLD_MAP_PLUGIN_ID      = "world-map-creator";
    public static final String MAP_3D_PLUGIN_ID         = "3d-map-creator";

    private PluginManager() {}

    /** Cartella radice dei plugin (creata se mancante). */
    public static File pluginsRoot() {
        // Called by nearly every method, so the root is recreated whenever it has gone missing.
        // The mkdirs result is ignored; if creation fails, listFiles later returns null.
        File dir = new File(System.getProperty("user.home"), ".visualjava" + File.separator + "plugins");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** Elenca tutti i plugin installati (anche non validi, segnati come tali). */
    public static List<PluginInfo> listPlugins() {
        List<PluginInfo> out = new ArrayList<>();
        File root = pluginsRoot();
        // Only subdirectories count as plugins; loose files in the root are ignored.
        File[] children = root.listFiles(File::isDirectory);
        if (children == null) return out;
        // The sort ignores case, so "alpha" comes before "Beta" even though 'B' < 'a' in plain
        // String order.
        Arrays.sort(children, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File folder : children) out.add(readPlugin(folder));
        return out;
    }

    /** Legge i metadati di un plugin dalla sua cartella. */
    public static PluginInfo readPlugin(File folder) {
        // Defaults are filled in before any check, so an invalid plugin still carries its id, a
        // display name equal to the folder name, the translated "no description" text and an empty
        // version.
        PluginInfo info = new PluginInfo();
        info.id = folder.getName();
        info.folder = folder;
        info.name = folder.getName();
        info.description = VJLang.t("plugin.desc.none");
        info.version = "";
        info.enabled = isEnabled(info.id);

        File jvlDir = new File(folder, "jvl");
        File codice = new File(jvlDir, "codice.jvl");
        info.jvlFile = codice;
        File resDir = new File(folder, "resources");
        File icon = new File(resDir, "ico.png");
        // Left null when the icon is absent; callers must check for null before loading it.
        info.iconFile = icon.exists() ? icon : null;

        // A plugin without codice.jvl is reported as invalid rather than skipped, so it still
        // shows up in listPlugins.
        if (!codice.exists()) {
            info.valid = false;
            info.errorMessage = VJLang.t("plugin.err.missing.jvl");
            return info;
        }
        try {
            // Validity depends only on the header being readable; no tag is required, so a file
            // with no header comments is still valid.
            parseHeader(codice, info);
            info.valid = true;
        } catch (IOException e) {
            info.valid = false;
            info.errorMessage = VJLang.t("plugin.err.read") + e.getMessage();
        }
        return info;
    }

    /** Estrae @name/@description/@version dalle prime righe di commento del file .jvl. */
    private static void parseHeader(File codice, PluginInfo info) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(codice), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                String t = line.trim();
                if (t.isEmpty()) continue;
                // The header is the leading run of comment lines. Blank lines are skipped, and the
                // first line that is not a comment ends the scan.
                if (!t.startsWith("//")) break;
                String body = t.substring(2).trim();
                // Each substring offset equals its tag's length: 6 for "@name:", 13 for
                // "@description:", 9 for "@version:". For example, "// @version: 1.0" yields
                // "1.0". Any other comment line stops parsing, so these tags must come first. A
                // repeated tag overwrites the earlier value.
                if (body.startsWith("@name:"))            info.name = body.substring(6).trim();
                else if (body.startsWith("@description:")) info.description = body.substring(13).trim();
                else if (body.startsWith("@version:"))   info.version = body.substring(9).trim();
                else break;
            }
        }
        // An empty "@name:" falls back to the folder id.
        if (info.name == null || info.name.isEmpty()) info.name = info.id;
    }

    // ── on/off ────────────────────────────────────────────────────────────────

    public static boolean isEnabled(String pluginId) {
        // A plugin whose flag was never stored counts as disabled.
        return PREFS.getBoolean(ENABLED_KEY_PREFIX + pluginId, false);
    }

    public static void setEnabled(String pluginId, boolean enabled) {
        PREFS.putBoolean(ENABLED_KEY_PREFIX + pluginId, enabled);
        // The listener runs synchronously after the value is stored, and it fires even when the
        // value has not changed.
        if (onEnabledChanged != null) onEnabledChanged.accept(pluginId, enabled);
    }

    /** True se il plugin ufficiale per lo sviluppo Minecraft è installato e abilitato. */
    public static boolean isMinecraftDevActive() {
        // Active means three things: the folder exists, codice.jvl exists so readPlugin marks it
        // valid, and the stored flag is true.
        File folder = new File(pluginsRoot(), MINECRAFT_DEV_PLUGIN_ID);
        if (!folder.isDirectory()) return false;
        PluginInfo info = readPlugin(folder);
        return info.valid && isEnabled(info.id);
    }

    /** True se il plugin World Map Creator è installato e abilitato. */
    public static boolean isWorldMapCreatorActive() {
        File folder = new File(pluginsRoot(), WORLD_MAP_PLUGIN_ID);
        if (!folder.isDirectory()) return false;
        PluginInfo info = readPlugin(folder);
        return info.valid && isEnabled(info.id);
    }

    /** True se il plugin 3D Map Creator è installato e abilitato. */
    public static boolean isMap3DCreatorActive() {
        File folder = new File(pluginsRoot(), MAP_3D_PLUGIN_ID);
        if (!folder.isDirectory()) return false;
        PluginInfo info = readPlugin(folder);
        return info.valid && isEnabled(info.id);
    }

    // ── installazione da zip o cartella ───────────────────────────────────────

    /**
     * Installa un plugin da un file (.zip) o una cartella già estratta.
     * Restituisce le info del plugin installato.
     * Lancia IOException se non è un plugin VisualJava valido.
     */
    public static PluginInfo install(File source) throws IOException {
        if (source == null || !source.exists())
            throw new IOException(VJLang.t("plugin.err.notfound"));

        if (source.isDirectory()) {
            return installFromFolder(source);
        }
        // The extension check ignores case, so "Pack.ZIP" is accepted. Any other file type is
        // rejected.
        if (source.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
            return installFromZip(source);
        }
        throw new IOException(VJLang.t("plugin.err.badformat"));
    }

    /** Scarica un plugin da URL remoto e lo installa. */
    public static PluginInfo installFromUrl(String urlStr, String suggestedId) throws IOException {
        // The temporary directory is removed in the finally block whether the download or the
        // install succeeds or fails.
        File tmpDir = Files.createTempDirectory("vj_plugin_dl_").toFile();
        try {
            String name = (suggestedId != null && !suggestedId.isBlank()) ? suggestedId : "plugin";
            // The sanitized name becomes the zip file name, and installFromZip derives the plugin
            // id from it. For example, "My Plugin" becomes "My_Plugin.zip" and then id
            // "My_Plugin".
            name = name.replaceAll("[^a-zA-Z0-9_\\-]", "_") + ".zip";
            File tmpFile = new File(tmpDir, name);
            URL url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            // Timeouts are in milliseconds: 8 seconds to connect and 15 seconds between reads.
            conn.setConnectTimeout(8_000);
            conn.setReadTimeout(15_000);
            try (InputStream in = conn.getInputStream()) {
                Files.copy(in, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The ".zip" suffix added above is what makes install take the zip path.
            return install(tmpFile);
        } finally {
            deleteRecursive(tmpDir);
        }
    }

    // ── helpers install ───────────────────────────────────────────────────────

    private static PluginInfo installFromFolder(File source) throws IOException {
        // Verifica: deve contenere jvl/codice.jvl
        File codice = new File(source, "jvl" + File.separator + "codice.jvl");
        // The layout is validated before anything is copied, so a rejected folder leaves the
        // plugins root untouched.
        if (!codice.exists()) throw new IOException(VJLang.t("plugin.err.folder.nojvl"));

        String id = uniqueId(source.getName());
        File dest = new File(pluginsRoot(), id);
        copyRecursive(source.toPath(), dest.toPath());
        return readPlugin(dest);
    }

    /**
     * The id comes from the zip file name, not from any folder inside the archive.
     */
    private static PluginInfo installFromZip(File zipFile) throws IOException {
        // Estrazione temporanea
        String baseName = zipFile.getName().replaceAll("(?i)\\.zip$", "");
        File tmp = Files.createTempDirectory("vj_plugin_").toFile();
        try {
            unzip(zipFile, tmp);

            // Cerca la cartella radice del plugin (potrebbe essere direttamente tmp o una sottocartella)
            File rootCandidate = tmp;
            File[] top = tmp.listFiles();
            // When the archive holds a single top-level directory and no jvl folder at its top,
            // that directory is treated as the plugin root. For example, an archive containing
            // "myplug/jvl/codice.jvl" is installed from tmp/myplug.
            if (top != null && top.length == 1 && top[0].isDirectory()
                    && !new File(tmp, "jvl").exists()) {
                rootCandidate = top[0];
            }
            File codice = new File(rootCandidate, "jvl" + File.separator + "codice.jvl");
            if (!codice.exists())
                throw new IOException(VJLang.t("plugin.err.zip.nojvl"));

            String id = uniqueId(baseName);
            File dest = new File(pluginsRoot(), id);
            copyRecursive(rootCandidate.toPath(), dest.toPath());
            return readPlugin(dest);
        } finally {
            // The extraction directory is deleted even when validation throws.
            deleteRecursive(tmp);
        }
    }

    /**
     * Characters other than ASCII letters, digits, '_' and '-' become '_', and an empty result
     * becomes "plugin". Then "_1", "_2" and so on are appended until no folder with that name
     * exists. For example, if "map" and "map_1" exist, the result is "map_2".
     */
    private static String uniqueId(String baseName) {
        // Normalizza il nome per uso come directory
        String base = baseName.replaceAll("[^a-zA-Z0-9_\\-]", "_");
        if (base.isEmpty()) base = "plugin";
        String id = base;
        int i = 1;
        while (new File(pluginsRoot(), id).exists()) id = base + "_" + (i++);
        return id;
    }

    // ── crea nuovo plugin vuoto ───────────────────────────────────────────────

    /** Crea un nuovo plugin vuoto con struttura di base e codice di esempio. */
    public static PluginInfo createBlank(String name) throws IOException {
        // Only the folder id is sanitized; the name is written unchanged into the @name line and
        // the println literal.
        String id = uniqueId(name);
        File dest = new File(pluginsRoot(), id);
        new File(dest, "jvl").mkdirs();
        new File(dest, "resources").mkdirs();

        File codice = new File(dest, "jvl" + File.separator + "codice.jvl");
        try (PrintWriter w = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(codice), "UTF-8"))) {
            w.println("// @name: " + name);
            w.println("// @description: Descrivi qui cosa fa il tuo plugin.");
            w.println("// @version: 1.0");
            w.println();
            w.println("public class Plugin {");
            w.println("    public static void onEnable() {");
            w.println("        System.out.println(\"" + name + " abilitato!\");");
            w.println("    }");
            w.println("}");
        }
        // Re-reading the new folder parses the header just written, so the returned name is the
        // given name.
        return readPlugin(dest);
    }

    // ── elimina plugin ────────────────────────────────────────────────────────

    public static void delete(String pluginId) throws IOException {
        File dir = new File(pluginsRoot(), pluginId);
        // The folder and the stored flag are removed together, so a later plugin with the same id
        // starts out disabled.
        deleteRecursive(dir);
        PREFS.remove(ENABLED_KEY_PREFIX + pluginId);
    }

    // ── crea copia in una cartella progetto ───────────────────────────────────

    /** Copia il plugin <pluginId> nella cartella <destDir> del progetto. */
    public static void copyInto(String pluginId, File destDir) throws IOException {
        File src = new File(pluginsRoot(), pluginId);
        if (!src.exists()) throw new IOException(VJLang.t("plugin.err.plugin.notfound") + pluginId);
        // The plugin's contents land directly in destDir, not in a subfolder, and same-named files
        // there are overwritten.
        copyRecursive(src.toPath(), destDir.toPath());
    }

    // ── I/O helpers ───────────────────────────────────────────────────────────

    private static void copyRecursive(Path src, Path dst) throws IOException {
        // The walk includes src itself, whose relative path is empty, so dst is created first. An
        // IOException from a single entry escapes wrapped in a RuntimeException, not as a checked
        // IOException.
        Files.walk(src).forEach(p -> {
            try {
                Path rel  = src.relativize(p);
                Path target = dst.resolve(rel.toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    // Parent directories are created before each file copy.
                    Files.createDirectories(target.getParent());
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static void unzip(File zipFile, File destDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entries whose canonical path falls outside destDir are skipped silently rather
                // than failing the whole extraction.
                File outFile = new File(destDir, entry.getName());
                // Evita zip-slip (path traversal)
                if (!outFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)
                        && !outFile.getCanonicalPath().equals(destDir.getCanonicalPath()))
                    continue;
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    // Parents are created here because archives may omit directory entries.
                    outFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        // The stream yields only the current entry's bytes, up to its end.
                        zis.transferTo(fos);
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * Children are deleted before their parent because File.delete only removes empty directories.
     * Failed deletions are ignored.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteRecursive(c);
        f.delete();
    }
}
