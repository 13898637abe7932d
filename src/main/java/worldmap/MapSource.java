package worldmap;

import java.io.IOException;

/**
 * Sorgente di tile cartografiche.
 */
public interface MapSource {

    String id();

    String displayName();

    /** Attribuzione da mostrare in GUI. */
    String attribution();

    /** Nota di licenza/uso mostrata nella GUI. */
    String licenseNote();

    int maxZoom();

    default int tileSize() { return 256; }

    boolean requiresApiKey();

    boolean storageAllowed();

    /** Foto satellitare oppure mappa disegnata. */
    boolean photographic();

    /**
     * MapImporter.plan reports problem "tiles" above this count.
     */
    int maxTilesPerImport();

    /** Parallelismo massimo dei download nell'import (default prudente). */
    default int maxConcurrency() { return 4; }

    boolean ready();

    String notReadyReason();

    /**
     * MapImporter passes x already wrapped into 0..2^zoom-1.
     */
    byte[] fetchTile(int zoom, int x, int y) throws IOException;
}
