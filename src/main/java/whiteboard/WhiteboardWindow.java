package whiteboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ui.VJLang;

/**
 * The collaborative whiteboard in its own window: a small, non-modal, resizable JDialog with a header
 * and a fullscreen toggle, opened near the bottom-right corner of the owner.
 *
 * The {@link WhiteboardModel} is passed in from outside, so the drawing lives on in the model
 * when this window is closed.
 */
public class WhiteboardWindow extends JDialog {

    private final WhiteboardPanel panel;
    private Rectangle boundsBeforeFullscreen;
    private boolean fullscreen = false;
    /**
     * No-op default, so windowClosed can run it without a null check even if setOnClosed is never
     * called.
     */
    private Runnable onClosed = () -> {};

    public WhiteboardWindow(Frame owner, WhiteboardModel model) {
        super(owner, VJLang.t("wb.window.title"), false); // false = non-modal
        // The panel shares the caller's model. Closing the window disposes the view but keeps the
        // drawing.
        this.panel = new WhiteboardPanel(model);

        setLayout(new BorderLayout());
        add(buildHeader(), BorderLayout.NORTH);
        add(panel, BorderLayout.CENTER);

        setResizable(true);
        // Default size; anchored to the owner's bottom-right corner when there is an owner.
        int w = 460, h = 340;
        if (owner != null) {
            java.awt.Rectangle ob = owner.getBounds();
            // Sits 24 px in from the owner's right edge and 60 px up from its bottom. For an owner
            // at (0,0) sized 1280x800 this gives x=796, y=400. The result is not clamped to the
            // screen.
            setBounds(ob.x + ob.width - w - 24, ob.y + ob.height - h - 60, w, h);
        } else {
            setSize(w, h);
            setLocationRelativeTo(null);
        }

        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                // JDialog hides on close by default. Disposing is what makes windowClosed fire and
                // run onClosed.
                dispose();
            }
            @Override public void windowClosed(WindowEvent e) {
                onClosed.run();
            }
        });
    }

    private JPanel buildHeader() {
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(new Color(0x1B, 0x1A, 0x19));
        header.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 6));
        JLabel title = new JLabel(VJLang.t("wb.window.title"));
        title.setForeground(new Color(0xD8, 0xD7, 0xD4));
        title.setFont(new Font("Arial", Font.BOLD, 12));
        header.add(title, BorderLayout.WEST);
        JButton fsBtn = new JButton("\u26F6"); // U+26F6 square four corners (fullscreen)
        fsBtn.setToolTipText(VJLang.t("wb.fullscreen"));
        fsBtn.setFocusPainted(false);
        fsBtn.setMargin(new Insets(2, 8, 2, 8));
        fsBtn.addActionListener(e -> toggleFullscreen());
        header.add(fsBtn, BorderLayout.EAST);
        return header;
    }

    /** Grows the window to cover the screen (it stays decorated, only the bounds change), and restores
     *  the previous bounds on the next call. */
    private void toggleFullscreen() {
        java.awt.GraphicsConfiguration gc = getGraphicsConfiguration();
        // Without a graphics configuration it falls back to the default screen size placed at the
        // origin.
        java.awt.Rectangle screen = (gc != null) ? gc.getBounds()
                : new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
        if (!fullscreen) {
            // Bounds are saved only when entering fullscreen, so resizing while fullscreen is lost
            // on restore.
            boundsBeforeFullscreen = getBounds();
            setBounds(screen);
            fullscreen = true;
        } else {
            if (boundsBeforeFullscreen != null) setBounds(boundsBeforeFullscreen);
            fullscreen = false;
        }
    }

    public WhiteboardPanel getPanel() { return panel; }

    public void setOnClosed(Runnable r) { this.onClosed = r; }
}
