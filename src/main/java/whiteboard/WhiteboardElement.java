/*
 * Holds one whiteboard item's fields and converts it to and from a string-keyed map for JSON. The
 * type decides which fields are written and read: strokes carry a point list, text carries a
 * position, text and font size, images carry bounds plus base64 data, and rectangles and ellipses
 * carry bounds only. toJson and fromJson mirror each other, so a map written by one reads back
 * through the other with the same branch.
 */
package whiteboard;

import collab.CollabJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static collab.CollabJson.asDouble;

/**
 * One whiteboard element: a free-hand stroke, a rectangle, an ellipse, a text label or an image.
 * Plain-old-data and JSON-serialisable.
 */
public class WhiteboardElement {

    /**
     * RECT and ELLIPSE have no branch of their own in toJson or fromJson; both use the final
     * x/y/w/h branch.
     */
    public enum Type { STROKE, RECT, ELLIPSE, TEXT, IMAGE }

    public String id;
    public Type type;
    public String color = "#ffffff";
    public double thickness = 3;

    /** Username of the client that created the element; may be null. */
    public String author;

    // Stroke only.
    public final List<double[]> points = new ArrayList<>();

    // Shapes, text and image: position (and size for shapes and images).
    public double x, y, w, h;

    // Text only.
    public String text;
    public double fontSize = 20;

    // Image only: base64 of the embedded picture; x/y/w/h define its bounds.
    public String imageBase64;

    /**
     * Only the common fields are set; the stroke starts with no points and is filled through
     * addPoint.
     */
    public static WhiteboardElement newStroke(String id, String color, double thickness, String author) {
        WhiteboardElement e = new WhiteboardElement();
        e.id = id; e.type = Type.STROKE; e.color = color; e.thickness = thickness; e.author = author;
        return e;
    }

    /**
     * Each point is stored as a two-element array holding x then y.
     */
    public void addPoint(double px, double py) { points.add(new double[]{px, py}); }

    /**
     * type must be set before calling, since its name is read unconditionally; the LinkedHashMap
     * keeps the keys in the order they are put.
     */
    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("type", type.name());
        m.put("color", color);
        m.put("thickness", thickness);
        m.put("author", author);
        if (type == Type.STROKE) {
            List<Object> pts = new ArrayList<>();
            // Points are flattened into alternating x and y values, e.g. (1,2),(3,4) becomes
            // [1,2,3,4].
            for (double[] p : points) { pts.add(p[0]); pts.add(p[1]); }
            m.put("points", pts);
        } else if (type == Type.TEXT) {
            m.put("x", x); m.put("y", y); m.put("text", text); m.put("fontSize", fontSize);
        } else if (type == Type.IMAGE) {
            m.put("x", x); m.put("y", y); m.put("w", w); m.put("h", h); m.put("imageBase64", imageBase64);
        } else {
            m.put("x", x); m.put("y", y); m.put("w", w); m.put("h", h);
        }
        return m;
    }

    public static WhiteboardElement fromJson(Map<String, Object> m) {
        WhiteboardElement e = new WhiteboardElement();
        // A missing id becomes the four-character text "null", because String.valueOf turns a null
        // reference into that text.
        e.id = String.valueOf(m.get("id"));
        // A missing or unknown type name makes valueOf throw, and the element is then read as a
        // STROKE.
        try { e.type = Type.valueOf(String.valueOf(m.get("type"))); } catch (Exception ignored) { e.type = Type.STROKE; }
        e.color = String.valueOf(m.getOrDefault("color", "#ffffff"));
        e.thickness = asDouble(m.getOrDefault("thickness", 3));
        Object a = m.get("author");
        e.author = a == null ? null : String.valueOf(a);
        if (e.type == Type.STROKE) {
            List<Object> pts = CollabJson.asList(m.get("points"));
            // Values are read in pairs, and an odd trailing value is dropped, e.g. [1,2,3] yields
            // the single point (1,2).
            for (int i = 0; i + 1 < pts.size(); i += 2) {
                e.points.add(new double[]{asDouble(pts.get(i)), asDouble(pts.get(i + 1))});
            }
        } else if (e.type == Type.TEXT) {
            e.x = asDouble(m.get("x")); e.y = asDouble(m.get("y"));
            // A missing text becomes an empty string, and a missing fontSize becomes 20, matching
            // the field default.
            e.text = String.valueOf(m.getOrDefault("text", ""));
            e.fontSize = asDouble(m.getOrDefault("fontSize", 20));
        } else if (e.type == Type.IMAGE) {
            e.x = asDouble(m.get("x")); e.y = asDouble(m.get("y"));
            e.w = asDouble(m.get("w")); e.h = asDouble(m.get("h"));
            Object img = m.get("imageBase64");
            // A missing image is kept as null rather than turned into the text "null".
            e.imageBase64 = img == null ? null : String.valueOf(img);
        } else {
            e.x = asDouble(m.get("x")); e.y = asDouble(m.get("y"));
            e.w = asDouble(m.get("w")); e.h = asDouble(m.get("h"));
        }
        return e;
    }
}
