/*
 * Converts AmbientSettings to and from a flat JSON text and reads or writes that text to files.
 * toJson writes every field as `"key": value` with one space after the colon, and apply reads it
 * back using the strField, nullStrField and dbl helpers. Those helpers do not parse the JSON
 * structure; they find the first occurrence of the quoted key and scan forward, so a missing or
 * unreadable field falls back to a default instead of failing the load. save and load wrap these
 * steps with file I/O and print a localized message to standard error when an IOException occurs,
 * rather than throwing.
 */
package pelralio;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import ui.VJLang;

/**
 * JSON save/load/apply for {@link AmbientSettings}.
 */
public class AmbientSettingsIO {

    /** Serialize the ambient settings as a JSON string. */
    public static String toJson(AmbientSettings s) {
        // Key order here does not matter for reading, because apply looks up each key by name.
        // Colours are written as lowercase `#rrggbb`, and floats use Java's default string form,
        // for example 45.0 or 1.0E-5; dbl accepts both forms.
        return "{\n"
                + "  \"sunDirection\": \""        + s.sunDirection.name()            + "\",\n"
                + "  \"sunElevationDeg\": "       + s.sunElevationDeg                + ",\n"
                + "  \"ambientLighting\": "       + s.ambientLighting                + ",\n"
                + "  \"skyColor\": \""            + colorHex(s.skyColor)             + "\",\n"
                + "  \"groundColor\": \""         + colorHex(s.groundColor)          + "\",\n"
                + "  \"horizonHeight\": "         + s.horizonHeight                  + ",\n"
                + "  \"horizonBlend\": "          + s.horizonBlend                   + ",\n"
                + "  \"skyboxTexturePath\": "     + (s.skyboxTexturePath != null
                                                    ? "\"" + s.skyboxTexturePath.replace("\\", "\\\\") + "\""
                                                    : "null") + ",\n"
                + "  \"skyboxModelPath\": "       + (s.skyboxModelPath != null
                                                    ? "\"" + s.skyboxModelPath.replace("\\", "\\\\") + "\""
                                                    : "null") + ",\n"
                + "  \"skyboxModelScale\": "      + s.skyboxModelScale               + ",\n"
                + "  \"skyboxYawDeg\": "          + s.skyboxYawDeg                   + ",\n"
                + "  \"fogEnabled\": "            + s.fogEnabled                     + ",\n"
                + "  \"fogTarget\": \""           + s.fogTarget.name()               + "\",\n"
                + "  \"fogColor\": \""            + colorHex(s.fogColor)             + "\",\n"
                + "  \"bloomEnabled\": "          + s.bloomEnabled                   + ",\n"
                + "  \"bloomIntensity\": "        + s.bloomIntensity                 + ",\n"
                + "  \"bloomThreshold\": "        + s.bloomThreshold                 + ",\n"
                + "  \"dofEnabled\": "            + s.dofEnabled                     + ",\n"
                + "  \"dofFocusDistance\": "      + s.dofFocusDistance               + ",\n"
                + "  \"dofFocusRange\": "         + s.dofFocusRange                  + ",\n"
                + "  \"dofBlurScale\": "          + s.dofBlurScale                   + ",\n"
                + "  \"fogDensity\": "            + s.fogDensity                     + ",\n"
                + "  \"fogStartDistance\": "      + s.fogStartDistance               + ",\n"
                + "  \"fogEndDistance\": "        + s.fogEndDistance                 + ",\n"
                + "  \"fogMode\": \""             + s.fogMode.name()                + "\",\n"
                + "  \"shadowSmoothness\": "      + s.shadowSmoothness               + ",\n"
                + "  \"shadowDarkness\": "        + s.shadowDarkness                 + ",\n"
                + "  \"shadowsEnabled\": "        + s.shadowsEnabled                 + ",\n"
                + "  \"sunAzimuthDeg\": "         + s.sunAzimuthDeg                  + ",\n"
                + "  \"shadowResolution\": "      + s.shadowResolution               + ",\n"
                + "  \"shadowDistance\": "        + s.shadowDistance                 + ",\n"
                + "  \"shadowFadeLength\": "      + s.shadowFadeLength               + ",\n"
                + "  \"shadowBias\": "            + s.shadowBias                     + ",\n"
                + "  \"pixelizationLevel\": "     + s.pixelizationLevel              + ",\n"
                + "  \"fov\": "                   + s.fov                            + ",\n"
                + "  \"sunIntensity\": "          + s.sunIntensity                   + ",\n"
                + "  \"sunColor\": \""            + colorHex(s.sunColor)             + "\",\n"
                + "  \"ambientColor\": \""        + colorHex(s.ambientColor)         + "\"\n"
                + "}";
    }

    /** Apply values from JSON onto the given settings object. */
    public static void apply(String json, AmbientSettings s) {
        try {
            // valueOf throws for a name that is not an enum constant, such as a misspelled value,
            // so the catch falls back to NORTH.
            s.sunDirection = AmbientSettings.Direction.valueOf(strField(json, "sunDirection", "NORTH"));
        } catch (Exception ignored) {
            s.sunDirection = AmbientSettings.Direction.NORTH;
        }
        s.sunElevationDeg   = (float) dbl(json, "sunElevationDeg", 45);
        // dbl always returns a double, and the int cast truncates, so a stored 70.9 becomes 70.
        s.ambientLighting   = (int)   dbl(json, "ambientLighting", 70);
        s.shadowSmoothness  = (int)   dbl(json, "shadowSmoothness", 50);
        s.shadowDarkness    = (int)   dbl(json, "shadowDarkness", 50);
        // This is an exact substring test, so it depends on toJson's single space after the colon;
        // `"shadowsEnabled":true` with no space would read as false.
        s.shadowsEnabled    = json.contains("\"shadowsEnabled\": true");
        s.shadowResolution  = (int)   dbl(json, "shadowResolution", 1024);
        s.sunAzimuthDeg     = (float) dbl(json, "sunAzimuthDeg", 0.0);
        // The hex default applies only when the key is absent; the Color fallback applies only
        // when the found text fails to decode.
        s.skyColor          = decodeColor(strField(json, "skyColor",    "#87ceeb"), new Color(135, 206, 250));
        s.groundColor       = decodeColor(strField(json, "groundColor", "#3c3228"), new Color( 60,  50,  40));
        s.horizonHeight     = (float) dbl(json, "horizonHeight", 0.0);
        s.horizonBlend      = (float) dbl(json, "horizonBlend",  1.0);
        // An absent key also yields null, so older saves end up with no skybox.
        s.skyboxTexturePath = nullStrField(json, "skyboxTexturePath");
        s.skyboxModelPath   = nullStrField(json, "skyboxModelPath");
        s.skyboxModelScale  = (float) dbl(json, "skyboxModelScale", 50.0f);
        s.skyboxYawDeg      = (float) dbl(json, "skyboxYawDeg", 0.0f);
        s.fogEnabled        = json.contains("\"fogEnabled\": true");
        // Older saves without fogTarget: derive it from fogEnabled.
        if (json.contains("\"fogTarget\"")) {
            try {
                s.fogTarget = AmbientSettings.FogTarget.valueOf(strField(json, "fogTarget", "OFF"));
            } catch (Exception ignored) {
                s.fogTarget = AmbientSettings.FogTarget.OFF;
            }
        } else {
            s.fogTarget = s.fogEnabled ? AmbientSettings.FogTarget.OBJECTS_ONLY
                                       : AmbientSettings.FogTarget.OFF;
        }
        s.fogColor          = decodeColor(strField(json, "fogColor", "#c8d2dc"), new Color(200, 210, 220));
        s.fogDensity        = (float) dbl(json, "fogDensity", 1.0);
        s.fogStartDistance  = (float) dbl(json, "fogStartDistance", 20);
        s.bloomEnabled      = json.contains("\"bloomEnabled\": true");
        s.bloomIntensity    = (float) dbl(json, "bloomIntensity", 1.0);
        s.bloomThreshold    = (float) dbl(json, "bloomThreshold", 0.6);
        s.dofEnabled        = json.contains("\"dofEnabled\": true");
        s.dofFocusDistance  = (float) dbl(json, "dofFocusDistance", 10);
        s.dofFocusRange     = (float) dbl(json, "dofFocusRange", 5);
        s.dofBlurScale      = (float) dbl(json, "dofBlurScale", 1.5);
        s.fogEndDistance    = (float) dbl(json, "fogEndDistance", 100);
        try {
            s.fogMode = AmbientSettings.FogMode.valueOf(strField(json, "fogMode", "LINEAR"));
        } catch (Exception ignored) {
            s.fogMode = AmbientSettings.FogMode.LINEAR;
        }
        s.shadowDistance    = (float) dbl(json, "shadowDistance", 50.0);
        s.shadowFadeLength  = (float) dbl(json, "shadowFadeLength", 10.0);
        s.shadowBias        = (float) dbl(json, "shadowBias", 1.5);
        s.pixelizationLevel = (int)   dbl(json, "pixelizationLevel", 1);
        s.fov               = (int)   dbl(json, "fov", 50);
        s.sunIntensity      = (float) dbl(json, "sunIntensity", 1.2f);
        s.sunColor      = decodeColor(strField(json, "sunColor",     "#ffffff"), new Color(255, 255, 255));
        s.ambientColor  = decodeColor(strField(json, "ambientColor", "#ffffff"), new Color(255, 255, 255));
    }

    // ── Convenience wrappers ──────────────────────────────────────────────

    /** Save ambient settings to a file. */
    public static void save(File file, AmbientSettings s) {
        try {
            // The file is written as UTF-8, and any existing file is replaced.
            Files.writeString(file.toPath(), toJson(s));
        } catch (IOException e) {
            System.err.println(VJLang.t("diag.ambientio.save.error") + e.getMessage());
        }
    }

    /**
     * Reads a string field that may legitimately be null (e.g. "skyboxTexturePath": null
     * — no skybox chosen). Returns null for a JSON null; otherwise the string.
     */
    private static String nullStrField(String json, String key) {
        // The key is matched at its first occurrence anywhere in the text, including inside string
        // values.
        int ki = json.indexOf("\"" + key + "\"");
        if (ki < 0) return null;
        int colon = json.indexOf(':', ki);
        if (colon < 0) return null;
        int p = colon + 1;
        while (p < json.length() && Character.isWhitespace(json.charAt(p))) p++;
        // This check is needed because, without it, the quote search below would skip past `null`
        // and return the name of the next key.
        if (json.startsWith("null", p)) return null;
        int q1 = json.indexOf('"', colon + 1);
        if (q1 < 0) return null;
        // The closing quote is the next `"` after the opening one, so the value ends at the first
        // quote character that follows.
        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0) return null;
        // Undo the backslash escaping applied by toJson
        return json.substring(q1 + 1, q2).replace("\\\\", "\\");
    }

    /** Load ambient settings from a file. No-op if the file doesn't exist. */
    public static void load(File file, AmbientSettings s) {
        // When the file is missing, s keeps whatever values it already held, so callers get
        // defaults only if s was freshly constructed.
        if (!file.exists()) return;
        try {
            String json = Files.readString(file.toPath());
            apply(json, s);
        } catch (IOException e) {
            System.err.println(VJLang.t("diag.ambientio.load.error") + e.getMessage());
        }
    }

    // ── JSON helpers ──────────────────────────────────────────────────────

    private static String colorHex(Color c) {
        // Alpha is dropped, so a translucent colour is saved as opaque.
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    private static Color decodeColor(String hex, Color fallback) {
        // Color.decode throws NumberFormatException for text such as `#zz0000`, and the catch
        // turns that into the fallback.
        try { return Color.decode(hex); } catch (Exception e) { return fallback; }
    }

    private static String strField(String json, String key, String def) {
        // This works like nullStrField but has no null check; a JSON null here would make it
        // return the next quoted string, which for the enum fields then fails valueOf and reaches
        // the caller's catch.
        int ki = json.indexOf("\"" + key + "\"");
        if (ki < 0) return def;
        int ci = json.indexOf(':', ki);
        if (ci < 0) return def;
        int q1 = json.indexOf('"', ci + 1);
        if (q1 < 0) return def;
        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0) return def;
        return json.substring(q1 + 1, q2);
    }

    /**
     * The loop skips leading characters until it meets a digit, '.' or '-', then collects
     * characters until the first one outside that set. For example, `"fov": 50,` skips the space,
     * collects "50" and stops at the comma.
     */
    private static double dbl(String json, String key, double def) {
        int ki = json.indexOf("\"" + key + "\"");
        if (ki < 0) return def;
        int ci = json.indexOf(':', ki);
        if (ci < 0) return def;
        StringBuilder sb = new StringBuilder();
        for (int i = ci + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            // 'E' and 'e' are accepted only after something has been collected, so an exponent
            // such as 1.0E-5 is kept whole while a stray leading letter is skipped.
            if (Character.isDigit(c) || c == '.' || c == '-'
                    || ((c == 'E' || c == 'e') && sb.length() > 0)) sb.append(c);
            else if (sb.length() > 0) break;
        }
        // Text that only looks numeric, such as "--" or "1.2.3", makes parseDouble throw, so the
        // default is returned.
        try { return sb.length() > 0 ? Double.parseDouble(sb.toString()) : def; } catch (Exception e) { return def; }
    }

}
