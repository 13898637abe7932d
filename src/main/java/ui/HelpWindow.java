/*
 * Builds a non-modal reference dialog with five tabs: keyboard shortcuts, a sectioned API
 * reference, a plain Java cheat sheet, a browsable list of example programs, and a table of
 * symbols scanned from the editor's current text. The constructor sets the order: the static
 * palette is filled first, the tabs are then assembled with small helpers (makeTable, tbl, sec,
 * code, makeBtn) that read those palette colours, and the theme is applied last. Example programs
 * are stored as strings returned by example. exampleFiles turns each one into file names and
 * contents. importExample writes those files under the open project's src/java folder and then
 * asks the main frame to reload its file tree and open the result. The frame passed to the
 * constructor supplies the project manager, console, file tree, editors and the code editor text
 * used here.
 */
package ui;

import editor.CodeScanner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import project.ProjectManager;

/**
 * Help window — reference guide for VisualJava syntax.
 */
public class HelpWindow extends JDialog {

    /**
     * Owning frame and parent of the dialog. It is also asked for the project manager, file tree,
     * console, open editors and the code editor whose text feeds the symbols tab. It must be set
     * before buildUI runs, because building the examples tab already fires a selection listener
     * that calls getProjectManager on it.
     */
    private MainFrame  mainFrame;
    /**
     * Created in buildUI and used again in applyTheme, which is why applyTheme has to run after
     * buildUI.
     */
    private JTabbedPane tabs;

    /**
     * Static, so every HelpWindow shares one palette and each new window overwrites it from
     * MainFrame.isDark. The table and list renderers read these fields each time a cell is
     * painted. Components coloured during the build keep the Color objects they received at that
     * moment.
     */
    private static Color BG, BG2, FG, FG2, ACC, ACC2, ERR, BORDER;

    /** Source of the helper class that goes with the "Multi-Class Project" example. */
    private static final String GAME_UTILS_SRC =
                    "// Helper class — shows how to call methods from another class\n" +
                            "public class GameUtils {\n\n" +
                            "    /** Returns the distance between two points. */\n" +
                            "    public static double distance(int x1, int y1, int x2, int y2) {\n" +
                            "        int dx = x2 - x1, dy = y2 - y1;\n" +
                            "        return Math.sqrt(dx * dx + dy * dy);\n" +
                            "    }\n\n" +
                            "    /** Clamps value between min and max. */\n" +
                            "    public static int clamp(int value, int min, int max) {\n" +
                            "        if (value < min) return min;\n" +
                            "        if (value > max) return max;\n" +
                            "        return value;\n" +
                            "    }\n\n" +
                            "    /** Linearly interpolates between a and b by t (0.0–1.0). */\n" +
                            "    public static double lerp(double a, double b, double t) {\n" +
                            "        return a + (b - a) * t;\n" +
                            "    }\n\n" +
                            "    /** Returns a random integer between min (inclusive) and max (exclusive). */\n" +
                            "    public static int randInt(int min, int max) {\n" +
                            "        return min + (int)(Math.random() * (max - min));\n" +
                            "    }\n\n" +
                            "    /** Maps a value from one range to another. */\n" +
                            "    public static double map(double val, double inMin, double inMax,\n" +
                            "                            double outMin, double outMax) {\n" +
                            "        return outMin + (val - inMin) / (inMax - inMin) * (outMax - outMin);\n" +
                            "    }\n" +
                            "}\n";

    /**
     * Order matters here. refreshPalette must run before buildUI, because buildUI passes ERR and
     * ACC to makeBtn, which calls darker() on them and would hit the still-null fields of a first
     * window. applyTheme dereferences tabs, so it must follow buildUI. Passing false to super
     * makes the dialog non-modal, so the main frame stays usable while the help is open.
     */
    public HelpWindow(MainFrame mainFrame) {
        super(mainFrame, "VisualJava — Help & Reference", false);
        this.mainFrame = mainFrame;
        // The size is set before setLocationRelativeTo, so the centring over the main frame is
        // computed from the final 980 by 720 size rather than an empty one.
        setSize(980, 720);
        setLocationRelativeTo(mainFrame);
        setLayout(new BorderLayout());
        // Matches the footer's close button, which also calls dispose, so closing by either route
        // releases the dialog instead of hiding it for reuse.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        refreshPalette();
        buildUI();
        applyTheme();
    }

    /**
     * Fills the static palette from the main frame's theme flag. Only the neutral tones switch
     * between dark and light: the two backgrounds, the two text colours and the border. ACC, ACC2
     * and ERR are the same in both themes, so accent headings and buttons look the same either
     * way.
     */
    private void refreshPalette() {
        boolean dark = MainFrame.isDark;
        BG     = dark ? new Color(34,34,34)      : new Color(254,253,252);
        BG2    = dark ? new Color(48,47,46)      : new Color(250,247,242);
        FG     = dark ? new Color(226,225,224)   : new Color(26,25,24);
        FG2    = dark ? new Color(141,140,139)   : new Color(121,120,119);
        ACC    = new Color(255, 215,  98);
        ACC2   = new Color(212, 213,  77);
        ERR    = new Color(255,  85, 100);
        BORDER = dark ? new Color(63,63,62)      : new Color(218,218,217);
    }

    /**
     * Lays the dialog out in BorderLayout: a header strip to the north, the tab pane in the centre
     * and a footer holding the close button to the south. Titles and labels come from VJLang.t
     * lookups by key. The tab order follows the order of the addTab calls.
     */
    private void buildUI() {
        JPanel header = new JPanel(new BorderLayout());
        // The header background is a fixed dark colour, not BG, so the strip stays dark in the
        // light theme too. The ACC title and FG2 subtitle are drawn on top of it.
        header.setBackground(new Color(31,30,29));
        header.setBorder(new EmptyBorder(16, 28, 16, 28));
        // The title and subtitle use the monospaced family at 20 and 11 points, matching the
        // monospaced fonts used throughout the dialog.
        JLabel title = new JLabel(VJLang.t("help.title"));
        title.setFont(new Font("Monospaced", Font.BOLD, 20));
        title.setForeground(ACC);
        JLabel sub = new JLabel(VJLang.t("help.subtitle"));
        sub.setFont(new Font("Monospaced", Font.PLAIN, 11));
        sub.setForeground(FG2);
        JPanel htxt = new JPanel(new BorderLayout(0, 3));
        // Transparent, so the header's dark background shows behind the two stacked labels.
        htxt.setOpaque(false);
        htxt.add(title, BorderLayout.NORTH);
        htxt.add(sub,   BorderLayout.SOUTH);
        header.add(htxt, BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);

        // Every tab is created right away rather than on first selection.
        tabs = new JTabbedPane();
        tabs.setFont(new Font("Monospaced", Font.PLAIN, 12));
        // Each builder runs once, during construction. The symbols tab therefore shows the editor
        // text as it was when the window was built, and nothing in this class rebuilds it later.
        tabs.addTab(VJLang.t("help.tab.shortcuts"), buildShortcutsTab());
        tabs.addTab(VJLang.t("help.tab.api"),       buildVJApiTab());
        tabs.addTab(VJLang.t("help.tab.java"),      buildJavaTab());
        tabs.addTab(VJLang.t("help.tab.examples"),  buildExamplesTab());
        tabs.addTab(VJLang.t("help.tab.symbols"),   buildSymbolsTab());
        add(tabs, BorderLayout.CENTER);

        // A right-aligned FlowLayout with 10 pixel gaps keeps the close button at the bottom-right
        // corner whatever the window width.
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 5));
        footer.setBackground(BG);
        // A one-pixel line on the top edge only, separating the footer from the tab content.
        footer.setBorder(new MatteBorder(1, 0, 0, 0, BORDER));
        // ERR gives the close button its red accent through makeBtn's darker and brighter
        // derivations.
        JButton closeBtn = makeBtn(VJLang.t("help.close"), ERR);
        // dispose releases the dialog's resources. A later help request needs a new HelpWindow,
        // which also re-reads the palette.
        closeBtn.addActionListener(e -> dispose());
        footer.add(closeBtn);
        add(footer, BorderLayout.SOUTH);
    }

    /**
     * A static two-column table. The widths array gives preferred widths of 220 and 500 pixels to
     * the shortcut and action columns, in that order.
     */
    private JScrollPane buildShortcutsTab() {
        return makeTable(
                new String[]{"Shortcut", "Action"},
                new String[][]{
                        {"Ctrl + Space",          "Trigger autocomplete"},
                        {"Ctrl + S",              "Save file"},
                        {"Ctrl + Z",              "Undo"},
                        {"Ctrl + Y / Ctrl+Shift+Z","Redo"},
                        {"Ctrl + F",              "Find & Replace"},
                        {"Tab",                   "Insert 4 spaces / accept autocomplete"},
                        {"Enter",                 "Accept autocomplete suggestion"},
                        {"↑ / ↓",                "Navigate autocomplete list"},
                        {"Escape",                "Close autocomplete / find bar"},
                        {"Double-click file",     "Open file in editor"},
                        {"Right-click file",      "Context menu (rename, delete, open in explorer…)"},
                        {"▶ Run",                 "Compile & run (only on main class file)"},
                        {"■ Stop",                "Kill running process"},
                        {"◑ Theme",               "Toggle dark / light theme"},
                },
                new int[]{220, 500}
        );
    }

    /**
     * Stacks section headings, syntax tables and code snippets vertically in one panel using
     * BoxLayout along Y, then wraps the whole panel in a single scroll pane. tbl and code cap each
     * child's maximum height, which stops BoxLayout from stretching them to share spare vertical
     * space. Every child uses LEFT_ALIGNMENT so the column edges line up.
     */
    private JScrollPane buildVJApiTab() {
        JPanel inner = new JPanel();
        inner.setLayout(new BoxLayout(inner, BoxLayout.Y_AXIS));
        inner.setBackground(BG);
        // The padding is 10 pixels at the top and 14 on the other sides. Each section heading adds
        // its own 16 pixels above, so the first heading starts 26 pixels down.
        inner.setBorder(new EmptyBorder(10, 14, 14, 14));

        // Headings come from sec, which also sets the alignment that BoxLayout needs to keep the
        // headings flush with the tables below them.
        inner.add(sec("VJObject — Visual Objects"));
        // tbl builds a two-column header, so each row here must hold exactly two strings.
        // DefaultTableModel resizes every row to the column count, padding with null or dropping
        // extra cells.
        inner.add(tbl(new String[][]{
                {"VJObject name;",                    "Declare a visual object"},
                {"name = \"path/img.png\";",          "Assign an image file"},
                {"name.setPos(x, y)",                 "Move to position (center-origin coords)"},
                {"name.setSize(px)",                  "Set size in pixels"},
                {"name.changeX(dx)",                  "Move horizontally (respects collisions)"},
                {"name.changeY(dy)",                  "Move vertically (respects collisions)"},
                {"name.reDraw()",                     "Redraw at current position"},
                {"name.setTrasparency(0–255)",        "Transparency (0=invisible)"},
                {"name.setLight(0–200)",              "Brightness (100=normal)"},
                {"name.setRotation(deg)",             "Rotation in degrees (0=right, 90=down)"},
                {"name.lookAtMouse()",                "Point toward the mouse"},
                {"name.move(speed)",                  "Move forward in facing direction"},
                {"name.setVY(maxPx)",                 "Gravity: accelerate downward to maxPx px/frame"},
                {"name.setVX(px)",                    "Constant horizontal velocity"},
                {"name.canColaid(other, bool)",       "Enable/disable collision with another object"},
                {"name.setEffect(EFFECT.PLAY_xxx)",   "Start particle effect"},
                {"name.stopEffect()",                 "Stop all effects"},
        }));

        // Each section pairs a sec heading with a tbl or code block, so a new section needs both
        // calls to keep the same spacing and outline.
        inner.add(sec("Scene — Drawing"));
        inner.add(tbl(new String[][]{
                {"Scene.clear()",                     "Clear screen (fill with background)"},
                {"Scene.clearP()",                    "Remove all printed text"},
                {"Scene.draw(obj, x, y)",             "Draw object at coords"},
                {"Scene.print(text, x, y, seconds)",  "Print text. 0 = permanent"},
                {"Scene.SetBackgroundColor(r, g, b)", "Set background color"},
                {"Scene.drawOBJ(OBJ.form_X + OBJ.COLOR_Y + w+h+x+y)", "Draw a colored shape"},
        }));

        // The shape and colour names listed here are the tokens that the drawOBJ calls in the
        // examples concatenate.
        inner.add(sec("OBJ — Shapes & Colors (use with Scene.drawOBJ)"));
        inner.add(tbl(new String[][]{
                {"OBJ.form_CUBE",    "Rectangle"},
                {"OBJ.form_CIRCLE",  "Ellipse / circle"},
                {"OBJ.form_TRIANGLE","Triangle"},
                {"OBJ.COLOR_RED / GREEN / BLUE / CYAN / YELLOW / ORANGE / PURPLE / WHITE / BLACK / GOLD / NAVY / …",
                 "Built-in colors"},
                {"color.new myColor = (r, g, b);",   "Define custom color at class level. Use myColor in Scene.print strings"},
        }));

        // The IS key names in this table are the ones the example programs test inside their
        // update methods.
        inner.add(sec("IS — Input & Conditions"));
        inner.add(tbl(new String[][]{
                {"IS.KEY_W / A / S / D",             "WASD keys held (boolean)"},
                {"IS.KEY_UP / DOWN / LEFT / RIGHT",  "Arrow keys"},
                {"IS.KEY_SPACE / ENTER / ESCAPE",     "Special keys"},
                {"IS.KEY_R / F1–F12 / any letter",    "Any key by name"},
                {"IS.KEY_MOUSE_LEFT / RIGHT / MIDDLE","Mouse buttons held"},
                {"IS.TOCHING_mouse(obj)",             "Mouse inside VJObject bounding box? (boolean)"},
                {"IS.DISTANCE.FROM_name",             "Mouse distance from object (double)"},
                {"IS.FULLSCREEN",                     "Is window fullscreen? (boolean)"},
                {"IS.FULLSCREEN = true;",             "Enter fullscreen"},
                {"IS.FULLSCREEN = false;",            "Exit fullscreen"},
        }));

        // get.mousePos is documented here as a space-separated pair. The examples parse it with
        // indexOf(' ') and substring before subtracting the centre offsets.
        inner.add(sec("get — Runtime Values"));
        inner.add(tbl(new String[][]{
                {"get.updatesPerS", "Current FPS (int)"},
                {"get.mousePos",    "\"x y\" string in center-origin coords. Split by space to get ints"},
                {"get.screenW",     "Canvas width in pixels"},
                {"get.screenH",     "Canvas height in pixels"},
        }));

        // The annotated method signatures described here match the update, click and mouse-move
        // handlers used by every example program.
        inner.add(sec("Event Annotations"));
        inner.add(tbl(new String[][]{
                {"@onUpdate",    "Called ~60×/sec. Signature: public static void name()"},
                {"@onClick",     "Called on mouse press OR key press"},
                {"@onMouseMove", "Called on mouse move"},
        }));

        inner.add(sec("case { } — Multi-input Block"));
        // Shown through code(), which caps its height by the number of newline-separated lines.
        // These 6 lines give 6 * 18 + 24 = 132 pixels.
        inner.add(code(
                "case {\n" +
                        "    IS.KEY_W: { player.changeY(-5); }\n" +
                        "    IS.KEY_S: { player.changeY( 5); }\n" +
                        "    IS.KEY_A: { player.changeX(-5); }\n" +
                        "    IS.KEY_D: { player.changeX( 5); }\n" +
                        "}"
        ));

        // The System.stop(ON_EXIT) row explains the call that ends nearly every example's main
        // method, keeping the game window open.
        inner.add(sec("System — Utilities"));
        inner.add(tbl(new String[][]{
                {"System.sleep(ms)",         "Pause for N ms (runs async — does not freeze the game loop)"},
                {"System.stop(ON_EXIT)",     "Keep window open after main() ends"},
                {"System.exit();",           "Close the game window and stop the program"},
                {"System.exit(code);",       "Close with exit code (e.g. System.exit(1) for error)"},
                {"System.out.println(text)", "Print to IDE console"},
        }));

        inner.add(sec("EFFECT — Particles"));
        inner.add(tbl(new String[][]{
                {"EFFECT.PLAY_explosion", "Orange/yellow explosion burst"},
                {"EFFECT.PLAY_distruction","Grey debris burst"},
                {"EFFECT.PLAY_melt",      "Green melting drip (continuous)"},
        }));

        inner.add(sec("CHAT — Text Colors & Styles"));
        inner.add(tbl(new String[][]{
                {"CHAT.COLOR_RED / GREEN / BLUE / CYAN / YELLOW / GOLD / WHITE / ORANGE / PURPLE / BRIGHT_* …",
                        "Text foreground color (prefix to string in Scene.print)"},
                {"CHAT.BG_RED / BG_GREEN / …",           "Text background color"},
                {"CHAT.FONT_BOLD / ITALIC / UNDERLINE / STRIKE", "Text style"},
                {"CHAT.RESET",                            "Reset color and style"},
        }));

        // The corner values are half of 800 by 580. These are the same 400 and 290 offsets that
        // the example programs subtract from get.mousePos to reach centre-origin coordinates.
        inner.add(sec("Coordinate System  (0,0 = center of screen)"));
        inner.add(tbl(new String[][]{
                {"(0, 0)",         "Center of screen"},
                {"(-400, -290)",   "Top-left corner (800×580)"},
                {"(400, 290)",     "Bottom-right corner"},
                {"get.screenW / 2","Half-width (right edge, dynamic)"},
                {"get.mousePos",   "Returns raw canvas pixel coords — subtract 400,290 to get center-origin"},
        }));

        inner.add(sec("Raw Draw Command (for dynamic coordinates)"));
        // A 4-line snippet, so code() caps it at 4 * 18 + 24 = 96 pixels. The command strings
        // shown match the ones the example programs send.
        inner.add(code(
                "// Use when x,y are variables — Scene.drawOBJ only works with integer literals\n" +
                        "_VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT r g b w h \" + x + \" \" + y);\n" +
                        "_VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_CIRCLE r g b dX dY \" + x + \" \" + y);\n" +
                        "// Colors are 0–255 RGB values, dimensions in pixels, coords in center-origin"
        ));

        // The single scroll pane scrolls the whole stack. The inner tables are capped to their
        // content height, so their own scroll panes normally do not scroll.
        JScrollPane sp = new JScrollPane(inner);
        // Removing the scroll pane border leaves the inner panel's empty border as the only
        // margin.
        sp.setBorder(null);
        sp.getViewport().setBackground(BG);
        // One wheel notch or arrow click now moves 16 pixels. A JScrollPane over a plain panel
        // otherwise scrolls by 1 pixel per unit.
        sp.getVerticalScrollBar().setUnitIncrement(16);
        return sp;
    }

    /**
     * Another static two-column table, with preferred widths of 280 and 400 pixels for the code
     * and description columns.
     */
    private JScrollPane buildJavaTab() {
        return makeTable(
                new String[]{"Code", "Description"},
                new String[][]{
                        {"int x = 5;",                        "Integer"},
                        {"double d = 3.14;",                  "Decimal"},
                        {"String s = \"hello\";",             "Text"},
                        {"boolean b = true;",                 "True/false"},
                        {"int[] arr = new int[10];",          "Array of 10 ints"},
                        {"for (int i=0; i<n; i++) { }",       "Classic for loop"},
                        {"for (String s : list) { }",         "For-each"},
                        {"while (cond) { }",                  "While loop"},
                        {"Math.random()",                     "Random double 0.0–1.0"},
                        {"(int)(Math.random() * N)",          "Random int 0–N-1"},
                        {"Math.abs(x)",                       "Absolute value"},
                        {"Math.sqrt(x)",                      "Square root"},
                        {"Math.sin(rad) / Math.cos(rad)",     "Trig (radians)"},
                        {"Math.toRadians(deg)",               "Degrees → radians"},
                        {"Math.atan2(dy, dx)",                "Angle from vector (radians)"},
                        {"Math.toDegrees(rad)",               "Radians → degrees"},
                        {"String.valueOf(x)",                 "Any type → String"},
                        {"Integer.parseInt(s)",               "String → int"},
                        {"Double.parseDouble(s)",             "String → double"},
                        {"s.indexOf(' ')",                    "Find char index"},
                        {"s.substring(0, n)",                 "First n chars"},
                        {"s.split(\" \")",                    "Split by space → array"},
                },
                new int[]{280, 400}
        );
    }

    /**
     * Builds a split view: a list of example names on the left, and on the right a read-only code
     * area with a file label and copy and import buttons above it. The list's selection listener
     * is the one place that fills the code area, the file label and the import button state. The
     * copy button reads whatever the code area holds. The import button resolves the selected name
     * again through importExample.
     */
    private JPanel buildExamplesTab() {
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(BG);

        // Entries beginning with the two box-drawing dashes are separators, not examples. The
        // renderer, the selection listener and the import action all detect them with the same
        // startsWith test, so a new separator must keep that prefix. Every other entry must match
        // a case label in example exactly, or the default branch text is shown.
        String[] names = {
                "Hello World", "Multi-Class Project",
                "Bouncing Ball", "Mouse Follower", "Keyboard Movement", "Gravity & Jump",
                "Click Counter", "Color Hover Detect",
                "Timer (frame-based)", "Rotation & Move",
                "── PATTERNS ──",
                "Multi-Class Example",
                "── GAMES ──",
                "Flappy Bird", "Asteroid Shooter", "Snake"
        };
        // The model is filled in array order, so index 0 is the first example, which
        // setSelectedIndex(0) picks at the end.
        DefaultListModel<String> model = new DefaultListModel<>();
        for (String n : names) model.addElement(n);

        JList<String> list = new JList<>(model);
        list.setFont(new Font("Monospaced", Font.PLAIN, 13));
        list.setBackground(BG2);
        list.setForeground(FG);
        // The renderer below sets its own colours for every row, so these selection colours on the
        // list are overridden at paint time.
        list.setSelectionBackground(new Color(132, 107, 48));
        list.setSelectionForeground(Color.WHITE);
        // A fixed 28 pixel height lets the list size its rows without asking the renderer to
        // measure each entry.
        list.setFixedCellHeight(28);
        list.setBorder(new EmptyBorder(6, 10, 6, 10));

        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object v,
                                                          int idx, boolean sel, boolean foc) {
                // super runs first on this reused component. It resets the enabled state to the
                // list's, the font to the list font and the default colours. That is what undoes
                // setEnabled(false) and the bold font left over from painting a separator before
                // an ordinary row is painted.
                super.getListCellRendererComponent(l, v, idx, sel, foc);
                // The model only holds the non-null strings from names, so toString returns the
                // entry itself.
                String s = v.toString();
                // Separators get fixed colours that do not follow the theme and are drawn
                // disabled. This only changes their look: the list can still select them, and the
                // listeners then ignore the selection.
                if (s.startsWith("──")) {
                    setBackground(new Color(36, 35, 34));
                    setForeground(new Color(255, 210, 100));
                    setFont(getFont().deriveFont(Font.BOLD));
                    setEnabled(false);
                } else {
                    // Ordinary rows set their colours here, overriding what super applied, so the
                    // brown selection colour is the same in both themes and unselected rows follow
                    // BG2 and FG.
                    setBackground(sel ? new Color(132, 107, 48) : BG2);
                    setForeground(sel ? Color.WHITE : FG);
                }
                return this;
            }
        });

        JScrollPane listScroll = new JScrollPane(list);
        // Only the 200 pixel width matters. The horizontal split pane gives the list the full
        // height regardless of the zero, and the divider is also set to 200 below.
        listScroll.setPreferredSize(new Dimension(200, 0));
        listScroll.setBorder(new MatteBorder(0, 0, 0, 1, BORDER));

        // The area is read-only and does not wrap lines, so long example lines scroll horizontally
        // and keep their indentation.
        JTextArea codeArea = new JTextArea();
        codeArea.setEditable(false);
        codeArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        codeArea.setBackground(new Color(24, 24, 24));
        codeArea.setForeground(new Color(246, 234, 209));
        codeArea.setBorder(new EmptyBorder(12, 14, 12, 14));
        // With wrapping off, the horizontal scroll bar of codeScroll appears when a line is wider
        // than the view.
        codeArea.setLineWrap(false);

        JScrollPane codeScroll = new JScrollPane(codeArea);
        codeScroll.setBorder(null);
        codeScroll.getViewport().setBackground(new Color(24, 24, 24));

        // The copy button uses the ACC accent and the import button ACC2. The import caption is a
        // fixed string, which the import code restores after its confirmation text.
        JButton copyBtn   = makeBtn(VJLang.t("help.copy"), ACC);
        JButton importBtn = makeBtn("⬇ Import", ACC2);
        // Two spaces rather than an empty string give the label a text height, so the header row
        // keeps its height before any file name is shown.
        JLabel  fileLabel = new JLabel("  ");
        fileLabel.setFont(new Font("Monospaced", Font.PLAIN, 11));
        fileLabel.setForeground(FG2);

        // Copies the whole code area text to the system clipboard, not just a selection, with a
        // null owner so no callback is registered. The button then shows the translated copied
        // text, and a one-shot Swing Timer restores the caption 1500 ms later on the event thread.
        // Pressing again within that time starts another timer, and each one resets the text when
        // it fires.
        copyBtn.addActionListener(e -> {
            StringSelection sel = new StringSelection(codeArea.getText());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
            copyBtn.setText(VJLang.t("help.copied"));
            Timer resetTimer = new Timer(1500, ev -> copyBtn.setText(VJLang.t("help.copy")));
            resetTimer.setRepeats(false);
            resetTimer.start();
        });

        // Reads the selection at click time instead of the code area text, so the imported files
        // are rebuilt through exampleFiles from the example name. No selection, or a selected
        // separator, does nothing.
        importBtn.addActionListener(e -> {
            String exName = list.getSelectedValue();
            if (exName == null || exName.startsWith("──")) return;
            importExample(exName, importBtn);
        });

        // Right-aligned flow, so the label, the copy button and the import button sit at the right
        // edge in that order.
        JPanel hdr = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 4));
        hdr.setBackground(new Color(32, 31, 30));
        hdr.setBorder(new MatteBorder(0, 0, 1, 0, BORDER));
        hdr.add(fileLabel);
        hdr.add(copyBtn);
        hdr.add(importBtn);

        JPanel right = new JPanel(new BorderLayout());
        right.add(hdr,        BorderLayout.NORTH);
        right.add(codeScroll, BorderLayout.CENTER);

        // The list is the left component and the code panel the right one. Extra window width goes
        // to the code side once the divider is placed at 200.
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listScroll, right);
        split.setDividerLocation(200);
        split.setBorder(null);
        root.add(split, BorderLayout.CENTER);

        // Keeps the code area, file label and import button in step with the selected example.
        list.addListSelectionListener(e -> {
            // getValueIsAdjusting is true while a mouse drag is still changing the selection.
            // Returning then means the area is refilled once, for the row where the drag ends.
            if (e.getValueIsAdjusting()) return;
            String sel = list.getSelectedValue();
            // Selecting a separator leaves the previous example's code, file label and import
            // state on screen.
            if (sel == null || sel.startsWith("──")) return;
            codeArea.setText(example(sel));
            // setText called on the event thread leaves the caret at the end of the new text,
            // which would scroll the area to the bottom. Moving the caret to 0 shows the top
            // instead.
            codeArea.setCaretPosition(0);
            // Hello World yields one entry, so the label reads "  Main.java". Multi-Class Example
            // yields MathHelper.java and Main.java and reads "  2 files: MathHelper.java,
            // Main.java". An empty map, which only the marker parser in exampleFiles can return,
            // clears the label to two spaces.
            Map<String, String> files = exampleFiles(sel);
            if (files.size() == 1)
                fileLabel.setText("  " + files.keySet().iterator().next());
            else if (files.size() > 1)
                fileLabel.setText("  " + files.size() + " files: " + String.join(", ", files.keySet()));
            else
                fileLabel.setText("  ");
            // The project check runs on each selection change. Opening a project while the same
            // example stays selected leaves the import button disabled until another row is
            // chosen, and the tooltip explains the disabled state.
            boolean hasProject = mainFrame.getProjectManager() != null
                    && mainFrame.getProjectManager().getCurrentProject() != null;
            importBtn.setEnabled(hasProject);
            importBtn.setToolTipText(hasProject
                    ? "Import into current project (src/java)"
                    : "Open a project first to enable import");
        });

        // Runs after the listener is attached, so it fires the listener during construction and
        // fills the code area with the first example. That listener already needs mainFrame to be
        // set.
        list.setSelectedIndex(0);
        return root;
    }

    /**
     * Maps each file name to the contents to write, in insertion order. That is the order
     * importExample prompts and writes in, and the order the file label lists. Only Multi-Class
     * Example is split from its own text by markers.
     */
    private Map<String, String> exampleFiles(String name) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if ("Multi-Class Example".equals(name)) {
            // The zero-width lookahead splits just before each marker, so each piece starts with
            // its own marker line. Multi-Class Example gives three pieces: the introductory
            // comment block, the MathHelper piece and the Main piece.
            String[] parts = example(name).split("(?=// ── FILE: )");
            for (String part : parts) {
                // Blank pieces are skipped. The introductory piece is not blank but contains no
                // marker, so find fails and it is dropped. Its comment lines therefore appear in
                // the code area but in none of the written files.
                if (part.isBlank()) continue;
                // The file name is the run of non-space characters ending in .java that directly
                // follows the marker. For example, "// ── FILE: MathHelper.java ──" gives
                // MathHelper.java.
                Matcher m = Pattern.compile("// ── FILE: (\\S+\\.java)").matcher(part);
                if (m.find()) {
                    String fname = m.group(1);
                    // Removes the marker line, including its trailing decoration and newline, then
                    // trims. The MathHelper piece therefore starts with its "// A utility class"
                    // comment. A second marker naming the same file would replace the earlier map
                    // entry.
                    String code  = part.replaceFirst("// ── FILE: \\S+\\.java[^\\n]*\\n", "").trim();
                    map.put(fname, code);
                }
            }
        } else {
            // Every other name becomes a Main.java, whatever class name its text declares. The
            // "Multi-Class Project" example also gets its GameUtils.java helper.
            map.put("Main.java", example(name));
            if ("Multi-Class Project".equals(name)) map.put("GameUtils.java", GAME_UTILS_SRC);
        }
        // A LinkedHashMap is returned so callers see the files in the order their markers appear,
        // not in hash order.
        return map;
    }

    /**
     * Writes every file of the named example into the project's src/java folder, asking before
     * each overwrite, then reloads the file tree and opens one written file. Declining one file
     * skips only that file, and the loop goes on with the rest.
     */
    private void importExample(String exName, JButton btn) {
        ProjectManager pm = mainFrame.getProjectManager();
        // Checked again here because the import button's enabled state was last set on a selection
        // change and may no longer match the project state.
        if (pm == null || pm.getCurrentProject() == null) {
            JOptionPane.showMessageDialog(this, "No project open. Open a project first.",
                    "Import", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The path is relative to the folder returned by getCurrentProject. mkdirs creates any
        // missing parents and simply returns false when the folder already exists.
        File srcDir = new File(pm.getCurrentProject(), "src/java");
        srcDir.mkdirs();

        Map<String, String> files = exampleFiles(exName);
        File mainFile = null;
        // written counts the files actually opened for writing. mainFile records Main.java once it
        // is written, for opening afterwards.
        int written = 0;
        for (Map.Entry<String, String> entry : files.entrySet()) {
            File dest = new File(srcDir, entry.getKey());
            if (dest.exists()) {
                int choice = JOptionPane.showConfirmDialog(this,
                        dest.getName() + " already exists. Overwrite?",
                        "Import", JOptionPane.YES_NO_OPTION);
                // Any answer other than Yes, including closing the confirmation box, skips this
                // file.
                if (choice != JOptionPane.YES_OPTION) continue;
            }
            // PrintWriter(File) creates or truncates the file and uses the platform default
            // charset, which therefore encodes the non-ASCII characters in the examples. Only a
            // failure to open the file reaches the catch, as FileNotFoundException, a subclass of
            // IOException. PrintWriter does not throw on later write errors; it records them for
            // checkError.
            try (PrintWriter pw = new PrintWriter(dest)) {
                pw.print(entry.getValue());
                // The file counts as written once print returns without an exception from opening
                // it.
                written++;
                // Main.java is preferred as the file to open, whatever its position in the map.
                if ("Main.java".equals(entry.getKey())) mainFile = dest;
            } catch (IOException ex) {
                // A file that cannot be opened is reported on the IDE console with the exception
                // message, and the loop still tries the remaining files.
                mainFrame.getConsole().logError(0, "Import error: " + ex.getMessage());
            }
        }
        // If nothing was written, for instance because every overwrite was declined, the method
        // returns without reloading the tree, opening a file or changing the button.
        if (written == 0) return;

        // The tree is reloaded before any file is opened, so the new files already appear in it.
        mainFrame.getFileTree().loadProject(pm.getCurrentProject());
        // Without a written Main.java this falls back to the first key in map order. For
        // Multi-Class Example with the Main.java overwrite declined, that is MathHelper.java.
        File toOpen = mainFile != null ? mainFile : new File(srcDir, files.keySet().iterator().next());
        // written changes inside the loop, so the lambda below needs this final copy.
        final int finalWritten = written;
        // Deferred to a later turn of the event queue, so reopening the editor, opening the file
        // and logging happen after the current button event has finished.
        SwingUtilities.invokeLater(() -> {
            // A tab already open on the file is reloaded, since the file may have been overwritten.
            if (mainFrame.getEditorForFile(toOpen) != null) mainFrame.getEditorForFile(toOpen).openFile(toOpen);
            // openFileInIDE runs after any reload above, so the tab it shows has the freshly
            // written contents.
            mainFrame.openFileInIDE(toOpen);
            mainFrame.getConsole().logInfo("Imported " + finalWritten + " file(s) for \"" + exName + "\"");
        });
        // The button confirms the import for 1800 ms, then a one-shot timer restores the fixed
        // import caption.
        btn.setText("✓ Imported!");
        Timer resetTimer = new Timer(1800, ev -> btn.setText("⬇ Import"));
        resetTimer.setRepeats(false);
        resetTimer.start();
    }

    /**
     * Returns the source text for a list entry. Case labels must match the strings in names
     * exactly, and an unknown name yields a single comment line naming it rather than an
     * exception. The texts use the script calls documented in the API tab (Scene, IS, CHAT, get,
     * _VJRuntime and the event annotations), with coordinates centred at (0, 0).
     */
    private String example(String name) {
        switch (name) {
            // A ball starts at (0, 0) moving 3 and 2 pixels per update. GameUtils.clamp keeps it
            // within ±390 by ±275, and a velocity flips when the clamped value lands exactly on a
            // bound. Trace: x reaches 387, then 387 + 3 = 390 stays 390 and vx becomes -3. The
            // distance readout uses GameUtils.distance from the origin. The commented class at the
            // end lists the helper that is written from GAME_UTILS_SRC.
            case "Multi-Class Project": return
                    "// ── MULTI-CLASS PROJECT ──────────────────────────────────────────\n" +
                            "// This example uses TWO files:\n" +
                            "//   Main.java      — the entry point and game loop\n" +
                            "//   GameUtils.java — a helper class with reusable methods\n" +
                            "//\n" +
                            "// Click \"Import to Project\" to copy BOTH files into your project.\n" +
                            "// Then run Main.java as usual.\n" +
                            "\n" +
                            "public class Main {\n" +
                            "    static int x = 0, y = 0;\n" +
                            "    static int vx = 3, vy = 2;\n" +
                            "    static int frame = 0;\n" +
                            "\n" +
                            "    public static void main(String[] args) {\n" +
                            "        Scene.SetBackgroundColor(10, 10, 25);\n" +
                            "        System.stop(ON_EXIT);\n" +
                            "    }\n" +
                            "\n" +
                            "    @onUpdate\n" +
                            "    public static void update() {\n" +
                            "        frame++;\n" +
                            "\n" +
                            "        // ── Using GameUtils.clamp() to keep ball inside the screen ────\n" +
                            "        x = GameUtils.clamp(x + vx, -390, 390);\n" +
                            "        y = GameUtils.clamp(y + vy, -275, 275);\n" +
                            "\n" +
                            "        // Bounce when hitting the clamped boundary\n" +
                            "        if (x == -390 || x == 390) vx = -vx;\n" +
                            "        if (y == -275 || y == 275) vy = -vy;\n" +
                            "\n" +
                            "        // ── Using GameUtils.randInt() every 3 seconds to change color ─\n" +
                            "        int r = 80, g = 140, b = 255;\n" +
                            "        if (frame % 180 == 0) {\n" +
                            "            r = GameUtils.randInt(80, 255);\n" +
                            "            g = GameUtils.randInt(80, 255);\n" +
                            "            b = GameUtils.randInt(80, 255);\n" +
                            "        }\n" +
                            "\n" +
                            "        // ── Using GameUtils.distance() to measure from origin ────────\n" +
                            "        double dist = GameUtils.distance(0, 0, x, y);\n" +
                            "\n" +
                            "        Scene.clear();\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_CIRCLE \"\n" +
                            "            + r + \" \" + g + \" \" + b + \" 30 30 \" + (x-15) + \" \" + (y-15));\n" +
                            "\n" +
                            "        Scene.clearP();\n" +
                            "        Scene.print(CHAT.COLOR_BRIGHT_BLACK + \"dist from center: \"\n" +
                            "            + (int)dist, -150, 265, 0);\n" +
                            "        Scene.print(CHAT.COLOR_BRIGHT_BLACK + \"frame: \" + frame, 280, 265, 0);\n" +
                            "    }\n" +
                            "}\n" +
                            "\n" +
                            "// ── GameUtils.java (separate file) ──────────────────────────────\n" +
                            "// public class GameUtils {\n" +
                            "//     public static double distance(int x1,int y1,int x2,int y2) { ... }\n" +
                            "//     public static int    clamp(int v, int min, int max) { ... }\n" +
                            "//     public static double lerp(double a, double b, double t) { ... }\n" +
                            "//     public static int    randInt(int min, int max) { ... }\n" +
                            "//     public static double map(double v, ...) { ... }\n" +
                            "// }\n" +
                            "// (Full source is written automatically when you click \"Import to Project\")\n";

            // The smallest example. It sets the background and prints bold cyan text near the
            // centre with a duration of 0, which the API table lists as permanent. It then writes
            // one console line and calls System.stop(ON_EXIT) so the window stays open after main
            // returns.
            case "Hello World": return
                    "public class Main {\n" +
                            "    public static void main(String[] args) {\n" +
                            "        Scene.SetBackgroundColor(20, 20, 40);\n" +
                            "\n" +
                            "        // Print text at center of screen\n" +
                            "        Scene.print(CHAT.COLOR_CYAN + CHAT.FONT_BOLD + \"Hello, World!\", -80, -10, 0);\n" +
                            "\n" +
                            "        // Print to the IDE console\n" +
                            "        System.out.println(\"Program started!\");\n" +
                            "\n" +
                            "        // Keep the window open after main() ends\n" +
                            "        System.stop(ON_EXIT);\n" +
                            "    }\n" +
                            "}";

            // Straight-line motion with sign flips at the edges. x changes by 3 and y by 2 each
            // update, and a velocity reverses once the position passes ±385 or ±275. The circle
            // command takes a top-left corner, so the 30 pixel ball is drawn from x - 15, y - 15
            // to centre it on (x, y); x = 100 draws from 85.
            case "Bouncing Ball": return
                    "public class Main {\n" +
                            "    static int x = 0, y = 0;\n" +
                            "    static int vx = 3, vy = 2;\n" +
                            "\n" +
                            "    public static void main(String[] args) {\n" +
                            "        Scene.SetBackgroundColor(10, 10, 25);\n" +
                            "        System.stop(ON_EXIT);\n" +
                            "    }\n" +
                            "\n" +
                            "    @onUpdate\n" +
                            "    public static void update() {\n" +
                            "        x += vx;\n" +
                            "        y += vy;\n" +
                            "        // Bounce off edges (center-origin: ±400 x, ±290 y)\n" +
                            "        if (x < -385 || x > 385) vx = -vx;\n" +
                            "        if (y < -275 || y > 275) vy = -vy;\n" +
                            "\n" +
                            "        Scene.clear();\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_CIRCLE 100 180 255 30 30 \"\n" +
                            "            + (x - 15) + \" \" + (y - 15));\n" +
                            "\n" +
                            "        Scene.clearP();\n" +
                            "        Scene.print(CHAT.COLOR_BRIGHT_BLACK + \"x=\" + x + \"  y=\" + y, -390, -276, 0);\n" +
                            "    }\n" +
                            "}";

            // Mouse events only update the target (tx, ty), converting raw canvas pixels to
            // centre-origin by subtracting 400 and 290. Each update then moves the drawn point 10%
            // of the remaining distance. From cx = 0 toward tx = 100 it goes 10, 19, 27.1 and so
            // on, approaching the target without overshooting. Both circles share one centre: a 44
            // pixel ring offset by 22 and a 16 pixel dot offset by 8.
            case "Mouse Follower": return
                    "public class Main {\n" +
                            "    static double cx = 0, cy = 0;   // current position (smooth)\n" +
                            "    static int    tx = 0, ty = 0;   // target position (mouse)\n" +
                            "\n" +
                            "    public static void main(String[] args) {\n" +
                            "        Scene.SetBackgroundColor(5, 10, 20);\n" +
                            "        System.stop(ON_EXIT);\n" +
                            "    }\n" +
                            "\n" +
                            "    @onMouseMove\n" +
                            "    public static void onMouseMove() {\n" +
                            "        String mp = get.mousePos;\n" +
                            "        int sp = mp.indexOf(' ');\n" +
                            "        // get.mousePos returns raw canvas pixels; subtract half-screen for center-origin\n" +
                            "        tx = Integer.parseInt(mp.substring(0, sp)) - 400;\n" +
                            "        ty = Integer.parseInt(mp.substring(sp + 1)) - 290;\n" +
                            "    }\n" +
                            "\n" +
                            "    @onUpdate\n" +
                            "    public static void update() {\n" +
                            "        // Smooth lerp toward mouse\n" +
                            "        cx += (tx - cx) * 0.10;\n" +
                            "        cy += (ty - cy) * 0.10;\n" +
                            "\n" +
                            "        Scene.clear();\n" +
                            "        // Outer glow ring\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_CIRCLE 30 60 120 44 44 \"\n" +
                            "            + ((int)cx - 22) + \" \" + ((int)cy - 22));\n" +
                            "        // Inner dot\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_CIRCLE 80 180 255 16 16 \"\n" +
                            "            + ((int)cx - 8) + \" \" + ((int)cy - 8));\n" +
                            "    }\n" +
                            "}";

            // Each held WASD key in the case block moves the square 5 pixels per update, and two
            // keys held together give a diagonal move. The position is clamped to ±382 by ±272,
            // and the 36 pixel square is drawn from x - 18. At the clamp its right edge therefore
            // lands exactly on 400, half of the 800 pixel width. Escape ends the program through
            // System.exit.
            case "Keyboard Movement": return
                    "public class Main {\n" +
                            "    static int x = 0, y = 0;\n" +
                            "\n" +
                            "    public static void main(String[] args) {\n" +
                            "        Scene.SetBackgroundColor(10, 15, 30);\n" +
                            "        System.stop(ON_EXIT);\n" +
                            "    }\n" +
                            "\n" +
                            "    @onUpdate\n" +
                            "    public static void update() {\n" +
                            "        case {\n" +
                            "            IS.KEY_W: { y -= 5; }\n" +
                            "            IS.KEY_S: { y += 5; }\n" +
                            "            IS.KEY_A: { x -= 5; }\n" +
                            "            IS.KEY_D: { x += 5; }\n" +
                            "        }\n" +
                            "        // Clamp to screen\n" +
                            "        if (x < -382) x = -382;  if (x > 382) x = 382;\n" +
                            "        if (y < -272) y = -272;  if (y > 272) y = 272;\n" +
                            "\n" +
                            "        // Exit on Escape\n" +
                            "        if (IS.KEY_ESCAPE) System.exit();\n" +
                            "\n" +
                            "        Scene.clear();\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 0 200 220 36 36 \"\n" +
                            "            + (x - 18) + \" \" + (y - 18));\n" +
                            "\n" +
                            "        Scene.clearP();\n" +
                            "        Scene.print(CHAT.COLOR_BRIGHT_BLACK + \"WASD to move  |  ESC to quit\", -150, 272, 0);\n" +
                            "    }\n" +
                            "}";

            // A jump sets vy to -12, gravity then adds 0.5 per update, and y moves by (int) vy.
            // Trace from the ground at 230: vy becomes -11.5 and y moves by -11 to 219. vy reaches
            // 0 after 24 updates, and the fall brings y back to 230, where it is snapped, vy
            // zeroed and onGround set. Jumps are accepted only while onGround. The square is drawn
            // from y - 34 so its bottom rests on y.
            case "Gravity & Jump": return
                    "public class Main {\n" +
                            "    static int    x = 0, y = 0;\n" +
                            "    static double vy = 0;\n" +
                            "    static boolean onGround = false;\n" +
                            "    static final int GROUND_Y = 230;\n" +
                            "\n" +
                            "    public static void main(String[] args) {\n" +
                            "        Scene.SetBackgroundColor(10, 12, 25);\n" +
                            "        System.stop(ON_EXIT);\n" +
                            "    }\n" +
                            "\n" +
                            "    @onUpdate\n" +
                            "    public static void update() {\n" +
                            "        // Horizontal movement\n" +
                            "        if (IS.KEY_A || IS.KEY_LEFT)  x -= 4;\n" +
                            "        if (IS.KEY_D || IS.KEY_RIGHT) x += 4;\n" +
                            "\n" +
                            "        // Jump (only when on ground)\n" +
                            "        if ((IS.KEY_SPACE || IS.KEY_W || IS.KEY_UP) && onGround) {\n" +
                            "            vy = -12;\n" +
                            "            onGround = false;\n" +
                            "        }\n" +
                            "\n" +
                            "        // Gravity\n" +
                            "        vy += 0.5;\n" +
                            "        y  += (int) vy;\n" +
                            "\n" +
                            "        // Ground collision\n" +
                            "        if (y >= GROUND_Y) {\n" +
                            "            y = GROUND_Y;\n" +
                            "            vy = 0;\n" +
                            "            onGround = true;\n" +
                            "        }\n" +
                            "\n" +
                            "        // Wall clamp\n" +
                            "        if (x < -382) x = -382;\n" +
                            "        if (x >  382) x =  382;\n" +
                            "\n" +
                            "        Scene.clear();\n" +
                            "        // Ground platform\n" +
                            "        Scene.drawOBJ(OBJ.form_CUBE + OBJ.COLOR_GREEN + 800+8+-400+238);\n" +
                            "        // Player square\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 100 180 255 34 34 \"\n" +
                            "            + (x - 17) + \" \" + (y - 34));\n" +
                            "\n" +
                            "        Scene.clearP();\n" +
                            "        Scene.print(CHAT.COLOR_BRIGHT_BLACK + \"A/D move  |  SPACE jump\", -110, 260, 0);\n" +
                            "    }\n" +
                            "}";

            // @onClick runs on mouse or key presses, so the handler checks which button is held.
            // Left adds one. Right subtracts one, and Math.max keeps the count at 0 or above. The
            // bar is clicks * 8 pixels wide, capped at 600, and starts at -barW/2 so it stays
            // centred: 20 clicks give a 160 pixel bar starting at -80. The number is white below
            // 5, yellow from 5 to 14 and red from 15.
            case "Click Counter": return
                    "public class Main {\n" +
                            "    static int clicks = 0;\n" +
                            "\n" +
                            "    public static void main(String[] args) {\n" +
                            "        Scene.SetBackgroundColor(15, 15, 30);\n" +
                            "        System.stop(ON_EXIT);\n" +
                            "    }\n" +
                            "\n" +
                            "    @onClick\n" +
                            "    public static void onClick() {\n" +
                            "        if (IS.KEY_MOUSE_LEFT)  clicks++;\n" +
                            "        if (IS.KEY_MOUSE_RIGHT) clicks = Math.max(0, clicks - 1);\n" +
                            "    }\n" +
                            "\n" +
                            "    @onUpdate\n" +
                            "    public static void update() {\n" +
                            "        Scene.clear();\n" +
                            "\n" +
                            "        // Big counter colour changes with score\n" +
                            "        String col;\n" +
                            "        if (clicks < 5)  col = CHAT.COLOR_WHITE;\n" +
                            "        else if (clicks < 15) col = CHAT.COLOR_YELLOW;\n" +
                            "        else col = CHAT.COLOR_RED;\n" +
                            "\n" +
                            "        // Draw coloured background bar\n" +
                            "        int barW = Math.min(clicks * 8, 600);\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 40 40 80 \" + barW + \" 30 \" + (-barW/2) + \" 40\");\n" +
                            "\n" +
                            "        Scene.clearP();\n" +
                            "        Scene.print(col + CHAT.FONT_BOLD + \"Clicks: \" + clicks, -55, -15, 0);\n" +
                            "        Scene.print(CHAT.COLOR_BRIGHT_BLACK + \"Left = +1   Right = -1\", -110, 20, 0);\n" +
                            "    }\n" +
                            "}";

            // Hit testing done by hand. hover checks whether the centre-origin mouse point lies
            // inside a 60 pixel square whose top-left corner is (bx, by), bounds inclusive. The
            // boxes start at x = -130, -20 and 90, leaving 50 pixel gaps, so at most one test
            // passes per frame. The picked name and swatch stay after the mouse leaves, since
            // nothing resets them. The same BOX constants feed both the tests and the draw
            // commands.
            case "Color Hover Detect": return
                    "// Color hover detection without VJObject — uses raw mouse coords directly\n" +
                            "public class Main {\n" +
                            "    // Box positions (center-origin)\n" +
                            "    static final int BOX_Y  = -20;\n" +
                            "    static final int BOX_SZ = 60;\n" +
                            "    static final int BOX1_X = -130, BOX2_X = -20, BOX3_X = 90;\n" +
                            "\n" +
                            "    static int mx = 0, my = 0;\n" +
                            "    static String picked = \"None\";\n" +
                            "    static int pr = 180, pg = 180, pb = 180;\n" +
                            "\n" +
                            "    public static void main(String[] args) {\n" +
                            "        Scene.SetBackgroundColor(12, 12, 22);\n" +
                            "        System.stop(ON_EXIT);\n" +
                            "    }\n" +
                            "\n" +
                            "    @onMouseMove\n" +
                            "    public static void onMouseMove() {\n" +
                            "        String mp = get.mousePos;\n" +
                            "        int sp = mp.indexOf(' ');\n" +
                            "        mx = Integer.parseInt(mp.substring(0, sp)) - 400;\n" +
                            "        my = Integer.parseInt(mp.substring(sp + 1)) - 290;\n" +
                            "    }\n" +
                            "\n" +
                            "    // Simple AABB: is (mx,my) inside box at (bx,by) with size s?\n" +
                            "    static boolean hover(int bx, int by, int s) {\n" +
                            "        return mx >= bx && mx <= bx + s && my >= by && my <= by + s;\n" +
                            "    }\n" +
                            "\n" +
                            "    @onUpdate\n" +
                            "    public static void update() {\n" +
                            "        // Check hover each frame\n" +
                            "        if (hover(BOX1_X, BOX_Y, BOX_SZ)) { picked = \"RED\";   pr=200; pg=60;  pb=60;  }\n" +
                            "        if (hover(BOX2_X, BOX_Y, BOX_SZ)) { picked = \"GREEN\"; pr=60;  pg=200; pb=60;  }\n" +
                            "        if (hover(BOX3_X, BOX_Y, BOX_SZ)) { picked = \"BLUE\";  pr=60;  pg=60;  pb=200; }\n" +
                            "\n" +
                            "        Scene.clear();\n" +
                            "\n" +
                            "        // Draw the three boxes\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 200 60 60 \"\n" +
                            "            + BOX_SZ + \" \" + BOX_SZ + \" \" + BOX1_X + \" \" + BOX_Y);\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 60 200 60 \"\n" +
                            "            + BOX_SZ + \" \" + BOX_SZ + \" \" + BOX2_X + \" \" + BOX_Y);\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 60 60 200 \"\n" +
                            "            + BOX_SZ + \" \" + BOX_SZ + \" \" + BOX3_X + \" \" + BOX_Y);\n" +
                            "\n" +
                            "        // Preview swatch of picked color\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT \"\n" +
                            "            + pr + \" \" + pg + \" \" + pb + \" 70 70 -35 80\");\n" +
                            "\n" +
                            "        // Cursor dot\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_CIRCLE 255 255 100 8 8 \"\n" +
                            "            + (mx - 4) + \" \" + (my - 4));\n" +
                            "\n" +
                            "        Scene.clearP();\n" +
                            "        Scene.print(CHAT.COLOR_WHITE + \"Hover a box  →  \" + picked, -110, 65, 0);\n" +
                            "        Scene.print(CHAT.COLOR_BRIGHT_BLACK + \"mx=\" + mx + \" my=\" + my, -60, -270, 0);\n" +
                            "    }\n" +
                            "}";

            // Counts updates instead of sleeping. timerA wraps at 60 and timerB at 180, and each
            // wrap bumps its counter and message; at the roughly 60 updates per second the API tab
            // mentions, that is about one and three seconds. The bars scale each counter to 300
            // pixels: timerA = 30 gives 30 * 300 / 60 = 150. Multiplying before dividing keeps the
            // integer result exact, whereas 30 / 60 * 300 would give 0.
            case "Timer (frame-based)": return
                    "// Frame-based timers — no VJ.wait needed\n" +
                            "public class Main {\n" +
                            "    static int frame = 0;\n" +
                            "    static int timerA = 0;   // fires every 60 frames (~1 sec)\n" +
                            "    static int timerB = 0;   // fires every 180 frames (~3 sec)\n" +
                            "    static int countA = 0, countB = 0;\n" +
                            "    static String msgA = \"waiting...\", msgB = \"waiting...\";\n" +
                            "\n" +
                            "    public static void main(String[] args) {\n" +
                            "        Scene.SetBackgroundColor(10, 12, 22);\n" +
                            "        System.stop(ON_EXIT);\n" +
                            "    }\n" +
                            "\n" +
                            "    @onUpdate\n" +
                            "    public static void update() {\n" +
                            "        frame++;\n" +
                            "        timerA++;\n" +
                            "        timerB++;\n" +
                            "\n" +
                            "        // Timer A: every ~1 second (60 fps)\n" +
                            "        if (timerA >= 60) {\n" +
                            "            timerA = 0;\n" +
                            "            countA++;\n" +
                            "            msgA = \"Tick A  #\" + countA;\n" +
                            "        }\n" +
                            "\n" +
                            "        // Timer B: every ~3 seconds\n" +
                            "        if (timerB >= 180) {\n" +
                            "            timerB = 0;\n" +
                            "            countB++;\n" +
                            "            msgB = \"Tick B  #\" + countB;\n" +
                            "        }\n" +
                            "\n" +
                            "        Scene.clear();\n" +
                            "        Scene.clearP();\n" +
                            "\n" +
                            "        // Progress bars\n" +
                            "        int barA = (timerA * 300) / 60;\n" +
                            "        int barB = (timerB * 300) / 180;\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 30 30 60 300 18 -150 -60\");\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 80 140 255 \" + barA + \" 18 -150 -60\");\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 30 30 60 300 18 -150 -20\");\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 255 160 40 \" + barB + \" 18 -150 -20\");\n" +
                            "\n" +
                            "        Scene.print(CHAT.COLOR_CYAN   + msgA, -145, -80, 0);\n" +
                            "        Scene.print(CHAT.COLOR_YELLOW + msgB, -145, -38, 0);\n" +
                            "        Scene.print(CHAT.COLOR_BRIGHT_BLACK + \"Frame: \" + frame\n" +
                            "            + \"   FPS: \" + get.updatesPerS, -90, 30, 0);\n" +
                            "    }\n" +
                            "}";

            // The angle is recomputed on mouse movement from atan2 of the mouse offset relative to
            // the ship, in degrees, where 0 is right and 90 is down because screen y grows
            // downward. W moves 4 pixels forward and S 2 back, each axis truncated to int: at 45
            // degrees cos * 4 is about 2.83, so x moves 2. The nose dot sits 22 pixels along the
            // heading, and two thin rectangles draw a cross at the mouse.
            case "Rotation & Move": return
                    "public class Main {\n" +
                            "    static int    x = 0, y = 0;\n" +
                            "    static double angle = 0;   // degrees: 0=right, 90=down\n" +
                            "    static int    mx = 0, my = 0;\n" +
                            "\n" +
                            "    public static void main(String[] args) {\n" +
                            "        Scene.SetBackgroundColor(8, 10, 22);\n" +
                            "        System.stop(ON_EXIT);\n" +
                            "    }\n" +
                            "\n" +
                            "    @onMouseMove\n" +
                            "    public static void onMouseMove() {\n" +
                            "        String mp = get.mousePos;\n" +
                            "        int sp = mp.indexOf(' ');\n" +
                            "        mx = Integer.parseInt(mp.substring(0, sp)) - 400;\n" +
                            "        my = Integer.parseInt(mp.substring(sp + 1)) - 290;\n" +
                            "        // Always face the mouse\n" +
                            "        angle = Math.toDegrees(Math.atan2(my - y, mx - x));\n" +
                            "    }\n" +
                            "\n" +
                            "    @onUpdate\n" +
                            "    public static void update() {\n" +
                            "        double rad = Math.toRadians(angle);\n" +
                            "\n" +
                            "        if (IS.KEY_W || IS.KEY_UP) {\n" +
                            "            x += (int)(Math.cos(rad) * 4);\n" +
                            "            y += (int)(Math.sin(rad) * 4);\n" +
                            "        }\n" +
                            "        if (IS.KEY_S || IS.KEY_DOWN) {\n" +
                            "            x -= (int)(Math.cos(rad) * 2);\n" +
                            "            y -= (int)(Math.sin(rad) * 2);\n" +
                            "        }\n" +
                            "        // Clamp\n" +
                            "        if (x < -382) x = -382;  if (x > 382) x = 382;\n" +
                            "        if (y < -272) y = -272;  if (y > 272) y = 272;\n" +
                            "\n" +
                            "        Scene.clear();\n" +
                            "\n" +
                            "        // Ship body\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 0 200 200 30 30 \"\n" +
                            "            + (x - 15) + \" \" + (y - 15));\n" +
                            "        // Nose dot (shows facing direction)\n" +
                            "        int nx = x + (int)(Math.cos(rad) * 22);\n" +
                            "        int ny = y + (int)(Math.sin(rad) * 22);\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_CIRCLE 255 255 80 8 8 \"\n" +
                            "            + (nx - 4) + \" \" + (ny - 4));\n" +
                            "        // Mouse cursor cross\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 255 255 255 12 2 \" + (mx-6) + \" \" + my);\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 255 255 255 2 12 \" + mx + \" \" + (my-6));\n" +
                            "\n" +
                            "        Scene.clearP();\n" +
                            "        Scene.print(CHAT.COLOR_BRIGHT_BLACK + \"Mouse = aim   W/S = move\", -115, 268, 0);\n" +
                            "    }\n" +
                            "}";

            // A side-scrolling pipe game. The bird stays at x = -150 and only its vertical speed
            // changes: +0.52 per update, or set to -9.5 by a flap. SPACE flaps at most every 8
            // updates through flapCD. A pipe that passes x < -448 (-HW - PW) moves to 420 with a
            // new gap centre between -100 and 99, and the score rises. With gap centre 0 the 130
            // pixel gap spans -65 to 65, so the bird's centre must stay within -51 to 51 to get
            // past its 14 pixel radius.
            case "Flappy Bird": return
                    "// ── FLAPPY BIRD ─────────────────────────────────────────────────────\n" +
                            "// SPACE or Left Click to flap. Avoid the pipes!\n" +
                            "\n" +
                            "public class Main {\n" +
                            "    static int    bx = -150, by = 0;\n" +
                            "    static double bvy = 0;\n" +
                            "\n" +
                            "    // 3 pipe columns\n" +
                            "    static int[] pipeX    = {200, 450, 700};\n" +
                            "    static int[] pipeGapY = {  0, -50,  60};\n" +
                            "    static final int GAP   = 130;\n" +
                            "    static final int PW    = 48;\n" +
                            "    static final int SPEED = 3;\n" +
                            "    static final int HW    = 400, HH = 290;\n" +
                            "\n" +
                            "    static int  score  = 0;\n" +
                            "    static boolean dead = false;\n" +
                            "    static int  frame  = 0;\n" +
                            "    static int  flapCD = 0;\n" +
                            "\n" +
                            "    public static void main(String[] args) {\n" +
                            "        Scene.SetBackgroundColor(30, 140, 210);\n" +
                            "        System.stop(ON_EXIT);\n" +
                            "    }\n" +
                            "\n" +
                            "    @onClick\n" +
                            "    public static void onClick() {\n" +
                            "        if (!dead && IS.KEY_MOUSE_LEFT) flap();\n" +
                            "    }\n" +
                            "\n" +
                            "    @onUpdate\n" +
                            "    public static void update() {\n" +
                            "        frame++;\n" +
                            "        if (flapCD > 0) flapCD--;\n" +
                            "\n" +
                            "        // Flap with SPACE key\n" +
                            "        if (IS.KEY_SPACE && flapCD == 0) { flap(); flapCD = 8; }\n" +
                            "\n" +
                            "        if (dead) {\n" +
                            "            Scene.clearP();\n" +
                            "            Scene.print(CHAT.COLOR_RED + CHAT.FONT_BOLD + \"GAME OVER\", -65, -30, 0);\n" +
                            "            Scene.print(CHAT.COLOR_WHITE + \"Score: \" + score, -45, 5, 0);\n" +
                            "            Scene.print(CHAT.COLOR_YELLOW + \"R to restart\", -60, 35, 0);\n" +
                            "            if (IS.KEY_R) resetGame();\n" +
                            "            return;\n" +
                            "        }\n" +
                            "\n" +
                            "        // Physics\n" +
                            "        bvy += 0.52;\n" +
                            "        by  += (int) bvy;\n" +
                            "\n" +
                            "        // Floor / ceiling death\n" +
                            "        if (by > HH - 20 || by < -HH) { dead = true; return; }\n" +
                            "\n" +
                            "        // Move pipes\n" +
                            "        for (int i = 0; i < 3; i++) {\n" +
                            "            pipeX[i] -= SPEED;\n" +
                            "            if (pipeX[i] < -HW - PW) {\n" +
                            "                pipeX[i] = HW + 20;\n" +
                            "                pipeGapY[i] = (int)(Math.random() * 200) - 100;\n" +
                            "                score++;\n" +
                            "            }\n" +
                            "        }\n" +
                            "\n" +
                            "        // Pipe collision (bird is 14px radius, center at bx,by)\n" +
                            "        for (int i = 0; i < 3; i++) {\n" +
                            "            boolean inX = (bx + 14 > pipeX[i] - PW/2) && (bx - 14 < pipeX[i] + PW/2);\n" +
                            "            if (inX) {\n" +
                            "                int gapTop = pipeGapY[i] - GAP / 2;\n" +
                            "                int gapBot = pipeGapY[i] + GAP / 2;\n" +
                            "                if (by - 14 < gapTop || by + 14 > gapBot) { dead = true; return; }\n" +
                            "            }\n" +
                            "        }\n" +
                            "\n" +
                            "        // ── Draw ─────────────────────────────────────────────────────────\n" +
                            "        Scene.clear();\n" +
                            "\n" +
                            "        // Ground\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 60 160 60 800 30 -400 \" + (HH - 20));\n" +
                            "\n" +
                            "        // Pipes\n" +
                            "        for (int i = 0; i < 3; i++) {\n" +
                            "            int left      = pipeX[i] - PW / 2;\n" +
                            "            int gapTop    = pipeGapY[i] - GAP / 2;\n" +
                            "            int gapBot    = pipeGapY[i] + GAP / 2;\n" +
                            "            int topHeight = gapTop + HH;          // pixels from top (-HH) to gap top\n" +
                            "            int botHeight = HH - gapBot;          // pixels from gap bottom to floor\n" +
                            "\n" +
                            "            if (topHeight > 0)\n" +
                            "                _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 50 170 50 \"\n" +
                            "                    + PW + \" \" + topHeight + \" \" + left + \" \" + (-HH));\n" +
                            "            if (botHeight > 0)\n" +
                            "                _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 50 170 50 \"\n" +
                            "                    + PW + \" \" + botHeight + \" \" + left + \" \" + gapBot);\n" +
                            "        }\n" +
                            "\n" +
                            "        // Bird\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_CIRCLE 255 210 50 28 28 \"\n" +
                            "            + (bx - 14) + \" \" + (by - 14));\n" +
                            "\n" +
                            "        Scene.clearP();\n" +
                            "        Scene.print(CHAT.COLOR_WHITE + CHAT.FONT_BOLD + String.valueOf(score), -10, -260, 0);\n" +
                            "        Scene.print(CHAT.COLOR_BRIGHT_BLACK + \"SPACE / Click = flap\", -95, 262, 0);\n" +
                            "    }\n" +
                            "\n" +
                            "    static void flap() { bvy = -9.5; }\n" +
                            "\n" +
                            "    static void resetGame() {\n" +
                            "        bx = -150; by = 0; bvy = 0; flapCD = 0;\n" +
                            "        pipeX[0] = 200; pipeX[1] = 450; pipeX[2] = 700;\n" +
                            "        pipeGapY[0] = 0; pipeGapY[1] = -50; pipeGapY[2] = 60;\n" +
                            "        score = 0; dead = false; frame = 0;\n" +
                            "        Scene.clear();\n" +
                            "        Scene.SetBackgroundColor(30, 140, 210);\n" +
                            "    }\n" +
                            "}";

            // Uses fixed pools: 12 asteroid slots and 20 bullet slots, each with an alive flag.
            // Spawning and firing take the first free slot and do nothing when every slot is busy.
            // Every 600 updates the wave rises and spawnRate drops by 8 while it is above 35, so
            // 120 goes to 112, 104 … 40, 32 and stays there. Asteroids home in at 0.9 + wave *
            // 0.18 pixels per update. A bullet within 28 pixels scores 10 + wave * 5; an asteroid
            // within 44 of the player costs 35 shield, or a life once the shield is empty.
            case "Asteroid Shooter": return
                    "// ── ASTEROID SHOOTER ────────────────────────────────────────────────\n" +
                            "// WASD move | SPACE / Click fire | P pause | R restart | ESC quit\n" +
                            "\n" +
                            "public class Main {\n" +
                            "    static int score=0, lives=3, shield=100;\n" +
                            "    static boolean gameOver=false, paused=false;\n" +
                            "    static int wave=1, frame=0, spawnRate=120, fireCD=0, pauseCD=0;\n" +
                            "    static int px=0, py=0;\n" +
                            "    static double pRot=0;\n" +
                            "    static int[]     ax=new int[12], ay=new int[12];\n" +
                            "    static boolean[] aliveAst=new boolean[12];\n" +
                            "    static int       astCount=0;\n" +
                            "    static int[]     bx=new int[20], by=new int[20];\n" +
                            "    static double[]  bvx=new double[20], bvy=new double[20];\n" +
                            "    static boolean[] aliveBul=new boolean[20];\n" +
                            "    static int mx=0, my=0;\n" +
                            "    static VJObject player;\n" +
                            "\n" +
                            "    public static void main(String[] args) {\n" +
                            "        Scene.SetBackgroundColor(0, 0, 20);\n" +
                            "        player = \"src/resources/player.png\";\n" +
                            "        player.setSize(40);\n" +
                            "        player.setPos(380, 270);\n" +
                            "        System.stop(ON_EXIT);\n" +
                            "    }\n" +
                            "\n" +
                            "    @onMouseMove\n" +
                            "    public static void onMouseMove() {\n" +
                            "        String mp = get.mousePos;\n" +
                            "        int sp = mp.indexOf(' ');\n" +
                            "        if (sp > 0) {\n" +
                            "            mx = Integer.parseInt(mp.substring(0, sp)) - 400;\n" +
                            "            my = Integer.parseInt(mp.substring(sp + 1)) - 290;\n" +
                            "        }\n" +
                            "    }\n" +
                            "\n" +
                            "    @onClick\n" +
                            "    public static void onClick() {\n" +
                            "        if (gameOver || paused) return;\n" +
                            "        if (IS.KEY_MOUSE_LEFT && fireCD == 0) { fire(); fireCD = 12; }\n" +
                            "    }\n" +
                            "\n" +
                            "    @onUpdate\n" +
                            "    public static void update() {\n" +
                            "        frame++;\n" +
                            "        player.setPos(px + 380, py + 270);\n" +
                            "\n" +
                            "        String mp = get.mousePos;\n" +
                            "        int sp2 = mp.indexOf(' ');\n" +
                            "        if (sp2 > 0) {\n" +
                            "            mx = Integer.parseInt(mp.substring(0, sp2)) - 400;\n" +
                            "            my = Integer.parseInt(mp.substring(sp2 + 1)) - 290;\n" +
                            "        }\n" +
                            "\n" +
                            "        if (IS.KEY_ESCAPE) System.exit();\n" +
                            "\n" +
                            "        if (gameOver) {\n" +
                            "            Scene.clearP();\n" +
                            "            Scene.print(CHAT.COLOR_RED + CHAT.FONT_BOLD + \"GAME OVER\", -65, -30, 0);\n" +
                            "            Scene.print(CHAT.COLOR_WHITE + \"Score: \" + CHAT.COLOR_CYAN + score, -55, 5, 0);\n" +
                            "            Scene.print(CHAT.COLOR_YELLOW + \"R = restart\", -50, 35, 0);\n" +
                            "            if (IS.KEY_R) reset();\n" +
                            "            return;\n" +
                            "        }\n" +
                            "\n" +
                            "        if (paused) {\n" +
                            "            Scene.clearP();\n" +
                            "            Scene.print(CHAT.COLOR_GOLD + CHAT.FONT_BOLD + \"PAUSA\", -30, -10, 0);\n" +
                            "            if (pauseCD > 0) pauseCD--;\n" +
                            "            if (IS.KEY_P && pauseCD == 0) { paused = false; pauseCD = 20; }\n" +
                            "            return;\n" +
                            "        }\n" +
                            "\n" +
                            "        if (IS.KEY_W) py -= 4;\n" +
                            "        if (IS.KEY_S) py += 4;\n" +
                            "        if (IS.KEY_A) px -= 4;\n" +
                            "        if (IS.KEY_D) px += 4;\n" +
                            "        if (px < -375) px = -375;  if (px > 375) px = 375;\n" +
                            "        if (py < -265) py = -265;  if (py > 265) py = 265;\n" +
                            "\n" +
                            "        if (fireCD > 0) fireCD--;\n" +
                            "        if (IS.KEY_SPACE && fireCD == 0) { fire(); fireCD = 12; }\n" +
                            "        if (pauseCD > 0) pauseCD--;\n" +
                            "        if (IS.KEY_P && pauseCD == 0) { paused = true; pauseCD = 20; }\n" +
                            "\n" +
                            "        pRot = Math.toDegrees(Math.atan2(my - py, mx - px));\n" +
                            "\n" +
                            "        if (frame % spawnRate == 0 && astCount < 12) {\n" +
                            "            for (int i = 0; i < 12; i++) {\n" +
                            "                if (!aliveAst[i]) {\n" +
                            "                    int side = (int)(Math.random() * 4);\n" +
                            "                    if (side == 0) { ax[i] = (int)(Math.random() * 800) - 400; ay[i] = -320; }\n" +
                            "                    if (side == 1) { ax[i] = 420;  ay[i] = (int)(Math.random() * 580) - 290; }\n" +
                            "                    if (side == 2) { ax[i] = (int)(Math.random() * 800) - 400; ay[i] = 320;  }\n" +
                            "                    if (side == 3) { ax[i] = -420; ay[i] = (int)(Math.random() * 580) - 290; }\n" +
                            "                    aliveAst[i] = true; astCount++; break;\n" +
                            "                }\n" +
                            "            }\n" +
                            "        }\n" +
                            "        if (frame % 600 == 0) { wave++; if (spawnRate > 35) spawnRate -= 8; }\n" +
                            "\n" +
                            "        for (int i = 0; i < 20; i++) {\n" +
                            "            if (!aliveBul[i]) continue;\n" +
                            "            bx[i] += (int) bvx[i];  by[i] += (int) bvy[i];\n" +
                            "            if (bx[i] < -430 || bx[i] > 430 || by[i] < -320 || by[i] > 320)\n" +
                            "                aliveBul[i] = false;\n" +
                            "        }\n" +
                            "\n" +
                            "        double asp = 0.9 + wave * 0.18;\n" +
                            "        for (int i = 0; i < 12; i++) {\n" +
                            "            if (!aliveAst[i]) continue;\n" +
                            "            double dx = px - ax[i], dy = py - ay[i];\n" +
                            "            double len = Math.sqrt(dx*dx + dy*dy);\n" +
                            "            if (len > 0) { ax[i] += (int)(dx/len*asp); ay[i] += (int)(dy/len*asp); }\n" +
                            "        }\n" +
                            "\n" +
                            "        for (int b = 0; b < 20; b++) {\n" +
                            "            if (!aliveBul[b]) continue;\n" +
                            "            for (int a = 0; a < 12; a++) {\n" +
                            "                if (!aliveAst[a]) continue;\n" +
                            "                int dx = bx[b]-ax[a], dy = by[b]-ay[a];\n" +
                            "                if (Math.sqrt(dx*dx+dy*dy) < 28) {\n" +
                            "                    aliveBul[b]=false; aliveAst[a]=false;\n" +
                            "                    astCount = Math.max(0, astCount-1);\n" +
                            "                    score += 10 + wave * 5; break;\n" +
                            "                }\n" +
                            "            }\n" +
                            "        }\n" +
                            "        for (int a = 0; a < 12; a++) {\n" +
                            "            if (!aliveAst[a]) continue;\n" +
                            "            int dx = px-ax[a], dy = py-ay[a];\n" +
                            "            if (Math.sqrt(dx*dx+dy*dy) < 44) {\n" +
                            "                aliveAst[a]=false; astCount = Math.max(0, astCount-1);\n" +
                            "                if (shield > 0) { shield -= 35; if (shield < 0) shield = 0; }\n" +
                            "                else { lives--; shield = 30; if (lives <= 0) gameOver = true; }\n" +
                            "            }\n" +
                            "        }\n" +
                            "        if (frame % 90 == 0 && shield < 100) { shield += 5; if (shield > 100) shield = 100; }\n" +
                            "\n" +
                            "        Scene.clear();\n" +
                            "        Scene.drawOBJ(OBJ.form_CIRCLE + OBJ.COLOR_WHITE + 3+3+-350+-260);\n" +
                            "        Scene.drawOBJ(OBJ.form_CIRCLE + OBJ.COLOR_WHITE + 2+2+-100+200);\n" +
                            "        Scene.drawOBJ(OBJ.form_CIRCLE + OBJ.COLOR_WHITE + 3+3+300+-80);\n" +
                            "        for (int i=0;i<20;i++) {\n" +
                            "            if (!aliveBul[i]) continue;\n" +
                            "            _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_CIRCLE 17 168 205 8 8 \"+bx[i]+\" \"+by[i]);\n" +
                            "        }\n" +
                            "        for (int i=0;i<12;i++) {\n" +
                            "            if (!aliveAst[i]) continue;\n" +
                            "            _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_CIRCLE 255 140 0 48 48 \"+ax[i]+\" \"+ay[i]);\n" +
                            "        }\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 0 220 220 36 36 \"+(px-18)+\" \"+(py-18));\n" +
                            "        int nx=px+(int)(Math.cos(Math.toRadians(pRot))*24), ny=py+(int)(Math.sin(Math.toRadians(pRot))*24);\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_CIRCLE 255 255 255 6 6 \"+(nx-3)+\" \"+(ny-3));\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 255 255 255 12 2 \"+(mx-6)+\" \"+my);\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 255 255 255 2 12 \"+mx+\" \"+(my-6));\n" +
                            "\n" +
                            "        Scene.clearP();\n" +
                            "        Scene.print(CHAT.COLOR_GOLD + CHAT.FONT_BOLD + \"W\" + wave, -390, -276, 0);\n" +
                            "        Scene.print(CHAT.COLOR_CYAN + String.valueOf(score), -350, -276, 0);\n" +
                            "        String ls = CHAT.COLOR_RED + \"\";\n" +
                            "        for (int i = 0; i < lives; i++) ls += \"* \";\n" +
                            "        Scene.print(ls, -390, -255, 0);\n" +
                            "        if (shield > 60) Scene.print(CHAT.COLOR_CYAN   + \"SH \" + shield + \"%\", -390, -235, 0);\n" +
                            "        if (shield <= 60 && shield > 25) Scene.print(CHAT.COLOR_YELLOW + \"SH \" + shield + \"%\", -390, -235, 0);\n" +
                            "        if (shield <= 25) Scene.print(CHAT.COLOR_RED   + \"SH \" + shield + \"%\", -390, -235, 0);\n" +
                            "        Scene.print(CHAT.COLOR_BRIGHT_BLACK + \"FPS \" + get.updatesPerS, 320, -276, 0);\n" +
                            "    }\n" +
                            "\n" +
                            "    static void fire() {\n" +
                            "        for (int i = 0; i < 20; i++) {\n" +
                            "            if (!aliveBul[i]) {\n" +
                            "                bx[i] = px; by[i] = py;\n" +
                            "                double r = Math.toRadians(pRot);\n" +
                            "                bvx[i] = Math.cos(r) * 11; bvy[i] = Math.sin(r) * 11;\n" +
                            "                aliveBul[i] = true; break;\n" +
                            "            }\n" +
                            "        }\n" +
                            "    }\n" +
                            "    static void reset() {\n" +
                            "        score=0; lives=3; shield=100; gameOver=false; paused=false;\n" +
                            "        wave=1; frame=0; spawnRate=120; px=0; py=0; pRot=0;\n" +
                            "        astCount=0; fireCD=0; pauseCD=0;\n" +
                            "        for(int i=0;i<12;i++) aliveAst[i]=false;\n" +
                            "        for(int i=0;i<20;i++) aliveBul[i]=false;\n" +
                            "        player.setPos(380,270);\n" +
                            "        Scene.clear(); Scene.SetBackgroundColor(0,0,20);\n" +
                            "    }\n" +
                            "}";

            // A grid of 36 by 26 cells, each 22 pixels, drawn from ox = -(36 * 22) / 2 = -396 and
            // oy = -286 so the grid is centred. Keys only set the pending direction ndx/ndy, and a
            // turn is accepted only onto the axis perpendicular to the current direction. The
            // pending direction is applied every 6th update, when the body shifts one cell. The
            // head wraps at the edges, touching a body cell sets dead, and food grows len by one
            // and adds 10 to the score.
            case "Snake": return
                    "// ── SNAKE ───────────────────────────────────────────────────────────\n" +
                            "// Arrows / WASD to steer. Eat the red food. Don't hit yourself!\n" +
                            "\n" +
                            "public class Main {\n" +
                            "    static final int CELL=22, COLS=36, ROWS=26;\n" +
                            "    static int[] snakeX=new int[1000], snakeY=new int[1000];\n" +
                            "    static int   len=4, dx=1, dy=0, ndx=1, ndy=0;\n" +
                            "    static int   foodX=8, foodY=5;\n" +
                            "    static boolean dead=false;\n" +
                            "    static int   score=0, tick=0;\n" +
                            "    static final int SPEED=6;\n" +
                            "\n" +
                            "    public static void main(String[] args) {\n" +
                            "        Scene.SetBackgroundColor(8, 14, 8);\n" +
                            "        for (int i=0; i<len; i++) { snakeX[i]=len-1-i; snakeY[i]=0; }\n" +
                            "        placeFood();\n" +
                            "        System.stop(ON_EXIT);\n" +
                            "    }\n" +
                            "\n" +
                            "    @onUpdate\n" +
                            "    public static void update() {\n" +
                            "        tick++;\n" +
                            "        if (IS.KEY_UP    || IS.KEY_W) { if (dy==0) { ndx=0;  ndy=-1; } }\n" +
                            "        if (IS.KEY_DOWN  || IS.KEY_S) { if (dy==0) { ndx=0;  ndy= 1; } }\n" +
                            "        if (IS.KEY_LEFT  || IS.KEY_A) { if (dx==0) { ndx=-1; ndy= 0; } }\n" +
                            "        if (IS.KEY_RIGHT || IS.KEY_D) { if (dx==0) { ndx= 1; ndy= 0; } }\n" +
                            "        if (IS.KEY_ESCAPE) System.exit();\n" +
                            "        if (IS.KEY_R && dead) restart();\n" +
                            "\n" +
                            "        if (tick % SPEED == 0 && !dead) {\n" +
                            "            dx=ndx; dy=ndy;\n" +
                            "            for (int i=len-1; i>0; i--) { snakeX[i]=snakeX[i-1]; snakeY[i]=snakeY[i-1]; }\n" +
                            "            snakeX[0]+=dx; snakeY[0]+=dy;\n" +
                            "            if (snakeX[0]<0)     snakeX[0]=COLS-1;\n" +
                            "            if (snakeX[0]>=COLS) snakeX[0]=0;\n" +
                            "            if (snakeY[0]<0)     snakeY[0]=ROWS-1;\n" +
                            "            if (snakeY[0]>=ROWS) snakeY[0]=0;\n" +
                            "            for (int i=1; i<len; i++)\n" +
                            "                if (snakeX[0]==snakeX[i] && snakeY[0]==snakeY[i]) dead=true;\n" +
                            "            if (snakeX[0]==foodX && snakeY[0]==foodY) { len++; score+=10; placeFood(); }\n" +
                            "        }\n" +
                            "\n" +
                            "        int ox = -(COLS * CELL) / 2;\n" +
                            "        int oy = -(ROWS * CELL) / 2;\n" +
                            "\n" +
                            "        Scene.clear();\n" +
                            "        // Food\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_CIRCLE 230 60 60 18 18 \"\n" +
                            "            + (ox + foodX*CELL + 2) + \" \" + (oy + foodY*CELL + 2));\n" +
                            "        // Snake body\n" +
                            "        for (int i=0; i<len; i++) {\n" +
                            "            int r=i==0?80:50, g=i==0?220:170, b=i==0?70:50;\n" +
                            "            _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT \" + r + \" \" + g + \" \" + b\n" +
                            "                + \" 18 18 \" + (ox+snakeX[i]*CELL+2) + \" \" + (oy+snakeY[i]*CELL+2));\n" +
                            "        }\n" +
                            "\n" +
                            "        Scene.clearP();\n" +
                            "        Scene.print(CHAT.COLOR_WHITE + \"Score: \" + CHAT.COLOR_GREEN + score, -390,-276,0);\n" +
                            "        Scene.print(CHAT.COLOR_BRIGHT_BLACK + \"FPS \" + get.updatesPerS, 310,-276,0);\n" +
                            "        if (dead) {\n" +
                            "            Scene.print(CHAT.COLOR_RED + CHAT.FONT_BOLD + \"GAME OVER\", -60, -15, 0);\n" +
                            "            Scene.print(CHAT.COLOR_YELLOW + \"R = restart  |  ESC = quit\", -120, 15, 0);\n" +
                            "        }\n" +
                            "    }\n" +
                            "\n" +
                            "    static void placeFood() {\n" +
                            "        foodX = (int)(Math.random() * COLS);\n" +
                            "        foodY = (int)(Math.random() * ROWS);\n" +
                            "    }\n" +
                            "    static void restart() {\n" +
                            "        len=4; dx=1; dy=0; ndx=1; ndy=0; dead=false; score=0; tick=0;\n" +
                            "        for (int i=0;i<len;i++) { snakeX[i]=len-1-i; snakeY[i]=0; }\n" +
                            "        placeFood();\n" +
                            "        Scene.clear(); Scene.SetBackgroundColor(8,14,8);\n" +
                            "    }\n" +
                            "}";

            // The "// ── FILE: name.java ──" lines are the markers exampleFiles splits on. Each
            // must sit on its own line and name a file without spaces, and the text up to the next
            // marker becomes that file. MathHelper.randomInt adds 1 to the range so max is
            // included: randomInt(1, 6) multiplies Math.random() by 6 and yields 1 to 6. The
            // follower moves 8% of the remaining distance per update.
            case "Multi-Class Example": return
                    "// This example is split into TWO files.\n" +
                            "// Press  ⬇ Import  to write both files into your project automatically.\n" +
                            "//\n" +
                            "// ── FILE: MathHelper.java ──\n" +
                            "// A utility class with static methods — no main(), just helpers.\n" +
                            "public class MathHelper {\n" +
                            "\n" +
                            "    /** Returns the distance between two points. */\n" +
                            "    public static double distance(int x1, int y1, int x2, int y2) {\n" +
                            "        int dx = x2 - x1;\n" +
                            "        int dy = y2 - y1;\n" +
                            "        return Math.sqrt(dx * dx + dy * dy);\n" +
                            "    }\n" +
                            "\n" +
                            "    /** Linear interpolation between a and b by factor t (0.0–1.0). */\n" +
                            "    public static double lerp(double a, double b, double t) {\n" +
                            "        return a + (b - a) * t;\n" +
                            "    }\n" +
                            "\n" +
                            "    /** Clamp value between min and max. */\n" +
                            "    public static int clamp(int value, int min, int max) {\n" +
                            "        if (value < min) return min;\n" +
                            "        if (value > max) return max;\n" +
                            "        return value;\n" +
                            "    }\n" +
                            "\n" +
                            "    /** Returns a random int in [min, max]. */\n" +
                            "    public static int randomInt(int min, int max) {\n" +
                            "        return min + (int)(Math.random() * (max - min + 1));\n" +
                            "    }\n" +
                            "}\n" +
                            "// ── FILE: Main.java ──\n" +
                            "// Main class — calls methods from MathHelper\n" +
                            "public class Main {\n" +
                            "    static int px = 0, py = 0;     // player position\n" +
                            "    static int tx = 150, ty = -80; // target position\n" +
                            "    static double smoothX = 0, smoothY = 0; // lerp result\n" +
                            "\n" +
                            "    public static void main(String[] args) {\n" +
                            "        Scene.SetBackgroundColor(10, 12, 22);\n" +
                            "\n" +
                            "        // Use MathHelper at startup\n" +
                            "        double d = MathHelper.distance(0, 0, tx, ty);\n" +
                            "        System.out.println(\"Distance to target: \" + d);\n" +
                            "\n" +
                            "        System.stop(ON_EXIT);\n" +
                            "    }\n" +
                            "\n" +
                            "    @onUpdate\n" +
                            "    public static void update() {\n" +
                            "        // Move player with WASD\n" +
                            "        if (IS.KEY_W) py -= 4;\n" +
                            "        if (IS.KEY_S) py += 4;\n" +
                            "        if (IS.KEY_A) px -= 4;\n" +
                            "        if (IS.KEY_D) px += 4;\n" +
                            "\n" +
                            "        // Clamp player to screen using MathHelper.clamp()\n" +
                            "        px = MathHelper.clamp(px, -380, 380);\n" +
                            "        py = MathHelper.clamp(py, -270, 270);\n" +
                            "\n" +
                            "        // Smoothly move an indicator toward the player using MathHelper.lerp()\n" +
                            "        smoothX = MathHelper.lerp(smoothX, px, 0.08);\n" +
                            "        smoothY = MathHelper.lerp(smoothY, py, 0.08);\n" +
                            "\n" +
                            "        // Distance from player to fixed target\n" +
                            "        double dist = MathHelper.distance(px, py, tx, ty);\n" +
                            "\n" +
                            "        Scene.clear();\n" +
                            "\n" +
                            "        // Fixed target (red circle)\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_CIRCLE 200 60 60 20 20 \"\n" +
                            "            + (tx - 10) + \" \" + (ty - 10));\n" +
                            "\n" +
                            "        // Smooth follower (faint cyan)\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_CIRCLE 40 120 180 30 30 \"\n" +
                            "            + ((int)smoothX - 15) + \" \" + ((int)smoothY - 15));\n" +
                            "\n" +
                            "        // Player (bright cyan square)\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 0 200 220 30 30 \"\n" +
                            "            + (px - 15) + \" \" + (py - 15));\n" +
                            "\n" +
                            "        // Line showing distance as a bar\n" +
                            "        int barW = MathHelper.clamp((int)(dist * 0.4), 0, 300);\n" +
                            "        _VJRuntime.print(\"##VJ_CMD## SCENE_DRAW_RECT 255 180 50 \" + barW + \" 8 -150 260\");\n" +
                            "\n" +
                            "        Scene.clearP();\n" +
                            "        Scene.print(CHAT.COLOR_BRIGHT_BLACK + \"WASD move\", -380, -276, 0);\n" +
                            "        Scene.print(CHAT.COLOR_WHITE + \"dist to target: \"\n" +
                            "            + CHAT.COLOR_YELLOW + (int)dist, -390, -255, 0);\n" +
                            "        Scene.print(CHAT.COLOR_BRIGHT_BLACK + \"FPS \" + get.updatesPerS, 310, -276, 0);\n" +
                            "    }\n" +
                            "}";

            // An unknown name produces a one-line comment instead of an exception, so a list entry
            // without a case still shows something.
            default: return "// Example not found: " + name;
        }
    }

    /**
     * A single-file import path. The destination name comes from the first "public class Name"
     * found in the given code, falling back to Main.java. The overwrite prompt comes before
     * anything is written, and declining it returns at once. After a successful write the tree is
     * reloaded, an already open editor for the file reloads it, and a dialog confirms the file
     * name.
     */
    private void importExampleToProject(String exName, String code) {
        ProjectManager pm = mainFrame.getProjectManager();
        if (pm == null || pm.getCurrentProject() == null) {
            JOptionPane.showMessageDialog(this, "No project open. Open a project first.",
                    "No Project", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The same src/java folder under the current project that importExample uses.
        File srcDir = new File(pm.getCurrentProject(), "src/java");
        srcDir.mkdirs();

        String fileName = "Main.java";
        // find returns the earliest match only. In the Multi-Class Project text that is Main,
        // which comes before the commented GameUtils outline, so the file becomes Main.java.
        Matcher m = Pattern
                .compile("public class (\\w+)").matcher(code);
        if (m.find()) fileName = m.group(1) + ".java";

        File dest = new File(srcDir, fileName);
        // The choice starts as Yes, so a file that does not exist yet is written without asking.
        int choice = JOptionPane.YES_OPTION;
        if (dest.exists()) {
            choice = JOptionPane.showConfirmDialog(this,
                    dest.getName() + " already exists. Overwrite?", "Overwrite?",
                    JOptionPane.YES_NO_OPTION);
        }
        // Any answer other than Yes stops here, before the helper or the main file is touched.
        if (choice != JOptionPane.YES_OPTION) return;

        boolean isMulti = exName.equals("Multi-Class Project");
        if (isMulti) {
            // The helper is written before the main file and has no overwrite prompt of its own.
            // writeHelper reports no failure back to this method.
            writeHelper(srcDir, "GameUtils.java", GAME_UTILS_SRC);
        }

        // If opening the main file fails, an error dialog is shown and the method returns before
        // reloading the tree. A helper written just before stays on disk.
        try (PrintWriter pw = new PrintWriter(dest)) {
            pw.print(code);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Error: " + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        mainFrame.getFileTree().loadProject(pm.getCurrentProject());
        // An editor already showing the file is told to reopen it, so it reflects the new contents
        // rather than the text it held before the overwrite.
        if (mainFrame.getEditorForFile(dest) != null) mainFrame.getEditorForFile(dest).openFile(dest);
        mainFrame.openFileInIDE(dest);
        mainFrame.getConsole().logInfo("Imported example: " + fileName);
        // The confirmation names the written file and adds the GameUtils line only for the
        // multi-class project.
        JOptionPane.showMessageDialog(this,
                "Imported as " + fileName +
                        (isMulti ? "\n+ GameUtils.java" : ""),
                "Done", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Writes src to the named file in dir, first turning each two-character backslash-n sequence
     * into a real line break. GAME_UTILS_SRC is built with real line breaks and contains no such
     * sequence, so it is written unchanged. An IOException is caught and discarded, so a failure
     * produces no message.
     */
    private void writeHelper(File dir, String name, String src) {
        try (PrintWriter pw = new PrintWriter(new File(dir, name))) {
            pw.print(src.replace("\\n", "\n"));
        } catch (IOException ignored) {}
    }

    /**
     * Scans the current editor text with CodeScanner.scan, using an empty string when the main
     * frame has no code editor. Each symbol becomes a row of its kind in upper case, name, type
     * and detail. An empty result becomes one placeholder row, so the table never appears empty.
     * The table sits above an italic note inside a padded panel, which is wrapped in a second
     * scroll pane.
     */
    private JScrollPane buildSymbolsTab() {
        String code = mainFrame.getCodeEditor() != null
                ? mainFrame.getCodeEditor().getTextPane().getText() : "";
        List<CodeScanner.Symbol> syms = CodeScanner.scan(code);
        // The column order of each row array must match the four headers passed to makeTable:
        // Kind, Name, Type, Detail.
        String[][] data = syms.isEmpty()
                ? new String[][]{{"—","No symbols","Open a file","—"}}
                : syms.stream().map(s->new String[]{s.kind.toUpperCase(),s.name,s.type,s.detail}).toArray(String[][]::new);
        JPanel wrap = new JPanel(new BorderLayout(0,8));
        wrap.setBackground(BG);
        wrap.setBorder(new EmptyBorder(10,10,10,10));
        JLabel note = new JLabel(VJLang.t("help.symbols.note"));
        note.setFont(new Font("Monospaced",Font.ITALIC,11)); note.setForeground(FG2);
        // Preferred widths of 70, 140, 120 and 350 pixels, with the detail column given the most
        // room.
        wrap.add(makeTable(new String[]{"Kind","Name","Type","Detail"},data,new int[]{70,140,120,350}),BorderLayout.CENTER);
        wrap.add(note,BorderLayout.SOUTH);
        JScrollPane outer=new JScrollPane(wrap); outer.setBorder(null); outer.getViewport().setBackground(BG);
        return outer;
    }

    /**
     * A section heading in ACC with 16 pixels above and 4 below. LEFT_ALIGNMENT must match the
     * tables and code blocks, because BoxLayout along Y lines children up by their alignmentX and
     * mixed values shift them sideways.
     */
    private JLabel sec(String text) {
        JLabel l=new JLabel(text);
        l.setFont(new Font("Monospaced",Font.BOLD,13)); l.setForeground(ACC);
        l.setBorder(new EmptyBorder(16,0,4,0)); l.setAlignmentX(LEFT_ALIGNMENT);
        return l;
    }

    /**
     * A two-column table sized to its content. The maximum height is rows * 22 for the 22 pixel
     * rows plus 28 for the header and border, so the 17 VJObject rows give 402 pixels. Without the
     * cap, BoxLayout would hand spare vertical space to the table's scroll pane. The one-pixel
     * outline replaces the null border that makeTable sets.
     */
    private JComponent tbl(String[][] rows) {
        JScrollPane sp=makeTable(new String[]{"Syntax / Value","Description"},rows,new int[]{300,440});
        sp.setAlignmentX(LEFT_ALIGNMENT);
        sp.setMaximumSize(new Dimension(Integer.MAX_VALUE,rows.length*22+28));
        sp.setBorder(new MatteBorder(1,1,1,1,BORDER));
        return sp;
    }

    /**
     * A read-only snippet block whose maximum height is 18 pixels per line plus 24 for padding and
     * border. The line count comes from split on newlines, which drops trailing empty strings, so
     * trailing blank lines are not counted.
     */
    private JComponent code(String src) {
        JTextArea ta=new JTextArea(src);
        ta.setFont(new Font("Monospaced",Font.PLAIN,12));
        ta.setBackground(new Color(24,24,24)); ta.setForeground(new Color(246,231,194));
        ta.setEditable(false); ta.setBorder(new EmptyBorder(8,12,8,12));
        JScrollPane sp=new JScrollPane(ta); sp.setAlignmentX(LEFT_ALIGNMENT);
        sp.setBorder(new MatteBorder(1,1,1,1,BORDER));
        int lines=src.split("\n").length;
        sp.setMaximumSize(new Dimension(Integer.MAX_VALUE,lines*18+24));
        return sp;
    }

    /**
     * Shared table factory. The anonymous model makes every cell read-only, and the renderer
     * applies theme colours and padding. Preferred widths are set for as many columns as both
     * arrays cover, so a short widths array leaves the remaining columns at their defaults and
     * extra widths are ignored.
     */
    private JScrollPane makeTable(String[] cols, String[][] data, int[] widths) {
        DefaultTableModel model = new DefaultTableModel(data, cols) {
            // Returning false for every cell stops a double-click from opening an editor inside
            // the reference tables.
            @Override public boolean isCellEditable(int r,int c){return false;}};
        JTable t=new JTable(model);
        t.setFont(new Font("Monospaced",Font.PLAIN,12));
        t.setRowHeight(22); t.setBackground(BG2); t.setForeground(FG);
        // A fixed brown selection colour, close to the one used for the examples list, that does
        // not follow the theme.
        t.setGridColor(BORDER); t.setSelectionBackground(new Color(142,113,48));
        t.setSelectionForeground(Color.WHITE); t.setShowGrid(true);
        // A one-pixel spacing in both directions leaves room for the grid lines drawn in BORDER.
        t.setIntercellSpacing(new Dimension(1,1));
        JTableHeader th=t.getTableHeader();
        // The header colours are fixed dark tones plus ACC, so headers stay dark in the light
        // theme, as the dialog header does.
        th.setBackground(new Color(38,37,36)); th.setForeground(ACC);
        th.setFont(new Font("Monospaced",Font.BOLD,12));
        th.setBorder(new MatteBorder(0,0,1,0,BORDER));
        t.setDefaultRenderer(Object.class,new DefaultTableCellRenderer(){
            @Override
            public Component getTableCellRendererComponent(JTable tbl,Object v,boolean sel,boolean foc,int row,int col){
                // super fills in the text and the default or selection colours before the row
                // stripes are applied.
                super.getTableCellRendererComponent(tbl,v,sel,foc,row,col);
                // Unselected rows alternate BG2 on even rows with BG2 lifted by 5, 5 and 8. For
                // the light palette that is (250,247,242) to (255,252,250), and for the dark one
                // (48,47,46) to (53,52,54), both inside the 0–255 range the Color constructor
                // accepts. Selected rows keep the selection colours set by super.
                if(!sel){setBackground(row%2==0?BG2:new Color(BG2.getRed()+5,BG2.getGreen()+5,BG2.getBlue()+8));setForeground(FG);}
                // A new EmptyBorder per cell gives 8 pixels of side padding and replaces the focus
                // border that super sets on the focused cell.
                setBorder(new EmptyBorder(2,8,2,8)); return this;}});
        // Math.min keeps the index within both arrays.
        for(int i=0;i<Math.min(widths.length,cols.length);i++) t.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        // The viewport background is BG2, so the empty space below the last row matches the rows
        // instead of showing the default grey.
        JScrollPane sp=new JScrollPane(t); sp.setBorder(null); sp.getViewport().setBackground(BG2);
        return sp;
    }

    /**
     * All colours derive from one accent. Color.darker scales each channel by 0.7, and brighter
     * divides by 0.7, capped at 255. For ACC (255,215,98), two darker calls give a background of
     * (124,105,47), one gives the border (178,150,68), and brighter gives the text (255,255,140).
     */
    private JButton makeBtn(String text, Color accent) {
        JButton b=new JButton(text);
        b.setBackground(accent.darker().darker()); b.setForeground(accent.brighter());
        // Turning off the painted focus rectangle keeps the compound border as the button's only
        // outline.
        b.setFont(new Font("Monospaced",Font.BOLD,12)); b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(accent.darker(),1),new EmptyBorder(4,12,4,12)));
        return b;
    }

    /**
     * Re-reads the palette, which changes only if MainFrame.isDark has changed, and recolours just
     * the tab pane and content pane. Panels, lists and tables built earlier keep the colours set
     * during the build, apart from what the renderers read again when they repaint.
     */
    private void applyTheme() {
        refreshPalette();
        tabs.setBackground(BG); tabs.setForeground(FG);
        getContentPane().setBackground(BG);
    }
}
