/*
 * Builds a vertical Swing palette of block entries grouped under category headers, choosing one of
 * two fixed tables depending on whether the editor is in 3D mode. The constructor calls build,
 * which walks the chosen table and, for each row, adds a header followed by one clickable entry
 * per block type. Each entry shares one mouse listener across its row panel, colour swatch and
 * label, so a click or a short drag anywhere on the row creates a block. dropOnCanvas places the
 * new block at the canvas's visible drop centre and then, on a later event-loop turn, scrolls the
 * enclosing viewport if the block landed off screen.
 */
package block;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

// =====================================================================
//  BLOCK TOOLBOX  —  Categorised palette of draggable blocks
// =====================================================================
public class BlockToolbox extends JPanel {

    private final BlockCanvas canvas;
    private final boolean     is3D;

    /**
     * Each row starts with the section title string, followed by the block types listed under it
     * in display order; addSection reads index 0 as the title and ignores any later element that
     * is not a BlockType.
     */
    private static final Object[][] LAYOUT_2D = {
        { "EVENTS", BlockType.ON_UPDATE, BlockType.ON_CLICK, BlockType.ON_MOUSE_MOVE, BlockType.METHOD_DEF },
        { "SCENE", BlockType.SCENE_CLEAR, BlockType.SCENE_CLEARP, BlockType.SCENE_PRINT, BlockType.SCENE_BG, BlockType.CAMERA_POS },
        { "VJ OBJECT", BlockType.VJ_OBJECT_NEW, BlockType.VJ_SET_IMAGE },
        { "RENDERING", BlockType.VJ_DRAW, BlockType.VJ_REDRAW, BlockType.VJ_SET_SIZE_OBJ, BlockType.VJ_SET_COLOR_OBJ, BlockType.VJ_SET_EFFECT, BlockType.VJ_SET_LEVEL },
        { "MOTION", BlockType.VJ_MOVE, BlockType.VJ_SET_POS, BlockType.VJ_SET_ROTATION,
          BlockType.VJ_SET_X, BlockType.VJ_SET_Y, BlockType.VJ_CHANGE_X, BlockType.VJ_CHANGE_Y,
          BlockType.VJ_CHANGE_ROTATION, BlockType.POINT_TOWARDS },
        { "SOUND", BlockType.SOUND_PLAY, BlockType.SOUND_LOOP, BlockType.SOUND_STOP, BlockType.SOUND_STOP_ALL },
        { "VIDEO", BlockType.VIDEO_PLAY, BlockType.VIDEO_STOP },
        { "CONTROL", BlockType.IF, BlockType.FOR_LOOP, BlockType.WHILE_LOOP },
        { "VARIABLES", BlockType.VAR_INT, BlockType.VAR_STRING, BlockType.VAR_DOUBLE, BlockType.VAR_BOOLEAN, BlockType.ASSIGN, BlockType.VAR_READ },
        { "SYSTEM", BlockType.SYSTEM_PRINTLN, BlockType.METHOD_CALL, BlockType.RETURN, BlockType.SYS_STOP_ON_EXIT, BlockType.SYS_SLEEP, BlockType.SYS_EXIT },
        { "LITERALS", BlockType.STRING_LIT, BlockType.INT_LIT, BlockType.DOUBLE_LIT, BlockType.BOOL_LIT },
        { "OPERATORS", BlockType.CONCAT,
          BlockType.ADD, BlockType.SUB, BlockType.MUL, BlockType.DIV, BlockType.MOD,
          BlockType.EQ, BlockType.NEQ, BlockType.LT, BlockType.GT,
          BlockType.AND, BlockType.OR, BlockType.NOT,
          BlockType.MATH_RANDOM, BlockType.MATH_ABS, BlockType.MATH_SQRT, BlockType.MATH_MIN, BlockType.MATH_MAX,
          BlockType.CAST_INT, BlockType.CAST_DBL },
        { "CHAT", BlockType.CHAT_COLOR, BlockType.CHAT_BG, BlockType.CHAT_FONT, BlockType.CHAT_RESET },
        { "GET", BlockType.GET_UPS, BlockType.GET_MOUSE,
          BlockType.GET_SCREEN_W, BlockType.GET_SCREEN_H,
          BlockType.GET_KEY_PRESSED,
          BlockType.GET_OBJ_X, BlockType.GET_OBJ_Y, BlockType.GET_OBJ_ROT, BlockType.GET_OBJ_DIST, BlockType.GET_MOUSE_ROT },
        { "IS", BlockType.IS_KEY, BlockType.IS_MOUSE_L, BlockType.IS_MOUSE_R,
          BlockType.IS_TOUCHING_MOUSE, BlockType.IS_TOUCHING_COLOR, BlockType.IS_TOUCHING_OBJ },
    };

    /**
     * Same row format as LAYOUT_2D, used instead of it when is3D is true; shared categories such
     * as CONTROL, VARIABLES and OPERATORS repeat the same types as the 2D table.
     */
    private static final Object[][] LAYOUT_3D = {
        { "EVENTS", BlockType.ON_UPDATE, BlockType.ON_CLICK, BlockType.ON_MOUSE_MOVE, BlockType.METHOD_DEF },
        { "SCENE 3D", BlockType.SCENE3D_CLEAR, BlockType.SCENE3D_SET_BG, BlockType.SCENE3D_RESIZE },
        { "VJ3D OBJECT", BlockType.VJ3D_OBJECT_NEW, BlockType.VJ3D_SET_TEXTURE, BlockType.VJ3D_CLEAR_TEXTURE, BlockType.VJ3D_SET_BILLBOARD, BlockType.VJ3D_REDRAW },
        { "3D RENDER", BlockType.VJ3D_SET_COLOR, BlockType.VJ3D_SET_SCALE },
        { "3D MOTION", BlockType.VJ3D_MOVE, BlockType.VJ3D_SET_POS,
          BlockType.VJ3D_SET_ROT, BlockType.VJ3D_CHANGE_X, BlockType.VJ3D_CHANGE_Y, BlockType.VJ3D_CHANGE_Z },
        { "3D CAMERA", BlockType.CAM3D_SET_POS, BlockType.CAM3D_SET_ROT, BlockType.CAM3D_SET_FOV,
          BlockType.CAM3D_FOLLOW, BlockType.CAM3D_STOP_FOLLOW,
          BlockType.CAM3D_MOVE_FORWARD, BlockType.CAM3D_MOVE_VERTICAL, BlockType.CAM3D_MOVE_SIDE },
        { "3D LIGHT", BlockType.LIGHT3D_SET_DIR, BlockType.LIGHT3D_SET_AMBIENT },
        { "3D HUD", BlockType.HUD3D_RECT, BlockType.HUD3D_IMAGE, BlockType.HUD3D_BAR },
        { "CONTROL", BlockType.IF, BlockType.FOR_LOOP, BlockType.WHILE_LOOP },
        { "VARIABLES", BlockType.VAR_INT, BlockType.VAR_STRING, BlockType.VAR_DOUBLE, BlockType.VAR_BOOLEAN, BlockType.ASSIGN, BlockType.VAR_READ },
        { "SYSTEM", BlockType.SYSTEM_PRINTLN, BlockType.METHOD_CALL, BlockType.RETURN, BlockType.SYS_STOP_ON_EXIT, BlockType.SYS_SLEEP, BlockType.SYS_EXIT },
        { "LITERALS", BlockType.STRING_LIT, BlockType.INT_LIT, BlockType.DOUBLE_LIT, BlockType.BOOL_LIT },
        { "OPERATORS", BlockType.CONCAT,
          BlockType.ADD, BlockType.SUB, BlockType.MUL, BlockType.DIV, BlockType.MOD,
          BlockType.EQ, BlockType.NEQ, BlockType.LT, BlockType.GT,
          BlockType.AND, BlockType.OR, BlockType.NOT,
          BlockType.MATH_RANDOM, BlockType.MATH_ABS, BlockType.MATH_SQRT, BlockType.MATH_MIN, BlockType.MATH_MAX,
          BlockType.CAST_INT, BlockType.CAST_DBL },
        { "GET 3D", BlockType.VJ3D_GET_X, BlockType.VJ3D_GET_Y, BlockType.VJ3D_GET_Z, BlockType.GET_UPS, BlockType.GET_KEY_PRESSED,
          BlockType.CAM3D_GET_X, BlockType.CAM3D_GET_Y, BlockType.CAM3D_GET_Z, BlockType.CAM3D_GET_YAW, BlockType.CAM3D_GET_PITCH },
        { "IS", BlockType.IS_KEY, BlockType.IS_MOUSE_L, BlockType.IS_MOUSE_R, BlockType.IS_MOUSE_MOVING_RIGHT, BlockType.IS_MOUSE_MOVING_LEFT, BlockType.IS_MOUSE_MOVING_UP, BlockType.IS_MOUSE_MOVING_DOWN },
    };

    /**
     * The whole palette is built once here from is3D, which is final, so showing the other mode's
     * palette takes a new toolbox instance.
     */
    public BlockToolbox(BlockCanvas canvas, boolean is3D) {
        this.canvas = canvas;
        this.is3D   = is3D;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(new Color(36, 35, 34));
        setBorder(null);
        build();
    }

    private void build() {
        Object[][] layout = is3D ? LAYOUT_3D : LAYOUT_2D;
        for (Object[] row : layout) {
            addSection((String) row[0], row);
        }
        // Adds 20 px of empty space after the last entry at the bottom of the vertical BoxLayout.
        add(Box.createVerticalStrut(20));
    }

    private void addSection(String title, Object[] row) {
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(new Color(44, 43, 42));
        // An unbounded maximum width with a fixed 24 px height lets BoxLayout stretch the header
        // across the toolbox width without letting it grow taller.
        header.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
        header.setMinimumSize(new Dimension(0, 24));
        header.setPreferredSize(new Dimension(192, 24));
        header.setBorder(new EmptyBorder(3, 10, 3, 6));
        JLabel lbl = new JLabel(title);
        lbl.setFont(new Font(Font.MONOSPACED, Font.BOLD, 10));
        lbl.setForeground(new Color(149, 146, 141));
        header.add(lbl, BorderLayout.WEST);
        add(header);

        // Starts at 1 because row[0] holds the title; a row with only a title produces a header
        // with no entries.
        for (int i = 1; i < row.length; i++) {
            if (row[i] instanceof BlockType bt) {
                add(makeEntry(bt));
            }
        }
    }

    private JPanel makeEntry(BlockType bt) {
        JPanel p = new JPanel(new BorderLayout(6, 0));
        p.setBackground(new Color(36, 35, 34));
        // Same sizing idea as the header: full stretchable width but a fixed 27 px height, so
        // entries stack at a constant pitch.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 27));
        p.setPreferredSize(new Dimension(192, 27));
        p.setBorder(new EmptyBorder(3, 8, 3, 6));
        p.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Swatch panel that paints a 13x13 rounded square in the block type's colour; it is made
        // non-opaque below so the row's hover background shows around it.
        JPanel dot = new JPanel() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(bt.color());
                g2.fillRoundRect(0, 2, 13, 13, 4, 4);
            }
        };
        dot.setOpaque(false);
        dot.setPreferredSize(new Dimension(15, 18));

        JLabel lbl = new JLabel(bt.label());
        lbl.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        lbl.setForeground(new Color(205, 203, 200));

        p.add(dot, BorderLayout.WEST);
        p.add(lbl, BorderLayout.CENTER);

        Color hover = new Color(56, 55, 54);
        // One listener instance is registered on the row, the swatch and the label, so dragging,
        // startX and startY are shared by all three; mouse events go to the deepest component
        // under the pointer, so without the child registrations pressing on the label or swatch
        // would do nothing.
        MouseAdapter ma = new MouseAdapter() {
            private boolean dragging = false;
            private int startX, startY;
            @Override public void mouseEntered(MouseEvent e) { p.setBackground(hover); lbl.setForeground(Color.WHITE); }
            @Override public void mouseExited(MouseEvent e)  { p.setBackground(new Color(36, 35, 34)); lbl.setForeground(new Color(205, 203, 200)); }
            // Screen coordinates are stored rather than component-relative ones, so the drag
            // distance stays correct even when press and drag events are delivered to different
            // components of the same row.
            @Override public void mousePressed(MouseEvent e) { startX = e.getXOnScreen(); startY = e.getYOnScreen(); dragging = false; }
            @Override public void mouseDragged(MouseEvent e) {
                // Drop once the pointer has moved more than 5 px from the press point.
                if (!dragging && (Math.abs(e.getXOnScreen()-startX) > 5 || Math.abs(e.getYOnScreen()-startY) > 5)) {
                    // Setting the flag before dropping means a long drag creates only one block;
                    // for example, pressing at (100, 200) and dragging to (104, 206) gives dy = 6
                    // > 5, so one block is dropped and later drag events are ignored.
                    dragging = true;
                    dropOnCanvas(bt);
                }
            }
            // A press and release with no movement reaches this handler, so a simple click also
            // adds a block.
            @Override public void mouseClicked(MouseEvent e) {
                if (!dragging) dropOnCanvas(bt);
            }
            @Override public void mouseReleased(MouseEvent e) { dragging = false; }
        };
        p.addMouseListener(ma);
        p.addMouseMotionListener(ma);
        dot.addMouseListener(ma);
        dot.addMouseMotionListener(ma);
        lbl.addMouseListener(ma);
        lbl.addMouseMotionListener(ma);

        return p;
    }

    private void dropOnCanvas(BlockType bt) {
        // Each drop creates a fresh Block of the chosen type, so dragging the same entry twice
        // yields two independent blocks.
        Block b = new Block(bt);
        // Use the currently visible viewport region as drop center.
        Point pos = canvas.getViewportDropCenter();
        // pos is captured here and reused by the deferred scroll below, so both use the same drop
        // point.
        canvas.dropBlock(b, pos.x, pos.y);

        // Scroll the new block into view if it landed outside the visible area.
        SwingUtilities.invokeLater(() -> {
            // Runs after dropBlock has returned and already queued events are handled; the scroll
            // only applies when the canvas's direct parent is a JViewport, as it is inside a
            // JScrollPane.
            Container c = canvas.getParent();
            if (c instanceof JViewport vp) {
                Point pt = vp.getViewPosition();
                // Aims to centre the drop point vertically and clamps at 0 so the view never
                // scrolls above the top; with pos.y = 900 and a 400 px high viewport, targetY =
                // 700, showing rows 700 to 1100 with the block in the middle.
                int targetY = Math.max(0, pos.y - vp.getHeight() / 2);
                // Scrolls only when the drop point is above the top edge or below the bottom edge
                // of the current view; the horizontal view position pt.x is kept unchanged.
                if (pos.y < pt.y || pos.y > pt.y + vp.getHeight()) {
                    vp.setViewPosition(new Point(pt.x, targetY));
                }
            }
        });
    }
}
