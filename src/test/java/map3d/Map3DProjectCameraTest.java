/*
 * Checks that Map3DProject.cameraIsDefault still reports true after the default camera values are
 * pushed into a Map3DCameraController and read back, the target passing through float, and that a
 * one-degree yaw change counts as non-default.
 */
package map3d;

import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.*;

public class Map3DProjectCameraTest {

    /** The default camera still counts as default after its angles went through the controller's floats. */
    @Test
    public void defaultCameraSurvivesTheFloatRoundTrip() {
        // A fresh project, so its camera fields hold the defaults.
        Map3DProject p = new Map3DProject(new File("."), "t");
        Map3DCameraController c = new Map3DCameraController(new Camera(800, 600), null);
        c.setState(new Vector3f((float) p.camTarget[0], (float) p.camTarget[1], (float) p.camTarget[2]),
                p.camDistance, p.camYawDeg, p.camPitchDeg);
        // What the editor stores from Map3DApp's camera notification
        p.camDistance = c.getDist();
        p.camYawDeg = c.getYawDeg();
        p.camPitchDeg = c.getPitchDeg();
        assertTrue(p.cameraIsDefault());

        // One degree is far beyond any float rounding, so it must count as a change.
        p.camYawDeg += 1;
        assertFalse(p.cameraIsDefault());
    }
}
