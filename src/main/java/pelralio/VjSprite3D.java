/*
 * Converts a 3D scene element to and from a flat JSON text record, so that a single object can be
 * saved to a file and rebuilt later. Export runs from(SceneElement3D, dir), then toJson, then
 * save: any local texture is copied into a directory and only its file name is kept. Import runs
 * load, then fromJson, then toSceneElement(dir), which resolves that name back to an absolute path
 * inside the same directory. The JSON is built by string concatenation and read back with
 * hand-written key lookups, so fromJson depends on the layout that toJson writes. Keys that are
 * missing or cannot be parsed fall back to the same defaults as the field initializers.
 */
package pelralio;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import pelralio.SceneElement3D.ElementType;
import ui.VJLang;

/**
 * Sprite exportável/importável em formato JSON.
 * Serializa as propriedades de SceneElement3D.
 */
public class VjSprite3D {

    public String  name            = "object";
    public String  shape           = "cube";
    /**
     * Position copied one-to-one from and to the element's x, y and z.
     */
    public double  x = 0, y = 0, z = 0;
    /**
     * Per-axis scale, where 1 means unchanged size; fromJson also falls back to 1 when a key is
     * absent.
     */
    public double  sx = 1, sy = 1, sz = 1;
    public double  rx = 0, ry = 0, rz = 0;
    /**
     * Hex colour in "#rrggbb" form, which Color.decode reads back in toSceneElement; from writes
     * it in lowercase, for example "#6366f1".
     */
    public String  color           = "#6366F1";
    /**
     * After from with a non-null directory this holds only a file name such as "wood.png", not a
     * full path; null is written as a JSON null.
     */
    public String  texturePath     = null;
    public String  modelPath       = null;
    public String  textureMode     = "resize";
    public double  textureAngle    = 0;
    public double  textureScale    = 1.0;
    public double  texturePosX     = 0;
    public double  texturePosY     = 0;
    public float   transparency    = 1.0f;
    public float   reflectivity    = 0.0f;
    public boolean isLight         = false;
    public String  lightColor      = "#ffdc64";
    public float   lightIntensity  = 1.0f;
    public boolean isDirectional   = false;
    public float   lightRadius     = 20.0f;
    public boolean isCamera        = false;
    public float   cameraFov       = 45.0f;
    public String  tag             = "";
    /**
     * Opaque text produced by eraseMarksToString on export and handed to eraseMarksFromString on
     * import.
     */
    public String  eraseMarks      = "";

    // ── Serialização ──────────────────────────────────────────────────────────

    public String toJson() {
        // Every key is written with exactly one space after its colon. fromJson tests the booleans
        // by matching strings like "\"isLight\": true", so changing this spacing would make them
        // read as false.
        return "{\n"
            + "  \"name\": \""           + esc(name)                + "\",\n"
            + "  \"shape\": \""          + esc(shape)               + "\",\n"
            + "  \"x\": "                + x    + ",\n"
            + "  \"y\": "                + y    + ",\n"
            + "  \"z\": "                + z    + ",\n"
            + "  \"sx\": "               + sx   + ",\n"
            + "  \"sy\": "               + sy   + ",\n"
            + "  \"sz\": "               + sz   + ",\n"
            + "  \"rx\": "               + rx   + ",\n"
            + "  \"ry\": "               + ry   + ",\n"
            + "  \"rz\": "               + rz   + ",\n"
            + "  \"color\": \""          + color                    + "\",\n"
            + "  \"texturePath\": "      + jsonStr(texturePath)     + ",\n"
            + "  \"modelPath\": "        + jsonStr(modelPath)       + ",\n"
            + "  \"textureMode\": \""    + esc(textureMode)         + "\",\n"
            + "  \"textureAngle\": "     + textureAngle  + ",\n"
            + "  \"textureScale\": "     + textureScale  + ",\n"
            + "  \"texturePosX\": "      + texturePosX   + ",\n"
            + "  \"texturePosY\": "      + texturePosY   + ",\n"
            + "  \"isLight\": "          + isLight       + ",\n"
            + "  \"lightColor\": \""     + lightColor               + "\",\n"
            + "  \"lightIntensity\": "   + lightIntensity + ",\n"
            + "  \"isDirectional\": "   + isDirectional  + ",\n"
            + "  \"lightRadius\": "     + lightRadius    + ",\n"
            + "  \"isCamera\": "        + isCamera       + ",\n"
            + "  \"cameraFov\": "       + cameraFov      + ",\n"
            + "  \"transparency\": "     + transparency   + ",\n"
            + "  \"reflectivity\": "     + reflectivity   + ",\n"
            + "  \"tag\": \""             + esc(tag)                 + "\",\n"
            + "  \"eraseMarks\": \""      + esc(eraseMarks)          + "\"\n"
            + "}";
    }

    // ── Deserialização ────────────────────────────────────────────────────────

    public static VjSprite3D fromJson(String json) {
        // Each field is looked up independently by its key, so key order does not matter. Any key
        // that is absent gets the same default as the field initializer.
        VjSprite3D s = new VjSprite3D();
        s.name            = strField(json, "name",           "object");
        s.shape           = strField(json, "shape",          "cube");
        s.x               = dbl(json, "x",               0);
        s.y               = dbl(json, "y",               0);
        s.z               = dbl(json, "z",               0);
        s.sx              = dbl(json, "sx",              1);
        s.sy              = dbl(json, "sy",              1);
        s.sz              = dbl(json, "sz",              1);
        s.rx              = dbl(json, "rx",              0);
        s.ry              = dbl(json, "ry",              0);
        s.rz              = dbl(json, "rz",              0);
        s.color           = strField(json, "color",          "#6366F1");
        s.texturePath     = nullStr(json, "texturePath");
        s.modelPath       = nullStr(json, "modelPath");
        s.textureMode     = strField(json, "textureMode",   "resize");
        s.textureAngle    = dbl(json, "textureAngle",     0);
        s.textureScale    = dbl(json, "textureScale",     1);
        s.texturePosX     = dbl(json, "texturePosX",      0);
        s.texturePosY     = dbl(json, "texturePosY",      0);
        // Only the exact text "isLight": true with one space counts as true; any other value or
        // spacing gives false.
        s.isLight         = json.contains("\"isLight\": true");
        s.lightColor      = strField(json, "lightColor",    "#ffdc64");
        s.lightIntensity  = (float) dbl(json, "lightIntensity", 1.0);
        s.isDirectional   = json.contains("\"isDirectional\": true");
        s.lightRadius     = (float) dbl(json, "lightRadius",    20.0);
        s.isCamera        = json.contains("\"isCamera\": true");
        s.cameraFov       = (float) dbl(json, "cameraFov",      45.0);
        s.transparency    = (float) dbl(json, "transparency",  1.0);
        s.reflectivity    = (float) dbl(json, "reflectivity",  0.0);
        s.tag             = strField(json, "tag",              "");
        s.eraseMarks      = strField(json, "eraseMarks",       "");
        return s;
    }

    // ── Conversões ────────────────────────────────────────────────────────────

    /** Nome do subdiretório de texturas exportadas. */
    public static final String TEXTURES_SUBDIR = "vj3d_textures";

    /**
     * Captura estado de um elemento da cena para export.
     *
     * A textura local (se existir) é copiada para {@code textureDir} e apenas
     * o nome do arquivo é guardado no sprite.
     *
     * @param el         elemento a exportar
     * @param textureDir diretório de destino das texturas (criado se preciso);
     *                   com {@code null} nada é copiado e só o nome do
     *                   arquivo é guardado
     */
    public static VjSprite3D from(SceneElement3D el, java.io.File textureDir) {
        // Each RGB component is formatted as two lowercase hex digits. For example,
        // Color(99,102,241) gives "#6366f1".
        VjSprite3D s = new VjSprite3D();
        s.name           = el.name;
        s.x = el.x; s.y = el.y; s.z = el.z;
        s.sx = el.sx; s.sy = el.sy; s.sz = el.sz;
        s.rx = el.rx; s.ry = el.ry; s.rz = el.rz;
        s.color          = String.format("#%02x%02x%02x",
                                el.color.getRed(),
                                el.color.getGreen(),
                                el.color.getBlue());
        // Textura: copia para o diretório de texturas e guarda só o nome do arquivo
        s.texturePath    = copyTextureIfNeeded(el.texturePath, textureDir);
        s.modelPath      = el.modelPath;
        s.textureMode    = el.textureMode != null ? el.textureMode : "resize";
        s.textureAngle   = el.textureAngle;
        s.textureScale   = el.textureScale;
        s.texturePosX    = el.texturePosX;
        s.texturePosY    = el.texturePosY;
        // Any element type not listed here, including CUBE, is stored as "cube".
        s.shape          = switch (el.type) {
            case SPHERE -> "sphere";
            case PLANE  -> "plane";
            case LIGHT  -> "light";
            case CAMERA -> "camera";
            case MODEL  -> "model";
            default     -> "cube";
        };
        // isLight and isCamera are derived from the element type rather than copied from separate
        // flags, so they always agree with shape.
        s.isLight        = el.type == ElementType.LIGHT;
        s.lightColor     = String.format("#%02x%02x%02x",
                                el.lightColor.getRed(),
                                el.lightColor.getGreen(),
                                el.lightColor.getBlue());
        s.lightIntensity = el.lightIntensity;
        s.lightRadius    = el.lightRadius;
        s.isDirectional  = el.isDirectional;
        s.isCamera       = el.type == ElementType.CAMERA;
        s.cameraFov      = el.cameraFov;
        s.transparency = el.transparency;
        s.reflectivity = el.reflectivity;
        s.tag          = el.tag != null ? el.tag : "";
        s.eraseMarks   = el.eraseMarksToString();
        return s;
    }

    /**
     * Versão sem copiar textura; use {@link #from(SceneElement3D, java.io.File)}.
     */
    public static VjSprite3D from(SceneElement3D el) {
        // Passing null skips copying and keeps only the texture's file name.
        return from(el, null);
    }

    /**
     * Copia a textura do caminho de origem para
     * {@code <textureDir>/<nome_do_arquivo>}.
     * Retorna o nome do arquivo como valor de {@code texturePath} do sprite.
     * Se {@code textureDir} for {@code null} retorna só o nome do arquivo, sem copiar.
     */
    private static String copyTextureIfNeeded(String sourcePath, java.io.File textureDir) {
        // An empty path is treated the same as no texture, so the sprite gets null and toJson
        // writes a JSON null.
        if (sourcePath == null || sourcePath.isEmpty()) return null;
        java.io.File src = new java.io.File(sourcePath);
        // For example, "/tmp/tex/wood.png" with a null directory returns "wood.png" and touches no
        // file.
        if (textureDir == null) return src.getName();
        try {
            // The boolean result of mkdirs is not checked; if the directory cannot be created, the
            // copy below throws IOException and the catch handles it.
            textureDir.mkdirs();
            java.io.File dest = new java.io.File(textureDir, src.getName());
            // Não copia se origem e destino forem o mesmo arquivo
            boolean alreadyThere = false;
            try {
                // Comparing canonical files avoids copying a texture onto itself when it already
                // lives in the export directory, even if it is reached through a different
                // relative path or symlink.
                alreadyThere = src.exists() && dest.exists()
                    && src.getCanonicalFile().equals(dest.getCanonicalFile());
            } catch (java.io.IOException ignored) {}
            // A missing source is not copied, yet its name is still returned.
            if (!alreadyThere && src.exists()) {
                java.nio.file.Files.copy(src.toPath(), dest.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            // dest is built from src.getName(), so this is the same name the fallback returns.
            return dest.getName();
        } catch (java.io.IOException e) {
            System.err.println(VJLang.t("diag.vjsprite3d.copy.error")
                + sourcePath + "': " + e.getMessage());
            // Fallback: retorna só o nome
            return src.getName();
        }
    }

    public SceneElement3D toSceneElement() {
        return toSceneElement(null);
    }

    /**
     * Reconstrói o elemento para uso na cena atual.
     * Com {@code textureDir}, uma textura relativa ou inexistente é resolvida
     * pelo nome do arquivo dentro de {@code textureDir} (ou fica {@code null}
     * se não existir). Um caminho absoluto existente é mantido.
     */
    public SceneElement3D toSceneElement(java.io.File textureDir) {
        // The id is not stored in the JSON; a new one is built from System.nanoTime on each call.
        String id = "vj3d_" + System.nanoTime();
        // Any unknown shape string maps to CUBE, mirroring the default in from.
        ElementType type = switch (shape) {
            case "sphere" -> ElementType.SPHERE;
            case "plane"  -> ElementType.PLANE;
            case "light"  -> ElementType.LIGHT;
            case "camera" -> ElementType.CAMERA;
            case "model"  -> ElementType.MODEL;
            default       -> ElementType.CUBE;
        };
        SceneElement3D el = new SceneElement3D(id, name, type, x, y, z);
        el.sx = sx; el.sy = sy; el.sz = sz;
        el.rx = rx; el.ry = ry; el.rz = rz;

        // Reconstruir caminhos de arquivo
        el.modelPath = modelPath;
        if (texturePath != null && textureDir != null) {
            java.io.File resolved = new java.io.File(texturePath);
            // An existing absolute path is kept as is. For example, with texturePath "wood.png"
            // and a texture directory "/tmp/p/vj3d_textures", the path resolves to
            // "/tmp/p/vj3d_textures/wood.png". An absolute path that no longer exists, such as
            // "/old/wood.png", is also reduced to "wood.png" and looked up in the directory.
            if (!resolved.isAbsolute() || !resolved.exists()) {
                // texturePath é um nome de arquivo: resolve contra o diretório de texturas
                resolved = new java.io.File(textureDir,
                    new java.io.File(texturePath).getName());
            }
            // A texture that cannot be found becomes null instead of a dangling path.
            el.texturePath = resolved.exists() ? resolved.getAbsolutePath() : null;
        } else {
            // Without a texture directory, the stored name or path is passed through unchecked.
            el.texturePath = texturePath;  // usado sem resolução
        }

        el.textureMode        = textureMode != null ? textureMode : "resize";
        el.textureAngle       = textureAngle;
        el.textureScale       = textureScale;
        el.texturePosX        = texturePosX;
        el.texturePosY        = texturePosY;
        el.lightIntensity     = lightIntensity;
        el.lightRadius        = lightRadius;
        el.isDirectional      = isDirectional;
        el.cameraFov          = cameraFov;
        el.transparency       = transparency;
        el.reflectivity       = reflectivity;
        el.tag                = tag != null ? tag : "";
        el.eraseMarks         = SceneElement3D.eraseMarksFromString(eraseMarks);
        try {
            // Color.decode accepts both "#6366f1" and "#6366F1". A malformed or null string falls
            // back to (99,102,241), which is the same colour as the "#6366F1" default.
            el.color = Color.decode(color);
        } catch (Exception ignored) {
            el.color = new Color(99, 102, 241);
        }
        try {
            // The fallback (255,220,100) equals the "#ffdc64" default light colour.
            el.lightColor = Color.decode(lightColor);
        } catch (Exception ignored) {
            el.lightColor = new Color(255, 220, 100);
        }
        return el;
    }

    // ── I/O ───────────────────────────────────────────────────────────────────

    public void save(File file) throws IOException {
        // Files.writeString writes UTF-8 and replaces any existing file content; write errors
        // reach the caller.
        Files.writeString(file.toPath(), toJson());
    }

    /**
     * This never throws. A missing or unreadable file, or any failure while parsing, yields a
     * sprite with all default values.
     */
    public static VjSprite3D load(File file) {
        try {
            return fromJson(Files.readString(file.toPath()));
        } catch (Exception e) {
            return new VjSprite3D();
        }
    }

    // ── Helpers JSON manuais ──────────────────────────────────────────────────

    private static String jsonStr(String v) {
        // null becomes the unquoted literal null, which nullStr recognises when reading.
        return v == null ? "null" : "\"" + esc(v) + "\"";
    }

    private static String esc(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, a"b becomes a\"b.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Finds the first occurrence of the quoted key anywhere in the text. It returns the unescaped
     * text of the quoted string after the colon, or def when any of them is missing.
     */
    private static String strField(String j, String key, String def) {
        int ki = j.indexOf("\"" + key + "\"");
        if (ki < 0) return def;
        int ci = j.indexOf(':', ki);
        if (ci < 0) return def;
        int q1 = j.indexOf('"', ci + 1);
        if (q1 < 0) return def;
        String v = project.VjSprite.readQuoted(j, q1);
        return v == null ? def : v;
    }

    /**
     * This returns null when the key is absent, when its value is the literal null, or when no
     * quoted string follows the colon.
     */
    private static String nullStr(String j, String key) {
        int ki = j.indexOf("\"" + key + "\"");
        if (ki < 0) return null;
        int ci = j.indexOf(':', ki);
        if (ci < 0) return null;
        int st = ci + 1;
        while (st < j.length() && Character.isWhitespace(j.charAt(st))) st++;
        if (j.startsWith("null", st)) return null;
        int q1 = j.indexOf('"', ci + 1);
        if (q1 < 0) return null;
        // Reading the quoted value that starts at q1 is delegated to project.VjSprite.readQuoted.
        return project.VjSprite.readQuoted(j, q1);
    }

    /**
     * This collects characters after the colon until the first character that cannot belong to the
     * number. For example, "\"sx\": 1.5,\n" gives "1.5" and stops at the comma. Leading spaces are
     * skipped because nothing has been collected yet.
     */
    private static double dbl(String j, String key, double def) {
        int ki = j.indexOf("\"" + key + "\"");
        if (ki < 0) return def;
        int ci = j.indexOf(':', ki);
        if (ci < 0) return def;
        StringBuilder sb = new StringBuilder();
        for (int i = ci + 1; i < j.length(); i++) {
            char c = j.charAt(i);
            // Aceita também notação científica (ex.: 1.0E-4) após o início do número
            if (Character.isDigit(c) || c == '.' || c == '-'
                    || (sb.length() > 0 && (c == 'E' || c == 'e' || c == '+'))) sb.append(c);
            else if (sb.length() > 0) break;
        }
        // Text that collects into something invalid, such as "-" alone, makes parseDouble throw,
        // and the default is returned.
        try { return sb.length() > 0 ? Double.parseDouble(sb.toString()) : def; }
        catch (Exception e) { return def; }
    }
}
