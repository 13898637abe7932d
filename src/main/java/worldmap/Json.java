/*
 * Wraps the shared CollabJson reader and writer for the map files, turns its checked IOException
 * into IllegalArgumentException, and adds getters that read a parsed value with a fallback
 * default.
 */
package worldmap;

import collab.CollabJson;

import java.io.IOException;
import java.util.Map;

/**
 * JSON for the world-map and 3D-map files, on top of {@link CollabJson}: objects keep key order,
 * integer literals read back as Long, and write is deterministic and lossless (non-finite numbers
 * become null). Malformed input throws IllegalArgumentException.
 */
public final class Json {

    private Json() {}

    public static Map<String, Object> parseObject(String s) {
        try {
            return CollabJson.parseObject(s);
        } catch (IOException e) {
            // The cause is kept, so the original parse error can still be reached; callers need to
            // catch only the unchecked exception.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static String write(Object v) {
        return CollabJson.encode(v);
    }

    /** null gives def; any other value its string form. */
    public static String str(Object v, String def) {
        return v == null ? def : String.valueOf(v);
    }

    public static double num(Object v, double def) {
        // Any Number is accepted, so both a Long from an integer literal and a Double convert; a
        // string such as "3" gives def.
        return v instanceof Number n ? n.doubleValue() : def;
    }

    public static int integer(Object v, int def) {
        return v instanceof Number n ? n.intValue() : def;
    }

    public static boolean bool(Object v, boolean def) {
        // Only a real Boolean counts; the string "true" gives def.
        return v instanceof Boolean b ? b : def;
    }
}
