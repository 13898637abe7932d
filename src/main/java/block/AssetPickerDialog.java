/*
 * Modal dialog that lets the user pick one image path from two tabs. The preset tab lists
 * AssetRegistry entries loaded from the classpath and is rebuilt whenever the search text or
 * category changes. The project tab lists every image found recursively under
 * projectRoot/src/resources, using paths relative to that folder. buildItem makes each tile;
 * clicking one records selectedPath and selectedItem, and a double-click closes the dialog. show
 * blocks in setVisible until dispose, then returns selectedPath, which Cancel and the title-bar
 * close reset to null.
 */
package block;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * AssetPickerDialog — thumbnail + nome, tab Asset Preset (con ricerca e categoria)
 * e tab Progetto.
 */
public class AssetPickerDialog extends JDialog {

    private static final Color BG        = new Color(30,  29,  28);
    private static final Color ITEM_BG   = new Color(40,  39,  38);
    private static final Color ITEM_SEL  = new Color(158, 122, 42);
    private static final Color FG        = new Color(212, 211, 208);
    private static final Color FG_DIM    = new Color(131, 129, 124);
    private static final Color BAR_BG    = new Color(37,  36,  35);

    /**
     * Result read by show after the dialog closes; it stays null if OK is pressed before any tile
     * has been clicked.
     */
    private String       selectedPath = null;
    /**
     * Tile currently drawn highlighted; paintComponent compares against it by identity.
     */
    private JPanel       selectedItem = null;
    private JPanel       presetGrid;
    /**
     * searchField and categoryBox are created by buildSearchBar, so refreshPresetGrid works only
     * after buildPresetTab has run.
     */
    private JTextField   searchField;
    private JComboBox<String> categoryBox;

    private AssetPickerDialog(Window owner, File projectRoot) {
        super(owner, "Pick Asset", Dialog.ModalityType.APPLICATION_MODAL);
        setSize(720, 520);
        setLocationRelativeTo(owner);
        // The title-bar close cancels like the Cancel button.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            // dispose() does not fire windowClosing, so OK and double-click keep the selection and
            // only the title-bar close clears it here.
            public void windowClosing(WindowEvent e) { selectedPath = null; }
        });
        setLayout(new BorderLayout());
        getContentPane().setBackground(BG);

        JTabbedPane tabs = new JTabbedPane();
        tabs.setBackground(new Color(37, 36, 35));
        tabs.setForeground(FG);
        tabs.setFont(new Font("Monospaced", Font.BOLD, 11));
        // The preset tab is built first, which also creates the search controls that
        // refreshPresetGrid reads.
        tabs.addTab("Preset Assets",  buildPresetTab());
        tabs.addTab("Project Assets", buildProjectTab(projectRoot));
        add(tabs, BorderLayout.CENTER);

        // Footer
        JLabel hint = new JLabel("  Double-click to select, or click + OK");
        hint.setFont(new Font("Monospaced", Font.ITALIC, 10));
        hint.setForeground(FG_DIM);

        JButton okBtn     = styledBtn("OK",     new Color(45, 110, 65));
        JButton cancelBtn = styledBtn("Cancel", new Color(80, 40, 40));
        // OK only closes; whatever selectedPath holds at that moment becomes the result.
        okBtn.addActionListener(e -> dispose());
        cancelBtn.addActionListener(e -> { selectedPath = null; dispose(); });

        JPanel footer = new JPanel(new BorderLayout());
        footer.setBackground(new Color(25, 24, 23));
        footer.setBorder(new MatteBorder(1, 0, 0, 0, new Color(52, 51, 50)));
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        btnRow.setBackground(new Color(25, 24, 23));
        btnRow.add(cancelBtn);
        btnRow.add(okBtn);
        footer.add(hint,   BorderLayout.WEST);
        footer.add(btnRow, BorderLayout.EAST);
        add(footer, BorderLayout.SOUTH);
    }

    /** Barra di ricerca */
    private JPanel buildSearchBar() {
        JPanel bar = new JPanel(new BorderLayout(8, 0));
        bar.setBackground(BAR_BG);
        bar.setBorder(new EmptyBorder(8, 10, 8, 10));

        searchField = new JTextField();
        searchField.setBackground(new Color(25, 24, 23));
        searchField.setForeground(FG);
        searchField.setCaretColor(FG);
        searchField.setFont(new Font("Monospaced", Font.PLAIN, 12));
        searchField.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(72, 71, 68)),
            BorderFactory.createEmptyBorder(4, 8, 4, 8)));

        JLabel searchIcon = new JLabel("🔍 ");
        searchIcon.setForeground(FG_DIM);
        searchIcon.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 13));

        // The category list comes from AssetRegistry, and the selected string is handed back
        // unchanged to AssetRegistry.search by refreshPresetGrid.
        List<String> cats = AssetRegistry.getCategories();
        categoryBox = new JComboBox<>(cats.toArray(new String[0]));
        categoryBox.setBackground(new Color(25, 24, 23));
        categoryBox.setForeground(FG);
        categoryBox.setFont(new Font("Monospaced", Font.PLAIN, 11));
        categoryBox.setPreferredSize(new Dimension(140, 28));

        JPanel left = new JPanel(new BorderLayout(4, 0));
        left.setBackground(BAR_BG);
        left.add(searchIcon,  BorderLayout.WEST);
        left.add(searchField, BorderLayout.CENTER);

        bar.add(left,        BorderLayout.CENTER);
        bar.add(categoryBox, BorderLayout.EAST);

        // Every key release rebuilds the whole grid, reloading and rescaling each matching
        // thumbnail.
        searchField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) { refreshPresetGrid(); }
        });
        categoryBox.addActionListener(e -> refreshPresetGrid());
        return bar;
    }

    private JPanel buildPresetTab() {
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(BG);
        wrapper.add(buildSearchBar(), BorderLayout.NORTH);

        // Zero rows with four columns lets rows grow as needed; 10 entries give three rows, the
        // last holding two tiles.
        presetGrid = new JPanel(new GridLayout(0, 4, 8, 8));
        presetGrid.setBackground(BG);
        presetGrid.setBorder(new EmptyBorder(12, 12, 12, 12));
        // The first fill is unfiltered; filtering starts with the first key release or category
        // change.
        fillPresetGrid(AssetRegistry.getAll());

        JScrollPane scroll = new JScrollPane(presetGrid);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(BG);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        wrapper.add(scroll, BorderLayout.CENTER);
        return wrapper;
    }

    private void refreshPresetGrid() {
        String query    = searchField.getText();
        String category = (String) categoryBox.getSelectedItem();
        List<AssetRegistry.AssetEntry> results = AssetRegistry.search(query, category);
        // Old tiles are removed and revalidate is needed so the layout recomputes before repaint;
        // selectedPath keeps any earlier choice even if its tile is filtered out.
        presetGrid.removeAll();
        fillPresetGrid(results);
        presetGrid.revalidate();
        presetGrid.repaint();
    }

    private void fillPresetGrid(List<AssetRegistry.AssetEntry> entries) {
        // An empty result puts one message label in the first grid cell in place of tiles.
        if (entries.isEmpty()) {
            JLabel empty = new JLabel("Nessun asset trovato", SwingConstants.CENTER);
            empty.setFont(new Font("Monospaced", Font.ITALIC, 11));
            empty.setForeground(FG_DIM);
            presetGrid.add(empty);
        } else {
            for (AssetRegistry.AssetEntry entry : entries) {
                ImageIcon thumb = loadClasspathThumb(entry.path());
                presetGrid.add(buildItem(entry.path(), entry.name(), entry.category(), thumb));
            }
        }
    }

    private JScrollPane buildProjectTab(File projectRoot) {
        JPanel grid = new JPanel(new GridLayout(0, 4, 8, 8));
        grid.setBackground(BG);
        grid.setBorder(new EmptyBorder(12, 12, 12, 12));

        if (projectRoot != null) {
            File resDir = new File(projectRoot, "src/resources");
            if (resDir.exists()) {
                List<File> images = new ArrayList<>();
                scanImages(resDir, images);
                for (File f : images) {
                    // Gives a slash-separated path relative to src/resources, e.g.
                    // root/src/resources/img/a.png becomes img/a.png.
                    String rel = resDir.toURI().relativize(f.toURI()).getPath();
                    ImageIcon thumb = loadFileThumb(f);
                    // Project tiles pass an empty subtitle, so buildItem gives them a single text
                    // row.
                    grid.add(buildItem(rel, f.getName(), "", thumb));
                }
            }
        }
        // Also true when projectRoot is null or src/resources is missing, so those cases show the
        // same message.
        if (grid.getComponentCount() == 0) {
            JLabel empty = new JLabel("No images found in src/resources/", SwingConstants.CENTER);
            empty.setFont(new Font("Monospaced", Font.ITALIC, 11));
            empty.setForeground(FG_DIM);
            grid.add(empty);
        }
        JScrollPane scroll = new JScrollPane(grid);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(BG);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        return scroll;
    }

    private JPanel buildItem(String path, String label, String subtitle, ImageIcon thumb) {
        // The tile paints its own rounded background, gold when it is selectedItem, and does not
        // call super, so the label children are drawn over it.
        JPanel item = new JPanel(new BorderLayout(0, 4)) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(this == selectedItem ? ITEM_SEL : ITEM_BG);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
                if (this == selectedItem) {
                    g2.setColor(new Color(255, 210, 100, 100));
                    g2.setStroke(new BasicStroke(1.5f));
                    g2.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, 10, 10);
                }
            }
        };
        // Non-opaque so the parent paints behind the rounded corners instead of leaving a square
        // fill.
        item.setOpaque(false);
        item.setBorder(new EmptyBorder(8, 8, 8, 8));
        item.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        JLabel thumbLbl = new JLabel(thumb, SwingConstants.CENTER) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(new Color(25,24,23));
                g2.fillRoundRect(0,0,getWidth(),getHeight(),6,6);
                // super draws the icon after the dark backdrop so the thumbnail sits on top.
                super.paintComponent(g);
            }
        };
        thumbLbl.setPreferredSize(new Dimension(80, 72));
        thumbLbl.setOpaque(false);

        // One text row for the name alone, or two when a subtitle such as a preset category is
        // shown.
        JPanel textPane = new JPanel(new GridLayout(subtitle.isEmpty()?1:2, 1, 0, 1));
        textPane.setOpaque(false);
        JLabel nameLbl = new JLabel(label, SwingConstants.CENTER);
        nameLbl.setFont(new Font("Monospaced", Font.BOLD, 10));
        nameLbl.setForeground(FG);
        textPane.add(nameLbl);
        if (!subtitle.isEmpty()) {
            JLabel subLbl = new JLabel(subtitle, SwingConstants.CENTER);
            subLbl.setFont(new Font("Monospaced", Font.PLAIN, 9));
            subLbl.setForeground(new Color(255, 218, 120));
            textPane.add(subLbl);
        }

        item.add(thumbLbl,  BorderLayout.CENTER);
        item.add(textPane,  BorderLayout.SOUTH);

        // The same listener goes on the tile and its thumbnail so clicks on either select the same
        // path.
        MouseAdapter ma = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The previous tile is repainted so its highlight is removed.
                if (selectedItem != null) selectedItem.repaint();
                selectedItem = item;
                selectedPath = path;
                item.repaint();
                // The first click of a double-click has already set the selection, so the second
                // closes the dialog with that path.
                if (e.getClickCount() == 2) dispose();
            }
            public void mouseEntered(MouseEvent e) { item.repaint(); }
            public void mouseExited(MouseEvent e)  { item.repaint(); }
        };
        item.addMouseListener(ma);
        thumbLbl.addMouseListener(ma);
        return item;
    }

    private ImageIcon loadClasspathThumb(String path) {
        try {
            // The leading slash resolves the entry path from the classpath root; a missing
            // resource or unreadable image falls back to the placeholder.
            URL url = AssetPickerDialog.class.getResource("/" + path);
            if (url != null) {
                BufferedImage img = ImageIO.read(url);
                if (img != null) return scaledIcon(img);
            }
        } catch (Exception ignored) {}
        return placeholderIcon();
    }

    private ImageIcon loadFileThumb(File f) {
        try {
            // ImageIO.read returns null for formats it cannot decode, which also leads to the
            // placeholder.
            BufferedImage img = ImageIO.read(f);
            if (img != null) return scaledIcon(img);
        } catch (Exception ignored) {}
        return placeholderIcon();
    }

    private ImageIcon scaledIcon(BufferedImage img) {
        int tw = 72, th = 64;
        // The smaller ratio keeps the aspect within 72x64: a 144x64 image gives min(0.5, 1.0) =
        // 0.5 and becomes 72x32, while a 36x32 image is scaled up by 2 to 72x64.
        float scale = Math.min((float) tw / img.getWidth(), (float) th / img.getHeight());
        int dw = (int)(img.getWidth()  * scale);
        int dh = (int)(img.getHeight() * scale);
        return new ImageIcon(img.getScaledInstance(dw, dh, Image.SCALE_SMOOTH));
    }

    private ImageIcon placeholderIcon() {
        // Same 72x64 box as scaledIcon, so placeholder tiles line up with real thumbnails.
        BufferedImage img = new BufferedImage(72, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(47,46,44));
        g.fillRoundRect(0,0,72,64,8,8);
        g.setColor(new Color(92,91,88));
        g.setFont(new Font("Monospaced", Font.PLAIN, 18));
        g.drawString("?", 28, 40);
        g.dispose();
        return new ImageIcon(img);
    }

    /**
     * Walks directories depth-first, adding files whose lowercased name ends in a listed
     * extension, so .PNG matches too; listFiles returning null skips that directory.
     */
    private void scanImages(File dir, List<File> out) {
        File[] fs = dir.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            if (f.isDirectory()) scanImages(f, out);
            else {
                String n = f.getName().toLowerCase();
                if (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")
                    || n.endsWith(".gif") || n.endsWith(".bmp")) out.add(f);
            }
        }
    }

    private JButton styledBtn(String text, Color bg) {
        JButton b = new JButton(text);
        b.setBackground(bg); b.setForeground(Color.WHITE);
        b.setFocusPainted(false); b.setFont(new Font("Arial", Font.BOLD, 12));
        b.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(bg.darker()), BorderFactory.createEmptyBorder(5, 14, 5, 14)));
        // Hover brightens the button and leaving restores the original colour.
        b.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e){b.setBackground(bg.brighter());}
            public void mouseExited (MouseEvent e){b.setBackground(bg);}
        });
        return b;
    }

    /**
     * Open the picker. Returns the selected relative path, or null if cancelled.
     * @param parent       Component used to find the parent window
     * @param projectRoot  Root of the current project (for Project tab), may be null
     */
    public static String show(Component parent, File projectRoot) {
        Window owner = SwingUtilities.getWindowAncestor(parent);
        // The owner is the window holding parent, and APPLICATION_MODAL blocks input to the other
        // windows while open.
        AssetPickerDialog dlg = new AssetPickerDialog(owner, projectRoot);
        // setVisible returns only after dispose hides the dialog, so selectedPath is final when
        // read.
        dlg.setVisible(true);   // blocks
        return dlg.selectedPath;
    }
}
