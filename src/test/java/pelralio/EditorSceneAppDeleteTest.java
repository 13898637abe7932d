/*
 * Exercises EditorSceneApp without starting it, so no GL context exists. It checks that
 * removeElement reports to the deleted callback and clearScene does not, and that an element given
 * a name already used by another element is still saved to its own file.
 */
package pelralio;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class EditorSceneAppDeleteTest {

    /** Only a user deletion reaches the deleted callback (which removes the file); a scene reload does not. */
    @Test
    public void clearingTheSceneIsNoDeletion() {
        EditorSceneApp app = new EditorSceneApp();   // never started: no GL context
        List<String> deleted = new ArrayList<>();
        // The callback records ids, so the test can see which removals reported.
        app.setOnElementDeleted(el -> deleted.add(el.id));

        app.createElement(SceneElement3D.ElementType.CUBE, 0, 1, 0);
        // clearScene empties the element list but must call nothing.
        app.clearScene();
        assertTrue(deleted.isEmpty());
        assertTrue(app.getElements().isEmpty());

        SceneElement3D sphere = app.createElement(SceneElement3D.ElementType.SPHERE, 0, 1, 0);
        app.removeElement(sphere.id);
        assertEquals(List.of(sphere.id), deleted);
    }

    /** A name repeated after a deletion still gets its own file, so both elements load back. */
    @Test
    public void repeatedNameIsSavedToItsOwnFile() throws Exception {
        java.io.File root = java.nio.file.Files.createTempDirectory("vj3d").toFile();
        EditorSceneApp app = new EditorSceneApp();   // never started: no GL context
        SceneElement3D first = app.createElement(SceneElement3D.ElementType.CUBE, 0, 1, 0);
        SceneElement3D second = app.createElement(SceneElement3D.ElementType.CUBE, 2, 1, 0);
        app.removeElement(first.id);
        SceneElement3D third = app.createElement(SceneElement3D.ElementType.CUBE, 4, 1, 0);
        // After first is removed, the third element gets the same name as second.
        assertEquals(second.name, third.name);
        app.saveAll(root);
        // Two live elements (second and third) must give two files under resources/vj3d even
        // though their names are equal.
        assertEquals(2, new java.io.File(root, "resources/vj3d").list().length);
    }
}
