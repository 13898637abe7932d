/*
 * Paints a line-number gutter beside a text pane, drawing each document line's number at the
 * height where the pane renders that line. The caret's line gets a tinted band and a bold amber
 * number, and other numbers fade with distance from it. Lines the optional ErrorHighlighter
 * reports get a red or amber dot. A caret listener recomputes currentLine and repaints, and
 * document inserts and removals trigger a repaint. paintComponent calls getYForLine for each line,
 * and each call re-reads and splits the whole document.
 */
package editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import ui.MainFrame;

/**
 * Line number gutter.
 * - Current line highlight: amber tonal wash, bold amber number
 * - Other line numbers dim with distance from the active line
 * - Error markers: red dot; warning markers: amber dot
 * - Thin right-edge separator
 */
public class LineNumberPanel extends JPanel {

    /* ── Palette ── */
    private static final Color BG_GUTTER      = new Color(26,  25,  24);
    private static final Color BG_GUTTER_LIGHT= new Color(245, 239, 228);
    private static final Color FG_NUM_DIM     = new Color(75,  73,  70);
    private static final Color FG_NUM_ACTIVE  = new Color(245, 185, 95);
    private static final Color FG_NUM_NORMAL  = new Color(97,  96,  93);
    private static final Color CURRENT_LINE_BG= new Color(245, 185, 95, 18); // gold tonal wash
    private static final Color ERROR_DOT      = new Color(239, 68,  68);
    private static final Color WARN_DOT       = new Color(245, 158, 11);

    private final JTextPane textPane;
    private ErrorHighlighter errorHighlighter;
    /**
     * One-based line of the caret, counted by updateCurrentLine.
     */
    private int currentLine = 1;

    public LineNumberPanel(JTextPane textPane) {
        this.textPane = textPane;
        // Fixed width of 52 pixels, with the height left to the layout.
        setPreferredSize(new Dimension(52, 0));
        setBackground(BG_GUTTER);
        setOpaque(true);

        // Caret tracking → repaint to update current line highlight
        textPane.addCaretListener(e -> {
            updateCurrentLine();
            repaint();
        });
        textPane.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { repaint(); }
            public void removeUpdate(DocumentEvent e) { repaint(); }
            // Attribute-only changes do not move lines, so they cause no repaint.
            public void changedUpdate(DocumentEvent e) {}
        });
    }

    /**
     * May stay null, and paintComponent then draws no markers.
     */
    public void setErrorHighlighter(ErrorHighlighter eh) {
        this.errorHighlighter = eh;
    }

    /**
     * paintComponent resets the background from MainFrame.isDark on every paint, so this colour
     * lasts only until the next paint.
     */
    public void applyTheme(boolean dark) {
        setBackground(dark ? BG_GUTTER : BG_GUTTER_LIGHT);
        repaint();
    }

    private void updateCurrentLine() {
        try {
            int pos  = textPane.getCaretPosition();
            String t = textPane.getDocument().getText(0, pos);
            currentLine = 1;
            for (char c : t.toCharArray()) if (c == '\n') currentLine++;
        } catch (BadLocationException e) { /* ignore */ }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        boolean dark = MainFrame.isDark;
        Color bgColor = dark ? BG_GUTTER : BG_GUTTER_LIGHT;
        setBackground(bgColor);

        // Right edge separator
        g2.setColor(dark ? new Color(48, 47, 45) : new Color(214, 213, 211));
        g2.fillRect(getWidth() - 1, 0, 1, getHeight());

        // Very subtle left→right gradient inside gutter
        GradientPaint leftGlow = new GradientPaint(0, 0, new Color(245, 185, 95, 8),
                                                   getWidth(), 0, new Color(0, 0, 0, 0));
        g2.setPaint(leftGlow);
        g2.fillRect(0, 0, getWidth(), getHeight());

        Font baseFont = textPane.getFont();
        // Numbers are two points smaller than the editor font, with a minimum of 9: size 14 gives
        // 12, and size 10 gives 9.
        Font numFont  = new Font(baseFont.getFamily(), Font.PLAIN,
                                 Math.max(9, baseFont.getSize() - 2));
        g2.setFont(numFont);
        FontMetrics fm = g2.getFontMetrics();

        // Error/warning line sets from the error highlighter
        Set<Integer> errorLines = new HashSet<>();
        Set<Integer> warnLines  = new HashSet<>();
        // Lines are grouped by whether the marker is an error. The else-if below gives an error
        // dot priority when a line has both kinds.
        if (errorHighlighter != null)
            for (ErrorHighlighter.ErrorInfo m : errorHighlighter.getAllMarkers())
                (m.isError ? errorLines : warnLines).add(m.line);

        try {
            String fullText = textPane.getDocument().getText(0, textPane.getDocument().getLength());
            // The -1 limit keeps trailing empty strings, so "a\n" yields two lines and the empty
            // last line still gets a number, matching the newline count in updateCurrentLine.
            String[] lines  = fullText.split("\n", -1);

            for (int i = 0; i < lines.length; i++) {
                int lineNum = i + 1;
                int y = getYForLine(lineNum);
                // y is the text baseline. Lines that getYForLine could not place (-1) or that fall
                // below the panel are skipped.
                if (y < 0 || y > getHeight() + fm.getHeight()) continue;

                // ── Current line highlight ──
                if (lineNum == currentLine) {
                    g2.setColor(CURRENT_LINE_BG);
                    // The band starts one pixel above the ascent and spans the font height plus
                    // two pixels.
                    g2.fillRoundRect(2, y - fm.getAscent() - 1, getWidth() - 4, fm.getHeight() + 2, 4, 4);
                }

                // ── Error / warning marker dot ──
                if (errorLines.contains(lineNum)) {
                    g2.setColor(ERROR_DOT);
                    // Centres a 6-pixel dot on the line: the top of the text, plus half the font
                    // height, minus the radius.
                    g2.fillOval(3, y - fm.getAscent() + fm.getHeight() / 2 - 3, 6, 6);
                } else if (warnLines.contains(lineNum)) {
                    g2.setColor(WARN_DOT);
                    g2.fillOval(3, y - fm.getAscent() + fm.getHeight() / 2 - 3, 6, 6);
                }

                // ── Line number text ──
                String num = String.valueOf(lineNum);
                // Numbers are right-aligned with a 10-pixel margin to the separator.
                int x = getWidth() - fm.stringWidth(num) - 10;

                if (lineNum == currentLine) {
                    g2.setColor(FG_NUM_ACTIVE);
                    g2.setFont(numFont.deriveFont(Font.BOLD));
                } else {
                    // Dim numbers based on distance from active line
                    int dist = Math.abs(lineNum - currentLine);
                    // Alpha drops by 4 per line of distance with a floor of 60: a distance of 10
                    // gives 120, and a distance of 25 or more gives 60.
                    int alpha = Math.max(60, 160 - dist * 4);
                    g2.setColor(new Color(FG_NUM_NORMAL.getRed(), FG_NUM_NORMAL.getGreen(),
                                          FG_NUM_NORMAL.getBlue(), alpha));
                    g2.setFont(numFont);
                }
                g2.drawString(num, x, y);
            }
        } catch (BadLocationException e) { /* ignore */ }
    }

    private int getYForLine(int lineNum) {
        try {
            String text  = textPane.getDocument().getText(0, textPane.getDocument().getLength());
            String[] lines = text.split("\n", -1);
            if (lineNum > lines.length) return -1;
            int offset = 0;
            for (int i = 0; i < lineNum - 1; i++) offset += lines[i].length() + 1;
            // Clamping keeps the offset inside the document in case the sum runs past its length.
            offset = Math.min(offset, textPane.getDocument().getLength());
            Rectangle r = textPane.modelToView2D(offset).getBounds();
            // account for scroll
            JScrollPane sp = (JScrollPane) SwingUtilities.getAncestorOfClass(
                JScrollPane.class, textPane);
            // Subtracting the viewport's scroll position turns pane coordinates into positions
            // relative to the visible top of the scroll pane.
            int scrollY = sp != null ? sp.getViewport().getViewPosition().y : 0;
            return r.y + r.height - 2 - scrollY;
        } catch (Exception ignored) {}
        return -1;
    }
}
