/*
 * Runs a read-only log pane. Info, error and success lines get a timestamp and a fixed colour, and
 * program output has its ANSI SGR escapes turned into colour and style. Two pieces of state link
 * the calls. partialStart marks where an in-progress line begins: logPartial rewrites that line in
 * place, logProgramOutput drops it in favour of a full line, and the log methods end it with a
 * newline and keep it. currentAnsiState carries the active colour and style from one chunk of
 * output to the next until a reset or clear.
 */
package utils;

import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import ui.MainFrame;

public class Console extends JTextPane {
    private ConsoleHost host;
    
    private SimpleDateFormat timeFormat;
    /**
     * Document offset where the pending partial line begins, or -1 when there is none; each path
     * that ends or removes that line puts it back to -1.
     */
    private int partialStart = -1;
    /**
     * Kept across calls, so a colour set in one chunk of output still applies to later chunks
     * until an SGR reset or clear() replaces it.
     */
    private AnsiState currentAnsiState = new AnsiState();
    private Color darkBg = new Color(30, 30, 30);
    private Color lightBg = Color.WHITE;

    private static final Color COLOR_INFO = new Color(255, 200, 0);
    private static final Color COLOR_ERROR = new Color(255, 50, 50);
    private static final Color COLOR_SUCCESS = new Color(0, 200, 0);
    /**
     * insertRaw compares against this exact instance by identity: passing it means no explicit
     * foreground, while an equal but separately built Color is set as a fixed colour.
     */
    private static final Color COLOR_OUTPUT = new Color(220, 220, 220);

    /**
     * Matches ESC [ params m; group 1 is the parameter list, which may be empty. Escape sequences
     * of any other form do not match and are inserted as plain text.
     */
    private static final Pattern ANSI_PATTERN = Pattern.compile("\u001B\\[([0-9;]*)m");

    // The host is passed as Object and must implement ConsoleHost
    public Console(Object hostFrame) {
        // An argument that does not implement ConsoleHost makes the constructor throw
        // ClassCastException.
        this.host = (ConsoleHost) hostFrame; 
        
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        setEditable(false);
        setFont(new Font("Monospaced", Font.PLAIN, 12));
        // Runs while partialStart is still -1, so flushPartial does nothing and this is the first
        // text in the pane.
        logInfo("VisualJava initialized");
    }

    public void logInfo(String message) {
        // A pending partial line is closed with a newline and kept, so the log line starts on its
        // own line instead of joining the progress text.
        flushPartial();
        String ts = timeFormat.format(new Date());
        appendLine("<!info at " + ts + ": " + message + ">", COLOR_INFO, false, false);
    }

    public void logError(int line, String error) {
        flushPartial();
        String ts = timeFormat.format(new Date());
        String msg = line > 0 ? "<error at: line " + line + ", cannot resolve: " + error + ">" :
                                "<error at: " + ts + ", " + error + ">";
        appendLine(msg, COLOR_ERROR, true, false);
    }

    public void logSuccess(String message) {
        flushPartial();
        String ts = timeFormat.format(new Date());
        appendLine("<!success at " + ts + ": " + message + ">", COLOR_SUCCESS, false, false);
    }

    public void logProgramOutput(String line) {
        StyledDocument doc = getStyledDocument();
        try {
            // The pending partial text is removed, not kept: after logPartial("50%") then
            // logProgramOutput("done"), only "done" remains on that line.
            if (partialStart >= 0) {
                int len = doc.getLength() - partialStart;
                if (len > 0) doc.remove(partialStart, len);
                partialStart = -1;
            }
            appendAnsiLine(line + "\n");
        } catch (BadLocationException ex) { ex.printStackTrace(); }
    }

    public void logPartial(String text) {
        StyledDocument doc = getStyledDocument();
        try {
            // A later partial call deletes everything from partialStart to the end, so
            // logPartial("10%") then logPartial("20%") leaves only "20%".
            if (partialStart >= 0) {
                int len = doc.getLength() - partialStart;
                if (len > 0) doc.remove(partialStart, len);
            } else {
                int docLen = doc.getLength();
                // On the first partial call, a newline is added if the last character is not one,
                // and partialStart is taken after it, so the later removal never reaches earlier
                // lines.
                if (docLen > 0 && !doc.getText(docLen - 1, 1).equals("\n")) insertRaw("\n", COLOR_OUTPUT, false, false);
                partialStart = doc.getLength();
            }
            appendAnsiText(text);
        } catch (BadLocationException ex) { ex.printStackTrace(); }
    }

    private void appendAnsiLine(String text) { appendAnsiText(text); }
    
    private void appendAnsiText(String text) {
        Matcher m = ANSI_PATTERN.matcher(text);
        int last = 0;
        while (m.find()) {
            // Skips empty segments, as when the text starts with an escape or two escapes are
            // adjacent.
            if (m.start() > last) {
                String segment = text.substring(last, m.start());
                insertRaw(segment, currentAnsiState.fg, currentAnsiState.bold, currentAnsiState.italic);
            }
            currentAnsiState.apply(m.group(1));
            last = m.end();
        }
        // If the text ends with an escape, nothing more is inserted, but the changed state remains
        // for the next call.
        if (last < text.length()) {
            insertRaw(text.substring(last), currentAnsiState.fg, currentAnsiState.bold, currentAnsiState.italic);
        }
    }

    /**
     * Unlike logProgramOutput, this keeps the partial text. Resetting the offset stops the next
     * logPartial from deleting it.
     */
    private void flushPartial() {
        if (partialStart >= 0) {
            insertRaw("\n", COLOR_OUTPUT, false, false);
            partialStart = -1;
        }
    }

    private void appendLine(String text, Color color, boolean bold, boolean italic) {
        insertRaw(text + "\n", color, bold, italic);
    }

    private void insertRaw(String text, Color color, boolean bold, boolean italic) {
        StyledDocument doc = getStyledDocument();
        // Each insertion gets a fresh style with no parent, so bold, italic or colour from an
        // earlier insert never carries into this one.
        Style style = addStyle("s_" + System.nanoTime(), null);
        // Default output has no colour of its own: it takes the pane's foreground, set by
        // applyTheme, so it stays readable in either theme and after a switch.
        if (color != COLOR_OUTPUT) StyleConstants.setForeground(style, color);
        StyleConstants.setBold(style, bold);
        StyleConstants.setItalic(style, italic);
        try {
            doc.insertString(doc.getLength(), text, style);
            // Moving the caret to the end keeps the view on the newest text.
            setCaretPosition(doc.getLength());
        } catch (BadLocationException ex) { ex.printStackTrace(); }
    }

    public void clear() {
        setText("");
        // setText empties the document, so the old offset would point past its end; the ANSI state
        // is also replaced so old output's colour does not leak into new output.
        partialStart = -1;
        currentAnsiState = new AnsiState();
        logInfo("Console cleared");
    }

    public void applyTheme() {
    	// Reads the static MainFrame.isDark. Changing the foreground recolours every run written
    	// with COLOR_OUTPUT, since those runs carry no colour of their own, while runs with
    	// explicit colours keep them.
    	setBackground(MainFrame.isDark ? darkBg : lightBg);
    	setForeground(MainFrame.isDark ? COLOR_OUTPUT : Color.BLACK);
    
    	setCaretColor(MainFrame.isDark ? new Color(187, 187, 187) : Color.BLACK);
	}

    /**
     * Holds the current SGR attributes; only fg, bold and italic reach insertRaw.
     */
    private static class AnsiState {
        Color fg = COLOR_OUTPUT; Color bg = null; boolean bold = false; boolean italic = false; boolean underline = false;
        void apply(String codes) {
            // An empty parameter list, as in ESC[m, counts as a full reset, the same as code 0.
            if(codes.isEmpty()) { reset(); return; }
            String[] parts = codes.split(";");
            for(int i=0; i<parts.length; i++) {
                int code;
                // Parts that are not numbers are skipped; numeric codes with no case below, such
                // as 5, change nothing.
                try { code = Integer.parseInt(parts[i]); } catch(NumberFormatException e) { continue; }
                switch(code) {
                    case 0: reset(); break; case 1: bold=true; break; case 2: bold=false; break; case 3: italic=true; break; case 4: underline=true; break;
                    case 22: bold=false; break; case 23: italic=false; break; case 24: underline=false; break;
                    case 30: fg=Color.BLACK; break; case 31: fg=new Color(205,49,49); break; case 32: fg=new Color(13,188,121); break;
                    case 33: fg=new Color(229,229,16); break; case 34: fg=new Color(36,114,200); break; case 35: fg=new Color(188,63,188); break;
                    case 36: fg=new Color(17,168,205); break; case 37: fg=new Color(229,229,229); break; case 39: fg=COLOR_OUTPUT; break;
                    case 40: bg=Color.BLACK; break; case 41: bg=new Color(205,49,49); break; case 42: bg=new Color(13,188,121); break;
                    case 43: bg=new Color(229,229,16); break; case 44: bg=new Color(36,114,200); break; case 45: bg=new Color(188,63,188); break;
                    case 46: bg=new Color(17,168,205); break; case 47: bg=new Color(229,229,229); break; case 49: bg=null; break;
                    case 90: fg=new Color(102,102,102); break; case 91: fg=new Color(241,76,76); break; case 92: fg=new Color(35,209,139); break;
                    case 93: fg=new Color(245,245,67); break; case 94: fg=new Color(59,142,234); break; case 95: fg=new Color(214,112,214); break;
                    case 96: fg=new Color(41,184,219); break; case 97: fg=new Color(255,255,255); break;
                    case 100: bg=new Color(102,102,102); break; case 101: bg=new Color(241,76,76); break; case 102: bg=new Color(35,209,139); break;
                    case 103: bg=new Color(245,245,67); break; case 104: bg=new Color(59,142,234); break; case 105: bg=new Color(214,112,214); break;
                    case 106: bg=new Color(41,184,219); break; case 107: bg=new Color(255,255,255); break;
                    // Only the 24-bit form 38;2;r;g;b with four following parts is handled. Each
                    // component is clamped to 0..255, so "38;2;300;-5;10" yields Color(255, 0,
                    // 10), and i advances past the consumed parts.
                    case 38: if(i+4<parts.length && "2".equals(parts[i+1])) try{ fg=new Color(Math.min(255,Math.max(0,Integer.parseInt(parts[i+2]))),Math.min(255,Math.max(0,Integer.parseInt(parts[i+3]))),Math.min(255,Math.max(0,Integer.parseInt(parts[i+4])))); i+=4; }catch(Exception e){} break;
                    // Same layout as code 38, applied to the background.
                    case 48: if(i+4<parts.length && "2".equals(parts[i+1])) try{ bg=new Color(Math.min(255,Math.max(0,Integer.parseInt(parts[i+2]))),Math.min(255,Math.max(0,Integer.parseInt(parts[i+3]))),Math.min(255,Math.max(0,Integer.parseInt(parts[i+4])))); i+=4; }catch(Exception e){} break;
                }
            }
        }
        void reset() { fg=COLOR_OUTPUT; bg=null; bold=false; italic=false; underline=false; }
    }
}
