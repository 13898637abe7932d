package plugin;

import java.io.File;

/** Metadati letti dall'intestazione di un plugin, più il suo stato. */
public class PluginInfo {
    /**
     * Also the key suffix in Preferences and the folder name under the plugins root.
     */
    public String id;          // nome cartella (identificativo univoco)
    public String name;
    public String description;
    public String version;
    public File folder;
    public File jvlFile;       // jvl/codice.jvl
    public File iconFile;      // resources/ico.png (null se assente)
    public boolean enabled;
    /**
     * True only if the header could be read; enabled comes from Preferences and can be true for an
     * invalid plugin.
     */
    public boolean valid;
    public String errorMessage;

    @Override public String toString() {
        return "PluginInfo{" + id + ", enabled=" + enabled + ", valid=" + valid + "}";
    }
}
