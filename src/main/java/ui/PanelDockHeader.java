/*
 * Turns a content component into a dockable panel whose header carries Float/Dock, Minimize and
 * Close buttons. Floating moves the content out of wrapPanel into an undecorated owned JWindow,
 * leaves a named placeholder label behind, and gives the window its own title bar for dragging and
 * a status strip with a resize grip. Docking removes that placeholder, puts the content back into
 * wrapPanel's center and disposes the window. The floating window's position and size are stored
 * in user Preferences under keys prefixed by panelId, read back on the next float, and cleared for
 * three fixed ids by resetAllPanels.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Header dockabile per un pannello.
 * Ogni pannello espone tre comandi: Float, Minimize, Close.
 */
public class PanelDockHeader extends JPanel {

    // ── Palette ──────────────────────────────────────────────────────────────
    private static final Color HDR_BG     = new Color(18,  18,  17);
    private static final Color HDR_ACC    = new Color(245, 185, 95);
    private static final Color BTN_DIM    = new Color(79,  78,  75);
    private static final Color BTN_HOV    = new Color(231, 219, 199);
    private static final Color BORDER_C   = new Color(54,  53,  51);

    // ── Stato ─────────────────────────────────────────────────────────────────
    private static final Preferences PREFS = Preferences.userNodeForPackage(PanelDockHeader.class);

    /**
     * Prefix for the four preference keys, panelId plus .fx, .fy, .fw and .fh, so each panel
     * remembers its own floating bounds.
     */
    private final String        panelId;
    private final JComponent    content;
    /**
     * Expected to use BorderLayout, because the content and the placeholder are both placed at
     * CENTER.
     */
    private final JPanel        wrapPanel;   // pannello contenitore
    /**
     * Non-null only between floatPanel and dockPanel.
     */
    private       JWindow       floatWin;
    private       boolean       isFloating  = false;
    private       boolean       minimized   = false;
    private final String        title;

    /**
     * dockPanel assumes that content lives in wrapPanel's CENTER when it is docked, since that is
     * where it is put back.
     */
    public PanelDockHeader(String panelId, String title, JComponent content, JPanel wrapPanel) {
        this.panelId   = panelId;
        this.title     = title;
        this.content   = content;
        this.wrapPanel = wrapPanel;

        setLayout(new BorderLayout(4, 0));
        setBackground(HDR_BG);
        // A preferred width of 0 leaves the width to the parent layout, so only the 26-pixel
        // height takes effect.
        setPreferredSize(new Dimension(0, 26));
        setBorder(new EmptyBorder(0, 10, 0, 4));

        // ── Linea inferiore sottile ──────────────────────────────────────────
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_C),
                new EmptyBorder(0, 10, 0, 4)));

        JLabel lbl = new JLabel(title);
        lbl.setFont(new Font("Monospaced", Font.BOLD, 10));
        lbl.setForeground(HDR_ACC);

        // ── Pulsanti ─────────────────────────────────────────────────────────
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 1, 2));
        btns.setOpaque(false);

        JButton floatBtn = mkBtn("⧉", "Float / Dock");
        JButton minBtn   = mkBtn("−", "Minimize");
        JButton closeBtn = mkBtn("×", "Close panel");

        floatBtn.addActionListener(e -> toggleFloat());
        minBtn.addActionListener(  e -> toggleMinimize());
        closeBtn.addActionListener(e -> closePanel());

        btns.add(floatBtn);
        btns.add(minBtn);
        btns.add(closeBtn);

        add(lbl,  BorderLayout.WEST);
        add(btns, BorderLayout.EAST);
    }

    // ── Pulsante header ──────────────────────────────────────────────────────
    private JButton mkBtn(String text, String tip) {
        // Flat, text-only button whose colour alone signals hover; it is used both in the header
        // and in the floating title bar.
        JButton b = new JButton(text);
        b.setFont(new Font("Arial", Font.BOLD, 11));
        b.setForeground(BTN_DIM);
        b.setPreferredSize(new Dimension(20, 20));
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setToolTipText(tip);
        b.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { b.setForeground(BTN_HOV); }
            public void mouseExited (MouseEvent e) { b.setForeground(BTN_DIM); }
        });
        return b;
    }

    // ── Float / Dock ─────────────────────────────────────────────────────────
    private void toggleFloat() {
        // A single button flips between the two states, and the public methods below also guard
        // against being called twice.
        if (!isFloating) floatPanel();
        else             dockPanel();
    }

    public void floatPanel() {
        // Guard so that a second float never creates another window or another placeholder.
        if (isFloating) return;
        isFloating = true;

        // Rimuove il contenuto dal wrapPanel
        wrapPanel.remove(content);
        // Segnala visivamente che il pannello è "in volo"
        JLabel ph = new JLabel("  ↗ Pannello flottante", SwingConstants.CENTER);
        ph.setForeground(BTN_DIM);
        ph.setFont(new Font("Monospaced", Font.ITALIC, 11));
        // dockPanel finds the placeholder by this name, so both places must use the same string.
        ph.setName("__placeholder__");
        wrapPanel.add(ph, BorderLayout.CENTER);
        wrapPanel.revalidate(); wrapPanel.repaint();

        // The window is owned by the frame that holds this header. A JWindow has no system
        // decorations, so the title bar and the resize grip built below are the only way to move
        // or resize it.
        floatWin = new JWindow(SwingUtilities.getWindowAncestor(this));
        floatWin.setLayout(new BorderLayout());

        // The title bar is built only after floatWin is assigned, because its drag, resize and
        // status-bar code all read that field.
        JPanel titleBar = buildFloatTitleBar();
        floatWin.add(titleBar, BorderLayout.NORTH);
        // Adds the content, just detached from wrapPanel, to the center of the floating window.
        floatWin.add(content,  BorderLayout.CENTER);
        floatWin.getRootPane().setBorder(BorderFactory.createLineBorder(new Color(80, 78, 75), 1));

        // Posizione e dimensione: da preferenze o default
        int fx = PREFS.getInt(panelId + ".fx", 300);
        // Falls back to a 280×450 window at (300, 200) when no bounds are stored for this panelId.
        int fy = PREFS.getInt(panelId + ".fy", 200);
        int fw = PREFS.getInt(panelId + ".fw", 280);
        int fh = PREFS.getInt(panelId + ".fh", 450);
        floatWin.setBounds(fx, fy, fw, fh);
        floatWin.setVisible(true);

        // Salva posizione/dimensione alla modifica
        floatWin.addComponentListener(new ComponentAdapter() {
            // Every resize or move writes straight to Preferences, so the next float reopens with
            // the last bounds.
            @Override public void componentResized(ComponentEvent e) {
                PREFS.putInt(panelId + ".fw", floatWin.getWidth());
                PREFS.putInt(panelId + ".fh", floatWin.getHeight());
            }
            @Override public void componentMoved(ComponentEvent e) {
                PREFS.putInt(panelId + ".fx", floatWin.getX());
                PREFS.putInt(panelId + ".fy", floatWin.getY());
            }
        });
    }

    public void dockPanel() {
        // Ignoring the call when already docked keeps the content from being added to wrapPanel
        // twice.
        if (!isFloating) return;
        isFloating = false;

        // Rimuove il placeholder
        for (Component c : wrapPanel.getComponents()) {
            // getComponents returns an array, so removing a child inside this loop does not
            // disturb the iteration.
            if (c instanceof JLabel lbl && "__placeholder__".equals(lbl.getName())) {
                wrapPanel.remove(c);
            }
        }
        wrapPanel.add(content, BorderLayout.CENTER);

        // Disposing after the content has been re-added leaves the content parented in wrapPanel
        // when the window is released.
        if (floatWin != null) { floatWin.dispose(); floatWin = null; }
        wrapPanel.revalidate(); wrapPanel.repaint();
    }

    // ── Title bar della finestra flottante ───────────────────────────────────
    private JPanel buildFloatTitleBar() {
        JPanel bar = new JPanel(new BorderLayout(4, 0));
        bar.setBackground(HDR_BG);
        bar.setPreferredSize(new Dimension(0, 28));
        bar.setBorder(new EmptyBorder(0, 10, 0, 4));

        // Titolo
        JLabel lbl = new JLabel(title);
        lbl.setFont(new Font("Monospaced", Font.BOLD, 10));
        lbl.setForeground(HDR_ACC);

        // Pulsanti nella title bar flottante
        JButton dockBtn  = mkBtn("⊞", "Dock back");

        dockBtn.addActionListener(e -> dockPanel());

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        btnPanel.setOpaque(false);
        btnPanel.add(dockBtn);

        bar.add(lbl, BorderLayout.WEST);
        bar.add(btnPanel, BorderLayout.EAST);

        // ── Drag della finestra ──────────────────────────────────────────────
        int[] origin = {0, 0};
        // Stores the press point in the bar's own coordinates. Because the bar moves with the
        // window, later drag events report positions relative to that same spot.
        bar.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) { origin[0] = e.getX(); origin[1] = e.getY(); }
        });
        bar.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                if (floatWin == null) return;
                Point loc = floatWin.getLocation();
                // The window shifts by the pointer's offset from the press point. A press at (50,
                // 10) followed by a drag event at (58, 13) moves the window 8 pixels right and 3
                // down.
                floatWin.setLocation(loc.x + e.getX() - origin[0], loc.y + e.getY() - origin[1]);
            }
        });

        // ── Resize handle in basso a destra ─────────────────────────────────
        JPanel resizeHandle = new JPanel() {
            // Draws six 2-pixel dots on a 4-pixel grid in a triangle: three in the top row, two in
            // the middle, one at bottom right.
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setColor(BTN_DIM);
                for (int i = 0; i < 3; i++)
                    for (int j = i; j < 3; j++)
                        g2.fillOval(3 + j * 4, 3 + i * 4, 2, 2);
            }
        };
        resizeHandle.setPreferredSize(new Dimension(14, 14));
        resizeHandle.setOpaque(false);
        resizeHandle.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));

        int[] resOrigin = {0, 0, 0, 0};  // mouseX, mouseY, origW, origH
        resizeHandle.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (floatWin == null) return;
                // Converts the point into window coordinates, because the grip itself moves as the
                // window grows, while the window's origin stays fixed during a resize.
                Point p = SwingUtilities.convertPoint(resizeHandle, e.getPoint(), floatWin);
                resOrigin[0] = p.x; resOrigin[1] = p.y;
                resOrigin[2] = floatWin.getWidth(); resOrigin[3] = floatWin.getHeight();
            }
        });
        resizeHandle.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                if (floatWin == null) return;
                Point p = SwingUtilities.convertPoint(resizeHandle, e.getPoint(), floatWin);
                // New size is the original size plus the pointer's travel, floored at 160×80.
                // Pressing at (270, 440) on a 280×450 window and dragging to (300, 470) gives
                // 310×480.
                int newW = Math.max(160, resOrigin[2] + (p.x - resOrigin[0]));
                int newH = Math.max(80,  resOrigin[3] + (p.y - resOrigin[1]));
                floatWin.setSize(newW, newH);
            }
        });

        // Status bar inferiore con la resize handle – la aggiungiamo al floatWin
        JPanel statusBar = new JPanel(new BorderLayout());
        statusBar.setBackground(new Color(14, 14, 14));
        statusBar.setPreferredSize(new Dimension(0, 16));
        statusBar.add(resizeHandle, BorderLayout.EAST);
        // La aggiungiamo più tardi tramite invokeLater, quando floatWin è assegnata
        SwingUtilities.invokeLater(() -> {
            // The status strip is added on a later event-queue pass. The null check skips it if
            // the panel was docked again before that pass runs.
            if (floatWin != null) {
                floatWin.add(statusBar, BorderLayout.SOUTH);
                floatWin.revalidate(); floatWin.repaint();
            }
        });

        return bar;
    }

    // ── Minimize ─────────────────────────────────────────────────────────────
    private void toggleMinimize() {
        // Hides only the content component, and the header stays visible. The revalidate affects
        // wrapPanel only.
        minimized = !minimized;
        content.setVisible(!minimized);
        if (wrapPanel != null) {
            wrapPanel.revalidate(); wrapPanel.repaint();
        }
    }

    // ── Close ────────────────────────────────────────────────────────────────
    private void closePanel() {
        // Docking first returns the content to wrapPanel and disposes the floating window before
        // the wrapper is hidden.
        if (isFloating) dockPanel();
        wrapPanel.setVisible(false);
        // Sposta il divisore del JSplitPane padre per chiudere lo spazio
        Container par = wrapPanel.getParent();
        // Moves the divider to whichever edge lies beside this panel, 0 for the left or top
        // component and the full width or height otherwise, so the sibling fills the freed space.
        if (par instanceof JSplitPane sp) {
            sp.setDividerLocation(sp.getOrientation() == JSplitPane.HORIZONTAL_SPLIT
                    ? (wrapPanel == sp.getLeftComponent() ? 0 : sp.getWidth())
                    : (wrapPanel == sp.getTopComponent()  ? 0 : sp.getHeight()));
        }
    }

    // ── Reset posizione/dimensione alla prossima apertura ────────────────────
    public static void resetAllPanels() {
        // Clears stored bounds only for these three ids; panels with any other panelId keep their
        // saved values.
        for (String key : new String[]{"inspector","filetree","console"}) {
            PREFS.remove(key + ".fx");
            PREFS.remove(key + ".fy");
            PREFS.remove(key + ".fw");
            PREFS.remove(key + ".fh");
        }
    }

    public boolean isCurrentlyFloating() { return isFloating; }
}
