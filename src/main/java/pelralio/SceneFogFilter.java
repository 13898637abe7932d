package pelralio;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.post.filters.FogFilter;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;

/**
 * Scene fog: jME's FogFilter (same colour, distance and density settings) with a material that
 * leaves the background alone. Pixels at the far plane (the sky, which has its own fog, or empty
 * background) keep their colour.
 */
public class SceneFogFilter extends FogFilter {

    public SceneFogFilter() {
        setName("SceneFogFilter");
    }

    @Override
    protected void initFilter(AssetManager manager, RenderManager renderManager,
                              ViewPort vp, int w, int h) {
        // Settings made before init are held by FogFilter; the setters reach this material after.
        material = new Material(manager, "pelralio/SceneFog.j3md");
        material.setColor("FogColor", getFogColor());
        material.setFloat("FogDensity", getFogDensity());
        material.setFloat("FogDistance", getFogDistance());
    }
}
