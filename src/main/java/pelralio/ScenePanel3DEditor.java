package pelralio;

import com.jme3.system.JmeCanvasContext;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import ui.VJLang;

/**
 * Panneau Swing qui integre JME via {@link JmeCanvasContext}/{@link Canvas}.
 *
 * <p>Architecture :
 * <ul>
 *   <li>L'EditorSceneApp gere le cycle de vie JME (CONTEXT/CANVAS)</li>
 *   <li>Un Canvas AWT est insere dans ce panneau via BorderLayout.CENTER</li>
 *   <li>Les evenements souris/clavier sont routes vers l'app via le Canvas</li>
 * </ul>
 */
public class ScenePanel3DEditor extends JPanel {

    private static final Color BG_DARK = new Color(17, 17, 16);

    private final EditorSceneApp app = new EditorSceneApp();

    private Canvas jmeCanvas;

    public ScenePanel3DEditor() {
        setLayout(new BorderLayout());
        setBackground(BG_DARK);

        // 1. Configurer les settings, creer canvas + context
        app.setSettings(EditorSceneApp.buildSettings(1024, 768));
        app.createCanvas();  // cree le JmeCanvasContext sans demarrer

        // The cast holds only after createCanvas. The context it returns is not started until
        // addNotify.
        JmeCanvasContext ctx = (JmeCanvasContext) app.getContext();
        jmeCanvas = ctx.getCanvas();
        jmeCanvas.setPreferredSize(new Dimension(1024, 768));
        // Focus clavier : le canvas doit pouvoir recevoir KeyEvent
        jmeCanvas.setFocusable(true);
        add(jmeCanvas, BorderLayout.CENTER);

        // 2. Routage manuel souris uniquement (clic droit context menu)
        jmeCanvas.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Donner le focus clavier au Canvas AWT a chaque clic
                jmeCanvas.requestFocusInWindow();
                if (SwingUtilities.isRightMouseButton(e)) {
                    int h = jmeCanvas.getHeight();
                    // The menu opens from the pick callback, once the hit is known. A miss leaves
                    // the current selection as it is but still shows the menu.
                    app.pickIdAtScreen(e.getX(), e.getY(), h, hitId -> {
                        if (hitId != null) app.selectElement(hitId);
                        showContextMenu(e.getX(), e.getY());
                    });
                }
            }
        });

        // 3. Raccourcis clavier : Suppr et Ctrl+Z sont capturés via le Canvas
        jmeCanvas.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                // Ctrl shortcuts are checked first. Delete and Backspace act with or without Ctrl,
                // and do nothing when nothing is selected.
                boolean ctrl = (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0;
                if (ctrl && e.getKeyCode() == KeyEvent.VK_Z) {
                    app.undo();
                } else if (ctrl && e.getKeyCode() == KeyEvent.VK_Y) {
                    app.redo();
                } else if (ctrl && e.getKeyCode() == KeyEvent.VK_C) {
                    app.copySelected();
                } else if (ctrl && e.getKeyCode() == KeyEvent.VK_V) {
                    app.pasteClipboard();
                } else if (e.getKeyCode() == KeyEvent.VK_DELETE
                        || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                    SceneElement3D sel = app.getSelected();
                    if (sel != null) app.removeElement(sel.id);
                }
            }
        });

        // 4. Resize propage a JME
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                int w = getWidth();
                int h = getHeight();
                // A zero width or height, as reported before the first layout or while hidden, is
                // never passed on to the canvas or to JME.
                if (w > 0 && h > 0) {
                    // Mettre a jour le canvas ET les dimensions preferees
                    jmeCanvas.setSize(w, h);
                    jmeCanvas.setPreferredSize(new Dimension(w, h));
                    app.notifyResize(w, h);
                }
            }
        });

        // Donner le focus au canvas au demarrage
        SwingUtilities.invokeLater(jmeCanvas::requestFocusInWindow);
    }

    private volatile boolean canvasStarted = false;

    @Override
    public void addNotify() {
        super.addNotify();
        // addNotify runs again each time the panel is re-added to a displayable parent. The flag
        // limits startCanvas to a single call.
        if (canvasStarted) return;
        canvasStarted = true;

        // 1. Démarrer le rendu JME
        app.startCanvas();

        // 2. Après un court délai, ajuster la taille et forcer le focus
        new Thread(() -> {
            // Attendre l'initialisation du canvas
            try { Thread.sleep(500); } catch (InterruptedException e) {}
            // The wait runs off the EDT so the UI is not blocked, and sizing and focus are then
            // done back on the EDT. An interrupt only cuts the wait short.
            SwingUtilities.invokeLater(() -> {
                int w = getWidth(), h = getHeight();
                if (w > 0 && h > 0) {
                    jmeCanvas.setSize(w, h);
                    app.notifyResize(w, h);
                }
                // Forcer le rafraichissement du canvas
                refreshCanvas();
                requestCanvasFocus();
            });
        }).start();
    }

    /**
     * Donne le focus clavier au Canvas JME (sans effet si le canvas
     * n'existe pas).
     */
    public void requestCanvasFocus() {
        if (jmeCanvas == null) return;
        jmeCanvas.requestFocus();
        jmeCanvas.requestFocusInWindow();
    }

    public EditorSceneApp getApp() { return app; }

    private void showContextMenu(int x, int y) {
        // The selection is read once, when the menu opens. Every action below targets that
        // element, even if the selection changes before the item is clicked.
        SceneElement3D sel = app.getSelected();
        JPopupMenu menu = new JPopupMenu();
        // A heavyweight popup is required: a lightweight Swing popup would be painted beneath the
        // heavyweight AWT Canvas and never be seen.
        menu.setLightWeightPopupEnabled(false);

        JMenuItem duplicate = new JMenuItem(VJLang.t("editor3d.ctx.duplicate"));
        duplicate.setEnabled(sel != null);
        duplicate.addActionListener(e -> { if (sel != null) app.duplicateElement(sel.id); });
        JMenuItem rename = new JMenuItem(VJLang.t("editor3d.ctx.rename"));
        rename.setEnabled(sel != null);
        rename.addActionListener(e -> {
            // Cancel returns null, and blank input is ignored too. An accepted name is trimmed
            // before renaming.
            if (sel == null) return;
            String name = JOptionPane.showInputDialog(this,
                    VJLang.t("editor3d.ctx.rename.prompt"),
                    sel.name);
            if (name != null && !name.trim().isEmpty()) {
                app.renameElement(sel.id, name.trim());
            }
        });
        JMenuItem select = new JMenuItem(VJLang.t("editor3d.ctx.select"));
        select.setEnabled(sel != null);
        select.addActionListener(e -> { if (sel != null) app.selectElement(sel.id); });
        JMenuItem resetErase = new JMenuItem(VJLang.t("editor3d.eraser.resetmenu"));
        // Enabled only when the element has at least one erase mark. A null list and an empty list
        // both disable it.
        resetErase.setEnabled(sel != null && sel.eraseMarks != null && !sel.eraseMarks.isEmpty());
        resetErase.addActionListener(e -> {
            if (sel != null) app.clearEraseMarks(sel.id);
        });
        JMenuItem delete = new JMenuItem(VJLang.t("editor3d.ctx.delete"));
        delete.setEnabled(sel != null);
        delete.addActionListener(e -> { if (sel != null) app.removeElement(sel.id); });

        menu.add(duplicate);
        menu.add(rename);
        menu.add(select);
        menu.addSeparator();
        menu.add(resetErase);
        menu.addSeparator();
        menu.add(delete);
        menu.show(jmeCanvas, x, y);
    }

    public void setEraserActive(boolean active) { app.setEraserActive(active); }
    public void setEraserShape3D(String shape) { app.setEraserShape3D(shape); }
    public void setEraserSize3D(double size) { app.setEraserSize3D(size); }

    // ===== API publique =====

    public void loadProject(File projectRoot) {
        // Une tache vide est mise en file JME avant le chargement.
        app.enqueue(() -> {});
        app.loadSceneFromProject(projectRoot);
    }

    public void setShowGrid(boolean show) {
        app.setShowGrid(show);
    }

    public void resetCamera() {
        app.resetCamera();
    }

    /**
     * Force un refresh du Canvas JME pour reparer un affichage noir.
     * Masque brievement le Canvas puis le rerend.
     */
    public void refreshCanvas() {
        if (jmeCanvas == null) return;
        SwingUtilities.invokeLater(() -> {
            jmeCanvas.setVisible(false);
            jmeCanvas.setVisible(true);
            // Forcer un repaint du Canvas via son propre repaint AWT
            java.awt.Dimension d = jmeCanvas.getSize();
            // In AWT, setSize with an unchanged size has no effect. The height is bumped by one
            // pixel and then restored to force real resize events.
            jmeCanvas.setSize(d.width, d.height + 1);
            jmeCanvas.setSize(d.width, d.height);
            jmeCanvas.repaint();
            // Reafficher le panneau parent aussi (chaine Swing complete)
            revalidate();
            repaint();
        });
    }

    /** Arrete le rendu JME sans changer le layout. */
    public void stopRenderLoop() {
        // Any exception from stop is swallowed, so this never throws. Use awaitContextDestroyed to
        // learn when teardown has finished.
        try { app.stop(); } catch (Exception ignored) {}
    }

    /** Attend que le contexte JME soit détruit.
     *  Bloque le thread appelant jusqu'à {@code timeoutMs} millisecondes. */
    public boolean awaitContextDestroyed(long timeoutMs) {
        return app.awaitDestroyed(timeoutMs);
    }
}
