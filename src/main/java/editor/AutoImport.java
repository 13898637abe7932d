/*
 * Edits import lines in a Swing text pane using plain text matching rather than parsing. Both
 * public methods queue their work on the event thread with invokeLater, read the whole document
 * there, check lines with whole-word regexes, and then change the Document. resolveImports walks a
 * fixed table that maps simple names to fully qualified names, while removeUnusedImports checks
 * every import line found in the text. Usage is judged per line and ignores lines that start with
 * "import " or "//", so a name inside a string literal or a trailing comment still counts as used.
 */
package editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Adds missing imports for known classes and removes unused ones.
 */
public class AutoImport {

    /**
     * The table keeps insertion order, so imports are added in the order listed here. Each simple
     * name maps to exactly one package; for example, Timer maps only to javax.swing.
     */
    private static final Map<String, String> KNOWN_IMPORTS = new LinkedHashMap<>();
    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, Pattern> PATTERN_CACHE = new HashMap<>();

    static {
        KNOWN_IMPORTS.put("ArrayList",          "java.util.ArrayList");
        KNOWN_IMPORTS.put("LinkedList",         "java.util.LinkedList");
        KNOWN_IMPORTS.put("HashMap",            "java.util.HashMap");
        KNOWN_IMPORTS.put("LinkedHashMap",      "java.util.LinkedHashMap");
        KNOWN_IMPORTS.put("TreeMap",            "java.util.TreeMap");
        KNOWN_IMPORTS.put("HashSet",            "java.util.HashSet");
        KNOWN_IMPORTS.put("TreeSet",            "java.util.TreeSet");
        KNOWN_IMPORTS.put("List",               "java.util.List");
        KNOWN_IMPORTS.put("Map",                "java.util.Map");
        KNOWN_IMPORTS.put("Set",                "java.util.Set");
        KNOWN_IMPORTS.put("Queue",              "java.util.Queue");
        KNOWN_IMPORTS.put("Stack",              "java.util.Stack");
        KNOWN_IMPORTS.put("Collections",        "java.util.Collections");
        KNOWN_IMPORTS.put("Arrays",             "java.util.Arrays");
        KNOWN_IMPORTS.put("Optional",           "java.util.Optional");
        KNOWN_IMPORTS.put("Iterator",           "java.util.Iterator");
        KNOWN_IMPORTS.put("Scanner",            "java.util.Scanner");
        KNOWN_IMPORTS.put("Random",             "java.util.Random");
        KNOWN_IMPORTS.put("Objects",            "java.util.Objects");
        KNOWN_IMPORTS.put("Comparator",         "java.util.Comparator");

        KNOWN_IMPORTS.put("File",               "java.io.File");
        KNOWN_IMPORTS.put("FileReader",         "java.io.FileReader");
        KNOWN_IMPORTS.put("FileWriter",         "java.io.FileWriter");
        KNOWN_IMPORTS.put("BufferedReader",     "java.io.BufferedReader");
        KNOWN_IMPORTS.put("BufferedWriter",     "java.io.BufferedWriter");
        KNOWN_IMPORTS.put("PrintWriter",        "java.io.PrintWriter");
        KNOWN_IMPORTS.put("InputStream",        "java.io.InputStream");
        KNOWN_IMPORTS.put("OutputStream",       "java.io.OutputStream");
        KNOWN_IMPORTS.put("IOException",        "java.io.IOException");
        KNOWN_IMPORTS.put("Serializable",       "java.io.Serializable");

        KNOWN_IMPORTS.put("JFrame",             "javax.swing.JFrame");
        KNOWN_IMPORTS.put("JPanel",             "javax.swing.JPanel");
        KNOWN_IMPORTS.put("JButton",            "javax.swing.JButton");
        KNOWN_IMPORTS.put("JLabel",             "javax.swing.JLabel");
        KNOWN_IMPORTS.put("JTextField",         "javax.swing.JTextField");
        KNOWN_IMPORTS.put("JTextArea",          "javax.swing.JTextArea");
        KNOWN_IMPORTS.put("JOptionPane",        "javax.swing.JOptionPane");
        KNOWN_IMPORTS.put("SwingUtilities",     "javax.swing.SwingUtilities");
        KNOWN_IMPORTS.put("ImageIcon",          "javax.swing.ImageIcon");
        KNOWN_IMPORTS.put("Timer",              "javax.swing.Timer");

        KNOWN_IMPORTS.put("Color",              "java.awt.Color");
        KNOWN_IMPORTS.put("Font",               "java.awt.Font");
        KNOWN_IMPORTS.put("Graphics",           "java.awt.Graphics");
        KNOWN_IMPORTS.put("Graphics2D",         "java.awt.Graphics2D");
        KNOWN_IMPORTS.put("Dimension",          "java.awt.Dimension");
        KNOWN_IMPORTS.put("Point",              "java.awt.Point");
        KNOWN_IMPORTS.put("Rectangle",          "java.awt.Rectangle");
        KNOWN_IMPORTS.put("Image",              "java.awt.Image");
        KNOWN_IMPORTS.put("Toolkit",            "java.awt.Toolkit");
        KNOWN_IMPORTS.put("BorderLayout",       "java.awt.BorderLayout");
        KNOWN_IMPORTS.put("FlowLayout",         "java.awt.FlowLayout");
        KNOWN_IMPORTS.put("GridLayout",         "java.awt.GridLayout");
        KNOWN_IMPORTS.put("MouseAdapter",       "java.awt.event.MouseAdapter");
        KNOWN_IMPORTS.put("MouseEvent",         "java.awt.event.MouseEvent");
        KNOWN_IMPORTS.put("KeyAdapter",         "java.awt.event.KeyAdapter");
        KNOWN_IMPORTS.put("KeyEvent",           "java.awt.event.KeyEvent");
        KNOWN_IMPORTS.put("ActionEvent",        "java.awt.event.ActionEvent");
        KNOWN_IMPORTS.put("ActionListener",     "java.awt.event.ActionListener");

        for (String className : KNOWN_IMPORTS.keySet()) {
            // \b on both sides stops partial matches. For example, \bList\b finds "List<String>"
            // but not "ArrayList", because "yL" has no word boundary.
            PATTERN_CACHE.put(className, Pattern.compile("\\b" + Pattern.quote(className) + "\\b"));
        }
    }

    private final JTextPane textPane;

    public AutoImport(JTextPane textPane) {
        // No state is kept besides the pane; each call reads the text fresh.
        this.textPane = textPane;
    }

    public void resolveImports() {
        SwingUtilities.invokeLater(() -> {
            try {
                // This snapshot is taken on the event thread when the queued task runs, not when
                // resolveImports is called.
                String code = textPane.getDocument().getText(0, textPane.getDocument().getLength());
                List<String> toAdd = new ArrayList<>();

                for (Map.Entry<String, String> entry : KNOWN_IMPORTS.entrySet()) {
                    String className = entry.getKey();
                    String importLine = "import " + entry.getValue() + ";";
                    // The exact text "import pkg.Name;" or a single-type import of the same simple
                    // name from another package counts. A wildcard import of the
                    // package does not stop the explicit line from being added.
                    if (code.contains(importLine)) continue;
                    // (?m) makes ^ match at each line start. This catches spacing variants that
                    // the exact contains check misses, such as "import  java.util.List ;". The
                    // pattern is compiled again for every table entry on each call.
                    if (Pattern.compile("(?m)^\\s*import\\s+[\\w.]+\\." + Pattern.quote(className) + "\\s*;")
                            .matcher(code).find()) continue;
                    if (isClassUsed(code, className)) toAdd.add(importLine);
                }

                // All missing imports go in as one insertion at one position.
                if (!toAdd.isEmpty()) addImports(code, toAdd);

            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }
        });
    }

    private boolean isClassUsed(String code, String className) {
        Pattern p = PATTERN_CACHE.get(className);
        // Names outside the table have no cached pattern and always count as unused.
        if (p == null) return false;

        for (String line : code.split("\n", -1)) {
            String trimmed = line.trim();
            // Unlike removeUnusedImports, lines starting with "*" are skipped too, so a name
            // mentioned inside a Javadoc body does not trigger an import.
            if (trimmed.startsWith("import ") || trimmed.startsWith("//") || trimmed.startsWith("*")) continue;
            if (p.matcher(trimmed).find()) return true;
        }
        return false;
    }

    private void addImports(String code, List<String> toAdd) throws BadLocationException {
        Document doc = textPane.getDocument();

        // The insertion point is offset 0 unless a package or import line exists.
        int insertPos = 0;
        String[] lines = code.split("\n", -1);
        int charPos = 0, lastImportEnd = 0;
        boolean foundPackage = false, foundImport = false;

        for (String line : lines) {
            String trimmed = line.trim();
            // The last package or import line anywhere in the text decides the position. For
            // "package a;\nimport b.C;\nclass X{}", the package line ends at 10+1=11 and the
            // import line at 11+11+1=23, so imports are inserted at 23, the start of "class".
            if (trimmed.startsWith("package ")) {
                foundPackage = true;
                lastImportEnd = charPos + line.length() + 1;
            } else if (trimmed.startsWith("import ")) {
                foundImport = true;
                lastImportEnd = charPos + line.length() + 1;
            }
            charPos += line.length() + 1;
        }

        if (foundImport || foundPackage) insertPos = lastImportEnd;

        StringBuilder sb = new StringBuilder();
        for (String imp : toAdd) sb.append(imp).append("\n");

        int caretBefore = textPane.getCaretPosition();
        doc.insertString(insertPos, sb.toString(), null);
        // The caret moves forward by the inserted length, then is clamped to the document length.
        // For example, caret 40 plus one "import java.util.List;\n" of 23 characters gives 63.
        int newCaret = caretBefore + sb.length();
        textPane.setCaretPosition(Math.min(newCaret, doc.getLength()));
    }

    public void removeUnusedImports() {
        SwingUtilities.invokeLater(() -> {
            try {
                String code = textPane.getDocument().getText(0, textPane.getDocument().getLength());
                String[] lines = code.split("\n", -1);
                List<Integer> toRemove = new ArrayList<>();
                int charPos = 0;

                for (int i = 0; i < lines.length; i++) {
                    String trimmed = lines[i].trim();
                    if (trimmed.startsWith("import ")) {
                        // "import java.util.List;" gives "java.util.List" and simple name List.
                        // "import static a.B.c;" gives "static a.B.c" and simple name c. A
                        // wildcard gives "*", which the next line always keeps.
                        String imp = trimmed.replace("import ", "").replace(";", "").trim();
                        String simpleName = imp.contains(".") ? imp.substring(imp.lastIndexOf('.') + 1) : imp;

                        boolean used = "*".equals(simpleName);
                        // getOrDefault builds the fallback pattern before the lookup, so a new
                        // pattern is compiled for every import line.
                        Pattern p = PATTERN_CACHE.getOrDefault(simpleName,
                            Pattern.compile("\\b" + Pattern.quote(simpleName) + "\\b"));

                        // Every other line is searched except import and "//" lines. Lines
                        // starting with "*" are not skipped here, so a Javadoc mention keeps an
                        // import.
                        for (int j = 0; j < lines.length; j++) {
                            if (j == i) continue;
                            String l = lines[j].trim();
                            if (!l.startsWith("import ") && !l.startsWith("//") && p.matcher(l).find()) {
                                used = true;
                                break;
                            }
                        }
                        // The line is remembered by its start offset in code, not by its index.
                        if (!used) toRemove.add(charPos);
                    }
                    charPos += lines[i].length() + 1;
                }

                // Rebuild documento invece di usare setText
                Document doc = textPane.getDocument();
                // The text is re-read in the same queued task right after the scan, and its line
                // starts are compared with the offsets in toRemove.
                String currentText = doc.getText(0, doc.getLength());
                String[] freshLines = currentText.split("\n", -1);

                // Calcola offset di ogni riga
                int[] positions = new int[freshLines.length + 1];
                positions[0] = 0;
                for (int i = 0; i < freshLines.length; i++) {
                    positions[i + 1] = positions[i] + freshLines[i].length() + 1;
                }

                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < freshLines.length; i++) {
                    boolean skip = false;
                    for (int pos : toRemove) {
                        // A line is dropped only when its start offset exactly equals a recorded
                        // offset.
                        if (positions[i] == pos) { skip = true; break; }
                    }
                    if (!skip) sb.append(freshLines[i]).append("\n");
                }
                // the last line has no line break of its own
                if (sb.length() > 0) sb.setLength(sb.length() - 1);

                // The document is replaced only when something was removed, and the replacement is
                // a full remove followed by an insert.
                if (!toRemove.isEmpty()) {
                    int caret = textPane.getCaretPosition();
                    doc.remove(0, doc.getLength());
                    doc.insertString(0, sb.toString(), null);
                    // The caret keeps its old numeric offset and is not shifted back for removed
                    // lines. It is clamped only so it stays inside the shorter text.
                    textPane.setCaretPosition(Math.min(caret, doc.getLength()));
                }

            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }
        });
    }
}
