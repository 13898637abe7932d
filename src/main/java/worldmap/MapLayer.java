/*
 * A map region placed in the scene, with where it came from, as flat public fields and a
 * JSON-style map form. toJson writes a string-keyed map and fromJson rebuilds a layer from such a
 * map, using the same defaults as the field initialisers for missing keys. lat and lon stay NaN
 * for images that are not georeferenced, and hasGeo is how both directions tell these apart.
 */
package worldmap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Regione cartografica incollata in scena: un placement con metadati di provenienza.
 * Non serializza immagini (la texture e' un riferimento separato).
 */
public final class MapLayer {

    public String id;
    public String name = "Map";
    /** provider di origine */
    public String sourceId = "";
    public String attribution = "";

    /**
     * NaN in either field means no geographic position; toJson omits both keys in that case.
     */
    public double lat = Double.NaN, lon = Double.NaN;
    public int zoom = -1;                       // -1 = non georeferenziata
    public double widthM = 100, heightM = 100;  // dimensioni a terra
    public int pxW, pxH;                        // pixel della texture
    public double x, y, z;
    public double rotY;
    public double opacity = 1.0;
    public boolean visible = true;
    /** null = niente texture */
    public String texture;
    public boolean live;

    /**
     * Needs both coordinates, so a layer with only lat set still counts as not georeferenced.
     */
    public boolean hasGeo() { return !Double.isNaN(lat) && !Double.isNaN(lon); }

    public Map<String, Object> toJson() {
        var m = new LinkedHashMap<String, Object>();
        m.put("id", id);
        m.put("type", "map");
        m.put("name", name);
        m.put("source", sourceId);
        m.put("attribution", attribution);
        // The keys are written only together, so fromJson's containsKey checks bring a non-geo
        // layer back with NaN.
        if (hasGeo()) { m.put("lat", lat); m.put("lon", lon); }
        m.put("zoom", zoom);
        m.put("widthM", widthM);
        m.put("heightM", heightM);
        m.put("pxW", pxW);
        m.put("pxH", pxH);
        // The position goes out as a three-element list [x, y, z], the form fromJson expects.
        m.put("pos", List.of(x, y, z));
        m.put("rotY", rotY);
        m.put("opacity", opacity);
        m.put("visible", visible);
        m.put("live", live);
        if (texture != null) m.put("texture", texture);
        return m;
    }

    public static MapLayer fromJson(Map<String, Object> m) {
        var l = new MapLayer();
        l.id = Json.str(m.get("id"), null);
        l.name = Json.str(m.get("name"), "Map");
        l.sourceId = Json.str(m.get("source"), "");
        l.attribution = Json.str(m.get("attribution"), "");
        l.lat = m.containsKey("lat") ? Json.num(m.get("lat"), Double.NaN) : Double.NaN;
        l.lon = m.containsKey("lon") ? Json.num(m.get("lon"), Double.NaN) : Double.NaN;
        l.zoom = Json.integer(m.get("zoom"), -1);
        l.widthM = Json.num(m.get("widthM"), 100);
        l.heightM = Json.num(m.get("heightM"), 100);
        l.pxW = Json.integer(m.get("pxW"), 0);
        l.pxH = Json.integer(m.get("pxH"), 0);
        // A missing or shorter pos list leaves x, y, z at 0.
        if (m.get("pos") instanceof List<?> p && p.size() >= 3) {
            l.x = Json.num(p.get(0), 0); l.y = Json.num(p.get(1), 0); l.z = Json.num(p.get(2), 0);
        }
        l.rotY = Json.num(m.get("rotY"), 0);
        // Opacity is clamped into 0..1, so a stored 1.7 reads back as 1 and -0.2 as 0.
        l.opacity = Math.max(0, Math.min(1, Json.num(m.get("opacity"), 1)));
        l.visible = Json.bool(m.get("visible"), true);
        l.live = Json.bool(m.get("live"), false);
        l.texture = Json.str(m.get("texture"), null);
        return l;
    }
}
