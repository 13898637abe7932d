/*
 * Loads a Map3D project from a folder on the Swing event thread and opens an editor window for it.
 * If loading fails, an error dialog is shown and onClose runs in place of opening the editor.
 */
package map3d;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Åpner et 3D-redigeringsvindu for et Map3D-prosjekt.
 */
public final class Map3DLauncher {
    private Map3DLauncher() {}

    public static void open(File projectRoot, Runnable onClose) {
        SwingUtilities.invokeLater(() -> {
            Map3DProject project;
            try {
                // The folder's own name is passed as the project name.
                project = Map3DProject.load(projectRoot, projectRoot.getName());
            } catch (IOException e) {
                JOptionPane.showMessageDialog(null,
                        Map3DLang.f("log.load.err", e.getMessage()), Map3DLang.t("frame.title"), JOptionPane.ERROR_MESSAGE);
                // onClose may be null; on success it is passed to the editor frame instead of
                // being run here.
                if (onClose != null) onClose.run();
                return;
            }
            new Map3DEditorFrame(project, onClose);
        });
    }
}
