/*
 * Runs one editor tab: a text pane whose every text change passes through a DocumentFilter, which
 * records offset-and-text undo steps. A document listener marks the tab modified and restarts a
 * 500 ms timer, which then broadcasts the text to collaborators, rescans for unused names and runs
 * auto-import. The loading and replaying flags keep programmatic changes out of that path: loading
 * covers file loads and peer text, and replaying covers undo and redo applying their own steps.
 * Key handling sends keys to an open completion popup first and otherwise handles undo, redo, tab,
 * auto-indent and find. Caret moves refresh bracket matching and completion and are sent to peers,
 * whose carets are painted over the text.
 */
package editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

import collab.CollabIntegration;
import collab.RemoteUser;
import project.JVLPreprocessor;
import ui.MainFrame;
import ui.OptionsWindow;
import ui.VJLang;

/**
 * One code tab: the text pane with line numbers, find/replace, error and unused marks, bracket
 * matching, completion, undo/redo, auto-import and collaboration sync.
 */
public class CodeEditor extends JPanel {

    private static final Color BG_DARK  = new Color(30, 29, 28);
    private static final Color BG_LIGHT = new Color(253, 250, 245);
    private static final Color FG_DARK  = new Color(220, 218, 214);
    private static final Color FG_LIGHT = new Color(40, 38, 35);
    private static final Color CARET    = new Color(245, 185, 95);

    /** Null in tests; then nothing is logged and there is no collaboration. */
    private final MainFrame        mainFrame;
    /**
     * Its paint hook adds peer carets after normal painting, and its tooltip shows the message of
     * the error marker on the line under the mouse.
     */
    private final JTextPane        textPane;
    private final JScrollPane      scrollPane;
    private final LineNumberPanel  lineNumbers;
    private final FindReplaceBar   findBar;
    private final ErrorHighlighter errorHighlighter;
    private final BracketMatcher   bracketMatcher;
    private final AutoImport       autoImport;
    private final JLabel           statusLabel = new JLabel();
    /**
     * Holds only TextEdit steps grouped into CompoundEdits by record; it is emptied whenever the
     * whole text is replaced.
     */
    private final UndoManager      history = new UndoManager();
    /** Debounces local edits: collab broadcast, unused scan, auto-import. */
    private final Timer            editTimer;

    private File    currentFile;
    /**
     * Set by any text change outside loading, undo and redo included; cleared only by a successful
     * open or save.
     */
    private boolean modified;
    /** Set while text is replaced by open/remote: no edit, no undo step, no broadcast. */
    private boolean loading;
    /** Set while undo/redo applies a step, so that step is not recorded again. */
    private boolean replaying;
    /** The undo step the current event's changes go into; ended after the event. */
    private CompoundEdit step;

    // ── Completion ──
    private final JList<String> completionList = new JList<>();
    /**
     * Non-null exactly while the popup is shown; onKey and the caret listener test it to know
     * whether completion is active.
     */
    private Popup completionPopup;
    /** Offset where the word being completed starts. */
    private int   completionStart;

    public CodeEditor(MainFrame mainFrame) {
        super(new BorderLayout());
        this.mainFrame = mainFrame;

        textPane = new JTextPane() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // The work is drawn on a copy of the Graphics, so the font and colour set for peer
                // carets do not leak into the pane's later painting.
                Graphics2D g2 = (Graphics2D) g.create();
                paintRemoteCarets(g2);
                g2.dispose();
            }
            @Override public String getToolTipText(MouseEvent e) {
                // lineOf clamps a negative offset to 0, so pointing at empty space still resolves
                // to a line.
                ErrorHighlighter.ErrorInfo m = errorHighlighter.getMarkerAtLine(lineOf(viewToModel2D(e.getPoint())));
                return m == null ? null : m.message;
            }
        };
        // Without registration Swing never asks the pane for getToolTipText, and error tooltips
        // would not appear.
        ToolTipManager.sharedInstance().registerComponent(textPane);

        scrollPane = new JScrollPane(textPane);
        scrollPane.setBorder(null);
        lineNumbers = new LineNumberPanel(textPane);
        // The gutter subtracts the scroll offset itself, so it lives beside the scroll pane.
        scrollPane.getViewport().addChangeListener(e -> lineNumbers.repaint());
        errorHighlighter = new ErrorHighlighter(textPane);
        lineNumbers.setErrorHighlighter(errorHighlighter);
        lineNumbers.setVisible(OptionsWindow.isLineNumbers());
        bracketMatcher = new BracketMatcher(textPane);
        autoImport = new AutoImport(textPane);
        findBar = new FindReplaceBar(textPane);
        findBar.setVisible(false);

        JPanel body = new JPanel(new BorderLayout());
        body.add(lineNumbers, BorderLayout.WEST);
        body.add(scrollPane, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.add(findBar, BorderLayout.NORTH);
        statusLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        statusLabel.setOpaque(true);
        statusLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        south.add(statusLabel, BorderLayout.SOUTH);
        add(body, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);

        editTimer = new Timer(500, e -> afterLocalEdit());
        // Single-shot: restart() postpones the one pending run instead of queueing another.
        editTimer.setRepeats(false);

        // Text changes are recorded here; BracketMatcher's attribute changes never pass a filter.
        ((AbstractDocument) textPane.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override public void insertString(FilterBypass fb, int off, String s, AttributeSet a) throws BadLocationException {
                // Recording comes after the real change, so a change that throws
                // BadLocationException is never added to the history.
                super.insertString(fb, off, s, a);
                record(off, s, true);
            }
            @Override public void remove(FilterBypass fb, int off, int len) throws BadLocationException {
                // Removed text must be read before removal because the undo step has to insert it
                // again.
                String old = fb.getDocument().getText(off, len);
                super.remove(fb, off, len);
                record(off, old, false);
            }
            @Override public void replace(FilterBypass fb, int off, int len, String s, AttributeSet a) throws BadLocationException {
                String old = fb.getDocument().getText(off, len);
                super.replace(fb, off, len, s, a);
                // A replace becomes a removal then an insertion at the same offset; record skips
                // whichever side is empty, and both land in the same undo step.
                record(off, old, false);
                record(off, s, true);
            }
        });
        textPane.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { localEdit(); }
            public void removeUpdate(DocumentEvent e) { localEdit(); }
            // Attribute changes (bracket marks) are not edits.
            public void changedUpdate(DocumentEvent e) {}
        });
        textPane.addCaretListener(e -> {
            bracketMatcher.highlightMatchingBracket();
            // With the popup open, each caret move rebuilds the list from the new word, so typing
            // narrows the choices and moving off a word closes it.
            if (completionPopup != null) showCompletion(false);
            // Caret jumps caused by a load or peer text are not sent back to peers.
            if (!loading) broadcastCaret(e.getDot());
        });
        textPane.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) { onKey(e); }
        });
        textPane.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { hideCompletion(); }
        });

        // The list never takes focus, so keys keep reaching the text pane and onKey steers the
        // popup.
        completionList.setFocusable(false);
        completionList.setFont(new Font("Monospaced", Font.PLAIN, 12));
        completionList.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { if (e.getClickCount() == 2) acceptCompletion(); }
        });

        updateStatus();
    }

    // ── File ──────────────────────────────────────────────────────────────────

    /** Loads the file (also used to reload it from disk). */
    public void openFile(File file) {
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // currentFile is set before the text is replaced, so refreshUnused in replaceText
            // already sees the new name and extension.
            currentFile = file;
            replaceText(text);
            modified = false;
            // Compile errors belong to the old text and are cleared; unused warnings were already
            // recomputed by replaceText.
            errorHighlighter.setErrors(new ArrayList<>());
            updateStatus();
            log(VJLang.t("console.opened") + file.getName());
        } catch (IOException ex) {
            // On a read error the current file, text and history stay as they were.
            logError(VJLang.t("console.open.err") + ex.getMessage());
        }
    }

    public void saveCurrentFile() {
        if (currentFile == null) { log(VJLang.t("console.nofile")); return; }
        try {
            // getText writes the line ends the file was read with.
            Files.write(currentFile.toPath(), textPane.getText().getBytes(StandardCharsets.UTF_8));
            modified = false;
            updateStatus();
            log(VJLang.t("console.saved") + currentFile.getName());
        } catch (IOException ex) {
            logError(VJLang.t("console.nosave.err") + ex.getMessage());
        }
    }

    /** Writes unsaved changes before a compile. */
    public void flushPendingSave() {
        // Only a modified tab is written; a tab with no file just logs that there is none.
        if (modified) saveCurrentFile();
    }

    /** Collab: the peer's text, neither re-broadcast nor marked modified. */
    public void setContentFromRemote(String content) {
        // Besides the text, the undo history is emptied too, since its offsets refer to the text
        // before the peer's change.
        replaceText(content);
    }

    public File      getCurrentFile() { return currentFile; }
    public boolean   isModified()     { return modified; }
    public JTextPane getTextPane()    { return textPane; }

    private void replaceText(String text) {
        hideCompletion();
        // The caret offset is kept and clamped to the new length, so a reload or peer update does
        // not jump to the top.
        int caret = textPane.getCaretPosition();
        // loading must be true during setText so the filter records nothing and the listeners
        // neither mark the tab modified nor broadcast.
        loading = true;
        try {
            textPane.setText(text);
            textPane.setCaretPosition(Math.min(caret, textPane.getDocument().getLength()));
        } finally {
            // Cleared in finally so a failure in setText cannot leave the editor ignoring all
            // later edits.
            loading = false;
        }
        history.discardAllEdits();
        // Clearing step makes the next edit start a fresh group instead of joining a group that
        // the history no longer holds.
        step = null;
        refreshUnused();
    }

    private void localEdit() {
        // Undo and redo still pass this check, so they mark the tab modified and are broadcast
        // like typing.
        if (loading) return;
        modified = true;
        editTimer.restart();
        updateStatus();
    }

    private void afterLocalEdit() {
        CollabIntegration collab = collab();
        // The whole text is sent, not the change, and only when the tab has a file to name it by.
        if (collab != null && currentFile != null) collab.broadcastFileContent(currentFile, textPane.getText());
        refreshUnused();
        if (isJavaFile() && OptionsWindow.isAutoimport()) autoImport.resolveImports();
    }

    private boolean isJavaFile() {
        return currentFile != null && currentFile.getName().toLowerCase().endsWith(".java");
    }

    // ── Errors / warnings ─────────────────────────────────────────────────────

    public void showErrors(List<ErrorHighlighter.ErrorInfo> errors) {
        errorHighlighter.setErrors(errors);
        updateStatus();
        lineNumbers.repaint();
    }

    public void clearErrors() {
        errorHighlighter.setErrors(new ArrayList<>());
        updateStatus();
        lineNumbers.repaint();
    }

    /** Grey "unused" warnings from CodeScanner, for .java and .jvl files. */
    private void refreshUnused() {
        List<ErrorHighlighter.ErrorInfo> warnings = new ArrayList<>();
        // A tab without a file gets an empty name, so it never matches .java or .jvl and its
        // warnings are cleared.
        String n = currentFile == null ? "" : currentFile.getName().toLowerCase();
        if (n.endsWith(".java") || n.endsWith(".jvl")) {
            for (CodeScanner.UnusedWarning w : CodeScanner.findUnused(docText()))
                warnings.add(new ErrorHighlighter.ErrorInfo(w.line, w.message, false, "unused"));
        }
        errorHighlighter.setWarnings(warnings);
        updateStatus();
        lineNumbers.repaint();
    }

    // ── Undo / redo ───────────────────────────────────────────────────────────

    public void undo() {
        if (history.canUndo()) history.undo(); else log(VJLang.t("console.undo.none"));
    }

    public void redo() {
        if (history.canRedo()) history.redo(); else log(VJLang.t("console.redo.none"));
    }

    private void record(int offset, String text, boolean inserted) {
        // Empty text is skipped, so a replace with nothing selected adds only its insertion and a
        // no-op change adds no step.
        if (loading || replaying || text == null || text.isEmpty()) return;
        // The changes of one event (Replace All's remove + insert, a completion) are one step.
        if (step == null) {
            // All changes made while one event runs go into this group; the invokeLater below runs
            // only after that event and closes it. Replace All's remove and insert therefore undo
            // together.
            CompoundEdit c = step = new CompoundEdit();
            history.addEdit(c);
            // The identity check stops a late callback from clearing a newer group that began
            // after replaceText reset step.
            SwingUtilities.invokeLater(() -> { c.end(); if (step == c) step = null; });
        }
        // The new change goes into the open group, so one undo reverts every change of that event,
        // last first.
        step.addEdit(new TextEdit(offset, text, inserted));
    }

    /**
     * One text change, undone and redone by offset and text. Swing's own document edits replay
     * the element structure, which BracketMatcher's restyling has changed meanwhile.
     */
    private final class TextEdit extends AbstractUndoableEdit {
        private final int     offset;
        private final String  text;
        private final boolean inserted;

        TextEdit(int offset, String text, boolean inserted) {
            this.offset = offset; this.text = text; this.inserted = inserted;
        }
        @Override public void undo() { super.undo(); apply(!inserted); }
        @Override public void redo() { super.redo(); apply(inserted); }

        /**
         * Undoing an insertion removes text.length() characters at offset, and undoing a removal
         * inserts the text again; the caret ends after inserted text or at the offset.
         */
        private void apply(boolean insert) {
            // replaying keeps the filter from recording this change as a new step, which would
            // otherwise clear the redo list.
            replaying = true;
            try {
                Document doc = textPane.getDocument();
                if (insert) doc.insertString(offset, text, null);
                else        doc.remove(offset, text.length());
                textPane.setCaretPosition(insert ? offset + text.length() : offset);
            } catch (BadLocationException ex) {
                // If the text no longer matches the step, Swing's undo contract is to throw, both
                // for undo and for redo.
                throw new CannotUndoException();
            } finally {
                replaying = false;
            }
        }
    }

    // ── Keys ──────────────────────────────────────────────────────────────────

    private void onKey(KeyEvent e) {
        int code = e.getKeyCode();
        // While the popup is open, arrows, Enter, Tab and Escape drive it and are consumed; other
        // keys fall through to normal handling.
        if (completionPopup != null) {
            switch (code) {
                case KeyEvent.VK_UP:     moveCompletion(-1); e.consume(); return;
                case KeyEvent.VK_DOWN:   moveCompletion(1);  e.consume(); return;
                case KeyEvent.VK_ENTER:
                case KeyEvent.VK_TAB:    acceptCompletion(); e.consume(); return;
                case KeyEvent.VK_ESCAPE: hideCompletion();   e.consume(); return;
                default: break;
            }
        }
        // plain means no modifier at all, so Shift+Tab and Ctrl+Enter keep Swing's default
        // behaviour.
        boolean ctrl = e.isControlDown(), plain = e.getModifiersEx() == 0;
        if (ctrl && code == KeyEvent.VK_SPACE) { showCompletion(true); e.consume(); }
        else if (ctrl && code == KeyEvent.VK_Z) { if (e.isShiftDown()) redo(); else undo(); e.consume(); }
        else if (ctrl && code == KeyEvent.VK_Y) { redo(); e.consume(); }
        else if (plain && code == KeyEvent.VK_TAB) {
            // Tab inserts the configured number of spaces in place of the selection, never a tab
            // character.
            textPane.replaceSelection(" ".repeat(OptionsWindow.getTabSize()));
            e.consume();
        } else if (plain && code == KeyEvent.VK_ENTER && OptionsWindow.isAutoindent()) {
            // The new line copies the current line's leading whitespace up to the caret, so
            // pressing Enter on "    foo" starts the next line with four spaces.
            textPane.replaceSelection("\n" + indentAt(textPane.getSelectionStart()));
            e.consume();
        } else if (code == KeyEvent.VK_ESCAPE && findBar.isVisible()) {
            findBar.setVisible(false);
            e.consume();
        }
    }

    /** Leading whitespace of the line holding offset, up to offset. */
    private String indentAt(int offset) {
        String text = docText();
        // For offset 0, lastIndexOf with -1 returns -1, so start is 0; otherwise start is just
        // past the previous newline.
        int start = text.lastIndexOf('\n', offset - 1) + 1;
        int end = start;
        while (end < offset && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) end++;
        return text.substring(start, end);
    }

    // ── Completion (Ctrl+Space) ───────────────────────────────────────────────

    /** explicit: Ctrl+Space; otherwise a refresh after a caret move, which ends at an empty word. */
    private void showCompletion(boolean explicit) {
        // Any older popup is closed first, so at most one exists.
        hideCompletion();
        if (!OptionsWindow.isAutocomplete() || !textPane.isShowing()) return;
        int caret = textPane.getCaretPosition();
        String text = docText();
        int start = caret;
        while (start > 0 && isWordChar(text.charAt(start - 1))) start--;
        // A refresh with no word before the caret returns after the popup has already been hidden,
        // which is how moving off a word closes it.
        if (!explicit && start == caret) return;
        List<String> items = suggestions(text, text.substring(start, caret));
        // "obj.na" falls back to completing the part after the dot.
        if (items.isEmpty() && text.lastIndexOf('.', caret - 1) >= start) {
            start = text.lastIndexOf('.', caret - 1) + 1;
            items = suggestions(text, text.substring(start, caret));
        }
        if (items.isEmpty()) return;
        completionStart = start;
        completionList.setListData(items.toArray(new String[0]));
        // The list shows all items at once; its length is already capped by getMaxSuggestions.
        completionList.setVisibleRowCount(items.size());
        completionList.setSelectedIndex(0);
        try {
            // The popup opens just below the caret's line, converted to screen coordinates; a bad
            // offset just means no popup.
            Rectangle r = textPane.modelToView2D(caret).getBounds();
            Point p = new Point(r.x, r.y + r.height);
            SwingUtilities.convertPointToScreen(p, textPane);
            completionPopup = PopupFactory.getSharedInstance()
                .getPopup(textPane, new JScrollPane(completionList), p.x, p.y);
            completionPopup.show();
        } catch (BadLocationException ignored) {}
    }

    /** Names from CodeScanner.scan and the JVL keywords that start with prefix. */
    private static List<String> suggestions(String text, String prefix) {
        // LinkedHashSet removes duplicates and keeps scanned names ahead of keywords, in scan
        // order.
        Set<String> names = new LinkedHashSet<>();
        for (CodeScanner.Symbol s : CodeScanner.scan(text)) names.add(s.name);
        names.addAll(Arrays.asList(JVLPreprocessor.JVL_KEYWORDS));
        List<String> out = new ArrayList<>();
        int max = OptionsWindow.getMaxSuggestions();
        for (String n : names) {
            if (out.size() >= max) break;
            // Matching ignores case and requires a longer name, so for prefix "pr" a name "pr" is
            // skipped while "Print" is offered.
            if (n.length() > prefix.length() && n.regionMatches(true, 0, prefix, 0, prefix.length())) out.add(n);
        }
        return out;
    }

    private static boolean isWordChar(char c) {
        return Character.isJavaIdentifierPart(c) || c == '.' || c == '@';
    }

    private void moveCompletion(int delta) {
        int n = completionList.getModel().getSize();
        // floorMod wraps around both ends: with 5 items, Up on item 0 selects item 4. The list is
        // never empty while the popup is open.
        int i = Math.floorMod(completionList.getSelectedIndex() + delta, n);
        completionList.setSelectedIndex(i);
        completionList.ensureIndexIsVisible(i);
    }

    private void acceptCompletion() {
        String pick = completionList.getSelectedValue();
        int caret = textPane.getCaretPosition();
        hideCompletion();
        // completionStart past the caret means the caret is no longer after the word, so nothing
        // is replaced.
        if (pick == null || completionStart > caret) return;
        textPane.select(completionStart, caret);
        // Replacing the typed word with the pick is a single filter replace, so it is one undo
        // step and is broadcast like typing.
        textPane.replaceSelection(pick);
    }

    private void hideCompletion() {
        if (completionPopup == null) return;
        completionPopup.hide();
        completionPopup = null;
    }

    // ── Find / look ───────────────────────────────────────────────────────────

    public void showFindReplace() {
        findBar.activate();
    }

    public void applyEditorFont(Font font) {
        textPane.setFont(font);
        // Options ▸ Apply comes through here, so the line-number choice follows it too.
        lineNumbers.setVisible(OptionsWindow.isLineNumbers());
        revalidate();
        lineNumbers.repaint();
    }

    public void applyTheme() {
        boolean dark = MainFrame.isDark;
        Color bg = dark ? BG_DARK : BG_LIGHT;
        Color fg = dark ? FG_DARK : FG_LIGHT;
        textPane.setBackground(bg);
        textPane.setForeground(fg);
        textPane.setCaretColor(dark ? CARET : fg);
        scrollPane.getViewport().setBackground(bg);
        lineNumbers.applyTheme(dark);
        statusLabel.setBackground(dark ? new Color(24, 23, 22) : new Color(243, 234, 219));
        statusLabel.setForeground(dark ? new Color(150, 148, 144) : new Color(90, 88, 84));
        repaint();
    }

    private void updateStatus() {
        if (currentFile == null) { statusLabel.setText(VJLang.t("status.no.file")); return; }
        statusLabel.setText("  " + currentFile.getName() + (modified ? " *" : "")
            + "    " + errorHighlighter.getErrors().size() + VJLang.t("status.errors")
            + "    " + errorHighlighter.getWarnings().size() + VJLang.t("status.warnings"));
    }

    // ── Collaboration ─────────────────────────────────────────────────────────

    private CollabIntegration collab() {
        // With no MainFrame, as in tests, there is never a collaboration.
        return mainFrame != null ? mainFrame.getCollab() : null;
    }

    private void broadcastCaret(int offset) {
        CollabIntegration collab = collab();
        if (collab == null || currentFile == null) return;
        Element line = textPane.getDocument().getDefaultRootElement();
        // Children of the default root element are lines, so idx is the 0-based line of offset.
        int idx = line.getElementIndex(offset);
        // Line and column are sent 1-based: offset 10 on a line that starts at offset 7 gives
        // column 4.
        collab.broadcastCursor(currentFile, offset, idx + 1, offset - line.getElement(idx).getStartOffset() + 1);
    }

    /** Carets of the peers on this file, each in its user's colour with the name beside it. */
    private void paintRemoteCarets(Graphics2D g) {
        CollabIntegration collab = collab();
        if (collab == null || !collab.isActive() || currentFile == null) return;
        String rel = collab.relativizePublic(currentFile);
        // Peers are matched by project-relative path, so a file without one shows no remote
        // carets.
        if (rel == null) return;
        g.setFont(new Font("Arial", Font.BOLD, 10));
        for (RemoteUser u : collab.remoteUsersOnFile(rel)) {
            int off = u.caretOffset;
            // A peer's offset can lie outside this text while the two copies differ, so such
            // carets are skipped.
            if (off < 0 || off > textPane.getDocument().getLength()) continue;
            try {
                Rectangle r = textPane.modelToView2D(off).getBounds();
                g.setColor(u.color);
                g.fillRect(r.x, r.y, 2, r.height);
                int w = g.getFontMetrics().stringWidth(u.name) + 6;
                // The name tag sits in the 11 pixels above the caret's line, 6 pixels wider than
                // the name, in the peer's colour.
                g.fillRect(r.x + 2, r.y - 11, w, 11);
                g.setColor(Color.WHITE);
                g.drawString(u.name, r.x + 5, r.y - 2);
            } catch (BadLocationException ignored) {}
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private String docText() {
        try {
            return textPane.getDocument().getText(0, textPane.getDocument().getLength());
        } catch (BadLocationException e) {
            // Only reachable if the length changed between the two calls; callers then see empty
            // text.
            return "";
        }
    }

    /** 1-based line of a document offset. */
    private int lineOf(int offset) {
        return textPane.getDocument().getDefaultRootElement().getElementIndex(Math.max(0, offset)) + 1;
    }

    private void log(String msg) {
        if (mainFrame != null && mainFrame.getConsole() != null) mainFrame.getConsole().logInfo(msg);
    }

    private void logError(String msg) {
        if (mainFrame != null && mainFrame.getConsole() != null) mainFrame.getConsole().logError(0, msg);
    }
}
