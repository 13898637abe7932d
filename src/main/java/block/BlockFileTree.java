/*
 * Presents the project folder as a Swing tree in which every node below the root holds a
 * java.io.File, and turns mouse input on those nodes into file operations on disk. Double-clicks
 * and menu entries dispatch by extension either to ImagePaintEditor or to the owning
 * BlockEditorWindow. Create, rename, delete and upload act directly through java.io and java.nio.
 * After each successful change, reload rebuilds the whole tree from disk and the owner's status
 * line is updated. A private renderer colors rows by file kind.
 */
package block;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * FileTree del BlockEditorWindow.
 * Right-click: Open in Block Editor, New File, Rename, Delete, Properties, Upload.
 * Doppio click su .java → apre in block editor.
 */
public class BlockFileTree extends JTree {

    private final File projectRoot;
    private final BlockEditorWindow owner;
    /**
     * The root's user object is the project name String, not a File, so the click handler and the
     * renderer treat the root differently from every other node.
     */
    private DefaultMutableTreeNode rootNode;
    private DefaultTreeModel treeModel;

    public BlockFileTree(File projectRoot, BlockEditorWindow owner) {
        this.projectRoot = projectRoot;
        this.owner       = owner;

        rootNode  = new DefaultMutableTreeNode(projectRoot.getName());
        treeModel = new DefaultTreeModel(rootNode);
        setModel(treeModel);

        setBackground(new Color(32, 32, 31));
        setForeground(new Color(195, 193, 190));
        setShowsRootHandles(true);
        setRootVisible(true);
        setCellRenderer(new BlockTreeCellRenderer());
        setBorder(new EmptyBorder(4, 0, 4, 0));
        setFont(new Font("Monospaced", Font.PLAIN, 12));

        reload();

        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path == null) return;
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                Object obj = node.getUserObject();
                // Returns early for the root, whose user object is a String, so the root gets
                // neither a menu nor a double-click action.
                if (!(obj instanceof File)) return;
                File file = (File) obj;

                if (SwingUtilities.isRightMouseButton(e)) {
                    // Selects the clicked row first so it is highlighted while its menu is open.
                    setSelectionPath(path);
                    showMenu(e, file, node);
                } else if (e.getClickCount() == 2) {
                    // Only regular files react to a double-click. The extension test is
                    // case-insensitive, so "Map.PNG" opens in ImagePaintEditor, while files with
                    // any other extension do nothing.
                    if (file.isFile()) {
                        String fname = file.getName().toLowerCase();
                        if (fname.endsWith(".png") || fname.endsWith(".jpg") ||
                            fname.endsWith(".jpeg")|| fname.endsWith(".bmp") ||
                            fname.endsWith(".gif")) {
                            ImagePaintEditor.open(file);
                        } else if (fname.endsWith(".java")) {
                            owner.openFileForEditing(file);
                        }
                    }
                }
            }
        });
    }

    // ── Reload ────────────────────────────────────────────────────────────────

    public void reload() {
        // Rebuilds every node from disk instead of patching the model, so any change made on disk
        // shows up. Expansion and selection are lost each time, and expansion is reset to the
        // fixed depth below.
        rootNode.removeAllChildren();
        rootNode.setUserObject(projectRoot.getName());
        addChildren(rootNode, projectRoot);
        treeModel.reload();
        // Depth 3 expands the root, its children and its grandchildren, so entries three levels
        // below the root are visible.
        expandAll(new TreePath(rootNode), 3);
    }

    private void addChildren(DefaultMutableTreeNode parent, File dir) {
        // listFiles returns null when the path is not a readable directory, which leaves that node
        // without children.
        File[] children = dir.listFiles();
        if (children == null) return;
        // Directories come before files; within each group names compare case-insensitively. For
        // example, folder "zeta" precedes "Alpha.java", and "a.java" precedes "B.java".
        Arrays.sort(children, (a, b) -> {
            if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
            return a.getName().compareToIgnoreCase(b.getName());
        });
        for (File child : children) {
            String n = child.getName();
            // Entries named "bin" or ".vj_tmp_src" are hidden at every level, together with
            // everything inside them.
            if (n.equals("bin") || n.equals(".vj_tmp_src")) continue;
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(child);
            parent.add(node);
            if (child.isDirectory()) addChildren(node, child);
        }
    }

    /**
     * Counts levels down from the given path: at depth 1 the path itself is expanded but its
     * children are not visited.
     */
    private void expandAll(TreePath parent, int depth) {
        if (depth <= 0) return;
        expandPath(parent);
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        for (int i = 0; i < node.getChildCount(); i++)
            expandAll(parent.pathByAddingChild(node.getChildAt(i)), depth - 1);
    }

    // ── Context menu ──────────────────────────────────────────────────────────

    private void showMenu(MouseEvent e, File file, DefaultMutableTreeNode node) {
        // Colors for the menu: normal text, red for the Delete entry, green for the import entry.
        Color bg  = new Color(45, 44, 42);
        Color fgN = new Color(211, 210, 209);
        Color fgR = new Color(220, 70,  70);
        Color fgG = new Color(80, 200, 130);

        JPopupMenu popup = new JPopupMenu();
        popup.setBackground(bg);
        popup.setBorder(BorderFactory.createLineBorder(new Color(77,76,73)));

        // Folder-scoped actions below use the clicked folder itself, or the folder that contains a
        // clicked file.
        File targetDir = file.isDirectory() ? file : file.getParentFile();

        // Open in Block Editor (solo per file .java)
        if (file.isFile()) {
            // Opener entries follow the same extension rules as the double-click handler. Only
            // .java files also get the VJEntity import entry.
            String fname = file.getName().toLowerCase();
            if (fname.endsWith(".png") || fname.endsWith(".jpg") ||
                fname.endsWith(".jpeg")|| fname.endsWith(".bmp") ||
                fname.endsWith(".gif")) {
                popup.add(menuItem("Open in Paint Editor", bg, fgN, () -> ImagePaintEditor.open(file)));
            } else if (fname.endsWith(".java")) {
                popup.add(menuItem("Open in Block Editor", bg, fgN,
                    () -> owner.openFileForEditing(file)));
                popup.addSeparator();
                popup.add(menuItem("⬇ Importa VJEntity", bg, fgG,
                    () -> openImportDialog()));
            }
            popup.addSeparator();
        }

        popup.add(menuItem("Open in Explorer", bg, fgN, () -> openExplorer(targetDir)));
        popup.add(menuItem("Upload File",      bg, fgN, () -> uploadToDir(targetDir)));
        popup.addSeparator();

        // New
        JMenu newMenu = new JMenu("New");
        newMenu.setBackground(bg); newMenu.setForeground(fgN);
        newMenu.setFont(new Font("Arial", Font.PLAIN, 12));
        newMenu.add(menuItem("Java Class",      bg, fgN, () -> createFile(targetDir, "java")));
        newMenu.add(menuItem("YAML File (.yml)",bg, fgN, () -> createFile(targetDir, "yml")));
        newMenu.add(menuItem("JSON File (.json)",bg,fgN, () -> createFile(targetDir, "json")));
        newMenu.add(menuItem("Package",         bg, fgN, () -> createPackage(targetDir)));
        popup.add(newMenu);

        popup.addSeparator();
        popup.add(menuItem("Rename",     bg, fgN, () -> renameFile(file, node)));
        popup.add(menuItem("Delete",     bg, fgR, () -> deleteFile(file, node)));
        popup.addSeparator();
        popup.add(menuItem("Properties", bg, fgN, () -> showProperties(file)));

        popup.show(this, e.getX(), e.getY());
    }

    /**
     * Import needs the owner's BlockCanvas; when getCanvas returns null, an error dialog is shown
     * and nothing else happens.
     */
    private void openImportDialog() {
        Window parentWindow = SwingUtilities.getWindowAncestor(this);
        BlockCanvas canvas = owner.getCanvas();
        if (canvas == null) {
            JOptionPane.showMessageDialog(owner,
                "Canvas non disponibile.", "Errore", JOptionPane.ERROR_MESSAGE);
            return;
        }
        VJEntityImportDialog.show(parentWindow, projectRoot, canvas);
    }

    /**
     * Wraps a Runnable in an action listener so the menu code can stay a list of lambdas; Swing
     * runs the action on the event dispatch thread when the entry is chosen.
     */
    private JMenuItem menuItem(String text, Color bg, Color fg, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.setBackground(bg); item.setForeground(fg);
        item.setFont(new Font("Arial", Font.PLAIN, 12));
        item.addActionListener(ev -> action.run());
        return item;
    }

    private void createFile(File dir, String ext) {
        boolean isJava = ext.equals("java");
        String name = JOptionPane.showInputDialog(owner,
            isJava ? "Class name:" : "File name:");
        if (name == null || name.trim().isEmpty()) return;
        name = name.trim();
        // Cancel returns null and a blank name aborts before this point. Otherwise the extension
        // is added only if missing, so "Foo" and "Foo.java" both become "Foo.java".
        if (!name.endsWith("." + ext)) name += "." + ext;
        File newFile = new File(dir, name);
        // An existing file is never overwritten here: the user gets an error dialog and nothing is
        // written.
        if (newFile.exists()) {
            JOptionPane.showMessageDialog(owner, "File already exists!", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            newFile.getParentFile().mkdirs();
            String content;
            // A Java file gets an empty class named after the file, so "Foo.java" produces "public
            // class Foo {}". JSON gets "{}" and YAML an empty file.
            if (isJava) {
                String cn = name.replace(".java", "");
                content = "public class " + cn + " {\n\n}\n";
            } else if (ext.equals("json")) {
                content = "{}";
            } else {
                content = "";
            }
            // Written with the platform default charset. On success the tree is rebuilt so the new
            // file appears.
            Files.write(newFile.toPath(), content.getBytes());
            reload();
            owner.setStatus("Created: " + newFile.getName());
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(owner, "Error: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void createPackage(File dir) {
        String name = JOptionPane.showInputDialog(owner, "Package name (e.g. com.myapp):");
        if (name == null || name.trim().isEmpty()) return;
        // Dots become path separators, so "com.myapp" creates dir/com/myapp together with any
        // missing parents.
        File pkg = new File(dir, name.trim().replace('.', File.separatorChar));
        pkg.mkdirs();
        reload();
        owner.setStatus("Package created: " + name.trim());
    }

    private void renameFile(File file, DefaultMutableTreeNode node) {
        String newName = JOptionPane.showInputDialog(owner, "New name:", file.getName());
        // Cancel, a blank name or the unchanged name returns without touching the disk.
        if (newName == null || newName.trim().isEmpty() || newName.trim().equals(file.getName())) return;
        newName = newName.trim();
        File renamed = new File(file.getParentFile(), newName);
        // An existing target is rejected before renameTo, so no other file is replaced.
        if (renamed.exists()) {
            JOptionPane.showMessageDialog(owner, "A file with that name already exists!", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String oldName = file.getName();
        if (file.renameTo(renamed)) {
            reload();
            owner.setStatus("Renamed to: " + renamed.getName());
            // Only a rename from .java to .java informs the owner, passing the new base name:
            // "A.java" to "B.java" calls updateClassName("B").
            if (oldName.endsWith(".java") && renamed.getName().endsWith(".java"))
                owner.updateClassName(renamed.getName().replace(".java", ""));
        } else {
            JOptionPane.showMessageDialog(owner, "Rename failed!", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void deleteFile(File file, DefaultMutableTreeNode node) {
        int r = JOptionPane.showConfirmDialog(owner,
            "Delete \"" + file.getName() + "\"?", "Confirm", JOptionPane.YES_NO_OPTION);
        if (r != JOptionPane.YES_OPTION) return;
        // The status message can still use file.getName() after deletion, because a File only
        // holds a path.
        if (deleteRecursive(file)) {
            reload();
            owner.setStatus("Deleted: " + file.getName());
        } else {
            JOptionPane.showMessageDialog(owner, "Delete failed!", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Deletes children before their folder because File.delete fails on a non-empty directory. The
     * first failure stops the walk and returns false, and whatever was already deleted stays
     * deleted.
     */
    private boolean deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) for (File c : files) if (!deleteRecursive(c)) return false;
        }
        return f.delete();
    }

    private void showProperties(File file) {
        // Size is shown only for regular files. The modification time comes from lastModified and
        // is formatted by Date.toString.
        String msg = "Name: " + file.getName() + "\nPath: " + file.getAbsolutePath()
            + "\n" + (file.isFile() ? "Size: " + file.length() + " bytes\n" : "Type: Directory\n")
            + "Modified: " + new Date(file.lastModified());
        JOptionPane.showMessageDialog(owner, msg, "Properties", JOptionPane.INFORMATION_MESSAGE);
    }

    private void uploadToDir(File dir) {
        JFileChooser fc = new JFileChooser();
        if (fc.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
            File src = fc.getSelectedFile();
            File dst = new File(dir, src.getName());
            try {
                // The copy keeps the source file name, and REPLACE_EXISTING overwrites a
                // same-named file in the target folder without asking.
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                reload();
                owner.setStatus("Uploaded: " + src.getName());
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(owner, "Error: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void openExplorer(File dir) {
        try {
            // Falls back to the project root when the folder is null or no longer exists. os.name
            // picks the platform's opener command, and an IOException from starting it is
            // swallowed, so a failed launch shows nothing.
            File target = (dir != null && dir.exists()) ? dir : projectRoot;
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) {
                new ProcessBuilder("explorer.exe", target.getAbsolutePath()).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", target.getAbsolutePath()).start();
            } else {
                new ProcessBuilder("xdg-open", target.getAbsolutePath()).start();
            }
        } catch (IOException ignored) {}
    }

    // ── Cell renderer ─────────────────────────────────────────────────────────

    private static class BlockTreeCellRenderer extends DefaultTreeCellRenderer {
        /**
         * The superclass call sets up selection state and default text first. Without the setText
         * below, the text would come from File.toString, which is the whole path.
         */
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                boolean exp, boolean leaf, int row, boolean focus) {
            super.getTreeCellRendererComponent(tree, value, sel, exp, leaf, row, focus);
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object obj = node.getUserObject();
            Color bg = new Color(32, 32, 31);

            if (obj instanceof File) {
                File file = (File) obj;
                setText(file.getName());
                String fname = file.getName().toLowerCase();
                // Rows are colored by kind (directories, .java files, images, everything else),
                // and any selected row uses white text.
                if (file.isDirectory()) {
                    setIcon(UIManager.getIcon("FileView.directoryIcon"));
                    setForeground(sel ? Color.WHITE : new Color(212, 188, 138));
                } else if (fname.endsWith(".java")) {
                    setIcon(UIManager.getIcon("FileView.fileIcon"));
                    setForeground(sel ? Color.WHITE : new Color(255, 234, 175));
                } else if (fname.endsWith(".png")  || fname.endsWith(".jpg") ||
                           fname.endsWith(".jpeg") || fname.endsWith(".gif") ||
                           fname.endsWith(".bmp")) {
                    setIcon(UIManager.getIcon("FileView.fileIcon"));
                    setForeground(sel ? Color.WHITE : new Color(190, 240, 160));
                } else {
                    setIcon(UIManager.getIcon("FileView.fileIcon"));
                    setForeground(sel ? Color.WHITE : new Color(195, 193, 190));
                }
            } else {
                // Non-File nodes, which here means the root's name, get a dimmer gray.
                setForeground(sel ? Color.WHITE : new Color(156, 154, 149));
            }

            // Set on every call because Swing reuses this one renderer instance to paint all rows.
            setBackgroundNonSelectionColor(bg);
            setBackgroundSelectionColor(new Color(132, 106, 53));
            setBorderSelectionColor(new Color(132, 106, 53));
            setOpaque(false);
            return this;
        }
    }
}
