/*
 * Holds one scene element as public fields with defaults and moves it between three forms: a JSON
 * text, a SceneElement from the ui package, and a file. toJson writes every field by string
 * concatenation. fromJson reads each field back by searching the text for its quoted key, using
 * the field default when the key is missing or unparsable; save and load wrap this pair around a
 * file. from and toSceneElement map the shape string to SceneElement.ElementType and convert
 * colors between Color and "#rrggbb" text. The private readers share one scan: find the quoted
 * key, then the next colon, then the value.
 */
package project;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import ui.SceneElement;

/**
 * VjSprite — rappresenta un elemento grafico, serializzabile in JSON
 * e convertibile da/verso SceneElement.
 */
public class VjSprite {

    // ── Dati base ─────────────────────────────────────────────────────────────
    public String name     = "sprite";
    /**
     * from writes one of circle, triangle, rhombus, image, ui_button, ui_panel, ui_text,
     * ui_textfield or cube; toSceneElement turns any other text into CUBE.
     */
    public String shape    = "cube";
    public double x        = 0;
    public double y        = 0;
    public int    w        = 64;
    public int    h        = 64;
    /**
     * Kept as "#rrggbb" text; if Color.decode fails, toSceneElement falls back to RGB 99,102,241,
     * which is this same default.
     */
    public String color    = "#6366F1";
    public double rotation = 0;

    // ── Tag e sistema ─────────────────────────────────────────────────────────
    public String tag       = "";
    public int    slide     = 0;
    public boolean isCamera  = false;
    public double  cameraRotation = 0;   // gradi di rotazione camera
    public int     cameraSize     = 100;
    public int     cameraIllum    = 100;

    // Animazione hover (nome di SceneElement.ButtonHoverAnim)
    public String  hoverAnim   = "COLOR_CHANGE";
    /**
     * Must stay in a form Color.decode accepts; otherwise toSceneElement substitutes RGB
     * 99,160,255, which equals this default.
     */
    public String  hoverColor  = "#63a0ff";   // colore fill on-hover
    public float   hoverScale  = 1.12f;       // moltiplicatore zoom hover

    /**
     * Like the hover fields, this is copied from a SceneElement only for UI_BUTTON elements; other
     * types keep the default.
     */
    public String  buttonText = ""; // default vuoto

    /**
     * from writes this as lowercase "#rrggbb"; a failed decode in toSceneElement falls back to RGB
     * 255,220,100, equal to this default.
     */
    public String  lightColor = "#ffdc64";   // colore della luce dell'elemento
    // Segni di cancellazione nel formato di SceneElement.eraseMarksToString()
    public String eraseMarks = "";

    // ── Render ────────────────────────────────────────────────────────────────
    public int layer      = 0;
    public int transparency = 255;

    // ── Texture ───────────────────────────────────────────────────────────────
    /** Nome del file texture. Null = nessuna texture. */
    public String texturePath  = null;

    /** Modalità applicazione texture (default "resize"). */
    public String textureMode  = "resize";

    /**
     * Angolo di rotazione della texture indipendente dalla forma (gradi).
     */
    public double textureAngle = 0;

    /** Scala texture (1.0 = scala naturale). */
    public double textureScale = 1.0;

    public double texturePosX  = 0.0;
    public double texturePosY  = 0.0;

    // ── Immagine collegata ────────────────────────────────────────────────────
    /**
     * Nome immagine collegata (solo per shape "image").
     * Null = nessuna immagine.
     */
    public String linkedImage  = null;

    // ── Illuminazione ─────────────────────────────────────────────────────────
    /** Luminosità base. */
    public int brightness = 100;

    /** Oscuramento. 0 = nessuna modifica. */
    public int darkness   = 0;

    /** Luce emessa. 0 = nessuna luce. */
    public int lightness  = 0;

    // =========================================================================
    // SERIALIZZAZIONE JSON
    // =========================================================================

    public String toJson() {
        // Numbers use Java's default string form, so doubles always carry a decimal point (0 is
        // written as 0.0). String fields go through esc, which turns null into an empty string.
        // linkedImage and texturePath use jsonStr instead, so null stays a bare null literal that
        // nullStr recognises when reading.
        return "{\n"
            + "  \"name\": \"" + esc(name) + "\",\n"
            + "  \"linkedImage\": " + jsonStr(linkedImage) + ",\n"
            + "  \"shape\": \"" + esc(shape) + "\",\n"
            + "  \"x\": " + x + ",\n"
            + "  \"y\": " + y + ",\n"
            + "  \"w\": " + w + ",\n"
            + "  \"h\": " + h + ",\n"
            + "  \"color\": \"" + color + "\",\n"
            + "  \"rotation\": " + rotation + ",\n"
            + "  \"buttonText\": \"" + esc(buttonText) + "\",\n"
            + "  \"tag\": \"" + esc(tag) + "\",\n"
            + "  \"slide\": " + slide + ",\n"
            + "  \"isCamera\": " + isCamera + ",\n"
            + "  \"cameraRotation\": " + cameraRotation + ",\n"
            + "  \"cameraSize\": " + cameraSize + ",\n"
            + "  \"cameraIllum\": " + cameraIllum + ",\n"
            + "  \"lightColor\": \"" + esc(lightColor) + "\",\n"
            + "  \"transparency\": " + transparency + ",\n"
            + "  \"layer\": " + layer + ",\n"
            + "  \"texturePath\": " + jsonStr(texturePath) + ",\n"
            + "  \"textureMode\": \"" + esc(textureMode) + "\",\n"
            + "  \"textureAngle\": " + textureAngle + ",\n"
            + "  \"textureScale\": " + textureScale + ",\n"
            + "  \"texturePosX\": " + texturePosX + ",\n"
            + "  \"texturePosY\": " + texturePosY + ",\n"
            + "  \"brightness\": " + brightness + ",\n"
            + "  \"darkness\": " + darkness + ",\n"
            + "  \"lightness\": " + lightness + ",\n"
            + "  \"hoverAnim\": \"" + esc(hoverAnim) + "\",\n"
            + "  \"hoverColor\": \"" + esc(hoverColor) + "\",\n"
            + "  \"hoverScale\": " + hoverScale + ",\n"
            + "  \"buttonText\": \"" + esc(buttonText) + "\",\n"
            + "  \"eraseMarks\": \"" + esc(eraseMarks) + "\"\n"
            + "}";
    }

    public static VjSprite fromJson(String json) {
        // Each lookup searches the whole text independently, so these assignments need not follow
        // toJson's key order. Where a key occurs more than once, its first occurrence is the one
        // read.
        VjSprite s = new VjSprite();
        s.name           = strField   (json, "name",          "sprite");
        s.linkedImage    = nullStr    (json, "linkedImage");
        s.shape          = strField   (json, "shape",         "cube");
        s.x              = dbl        (json, "x",             0);
        s.y              = dbl        (json, "y",             0);
        // num parses the value as a double and truncates, so a stored 64.9 becomes 64.
        s.w              = num        (json, "w",             64);
        s.tag            = strField   (json, "tag",           "");
        s.slide          = num        (json, "slide",         0);
        // This matches only the exact text toJson writes, with one space after the colon; any
        // other spacing, or a missing key, reads as false.
        s.isCamera       = json.contains("\"isCamera\": true");
        s.cameraRotation   = dbl(json, "cameraRotation",   0);
        s.cameraSize       = num(json, "cameraSize",       100);
        s.cameraIllum      = num(json, "cameraIllum",      100);
        s.h = num(json, "h", 64);
        s.color          = strField   (json, "color",         "#6366F1");
        s.rotation       = dbl        (json, "rotation",      0);
        s.transparency   = num        (json, "transparency",  255);
        s.hoverAnim = strField   (json, "hoverAnim",    "COLOR_CHANGE");
        s.hoverColor = strField(json, "hoverColor", "#63a0ff");
        // The double read back is narrowed to float; toJson writes the float 1.12f as 1.12, which
        // narrows back to the same float.
        s.hoverScale = (float)dbl   (json, "hoverScale",      1.12);

        s.buttonText = strField   (json, "buttonText",    "");
        s.layer          = num        (json, "layer",         0);
        // nullStr handles the two fields that toJson may write as null, so a literal null stays
        // null instead of being read as the next quoted text.
        s.texturePath    = nullStr    (json, "texturePath");
        s.lightColor     = strField   (json, "lightColor",    "#ffdc64");
        s.textureMode    = strField   (json, "textureMode",   "resize");
        s.textureAngle   = dbl        (json, "textureAngle",  0);
        s.textureScale   = dbl        (json, "textureScale",  1.0);
        s.texturePosX    = dbl        (json, "texturePosX",  0);
        s.texturePosY    = dbl        (json, "texturePosY",  0);
        s.brightness     = num        (json, "brightness",    100);
        s.darkness       = num        (json, "darkness",      0);
        s.lightness      = num        (json, "lightness",     0);
        s.eraseMarks     = strField   (json, "eraseMarks",    "");
        return s;
    }

    // =========================================================================
    // Conversione SceneElement ↔ VjSprite
    // =========================================================================

    public static VjSprite from(SceneElement el) {
        VjSprite s = new VjSprite();
        s.name         = el.name;
        s.x            = el.x;
        s.y            = el.y;
        s.w            = el.w;
        s.h            = el.h;
        // A null tag is stored as an empty string, so toJson writes "" and toSceneElement gets the
        // same value back.
        s.tag          = el.tag != null ? el.tag : "";
        s.slide        = el.slide;
        s.isCamera         = el.isCamera;
        s.cameraRotation   = el.cameraRotation;
        s.cameraSize       = el.cameraSize;
        s.cameraIllum      = el.cameraIllum;
        s.rotation     = el.rotation;
        s.transparency = el.transparency;
        s.layer        = el.layer;
        s.lightness    = el.lightness;


        s.eraseMarks = el.eraseMarksToString();
        // Colors become lowercase hex without alpha: Color(99,102,241) gives #6366f1. el.color
        // must not be null here, because getRed would throw.
        s.color = String.format("#%02x%02x%02x",
            el.color.getRed(), el.color.getGreen(), el.color.getBlue());

        // linkedImage is filled only for IMAGE elements that have a path, and only with the file
        // name. Every other element keeps null, which toJson writes as a null literal.
        if (el.type == SceneElement.ElementType.IMAGE && el.imagePath != null)
            s.linkedImage = new File(el.imagePath).getName();

        String shapeName;
        // Types without a case, CUBE among them, are stored as cube. These strings must match the
        // ones in toSceneElement for a round trip to return the same type.
        switch (el.type) {
            case CIRCLE:    shapeName = "circle";  break;
            case TRIANGLE:  shapeName = "triangle"; break;
            case RHOMBUS:   shapeName = "rhombus";  break;
            case IMAGE:     shapeName = "image";    break;
            case UI_BUTTON: shapeName = "ui_button";  break;
            case UI_PANEL:  shapeName = "ui_panel";   break;
            case UI_TEXT:   shapeName = "ui_text";    break;
            case UI_TEXTFIELD: shapeName = "ui_textfield"; break;
            default:        shapeName = "cube"; break;
        }
        s.shape = shapeName;

        // Only the file name is kept, so a path like img/a.png is stored as a.png and
        // toSceneElement gets back just a.png.
        s.texturePath  = el.texturePath != null ? new File(el.texturePath).getName() : null;
        s.textureMode  = el.textureMode;
        s.textureAngle = el.textureAngle;
        s.textureScale = el.textureScale;
        // A missing light color is stored as the class default text rather than null.
        s.lightColor = el.lightColor != null
            ? String.format("#%02x%02x%02x", el.lightColor.getRed(), el.lightColor.getGreen(), el.lightColor.getBlue())
            : "#ffdc64";
        s.texturePosX  = el.texturePosX;
        s.texturePosY  = el.texturePosY;
        s.brightness   = el.brightness;
        s.darkness     = el.darkness;
        // Hover and button fields are copied only for UI_BUTTON, so other element types serialize
        // with the field defaults, whatever their SceneElement holds.
        if (el.type == SceneElement.ElementType.UI_BUTTON) {
            s.hoverAnim  = (el.hoverAnim != null) ? el.hoverAnim.name() : "COLOR_CHANGE";
            s.hoverColor = (el.hoverColor != null)
                ? String.format("#%02x%02x%02x", el.hoverColor.getRed(), el.hoverColor.getGreen(), el.hoverColor.getBlue())
                : "#63a0ff";
            s.hoverScale = el.hoverScale;
            s.buttonText = (el.buttonText != null) ? el.buttonText : "";
        }
        return s;
    }

    public SceneElement toSceneElement() {

        // The id comes from System.nanoTime, so each call creates an element with a new id. Ids
        // are not part of the JSON, so a save and load does not keep them.
        String id = "vj_" + System.nanoTime();
        SceneElement.ElementType t;
        // Unknown shape text falls back to CUBE rather than failing.
        switch (shape) {
            case "circle":  t = SceneElement.ElementType.CIRCLE;  break;
            case "triangle":t = SceneElement.ElementType.TRIANGLE; break;
            case "rhombus": t = SceneElement.ElementType.RHOMBUS;  break;
            case "image":   t = SceneElement.ElementType.IMAGE;    break;
            case "ui_button":    t = SceneElement.ElementType.UI_BUTTON;    break;
            case "ui_panel":     t = SceneElement.ElementType.UI_PANEL;     break;
            case "ui_text":      t = SceneElement.ElementType.UI_TEXT;      break;
            case "ui_textfield": t = SceneElement.ElementType.UI_TEXTFIELD; break;
            default:        t = SceneElement.ElementType.CUBE;     break;
        }
        SceneElement el = new SceneElement(id, name, t, x, y);
        el.w              = w;
        el.h              = h;
        el.rotation       = rotation;
        el.transparency   = transparency;
        el.layer          = layer;
        // imagePath receives the bare file name kept in linkedImage, not the full path it had
        // before from.
        el.imagePath      = linkedImage;
        el.tag            = tag != null ? tag : "";
        el.slide          = slide;
        el.isCamera       = isCamera;
        el.cameraRotation = cameraRotation;
        el.cameraSize     = cameraSize;
        el.cameraIllum    = cameraIllum;
        el.texturePath    = texturePath;
        el.textureMode    = textureMode;
        el.textureAngle   = textureAngle;
        el.textureScale   = textureScale;

        // valueOf throws for a name that is not a ButtonHoverAnim constant, and for null; either
        // way the element gets COLOR_CHANGE.
        try { el.hoverAnim = SceneElement.ButtonHoverAnim.valueOf(hoverAnim); }
        catch (Exception ignored) { el.hoverAnim = SceneElement.ButtonHoverAnim.COLOR_CHANGE; }
        // The fallback RGB 99,160,255 is what #63a0ff decodes to, so a bad value and the default
        // give the same color.
        try { el.hoverColor = Color.decode(hoverColor); } catch (Exception ignored) { el.hoverColor = new Color(99,160,255); }

        el.hoverScale = hoverScale;
        el.buttonText = buttonText != null ? buttonText : "";
        el.lightness = lightness;


        // Fallback 255,220,100 is the decoded #ffdc64 default.
        try { el.lightColor = Color.decode(lightColor); } catch (Exception ignored) { el.lightColor = new Color(255,220,100); }
        el.texturePosX    = texturePosX;
        el.texturePosY    = texturePosY;
        el.brightness     = brightness;
        el.darkness       = darkness;
        // The text goes back through SceneElement's own parser, the counterpart of
        // eraseMarksToString used in from.
        el.eraseMarks     = SceneElement.eraseMarksFromString(eraseMarks);
        // Fallback 99,102,241 is the decoded #6366F1 default of the color field.
        try { el.color    = Color.decode(color); } catch (Exception ignored) {
            el.color = new Color(99, 102, 241);
        }
        return el;
    }

    // =========================================================================
    // Helpers privati
    // =========================================================================

    private static String jsonStr(String v) {
        // Null becomes a bare JSON null, whereas esc alone would write an empty string.
        return v == null ? "null" : "\"" + esc(v) + "\"";
    }

    public void save(File file) throws IOException {
        // Files.writeString creates the file or truncates an existing one, and writes UTF-8.
        Files.writeString(file.toPath(), toJson());
    }

    public static VjSprite load(File file) {
        // Any failure, such as a missing or unreadable file, yields a sprite with all defaults
        // instead of an exception, so callers cannot tell a failed load from a default sprite.
        try { return fromJson(Files.readString(file.toPath())); }
        catch (Exception e) { return new VjSprite(); }
    }


    /**
     * Returns the text of the first quoted value after the key's colon. Escape sequences written
     * by esc are undone.
     */
    private static String strField(String j, String key, String def) {
        // The key is searched with its quotes, so a short key like x is not found inside a longer
        // one such as textureMode. If the value is an unquoted null, the next quote belongs to the
        // following key and its name would be returned; nullStr checks for null before calling
        // here.
        int ki = j.indexOf("\"" + key + "\""); if (ki < 0) return def;
        int ci = j.indexOf(':', ki); if (ci < 0) return def;
        int q1 = j.indexOf('"', ci + 1); if (q1 < 0) return def;
        String v = readQuoted(j, q1);
        return v == null ? def : v;
    }

    /** Reads the string starting at the quote q1, undoing esc; null if it is not closed. */
    public static String readQuoted(String j, int q1) {
        // Each backslash copies the next character literally, so \" gives " and \\ gives \,
        // undoing esc; other sequences such as \n become the plain letter. Reaching the end
        // without a closing quote returns null, which strField turns into its default.
        StringBuilder sb = new StringBuilder();
        for (int i = q1 + 1; i < j.length(); i++) {
            char c = j.charAt(i);
            if (c == '"') return sb.toString();
            if (c == '\\' && i + 1 < j.length()) c = j.charAt(++i);
            sb.append(c);
        }
        return null;
    }

    private static String nullStr(String j, String key) {
        int ki = j.indexOf("\"" + key + "\""); if (ki < 0) return null;
        int ci = j.indexOf(':', ki); if (ci < 0) return null;
        // Whitespace is skipped first so the null literal is recognised after the space toJson
        // writes following the colon. A missing key also gives null, and strField receives null as
        // its default.
        int st = ci + 1; while (st < j.length() && Character.isWhitespace(j.charAt(st))) st++;
        if (j.startsWith("null", st)) return null;
        return strField(j, key, null);
    }

    private static double dbl(String j, String key, double def) {
        // A malformed run, such as a lone minus sign or 1.2.3, makes parseDouble throw and yields
        // the default.
        String v = numVal(j, key);
        try { return v != null ? Double.parseDouble(v) : def; } catch (Exception e) { return def; }
    }

    private static int num(String j, String key, int def) {
        String v = numVal(j, key);
        // The cast truncates toward zero, so -2.7 gives -2.
        try { return v != null ? (int) Double.parseDouble(v) : def; } catch (Exception e) { return def; }
    }

    private static String numVal(String j, String key) {
        int ki = j.indexOf("\"" + key + "\""); if (ki < 0) return null;
        int ci = j.indexOf(':', ki); if (ci < 0) return null;
        StringBuilder sb = new StringBuilder();
        // Characters before the first digit, dot or minus are skipped, and collection stops at the
        // first other character after that: for "w": 64, the run is 64 and the comma ends it.
        for (int i = ci + 1; i < j.length(); i++) {
            char c = j.charAt(i);
            if (Character.isDigit(c) || c == '.' || c == '-') sb.append(c);
            else if (sb.length() > 0) break;
        }
        // Null when no numeric character follows the colon, so dbl and num fall back to their
        // defaults.
        return sb.length() > 0 ? sb.toString() : null;
    }

    private static String esc(String s) {
        // Backslashes are doubled before quotes are escaped; in the reverse order the backslash
        // just added for a quote would be doubled too, so a"b would come out as a\\"b instead of
        // a\"b. Null becomes an empty string.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }


}
