/*
 * Hosts a jME render canvas inside a Swing panel and delays starting the render loop until the
 * panel is on screen with a non-zero size. The constructor builds the canvas from the app's canvas
 * context; addNotify then polls every 400 ms, starts the app once the panel is sized, and 500 ms
 * later pushes the real size and takes focus. Resize events before start are ignored; afterwards
 * each one restarts a one-shot 120 ms timer, so only the size at rest reaches the app.
 */
package worldmap;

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

/** Embeddable jME map panel. */
public final class WorldMapCanvasPanel extends JPanel {

    private final WorldMapApp app = new WorldMapApp();
    private final Canvas canvas;
    /**
     * Gates resize handling, which stays off until the app has started.
     */
    private volatile boolean started = false;

    public WorldMapCanvasPanel() {
        setLayout(new BorderLayout());
        setBackground(new Color(17, 17, 16));

        // 1024x768 is only the initial size; applySize later replaces it with the panel's actual
        // size.
        app.setSettings(WorldMapApp.buildSettings(1024, 768));
        app.setShowSettings(false);
        app.createCanvas();
        JmeCanvasContext ctx = (JmeCanvasContext) app.getContext();
        canvas = ctx.getCanvas();
        canvas.setPreferredSize(new Dimension(1024, 768));
        canvas.setFocusable(true);
        add(canvas, BorderLayout.CENTER);

        canvas.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                canvas.requestFocusInWindow();
            }
        });
        canvas.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) {
                app.releaseInput(); // release held input when focus is lost
            }
        });

        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                if (!started) return;
                // coalesce the burst of resize events into one resize at rest
                resizeTimer.restart();
            }
        });
        // Field initializers run before the constructor body, so resizeTimer already exists here
        // despite being declared below.
        resizeTimer.setRepeats(false);
    }

    public WorldMapApp getApp() { return app; }

    private final javax.swing.Timer resizeTimer =
            new javax.swing.Timer(120, e -> applySize());

    /** Resize the canvas and notify the app of the new size. */
    private void applySize() {
        int w = getWidth();
        int h = getHeight();
        // A collapsed or hidden panel reports 0 width or height, which is never passed to the
        // canvas or app.
        if (w > 0 && h > 0) {
            canvas.setSize(w, h);
            canvas.setPreferredSize(new Dimension(w, h));
            app.notifyResize(w, h);
        }
    }

    private boolean startScheduled = false;

    /** Start the jME loop once the panel actually has a real size. */
    @Override
    public void addNotify() {
        super.addNotify();
        // addNotify runs again whenever the panel is re-added to a hierarchy; this flag keeps
        // startup to one attempt.
        if (startScheduled) return;
        startScheduled = true;
        javax.swing.Timer starter = new javax.swing.Timer(400, null);
        starter.addActionListener(e -> {
            // The starter timer repeats, so this check retries every 400 ms until the panel is
            // showing and sized.
            if (!isShowing() || getWidth() <= 0 || getHeight() <= 0) return;
            starter.stop();
            canvas.setSize(getWidth(), getHeight());
            started = true;
            app.startCanvas();
            javax.swing.Timer focus = new javax.swing.Timer(500, ev -> {
                applySize();
                canvas.requestFocusInWindow();
            });
            focus.setRepeats(false);
            focus.start();
        });
        starter.start();
    }

    /** Gives keyboard focus to the canvas. */
    public void focusCanvas() { canvas.requestFocusInWindow(); }

    public void stop() {
        // Any exception from stopping the app is discarded.
        try { app.stop(); } catch (Exception ignored) {}
    }
}
