/*
 * Rewrites VJava source text into compilable Java through a fixed chain of regex and
 * brace-scanning passes driven by process, each taking the whole source string and returning a new
 * one. Order matters: after an optional input-reader call is spliced into main, case blocks and
 * @event annotations are expanded first, shared rewrites such as wait, bare keys, sleep and exit
 * follow, a block of 2D-only passes (declarations, imports, clone calls, Scene commands) is
 * skipped when the source mentions VJObject3D, and most IS.* forms are rewritten last. Many
 * rewrites emit calls into _VJRuntime or _VJRuntime3D, and most Scene operations become ##VJ_CMD##
 * text lines passed to _VJRuntime.print. The only state kept between calls is a per-thread flag
 * recording whether System.stop(ON_EXIT) was seen. The color tables are filled once in static
 * initializers and read by the chat, background and drawOBJ passes.
 */
package project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Preprocesses VJava source.
 * Transforms VJava-specific syntax into plain Java.
 */
public class SourcePreprocessor {

    /**
     * Per-thread flag set when a 2D source contained System.stop(ON_EXIT); being thread-local, two
     * threads preprocessing at once each see only their own result.
     */
    private static final ThreadLocal<Boolean> HAD_STOP = ThreadLocal.withInitial(() -> false);

    /**
     * Reports the flag left by the most recent process call on the calling thread; it is false
     * before any call, and process resets it at the start of every run.
     */
    public static boolean lastHadStopOnExit() { return HAD_STOP.get(); }

    /**
     * Passes rewrite the string one after another, so each later pattern sees the output of the
     * earlier ones; moving a pass can change which text it matches. is3D is decided once from the
     * raw text and selects both the key runtime and whether the 2D-only block runs, while
     * projectRoot only feeds the absolute .vj paths.
     */
    public static String process(String source, String projectRoot) {
        // Reset first so a flag from an earlier call on this thread never leaks into this result.
        HAD_STOP.set(false);
        // Skip _startInputReader for 3D projects: there _VJRuntime3D.start() reads stdin
        boolean is3D = source.contains("VJObject3D");
        // Only the exact text with that spacing and parameter name is replaced; a main declared
        // any other way gets no input-reader call, and String.replace changes every occurrence.
        if (!is3D && !source.contains("_VJRuntime3D")) {
            source = source.replace(
                "public static void main(String[] args) {",
                "public static void main(String[] args) { _VJRuntime._startInputReader();"
            );
        }

        // Runs before any IS.* rewrite, so the generated if conditions still read IS.cond at this
        // point and are converted by processIS at the end.
        source = processCaseBlocks(source);
        // The header processEvents adds goes directly after main's opening brace, ahead of the
        // _startInputReader call spliced in above.
        source = processEvents(source);
        source = processGetUPS(source);        // get.updatesPerS → _VJRuntime.getUPS()
        source = processGetMousePos(source);   // get.mousePos → _VJRuntime.getMousePos()
        source = processIsTouchingMouse(source);
        source = processSceneSetPosLower(source);
        source = processObjGetX(source);
        source = processObjGetY(source);
        // Call sites are numbered in document order, starting at 0 on each call of process.
        source = processVJWait(source);        // VJ.wait(N) → waitGate per site
        source = processMathUtils(source);     // bare random/clamp/lerp → _VJRuntime.*
        // A VJava System.print( call becomes System.out.println(, so every print ends with a line
        // break; the argument list is left untouched.
        source = SYSTEM_PRINT.matcher(source).replaceAll("System.out.println(");
        // Bare keys use the runtime chosen by is3D alone.
        String keyRuntime = is3D ? "_VJRuntime3D" : "_VJRuntime";
        // The (?<!\.) lookbehind leaves IS.KEY_X to processIS. Here a bare KEY_A in code (not
        // in a string or comment) becomes isKeyDown("A") on the 2D or 3D runtime.
        char[] keyMask = JVLPreprocessor.maskNonCode(source);
        // Indexing the mask with mr.start() works because replaceAll reports positions in the same
        // unmodified string the mask was built from; a match whose first mask character is not K
        // is returned unchanged.
        source = BARE_KEY.matcher(source).replaceAll(mr -> keyMask[mr.start()] != 'K' ? mr.group()
            : keyRuntime + ".isKeyDown(\"" + mr.group(1) + "\")");
        // Must precede the SLEEP rewrite: inside statement blocks processMethodSleep emits
        // System.sleep(...) calls, which the SLEEP pass then turns into Thread.sleep with
        // interrupt handling.
        source = processMethodSleep(source);
        // The suffix is lowercased and quoted, so EFFECT.PLAY_Boom becomes the string literal
        // "boom".
        source = EFFECT_PLAY.matcher(source).replaceAll(mr -> "\"" + mr.group(1).toLowerCase() + "\"");
        source = processColorNew(source);
        source = processChatColors(source);
        // The catch restores the interrupt status instead of dropping it, so code after the sleep
        // can still see that the thread was interrupted.
        source = SLEEP.matcher(source).replaceAll("try { Thread.sleep($1); } catch (InterruptedException _vjEx) { Thread.currentThread().interrupt(); }");

        // The pattern is searched once to pick the branch; in the 3D branch the call is removed
        // and the flag stays false.
        if (STOP_ON_EXIT.matcher(source).find()) {
            if (!is3D) {
                HAD_STOP.set(true);
                // The 2D form becomes a shutdown hook that prints the marker line when the JVM
                // exits; each occurrence gets its own hook.
                source = STOP_ON_EXIT.matcher(source).replaceAll(Matcher.quoteReplacement(
                    "Runtime.getRuntime().addShutdownHook(new Thread(() -> java.lang.System.out.println(\"##VJ_STOP_ON_EXIT##\")));"));
            } else {
                source = STOP_ON_EXIT.matcher(source).replaceAll("");
            }
        }

        // Every System.exit(...); gets the fully qualified java.lang.System, with an empty
        // argument list defaulting to 0: System.exit(); becomes java.lang.System.exit(0); while
        // System.exit(2); keeps 2.
        source = SYSTEM_EXIT.matcher(source).replaceAll(mr -> {
            String code = mr.group(1).trim();
            String exitCode = code.isEmpty() ? "0" : code;
            return Matcher.quoteReplacement("java.lang.System.exit(" + exitCode + ");");
        });

        // Everything in this block is skipped for 3D sources, so tag, UI and VJObject
        // declarations, imports, clone calls and Scene commands stay as written there.
        if (!is3D) {
            source = processTagDecls(source, projectRoot);
            source = processUiDecls(source);
            source = processVJObjects(source, projectRoot);
            source = processObjSetRotation(source);
            source = processObjLookAtMouse(source);
            source = processObjMove(source);
            source = processCloneCalls(source);
            source = processCloneGetAmount(source); // getAmount before getClone
            // Must run before processVjImports, because VJ_IMPORT also matches resouse.txtfield.X
            // style lines and would turn them into VJObject fields.
            source = processUiImports(source, projectRoot);  // import: resouse.txtfield.X; etc.
            source = processVjImports(source, projectRoot);  // import: project.VectorMan;
            source = processCloneGet(source);
            source = processCloneSetSpeed(source);
            source = processCloneIsOnScreen(source);
            source = processCloneKill(source);
            // Scene.clearP(); is turned straight into its command text here; SCENE_CLEAR needs the
            // ( right after clear, so the two patterns never match the same call.
            source = SCENE_CLEARP.matcher(source).replaceAll(Matcher.quoteReplacement("_VJRuntime.print(\"##VJ_CMD## SCENE_CLEAR_P\");"));
            source = processSceneClear(source);
            source = processSceneBg(source);
            source = processSceneSetPos(source);
            source = processScenePrint(source);
            source = processSceneDraw(source);
            source = processSceneDrawOBJ(source);
        }
        // Runs on 2D and 3D sources alike; processIS itself limits the fullscreen, screen size,
        // distance and touching rewrites to 2D.
        source = processIS(source, is3D);
        return source;
    }

    // ── tag decl: tag name; → private static VJObject name = new VJObject(abspath, "name"); ──
    private static final Pattern TAG_DECL = Pattern.compile("(?:(?:private|public|protected)\\s+|(?<=\\s))tag\\s+(\\w+)\\s*;", Pattern.MULTILINE);

    /**
     * Every tag name maps to <root>/resources/vj/<name>.vj whatever modifier was written; tag
     * enemy; with root C:\game yields private static VJObject enemy = new
     * VJObject("C:/game/resources/vj/enemy.vj", "enemy");.
     */
    private static String processTagDecls(String source, String projectRoot) {
        StringBuffer sb = new StringBuffer();
        Matcher m = TAG_DECL.matcher(source);
        while (m.find()) {
            String varName = m.group(1).trim();
            // Backslashes become forward slashes so a Windows root does not put escape sequences
            // into the generated string literal.
            String absPath = projectRoot.replace("\\", "/") + "/resources/vj/" + varName + ".vj";
            String replacement = "private static VJObject " + varName +
                " = new VJObject(\"" + absPath + "\", \"" + varName + "\");";
            // quoteReplacement keeps any $ or backslash in the built text from being read as a
            // group reference by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ── UI decl: txtfield name; → private [static] UiTextField name = new UiTextField("name"); ──
    private static final Pattern UI_DECL = Pattern.compile(
        "(?:private|public|protected|static)(?:\\s+(?:private|public|protected|static))*\\s+(txtfield|txt|button|pannel)\\s+(\\w+)\\s*;", Pattern.MULTILINE);

    /**
     * Maps each VJava UI keyword to its generated class; every keyword that UI_DECL and UI_IMPORT
     * can capture has an entry, so the lookups below never return null.
     */
    private static final Map<String,String> UI_TYPE_CLASS = new LinkedHashMap<>();
    static {
        UI_TYPE_CLASS.put("txtfield", "UiTextField");
        UI_TYPE_CLASS.put("txt",      "UiText");
        UI_TYPE_CLASS.put("button",   "UiButton");
        UI_TYPE_CLASS.put("pannel",   "UiPanel");
    }

    /**
     * Access modifiers are normalised to private and only static is kept: static txtfield name;
     * becomes private static UiTextField name = new UiTextField("name"); and public button ok;
     * becomes private UiButton ok = new UiButton("ok");.
     */
    private static String processUiDecls(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = UI_DECL.matcher(source);
        while (m.find()) {
            String type     = m.group(1);
            String varName  = m.group(2).trim();
            String cls      = UI_TYPE_CLASS.get(type);
            boolean isStatic = m.group(0).contains("static");
            String replacement = (isStatic ? "private static " : "private ") +
                cls + " " + varName + " = new " + cls + "(\"" + varName + "\");";
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // import: resouse.pannel.bar.customPannel; → private static UiPanel customPannel = new UiPanel("customPannel", "...path");
    private static final Pattern UI_IMPORT = Pattern.compile(
        "^\\s*import\\s*:\\s*resouses?\\.(txtfield|txt|button|pannel)\\.([\\w.]+)\\s*;", Pattern.MULTILINE);

    /**
     * Only the last dotted segment names the field and the file, and intermediate segments are
     * dropped from the path: type pannel with rawName bar.customPannel gives varName customPannel
     * and path <root>/resources/vj/pannel/customPannel.vj.
     */
    private static String processUiImports(String source, String projectRoot) {
        StringBuffer sb = new StringBuffer();
        Matcher m = UI_IMPORT.matcher(source);
        while (m.find()) {
            String type    = m.group(1);
            String rawName = m.group(2).trim(); // may be bar.customPannel
            String cls     = UI_TYPE_CLASS.get(type);
            String varName = rawName.contains(".") ? rawName.substring(rawName.lastIndexOf('.')+1) : rawName;
            String absPath = projectRoot.replace("\\","/") + "/resources/vj/" + type + "/" + varName + ".vj";
            String replacement = "private static " + cls + " " + varName +
                " = new " + cls + "(\"" + varName + "\", \"" + absPath + "\");";
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // import: project.VectorMan; → private static VJObject VectorMan = new VJObject("<root>/project/VectorMan.vj", "VectorMan");
    private static final Pattern VJ_IMPORT = Pattern.compile(
        "^\\s*import\\s*:\\s*([\\w/\\.]+)\\s*;", Pattern.MULTILINE);

    /**
     * VJ_IMPORT uses Pattern.MULTILINE, so its ^ anchors at every line start and an import
     * line can appear anywhere in the file.
     */
    private static String processVjImports(String source, String projectRoot) {
        StringBuffer sb = new StringBuffer();
        Matcher m = VJ_IMPORT.matcher(source);
        while (m.find()) {
            String rawPath = m.group(1).trim();
            // Convert dots to slashes (support project.VectorMan or project/VectorMan)
            String filePath = (rawPath.endsWith(".vj") ? rawPath.substring(0, rawPath.length() - 3) : rawPath).replace('.', '/');
            // Variable name = last part of path
            String varName = filePath.contains("/") ? filePath.substring(filePath.lastIndexOf('/')+1) : filePath;
            // Append .vj extension if missing
            if (!filePath.contains(".vj")) filePath = filePath + ".vj";
            // Once dots are replaced no '.' remains in filePath, so .vj is always appended above;
            // project.VectorMan with root /games/demo gives varName VectorMan and absPath
            // /games/demo/project/VectorMan.vj.
            String absPath = projectRoot.replace("\\","/") + "/" + filePath;
            String replacement = "private static VJObject " + varName +
                " = new VJObject(\"" + absPath + "\", \"" + varName + "\");";
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Process only import: lines, with "." as project root */
    public static String processVjImportsOnly(String source) {
        // With root "." the generated paths are relative, such as ./project/VectorMan.vj.
        return processVjImports(source, ".");
    }

    // ── obj.getX / obj.getY → ((int)obj.getX()) / ((int)obj.getY()) ─────────────
    private static final Pattern OBJ_GET_X = Pattern.compile("(\\w+)\\.getX\\b(?!\\s*\\()", Pattern.MULTILINE);
    /**
     * Turns a property-style read into an int-cast call, so player.getX becomes
     * ((int)player.getX()); the outer parentheses keep the cast bound to the call inside larger
     * expressions.
     */
    private static String processObjGetX(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = OBJ_GET_X.matcher(source);
        while (m.find()) {
            String obj = m.group(1);
            // Receivers named _VJRuntime, _VJClone or VJObject are written back unchanged.
            if (!obj.equals("_VJRuntime") && !obj.equals("_VJClone") && !obj.equals("VJObject")) {
                m.appendReplacement(sb, Matcher.quoteReplacement("((int)" + obj + ".getX())"));
            } else {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }
    private static final Pattern OBJ_GET_Y = Pattern.compile("(\\w+)\\.getY\\b(?!\\s*\\()", Pattern.MULTILINE);
    /**
     * Same rewrite as processObjGetX for the y coordinate: enemy.getY becomes ((int)enemy.getY()).
     */
    private static String processObjGetY(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = OBJ_GET_Y.matcher(source);
        while (m.find()) {
            String obj = m.group(1);
            if (!obj.equals("_VJRuntime") && !obj.equals("_VJClone") && !obj.equals("VJObject")) {
                m.appendReplacement(sb, Matcher.quoteReplacement("((int)" + obj + ".getY())"));
            } else {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Uses "." as project root, so every generated .vj path starts with ./.
     */
    public static String process(String source) {
        return process(source, ".");
    }

    // ── Scene.setpos(x, y); (any case) → SCENE_SETPOS command + flush ────────
    private static final Pattern SCENE_SET_POS_LOWER = Pattern.compile(
        "(?i)scene\\.setpos\\s*\\(([^,]+),([^)]+)\\)\\s*;", Pattern.MULTILINE);
    /**
     * Matching ignores case, so Scene.setPos and scene.SETPOS are both taken; the first argument
     * may not hold a comma and the second stops at the first ). Scene.setPos(10, y+5); becomes a
     * print of SCENE_SETPOS followed by (10) and (y+5) joined with a space, then a
     * _VJRuntime._flush() call.
     */
    private static String processSceneSetPosLower(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = SCENE_SET_POS_LOWER.matcher(source);
        while (m.find()) {
            String x = m.group(1).trim();
            String y = m.group(2).trim();
            m.appendReplacement(sb, Matcher.quoteReplacement(
                "_VJRuntime.print(\"##VJ_CMD## SCENE_SETPOS \"+(" + x + ")+\" \"+(" + y + "));_VJRuntime._flush();"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static final Pattern SCENE_SET_POS = Pattern.compile(
        "(?i)scene\\.setpos\\s*\\(([^,]+),([^)]+)\\)\\s*;", Pattern.MULTILINE);
    private static String processSceneSetPos(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = SCENE_SET_POS.matcher(source);
        while (m.find()) {
            String x = m.group(1).trim();
            String y = m.group(2).trim();
            m.appendReplacement(sb, Matcher.quoteReplacement(
                "_VJRuntime.print(\"##VJ_CMD## SCENE_SETPOS \"+(" + x + ")+\" \"+(" + y + "));_VJRuntime._flush();"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ── get.mousePos → _VJRuntime.getMousePos() ──────────────────────────────
    private static final Pattern GET_MOUSE_POS = Pattern.compile("get\\.mousePos", Pattern.MULTILINE);
    /**
     * Plain text replacement: each occurrence of get.mousePos anywhere in the source becomes
     * _VJRuntime.getMousePos().
     */
    private static String processGetMousePos(String source) {
        return GET_MOUSE_POS.matcher(source).replaceAll("_VJRuntime.getMousePos()");
    }

    // ── IS.TOUCHING_mouse(obj) / IS.TOCHING_mouse(obj) → _VJRuntime.isTouchingMouse(obj) ──
    private static final Pattern IS_TOUCHING_MOUSE = Pattern.compile(
        "IS\\.TO(?:UCH|C?H)ING_mouse\\s*\\(\\s*(\\w+)\\s*\\)", Pattern.MULTILINE);
    /**
     * Runs before processIS, and its output no longer starts with IS., so the later IS.* passes do
     * not see it.
     */
    private static String processIsTouchingMouse(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = IS_TOUCHING_MOUSE.matcher(source);
        while (m.find()) {
            String obj = m.group(1);
            m.appendReplacement(sb, Matcher.quoteReplacement("_VJRuntime.isTouchingMouse(" + obj + ")"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ── obj.setRotation(angle) → obj.setRotation(angle) with trimmed argument ──
    private static final Pattern OBJ_SET_ROTATION = Pattern.compile(
        "(\\w+)\\.setRotation\\s*\\(([^)]+)\\)\\s*;", Pattern.MULTILINE);
    /**
     * Rebuilds the call with a trimmed angle, so obj.setRotation( 45 ); becomes
     * obj.setRotation(45);; the angle may not contain a ), since the capture stops there.
     */
    private static String processObjSetRotation(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = OBJ_SET_ROTATION.matcher(source);
        while (m.find()) {
            String obj = m.group(1);
            String angle = m.group(2).trim();
            if (!obj.equals("_VJRuntime") && !obj.equals("_VJClone") && !obj.equals("VJObject")) {
                m.appendReplacement(sb, Matcher.quoteReplacement(obj + ".setRotation(" + angle + ");"));
            } else {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ── obj.lookAtMouse() → left unchanged (no-op) ───────────────────────────
    private static final Pattern OBJ_LOOK_AT_MOUSE = Pattern.compile(
        "(\\w+)\\.lookAtMouse\\s*\\(\\s*\\)\\s*;", Pattern.MULTILINE);
    private static String processObjLookAtMouse(String source) {
        return source;
    }

    // ── obj.move(amount) → left unchanged (no-op) ───────────────────────────
    private static final Pattern OBJ_MOVE = Pattern.compile(
        "(\\w+)\\.move\\s*\\(([^)]+)\\)\\s*;", Pattern.MULTILINE);
    private static String processObjMove(String source) {
        return source;
    }

    // ── obj.clone(tag); → _VJRuntime.spawnClone("tag", obj) ─────────────────
    private static final Pattern CLONE_CALL = Pattern.compile(
        "(\\w+)\\.clone\\s*\\(\\s*(\\w+)\\s*\\)\\s*;", Pattern.MULTILINE);
    /**
     * The argument order flips: enemy.clone(bullet); becomes _VJRuntime.spawnClone("bullet",
     * enemy);, with the tag passed by name as a string and the receiver as the object; only a
     * single identifier argument is matched.
     */
    private static String processCloneCalls(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = CLONE_CALL.matcher(source);
        while (m.find()) {
            String obj = m.group(1);
            String tag = m.group(2);
            m.appendReplacement(sb, Matcher.quoteReplacement(
                "_VJRuntime.spawnClone(\"" + tag + "\", " + obj + ");"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ── tag.getClone → _VJRuntime.getCurrentClone("tag") ─────────────────────
    private static final Pattern CLONE_GET = Pattern.compile("(?<![A-Za-z0-9_])(\\w+)\\.getClone(?![A-Za-z0-9_(])", Pattern.MULTILINE);
    /**
     * enemy.getClone becomes _VJRuntime.getCurrentClone("enemy"); _VJRuntime and _VJClone
     * receivers are kept as written.
     */
    private static String processCloneGet(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = CLONE_GET.matcher(source);
        while (m.find()) {
            String tag = m.group(1);
            if (!tag.equals("_VJRuntime") && !tag.equals("_VJClone")) {
                m.appendReplacement(sb, Matcher.quoteReplacement("_VJRuntime.getCurrentClone(\"" + tag + "\")"));
            } else {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ── clone.kill; → _VJRuntime.killClone(clone) (clone.kill(); is already Java) ──
    private static final Pattern CLONE_KILL = Pattern.compile(
        "(\\w+)\\.kill\\s*;", Pattern.MULTILINE);
    /**
     * Only the field-style form without parentheses matches: bullet.kill; becomes
     * _VJRuntime.killClone(bullet);.
     */
    private static String processCloneKill(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = CLONE_KILL.matcher(source);
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(
                "_VJRuntime.killClone(" + m.group(1) + ");"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ── tag.getAmount → _VJRuntime.getCloneCount("tag") ──────────────────────
    private static final Pattern CLONE_AMOUNT = Pattern.compile("(\\w+)\\.getAmount(?!\\()", Pattern.MULTILINE);
    /**
     * enemy.getAmount becomes _VJRuntime.getCloneCount("enemy") with the tag passed by name;
     * getAmount( calls are excluded by the pattern's lookahead.
     */
    private static String processCloneGetAmount(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = CLONE_AMOUNT.matcher(source);
        while (m.find()) {
            String tag = m.group(1);
            if (!tag.equals("_VJRuntime") && !tag.equals("_VJClone")) {
                m.appendReplacement(sb, Matcher.quoteReplacement("_VJRuntime.getCloneCount(\"" + tag + "\")"));
            } else {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ── clone.setSpeed(vx, vy) → direct access to _VJClone internal speeds ────
    private static final Pattern CLONE_SET_SPEED = Pattern.compile(
        "(\\w+)\\.setSpeed\\s*\\(([^)]+)\\)\\s*;", Pattern.MULTILINE);
    /**
     * The arguments may not contain ) and are split at the first comma only, so vy keeps any later
     * commas. c.setSpeed(2, -3); becomes { if(c instanceof _VJClone) {
     * ((_VJClone)c).vx=(float)(2); ((_VJClone)c).vy=(float)(-3); } }; the outer braces keep it a
     * single statement under a braceless if, and a receiver that is not a _VJClone is left
     * unchanged at run time.
     */
    private static String processCloneSetSpeed(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = CLONE_SET_SPEED.matcher(source);
        while (m.find()) {
            String var = m.group(1);
            String args = m.group(2).trim();
            String[] parts = args.split(",", 2);
            // With a single argument there is no comma, parts has one element, and the call is
            // written back as it was.
            if (parts.length == 2) {
                String vx = parts[0].trim();
                String vy = parts[1].trim();
                m.appendReplacement(sb, Matcher.quoteReplacement(
                    "{ if(" + var + " instanceof _VJClone) { ((_VJClone)" + var + ").vx=(float)(" + vx + "); ((_VJClone)" + var + ").vy=(float)(" + vy + "); } }"));
            } else {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ── clone.isOnScreen() → _VJRuntime.isOnScreen(clone) ───────────────────
    private static final Pattern CLONE_ON_SCREEN = Pattern.compile(
        "(\\w+)\\.isOnScreen\\s*\\(\\s*\\)", Pattern.MULTILINE);
    /**
     * c.isOnScreen() becomes _VJRuntime.isOnScreen(c), the receiver turned into the argument; no
     * semicolon is required, so it also matches inside conditions.
     */
    private static String processCloneIsOnScreen(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = CLONE_ON_SCREEN.matcher(source);
        while (m.find()) {
            String var = m.group(1);
            m.appendReplacement(sb, Matcher.quoteReplacement("_VJRuntime.isOnScreen(" + var + ")"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // Cross-class static call: Foo.bar(...);
    private static final Pattern CROSS_CLASS_CALL = Pattern.compile(
        "(?<![\\w.])([A-Z][A-Za-z0-9_]*)\\s*\\.\\s*([a-z][A-Za-z0-9_]*)\\s*\\(([^)]*)\\)\\s*;", Pattern.MULTILINE);


    // ── @event methods → anonymous lambdas in main ────────────────────────────
    // Strip the annotations and register each annotated method as a lambda
    // inside main(), before the runtime's start().
    private static final Pattern EVENT_ANN_FULL = Pattern.compile(
        "@(onClick|onUpdate|onMouseMove|WhenStartClone|WhenStart|onKeyPress|onDestroy)\\s*\\n" + "((?:\\s*(?:public|private|protected|static|final|synchronized|void|\\w+)\\s+)*)" +
        "(\\w+)\\s*\\(", Pattern.MULTILINE);
    /**
     * Matches the annotation and its line break only, so stripping it leaves the method
     * declaration itself intact.
     */
    private static final Pattern EVENT_ANN_MARKER = Pattern.compile(
        "@(onClick|onUpdate|onMouseMove|WhenStartClone|WhenStart|onKeyPress|onDestroy)\\s*\\n", Pattern.MULTILINE);
    /**
     * Ends at main's opening brace, allowing any parameters and an optional throws clause; the
     * match end is where generated code is inserted.
     */
    private static final Pattern MAIN_SIGNATURE = Pattern.compile(
        "public\\s+static\\s+void\\s+main\\s*\\([^)]*\\)\\s*(?:throws\\s+[\\w,\\s]+)?\\{", Pattern.MULTILINE);

    /**
     * Registers annotated methods in the order found, then appends all WhenStart calls after every
     * registration. Handlers other than WhenStartClone are called through one instance _vjSelf
     * made with the class's no-argument constructor. Returns the source untouched when nothing is
     * annotated, and with only the annotations stripped when no main signature matches.
     */
    private static String processEvents(String source) {
        // Here a source counts as 3D if it names VJObject3D or _VJRuntime3D, and the registrations
        // and start() then target _VJRuntime3D.
        boolean is3D = source.contains("VJObject3D") || source.contains("_VJRuntime3D");
        String runtimeClass = is3D ? "_VJRuntime3D" : "_VJRuntime";
        // 1. Detect class name
        String className = "Main";
        Matcher cm = Pattern.compile("(?:public\\s+)?class\\s+(\\w+)").matcher(source);
        // The first class keyword followed by a name in the text decides the class; without any
        // match the name stays Main.
        if (cm.find()) className = cm.group(1);

        // 2. Collect annotated methods (for registration lambdas)
        List<String[]> handlers = new ArrayList<>();
        Matcher am = EVENT_ANN_FULL.matcher(source);
        while (am.find())
            handlers.add(new String[]{am.group(1), am.group(3)});
        // With no handlers, main gets neither the instance nor the start() call.
        if (handlers.isEmpty()) return source;

        // 3. Only strip the annotation text — method bodies stay
        source = EVENT_ANN_MARKER.matcher(source).replaceAll("\n");

        // 4. Build registration block
        String instanceVar = "_vjSelf"; // unique name — avoids collision with user fields
        StringBuilder regs = new StringBuilder();
        StringBuilder whenStart = new StringBuilder();
        for (String[] h : handlers) {
            switch (h[0]) {
                case "onClick" -> regs.append("\n        ").append(runtimeClass).append(".registerOnClick(() -> ").append(instanceVar).append(".").append(h[1]).append("());");
                case "onUpdate" -> regs.append("\n        ").append(runtimeClass).append(".registerOnUpdate(() -> ").append(instanceVar).append(".").append(h[1]).append("());");
                case "onMouseMove" -> regs.append("\n        ").append(runtimeClass).append(".registerOnMouseMove(() -> ").append(instanceVar).append(".").append(h[1]).append("());");
                // onKeyPress handlers receive the argument k passed through the runtime's
                // callback; onClick, onUpdate and onMouseMove handlers are called with no
                // argument.
                case "onKeyPress" -> regs.append("\n        ").append(runtimeClass).append(".registerOnKeyPress((k) -> ").append(instanceVar).append(".").append(h[1]).append("(k));");
                // onDestroy is not handed to the runtime: it becomes a JVM shutdown hook that
                // calls the method on _vjSelf.
                case "onDestroy" -> regs.append("\n        Runtime.getRuntime().addShutdownHook(new Thread(() -> ").append(instanceVar).append(".").append(h[1]).append("()));");
                // WhenStart calls run directly in main, after all registrations, in the order the
                // annotations appear.
                case "WhenStart" -> whenStart.append("\n        ").append(instanceVar).append(".").append(h[1]).append("();");
                // WhenStartClone is always registered on _VJRuntime, even for 3D sources, and
                // calls the method through the class name, so that method must be static and
                // accept the clone argument.
                case "WhenStartClone" -> regs.append("\n        _VJRuntime.registerOnCloneStart((c) -> ").append(className).append(".").append(h[1]).append("(c));");
            }
        }

        // 5. Insert instance creation + registrations right after main() opening brace
        Matcher mainM = MAIN_SIGNATURE.matcher(source);
        if (!mainM.find()) return source;
        // For class Game with one @onUpdate method tick the header is Game _vjSelf = new Game();
        // followed by _VJRuntime.registerOnUpdate(() -> _vjSelf.tick());.
        String header = "\n        " + className + " " + instanceVar + " = new " + className + "();" + regs + whenStart;
        // Inserted directly after main's brace, before anything already at the start of main,
        // including the _startInputReader call added by process.
        source = source.substring(0, mainM.end()) + header + source.substring(mainM.end());

        // 6. Runtime start() right before the closing } of main
        return injectBeforeMainClose(source, "\n        " + runtimeClass + ".start();");
    }

    /**
     * Inserts 'code' immediately before the closing } of main().
     * Always finds the closing brace by brace-counting — never picks up code after it.
     */
    private static String injectBeforeMainClose(String source, String code) {
        Matcher mm = MAIN_SIGNATURE.matcher(source);
        if (!mm.find()) return source;
        int pos = mm.end();  // right after opening {
        // depth starts at 1 for main's own brace, and the loop stops on the } that brings it to 0,
        // leaving pos on that brace; if main is never closed, pos reaches the end and the code is
        // appended there.
        int depth = 1;
        while (pos < source.length() && depth > 0) {
            char c = source.charAt(pos);
            if (c == '{') depth++; else if (c == '}') { if (--depth == 0) break; }
            pos++;
        }
        // The line break and indent after the code keep main's closing brace on its own line.
        return source.substring(0, pos) + code + "\n    " + source.substring(pos);
    }

    // ── Java instance-method sleep → async replacement ───────────────────────────
    //
    // Each X.sleep(expr); (outside System/Thread/this/...) becomes:
    //
    //   { Thread _vjSleepTN = new Thread(() -> {
    //       try { Thread.sleep(expr); } catch (InterruptedException _vjIE) { return; }
    //       ...rest of enclosing block...
    //   }); _vjSleepTN.setDaemon(true); _vjSleepTN.start(); return; }
    //
    // The rest of the enclosing block moves into the thread, so the calling method
    // returns immediately. Inside a loop, if or other statement block it becomes System.sleep.

    private static final Pattern METHOD_SLEEP = Pattern.compile(
            "(?<![\\w.])(?!(System|Thread|super|this|main|scene|player|_VJRuntime|VJObject)\\b)(\\w+)\\.sleep\\s*\\(([^)]+)\\)\\s*;",
            Pattern.MULTILINE);

    /**
     * Rewrites each X.sleep(expr) in a method or lambda body so the code after it runs later on
     * a daemon thread; in a statement block it pauses in place. The
     * receiver X is dropped and only expr is kept. System, Thread, super, this, main, scene,
     * player, _VJRuntime and VJObject receivers are excluded by the pattern's lookahead.
     */
    private static String processMethodSleep(String source) {
        // Collect all matches as [matchStart, matchEnd, msGroupStart, msGroupEnd]
        // msGroup is group(3) = the expression inside sleep(EXPR)
        java.util.List<int[]> hits = new java.util.ArrayList<>();
        Matcher m = METHOD_SLEEP.matcher(source);
        while (m.find()) {
            // A hit whose preceding 30 characters contain Thread.sleep or a _vjSleep name is
            // skipped and left as written.
            String before = source.substring(Math.max(0, m.start() - 30), m.start());
            if (before.contains("Thread.sleep") || before.contains("_vjSleep"))
                continue;
            // Group 3 is the sleep expression; group 2, the receiver, is discarded.
            hits.add(new int[]{m.start(), m.end(), m.start(3), m.end(3)});
        }
        if (hits.isEmpty()) return source;

        // Apply from last to first so positions don't shift
        StringBuilder sb = new StringBuilder(source);
        int counter = 0;
        // Walking from the last hit backwards keeps earlier offsets valid; a later sleep in the
        // same block is therefore rewritten first and then carried inside the earlier sleep's
        // continuation, nesting the threads.
        for (int i = hits.size() - 1; i >= 0; i--) {
            int matchStart = hits.get(i)[0];
            int matchEnd   = hits.get(i)[1];
            int msStart    = hits.get(i)[2];
            int msEnd      = hits.get(i)[3];
            String msExpr  = sb.substring(msStart, msEnd); // e.g. "pos.x" or "duration"

            // Inside a loop, if or other statement block the rest of the method can't move into
            // the thread, so the sleep pauses in place as System.sleep does.
            if (inStatementBlock(sb.toString(), matchStart)) {
                // The emitted System.sleep is later turned into Thread.sleep with interrupt
                // handling by the SLEEP pass in process.
                sb.replace(matchStart, matchEnd, "System.sleep(" + msExpr + ");");
                continue;
            }

            // Find the rest of the enclosing block (from matchEnd to closing })
            // We need to find how much to capture as continuation
            int blockEnd = findEnclosingBlockEnd(sb.toString(), matchEnd);
            String continuation = "";
            if (blockEnd > matchEnd) {
                continuation = sb.substring(matchEnd, blockEnd).trim();
            }

            // Counter values rise from the last hit, so the last sleep in the source gets
            // _vjSleepT0; distinct names are needed because a nested lambda may not redeclare a
            // local of its enclosing scope.
            String varName = "_vjSleepT" + (counter++);
            String threadCode = buildAsyncSleepBlock(varName, msExpr, continuation);

            // If there's a continuation, replace matchStart up to (not including) the
            // closing } of the block with the thread block.
            // If no continuation, just replace the sleep call itself.
            if (blockEnd > matchEnd && !continuation.isEmpty()) {
                // The closing } itself stays in place after the new block, so the enclosing body
                // is still closed; statements moved into the lambda may only use effectively final
                // locals, as Java requires of lambdas.
                sb.replace(matchStart, blockEnd, threadCode + "\n");
            } else {
                sb.replace(matchStart, matchEnd, threadCode);
            }
        }
        return sb.toString();
    }

    /** Find the matching } that closes the block containing position 'pos'. */
    private static int findEnclosingBlockEnd(String source, int pos) {
        // The matching close of the enclosing '{' is returned, or -1 when pos sits outside every
        // block; in that case only the call itself is replaced.
        int open = findEnclosingBlockStart(source, pos);
        return open < 0 ? -1 : findMatchingClose(source, open);
    }

    /** The '{' that opens the block containing position 'pos', or -1. */
    private static int findEnclosingBlockStart(String source, int pos) {
        // Walks backwards from pos, counting braces, to the nearest '{' that is still open.
        int depth = 0;
        // A } seen while walking left closes a nested block that ended before pos, so depth makes
        // its matching { be skipped.
        for (int i = pos - 1; i >= 0; i--) {
            char c = source.charAt(i);
            if (c == '}') depth++;
            else if (c == '{') {
                // In void f() { if (a) { x(); } s.sleep(5); } the walk from the sleep counts the
                // if's }, cancels its {, and returns the method's {.
                if (depth == 0) return i;
                depth--;
            }
        }
        return -1;
    }

    /** A block head of if/for/while/switch/catch/synchronized (...), else, do, try or finally, or none. */
    private static final Pattern STATEMENT_BLOCK_HEAD = Pattern.compile(
            "(?:\\b(?:if|for|while|switch|catch|synchronized)\\s*\\((?:[^()]|\\([^()]*\\))*\\)|\\b(?:else|do|try|finally)|[;{}])\\s*$");

    /** Whether the nearest block around pos is a statement block rather than a method or lambda body. */
    private static boolean inStatementBlock(String source, int pos) {
        int open = findEnclosingBlockStart(source, pos);
        // Only the 200 characters before the { are tested, and the pattern is anchored at their
        // end: while (running) or else qualifies, as does a bare block after ;, { or }, while void
        // run() or () -> does not; a pos outside any block gives false.
        return open >= 0 && STATEMENT_BLOCK_HEAD.matcher(source.substring(Math.max(0, open - 200), open)).find();
    }

    /**
     * Counts braces from openPos, skipping over string and char literals, where a backslash also
     * skips the next character, and returns the index of the } that brings depth back to zero, or
     * -1 if the text ends first.
     */
    private static int findMatchingClose(String source, int openPos) {
        int depth = 0;
        boolean inStr = false; char strChar = 0;
        for (int i = openPos; i < source.length(); i++) {
            char c = source.charAt(i);
            if (inStr) { if (c == '\\') i++; else if (c == strChar) inStr = false; continue; }
            if (c == '"' || c == '\'') { inStr = true; strChar = c; continue; }
            if (c == '{') depth++;
            else if (c == '}') { if (--depth == 0) return i; }
        }
        return -1;
    }

    /**
     * Builds { Thread T = new Thread(() -> { sleep; continuation }); T.setDaemon(true); T.start();
     * return; }. An interrupt ends the thread before the continuation runs, daemon status keeps
     * the thread from holding the JVM open, and the trailing return; ends the caller at once,
     * which only compiles in a void method or lambda.
     */
    private static String buildAsyncSleepBlock(String varName, String msExpr, String continuation) {
        StringBuilder code = new StringBuilder();
        code.append("{ Thread ").append(varName).append(" = new Thread(() -> {\n");
        code.append("    try { Thread.sleep(").append(msExpr).append("); } catch (InterruptedException _vjIE) { return; }\n");
        if (continuation != null && !continuation.isEmpty())
            code.append("    ").append(continuation).append("\n");
        code.append("}); ").append(varName).append(".setDaemon(true); ")
            .append(varName).append(".start(); return; }");
        return code.toString();
    }

    /**
     * The argument runs to the first ), so an argument containing a ) does not match.
     */
    private static final Pattern SCENE_BG        = Pattern.compile("Scene\\.SetBackgroundColor\\s*\\(([^)]+)\\)\\s*;", Pattern.MULTILINE);
    private static final Pattern SCENE_CLEAR     = Pattern.compile("Scene\\.clear\\s*\\(\\s*\\)\\s*;", Pattern.MULTILINE);
    private static final Pattern SCENE_CLEARP    = Pattern.compile("Scene\\.clearP\\s*\\(\\s*\\)\\s*;", Pattern.MULTILINE);
    private static final Pattern GET_UPS          = Pattern.compile("get\\.updatesPerS", Pattern.MULTILINE);

    private static String processIS(String source, boolean is3D) {
        String rt = is3D ? "_VJRuntime3D" : "_VJRuntime";

        // fullscreen + screen size — 2D only
        if (!is3D) {
            // Setters are rewritten before the plain read so IS.FULLSCREEN = true; is not first
            // turned into an isFullscreen() call; the read pattern also skips any IS.FULLSCREEN
            // followed by =.
            source = Pattern.compile("IS\\.FULLSCREEN\\s*=\\s*true\\s*;",  Pattern.MULTILINE).matcher(source).replaceAll(rt + ".setFullscreen(true);");
            source = Pattern.compile("IS\\.FULLSCREEN\\s*=\\s*false\\s*;", Pattern.MULTILINE).matcher(source).replaceAll(rt + ".setFullscreen(false);");
            source = Pattern.compile("IS\\.FULLSCREEN(?!\\s*=)",            Pattern.MULTILINE).matcher(source).replaceAll(rt + ".isFullscreen()");
            source = Pattern.compile("get\\.screenW",                       Pattern.MULTILINE).matcher(source).replaceAll(rt + ".getScreenW()");
            source = Pattern.compile("get\\.screenH",                       Pattern.MULTILINE).matcher(source).replaceAll(rt + ".getScreenH()");
        }

        // keys + mouse — shared
        source = Pattern.compile("IS\\.KEY_MOUSE_(LEFT|RIGHT|MIDDLE)", Pattern.MULTILINE).matcher(source).replaceAll(mr -> rt + ".isMouseDown(\"" + mr.group(1) + "\")");
        // Mouse buttons are handled on the line before because this generic pattern would read
        // MOUSE_LEFT as a key name: IS.KEY_MOUSE_LEFT becomes isMouseDown("LEFT"), while IS.KEY_A
        // becomes isKeyDown("A").
        source = Pattern.compile("IS\\.KEY_(\\w+)",                             Pattern.MULTILINE).matcher(source).replaceAll(mr -> rt + ".isKeyDown(\"" + mr.group(1) + "\")");

        if (!is3D) {
            // IS.DISTANCE.FROM_enemy becomes distanceFrom(enemy), the suffix used as a variable,
            // whereas the color form below passes its suffix as a string.
            source = Pattern.compile("IS\\.DISTANCE\\.FROM_(\\w+)",            Pattern.MULTILINE).matcher(source).replaceAll(mr -> rt + ".distanceFrom(" + mr.group(1) + ")");
            // Both spellings are accepted and exactly one group is set per match;
            // IS.TOUCHING.OBJ_wall gives isTouchingObj(wall).
            source = Pattern.compile("IS\\.TOCHING\\.OBJ_(\\w+)|IS\\.TOUCHING\\.OBJ_(\\w+)",   Pattern.MULTILINE).matcher(source).replaceAll(mr -> { String n = mr.group(1) != null ? mr.group(1) : mr.group(2); return rt + ".isTouchingObj(" + n + ")"; });
            // IS.TOCHING.COLOR_RED gives isTouchingColor("RED"), the name kept as a string.
            source = Pattern.compile("IS\\.TOCHING\\.COLOR_(\\w+)|IS\\.TOUCHING\\.COLOR_(\\w+)", Pattern.MULTILINE).matcher(source).replaceAll(mr -> { String n = mr.group(1) != null ? mr.group(1) : mr.group(2); return rt + ".isTouchingColor(\"" + n + "\")"; });
        }

        // get.updatesPerS — both
        source = Pattern.compile("get\\.updatesPerS", Pattern.MULTILINE).matcher(source).replaceAll(rt + ".getUPS()");
        return source;
    }

    // 2D overload
    private static String processIS(String source) { return processIS(source, false); }

    // ── VJ.wait(N) / wait(N) → _VJRuntime.waitGate(id, N), one id per call site ──
    private static final Pattern VJ_WAIT = Pattern.compile(
        "(?<![\\w.])(?:VJ\\.)?wait\\s*\\(([^)]+)\\)\\s*;?", Pattern.MULTILINE);

    /**
     * Both VJ.wait(500); and wait(500); match, while the lookbehind rejects obj.wait( and names
     * ending in wait. The first site becomes _VJRuntime.waitGate(0, 500); and the next waitGate(1,
     * ...); a semicolon is kept only if the original had one, so a wait inside an expression stays
     * an expression.
     */
    private static String processVJWait(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = VJ_WAIT.matcher(source);
        int[] counter = {0};
        while (m.find()) {
            boolean hadSemicolon = m.group(0).trim().endsWith(";");
            m.appendReplacement(sb, Matcher.quoteReplacement(
                "_VJRuntime.waitGate(" + (counter[0]++) + ", " + m.group(1).trim() + ")" + (hadSemicolon ? ";" : "")));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ── random/clamp/lerp bare call preprocessing ───────────────────────────────
    // Bare calls are rerouted to the _VJRuntime helpers
    private static final Pattern BARE_RANDOM = Pattern.compile("(?<![\\w.])random\\s*\\(", Pattern.MULTILINE);
    private static final Pattern BARE_CLAMP  = Pattern.compile("(?<![\\w.])clamp\\s*\\(",  Pattern.MULTILINE);
    private static final Pattern BARE_LERP   = Pattern.compile("(?<![\\w.])lerp\\s*\\(",   Pattern.MULTILINE);

    /**
     * The lookbehind leaves Math.random(, obj.random( and names such as myrandom( alone; only an
     * unqualified call is redirected, e.g. clamp(x, 0, 10) becomes _VJRuntime.clamp(x, 0, 10).
     */
    private static String processMathUtils(String source) {
        source = BARE_RANDOM.matcher(source).replaceAll("_VJRuntime.random(");
        source = BARE_CLAMP.matcher(source).replaceAll("_VJRuntime.clamp(");
        source = BARE_LERP.matcher(source).replaceAll("_VJRuntime.lerp(");
        return source;
    }

    // ── case { IS.cond: {body} ; IS.cond: {body} } → sequence of if statements ──
    private static String processCaseBlocks(String source) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        // Scans for each case followed by optional whitespace and {; an ordinary switch label like
        // case 1: has no { after it and is copied through. case { IS.KEY_A: { x++; } IS.KEY_B:
        // y--; } becomes if (IS.KEY_A) { x++; } and if (IS.KEY_B) { y--; } on separate lines.
        while (i < source.length()) {
            int caseIdx = source.indexOf("case", i);
            if (caseIdx < 0) { result.append(source.substring(i)); break; }
            int afterCase = caseIdx + 4;
            int braceIdx  = skipWS(source, afterCase);
            if (braceIdx >= source.length() || source.charAt(braceIdx) != '{') {
                result.append(source, i, afterCase); i = afterCase; continue;
            }
            // Reject when 'case' is part of a longer identifier (e.g. showcase)
            if (caseIdx > 0) {
                // Checked only after the { test; a case preceded by a letter, digit or underscore,
                // as in showcase {, is copied through unchanged.
                char before = source.charAt(caseIdx - 1);
                if (Character.isLetterOrDigit(before) || before == '_') {
                    result.append(source, i, afterCase); i = afterCase; continue;
                }
            }
            result.append(source.substring(i, caseIdx));
            int blockEnd = findBrace(source, braceIdx);
            // An unclosed case block leaves the rest of the source exactly as written.
            if (blockEnd < 0) { result.append(source.substring(caseIdx)); i = source.length(); break; }
            // Only the inside of the braces is parsed; the case keyword and its own braces are
            // dropped from the output.
            result.append(parseCaseBlock(source.substring(braceIdx + 1, blockEnd).trim()));
            i = blockEnd + 1;
        }
        return result.toString();
    }

    /**
     * An entry is an IS. name, possibly dotted, followed by a colon. A braced body runs to its
     * matching }; an unbraced body runs up to the next entry or the end of the block and is
     * wrapped in braces. Text between a braced body and the next entry, such as a separating ;, is
     * dropped, and a block without any IS. entry yields an empty string.
     */
    private static String parseCaseBlock(String block) {
        StringBuilder sb = new StringBuilder();
        Pattern entry = Pattern.compile("(IS\\.\\w+(?:\\.\\w+)*)\\s*:", Pattern.MULTILINE);
        Matcher m = entry.matcher(block);
        int pos = 0;
        while (m.find(pos)) {
            String cond = m.group(1);
            int bodyStart = m.end(), t = skipWS(block, bodyStart);
            String body;
            if (t < block.length() && block.charAt(t) == '{') {
                int e = findBrace(block, t);
                // With an unclosed { the body takes the rest of the block and the scan ends.
                body = e < 0 ? block.substring(bodyStart) : block.substring(t, e + 1);
                pos = e < 0 ? block.length() : e + 1;
            } else {
                Matcher nx = entry.matcher(block); int np = -1;
                if (nx.find(bodyStart)) np = nx.start();
                if (np >= 0) { body = "{ " + block.substring(bodyStart, np).trim() + " }"; pos = np; }
                else         { body = "{ " + block.substring(bodyStart).trim() + " }";     pos = block.length(); }
            }
            String bs = body.trim();
            if (!bs.startsWith("{")) bs = "{ " + bs + " }";
            sb.append("if (").append(cond).append(") ").append(bs).append("\n");
        }
        return sb.toString();
    }

    private static int skipWS(String s, int i) { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return i; }
    /**
     * Returns the index of the } matching the { at o, or -1 when the braces never balance.
     */
    private static int findBrace(String s, int o) { int d = 0; for (int i = o; i < s.length(); i++) { if (s.charAt(i) == '{') d++; else if (s.charAt(i) == '}') { if (--d == 0) return i; } } return -1; }

    private static String processGetUPS(String source) {
        return GET_UPS.matcher(source).replaceAll("_VJRuntime.getUPS()");
    }

    private static final Pattern EFFECT_PLAY = Pattern.compile("EFFECT\\.PLAY_(\\w+)", Pattern.MULTILINE);

    /**
     * Only three plain decimal integers are accepted; an expression or a named color leaves the
     * statement untouched.
     */
    private static final Pattern COLOR_NEW = Pattern.compile(
        "color\\.new\\s+(\\w+)\\s*=\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)\\s*;", Pattern.MULTILINE);
    private static final Pattern CHAT_COLOR = Pattern.compile("CHAT\\.COLOR_(\\w+)");
    private static final Pattern CHAT_BG    = Pattern.compile("CHAT\\.BG_(\\w+)");
    private static final Pattern CHAT_FONT  = Pattern.compile("CHAT\\.FONT_(\\w+)");
    private static final Pattern CHAT_RESET = Pattern.compile("CHAT\\.RESET");

    private static String processColorNew(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = COLOR_NEW.matcher(source);
        while (m.find()) {
            // parseInt normalises the digits, so (030, 144, 255) stores "30 144 255"; a component
            // too long for an int throws NumberFormatException out of process, and no range check
            // is made.
            int r = Integer.parseInt(m.group(2)), g = Integer.parseInt(m.group(3)), b = Integer.parseInt(m.group(4));
            // color.new sky = (30, 144, 255); becomes private static final String sky = "30 144
            // 255";, the space-separated form that the background and drawOBJ passes split at run
            // time.
            m.appendReplacement(sb, Matcher.quoteReplacement(
                "private static final String " + m.group(1) + " = \"" + r + " " + g + " " + b + "\";"));
        }
        m.appendTail(sb); return sb.toString();
    }

    /**
     * CHAT.RESET is replaced first as a fixed literal; the three prefixed forms then map their
     * uppercased suffix through FG, BG and FT, so CHAT.COLOR_red and CHAT.COLOR_RED give the same
     * literal, and an unknown name falls back to a fixed default code instead of failing.
     */
    private static String processChatColors(String source) {
        source = CHAT_RESET.matcher(source).replaceAll(Matcher.quoteReplacement("\"\\u001B[0m\""));
        StringBuffer sb = new StringBuffer();
        Matcher m = CHAT_COLOR.matcher(source);
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement("\"" + FG.getOrDefault(m.group(1).toUpperCase(), "\\u001B[37m") + "\""));
        m.appendTail(sb); source = sb.toString();
        sb = new StringBuffer(); m = CHAT_BG.matcher(source);
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement("\"" + BG.getOrDefault(m.group(1).toUpperCase(), "\\u001B[40m") + "\""));
        m.appendTail(sb); source = sb.toString();
        sb = new StringBuffer(); m = CHAT_FONT.matcher(source);
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement("\"" + FT.getOrDefault(m.group(1).toUpperCase(), "\\u001B[0m") + "\""));
        m.appendTail(sb); return sb.toString();
    }

    private static final Pattern SCENE_DRAW = Pattern.compile(
        "Scene\\.draw\\s*\\(\\s*(\\w+)\\s*,\\s*([^,]+?)\\s*,\\s*([^)]+?)\\s*\\)\\s*;", Pattern.MULTILINE);
    private static final Pattern SLEEP = Pattern.compile(
        "System\\.sleep\\s*\\(([^)]+)\\)\\s*;", Pattern.MULTILINE);

    private static final Pattern SCENE_DRAW_OBJ = Pattern.compile(
        "Scene\\.drawOBJ\\s*\\(([^)]+)\\)\\s*;", Pattern.MULTILINE);

    // System.print( → System.out.println(
    private static final Pattern SYSTEM_PRINT = Pattern.compile("System\\.print\\s*\\(", Pattern.MULTILINE);

    // Bare keyboard: KEY_A → _VJRuntime.isKeyDown("A") (no IS. prefix required)
    private static final Pattern BARE_KEY = Pattern.compile("(?<!\\.)\\bKEY_(\\w+)\\b", Pattern.MULTILINE);

    // System.stop(ON_EXIT); → shutdown hook that prints ##VJ_STOP_ON_EXIT##
    private static final Pattern STOP_ON_EXIT = Pattern.compile(
        "System\\.stop\\s*\\(\\s*ON_EXIT\\s*\\)\\s*;", Pattern.MULTILINE);

    // System.exit(...) → java.lang.System.exit(...), default code 0
    private static final Pattern SYSTEM_EXIT = Pattern.compile(
        "System\\.exit\\s*\\(([^)]*)\\)\\s*;", Pattern.MULTILINE);
    /**
     * Needs a modifier and ends at the name's ;, so a declaration with an initializer, such as the
     * fields processTagDecls emits earlier, is not matched again.
     */
    private static final Pattern VJOBJ_DECL = Pattern.compile(
        "(?:private|public|protected|static)(?:\\s+(?:private|public|protected|static))*\\s+VJObject\\s+(\\w+)\\s*;", Pattern.MULTILINE);
    /**
     * Matches the VJava form this name = "path"; with a double-quoted path that contains no quote.
     */
    private static final Pattern VJOBJ_ASSIGN_THIS = Pattern.compile(
        "this\\s+(\\w+)\\s*=\\s*\"([^\"]+)\"\\s*;", Pattern.MULTILINE);

    // ── VJObject: direct declaration X = "path.vj"; ──────────────────────────────
    private static String processVJObjects(String source, String projectRoot) {
        // Collects every name declared or assigned in steps 1 and 2; step 3 converts later plain
        // assignments only for these names.
        Set<String> vjNames = new HashSet<>();
        // 1. VJObject X; declarations — keep them but init to null
        StringBuffer sb = new StringBuffer();
        Matcher m = VJOBJ_DECL.matcher(source);
        while (m.find()) {
            vjNames.add(m.group(1));
            // As with UI declarations only static survives: public VJObject hero; becomes private
            // VJObject hero = null;.
            String isStatic = m.group(0).contains("static") ? "private static VJObject " : "private VJObject ";
            m.appendReplacement(sb, Matcher.quoteReplacement(
                isStatic + m.group(1) + " = null;"));
        }
        m.appendTail(sb); source = sb.toString();

        // 2. this X = "path"; (always VJObject)
        sb = new StringBuffer(); m = VJOBJ_ASSIGN_THIS.matcher(source);
        while (m.find()) {
            vjNames.add(m.group(1));
            // this hero = "img/hero.vj"; with root /games/demo becomes hero = new
            // VJObject("/games/demo/img/hero.vj", "hero");, the path joined to the root with one
            // slash.
            m.appendReplacement(sb, Matcher.quoteReplacement(
                m.group(1) + " = new VJObject(\"" + projectRoot.replace("\\","/") + "/" + m.group(2) + "\", \"" + m.group(1) + "\");"));
        }
        m.appendTail(sb); source = sb.toString();

        // 3. Direct X = "path"; where X is a known VJObject variable — standalone statement only
        if (!vjNames.isEmpty()) {
            // Pattern: line starts with optional whitespace then known name then = then string (not preceded by .)
            Pattern dp = Pattern.compile(
                "^([ \\t]*)(" + String.join("|", vjNames) + ")\\s*=\\s*\"([^\"]+)\"\\s*;",
                Pattern.MULTILINE);
            // Names come from \w+ captures, so they are safe in the alternation. MULTILINE anchors ^
            // per line, so only statements starting a line are converted, for example player =
            // "sprites/player.vj";.
            sb = new StringBuffer(); Matcher dm = dp.matcher(source);
            while (dm.find()) {
                // The captured indentation is written back so the converted statement keeps its
                // place in the line.
                dm.appendReplacement(sb, Matcher.quoteReplacement(
                    dm.group(1) + dm.group(2) + " = new VJObject(\"" + projectRoot.replace("\\","/") + "/" + dm.group(3) + "\", \"" + dm.group(2) + "\");"));
            }
            dm.appendTail(sb); source = sb.toString();
        }

        return source;
    }



    private static String processSceneClear(String source) {
        // Scene.clear(); becomes a print of the ##VJ_CMD## SCENE_CLEAR line; only an empty
        // argument list matches.
        return SCENE_CLEAR.matcher(source).replaceAll(Matcher.quoteReplacement("_VJRuntime.print(\"##VJ_CMD## SCENE_CLEAR\");"));
    }

    private static String processScenePrint(String source) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        String token = "Scene.print(";
        // Scanned by hand rather than by regex because the text argument may hold commas,
        // parentheses and quotes that extractArgs tracks. Scene.print("Hi there", 10, 20, 3);
        // becomes a single _VJRuntime.print of SCENE_PRINT followed by (10), (20), (3) and the
        // text, joined by spaces.
        while (i < source.length()) {
            int idx = source.indexOf(token, i);
            if (idx < 0) { result.append(source, i, source.length()); break; }
            int after = idx + token.length();
            // Safety: must not be preceded by a word char (e.g. MyScene.print is not Scene.print)
            if (idx > 0) {
                char prev = source.charAt(idx - 1);
                // MyScene.print( is copied through together with the token, and the search resumes
                // after it.
                if (Character.isLetterOrDigit(prev) || prev == '_') {
                    result.append(source, i, after); i = after; continue;
                }
            }
            result.append(source, i, idx);
            List<String> args = extractArgs(source, after);
            int argsEnd = findArgsEnd(source, after);
            // Fewer than four arguments or no closing ) leaves Scene.print( as written; with more
            // than four, the extra arguments are dropped from the output.
            if (args != null && args.size() >= 4 && argsEnd >= 0) {
                String txt = args.get(0), x = args.get(1), y = args.get(2), sec = args.get(3);
                // Spaces in the text are swapped for the character given by the unicode escape in
                // the replace call, so the text, placed last, holds no spaces, unlike the
                // space-separated fields before it.
                result.append("_VJRuntime.print(")
                      .append("\"##VJ_CMD## SCENE_PRINT \"+(").append(x).append(")+")
                      .append("(\" \")+(").append(y).append(")+")
                      .append("(\" \")+(").append(sec).append(")+")
                      .append("(\" \")+")
                      .append("((").append(txt).append(")).replace(\" \",\"\u00b7\")")
                      .append(")");
                i = argsEnd + 1;
                // A ; directly after the ) is kept; anything else resumes normal copying.
                if (i < source.length() && source.charAt(i) == ';') { result.append(';'); i++; }
            } else {
                result.append(token); i = after;
            }
        }
        return result.toString();
    }

    /**
     * Splits at commas at depth 0 while tracking ( [ { and quoted literals with backslash escapes,
     * returning trimmed pieces once the ) closing the call is reached, or null if the text ends
     * first. "a,b", f(1, 2), x) gives three items: the quoted "a,b", f(1, 2) and x; an empty list
     * () gives one empty string.
     */
    private static List<String> extractArgs(String s, int start) {
        List<String> args = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int depth = 0; boolean inStr = false; char strCh = 0;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inStr) {
                if (c == '\\' && i + 1 < s.length()) { cur.append(c); cur.append(s.charAt(++i)); }
                else { if (c == strCh) inStr = false; cur.append(c); }
            } else if (c == '"' || c == '\'') {
                inStr = true; strCh = c; cur.append(c);
            } else if (c == '(' || c == '[' || c == '{') {
                depth++; cur.append(c);
            } else if (c == ')' || c == ']' || c == '}') {
                if (c == ')' && depth == 0) { args.add(cur.toString().trim()); return args; }
                depth--; cur.append(c);
            } else if (c == ',' && depth == 0) {
                args.add(cur.toString().trim()); cur = new StringBuilder();
            } else {
                cur.append(c);
            }
        }
        return null;
    }

    /**
     * Same scan as extractArgs without collecting text; it returns the index of that closing ),
     * which processScenePrint uses to resume after the call.
     */
    private static int findArgsEnd(String s, int start) {
        int depth = 0; boolean inStr = false; char strCh = 0;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inStr) {
                if (c == '\\') i++;
                else if (c == strCh) inStr = false;
            } else if (c == '"' || c == '\'') {
                inStr = true; strCh = c;
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                if (c == ')' && depth == 0) return i;
                depth--;
            }
        }
        return -1;
    }
    /**
     * Scene.SetBackgroundColor argument, one of:
     *   r, g, b           (integer literals, e.g. 30, 30, 30)
     *   RED  GREEN  ...   (named colors)
     *   expr, expr, expr  (evaluated at runtime)
     *   string variable   "r g b", split by space at runtime
     */
    private static String processSceneBg(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = SCENE_BG.matcher(source);
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(
                "_VJRuntime.print(\"##VJ_CMD## " + buildBgCmd(m.group(1).trim()) + "\");"));
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Returns the body of the command string, which processSceneBg places between ##VJ_CMD## and a
     * closing quote; the expression forms close and reopen that quote themselves so run-time
     * values are concatenated in. The string-variable branch catches any argument that is not
     * three numbers, a known color or three comma-separated parts.
     */
    private static String buildBgCmd(String arg) {
        // Pure RGB numbers: 30, 30, 30 → literal SCENE_BG 30 30 30
        if (arg.matches("\\d+\\s*,\\s*\\d+\\s*,\\s*\\d+")) {
            String[] p = arg.split(",");
            return "SCENE_BG " + p[0].trim() + " " + p[1].trim() + " " + p[2].trim();
        }
        // Named color: RED → expand map
        String up = arg.toUpperCase().trim();
        // Names are matched case-insensitively: red, Red and RED all give SCENE_BG 205 49 49.
        if (OBJ_COLORS.containsKey(up)) {
            int[] c = OBJ_COLORS.get(up);
            return "SCENE_BG " + c[0] + " " + c[1] + " " + c[2];
        }
        // Three expressions: concatenated at runtime
        String[] parts = arg.split(",", 3);
        if (parts.length == 3) {
            String r=parts[0].trim(), g=parts[1].trim(), b=parts[2].trim();
            // r, g*2, b yields SCENE_BG "+(r)+" "+(g*2)+" "+(b)+", so the final statement reads
            // print("##VJ_CMD## SCENE_BG "+(r)+" "+(g*2)+" "+(b)+"").
            return "SCENE_BG \"+(" + r + ")+\" \"+(" + g + ")+\" \"+(" + b + ")+\"";
        }
        // String variable: split manually at runtime
        return "SCENE_BG \"+" + arg + ".split(\" \")[0]+\" \"+" + arg + ".split(\" \")[1]+\" \"+" + arg + ".split(\" \")[2]+\"";
    }

    /** Scene.draw(clone, x, y); → sets position then redraws clone */
    private static String processSceneDraw(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = SCENE_DRAW.matcher(source);
        // Scene.draw(c, x+1, y); becomes { c.setPos(x+1, y); c.reDraw(); }; the first argument
        // must be an identifier, x may not hold a comma and y may not hold a ), and the braces
        // keep the pair one statement.
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(
                "{ " + m.group(1).trim() + ".setPos(" + m.group(2).trim() + ", " + m.group(3).trim() + "); " + m.group(1).trim() + ".reDraw(); }"));
        m.appendTail(sb);
        return sb.toString();
    }

    // ── Scene.drawOBJ(...) → SCENE_DRAW_* command ────────────────────────────────

    private static String processSceneDrawOBJ(String source) {
        StringBuffer sb = new StringBuffer();
        Matcher m = SCENE_DRAW_OBJ.matcher(source);
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(buildDrawOBJCode(m.group(1).trim())));
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Reads the shape from OBJ.form_X and the color from OBJ.COLOR_X, then treats what is left,
     * split on + and commas, as dimension fields, with missing ones taking per-shape defaults
     * through g. OBJ.form_circle + OBJ.COLOR_RED + 40 + 40 + 100 + 200 gives shape CIRCLE, color
     * 205 49 49 and dims 40, 40, 100, 200, so the command is SCENE_DRAW_CIRCLE 205 49 49 40 40 100
     * 200.
     */
    private static String buildDrawOBJCode(String args) {
        // Shape
        String shape = "RECT";
        Matcher fm = Pattern.compile("OBJ\\.form_(\\w+)").matcher(args);
        // form_ suffixes are uppercased; CUBE and any unknown name fall back to RECT, and PIRAMIDE
        // and PYRAMID both give PYR.
        if (fm.find()) shape = switch (fm.group(1).toUpperCase()) {
            case "CIRCLE"   -> "CIRCLE";
            case "TRIANGLE" -> "TRI";
            case "CUBE"     -> "RECT";
            case "PIRAMIDE","PYRAMID" -> "PYR";
            default         -> "RECT";
        };

        // Color — either a runtime string var or a constant
        String colorExpr = "255 255 255";
        Matcher cm = Pattern.compile("OBJ\\.COLOR_(\\w+)").matcher(args);
        // Only the first OBJ.COLOR_ counts. A known name is inlined as numbers; any other suffix
        // is taken as a String variable named exactly as written, so OBJ.COLOR_sky splits sky by
        // spaces at run time into its three parts.
        if (cm.find()) {
            String cn = cm.group(1).toUpperCase();
            if (OBJ_COLORS.containsKey(cn)) {
                int[] c = OBJ_COLORS.get(cn);
                colorExpr = c[0]+" "+c[1]+" "+c[2];
            } else {
                // runtime string variable — split at runtime
                colorExpr = "\"+" + cm.group(1) + ".split(\" \")[0]+\" \"+" + cm.group(1) + ".split(\" \")[1]+\" \"+" + cm.group(1) + ".split(\" \")[2]+\"";
            }
        }

        // Number args: remove OBJ.form_X, OBJ.COLOR_X, replace + with ,
        String dimsStr = args.replaceAll("OBJ\\.form_\\w+","").replaceAll("OBJ\\.COLOR_\\w+","")
                             .replaceAll("\\+",",").replaceAll("\\s+","");
        // All whitespace is stripped first, so a + inside a dimension also splits it into two
        // fields; the dimensions are then copied as text inside the command string, not
        // concatenated as expressions.
        String[] dims = Arrays.stream(dimsStr.split(",")).map(String::trim).filter(s->!s.isEmpty()).toArray(String[]::new);

        String cmd;
        try { cmd = switch(shape) {
            case "CIRCLE" -> "SCENE_DRAW_CIRCLE "+colorExpr+" "+g(dims,0,"50")+" "+g(dims,1,"50")+" "+g(dims,2,"0")+" "+g(dims,3,"0");
            case "RECT"   -> "SCENE_DRAW_RECT "+colorExpr+" "+g(dims,0,"50")+" "+g(dims,1,"50")+" "+g(dims,2,"0")+" "+g(dims,3,"0");
            // Triangles take five fields and the other shapes four; with none given the defaults
            // are 50 50 0 0 for circle and rect, 50 50 70 0 0 for triangle and 80 100 0 0 for
            // pyramid.
            case "TRI"    -> "SCENE_DRAW_TRI "+colorExpr+" "+g(dims,0,"50")+" "+g(dims,1,"50")+" "+g(dims,2,"70")+" "+g(dims,3,"0")+" "+g(dims,4,"0");
            case "PYR"    -> "SCENE_DRAW_PYR "+colorExpr+" "+g(dims,0,"80")+" "+g(dims,1,"100")+" "+g(dims,2,"0")+" "+g(dims,3,"0");
            default -> "SCENE_DRAW_RECT "+colorExpr+" 50 50 0 0";
        }; } catch(Exception e) { cmd = "SCENE_DRAW_RECT 255 255 255 50 50 0 0"; }

        return "_VJRuntime.print(\"##VJ_CMD## " + cmd + "\");";
    }

    /**
     * Returns a[i], or def when the array is too short for index i.
     */
    private static String g(String[] a, int i, String def) { return i<a.length?a[i]:def; }

    // ── Color tables ──────────────────────────────────────────────────────────────

    private static final Map<String,String> FG=new LinkedHashMap<>(), BG=new LinkedHashMap<>(), FT=new LinkedHashMap<>();
    static { FG.put("BLACK","\\u001B[30m");FG.put("RED","\\u001B[31m");FG.put("GREEN","\\u001B[32m");FG.put("YELLOW","\\u001B[33m");FG.put("BLUE","\\u001B[34m");FG.put("PURPLE","\\u001B[35m");FG.put("CYAN","\\u001B[36m");FG.put("WHITE","\\u001B[37m");FG.put("BRIGHT_RED","\\u001B[91m");FG.put("BRIGHT_GREEN","\\u001B[92m");FG.put("BRIGHT_BLUE","\\u001B[94m");FG.put("BRIGHT_WHITE","\\u001B[97m");
               // Values are stored with a doubled backslash in this source, so the generated code
               // carries a backslash-u escape inside its string literal, which the Java compiler
               // of that generated code turns into the escape character.
               FG.put("ORANGE","\\u001B[38;2;255;165;0m");FG.put("PINK","\\u001B[38;2;255;105;180m");FG.put("LIME","\\u001B[38;2;0;255;0m");FG.put("GOLD","\\u001B[38;2;255;215;0m");FG.put("SILVER","\\u001B[38;2;192;192;192m");FG.put("BROWN","\\u001B[38;2;139;69;19m");FG.put("VIOLET","\\u001B[38;2;148;0;211m");FG.put("TEAL","\\u001B[38;2;0;128;128m");FG.put("MAROON","\\u001B[38;2;128;0;0m");FG.put("NAVY","\\u001B[38;2;0;0;128m");
               FG.put("BRIGHT_BLACK","\\u001B[90m");FG.put("BRIGHT_YELLOW","\\u001B[93m");FG.put("BRIGHT_PURPLE","\\u001B[95m");FG.put("BRIGHT_CYAN","\\u001B[96m");
               // BG holds fewer names than FG, so CHAT.BG_LIME, for example, falls back to the
               // default in processChatColors.
               BG.put("BLACK","\\u001B[40m");BG.put("RED","\\u001B[41m");BG.put("GREEN","\\u001B[42m");BG.put("YELLOW","\\u001B[43m");BG.put("BLUE","\\u001B[44m");BG.put("PURPLE","\\u001B[45m");BG.put("CYAN","\\u001B[46m");BG.put("WHITE","\\u001B[47m");
               BG.put("ORANGE","\\u001B[48;2;255;165;0m");BG.put("PINK","\\u001B[48;2;255;105;180m");
               // FT also has RESET, so CHAT.FONT_RESET and CHAT.RESET produce the same code; ARIAL
               // and MONO map to the same value as RESET, and BOLD_MONO to the same value as BOLD.
               FT.put("RESET","\\u001B[0m");FT.put("BOLD","\\u001B[1m");FT.put("DIM","\\u001B[2m");FT.put("ITALIC","\\u001B[3m");FT.put("UNDERLINE","\\u001B[4m");FT.put("STRIKE","\\u001B[9m");FT.put("REVERSE","\\u001B[7m");FT.put("ARIAL","\\u001B[0m");FT.put("MONO","\\u001B[0m");FT.put("BOLD_MONO","\\u001B[1m"); }

    /**
     * RGB triples keyed by uppercase name, shared by the background and drawOBJ passes; GRAY
     * exists only here, not in the chat tables.
     */
    static final Map<String,int[]> OBJ_COLORS = new LinkedHashMap<>();
    static {
        OBJ_COLORS.put("RED",     new int[]{205,49,49});   OBJ_COLORS.put("GREEN",   new int[]{13,188,121});
        OBJ_COLORS.put("BLUE",    new int[]{36,114,200});  OBJ_COLORS.put("YELLOW",  new int[]{229,229,16});
        OBJ_COLORS.put("CYAN",    new int[]{17,168,205});  OBJ_COLORS.put("PURPLE",  new int[]{188,63,188});
        OBJ_COLORS.put("WHITE",   new int[]{229,229,229}); OBJ_COLORS.put("BLACK",   new int[]{0,0,0});
        OBJ_COLORS.put("ORANGE",  new int[]{255,165,0});   OBJ_COLORS.put("PINK",    new int[]{255,105,180});
        OBJ_COLORS.put("GOLD",    new int[]{255,215,0});   OBJ_COLORS.put("LIME",    new int[]{0,255,0});
        OBJ_COLORS.put("TEAL",    new int[]{0,128,128});   OBJ_COLORS.put("VIOLET",  new int[]{148,0,211});
        OBJ_COLORS.put("BROWN",   new int[]{139,69,19});   OBJ_COLORS.put("SILVER",  new int[]{192,192,192});
        OBJ_COLORS.put("NAVY",    new int[]{0,0,128});     OBJ_COLORS.put("MAROON",  new int[]{128,0,0});
        OBJ_COLORS.put("GRAY",    new int[]{128,128,128});
    }

    /**
     * Lists every CHAT token this preprocessor maps, in table order with CHAT.RESET last; a fresh
     * list is built on each call.
     */
    public static List<String> getChatColorNames() {
        List<String> list = new ArrayList<>();
        FG.keySet().forEach(k -> list.add("CHAT.COLOR_"+k));
        BG.keySet().forEach(k -> list.add("CHAT.BG_"+k));
        FT.keySet().forEach(k -> list.add("CHAT.FONT_"+k));
        list.add("CHAT.RESET"); return list;
    }
    /**
     * Returns the map's live key set in insertion order rather than a copy.
     */
    public static Set<String> getObjColorNames() { return OBJ_COLORS.keySet(); }
}
