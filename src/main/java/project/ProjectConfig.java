/*
 * Reads a project's project.yml with a small line-based parser and holds the resulting settings,
 * using defaults for keys that are missing. load stores top-level "key: value" pairs in a map and
 * handles the indented rendering and minecraft blocks on their own. It then checks the required
 * keys and, for ordinary projects, that the main source file exists, recording any problem in
 * errorMessage instead of throwing. otherKeys lets code that rewrites the file keep entries it
 * does not write, and getMainFile searches several source folders for the main class.
 */
package project;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import ui.VJLang;

/**
 * Representa o project.yml de um projeto VisualJava.
 */
public class ProjectConfig {

    private String  project;
    private String  version;
    private String  author;
    private String  description;
    private String  mainClass;
    /**
     * These defaults stay in place when load finds no value, or when project.yml is missing and
     * load returns early.
     */
    private String  renderingType = "2d";
    private String  mode          = "code";
    private String  javaVersion   = "17";
    // Caminho para a JDK específica deste projeto.
    private String  javaHome      = null;
    /**
     * Set to true only by load, once every check for the project type has passed.
     */
    private boolean valid        = false;
    private String  errorMessage = null;

    // Project type
    private String projectType = "game"; // "game", "minecraft-plugin", "minecraft-mod", "world-map", "map-3d"
    /**
     * Replaced only by an indented api line in the minecraft block, lower-cased.
     */
    private String mcApi       = "paper";
    private String mcVersion   = "1.21.8";

    /**
     * Never returns null and does not throw on read errors; problems go into errorMessage with
     * valid left false. A missing file yields a config holding only defaults.
     */
    public static ProjectConfig load(File projectRoot) {
        ProjectConfig cfg = new ProjectConfig();
        File yml = new File(projectRoot, "project.yml");

        if (!yml.exists()) {
            cfg.errorMessage = "project.yml not found";
            return cfg;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(yml))) {
            Map<String, String> values = new LinkedHashMap<>();
            String line;
            // Indented lines under "rendering:" / "minecraft:" belong to that block.
            boolean inRendering = false;
            boolean inMinecraft = false;

            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;

                // A block header opens its block and closes the other, so at most one block is
                // active at a time.
                if (trimmed.equals("rendering:")) {
                    inRendering = true;
                    inMinecraft = false;
                    continue;
                }
                if (trimmed.equals("minecraft:")) {
                    inMinecraft = true;
                    inRendering = false;
                    continue;
                }

                // Only the first type line in the rendering block is taken, so "  type: 3D" gives
                // "3d"; the block closes right after it, and later indented lines fall through to
                // the top-level map.
                if (inRendering && trimmed.startsWith("type:")) {
                    cfg.renderingType = trimmed.substring("type:".length()).trim().toLowerCase();
                    inRendering = false;
                    continue;
                }

                // In the minecraft block only api and version are read and other indented keys are
                // dropped; keeping these lines out of the map stops the Minecraft version from
                // replacing the project's top-level version.
                if (inMinecraft && (line.startsWith(" ") || line.startsWith("\t"))) {
                    int c = trimmed.indexOf(':');
                    if (c > 0) {
                        String k = trimmed.substring(0, c).trim();
                        String v = trimmed.substring(c + 1).trim();
                        if (k.equals("api"))     cfg.mcApi     = v.toLowerCase();
                        if (k.equals("version")) cfg.mcVersion = v;
                    }
                    continue;
                }

                // An unindented line closes any open block and is then parsed as a top-level key
                // below.
                if (inRendering && !line.startsWith(" ") && !line.startsWith("\t")) inRendering = false;
                if (inMinecraft && !line.startsWith(" ") && !line.startsWith("\t")) inMinecraft = false;

                // A key needs at least one character before the colon, and a repeated key keeps
                // its last value; indented lines under unknown blocks are also stored by their
                // trimmed key.
                int colon = trimmed.indexOf(':');
                if (colon > 0) {
                    String key   = trimmed.substring(0, colon).trim();
                    String value = trimmed.substring(colon + 1).trim();
                    values.put(key, value);
                }
            }

            cfg.project     = values.get("project");
            cfg.version     = values.getOrDefault("version", "1.0");
            cfg.author      = values.getOrDefault("author", "unknown");
            cfg.description = values.getOrDefault("description", "");
            cfg.mainClass   = values.get("main");
            // Lower-cased so isBlockMode can compare against "blocks" exactly.
            cfg.mode        = values.getOrDefault("mode", "code").toLowerCase();
            cfg.javaVersion = values.getOrDefault("java_version", "17");
            // Left null when java_home is absent.
            cfg.javaHome    = values.getOrDefault("java_home", null);
            cfg.projectType = values.getOrDefault("type", "game").toLowerCase();

            // World-map and Map-3D projects don't need project.yml:main
            if ("world-map".equals(cfg.projectType) || "map-3d".equals(cfg.projectType)) {
                if (cfg.project == null || cfg.project.isEmpty()) {
                    cfg.errorMessage = "project.yml: missing 'project'";
                } else {
                    cfg.valid = true;
                }
                return cfg;
            }

            // Validate
            if (cfg.project == null || cfg.project.isEmpty()) {
                cfg.errorMessage = "project.yml: missing 'project'";
                return cfg;
            }
            if (cfg.mainClass == null || cfg.mainClass.isEmpty()) {
                cfg.errorMessage = "project.yml: missing 'main'";
                return cfg;
            }

            // For example main "com.game.Main" requires com/game/Main.java or com/game/Main.jvl
            // directly under the project root.
            String mainPath = cfg.mainClass.replace('.', File.separatorChar);
            boolean found = new File(projectRoot, mainPath + ".java").exists()
                         || new File(projectRoot, mainPath + ".jvl").exists();
            if (!found) {
                cfg.errorMessage = "main class not found: " + mainPath;
                return cfg;
            }

            cfg.valid = true;

        } catch (IOException ex) {
            cfg.errorMessage = "Error reading project.yml: " + ex.getMessage();
        }

        return cfg;
    }

    /**
     * Decided from the project type and main class alone: world-map and map-3d projects are always
     * valid, and others need a non-blank main class.
     */
    public boolean isValid() {
        // World-map and Map-3D don't need mainClass
        if (isWorldMap() || isMap3D()) return true;
        return mainClass != null && !mainClass.trim().isEmpty();
    }
    /**
     * Matches isValid: null whenever isValid is true, otherwise the missing-main message.
     */
    public String getErrorMessage() {
        if (isWorldMap() || isMap3D()) return null;
        if (mainClass == null || mainClass.trim().isEmpty())
            return "main class not specified in project.yml";
        return null;
    }

    public String  getProject()       { return project; }
    public String  getVersion()       { return version; }
    public String  getAuthor()        { return author; }
    public String  getDescription()   { return description; }
    public String  getMainClass()     { return mainClass; }
    public String  getRenderingType() { return renderingType; }
    /**
     * Only the exact value "blocks" selects block mode.
     */
    public boolean isBlockMode()      { return "blocks".equals(mode); }
    public String  getJavaVersion()   { return javaVersion; }
    public String  getJavaHome()      { return javaHome; }

    public String  getProjectType()   { return projectType; }
    public boolean isMinecraftPlugin() { return "minecraft-plugin".equals(projectType); }
    public boolean isMinecraftMod()    { return "minecraft-mod".equals(projectType); }
    /**
     * True for either Minecraft project type, plugin or mod.
     */
    public boolean isMinecraft()       { return isMinecraftPlugin() || isMinecraftMod(); }
    public boolean isWorldMap()        { return "world-map".equals(projectType); }
    public boolean isMap3D()           { return "map-3d".equals(projectType); }
    /** API do projeto (minecraft.api); padrão "paper". */
    public String  getMcApi()         { return mcApi; }
    /** Versão do Minecraft (minecraft.version). */
    public String  getMcVersion()     { return mcVersion; }

    /**
     * The top-level entries of project.yml, each with its indented lines, whose key is not one of
     * the given ones. A settings dialog that rewrites the file appends them, so the keys it does
     * not edit (type, minecraft:, description, plugins: ...) are kept.
     */
    public static String otherKeys(File yml, String... written) {
        StringBuilder sb = new StringBuilder();
        boolean keep = false;
        try {
            // Platform charset, as the dialogs' PrintWriter writes it.
            for (String line : new String(Files.readAllBytes(yml.toPath())).split("\\R")) {
                // Blank lines are left out of the result.
                if (line.trim().isEmpty()) continue;
                // A line with no indentation and no leading '-' starts a new entry and decides
                // whether it and the indented lines after it are kept; with written = project,
                // main, the lines "main: app.Main", "minecraft:" and "  api: paper" keep only the
                // last two.
                if (!line.startsWith(" ") && !line.startsWith("\t") && !line.startsWith("-")) {
                    int c = line.indexOf(':');
                    // A line without a colon uses its whole trimmed text as the key.
                    keep = !Arrays.asList(written).contains(c > 0 ? line.substring(0, c).trim() : line.trim());
                }
                // Kept lines end with the platform line separator; lines before the first
                // top-level entry are dropped, since keep starts false.
                if (keep) sb.append(line).append(System.lineSeparator());
            }
        } catch (IOException ignored) {
            // nothing to keep
        }
        // On a read error, whatever was gathered before it, possibly an empty string, is returned.
        return sb.toString();
    }

    /** Returns only the simple class name (no package) */
    public String getMainClassName() {
        // For example "com.game.Main" gives "Main", and a name without a dot is returned as is.
        if (mainClass == null) return null;
        int dot = mainClass.lastIndexOf('.');
        return dot >= 0 ? mainClass.substring(dot + 1) : mainClass;
    }

    /** Find main class file in project */
    public File getMainFile(File projectRoot) {
        if (mainClass == null || projectRoot == null) return null;
        // Extract simple name from fully-qualified class name
        String simpleName = mainClass.contains(".")
                ? mainClass.substring(mainClass.lastIndexOf('.') + 1)
                : mainClass;
        String packagePath = mainClass.contains(".")
                ? mainClass.substring(0, mainClass.lastIndexOf('.')).replace('.', File.separatorChar)
                : "";
        // The roots are tried in this order, the empty one being the project root. In each root
        // .jvl comes before .java, and the package path before the bare name, so "com.game.Main"
        // under "src/" tries src/com/game/Main.jvl, src/Main.jvl, src/com/game/Main.java, then
        // src/Main.java.
        String[] srcRoots = {"", "src/java/", "src/", "main/"};
        String[] exts = {".jvl", ".java"};
        for (String root : srcRoots) {
            for (String ext : exts) {
                if (!packagePath.isEmpty()) {
                    File f = new File(projectRoot, root + packagePath + File.separator + simpleName + ext);
                    if (f.exists()) return f;
                }
                File f = new File(projectRoot, root + simpleName + ext);
                if (f.exists()) return f;
            }
        }
        // Prints a diagnostic to stderr, built from a message looked up through VJLang.t plus the
        // class name and root path, before returning null.
        System.err.println(VJLang.t("diag.vj.mainfile.notfound") + mainClass + "' in " + projectRoot.getAbsolutePath());
        return null;
    }
}
