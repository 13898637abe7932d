/*
 * Shows a modal picker that scans the project's `src/java` tree for `.java` files and reads the
 * chosen file's static members with regular expressions. It then adds one `IMPORT_REF` block per
 * selected member to the shared `BlockCanvas`. Picking a file in the left list refills the right
 * list from `loadMembers`, which uses `parseMembers`. The import button runs `doImport`. That
 * method finds the lowest existing import, stacks the new blocks beneath it, skips pairs already
 * imported, pushes non-import blocks down if they would overlap, refreshes the canvas and closes
 * the dialog. `MemberEntry` is the record passed from parsing to rendering and importing.
 */
package block;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Because the dialog is `APPLICATION_MODAL`, calling `setVisible(true)` from `show` blocks the
 * caller until `doImport` or the cancel button calls `dispose`.
 */
public class VJEntityImportDialog extends JDialog {

    /**
     * Immutable description of one member found in a source file; `className` and `memberName`
     * together identify an import when checking for duplicates.
     */
    public static class MemberEntry {
        public final String className;   // nome classe (= nome file senza .java)
        public final String memberName;  // es. "Tart"
        public final MemberType memberType;
        public final String rawType;     // es. "VJObject", "int", "_VJObj3D"

        MemberEntry(String className, String memberName, MemberType memberType, String rawType) {
            this.className  = className;
            this.memberName = memberName;
            this.memberType = memberType;
            this.rawType    = rawType;
        }

        /**
         * Lowercased enum name, two spaces, member, then class in brackets; for example `VAR_INT`,
         * `Tart`, `Foo` gives `var_int  Tart  [Foo]`.
         */
        @Override public String toString() {
            return memberType.name().toLowerCase() + "  " + memberName
                    + "  [" + className + "]";
        }
    }

    /**
     * Categories assigned by `parseMembers`; `long` folds into `VAR_INT` and `float` into
     * `VAR_DOUBLE`, while `rawType` keeps the keyword actually written.
     */
    public enum MemberType {
        VAR_INT, VAR_STRING, VAR_DOUBLE, VAR_BOOLEAN,
        VJ_OBJECT, VJ3D_OBJECT, METHOD, CLASS_REF
    }

    // ── Colori tema ───────────────────────────────────────────────────────────
    private static final Color BG        = new Color(30,  29,  28);
    /**
     * `SEL_BG` and `PANEL_BG` match the colours hardcoded in both cell renderers, so change them
     * together to keep lists and rows consistent.
     */
    private static final Color PANEL_BG  = new Color(37,  36,  35);
    private static final Color SEL_BG    = new Color(153, 118, 37);
    private static final Color FG        = new Color(212, 211, 208);
    private static final Color FG_DIM    = new Color(131, 129, 124);
    private static final Color BTN_BG    = new Color(49,  48,  47);
    private static final Color GREEN     = new Color(30, 110,  80);

    /**
     * Root the search starts from; when null, the file list stays empty.
     */
    private final File         projectRoot;
    private final BlockCanvas  canvas;
    private JList<File>        fileList;
    private JList<MemberEntry> memberList;
    private DefaultListModel<File>        fileModel   = new DefaultListModel<>();
    private DefaultListModel<MemberEntry> memberModel = new DefaultListModel<>();
    private JLabel             statusLabel;

    /**
     * The UI must be built before `loadJavaFiles`, because loading selects a row in `fileList` and
     * writes to `statusLabel`.
     */
    public VJEntityImportDialog(Window owner, File projectRoot, BlockCanvas canvas) {
        super(owner, "Importa VJEntity", ModalityType.APPLICATION_MODAL);
        this.projectRoot = projectRoot;
        this.canvas = canvas;

        setSize(700, 480);
        setLocationRelativeTo(owner);
        setLayout(new BorderLayout(0, 0));
        getContentPane().setBackground(BG);

        buildUI();
        loadJavaFiles();
    }

    // ── UI ────────────────────────────────────────────────────────────────────
    private void buildUI() {
        // ── Header ────────────────────────────────────────────────────────────
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(new Color(35, 34, 33));
        header.setBorder(new EmptyBorder(10, 14, 10, 14));
        JLabel title = new JLabel("⬇  Importa da un'altra classe");
        title.setFont(new Font(Font.MONOSPACED, Font.BOLD, 13));
        title.setForeground(new Color(100, 200, 140));
        JLabel sub = new JLabel("Seleziona classe → seleziona membro → clicca Importa");
        sub.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
        sub.setForeground(FG_DIM);
        JPanel texts = new JPanel(new GridLayout(2, 1, 0, 2));
        texts.setOpaque(false);
        texts.add(title);
        texts.add(sub);
        header.add(texts, BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);

        // ── Centro: split pane ────────────────────────────────────────────────
        fileList   = new JList<>(fileModel);
        memberList = new JList<>(memberModel);

        styleList(fileList);
        styleList(memberList);

        fileList.setCellRenderer(new FileCellRenderer());
        memberList.setCellRenderer(new MemberCellRenderer());

        // Reacts only to the final selection event, and only when something is selected; with
        // multiple selection allowed, `getSelectedValue` returns the lowest selected index, so one
        // file's members are shown at a time.
        fileList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && fileList.getSelectedValue() != null)
                loadMembers(fileList.getSelectedValue());
        });

        JScrollPane fileScroll   = styledScroll(fileList,   "Classi del progetto");
        JScrollPane memberScroll = styledScroll(memberList, "Membri disponibili");

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, fileScroll, memberScroll);
        split.setDividerLocation(280);
        split.setDividerSize(4);
        split.setBorder(null);
        split.setBackground(BG);
        add(split, BorderLayout.CENTER);

        // ── Footer ────────────────────────────────────────────────────────────
        statusLabel = new JLabel("  Seleziona una classe dalla lista a sinistra");
        statusLabel.setFont(new Font(Font.MONOSPACED, Font.ITALIC, 10));
        statusLabel.setForeground(FG_DIM);

        JButton importBtn = styledBtn("Importa selezionati", GREEN);
        JButton cancelBtn = styledBtn("Annulla", BTN_BG);

        importBtn.addActionListener(e -> doImport());
        cancelBtn.addActionListener(e -> dispose());

        JPanel footer = new JPanel(new BorderLayout());
        footer.setBackground(new Color(25, 24, 23));
        footer.setBorder(new MatteBorder(1, 0, 0, 0, new Color(52, 51, 50)));

        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        btnRow.setBackground(new Color(25, 24, 23));
        btnRow.add(cancelBtn);
        btnRow.add(importBtn);

        footer.add(statusLabel, BorderLayout.WEST);
        footer.add(btnRow, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);
    }

    // ── Carica file .java dalla root del progetto ─────────────────────────────
    private void loadJavaFiles() {
        // Clearing first means an early return on a null root or missing folder leaves an empty
        // list rather than stale entries.
        fileModel.clear();
        if (projectRoot == null) return;

        // Cerca in root/src/java/ e nelle sottodirectory
        File srcDir = new File(projectRoot, "src/java");
        // The source folder is fixed as `src/java` under the project root; any other layout yields
        // no files.
        if (!srcDir.exists()) return;

        List<File> javaFiles = new ArrayList<>();
        collectJavaFiles(srcDir, javaFiles);

        for (File f : javaFiles) fileModel.addElement(f);

        // Selecting the first file and loading its members means the dialog opens with a populated
        // member list instead of an empty right pane.
        if (!fileModel.isEmpty()) {
            fileList.setSelectedIndex(0);
            loadMembers(fileModel.getElementAt(0));
        }
    }

    /**
     * Depth-first walk that appends every `.java` file. `listFiles` returns null on I/O error or
     * for non-directories, and that branch is simply skipped.
     */
    private void collectJavaFiles(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        // Sorting by name in each directory makes the order stable; subfolders are visited at
        // their alphabetical position, so `a/`, `b.java`, `c/` yields the files of `a`, then
        // `b.java`, then those of `c`.
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File f : files) {
            if (f.isDirectory()) collectJavaFiles(f, out);
            else if (f.getName().endsWith(".java")) out.add(f);
        }
    }

    // ── Carica i membri di un file .java ─────────────────────────────────────
    private void loadMembers(File javaFile) {
        // Cleared before reading so a read failure leaves the member list empty with the error
        // shown in the status label.
        memberModel.clear();
        // `replace` removes every occurrence, not only the suffix: `Foo.java` becomes `Foo`.
        String className = javaFile.getName().replace(".java", "");
        try {
            // Bytes are decoded with the platform default charset.
            String source = new String(Files.readAllBytes(javaFile.toPath()));
            List<MemberEntry> entries = parseMembers(source, className);
            for (MemberEntry e : entries) memberModel.addElement(e);
            statusLabel.setText("  " + entries.size() + " membri trovati in " + className);
        } catch (IOException ex) {
            statusLabel.setText("  Errore lettura: " + ex.getMessage());
        }
    }

    // ── Parsifica un file .java con regex ─────────────────────────────────────
    private List<MemberEntry> parseMembers(String source, String className) {
        // Entries are grouped by kind in this order: primitive and `String` fields, `VJObject`
        // fields, `_VJObj3D` fields, then methods. Within each group they keep source order.
        List<MemberEntry> result = new ArrayList<>();

        // Campi statici di tipo primitivo o String
        // Pattern: [modificatore] static TYPE name (= | ;)
        Pattern varPattern = Pattern.compile(
                "(?:public|private|protected)?\\s*static\\s+(int|String|double|boolean|float|long)\\s+(\\w+)\\s*[=;]",
                Pattern.MULTILINE);
        // Matches `static`, one of six type keywords, a name, then `=` or `;`. For example,
        // `public static float speed = 2;` yields name `speed` and type `float`. A field without
        // initializer or semicolon right after its name is not matched.
        Matcher vm = varPattern.matcher(source);
        while (vm.find()) {
            String type = vm.group(1);
            String name = vm.group(2);
            if (name.startsWith("_")) continue; // salta vars interne
            // The `default` branch cannot be reached, because the regex only captures the six
            // listed keywords.
            MemberType memberType = switch (type) {
                case "int", "long" -> MemberType.VAR_INT;
                case "String" -> MemberType.VAR_STRING;
                case "double", "float" -> MemberType.VAR_DOUBLE;
                case "boolean" -> MemberType.VAR_BOOLEAN;
                default -> MemberType.VAR_INT;
            };
            result.add(new MemberEntry(className, name, memberType, type));
        }

        // VJObject fields
        Pattern vjObjPattern = Pattern.compile(
                "(?:public|private|protected)?\\s*static\\s+VJObject\\s+(\\w+)",
                Pattern.MULTILINE);
        // Unlike the primitive pattern, this one needs nothing after the name, so a bare `static
        // VJObject foo` declaration matches too.
        Matcher vjm = vjObjPattern.matcher(source);
        while (vjm.find()) {
            String name = vjm.group(1);
            if (name.startsWith("_")) continue;
            result.add(new MemberEntry(className, name, MemberType.VJ_OBJECT, "VJObject"));
        }

        // 3D fields
        Pattern vj3dPattern = Pattern.compile(
                "(?:public|private|protected)?\\s*static\\s+_VJObj3D\\s+(\\w+)",
                Pattern.MULTILINE);
        // The leading-underscore skip applies to the member name, not the type, so fields of type
        // `_VJObj3D` are still listed unless their own name starts with an underscore.
        Matcher vj3m = vj3dPattern.matcher(source);
        while (vj3m.find()) {
            String name = vj3m.group(1);
            if (name.startsWith("_")) continue;
            result.add(new MemberEntry(className, name, MemberType.VJ3D_OBJECT, "_VJObj3D"));
        }

        // Metodi user-defined
        Pattern methodPattern = Pattern.compile(
                "(?:public|private|protected)?\\s*static\\s+void\\s+(\\w+)\\s*\\(",
                Pattern.MULTILINE);
        // Only `static void` methods are found; static methods with a return value or non-static
        // methods never appear.
        Matcher mm = methodPattern.matcher(source);
        while (mm.find()) {
            String name = mm.group(1);
            // `main` is excluded along with underscore-prefixed names, so an entry point is never
            // offered for import.
            if (name.equals("main") || name.startsWith("_")) continue;
            result.add(new MemberEntry(className, name, MemberType.METHOD, "void"));
        }

        return result;
    }

    // ── Importa: crea IMPORT_REF blocks nel canvas ────────────────────────────
    private void doImport() {
        // Multiple selection is enabled, so several members can be imported in one click; an empty
        // selection only updates the status and keeps the dialog open.
        List<MemberEntry> selected = memberList.getSelectedValuesList();
        if (selected.isEmpty()) {
            statusLabel.setText("  Seleziona almeno un membro da importare");
            return;
        }

        // ── Punto di inserimento: appena dopo l'ultimo IMPORT_REF esistente ──
        // Se non ce ne sono, parte da y=12
        List<Block> existingImports = new ArrayList<>();
        // Collected before any new block is added, so both the placement and the duplicate check
        // refer to imports that existed when the button was pressed.
        for (Block b : canvas.getRootBlocks())
            if (b.type == BlockType.IMPORT_REF) existingImports.add(b);

        // The first import sits at `y=12`; otherwise stacking starts 6 pixels under the lowest
        // bottom edge. For example, an import at `y=12` with `h=36` gives 54.
        int yOffset = 12;
        if (!existingImports.isEmpty()) {
            // Chooses by bottom edge (`y+h`), not by list order, because inserting at index 0
            // leaves the list order unrelated to vertical position.
            Block last = existingImports.get(0);
            for (Block b : existingImports)
                if (b.y + b.h > last.y + last.h) last = b;
            yOffset = last.y + last.h + 6;
        }

        // Called once before any change to the root blocks, even if every selected entry turns out
        // to be a duplicate.
        canvas.pushHistory();
        int importBlockH = 36; // altezza singolo blocco IMPORT_REF composito

        for (MemberEntry entry : selected) {
            // Evita duplicati — controlla tra i blocchi già presenti
            boolean alreadyExists = false;
            // A member counts as already imported when field 0 equals its class and field 1 equals
            // its name.
            for (Block existing : existingImports) {
                if (existing.field(0).equals(entry.className)
                        && existing.field(1).equals(entry.memberName)) {
                    alreadyExists = true; break;
                }
            }
            if (alreadyExists) continue;

            // Field layout of an import block: 0 is the class name, 1 is the member name, 2 is the
            // `MemberType` constant name, such as `VJ_OBJECT`.
            Block importBlock = new Block(BlockType.IMPORT_REF);
            importBlock.setField(0, entry.className);
            importBlock.setField(1, entry.memberName);
            importBlock.setField(2, entry.memberType.name());
            importBlock.x = 12;
            importBlock.y = yOffset;
            importBlock.deletable = true;

            // Each new block goes to index 0, so a batch of A then B ends up listed B, A; their
            // vertical positions still run A above B.
            canvas.getRootBlocks().add(0, importBlock); // inserisci in testa ai blocchi radice
            // Steps by the fixed 36-pixel height plus a 4-pixel gap, so three imports from 54 take
            // `y` 54, 94 and 134, leaving `yOffset` at 174.
            yOffset += importBlockH + 4;
        }

        // Sposta i blocchi non-import più in basso se necessario
        shiftNonImportBlocksDown(yOffset);
        // The canvas is refreshed after all blocks and shifts are applied, then the dialog closes;
        // the count shown is the selection size, skipped duplicates included.
        canvas.refreshLayout();
        statusLabel.setText("  Importati " + selected.size() + " membri");
        dispose();
    }

    /** Se i blocchi normali sono sovrapposti agli import, li sposta avanti. */
    private void shiftNonImportBlocksDown(int minY) {
        // With no non-import blocks, `top` stays `Integer.MAX_VALUE`, so the early return always
        // fires.
        int top = Integer.MAX_VALUE;
        for (Block b : canvas.getRootBlocks())
            if (b.type != BlockType.IMPORT_REF && b.y < top) top = b.y;
        // Nothing moves when the highest non-import block already starts at or below `minY`.
        if (top >= minY) return;
        // All non-import blocks move by the same amount, keeping their relative layout, and the
        // topmost lands 12 pixels below `minY`. For example, `minY` 174 and `top` 40 give `dy`
        // 146, so `top` becomes 186.
        int dy = minY + 12 - top;
        for (Block b : canvas.getRootBlocks()) {
            if (b.type == BlockType.IMPORT_REF) continue;
            b.y += dy;
        }
    }

    // ── Helpers UI ────────────────────────────────────────────────────────────
    private JScrollPane styledScroll(JList<?> list, String title) {
        // Wraps a list in a titled, dark-themed scroll pane; the viewport background is set as
        // well so the area below the last row matches the list.
        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(new Color(66, 65, 62)), title,
                javax.swing.border.TitledBorder.LEFT,
                javax.swing.border.TitledBorder.TOP,
                new Font(Font.MONOSPACED, Font.BOLD, 10), FG_DIM));
        scroll.setBackground(PANEL_BG);
        scroll.getViewport().setBackground(PANEL_BG);
        scroll.getVerticalScrollBar().setUnitIncrement(14);
        return scroll;
    }

    /**
     * Applied to both lists. It sets the default selection colours and multi-interval selection;
     * the cell renderers below override the row colours.
     */
    private void styleList(JList<?> list) {
        list.setBackground(PANEL_BG);
        list.setForeground(FG);
        list.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        list.setSelectionBackground(SEL_BG);
        list.setSelectionForeground(Color.WHITE);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setBorder(new EmptyBorder(4, 4, 4, 4));
    }

    /**
     * The mouse listener captures `bg`, so leaving the button always restores the original colour,
     * whatever the hover did.
     */
    private JButton styledBtn(String text, Color bg) {
        JButton b = new JButton(text);
        b.setBackground(bg);
        b.setForeground(FG);
        b.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(bg.darker(), 1),
                new EmptyBorder(5, 14, 5, 14)));
        b.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { b.setBackground(bg.brighter()); }
            public void mouseExited (MouseEvent e) { b.setBackground(bg); }
        });
        return b;
    }

    // ── Cell renderers ────────────────────────────────────────────────────────
    private static class FileCellRenderer extends DefaultListCellRenderer {
        /**
         * Shows the file name without `.java` and the look-and-feel's file icon; the full path is
         * not displayed.
         */
        @Override public Component getListCellRendererComponent(
                JList<?> list, Object value, int index, boolean sel, boolean focus) {
            super.getListCellRendererComponent(list, value, index, sel, focus);
            if (value instanceof File f) {
                setText(f.getName().replace(".java", ""));
                setIcon(UIManager.getIcon("FileView.fileIcon"));
            }
            setBackground(sel ? new Color(153, 118, 37) : new Color(37, 36, 35));
            setForeground(sel ? Color.WHITE : new Color(255, 230, 180));
            setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
            setBorder(new EmptyBorder(4, 8, 4, 8));
            return this;
        }
    }

    private static class MemberCellRenderer extends DefaultListCellRenderer {
        @Override public Component getListCellRendererComponent(
                JList<?> list, Object value, int index, boolean sel, boolean focus) {
            super.getListCellRendererComponent(list, value, index, sel, focus);
            // Builds the row from the enum category, not `rawType`, so a `long` field shows as
            // `[int]` and a `float` field as `[double]`.
            if (value instanceof MemberEntry e) {
                String icon = switch (e.memberType) {
                    case VAR_INT, VAR_STRING, VAR_DOUBLE, VAR_BOOLEAN -> "🟧";
                    case VJ_OBJECT  -> "🟦";
                    case VJ3D_OBJECT -> "🟥";
                    case METHOD     -> "⚡";
                    case CLASS_REF  -> "🟫";
                };
                // The switch has no `default`, so adding a `MemberType` constant forces this and
                // the other two switches to be updated.
                String typeLabel = switch (e.memberType) {
                    case VAR_INT     -> "int";
                    case VAR_STRING  -> "String";
                    case VAR_DOUBLE  -> "double";
                    case VAR_BOOLEAN -> "boolean";
                    case VJ_OBJECT   -> "VJObject";
                    case VJ3D_OBJECT -> "VJObj3D";
                    case METHOD      -> "void";
                    case CLASS_REF   -> "class";
                };
                setText(icon + "  " + e.memberName + "   [" + typeLabel + "]");

                Color typeColor = switch (e.memberType) {
                    case VAR_INT, VAR_STRING, VAR_DOUBLE, VAR_BOOLEAN -> new Color(200, 160, 60);
                    case VJ_OBJECT   -> new Color(255, 202, 80);
                    case VJ3D_OBJECT -> new Color(60, 180, 220);
                    case METHOD      -> new Color(100, 220, 120);
                    case CLASS_REF   -> new Color(223, 146, 97);
                };
                setForeground(sel ? Color.WHITE : typeColor);
            }
            setBackground(sel ? new Color(153, 118, 37) : new Color(37, 36, 35));
            setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            setBorder(new EmptyBorder(4, 8, 4, 8));
            return this;
        }
    }

    // ── Entry point statico ───────────────────────────────────────────────────
    public static void show(Window owner, File projectRoot, BlockCanvas canvas) {
        // Convenience entry point: builds the dialog, which loads files immediately, and blocks
        // until it is closed.
        new VJEntityImportDialog(owner, projectRoot, canvas).setVisible(true);
    }
}
