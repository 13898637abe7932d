/*
 * Turns a list of block trees into the text of Java source code. generate picks each CLASS_DEF
 * root, and genClass writes that class: object fields first, then a helper that registers 2D
 * objects, then each member. MAIN_METHOD goes to genMainMethod, which wires event handlers to
 * threads or runtime callbacks. Every other member goes to genBlock. Statements inside bodies go
 * through genStatement, and the expressions they embed come from genValue, which recurses through
 * value inputs. The static _is3D holds the mode of the latest generate call, and genBlock and
 * genValue read it to choose between 2D and 3D output.
 */
package block;

import java.util.ArrayList;
import java.util.List;

public class BlockCodeGen {

    /**
     * Number of spaces added per nesting level. Every indent parameter in this class is a count of
     * spaces, not of levels.
     */
    private static final int TAB = 4;
    /**
     * Only generate writes this field. genBlock and genValue read it instead of taking a
     * parameter, so it must be set before any generation starts. genClass and genMainMethod get
     * the same value passed in as is3D.
     */
    private static boolean _is3D = false;

    /**
     * Emits one class per CLASS_DEF root, in list order, into a single string. The className
     * argument is used only for the fallback stub. Generated class names come from each class
     * block's own field 0.
     */
    public static String generate(List<Block> roots, String className, boolean is3D) {
        // Must come first, because genBlock (ON_UPDATE, MAIN_METHOD) and genValue (key and mouse
        // tests) branch on the static flag, not on the argument.
        _is3D = is3D;
        StringBuilder sb = new StringBuilder();

        for (Block root : roots) {
            // Roots of any other type, such as loose statements not placed in a class, produce no
            // output at all.
            if (root.type == BlockType.CLASS_DEF)
                genClass(sb, root, 0, is3D);
        }

        // An empty buffer means no root was a CLASS_DEF. For example, className "Game" then yields
        // "public class Game {\n}\n", so the result is never empty.
        if (sb.length() == 0)
            sb.append("public class ").append(className).append(" {\n}\n");

        return sb.toString();
    }

    // ── class ─────────────────────────────────────────────────────────────

    private static void genClass(StringBuilder sb, Block b, int indent, boolean is3D) {
        // Writes the whole class for one CLASS_DEF block, defaulting its name to Main. That name
        // is passed to genMainMethod so handler calls are written as Main.update() and so on. The
        // body is walked three times: once for object fields, once to collect handlers, and once
        // for the other members.
        String name = b.field(0).isEmpty() ? "Main" : b.field(0);
        sb.append("public class ").append(name).append(" {\n");

        // Each entry is a {variable name, shape or mesh} pair. The 2D list decides whether
        // _registerObjects is written and called. The 3D list drives the reDraw calls at the end
        // of main.
        List<String[]> objects2d = new ArrayList<>();
        List<String[]> objects3d = new ArrayList<>();

        // Camera state fields
        if (is3D) {
            // These camera statics are shared by every generated method. In 3D mode the update
            // handler runs on its own thread started from main, while main reads the same fields
            // when it prints the final camera position. The camera starts at Z = 100.
            sb.append("    static volatile float _vjCamX=0,_vjCamY=0,_vjCamZ=100;\n");
            sb.append("    static volatile float _vjCamYaw=0,_vjCamPitch=0;\n");
        }

        // Object declarations
        for (Block child : b.body) {
            // Object declarations are hoisted to the top of the class as static fields, wherever
            // they sit in the body, so handlers and main can refer to them.
            if (child.type == BlockType.VJ_OBJECT_NEW) {
                String oname = child.field(0).isEmpty() ? "player" : child.field(0);
                // The shape text is used verbatim as an enum constant name, so it must match the
                // constant's case. Mesh names below are uppercased instead.
                String shape = child.field(1).isEmpty() ? "RECTANGLE" : child.field(1);
                objects2d.add(new String[]{ oname, shape });
                sb.append("    static VJObject ").append(oname)
                  .append(" = new VJObject(VJObject.Shape.").append(shape).append(");\n");
            } else if (child.type == BlockType.VJ3D_OBJECT_NEW) {
                String oname = child.field(0).isEmpty() ? "cube" : child.field(0);
                String mesh  = child.field(1).isEmpty() ? "CUBE"  : child.field(1).toUpperCase();
                objects3d.add(new String[]{ oname, mesh });
                // The variable name is also passed as a string literal, so a block named "box"
                // yields new _VJObj3D("box", "CUBE").
                sb.append("    static _VJObj3D ").append(oname)
                  .append(" = new _VJObj3D(\"").append(oname).append("\", \"").append(mesh).append("\");\n");
            }
        }

        // Helper that registers all 2D objects
        if (!objects2d.isEmpty()) {
            // Written only when at least one 2D object exists. genMainMethod calls it under the
            // same condition, so the call never names a missing method.
            sb.append("    static void _registerObjects() {\n");
            for (String[] obj : objects2d)
                sb.append("        VJCanvas.get().registerObject(\"").append(obj[0])
                  .append("\", ").append(obj[0]).append(");\n");
            sb.append("    }\n");
        }

        // Collect event handlers to wire up in main()
        List<String[]> handlers = new ArrayList<>();
        // Each entry is {event kind, method name}. The default names here must stay equal to the
        // ones genBlock uses when it writes the handler methods. Otherwise main would call a
        // method that was never written. Only direct children of the class body are collected.
        for (Block child : b.body) {
            // Any other block type is ignored here. The switch has no default, so nothing is added
            // for it.
            switch (child.type) {
                case ON_UPDATE   -> handlers.add(new String[]{"Update",
                                        child.field(0).isEmpty() ? "update"      : child.field(0)});
                case ON_CLICK    -> handlers.add(new String[]{"Click",
                                        child.field(0).isEmpty() ? "onClick"     : child.field(0)});
                case ON_MOUSE_MOVE -> handlers.add(new String[]{"MouseMove",
                                        child.field(0).isEmpty() ? "onMouseMove" : child.field(0)});
            }
        }

        // Remaining members; object declarations were already emitted above
        for (Block child : b.body) {
            // These two types were already written as fields above. Passing them to genBlock would
            // declare each object a second time.
            if (child.type == BlockType.VJ_OBJECT_NEW || child.type == BlockType.VJ3D_OBJECT_NEW) continue;
            // Class members are indented 4 spaces (0 + TAB). Only MAIN_METHOD receives the
            // collected handlers and object lists. The three boolean arguments are derived from
            // the lists, not from any other state.
            if (child.type == BlockType.MAIN_METHOD)
                genMainMethod(sb, child, indent + TAB, name, handlers, !objects2d.isEmpty(), is3D, !objects3d.isEmpty(), objects3d);
            else
                genBlock(sb, child, indent + TAB);
        }

        sb.append("}\n");
    }

    // ── main() ────────────────────────────────────────────────────────────

    private static void genMainMethod(StringBuilder sb, Block b, int indent,
                                       String className, List<String[]> handlers,
                                       boolean has2DObjects, boolean is3D,
                                       boolean has3DObjects, List<String[]> objects3d) {
        // Writes main in a fixed order. First the canvas is shown and objects registered, then
        // handlers are wired, then the repaint loop starts, then the user's statements run, and
        // last comes the 3D finishing sequence or a stdout flush. Handlers are therefore live
        // before any user statement in main runs.
        String pad = " ".repeat(indent);
        sb.append(pad).append("public static void main(String[] args) {\n");

        if (has2DObjects) {
            // The canvas is shown before registration and before any handler thread starts, so
            // registered objects and handler code find a window to draw into.
            sb.append(pad).append("    VJCanvas.show(\"App\");\n");
            sb.append(pad).append("    _registerObjects();\n");
        }

        // Numbers the thread variables so that two Update handlers get distinct locals, _vjUT0 and
        // _vjUT1, inside the same main.
        int tidx = 0;
        for (String[] h : handlers) {
            switch (h[0]) {
                case "Update" -> {
                    // In 3D mode the update thread is always a daemon.
                    if (is3D) {
                        String tn = "_vjUT" + tidx++;
                        sb.append(pad).append("    Thread ").append(tn).append(" = new Thread(() -> {\n");
                        sb.append(pad).append("        while (!Thread.currentThread().isInterrupted()) {\n");
                        // The handler is called again and again until the thread is interrupted.
                        // Any Exception thrown by one call is swallowed, so a failing frame does
                        // not end the loop.
                        sb.append(pad).append("            try { ").append(className).append(".").append(h[1]).append("(); }\n");
                        sb.append(pad).append("            catch (Exception _e) {}\n");
                        sb.append(pad).append("        }\n    });\n");
                        sb.append(pad).append("    ").append(tn).append(".setDaemon(true); ").append(tn).append(".start();\n");
                    } else {
                        // Call the update handler repeatedly on a thread until interrupted; it is a
                        // daemon only when a canvas window keeps the JVM alive
                        String tn = "_vjUT" + tidx++;
                        sb.append(pad).append("    Thread ").append(tn).append(" = new Thread(() -> {\n");
                        sb.append(pad).append("        while (!Thread.currentThread().isInterrupted()) {\n");
                        sb.append(pad).append("            try { ").append(className).append(".").append(h[1]).append("(); }\n");
                        sb.append(pad).append("            catch (Exception _e) {}\n");
                        sb.append(pad).append("        }\n    });\n");
                        // The boolean is printed as source text. With no 2D objects this writes
                        // setDaemon(false).
                        sb.append(pad).append("    ").append(tn).append(".setDaemon(").append(has2DObjects).append("); ").append(tn).append(".start();\n");
                    }
                }
                case "Click" -> {
                    // Click handlers are not threads. They are passed as a lambda to the runtime
                    // class that matches the mode, for example VJRuntime.registerOnClick(() ->
                    // Main.onClick()).
                    if (is3D)
                        sb.append(pad).append("    _VJRuntime3D.registerOnClick(() -> ").append(className).append(".").append(h[1]).append("());\n");
                    else
                        sb.append(pad).append("    VJRuntime.registerOnClick(() -> ").append(className).append(".").append(h[1]).append("());\n");
                }
                // Same wiring as Click, using the mouse-move registration of the chosen runtime.
                case "MouseMove" -> {
                    if (is3D)
                        sb.append(pad).append("    _VJRuntime3D.registerOnMouseMove(() -> ").append(className).append(".").append(h[1]).append("());\n");
                    else
                        sb.append(pad).append("    VJRuntime.registerOnMouseMove(() -> ").append(className).append(".").append(h[1]).append("());\n");
                }
            }
        }

        // The loop sleeps 16 ms between repaints, about 62 repaints per second (1000 / 16 = 62.5).
        // An interrupt during the sleep breaks the loop. Any other exception is ignored so drawing
        // keeps going.
        if (has2DObjects) {
            // Persistent repaint loop — drives the canvas without needing user code inside onUpdate
            sb.append(pad).append("    Thread _vjLoop = new Thread(() -> {\n");
            sb.append(pad).append("        while (!Thread.currentThread().isInterrupted()) {\n");
            sb.append(pad).append("            try {\n");
            sb.append(pad).append("                VJCanvas.get().repaint();\n");
            sb.append(pad).append("                Thread.sleep(16);\n");
            sb.append(pad).append("            } catch (InterruptedException _e) { break; }\n");
            sb.append(pad).append("              catch (Exception _e) {}\n");
            sb.append(pad).append("        }\n    });\n");
            sb.append(pad).append("    _vjLoop.setDaemon(true);\n");
            sb.append(pad).append("    _vjLoop.start();\n");
        }

        // The user's statements come after all setup, so the body can rely on handlers and the
        // repaint loop already running. Blocks chained after the main block through next are
        // written inside main too.
        for (Block c : b.body) genStatement(sb, c, indent + TAB);
        if (b.next != null)    genStatement(sb, b.next, indent + TAB);

        if (is3D) {
            // After the user code the current camera position is sent once, even if the body never
            // moved the camera. Next comes reDraw for each declared 3D object, then _flush, and
            // then start as the last call of main.
            sb.append(" ".repeat(indent + TAB)).append("_VJRuntime3D.print(\"##VJ_CMD_3D## CAMERA3D_POS \"+_vjCamX+\" \"+_vjCamY+\" \"+_vjCamZ);\n");
            for (String[] obj : objects3d) {
                String on = obj[0];
                // The null check is part of the generated text, so each object line reads, for
                // example, if (cube != null) cube.reDraw();.
                sb.append(" ".repeat(indent + TAB)).append("if (").append(on).append(" != null) ").append(on).append(".reDraw();\n");
            }
            sb.append(" ".repeat(indent + TAB)).append("_VJRuntime3D._flush();\n");
            sb.append(" ".repeat(indent + TAB)).append("_VJRuntime3D.start();\n");
        } else {
            // flush System.out so all buffered output is visible
            sb.append(" ".repeat(indent + TAB)).append("System.out.flush();\n");
        }

        sb.append(pad).append("}\n");
    }

    // ── block dispatch ────────────────────────────────────────────────────

    private static void genBlock(StringBuilder sb, Block b, int indent) {
        // Writes class-level members: handler and method definitions, static variable fields and
        // object fields. Any other type is passed to genStatement at the same indent. Returning on
        // null lets callers pass b.next without checking it.
        if (b == null) return;
        String pad = " ".repeat(indent);

        switch (b.type) {
            case ON_UPDATE -> {
                // This default must match the "update" default that genClass uses when it wires
                // Update handlers in main.
                String mn = b.field(0).isEmpty() ? "update" : b.field(0);
                sb.append(pad).append("public static void ").append(mn).append("() {\n");
                // In 3D mode every update handler declares the locals _mouseDX and _mouseDY. The
                // IS_MOUSE_MOVING_* values in genValue compile to expressions over these names,
                // for example "(_mouseDX > 0)", so those blocks only work inside a 3D update
                // handler.
                if (_is3D) {
                    // consume mouse deltas at the start of each update frame
                    sb.append(pad).append("    double _mouseDX = _VJRuntime3D.consumeMouseDX();\n");
                    sb.append(pad).append("    double _mouseDY = _VJRuntime3D.consumeMouseDY();\n");
                }
                for (Block c : b.body) genStatement(sb, c, indent + TAB);
                if (b.next != null) genStatement(sb, b.next, indent + TAB);
                sb.append(pad).append("}\n");
            }
            case ON_CLICK -> {
                // Default "onClick" pairs with the name genClass registers for Click.
                String mn = b.field(0).isEmpty() ? "onClick" : b.field(0);
                sb.append(pad).append("public static void ").append(mn).append("() {\n");
                for (Block c : b.body) genStatement(sb, c, indent + TAB);
                if (b.next != null) genStatement(sb, b.next, indent + TAB);
                sb.append(pad).append("}\n");
            }
            case ON_MOUSE_MOVE -> {
                // Default "onMouseMove" pairs with the name genClass registers for MouseMove.
                String mn = b.field(0).isEmpty() ? "onMouseMove" : b.field(0);
                sb.append(pad).append("public static void ").append(mn).append("() {\n");
                for (Block c : b.body) genStatement(sb, c, indent + TAB);
                if (b.next != null) genStatement(sb, b.next, indent + TAB);
                sb.append(pad).append("}\n");
            }
            // This path is reached only when a MAIN_METHOD block is not a direct class child
            // handled by genMainMethod. It writes a simpler main that wires no handlers. In 3D
            // mode it calls start before the body.
            case MAIN_METHOD -> {
                sb.append(pad).append("public static void main(String[] args) {\n");
                if (_is3D) {
                    sb.append(pad).append("    _VJRuntime3D.start();\n");
                } else {
                    sb.append(pad).append("    VJCanvas.show(\"App\");\n");
                    sb.append(pad).append("    _registerObjects();\n");
                }
                for (Block c : b.body) genStatement(sb, c, indent + TAB);
                // No null check is needed here, because genStatement returns at once on null.
                genStatement(sb, b.next, indent + TAB);
                sb.append(" ".repeat(indent + TAB)).append("System.out.flush();\n");
                sb.append(pad).append("}\n");
                // Returning skips the next-following at the end of this method. The chain was
                // already written inside the method body, so it would otherwise appear again as
                // class members.
                return;
            }
            case METHOD_DEF -> {
                // Methods are always public static void with no parameters, defaulting to
                // myMethod. METHOD_CALL statements call them with an empty argument list.
                String mn = b.field(0).isEmpty() ? "myMethod" : b.field(0);
                sb.append(pad).append("public static void ").append(mn).append("() {\n");
                for (Block c : b.body) genStatement(sb, c, indent + TAB);
                if (b.next != null) genStatement(sb, b.next, indent + TAB);
                sb.append(pad).append("}\n");
            }
            // Variable blocks become static fields. The initializer is the expression from input
            // 0, or a literal default for the type. For example, an int named score with no input
            // yields "static int score = 0;".
            case VAR_INT -> {
                String vn = b.field(0).isEmpty() ? "myInt" : b.field(0);
                String val = b.input(0) != null ? genValue(b.input(0)) : "0";
                sb.append(pad).append("static int ").append(vn).append(" = ").append(val).append(";\n");
            }
            case VAR_STRING -> {
                String vn = b.field(0).isEmpty() ? "myStr" : b.field(0);
                // The default is the empty string literal written as two quote characters.
                String val = b.input(0) != null ? genValue(b.input(0)) : "\"\"";
                sb.append(pad).append("static String ").append(vn).append(" = ").append(val).append(";\n");
            }
            case VAR_DOUBLE -> {
                String vn = b.field(0).isEmpty() ? "myDouble" : b.field(0);
                String val = b.input(0) != null ? genValue(b.input(0)) : "0.0";
                sb.append(pad).append("static double ").append(vn).append(" = ").append(val).append(";\n");
            }
            case VAR_BOOLEAN -> {
                String vn = b.field(0).isEmpty() ? "myBool" : b.field(0);
                String val = b.input(0) != null ? genValue(b.input(0)) : "false";
                sb.append(pad).append("static boolean ").append(vn).append(" = ").append(val).append(";\n");
            }
            // Reached when genStatement delegates a local declaration, or through a next chain.
            // The text matches genClass's field declaration so that the leading "static " can be
            // stripped for locals.
            case VJ_OBJECT_NEW -> {
                String on = b.field(0).isEmpty() ? "player" : b.field(0);
                String sh = b.field(1).isEmpty() ? "RECTANGLE" : b.field(1);
                sb.append(pad).append("static VJObject ").append(on)
                  .append(" = new VJObject(VJObject.Shape.").append(sh).append(");\n");
            }
            case VJ3D_OBJECT_NEW -> {
                String on = b.field(0).isEmpty() ? "cube" : b.field(0);
                // The mesh name is uppercased here exactly as in genClass, so the same block gives
                // the same text in either path.
                String ms = b.field(1).isEmpty() ? "CUBE" : b.field(1).toUpperCase();
                sb.append(pad).append("static _VJObj3D ").append(on)
                  .append(" = new _VJObj3D(\"").append(on).append("\", \"").append(ms).append("\");\n");
            }
            // Statement blocks found at class level are written by genStatement at this indent.
            default -> genStatement(sb, b, indent);
        }
        // Siblings chained through next are emitted in order at the same indentation; a method or
        // event block already emitted its next inside its body.
        if (b.next != null && !b.type.isHat()) genBlock(sb, b.next, indent);
    }

    // ── statement ────────────────────────────────────────────────────────

    private static void genStatement(StringBuilder sb, Block b, int indent) {
        // Writes one statement, then follows its next chain at the same indent by recursion.
        // Nested bodies of IF, loops and similar blocks are lists written at indent + TAB. A type
        // with no case here writes nothing, but its next chain is still followed.
        if (b == null) return;
        String pad = " ".repeat(indent);

        switch (b.type) {
            // declarations are emitted by genBlock; in a method body they are locals, so the
            // text loses "static", and only this block is emitted (its next follows below)
            case VAR_INT, VAR_STRING, VAR_DOUBLE, VAR_BOOLEAN, VJ_OBJECT_NEW, VJ3D_OBJECT_NEW -> {
                StringBuilder decl = new StringBuilder();
                // next is detached so genBlock writes only this declaration. Otherwise its
                // siblings would be written into decl as class members and only the first would
                // lose "static". next is then restored so the tree is unchanged, and the siblings
                // follow through the last line of this method.
                Block next = b.next;
                b.next = null;
                genBlock(decl, b, indent);
                b.next = next;
                // Only the first "static " is removed, which is the modifier right after the
                // indent. For example, "    static int score = 0;\n" becomes "    int score =
                // 0;\n".
                sb.append(decl.toString().replaceFirst("static ", ""));
            }

            // ── 3D camera FPS movement ────────────────────────────────────
            case CAM3D_MOVE_FORWARD -> {
                // Moves along the view direction built from yaw and pitch in degrees. At yaw 0 and
                // pitch 0 with speed 1, X gains sin 0 = 0 and Z gains -cos 0 = -1, so forward
                // lowers Z by 1. At yaw 90, X gains 1 and Z gains about 0.
                String spd = b.input(0) != null ? genValue(b.input(0)) : "1";
                // The braces scope _spd, _yr and _pr. Two move blocks in the same method therefore
                // do not declare the same local twice.
                sb.append(pad).append("{\n");
                sb.append(pad).append("    float _spd = (float)(").append(spd).append(");\n");
                sb.append(pad).append("    double _yr = Math.toRadians(_vjCamYaw);\n");
                sb.append(pad).append("    double _pr = Math.toRadians(_vjCamPitch);\n");
                sb.append(pad).append("    _vjCamX += (float)(Math.cos(_pr) * Math.sin(_yr) * _spd);\n");
                // Y is subtracted, so a pitch of 90 with speed 1 lowers _vjCamY by 1. A pitch of 0
                // leaves Y unchanged.
                sb.append(pad).append("    _vjCamY -= (float)(Math.sin(_pr) * _spd);\n");
                sb.append(pad).append("    _vjCamZ += (float)(-Math.cos(_pr) * Math.cos(_yr) * _spd);\n");
                // Each move sends the new position and flushes at once, so the runtime sees every
                // step, not only the final one.
                sb.append(pad).append("    _VJRuntime3D.print(\"##VJ_CMD_3D## CAMERA3D_POS \"+_vjCamX+\" \"+_vjCamY+\" \"+_vjCamZ);\n");
                sb.append(pad).append("    _VJRuntime3D._flush();\n");
                sb.append(pad).append("}\n");
            }
            case CAM3D_MOVE_VERTICAL -> {
                // Vertical motion ignores yaw and pitch and adds the speed straight to Y,
                // defaulting to 1.
                String spd = b.input(0) != null ? genValue(b.input(0)) : "1";
                sb.append(pad).append("{\n");
                sb.append(pad).append("    _vjCamY += (float)(").append(spd).append(");\n");
                sb.append(pad).append("    _VJRuntime3D.print(\"##VJ_CMD_3D## CAMERA3D_POS \"+_vjCamX+\" \"+_vjCamY+\" \"+_vjCamZ);\n");
                sb.append(pad).append("    _VJRuntime3D._flush();\n");
                sb.append(pad).append("}\n");
            }
            case CAM3D_MOVE_SIDE -> {
                // Strafes sideways relative to yaw. At yaw 0, speed 2 adds 2 to X and 0 to Z. At
                // yaw 90 it adds 2 to Z instead.
                String spd = b.input(0) != null ? genValue(b.input(0)) : "1";
                sb.append(pad).append("{\n");
                sb.append(pad).append("    float _spd = (float)(").append(spd).append(");\n");
                sb.append(pad).append("    double _yr = Math.toRadians(_vjCamYaw);\n");
                sb.append(pad).append("    _vjCamX += (float)(Math.cos(_yr) * _spd);\n");
                sb.append(pad).append("    _vjCamZ += (float)(Math.sin(_yr) * _spd);\n");
                sb.append(pad).append("    _VJRuntime3D.print(\"##VJ_CMD_3D## CAMERA3D_POS \"+_vjCamX+\" \"+_vjCamY+\" \"+_vjCamZ);\n");
                sb.append(pad).append("    _VJRuntime3D._flush();\n");
                sb.append(pad).append("}\n");
            }
            case CAM3D_SET_POS -> {
                // The defaults are (0, 0, 5). The fields are set on one line, and the next line
                // prints a command built from the same three expressions.
                String x = b.input(0) != null ? genValue(b.input(0)) : "0";
                String y = b.input(1) != null ? genValue(b.input(1)) : "0";
                String z = b.input(2) != null ? genValue(b.input(2)) : "5";
                sb.append(pad).append("_vjCamX=(float)(").append(x).append("); ");
                sb.append("_vjCamY=(float)(").append(y).append("); ");
                sb.append("_vjCamZ=(float)(").append(z).append(");\n");
                sb.append(pad).append("_VJRuntime3D.print(\"##VJ_CMD_3D## CAMERA3D_POS \"+(").append(x).append(")+\" \"+(").append(y).append(")+\" \"+(").append(z).append("));\n");
            }
            case CAM3D_SET_ROT -> {
                // Yaw and pitch are stored in degrees. The move cases convert them with
                // Math.toRadians.
                String yaw   = b.input(0) != null ? genValue(b.input(0)) : "0";
                String pitch = b.input(1) != null ? genValue(b.input(1)) : "0";
                sb.append(pad).append("_vjCamYaw=(float)(").append(yaw).append("); ");
                sb.append("_vjCamPitch=(float)(").append(pitch).append(");\n");
                sb.append(pad).append("_VJRuntime3D.print(\"##VJ_CMD_3D## CAMERA3D_ROT \"+(").append(yaw).append(")+\" \"+(").append(pitch).append("));\n");
            }

            case SYSTEM_PRINTLN -> {
                // A flush follows every println, so output appears in order even when a handler
                // thread is writing too.
                String val = b.input(0) != null ? genValue(b.input(0)) : "\"\"";
                sb.append(pad).append("System.out.println(").append(val).append(");\n");
                sb.append(pad).append("System.out.flush();\n");
            }
            case SCENE_CLEAR -> sb.append(pad).append("VJCanvas.get().clearScene();\n");
            case SCENE_CLEARP -> sb.append(pad).append("VJCanvas.get().clearPrints();\n");
            case VJ_SET_EFFECT -> {
                String obj = b.field(0).isEmpty() ? "player" : b.field(0);
                // The effect name is uppercased, and only "GLOW" selects setGlow. Any other name,
                // including the TRANSPARENCY default, selects setTransparency. The value is cast
                // to int, with 50 as its default.
                String effect = b.field(1).isEmpty() ? "TRANSPARENCY" : b.field(1).toUpperCase();
                String val = b.input(0) != null ? genValue(b.input(0)) : "50";
                if (effect.equals("GLOW"))
                    sb.append(pad).append(obj).append(".setGlow((int)(").append(val).append("));\n");
                else
                    sb.append(pad).append(obj).append(".setTransparency((int)(").append(val).append("));\n");
            }
            case SCENE_PRINT -> {
                // String.valueOf lets a numeric expression serve as text. Position is cast to int,
                // and the duration is cast to double, defaulting to 3.0.
                String txt = b.input(0) != null ? genValue(b.input(0)) : "\"\"";
                String x = b.input(1) != null ? genValue(b.input(1)) : "0";
                String y = b.input(2) != null ? genValue(b.input(2)) : "0";
                String sec = b.input(3) != null ? genValue(b.input(3)) : "3.0";
                sb.append(pad).append("VJCanvas.get().scenePrint(String.valueOf(").append(txt)
                  .append("), (int)(").append(x).append("), (int)(").append(y)
                  .append("), (double)(").append(sec).append("));\n");
            }
            case SCENE_BG -> {
                // The three components are written unchanged into a java.awt.Color constructor. A
                // repaint follows so the new background shows.
                String r = b.input(0) != null ? genValue(b.input(0)) : "0";
                String g = b.input(1) != null ? genValue(b.input(1)) : "0";
                String bv = b.input(2) != null ? genValue(b.input(2)) : "0";
                sb.append(pad).append("VJCanvas.get().setBackground(new java.awt.Color(").append(r).append(", ").append(g).append(", ").append(bv).append("));\n");
                sb.append(pad).append("VJCanvas.get().repaint();\n");
            }
            case CAMERA_POS -> {
                String cx = b.input(0) != null ? genValue(b.input(0)) : "0";
                String cy = b.input(1) != null ? genValue(b.input(1)) : "0";
                // The camera offsets are public int fields on the canvas, written directly.
                sb.append(pad).append("VJCanvas.get()._cameraX = (int)(").append(cx).append(");\n");
                sb.append(pad).append("VJCanvas.get()._cameraY = (int)(").append(cy).append(");\n");
            }

            case VJ_SET_IMAGE -> {
                String obj = b.field(0).isEmpty() ? "player" : b.field(0);
                String path = b.field(1).isEmpty() ? "player.png" : b.field(1);
                // Backslashes are doubled so the path stays a valid literal. For example,
                // C:\img\p.png is written as "C:\\img\\p.png".
                sb.append(pad).append(obj).append(".loadImage(\"").append(path.replace("\\", "\\\\")).append("\");\n");
            }

            case VJ_DRAW -> {
                String obj = b.field(0).isEmpty() ? "player" : b.field(0);
                String w = b.input(0) != null ? genValue(b.input(0)) : null;
                String h = b.input(1) != null ? genValue(b.input(1)) : null;
                // The size is set only when both inputs are connected. With just one connected,
                // the object is drawn at its current size.
                if (w != null && h != null) {
                    sb.append(pad).append(obj).append(".setSize((int)(").append(w).append("), (int)(").append(h).append("));\n");
                    sb.append(pad).append(obj).append(".draw(VJCanvas.get().getGraphics2D());\n");
                } else {
                    sb.append(pad).append(obj).append(".draw(VJCanvas.get().getGraphics2D());\n");
                }
                sb.append(pad).append("VJCanvas.get().repaint();\n");
            }
            case VJ_SET_LEVEL -> {
                String obj = b.field(0).isEmpty() ? "player" : b.field(0);
                String lvl = b.input(0) != null ? genValue(b.input(0)) : "0";
                // The level is cast to int and defaults to 0.
                sb.append(pad).append(obj).append(".setLevel((int)(").append(lvl).append("));\n");
            }

            // A bare repaint request with no other effect.
            case VJ_REDRAW -> sb.append(pad).append("VJCanvas.get().repaint();\n");

            case VJ_SET_SIZE_OBJ -> {
                String obj = b.field(0).isEmpty() ? "player" : b.field(0);
                // Object statements use the field 0 name verbatim as a variable, defaulting to
                // player, so it must match a declared object.
                String sz  = b.input(0) != null ? genValue(b.input(0)) : "50";
                sb.append(pad).append(obj).append(".setSize((int)(").append(sz).append("));\n");
            }
            case VJ_SET_COLOR_OBJ -> {
                String obj = b.field(0).isEmpty() ? "player" : b.field(0);
                String r   = b.input(0) != null ? genValue(b.input(0)) : "255";
                String g   = b.input(1) != null ? genValue(b.input(1)) : "255";
                String bv  = b.input(2) != null ? genValue(b.input(2)) : "255";
                // Unlike most statements here, the colour components are passed without a cast.
                // Each defaults to 255.
                sb.append(pad).append(obj).append(".setColor(").append(r).append(", ").append(g).append(", ").append(bv).append(");\n");
            }
            case VJ_MOVE -> {
                String obj = b.field(0).isEmpty() ? "player" : b.field(0);
                String px = b.input(0) != null ? genValue(b.input(0)) : "1";
                // The step defaults to 1, and a repaint follows the move.
                sb.append(pad).append(obj).append(".move(").append(px).append(");\n");
                sb.append(pad).append("VJCanvas.get().repaint();\n");
            }
            case VJ_SET_POS -> {
                String obj = b.field(0).isEmpty() ? "player" : b.field(0);
                String x   = b.input(0) != null ? genValue(b.input(0)) : "0";
                String y   = b.input(1) != null ? genValue(b.input(1)) : "0";
                sb.append(pad).append(obj).append(".setPos(").append(x).append(", ").append(y).append(");\n");
                sb.append(pad).append("VJCanvas.get().repaint();\n");
            }
            case VJ_SET_ROTATION -> {
                String obj = b.field(0).isEmpty() ? "player" : b.field(0);
                String deg = b.input(0) != null ? genValue(b.input(0)) : "0";
                // Rotation setters are not followed by a repaint, unlike the position setters
                // around them.
                sb.append(pad).append(obj).append(".setRotation(").append(deg).append(");\n");
            }
            case VJ_SET_X -> {
                String obj = b.field(0).isEmpty() ? "player" : b.field(0);
                String x   = b.input(0) != null ? genValue(b.input(0)) : "0";
                // Writes the public x field directly rather than through a setter, then repaints.
                sb.append(pad).append(obj).append(".x = ").append(x).append(";\n");
                sb.append(pad).append("VJCanvas.get().repaint();\n");
            }
            case VJ_SET_Y -> {
                String obj = b.field(0).isEmpty() ? "player" : b.field(0);
                String y   = b.input(0) != null ? genValue(b.input(0)) : "0";
                sb.append(pad).append(obj).append(".y = ").append(y).append(";\n");
                sb.append(pad).append("VJCanvas.get().repaint();\n");
            }
            case VJ_CHANGE_X -> {
                String obj = b.field(0).isEmpty() ? "player" : b.field(0);
                String dx  = b.input(0) != null ? genValue(b.input(0)) : "0";
                // A relative change through changeX, defaulting to 0, then a repaint.
                sb.append(pad).append(obj).append(".changeX(").append(dx).append(");\n");
                sb.append(pad).append("VJCanvas.get().repaint();\n");
            }
            case VJ_CHANGE_Y -> {
                String obj = b.field(0).isEmpty() ? "player" : b.field(0);
                String dy  = b.input(0) != null ? genValue(b.input(0)) : "0";
                sb.append(pad).append(obj).append(".changeY(").append(dy).append(");\n");
                sb.append(pad).append("VJCanvas.get().repaint();\n");
            }
            case VJ_CHANGE_ROTATION -> {
                String obj = b.field(0).isEmpty() ? "player" : b.field(0);
                String deg = b.input(0) != null ? genValue(b.input(0)) : "0";
                // Adds to the current rotation through rotate, unlike the absolute setRotation
                // above.
                sb.append(pad).append(obj).append(".rotate(").append(deg).append(");\n");
            }
            case POINT_TOWARDS -> {
                String obj    = b.field(0).isEmpty() ? "player" : b.field(0);
                // The target field selects MOUSE, CENTER or, for any other text, an object
                // variable of that name.
                String target = b.field(1).isEmpty() ? "MOUSE"  : b.field(1);
                switch (target.toUpperCase()) {
                    // Object coordinates count from the canvas centre. On an 800 by 600 canvas
                    // with the object at (0, 0) and the mouse at (500, 300), the angle is
                    // atan2(300 - 300, 500 - 400) = 0 degrees.
                    case "MOUSE" -> sb.append(pad)
                        .append("{ int _mx=VJRuntime.mouseX,_my=VJRuntime.mouseY; int _cx=VJCanvas.get().getWidth()/2,_cy=VJCanvas.get().getHeight()/2; ")
                        .append(obj).append(".setRotation(Math.toDegrees(Math.atan2(_my-(_cy+").append(obj).append(".y),_mx-(_cx+").append(obj).append(".x)))); }\n");
                    // Points toward the origin of object coordinates. An object at (100, 0) gets
                    // atan2(0, -100), which is 180 degrees.
                    case "CENTER" -> sb.append(pad).append(obj).append(".setRotation(Math.toDegrees(Math.atan2(0-").append(obj).append(".y,0-").append(obj).append(".x)));\n");
                    // The target text is used verbatim as a variable name. toUpperCase only
                    // affects which case is chosen.
                    default       -> sb.append(pad).append(obj).append(".setRotation(Math.toDegrees(Math.atan2(").append(target).append(".y-").append(obj).append(".y,").append(target).append(".x-").append(obj).append(".x)));\n");
                }
            }

            // _VJSound is written with the runtime files (BlockEditorWindow.ensureVJRuntimeFiles).
            case SOUND_PLAY -> sb.append(pad).append("_VJSound.play(\"src/resources/").append(b.field(0).isEmpty() ? "sound.wav" : b.field(0).replace("\\", "\\\\")).append("\");\n");
            // Loop and stop build the path the same way as play: src/resources/ plus the field
            // with its backslashes doubled, defaulting to sound.wav.
            case SOUND_LOOP -> sb.append(pad).append("_VJSound.loop(\"src/resources/").append(b.field(0).isEmpty() ? "sound.wav" : b.field(0).replace("\\", "\\\\")).append("\");\n");
            case SOUND_STOP -> sb.append(pad).append("_VJSound.stop(\"src/resources/").append(b.field(0).isEmpty() ? "sound.wav" : b.field(0).replace("\\", "\\\\")).append("\");\n");
            // Takes no path and writes one stopAll call.
            case SOUND_STOP_ALL -> sb.append(pad).append("_VJSound.stopAll();\n");

            case VIDEO_PLAY -> {
                // field(0) is the path; x, y, w and h come from slots 1-4, else from fields 1-4
                String path = b.field(0).isEmpty() ? "video.mp4" : b.field(0);
                // The defaults are x 0, y 0, width 400, height 300.
                String[] xywh = { "0", "0", "400", "300" };
                for (int i = 1; i <= 4; i++)
                    xywh[i - 1] = b.input(i) != null ? genValue(b.input(i)) : b.field(i).isEmpty() ? xywh[i - 1] : b.field(i);
                String x = xywh[0], y = xywh[1], w = xywh[2], h = xywh[3];
                // The same ##VJ_CMD## line that Video.play becomes in JVL code (SourcePreprocessorSV).
                sb.append(pad).append("System.out.println(\"##VJ_CMD## VIDEO_PLAY src/resources/").append(path)
                  .append(" \" + (").append(x).append(") + \" \" + (").append(y)
                  .append(") + \" \" + (").append(w).append(") + \" \" + (").append(h).append("));\n");
            }
            // A fixed command line with no arguments.
            case VIDEO_STOP -> sb.append(pad).append("System.out.println(\"##VJ_CMD## VIDEO_STOP\");\n");

            case IF -> {
                // The condition defaults to true. The IF's own next is written after the closing
                // brace by the last line of this method.
                String cond = b.input(0) != null ? genValue(b.input(0)) : "true";
                sb.append(pad).append("if (").append(cond).append(") {\n");
                for (Block c : b.body) genStatement(sb, c, indent + TAB);
                sb.append(pad).append("}\n");
            }
            case IF_ELSE -> {
                String cond = b.input(0) != null ? genValue(b.input(0)) : "true";
                sb.append(pad).append("if (").append(cond).append(") {\n");
                for (Block c : b.body)     genStatement(sb, c, indent + TAB);
                sb.append(pad).append("} else {\n");
                // The else branch comes from a separate list, elseBody, at the same nested indent
                // as the then branch.
                for (Block c : b.elseBody) genStatement(sb, c, indent + TAB);
                sb.append(pad).append("}\n");
            }
            case FOR_LOOP -> {
                String count = b.input(0) != null ? genValue(b.input(0)) : "10";
                String var   = b.field(0).isEmpty() ? "i" : b.field(0);
                // Counts from 0 up to count, not including count. The defaults give for (int i=0;
                // i<10; i++), which runs 10 times.
                sb.append(pad).append("for (int ").append(var).append("=0; ").append(var)
                  .append("<").append(count).append("; ").append(var).append("++) {\n");
                for (Block c : b.body) genStatement(sb, c, indent + TAB);
                sb.append(pad).append("}\n");
            }
            case WHILE_LOOP -> {
                // With no condition connected this writes while (true).
                String cond = b.input(0) != null ? genValue(b.input(0)) : "true";
                sb.append(pad).append("while (").append(cond).append(") {\n");
                for (Block c : b.body) genStatement(sb, c, indent + TAB);
                sb.append(pad).append("}\n");
            }
            case ASSIGN -> {
                String varN = b.field(0).isEmpty() ? "myVar" : b.field(0);
                String val  = b.input(0) != null ? genValue(b.input(0)) : "0";
                // Plain assignment to the named variable. No type is declared, so the name must
                // already exist.
                sb.append(pad).append(varN).append(" = ").append(val).append(";\n");
            }
            case METHOD_CALL -> {
                String cls = b.field(0).isEmpty() ? "ClassName"  : b.field(0);
                String mth = b.field(1).isEmpty() ? "methodName" : b.field(1);
                // Writes a call with no arguments in Class.method() form, using ClassName and
                // methodName as placeholders when the fields are empty.
                sb.append(pad).append(cls).append(".").append(mth).append("();\n");
            }
            case RETURN -> {
                String val = b.input(0) != null ? genValue(b.input(0)) : "";
                // With no input the value is empty and this writes "return;". Otherwise it writes
                // "return" plus a space and the expression.
                sb.append(pad).append("return").append(val.isEmpty() ? "" : " " + val).append(";\n");
            }
            // Adds a shutdown hook whose body is empty.
            case SYS_STOP_ON_EXIT -> sb.append(pad).append("Runtime.getRuntime().addShutdownHook(new Thread(() -> {}));\n");
            case SYS_SLEEP -> {
                String ms = b.input(0) != null ? genValue(b.input(0)) : "1000";
                // On interruption the interrupt flag is set again. The generated update loop tests
                // isInterrupted, so a sleep inside that handler still lets the loop end.
                sb.append(pad).append("try { Thread.sleep((long)(").append(ms)
                  .append(")); } catch (InterruptedException _e) { Thread.currentThread().interrupt(); }\n");
            }
            // Exits with status 0.
            case SYS_EXIT -> sb.append(pad).append("System.exit(0);\n");

            // ── 3D object statements ──────────────────────────────────────
            case VJ3D_SET_POS -> {
                // 3D object statements default the name to cube and cast every argument to float.
                String obj = b.field(0).isEmpty() ? "cube" : b.field(0);
                String x = b.input(0) != null ? genValue(b.input(0)) : "0";
                String y = b.input(1) != null ? genValue(b.input(1)) : "0";
                String z = b.input(2) != null ? genValue(b.input(2)) : "0";
                sb.append(pad).append(obj).append(".setPos((float)(").append(x).append("), (float)(").append(y).append("), (float)(").append(z).append("));\n");
            }
            case VJ3D_SET_ROT -> {
                String obj = b.field(0).isEmpty() ? "cube" : b.field(0);
                String rx = b.input(0) != null ? genValue(b.input(0)) : "0";
                String ry = b.input(1) != null ? genValue(b.input(1)) : "0";
                String rz = b.input(2) != null ? genValue(b.input(2)) : "0";
                sb.append(pad).append(obj).append(".setRotation((float)(").append(rx).append("), (float)(").append(ry).append("), (float)(").append(rz).append("));\n");
            }
            case VJ3D_SET_SCALE -> {
                String obj = b.field(0).isEmpty() ? "cube" : b.field(0);
                // The scale defaults to 1 on all three axes.
                String sx = b.input(0) != null ? genValue(b.input(0)) : "1";
                String sy = b.input(1) != null ? genValue(b.input(1)) : "1";
                String sz = b.input(2) != null ? genValue(b.input(2)) : "1";
                sb.append(pad).append(obj).append(".setScale((float)(").append(sx).append("), (float)(").append(sy).append("), (float)(").append(sz).append("));\n");
            }
            case VJ3D_SET_COLOR -> {
                String obj = b.field(0).isEmpty() ? "cube" : b.field(0);
                // The colour defaults to 200, 200, 200, and each component is cast to int.
                String r = b.input(0) != null ? genValue(b.input(0)) : "200";
                String g = b.input(1) != null ? genValue(b.input(1)) : "200";
                String bv = b.input(2) != null ? genValue(b.input(2)) : "200";
                sb.append(pad).append(obj).append(".setColor((int)(").append(r).append("), (int)(").append(g).append("), (int)(").append(bv).append("));\n");
            }
            case VJ3D_SET_TEXTURE -> {
                String obj = b.field(0).isEmpty() ? "cube" : b.field(0);
                String path = b.field(1).isEmpty() ? "texture.png" : b.field(1);
                // bare file names are resolved under src/resources/
                String fullPath = path.contains("/") || path.contains("\\") ? path : "src/resources/" + path;
                // Sets the texture path field directly. For example, "wood.png" becomes
                // "src/resources/wood.png", while "tex/wood.png" is kept as given.
                sb.append(pad).append(obj).append("._texturePath = \"").append(fullPath.replace("\\", "\\\\")).append("\";\n");
            }
            case VJ3D_CLEAR_TEXTURE -> {
                String obj = b.field(0).isEmpty() ? "cube" : b.field(0);
                // A single clearTexture call on the named object.
                sb.append(pad).append(obj).append(".clearTexture();\n");
            }
            case VJ3D_MOVE -> {
                String obj = b.field(0).isEmpty() ? "cube" : b.field(0);
                // The speed is cast to float and defaults to 0.1.
                String spd = b.input(0) != null ? genValue(b.input(0)) : "0.1";
                sb.append(pad).append(obj).append(".move((float)(").append(spd).append("));\n");
            }
            case VJ3D_REDRAW -> {
                String obj = b.field(0).isEmpty() ? "cube" : b.field(0);
                // A single reDraw call on the named object.
                sb.append(pad).append(obj).append(".reDraw();\n");
            }
            case VJ3D_CHANGE_X -> {
                String obj = b.field(0).isEmpty() ? "cube" : b.field(0);
                String dx = b.input(0) != null ? genValue(b.input(0)) : "0";
                // Writes the public coordinate directly and sets _dirty = true on the same
                // generated line.
                sb.append(pad).append(obj).append("._x += (float)(").append(dx).append("); ").append(obj).append("._dirty = true;\n");
            }
            case VJ3D_CHANGE_Y -> {
                String obj = b.field(0).isEmpty() ? "cube" : b.field(0);
                String dy = b.input(0) != null ? genValue(b.input(0)) : "0";
                // Same pattern for Y: add to _y, then mark _dirty.
                sb.append(pad).append(obj).append("._y += (float)(").append(dy).append("); ").append(obj).append("._dirty = true;\n");
            }
            case VJ3D_CHANGE_Z -> {
                String obj = b.field(0).isEmpty() ? "cube" : b.field(0);
                String dz = b.input(0) != null ? genValue(b.input(0)) : "0";
                // Same pattern for Z: add to _z, then mark _dirty.
                sb.append(pad).append(obj).append("._z += (float)(").append(dz).append("); ").append(obj).append("._dirty = true;\n");
            }
            case VJ3D_SET_BILLBOARD -> {
                String obj = b.field(0).isEmpty() ? "cube" : b.field(0);
                // The field text becomes a boolean expression verbatim and defaults to true.
                String val = b.field(1).isEmpty() ? "true" : b.field(1);
                sb.append(pad).append(obj).append("._billboard = ").append(val).append(";\n");
            }

            // ── 3D camera settings ────────────────────────────────────────
            case CAM3D_SET_FOV -> {
                // Camera settings are only sent as command lines. No generated field keeps the
                // FOV.
                String fov = b.input(0) != null ? genValue(b.input(0)) : "60";
                sb.append(pad).append("_VJRuntime3D.print(\"##VJ_CMD_3D## CAMERA3D_FOV \"+(").append(fov).append("));\n");
            }
            case CAM3D_FOLLOW -> {
                String obj = b.field(0).isEmpty() ? "cube" : b.field(0);
                // The object's name is written into the command as text, not the object's value.
                sb.append(pad).append("_VJRuntime3D.print(\"##VJ_CMD_3D## CAMERA3D_FOLLOW ").append(obj).append("\");\n");
            }
            case CAM3D_STOP_FOLLOW -> {
                // NONE in the command ends a previous follow.
                sb.append(pad).append("_VJRuntime3D.print(\"##VJ_CMD_3D## CAMERA3D_FOLLOW NONE\");\n");
            }

            // ── 3D light ──────────────────────────────────────────────────
            case LIGHT3D_SET_DIR -> {
                // The default direction components are (0.5, 1, 0.7).
                String x = b.input(0) != null ? genValue(b.input(0)) : "0.5";
                String y = b.input(1) != null ? genValue(b.input(1)) : "1";
                String z = b.input(2) != null ? genValue(b.input(2)) : "0.7";
                sb.append(pad).append("_VJRuntime3D.print(\"##VJ_CMD_3D## LIGHT3D_DIR \"+(").append(x).append(")+\" \"+(").append(y).append(")+\" \"+(").append(z).append("));\n");
            }
            case LIGHT3D_SET_AMBIENT -> {
                // The ambient level defaults to 0.25.
                String val = b.input(0) != null ? genValue(b.input(0)) : "0.25";
                sb.append(pad).append("_VJRuntime3D.print(\"##VJ_CMD_3D## LIGHT3D_AMBIENT \"+(").append(val).append("));\n");
            }

            // ── 3D scene ──────────────────────────────────────────────────
            case SCENE3D_CLEAR -> {
                // Sends a fixed command with no arguments.
                sb.append(pad).append("_VJRuntime3D.print(\"##VJ_CMD_3D## SCENE3D_CLEAR\");\n");
            }
            case SCENE3D_SET_BG -> {
                // The background defaults to 26, 26, 38.
                String r = b.input(0) != null ? genValue(b.input(0)) : "26";
                String g = b.input(1) != null ? genValue(b.input(1)) : "26";
                String bv = b.input(2) != null ? genValue(b.input(2)) : "38";
                sb.append(pad).append("_VJRuntime3D.print(\"##VJ_CMD_3D## SCENE3D_BG \"+(").append(r).append(")+\" \"+(").append(g).append(")+\" \"+(").append(bv).append("));\n");
            }
            case SCENE3D_RESIZE -> {
                // The size defaults to 800 by 600.
                String w = b.input(0) != null ? genValue(b.input(0)) : "800";
                String h = b.input(1) != null ? genValue(b.input(1)) : "600";
                sb.append(pad).append("_VJRuntime3D.print(\"##VJ_CMD_3D## SCENE3D_RESIZE \"+(").append(w).append(")+\" \"+(").append(h).append("));\n");
            }

            // ── 3D HUD statements ─────────────────────────────────────────
            case HUD3D_RECT -> {
                // Each value is wrapped in parentheses inside the string concatenation. Without
                // them, a CONCAT input such as "10 + 5" would print as 105 instead of 15. Values
                // follow the order x y w h r g b.
                String x = b.input(0) != null ? genValue(b.input(0)) : "10";
                String y = b.input(1) != null ? genValue(b.input(1)) : "10";
                String w = b.input(2) != null ? genValue(b.input(2)) : "100";
                String h = b.input(3) != null ? genValue(b.input(3)) : "30";
                String r = b.input(4) != null ? genValue(b.input(4)) : "200";
                String g = b.input(5) != null ? genValue(b.input(5)) : "200";
                String bv = b.input(6) != null ? genValue(b.input(6)) : "200";
                sb.append(pad).append("_VJRuntime3D.print(\"##VJ_CMD_3D## HUD_RECT \"+(")
                  .append(x).append(")+\" \"+(").append(y).append(")+\" \"+(").append(w)
                  .append(")+\" \"+(").append(h).append(")+\" \"+(").append(r)
                  .append(")+\" \"+(").append(g).append(")+\" \"+(").append(bv).append("));\n");
            }
            case HUD3D_IMAGE -> {
                String x = b.input(0) != null ? genValue(b.input(0)) : "10";
                String y = b.input(1) != null ? genValue(b.input(1)) : "10";
                String w = b.input(2) != null ? genValue(b.input(2)) : "64";
                String h = b.input(3) != null ? genValue(b.input(3)) : "64";
                // The image path is appended as plain text after the four numbers, defaulting to
                // hud.png.
                String path = b.field(0).isEmpty() ? "hud.png" : b.field(0);
                sb.append(pad).append("_VJRuntime3D.print(\"##VJ_CMD_3D## HUD_IMAGE \"+(")
                  .append(x).append(")+\" \"+(").append(y).append(")+\" \"+(").append(w)
                  .append(")+\" \"+(").append(h).append(")+\" ").append(path).append("\");\n");
            }
            case HUD3D_BAR -> {
                // Nine values are sent in order: x, y, w, h, val, max, r, g and b.
                String x   = b.input(0) != null ? genValue(b.input(0)) : "10";
                String y   = b.input(1) != null ? genValue(b.input(1)) : "10";
                String w   = b.input(2) != null ? genValue(b.input(2)) : "120";
                String h   = b.input(3) != null ? genValue(b.input(3)) : "16";
                String val = b.input(4) != null ? genValue(b.input(4)) : "50";
                String max = b.input(5) != null ? genValue(b.input(5)) : "100";
                String r   = b.input(6) != null ? genValue(b.input(6)) : "80";
                String gv  = b.input(7) != null ? genValue(b.input(7)) : "200";
                String bv  = b.input(8) != null ? genValue(b.input(8)) : "80";
                sb.append(pad).append("_VJRuntime3D.print(\"##VJ_CMD_3D## HUD_BAR \"+(")
                  .append(x).append(")+\" \"+(").append(y).append(")+\" \"+(").append(w)
                  .append(")+\" \"+(").append(h).append(")+\" \"+(").append(val)
                  .append(")+\" \"+(").append(max).append(")+\" \"+(")
                  .append(r).append(")+\" \"+(").append(gv).append(")+\" \"+(").append(bv).append("));\n");
            }
        }

        // The next sibling is written at the same indent after this statement's own text,
        // including after any closing brace.
        if (b.next != null) genStatement(sb, b.next, indent);
    }

    // ── value generation ──────────────────────────────────────────────────

    static String genValue(Block b) {
        if (b == null) return "null";
        return switch (b.type) {
            // Backslashes are escaped before quotes. Otherwise the backslash added in front of
            // each quote would be doubled too. For example, a"b\ becomes "a\"b\\".
            case STRING_LIT    -> "\"" + b.field(0).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            // Numeric and boolean literal text is used verbatim, with 0, 0.0 or false when empty.
            case INT_LIT       -> b.field(0).isEmpty() ? "0" : b.field(0);
            case DOUBLE_LIT    -> b.field(0).isEmpty() ? "0.0" : b.field(0);
            case BOOL_LIT      -> b.field(0).isEmpty() ? "false" : b.field(0);
            // A variable read is just the name, defaulting to myVar.
            case VAR_READ      -> b.field(0).isEmpty() ? "myVar" : b.field(0);
            // Concatenation has no outer parentheses, so CONCAT("Score: ", ADD(1, 2)) gives
            // "\"Score: \" + (1 + 2)".
            case CONCAT        -> genValue(b.input(0)) + " + " + genValue(b.input(1));
            case ADD           -> "(" + genValue(b.input(0)) + " + " + genValue(b.input(1)) + ")";
            case SUB           -> "(" + genValue(b.input(0)) + " - " + genValue(b.input(1)) + ")";
            case MUL           -> "(" + genValue(b.input(0)) + " * " + genValue(b.input(1)) + ")";
            case DIV           -> "(" + genValue(b.input(0)) + " / " + genValue(b.input(1)) + ")";
            case MOD           -> "(" + genValue(b.input(0)) + " % " + genValue(b.input(1)) + ")";
            case EQ            -> "(" + genValue(b.input(0)) + " == " + genValue(b.input(1)) + ")";
            case NEQ           -> "(" + genValue(b.input(0)) + " != " + genValue(b.input(1)) + ")";
            case LT            -> "(" + genValue(b.input(0)) + " < " + genValue(b.input(1)) + ")";
            case GT            -> "(" + genValue(b.input(0)) + " > " + genValue(b.input(1)) + ")";
            case AND           -> "(" + genValue(b.input(0)) + " && " + genValue(b.input(1)) + ")";
            case OR            -> "(" + genValue(b.input(0)) + " || " + genValue(b.input(1)) + ")";
            // NOT adds no parentheses of its own. NOT(EQ(a, b)) gives "!(a == b)", and a plain
            // variable read gives "!flag".
            case NOT           -> "!" + genValue(b.input(0));
            case CHAT_COLOR    -> { String code = chatFgCode(b.field(0)); yield "\"\\u001B[" + code + "m\""; }
            case CHAT_BG       -> { String code = chatBgCode(b.field(0)); yield "\"\\u001B[" + code + "m\""; }
            case CHAT_FONT     -> { String code = chatFontCode(b.field(0)); yield "\"\\u001B[" + code + "m\""; }
            case CHAT_RESET    -> "\"\\u001B[0m\"";
            case GET_UPS           -> "VJRuntime.getUPS()";
            case GET_MOUSE         -> "VJRuntime.getMousePos()";
            case GET_SCREEN_W      -> "VJCanvas.get().getWidth()";
            case GET_SCREEN_H      -> "VJCanvas.get().getHeight()";
            case GET_KEY_PRESSED   -> "VJRuntime.getLastKey()";
            // The key name is uppercased and defaults to W. The runtime class is chosen from
            // _is3D, which is why generate sets it first.
            case IS_KEY            -> (_is3D ? "_VJRuntime3D" : "VJRuntime") + ".isKeyDown(\"" + (b.field(0).isEmpty() ? "W" : b.field(0).toUpperCase()) + "\")";
            // Mouse button tests use the same mode switch as key tests.
            case IS_MOUSE_L        -> (_is3D ? "_VJRuntime3D" : "VJRuntime") + ".isMouseDown(\"LEFT\")";
            case IS_MOUSE_R        -> (_is3D ? "_VJRuntime3D" : "VJRuntime") + ".isMouseDown(\"RIGHT\")";
            case MATH_RANDOM       -> "Math.random()";
            case MATH_ABS          -> "Math.abs(" + genValue(b.input(0)) + ")";
            case MATH_SQRT         -> "Math.sqrt(" + genValue(b.input(0)) + ")";
            case MATH_MIN          -> "Math.min(" + genValue(b.input(0)) + ", " + genValue(b.input(1)) + ")";
            case MATH_MAX          -> "Math.max(" + genValue(b.input(0)) + ", " + genValue(b.input(1)) + ")";
            case CAST_INT          -> "(int)("    + genValue(b.input(0)) + ")";
            case CAST_DBL          -> "(double)(" + genValue(b.input(0)) + ")";
            case GET_OBJ_X         -> { String obj = b.field(0).isEmpty() ? "player" : b.field(0); yield obj + ".getX()"; }
            case GET_OBJ_Y         -> { String obj = b.field(0).isEmpty() ? "player" : b.field(0); yield obj + ".getY()"; }
            // Field 1 is read only when the list has at least two entries and it is not empty.
            // Otherwise the name other is used.
            case GET_OBJ_DIST      -> { String obj = b.field(0).isEmpty() ? "player" : b.field(0); String other = b.fields.size() > 1 && !b.field(1).isEmpty() ? b.field(1) : "other"; yield obj + ".distanceTo(" + other + ")"; }
            case GET_OBJ_ROT       -> { String obj = b.field(0).isEmpty() ? "player" : b.field(0); yield obj + ".getRotation()"; }
            case GET_MOUSE_ROT     -> { String obj = b.field(0).isEmpty() ? "player" : b.field(0); yield "VJRuntime.getMouseRotation(" + obj + ")"; }
            case IS_TOUCHING_MOUSE -> { String obj = b.field(0).isEmpty() ? "player" : b.field(0); yield "VJRuntime.isTouchingMouse(" + obj + ")"; }
            case IS_TOUCHING_COLOR -> { String r = b.input(0) != null ? genValue(b.input(0)) : "255"; String g = b.input(1) != null ? genValue(b.input(1)) : "255"; String bv = b.input(2) != null ? genValue(b.input(2)) : "255"; yield "VJRuntime.isTouchingColor(new java.awt.Color(" + r + ", " + g + ", " + bv + "))"; }
            case IS_TOUCHING_OBJ   -> { String obj = b.field(0).isEmpty() ? "player" : b.field(0); String other = b.fields.size() > 1 && !b.field(1).isEmpty() ? b.field(1) : "other"; yield obj + ".collidesWith(" + other + ")"; }
            // Tests whether the rotation lies in a 90-degree sector: EAST spans -45 to 45, SOUTH
            // 45 to 135, NORTH -135 to -45 and WEST 135 to 225. Unknown names fall back to EAST.
            case ORIENTED          -> {
                String obj = b.field(0).isEmpty() ? "player" : b.field(0);
                String dir = b.field(1).isEmpty() ? "EAST" : b.field(1).toUpperCase();
                double mn, mx;
                switch (dir) {
                    case "NORTH" -> { mn = -135; mx = -45; }
                    case "EAST"  -> { mn = -45;  mx = 45;  }
                    case "SOUTH" -> { mn = 45;   mx = 135; }
                    case "WEST"  -> { mn = 135;  mx = 225; }
                    default      -> { mn = -45;  mx = 45;  }
                }
                // The generated normalisation maps any rotation into 0 to 360, so -90 becomes 270,
                // which lies in the NORTH sector.
                String r = "((" + obj + ".getRotation()%360+360)%360)";
                // The bounds are normalised the same way. NORTH becomes 225 to 315 and is joined
                // with &&. EAST becomes 315 to 45, which wraps past zero and so is joined with ||,
                // giving r>=315.0 || r<=45.0.
                mn = ((mn % 360) + 360) % 360; mx = ((mx % 360) + 360) % 360;
                yield "(" + r + ">=" + mn + (mn <= mx ? " && " : " || ") + r + "<=" + mx + ")";
            }
            // 3D getters read the public coordinate fields directly.
            case VJ3D_GET_X -> { String obj = b.field(0).isEmpty() ? "cube" : b.field(0); yield obj + "._x"; }
            case VJ3D_GET_Y -> { String obj = b.field(0).isEmpty() ? "cube" : b.field(0); yield obj + "._y"; }
            case VJ3D_GET_Z -> { String obj = b.field(0).isEmpty() ? "cube" : b.field(0); yield obj + "._z"; }
            // The camera getters name the static fields that genClass declares in 3D mode.
            case CAM3D_GET_X     -> "_vjCamX";
            case CAM3D_GET_Y     -> "_vjCamY";
            case CAM3D_GET_Z     -> "_vjCamZ";
            case CAM3D_GET_YAW   -> "_vjCamYaw";
            case CAM3D_GET_PITCH -> "_vjCamPitch";
            // These expressions refer to the locals declared at the top of 3D update handlers. Up
            // maps to a negative DY and down to a positive DY.
            case IS_MOUSE_MOVING_RIGHT -> "(_mouseDX > 0)";
            case IS_MOUSE_MOVING_LEFT  -> "(_mouseDX < 0)";
            case IS_MOUSE_MOVING_UP    -> "(_mouseDY < 0)";
            case IS_MOUSE_MOVING_DOWN  -> "(_mouseDY > 0)";
            default            -> "/* ? */";
        };
    }

    /**
     * Maps a colour name, compared in upper case, to an ANSI foreground code from 30 to 37. Any
     * unmatched name, including an empty one, gives 37.
     */
    private static String chatFgCode(String c) {
        return switch (c.toUpperCase()) {
            case "RED"    -> "31"; case "GREEN"  -> "32"; case "YELLOW" -> "33";
            case "BLUE"   -> "34"; case "PURPLE" -> "35"; case "CYAN"   -> "36";
            case "BLACK"  -> "30"; default       -> "37";
        };
    }

    /**
     * The background codes are the foreground codes plus 10, from 40 to 47, with 47 as the
     * fallback.
     */
    private static String chatBgCode(String c) {
        return switch (c.toUpperCase()) {
            case "RED"    -> "41"; case "GREEN"  -> "42"; case "YELLOW" -> "43";
            case "BLUE"   -> "44"; case "PURPLE" -> "45"; case "CYAN"   -> "46";
            case "BLACK"  -> "40"; default       -> "47";
        };
    }

    /**
     * Font styles map to ANSI attribute codes. Any unmatched name gives 0, the same code
     * CHAT_RESET uses.
     */
    private static String chatFontCode(String f) {
        return switch (f.toUpperCase()) {
            case "BOLD"      -> "1"; case "DIM"       -> "2"; case "ITALIC"    -> "3";
            case "UNDERLINE" -> "4"; case "STRIKE"    -> "9"; case "REVERSE"   -> "7";
            default          -> "0";
        };
    }
}
