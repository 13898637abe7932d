package map3d;

import com.jme3.system.JmeCanvasContext;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Swing-delpanel som holder en JME-kanvas.
 *
 * App-en startes forst nar komponenten er vist (har storrelse),
 * og resize samles slik at bare siste storrelse legges pa.
 */
public final class Map3DCanvasPanel extends JPanel {
    private final Map3DApp app = new Map3DApp();
    private final Canvas canvas;
    private volatile boolean started = false;
    private boolean startScheduled = false;

    /**
     * Restarted on every resize while non-repeating, so only the last size in a burst within 120
     * ms is applied.
     */
    private final javax.swing.Timer resizeTimer =
            new javax.swing.Timer(120, e -> applySize());

    public Map3DCanvasPanel(Map3DProject project) {
        setLayout(new BorderLayout());
        setBackground(new Color(project.skyColor));

        // The app must be configured and given its settings before createCanvas builds the context
        // this canvas comes from.
        app.configure(project);
        app.setSettings(Map3DApp.buildSettings(1024, 768));
        app.setShowSettings(false);
        app.createCanvas();

        JmeCanvasContext ctx = (JmeCanvasContext) app.getContext();
        canvas = ctx.getCanvas();
        canvas.setPreferredSize(new Dimension(1024, 768));
        canvas.setFocusable(true);
        add(canvas, BorderLayout.CENTER);

        // Klikk gir fokus til canvas (uten det sender ikke Swing tastetrykk).
        canvas.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mousePressed(java.awt.event.MouseEvent e) {
                canvas.requestFocusInWindow();
            }
        });
        // Mister vi fokus mens taster er nede utloses aldri "sluppet" pa
        // canvas — tom alle hold sa kameraet ikke "vandrer for seg selv".
        canvas.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override public void focusLost(java.awt.event.FocusEvent e) {
                app.releaseInput();
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                // Resize for start ignoreres; ellers samles hendelsene med en timer.
                if (!started) return;
                resizeTimer.restart();
            }
        });
        resizeTimer.setRepeats(false);
    }

    public Map3DApp getApp() { return app; }

    /** Legg gjeldende panelstorrelse pa kanvas + kontekst. */
    private void applySize() {
        int w = getWidth(), h = getHeight();
        // Zero or negative sizes are skipped.
        if (w > 0 && h > 0) {
            canvas.setSize(w, h);
            canvas.setPreferredSize(new Dimension(w, h));
            app.notifyResize(w, h);
        }
    }

    @Override public void addNotify() {
        super.addNotify();
        // Start kanvasen forst nar panelet vises med en storrelse; sjekkes med en timer.
        if (startScheduled) return;
        startScheduled = true;
        javax.swing.Timer starter = new javax.swing.Timer(400, null);
        starter.addActionListener(e -> {
            // Polls every 400 ms until the panel is showing with a positive size, then stops for
            // good.
            if (!isShowing() || getWidth() <= 0 || getHeight() <= 0) {
                // Ennå ikke synlig med storrelse — vent en runde til.
                return;
            }
            starter.stop();
            canvas.setSize(getWidth(), getHeight());
            // Set before startCanvas, so resizes from here on go through resizeTimer.
            started = true;
            app.startCanvas();
            // Legg pa storrelse og hent fokus litt etter start.
            javax.swing.Timer focus = new javax.swing.Timer(500, ev -> {
                applySize();
                canvas.requestFocusInWindow();
            });
            focus.setRepeats(false);
            focus.start();
        });
        starter.start();
    }

    /** Gi tastatur-fokus til 3D-kanvasen. */
    public void focusCanvas() { canvas.requestFocusInWindow(); }

    /**
     * Exceptions from app.stop are ignored.
     */
    public void stop() { try { app.stop(); } catch (Exception ignore) {} }
}
