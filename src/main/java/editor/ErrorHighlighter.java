/*
 * Draws zigzag underlines in a text pane under the lines named by two marker lists, one of errors
 * and one of warnings. Callers replace or extend a list through the setters, and each change
 * queues applyHighlights on the event thread. That method removes the underlines it added before,
 * splits the current text at newlines and, for each marker, has paintLine turn the 1-based line
 * number into character offsets. It then adds a highlight whose WavyUnderlinePainter draws the
 * zigzag in the marker's colour. Errors are painted before warnings, and getMarkerAtLine checks
 * the errors first, so an error wins over a warning on the same line.
 */
package editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * ErrorHighlighter — draws wavy underlines under error AND warning lines.
 *
 * ERRORS   → red wavy underline  (ERROR_COLOR)
 * WARNINGS → amber wavy underline (WARNING_COLOR), or gray (UNUSED_COLOR) for kind "unused"
 */
public class ErrorHighlighter {

    private JTextPane           textPane;
    /**
     * Both lists are replaced by copies in the setters, but getErrors and getWarnings hand out
     * these live lists, and clear and addWarnings change them in place.
     */
    private List<ErrorInfo>     errors   = new ArrayList<>();
    private List<ErrorInfo>     warnings = new ArrayList<>();

    // ── Colors ────────────────────────────────────────────────────────────────
    public static final Color ERROR_COLOR   = new Color(0xFF5078);  // red-pink
    public static final Color WARNING_COLOR = new Color(0xFFB400);  // amber
    public static final Color UNUSED_COLOR  = new Color(0x979695);  // soft gray — used for unused code

    public ErrorHighlighter(JTextPane textPane) {
        this.textPane = textPane;
    }

    // ── Errors ────────────────────────────────────────────────────────────────
    public void setErrors(List<ErrorInfo> newErrors) {
        this.errors = new ArrayList<>(newErrors);
        // Repainting is deferred, so several setter calls made together each queue a full repaint
        // from the lists as they are when it runs.
        SwingUtilities.invokeLater(this::applyHighlights);
    }

    // ── Warnings ──────────────────────────────────────────────────────────────
    public void setWarnings(List<ErrorInfo> newWarnings) {
        this.warnings = new ArrayList<>(newWarnings);
        SwingUtilities.invokeLater(this::applyHighlights);
    }

    /**
     * Appends to the current warnings instead of replacing them; the next setWarnings call drops
     * these added entries as well.
     */
    public void addWarnings(List<ErrorInfo> extra) {
        this.warnings.addAll(extra);
        SwingUtilities.invokeLater(this::applyHighlights);
    }

    public List<ErrorInfo> getErrors()       { return errors; }
    public List<ErrorInfo> getWarnings()     { return warnings; }
    public List<ErrorInfo> getAllMarkers()   {
        List<ErrorInfo> all = new ArrayList<>(errors);
        all.addAll(warnings);
        return all;
    }

    public void clear() {
        errors.clear();
        warnings.clear();
        SwingUtilities.invokeLater(this::applyHighlights);
    }

    // ── Highlight engine ──────────────────────────────────────────────────────
    private void applyHighlights() {
        Highlighter hl = textPane.getHighlighter();
        // Removes only the wavy underlines added here (find matches and the selection stay), then
        // repaints the full set from both lists.
        for (Highlighter.Highlight h : hl.getHighlights())
            if (h.getPainter() instanceof WavyUnderlinePainter) hl.removeHighlight(h);

        try {
            // Each pass reads the document text as it is now, so markers point at the line numbers
            // of the current text and not the text they were found in.
            String text  = textPane.getDocument().getText(0, textPane.getDocument().getLength());
            String[] lines = text.split("\n", -1);

            for (ErrorInfo e : errors) {
                paintLine(hl, text, lines, e.line, ERROR_COLOR);
            }
            for (ErrorInfo w : warnings) {
                // Only the kind "unused" gets gray; any other warning kind, including null-safe
                // defaults like "warning", gets amber.
                Color c = w.kind.equals("unused") ? UNUSED_COLOR : WARNING_COLOR;
                paintLine(hl, text, lines, w.line, c);
            }
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    private void paintLine(Highlighter hl, String text, String[] lines,
                           int lineNum, Color color) throws BadLocationException {
        int idx = lineNum - 1;
        // Line numbers below 1 or past the last line are ignored silently, so stale markers after
        // text is deleted just draw nothing.
        if (idx < 0 || idx >= lines.length) return;

        int lineStart = 0;
        for (int i = 0; i < idx; i++) lineStart += lines[i].length() + 1;
        int lineEnd = lineStart + lines[idx].length();

        // Skip leading whitespace
        int trimStart = lineStart;
        while (trimStart < lineEnd && Character.isWhitespace(text.charAt(trimStart))) {
            trimStart++;
        }
        // Blank or whitespace-only lines get no underline.
        if (trimStart >= lineEnd) return;

        hl.addHighlight(trimStart, lineEnd, new WavyUnderlinePainter(color));
    }

    /** Returns the ErrorInfo for a given 1-based line number, or null. */
    public ErrorInfo getMarkerAtLine(int line) {
        for (ErrorInfo e : errors)   if (e.line == line) return e;
        for (ErrorInfo w : warnings) if (w.line == line) return w;
        return null;
    }

    // ── Data containers ───────────────────────────────────────────────────────
    public static class ErrorInfo {
        public final int     line;
        public final String  message;
        /** true = error, false = warning */
        public final boolean isError;
        /** "error", "warning", "unused" etc. */
        public final String  kind;

        public ErrorInfo(int line, String message, boolean isError) {
            // Without an explicit kind, the kind is "error" or "warning" depending on isError.
            this(line, message, isError, isError ? "error" : "warning");
        }
        public ErrorInfo(int line, String message, boolean isError, String kind) {
            this.line    = line;
            this.message = message;
            this.isError = isError;
            this.kind    = kind;
        }
    }

    // ── Wavy underline painter ────────────────────────────────────────────────
    public static class WavyUnderlinePainter implements Highlighter.HighlightPainter {
        private final Color color;

        WavyUnderlinePainter(Color color) { this.color = color; }

        @Override
        public void paint(Graphics g, int startOffset, int endOffset, Shape bounds, JTextComponent c) {
            try {
                // Drawing happens on a copy of the Graphics, so the colour, stroke and
                // antialiasing set here do not leak into the rest of the pane's painting.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(color);
                g2.setStroke(new BasicStroke(1.5f));

                Rectangle r0 = c.modelToView(startOffset);
                Rectangle r1 = c.modelToView(endOffset);
                if (r0 == null || r1 == null) { g2.dispose(); return; }

                // The zigzag sits 2 pixels above the bottom of the start character's box and spans
                // from the start's x to the end's x at that height.
                int y    = r0.y + r0.height - 2;
                int x    = r0.x;
                int x1   = r1.x;
                int amp  = 2;
                int period = 4;

                // Each step draws up to the midpoint and back down. From x 10 to 20 with period 4:
                // 10→12→14, 14→16→18, then a short final step 18→19→20.
                while (x < x1) {
                    int nx = Math.min(x + period, x1);
                    int mx = (x + nx) / 2;
                    g2.drawLine(x,  y,      mx, y - amp);
                    g2.drawLine(mx, y - amp, nx, y);
                    x = nx;
                }
                g2.dispose();
            } catch (BadLocationException e) {
                e.printStackTrace();
            }
        }
    }
}
