/*
 * A Swing window for pixel-level image editing. The outer frame holds the current tool, brush size
 * and primary/secondary colours, and builds the menu row, tool column, colour panel and status
 * bar. The nested PaintCanvas owns the BufferedImage being edited and turns mouse presses, drags
 * and releases into drawing. On every event it reads the tool, colours and brush size back through
 * the frame's getters, so a change in the side panels takes effect on the next event with no
 * notification. Each pixel-changing action first calls pushUndo to snapshot the image, and
 * undo/redo swap whole image copies between two stacks. File actions decode through ImageIO into
 * the canvas and write its current image back out.
 */
package block;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Queue;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Image Paint Editor — pixel editor window.
 * Supports: Pencil, Brush, Eraser, Fill (flood), Line, Rect, Ellipse,
 *           Eyedropper, Resize, Undo/Redo, Zoom, New/Open/Save.
 */
public class ImagePaintEditor extends JFrame {

    // ── State ─────────────────────────────────────────────────────────────

    private File       imageFile;
    /**
     * Created inside buildUI, so the constructor must run buildUI before loadImage or
     * newBlankImage, both of which dereference it.
     */
    private PaintCanvas paintCanvas;
    /**
     * Assigned near the end of buildUI; setStatus checks for null so a status message sent before
     * then is simply dropped.
     */
    private JLabel      statusLabel;
    /**
     * Read by the canvas on every mouse event and by each tool button while painting, to decide
     * which one is highlighted.
     */
    private Tool        currentTool    = Tool.PENCIL;
    /**
     * The left mouse button draws with primaryColor and the right button with secondaryColor;
     * Clear also fills with secondaryColor.
     */
    private Color       primaryColor   = Color.BLACK;
    private Color       secondaryColor = Color.WHITE;
    /**
     * Stroke width and dot diameter in image pixels, kept in 1..60 by the slider; the starting
     * value 4 matches the slider's initial value and its "4px" label.
     */
    private int         brushSize      = 4;

    /**
     * Kept as a field so that a tool change or eyedropper pick can repaint every tool button in
     * one call.
     */
    private JPanel toolPanel;

    /**
     * Dark-theme colours shared by the panels and buttons; ACCENT fills the active tool button and
     * FG colours button text.
     */
    private static final Color BG       = new Color(0x1B, 0x1A, 0x19);
    private static final Color PANEL_BG = new Color(0x22, 0x21, 0x20);
    private static final Color BTN_BG   = new Color(0x31, 0x30, 0x2F);
    private static final Color BTN_HOV  = new Color(0x46, 0x45, 0x43);
    private static final Color ACCENT   = new Color(0xFF, 0xCA, 0x50);
    private static final Color FG       = new Color(0xE7, 0xDD, 0xC7);

    // ── Tool definitions ──────────────────────────────────────────────────

    public enum Tool {
        /**
         * The canvas dispatches on these with == and switch: pencil, brush and eraser draw
         * freehand; line, rect and ellipse are drag shapes previewed on an overlay; fill and
         * eyedropper act once on press.
         */
        PENCIL, BRUSH, ERASER, FILL, LINE, RECT, ELLIPSE, EYEDROPPER, SELECT
    }

    // ── Constructor ───────────────────────────────────────────────────────

    public ImagePaintEditor(File imageFile) {
        // The title shows the file's name, or "New Image" when no file was given.
        super("🎨  Paint Editor  —  " + (imageFile != null ? imageFile.getName() : "New Image"));
        this.imageFile = imageFile;
        // Closing disposes only this frame instead of exiting the JVM.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(1100, 760);
        setMinimumSize(new Dimension(800, 560));
        // Passing null centres the window on the screen.
        setLocationRelativeTo(null);
        getContentPane().setBackground(BG);
        // Must precede the load below, because buildUI is where paintCanvas is created.
        buildUI();
        // A null or missing file yields a 512×512 white image; an existing file that ImageIO
        // cannot decode leaves the canvas image null, and the canvas handlers then return early
        // until New or Open supplies one.
        if (imageFile != null && imageFile.exists()) {
            loadImage(imageFile);
        } else {
            // Default: 512×512 blank
            paintCanvas.newBlankImage(512, 512);
        }
    }

    /** Open this editor in a new window. */
    public static void open(File imageFile) {
        // Construction and showing are queued onto the event dispatch thread, so this may be
        // called from any thread.
        SwingUtilities.invokeLater(() -> new ImagePaintEditor(imageFile).setVisible(true));
    }

    // ── UI Build ──────────────────────────────────────────────────────────

    private void buildUI() {
        // Regions used below: NORTH for the menu row, WEST for tools, CENTER for the scrolled
        // canvas, EAST for colours and SOUTH for the status bar.
        setLayout(new BorderLayout(0, 0));

        // Menu bar
        add(buildMenuBar(), BorderLayout.NORTH);

        // Left toolbar
        add(buildToolbar(), BorderLayout.WEST);

        // Center canvas
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBackground(new Color(0x14, 0x14, 0x13));

        // The canvas keeps this frame so it can read tool, colour and brush size and report
        // status.
        paintCanvas = new PaintCanvas(this);
        // Ctrl+Z / Ctrl+Y / Ctrl+Shift+Z on the root pane
        int ctrl = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        // Bound on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so the shortcuts fire
        // whichever child holds focus; getMenuShortcutKeyMaskEx yields Ctrl on most platforms and
        // Command on macOS.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ctrl),     "pe-undo");
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, ctrl),     "pe-redo");
        // Shift plus the shortcut key plus Z is a second key stroke mapped to the same redo
        // action.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ctrl | InputEvent.SHIFT_DOWN_MASK), "pe-redo");
        // The action-map keys must match the strings put into the input map above, or the
        // keystrokes resolve to nothing.
        getRootPane().getActionMap().put("pe-undo", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { paintCanvas.undo(); }
        });
        getRootPane().getActionMap().put("pe-redo", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { paintCanvas.redo(); }
        });
        // The canvas's preferred size, set by updatePreferredSize, fixes how far this pane can
        // scroll.
        JScrollPane scroll = new JScrollPane(paintCanvas);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(new Color(0x14, 0x14, 0x13));
        // 16 pixels per wheel notch or arrow click; the default increment is much smaller.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        scroll.getHorizontalScrollBar().setUnitIncrement(16);
        centerPanel.add(scroll, BorderLayout.CENTER);
        add(centerPanel, BorderLayout.CENTER);

        // Right color panel
        add(buildColorPanel(), BorderLayout.EAST);

        // Status bar
        statusLabel = new JLabel("  Ready");
        statusLabel.setFont(new Font("Monospaced", Font.PLAIN, 11));
        statusLabel.setForeground(new Color(0x7C, 0x79, 0x74));
        JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 3));
        statusBar.setBackground(new Color(0x19, 0x18, 0x17));
        statusBar.setBorder(new MatteBorder(1, 0, 0, 0, new Color(0x34, 0x33, 0x32)));
        statusBar.add(statusLabel);
        add(statusBar, BorderLayout.SOUTH);
    }

    /**
     * A flow panel of plain buttons used as a menu row, not a JMenuBar.
     */
    private JPanel buildMenuBar() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
        bar.setBackground(new Color(0x1E, 0x1D, 0x1C));
        bar.setBorder(new MatteBorder(0, 0, 1, 0, new Color(0x3A, 0x39, 0x37)));

        // Cancelling either dialog returns null so trim throws, and text that is not a number
        // throws in parseInt; the catch swallows both, and the canvas image is only replaced after
        // a new BufferedImage is successfully built.
        bar.add(menuBtn("New",   () -> {
            // ask size
            String w = JOptionPane.showInputDialog(this, "Width (px):", "512");
            String h = JOptionPane.showInputDialog(this, "Height (px):", "512");
            try {
                paintCanvas.newBlankImage(Integer.parseInt(w.trim()), Integer.parseInt(h.trim()));
            } catch (Exception ignored) {}
        }));
        bar.add(menuBtn("Open",  this::openFile));
        bar.add(menuBtn("Save",  this::saveFile));
        bar.add(menuBtn("Save As", this::saveFileAs));
        bar.add(sep());
        bar.add(menuBtn("Undo",  () -> paintCanvas.undo()));
        bar.add(menuBtn("Redo",  () -> paintCanvas.redo()));
        bar.add(sep());
        bar.add(menuBtn("Resize", this::resizeImage));
        // Flip and rotate each snapshot for undo inside the canvas before changing pixels.
        bar.add(menuBtn("Flip H", () -> paintCanvas.flipH()));
        bar.add(menuBtn("Flip V", () -> paintCanvas.flipV()));
        bar.add(menuBtn("Rotate 90°", () -> paintCanvas.rotate90()));
        bar.add(sep());
        // Clear paints the whole image with the secondary colour (white by default), not
        // transparent.
        bar.add(menuBtn("Clear", () -> paintCanvas.clearCanvas()));

        return bar;
    }

    /**
     * A 54-pixel-wide vertical column of tool buttons with the size slider below them.
     */
    private JPanel buildToolbar() {
        toolPanel = new JPanel();
        toolPanel.setLayout(new BoxLayout(toolPanel, BoxLayout.Y_AXIS));
        toolPanel.setBackground(PANEL_BG);
        toolPanel.setPreferredSize(new Dimension(54, 0));
        toolPanel.setBorder(new MatteBorder(0, 0, 0, 1, new Color(0x34, 0x33, 0x32)));

        // 8 pixels of top spacing before the first tool button.
        toolPanel.add(Box.createVerticalStrut(8));
        addToolBtn(toolPanel, Tool.PENCIL,     "✏", "Pencil");
        addToolBtn(toolPanel, Tool.BRUSH,      "🖌", "Brush");
        addToolBtn(toolPanel, Tool.ERASER,     "□", "Eraser");
        addToolBtn(toolPanel, Tool.FILL,       "🪣", "Fill");
        addToolBtn(toolPanel, Tool.LINE,       "╲", "Line");
        addToolBtn(toolPanel, Tool.RECT,       "▭", "Rectangle");
        addToolBtn(toolPanel, Tool.ELLIPSE,    "○", "Ellipse");
        addToolBtn(toolPanel, Tool.EYEDROPPER, "💧", "Eyedropper");
        toolPanel.add(Box.createVerticalStrut(10));
        // Brush size slider
        toolPanel.add(buildSizeSlider());
        // Vertical glue takes the leftover height so the buttons and slider stay packed at the
        // top.
        toolPanel.add(Box.createVerticalGlue());
        return toolPanel;
    }

    /**
     * No button keeps a selected flag; each one works out its active state while painting by
     * comparing currentTool with its captured tool. Repainting the whole toolPanel on selection
     * therefore also clears the highlight on the previously active button.
     */
    private void addToolBtn(JPanel parent, Tool tool, String icon, String tooltip) {
        JButton btn = new JButton(icon) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                boolean active = currentTool == tool;
                // Accent for the active tool, otherwise the hover colour while the model reports
                // rollover, else the plain background.
                g2.setColor(active ? ACCENT : (getModel().isRollover() ? BTN_HOV : BTN_BG));
                // Inset by 2 pixels on every side with 8-pixel rounded corners.
                g2.fillRoundRect(2, 2, getWidth()-4, getHeight()-4, 8, 8);
                g2.setColor(active ? Color.WHITE : FG);
                g2.setFont(getFont());
                FontMetrics fm = g2.getFontMetrics();
                // Centres the glyph: x = (width − textWidth)/2, and the baseline is (height +
                // ascent − descent)/2. For example, with height 40, ascent 16 and descent 4, the
                // baseline is (40+16−4)/2 = 26.
                g2.drawString(getText(),
                        (getWidth() - fm.stringWidth(getText())) / 2,
                        (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
            }
        };
        // A font with emoji glyphs so the pictographic labels can render.
        btn.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 16));
        btn.setPreferredSize(new Dimension(44, 40));
        btn.setMaximumSize(new Dimension(44, 40));
        // Non-opaque with no content fill or border, so only the custom rounded rectangle and
        // glyph appear.
        btn.setOpaque(false);
        btn.setContentAreaFilled(false);
        btn.setBorderPainted(false);
        btn.setFocusPainted(false);
        btn.setToolTipText(tooltip);
        btn.addActionListener(e -> { currentTool = tool; toolPanel.repaint(); });
        // Forces a repaint on enter and exit so the rollover colour chosen in paintComponent
        // updates at once.
        btn.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { btn.repaint(); }
            public void mouseExited (MouseEvent e) { btn.repaint(); }
        });
        // The FlowLayout wrapper centres the fixed 44×40 button horizontally inside the vertical
        // BoxLayout column.
        JPanel wrapper = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 2));
        wrapper.setBackground(PANEL_BG);
        wrapper.add(btn);
        parent.add(wrapper);
    }

    /**
     * Vertical slider from 1 to 60, starting at 4, with a label above it that mirrors the value.
     */
    private JPanel buildSizeSlider() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBackground(PANEL_BG);
        p.setBorder(new EmptyBorder(6, 4, 6, 4));
        JLabel lbl = new JLabel("4px");
        lbl.setFont(new Font("Monospaced", Font.PLAIN, 9));
        lbl.setForeground(new Color(0x86, 0x83, 0x7E));
        lbl.setAlignmentX(Component.CENTER_ALIGNMENT);
        JSlider slider = new JSlider(JSlider.VERTICAL, 1, 60, 4);
        slider.setBackground(PANEL_BG);
        slider.setPreferredSize(new Dimension(28, 120));
        slider.setMaximumSize(new Dimension(28, 120));
        // Fires repeatedly while the knob moves; since the canvas reads brushSize on each event, a
        // change made mid-stroke applies to the following segments.
        slider.addChangeListener(e -> {
            brushSize = slider.getValue();
            lbl.setText(brushSize + "px");
        });
        p.add(lbl);
        p.add(slider);
        return p;
    }

    /**
     * A 72-pixel-wide column: the overlapping primary/secondary swatch, then a scrollable palette
     * grid.
     */
    private JPanel buildColorPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(PANEL_BG);
        panel.setPreferredSize(new Dimension(72, 0));
        panel.setBorder(new MatteBorder(0, 1, 0, 0, new Color(0x34, 0x33, 0x32)));

        panel.add(Box.createVerticalStrut(10));
        // Current colors swatch
        JLabel clbl = new JLabel("COLOR");
        clbl.setFont(new Font("Monospaced", Font.BOLD, 8));
        clbl.setForeground(new Color(0x72, 0x6F, 0x6A));
        clbl.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(clbl);
        panel.add(Box.createVerticalStrut(6));

        // swatches panel for primary/secondary
        JPanel swatches = new JPanel(null) {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g;
                // Secondary behind
                g2.setColor(secondaryColor);
                g2.fillRoundRect(14, 14, 28, 28, 6, 6);
                g2.setColor(new Color(0x52, 0x51, 0x4E));
                g2.drawRoundRect(14, 14, 28, 28, 6, 6);
                // Primary front
                g2.setColor(primaryColor);
                g2.fillRoundRect(4, 4, 28, 28, 6, 6);
                g2.setColor(new Color(0x52, 0x51, 0x4E));
                g2.drawRoundRect(4, 4, 28, 28, 6, 6);
            }
        };
        swatches.setBackground(PANEL_BG);
        swatches.setPreferredSize(new Dimension(50, 52));
        swatches.setMaximumSize(new Dimension(50, 52));
        swatches.setAlignmentX(Component.CENTER_ALIGNMENT);
        swatches.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Click bottom-right = secondary picker, else primary picker
                if (e.getX() > 14 && e.getY() > 14) {
                    // showDialog returns null on cancel, so the colour only changes when the user
                    // confirms.
                    Color c = JColorChooser.showDialog(ImagePaintEditor.this, "Secondary Color", secondaryColor);
                    if (c != null) { secondaryColor = c; swatches.repaint(); }
                } else {
                    Color c = JColorChooser.showDialog(ImagePaintEditor.this, "Primary Color", primaryColor);
                    if (c != null) { primaryColor = c; swatches.repaint(); }
                }
            }
        });
        panel.add(swatches);

        panel.add(Box.createVerticalStrut(10));
        // Palette grid
        JLabel plbl = new JLabel("PALETTE");
        plbl.setFont(new Font("Monospaced", Font.BOLD, 8));
        plbl.setForeground(new Color(0x72, 0x6F, 0x6A));
        plbl.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel.add(plbl);
        panel.add(Box.createVerticalStrut(4));

        // 24 colours in a two-column grid, giving 12 rows.
        Color[] palette = {
            Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE,
            Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.ORANGE, Color.PINK,
            new Color(128,0,0), new Color(0,128,0), new Color(0,0,128),
            new Color(128,128,0), new Color(128,0,128), new Color(0,128,128),
            new Color(64,64,64), new Color(192,192,192),
            new Color(255,128,0), new Color(0,255,128), new Color(128,255,0),
            new Color(255,0,128), new Color(80,60,40), new Color(200,180,160)
        };
        // Zero rows with two columns lets GridLayout add as many rows as the palette needs.
        JPanel grid = new JPanel(new GridLayout(0, 2, 2, 2));
        grid.setBackground(PANEL_BG);
        grid.setMaximumSize(new Dimension(60, 300));
        for (Color c : palette) {
            // Each anonymous swatch captures its own loop colour c for both painting and click
            // handling.
            JPanel swatch = new JPanel() {
                @Override protected void paintComponent(Graphics g) {
                    g.setColor(c); g.fillRoundRect(0,0,getWidth(),getHeight(),4,4);
                    g.setColor(new Color(0,0,0,60));
                    g.drawRoundRect(0,0,getWidth()-1,getHeight()-1,4,4);
                }
            };
            swatch.setPreferredSize(new Dimension(22, 18));
            swatch.setOpaque(false);
            swatch.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            swatch.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    // Right-click sets the secondary colour and any other button sets the primary;
                    // only the big swatch needs repainting.
                    if (SwingUtilities.isRightMouseButton(e)) secondaryColor = c;
                    else primaryColor = c;
                    swatches.repaint();
                }
            });
            grid.add(swatch);
        }
        // The horizontal bar is disabled, so a grid taller than the 240-pixel viewport scrolls
        // vertically only.
        JScrollPane gridScroll = new JScrollPane(grid);
        gridScroll.setBorder(null);
        gridScroll.setBackground(PANEL_BG);
        gridScroll.getViewport().setBackground(PANEL_BG);
        gridScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        gridScroll.setMaximumSize(new Dimension(66, 240));
        gridScroll.setPreferredSize(new Dimension(66, 240));
        panel.add(gridScroll);

        panel.add(Box.createVerticalGlue());
        return panel;
    }

    // ── File operations ───────────────────────────────────────────────────

    private void openFile() {
        // The filter restricts what the chooser lists by extension; ImageIO still decides what can
        // actually be decoded.
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("Images", "png","jpg","jpeg","bmp","gif"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File chosen = fc.getSelectedFile();
            // setImage always stores a fresh copy, so a changed reference after loadImage proves
            // the decode succeeded; only then are the file and title switched to the chosen file.
            BufferedImage before = paintCanvas.getImage();
            loadImage(chosen);
            if (paintCanvas.getImage() != before) {
                imageFile = chosen;
                setTitle("🎨  Paint Editor  —  " + imageFile.getName());
            }
        }
    }

    /**
     * ImageIO.read returns null for a format it cannot decode, and that case silently changes
     * nothing; thrown exceptions produce an error dialog instead.
     */
    private void loadImage(File f) {
        try {
            BufferedImage img = javax.imageio.ImageIO.read(f);
            if (img != null) {
                // setImage snapshots the previous image first, so opening another file can be
                // undone.
                paintCanvas.setImage(img);
                setStatus("Loaded: " + f.getName() + "  (" + img.getWidth() + "x" + img.getHeight() + ")");
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Cannot open: " + ex.getMessage());
        }
    }

    /**
     * With no file yet, saving falls through to Save As to pick one.
     */
    public void saveFile() {
        if (imageFile == null) { saveFileAs(); return; }
        try {
            // The format comes from the text after the last dot, or "png" when the name has none.
            // Only "jpg" in any case is written as JPEG; every other extension is written as PNG
            // data.
            String ext = imageFile.getName().contains(".")
                ? imageFile.getName().substring(imageFile.getName().lastIndexOf('.')+1) : "png";
            BufferedImage out = paintCanvas.getImage();
            // JPEG has no alpha, so the ARGB image is flattened onto a new RGB image; drawImage's
            // white background colour fills transparent pixels with white.
            if (ext.equalsIgnoreCase("jpg")) {
                BufferedImage rgb = new BufferedImage(out.getWidth(), out.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = rgb.createGraphics();
                g.drawImage(out, 0, 0, Color.WHITE, null);
                g.dispose();
                out = rgb;
            }
            // ImageIO.write returns false when no writer exists for the format, rather than
            // throwing.
            if (!javax.imageio.ImageIO.write(out,
                ext.equalsIgnoreCase("jpg") ? "jpg" : "png", imageFile)) {
                JOptionPane.showMessageDialog(this, "Save error: no writer for this format");
                return;
            }
            setStatus("Saved: " + imageFile.getName());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Save error: " + ex.getMessage());
        }
    }

    /**
     * The chooser starts at the current file, or at "image.png" when there is none, and the chosen
     * name is given a .png suffix if it lacks one.
     */
    private void saveFileAs() {
        JFileChooser fc = new JFileChooser();
        fc.setSelectedFile(imageFile != null ? imageFile : new File("image.png"));
        fc.setFileFilter(new FileNameExtensionFilter("PNG Image","png"));
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            // imageFile is set before calling saveFile so that saveFile writes to it rather than
            // reopening this dialog.
            imageFile = fc.getSelectedFile();
            if (!imageFile.getName().endsWith(".png"))
                imageFile = new File(imageFile.getAbsolutePath() + ".png");
            saveFile();
            setTitle("🎨  Paint Editor  —  " + imageFile.getName());
        }
    }

    /**
     * The dialogs are prefilled with the current size. A cancel gives null and non-numeric text
     * fails parseInt; both are swallowed by the catch and leave the image untouched.
     */
    private void resizeImage() {
        String ws = JOptionPane.showInputDialog(this, "New width:", paintCanvas.getImage().getWidth());
        String hs = JOptionPane.showInputDialog(this, "New height:", paintCanvas.getImage().getHeight());
        try {
            int nw = Integer.parseInt(ws.trim());
            int nh = Integer.parseInt(hs.trim());
            paintCanvas.resizeImage(nw, nh);
        } catch (Exception ignored) {}
    }

    /**
     * The two leading spaces keep the text clear of the status bar's left edge.
     */
    public void setStatus(String msg) {
        if (statusLabel != null) statusLabel.setText("  " + msg);
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    static JButton menuBtn(String text, Runnable action) {
        JButton b = new JButton(text);
        b.setBackground(BTN_BG); b.setForeground(FG);
        b.setFont(new Font("Monospaced", Font.PLAIN, 11));
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(0x42,0x41,0x3E), 1),
            BorderFactory.createEmptyBorder(3, 8, 3, 8)));
        b.addActionListener(e -> action.run());
        b.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { b.setBackground(BTN_HOV); }
            public void mouseExited (MouseEvent e) { b.setBackground(BTN_BG); }
        });
        return b;
    }

    /**
     * A 1×20 vertical divider between groups of menu buttons.
     */
    static JSeparator sep() {
        JSeparator s = new JSeparator(JSeparator.VERTICAL);
        s.setPreferredSize(new Dimension(1, 20));
        s.setForeground(new Color(0x42, 0x41, 0x3E));
        return s;
    }

    // ══════════════════════════════════════════════════════════════════════
    //  INNER CLASS: PaintCanvas
    // ══════════════════════════════════════════════════════════════════════

    public static class PaintCanvas extends JPanel {

        /**
         * The editable pixels, null until the first New or Open. Every assignment below produces
         * TYPE_INT_ARGB, so alpha is always available for the eraser and for translucent colours.
         */
        private BufferedImage image;
        /**
         * Always the same size as image. Clearing it means replacing it with a new, fully
         * transparent image.
         */
        private BufferedImage overlay;   // shape preview
        private final ImagePaintEditor editor;

        // Undo / redo — undo history capped at MAX_UNDO entries
        private final Deque<BufferedImage> undoStack = new ArrayDeque<>();
        /**
         * Emptied by pushUndo, so any new edit discards the redo chain.
         */
        private final Deque<BufferedImage> redoStack = new ArrayDeque<>();

        /**
         * The previous drag position; each freehand segment runs from here to the new point.
         */
        private Point lastPoint;   // for freehand drawing
        private Point startPoint;  // for shape tools
        /**
         * True from a stroke-starting press until its release; fill and eyedropper return before
         * setting it, so their drags and releases are ignored.
         */
        private boolean drawing = false;

        /**
         * Screen pixels per image pixel, kept within 0.1..8 by the wheel handler.
         */
        private float zoom = 1.0f;
        private static final int MAX_UNDO = 40;

        public PaintCanvas(ImagePaintEditor editor) {
            this.editor = editor;
            setBackground(new Color(0x14, 0x14, 0x13));

            // One adapter registered as both mouse and motion listener covers press, drag, release
            // and move.
            MouseAdapter ma = new MouseAdapter() {
                @Override public void mousePressed (MouseEvent e) { onPress(e); }
                @Override public void mouseDragged (MouseEvent e) { onDrag(e); }
                @Override public void mouseReleased(MouseEvent e) { onRelease(e); }
                @Override public void mouseMoved   (MouseEvent e) {
                    if (image == null) return;
                    Point p = toImageCoords(e.getPoint());
                    // The status is only updated while the pointer is over the image, so moving
                    // over the margin leaves the last coordinates showing.
                    if (p.x >= 0 && p.x < image.getWidth() && p.y >= 0 && p.y < image.getHeight())
                        editor.setStatus("x=" + p.x + "  y=" + p.y
                            + "   " + image.getWidth() + "x" + image.getHeight()
                            + "  zoom=" + Math.round(zoom * 100) + "%");
                }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);

            // Ctrl+scroll to zoom
            addMouseWheelListener(e -> {
                if (e.isControlDown()) {
                    // Each notch multiplies the zoom by 1.1 toward the viewer or by 0.9 away, then
                    // clamps it. For example, 1.0 → 1.1 → 1.21 when zooming in, and one step back
                    // from 1.1 gives 0.99 rather than 1.0.
                    float factor = e.getWheelRotation() < 0 ? 1.1f : 0.9f;
                    zoom = Math.max(0.1f, Math.min(8f, zoom * factor));
                    updatePreferredSize();
                    repaint();
                } else {
                    // A component with its own wheel listener receives wheel events instead of its
                    // scroll pane, so a plain scroll is re-dispatched to the enclosing
                    // JScrollPane, converted to its coordinates.
                    Component sp = SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
                    if (sp != null) sp.dispatchEvent(SwingUtilities.convertMouseEvent(this, e, sp));
                }
            });
        }

        /**
         * Snapshots the old image for undo, then starts from an opaque white image and an empty
         * overlay of the same size.
         */
        public void newBlankImage(int w, int h) {
            pushUndo();
            image   = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE); g.fillRect(0, 0, w, h); g.dispose();
            overlay = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            updatePreferredSize();
            repaint();
        }

        /**
         * The source is copied into ARGB, so a JPEG's RGB or a GIF's indexed image becomes
         * drawable with alpha and is never shared with the caller.
         */
        public void setImage(BufferedImage img) {
            pushUndo();
            image = copyImage(img);
            overlay = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            updatePreferredSize();
            repaint();
        }

        public BufferedImage getImage() { return image; }

        /**
         * Adds a 60-pixel margin with a floor of 600×500. For example, 512×512 at zoom 2 gives
         * 1084×1084, and at zoom 1 gives 600×572.
         */
        private void updatePreferredSize() {
            if (image == null) return;
            int pw = Math.max(600, (int)(image.getWidth()  * zoom) + 60);
            int ph = Math.max(500, (int)(image.getHeight() * zoom) + 60);
            setPreferredSize(new Dimension(pw, ph));
            revalidate();
        }

        // Convert screen coords to image coords (account for centering/zoom)
        private Point toImageCoords(Point screen) {
            if (image == null) return new Point(0, 0);
            int offX = Math.max(0, (getWidth()  - (int)(image.getWidth()  * zoom)) / 2);
            int offY = Math.max(0, (getHeight() - (int)(image.getHeight() * zoom)) / 2);
            int ix = (int)((screen.x - offX) / zoom);
            int iy = (int)((screen.y - offY) / zoom);
            return new Point(ix, iy);
        }

        // ── Drawing tools ──────────────────────────────────────────────────

        private void onPress(MouseEvent e) {
            if (image == null) return;
            Point p = toImageCoords(e.getPoint());
            Color color = SwingUtilities.isRightMouseButton(e)
                ? editor.getSecondaryColor() : editor.getPrimaryColor();
            Tool tool = editor.getCurrentTool();

            // The eyedropper reads the pixel with its alpha (the true flag) and returns without
            // snapshotting, since it changes no pixels.
            if (tool == Tool.EYEDROPPER) {
                if (p.x >= 0 && p.x < image.getWidth() && p.y >= 0 && p.y < image.getHeight()) {
                    Color picked = new Color(image.getRGB(p.x, p.y), true);
                    if (SwingUtilities.isRightMouseButton(e)) editor.secondaryColor = picked;
                    else editor.setPrimaryColor(picked);
                    editor.toolPanel.repaint();
                }
                return;
            }
            // Fill snapshots and floods in one step and returns before drawing is set, so its drag
            // and release do nothing.
            if (tool == Tool.FILL) {
                pushUndo();
                floodFill(image, p.x, p.y, color);
                repaint();
                return;
            }
            // One snapshot per press, so a whole freehand drag or shape undoes as a single step.
            pushUndo();
            startPoint  = p;
            lastPoint   = p;
            drawing     = true;
            // A dot is painted on press so that a click with no drag still leaves a mark.
            if (tool == Tool.PENCIL || tool == Tool.BRUSH || tool == Tool.ERASER) {
                drawPoint(image, p, color, tool);
                repaint();
            }
        }

        private void onDrag(MouseEvent e) {
            if (!drawing || image == null) return;
            Point p = toImageCoords(e.getPoint());
            Color color = SwingUtilities.isRightMouseButton(e)
                ? editor.getSecondaryColor() : editor.getPrimaryColor();
            Tool tool = editor.getCurrentTool();

            switch (tool) {
                // Connects the previous and current positions with a round-capped line, so fast
                // drags leave no gaps between sampled points.
                case PENCIL, BRUSH, ERASER -> {
                    drawLine(image, lastPoint, p, color, tool);
                    lastPoint = p;
                    repaint();
                }
                case LINE, RECT, ELLIPSE -> {
                    // Draw preview on overlay
                    overlay = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = overlay.createGraphics();
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setColor(color);
                    // The stroke width is the brush size in image pixels; the overlay is scaled by
                    // zoom when painted.
                    g.setStroke(new BasicStroke(editor.getBrushSize()));
                    int x1 = startPoint.x, y1 = startPoint.y, x2 = p.x, y2 = p.y;
                    switch (tool) {
                        case LINE    -> g.drawLine(x1, y1, x2, y2);
                        // min and abs normalise the corners so dragging in any direction works.
                        // For example, start (50,40) and end (20,10) give a rectangle at (20,10)
                        // of size 30×30.
                        case RECT    -> g.drawRect(Math.min(x1,x2), Math.min(y1,y2),
                                                   Math.abs(x2-x1), Math.abs(y2-y1));
                        case ELLIPSE -> g.drawOval(Math.min(x1,x2), Math.min(y1,y2),
                                                   Math.abs(x2-x1), Math.abs(y2-y1));
                        default -> {}
                    }
                    g.dispose();
                    repaint();
                }
                default -> {}
            }
        }

        private void onRelease(MouseEvent e) {
            if (!drawing || image == null) return;
            // Cleared first so a second release without a new press is ignored.
            drawing = false;
            Point p = toImageCoords(e.getPoint());
            Color color = SwingUtilities.isRightMouseButton(e)
                ? editor.getSecondaryColor() : editor.getPrimaryColor();
            Tool tool = editor.getCurrentTool();

            // Repeats the preview's drawing code on the real image at the release point, then
            // discards the preview by resetting the overlay.
            if (tool == Tool.LINE || tool == Tool.RECT || tool == Tool.ELLIPSE) {
                Graphics2D g = image.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(color);
                g.setStroke(new BasicStroke(editor.getBrushSize()));
                int x1 = startPoint.x, y1 = startPoint.y, x2 = p.x, y2 = p.y;
                switch (tool) {
                    case LINE    -> g.drawLine(x1, y1, x2, y2);
                    case RECT    -> g.drawRect(Math.min(x1,x2), Math.min(y1,y2),
                                               Math.abs(x2-x1), Math.abs(y2-y1));
                    case ELLIPSE -> g.drawOval(Math.min(x1,x2), Math.min(y1,y2),
                                               Math.abs(x2-x1), Math.abs(y2-y1));
                    default -> {}
                }
                g.dispose();
                overlay = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
                repaint();
            }
        }

        // ── Drawing primitives ─────────────────────────────────────────────

        private void drawPoint(BufferedImage img, Point p, Color color, Tool tool) {
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int size = editor.getBrushSize();
            if (tool == Tool.ERASER) {
                g.setComposite(AlphaComposite.Clear);
                g.fillOval(p.x - size/2, p.y - size/2, size, size);
            } else {
                g.setColor(color);
                if (tool == Tool.BRUSH) {
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
                    g.fillOval(p.x - size/2, p.y - size/2, size, size);
                } else {
                    g.fillOval(p.x - size/2, p.y - size/2, Math.max(1, size/2), Math.max(1, size/2));
                }
            }
            g.dispose();
        }

        /**
         * Here every freehand tool gets a round stroke of the full brush width. The brush keeps
         * its 70% composite, and the eraser clears along the line instead of painting.
         */
        private void drawLine(BufferedImage img, Point from, Point to, Color color, Tool tool) {
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int size = editor.getBrushSize();
            if (tool == Tool.ERASER) {
                g.setComposite(AlphaComposite.Clear);
                g.setStroke(new BasicStroke(size, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            } else {
                g.setColor(color);
                if (tool == Tool.BRUSH) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
                g.setStroke(new BasicStroke(size, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            }
            g.drawLine(from.x, from.y, to.x, to.y);
            g.dispose();
        }

        /**
         * A breadth-first flood over 4-connected neighbours whose ARGB value exactly equals the
         * start pixel's. A click outside the image, or one that would fill a region with its own
         * colour, returns with nothing changed.
         */
        private void floodFill(BufferedImage img, int startX, int startY, Color fillColor) {
            if (startX < 0 || startX >= img.getWidth() || startY < 0 || startY >= img.getHeight()) return;
            int targetRGB = img.getRGB(startX, startY);
            // getRGB includes alpha, and setRGB below replaces pixels outright, so a translucent
            // fill colour is stored as-is rather than blended.
            int fillRGB   = fillColor.getRGB();
            if (targetRGB == fillRGB) return;

            int w = img.getWidth(), h = img.getHeight();
            // Indexed [x][y]. Marking a pixel when it is queued, not when it is polled, keeps each
            // pixel from entering the queue more than once.
            boolean[][] visited = new boolean[w][h];
            Queue<Point> queue = new LinkedList<>();
            queue.add(new Point(startX, startY));
            visited[startX][startY] = true;

            while (!queue.isEmpty()) {
                Point cp = queue.poll();
                img.setRGB(cp.x, cp.y, fillRGB);
                int[][] dirs = {{1,0},{-1,0},{0,1},{0,-1}};
                for (int[] d : dirs) {
                    int nx = cp.x + d[0], ny = cp.y + d[1];
                    if (nx >= 0 && nx < w && ny >= 0 && ny < h
                            && !visited[nx][ny] && img.getRGB(nx, ny) == targetRGB) {
                        visited[nx][ny] = true;
                        queue.add(new Point(nx, ny));
                    }
                }
            }
        }

        // ── Undo / Redo / Transform ────────────────────────────────────────

        public void undo() {
            // The current image is copied onto the redo stack before the popped snapshot replaces
            // it, so redo can restore it.
            if (undoStack.isEmpty()) return;
            redoStack.push(copyImage(image));
            image = undoStack.pop();
            overlay = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            repaint();
        }

        /**
         * Mirror of undo: the current image goes onto the undo stack and the redo head becomes
         * current.
         */
        public void redo() {
            if (redoStack.isEmpty()) return;
            undoStack.push(copyImage(image));
            image = redoStack.pop();
            overlay = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            repaint();
        }

        /**
         * Does nothing while image is null, so the first New or Open leaves no history entry.
         */
        private void pushUndo() {
            if (image == null) return;
            undoStack.push(copyImage(image));
            // Drop the oldest entries beyond MAX_UNDO
            if (undoStack.size() > MAX_UNDO) {
                ArrayDeque<BufferedImage> trim = new ArrayDeque<>(undoStack);
                while (trim.size() > MAX_UNDO) trim.pollLast();
                undoStack.clear();
                undoStack.addAll(trim);
            }
            redoStack.clear();
        }

        /**
         * Fills with the secondary colour, not transparency, after a snapshot for undo.
         */
        public void clearCanvas() {
            if (image == null) return;
            pushUndo();
            Graphics2D g = image.createGraphics();
            g.setColor(editor.getSecondaryColor());
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            repaint();
        }

        /**
         * A negative destination width mirrors the image: drawing starts at x = width and runs
         * leftward to 0. The size is unchanged, so the overlay is kept.
         */
        public void flipH() {
            if (image == null) return;
            pushUndo();
            BufferedImage flipped = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
            Graphics2D g = flipped.createGraphics();
            g.drawImage(image, image.getWidth(), 0, -image.getWidth(), image.getHeight(), null);
            g.dispose(); image = flipped; repaint();
        }

        /**
         * The same mirroring trick vertically, with the destination starting at y = height.
         */
        public void flipV() {
            if (image == null) return;
            pushUndo();
            BufferedImage flipped = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
            Graphics2D g = flipped.createGraphics();
            g.drawImage(image, 0, image.getHeight(), image.getWidth(), -image.getHeight(), null);
            g.dispose(); image = flipped; repaint();
        }

        /**
         * Width and height swap. The origin moves to the centre of the new image and rotates by
         * π/2, which turns the picture clockwise in Java2D's y-down space. The old image is then
         * drawn centred on that point. For example, 4×2 becomes 2×4, with the origin translated to
         * (1,2) and the image drawn at (−2,−1).
         */
        public void rotate90() {
            if (image == null) return;
            pushUndo();
            int w = image.getWidth(), h = image.getHeight();
            BufferedImage rotated = new BufferedImage(h, w, image.getType());
            Graphics2D g = rotated.createGraphics();
            g.translate(h / 2.0, w / 2.0);
            g.rotate(Math.PI / 2.0);
            g.drawImage(image, -w/2, -h/2, null);
            g.dispose(); image = rotated;
            overlay = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            updatePreferredSize(); repaint();
        }

        /**
         * Stretches to exactly nw×nh with bilinear sampling, without keeping the aspect ratio,
         * then resets the overlay and scroll size.
         */
        public void resizeImage(int nw, int nh) {
            if (image == null) return;
            pushUndo();
            BufferedImage resized = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = resized.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, nw, nh, null);
            g.dispose(); image = resized;
            overlay = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
            updatePreferredSize(); repaint();
        }

        /**
         * Draws src into a new ARGB image, giving a deep copy whose pixels are independent of the
         * source.
         */
        private BufferedImage copyImage(BufferedImage src) {
            BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = copy.createGraphics();
            g.drawImage(src, 0, 0, null);
            g.dispose();
            return copy;
        }

        // ── Painting ──────────────────────────────────────────────────────

        @Override protected void paintComponent(Graphics g) {
            // super clears the background; with no image there is nothing else to paint.
            super.paintComponent(g);
            if (image == null) return;

            Graphics2D g2 = (Graphics2D) g;
            // Bilinear smoothing when shrinking, nearest-neighbour when enlarging, so zoomed-in
            // pixels show as crisp blocks.
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                zoom < 1.0f ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                            : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

            // The same size and centring formula as toImageCoords; the two must agree or clicks
            // land off the pointer.
            int dw = (int)(image.getWidth()  * zoom);
            int dh = (int)(image.getHeight() * zoom);
            int offX = Math.max(0, (getWidth()  - dw) / 2);
            int offY = Math.max(0, (getHeight() - dh) / 2);

            // Checkered background for transparency
            int cs = Math.max(4, (int)(8 * zoom));
            // Checker cells are 8 screen pixels at zoom 1 with a minimum of 4; for example, zoom
            // 0.25 gives 2, raised to 4. Math.min trims the last row and column so the pattern
            // never extends past the image.
            for (int row = 0; row * cs < dh; row++) {
                for (int col = 0; col * cs < dw; col++) {
                    g2.setColor((row + col) % 2 == 0 ? new Color(180,180,180) : new Color(220,220,220));
                    g2.fillRect(offX + col * cs, offY + row * cs,
                                Math.min(cs, dw - col * cs), Math.min(cs, dh - row * cs));
                }
            }

            // Draw image
            g2.drawImage(image, offX, offY, dw, dh, null);

            // Overlay (shape preview)
            if (overlay != null) {
                // The overlay has the image's size and is scaled the same way, so preview shapes
                // line up with the pixels they will be committed to.
                g2.drawImage(overlay, offX, offY, dw, dh, null);
            }

            // Border
            g2.setColor(new Color(0x52, 0x51, 0x4E));
            g2.setStroke(new BasicStroke(1f));
            // A 1-pixel frame drawn just outside the image area.
            g2.drawRect(offX - 1, offY - 1, dw + 1, dh + 1);

            // Cursor preview (brush size)
            Tool tool = editor.getCurrentTool();
            // The size ring is shown only for freehand tools. getMousePosition returns null when
            // the pointer is outside the canvas, which skips it. The ring scales with zoom, has a
            // minimum of 2 pixels, and is dashed 3 on, 2 off.
            if (tool == Tool.PENCIL || tool == Tool.BRUSH || tool == Tool.ERASER) {
                Point mp = getMousePosition();
                if (mp != null) {
                    int sz = Math.max(2, (int)(editor.getBrushSize() * zoom));
                    g2.setColor(new Color(255, 255, 255, 120));
                    g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                        0f, new float[]{3f, 2f}, 0f));
                    g2.drawOval(mp.x - sz/2, mp.y - sz/2, sz, sz);
                }
            }
        }
    }

    // Getters for PaintCanvas to access editor state ───────────────────────

    public Color getPrimaryColor()   { return primaryColor; }
    /**
     * The canvas calls these on every mouse event and repaint instead of caching values, so panel
     * changes apply immediately.
     */
    public Color getSecondaryColor() { return secondaryColor; }
    public Tool  getCurrentTool()    { return currentTool; }
    public int   getBrushSize()      { return brushSize; }
    /**
     * Repaints the tool panel after changing the colour, as the eyedropper expects.
     */
    public void  setPrimaryColor(Color c) { primaryColor = c; toolPanel.repaint(); }
}
