/*
 * Hosts a running child program in a Swing window and links the window to it in both directions.
 * For "2d", key, mouse, focus, resize and close events become "##VJ_EVENT##" lines written to the
 * process's stdin. Output lines that start with CMD_PREFIX are queued and later replayed on the
 * event thread through ProgramCommandDispatcher onto the ProgramCanvas. setProcessStdin must be
 * called before any event reaches the process, and attachProcess before closing, so the close
 * sequence can stop it. Fullscreen switching is wired by reflection into a class named _VJRuntime
 * when that class can be loaded.
 */
package runtime;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Window that shows a running program and forwards its input events.
 *
 * 2D programs get a canvas; 3D shows a work-in-progress placeholder.
 * Default size: 800x620
 */
public class ProgramFrame extends JFrame {

    /**
     * Child process; the close handler waits up to 400 ms for it to end and then kills it, and
     * forceStopAttachedProcess kills it at once.
     */
    private Process attachedProcess;
    /**
     * Only set and read through enableStopOnExit and isStopOnExit; nothing in this class acts on
     * it.
     */
    private boolean stopOnExit = false;
    private Runnable onCloseCallback;
    private ProgramCanvas canvas;
    private JLabel statusLabel;
    private String projectName;
    private boolean winFullscreen      = false;
    private java.awt.Rectangle preFullscreenBounds;
    private boolean winDecorated       = true;
    /**
     * Stored lowercased, so "2D" and "2d" both get the canvas; any other value gets the
     * placeholder panel and leaves canvas null.
     */
    private String  renderingType; // "2d" or "3d"
    /**
     * Stays null until setProcessStdin; every send method silently does nothing while it is null,
     * so events raised before then are lost.
     */
    private PrintWriter stdinWriter = null;
    /**
     * Built after buildUI so it receives the canvas, which is still null for non-2d frames.
     */
    private ProgramCommandDispatcher commandDispatcher;

    /**
     * Marks a process output line as a drawing command; handleOutputLine strips it and trims the
     * rest before queueing.
     */
    public static final String CMD_PREFIX = "##VJ_CMD##";

    public ProgramFrame(String projectName, String renderingType) {
        this.projectName   = projectName;
        // A null renderingType throws a NullPointerException here.
        this.renderingType = renderingType.toLowerCase();
        setTitle(projectName + " — VisualJava Runtime");
        // The frame never closes on its own; setupCloseHandler runs the notify, wait and kill
        // sequence and then disposes the frame itself.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setSize(800, 620);
        setLocationRelativeTo(null);

        // The icon is optional; if the resource is absent the platform default icon stays.
        java.net.URL defaultIconUrl = getClass().getResource("/ico.png");
        if (defaultIconUrl != null) {
            setIconImage(new javax.swing.ImageIcon(defaultIconUrl).getImage());
        }

        // Order matters: buildUI creates the canvas, the dispatcher needs it, and the fullscreen
        // hooks resize it.
        buildUI();
        commandDispatcher = new ProgramCommandDispatcher(this, canvas);
        setupCloseHandler();
        setupFullscreenCallbacks();
    }
    
    private void buildUI() {
        setLayout(new BorderLayout(0, 0));
        if (renderingType.equals("2d")) {
            canvas = new ProgramCanvas();
            canvas.setPreferredSize(new java.awt.Dimension(800, 580));
            add(canvas, BorderLayout.CENTER);

            addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    // Use content area (insets), not getHeight() which includes frame border/title
                    java.awt.Insets insets = getInsets();
                    // By the time the window opens, buildUI has already set statusLabel, so this
                    // is 22, the status bar height.
                    int barH = statusLabel != null ? 22 : 0;
                    int w    = getWidth()  - insets.left - insets.right;
                    // Content height minus the bar, e.g. a 620 px frame with a top inset of 30 and
                    // a bottom inset of 8 gives 620-30-8-22 = 560.
                    int h    = getHeight() - insets.top  - insets.bottom - barH;
                    // Clamped to at least 1 so the canvas never gets a zero or negative size while
                    // the window is still tiny.
                    canvas.setPreferredSize(new java.awt.Dimension(Math.max(w, 1), Math.max(h, 1)));
                    canvas.revalidate();
                    // The back buffer is created only once the real content size is known.
                    canvas.ensureBuffer();
                    canvas.requestFocusInWindow();
                }
                // Refocusing the canvas on activation keeps key events flowing to the key listener
                // rather than to the frame.
                @Override public void windowActivated(WindowEvent e) {if (canvas != null) canvas.requestFocusInWindow();
                    sendEvent("WIN_FOCUS_GAINED"); }
                @Override public void windowDeactivated(WindowEvent e) { sendEvent("WIN_FOCUS_LOST"); }
            });

            addComponentListener(new java.awt.event.ComponentAdapter() {
                @Override
                public void componentResized(java.awt.event.ComponentEvent e) {
                    if (canvas != null && isVisible()) {
                        // Content area only — getHeight() also counts the frame border and title bar
                        java.awt.Insets insets = getInsets();
                        // Same 22 px as the status bar's preferred height; if the bar height
                        // changes, this must change with it.
                        int tabH = 22;
                        int w = getWidth()  - insets.left - insets.right;
                        int h = getHeight() - insets.top  - insets.bottom - tabH;
                        w = Math.max(w, 1);
                        h = Math.max(h, 1);
                        canvas.setPreferredSize(new java.awt.Dimension(w, h));
                        canvas.revalidate();
                        // The buffer is resized before the scene is reloaded for the new size, and
                        // only then is the process told the new dimensions.
                        canvas.resizeBuffer(w, h);
                        canvas.reloadSceneForSize(w, h);
                        sendEvent("RESIZE " + w + " " + h);
                    }
                }
            });

            setupInputListeners();
        } else {
            // Non-2d frames get only this label; no input listeners are attached and no events are
            // sent apart from WIN_CLOSING.
            JPanel wip = new JPanel(new GridBagLayout());
            wip.setBackground(new Color(26, 25, 24));
            JLabel lbl = new JLabel("3D Rendering — Work in Progress");
            lbl.setForeground(new Color(178, 176, 172));
            lbl.setFont(new Font("Arial", Font.BOLD, 20));
            wip.add(lbl);
            add(wip, BorderLayout.CENTER);
        }
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 2));
        bar.setBackground(new Color(25, 25, 25));
        // A width of 0 lets BorderLayout stretch the bar, and its 22 px height is the value
        // subtracted in both canvas size calculations.
        bar.setPreferredSize(new Dimension(0, 22));
        bar.setBorder(null);
        statusLabel = new JLabel("● RUNNING");
        statusLabel.setForeground(new Color(50, 200, 80));
        statusLabel.setFont(new Font("Monospaced", Font.BOLD, 11));
        bar.add(statusLabel);
        add(bar, BorderLayout.SOUTH);
    }
    
    private void setupInputListeners() {
        // The canvas must be focusable, or it never receives key events.
        canvas.setFocusable(true);
        canvas.requestFocusInWindow();

        // Track currently held keys to avoid re-press spam during hold
        java.util.Map<Integer, String> pressedKeys = new java.util.concurrent.ConcurrentHashMap<>();

        canvas.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // putIfAbsent returns non-null while the key is already held (ignores OS key-repeat)
                String key = keyName(e);
                // Under OS auto-repeat, holding A gives one "KEY_DOWN A", and later presses are
                // dropped until the release removes the entry.
                if (pressedKeys.putIfAbsent(e.getKeyCode(), key) != null) return;
                sendEvent("KEY_DOWN " + key);
            }
            @Override
            public void keyReleased(KeyEvent e) {
                // A release with no recorded press is ignored, e.g. after windowLostFocus has
                // already sent KEY_UP for that key.
                if (pressedKeys.remove(e.getKeyCode()) == null) return;
                String key = keyName(e);
                sendEvent("KEY_UP " + key);
            }
            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                // Sends the character as a decimal code, e.g. typing 'a' sends "CHAR 97".
                if (c != java.awt.event.KeyEvent.CHAR_UNDEFINED)
                    sendEvent("CHAR " + (int) c);
            }
        });

        canvas.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                canvas.requestFocusInWindow();
                // Positions are converted from canvas pixels to the canvas's logical coordinates
                // before they are sent.
                int[] lp = canvas.toLogical(e.getX(), e.getY());
                sendEvent("CLICK " + mouseBtn(e) + " " + lp[0] + " " + lp[1]);
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                int[] lp = canvas.toLogical(e.getX(), e.getY());
                sendEvent("CLICK_UP " + mouseBtn(e) + " " + lp[0] + " " + lp[1]);
            }
        });

        canvas.addMouseMotionListener(new MouseMotionAdapter() {
            // Time of the last sent move, kept per listener; moves arriving under 16 ms later are
            // dropped, not delayed, so about 60 per second at most.
            private long last = 0;
            private void tryMove(MouseEvent e) {
                long n = System.currentTimeMillis();
                if (n - last >= 16) {
                    int[] lp = canvas.toLogical(e.getX(), e.getY());
                    sendEvent("MOUSE_MOVE " + lp[0] + " " + lp[1]);
                    last = n;
                }
            }
            @Override public void mouseMoved(MouseEvent e)   { tryMove(e); }
            @Override public void mouseDragged(MouseEvent e) { tryMove(e); }
        });

        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                canvas.requestFocusInWindow();
                sendEvent("WIN_FOCUS_GAINED");
            }
            @Override
            public void windowLostFocus(WindowEvent e) {
                // Every held key is released on focus loss, because its real release would go to
                // another window and the program would see it stuck down.
                for (Integer code : pressedKeys.keySet()) {
                    String held = pressedKeys.remove(code);
                    if (held != null) sendEvent("KEY_UP " + held);
                }
                sendEvent("WIN_FOCUS_LOST");
            }
        });
    }

    /**
     * Uses its own "##VJ_KEY##" prefix instead of the event prefix; the listeners in this class
     * never call it.
     */
    public void sendKeyState(String key, boolean down) {
        if (stdinWriter != null)
            stdinWriter.println("##VJ_KEY## " + (down ? "DOWN" : "UP") + " " + key);
    }

    /**
     * Named keys map to fixed words. Other keys use their printable character, uppercased, when it
     * is above space, e.g. 'q' becomes "Q". Otherwise the AWT key text is uppercased with spaces
     * turned to underscores, e.g. "Page Up" becomes "PAGE_UP".
     */
    private String keyName(KeyEvent e) {
        return switch (e.getKeyCode()) {
            case KeyEvent.VK_SPACE     -> "SPACE";
            case KeyEvent.VK_ENTER     -> "ENTER";
            case KeyEvent.VK_BACK_SPACE-> "BACKSPACE";
            case KeyEvent.VK_TAB       -> "TAB";
            case KeyEvent.VK_ESCAPE    -> "ESCAPE";
            case KeyEvent.VK_LEFT      -> "LEFT";
            case KeyEvent.VK_RIGHT     -> "RIGHT";
            case KeyEvent.VK_UP        -> "UP";
            case KeyEvent.VK_DOWN      -> "DOWN";
            case KeyEvent.VK_SHIFT     -> "SHIFT";
            case KeyEvent.VK_CONTROL   -> "CTRL";
            case KeyEvent.VK_ALT       -> "ALT";
            case KeyEvent.VK_DELETE    -> "DELETE";
            case KeyEvent.VK_F1        -> "F1";
            case KeyEvent.VK_F2        -> "F2";
            case KeyEvent.VK_F3        -> "F3";
            case KeyEvent.VK_F4        -> "F4";
            case KeyEvent.VK_F5        -> "F5";
            case KeyEvent.VK_F6        -> "F6";
            case KeyEvent.VK_F7        -> "F7";
            case KeyEvent.VK_F8        -> "F8";
            case KeyEvent.VK_F9        -> "F9";
            case KeyEvent.VK_F10       -> "F10";
            case KeyEvent.VK_F11       -> "F11";
            case KeyEvent.VK_F12       -> "F12";
            default -> {
                char c = e.getKeyChar();
                if (c != KeyEvent.CHAR_UNDEFINED && c > 32)
                    yield String.valueOf(c).toUpperCase();
                yield KeyEvent.getKeyText(e.getKeyCode()).toUpperCase().replace(" ", "_");
            }
        };
    }

    /**
     * Button 1 and any other value, including NOBUTTON, report as LEFT.
     */
    private String mouseBtn(MouseEvent e) {
        return switch (e.getButton()) {
            case MouseEvent.BUTTON3 -> "RIGHT";
            case MouseEvent.BUTTON2 -> "MIDDLE";
            default                 -> "LEFT";
        };
    }

    /**
     * Synchronized so that whole lines from different threads do not interleave on the process's
     * stdin.
     */
    public synchronized void sendEvent(String event) {
        if (stdinWriter != null) {
            stdinWriter.println("##VJ_EVENT## " + event);
        }
    }

    public void setProcessStdin(java.io.OutputStream os) {
        // Autoflush is on, so each println reaches the process at once; the platform default
        // charset is used.
        stdinWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os)), true);
    }

    private void setupCloseHandler() {
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The process first gets WIN_CLOSING so it can shut down by itself within the
                // grace period.
                sendEvent("WIN_CLOSING");
                if (stdinWriter != null) stdinWriter.flush();
                // The wait runs off the event thread, so the window stays responsive while the
                // process is polled every 20 ms.
                new Thread(() -> {
                    long deadline = System.currentTimeMillis() + 400;
                    while (System.currentTimeMillis() < deadline
                            && attachedProcess != null && attachedProcess.isAlive()) {
                        // An interrupt ends the wait early, and the process is then killed if it
                        // is still alive.
                        try { Thread.sleep(20); } catch (InterruptedException ignored) { break; }
                    }
                    if (attachedProcess != null && attachedProcess.isAlive())
                        attachedProcess.destroyForcibly();
                    if (stdinWriter != null) stdinWriter.close();
                    // Swing work and the caller's callback go back onto the event thread after the
                    // process and its stdin are dealt with.
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        stopBackgroundWork();
                        dispose();
                        if (onCloseCallback != null) onCloseCallback.run();
                    });
                }, "vj-close-grace").start();
            }
        });
    }

    /**
     * Writes the line as is, with no event prefix.
     */
    public void sendRawStdin(String line) {
        if (stdinWriter != null) stdinWriter.println(line);
    }

    public  void loadSceneElements(java.io.File projectRoot) {
        // Returns at once for non-2d frames, where canvas is null.
        if (canvas == null || projectRoot == null) return;

        java.io.File resDir = new java.io.File(projectRoot, "main/resources");
        // Prefers main/resources and falls back to resources when that does not exist.
        if (!resDir.exists()) resDir = new java.io.File(projectRoot, "resources");

        // Scene files live in the vj/ subfolder when present, otherwise directly in resources/
        java.io.File vjDir = new java.io.File(resDir, "vj");
        final java.io.File finalVjDir = vjDir.exists() ? vjDir : resDir;

        java.io.File assetsDir = new java.io.File(resDir, "assets");
        final java.io.File finalAssetsDir = assetsDir.exists() ? assetsDir : resDir;

        final java.io.File finalResDir = resDir;

        // Reset the removed-names ledger and save an empty scene
        canvas.clearRemovedNames();
        // The removed-names list is reset and an empty scene is saved before any .vj file is read.
        canvas.saveSceneData(projectRoot, finalAssetsDir, resDir, new java.util.ArrayList<>());

        java.io.File[] vjFiles = finalVjDir.listFiles(f -> f.getName().endsWith(".vj"));
        // A missing or unreadable directory makes listFiles return null, which leaves the scene
        // empty.
        if (vjFiles == null) return;

        // Files are ordered by ascending layer so later layers draw on top; the sort is stable, so
        // equal layers keep their listing order. Files that fail to parse count as layer 0 here
        // and are skipped by the loop below.
        java.util.Arrays.sort(vjFiles, java.util.Comparator.comparingInt(f -> {
            try { ui.SceneElement e = ui.SceneElement.fromVjFile(f); return e.layer; }
            catch (Exception ex) { return 0; }
        }));

        java.util.List<ui.SceneElement> elList = new java.util.ArrayList<>();
        for (java.io.File f : vjFiles) {
            try {
                ui.SceneElement el = ui.SceneElement.fromVjFile(f);
                // Skip explicitly removed elements, and the editor's camera frame
                if (canvas.isNameRemoved(el.name) || el.isCamera) continue;
                if (el.imagePath  != null && !el.imagePath.isEmpty()) {
                    // Found assets are rewritten to absolute paths; unresolved ones keep their
                    // original string.
                    java.io.File resolved = resolveAssetPF(el.imagePath, finalAssetsDir, finalResDir);
                    if (resolved != null) el.imagePath = resolved.getAbsolutePath();
                }
                if (el.texturePath != null && !el.texturePath.isEmpty()) {
                    java.io.File resolved = resolveAssetPF(el.texturePath, finalAssetsDir, finalResDir);
                    if (resolved != null) el.texturePath = resolved.getAbsolutePath();
                }
                elList.add(el);
            } catch (Exception ignored) {}
        }

        // Elements are set right away. Saving, full redraw, freezing the scene buffer and AABB
        // setup run later on the event thread, after the current Swing work.
        canvas.setSceneElements(elList);
        canvas.ensureBuffer();
        javax.swing.SwingUtilities.invokeLater(() -> {
            canvas.saveSceneData(projectRoot, finalAssetsDir, finalResDir, elList);
            canvas.doFullRedraw();
            canvas.freezeSceneBuffer();
            canvas.repaint();
            canvas.scheduleAabbInit(elList);
        });
    }

    /**
     * Lookup order: an existing absolute path, then the file name in assetsDir, then in resDir,
     * then a recursive search of resDir. Only the last name segment is used after the first step,
     * e.g. "img/hero.png" looks for "hero.png".
     */
    private java.io.File resolveAssetPF(String nameOrPath,
                                        java.io.File assetsDir,
                                        java.io.File resDir) {
        if (nameOrPath == null) return null;
        java.io.File f = new java.io.File(nameOrPath);
        if (f.isAbsolute() && f.exists()) return f; // Already a full path
        java.io.File inAssets = new java.io.File(assetsDir, f.getName());
        if (inAssets.exists()) return inAssets;
        java.io.File inRes = new java.io.File(resDir, f.getName());
        if (inRes.exists()) return inRes;
        return findFileInDir(resDir, f.getName()); // Fallback: search subdirectories recursively
    }

    /**
     * Depth-first search that returns the first file with that exact name in listFiles order, or
     * null.
     */
    private java.io.File findFileInDir(java.io.File dir, String name) {
        if (dir == null || !dir.isDirectory()) return null;
        java.io.File[] files = dir.listFiles();
        if (files == null) return null;
        for (java.io.File f : files) {
            if (f.isFile() && f.getName().equals(name)) return f;
            if (f.isDirectory()) {
                java.io.File found = findFileInDir(f, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void setupFullscreenCallbacks() {
        try {
            // If _VJRuntime or any of its fields is missing, the exception is swallowed and no
            // fullscreen or screen-size hooks exist, not even the resize listener.
            Class<?> rt = Class.forName("_VJRuntime");

            java.lang.reflect.Field onField = rt.getField("_onFullscreenOn");
            // The runtime can call these Runnables from any thread; each posts its work onto the
            // event thread.
            onField.set(null, (Runnable) () -> javax.swing.SwingUtilities.invokeLater(() -> {
                java.awt.GraphicsDevice gd = java.awt.GraphicsEnvironment
                        .getLocalGraphicsEnvironment().getDefaultScreenDevice();
                java.awt.DisplayMode dm = gd.getDisplayMode();
                int sw = dm.getWidth(), sh = dm.getHeight();
                gd.setFullScreenWindow(null);
                // The frame must be disposed before setUndecorated, which AWT rejects on a
                // displayable frame.
                dispose();
                setUndecorated(true);
                setSize(sw, sh);
                setLocationRelativeTo(null);
                setVisible(true);
                if (gd.isFullScreenSupported()) gd.setFullScreenWindow(this);
                if (canvas != null) {
                    // The buffer takes the full display size; the status bar is still part of the
                    // layout.
                    canvas.resizeBuffer(sw, sh);
                    canvas.reloadSceneForSize(sw, sh);
                }
            }));

            java.lang.reflect.Field offField = rt.getField("_onFullscreenOff");
            offField.set(null, (Runnable) () -> javax.swing.SwingUtilities.invokeLater(() -> {
                java.awt.GraphicsDevice gd = java.awt.GraphicsEnvironment
                        .getLocalGraphicsEnvironment().getDefaultScreenDevice();
                gd.setFullScreenWindow(null);
                dispose();
                setUndecorated(false);
                // Restores the default frame size, and the canvas gets 800x580, its initial
                // preferred size.
                setSize(800, 620);
                setLocationRelativeTo(null);
                setVisible(true);
                if (canvas != null) {
                    canvas.resizeBuffer(800, 580);
                    canvas.reloadSceneForSize(800, 580);
                }
            }));

            // Also hook componentResized to update _screenW/_screenH in the runtime
            addComponentListener(new java.awt.event.ComponentAdapter() {
                @Override public void componentResized(java.awt.event.ComponentEvent e) {
                    if (canvas != null) {
                        try {
                            // Publishes the canvas size after each frame resize into static
                            // runtime fields.
                            java.lang.reflect.Field wf = rt.getField("_screenW");
                            java.lang.reflect.Field hf = rt.getField("_screenH");
                            wf.set(null, canvas.getWidth());
                            hf.set(null, canvas.getHeight());
                        } catch (Exception ignored) {}
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    public void attachProcess(Process p)      { attachedProcess = p; }

    public void forceStopAttachedProcess() {
        if (attachedProcess != null && attachedProcess.isAlive())
            attachedProcess.destroyForcibly();
        if (stdinWriter != null) stdinWriter.close();
    }


    public void enableStopOnExit()            { stopOnExit = true; }
    public boolean isStopOnExit()             { return stopOnExit; }
    public void setOnCloseCallback(Runnable r){ onCloseCallback = r; }

    /**
     * Exit code 0 shows an amber FINISHED label; any other code shows a red "EXITED (n)", e.g.
     * "EXITED (1)"; the update runs on the event thread.
     */
    public void setExited(int code) {
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(code == 0 ? "● FINISHED" : "● EXITED (" + code + ")");
            statusLabel.setForeground(code == 0 ? new Color(255, 207, 100) : new Color(220, 60, 60));
            setTitle(projectName + " — Finished");
        });
    }

    // ------------------------------------------------------------------ //
    //  Output dispatch                                                    //
    // ------------------------------------------------------------------ //

    private final java.util.List<String> cmdQueue = new java.util.ArrayList<>(16);
    /**
     * Guards cmdQueue between the output-reading thread and the event thread.
     */
    private final Object queueLock = new Object();
    /**
     * Cleared at the start of each flush, so lines that arrive during a flush schedule another
     * one.
     */
    private volatile boolean flushPending = false;

    /**
     * Called for each line of subprocess output. Buffers ##VJ_CMD## lines.
     * Returns true if the line was consumed as a command.
     */
    public boolean handleOutputLine(String line) {
        // Lines without the prefix return false, and the caller handles them as ordinary output.
        if (!line.startsWith(CMD_PREFIX)) return false;
        String cmd = line.substring(CMD_PREFIX.length()).trim();
        synchronized (queueLock) {
            cmdQueue.add(cmd);
        }
        // Schedule one flush per batch — flushPending prevents double-scheduling
        if (!flushPending) {
            flushPending = true;
            SwingUtilities.invokeLater(this::flushCommandQueue);
        }
        return true;
    }

    private void flushCommandQueue() {
        flushPending = false;
        java.util.List<String> snapshot;
        synchronized (queueLock) {
            // A flush that finds the queue empty does nothing.
            if (cmdQueue.isEmpty()) return;
            snapshot = new java.util.ArrayList<>(cmdQueue);
            cmdQueue.clear();
        }
        // Commands for a frame with no canvas are dequeued and discarded.
        if (canvas == null) return;
        canvas.ensureBuffer();
        // The scene (background, grid, elements) is redrawn only when a command changed it, and
        // before any SCENE_DRAW_* that follows, so immediate drawings stay on top of it.
        for (String cmd : snapshot) {
            // E.g. a scene change followed by SCENE_DRAW_RECT: the scene is redrawn before the
            // rectangle, so the rectangle is not painted over.
            if (cmd.startsWith("SCENE_DRAW") && canvas.isSceneModified()) {
                canvas.doFullRedraw();
                canvas.clearSceneModified();
            }
            commandDispatcher.executeCommand(cmd);
        }
        // A scene change after the last SCENE_DRAW still gets one redraw; the flag is always
        // cleared and the canvas repainted once per batch.
        if (canvas.isSceneModified()) canvas.doFullRedraw();
        canvas.clearSceneModified();
        canvas.repaint();
    }

    /**
     * Returns early when the frame is already in the requested state. It disposes before changing
     * decoration, then resyncs the canvas once the new layout has settled.
     */
    void setWindowFullscreen(boolean on) {
        java.awt.GraphicsDevice gd =
            java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

        if (on) {
            if (gd.getFullScreenWindow() == this) return;
            dispose();
            setUndecorated(true);
            setVisible(true);
            if (gd.isFullScreenSupported()) gd.setFullScreenWindow(this);
        } else {
            if (gd.getFullScreenWindow() != this) return;
            gd.setFullScreenWindow(null);
            dispose();
            setUndecorated(false);
            setVisible(true);
        }

        // Re-sync the canvas to the new window size after the layout settles
        if (canvas != null) {
            SwingUtilities.invokeLater(() -> {
                // The canvas's actual size is read after layout, because the frame's new size is
                // not known beforehand.
                canvas.resizeBuffer(canvas.getWidth(), canvas.getHeight());
                canvas.reloadSceneForSize(canvas.getWidth(), canvas.getHeight());
                sendEvent("RESIZE " + canvas.getWidth() + " " + canvas.getHeight());
            });
        }
    }

    public ProgramCanvas getCanvas(){
        return canvas;
    }
    /**
     * Stops the canvas overlay timer; the close sequence calls this before dispose.
     */
    public void stopBackgroundWork() {
        if (canvas != null) canvas.stopOverlayTimer();
    }
}
