/*
 * Rewrites the text of a script before it is compiled, through a sequence of regex passes in
 * process. Scene, camera, light, HUD and mouse calls become _VJRuntime3D.print calls that carry a
 * "##VJ_CMD_3D##" text command. VJObject3D and Tag declarations become static fields, and calls on
 * other receivers become direct field writes or runtime calls. The passes run in the order written
 * and each one sees the output of the ones before it, so builtin calls are consumed before the
 * generic per-object patterns run. The four get...Source methods return Java source text for the
 * helper classes that the rewritten code refers to (_VJObj3D, Vector3, Tag and _VJRuntime3D); that
 * runtime writes commands to a buffered standard output and reads "##VJ_EVENT##" lines from
 * standard input.
 */
package project;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static and no field is ever reassigned; process keeps its one piece of working
 * state, the set of declared object names, in a local variable.
 */
public class SourcePreprocessor3D {

    // ── Pattern Camera ────────────────────────────────────────────────
    private static final Pattern CAM_POS    = Pattern.compile(
        "Camera\\.setPos\\s*\\(([^,]+),([^,]+),(.+?)\\)\\s*;", Pattern.MULTILINE);
    /**
     * As in every argument pattern here, each argument but the last is matched by [^,]+ and the
     * last by a lazy .+? that ends at the first ")" followed by optional spaces and ";", so only
     * the last argument may contain a comma.
     */
    private static final Pattern CAM_ROT    = Pattern.compile(
        "Camera\\.setRotation\\s*\\(([^,]+),(.+?)\\)\\s*;", Pattern.MULTILINE);
    /**
     * Single-argument form: the lazy group grows until a ")" is followed by ";", so nested calls
     * survive, e.g. Camera.setFov(base + f(x)); captures "base + f(x)".
     */
    private static final Pattern CAM_FOV    = Pattern.compile(
        "Camera\\.setFov\\s*\\((.+?)\\)\\s*;", Pattern.MULTILINE);
    private static final Pattern CAM_ZOOM   = Pattern.compile(
        "Camera\\.setZoom\\s*\\((.+?)\\)\\s*;", Pattern.MULTILINE);
    /**
     * The target is a bare identifier with optional quotes, captured without them, then three
     * offset expressions; the one-argument follow cannot match this form because it needs ")"
     * right after the name.
     */
    private static final Pattern CAM_FOLLOW_OFFSET = Pattern.compile(
        "Camera\\.follow\\s*\\(\\s*\"?([\\w]+)\"?\\s*,([^,]+),([^,]+),(.+?)\\)\\s*;", Pattern.MULTILINE);
    /**
     * Matches only follow with a single name, quoted or not; the name goes into the command as
     * literal text, never as the value of a variable.
     */
    private static final Pattern CAM_FOLLOW = Pattern.compile(
        "Camera\\.follow\\s*\\(\\s*\"?([\\w]+)\"?\\s*\\)\\s*;", Pattern.MULTILINE);
    /**
     * No arguments; process sends it as the same CAMERA3D_FOLLOW command with NONE as the target
     * name.
     */
    private static final Pattern CAM_STOP_FOLLOW = Pattern.compile(
        "Camera\\.stopFollow\\s*\\(\\s*\\)\\s*;", Pattern.MULTILINE);

    // ── Pattern Light ─────────────────────────────────────────────────
    private static final Pattern LIGHT_DIR  = Pattern.compile(
        "Light\\.setDirection\\s*\\(([^,]+),([^,]+),(.+?)\\)\\s*;", Pattern.MULTILINE);
    private static final Pattern LIGHT_AMB  = Pattern.compile(
        "Light\\.setAmbient\\s*\\((.+?)\\)\\s*;", Pattern.MULTILINE);

    // ── Pattern Scene3D ───────────────────────────────────────────────
    private static final Pattern SCENE3D_CLEAR  = Pattern.compile(
        "Scene3D\\.clear\\s*\\(\\s*\\)\\s*;", Pattern.MULTILINE);
    private static final Pattern SCENE3D_BG     = Pattern.compile(
        "Scene3D\\.setBackground\\s*\\(([^,]+),([^,]+),(.+?)\\)\\s*;", Pattern.MULTILINE);
    private static final Pattern SCENE3D_RESIZE = Pattern.compile(
        "Scene3D\\.setSize\\s*\\(([^,]+),(.+?)\\)\\s*;", Pattern.MULTILINE);
    /**
     * The title group is [^)]+, so a call whose title contains ")" does not match and stays as
     * written; process strips every double quote from the capture and emits the rest as literal
     * text, so the argument is never evaluated.
     */
    private static final Pattern SCENE3D_TITLE  = Pattern.compile(
        "Scene3D\\.setTitle\\s*\\(([^)]+)\\)\\s*;", Pattern.MULTILINE);

    // ── Mouse: cattura (blocca/rilascia cursore) + delta per FPS ──────
    private static final Pattern MOUSE_CAPTURE = Pattern.compile(
        "Mouse\\.capture\\s*\\(\\s*(true|false)\\s*\\)\\s*;", Pattern.MULTILINE);
    /**
     * Both mouse-delta tokens are replaced as plain text wherever they occur, with no
     * word-boundary or context check; each replacement is a runtime call that returns the
     * accumulated delta and resets it to zero.
     */
    private static final Pattern GET_MOUSE_DX  = Pattern.compile("get\\.mouseDeltaX", Pattern.MULTILINE);
    private static final Pattern GET_MOUSE_DY  = Pattern.compile("get\\.mouseDeltaY", Pattern.MULTILINE);

    // ── HUD (overlay 2D su scena 3D) ──────────────────────────────────
    private static final Pattern HUD_RECT  = Pattern.compile(
        "HUD\\.rect\\s*\\(([^,]+),([^,]+),([^,]+),([^,]+),([^,]+),([^,]+),(.+?)\\)\\s*;", Pattern.MULTILINE);
    /**
     * Nine arguments: the first eight stop at commas and the ninth runs up to ");", and emitDyn
     * trims and parenthesises each one before concatenating it.
     */
    private static final Pattern HUD_BAR   = Pattern.compile(
        "HUD\\.bar\\s*\\(([^,]+),([^,]+),([^,]+),([^,]+),([^,]+),([^,]+),([^,]+),([^,]+),(.+?)\\)\\s*;", Pattern.MULTILINE);
    /**
     * Four comma-free expressions and then a double-quoted path with no quote inside it; the path
     * is copied into the command text as written, not evaluated.
     */
    private static final Pattern HUD_IMAGE = Pattern.compile(
        "HUD\\.image\\s*\\(([^,]+),([^,]+),([^,]+),([^,]+),\\s*\"([^\"]+)\"\\s*\\)\\s*;", Pattern.MULTILINE);

    // ── 3D Object methods: setBillboard, setAnimation, stopAnimation ──
    private static final Pattern SET_BILLBOARD = Pattern.compile(
        "\\b(\\w+)\\.setBillboard\\s*\\(\\s*(true|false)\\s*\\)\\s*;", Pattern.MULTILINE);
    /**
     * The first argument must be a string literal, copied as written into _animTexPath; the next
     * four become _animFrameW, _animFrameH and _animTotalFrames (cast to int) and _animFps (cast
     * to float).
     */
    private static final Pattern SET_ANIM      = Pattern.compile(
        "\\b(\\w+)\\.setAnimation\\s*\\(\\s*\"([^\"]+)\"\\s*,([^,]+),([^,]+),([^,]+),(.+?)\\)\\s*;", Pattern.MULTILINE);
    /**
     * No arguments; the rewrite clears only _animTexPath and leaves the other animation fields as
     * they were.
     */
    private static final Pattern STOP_ANIM     = Pattern.compile(
        "\\b(\\w+)\\.stopAnimation\\s*\\(\\s*\\)\\s*;", Pattern.MULTILINE);

    // ── 3D Object: dichiarazioni e logica ─────────────────────────────
    // "private VJObject3D a , b ;" -> dichiarazioni static di _VJObj3D (inizialmente null)
    private static final Pattern VJOBJ3D_DECL = Pattern.compile(
        "(?:private|public|protected|static)(?:\\s+(?:private|public|protected|static))*" +
        "\\s+VJObject3D\\s+([\\w][\\w,\\s]*)\\s*;", Pattern.MULTILINE);

    // "private Tag a , b ;" -> dichiarazioni tag (gruppi di oggetti)
    private static final Pattern TAG3D_DECL = Pattern.compile(
        "(?:private|public|protected|static)(?:\\s+(?:private|public|protected|static))*" +
        "\\s+Tag\\s+([\\w][\\w,\\s]*)\\s*;", Pattern.MULTILINE);

    // "for ( tag . member ) { ... }" -> for-each sugli oggetti del tag
    private static final Pattern TAG_FOR_HEADER = Pattern.compile(
        "for\\s*\\(\\s*tag\\.(\\w+)\\s*\\)\\s*\\{", Pattern.MULTILINE);

    // "VARNAME = "MODELNAME";" → inizializzazione oggetto 3D
    private static final Pattern VJOBJ3D_ASSIGN = Pattern.compile(
        "^([ \\t]*)(?!Camera|Light|Scene3D)(\\w+)\\s*=\\s*\"([A-Z_][A-Z0-9_]*)\"\\s*;",
        Pattern.MULTILINE);
    /**
     * The lookbehinds test only the characters before the captured name, so they do not stop the
     * name itself from being Camera or Light; the isBuiltin check in process is what returns such
     * matches unchanged. Object calls need exactly three arguments.
     */
    private static final Pattern SET_POS_3D   = Pattern.compile(
        "(?<!Camera)(?<!Light)(?<!Scene3D)\\b(\\w+)\\.setPos\\s*\\(([^,]+),([^,]+),(.+?)\\)\\s*;", Pattern.MULTILINE);
    /**
     * Three-argument rotation; the two-argument Camera.setRotation call has already become a print
     * call by the time this pass runs, so it no longer contains setRotation.
     */
    private static final Pattern SET_ROT_3D   = Pattern.compile(
        "(?<!Camera)\\b(\\w+)\\.setRotation\\s*\\(([^,]+),([^,]+),(.+?)\\)\\s*;", Pattern.MULTILINE);
    private static final Pattern SET_SCALE_3D = Pattern.compile(
        "\\b(\\w+)\\.setScale\\s*\\(([^,]+),([^,]+),(.+?)\\)\\s*;", Pattern.MULTILINE);
    /**
     * process casts each colour component to int, so fractional values are truncated toward zero,
     * e.g. 127.9 becomes 127.
     */
    private static final Pattern SET_COLOR_3D = Pattern.compile(
        "\\b(\\w+)\\.setColor\\s*\\(([^,]+),([^,]+),(.+?)\\)\\s*;", Pattern.MULTILINE);
    /**
     * Accepts only a double-quoted literal path; a variable or expression argument does not match
     * and compiles as a call to the real _VJObj3D.setTexture(String) method.
     */
    private static final Pattern SET_TEXTURE_3D = Pattern.compile(
        "\\b(\\w+)\\.setTexture\\s*\\(\\s*\"([^\"]+)\"\\s*\\)\\s*;", Pattern.MULTILINE);
    private static final Pattern CLEAR_TEXTURE_3D = Pattern.compile(
        "\\b(\\w+)\\.clearTexture\\s*\\(\\s*\\)\\s*;", Pattern.MULTILINE);
    /**
     * The whole argument text is captured as the speed; process pastes it into three separate
     * expressions, so it is evaluated three times in the generated block.
     */
    private static final Pattern MOVE_3D      = Pattern.compile(
        "\\b(\\w+)\\.move\\s*\\((.+?)\\)\\s*;", Pattern.MULTILINE);
    private static final Pattern REDRAW_3D    = Pattern.compile(
        "\\b(\\w+)\\.reDraw\\s*\\(\\s*\\)\\s*;", Pattern.MULTILINE);

    // ── Fisica / collision3d ─────────────────────────────────────────
    private static final Pattern SET_VY_3D  = Pattern.compile(
        "\\b(\\w+)\\.setVY\\s*\\((.+?)\\)\\s*;", Pattern.MULTILINE);
    /**
     * changeX, changeY and changeZ each take one offset expression, and process turns each into a
     * move on one axis that is checked for collisions.
     */
    private static final Pattern CHANGE_X_3D = Pattern.compile(
        "\\b(\\w+)\\.changeX\\s*\\((.+?)\\)\\s*;", Pattern.MULTILINE);
    private static final Pattern CHANGE_Y_3D = Pattern.compile(
        "\\b(\\w+)\\.changeY\\s*\\((.+?)\\)\\s*;", Pattern.MULTILINE);
    private static final Pattern CHANGE_Z_3D = Pattern.compile(
        "\\b(\\w+)\\.changeZ\\s*\\((.+?)\\)\\s*;", Pattern.MULTILINE);
    /**
     * The receiver and the partner must both be plain identifiers and the flag a literal true or
     * false; a call with an expression for the flag does not match and stays unrewritten.
     */
    private static final Pattern COLAID_3D  = Pattern.compile(
        "\\b(\\w+)\\.canColaid\\s*\\(\\s*(\\w+)\\s*,\\s*(true|false)\\s*\\)\\s*;", Pattern.MULTILINE);

    // Non toccare le chiamate a API speciali del preprocessore
    private static boolean isBuiltin(String n) {
        // Exact, case-sensitive test for the four receivers that have their own command API; the
        // per-object passes return such matches unchanged instead of turning them into field
        // writes.
        return n.equals("Camera") || n.equals("Light")
            || n.equals("Scene3D") || n.equals("HUD");
    }

    /**
     * Each pass rebuilds the whole string with replaceAll, and each replacement is first passed
     * through Matcher.quoteReplacement, because replaceAll would otherwise read "$" and "\" in
     * generated code as group references and escapes. Declarations are rewritten before tag loops,
     * and tag loops before the per-object passes, so calls on a loop variable inside a rewritten
     * loop body are still rewritten afterwards.
     */
    public static String process(String source) {
        // Mouse: cattura/rilascia il cursore (FPS look-around) e lettura dei delta.
        source = MOUSE_CAPTURE.matcher(source).replaceAll(mr -> emit("MOUSE_CAPTURE " + mr.group(1)));
        // These passes run on the raw source, so a token inside a string literal or a comment is
        // replaced as well.
        source = GET_MOUSE_DX.matcher(source).replaceAll("_VJRuntime3D.consumeMouseDX()");
        source = GET_MOUSE_DY.matcher(source).replaceAll("_VJRuntime3D.consumeMouseDY()");
        // HUD: primitive 2D (rect, bar, image).
        source = HUD_RECT.matcher(source).replaceAll(mr ->
            emitDyn("HUD_RECT", mr.group(1).trim(), mr.group(2).trim(),
                    mr.group(3).trim(), mr.group(4).trim(), mr.group(5).trim(),
                    mr.group(6).trim(), mr.group(7).trim()));
        source = HUD_BAR.matcher(source).replaceAll(mr ->
            emitDyn("HUD_BAR", mr.group(1).trim(), mr.group(2).trim(),
                    mr.group(3).trim(), mr.group(4).trim(), mr.group(5).trim(),
                    mr.group(6).trim(), mr.group(7).trim(), mr.group(8).trim(),
                    mr.group(9).trim()));
        // HUD_IMAGE does not use emitDyn because the path has to sit inside the string literal;
        // e.g. HUD.image(10, 20, 64, 64, "hp.png"); yields _VJRuntime3D.print("##VJ_CMD_3D##
        // HUD_IMAGE " + (10) + " " + (20) + " " + (64) + " " + (64) + " hp.png");.
        source = HUD_IMAGE.matcher(source).replaceAll(mr -> Matcher.quoteReplacement(
            "_VJRuntime3D.print(\"##VJ_CMD_3D## HUD_IMAGE \" + (" + mr.group(1).trim() +
            ") + \" \" + (" + mr.group(2).trim() + ") + \" \" + (" + mr.group(3).trim() +
            ") + \" \" + (" + mr.group(4).trim() + ") + \" " + mr.group(5) + "\");"));
        // Example: Camera.setPos(0, 5, -10); becomes _VJRuntime3D.print("##VJ_CMD_3D##
        // CAMERA3D_POS " + (0) + " " + (5) + " " + (-10));, so the arguments are evaluated when
        // the script runs and joined by single spaces.
        source = CAM_POS.matcher(source).replaceAll(mr ->
            emitDyn("CAMERA3D_POS", mr.group(1).trim(), mr.group(2).trim(), mr.group(3).trim()));
        source = CAM_ROT.matcher(source).replaceAll(mr ->
            emitDyn("CAMERA3D_ROT", mr.group(1).trim(), mr.group(2).trim()));
        source = CAM_FOV.matcher(source).replaceAll(mr ->
            emitDyn("CAMERA3D_FOV", mr.group(1).trim()));
        source = CAM_ZOOM.matcher(source).replaceAll(mr ->
            emitDyn("CAMERA3D_ZOOM", mr.group(1).trim()));
        // Built by hand because the target name goes inside the literal while the offsets are
        // concatenated; e.g. Camera.follow("hero", 0, 2, 5); yields
        // _VJRuntime3D.print("##VJ_CMD_3D## CAMERA3D_FOLLOW hero " + (0) + " " + (2) + " " +
        // (5));.
        source = CAM_FOLLOW_OFFSET.matcher(source).replaceAll(mr -> Matcher.quoteReplacement(
            "_VJRuntime3D.print(\"##VJ_CMD_3D## CAMERA3D_FOLLOW " + mr.group(1).trim() +
            " \" + (" + mr.group(2).trim() + ") + \" \" + (" + mr.group(3).trim() +
            ") + \" \" + (" + mr.group(4).trim() + "));"));
        source = CAM_FOLLOW.matcher(source).replaceAll(mr ->
            emit("CAMERA3D_FOLLOW " + mr.group(1).trim()));
        // There are no capture groups here, so the replacement is passed as a plain string; emit
        // has already quoted it for replaceAll.
        source = CAM_STOP_FOLLOW.matcher(source).replaceAll(emit("CAMERA3D_FOLLOW NONE"));
        source = LIGHT_DIR.matcher(source).replaceAll(mr ->
            emitDyn("LIGHT3D_DIR", mr.group(1).trim(), mr.group(2).trim(), mr.group(3).trim()));
        source = LIGHT_AMB.matcher(source).replaceAll(mr ->
            emitDyn("LIGHT3D_AMBIENT", mr.group(1).trim()));
        source = SCENE3D_CLEAR.matcher(source).replaceAll(emit("SCENE3D_CLEAR"));
        source = SCENE3D_BG.matcher(source).replaceAll(mr ->
            emitDyn("SCENE3D_BG", mr.group(1).trim(), mr.group(2).trim(), mr.group(3).trim()));
        source = SCENE3D_RESIZE.matcher(source).replaceAll(mr ->
            emitDyn("SCENE3D_RESIZE", mr.group(1).trim(), mr.group(2).trim()));
        // Example: Scene3D.setTitle("My Game"); emits _VJRuntime3D.print("##VJ_CMD_3D##
        // SCENE3D_TITLE My Game");.
        source = SCENE3D_TITLE.matcher(source).replaceAll(mr ->
            emit("SCENE3D_TITLE " + mr.group(1).trim().replace("\"", "")));

        // VJObject3D: dichiarazione → static semplice
        Set<String> objNames = new HashSet<>();
        // Example: private VJObject3D player, enemy; becomes two lines, private static _VJObj3D
        // player = null; and private static _VJObj3D enemy = null;, and objNames then holds both
        // names, so a later line player = "CUBE"; becomes player = new _VJObj3D("player", "CUBE");
        // with its indentation kept.
        source = VJOBJ3D_DECL.matcher(source).replaceAll(mr -> {
            // Declarations become null fields whatever modifiers were written, and each name goes
            // on its own line. An object exists only after a later line of the form NAME =
            // "MODEL"; which the next pass turns into new _VJObj3D("NAME", "MODEL"). Only an
            // all-caps model string on a line of its own, assigned to a name declared here,
            // qualifies, so other string assignments stay as they are.
            String[] names = mr.group(1).split("\\s*,\\s*");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < names.length; i++) {
                String n = names[i].trim();
                // Empty entries, as the middle one in "a,,b", produce no field.
                if (n.isEmpty()) continue;
                // Each declaration gets its own line, so every name becomes a separate field
                // statement.
                if (i > 0) sb.append("\n");
                sb.append("private static _VJObj3D ").append(n).append(" = null;");
                // The assignment pass that follows reads these names; a name declared twice is
                // stored once, and both declarations are still rewritten.
                objNames.add(n);
            }
            return Matcher.quoteReplacement(sb.toString());
        });
        // VJObject3D: NOME = "MODELLO" → inizializzazione
        source = VJOBJ3D_ASSIGN.matcher(source).replaceAll(mr -> !objNames.contains(mr.group(2))
            ? Matcher.quoteReplacement(mr.group(0)) : Matcher.quoteReplacement(
            mr.group(1) + mr.group(2) + " = new _VJObj3D(\"" + mr.group(2) + "\", \"" + mr.group(3) + "\");"));

        // Tag: dichiarazione -> static Tag a = new Tag("a");
        source = TAG3D_DECL.matcher(source).replaceAll(mr -> {
            // Unlike object declarations, each tag is built at once with its own name as the
            // registry key, and no set of tag names is kept for later passes.
            String[] names = mr.group(1).split("\\s*,\\s*");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < names.length; i++) {
                String n = names[i].trim();
                if (n.isEmpty()) continue;
                if (i > 0) sb.append("\n");
                // Example: private Tag enemies; becomes private static Tag enemies = new
                // Tag("enemies");.
                sb.append("private static Tag ").append(n).append(" = new Tag(\"").append(n).append("\");");
            }
            return Matcher.quoteReplacement(sb.toString());
        });
        // Tag: for (tag.nome) { ... } -> for-each sugli oggetti del tag
        source = processTagForLoops(source);

        // setPos / setRotation / setScale / setColor → scrittura diretta ai campi + _dirty=true
        source = SET_POS_3D  .matcher(source).replaceAll(mr -> {
            // Applies to every receiver except the four builtins, not only to names in objNames;
            // e.g. p.setPos(1, 2, 3); becomes p._x=1; p._y=2; p._z=3; p._dirty=true;, which writes
            // the fields directly instead of calling _VJObj3D.setPos.
            String n = mr.group(1); if (isBuiltin(n)) return Matcher.quoteReplacement(mr.group(0));
            return Matcher.quoteReplacement(n+"._x="+mr.group(2).trim()+"; "+n+"._y="+mr.group(3).trim()+"; "+n+"._z="+mr.group(4).trim()+"; "+n+"._dirty=true;");
        });
        source = SET_ROT_3D  .matcher(source).replaceAll(mr -> {
            String n = mr.group(1); if (isBuiltin(n)) return Matcher.quoteReplacement(mr.group(0));
            return Matcher.quoteReplacement(n+"._rx="+mr.group(2).trim()+"; "+n+"._ry="+mr.group(3).trim()+"; "+n+"._rz="+mr.group(4).trim()+"; "+n+"._dirty=true;");
        });
        source = SET_SCALE_3D.matcher(source).replaceAll(mr -> {
            String n = mr.group(1); if (isBuiltin(n)) return Matcher.quoteReplacement(mr.group(0));
            return Matcher.quoteReplacement(n+"._sx="+mr.group(2).trim()+"; "+n+"._sy="+mr.group(3).trim()+"; "+n+"._sz="+mr.group(4).trim()+"; "+n+"._dirty=true;");
        });
        // Each component is wrapped as (int)(expr), so float or double expressions compile into
        // the int fields _r, _g and _b.
        source = SET_COLOR_3D.matcher(source).replaceAll(mr -> {
            String n = mr.group(1); if (isBuiltin(n)) return Matcher.quoteReplacement(mr.group(0));
            return Matcher.quoteReplacement(n+"._r=(int)("+mr.group(2).trim()+"); "+n+"._g=(int)("+mr.group(3).trim()+"); "+n+"._b=(int)("+mr.group(4).trim()+"); "+n+"._dirty=true;");
        });
        source = SET_TEXTURE_3D.matcher(source).replaceAll(mr -> {
            String n = mr.group(1); if (isBuiltin(n)) return Matcher.quoteReplacement(mr.group(0));
            return Matcher.quoteReplacement(n+"._texturePath = \""+mr.group(2)+"\";");
        });
        source = CLEAR_TEXTURE_3D.matcher(source).replaceAll(mr -> {
            String n = mr.group(1); if (isBuiltin(n)) return Matcher.quoteReplacement(mr.group(0));
            return Matcher.quoteReplacement(n+"._texturePath = null;");
        });

        // setBillboard(bool) → setta il flag
        source = SET_BILLBOARD.matcher(source).replaceAll(mr -> {
            // The literal true or false is copied into _billboard; drawObj later sends it as 1 or
            // 0.
            String n = mr.group(1); if (isBuiltin(n)) return Matcher.quoteReplacement(mr.group(0));
            return Matcher.quoteReplacement(n+"._billboard = "+mr.group(2)+";");
        });

        // setAnimation("path", fw, fh, totali, fps) → configura animazione spritesheet
        source = SET_ANIM.matcher(source).replaceAll(mr -> {
            // Example: hero.setAnimation("walk.png", 32, 32, 8, 12); becomes assignments of
            // "walk.png", (int)(32), (int)(32), (int)(8) and (float)(12) to the five animation
            // fields, plus _animStartTime set to the current milliseconds, so running the
            // statement again restarts the clock.
            String n = mr.group(1); if (isBuiltin(n)) return Matcher.quoteReplacement(mr.group(0));
            return Matcher.quoteReplacement(
                n+"._animTexPath = \""+mr.group(2)+"\";" +
                " "+n+"._animFrameW = (int)("+mr.group(3).trim()+");" +
                " "+n+"._animFrameH = (int)("+mr.group(4).trim()+");" +
                " "+n+"._animTotalFrames = (int)("+mr.group(5).trim()+");" +
                " "+n+"._animFps = (float)("+mr.group(6).trim()+");" +
                " "+n+"._animStartTime = System.currentTimeMillis();");
        });
        source = STOP_ANIM.matcher(source).replaceAll(mr -> {
            String n = mr.group(1); if (isBuiltin(n)) return Matcher.quoteReplacement(mr.group(0));
            return Matcher.quoteReplacement(n+"._animTexPath = null;");
        });

        // move(speed) → muove nella direzione dello sguardo
        source = MOVE_3D.matcher(source).replaceAll(mr -> {
            // Same formula as _VJObj3D.move, inlined; the braces scope _mr3 and _mp3 so that
            // several rewritten moves in one method do not clash. With _rx=0 and _ry=90, speed 2
            // adds cos0*sin90*2 = 2 to _x and about 0 to _z; with _ry=0 it subtracts 2 from _z, so
            // yaw 0 faces -Z.
            String n = mr.group(1), spd = mr.group(2).trim();
            if (isBuiltin(n)) return Matcher.quoteReplacement(mr.group(0));
            return Matcher.quoteReplacement(
                "{ double _mr3=Math.toRadians("+n+"._ry),_mp3=Math.toRadians("+n+"._rx); "+
                n+"._x+=(float)(Math.cos(_mp3)*Math.sin(_mr3)*("+spd+")); "+
                n+"._y+=(float)(Math.sin(_mp3)*("+spd+")); "+
                n+"._z+=(float)(-Math.cos(_mp3)*Math.cos(_mr3)*("+spd+")); "+
                n+"._dirty=true; }");
        });

        // reDraw() → forza il ridisegno nel motore
        source = REDRAW_3D.matcher(source).replaceAll(mr -> {
            // Calls drawObj on the object directly instead of going through the _VJObj3D.reDraw
            // method.
            String n = mr.group(1); if (isBuiltin(n)) return Matcher.quoteReplacement(mr.group(0));
            return Matcher.quoteReplacement("_VJRuntime3D.drawObj("+n+");");
        });

        // setVY / changeX / changeY / changeZ / canColaid  (fisica + collision3d)
        source = SET_VY_3D.matcher(source).replaceAll(mr -> {
            // Stores the argument as _maxVy, resets _currVy and registers the object for
            // tickPhysics3D, which ignores duplicates. Each tick lowers _currVy by 0.02 down to
            // -_maxVy: with 0.1, the velocity reaches -0.1 after five ticks and stays there until
            // a blocked step resets it to 0.
            String n=mr.group(1), spd=mr.group(2).trim();
            if (isBuiltin(n)) return Matcher.quoteReplacement(mr.group(0));
            return Matcher.quoteReplacement(
                "{ "+n+"._maxVy=(float)("+spd+"); "+n+"._currVy=0; "+
                "_VJRuntime3D.registerPhysics3D("+n+"); }");
        });
        source = CHANGE_X_3D.matcher(source).replaceAll(mr -> {
            // The new X is tested against every other registered object for which a collide pair
            // exists or both have _collisionEnabled; if it would overlap, _x is left unchanged
            // rather than moved partway. With unit scales, a wall at x=2 and the mover at x=0.5
            // (same y and z), changeX(0.6) gives 1.1, and |1.1-2| = 0.9 < 1 blocks it.
            String n=mr.group(1), dx=mr.group(2).trim();
            if (isBuiltin(n)) return Matcher.quoteReplacement(mr.group(0));
            return Matcher.quoteReplacement(
                "{ float _vjnx="+n+"._x+(float)("+dx+"); "+
                "if(!_VJRuntime3D.wouldOverlap3D("+n+",_vjnx,"+n+"._y,"+n+"._z))"+n+"._x=_vjnx; }");
        });
        // Same check on the Y axis; tickPhysics3D applies the equivalent test to gravity steps.
        source = CHANGE_Y_3D.matcher(source).replaceAll(mr -> {
            String n=mr.group(1), dy=mr.group(2).trim();
            if (isBuiltin(n)) return Matcher.quoteReplacement(mr.group(0));
            return Matcher.quoteReplacement(
                "{ float _vjny="+n+"._y+(float)("+dy+"); "+
                "if(!_VJRuntime3D.wouldOverlap3D("+n+","+n+"._x,_vjny,"+n+"._z))"+n+"._y=_vjny; }");
        });
        // Same check on the Z axis, with the braces again scoping the temporary.
        source = CHANGE_Z_3D.matcher(source).replaceAll(mr -> {
            String n=mr.group(1), dz=mr.group(2).trim();
            if (isBuiltin(n)) return Matcher.quoteReplacement(mr.group(0));
            return Matcher.quoteReplacement(
                "{ float _vjnz="+n+"._z+(float)("+dz+"); "+
                "if(!_VJRuntime3D.wouldOverlap3D("+n+","+n+"._x,"+n+"._y,_vjnz))"+n+"._z=_vjnz; }");
        });
        // Only the receiver is tested with isBuiltin. registerCollision3D stores both "a|b" and
        // "b|a", so wouldOverlap3D finds the pair whichever object moves, and unregistering
        // removes both.
        source = COLAID_3D.matcher(source).replaceAll(mr -> {
            String a=mr.group(1), b=mr.group(2), flag=mr.group(3);
            if (isBuiltin(a)) return Matcher.quoteReplacement(mr.group(0));
            return "true".equals(flag)
                ? Matcher.quoteReplacement("_VJRuntime3D.registerCollision3D("+a+","+b+");")
                : Matcher.quoteReplacement("_VJRuntime3D.unregisterCollision3D("+a+","+b+");");
        });

        return source;
    }

    /**
     * The command text is embedded verbatim inside the Java string literal, so it must not contain
     * a double quote or a backslash escape of its own.
     */
    private static String emit(String cmd) {
        return Matcher.quoteReplacement("_VJRuntime3D.print(\"##VJ_CMD_3D## " + cmd + "\");");
    }

    /** Trasforma: for (tag.nome) { ... } in un for-each sugli oggetti del tag,
     *  con variabile di ciclo chiamata come il tag stesso.
     *  Scorre usando il conteggio di parentesi per gestire i blocchi annidati. */
    private static String processTagForLoops(String source) {
        // Search resumes after the closing brace of the loop just rewritten, so a for (tag.x)
        // header nested inside that body is copied as it stands.
        Matcher m = TAG_FOR_HEADER.matcher(source);
        StringBuilder out = new StringBuilder();
        int last = 0;
        int counter = 0;
        while (m.find(last)) {
            int headerStart = m.start();
            // The header pattern ends with "{", so the match's last character is the opening brace
            // of the body.
            int braceStart = m.end() - 1; // la find termina col primo '{'
            String tagName = m.group(1);

            // Counts every "{" and "}" after the opening one, including any inside string literals
            // or comments, until depth returns to zero at the matching close brace.
            int depth = 1;
            int pos = braceStart + 1;
            while (pos < source.length() && depth > 0) {
                char c = source.charAt(pos);
                if (c == '{') depth++;
                else if (c == '}') depth--;
                if (depth == 0) break;
                pos++;
            }
            // With no matching close brace, the rest of the text from the end of the previous loop
            // is copied unchanged and no later headers are processed.
            if (depth != 0) {
                // testa senza chiusura corrispondente: lascia com'e
                out.append(source, last, source.length());
                return out.toString();
            }
            int closeBrace = pos;

            // The counter makes each temporary name unique within one call, so consecutive tag
            // loops do not redeclare the same variable.
            counter++;
            String tmp = "_tagIter" + counter;
            out.append(source, last, headerStart);
            // Example: for (tag.enemies) { enemies.move(1); } becomes { Tag _tagIter1 = enemies;
            // for (_VJObj3D enemies : _tagIter1.membersSnapshot()) { enemies.move(1); }}. The tag
            // is copied into the temporary, and the loop variable, which reuses the tag's name,
            // shadows the tag field inside the body.
            out.append("{ Tag ").append(tmp).append(" = ").append(tagName).append("; ")
               .append("for (_VJObj3D ").append(tagName).append(" : ").append(tmp)
               .append(".membersSnapshot()) {");
            // Copies the original body together with its closing brace; the brace appended after
            // it closes the wrapping block.
            out.append(source, braceStart + 1, closeBrace + 1);
            out.append("}");

            last = closeBrace + 1;
        }
        // Appends whatever follows the last rewritten loop, or the whole source when no header
        // matched.
        out.append(source.substring(last));
        return out.toString();
    }

    /**
     * Every argument is wrapped in parentheses so that it is evaluated before string
     * concatenation: with x=1 and y=2, "CMD " + x + y gives "CMD 12", while "CMD " + (x + y) gives
     * "CMD 3". With no arguments the result prints only the command name and a trailing space.
     */
    private static String emitDyn(String cmdName, String... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("_VJRuntime3D.print(\"##VJ_CMD_3D## ").append(cmdName).append(" \"");
        for (int i = 0; i < args.length; i++) {
            sb.append(" + (").append(args[i]).append(")");
            if (i < args.length - 1) sb.append(" + \" \"");
        }
        sb.append(");");
        return Matcher.quoteReplacement(sb.toString());
    }

    // ── Classe _VJObj3D: oggetto 3D (trasformazioni, materiali, tag, collisione) ──
    public static String getVJObj3DSource() {
        // Source text of the object class. Its constructor upper-cases the mesh name and registers
        // the object by name, so a later object with the same name replaces the earlier one in
        // that map. move, strafe and lookAt share one convention, yaw 0 facing -Z and yaw 90
        // facing +X: lookAt(5,0,0) from the origin gives atan2(5, -0) = 90 degrees. isColliding
        // treats scales as full box sizes, so unit cubes at x=0 and x=0.9 overlap, since 0.9 <
        // (1+1)/2.
        return
        "public class _VJObj3D {\n" +
        "    public String  _name, _mesh;\n" +
        "    public float   _x=0,_y=0,_z=0;\n" +
        "    public float   _rx=0,_ry=0,_rz=0;\n" +
        "    public float   _sx=1,_sy=1,_sz=1;\n" +
        "    public int     _r=200,_g=200,_b=200;\n" +
        "    public boolean _dirty=false;\n" +
        "    public float   _currVy=0f,_maxVy=-1f;\n" +
        "    public String  _texturePath=null;\n" +
        "    public boolean _billboard=false;\n" +
        "    public String  _animTexPath=null;\n" +
        "    public int     _animFrameW=0,_animFrameH=0,_animTotalFrames=0;\n" +
        "    public float   _animFps=0f;\n" +
        "    public long    _animStartTime=0L;\n" +
        "    // ── Materiali extra ──────────────────────────────────────────────────\n" +
        "    public float   _opacity=1f;\n" +
        "    public boolean _visible=true;\n" +
        "    public boolean _wireframe=false;\n" +
        "    public boolean _doubleSide=false;\n" +
        "    public boolean _glow=false;\n" +
        "    public int     _glowR=255,_glowG=255,_glowB=255;\n" +
        "    public int     _renderOrder=0;\n" +
        "    // ── Tag / Layer ──────────────────────────────────────────────────────\n" +
        "    public String  _tagName=null;\n" +
        "    public String  _layer=\"DEFAULT\";\n" +
        "    // ── Collisione ───────────────────────────────────────────────────────\n" +
        "    public boolean _collisionEnabled=false;\n" +
        "\n" +
        "    public _VJObj3D(String name,String mesh){_name=name;_mesh=mesh.toUpperCase();_VJRuntime3D.registerObject3D(this);}\n" +
        "    public float getX(){return _x;}\n" +
        "    public float getY(){return _y;}\n" +
        "    public float getZ(){return _z;}\n" +
        "    public Vector3 getPos(){return new Vector3(_x,_y,_z);}\n" +
        "    public Vector3 getRotation(){return new Vector3(_rx,_ry,_rz);}\n" +
        "    public Vector3 getScale(){return new Vector3(_sx,_sy,_sz);}\n" +
        "    public void setPos(float x,float y,float z)        {_x=x;_y=y;_z=z;_dirty=true;}\n" +
        "    public void setRotation(float rx,float ry,float rz){_rx=rx;_ry=ry;_rz=rz;_dirty=true;}\n" +
        "    public void setScale(float sx,float sy,float sz)   {_sx=sx;_sy=sy;_sz=sz;_dirty=true;}\n" +
        "    public void setColor(int r,int g,int b)             {_r=r;_g=g;_b=b;_dirty=true;}\n" +
        "    public int[] getColor(){return new int[]{_r,_g,_b};}\n" +
        "    public void setTexture(String path)                 {_texturePath=path;_dirty=true;}\n" +
        "    public void clearTexture()                          {_texturePath=null;_dirty=true;}\n" +
        "    public void setBillboard(boolean b)                 {_billboard=b;_dirty=true;}\n" +
        "    public void reDraw(){_VJRuntime3D.drawObj(this);_dirty=false;}\n" +
        "    public void move(float speed){\n" +
        "        double mr=Math.toRadians(_ry),mp=Math.toRadians(_rx);\n" +
        "        _x+=(float)(Math.cos(mp)*Math.sin(mr)*speed);\n" +
        "        _y+=(float)(Math.sin(mp)*speed);\n" +
        "        _z+=(float)(-Math.cos(mp)*Math.cos(mr)*speed);\n" +
        "        _dirty=true;\n" +
        "    }\n" +
        "    public String toString(){return _name+\"[\"+_mesh+\"]\";}\n" +
        "\n" +
        "    // ── Materiali: opacità/visibilità/wireframe/glow/render order ─────\n" +
        "    public void  setOpacity(float o){_opacity=Math.max(0f,Math.min(1f,o));_dirty=true;}\n" +
        "    public float getOpacity(){return _opacity;}\n" +
        "    public void  setAlpha(float a){setOpacity(a);}\n" +
        "    public void  setVisible(boolean v){_visible=v;_dirty=true;}\n" +
        "    public boolean isVisible(){return _visible;}\n" +
        "    public void  hide(){setVisible(false);}\n" +
        "    public void  show(){setVisible(true);}\n" +
        "    public void  setWireframe(boolean w){_wireframe=w;_dirty=true;}\n" +
        "    public boolean isWireframe(){return _wireframe;}\n" +
        "    public void  setDoubleSide(boolean d){_doubleSide=d;_dirty=true;}\n" +
        "    public void  setGlow(boolean g){_glow=g;_dirty=true;}\n" +
        "    public void  setGlowColor(int r,int g,int b){_glowR=r;_glowG=g;_glowB=b;_dirty=true;}\n" +
        "    public void  setRenderOrder(int order){_renderOrder=order;_dirty=true;}\n" +
        "\n" +
        "    // ── Trasformazioni extra ─────────────────────────────────────────\n" +
        "    public void rotate(float dx,float dy,float dz)   {_rx+=dx;_ry+=dy;_rz+=dz;_dirty=true;}\n" +
        "    public void translate(float dx,float dy,float dz){_x+=dx;_y+=dy;_z+=dz;_dirty=true;}\n" +
        "    public void lookAt(_VJObj3D target){ if(target!=null) lookAt(target._x,target._y,target._z); }\n" +
        "    public void lookAt(float tx,float ty,float tz){\n" +
        "        float dx=tx-_x, dy=ty-_y, dz=tz-_z;\n" +
        "        float horiz=(float)Math.sqrt(dx*dx+dz*dz);\n" +
        "        _ry=(float)Math.toDegrees(Math.atan2(dx,-dz));\n" +
        "        _rx=(float)Math.toDegrees(Math.atan2(dy,horiz));\n" +
        "        _dirty=true;\n" +
        "    }\n" +
        "    public void resetRotation(){_rx=0;_ry=0;_rz=0;_dirty=true;}\n" +
        "    public void resetScale()   {_sx=1;_sy=1;_sz=1;_dirty=true;}\n" +
        "    public void resetPosition(){_x=0;_y=0;_z=0;_dirty=true;}\n" +
        "\n" +
        "    // ── Direzione (spostamenti relativi all'orientamento) ─────────────\n" +
        "    public void forward(float speed) { move(speed); }\n" +
        "    public void backward(float speed){ move(-speed); }\n" +
        "    public void left(float speed) { strafe(-speed); }\n" +
        "    public void right(float speed){ strafe(speed); }\n" +
        "    private void strafe(float speed){\n" +
        "        double mr=Math.toRadians(_ry+90);\n" +
        "        _x+=(float)(Math.sin(mr)*speed);\n" +
        "        _z+=(float)(-Math.cos(mr)*speed);\n" +
        "        _dirty=true;\n" +
        "    }\n" +
        "    public void up(float speed)  {_y+=speed;_dirty=true;}\n" +
        "    public void down(float speed){_y-=speed;_dirty=true;}\n" +
        "\n" +
        "    // ── Distanza ────────────────────────────────────────────────────\n" +
        "    public float distance(_VJObj3D other){ return other==null?-1f:distance(other._x,other._y,other._z); }\n" +
        "    public float distance(float tx,float ty,float tz){\n" +
        "        float dx=tx-_x, dy=ty-_y, dz=tz-_z;\n" +
        "        return (float)Math.sqrt(dx*dx+dy*dy+dz*dz);\n" +
        "    }\n" +
        "\n" +
        "    // ── Tag ──────────────────────────────────────────────────────────\n" +
        "    public void setTag(Tag t){\n" +
        "        if(_tagName!=null) _VJRuntime3D.removeFromTag(_tagName,this);\n" +
        "        _tagName = (t!=null) ? t.getName() : null;\n" +
        "        if(_tagName!=null) _VJRuntime3D.addToTag(_tagName,this);\n" +
        "    }\n" +
        "    public String  getTag(){return _tagName;}\n" +
        "    public boolean hasTag(Tag t){return t!=null && t.getName().equals(_tagName);}\n" +
        "    public void clearTag() { if(_tagName!=null) _VJRuntime3D.removeFromTag(_tagName,this); _tagName=null; }\n" +
        "    public void removeTag(){ clearTag(); }\n" +
        "\n" +
        "    // ── Layer ────────────────────────────────────────────────────────\n" +
        "    public void   setLayer(String l){_layer=l;_dirty=true;}\n" +
        "    public void   setLayer(int l)   {_layer=String.valueOf(l);_dirty=true;}\n" +
        "    public String getLayer(){return _layer;}\n" +
        "\n" +
        "    // ── Collisione ───────────────────────────────────────────────────\n" +
        "    public void setCollision(boolean b){_collisionEnabled=b;}\n" +
        "    public void setCollision(_VJObj3D other){ _VJRuntime3D.registerCollision3D(this,other); }\n" +
        "    public void setCollision(Tag t){\n" +
        "        if(t==null) return;\n" +
        "        for(_VJObj3D o : _VJRuntime3D.tagMembers(t.getName())) if(o!=this) _VJRuntime3D.registerCollision3D(this,o);\n" +
        "    }\n" +
        "    public boolean isCollision(){return _collisionEnabled;}\n" +
        "    public boolean isColliding(_VJObj3D other){\n" +
        "        if(other==null) return false;\n" +
        "        float hx=(_sx+other._sx)/2f, hy=(_sy+other._sy)/2f, hz=(_sz+other._sz)/2f;\n" +
        "        return Math.abs(_x-other._x)<hx && Math.abs(_y-other._y)<hy && Math.abs(_z-other._z)<hz;\n" +
        "    }\n" +
        "}\n";
    }

    // ── Classe Vector3: tripla di float (x, y, z) ────────────────────
    public static String getVector3Source() {
        // Source text of a mutable float triple; getPos, getRotation and getScale in _VJObj3D each
        // return a new one, so changing it does not move the object.
        return
        "public class Vector3 {\n" +
        "    public float x,y,z;\n" +
        "    public Vector3(float x,float y,float z){this.x=x;this.y=y;this.z=z;}\n" +
        "    public String toString(){return \"(\"+x+\", \"+y+\", \"+z+\")\";}\n" +
        "}\n";
    }

    // ── Classe Tag: insieme nominato di _VJObj3D ──────────────────────
    public static String getTagSource() {
        // Source text of the tag class. A Tag holds only its name, and membership lives in the
        // runtime registry under that name, so two Tags with the same name share members. get
        // returns null for an index out of range, and membersSnapshot copies the list so that a
        // loop body can change membership without altering the iteration.
        return
        "public class Tag {\n" +
        "    private final String _name;\n" +
        "    public Tag(String name){ _name=name; }\n" +
        "    public String getName(){return _name;}\n" +
        "    public int size(){ return _VJRuntime3D.tagMembers(_name).size(); }\n" +
        "    public _VJObj3D get(int i){\n" +
        "        java.util.List<_VJObj3D> l=_VJRuntime3D.tagMembers(_name);\n" +
        "        return (i>=0 && i<l.size()) ? l.get(i) : null;\n" +
        "    }\n" +
        "    public java.util.List<_VJObj3D> membersSnapshot(){\n" +
        "        return new java.util.ArrayList<>(_VJRuntime3D.tagMembers(_name));\n" +
        "    }\n" +
        "    public String toString(){return \"Tag[\"+_name+\"]\";}\n" +
        "}\n";
    }

    // ── Classe runtime _VJRuntime3D ──────────────────────────────────
    public static String getVJRuntime3DSource() {
        // Runtime source: its static block replaces System.out with a 32 KB buffered stream, so
        // commands go out only when the update loop calls _flush. start runs onStart callbacks on
        // one daemon thread and, on another, loops through physics, onUpdate and flush, sleeping
        // what remains of 16 ms; it then reads standard input on the calling thread until the
        // stream ends. A KEYSTATE event lists the keys held down, so known keys missing from it
        // are marked released. drawObj percent-encodes "%" and spaces in the texture path and
        // replaces spaces in the layer with "_", so its fields stay space-separated.
        return
        "import java.io.*;\n" +
        "import java.util.concurrent.*;\n" +
        "import java.util.concurrent.atomic.*;\n" +
        "import java.util.*;\n\n" +
        "public class _VJRuntime3D {\n" +
        "    // Diagnostica input: stampa ogni KEY_DOWN/KEY_UP ricevuto dal processo di\n" +
        "    // gioco (lato figlio) con timestamp, da confrontare con i log [VJ3D-INPUT]\n" +
        "    // stampati dall'IDE (lato Program Frame) per capire se un tasto si perde\n" +
        "    // o arriva in ritardo/duplicato tra i due processi. Metti a false per\n" +
        "    // silenziare una volta risolto il problema.\n" +
        "    public static volatile boolean _DEBUG_INPUT = false;\n" +
        "    private static final PrintStream _out;\n" +
        "    static{\n" +
        "        _out=new PrintStream(new BufferedOutputStream(System.out,32768),false);\n" +
        "        System.setOut(_out);\n" +
        "    }\n" +
        "    public static void print(String s){_out.println(s);}\n" +
        "    public static void _flush()       {_out.flush();}\n\n" +
        "    // Protocollo: SCENE3D_DRAW name mesh r g b x y z sx sy sz rx ry rz tex billboard\n" +
        "    //             opacity wireframe doubleside glow glowR glowG glowB renderOrder visible layer\n" +
        "    public static void drawObj(_VJObj3D o){\n" +
        "        if(o==null)return;\n" +
        "        String tex = (o._texturePath!=null && !o._texturePath.isEmpty()) ? o._texturePath.replace(\"%\",\"%25\").replace(\" \",\"%20\") : \"NONE\";\n" +
        "        int bb  = o._billboard  ? 1 : 0;\n" +
        "        int wf  = o._wireframe  ? 1 : 0;\n" +
        "        int ds  = o._doubleSide ? 1 : 0;\n" +
        "        int gl  = o._glow       ? 1 : 0;\n" +
        "        int vis = o._visible    ? 1 : 0;\n" +
        "        String layer = (o._layer==null || o._layer.isEmpty()) ? \"DEFAULT\" : o._layer.replace(' ','_');\n" +
        "        print(\"##VJ_CMD_3D## SCENE3D_DRAW \" + o._name + \" \" + o._mesh + \" \"\n" +
        "            + o._r + \" \" + o._g + \" \" + o._b + \" \"\n" +
        "            + o._x + \" \" + o._y + \" \" + o._z + \" \"\n" +
        "            + o._sx + \" \" + o._sy + \" \" + o._sz + \" \"\n" +
        "            + o._rx + \" \" + o._ry + \" \" + o._rz + \" \"\n" +
        "            + tex + \" \" + bb + \" \"\n" +
        "            + o._opacity + \" \" + wf + \" \" + ds + \" \" + gl + \" \"\n" +
        "            + o._glowR + \" \" + o._glowG + \" \" + o._glowB + \" \"\n" +
        "            + o._renderOrder + \" \" + vis + \" \" + layer);\n" +
        "    }\n\n" +
        "    public static void removeObj(String name){ print(\"##VJ_CMD_3D## SCENE3D_REMOVE \"+name); }\n" +
        "    public static void enablePhysics(String name, float mass){ print(\"##VJ_CMD_3D## PHYSICS3D_ENABLE \"+name+\" \"+mass); }\n" +
        "    public static void disablePhysics(String name){ print(\"##VJ_CMD_3D## PHYSICS3D_DISABLE \"+name); }\n\n" +
        "    // ── Registro Tag (gruppi di oggetti) ────────────────────────────\n" +
        "    private static final ConcurrentHashMap<String,CopyOnWriteArrayList<_VJObj3D>> _tagRegistry=new ConcurrentHashMap<>();\n" +
        "    public static void addToTag(String tagName,_VJObj3D o){\n" +
        "        if(tagName==null||o==null) return;\n" +
        "        CopyOnWriteArrayList<_VJObj3D> l=_tagRegistry.computeIfAbsent(tagName,k->new CopyOnWriteArrayList<>());\n" +
        "        if(!l.contains(o)) l.add(o);\n" +
        "    }\n" +
        "    public static void removeFromTag(String tagName,_VJObj3D o){\n" +
        "        if(tagName==null||o==null) return;\n" +
        "        CopyOnWriteArrayList<_VJObj3D> l=_tagRegistry.get(tagName);\n" +
        "        if(l!=null) l.remove(o);\n" +
        "    }\n" +
        "    public static java.util.List<_VJObj3D> tagMembers(String tagName){\n" +
        "        CopyOnWriteArrayList<_VJObj3D> l=_tagRegistry.get(tagName);\n" +
        "        return l!=null ? l : java.util.Collections.emptyList();\n" +
        "    }\n\n" +
        "    // ── Registro oggetti / fisica semplice lato-script (gravità + AABB) ──\n" +
        "    // Non sostituisce Minie/Bullet (fisica 'vera' lato motore): questa è la\n" +
        "    // fisica leggera usata da .setVY()/.changeX()/.canColaid(), analoga a\n" +
        "    // quella del runtime 2D.\n" +
        "    private static final ConcurrentHashMap<String,_VJObj3D> _objRegistry=new ConcurrentHashMap<>();\n" +
        "    private static final java.util.List<_VJObj3D> _physicsObjects=new CopyOnWriteArrayList<>();\n" +
        "    private static final java.util.Set<String> _collidePairs=ConcurrentHashMap.newKeySet();\n\n" +
        "    public static void registerObject3D(_VJObj3D o){ _objRegistry.put(o._name,o); }\n" +
        "    public static void registerPhysics3D(_VJObj3D o){ if(!_physicsObjects.contains(o)) _physicsObjects.add(o); }\n" +
        "    public static void registerCollision3D(_VJObj3D a,_VJObj3D b){\n" +
        "        if(a==null||b==null) return;\n" +
        "        _collidePairs.add(a._name+\"|\"+b._name); _collidePairs.add(b._name+\"|\"+a._name);\n" +
        "    }\n" +
        "    public static void unregisterCollision3D(_VJObj3D a,_VJObj3D b){\n" +
        "        if(a==null||b==null) return;\n" +
        "        _collidePairs.remove(a._name+\"|\"+b._name); _collidePairs.remove(b._name+\"|\"+a._name);\n" +
        "    }\n" +
        "    /** true se spostare 'moving' in (nx,ny,nz) lo farebbe sovrapporre a un\n" +
        "     *  oggetto con cui la collisione è stata abilitata via canColaid(...,true). */\n" +
        "    public static boolean wouldOverlap3D(_VJObj3D moving,float nx,float ny,float nz){\n" +
        "        if(moving==null) return false;\n" +
        "        for(_VJObj3D other: _objRegistry.values()){\n" +
        "            if(other==moving) continue;\n" +
        "            boolean pairEnabled = _collidePairs.contains(moving._name+\"|\"+other._name);\n" +
        "            boolean mutualSolid = moving._collisionEnabled && other._collisionEnabled;\n" +
        "            if(!pairEnabled && !mutualSolid) continue;\n" +
        "            float hx=(moving._sx+other._sx)/2f, hy=(moving._sy+other._sy)/2f, hz=(moving._sz+other._sz)/2f;\n" +
        "            if(Math.abs(nx-other._x)<hx && Math.abs(ny-other._y)<hy && Math.abs(nz-other._z)<hz) return true;\n" +
        "        }\n" +
        "        return false;\n" +
        "    }\n" +
        "    private static void tickPhysics3D(){\n" +
        "        for(_VJObj3D o: _physicsObjects){\n" +
        "            if(o._maxVy<0) continue; // setVY() non chiamato per questo oggetto\n" +
        "            o._currVy=Math.max(o._currVy-0.02f,-o._maxVy);\n" +
        "            float ny=o._y+o._currVy;\n" +
        "            if(!wouldOverlap3D(o,o._x,ny,o._z)){ o._y=ny; o._dirty=true; } else o._currVy=0;\n" +
        "        }\n" +
        "    }\n\n" +
        "    private static final ConcurrentHashMap<String,Boolean> _keys=new ConcurrentHashMap<>();\n" +
        "    private static volatile boolean _mLeft,_mRight,_mMiddle;\n" +
        "    public  static volatile int     mouseX,mouseY;\n" +
        "    private static final AtomicInteger _mouseDX=new AtomicInteger(0);\n" +
        "    private static final AtomicInteger _mouseDY=new AtomicInteger(0);\n" +
        "    private static final CopyOnWriteArrayList<Runnable> _onUpdateList=new CopyOnWriteArrayList<>();\n" +
        "    private static final CopyOnWriteArrayList<Runnable> _onClickList=new CopyOnWriteArrayList<>();\n" +
        "    private static final CopyOnWriteArrayList<Runnable> _onMouseMoveList=new CopyOnWriteArrayList<>();\n" +
        "    private static final CopyOnWriteArrayList<Runnable> _onStartList=new CopyOnWriteArrayList<>();\n" +
        "    private static final CopyOnWriteArrayList<java.util.function.Consumer<String>> _onKeyPressList=new CopyOnWriteArrayList<>();\n" +
        "    private static void _fireOnUpdate()    { for (Runnable r : _onUpdateList) try { r.run(); } catch (Exception ignored) {} }\n" +
        "    private static void _fireOnClick()     { for (Runnable r : _onClickList) try { r.run(); } catch (Exception ignored) {} }\n" +
        "    private static void _fireOnMouseMove() { for (Runnable r : _onMouseMoveList) try { r.run(); } catch (Exception ignored) {} }\n" +
        "    private static void _fireOnKeyPress(String k) { for (java.util.function.Consumer<String> c : _onKeyPressList) try { c.accept(k); } catch (Exception ignored) {} }\n" +
        "    private static volatile long    _upsTimer=System.currentTimeMillis();\n" +
        "    private static volatile int     _upsVal=0;\n" +
        "    private static final AtomicLong _upsTick=new AtomicLong(0);\n\n" +
        "    public static void registerOnUpdate(Runnable r)   {_onUpdateList.add(r);}\n" +
        "    public static void registerOnClick(Runnable r)    {_onClickList.add(r);}\n" +
        "    public static void registerOnMouseMove(Runnable r){_onMouseMoveList.add(r);}\n" +
        "    public static void registerOnStart(Runnable r)    {_onStartList.add(r);}\n" +
        "    public static void registerOnKeyPress(java.util.function.Consumer<String> c){_onKeyPressList.add(c);}\n" +
        "    public static boolean isKeyDown(String k){\n" +
        "        boolean v=Boolean.TRUE.equals(_keys.get(k.toUpperCase()));\n" +
        "        if(_DEBUG_INPUT){\n" +
        "            Boolean prev=_dbgLastQuery.put(k.toUpperCase(),v);\n" +
        "            if(prev==null || prev.booleanValue()!=v){\n" +
        "                System.out.println(\"[VJ3D-CHILD-QUERY] \"+System.currentTimeMillis()+\" isKeyDown(\\\"\"+k.toUpperCase()+\"\\\") -> \"+v);\n" +
        "            }\n" +
        "        }\n" +
        "        return v;\n" +
        "    }\n" +
        "    private static final ConcurrentHashMap<String,Boolean> _dbgLastQuery=new ConcurrentHashMap<>();\n" +
        "    public static boolean isMouseDown(String b){return switch(b.toUpperCase()){case\"LEFT\"->_mLeft;case\"RIGHT\"->_mRight;case\"MIDDLE\"->_mMiddle;default->false;};}\n" +
        "    public static int getUPS(){return _upsVal;}\n" +
        "    /** Delta X del mouse accumulato dall'ultima chiamata (poi azzerato). */\n" +
        "    public static int consumeMouseDX(){ return _mouseDX.getAndSet(0); }\n" +
        "    /** Delta Y del mouse accumulato dall'ultima chiamata (poi azzerato). */\n" +
        "    public static int consumeMouseDY(){ return _mouseDY.getAndSet(0); }\n\n" +
        "    public static void start(){\n" +
        "        Thread st=new Thread(()->{\n" +
        "            for(Runnable r:_onStartList){ try{r.run();}catch(Exception ignored){} }\n" +
        "        },\"VJ3D-OnStart\");\n" +
        "        st.setDaemon(true); st.start();\n" +
        "        Thread ut=new Thread(()->{\n" +
        "            long _dbgHeartbeat=System.currentTimeMillis();\n" +
        "            while(!Thread.currentThread().isInterrupted()){\n" +
        "                try{\n" +
        "                    long t0=System.nanoTime();\n" +
        "                    tickPhysics3D();\n" +
        "                    _fireOnUpdate();\n" +
        "                    _flush();\n" +
        "                    _upsTick.incrementAndGet();\n" +
        "                    long now=System.currentTimeMillis();\n" +
        "                    if(now-_upsTimer>=1000){_upsVal=(int)_upsTick.getAndSet(0);_upsTimer=now;}\n" +
        "                    if(_DEBUG_INPUT && now-_dbgHeartbeat>=500){\n" +
        "                        _dbgHeartbeat=now;\n" +
        "                        java.util.List<String> down=new java.util.ArrayList<>();\n" +
        "                        for(Map.Entry<String,Boolean> en:_keys.entrySet()) if(Boolean.TRUE.equals(en.getValue())) down.add(en.getKey());\n" +
        "                        System.out.println(\"[VJ3D-CHILD-HEARTBEAT] \"+now+\" tasti attualmente 'giu' secondo _keys: \"+down);\n" +
        "                    }\n" +
        "                    long elapsed=(System.nanoTime()-t0)/1_000_000L;\n" +
        "                    long sleep=16L-elapsed;if(sleep>0)Thread.sleep(sleep);\n" +
        "                }catch(InterruptedException e){break;}catch(Exception ignored){}\n" +
        "            }\n" +
        "        },\"VJ3D-Update\");\n" +
        "        ut.setDaemon(true);ut.start();\n" +
        "        try{\n" +
        "            BufferedReader br=new BufferedReader(new InputStreamReader(System.in),4096);\n" +
        "            String line;\n" +
        "            while((line=br.readLine())!=null){\n" +
        "                if(!line.startsWith(\"##VJ_EVENT##\"))continue;\n" +
        "                String ev=line.substring(12).trim();\n" +
        "                String[] p=ev.split(\" \");if(p.length==0)continue;\n" +
        "                try{\n" +
        "                    switch(p[0]){\n" +
        "                        case\"KEY_DOWN\"->{if(p.length>1){_keys.put(p[1].toUpperCase(),true);_fireOnKeyPress(p[1].toUpperCase());if(_DEBUG_INPUT)System.out.println(\"[VJ3D-CHILD] \"+System.currentTimeMillis()+\" KEY_DOWN \"+p[1].toUpperCase()+(p.length>2?\" \"+p[2]:\"\"));}}\n" +
        "                        case\"KEY_UP\"->{if(p.length>1){_keys.put(p[1].toUpperCase(),false);if(_DEBUG_INPUT)System.out.println(\"[VJ3D-CHILD] \"+System.currentTimeMillis()+\" KEY_UP \"+p[1].toUpperCase()+(p.length>2?\" \"+p[2]:\"\"));}}\n" +
        "                        case\"MOUSE_MOVE\"->{if(p.length>2){mouseX=Integer.parseInt(p[1]);mouseY=Integer.parseInt(p[2]);}_fireOnMouseMove();}\n" +
        "                        case\"MOUSE_DELTA\"->{if(p.length>2){_mouseDX.addAndGet(Integer.parseInt(p[1]));_mouseDY.addAndGet(Integer.parseInt(p[2]));}}\n" +
        "                        case\"CLICK\"->{if(p.length>1){if(p[1].equals(\"LEFT\"))_mLeft=true;if(p[1].equals(\"RIGHT\"))_mRight=true;if(p[1].equals(\"MIDDLE\"))_mMiddle=true;}_fireOnClick();}\n" +
        "                        case\"CLICK_UP\"->{if(p.length>1){if(p[1].equals(\"LEFT\"))_mLeft=false;if(p[1].equals(\"RIGHT\"))_mRight=false;if(p[1].equals(\"MIDDLE\"))_mMiddle=false;}}\n" +
        "                        case\"KEYSTATE\"->{\n" +
        "                            java.util.Set<String> down=new java.util.HashSet<>();\n" +
        "                            for(int _i=1;_i<p.length;_i++) down.add(p[_i].toUpperCase());\n" +
        "                            for(java.util.Map.Entry<String,Boolean> _en:_keys.entrySet()){\n" +
        "                                boolean _shouldBeDown=down.contains(_en.getKey());\n" +
        "                                if(_en.getValue()!=null && _en.getValue()!=_shouldBeDown){\n" +
        "                                    _keys.put(_en.getKey(),_shouldBeDown);if(_shouldBeDown)_fireOnKeyPress(_en.getKey());\n" +
        "                                    if(_DEBUG_INPUT)System.out.println(\"[VJ3D-CHILD-RESYNC] \"+System.currentTimeMillis()+\" \"+_en.getKey()+\" corretto a \"+_shouldBeDown+\" da istantanea KEYSTATE (delta perso)\");\n" +
        "                                }\n" +
        "                            }\n" +
        "                            for(String _k:down){\n" +
        "                                if(!Boolean.TRUE.equals(_keys.get(_k))){ _keys.put(_k,true);_fireOnKeyPress(_k);}\n" +
        "                            }\n" +
        "                        }\n" +
        "                    }\n" +
        "                }catch(Exception ignored){}\n" +
        "            }\n" +
        "        }catch(IOException ignored){}\n" +
        "    }\n" +
        "}\n";
    }
}
