package runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** Needs a display (Xvfb will do): a ProgramFrame is a JFrame. It is never shown. */
public class ProgramFrameDrawTest {

    /** A new run window is fed as the program's output would feed it, then its canvas painted at 800 x 580. */
    private static BufferedImage paintAfter(java.util.function.Consumer<ProgramFrame> feed) throws Exception {
        ProgramFrame[] pf = new ProgramFrame[1];
        SwingUtilities.invokeAndWait(() -> pf[0] = new ProgramFrame("t", "2d"));
        feed.accept(pf[0]);
        BufferedImage img = new BufferedImage(800, 580, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            ProgramCanvas c = pf[0].getCanvas();
            c.setSize(800, 580);
            c.paint(img.getGraphics());
            pf[0].dispose();
        });
        return img;
    }

    @Test
    public void sceneDrawingStaysOverTheRedrawnScene() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        BufferedImage img = paintAfter(pf -> {
            // A scene change (the background), then a drawing, as Scene.setBackgroundColor + Scene.draw send them.
            pf.handleOutputLine("##VJ_CMD## SCENE_BG 0 0 255");
            pf.handleOutputLine("##VJ_CMD## SCENE_DRAW_RECT 255 0 0 80 20 100 100");
        });
        // 80 wide, 20 high (r g b w h x y).
        assertEquals(0xFF0000, img.getRGB(170, 110) & 0xFFFFFF);
        assertTrue(img.getRGB(110, 140) != 0xFFFF0000);
        // Elsewhere the redrawn scene: the new blue background (under the grid and light wash).
        java.awt.Color bg = new java.awt.Color(img.getRGB(615, 455));
        assertTrue(bg.toString(), bg.getBlue() > 200 && bg.getRed() < 60);
    }

    /** A run shows the scene's objects, not the editor's camera frame saved beside them. */
    @Test
    public void runDrawsSceneObjectsButNotTheCamera() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File root = Files.createTempDirectory("run2d").toFile();
        File vj = new File(root, "main/resources/vj");
        vj.mkdirs();
        ui.SceneElement cam = new ui.SceneElement("__camera__", "Camera", ui.SceneElement.ElementType.CAMERA, 0, 0);
        cam.isCamera = true;
        cam.w = 800;
        cam.h = 580;
        cam.color = java.awt.Color.RED;
        cam.saveToVjFile(new File(vj, "_camera.vj"));
        ui.SceneElement box = new ui.SceneElement("elem_1", "Box", ui.SceneElement.ElementType.CUBE, 100, 100);
        box.color = java.awt.Color.GREEN;
        box.saveToVjFile(new File(vj, "Box.vj"));

        BufferedImage img = paintAfter(pf -> pf.loadSceneElements(root));
        java.awt.Color inBox = new java.awt.Color(img.getRGB(510, 400)), beside = new java.awt.Color(img.getRGB(700, 500));
        assertTrue(inBox.toString(), inBox.getGreen() > 200 && inBox.getRed() < 60);
        assertTrue(beside.toString(), beside.getRed() < 200);
    }

    /** A key held when the run window loses focus is released, so the next press is a new KEY_DOWN. */
    @Test
    public void focusLossReleasesHeldKey() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        SwingUtilities.invokeAndWait(() -> {
            ProgramFrame pf = new ProgramFrame("t", "2d");
            pf.setProcessStdin(out);
            ProgramCanvas c = pf.getCanvas();
            java.awt.event.KeyEvent a = new java.awt.event.KeyEvent(c, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0,
                    java.awt.event.KeyEvent.VK_A, 'a');
            for (java.awt.event.KeyListener l : c.getKeyListeners()) l.keyPressed(a);
            java.awt.event.WindowEvent lost = new java.awt.event.WindowEvent(pf, java.awt.event.WindowEvent.WINDOW_LOST_FOCUS);
            for (java.awt.event.WindowFocusListener l : pf.getWindowFocusListeners()) l.windowLostFocus(lost);
            for (java.awt.event.KeyListener l : c.getKeyListeners()) l.keyPressed(a);
            pf.dispose();
        });
        assertEquals("##VJ_EVENT## KEY_DOWN A\n##VJ_EVENT## KEY_UP A\n##VJ_EVENT## WIN_FOCUS_LOST\n##VJ_EVENT## KEY_DOWN A\n",
                out.toString().replace("\r", ""));
    }

    /** UiText.setAlpha(0), as the widget syncs it: the text at the buffer centre is drawn fully transparent. */
    @Test
    public void textAlphaIsDrawn() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        String text = java.util.Base64.getEncoder().encodeToString("WWWW".getBytes());
        BufferedImage img = paintAfter(pf -> pf.handleOutputLine(
            "##VJ_CMD## UI_SYNC TEXT t 0 0 200 50 1 0 0 0 0 255 255 255 -1 0 0 2 0 40 1 0 0 -1 0 " + text));
        for (int x = 400; x < 560; x++)
            for (int y = 290; y < 340; y++)
                assertTrue(x + "," + y, (img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF);
    }
}
