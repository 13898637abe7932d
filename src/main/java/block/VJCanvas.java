/*
 * Scene canvas for a runtime: named VJObjects are drawn around the canvas centre in order of
 * getLevel, with timed overlay text drawn on top in screen coordinates. Mouse and keyboard input
 * goes to VJRuntime. Clicks and key-downs are delivered on new daemon threads; releases and moves
 * go directly from the event thread. One instance is held in a static field: show replaces it with
 * a fresh canvas in a new frame, and closing that frame clears both statics. A Swing timer removes
 * expired overlays and repaints about every 16 ms while any overlay remains.
 */
package block;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * VJCanvas — the scene canvas.
 * Draws the registered VJObjects and timed overlay text.
 */
public class VJCanvas extends JPanel {

    /**
     * Created lazily by get, replaced by show and set to null when the frame closes.
     */
    private static VJCanvas instance;
    private static JFrame   frame;

    /**
     * A ConcurrentHashMap lets objects be registered from other threads while paintComponent
     * iterates; it rejects null names and objects.
     */
    private final Map<String, VJObject> objects = new ConcurrentHashMap<>();
    /** Name reported at key-down, per key code, so the matching key-up reports the same name. */
    private final Map<Integer, String> pressedKeyNames = new ConcurrentHashMap<>();
    private Color bgColor = new Color(30, 30, 40);

    /**
     * Private, so canvases come only from get or show.
     */
    private VJCanvas() {
        setBackground(bgColor);
        setPreferredSize(new Dimension(800, 600));
        setFocusable(true);
        addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Taking focus on click lets key events reach this panel.
                requestFocusInWindow();
                // Every button other than the left one is reported as "RIGHT", including the
                // middle button.
                VJRuntime.setMouseDown(e.getButton() == MouseEvent.BUTTON1 ? "LEFT" : "RIGHT", true);
                int ex = e.getX(), ey = e.getY();
                // Each click starts its own daemon thread, so the event thread returns at once and
                // these threads don't keep the JVM alive; two quick clicks may be handled in
                // either order.
                Thread t = new Thread(() -> VJRuntime.fireClick(ex, ey));
                t.setDaemon(true);
                t.start();
            }
            @Override public void mouseReleased(MouseEvent e) {
                VJRuntime.setMouseDown(e.getButton() == MouseEvent.BUTTON1 ? "LEFT" : "RIGHT", false);
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                VJRuntime.fireMouseMove(e.getX(), e.getY());
            }
            @Override public void mouseDragged(MouseEvent e) {
                VJRuntime.fireMouseMove(e.getX(), e.getY());
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                String k = keyName(e);
                pressedKeyNames.put(e.getKeyCode(), k);
                // Key-down is reported off the event thread, on a daemon thread
                Thread t = new Thread(() -> VJRuntime.setKeyDown(k, true));
                t.setDaemon(true);
                t.start();
            }
            @Override public void keyReleased(KeyEvent e) {
                // Falls back to keyName when no press was recorded, for example for a key already
                // held before the canvas had focus.
                String k = pressedKeyNames.remove(e.getKeyCode());
                VJRuntime.setKeyDown(k != null ? k : keyName(e), false);
            }
        });
        // Every 16 ms, drop expired scenePrint overlays and repaint while any remain.
        javax.swing.Timer overlayTimer = new javax.swing.Timer(16, e -> {
            long now = System.currentTimeMillis();
            // Permanent entries have expireMs −1, so the positive check keeps them; they also keep
            // this timer repainting every tick.
            prints.removeIf(p -> p.expireMs > 0 && now > p.expireMs);
            if (!prints.isEmpty()) repaint();
        });
        overlayTimer.start();
    }

    /**
     * Named keys map to fixed words; other printable characters are upper-cased ('a' gives "A");
     * anything else uses the platform key text, upper-cased with spaces turned into underscores.
     */
    private String keyName(java.awt.event.KeyEvent e) {
        return switch (e.getKeyCode()) {
            case java.awt.event.KeyEvent.VK_UP    -> "UP";
            case java.awt.event.KeyEvent.VK_DOWN  -> "DOWN";
            case java.awt.event.KeyEvent.VK_LEFT  -> "LEFT";
            case java.awt.event.KeyEvent.VK_RIGHT -> "RIGHT";
            case java.awt.event.KeyEvent.VK_SPACE -> "SPACE";
            case java.awt.event.KeyEvent.VK_ENTER -> "ENTER";
            case java.awt.event.KeyEvent.VK_ESCAPE -> "ESCAPE";
            case java.awt.event.KeyEvent.VK_SHIFT -> "SHIFT";
            case java.awt.event.KeyEvent.VK_CONTROL -> "CTRL";
            case java.awt.event.KeyEvent.VK_ALT   -> "ALT";
            default -> { char c = e.getKeyChar(); yield (c != java.awt.event.KeyEvent.CHAR_UNDEFINED && c >= ' ') ? String.valueOf(c).toUpperCase() : java.awt.event.KeyEvent.getKeyText(e.getKeyCode()).toUpperCase().replace(" ", "_"); }
        };
    }

    public static VJCanvas get() {
        if (instance == null) instance = new VJCanvas();
        return instance;
    }

    /** Opens the canvas in a new window if not already open. */
    public static void show(String title) {
        // A visible frame is only brought forward and keeps its objects. Otherwise a fresh canvas
        // is made, so objects registered on an instance from an earlier get stay on that old
        // instance and are not shown.
        if (frame != null && frame.isVisible()) { frame.toFront(); return; }
        instance = new VJCanvas();
        frame = new JFrame(title + " — VisualJava Runtime");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(get());
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) {
                // Clearing both fields lets the next get or show build a new canvas.
                frame    = null;
                instance = null;
            }
        });
        frame.setVisible(true);
        // Deferred so focus is requested after the frame has been shown.
        SwingUtilities.invokeLater(() -> instance.requestFocusInWindow());
    }

    /**
     * A second registration under the same name replaces the first object.
     */
    public void registerObject(String name, VJObject obj) {
        objects.put(name, obj);
    }

    public VJObject getObject(String name) { return objects.get(name); }

    /**
     * Overridden so bgColor tracks the colour and the canvas repaints at once.
     */
    @Override
    public void setBackground(Color c) { this.bgColor = c; super.setBackground(c); repaint(); }
    public void setBackground(int r, int g, int b) { setBackground(new Color(r, g, b)); }

    /**
     * Removes overlay text only; registered objects stay.
     */
    public void clearScene() { prints.clear(); repaint(); }

    /** Timed overlay text entries, like scenePrint("Score: 0", 10, 10, 3.0). */
    private static class PrintEntry {
        String text; int x, y; long expireMs;
        PrintEntry(String t, int x, int y, double sec) {
            this.text = t; this.x = x; this.y = y;
            // 3.0 seconds expires at now + 3000 ms; zero or negative gives −1, meaning it stays
            // until cleared.
            this.expireMs = sec > 0 ? System.currentTimeMillis() + (long)(sec * 1000) : -1;
        }
    }
    /**
     * Field initialisers run before the constructor body, so the timer lambda sees this list;
     * copy-on-write lets paint and the timer iterate while other threads add entries.
     */
    private final java.util.List<PrintEntry> prints = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Clears all scene prints (overlay text). */
    public void clearPrints() { prints.clear(); }

    /** Shows text at (x, y) on the canvas for the given number of seconds (0 = permanent until cleared). */
    public void scenePrint(String text, int x, int y, double seconds) {
        prints.add(new PrintEntry(text, x, y, seconds));
        repaint();
    }

    /** Requests a repaint; objects draw themselves from the registered map. */
    public void drawObject(VJObject obj) {
        // The argument is unused: only objects in the registered map are drawn, so an unregistered
        // object passed here never appears.
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        int cx = getWidth()  / 2;
        int cy = getHeight() / 2;

        // Translate so (0,0) is centre of canvas
        g2.translate(cx, cy);
        // Lower levels are drawn first, so higher levels appear on top; coordinates are relative
        // to the centre, so on an 800×600 canvas (0,0) falls at pixel (400,300).
        objects.values().stream()
               .sorted(java.util.Comparator.comparingInt(VJObject::getLevel))
               .forEach(obj -> obj.draw(g2));
        // Undoing the shift puts overlay text back in top-left screen coordinates, with y as the
        // text baseline.
        g2.translate(-cx, -cy);

        // Scene prints (overlay text) — drawn in screen space on top of all objects
        g2.setFont(new Font("Arial", Font.BOLD, 16));
        for (PrintEntry pe : prints) {
            // Shadow
            g2.setColor(new Color(0, 0, 0, 160));
            g2.drawString(pe.text, pe.x + 1, pe.y + 1);
            // Text
            g2.setColor(Color.WHITE);
            g2.drawString(pe.text, pe.x, pe.y);
        }
    }
}
