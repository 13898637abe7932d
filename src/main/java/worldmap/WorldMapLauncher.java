package worldmap;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Entry point that opens the world-map designer editor on a project. */
public final class WorldMapLauncher {

    private WorldMapLauncher() {}

    /**
     * Open the designer on a project folder. {@code onClose} is handed to the
     * editor window; it is also run if the project fails to load.
     */
    public static void open(File projectRoot, Runnable onClose) {
        // The dialog and the editor frame are created on the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            WorldMapProject project;
            try {
                // The project name is taken from the folder name.
                project = WorldMapProject.load(projectRoot, projectRoot.getName());
            } catch (IOException e) {
                JOptionPane.showMessageDialog(null,
                        WMLang.f("log.world.err",
                                e.getMessage()),
                        WMLang.t("frame.title"), JOptionPane.ERROR_MESSAGE);
                // onClose also runs on load failure, so the caller's cleanup happens just as when
                // the editor closes.
                if (onClose != null) onClose.run();
                return;
            }
            new WorldMapEditorFrame(project, onClose);
        });
    }
}
