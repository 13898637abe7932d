/*
 * Drives a CodeEditor on the Swing event thread through opening, editing, saving, undo and redo,
 * error marks, find and replace, and remote content, checking the text pane, its highlighter and
 * the file on disk after each step. Every step goes through edt, which runs the block on the event
 * thread and then waits one more event-queue turn, so work the editor posted with invokeLater has
 * run before the assertions. The find and replace tests reach the bar's fields and buttons by
 * walking the editor's component tree with collect and firstTextField, so they depend on the order
 * in which those components were added.
 */
package editor;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class CodeEditorTest {

    /**
     * Each test gets a fresh directory that is deleted afterwards, so opened and saved files stay
     * out of the working tree.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Unlike Runnable, this lets a block throw checked exceptions such as BadLocationException or
     * IOException.
     */
    private interface EdtBlock { void run() throws Exception; }

    /** Runs on the event thread, then lets the editor parts' invokeLater work finish. */
    private static void edt(EdtBlock b) throws Exception {
        // A one-slot array, because the lambda can capture only effectively final locals; it
        // carries a checked exception out of the event thread so the test thread rethrows it.
        // Assertion failures are Errors, so they skip this catch, and invokeAndWait reports them
        // wrapped in an InvocationTargetException.
        Exception[] err = new Exception[1];
        SwingUtilities.invokeAndWait(() -> { try { b.run(); } catch (Exception e) { err[0] = e; } });
        // The empty task is queued behind anything the first block posted with invokeLater, so
        // returning means that work has run; work posted by that work may still be pending.
        SwingUtilities.invokeAndWait(() -> {});
        if (err[0] != null) throw err[0];
    }

    /**
     * Counting by painter class separates find highlights (DefaultHighlightPainter) from error
     * marks (WavyUnderlinePainter) in one highlighter; isInstance also counts subclasses.
     */
    private static long count(JTextPane tp, Class<?> painter) {
        return Arrays.stream(tp.getHighlighter().getHighlights())
            .filter(h -> painter.isInstance(h.getPainter())).count();
    }

    @Test
    public void openEditSaveUndoRedoAndCompileErrorMark() throws Exception {
        File f = tmp.newFile("Main.java");
        String original = "public class Main {\n    int x = (1);\n}\n";
        String edited   = "public class Main {\n    int x = (1);\n    int y = 2;\n}\n";
        Files.write(f.toPath(), original.getBytes(StandardCharsets.UTF_8));
        // The array carries the editor out of the lambda to the test thread.
        CodeEditor[] box = new CodeEditor[1];
        edt(() -> { box[0] = new CodeEditor(null); box[0].openFile(f); });
        CodeEditor e = box[0];
        JTextPane tp = e.getTextPane();

        edt(() -> {
            assertFalse(e.isModified());
            tp.setCaretPosition(original.indexOf("}"));
            tp.replaceSelection("    int y = 2;\n");
            assertTrue(e.isModified());
            e.saveCurrentFile();
            assertFalse(e.isModified());
        });
        // Comparing the bytes on disk with edited shows the save wrote the whole text as UTF-8,
        // with no extra trailing newline.
        assertEquals(edited, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));

        // The caret beside "(1)" makes BracketMatcher restyle the pair between the steps; that
        // must neither count as an edit nor cost the redo step.
        edt(() -> tp.setCaretPosition(edited.indexOf("(")));
        // The save and the caret move left the flag clear; one undo step returns the text to
        // original, before the insert.
        edt(() -> { assertFalse(e.isModified()); e.undo(); assertEquals(original, tp.getText()); });
        edt(() -> tp.setCaretPosition(edited.indexOf(")") + 1));
        // Redo brings back exactly the saved text, yet the flag is expected set, so it follows
        // edits and not a comparison with the saved file.
        edt(() -> { e.redo(); assertEquals(edited, tp.getText()); assertTrue(e.isModified()); });

        // Replace All sets the whole text, a remove and an insert: one undo step.
        edt(() -> tp.setText("x"));
        // setText makes a remove and an insert; a single undo returning to edited shows they were
        // merged into one step.
        edt(() -> { e.undo(); assertEquals(edited, tp.getText()); });

        // javac's "Main.java:2: error" puts a wavy mark on line 2, from its first non-blank char.
        edt(() -> e.showErrors(List.of(new ErrorHighlighter.ErrorInfo(2, "';' expected", true))));
        int line2 = edited.indexOf("int x");
        assertTrue(Arrays.stream(tp.getHighlighter().getHighlights()).anyMatch(h ->
            h.getPainter() instanceof ErrorHighlighter.WavyUnderlinePainter && h.getStartOffset() == line2));

        // Collab text replaces the content without an edit or an undo step.
        edt(() -> {
            // Saving first clears the flag, so the check below shows that setContentFromRemote
            // does not set it, and the undo after it leaves the remote text in place.
            e.saveCurrentFile();
            e.setContentFromRemote("class Main {}\n");
            assertFalse(e.isModified());
            e.undo();
            assertEquals("class Main {}\n", tp.getText());
        });
    }

    @Test
    public void errorMarksAndFindMatchesDoNotWipeEachOther() throws Exception {
        // A plain .txt file, so error marks and find highlights are tested outside Java files.
        File f = tmp.newFile("notes.txt");
        Files.write(f.toPath(), "foo\nbar foo\n".getBytes(StandardCharsets.UTF_8));
        CodeEditor[] box = new CodeEditor[1];
        edt(() -> { box[0] = new CodeEditor(null); box[0].openFile(f); });
        CodeEditor e = box[0];
        JTextPane tp = e.getTextPane();

        edt(() -> e.showErrors(List.of(new ErrorHighlighter.ErrorInfo(2, "err", true))));
        // sized like a shown tab, so the bar can scroll to its current match
        edt(() -> { tp.setSize(600, 400); e.showFindReplace(); firstTextField(e).setText("foo"); });
        // two matches plus the current-match overlay, and the error mark still there
        assertEquals(3, count(tp, DefaultHighlighter.DefaultHighlightPainter.class));
        // Adding the find highlights left the earlier error mark in place.
        assertEquals(1, count(tp, ErrorHighlighter.WavyUnderlinePainter.class));

        edt(() -> e.showErrors(List.of(new ErrorHighlighter.ErrorInfo(1, "err", true))));
        assertEquals(3, count(tp, DefaultHighlighter.DefaultHighlightPainter.class));
        assertEquals(1, count(tp, ErrorHighlighter.WavyUnderlinePainter.class));
        Highlighter.Highlight wavy = Arrays.stream(tp.getHighlighter().getHighlights())
            .filter(h -> h.getPainter() instanceof ErrorHighlighter.WavyUnderlinePainter)
            .findFirst().orElseThrow();
        assertEquals(0, wavy.getStartOffset());
    }

    @Test
    public void autoImportAddsNoSecondImportOfAnImportedName() throws Exception {
        // The source already imports java.util.Timer, so resolveImports must leave it unchanged,
        // character for character.
        String code = "import java.util.Timer;\n\nclass T { Timer t = new Timer(); }\n";
        JTextPane[] tp = new JTextPane[1];
        edt(() -> { tp[0] = new JTextPane(); tp[0].setText(code); new AutoImport(tp[0]).resolveImports(); });
        assertEquals(code, tp[0].getText());
    }

    @Test
    public void replaceAfterAnEditDoesNotOverwriteAStaleSpan() throws Exception {
        File f = tmp.newFile("replace.txt");
        Files.write(f.toPath(), "foo bar\n".getBytes(StandardCharsets.UTF_8));
        CodeEditor[] box = new CodeEditor[1];
        edt(() -> { box[0] = new CodeEditor(null); box[0].openFile(f); });
        CodeEditor e = box[0];
        JTextPane tp = e.getTextPane();
        JButton[] replace = new JButton[1];
        edt(() -> {
            tp.setSize(600, 400);
            e.showFindReplace();
            firstTextField(e).setText("foo");
            List<JTextField> fields = new ArrayList<>();
            List<JButton> buttons = new ArrayList<>();
            // Both searches descend the whole tree; fields.get(1) is taken as the replace field,
            // second in depth-first order after the search field.
            collect(e, fields, JTextField.class);
            collect(e, buttons, JButton.class);
            fields.get(1).setText("baz");
            // The button is found by its localized label, so the lookup follows the language
            // VJLang.t returns.
            replace[0] = buttons.stream().filter(b -> b.getText().equals(ui.VJLang.t("fr.replace.btn"))).findFirst().orElseThrow();
        });
        // Inserting "xy" at 0 shifts "foo" from 0–3 to 2–5, so a match span remembered from before
        // the edit would now cover "xyf".
        edt(() -> tp.getDocument().insertString(0, "xy", null));
        edt(() -> replace[0].doClick());
        // The first click after the edit leaves the text unchanged instead of overwriting the
        // stale 0–3 span.
        assertEquals("xyfoo bar\n", tp.getText());
        edt(() -> replace[0].doClick());
        // The second click replaces "foo" at its new offset 2–5.
        assertEquals("xybaz bar\n", tp.getText());
    }

    /**
     * Walks depth-first in add order and keeps descending into matches, since every Swing
     * component, a JTextField too, is a Container.
     */
    private static <T> void collect(Container c, List<T> into, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) into.add(type.cast(k));
            if (k instanceof Container) collect((Container) k, into, type);
        }
    }

    /**
     * Returns the first JTextField in depth-first add order, or null when the tree has none.
     */
    private static JTextField firstTextField(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JTextField) return (JTextField) k;
            if (k instanceof Container) {
                JTextField t = firstTextField((Container) k);
                if (t != null) return t;
            }
        }
        return null;
    }
}
