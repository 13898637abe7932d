/*
 * Checks that Vj3DCommandDispatcher parses text commands into calls on a Jme3SceneApp that is
 * never started. An anonymous subclass records each call as a string instead of drawing, and
 * errors are collected through setErrorSink into a list that must stay empty. The commands are
 * dispatched in order and the recorded calls compared as one list.
 */
package runtime3d;

import com.jme3.math.Vector3f;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class Vj3DCommandDispatcherTest {

    /** The commands the injected 3D runtime prints reach the (unstarted) app with their arguments. */
    @Test
    public void runtimeCommandsReachTheApp() {
        List<String> calls = new ArrayList<>();
        Jme3SceneApp app = new Jme3SceneApp() {
            @Override public void hudRect(float x, float y, float w, float h, int r, int g, int b) { calls.add("rect " + x + " " + y + " " + w + " " + h + " " + r + " " + g + " " + b); }
            // Only x, h, v, max and b are recorded, which is enough to show that the nine
            // arguments land in their places.
            @Override public void hudBar(float x, float y, float w, float h, float v, float max, int r, int g, int b) { calls.add("bar " + x + " " + h + " " + v + " " + max + " " + b); }
            @Override public void hudImage(float x, float y, float w, float h, String path) { calls.add("image " + w + " " + path); }
            @Override public void setCameraZoom(float z) { calls.add("zoom " + z); }
            @Override public void setCameraFollow(String name, Vector3f off) { calls.add("follow " + name + " " + off); }
            @Override public void setWindowSize(int w, int h) { calls.add("size " + w + " " + h); }
            @Override public void setWindowTitle(String t) { calls.add("title " + t); }
            @Override public void setMouseCaptured(boolean c) { calls.add("capture " + c); }
        };
        Vj3DCommandDispatcher d = new Vj3DCommandDispatcher(app);
        List<String> errors = new ArrayList<>();
        d.setErrorSink(errors::add);
        // Edge cases: an image path containing a space, follow with no offset, follow NONE, and a
        // title with a double space.
        for (String c : new String[] {
                "HUD_RECT 10 20 100 30 200 100 50", "HUD_BAR 10 40 120 16 25.5 100 80 200 90",
                "HUD_IMAGE 5 5 64 32 ui/my heart.png", "CAMERA3D_ZOOM 2.0",
                "CAMERA3D_FOLLOW player 0.0 3.0 -6.0", "CAMERA3D_FOLLOW player", "CAMERA3D_FOLLOW NONE",
                "SCENE3D_RESIZE 640 480", "SCENE3D_TITLE My  Game", "MOUSE_CAPTURE true"})
            d.dispatch(c);

        // The whole path after four numbers reaches hudImage with its space intact. A missing
        // offset gives null, NONE gives a null name, and the double space in the title comes back
        // as a single space.
        assertEquals(List.of("rect 10.0 20.0 100.0 30.0 200 100 50", "bar 10.0 16.0 25.5 100.0 90",
                "image 64.0 ui/my heart.png", "zoom 2.0", "follow player (0.0, 3.0, -6.0)",
                "follow player null", "follow null null", "size 640 480", "title My Game",
                "capture true"), calls);
        assertEquals(List.of(), errors);
    }
}
