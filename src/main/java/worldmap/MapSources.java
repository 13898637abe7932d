/*
 * Holds the fixed set of map sources and looks them up by id. Each entry is a UrlSource that fills
 * a URL template with zoom and tile coordinates and downloads the bytes through Http.get. Its
 * fetchTile can send all sources to another base URL through a system property, read on each call.
 */
package worldmap;

import java.io.IOException;
import java.util.List;

/**
 * Registro delle sorgenti mappa disponibili.
 */
public final class MapSources {

    private MapSources() {}

    /**
     * Constructor order is id, name, template, photographic, rowFirst, max zoom, tile limit per
     * import, concurrency, attribution, note. The two Sentinel-2 entries are row-first (template
     * gets z, y, x); the street map gets z, x, y. List.of makes the registry unmodifiable.
     */
    private static final List<MapSource> ALL = List.of(
        // ---------- foto satellitare ----------
        new UrlSource("eox-s2-2017",
            "Sentinel-2 cloudless 2017 (EOX) — CC BY",
            "https://tiles.maps.eox.at/wmts/1.0.0/s2cloudless-2017_3857/default/g/%d/%d/%d.jpg",
            true, true, 14, 20_000, 4,
            "Sentinel-2 cloudless - https://s2maps.eu by EOX IT Services GmbH (Contains modified Copernicus Sentinel data 2017)",
            "Foto satellitare open (10 m/px circa). Licenza CC BY 4.0: uso anche commerciale con attribuzione."),
        new UrlSource("eox-s2-2024",
            "Sentinel-2 cloudless 2024 (EOX) — CC BY-NC-SA",
            "https://tiles.maps.eox.at/wmts/1.0.0/s2cloudless-2024_3857/default/g/%d/%d/%d.jpg",
            true, true, 14, 20_000, 4,
            "Sentinel-2 cloudless - https://s2maps.eu by EOX IT Services GmbH (Contains modified Copernicus Sentinel data 2024)",
            "Piu' recente, ma licenza CC BY-NC-SA 4.0: SOLO uso non commerciale. Per uso commerciale vedi https://cloudless.eox.at"),

        // ---------- mappa stradale ----------
        new UrlSource("osm",
            "OpenStreetMap (mappa stradale)",
            "https://tile.openstreetmap.org/%d/%d/%d.png", false, false, 19, 20_000, 2,
            "© OpenStreetMap contributors (ODbL) - https://www.openstreetmap.org/copyright",
            "Dati ODbL: attribuzione obbligatoria. Mostra nomi, strade, icone ed edifici (fino a "
            + "zoom 19). Server pubblico OSM: uso normale da visualizzatore (tile caricate solo se "
            + "visibili, con cache locale).")
    );

    /**
     * Returns the same unmodifiable list on every call.
     */
    public static List<MapSource> all() { return ALL; }

    /**
     * Linear scan returning the first source whose id equals the argument; an unknown or null id
     * gives null, so callers must check.
     */
    public static MapSource byId(String id) {
        for (var s : ALL) if (s.id().equals(id)) return s;
        return null;
    }

    /** Sorgente basata su un template di URL. */
    static final class UrlSource implements MapSource {
        private final String id;
        private final String name;
        private final String urlFmt;           // formato con argomenti (z, x, y) o (z, y, x) secondo rowFirst
        private final String attribution;
        private final String note;
        private final boolean photo;
        /**
         * When true the template's second and third placeholders take y then x.
         */
        private final boolean rowFirst;
        private final int maxZoom;
        private final int maxTiles;
        private final int concurrency;

        UrlSource(String id, String name, String urlFmt, boolean photo, boolean rowFirst,
                  int maxZoom, int maxTiles, int concurrency, String attribution, String note) {
            this.id = id; this.name = name; this.urlFmt = urlFmt; this.photo = photo;
            this.rowFirst = rowFirst; this.maxZoom = maxZoom; this.maxTiles = maxTiles;
            this.concurrency = concurrency; this.attribution = attribution; this.note = note;
        }

        public String id() { return id; }
        public String displayName() { return name; }
        public String attribution() { return attribution; }
        public String licenseNote() { return note; }
        public int maxZoom() { return maxZoom; }
        /**
         * These sources need no key, allow caching and always report ready, so the not-ready check
         * in the importer never fires for them.
         */
        public boolean requiresApiKey() { return false; }
        public boolean storageAllowed() { return true; }
        public boolean photographic() { return photo; }
        public int maxTilesPerImport() { return maxTiles; }
        public int maxConcurrency() { return concurrency; }
        public boolean ready() { return true; }
        public String notReadyReason() { return ""; }

        public byte[] fetchTile(int zoom, int x, int y) throws IOException {
            // System property "worldmap.tiles" (a base URL, read on every call) sends every source
            // to <base>/<id>/z/x/y with the template's extension instead.
            String base = System.getProperty("worldmap.tiles");
            // A blank property is ignored. The extension is the template's text from its last dot,
            // so for the street map at zoom 3, x 4, y 2 the request becomes <base>/osm/3/4/2.png,
            // with the base trimmed first.
            if (base != null && !base.isBlank())
                return Http.get(base.trim() + "/" + id + "/" + zoom + "/" + x + "/" + y
                        + urlFmt.substring(urlFmt.lastIndexOf('.')));
            // Example: a row-first template at zoom 5, x 10, y 7 is filled as 5/7/10.
            var url = rowFirst ? String.format(urlFmt, zoom, y, x) : String.format(urlFmt, zoom, x, y);
            return Http.get(url);
        }
    }
}
