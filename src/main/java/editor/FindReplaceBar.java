/*
 * Shows a Swing bar that searches the text pane's document for the find field's text, either
 * literally or as a regex, with or without case, and highlights every hit. findAll rebuilds the
 * shared match list and highlights and makes the first hit current. navigateNext and navigatePrev
 * move currentMatch and repaint all highlights. The replace actions edit the document and then
 * call findAll again, because stored offsets go stale once the text changes. Only findAll refills
 * matches. It runs on activate, on every find-field edit, on option toggles and after each
 * replacement.
 */
package editor;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import ui.MainFrame;
import ui.VJLang;

/**
 * Find & Replace bar.
 */
public class FindReplaceBar extends JPanel {

    private JTextPane    textPane;
    private JTextField   findField;
    private JTextField   replaceField;
    private JLabel       statusLabel;
    private JCheckBox    caseCheck;
    private JCheckBox    regexCheck;

    /**
     * Each entry is {start, end} from Matcher, with end exclusive, as offsets into the document
     * text at the time of the last findAll.
     */
    private List<int[]>  matches     = new ArrayList<>();
    /**
     * Index into matches of the hit drawn with currentPainter, or -1 when there are no matches.
     */
    private int          currentMatch = -1;

    // Highlight painters
    private Highlighter.HighlightPainter matchPainter;
    /**
     * Both painters are kept as fields so clearHighlights can recognise this bar's highlights by
     * reference and leave other highlights alone.
     */
    private Highlighter.HighlightPainter currentPainter;

    public FindReplaceBar(JTextPane textPane) {
        this.textPane = textPane;
        matchPainter   = new DefaultHighlighter.DefaultHighlightPainter(new Color(91,102,52));
        currentPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(187,151,38));
        setupUI();
    }

    /**
     * Colours are read from MainFrame.isDark once, here, since setupUI is only called from the
     * constructor.
     */
    private void setupUI() {
        setLayout(new FlowLayout(FlowLayout.LEFT, 6, 4));
        boolean dark = MainFrame.isDark;
        Color bg     = dark ? new Color(55,55,55)  : new Color(235,235,235);
        Color fg     = dark ? new Color(187,187,187): new Color(0,0,0);
        Color fieldBg= dark ? new Color(43,43,43)  : Color.WHITE;

        setBackground(bg);
        setBorder(BorderFactory.createMatteBorder(1,0,0,0,
                dark ? new Color(80,80,80) : new Color(180,180,180)));

        // Find field
        JLabel findLbl = new JLabel(VJLang.t("fr.find")); findLbl.setForeground(fg);
        findField = new JTextField(20);
        findField.setBackground(fieldBg); findField.setForeground(fg);
        findField.setCaretColor(fg);

        // Replace field
        JLabel replaceLbl = new JLabel(VJLang.t("fr.replace")); replaceLbl.setForeground(fg);
        replaceField = new JTextField(16);
        replaceField.setBackground(fieldBg); replaceField.setForeground(fg);
        replaceField.setCaretColor(fg);

        // Options
        caseCheck  = new JCheckBox(VJLang.t("fr.case")); caseCheck.setBackground(bg); caseCheck.setForeground(fg);
        regexCheck = new JCheckBox(VJLang.t("fr.regex")); regexCheck.setBackground(bg); regexCheck.setForeground(fg);

        // Buttons
        JButton prevBtn    = new JButton("▲");
        JButton nextBtn    = new JButton("▼");
        JButton replaceBtn = new JButton(VJLang.t("fr.replace.btn"));
        JButton replaceAllBtn = new JButton(VJLang.t("fr.all"));
        JButton closeBtn   = new JButton("✕");

        styleButton(prevBtn, bg, fg);
        styleButton(nextBtn, bg, fg);
        styleButton(replaceBtn, bg, fg);
        styleButton(replaceAllBtn, bg, fg);
        styleButton(closeBtn, bg, new Color(200,80,80));

        // Status
        statusLabel = new JLabel("  ");
        statusLabel.setForeground(new Color(100,160,100));
        statusLabel.setFont(new Font("Arial", Font.PLAIN, 12));

        // Listeners
        findField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e)  { findAll(); }
            public void removeUpdate(DocumentEvent e)  { findAll(); }
            public void changedUpdate(DocumentEvent e) { findAll(); }
        });

        findField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Enter advances to the next hit. Escape only hides the bar and leaves the
                // highlights, while the close button also clears them.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) navigateNext();
                else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) setVisible(false);
            }
        });

        caseCheck.addActionListener(e -> findAll());
        regexCheck.addActionListener(e -> findAll());

        prevBtn.addActionListener(e -> navigatePrev());
        nextBtn.addActionListener(e -> navigateNext());
        replaceBtn.addActionListener(e -> replaceCurrent());
        replaceAllBtn.addActionListener(e -> replaceAll());
        // Highlights are cleared before hiding so none stay painted in the pane after the bar
        // closes.
        closeBtn.addActionListener(e -> { clearHighlights(); setVisible(false); });

        add(findLbl);
        add(findField);
        add(prevBtn);
        add(nextBtn);
        add(replaceLbl);
        add(replaceField);
        add(replaceBtn);
        add(replaceAllBtn);
        add(caseCheck);
        add(regexCheck);
        add(statusLabel);
        add(Box.createHorizontalGlue());
        add(closeBtn);
    }

    private void styleButton(JButton btn, Color bg, Color fg) {
        btn.setBackground(bg); btn.setForeground(fg);
        btn.setFocusPainted(false); btn.setBorderPainted(false);
        btn.setFont(new Font("Arial", Font.PLAIN, 12));
    }

    /**
     * selectAll lets typing replace the previous query, and findAll refreshes the hits against the
     * current text.
     */
    public void activate() {
        setVisible(true);
        findField.requestFocus();
        findField.selectAll();
        findAll();
    }

    /**
     * Resets the state first, so an empty query leaves no matches, currentMatch at -1 and a blank
     * status. Outside regex mode the query is quoted, so "a.b" matches only those three literal
     * characters. CASE_INSENSITIVE is used when the case box is unchecked. Any exception, such as
     * an invalid regex, shows the invalid message and returns before updateStatus so that message
     * is not overwritten.
     */
    private void findAll() {
        clearHighlights();
        matches.clear();
        currentMatch = -1;
        String query = findField.getText();
        if (query.isEmpty()) { updateStatus(); return; }
        try {
            String text = textPane.getDocument().getText(0, textPane.getDocument().getLength());
            Pattern p;
            if (regexCheck.isSelected()) {
                p = Pattern.compile(query, caseCheck.isSelected() ? 0 : Pattern.CASE_INSENSITIVE);
            } else {
                p = Pattern.compile(Pattern.quote(query),
                    caseCheck.isSelected() ? 0 : Pattern.CASE_INSENSITIVE);
            }
            Matcher m = p.matcher(text);
            Highlighter hl = textPane.getHighlighter();
            while (m.find()) {
                matches.add(new int[]{m.start(), m.end()});
                hl.addHighlight(m.start(), m.end(), matchPainter);
            }
            // The first hit becomes current, which also moves the caret and scrolls to it.
            if (!matches.isEmpty()) { currentMatch = 0; highlightCurrent(); }
        } catch (Exception ex) {
            statusLabel.setForeground(new Color(200,80,80));
            statusLabel.setText(VJLang.t("fr.invalid"));
            return;
        }
        updateStatus();
    }

    /**
     * Adds the current painter on top of the plain match highlight already there, then moves the
     * caret to the hit's start and scrolls it into view. An index outside the list returns
     * silently.
     */
    private void highlightCurrent() throws BadLocationException {
        if (currentMatch < 0 || currentMatch >= matches.size()) return;
        int[] m = matches.get(currentMatch);
        Highlighter hl = textPane.getHighlighter();
        hl.addHighlight(m[0], m[1], currentPainter);
        textPane.setCaretPosition(m[0]);
        textPane.scrollRectToVisible(textPane.modelToView(m[0]));
    }

    private void navigateNext() {
        if (matches.isEmpty()) return;
        // Wraps to the start: with 3 matches, index 2 becomes (2+1)%3 = 0.
        currentMatch = (currentMatch + 1) % matches.size();
        // All highlights are removed and redrawn, since clearHighlights drops both kinds and the
        // old current highlight must go.
        clearHighlights();
        Highlighter hl = textPane.getHighlighter();
        try {
            // Re-paint all
            for (int[] m : matches) hl.addHighlight(m[0], m[1], matchPainter);
            highlightCurrent();
        } catch (BadLocationException ex) { ex.printStackTrace(); }
        updateStatus();
    }

    private void navigatePrev() {
        if (matches.isEmpty()) return;
        // Adding size keeps the value non-negative: with index 0 and 3 matches, (0-1+3)%3 = 2.
        currentMatch = (currentMatch - 1 + matches.size()) % matches.size();
        clearHighlights();
        Highlighter hl = textPane.getHighlighter();
        try {
            for (int[] m : matches) hl.addHighlight(m[0], m[1], matchPainter);
            highlightCurrent();
        } catch (BadLocationException ex) { ex.printStackTrace(); }
        updateStatus();
    }

    /**
     * The span m is captured before findAll resets the list. After the check, its offsets are used
     * to replace the text with the replace field's text as typed, even in regex mode, so no group
     * references are expanded. The final findAll recomputes the offsets that shifted and makes the
     * first hit current again.
     */
    private void replaceCurrent() {
        if (currentMatch < 0 || currentMatch >= matches.size()) return;
        try {
            int[] m = matches.get(currentMatch);
            // The text may have been edited since the last search, so the span is replaced only if
            // a fresh search still finds it.
            findAll();
            if (matches.stream().noneMatch(n -> n[0] == m[0] && n[1] == m[1])) return;
            textPane.getDocument().remove(m[0], m[1] - m[0]);
            // Null attributes insert plain text with no extra style.
            textPane.getDocument().insertString(m[0], replaceField.getText(), null);
            findAll();
        } catch (BadLocationException ex) { ex.printStackTrace(); }
    }

    /**
     * Searches with the same pattern rules as findAll, rewrites the whole text at once, then
     * searches again. An empty query does nothing.
     */
    private void replaceAll() {
        try {
            String text = textPane.getDocument().getText(0, textPane.getDocument().getLength());
            String query = findField.getText();
            if (query.isEmpty()) return;
            Pattern p = regexCheck.isSelected()
                ? Pattern.compile(query, caseCheck.isSelected() ? 0 : Pattern.CASE_INSENSITIVE)
                : Pattern.compile(Pattern.quote(query),
                    caseCheck.isSelected() ? 0 : Pattern.CASE_INSENSITIVE);
            // quoteReplacement makes "$" and "\" in the replacement literal, so "$1" is inserted
            // as typed rather than as a group.
            String result = p.matcher(text).replaceAll(
                Matcher.quoteReplacement(replaceField.getText()));
            // The caret is clamped to the new length, since setCaretPosition rejects positions
            // past the end: a caret at 50 with a 40-character result goes to 40.
            int savedCaret = Math.min(textPane.getCaretPosition(), result.length());
            textPane.setText(result);
            textPane.setCaretPosition(savedCaret);
            findAll();
        } catch (BadLocationException ex) { ex.printStackTrace(); }
    }

    /** Removes only this bar's match highlights; error marks and the selection stay. */
    private void clearHighlights() {
        // Highlights are matched by painter reference, not colour, so another highlight with the
        // same colour is kept.
        Highlighter hl = textPane.getHighlighter();
        for (Highlighter.Highlight h : hl.getHighlights())
            if (h.getPainter() == matchPainter || h.getPainter() == currentPainter) hl.removeHighlight(h);
    }

    /**
     * Resets to green first, because the invalid and no-results states leave the label red.
     */
    private void updateStatus() {
        statusLabel.setForeground(new Color(100,160,100));
        if (matches.isEmpty() && !findField.getText().isEmpty()) {
            statusLabel.setForeground(new Color(200,80,80));
            statusLabel.setText(VJLang.t("fr.no.results"));
        } else if (!matches.isEmpty()) {
            // currentMatch is zero-based, so index 1 of 5 hits shows "2 / 5".
            statusLabel.setText((currentMatch+1) + " / " + matches.size());
        } else {
            statusLabel.setText("  ");
        }
    }
}
