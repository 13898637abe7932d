/*
 * Supplies, as strings, the Java source of a small widget toolkit: a text widget, an input field,
 * a button, a container panel, an encoding helper, a resource loader, and the interface the panel
 * uses for its children. Each widget keeps its state in fields. After most changes it prints one
 * space-separated "##VJ_CMD## UI_SYNC" line through _VJRuntime.print, ending in text encoded by
 * _VJUi.b64. Constructors given a resource path call _VJUiRes.load, which passes each key/value
 * pair to the widget's private _applyProp before the first sync. In the field and button, event
 * methods compare mouse and key state with the previous poll and latch pulses that the matching
 * getter clears.
 */
package project;

// Sorgenti Java dei widget UI, restituiti come testo.
public class InjectedUiSources {

    /**
     * Returns the UiText source. Its size is estimated, not measured. getWidth is the text length
     * times 0.58 of fontSize plus 4, with a floor of 6, and getHeight is fontSize plus 8. So
     * "Hello" at 16 gives 5 * 9.28 + 4 = 50 by 24, and empty text is 6 wide. contains, isHovered
     * and both centering methods use these estimates. The resource constructor maps "w" to
     * maxWidth. When a positive "h" was loaded, it sets fontSize to 55% of h with a floor of 11,
     * so h 40 gives 22 and h 16 gives 11. This runs after loading and replaces any loaded
     * "fontSize".
     */
    public static String getUiTextSource() {
        // The one-argument constructor emits nothing until the first change. _sync sends the
        // position, the estimated size, a visibility flag, alpha, the colour, and the outline
        // colour with its red part sent as -1 while outline is off. It then sends the outline
        // size, font size, bold flag, align and the Base64 text. Each animation starts a daemon
        // thread that keeps calling _sync. typeWriter reveals one more prefix character every
        // msPerChar. blink flips visibility six times at 250 ms and ends visible. wave and shake
        // offset x, or x and y, for 600 or 300 ms and then restore the start point. Fades move
        // alpha linearly over 400 ms, so 0 to 255 reaches 127 at 200 ms.
        return """
public class UiText implements _VJUiWidget {
    private String id;
    private double x = 0, y = 0;
    private String text = "";
    private String font = "Arial";
    private int fontSize = 16;
    private boolean bold = false, italic = false, underline = false;
    private int r = 255, g = 255, b = 255, alpha = 255;
    private int align = 0; // 0=LEFT 1=CENTER 2=RIGHT
    private boolean visible = true;
    private boolean multiline = false, wrap = false;
    private int maxWidth = -1, lineSpacing = 4;
    private boolean outline = false;
    private int olR = 0, olG = 0, olB = 0, olSize = 2;
    private int _loadedH = -1;

    public UiText(String id) { this.id = id; }
    public UiText(String id, String resourcePath) {
        this.id = id;
        boolean _loaded = _VJUiRes.load(resourcePath, this::_applyProp);
        if (_loaded && _loadedH > 0) fontSize = Math.max(11, (int) (_loadedH * 0.55));
        _sync();
    }
    private void _applyProp(String k, String v) {
        try {
            switch (k) {
                case "x" -> x = Double.parseDouble(v);
                case "y" -> y = Double.parseDouble(v);
                case "w" -> maxWidth = Integer.parseInt(v);
                case "h" -> _loadedH = Integer.parseInt(v);
                case "text", "buttonText" -> text = v;
                case "font" -> font = v;
                case "fontSize" -> fontSize = Integer.parseInt(v);
                default -> {}
            }
        } catch (Exception ignored) {}
    }

    // ── Testo ──────────────────────────────────────────────────────
    public void draw(int x, int y, String text) { this.x = x; this.y = y; this.text = text; _sync(); }
    public void setText(String t) { text = t == null ? "" : t; _sync(); }
    public String getText() { return text; }
    public void append(String t) { text += t; _sync(); }
    public void clear() { text = ""; _sync(); }

    // ── Font ───────────────────────────────────────────────────────
    public void setFont(String f) { font = f; _sync(); }
    public void setFontSize(int s) { fontSize = s; _sync(); }
    public void setBold(boolean v) { bold = v; _sync(); }
    public void setItalic(boolean v) { italic = v; _sync(); }
    public void setUnderline(boolean v) { underline = v; _sync(); }

    // ── Colore ─────────────────────────────────────────────────────
    public void setColor(Color c) { if (c != null) { r = c.r; g = c.g; b = c.b; } _sync(); }
    public void setAlpha(int a) { alpha = Math.max(0, Math.min(255, a)); _sync(); }

    // ── Posizione ──────────────────────────────────────────────────
    public void setPosition(int x, int y) { this.x = x; this.y = y; _sync(); }
    public void move(int dx, int dy) { x += dx; y += dy; _sync(); }
    public int getX() { return (int) x; }
    public int getY() { return (int) y; }

    // ── Allineamento ───────────────────────────────────────────────
    public void setAlign(int a) { align = a; _sync(); }
    public void setVerticalAlign(int a) { /* riservato: layout verticale futuro */ }

    // ── Dimensioni ─────────────────────────────────────────────────
    public int getWidth() { return Math.max(6, (int) (text.length() * (fontSize * 0.58) + 4)); }
    public int getHeight() { return fontSize + 8; }

    // ── Visibilità ─────────────────────────────────────────────────
    public void setVisible(boolean v) { visible = v; _sync(); }
    public boolean isVisible() { return visible; }

    // ── Contorno ───────────────────────────────────────────────────
    public void setOutline(boolean v) { outline = v; _sync(); }
    public void setOutlineColor(Color c) { if (c != null) { olR = c.r; olG = c.g; olB = c.b; } _sync(); }
    public void setOutlineSize(int s) { olSize = s; _sync(); }

    // ── Ombra (memorizzata, non ancora renderizzata) ────────────────
    public void setShadow(boolean v) { }
    public void setShadowColor(Color c) { }
    public void setShadowOffset(int ox, int oy) { }

    // ── Multilinea / wrap ──────────────────────────────────────────
    public void setMultiline(boolean v) { multiline = v; _sync(); }
    public void setLineSpacing(int s) { lineSpacing = s; _sync(); }
    public void setWrap(boolean v) { wrap = v; _sync(); }
    public void setMaxWidth(int w) { maxWidth = w; _sync(); }

    // ── Stato / hit-test ───────────────────────────────────────────
    public boolean isHovered() { return contains(_VJRuntime.mouseX, _VJRuntime.mouseY); }
    public boolean contains(int mx, int my) {
        return mx >= x && mx <= x + getWidth() && my >= y && my <= y + getHeight();
    }

    // ── Animazioni ─────────────────────────────────────────────────
    public void fadeIn() { _animateAlpha(255, 400); }
    public void fadeOut() { _animateAlpha(0, 400); }
    public void typeWriter(int msPerChar) {
        String full = text; text = ""; _sync();
        Thread t = new Thread(() -> {
            for (int i = 1; i <= full.length(); i++) {
                text = full.substring(0, i); _sync();
                try { Thread.sleep(msPerChar); } catch (InterruptedException e) { return; }
            }
        });
        t.setDaemon(true); t.start();
    }
    public void typeWriter() { typeWriter(40); }
    public void blink() {
        Thread t = new Thread(() -> {
            for (int i = 0; i < 6; i++) {
                visible = !visible; _sync();
                try { Thread.sleep(250); } catch (InterruptedException e) { return; }
            }
            visible = true; _sync();
        });
        t.setDaemon(true); t.start();
    }
    public void wave() { _animateOffset(6, 600, true); }
    public void shake() { _animateOffset(4, 300, false); }
    private void _animateOffset(int amp, int durMs, boolean smooth) {
        double baseX = x, baseY = y;
        Thread t = new Thread(() -> {
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < durMs) {
                double dt = (System.currentTimeMillis() - start) / 50.0;
                if (smooth) { x = baseX + Math.sin(dt) * amp; y = baseY; }
                else { x = baseX + (Math.random() * 2 - 1) * amp; y = baseY + (Math.random() * 2 - 1) * amp; }
                _sync();
                try { Thread.sleep(30); } catch (InterruptedException e) { return; }
            }
            x = baseX; y = baseY; _sync();
        });
        t.setDaemon(true); t.start();
    }
    private void _animateAlpha(int target, int durMs) {
        int start = alpha; long t0 = System.currentTimeMillis();
        Thread t = new Thread(() -> {
            while (true) {
                double p = Math.min(1.0, (System.currentTimeMillis() - t0) / (double) durMs);
                alpha = (int) (start + (target - start) * p); _sync();
                if (p >= 1.0) break;
                try { Thread.sleep(16); } catch (InterruptedException e) { return; }
            }
        });
        t.setDaemon(true); t.start();
    }

    // ── Informazioni ───────────────────────────────────────────────
    public int length() { return text.length(); }
    public boolean isEmpty() { return text.isEmpty(); }
    public String getFont() { return font; }
    public int getFontSize() { return fontSize; }

    // ── Centratura ─────────────────────────────────────────────────
    public int centerX() { return (_VJRuntime.getScreenW() - getWidth()) / 2; }
    public int centerY() { return (_VJRuntime.getScreenH() - getHeight()) / 2; }
    public void center() { x = centerX(); y = centerY(); _sync(); }
    public void centerIn(UiPanel p) {
        if (p == null) { center(); return; }
        x = p.getX() + (p.getWidth() - getWidth()) / 2.0;
        y = p.getY() + (p.getHeight() - getHeight()) / 2.0;
        _sync();
    }

    private void _sync() {
        _VJRuntime.print("##VJ_CMD## UI_SYNC TEXT " + id + " " + (int) x + " " + (int) y + " " + getWidth() + " " + getHeight()
                + " " + (visible ? 1 : 0)
                + " 0 0 0 " + alpha
                + " " + r + " " + g + " " + b
                + " " + (outline ? olR : -1) + " " + olG + " " + olB + " " + olSize
                + " 0 " + fontSize + " " + (bold ? 1 : 0) + " " + align + " 0 -1 0 " + _VJUi.b64(text));
    }
}

""";
    }

    /**
     * Returns the UiTextField source, a single-line input. The focused field is held in one static
     * shared by all instances, so at most one field has focus at a time. requestFocus on another
     * field takes focus away, and the former owner latches a lost-focus pulse at its next pump.
     * With a resource, fontSize becomes 38% of h with a floor of 9, so the default h of 28 gives
     * 10. Typing and backspace act at the end of the text and then move cursorPos there, wherever
     * it was set. paste removes line feeds and appends the result. copy and cut take the whole
     * text.
     */
    public static String getUiTextFieldSource() {
        // _pump is called only by the six onXxx methods, so one of them must run every frame for
        // clicks and keys to register. A press edge over the field sets the click pulse, and also
        // focuses the field when it is editable and enabled. A press edge elsewhere drops this
        // field's focus. While the field is focused, a backspace edge deletes the last character
        // and an ENTER edge sets the enter pulse. Each character drained from pollChar is kept
        // only if its code is at least 32 and it passes numericOnly, lettersOnly, the
        // one-character regex test and maxLength, where -1 means unlimited. With maxLength 3 and
        // "ab", typing "cde" gives "abc".
        return """
public class UiTextField implements _VJUiWidget {
    private static UiTextField _focused = null;

    private String id;
    private double x = 0, y = 0;
    private int w = 160, h = 28;
    private String text = "";
    private String placeholder = "";
    private String font = "Arial";
    private int fontSize = 16;
    private int fgR = 255, fgG = 255, fgB = 255;
    private int bgR = 40, bgG = 40, bgB = 40, bgA = 255;
    private int brR = 120, brG = 120, brB = 120, brSize = 1;
    private int radius = 4;
    private int align = 0;
    private boolean editable = true, enabled = true, visible = true;
    private int maxLength = -1;
    private boolean passwordMode = false;
    private char passwordChar = '*';
    private boolean numericOnly = false, lettersOnly = false;
    private String regex = null;
    private int cursorPos = 0;

    private boolean _wasDown = false;
    private boolean _clickedPulse = false, _enterPulse = false;
    private boolean _hadFocus = false, _lostFocusPulse = false;
    private boolean _textChangedPulse = false;
    private boolean _wasBackspace = false, _wasEnterKey = false;

    public UiTextField(String id) { this.id = id; _sync(); }
    public UiTextField(String id, String resourcePath) {
        this.id = id;
        boolean _loaded = _VJUiRes.load(resourcePath, this::_applyProp);
        if (_loaded) fontSize = Math.max(9, (int) (h * 0.38));
        _sync();
    }
    private void _applyProp(String k, String v) {
        try {
            switch (k) {
                case "x" -> x = Double.parseDouble(v);
                case "y" -> y = Double.parseDouble(v);
                case "w" -> w = Integer.parseInt(v);
                case "h" -> h = Integer.parseInt(v);
                case "text", "buttonText" -> text = v;
                case "placeholder" -> placeholder = v;
                default -> {}
            }
        } catch (Exception ignored) {}
    }

    // ── Testo ──────────────────────────────────────────────────────
    public void setText(String t) { text = t == null ? "" : t; cursorPos = text.length(); _sync(); }
    public String getText() { return text; }
    public void clear() { text = ""; cursorPos = 0; _sync(); }
    public void append(String t) { setText(text + t); }

    // ── Aspetto ────────────────────────────────────────────────────
    public void setFontSize(int s) { fontSize = s; _sync(); }
    public void setFont(String f) { font = f; _sync(); }
    public void setTextColor(Color c) { if (c != null) { fgR = c.r; fgG = c.g; fgB = c.b; } _sync(); }
    public void setBackgroundColor(Color c) { if (c != null) { bgR = c.r; bgG = c.g; bgB = c.b; } _sync(); }
    public void setBorderColor(Color c) { if (c != null) { brR = c.r; brG = c.g; brB = c.b; } _sync(); }
    public void setBorderSize(int s) { brSize = s; _sync(); }
    public void setRadius(int r) { radius = r; _sync(); }
    public void setPlaceholder(String p) { placeholder = p == null ? "" : p; _sync(); }

    // ── Modifica / stato ───────────────────────────────────────────
    public void setEditable(boolean v) { editable = v; _sync(); }
    public boolean isEditable() { return editable; }
    public void setEnabled(boolean v) { enabled = v; _sync(); }
    public boolean isEnabled() { return enabled; }
    public void setVisible(boolean v) { visible = v; _sync(); }
    public boolean isVisible() { return visible; }

    // ── Focus ──────────────────────────────────────────────────────
    public void requestFocus() { _focused = this; _sync(); }
    public void clearFocus() { if (_focused == this) _focused = null; _sync(); }
    public boolean isFocused() { return _focused == this; }

    // ── Selezione (clipboard di sistema) ───────────────────────────
    public void selectAll() { /* nessuna selezione parziale: intero testo */ }
    public void copy() {
        try {
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new java.awt.datatransfer.StringSelection(text), null);
        } catch (Exception ignored) {}
    }
    public void cut() { copy(); setText(""); }
    public void paste() {
        try {
            String p = (String) java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                .getData(java.awt.datatransfer.DataFlavor.stringFlavor);
            if (p != null) append(p.replace("\\n", ""));
        } catch (Exception ignored) {}
    }
    public String getSelectedText() { return text; }

    // ── Cursore ────────────────────────────────────────────────────
    public void setCursorPosition(int p) { cursorPos = Math.max(0, Math.min(text.length(), p)); }
    public int getCursorPosition() { return cursorPos; }
    public void moveCursorLeft() { if (cursorPos > 0) cursorPos--; }
    public void moveCursorRight() { if (cursorPos < text.length()) cursorPos++; }

    // ── Lunghezza ──────────────────────────────────────────────────
    public void setMaxLength(int l) { maxLength = l; _sync(); }
    public int length() { return text.length(); }

    // ── Modalità ───────────────────────────────────────────────────
    public void setPasswordMode(boolean v) { passwordMode = v; _sync(); }
    public void setPasswordChar(char c) { passwordChar = c; _sync(); }
    public void setNumericOnly(boolean v) { numericOnly = v; }
    public void setLettersOnly(boolean v) { lettersOnly = v; }
    public void setRegex(String r) { regex = r; }

    // ── Posizione ──────────────────────────────────────────────────
    public void setPosition(int x, int y) { this.x = x; this.y = y; _sync(); }
    public void setSize(int w, int h) { this.w = w; this.h = h; _sync(); }
    public void move(int dx, int dy) { x += dx; y += dy; _sync(); }
    public int getX() { return (int) x; }
    public int getY() { return (int) y; }
    public int getWidth() { return w; }
    public int getHeight() { return h; }

    // ── Allineamento ───────────────────────────────────────────────
    public void setAlign(int a) { align = a; _sync(); }

    // ── Scroll (gestito internamente dal renderer in base alla larghezza) ─
    public void setHorizontalScroll(boolean v) { }
    public void setVerticalScroll(boolean v) { }

    // ── Tooltip ────────────────────────────────────────────────────
    private String tooltip = "";
    public void setTooltip(String t) { tooltip = t == null ? "" : t; }

    // ── Stato ──────────────────────────────────────────────────────
    public boolean isEmpty() { return text.isEmpty(); }
    public boolean isHovered() { return contains(_VJRuntime.mouseX, _VJRuntime.mouseY); }
    public boolean isPressed() { return isHovered() && _VJRuntime.mouseLeft(); }
    public boolean contains(int mx, int my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }

    // ── Ciclo di aggiornamento interno (pump) ──────────────────────
    // Va chiamato dal codice utente ad ogni ciclo (basta invocare uno qualsiasi
    // dei metodi onXxx()/getText()/isFocused() nel game loop, come suggerito
    // dagli esempi: if(txt.onEnter()){...}).
    private void _pump() {
        boolean down = _VJRuntime.mouseLeft();
        boolean clickEdge = down && !_wasDown;
        _wasDown = down;
        if (clickEdge) {
            if (isHovered()) { if (editable && enabled) requestFocus(); _clickedPulse = true; }
            else if (_focused == this) clearFocus();
        }
        boolean hadFocus = _hadFocus;
        _hadFocus = isFocused();
        if (hadFocus && !_hadFocus) _lostFocusPulse = true;

        if (isFocused() && editable && enabled) {
            boolean bs = _VJRuntime.isKeyDown("BACKSPACE");
            if (bs && !_wasBackspace && !text.isEmpty()) {
                text = text.substring(0, text.length() - 1);
                cursorPos = text.length();
                _textChangedPulse = true;
                _sync();
            }
            _wasBackspace = bs;

            boolean ent = _VJRuntime.isKeyDown("ENTER");
            if (ent && !_wasEnterKey) _enterPulse = true;
            _wasEnterKey = ent;

            Integer cp;
            while ((cp = _VJRuntime.pollChar()) != null) {
                if (cp < 32) continue;
                char c = (char) (int) cp;
                if (numericOnly && !Character.isDigit(c)) continue;
                if (lettersOnly && !Character.isLetter(c)) continue;
                if (regex != null && !String.valueOf(c).matches(regex)) continue;
                if (maxLength >= 0 && text.length() >= maxLength) continue;
                text += c;
                cursorPos = text.length();
                _textChangedPulse = true;
                _sync();
            }
        }
    }

    // ── Eventi ─────────────────────────────────────────────────────
    public boolean onTextChanged() { _pump(); boolean v = _textChangedPulse; _textChangedPulse = false; return v; }
    public boolean onEnter() { _pump(); boolean v = _enterPulse; _enterPulse = false; return v; }
    public boolean onFocus() { _pump(); return isFocused(); }
    public boolean onFocusLost() { _pump(); boolean v = _lostFocusPulse; _lostFocusPulse = false; return v; }
    public boolean onClick() { _pump(); boolean v = _clickedPulse; _clickedPulse = false; return v; }
    public boolean onDoubleClick() { _pump(); return false; }

    private void _sync() {
        String shown = passwordMode ? String.valueOf(passwordChar).repeat(text.length()) : text;
        String shownOrPlaceholder = shown.isEmpty() ? placeholder : shown;
        _VJRuntime.print("##VJ_CMD## UI_SYNC FIELD " + id + " " + (int) x + " " + (int) y + " " + w + " " + h
                + " " + (visible ? 1 : 0)
                + " " + bgR + " " + bgG + " " + bgB + " " + bgA
                + " " + fgR + " " + fgG + " " + fgB
                + " " + brR + " " + brG + " " + brB + " " + brSize
                + " " + radius + " " + fontSize + " 0 " + align
                + " " + (isFocused() ? 1 : 0) + " -1 0 " + _VJUi.b64(shownOrPlaceholder));
        _VJRuntime._flush();
    }
}

""";
    }

    /**
     * Returns the UiButton source. _pump turns pointer state into edges. Hover counts only while
     * the button is enabled, and a click edge needs hover plus a new press. _wasDown is stored as
     * hover && down, so leaving the button while held clears it, and coming back still held counts
     * as a new click edge. Every event getter, and _sync itself, runs _pump, and each pulse stays
     * latched until its getter reads it. A double click is two click edges less than 350 ms apart.
     * _lastClickMs starts at -1, so the first click never counts. In toggle mode each click edge
     * flips checked, which _sync sends as a flag.
     */
    public static String getUiButtonSource() {
        // Each onXxx(Runnable) stores its callback and passes the button to
        // _VJRuntime.registerUiListener on every call. _tickListeners reads all seven events in a
        // fixed order, so it clears every pulse, even for events with no callback. A later poll of
        // the same event then sees false until a new edge. _sync picks the pressed colour, else
        // the hover colour, else the background, using the last pump. setHoverColor and
        // setPressedColor do not sync, so their colours appear only at the next _sync, such as a
        // refresh call.
        return """
public class UiButton implements _VJUiWidget {
    private static UiButton _focused = null;

    private String id;
    private double x = 0, y = 0;
    private int w = 120, h = 36;
    private String text = "";
    private String font = "Arial";
    private int fontSize = 16;
    private boolean bold = true;
    private int fgR = 255, fgG = 255, fgB = 255;
    private int bgR = 60, bgG = 90, bgB = 200, bgA = 255;
    private int hoverR = 80, hoverG = 110, hoverB = 220;
    private int pressR = 40, pressG = 60, pressB = 150;
    private int brR = 20, brG = 20, brB = 20, brSize = 1;
    private int radius = 8;
    private int align = 1; // centrato di default
    private boolean enabled = true, visible = true;
    private boolean toggle = false, checked = false;
    private String tooltip = "";

    private boolean _wasDown = false, _wasHover = false;
    private boolean _clickPulse = false, _releasePulse = false, _dblPulse = false;
    private boolean _enterPulse = false, _exitPulse = false;
    private long _lastClickMs = -1;
    private Runnable _onClickCb, _onHoverCb, _onPressCb, _onReleaseCb, _onDoubleClickCb, _onEnterCb, _onExitCb;

    public UiButton(String id) { this.id = id; _sync(); }
    public UiButton(String id, String resourcePath) {
        this.id = id;
        boolean _loaded = _VJUiRes.load(resourcePath, this::_applyProp);
        if (_loaded) fontSize = Math.max(10, (int) (h * 0.38));
        _sync();
    }
    private void _applyProp(String k, String v) {
        try {
            switch (k) {
                case "x" -> x = Double.parseDouble(v);
                case "y" -> y = Double.parseDouble(v);
                case "w" -> w = Integer.parseInt(v);
                case "h" -> h = Integer.parseInt(v);
                case "text", "buttonText" -> text = v;
                case "color" -> { int[] rgb = _VJUi.hex(v); if (rgb != null) { bgR = rgb[0]; bgG = rgb[1]; bgB = rgb[2]; } }
                case "hoverColor" -> { int[] rgb = _VJUi.hex(v); if (rgb != null) { hoverR = rgb[0]; hoverG = rgb[1]; hoverB = rgb[2]; } }
                default -> {}
            }
        } catch (Exception ignored) {}
    }

    public void draw(int x, int y, int w, int h, String text) {
        this.x = x; this.y = y; this.w = w; this.h = h; this.text = text; _sync();
    }

    // ── Testo ──────────────────────────────────────────────────────
    public void setText(String t) { text = t == null ? "" : t; _sync(); }
    public String getText() { return text; }

    // ── Font ───────────────────────────────────────────────────────
    public void setFont(String f) { font = f; _sync(); }
    public void setFontSize(int s) { fontSize = s; _sync(); }
    public void setTextColor(Color c) { if (c != null) { fgR = c.r; fgG = c.g; fgB = c.b; } _sync(); }
    public void setBold(boolean v) { bold = v; _sync(); }

    // ── Colori ─────────────────────────────────────────────────────
    public void setBackgroundColor(Color c) { if (c != null) { bgR = c.r; bgG = c.g; bgB = c.b; } _sync(); }
    public void setHoverColor(Color c) { if (c != null) { hoverR = c.r; hoverG = c.g; hoverB = c.b; } }
    public void setPressedColor(Color c) { if (c != null) { pressR = c.r; pressG = c.g; pressB = c.b; } }
    public void setBorderColor(Color c) { if (c != null) { brR = c.r; brG = c.g; brB = c.b; } _sync(); }
    public void setBorderSize(int s) { brSize = s; _sync(); }

    // ── Forma ──────────────────────────────────────────────────────
    public void setRadius(int r) { radius = r; _sync(); }
    public void setSize(int w, int h) { this.w = w; this.h = h; _sync(); }
    public void setPosition(int x, int y) { this.x = x; this.y = y; _sync(); }
    public void setPos(int x, int y) { setPosition(x, y); }
    public void move(int dx, int dy) { this.x += dx; this.y += dy; _sync(); }

    // ── Icone (memorizzate; il rendering usa solo testo in questa versione) ─
    private String iconPath = null; private int iconW = 16, iconH = 16, iconPos = 0;
    public void setIcon(String path) { iconPath = path; }
    public void setIconSize(int w, int h) { iconW = w; iconH = h; }
    public void setIconPosition(int pos) { iconPos = pos; }

    // ── Stato ──────────────────────────────────────────────────────
    public void setEnabled(boolean v) { enabled = v; _sync(); }
    public boolean isEnabled() { return enabled; }
    public void setVisible(boolean v) { visible = v; _sync(); }
    public boolean isVisible() { return visible; }

    // ── Eventi (polling: chiamare dentro il game loop) ───────────────
    private void _pump() {
        boolean hover = enabled && contains(_VJRuntime.mouseX, _VJRuntime.mouseY);
        boolean down = _VJRuntime.mouseLeft();
        boolean clickEdge = hover && down && !_wasDown;
        boolean releaseEdge = hover && !down && _wasDown;
        if (clickEdge) {
            _clickPulse = true;
            long now = System.currentTimeMillis();
            if (_lastClickMs > 0 && now - _lastClickMs < 350) _dblPulse = true;
            _lastClickMs = now;
            if (toggle) checked = !checked;
        }
        if (releaseEdge) _releasePulse = true;
        if (hover && !_wasHover) _enterPulse = true;
        if (!hover && _wasHover) _exitPulse = true;
        _wasHover = hover;
        _wasDown = hover && down;
    }
    public boolean isClicked() { _pump(); boolean v = _clickPulse; _clickPulse = false; return v; }
    public boolean click() { return isClicked(); }
    public boolean isPressed() { _pump(); return _wasHover && _VJRuntime.mouseLeft(); }
    public boolean press() { return isPressed(); }
    public boolean isReleased() { _pump(); boolean v = _releasePulse; _releasePulse = false; return v; }
    public boolean isHovered() { _pump(); return _wasHover; }
    public boolean isDoubleClicked() { _pump(); boolean v = _dblPulse; _dblPulse = false; return v; }
    public boolean onClick() { return isClicked(); }
    public boolean onHover() { return isHovered(); }
    public boolean onRelease() { return isReleased(); }
    public boolean onEnter() { _pump(); boolean v = _enterPulse; _enterPulse = false; return v; }
    public boolean onExit() { _pump(); boolean v = _exitPulse; _exitPulse = false; return v; }

    // ── Eventi (callback interno: registra una volta, il motore lo richiama
    //    da solo ad ogni frame — non serve chiamarli dentro @onUpdate) ─────
    public void onClick(Runnable h)       { _onClickCb = h;       _VJRuntime.registerUiListener(this); }
    public void onHover(Runnable h)       { _onHoverCb = h;       _VJRuntime.registerUiListener(this); }
    public void onPress(Runnable h)       { _onPressCb = h;       _VJRuntime.registerUiListener(this); }
    public void onRelease(Runnable h)     { _onReleaseCb = h;     _VJRuntime.registerUiListener(this); }
    public void onDoubleClick(Runnable h) { _onDoubleClickCb = h; _VJRuntime.registerUiListener(this); }
    public void onEnter(Runnable h)       { _onEnterCb = h;       _VJRuntime.registerUiListener(this); }
    public void onExit(Runnable h)        { _onExitCb = h;        _VJRuntime.registerUiListener(this); }
    /** Chiamato una volta a frame dal game loop per gli UiButton con almeno un callback registrato. */
    void _tickListeners() {
        if (isClicked()        && _onClickCb       != null) _onClickCb.run();
        if (isHovered()         && _onHoverCb       != null) _onHoverCb.run();
        if (isPressed()         && _onPressCb       != null) _onPressCb.run();
        if (isReleased()        && _onReleaseCb     != null) _onReleaseCb.run();
        if (isDoubleClicked()   && _onDoubleClickCb != null) _onDoubleClickCb.run();
        if (onEnter()            && _onEnterCb      != null) _onEnterCb.run();
        if (onExit()             && _onExitCb       != null) _onExitCb.run();
    }

    // ── Toggle ─────────────────────────────────────────────────────
    public void setToggle(boolean v) { toggle = v; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean v) { checked = v; }

    // ── Tooltip ────────────────────────────────────────────────────
    public void setTooltip(String t) { tooltip = t == null ? "" : t; }

    // ── Animazioni (memorizzate; hover/press già cambiano colore) ────
    public void setHoverScale(double s) { }
    public void setClickScale(double s) { }
    public void setAnimationSpeed(double s) { }

    // ── Suoni / immagini (path memorizzati per estensioni future) ───────
    private String clickSound, hoverSound, image, hoverImage, pressedImage;
    public void setClickSound(String p) { clickSound = p; }
    public void setHoverSound(String p) { hoverSound = p; }
    public void setImage(String p) { image = p; }
    public void setHoverImage(String p) { hoverImage = p; }
    public void setPressedImage(String p) { pressedImage = p; }

    // ── Allineamento testo ─────────────────────────────────────────
    public void setTextAlign(int a) { align = a; _sync(); }

    // ── Informazioni ───────────────────────────────────────────────
    public int getWidth() { return w; }
    public int getHeight() { return h; }
    public int getX() { return (int) x; }
    public int getY() { return (int) y; }
    public boolean contains(int mx, int my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }

    // ── Focus (tastiera/gamepad, riservato) ────────────────────────
    public void requestFocus() { _focused = this; }
    public void clearFocus() { if (_focused == this) _focused = null; }
    public boolean isFocused() { return _focused == this; }

    private void _sync() {
        _pump();
        int useR = _wasDown ? pressR : (_wasHover ? hoverR : bgR);
        int useG = _wasDown ? pressG : (_wasHover ? hoverG : bgG);
        int useB = _wasDown ? pressB : (_wasHover ? hoverB : bgB);
        _VJRuntime.print("##VJ_CMD## UI_SYNC BUTTON " + id + " " + (int) x + " " + (int) y + " " + w + " " + h
                + " " + (visible ? 1 : 0)
                + " " + useR + " " + useG + " " + useB + " " + bgA
                + " " + fgR + " " + fgG + " " + fgB
                + " " + brR + " " + brG + " " + brB + " " + brSize
                + " " + radius + " " + fontSize + " " + (bold ? 1 : 0) + " " + align
                + " " + (checked ? 1 : 0) + " -1 0 " + _VJUi.b64(text));
    }

    /** Va chiamato periodicamente (es. nel game loop) per rinfrescare l'aspetto hover/press. */
    public void refresh() { _sync(); }
}

""";
    }

    /**
     * Returns the UiPanel source, a container that positions other widgets. add ignores null and
     * widgets already present, then relays out. setPosition shifts every child by the same delta,
     * taken from the integer part of the old position. For example, a panel at (100,50) with a
     * child at (110,60), moved to (200,50), puts the child at (210,60). A child panel moves its
     * own children the same way, so nesting follows. setVisible is passed to each child, but
     * setEnabled and setAlpha are not. clear empties the list without moving anything, and
     * getObjects returns the live list itself.
     */
    public static String getUiPanelSource() {
        // relayout does nothing in FREE mode or with no children. Otherwise it starts at the panel
        // origin plus left and top padding, with 6 px between widgets. VERTICAL stacks downward:
        // with padding 8 at (100,50) and heights 20 and 30, children land at y 58 and 84.
        // HORIZONTAL does the same along x. GRID fills gridCols per row and starts each row below
        // the tallest widget of the previous row plus the gap. Every isHovered call rewrites
        // _wasHover, including those made by isClicked and onHover. So onEnter and onExit report a
        // crossing only to the first hover query after it.
        return """
import java.util.*;

public class UiPanel implements _VJUiWidget {
    public static final int FREE = 0, VERTICAL = 1, HORIZONTAL = 2, GRID = 3;

    private String id;
    private double x = 0, y = 0;
    private int w = 300, h = 200;
    private int bgR = 30, bgG = 30, bgB = 30, bgA = 220;
    private int brR = 80, brG = 80, brB = 80, brSize = 1;
    private int radius = 6;
    private boolean visible = true, enabled = true;
    private int padTop = 8, padLeft = 8, padRight = 8, padBottom = 8;
    private int layout = FREE;
    private int gridCols = 2;
    private String bgImage = null;
    private String style = "Dark";

    private final List<_VJUiWidget> children = new ArrayList<>();

    public UiPanel(String id) { this.id = id; _sync(); }
    public UiPanel(String id, String resourcePath) {
        this.id = id;
        _VJUiRes.load(resourcePath, this::_applyProp);
        _sync();
    }
    private void _applyProp(String k, String v) {
        try {
            switch (k) {
                case "x" -> x = Double.parseDouble(v);
                case "y" -> y = Double.parseDouble(v);
                case "w" -> w = Integer.parseInt(v);
                case "h" -> h = Integer.parseInt(v);
                default -> {}
            }
        } catch (Exception ignored) {}
    }

    public void draw(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; _sync(); }

    // ── Posizione e dimensioni ─────────────────────────────────────
    public void setPosition(int x, int y) {
        int dx = x - (int) this.x, dy = y - (int) this.y;
        this.x = x; this.y = y;
        for (_VJUiWidget c : children) c.setPosition(c.getX() + dx, c.getY() + dy);
        _sync();
    }
    public void setSize(int w, int h) { this.w = w; this.h = h; _sync(); relayout(); }
    public void move(int dx, int dy) { setPosition((int) x + dx, (int) y + dy); }
    public int getX() { return (int) x; }
    public int getY() { return (int) y; }
    public int getWidth() { return w; }
    public int getHeight() { return h; }

    // ── Colore ─────────────────────────────────────────────────────
    public void setBackgroundColor(Color c) { if (c != null) { bgR = c.r; bgG = c.g; bgB = c.b; } _sync(); }
    public void setBorderColor(Color c) { if (c != null) { brR = c.r; brG = c.g; brB = c.b; } _sync(); }
    public void setBorderSize(int s) { brSize = s; _sync(); }
    public void setRadius(int r) { radius = r; _sync(); }

    // ── Immagine di sfondo (memorizzata; rendering base al momento) ──────
    public void setBackgroundImage(String path) { bgImage = path; }
    public void removeBackgroundImage() { bgImage = null; }

    // ── Visibilità / stato ───────────────────────────────────────
    public void setVisible(boolean v) { visible = v; for (_VJUiWidget c : children) c.setVisible(v); _sync(); }
    public boolean isVisible() { return visible; }
    public void setEnabled(boolean v) { enabled = v; _sync(); }
    public boolean isEnabled() { return enabled; }
    public void setAlpha(int a) { bgA = Math.max(0, Math.min(255, a)); _sync(); }

    // ── Contenitore ────────────────────────────────────────────────
    public void add(_VJUiWidget widget) { if (widget != null && !children.contains(widget)) { children.add(widget); relayout(); } }
    public void remove(_VJUiWidget widget) { children.remove(widget); relayout(); }
    public void clear() { children.clear(); }
    public boolean contains(_VJUiWidget widget) { return children.contains(widget); }
    public List<_VJUiWidget> getObjects() { return children; }
    public int getObjectCount() { return children.size(); }
    public boolean isEmpty() { return children.isEmpty(); }

    // ── Padding ────────────────────────────────────────────────────
    public void setPadding(int all) { padTop = padLeft = padRight = padBottom = all; relayout(); }
    public void setPadding(int left, int top, int right, int bottom) {
        padLeft = left; padTop = top; padRight = right; padBottom = bottom; relayout();
    }

    // ── Layout automatico ──────────────────────────────────────────
    public void setLayout(int mode) { layout = mode; relayout(); }
    public void setGridColumns(int cols) { gridCols = Math.max(1, cols); relayout(); }
    private void relayout() {
        if (layout == FREE || children.isEmpty()) return;
        int cx = (int) x + padLeft, cy = (int) y + padTop;
        int gap = 6;
        if (layout == VERTICAL) {
            for (_VJUiWidget c : children) { c.setPosition(cx, cy); cy += c.getHeight() + gap; }
        } else if (layout == HORIZONTAL) {
            for (_VJUiWidget c : children) { c.setPosition(cx, cy); cx += c.getWidth() + gap; }
        } else if (layout == GRID) {
            int col = 0, rowH = 0, startX = cx;
            for (_VJUiWidget c : children) {
                c.setPosition(cx, cy);
                rowH = Math.max(rowH, c.getHeight());
                cx += c.getWidth() + gap; col++;
                if (col >= gridCols) { col = 0; cx = startX; cy += rowH + gap; rowH = 0; }
            }
        }
    }

    // ── Scroll (memorizzato; nessun clipping avanzato in questa versione) ─
    private boolean scrollable = false, vScroll = false, hScroll = false;
    public void setScrollable(boolean v) { scrollable = v; }
    public void setVerticalScroll(boolean v) { vScroll = v; }
    public void setHorizontalScroll(boolean v) { hScroll = v; }

    // ── Ordine (z-order semplificato: nessun riordino del rendering) ─────
    public void bringToFront(_VJUiWidget widget) { }
    public void sendToBack(_VJUiWidget widget) { }

    // ── Clipping ───────────────────────────────────────────────────
    private boolean clip = false;
    public void setClip(boolean v) { clip = v; _sync(); }

    // ── Eventi ───────────────────────────────────────────────────
    private boolean _wasHover = false;
    public boolean isHovered() {
        boolean h = contains(_VJRuntime.mouseX, _VJRuntime.mouseY);
        _wasHover = h; return h;
    }
    public boolean isClicked() { return isHovered() && _VJRuntime.mouseLeft(); }
    public boolean contains(int mx, int my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    public boolean onClick() { return isClicked(); }
    public boolean onHover() { return isHovered(); }
    public boolean onEnter() { boolean was = _wasHover; return isHovered() && !was; }
    public boolean onExit() { boolean was = _wasHover; return !isHovered() && was; }

    // ── Animazioni (spostamento immediato; nessuna interpolazione qui) ───
    public void fadeIn() { setAlpha(255); }
    public void fadeOut() { setAlpha(0); }
    public void slideLeft() { move(-40, 0); }
    public void slideRight() { move(40, 0); }
    public void slideUp() { move(0, -40); }
    public void slideDown() { move(0, 40); }

    // ── Tema ───────────────────────────────────────────────────────
    public void setStyle(String s) {
        style = s;
        if ("Light".equalsIgnoreCase(s)) { bgR = 235; bgG = 235; bgB = 235; brR = 180; brG = 180; brB = 180; }
        else { bgR = 30; bgG = 30; bgB = 30; brR = 80; brG = 80; brB = 80; }
        _sync();
    }

    private void _sync() {
        _VJRuntime.print("##VJ_CMD## UI_SYNC PANEL " + id + " " + (int) x + " " + (int) y + " " + w + " " + h
                + " " + (visible ? 1 : 0)
                + " " + bgR + " " + bgG + " " + bgB + " " + bgA
                + " 255 255 255"
                + " " + brR + " " + brG + " " + brB + " " + brSize
                + " " + radius + " 0 0 0"
                + " 0 -1 " + (clip ? 1 : 0) + " =");
    }
}

""";
    }

    /**
     * Returns the _VJUi helper source. b64 returns "=" for null or empty input and UTF-8 Base64
     * otherwise. Base64 has no spaces, so the text at the end of each sync line is always one
     * non-empty token, even when it contains spaces. unb64 turns "=", null, empty or malformed
     * input into an empty string and decodes the rest as UTF-8.
     */
    public static String getUiUtilSource() {
        // hex trims the input, drops one leading '#', requires exactly six characters and parses
        // three two-digit hex pairs. So "#FF8000" gives {255, 128, 0}, while "#FFF" or "GG0000"
        // give null. UiButton applies it to the "color" and "hoverColor" resource keys and keeps
        // its default colours when it returns null.
        return """
import java.util.Base64;

/** Utility condivise dai widget UI (encoding testo per il protocollo ##VJ_CMD##). */
public class _VJUi {
    public static String b64(String s) {
        if (s == null || s.isEmpty()) return "=";
        return Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
    public static String unb64(String s) {
        if (s == null || s.isEmpty() || s.equals("=")) return "";
        try { return new String(Base64.getDecoder().decode(s), java.nio.charset.StandardCharsets.UTF_8); }
        catch (Exception e) { return ""; }
    }
    /** Converte "#RRGGBB" (come salvato dall'editor) in [r,g,b], o null se non valido. */
    public static int[] hex(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() != 6) return null;
        try {
            return new int[]{
                    Integer.parseInt(s.substring(0, 2), 16),
                    Integer.parseInt(s.substring(2, 4), 16),
                    Integer.parseInt(s.substring(4, 6), 16)
            };
        } catch (NumberFormatException e) { return null; }
    }
}

""";
    }

    /**
     * The returned source is read through an outer Java text block, so every escape is processed
     * twice: once here, once when the emitted file is compiled. "\\\\w" here becomes "\\w" in the
     * emitted source and finally the regex token \w. The resulting pattern matches "key": "value"
     * or "key": bare, where the key is word characters only. A quoted value ends at the first
     * unescaped double quote, and its backslash escapes are undone. A bare value stops at a comma, CR, LF or
     * closing brace and is trimmed; for example "x": 12.5, yields "12.5". The pattern scans the
     * whole file, so keys inside nested objects are delivered flat, in file order, and a later
     * duplicate key overwrites an earlier one through the applier. load returns false for a null
     * path, a missing file, an I/O error or a file with no matching field, and true once any field
     * was passed on. Exceptions other than IOException thrown by the applier are not caught here;
     * each widget's _applyProp swallows its own parse errors.
     */
    public static String getUiResSource() {
        // The whole file is read into memory and decoded as UTF-8. java.io.File resolves a
        // relative path against the working directory. A directory passes the exists check, but
        // readAllBytes throws IOException on it, so load returns false. FIELD is compiled once as
        // a static constant and shared by every call. load itself emits nothing; each widget
        // constructor calls _sync after it. All constructors except UiPanel's use its result to
        // decide whether to derive fontSize from the loaded height.
        return """
import java.io.*;
import java.nio.file.*;
import java.util.function.BiConsumer;
import java.util.regex.*;

/**
 * Carica un file risorsa .vj (JSON semplice, un campo per riga, generato
 * dall'editor di scena tramite project.VjSprite.toJson()) per un elemento UI.
 * Se il file non esiste ancora (perché l'elemento è stato creato solo via codice),
 * non fa nulla: il widget resta con i valori di default impostati dal costruttore.
 */
public class _VJUiRes {
    private static final Pattern FIELD = Pattern.compile("\\\"(\\\\w+)\\\"\\\\s*:\\\\s*(?:\\\"((?:[^\\\"\\\\\\\\]|\\\\\\\\.)*)\\\"|([^,\\\\n\\\\r}]+))");
    public static boolean load(String path, BiConsumer<String, String> applier) {
        if (path == null) return false;
        File f = new File(path);
        if (!f.exists()) return false;
        try {
            String json = new String(Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
            Matcher m = FIELD.matcher(json);
            boolean any = false;
            while (m.find()) {
                String k = m.group(1);
                String v = m.group(2) != null ? m.group(2).replaceAll("\\\\\\\\(.)", "$1") : m.group(3).trim();
                applier.accept(k, v);
                any = true;
            }
            return any;
        } catch (IOException ignored) {}
        return false;
    }
}

""";
    }

    /**
     * Returns the _VJUiWidget interface source. Its members are exactly what UiPanel needs from a
     * child: position and size to lay it out and shift it, setPosition to place it, and setVisible
     * to pass the panel's visibility down. UiText, UiTextField, UiButton and UiPanel all implement
     * it, so any of them can be added to a panel, including another panel.
     */
    public static String getUiWidgetSource() {
        // getWidth and getHeight set the spacing in the VERTICAL, HORIZONTAL and GRID layouts, so
        // a UiText child is spaced by its estimated size. UiPanel.setPosition reads getX and getY
        // back, and each widget returns them truncated to int from its double fields.
        return """
public interface _VJUiWidget {
    int getX();
    int getY();
    int getWidth();
    int getHeight();
    void setPosition(int x, int y);
    void setVisible(boolean v);
}

""";
    }
}
