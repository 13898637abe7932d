/*
 * Stores a list of named server entries in the user's Preferences as one JSON array string under a
 * single key. Every change is a load-modify-save cycle: add and remove re-read the whole list,
 * change it and write all of it back. No list is kept in memory, so the stored string is the only
 * copy.
 */
package collab;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.prefs.Preferences;

/**
 * Repository of servers ("sessions") saved by name.
 *
 * Persisted via {@link Preferences} as a JSON array under a single
 * key.
 */
public final class SavedServersStore {

    private SavedServersStore() {}

    public static final class SavedServer {
        public String name;     // nome mostrato in lista (es. "rocket-game LAN")
        public String host;     // host del server (es. "localhost" o "203.0.113.10")
        public int    port;     // porta TCP (5599 default)
        public String folder;   // cartella associata al server

        public SavedServer(String name, String host, int port, String folder) {
            this.name = name; this.host = host; this.port = port; this.folder = folder;
        }
    }

    /**
     * This is a per-user node chosen by this class's package.
     */
    private static final Preferences PREFS =
        Preferences.userNodeForPackage(SavedServersStore.class);
    private static final String KEY = "collab.savedServers.json";

    public static List<SavedServer> load() {
        List<SavedServer> out = new ArrayList<>();
        // When the key is missing, the default "[]" gives an empty list.
        String raw = PREFS.get(KEY, "[]");
        try {
            Object parsed = CollabJson.parse(raw);
            for (Object o : CollabJson.asList(parsed)) {
                Map<String, Object> m = CollabJson.asMap(o);
                // Each missing field takes a default, so {"host":"h"} loads as name "Server", port
                // 5599 and folder "". Any parse or cast failure ends the loop, and the entries
                // read before it are still returned.
                out.add(new SavedServer(
                    String.valueOf(m.getOrDefault("name", "Server")),
                    String.valueOf(m.getOrDefault("host", "localhost")),
                    CollabJson.asInt(m.getOrDefault("port", 5599)),
                    String.valueOf(m.getOrDefault("folder", ""))));
            }
        } catch (Exception ignored) {}
        return out;
    }

    public static void save(List<SavedServer> servers) {
        List<Map<String,Object>> raw = new ArrayList<>();
        for (SavedServer s : servers) {
            raw.add(CollabJson.obj("name", s.name, "host", s.host,
                                   "port", s.port, "folder", s.folder));
        }
        // This overwrites the whole stored array with the given list.
        PREFS.put(KEY, CollabJson.encode(raw));
    }

    public static void add(SavedServer s) {
        List<SavedServer> l = load();
        // No duplicate check is made, so adding the same entry twice stores it twice.
        l.add(s);
        save(l);
    }

    public static void remove(SavedServer s) {
        List<SavedServer> l = load();
        // Entries are matched on all four fields, not by reference, and every duplicate equal to s
        // is removed.
        l.removeIf(x -> Objects.equals(x.name, s.name)
                     && Objects.equals(x.host, s.host)
                     && x.port == s.port
                     && Objects.equals(x.folder, s.folder));
        save(l);
    }
}
