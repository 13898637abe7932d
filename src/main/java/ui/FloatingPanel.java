/*
 * A dark-themed Swing panel that stacks a 30-pixel title bar over a content area, moves when the
 * title bar is dragged and resizes from the border band around its edges. The constructor builds
 * both parts and then installs the listeners once. The resize listeners share the res* fields:
 * mousePressed fills them and mouseDragged reads them, so each resize is measured from the size
 * and position at press time. Edges are a bit mask (1 east, 2 south, 4 west, 8 north) that selects
 * both the resize arithmetic and the cursor. Minimize toggles the content area and collapses the
 * preferred height; close only hides the panel.
 */
package ui;

/**
 * FloatingPanel — JPanel ridimensionabile e trascinabile.
 *
 * Layout: title bar in alto (con bottoni minimize/close), contenuto
 * sotto. Drag dal title bar; resize dai bordi (8 direzioni).
 */
public class FloatingPanel extends javax.swing.JPanel {

    // Colori del tema scuro.
    private static final java.awt.Color BG_TITLE   = new java.awt.Color( 23,  23,  22);
    private static final java.awt.Color BG_BODY    = new java.awt.Color( 29,  29,  28);
    private static final java.awt.Color BORDER_C   = new java.awt.Color( 54,  53,  51);
    private static final java.awt.Color FG_TITLE   = new java.awt.Color(221, 207, 179);
    private static final java.awt.Color FG_MUTED   = new java.awt.Color( 97,  96,  93);
    private static final java.awt.Color ACCENT     = new java.awt.Color(245, 185,  95);

    private final javax.swing.JPanel titleBar;
    private javax.swing.JPanel       contentArea = null;
    private final javax.swing.JLabel titleLabel;

    // Stato drag/resize
    private boolean  resizing = false;
    /**
     * Edge mask captured by the last press; 0 means the press was outside the margin band and no
     * resize started.
     */
    private int      resizeDir = 0;
    /**
     * Mouse screen position and panel size at press time; each drag step measures its delta from
     * these, not from the previous event, so the size follows the pointer exactly.
     */
    private int      resX, resY, resW, resH;
    // Posizione del pannello all'inizio del resize
    private int      resPX, resPY;
    /**
     * Width of the band along each border that counts as a resize handle; the comparisons in
     * getResizeDir include the boundary pixel.
     */
    private static final int RESIZE_MARGIN = 6;

    public FloatingPanel(String title, javax.swing.JComponent content) {
        setLayout(new java.awt.BorderLayout(0, 0));
        setOpaque(true);
        setBackground(BG_BODY);
        setBorder(javax.swing.BorderFactory.createLineBorder(BORDER_C, 1));

        // ── Title bar ────────────────────────────────────────────────
        titleBar = new javax.swing.JPanel(new java.awt.BorderLayout());
        titleBar.setBackground(BG_TITLE);
        // Width 0 is harmless because the NORTH slot of BorderLayout stretches the bar to the
        // panel width; only the 30-pixel height matters, and the minimize handler reuses that 30.
        titleBar.setPreferredSize(new java.awt.Dimension(0, 30));
        titleBar.setBorder(new javax.swing.border.EmptyBorder(0, 10, 0, 4));

        titleLabel = new javax.swing.JLabel(title);
        titleLabel.setFont(new java.awt.Font("Monospaced",
            java.awt.Font.BOLD, 11));
        titleLabel.setForeground(FG_TITLE);

        // Bottoni minimize + close
        javax.swing.JButton closeBtn = new javax.swing.JButton("×");
        closeBtn.setFont(new java.awt.Font("Arial",
            java.awt.Font.BOLD, 14));
        closeBtn.setForeground(FG_MUTED);
        closeBtn.setBackground(BG_TITLE);
        closeBtn.setBorderPainted(false);
        closeBtn.setContentAreaFilled(false);
        closeBtn.setFocusPainted(false);
        closeBtn.setPreferredSize(new java.awt.Dimension(24, 24));
        closeBtn.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent e) {
                closeBtn.setForeground(new java.awt.Color(239, 68, 68));
            }
            public void mouseExited(java.awt.event.MouseEvent e) {
                closeBtn.setForeground(FG_MUTED);
            }
        });
        // Closing only hides the panel; it stays in its parent and setVisible(true) shows it again
        // with its state intact.
        closeBtn.addActionListener(e -> setVisible(false));

        javax.swing.JButton minBtn = new javax.swing.JButton("−");
        minBtn.setFont(new java.awt.Font("Arial",
            java.awt.Font.BOLD, 14));
        minBtn.setForeground(FG_MUTED);
        minBtn.setBackground(BG_TITLE);
        minBtn.setBorderPainted(false);
        minBtn.setContentAreaFilled(false);
        minBtn.setFocusPainted(false);
        minBtn.setPreferredSize(new java.awt.Dimension(24, 24));
        minBtn.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent e) {
                minBtn.setForeground(new java.awt.Color(245, 158, 11));
            }
            public void mouseExited(java.awt.event.MouseEvent e) {
                minBtn.setForeground(FG_MUTED);
            }
        });
        // contentArea is still null while the constructor runs, but this handler runs only on a
        // click after construction, when the field is set.
        minBtn.addActionListener(e -> {
            contentArea.setVisible(!contentArea.isVisible());
            // Quando minimizzato, riduci l'altezza al solo title bar.
            // (L'utente può re-espandere cliccando di nuovo.)
            setPreferredSize(contentArea.isVisible()
                ? null
                : new java.awt.Dimension(getWidth(), 30));
            // Re-runs the parent's layout so the new preferred size and content visibility take
            // effect.
            revalidate();
        });

        javax.swing.JPanel winBtns = new javax.swing.JPanel(
            new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 2, 3));
        winBtns.setOpaque(false);
        winBtns.add(minBtn);
        winBtns.add(closeBtn);

        titleBar.add(titleLabel, java.awt.BorderLayout.WEST);
        titleBar.add(winBtns,    java.awt.BorderLayout.EAST);

        // ── Content area ─────────────────────────────────────────────
        contentArea = new javax.swing.JPanel(new java.awt.BorderLayout());
        contentArea.setOpaque(false);
        contentArea.setBorder(new javax.swing.border.EmptyBorder(4, 4, 4, 4));
        // With null content the area stays empty; callers can fill it later through
        // getContentArea.
        if (content != null) contentArea.add(content, java.awt.BorderLayout.CENTER);

        add(titleBar,    java.awt.BorderLayout.NORTH);
        add(contentArea, java.awt.BorderLayout.CENTER);

        // Runs last because the drag listeners are attached to titleBar, which must already exist.
        installDragAndResize();
    }

    /** Imposta un nuovo titolo (es. con info di contesto). */
    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    /** Accessor al contenuto (per layout interno). */
    public javax.swing.JPanel getContentArea() { return contentArea; }

    // ── Drag/Resize ──────────────────────────────────────────────────

    private void installDragAndResize() {
        // Drag dal title bar
        final int[] dragStart = new int[4];  // mouseScreenX, mouseScreenY, panelX, panelY
        // dragStart holds mouse screen X/Y and panel X/Y at press; an array lets the two anonymous
        // listeners share values they could not reassign as plain captured locals.
        titleBar.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent e) {
                dragStart[0] = e.getXOnScreen();
                dragStart[1] = e.getYOnScreen();
                dragStart[2] = getX();
                dragStart[3] = getY();
            }
        });
        titleBar.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override public void mouseDragged(java.awt.event.MouseEvent e) {
                int dx = e.getXOnScreen() - dragStart[0];
                int dy = e.getYOnScreen() - dragStart[1];
                // Limita al parent (per non sparire dallo schermo)
                java.awt.Container parent = getParent();
                // With no parent there are no bounds to clamp to, so the drag is ignored.
                if (parent == null) return;
                // Example: parent 800 wide, panel 300, start x 450, dx +200 gives 650, capped at
                // 500 so the right edge stays inside; negative results rise to 0. A panel wider
                // than its parent makes the cap negative, and max then pins x at 0.
                int nx = Math.max(0, Math.min(parent.getWidth()  - getWidth(),  dragStart[2] + dx));
                int ny = Math.max(0, Math.min(parent.getHeight() - getHeight(), dragStart[3] + dy));
                setLocation(nx, ny);
            }
        });

        // Resize dai bordi
        addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent e) {
                resizeDir = getResizeDir(e.getX(), e.getY());
                if (resizeDir != 0) {
                    resizing = true;
                    resX = e.getXOnScreen();
                    resY = e.getYOnScreen();
                    resW = getWidth();
                    resH = getHeight();
                    resPX = getX();
                    resPY = getY();
                }
            }
            @Override public void mouseReleased(java.awt.event.MouseEvent e) {
                // Clearing the flag on release keeps a later drag that starts away from the border
                // from resizing.
                resizing = false;
            }
        });
        addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override public void mouseMoved(java.awt.event.MouseEvent e) {
                int dir = getResizeDir(e.getX(), e.getY());
                setCursor(dir != 0 ? getCursorForDir(dir)
                                    : java.awt.Cursor.getDefaultCursor());
            }
            @Override public void mouseDragged(java.awt.event.MouseEvent e) {
                if (!resizing) return;
                int dx = e.getXOnScreen() - resX;
                int dy = e.getYOnScreen() - resY;
                // Origin starts at the current location, so east and south resizes keep the
                // top-left corner fixed.
                int nx = getX(), ny = getY();
                int nw = resW, nh = resH;
                // East and south add the delta; west and north subtract it and shift the origin by
                // the same delta. Example west: resW 300, resPX 100, dx -50 gives width 350 at x
                // 50. Width never drops below 120 nor height below 60.
                if ((resizeDir & 1) != 0) nw = Math.max(120, resW + dx);
                if ((resizeDir & 2) != 0) nh = Math.max(60,  resH + dy);
                if ((resizeDir & 4) != 0) { nw = Math.max(120, resW - dx); nx = resPX + dx; }
                if ((resizeDir & 8) != 0) { nh = Math.max(60,  resH - dy); ny = resPY + dy; }
                setBounds(nx, ny, nw, nh);
            }
        });
    }

    private int getResizeDir(int x, int y) {
        int dir = 0;
        int w = getWidth(), h = getHeight();
        int m = RESIZE_MARGIN;
        // Bits combine at corners: near right and bottom gives 1|2 = 3 (south-east), near left and
        // top gives 4|8 = 12 (north-west).
        if (x >= w - m) dir |= 1; // E
        if (y >= h - m) dir |= 2; // S
        if (x <=   m) dir |= 4; // W
        // Only the north test also requires y >= 0, so a negative y never sets the north bit.
        if (y <=   m && y >= 0) dir |= 8; // N
        return dir;
    }

    /**
     * Maps each single edge and each of the four corner masks to its cursor; any other mask, such
     * as 5 or 10 when the panel is narrower or shorter than twice the margin, falls to the move
     * cursor.
     */
    private java.awt.Cursor getCursorForDir(int dir) {
        return switch (dir) {
            case 1  -> java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.E_RESIZE_CURSOR);
            case 2  -> java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.S_RESIZE_CURSOR);
            case 4  -> java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.W_RESIZE_CURSOR);
            case 8  -> java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.N_RESIZE_CURSOR);
            case 6  -> java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.SW_RESIZE_CURSOR);
            case 9  -> java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.NE_RESIZE_CURSOR);
            case 3  -> java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.SE_RESIZE_CURSOR);
            case 12 -> java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.NW_RESIZE_CURSOR);
            default -> java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.MOVE_CURSOR);
        };
    }
}
