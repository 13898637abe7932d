package block;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class AssetRegistryTest {

    /** Every preset, as the pickers and Import from IDE read it, is a PNG on the classpath. */
    @Test
    public void everyPresetIsABundledImage() throws Exception {
        for (AssetRegistry.AssetEntry a : AssetRegistry.getAll()) {
            try (InputStream in = AssetRegistry.class.getResourceAsStream("/" + a.path())) {
                assertNotNull(a.path(), in);
                assertNotNull(a.path(), ImageIO.read(in));
            }
        }
    }

    /** A preset clicked, then the picker closed from its title bar: nothing is picked and the dialog goes away. */
    @Test
    public void pickerClosedFromTitleBarPicksNothing() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        String[] picked = {"not returned"};
        SwingUtilities.invokeLater(() -> picked[0] = AssetPickerDialog.show(new JPanel(), null));
        Window[] dlg = {null};
        for (int i = 0; i < 100 && dlg[0] == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) if (w instanceof AssetPickerDialog && w.isShowing()) dlg[0] = w;
        }
        assertNotNull(dlg[0]);
        SwingUtilities.invokeAndWait(() -> {
            Component item = firstClickable(dlg[0]);
            item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            dlg[0].dispatchEvent(new WindowEvent(dlg[0], WindowEvent.WINDOW_CLOSING));
        });
        for (int i = 0; i < 50 && "not returned".equals(picked[0]); i++) Thread.sleep(100);
        assertNull(picked[0]);
        assertFalse(dlg[0].isDisplayable());
    }

    /** The first asset item: a panel with the picker's own click handler. */
    private static Component firstClickable(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JPanel && k.getMouseListeners().length > 0
                    && k.getMouseListeners()[0].getClass().getName().startsWith("block.AssetPickerDialog$")) return k;
            if (k instanceof Container) { Component f = firstClickable((Container) k); if (f != null) return f; }
        }
        return null;
    }
}
