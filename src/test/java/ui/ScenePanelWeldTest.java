package ui;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ScenePanelWeldTest {

    /** Weld's save path: a merged object named like one of its parts survives Reload All. */
    @Test
    public void weldedObjectSurvivesReload() throws Exception {
        File root = Files.createTempDirectory("weld").toFile();
        File res = new File(root, "main/resources");
        res.mkdirs();
        ScenePanel sp = new ScenePanel();
        sp.setProjectRoot(root);
        SceneElement part = new SceneElement("elem_1", "Group", SceneElement.ElementType.CUBE, 0, 0);
        sp.addElementDirectly(part);
        sp.autoSaveElement(part);

        // As MainFrame.weldElements: PNG in resources, originals removed, merged added and saved.
        File png = new File(res, "Group.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
        SceneElement merged = new SceneElement("elem_2", "Group", SceneElement.ElementType.IMAGE, 0, 0);
        merged.imagePath = png.getAbsolutePath();
        sp.removeElement(part);
        sp.addElementDirectly(merged);
        sp.autoSaveElement(merged);

        sp.loadSceneFromProject(root);
        assertEquals(1, sp.getElements().size());
        assertEquals(SceneElement.ElementType.IMAGE, sp.getElements().get(0).type);
    }

    /** An object inside the camera frame is the one a click picks and a drag moves and saves. */
    @Test
    public void objectInsideCameraFrameIsDraggedNotTheCamera() throws Exception {
        File root = Files.createTempDirectory("pick").toFile();
        new File(root, "main/resources").mkdirs();
        ScenePanel sp = new ScenePanel();
        sp.setSize(800, 580);
        sp.setProjectRoot(root);
        sp.loadSceneFromProject(root);
        sp.autoSaveElement(sp.getOrCreateCamera());
        SceneElement box = new SceneElement("elem_1", "Box", SceneElement.ElementType.CUBE, 10, 10);
        box.layer = -1;
        sp.addElementDirectly(box);
        sp.autoSaveElement(box);
        // Reopened: the saved camera is in the element list too, after the lower layer.
        sp.loadSceneFromProject(root);
        box = sp.getElements().stream().filter(e -> e.name.equals("Box")).findFirst().orElseThrow();
        double boxX = box.x;
        // The camera (0,0, full frame) is at the panel's center, so the box is drawn at 410,300.
        int[][] path = {{MouseEvent.MOUSE_PRESSED, 420, 310}, {MouseEvent.MOUSE_DRAGGED, 470, 360},
                {MouseEvent.MOUSE_RELEASED, 470, 360}};
        for (int[] ev : path)
            sp.dispatchEvent(new MouseEvent(sp, ev[0], 0, MouseEvent.BUTTON1_DOWN_MASK, ev[1], ev[2], 1, false,
                    MouseEvent.BUTTON1));
        assertEquals(boxX + 50, box.x, 0.01);
        assertEquals(0, sp.getOrCreateCamera().x, 0.01);
        assertEquals(boxX + 50, SceneElement.fromVjFile(new File(box.vjFilePath)).x, 0.01);
    }

    /** Save: an element whose file can't be written says so, so Save doesn't count it as saved. */
    @Test
    public void failedElementSaveIsReported() throws Exception {
        File root = Files.createTempDirectory("save").toFile();
        File vjAsFile = new File(root, "vj");
        Files.writeString(vjAsFile.toPath(), "");
        SceneElement el = new SceneElement("elem_1", "Box", SceneElement.ElementType.CUBE, 0, 0);
        assertFalse(el.saveToVjFile(new File(vjAsFile, "Box.vj")));
        assertTrue(el.saveToVjFile(new File(root, "Box.vj")));
    }
}
