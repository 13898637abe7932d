package worldmap;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.scene.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Ground view for the map, drawn with an unshaded white-tinted material.
 *
 * <p>The geometry and image fetching live in the shared {@link BaseView}; this
 * class only supplies the unshaded textured material.
 */
public final class WorldGround {

    private final BaseView view;

    public WorldGround(AssetManager assets, RenderManager rm, Node parent) {
        Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        // White leaves the texture colours unchanged, since Unshaded multiplies the texture by
        // this colour.
        mat.setColor("Color", ColorRGBA.White);
        this.view = new BaseView(assets, rm, parent, mat);
    }

    /**
     * Set the source region, zoom and tile set.
     * {@code styleId} selects the base-map style (see {@link MapSources}); an
     * unknown id falls back to the first available style.
     */
    public void configure(double originLat, double originLon, int baseZoom,
                          Set<Long> tilePlateIds, String styleId) {
        MapSource source = MapSources.byId(styleId);
        // A null or unknown id falls back to the first style, so MapSources.all() must not be
        // empty or get(0) throws.
        if (source == null) source = MapSources.all().get(0);
        // The plate set is copied, so later changes to the caller's set do not reach the view.
        view.configure(new BaseView.Config(originLat, originLon, baseZoom,
                new HashSet<>(tilePlateIds), source));
    }

    /** Updates the view for the current camera. Call every frame. */
    public void update(Camera cam, float tpf, int detailPx) {
        view.update(cam, 1.0, tpf, detailPx);
    }

    public void clear() { view.clear(); }

    public static int defaultDetailPx() { return WorldMapPrefs.lodPx(); }

    /** Base-map styles as {@code [id, label]} pairs, for UI dropdowns. */
    public static List<String[]> styles() {
        List<String[]> out = new ArrayList<>();
        for (MapSource s : MapSources.all()) out.add(new String[] {s.id(), WMLang.styleName(s)});
        return out;
    }

    /** Attribution string for a style (empty if unknown). */
    public static String attribution(String styleId) {
        MapSource s = MapSources.byId(styleId);
        // An unknown id gives an empty string rather than null, so callers can display the result
        // directly.
        return s == null ? "" : s.attribution();
    }
}
