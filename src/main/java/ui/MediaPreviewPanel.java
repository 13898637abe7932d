/*
 * Shows a preview of one file inside a dark panel, picking the view from the lowercased file-name
 * suffix. showFile clears the panel and then builds one of three contents: a scaled image view
 * with an info strip, a placeholder for audio or video with a button that hands the file to the
 * operating system, or a red error label. The image is decoded once when the file is shown, and
 * each repaint only rescales that decoded copy to the current canvas size. The static isMedia lets
 * callers test a name against the same three suffix lists before calling showFile.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Pannello preview per immagini e media.
 *
 * Immagini: l'immagine viene letta una volta e ridisegnata scalata
 * con interpolazione bilineare su sfondo a scacchiera.
 *
 * Audio/Video: schermata placeholder con pulsante "Open"
 * che apre il file tramite Desktop.open().
 */
public class MediaPreviewPanel extends JPanel {

    /**
     * Holds the argument of the latest showFile call, or null after the panel has been cleared.
     */
    private File currentFile;

    public MediaPreviewPanel() {
        setLayout(new BorderLayout());
        setBackground(new Color(26, 25, 24));
    }

    // ── Categorie file ─────────────────────────────────────────────────────
    public static boolean isMedia(String fileName) {
        // Lowercasing here is needed because the suffix helpers compare only against lowercase
        // extensions, so a name such as PHOTO.JPG matches only after this step.
        String n = fileName.toLowerCase();
        return isImage(n) || isAudio(n) || isVideo(n);
    }

    /**
     * Expects an already lowercased name and matches on the suffix alone; the file contents are
     * not checked.
     */
    private static boolean isImage(String n) {
        return n.endsWith(".png")  || n.endsWith(".jpg")  || n.endsWith(".jpeg") ||
               n.endsWith(".gif")  || n.endsWith(".bmp")  || n.endsWith(".webp");
    }

    private static boolean isAudio(String n) {
        return n.endsWith(".wav") || n.endsWith(".mp3") || n.endsWith(".ogg") ||
               n.endsWith(".aac") || n.endsWith(".flac");
    }

    private static boolean isVideo(String n) {
        return n.endsWith(".mp4")  || n.endsWith(".avi")  || n.endsWith(".mov") ||
               n.endsWith(".mkv")  || n.endsWith(".webm");
    }

    /**
     * Each call rebuilds the panel from nothing; a name matching no category leaves it empty.
     */
    public void showFile(File file) {
        currentFile = file;
        // Drops the previous view's children, such as the SOUTH info strip of an image view, which
        // would otherwise stay next to the new content.
        removeAll();
        // A null file still needs revalidate and repaint, or the removed children would stay on
        // screen until the next layout.
        if (file == null) { revalidate(); repaint(); return; }
        String n = file.getName().toLowerCase();
        if (isImage(n))      buildImageView(file);
        else if (isAudio(n)) buildMediaView(file, "🎵", "audio", new Color(255,214,80), new Color(40,120,65));
        else if (isVideo(n)) buildMediaView(file, "🎬", "video", new Color(255,140,60), new Color(160,80,20));
        // Lays out and repaints the children just added by whichever builder ran.
        revalidate(); repaint();
    }

    // ── Immagine: vista scalata con info ───────────────────────────────────
    private void buildImageView(File file) {
        try {
            // ImageIO.read returns null, rather than throwing, when no installed reader accepts
            // the data, so both outcomes end in buildError.
            BufferedImage img = ImageIO.read(file);
            if (img == null) { buildError("Cannot read image file"); return; }

            // The canvas captures img from the enclosing scope, so resizing the panel never reads
            // the file again.
            JPanel canvas = new JPanel() {
                @Override protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    Graphics2D g2 = (Graphics2D) g;
                    // Bilinear = upscaling/downscaling fluido, nessuna scalettatura
                    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);

                    int pw = getWidth(), ph = getHeight();
                    // Taking the smaller ratio fits the whole image inside the canvas and keeps
                    // its aspect ratio, scaling up as well as down. For example, a 400×300 canvas
                    // and an 800×400 image give ratios of 0.5 and 0.75, so the scale is 0.5 and
                    // the image is drawn at 400×200.
                    double scale = Math.min((double) pw / img.getWidth(),
                                           (double) ph / img.getHeight());
                    int w  = (int)(img.getWidth()  * scale);
                    int h  = (int)(img.getHeight() * scale);
                    // Centers the scaled image. In the example above ox = 0 and oy = (300 − 200) /
                    // 2 = 50.
                    int ox = (pw - w) / 2;
                    int oy = (ph - h) / 2;

                    // Sfondo scacchiera (trasparenze)
                    int cs = 12;
                    // Tiles 12-pixel cells only under the image's footprint. The width and height
                    // passed to fillRect are clipped with Math.min, so the last row and column
                    // never spill past the image edge.
                    for (int cx = ox; cx < ox + w; cx += cs)
                        for (int cy = oy; cy < oy + h; cy += cs) {
                            // The cell's column index plus its row index decides the shade, so
                            // neighbouring cells alternate.
                            boolean even = ((cx - ox) / cs + (cy - oy) / cs) % 2 == 0;
                            g2.setColor(even ? new Color(62,62,61) : new Color(45,44,43));
                            g2.fillRect(cx, cy, Math.min(cs, ox + w - cx), Math.min(cs, oy + h - cy));
                        }

                    // Drawn after the checkerboard so that transparent pixels let the pattern show
                    // through.
                    g2.drawImage(img, ox, oy, w, h, null);
                }
            };
            canvas.setBackground(new Color(29, 28, 27));

            String dimStr  = img.getWidth() + " × " + img.getHeight() + " px";
            // Uses the file's byte length through fmtSize, which produces B, KB or MB text.
            String sizeStr = fmtSize(file.length());
            JLabel info = new JLabel(file.getName() + "    " + dimStr + "    " + sizeStr);
            info.setForeground(new Color(112, 111, 108));
            info.setFont(new Font("Monospaced", Font.PLAIN, 11));
            info.setHorizontalAlignment(SwingConstants.CENTER);
            info.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
            info.setBackground(new Color(22, 21, 20));
            info.setOpaque(true);

            // The canvas takes all remaining space in the center, and the info strip keeps only
            // its preferred height in the south.
            add(canvas, BorderLayout.CENTER);
            add(info,   BorderLayout.SOUTH);

        } catch (IOException e) {
            buildError("Error: " + e.getMessage());
        }
    }

    // ── Audio / Video: placeholder con pulsante apri ───────────────────────
    private void buildMediaView(File file, String emoji, String type, Color iconColor, Color btnColor) {
        // Stacks the icon, name, size and button vertically, and the glue above and below centers
        // the stack in the available height.
        JPanel center = new JPanel();
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.setBackground(new Color(26, 25, 24));

        JLabel icon = new JLabel(emoji, SwingConstants.CENTER);
        icon.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 88));
        icon.setForeground(iconColor);
        icon.setAlignmentX(CENTER_ALIGNMENT);

        JLabel nameLabel = new JLabel(file.getName(), SwingConstants.CENTER);
        nameLabel.setForeground(new Color(0xE7, 0xDD, 0xC7));
        nameLabel.setFont(new Font("Monospaced", Font.BOLD, 15));
        nameLabel.setAlignmentX(CENTER_ALIGNMENT);

        JLabel sizeLabel = new JLabel(fmtSize(file.length()) + "    " + type, SwingConstants.CENTER);
        sizeLabel.setForeground(new Color(102, 101, 98));
        sizeLabel.setFont(new Font("Monospaced", Font.PLAIN, 12));
        sizeLabel.setAlignmentX(CENTER_ALIGNMENT);

        JButton openBtn = new JButton("▶   Open " + type);
        openBtn.setBackground(btnColor);
        openBtn.setForeground(Color.WHITE);
        openBtn.setFocusPainted(false);
        openBtn.setFont(new Font("Arial", Font.BOLD, 14));
        openBtn.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(btnColor.darker(), 1),
            BorderFactory.createEmptyBorder(10, 32, 10, 32)));
        openBtn.setAlignmentX(CENTER_ALIGNMENT);
        // Hover only swaps between a brighter and the normal button colour; the action itself is
        // wired separately below.
        openBtn.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { openBtn.setBackground(btnColor.brighter()); }
            public void mouseExited (MouseEvent e) { openBtn.setBackground(btnColor); }
        });
        openBtn.addActionListener(e -> {
            // Desktop.getDesktop throws where the desktop API is unsupported, and open throws on
            // I/O failure; catching Exception routes both cases into the dialog. Inside the
            // lambda, this refers to the preview panel, which becomes the dialog's parent.
            try { Desktop.getDesktop().open(file); }
            catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Cannot open file: " + ex.getMessage());
            }
        });

        center.add(Box.createVerticalGlue());
        center.add(icon);
        center.add(Box.createVerticalStrut(16));
        center.add(nameLabel);
        center.add(Box.createVerticalStrut(6));
        center.add(sizeLabel);
        center.add(Box.createVerticalStrut(26));
        center.add(openBtn);
        center.add(Box.createVerticalGlue());

        add(center, BorderLayout.CENTER);
    }

    /**
     * Shared failure view for an unreadable or failing image, placed alone in the center slot.
     */
    private void buildError(String msg) {
        JLabel l = new JLabel(msg, SwingConstants.CENTER);
        l.setForeground(new Color(200, 80, 80));
        l.setFont(new Font("Monospaced", Font.PLAIN, 13));
        add(l, BorderLayout.CENTER);
    }

    /**
     * Uses binary units with integer division below 1 MB, so 1536 bytes shows as 1 KB, while
     * 1,572,864 bytes shows as 1.5 MB.
     */
    private static String fmtSize(long bytes) {
        if (bytes < 1024)        return bytes + " B";
        if (bytes < 1_048_576)   return (bytes / 1024) + " KB";
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%.1f MB", bytes / 1_048_576.0);
    }
}
