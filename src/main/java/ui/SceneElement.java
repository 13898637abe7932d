package ui;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import project.VjSprite;

/**
 * Rappresenta un elemento della scena (forma geometrica, immagine, UI element).
 */
public class SceneElement implements Serializable {

    /**
     * Constant names are written out via hoverAnim.name() and Java serialization, so renaming one
     * affects previously saved data.
     */
    public static enum ElementType {
        CUBE, CIRCLE, TRIANGLE, RHOMBUS, IMAGE,
        UI_BUTTON, UI_PANEL, UI_TEXT, UI_TEXTFIELD, CAMERA
    }

    public String id;
    public String name;
    public ElementType type;

    // Geometria
    public double x, y;          // posizione
    public int w, h;             // dimensioni
    public double rotation = 0;

    // Stile base
    public Color color;
    /**
     * Expected range is 0..255, but nothing here enforces it.
     */
    public int transparency = 255; // 0=trasparente, 255=opaco

    // Texture
    public String texturePath = null;
    public String textureMode = "resize";
    public double textureAngle = 0.0;
    public double textureScale = 1.0;
    public double texturePosX  = 0.0;
    public double texturePosY  = 0.0;

    // Immagine collegata
    public String imagePath;
    public boolean selected;

    // Logica
    public String tag = "";
    public int layer = 0;
    public int slide = 0;
    public String vjFilePath = null;  // percorso del file .vj associato

    // Camera
    public boolean isCamera = false;
    public double  cameraRotation = 0.0;
    public int     cameraSize     = 100;
    public int     cameraIllum    = 100;
    // Correzioni immagine scena
    public int     brightness = 100;
    public int  darkness      = 0;
    public int  lightness     = 0;
    public Color lightColor   = new Color(255, 220, 100);

    // ── Animazioni bottone ───────────────────────────────────────────
    public enum ButtonHoverAnim { NONE, COLOR_CHANGE, SCALE_UP, BOTH }
    public ButtonHoverAnim hoverAnim   = ButtonHoverAnim.COLOR_CHANGE;
    public Color         hoverColor    = new Color(99, 160, 255);
    public float         hoverScale    = 1.12f;
    public String        buttonText    = "";
    
    // ── Segni di cancellazione (cuts) ─────────────────────────────────
    public static class EraseMark implements java.io.Serializable {
        public String shape;
        public double dx, dy; // offset locale
        public double size;
        public EraseMark() {}
        public EraseMark(String shape, double dx, double dy, double size) {
            this.shape=shape; this.dx=dx; this.dy=dy; this.size=size;
        }
    }
    public java.util.List<EraseMark> eraseMarks = new java.util.ArrayList<>();

    /** Serializza i segni in una stringa compatta: "shape,dx,dy,size;shape,dx,dy,size;..." */
    public String eraseMarksToString() {
        if (eraseMarks == null || eraseMarks.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (EraseMark m : eraseMarks) {
            if (sb.length() > 0) sb.append(';');
            sb.append(m.shape).append(',').append(m.dx).append(',').append(m.dy).append(',').append(m.size);
        }
        return sb.toString();
    }

    /** Deserializza i segni da stringa. */
    public static java.util.List<EraseMark> eraseMarksFromString(String s) {
        java.util.List<EraseMark> list = new java.util.ArrayList<>();
        if (s == null || s.isEmpty()) return list;
        // Blank parts, parts with fewer than four fields and unparsable numbers are skipped
        // silently. Fields past the fourth are ignored.
        for (String part : s.split(";")) {
            if (part.isBlank()) continue;
            String[] f = part.split(",");
            if (f.length >= 4) {
                try { list.add(new EraseMark(f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]))); }
                catch (Exception ignored) {}
            }
        }
        return list;
    }

    /**
     * New elements start at 60×60 with a fixed colour, and every other field keeps its declared
     * default.
     */
    public SceneElement(String id, String name, ElementType type, double x, double y) {
        this.id = id; this.name = name; this.type = type;
        this.x = x; this.y = y;
        w = 60; h = 60;
        color = new Color(99,102,241);
    }

    /**
     * Salva questo elemento come file .vj nel percorso specificato.
     * Returns false when the file could not be written.
     */
    public boolean saveToVjFile(File file) {
        VjSprite sp = VjSprite.from(this);
        // Copia transparency, layer e altri campi nello sprite
        sp.transparency = transparency;
        sp.layer        = layer;
        sp.brightness   = brightness;
        sp.darkness     = darkness;
        sp.lightness    = lightness;
        sp.hoverAnim    = hoverAnim != null ? hoverAnim.name() : "COLOR_CHANGE";
        // Written as lowercase #rrggbb with alpha dropped. Color(99,160,255) gives "#63a0ff", the
        // same string as the null fallback.
        sp.hoverColor   = hoverColor != null
            ? String.format("#%02x%02x%02x",
                hoverColor.getRed(), hoverColor.getGreen(), hoverColor.getBlue())
            : "#63a0ff";
        sp.hoverScale   = hoverScale;
        sp.buttonText   = buttonText != null ? buttonText : "";
        sp.tag = tag != null ? tag : "";
        sp.slide = slide;
        sp.isCamera = isCamera;
        sp.eraseMarks = eraseMarksToString(); // fonde tutti i segni nella stringa compatta
        sp.cameraRotation  = cameraRotation;
        sp.cameraSize  = cameraSize;
        sp.cameraIllum = cameraIllum;
        // Only the file name is stored, not its directory.
        if (imagePath != null) {
            File imgFile = new File(imagePath);
            sp.linkedImage = imgFile.getName();
        }
        try {
            // vjFilePath changes only if the save succeeds. On an IOException the error is printed,
            // the old path is kept and false is returned.
            sp.save(file);
            vjFilePath = file.getAbsolutePath();
            return true;
        } catch (IOException e) {
            System.err.println(VJLang.t("diag.vj.save.error") + e.getMessage());
            return false;
        }
    }

    /**
     * Crea un SceneElement da un file .vj.
     */
    public static SceneElement fromVjFile(File file) {
        VjSprite sp = VjSprite.load(file);
        SceneElement el = sp.toSceneElement();
        // Records the absolute path of the file the element was loaded from.
        el.vjFilePath = file.getAbsolutePath();
        return el;
    }
}
