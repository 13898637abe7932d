/*
 * Lists the image files and, when built for 3D, the .obj and .json files found in the project's
 * src/resources folder, and lets the user create, import, rename, delete, reveal and open them.
 * The constructor builds the top bar, the tabbed lists and the bottom action bar, then calls
 * reload, which scans the folder and rebuilds each list as clickable rows. Clicking a row stores
 * its File in selectedImageFile or selectedModelFile; row painting reads that field to draw the
 * highlight, and the action buttons act on it. Every list rebuild clears the selection and
 * disables the matching buttons. Actions that change the folder finish with a reload so the rows
 * match what is on disk.
 */
package block;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Resource browser for the images (and, in 3D projects, the .obj / .json models)
 * stored under the project's src/resources folder.
 */
public class ResourceEditorPanel extends JPanel {

    /**
     * Shared palette: BG fills the panel, the lists and their scroll viewports; ITEM_BG and
     * ITEM_SEL are the normal and selected row fills; FG and FG_DIM are the main and secondary
     * text colours; BTN_BG is the default button fill.
     */
    private static final Color BG       = new Color(30, 29, 28);
    private static final Color ITEM_BG  = new Color(40, 39, 38);
    private static final Color ITEM_SEL = new Color(147, 116, 43);
    private static final Color FG       = new Color(212, 211, 208);
    private static final Color FG_DIM   = new Color(131, 129, 124);
    private static final Color BTN_BG   = new Color(49, 48, 47);

    /**
     * A null projectRoot means no project is open; the reload methods show a message instead of a
     * list, and the create and import actions return at once.
     */
    private final File          projectRoot;
    private final BlockEditorWindow owner;
    /**
     * Fixed at construction; when false, the model tab, the model import button and the model
     * action buttons are never created, so their fields stay null.
     */
    private final boolean is3D;

    /**
     * Created by buildImageTab and buildModelTab; modelListPanel stays null when is3D is false,
     * which reloadModels checks before touching it.
     */
    private JPanel   imageListPanel;
    private JPanel   modelListPanel;
    /**
     * The current selection for each list, or null when nothing is selected; the action methods
     * return early on null.
     */
    private File     selectedImageFile = null;
    private File     selectedModelFile = null;
    /**
     * Filled in by buildActionBar; the model buttons stay null outside 3D mode, so
     * setModelActionsEnabled null-checks each one.
     */
    private JButton  openBtn, renameBtn, deleteBtn, editBtn;
    private JButton  openModelBtn, renameModelBtn, deleteModelBtn, viewModelBtn;
    private JTabbedPane tabs;

    public ResourceEditorPanel(File projectRoot, BlockEditorWindow owner, boolean is3D) {
        this.projectRoot = projectRoot;
        this.owner       = owner;
        this.is3D        = is3D;
        setLayout(new BorderLayout(0, 0));
        setBackground(BG);
        // buildUI must run before reload, because reload fills imageListPanel and modelListPanel,
        // which only exist once the tabs are built.
        buildUI();
        reload();
    }

    // ── Build UI ──────────────────────────────────────────────────────────────

    private void buildUI() {
        // Top bar
        JPanel topBar = buildTopBar();
        // BorderLayout holds the top bar in NORTH, the tabbed lists in CENTER and the action
        // buttons in SOUTH.
        add(topBar, BorderLayout.NORTH);

        // Tabs: Images | 3D Models
        tabs = new JTabbedPane();
        tabs.setBackground(new Color(35, 34, 33));
        tabs.setForeground(FG);
        tabs.setFont(new Font("Monospaced", Font.BOLD, 11));

        tabs.addTab("🖼 Images", buildImageTab());
        // The model tab is added only in 3D mode, so a non-3D panel has a single Images tab.
        if (is3D) tabs.addTab("🧩 3D Models", buildModelTab());

        add(tabs, BorderLayout.CENTER);

        // Bottom action bar
        add(buildActionBar(), BorderLayout.SOUTH);
    }

    private JPanel buildTopBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(new Color(35, 34, 33));
        bar.setBorder(new MatteBorder(0, 0, 1, 0, new Color(52, 51, 50)));

        // The title gains a "[3D]" suffix in 3D mode, for example "🖼  RESOURCE EDITOR  [3D]".
        JLabel title = new JLabel("  🖼  RESOURCE EDITOR" + (is3D ? "  [3D]" : ""));
        title.setFont(new Font("Monospaced", Font.BOLD, 11));
        title.setForeground(new Color(152, 149, 143));
        title.setBorder(new EmptyBorder(6, 4, 6, 4));
        bar.add(title, BorderLayout.WEST);

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 4));
        btnPanel.setBackground(new Color(35, 34, 33));

        JButton newBtn    = smallBtn("+ New Image", new Color(40, 100, 58));
        JButton importBtn = smallBtn("↑ Import", BTN_BG);
        JButton presetsBtn= smallBtn("🎮 Presets", new Color(122, 89, 48));
        JButton refreshBtn= smallBtn("↺ Refresh", BTN_BG);

        // These top-bar buttons need no selection: they create or copy files into src/resources,
        // or rescan it.
        newBtn.addActionListener(e -> createNewImage());
        importBtn.addActionListener(e -> importFile());
        presetsBtn.addActionListener(e -> importPresetAsset());
        refreshBtn.addActionListener(e -> reload());

        btnPanel.add(newBtn);
        btnPanel.add(importBtn);
        btnPanel.add(presetsBtn);
        btnPanel.add(refreshBtn);

        // The .obj/.json import button is offered only when the model list exists to show its
        // result.
        if (is3D) {
            JButton importModelBtn = smallBtn("🧩 Import .obj", new Color(132, 102, 27));
            importModelBtn.addActionListener(e -> importModelFile());
            btnPanel.add(importModelBtn);
        }

        bar.add(btnPanel, BorderLayout.EAST);
        return bar;
    }

    private JPanel buildImageTab() {
        imageListPanel = new JPanel();
        // A vertical BoxLayout stacks the rows top to bottom; reloadImages adds a 3-pixel strut
        // after each row and a glue at the end.
        imageListPanel.setLayout(new BoxLayout(imageListPanel, BoxLayout.Y_AXIS));
        imageListPanel.setBackground(BG);
        imageListPanel.setBorder(new EmptyBorder(6, 6, 6, 6));

        JScrollPane scroll = new JScrollPane(imageListPanel);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(BG);
        // The scroll step is raised to 16 pixels so the mouse wheel moves a useful distance
        // through 56-pixel rows.
        scroll.getVerticalScrollBar().setUnitIncrement(16);

        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setBackground(BG);
        wrap.add(scroll, BorderLayout.CENTER);
        return wrap;
    }

    private JPanel buildModelTab() {
        modelListPanel = new JPanel();
        // Same layout as the image list, so reloadModels can stack model rows the same way.
        modelListPanel.setLayout(new BoxLayout(modelListPanel, BoxLayout.Y_AXIS));
        modelListPanel.setBackground(BG);
        modelListPanel.setBorder(new EmptyBorder(6, 6, 6, 6));

        JScrollPane scroll = new JScrollPane(modelListPanel);
        scroll.setBorder(null);
        scroll.getViewport().setBackground(BG);
        scroll.getVerticalScrollBar().setUnitIncrement(16);

        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setBackground(BG);
        wrap.add(scroll, BorderLayout.CENTER);
        return wrap;
    }

    private JPanel buildActionBar() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 6));
        bar.setBackground(new Color(28, 27, 26));
        bar.setBorder(new MatteBorder(1, 0, 0, 0, new Color(52, 51, 50)));

        // These four buttons act on selectedImageFile; they start disabled and are enabled only
        // after a row is clicked.
        openBtn   = actionBtn("📂 Explorer", new Color(147, 120, 53));
        renameBtn = actionBtn("✏ Rename", BTN_BG);
        deleteBtn = actionBtn("🗑 Delete", new Color(100, 38, 38));
        editBtn   = actionBtn("🎨 Edit", new Color(45, 100, 75));

        openBtn.addActionListener(e -> openImageInExplorer());
        renameBtn.addActionListener(e -> renameImageSelected());
        deleteBtn.addActionListener(e -> deleteImageSelected());
        editBtn.addActionListener(e -> editImageSelected());

        bar.add(openBtn); bar.add(renameBtn); bar.add(deleteBtn); bar.add(editBtn);
        // No row is selected when the panel is built, so the image actions begin disabled.
        setImageActionsEnabled(false);

        if (is3D) {
            // In 3D mode a strut, a thin vertical separator and another strut divide the image
            // actions from the second set that acts on selectedModelFile.
            bar.add(Box.createHorizontalStrut(12));
            JSeparator sep = new JSeparator(JSeparator.VERTICAL);
            sep.setPreferredSize(new Dimension(1, 22));
            sep.setForeground(new Color(69, 68, 66));
            bar.add(sep);
            bar.add(Box.createHorizontalStrut(6));

            openModelBtn   = actionBtn("📂 Explorer", new Color(147, 120, 53));
            renameModelBtn = actionBtn("✏ Rename", BTN_BG);
            deleteModelBtn = actionBtn("🗑 Delete", new Color(100, 38, 38));
            viewModelBtn   = actionBtn("🧩 View 3D", new Color(153, 120, 27));

            openModelBtn.addActionListener(e -> openModelInExplorer());
            renameModelBtn.addActionListener(e -> renameModelSelected());
            deleteModelBtn.addActionListener(e -> deleteModelSelected());
            viewModelBtn.addActionListener(e -> viewModelSelected());

            bar.add(openModelBtn); bar.add(renameModelBtn);
            bar.add(deleteModelBtn); bar.add(viewModelBtn);
            setModelActionsEnabled(false);
        }

        return bar;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public void reload() {
        // Rescans src/resources and rebuilds both lists; the model list is rebuilt only in 3D
        // mode. Any selection is lost, so callers that want a row selected afterwards must set it
        // again after this call.
        reloadImages();
        if (is3D) reloadModels();
    }

    private void reloadImages() {
        // Old rows are removed first and the selection is cleared, because the rows and the
        // selected File may no longer match the folder.
        imageListPanel.removeAll();
        selectedImageFile = null;
        setImageActionsEnabled(false);

        // Each early exit still calls revalidate and repaint, because the removed rows would
        // otherwise stay painted.
        if (projectRoot == null) {
            imageListPanel.add(emptyLabel("No project open"));
            imageListPanel.revalidate(); imageListPanel.repaint();
            return;
        }

        File resourcesDir = new File(projectRoot, "src/resources");
        if (!resourcesDir.exists()) {
            imageListPanel.add(emptyLabel("No resources/ folder"));
            imageListPanel.revalidate(); imageListPanel.repaint();
            return;
        }

        List<File> images = new ArrayList<>();
        // listFiles returns null when the path cannot be read as a directory, for example when
        // src/resources exists but is a plain file; the list then stays empty and the "No images"
        // message is shown.
        File[] files = resourcesDir.listFiles();
        if (files != null) {
            // The sort is by exact name, so it is case-sensitive: "B.png" comes before "a.png"
            // because upper-case letters sort first.
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File f : files) if (isImage(f.getName())) images.add(f);
        }

        if (images.isEmpty()) {
            imageListPanel.add(emptyLabel("No images in resources/"));
        } else {
            for (File f : images) {
                imageListPanel.add(buildImageItem(f));
                imageListPanel.add(Box.createVerticalStrut(3));
            }
        }
        // The trailing glue takes up the leftover height, so rows keep their 56-pixel height at
        // the top instead of being spread down the viewport.
        imageListPanel.add(Box.createVerticalGlue());
        imageListPanel.revalidate(); imageListPanel.repaint();
    }

    private void reloadModels() {
        // Returns when the model tab was never built, which is the non-3D case.
        if (modelListPanel == null) return;
        modelListPanel.removeAll();
        selectedModelFile = null;
        setModelActionsEnabled(false);

        if (projectRoot == null) {
            modelListPanel.add(emptyLabel("No project open"));
            modelListPanel.revalidate(); modelListPanel.repaint();
            return;
        }

        File resourcesDir = new File(projectRoot, "src/resources");
        List<File> models = new ArrayList<>();
        // Unlike reloadImages, a missing folder is not reported separately here; it gives an empty
        // list and the "No .obj / .json models" message.
        if (resourcesDir.exists()) {
            File[] files = resourcesDir.listFiles();
            if (files != null) {
                Arrays.sort(files, Comparator.comparing(File::getName));
                for (File f : files) if (isModel(f.getName())) models.add(f);
            }
        }

        if (models.isEmpty()) {
            modelListPanel.add(emptyLabel("No .obj / .json models in resources/"));
        } else {
            for (File f : models) {
                modelListPanel.add(buildModelItem(f));
                modelListPanel.add(Box.createVerticalStrut(3));
            }
        }
        modelListPanel.add(Box.createVerticalGlue());
        modelListPanel.revalidate(); modelListPanel.repaint();
    }

    // ── Image item ────────────────────────────────────────────────────────────

    private JPanel buildImageItem(File file) {
        // The row paints its own rounded background. It compares its File with selectedImageFile
        // on every paint, so one repaint of the list updates both the newly selected row and the
        // previously selected one.
        JPanel item = new JPanel(new BorderLayout(8, 0)) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(file.equals(selectedImageFile) ? ITEM_SEL : ITEM_BG);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                if (file.equals(selectedImageFile)) {
                    // The selected row also gets a faint outline, drawn one pixel inside the edge
                    // so the stroke is not clipped.
                    g2.setColor(new Color(255, 207, 100, 80));
                    g2.setStroke(new BasicStroke(1.5f));
                    g2.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, 8, 8);
                }
            }
        };
        // The row is non-opaque because paintComponent fills only a rounded rectangle, and the
        // corners must show the list background.
        item.setOpaque(false);
        // The maximum height stops BoxLayout from stretching rows vertically, while the unbounded
        // width lets each row fill the list width.
        item.setMaximumSize(new Dimension(Integer.MAX_VALUE, 56));
        item.setPreferredSize(new Dimension(200, 56));
        item.setBorder(new EmptyBorder(6, 8, 6, 8));
        item.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // The thumbnail label scales its icon to fit and centres it, keeping the aspect ratio.
        // With the 44-pixel area, a 512×256 image gives scale = min(44/512, 44/256) ≈ 0.086, which
        // draws it at 44×22 with an 11-pixel top offset. A 16×16 image is scaled up to 44×44.
        JLabel thumb = new JLabel() {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.setColor(new Color(52, 51, 50));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 4, 4);
                // Until loadThumb delivers the icon, only the grey rounded box is drawn; if the
                // image cannot be read, the box stays empty.
                if (getIcon() instanceof ImageIcon ii) {
                    int iw = ii.getIconWidth(), ih = ii.getIconHeight();
                    float scale = Math.min((float)getWidth()/iw, (float)getHeight()/ih);
                    int dw = (int)(iw*scale), dh = (int)(ih*scale);
                    g2.drawImage(ii.getImage(), (getWidth()-dw)/2, (getHeight()-dh)/2, dw, dh, null);
                }
            }
        };
        thumb.setPreferredSize(new Dimension(44, 44));
        thumb.setOpaque(false);
        loadThumb(file, thumb);

        JPanel info = new JPanel(new GridLayout(2, 1, 0, 2));
        info.setOpaque(false);

        JLabel nameLbl = new JLabel(file.getName());
        nameLbl.setFont(new Font("Monospaced", Font.BOLD, 11));
        nameLbl.setForeground(FG);

        // The second line combines the file size and pixel size, for example "1 KB  •  512×512".
        // getImageDims reads the whole image here on the calling thread.
        JLabel sizeLbl = new JLabel(fmtSize(file.length()) + "  •  " + getImageDims(file));
        sizeLbl.setFont(new Font("Monospaced", Font.PLAIN, 10));
        sizeLbl.setForeground(FG_DIM);

        info.add(nameLbl);
        info.add(sizeLbl);

        item.add(thumb, BorderLayout.WEST);
        item.add(info, BorderLayout.CENTER);

        // Click
        MouseAdapter ma = new MouseAdapter() {
            // A click selects this row and enables the image actions. A double click also selects
            // it first, because the first click of the pair has already run this handler, and then
            // opens it through editImageSelected.
            @Override public void mouseClicked(MouseEvent e) {
                selectedImageFile = file;
                setImageActionsEnabled(true);
                imageListPanel.repaint();
                if (e.getClickCount() == 2) editImageSelected(); // double-click = edit
            }
            @Override public void mouseEntered(MouseEvent e) { item.repaint(); }
            @Override public void mouseExited(MouseEvent e)  { item.repaint(); }
        };
        // The same adapter is registered on the row, the thumbnail and the text panel, so a click
        // anywhere on the row selects it.
        item.addMouseListener(ma); thumb.addMouseListener(ma); info.addMouseListener(ma);
        return item;
    }

    // ── Model item ────────────────────────────────────────────────────────────

    private JPanel buildModelItem(File file) {
        // Same painting scheme as the image row, but checked against selectedModelFile.
        JPanel item = new JPanel(new BorderLayout(8, 0)) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(file.equals(selectedModelFile) ? ITEM_SEL : ITEM_BG);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                if (file.equals(selectedModelFile)) {
                    g2.setColor(new Color(255, 208, 80, 80));
                    g2.setStroke(new BasicStroke(1.5f));
                    g2.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, 8, 8);
                }
            }
        };
        item.setOpaque(false);
        item.setMaximumSize(new Dimension(Integer.MAX_VALUE, 56));
        item.setPreferredSize(new Dimension(200, 56));
        item.setBorder(new EmptyBorder(6, 8, 6, 8));
        item.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Model rows show a fixed emoji instead of a thumbnail, so no file reading is needed to
        // build them.
        JLabel iconLbl = new JLabel("🧩", SwingConstants.CENTER);
        iconLbl.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 28));
        iconLbl.setPreferredSize(new Dimension(44, 44));

        JPanel info = new JPanel(new GridLayout(2, 1, 0, 2));
        info.setOpaque(false);

        JLabel nameLbl = new JLabel(file.getName());
        nameLbl.setFont(new Font("Monospaced", Font.BOLD, 11));
        nameLbl.setForeground(new Color(255, 226, 140));

        // The suffix after the last dot is upper-cased as the type, for example "ship.obj" shows
        // "OBJ". isModel guarantees the name contains a dot.
        JLabel sizeLbl = new JLabel(fmtSize(file.length()) + "  •  " +
                file.getName().substring(file.getName().lastIndexOf('.')+1).toUpperCase());
        sizeLbl.setFont(new Font("Monospaced", Font.PLAIN, 10));
        sizeLbl.setForeground(FG_DIM);

        info.add(nameLbl); info.add(sizeLbl);
        item.add(iconLbl, BorderLayout.WEST);
        item.add(info, BorderLayout.CENTER);

        MouseAdapter ma = new MouseAdapter() {
            // A click selects this model; a double click also sends it to
            // Model3DEditorPanel.openViewer through viewModelSelected.
            @Override public void mouseClicked(MouseEvent e) {
                selectedModelFile = file;
                setModelActionsEnabled(true);
                modelListPanel.repaint();
                if (e.getClickCount() == 2) viewModelSelected(); // double-click = view 3D
            }
            @Override public void mouseEntered(MouseEvent e) { item.repaint(); }
            @Override public void mouseExited(MouseEvent e)  { item.repaint(); }
        };
        item.addMouseListener(ma); iconLbl.addMouseListener(ma); info.addMouseListener(ma);
        return item;
    }

    // ── Thumb loader ──────────────────────────────────────────────────────────

    private void loadThumb(File file, JLabel label) {
        // Each thumbnail is decoded on its own named thread, for example "thumb-hero.png", so
        // building the list does not wait on image decoding. ImageIO.read returns null for formats
        // it cannot decode; that case and any exception leave the label without an icon.
        new Thread(() -> {
            try {
                BufferedImage img = ImageIO.read(file);
                // The icon is set through invokeLater because Swing components must be updated on
                // the event dispatch thread.
                if (img != null) SwingUtilities.invokeLater(() -> {
                    label.setIcon(new ImageIcon(img));
                    label.repaint();
                });
            } catch (Exception ignored) {}
        }, "thumb-" + file.getName()).start();
    }

    // ── Button state ──────────────────────────────────────────────────────────

    private void setImageActionsEnabled(boolean e) {
        // The null checks allow calls before the buttons are created.
        if (openBtn   != null) openBtn.setEnabled(e);
        if (renameBtn != null) renameBtn.setEnabled(e);
        if (deleteBtn != null) deleteBtn.setEnabled(e);
        if (editBtn   != null) editBtn.setEnabled(e);
    }

    private void setModelActionsEnabled(boolean e) {
        // The model buttons are null outside 3D mode, so each one is checked before it is used.
        if (openModelBtn   != null) openModelBtn.setEnabled(e);
        if (renameModelBtn != null) renameModelBtn.setEnabled(e);
        if (deleteModelBtn != null) deleteModelBtn.setEnabled(e);
        if (viewModelBtn   != null) viewModelBtn.setEnabled(e);
    }

    // ── Image actions ─────────────────────────────────────────────────────────

    private void editImageSelected() {
        // Hands the selected file to ImagePaintEditor.open; with no selection it does nothing.
        if (selectedImageFile != null) ImagePaintEditor.open(selectedImageFile);
    }

    private void viewModelSelected() {
        // The owner window is passed along with the model file to Model3DEditorPanel.openViewer.
        if (selectedModelFile != null) Model3DEditorPanel.openViewer(selectedModelFile, owner);
    }

    private void openImageInExplorer() { openInExplorer(selectedImageFile); }

    private void openModelInExplorer() { openInExplorer(selectedModelFile); }

    /**
     * Shared by both lists; returns when nothing is selected.
     */
    private void openInExplorer(File file) {
        if (file == null) return;
        try {
            // The command is chosen from os.name: on Windows, explorer.exe with "/select," opens
            // the folder with the file highlighted; on macOS, "open -R" reveals the file; on other
            // systems, xdg-open opens the parent folder. Any launch failure is reported in a
            // dialog.
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win"))
                new ProcessBuilder("explorer.exe", "/select,", file.getAbsolutePath()).start();
            else if (os.contains("mac"))
                new ProcessBuilder("open", "-R", file.getAbsolutePath()).start();
            else
                new ProcessBuilder("xdg-open", file.getParentFile().getAbsolutePath()).start();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(owner, "Cannot open explorer: " + ex.getMessage());
        }
    }

    private void renameImageSelected() {
        // The callback runs only after a successful rename and rebuilds the image list;
        // reloadImages then clears the selection.
        renameFile(selectedImageFile, f -> { selectedImageFile = f; reloadImages(); });
    }

    private void renameModelSelected() {
        renameFile(selectedModelFile, f -> { selectedModelFile = f; reloadModels(); });
    }

    /**
     * Shared by both lists: each caller passes a callback that updates its own selection field and
     * rebuilds its own list.
     */
    private void renameFile(File file, Consumer<File> onDone) {
        if (file == null) return;
        String newName = JOptionPane.showInputDialog(owner, "New name:", file.getName());
        // Cancel (null) or a blank entry leaves the file alone.
        if (newName == null || newName.trim().isEmpty()) return;
        // The trimmed text is used as the whole new name in the same folder, extension included.
        // Renaming "hero.png" to "hero" therefore removes it from the image list on the next
        // rebuild, because isImage no longer matches.
        File renamed = new File(file.getParentFile(), newName.trim());
        // File.renameTo reports failure by returning false rather than throwing, so the false case
        // gets its own error dialog.
        if (file.renameTo(renamed)) onDone.accept(renamed);
        else JOptionPane.showMessageDialog(owner, "Rename failed!", "Error", JOptionPane.ERROR_MESSAGE);
    }

    private void deleteImageSelected() {
        if (selectedImageFile == null) return;
        // Only an explicit Yes proceeds; No or closing the dialog cancels.
        if (JOptionPane.showConfirmDialog(owner, "Delete \"" + selectedImageFile.getName() + "\"?",
                "Confirm", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        // File.delete returns false on failure, which shows the error dialog and leaves the list
        // unchanged.
        if (selectedImageFile.delete()) { selectedImageFile = null; setImageActionsEnabled(false); reloadImages(); }
        else JOptionPane.showMessageDialog(owner, "Delete failed!", "Error", JOptionPane.ERROR_MESSAGE);
    }

    private void deleteModelSelected() {
        if (selectedModelFile == null) return;
        if (JOptionPane.showConfirmDialog(owner, "Delete \"" + selectedModelFile.getName() + "\"?",
                "Confirm", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        // Same flow as image deletion, applied to selectedModelFile and the model list.
        if (selectedModelFile.delete()) { selectedModelFile = null; setModelActionsEnabled(false); reloadModels(); }
        else JOptionPane.showMessageDialog(owner, "Delete failed!", "Error", JOptionPane.ERROR_MESSAGE);
    }

    private void createNewImage() {
        if (projectRoot == null) return;
        String name = JOptionPane.showInputDialog(owner, "Image name (without extension):", "myimage");
        if (name == null || name.trim().isEmpty()) return;
        name = name.trim();
        // The check is case-sensitive, so "hero" becomes "hero.png" while "hero.PNG" becomes
        // "hero.PNG.png".
        if (!name.endsWith(".png")) name += ".png";
        File dir = new File(projectRoot, "src/resources");
        // mkdirs creates src/resources and any missing parents, so a new image can be made even
        // when the folder does not exist yet.
        dir.mkdirs();
        File newFile = new File(dir, name);
        try {
            // The new image is 512×512 ARGB, filled fully with opaque white; writing it replaces
            // any existing file of the same name.
            BufferedImage blank = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = blank.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 512, 512);
            g.dispose();
            ImageIO.write(blank, "png", newFile);
            // reload clears the selection, so the new file is selected only after it, which lets
            // its row paint highlighted and the image buttons become enabled.
            reload();
            selectedImageFile = newFile;
            setImageActionsEnabled(true);
            imageListPanel.repaint();
            ImagePaintEditor.open(newFile); // open the paint editor right away
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(owner, "Error creating image: " + ex.getMessage());
        }
    }

    private void importFile() {
        if (projectRoot == null) return;
        JFileChooser fc = new JFileChooser();
        // The filter only narrows what the chooser shows. A file of another type can still be
        // copied, and it then does not appear in the image list.
        fc.setFileFilter(new FileNameExtensionFilter("Images", "png", "jpg", "jpeg", "bmp", "gif"));
        if (fc.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) return;
        File src = fc.getSelectedFile();
        File dst = new File(new File(projectRoot, "src/resources"), src.getName());
        try {
            new File(projectRoot, "src/resources").mkdirs();
            // A file with the same name in src/resources is overwritten without asking.
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // reload rebuilds both lists, so in 3D mode the model list is rescanned too.
            reload();
            owner.setStatus("Imported: " + src.getName());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(owner, "Import error: " + ex.getMessage());
        }
    }

    private void importModelFile() {
        if (projectRoot == null) return;
        JFileChooser fc = new JFileChooser();
        // Same copy flow as importFile, limited in the chooser to .obj and .json files.
        fc.setFileFilter(new FileNameExtensionFilter("3D Models (.obj, .json)", "obj", "json"));
        if (fc.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION) return;
        File src = fc.getSelectedFile();
        File dst = new File(new File(projectRoot, "src/resources"), src.getName());
        try {
            new File(projectRoot, "src/resources").mkdirs();
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            reload();
            owner.setStatus("3D model imported: " + src.getName());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(owner, "Import error: " + ex.getMessage());
        }
    }

    private void importPresetAsset() {
        if (projectRoot == null) return;
        // AssetPickerDialog.show returns a relative path, or null when the user picks nothing.
        String picked = AssetPickerDialog.show(owner, projectRoot);
        if (picked == null) return;
        // A Project Assets pick is a path under src/resources: already in the project, used as is.
        if (new File(projectRoot, "src/resources/" + picked).isFile()) {
            owner.setStatus("Asset in project: " + picked);
            return;
        }
        try {
            // The pick is looked up on the classpath from the root by prefixing "/", so a path
            // like "sprites/player.png" resolves to "/sprites/player.png".
            URL url = getClass().getResource("/" + picked);
            if (url == null) { JOptionPane.showMessageDialog(owner, "Asset not found: " + picked, "Error", JOptionPane.ERROR_MESSAGE); return; }
            // Only the last path segment is kept, so "sprites/player.png" is saved as
            // src/resources/player.png and any folder structure is flattened.
            String filename = picked.substring(picked.lastIndexOf('/') + 1);
            File resDir = new File(projectRoot, "src/resources");
            resDir.mkdirs();
            File dest = new File(resDir, filename);
            // try-with-resources closes both streams even if the copy fails. The copy runs in
            // 4096-byte chunks until read returns -1, and FileOutputStream replaces any existing
            // file of that name.
            try (InputStream in = url.openStream(); FileOutputStream fos = new FileOutputStream(dest)) {
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            }
            reload();
            owner.setStatus("Preset imported: " + filename);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(owner, "Import error: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private JLabel emptyLabel(String text) {
        // Used for the placeholder text in an empty list. The centre X alignment keeps it centred
        // in the vertical BoxLayout, and the 30-pixel top border moves it down from the top edge.
        JLabel l = new JLabel(text, SwingConstants.CENTER);
        l.setFont(new Font("Monospaced", Font.ITALIC, 11));
        l.setForeground(FG_DIM);
        l.setAlignmentX(CENTER_ALIGNMENT);
        l.setBorder(new EmptyBorder(30, 0, 0, 0));
        return l;
    }

    /**
     * Top-bar buttons: the fill brightens on hover and is restored on exit, and the border is a
     * darker shade of the fill.
     */
    private JButton smallBtn(String text, Color bg) {
        JButton b = new JButton(text);
        b.setBackground(bg); b.setForeground(FG);
        b.setFont(new Font("Monospaced", Font.PLAIN, 11));
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(bg.darker(), 1),
                BorderFactory.createEmptyBorder(3, 8, 3, 8)));
        b.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { b.setBackground(bg.brighter()); }
            public void mouseExited(MouseEvent e)  { b.setBackground(bg); }
        });
        return b;
    }

    /**
     * Action-bar buttons are padded more than top-bar buttons. They change colour on hover only
     * while enabled, so disabled buttons do not light up.
     */
    private JButton actionBtn(String text, Color bg) {
        JButton b = new JButton(text);
        b.setBackground(bg); b.setForeground(FG);
        b.setFont(new Font("Monospaced", Font.PLAIN, 11));
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(bg.darker(), 1),
                BorderFactory.createEmptyBorder(4, 10, 4, 10)));
        b.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { if (b.isEnabled()) b.setBackground(bg.brighter()); }
            public void mouseExited(MouseEvent e)  { if (b.isEnabled()) b.setBackground(bg); }
        });
        return b;
    }

    private boolean isImage(String name) {
        // Matching ignores case, so "ICON.PNG" counts as an image.
        String l = name.toLowerCase();
        return l.endsWith(".png") || l.endsWith(".jpg") || l.endsWith(".jpeg")
                || l.endsWith(".bmp") || l.endsWith(".gif");
    }

    private boolean isModel(String name) {
        // Any .json file in the folder is listed as a model, whatever it contains.
        String l = name.toLowerCase();
        return l.endsWith(".obj") || l.endsWith(".json");
    }

    /**
     * KB uses integer division and MB one decimal, for example 1023 gives "1023 B", 1536 gives "1
     * KB", and 5242880 gives "5.0 MB". String.format uses the default locale, so the decimal mark
     * can be a comma.
     */
    private String fmtSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024*1024) return (bytes/1024) + " KB";
        return String.format("%.1f MB", bytes/(1024.0*1024));
    }

    /**
     * Returns width×height, for example "512×512", or "?" when ImageIO has no reader for the file
     * or reading fails.
     */
    private String getImageDims(File f) {
        try {
            BufferedImage img = ImageIO.read(f);
            if (img == null) return "?";
            return img.getWidth() + "×" + img.getHeight();
        } catch (Exception e) { return "?"; }
    }
}
