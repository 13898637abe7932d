package runtime3d;

import com.jme3.system.JmeCanvasContext;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * 3D runtime control frame for a running VisualJava program.
 *
 * Embeds the jME3 {@link com.jme3.system.JmeCanvasContext} canvas directly
 * in a Swing frame with a status bar and a Stop button.
 *
 * <p>The frame is shown, and the canvas started, by {@link #setVisible(boolean)}.
 */
public class ProgramFrame3D {

    /**
     * A child stdout line starting with this exact, case-sensitive prefix is a 3D command rather
     * than program output.
     */
    public static final String CMD_PREFIX_3D = "##VJ_CMD_3D##";

    private final Jme3SceneApp       app;
    private final Vj3DCommandDispatcher dispatcher;
    private JFrame                   controlFrame;
    private JLabel                   statusLabel;
    private Canvas                   jmeCanvas;
    private Runnable                 onCloseCallback;
    /**
     * These fields are volatile because they are read and written from the EDT, the stop-wait
     * thread and the stdout reader.
     */
    private volatile boolean         stopped     = false;
    private volatile boolean         stopOnExit  = false;
    private volatile Process         attachedProcess;
    /**
     * Only touched inside componentResized and its Timer, both of which run on the EDT.
     */
    private Timer                    resizeDebounce;

    // ----------------------------------------------------------------

    public ProgramFrame3D(String projectName) {
        // With the default 800 × 580 canvas, the frame is 800 × 670 after the 90-pixel allowance
        // for the bars.
        this(projectName, 800, 580);
    }

    public ProgramFrame3D(String projectName, int width, int height) {
        this.app = new Jme3SceneApp();
        // Suppress the Jme3SceneApp default editor camera; the running program
        // controls the camera itself.
        app.setDefaultEditorCameraEnabled(false);
        // Settings are applied before createCanvas, and the canvas is only read from the context
        // after it exists.
        app.setSettings(Jme3SceneApp.buildSettings(width, height));
        app.createCanvas();
        JmeCanvasContext ctx = (JmeCanvasContext) app.getContext();
        jmeCanvas = ctx.getCanvas();
        jmeCanvas.setPreferredSize(new Dimension(width, height));
        this.dispatcher = new Vj3DCommandDispatcher(app);
        // Events raised in the scene are passed to the dispatcher, which writes them to the child
        // through the writer from setProcessStdin.
        app.setEventSink(dispatcher::sendEventToChild);
        app.setErrorSink(this::logError);
        dispatcher.setErrorSink(this::logError);
        // The app checks this supplier to tell whether the canvas currently has keyboard focus.
        app.setFocusSupplier(jmeCanvas::isFocusOwner);

        buildFrame(projectName, width, height);
    }

    // ---------------------------------------------------------------- project

    /**
     * Set the project's root directory. Forwarded to the inner
     * {@link Jme3SceneApp}.
     */
    public void setProjectRoot(String root) {
        app.setProjectRoot(root);
    }

    /**
     * Direct access to the inner {@link Jme3SceneApp} so callers can register
     * extra setup on it.
     */
    public Jme3SceneApp getSceneApp() {
        return app;
    }

    // ---------------------------------------------------------------- build

    private void buildFrame(String projectName, int width, int height) {
        controlFrame = new JFrame(projectName + " \u2014 VisualJava 3D Runtime (jME3)");
        controlFrame.setLayout(new BorderLayout());
        controlFrame.getContentPane().setBackground(new Color(0x1a, 0x19, 0x18));

        // Closing goes through windowClosing and forceStop, so the render loop and child process
        // are stopped together with the window.
        controlFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // Without the icon resource the platform default icon is kept.
        URL iconUrl = getClass().getResource("/ico.png");
        if (iconUrl != null)
            controlFrame.setIconImage(new ImageIcon(iconUrl).getImage());

        // Canvas host uses a null layout; the canvas bounds are set manually
        // whenever the host is resized.
        JPanel canvasHolder = new JPanel(null);
        canvasHolder.setBackground(Color.BLACK);
        canvasHolder.add(jmeCanvas);
        controlFrame.add(canvasHolder, BorderLayout.CENTER);

        // Status bar
        statusLabel = new JLabel("\u25cf RUNNING  (3D / jMonkeyEngine + Lemur + Minie)");
        statusLabel.setForeground(new Color(0x32, 0xc8, 0x50));
        statusLabel.setFont(new Font("Monospaced", Font.BOLD, 12));
        statusLabel.setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 14));
        controlFrame.add(statusLabel, BorderLayout.NORTH);

        // Control panel: Stop button
        JButton stopBtn = new JButton("\u25a0 Stop");
        stopBtn.setBackground(new Color(0xa0, 0x28, 0x28));
        stopBtn.setForeground(Color.WHITE);
        stopBtn.setFocusPainted(false);
        stopBtn.addActionListener(e -> forceStop());
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 4));
        south.setBackground(new Color(0x1f, 0x1e, 0x1d));
        south.add(stopBtn);
        controlFrame.add(south, BorderLayout.SOUTH);

        controlFrame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { forceStop(); }
            @Override public void windowDeactivated(WindowEvent e) {
                // If the user left the window (Alt-Tab) while a key was held,
                // the canvas would never see the key-up. Clear so movement stops.
                app.clearAllKeys();
            }
        });

        // If the canvas loses focus (Alt-Tab, click outside), key releases may
        // be missed and keys can get stuck. Clear so the player stops.
        jmeCanvas.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) {
                app.clearAllKeys();
            }
        });

        // Click into the canvas to give it focus so key events
        // subsequently dispatch to it.
        jmeCanvas.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                jmeCanvas.requestFocusInWindow();
            }
        });

        // Resize the canvas when the container resizes (debounced to prevent GL buffer churn).
        // Also clear input state — AWT can drop key-up events while the user is
        // dragging the window edge, which would leave the player moving forever.
        canvasHolder.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                // Each resize event restarts the 250 ms timer, so notifyResize runs once, after
                // resizing has paused.
                if (resizeDebounce != null) resizeDebounce.stop();
                resizeDebounce = new Timer(250, ev -> {
                    int rw = canvasHolder.getWidth();
                    int rh = canvasHolder.getHeight();
                    // A zero width or height, such as before layout, is skipped.
                    if (rw > 0 && rh > 0) {
                        jmeCanvas.setBounds(0, 0, rw, rh);
                        app.notifyResize(rw, rh);
                        // Drop any keys that were held during the resize.
                        app.clearAllKeys();
                        jmeCanvas.requestFocusInWindow();
                    }
                });
                resizeDebounce.setRepeats(false);
                resizeDebounce.start();
                // The canvas follows the host right away so it covers the holder during the drag;
                // only the engine notification waits.
                jmeCanvas.setBounds(0, 0, canvasHolder.getWidth(), canvasHolder.getHeight());
            }
        });

        // Frame size accounts for the status bar + button bar above/below the canvas.
        controlFrame.setSize(width, height + 90);
        // Passing null centres the frame on the screen.
        controlFrame.setLocationRelativeTo(null);
        controlFrame.setResizable(true);
    }

    // ---------------------------------------------------------------- stdout router

    /**
     * Route a single line from the child process's stdout.
     * Lines starting with {@link #CMD_PREFIX_3D} are dispatched to jME3.
     * <em>All other lines are ignored</em> — the caller is responsible for
     * forwarding them to their own console.
     *
     * @return {@code true} if the line was a VJ 3D command (do not forward),
     *         {@code false} if it is a normal stdout line (forward it yourself).
     */
    public boolean handleOutputLine(String line) {
        // The prefix must start the line; the rest is trimmed before dispatch, so "##VJ_CMD_3D##
        // X " dispatches "X".
        if (!line.startsWith(CMD_PREFIX_3D)) return false;
        dispatcher.dispatch(line.substring(CMD_PREFIX_3D.length()).trim());
        return true;
    }

    /** Attach the child process so {@link #forceStop()} can kill it. */
    public void attachProcess(Process p) { this.attachedProcess = p; }

    /** Give the 3D runtime a writer into the child's stdin so the dispatcher
     *  can send events back to the child. */
    public void setProcessStdin(OutputStream os) {
        // Auto-flush makes each println reach the child at once instead of waiting in the buffer.
        dispatcher.setStdinWriter(new PrintWriter(new BufferedWriter(new OutputStreamWriter(os)), true));
    }

    /** Marks the frame to stop when the program exits. */
    public void enableStopOnExit() { this.stopOnExit = true; }
    public boolean isStopOnExit() { return stopOnExit; }

    /** Run on the EDT after the frame has been stopped. */
    public void setOnCloseCallback(Runnable r) { this.onCloseCallback = r; }

    /** Public alias for {@link #forceStop()}. */
    public void stop() { forceStop(); }

    // ---------------------------------------------------------------- log sinks

    /** Forward a line to the output sink on the EDT. */
    public void logOutput(String line) {
        // The sink field is read when the queued task runs, so a sink set in between still
        // receives the line. Sinks always run on the EDT.
        SwingUtilities.invokeLater(() -> outputSink.accept(line));
    }

    public void logInfo(String line) {
        SwingUtilities.invokeLater(() -> infoSink.accept(line));
    }

    public void logError(String line) {
        SwingUtilities.invokeLater(() -> errorSink.accept(line));
    }

    /**
     * No-op defaults drop log lines until setLogSinks is called, so logging never needs a null
     * check.
     */
    private volatile Consumer<String> outputSink = s -> {};
    private volatile Consumer<String> infoSink   = s -> {};
    private volatile Consumer<String> errorSink  = s -> {};

    /** Rewire the log sinks. The setters REPLACE the existing sinks;
     *  pass {@code null} to leave a sink unchanged. */
    public void setLogSinks(Consumer<String> onOutput,
                            Consumer<String> onInfo,
                            Consumer<String> onError) {
        if (onOutput != null) this.outputSink = onOutput;
        if (onInfo   != null) this.infoSink   = onInfo;
        if (onError  != null) this.errorSink  = onError;
    }

    /** Called when the child process exits — update the status label. */
    public void setExited(int exitCode) {
        // Posted to the EDT because the process watcher calls this from its own thread.
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(exitCode == 0
                    ? "\u25cf FINISHED"
                    : "\u25cf EXITED (" + exitCode + ")");
            // Exit code 0 shows amber FINISHED, any other code red EXITED with the code.
            statusLabel.setForeground(exitCode == 0
                    ? new Color(0xff, 0xcf, 0x64)
                    : new Color(0xdc, 0x3c, 0x3c));
        });
    }

    // ---------------------------------------------------------------- lifecycle

    private void forceStop() {
        // Stop button, window close and stop() all land here; only the first call does any work.
        if (stopped) return;
        stopped = true;
        // Dispose first: jME then releases the GL display from the canvas while its render loop
        // still runs. Stopping first leaves X errors that break the next canvas (the editor's).
        controlFrame.dispose();
        // Then stop the render loop.
        try { app.stop(); } catch (Exception ignored) {}

        // Kill the child process
        if (attachedProcess != null && attachedProcess.isAlive())
            attachedProcess.destroyForcibly();

        // Wait for the app to be destroyed before running the close callback.
        new Thread(() -> {
            // Waiting up to 3000 ms happens off the EDT, because forceStop is usually called on
            // it; the callback is posted back to the EDT afterwards.
            app.awaitDestroyed(3000);
            if (onCloseCallback != null)
                SwingUtilities.invokeLater(onCloseCallback);
        }, "VJ3D-StopWait").start();
    }

    // ---------------------------------------------------------------- show

    /** True until the frame has been disposed. */
    public boolean isDisplayable() {
        // False once forceStop has disposed the frame.
        return controlFrame != null && controlFrame.isDisplayable();
    }

    private volatile boolean canvasStarted = false;

    /**
     * Show or hide the frame.  The canvas is only started the first time the
     * frame becomes visible.
     */
    public void setVisible(boolean v) {
        controlFrame.setVisible(v);
        // The canvas is started once; hiding and showing the frame again does not restart it.
        if (v && !canvasStarted) {
            canvasStarted = true;
            // Focus is requested first so key input goes to the canvas as soon as rendering
            // begins.
            jmeCanvas.requestFocusInWindow();
            app.startCanvas();
        }
    }
}
