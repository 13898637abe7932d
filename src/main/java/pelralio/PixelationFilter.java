package pelralio;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.post.Filter;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;

/**
 * Post-process filter that renders the scene in NxN pixel blocks for a
 * low-resolution look.
 */
public class PixelationFilter extends Filter {

    /**
     * Held as a float because the material parameter is a float. The value is always at least 1.
     */
    private float pixelSize;
    private Material mat;

    public PixelationFilter(int pixelSize) {
        super("PixelationFilter");
        this.pixelSize = Math.max(1, pixelSize);
    }

    @Override
    protected Material getMaterial() {
        return mat;
    }

    @Override
    protected void initFilter(AssetManager manager, RenderManager renderManager,
                              ViewPort vp, int w, int h) {
        // The material exists only after initFilter runs. A size set earlier is stored in the
        // field and applied here.
        mat = new Material(manager, "pelralio/Pixelation.j3md");
        mat.setFloat("PixelSize", pixelSize);
    }

    /** Change the block size at runtime (1 = pixel-perfect, larger = coarser). */
    public void setPixelSize(int size) {
        this.pixelSize = Math.max(1, size);
        // Before initFilter, mat is null. The new size is kept and picked up when the material is
        // created.
        if (mat != null) mat.setFloat("PixelSize", this.pixelSize);
    }
}
