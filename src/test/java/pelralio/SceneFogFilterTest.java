/*
 * Checks SceneFogFilter and AmbientSettingsIO without a GL context: fog settings given before and
 * after initFilter must all land on the fog material, and a very small fog density must load back
 * unchanged from a saved settings file.
 */
package pelralio;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import org.junit.Test;

import static org.junit.Assert.*;

public class SceneFogFilterTest {

    /** Loads the material definition (no GL needed) and checks that every setter reaches it. */
    @Test
    public void settingsBeforeAndAfterInitReachTheSceneFogMaterial() {
        // A local subclass exposes the protected material field to the assertions.
        class Probe extends SceneFogFilter {
            Material mat() { return material; }
        }
        Probe f = new Probe();
        // Color and distance are set before a material exists, so initFilter must carry them over.
        f.setFogColor(ColorRGBA.Red);
        f.setFogDistance(150f);
        // The asset manager with its default configuration finds the j3md; the render manager and
        // view port are null.
        f.initFilter(new DesktopAssetManager(true), null, null, 64, 64);
        // Density is set after init, so it goes straight to the material.
        f.setFogDensity(2.0f);

        assertEquals("pelralio/SceneFog.j3md", f.mat().getMaterialDef().getAssetName());
        assertEquals(ColorRGBA.Red, f.mat().getParam("FogColor").getValue());
        assertEquals(150f, f.mat().getParam("FogDistance").getValue());
        assertEquals(2.0f, f.mat().getParam("FogDensity").getValue());
    }

    /** A fog density below 0.001 is saved in exponent form (5.0E-4) and loads back unchanged. */
    @Test
    public void smallFogDensityLoadsBackUnchanged() throws Exception {
        java.io.File f = java.io.File.createTempFile("ambient_settings", ".json");
        // The temporary file is removed when the JVM exits.
        f.deleteOnExit();
        AmbientSettings s = new AmbientSettings();
        s.fogDensity = 0.0005f;
        AmbientSettingsIO.save(f, s);
        AmbientSettings back = new AmbientSettings();
        AmbientSettingsIO.load(f, back);
        // The 1e-7 tolerance is far below the 5e-4 value, so a lost or rounded exponent would
        // fail.
        assertEquals(0.0005f, back.fogDensity, 1e-7f);
    }
}
