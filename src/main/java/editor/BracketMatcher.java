/*
 * Highlights the bracket beside the caret and its partner by giving both characters a background
 * colour in the pane's styled document. When the caret moves, the caller runs
 * highlightMatchingBracket, which defers doHighlight to the event queue. doHighlight first resets
 * the pair it painted last time, then picks a bracket next to the caret, finds its partner with
 * findMatch and paints both with highlightPair. The offsets and document Positions of the painted
 * pair are kept as fields, so each pass can undo the one before.
 */
package editor;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class BracketMatcher {

    private JTextPane textPane;

    // Position tagged by us last — remembered so we can clear exactly those two
    private int lastPos1 = -1;
    private int lastPos2 = -1;
    /**
     * These Positions move with inserts and removals, so they still point at the painted
     * characters after text before them changes; clearPreviousHighlight reads its offsets from
     * them.
     */
    private Position lastMark1;
    private Position lastMark2;

    private boolean isOpenBracket(char c) {
        return c=='(' || c=='[' || c=='{' || c=='<';
    }
    private boolean isCloseBracket(char c) {
        return c==')' || c==']' || c=='}' || c=='>';
    }
    /**
     * Returns the char 0 for anything that is not an opening bracket; findMatch only calls it with
     * a character isOpenBracket accepted.
     */
    private char getMatchingClose(char open) {
        switch (open) { case '(': return ')'; case '[': return ']';
            case '{': return '}'; case '<': return '>'; }
        return 0;
    }
    private char getMatchingOpen(char close) {
        switch (close) { case ')': return '('; case ']': return '[';
            case '}': return '{'; case '>': return '<'; }
        return 0;
    }

    public BracketMatcher(JTextPane textPane) {
        this.textPane = textPane;
    }

    // Call this after every caret movement
    public void highlightMatchingBracket() {
        // The pass runs later on the event thread, so it reads the caret position and text as they
        // are when it runs, not when this was called.
        SwingUtilities.invokeLater(this::doHighlight);
    }

    /**
     * Any BadLocationException from reading or restyling the document is printed, and the pass
     * ends with whatever has been cleared or painted so far.
     */
    private void doHighlight() {
        StyledDocument doc = textPane.getStyledDocument();
        try {
            // ── 1. Always clear our own previous highlight first ──
            clearPreviousHighlight(doc);

            int caretPos = textPane.getCaretPosition();
            int docLen   = doc.getLength();
            // An out-of-range caret ends the pass after clearing, so no pair stays painted.
            if (caretPos < 0 || caretPos > docLen) return;

            String text = doc.getText(0, docLen);
            
            // Check both sides: char right after caret and char right before
            char charAtCaret  = 0;
            char charAtBefore = 0;
            int  posAtCaret   = -1;
            int  posAtBefore  = -1;

            if (caretPos < docLen) {
                charAtCaret = text.charAt(caretPos);
                posAtCaret  = caretPos;
            }
            if (caretPos > 0) {
                charAtBefore = text.charAt(caretPos - 1);
                posAtBefore  = caretPos - 1;
            }

            // Pick whichever is a bracket
            char  targetChar;
            int   targetPos;
            
            // An opening bracket after the caret wins over a closing bracket before it: with
            // "a)(b" and the caret at 2, the '(' at 2 is matched forward, not the ')' at 1.
            if (isOpenBracket(charAtCaret)) {
                targetChar = charAtCaret;
                targetPos  = posAtCaret;
            } else if (isCloseBracket(charAtBefore)) {
                targetChar = charAtBefore;
                targetPos  = posAtBefore;
            } else {
                return; // Neither side has a bracket — nothing to do
            }

            // The whole text is searched, so the partner may be on any line; an unbalanced bracket
            // gives -1 and nothing is painted.
            int matchPos = findMatch(text, targetPos, targetChar);
            if (matchPos < 0) return; // No match found — leave nothing highlighted

            highlightPair(doc, targetPos, matchPos);
            lastPos1 = targetPos;
            lastPos2 = matchPos;
            // The Positions are created only after painting succeeds, so a failed pass leaves no
            // marks to clear.
            lastMark1 = doc.createPosition(targetPos);
            lastMark2 = doc.createPosition(matchPos);

        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the pane's own background on the two characters rather than removing the attribute, so
     * they match the editor colour. The fields are reset to -1 and null even when nothing was
     * painted, so calling this twice is harmless.
     */
    private void clearPreviousHighlight(StyledDocument doc) throws BadLocationException {
        // Restore original editor bg
        Color bg = textPane.getBackground();
        MutableAttributeSet clear = new SimpleAttributeSet();
        StyleConstants.setBackground(clear, bg);

        // Stored positions follow edits through document marks, so the painted characters are
        // cleared even after text before them changed. The length check only keeps a shrunk
        // document from throwing.
        if (lastMark1 != null) lastPos1 = lastMark1.getOffset();
        if (lastMark2 != null) lastPos2 = lastMark2.getOffset();
        // A mark can end up at or past the end after text is deleted, so only offsets inside the
        // document are restyled.
        if (lastPos1 >= 0 && lastPos1 < doc.getLength())
            doc.setCharacterAttributes(lastPos1, 1, clear, false);
        if (lastPos2 >= 0 && lastPos2 < doc.getLength())
            doc.setCharacterAttributes(lastPos2, 1, clear, false);

        lastPos1 = -1;
        lastPos2 = -1;
        lastMark1 = null;
        lastMark2 = null;
    }

    private void highlightPair(StyledDocument doc, int pos1, int pos2) throws BadLocationException {
        // Very subtle background — just a faint warm tint
        MutableAttributeSet style = new SimpleAttributeSet();
        StyleConstants.setBackground(style, new Color(80, 80, 60));

        // Passing false merges the background into each character's existing attributes, so the
        // colours and fonts of the two characters stay as they were.
        doc.setCharacterAttributes(pos1, 1, style, false);
        doc.setCharacterAttributes(pos2, 1, style, false);
    }

    private int findMatch(String text, int startPos, char startChar) {
        char target, current;
        boolean forward;

        if (isOpenBracket(startChar)) {
            target = startChar;
            current = getMatchingClose(startChar);
            forward = true;
        } else {
            target = getMatchingOpen(startChar);
            current = startChar;
            forward = false;
        }

        // The search starts on the bracket itself, so the first step always raises depth to 1. For
        // "a(b)c" from 1: '(' at 1 gives depth 1, ')' at 3 gives 0 and returns 3.
        int depth = 0;

        // Only the same kind of bracket is counted; other bracket kinds in between do not change
        // depth.
        if (forward) {
            for (int i = startPos; i < text.length(); i++) {
                if (text.charAt(i) == target) depth++;
                else if (text.charAt(i) == current) {
                    depth--;
                    if (depth == 0) return i;
                }
            }
        } else {
            // Going backward, the closing bracket raises depth and the opening one lowers it. For
            // "a(b)c" from 3: ')' gives 1, '(' at 1 gives 0 and returns 1.
            for (int i = startPos; i >= 0; i--) {
                if (text.charAt(i) == current) depth++;
                else if (text.charAt(i) == target) {
                    depth--;
                    if (depth == 0) return i;
                }
            }
        }

        return -1;
    }
}
