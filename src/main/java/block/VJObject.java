/*
 * Models a drawable 2D shape positioned by its centre, with size, colour, rotation, opacity, glow
 * and a stacking level, all held in public fields that callers can also write directly. Mutators
 * update those fields, and `move` advances along the current rotation. `distanceTo` and
 * `collidesWith` compare centres and unrotated boxes. `drawAt` paints a rectangle, circle,
 * triangle or loaded image, using a copy of the given `Graphics2D` so the caller's transform and
 * composite stay untouched. `loadImage` must run before drawing an `IMAGE` shape; otherwise a
 * placeholder is painted.
 */
package block;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Coordinates are centres, so every drawing and collision computation subtracts half the width or
 * height.
 */
public class VJObject {

    // ── Tipo forma ──────────────────────────────────────────────────
    public enum Shape { RECTANGLE, CIRCLE, TRIANGLE, IMAGE }

    // ── Campi pubblici ───────────────────────────────────────────────
    public double x        = 0;    // centro X in pixel
    public double y        = 0;    // centro Y in pixel
    public int    width    = 50;   // larghezza in pixel
    public int    height   = 50;   // altezza in pixel
    public Color  color    = Color.WHITE;
    /**
     * In degrees. `move` sends 0 toward increasing `x` and 90 toward increasing `y`.
     */
    public double rotation = 0;    // gradi — direzione di movimento di move()
    public double changeSpeed = 5; // velocità
    /**
     * Used as the alpha of every paint in `drawAt`; `setTransparency` keeps it within 0 to 1,
     * while direct writes are not clamped.
     */
    public float  alpha    = 1f;   // 1=opaco, 0=invisibile
    public int    glowRadius = 0;  // 0=nessun bagliore
    /**
     * Stored and returned only; nothing in this class reads it while drawing.
     */
    public int    level = 0;

    // ── Campi privati ────────────────────────────────────────────────
    private Shape         shape;
    /**
     * Stays null until `loadImage` succeeds; while null, an `IMAGE` shape draws a placeholder.
     */
    private BufferedImage img = null;

    // ── Costruttore ──────────────────────────────────────────────────
    public VJObject(Shape shape) {
        // The shape is fixed here, and there is no setter, so it cannot change after construction.
        this.shape = shape;
    }

    // ── Metodi asse ──────────────────────────────────────────────────
    public void changeX(double dx) { x += dx; }
    public void changeY(double dy) { y += dy; }
    public void setPos(double nx, double ny) { x = nx; y = ny; }

    // ── Dimensioni ───────────────────────────────────────────────────
    public void setSize(int size) { width = size; height = size; }
    public void setSize(int w, int h) { width = w; height = h; }

    // nessuna operazione
    public void reDraw() {}

    // ── Rotazione e movimento ─────────────────────────────────────────
    public void setRotation(double deg) { rotation = deg % 360; }
    /**
     * Java's `%` keeps the sign: `350 + 20` gives 10, but rotating `0` by `-30` leaves `-30`, not
     * 330.
     */
    public void rotate(double deg) { rotation = (rotation + deg) % 360; }
    /** Imposta changeSpeed. */
    public void setChange(double val) { changeSpeed = val; }

    // ── Colore e alpha ───────────────────────────────────────────────
    public void setColor(int r, int g, int b) { color = new Color(r, g, b); }
    public void setColor(Color c) { color = c; }

    /** 0=opaco, 100=invisibile */
    public void setTransparency(int percent) {
        // Maps percent to opacity and clamps: 25 gives 0.75, 150 gives 0, and -20 gives 1.
        alpha = Math.max(0f, Math.min(1f, 1f - (percent / 100f)));
    }

    // ── Effetti ──────────────────────────────────────────────────────
    public void setGlow(int radius) { glowRadius = Math.max(0, radius); }

    // imposta il livello
    public void setLevel(int lvl) { level = lvl; }

    // ottieni il livello del VJobject
    public int getLevel() { return level; }

    // ── Movimento automatico ─────────────────────────────────────────
    /** Muove nella direzione di rotation di px pixel. */
    public void move(double px) {
        // Polar step from the centre: at rotation 90, `move(10)` leaves `x` unchanged within
        // rounding and adds 10 to `y`.
        x += Math.cos(Math.toRadians(rotation)) * px;
        y += Math.sin(Math.toRadians(rotation)) * px;
    }

    // ── Immagine ─────────────────────────────────────────────────────
    public void loadImage(String path) {
        // Tries four locations in order and stops at the first that exists. Any exception is
        // swallowed, leaving `img` with whatever it held before.
        try {
            // 1. Cerca come risorsa classpath
            URL url = VJObject.class.getResource("/" + path);
            // The classpath step falls through when `ImageIO` returns null (unreadable format);
            // the file steps return even when `img` ends up null.
            if (url != null) { img = ImageIO.read(url); if (img != null) return; }

            // 2. File system: percorso diretto (relativo alla working dir)
            File f = new File(path);
            if (f.exists()) { img = ImageIO.read(f); return; }

            // 3. File system: src/resources/
            f = new File("src/resources/" + path);
            if (f.exists()) { img = ImageIO.read(f); return; }

            // 4. File system: resources/ senza src/
            f = new File("resources/" + path);
            if (f.exists()) { img = ImageIO.read(f); return; }

        } catch (Exception e) { /* ignora — placeholder verrà mostrato */ }
    }

    // ── Getter ───────────────────────────────────────────────────────
    public double getX()        { return x; }
    public double getY()        { return y; }
    public int    getWidth()    { return width; }
    public int    getHeight()   { return height; }
    public Shape  getShape()    { return shape; }
    public double getRotation() { return rotation; }

    // ── Collisioni ───────────────────────────────────────────────────
    /** Distanza euclidea dal centro all'altro oggetto. */
    public double distanceTo(VJObject other) {
        // A null argument reports distance 0, the same as two objects at the same centre.
        if (other == null) return 0;
        double dx = x - other.x, dy = y - other.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Collisione AABB (axis-aligned bounding box).
     * Non considera la rotazione — rettangolo approssimativo.
     */
    public boolean collidesWith(VJObject other) {
        // `width / 2` is integer division before the double subtraction, and the sum is truncated.
        // For example, `x=10.7` and `width=5` give a left edge of `(int) 8.7 = 8`.
        if (other == null) return false;
        // Converti da centro a angolo sinistro-alto per Rectangle
        Rectangle a = new Rectangle((int)(x - width / 2),       (int)(y - height / 2),       width,       height);
        Rectangle b = new Rectangle((int)(other.x - other.width / 2), (int)(other.y - other.height / 2), other.width, other.height);
        return a.intersects(b);
    }

    // ── Rendering ────────────────────────────────────────────────────
    public void draw(Graphics2D g2) {
        // Passing the object's own size is what makes an `IMAGE` shape draw at the image's natural
        // pixel size.
        drawAt(g2, width, height);
    }

    public void draw(Graphics2D g2, int drawW, int drawH) {
        drawAt(g2, drawW, drawH);
    }

    private void drawAt(Graphics2D g2, int dw, int dh) {
        // Works on a copy so the translate, rotate and composite changes below do not leak to the
        // caller; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) g2.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The centre is truncated to whole pixels before rotating, so shapes rotate about that
        // integer point.
        g.translate((int) x, (int) y);
        if (rotation != 0) g.rotate(Math.toRadians(rotation));

        // bagliore
        if (glowRadius > 0) {
            // Concentric ovals from the outermost inward, stepping by 2. For example, `glowRadius`
            // 5 draws rings with `i` of 5, 3 and 1, at alpha 0.07, 0.21 and 0.35 when `alpha` is
            // 1. Inner rings are more opaque, and each is `dw + 2i` wide.
            for (int i = glowRadius; i > 0; i -= 2) {
                float ga = Math.min(1f, (glowRadius - i + 1) * 0.07f * alpha);
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ga));
                g.setColor(color);
                int gw = dw + i * 2, gh = dh + i * 2;
                g.fillOval(-gw / 2, -gh / 2, gw, gh);
            }
        }

        // Resets the composite after the glow loop so the main shape uses the plain object alpha,
        // not the last ring's alpha.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g.setColor(color);

        // Half sizes use integer division, so odd sizes shift by one pixel; for example, `dw` 5
        // gives `hw` 2.
        int hw = dw / 2, hh = dh / 2;
        switch (shape) {
            case RECTANGLE -> g.fillRect(-hw, -hh, dw, dh);
            case CIRCLE    -> g.fillOval(-hw, -hh, dw, dh);
            case TRIANGLE  -> {
                // Apex at the top centre and base along the bottom edge, before rotation is
                // applied.
                int[] xs = {0, -hw, hw};
                int[] ys = {-hh, hh, hh};
                g.fillPolygon(xs, ys, 3);
            }
            case IMAGE -> {
                // `draw(g2, 50, 50)` on a 50x50 object with a 64x32 image still draws 64x32,
                // because only a size different from `width` and `height` forces scaling.
                if (img != null) {
                    // Usa dimensioni naturali SOLO se chiamato con (width,height) originali
                    // cioe drawW==width && drawH==height. Altrimenti usa quelle passate.
                    boolean useNatural = (dw == width && dh == height);
                    int iw = useNatural ? img.getWidth()  : dw;
                    int ih = useNatural ? img.getHeight() : dh;
                    g.drawImage(img, -iw/2, -ih/2, iw, ih, null);
                } else {
                    // placeholder
                    g.setColor(new Color(255, 74, 0, 180));
                    // The placeholder fills the requested box with a translucent orange and a
                    // white label, painted with the current `alpha` composite.
                    g.fillRect(-hw, -hh, dw, dh);
                    g.setColor(java.awt.Color.WHITE);
                    g.setFont(new java.awt.Font("Monospaced", 0, 9));
                    g.drawString("IMG?", -15, 4);
                }
            }
        }
        // Disposes only the copy created at the top; the caller's `Graphics2D` stays usable.
        g.dispose();
    }
}
