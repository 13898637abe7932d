// STAND-IN of the Bukkit API, not the real one: only the members the Minecraft plugin build uses.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Flat "path: value" lines only, enough for the plugin's Config helper. */
public class YamlConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int c = line.indexOf(':');
                // Only flat key: value lines are kept here, and values stay raw strings, unlike
                // Bukkit's full YAML parsing.
                if (c > 0 && !line.trim().startsWith("#")) y.values.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
            }
        } catch (IOException ignored) {
            // a missing file is an empty configuration
        }
        return y;
    }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object v = values.get(path); return v == null ? def : String.valueOf(v); }
    public int getInt(String path) { return getInt(path, 0); }
    /**
     * A non-numeric value throws NumberFormatException here, where Bukkit returns the default.
     */
    public int getInt(String path, int def) { Object v = values.get(path); return v == null ? def : (int) Double.parseDouble(String.valueOf(v)); }
    public double getDouble(String path) { Object v = values.get(path); return v == null ? 0 : Double.parseDouble(String.valueOf(v)); }
    public boolean getBoolean(String path) { return Boolean.parseBoolean(String.valueOf(values.get(path))); }
    /**
     * This always returns a new empty list, whereas Bukkit returns the list stored at the path.
     */
    public List<String> getStringList(String path) { return new ArrayList<>(); }
    public boolean contains(String path) { return values.containsKey(path); }
    public void set(String path, Object value) { values.put(path, value); }

    public void save(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : values.entrySet()) sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
