/*
 * Holds a frame rate plus labeled text rows kept in insertion order, and `put` can be chained.
 */
package ui;

import java.util.LinkedHashMap;
import java.util.Map;

public class VJStats {
    public float fps = 0f;
    public final Map<String, String> rows = new LinkedHashMap<>();

    public VJStats put(String l, String v) { rows.put(l, v); return this; }

}
