/*
 * Draws a 2D scene into an offscreen ARGB image and shows that image scaled onto a Swing panel,
 * with particle effects, timed text and synced UI widgets painted on top. Scene elements live in
 * one list; the obj* and scene* methods change elements and the camera, and they only set a
 * modified flag. The image changes only when doFullRedraw, reloadSceneForSize or the draw* helpers
 * are called. A redraw paints the background, grid and ambient tint, then the elements sorted by
 * layer, then each light as a ray-cast visibility polygon. paintComponent scales that image to
 * cover the panel and records the mapping that toLogical inverts. A 16 ms Swing timer prunes
 * expired text, steps particles and repaints while any overlay is active.
 */
package runtime;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ui.SceneElement;

/**
 * Drawing methods return without doing anything until a buffer exists, so ensureBuffer or
 * resizeBuffer has to run first. The print and effect lists are copy-on-write, so the paint loop
 * can iterate them while they are being added to. uiElements is guarded by synchronizing on the
 * map itself.
 */
public class ProgramCanvas extends JPanel {

    /**
     * Set by saveSceneData. A non-null savedElements is what lets doFullRedraw and resizeBuffer
     * redraw the scene.
     */
    private File savedProjectRoot    = null;
    private File savedAssetsDir      = null;
    private File savedResDir = null;
    private List<SceneElement> savedElements = null;

    /**
     * buffer and g2d are always replaced together, because g2d is the Graphics of buffer.
     * resizeBuffer and initBuffer dispose the old g2d before swapping in the new pair.
     */
    private java.awt.image.BufferedImage buffer;
    private Graphics2D g2d;

    private Color bgColor = Color.BLACK;
    /**
     * Pixel snapshot taken by freezeSceneBuffer. paintComponent uses it only when buffer is null.
     * resizeBuffer drops it, because its size no longer matches.
     */
    private java.awt.image.BufferedImage sceneBuffer = null;
    private Graphics2D sceneG2d = null;

    /**
     * Cover-scaling parameters. paintComponent writes them and toLogical reads them. The defaults
     * describe an unscaled 800x580 buffer at the panel origin.
     */
    private int lbX = 0, lbY = 0, lbW = 800, lbH = 580;
    private float lbScale = 1f;

    /**
     * Camera pan in buffer pixels, subtracted from every element position. Zoom and rotation are
     * in degrees and are applied about the buffer centre, but only by doFullRedraw.
     */
    private int _sceneCamX = 0, _sceneCamY = 0;
    private double _sceneCamZoom = 1.0;
    private double _sceneCamRot = 0;

    private volatile boolean _refreshPending = false;

    /**
     * Last position set through objSetPos, keyed by element name. objRemove drops the entry.
     */
    private final java.util.Map<String, int[]> _runtimePos = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Copies the pixels rather than keeping a reference, so drawing on buffer afterwards leaves
     * the snapshot unchanged. Does nothing before the first buffer exists.
     */
    public void freezeSceneBuffer() {
        if (buffer == null) return;
        sceneBuffer = new java.awt.image.BufferedImage(
            buffer.getWidth(), buffer.getHeight(),
            java.awt.image.BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sceneBuffer.createGraphics();
        g.drawImage(buffer, 0, 0, null);
        g.dispose();
    }

    /**
     * Receives each text line sent by sendPendingAabbs.
     */
    private java.util.function.Consumer<String> _stdinSender = null;
    public void setStdinSender(java.util.function.Consumer<String> sender) {
        this._stdinSender = sender;
    }

    /**
     * Copies the list, so later adds or removes in the caller's list are not seen, but the element
     * objects themselves are shared. Replaces any list that is still pending.
     */
    public void scheduleAabbInit(java.util.List<ui.SceneElement> elements) {
        _pendingAabbElements = new java.util.ArrayList<>(elements);
    }
    private java.util.List<ui.SceneElement> _pendingAabbElements = null;

    /**
     * One-shot: the pending list is cleared after sending. If no sender is set yet, the list stays
     * queued for a later call. Example: element "box" at x=12.7, y=-3.2, w=40, h=20 sends
     * "##VJ_AABB## box 12 -3 40 20". The cast truncates toward zero, so -3.2 becomes -3.
     */
    public void sendPendingAabbs() {
        if (_pendingAabbElements == null || _stdinSender == null) return;
        for (ui.SceneElement el : _pendingAabbElements) {
            String msg = "##VJ_AABB## " + el.name + " " +
                         (int)el.x + " " + (int)el.y + " " + el.w + " " + el.h;
            _stdinSender.accept(msg);
            // A second line goes out only for elements that have a non-empty tag.
            if (el.tag != null && !el.tag.isEmpty()) {
                String tagMsg = "##VJ_TAG## " + el.name + " " + el.tag;
                _stdinSender.accept(tagMsg);
            }
        }
        _pendingAabbElements = null;
    }

    /**
     * Order matters: background, grid and ambient tint first, then all elements, then all lights,
     * so glows land on top of every shape. The grid and tint are drawn before the camera transform
     * is set, so zoom and rotation never apply to them.
     */
    public void doFullRedraw() {
        if (g2d == null) return;
        ensureBuffer();
        g2d.setColor(bgColor);
        g2d.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        drawEditorGrid();
        paintAmbientLight();
        // Without saved directories, asset lookups fall back to the working directory.
        File aDir = (savedAssetsDir != null) ? savedAssetsDir : new File(".");
        File rDir = (savedResDir != null)
                ? savedResDir : new File(".");
        if (savedElements != null) {
            // Draws a layer-sorted copy, so the order of the live list is untouched. List.sort is
            // stable, so elements on the same layer keep their list order.
            java.util.List<ui.SceneElement> sorted = new java.util.ArrayList<>(sceneElements);
            sorted.sort(java.util.Comparator.comparingInt(e -> e.layer));

            // Camera zoom and rotation are applied around the buffer centre
            java.awt.geom.AffineTransform savedTx = g2d.getTransform();
            // The transform is skipped when it would be the identity. Example: with zoom 2 on an
            // 800x580 buffer, the point (500,290) lands at (600,290), because it scales away from
            // the centre (400,290).
            boolean camTx = _sceneCamZoom != 1.0 || _sceneCamRot != 0;
            if (camTx) {
                double cx = buffer.getWidth() / 2.0;
                double cy = buffer.getHeight() / 2.0;
                g2d.translate(cx, cy);
                g2d.scale(_sceneCamZoom, _sceneCamZoom);
                g2d.rotate(java.lang.Math.toRadians(_sceneCamRot));
                g2d.translate(-cx, -cy);
            }
            for (ui.SceneElement el : sorted)
                renderElement(el, aDir, rDir);
            for (ui.SceneElement el : sorted)
                if (el.lightness > 0) renderLight(el);
            // Restoring here keeps later direct draws on g2d free of the camera transform.
            if (camTx) g2d.setTransform(savedTx);
        }
    }

    /**
     * Keeps a copy of the list. The elements themselves are shared with the caller.
     */
    public void saveSceneData(File projectRoot, File assetsDir,
                               File resDir,
                               List<SceneElement> elements) {
        this.savedProjectRoot    = projectRoot;
        this.savedAssetsDir      = assetsDir;
        this.savedResDir = resDir;
        this.savedElements = new ArrayList<>(elements);
    }

    /**
     * Linear search by name. When names repeat, only the first match is returned, so obj* calls
     * affect just that one.
     */
    private SceneElement findObj(String name) {
        if (sceneElements == null) return null;
        for (SceneElement el : sceneElements)
            if (el.name.equals(name)) return el;
        return null;
    }

    /**
     * Access-ordered LinkedHashMap used as an LRU cache: once it holds more than 64 images, the
     * least recently used entry is evicted. A loader that returns null stores no entry, so a
     * failed image is retried on every lookup.
     */
    private final java.util.Map<String, java.awt.image.BufferedImage> rawCache =
        new java.util.LinkedHashMap<String, java.awt.image.BufferedImage>(32, 0.75f, true) {
            protected boolean removeEldestEntry(java.util.Map.Entry<String, java.awt.image.BufferedImage> e) {
                return size() > 64;
            }
        };

    /**
     * Holds alpha and light adjusted copies, keyed "path|alpha|light", with a limit of 128
     * entries.
     */
    private final java.util.Map<String, java.awt.image.BufferedImage> processedCache =
        new java.util.LinkedHashMap<String, java.awt.image.BufferedImage>(64, 0.75f, true) {
            protected boolean removeEldestEntry(java.util.Map.Entry<String, java.awt.image.BufferedImage> e) {
                return size() > 128;
            }
        };

    /**
     * The work is queued on the Swing event thread, so it runs after this call returns and after
     * the new buffer is installed. The drawing uses the current buffer size. Live sceneElements
     * are preferred over the saved snapshot. Unlike doFullRedraw, no camera zoom or rotation is
     * applied here. The result is frozen into sceneBuffer before repainting.
     */
    public void reloadSceneForSize(int newW, int newH) {
        if (savedElements == null) return;
        ensureBuffer();
        SwingUtilities.invokeLater(() -> {
            g2d.setColor(bgColor);
            g2d.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            drawEditorGrid();
            paintAmbientLight();
            java.util.List<ui.SceneElement> live =
                new java.util.ArrayList<>(
                    sceneElements != null ? sceneElements : savedElements);
            live.sort(java.util.Comparator.comparingInt(e -> e.layer));
            for (ui.SceneElement el : live)
                renderElement(el,
                    savedAssetsDir != null ? savedAssetsDir : new java.io.File("."),
                    savedResDir != null ? savedResDir : new java.io.File("."));
            for (ui.SceneElement el : live)
                if (el.lightness > 0) renderLight(el);
            freezeSceneBuffer();
            repaint();
        });
    }

    /**
     * The 16 ms timer removes entries while paintComponent iterates them. Copy-on-write iteration
     * works on a fixed snapshot, so neither side sees a concurrent modification.
     */
    private final java.util.List<PrintEntry> prints
        = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final java.util.List<EffectSystem> effects
        = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Keyed "kind#id". Insertion order decides paint order within each kind.
     */
    private final java.util.Map<String, UiState> uiElements = new java.util.LinkedHashMap<>();
    private boolean showGrid = true;

    /**
     * Only marks the scene modified; the grid changes on the next full redraw.
     */
    public void setShowGrid(boolean v) { showGrid = v; _sceneModified = true; }

    private javax.swing.Timer overlayTimer;

    public void stopOverlayTimer() {
        if (overlayTimer != null) overlayTimer.stop();
    }

    /**
     * World (0,0) sits at the buffer centre minus the camera pan. The expression ((o % G) + G) % G
     * finds the first line at a non-negative pixel even when the origin is off screen. Example:
     * w=800 and camX=430 give originX=-30; -30 % 40 is -30, plus 40 is 10, so lines fall at 10,
     * 50, 90 and so on, which is -30 + 40k. Major lines repeat every 200 px. The axes and the
     * origin dot are drawn only when the origin is inside the buffer.
     */
    public void drawEditorGrid() {
        if (!showGrid) return;
        if (g2d == null) return;
        int w = buffer.getWidth(), h = buffer.getHeight();

        int originX = w / 2 - _sceneCamX;
        int originY = h / 2 - _sceneCamY;
        int GRID = 40;
        g2d.setStroke(new BasicStroke(0.5f));
        g2d.setColor(new Color(46, 45, 44));
        for (int x = ((originX % GRID) + GRID) % GRID; x < w; x += GRID)
            g2d.drawLine(x, 0, x, h);
        for (int y = ((originY % GRID) + GRID) % GRID; y < h; y += GRID)
            g2d.drawLine(0, y, w, y);
        int MAJOR = GRID * 5;
        g2d.setStroke(new BasicStroke(1f));
        g2d.setColor(new Color(64, 63, 61));
        for (int x = ((originX % MAJOR) + MAJOR) % MAJOR; x < w; x += MAJOR)
            g2d.drawLine(x, 0, x, h);
        for (int y = ((originY % MAJOR) + MAJOR) % MAJOR; y < h; y += MAJOR)
            g2d.drawLine(0, y, w, y);
        g2d.setStroke(new BasicStroke(1.5f));
        g2d.setColor(new Color(112, 111, 108));
        if (originX >= 0 && originX < w) g2d.drawLine(originX, 0, originX, h);
        if (originY >= 0 && originY < h) g2d.drawLine(0, originY, w, originY);
        if (originX >= 0 && originX < w && originY >= 0 && originY < h) {
            g2d.setColor(new Color(245, 185, 95));
            g2d.fillOval(originX - 4, originY - 4, 8, 8);
        }
    }

    /**
     * Uses a child Graphics so the 8% composite does not stick to g2d and dim later drawing.
     */
    public void paintAmbientLight() {
        if (g2d == null || buffer == null) return;
        Graphics2D g = (Graphics2D) g2d.create();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.08f));
        g.setColor(new Color(255, 230, 180));
        g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        g.dispose();
    }

    /**
     * The four UI element kinds return before anything is drawn. World coordinates map to buffer
     * pixels as centre plus position minus camera. Example: on an 800x580 buffer, el.x=100 and
     * camX=20 give x=400+100-20=480. Width and height are forced to at least 1.
     */
    public void renderElement(SceneElement el, File assetsDir, File resDir) {
        if (g2d == null) return;
        if (el.type == SceneElement.ElementType.UI_BUTTON
                || el.type == SceneElement.ElementType.UI_PANEL
                || el.type == SceneElement.ElementType.UI_TEXT
                || el.type == SceneElement.ElementType.UI_TEXTFIELD) return;

        int bufW = buffer.getWidth(), bufH = buffer.getHeight();
        int originX = bufW / 2, originY = bufH / 2;
        int x = originX + (int) el.x - _sceneCamX;
        int y = originY + (int) el.y - _sceneCamY;
        int w = Math.max(1, el.w);
        int h = Math.max(1, el.h);

        // A child Graphics keeps the hints, alpha composite and rotation local to this element.
        Graphics2D g = (Graphics2D) g2d.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // Transparency runs 0 to 255 and is clamped into a 0..1 alpha; 128 gives about 0.502.
        float alpha = Math.max(0, Math.min(1f, el.transparency / 255f));
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

        // Rotates about the element's centre. The shapes below are built unrotated and turn with
        // the Graphics.
        if (el.rotation != 0)
            g.rotate(Math.toRadians(el.rotation), x + w / 2.0, y + h / 2.0);

        // Used for flat fills, and as the fallback whenever a texture or image fails to load.
        java.awt.Color baseColor = applyBrightnessColor(el.color, el.brightness, el.darkness);

        switch (el.type) {
            // Rounded rectangle with 6 px corners and erase marks cut out. A texture is adjusted
            // only by brightness and darkness, because alpha 255 and light 100 are neutral.
            case CUBE: {
                java.awt.Shape shape = erasedShape(el,
                        new java.awt.geom.RoundRectangle2D.Float(x, y, w, h, 6, 6), x, y);
                if (el.texturePath != null && !el.texturePath.isEmpty()) {
                    java.awt.image.BufferedImage tex = loadTexture(el.texturePath, assetsDir, resDir);
                    if (tex != null) {
                        java.awt.image.BufferedImage adjusted =
                            applyAlphaLight(tex, 255, 100, el.brightness, el.darkness);
                        Graphics2D gc = (Graphics2D) g.create();
                        gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        gc.setClip(shape);
                        // "repeat" tiles the texture inside the shape. Any other mode stretches
                        // one copy over the bounds, clipped to the shape.
                        if ("repeat".equals(el.textureMode)) {
                            gc.dispose();
                            drawRepeatingTexture(g, adjusted, x, y, w, h, el.textureAngle, el.textureScale, shape);
                        } else {
                            gc.drawImage(adjusted, x, y, w, h, null);
                            gc.dispose();
                        }
                    } else {
                        // Texture path set but the image could not be loaded: the flat colour with
                        // a darker outline is drawn instead.
                        g.setColor(baseColor); g.fill(shape);
                        g.setColor(baseColor.darker()); g.setStroke(new BasicStroke(1.5f)); g.draw(shape);
                    }
                } else {
                    g.setColor(baseColor); g.fill(shape);
                    g.setColor(baseColor.darker()); g.setStroke(new BasicStroke(1.5f)); g.draw(shape);
                }
                break;
            }
            // Circles have no repeat mode; a texture is always stretched over the bounding box and
            // clipped to the ellipse.
            case CIRCLE: {
                java.awt.Shape shape = erasedShape(el,
                        new java.awt.geom.Ellipse2D.Float(x, y, w, h), x, y);
                if (el.texturePath != null && !el.texturePath.isEmpty()) {
                    java.awt.image.BufferedImage tex = loadTexture(el.texturePath, assetsDir, resDir);
                    if (tex != null) {
                        java.awt.image.BufferedImage adjusted =
                            applyAlphaLight(tex, 255, 100, el.brightness, el.darkness);
                        Graphics2D gc = (Graphics2D) g.create();
                        gc.setClip(shape);
                        gc.drawImage(adjusted, x, y, w, h, null);
                        gc.dispose();
                    } else {
                        g.setColor(baseColor); g.fill(shape);
                        g.setColor(baseColor.darker()); g.setStroke(new BasicStroke(1.5f)); g.draw(shape);
                    }
                } else {
                    g.setColor(baseColor); g.fill(shape);
                    g.setColor(baseColor.darker()); g.setStroke(new BasicStroke(1.5f)); g.draw(shape);
                }
                break;
            }
            case TRIANGLE: {
                // Apex at top centre, base along the bottom edge. Example: x=0, y=0, w=40, h=30
                // gives (20,0), (40,30), (0,30).
                int[] xp = {x + w / 2, x + w, x};
                int[] yp = {y, y + h, y + h};
                java.awt.Shape shape = erasedShape(el, new java.awt.Polygon(xp, yp, 3), x, y);
                if (el.texturePath != null && !el.texturePath.isEmpty()) {
                    java.awt.image.BufferedImage tex = loadTexture(el.texturePath, assetsDir, resDir);
                    if (tex != null) {
                        java.awt.image.BufferedImage adjusted =
                            applyAlphaLight(tex, 255, 100, el.brightness, el.darkness);
                        if ("repeat".equals(el.textureMode)) {
                            drawRepeatingTexture(g, adjusted, x, y, w, h, el.textureAngle, el.textureScale, shape);
                        } else {
                            Graphics2D gc = (Graphics2D) g.create();
                            gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            gc.setClip(shape);
                            gc.drawImage(adjusted, x, y, w, h, null);
                            gc.dispose();
                        }
                    } else {
                        g.setColor(baseColor); g.fill(shape);
                        g.setColor(baseColor.darker()); g.setStroke(new BasicStroke(1.5f)); g.draw(shape);
                    }
                } else {
                    g.setColor(baseColor); g.fill(shape);
                    g.setColor(baseColor.darker()); g.setStroke(new BasicStroke(1.5f)); g.draw(shape);
                }
                break;
            }
            case RHOMBUS: {
                // The vertices sit on the midpoints of the four bounding-box edges.
                int[] xp = {x + w / 2, x + w, x + w / 2, x};
                int[] yp = {y, y + h / 2, y + h, y + h / 2};
                java.awt.Shape shape = erasedShape(el, new java.awt.Polygon(xp, yp, 4), x, y);
                if (el.texturePath != null && !el.texturePath.isEmpty()) {
                    java.awt.image.BufferedImage tex = loadTexture(el.texturePath, assetsDir, resDir);
                    if (tex != null) {
                        java.awt.image.BufferedImage adjusted =
                            applyAlphaLight(tex, 255, 100, el.brightness, el.darkness);
                        if ("repeat".equals(el.textureMode)) {
                            drawRepeatingTexture(g, adjusted, x, y, w, h, el.textureAngle, el.textureScale, shape);
                        } else {
                            Graphics2D gc = (Graphics2D) g.create();
                            gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            gc.setClip(shape);
                            gc.drawImage(adjusted, x, y, w, h, null);
                            gc.dispose();
                        }
                    } else {
                        g.setColor(baseColor); g.fill(shape);
                        g.setColor(baseColor.darker()); g.setStroke(new BasicStroke(1.5f)); g.draw(shape);
                    }
                } else {
                    g.setColor(baseColor); g.fill(shape);
                    g.setColor(baseColor.darker()); g.setStroke(new BasicStroke(1.5f)); g.draw(shape);
                }
                break;
            }
            case IMAGE: {
                // When the path cannot be resolved, nothing at all is drawn for this element, not
                // even the colour fallback.
                String imgPath = resolveImagePath(el.imagePath, assetsDir, resDir);
                if (imgPath != null) {
                    // Shares rawCache with textures and drawImage, keyed by the resolved absolute
                    // path.
                    java.awt.image.BufferedImage img = rawCache.computeIfAbsent(imgPath, p -> {
                        try { return javax.imageio.ImageIO.read(new File(p)); }
                        catch (Exception ex) { return null; }
                    });
                    if (img != null) {
                        java.awt.image.BufferedImage adjusted =
                            applyAlphaLight(img, 255, 100, el.brightness, el.darkness);
                        // Clipping is used only when there are erase marks; otherwise the image is
                        // drawn straight into its bounds.
                        if (el.eraseMarks != null && !el.eraseMarks.isEmpty()) {
                            java.awt.Shape imgClip = erasedShape(el,
                                    new java.awt.geom.Rectangle2D.Float(x, y, w, h), x, y);
                            Graphics2D gc = (Graphics2D) g.create();
                            gc.setClip(imgClip);
                            gc.drawImage(adjusted, x, y, w, h, null);
                            gc.dispose();
                        } else {
                            g.drawImage(adjusted, x, y, w, h, null);
                        }
                    } else {
                        // File found but unreadable: a rounded rectangle in the base colour is
                        // drawn instead.
                        g.setColor(baseColor);
                        g.fillRoundRect(x, y, w, h, 6, 6);
                    }
                }
                break;
            }
            case UI_BUTTON: {
                g.setColor(baseColor);
                g.fillRoundRect(x, y, w, h, 10, 10);
                g.setColor(baseColor.darker());
                g.setStroke(new BasicStroke(1.5f));
                g.drawRoundRect(x, y, w, h, 10, 10);
                String btnText = (el.buttonText != null && !el.buttonText.isEmpty()) ? el.buttonText : el.name;
                // Font size is 38% of the height, at least 10. Adding ascent minus descent to the
                // height and halving it puts the text's visual middle on the box's middle.
                int fs = Math.max(10, (int)(h * 0.38f));
                g.setFont(new Font("Arial", Font.BOLD, fs));
                g.setColor(Color.WHITE);
                FontMetrics fm = g.getFontMetrics();
                g.drawString(btnText, x + (w - fm.stringWidth(btnText)) / 2,
                             y + (h + fm.getAscent() - fm.getDescent()) / 2);
                break;
            }
            case UI_PANEL: {
                g.setColor(new java.awt.Color(41, 40, 39, 200));
                g.fillRoundRect(x, y, w, h, 10, 10);
                g.setColor(new java.awt.Color(245, 185, 95));
                g.setStroke(new BasicStroke(1.5f));
                g.drawRoundRect(x, y, w, h, 10, 10);
                break;
            }
            case UI_TEXT: {
                // Falls back to the element name when no text is set. The baseline at y+ascent
                // puts the top of the glyphs at y.
                String txt = (el.buttonText != null && !el.buttonText.isEmpty()) ? el.buttonText : el.name;
                int fs = Math.max(11, (int)(h * 0.55f));
                g.setFont(new Font("Arial", Font.PLAIN, fs));
                g.setColor(el.color != null ? el.color : Color.WHITE);
                g.drawString(txt, x, y + g.getFontMetrics().getAscent());
                break;
            }
            case UI_TEXTFIELD: {
                g.setColor(new java.awt.Color(31, 30, 29));
                g.fillRoundRect(x, y, w, h, 6, 6);
                g.setColor(new java.awt.Color(102, 101, 98));
                g.setStroke(new BasicStroke(1.0f));
                g.drawRoundRect(x, y, w, h, 6, 6);
                // Placeholder text falls back to the name followed by "...".
                String ph = (el.buttonText != null && !el.buttonText.isEmpty()) ? el.buttonText : el.name + "...";
                g.setFont(new Font("Monospaced", Font.PLAIN, Math.max(9, (int)(h * 0.38f))));
                g.setColor(new java.awt.Color(142, 141, 138));
                g.drawString(ph, x + 6, y + h / 2 + g.getFontMetrics().getAscent() / 2);
                break;
            }
        }
        g.dispose();
    }

    /**
     * The clip is set before the rotation, so the shape outline stays fixed while only the tile
     * grid turns. A tile is the image size times scale, at least 1 px, so a scale of 0 or less
     * tiles 1 px copies.
     */
    private void drawRepeatingTexture(Graphics2D base, java.awt.image.BufferedImage img,
                                       int x, int y, int w, int h,
                                       double angle, double scale,
                                       java.awt.Shape clip) {
        Graphics2D gt = (Graphics2D) base.create();
        gt.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        gt.setClip(clip);
        if (angle != 0)
            gt.rotate(Math.toRadians(angle), x + w / 2.0, y + h / 2.0);
        int tw = Math.max(1, (int)(img.getWidth()  * scale));
        int th = Math.max(1, (int)(img.getHeight() * scale));
        // Rotated tiling needs extra coverage so the corners stay filled
        int margin = (angle != 0) ? (int)Math.ceil(java.lang.Math.hypot(w, h)) : 0;
        int loopX0 = x - margin, loopY0 = y - margin;
        int loopX1 = x + w + margin, loopY1 = y + h + margin;
        // Moves the start back so that a tile edge lands exactly on x. Example: x=100, margin=50,
        // tw=30: loopX0=50, (50-100) % 30 = -20, plus 30 = 10, so loopX0=40 and tiles start at 40,
        // 70, 100.
        loopX0 = loopX0 - ((loopX0 - x) % tw + tw) % tw;
        loopY0 = loopY0 - ((loopY0 - y) % th + th) % th;
        for (int tx = loopX0; tx < loopX1; tx += tw)
            for (int ty = loopY0; ty < loopY1; ty += th)
                gt.drawImage(img, tx, ty, tw, th, null);
        gt.dispose();
    }

    /**
     * Each mark is centred at the element's top-left corner plus its offset and is at least 2 px
     * across. Marks whose shape is "square" cut squares; any other value cuts circles. With no
     * marks the base shape is returned as is; otherwise an Area with every cut subtracted.
     */
    private java.awt.Shape erasedShape(SceneElement el, java.awt.Shape base, int x, int y) {
        if (el.eraseMarks == null || el.eraseMarks.isEmpty()) return base;
        java.awt.geom.Area area = new java.awt.geom.Area(base);
        for (SceneElement.EraseMark m : el.eraseMarks) {
            float mx = (float)(x + m.dx);
            float my = (float)(y + m.dy);
            float msize = (float) java.lang.Math.max(2, m.size);
            java.awt.Shape cut;
            if ("square".equals(m.shape))
                cut = new java.awt.geom.Rectangle2D.Float(mx - msize/2f, my - msize/2f, msize, msize);
            else
                cut = new java.awt.geom.Ellipse2D.Float(mx - msize/2f, my - msize/2f, msize, msize);
            area.subtract(new java.awt.geom.Area(cut));
        }
        return area;
    }

    /**
     * RGB is scaled by light*brightness/10000 and darkness*2.55 is subtracted; alpha passes
     * through with factor 1 and offset 0. Example: brightness 50, darkness 20, light 100 give
     * scale 0.5 and offset -51, so a channel of 200 becomes 49. RescaleOp clamps results to
     * 0..255. A new image is returned on every call, including the neutral path, so the cached
     * source is never drawn on.
     */
    private static java.awt.image.BufferedImage applyAlphaLight(
            java.awt.image.BufferedImage src, int alpha, int light,
            int brightness, int darkness) {
        int w = src.getWidth(), h = src.getHeight();
        float lightScale = light / 100f;
        float brightScale = brightness / 100f;
        float darkOffset = -(darkness / 100f) * 255f;
        float finalScale = lightScale * brightScale;
        java.awt.image.BufferedImage out =
            new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        if (finalScale == 1f && darkOffset == 0f) {
            Graphics2D g = out.createGraphics();
            g.drawImage(src, 0, 0, null);
            g.dispose();
        } else {
            java.awt.image.RescaleOp op = new java.awt.image.RescaleOp(
                new float[]{finalScale, finalScale, finalScale, 1f},
                new float[]{darkOffset, darkOffset, darkOffset, 0f},
                null);
            // ensureARGB guarantees four bands to match the four-entry factor and offset arrays.
            op.filter(ensureARGB(src), out);
        }
        // Extra alpha is baked in by redrawing through an alpha composite.
        if (alpha != 255) {
            java.awt.image.BufferedImage tmp =
                new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = tmp.createGraphics();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 255f));
            g.drawImage(out, 0, 0, null);
            g.dispose();
            return tmp;
        }
        return out;
    }

    /**
     * Lookup order: the path as given, then the file name in assetsDir, then the file name in
     * resDir, then a recursive search under resDir. The fallbacks match by file name only, so
     * directories in texPath are ignored. Returns null when nothing is found. Results are cached
     * by the resolved path.
     */
    private java.awt.image.BufferedImage loadTexture(String texPath, File assetsDir, File resDir) {
        if (texPath == null || texPath.isEmpty()) return null;
        java.io.File f = new java.io.File(texPath);
        if (!f.exists()) {
            java.io.File inAssets = new java.io.File(assetsDir, f.getName());
            if (inAssets.exists()) {
                texPath = inAssets.getAbsolutePath();
            } else {
                java.io.File inRes = new java.io.File(resDir, f.getName());
                if (inRes.exists()) {
                    texPath = inRes.getAbsolutePath();
                } else {
                    java.io.File found = findFileRecursive(resDir, f.getName());
                    if (found != null) texPath = found.getAbsolutePath();
                    else return null;
                }
            }
        }
        return rawCache.computeIfAbsent(texPath, p -> {
            try { return javax.imageio.ImageIO.read(new java.io.File(p)); }
            catch (Exception ex) { return null; }
        });
    }

    /**
     * Depth-first, in the order listFiles returns entries. A subdirectory is searched fully as
     * soon as it is met, so a deeper match can win over a same-named file listed later at this
     * level. Unreadable directories yield null.
     */
    private java.io.File findFileRecursive(java.io.File dir, String name) {
        if (dir == null || !dir.isDirectory()) return null;
        java.io.File[] files = dir.listFiles();
        if (files == null) return null;
        for (java.io.File f : files) {
            if (f.isFile() && f.getName().equals(name)) return f;
            if (f.isDirectory()) { java.io.File found = findFileRecursive(f, name); if (found != null) return found; }
        }
        return null;
    }

    /**
     * The light sits at the element's centre in buffer pixels. Radius is the larger of 120*i+40
     * and (w+h)*(0.5+lightness/80), clamped to 80 up to 1.5 times the larger buffer side. Example:
     * lightness 50 and w=h=40 give i=0.5, so 100 against 80*1.125=90; 100 wins and passes the
     * clamp.
     */
    public void renderLight(SceneElement light) {
        if (g2d == null) return;
        int bufW = buffer.getWidth(), bufH = buffer.getHeight();
        int originX = bufW / 2, originY = bufH / 2;
        float lx = originX + (float)(light.x + light.w / 2.0) - _sceneCamX;
        float ly = originY + (float)(light.y + light.h / 2.0) - _sceneCamY;
        float intensity = light.lightness / 100f;
        float baseRadius = light.w + light.h;
        float radius = Math.max(120f * intensity + 40f,
                                baseRadius * (0.5f + light.lightness / 80f));
        radius = Math.max(80f, Math.min(radius, Math.max(bufW, bufH) * 1.5f));
        // Warm yellow is used when the element has no light colour.
        Color lc = light.lightColor != null ? light.lightColor : new Color(255, 220, 100);

        // Blocker edges plus the four buffer edges, all in buffer pixels.
        List<float[]> segments = buildLightSegments(lx, ly, radius, originX, originY);

        List<Float> angles = buildAngles(lx, ly, segments, radius);

        if (angles.isEmpty()) {
            paintLightGlow(lx, ly, radius, lc, intensity);
            return;
        }

        // Sorting by angle makes the hit points go once around the light, so joining them in order
        // forms a fan-shaped polygon.
        angles.sort(Float::compareTo);

        // Rays slightly to either side of each corner let the visibility polygon wrap around edges
        List<float[]> hitPoints = new ArrayList<>();
        for (float angle : angles) {
            for (float offset : new float[]{-0.0001f, 0f, 0.0001f}) {
                // Each ray stops at the nearest edge or at the radius, whichever is closer.
                float[] hit = castLightRay(lx, ly, angle + offset, radius, segments);
                hitPoints.add(hit);
            }
        }

        int n = hitPoints.size();
        int[] polyX = new int[n], polyY = new int[n];
        for (int i = 0; i < n; i++) {
            // Truncating to int snaps the polygon to whole pixels.
            polyX[i] = (int) hitPoints.get(i)[0];
            polyY[i] = (int) hitPoints.get(i)[1];
        }
        java.awt.geom.GeneralPath litArea = new java.awt.geom.GeneralPath();
        if (n > 0) {
            litArea.moveTo(polyX[0], polyY[0]);
            for (int i = 1; i < n; i++) litArea.lineTo(polyX[i], polyY[i]);
            litArea.closePath();
        }

        // Alpha falls from 220*i at the centre to 120*i at 40% of the radius, then to 0 at the
        // edge. Example: intensity 0.5 gives 110, 60 and 0.
        float[] fractions = {0f, 0.4f, 1f};
        Color[] gradColors = {
            new Color(lc.getRed(), lc.getGreen(), lc.getBlue(), (int)(220 * intensity)),
            new Color(lc.getRed(), lc.getGreen(), lc.getBlue(), (int)(120 * intensity)),
            new Color(lc.getRed(), lc.getGreen(), lc.getBlue(), 0)
        };
        java.awt.RadialGradientPaint rgp = new java.awt.RadialGradientPaint(
            lx, ly, java.lang.Math.max(1f, radius), fractions, gradColors);

        Graphics2D gLit = (Graphics2D) g2d.create();
        gLit.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The clip limits the gradient to the area the rays reach, which leaves shadows behind
        // blockers. The fill is drawn at 60% opacity over the scene.
        gLit.setClip(litArea);
        gLit.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
        gLit.setPaint(rgp);
        gLit.fillRect((int)(lx - radius), (int)(ly - radius),
                      (int)(radius * 2), (int)(radius * 2));
        gLit.dispose();

        // A bright core at a quarter of the radius. Its intensity is raised by 20% and capped at
        // 1.
        paintLightGlow(lx, ly, radius * 0.25f, lc, java.lang.Math.min(1f, intensity * 1.2f));
    }

    /**
     * The inner stop is near white with blue raised by 100, capped at 255. It is filled as an
     * unclipped oval, so this core shows over blockers too.
     */
    private void paintLightGlow(float lx, float ly, float radius, Color lc, float intensity) {
        float[] fractions = {0f, 0.5f, 1f};
        Color[] colors = {
            new Color(255, 255, Math.min(255, lc.getBlue() + 100), (int)(255 * intensity)),
            new Color(lc.getRed(), lc.getGreen(), lc.getBlue(), (int)(140 * intensity)),
            new Color(lc.getRed(), lc.getGreen(), lc.getBlue(), 0)
        };
        java.awt.RadialGradientPaint rgp = new java.awt.RadialGradientPaint(
            lx, ly, java.lang.Math.max(1f, radius), fractions, colors);
        Graphics2D gGlow = (Graphics2D) g2d.create();
        gGlow.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        gGlow.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f));
        gGlow.setPaint(rgp);
        gGlow.fillOval((int)(lx - radius), (int)(ly - radius),
                       (int)(radius * 2), (int)(radius * 2));
        gGlow.dispose();
    }

    /**
     * For every obj* method here: an unknown name is ignored silently, and a found element is
     * changed in place and marked modified. Nothing is redrawn; callers check isSceneModified and
     * redraw themselves.
     */
    public void objSetX(String name, int x) {
        SceneElement el = findObj(name); if (el == null) return;
        el.x = x; _sceneModified = true;
    }
    public void objSetY(String name, int y) {
        SceneElement el = findObj(name); if (el == null) return;
        el.y = y; _sceneModified = true;
    }
    /**
     * Unlike objSetX and objSetY, this also records the position in _runtimePos.
     */
    public void objSetPos(String name, int x, int y) {
        SceneElement el = findObj(name); if (el == null) return;
        el.x = x; el.y = y;
        _runtimePos.put(name, new int[]{x, y});
        _sceneModified = true;
    }
    /**
     * Moves along the element's heading. Example: rotation 90 and amount 10 add about 0 to x and
     * 10 to y; with y growing downwards, that moves the element down.
     */
    public void objMove(String name, double amount) {
        SceneElement el = findObj(name); if (el == null) return;
        double rad = Math.toRadians(el.rotation);
        el.x += java.lang.Math.cos(rad) * amount;
        el.y += java.lang.Math.sin(rad) * amount;
        _sceneModified = true;
    }
    public void objMoveXY(String name, double dx, double dy) {
        SceneElement el = findObj(name); if (el == null) return;
        el.x += dx; el.y += dy; _sceneModified = true;
    }
    public void objSetRotation(String name, double deg) {
        SceneElement el = findObj(name); if (el == null) return;
        el.rotation = deg; _sceneModified = true;
    }
    public void objRotateBy(String name, double deg) {
        SceneElement el = findObj(name); if (el == null) return;
        el.rotation += deg; _sceneModified = true;
    }
    public void objScale(String name, double sx, double sy) {
        SceneElement el = findObj(name); if (el == null) return;
        // Truncates: w=25 with sx=1.5 gives 37.
        el.w = (int)(el.w * sx); el.h = (int)(el.h * sy); _sceneModified = true;
    }
    public void objSetAlpha(String name, int alpha) {
        SceneElement el = findObj(name); if (el == null) return;
        // Clamped to 0..255, the same range renderElement turns into alpha.
        el.transparency = Math.max(0, Math.min(255, alpha)); _sceneModified = true;
    }
    public void objSetColor(String name, int r, int g, int b) {
        SceneElement el = findObj(name); if (el == null) return;
        el.color = new Color(Math.max(0,Math.min(255,r)),
                             Math.max(0,Math.min(255,g)),
                             Math.max(0,Math.min(255,b)));
        _sceneModified = true;
    }
    public void objSetVisible(String name, boolean visible) {
        SceneElement el = findObj(name); if (el == null) return;
        // Overwrites the transparency, so showing an element again restores full opacity rather
        // than its earlier alpha.
        el.transparency = visible ? 255 : 0; _sceneModified = true;
    }
    public void objSetLight(String name, int v) {
        SceneElement el = findObj(name); if (el == null) return;
        // Any value above 0 makes the element a light source. renderLight then draws it, and
        // buildLightSegments stops treating it as a blocker.
        el.lightness = Math.max(0, Math.min(100, v)); _sceneModified = true;
    }
    public void objSetLayer(String name, int layer) {
        SceneElement el = findObj(name); if (el == null) return;
        el.layer = layer; _sceneModified = true;
    }
    public void objSetSize(String name, int w, int h) {
        SceneElement el = findObj(name); if (el == null) return;
        el.w = w; el.h = h; _sceneModified = true;
    }
    /**
     * Concurrent set of removed names, consulted by setSceneElements.
     */
    private final java.util.Set<String> _removedNames =
        java.util.concurrent.ConcurrentHashMap.newKeySet();

    public void objRemove(String name) {
        // Remembered so later scene merges do not bring the object back
        _removedNames.add(name);
        if (sceneElements == null) return;
        sceneElements.removeIf(el -> el.name.equals(name));
        _runtimePos.remove(name);
        _sceneModified = true;
    }

    public boolean isNameRemoved(String name) {
        return _removedNames.contains(name);
    }

    /**
     * Lets setSceneElements add previously removed names again.
     */
    public void clearRemovedNames() {
        _removedNames.clear();
    }
    /**
     * A non-empty imagePath forces IMAGE whatever typeStr says. typeStr is matched ignoring case,
     * and unknown values become CUBE. "IMAGE" without a path yields an IMAGE that renderElement
     * draws nothing for. Duplicate names are not rejected.
     */
    public void objCreate(String name, String typeStr,
            double x, double y, int w, int h,
            int r, int g, int b, String imagePath) {
        if (sceneElements == null) return;
        SceneElement.ElementType type;
        if (imagePath != null && !imagePath.isEmpty()) { type = SceneElement.ElementType.IMAGE; }
        else {
            switch (typeStr.toUpperCase()) {
                case "CIRCLE":   type = SceneElement.ElementType.CIRCLE;   break;
                case "TRIANGLE": type = SceneElement.ElementType.TRIANGLE; break;
                case "RHOMBUS":  type = SceneElement.ElementType.RHOMBUS;  break;
                case "IMAGE":    type = SceneElement.ElementType.IMAGE;    break;
                default:         type = SceneElement.ElementType.CUBE;     break;
            }
        }
        SceneElement el = new SceneElement(name, name, type, x, y);
        el.w = w; el.h = h;
        el.color = new Color(Math.max(0,Math.min(255,r)),
                             Math.max(0,Math.min(255,g)),
                             Math.max(0,Math.min(255,b)));
        if (imagePath != null && !imagePath.isEmpty()) el.imagePath = imagePath;
        sceneElements.add(el); _sceneModified = true;
    }
    /**
     * Stored as given and resolved through loadTexture at draw time.
     */
    public void objSetTexture(String name, String path) {
        SceneElement el = findObj(name); if (el == null) return;
        el.texturePath = path; _sceneModified = true;
    }
    public void objSetImage(String name, String imagePath) {
        SceneElement el = findObj(name); if (el == null) return;
        // An empty path clears imagePath but leaves the type unchanged.
        if (imagePath != null && !imagePath.isEmpty()) { el.imagePath = imagePath; el.type = SceneElement.ElementType.IMAGE; }
        else el.imagePath = null;
        _sceneModified = true;
    }
    /**
     * Copies the listed visual fields from the first element named baseName. Fields not listed,
     * such as erase marks and button text, keep the constructor's values on the copy.
     */
    public void objSpawn(String newName, String baseName, double x, double y) {
        SceneElement base = findObj(baseName);
        if (base == null || sceneElements == null) return;
        SceneElement copy = new SceneElement(newName, newName, base.type, x, y);
        copy.w = base.w; copy.h = base.h; copy.color = base.color;
        copy.imagePath = base.imagePath; copy.rotation = base.rotation;
        copy.transparency = base.transparency; copy.layer = base.layer;
        copy.texturePath = base.texturePath; copy.textureMode = base.textureMode;
        copy.textureAngle = base.textureAngle; copy.textureScale = base.textureScale;
        copy.texturePosX = base.texturePosX; copy.texturePosY = base.texturePosY;
        copy.brightness = base.brightness; copy.darkness = base.darkness;
        copy.lightness = base.lightness; copy.tag = base.tag;
        sceneElements.add(copy); _sceneModified = true;
    }
    /**
     * Both values are clamped to 0..100 and feed applyBrightnessColor and applyAlphaLight.
     */
    public void objSetBrightness(String name, int v) { SceneElement el = findObj(name); if (el == null) return; el.brightness = Math.max(0,Math.min(100,v)); _sceneModified=true; }
    public void objSetDarkness(String name, int v)   { SceneElement el = findObj(name); if (el == null) return; el.darkness   = Math.max(0,Math.min(100,v)); _sceneModified=true; }

    /**
     * Absolute camera settings, not increments.
     */
    public void sceneSetPos(int x, int y)        { _sceneCamX = x; _sceneCamY = y; _sceneModified=true; }
    /**
     * Zero or negative factors are ignored. The factor replaces the current zoom instead of
     * multiplying it.
     */
    public void sceneZoom(double factor) {
        if (factor <= 0) return;
        _sceneCamZoom = factor;
        _sceneModified = true;
    }
    public void sceneCamRotate(double deg)       { _sceneCamRot = deg; _sceneModified=true; }

    /**
     * Standard 2D rotation of both endpoints about (cx,cy). Example: (1,0) about (0,0) by pi/2
     * gives about (0,1). A zero angle returns a fresh copy.
     */
    private float[] rotSeg(float x0, float y0, float x1, float y1,
                            float cx, float cy, double rad) {
        if (rad == 0) return new float[]{x0, y0, x1, y1};
        double cos = java.lang.Math.cos(rad), sin = java.lang.Math.sin(rad);
        float rx0 = (float)(cx + (x0-cx)*cos - (y0-cy)*sin);
        float ry0 = (float)(cy + (x0-cx)*sin + (y0-cy)*cos);
        float rx1 = (float)(cx + (x1-cx)*cos - (y1-cy)*sin);
        float ry1 = (float)(cy + (x1-cx)*sin + (y1-cy)*cos);
        return new float[]{rx0, ry0, rx1, ry1};
    }

    /**
     * Builds the edges that block light, in buffer pixels, with the camera pan applied but without
     * zoom or rotation. Light sources themselves and elements with transparency below 30 are
     * skipped.
     */
    private List<float[]> buildLightSegments(float lx, float ly, float radius,
                                               int originX, int originY) {
        List<float[]> segments = new ArrayList<>();

        // Blockers farther than this from the light are ignored
        float threshold = Math.max(radius * 1.8f, buffer.getWidth() * 0.8f);

        if (sceneElements != null) {
            for (SceneElement blocker : sceneElements) {
                if (blocker.lightness > 0) continue;
                if (blocker.transparency < 30) continue;
                int bx = originX - _sceneCamX + (int) blocker.x;
                int by = originY - _sceneCamY + (int) blocker.y;
                int bw = blocker.w, bh = blocker.h;
                float x0 = bx, y0 = by, x1 = bx+bw, y1 = by+bh;

                // Clamping the light into the unrotated bounding box gives its nearest point.
                // Example: light (500,300) and box x 100..200, y 280..320 give (200,300), 300 px
                // away.
                float nearX = Math.max(x0, Math.min(lx, x1));
                float nearY = Math.max(y0, Math.min(ly, y1));
                if ((float) java.lang.Math.hypot(nearX - lx, nearY - ly) > threshold) continue;

                double rad = Math.toRadians(blocker.rotation);

                switch (blocker.type) {
                    case CUBE:
                    // Images block as full rectangles, whatever their transparent pixels look
                    // like.
                    case IMAGE: {
                        float cx = (x0+x1)/2, cy = (y0+y1)/2;
                        segments.add(rotSeg(x0,y0,x1,y0,cx,cy,rad));
                        segments.add(rotSeg(x1,y0,x1,y1,cx,cy,rad));
                        segments.add(rotSeg(x1,y1,x0,y1,cx,cy,rad));
                        segments.add(rotSeg(x0,y1,x0,y0,cx,cy,rad));
                        break;
                    }
                    case CIRCLE: {
                        // Ellipses are approximated by 24 edges, rotated with the element.
                        int N = 24;
                        float cx = (x0+x1)/2, cy = (y0+y1)/2;
                        float rx = bw/2f, ry = bh/2f;
                        for (int i = 0; i < N; i++) {
                            float a0 = (float)(i*java.lang.Math.PI*2/N);
                            float a1 = (float)((i+1)*java.lang.Math.PI*2/N);
                            float px0 = cx + (float)java.lang.Math.cos(a0)*rx,
                                  py0 = cy + (float)java.lang.Math.sin(a0)*ry;
                            float px1 = cx + (float)java.lang.Math.cos(a1)*rx,
                                  py1 = cy + (float)java.lang.Math.sin(a1)*ry;
                            segments.add(rotSeg(px0,py0,px1,py1,cx,cy,rad));
                        }
                        break;
                    }
                    case TRIANGLE: {
                        // Same vertices as the drawn triangle: apex at top centre, base along the
                        // bottom.
                        float tx0 = bx+bw/2f, ty0 = by;
                        float cx = (x0+x1)/2, cy = (y0+y1)/2;
                        segments.add(rotSeg(tx0,ty0,  x1,y1,  cx,cy,rad));
                        segments.add(rotSeg(x1,y1,    x0,y1,  cx,cy,rad));
                        segments.add(rotSeg(x0,y1,    tx0,ty0,cx,cy,rad));
                        break;
                    }
                    case RHOMBUS: {
                        float mx = (x0+x1)/2, my = (y0+y1)/2;
                        segments.add(rotSeg(mx,  y0,  x1,my,  mx,my,rad));
                        segments.add(rotSeg(x1,  my,  mx,y1,  mx,my,rad));
                        segments.add(rotSeg(mx,  y1,  x0,my,  mx,my,rad));
                        segments.add(rotSeg(x0,  my,  mx,y0,  mx,my,rad));
                        break;
                    }
                    default: break;
                }
            }
        }

        // The buffer border is added last, so rays that hit no blocker still hit something.
        int W = buffer.getWidth(), H = buffer.getHeight();
        segments.add(new float[]{0,0,   W,0}); segments.add(new float[]{W,0,   W,H});
        segments.add(new float[]{W,H,   0,H}); segments.add(new float[]{0,H,   0,0});
        return segments;
    }

    /**
     * Collects the angle to each segment endpoint plus 90 evenly spaced angles 4 degrees apart
     * starting at -pi. The spaced angles give wide, corner-free arcs enough rays for a rounded lit
     * edge.
     */
    private List<Float> buildAngles(float lx, float ly,
                                     List<float[]> segments, float radius) {
        List<Float> angles = new ArrayList<>();
        for (float[] seg : segments) {
            angles.add((float) java.lang.Math.atan2(seg[1]-ly, seg[0]-lx));
            angles.add((float) java.lang.Math.atan2(seg[3]-ly, seg[2]-lx));
        }
        for (int i = 0; i < 90; i++)
            angles.add((float)(-java.lang.Math.PI + i * java.lang.Math.PI * 2 / 90));
        return angles;
    }

    /**
     * Solves lx + t*r = A + u*d with cross products. Because r is a unit vector, t is the distance
     * along the ray. u must lie in 0..1 to be on the segment, and near-parallel segments are
     * skipped. The nearest t wins. Starting at maxDist means a ray that hits nothing ends on the
     * radius circle.
     */
    private float[] castLightRay(float lx, float ly, float angle,
                                   float maxDist, List<float[]> segments) {
        float rdx = (float) java.lang.Math.cos(angle), rdy = (float) java.lang.Math.sin(angle);
        float minT = maxDist;
        float hitX = lx + rdx * maxDist, hitY = ly + rdy * maxDist;
        for (float[] seg : segments) {
            float sdx = seg[2]-seg[0], sdy = seg[3]-seg[1];
            float denom = rdx*sdy - rdy*sdx;
            if (Math.abs(denom) < 1e-8f) continue;
            float t = ((seg[0]-lx)*sdy - (seg[1]-ly)*sdx) / denom;
            float u = ((seg[0]-lx)*rdy - (seg[1]-ly)*rdx) / denom;
            if (t >= 0 && t < minT && u >= 0 && u <= 1) {
                minT = t; hitX = lx + rdx*t; hitY = ly + rdy*t;
            }
        }
        return new float[]{hitX, hitY};
    }

    /**
     * Draws a button with its colour and size between the base and hover states. Position is
     * buffer centre plus element offset, without the camera pan. Example: base red 60, hover red
     * 99 and progress 0.5 give 79.
     */
    public void renderButtonHover(SceneElement el, boolean hovered, float hoverProgress) {
        if (g2d == null) return;
        int bufW = buffer.getWidth(), bufH = buffer.getHeight();
        int x = bufW / 2 + (int) el.x;
        int y = bufH / 2 + (int) el.y;
        int w = el.w, h = el.h;
        Color baseCol = el.color != null ? el.color : new Color(60, 130, 240);
        Color hovCol  = el.hoverColor != null ? el.hoverColor : new Color(99, 160, 255);
        int r  = (int)(baseCol.getRed()   + (hovCol.getRed()   - baseCol.getRed())   * hoverProgress);
        int gr = (int)(baseCol.getGreen() + (hovCol.getGreen() - baseCol.getGreen()) * hoverProgress);
        int b  = (int)(baseCol.getBlue()  + (hovCol.getBlue()  - baseCol.getBlue())  * hoverProgress);
        Color btnColor = new Color(Math.min(255, Math.max(0, r)),
                                   Math.min(255, Math.max(0, gr)),
                                   Math.min(255, Math.max(0, b)));
        float scale = 1.0f;
        if (el.hoverAnim == SceneElement.ButtonHoverAnim.SCALE_UP || el.hoverAnim == SceneElement.ButtonHoverAnim.BOTH)
            scale = 1.0f + (el.hoverScale - 1.0f) * hoverProgress;
        // Grows about the centre: w=100, hoverScale 1.1 and progress 1 give drawW=110 and
        // drawX=x-5.
        int drawW = (int)(w * scale), drawH = (int)(h * scale);
        int drawX = x - (drawW - w) / 2, drawY = y - (drawH - h) / 2;
        Graphics2D g = (Graphics2D) g2d.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(btnColor);
        g.fillRoundRect(drawX, drawY, drawW, drawH, 10, 10);
        g.setColor(btnColor.darker());
        g.setStroke(new BasicStroke(1.5f));
        g.drawRoundRect(drawX, drawY, drawW, drawH, 10, 10);
        String btnText = el.buttonText != null && !el.buttonText.isEmpty() ? el.buttonText : el.name;
        int fs = Math.max(10, (int)(drawH * 0.38f));
        g.setFont(new Font("Arial", Font.BOLD, fs));
        g.setColor(Color.WHITE);
        FontMetrics fm = g.getFontMetrics();
        g.drawString(btnText, drawX + (drawW - fm.stringWidth(btnText)) / 2,
                     drawY + (drawH + fm.getAscent() - fm.getDescent()) / 2);
        g.dispose();
    }

    /**
     * Live element list, changed by the obj* methods and by setSceneElements. It is a plain
     * ArrayList with no locking.
     */
    private java.util.List<SceneElement> sceneElements = new java.util.ArrayList<>();
    /**
     * Hover progress from 0 to 1, keyed by element id.
     */
    private java.util.Map<String, Float> runtimeHover  = new java.util.HashMap<>();

    /**
     * Incoming elements are added by reference. Names that already exist keep their current
     * element, and the incoming one is dropped. existingNames is not updated inside the loop, so
     * two new elements with the same name in els are both added.
     */
    public void setSceneElements(java.util.List<SceneElement> els) {
        // Merge: keep existing objects, skip removed ones
        java.util.Set<String> existingNames = new java.util.HashSet<>();
        for (SceneElement e : this.sceneElements) existingNames.add(e.name);
        for (SceneElement e : els) {
            if (!existingNames.contains(e.name) && !isNameRemoved(e.name))
                this.sceneElements.add(e);
        }
    }

    /**
     * An absolute path is used only if it exists. Otherwise only the file name is tried, first in
     * assetsDir and then in resDir. A relative path is never tried against the working directory,
     * and there is no recursive search. Returns null when nothing matches.
     */
    private String resolveImagePath(String imgPath, File assetsDir, File resDir) {
        if (imgPath == null || imgPath.isEmpty()) return null;
        File f = new File(imgPath);
        if (f.isAbsolute() && f.exists()) return f.getAbsolutePath();
        File inAssets = new File(assetsDir, f.getName());
        if (inAssets.exists()) return inAssets.getAbsolutePath();
        File inRes = new File(resDir, f.getName());
        if (inRes.exists()) return inRes.getAbsolutePath();
        return null;
    }

    /**
     * HSB brightness is scaled by brightness/100, clamped, and then lowered by darkness/100.
     * Example: pure red with brightness 80 and darkness 30 gives 0.8-0.3=0.5, which is about
     * (128,0,0). A null colour gives white regardless of the settings.
     */
    private Color applyBrightnessColor(Color c, int brightness, int darkness) {
        if (c == null) return Color.WHITE;
        float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        float b = hsb[2] * (brightness / 100f);
        b = Math.max(0f, Math.min(1f, b));
        b = Math.max(0f, b - (darkness / 100f));
        return Color.getHSBColor(hsb[0], hsb[1], b);
    }

    public ProgramCanvas() {
        setBackground(Color.BLACK);
        setPreferredSize(new Dimension(800, 580));
        // The Swing timer fires on the event thread about every 16 ms and keeps running until
        // stopOverlayTimer. It repaints only while effects or prints exist.
        overlayTimer = new javax.swing.Timer(16, e -> {
            pruneExpired();
            updateEffects();
            updateButtonHovers();
            if (!effects.isEmpty() || !prints.isEmpty()) repaint();
        });
        overlayTimer.start();
    }

    private void updateButtonHovers() {
    }

    /**
     * Eases each button's hover value 18% of the way toward 1 or 0 per call, and snaps to the
     * target once within 0.01. Example: from 0 while hovered it goes 0.18, then 0.3276. Changes of
     * 0.005 or less are not stored.
     */
    private void updateButtonHoversDisabled() {
        if (sceneElements == null || sceneElements.isEmpty()) return;
        Point mp = getMousePosition();
        boolean anyChanged = false;
        for (SceneElement el : sceneElements) {
            if (el.type != SceneElement.ElementType.UI_BUTTON) continue;
            // Uses the snapshot size, or 800x580 when there is none.
            int bufW = sceneBuffer != null ? sceneBuffer.getWidth() : 800;
            int bufH = sceneBuffer != null ? sceneBuffer.getHeight() : 580;
            int bx = bufW / 2 + (int) el.x;
            int by = bufH / 2 + (int) el.y;
            boolean hover = false;
            if (mp != null) {
                int[] lp = toLogical(mp.x, mp.y);
                hover = lp[0] >= bx && lp[0] <= bx + el.w
                     && lp[1] >= by && lp[1] <= by + el.h;
            }
            float cur    = runtimeHover.getOrDefault(el.id, 0f);
            float target = hover ? 1f : 0f;
            float next   = cur + (target - cur) * 0.18f;
            if (java.lang.Math.abs(next - target) < 0.01f) next = target;
            if (java.lang.Math.abs(next - cur) > 0.005f) {
                runtimeHover.put(el.id, next);
                anyChanged = true;
            }
        }
        if (anyChanged) repaint();
    }

    /**
     * Repaints the background and grid over an area extending the margin past each side, then
     * draws the button. The margin is 15% of the larger side plus 4: w=100 and h=40 give 19. The
     * position ignores the camera pan.
     */
    private void renderButtonBase(SceneElement el) {
        if (g2d == null) return;
        int bufW = buffer.getWidth(), bufH = buffer.getHeight();
        int x = bufW / 2 + (int) el.x;
        int y = bufH / 2 + (int) el.y;
        int w = el.w, h = el.h;
        g2d.setColor(bgColor);
        int margin = (int)(Math.max(w, h) * 0.15f) + 4;
        g2d.fillRect(x - margin, y - margin, w + margin * 2, h + margin * 2);
        redrawGridArea(x - margin, y - margin, w + margin * 2, h + margin * 2);
        Graphics2D g = (Graphics2D) g2d.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color baseCol = el.color != null ? el.color : new Color(60, 130, 240);
        g.setColor(baseCol);
        g.fillRoundRect(x, y, w, h, 10, 10);
        g.setColor(baseCol.darker());
        g.setStroke(new BasicStroke(1.5f));
        g.drawRoundRect(x, y, w, h, 10, 10);
        String btnText = el.buttonText != null && !el.buttonText.isEmpty() ? el.buttonText : el.name;
        int fs = Math.max(10, (int)(h * 0.38f));
        g.setFont(new Font("Arial", Font.BOLD, fs));
        g.setColor(Color.WHITE);
        FontMetrics fm = g.getFontMetrics();
        g.drawString(btnText, x + (w - fm.stringWidth(btnText)) / 2,
                     y + (h + fm.getAscent() - fm.getDescent()) / 2);
        g.dispose();
    }

    /**
     * Redraws grid lines inside the given rectangle only, anchored at the buffer centre with no
     * camera pan. Lines are stepped both up and down from the origin. The previous clip is
     * restored, but stroke and colour stay changed on g2d.
     */
    private void redrawGridArea(int rx, int ry, int rw, int rh) {
        if (g2d == null || buffer == null) return;
        int bufW = buffer.getWidth(), bufH = buffer.getHeight();
        int originX = bufW / 2, originY = bufH / 2;
        int GRID = 40;
        java.awt.Shape oldClip = g2d.getClip();
        g2d.setClip(rx, ry, rw, rh);
        g2d.setStroke(new BasicStroke(0.5f));
        g2d.setColor(new Color(46, 45, 44));
        for (int x = originX % GRID; x < bufW; x += GRID) g2d.drawLine(x, ry, x, ry + rh);
        for (int x = originX; x >= 0; x -= GRID)           g2d.drawLine(x, ry, x, ry + rh);
        for (int y = originY % GRID; y < bufH; y += GRID)  g2d.drawLine(rx, y, rx + rw, y);
        for (int y = originY; y >= 0; y -= GRID)            g2d.drawLine(rx, y, rx + rw, y);
        g2d.setStroke(new BasicStroke(1f));
        g2d.setColor(new Color(64, 63, 61));
        for (int x = originX % (GRID*5); x < bufW; x += GRID*5) g2d.drawLine(x, ry, x, ry + rh);
        for (int x = originX; x >= 0; x -= GRID*5)               g2d.drawLine(x, ry, x, ry + rh);
        for (int y = originY % (GRID*5); y < bufH; y += GRID*5)  g2d.drawLine(rx, y, rx + rw, y);
        for (int y = originY; y >= 0; y -= GRID*5)               g2d.drawLine(rx, y, rx + rw, y);
        g2d.setStroke(new BasicStroke(1.5f));
        g2d.setColor(new Color(112, 111, 108));
        if (originX >= rx && originX <= rx + rw) g2d.drawLine(originX, ry, originX, ry + rh);
        if (originY >= ry && originY <= ry + rh) g2d.drawLine(rx, originY, rx + rw, originY);
        g2d.setClip(oldClip);
    }

    /**
     * Inverts the mapping in paintComponent, then clamps into the buffer. Example: lbX=-20,
     * lbScale=1.25 and px=480 give (480+20)/1.25=400.
     */
    public int[] toLogical(int px, int py) {
        int lx = (int)((px - lbX) / lbScale);
        int ly = (int)((py - lbY) / lbScale);
        if (buffer != null) {
            lx = Math.max(0, Math.min(buffer.getWidth()  - 1, lx));
            ly = Math.max(0, Math.min(buffer.getHeight() - 1, ly));
        }
        return new int[]{lx, ly};
    }

    /**
     * Set by every scene change here and cleared only by clearSceneModified.
     */
    private boolean _sceneModified = false;
    public void clearSceneModified() { _sceneModified = false; }
    public boolean isSceneModified() { return _sceneModified; }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        int cw = getWidth(), ch = getHeight();

        // The live buffer is preferred; the frozen snapshot is used only when no buffer exists.
        java.awt.image.BufferedImage base = buffer != null ? buffer : sceneBuffer;

        if (base != null) {
            int bw = base.getWidth(), bh = base.getHeight();

            // Scale to cover the whole component, cropping the overflow
            float scaleX = (float) cw / bw;
            float scaleY = (float) ch / bh;
            // The larger factor covers the whole panel, and the overflow is centred and cropped.
            // Example: panel 1000x580 with buffer 800x580 gives factors 1.25 and 1, so 1.25,
            // lbW=1000, lbH=725, lbX=0, lbY=-72.
            lbScale = Math.max(scaleX, scaleY);
            lbW = (int)(bw * lbScale);
            lbH = (int)(bh * lbScale);
            lbX = (cw - lbW) / 2;
            lbY = (ch - lbH) / 2;

            g2.setColor(Color.BLACK);
            g2.fillRect(0, 0, cw, ch);
            g2.drawImage(base, lbX, lbY, lbW, lbH, null);
            // Overlays are drawn through the same translate and scale, so their coordinates are
            // buffer pixels.
            Graphics2D og = (Graphics2D) g2.create();
            og.translate(lbX, lbY);
            og.scale(lbScale, lbScale);
            paintButtonHovers(og);
            for (EffectSystem ef : effects) ef.paint(og);
            for (PrintEntry pe : prints)    pe.paint(og);
            paintUiElements(og);
            og.dispose();

        } else {
            g2.setColor(Color.BLACK);
            g2.fillRect(0, 0, cw, ch);
        }
    }

    private void paintButtonHovers(Graphics2D og) {
    }

    private void paintButtonHoversDisabled(Graphics2D og) {
        if (sceneElements == null) return;
        int bufW = sceneBuffer != null ? sceneBuffer.getWidth() : 800;
        int bufH = sceneBuffer != null ? sceneBuffer.getHeight() : 580;
        for (SceneElement el : sceneElements) {
            if (el.type != SceneElement.ElementType.UI_BUTTON) continue;
            float t = runtimeHover.getOrDefault(el.id, 0f);
            if (t <= 0.005f) continue;
            int x = bufW / 2 + (int) el.x;
            int y = bufH / 2 + (int) el.y;
            int w = el.w, h = el.h;
            java.awt.Color baseCol = el.color      != null ? el.color      : new java.awt.Color(60, 130, 240);
            java.awt.Color hovCol  = el.hoverColor != null ? el.hoverColor : new java.awt.Color(99, 160, 255);
            int r  = (int)(baseCol.getRed()   + (hovCol.getRed()   - baseCol.getRed())   * t);
            int gr = (int)(baseCol.getGreen() + (hovCol.getGreen() - baseCol.getGreen()) * t);
            int b  = (int)(baseCol.getBlue()  + (hovCol.getBlue()  - baseCol.getBlue())  * t);
            java.awt.Color btnColor = new java.awt.Color(
                Math.min(255, Math.max(0, r)),
                Math.min(255, Math.max(0, gr)),
                Math.min(255, Math.max(0, b)));
            float scale = 1.0f;
            if (el.hoverAnim == SceneElement.ButtonHoverAnim.SCALE_UP
             || el.hoverAnim == SceneElement.ButtonHoverAnim.BOTH)
                scale = 1.0f + (el.hoverScale - 1.0f) * t;
            int drawW = (int)(w * scale), drawH = (int)(h * scale);
            int drawX = x - (drawW - w) / 2, drawY = y - (drawH - h) / 2;
            Graphics2D g = (Graphics2D) og.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(btnColor);
            g.fillRoundRect(drawX, drawY, drawW, drawH, 10, 10);
            g.setColor(btnColor.darker());
            g.setStroke(new BasicStroke(1.5f));
            g.drawRoundRect(drawX, drawY, drawW, drawH, 10, 10);
            String btnText = el.buttonText != null && !el.buttonText.isEmpty()
                             ? el.buttonText : el.name;
            int fs = Math.max(10, (int)(drawH * 0.38f));
            g.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, fs));
            g.setColor(java.awt.Color.WHITE);
            java.awt.FontMetrics fm = g.getFontMetrics();
            g.drawString(btnText,
                         drawX + (drawW - fm.stringWidth(btnText)) / 2,
                         drawY + (drawH + fm.getAscent() - fm.getDescent()) / 2);
            g.dispose();
        }
    }

    /**
     * Before the first buffer exists these report the default 800x580.
     */
    public int getBufferWidth()  { return buffer != null ? buffer.getWidth()  : 800; }
    public int getBufferHeight() { return buffer != null ? buffer.getHeight() : 580; }

    /**
     * The old image is stretched into the new size to cover the time until the queued redraw. The
     * old Graphics is disposed and the snapshot discarded. The scene is redrawn only when
     * saveSceneData has been called.
     */
    public void resizeBuffer(int w, int h) {
        java.awt.image.BufferedImage nb = new java.awt.image.BufferedImage(
            w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        Graphics2D ng = nb.createGraphics();
        ng.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        ng.setColor(bgColor);
        ng.fillRect(0, 0, w, h);
        if (buffer != null) {
            ng.drawImage(buffer, 0, 0, w, h, null);
            g2d.dispose();
        }
        buffer = nb;
        g2d    = ng;
        sceneBuffer = null;

        if (savedElements != null) {
            reloadSceneForSize(w, h);
        }
    }

    public void ensureBuffer() { if (buffer == null) initBuffer(); }

    /**
     * Sized to the panel, but never smaller than 800x580.
     */
    private void initBuffer() {
        int w = Math.max(getWidth(), 800);
        int h = Math.max(getHeight(), 580);
        java.awt.image.BufferedImage nb = new java.awt.image.BufferedImage(
            w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        Graphics2D ng = nb.createGraphics();
        ng.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        ng.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        if (buffer != null) { ng.drawImage(buffer, 0, 0, null); g2d.dispose(); }
        else { ng.setColor(bgColor); ng.fillRect(0, 0, w, h); }
        buffer = nb; g2d = ng;
    }

    /**
     * Paints the whole buffer at once, wiping grid and elements, and sets the colour used by later
     * redraws.
     */
    public void fillBackground(Color c) {
        this.bgColor = c;
        // The scene is drawn again over the new background.
        _sceneModified = true;
        if (g2d == null) return;
        g2d.setColor(c);
        g2d.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
    }

    /**
     * Repaints the current background colour, leaving the buffer blank until the next redraw.
     */
    public void clear() { fillBackground(bgColor); }

    /**
     * expireMs is -1 for entries that stay until clearPrints. Example: sec=2.5 gives now+2500 ms.
     */
    private static class PrintEntry {
        String text; int x, y; long expireMs; Color color; boolean bold;
        PrintEntry(String t, int x, int y, float sec, Color c, boolean b) {
            this.text = t; this.x = x; this.y = y; this.color = c; this.bold = b;
            this.expireMs = sec > 0 ? (long)(System.currentTimeMillis() + sec * 1000) : -1;
        }
        void paint(Graphics2D g2) {
            // Drop shadow first, then the text itself
            Font fnt = new Font("Arial", bold ? Font.BOLD : Font.PLAIN, 16);
            g2.setFont(fnt);
            g2.setColor(new Color(0,0,0,160));
            g2.drawString(text, x+1, y+1);
            g2.setColor(color);
            g2.drawString(text, x, y);
        }
    }

    /**
     * Each escape sequence's code group is matched as a whole, so a combined "1;31" matches no
     * case and leaves white, non-bold text. Among single codes, the last colour seen wins. Unknown
     * codes are stripped without effect, and the cleaned text is trimmed.
     */
    public void addPrint(String text, int x, int y, float seconds) {
        // ANSI SGR codes pick the colour and boldness, then are stripped from the text
        Color color = Color.WHITE; boolean bold = false;
        java.util.regex.Matcher cm = java.util.regex.Pattern
            .compile("\\u001B\\[([\\d;]+)m").matcher(text);
        while (cm.find()) {
            switch (cm.group(1)) {
                case "31": case "91": color = new Color(220, 80,  80);  break;
                case "32": case "92": color = new Color(80,  200, 120); break;
                case "33": case "93": color = new Color(220, 220, 60);  break;
                case "34": case "94": color = new Color(80,  140, 220); break;
                case "35": case "95": color = new Color(180, 80,  200); break;
                case "36": case "96": color = new Color(60,  200, 220); break;
                case "37": case "97": color = Color.WHITE;              break;
                case "1":             bold  = true;                     break;
            }
        }
        String clean = text.replaceAll("\\u001B\\[[\\d;]*m", "").trim();
        prints.add(new PrintEntry(clean, x, y, seconds, color, bold));
    }
    public void clearPrints() { prints.clear(); }
    /**
     * Entries with no expiry have expireMs -1 and are never pruned.
     */
    private void pruneExpired() {
        long now = System.currentTimeMillis();
        prints.removeIf(p -> p.expireMs > 0 && now > p.expireMs);
    }

    /**
     * Draws immediately into the buffer in raw buffer pixels, with no centre origin or camera.
     * Unrotated, both w and h must be positive to scale. Rotated, each falls back separately: w=0
     * and h=50 on a 100x80 image draw 100x50, whereas unrotated the same call draws 100x80.
     */
    public void drawImage(String path, int x, int y, int w, int h,
                          int alpha, int light, int rotDeg) {
        if (g2d == null) return;
        java.awt.image.BufferedImage img = getCachedProcessed(path, alpha, light);
        if (img == null) return;
        int drawW = w > 0 ? w : img.getWidth(), drawH = h > 0 ? h : img.getHeight();
        if (rotDeg == 0) {
            if (w > 0 && h > 0) g2d.drawImage(img, x, y, w, h, null);
            else g2d.drawImage(img, x, y, null);
        } else {
            // Applied in reverse order: the image is scaled to the draw size, shifted so its
            // centre is at the origin, rotated, and then moved to the centre of the target box.
            java.awt.geom.AffineTransform at = new java.awt.geom.AffineTransform();
            at.translate(x + drawW/2.0, y + drawH/2.0);
            at.rotate(Math.toRadians(rotDeg));
            at.translate(-drawW/2.0, -drawH/2.0);
            at.scale((double)drawW/img.getWidth(), (double)drawH/img.getHeight());
            g2d.drawImage(img, at, null);
        }
    }

    /**
     * Neutral settings return the shared cached image itself. Only IOException is caught;
     * ImageIO.read returning null for an unknown format also yields null here.
     */
    private java.awt.image.BufferedImage getCachedProcessed(String path, int alpha, int light) {
        java.awt.image.BufferedImage raw = rawCache.computeIfAbsent(path, p -> {
            try { return javax.imageio.ImageIO.read(new java.io.File(p)); }
            catch (IOException e) { return null; }
        });
        if (raw == null) return null;
        if (alpha == 255 && light == 100) return raw;
        String key = path + "|" + alpha + "|" + light;
        return processedCache.computeIfAbsent(key, k -> applyAlphaLight(raw, alpha, light));
    }

    /**
     * Brightness 100 and darkness 0 are the neutral values of the full version.
     */
    private static java.awt.image.BufferedImage applyAlphaLight(
            java.awt.image.BufferedImage src, int alpha, int light) {
        return applyAlphaLight(src, alpha, light, 100, 0);
    }

    /**
     * Returns the same instance when it is already TYPE_INT_ARGB; otherwise a converted copy.
     */
    private static java.awt.image.BufferedImage ensureARGB(java.awt.image.BufferedImage img) {
        if (img.getType() == java.awt.image.BufferedImage.TYPE_INT_ARGB) return img;
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(
            img.getWidth(), img.getHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics(); g.drawImage(img, 0, 0, null); g.dispose();
        return out;
    }

    /**
     * Size comes before position: dX is the width and dY the height. All draw* helpers paint
     * immediately into the buffer, with a darker 1.5 px outline.
     */
    public void drawEllipse(Color c, int dX, int dY, int x, int y) {
        if (g2d == null) return;
        g2d.setColor(c); g2d.fillOval(x, y, dX, dY);
        g2d.setColor(c.darker()); g2d.setStroke(new BasicStroke(1.5f)); g2d.drawOval(x, y, dX, dY);
    }
    public void drawRect(Color c, int w, int h, int x, int y) {
        if (g2d == null) return;
        g2d.setColor(c); g2d.fillRect(x, y, w, h);
        g2d.setColor(c.darker()); g2d.setStroke(new BasicStroke(1.5f)); g2d.drawRect(x, y, w, h);
    }
    public void drawTriangle(Color c, int c1, int c2, int x, int y) {
        if (g2d == null) return;
        // Right triangle with the right angle at (x, y+c2): c1 is the base length along the bottom
        // and c2 the height.
        int[] xp = {x, x+c1, x}; int[] yp = {y+c2, y+c2, y};
        g2d.setColor(c); g2d.fillPolygon(xp, yp, 3);
        g2d.setColor(c.darker()); g2d.setStroke(new BasicStroke(1.5f)); g2d.drawPolygon(xp, yp, 3);
    }
    public void drawPyramid(Color c, int w, int h, int x, int y) {
        if (g2d == null) return;
        // Isosceles triangle with its apex at top centre, the same shape as a TRIANGLE element.
        int[] xp = {x, x+w, x+w/2}; int[] yp = {y+h, y+h, y};
        g2d.setColor(c); g2d.fillPolygon(xp, yp, 3);
        g2d.setColor(c.darker()); g2d.setStroke(new BasicStroke(1.5f)); g2d.drawPolygon(xp, yp, 3);
    }

    public void addEffect(String name, int x, int y, int size) {
        // The type is lowercased, so names match case-insensitively. The effect centre is
        // x+size/2, y+size/2.
        effects.add(new EffectSystem(name.toLowerCase(), x, y, size));
    }
    public void removeEffect(int x, int y) {
        // Compares against effect centres, not corners, and uses a 100x100 square around the
        // point. Every effect inside it is removed.
        effects.removeIf(e -> Math.abs(e.cx - x) < 50 && Math.abs(e.cy - y) < 50);
    }
    private void updateEffects() {
        // Finished effects are dropped before stepping, so one that empties during this step goes
        // on the next tick.
        effects.removeIf(EffectSystem::finished);
        effects.forEach(EffectSystem::update);
    }

    public void refresh() {
        if (SwingUtilities.isEventDispatchThread()) repaint();
        else SwingUtilities.invokeLater(this::repaint);
    }

    private static class Particle {
        float x, y, vx, vy; int age = 0, life, size; Color color;
    }

    /**
     * Widget state parsed by uiSync and drawn by paintOne.
     */
    private static class UiState {
        String kind, id, text = "";
        int x, y, w, h;
        boolean visible = true;
        int bgR, bgG, bgB, bgA;
        int fgR, fgG, fgB;
        int brR, brG, brB, brSize;
        int radius, fontSize, align;
        int valuePct = -1;
        boolean bold, focused, clip;
    }

    /**
     * Needs at least 26 fields. Index 0 is not read, and fields 1 to 25 fill the state in order.
     * Numbers are parsed as doubles and truncated ("12.9" becomes 12), unparsable numbers become
     * 0, and flags are true only for "1". The optional field 26 is Base64 UTF-8 text. Syncing the
     * same kind and id again replaces the earlier state.
     */
    public void uiSync(String[] parts) {
        if (parts.length < 26) return;
        UiState s = new UiState();
        s.kind      = parts[1];
        s.id        = parts[2];
        s.x         = (int)parseD(parts[3]);
        s.y         = (int)parseD(parts[4]);
        s.w         = (int)parseD(parts[5]);
        s.h         = (int)parseD(parts[6]);
        s.visible   = "1".equals(parts[7]);
        s.bgR       = (int)parseD(parts[8]);
        s.bgG       = (int)parseD(parts[9]);
        s.bgB       = (int)parseD(parts[10]);
        s.bgA       = (int)parseD(parts[11]);
        s.fgR       = (int)parseD(parts[12]);
        s.fgG       = (int)parseD(parts[13]);
        s.fgB       = (int)parseD(parts[14]);
        s.brR       = (int)parseD(parts[15]);
        s.brG       = (int)parseD(parts[16]);
        s.brB       = (int)parseD(parts[17]);
        s.brSize    = (int)parseD(parts[18]);
        s.radius    = (int)parseD(parts[19]);
        s.fontSize  = (int)parseD(parts[20]);
        s.bold      = "1".equals(parts[21]);
        s.align     = (int)parseD(parts[22]);
        s.focused   = "1".equals(parts[23]);
        s.valuePct  = (int)parseD(parts[24]);
        s.clip      = "1".equals(parts[25]);
        s.text      = parts.length >= 27 ? decodeB64(parts[26]) : "";

        synchronized (uiElements) { uiElements.put(s.kind + "#" + s.id, s); }

        _sceneModified = true;
    }

    /**
     * Removes every kind stored under this id. Unlike uiSync, it does not mark the scene modified.
     */
    public void uiRemove(String id) {
        synchronized (uiElements) {
            uiElements.keySet().removeIf(k -> k.endsWith("#" + id));
        }
    }

    private double parseD(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }
    /**
     * "=" is treated as empty, like null or "". Invalid Base64 gives empty text.
     */
    private String decodeB64(String s) {
        if (s == null || s.isEmpty() || s.equals("=")) return "";
        try { return new String(java.util.Base64.getDecoder().decode(s), java.nio.charset.StandardCharsets.UTF_8); }
        catch (Exception e) { return ""; }
    }

    /**
     * Copies the values under the lock and paints outside it, so uiSync is not blocked during
     * painting.
     */
    private void paintUiElements(Graphics2D og) {
        java.util.List<UiState> snapshot;
        synchronized (uiElements) {
            snapshot = new java.util.ArrayList<>(uiElements.values());
        }
        // Panels first so other widgets are drawn on top of them
        for (UiState s : snapshot) paintOne(og, s, "PANEL");
        for (UiState s : snapshot) {
            if (s.kind.equals("PANEL")) continue;
            paintOne(og, s, s.kind);
        }
    }

    /**
     * Only the four listed kinds draw anything. Positions are buffer centre plus offset, ignoring
     * the camera. The RGB fields must already be 0..255, since only alpha goes through clampA.
     */
    private void paintOne(Graphics2D og, UiState s, String onlyKind) {
        if (!s.kind.equals(onlyKind)) return;
        if (!s.visible) return;
        int bufW = buffer != null ? buffer.getWidth()  : 800;
        int bufH = buffer != null ? buffer.getHeight() : 580;
        int dx = bufW / 2 + s.x;
        int dy = bufH / 2 + s.y;
        Graphics2D g = (Graphics2D) og.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        switch (s.kind) {
            case "PANEL":
            case "BUTTON":
            case "FIELD": {
                g.setColor(new Color(s.bgR, s.bgG, s.bgB, clampA(s.bgA)));
                g.fillRoundRect(dx, dy, s.w, s.h, s.radius, s.radius);
                if (s.brSize > 0) {
                    g.setColor(new Color(s.brR, s.brG, s.brB));
                    g.setStroke(new BasicStroke(s.brSize));
                    g.drawRoundRect(dx, dy, s.w, s.h, s.radius, s.radius);
                }
                // The focus ring sits 1 px outside the box.
                if (s.kind.equals("FIELD") && s.focused) {
                    g.setColor(new Color(255, 209, 90));
                    g.setStroke(new BasicStroke(2.0f));
                    g.drawRoundRect(dx - 1, dy - 1, s.w + 2, s.h + 2, s.radius, s.radius);
                }
                // Panels never draw text, and empty text ends the widget here.
                if (s.text.isEmpty() || s.kind.equals("PANEL")) break;
                g.setFont(new java.awt.Font("Arial",
                        s.bold ? java.awt.Font.BOLD : java.awt.Font.PLAIN,
                        Math.max(8, s.fontSize)));
                java.awt.FontMetrics fm = g.getFontMetrics();
                int tw = fm.stringWidth(s.text);
                int textX = dx + 6;
                // Align 1 centres, 2 right-aligns with 6 px padding, and anything else left-aligns
                // with 6 px padding.
                switch (s.align) {
                    case 1:  textX = dx + (s.w - tw)/2; break;
                    case 2:  textX = dx + s.w - tw - 6; break;
                    default: textX = dx + 6;            break;
                }
                int tx = textX;
                int ty = dy + (s.h + fm.getAscent() - fm.getDescent())/2;
                g.setColor(new Color(s.fgR, s.fgG, s.fgB));
                g.drawString(s.text, tx, ty);
                break;
            }
            // Minimum font size is 6. The baseline is dy+ascent, so the text's top is at dy.
            case "TEXT": {
                if (s.text.isEmpty()) break;
                g.setFont(new java.awt.Font("Arial",
                        s.bold ? java.awt.Font.BOLD : java.awt.Font.PLAIN,
                        Math.max(6, s.fontSize)));
                java.awt.FontMetrics fm = g.getFontMetrics();
                int tw = fm.stringWidth(s.text);
                int tx = dx;
                switch (s.align) {
                    case 1: tx = dx + (s.w - tw)/2; break;
                    case 2: tx = dx + s.w - tw;     break;
                    default: tx = dx;               break;
                }
                // A text has no background: its background alpha field carries the text's alpha.
                // Outline: the text is stamped at every offset within the border size
                if (s.brSize > 0 && s.brR >= 0) {
                    g.setColor(new Color(s.brR, s.brG, s.brB, clampA(s.bgA)));
                    for (int ox = -s.brSize; ox <= s.brSize; ox++)
                        for (int oy = -s.brSize; oy <= s.brSize; oy++)
                            if (ox != 0 || oy != 0)
                                g.drawString(s.text, tx + ox, dy + fm.getAscent() + oy);
                }
                g.setColor(new Color(s.fgR, s.fgG, s.fgB, clampA(s.bgA)));
                g.drawString(s.text, tx, dy + fm.getAscent());
                break;
            }
        }
        g.dispose();
    }

    /**
     * Keeps alpha values inside the Color constructor's 0..255 range.
     */
    private int clampA(int a) { return Math.max(0, Math.min(255, a)); }

    /**
     * One burst of particles around a centre. Both update (from the timer) and paint run on the
     * Swing event thread, so the plain particle list is not locked.
     */
    private static class EffectSystem {
        final String type; final int cx, cy, size;
        final java.util.List<Particle> particles = new java.util.ArrayList<>();
        private static final java.util.Random RNG = new java.util.Random();
        EffectSystem(String type, int x, int y, int size) {
            this.type = type; this.cx = x + size/2; this.cy = y + size/2; this.size = size;
            spawn();
        }
        void spawn() {
            int amount;
            switch (type) {
                // "explosion" and "distruction" spawn 50 to 79 particles; every other type spawns
                // 25 to 39.
                case "explosion": case "distruction": amount = 50 + RNG.nextInt(30); break;
                default:                              amount = 25 + RNG.nextInt(15); break;
            }
            for (int i = 0; i < amount; i++) particles.add(newParticle());
        }
        Particle newParticle() {
            Particle p = new Particle();
            switch (type) {
                case "explosion": {
                    // Random direction at speed 2 to 6, starting within 10 px of the centre, in
                    // orange or yellow.
                    double a = RNG.nextDouble()*java.lang.Math.PI*2; float s = 2+RNG.nextFloat()*4;
                    p.vx = (float)(java.lang.Math.cos(a)*s); p.vy = (float)(java.lang.Math.sin(a)*s);
                    p.color = RNG.nextBoolean() ? new Color(255,130,0,220) : new Color(255,220,0,200);
                    p.life = 18+RNG.nextInt(18); p.size = 3+RNG.nextInt(5);
                    p.x = cx+RNG.nextInt(20)-10; p.y = cy+RNG.nextInt(20)-10; break;
                }
                case "distruction": {
                    // Grey particles with an upward bias of -1 on vy, spread over plus or minus
                    // size/4. nextInt(size/2) throws when size is below 2.
                    double a = RNG.nextDouble()*java.lang.Math.PI*2; float s = 1+RNG.nextFloat()*3;
                    p.vx = (float)(java.lang.Math.cos(a)*s); p.vy = (float)(java.lang.Math.sin(a)*s-1);
                    int g = 50+RNG.nextInt(80); p.color = new Color(g,g,g,200);
                    p.life = 25+RNG.nextInt(25); p.size = 4+RNG.nextInt(7);
                    p.x = cx+RNG.nextInt(size/2)-size/4; p.y = cy+RNG.nextInt(size/2)-size/4; break;
                }
                case "melt": {
                    // Falls downward and spreads across the full size at the centre row.
                    // nextInt(size) needs a size of at least 1.
                    p.vx = RNG.nextFloat()-0.5f; p.vy = 1+RNG.nextFloat()*2;
                    p.color = new Color(80+RNG.nextInt(80), 200, 80+RNG.nextInt(80), 210);
                    p.life = 35+RNG.nextInt(20); p.size = 4+RNG.nextInt(5);
                    p.x = cx+RNG.nextInt(size)-size/2; p.y = cy; break;
                }
                default: {
                    // Types with no case of their own burst from the exact centre in random bright
                    // colours.
                    double a = RNG.nextDouble()*java.lang.Math.PI*2; float s = 1+RNG.nextFloat()*3;
                    p.vx = (float)(java.lang.Math.cos(a)*s); p.vy = (float)(java.lang.Math.sin(a)*s);
                    p.color = new Color(RNG.nextInt(200)+55, RNG.nextInt(200)+55, RNG.nextInt(200)+55, 200);
                    p.life = 20+RNG.nextInt(20); p.size = 3+RNG.nextInt(5);
                    p.x = cx; p.y = cy; break;
                }
            }
            return p;
        }
        void update() {
            // Adds gravity of 0.1 per tick to vy and ages each particle by one tick.
            for (Particle p : particles) { p.x += p.vx; p.y += p.vy; p.vy += 0.1f; p.age++; }
            particles.removeIf(p -> p.age >= p.life);
            // Melt keeps dripping until removed
            if (type.equals("melt") && particles.size() < 20)
                for (int i = 0; i < 5; i++) particles.add(newParticle());
        }
        boolean finished() { return particles.isEmpty() && !type.equals("melt"); }
        void paint(Graphics2D g2) {
            for (Particle p : particles) {
                // Alpha fades linearly with age: age 9 of a 18-tick life gives half of the
                // starting alpha.
                float a = 1.0f - (float)p.age/p.life;
                Color c = new Color(p.color.getRed(), p.color.getGreen(), p.color.getBlue(),
                                    (int)(p.color.getAlpha()*a));
                g2.setColor(c);
                // Destruction particles are drawn as flat rectangles size wide and size/2+1 high;
                // every other type as round dots.
                if (type.equals("distruction"))
                    g2.fillRect((int)p.x, (int)p.y, p.size, p.size/2+1);
                else
                    g2.fillOval((int)p.x-p.size/2, (int)p.y-p.size/2, p.size, p.size);
            }
        }
    }
}
