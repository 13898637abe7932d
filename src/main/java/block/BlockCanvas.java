/*
 * Swing panel that edits a program as a tree of Block objects: a list of root blocks, each linking
 * to a next block, body and else-body lists, and input slots holding value blocks. Edits end in
 * refreshLayout, which measures sizes bottom-up, stretches class-body children to the class width,
 * then assigns coordinates top-down; painting, hit testing and snapping all read those
 * coordinates. A press followed by a drag detaches a block, tracks a SnapTarget chosen by
 * proximity, and on release attaches the block there or makes it a root. Undo and redo keep
 * whole-tree text snapshots written by serializeBlocks and read back by parseBlocks.
 */
package block;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class BlockCanvas extends JPanel {

    // ── sizing ─────────────────────────────────────────────────────────────
    private static final int BH_STMT  = 36;
    /**
     * Header heights: BH_STMT (36) is the whole height of a plain statement, and BH_HAT (46) is
     * the header of hat and container blocks; headerHeight returns 54 for the class block. Hit
     * testing accepts clicks only inside this header band, so a container's body area does not
     * select the container.
     */
    private static final int BH_HAT   = 46;
    /**
     * Gap used in the class body: the first chain sits 22 px below the 54 px class header, each
     * further chain sits 22 px below the previous one, and 22 px more close the frame.
     */
    private static final int CLASS_PAD = 22;

    /**
     * Space between a container's header and its first child; later children in a method-style
     * body are separated by a fixed 4 px instead.
     */
    private static final int METHOD_PAD = 16;

    /**
     * Horizontal offset of children inside non-class bodies; expandToWidth also subtracts it from
     * the parent width when it stretches nested children.
     */
    private static final int STMT_INDENT = 20;
    /**
     * Tolerance in pixels for next-link snapping, on both axes, and for the vertical distance to
     * an input slot. Body snapping uses its own wider boxes of 64 by 44 px, or 74 by 64 px for the
     * class.
     */
    private static final int SNAP_R   = 34;
    /**
     * Default width and fixed height of an input slot; an empty slot is drawn at this width, and a
     * plugged value block is at least this wide, or its text width plus 24 when that is larger.
     */
    private static final int SLOT_W   = 72;
    private static final int SLOT_H   = 22;
    private static final int H_PAD    = 18;
    /**
     * Height of the else band that separates the two bodies of an IF_ELSE block; measureBlock,
     * positionBlock, the painters and the snap geometry all add it, and they must agree on it.
     */
    private static final int ELSE_LABEL_H = 22;

    /** Project root for resolving asset paths. */
    private File projectRoot;

    /**
     * Without a root set, the 3D mesh list offers just the four built-in meshes and preset assets
     * are not copied; the value is also handed to AssetPickerDialog.
     */
    public void setProjectRoot(File f) { projectRoot = f; }

    // ── palette ────────────────────────────────────────────────────────────
    private static final Color CLASS_BODY_BG  = new Color(48, 47, 45, 200);
    private static final Color CLASS_BODY_BDR = new Color(104, 101, 96, 180);
    private static final Color METHOD_BODY_BG = new Color(39, 38, 37, 210);
    private static final Color ELSE_BODY_BG   = new Color(39, 38, 37, 210);
    private static final Color GRID_COLOR     = new Color(52, 51, 50);
    private static final Color SNAP_COLOR     = new Color(255, 223, 80, 180);
    private static final Color HINT_COLOR     = new Color(142, 141, 138, 180);

    // ── fonts ──────────────────────────────────────────────────────────────
    private static Graphics2D measureGraphics = null;
    /**
     * Measures text for layout without a visible Graphics: a 1x1 image context is created on first
     * use and kept in a static field shared by every canvas, with text antialiasing and fractional
     * metrics on. Layout widths come from these metrics, while painting uses the metrics of the
     * Graphics it is given.
     */
    private static FontMetrics fm(Font f) {
        if (measureGraphics == null) {
            measureGraphics = new java.awt.image.BufferedImage(1, 1,
                    java.awt.image.BufferedImage.TYPE_INT_ARGB).createGraphics();
            measureGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            measureGraphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                    RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        }
        return measureGraphics.getFontMetrics(f);
    }

    // ── state ──────────────────────────────────────────────────────────────
    /** Clipboard for copy/paste. */
    private static Block clipboard = null;

    /**
     * Top-level blocks in paint order: later entries are drawn over earlier ones, and findAt scans
     * from the end so the topmost block wins a click. Each root carries its own x and y, while
     * nested blocks get theirs from layout.
     */
    private final List<Block> roots  = new ArrayList<>();
    /**
     * Block currently following the mouse. While it is set, the block is not in roots and no tree
     * links to it, and paintComponent draws it last, above everything else.
     */
    private Block dragging;
    /**
     * Grab point inside the block, so the block keeps the same spot under the cursor as it moves
     * instead of jumping its corner to the mouse.
     */
    private int dragOffX, dragOffY;
    /** Block under the last press; it is detached only once the mouse drags. */
    private Block pressed;
    /**
     * Attachment point found on the latest drag event, or null; the indicator painter reads it and
     * onRelease consumes it.
     */
    private SnapTarget snapTarget;
    private String className;

    /** Undo stack: serialized block tree strings. */
    private final Deque<String> undoStack = new ArrayDeque<>();
    /**
     * Holds snapshots of the present state taken by undo; pushHistory clears it, so an edit
     * recorded after an undo discards the redo chain.
     */
    private final Deque<String> redoStack = new ArrayDeque<>();
    /** Flag to suppress history pushes during internal restores. */
    private boolean suppressHistory = false;

    // ── snap logic ─────────────────────────────────────────────────────────
    /** Where a dragged block should attach. */
    record SnapTarget(Block parent, int inputIdx, boolean isNext, boolean isBody, boolean isElseBody) {}

    // ── constructor ────────────────────────────────────────────────────────
    public BlockCanvas(String className) {
        // Registers mouse handling, a relayout on resize or show, and window-wide undo and redo
        // keys; the canvas is focusable so a press can take keyboard focus.
        this.className = className;
        setBackground(new Color(30, 29, 28));
        setFocusable(true);

        // One adapter serves both listener kinds: press, release and click arrive through
        // addMouseListener, drags through addMouseMotionListener.
        MouseAdapter ma = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e)  { onPress(e); }
            @Override public void mouseDragged(MouseEvent e)  { onDrag(e); }
            @Override public void mouseReleased(MouseEvent e) { onRelease(e); }
            @Override public void mouseClicked(MouseEvent e)  { onClick(e); }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);

        // Resizing must trigger a relayout because computeBlockWidth gives the class block the
        // viewport width minus 24, so the class frame follows the visible area.
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { refreshLayout(); }
            @Override public void componentShown(ComponentEvent e)   { refreshLayout(); }
        });

        // ── Undo / Redo keyboard shortcuts ─────────────────────────────────
        // Headless there is no toolkit to ask, so Ctrl is used.
        int menuMask = GraphicsEnvironment.isHeadless() ? InputEvent.CTRL_DOWN_MASK
            : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        // WHEN_IN_FOCUSED_WINDOW lets the shortcuts fire while any component in the window has
        // focus, not just the canvas; menuMask is the platform's menu-shortcut modifier. Redo is
        // bound to both mask+Y and mask+Shift+Z.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuMask),
                 "undo");
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, menuMask),
                 "redo");
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menuMask | InputEvent.SHIFT_DOWN_MASK),
                 "redo");
        // The action names tie the key strokes above to undo and redo; both return quietly when
        // their stack is empty.
        getActionMap().put("undo", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { undo(); }
        });
        getActionMap().put("redo", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { redo(); }
        });
    }

    // ── viewport helpers ───────────────────────────────────────────────────
    private int viewportWidth() {
        // Falls back to 900 px when the canvas is not inside a viewport or the viewport has not
        // been laid out yet (width 0); viewportHeight falls back to 600 the same way.
        Container p = getParent();
        if (p instanceof JViewport vp && vp.getWidth() > 0) return vp.getWidth();
        return 900;
    }
    private int viewportHeight() {
        Container p = getParent();
        if (p instanceof JViewport vp && vp.getHeight() > 0) return vp.getHeight();
        return 600;
    }

    /** Returns the center of the visible viewport area. */
    private Point viewportCenter() {
        // The result is in canvas coordinates, the view position plus half the viewport size: a
        // viewport scrolled to (200, 100) and sized 800 by 600 gives (600, 400). Outside a
        // viewport the fixed point (450, 300) is used.
        Container p = getParent();
        if (p instanceof JViewport vp) {
            Point pos = vp.getViewPosition();
            return new Point(pos.x + vp.getWidth() / 2, pos.y + vp.getHeight() / 2);
        }
        return new Point(450, 300);
    }

    // ── public API ─────────────────────────────────────────────────────────
    /**
     * Serializes the current block tree to a string.
     */
    public String serializeToString() {
        StringBuilder sb = new StringBuilder();
        // Roots start at depth 0, and each nesting level adds two spaces of indent, which
        // parseBlocks skips as whitespace.
        serializeBlocks(roots, sb, 0);
        return sb.toString();
    }

    /** Private serialize helper used by undo system. */
    private String serializeState() {
        // Produces the same text as serializeToString; undo, redo and pushHistory take their
        // snapshots through this name.
        return serializeToString();
    }

    /**
     * Format per block: <TYPE x=.. y=.. del=.. fields="a|b"> then optional {body}, E{else}E, one
     * [input] per slot ([] when empty) and N{next}N, then a newline; empty lists are left out.
     * Field text is escaped (see escapeField).
     */
    private void serializeBlocks(List<Block> blocks, StringBuilder sb, int depth) {
        // Example: a deletable root of type METHOD_DEF at (40, 80) with field run and one child in
        // its body is written as <METHOD_DEF x=40 y=80 del=true fields="run">{, a newline, the
        // child's line indented two spaces, then } and a newline. parseBlocks expects the sections
        // in this same order.
        String pad = "  ".repeat(depth);
        for (Block b : blocks) {
            sb.append(pad).append("<").append(b.type.name());
            sb.append(" x=").append(b.x).append(" y=").append(b.y);
            sb.append(" del=").append(b.deletable);
            // A block with no fields leaves out the attribute entirely, and parseBlocks then keeps
            // the field list that new Block gives that type.
            if (!b.fields.isEmpty()) {
                List<String> esc = new ArrayList<>();
                for (String f : b.fields) esc.add(escapeField(f));
                sb.append(" fields=\"").append(String.join("|", esc)).append("\"");
            }
            sb.append(">");
            // Body — use {} braces
            if (!b.body.isEmpty()) {
                sb.append("{\n");
                serializeBlocks(b.body, sb, depth + 1);
                sb.append(pad).append("}");
            }
            // Else body
            if (!b.elseBody.isEmpty()) {
                sb.append("E{\n");
                serializeBlocks(b.elseBody, sb, depth + 1);
                sb.append(pad).append("}E");
            }
            // Inputs — use [] brackets
            if (!b.inputs.isEmpty()) {
                // Every entry of the inputs list gets a bracket, so two slots with only the second
                // filled are written as [] followed by a filled bracket, and parseBlocks counts
                // brackets to put the value back in slot 1.
                for (int i = 0; i < b.inputs.size(); i++) {
                    Block inp = b.inputs.get(i);
                    // Empty slots are written as [] so each bracket keeps its slot index.
                    sb.append("[");
                    if (inp != null) {
                        List<Block> tmp = new ArrayList<>();
                        tmp.add(inp);
                        serializeBlocks(tmp, sb, depth + 1);
                    }
                    sb.append("]");
                }
            }
            // Next — the chain is nested in N{ }N so it is read back as next, not as siblings
            if (b.next != null) {
                // Each link of a chain nests one level deeper, so in a chain of 10 blocks the last
                // block is indented 20 spaces and the parser recurses 10 levels to rebuild it.
                sb.append("N{\n");
                serializeBlocks(List.of(b.next), sb, depth + 1);
                sb.append(pad).append("}N");
            }
            sb.append("\n");
        }
    }

    /** Characters that delimit the format are written as %XX inside field text. */
    private static String escapeField(String f) {
        StringBuilder sb = new StringBuilder();
        for (char c : f.toCharArray()) {
            // Each delimiter becomes a percent sign and two uppercase hex digits of its char code,
            // so a|b becomes a%7Cb and a literal % becomes %25. Escaping % keeps decoding
            // unambiguous; '>' must go because the header ends at the first '>', '"' because the
            // fields regex stops at a quote, '|' because fields are split on it, and braces and
            // brackets because findMatching counts them.
            if ("%\"|<>{}[]".indexOf(c) >= 0) sb.append(String.format("%%%02X", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    private static String unescapeField(String f) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.length(); i++) {
            char c = f.charAt(i);
            // Decodes only a percent sign followed by two uppercase hex digits; anything else,
            // such as %zz or a trailing %4, is copied as it is. Example: a%7Cb yields a|b.
            if (c == '%' && i + 2 < f.length() && f.substring(i + 1, i + 3).matches("[0-9A-F]{2}")) {
                sb.append((char) Integer.parseInt(f.substring(i + 1, i + 3), 16));
                i += 2;
            } else sb.append(c);
        }
        return sb.toString();
    }

    /** Push current state onto the undo stack. */
    public void pushHistory() {
        // Callers invoke this before a mutation, so the snapshot is the state to return to;
        // restores set suppressHistory so nothing they trigger records an entry.
        if (suppressHistory) return;
        undoStack.push(serializeState());
        // Limit history size
        if (undoStack.size() > 50) {
            // Trim to 50
            ArrayDeque<String> trimmed = new ArrayDeque<>(undoStack);
            // The deque holds the newest snapshot first, so toArray puts the newest at index 0 and
            // copying all but the last element drops the oldest. With 51 entries, one pass leaves
            // 50 and the loop ends.
            while (trimmed.size() > 50) {
                String[] arr = trimmed.toArray(new String[0]);
                trimmed.clear();
                for (int i = 0; i < arr.length - 1; i++) trimmed.addLast(arr[i]);
            }
            undoStack.clear(); undoStack.addAll(trimmed);
        }
        // A newly recorded edit makes anything undone earlier invalid, so the redo chain is
        // discarded.
        redoStack.clear();
    }

    /** Undo last action. */
    private void undo() {
        // Example: with snapshot A on the undo stack and tree B on screen, undo moves B to the
        // redo stack and rebuilds A; redo then moves A back to the undo stack and rebuilds B. The
        // tree is rebuilt from text, so its Block objects are new instances, not the ones shown
        // before.
        if (undoStack.isEmpty()) return;
        redoStack.push(serializeState());
        String state = undoStack.pop();
        restoreFromSerialized(state);
    }

    /** Redo last undone action. */
    private void redo() {
        // Mirrors undo: a snapshot of the present state goes onto the undo stack, so the redo can
        // itself be undone.
        if (redoStack.isEmpty()) return;
        undoStack.push(serializeState());
        String state = redoStack.pop();
        restoreFromSerialized(state);
    }

    /** Restore block tree from a serialized string (used by undo/redo). */
    private void restoreFromSerialized(String state) {
        // roots is cleared before parsing and refilled with the parsed list, so the old trees are
        // dropped rather than reused; the finally block resets suppressHistory even if parsing
        // throws.
        suppressHistory = true;
        try {
            // Parse the serialized state back into blocks
            roots.clear();
            List<Block> parsed = parseBlocks(state);
            roots.addAll(parsed);
            refreshLayout();
        } finally {
            suppressHistory = false;
        }
    }

    /** Replaces the block tree with one parsed from a serialized state string. */
    public void loadFromSerialized(String state) {
        // Public twin of restoreFromSerialized for loading saved text; it leaves both the undo and
        // redo stacks as they are.
        suppressHistory = true;
        try {
            roots.clear();
            List<Block> parsed = parseBlocks(state);
            roots.addAll(parsed);
            refreshLayout();
        } finally {
            suppressHistory = false;
        }
    }

    /** Parser for serialized block state.
     *  Uses brace-depth counting for nested bodies and brackets.
     */
    private List<Block> parseBlocks(String state) {
        // Each pass of the outer loop reads one block: its <header>, then an optional {body},
        // E{else}E, a run of [slot] brackets and N{next}N, in the order serializeBlocks writes
        // them. Nested sections are cut out with findMatching and parsed by recursion on the
        // substring, so result holds only the top-level blocks of this string.
        List<Block> result = new ArrayList<>();
        int i = 0;
        while (i < state.length()) {
            // Skip whitespace/newlines
            while (i < state.length() && (state.charAt(i) == ' ' || state.charAt(i) == '\n' || state.charAt(i) == '\t'))
                i++;
            if (i >= state.length()) break;

            // Any character other than '<' is skipped one at a time.
            if (state.charAt(i) != '<') { i++; continue; }

            // Find block header: <TYPE attrs>
            int end = state.indexOf('>', i);
            // No closing '>' means a truncated header; parsing stops and the blocks read so far
            // are returned.
            if (end < 0) break;
            String header = state.substring(i + 1, end);
            i = end + 1;

            // Parse header into pieces (naive regex — covers what we generate)
            String typeName = header.split("\\s")[0];
            BlockType bt;
            // A type name that BlockType.valueOf rejects drops just that header, and scanning
            // resumes right after its '>'.
            try { bt = BlockType.valueOf(typeName); } catch (Exception e) { continue; }
            Block b = new Block(bt);

            // Parse attributes
            java.util.regex.Matcher xm = java.util.regex.Pattern.compile("x=(\\-?\\d+)").matcher(header);
            java.util.regex.Matcher ym = java.util.regex.Pattern.compile("y=(\\-?\\d+)").matcher(header);
            // find takes the first match. x, y and del are written before fields, and field text
            // cannot contain '>', so the real attributes are matched before any look-alike text
            // inside fields.
            if (xm.find()) b.x = Integer.parseInt(xm.group(1));
            if (ym.find()) b.y = Integer.parseInt(ym.group(1));
            java.util.regex.Matcher dm = java.util.regex.Pattern.compile("del=(true|false)").matcher(header);
            if (dm.find()) b.deletable = Boolean.parseBoolean(dm.group(1));
            java.util.regex.Matcher fieldsMatcher = java.util.regex.Pattern.compile("fields=\"([^\"]*)\"").matcher(header);
            if (fieldsMatcher.find()) {
                b.fields.clear();
                // The limit -1 keeps trailing empty strings, so fields="a||" restores three fields
                // (a, empty, empty) rather than one, and fields="" restores a single empty field.
                for (String f : fieldsMatcher.group(1).split("\\|", -1)) b.fields.add(unescapeField(f));
            }

            // Parse body { ... }
            if (i < state.length() && state.charAt(i) == '{') {
                // The body must follow the header directly; findMatching returns the index of the
                // matching '}', and the recursion sees only the text between the braces.
                int bodyEnd = findMatching(state, i, '{', '}');
                if (bodyEnd > i) {
                    List<Block> inner = parseBlocks(state.substring(i + 1, bodyEnd));
                    b.body.addAll(inner);
                    i = bodyEnd + 1;
                }
            }

            // Parse E{...}E else body
            if (i < state.length() && i + 1 < state.length() && state.charAt(i) == 'E' && state.charAt(i + 1) == '{') {
                // elseStart points at the '{' after the 'E', so findMatching counts from that
                // brace and the recursive parse gets the text between it and its partner.
                int elseStart = i + 1;
                int elseEnd = findMatching(state, elseStart, '{', '}');
                if (elseEnd > elseStart) {
                    List<Block> inner = parseBlocks(state.substring(elseStart + 1, elseEnd));
                    b.elseBody.addAll(inner);
                    i = elseEnd + 1;
                    // elseEnd points at the '}', so i now sits on the closing 'E'.
                    if (i < state.length() && state.charAt(i) == 'E') i++;
                }
            }

            // Parse [ ... ] inputs; the n-th bracket is slot n ([] leaves it empty)
            int slotIdx = 0;
            // slotIdx advances for empty brackets too, so an empty bracket followed by a filled
            // one puts the parsed block in slot 1; a bracket that holds more than one block keeps
            // only the first.
            while (i < state.length() && state.charAt(i) == '[') {
                int slotEnd = findMatching(state, i, '[', ']');
                if (slotEnd <= i) break;
                List<Block> slotBlocks = parseBlocks(state.substring(i + 1, slotEnd));
                if (!slotBlocks.isEmpty()) b.setInput(slotIdx, slotBlocks.get(0));
                slotIdx++;
                i = slotEnd + 1;
            }

            // Parse N{ ... }N next chain
            if (i + 1 < state.length() && state.charAt(i) == 'N' && state.charAt(i + 1) == '{') {
                // Only the first block parsed from N{ }N becomes next; that block's own N{ }N
                // carries the rest of the chain, so the recursion rebuilds the chain one link per
                // level.
                int nextEnd = findMatching(state, i + 1, '{', '}');
                if (nextEnd > i + 1) {
                    List<Block> inner = parseBlocks(state.substring(i + 2, nextEnd));
                    if (!inner.isEmpty()) b.next = inner.get(0);
                    i = nextEnd + 1;
                    if (i < state.length() && state.charAt(i) == 'N') i++;
                }
            }

            // A block is added only after all its sections are read, so result lists blocks in the
            // order their headers appear at this level.
            result.add(b);
            // skip trailing newline
            while (i < state.length() && state.charAt(i) == '\n') i++;
        }
        return result;
    }

    /**
     * Counts openCh and closeCh from index open, which must hold openCh, and returns the index
     * where the depth falls back to 0, or -1 if it never does. Example: for {a[b]{c}} from index 0
     * with braces, the depth runs 1, 2, 1, 0 and the result is 8.
     */
    private int findMatching(String s, int open, char openCh, char closeCh) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            if (s.charAt(i) == openCh) depth++;
            else if (s.charAt(i) == closeCh) {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }

    /** Add a root block. */
    public void addRootBlock(Block b) {
        // Adds the block without calling pushHistory, so the addition is not an undo step of its
        // own.
        roots.add(b);
        refreshLayout();
    }

    /** Returns all root blocks. */
    public List<Block> getRootBlocks() { return roots; }

    /**
     * Example: roots [A -> B -> C, D], where A, C and D are deletable and B is locked, become [B],
     * and clearBodyUser then drops C from B's chain. Input slots are not touched, so values
     * plugged into locked blocks stay, and no history entry is recorded.
     */
    public void clearUserBlocks() {
        // Deletable roots give way to the first locked block chained after them; locked roots are
        // then cleaned recursively.
        roots.replaceAll(BlockCanvas::firstLocked);
        roots.removeIf(b -> b == null);
        // Also remove from inner bodies
        for (Block r : roots) clearBodyUser(r);
        refreshLayout();
    }

    /**
     * Works on one block and then on its next chain: each body and else-body entry is replaced by
     * the first locked block of its chain, nulls are removed, and the survivors are cleaned
     * recursively. Example: a body [X -> L] with X deletable and L locked becomes [L].
     */
    private void clearBodyUser(Block b) {
        if (b == null) return;
        b.body.replaceAll(BlockCanvas::firstLocked);
        b.body.removeIf(child -> child == null);
        for (Block c : b.body) clearBodyUser(c);
        b.elseBody.replaceAll(BlockCanvas::firstLocked);
        b.elseBody.removeIf(child -> child == null);
        for (Block c : b.elseBody) clearBodyUser(c);
        // Deletable next blocks are skipped, so locked blocks after them stay in the chain.
        while (b.next != null && b.next.deletable) b.next = b.next.next;
        clearBodyUser(b.next);
    }

    /** First locked block in the chain starting at c, or null. */
    private static Block firstLocked(Block c) {
        while (c != null && c.deletable) c = c.next;
        return c;
    }

    /** Replaces target with its next block wherever it sits under parent. */
    private boolean spliceOut(Block parent, Block target) {
        // Checks the next link first, then each body and else-body entry with its subtree, then
        // the rest of the chain; the first link found is replaced by target.next, so target leaves
        // and the blocks chained after it move up. Returns false if target is found nowhere under
        // parent; input slots are not searched.
        if (parent == null) return false;
        if (parent.next == target) { parent.next = target.next; return true; }
        for (List<Block> list : List.of(parent.body, parent.elseBody)) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == target) { list.set(i, target.next); return true; }
                if (spliceOut(list.get(i), target)) return true;
            }
        }
        return spliceOut(parent.next, target);
    }

    /** Drops a copy of a palette block around the given point. */
    public Block dropBlock(Block template, int cx, int cy) {
        // History is pushed before the copy is added, so one undo removes the dropped block. The
        // copy is offset 80 px left and 20 px up, so a drop at (450, 300) puts its top-left corner
        // at (370, 280).
        pushHistory();
        Block b = template.copy();
        b.x = cx - 80;
        b.y = cy - 20;
        roots.add(b);
        refreshLayout();
        scrollToBlock(b);
        return b;
    }

    /**
     * Layout must run before repaint because painting reads the coordinates and sizes that
     * layoutAll writes.
     */
    public void refreshLayout() {
        layoutAll();
        repaint();
    }

    /** Scroll the viewport so that the given block is visible. */
    public void scrollToBlock(Block b) {
        // Deferred with invokeLater so it runs after the current event has been handled and after
        // tasks queued before it, such as the revalidate from layoutAll. It scrolls only when an
        // edge of the block lies outside the view, then puts the block 40 px from the view's
        // top-left corner, clamped at 0.
        SwingUtilities.invokeLater(() -> {
            Container parent = getParent();
            if (parent instanceof JViewport vp) {
                Point pos = vp.getViewPosition();
                int vpH = vp.getHeight();
                int vpW = vp.getWidth();
                // Only scroll if block is outside the visible area
                if (b.x < pos.x || b.x + b.w > pos.x + vpW ||
                    b.y < pos.y || b.y + b.h > pos.y + vpH) {
                    vp.setViewPosition(new Point(Math.max(0, b.x - 40), Math.max(0, b.y - 40)));
                }
            }
        });
    }

    // ── layout engine ──────────────────────────────────────────────────────
    private void layoutAll() {
        // Measure all blocks to compute sizes
        for (Block b : roots) measureBlock(b);

        // Three passes in a fixed order: measureBlock sets every w and h bottom-up, stretching
        // then only widens widths, and positioning places blocks top-down using the heights from
        // the first pass. Positioning before measuring would use stale heights.
        stretchBlocksToContainer();

        // Position everything
        Block classBlock = getClassBlock();
        if (classBlock != null) {
            // Only the locked class block is pinned, at x 12 and never above y 12 (Import VJEntity
            // moves it below the imported blocks); every other root keeps its own x and y.
            classBlock.x = 12; classBlock.y = Math.max(12, classBlock.y);
        }

        for (Block b : roots) {
            positionBlock(b, b.x, b.y);
        }

        // Auto-expand canvas size when blocks grow beyond it
        int maxX = 800, maxY = 600;
        // The preferred size covers each root's box plus a 40 px margin and is never less than 800
        // by 600; for example, a root at x 300 with width 600 asks for a width of 940.
        for (Block b : roots) {
            maxX = Math.max(maxX, b.x + b.w + 40);
            maxY = Math.max(maxY, b.y + b.h + 40);
        }
        Dimension wanted = new Dimension(maxX, maxY);
        // The size is set only when it differs, and revalidation is queued so the enclosing scroll
        // pane picks up the new size after this layout pass.
        if (!wanted.equals(getPreferredSize())) {
            setPreferredSize(wanted);
            SwingUtilities.invokeLater(this::revalidate);
        }
    }

    /** Stretch every block in the class body to match the inner width
     *  of the class block.
     */
    private void stretchBlocksToContainer() {
        // Only class-definition roots are considered, and only their body entries with the chains
        // behind them: each is widened to the class width minus 22 px on each side, so a class 876
        // px wide makes its children at least 832 px wide.
        for (Block root : roots) {
            if (root.type != BlockType.CLASS_DEF) continue;
            int classBodyW = root.w - 2 * CLASS_PAD;
            for (Block child : root.body) expandToWidth(child, classBodyW);
        }
    }

    /** Expand a block (and its entire next-chain) to targetW.
     *  Body children of container blocks are expanded to the inner width.
     */
    private void expandToWidth(Block b, int targetW) {
        // The loop body ends with return, so it runs at most once: it widens a non-null, non-value
        // block, widens nested bodies to the new width minus STMT_INDENT, then recurses along
        // next. Widths only grow; a method widened to 832 px pushes its body children to at least
        // 812 px.
        while (b != null && !b.type.isValue()) {
            b.w = Math.max(b.w, targetW);
            // If this block is a container but NOT a class def, push children
            // to fit inside the new block width minus padding.
            if (b.type.hasBody() && b.type != BlockType.CLASS_DEF) {
                int innerW = b.w - STMT_INDENT;
                for (Block child : b.body)     expandToWidth(child, innerW);
                for (Block child : b.elseBody)  expandToWidth(child, innerW);
            }
            // Continue to the next sibling in the chain
            expandToWidth(b.next, targetW);
            return;
        }
    }

    /**
     * Returns the first root that is a locked class definition, or null; a deletable class block
     * is not pinned by layoutAll.
     */
    private Block getClassBlock() {
        for (Block b : roots) if (b.type == BlockType.CLASS_DEF && !b.deletable) return b;
        return null;
    }

    /** Measures the block and its next-chain; returns the total chain height. */
    private int measureBlock(Block b) {
        // Returns the height of b plus everything chained after it, while b.h itself excludes the
        // chain. A block without a body is exactly its header, 36 or 46 px tall; containers add
        // the heights of their body chains, so measuring recurses through the whole subtree and
        // the next chain.
        if (b == null) return 0;
        int bh = headerHeight(b);
        b.w = computeBlockWidth(b);

        if (b.type.hasBody()) {
            if (b.type == BlockType.CLASS_DEF) {
                // Class height is the 54 px header, 22 px to start, each chain plus 22 px after
                // it, and 22 px more: an empty class is 54 + 22 + 22 = 98 px, and one with a
                // single 92 px method chain is 54 + 22 + 92 + 22 + 22 = 212 px. The width also
                // grows to fit the widest child plus 64 px.
                int bodyH = CLASS_PAD;
                int maxChildW = 0;
                for (Block child : b.body) {
                    int childTotal = measureBlock(child);
                    bodyH += childTotal + CLASS_PAD;
                    maxChildW = Math.max(maxChildW, child.w);
                }
                b.w = Math.max(b.w, maxChildW + 2 * CLASS_PAD + STMT_INDENT);
                b.h = bh + bodyH + CLASS_PAD;
            } else if (b.type == BlockType.IF_ELSE) {
                // Two sub-bodies: if-body + else-body, with "else" label between
                int bodyH = METHOD_PAD;
                int maxChildW = 0;
                for (Block child : b.body) {
                    int childTotal = measureBlock(child);
                    bodyH += childTotal + 4;
                    maxChildW = Math.max(maxChildW, child.w);
                }
                // METHOD_PAD + ELSE_LABEL_H - METHOD_PAD reduces to 22, so the if branch ends with
                // 30 px when it is empty and 22 px otherwise.
                bodyH += b.body.isEmpty() ? 30 : METHOD_PAD + ELSE_LABEL_H - METHOD_PAD;
                // else label + else body
                int elseH = METHOD_PAD + ELSE_LABEL_H; // else label
                for (Block child : b.elseBody) {
                    int childTotal = measureBlock(child);
                    elseH += childTotal + 4;
                    maxChildW = Math.max(maxChildW, child.w);
                }
                // Example: an empty IF_ELSE measures a 46 px header, a 46 px if branch (16 + 30)
                // and a 68 px else part (16 + 22 + 30), 160 px in all. The width fits the widest
                // child of either branch plus 38 px.
                elseH += b.elseBody.isEmpty() ? 30 : 22;
                b.w = Math.max(b.w, maxChildW + STMT_INDENT + H_PAD);
                b.h = bh + bodyH + elseH;
            } else {
                // Other containers: 16 px of padding, each body chain plus 4 px, then 30 px when
                // the body is empty or 22 px after the last chain. An empty method is 46 + 46 = 92
                // px; with one 36 px statement it is 46 + 16 + 40 + 22 = 124 px.
                int bodyH = METHOD_PAD;
                int maxChildW = 0;
                for (Block child : b.body) {
                    int childTotal = measureBlock(child);
                    bodyH += childTotal + 4;
                    maxChildW = Math.max(maxChildW, child.w);
                }
                bodyH += b.body.isEmpty() ? 30 : 22;
                b.w = Math.max(b.w, maxChildW + STMT_INDENT + H_PAD);
                b.h = bh + bodyH;
            }
        } else {
            b.h = bh;
        }

        // The chain total, not b.h, goes back to the caller, so a parent's body height counts
        // every block linked by next.
        int total = b.h;
        if (b.next != null) total += measureBlock(b.next);
        return total;
    }

    private int computeBlockWidth(Block b) {
        // The class block's width follows the viewport, minus 24 px and at least 400; its header
        // content is not measured.
        if (b.type == BlockType.CLASS_DEF) return Math.max(viewportWidth() - 24, 400);

        // The width is the sum of 18 px, the label plus 8, each field at max(64, text + 22) + 6,
        // each slot at its width + 6, and 18 px more. Example: a 50 px label, no fields and two
        // empty slots give 18 + 58 + 78 + 78 + 18 = 250 px; a shorter total is raised to 220 for
        // hat and container blocks and to 160 for others.
        FontMetrics labelFm = fm(new Font("Monospaced", Font.BOLD, 11));
        FontMetrics fieldFm = fm(new Font("Monospaced", Font.PLAIN, 11));
        int w = H_PAD;

        // label
        String lbl = b.type.label();
        w += labelFm.stringWidth(lbl) + 8;
        // text-field area
        if (b.type.hasTextField()) {
            if (!b.fields.isEmpty()) {
                // add width for each text field
                for (int i = 0; i < b.fields.size(); i++) {
                    String tf = b.field(i);
                    String display = tf.isEmpty() ? fieldHint(b.type, i) : tf;
                    // An empty field is measured by its hint text, the same string drawBlockHeader
                    // shows, so the drawn box fits the width reserved for it.
                    int fw = Math.max(64, fieldFm.stringWidth(display) + 22);
                    w += fw + 6;
                }
            }
        }
        // input slots
        for (int i = 0; i < b.type.inputCount(); i++) {
            Block inp = b.input(i);
            if (inp != null) {
                int iw = computeInputWidth(inp);
                // Sets the plugged value's width as a side effect; drawBlockHeader recomputes the
                // same figure when it paints.
                inp.w = iw;
                w += iw + 6;
            } else {
                w += SLOT_W + 6;
            }
        }
        w += H_PAD;
        // minimum reasonable widths
        int minW = (b.type.isHat() || b.type.hasBody()) ? 220 : 160;
        return Math.max(w, minW);
    }

    private int computeInputWidth(Block b) {
        // Uses valueText, the string that drawValueBlock paints, at the same 10 pt bold font, so a
        // slot is reserved as wide as the value drawn in it: text width plus 24, at least 72 px.
        if (b == null) return SLOT_W;
        FontMetrics fmSlot = fm(new Font("Monospaced", Font.BOLD, 10));
        String txt = valueText(b);
        return Math.max(SLOT_W, fmSlot.stringWidth(txt) + 24);
    }

    /**
     * Sets b's coordinates and places its body children, else children and next chain relative to
     * it. Value blocks in input slots are placed by drawBlockHeader during painting rather than
     * here, so their x and y are current only after a repaint.
     */
    private void positionBlock(Block b, int x, int y) {
        if (b == null) return;
        b.x = x; b.y = y;
        int bh = headerHeight(b);

        if (b.type == BlockType.CLASS_DEF) {
            // Class children start 22 px right of the class corner and 76 px (54 + 22) below it,
            // and each chain starts 22 px below the bottom of the previous one.
            int cy = y + bh + CLASS_PAD;
            for (Block child : b.body) {
                positionBlock(child, x + CLASS_PAD, cy);
                cy += chainHeight(child) + CLASS_PAD;
            }
        } else if (b.type == BlockType.IF_ELSE) {
            // If-branch children sit 20 px in and start 62 px (46 + 16) below the top, 4 px apart,
            // matching the spacing measureBlock assumed.
            int cy = y + bh + METHOD_PAD;
            for (Block child : b.body) {
                positionBlock(child, x + STMT_INDENT, cy);
                cy += chainHeight(child) + 4;
            }
            int ifBodyH = METHOD_PAD;
            for (Block child : b.body) ifBodyH += chainHeight(child) + 4;
            ifBodyH += b.body.isEmpty() ? 30 : METHOD_PAD + ELSE_LABEL_H - METHOD_PAD;
            // Else children start below the if-branch height, computed as in measureBlock, plus
            // one 22 px label; with an empty if branch that is y + 46 + 46 + 22 = y + 114.
            int elseY = y + bh + ifBodyH + ELSE_LABEL_H;
            for (Block child : b.elseBody) {
                positionBlock(child, x + STMT_INDENT, elseY);
                elseY += chainHeight(child) + 4;
            }
        } else if (b.type.hasBody()) {
            int cy = y + bh + METHOD_PAD;
            for (Block child : b.body) {
                positionBlock(child, x + STMT_INDENT, cy);
                cy += chainHeight(child) + 4;
            }
        }

        // The next block goes directly under b at the same x, using b.h from measureBlock, and the
        // recursion carries on down the chain.
        if (b.next != null) positionBlock(b.next, x, y + b.h);
    }

    private int headerHeight(Block b) {
        // Returns 54 for the class, 46 for hats and containers and 36 otherwise; every geometry
        // routine here derives header bands from this value.
        return (b.type == BlockType.CLASS_DEF) ? 54 :
               (b.type.isHat() || b.type.hasBody()) ? BH_HAT : BH_STMT;
    }

    // ── ensure canvas is scrollable to see all blocks ─────────────────────
    @Override
    public Dimension getPreferredSize() {
        // Returns the size stored by layoutAll, raised to at least 800 by 600 when it is smaller.
        Dimension d = super.getPreferredSize();
        // At least 800x600
        if (d.width < 800) d.width = 800;
        if (d.height < 600) d.height = 600;
        return d;
    }

    // ── painting ───────────────────────────────────────────────────────────
    @Override
    protected void paintComponent(Graphics g) {
        // Draw order sets the stacking: the grid, then the roots in list order with their
        // subtrees, then the snap line, then the dragged block so it floats above both.
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        drawGrid(g2);

        for (Block b : roots) {
            // startDrag has already removed the dragged block from roots; this check keeps it from
            // being drawn twice in any case.
            if (b == dragging) continue;
            paintBlockTree(g2, b);
        }

        if (snapTarget != null) drawSnapIndicator(g2);

        if (dragging != null) paintBlockTree(g2, dragging);
    }

    private void drawGrid(Graphics2D g2) {
        // The 28 px grid covers the component's whole current size, not just the visible part.
        g2.setColor(GRID_COLOR);
        int step = 28;
        for (int x = 0; x < getWidth(); x += step)  g2.drawLine(x, 0, x, getHeight());
        for (int y = 0; y < getHeight(); y += step)  g2.drawLine(0, y, getWidth(), y);
    }

    private void paintBlockTree(Graphics2D g2, Block b) {
        if (b == null) return;
        // Paints the parent first, then its body, else body and next chain, so children appear
        // over the container's background.
        paintSingle(g2, b);
        // body
        if (b.type.hasBody()) {
            for (Block c : b.body) paintBlockTree(g2, c);
            for (Block c : b.elseBody) paintBlockTree(g2, c);
        }
        paintBlockTree(g2, b.next);
    }

    private void paintSingle(Graphics2D g2, Block b) {
        // Picks one of four painters by type, with the same branches that measureBlock and
        // positionBlock use.
        if (b.type == BlockType.CLASS_DEF) {
            paintClassBlock(g2, b);
        } else if (b.type == BlockType.IF_ELSE) {
            paintIfElseBlock(g2, b);
        } else if (b.type.hasBody()) {
            paintMethodBlock(g2, b);
        } else {
            paintStatementBlock(g2, b);
        }
    }

    // ── class block: large frame with inner body ──────────────────────────
    private void paintClassBlock(Graphics2D g2, Block b) {
        // The body background and 2 px border cover the full measured height, including the header
        // band painted over them next.
        g2.setColor(CLASS_BODY_BG);
        g2.fillRoundRect(b.x, b.y, b.w, b.h, 14, 14);
        g2.setStroke(new BasicStroke(2f));
        g2.setColor(CLASS_BODY_BDR);
        g2.drawRoundRect(b.x, b.y, b.w, b.h, 14, 14);
        g2.setStroke(new BasicStroke(1f));

        // Draw header band
        Color base = b.type.color();
        // The 54 px header is a round rectangle whose lower half is squared off by the filled
        // rectangle from y + 28, so only its top corners stay rounded.
        g2.setColor(base); g2.fillRoundRect(b.x, b.y, b.w, 54, 14, 14);
        g2.fillRect(b.x, b.y + 28, b.w, 26);

        int hh = 54;
        g2.setFont(new Font("Monospaced", Font.BOLD, 11));
        FontMetrics fmLocal = g2.getFontMetrics();

        String keyword = "public class";
        int kw = fmLocal.stringWidth(keyword);
        g2.setColor(new Color(255, 255, 255, 100));
        g2.fillRoundRect(b.x + 8, b.y + 8, kw + 12, 20, 6, 6);
        g2.setColor(Color.WHITE);
        g2.drawString(keyword, b.x + 14, b.y + 23);

        // An empty name field is shown as Main; the name box starts 26 px right of the keyword
        // text so the two badges do not overlap.
        String name = b.field(0).isEmpty() ? "Main" : b.field(0);
        g2.setFont(new Font("Monospaced", Font.BOLD, 16));
        fmLocal = g2.getFontMetrics();
        int nw = fmLocal.stringWidth(name) + 16;
        g2.setColor(new Color(0, 0, 0, 130));
        g2.fillRoundRect(b.x + kw + 26, b.y + 5, nw, 24, 8, 8);
        g2.setColor(new Color(255, 245, 200));
        g2.drawString(name, b.x + kw + 34, b.y + 23);

        // curly braces
        g2.setFont(new Font("Monospaced", Font.BOLD, 18));
        g2.setColor(new Color(255, 255, 255, 130));
        g2.drawString("{", b.x + 10, b.y + hh - 8);
        g2.drawString("}", b.x + b.w - 22, b.y + b.h - 8);

        // separator line between header and body
        g2.setColor(new Color(114, 111, 106, 180));
        g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0, new float[]{4,3}, 0));
        g2.drawLine(b.x + 8, b.y + hh, b.x + b.w - 8, b.y + hh);
        g2.setStroke(new BasicStroke(1f));

        // drop hint if empty
        if (b.body.isEmpty()) {
            g2.setFont(new Font("Monospaced", Font.ITALIC, 11));
            g2.setColor(new Color(136, 134, 129));
            String hint = "drag methods / variables here";
            g2.drawString(hint, b.x + b.w / 2 - g2.getFontMetrics().stringWidth(hint) / 2, b.y + hh + 34);
        }
    }

    // ── if/else block: true fork + else path ──────────────────────────────
    private void paintIfElseBlock(Graphics2D g2, Block b) {
        // ifBodyH and elseY repeat the formula from measureBlock and positionBlock; all three must
        // change together for the bands to line up with the children.
        int hh = headerHeight(b);

        // ── compute layout geometry ──────────────────────────────────────
        // if-body region: from after header to elseY
        int ifBodyH = METHOD_PAD;
        for (Block child : b.body) ifBodyH += chainHeight(child) + 4;
        ifBodyH += b.body.isEmpty() ? 30 : METHOD_PAD + ELSE_LABEL_H - METHOD_PAD;
        int elseY = b.y + hh + ifBodyH;

        // ── if-body background ───────────────────────────────────────────
        g2.setColor(METHOD_BODY_BG);
        g2.fillRoundRect(b.x, b.y, b.w, elseY - b.y, 10, 10);
        g2.setColor(b.type.color().darker());
        g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0, new float[]{5,3}, 0));
        g2.drawRoundRect(b.x, b.y, b.w, elseY - b.y, 10, 10);
        g2.setStroke(new BasicStroke(1f));

        // ── if header accent ─────────────────────────────────────────────
        Color base = b.type.color();
        g2.setColor(base);
        g2.fillRoundRect(b.x, b.y, b.w, hh, 10, 10);
        // Squares off the lower half of the rounded header so only its top corners are round; the
        // else band and the method header use the same trick.
        g2.fillRect(b.x, b.y + hh / 2, b.w, hh / 2);

        drawBlockHeader(g2, b, b.x, b.y, hh, b.w);

        if (b.body.isEmpty()) {
            g2.setFont(new Font("Monospaced", Font.ITALIC, 10));
            g2.setColor(new Color(121, 119, 114));
            String hint = "drag statements here";
            g2.drawString(hint, b.x + STMT_INDENT + 4, b.y + hh + METHOD_PAD + 14);
        }

        // ── draw else label band ─────────────────────────────────────────
        g2.setColor(ELSE_BODY_BG);
        // The else region fills from elseY to the block's bottom, that is, b.h minus the height of
        // the if part.
        g2.fillRoundRect(b.x, elseY, b.w, b.h - (elseY - b.y), 10, 10);
        g2.setColor(new Color(203, 126, 77).darker());
        g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0, new float[]{5,3}, 0));
        g2.drawRoundRect(b.x, elseY, b.w, b.h - (elseY - b.y), 10, 10);
        g2.setStroke(new BasicStroke(1f));

        // else label header
        int elseHh = ELSE_LABEL_H;
        g2.setColor(new Color(163, 101, 57));
        g2.fillRoundRect(b.x, elseY, b.w, elseHh, 8, 8);
        g2.fillRect(b.x, elseY + 8, b.w, elseHh - 8);
        g2.setFont(new Font("Monospaced", Font.BOLD, 11));
        g2.setColor(new Color(255, 219, 190));
        g2.drawString("else", b.x + STMT_INDENT - 2, elseY + elseHh - 6);

        // else body hint
        if (b.elseBody.isEmpty()) {
            g2.setFont(new Font("Monospaced", Font.ITALIC, 10));
            g2.setColor(new Color(121, 119, 114));
            String hint = "drag statements here";
            g2.drawString(hint, b.x + STMT_INDENT + 4, elseY + elseHh + METHOD_PAD + 14);
        }
    }

    // ── method block: header + indented body ──────────────────────────────
    private void paintMethodBlock(Graphics2D g2, Block b) {
        // Handles any container other than the class and IF_ELSE: the body background and dashed
        // border span the full height, with the header band painted on top of them.
        g2.setColor(METHOD_BODY_BG);
        g2.fillRoundRect(b.x, b.y, b.w, b.h, 10, 10);
        g2.setColor(b.type.color().darker());
        g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0, new float[]{5,3}, 0));
        g2.drawRoundRect(b.x, b.y, b.w, b.h, 10, 10);
        g2.setStroke(new BasicStroke(1f));

        int hh = headerHeight(b);

        // header band
        Color base = b.type.color();
        g2.setColor(base);
        g2.fillRoundRect(b.x, b.y, b.w, hh, 10, 10);
        g2.fillRect(b.x, b.y + hh / 2, b.w, hh / 2);

        drawBlockHeader(g2, b, b.x, b.y, hh, b.w);

        // drop hint
        if (b.body.isEmpty()) {
            g2.setFont(new Font("Monospaced", Font.ITALIC, 10));
            g2.setColor(new Color(121, 119, 114));
            String hint = "drag statements here";
            g2.drawString(hint, b.x + STMT_INDENT + 4, b.y + hh + METHOD_PAD + 14);
        }
    }

    // ── statement block: single-line colored band ─────────────────────────
    private void paintStatementBlock(Graphics2D g2, Block b) {
        // Plain statements and stand-alone value blocks share this painter; the whole block is one
        // band, so the header is drawn across the full height b.h.
        Color base = b.type.color();
        Color light = base.brighter();

        g2.setColor(base);
        g2.fillRoundRect(b.x, b.y, b.w, b.h, 8, 8);
        g2.setColor(light);
        g2.setStroke(new BasicStroke(1.2f));
        g2.drawRoundRect(b.x, b.y, b.w, b.h, 8, 8);
        g2.setStroke(new BasicStroke(1f));

        // subtle top highlight for locked blocks
        if (!b.deletable) {
            g2.setColor(new Color(255, 255, 255, 35));
            g2.fillRoundRect(b.x, b.y, b.w, 3, 2, 2);
        }

        drawBlockHeader(g2, b, b.x, b.y, b.h, b.w);
    }

    // ── block header: label + optional text field + input slots ───────────
    private void drawBlockHeader(Graphics2D g2, Block b, int x, int y, int h, int w) {
        // Lays out the header from left to right with a running x cursor cx: the label, each field
        // box, a 4 px gap after the fields, then each input slot.
        Font labelFont = new Font("Monospaced", Font.BOLD, 11);
        Font fieldFont = new Font("Monospaced", Font.PLAIN, 11);
        g2.setFont(labelFont);
        FontMetrics fmLocal = g2.getFontMetrics();

        int cx = x + H_PAD;
        // Baseline that centers text vertically: mid-height plus half the ascent, minus 1. For a
        // 36 px band and an ascent of 10, that is y + 18 + 5 - 1 = y + 22.
        int cy = y + h / 2 + fmLocal.getAscent() / 2 - 1;

        // label
        g2.setColor(new Color(255,255,255,195));
        g2.drawString(b.type.label(), cx, cy);
        cx += fmLocal.stringWidth(b.type.label()) + 6;

        // text-field area
        if (b.type.hasTextField()) {
            if (!b.fields.isEmpty()) {
                g2.setFont(fieldFont);
                fmLocal = g2.getFontMetrics();
                for (int fi = 0; fi < b.fields.size(); fi++) {
                    String tf = b.field(fi);
                    boolean empty = tf.isEmpty();
                    String display = empty ? fieldHint(b.type, fi) : tf;
                    int fw = Math.max(64, fmLocal.stringWidth(display) + 22);
                    g2.setColor(new Color(0,0,0,120));
                    g2.fillRoundRect(cx, y + h / 2 - 11, fw, 22, 7, 7);
                    g2.setColor(empty ? HINT_COLOR : new Color(255, 234, 170));
                    g2.drawString(display, cx + 6, cy);
                    cx += fw + 6;
                }
                g2.setFont(labelFont);
                fmLocal = g2.getFontMetrics();
                cx += 4;
            }
        }

        // input slots
        for (int i = 0; i < b.type.inputCount(); i++) {
            Block inp = b.input(i);
            if (inp != null) {
                // Input blocks get their x and y here, during painting, and findIn later hit-tests
                // them at these coordinates.
                inp.x = cx;
                inp.y = y + h / 2 - SLOT_H / 2;
                int iw = computeInputWidth(inp);
                inp.w = iw;
                inp.h = SLOT_H;
                drawValueBlock(g2, inp);
                cx += iw + 6;
            } else {
                // empty slot
                g2.setColor(new Color(0, 0, 0, 140));
                g2.fillRoundRect(cx, y + h / 2 - SLOT_H / 2, SLOT_W, SLOT_H, 8, 8);
                g2.setColor(new Color(255, 255, 255, 55));
                g2.drawRoundRect(cx, y + h / 2 - SLOT_H / 2, SLOT_W, SLOT_H, 8, 8);
                g2.setFont(new Font("Monospaced", Font.ITALIC, 9));
                g2.setColor(HINT_COLOR);
                String slotHint = inputSlotHint(b.type, i);
                FontMetrics shm = g2.getFontMetrics();
                g2.drawString(slotHint, cx + (SLOT_W - shm.stringWidth(slotHint)) / 2, y + h / 2 + 4);
                cx += SLOT_W + 6;
            }
        }
    }

    /** Context-sensitive hint text drawn in empty text-field slots. */
    private String fieldHint(BlockType type, int idx) {
        // Placeholder for an empty text field, chosen by block type and field index;
        // computeBlockWidth measures it and drawBlockHeader paints it, so both use the same
        // string. Unlisted types get value.
        return switch (type) {
            case STRING_LIT  -> "text...";
            case INT_LIT     -> "0";
            case DOUBLE_LIT  -> "0.0";
            case BOOL_LIT    -> "true/false";
            case VAR_READ    -> "varName";
            case VAR_INT     -> "myInt";
            case VAR_STRING  -> "myStr";
            case VAR_DOUBLE  -> "myDouble";
            case VAR_BOOLEAN -> "myBool";
            case METHOD_DEF  -> "methodName";
            case ON_UPDATE   -> "update";
            case ON_CLICK    -> "onClick";
            case ON_MOUSE_MOVE -> "onMouseMove";
            case CLASS_DEF   -> "ClassName";
            case FOR_LOOP    -> "i";
            case VJ_OBJECT_NEW -> idx==0 ? "objName":"RECTANGLE";
            case VJ_SET_IMAGE   -> idx==0 ? "player":"file.png";
            case VJ_DRAW, VJ_REDRAW, VJ_SET_SIZE_OBJ, VJ_SET_COLOR_OBJ,
                 VJ_MOVE, VJ_SET_POS, VJ_SET_ROTATION, VJ_SET_X, VJ_SET_Y,
                 VJ_CHANGE_X, VJ_CHANGE_Y, VJ_CHANGE_ROTATION -> "player";
            case POINT_TOWARDS -> idx==0 ? "player":"MOUSE";
            case GET_OBJ_X, GET_OBJ_Y, GET_OBJ_ROT, GET_OBJ_DIST -> "player";
            case IS_TOUCHING_MOUSE, IS_TOUCHING_OBJ -> "player";
            case SOUND_PLAY, SOUND_LOOP, SOUND_STOP  -> "sound.wav";
            case VIDEO_PLAY -> "video.mp4";
            case CHAT_COLOR -> "RED";
            case CHAT_BG    -> "BLACK";
            case CHAT_FONT  -> "BOLD";
            case IS_KEY    -> "W";
            case ASSIGN -> "varName";
            case METHOD_CALL -> idx==0 ? "ClassName" : "method";
            case GET_MOUSE_ROT -> "player";
            case VJ_SET_LEVEL, VJ_SET_EFFECT -> "player";
            case ORIENTED -> idx==0 ? "player" : "EAST";
            default -> "value";
        };
    }

    /** Hint text shown in empty INPUT SLOTS (value blocks plugged into the header). */
    private String inputSlotHint(BlockType type, int idx) {
        // Short label drawn centered in an empty input slot; idx picks among the labels of blocks
        // with several slots, so SCENE_PRINT slot 3 shows sec. Unlisted types show an ellipsis.
        return switch (type) {
            case VJ_SET_LEVEL       -> "lvl";
            case VJ_SET_EFFECT      -> "%";
            case ASSIGN             -> "val";
            case FOR_LOOP           -> "count";
            case VJ_DRAW            -> idx==0?"w":"h";
            case VJ_SET_SIZE_OBJ    -> "px";
            case VJ_SET_COLOR_OBJ   -> idx==0?"r":idx==1?"g":"b";
            case VJ_MOVE            -> "px";
            case VJ_SET_POS         -> idx==0?"x":"y";
            case VJ_SET_ROTATION, VJ_CHANGE_ROTATION -> "deg";
            case VJ_SET_X, VJ_SET_Y -> "val";
            case VJ_CHANGE_X, VJ_CHANGE_Y -> "dx";
            case SYSTEM_PRINTLN -> "text";
            case IF, IF_ELSE, WHILE_LOOP -> "cond";
            case CAMERA_POS         -> idx==0?"x":"y";
            case SCENE_PRINT        -> idx==0?"text":idx==1?"x":idx==2?"y":"sec";
            case SCENE_BG           -> idx==0?"r":idx==1?"g":"b";
            case IS_TOUCHING_COLOR  -> idx==0?"r":idx==1?"g":"b";
            case IS_TOUCHING_OBJ    -> "other";
            case SYS_SLEEP          -> "ms";
            case ADD,SUB,MUL,DIV,MOD,CONCAT -> idx==0?"a":"b";
            case EQ,NEQ,LT,GT       -> idx==0?"a":"b";
            case CAM3D_MOVE_FORWARD,CAM3D_MOVE_VERTICAL,CAM3D_MOVE_SIDE -> "spd";
            default -> "…";
        };
    }

    /** Draw a small inline value/expression block inside a header slot. */
    private void drawValueBlock(Graphics2D g2, Block b) {
        // Recomputes the width the same way computeInputWidth does and stores it, with SLOT_H, in
        // b, overwriting the values set while measuring.
        Font f = new Font("Monospaced", Font.BOLD, 10);
        g2.setFont(f);
        FontMetrics fmLocal = g2.getFontMetrics();
        String txt = valueText(b);
        int w = Math.max(SLOT_W, fmLocal.stringWidth(txt) + 24);
        b.w = w; b.h = SLOT_H;

        Color c = b.type.color();
        g2.setColor(c);
        g2.fillRoundRect(b.x, b.y, w, SLOT_H, 9, 9);
        g2.setColor(c.brighter());
        g2.drawRoundRect(b.x, b.y, w, SLOT_H, 9, 9);
        g2.setColor(Color.WHITE);
        g2.drawString(txt, b.x + 6, b.y + SLOT_H / 2 + fmLocal.getAscent() / 2 - 1);
    }

    private String valueText(Block b) {
        // Short inline text of a plugged value block; it sets the drawn width through
        // computeInputWidth and drawValueBlock. Empty literal and variable fields fall back to
        // placeholders, so an empty STRING_LIT reads "text..." with its quotes.
        return switch (b.type) {
            case STRING_LIT   -> "\"" + (b.field(0).isEmpty() ? "text..." : b.field(0)) + "\"";
            case INT_LIT      -> b.field(0).isEmpty() ? "0" : b.field(0);
            case GET_MOUSE_ROT -> "mouseRot(" + b.field(0) + ")";
            case VAR_READ     -> b.field(0).isEmpty() ? "var" : b.field(0);
            case GET_OBJ_X    -> "getX(" + b.field(0) + ")";
            case GET_OBJ_Y    -> "getY(" + b.field(0) + ")";
            case GET_OBJ_ROT  -> "rot(" + b.field(0) + ")";
            case GET_OBJ_DIST -> "dist(" + b.field(0) + ")";
            case IS_TOUCHING_MOUSE -> b.field(0) + "~mouse?";
            case IS_TOUCHING_OBJ   -> b.field(0) + "~obj?";
            case CHAT_COLOR   -> "COLOR_" + b.field(0);
            case CHAT_BG      -> "BG_" + b.field(0);
            case CHAT_FONT    -> "FONT_" + b.field(0);
            case IS_KEY       -> "KEY_" + b.field(0);
            case ORIENTED     -> b.field(0) + ":" + b.field(1);
            case IS_TOUCHING_COLOR -> "~color?";
            case CONCAT       -> "join +";
            case GET_KEY_PRESSED -> "keyPressed";
            default -> b.type.label();
        };
    }

    // ── snap indicator ─────────────────────────────────────────────────────
    private void drawSnapIndicator(Graphics2D g2) {
        // Draws a 2.5 px line where the dragged block would land: across the parent's bottom for a
        // next link, or below the last body child (or at the body's top pad) for body and else
        // inserts. Input-slot targets set none of the flags, so nothing is drawn for them.
        if (snapTarget == null) return;
        g2.setColor(SNAP_COLOR);
        g2.setStroke(new BasicStroke(2.5f));
        Block p = snapTarget.parent;
        int hh = headerHeight(p);

        if (snapTarget.isNext) {
            int y = p.y + p.h;
            g2.drawLine(p.x, y, p.x + p.w, y);
        } else if (snapTarget.isBody) {
            // Body inserts are indented 22 px in a class and 20 px elsewhere, and the line ends 44
            // px short of the parent's width.
            int bx = (p.type == BlockType.CLASS_DEF) ? p.x + CLASS_PAD : p.x + STMT_INDENT;
            int by = p.y + hh + (p.type == BlockType.CLASS_DEF ? CLASS_PAD : METHOD_PAD);
            if (!p.body.isEmpty()) {
                Block last = p.body.get(p.body.size() - 1);
                by = last.y + last.h + 2;
            }
            g2.drawLine(bx, by, bx + p.w - 2 * CLASS_PAD, by);
        } else if (snapTarget.isElseBody) {
            // indicate the position inside the else body
            int ifBodyH = METHOD_PAD;
            // The else position repeats the if-branch height formula used by layout, then steps
            // past one else label.
            for (Block child : p.body) ifBodyH += chainHeight(child) + 4;
            ifBodyH += p.body.isEmpty() ? 30 : METHOD_PAD + ELSE_LABEL_H - METHOD_PAD;
            int elseY = p.y + hh + ifBodyH + ELSE_LABEL_H;
            int bx = p.x + STMT_INDENT;
            int by = elseY + METHOD_PAD;
            if (!p.elseBody.isEmpty()) {
                Block last = p.elseBody.get(p.elseBody.size() - 1);
                by = last.y + last.h + 2;
            }
            g2.drawLine(bx, by, bx + p.w - 2 * CLASS_PAD, by);
        }
        g2.setStroke(new BasicStroke(1f));
    }

    // ── mouse events ───────────────────────────────────────────────────────
    private void onPress(MouseEvent e) {
        requestFocusInWindow(); // ensure keyboard focus for undo/redo
        // Right presses stop here; the context menu opens from onClick instead.
        if (SwingUtilities.isRightMouseButton(e)) { return; }
        Block found = findAt(e.getX(), e.getY());
        if (found == null) return;

        // The locked class block cannot be picked up, and a press in any container's empty body
        // area finds nothing because findIn matches only headers.
        if (!found.deletable && found.type == BlockType.CLASS_DEF) return;
        // Detached on the first drag event, so a click or double-click leaves the block in place.
        pressed = found;
        // The offsets are taken at press time, so a block detached on the first drag event keeps
        // the point that was grabbed.
        dragOffX  = e.getX() - found.x;
        dragOffY  = e.getY() - found.y;
    }

    private void startDrag(Block found) {
        // The snapshot is taken before detaching, so one undo puts the block back where it was.
        // detach only cuts the link from the parent, and the block keeps its own next chain, so
        // everything below it moves along; it is also removed from roots if it was a root.
        pushHistory();
        detach(found);
        dragging = found;
        roots.remove(dragging);
        refreshLayout();
        repaint();
    }

    private void onDrag(MouseEvent e) {
        // The first drag event after a press turns the pending block into the dragged one; later
        // events only move it and look for a snap target again.
        if (dragging == null && pressed != null) { startDrag(pressed); pressed = null; }
        if (dragging == null) return;
        dragging.x = e.getX() - dragOffX;
        dragging.y = e.getY() - dragOffY;
        // The snap target is searched afresh on each move, from the block's new top-left corner.
        snapTarget = findSnap(dragging);
        repaint();
    }

    private void onRelease(MouseEvent e) {
        // pressed is cleared so a press without a drag leaves nothing pending. The block is then
        // attached by applySnap or becomes a root at its drop point, and the relayout moves
        // snapped blocks into place.
        pressed = null;
        if (dragging == null) return;
        // With no snap target the block becomes a root at its drop position.
        if (snapTarget != null) applySnap(dragging, snapTarget);
        else roots.add(dragging);
        dragging = null; snapTarget = null;
        refreshLayout();
    }

    private void onClick(MouseEvent e) {
        // A right click opens the context menu for the block under the cursor, if there is one; a
        // double click with any other button edits the block's fields.
        if (SwingUtilities.isRightMouseButton(e)) {
            Block found = findAt(e.getX(), e.getY());
            if (found != null) showContextMenu(e, found);
            return;
        }
        // A double-click also fires press and release, which leave the block where it is.
        if (e.getClickCount() == 2) {
            Block found = findAt(e.getX(), e.getY());
            if (found != null) editBlock(found);
        }
    }

    // ── context menu ───────────────────────────────────────────────────────
    private void showContextMenu(MouseEvent e, Block b) {
        // A fresh popup is built each time, so its items reflect the block's current state: Edit
        // only for blocks with a text field, Paste only once the clipboard holds something, and
        // Delete only for deletable blocks.
        JPopupMenu pm = new JPopupMenu();
        Color menuBg = new Color(37, 36, 35);
        Color menuFg = new Color(231, 221, 199);
        pm.setBackground(menuBg);
        pm.setBorder(BorderFactory.createLineBorder(new Color(72, 71, 68)));

        // Edit (if text-field block)
        if (b.type.hasTextField()) {
            pm.add(menuItem("Edit...", menuBg, menuFg, () -> editBlock(b)));
            pm.addSeparator();
        }

        // Copy / Paste
        pm.add(menuItem("Copy", menuBg, new Color(255, 219, 100), () ->
            clipboard = b.copy()));

        // Copy stores b.copy() in the static clipboard, which every canvas shares and which
        // history does not record. Duplicate adds a copy as a new root 18 px down and right of the
        // original.
        pm.add(menuItem("Duplicate", menuBg, new Color(100, 220, 150), () -> {
            pushHistory();
            Block dup = b.copy();
            dup.x = b.x + 18; dup.y = b.y + 18;
            roots.add(dup);
            refreshLayout();
        }));

        if (clipboard != null) {
            // Each paste takes a fresh copy of the clipboard, so one copied block can be pasted
            // many times.
            pm.add(menuItem("Paste After", menuBg, new Color(180, 200, 100), () -> {
                pushHistory();
                Block paste = clipboard.copy();
                // If neither the target nor the pasted block is a value block,
                // chain the pasted block at the end of the target's chain
                if (!b.type.isValue() && !paste.type.isValue()) {
                    // Statement paste appends the pasted chain after the last block of b's chain.
                    // When either side is a value block, the paste becomes a new root 20 px down
                    // and right of b instead.
                    Block tail = b; while (tail.next != null) tail = tail.next;
                    Block oldNext = tail.next; tail.next = paste;
                    Block pasteTail = paste; while (pasteTail.next != null) pasteTail = pasteTail.next;
                    pasteTail.next = oldNext;
                } else {
                    paste.x = b.x + 20; paste.y = b.y + 20;
                    roots.add(paste);
                }
                refreshLayout();
            }));
        }

        pm.addSeparator();

        pm.add(menuItem("Insert Below", menuBg, new Color(255, 216, 100), () -> {
            pushHistory();
            Block newB = new Block(b.type);
            // The new block has b's type and its own copy of the field list, but none of b's
            // inputs, body or else body, and it is linked between b and b's old next.
            newB.fields = new ArrayList<>(b.fields);
            Block oldNext = b.next;
            b.next = newB;
            newB.next = oldNext;
            refreshLayout();
        }));

        if (b.deletable) {
            pm.add(menuItem("Delete", menuBg, new Color(220, 70, 70), () -> {
                pushHistory();
                // Only b goes: the blocks chained after it take its place, as a root or under its parent.
                Block rest = b.next;
                // Examples: deleting root A in A -> B -> C makes B a root at A's coordinates;
                // under a parent, P -> A -> B is relinked to P -> B, and a body list [X, A, Y]
                // with A -> B becomes [X, B, Y]. A block with nothing after it is detached
                // wherever it sits, including an input slot.
                int ri = roots.indexOf(b);
                if (rest != null && ri >= 0) { rest.x = b.x; rest.y = b.y; roots.set(ri, rest); }
                else if (rest == null || !roots.stream().anyMatch(r -> spliceOut(r, b))) {
                    detach(b); roots.remove(b);
                }
                refreshLayout();
            }));
        } else {
            JMenuItem locked = menuItem("(locked block)", menuBg, new Color(107, 106, 103), () -> {});
            locked.setEnabled(false);
            pm.add(locked);
        }

        pm.show(this, e.getX(), e.getY());
    }

    private JMenuItem menuItem(String text, Color bg, Color fg, Runnable action) {
        // Menu entries share a font and colors; the action runs on the Swing event thread when the
        // item is chosen.
        JMenuItem item = new JMenuItem(text);
        item.setBackground(bg); item.setForeground(fg);
        item.setFont(new Font("Monospaced", Font.PLAIN, 12));
        item.addActionListener(e -> action.run());
        return item;
    }

    // ── block editing ──────────────────────────────────────────────────────
    private void editBlock(Block b) {
        // Blocks with no text field ignore edit requests. Seven types go to dialog methods, with
        // VJ3D_SET_TEXTURE sharing the Set Image dialog; every other type gets one or two text
        // prompts.
        if (!b.type.hasTextField()) return;

        // ── 3D object: dedicated editor with mesh choice ─────────────────
        if (b.type == BlockType.VJ3D_OBJECT_NEW) {
            show3DObjectEditor(b);
            return;
        }
        // ── 3D texture: file picker dialog ──────────────────────────────
        if (b.type == BlockType.VJ3D_SET_TEXTURE) {
            showSetImageEditor(b);  // same file-picker dialog
            return;
        }

        // ── Set Effect: choice dialog with TRANSPARENCY / GLOW ──────────
        if (b.type == BlockType.VJ_SET_EFFECT) {
            showSetEffectEditor(b);
            return;
        }

        // ── VJObject creation: dedicated dialog with shape selection ─────
        if (b.type == BlockType.VJ_OBJECT_NEW) {
            showVJObjectEditor(b);
            return;
        }

        // ── Set Image: dedicated dialog with file picker ────────────────
        if (b.type == BlockType.VJ_SET_IMAGE) {
            showSetImageEditor(b);
            return;
        }

        // ── Point Towards: dedicated dialog ──────────────────────────────
        if (b.type == BlockType.POINT_TOWARDS) {
            showPointTowardsEditor(b);
            return;
        }

        // ── Oriented: dedicated dialog with direction dropdown ───────────
        if (b.type == BlockType.ORIENTED) {
            showOrientedEditor(b);
            return;
        }

        // Multi-field blocks (e.g. METHOD_CALL: class + method name)
        pushHistory();
        // History is pushed before any prompt, so it is recorded even when every prompt is
        // cancelled. A cancelled prompt returns null and leaves its field unchanged, and accepted
        // text is trimmed; a generic multi-field block is prompted for its first two fields only.
        if (b.type == BlockType.METHOD_CALL) {
            String cls = showHintDialog("Class name:", "MyClass", b.field(0));
            if (cls != null) b.setField(0, cls.trim());
            String mth = showHintDialog("Method name:", "doSomething", b.field(1));
            if (mth != null) b.setField(1, mth.trim());
        } else if (b.fields.size() > 1) {
            // Generic multi-field
            String v0 = showHintDialog(b.type.label() + " (1):", fieldHint(b.type, 0), b.field(0));
            if (v0 != null) b.setField(0, v0.trim());
            String v1 = showHintDialog(b.type.label() + " (2):", fieldHint(b.type, 1), b.field(1));
            if (v1 != null) b.setField(1, v1.trim());
        } else {
            String v = showHintDialog(fieldPrompt(b.type), fieldHint(b.type, 0), b.field(0));
            if (v != null) b.setField(0, v.trim());
        }
        refreshLayout();
    }

    /** Dedicated dialog for creating a new 3D object — name + mesh type dropdown. */
    private void show3DObjectEditor(Block b) {
        // Modal dialog: setVisible blocks until OK or Cancel disposes it, and only OK writes field
        // 0 (the trimmed name) and field 1 (the mesh). History is pushed before the dialog opens,
        // whichever button is pressed.
        pushHistory();
        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(this), "New 3D Object",
                Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setSize(420, 200);
        dlg.setLocationRelativeTo(this);
        dlg.setLayout(new BorderLayout(8, 8));
        dlg.getContentPane().setBackground(new Color(31, 30, 29));

        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.setBackground(new Color(31, 30, 29));
        form.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));

        Color fieldBg = new Color(43, 42, 41);
        Color fieldFg = new Color(241, 226, 189);

        JTextField nameField = styledField(b.field(0).isEmpty() ? "cube" : b.field(0), fieldBg, fieldFg);

        // Build mesh options: built-ins + any .obj files in resources
        java.util.List<String> meshOpts = new java.util.ArrayList<>(java.util.Arrays.asList("CUBE", "SPHERE", "PLANE", "SPRITE"));
        // Each file in projectRoot/src/resources whose name ends in .obj, in any letter case, adds
        // an OBJ:<filename> option after the four built-in meshes.
        if (projectRoot != null) {
            File resDir = new File(projectRoot, "src/resources");
            if (resDir.exists()) {
                File[] fs = resDir.listFiles();
                if (fs != null) for (File f : fs) {
                    if (f.getName().toLowerCase().endsWith(".obj")) meshOpts.add("OBJ:" + f.getName());
                }
            }
        }
        JComboBox<String> meshBox = new JComboBox<>(meshOpts.toArray(new String[0]));
        meshBox.setBackground(fieldBg); meshBox.setForeground(fieldFg);
        meshBox.setFont(new Font("Monospaced", Font.PLAIN, 12));
        // A non-editable JComboBox ignores an item that is not in its list, so a stored mesh whose
        // .obj file is gone leaves CUBE, the first option, selected.
        meshBox.setSelectedItem(b.field(1).isEmpty() ? "CUBE" : b.field(1));

        JLabel ln = new JLabel("Name:"); ln.setForeground(new Color(202, 182, 139));
        ln.setFont(new Font("Monospaced", Font.BOLD, 12));
        JLabel lm = new JLabel("Mesh:"); lm.setForeground(new Color(202, 182, 139));
        lm.setFont(new Font("Monospaced", Font.BOLD, 12));
        form.add(ln); form.add(nameField);
        form.add(lm); form.add(meshBox);

        JButton ok = styledBtn("OK", new Color(45, 110, 65));
        ok.addActionListener(e -> {
            b.setField(0, nameField.getText().trim());
            b.setField(1, (String) meshBox.getSelectedItem());
            refreshLayout();
            dlg.dispose();
        });
        JButton cancel = styledBtn("Cancel", new Color(70, 40, 40));
        cancel.addActionListener(e -> dlg.dispose());

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 6));
        bottom.setBackground(new Color(25, 24, 23));
        bottom.add(cancel); bottom.add(ok);

        dlg.add(form, BorderLayout.CENTER);
        dlg.add(bottom, BorderLayout.SOUTH);
        dlg.setVisible(true);
    }

    /** Dialog for Oriented — choose object name + compass direction (EAST/WEST/NORTH/SOUTH). */
    private void showOrientedEditor(Block b) {
        // Same modal pattern as show3DObjectEditor; the fields are the object name and a compass
        // direction.
        pushHistory();
        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(this), "Oriented",
                Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setSize(340, 180);
        dlg.setLocationRelativeTo(this);
        dlg.setLayout(new BorderLayout(8, 8));
        dlg.getContentPane().setBackground(new Color(31, 30, 29));

        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.setBackground(new Color(31, 30, 29));
        form.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));

        Color fieldBg = new Color(43, 42, 41);
        Color fieldFg = new Color(241, 226, 189);

        JTextField objField = styledField(b.field(0).isEmpty() ? "player" : b.field(0), fieldBg, fieldFg);

        JComboBox<String> dirBox = new JComboBox<>(new String[]{"EAST", "WEST", "NORTH", "SOUTH"});
        dirBox.setBackground(fieldBg); dirBox.setForeground(fieldFg);
        dirBox.setFont(new Font("Monospaced", Font.PLAIN, 12));
        // The stored direction is upper-cased before selection, so a lowercase east selects EAST,
        // and any value other than the four names leaves EAST selected.
        String cur = b.field(1).isEmpty() ? "EAST" : b.field(1).toUpperCase();
        dirBox.setSelectedItem(cur);

        JLabel lo = new JLabel("Object:"); lo.setForeground(new Color(202, 182, 139));
        lo.setFont(new Font("Monospaced", Font.BOLD, 12));
        JLabel ld = new JLabel("Direction:"); ld.setForeground(new Color(202, 182, 139));
        ld.setFont(new Font("Monospaced", Font.BOLD, 12));

        form.add(lo); form.add(objField);
        form.add(ld); form.add(dirBox);

        JButton ok = styledBtn("OK", new Color(45, 110, 65));
        ok.addActionListener(e -> {
            b.setField(0, objField.getText().trim());
            b.setField(1, (String) dirBox.getSelectedItem());
            refreshLayout();
            dlg.dispose();
        });
        JButton cancel = styledBtn("Cancel", new Color(70, 40, 40));
        cancel.addActionListener(e -> dlg.dispose());

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 6));
        bottom.setBackground(new Color(25, 24, 23));
        bottom.add(cancel); bottom.add(ok);

        dlg.add(form, BorderLayout.CENTER);
        dlg.add(bottom, BorderLayout.SOUTH);
        dlg.setVisible(true);
    }

    /** Dialog for Point Towards — choose object name, and target (MOUSE, CENTER, or custom). */
    private void showPointTowardsEditor(Block b) {
        // Same modal pattern; field 1 ends up as MOUSE, CENTER, or the trimmed text typed for
        // another object.
        pushHistory();
        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(this), "Point Towards",
                Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setSize(360, 200);
        dlg.setLocationRelativeTo(this);
        dlg.setLayout(new BorderLayout(8, 8));
        dlg.getContentPane().setBackground(new Color(31, 30, 29));

        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.setBackground(new Color(31, 30, 29));
        form.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));

        Color fieldBg = new Color(43, 42, 41);
        Color fieldFg = new Color(241, 226, 189);

        JTextField objField = styledField(b.field(0).isEmpty() ? "player" : b.field(0), fieldBg, fieldFg);

        String[] targets = {"MOUSE", "CENTER", "other"};
        JComboBox<String> targetBox = new JComboBox<>(targets);
        targetBox.setBackground(fieldBg); targetBox.setForeground(fieldFg);
        targetBox.setFont(new Font("Monospaced", Font.PLAIN, 12));
        String cur = b.field(1).isEmpty() ? "MOUSE" : b.field(1);
        // A stored target other than MOUSE or CENTER is treated as an object name: other is
        // selected and the name is prefilled in the enabled text field.
        boolean isCustom = !cur.equals("MOUSE") && !cur.equals("CENTER");
        if (isCustom) targetBox.setSelectedItem("other"); else targetBox.setSelectedItem(cur);

        JTextField customField = styledField(isCustom ? cur : "", fieldBg, fieldFg);
        customField.setEnabled(isCustom);

        // The text field is editable only while other is selected.
        targetBox.addActionListener(e -> customField.setEnabled("other".equals(targetBox.getSelectedItem())));

        JLabel lo = new JLabel("Object:"); lo.setForeground(new Color(202, 182, 139));
        lo.setFont(new Font("Monospaced", Font.BOLD, 12));
        JLabel lt = new JLabel("Target:"); lt.setForeground(new Color(202, 182, 139));
        lt.setFont(new Font("Monospaced", Font.BOLD, 12));
        JLabel lc = new JLabel("Obj name:"); lc.setForeground(new Color(202, 182, 139));
        lc.setFont(new Font("Monospaced", Font.BOLD, 12));

        form.add(lo); form.add(objField);
        form.add(lt); form.add(targetBox);
        form.add(lc); form.add(customField);

        JButton ok = styledBtn("OK", new Color(45, 110, 65));
        ok.addActionListener(e -> {
            b.setField(0, objField.getText().trim());
            String sel = (String) targetBox.getSelectedItem();
            b.setField(1, "other".equals(sel) ? customField.getText().trim() : sel);
            refreshLayout();
            dlg.dispose();
        });
        JButton cancel = styledBtn("Cancel", new Color(70, 40, 40));
        cancel.addActionListener(e -> dlg.dispose());

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 6));
        bottom.setBackground(new Color(25, 24, 23));
        bottom.add(cancel); bottom.add(ok);

        dlg.add(form, BorderLayout.CENTER);
        dlg.add(bottom, BorderLayout.SOUTH);
        dlg.setVisible(true);
    }

    /** Dedicated dialog for creating a new VJObject — name + shape dropdown. */
    private void showVJObjectEditor(Block b) {
        // Same modal pattern; field 1 becomes one of four shapes, and a stored value outside them
        // leaves RECTANGLE selected.
        pushHistory();
        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(this), "New VJObject",
                Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setSize(360, 200);
        dlg.setLocationRelativeTo(this);
        dlg.setLayout(new BorderLayout(8, 8));
        dlg.getContentPane().setBackground(new Color(31, 30, 29));

        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.setBackground(new Color(31, 30, 29));
        form.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));

        Color fieldBg = new Color(43, 42, 41);
        Color fieldFg = new Color(241, 226, 189);

        JTextField nameField = styledField(b.field(0).isEmpty() ? "player" : b.field(0), fieldBg, fieldFg);

        String[] shapes = {"RECTANGLE", "CIRCLE", "TRIANGLE", "IMAGE"};
        JComboBox<String> shapeBox = new JComboBox<>(shapes);
        shapeBox.setBackground(fieldBg); shapeBox.setForeground(fieldFg);
        shapeBox.setFont(new Font("Monospaced", Font.PLAIN, 12));
        shapeBox.setSelectedItem(b.field(1).isEmpty() ? "RECTANGLE" : b.field(1));

        JLabel ln = new JLabel("Name:"); ln.setForeground(new Color(202, 182, 139));
        ln.setFont(new Font("Monospaced", Font.BOLD, 12));
        JLabel ls = new JLabel("Shape:"); ls.setForeground(new Color(202, 182, 139));
        ls.setFont(new Font("Monospaced", Font.BOLD, 12));
        form.add(ln); form.add(nameField);
        form.add(ls); form.add(shapeBox);

        JButton ok = styledBtn("OK", new Color(45, 110, 65));
        ok.addActionListener(e -> {
            b.setField(0, nameField.getText().trim());
            b.setField(1, (String) shapeBox.getSelectedItem());
            refreshLayout();
            dlg.dispose();
        });
        JButton cancel = styledBtn("Cancel", new Color(70, 40, 40));
        cancel.addActionListener(e -> dlg.dispose());

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 6));
        bottom.setBackground(new Color(25, 24, 23));
        bottom.add(cancel); bottom.add(ok);

        dlg.add(form, BorderLayout.CENTER);
        dlg.add(bottom, BorderLayout.SOUTH);
        dlg.setVisible(true);
    }

    /**
     * If presetPath names a classpath resource, copy it to the project's
     * src/resources/ directory and return just the filename; otherwise
     * return presetPath unchanged.
     */
    private String copyPresetAsset(String presetPath) {
        // Returns a name usable inside the project: for a path found on the classpath, the file is
        // copied into projectRoot/src/resources and only its name after the last '/' is returned,
        // so a resource at presets/hero.png becomes hero.png. Without a project root, when the
        // resource is missing, or on any exception, presetPath comes back unchanged.
        if (projectRoot == null) return presetPath;
        try {
            // Load from classpath
            java.net.URL url = getClass().getResource("/" + presetPath);
            if (url == null) return presetPath;

            // Use the bare filename
            String filename = presetPath.substring(presetPath.lastIndexOf('/') + 1);

            // Copy to src/resources/ so it's part of the project
            File resDir = new File(projectRoot, "src/resources");
            // Creates src/resources if needed; a file of the same name that is already there is
            // overwritten by the FileOutputStream.
            resDir.mkdirs();
            File dest = new File(resDir, filename);

            try (java.io.InputStream in = url.openStream();
                 java.io.FileOutputStream fos = new java.io.FileOutputStream(dest)) {
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            }
            return filename;
        } catch (Exception e) {
            return presetPath;
        }
    }



    /** Dialog for Set Effect — choose object name and effect (TRANSPARENCY or GLOW). */
    private void showSetEffectEditor(Block b) {
        // Same modal pattern; field 1 becomes TRANSPARENCY or GLOW, with TRANSPARENCY selected
        // when the stored value is empty or not in the list.
        pushHistory();
        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(this), "Set Effect",
                Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setSize(340, 180);
        dlg.setLocationRelativeTo(this);
        dlg.setLayout(new BorderLayout(8, 8));
        dlg.getContentPane().setBackground(new Color(31, 30, 29));

        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.setBackground(new Color(31, 30, 29));
        form.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));

        Color fieldBg = new Color(43, 42, 41);
        Color fieldFg = new Color(241, 226, 189);

        JTextField objField = styledField(b.field(0).isEmpty() ? "player" : b.field(0), fieldBg, fieldFg);
        JComboBox<String> effectBox = new JComboBox<>(new String[]{"TRANSPARENCY", "GLOW"});
        effectBox.setBackground(fieldBg); effectBox.setForeground(fieldFg);
        effectBox.setFont(new Font("Monospaced", Font.PLAIN, 12));
        effectBox.setSelectedItem(b.field(1).isEmpty() ? "TRANSPARENCY" : b.field(1));

        JLabel lo = new JLabel("Object:"); lo.setForeground(new Color(202, 182, 139));
        lo.setFont(new Font("Monospaced", Font.BOLD, 12));
        JLabel le = new JLabel("Effect:"); le.setForeground(new Color(202, 182, 139));
        le.setFont(new Font("Monospaced", Font.BOLD, 12));

        form.add(lo); form.add(objField);
        form.add(le); form.add(effectBox);

        JButton ok = styledBtn("OK", new Color(45, 110, 65));
        ok.addActionListener(e -> {
            b.setField(0, objField.getText().trim());
            b.setField(1, (String) effectBox.getSelectedItem());
            refreshLayout();
            dlg.dispose();
        });
        JButton cancel = styledBtn("Cancel", new Color(70, 40, 40));
        cancel.addActionListener(e -> dlg.dispose());

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 6));
        bottom.setBackground(new Color(25, 24, 23));
        bottom.add(cancel); bottom.add(ok);

        dlg.add(form, BorderLayout.CENTER);
        dlg.add(bottom, BorderLayout.SOUTH);
        dlg.setVisible(true);
    }

    /** Dialog for Set Image — choose object name and image file. */
    private void showSetImageEditor(Block b) {
        // Same modal pattern, also used for VJ3D_SET_TEXTURE; both fields are free text, prefilled
        // with player and player.png when empty.
        pushHistory();
        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(this), "Set Image",
                Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setSize(400, 220);
        dlg.setLocationRelativeTo(this);
        dlg.setLayout(new BorderLayout(8, 8));
        dlg.getContentPane().setBackground(new Color(31, 30, 29));

        JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
        form.setBackground(new Color(31, 30, 29));
        form.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));

        Color fieldBg = new Color(43, 42, 41);
        Color fieldFg = new Color(241, 226, 189);

        JTextField objField = styledField(b.field(0).isEmpty() ? "player" : b.field(0), fieldBg, fieldFg);
        JTextField fileField = styledField(b.field(1).isEmpty() ? "player.png" : b.field(1), fieldBg, fieldFg);

        JLabel lo = new JLabel("Object:"); lo.setForeground(new Color(202, 182, 139));
        lo.setFont(new Font("Monospaced", Font.BOLD, 12));
        JLabel lf = new JLabel("File:"); lf.setForeground(new Color(202, 182, 139));
        lf.setFont(new Font("Monospaced", Font.BOLD, 12));

        form.add(lo); form.add(objField);
        form.add(lf); form.add(fileField);

        JButton browseBtn = styledBtn("Browse Presets...", new Color(132, 106, 38));
        browseBtn.addActionListener(e -> {
            // A picked value that contains '/' is treated as a classpath preset path and copied
            // into the project first, so the field receives only the file name; a null pick leaves
            // the field unchanged.
            String picked = AssetPickerDialog.show(dlg, projectRoot);
            if (picked != null) {
                // Preset assets are copied to src/resources/ so they become
                // part of the project
                if (picked.contains("/")) {
                    picked = copyPresetAsset(picked);
                }
                fileField.setText(picked);
            }
        });
        form.add(new JLabel("")); form.add(browseBtn);

        JButton ok = styledBtn("OK", new Color(45, 110, 65));
        ok.addActionListener(e -> {
            b.setField(0, objField.getText().trim());
            b.setField(1, fileField.getText().trim());
            refreshLayout();
            dlg.dispose();
        });
        JButton cancel = styledBtn("Cancel", new Color(70, 40, 40));
        cancel.addActionListener(e -> dlg.dispose());

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 6));
        bottom.setBackground(new Color(25, 24, 23));
        bottom.add(cancel); bottom.add(ok);

        dlg.add(form, BorderLayout.CENTER);
        dlg.add(bottom, BorderLayout.SOUTH);
        dlg.setVisible(true);
    }

    /**
     * Shared look for dialog text fields: colors, a monospaced font, and a line border with 4 by 6
     * px of inner padding.
     */
    private JTextField styledField(String val, Color bg, Color fg) {
        JTextField f = new JTextField(val);
        f.setBackground(bg); f.setForeground(fg); f.setCaretColor(fg);
        f.setFont(new Font("Monospaced", Font.PLAIN, 12));
        f.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(69, 68, 66)),
            BorderFactory.createEmptyBorder(4, 6, 4, 6)));
        return f;
    }

    private JButton styledBtn(String text, Color bg) {
        JButton b = new JButton(text);
        b.setBackground(bg); b.setForeground(Color.WHITE);
        b.setFocusPainted(false); b.setFont(new Font("Arial", Font.BOLD, 12));
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(bg.darker()),
            BorderFactory.createEmptyBorder(5, 14, 5, 14)));
        return b;
    }

    /** Styled input dialog with example hint text. */
    private String showHintDialog(String prompt, String hint, String current) {
        // Returns the raw field text when OK is chosen and null on Cancel or when the dialog is
        // closed, and callers trim the text. The hint is shown beneath the field as an example,
        // not as a default value.
        JTextField field = new JTextField(current.isEmpty() ? "" : current);
        field.setBackground(new Color(49, 48, 47));
        field.setForeground(new Color(241, 226, 189));
        field.setCaretColor(Color.WHITE);
        field.setFont(new Font("Monospaced", Font.PLAIN, 13));
        field.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(82, 81, 78)),
            BorderFactory.createEmptyBorder(5, 8, 5, 8)));

        JLabel hintLabel = new JLabel("e.g. " + hint);
        hintLabel.setForeground(new Color(114, 111, 106));
        hintLabel.setFont(new Font("Monospaced", Font.ITALIC, 11));

        JPanel panel = new JPanel(new BorderLayout(0, 4));
        panel.setBackground(new Color(37, 36, 35));
        panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
        panel.add(field, BorderLayout.CENTER);
        panel.add(hintLabel, BorderLayout.SOUTH);

        int res = JOptionPane.showConfirmDialog(this, panel, prompt,
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        return res == JOptionPane.OK_OPTION ? field.getText() : null;
    }

    private String fieldPrompt(BlockType type) {
        // Title for the single-field prompt; unlisted types fall back to their label followed by a
        // colon.
        return switch (type) {
            case STRING_LIT    -> "String value:";
            case INT_LIT       -> "Integer value:";
            case DOUBLE_LIT    -> "Decimal value:";
            case BOOL_LIT      -> "Boolean (true/false):";
            case VAR_READ      -> "Variable name:";
            case VAR_INT, VAR_STRING, VAR_DOUBLE, VAR_BOOLEAN -> "Variable name:";
            case METHOD_DEF    -> "Method name:";
            case ON_UPDATE, ON_CLICK, ON_MOUSE_MOVE -> "Method name:";
            case ASSIGN        -> "Variable to assign:";
            case FOR_LOOP      -> "Loop variable name:";
            case VJ_DRAW, VJ_REDRAW, VJ_SET_SIZE_OBJ, VJ_SET_COLOR_OBJ  -> "Object name:";
            case VJ_MOVE       -> "Object name:";
            case VJ_SET_POS, VJ_SET_X, VJ_SET_Y  -> "Object name:";
            case VJ_SET_ROTATION, VJ_CHANGE_ROTATION  -> "Object name:";
            case VJ_CHANGE_X, VJ_CHANGE_Y  -> "Object name:";
            case GET_OBJ_X, GET_OBJ_Y, GET_OBJ_ROT, GET_OBJ_DIST -> "Object name:";
            case IS_TOUCHING_MOUSE -> "Object name:";
            case IS_TOUCHING_OBJ   -> "Object name:";
            case SOUND_PLAY, SOUND_LOOP, SOUND_STOP  -> "Sound file (in resources/):";
            case VIDEO_PLAY    -> "Video file (in resources/):";
            case CHAT_COLOR    -> "Color name (RED, BLUE, GREEN...):";
            case IS_KEY        -> "Key name (W, A, S, D, SPACE...):";
            default            -> type.label() + ":";
        };
    }

    // ── hit testing ────────────────────────────────────────────────────────
    private Block findAt(int mx, int my) {
        // Scans roots from last to first, matching the paint order, so the block drawn on top is
        // the one picked.
        for (int i = roots.size() - 1; i >= 0; i--) {
            Block f = findIn(roots.get(i), mx, my);
            if (f != null) return f;
        }
        return null;
    }

    private Block findIn(Block b, int mx, int my) {
        // Looks for the deepest hit first: input values, then body and else-body children (last
        // first), then the next chain, and only then b's own header band. A point in a container's
        // empty body area matches nothing.
        if (b == null) return null;

        // check inputs (topmost)
        for (int i = b.inputs.size() - 1; i >= 0; i--) {
            Block inp = b.input(i);
            if (inp != null) {
                Block f = findIn(inp, mx, my);
                if (f != null) return f;
            }
        }

        // check body
        for (int i = b.body.size() - 1; i >= 0; i--) {
            Block f = findIn(b.body.get(i), mx, my);
            if (f != null) return f;
        }
        for (int i = b.elseBody.size() - 1; i >= 0; i--) {
            Block f = findIn(b.elseBody.get(i), mx, my);
            if (f != null) return f;
        }

        // check next
        Block nextF = findIn(b.next, mx, my);
        if (nextF != null) return nextF;

        // check self (header only for hasBody, full block for statements)
        int hh = headerHeight(b);
        // Only the header band counts; for a plain statement the header is its full height.
        if (mx >= b.x && mx <= b.x + b.w && my >= b.y && my <= b.y + hh) return b;

        return null;
    }

    // ── detach ─────────────────────────────────────────────────────────────
    private void detach(Block b) {
        // Iterates a copy of roots; the search unlinks target from whatever refers to it and
        // leaves roots itself unchanged.
        for (Block root : new ArrayList<>(roots)) {
            detachFrom(root, b);
        }
    }

    /**
     * Unlinks target wherever it is referenced under parent, searching body lists, else lists,
     * input slots, then the next link. Body and else entries are removed from their list, slots
     * are set to null and a next link is cut, so target keeps its own next chain.
     */
    private void detachFrom(Block parent, Block target) {
        if (parent == null) return;
        for (int i = 0; i < parent.body.size(); i++) {
            if (parent.body.get(i) == target) { parent.body.remove(i); return; }
            detachFrom(parent.body.get(i), target);
        }
        for (int i = 0; i < parent.elseBody.size(); i++) {
            if (parent.elseBody.get(i) == target) { parent.elseBody.remove(i); return; }
            detachFrom(parent.elseBody.get(i), target);
        }
        for (int i = 0; i < parent.inputs.size(); i++) {
            if (parent.inputs.get(i) == target) { parent.inputs.set(i, null); return; }
            if (parent.inputs.get(i) != null) detachFrom(parent.inputs.get(i), target);
        }
        if (parent.next == target) { parent.next = null; return; }
        detachFrom(parent.next, target);
    }

    // ── snap finding ───────────────────────────────────────────────────────
    private SnapTarget findSnap(Block drag) {
        // Value blocks look for an empty input slot; all other blocks look for a body, else-body
        // or next position.
        if (drag.type.isValue()) {
            return findInputSnap(drag);
        }
        return findStatementSnap(drag);
    }

    private SnapTarget findStatementSnap(Block drag) {
        // check every root tree for a snap position
        for (Block root : roots) {
            if (root == drag) continue;
            SnapTarget st = checkStmtSnap(root, drag);
            if (st != null) return st;
        }
        return null;
    }

    /**
     * The search order sets priority: nested targets inside a container are tried before the
     * container's own body zone, which is tried before its next link, and the chain after b is
     * searched last; the first match wins.
     */
    private SnapTarget checkStmtSnap(Block b, Block drag) {
        if (b == null) return null;
        int hh = headerHeight(b);

        if (b.type == BlockType.CLASS_DEF) {
            for (Block child : b.body) {
                SnapTarget st = checkStmtSnap(child, drag);
                if (st != null) return st;
            }
            // The class body accepts containers other than a class and blocks whose type reports
            // isClassLevelVar; plain statements cannot be dropped straight into the class.
            boolean canReceive = (drag.type.hasBody() && drag.type != BlockType.CLASS_DEF)
                                || drag.type.isClassLevelVar();
            if (canReceive) {
                int bx = b.x + CLASS_PAD, by = b.y + hh + CLASS_PAD;
                if (!b.body.isEmpty()) {
                    Block last = b.body.get(b.body.size() - 1);
                    by = last.y + last.h + CLASS_PAD;
                }
                // Matches near the append point (within 74 px across and 64 px down) or anywhere
                // below the header inside the class frame; an empty class at (12, 12) has its
                // append point at (34, 88).
                if (Math.abs(drag.x - bx) < 74 && Math.abs(drag.y - by) < 64)
                    return new SnapTarget(b, 0, false, true, false);
                // also snap anywhere inside the class body
                if (drag.x >= b.x && drag.x <= b.x + b.w &&
                    drag.y >= b.y + hh && drag.y <= b.y + b.h)
                    return new SnapTarget(b, 0, false, true, false);
            }
            // The class block itself offers no next link.
            return null;
        }

        if (b.type == BlockType.IF_ELSE) {
            // — check children first (deep snap-in gets highest priority) —
            for (Block child : b.body) {
                SnapTarget st = checkStmtSnap(child, drag);
                if (st != null) return st;
            }
            for (Block child : b.elseBody) {
                SnapTarget st = checkStmtSnap(child, drag);
                if (st != null) return st;
            }

            // — compute geometry —
            int ifBodyH = METHOD_PAD;
            // elseY is the dividing line between the branches, computed as layout does: a drop
            // above elseY goes to the if branch, and one below elseY + 22 goes to the else branch.
            for (Block child : b.body) ifBodyH += chainHeight(child) + 4;
            ifBodyH += b.body.isEmpty() ? 30 : METHOD_PAD + ELSE_LABEL_H - METHOD_PAD;
            int elseY = b.y + hh + ifBodyH;

            // if-body snap target
            int bxIf = b.x + STMT_INDENT;
            int byIf = b.y + hh + METHOD_PAD;
            if (!b.body.isEmpty()) {
                Block last = b.body.get(b.body.size() - 1);
                byIf = last.y + last.h + 2;
            }
            // Types with a body other than IF, IF_ELSE, FOR_LOOP and WHILE_LOOP are kept out of
            // statement bodies; the same test guards the next link of ordinary blocks.
            if (!drag.type.hasBody() || drag.type == BlockType.IF ||
                drag.type == BlockType.IF_ELSE || drag.type == BlockType.FOR_LOOP || drag.type == BlockType.WHILE_LOOP) {
                if (Math.abs(drag.x - bxIf) < 64 && Math.abs(drag.y - byIf) < 44)
                    return new SnapTarget(b, 0, false, true, false);
                if (drag.x >= b.x && drag.x <= b.x + b.w &&
                    drag.y >= b.y + hh && drag.y < elseY)
                    return new SnapTarget(b, 0, false, true, false);
            }

            // else-body snap target
            int bxElse = b.x + STMT_INDENT;
            int byElse = elseY + ELSE_LABEL_H + METHOD_PAD;
            if (!b.elseBody.isEmpty()) {
                Block last = b.elseBody.get(b.elseBody.size() - 1);
                byElse = last.y + last.h + 2;
            }
            if (!drag.type.hasBody() || drag.type == BlockType.IF ||
                drag.type == BlockType.IF_ELSE || drag.type == BlockType.FOR_LOOP || drag.type == BlockType.WHILE_LOOP) {
                if (Math.abs(drag.x - bxElse) < 64 && Math.abs(drag.y - byElse) < 44)
                    return new SnapTarget(b, 0, false, false, true);
                if (drag.x >= b.x && drag.x <= b.x + b.w &&
                    drag.y >= elseY + ELSE_LABEL_H && drag.y <= b.y + b.h)
                    return new SnapTarget(b, 0, false, false, true);
            }

            // — snap-next (bottom of whole if/else block, outside child ranges) —
            int ey = b.y + b.h;
            // Next link under the whole IF_ELSE, matched within 34 px of its bottom-left corner.
            if (Math.abs(drag.x - b.x) < SNAP_R && Math.abs(drag.y - ey) < SNAP_R)
                return new SnapTarget(b, 0, true, false, false);
            return null;
        }

        if (b.type.hasBody()) {
            for (Block child : b.body) {
                SnapTarget st = checkStmtSnap(child, drag);
                if (st != null) return st;
            }
            if (!drag.type.hasBody() || drag.type == BlockType.IF ||
                drag.type == BlockType.IF_ELSE || drag.type == BlockType.FOR_LOOP || drag.type == BlockType.WHILE_LOOP) {
                int bx = b.x + STMT_INDENT, by = b.y + hh + METHOD_PAD;
                if (!b.body.isEmpty()) {
                    Block last = b.body.get(b.body.size() - 1);
                    by = last.y + last.h + 2;
                }
                // Matches near the append point (within 64 px across and 44 px down) or anywhere
                // in the block's rectangle below its header; an empty method at (40, 100) has its
                // append point at (60, 162).
                if (Math.abs(drag.x - bx) < 64 && Math.abs(drag.y - by) < 44)
                    return new SnapTarget(b, 0, false, true, false);
                // also snap anywhere inside the body area
                if (drag.x >= b.x && drag.x <= b.x + b.w &&
                    drag.y >= b.y + hh && drag.y <= b.y + b.h)
                    return new SnapTarget(b, 0, false, true, false);
            }
        }

        // snap-next
        if (!drag.type.hasBody() || drag.type == BlockType.IF ||
            drag.type == BlockType.IF_ELSE || drag.type == BlockType.FOR_LOOP || drag.type == BlockType.WHILE_LOOP) {
            // Next link: the dragged block's top-left corner must be within 34 px of the target's
            // bottom-left corner, both horizontally and vertically.
            int ey = b.y + b.h;
            if (Math.abs(drag.x - b.x) < SNAP_R && Math.abs(drag.y - ey) < SNAP_R)
                return new SnapTarget(b, 0, true, false, false);
        }

        // With no target at b, the search continues with the block linked after it.
        return checkStmtSnap(b.next, drag);
    }

    /**
     * Roots are tried in list order; the dragged block is not in roots during a drag, so it cannot
     * target itself.
     */
    private SnapTarget findInputSnap(Block drag) {
        for (Block root : roots) {
            SnapTarget st = checkInputSnap(root, drag);
            if (st != null) return st;
        }
        return null;
    }

    /**
     * Estimates slot positions from the label's bounds rather than reading drawn slot coordinates:
     * the first slot is at x + 18 + label width + 12, plus textFieldSnapWidth for blocks with a
     * text field, and each further slot is 76 px on. A 50 px label puts slot 0 at x + 80 and slot
     * 1 at x + 156.
     */
    private SnapTarget checkInputSnap(Block b, Block drag) {
        if (b == null) return null;
        int hh = headerHeight(b);
        // compute slot positions in the header
        int cx = b.x + H_PAD + new Font("Monospaced", Font.BOLD, 11)
                .getStringBounds(b.type.label(), new FontRenderContext(null, true, true)).getBounds().width + 12;

        if (b.type.hasTextField())
            cx += b.type.textFieldSnapWidth();

        int slotY = b.y + hh / 2 - SLOT_H / 2;
        for (int i = 0; i < b.type.inputCount(); i++) {
            if (b.input(i) == null) {
                // Only empty slots attract a value, which must lie within 46 px across of the
                // slot's start and 34 px of its top.
                if (Math.abs(drag.x - cx) < 46 && Math.abs(drag.y - slotY) < SNAP_R) {
                    return new SnapTarget(b, i, false, false, false);
                }
            }
            cx += 76;
        }

        // After b's own slots come its body, else body and next chain; the slots of values already
        // plugged into a slot are not searched.
        for (Block c : b.body) {
            SnapTarget st = checkInputSnap(c, drag);
            if (st != null) return st;
        }
        for (Block c : b.elseBody) {
            SnapTarget st = checkInputSnap(c, drag);
            if (st != null) return st;
        }
        return checkInputSnap(b.next, drag);
    }

    // ── apply snap ─────────────────────────────────────────────────────────
    private void applySnap(Block drag, SnapTarget snap) {
        // A SnapTarget has at most one flag set: isNext links the block after parent, isBody or
        // isElseBody inserts it into that list, and all flags false means input slot inputIdx. For
        // a next link, parent P -> Q and dragged D -> E become P -> D -> E -> Q.
        if (snap.isNext) {
            Block oldNext = snap.parent.next;
            snap.parent.next = drag;
            Block tail = drag;
            while (tail.next != null) tail = tail.next;
            tail.next = oldNext;
        } else if (snap.isElseBody) {
            // insert into elseBody, positioned by drop y
            List<Block> body = snap.parent.elseBody;
            int insertAt = body.size();
            // The insert index is that of the first child whose vertical midpoint lies below the
            // dragged block's top. With children at y 100 and 140, each 36 high (midpoints 118 and
            // 158), drag.y 130 gives index 1, and drag.y 170 appends at the end.
            for (int i = 0; i < body.size(); i++) {
                Block child = body.get(i);
                if (drag.y < child.y + child.h / 2) {
                    insertAt = i;
                    break;
                }
            }
            body.add(insertAt, drag);
        } else if (snap.isBody) {
            // insert into body list at position based on drag.y
            List<Block> body = snap.parent.body;
            // Same midpoint rule as for the else body above.
            int insertAt = body.size();
            for (int i = 0; i < body.size(); i++) {
                Block child = body.get(i);
                if (drag.y < child.y + child.h / 2) {
                    insertAt = i;
                    break;
                }
            }
            body.add(insertAt, drag);
        } else {
            // Input target: the dragged value fills slot inputIdx, which checkInputSnap offers
            // only while it is empty.
            snap.parent.setInput(snap.inputIdx, drag);
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────
    public Point getViewportDropCenter() {
        // Returns a new Point, so callers may change it freely.
        Point center = viewportCenter();
        return new Point(center.x, center.y);
    }

    /**
     * Height of b and every block chained after it, from the h values set by measureBlock; once
     * measuring is done it equals measureBlock's return value for the same block.
     */
    private int chainHeight(Block b) {
        if (b == null) return 0;
        return b.h + chainHeight(b.next);
    }
}
