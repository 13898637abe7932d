/*
 * Loads the Sky and Pixelation material definitions with a desktop asset manager and no renderer,
 * so setting a parameter the definition lacks makes the call throw. It also checks that each
 * shader source resolves as text containing a main function.
 */
package pelralio;

import com.jme3.asset.AssetKey;
import com.jme3.asset.DesktopAssetManager;
import com.jme3.material.Material;
import com.jme3.math.Vector4f;
import com.jme3.texture.Image;
import com.jme3.texture.Texture2D;
import org.junit.Test;

import static org.junit.Assert.*;

public class SkyPixelationMaterialTest {

    /** Both material definitions parse without GL, take every parameter the code sets, and their shaders resolve. */
    @Test
    public void skyAndPixelationMaterialsTakeTheParametersTheCodeSets() {
        DesktopAssetManager am = new DesktopAssetManager(true);
        Material sky = new Material(am, "pelralio/Sky.j3md");
        // Each name must be declared in Sky.j3md; Material rejects an unknown parameter.
        for (String v : new String[] {"SkyColor", "GroundColor", "FogColor"}) sky.setVector4(v, new Vector4f(1, 0, 0, 1));
        for (String f : new String[] {"HorizonHeight", "HorizonBlend", "UseTexture", "FogEnabled", "FogSkyAmount"}) sky.setFloat(f, 0.5f);
        sky.setTexture("SkyTexture", new Texture2D(1, 1, Image.Format.RGBA8));

        // Created with pixel size 0; the size set after init must reach the material.
        PixelationFilter pix = new PixelationFilter(0);
        pix.initFilter(am, null, null, 64, 64);
        pix.setPixelSize(6);
        assertEquals(6f, pix.getMaterial().getParam("PixelSize").getValue());

        // A plain AssetKey loads the shader file as text, so contains can check its body.
        for (String s : new String[] {"pelralio/Sky.vert", "pelralio/Sky.frag", "pelralio/Pixelation.frag"})
            assertTrue(am.loadAsset(new AssetKey<>(s)).toString().contains("void main()"));
    }
}
