package runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** Needs a display (Xvfb will do): a ProgramFrame is a JFrame. It is never shown. */
public class ProgramFrameDrawTest {

    @Test
    public void sceneDrawingStaysOverTheRedrawnScene() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ProgramFrame[] pf = new ProgramFrame[1];
        SwingUtilities.invokeAndWait(() -> pf[0] = new ProgramFrame("t", "2d"));
        // A scene change (the background), then a drawing, as Scene.setBackgroundColor + Scene.draw send them.
        pf[0].handleOutputLine("##VJ_CMD## SCENE_BG 0 0 255");
        pf[0].handleOutputLine("##VJ_CMD## SCENE_DRAW_RECT 255 0 0 80 20 100 100");
        BufferedImage img = new BufferedImage(800, 580, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            ProgramCanvas c = pf[0].getCanvas();
            c.setSize(800, 580);
            c.paint(img.getGraphics());
            pf[0].dispose();
        });
        // 80 wide, 20 high (r g b w h x y).
        assertEquals(0xFF0000, img.getRGB(170, 110) & 0xFFFFFF);
        assertTrue(img.getRGB(110, 140) != 0xFFFF0000);
        // Elsewhere the redrawn scene: the new blue background (under the grid and light wash).
        java.awt.Color bg = new java.awt.Color(img.getRGB(615, 455));
        assertTrue(bg.toString(), bg.getBlue() > 200 && bg.getRed() < 60);
    }
}
