package map3d;

import org.junit.Test;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;

public class ObjectEditorTest {

    /** Unmerge of a turned group scaled on one axis: the released object keeps that stretch on its own axis. */
    @Test
    public void unmergeKeepsTheGroupScaleOnTheChildAxis() {
        Map3DProject p = new Map3DProject(new File("."), "t");
        ObjectEditor ed = new ObjectEditor(p, new Map3DApp(), new ObjectEditor.Ui() {
            public void objectsChanged() {}
            public void selectionChanged() {}
            public void transformsChanged() {}
            public void objectsEdited() {}
            public void dirty() {}
            public void log(String message) {}
        });
        MapObject a = new MapObject(), b = new MapObject();
        b.pos = new double[] {4, 0, 0};
        p.objects.addAll(List.of(a, b));
        ed.setSelection(List.of(a.id, b.id));
        ed.merge();
        MapObject g = p.objects.get(0);
        g.rot = MapObject.Xf.fromEuler(0, 90, 0);
        g.scale = new double[] {2, 1, 1};
        ed.unmerge();
        assertArrayEquals(new double[] {2, 1, 1}, p.objects.get(0).scale, 1e-9);
    }
}
