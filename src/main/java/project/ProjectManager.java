package project;

import block.BlockEditorWindow;
import collab.CollabIntegration;
import collab.CollabSession;

import pelralio.MainFrame3DEditor;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.prefs.Preferences;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import map3d.Map3DLang;
import map3d.Map3DLauncher;
import plugin.PluginManager;

import runtime.ProgramFrame;

import runtime3d.ProgramFrame3D;
import ui.MainFrame;
import ui.VJLang;

import worldmap.WMLang;
import worldmap.WorldMapLauncher;

public class ProjectManager {

    private MainFrame mainFrame;
    private File currentProject;
    private ProjectConfig currentConfig;
    private JFrame projectDialog;
    public JFrame getProjectDialog() { return projectDialog; }
    private Preferences prefs;
    private static final String PREF_KEY = "recentProjects";
    // ── Processo/frame attivi ──
    private volatile Process runningProcess = null;
    private ProgramFrame     programFrame   = null;
    private ProgramFrame3D   programFrame3D = null;

    private static final String LWJGL_LIBS_DIR = "libs";
    private BlockEditorWindow currentBlockEditor = null;

    // Vista Home corrente
    private String homeView = "projects";

    /**
     * These are filled in by refreshPalette and stay null until the constructor calls it. They are
     * not final because the theme can change at runtime.
     */
    private Color BG_DARK, BG_CARD, BG_CARD_HVR, BG_SIDEBAR;
    private Color FG_PRIMARY, FG_SECONDARY, FG_MUTED, BORDER;

    private MainFrame3DEditor currentMainFrame3D = null;
    private static final Color ACCENT  = new Color(245, 185,  95);
    private static final Color ACCENT2 = new Color(250, 169, 88);
    private static final Color GREEN   = new Color( 34, 197,  94);
    private static final Color RED     = new Color(239,  68,  68);

    private static final Color[] PROJECT_COLORS = {
        new Color(99,102,241), new Color(139,92,246), new Color(236,72,153),
        new Color(34,197,94), new Color(59,130,246), new Color(245,158,11),
        new Color(239,68,68), new Color(20,184,166)
    };

    // Logo cercato una sola volta e poi riusato
    private static Image cachedLogo = null;
    /**
     * Static, so the cached logo and the search result are shared by all instances.
     */
    private static boolean logoSearchDone = false;

    // ── Template esempio editor di testo ──

    private static final String TEMPLATE_TEXT_EDITOR_MAIN =
        "// Esempio 2D: semplice editor di testo con apertura/salvataggio file.\n"
      + "// Vedi anche TextEditorFrame.jvl e FileService.jvl in questa stessa cartella.\n"
      + "public class Main {\n"
      + "    public static void main(String[] args) {\n"
      + "        javax.swing.SwingUtilities.invokeLater(() -> {\n"
      + "            TextEditorFrame frame = new TextEditorFrame();\n"
      + "            frame.setVisible(true);\n"
      + "        });\n"
      + "    }\n"
      + "}\n";
    /**
     * Source text of the example's main window, paired with the Main and FileService templates. It
     * uses DO_NOTHING_ON_CLOSE so every close goes through the unsaved-changes prompt. Escapes
     * such as \\n stay escapes in the generated code.
     */
    private static final String TEMPLATE_TEXT_EDITOR_FRAME =
        "import javax.swing.*;\n"
      + "import java.awt.*;\n"
      + "import java.awt.event.*;\n"
      + "import java.io.File;\n"
      + "import java.io.IOException;\n"
      + "\n"
      + "// Finestra principale dell'editor: area di testo + menu File (Nuovo/Apri/Salva/Salva con nome/Esci).\n"
      + "public class TextEditorFrame extends JFrame {\n"
      + "\n"
      + "    private final JTextArea textArea = new JTextArea();\n"
      + "    private File currentFile = null;\n"
      + "    private boolean dirty = false;\n"
      + "\n"
      + "    public TextEditorFrame() {\n"
      + "        setTitle(\"Text Editor Example\");\n"
      + "        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);\n"
      + "        setSize(800, 600);\n"
      + "        setLocationRelativeTo(null);\n"
      + "\n"
      + "        textArea.setFont(new Font(\"Monospaced\", Font.PLAIN, 14));\n"
      + "        textArea.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {\n"
      + "            public void insertUpdate(javax.swing.event.DocumentEvent e) { markDirty(); }\n"
      + "            public void removeUpdate(javax.swing.event.DocumentEvent e) { markDirty(); }\n"
      + "            public void changedUpdate(javax.swing.event.DocumentEvent e) { }\n"
      + "        });\n"
      + "\n"
      + "        add(new JScrollPane(textArea), BorderLayout.CENTER);\n"
      + "        setJMenuBar(buildMenuBar());\n"
      + "\n"
      + "        addWindowListener(new WindowAdapter() {\n"
      + "            public void windowClosing(WindowEvent e) { requestExit(); }\n"
      + "        });\n"
      + "\n"
      + "        updateTitle();\n"
      + "    }\n"
      + "\n"
      + "    private JMenuBar buildMenuBar() {\n"
      + "        JMenuBar bar = new JMenuBar();\n"
      + "        JMenu fileMenu = new JMenu(\"File\");\n"
      + "\n"
      + "        JMenuItem newItem  = new JMenuItem(\"Nuovo\");\n"
      + "        JMenuItem openItem = new JMenuItem(\"Apri...\");\n"
      + "        JMenuItem saveItem = new JMenuItem(\"Salva\");\n"
      + "        JMenuItem saveAsItem = new JMenuItem(\"Salva con nome...\");\n"
      + "        JMenuItem exitItem  = new JMenuItem(\"Esci\");\n"
      + "\n"
      + "        newItem.addActionListener(e -> newFile());\n"
      + "        openItem.addActionListener(e -> openFile());\n"
      + "        saveItem.addActionListener(e -> saveFile());\n"
      + "        saveAsItem.addActionListener(e -> saveFileAs());\n"
      + "        exitItem.addActionListener(e -> requestExit());\n"
      + "\n"
      + "        fileMenu.add(newItem);\n"
      + "        fileMenu.add(openItem);\n"
      + "        fileMenu.addSeparator();\n"
      + "        fileMenu.add(saveItem);\n"
      + "        fileMenu.add(saveAsItem);\n"
      + "        fileMenu.addSeparator();\n"
      + "        fileMenu.add(exitItem);\n"
      + "\n"
      + "        bar.add(fileMenu);\n"
      + "        return bar;\n"
      + "    }\n"
      + "\n"
      + "    private void markDirty() {\n"
      + "        if (!dirty) { dirty = true; updateTitle(); }\n"
      + "    }\n"
      + "\n"
      + "    private void updateTitle() {\n"
      + "        String name = currentFile != null ? currentFile.getName() : \"Senza titolo\";\n"
      + "        setTitle((dirty ? \"*\" : \"\") + name + \" \u2014 Text Editor Example\");\n"
      + "    }\n"
      + "\n"
      + "    private void newFile() {\n"
      + "        if (!confirmDiscardChanges()) return;\n"
      + "        textArea.setText(\"\");\n"
      + "        currentFile = null;\n"
      + "        dirty = false;\n"
      + "        updateTitle();\n"
      + "    }\n"
      + "\n"
      + "    private void openFile() {\n"
      + "        if (!confirmDiscardChanges()) return;\n"
      + "        JFileChooser chooser = new JFileChooser();\n"
      + "        chooser.setDialogTitle(\"Apri file\");\n"
      + "        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;\n"
      + "        try {\n"
      + "            String content = FileService.readFile(chooser.getSelectedFile());\n"
      + "            textArea.setText(content);\n"
      + "            currentFile = chooser.getSelectedFile();\n"
      + "            dirty = false;\n"
      + "            updateTitle();\n"
      + "        } catch (IOException ex) {\n"
      + "            JOptionPane.showMessageDialog(this, \"Impossibile aprire il file:\\n\" + ex.getMessage(),\n"
      + "                    \"Errore\", JOptionPane.ERROR_MESSAGE);\n"
      + "        }\n"
      + "    }\n"
      + "\n"
      + "    private void saveFile() {\n"
      + "        if (currentFile == null) { saveFileAs(); return; }\n"
      + "        writeToFile(currentFile);\n"
      + "    }\n"
      + "\n"
      + "    private void saveFileAs() {\n"
      + "        JFileChooser chooser = new JFileChooser();\n"
      + "        chooser.setDialogTitle(\"Salva con nome\");\n"
      + "        if (currentFile != null) chooser.setSelectedFile(currentFile);\n"
      + "        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;\n"
      + "        writeToFile(chooser.getSelectedFile());\n"
      + "    }\n"
      + "\n"
      + "    private void writeToFile(File target) {\n"
      + "        try {\n"
      + "            FileService.writeFile(target, textArea.getText());\n"
      + "            currentFile = target;\n"
      + "            dirty = false;\n"
      + "            updateTitle();\n"
      + "        } catch (IOException ex) {\n"
      + "            JOptionPane.showMessageDialog(this, \"Impossibile salvare il file:\\n\" + ex.getMessage(),\n"
      + "                    \"Errore\", JOptionPane.ERROR_MESSAGE);\n"
      + "        }\n"
      + "    }\n"
      + "\n"
      + "    private boolean confirmDiscardChanges() {\n"
      + "        if (!dirty) return true;\n"
      + "        int r = JOptionPane.showConfirmDialog(this,\n"
      + "                \"Ci sono modifiche non salvate. Continuare comunque?\",\n"
      + "                \"Modifiche non salvate\", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);\n"
      + "        return r == JOptionPane.YES_OPTION;\n"
      + "    }\n"
      + "\n"
      + "    private void requestExit() {\n"
      + "        if (!confirmDiscardChanges()) return;\n"
      + "        dispose();\n"
      + "        System.exit(0);\n"
      + "    }\n"
      + "}\n";
    /**
     * Reads and writes both use UTF-8, so a file saved by the example reopens with the same text.
     */
    private static final String TEMPLATE_TEXT_EDITOR_FILESERVICE =
        "import java.io.*;\n"
      + "import java.nio.charset.StandardCharsets;\n"
      + "import java.nio.file.Files;\n"
      + "\n"
      + "// Classe di supporto: legge/scrive file di testo su disco.\n"
      + "// Tenuta separata da TextEditorFrame per mostrare come dividere\n"
      + "// un progetto JVL su pi\u00f9 classi/file.\n"
      + "public class FileService {\n"
      + "\n"
      + "    public static String readFile(File file) throws IOException {\n"
      + "        byte[] bytes = Files.readAllBytes(file.toPath());\n"
      + "        return new String(bytes, StandardCharsets.UTF_8);\n"
      + "    }\n"
      + "\n"
      + "    public static void writeFile(File file, String content) throws IOException {\n"
      + "        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));\n"
      + "    }\n"
      + "}\n";

    public ProjectManager(MainFrame mainFrame) {
        this.mainFrame = mainFrame;
        this.prefs = Preferences.userNodeForPackage(ProjectManager.class);
        refreshPalette();
        // The manager registers itself with the main frame before the home window is shown.
        mainFrame.setProjectManager(this);
        showProjectSelection();
    }

    private void refreshPalette() {
        boolean dark = MainFrame.isDark;
        BG_DARK     = dark ? new Color( 17,  17,  16) : new Color(252, 249, 245);
        BG_CARD     = dark ? new Color( 29,  29,  28) : new Color(255, 255, 255);
        BG_CARD_HVR = dark ? new Color( 40,  39,  38) : new Color(250, 245, 235);
        BG_SIDEBAR  = dark ? new Color( 23,  23,  22) : new Color(245, 240, 230);
        FG_PRIMARY  = dark ? new Color(255, 252, 248) : new Color( 24,  23,  22);
        FG_SECONDARY= dark ? new Color(166, 165, 162) : new Color( 97,  96,  93);
        FG_MUTED    = dark ? new Color( 95,  93,  90) : new Color(157, 156, 153);
        BORDER      = dark ? new Color( 48,  47,  45) : new Color(214, 213, 211);
    }

    /**
     * Opens a project in the frame that matches its type. The checks run in a fixed order: world
     * map, 3D map, block mode, Minecraft plugin, 3D rendering, then plain 2D. The first match
     * wins, so a config that reports two types is handled by the earlier branch.
     */
    private void loadProjectIntoIDE(File p) {
        // Se c'era una sessione di collaborazione aperta su un progetto DIVERSO,
        // la chiudiamo.
        CollabSession cs = CollabSession.get();
        if (cs.isConnected()) {
            File collabRoot = cs.projectRoot();
            // Paths are compared as absolute files without normalising. The same folder reached
            // through "..", a symlink or a different spelling counts as a different project, and
            // the session is closed.
            boolean sameProject = collabRoot != null && p != null
                    && collabRoot.getAbsoluteFile().equals(p.getAbsoluteFile());
            if (!sameProject) {
                CollabIntegration ci = CollabIntegration.current();
                // With no live integration object, the session is reset directly so it does not
                // stay marked as connected.
                if (ci != null) ci.disconnect();
                else cs.reset();
            }
        }
        // The project is recorded and added to recents before the plugin checks. A world map or 3D
        // map opened without its plugin still shows up in the recent list.
        currentProject = p;
        currentConfig  = ProjectConfig.load(p);
        addToRecent(p);
        // The selection window is closed first. The early-return branches that reopen it get a
        // fresh one from showProjectSelection.
        if (projectDialog != null && projectDialog.isVisible()) projectDialog.dispose();
        if (currentConfig.isWorldMap()) {
            if (!PluginManager.isWorldMapCreatorActive()) {
                showModernError(WMLang.t("plugin.missing.title"), WMLang.t("plugin.missing.msg"));
                showProjectSelection();
                return;
            }
            // The main frame stays hidden while the external editor is open. The callback passed
            // to open brings it back and reshows the selection, so closing that editor returns to
            // the home screen.
            mainFrame.setVisible(false);
            WorldMapLauncher.open(p, () -> {
                mainFrame.setVisible(true);
                showProjectSelection();
            });
            return;
        }

        if (currentConfig.isMap3D()) {
            if (!PluginManager.isMap3DCreatorActive()) {
                showModernError(Map3DLang.t("plugin.missing.title"), Map3DLang.t("plugin.missing.msg"));
                showProjectSelection();
                return;
            }
            mainFrame.setVisible(false);
            Map3DLauncher.open(p, () -> {
                mainFrame.setVisible(true);
                showProjectSelection();
            });
            return;
        }

        // ── Block Mode: apri finestra separata, nascondi MainFrame ──
        if (currentConfig.isBlockMode()) {
            // The main frame is left hidden. The block editor window becomes the only visible
            // frame for this project.
            mainFrame.setVisible(false);
            openBlockEditorForMain(p, currentConfig.getMainFile(p));
            return;
        }

        // ── Plugin Minecraft: editor 2D normale ──
        // NON usa openMainFrame3D() e apre subito il file main, se presente.
        if (currentConfig.isMinecraftPlugin()) {
            mainFrame.setVisible(true);
            // Minecraft mode is set before the tree loads so the IDE is already in that mode when
            // files appear. The 3D and 2D paths clear it below. World map, 3D map and block mode
            // never reach either call, so they leave it as it was.
            mainFrame.setMinecraftMode(true);
            mainFrame.getFileTree().loadProject(currentProject);
            // Deferred to a later event-dispatch turn so the run button is updated after the
            // project load above has finished.
            SwingUtilities.invokeLater(() -> mainFrame.updateRunButton());
            if (!currentConfig.isValid()) {
                mainFrame.getConsole().logError(0, "project.yml: " + currentConfig.getErrorMessage());
                // An invalid config still leaves the file tree loaded, but stops before the main
                // file is opened.
                return;
            }
            mainFrame.getConsole().logInfo("Minecraft plugin project opened: " + p.getName()
                + " | api: " + currentConfig.getMcApi() + " " + currentConfig.getMcVersion());
            File mainFile = currentConfig.getMainFile(p);
            if (mainFile != null) mainFrame.openFileInIDE(mainFile);
            return;
        }

        mainFrame.setMinecraftMode(false);

        // The rendering type is matched case-insensitively, so "3D" and "3d" both open the 3D
        // editor.
        if ("3d".equalsIgnoreCase(currentConfig.getRenderingType())) {
            mainFrame.setVisible(false);
            openMainFrame3D(p);
            return;
        }

        // ── Rendering 2D: workflow standard ──
        mainFrame.setVisible(true);
        mainFrame.getFileTree().loadProject(currentProject);
        // Carica la scena del progetto
        mainFrame.getScenePanel().setProjectRoot(currentProject);
        // The scene panel needs the project root before it loads the scene from that project.
        mainFrame.getScenePanel().loadSceneFromProject(currentProject);
        SwingUtilities.invokeLater(() -> mainFrame.updateRunButton());
        if (!currentConfig.isValid()) {
            mainFrame.getConsole().logError(0, "project.yml: " + currentConfig.getErrorMessage());
            return;
        }
        mainFrame.getConsole().logInfo("Project opened: " + p.getName()
                + " | main: " + currentConfig.getMainClass()
                + " | rendering: " + currentConfig.getRenderingType()
                + " | java: " + currentConfig.getJavaVersion());
        currentConfig.getMainFile(p);
        mainFrame.toggleSceneTab();
    }
    // ── Helpers console: routano al frame corretto (block editor, editor 3D o IDE) ──
    private void logInfo(String msg) {
        if (currentBlockEditor != null) currentBlockEditor.logConsole(msg);
        else if (currentMainFrame3D != null) currentMainFrame3D.getConsole().logInfo(msg);
        else mainFrame.getConsole().logInfo(msg);
    }
    private void logError(String msg) {
        if (currentBlockEditor != null) currentBlockEditor.logConsoleError(msg);
        else if (currentMainFrame3D != null) currentMainFrame3D.getConsole().logError(0, msg);
        else mainFrame.getConsole().logError(0, msg);
    }
    private void logOutput(String msg) {
        if (currentBlockEditor != null) currentBlockEditor.logConsoleOutput(msg);
        else if (currentMainFrame3D != null) currentMainFrame3D.getConsole().logProgramOutput(msg);
        else mainFrame.getConsole().logProgramOutput(msg);
    }
    private void setStopState(boolean running) {
        if (currentBlockEditor != null) currentBlockEditor.setStopButtonActive(running);
        else if (currentMainFrame3D != null) currentMainFrame3D.setRunStopState(running);
        else mainFrame.setStopButtonState(running);
    }

    /**
     * Rebuilds the home window from scratch so new theme colours are applied. Existing panels keep
     * the colours they were built with.
     */
    public void refreshProjectDialogPublic() {
        refreshPalette();
        if (projectDialog != null) {
            projectDialog.setVisible(false);
            projectDialog.dispose();
            projectDialog = null;
        }
        showProjectSelection();
    }

    /**
     * Only one selection window exists at a time. Any previous one is disposed and replaced, and
     * the main frame is hidden while it is shown.
     */
    public void showProjectSelection() {
        if (projectDialog != null) {
            projectDialog.setVisible(false);
            projectDialog.dispose();
            projectDialog = null;
        }
        mainFrame.setVisible(false);

        // Panels read the colour fields when they are built, so the palette must be refreshed
        // before building them.
        refreshPalette();

        projectDialog = new JFrame("VisualJava");
        URL icoUrl = MainFrame.class.getResource("/ico.png");
        if (icoUrl != null) projectDialog.setIconImage(new ImageIcon(icoUrl).getImage());

        // ── Dimensione del MainFrame, ma almeno 1100x680; resta ridimensionabile ──
        int mw = mainFrame.getWidth();
        int mh = mainFrame.getHeight();
        // The window takes the main frame's size but is never smaller than 1100x680. For example,
        // 800x600 becomes 1100x680, and 1400x900 stays 1400x900.
        int dw = Math.max(1100, mw);
        int dh = Math.max(680, mh);
        projectDialog.setSize(dw, dh);
        // The minimum size is below the default size, so the user can still shrink the window a
        // little.
        projectDialog.setMinimumSize(new Dimension(900, 560));
        projectDialog.setResizable(true);

        // Posiziona al centro rispetto al MainFrame
        projectDialog.setLocationRelativeTo(mainFrame);
        // Closing the window does nothing by itself. The listener below routes the close request
        // to exitApplication instead.
        projectDialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // ── Decorazioni native della finestra visibili ──
        projectDialog.setUndecorated(false);
        projectDialog.getRootPane().setBorder(null);

        projectDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exitApplication();
            }
        });

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(BG_DARK);
        root.add(buildTitleBar(), BorderLayout.NORTH);
        JPanel body = new JPanel(new BorderLayout());
        body.setBackground(BG_DARK);

        body.add(buildSidebar(), BorderLayout.WEST);
        body.add(buildMainArea(), BorderLayout.CENTER);
        root.add(body, BorderLayout.CENTER);
        projectDialog.setContentPane(root);
        // The window is shown only after the content pane is fully built.
        projectDialog.setVisible(true);
    }

    private JPanel buildTitleBar() {
        JPanel bar = new JPanel(new BorderLayout());
        Color titleBarBg = MainFrame.isDark
                ? new Color(13, 13, 13)
                : new Color(240, 233, 220);
        bar.setBackground(titleBarBg);
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER));
        // Only the height of 36 matters here, because the NORTH region of BorderLayout stretches
        // to the full width.
        bar.setPreferredSize(new Dimension(0, 36));

        JLabel titleLbl = new JLabel("  VisualJava \u2014 " + VJLang.t("home.title"));
        titleLbl.setFont(new Font("Monospaced", Font.BOLD, 12));
        titleLbl.setForeground(FG_MUTED);
        bar.add(titleLbl, BorderLayout.WEST);

        return bar;
    }

    /**
     * Looks up the logo once per JVM. The flag is set before searching, so a failed search is also
     * remembered and every later call returns null without retrying.
     */
    private Image findLogo() {
        if (logoSearchDone) return cachedLogo;
        logoSearchDone = true;

        // Tentativo 1 - classloader del thread corrente
        try {
            // ClassLoader.getResource takes names without a leading slash. Class.getResource below
            // uses "/" to mean the classpath root.
            URL url = Thread.currentThread().getContextClassLoader().getResource("logo.png");
            if (url != null) { cachedLogo = new ImageIcon(url).getImage(); return cachedLogo; }
        } catch (Exception e) {}

        // Tentativo 2 - classloader di questa classe
        try {
            URL url = ProjectManager.class.getResource("/logo.png");
            if (url != null) { cachedLogo = new ImageIcon(url).getImage(); return cachedLogo; }
        } catch (Exception e) {}

        // Tentativo 3 - classloader di MainFrame
        try {
            URL url = MainFrame.class.getResource("/logo.png");
            if (url != null) { cachedLogo = new ImageIcon(url).getImage(); return cachedLogo; }
        } catch (Exception e) {}

        // Tentativo 4 - cartella corrente
        File local = new File("logo.png");
        if (local.exists()) {
            try { cachedLogo = new ImageIcon(local.toURI().toURL()).getImage(); return cachedLogo; } catch (Exception e) {}
        }

        // Tentativo 5 - src/main/resources (sviluppo Maven)
        File mvnRes = new File("src/main/resources/logo.png");
        if (mvnRes.exists()) {
            try { cachedLogo = new ImageIcon(mvnRes.toURI().toURL()).getImage(); return cachedLogo; } catch (Exception e) {}
        }

        // Tentativo 6 - accanto al JAR
        try {
            // Uses the parent of the code source location. For a JAR this is the folder holding
            // it. A null code source throws and is caught below.
            File jarDir = new File(ProjectManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
            for (String rel : new String[]{"logo.png", "resources/logo.png", "../resources/logo.png"}) {
                File f = new File(jarDir, rel);
                if (f.exists()) { cachedLogo = new ImageIcon(f.toURI().toURL()).getImage(); return cachedLogo; }
            }
        } catch (Exception e) {}

        return null;
    }

}
