/*
 * Shows a project folder as a Swing tree and runs file operations from right-click menus.
 * loadProject walks the folder recursively into DefaultMutableTreeNode objects whose user objects
 * are File instances, and each action that writes to disk calls loadProject again to rebuild the
 * whole tree instead of editing single nodes. Double-clicks and menu actions go to the
 * FileTreeHost to open files, select scene elements and log to its console, and several actions
 * also report their change to the current CollabIntegration. A nested renderer picks an icon and
 * color from each file's extension and shows a colored dot for each remote user on that file. The
 * projectRoot field is the shared state: null means no project, and the menu and class-creation
 * entry points first try to load the host's current root before refusing.
 */
package utils;

import block.AssetRegistry;

import collab.CollabIntegration;
import collab.RemoteUser;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import project.JVLPreprocessor;

import ui.MainFrame;

public class FileTree extends JTree {

    /**
     * Receives open, select and log calls. Dialogs cast it to Component, so the object passed in
     * must also be a Swing component or those dialogs throw ClassCastException.
     */
    private final FileTreeHost mainFrame;
    /**
     * Null until loadProject runs. loadProject stores the root before it checks that the folder
     * exists, so this can hold a missing folder while the tree still shows the placeholder.
     */
    private File projectRoot;
    /**
     * Placeholder root labelled "No Project", kept for the tree's whole life and reused by
     * clearTree. While a project is loaded the model's root is a different, freshly built node.
     */
    private DefaultMutableTreeNode rootNode;
    /**
     * This is the same object getModel() returns, which is why loadProject can cast getModel() and
     * clearTree can use this field on the same model.
     */
    private DefaultTreeModel treeModel;

    /**
     * TREE_BG_LIGHT matches the light row color the cell renderer uses, so rows and the empty area
     * below them blend.
     */
    private static final Color TREE_BG_DARK  = new Color(22, 21, 20);
    private static final Color TREE_BG_LIGHT = new Color(255, 250, 242);

    /**
     * Starts with the visible "No Project" placeholder. The 28-pixel row height leaves room for
     * the renderer's FlowLayout panel with its 2-pixel vertical gaps.
     */
    public FileTree(FileTreeHost mainFrame) {
        this.mainFrame = mainFrame;
        rootNode  = new DefaultMutableTreeNode("No Project");
        treeModel = new DefaultTreeModel(rootNode);
        setModel(treeModel);
        applyTheme();
        setShowsRootHandles(true);
        setRootVisible(true);
        setCellRenderer(new FileTreeCellRenderer());
        setRowHeight(28);
        setBorder(new EmptyBorder(4, 0, 4, 0));
        setFont(new Font("Consolas", Font.PLAIN, 12));

        // getPathForLocation returns null when the click lands below or beside every row, so
        // clicks on empty tree space do nothing at all.
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path == null) return;
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                Object obj = node.getUserObject();

                // The row is selected before the menu opens so the highlight shows what the menu
                // acts on. A node whose user object is not a File, such as the placeholder string,
                // is passed as a null file and gets the folder menu for projectRoot.
                if (SwingUtilities.isRightMouseButton(e)) {
                    setSelectionPath(path);
                    showContextMenu(e, obj instanceof File ? (File) obj : null, node);
                } else if (e.getClickCount() == 2 && obj instanceof File file && file.isFile()) {
                    String name = file.getName().toLowerCase();
                    // .vj: select the matching scene element
                    if (name.endsWith(".vj")) {
                        // A .vj file is not opened as text; the host selects the scene element
                        // tied to it instead.
                        mainFrame.selectSceneElementByVjFile(file);
                    } else {
                        mainFrame.openFileInIDE(file);
                        // The run button is refreshed after every open because its state depends
                        // on which file the editor now holds.
                        mainFrame.updateRunButton();
                    }
                }
            }
        });
    }

    // ── Load project ──────────────────────────────────────────────────────────

    public void loadProject(File root) {
        // clearTree resets projectRoot to null and restores the placeholder, so a failed load
        // below leaves the tree empty but projectRoot still set to root.
        clearTree();
        projectRoot = root;
        if (root == null || !root.exists()) return;

        // A new root node is built on every load; nothing from the previous tree is reused, so
        // expansion state is lost after each reload.
        DefaultMutableTreeNode rn = new DefaultMutableTreeNode(root);
        addDir(rn, root, root);
        ((DefaultTreeModel) getModel()).setRoot(rn);
    }

    /**
     * Adds one child node per entry of dir and recurses into subfolders. listFiles returns null
     * for unreadable folders or non-folders, and that folder then simply gets no children. The
     * third parameter is only passed on.
     */
    private void addDir(DefaultMutableTreeNode parent, File dir, File projectRoot) {
        File[] files = dir.listFiles();
        if (files == null) return;
        // folders first, then files
        Arrays.sort(files, Comparator.comparing(f -> f.isFile() ? 1 : 0));
        for (File f : files) {
            // Skip bin/ and the .vj_tmp_src temp folder at any depth
            String n = f.getName();
            // The match is exact and case-sensitive and applies to files as well as folders, so a
            // file named bin is hidden too, while BIN is shown.
            if (n.equals("bin") || n.equals(".vj_tmp_src")) continue;
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(f);
            parent.add(node);
            if (f.isDirectory()) addDir(node, f, projectRoot);
        }
    }

    /**
     * Reuses rootNode rather than building a new one. setRoot makes the model fire a structure
     * change, so the tree redraws with only the placeholder.
     */
    public void clearTree() {
        projectRoot = null;
        rootNode.removeAllChildren();
        rootNode.setUserObject("No Project");
        treeModel.setRoot(rootNode);
    }

    public File getProjectRoot() { return projectRoot; }

    // ── Default folder helpers (NO src/ created unless it already exists) ──────

    /**
     * Default folder for .jvl class files.
     * Priority: existing jvl → existing main/jvl → existing src/java → existing src → create "jvl"
     */
    private File getDefaultSourceDir() {
        // Returns null without a project. Candidates are tried in order and only existing folders
        // count. Example: with both src and main/jvl present, main/jvl wins. The forward slash in
        // "main/jvl" is accepted by File on every platform. The fallback creates jvl, and the
        // result of mkdirs is ignored.
        if (projectRoot == null) return null;
        String[] candidates = {"jvl", "main/jvl", "src/java", "src"};
        for (String c : candidates) {
            File f = new File(projectRoot, c);
            if (f.exists() && f.isDirectory()) return f;
        }
        // Default: "jvl/"
        File jvl = new File(projectRoot, "jvl");
        jvl.mkdirs();
        return jvl;
    }

    /**
     * Default folder for media / resource files.
     * Priority: existing resources → existing src/resources → "resources"
     */
    private File getDefaultResourceDir() {
        // Unlike the source lookup, this one checks exists() only and does not create the fallback
        // folder, so callers must run mkdirs themselves, as importBundledAsset does.
        if (projectRoot == null) return null;
        File res = new File(projectRoot, "resources");
        if (res.exists()) return res;
        File legacy = new File(projectRoot, "src/resources");
        if (legacy.exists()) return legacy;
        // Default: "resources/" (NOT src/resources)
        return res;
    }


    // ── Context menu ──────────────────────────────────────────────────────────

    private void showContextMenu(MouseEvent e, File file, DefaultMutableTreeNode node) {
        // Right-clicking before a project was loaded into the tree pulls the host's current root
        // in first, so the menu works as soon as the host has a project open.
        if (projectRoot == null) {
            File hostRoot = mainFrame.getCurrentProjectRoot();
            if (hostRoot != null && hostRoot.exists()) {
                loadProject(hostRoot);
            }
        }
        if (projectRoot == null) {
            JOptionPane.showMessageDialog(this, "Please open a project first!", "No Project", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Theme colors are read each time a menu opens, so a theme change shows on the next
        // right-click without rebuilding anything.
        final boolean dark = MainFrame.isDark;
        final Color bg = dark ? new Color(28,27,26) : new Color(252,249,245);
        final Color fg = dark ? new Color(210,209,207) : new Color(41,40,39);
        final Color red = new Color(220,70,70);

        JPopupMenu popup = new JPopupMenu();
        popup.setBackground(bg);
        popup.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(dark ? new Color(63,62,60) : new Color(212,211,208), 1),
            BorderFactory.createEmptyBorder(3, 0, 3, 0)
        ));

        // Target dir: folder itself or parent
        File targetDir = (file != null && file.isDirectory()) ? file
                       : (file != null ? file.getParentFile() : projectRoot);

        // Detect if we right-clicked a file directly — use a more relevant menu
        if (file != null && !file.isDirectory()) {
            // Reached only for non-folder files. For these, targetDir is the parent folder, but
            // the file menus act on the file itself and open Explorer on its parent.
            String lo = file.getName().toLowerCase();
            // This list is narrower than the renderer's, so .flac, .avi or .mov files get the code
            // menu. The two file menus currently build the same items in the same order.
            boolean isMedia = lo.endsWith(".png") || lo.endsWith(".jpg") || lo.endsWith(".jpeg")
                || lo.endsWith(".bmp") || lo.endsWith(".gif")
                || lo.endsWith(".mp3") || lo.endsWith(".wav") || lo.endsWith(".ogg")
                || lo.endsWith(".mp4");
            if (isMedia) {
                buildMediaFileMenu(popup, file, node, bg, fg, red);
            } else {
                buildCodeFileMenu(popup, file, node, bg, fg, red);
            }
        } else {
            // Clicked a folder or empty area
            buildFolderMenu(popup, targetDir, node, bg, fg);
        }

        // Coordinates are those of the click relative to this tree, so the popup opens at the
        // pointer.
        popup.show(this, e.getX(), e.getY());
    }

    // ── Folder context menu ──────────────────────────────────────────────────

    private void buildFolderMenu(JPopupMenu popup, File targetDir,
            DefaultMutableTreeNode node, Color bg, Color fg) {

        // ── New submenu ──
        JMenu newMenu = styledMenu("🆕  New", bg, fg);
        // Each item's Runnable captures targetDir and node; nothing runs until the item is chosen.
        // On the root row targetDir is the project folder itself, so Rename and Delete there act
        // on the whole project after their dialogs.
        newMenu.add(menuItem("📂  Directory",    bg, fg, () -> createPackage(targetDir)));
        newMenu.add(menuItem("◈  JVL Class",    bg, fg, () -> createFile(targetDir, "jvl")));
        newMenu.add(menuItem("☕  Java Class",  bg, fg, () -> createFile(targetDir, "java")));
        newMenu.add(menuItem("⚙  YAML (.yml)",  bg, fg, () -> createFile(targetDir, "yml")));
        newMenu.add(menuItem("🖼  Empty PNG",   bg, fg, () -> createEmptyPng(targetDir)));
        newMenu.add(menuItem("♪  Empty OGG",   bg, fg, () -> createEmptyOgg(targetDir)));
        popup.add(newMenu);

        popup.addSeparator();

        // ── File operations ──
        popup.add(menuItem("⧉  Copy Path",  bg, fg, () -> copyPathToClipboard(targetDir)));
        // renameFile gets the clicked node, but it still reloads the whole tree afterwards, so the
        // node reference is not kept.
        popup.add(menuItem("✏  Rename",      bg, fg, () -> renameFile(targetDir, node)));
        // The red is rebuilt here with the same values showContextMenu passes to the file menus as
        // red.
        popup.add(menuItem("🗑  Delete",      bg, new Color(220,70,70), () -> deleteFileOrDir(targetDir)));
        popup.add(menuItem("ℹ  Properties",  bg, fg, () -> showFolderProperties(targetDir)));

        popup.addSeparator();

        // ── Open submenu ──
        JMenu openMenu = styledMenu("▷  Open", bg, fg);
        openMenu.add(menuItem("📁  Explorer",  bg, fg, () -> openInExplorer(targetDir)));
        // Inside acts on the node, not the folder: it expands and scrolls to the clicked row.
        openMenu.add(menuItem("📂  Inside",    bg, fg, () -> openInside(targetDir, node)));
        openMenu.add(menuItem(">_  Terminal",  bg, fg, () -> openTerminalAt(targetDir)));
        popup.add(openMenu);

        popup.addSeparator();

        // ── Import from IDE (textures, sounds, videos — always visible) ──
        popup.add(buildImportMenu(targetDir, bg, fg));
    }

    /**
     * Builds the file menu for non-media files. VJ Editor calls the same host methods as a
     * double-click on a non-.vj file, so here a .vj file can be opened in the editor instead of
     * selecting its scene element.
     */
    private void buildCodeFileMenu(JPopupMenu popup, File file,
            DefaultMutableTreeNode node, Color bg, Color fg, Color red) {
        popup.add(menuItem("⧉  Copy Path",  bg, fg, () -> copyPathToClipboard(file)));
        popup.add(menuItem("✏  Rename",      bg, fg, () -> renameFile(file, node)));
        popup.add(menuItem("🗑  Delete",      bg, red, () -> deleteFileOrDir(file)));
        popup.add(menuItem("ℹ  Properties",  bg, fg, () -> showProperties(file)));
        popup.addSeparator();
        JMenu openMenu = styledMenu("▷  Open", bg, fg);
        openMenu.add(menuItem("📁  Explorer",   bg, fg, () -> openInExplorer(file.getParentFile())));
        openMenu.add(menuItem("✎  VJ Editor",  bg, fg, () -> { mainFrame.openFileInIDE(file); mainFrame.updateRunButton(); }));
        popup.add(openMenu);
    }

    /**
     * Builds the menu for image, audio and mp4 files, with the same items and actions as the
     * code-file menu.
     */
    private void buildMediaFileMenu(JPopupMenu popup, File file,
            DefaultMutableTreeNode node, Color bg, Color fg, Color red) {
        popup.add(menuItem("⧉  Copy Path",  bg, fg, () -> copyPathToClipboard(file)));
        popup.add(menuItem("✏  Rename",      bg, fg, () -> renameFile(file, node)));
        popup.add(menuItem("🗑  Delete",      bg, red, () -> deleteFileOrDir(file)));
        popup.add(menuItem("ℹ  Properties",  bg, fg, () -> showProperties(file)));
        popup.addSeparator();
        JMenu openMenu = styledMenu("▷  Open", bg, fg);
        openMenu.add(menuItem("📁  Explorer",   bg, fg, () -> openInExplorer(file.getParentFile())));
        openMenu.add(menuItem("✎  VJ Editor",  bg, fg, () -> { mainFrame.openFileInIDE(file); mainFrame.updateRunButton(); }));
        popup.add(openMenu);
    }

    // ── IDE bundled asset lists ───────────────────────────────────────────────
    // Textures are provided by AssetRegistry at runtime

    private static final String[] BUNDLED_SOUNDS = {
        "click.ogg", "gunreloading.ogg", "gunshot.ogg", "scrol.ogg", "walk.ogg"
    };

    /**
     * Names are joined to "/videos/" and looked up on the classpath, so each entry must equal the
     * bundled resource's file name character for character, including spaces. The sound names work
     * the same way under "/sounds/".
     */
    private static final String[] BUNDLED_VIDEOS = {
        "Visual Java Turoeial.mp4"
    };

    // ── Import from IDE menu builder ──────────────────────────────────────────

    private JMenu buildImportMenu(File targetDir, Color bg, Color fg) {
        // Rebuilt on every right-click, so changes in AssetRegistry show on the next menu. The
        // LinkedHashMap keeps categories in the order they first appear. Example: entries A in
        // Blocks, B in Items, C in Blocks give Blocks [A, C] then Items [B].
        JMenu importMenu = styledMenu("⬇  Import from IDE", bg, fg);

        // Textures — populated from AssetRegistry
        JMenu texturesMenu = styledMenu("🖼  Textures", bg, fg);
        // Group by category
        Map<String, JMenu> textureCats = new LinkedHashMap<>();
        for (AssetRegistry.AssetEntry asset : AssetRegistry.getAll()) {
            JMenu catMenu = textureCats.computeIfAbsent(asset.category(),
                cat -> styledMenu(cat, bg, fg));
            // The copy is named after the last segment of the asset path. The leading "/" added
            // below makes Class.getResourceAsStream resolve from the classpath root rather than
            // from this class's package.
            String fileName = new File(asset.path()).getName();
            catMenu.add(menuItem("🖼  " + asset.name(), bg, fg,
                () -> importBundledAsset("/" + asset.path(), fileName, targetDir)));
        }
        for (JMenu catMenu : textureCats.values()) {
            texturesMenu.add(catMenu);
        }
        importMenu.add(texturesMenu);

        // Sounds
        JMenu soundsMenu = styledMenu("♪  Sounds", bg, fg);
        for (String s : BUNDLED_SOUNDS) {
            // Each lambda captures its own loop value s, so every item imports its own sound.
            soundsMenu.add(menuItem("♪  " + s, bg, fg, () -> importBundledAsset("/sounds/" + s, s, targetDir)));
        }
        importMenu.add(soundsMenu);

        // Videos
        JMenu videosMenu = styledMenu("▶  Videos", bg, fg);
        for (String v : BUNDLED_VIDEOS) {
            videosMenu.add(menuItem("▶  " + v, bg, fg, () -> importBundledAsset("/videos/" + v, v, targetDir)));
        }
        importMenu.add(videosMenu);

        return importMenu;
    }

    /** Copies a bundled IDE asset (from classpath) into the target directory. */
    private void importBundledAsset(String classpathPath, String fileName, File targetDir) {
        // A null target falls back to the resources folder, and mkdirs creates it if it is
        // missing. Without a project both are null and the call does nothing.
        if (targetDir == null) targetDir = getDefaultResourceDir();
        if (targetDir == null) return;
        targetDir.mkdirs();
        File dest = new File(targetDir, fileName);
        try (InputStream in = FileTree.class.getResourceAsStream(classpathPath)) {
            // getResourceAsStream returns null when the resource is absent; this is logged and
            // nothing is written.
            if (in == null) {
                mainFrame.getConsole().logError(0, "Risorsa IDE non trovata: " + classpathPath);
                return;
            }
            // REPLACE_EXISTING overwrites a project file of the same name without asking.
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (projectRoot != null) loadProject(projectRoot);
            mainFrame.getConsole().logInfo("Importato: " + fileName + " → " + dest.getPath());
        } catch (IOException ex) {
            mainFrame.getConsole().logError(0, "Errore import: " + ex.getMessage());
        }
    }

    // ── Copy path to clipboard ────────────────────────────────────────────────

    private void copyPathToClipboard(File file) {
        if (file == null) return;
        // The absolute path is copied, even though the tree shows only names. Passing null as
        // owner means no callback when another program takes the clipboard.
        StringSelection sel = new StringSelection(file.getAbsolutePath());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
        mainFrame.getConsole().logInfo("Path copiato: " + file.getAbsolutePath());
    }

    // ── Open Inside — expand and select node in tree ──────────────────────────

    private void openInside(File dir, DefaultMutableTreeNode node) {
        // The path is built from the node's ancestors, so it matches the current model only if the
        // tree was not reloaded since the menu opened.
        if (dir == null || node == null) return;
        TreePath path = new TreePath(node.getPath());
        expandPath(path);
        setSelectionPath(path);
        scrollPathToVisible(path);
    }

    // ── Open terminal at path ─────────────────────────────────────────────────

    private void openTerminalAt(File dir) {
        if (dir == null) return;
        try {
            // The os.name checks run in order, so a name containing "win" takes the first branch
            // even if it also contains "mac".
            String os = System.getProperty("os.name").toLowerCase();
            File wd = dir;
            if (os.contains("win")) {
                // On Windows, start opens a new console window, /K keeps it open after the
                // command, and cd /d also switches drive. The path is quoted for spaces.
                new ProcessBuilder("cmd.exe", "/c", "start", "cmd.exe", "/K",
                    "cd /d \"" + dir.getAbsolutePath() + "\"").start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", "-a", "Terminal", dir.getAbsolutePath()).start();
            } else {
                // Try common Linux terminals
                String[][] candidates = {
                    {"x-terminal-emulator"}, {"gnome-terminal"}, {"konsole"}, {"xterm"}
                };
                boolean started = false;
                for (String[] c : candidates) {
                    // start() throws IOException when the program isn't found, so the loop tries
                    // each terminal until one launches. directory(wd) makes it open in the chosen
                    // folder.
                    try { new ProcessBuilder(c).directory(wd).start(); started = true; break; }
                    catch (IOException ignored) {}
                }
                if (!started) mainFrame.getConsole().logError(0, "Nessun terminale trovato sul sistema.");
            }
        } catch (IOException ex) {
            mainFrame.getConsole().logError(0, "Errore apertura terminale: " + ex.getMessage());
        }
    }

    // ── Create empty PNG ──────────────────────────────────────────────────────

    private void createEmptyPng(File dir) {
        if (dir == null) return;
        // Cancel returns null and blank input counts as cancel. The suffix check ignores case:
        // "icon" becomes icon.png, "Icon.PNG" is kept as is.
        String name = JOptionPane.showInputDialog((Component) mainFrame, "Nome immagine:", "new_image");
        if (name == null || name.trim().isEmpty()) return;
        name = name.trim();
        if (!name.toLowerCase().endsWith(".png")) name += ".png";
        dir.mkdirs();
        File dest = new File(dir, name);
        try {
            // A new ARGB image starts with all pixels zero, which is fully transparent, so the
            // result is a blank 16x16 PNG. ImageIO.write replaces any file already at dest.
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            ImageIO.write(img, "png", dest);
            if (projectRoot != null) loadProject(projectRoot);
            CollabIntegration ci = CollabIntegration.current();
            if (ci != null && ci.isActive()) ci.broadcastNewAssetFile(dest);
            mainFrame.getConsole().logInfo("Creato: " + dest.getName());
        } catch (IOException ex) {
            mainFrame.getConsole().logError(0, "Errore creazione PNG: " + ex.getMessage());
        }
    }

    // ── Create empty OGG ──────────────────────────────────────────────────────

    private void createEmptyOgg(File dir) {
        // Same naming rules as createEmptyPng, with .ogg as the suffix.
        if (dir == null) return;
        String name = JOptionPane.showInputDialog((Component) mainFrame, "Nome suono:", "new_sound");
        if (name == null || name.trim().isEmpty()) return;
        name = name.trim();
        if (!name.toLowerCase().endsWith(".ogg")) name += ".ogg";
        dir.mkdirs();
        File dest = new File(dir, name);
        try {
            // Writes a zero-byte placeholder. An existing file is left untouched, yet it is still
            // reloaded and broadcast as new.
            if (!dest.exists()) dest.createNewFile();
            if (projectRoot != null) loadProject(projectRoot);
            CollabIntegration ci = CollabIntegration.current();
            if (ci != null && ci.isActive()) ci.broadcastNewAssetFile(dest);
            mainFrame.getConsole().logInfo("Creato: " + dest.getName() + " (placeholder vuoto)");
        } catch (IOException ex) {
            mainFrame.getConsole().logError(0, "Errore creazione OGG: " + ex.getMessage());
        }
    }

    // ── Show folder properties ────────────────────────────────────────────────

    private void showFolderProperties(File dir) {
        // Single-element arrays serve as mutable counters that countRecursive fills, because Java
        // passes primitives by value.
        long totalSize = 0;
        int fileCount = 0;
        // count recursively
        long[] sizes = { totalSize };
        int[]  fc   = { fileCount };
        // The count covers everything on disk, including bin and .vj_tmp_src folders that the tree
        // hides, so the numbers can exceed what the tree shows.
        countRecursive(dir, sizes, fc);
        totalSize = sizes[0]; fileCount = fc[0];

        String msg = "Nome: " + dir.getName()
            + "\nPath: " + dir.getAbsolutePath()
            + "\nTipo: Cartella"
            + "\nFile contenuti: " + fileCount
            + "\nDimensione totale: " + formatSize(totalSize)
            + "\nModificato: " + new java.util.Date(dir.lastModified());
        JOptionPane.showMessageDialog((Component) mainFrame, msg, "Properties", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Adds file sizes and counts files only; folders themselves are not counted. An unreadable
     * folder returns null from listFiles and is skipped.
     */
    private void countRecursive(File dir, long[] totalSize, int[] fileCount) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) countRecursive(f, totalSize, fileCount);
            else { totalSize[0] += f.length(); fileCount[0]++; }
        }
    }

    /**
     * 1024-based steps. Example: 1023 gives "1023 B", 1536 gives "1.5 KB", 5242880 gives "5.0 MB".
     * String.format uses the default locale, so the decimal mark may be a comma.
     */
    private String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024*1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Compares canonical paths by string prefix; canonical form resolves "." and ".." segments and
     * links. An I/O error while resolving reports false.
     */
    private boolean isInsideResources(File dir) {
        if (dir == null || projectRoot == null) return false;
        File res = new File(projectRoot, "resources");
        try { return dir.getCanonicalPath().startsWith(res.getCanonicalPath()); }
        catch (IOException e) { return false; }
    }

    /**
     * Swing calls action listeners on the event dispatch thread, so every action, including its
     * dialogs and disk work, runs there.
     */
    private JMenuItem menuItem(String text, Color bg, Color fg, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.setBackground(bg); item.setForeground(fg);
        item.setFont(new Font("Arial", Font.PLAIN, 12));
        item.setBorder(new EmptyBorder(5, 14, 5, 24));
        item.addActionListener(ev -> action.run());
        return item;
    }

    /**
     * The submenu's own popup is styled too, otherwise it would open with the default look. isDark
     * is read when the menu is built.
     */
    private JMenu styledMenu(String text, Color bg, Color fg) {
        JMenu m = new JMenu(text);
        m.setBackground(bg); m.setForeground(fg);
        m.setFont(new Font("Arial", Font.PLAIN, 12));
        m.getPopupMenu().setBackground(bg);
        m.getPopupMenu().setBorder(BorderFactory.createLineBorder(
            MainFrame.isDark ? new Color(63,62,60) : new Color(212,211,208), 1));
        return m;
    }

    // ── Create file (JVL / Java / YAML) ──────────────────────────────────────

    private void createFile(File dir, String ext) {
        // mkdirs runs before the dialog, so the target folder exists even if the user cancels.
        if (dir == null) return;
        dir.mkdirs();

        boolean isSource = ext.equals("jvl") || ext.equals("java");
        String prompt = isSource ? "Class name (es: MyClass):"
                                 : "File name:";
        String name = (String) JOptionPane.showInputDialog(
            (Component) mainFrame, prompt, "New " + ext.toUpperCase() + " File",
            JOptionPane.PLAIN_MESSAGE, null, null, ""
        );
        if (name == null || name.trim().isEmpty()) return;

        name = name.trim();
        // A typed extension is stripped so it isn't doubled. Example: "Player.jvl" with ext jvl
        // becomes "Player", and the file is Player.jvl.
        if (name.endsWith("." + ext)) {
            name = name.substring(0, name.length() - ext.length() - 1);
        }

        // Source files need a valid Java identifier as class name
        if (isSource && !name.matches("[A-Za-z_$][A-Za-z0-9_$]*")) {
            return;
        }

        String fileName = name + "." + ext;
        File newFile = new File(dir, fileName);

        if (newFile.exists()) {
            JOptionPane.showMessageDialog((Component) mainFrame, "File '" + fileName + "' already exists!", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            // Non-source names are not checked and may contain separators. Example: "cfg/app" as
            // YAML creates dir/cfg/app.yml, and this mkdirs creates cfg first.
            newFile.getParentFile().mkdirs();
            String content;
            if (isSource) {
                // The plugin skeleton keeps its method static because other project files call it
                // as ClassName.method().
                if (isMinecraftProject()) {
                    // Progetti Minecraft (plugin/mod): scheletro con sintassi stile Java classico
                    // (public class X) e un metodo static pronto all'uso. Il metodo va tenuto
                    // `static` perche' viene richiamato come "<NomeFile>.<metodo>()".
                    content =
                        "public class " + name + " {\n\n" +
                        "    // Classe di supporto per il plugin Minecraft.\n" +
                        "    // I metodi devono essere \"static\" per poterli richiamare come\n" +
                        "    // " + name + ".nomeMetodo(); da qualsiasi altro file del progetto\n" +
                        "    // (incluso il file main con gli eventi @On...).\n\n" +
                        "    static void esempio() {\n" +
                        "        Server.log(\"" + name + " caricata.\");\n" +
                        "        // Qui hai già a disposizione tutta l'API del plugin:\n" +
                        "        // VJPlayer, VJEntity, VJBlock, VJWorld, VJItem, Tag, Task,\n" +
                        "        // File, Config, Json, Scoreboard, BossBar, Gui, Server...\n" +
                        "    }\n\n" +
                        "}\n";
                } else {
                    content = "public class " + name + " {\n\n    // Your code here\n\n}\n";
                }
            } else if (ext.equals("json")) {
                content = "{}";
            } else if (ext.equals("yml") || ext.equals("yaml")) {
                content = "# Config\n";
            } else content = "";

            // getBytes uses the platform's default charset. The same content string is broadcast
            // below, so peers get the text before encoding.
            Files.write(newFile.toPath(), content.getBytes());
            if (projectRoot != null) loadProject(projectRoot);
            mainFrame.getConsole().logInfo("Created: " + newFile.getPath());
            // Only source files open in the editor; YAML and other files are just created and
            // shown in the tree.
            if (isSource) mainFrame.openFileInIDE(newFile);
            CollabIntegration ci = CollabIntegration.current();
            if (ci != null && ci.isActive()) ci.broadcastFileCreated(newFile, content);
        } catch (IOException ex) {
            mainFrame.getConsole().logError(0, "Error creating file: " + ex.getMessage());
        }
    }

    /** Controlla se il progetto corrente e' un plugin/mod Minecraft leggendo project.yml nella root. */
    private boolean isMinecraftProject() {
        // Any read failure or a missing project.yml means not a plugin project. (?s) lets .* span
        // newlines, so the type line may sit anywhere in the file, even inside a comment.
        if (projectRoot == null) return false;
        File yml = new File(projectRoot, "project.yml");
        if (!yml.exists()) return false;
        try {
            String content = new String(Files.readAllBytes(yml.toPath()));
            // Cerca "type: minecraft-plugin" / "type: minecraft-mod" in qualsiasi punto del file.
            return content.matches("(?s).*type:\\s*minecraft-(plugin|mod).*");
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * Dots become path separators, so "com.game.ui" creates three nested folders. The mkdirs
     * result is not checked, so the log line appears even if creation failed.
     */
    private void createPackage(File dir) {
        String name = JOptionPane.showInputDialog((Component) mainFrame, "Folder/Package name:");
        if (name == null || name.trim().isEmpty()) return;
        File pkg = new File(dir, name.trim().replace('.', File.separatorChar));
        pkg.mkdirs();
        if (projectRoot != null) loadProject(projectRoot);
        mainFrame.getConsole().logInfo("Created: " + name.trim());
    }

    /**
     * The new name is resolved in the same parent folder. An unchanged, blank or cancelled name
     * does nothing. An existing target gets the same message as a failed renameTo.
     */
    private void renameFile(File file, DefaultMutableTreeNode node) {
        String newName = JOptionPane.showInputDialog((Component) mainFrame, "New name:", file.getName());
        if (newName == null || newName.trim().isEmpty() || newName.trim().equals(file.getName())) return;
        File renamed = new File(file.getParentFile(), newName.trim());
        if (renamed.exists()) {
            JOptionPane.showMessageDialog((Component) mainFrame, "Rename failed!", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // renameTo returns false instead of throwing on failure, so the result must be checked.
        // Collaborators hear about the rename only after it succeeded on disk.
        if (file.renameTo(renamed)) {
            if (projectRoot != null) loadProject(projectRoot);
            mainFrame.getConsole().logInfo("Renamed to: " + renamed.getName());
            CollabIntegration ci = CollabIntegration.current();
            if (ci != null && ci.isActive()) broadcastRenamed(ci, file, renamed);
        } else {
            JOptionPane.showMessageDialog((Component) mainFrame, "Rename failed!", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** A rename reaches the session as the old path deleted and the new one created, file by file. */
    private static void broadcastRenamed(CollabIntegration ci, File from, File to) {
        // Runs after the rename, so it walks the new folder on disk and maps each child back to
        // its old path by name. Example: renaming folder a to b with x.png inside sends delete
        // a/x.png, new b/x.png, then delete a.
        File[] children = to.listFiles();
        if (children != null) {
            for (File c : children) broadcastRenamed(ci, new File(from, c.getName()), c);
            ci.broadcastFileDeleted(from);   // the old folder, emptied by the deletes above
            return;
        }
        // For a plain file the old path is deleted before the new one is sent, so peers never hold
        // both.
        ci.broadcastFileDeleted(from);
        ci.broadcastNewAssetFile(to);
    }

    /**
     * The confirm dialog names only the entry, not how many files a folder holds.
     */
    private void deleteFileOrDir(File file) {
        int r = JOptionPane.showConfirmDialog((Component) mainFrame,
            "Delete \"" + file.getName() + "\"?", "Confirm", JOptionPane.YES_NO_OPTION);
        if (r != JOptionPane.YES_OPTION) return;
        // Collaborators get each file, then each emptied folder, deepest first (the order of the
        // deletes), since neither the server nor a peer deletes a non-empty folder.
        java.util.List<File> gone = new java.util.ArrayList<>();
        // Collaborators are told only when every delete succeeded; the list follows the order of
        // the deletes.
        if (deleteRecursive(file, gone)) {
            if (projectRoot != null) loadProject(projectRoot);
            mainFrame.getConsole().logInfo("Deleted: " + file.getName());
            CollabIntegration ci = CollabIntegration.current();
            // This checks only that an instance exists, not that it is active as the other
            // broadcasts do.
            if (ci != null) for (File f : gone) ci.broadcastFileDeleted(f);
        } else {
            JOptionPane.showMessageDialog((Component) mainFrame, "Delete failed!", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Post-order: children are deleted and recorded before their folder, because File.delete fails
     * on non-empty folders. Example: folder d with f1 and sub/s1 records d/f1, d/sub/s1, d/sub, d,
     * with sibling order as listFiles gives it. It stops at the first failure.
     */
    private boolean deleteRecursive(File f, java.util.List<File> deleted) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) for (File c : files) if (!deleteRecursive(c, deleted)) return false;
        }
        if (!f.delete()) return false;
        deleted.add(f);
        return true;
    }

    /**
     * Size is shown only for regular files; anything else is labelled Directory.
     */
    private void showProperties(File file) {
        String msg = "Name: " + file.getName()
            + "\nPath: " + file.getAbsolutePath()
            + "\n" + (file.isFile() ? "Size: " + file.length() + " bytes\n" : "Type: Directory\n")
            + "Modified: " + new java.util.Date(file.lastModified());
        JOptionPane.showMessageDialog((Component) mainFrame, msg, "Properties", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Copies one chosen file into dir, overwriting a file of the same name, then reloads the tree.
     */
    private void uploadFileToDir(File dir) {
        if (dir == null) return;
        dir.mkdirs();
        JFileChooser fc = new JFileChooser();
        if (fc.showOpenDialog((Component) mainFrame) == JFileChooser.APPROVE_OPTION) {
            File src = fc.getSelectedFile();
            File dst = new File(dir, src.getName());
            try {
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (projectRoot != null) loadProject(projectRoot);
                mainFrame.getConsole().logInfo("Uploaded: " + src.getName());
            } catch (IOException ex) {
                mainFrame.getConsole().logError(0, "Upload error: " + ex.getMessage());
            }
        }
    }

    private void openInExplorer(File dir) {
        try {
            // A null or missing folder falls back to the process working directory. Launch
            // failures are ignored, so nothing is reported if the command is absent.
            File target = dir != null && dir.exists() ? dir : new File(".");
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win"))       new ProcessBuilder("explorer.exe", target.getAbsolutePath()).start();
            else if (os.contains("mac"))  new ProcessBuilder("open", target.getAbsolutePath()).start();
            else                          new ProcessBuilder("xdg-open", target.getAbsolutePath()).start();
        } catch (IOException e) { /* ignore */ }
    }

    // ── Class creation (public API) ───────────────────────────────────────────

    private void promptNewClass() {
        // Same lazy project load as the context menu. createNewClass repeats the check, so calling
        // it directly is also covered.
        if (projectRoot == null) {
            File hostRoot = mainFrame.getCurrentProjectRoot();
            if (hostRoot != null && hostRoot.exists()) {
                loadProject(hostRoot);
            }
        }
        if (projectRoot == null) {
            JOptionPane.showMessageDialog((Component) mainFrame,
                "Please open a project first!", "No Project", JOptionPane.WARNING_MESSAGE);
            return;
        }
        String name = JOptionPane.showInputDialog((Component) mainFrame,
            "Class name (es: Player):", "Nuova Classe", JOptionPane.PLAIN_MESSAGE);
        if (name == null || name.trim().isEmpty()) return;
        createNewClass(name.trim());
    }

    /**
     * Public entry that writes a new class file from JVLPreprocessor's template into the default
     * source folder, reloads the tree, opens the file and broadcasts it when a session is active.
     */
    public void createNewClass(String className) {
        if (projectRoot == null) {
            File hostRoot = mainFrame.getCurrentProjectRoot();
            if (hostRoot != null && hostRoot.exists()) {
                loadProject(hostRoot);
            }
        }
        if (projectRoot == null) {
            JOptionPane.showMessageDialog((Component) mainFrame,
                "Please open a project first!", "No Project", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Not null here, since projectRoot was checked above; the lookup may create the jvl
        // folder.
        File jvlDir = getDefaultSourceDir();
        jvlDir.mkdirs();
        // Only .jvl or .java names are kept as given. Example: "Player" becomes Player.jvl and
        // "Tool.java" stays Tool.java.
        if (!className.endsWith(".jvl") && !className.endsWith(".java")) className += ".jvl";
        File newFile = new File(jvlDir, className);
        if (newFile.exists()) {
            JOptionPane.showMessageDialog((Component) mainFrame, "File already exists!", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            // Strips the extension again to get the bare class name for the template: "Player.jvl"
            // becomes "Player".
            String simple = className.replace(".jvl","").replace(".java","");
            String content = JVLPreprocessor.defaultClassTemplate(simple);
            Files.write(newFile.toPath(), content.getBytes());
            loadProject(projectRoot);
            mainFrame.getConsole().logInfo("Created: " + newFile.getName());
            mainFrame.openFileInIDE(newFile);
            // Sync with remote users
            CollabIntegration ci = CollabIntegration.current();
            if (ci != null && ci.isActive()) {
                ci.broadcastFileCreated(newFile, content);
            }
        } catch (IOException ex) {
            mainFrame.getConsole().logError(0, "Error creating file: " + ex.getMessage());
        }
    }

    /**
     * Always copies into projectRoot/resources, not the src/resources folder the default lookup
     * may pick, overwriting a same-named file. Does nothing without a project.
     */
    public void uploadFile(File src) {
        if (projectRoot == null) return;
        File resDir = new File(projectRoot, "resources");
        resDir.mkdirs();
        File dst = new File(resDir, src.getName());
        try {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            loadProject(projectRoot);
            mainFrame.getConsole().logInfo("Uploaded: " + src.getName());
            CollabIntegration ci = CollabIntegration.current();
            if (ci != null && ci.isActive()) {
                // The sync result decides the message: TOO_BIG and SENT are logged, and any other
                // result stays silent.
                CollabIntegration.AssetSyncResult result = ci.broadcastNewAssetFile(dst);
                if (result == CollabIntegration.AssetSyncResult.TOO_BIG) {
                    mainFrame.getConsole().logInfo(
                        "Nota: '" + src.getName()
                        + "' supera i 20 MB, non viene sincronizzato automaticamente"
                        + " con gli altri utenti.");
                } else if (result == CollabIntegration.AssetSyncResult.SENT) {
                    mainFrame.getConsole().logInfo(
                        "'" + src.getName() + "' condiviso con gli altri utenti connessi.");
                }
            }
        } catch (IOException ex) {
            mainFrame.getConsole().logError(0, "Upload error: " + ex.getMessage());
        }
    }

    // ── Theme ─────────────────────────────────────────────────────────────────

    public void applyTheme() {
        // Only the tree's own colors change here. The renderer reads isDark for every cell, so
        // repaint is enough to recolor the rows.
        boolean dark = MainFrame.isDark;
        setBackground(dark ? TREE_BG_DARK : TREE_BG_LIGHT);
        setForeground(dark ? new Color(226,213,189) : new Color(40,39,38));
        repaint();
    }

    // ── Custom Cell Renderer ──────────────────────────────────────────────────

    private class FileTreeCellRenderer extends JPanel implements TreeCellRenderer {

        /**
         * One panel serves every row: Swing calls getTreeCellRendererComponent and then paints it,
         * so fields such as isSelected carry state from that call to the paint that follows.
         */
        private final JLabel iconLbl = new JLabel();
        private final JLabel nameLbl = new JLabel();
        private final JLabel userLbl = new JLabel();
        private boolean isSelected;

        /**
         * The unselected fill used in paintComponent; it equals the dark tree background.
         */
        private static final Color BG_ROW     = new Color(22,21,20);
        private static final Color BG_SEL     = new Color(63,62,59);
        /**
         * An alpha of 160 out of 255 makes the selection outline translucent over the row.
         */
        private static final Color BORDER_SEL = new Color(245,185,95,160);

        private static final Color FG_DIR   = new Color(222,197,138);
        private static final Color FG_JVL   = new Color(255,229,140);
        private static final Color FG_VJ    = new Color(255,209,165);
        private static final Color FG_JAVA  = new Color(255,233,180);
        private static final Color FG_IMG   = new Color(155,215,125);
        private static final Color FG_YAML  = new Color(245,178,78);
        private static final Color FG_JSON  = new Color(245,155,55);
        private static final Color FG_AUDIO = new Color(255,180,120);
        private static final Color FG_OTHER = new Color(153,152,150);
        private static final Color FG_ROOT  = new Color(246,230,199);

        FileTreeCellRenderer() {
            // LEFT alignment with 5-pixel horizontal and 2-pixel vertical gaps lays out icon, name
            // and badge in one line.
            setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));
            setOpaque(true);
            iconLbl.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 12));
            nameLbl.setFont(new Font("Consolas", Font.PLAIN, 12));
            // Collab-only label: mostra se qualcuno sta editando questo file ora.
            // Vuoto quando non c'e' nessuno (il componente resta invisibile
            // perche' e' vuoto), quindi non sporca la vista quando non collaborate.
            userLbl.setFont(new Font("Arial", Font.BOLD, 10));
            // The order of the add calls is the order on screen: icon, name, then the collaborator
            // badge.
            add(iconLbl); add(nameLbl); add(userLbl);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row, boolean focus) {
            isSelected = sel;
            // Light rows use the same color as TREE_BG_LIGHT, so unselected rows match the tree
            // background in both themes.
            setBackground(sel ? BG_SEL : (MainFrame.isDark ? BG_ROW : new Color(255,250,242)));

            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object obj = node.getUserObject();

            if (obj instanceof File file) {
                String n = file.getName();
                String lo = n.toLowerCase();

                if (file.isDirectory()) {
                    // The root is found by comparing with the user object of the model's current
                    // root, so after a reload the new root folder gets the hexagon icon and bold
                    // name.
                    boolean isRoot = file.equals(((DefaultMutableTreeNode) tree.getModel().getRoot()).getUserObject());
                    iconLbl.setText(isRoot ? "⬡" : (expanded ? "📂" : "📁"));
                    iconLbl.setForeground(isRoot ? new Color(245,185,95) : (sel ? Color.WHITE : FG_DIR));
                    style(isRoot ? file.getName() : n, sel ? Color.WHITE : (isRoot ? FG_ROOT : FG_DIR), isRoot ? Font.BOLD : Font.PLAIN);
                } else if (lo.endsWith(".jvl")) {
                    iconLbl.setText("◈");
                    style(n, sel ? Color.WHITE : FG_JVL, Font.PLAIN);
                } else if (lo.endsWith(".vj")) {
                    iconLbl.setText("✦");
                    style(n, sel ? Color.WHITE : FG_VJ, Font.PLAIN);
                } else if (lo.endsWith(".java")) {
                    iconLbl.setText("☕");
                    style(n, sel ? Color.WHITE : FG_JAVA, Font.PLAIN);
                } else if (lo.endsWith(".yml") || lo.endsWith(".yaml")) {
                    iconLbl.setText("⚙");
                    style(n, sel ? Color.WHITE : FG_YAML, Font.PLAIN);
                } else if (lo.endsWith(".json")) {
                    iconLbl.setText("{}");
                    style(n, sel ? Color.WHITE : FG_JSON, Font.PLAIN);
                } else if (lo.endsWith(".png")||lo.endsWith(".jpg")||lo.endsWith(".jpeg")||lo.endsWith(".gif")||lo.endsWith(".bmp")) {
                    iconLbl.setText("🖼");
                    style(n, sel ? Color.WHITE : FG_IMG, Font.PLAIN);
                } else if (lo.endsWith(".wav")||lo.endsWith(".mp3")||lo.endsWith(".ogg")||lo.endsWith(".flac")) {
                    iconLbl.setText("♪");
                    style(n, sel ? Color.WHITE : FG_AUDIO, Font.PLAIN);
                } else if (lo.endsWith(".mp4")||lo.endsWith(".avi")||lo.endsWith(".mov")) {
                    iconLbl.setText("▶");
                    style(n, sel ? Color.WHITE : FG_OTHER, Font.PLAIN);
                } else {
                    iconLbl.setText("◻");
                    style(n, sel ? Color.WHITE : FG_OTHER, Font.PLAIN);
                }

                // Updated for every File row, since the shared panel would otherwise keep the
                // previous row's tooltip.
                setToolTipText(file.getAbsolutePath());
                // Runs for every File row so a stale badge from the previous row is cleared.
                updateCollabBadge(file);
            }
            return this;
        }

        /**
         * Aggiorna la label collab per questo file — mostra i pallini colorati
         * degli utenti connessi che stanno editando questo file adesso.
         * Completamente invisibile (label vuota) quando non collaborate.
         */
        private void updateCollabBadge(File file) {
            // The badge is cleared first because the panel is shared; without a project or an
            // active session it stays empty and takes no visible space.
            userLbl.setText("");
            CollabIntegration ci = CollabIntegration.current();
            if (ci == null || !ci.isActive() || projectRoot == null) return;

            String rel;
            try {
                // relativize throws IllegalArgumentException when the two paths have different
                // roots, such as different drives on Windows, and then no badge is shown.
                // Backslashes become slashes, so C:\p\src\A.jvl under C:\p gives "src/A.jvl".
                rel = projectRoot.toPath().relativize(file.toPath()).toString().replace('\\', '/');
            } catch (IllegalArgumentException ex) { return; }

            java.util.List<RemoteUser> editors = ci.remoteUsersOnFile(rel);
            if (editors.isEmpty()) return;

            // Un pallino colorato per ogni utente (con <html> per renderli color). Il
            // tooltip dice i nomi, visibile passando col mouse sul nodo.
            StringBuilder sb = new StringBuilder("<html>");
            for (RemoteUser u : editors) {
                // Formats the user's color as lower-case hex: Color(255,180,0) gives "#ffb400".
                String hex = String.format("#%02x%02x%02x",
                    u.color.getRed(), u.color.getGreen(), u.color.getBlue());
                sb.append("<font color='").append(hex).append("'>\u25CF</font> ");
            }
            sb.append("</html>");
            userLbl.setText(sb.toString());
            userLbl.setToolTipText(namesJoined(editors));
        }

        /**
         * Joins names with comma and space: [Ann, Bo] gives "Ann, Bo", and an empty list gives "".
         */
        private String namesJoined(java.util.List<RemoteUser> users) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < users.size(); i++) {
                if (i > 0) sb.append(", ");
                sb.append(users.get(i).name);
            }
            return sb.toString();
        }

        /**
         * Recolors the icon as well as the name, so both share the chosen color after every call.
         */
        private void style(String name, Color fg, int fontStyle) {
            nameLbl.setText(name);
            nameLbl.setForeground(fg);
            nameLbl.setFont(new Font("Consolas", fontStyle, 12));
            iconLbl.setForeground(fg);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Drawing uses a copy of the Graphics, disposed before super.paintComponent runs, so
            // the antialiasing hint and stroke don't carry over to the labels' painting.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (isSelected) {
                g2.setColor(BG_SEL);
                g2.fillRoundRect(1, 1, getWidth()-2, getHeight()-2, 5, 5);
                g2.setColor(BORDER_SEL);
                g2.setStroke(new BasicStroke(1f));
                g2.drawRoundRect(1, 1, getWidth()-2, getHeight()-2, 5, 5);
            } else {
                g2.setColor(BG_ROW);
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
            g2.dispose();
            super.paintComponent(g);
        }
    }
}
