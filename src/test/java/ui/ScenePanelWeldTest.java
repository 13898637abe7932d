package ui;

import static org.junit.Assert.*;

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
}
