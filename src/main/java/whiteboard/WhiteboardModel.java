/*
 * Keeps a board's elements in a map keyed by id, and every method that touches the map is
 * synchronized on the model. toJson and loadFromJson convert the whole board to and from a
 * {"elements":[...]} document. loadFromDisk and saveToDisk move that text to and from
 * whiteboard.json under a given project root.
 */
package whiteboard;

import collab.CollabJson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A shared whiteboard: an ordered set of {@link WhiteboardElement}s keyed by id.
 */
public class WhiteboardModel {

    public static final String FILE_NAME = "whiteboard.json";

    /**
     * Iteration follows first insertion; putting an element whose id is already present replaces
     * it without moving its position.
     */
    private final LinkedHashMap<String, WhiteboardElement> elements = new LinkedHashMap<>();

    public synchronized void put(WhiteboardElement el) { elements.put(el.id, el); }

    public synchronized void remove(String id) { elements.remove(id); }

    public synchronized void clear() { elements.clear(); }

    public synchronized WhiteboardElement get(String id) { return elements.get(id); }

    /**
     * A copy of the value list is returned so callers can iterate outside the lock, though the
     * element objects themselves are shared.
     */
    public synchronized List<WhiteboardElement> all() { return new java.util.ArrayList<>(elements.values()); }

    /** {"elements":[...]} */
    public synchronized String toJson() {
        List<Object> arr = new ArrayList<>();
        for (WhiteboardElement e : elements.values()) arr.add(e.toJson());
        return CollabJson.encode(Map.of("elements", arr));
    }

    public synchronized void loadFromJson(String json) {
        // The board is cleared before parsing, so null, blank or malformed input leaves it empty;
        // a failure partway through the loop keeps the elements read before it.
        elements.clear();
        if (json == null || json.isBlank()) return;
        try {
            Map<String, Object> root = CollabJson.parseObject(json);
            for (Object o : CollabJson.asList(root.get("elements"))) {
                WhiteboardElement e = WhiteboardElement.fromJson(CollabJson.asMap(o));
                // When two entries share an id, the later one replaces the earlier.
                if (e.id != null) elements.put(e.id, e);
            }
        } catch (Exception ignored) { /* malformed JSON is ignored */ }
    }

    /** The whiteboard file for a project root. */
    public static File fileIn(File projectRoot) { return new File(projectRoot, FILE_NAME); }

    /** Loads the persisted whiteboard for a project if a file exists. */
    public void loadFromDisk(File projectRoot) {
        File f = fileIn(projectRoot);
        // A missing file, or a read error, leaves the current contents untouched, unlike
        // loadFromJson, which clears first.
        if (!f.exists()) return;
        try {
            loadFromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (IOException ignored) { }
    }

    /** Persists the current whiteboard as {@value #FILE_NAME} in the project root. */
    public void saveToDisk(File projectRoot) {
        File f = fileIn(projectRoot);
        // FileOutputStream overwrites any existing file; toJson builds its text under the lock,
        // and write errors are silently ignored.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            w.write(toJson());
        } catch (IOException ignored) { }
    }
}
