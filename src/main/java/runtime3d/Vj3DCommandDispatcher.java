package runtime3d;

import java.util.Arrays;

import ui.VJLang;

/**
 * Dispatcha i comandi SCENE3D_* ricevuti dal processo padre su stdin.
 */
public class Vj3DCommandDispatcher {

    private final Jme3SceneApp app;

    // PrintWriter per scrivere verso il figlio.
    private volatile java.io.PrintWriter stdinWriter = null;

    // Sink opzionale per errori di dispatch — consumer(msg) chiamato
    // quando un comando fallisce.
    private volatile java.util.function.Consumer<String> errorSink = null;

    public Vj3DCommandDispatcher(Jme3SceneApp app) {
        this.app = app;
    }

    /** Imposta il writer verso il figlio. */
    public void setStdinWriter(java.io.PrintWriter w) {
        this.stdinWriter = w;
    }

    /** Collega il sink di errori. */
    public void setErrorSink(java.util.function.Consumer<String> sink) {
        this.errorSink = sink;
    }

    // Sequenza locale: numera gli eventi KEY_* inviati al figlio, per
    // correlare i log di invio.
    private static final java.util.concurrent.atomic.AtomicLong _seq =
            new java.util.concurrent.atomic.AtomicLong(0);

    /** Invia un evento al processo figlio via ##VJ_EVENT## su stdin. */
    public void sendEventToChild(String event) {
        // The volatile writer is read once, so the null check and the write below use the same
        // instance even if setStdinWriter runs concurrently.
        java.io.PrintWriter w = stdinWriter;
        // Gli eventi KEY_* portano in coda il numero di sequenza "#SEQn".
        long seq = _seq.incrementAndGet();
        // The counter advances for every event, not only KEY_* ones, so the #SEQ numbers the child
        // sees can skip values. For example, "KEY_A" with seq 7 is sent as "##VJ_EVENT## KEY_A
        // #SEQ7".
        boolean isKey = event.startsWith("KEY_");
        String line = "##VJ_EVENT## "
            + (isKey
                ? (event + " #SEQ" + seq) : event);

        if (Jme3SceneApp.DEBUG_INPUT && isKey) {
            System.out.println("[VJ3D-DISPATCH] "
                + System.currentTimeMillis()
                + " seq=" + seq
                + " sendEventToChild(\"" + event + "\") stdinWriter="
                + (w == null ? "NULL! evento scartato, il figlio non lo riceverà mai"
                              : "ok"));
        }

        // With no writer the event is dropped. That is logged only in debug mode, and only for key
        // events.
        if (w != null) {
            w.println(line);
            // PrintWriter does not throw on a failed write. checkError, which also flushes, is the
            // only way to see the failure, and here it is consulted only in debug mode for key
            // events.
            if (Jme3SceneApp.DEBUG_INPUT && isKey && w.checkError()) {
                System.out.println("[VJ3D-DISPATCH-ERROR] "
                    + System.currentTimeMillis()
                    + " PrintWriter.checkError()==true dopo seq=" + seq
                    + " — scrittura verso il figlio fallita silenziosamente");
            }
        }
    }

    /**
     * Dispatcha un comando ricevuto dal padre: il primo token e' il nome
     * del comando, i successivi sono gli argomenti separati da spazi.
     */
    public void dispatch(String cmd) {
        // Input is trimmed and split on runs of whitespace, so extra spaces between arguments do
        // no harm. Extra trailing arguments are ignored. A command with too few arguments is
        // silently ignored, except SCENE3D_DRAW, which reports it.
        String[] t = cmd.trim().split("\\s+");
        if (t.length == 0) return;

        try {
            switch (t[0]) {

                // ── Scena ──
                case "SCENE3D_CLEAR":
                    app.clearScene();
                    break;

                case "SCENE3D_BG":
                    if (t.length >= 4)
                        app.setBackground(fi(t[1]), fi(t[2]), fi(t[3]));
                    break;

                // SCENE3D_DRAW name mesh r g b px py pz sx sy sz rx ry rz
                //             texKey billboard opacity wireframe doublesided
                //             glow gr gg gb renderOrder visible layer
                case "SCENE3D_DRAW":
                    // The command name plus 26 fields makes 27 tokens. A texture token of "NONE"
                    // becomes null; in a path, %20 stands for a space and %25 for %. The boolean
                    // flags are true only for the exact token "1".
                    if (t.length >= 27) {
                        String name      = t[1];
                        String mesh      = t[2].toUpperCase();
                        int r = fi(t[3]), g = fi(t[4]), b = fi(t[5]);
                        float px = ff(t[6]),  py = ff(t[7]),  pz = ff(t[8]);
                        float sx = ff(t[9]),  sy = ff(t[10]), sz = ff(t[11]);
                        float rx = ff(t[12]), ry = ff(t[13]), rz = ff(t[14]);
                        String tex = t[15].equals("NONE") ? null : t[15].replace("%20", " ").replace("%25", "%");
                        boolean billboard   = t[16].equals("1");
                        float opacity       = ff(t[17]);
                        boolean wireframe   = t[18].equals("1");
                        boolean doubleSide  = t[19].equals("1");
                        boolean glow        = t[20].equals("1");
                        int gr = fi(t[21]), gg = fi(t[22]), gb = fi(t[23]);
                        int renderOrder     = fi(t[24]);
                        boolean visible     = t[25].equals("1");
                        String layer        = t[26];
                        app.drawObject(name, mesh, r, g, b,
                            px, py, pz, sx, sy, sz, rx, ry, rz,
                            tex, billboard, opacity, wireframe,
                            doubleSide, glow, gr, gg, gb,
                            renderOrder, visible, layer);
                    } else {
                        report(VJLang.t("diag.vj3d.draw.discarded") + t.length + VJLang.t("diag.vj3d.draw.discarded2") + cmd);
                    }
                    break;

                case "SCENE3D_REMOVE":
                    if (t.length >= 2)
                        app.removeObject(t[1]);
                    break;

                // SCENE3D_RESIZE w h (canvas size)
                case "SCENE3D_RESIZE":
                    if (t.length >= 3)
                        app.setWindowSize(fi(t[1]), fi(t[2]));
                    break;

                // SCENE3D_TITLE text...
                case "SCENE3D_TITLE":
                    app.setWindowTitle(String.join(" ", Arrays.copyOfRange(t, 1, t.length)));
                    break;

                // MOUSE_CAPTURE true|false
                case "MOUSE_CAPTURE":
                    if (t.length >= 2)
                        app.setMouseCaptured(t[1].equals("true"));
                    break;

                // ── Fisica ──
                case "PHYSICS3D_ENABLE":
                    if (t.length >= 3)
                        app.enablePhysics(t[1], ff(t[2]));
                    break;

                case "PHYSICS3D_DISABLE":
                    if (t.length >= 2)
                        app.disablePhysics(t[1]);
                    break;

                // ── Camera ──
                case "CAMERA3D_POS":
                    if (t.length >= 4) {
                        float px = ff(t[1]), py = ff(t[2]), pz = ff(t[3]);
                        if (Jme3SceneApp.DEBUG_INPUT) {
                            System.out.println("[VJ3D-INPUT-CAM] "
                                + System.currentTimeMillis()
                                + " CAMERA3D_POS " + px + " " + py + " " + pz);
                        }
                        app.setCameraPos(px, py, pz);
                    }
                    break;

                case "CAMERA3D_ROT":
                    if (t.length >= 3)
                        app.setCameraRot(ff(t[1]), ff(t[2]));
                    break;

                case "CAMERA3D_FOV":
                    if (t.length >= 2)
                        app.setCameraFov(ff(t[1]));
                    break;

                // CAMERA3D_ZOOM factor (2 = half the field of view)
                case "CAMERA3D_ZOOM":
                    if (t.length >= 2)
                        app.setCameraZoom(ff(t[1]));
                    break;

                // CAMERA3D_FOLLOW name [ox oy oz] | NONE
                case "CAMERA3D_FOLLOW":
                    if (t.length >= 5)
                        app.setCameraFollow(t[1], new com.jme3.math.Vector3f(ff(t[2]), ff(t[3]), ff(t[4])));
                    else if (t.length >= 2)
                        app.setCameraFollow(t[1].equals("NONE") ? null : t[1], null);
                    break;

                // ── Luce ──
                case "LIGHT3D_DIR":
                    if (t.length >= 4)
                        app.setLightDirection(ff(t[1]), ff(t[2]), ff(t[3]));
                    break;

                case "LIGHT3D_AMBIENT":
                    if (t.length >= 2)
                        app.setLightAmbient(ff(t[1]));
                    break;

                // ── HUD 2D labels ──
                // HUD_LABEL_ADD id x y size r g b text...
                case "HUD_LABEL_ADD":
                    if (t.length >= 8) {
                        String id   = t[1];
                        float x     = ff(t[2]);
                        float y     = ff(t[3]);
                        float size  = ff(t[4]);
                        int r = fi(t[5]), g = fi(t[6]), b = fi(t[7]);
                        // The label text is everything from the ninth token on, rejoined with
                        // single spaces, so repeated whitespace inside the text is not kept. With
                        // exactly eight tokens the text is empty.
                        String text = t.length > 8
                            ? String.join(" ", Arrays.copyOfRange(t, 8, t.length))
                            : "";
                        app.hudAddLabel(id, text, x, y, size, r, g, b);
                    }
                    break;

                // HUD_LABEL_SET id newText...
                case "HUD_LABEL_SET":
                    if (t.length >= 3) {
                        String id   = t[1];
                        // The text is rejoined with single spaces, as in HUD_LABEL_ADD, and needs
                        // at least one word.
                        String text = String.join(" ", Arrays.copyOfRange(t, 2, t.length));
                        app.hudUpdateLabelText(id, text);
                    }
                    break;

                // HUD_REMOVE id
                case "HUD_REMOVE":
                    if (t.length >= 2)
                        app.hudRemove(t[1]);
                    break;

                // HUD_RECT x y w h r g b
                case "HUD_RECT":
                    if (t.length >= 8)
                        app.hudRect(ff(t[1]), ff(t[2]), ff(t[3]), ff(t[4]), fi(t[5]), fi(t[6]), fi(t[7]));
                    break;

                // HUD_BAR x y w h value max r g b
                case "HUD_BAR":
                    if (t.length >= 10)
                        app.hudBar(ff(t[1]), ff(t[2]), ff(t[3]), ff(t[4]), ff(t[5]), ff(t[6]),
                                   fi(t[7]), fi(t[8]), fi(t[9]));
                    break;

                // HUD_IMAGE x y w h path...
                case "HUD_IMAGE":
                    if (t.length >= 6)
                        app.hudImage(ff(t[1]), ff(t[2]), ff(t[3]), ff(t[4]),
                                     String.join(" ", Arrays.copyOfRange(t, 5, t.length)));
                    break;

                // HUD_CLEAR (tutto)
                case "HUD_CLEAR":
                    app.hudClear();
                    break;

                default:
                    report(VJLang.t("diag.vj3d.unknown.command") + t[0]);
            }
        } catch (Exception e) {
            // Any exception from parsing or from the app is reported here and never rethrown to
            // the caller.
            report(VJLang.t("diag.vj3d.dispatch.error") + cmd + "': " + e);
        }
    }

    /** Logga su stderr e inoltra al sink collegato (se presente). */
    private void report(String msg) {
        System.err.println(msg);
        // The sink is read once for the same reason as the writer in sendEventToChild.
        java.util.function.Consumer<String> sink = errorSink;
        if (sink != null) sink.accept(msg);
    }

    /**
     * Malformed or null input yields 0 instead of throwing, so for example "12a" becomes 0 and the
     * command still runs.
     */
    private static int fi(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    /**
     * Same rule for floats: unparseable input becomes 0f.
     */
    private static float ff(String s) {
        try { return Float.parseFloat(s.trim()); } catch (Exception e) { return 0f; }
    }
}
