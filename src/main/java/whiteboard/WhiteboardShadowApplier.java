/*
 * Turns one wire-format operation map into a change to the shared whiteboard model, choosing the
 * branch from the "op" value. The ops stroke_start, shape_add, text_add and image_add each build a
 * fresh element, stamp it with the caller's user and the op's id, and hand it to the model.
 * stroke_point then appends coordinates to the element a prior stroke_start stored under the same
 * id, so those ops must be applied in order. element_delete and clear remove from the model, while
 * stroke_end and unrecognised ops change nothing.
 */
package whiteboard;

import collab.CollabJson;

import java.util.Map;

/**
 * Applies a delta operation (as received over the wire) to a {@link WhiteboardModel}.
 *
 * <p>All numeric fields coming from JSON are read through CollabJson.asDouble.
 */
public final class WhiteboardShadowApplier {
    /**
     * Only the static apply is meant to be used, so no instances are created.
     */
    private WhiteboardShadowApplier() {
    }

    /**
     * @param model the shared model to mutate
     * @param user  the author to attribute to a newly-created element
     * @param m     the op map (keys: op + per-op fields)
     */
    public static void apply(WhiteboardModel model, String user, Map<String, Object> m) {
        // A map without "op" yields the string "null" here, which matches no case and falls
        // through to the ignored default.
        String opName = String.valueOf(m.get("op"));
        switch (opName) {
            case "stroke_start": {
                WhiteboardElement e = new WhiteboardElement();
                e.id = String.valueOf(m.get("id"));
                e.type = WhiteboardElement.Type.STROKE;
                e.color = String.valueOf(m.getOrDefault("color", "#ffffff"));
                // A missing thickness becomes 3, and a missing color becomes "#ffffff", the same
                // fallbacks that shape_add uses.
                e.thickness = CollabJson.asDouble(m.getOrDefault("thickness", 3));
                e.author = user;
                e.addPoint(CollabJson.asDouble(m.get("x")), CollabJson.asDouble(m.get("y")));
                model.put(e);
                break;
            }

            case "stroke_point": {
                // If no element exists under this id, for example because its stroke_start never
                // arrived, the point is silently dropped.
                WhiteboardElement e = model.get(String.valueOf(m.get("id")));
                if (e != null) e.addPoint(CollabJson.asDouble(m.get("x")), CollabJson.asDouble(m.get("y")));
                break;
            }

            case "stroke_end": {
                // no-op: the element is already fully built; nothing to mutate
                break;
            }

            case "shape_add": {
                WhiteboardElement e = new WhiteboardElement();
                e.id = String.valueOf(m.get("id"));
                // Only the exact value "ellipse" gives an ellipse; any other shape value, or none
                // at all, gives a rectangle.
                e.type = "ellipse".equals(m.get("shape")) ? WhiteboardElement.Type.ELLIPSE : WhiteboardElement.Type.RECT;
                e.color = String.valueOf(m.getOrDefault("color", "#ffffff"));
                e.thickness = CollabJson.asDouble(m.getOrDefault("thickness", 3));
                e.author = user;
                e.x = CollabJson.asDouble(m.get("x"));
                e.y = CollabJson.asDouble(m.get("y"));
                e.w = CollabJson.asDouble(m.get("w"));
                e.h = CollabJson.asDouble(m.get("h"));
                model.put(e);
                break;
            }

            case "text_add": {
                WhiteboardElement e = new WhiteboardElement();
                e.id = String.valueOf(m.get("id"));
                e.type = WhiteboardElement.Type.TEXT;
                e.color = String.valueOf(m.getOrDefault("color", "#ffffff"));
                e.author = user;
                e.x = CollabJson.asDouble(m.get("x"));
                e.y = CollabJson.asDouble(m.get("y"));
                e.text = String.valueOf(m.getOrDefault("text", ""));
                // A missing font size falls back to 20, and missing text becomes an empty string.
                e.fontSize = CollabJson.asDouble(m.getOrDefault("fontSize", 20));
                model.put(e);
                break;
            }

            case "image_add": {
                WhiteboardElement e = new WhiteboardElement();
                e.id = String.valueOf(m.get("id"));
                e.type = WhiteboardElement.Type.IMAGE;
                e.author = user;
                e.x = CollabJson.asDouble(m.get("x"));
                e.y = CollabJson.asDouble(m.get("y"));
                e.w = CollabJson.asDouble(m.get("w"));
                e.h = CollabJson.asDouble(m.get("h"));
                Object img = m.get("imageBase64");
                // The explicit null check keeps an absent image as null instead of the string
                // "null" that String.valueOf would produce.
                e.imageBase64 = img == null ? null : String.valueOf(img);
                model.put(e);
                break;
            }

            case "element_delete": {
                model.remove(String.valueOf(m.get("id")));
                break;
            }

            case "clear": {
                model.clear();
                break;
            }

            default:
                // unknown op: ignored
                break;
        }
    }
}
