package pelralio;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Scene element with 3D properties (x, y, z, rx, ry, rz, sx, sy, sz, texturePath, modelPath).
 */
public class SceneElement3D implements Serializable {

    public enum ElementType { CUBE, SPHERE, PLANE, LIGHT, CAMERA, MODEL }

    public String id, name;
    public ElementType type;

    // Transform
    public double x, y, z;           // position
    /**
     * Scale defaults to 1 and rotation to 0, so a new element starts unscaled and unrotated.
     */
    public double sx = 1, sy = 1, sz = 1; // scale
    public double rx, ry, rz;        // rotation

    // Appearance
    public Color color = new Color(99, 102, 241);
    public String texturePath = null; // optional texture file path
    public String modelPath = null;   // optional 3D model file path
    public float transparency = 1.0f; // material opacity: 1 = opaque, 0 = invisible
    public float reflectivity = 0.0f; // mirror strength: 0 = matte
    public boolean selected = false;

    // Linked VJ file path
    public String vjFilePath = null;
    
    // ── Texture mapping (UV) ──────────────────────────────────────────────
    /** Texture mapping mode. */
    public String textureMode = "resize";
    /** Texture angle in degrees. */
    public double textureAngle = 0.0;
    /** Texture scale factor (1.0 = normal). */
    public double textureScale = 1.0;
    /** Texture X position offset. */
    public double texturePosX = 0.0;
    /** Texture Y position offset. */
    public double texturePosY = 0.0;
    
    // Light element
    public Color lightColor = new Color(255, 220, 100);
    public float  lightIntensity = 1.0f;
    public float  lightRadius = 20.0f;
    public boolean isDirectional = false;

    // Free-text tag
    public String tag = "";

    /**
     * A single eraser mark on this 3D object's surface. (dx,dy,dz) is the mark
     * centre relative to the element's centre; size is the mark's reach.
     */
    public static class EraseMark3D implements Serializable {
        public String shape;               // mark shape
        public double dx, dy, dz, size;
        /**
         * This leaves shape null, which eraseMarksToString writes as the text "null".
         */
        public EraseMark3D() {}
        public EraseMark3D(String shape, double dx, double dy, double dz, double size) {
            this.shape = shape; this.dx = dx; this.dy = dy; this.dz = dz; this.size = size;
        }
    }
    public List<EraseMark3D> eraseMarks = new ArrayList<>();

    /** "shape,dx,dy,dz,size" entries joined by ';'. */
    public String eraseMarksToString() {
        // A null or empty list gives "". eraseMarksFromString maps that back to an empty list.
        if (eraseMarks == null || eraseMarks.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (EraseMark3D m : eraseMarks) {
            if (sb.length() > 0) sb.append(';');
            // Each entry looks like "s,0.5,0.0,-1.0,2.0". A shape containing ',' or ';' would
            // split wrongly when read back.
            sb.append(m.shape).append(',').append(m.dx).append(',')
              .append(m.dy).append(',').append(m.dz).append(',').append(m.size);
        }
        return sb.toString();
    }

    /** Parses the {@link #eraseMarksToString()} format; tolerant of malformation. */
    public static List<EraseMark3D> eraseMarksFromString(String s) {
        List<EraseMark3D> out = new ArrayList<>();
        if (s == null || s.isEmpty()) return out;
        // Blank parts, parts with fewer than five fields, and parts with unparseable numbers are
        // dropped one by one, and the rest are kept. Fields after the fifth are ignored.
        for (String part : s.split(";")) {
            if (part.isBlank()) continue;
            String[] f = part.split(",");
            if (f.length < 5) continue;
            try {
                out.add(new EraseMark3D(f[0],
                        Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                        Double.parseDouble(f[3]), Double.parseDouble(f[4])));
            } catch (Exception ignored) {}
        }
        return out;
    }
    
    // Camera element
    public float cameraFov = 45f;

    /**
     * Only identity, type and position are set here. Everything else keeps its field default.
     */
    public SceneElement3D(String id, String name, ElementType type, double x, double y, double z) {
        this.id = id; this.name = name; this.type = type;
        this.x = x; this.y = y; this.z = z;
    }
}
