/*
 * Runs a collaborative drawing surface in Swing: a left toolbar sets the current tool, colour and
 * thickness, and a nested canvas turns mouse input into whiteboard elements. Each local edit is
 * written to the shared model first, then sent through the op sender as a key/value op map. For
 * finished edits the persistence hook runs after that. Incoming ops enter through applyRemoteOp,
 * which updates remote cursor positions itself, passes every other op to the shadow applier, and
 * then repaints. The viewport fields (zoom and offsets) and the in-progress stroke and shape
 * fields are shared by the toolbar, the mouse handlers and painting.
 */
package whiteboard;

import collab.CollabJson;
import collab.RemoteUser;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import ui.VJLang;

/**
 * Whiteboard canvas + toolbar (pen, shapes, text, image, color,
 * thickness, clear) + wheel zoom + drag pan + remote cursors.
 *
 * Coordinate model: elements are stored in WORLD coordinates. A pan/zoom
 * viewport (offsetX, offsetY, zoom) maps world -> screen:
 *   screenX = worldX * zoom + offsetX
 *   screenY = worldY * zoom + offsetY
 * Pan: middle-drag, or right-drag (also any drag while the Pan tool is active).
 * Zoom: mouse wheel (centred on the cursor).
 *
 * Elements, including the stroke being drawn, are kept in world coords, so they
 * stay fixed on the board regardless of zoom/pan/resize. Only the outline of a
 * shape being dragged is drawn in screen pixels until it is committed.
 *
 * Remote cursors are kept in world coords and projected through the same
 * viewport. Remote ops other than "cursor" are handed to
 * {@link WhiteboardShadowApplier}.
 */
public class WhiteboardPanel extends JPanel {

    /**
     * Shared element store: local handlers put elements into it directly, and painting reads
     * model.all() on every repaint.
     */
    private final WhiteboardModel model;
    // Outbound ops + local-change hook. Default no-ops so standalone
    // construction is safe.
    private Consumer<Map<String, Object>> opSender = op -> {};
    /**
     * Runs once per finished local edit (stroke released, shape, text, image or clear), not on
     * each stroke point.
     */
    private Runnable onLocalChangePersist = () -> {};
    /**
     * Queried on each cursor op and each paint; with the default empty list, cursor ops update
     * nothing and no cursors are drawn.
     */
    private Supplier<Collection<RemoteUser>> remoteUsersSupplier = Collections::emptyList;
    /**
     * Stamped as author on each element created here; the ops that are sent do not carry it.
     */
    private String myAuthorName = "?";

    /**
     * PAN turns every left drag into a pan; TEXT and IMAGE act on a single press, while PEN, RECT
     * and ELLIPSE span press, drag and release.
     */
    public enum Tool { PAN, PEN, RECT, ELLIPSE, TEXT, IMAGE }

    private Tool tool = Tool.PEN;
    /**
     * Kept as a lowercase #rrggbb string because it is copied into elements and ops as is;
     * Color.decode turns it back into a Color for the swatch and the live outline.
     */
    private String color = "#f2f2f2";
    /**
     * Set from the slider (1 to 30) and held in world units, so drawing scales it by zoom; for
     * text it sets the font size as 14 + 2 * thickness, e.g. 3 gives 20.
     */
    private double thickness = 3.0;

    // Viewport: screen = world*zoom + offset
    private double zoom = 1.0;
    /**
     * Example: with zoom 2 and offsetX 100, world x 50 lands at screen x 200, and screen x 300
     * maps back to world x 100.
     */
    private double offsetX = 0, offsetY = 0;

    /**
     * Non-null only between a PEN press and its release; onDrag appends to it and onRelease
     * finishes it.
     */
    private WhiteboardElement liveStroke;        // in WORLD coords while drawing
    /**
     * Both shape points stay null unless a RECT or ELLIPSE drag is in progress; they are turned
     * into world coords only on release.
     */
    private Point liveShapeStart;                // screen coords while dragging a shape
    private Point liveShapeCurrent;
    /**
     * Non-null marks a pan gesture in progress; onDrag and onRelease check it before anything
     * else, so no drawing happens while it is set.
     */
    private Point lastDrag;                      // screen coords; pan anchor

    private final Canvas canvas;
    /**
     * Time of the last cursor op, used by the 60 ms throttle in onMove.
     */
    private long lastCursorSentMs = 0;
    // Last sampled point of the stroke being drawn, used to thin out the
    // points that are added and broadcast while dragging.
    private double lastStrokeWx = Double.NaN, lastStrokeWy = Double.NaN;

    /**
     * The toolbar takes the west slot and the canvas fills the centre; the sender, persistence
     * hook, user supplier and author keep their defaults until the setters are called.
     */
    public WhiteboardPanel(WhiteboardModel model) {
        this.model = model;
        setLayout(new BorderLayout());
        setBackground(new Color(24, 23, 22));
        canvas = new Canvas();
        add(buildToolbar(), BorderLayout.WEST);
        add(canvas, BorderLayout.CENTER);
    }

    /**
     * Each setter expects a non-null value, because the fields are invoked later without null
     * checks.
     */
    public void setOpSender(Consumer<Map<String, Object>> sender) { this.opSender = sender; }
    public void setOnLocalChangePersist(Runnable r) { this.onLocalChangePersist = r; }
    public void setRemoteUsersSupplier(Supplier<Collection<RemoteUser>> s) { this.remoteUsersSupplier = s; }
    public void setMyAuthorName(String name) { this.myAuthorName = name; }

    /** force repaint from outside (e.g. after a remote op was applied). */
    public void repaintBoard() { canvas.repaint(); }

    // --- toolbar ---
    private JPanel buildToolbar() {
        // The preferred size fixes the width at 54 px; the height of 0 is ignored, since
        // BorderLayout stretches the west component to full height.
        JPanel bar = new JPanel();
        bar.setLayout(new BoxLayout(bar, BoxLayout.Y_AXIS));
        bar.setBackground(new Color(20, 20, 19));
        bar.setBorder(new EmptyBorder(8, 6, 8, 6));
        bar.setPreferredSize(new Dimension(54, 0));

        // The shared ButtonGroup keeps exactly one tool button selected; PEN starts selected to
        // match the initial value of the tool field.
        ButtonGroup group = new ButtonGroup();
        bar.add(toolBtn("✏", VJLang.t("wb.tool.pen"), Tool.PEN, group, true));
        bar.add(toolBtn("▭", VJLang.t("wb.tool.rect"), Tool.RECT, group, false));
        bar.add(toolBtn("◯", VJLang.t("wb.tool.ellipse"), Tool.ELLIPSE, group, false));
        bar.add(toolBtn("T", VJLang.t("wb.tool.text"), Tool.TEXT, group, false));
        bar.add(toolBtn("🖼", VJLang.t("wb.tool.image"), Tool.IMAGE, group, false));
        bar.add(toolBtn("✋", VJLang.t("wb.tool.pan"), Tool.PAN, group, false));

        bar.add(Box.createVerticalStrut(10));

        JButton colorSwatch = new JButton();
        colorSwatch.setPreferredSize(new Dimension(36, 28));
        colorSwatch.setMaximumSize(new Dimension(36, 28));
        colorSwatch.setBackground(Color.decode(color));
        colorSwatch.setAlignmentX(Component.CENTER_ALIGNMENT);
        colorSwatch.setToolTipText(VJLang.t("wb.color"));
        // Cancelling the chooser returns null and leaves the colour unchanged; a choice is stored
        // in #rrggbb form, e.g. red 255, green 128, blue 0 gives #ff8000.
        colorSwatch.addActionListener(e -> {
            Color c = JColorChooser.showDialog(this, VJLang.t("wb.color"), Color.decode(color));
            if (c != null) {
                color = String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
                colorSwatch.setBackground(c);
            }
        });
        bar.add(colorSwatch);

        bar.add(Box.createVerticalStrut(10));

        // Range 1 to 30 with start value 3, matching the initial thickness of 3.0.
        JSlider thicknessSlider = new JSlider(JSlider.VERTICAL, 1, 30, 3);
        thicknessSlider.setMaximumSize(new Dimension(36, 90));
        thicknessSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
        thicknessSlider.setBackground(bar.getBackground());
        thicknessSlider.setToolTipText(VJLang.t("wb.thickness"));
        thicknessSlider.addChangeListener(e -> thickness = thicknessSlider.getValue());
        bar.add(thicknessSlider);

        bar.add(Box.createVerticalGlue());

        JButton clearBtn = new JButton("🗑");
        clearBtn.setToolTipText(VJLang.t("wb.clear"));
        clearBtn.setAlignmentX(Component.CENTER_ALIGNMENT);
        clearBtn.setMaximumSize(new Dimension(36, 28));
        // Only a YES answer clears: the model is emptied first, then the clear op is sent, then
        // persistence runs and the canvas repaints.
        clearBtn.addActionListener(e -> {
            int r = JOptionPane.showConfirmDialog(this, VJLang.t("wb.clear.confirm"),
                    VJLang.t("wb.clear"), JOptionPane.YES_NO_OPTION);
            if (r == JOptionPane.YES_OPTION) {
                model.clear();
                opSender.accept(op("clear"));
                onLocalChangePersist.run();
                canvas.repaint();
            }
        });
        bar.add(clearBtn);
        return bar;
    }

    /**
     * Builds one tool button. The listener sets the tool only when the button is selected after
     * the click, and grouping means clicking the active tool keeps it active.
     */
    private JToggleButton toolBtn(String glyph, String tooltip, Tool t, ButtonGroup group, boolean selected) {
        JToggleButton b = new JToggleButton(glyph);
        b.setToolTipText(tooltip);
        b.setFocusPainted(false);
        b.setAlignmentX(Component.CENTER_ALIGNMENT);
        b.setMaximumSize(new Dimension(36, 32));
        b.setSelected(selected);
        b.addActionListener(e -> { if (b.isSelected()) tool = t; });
        group.add(b);
        return b;
    }

    // --- wire ops ---
    private Map<String, Object> op(String op, Object... kv) {
        // Keys after "op" come in pairs from kv, with the key at the even index and the value at
        // the odd one; e.g. op("stroke_end", "id", x) gives {op=stroke_end, id=x}. An odd count
        // throws on the last key, and the LinkedHashMap keeps "op" first.
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("op", op);
        for (int i = 0; i < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    /**
     * Random UUIDs give each element an id that later ops such as stroke_point and stroke_end
     * refer back to.
     */
    private static String newId() { return UUID.randomUUID().toString(); }

    /**
     * A missing op key becomes the string "null", which is not "cursor", so that op goes to the
     * applier. Cursor ops are matched to users by name, and every matching entry is updated and
     * time-stamped; paintComponent uses that stamp to hide cursors idle for more than 4 s.
     */
    public void applyRemoteOp(String user, Map<String, Object> m) {
        String op = String.valueOf(m.get("op"));
        if ("cursor".equals(op)) {
            for (RemoteUser ru : remoteUsersSupplier.get()) {
                if (ru.name.equals(user)) {
                    ru.wbX = CollabJson.asDouble(m.get("x"));
                    ru.wbY = CollabJson.asDouble(m.get("y"));
                    ru.lastWbUpdateMs = System.currentTimeMillis();
                }
            }
        } else {
            WhiteboardShadowApplier.apply(model, user, m);
        }
        canvas.repaint();
    }

    // --- canvas ---
    private class Canvas extends JPanel {

        /**
         * Focusable so that onPress can request focus; one adapter serves both the button listener
         * and the motion listener.
         */
        Canvas() {
            setBackground(new Color(29, 28, 27));
            setFocusable(true);
            MouseAdapter ma = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent e) { onPress(e); }
                @Override public void mouseDragged(MouseEvent e) { onDrag(e); }
                @Override public void mouseReleased(MouseEvent e) { onRelease(e); }
                @Override public void mouseMoved(MouseEvent e) { onMove(e); }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
            addMouseWheelListener(this::onWheel);
        }

        // --- viewport mapping ---
        private double toWorldX(int sx) { return (sx - offsetX) / zoom; }
        private double toWorldY(int sy) { return (sy - offsetY) / zoom; }
        /**
         * Rounds to the nearest pixel; e.g. zoom 1.5, offset 10 and world 3 give 14.5, which
         * rounds to 15.
         */
        private int toScreenX(double wx) { return (int) Math.round(wx * zoom + offsetX); }
        private int toScreenY(double wy) { return (int) Math.round(wy * zoom + offsetY); }

        private void onWheel(MouseWheelEvent e) {
            // Scrolling up (negative rotation) zooms in by 10%; anything else, zero included,
            // zooms out by the inverse factor.
            double factor = e.getPreciseWheelRotation() < 0 ? 1.1 : 1.0 / 1.1;
            // keep the world point under the cursor fixed while zooming
            double wx = toWorldX(e.getX());
            double wy = toWorldY(e.getY());
            // Clamped to 0.05..10. Example: with the cursor at screen 200, offset 0 and zoom 1,
            // world 200 is under it; zooming to 1.1 sets the offset to 200 - 220 = -20, so world
            // 200 still maps to 200.
            zoom = Math.max(0.05, Math.min(10.0, zoom * factor));
            offsetX = e.getX() - wx * zoom;
            offsetY = e.getY() - wy * zoom;
            repaint();
        }

        private boolean isPanTrigger(MouseEvent e) {
            // Middle and right buttons always pan, whatever tool is selected.
            return tool == Tool.PAN || SwingUtilities.isMiddleMouseButton(e)
                    || SwingUtilities.isRightMouseButton(e);
        }

        private void onPress(MouseEvent e) {
            // Panning takes priority: lastDrag is set and the tool is ignored for the rest of the
            // gesture.
            requestFocusInWindow();
            if (isPanTrigger(e)) { lastDrag = e.getPoint(); return; }
            double wx = toWorldX(e.getX());
            double wy = toWorldY(e.getY());
            switch (tool) {
                case PEN -> {
                    // The stroke goes into the model before any drag so it appears at once, and
                    // stroke_start carries the first point; later points are sent as stroke_point
                    // under the same id.
                    liveStroke = WhiteboardElement.newStroke(newId(), color, thickness, myAuthorName);
                    liveStroke.addPoint(wx, wy);
                    model.put(liveStroke); // immediate locally
                    opSender.accept(op("stroke_start", "id", liveStroke.id,
                            "color", color, "thickness", thickness, "x", wx, "y", wy));
                    // Seeds the distance check that onDrag uses for sampling.
                    lastStrokeWx = wx; lastStrokeWy = wy;
                }
                case RECT, ELLIPSE -> {
                    liveShapeStart = e.getPoint();
                    liveShapeCurrent = e.getPoint();
                }
                case TEXT -> {
                    // Blocks on a modal dialog; cancelling or entering blank text adds nothing and
                    // sends no op.
                    String txt = JOptionPane.showInputDialog(WhiteboardPanel.this,
                            VJLang.t("wb.text.prompt"));
                    if (txt != null && !txt.isBlank()) {
                        WhiteboardElement el = new WhiteboardElement();
                        el.id = newId();
                        el.type = WhiteboardElement.Type.TEXT;
                        el.color = color;
                        el.author = myAuthorName;
                        el.x = wx; el.y = wy;
                        el.text = txt;
                        el.fontSize = 14 + thickness * 2;
                        model.put(el);
                        opSender.accept(op("text_add", "id", el.id, "x", wx, "y", wy,
                                "text", txt, "color", color, "fontSize", el.fontSize));
                        onLocalChangePersist.run();
                    }
                }
                case IMAGE -> {
                    JFileChooser fc = new JFileChooser();
                    fc.setFileFilter(new FileNameExtensionFilter(
                            "PNG/JPG", "png", "jpg", "jpeg"));
                    if (fc.showOpenDialog(WhiteboardPanel.this) == JFileChooser.APPROVE_OPTION) {
                        try {
                            // Whatever the file format, the image is re-encoded as PNG before
                            // Base64, so the element and the image_add op hold PNG bytes.
                            BufferedImage img = ImageIO.read(fc.getSelectedFile());
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            ImageIO.write(img, "png", bos);
                            String b64 = Base64.getEncoder().encodeToString(bos.toByteArray());
                            // default 200 wide, keep aspect
                            double w = 200;
                            // Height keeps the aspect ratio at width 200, so an 800x600 image gets
                            // 150; Math.max avoids dividing by a zero width.
                            double h = 200.0 * img.getHeight() / Math.max(1, img.getWidth());
                            WhiteboardElement el = new WhiteboardElement();
                            el.id = newId();
                            el.type = WhiteboardElement.Type.IMAGE;
                            el.author = myAuthorName;
                            el.x = wx; el.y = wy; el.w = w; el.h = h;
                            el.imageBase64 = b64;
                            model.put(el);
                            opSender.accept(op("image_add", "id", el.id, "x", wx, "y", wy,
                                    "w", w, "h", h, "imageBase64", b64));
                            onLocalChangePersist.run();
                        } catch (Exception ex) { /* ignore on error */ }
                    }
                }
                default -> {}
            }
            repaint();
        }

        private void onDrag(MouseEvent e) {
            // A pan shifts the offsets by the raw screen delta, so the board follows the pointer
            // at any zoom; lastDrag moves forward on each event, so every delta is counted once.
            if (lastDrag != null) { // pan
                offsetX += e.getX() - lastDrag.x;
                offsetY += e.getY() - lastDrag.y;
                lastDrag = e.getPoint();
                repaint();
                return;
            }
            double wx = toWorldX(e.getX());
            double wy = toWorldY(e.getY());
            if (tool == Tool.PEN && liveStroke != null) {
                // sample: only add/broadcast a point when it moved ≥2px on screen
                double dx = wx - lastStrokeWx, dy = wy - lastStrokeWy;
                // The threshold is 2 screen px converted to world units; at zoom 4 a move must
                // cover at least 0.5 world units before a point is added and sent.
                if (Math.hypot(dx, dy) >= 2.0 / zoom) {
                    liveStroke.addPoint(wx, wy);
                    opSender.accept(op("stroke_point", "id", liveStroke.id, "x", wx, "y", wy));
                    lastStrokeWx = wx; lastStrokeWy = wy;
                    repaint();
                }
            } else if ((tool == Tool.RECT || tool == Tool.ELLIPSE) && liveShapeStart != null) {
                // Only the screen endpoint is stored here; conversion to world coords happens on
                // release.
                liveShapeCurrent = e.getPoint();
                repaint();
            }
        }

        private void onRelease(MouseEvent e) {
            // Ending a pan clears the anchor and skips all tool handling.
            if (lastDrag != null) { lastDrag = null; return; }
            // stroke_end tells others the stroke is finished; persistence runs once here rather
            // than for each point.
            if (tool == Tool.PEN && liveStroke != null) {
                opSender.accept(op("stroke_end", "id", liveStroke.id));
                onLocalChangePersist.run();
                liveStroke = null;
            } else if ((tool == Tool.RECT || tool == Tool.ELLIPSE)
                    && liveShapeStart != null && liveShapeCurrent != null) {
                double wx1 = toWorldX(liveShapeStart.x), wy1 = toWorldY(liveShapeStart.y);
                double wx2 = toWorldX(liveShapeCurrent.x), wy2 = toWorldY(liveShapeCurrent.y);
                // Normalises any drag direction to a top-left corner plus positive size, e.g. a
                // drag from (50,40) to (10,20) gives x 10, y 20, w 40, h 20.
                double x = Math.min(wx1, wx2), y = Math.min(wy1, wy2);
                double w = Math.abs(wx2 - wx1), h = Math.abs(wy2 - wy1);
                // A shape 1 world unit or less wide or tall is dropped without an op, so a plain
                // click with RECT or ELLIPSE creates nothing.
                if (w > 1 && h > 1) {
                    WhiteboardElement el = new WhiteboardElement();
                    el.id = newId();
                    el.type = tool == Tool.ELLIPSE ? WhiteboardElement.Type.ELLIPSE
                            : WhiteboardElement.Type.RECT;
                    el.color = color;
                    el.thickness = thickness;
                    el.author = myAuthorName;
                    el.x = x; el.y = y; el.w = w; el.h = h;
                    model.put(el);
                    opSender.accept(op("shape_add", "id", el.id,
                            "shape", tool == Tool.ELLIPSE ? "ellipse" : "rect",
                            "x", x, "y", y, "w", w, "h", h,
                            "color", color, "thickness", thickness));
                    onLocalChangePersist.run();
                }
                // Cleared even when the shape was too small, so the live outline disappears either
                // way.
                liveShapeStart = null; liveShapeCurrent = null;
            }
            repaint();
        }

        private void onMove(MouseEvent e) {
            // broadcast cursor at a throttled rate (~60ms) so others see us
            long now = System.currentTimeMillis();
            // Moves within 60 ms of the last send are skipped; drags never reach here because
            // Swing reports them as mouseDragged, so no cursor op is sent while drawing.
            if (now - lastCursorSentMs < 60) return;
            lastCursorSentMs = now;
            double wx = toWorldX(e.getX());
            double wy = toWorldY(e.getY());
            opSender.accept(op("cursor", "x", wx, "y", wy));
        }

        @Override
        protected void paintComponent(Graphics g0) {
            super.paintComponent(g0);
            Graphics2D g = (Graphics2D) g0;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Elements are drawn in the order model.all() returns them, so later ones paint over
            // earlier ones.
            for (WhiteboardElement el : model.all()) drawElement(g, el);

            // live shape outline (screen space)
            if (liveShapeStart != null && liveShapeCurrent != null) {
                // The live outline uses the unscaled thickness because it is drawn in screen
                // pixels, while committed shapes scale thickness by zoom.
                g.setColor(Color.decode(color));
                g.setStroke(new BasicStroke((float) thickness));
                int x = Math.min(liveShapeStart.x, liveShapeCurrent.x);
                int y = Math.min(liveShapeStart.y, liveShapeCurrent.y);
                int w = Math.abs(liveShapeCurrent.x - liveShapeStart.x);
                int h = Math.abs(liveShapeCurrent.y - liveShapeStart.y);
                if (tool == Tool.ELLIPSE) g.drawOval(x, y, w, h);
                else g.drawRect(x, y, w, h);
            }

            // remote cursors — world coords projected through the viewport.
            long now = System.currentTimeMillis();
            for (RemoteUser ru : remoteUsersSupplier.get()) {
                // A NaN position means no cursor has been received, and cursors silent for more
                // than 4000 ms are hidden; each visible cursor is a 10 px dot with the name drawn
                // to its upper right.
                if (Double.isNaN(ru.wbX) || now - ru.lastWbUpdateMs > 4000) continue;
                int sx = toScreenX(ru.wbX), sy = toScreenY(ru.wbY);
                g.setColor(ru.color);
                g.fillOval(sx - 5, sy - 5, 10, 10);
                g.setFont(new Font("Arial", Font.BOLD, 11));
                g.drawString(ru.name, sx + 8, sy - 4);
            }
        }

        /** Draw a WORLD-coordinate element through the current viewport. */
        private void drawElement(Graphics2D g, WhiteboardElement el) {
            Color c;
            // A colour that Color.decode rejects falls back to white, so one bad element does not
            // stop the paint.
            try { c = Color.decode(el.color); } catch (Exception ex) { c = Color.WHITE; }
            switch (el.type) {
                case STROKE -> {
                    // A one-point stroke, such as a click without a drag, is drawn as a dot whose
                    // radius is half the scaled thickness and at least 1 px; thickness 3 at zoom 1
                    // gives r 1. A stroke with no points draws nothing.
                    if (el.points.size() < 2) {
                        if (el.points.size() == 1) {
                            int sx = toScreenX(el.points.get(0)[0]);
                            int sy = toScreenY(el.points.get(0)[1]);
                            g.setColor(c);
                            int r = Math.max(1, (int) (el.thickness * zoom / 2));
                            g.fillOval(sx - r, sy - r, r * 2, r * 2);
                        }
                        return;
                    }
                    g.setColor(c);
                    // Round caps and joins close the gaps between the separate line segments; the
                    // width never drops below 1 px when zoomed out.
                    g.setStroke(new BasicStroke((float) Math.max(1, el.thickness * zoom),
                            BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    for (int i = 1; i < el.points.size(); i++) {
                        double[] a = el.points.get(i - 1);
                        double[] b = el.points.get(i);
                        g.drawLine(toScreenX(a[0]), toScreenY(a[1]), toScreenX(b[0]), toScreenY(b[1]));
                    }
                }
                case RECT -> {
                    g.setColor(c);
                    g.setStroke(new BasicStroke((float) Math.max(1, el.thickness * zoom)));
                    // The scaled width and height are truncated to int, not rounded.
                    g.drawRect(toScreenX(el.x), toScreenY(el.y),
                            (int) (el.w * zoom), (int) (el.h * zoom));
                }
                case ELLIPSE -> {
                    g.setColor(c);
                    g.setStroke(new BasicStroke((float) Math.max(1, el.thickness * zoom)));
                    g.drawOval(toScreenX(el.x), toScreenY(el.y),
                            (int) (el.w * zoom), (int) (el.h * zoom));
                }
                case TEXT -> {
                    g.setColor(c);
                    g.setFont(new Font("Arial", Font.PLAIN, Math.max(6, (int) (el.fontSize * zoom))));
                    // The y value is the text baseline, so the text sits above the point that was
                    // clicked.
                    g.drawString(el.text, toScreenX(el.x), toScreenY(el.y));
                }
                case IMAGE -> {
                    if (el.imageBase64 == null) return;
                    try {
                        // The Base64 payload is decoded and read back into an image on every
                        // paint; a failed decode or read skips the element without drawing it.
                        byte[] bytes = Base64.getDecoder().decode(el.imageBase64);
                        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
                        g.drawImage(img, toScreenX(el.x), toScreenY(el.y),
                                (int) (el.w * zoom), (int) (el.h * zoom), null);
                    } catch (Exception ignored) {}
                }
                default -> {}
            }
        }
    }
}
