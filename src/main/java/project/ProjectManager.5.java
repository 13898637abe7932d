package project;

import collab.CollabHomeDialog;
import collab.SavedServersStore;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import net.NetGuard;
import ui.MainFrame;
import ui.VJLang;

/**
 * Home-screen actions for recent projects, templates and saved collaboration servers. Dialogs use
 * projectDialog as their parent, and server actions go through mainFrame.getCollab().
 */
public class ProjectManager {

    private Color BG_DARK;

    private Color FG_SECONDARY;

    private Color FG_MUTED;

    private MainFrame mainFrame;

    private JFrame projectDialog;

    // Keeps the last 37 characters of long paths, prefixed with an ellipsis
    private String shortenPath(String path) {
        // Null or empty paths show an em dash placeholder.
        if (path == null || path.isEmpty()) return "\u2014";
        // Paths of up to 40 characters are kept whole. A 50-character path becomes an ellipsis
        // plus its last 37 characters, 38 in total.
        if (path.length() <= 40) return path;
        return "\u2026" + path.substring(path.length() - 37);
    }

    // джойн сохранённый
    private void joinSavedServer(SavedServersStore.SavedServer s) {
        // Stops before touching the disk or the network when NetGuard.check returns false.
        if (!NetGuard.check(projectDialog)) return;
        File folder = new File(s.folder);
        // Recreates the saved folder if it no longer exists; an existing folder is left as is.
        folder.mkdirs();
        mainFrame.getCollab().joinServer(s.host, s.port, CollabHomeDialog.lastUsernamePublic(), folder);
    }

    private void deleteSavedServerDialog(SavedServersStore.SavedServer s) {
        int r = JOptionPane.showConfirmDialog(projectDialog,
                VJLang.t("home.srv.delete.confirm") + s.name + VJLang.t("home.srv.delete.confirm2"),
                VJLang.t("home.srv.delete.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        // Anything but Yes, including closing the dialog, keeps the entry.
        if (r != JOptionPane.YES_OPTION) return;
        SavedServersStore.remove(s);
        // Rebuilds the dialog so the removed entry disappears.
        refreshProjectDialog();
    }

    //добавить подключение
    private void showAddServerDialog() {
        JTextField nameField = new JTextField();
        JTextField hostField = new JTextField("localhost");
        JTextField portField = new JTextField("5599");
        JLabel folderLabel = new JLabel(VJLang.t("home.srv.add.folder.none"));
        // A one-element array lets the chooser lambda store the selection, since a local captured
        // by a lambda must be effectively final. It stays null until a folder is approved.
        File[] folderHolder = new File[1];

        JButton chooseBtn = new JButton(VJLang.t("home.srv.add.folder.choose"));
        chooseBtn.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showOpenDialog(projectDialog) == JFileChooser.APPROVE_OPTION) {
                // Cancelling the chooser keeps any folder chosen earlier.
                folderHolder[0] = fc.getSelectedFile();
                folderLabel.setText(folderHolder[0].getAbsolutePath());
            }
        });

        JPanel form = new JPanel(new GridLayout(0, 1, 4, 8));
        form.add(labeled(VJLang.t("home.srv.add.name"), nameField));
        form.add(labeled(VJLang.t("home.srv.add.host"), hostField));
        form.add(labeled(VJLang.t("home.srv.add.port"), portField));
        JPanel folderRow = new JPanel(new BorderLayout(6, 0));
        folderRow.add(chooseBtn,    BorderLayout.NORTH);
        folderRow.add(folderLabel,  BorderLayout.SOUTH);

        JPanel p = new JPanel(new BorderLayout(6, 10));
        p.setBorder(new javax.swing.border.EmptyBorder(10, 10, 10, 10));
        p.add(form,     BorderLayout.NORTH);
        p.add(labeled(VJLang.t("home.srv.add.folder"), folderRow), BorderLayout.CENTER);

        int r = JOptionPane.showConfirmDialog(projectDialog, p,
                VJLang.t("home.srv.add.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r != JOptionPane.OK_OPTION) return;
        // The folder is the only required field; name, host and port either fall back or are taken
        // as typed.
        if (folderHolder[0] == null) {
            showModernError(VJLang.t("home.srv.add.title"), VJLang.t("home.srv.add.missingfolder"));
            return;
        }
        String name = nameField.getText().trim();
        // An empty name falls back to the host, such as "localhost".
        if (name.isEmpty()) name = hostField.getText().trim();
        // Unparsable port text falls back to 5599, the field's default.
        int port = parseIntSafe(portField.getText(), 5599);

        // The folder is stored as an absolute path, which joinSavedServer later turns back into a
        // File.
        SavedServersStore.add(new SavedServersStore.SavedServer(
                name, hostField.getText().trim(), port, folderHolder[0].getAbsolutePath()));
        refreshProjectDialog();
    }

    // создать сервер
    private void showCreateServerDialog() {
        // Checked before the form is built, so the user never fills it in when NetGuard.check
        // fails.
        if (!NetGuard.check(projectDialog)) return;

        JLabel folderLabel = new JLabel(VJLang.t("home.srv.add.folder.none"));
        File[] folderHolder = new File[1];
        JButton chooseBtn = new JButton(VJLang.t("home.srv.add.folder.choose"));
        chooseBtn.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showOpenDialog(projectDialog) == JFileChooser.APPROVE_OPTION) {
                folderHolder[0] = fc.getSelectedFile();
                folderLabel.setText(folderHolder[0].getAbsolutePath());
            }
        });

        JTextField portField = new JTextField("5599");
        JTextField maxField  = new JTextField("8");

        JPanel folderRow = new JPanel(new BorderLayout(6, 0));
        folderRow.add(chooseBtn,   BorderLayout.NORTH);
        folderRow.add(folderLabel, BorderLayout.SOUTH);

        JPanel form = new JPanel(new GridLayout(0, 1, 4, 8));
        form.add(labeled(VJLang.t("home.srv.create.port"),     portField));
        form.add(labeled(VJLang.t("home.srv.create.maxusers"), maxField));

        JPanel p = new JPanel(new BorderLayout(6, 10));
        p.setBorder(new javax.swing.border.EmptyBorder(10, 10, 10, 10));
        // username read-only
        JPanel topCol = new JPanel();
        topCol.setLayout(new javax.swing.BoxLayout(topCol, javax.swing.BoxLayout.Y_AXIS));
        // Shows the same username that is passed to createServerFromHome below; it cannot be
        // edited here.
        JLabel uLbl = new JLabel("\ud83d\udc64 " + CollabHomeDialog.lastUsernamePublic());
        // Each child of the vertical BoxLayout gets left alignment so the label and the folder row
        // line up.
        uLbl.setAlignmentX(0f);
        topCol.add(uLbl);
        topCol.add(Box.createVerticalStrut(6));
        JPanel folderLbl = labeled(VJLang.t("home.srv.create.folder"), folderRow);
        folderLbl.setAlignmentX(0f);
        topCol.add(folderLbl);
        p.add(topCol, BorderLayout.NORTH);
        p.add(form,   BorderLayout.CENTER);

        int r = JOptionPane.showConfirmDialog(projectDialog, p,
                VJLang.t("home.srv.create.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r != JOptionPane.OK_OPTION) return;
        if (folderHolder[0] == null) {
            showModernError(VJLang.t("home.srv.create.title"), VJLang.t("home.srv.create.missingfolder"));
            return;
        }

        String username = CollabHomeDialog.lastUsernamePublic(); // stessa key del join
        int port = parseIntSafe(portField.getText(), 5599);
        // Unparsable text falls back to 8 users, as the port falls back to 5599, matching the
        // fields' defaults.
        int maxUsers = parseIntSafe(maxField.getText(), 8);

        // delega la creazione del server al collab del MainFrame
        mainFrame.getCollab().createServerFromHome(folderHolder[0], username, port, maxUsers);
    }

    private JPanel labeled(String label, JComponent field) {
        JPanel p = new JPanel(new BorderLayout(0, 2));
        // Transparent so the parent form's background shows through.
        p.setOpaque(false);
        JLabel l = new JLabel(label);
        l.setFont(new Font("Arial", Font.PLAIN, 12));
        l.setForeground(FG_SECONDARY);
        p.add(l, BorderLayout.NORTH);
        p.add(field, BorderLayout.CENTER);
        return p;
    }

    private int parseIntSafe(String s, int fallback) {
        // Any failure yields the fallback: null input, blank text, non-digits, or values beyond
        // int range such as "99999999999". Surrounding spaces are trimmed first, so " 5600 " gives
        // 5600.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return fallback; }
    }



    //Project grid, recent, templates
    private void refreshGrid(JPanel wrapper, JTextField search) {
        // Rebuilds on the event dispatch thread, whatever thread calls this. The whole scroll pane
        // is replaced, so the scroll position returns to the top after each refresh.
        SwingUtilities.invokeLater(() -> {
            JPanel newGrid = buildProjectGrid(search);
            JScrollPane newScroll = new JScrollPane(newGrid);
            newScroll.setBorder(null);
            newScroll.setBackground(BG_DARK);
            newScroll.getViewport().setBackground(BG_DARK);
            newScroll.getVerticalScrollBar().setUnitIncrement(20);
            newScroll.getHorizontalScrollBar().setVisible(false);
            // removeAll comes first so the wrapper never holds more than one scroll pane.
            // Revalidate and repaint are needed because the wrapper is already on screen.
            wrapper.removeAll();
            wrapper.add(newScroll, BorderLayout.CENTER);
            wrapper.revalidate();
            wrapper.repaint();
        });
    }

    private JPanel buildProjectGrid(JTextField search) {
        List<File> projects = loadRecentProjects();
        // A null search field means no filter. The text is trimmed and lower-cased once, outside
        // the removeIf lambda.
        String filter = search != null ? search.getText().trim().toLowerCase() : "";
        if (!filter.isEmpty()) {
            // Case-insensitive substring match on the file name only, not the full path. removeIf
            // needs a modifiable list, so the list from loadRecentProjects must support removal.
            projects.removeIf(p -> !p.getName().toLowerCase().contains(filter));
        }

        JPanel outer = new JPanel(new BorderLayout());
        outer.setBackground(BG_DARK);

        if (projects.isEmpty()) {
            JPanel empty = new JPanel();
            empty.setLayout(new BoxLayout(empty, BoxLayout.Y_AXIS));
            empty.setBackground(BG_DARK);
            JLabel emptyIcon = new JLabel("\u25fb", SwingConstants.CENTER);
            emptyIcon.setFont(new Font("Arial", Font.PLAIN, 64));
            emptyIcon.setForeground(FG_MUTED);
            emptyIcon.setAlignmentX(Component.CENTER_ALIGNMENT);
            // An empty list under a filter means no matches, so the filter is shown instead of the
            // no-projects text.
            JLabel emptyText = new JLabel(filter.isEmpty() ? VJLang.t("home.empty") : "No results for \"" + filter + "\"");
            emptyText.setFont(new Font("Arial", Font.BOLD, 18));
            emptyText.setForeground(FG_SECONDARY);
            emptyText.setAlignmentX(Component.CENTER_ALIGNMENT);
            JLabel emptySubText = new JLabel(VJLang.t("home.empty.sub"));
            emptySubText.setFont(new Font("Arial", Font.PLAIN, 13));
            emptySubText.setForeground(FG_MUTED);
            emptySubText.setAlignmentX(Component.CENTER_ALIGNMENT);
            empty.add(Box.createVerticalStrut(60));
            empty.add(emptyIcon);
            empty.add(Box.createVerticalStrut(16));
            empty.add(emptyText);
            empty.add(Box.createVerticalStrut(8));
            empty.add(emptySubText);
            empty.add(Box.createVerticalGlue());
            outer.add(empty, BorderLayout.CENTER);
            return outer;
        }

        // Zero rows lets GridLayout add as many rows of three as the projects need.
        JPanel grid = new JPanel(new GridLayout(0, 3, 16, 16));
        grid.setBackground(BG_DARK);
        grid.setBorder(new javax.swing.border.EmptyBorder(8, 8, 8, 8));

        for (File project : projects) {
            grid.add(buildProjectCard(project));
        }
        // Pads the last row with transparent fillers so it always holds three cells. For 7
        // projects rem is 1 and two fillers are added, giving 9 cells in 3 rows; for 6 projects
        // nothing is added.
        int rem = projects.size() % 3;
        if (rem != 0) {
            for (int i = 0; i < 3 - rem; i++) {
                JPanel sp = new JPanel(); sp.setOpaque(false); grid.add(sp);
            }
        }

        // NORTH keeps the grid at its preferred height, so a few cards are not stretched to fill
        // the scroll area.
        outer.add(grid, BorderLayout.NORTH);
        return outer;
    }


    private void showRecentProjects() {
        List<File> recent = loadRecentProjects();
        // Show only 5 recent
        if (recent.size() > 5) recent = recent.subList(0, 5);
        String[] names = recent.stream()
            .map(File::getName)
            .toArray(String[]::new);
        if (names.length == 0) {
            JOptionPane.showMessageDialog(projectDialog, VJLang.t("home.empty"), "Recent", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Returns null when the user cancels; the first name is preselected.
        String chosen = (String) JOptionPane.showInputDialog(
            projectDialog, "Recent projects:", "Recent",
            JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
        if (chosen == null) return;
        // Matches by display name, so when two recent projects share a folder name the first one
        // in the list is opened.
        for (File f : recent) {
            if (f.getName().equals(chosen)) { loadProjectIntoIDE(f); return; }
        }
    }

    private void showTemplatesDialog() {
        // These labels drive what gets generated. createProjectFromTemplate and writeTemplateFiles
        // test them with startsWith("Empty 3D") and startsWith("Text Editor"), so renaming one
        // changes the files and rendering type produced. Any other label gets the empty 2D files.
        String[] templates = {"Empty 2D Project", "Empty 3D Project (Beta)", "Text Editor Example (2D)"};
        String chosen = (String) JOptionPane.showInputDialog(
            projectDialog, "Choose a template:", "Templates",
            JOptionPane.PLAIN_MESSAGE, null, templates, templates[0]);
        if (chosen == null) return;
        createProjectFromTemplate(chosen);
    }

    private void createProjectFromTemplate(String template) {
        String name = showModernInput("New Project", "Project name:", "MyProject");
        // Cancel returns null and blank names are rejected; surrounding spaces are removed before
        // the name is used.
        if (name == null || name.trim().isEmpty()) return;
        name = name.trim();

        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Choose a location for \"" + name + "\"");
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(projectDialog) != JFileChooser.APPROVE_OPTION) return;

        File location = fc.getSelectedFile();
        // The trimmed name is used directly as the folder name under the chosen location.
        File projectLocation = new File(location, name);
        // Refuses an existing folder or file of that name, so nothing inside it is overwritten;
        // writeFile replaces any file it opens.
        if (projectLocation.exists()) {
            showModernError("Project already exists!",
                "A project named \"" + name + "\" already exists in that location.");
            return;
        }

        try {
            File jvlDir = new File(projectLocation, "main/jvl");
            // The mkdirs results are not checked. A failure shows up as an IOException when the
            // first file is opened for writing.
            jvlDir.mkdirs();
            new File(projectLocation, "main/resources").mkdirs();
            // Only the Empty 3D template yields "3d"; the text editor example is written as 2d.
            String rendering = template.startsWith("Empty 3D") ? "3d" : "2d";
            // Template sources are written before project.yml, so a failure here leaves no
            // project.yml behind.
            writeTemplateFiles(jvlDir, template, name);

            File ymlFile = new File(projectLocation, "project.yml");
            try (PrintWriter w = new PrintWriter(ymlFile)) {
                w.println("project: " + name);
                w.println("version: 1.0");
                w.println("author: me");
                w.println("description: Created from template \"" + template + "\"");
                w.println("main: jvl.Main");
                w.println("mode: code");
                w.println("java_version: 21");
                w.println("rendering:");
                w.println("  type: " + rendering);
            }

            // The project is recorded in recent and opened only after every file and project.yml
            // are written. On an IOException the folders already created stay on disk but are not
            // listed, and a retry with the same name stops at the exists check.
            addToRecent(projectLocation);
            loadProjectIntoIDE(projectLocation);

        } catch (IOException ex) {
            showModernError("Error creating project", ex.getMessage());
        }
    }

    private void writeTemplateFiles(File jvlDir, String template, String projectName) throws IOException {
        // Only the "Text Editor" prefix gets the three-file example. Every other label, including
        // unknown ones, falls to the else branch.
        if (template.startsWith("Text Editor")) {
            writeFile(new File(jvlDir, "Main.jvl"),
                "// Esempio 2D: semplice editor di testo con apertura/salvataggio file.\n" +
                "// Vedi anche TextEditorFrame.jvl e FileService.jvl in questa stessa cartella.\n" +
                "public class Main {\n" +
                "    public static void main(String[] args) {\n" +
                "        javax.swing.SwingUtilities.invokeLater(() -> {\n" +
                "            TextEditorFrame frame = new TextEditorFrame();\n" +
                "            frame.setVisible(true);\n" +
                "        });\n" +
                "    }\n" +
                "}\n");

            // These file names must match the classes TextEditorFrame and FileService that
            // Main.jvl and TextEditorFrame.jvl refer to.
            writeFile(new File(jvlDir, "TextEditorFrame.jvl"),
                "import javax.swing.*;\n" +
                "import java.awt.*;\n" +
                "import java.awt.event.*;\n" +
                "import java.io.File;\n" +
                "import java.io.IOException;\n" +
                "\n" +
                "// Finestra principale dell'editor: area di testo + menu File (Nuovo/Apri/Salva/Salva con nome/Esci).\n" +
                "public class TextEditorFrame extends JFrame {\n" +
                "\n" +
                "    private final JTextArea textArea = new JTextArea();\n" +
                "    private File currentFile = null;\n" +
                "    private boolean dirty = false;\n" +
                "\n" +
                "    public TextEditorFrame() {\n" +
                "        setTitle(\"Text Editor Example\");\n" +
                "        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);\n" +
                "        setSize(800, 600);\n" +
                "        setLocationRelativeTo(null);\n" +
                "\n" +
                "        textArea.setFont(new Font(\"Monospaced\", Font.PLAIN, 14));\n" +
                "        textArea.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {\n" +
                "            public void insertUpdate(javax.swing.event.DocumentEvent e) { markDirty(); }\n" +
                "            public void removeUpdate(javax.swing.event.DocumentEvent e) { markDirty(); }\n" +
                "            public void changedUpdate(javax.swing.event.DocumentEvent e) { }\n" +
                "        });\n" +
                "\n" +
                "        add(new JScrollPane(textArea), BorderLayout.CENTER);\n" +
                "        setJMenuBar(buildMenuBar());\n" +
                "\n" +
                "        addWindowListener(new WindowAdapter() {\n" +
                "            public void windowClosing(WindowEvent e) { requestExit(); }\n" +
                "        });\n" +
                "\n" +
                "        updateTitle();\n" +
                "    }\n" +
                "\n" +
                "    private JMenuBar buildMenuBar() {\n" +
                "        JMenuBar bar = new JMenuBar();\n" +
                "        JMenu fileMenu = new JMenu(\"File\");\n" +
                "\n" +
                "        JMenuItem newItem  = new JMenuItem(\"Nuovo\");\n" +
                "        JMenuItem openItem = new JMenuItem(\"Apri...\");\n" +
                "        JMenuItem saveItem = new JMenuItem(\"Salva\");\n" +
                "        JMenuItem saveAsItem = new JMenuItem(\"Salva con nome...\");\n" +
                "        JMenuItem exitItem  = new JMenuItem(\"Esci\");\n" +
                "\n" +
                "        newItem.addActionListener(e -> newFile());\n" +
                "        openItem.addActionListener(e -> openFile());\n" +
                "        saveItem.addActionListener(e -> saveFile());\n" +
                "        saveAsItem.addActionListener(e -> saveFileAs());\n" +
                "        exitItem.addActionListener(e -> requestExit());\n" +
                "\n" +
                "        fileMenu.add(newItem);\n" +
                "        fileMenu.add(openItem);\n" +
                "        fileMenu.addSeparator();\n" +
                "        fileMenu.add(saveItem);\n" +
                "        fileMenu.add(saveAsItem);\n" +
                "        fileMenu.addSeparator();\n" +
                "        fileMenu.add(exitItem);\n" +
                "\n" +
                "        bar.add(fileMenu);\n" +
                "        return bar;\n" +
                "    }\n" +
                "\n" +
                "    private void markDirty() {\n" +
                "        if (!dirty) { dirty = true; updateTitle(); }\n" +
                "    }\n" +
                "\n" +
                "    private void updateTitle() {\n" +
                "        String name = currentFile != null ? currentFile.getName() : \"Senza titolo\";\n" +
                "        setTitle((dirty ? \"*\" : \"\") + name + \" \u2014 Text Editor Example\");\n" +
                "    }\n" +
                "\n" +
                "    private void newFile() {\n" +
                "        if (!confirmDiscardChanges()) return;\n" +
                "        textArea.setText(\"\");\n" +
                "        currentFile = null;\n" +
                "        dirty = false;\n" +
                "        updateTitle();\n" +
                "    }\n" +
                "\n" +
                "    private void openFile() {\n" +
                "        if (!confirmDiscardChanges()) return;\n" +
                "        JFileChooser chooser = new JFileChooser();\n" +
                "        chooser.setDialogTitle(\"Apri file\");\n" +
                "        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;\n" +
                "        try {\n" +
                "            String content = FileService.readFile(chooser.getSelectedFile());\n" +
                "            textArea.setText(content);\n" +
                "            currentFile = chooser.getSelectedFile();\n" +
                "            dirty = false;\n" +
                "            updateTitle();\n" +
                "        } catch (IOException ex) {\n" +
                "            JOptionPane.showMessageDialog(this, \"Impossibile aprire il file:\\n\" + ex.getMessage(),\n" +
                "                    \"Errore\", JOptionPane.ERROR_MESSAGE);\n" +
                "        }\n" +
                "    }\n" +
                "\n" +
                "    private void saveFile() {\n" +
                "        if (currentFile == null) { saveFileAs(); return; }\n" +
                "        writeToFile(currentFile);\n" +
                "    }\n" +
                "\n" +
                "    private void saveFileAs() {\n" +
                "        JFileChooser chooser = new JFileChooser();\n" +
                "        chooser.setDialogTitle(\"Salva con nome\");\n" +
                "        if (currentFile != null) chooser.setSelectedFile(currentFile);\n" +
                "        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;\n" +
                "        writeToFile(chooser.getSelectedFile());\n" +
                "    }\n" +
                "\n" +
                "    private void writeToFile(File target) {\n" +
                "        try {\n" +
                "            FileService.writeFile(target, textArea.getText());\n" +
                "            currentFile = target;\n" +
                "            dirty = false;\n" +
                "            updateTitle();\n" +
                "        } catch (IOException ex) {\n" +
                "            JOptionPane.showMessageDialog(this, \"Impossibile salvare il file:\\n\" + ex.getMessage(),\n" +
                "                    \"Errore\", JOptionPane.ERROR_MESSAGE);\n" +
                "        }\n" +
                "    }\n" +
                "\n" +
                "    private boolean confirmDiscardChanges() {\n" +
                "        if (!dirty) return true;\n" +
                "        int r = JOptionPane.showConfirmDialog(this,\n" +
                "                \"Ci sono modifiche non salvate. Continuare comunque?\",\n" +
                "                \"Modifiche non salvate\", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);\n" +
                "        return r == JOptionPane.YES_OPTION;\n" +
                "    }\n" +
                "\n" +
                "    private void requestExit() {\n" +
                "        if (!confirmDiscardChanges()) return;\n" +
                "        dispose();\n" +
                "        System.exit(0);\n" +
                "    }\n" +
                "}\n");

            writeFile(new File(jvlDir, "FileService.jvl"),
                "import java.io.*;\n" +
                "import java.nio.charset.StandardCharsets;\n" +
                "import java.nio.file.Files;\n" +
                "\n" +
                "// Classe di supporto: legge/scrive file di testo su disco.\n" +
                "// Tenuta separata da TextEditorFrame per mostrare come dividere\n" +
                "// un progetto JVL su pi\u00f9 classi/file.\n" +
                "public class FileService {\n" +
                "\n" +
                "    public static String readFile(File file) throws IOException {\n" +
                "        byte[] bytes = Files.readAllBytes(file.toPath());\n" +
                "        return new String(bytes, StandardCharsets.UTF_8);\n" +
                "    }\n" +
                "\n" +
                "    public static void writeFile(File file, String content) throws IOException {\n" +
                "        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));\n" +
                "    }\n" +
                "}\n");

        } else {
            // Template empy 2d 3d
            boolean is3D = template.startsWith("Empty 3D");

            StringBuilder sb = new StringBuilder();
            sb.append("class Main {\n\n");
            sb.append("    void Main(String[] args) {\n");
            if (is3D) {
                sb.append("        // \u26a0 Il rendering 3D \u00e8 ancora in sviluppo (beta), non completo al 100%.\n");
            }
            sb.append("        System.print(\"Hello, ").append(projectName).append("!\");\n");
            sb.append("        Program();\n");
            sb.append("    }\n\n");
            sb.append("}\n");
            writeFile(new File(jvlDir, "Main.jvl"), sb.toString());

            // Program.jvl — separato
            StringBuilder pg = new StringBuilder();
            pg.append("class Program {\n\n");
            pg.append("    void start() {\n");
            pg.append("        System.print(\"Program\");\n");
            pg.append("    }\n\n");
            pg.append("    @onUpdate\n");
            pg.append("    void update() {\n");
            pg.append("        // eseguito ad ogni frame\n");
            pg.append("    }\n\n");
            pg.append("}\n");
            writeFile(new File(jvlDir, "Program.jvl"), pg.toString());
        }
    }

    private void writeFile(File f, String content) throws IOException {
        // UTF-8 esplicito invece della codifica di default della piattaforma
        try (PrintWriter w = new PrintWriter(
                new java.io.OutputStreamWriter(
                        new java.io.FileOutputStream(f), "UTF-8"))) {
            // Uses print rather than println, so the file holds exactly the given content with no
            // extra line ending. Opening the FileOutputStream replaces any existing file of that
            // name.
            w.print(content);
        }
    }

}
