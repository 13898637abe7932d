/*
 * Gives one static parser that passes text to CollabJson and returns the top-level JSON object as
 * a map.
 */
package utils;

import collab.CollabJson;

import java.io.IOException;
import java.util.Map;

/** JSON object reader for the JVL service replies (see {@link CollabJson}). */
public final class MiniJson {

    private MiniJson() {}

    /** Malformed input or a non-object throws IOException. */
    public static Map<String, Object> parseObject(String s) throws IOException {
        return CollabJson.parseObject(s);
    }
}
